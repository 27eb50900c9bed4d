/*
 * Stores and clears notifications from allowed apps while the "enabled" preference is on. onCreate
 * reads that preference into the static flag and either stops the service or starts a background
 * task that seeds tbl_allow_notification with installed user apps and then handles the
 * notifications already showing. Each new notification passes through onNotificationPosted and
 * shouldIgnore, then runs on the RxJava io scheduler through handleNotification to
 * saveNotification. That step writes a row to tbl_notification and cancels the notification from
 * the status bar. The static fields enabled, lastKey and pendingIntents are shared across the
 * process, and the settings screen sets enabled through setEnabled. Subscriptions go into
 * DisposableRegistry, which onDestroy clears before closing the database.
 */
package com.tool.nsmanager.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.schedulers.Schedulers;

import unnamed.AppUtils;
import unnamed.DatabaseHelper;
import unnamed.DisposableRegistry;
import unnamed.PrefsHelper;

public class NLService extends NotificationListenerService {

    /**
     * Keyed by post time as a string, with no package. A later notification with the same post time
     * from any package replaces the earlier entry.
     */
    public static final HashMap<String, PendingIntent> pendingIntents = new HashMap<>();
    /**
     * Mirrors the "enabled" preference; onNotificationPosted checks this field, while
     * handleNotification checks the preference again on the worker thread.
     */
    public static boolean enabled = false;
    /**
     * Key of the most recently taken notification; set to "" by initAllowedPackages, and a post
     * whose key equals it is cancelled without being stored again.
     */
    public static String lastKey;

    public static void setEnabled(boolean val) {
        enabled = val;
    }

