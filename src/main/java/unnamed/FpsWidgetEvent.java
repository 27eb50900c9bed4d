/*
 * An empty marker event; posting it signals by its type alone, with no data.
 */
package unnamed;

public class FpsWidgetEvent {
}
