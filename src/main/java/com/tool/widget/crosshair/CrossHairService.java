/*
 * Runs a foreground service that shows a draggable crosshair image in an overlay window above
 * other apps. Intents with one of three actions drive it. Start shows the notification and adds
 * the overlay. Stop refreshes the notification and removes the overlay while the service stays up.
 * Permanent removes both and stops the service. The overlay, its layout params and the window
 * manager are kept in fields so the touch listener and removeCrossHairView act on the same window.
 * The notification's look follows the stored "crosshair" preference, and its action button
 * broadcasts to MyActionReceiver, which flips that preference.
 */
package com.tool.widget.crosshair;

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
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.valsalix.gamebooster.pro.R;
import com.valsalix.gamebooster.pro.ui.WidgetsActivity;

import unnamed.PrefsHelper;

public class CrossHairService extends Service {
    public final String TAG = "CrossHairService";
    /**
     * Created in addCrossHairView and changed by the touch listener on every move, so this one
     * instance must stay paired with crossHairView for updateViewLayout.
     */
    public WindowManager.LayoutParams layoutParams;
    public ImageView floatImage;
    /**
     * Acts as the attached flag: addCrossHairView does nothing while it is set, so a repeated
     * start never adds a second window, and removeCrossHairView clears it.
     */
    public LinearLayout crossHairView;
    public WindowManager windowManager;
    public NotificationManager notificationManager;
    public final String channelId = "channel_id_cross_hair";
    /**
     * Set true by a long press on the image and false by a tap.
     */
    public boolean dragging = false;

