/*
 * Robolectric tests of the notification manager screens: the stored list with its open and
 * clean-all actions, paging by fifty, and the settings master switch and per-app switches. They
 * also cover the access screen, which waits for listener access. Helpers from NLServiceTest seed
 * packages and notifications, and AsyncTasks run inline. The test registers on EventBus only where
 * it needs the ToggleEvent or ManagerStateEvent. Each controller it starts is destroyed afterwards
 * and the service statics are reset.
 */
package com.tool.nsmanager.ui;

import static com.tool.nsmanager.service.NLServiceTest.allow;
import static com.tool.nsmanager.service.NLServiceTest.install;
import static com.tool.nsmanager.service.NLServiceTest.sbn;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.tool.nsmanager.service.NLService;
import com.tool.nsmanager.service.NLServiceTest;
import com.valsalix.gamebooster.pro.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import unnamed.AppInfo;
import unnamed.DatabaseHelper;
import unnamed.ManagerStateEvent;
import unnamed.PrefsHelper;
import unnamed.ToggleEvent;

@RunWith(RobolectricTestRunner.class)
public class NsManagerActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = DatabaseHelper.getInstance(app);
    /**
     * Controllers started by open or by hand, destroyed after each test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private ToggleEvent toggled;
    private ManagerStateEvent managerState;

    /**
     * Keeps the last ToggleEvent posted while this test is registered.
     */
    @Subscribe
    public void onToggle(ToggleEvent event) {
        toggled = event;
    }

    @Subscribe
    public void onManagerState(ManagerStateEvent event) {
        managerState = event;
    }

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The manager starts on in every test; the access-screen test turns it off.
        PrefsHelper.of(app).putBoolean("enabled", true);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) c.destroy();
        EventBus.getDefault().unregister(this);
        NLServiceTest.resetStatics();
    }

    /**
     * setup drives the activity to resumed, and idling the main looper lets posted work such as
     * the first list load finish.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listsAllowedAppsNotificationsOpensAndCleansThem() {
        // Trampoline runs the service's io work inline, so all three posts are stored before the
        // service is destroyed.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        for (String pkg : new String[]{"com.a", "com.b", "com.c"}) install(pkg, pkg, 0);
        // Gives com.b a launcher activity, so its row can open the app when the notification has
        // no content intent.
        ComponentName main = new ComponentName("com.b", "com.b.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        ServiceController<NLService> service = Robolectric.buildService(NLService.class).create();
        // com.c is blocked, so only com.a and com.b reach the table and the list shows two rows.
        allow("com.c", 0);
        PendingIntent intent = PendingIntent.getActivity(app, 0, new Intent("open.a"), PendingIntent.FLAG_IMMUTABLE);
        service.get().onNotificationPosted(sbn("com.a", 1, 0, intent));
        service.get().onNotificationPosted(sbn("com.b", 2, 0, null));
        service.get().onNotificationPosted(sbn("com.c", 3, 0, null));
        service.destroy();
        RxJavaPlugins.reset();

        NsManagerActivity activity = open(NsManagerActivity.class, null);
        ListView list = activity.findViewById(R.id.endListView);
        assertEquals(2, list.getCount());
        // Row 1 is com.b's; its time field holds the formatted post time and must not be empty.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("com.b2 text", text(row, R.id.tvTitle) + " " + text(row, R.id.tvText));
        assertFalse(text(row, R.id.tvTime).isEmpty());

        // Tapping com.a's row fires its PendingIntent (action open.a). Tapping com.b's row, which
        // has no intent, opens its launcher activity. After both taps one row is left in the
        // table.
        list.performItemClick(null, 0, 0);
        assertEquals("open.a", shadowOf(activity).getNextStartedActivity().getAction());
        list.performItemClick(null, 1, 0);
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals(1, db.count("tbl_notification"));

        activity.findViewById(R.id.btnCleanAll).performClick();
        // Clean-all empties the table; the result panel is checked only after the looper is
        // advanced three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, db.count("tbl_notification"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlResult).getVisibility());
        assertEquals("2", text(activity.findViewById(R.id.rlResult), R.id.tvTotalNotifications));
    }

    @Test
    public void emptyTableShowsNoNotificationsThenTheCount() {
        NsManagerActivity activity = open(NsManagerActivity.class, null);
        // With no rows the empty panel shows at once, and the result panel with 0 follows the
        // three-second advance.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlNoNotifications).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlResult).getVisibility());
        assertEquals("0", text(activity.findViewById(R.id.rlResult), R.id.tvTotalNotifications));
    }

    @Test
    public void scrollingLoadsTheNextPagesOfFifty() {
        // 120 rows with only a package name; other columns stay unset.
        for (int i = 1; i <= 120; i++) {
            ContentValues values = new ContentValues();
            values.put("packagename", "com.a");
            db.insert("tbl_notification", values);
        }
        ListView list = open(NsManagerActivity.class, null).findViewById(R.id.endListView);
        // Selecting the last shown row loads the next page of fifty: 50, then 100, then 120. The
        // final 120 shows that reaching the end loads nothing more.
        for (int shown : new int[]{50, 100, 120, 120}) {
            assertEquals(shown, list.getCount());
            list.setSelection(shown - 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void settingsSwitchOffIsStoredAndHidesTheListOnReturn() {
        NsManagerActivity activity = open(NsManagerActivity.class, null);
        // Registered here to catch the ToggleEvent from the settings switch.
        EventBus.getDefault().register(this);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_setting, 0);
        // The intent sent by the toolbar's setting action is used to open NSSettingActivity, and
        // its result is later fed back.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        NSSettingActivity settings = open(NSSettingActivity.class, sent);
        // Turning the master switch off writes "enabled" false, clears the service's static flag
        // and posts ToggleEvent(false).
        settings.findViewById(R.id.swEnabled).performClick();
        settings.onBackPressed();
        assertFalse(PrefsHelper.of(app).getBoolean("enabled", true));
        assertFalse(NLService.enabled);
        assertFalse(toggled.enabled);

        // Delivering the settings result makes the manager screen hide its list, since the manager
        // is now off.
        shadowOf(activity).receiveResult(sent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(View.GONE, activity.findViewById(R.id.endListView).getVisibility());
    }

    @Test
    public void settingsListsAppsByLabelAndSwitchesTheirFlags() {
        // Labels differ in case: "Zoom" is expected before "apple" and "bee", so capitals sort
        // first.
        install("com.z", "Zoom", 0);
        install("com.a", "apple", 0);
        install("com.b", "bee", 0);
        allow("com.b", 0);
        // com.gone has an allow row but no installed package; opening settings removes that row.
        allow("com.gone", 1);
        ListView list = open(NSSettingActivity.class, null).findViewById(R.id.listView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            labels.add(((AppInfo) list.getItemAtPosition(i)).getLabel());
        }
        int bee = labels.indexOf("bee");
        // Drops any other listed apps so only the order of the three test labels is compared.
        labels.retainAll(Arrays.asList("apple", "bee", "Zoom"));
        assertEquals(Arrays.asList("Zoom", "apple", "bee"), labels);
        assertFalse(db.exists("tbl_allow_notification", "packagename", "com.gone"));
        // An installed app with no row gets one with allowed 1.
        assertEquals(1, db.getValue("tbl_allow_notification", "allowed", "packagename", "com.z"));

        // bee's switch starts off from its 0 row; clicking it stores the app as allowed.
        SwitchCompat allowed = list.getAdapter().getView(bee, null, list).findViewById(R.id.swAllowed);
        assertFalse(allowed.isChecked());
        allowed.performClick();
        assertTrue(db.isAllowed("com.b"));
    }

    @Test
    public void accessScreenOpensManagerOnceGranted() {
        // Secure setting that lists enabled listener components; the package before the slash
        // decides whether this app has access.
        String listeners = "enabled_notification_listeners";
        Settings.Secure.putString(app.getContentResolver(), listeners, "other.app/.Listener");
        PrefsHelper.of(app).putBoolean("enabled", false);
        ActivityController<SplashNotificationActivity> splash =
                Robolectric.buildActivity(SplashNotificationActivity.class).setup();
        started.add(splash);
        splash.get().findViewById(R.id.btnAllow).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(splash.get()).getNextStartedActivity().getAction());
        // Resuming without access starts nothing.
        splash.pause().resume();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // Once the setting names this app, the next resume turns the manager on (prefs, the
        // service's static flag, ManagerStateEvent(true)), opens the manager list and finishes the
        // access screen.
        Settings.Secure.putString(app.getContentResolver(), listeners, app.getPackageName() + "/.L");
        EventBus.getDefault().register(this);
        splash.pause().resume();
        assertTrue(managerState.enabled);
        assertTrue(PrefsHelper.of(app).getBoolean("enabled", false));
        assertTrue(NLService.enabled);
        assertEquals(NsManagerActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }
}
