package unnamed;

/**
 * Stores polylines: their geometry as delta-encoded coordinates and, depending on the session options,
 * their names, a spatial index and a quad tree of their bounding-boxes.
 */
public final class PolylineStore extends RouteFilter {

  /**
   * The buffer used to store polylines' geometry.
   */
  private CompressedIntVector lineEncoder;

  /**
   * The buffer used to store the offset of each polyline in the geometry buffer.
   */
  private IntVector offsetStore;

  /**
   * The buffer used to store the minimum x of each polyline's bounding-box.
   */
  private IntVector xStore;

  /**
   * The buffer used to store the minimum y of each polyline's bounding-box.
   */
  private IntVector yStore;

  /**
   * Indicates the polyline attributes to be stored and managed.
   */
  private RouteAvoidOptions sessionOptions;

  /**
   * The capacity of the underlying stores.
   */
  private final int capacity;

  /**
   * The grid size used by the spatial index.
   */
  private final int gridSize;

  /**
   * The current number of polylines stored in the attribute store.
   */
  private int count;


  /**
   * The current polyline's bounding-box.
   */
  private GeodesicBoundingBox lastBounds;

  /**
   * The pending polyline's bounding-box.
   */
  private GeodesicBoundingBox pendingBox;

  /**
   * Indicates we are already within a session.
   */
  private boolean sessionActive;

  /**
   * Indicates whether it is the first time a session is opened or not.
   */
  private boolean sessionFresh;

  /**
   * Indicates whether a bounding-box was supplied to the session, in which case the polylines'
   * bounding-boxes are not merged into the pending bounding-box.
   */
  private boolean boundsPending;

  /**
   * The buffer used to store, for each polyline, the index of its name.
   */
  private IntVector indexStore;

  /**
   * Stores the polylines' names.
   */
  private CharVector attributeStore;

  /**
   * Index and retrieve polylines using a spatial index of type <code>SpatialGrid</code>.
   */
  private LongHashSet spatialIndex;

  /**
   * Store the polylines' bounding-boxes and use a QuadTree to index them.
   */
  private QuadTree tileIndex;

  /**
   * The level of each added polyline.
   */
  private ByteVector sampleBuffer;

  /**
   * Cursor used when reading a polyline's geometry.
   */
  public IntKey cursor;

  /**
   * Point handed to the coordinates converter.
   */
  public GeoPoint scratchPoint;

  /**
   * Receives the converted coordinates.
   */
  public IntPoint scratchPair;

  /**
   * Create a new polyline data store.
   *
   * @param n the capacity of the underlying stores
   * @param gs the grid size of the spatial index
   */
  public PolylineStore(int n, int gs) {
    super();
    cursor = new IntKey();
    scratchPoint = new GeoPoint();
    scratchPair = new IntPoint();

    capacity = n;
    count = 0;
    sessionFresh = true;
    sessionActive = false;
    boundsPending = false;

    gridSize = gs;
    sampleBuffer = new ByteVector(capacity);
  }

  /**
   * Extends the bounds of one level of the tile index.
   *
   * @param count The level of the tile index, between 0 and 37.
   * @param bounds The bounding-box to add; ignored if not valid.
   */
  public synchronized void indexSegment(int count, GeodesicBoundingBox bounds) {
    // Ignored outside a session, for levels outside 0 to 37, and for invalid bounds; exceptions
    // from the tile index are swallowed.
    if (!sessionActive || count < 0 || count >= 38 || !bounds.valid) return;
    try {
      if (tileIndex != null) tileIndex.moveTo(bounds, count);
    } catch (Exception e) {
    }
  }