    @Override
    public void onCreate() {
        // Entering the foreground first means a sticky restart, which delivers no action, still
        // runs with its notification.
        startForegroundNotification();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Also reached after stopSelf from the permanent action, so teardown can run twice; the
        // null check and catch blocks absorb the repeated calls.
        stopCrossHairService();
        removeCrossHairView();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service; it and any unknown
        // action change nothing and fall through to START_STICKY.
        if(intent!=null && intent.getAction()!=null){
            String action = intent.getAction();
            switch (action){
                case  "com.crosshair.start":{
                    startForegroundNotification();
                    addCrossHairView();
                    break;
                }
                case  "com.crosshair.stop":{
                    // Rebuilding the notification refreshes its icon and text from the current
                    // preference while the service stays in the foreground.
                    startForegroundNotification();
                    removeCrossHairView();
                    break;
                }
                case "com.crosshair.permanent":{
                    removeCrossHairView();
                    stopCrossHairService();
                    break;
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels, returning 0 when the resource id
     * is not found, so callers then apply no offset.
     */
    public int getStatusBarHeight(){
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height","dimen","android");
        if(resourceId>0){
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public final void addCrossHairView() {
        try {
            if (crossHairView == null) {
                layoutParams = new WindowManager.LayoutParams();
                windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
                // TYPE_APPLICATION_OVERLAY is required from O on. Without draw-over-apps
                // permission addView throws, and the catch below logs it and clears the view, so
                // a later start tries again.
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
                    layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
                layoutParams.format = PixelFormat.RGBA_8888;
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                LayoutInflater inflater = LayoutInflater.from(getApplication());
                // Inflated with a null parent because the window manager, not a view group, hosts
                // it; the params above set its size.
                crossHairView = (LinearLayout) inflater.inflate(R.layout.layout_crosshair_widget, null);
                floatImage = crossHairView.findViewById(R.id.float_id);

                // Unspecified measure specs give the view's natural size before it is attached,
                // which the centring below needs.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                crossHairView.measure(widthSpec, heightSpec);
                int measuredWidth = crossHairView.getMeasuredWidth();
                int measuredHeight = crossHairView.getMeasuredHeight();
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int screenWidth = displayMetrics.widthPixels;
                // Usable height is the display height less 25 dp turned into pixels through
                // density; for example 2340 px at density 3 gives 2340 - 75 = 2265.
                int screenHeight = (int) (displayMetrics.heightPixels - (displayMetrics.density * 25.0f));
                // Center the crosshair on the screen
                int x = (screenWidth / 2) - (measuredWidth / 2);
                // With a 1080 x 2265 area and a 100 x 100 view, x = 540 - 50 = 490 and y = 1132 -
                // 50 = 1082, since integer division drops the half pixel.
                int y = (screenHeight / 2) - (measuredHeight / 2);
                layoutParams.x = x;
                layoutParams.y = y;
                windowManager.addView(crossHairView, layoutParams);
                // Every touch event, including the first press, moves the window so the image's
                // centre sits under the finger; the status bar height comes off the
                // screen-absolute raw y. Raw (500, 800), a 96 x 96 image and a 72 px status bar
                // give x = 452 and y = 680.
                floatImage.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        layoutParams.x = (int) motionEvent.getRawX() - (floatImage.getMeasuredWidth() / 2);
                        layoutParams.y = ((int) motionEvent.getRawY()) - (floatImage.getMeasuredHeight() / 2) - getStatusBarHeight();
                        windowManager.updateViewLayout(crossHairView, layoutParams);
                        boolean _dragging = isDragging();
                        // Returning false leaves the event to the view's own handling, so the
                        // click and long-click listeners below still fire.
                        return false;
                    }
                });
                floatImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        setDragging(true);
                        // Returning false marks the long press as not consumed, so the click
                        // listener can still run when the finger lifts.
                        return false;
                    }
                });
                floatImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setDragging(false);
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
            crossHairView = null;
        }
    }

    /**
     * startForeground with the same id 1001 both enters the foreground and replaces the shown
     * notification, so calling it on each action refreshes the status; failures are only logged.
     */
    public final void startForegroundNotification(){
        try {
            startForeground(1001,buildNotification());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public final Notification buildNotification(){
        // Cached in a field that removeNotification also reassigns.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            // Creating the channel only when it is missing keeps rebuilds from resetting it;
            // removeNotification deletes it, so the next build makes it again.
            if(notificationManager.getNotificationChannel(channelId)==null){
                CharSequence name = getString(R.string.app_name);
                NotificationChannel channel = new NotificationChannel(channelId,name,NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(false);
                channel.setSound(null,null);
                notificationManager.createNotificationChannel(channel);
            }
        }

        RemoteViews remoteViews = new RemoteViews(getPackageName(),R.layout.layout_notification_crosshair);
        remoteViews.setImageViewResource(R.id.ivAppIcon,R.mipmap.ic_launcher);
        Intent intent_text = new Intent(this, WidgetsActivity.class);
        intent_text.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Intent intent_action = new Intent(this,MyActionReceiver.class);
        intent_action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The receiver branches on this extra, and "crosshair" sends the tap to its show/hide
        // toggle.
        intent_action.putExtra("notification_type","crosshair");
        PendingIntent pendingIntent_action,pendingIntent_text;
        // From Android 12 a PendingIntent must declare mutability, so FLAG_IMMUTABLE is used
        // there; below it, FLAG_UPDATE_CURRENT makes an existing intent with the same request code
        // (1002 or 1003) take these extras.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            pendingIntent_action = PendingIntent.getBroadcast(this,1002,intent_action,PendingIntent.FLAG_IMMUTABLE);
            pendingIntent_text = PendingIntent.getActivity(this, 1003, intent_text, PendingIntent.FLAG_IMMUTABLE);
        }else {
            pendingIntent_action = PendingIntent.getBroadcast(this,1002,intent_action, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent_text = PendingIntent.getActivity(this, 1003, intent_text, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // llAction toggles the crosshair through the receiver, and llText opens WidgetsActivity in
        // a fresh task.
        remoteViews.setOnClickPendingIntent(R.id.llAction,pendingIntent_action);
        remoteViews.setOnClickPendingIntent(R.id.llText,pendingIntent_text);

        // The preference, not whether the overlay exists, picks what is shown: true gives the
        // green icon, the enabled text and a hide prompt; false gives the gray icon, the disabled
        // text and a show prompt.
        boolean isChecked = PrefsHelper.of(this)
                .getBoolean("crosshair",false);
        if(isChecked){
            remoteViews.setImageViewResource(R.id.ivCrossHair,R.drawable.ic_crosshairs_green_48dp);
            remoteViews.setTextViewText(R.id.tvStatus,getString(R.string.crosshair_enabled));
            remoteViews.setTextViewText(R.id.tvStatusSub,getString(R.string.hide));
        }else {
            remoteViews.setImageViewResource(R.id.ivCrossHair,R.drawable.ic_crosshairs_gray_48dp);
            remoteViews.setTextViewText(R.id.tvStatus,getString(R.string.crosshair_disabled));
            remoteViews.setTextViewText(R.id.tvStatusSub,getString(R.string.show));
        }
        remoteViews.setTextColor(R.id.tvStatus, ContextCompat.getColor(this,R.color.lightgray_color));
        remoteViews.setTextColor(R.id.tvStatusSub,ContextCompat.getColor(this,R.color.lightgray_color));

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, channelId);
        }else {
            builder = new NotificationCompat.Builder(this);
        }
        // Ongoing keeps the user from swiping it away, and only-alert-once keeps the repeated
        // rebuilds silent after the first; with a null content intent, taps go only to the custom
        // layout's own click targets.
        builder.setCustomContentView(remoteViews)
                .setSmallIcon(R.drawable.ic_app_icon_white)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setContentIntent(null)
                .setOnlyAlertOnce(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            // From Android 12 the decorated style wraps the custom view in the system header and
            // frame.
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Priority matters only below Android 8; from then on the channel's importance
            // governs.
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        return builder.build();
    }

    /**
     * Deletes the whole channel on Android 8 and later, which also clears its notifications, and
     * cancels id 1001 on older versions; any error is ignored.
     */
    public final void removeNotification(){
        try {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if(notificationManager!=null){
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    notificationManager.deleteNotificationChannel(channelId);
                }else {
                    notificationManager.cancel(1001);
                }
            }
        }catch (Exception e){
        }
    }

    /**
     * Clearing crossHairView lets a later addCrossHairView build a new window; if removeView
     * throws, the field keeps its value and the error is logged.
     */
    public final void removeCrossHairView(){
        try {
            if(crossHairView!=null){
                windowManager.removeView(crossHairView);
                crossHairView.setOnTouchListener(null);
                crossHairView.setOnClickListener(null);
                crossHairView.setOnLongClickListener(null);
                crossHairView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stopCrossHairService(){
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

    private boolean isDragging() {
        return dragging;
    }

    private boolean setDragging(boolean dragg){
        dragging = dragg;
        return dragging;
    }
}
