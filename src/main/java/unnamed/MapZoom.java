/*
 * Hands a zoom level, first held between 1 and 7, to the painter as its font size together with
 * the zoom size.
 */
package unnamed;

public final class MapZoom {
    public static void setZoom(Painter painter, final int newZoom, final int zoomSize, final boolean removeFlag) {
    	// clamp the zoom to 1..7
    	int letedZoom = newZoom;
        if (letedZoom > 7)
        	letedZoom = 7;

        if (letedZoom < 1)
        	letedZoom = 1;

        painter.setFontSize(letedZoom, zoomSize);
    }
}
