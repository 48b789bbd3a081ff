package unnamed;

// Flags used:
//  A (boolean) - store surface coordinates and index them spatially
//  C (boolean) - detect duplicates using the surface timestamps
//  D (boolean) - store surface names

public final class SurfaceStore extends RouteFilter
{
  // ---- Member Variables -----------------
  private int                   capacity;
  private int                   count;
  
  private RouteFlags flags; // marks selected attributes
  public      IntKey cursor = new IntKey();
  private LongHashSet filter; // detects duplicates of imported tracks if bit C was set
  private boolean                 fresh; // true until the first session with surfaces was finished
  private boolean                 open;  // true after startSession() and before the next finishSession()	
  private boolean                  dirty; // true if the session got its bounding box from the caller

  private GeodesicBoundingBox                bounds; // overall bounding box
  private QuadTree           overlay; // quad tree to index surface positions
  // Surface names -------------------------------------------------
  private IntVector deltaHistory; // index into deltaSet for each surface
  private CharVector deltaSet;   // character storage of the surface names
        
  // Coordinates ---------------------------------------------------
  private IntVector xAnchors; // min x-coordinate of each surface bounding box
  private IntVector yAnchors; // min y-coordinate of each surface bounding box
  private CompressedIntVector    coder; // encodes/decodes fixp-integers + shape point sequence
  private IntVector shapeRefs;

  private ByteVector             index; // bundle ID of the i-th surface
  private final int              limit;
  public GeoPoint                            point = new GeoPoint();
 
  // -----------------------------------------------------------------------
  // Constructor
  // -----------------------------------------------------------------------
  public SurfaceStore(int surfaceCount, int timestampHashCapacity)
  {
    this.capacity = surfaceCount;
    this.count  = 0;                        
    this.fresh  = true;  
    this.open   = false;
    this.dirty  = false;
    this.limit = timestampHashCapacity; // needed for initialization in later startSession() calls
    this.index = new ByteVector(this.capacity);
  }


  // -----------------------------------------------------------------------
  // paintRegion()
  // -----------------------------------------------------------------------
  public final synchronized void paintRegion(int surfType, GeodesicBoundingBox bbox)
  {
    if(!open) { return;  }
    if(surfType < 0 || surfType >= 38) { return; } // 38 surface bundles
    
    
      if(!bbox.valid) { return; }
	  try {
		  if(this.overlay != null) {
			  this.overlay.moveTo(bbox, surfType);
		  }  					
	  }catch(Exception e){
		  return;
	  }
      return;
  }
  public final synchronized int addSurface(RouteInfo track) throws ImportException
  {
   try{
    index.add(track.kind); 
    
    // --- test for duplicate entry if DUPLICATE flag is set ----------------------
    if(flags.flagC) {
      if(!this.filter.add(track.timestamp)) {
        return -1;
      }
    }

    // --- append string, if SURFACESTRING flag is set ----------------------
    if(flags.flagD) {
      // is no delta, but a complete string?
      if(track.count == 0) { 	
        this.deltaHistory.add(this.deltaSet.size); // add string index
        this.deltaSet.appendString(track.name);	
      }
      else if(track.count < 0) { 
        throw new ImportException("SurfaceNameBackwardDelta cannot be negative value = "+track.count+")");
    }
      else { // is a delta (or: reuse)
        this.deltaHistory.add(this.deltaHistory.get(this.count-track.count)); // reuse referenced index
      }		
    }
    // --- append coordinates, if COORDINATES flag is set -------------------		
    if(flags.flagA) {
      // -- bouding box of all surface coordinates
      int x1 = track.values[0]; int y1 = track.coords[0];
      int x2 = track.values[0]; int y2 = track.coords[0];
      for(int i=1; i < track.index; i++) {
        int roAlt, rxAlt; // remember absolute coordinates
        roAlt = track.values[i]; rxAlt = track.coords[i];
        if (roAlt > x2) x2 = roAlt;
        if (rxAlt > y2) y2 = rxAlt;
        if (roAlt < x1) x1 = roAlt;
        if (rxAlt < y1) y1 = rxAlt;
      }
      // -- append surface path to the coordinate vector ------------------------
      this.xAnchors.add(x1); // reference point (min corner of the surface bounding box)
      this.yAnchors.add(y1);
      this.shapeRefs.add(this.coder.size());
      // -- store bounding box coordinates deltas
      coder.writeSigned(x2 - x1);
      coder.writeSigned(y2 - y1);
      coder.writeUnsigned(track.index);
      for(int i=0; i < track.index; i++) { // store shape sequence deltas
        if(i == 0) { 
					coder.writeSigned(track.values[0] - x1);				
          coder.writeSigned(track.coords[0] - y1);
        }
        else       {
					coder.writeSigned(track.values[i] - track.values[i-1]);
          coder.writeSigned(track.coords[i] - track.coords[i-1]);
        }  
      }		
      // --- extend overall bounding box, but only if it wasn't given in startSession() 
      if(!this.dirty) {
        GeodesicBoundingBox inserted = new GeodesicBoundingBox(x1, y1, x2, y2);
        if(this.bounds == null) { this.bounds  = inserted; }
        else                         { 
          GeodesicBoundingBox.union(this.bounds, inserted);  
        }
      }		
    } 
    int bundleID = track.kind;						
    // -- insert into spatial grid index -------------------------
		
    // -- we only store surface with coordinates, surface names are recorded without geometry
    if(flags.flagA && this.overlay != null) { updateIndex(bundleID, track); }
  
    // --- increase count of added surface ----------------------------------------
    this.count++;

   }catch(Exception e){
    System.out.println("Exception in SurfaceStore.addSurface() :\n"+e);
    e.printStackTrace();
    if(e instanceof ImportException) { throw (ImportException)e; }
    throw new ImportException("Exception in SurfaceStore.addSurface() : "+e);
   } 
    return this.count-1;
  }

