package unnamed;

import android.content.Context;

/**
 * The names the notification manager and the splash use for PrefsHelper's store.
 */
public final class AppSetupHelper {

    public static void prepare(Context context) {
        getPrefs(context);
    }

    public static PrefsHelper getInstance(Context context) {
        return PrefsHelper.of(context);
    }

    public static PrefsHelper getPrefs(Context context) {
        return PrefsHelper.of(context);
    }
}
