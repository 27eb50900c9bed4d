/*
 * Bus event with the manager's new on/off state; ToolsFragment refreshes on it.
 */
package unnamed;

public class ToggleEvent {

    public final boolean enabled;

    public ToggleEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
