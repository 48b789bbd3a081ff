package unnamed;

/**
 * The road-edge flags of a WCF header: which attributes the edge chapter carries, in the order
 * RouteWorker reads them, and so which columns EdgeStore keeps. The header also holds the
 * polyline flags (RouteAvoidOptions) and the surface flags (RouteFlags).
 * <p>
 * Attribute codes of the WCF header (WcfHeaderDecoder), in stream order:
 * <pre>
 * code field              what RouteWorker reads                        EdgeStore column
 * chapter header
 *  0   readAttrH          int32 edge-reference count + 2 int32 skipped  (edgeRefs size)
 *  1   readAttrS          int32 edge-object count + 2 int32 skipped     (edgeObjects size)
 *  2   readAttrT          int32 geometry size                           (geometry size)
 *  3   readBox            7 int32: spatial, street/road/area name sizes (name sizes)
 *  4   readBounds         4 int64: min lon, max lon, min lat, max lat   (tree box)
 * per edge
 *  5   idIndex            int64 delta of the edge id                    id set
 *  6   adjacency          2 int64: end node ids (deltas)                adjacency
 *  7   readValueDelta     int64 delta of the itinerary position         (itinerary order)
 *  8   streetNames        int32 delta, string when 0                    street name strings
 *  9   roadNames          int32 delta, string when 0                    road number strings
 * 10   nameStrings        int32 delta, string when 0                    area name strings
 * 11   names              int32 triple delta; when 0 three (int32, string) name triple
 * 12   readDelta          int32 + 3 int64                               (none)
 * 13   tunnels            byte                                          width column
 * 14   revision           int32                                         revision column
 * 15   times              2 int32 (backward, forward time)              time columns
 * 16   costs              2 int32 (backward, forward cost)              cost columns
 * 17   flags              byte link class (bit 4: speeds follow)        flags column
 * 18   speedFactors       2 bytes (lanes, speed limit)                  speed columns
 * 19   heights            2 shorts (big-endian)                         height columns
 * 20   speedBackward      link class byte [+ 2 speed bytes]             flags + speed
 * 21   speeds             link class byte [+ 2 big-endian shorts]       flags + heights
 * 22   speedForward       link class byte [+ 2 speed bytes + 2 shorts]  flags + speed + heights
 * 23   restrictions       byte                                          restriction column
 * 24   accessFlags        byte                                          access column
 * 25   classes            byte                                          class column
 * 26   surfaces           byte                                          surface column
 * 27   turns              byte                                          turn column
 * 28   rules              byte                                          rule column
 * 40   tolls              byte                                          toll column
 * 41   geometry           int32 count, then int64 (dx, dy) pairs        geometry + tree
 * 44   edgeObjects        restriction records                           edge objects
 * 64   edgeRefs           int32 count, then (int64, int32 n, n+1 strings) edge references
 * </pre>
 * Every name string (codes 8 to 11) starts with two characters that EdgeStore's name getters skip.
 * Codes 29..33 and 55 are RouteAvoidOptions (avoidHighways, avoidSeasonal, avoidUnpaved,
 * avoidFerries, avoidTunnels, avoidTolls); codes 34..38 and 57 are RouteFlags (flagB, flagF,
 * flagE, flagC, flagD, flagA). Any other code is refused.
 */
public final class RouteSettings {
    public boolean readAttrH;
    public boolean readAttrS;
    public boolean readAttrT;
    public boolean readBox;
    public boolean readBounds;
    public boolean idIndex;
    public boolean adjacency;
    public boolean readValueDelta;
    public boolean streetNames;
    public boolean roadNames;
    public boolean nameStrings;
    public boolean names;
    public boolean readDelta;
    public boolean tunnels;
    public boolean revision;
    public boolean times;
    public boolean costs;
    public boolean flags;
    public boolean speedFactors;
    public boolean heights;
    public boolean speedBackward;
    public boolean speeds;
    public boolean speedForward;
    public boolean restrictions;
    public boolean accessFlags;
    public boolean classes;
    public boolean surfaces;
    public boolean turns;
    public boolean rules;
    public boolean tolls;
    public boolean geometry;
    public boolean edgeObjects;
    public boolean edgeRefs;

    /**
     * True when at least one per-edge attribute is present, so that an edge chapter can be read.
     */
    public final boolean hasEdgeAttributes() {
        return this.idIndex || this.adjacency || this.readValueDelta || this.streetNames || this.roadNames
                || this.nameStrings || this.names || this.readDelta || this.tunnels || this.revision || this.times
                || this.costs || this.flags || this.speedFactors || this.heights || this.speedBackward || this.speeds
                || this.speedForward || this.restrictions || this.accessFlags || this.classes || this.surfaces
                || this.turns || this.rules || this.tolls || this.geometry || this.edgeObjects || this.edgeRefs;
    }

    /**
     * True when the header announced an edge chapter (any flag of this group is set).
     */
    public final boolean isReady() {
        return this.readAttrH || this.readAttrS || this.readAttrT || this.readBox || this.readBounds
                || this.hasEdgeAttributes();
    }
}
