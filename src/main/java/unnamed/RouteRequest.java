/*
 * Contract for a route request: the body bytes and its query string.
 */
package unnamed;

public abstract interface RouteRequest {

	public abstract ByteChunk payload();

	public abstract String getQuery();

}