  public final synchronized void finishSession() {
    this.open  = false;    
    if(this.count == 0) { return; }
    this.dirty = false;  
    this.fresh = false;  
  }
  
  // -----------------------------------------------------------------------
  //  SurfaceStore.surfacesIn
  // -----------------------------------------------------------------------

	  public final synchronized int[] surfacesIn(GeodesicBoundingBox r, int maxHits)
	  {
		  int hits[]= null;
	    if(r == null || !r.valid) return null;
	    if(maxHits<0) return null;
	  

      try {
        if(this.overlay == null) {
          hits = new int[0];
        }
        else {
          hits = this.overlay.query(r, maxHits);
        }
      }
      catch(Exception e) { 
        hits = new int[0];
      }
      
      return hits;
	  }

	  public final synchronized void startSession(int newSurfaceCount,GeodesicBoundingBox bb, RouteFlags flags)
	    throws IllegalStateException, Exception
	  {
	    if(this.open) {
		  throw new IllegalStateException("Cannot start session since a another session is already opened.");
	    }
	    if(bb != null) {
          if(this.bounds == null) { this.bounds  = bb; }
          else                    { GeodesicBoundingBox.union(this.bounds, bb); }
		  if(this.overlay == null) { 
			this.overlay  = new QuadTree(this, 38, newSurfaceCount);
			for(int idx=0; idx < 38; idx++) { this.overlay.setNode(this.bounds, idx); } // init position state

		  }
		  else {
			
			for(int idx=0; idx < 38; idx++) { this.overlay.moveTo(bb, idx); } // init position state
			this.overlay.grow(newSurfaceCount);
		  }
	    }
  
	    if(this.fresh) { 
		  this.capacity = newSurfaceCount;
		  if(flags.flagD)     {
			  this.deltaHistory  = new IntVector             (newSurfaceCount); this.deltaSet    = new CharVector   (this.capacity);
		  }
		  if(flags.flagA)  {
			  this.coder = new CompressedIntVector(this.capacity); this.shapeRefs = new IntVector             (newSurfaceCount);
			  this.xAnchors = new IntVector                  (newSurfaceCount);  this.yAnchors = new IntVector             (newSurfaceCount);
		  }
		  if(flags.flagC) { this.filter  = new LongHashSet(this.capacity, this.limit); }
  
		  if(bb != null) { this.bounds = bb; this.dirty = true; }
		  this.flags = flags;  
	    }
	    else { if(bb != null) { GeodesicBoundingBox.union(this.bounds, bb); this.dirty = true; } }
  
	    this.open=true;
	  }
  public final synchronized void renderSurfaces(int surfaceId, PointVisitor projection, Polyline apath)
    { 
      if(apath == null) { return; }
      if(surfaceId < 0 || surfaceId >= this.count || projection == null) {
        apath.clear();
        return;
      }
      // -- get coordinate stream start-position and decode path 
      cursor.value = this.shapeRefs.get(surfaceId);
      coder.readSigned(cursor) ; // skip width of shape bounding box 
      coder.readSigned(cursor) ; // skip height of shape bounding box 
      int lauflen   = coder.readUnsigned(cursor); 
      apath.setSize(lauflen);        // space for full size polygon

      // -- decode path coordinates
      int lx = this.xAnchors.get(surfaceId); // reference x-pos of shape
      int ly = this.yAnchors.get(surfaceId);
      for(int i=0; i < lauflen; i++) {
        lx += coder.readSigned(cursor);
        ly += coder.readSigned(cursor);
        this.point.longitude = lx; 
        this.point.latitude = ly;
        projection.projectPoint(this.point, apath.getPoint(i));
      }
    }
  
