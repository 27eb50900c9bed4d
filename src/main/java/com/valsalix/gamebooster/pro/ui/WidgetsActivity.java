/*
 * Lets the user turn four floating overlay widgets on and off: crosshair, FPS, RAM (memory) and
 * temperature. On M and later, each switch first checks overlay permission; without it the switch
 * is reset and a permission dialog is shown. With permission, the matching manager starts or stops
 * its service, and the choice is saved under "crosshair", "fps", "memory" or "temperature". On
 * creation, saved choices re-check the switches and start their services. The activity stays
 * registered on the EventBus from onCreate to onDestroy, so crosshair and FPS widget events
 * re-sync those two switches from preferences.
 */
package com.valsalix.gamebooster.pro.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.valsalix.gamebooster.pro.R;
import com.tool.widget.crosshair.CrossHairService;
import com.tool.widget.fps.FpsService;
import com.tool.widget.memory.MemoryService;
import com.tool.widget.temperature.TempService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.BaseActivity;
import unnamed.CrossHairWidgetEvent;
import unnamed.CrossHairWidgetManager;
import unnamed.FpsWidgetEvent;
import unnamed.FpsWidgetManager;
import unnamed.MemoryWidgetManager;
import unnamed.PermissionDialogFragment;
import unnamed.PrefsHelper;
import unnamed.TempWidgetManager;

public class WidgetsActivity extends BaseActivity {

