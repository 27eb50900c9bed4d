/*
 * Event object holding one boolean, read through its public field.
 */
package unnamed;

public class SettingsChangedEvent {

    public final boolean changed;

    public SettingsChangedEvent(boolean changed) {
        this.changed = changed;
    }
}
