package unnamed;

/**
 * Request with no action and no payload.
 */
public final class VoidAction implements RouteRequest {
	/**
	 * Carries no payload.
	 */
	public final ByteChunk payload() {
		return null;
	}

	public final String getQuery() {
		return "action=void";
	}
}
