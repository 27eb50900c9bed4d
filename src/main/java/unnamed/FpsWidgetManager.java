package unnamed;

/** Starts the FPS readout; stop ends the service and its notification. */
public class FpsWidgetManager extends WidgetManager {

    private static final FpsWidgetManager INSTANCE = new FpsWidgetManager();

    private FpsWidgetManager() {
        super("com.fps.start", "com.fps.permanent");
    }

    public static FpsWidgetManager getInstance() {
        return INSTANCE;
    }
}
