package unnamed;

/** Told the frames per second measured by FpsCounter. */
public interface FpsListener {
    void onFpsChanged(double fps);
}
