/*
 * Settings screen with an on/off switch for notification managing and a list of installed user
 * apps, each with an allowed flag. The switch writes the "enabled" preference, sets
 * NLService.enabled, shows or hides the list and posts a ToggleEvent on the default EventBus.
 * onCreate opens the shared DatabaseHelper and starts LoadAppsTask. In the background the task
 * brings tbl_allow_notification in line with the installed packages and builds a sorted list and
 * its AppListAdapter; back on the main thread it attaches the adapter. Leaving through back stores
 * the state, returns it as the result and cancels the task.
 */
package com.tool.nsmanager.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.valsalix.gamebooster.pro.R;
import com.tool.nsmanager.service.NLService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import unnamed.AppInfo;
import unnamed.AppListAdapter;
import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.DatabaseHelper;
import unnamed.PrefsHelper;
import unnamed.ToggleEvent;

public class NSSettingActivity extends BaseActivity {

    public ListView listView;
    public ProgressBar progressBar;
    /**
     * Mirrors the switch; saveSetting writes it back to the preference and NLService on exit.
     */
    public boolean enabled;
    public AppListAdapter adapter;
    /**
     * Replaced with a new list in onPreExecute and filled on the background thread.
     */
    public List<AppInfo> appList;
    public DatabaseHelper database;
    /**
     * Held so that leaving the screen can cancel a load that is still running.
     */
    public AsyncTask loadTask;
    /**
     * Each change is saved at once rather than waiting for exit, so NLService sees the new state
     * straight away.
     */
    public final CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        PrefsHelper.of(NSSettingActivity.this).putBoolean("enabled", true);
                        NLService.setEnabled(true);
                        listView.setVisibility(View.VISIBLE);
                        enabled = true;
                        EventBus.getDefault().post(new ToggleEvent(true));
                    } else {
                        PrefsHelper.of(NSSettingActivity.this).putBoolean("enabled", false);
                        NLService.setEnabled(false);
                        listView.setVisibility(View.GONE);
                        enabled = false;
                        EventBus.getDefault().post(new ToggleEvent(false));
                    }
                }
            };

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * Writes the current state again and returns it as the string "1"/"0" under "nsmanager" with
     * RESULT_OK.
     */
    public final void saveSetting() {
        PrefsHelper.of(this).putBoolean("enabled", enabled);
        NLService.setEnabled(enabled);
        Intent intent = new Intent();
        intent.putExtra("nsmanager", enabled ? "1" : "0");
        setResult(RESULT_OK, intent);
        // Cancelling makes both loops in doInBackground stop at their next isCancelled check.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before finish for the caller to receive it.
        saveSetting();
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting);
        // The database stays open for the background task and is closed in onDestroy.
        DatabaseHelper.getInstance(this).open();
        database = DatabaseHelper.getInstance(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        listView = findViewById(R.id.listView);
        progressBar = findViewById(R.id.progressBar);
        SwitchCompat switchCompat = findViewById(R.id.swEnabled);
        // The listener is attached before setChecked below, so restoring a checked state that
        // differs from the layout's also runs it, writing the same preference and posting a
        // ToggleEvent.
        switchCompat.setOnCheckedChangeListener(checkedChangeListener);
        if (PrefsHelper.of(NSSettingActivity.this).getBoolean("enabled", false)) {
            switchCompat.setChecked(true);
            listView.setVisibility(View.VISIBLE);
            enabled = true;
        } else {
            switchCompat.setChecked(false);
            listView.setVisibility(View.GONE);
            enabled = false;
        }

        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadAppsTask(this);
        loadTask.execute(new Void[0]);
    }

    @Override
    public void onDestroy() {
        DatabaseHelper.getInstance(this).close();
        super.onDestroy();
    }

    /**
     * Holds the activity only through a WeakReference, and each phase returns early once the
     * activity is gone or finishing.
     */
    public static class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        public WeakReference<NSSettingActivity> activityRef;

        public LoadAppsTask(NSSettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Uses String.compareTo, which is case-sensitive: "Zoom" sorts before "app" because
         * uppercase letters have lower code points.
         */
        public static int compareByLabel(AppInfo first, AppInfo second) {
            return first.getLabel().compareTo(second.getLabel());
        }

        @Override
        public Void doInBackground(Void... voids) {
            NSSettingActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            ArrayList<String> packages = new ArrayList<>();
            // Counted once before the loop; the inserts below do not change it.
            long count = activity.database.count("tbl_allow_notification");
            List<String> excludedPackages = new ArrayList<>(AppUtils.getExcludedPackages());
            PackageManager pm = activity.getPackageManager();
            List<PackageInfo> packageList = pm.getInstalledPackages(0);
            for (int i = 0; i < packageList.size(); i++) {
                if (isCancelled()) {
                    break;
                }
                PackageInfo packageInfo = packageList.get(i);
                String packageName = packageInfo.packageName;
                ApplicationInfo appInfo = AppUtils.getApplicationInfo(activity, packageName);
                // Uses the same filter as NLService.initAllowedPackages: a non-system app with a
                // non-empty name that is not on the excluded list.
                if ( appInfo != null && AppUtils.isNonSystemApp(appInfo) && !TextUtils.isEmpty(packageName) && !excludedPackages.contains(packageName)) {
                    String name = AppUtils.getAppLabel(activity, packageName);
                    Drawable icon = AppUtils.getAppIcon(activity, packageName);
                    boolean allowed = false;
                    boolean exists = activity.database.exists("tbl_allow_notification", "packagename", packageName);
                    // A stored value other than 1 or 0 leaves allowed false and keeps the package
                    // out of packages, so its row is deleted by the cleanup below.
                    if (exists) {
                        long storedAllowed = activity.database.getValue("tbl_allow_notification", "allowed", "packagename", packageName);
                        if (storedAllowed == 1 || storedAllowed == 0) {
                            allowed = storedAllowed == 1;
                            packages.add(packageName);
                        }
                    } else if (count != 0 && exists) {
                        allowed = false;
                    } else {
                        allowed = true;
                        ContentValues values = new ContentValues();
                        values.put("packagename", packageName);
                        values.put("allowed", 1);
                        activity.database.insert("tbl_allow_notification", values);
                        packages.add(packageName);
                    }
                    // Every package that passes the filter is listed, whichever branch set its
                    // flag.
                    AppInfo app = new AppInfo(name, packageName, icon, allowed);
                    activity.appList.add(app);
                }
            }

            // Drop stored entries for packages that are no longer listed
            Map<String, ?> storedApps = activity.database.getAll("tbl_allow_notification");
            if (storedApps != null && storedApps.size() > 0) {
                for (Map.Entry<String, ?> entry : storedApps.entrySet()) {
                    if (isCancelled()) {
                        break;
                    }
                    // An entry is deleted when its key is not among the names collected above.
                    if (!packages.contains(entry.getKey())) {
                        activity.database.delete("tbl_allow_notification", "packagename", entry.getKey());
                    }
                }
            }

            // Sorting happens on the background thread, before the adapter takes the list.
            Collections.sort(activity.appList, (app1, app2) -> compareByLabel(app1, app2));
            // For an empty list no adapter is built, and showApps then leaves the list view
            // without one.
            if (activity.appList.size() > 0) {
                activity.adapter = new AppListAdapter(activity, R.layout.activity_notification_allowed_apps_row, activity.appList, activity.database);
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            NSSettingActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Runs on the main thread before doInBackground, so each load starts from an empty
            // list.
            activity.appList = new ArrayList<>();
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // AsyncTask does not call this after a cancel, so a load cancelled by leaving never
            // touches the views.
            showApps(aVoid);
        }

        public void showApps(Void aVoid) {
            NSSettingActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // The progress bar is hidden even when no apps were found.
            if (activity.appList != null && activity.appList.size() > 0) {
                activity.listView.setAdapter(activity.adapter);
            }
            activity.progressBar.setVisibility(View.GONE);
        }
    }
}
