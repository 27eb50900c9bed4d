package unnamed;

import android.content.Context;

/**
 * The splash's setup step: it loads the app's preference store while the splash shows.
 */
public final class AppSetupHelper {

    public static void prepare(Context context) {
        PrefsHelper.of(context);
    }
}