    /**
     * Before Lollipop the notification is cancelled by package, tag and id, and from Lollipop on
     * by its key; any exception is printed and ignored.
     */
    public final void cancel(StatusBarNotification sbn) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
            } else {
                cancelNotification(sbn.getKey());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the identity stored in the nkey column. Before Lollipop it is built by string
     * concatenation, so package "a.b", id 7, no tag and label "App" give "a.b|7|null|App".
     */
    public final String notificationKey(StatusBarNotification sbn) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            String packageName = sbn.getPackageName();
            return packageName + "|" + sbn.getId() + "|" + sbn.getTag() + "|" + AppUtils.getAppLabel(this, packageName);
        } else {
            return sbn.getKey();
        }
    }

    /**
     * Stores only if the subscription is still live, the notification is non-null and the
     * preference is still on; the emitter is completed in every case unless it was disposed.
     */
    public final void handleNotification(StatusBarNotification statusBarNotification, CompletableEmitter emitter) {
        if (!emitter.isDisposed() && statusBarNotification != null && PrefsHelper.of(this).getBoolean("enabled", false)) {
            saveNotification(statusBarNotification);
        }
        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }

    public final void initAllowedPackages(CompletableEmitter emitter) {
        if (!emitter.isDisposed()) {
            // The shared DatabaseHelper is opened before it is assigned to the field; until then
            // saveNotification treats every package as not allowed.
            DatabaseHelper.getInstance(NLService.this).open();
            database = DatabaseHelper.getInstance(NLService.this);
            lastKey = "";
            // The row count is taken once before the loop, so rows inserted during the loop do not
            // change it.
            long count = database.count("tbl_allow_notification");
            List<String> excludedPackages = new ArrayList<>(AppUtils.getExcludedPackages());
            PackageManager pm = getPackageManager();
            List<PackageInfo> packageList = pm.getInstalledPackages(0);
            for (int i = 0; i < packageList.size(); i++) {
                try {
                    // Disposal is checked before each package, so a cleared registry stops the
                    // scan early.
                    if (!emitter.isDisposed()) {
                        PackageInfo packageInfo = packageList.get(i);
                        ApplicationInfo appInfo = AppUtils.getApplicationInfo(this, packageInfo.packageName);
                        if ( appInfo != null && AppUtils.isNonSystemApp(appInfo) && !TextUtils.isEmpty(packageInfo.packageName) && !excludedPackages.contains(packageInfo.packageName)) {
                            boolean exists = database.exists("tbl_allow_notification", "packagename", packageInfo.packageName);
                            // Packages that already have a row keep their stored choice; each new
                            // user app, not on the excluded list, is inserted with allowed=1, so
                            // newly installed apps start out allowed.
                            if (count != 0 && exists) {
                                continue;
                            }
                            ContentValues values = new ContentValues();
                            values.put("packagename", packageInfo.packageName);
                            values.put("allowed", 1);
                            database.insert("tbl_allow_notification", values);
                        }
                    } else break;
                } catch (Exception e) {
                    // An exception skips only the current package; the loop goes on with the next
                    // one.
                    e.printStackTrace();
                }
            }

            try {
                // Notifications already showing are checked, stored and cancelled as if just posted.
                StatusBarNotification[] activeNotifications = getActiveNotifications();
                // Any failure while reading or saving the active notifications is printed and ends
                // this step only.
                if (activeNotifications != null) {
                    for (StatusBarNotification statusBarNotification : activeNotifications) {
                        if (!shouldIgnore(statusBarNotification)) {
                            saveNotification(statusBarNotification);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }

    /**
     * Assigned by initAllowedPackages on an io thread and read by saveNotification; null until
     * that task has run.
     */
    public DatabaseHelper database;

    /**
     * The subscription is added to DisposableRegistry so that onDestroy can dispose it; errors are
     * not handled by the subscriber.
     */
    public final void startInitTask() {
        DisposableRegistry.add(
                Completable.create(this::initAllowedPackages)
                        .subscribeOn(Schedulers.io())
                        .subscribe()
        );
    }

    /**
     * True for this app's own notifications, non-clearable or ongoing ones, an empty package name
     * or a missing Notification; if any check throws, the result is true, so the notification is
     * skipped.
     */
    public final boolean shouldIgnore(StatusBarNotification statusBarNotification) {
        try {
            return (getPackageName().equals(statusBarNotification.getPackageName()))
                    || !statusBarNotification.isClearable()
                    || statusBarNotification.isOngoing()
                    || TextUtils.isEmpty(statusBarNotification.getPackageName())
                    || statusBarNotification.getNotification() == null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Each text field is read inside its own try, so a field that fails keeps its "" default
     * without stopping the store.
     */
    public final void saveNotification(StatusBarNotification statusBarNotification) {
        try {
            String packageName = "";
            try {
                packageName = statusBarNotification.getPackageName();
                if (packageName == null) {
                    packageName = "";
                }
            } catch (Exception e) {
            }

            String tickerText = "";
            try {
                // A missing ticker makes toString throw, and the catch leaves tickerText as "".
                tickerText = statusBarNotification.getNotification().tickerText.toString();
                if (tickerText == null) {
                    tickerText = "";
                }
            } catch (Exception e) {
            }

            // Extras are read outside any inner try, so a failure here goes to the outer catch and
            // skips both the store and the cancel.
            Bundle extras = statusBarNotification.getNotification().extras;

            String title = "";
            try {
                title = extras.getString(Notification.EXTRA_TITLE);
                if (title == null) {
                    title = "";
                }
            } catch (Exception e) {
            }

            String text = "";
            try {
                // requireNonNull turns missing body text into an exception, which leaves text as
                // "".
                text = Objects.requireNonNull(extras.getCharSequence(Notification.EXTRA_TEXT)).toString();
                if (text == null) {
                    text = "";
                }
            } catch (Exception e) {
            }

            // With no title, the app label is stored instead.
            if (title.equals("")) {
                title = AppUtils.getAppLabel(this, packageName);
            }

            // Body text, when present, replaces the ticker as the subtitle: ticker "New message"
            // with text "Hi" stores "Hi".
            if (!text.equals("")) {
                tickerText = text;
            }

            // Not allowed while the database is still unset or when the package's row does not
            // allow it.
            boolean allowed = database != null && database.isAllowed(packageName);
            // A row is written only once per notification key, so a notification handled again is
            // not duplicated.
            if (allowed && !database.exists("tbl_notification", "nkey", notificationKey(statusBarNotification))) {
                try {
                    PendingIntent pendingIntent = statusBarNotification.getNotification().contentIntent;
                    if (pendingIntent != null) {
                        // The map key is the same post time that is written to the posttime column
                        // below.
                        pendingIntents.put(String.valueOf(statusBarNotification.getPostTime()), pendingIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Date dateTime = new Date(statusBarNotification.getPostTime());
                // datetime holds the post time formatted in the device's default format, and
                // posttime keeps the raw milliseconds.
                String dateStr = DateFormat.getDateTimeInstance().format(dateTime);

                ContentValues values = new ContentValues();
                values.put("packagename", packageName);
                values.put("title", title);
                values.put("subtitle", tickerText);
                values.put("datetime", dateStr);
                values.put("nkey", notificationKey(statusBarNotification));
                values.put("posttime", statusBarNotification.getPostTime());
                database.insert("tbl_notification", values);
                // Later posts with this key are cancelled directly in onNotificationPosted without
                // another background task.
                lastKey = notificationKey(statusBarNotification);
            }
            // Only notifications the table holds are cancelled; the rest stay in the status bar.
            if (allowed) {
                cancel(statusBarNotification);
            }
            // Logged at error level after every run that does not throw, whether or not a row was
            // written.
            Log.e("storeNotification", "true");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void toggleComponent(){
        try {
            PackageManager pm = getPackageManager();
            // Disabling and then re-enabling the component, with DONT_KILL_APP, leaves the
            // listener enabled and does not kill the process.
            pm.setComponentEnabledSetting(new ComponentName(this, NLService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, NLService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public final void restartService() {
        // Re-enabling the component makes the system bind the listener again
        toggleComponent();
        // From Android N the system is asked to rebind the listener; on older versions the service
        // is started directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requestRebind(new ComponentName(getApplicationContext(), NLService.class));
        } else {
            Intent intent = new Intent(this, NLService.class);
            startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // When the preference is off the service stops at once and the init task never runs, so
        // database stays null.
        enabled = PrefsHelper.of(this).getBoolean("enabled", false);
        if(!enabled){
            stopSelf();
            return;
        }
        startInitTask();
    }

    @Override
    public void onDestroy() {
        // The restart is requested, then the tasks are disposed before the database is closed.
        restartService();
        DisposableRegistry.clear();
        // The same DatabaseHelper singleton is opened and closed by the settings screen as well.
        DatabaseHelper.getInstance(this).close();
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.e("onListenerConnected", "true");
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        // From Android N a disconnected listener asks to be bound again; errors from that request
        // are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                requestRebind(
                        new ComponentName(this, NLService.class)
                );
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification statusBarNotification) {
        // Uses the static flag, which the settings switch updates at once.
        if (enabled) {
            // A repeat of the last key is only cancelled; it is neither stored nor checked by
            // shouldIgnore.
            if (!TextUtils.isEmpty(lastKey) && notificationKey(statusBarNotification).equals(lastKey)) {
                cancel(statusBarNotification);
            } else {
                Log.e("onNotificationPosted", "true");
                // The first key seen after init becomes lastKey before its notification is stored.
                if (TextUtils.isEmpty(lastKey)) {
                    lastKey = notificationKey(statusBarNotification);
                }
                try {
                    // Ignored notifications are neither stored nor cancelled.
                    if (!shouldIgnore(statusBarNotification)) {
                        DisposableRegistry.add(
                                Completable.create(emitter -> handleNotification(statusBarNotification, emitter))
                                        .subscribeOn(Schedulers.io())
                                        .subscribe()
                        );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removals are not tracked; stored rows stay in tbl_notification.
     */
    @Override
    public void onNotificationRemoved(final StatusBarNotification sbn) {
    }
}
