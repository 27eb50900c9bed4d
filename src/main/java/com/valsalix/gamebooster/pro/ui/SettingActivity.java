/*
 * Shows a settings screen whose seek bars write screen brightness, media volume and ringer volume
 * straight into the system, and lets the user pick a temperature unit. Three switches store
 * whether each bar is shown, under the preference keys "brightness", "media" and "ringer".
 * onResume calls syncSettings, which re-reads those keys and the live system levels, so the screen
 * reflects changes made while it was away. The unit choice is held in useCelsius while its dialog
 * is open, saved as "temp_unit" on Confirm, and announced with a SettingsChangedEvent on the
 * EventBus. initViews must run before syncSettings, because syncSettings uses the views it finds.
 */
package com.valsalix.gamebooster.pro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.valsalix.gamebooster.pro.R;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.PrefsHelper;
import unnamed.SettingsChangedEvent;

public class SettingActivity extends BaseActivity {

	public LinearLayout tempUnitLayout;
	public TextView tempUnitText;
	public AudioManager audioManager;
	public AppCompatSeekBar sbBrightnessField;
	public AppCompatSeekBar sbMediaField;
	public AppCompatSeekBar sbRingerField;
	public SwitchCompat swBrightnessField;
	public SwitchCompat swMediaField;
	public SwitchCompat swRingerField;
	/**
	 * Weak reference to this activity, assigned in onCreate before initViews. The listeners and
	 * syncSettings take their Context from it, so none of them may run before onCreate.
	 */
	public WeakReference<Context> contextRef;
	/**
	 * Pending choice in the unit dialog. It starts from the saved unit when the dialog opens, a row
	 * tap changes it, and it is written to "temp_unit" only when Confirm is pressed.
	 */
	public boolean useCelsius;

	@Override
	public void onBackPressed() {
		// Both the system back action and the toolbar arrow (via onBackClicked) end here and close
		// the screen.
		super.onBackPressed();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		toolbar.setNavigationOnClickListener(this::onBackClicked);
		// Must be set before initViews, whose listeners and dialogs dereference contextRef.get().
		contextRef = new WeakReference<>(this);
		// Obtained before initViews, which reads the stream maxima from it to size the volume
		// bars.
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		initViews();
	}

	private void onBackClicked(View view) {
		onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onCreate on first show and again on every return, refreshing switches and
		// bars from preferences and current system values.
		syncSettings();
	}



