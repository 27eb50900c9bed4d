/*
 * Carries one boolean through EventBus; GamesFragment reloads its grid whenever one arrives.
 */
package unnamed;

public class BooleanEvent {

    public final boolean value;

    public BooleanEvent(boolean value) {
        this.value = value;
    }
}
