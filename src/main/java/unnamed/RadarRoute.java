/*
 * A map site for a radar that holds a position, a radius, a color and a visibility flag. The title
 * and subtitle are fixed strings.
 */
package unnamed;

public final class RadarRoute
        extends LabelledSite {

    public int radius;
    public int color;

    public boolean visible;

    public RadarRoute(int x, int y,
            String label,
            String rName, int idx, String rDescr, int radius, int color, boolean visible) {
        // The x value becomes the longitude and the y value becomes the latitude.
        this.longitude = x;
        this.latitude = y;
        new Integer(idx);
        this.radius = radius;
        this.color = color;
        this.visible = visible;
    }

    public final String getTitle() {
        return "radar";
    }

    public final String getSubtitle() {
        return "Radar";
    }

}
