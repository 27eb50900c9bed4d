/*
 * Asks the user to grant notification-listener access, then turns the manager on and opens
 * NsManagerActivity. The Allow button checks whether this package is among the enabled listener
 * packages. If it is not, the button opens the system listener settings and sets
 * pendingSettingsReturn, which onResume checks when the user comes back. Once access is granted,
 * the "enabled" preference is stored, NLService is enabled, a ManagerStateEvent is posted on the
 * default EventBus, and this screen is replaced by the list.
 */
package com.tool.nsmanager.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;

import com.valsalix.gamebooster.pro.R;
import com.tool.nsmanager.service.NLService;

import org.greenrobot.eventbus.EventBus;

import unnamed.BaseActivity;
import unnamed.ManagerStateEvent;
import unnamed.PrefsHelper;

public class SplashNotificationActivity extends BaseActivity {
    /**
     * Set only when the settings screen is opened from the button. onResume clears it once access
     * is seen.
     */
    private boolean pendingSettingsReturn = false;

    private void onNavigateUp(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_splash);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> onNavigateUp(v));
        findViewById(R.id.btnAllow).setOnClickListener(this.allowClickListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Until access is granted the flag stays set, so every later resume checks again. Like the
        // button's first enabling, a ManagerStateEvent of true is posted.
        if (pendingSettingsReturn && NotificationManagerCompat.getEnabledListenerPackages(getApplicationContext())
                .contains(getApplicationContext().getPackageName())) {
            pendingSettingsReturn = false;
            PrefsHelper.of(this).putBoolean("enabled", true);
            NLService.setEnabled(true);
            EventBus.getDefault().post(new ManagerStateEvent(true));
            startActivity(new Intent(this,
                    NsManagerActivity.class));
            finish();
        }
    }

    private final View.OnClickListener allowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean accessGranted = NotificationManagerCompat.getEnabledListenerPackages(getApplicationContext())
                    .contains(getApplicationContext().getPackageName());
            if (!accessGranted) {
                // The activity is started from the application context, and Android requires
                // FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-Activity context.
                getApplicationContext().startActivity(new Intent(
                        "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // Set after launching settings so that the resume on return runs the access check.
                pendingSettingsReturn = true;
            } else {
                boolean enabled = PrefsHelper.of(SplashNotificationActivity.this)
                        .getBoolean("enabled", false);
                // This is the first enabling: the preference and the service are switched on
                // before the list opens.
                if (!enabled) {
                    PrefsHelper.of(SplashNotificationActivity.this)
                            .putBoolean("enabled", true);
                    NLService.setEnabled(true);
                    EventBus.getDefault().post(new ManagerStateEvent(true));
                    startActivity(new Intent(SplashNotificationActivity.this,
                            NsManagerActivity.class));
                    finish();
                    return;
                }
                // When the manager is already enabled, a ManagerStateEvent of false is posted and
                // the list opens without touching the preference or the service.
                EventBus.getDefault().post(new ManagerStateEvent(false));
                startActivity(new Intent(SplashNotificationActivity.this,
                        NsManagerActivity.class));
                finish();
            }
        }
    };
}
