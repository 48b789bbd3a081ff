/*
 * Decodes a counted run of edge records from a WcfInputStream and passes each one to an EdgeStore,
 * either as new edges inside a session sized from the stream header or as updates to edges the
 * store already holds. The header is read once. A loop then fills a single reused RoadNetworkData
 * for each edge, reading only the attribute groups enabled in RouteSettings, in a fixed order that
 * must match the stream layout. Ids, geometry points, restriction ids, string values and the
 * itinerary position are delta-encoded against running fields, so one instance must decode the
 * edges in stream order. When an itinerary PagedSequence is supplied, each added edge is placed by
 * its running position and chained into the sequence with a direction bit once the edge before it
 * is known. When an attribute fails to read, its flag is set in the supplied holder's settings
 * before the exception is rethrown.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;

/**
 * extracts a flow of edges from a WcfInputStream and adds them to an
 * EdgeStore
 *
 * @see WcfInputStream
 * @see EdgeStore
 */
public final class RouteWorker extends ListenerHolder
{
    /**
     * Only previous.cache.settings is used: the flag of the attribute group whose read threw is
     * set to true there, then the exception is rethrown to the caller.
     */
    private Holder             previous;
    /**
     * One RoadNetworkData is reused for every edge. Fields that an edge does not read keep the
     * previous edge's values, and the same object is passed to addEdge or updateEdge each time.
     */
    private RoadNetworkData            state;
    /**
     * Its flags decide which header fields readHeader reads and which per-edge attribute groups
     * decodeEdges reads, so they must describe the stream's layout exactly.
     */
    private RouteSettings       cache;
    private EdgeStore          queue;
    /**
     * Itinerary sequence; it is null in the five-argument constructor, which turns off both
     * setMaxSize in readHeader and every call to applyOrdering.
     */
    private PagedSequence       model;
    /**
     * Built only when readBounds is set; otherwise it stays null and is passed to beginSession as
     * null.
     */
    private GeodesicBoundingBox     box;
    private WcfInputStream      source;
    /**
     * Slot p-1 holds the store index of the edge at itinerary position p, or -1 until that edge
     * arrives; it is allocated with decodedCount slots on first use.
     */
    private int                 edgeOrder[];
    /**
     * Set only after the edge loop finishes, so an exception part-way leaves it false.
     */
    private boolean             decoded;
    /**
     * Once true, a later decodeEdges call skips the header and resumes the loop at edgeIndex.
     */
    private boolean             headerRead        = false;
    private boolean             started;
    /**
     * Index of the edge being decoded; an exception leaves it at the edge that failed.
     */
    private int                 edgeIndex         = 0;
    /**
     * Store index of the edge just added, or of the existing edge with the same id when addEdge
     * returned -1; applyOrdering reads it.
     */
    private int                 lastResult;
    /**
     * Header values read under readBox; beginSession receives offsetX as it is and the others
     * combined as pos plus a multiple of size.
     */
    private int                 offsetX;
    private int                 sizeX;
    private int                 posX;
    private int                 sizeY;
    private int                 posY;
    private int                 sizeZ;
    private int                 posZ;
    private int                 attrS;
    private int                 attrH;
    private int                 attrT;
    private int                 decodedCount;
    private RoutePath             workspace;
    /**
     * Per-edge itinerary position delta; zero makes applyOrdering skip placement for that edge.
     */
    private int                 valueDelta;
    /**
     * Running sum of valueDelta, used as the 1-based itinerary position of the current edge.
     */
    private int                 deltaSum;
    /**
     * -1 until readHeader runs; zero ends decoding at once with no edges.
     */
    private int                 edgeCount;
    private int                 lastIndex;
    /**
     * First edgeOrder slot not yet chained into the itinerary; chaining runs only when the current
     * edge lands in this slot.
     */
    private int                 stage;
    /**
     * Coordinates of the last point of the most recent edge that carried geometry; the next edge's
     * first point is a delta from them.
     */
    private int                 prevX;
    private int                 prevY;
    /**
     * Running base for restriction ids, shared across all restriction records of all edges.
     */
    private long                lastId;
    /**
     * Running base for the values read in readStrings, shared across edges.
     */
    private long                lastValue;

