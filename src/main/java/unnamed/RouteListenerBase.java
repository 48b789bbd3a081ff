package unnamed;

/** Base class with an empty layer drawing hook.
 *
 */
public class RouteListenerBase {
    /**
     * Zoom level that subclasses start from.
     */
    public int defaultZoom = 3;

    /**
     * Empty by default; subclasses draw their layer here.
     */
    public void drawLayer(Painter painter, final int zoom, final int width, final int height, final int bgColor) {
    }
}
