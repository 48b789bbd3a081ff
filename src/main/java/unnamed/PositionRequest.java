/*
 * Request with no payload whose query is action=pos followed by the given point's formatted
 * latitude and longitude.
 */
package unnamed;

public final class PositionRequest implements RouteRequest {
    public final ByteChunk payload() {
        return null;
    }

    public final String getQuery() {
        return "action=pos&latitude=" + this.position.formatLatitude() + "&longitude=" + this.position.formatLongitude();
    }

    private GeoPoint position;

    public PositionRequest(final GeoPoint position) {
        super();
        this.position = position;
    }
}
