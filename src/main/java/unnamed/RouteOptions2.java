/*
 * Holds route settings as public fields with defaults: tolls off, zoom 1, cache off, distance
 * range 500 to 5000.
 */
package unnamed;

public final class RouteOptions2 {
    public boolean useTolls = false;
    public Duration lastTime = new Duration(0L);
    public int zoomLevel = 1;
    public boolean cacheEnabled = false;
    public int[] distanceRange = new int[2];

    public RouteOptions2() {
        this.distanceRange[0] = 500;
        this.distanceRange[1] = 5000;
    }
}
