/*
 * Shows a draggable floating overlay with the battery temperature as a number, its unit and a
 * circular gauge, from a foreground service that keeps an ongoing notification whose action area
 * sends a broadcast to MyActionReceiver. Start commands with the actions com.temp.start,
 * com.temp.stop and com.temp.permanent show the overlay, hide it while the service stays in the
 * foreground, or tear everything down and stop the service. While the overlay is shown, a receiver
 * for ACTION_BATTERY_CHANGED stores the whole-degree Celsius reading in temperature and calls
 * refreshDisplay. refreshDisplay draws that reading in Celsius or Fahrenheit according to the
 * "temp_unit" preference. The service is registered on the default EventBus from onCreate to
 * onDestroy, so a SettingsChangedEvent redraws the open overlay when the unit setting changes.
 */
package com.tool.widget.temperature;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.valsalix.gamebooster.pro.R;
import com.circle.circleprogress.CircleProgressbar;
import com.tool.widget.crosshair.MyActionReceiver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.PrefsHelper;
import unnamed.SettingsChangedEvent;

public class TempService extends Service {

    private final String TAG = TempService.class.getSimpleName();
    /**
     * Used both when the channel is created and when it is deleted, so the two places must keep
     * the same id.
     */
    private String channelId = "channel_id_temp";
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    /**
     * Non-null exactly while the overlay window has been added. It also marks the time when the
     * battery receiver is registered and when the view fields hold live views.
     */
    private LinearLayout floatView;
    private RelativeLayout dragArea;
    private CircleProgressbar progressBar;
    private TextView tempText, unitText;
    /**
     * Set by a long click and cleared by a plain click on the drag area; the touch handler only
     * reads it.
     */
    private boolean longPressed = false;
    private NotificationManager notificationManager;
    /**
     * Last positive battery reading in whole degrees Celsius, written by the receiver and read by
     * refreshDisplay. It stays 0 until the first reading arrives.
     */
    private int temperature;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Swallows every exception so that shutdown always goes on to stopSelf. On O and later the
     * whole channel is deleted; on earlier versions notification 1007 is canceled, which is the id
     * passed to startForeground.
     */
    private void removeNotification() {
        try {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.deleteNotificationChannel(channelId);
                } else {
                    notificationManager.cancel(1007);
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the lookup
     * finds no resource. The drag handler uses it to turn raw screen y values into window offsets.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Removes the window if one is shown and then always tries to unregister the battery receiver.
     * Its own try block lets the exception thrown when the receiver isn't registered, as after an
     * earlier stop, pass without stopping the rest of the method.
     */
    private void removeFloatView() {
        try {
            if (floatView != null) {

                windowManager.removeView(floatView);

                // Drops the listener references so the detached view holds nothing after it is
                // discarded.
                floatView.setOnTouchListener(null);
                floatView.setOnClickListener(null);
                floatView.setOnLongClickListener(null);
                floatView = null;
            }
            try {
                unregisterReceiver(temperatureReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the channel on first use and builds the notification that startForeground posts.
     * Each call to startForegroundNotification rebuilds it and posts it again under the same id.
     */
    private Notification createNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String appName = getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when it is missing, so after removeNotification deletes
            // it, the next start creates it again, with vibration and sound turned off.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                assert notificationManager != null;
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification_temp);
        mRemoteViews.setImageViewResource(R.id.ivAppIcon, R.mipmap.ic_launcher);
        mRemoteViews.setTextViewText(R.id.tvStatus, getString(R.string.temperature_close));
        mRemoteViews.setTextColor(R.id.tvStatus, ContextCompat.getColor(TempService.this, R.color.lightgray_color));
        Intent intent = new Intent(this, MyActionReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // MyActionReceiver gets this extra to tell which widget's notification was tapped;
        // MemoryService sends the value "memory".
        intent.putExtra("notification_type", "temperature");

        PendingIntent pendingIntent;
        // On S and later a PendingIntent needs an explicit mutability flag, so FLAG_IMMUTABLE is
        // used there. Earlier versions use FLAG_UPDATE_CURRENT, which refreshes the extras of a
        // matching existing intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 1008 differs from MemoryService's 1007. Intent extras don't count when
            // PendingIntents are matched, so a shared code would make the two services'
            // notifications share one broadcast.
            pendingIntent = PendingIntent.getBroadcast(TempService.this, 1008,
                    intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(TempService.this, 1008,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        mRemoteViews.setOnClickPendingIntent(R.id.llAction, pendingIntent);

        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(this, channelId);
        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }
        // Ongoing and alert-only-once, so the user can't swipe it away and reposting it on each
        // command makes no new sound.
        mBuilder.setContent(mRemoteViews)
                .setSmallIcon(R.drawable.ic_app_icon_white)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setSound(null)
                .setOnlyAlertOnce(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        return mBuilder.build();
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the last battery state
     * at once and the overlay fills without waiting for the next change.
     */
    private void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(temperatureReceiver, filter);
    }

    /**
     * Adds the overlay near the screen center and then starts listening for battery updates. Any
     * failure leaves floatView null, and the receiver is registered only after the views it writes
     * to exist.
     */
    private void showFloatView() {
        try {
            // Guards against stacking windows and receivers when com.temp.start arrives again
            // while the overlay is shown.
            if (floatView == null) {
                layoutParams = new WindowManager.LayoutParams();
                windowManager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                } else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
                layoutParams.format = PixelFormat.RGBA_8888;
                // Not focusable, so key input keeps going to the app beneath while touches on the
                // overlay still reach it.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

                floatView = (LinearLayout) LayoutInflater.from(getApplication()).inflate(R.layout.layout_temp_widget, null);


                //Init widget
                progressBar = floatView.findViewById(R.id.circularProgress);
                tempText = floatView.findViewById(R.id.tvTemp);
                unitText = floatView.findViewById(R.id.tvTempUnit);
                dragArea = floatView.findViewById(R.id.rlFloat);

                //center the widget on the screen
                floatView.measure(View.MeasureSpec.makeMeasureSpec(
                        View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(
                                View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
                // The view is measured with UNSPECIFIED specs before it is added, so its natural
                // size is known for centering.
                int popupWidth = floatView.getMeasuredWidth();
                int popupHeight = floatView.getMeasuredHeight();
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int width = displayMetrics.widthPixels;
                // Takes 25 dp, converted to pixels, off the height. Example: heightPixels 2000 and
                // density 2 give 2000 - 50 = 1950.
                int height = (int) (displayMetrics.heightPixels - (25 * displayMetrics.density));
                // Example: a 1080 px wide screen and a 200 px wide view give 540 - 100 = 440; with
                // the height 1950 above and a view 200 px tall, y = 975 - 100 = 875.
                int originalX = (width / 2) - (popupWidth / 2);
                int originalY = (height / 2) - (popupHeight / 2);
                layoutParams.x = originalX;  // initialize
                layoutParams.y = originalY;
                windowManager.addView(this.floatView, layoutParams);
                // Every touch event, including the first down, moves the window so the drag area
                // sits centered under the finger.
                dragArea.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        layoutParams.x = (int) event.getRawX() - (dragArea.getMeasuredWidth() / 2);
                        // The status bar height is taken off because the raw y counts from the top
                        // of the screen.
                        layoutParams.y = (int) event.getRawY() - (dragArea.getMeasuredHeight() / 2) - getStatusBarHeight();
                        windowManager.updateViewLayout(floatView, layoutParams);
                        if (longPressed) {
                        }
                        // Returns false so the view still handles the event itself and can fire
                        // the click and long-click listeners below.
                        return false;
                    }
                });
                dragArea.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        longPressed = true;
                        // Returns false, so the release that follows a long press is not consumed
                        // by it.
                        return false;
                    }
                });
                dragArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        longPressed = false;
                    }
                });

                registerBatteryReceiver();
            }
        } catch (Exception e) {
            // A refused window, say without overlay permission, is dropped so a later start
            // tries again.
            e.printStackTrace();
            floatView = null;
        }
    }

