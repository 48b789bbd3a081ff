/*
 * Describes a route intersection summary request that has no body. getQuery joins the departure
 * and arrival as latitude|longitude pairs, the toll flag as 1 or 0, the transport mode and the
 * heading into one query string.
 */
package unnamed;

public final class RouteIntersectionSummaryRequest implements RouteRequest {
   private GeoPoint arrival;
   private int transportMode;
   private Angle heading;
   private boolean toll;
   private GeoPoint departure;

   public final ByteChunk payload() {
      return null;
   }

   public final String getQuery() {
      // Departure, arrival and heading must be non-null here, since each one is dereferenced.
      return "action=routeintersectionsummary&departurelatlon=" + this.departure.formatLatitude() + "|" + this.departure.formatLongitude() + "&arrivallatlon=" + this.arrival.formatLatitude() + "|" + this.arrival.formatLongitude() + "&toll=" + (this.toll ? "1" : "0") + "&transportmode=" + this.transportMode + "&heading=" + this.heading.toDecimalString();
   }

   public RouteIntersectionSummaryRequest(GeoPoint departure, GeoPoint arrival, boolean toll, int transportMode, Angle heading) {
      this.departure = departure;
      this.arrival = arrival;
      this.toll = toll;
      this.transportMode = transportMode;
      this.heading = heading;
   }
}
