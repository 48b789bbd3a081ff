/*
 * Builds a routeupdatesession query with the URL-encoded session and the traffic flag sent as 1 or
 * 0, with no body.
 */
package unnamed;

public final class RouteUpdateRequest implements RouteRequest {
	private String session;
	private boolean poiTraffic;

	public RouteUpdateRequest(String session, boolean poiTraffic) {
		this.session = session;
		this.poiTraffic = poiTraffic;
	}

	public final ByteChunk payload() {
		return null;
	}

	public final String getQuery() {
		return new StringBuffer().append("action=routeupdatesession&session=")
				.append(UrlEncoder.encode(session)).append("&poitraffic=")
				.append(this.poiTraffic ? "1" : "0").toString();
	}
}