    @Override
    public void onCreate() {
        // Goes to the foreground as soon as the service is created. Registering on EventBus after
        // that lets unit changes reach the service for its whole life.
        startForegroundNotification();
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {

        // Unregisters before the views are torn down, so no unit-change event can reach
        // refreshDisplay during teardown.
        EventBus.getDefault().unregister(this);
        removeFloatView();
        shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY can restart the service with a null intent; in that case only onCreate's
        // notification appears, and no overlay or receiver.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.temp.start":
                    startForegroundNotification();
                    showFloatView();
                    break;
                // Full teardown: the overlay, the receiver, the foreground state, the channel and
                // the service itself.
                case "com.temp.permanent":
                    removeFloatView();
                    shutdown();
                    break;
                // Hides the overlay and stops battery updates but keeps the service in the
                // foreground, so a later com.temp.start can show it again.
                case "com.temp.stop":
                    startForegroundNotification();
                    removeFloatView();
                    break;
            }
        }
        return START_STICKY;
    }

    /**
     * Exceptions are only printed, so a refused foreground start leaves the service running
     * without its notification.
     */
    private void startForegroundNotification() {
        try {
            startForeground(1007, createNotification());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: the foreground state goes first, since a channel in foreground use can't be
     * deleted, then the notification, then the service itself.
     */
    private void shutdown() {
        try {
            stopForeground(true);
            removeNotification();
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered without a Handler, so it runs on the main thread and can touch the views. It
     * skips intents that report no battery and readings of 0 or less.
     */
    private final BroadcastReceiver temperatureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
            if (present) {
                int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                if (temp > 0) {
                    // The extra is in tenths of a degree Celsius, so integer division keeps whole
                    // degrees: 315 gives 31, and 1 to 9 give 0.
                    temperature = temp / 10;
                    refreshDisplay();
                }
            }
        }
    };

    /**
     * Reads the unit preference on every call, so a change takes effect at the next battery update
     * or settings event. It needs the views that showFloatView sets, and both of its callers reach
     * it only while the overlay is shown.
     */
    private void refreshDisplay() {
        PrefsHelper sharedPrefsHelper = PrefsHelper.of(this);
        // A missing "temp_unit" preference counts as true, which means Celsius.
        if (sharedPrefsHelper.getBoolean("temp_unit", true)) {
            tempText.setText(String.valueOf(temperature));
            unitText.setText(getString(R.string.celsius));
        } else {
            // Converted from the whole Celsius value and truncated: 31 gives 31 * 1.8 + 32 = 87.8,
            // shown as 87.
            tempText.setText(String.valueOf((int) (temperature * 1.8 + 32)));
            unitText.setText(getString(R.string.fahrenheit));
        }

        // Bands are chosen on the Celsius value whatever unit is shown: 30 or below, 31 to 40, and
        // above 40. The gauge progress is always the Celsius number, so 31 sets it to 31.
        if (temperature <= 30) {
            progressBar.setForegroundProgressColor(Color.parseColor("#12A4FB"));
        } else if (temperature <= 40) {
            progressBar.setForegroundProgressColor(Color.parseColor("#FF9800"));
        } else if (temperature > 40) {
            progressBar.setForegroundProgressColor(Color.parseColor("#FF5722"));
        }
        progressBar.setProgress(temperature);
    }


    /**
     * Delivered on the main thread because it updates views. It redraws only when the event
     * reports a change and the overlay is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAfterTempUnitChange(SettingsChangedEvent settingsChangedEvent) {
        if (settingsChangedEvent.changed && floatView != null) {
            refreshDisplay();
        }
    }
}
