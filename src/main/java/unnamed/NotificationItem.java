package unnamed;

import android.graphics.drawable.Drawable;

/**
 * A notification as the manager's list shows it: a stored row plus its app icon.
 */
public class NotificationItem extends NotificationRecord {
    private final Drawable icon;

    public NotificationItem(String title, String text, String packageName, long postTime, int id,
                            Drawable icon, String subText) {
        super(id, title, text, subText, packageName, postTime);
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }
}
