/*
 * Bus event with an on/off flag; ToolsFragment redraws its status row.
 */
package unnamed;

public class ManagerStateEvent {

    public final boolean enabled;

    public ManagerStateEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
