/*
 * Robolectric tests drive SettingActivity through its public view fields and dialogs and check
 * what each action writes to shared preferences, system settings, the AudioManager and the
 * EventBus. Each test first calls open(), which keeps the ActivityController so that tearDown can
 * pause, stop and destroy the same instance. Any state a test seeds, such as the app-op mode or
 * the stream volumes, is set before open() so the activity reads it during setup.
 */
package com.valsalix.gamebooster.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valsalix.gamebooster.pro.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.PrefsHelper;
import unnamed.SettingsChangedEvent;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * The Robolectric application; preferences, the content resolver and the audio service all
     * come from it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private ActivityController<SettingActivity> controller;

    /**
     * Runs the full create, start and resume sequence and stores the controller; tearDown relies
     * on this having been called, since it uses controller without a null check.
     */
    private SettingActivity open() {
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void brightnessSwitchShowsBarThatWritesBrightness() throws Exception {
        SettingActivity activity = open();
        // The brightness bar starts hidden because the switch starts off.
        assertEquals(View.GONE, activity.sbBrightnessField.getVisibility());

        activity.swBrightnessField.performClick();
        assertEquals(View.VISIBLE, activity.sbBrightnessField.getVisibility());
        assertTrue(PrefsHelper.of(app).getBoolean("brightness", false));
        // Turning the switch on also switches the system to manual brightness mode, so that the
        // value the bar writes is the one in use.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));

        // The bar's progress goes straight into SCREEN_BRIGHTNESS with no scaling: progress 120
        // reads back as 120.
        activity.sbBrightnessField.setProgress(120);
        assertEquals(120, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void brightnessWithoutWritePermissionAsksAndResumeKeepsItOff() {
        // Marking WRITE_SETTINGS as errored for this uid and package before open() makes the
        // activity see the permission as missing.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        SettingActivity activity = open();

        activity.swBrightnessField.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the button posted before the started intent is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // Back from the system screen still without the permission.
        controller.pause().resume();
        assertFalse(activity.swBrightnessField.isChecked());
        assertEquals(View.GONE, activity.sbBrightnessField.getVisibility());

        // The negative button declines the request, and the switch must stay off.
        activity.swBrightnessField.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.swBrightnessField.isChecked());
    }

    @Test
    public void volumeSwitchesAndBarsFollowAndSetTheStreams() {
        // Volumes set before open() are the ones the bars show at setup.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        SettingActivity activity = open();
        assertTrue(activity.swMediaField.isChecked());
        assertEquals(5, activity.sbMediaField.getProgress());
        assertEquals(3, activity.sbRingerField.getProgress());

        activity.sbMediaField.setProgress(9);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A ringer progress of 0 is not passed to the stream, so it stays at the 3 set above,
        // while 6 is applied.
        activity.sbRingerField.setProgress(0);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        activity.sbRingerField.setProgress(6);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_RING));

        activity.swMediaField.performClick();
        activity.swRingerField.performClick();
        assertEquals(View.GONE, activity.sbMediaField.getVisibility());
        assertEquals(View.GONE, activity.sbRingerField.getVisibility());
        // The default of true in these reads means only a stored false can pass.
        assertFalse(PrefsHelper.of(app).getBoolean("media", true));
        assertFalse(PrefsHelper.of(app).getBoolean("ringer", true));
    }

    @Test
    public void temperatureUnitConfirmStoresAndPostsCancelChangesNothing() {
        // Registered before open() so no event posted while the activity starts is missed.
        SettingsListener listener = new SettingsListener();
        EventBus.getDefault().register(listener);
        SettingActivity activity = open();
        TextView unitText = activity.findViewById(R.id.tvTempUnit);
        assertEquals(app.getString(R.string.celsius), unitText.getText().toString());

        // Confirm without a tap keeps the unit the dialog shows checked.
        activity.tempUnitLayout.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvConfirm).performClick();
        assertTrue(PrefsHelper.of(app).getBoolean("temp_unit", false));

        activity.tempUnitLayout.performClick();
        // getRootView returns the dialog's whole view tree, so both the option and the confirm
        // button are found in the same dialog.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.llFahrenheit).getRootView();
        dialog.findViewById(R.id.llFahrenheit).performClick();
        dialog.findViewById(R.id.tvConfirm).performClick();
        // Unregistered before the asserts so a failure does not leave the listener on the default
        // bus.
        EventBus.getDefault().unregister(listener);
        assertFalse(PrefsHelper.of(app).getBoolean("temp_unit", true));
        assertEquals(app.getString(R.string.fahrenheit), unitText.getText().toString());
        assertTrue(listener.received.changed);

        activity.tempUnitLayout.performClick();
        dialog = ShadowDialog.getLatestDialog().findViewById(R.id.llCelsius).getRootView();
        dialog.findViewById(R.id.llCelsius).performClick();
        // Cancel discards the Celsius choice: the stored value and the label stay on Fahrenheit.
        dialog.findViewById(R.id.tvCancel).performClick();
        assertFalse(PrefsHelper.of(app).getBoolean("temp_unit", true));
        assertEquals(app.getString(R.string.fahrenheit), unitText.getText().toString());

        activity.tempUnitLayout.performClick();
        // The dialog now preselects Fahrenheit, so confirming without a tap keeps false.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvConfirm).performClick();
        assertFalse(PrefsHelper.of(app).getBoolean("temp_unit", true));
    }

    /**
     * Stores the last SettingsChangedEvent posted to the default bus so the test can read its
     * changed flag.
     */
    public static class SettingsListener {
        SettingsChangedEvent received;

        @Subscribe
        public void onEvent(SettingsChangedEvent event) {
            received = event;
        }
    }
}