	public final void initViews() {
		tempUnitText = findViewById(R.id.tvTempUnit);
		tempUnitLayout = findViewById(R.id.llTempUnit);
		tempUnitLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTempUnitDialog();
			}
		});
		sbBrightnessField = findViewById(R.id.sbBrightness);
		// System screen brightness is stored as 0–255, so one bar step equals one brightness unit.
		sbBrightnessField.setMax(255);
		sbBrightnessField.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Every progress change is written to the system setting, including programmatic ones
			// from setProgress in syncSettings. Any exception, such as one raised when the app may
			// not write system settings, is only printed.
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
				try {
					Settings.System.putInt(contextRef.get().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void onStartTrackingTouch(SeekBar seek) {
			}

			public void onStopTrackingTouch(SeekBar seek) {
			}
		});
		sbMediaField = findViewById(R.id.sbMedia);
		// The bar's range is the device's music-stream maximum, so progress is a volume index
		// directly; a maximum of 15 gives steps 0 to 15.
		int mediaMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		sbMediaField.setMax(mediaMaxVolume);
		sbMediaField.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
				// Flags 0 changes the volume without showing the system volume panel or playing a
				// sound.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}

			public void onStartTrackingTouch(SeekBar seek) {
			}

			public void onStopTrackingTouch(SeekBar seek) {
			}
		});
		sbRingerField = findViewById(R.id.sbRinger);
		int ringerMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
		sbRingerField.setMax(ringerMaxVolume);
		sbRingerField.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
				// Progress 0 is ignored, so this bar never drives the ringer to zero. The stream
				// keeps its last nonzero level, and the bar can then show 0 while the ringer is
				// still audible.
				if (progress == 0) {
					return;
				} else {
					try {
						// Changing the ring stream can throw SecurityException on some devices,
						// for instance when the change would alter Do Not Disturb state. It is
						// caught and printed, and the stream keeps its level.
						audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, 0);
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				}
			}

			public void onStartTrackingTouch(SeekBar seek) {
			}

			public void onStopTrackingTouch(SeekBar seek) {
			}
		});
		swBrightnessField = findViewById(R.id.swBrightness);
		swBrightnessField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// onClick runs after the switch has already toggled, so isChecked is the state the
				// user just chose.
				if (swBrightnessField.isChecked()) {
					// From M on, writing system settings needs a grant that canWrite reports. With
					// the grant, the bar is shown. Without it, a non-cancelable dialog either
					// opens the grant screen or turns the switch back off.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						boolean settingsCanWrite = Settings.System.canWrite(contextRef.get());
						if (settingsCanWrite) {
							AppUtils.requestWriteSettings(contextRef.get());
							sbBrightnessField.setVisibility(View.VISIBLE);
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(contextRef.get());
							builder.setTitle(getString(R.string.modify_system_settings));
							builder.setMessage(getString(R.string.in_order_to_disable));
							builder.setCancelable(false);
							builder.setPositiveButton(getString(R.string.continuee), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// The switch stays checked here. If the grant is still missing
									// on return, syncSettings unchecks it and hides the bar.
									AppUtils.openWriteSettings(contextRef.get());
									dialogInterface.cancel();
								}
							});
							builder.setNegativeButton(getString(R.string.not_now), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// Only the switch is reverted here. The dialog returns
									// immediately from show(), so the preference write below has
									// already stored the checked state.
									swBrightnessField.setChecked(false);
									dialogInterface.cancel();
								}
							});
							builder.create().show();
						}
					} else {
						sbBrightnessField.setVisibility(View.VISIBLE);
						AppUtils.requestWriteSettings(contextRef.get());
					}
				} else {
					sbBrightnessField.setVisibility(View.GONE);
				}
				// Runs right after the dialog is shown, not after one of its buttons is pressed,
				// so it saves the switch state as toggled by the tap.
				PrefsHelper.of(SettingActivity.this).putBoolean("brightness", swBrightnessField.isChecked());
			}
		});
		swMediaField = findViewById(R.id.swMedia);
		swMediaField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The media and ringer switches need no permission; they only store their flag and
				// show or hide their bar.
				PrefsHelper.of(SettingActivity.this).putBoolean("media", swMediaField.isChecked());
				if (swMediaField.isChecked()) {
					sbMediaField.setVisibility(View.VISIBLE);
				} else {
					sbMediaField.setVisibility(View.GONE);
				}
			}
		});
		swRingerField = findViewById(R.id.swRinger);
		swRingerField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PrefsHelper.of(SettingActivity.this).putBoolean("ringer", swRingerField.isChecked());
				if (swRingerField.isChecked()) {
					sbRingerField.setVisibility(View.VISIBLE);
				} else {
					sbRingerField.setVisibility(View.GONE);
				}
			}
		});
		// Labels the unit row from the saved preference, which defaults to Celsius when
		// "temp_unit" was never written.
		updateTempUnitText();
	}

	/**
	 * Saves the pending choice first so updateTempUnitText reads the new value. The event then
	 * tells EventBus subscribers elsewhere to reload settings, and the dialog closes last.
	 */
	public final void onTempUnitConfirmed(AlertDialog dialog, View view) {
		PrefsHelper.of(SettingActivity.this).putBoolean("temp_unit", useCelsius);
		updateTempUnitText();
		EventBus.getDefault().post(new SettingsChangedEvent(true));
		dialog.dismiss();
	}

	/**
	 * The brightness switch ends up checked only when its preference is on and, from M on, write
	 * access is granted; otherwise it is unchecked and its bar hidden. When the preference is off,
	 * only the bar is hidden and the switch is left as it is. Each bar's progress is then set from
	 * the live system value, which can fire its change listener with that same value.
	 */
	public final void syncSettings() {
		if (PrefsHelper.of(SettingActivity.this).getBoolean("brightness", false)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				boolean settingsCanWrite = Settings.System.canWrite(contextRef.get());
				if (settingsCanWrite) {
					swBrightnessField.setChecked(true);
					sbBrightnessField.setVisibility(View.VISIBLE);
				} else {
					swBrightnessField.setChecked(false);
					sbBrightnessField.setVisibility(View.GONE);
				}
			} else {
				swBrightnessField.setChecked(true);
				sbBrightnessField.setVisibility(View.VISIBLE);
			}
		} else {
			sbBrightnessField.setVisibility(View.GONE);
		}
		// If the brightness setting cannot be found, the exception is swallowed and the bar keeps
		// its previous progress.
		try {
			int brightnessLevel = Settings.System.getInt(contextRef.get().getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
			sbBrightnessField.setProgress(brightnessLevel);
		} catch (Settings.SettingNotFoundException e) {
		}
		// Unlike brightness, media and ringer default to shown when never saved. An off preference
		// hides the bar but does not uncheck the switch.
		if (PrefsHelper.of(SettingActivity.this).getBoolean("media", true)) {
			swMediaField.setChecked(true);
			sbMediaField.setVisibility(View.VISIBLE);
		} else {
			sbMediaField.setVisibility(View.GONE);
		}
		int mediaLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		sbMediaField.setProgress(mediaLevel);
		if (PrefsHelper.of(SettingActivity.this).getBoolean("ringer", true)) {
			swRingerField.setChecked(true);
			sbRingerField.setVisibility(View.VISIBLE);
		} else {
			sbRingerField.setVisibility(View.GONE);
		}
		int ringerLevel = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		sbRingerField.setProgress(ringerLevel);
	}

	public final void updateTempUnitText() {
		// True means Celsius, and it is also the default.
		if (PrefsHelper.of(SettingActivity.this).getBoolean("temp_unit", true)) {
			tempUnitText.setText(R.string.celsius);
		} else {
			tempUnitText.setText(R.string.fahrenheit);
		}
	}

	/**
	 * Builds a fresh custom dialog on each call. The two rows act as a radio pair by swapping the
	 * checked and unchecked icons and setting useCelsius. Only Confirm saves the choice; Cancel or
	 * a tap outside discards it.
	 */
	public final void showTempUnitDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(SettingActivity.this);
		View v = View.inflate(SettingActivity.this, R.layout.dialog_temperature_unit, null);
		final TextView tvConfirm = v.findViewById(R.id.tvConfirm);
		final TextView tvCancel = v.findViewById(R.id.tvCancel);
		LinearLayout llCelsius =  v.findViewById(R.id.llCelsius);
		LinearLayout llFahrenheit = v.findViewById(R.id.llFahrenheit);
		final ImageView ivCelsius = v.findViewById(R.id.ivCelsius);
		final ImageView ivFahrenheit = v.findViewById(R.id.ivFahrenheit);
		// Seeds the pending choice from the saved unit, so reopening after Cancel shows the stored
		// unit rather than the discarded pick.
		useCelsius = PrefsHelper.of(SettingActivity.this).getBoolean("temp_unit", true);
		if (useCelsius) {
			ivCelsius.setImageDrawable(ContextCompat.getDrawable(SettingActivity.this, R.drawable.ic_radio_checked));
			ivFahrenheit.setImageDrawable(ContextCompat.getDrawable(SettingActivity.this, R.drawable.ic_radio_unchecked));
		} else {
			ivCelsius.setImageDrawable(ContextCompat.getDrawable(SettingActivity.this, R.drawable.ic_radio_unchecked));
			ivFahrenheit.setImageDrawable(ContextCompat.getDrawable(SettingActivity.this, R.drawable.ic_radio_checked));
		}
		b.setView(v);
		b.setCancelable(true);
		final AlertDialog dialog = b.create();
		Window window = dialog.getWindow();
		if (window != null) {
			// A transparent window background lets the inflated layout draw its own shape.
			// requestFeature has to come before the dialog installs its content, which happens
			// when it is first shown.
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.requestFeature(Window.FEATURE_NO_TITLE);
		}
		llCelsius.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				useCelsius = true;
				ivCelsius.setImageDrawable(ContextCompat.getDrawable(SettingActivity.this, R.drawable.ic_radio_checked));
				ivFahrenheit.setImageDrawable(ContextCompat.getDrawable(SettingActivity.this, R.drawable.ic_radio_unchecked));
			}
		});
		llFahrenheit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				useCelsius = false;
				ivCelsius.setImageDrawable(ContextCompat.getDrawable(SettingActivity.this, R.drawable.ic_radio_unchecked));
				ivFahrenheit.setImageDrawable(ContextCompat.getDrawable(SettingActivity.this, R.drawable.ic_radio_checked));
			}
		});
		// Confirm hands the dialog to onTempUnitConfirmed, which saves, relabels, posts the event
		// and dismisses.
		tvConfirm.setOnClickListener(view -> onTempUnitConfirmed(dialog, view));
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				dialogInterface.dismiss();
			}
		});
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

}