  /**
   * Stores the supplied polyline.
   *
   * @param d The <code>PolylineData</code> object whose properties and geometry will be stored.
   * @return the id under which this polyline is stored or -1 if the polyline has not been stored (e.g. not in
   * the spatial index bounds).
   * @throws PolylineException if it occurs during the call.
   */
  public synchronized int addPolyline(PolylineData d) throws PolylineException {
    // The level is sampled before the spatial filter, so sampleBuffer also grows for polylines
    // rejected with -1.
    try {
      // Sample
      sampleBuffer.add(d.level);

      // Lets check if we have to add this polyline to the pool
      if (this.sessionOptions.avoidFerries)
      {
        if (!spatialIndex.add((d.value)))
        {
          return - 1;
        }
      }

      int id;
      if (sessionOptions.avoidTunnels)
      {
        // A zero delta starts a new name. A positive delta reuses the name index of the polyline
        // that many entries back in indexStore, so the delta must not exceed count.
        if (d.nameBackwardDelta == 0)
        {
          /* first name of the block */
          indexStore.add(attributeStore.size);
          attributeStore.appendString(d.text);
        }
        else
        {
          if (d.nameBackwardDelta < 0)
          {
            throw new PolylineException("PolylineNameBackwardDelta cannot be negative " + "value = " + d.nameBackwardDelta + ")");
          }
          id = indexStore.get(count - d.nameBackwardDelta);
          indexStore.add(id);
        }
      }

      if (this.sessionOptions.avoidTolls)
      {
        // first updates bounding box
        int xMin = d.xs[0], yMin = d.ys[0], xMax = d.xs[0], yMax = d.ys[0];
        for (int i = 1; i < d.size; i++)
        {
          int t;
          if ((t = d.xs[i]) > xMax) xMax = t;
          if ((t = d.ys[i]) > yMax) yMax = t;
          if ((t = d.xs[i]) < xMin) xMin = t;
          if ((t = d.ys[i]) < yMin) yMin = t;
        }
        
        /* record deltas info and starting position to retrieve these informations */

        xStore.add(xMin);
        yStore.add(yMin);
        offsetStore.add(lineEncoder.size());

        lineEncoder.writeSigned(xMax - xMin);
        lineEncoder.writeSigned(yMax - yMin);

        final int nbPart = d.partOffsets.length;
        
        /* tells the number of parts in the polyline */
        lineEncoder.writeUnsigned(nbPart);

        for (int i = 0, iPoint = 0; i < nbPart; i++)
        {
          /* computes the number of points in the part */
          final int nbPoint = (i == nbPart - 1 ? d.size : d.partOffsets[i + 1]) - d.partOffsets[i];
          
		  /* tells the number of points in the part */
          lineEncoder.writeUnsigned(nbPoint);
          
          /* writes the coordinates of the points in the part */
          for (int j = 0; j < nbPoint; j++, iPoint++)
          {
            if (iPoint == 0)
            {
              lineEncoder.writeSigned(d.xs[0] - xMin);
              lineEncoder.writeSigned(d.ys[0] - yMin);
            }
            else
            {
              lineEncoder.writeSigned(d.xs[iPoint] - d.xs[iPoint - 1]);
              lineEncoder.writeSigned(d.ys[iPoint] - d.ys[iPoint - 1]);
            }
          }
        }

        // When the session was opened with bounds, those bounds stand, and the polyline boxes are
        // not merged into them.
        if (!boundsPending)
        {
          if (lastBounds == null) lastBounds = new GeodesicBoundingBox(xMin, yMin, xMax, yMax);
          else lastBounds.setBounds(xMin, yMin, xMax, yMax);

          // The first box is copied, so the later merges write into pendingBox while set()
          // reuses lastBounds for the next polyline.
          if (pendingBox == null) pendingBox = new GeodesicBoundingBox(xMin, yMin, xMax, yMax);
          else GeodesicBoundingBox.union(pendingBox, lastBounds);
        }
      }

      int idxCount = d.level;
      /* adds the polyline bounding-box to the index according to the polyline level */
      if (sessionOptions.avoidTolls && tileIndex != null) indexPolyline(idxCount, d);

      // The id is count before the increment; indexPolyline relies on count still being the old
      // value.
      count++;
    } catch (PolylineException pe) {
      throw pe;
    } catch (Exception ioe) {

      // Other errors are printed and rethrown as a PolylineException.
      System.out.println(new StringBuffer().append("Exception in PolylineStore.addPolyline() :\n").append(ioe).toString());
      ioe.printStackTrace();
      throw new PolylineException(ioe.toString());
    }
    return count - 1;
  }

