package unnamed;

public final class MapDownloadRequest
    implements RouteRequest
{

    public MapDownloadRequest()
    {
    }

    public final ByteChunk payload()
    {
        return null;
    }

    /**
     * Query string for a map download. The url is appended without URL encoding.
     */
    public final String getQuery()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("action=mapdownload");
        stringbuffer.append("&url=").append(url);
        stringbuffer.append("&size=").append(size);
        return stringbuffer.toString();
    }

    public String url;
    public int size;
}
