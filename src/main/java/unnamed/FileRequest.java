/*
 * Describes a file request by name and version as a query string with no request body, so payload
 * always returns null.
 */
package unnamed;

public final class FileRequest
    implements RouteRequest
{

    public FileRequest(String s, String s1)
    {
        name = s;
        version = s1;
    }

    public final ByteChunk payload()
    {
        return null;
    }

    /**
     * Builds "action=file&name=...&ver=..." and passes both values through UrlEncoder first.
     */
    public final String getQuery()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("action=file");
        stringbuffer.append("&name=").append(UrlEncoder.encode(name));
        stringbuffer.append("&ver=").append(UrlEncoder.encode(version));
        return stringbuffer.toString();
    }

    private String name;
    private String version;
}