  /**
   * Closes the current session; the stores stay fresh if no polyline has been stored.
   */
  public synchronized void closeSession() {
    sessionActive = false;
    // The rest is skipped while nothing has been stored, which keeps sessionFresh true so the next
    // open still creates the stores.
    if (count == 0) return;
    boundsPending = false;
    sessionFresh = false;
  }

  /**
   * Gets the stored segment indices that intersects the given bounding-box
   *
   * @param segmentBounds The bounding-box of the segments to retrieve
   * @param lengthThreshold Passed on to the tile index query.
   * @return The segment indices that intersect the bounding-box, an empty array if there is no tile index
   * or the query fails, or <code>null</code> if the bounding-box is <code>null</code> or not valid.
   */
  public synchronized int[] findIndices(GeodesicBoundingBox segmentBounds, int lengthThreshold) {
    if (segmentBounds == null || !segmentBounds.valid) return null;

    int[] items;
    try {
      if (tileIndex == null) items = new int[0];
      else items = tileIndex.query(segmentBounds, lengthThreshold);
    } catch (Exception e) {
      items = new int[0];
    }
    return items;
  }

  /**
   * <p>
   * Starts a new session of several calls to {@link #addPolyline(PolylineData)}.
   * <p>
   * The first session creates the stores selected by the session options.
   * <p>
   * Subsequent sessions add their content to the previous sessions.
   *
   * @param totalPolylinesNumber the expected total number of polylines.
   * @param segmentBounds the bounding-box used to define the quad tree tile descriptor.
   * @param sessionOptions the set of options that defines which data or information of a polyline will be managed and indexed.
   * @throws IllegalStateException if a session is already opened.
   */
  public synchronized void openSession(int totalPolylinesNumber, GeodesicBoundingBox segmentBounds, RouteAvoidOptions sessionOptions) throws IllegalStateException, Exception {
    if (sessionActive) throw new IllegalStateException("Cannot start session since a another session is already opened.");

    if (segmentBounds != null)
    {
      if (pendingBox == null) pendingBox = segmentBounds;
      else GeodesicBoundingBox.union(pendingBox, segmentBounds);

      // The first bounds set all 38 levels of a new quad tree; later bounds extend every level and
      // grow its capacity.
      if (tileIndex == null)
      {
        tileIndex = new QuadTree(this, 38, totalPolylinesNumber);
        for (int j = 0; j < 38; j++)
        {
          tileIndex.setNode(pendingBox, j);
        }
      }
      else
      {
        for (int j = 0; j < 38; j++) tileIndex.moveTo(segmentBounds, j);

        tileIndex.grow(totalPolylinesNumber);
      }
    }

    // Stores are created only on the first session, so options passed later are ignored.
    if (sessionFresh)
    {
      if (sessionOptions.avoidTunnels)
      {
        indexStore = new IntVector(totalPolylinesNumber);
        attributeStore = new CharVector(capacity);
      }

      if (sessionOptions.avoidTolls)
      {
        lineEncoder = new CompressedIntVector(capacity);
        offsetStore = new IntVector(totalPolylinesNumber);
        xStore = new IntVector(totalPolylinesNumber);
        yStore = new IntVector(totalPolylinesNumber);
      }
      if (sessionOptions.avoidFerries) spatialIndex = new LongHashSet(capacity, gridSize);

      if (segmentBounds != null)
      {
        // Replaces any merged box with the supplied bounds and stops polylines from extending it.
        pendingBox = segmentBounds;
        boundsPending = true;
      }
      this.sessionOptions = sessionOptions;
    }
    else if (segmentBounds != null)
    {
      // The receiving box must exist at this point; it is either an earlier session's bounds or
      // the first polyline's box.
      GeodesicBoundingBox.union(pendingBox, segmentBounds);
      boundsPending = true;
    }

    sessionActive = true;
  }

