/*
 * Bus event posted with true once the overlay settings screen opens.
 */
package unnamed;

public class OverlayEvent {

    public final boolean granted;

    public OverlayEvent(boolean granted) {
        this.granted = granted;
    }
}
