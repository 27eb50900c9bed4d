package unnamed;

import android.graphics.drawable.Drawable;

/**
 * A notification as the manager's list shows it: a stored row plus its app icon.
 */
public class NotificationItem {
    private final String title;
    private final String text;
    private final String packageName;
    private final long postTime;
    private final int id;
    private final Drawable icon;
    /** The formatted date and time. */
    private final String subText;

    public NotificationItem(String title, String text, String packageName, long postTime, int id,
                            Drawable icon, String subText) {
        this.title = title;
        this.text = text;
        this.packageName = packageName;
        this.postTime = postTime;
        this.id = id;
        this.icon = icon;
        this.subText = subText;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getPostTime() {
        return postTime;
    }

    public int getId() {
        return id;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getSubText() {
        return subText;
    }
}
