/*
 * Request with no payload. Its getQuery builds an action=routecomparison query from a toll choice,
 * the transport modes and the arrival and departure coordinates, adding a heading when present.
 */
package unnamed;

public final class RouteComparisonRequest implements RouteRequest {
    public final ByteChunk payload() {
        return null;
    }

    public final String getQuery() {
        // tollMode 0 sends "0", 1 sends "1", and any other value sends "0|1".
        String s = "0|1";
        switch (this.tollMode) {
            case 0: {
                s = "0";
                break;
            }
            case 1: {
                s = "1";
                break;
            }
        }
        String s2 = "";
        final int length;
        // Modes are joined with '|', so {2, 5} becomes "2|5"; an empty array leaves the parameter
        // empty.
        if ((length = this.transportModes.length) > 0) {
            s2 = s2 + this.transportModes[0];
            for (int i = 1; i < length; ++i) {
                s2 = s2 + '|';
                s2 += this.transportModes[i];
            }
        }
        // Arrival comes before departure in the query, each as latitude|longitude.
        String s3 = "action=routecomparison&toll=" + s + "&transportmode=" + s2 + "&arrivallatlon=" + this.arrival.formatLatitude() + "|"
                + this.arrival.formatLongitude() + "&departurelatlon=" + this.departure.formatLatitude() + "|" + this.departure.formatLongitude();
        // The heading is appended only if hasHeading is set, which only the heading constructor does.
        if (this.hasHeading) {
            s3 = s3 + "&heading=" + this.heading.toDecimalString();
        }
        return s3;
    }

    private GeoPoint departure;
    private GeoPoint arrival;
    private Angle heading;
    private int tollMode;
    /**
     * Kept as the caller's own array, so changes made to it later show up in the next getQuery.
     */
    private int[] transportModes;
    private boolean hasHeading;

    public RouteComparisonRequest(final int tollMode, final int[] transportModes, final GeoPoint departure, final GeoPoint arrival) {
        super();
        this.hasHeading = false;
        this.tollMode = tollMode;
        this.transportModes = transportModes;
        this.departure = departure;
        this.arrival = arrival;
    }

    /**
     * One toll option (0 or 1) and one transport mode, from a departure with a known heading.
     */
    public RouteComparisonRequest(final boolean toll, final int transportMode, final GeoPoint departure, final Angle heading, final GeoPoint arrival) {
        // Mapping the boolean to 1 or 0 means this form never sends "0|1".
        this(toll ? 1 : 0, new int[] { transportMode }, departure, arrival);
        this.heading = heading;
        this.hasHeading = true;
    }
}
