package unnamed;

/**
 * Shows and hides the crosshair. Stop keeps the service and its notification, which can show it
 * again.
 */
public class CrossHairWidgetManager extends WidgetManager {

    private static final CrossHairWidgetManager INSTANCE = new CrossHairWidgetManager();

    private CrossHairWidgetManager() {
        super("com.crosshair.start", "com.crosshair.stop");
    }

    public static CrossHairWidgetManager getInstance() {
        return INSTANCE;
    }
}
