package unnamed;

public final class RouteMapMatchRequest extends BaseRouteRequest {
	
	private Route route;
	private GeoPoint departure;

	public RouteMapMatchRequest(Route route, GeoPoint departure, Margins margins, boolean compress, int mapMatchType, boolean valhallaJson, String earlierResults, int profile, int userType, boolean crossBorder) {
        super(margins, compress, mapMatchType, valhallaJson, earlierResults, profile, userType, crossBorder);
		this.route = route;
		this.departure = departure;
	}

	public final ByteChunk payload() {
		String query = "";
		int b = this.route.pointCount;
		for (int i = 0; i < b; i++) {
			if (i > 0) query += "&";
			GpsFix gp = this.route.getPoint(i);
			query += "latitude="+gp.formatLatitude() + "&longitude="+gp.formatLongitude() + "&speed="+gp.getSpeed() + "&bearing="+Angle.formatDegrees(gp.getHeading()) + "&distance="+gp.getDistance();
		}
		query += "\u0000";
		return new ByteChunk(query.getBytes());
	}

	public final String getPath() {
		String action = this.enabled ? "reroutemapmatch" : "routemapmatch";
		GeoPoint middle = this.route.lastPoint();
		String departureStr = "";
		if (middle == null) {
			departureStr = "action="+action+"&departurelatlon="+this.departure.formatLatitude() + "|" + this.departure.formatLongitude() + "&arrivallatlon="+this.departure.formatLatitude() + "|" + this.departure.formatLongitude();
		} else {
			departureStr = "action="+action+"&departurelatlon="+middle.formatLatitude() + "|" + middle.formatLongitude() + "&arrivallatlon="+this.departure.formatLatitude() + "|" + this.departure.formatLongitude();
		}
		return departureStr;
	}

}
