/*
 * Builds DownloadTask objects for many kinds of requests, pairing each request with a companion
 * object built around the caller's container, registry or buffer. Each public build method makes a
 * request from its arguments and picks the matching companion. It then hands both to the private
 * create, which wraps them with this factory in a new DownloadTask. The builders never change the
 * factory's fields, so they can be called in any order.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ExprFactory
{
    public String marker;
    public String prefix;
    public String suffix;
    public String open;
    public String close;
    public String separator;
    public String escape;
    public String quote;
    public String delimiter;
    public String comment;
    private String label;
    private String alias;
    private String tag;
    
    /**
     * Leaves every string field null, so tasks built from this factory see null wherever they read
     * these fields.
     */
    public ExprFactory()
    {
    }
    
    /**
     * Takes the server URL, user id, protocol version, language, device id, os, device, os version,
     * application version and locale that DownloadTask puts into each URL.
     */
    public ExprFactory(String open, String suffix, String close, String prefix, String separator, String escape, String quote, String delimiter, String comment, String marker, String label, String alias, String tag)
    {
        // Each field takes the parameter of the same name, but the parameters are not in field
        // order, so callers must pass values in parameter order: open, suffix, close, prefix, and
        // so on.
        this.open = open;
        this.suffix = suffix;
        this.close = close;
        this.prefix = prefix;
        this.separator = separator;
        this.escape = escape;
        this.quote = quote;
        this.delimiter = delimiter;
        this.comment = comment;
        this.marker = marker;
        this.label = label;
        this.alias = alias;
        this.tag = tag;
    }
    
    /**
     * buildWithContext, buildWithPair and buildWithPoint all wrap the caller's vector in a
     * ChartItemReader; only the request type differs.
     */
    public final DownloadTask buildWithContext(Vector vector, PostalAddress address)
    {
        GeoRequest request = new GeoRequest(address);
        return create(new ChartItemReader(vector), request);
    }
    
    public final DownloadTask buildWithPair(Vector vector, String first, String second)
    {
        GeoSearch search = new GeoSearch(first, second);
        return create(new ChartItemReader(vector), search);
    }
    
    /**
     * buildFromString and buildDefault take no container, so each pairs its request with a fresh
     * QueryRecord.
     */
    public final DownloadTask buildFromString(String text)
    {
        AckRequest request = new AckRequest(text);
        return create(new QueryRecord(), request);
    }
    
    /**
     * buildWithFlag and buildNamed both use a TrafficUpdateReader over the caller's registry,
     * built with false here and true there; the caller's flag goes only to the request.
     */
    public final DownloadTask buildWithFlag(LayerRegistry registry, boolean flag)
    {
        TrafficUpdateRequest request = new TrafficUpdateRequest(registry, flag);
        return create(new TrafficUpdateReader(registry, false), request);
    }
    
    public final DownloadTask buildNamed(LayerRegistry registry, String name, boolean flag)
    {
        RouteUpdateRequest request = new RouteUpdateRequest(name, flag);
        return create(new TrafficUpdateReader(registry, true), request);
    }
    
    public final DownloadTask buildWithPoint(Vector vector, GeoPoint point)
    {
        PositionRequest request = new PositionRequest(point);
        return create(new ChartItemReader(vector), request);
    }
    
    public final DownloadTask buildDefault()
    {
        VoidAction action = new VoidAction();
        return create(new QueryRecord(), action);
    }
    
    /**
     * The same StringBuffer reference is handed to both the RegisterAction and the
     * StringBufferSource.
     */
    public final DownloadTask buildFromBuffer(StringBuffer stringbuffer)
    {
        RegisterAction action = new RegisterAction(stringbuffer);
        return create(new StringBufferSource(stringbuffer), action);
    }
    
    public final DownloadTask buildWithDownloadRequest(LayerRegistry registry, MapDownloadRequest request)
    {
        return create(new ProtocolReader(registry), request);
    }
    
    public final DownloadTask buildFull(Vector first, Vector second, GeoPoint point, String text1, String text2, String text3, String text4, Vector items, int number, String option, boolean flag)
    {
        NearbySearchRequest request = new NearbySearchRequest(point, text1, text2, text3, text4, items, number, option, flag);
        return create(new ChartDataReader(first, second), request);
    }
    
    public final DownloadTask buildFromSection(Section section)
    {
        // Reads section.label first, so a null section throws NullPointerException before any task
        // exists.
        PoiDetailsRequest request = new PoiDetailsRequest(section.label);
        return create(new SingleItemReader(section), request);
    }
    
    /**
     * Only first and second reach the FileRequest; resource goes to the ByteArrayResource.
     */
    public final DownloadTask buildWithAffixes(String resource, String first, String second, boolean flag)
    {
        FileRequest request = new FileRequest(first, second);
        return create(new ByteArrayResource(resource), request);
    }
    
    /**
     * buildWithIndices and buildWithRouteSummary both pair a RecordLoader with a
     * RouteComparisonRequest, through different constructors: one takes a PVector and an index
     * array, the other a RouteSummary, a flag and an Angle.
     */
    public final DownloadTask buildWithIndices(PVector vector, int number, int values[], GeoPoint start, GeoPoint end)
    {
        RouteComparisonRequest request = new RouteComparisonRequest(number, values, start, end);
        return create(new RecordLoader(vector), request);
    }
    
    public final DownloadTask buildWithRouteSummary(RouteSummary routesummary, boolean flag, int number, GeoPoint start, Angle angle, GeoPoint end)
    {
        RouteComparisonRequest query = new RouteComparisonRequest(flag, number, start, angle, end);
        return create(new RecordLoader(routesummary), query);
    }
    
    public static int zeroIndex()
    {
        return 0;
    }
    
    public static int zeroCount()
    {
        return 0;
    }
    
    private DownloadTask buildWithOptions(MapDownloadRequest request, GeoPoint start, GeoPoint end, boolean flag, boolean flag1)
    {
        MapRectRequest rectRequest = new MapRectRequest(start, end, flag, flag1);
        return create(new NamedValueReader(request), rectRequest);
    }
    
    /**
     * Fixes the two MapRectRequest flags to true and false; buildWithOptions wraps the caller's
     * request in a NamedValueReader, and the new MapRectRequest becomes the task's request.
     */
    public final DownloadTask buildWithDefaults(MapDownloadRequest request, GeoPoint start, GeoPoint end)
    {
        return buildWithOptions(request, start, end, true, false);
    }
    
    /**
     * buildCorridorQuery and buildMapMatch build identical PageLoader objects and differ only in
     * which request they pass on unchanged.
     */
    public final DownloadTask buildCorridorQuery(LayerRegistry registry, PVector vector, PagedSequence sequence, CorridorRouteQuery query, Vector elements)
    {
        return create(new PageLoader(registry, vector, sequence, elements), query);
    }
    
    public final DownloadTask buildMapMatch(LayerRegistry registry, PVector vector, PagedSequence sequence, RouteMapMatchRequest request, Vector elements)
    {
        return create(new PageLoader(registry, vector, sequence, elements), request);
    }
    
    public final DownloadTask buildWithAngle(PVector vector, GeoPoint start, GeoPoint end, boolean flag, int number, Angle angle)
    {
        RouteIntersectionSummaryRequest request = new RouteIntersectionSummaryRequest(start, end, flag, number, angle);
        return create(new TrackPointParser(vector), request);
    }
    
    /**
     * The CrcListRequest takes no arguments; the caller's hashtable goes only to the
     * ValueMapRecord.
     */
    public final DownloadTask buildFromTable(Hashtable hashtable)
    {
        CrcListRequest request = new CrcListRequest();
        return create(new ValueMapRecord(hashtable), request);
    }
    
    /**
     * Only place this class constructs a DownloadTask; passing this lets every task reach the
     * factory's public string fields.
     */
    private DownloadTask create(QueryRecord record, RouteRequest request)
    {
        DownloadTask task;
        return task = new DownloadTask(this, record, request);
    }
}
