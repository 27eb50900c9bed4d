/*
 * Robolectric tests drive WidgetsActivity's four switches and check the preference, notification
 * and overlay count for each widget, with the helpers deliver, posted, overlays and idle
 * statically imported from WidgetServicesTest. open() sets the overlay permission before building
 * the screen, and tearDown destroys that screen, runs WidgetServicesTest's own tearDown and
 * unregisters this class from the EventBus.
 */
package com.valsalix.gamebooster.pro.ui;

import static com.tool.widget.WidgetServicesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.tool.widget.WidgetServicesTest;
import com.tool.widget.crosshair.MyActionReceiver;

import org.greenrobot.eventbus.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import unnamed.OverlayEvent;
import unnamed.PrefsHelper;

/** The widgets screen: its switches, the permission dialog, and changes made from notifications. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    final PrefsHelper prefs = PrefsHelper.of(app);
    ActivityController<WidgetsActivity> screen;
    /**
     * Filled by onOverlay when a test has registered this instance with the default bus.
     */
    OverlayEvent overlayEvent;

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        new WidgetServicesTest().tearDown();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onOverlay(OverlayEvent event) {
        overlayEvent = event;
    }

    /**
     * Returns the switches in the order crosshair, fps, RAM, temperature, which the keys and ids
     * arrays in the tests follow.
     */
    SwitchCompat[] open(boolean canDrawOverlays) {
        ShadowSettings.setCanDrawOverlays(canDrawOverlays);
        screen = Robolectric.buildActivity(WidgetsActivity.class).setup();
        WidgetsActivity a = screen.get();
        return new SwitchCompat[] {a.crossHairSwitch, a.fpsSwitch, a.ramSwitch, a.tempSwitch};
    }

    @Test
    public void switchesShowAndHideWidgetsAndAreRestoredOnReopen() throws Exception {
        // Preference keys and notification ids, index for index with the switches from open().
        String[] keys = {"crosshair", "fps", "memory", "temperature"};
        int[] ids = {1001, 1004, 1006, 1007};
        SwitchCompat[] sw = open(true);
        for (int i = 0; i < 4; i++) {
            sw[i].performClick();
            deliver();
            assertTrue(prefs.getBoolean(keys[i], false) && posted(ids[i]) != null);
            // Each switch turned on adds one overlay, so after switch i there are i + 1.
            assertEquals(i + 1, overlays().size());
        }
        // Reopening must show all four switches checked again from the stored preferences.
        screen.pause().stop().destroy();
        sw = open(true);
        for (int i = 0; i < 4; i++) {
            assertTrue(sw[i].isChecked());
            deliver();
        }
        assertEquals(4, overlays().size());
        for (int i = 0; i < 4; i++) {
            sw[i].performClick();
            deliver();
            assertFalse(prefs.getBoolean(keys[i], true));
        }
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void withoutPermissionTheSwitchStaysOffAndTheDialogAsks() {
        EventBus.getDefault().register(this);
        SwitchCompat[] sw = open(false);
        sw[1].performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without overlay permission the click leaves the switch and the preference off and starts
        // no service.
        assertFalse(sw[1].isChecked() || prefs.getBoolean("fps", false));
        assertNull(shadowOf(app).getNextStartedService());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The intent names this package as a package: URI so the system screen opens for this app.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // The positive button also posts an OverlayEvent with granted set.
        assertTrue(overlayEvent.granted);
    }

    @Test
    public void openScreenFollowsNotificationTaps() throws Exception {
        SwitchCompat[] sw = open(true);
        sw[1].performClick();
        deliver();
        for (String type : new String[] {"crosshair", "fps"}) {
            // A crosshair tap turns that widget on, while an fps tap turns off the fps widget that
            // the click above turned on; the open screen's switches must follow both.
            new MyActionReceiver().onReceive(app, new Intent().putExtra("notification_type", type));
        }
        idle();
        assertTrue(sw[0].isChecked());
        assertFalse(sw[1].isChecked());
    }
}