    /**
     * creates a new EdgeDecoder object reading edges from the inStream
     * WcfInputStream and adding them to the targetNetwork EdgeStore.
     * readRequired tells which elements must be read in each edge.
     *
     * @param inStream WcfInputStream to read edges from
     * @param targetNetwork store to add the edges to
     * @param readRequired settings with required info to read
     * @param itinerary sequence receiving the ordered itinerary edges
     * @param listener a ProgressListener to notify decoding progress. can be
     * null to disable notification
     * @param previous holder whose attribute flags are marked on read errors
     * @throws ImportException if readRequired does not contain any required edge
     * attribute
     * @throws NullPointerException if inStream, targetNetwork, readRequired or
     * itinerary is null
     */
    public RouteWorker(WcfInputStream inStream, EdgeStore targetNetwork, RouteSettings readRequired, PagedSequence itinerary, ProgressListener listener, Holder previous) throws ImportException, NullPointerException, IllegalStateException
    {
        super(listener);
        this.previous   = previous;
        // Running delta bases start at zero, so the first delta of each kind in the stream is
        // taken as an absolute value.
        this.lastId     = 0;
        this.lastValue  = 0;
        this.prevX      = 0;
        this.prevY      = 0;
        this.deltaSum   = 0;
        this.valueDelta = 0;
        this.edgeOrder  = null;
        this.stage      = 0;
        this.started    = false;
        //header stuff
        this.edgeCount    = -1;
        this.lastIndex    = -1;
        this.decodedCount = -1;
        //status stuff
        this.decoded  = false;

        // This form requires a non-null itinerary, unlike the five-argument constructor.
        if (inStream == null || targetNetwork == null||readRequired == null || itinerary == null)
        {
            throw new NullPointerException("NullPointer passed to EdgeDecoder constructor.");
        }

        // Settings without any edge attribute are rejected before any stream field is stored.
        if (readRequired.hasEdgeAttributes() == false)
        {
            throw new ImportException("no edge attribute to decode");
        }

        this.source   = inStream;
        this.queue    = targetNetwork;
        this.cache    = readRequired;
        // The shared edge record is created once here and reused for every decoded edge.
        this.state    = new RoadNetworkData();
        this.model    = itinerary;
    }

    /**
     * creates a new EdgeDecoder object reading edges from the inStream
     * WcfInputStream and adding them to the targetNetwork EdgeStore.
     * readRequired tells which elements must be read in each edge.
     *
     * @param inStream WcfInputStream to read edges from
     * @param targetNetwork store to add the edges to
     * @param readRequired settings with required info to read
     * @param listener a ProgressListener to notify decoding progress. can be
     * null to disable notification
     * @param previous holder whose attribute flags are marked on read errors
     * @throws ImportException if readRequired does not contain any required edge
     * attribute
     * @throws NullPointerException if inStream, targetNetwork or readRequired
     * is null
     */
    public RouteWorker(WcfInputStream inStream, EdgeStore targetNetwork, RouteSettings readRequired, ProgressListener listener, Holder previous) throws ImportException, NullPointerException, IllegalStateException
    {
        super(listener);
        this.previous   = previous;
        this.lastId     = 0;
        this.lastValue  = 0;
        this.prevX      = 0;
        this.prevY      = 0;
        this.deltaSum   = 0;
        this.valueDelta = 0;
        this.edgeOrder  = null;
        this.stage      = 0;
        this.started    = false;
        //header stuff
        this.edgeCount    = -1;
        this.lastIndex    = -1;
        this.decodedCount = -1;
        //status stuff
        this.decoded  = false;

        // Same checks as the itinerary form, except that no itinerary is taken.
        if (inStream == null || targetNetwork == null|| readRequired == null)
        {
            throw new NullPointerException("NullPointer passed to EdgeDecoder constructor.");
        }

        if (readRequired.hasEdgeAttributes() == false)
        {
            throw new ImportException("no edge attribute to decode");
        }

        this.source   = inStream;
        this.queue    = targetNetwork;
        this.cache    = readRequired;
        this.state    = new RoadNetworkData();
        // No itinerary, so applyOrdering is never called and the header's decodedCount only
        // matters to the store.
        this.model    = null;
    }

    ///////////////////////////////////////
    //attribute decoding functions
    ///////////////////////////////////////
    /**
     * reads all and the only required edge attributes from the corresponding
     * WcfInputStream source and insert the decoded edges in the EdgeStore
     * queue.
     *
     * @throws Exception any exception encountered while reading an attribute
     * @throws IllegalStateException in case this function has already been
     * called once
     * @throws ImportException in case of decoding error in the source stream
     * @throws EOFException if exausted the input stream before reading all
     * declared edges
     * @throws IOException from stream read functions
     */
    public final int decode3() throws Exception, IllegalStateException, ImportException, EOFException, IOException
    {
        // Adds the edges as new ones inside a beginSession session.
        return decodeEdges(false);
    }

    /**
     * decodes the edges as updates of the edges already in the EdgeStore queue.
     */
    public final int decodeReversed() throws Exception, IllegalStateException, ImportException, EOFException, IOException
    {
        // Applies the edges through updateEdge after beginUpdate, with no itinerary ordering.
        return decodeEdges(true);
    }

