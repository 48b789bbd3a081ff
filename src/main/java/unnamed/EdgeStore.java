/*
 * Stores road edges column by column: each optional per-edge vector gets one entry per edge from
 * addEdge, but only when the active RouteSettings enables that column, so an edge's index is its
 * position in every column. The columns are allocated by beginSession (or back-filled by
 * beginUpdate), which must run before addEdge or updateEdge because both read the session
 * features. Geometry is delta-encoded into one compressed stream, with a per-edge base corner and
 * offset that the fill/build readers decode. Edge bounding boxes also go into a six-layer QuadTree
 * that findRoutes, collectRoutes and buildEdgeChain query. Many public methods take a directed
 * index where bit 0 picks the direction and index >> 1 is the edge, and most accessors fall back
 * to a fixed default (-1, 0, 1, "" or null) when a column is missing or a lookup throws.
 */
package unnamed;

/**
 * Most readers are synchronized, but the unsynchronized flag tests only reach the columns through
 * synchronized getters; accept is the exception and moves scratchReader directly.
 */
public final class EdgeStore
	extends RouteFilter
{
	/**
	 * Maps each edge's version id to its dense index; it is only created when the first fresh
	 * session enables idIndex, yet toString, getEdge, indexOfEdgeId and updateEdge dereference it
	 * without a null check.
	 */
	private LongHashSet idIndex;
	/**
	 * One byte per edge taken from edge.roadClass; isPassable, isClosed and isBlocked test bits 1,
	 * 2 and 4.
	 */
	private ByteVector accessFlags;
	/**
	 * Holds the packed heading sectors written by addEdge (start sector in the low nibble, end
	 * sector in the high nibble), read back through getFlagIndexB by getTurnType.
	 */
	private ByteVector laneCountData;
	/**
	 * edge.linkClass per edge: the low three bits give both the QuadTree layer and getLanes minus
	 * one, while bits 8, 16, 32, 64 and 128 are tested by isFerry, hasFlagBit4, isSlippery,
	 * isRoundabout and isToll.
	 */
	private ByteVector flagsData;
	/**
	 * edge.surfaceType per edge; bit 128 is the mark that markEdge can clear when a duplicate edge
	 * arrives.
	 */
	private ByteVector edgeFlags;
	/**
	 * Speed factor bytes decoded by applySpeedFactor; -3 is written when an edge supplies none,
	 * which reads as unsigned 253 and leaves the base value unchanged.
	 */
	private ByteVector speedForwardData;
	private ByteVector speedBackwardData;
	private ByteVector ruleData;
	private ByteVector turnData;
	private ByteVector widthData;
	/**
	 * edge.urbanFlag per edge; isHazardous tests bit 128.
	 */
	private ByteVector classData;
	private ByteVector tollData;
	/**
	 * edge.oneWayFlag per edge, read through getAttributeValue by isOneWay, isNoTrucks, isHighway,
	 * isTunnel, isNoThrough, isWrongWay, isRestricted and isPrivate (bits 1 to 128).
	 */
	private ByteVector restrictionData;
	/**
	 * The three string pools are filled from edge.nodes, edge.sites and edge.links; the triple
	 * vectors store pool offsets into them, and the readers fetch stringAt two positions past such
	 * an offset.
	 */
	private CharVector nameStrings;
	private CharVector roadNameStrings;
	public CharVector streetNameStrings;
	/**
	 * Per edge: signed width, signed height, unsigned point count, then one signed X and Y delta
	 * per point, with the first delta taken from the (baseX, baseY) corner.
	 */
	private CompressedIntVector geometryCoder;
	/**
	 * session is what addEdge and updateEdge obey; importSession keeps the features of the first
	 * fresh session so that later beginSession calls append to the same set of columns.
	 */
	private RouteSettings session;
	private RouteSettings importSession;
	/**
	 * Union of session boxes, or of every added edge's box when no session box was given.
	 */
	private GeodesicBoundingBox bounds;
	private AdjacencyGraph adjacencyIndex;
	/**
	 * Maps the endpoint keys edge.poiCount and edge.restrictionCount to the node slots used by
	 * adjacencyIndex.
	 */
	private IntKeyIndex edgeIdLookup;
	/**
	 * Start of each edge's run in edgeObjects; a run ends at the next edge's start, or at
	 * edgeObjects.size for the last edge.
	 */
	private IntVector edgeOffsets;
	/**
	 * Node slot of edge.restrictionCount per edge (backwardIds holds edge.poiCount's slot);
	 * getDistance and getPriority return these slots, and findNeighbours picks one of them by
	 * direction.
	 */
	private IntVector forwardIds;
	private IntVector backwardIds;
	private IntVector baseX;
	private IntVector baseY;
	/**
	 * Position in geometryCoder where each edge's record begins; every geometry reader seeks there
	 * first.
	 */
	private IntVector geometryOffsets;
	private IntVector areaNameIndices;
	/**
	 * Per edge, a slot in the three parallel triple vectors below; edges that share names share a
	 * slot, so those vectors can be shorter than the edge count.
	 */
	private IntVector edgeNameStarts;
	private IntVector roadNumberIndices;
	private IntVector streetNameIndices;
	/**
	 * For every edge offered in the current session, in order, the global index it received (or
	 * the existing index for a duplicate id); name back-deltas count backwards through it.
	 */
	private IntVector sessionIndex;
	private IntVector edgeRefStarts;
	private PVector edgeObjects;
	private PVector edgeRefs;
	/**
	 * Has six layers, one per value of linkClass & 7 that fits; beginSession creates it only when
	 * a bounding box is supplied.
	 */
	private QuadTree geometryTree;
	/**
	 * Per-edge revision ints, which getWidthValue decodes with decodeDistance as the edge length.
	 */
	private IntVector pointData;
	/**
	 * heightData takes edge.minLatitude and heightBase edge.maxLatitude; getEdgeValue reads one or
	 * the other by direction bit.
	 */
	private ShortVector heightData;
	private ShortVector heightBase;
	/**
	 * Encoded shorts decoded by decodeSpeed (costs) and decodeLaneCount (times).
	 */
	private ShortVector costForward;
	private ShortVector costBackward;
	private ShortVector timeForward;
	private ShortVector timeBackward;
	/**
	 * True once a session has supplied a bounding box; addEdge then stops folding per-edge boxes
	 * into bounds.
	 */
	private boolean sessionOpen;
	/**
	 * Stays true until endSession runs with at least one edge stored; while true, beginSession
	 * allocates columns from scratch.
	 */
	private boolean fresh;
	private boolean sessionActive;
	/**
	 * Sum of edgeAdd over all sessions, used as the starting size of columns that are created
	 * later.
	 */
	private int totalCapacity;
	/**
	 * Read cursor into geometryCoder shared by readBounds, fillBounds, accept, buildGeometry and
	 * buildPoints; the fill* methods use offsetReader instead, so callers must not interleave uses
	 * across threads.
	 */
	private IntKey scratchReader = new IntKey();
	private final int maxEdgeCount;
	private int edgeCount;
	private int totalLength;
	private GeodesicBoundingBox boundsA;
	private IntKey offsetReader;
	/**
	 * Scratch objects shared by addEdge, the geometry readers and the route searches; their
	 * contents are only valid until the next call that reuses them.
	 */
	private GeoPoint tmpPointA;
	private GeoPoint tmpPointB;
	private GeodesicBoundingBox tmpBounds;
	private RoutePath tmpPoints;

	public EdgeStore(int maxEdgeCount)
	{
		new GeoPoint();
		new IntKeyIndex(101, 500);
		this.offsetReader = new IntKey();
		this.tmpPointA = new GeoPoint();
		this.tmpPointB = new GeoPoint();
		this.tmpBounds = new GeodesicBoundingBox();
		this.tmpPoints = new RoutePath();
		this.totalCapacity = 0;
		this.edgeCount = 0;
		this.totalLength = 0;
		this.fresh = true;
		this.sessionActive = false;
		this.sessionOpen = false;
		this.maxEdgeCount = maxEdgeCount;
		// Zero-capacity placeholders; a fresh session with adjacency enabled replaces edgeIdLookup
		// with one sized by totalCapacity.
		this.edgeIdLookup = new IntKeyIndex(this.totalCapacity, this.totalCapacity);
		this.adjacencyIndex = new AdjacencyGraph(this.totalCapacity);
	}

	/**
	 * Because findRoutes returns candidates sorted by distance and cut at the radius, the first
	 * element is the nearest; null means nothing lay within the radius.
	 */
	public final RoutePosition findFirst(GeoPoint point, Distance radius, Angle heading)
		throws IllegalArgumentException
	{
		RoutePosition[] items = this.findRoutes(point, radius, heading);
		if (items.length == 0)
			return null;
		return items[0];
	}

	/**
	 * Clears bit 128 of the stored surface byte when an incoming duplicate lacks it, and never
	 * sets it, so the mark survives only if every copy of the edge carried it.
	 */
	private void markEdge(RoadNetworkData record, int idx)
	{
		int flags;
		if ((flags = this.getEdgeFlags(idx)) != -1)
			if ((flags & 128) != 0)
				if ((record.surfaceType & 128) == 0)
					this.edgeFlags.set(idx, (byte) (flags & ~128));
	}

	public final boolean isMarked(int edgeIndex)
	{
		int flags;
		if ((flags = this.getEdgeFlags(edgeIndex)) == -1)
			return false;
		if ((flags & 128) != 0)
			return true;
		return false;
	}

	/**
	 * Any failure, including a missing idIndex or an index out of range, gives -1.
	 */
	public final synchronized long getEdgeId(int index)
	{
		try
		{
			return this.idIndex.keyAt(index);
		}
		catch (Exception error)
		{
			return -1;
		}
	}

	/**
	 * Returns the edge's forward node slot, or 0 when adjacency was not stored or the index is out
	 * of range.
	 */
	public final synchronized int getDistance(int edgeIndex)
	{
		try
		{
			return this.forwardIds == null ? 0 : this.forwardIds.get(edgeIndex);
		}
		catch (Exception error)
		{
			return 0;
		}
	}

	public final int indexOfEdgeId(long id)
	{
		return this.idIndex.indexOf(id);
	}

	public final synchronized int getEdgeCount()
	{
		return this.edgeCount;
	}

	public final int getNameCount()
	{
		if (this.streetNameIndices != null)
			return this.streetNameIndices.size;
		return 0;
	}

	public final synchronized int getPriority(int index)
	{
		try
		{
			return this.backwardIds == null ? 0 : this.backwardIds.get(index);
		}
		catch (Exception error)
		{
			return 0;
		}
	}

	/**
	 * Appends one edge to every column the session enables and returns its new index, or -1 when
	 * the version id is already stored; beginSession must have run first.
	 */
	public final synchronized int addEdge(RoadNetworkData edge)
		throws ImportException
	{
		int edgeIndex1;
		int edgeIndex2;
		try
		{
			// Without an id index every edge is new; with one, a false result from add marks a
			// duplicate, whose existing index still goes into sessionIndex so later back-deltas
			// count it, and the method returns before any column grows or edgeCount changes.
			if (!this.session.idIndex)
				this.sessionIndex.add(this.edgeCount);
			else if (!this.idIndex.add(edge.version))
				{
					edgeIndex1 = this.idIndex.indexOf(edge.version);
					this.sessionIndex.add(edgeIndex1);
					this.markEdge(edge, edgeIndex1);
					return -1;
				}
				else
					this.sessionIndex.add(this.edgeCount);
			// The start offset is recorded before the objects are appended, which is what lets
			// getObjects and fillObjects find each edge's range.
			if (this.session.edgeObjects)
			{
				this.edgeOffsets.add(this.edgeObjects.size);
				if (edge.restrictions != null)
				{
					int k1 = 0;
					while ((k1 < edge.restrictions.length))
					{
						this.edgeObjects.add(edge.restrictions[k1]);
						k1++;
					}
				}
			}
			if (this.session.edgeRefs)
			{
				this.edgeRefStarts.add(this.edgeRefs.size);
				if (edge.edges != null)
				{
					int k1 = 0;
					while ((k1 < edge.edges.length))
					{
						this.edgeRefs.add(edge.edges[k1]);
						k1++;
					}
				}
			}
			if (this.session.classes)
				this.classData.add(edge.urbanFlag);
			if (this.session.accessFlags)
				this.accessFlags.add(edge.roadClass);
			// geometryCount is a back-delta for the whole name triple: zero builds a new triple,
			// where each of linkCount, regionCount and cityCount either copies a component from an
			// earlier edge or appends a new string.
			if (this.session.names)
				if (edge.geometryCount == 0)
				{
					// The new triple's slot equals the current size of the triple vectors, since
					// each of the three grows by exactly one below.
					int i2 = this.areaNameIndices.size;
					this.edgeNameStarts.add(i2);
					// sessionIndex.size - 1 is this edge, so a delta d picks the edge d entries
					// earlier; with sessionIndex [10, 11, 12] and linkCount 2 the area index is
					// copied from edge 10's triple. A negative delta passes the range test and is
					// rejected by the throw.
					if ((edge.linkCount != 0) && (edge.linkCount < this.edgeNameStarts.size))
					{
						if (edge.linkCount < 0)
							throw (new ImportException(("AreaNameBackwardDeltaForTriple cannot be negative value = " + edge.linkCount + ")")));
						this.areaNameIndices.add(this.areaNameIndices.get(this.edgeNameStarts.get(this.sessionIndex.get((this.sessionIndex.size - 1) - edge.linkCount))));
					}
					else
					{
						// The new string's offset is the pool size before appending.
						this.areaNameIndices.add(this.nameStrings.size);
						this.nameStrings.appendAll(edge.nodes);
					}
					if ((edge.regionCount != 0) && (edge.regionCount < this.edgeNameStarts.size))
					{
						if (edge.regionCount < 0)
							throw (new ImportException(("StreetNameBackwardDeltaForTriple cannot be negative value = " + edge.regionCount + ")")));
						this.streetNameIndices.add(this.streetNameIndices.get(this.edgeNameStarts.get(this.sessionIndex.get((this.sessionIndex.size - 1) - edge.regionCount))));
					}
					else
					{
						this.streetNameIndices.add(this.streetNameStrings.size);
						this.streetNameStrings.appendAll(edge.sites);
					}
					if ((edge.cityCount != 0) && (edge.cityCount < this.edgeNameStarts.size))
					{
						if (edge.cityCount < 0)
							throw (new ImportException(("RoadNumberBackwardDeltaForTriple cannot be negative value = " + edge.cityCount + ")")));
						this.roadNumberIndices.add(this.roadNumberIndices.get(this.edgeNameStarts.get(this.sessionIndex.get((this.sessionIndex.size - 1) - edge.cityCount))));
					}
					else
					{
						this.roadNumberIndices.add(this.roadNameStrings.size);
						this.roadNameStrings.appendAll(edge.links);
					}
				}
				else
				{
					// A non-zero back-delta reuses the earlier edge's whole triple slot, so no
					// triple vector grows.
					if (edge.geometryCount < 0)
						throw (new ImportException(("NameTriple backward delta cannot be negative (value = " + edge.geometryCount + ")")));
					this.edgeNameStarts.add(this.edgeNameStarts.get(this.sessionIndex.get((this.sessionIndex.size - 1) - edge.geometryCount)));
				}
			if (this.session.flags || this.session.speedForward || this.session.speedBackward || this.session.speeds)
				this.flagsData.add(edge.linkClass);
			// Factors are stored as given when the session asks for them or when linkClass bit 16
			// is set; otherwise both directions get the neutral -3.
			if (this.session.speedFactors || this.session.speedForward || this.session.speedBackward)
			{
				if (this.session.speedFactors || ((edge.linkClass & 16) != 0))
				{
					this.speedBackwardData.add(edge.lanes);
					this.speedForwardData.add(edge.speedLimit);
				}
				else
				{
					this.speedBackwardData.add(((byte) -3));
					this.speedForwardData.add(((byte) -3));
				}
			}
			// Heights follow the same rule as the factors, with 0 written when they are not kept.
			if (this.session.heights || this.session.speedForward || this.session.speeds)
			{
				if (this.session.heights || ((edge.linkClass & 16) != 0))
				{
					this.heightBase.add(edge.maxLatitude);
					this.heightData.add(edge.minLatitude);
				}
				else
				{
					this.heightBase.add(((short) 0));
					this.heightData.add(((short) 0));
				}
			}
			if (this.session.turns)
				this.turnData.add(edge.ferryCode);
			if (this.session.rules)
				this.ruleData.add(edge.speedLimit);
			// The bounding box is computed first because the record stores the min corner as base
			// and the extent in front of the points; point 0 is read even when signCount is 0.
			if (this.session.geometry)
			{
				int maxX = edge.links_x[0];
				int maxY = edge.nodes_y[0];
				int minX = edge.links_x[0];
				int minY = edge.nodes_y[0];
				int idx = 1;
				while ((idx < edge.signCount))
				{
					int xval = edge.links_x[idx];
					int yval = edge.nodes_y[idx];
					if (xval > maxX)
						maxX = xval;
					if (yval > maxY)
						maxY = yval;
					if (xval < minX)
						minX = xval;
					if (yval < minY)
						minY = yval;
					idx++;
				}
				this.baseX.add(minX);
				this.baseY.add(minY);
				// The offset is taken before writing so the readers can seek straight to this
				// record.
				this.geometryOffsets.add(this.geometryCoder.size());
				this.geometryCoder.writeSigned(maxX - minX);
				this.geometryCoder.writeSigned(maxY - minY);
				int pointCount = edge.signCount;
				this.geometryCoder.writeUnsigned(pointCount);
				// Deltas start from the min corner, so the first delta is never negative; points
				// (5,7),(3,9) give base (3,7), then 2, 2, count 2, then deltas (2,0) and (-2,2).
				int prevX = minX;
				int prevY = minY;
				idx = 0;
				while ((idx < pointCount))
				{
					int xval = edge.links_x[idx];
					this.geometryCoder.writeSigned(xval - prevX);
					prevX = xval;
					int yval = edge.nodes_y[idx];
					this.geometryCoder.writeSigned(yval - prevY);
					prevY = yval;
					idx++;
				}
				// With a session box already in bounds, per-edge unions are skipped.
				if (!this.sessionOpen)
				{
					if (this.boundsA == null)
						this.boundsA = new GeodesicBoundingBox(minX, minY, maxX, maxY);
					else
						this.boundsA.setBounds(minX, minY, maxX, maxY);
					if (this.bounds == null)
						this.bounds = new GeodesicBoundingBox(this.boundsA);
					else
						GeodesicBoundingBox.union(this.bounds, this.boundsA);
				}
				// Headings: course from the first point to the second, and from the last point
				// back to the one before it (or the first course plus 180 for a two-point edge);
				// negatives are lifted by 360 and divided into 22.5-degree sectors, so 100 degrees
				// gives 200 / 45 = sector 4.
				if (edge.signCount >= 2)
				{
					this.tmpPointA.longitude = 0;
					this.tmpPointA.latitude = edge.nodes_y[0];
					int rawAngle0;
					int rawAngle1;
					int angle0;
					int angle1;
					int nibbleA;
					int nibbleB;
					int packedValue;
					int zoneOffset = this.tmpPointA.getZoneWidth();
					this.tmpPointA.longitude = edge.links_x[0];
					this.tmpPointA.latitude = edge.nodes_y[0];
					this.tmpPointB.longitude = edge.links_x[1];
					this.tmpPointB.latitude = edge.nodes_y[1];
					rawAngle0 = this.tmpPointA.computeCourse(this.tmpPointB, zoneOffset);
					if (edge.signCount == 2)
						rawAngle1 = (rawAngle0 + 180);
					else
					{
						this.tmpPointA.longitude = edge.links_x[edge.signCount - 1];
						this.tmpPointA.latitude = edge.nodes_y[edge.signCount - 1];
						this.tmpPointB.longitude = edge.links_x[edge.signCount - 2];
						this.tmpPointB.latitude = edge.nodes_y[edge.signCount - 2];
						rawAngle1 = this.tmpPointA.computeCourse(this.tmpPointB, zoneOffset);
					}
					angle0 = rawAngle0;
					if (angle0 < 0)
						angle0 = (angle0 + 360);
					angle1 = rawAngle1;
					if (angle1 < 0)
						angle1 = (angle1 + 360);
					// start and end headings packed as two 4-bit sectors
					nibbleA = ((angle0 * 2) / 45);
					nibbleB = ((angle1 * 2) / 45);
					packedValue = (nibbleA | (nibbleB << 4));
					this.laneCountData.add(((byte) packedValue));
				}
				else
					this.laneCountData.add(((byte) 0));
			}
			if (this.session.surfaces)
				this.edgeFlags.add(edge.surfaceType);
			if (this.session.revision)
				this.pointData.add(edge.revision);
			if (this.session.tunnels)
				this.widthData.add(edge.tunnelCode);
			// Both endpoint keys are inserted before their slots are read, so indexOf finds them
			// whether or not they were seen before; the edge is then linked in the adjacency graph
			// between the two slots.
			if (this.session.adjacency)
			{
				this.edgeIdLookup.insert(edge.poiCount, false);
				this.edgeIdLookup.insert(edge.restrictionCount, false);
				int edgeSlot = this.edgeIdLookup.indexOf(edge.poiCount);
				int nodeSlot = this.edgeIdLookup.indexOf(edge.restrictionCount);
				this.adjacencyIndex.addEdge(edgeSlot, nodeSlot);
				this.backwardIds.add(edgeSlot);
				this.forwardIds.add(nodeSlot);
			}
			if (this.session.tolls)
				this.tollData.add(edge.bridgeFlag);
			if (this.session.restrictions)
				this.restrictionData.add(edge.oneWayFlag);
			if (this.session.costs)
			{
				this.costBackward.add(edge.backwardCost);
				this.costForward.add(edge.minLongitude);
			}
			if (this.session.times)
			{
				this.timeBackward.add(edge.reserved);
				this.timeForward.add(edge.maxLongitude);
			}
			// Uses the low three bits of linkClass as the tree layer when flags are stored,
			// otherwise layer 0. Only layers that exist in the tree receive the edge.
			edgeIndex2 = (!this.session.flags && !this.session.speedForward && !this.session.speedBackward && !this.session.speeds ? 0 : edge.linkClass & 7);
			// updateTurnInfo inserts under the current edgeCount, which is this edge's index
			// because the increment comes after.
			if (this.session.geometry && (this.geometryTree != null))
				if (edgeIndex2 < this.geometryTree.size())
					this.updateTurnInfo(edgeIndex2, edge);
			this.edgeCount++;
		}
		catch (Exception error)
		{
			System.out.println(("Exception in EdgeStore.addEdge() :\n" + error));
			throw new ImportException(error.getMessage());
		}
		return this.edgeCount - 1;
	}

	/**
	 * Ends the session. While the store is still empty it stays fresh; otherwise the per-session
	 * index is dropped, which makes name back-references unusable from here on.
	 */
	public final synchronized void endSession()
	{
		// sessionActive is cleared before the empty check, so an empty session can be closed and a
		// new one begun while the store stays fresh.
		this.sessionActive = false;
		if (this.edgeCount == 0)
			return;
		this.sessionOpen = false;
		this.fresh = false;
		this.sessionIndex = null;
	}

	/**
	 * Groups the given edge indices into buckets: one bucket per distinct streetNameIndices value,
	 * then one per distinct roadNumberIndices value for edges with no street value; edges with
	 * neither, or out of range, go nowhere, and the three name vectors must all exist or nothing
	 * happens.
	 */
	public final synchronized void reorderEdges(IntVector indices, PVector buckets)
	{
		if ((this.streetNameIndices != null) && (this.edgeNameStarts != null) && (this.roadNumberIndices != null))
		{
			int totalEdges = this.edgeNameStarts.size;
			int batchFactor = 10;
			// For ten or more indices the key indexes are presized to a tenth of the input.
			if (indices.size < 10)
				batchFactor = 1;
			IntKeyIndex areaIndex = new IntKeyIndex((indices.size / batchFactor), 10);
			IntVector areaCounts = new IntVector();
			IntKeyIndex roadIndex = new IntKeyIndex((indices.size / batchFactor), 10);
			IntVector roadCounts = new IntVector();
			// Per input entry: a value of 0 or more is an area bucket, a negative value is -1 -
			// roadKey, and Integer.MAX_VALUE means no bucket.
			int[] mappedKeys = new int[indices.size];
			int ii = 0;
			while ((ii < indices.size))
			{
				int edgeIdx = indices.get(ii);
				int mappedValue = 2147483647;
				if ((edgeIdx >= 0) && (edgeIdx < totalEdges))
				{
					int streetIndex = this.streetNameIndices.get(this.edgeNameStarts.get(edgeIdx));
					if (streetIndex != -1)
					{
						// The code treats -1 from insert as a newly added key whose position is
						// the last one, and any other result as the existing key's position.
						int areaKey = areaIndex.insert(streetIndex, true);
						if (areaKey == -1)
						{
							areaKey = (areaIndex.size - 1);
							areaCounts.add(1);
							mappedValue = areaKey;
						}
						else
						{
							areaCounts.set(areaKey, (areaCounts.get(areaKey) + 1));
							mappedValue = areaKey;
						}
					}
					else
					{
						if (this.roadNumberIndices.get(this.edgeNameStarts.get(edgeIdx)) == -1)
						{
							// entry lands in no bucket
							mappedKeys[ii] = mappedValue;
							ii++;
							continue;
						}
						int roadKey = roadIndex.insert(this.roadNumberIndices.get(this.edgeNameStarts.get(edgeIdx)), true);
						if (roadKey == -1)
						{
							roadKey = (roadIndex.size - 1);
							roadCounts.add(1);
							mappedValue = (-1 - roadKey);
						}
						else
						{
							roadCounts.set(roadKey, (roadCounts.get(roadKey) + 1));
							mappedValue = (-1 - roadKey);
						}
					}
				}
				mappedKeys[ii] = mappedValue;
				ii++;
			}
			// Area buckets come first and road buckets after them, each created with its counted
			// size as the constructor argument.
			buckets.reset(areaCounts.size + roadCounts.size);
			int bi = 0;
			while ((bi < areaCounts.size))
			{
				buckets.add(new IntVector(areaCounts.get(bi)));
				bi++;
			}
			bi = 0;
			while ((bi < roadCounts.size))
			{
				buckets.add(new IntVector(roadCounts.get(bi)));
				bi++;
			}
			bi = 0;
			while ((bi < mappedKeys.length))
			{
				int key = mappedKeys[bi];
				if (key != 2147483647)
					((IntVector) buckets.get((key >= 0 ? key : (areaCounts.size - 1 - key)))).add(indices.get(bi));
				bi++;
			}
		}
	}

	/**
	 * Unlike findRoutes, candidates are first filtered by RoutePosition.computeSide (a null result
	 * drops the edge) and given its offset and mode; out is cleared only when the spatial query
	 * finds nothing, otherwise results are added to it.
	 */
	public final void collectRoutes(GeoPoint origin, int radius, Angle heading, RoutePositionPool out)
		throws IllegalArgumentException
	{
		EdgeHandle[] refs;
		GeodesicBoundingBox queryBounds;
		IntValue headingOffset;
		queryBounds = new GeodesicBoundingBox(origin, radius);
		if (((refs = this.findEdgeIds(queryBounds)) == null) || (refs.length == 0))
		{
			out.clear();
			return;
		}
		PVector matches = new PVector();
		int rr = 0;
		while ((rr < refs.length))
		{
			RoutePosition candidate = new RoutePosition(refs[rr], 0, EndpointMode.UNDEFINED);
			int storedOffset = 0;
			headingOffset = new IntValue();
			EndpointMode modeResult;
			if ((modeResult = RoutePosition.computeSide(candidate, origin, heading, headingOffset, true)) != null)
			{
				candidate.setOffset(headingOffset.value);
				candidate.setMode(modeResult);
				matches.add(candidate);
			}
			rr++;
		}
		PVector ranked = new PVector(matches.size);
		RouteCandidate tmp = new RouteCandidate(null, 0);
		int mi = 0;
		while ((mi < matches.size))
		{
			RoutePosition pos = (RoutePosition) matches.get(mi);
			// The distance is measured from origin to the point that moveAlong writes into the
			// shared tmpPointA, and candidates beyond the radius are dropped before sorting.
			pos.moveAlong(this.tmpPointA, this.tmpPoints);
			int dist = origin.distanceTo(this.tmpPointA);
			if (dist <= radius)
				ranked.add(new RouteCandidate(pos, dist));
			mi++;
		}
		if (ranked.size > 1)
			ranked.sortRange(tmp, 0, (ranked.size - 1));
		int fi = 0;
		while ((fi < ranked.size))
		{
			// Results are copied into pool slots, so the caller keeps no reference to the
			// RoutePosition objects built here.
			RoutePosition slot = out.acquire();
			slot.copyFrom(((RouteCandidate) ranked.get(fi)).position);
			fi++;
		}
	}

	/**
	 * Builds a RoutePosition for every edge whose box meets the query box, measures its distance
	 * like collectRoutes, sorts, and keeps the leading run within radius.value.
	 */
	public final RoutePosition[] findRoutes(GeoPoint origin, Distance radius, Angle heading)
		throws IllegalArgumentException
	{
		EdgeHandle[] refs;
		GeodesicBoundingBox queryBounds;
		queryBounds = new GeodesicBoundingBox(origin, radius);
		if (((refs = this.findEdgeIds(queryBounds)) == null) || (refs.length == 0))
			return (new RoutePosition[0]);
		PVector entries = new PVector(refs.length);
		RouteCandidate tmp = new RouteCandidate(null, 0);
		int ii = 0;
		while ((ii < refs.length))
		{
			RoutePosition entry = new RoutePosition(refs[ii], origin, heading);
			entry.moveAlong(this.tmpPointA, this.tmpPoints);
			int dist = origin.distanceTo(this.tmpPointA);
			entries.add(new RouteCandidate(entry, dist));
			ii++;
		}
		entries.sortRange(tmp, 0, (refs.length - 1));
		int matched = 0;
		// The early break assumes sortRange leaves entries in increasing distance, so everything
		// after the first out-of-range entry is dropped.
		while ((matched < entries.size))
		{
			if (((RouteCandidate) entries.get(matched)).distance > radius.value)
				break;
			matched++;
		}
		RoutePosition[] result = new RoutePosition[matched];
		int out = 0;
		while ((out < matched))
		{
			result[out] = ((RouteCandidate) entries.get(out)).position;
			out++;
		}
		return result;
	}

	/**
	 * Returns a fresh handle for every index from 0 to edgeCount - 1.
	 */
	public final synchronized EdgeHandle[] getEdges()
	{
		EdgeHandle[] handles = new EdgeHandle[this.edgeCount];
		int ii = 0;
		while ((ii < this.edgeCount))
		{
			handles[ii] = new EdgeHandle(this, ii);
			ii++;
		}
		return handles;
	}

	/**
	 * Queries each of the six tree layers and concatenates the hits layer by layer; a missing tree
	 * or a layer whose query throws contributes nothing, and a null or invalid box returns null,
	 * which callers treat like no hits.
	 */
	private synchronized EdgeHandle[] findEdgeIds(GeodesicBoundingBox queryBounds)
	{
		if ((queryBounds == null) || (queryBounds.valid == false))
			return null;
		int[][] idSets = new int[6][];
		int total = 0;
		int ti = 0;
		while ((ti < idSets.length))
		{
			try
			{
				if (this.geometryTree == null)
					idSets[ti] = new int[0];
				else
					idSets[ti] = this.geometryTree.query(queryBounds, ti);
			}
			catch (Exception qe)
			{
				idSets[ti] = new int[0];
			}
			total = (total + idSets[ti].length);
			ti++;
		}
		EdgeHandle[] results = new EdgeHandle[total];
		GeodesicBoundingBox[] boxes = new GeodesicBoundingBox[total];
		int fillIdx = 0;
		int si = 0;
		while ((si < idSets.length))
		{
			int ei = 0;
			while ((ei < idSets[si].length))
			{
				results[fillIdx] = new EdgeHandle(this, idSets[si][ei]);
				boxes[fillIdx] = results[fillIdx].getBounds();
				fillIdx++;
				ei++;
			}
			si++;
		}
		return results;
	}

	/**
	 * Returns the hits as a linked list in an array: slot edgeCount holds the first hit, each
	 * chain[id] holds the next hit, and the last reached slot holds -1; hits 4 then 2 with
	 * edgeCount 6 give chain[6]=4, chain[4]=2, chain[2]=-1. With no hits chain[edgeCount] is -1.
	 */
	public final synchronized int[] buildEdgeChain(GeodesicBoundingBox queryBounds)
	{
		if ((queryBounds == null) || (queryBounds.valid == false))
			return null;
		int[][] idSets = new int[6][];
		int ti = 0;
		int limit = idSets.length;
		while ((ti < limit))
		{
			try
			{
				if (this.geometryTree == null)
					idSets[ti] = new int[0];
				else
					idSets[ti] = this.geometryTree.query(queryBounds, ti);
			}
			catch (Exception qe)
			{
				idSets[ti] = new int[0];
			}
			ti++;
		}
		int[] chain = new int[this.edgeCount + 1];
		int cursor = (chain.length - 1);
		int am = 0;
		int outer = idSets.length;
		while ((am < outer))
		{
			int am2 = 0;
			int inner = idSets[am].length;
			while ((am2 < inner))
			{
				int idVal = idSets[am][am2];
				chain[cursor] = idVal;
				cursor = idVal;
				am2++;
			}
			am++;
		}
		chain[cursor] = -1;
		return chain;
	}

	/**
	 * An unknown id yields a default-constructed handle rather than null.
	 */
	public final EdgeHandle getEdge(long id)
	{
		int idx;
		if ((idx = this.idIndex.indexOf(id)) == -1)
			return (new EdgeHandle());
		return (new EdgeHandle(this, idx));
	}

	/**
	 * Opens an import session: grows the running totals, prepares the spatial tree when a box is
	 * given, and either allocates every column the features ask for (fresh store) or reuses the
	 * first session's feature set and creates only missing speed, height, ref and object columns.
	 */
	public final synchronized void beginSession(int edgeAdd, int idAdd, GeodesicBoundingBox bbox, RouteSettings features, int streetNameAdd, int roadNameAdd, int nameAdd, int spatialAdd, int refAdd, int geomAdd, int objectAdd)
		throws IllegalStateException, Exception
	{
		try
		{
			if (this.sessionActive)
				throw new IllegalStateException("Cannot start session since a another session is already opened.");
			this.totalLength = (this.totalLength + idAdd);
			this.totalCapacity = (this.totalCapacity + edgeAdd);
			// A new sessionIndex per session means name back-deltas can only reach edges offered
			// in this session.
			this.sessionIndex = new IntVector(edgeAdd);
			// Without a box no tree is created or grown, so addEdge skips tree inserts and spatial
			// queries find nothing until some session supplies one.
			if (bbox != null)
				if (this.geometryTree != null)
				{
					int qi = 0;
					while ((qi < this.geometryTree.size()))
					{
						this.geometryTree.moveTo(bbox, qi);
						qi++;
					}
					this.geometryTree.grow(edgeAdd);
				}
				else
				{
					this.geometryTree = new QuadTree(this, 6, edgeAdd);
					int si = 0;
					while ((si < 6))
					{
						this.geometryTree.setNode(bbox, si);
						si++;
					}
				}
			// Each allocation below uses the same feature test as the matching append in addEdge,
			// so that every created column receives one entry per edge.
			if (this.fresh)
			{
				if (features.adjacency)
				{
					this.forwardIds = new IntVector(edgeAdd);
					this.backwardIds = new IntVector(edgeAdd);
					this.edgeIdLookup = new IntKeyIndex(this.totalCapacity, this.totalCapacity);
				}
				// The string pools can be created on their own, but the triple vectors that index
				// them exist only with names enabled.
				if (features.streetNames || features.names)
					this.streetNameStrings = new CharVector(streetNameAdd);
				if (features.roadNames || features.names)
					this.roadNameStrings = new CharVector(roadNameAdd);
				if (features.nameStrings || features.names)
					this.nameStrings = new CharVector(nameAdd);
				if (features.names)
				{
					this.edgeNameStarts = new IntVector(edgeAdd);
					this.streetNameIndices = new IntVector(spatialAdd);
					this.roadNumberIndices = new IntVector(spatialAdd);
					this.areaNameIndices = new IntVector(spatialAdd);
				}
				if (features.tunnels)
					this.widthData = new ByteVector(this.totalCapacity);
				if (features.revision)
					this.pointData = new IntVector(this.totalCapacity);
				if (features.times)
				{
					this.timeBackward = new ShortVector(this.totalCapacity);
					this.timeForward = new ShortVector(this.totalCapacity);
				}
				if (features.costs)
				{
					this.costBackward = new ShortVector(this.totalCapacity);
					this.costForward = new ShortVector(this.totalCapacity);
				}
				if (features.flags || features.speedBackward || features.speedForward || features.speeds)
					this.flagsData = new ByteVector(this.totalCapacity);
				if (features.speedFactors || features.speedBackward || features.speedForward)
				{
					this.speedBackwardData = new ByteVector(this.totalCapacity);
					this.speedForwardData = new ByteVector(this.totalCapacity);
				}
				if (features.heights || features.speeds || features.speedForward)
				{
					this.heightBase = new ShortVector(this.totalCapacity);
					this.heightData = new ShortVector(this.totalCapacity);
				}
				if (features.restrictions)
					this.restrictionData = new ByteVector(this.totalCapacity);
				if (features.accessFlags)
					this.accessFlags = new ByteVector(this.totalCapacity);
				if (features.classes)
					this.classData = new ByteVector(this.totalCapacity);
				if (features.surfaces)
					this.edgeFlags = new ByteVector(this.totalCapacity);
				if (features.turns)
					this.turnData = new ByteVector(this.totalCapacity);
				if (features.rules)
					this.ruleData = new ByteVector(this.totalCapacity);
				if (features.tolls)
					this.tollData = new ByteVector(this.totalCapacity);
				if (features.geometry)
				{
					this.geometryCoder = new CompressedIntVector(geomAdd);
					this.geometryOffsets = new IntVector(edgeAdd);
					this.baseX = new IntVector(edgeAdd);
					this.baseY = new IntVector(edgeAdd);
					this.laneCountData = new ByteVector(edgeAdd);
				}
				if (features.edgeRefs)
				{
					this.edgeRefs = new PVector(refAdd);
					this.edgeRefStarts = new IntVector(edgeAdd);
				}
				if (features.idIndex)
					this.idIndex = new LongHashSet(this.totalCapacity, this.maxEdgeCount);
				if (features.edgeObjects)
				{
					this.edgeObjects = new PVector(objectAdd);
					this.edgeOffsets = new IntVector(edgeAdd);
				}
				// A session box seeds bounds and sets sessionOpen, which stops addEdge from
				// widening bounds per edge.
				if (bbox != null)
				{
					this.bounds = new GeodesicBoundingBox(bbox);
					this.sessionOpen = true;
				}
				this.session = features;
				this.importSession = features;
			}
			else
			{
				// Later sessions always use importSession, so the features argument here only
				// decides which missing columns to create.
				this.session = this.importSession;
				if ((features.speedFactors || features.speedBackward || features.speedForward) && ((this.speedBackwardData == null) || (this.speedForwardData == null)))
				{
					// Existing edges are back-filled with -3 so the new column lines up with edge
					// indices; as a factor -3 reads as 253 and leaves the speed unchanged.
					this.speedBackwardData = new ByteVector(this.totalCapacity);
					this.speedForwardData = new ByteVector(this.totalCapacity);
					int ei2 = 0;
					while ((ei2 < this.edgeCount))
					{
						this.speedBackwardData.add(((byte) -3));
						this.speedForwardData.add(((byte) -3));
						ei2++;
					}
				}
				if ((features.heights || features.speeds || features.speedForward) && ((this.heightBase == null) || (this.heightData == null)))
				{
					this.heightBase = new ShortVector(this.totalCapacity);
					this.heightData = new ShortVector(this.totalCapacity);
					int ei2 = 0;
					while ((ei2 < this.edgeCount))
					{
						this.heightBase.add(((short) -3));
						this.heightData.add(((short) -3));
						ei2++;
					}
				}
				if (features.edgeRefs && (this.edgeRefs == null))
					this.edgeRefs = new PVector(((this.totalCapacity / 50) + 1));
				if (features.edgeObjects && ((this.edgeObjects == null) || (this.edgeOffsets == null)))
				{
					this.edgeObjects = new PVector(5);
					this.edgeOffsets = new IntVector(edgeAdd);
				}
				if (bbox != null)
				{
					GeodesicBoundingBox.union(this.bounds, bbox);
					this.sessionOpen = true;
				}
			}
		}
		catch (Exception errorA)
		{
			// The exception is rethrown unchanged, and sessionActive is set only when setup
			// succeeds.
			throw errorA;
		}
		this.sessionActive = true;
	}

	/**
	 * Opens an update session over existing edges: needs the id index, back-fills missing
	 * speed-factor and height columns with zeros (a zero factor also leaves speeds unchanged),
	 * then adopts the given features so updateEdge writes the columns they select.
	 */
	public final synchronized void beginUpdate(RouteSettings features)
		throws IllegalStateException, Exception
	{
		if (this.sessionActive)
			throw new IllegalStateException("Cannot start session since a another session is already opened.");
		if (this.edgeCount == 0)
			throw new IllegalStateException("Cannot start session since there is nothing to update in the store.");
		try
		{
			if (this.idIndex == null)
				throw new Exception("No edge IDs in current EdgeStore");
			if (features.speedForward || features.speedBackward || features.speedFactors)
			{
				if (this.speedBackwardData == null)
				{
					this.speedBackwardData = new ByteVector(this.edgeCount);
					int i = 0;
					while ((i < this.edgeCount))
					{
						this.speedBackwardData.add(((byte) 0));
						i++;
					}
				}
				if (this.speedForwardData == null)
				{
					this.speedForwardData = new ByteVector(this.edgeCount);
					int j = 0;
					while ((j < this.edgeCount))
					{
						this.speedForwardData.add(((byte) 0));
						j++;
					}
				}
			}
			if (features.speedForward || features.speeds || features.heights)
			{
				if (this.heightBase == null)
				{
					this.heightBase = new ShortVector(this.edgeCount);
					int k = 0;
					while ((k < this.edgeCount))
					{
						this.heightBase.add(((short) 0));
						k++;
					}
				}
				if (this.heightData == null)
				{
					this.heightData = new ShortVector(this.edgeCount);
					int l = 0;
					while ((l < this.edgeCount))
					{
						this.heightData.add(((short) 0));
						l++;
					}
				}
			}
		}
		catch (Exception error)
		{
			throw error;
		}
		this.session = features;
		this.sessionActive = true;
	}

	public final String toString()
	{
		return this.idIndex.toString();
	}

	/**
	 * Finds the edge by version id and overwrites its link-class byte, speed factors and heights
	 * in place, each only when the session selects it and the column exists; returns the index, or
	 * -1 with nothing written for an unknown id.
	 */
	public final synchronized int updateEdge(RoadNetworkData edge)
		throws ImportException
	{
		int idx;
		try
		{
			if ((idx = this.idIndex.indexOf(edge.version)) != -1)
			{
				if ((this.session.speedForward || this.session.speedBackward || this.session.speeds) && (this.flagsData != null))
					this.flagsData.set(idx, edge.linkClass);
				if (this.session.speedForward || this.session.speedBackward || this.session.speedFactors)
				{
					if (this.speedBackwardData != null)
						this.speedBackwardData.set(idx, edge.lanes);
					if (this.speedForwardData != null)
						this.speedForwardData.set(idx, edge.speedLimit);
				}
				if (this.session.speedForward || this.session.speeds || this.session.heights)
				{
					if (this.heightBase != null)
						this.heightBase.set(idx, edge.maxLatitude);
					if (this.heightData != null)
						this.heightData.set(idx, edge.minLatitude);
				}
			}
		}
		catch (Exception ioe)
		{
			throw new ImportException(ioe.getMessage());
		}
		return idx;
	}

	// Surface byte bit 0: unpaved road.
	public final boolean isUnpaved(int edgeIndex)
	{
		if (edgeIndex < 0)
			return false;
		int flags;
		if ((flags = this.getEdgeFlags(edgeIndex)) == -1)
			return false;
		if ((flags & 1) != 0)
			return true;
		return false;
	}

	/**
	 * Returns the edge's objects whose resolve(this) is true, in stored order; a first pass counts
	 * them so the array has the exact size, and an empty range, no resolved object or any
	 * exception gives null.
	 */
	public final synchronized RoadRestriction[] getObjects(int edgeIndex)
	{
		RoadRestriction[] objects;
		if (edgeIndex < 0)
			return null;
		try
		{
			int start = this.edgeOffsets.get(edgeIndex);
			int end = ((edgeIndex < (this.edgeOffsets.size - 1)) ? this.edgeOffsets.get(edgeIndex + 1) : this.edgeObjects.size);
			if (start == end)
				return null;
			boolean[] flags_mask = new boolean[end - start];
			int validCount = 0;
			int j = 0;
			while ((j < flags_mask.length))
			{
				flags_mask[j] = ((RoadRestriction) this.edgeObjects.get(start + j)).resolve(this);
				if (flags_mask[j])
					validCount++;
				j++;
			}
			if (validCount == 0)
				return null;
			objects = new RoadRestriction[validCount];
			int q = 0;
			int i = 0;
			while ((i < flags_mask.length))
			{
				if (flags_mask[i])
				{
					objects[q] = ((RoadRestriction) this.edgeObjects.get(start + i));
					q++;
				}
				i++;
			}
		}
		catch (Exception error)
		{
			return null;
		}
		return objects;
	}

	/**
	 * On success the resolved objects are appended after whatever the buffer already holds; only
	 * the empty and failure paths reset it to size 0, including a failure part-way through
	 * appending.
	 */
	public final synchronized void fillObjects(int edgeIndex, PVector buffer)
	{
		if (edgeIndex < 0)
		{
			buffer.setSize(0);
			return;
		}
		try
		{
			int oStart = this.edgeOffsets.get(edgeIndex);
			int oEnd = ((edgeIndex < (this.edgeOffsets.size - 1)) ? this.edgeOffsets.get(edgeIndex + 1) : this.edgeObjects.size);
			if (oStart == oEnd)
			{
				buffer.setSize(0);
				return;
			}
			boolean[] pick_flags = new boolean[oEnd - oStart];
			int pickTotal = 0;
			int cj = 0;
			while ((cj < pick_flags.length))
			{
				pick_flags[cj] = ((RoadRestriction) this.edgeObjects.get(oStart + cj)).resolve(this);
				if (pick_flags[cj])
					pickTotal++;
				cj++;
			}
			if (pickTotal == 0)
			{
				buffer.setSize(0);
				return;
			}
			int ck = 0;
			while ((ck < pick_flags.length))
			{
				if (pick_flags[ck] == true)
					buffer.add((RoadRestriction) this.edgeObjects.get(oStart + ck));
				ck++;
			}
		}
		catch (Exception error)
		{
			buffer.setSize(0);
		}
	}

	/**
	 * The string is taken two positions past the area index of the edge's name triple; a negative
	 * index, no names, or any failure gives "".
	 */
	public final synchronized String getName(int edgeIndex)
	{
		String nameItems;
		int nameIndex;
		if (edgeIndex < 0)
			return "";
		try
		{
			if ((nameIndex = this.getNameIndex(edgeIndex)) == -1)
				nameItems = "";
			else
				nameItems = this.nameStrings.stringAt(nameIndex + 2);
		}
		catch (Exception error)
		{
			return "";
		}
		return nameItems;
	}

	// Restriction byte bit 6: access restricted (e.g. residents only).
	public final boolean isRestricted(int edgeIndex)
	{
		if (edgeIndex < 0)
			return false;
		int flags;
		if ((flags = this.getAttributeValue(edgeIndex)) == -1)
			return false;
		if ((flags & 64) != 0)
			return true;
		return false;
	}

	/**
	 * Restriction byte bit 8.
	 */
	public final boolean isTunnel(int edgeIndex)
	{
		if (edgeIndex < 0)
			return false;
		int flags;
		if ((flags = this.getAttributeValue(edgeIndex)) == -1)
			return false;
		if ((flags & 8) != 0)
			return true;
		return false;
	}

	/**
	 * Access byte bit 1; unlike most flag tests, a missing column (or a stored byte reading -1)
	 * counts as passable.
	 */
	public final boolean isPassable(int edgeIndex)
	{
		if (edgeIndex < 0)
			return false;
		int flags;
		if ((flags = this.getAccessValue(edgeIndex)) == -1)
			return true;
		if ((flags & 1) != 0)
			return true;
		return false;
	}

	/**
	 * Projects every point, because getGeometryDefault passes scale 1; null for a negative index
	 * or when decoding fails.
	 */
	public final synchronized Polyline getRoute(int edgeIndex, PointVisitor projection)
	{
		Polyline line;
		if (edgeIndex < 0)
			return null;
		line = this.getGeometryDefault(edgeIndex, projection);
		return line;
	}

	/**
	 * Reuses target instead of allocating: the two extents are skipped, the count sizes target,
	 * and each running sum of deltas from the base corner is projected into the existing point; it
	 * also overwrites the shared tmpPointA.
	 */
	public final synchronized void fillGeometry(int edgeIndex, PointVisitor projection, Polyline target)
	{
		if (target == null)
			return;
		if ((edgeIndex < 0) || (edgeIndex >= this.edgeCount) || (projection == null))
		{
			target.clear();
			return;
		}
		this.offsetReader.value = this.geometryOffsets.get(edgeIndex);
		this.geometryCoder.readSigned(this.offsetReader);
		this.geometryCoder.readSigned(this.offsetReader);
		int pointTotal = this.geometryCoder.readUnsigned(this.offsetReader);
		target.setSize(pointTotal);
		int runningX = this.baseX.get(edgeIndex);
		int runningY = this.baseY.get(edgeIndex);
		int pi = 0;
		while ((pi < pointTotal))
		{
			runningX = (runningX + this.geometryCoder.readSigned(this.offsetReader));
			runningY = (runningY + this.geometryCoder.readSigned(this.offsetReader));
			this.tmpPointA.longitude = runningX;
			this.tmpPointA.latitude = runningY;
			projection.projectPoint(this.tmpPointA, target.getPoint(pi));
			pi++;
		}
	}

	public final synchronized void fillGeometryDirected(int edgeIndex, PointVisitor projection, Polyline target, EndpointMode rejection)
	{
		int rstCounter;
		if (target == null)
			return;
		if ((edgeIndex < 0) || (edgeIndex >= this.edgeCount) || (projection == null))
		{
			target.clear();
			return;
		}
		this.offsetReader.value = this.geometryOffsets.get(edgeIndex);
		this.geometryCoder.readSigned(this.offsetReader);
		this.geometryCoder.readSigned(this.offsetReader);
		int expectedCount = this.geometryCoder.readUnsigned(this.offsetReader);
		target.setSize(expectedCount);
		int accX = this.baseX.get(edgeIndex);
		int accY = this.baseY.get(edgeIndex);
		// Decoding must run front to back because each delta builds on the previous point, so
		// END_START reverses the order by writing from the last slot downwards; any other mode,
		// including null, keeps stored order.
		if ((rejection != null) && (rejection == EndpointMode.END_START))
		{
			rstCounter = (expectedCount - 1);
			while ((rstCounter >= 0))
			{
				accX = (accX + this.geometryCoder.readSigned(this.offsetReader));
				accY = (accY + this.geometryCoder.readSigned(this.offsetReader));
				this.tmpPointA.longitude = accX;
				this.tmpPointA.latitude = accY;
				projection.projectPoint(this.tmpPointA, target.getPoint(rstCounter));
				rstCounter--;
			}
		}
		else
		{
			rstCounter = 0;
			while ((rstCounter < expectedCount))
			{
				accX = (accX + this.geometryCoder.readSigned(this.offsetReader));
				accY = (accY + this.geometryCoder.readSigned(this.offsetReader));
				this.tmpPointA.longitude = accX;
				this.tmpPointA.latitude = accY;
				projection.projectPoint(this.tmpPointA, target.getPoint(rstCounter));
				rstCounter++;
			}
		}
	}

	/**
	 * Writes raw coordinates into out's existing points; out itself is not null-checked here.
	 */
	public final synchronized void fillPoints(int edgeIndex, RoutePath out)
	{
		if ((edgeIndex < 0) || (edgeIndex >= this.edgeCount))
		{
			out.clear();
			return;
		}
		this.offsetReader.value = this.geometryOffsets.get(edgeIndex);
		this.geometryCoder.readSigned(this.offsetReader);
		this.geometryCoder.readSigned(this.offsetReader);
		int pointTotal = this.geometryCoder.readUnsigned(this.offsetReader);
		out.setCount(pointTotal);
		int runningX = this.baseX.get(edgeIndex);
		int runningY = this.baseY.get(edgeIndex);
		int pi = 0;
		while ((pi < pointTotal))
		{
			runningX = (runningX + this.geometryCoder.readSigned(this.offsetReader));
			runningY = (runningY + this.geometryCoder.readSigned(this.offsetReader));
			GeoPoint point = out.getPoint(pi);
			point.longitude = runningX;
			point.latitude = runningY;
			pi++;
		}
	}

	public final synchronized void fillPointsDirected(int edgeIndex, RoutePath out, EndpointMode rejection)
	{
		int rstCounter;
		if (out == null)
			return;
		if ((edgeIndex < 0) || (edgeIndex >= this.edgeCount))
		{
			out.clear();
			return;
		}
		this.offsetReader.value = this.geometryOffsets.get(edgeIndex);
		this.geometryCoder.readSigned(this.offsetReader);
		this.geometryCoder.readSigned(this.offsetReader);
		int expectedCount = this.geometryCoder.readUnsigned(this.offsetReader);
		out.setCount(expectedCount);
		int accX = this.baseX.get(edgeIndex);
		int accY = this.baseY.get(edgeIndex);
		// Same reversal as fillGeometryDirected: END_START fills from the last slot so the path
		// runs from the edge's end to its start.
		if ((rejection != null) && (rejection == EndpointMode.END_START))
		{
			rstCounter = (expectedCount - 1);
			while ((rstCounter >= 0))
			{
				accX = (accX + this.geometryCoder.readSigned(this.offsetReader));
				accY = (accY + this.geometryCoder.readSigned(this.offsetReader));
				GeoPoint point = out.getPoint(rstCounter);
				point.longitude = accX;
				point.latitude = accY;
				rstCounter--;
			}
		}
		else
		{
			rstCounter = 0;
			while ((rstCounter < expectedCount))
			{
				accX = (accX + this.geometryCoder.readSigned(this.offsetReader));
				accY = (accY + this.geometryCoder.readSigned(this.offsetReader));
				GeoPoint point = out.getPoint(rstCounter);
				point.longitude = accX;
				point.latitude = accY;
				rstCounter++;
			}
		}
	}

	/**
	 * Null for a negative index or when the lookup throws.
	 */
	public final synchronized int[] getNeighbours(int edgeIndex, boolean forward, boolean includeSelf)
	{
		if (edgeIndex < 0)
			return null;
		int[] ids;
		try
		{
			ids = this.findNeighbours(edgeIndex, forward, includeSelf);
		}
		catch (Exception error)
		{
			ids = null;
		}
		return ids;
	}

	public final synchronized void collectNeighbours(IntVector out, int edgeIndex, boolean forward, boolean includeSelf, boolean reverse)
	{
		if (edgeIndex < 0)
		{
			out.clear();
			return;
		}
		try
		{
			this.fillNeighbours(out, edgeIndex, forward, includeSelf, reverse);
		}
		catch (Exception error)
		{
			out.clear();
		}
	}

	// packed start/end heading sectors of an edge, as an unsigned byte
	private synchronized int getFlagIndexB(int edgeIndex)
	{
		// The stored byte is signed, so negatives get 256 added back: -112 becomes 144, which is
		// start sector 0 and end sector 9.
		if ((edgeIndex >= 0) && (edgeIndex < this.laneCountData.size))
		{
			int value;
			if ((value = this.laneCountData.get(edgeIndex)) < 0)
				value = (value + 256);
			return value;
		}
		return 0;
	}

	/**
	 * Lanes are the low three bits of the link-class byte plus one, so 1 to 8; linkClass 0x13
	 * gives 4. A negative index or a missing column gives 5.
	 */
	public final int getLanes(int edgeIndex)
	{
		if (edgeIndex < 0)
			return 5;
		int flags;
		if ((flags = this.getFlagIndex(edgeIndex)) == -1)
			return 5;
		return (this.getFlagIndex(edgeIndex) & 7) + 1;
	}

	// Restriction byte bit 4: no through traffic.
	public final boolean isNoThrough(int edgeIndex)
	{
		if (edgeIndex < 0)
			return false;
		int flags;
		if ((flags = this.getAttributeValue(edgeIndex)) == -1)
			return false;
		if ((flags & 16) != 0)
			return true;
		return false;
	}

	/**
	 * Returns a new box rebuilt from the edge's base corner and stored extents, or an empty box
	 * for a negative index.
	 */
	public final synchronized GeodesicBoundingBox getBounds(int edgeIndex)
	{
		GeodesicBoundingBox bounds;
		if (edgeIndex < 0)
			return new GeodesicBoundingBox();
		bounds = this.readBounds(edgeIndex);
		return bounds;
	}

	/**
	 * For a negative index both corners of bboxOut are reset when present; otherwise the box is
	 * overwritten with the edge's bounds.
	 */
	public final synchronized void setBounds(int edgeIndex, GeodesicBoundingBox bboxOut)
	{
		if (edgeIndex < 0)
		{
			if ((bboxOut == null) || (bboxOut.max == null) || (bboxOut.min == null))
				return;
			bboxOut.max.reset();
			bboxOut.min.reset();
		}
		else
			this.fillBounds(edgeIndex, bboxOut);
	}

	/**
	 * Returns a freshly allocated path, or null for an index out of range or a decoding failure.
	 */
	public final synchronized RoutePath getPoints(int edgeIndex)
	{
		RoutePath points;
		if (edgeIndex < 0)
			return null;
		points = this.buildPoints(edgeIndex);
		return points;
	}

	/**
	 * Link-class byte bit 8.
	 */
	public final boolean isFerry(int edgeIndex)
	{
		if (edgeIndex < 0)
			return false;
		int flags;
		if ((flags = this.getFlagIndex(edgeIndex)) == -1)
			return false;
		if ((flags & 8) != 0)
			return true;
		return false;
	}

	/**
	 * The base is the forward time decoded by decodeLaneCount, then scaled by the forward factor;
	 * time code 1002 decodes to 1000, and a factor byte of 50 turns that into 1500. Any failure
	 * gives 1.
	 */
	public final synchronized int getSpeedForward(int edgeIndex)
	{
		int baseSpeed = 1;
		try
		{
			baseSpeed = ((this.timeForward == null) || (edgeIndex < 0) ? 1 : decodeLaneCount(this.timeForward.get(edgeIndex)));
			if ((this.speedForwardData != null) && (edgeIndex >= 0))
				baseSpeed = applySpeedFactor(baseSpeed, this.speedForwardData.get(edgeIndex));
		}
		catch (Exception error)
		{
			return 1;
		}
		return baseSpeed;
	}

	public final synchronized int getSpeedBackward(int edgeIndex)
	{
		int baseSpeed = 1;
		try
		{
			baseSpeed = ((this.timeBackward == null) || (edgeIndex < 0) ? 1 : decodeLaneCount(this.timeBackward.get(edgeIndex)));
			if ((this.speedBackwardData != null) && (edgeIndex >= 0))
				baseSpeed = applySpeedFactor(baseSpeed, this.speedBackwardData.get(edgeIndex));
		}
		catch (Exception error)
		{
			return 1;
		}
		return baseSpeed;
	}

	// Link class byte bit 6: part of a roundabout.
	public final boolean isRoundabout(int edgeIndex)
	{
		if (edgeIndex < 0)
			return false;
		int flags;
		if ((flags = this.getFlagIndex(edgeIndex)) == -1)
			return false;
		if ((flags & 64) != 0)
			return true;
		return false;
	}

	/**
	 * Surface byte bit 16; getTurnType uses it to swap its left and right results.
	 */
	public final boolean isForward(int edgeIndex)
	{
		if (edgeIndex < 0)
			return false;
		int flags;
		if ((flags = this.getEdgeFlags(edgeIndex)) == -1)
			return false;
		if ((flags & 16) != 0)
			return true;
		return false;
	}

	/**
	 * Length comes from getWidthValue: decoded revision data when stored, else measured along the
	 * decoded points, and 1 on failure.
	 */
	public final synchronized Distance getLength(int edgeIndex)
	{
		if (edgeIndex < 0)
			return new Distance(1);
		Distance length;
		length = new Distance(this.getWidthValue(edgeIndex));
		return length;
	}

	// The edge length in metres (stored distance, else measured along its points).
	public final synchronized int getLaneCount(int edgeIndex)
	{
		if (edgeIndex < 0)
			return 1;
		return this.getWidthValue(edgeIndex);
	}

	// Access byte bit 2, after isPassable (bit 0) and isClosed (bit 1): the edge is blocked.
	public final boolean isBlocked(int edgeIndex)
	{
		if (edgeIndex < 0)
			return true;
		int flags;
		if ((flags = this.getAccessValue(edgeIndex)) == -1)
			return true;
		if ((flags & 4) != 0)
			return true;
		return false;
	}

	// Restriction byte bit 5: driving along the edge direction is against the traffic.
	public final boolean isWrongWay(int edgeIndex)
	{
		if (edgeIndex < 0)
			return false;
		int flags;
		if ((flags = this.getAttributeValue(edgeIndex)) == -1)
			return false;
		if ((flags & 32) != 0)
			return true;
		return false;
	}

	/**
	 * Class byte bit 128; a missing class column, a negative index or a byte reading -1 counts as
	 * hazardous.
	 */
	public final boolean isHazardous(int edgeIndex)
	{
		if (edgeIndex < 0)
			return true;
		int flags;
		if ((flags = this.getClassValue(edgeIndex)) == -1)
			return true;
		if ((flags & 128) != 0)
			return true;
		return false;
	}

	/**
	 * Access byte bit 2; like isBlocked, a missing value reports true.
	 */
	public final boolean isClosed(int edgeIndex)
	{
		if (edgeIndex < 0)
			return true;
		int flags;
		if ((flags = this.getAccessValue(edgeIndex)) == -1)
			return true;
		if ((flags & 2) != 0)
			return true;
		return false;
	}

	// Surface byte bit 6: cycle way.
	public final boolean isCycleway(int edgeIndex)
	{
		if (edgeIndex < 0)
			return false;
		int flags;
		if ((flags = this.getEdgeFlags(edgeIndex)) == -1)
			return false;
		if ((flags & 64) != 0)
			return true;
		return false;
	}

	/**
	 * Restriction byte bit 128.
	 */
	public final boolean isPrivate(int edgeIndex)
	{
		if (edgeIndex < 0)
			return false;
		int flags;
		if ((flags = this.getAttributeValue(edgeIndex)) == -1)
			return false;
		if ((flags & 128) != 0)
			return true;
		return false;
	}

	/**
	 * Restriction byte bit 2.
	 */
	public final boolean isNoTrucks(int edgeIndex)
	{
		if (edgeIndex < 0)
			return false;
		int flags;
		if ((flags = this.getAttributeValue(edgeIndex)) == -1)
			return false;
		if ((flags & 2) != 0)
			return true;
		return false;
	}

	/**
	 * Reads roadNameStrings through the road-number index that getStreetNameIndex returns.
	 */
	public final synchronized String getRoadName(int edgeIndex)
	{
		String nameItems;
		int nameIndex;
		if (edgeIndex < 0)
			return "";
		try
		{
			if ((nameIndex = this.getStreetNameIndex(edgeIndex)) == -1)
				nameItems = "";
			else
				nameItems = this.roadNameStrings.stringAt(nameIndex + 2);
		}
		catch (Exception error)
		{
			return "";
		}
		return nameItems;
	}

	/**
	 * Scans the edge's run in edgeRefs for the first entry whose isDue(this) holds and whose time
	 * equals the other edge's id; an unknown other edge makes that id -1, and no match or any
	 * failure gives null.
	 */
	public final synchronized TimedNmeaLine findEdgeRef(int edgeIndex, int otherIndex)
	{
		if (edgeIndex < 0)
			return null;
		TimedNmeaLine found = null;
		try
		{
			int start = this.edgeRefStarts.get(edgeIndex);
			int end = ((edgeIndex < (this.edgeRefStarts.size - 1)) ? this.edgeRefStarts.get(edgeIndex + 1) : this.edgeRefs.size);
			if (start != end)
			{
				long otherId = this.getEdgeId(otherIndex);
				while ((start < end))
				{
					TimedNmeaLine link;
					if ((link = (TimedNmeaLine) this.edgeRefs.get(start)).isDue(this) && (link.time == otherId))
						return link;
					start++;
				}
				return found;
			}
		}
		catch (Exception error)
		{
			found = null;
		}
		return found;
	}

	// Restriction byte (read as the one-way byte) bit 0: the edge is one-way.
	public final boolean isOneWay(int edgeIndex)
	{
		if (edgeIndex < 0)
			return false;
		int flags;
		if ((flags = this.getAttributeValue(edgeIndex)) == -1)
			return false;
		if ((flags & 1) != 0)
			return true;
		return false;
	}

	// Surface byte bit 5: area (square, car park) rather than a road.
	public final boolean isArea(int edgeIndex)
	{
		if (edgeIndex < 0)
			return false;
		int flags;
		if ((flags = this.getEdgeFlags(edgeIndex)) == -1)
			return false;
		if ((flags & 32) != 0)
			return true;
		return false;
	}

	/**
	 * Reads streetNameStrings through the index that getRoadNameIndex returns.
	 */
	public final synchronized String getRoadNameAlt(int edgeIndex)
	{
		String nameItems;
		int nameIndex;
		if (edgeIndex < 0)
			return "";
		try
		{
			if ((nameIndex = this.getRoadNameIndex(edgeIndex)) == -1)
				nameItems = "";
			else
				nameItems = this.streetNameStrings.stringAt(nameIndex + 2);
		}
		catch (Exception error)
		{
			return "";
		}
		return nameItems;
	}

	// Link class byte bit 7: toll road.
	public final boolean isToll(int edgeIndex)
	{
		if (edgeIndex < 0)
			return false;
		int flags;
		if ((flags = this.getFlagIndex(edgeIndex)) == -1)
			return false;
		if ((flags & 128) != 0)
			return true;
		return false;
	}

	// Link class byte bit 5: slip road (ramp).
	public final boolean isSlippery(int edgeIndex)
	{
		if (edgeIndex < 0)
			return false;
		int flags;
		if ((flags = this.getFlagIndex(edgeIndex)) == -1)
			return false;
		if ((flags & 32) != 0)
			return true;
		return false;
	}

	/**
	 * Even directed indices read heightBase and odd ones heightData of edge index >> 1; index 7
	 * reads heightData of edge 3.
	 */
	public final short getEdgeValue(int edgeIndex)
	{
		if (edgeIndex < 0)
			return 0;
		if ((edgeIndex % 2) == 0)
			return this.getFlagB((edgeIndex >> 1));
		else
			return this.getFlagA((edgeIndex >> 1));
	}

	/**
	 * Gives 0 for a negative index, a missing column, or an index out of range.
	 */
	public final synchronized short getFlagA(int index)
	{
		if (index < 0)
			return 0;
		try
		{
			short value = this.heightData.get(index);
			return (value == 0) ? 0 : value;
		}
		catch (Exception error)
		{
			return 0;
		}
	}

	public final synchronized short getFlagB(int index)
	{
		if (index < 0)
			return 0;
		try
		{
			short value = this.heightBase.get(index);
			return (value == 0) ? 0 : value;
		}
		catch (Exception error)
		{
			return 0;
		}
	}

	/**
	 * Cost code 0 decodes to -3 through decodeSpeed; with no cost column, a negative index or a
	 * failure the result is 1.
	 */
	public final synchronized int getForwardCost(int edgeIndex)
	{
		int payloadValue = 1;
		try
		{
			payloadValue = ((this.costForward == null) || (edgeIndex < 0)) ? 1 : decodeSpeed(this.costForward.get(edgeIndex));
		}
		catch (Exception error)
		{
			return 1;
		}
		return payloadValue;
	}

	public final synchronized int getBackwardCost(int edgeIndex)
	{
		int payloadValue = 1;
		try
		{
			payloadValue = ((this.costBackward == null) || (edgeIndex < 0)) ? 1 : decodeSpeed(this.costBackward.get(edgeIndex));
		}
		catch (Exception error)
		{
			return 1;
		}
		return payloadValue;
	}

	/**
	 * Time codes 0 and 1 decode to -1 and -2 through decodeLaneCount; a missing column gives 1.
	 */
	public final synchronized int getForwardTime(int edgeIndex)
	{
		int payloadValue = 1;
		try
		{
			payloadValue = ((this.timeForward == null) || (edgeIndex < 0)) ? 1 : decodeLaneCount(this.timeForward.get(edgeIndex));
		}
		catch (Exception error)
		{
			return 1;
		}
		return payloadValue;
	}

	public final synchronized int getBackwardTime(int edgeIndex)
	{
		int payloadValue = 1;
		try
		{
			payloadValue = ((this.timeBackward == null) || (edgeIndex < 0)) ? 1 : decodeLaneCount(this.timeBackward.get(edgeIndex));
		}
		catch (Exception error)
		{
			return 1;
		}
		return payloadValue;
	}

	/**
	 * Restriction byte bit 4.
	 */
	public final boolean isHighway(int edgeIndex)
	{
		if (edgeIndex < 0)
			return false;
		int flags;
		if ((flags = this.getAttributeValue(edgeIndex)) == -1)
			return false;
		if ((flags & 4) != 0)
			return true;
		return false;
	}

	/**
	 * Only the two extents at the start of the record are read, and they are added to the base
	 * corner to rebuild the max corner.
	 */
	private GeodesicBoundingBox readBounds(int edgeIndex)
	{
		if (edgeIndex < 0)
			return new GeodesicBoundingBox();
		int minX = this.baseX.get(edgeIndex);
		int minY = this.baseY.get(edgeIndex);
		this.scratchReader.value = this.geometryOffsets.get(edgeIndex);
		int maxX = minX + this.geometryCoder.readSigned(this.scratchReader);
		int maxY = minY + this.geometryCoder.readSigned(this.scratchReader);
		GeoPoint corner1 = new GeoPoint(minX, minY);
		GeoPoint corner2 = new GeoPoint(maxX, maxY);
		return new GeodesicBoundingBox(corner1, corner2);
	}

	/**
	 * On a non-negative index bboxOut must not be null, since setBounds is called on it directly.
	 */
	private void fillBounds(int edgeIndex, GeodesicBoundingBox bboxOut)
	{
		if (edgeIndex < 0)
		{
			if ((bboxOut != null) && (bboxOut.max != null) && (bboxOut.min != null))
			{
				bboxOut.max.reset();
				bboxOut.min.reset();
			}
			return;
		}
		int minX = this.baseX.get(edgeIndex);
		int minY = this.baseY.get(edgeIndex);
		this.scratchReader.value = this.geometryOffsets.get(edgeIndex);
		bboxOut.setBounds(minX, minY, minX + this.geometryCoder.readSigned(this.scratchReader), minY + this.geometryCoder.readSigned(this.scratchReader));
	}

	/**
	 * Link-class bit 16 is the same bit that lets addEdge keep speed factors and heights when the
	 * session does not ask for them.
	 */
	public final boolean hasFlagBit4(int edgeIndex)
	{
		if (edgeIndex < 0)
			return false;
		int flags;
		if ((flags = this.getFlagIndex(edgeIndex)) == -1)
			return false;
		if ((flags & 16) != 0)
			return true;
		return false;
	}

	/**
	 * Overlap test against the edge's box with inclusive edges, so boxes that only touch are
	 * accepted; no point data is decoded.
	 */
	public final boolean accept(GeodesicBoundingBox area, int edgeIndex)
	{
		if (edgeIndex < 0)
			return false;
		int minX = this.baseX.get(edgeIndex);
		int minY = this.baseY.get(edgeIndex);
		this.scratchReader.value = this.geometryOffsets.get(edgeIndex);
		int maxX = minX + this.geometryCoder.readSigned(this.scratchReader);
		int maxY;
		if (((maxY = minY + this.geometryCoder.readSigned(this.scratchReader)) >= area.min.latitude) && (minY <= area.max.latitude) && (maxX >= area.min.longitude) && (minX <= area.max.longitude))
			return true;
		return false;
	}

	/**
	 * Each byte getter returns the signed value, so a stored byte with all bits set reads -1 and
	 * is treated exactly like a missing column.
	 */
	private synchronized int getClassValue(int edgeIndex)
	{
		byte value;
		try
		{
			value = ((this.classData != null) && (edgeIndex >= 0)) ? this.classData.get(edgeIndex) : (byte) -1;
		}
		catch (Exception error)
		{
			value = -1;
		}
		return value;
	}

	private synchronized int getAccessValue(int edgeIndex)
	{
		byte value;
		try
		{
			value = ((this.accessFlags != null) && (edgeIndex >= 0)) ? this.accessFlags.get(edgeIndex) : (byte) -1;
		}
		catch (Exception error)
		{
			value = -1;
		}
		return value;
	}

	/**
	 * Returns the area-name offset of the edge's triple, or -1 when names were never stored.
	 */
	private int getNameIndex(int edgeIndex)
		throws IndexOutOfBoundsException
	{
		if ((this.nameStrings != null) && (this.edgeNameStarts != null) && (edgeIndex >= 0))
			return this.areaNameIndices.get(this.edgeNameStarts.get(edgeIndex));
		return -1;
	}

	/**
	 * Unlike the other byte getters it also checks the column size, so an index past the end gives
	 * -1 instead of relying on the exception.
	 */
	private synchronized int getFlagIndex(int edgeIndex)
	{
		byte value;
		try
		{
			value = ((edgeIndex >= 0) && (this.flagsData != null) && (edgeIndex < this.flagsData.size)) ? this.flagsData.get(edgeIndex) : (byte) -1;
		}
		catch (Exception error)
		{
			value = -1;
		}
		return value;
	}

	/**
	 * The node slot is chosen by direction and its neighbours fetched from the graph; each
	 * neighbour value divided by 2 is compared with edgeIndex, and when includeSelf is false
	 * matches are dropped, keeping at most ids.length - 1 entries in their original order.
	 */
	private int[] findNeighbours(int edgeIndex, boolean forward, boolean includeSelf)
	{
		if (edgeIndex < 0)
			return new int[0];
		int[] ids;
		if ((this.forwardIds != null) && (this.backwardIds != null) && (this.adjacencyIndex != null))
		{
			try
			{
				int node = (forward ? this.forwardIds : this.backwardIds).get(edgeIndex);
				ids = this.adjacencyIndex.neighborsOf(node);
			}
			catch (Exception error)
			{
				ids = new int[0];
			}
		}
		else
			ids = new int[0];
		if (ids.length == 0)
			return ids;
		if (!includeSelf)
		{
			int[] filtered = new int[ids.length - 1];
			int count = 0;
			int k = 0;
			while ((k < ids.length))
			{
				if (((ids[k] / 2) != edgeIndex) && (count < filtered.length))
				{
					filtered[count] = ids[k];
					count++;
				}
				k++;
			}
			return filtered;
		}
		return ids;
	}

	/**
	 * Filtering and ordering are left to AdjacencyGraph.fillNeighbors; a missing adjacency column
	 * or any failure leaves out empty.
	 */
	private void fillNeighbours(IntVector out, int edgeIndex, boolean forward, boolean includeSelf, boolean reverse)
	{
		if ((edgeIndex >= 0) && (this.forwardIds != null) && (this.backwardIds != null) && (this.adjacencyIndex != null))
		{
			try
			{
				int node = (forward ? this.forwardIds : this.backwardIds).get(edgeIndex);
				this.adjacencyIndex.fillNeighbors(out, node, edgeIndex, includeSelf, reverse);
				return;
			}
			catch (Exception error)
			{
				out.clear();
				return;
			}
		}
		out.clear();
	}

	private synchronized int getEdgeFlags(int edgeIndex)
	{
		byte value;
		try
		{
			value = ((this.edgeFlags != null) && (edgeIndex >= 0)) ? this.edgeFlags.get(edgeIndex) : (byte) -1;
		}
		catch (Exception error)
		{
			value = -1;
		}
		return value;
	}

	// scales a base value by a stored factor byte; 255 and 254 are special markers
	private static int applySpeedFactor(int base, byte factor)
	{
		int code;
		if ((code = (factor < 0) ? ((factor & 127) | 128) : (int) factor) == 255)
			return -4;
		if (code == 254)
			return -5;
		if ((base != -2) && (base != -1))
		{
			if ((code >= 1) && (code <= 100))
				return base + ((base * code) / 100);
			if ((code >= 101) && (code <= 200))
				return base + ((base * (code - 90)) / 10);
			if ((code >= 201) && (code <= 250))
				return base + ((base * (code - 178)) / 2);
			return base;
		}
		return base;
	}

	/**
	 * Returns the road-number offset of the edge's triple, used by getRoadName; -1 when names were
	 * never stored.
	 */
	public final int getStreetNameIndex(int edgeIndex)
		throws IndexOutOfBoundsException
	{
		if ((edgeIndex < 0) || (this.roadNameStrings == null) || (this.edgeNameStarts == null))
			return -1;
		return this.roadNumberIndices.get(this.edgeNameStarts.get(edgeIndex));
	}

	private synchronized int getAttributeValue(int edgeIndex)
	{
		byte value;
		try
		{
			value = ((this.restrictionData != null) && (edgeIndex >= 0)) ? this.restrictionData.get(edgeIndex) : (byte) -1;
		}
		catch (Exception error)
		{
			value = -1;
		}
		return value;
	}

	/**
	 * Unlike getNameIndex and getStreetNameIndex it bounds-checks both lookups, so an edge or slot
	 * past the end gives -1 instead of an exception.
	 */
	public final int getRoadNameIndex(int edgeIndex)
		throws IndexOutOfBoundsException
	{
		if (edgeIndex < 0)
			return -1;
		if ((this.streetNameStrings == null) || (this.edgeNameStarts == null))
			return -1;
		if ((edgeIndex >= this.edgeNameStarts.size) || (this.edgeNameStarts.get(edgeIndex) >= this.streetNameIndices.size))
			return -1;
		return this.streetNameIndices.get(this.edgeNameStarts.get(edgeIndex));
	}

	/**
	 * Recomputes the same box as addEdge and inserts it with id edgeCount; the parameter is the
	 * tree layer, not an edge index.
	 */
	private void updateTurnInfo(int edgeIndex, RoadNetworkData edge)
	{
		int minX = edge.links_x[0];
		int minY = edge.nodes_y[0];
		int ti0 = edge.links_x[0];
		int tj0 = edge.nodes_y[0];
		int i = 1;
		while ((i < edge.signCount))
		{
			if (edge.links_x[i] > ti0)
				ti0 = edge.links_x[i];
			if (edge.nodes_y[i] > tj0)
				tj0 = edge.nodes_y[i];
			if (edge.links_x[i] < minX)
				minX = edge.links_x[i];
			if (edge.nodes_y[i] < minY)
				minY = edge.nodes_y[i];
			i++;
		}
		this.tmpBounds.setBounds(minX, minY, ti0, tj0);
		this.geometryTree.insert(this.tmpBounds, this.edgeCount, edgeIndex);
	}

	// piecewise decoding: finer steps for small values, coarser for large ones
	private static int decodeLaneCount(short raw)
	{
		// Negative shorts are lifted to their unsigned value ((-raw - 1) ^ 0xFFFF equals raw +
		// 65536). Codes 2 to 40001 map to 0..39999, then steps of 10, 100 and 1000: code 40012
		// gives 40100, code 50002 gives 140000, and the top code 65535 gives 6673000.
		int code = (raw >= 0) ? raw : (((-raw - 1) ^ 0xFFFF));
		if (code == 0)
			return -1;
		else if (code == 1)
			return -2;
		else if (code < 40002)
			return (code - 2);
		else if (code < 50002)
			return (10 * (code - 40002) + 40000);
		else if (code < 60002)
			return (100 * (code - 50002) + 140000);
		else
			return (1000 * (code - 60002) + 1140000);
	}

	/**
	 * Same scale as decodeLaneCount shifted down by one code, with 0 as the only special value:
	 * code 1 gives 0 and code 50001 gives 140000.
	 */
	private static int decodeSpeed(short raw)
	{
		int code = (raw >= 0) ? raw : (((-raw - 1) ^ 0xFFFF));
		if (code == 0)
			return -3;
		else if (code < 40001)
			return (code - 1);
		else if (code < 50001)
			return (10 * (code - 40001) + 40000);
		else if (code < 60001)
			return (100 * (code - 50001) + 140000);
		else
			return (1000 * (code - 60001) + 1140000);
	}

	/**
	 * Same piecewise scale without special codes: 45000 gives 10 x 5000 + 40000 = 90000.
	 */
	private static int decodeDistance(int code)
	{
		if (code < 40000)
			return code;
		else if (code < 50000)
			return (10 * (code - 40000) + 40000);
		else if (code < 60000)
			return (100 * (code - 50000) + 140000);
		else
			return (1000 * (code - 60000) + 1140000);
	}

	private Polyline getGeometryDefault(int edgeIndex, PointVisitor projection)
	{
		if (edgeIndex < 0)
			return null;
		return this.buildGeometry(edgeIndex, projection, 1);
	}

	/**
	 * When projection.scale * 10 is at least scale every point is projected; otherwise consecutive
	 * points landing on the same pixel are dropped. The comparison starts from (0, 0), and if
	 * everything collapses to one point the last point is still added so the line keeps two
	 * points.
	 */
	private Polyline buildGeometry(int edgeIndex, PointVisitor projection, int scale)
	{
		if ((edgeIndex < 0) || (edgeIndex >= this.edgeCount) || (projection == null))
			return null;
		try
		{
			this.scratchReader.value = this.geometryOffsets.get(edgeIndex);
			this.geometryCoder.readSigned(this.scratchReader);
			this.geometryCoder.readSigned(this.scratchReader);
			GeoPoint point = new GeoPoint();
			int pointCount = this.geometryCoder.readUnsigned(this.scratchReader);
			Polyline line = new Polyline(pointCount);
			int runningX = this.baseX.get(edgeIndex);
			int runningY = this.baseY.get(edgeIndex);
			if ((projection.scale * 10) >= scale)
			{
				int i = 0;
				while ((i < pointCount))
				{
					runningX = (runningX + this.geometryCoder.readSigned(this.scratchReader));
					runningY = (runningY + this.geometryCoder.readSigned(this.scratchReader));
					point.longitude = runningX;
					point.latitude = runningY;
					line.addPoint(projection.projectPoint(point));
					i++;
				}
			}
			else
			{
				// skip consecutive points that project onto the same pixel
				new IntPoint();
				IntPoint prev = new IntPoint(0, 0);
				int j = 0;
				while ((j < pointCount))
				{
					runningX = (runningX + this.geometryCoder.readSigned(this.scratchReader));
					runningY = (runningY + this.geometryCoder.readSigned(this.scratchReader));
					point.longitude = runningX;
					point.latitude = runningY;
					IntPoint current = projection.projectPoint(point);
					if ((current.isSameAs(prev) == false) || ((j == (pointCount - 1)) && (line.pointCount == 1)))
					{
						line.addPoint(current);
						prev.x = current.x;
						prev.y = current.y;
					}
					j++;
				}
			}
			return line;
		}
		catch (Exception error)
		{
			return null;
		}
	}

	/**
	 * Each point is a new GeoPoint, so the returned path shares nothing with the store.
	 */
	private RoutePath buildPoints(int idx)
	{
		if ((idx < 0) || (idx >= this.edgeCount))
			return null;
		try
		{
			this.scratchReader.value = this.geometryOffsets.get(idx);
			this.geometryCoder.readSigned(this.scratchReader);
			this.geometryCoder.readSigned(this.scratchReader);
			int pointCount = this.geometryCoder.readUnsigned(this.scratchReader);
			RoutePath line = new RoutePath(pointCount);
			int xx = this.baseX.get(idx);
			int yy = this.baseY.get(idx);
			int ii = 0;
			while ((ii < pointCount))
			{
				xx = (xx + this.geometryCoder.readSigned(this.scratchReader));
				yy = (yy + this.geometryCoder.readSigned(this.scratchReader));
				line.addPoint(new GeoPoint(xx, yy));
				ii++;
			}
			return line;
		}
		catch (Exception error)
		{
			return null;
		}
	}

	/**
	 * Revision data, when stored, is decoded as the length; otherwise the decoded path's
	 * getLengthInfo is used, and a failure gives 1.
	 */
	private int getWidthValue(int edgeIndex)
	{
		try
		{
			if (this.pointData != null)
				return decodeDistance(this.pointData.get(edgeIndex));
			RoutePath points;
			return ((points = this.buildPoints(edgeIndex)) == null) ? 1 : points.getLengthInfo().value;
		}
		catch (Exception error)
		{
			return 1;
		}
	}

	/**
	 * Only a non-empty road name can match, so two unnamed edges are not the same.
	 */
	private boolean hasSameName(int edgeIndexA, int edgeIndexB)
	{
		String name;
		if ((edgeIndexA < 0) || (edgeIndexB < 0))
			return false;
		if (((name = this.getRoadName(edgeIndexA)).length() > 0) && name.equals(this.getRoadName(edgeIndexB)))
			return true;
		return false;
	}

	/**
	 * The streetNameStrings names decide when both edges have one; if either is empty the
	 * comparison falls back to the roadNameStrings names.
	 */
	public final boolean hasSameRoadName(int edgeIndexA, int edgeIndexB)
	{
		String nameA;
		String nameB;
		if ((edgeIndexA < 0) || (edgeIndexB < 0))
			return false;
		nameA = this.getRoadNameAlt(edgeIndexA);
		nameB = this.getRoadNameAlt(edgeIndexB);
		if ((nameA.length() > 0) && (nameB.length() > 0))
			return nameA.equals(nameB);
		return (this.hasSameName(edgeIndexA, edgeIndexB));
	}

	/**
	 * Each edge is decoded into the shared tmpPoints, so the first heading is read before the
	 * second fill overwrites it; the direction bit selects headingAt(2) or (3) for the first edge
	 * and headingAt(0) or (1) for the second.
	 */
	public final int getTurnAngle(int edgeIndex1, int edgeIndex2)
		throws RouteException
	{
		if ((edgeIndex1 < 0) || (edgeIndex2 < 0))
			return 0;
		this.fillPoints((edgeIndex1 >> 1), this.tmpPoints);
		int hdg1 = ((edgeIndex1 % 2) == 0) ? this.tmpPoints.headingAt(2) : this.tmpPoints.headingAt(3);
		this.fillPoints((edgeIndex2 >> 1), this.tmpPoints);
		int hdg2 = ((edgeIndex2 % 2) == 0) ? this.tmpPoints.headingAt(0) : this.tmpPoints.headingAt(1);
		return Angle.normalize180((hdg2 - hdg1));
	}

	/**
	 * Uses the stored sectors: the first edge gives its end sector when even and start sector when
	 * odd, the second edge the reverse. Delta is B - A + 8 wrapped into -7..8; A = 4, B = 2 gives
	 * 6, so 3 or 6 by isForward, and B = 13 gives 17, wrapped to 1, so 1. Deltas of magnitude 1 or
	 * 2 give 1, and 0 gives 0.
	 */
	public final int getTurnType(int firstEdge, int secondEdge)
	{
		if ((firstEdge < 0) || (secondEdge < 0))
			return 0;
		int angA = this.getFlagIndexB((firstEdge >> 1));
		int bearingA = ((firstEdge % 2) == 0) ? (angA >> 4) : (angA & 15);
		int angB = this.getFlagIndexB((secondEdge >> 1));
		int bearingB = ((secondEdge % 2) == 1) ? (angB >> 4) : (angB & 15);
		int delta = (bearingB - bearingA + 8);
		if (delta > 8)
			delta = (delta - 16);
		if (delta <= -8)
			delta = (delta + 16);
		if (delta > 2)
			if (this.isForward((firstEdge >> 1)))
				return 3;
			else
				return 6;
		else if (delta < -2)
			if (this.isForward((firstEdge >> 1)))
				return 6;
			else
				return 3;
		else if (delta >= 1)
			return 1;
		else if (delta <= -1)
			return 1;
		else
			return 0;
	}

	/**
	 * An even directed index yields the edge's first point and an odd one its last; shape is
	 * overwritten as a side effect.
	 */
	public final void getStartPoint(int posIndex, GeoPoint dest, RoutePath shape)
	{
		if (posIndex < 0)
		{
			dest.reset();
			return;
		}
		this.fillPoints((posIndex >> 1), shape);
		if (shape.count != 0)
			dest.setFrom(((posIndex % 2) == 0) ? shape.getPoint(0) : shape.getPoint(shape.count - 1));
		else
			dest.reset();
	}

	/**
	 * Mirror of getStartPoint: an even index yields the last point and an odd one the first.
	 */
	public final void getEndPoint(int posIndex, GeoPoint dest, RoutePath shape)
	{
		if (posIndex < 0)
		{
			dest.reset();
			return;
		}
		this.fillPoints((posIndex >> 1), shape);
		if (shape.count != 0)
			dest.setFrom(((posIndex % 2) == 0) ? shape.getPoint(shape.count - 1) : shape.getPoint(0));
		else
			dest.reset();
	}

	/**
	 * The edge's points are decoded in travel direction (even START_END, odd END_START), and the
	 * value from computeRouteInto is multiplied with FixedMath by the edge length from
	 * getLaneCount.
	 */
	public final int computeTurn(int index, GeoPoint start, RoutePath tmp, GeoPoint prev, IntPoint anchor, Polyline geomBuf, GeodesicBoundingBox bbox, CartesianBoundingBox bounds64, PointVisitor proj)
	{
		if (index < 0)
			return 0;
		IntValue turnResult = new IntValue(0);
		this.fillPointsDirected((index >> 1), tmp, (((index % 2) == 0) ? EndpointMode.START_END : EndpointMode.END_START));
		tmp.computeRouteInto(start, new IntKey(0), turnResult, false, prev, anchor, geomBuf, bbox, bounds64, proj);
		return FixedMath.multiply(FixedMath.toFixed(this.getLaneCount((index >> 1))), turnResult.value);
	}

	public final int computeCost(int index, GeoPoint start, RoutePath tmp)
	{
		if (index < 0)
			return 0;
		IntKey placeKey = new IntKey(0);
		IntValue turnResult = new IntValue(0);
		this.fillPointsDirected((index >> 1), tmp, (((index % 2) == 0) ? EndpointMode.START_END : EndpointMode.END_START));
		tmp.computeRoute(start, placeKey, turnResult, false);
		// The route value is scaled by 10000 and rounded to an integer, then multiplied by the
		// length and divided back; a rounded product of 2500 on a 400-unit edge gives 400 x 2500 /
		// 10000 = 100.
		return (((this.getLaneCount((index >> 1)) * FixedMath.roundToInt(FixedMath.multiply(turnResult.value, FixedMath.toFixed(10000)))) / 10000));
	}

	/**
	 * The exclude flag is passed on as collectNeighbours' includeSelf argument.
	 */
	public final void collectEdges(int startIndex, IntVector limit, boolean exclude)
	{
		if (startIndex < 0)
		{
			limit.clear();
			return;
		}
		this.collectEdgesDirected(startIndex, limit, exclude, false);
	}

	/**
	 * Collects in reverse orientation with the flag false, so the edge itself is kept or dropped
	 * as fillNeighbors decides for includeSelf false.
	 */
	public final void collectAllEdges(int startIndex, IntVector limit)
	{
		if (startIndex < 0)
		{
			limit.clear();
			return;
		}
		this.collectReverseEdges(startIndex, limit, false);
	}

	public final void collectReverseEdges(int startIndex, IntVector limit, boolean exclude)
	{
		if (startIndex < 0)
		{
			limit.clear();
			return;
		}
		this.collectEdgesDirected(startIndex, limit, exclude, true);
	}

	private void collectEdgesDirected(int startIndex, IntVector limit, boolean exclude, boolean reverse)
	{
		if (startIndex < 0)
		{
			limit.clear();
			return;
		}
		// Without reverse, an even directed index reads the backward node and an odd one the
		// forward node; reverse swaps this, so index 6 reads edge 3's backward node.
		boolean negate = !reverse ? ((startIndex % 2) == 0) : ((startIndex % 2) != 0);
		this.collectNeighbours(limit, (startIndex >> 1), !negate, exclude, reverse);
	}

	public final int countEdges(int startIndex, boolean excludeBackward)
	{
		if (startIndex < 0)
			return 0;
		return this.countEdgesDirected(startIndex, excludeBackward, false);
	}

	/**
	 * Selects the same node as collectEdgesDirected for the same inputs and counts getNeighbours'
	 * result, with exclude again passed as includeSelf; a failed lookup counts as 0.
	 */
	private int countEdgesDirected(int startIndex, boolean exclude, boolean reverse)
	{
		if (startIndex < 0)
			return 0;
		boolean direction = !reverse ? ((startIndex % 2) != 0) : ((startIndex % 2) == 0);
		int[] adjacentEdges = this.getNeighbours((startIndex >> 1), direction, exclude);
		if (adjacentEdges == null)
			return 0;
		return adjacentEdges.length;
	}
}
