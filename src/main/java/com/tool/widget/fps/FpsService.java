/*
 * Runs a foreground service that shows a frames-per-second readout in an overlay window above
 * other apps. Intents with start, stop and permanent actions add the overlay, remove it while the
 * service stays in the foreground, or tear everything down and stop the service. Adding the window
 * also creates an FpsCounter whose listener writes each reading into the overlay's text view;
 * removing the window stops and drops that counter. The notification has a single control that
 * broadcasts to MyActionReceiver with type "fps", which turns the feature off.
 */
package com.tool.widget.fps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.valsalix.gamebooster.pro.R;
import com.tool.widget.crosshair.MyActionReceiver;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import unnamed.FpsCounter;
import unnamed.FpsListener;
import unnamed.ScreenGravity;

public class FpsService extends Service {
    public final String TAG = "FpsService";
    public WindowManager.LayoutParams layoutParams;
    public NotificationManager notificationManager;
    public String channelId = "channel_id_fps";
    public WindowManager windowManager;
    /**
     * Acts as the attached flag: addFpsView does nothing while it is set, so repeated starts never
     * add a second window.
     */
    public LinearLayout fpsView;
    /**
     * Exists only between a successful addFpsView and the next removeFpsView.
     */
    public FpsCounter fpsCounter;
    public DecimalFormat fpsFormat;
    public TextView fpsTextView;

    @Override
    public void onCreate() {
        // Going into the foreground first means a sticky restart, which brings no action, still
        // has its notification.
        startForegroundNotification();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // stopSelf in stopFpsService leads back here, and the null checks and catch blocks absorb
        // the repeated teardown.
        stopFpsService();
        removeFpsView();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a sticky restart, or any unknown action changes nothing.
        if(intent!=null && intent.getAction()!=null){
            String action = intent.getAction();
            switch (action){
                case  "com.fps.start":{
                    startForegroundNotification();
                    addFpsView();
                    break;
                }
                case  "com.fps.stop":{
                    // The service keeps its foreground notification; only the overlay and the
                    // counter go away.
                    startForegroundNotification();
                    removeFpsView();
                    break;
                }
                case "com.fps.permanent":{
                    removeFpsView();
                    stopFpsService();
                    break;
                }
            }
        }
        // START_STICKY has the system recreate the service after it is killed, with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public final void addFpsView(){
        try {
            if(fpsView == null){
                layoutParams = new WindowManager.LayoutParams();
                windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                    layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
                layoutParams.format = PixelFormat.RGBA_8888;
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                // The edge comes from ScreenGravity; no x or y is set, so the window keeps the
                // default offset of 0 from that edge.
                layoutParams.gravity = new ScreenGravity().gravity;
                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                LayoutInflater inflater = LayoutInflater.from(getApplication());
                fpsView = (LinearLayout) inflater.inflate(R.layout.layout_fps_widget, null);
                windowManager.addView(fpsView, layoutParams);
                // The counter needs the attached view to find its text view, so it is set up only
                // after addView succeeds; if addView throws, no counter is created.
                initFpsCounter();
            }
        }catch (Exception e){
            // A refused window, say without overlay permission, is dropped so a later start
            // tries again.
            e.printStackTrace();
            fpsView = null;
        }
    }

    public final void initFpsCounter(){
        // Locale.US symbols keep the decimal separator a dot whatever the device locale; the
        // pattern gives one decimal and a literal " fps" suffix, so 59.94 shows as "59.9 fps" and
        // 0 as "0.0 fps".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        fpsFormat = new DecimalFormat("#0.0' fps'", symbols);
        fpsTextView = fpsView.findViewById(R.id.tv_fps);
        fpsCounter = new FpsCounter();
        fpsCounter.setListener(new FpsListener() {
            @Override
            public void onFpsChanged(double fps) {
                if(fpsTextView!=null){
                    fpsTextView.setText(fpsFormat.format(fps));
                }
            }
        });
        // Readings arrive only after start(), and removeFpsView calls stop() to end them.
        fpsCounter.start();
    }

    public final void startForegroundNotification(){
        try {
            // Id 1004 differs from the crosshair's 1001, so each service holds its own foreground
            // notification.
            startForeground(1004, buildNotification());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final Notification buildNotification(){
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            // The channel is created only when missing; removeNotification deletes it, so the next
            // build makes it again.
            if(notificationManager.getNotificationChannel(channelId)==null){
                CharSequence name = getString(R.string.app_name);
                NotificationChannel channel = new NotificationChannel(channelId,name,
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(false);
                channel.setSound(null,null);
                notificationManager.createNotificationChannel(channel);
            }
        }
        RemoteViews remoteViews = new RemoteViews(getPackageName(),R.layout.layout_notification_fps);
        remoteViews.setImageViewResource(R.id.ivAppIcon,R.mipmap.ic_launcher);
        // Fixed text: unlike the crosshair notification, this one does not depend on a preference.
        remoteViews.setTextViewText(R.id.tvStatus,getString(R.string.fps_close));
        remoteViews.setTextColor(R.id.tvStatus,ContextCompat.getColor(this,R.color.lightgray_color));

        Intent intent_action = new Intent(this, MyActionReceiver.class);
        intent_action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The "fps" type makes the receiver turn the feature off when its flag is set.
        intent_action.putExtra("notification_type","fps");
        PendingIntent pendingIntent_action;
        // From Android 12 the PendingIntent must declare mutability; below it, FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing intent with request code 1005.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            pendingIntent_action = PendingIntent.getBroadcast(this,1005, intent_action,PendingIntent.FLAG_IMMUTABLE);
        }else {
            pendingIntent_action = PendingIntent.getBroadcast(this,1005, intent_action, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        remoteViews.setOnClickPendingIntent(R.id.llAction,pendingIntent_action);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, channelId);
        }else {
            builder = new NotificationCompat.Builder(this);
        }
        // Ongoing keeps it from being swiped away, and only-alert-once keeps the rebuild on each
        // action silent after the first.
        builder.setCustomContentView(remoteViews)
                .setSmallIcon(R.drawable.ic_app_icon_white)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setContentIntent(null)
                .setOnlyAlertOnce(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        return builder.build();
    }

    /**
     * Deletes the channel on Android 8 and later, clearing its notifications, and cancels id 1004
     * on older versions; errors are ignored.
     */
    public final void removeNotification(){
        try {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if(notificationManager!=null){
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    notificationManager.deleteNotificationChannel(channelId);
                }else {
                    notificationManager.cancel(1004);
                }
            }
        }catch (Exception e){
        }
    }

    /**
     * Each part is checked on its own, so the counter still stops when the view is already gone;
     * an exception from removeView skips the counter step and is logged.
     */
    public final void removeFpsView() {
        try {
            if(fpsView!=null){
                windowManager.removeView(fpsView);
                fpsView = null;
            }
            if(fpsCounter!=null){
                fpsCounter.stop();
                fpsCounter = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stopFpsService(){
        try {
            // Passing true also removes the foreground notification. The channel can be deleted
            // only once the service has left the foreground.
            stopForeground(true);
            removeNotification();
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
