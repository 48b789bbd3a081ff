/*
 * Plain holder for two longitude/latitude corners that MapMatcher.computeBounds fills in.
 */
package unnamed;

final class BoxCorners {
    public int lon1;
    public int lon2;
    public int lat1;
    public int lat2;
}
