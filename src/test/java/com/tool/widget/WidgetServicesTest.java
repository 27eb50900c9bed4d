/*
 * Drives the widget overlay services under Robolectric by handing each service intent the app
 * sends to a service instance, then checks overlay windows, notifications and stored switches.
 * deliver takes the next started-service intent and either passes it to a still-running instance
 * of that class or builds a new one. Every controller it makes goes into the shared running list,
 * which tearDown destroys after each test. Notification taps are replayed by inflating the posted
 * RemoteViews, clicking the action and passing the recorded broadcast straight to
 * MyActionReceiver; tests then call deliver to hand on the service intent that follows. Timed work
 * runs only when idle advances the main looper.
 */
package com.tool.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.circle.circleprogress.CircleProgressbar;
import com.tool.widget.crosshair.*;
import com.tool.widget.fps.FpsService;
import com.tool.widget.memory.MemoryService;
import com.tool.widget.temperature.TempService;
import com.valsalix.gamebooster.pro.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

import unnamed.CrossHairWidgetManager;
import unnamed.FpsWidgetManager;
import unnamed.MemoryWidgetManager;
import unnamed.PrefsHelper;
import unnamed.SettingsChangedEvent;
import unnamed.TempWidgetManager;
import unnamed.WidgetManager;

/** The four overlay services, driven as the app does: manager intents and notification taps. */
@RunWith(RobolectricTestRunner.class)
public class WidgetServicesTest {
    /**
     * Static because the static helpers add to it, so it outlives a test instance and tearDown
     * must empty it.
     */
    static final List<ServiceController<?>> running = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests write switches here before deliver, so the service sees them when it handles the
     * intent.
     */
    final PrefsHelper prefs = PrefsHelper.of(app);

    @After
    public void tearDown() {
        // Every controller is destroyed, including ones whose service stopped itself, so no
        // service or window carries into the next test.
        for (ServiceController<?> c : running) c.destroy();
        running.clear();
    }