    public SwitchCompat crossHairSwitch;
    public SwitchCompat fpsSwitch;
    public SwitchCompat ramSwitch;
    public SwitchCompat tempSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widgets);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::onCloseClicked);
        // Paired with unregister in onDestroy. The subscriber methods read the switch fields
        // assigned below in this method.
        EventBus.getDefault().register(this);
        crossHairSwitch = findViewById(R.id.swCrossHair);
        crossHairSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // onClick fires after the switch has toggled, so isChecked is the requested state.
                // Any exception from the managers or preferences is only printed.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Without overlay permission, the toggle is undone and nothing is started
                        // or saved; the user is sent to the permission dialog instead.
                        boolean settingsCanDrawOverlays = Settings.canDrawOverlays(getThisContext());
                        if (!settingsCanDrawOverlays) {
                            crossHairSwitch.setChecked(false);
                            showOverlayPermissionDialog();
                            return;
                        }
                    }
                    if (crossHairSwitch.isChecked()) {
                        // On turning on, the service is started before the flag is saved, so a
                        // start that throws leaves "crosshair" unchanged. On turning off, the flag
                        // is cleared before stopping.
                        CrossHairWidgetManager.getInstance().with(getThisContext())
                                .start(getThisContext(), CrossHairService.class);
                        PrefsHelper.of(getThisContext()).putBoolean("crosshair", true);
                    } else {
                        PrefsHelper.of(getThisContext()).putBoolean("crosshair", false);
                        CrossHairWidgetManager.getInstance().with(getThisContext())
                                .stop(getThisContext(), CrossHairService.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        fpsSwitch = findViewById(R.id.swFPS);
        fpsSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Same permission gate and start/stop order as the crosshair switch, using
                        // FpsWidgetManager and the "fps" key.
                        boolean settingsCanDrawOverlays = Settings.canDrawOverlays(getThisContext());
                        if (!settingsCanDrawOverlays) {
                            fpsSwitch.setChecked(false);
                            showOverlayPermissionDialog();
                            return;
                        }
                    }
                    if (fpsSwitch.isChecked()) {
                        FpsWidgetManager.getInstance().with(getThisContext())
                                .start(getThisContext(), FpsService.class);
                        PrefsHelper.of(getThisContext()).putBoolean("fps", true);
                    } else {
                        PrefsHelper.of(getThisContext()).putBoolean("fps", false);
                        FpsWidgetManager.getInstance().with(getThisContext())
                                .stop(getThisContext(), FpsService.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        ramSwitch = findViewById(R.id.swRAM);
        ramSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Same pattern for the RAM switch, with MemoryWidgetManager, MemoryService
                        // and the "memory" key.
                        boolean settingsCanDrawOverlays = Settings.canDrawOverlays(getThisContext());
                        if (!settingsCanDrawOverlays) {
                            ramSwitch.setChecked(false);
                            showOverlayPermissionDialog();
                            return;
                        }
                    }
                    if (ramSwitch.isChecked()) {
                        MemoryWidgetManager.getInstance().with(getThisContext())
                                .start(getThisContext(), MemoryService.class);
                        PrefsHelper.of(getThisContext()).putBoolean("memory", true);
                    } else {
                        PrefsHelper.of(getThisContext()).putBoolean("memory", false);
                        MemoryWidgetManager.getInstance().with(getThisContext())
                                .stop(getThisContext(), MemoryService.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        tempSwitch = findViewById(R.id.swTemp);
        tempSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Same pattern for the temperature switch, with TempWidgetManager,
                        // TempService and the "temperature" key.
                        boolean settingsCanDrawOverlays = Settings.canDrawOverlays(getThisContext());
                        if (!settingsCanDrawOverlays) {
                            tempSwitch.setChecked(false);
                            showOverlayPermissionDialog();
                            return;
                        }
                    }
                    if (tempSwitch.isChecked()) {
                        TempWidgetManager.getInstance().with(getThisContext())
                                .start(getThisContext(), TempService.class);
                        PrefsHelper.of(getThisContext()).putBoolean("temperature", true);
                    } else {
                        PrefsHelper.of(getThisContext()).putBoolean("temperature", false);
                        TempWidgetManager.getInstance().with(getThisContext())
                                .stop(getThisContext(), TempService.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Runs after every listener is attached. setChecked does not trigger onClick, so restoring
        // the switches here saves nothing and shows no permission dialog.
        initSwitchStates();
    }

    private void onCloseClicked(View view) {
        finish();
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops events from reaching the switches of a
        // destroyed screen.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Only turns switches on; a saved false leaves a switch in its layout state. Each enabled
     * widget's service is started again on every creation of this screen, without an
     * overlay-permission check.
     */
    private void initSwitchStates() {
        if (PrefsHelper.of(getThisContext()).getBoolean("crosshair", false)) {
            crossHairSwitch.setChecked(true);
            CrossHairWidgetManager.getInstance().with(getThisContext())
                    .start(getThisContext(), CrossHairService.class);
        }
        if (PrefsHelper.of(getThisContext()).getBoolean("fps", false)) {
            fpsSwitch.setChecked(true);
            FpsWidgetManager.getInstance().with(getThisContext())
                    .start(getThisContext(), FpsService.class);
        }
        if (PrefsHelper.of(getThisContext()).getBoolean("memory", false)) {
            ramSwitch.setChecked(true);
            MemoryWidgetManager.getInstance().with(getThisContext())
                    .start(getThisContext(), MemoryService.class);
        }
        if (PrefsHelper.of(getThisContext()).getBoolean("temperature", false)) {
            tempSwitch.setChecked(true);
            TempWidgetManager.getInstance().with(getThisContext())
                    .start(getThisContext(), TempService.class);
        }
    }

    public final void showOverlayPermissionDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Re-checks permission so the dialog appears only while overlays are still denied;
            // below M, nothing is shown.
            if (!Settings.canDrawOverlays(getThisContext())) {
                PermissionDialogFragment dialogFragment = new PermissionDialogFragment();
                dialogFragment.setCancelable(true);
                // getTag() is null for a fragment that is not yet added, so the dialog is shown
                // without a tag.
                dialogFragment.show(getSupportFragmentManager(), dialogFragment.getTag());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCrossHairWidgetEvent(CrossHairWidgetEvent event) {
        // Delivered on the main thread whichever thread posted. The switch follows the saved
        // "crosshair" flag, not the event's contents.
        crossHairSwitch.setChecked(PrefsHelper.of(getThisContext()).getBoolean("crosshair", false));
    }

    /**
     * Same for FPS. Memory and temperature have no subscriber here, so their switches are set only
     * during creation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFpsWidgetEvent(FpsWidgetEvent event) {
        fpsSwitch.setChecked(PrefsHelper.of(getThisContext()).getBoolean("fps", false));
    }


    private Context getThisContext() {
        // Returns the activity itself, giving the anonymous listeners a short way to reach the
        // outer Context.
        return this;
    }

}