    private int decodeEdges(boolean update) throws Exception, IllegalStateException, ImportException, IOException
    {
        // Only a fully completed run sets decoded; a run that threw can be called again and
        // continues from edgeIndex.
        if (this.decoded == true)
        {
            throw new IllegalStateException("The decode() function has already been called on this EdgeDecoder");
        }

        // mark is called at the start, after the header and after each complete edge, so the
        // marked position always follows the last finished unit.
        this.source.mark();
        int numEdges = 0;

        if (this.headerRead == false)
        {
            // The header must be read before any edge, because edgeCount bounds the loop and its
            // other values size the session.
            this.readHeader();

            // This runs before the edgeCount check, so it happens even for an empty stream; it is
            // called again after the loop.
            this.queue.endSession();

            // Empty stream: returns before any session or update is begun, leaving decoded and
            // headerRead false.
            if (this.edgeCount == 0)
            {
                return 0;
            }

            if (update == true)
            {
                this.queue.beginUpdate(this.cache);
            }
            else
            {
                // Example: posX 10 and sizeX 4 pass 10 + 4 * 3 = 22; the Z pair is added with a
                // factor of one.
                this.queue.beginSession(this.edgeCount, this.lastIndex, this.box, this.cache, this.posX + this.sizeX * 3, this.posY + this.sizeY * 3, this.posZ + this.sizeZ, this.offsetX, this.attrH, this.attrT, this.attrS);
            }

            this.headerRead = true;
            this.source.mark();
        }

        // Each pass reads one edge's enabled attribute groups in the fixed order below; reordering
        // or skipping a group would misalign every later read.
        while (this.edgeIndex < this.edgeCount)
        {
            if (this.cache.idIndex == true)
            {
                try
                {
                    // Edge ids are delta-encoded: deltas 5 then 3 give ids 5 and 8. This running
                    // value is also the key for indexOfEdgeId below.
                    this.state.version = this.state.version + this.source.readInt64();
                }
                catch (Exception err)
                {
                    // The same pattern follows for every group: mark the failing group's flag in
                    // the holder's settings, then rethrow unchanged.
                    this.previous.cache.settings.idIndex = true;
                    throw err;
                }
            }

            if (this.cache.adjacency == true)
            {
                try
                {
                    this.readOffsets();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.adjacency = true;
                    throw e;
                }
            }

            if (this.cache.readValueDelta == true)
            {
                try
                {
                    // The 64-bit delta is truncated to int before being added to the running
                    // itinerary position.
                    this.valueDelta = (int) this.source.readInt64();
                    this.deltaSum   = this.deltaSum + this.valueDelta;
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.readValueDelta = true;
                    throw e;
                }
            }

            if (this.cache.streetNames == true)
            {
                try
                {
                    this.state.zoneCount = (int) this.source.readInt32();

                    // A zero counter means new text follows and replaces sites; a non-zero counter
                    // reads no text and leaves the previous edge's text in place.
                    if (this.state.zoneCount == 0)
                    {
                        this.state.sites.clear();
                        this.source.readChars(this.state.sites);
                    }
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.streetNames = true;
                    throw e;
                }
            }

            if (this.cache.roadNames == true)
            {
                try
                {
                    this.state.nameCount = (int) this.source.readInt32();

                    if (this.state.nameCount == 0)
                    {
                        this.state.links.clear();
                        this.source.readChars(this.state.links);
                    }
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.roadNames = true;
                    throw e;
                }
            }

            if (this.cache.nameStrings == true)
            {
                try
                {
                    this.state.nodeCount = (int) this.source.readInt32();

                    if (this.state.nodeCount == 0)
                    {
                        this.state.nodes.clear();
                        this.source.readChars(this.state.nodes);
                    }
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.nameStrings = true;
                    throw e;
                }
            }

            if (this.cache.names == true)
            {
                try
                {
                    // Only when this counter is zero do the three nested counter and text pairs
                    // follow; otherwise nothing more is read for this group.
                    this.state.geometryCount = (int) this.source.readInt32();
                    if (this.state.geometryCount == 0)
                    {
                        this.state.regionCount = (int) this.source.readInt32();
                        if (this.state.regionCount == 0)
                        {
                            this.state.sites.clear();
                            this.source.readChars(this.state.sites);
                        }

                        this.state.cityCount = (int) this.source.readInt32();
                        if (this.state.cityCount == 0)
                        {
                            this.state.links.clear();
                            this.source.readChars(this.state.links);
                        }

                        this.state.linkCount = (int) this.source.readInt32();
                        if (this.state.linkCount == 0)
                        {
                            this.state.nodes.clear();
                            this.source.readChars(this.state.nodes);
                        }
                    }
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.names = true;
                    throw e;
                }
            }

            // readDelta consumes four values and keeps only viaCount.
            if (this.cache.readDelta == true)
            {
                try
                {
                    this.readDelta();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.readDelta = true;
                    throw e;
                }
            }

            if (this.cache.tunnels == true)
            {
                try
                {
                    // The stream int is truncated to its low 8 bits, so a value of 200 is stored
                    // as -56.
                    this.state.tunnelCode = (byte) this.source.read();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.tunnels = true;
                    throw e;
                }
            }

            if (this.cache.revision == true)
            {
                try
                {
                    this.state.revision = (int) this.source.readInt32();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.revision = true;
                    throw e;
                }
            }

            if (this.cache.times == true)
            {
                try
                {
                    // The double cast keeps only the low 16 bits of the read value: 70000 becomes
                    // 4464.
                    this.state.reserved     = (short) (int) this.source.readInt32();
                    this.state.maxLongitude = (short) (int) this.source.readInt32();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.times = true;
                    throw e;
                }
            }

            if (this.cache.costs == true)
            {
                try
                {
                    this.state.backwardCost = (short) (int) this.source.readInt32();
                    this.state.minLongitude = (short) (int) this.source.readInt32();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.costs = true;
                    throw e;
                }
            }

            if (this.cache.flags == true)
            {
                try
                {
                    this.state.linkClass = (byte) this.source.read();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.flags = true;
                    throw e;
                }
            }

            if (this.cache.speedFactors == true)
            {
                try
                {
                    this.state.lanes      = (byte) this.source.read();
                    this.state.speedLimit = (byte) this.source.read();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.speedFactors = true;
                    throw e;
                }
            }

            if (this.cache.heights == true)
            {
                try
                {
                    // Two single reads form a big-endian short: bytes 0x01 then 0x2C give 0x012C,
                    // which is 300.
                    this.state.maxLatitude  = (short) (this.source.read() << 8);
                    this.state.maxLatitude  |= (short) this.source.read();
                    this.state.minLatitude  = (short) (this.source.read() << 8);
                    this.state.minLatitude  |= (short) this.source.read();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.heights = true;
                    throw e;
                }
            }

            // The three groups below each read linkClass again, so when several are enabled the
            // last one read decides its value.
            if (this.cache.speedBackward == true)
            {
                try
                {
                    this.readFlagsByte();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.speedBackward = true;
                    throw e;
                }
            }

            if (this.cache.speeds == true)
            {
                try
                {
                    this.readFlagsShort();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.speeds = true;
                    throw e;
                }
            }

            if (this.cache.speedForward == true)
            {
                try
                {
                    this.readEdgeFlags();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.speedForward = true;
                    throw e;
                }
            }

            if (this.cache.restrictions == true)
            {
                try
                {
                    this.state.oneWayFlag = (byte) this.source.read();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.restrictions = true;
                    throw e;
                }
            }

            if (this.cache.accessFlags == true)
            {
                try
                {
                    this.state.roadClass = (byte) this.source.read();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.accessFlags = true;
                    throw e;
                }
            }

            if (this.cache.classes == true)
            {
                try
                {
                    this.state.urbanFlag = (byte) this.source.read();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.classes = true;
                    throw e;
                }
            }

            if (this.cache.surfaces == true)
            {
                try
                {
                    this.state.surfaceType = (byte) this.source.read();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.surfaces = true;
                    throw e;
                }
            }

            if (this.cache.turns == true)
            {
                try
                {
                    this.state.ferryCode = (byte) this.source.read();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.turns = true;
                    throw e;
                }
            }

            if (this.cache.rules == true)
            {
                try
                {
                    this.state.tollCode = (byte) this.source.read();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.rules = true;
                    throw e;
                }
            }

            if (this.cache.tolls == true)
            {
                try
                {
                    this.state.bridgeFlag = (byte) this.source.read();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.tolls = true;
                    throw e;
                }
            }

            // readPoints chains positions through prevX and prevY, so edges with geometry must be
            // read in stream order.
            if (this.cache.geometry == true)
            {
                try
                {
                    this.readPoints();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.geometry = true;
                    throw e;
                }
            }

            // readEdgeRecords advances lastId, which is shared with every later edge's
            // restrictions.
            if (this.cache.edgeObjects == true)
            {
                try
                {
                    this.readEdgeRecords();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.edgeObjects = true;
                    throw e;
                }
            }

            if (this.cache.edgeRefs == true)
            {
                try
                {
                    this.readStrings();
                }
                catch (Exception e)
                {
                    this.previous.cache.settings.edgeRefs = true;
                    throw e;
                }
            }

            // Caps the low three bits of linkClass at 5 while keeping the upper bits: 0x17 has low
            // bits 7 and becomes 0x15.
            if ((this.state.linkClass & 0x07) > 5)
            {
                this.state.linkClass = (byte) ((this.state.linkClass & ~0x07) | 0x05);
            }

            if (update == true)
            {
                if (this.queue.updateEdge(this.state) != -1)
                {
                    numEdges++;
                }
            }
            else
            {
                // The same state object is handed over for every edge.
                this.lastResult = this.queue.addEdge(this.state);
                if (this.lastResult != -1)
                {
                    numEdges++;
                }
                else
                {
                    // A -1 result is not counted; the index of the stored edge with this id is
                    // used instead, so ordering still has an index to place.
                    this.lastResult = this.queue.indexOfEdgeId(this.state.version);
                }

                // Ordering needs a non-zero decodedCount from the header, position deltas in the
                // stream and an itinerary.
                if (this.decodedCount > 0 && this.cache.readValueDelta == true && this.model != null)
                {
                    this.applyOrdering();                                             //apply sorting if needed
                }
            }

            // Notifies on the last edge or whenever the truncated percentage changes. Example:
            // with 200 edges, index 1 gives 0 against 0 and is skipped, while index 2 gives 1
            // against 0 and reports 3 of 200.
            if (super.listener != null && (this.edgeIndex == this.edgeCount - 1 || ((100 * (this.edgeIndex)) / ((this.edgeCount))) != ((100 * (this.edgeIndex - 1)) / ((this.edgeCount)))))
            {
                try
                {
                    super.listener.onDrag(0, (int) (this.edgeIndex + 1), (int) (this.edgeCount));

                }
                catch (Exception e)
                {
                    // A failing listener is printed and ignored, so progress errors never stop
                    // decoding.
                    e.printStackTrace();
                }
            }
            this.source.mark();

            this.edgeIndex++;
        }

        this.queue.endSession();

        // Set only here, after the whole loop, so a second call then throws IllegalStateException.
        this.decoded = true;

        // Counts only edges the store accepted, so it can be lower than edgeCount.
        return (numEdges);
    }
    /**
     * Reads the restriction records of the current edge from the source stream
     * into the current edge data.
     *
     * @see RoadNetworkData
     * @throws IOException from source read functions
     * @throws EOFException from source read funtions if exausted stream before
     * reading all required data
     */
    private void readEdgeRecords() throws EOFException, IOException
    {
        int attr = 0;
        byte from = 0, to = 0;
        byte size = 0;
        byte pointer = 0;
        long myId = 0;

        // The count is a signed byte; zero stores null rather than an empty array.
        if ((size = (byte) this.source.read()) != 0)
        {
            this.state.restrictions = new RoadRestriction[size];
        }
        else
        {
            this.state.restrictions = null;
        }

        // Each record is a from byte, a to byte, an optional attribute, a count of ids and a list
        // of conditions.
        for (byte a = 0; a < size; a++)
        {
            try
            {
                from = (byte) this.source.read();
                to = (byte) this.source.read();
                myId = -1;
                attr = 0;

                // Bits 4 to 6 of from choose the attribute's width: 0x30 reads an int32 (from 0x35
                // qualifies), 0x40 reads nothing, and any other value reads one byte.
                if ((from & 0x70) == 0x30)
                {
                    attr = (int) this.source.readInt32();
                }
                else if ((from & 0x70) != 0x40)
                {
                    attr = (byte) this.source.read();
                }

                pointer = (byte) this.source.read();

                long ptArray[]      = null;
                int  ptArrayIndex   = 0;

                // The first id goes to myId and the rest go to ptArray: a count of 3 gives myId
                // and two array entries, while a count of 1 gives no array.
                if (pointer > 1)
                {
                    ptArray = new long[pointer - 1];
                }

                if (pointer>0) {
                    // Every id is a delta on lastId, so the ids of one record and of the following
                    // records build on each other.
                    this.lastId     += this.source.readInt64();
                    myId            = this.lastId;
                }

                for (byte b = 0; b < pointer-1; b++)
                {
                    this.lastId += this.source.readInt64();
                    ptArray[ptArrayIndex++] = this.lastId;
                }

                byte arraySize;
                arraySize   = (byte) this.source.read();
                byte arrayIndex = 0;

                // The low five bits of each condition's type byte choose how much payload to
                // consume; types above 0x12 consume none.
                while (arrayIndex < arraySize)
                {
                    // skips the condition payload, whose size depends on its type
                    switch ((int) (((byte) this.source.read()) & 0x1F))
                    {
                    case 0x00:    //one byte
                        this.source.read();

                        break;

                    // Type 0x01 consumes two single reads and one readInt32; type 0x0A consumes
                    // the same pattern twice.
                    case 0x01:
                        this.source.read();
                        this.source.read();
                        this.source.readInt32();

                        break;

                    case 0x02:
                        this.source.readInt32();

                        break;

                    case 0x03:    //one byte
                        this.source.read();

                        break;

                    case 0x04:    //two bytes
                        this.source.read();
                        this.source.read();

                        break;

                    case 0x05:    //two bytes
                        this.source.read();
                        this.source.read();

                        break;

                    case 0x06:    //one byte
                        this.source.read();

                        break;

                    case 0x07:    //one byte
                        this.source.read();

                        break;

                    case 0x08:    //one byte
                        this.source.read();

                        break;

                    case 0x09:    //two bytes
                        this.source.read();
                        this.source.read();

                        break;

                    case 0x0A:
                        this.source.read();
                        this.source.read();
                        this.source.readInt32();
                        this.source.read();
                        this.source.read();
                        this.source.readInt32();

                        break;

                    case 0x0B:    //two bytes
                        this.source.read();
                        this.source.read();

                        break;

                    case 0x0C:    //two bytes
                        this.source.read();
                        this.source.read();

                        break;

                    case 0x0D:    //four bytes
                        this.source.read();
                        this.source.read();
                        this.source.read();
                        this.source.read();

                        break;

                    case 0x0E:    //four bytes
                        this.source.read();
                        this.source.read();

                        this.source.read();
                        this.source.read();

                        break;

                    case 0x0F:    //two bytes
                        this.source.read();
                        this.source.read();

                        break;

                    case 0x10:  //Two bytes
                        this.source.read();
                        this.source.read();

                        break;

                    case 0x11://Two bytes
                        this.source.read();
                        this.source.read();

                        break;

                    case 0x12://Four bytes
                        this.source.read();
                        this.source.read();
                        this.source.read();
                        this.source.read();

                        break;
                    }

                    // Every condition ends with two readInt32 values whatever its type; the
                    // conditions are read only to advance the stream.
                    this.source.readInt32();
                    this.source.readInt32();

                    arrayIndex++;
                }

                // The conditions themselves are not kept; only whether any were present is passed
                // on.
                RoadRestriction edge = new RoadRestriction(from, to, attr, myId, ptArray, arraySize != 0);
                // If the constructor throws IllegalArgumentException, this slot stays null and the
                // loop goes on to the next record.
                this.state.restrictions[a] = edge;
            }
            catch (IllegalArgumentException err)
            {
                // an invalid restriction is skipped
            }
        }
    }