    /** Hands the next service intent the app sent to its running service or a new one. */
    public static Service deliver() throws Exception {
        // The FPS counter asks for a frame after each frame: frames run only in idle().
        ShadowChoreographer.setPaused(true);
        // The intent is removed from Robolectric's queue, so each call consumes one start; a call
        // with nothing queued fails on the null intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        for (ServiceController<?> c : running) {
            // A running instance is reused only while it has not stopped itself; after that the
            // next intent gets a fresh instance, as the system would create one.
            if (type.isInstance(c.get()) && !shadowOf(c.get()).isStoppedBySelf()) {
                // Start id 2 marks a repeat start of a running instance; onCreate is not called
                // again.
                return c.withIntent(intent).startCommand(0, 2).get();
            }
        }
        ServiceController<?> c = Robolectric.buildService(type.asSubclass(Service.class), intent);
        running.add(c);
        // A new instance gets onCreate and then its first onStartCommand with start id 1.
        return c.create().startCommand(0, 1).get();
    }

    public static void idle() {
        // Moves the paused main looper's clock 50 ms and runs every task due by then; callers loop
        // it to reach longer delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The widgets' windows (an activity's window is a DecorView, a FrameLayout). */
    public static List<View> overlays() {
        List<View> list = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(WindowManager.class))).getViews()) {
            if (v instanceof LinearLayout) list.add(v);
        }
        return list;
    }

    public static Notification posted(int id) {
        // Null once the service has cancelled that id, which the tests use to check removal.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(id);
    }

    /** Taps a notification's action; the broadcast it sends goes to MyActionReceiver. */
    void tap(int id) {
        // The click fires the action's pending broadcast, which Robolectric records on the
        // application shadow.
        notification(id).findViewById(R.id.llAction).performClick();
        // remove(0) takes the earliest recorded broadcast and drops it, so a later tap reads its
        // own; the receiver is called directly with the app context.
        new MyActionReceiver().onReceive(app, shadowOf(app).getBroadcastIntents().remove(0));
    }

    View notification(int id) {
        // Applying the posted RemoteViews into a throwaway FrameLayout inflates a fresh view on
        // each call, so reads after a tap see the notification posted last under that id.
        return posted(id).contentView.apply(app, new FrameLayout(app));
    }

    String crossHairStatus() {
        // 1001 is the crosshair notification's id; title and subtitle are joined with a space,
        // e.g. "Crosshair enabled Tap to hide".
        View n = notification(1001);
        return text(n, R.id.tvStatus) + " " + text(n, R.id.tvStatusSub);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The ring's colour (kept in the stand-in's paint). */
    static String colour(View root) throws Exception {
        // foregroundPaint is private, so it is read by reflection.
        java.lang.reflect.Field f = CircleProgressbar.class.getDeclaredField("foregroundPaint");
        f.setAccessible(true);
        int c = ((Paint) f.get(root.findViewById(R.id.circularProgress))).getColor();
        // Masking with 0xFFFFFF drops the alpha byte, so 0xFF12A4FB formats as "#12A4FB", six
        // upper-case hex digits.
        return String.format("#%06X", c & 0xFFFFFF);
    }

    /** Refuses windows while deny is set, as a device does without draw-over-apps permission. */
    @Implements(WindowManagerImpl.class)
    public static class DenyingWindowManager extends ShadowWindowManagerImpl {
        /**
         * Static so the test can switch it without holding the shadow instance Robolectric
         * creates.
         */
        static boolean deny;

        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Throwing before super.addView leaves the view unregistered, so overlays() sees no
            // window from a refused attempt.
            if (deny) throw new WindowManager.BadTokenException("permission denied for window type");
            super.addView(view, params);
        }
    }

    @Test
    @Config(shadows = DenyingWindowManager.class)
    public void overlaysShowWhenStartedAgainOncePermissionIsGranted() throws Exception {
        WidgetManager[] managers = {CrossHairWidgetManager.getInstance(), FpsWidgetManager.getInstance(),
                MemoryWidgetManager.getInstance()};
        Class<?>[] services = {CrossHairService.class, FpsService.class, MemoryService.class};
        for (int i = 0; i < 3; i++) {
            DenyingWindowManager.deny = true;
            managers[i].start(app, services[i]);
            // If the service let the BadTokenException escape, startCommand and so deliver would
            // throw here.
            deliver();
            DenyingWindowManager.deny = false;
            managers[i].start(app, services[i]);
            deliver();
            // One window only: the refused attempt added none, and the repeated start must not add
            // a second.
            assertEquals(1, overlays().size());
            // Stopping also arrives as a started-service intent, which is why deliver follows it.
            managers[i].stop(app, services[i]);
            deliver();
            assertTrue(overlays().isEmpty());
        }
    }

    @Test
    public void crosshairIsCentredDraggableAndItsNotificationTogglesIt() throws Exception {
        CrossHairWidgetManager.getInstance().start(app, CrossHairService.class);
        // Set after start but before deliver, so the service sees the switch on when it handles
        // the intent.
        prefs.putBoolean("crosshair", true);
        CrossHairService s = (CrossHairService) deliver();
        int w = app.getResources().getDisplayMetrics().widthPixels;
        // Centred: half the screen width minus half the measured image, e.g. 540 - 50 = 490 for a
        // 1080-pixel screen and a 100-pixel image.
        assertEquals(w / 2 - s.floatImage.getMeasuredWidth() / 2, s.layoutParams.x);
        assertEquals("Crosshair enabled Tap to hide", crossHairStatus());

        // A single ACTION_MOVE at (200, 300) with no ACTION_DOWN first; the image is centred on
        // the touch point.
        s.floatImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 300, 0));
        assertEquals(200 - s.floatImage.getMeasuredWidth() / 2, s.layoutParams.x);
        // The status bar height is taken off as well: with a 100-pixel image and a 63-pixel bar, y
        // = 300 - 50 - 63 = 187.
        assertEquals(300 - s.floatImage.getMeasuredHeight() / 2 - s.getStatusBarHeight(), s.layoutParams.y);

        tap(1001);
        deliver();
        // The switch is read with default true, so this passes only if the tap stored false.
        assertTrue(!prefs.getBoolean("crosshair", true) && overlays().isEmpty());
        assertEquals("Crosshair disabled Tap to show", crossHairStatus());

        // Tapping the text area opens the widgets screen instead of toggling.
        notification(1001).findViewById(R.id.llText).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getComponent().getClassName()
                .endsWith(".WidgetsActivity"));
    }

    @Test
    public void fpsReadoutCountsFramesAndIsDroppedWhenHidden() throws Exception {
        FpsWidgetManager.getInstance().start(app, FpsService.class);
        FpsService s = (FpsService) deliver();
        // An opening frame, then 30 frames 16.683 ms apart: 59.94 a second.
        for (int i = 0; i <= 30; i++) s.fpsCounter.doFrame(1_000_000_000L + i * 16_683_333L);
        // Thirty intervals span 500,499,990 ns, and 30 / 0.50049999 s = 59.94, shown to one
        // decimal.
        assertEquals("59.9 fps", s.fpsTextView.getText().toString());

        FpsWidgetManager.getInstance().stop(app, FpsService.class);
        deliver();
        assertNull(s.fpsCounter);
        // 1004 is the FPS notification's id; null means it was cancelled.
        assertTrue(overlays().isEmpty() && posted(1004) == null);
    }

    @Test
    public void memoryReadoutSamplesEveryFiveSecondsInColourBands() throws Exception {
        MemoryWidgetManager.getInstance().start(app, MemoryService.class);
        deliver();
        // Taken once; its views are re-read after each sample.
        View v = overlays().get(0);
        // 70, 55 and 54 of 100 in use (the bands' edges), one sample each 5 s.
        long[] avail = {30, 45, 46};
        String[] colours = {"#FF5722", "#FF9800", "#12A4FB"};
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 100;
        // availMem is changed on this same object in each round, and the next sample reads the new
        // value.
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        for (int i = 0; i < 3; i++) {
            info.availMem = avail[i];
            // The readout shows used memory, totalMem minus availMem, e.g. 100 - 30 = 70.
            String want = String.valueOf(100 - avail[i]);
            // Each round sleeps 20 ms and advances the looper 50 ms, up to 300 rounds, stopping
            // once the expected number shows.
            for (int t = 0; t < 300 && !text(v, R.id.tvRAM).equals(want); t++) {
                Thread.sleep(20);
                idle();
            }
            assertEquals(want + colours[i], text(v, R.id.tvRAM) + colour(v));
        }
    }

    @Test
    public void temperatureFollowsBatteryAndUnit() throws Exception {
        // Restarted by the system with no intent, so no overlay yet: a unit change draws nothing.
        ServiceController<TempService> restarted = Robolectric.buildService(TempService.class);
        running.add(restarted);
        // Called before any intent created a window; it must return without drawing or failing.
        restarted.create().startCommand(0, 1).get().onAfterTempUnitChange(new SettingsChangedEvent(true));
        TempWidgetManager.getInstance().start(app, TempService.class);
        // deliver finds this running TempService and gives it the manager's intent with start id
        // 2, so the same instance now creates the overlay.
        deliver();
        // Extras are tenths of a degree with the fraction dropped: 305 gives 30, 409 gives 40, 415
        // gives 41, each with its ring colour.
        assertEquals("30 °C #12A4FB", battery(true, 305));
        assertEquals("40 °C #FF9800", battery(true, 409));
        assertEquals("41 °C #FF5722", battery(true, 415));
        prefs.putBoolean("temp_unit", false);
        // The running service rereads the unit; 41 °C gives 41 × 9 / 5 + 32 = 105.8, shown as 105.
        EventBus.getDefault().post(new SettingsChangedEvent(true));
        // No battery, or no reading: the last value stays.
        assertEquals("105 °F #FF5722", battery(false, 500));
        assertEquals("105 °F #FF5722", battery(true, 0));
    }

    private String battery(boolean present, int tenths) throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, present)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths));
        // Runs the broadcast's delivery on the main looper before the overlay is read.
        idle();
        View v = overlays().get(0);
        return text(v, R.id.tvTemp) + " " + text(v, R.id.tvTempUnit) + " " + colour(v);
    }

    @Test
    public void notificationTapsSwitchReadoutsOff() throws Exception {
        String[] keys = {"fps", "memory", "temperature"};
        int[] ids = {1004, 1006, 1007};
        WidgetManager[] managers = {FpsWidgetManager.getInstance(), MemoryWidgetManager.getInstance(),
                TempWidgetManager.getInstance()};
        Class<?>[] services = {FpsService.class, MemoryService.class, TempService.class};
        for (int i = 0; i < 3; i++) {
            managers[i].start(app, services[i]);
            prefs.putBoolean(keys[i], true);
            Service s = deliver();
            tap(ids[i]);
            deliver();
            // The service must have stopped itself, and the switch, read with default true, must
            // hold false.
            assertTrue(!prefs.getBoolean(keys[i], true) && shadowOf(s).isStoppedBySelf());
            assertTrue(overlays().isEmpty() && posted(ids[i]) == null);
        }
    }
}
