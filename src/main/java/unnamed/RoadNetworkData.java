/*
 * Holder with public fields and no methods of its own: three CharVectors, two int arrays,
 * restriction and edge arrays, element counts, single-byte attributes, a version and revision, and
 * short bounds. Callers fill and read the fields directly.
 */
package unnamed;

public final class RoadNetworkData {
    public CharVector nodes;
    public CharVector links;
    public CharVector sites;
    public RoadRestriction[] restrictions;
    public int[] nodes_y;
    public int[] links_x;
    public TimedNmeaLine[] edges;
    public int nodeCount;
    public int linkCount;
    public int restrictionCount;
    public int viaCount;
    public int geometryCount;
    public int signCount;
    public int nameCount;
    public int cityCount;
    public int poiCount;
    public int zoneCount;
    public int regionCount;
    public byte roadClass;
    public byte linkClass;
    public byte surfaceType;
    public byte speedLimit;
    public byte lanes;
    public byte tollCode;
    public byte ferryCode;
    public byte tunnelCode;
    public byte urbanFlag;
    public byte bridgeFlag;
    public byte oneWayFlag;
    public long version;
    public int revision;
    public short minLatitude;
    public short maxLatitude;
    public short minLongitude;
    public short maxLongitude;
    public short reserved;
    public short backwardCost;

    public RoadNetworkData() {
        super();
        // The vectors are built with 100 and the two int arrays start with 100 slots; restrictions
        // and edges stay null until assigned, so readers must allow for null.
        this.nodes = new CharVector(100);
        this.links = new CharVector(100);
        this.sites = new CharVector(100);
        this.restrictions = null;
        this.nodes_y = new int[100];
        this.links_x = new int[100];
        this.edges = null;
        // Counts start at 0; the byte fields other than tunnelCode, and backwardCost, are not set
        // here and keep Java's default of 0.
        this.nodeCount = 0;
        this.linkCount = 0;
        this.restrictionCount = 0;
        this.viaCount = 0;
        this.geometryCount = 0;
        this.signCount = 0;
        this.nameCount = 0;
        this.cityCount = 0;
        this.poiCount = 0;
        this.zoneCount = 0;
        this.regionCount = 0;
        this.tunnelCode = 0;
        this.version = 0L;
        this.revision = 0;
        this.minLatitude = (short) 0;
        this.maxLatitude = (short) 0;
        this.minLongitude = (short) 0;
        this.maxLongitude = (short) 0;
        this.reserved = (short) 0;
    }
}