    /**
     * Reads linkClass and, when bit 0x10 is set, lanes, speedLimit and two big-endian shorts;
     * otherwise those four fields get fixed defaults and nothing more is read.
     */
    private void readEdgeFlags() throws EOFException, IOException
    {
        this.state.linkClass = (byte) this.source.read();

        if ((this.state.linkClass & 0x10) != 0)
        {
            this.state.lanes = (byte) this.source.read();
            this.state.speedLimit = (byte) this.source.read();
            this.state.maxLatitude = (short) (this.source.read() << 8);
            this.state.maxLatitude |= (short) this.source.read();
            this.state.minLatitude = (short) (this.source.read() << 8);
            this.state.minLatitude |= (short) this.source.read();
        }
        else
        {
            // As a byte, ~0x02 is 0xFD, which is -3.
            this.state.lanes = (byte) (~0x02);
            this.state.speedLimit = (byte) (~0x02);
            this.state.maxLatitude = 0;
            this.state.minLatitude = 0;
        }
    }

    /**
     * Same as readEdgeFlags, limited to lanes and speedLimit after linkClass.
     */
    private void readFlagsByte() throws EOFException, IOException
    {
        this.state.linkClass = (byte) this.source.read();

        if ((this.state.linkClass & 0x10) != 0)
        {
            this.state.lanes = (byte) this.source.read();
            this.state.speedLimit = (byte) this.source.read();
        }
        else
        {
            this.state.lanes = (byte) (~0x02);
            this.state.speedLimit = (byte) (~0x02);
        }
    }