    public final synchronized void readBounds(int idx, GeodesicBoundingBox b)
    {  
      b.reset();
      if(idx < 0 || idx >= this.count) { return; }
      try { computeBounds(idx, b); }   catch(Exception ignored) { }
    }
    private void computeBounds(int idx, GeodesicBoundingBox b) {
      int x0    = this.xAnchors.get(idx); // min x of shape bounding box
      int y0    = this.yAnchors.get(idx);
      IntKey cursor = new IntKey(this.shapeRefs.get(idx));
  
      int x1    = x0 + coder.readSigned(cursor); // max x of shape bounding box
      int y1    = y0 + coder.readSigned(cursor); // max y of shape bounding box            
      b.setCorners(new GeoPoint(x0,y0), new GeoPoint(x1,y1));
    }
    
  public final boolean accept(GeodesicBoundingBox r, int surfaceIdx) 
  {
    int x0 = this.xAnchors.get(surfaceIdx); // reference point
    int y0 = this.yAnchors.get(surfaceIdx);
    IntKey cursor = new IntKey(this.shapeRefs.get(surfaceIdx));
    // -- valid Max/min xy-values computed from track bounding box
    int x1 = x0 + coder.readSigned(cursor);
    int y1 = y0 + coder.readSigned(cursor);

    return y1 >= r.min.latitude && y0 <= r.max.latitude &&
           x1 >= r.min.longitude  && x0 <= r.max.longitude;  
  }
  private void updateIndex(int overlayIdx, RouteInfo surface) {
    int  longitude, latitude;
    longitude = surface.values[0]; 
    latitude = surface.coords[0];
    int  left = longitude, top = latitude;
    int  right = left, bottom = top;
    for(int i=1; i < surface.index; i++) {
      if(surface.values[i] > right) {  right  = surface.values[i]; }
      if(surface.coords[i] > bottom) {  bottom = surface.coords[i]; }
      if(surface.values[i] <  left) {  left   = surface.values[i]; }
      if(surface.coords[i] <   top) {  top    = surface.coords[i]; }
    }    
    GeodesicBoundingBox b = new GeodesicBoundingBox(                   
      new GeoPoint(left, top),
      new GeoPoint(right, bottom));
    this.overlay.insert(b, this.count, overlayIdx); // may throw
  }
}
