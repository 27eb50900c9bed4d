/*
 * Holds one app row's label, package name and icon, all fixed at construction, plus a mutable
 * allowed flag. AppListAdapter flips that flag when the row's switch changes, which keeps the item
 * in step with the stored value.
 */
package unnamed;

import android.graphics.drawable.Drawable;

/**
 * An installed app in the notification manager's allow list.
 */
public class AppInfo {
    private final String label;
    private final String packageName;
    private final Drawable icon;
    private boolean allowed;

    public AppInfo(String label, String packageName, Drawable icon, boolean allowed) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
        this.allowed = allowed;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }
}
