/*
 * Wraps one private SharedPreferences file named "prefs" with a boolean get and put. Each of()
 * call builds a new wrapper over the application context.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference store: widget states, settings switches, "temp_unit", "notification" and
 * "enabled".
 */
public class PrefsHelper {

    private final SharedPreferences prefs;

    private PrefsHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static PrefsHelper of(Context context) {
        return new PrefsHelper(context);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply saves in the background, but a later getBoolean already sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }
}
