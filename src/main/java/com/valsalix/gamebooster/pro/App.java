package com.valsalix.gamebooster.pro;

import android.content.Context;
import android.os.Build;

import unnamed.BaseApp;
import unnamed.LegacyHelper;

public final class App extends BaseApp {
    public static Context context;

    public App() {
        // Set in the constructor, so getContext() already works before onCreate runs.
        context = this;
    }

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LegacyHelper.init(true);
        }
    }
}
