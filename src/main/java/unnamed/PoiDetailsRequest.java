/*
 * Asks for the details of one POI, with the id URL-encoded into the query; payload is always null.
 */
package unnamed;

public final class PoiDetailsRequest implements RouteRequest {
    private String poiId;

    public PoiDetailsRequest(String poiId) {
        this.poiId = poiId;
    }

    public final ByteChunk payload() {
        return null;
    }

    public final String getQuery() {
        return new StringBuffer().append("action=poidetails&poiid=").append(UrlEncoder.encode(poiId)).toString();
    }
}
