package unnamed;

import android.view.Choreographer;

/**
 * Counts Choreographer frames and reports frames per second about every 500 ms of frame time.
 * start and stop must run on a thread with a Looper (the main thread in FpsService).
 */
public class FpsCounter implements Choreographer.FrameCallback {

    private FpsListener listener;
    private boolean started;
    private long intervalStart;
    private int frames;

    public void setListener(FpsListener listener) {
        this.listener = listener;
    }

    public void start() {
        started = true;
        intervalStart = 0;
        frames = 0;
        Choreographer.getInstance().postFrameCallback(this);
    }

    public void stop() {
        started = false;
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // The first frame only opens the interval; each later frame ends one frame period.
        if (intervalStart == 0) {
            intervalStart = frameTimeNanos;
        } else {
            frames++;
            long elapsed = frameTimeNanos - intervalStart;
            if (elapsed >= 500_000_000L) {
                listener.onFpsChanged(frames * 1e9 / elapsed);
                frames = 0;
                intervalStart = frameTimeNanos;
            }
        }
        if (started) {
            Choreographer.getInstance().postFrameCallback(this);
        }
    }
}
