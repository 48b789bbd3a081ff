/*
 * Builds the request string for a corridor route between a departure and an arrival point, and
 * passes the routing options and category settings to the base request. getPath uses the reroute
 * action when the inherited enabled flag is set, and it adds the bearing only when one is present.
 */
package unnamed;

public final class CorridorRouteQuery extends BaseRouteRequest {
    private Angle bearing =
            null;

    private GeoPoint departure;
    private GeoPoint arrival;

    public CorridorRouteQuery(GeoPoint departure,
            GeoPoint arrival, Margins routingOptions,
            boolean useCategories, int categoryListBitmask,
            boolean softCogMatching, String catFile,
            int categorySize, int avoidCategoryMask, boolean avoidFunctions) {
        super(routingOptions, useCategories,
                categoryListBitmask, softCogMatching, catFile,
                categorySize, avoidCategoryMask, avoidFunctions);
        this.departure = departure;
        this.arrival = arrival;

    }

    public final String getPath() {

        String action = enabled ? "reroutecorridor" : "routecorridor";
        // Each point is written as latitude and longitude joined by a pipe, as in
        // departurelatlon=<lat>|<lon>.
        return "action=" + action +
                "&departurelatlon=" + departure.formatLatitude() + "|" +
                departure.formatLongitude() +
                "&arrivallatlon=" + arrival.formatLatitude() + "|" +
                arrival.formatLongitude() +
                (bearing != null ? "&bearing=" + bearing.getDegrees(true) : "");

    }
}