    /**
     * Same as readEdgeFlags, limited to the two big-endian shorts after linkClass.
     */
    private void readFlagsShort() throws EOFException, IOException
    {
        this.state.linkClass = (byte) this.source.read();

        if ((this.state.linkClass & 0x10) != 0)
        {
            this.state.maxLatitude = (short) (this.source.read() << 8);
            this.state.maxLatitude |= (short) this.source.read();
            this.state.minLatitude = (short) (this.source.read() << 8);
            this.state.minLatitude |= (short) this.source.read();
        }
        else
        {
            this.state.maxLatitude = 0;
            this.state.minLatitude = 0;
        }
    }

    private void readDelta() throws EOFException, IOException
    {
        int z = (int) this.source.readInt32();
        this.source.readInt64();
        // Example: a leading int32 of 4 and a second int64 of 3 give viaCount 7; the first and
        // third int64 values are read only to keep the stream aligned.
        this.state.viaCount = z + (int) this.source.readInt64();
        this.source.readInt64();
    }

    /**
     * Reads the delta encoded geometry of the current edge from the source
     * stream into the current edge data.
     *
     * @see RoadNetworkData
     * @throws IOException from source read functions
     * @throws EOFException from source read funtions if exausted stream before
     * reading all required data
     */
    private void readPoints() throws EOFException, IOException
    {
        this.state.signCount = (int) this.source.readInt32();

        // The arrays only grow, so entries beyond signCount may hold an earlier edge's points and
        // must not be read.
        if (this.state.signCount > this.state.nodes_y.length)               // reallocation needed! 
        {
            this.state.nodes_y  = new int[this.state.signCount];
            this.state.links_x  = new int[this.state.signCount];
        }

        // The first point is a delta from the previous geometry edge's last point, and each later
        // point from the point before it. Example: previous (100, 50) with deltas (2, -1) and (3,
        // 0) gives (102, 49) and (105, 49).
        this.state.links_x[0] = this.prevX + (int) this.source.readInt64();
        this.state.nodes_y[0] = this.prevY + (int) this.source.readInt64();

        for (int a = 1; a < this.state.signCount; a++)
        {
            this.state.links_x[a] = this.state.links_x[a - 1] + (int) this.source.readInt64();
            this.state.nodes_y[a] = this.state.nodes_y[a - 1] + (int) this.source.readInt64();
        }

        // The last point becomes the base for the next edge that carries geometry.
        this.prevX = this.state.links_x[(int)this.state.signCount - 1];
        this.prevY = this.state.nodes_y[(int)this.state.signCount - 1];
    }

