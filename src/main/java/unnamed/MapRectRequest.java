/*
 * Builds a rectangular map query from two corners, with start as the minimum and end as the
 * maximum latitude|longitude pair. It asks for the wcf format and appends whatever
 * MapQueryParams.toString adds for the flags set in the constructor; the payload is always null.
 */
package unnamed;

public final class MapRectRequest extends MapQueryParams implements RouteRequest {

    public GeoPoint start;
    public GeoPoint end;

    public MapRectRequest(GeoPoint start, GeoPoint end, boolean showSurfaces, boolean showTraffic) {
        this.start = start;
        this.end = end;
        super.showSurfaces = showSurfaces;
        super.showTraffic = showTraffic;
    }

    public final ByteChunk payload() {
        return null;
    }

    public final String getQuery() {
        return new StringBuffer()
                .append("action=rectangularmap")
                .append("&minlatlon=")
                .append(start.formatLatitude())
                .append("|")
                .append(start.formatLongitude())
                .append("&maxlatlon=")
                .append(end.formatLatitude())
                .append("|")
                .append(end.formatLongitude())
                .append("&format=wcf")
                .append(super.toString())
                .toString();
    }
}
