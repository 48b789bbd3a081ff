/*
 * Abstract test that accepts or rejects a geodesic box given with an index.
 */
package unnamed;

public abstract class RouteFilter {
	public abstract boolean accept(GeodesicBoundingBox geodesicBoundingBox, int index);
}