    /**
     * Reads edgeCount and, only when it is non-zero, the other header fields selected by the
     * settings flags; the order of the flag checks fixes the header layout.
     */
    private void readHeader() throws EOFException, IOException
    {
        this.edgeCount = (int) this.source.readInt32();

        if (this.edgeCount == 0)
        {
            return;                               //header ok, no edges
        }

        this.lastIndex      = (int) this.source.readInt32();
        this.decodedCount   = (int) this.source.readInt32();

        // Sizes the itinerary to the header's decodedCount, under the same conditions decodeEdges
        // uses before calling applyOrdering.
        if (this.decodedCount != 0 && this.cache.readValueDelta == true && this.model != null)
        {
            this.model.setMaxSize(this.decodedCount);
        }

        if (this.cache.readAttrH == true)
        {
            this.attrH = (int) this.source.readInt32();
            // The two values after attrH, and likewise after attrS, are read only to advance the
            // stream.
            this.source.readInt32();
            this.source.readInt32();
        }

        if (this.cache.readAttrS == true)
        {
            this.attrS = (int) this.source.readInt32();
            this.source.readInt32();
            this.source.readInt32();
        }

        if (this.cache.readAttrT == true)
        {
            this.attrT = (int) this.source.readInt32();
        }

        if (this.cache.readBox == true)
        {
            this.offsetX = (int) this.source.readInt32();
            this.sizeX   = (int) this.source.readInt32();
            this.posX    = (int) this.source.readInt32();
            this.sizeY   = (int) this.source.readInt32();
            this.posY    = (int) this.source.readInt32();
            this.sizeZ   = (int) this.source.readInt32();
            this.posZ    = (int) this.source.readInt32();
        }

        if (this.cache.readBounds == true)
        {
            // Read in the order left, upper, right, lower, each truncated to int, then passed in
            // the order left, right, upper, lower.
            int left    = (int) this.source.readInt64();
            int upper   = (int) this.source.readInt64();
            int right   = (int) this.source.readInt64();
            int lower   = (int) this.source.readInt64();

            this.box = new GeodesicBoundingBox(left, right, upper, lower);
        }
    }

