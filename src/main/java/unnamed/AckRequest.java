/*
 * Builds the acknowledgement query for a session, URL-encoding its id; it has no payload, and
 * without an id the query is null.
 */
package unnamed;

public final class AckRequest implements RouteRequest {

    private String sessionId;
	public AckRequest(String sessionId)
	{			
		this.sessionId = sessionId;
	}

	public final ByteChunk payload()
	{
		return null;
	}

    public final String getQuery()
    {
        if (sessionId != null)
        return "action=ack&sessionId="+UrlEncoder.encode(sessionId);
        else return null;
    }
}
