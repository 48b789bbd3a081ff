/*
 * Receives a route position together with a GPS fix and a flag.
 */
package unnamed;

public interface SearchCallback {

	void onResult(RoutePosition routePosition, GpsFix gpsFix, boolean flag);
}