  /**
   * Reads the specified polyline geometry from the store.
   *
   * @param id The index of the polyline to retrieve from the store.
   * @param cs The converter used to convert internal coordinates in target units.
   * @param xs Receives the converted x coordinates; nothing is read if <code>null</code>.
   * @param ys Receives the converted y coordinates.
   * @param parts Receives the number of points of each part.
   */
  public synchronized void readPolyline(int id, PointVisitor cs, IntVector xs, IntVector ys, IntVector parts) {
    if (xs == null) return;
    xs.clear();
    ys.clear();
    parts.clear();
    if (id < 0 || id >= count || cs == null) return;

    // Must decode in exactly the order addPolyline wrote: width, height, part count, then per-part
    // counts and deltas.
    cursor.value = offsetStore.get(id);

    // Read bounding-box
    // width, height

    lineEncoder.readSigned(cursor);
    lineEncoder.readSigned(cursor);

    final int nbPart;

    /* read the number of parts in the polyline */
    xs.ensureCapacity(nbPart = lineEncoder.readUnsigned(cursor));

    ys.ensureCapacity(nbPart);

    /* reads the 1st x and y values */
    int x = xStore.get(id);
    int y = yStore.get(id);
    for (int i = 0; i < nbPart; i++)
    {
      /* reads the number of points in the part */
      final int nbPoint = lineEncoder.readUnsigned(cursor);
      parts.add(nbPoint);

      /* reads the coordinates of the points in the part */
      for (int j = 0; j < nbPoint; j++)
      {
        x += lineEncoder.readSigned(cursor);
        y += lineEncoder.readSigned(cursor);

        scratchPoint.longitude = x;
        scratchPoint.latitude = y;
        cs.projectPoint(scratchPoint, scratchPair);
        xs.add(scratchPair.x);
        ys.add(scratchPair.y);
      }
    }
  }

  
  
  /**
   * Tells whether the bounding-box of the specified polyline intersects the supplied bounding-box.
   */
  public boolean accept(GeodesicBoundingBox bb, int index) {
    int x = xStore.get(index);
    int y = yStore.get(index);
    // Reads only the stored width and height; the maximum is the minimum plus the extent. For
    // example, xMin 10 with width 5 gives xMax 15.
    IntKey reader = new IntKey(offsetStore.get(index));
    int xMax = x + lineEncoder.readSigned(reader);
    int yMax = y + lineEncoder.readSigned(reader);
    // Edges that touch count as intersecting, because the comparisons are inclusive.
    if(yMax >= bb.min.latitude && y <= bb.max.latitude
          && xMax >= bb.min.longitude && x <= bb.max.longitude)
    {
      return true;
    } else {
      return false;
    }
}
  /**
   * Adds the bounding-box of the supplied polyline to the tile index.
   *
   * @param idxCount the level of the tile index
   * @param d the polyline
   */
  private void indexPolyline(int idxCount, PolylineData d) {
    // first consider first coordinate as bounding-box
    int xMin = d.xs[0], yMin = d.ys[0], xMax = d.xs[0], yMax = d.ys[0];
    for (int i = 1; i < d.size; i++)
    {
      if (d.xs[i] > xMax)
      {
        xMax = d.xs[i];
      }
      if (d.ys[i] > yMax)
      {
        yMax = d.ys[i];
      }
      if (d.xs[i] < xMin)
      {
        xMin = d.xs[i];
      }
      if (d.ys[i] < yMin)
      {
        yMin = d.ys[i];
      }
    }
    final GeodesicBoundingBox bounds = new GeodesicBoundingBox(new GeoPoint(xMin, yMin), new GeoPoint(xMax, yMax));
    // Uses the not-yet-incremented count as the polyline's id.
    tileIndex.insert(bounds, count, idxCount);
  }

}
