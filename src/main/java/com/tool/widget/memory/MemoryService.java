/*
 * Shows a draggable floating overlay with a circular gauge of the share of RAM in use, from a
 * foreground service that keeps an ongoing notification whose action area sends a broadcast to
 * MyActionReceiver. Start commands with the actions com.memory.start, com.memory.stop and
 * com.memory.permanent show the overlay, hide it while the service stays in the foreground, or
 * tear everything down and stop the service. showFloatView builds the window and starts a Timer
 * that samples memory every five seconds and posts gauge updates to a Handler. removeFloatView
 * removes the window and cancels that timer. A null floatView marks the overlay as absent, so
 * repeated start commands add no second window or timer.
 */
package com.tool.widget.memory;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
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

import java.util.Timer;
import java.util.TimerTask;

import unnamed.AppUtils;

public class MemoryService extends Service {

    private final String TAG = MemoryService.class.getSimpleName();
    /**
     * Used both when the channel is created and when it is deleted, so the two places must keep
     * the same id.
     */
    private String channelId = "channel_id_memory";
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    /**
     * Non-null exactly while the overlay window has been added; showFloatView and removeFloatView
     * both test it before acting.
     */
    private LinearLayout floatView;
    private RelativeLayout dragArea;
    private CircleProgressbar progressBar;
    private TextView ramText;
    /**
     * Set by a long click and cleared by a plain click on the drag area; the touch handler only
     * reads it.
     */
    private boolean longPressed = false;
    /**
     * Only one timer runs at a time, because startTimer is called only when showFloatView builds a
     * new overlay, and cancelTimer clears it again.
     */
    private Timer timer;
    private Handler handler;
    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Swallows every exception so that shutdown always goes on to stopSelf. On O and later the
     * whole channel is deleted; on earlier versions notification 1006 is canceled, which is the id
     * passed to startForeground.
     */
    private void removeNotification() {
        try {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.deleteNotificationChannel(channelId);
                } else {
                    notificationManager.cancel(1006);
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
     * Does nothing to the window when no overlay is shown, but it still drops the Handler
     * reference and cancels the timer, so it can be called more than once.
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
            if (handler != null) {
                handler = null;
            }
            // Stops further samples. A sample that is already running still posts through its own
            // copy of the Handler and updates the old views.
            cancelTimer();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The sampling runs on the Timer's background thread. The Handler is created on the calling
     * thread, and view updates are posted to it. The task keeps its own reference, since
     * removeFloatView clears the field while a sample may still be running.
     */
    private void startTimer() {
        handler = new Handler();
        final Handler mainHandler = handler;
        timer = new Timer();
        // The first sample runs after 10 ms, so the gauge fills almost at once, and later samples
        // follow at a fixed delay of 5000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long availRAMSize = AppUtils.getAvailableMemory(MemoryService.this);
                long totalRAMSize = AppUtils.getTotalMemory(MemoryService.this);
                // Percentage of RAM in use, truncated to an int. Example: total 4000 and available
                // 1000 give 3000 / 4000 * 100 = 75.
                int progress = (int) ((double) (totalRAMSize - availRAMSize) / totalRAMSize * 100.0);
                mainHandler.post(() -> {
                    // Three bands pick the arc color: below 55, from 55 to 69, and 70 or more. The
                    // value 75 from the example falls in the third band.
                    if (progress < 55) {
                        progressBar.setForegroundProgressColor(Color.parseColor("#12A4FB"));
                    } else if (progress < 70) {
                        progressBar.setForegroundProgressColor(Color.parseColor("#FF9800"));
                    } else if (progress >= 70) {
                        progressBar.setForegroundProgressColor(Color.parseColor("#FF5722"));
                    }
                    progressBar.setProgress(progress);
                    ramText.setText(String.valueOf(progress));
                });
            }
        }, 10, 5000);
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
        RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification_memory);
        mRemoteViews.setImageViewResource(R.id.ivAppIcon, R.mipmap.ic_launcher);
        mRemoteViews.setTextViewText(R.id.tvStatus, getString(R.string.memory_close));
        mRemoteViews.setTextColor(R.id.tvStatus, ContextCompat.getColor(MemoryService.this, R.color.lightgray_color));
        Intent intent = new Intent(this, MyActionReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // MyActionReceiver gets this extra to tell which widget's notification was tapped;
        // TempService sends the value "temperature".
        intent.putExtra("notification_type", "memory");
        PendingIntent pendingIntent;
        // On S and later a PendingIntent needs an explicit mutability flag, so FLAG_IMMUTABLE is
        // used there. Earlier versions use FLAG_UPDATE_CURRENT, which refreshes the extras of a
        // matching existing intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 1007 differs from TempService's 1008. Intent extras don't count when
            // PendingIntents are matched, so a shared code would make the two services'
            // notifications share one broadcast.
            pendingIntent = PendingIntent.getBroadcast(MemoryService.this, 1007,
                    intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(MemoryService.this, 1007,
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
     * Adds the overlay near the screen center and starts sampling. Any failure leaves floatView
     * null, and the timer is started only after the window and its listeners are in place.
     */
    private void showFloatView() {
        try {
            // Guards against stacking windows and timers when com.memory.start arrives again while
            // the overlay is shown.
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
                //LayoutInflater
                floatView = (LinearLayout) LayoutInflater.from(getApplication()).inflate(R.layout.layout_memory_widget, null);


                //Init widget
                progressBar = floatView.findViewById(R.id.circularProgress);
                ramText = floatView.findViewById(R.id.tvRAM);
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
                startTimer();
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
        // Goes to the foreground as soon as the service is created, before any command has been
        // handled.
        startForegroundNotification();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Removes the overlay and timer first, then leaves the foreground and deletes the channel.
        // Exceptions are caught, so calling this after com.memory.permanent has already run it
        // does no harm.
        removeFloatView();
        shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY can restart the service with a null intent; in that case only onCreate's
        // notification appears, and no overlay.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.memory.start":
                    startForegroundNotification();
                    showFloatView();
                    break;
                // Full teardown: the overlay, the timer, the foreground state, the channel and the
                // service itself.
                case "com.memory.permanent":
                    removeFloatView();
                    shutdown();
                    break;
                // Hides the overlay but keeps the service in the foreground with its notification,
                // so a later com.memory.start can show it again.
                case "com.memory.stop":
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
            startForeground(1006, createNotification());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulls the field after cancel, so a second call is a no-op and a later startTimer creates a
     * new Timer.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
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
}
