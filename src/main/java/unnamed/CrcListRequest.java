package unnamed;

/**
 * Class representing a request to get "crclist".
 */
public final class CrcListRequest implements RouteRequest {

	/**
	 * Request payload.
	 * 
	 * @return always null
	 */
	public final ByteChunk payload() {
		// This request carries no body; only the query string is sent.
		return null;
	}

	/**
	 * Getting query in form "action=crclist".
	 * 
	 * @return Query string
	 */
	public final String getQuery() {
		final String s = "action=crclist";
		return s;
	}
}
