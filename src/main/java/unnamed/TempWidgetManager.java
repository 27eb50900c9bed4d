package unnamed;

/** Starts the temperature widget; stop ends the service and its notification. */
public class TempWidgetManager extends WidgetManager {

    private static final TempWidgetManager INSTANCE = new TempWidgetManager();

    private TempWidgetManager() {
        super("com.temp.start", "com.temp.permanent");
    }

    public static TempWidgetManager getInstance() {
        return INSTANCE;
    }
}
