package unnamed;

/** Starts the RAM widget; stop ends the service and its notification. */
public class MemoryWidgetManager extends WidgetManager {

    private static final MemoryWidgetManager INSTANCE = new MemoryWidgetManager();

    private MemoryWidgetManager() {
        super("com.memory.start", "com.memory.permanent");
    }

    public static MemoryWidgetManager getInstance() {
        return INSTANCE;
    }
}
