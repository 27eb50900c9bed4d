/*
 * Groups stateless helpers that each take a Context. They start share, link and settings intents
 * and write the system brightness mode. They also look up an installed package's icon, label and
 * ApplicationInfo, with fallbacks when the package is missing, and read device memory from
 * ActivityManager. getAppLabel builds on getApplicationInfo, and both memory getters share one
 * MemoryInfo query helper.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import com.valsalix.gamebooster.pro.R;

import java.util.Arrays;
import java.util.List;

/**
 * Static helpers for sharing, links, system-settings permissions, installed packages and memory.
 */
public final class AppUtils {

    /**
     * Packages the notification manager never lists: the system's own phone, messaging and
     * settings apps.
     */
    private static final List<String> EXCLUDED_PACKAGES = Arrays.asList(
            "android",
            "com.android.systemui",
            "com.android.settings",
            "com.android.phone",
            "com.android.dialer",
            "com.android.mms",
            "com.google.android.dialer",
            "com.google.android.apps.messaging");

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name));
        // Wrapping the intent in a chooser makes the system ask which app to share with each time,
        // instead of using a remembered default.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
    }

    public static void openLink(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens this app's "modify system settings" page.
     */
    public static void openWriteSettings(Context context) {
        // The package: URI opens the page for this app alone rather than the list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets this be started from a non-activity Context such as a service or the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Called once writing is allowed: manual brightness mode, so the slider's value takes effect.
     */
    public static void requestWriteSettings(Context context) {
        // Writing system settings needs the permission the user grants through openWriteSettings;
        // without it Settings.System.putInt throws a SecurityException.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields the system's generic activity icon, so callers get a
            // drawable instead of an exception.
            return context.getPackageManager().getDefaultActivityIcon();
        }
    }

    /**
     * The app's label, or the package name when it is not installed.
     */
    public static String getAppLabel(Context context, String packageName) {
        ApplicationInfo info = getApplicationInfo(context, packageName);
        if (info == null) {
            return packageName;
        }
        return context.getPackageManager().getApplicationLabel(info).toString();
    }

    public static ApplicationInfo getApplicationInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // null marks an uninstalled package; getAppLabel and GamesFragment.loadGames both test
            // for it.
            return null;
        }
    }

    public static boolean isNonSystemApp(ApplicationInfo info) {
        // FLAG_SYSTEM is one bit of flags. A preinstalled app has it set, so the masked value is
        // nonzero and this returns false.
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    public static List<String> getExcludedPackages() {
        // Returns the shared fixed-size list itself; Arrays.asList lets callers replace elements
        // but not add or remove them.
        return EXCLUDED_PACKAGES;
    }

    public static long getAvailableMemory(Context context) {
        // Both memory getters return bytes, read from a fresh MemoryInfo on each call.
        return memoryInfo(context).availMem;
    }

    public static long getTotalMemory(Context context) {
        return memoryInfo(context).totalMem;
    }

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }
}
