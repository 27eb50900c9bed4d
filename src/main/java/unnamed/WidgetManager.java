package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts and stops one overlay widget service by sending it an action. Each widget's manager
 * names its two actions.
 */
public class WidgetManager {

    private final String startAction;
    private final String stopAction;

    protected WidgetManager(String startAction, String stopAction) {
        this.startAction = startAction;
        this.stopAction = stopAction;
    }

    /** Returns this manager; start and stop take the context they use. */
    public WidgetManager with(Context context) {
        return this;
    }

    /** Sends the start action, as a foreground service start from O on. */
    public void start(Context context, Class<?> serviceClass) {
        Intent intent = new Intent(context, serviceClass).setAction(startAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Sends the stop action to the running service. */
    public void stop(Context context, Class<?> serviceClass) {
        context.startService(new Intent(context, serviceClass).setAction(stopAction));
    }
}
