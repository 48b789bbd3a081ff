/*
 * Builds the query string of a geocoding request: with no free-form text only the action is sent,
 * otherwise the URL-encoded text and country are appended; no payload is sent.
 */
package unnamed;

public final class GeoSearch
implements RouteRequest
{
	private String	freeForm;

	private String	country;

	public GeoSearch(final String dataStr, final String co)
	{
		this.freeForm = dataStr;
		this.country = co;
	}

	public final String getQuery()
	{
		if (freeForm == null)
		{
			return "action=geo";
		}

		return new StringBuffer()
		.append("action=geo&freeForm=")
		.append(UrlEncoder.encode(freeForm))
		.append("&country=").append(UrlEncoder.encode(country))
		.toString();
	}

	public final ByteChunk payload()
	{
		return null;
	}
}
