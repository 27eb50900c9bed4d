/*
 * An empty marker event; when posted, its type alone carries the message.
 */
package unnamed;

public class CrossHairWidgetEvent {
}