    /**
     * Reads the delta encoded poi and restriction counters of the current edge
     * from the source stream into the current edge data.
     *
     * @see RoadNetworkData
     * @throws IOException from source read functions
     * @throws EOFException from source read funtions if exausted stream before
     * reading all required data
     */
    private void readOffsets() throws EOFException, IOException
    {
        // Both old counters are taken before either is overwritten, because each new value is
        // built from a value the other assignment replaces.
        int poi             = this.state.poiCount;
        int restrictions    = this.state.restrictionCount;
        this.state.poiCount         = (int) this.source.readInt64() + restrictions;
        this.state.restrictionCount  = (int) this.source.readInt64() + poi;
    }

    /**
     * Reads a count of entries, each holding a delta value, an extra-string count, a leading
     * string appended only when non-empty, and that many further strings.
     */
    private void readStrings() throws EOFException, IOException
    {
        int n = (int) this.source.readInt32();

        // Cleared first, so an edge with a zero count ends up with null, not the previous edge's
        // entries.
        this.state.edges = null;

        if (n != 0)
        {
            this.state.edges = new TimedNmeaLine[n];
            String tmp;

            for (int a = 0; a < n; ++a)
            {
                // Example: deltas 10 then 5 give values 10 and 15, and the running value carries
                // on into the next edge.
                this.lastValue += this.source.readInt64();
                int size       = (int) this.source.readInt32();
                CharVector ch  = new CharVector(100);

                if ((tmp = this.source.readString()).length() > 0)
                {
                    ch.appendString(tmp);
                }

                for (int b = 0; b < size; ++b)
                {
                    ch.appendString(this.source.readString());
                }

                // The extra-string count is cast to byte, so only its low 8 bits are passed on.
                this.state.edges[a] = new TimedNmeaLine(this.lastValue, ch,(byte) size, this.queue);
            }
        }
    }

