/*
 * Handles taps on the widget notifications' action buttons and picks a widget by the
 * "notification_type" extra. For the crosshair it toggles: it flips the stored flag, starts or
 * stops the service through its manager, and posts an event. For fps, memory and temperature it
 * only switches off: when the flag is true it clears it and stops that service, and a flag already
 * false leaves nothing to do.
 */
package com.tool.widget.crosshair;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tool.widget.fps.FpsService;
import com.tool.widget.memory.MemoryService;
import com.tool.widget.temperature.TempService;

import org.greenrobot.eventbus.EventBus;

import unnamed.CrossHairWidgetEvent;
import unnamed.CrossHairWidgetManager;
import unnamed.FpsWidgetEvent;
import unnamed.FpsWidgetManager;
import unnamed.MemoryWidgetManager;
import unnamed.PrefsHelper;
import unnamed.TempWidgetManager;

public class MyActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent!=null){
            // The extra is set by each service's notification builder, for example "crosshair" by
            // CrossHairService and "fps" by FpsService.
            if(intent.getExtras().getString("notification_type").equals("crosshair")){
                // This stored flag is the toggle's state; the crosshair notification reads the
                // same key to choose its icon and text.
                if(PrefsHelper.of(context)
                        .getBoolean("crosshair",false)){
                    PrefsHelper.of(context)
                            .putBoolean("crosshair",false);
                    CrossHairWidgetManager.getInstance().stop(context, CrossHairService.class);
                }else {
                    CrossHairWidgetManager.getInstance().start(context,CrossHairService.class);
                    PrefsHelper.of(context)
                            .putBoolean("crosshair",true);
                }
                // An open widgets screen sets its switch from the new state.
                EventBus.getDefault().post(new CrossHairWidgetEvent());
            }else  if(intent.getExtras().getString("notification_type").equals("fps")){
                if(PrefsHelper.of(context)
                        .getBoolean("fps", false)){
                    PrefsHelper.of(context)
                            .putBoolean("fps",false);
                    FpsWidgetManager.getInstance().stop(context,FpsService.class);
                    EventBus.getDefault().post(new FpsWidgetEvent());
                }
            }
            else  if(intent.getExtras().getString("notification_type").equals("memory")){
                if(PrefsHelper.of(context)
                        .getBoolean("memory",false)){
                    PrefsHelper.of(context)
                            .putBoolean("memory",false);
                    MemoryWidgetManager.getInstance().stop(context,MemoryService.class);
                }
            }
            else  if(intent.getExtras().getString("notification_type").equals("temperature")){
                // Each switch-off branch clears its flag before stopping, so a second tap finds
                // false and does nothing.
                if(PrefsHelper.of(context).getBoolean("temperature",false)) {
                    PrefsHelper.of(context)
                            .putBoolean("temperature",false);
                    TempWidgetManager.getInstance().stop(context, TempService.class);
                }
            }
        }
    }
}
