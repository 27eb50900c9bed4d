/*
 * Robolectric tests of the notification listener service. Helpers install fake packages, build
 * StatusBarNotifications and seed the allow table. Each test checks what the service stores in the
 * database and which notifications it cancels. Rx io work runs on the trampoline scheduler so
 * database writes finish before the asserts. The service's static fields are reset around each
 * test because they outlive any one service instance.
 */
package com.tool.nsmanager.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import unnamed.DatabaseHelper;
import unnamed.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class NLServiceTest {
    private ServiceController<NLService> controller;
    private DatabaseHelper db;

    /**
     * Registers a package with the shadow PackageManager; flags lets a test mark it as a system
     * app.
     */
    public static void install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Titled pkg + id, posted at id * 1000. */
    public static StatusBarNotification sbn(String pkg, int id, int flags, PendingIntent intent) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setContentTitle(pkg + id).setContentText("text").setContentIntent(intent).build();
        // Extra flags are OR-ed in after build, for example FLAG_ONGOING_EVENT to make the
        // notification not clearable.
        n.flags |= flags;
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null, id * 1000L);
    }

    public static void allow(String pkg, int allowed) {
        ContentValues values = new ContentValues();
        values.put("packagename", pkg);
        values.put("allowed", allowed);
        // Inserts one allow-table row; the store test shows that 0 keeps a package's notifications
        // out of the table.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insert("tbl_allow_notification", values);
    }

    /**
     * Static fields survive between tests in the same JVM; NsManagerActivityTest calls this too.
     */
    public static void resetStatics() {
        NLService.pendingIntents.clear();
        NLService.lastKey = null;
        NLService.enabled = false;
    }

    @Before
    public void setUp() {
        resetStatics();
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        PrefsHelper.of(RuntimeEnvironment.getApplication()).putBoolean("enabled", true);
        install("com.a", "A", 0);
        install("com.b", "B", 0);
        controller = Robolectric.buildService(NLService.class);
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        controller.destroy();
        RxJavaPlugins.reset();
        resetStatics();
    }

    @Test
    public void startAllowsEligibleAppsAndTakesShowingNotifications() {
        install("com.sys", "Sys", ApplicationInfo.FLAG_SYSTEM);
        shadowOf(controller.get()).addActiveNotification(sbn("com.a", 1, 0, null));
        // create runs the start-up pass: the installed non-system app gets an allowed row of 1 and
        // the system app gets none, while the notification already showing is stored and then
        // cancelled.
        controller.create();
        assertEquals(1, db.getValue("tbl_allow_notification", "allowed", "packagename", "com.b"));
        assertFalse(db.exists("tbl_allow_notification", "packagename", "com.sys"));
        assertEquals("com.a1", db.getRows("tbl_notification", 0).get(0).getTitle());
        assertEquals(0, controller.get().getActiveNotifications().length);
    }

    @Test
    public void storesClearableNotificationsOfAllowedAppsOnceAndCancelsThem() {
        NLService service = controller.create().get();
        allow("com.b", 0);
        StatusBarNotification a1 = sbn("com.a", 1, 0, null);
        StatusBarNotification ongoing = sbn("com.a", 3, Notification.FLAG_ONGOING_EVENT, null);
        StatusBarNotification b2 = sbn("com.b", 2, 0, null);
        // a1 is posted three times, yet only two rows are added: a1 once and id 5. b2 belongs to a
        // blocked app and the ongoing one is not clearable, so neither is stored.
        for (StatusBarNotification s : new StatusBarNotification[]{
                a1, a1, b2, sbn("com.a", 5, 0, null), a1, ongoing}) {
            shadowOf(service).addActiveNotification(s);
            service.onNotificationPosted(s);
        }
        assertEquals(2, db.count("tbl_notification"));
        // The second row is the id-5 notification, posted at 5000.
        assertEquals(5000, db.getRows("tbl_notification", 0).get(1).getPostTime());
        // Not stored, so not cancelled either.
        assertEquals(new HashSet<>(Arrays.asList(b2, ongoing)),
                new HashSet<>(Arrays.asList(service.getActiveNotifications())));

        // With the static switch off, new posts are ignored and the count stays 2.
        NLService.setEnabled(false);
        service.onNotificationPosted(sbn("com.a", 7, 0, null));
        assertEquals(2, db.count("tbl_notification"));
    }
}
