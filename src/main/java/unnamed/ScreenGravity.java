package unnamed;

import android.view.Gravity;

/** Where the FPS readout window sits on screen. */
public class ScreenGravity {
    public int gravity = Gravity.TOP | Gravity.END;
}
