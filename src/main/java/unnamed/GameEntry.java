package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * One installed app in the games lists: its label, package and whether the user picked it as a
 * game. Two entries are equal when they name the same package.
 */
public class GameEntry {

    public String label;
    public String packageName;
    public ApplicationInfo appInfo;
    public PackageManager packageManager;
    public boolean selected;

    public GameEntry(String label, String packageName, ApplicationInfo appInfo,
                     PackageManager packageManager) {
        this.label = label;
        this.packageName = packageName;
        this.appInfo = appInfo;
        this.packageManager = packageManager;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The app's launcher icon, loaded through the package manager on each call.
     */
    public Drawable getIcon() {
        return appInfo.loadIcon(packageManager);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GameEntry && packageName.equals(((GameEntry) o).packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }
}
