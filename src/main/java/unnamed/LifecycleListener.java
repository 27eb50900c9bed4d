package unnamed;

/**
 * Told when a usage load starts and when it has ended.
 */
public interface LifecycleListener {
    void onLoadStart();

    void onLoadEnd();
}
