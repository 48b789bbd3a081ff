/*
 * Builds a route update request. The query carries poitraffic 1 or 0 from the flag, and each
 * payload call encodes the edges currently in the source's bitmap cache with that same flag.
 */
package unnamed;

public final class TrafficUpdateRequest implements RouteRequest {
    private LayerRegistry source;
    private boolean trafficFlag;

    public TrafficUpdateRequest(LayerRegistry source, boolean trafficFlag) {
        this.source = source;
        this.trafficFlag = trafficFlag;
    }

    public final ByteChunk payload() {
        EdgeHandle[] edges = source.bitmapCache.getEdges();
        return new ByteChunk(DataImporter.encode(edges, trafficFlag), true);
    }

    public final String getQuery() {
        return new StringBuffer("action=routeupdate&poitraffic=").append(trafficFlag ? 1 : 0).toString();
    }
}
