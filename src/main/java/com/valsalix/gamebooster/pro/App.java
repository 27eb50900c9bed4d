/*
 * Keeps a process-wide static Context for the application and, below Android 5.0, turns on
 * AppCompat's loading of vector drawables from resources.
 */
package com.valsalix.gamebooster.pro;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

public final class App extends Application {
    public static Context context;

    public App() {
        // Assigned in the constructor, so getContext works before onCreate runs.
        context = this;
    }

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }
    }
}