    /**
     * Places the current edge in the itinerary. Each entry is the store index shifted left once,
     * with the low bit set when the edge is taken in END_START direction.
     */
    private void applyOrdering() throws ImportException
    {
        EndpointMode cmp = EndpointMode.START_END;

        // An edge whose position delta is zero is not placed; only the fullness check below runs.
        if (this.valueDelta != 0)
        {
            if (this.decodedCount == 1)
            {
                // Example: lastResult 7 gives 14; if the cost from the start copy is 30 and from
                // the end is 20, the entry becomes 15.
                int x = this.lastResult << 1;

                if (this.workspace == null)
                {
                    this.workspace = new RoutePath();
                }

                if (this.queue.computeCost(x, this.model.copyStart(), this.workspace) > this.queue.computeCost(x, this.model.getEnd(), this.workspace))
                {
                    x |= 1;
                }

                this.model.insert(x);
                this.model.setStart(this.model.copyStart());
                this.model.setEnd(this.model.getEnd());
            }
            else
            {
                // The array is created at the first multi-edge placement; since decodedCount is
                // above 1 here, it has at least two slots, which the start check below relies on.
                if (this.edgeOrder == null)
                {
                    this.edgeOrder = new int[this.decodedCount];

                    for (int a = 0; a < this.edgeOrder.length; ++a)
                    {
                        this.edgeOrder[a] = -1;
                    }
                }

                // deltaSum must be a valid 1-based position; 0 or anything above decodedCount
                // raises ImportException before any slot is written.
                if (this.deltaSum < 1 || this.deltaSum > this.edgeOrder.length)
                {
                    throw new ImportException("itinerary position out of range");
                }

                // Edges may arrive out of itinerary order; each one is parked in its slot until
                // the chain reaches it.
                this.edgeOrder[this.deltaSum - 1] = this.lastResult;

                int start = this.deltaSum - 1;

                if (!this.started)
                {
                    // Chaining can start only once positions 1 and 2 are both present. The first
                    // edge's direction comes from comparing its getDistance and getPriority
                    // against the second edge's.
                    if (this.edgeOrder[0] != -1 && this.edgeOrder[1] != -1)
                    {
                        int b = this.edgeOrder[0];
                        int c = this.edgeOrder[1];

                        if (this.queue.getDistance(b) == this.queue.getPriority(c))
                        {
                            cmp = EndpointMode.START_END;
                        }
                        else if (this.queue.getDistance(b) == this.queue.getDistance(c))
                        {
                            cmp = EndpointMode.START_END;
                        }
                        else if (this.queue.getPriority(b) == this.queue.getPriority(c))
                        {
                            cmp = EndpointMode.END_START;
                        }
                        else if (this.queue.getPriority(b) == this.queue.getDistance(c))
                        {
                            cmp = EndpointMode.END_START;
                        }
                        else
                        {
                            System.out.println("WARNING!! edges 0 and 1 not connected in itin) !!");
                            // Returns with started still false, so a later call retries the first
                            // pair.
                            return;
                        }

                        // Example: index 9 gives 18 for START_END and 19 for END_START.
                        int d = (cmp.equals(EndpointMode.START_END)) ? b << 1 : (b << 1) | 1;

                        this.model.insert(d);
                        this.started    = true;
                        this.stage      = 1;
                        // Sets start equal to stage, so the chain below continues right away from
                        // slot 1.
                        start           = 1;
                    }

                    this.model.setStart(this.model.copyStart());
                }

                // Chaining runs only when the current edge fills the slot right after the chain.
                // Example: positions 1, 2, 4, 3 chain slots 0 and 1, park slot 3, then chain slots
                // 2 and 3 when position 3 arrives.
                if (this.started && start == this.stage)
                {
                    int b = start;

                    // Stops at the first empty slot, with stage then set to it.
                    while (b < this.edgeOrder.length && this.edgeOrder[b] != -1)
                    {
                        int c = this.edgeOrder[b];
                        int f = this.edgeOrder[b - 1];

                        // The direction of edge c follows from which of its values equals one of
                        // the previous edge f's values; the checks are tried in this order and the
                        // first match decides.
                        if (this.queue.getPriority(c) == this.queue.getPriority(f))
                        {
                            cmp = EndpointMode.START_END;
                        }
                        else if (this.queue.getPriority(c) == this.queue.getDistance(f))
                        {
                            cmp = EndpointMode.START_END;
                        }
                        else if (this.queue.getDistance(c) == this.queue.getPriority(f))
                        {
                            cmp = EndpointMode.END_START;
                        }
                        else if (this.queue.getDistance(c) == this.queue.getDistance(f))
                        {
                            cmp = EndpointMode.END_START;
                        }
                        else    // stops at a segment not connected to the previous one
                        {
                            return;
                        }

                        int d = (cmp.equals(EndpointMode.START_END)) ? c << 1 : (c << 1) | 1;

                        this.model.insert(d);
                        b++;
                    }

                    this.stage = b;
                }
            }
        }

        // The end is set only once the itinerary reports itself full.
        if (this.model.isFull())
        {
            this.model.setEnd(this.model.getEnd());
        }
    }
}
