/*
 * Reads one chapter of surface records from a WcfInputStream into a SurfaceStore, decoding only
 * the attributes switched on in RouteFlags. decode2() reads the chapter header and opens a store
 * session. It then reads groups of surfaces, each with a kind, a repeat count and an optional box,
 * and fills one reused RouteInfo per surface before passing it to addSurface(). The source is
 * marked after the header and after each group.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;

// ****************************************************************** 
public final class SurfaceDecoder extends ListenerHolder
{
  private Holder      owner;
  private SurfaceStore mDest;
  private RouteInfo mScratch;
  private WcfInputStream mSrc;
  private RouteFlags       flags; 
  private GeodesicBoundingBox boundingBox = null;

  private byte kind;
  private boolean decodeFinished = false; // true if decode was called before
  /**
   * Running longitude and latitude of the last decoded point, carried across surfaces as the base
   * for the next surface's first delta.
   */
  private int lx = 0;
  private int ly = 0;
  private int surfaceCount = 0; // number of tracks in src stream
  public  int decodedCount = 0; // number of tracks already readed
  public  boolean decodedAllCoordinates = false;
					
  public SurfaceDecoder(WcfInputStream src, SurfaceStore dest, RouteFlags flags, ProgressListener listener, Holder parentFactory) throws ImportException, NullPointerException, IllegalStateException
  {
    super(listener);
    this.owner      = parentFactory;

    if(src == null || dest == null || flags == null) {
      throw new NullPointerException("NullPointer passed to SurfaceDecoder constructor.");
    }

    if(!flags.anySet())
      throw new ImportException("no surface attribute to decode");

    // defaults
    this.mSrc   = src;
    this.mDest    = dest;
    this.flags   = flags;			
    this.mScratch   = new RouteInfo();
    this.decodeFinished = false;
		
    this.lx = 0;
    this.ly = 0;

    this.boundingBox = null;
  }
		
  // -------------------------------------------------------------------------
  public final int decode2() 
         throws Exception, IllegalStateException, ImportException,
                EOFException, IOException 
  {
    if(decodeFinished) {
      throw new IllegalStateException("The decode() function has already been called on this SurfaceDecoder");
    }
    // save source position in case we need to rewind
    mSrc.mark();
							
    // The header is read only while decodedAllCoordinates is false. A repeated call after an
    // exception in the surface loop therefore continues with the surfaces instead of reading the
    // header again.
    if(!decodedAllCoordinates) {
      // -- read Chapter Header -----------------------------------------
      readHeader();

      mDest.finishSession();
      // An empty chapter returns 0 right after the store is closed, without setting
      // decodeFinished.
      if(this.surfaceCount == 0) {
        return 0;  // no surface data available
      }
      // -- open destination (for surface count typical for this chapter)
      mDest.startSession(surfaceCount, boundingBox, flags);
      decodedAllCoordinates = true;
      mSrc.mark();				
    }


    while(decodedCount < this.surfaceCount) {
      // -- read Surface Header -------------------------------------
      kind = (byte)(mSrc.read() - 1);
      int surfaceRepeat = (int)mSrc.readInt32();

      // The count is advanced for the whole group before its surfaces are read, which is why the
      // progress index below subtracts surfaceRepeat again.
      decodedCount += surfaceRepeat;

      // -- read Surface Bounding Box ---------------------------------
      if(flags.flagE) {
        try { 
          int x1 = (int)mSrc.readInt64();
          // The group box is stored as x1, width, y1, height, so each far corner is rebuilt by
          // adding the first value; for example, 100 and 20 give x2 = 120.
          int x2 = (int)((int)mSrc.readInt64() + x1);
          int y1 = (int)mSrc.readInt64();
          int y2 = (int)((int)mSrc.readInt64() + y1);
          GeodesicBoundingBox bb = new 
            GeodesicBoundingBox(x1, y1, x2, y2);
          mDest.paintRegion(kind, (GeodesicBoundingBox)bb);
        }
        catch(Exception e) { 
          // Each attribute failure sets its flag on the owner's cache logger before rethrowing, so
          // the logger shows which attribute failed to decode.
          owner.cache.logger.flagE = true; 
          throw e;  
        }
      }

      // -----------------------------------------------------------------
      for(int surface=0; surface < surfaceRepeat; surface++) {						
        mScratch.kind = kind; 
        // -- read SurfaceTimestamp-Delta -----------------------------
        if(flags.flagC) { 
          try {							
            mScratch.timestamp += mSrc.readInt64();
          } catch(Exception e){ owner.cache.logger.flagC = true;  throw e; }
        }
        //
        // -------------------(SurfaceNameBackwardDelta. readString or reuse previous string)--
        if(flags.flagD) { 
          try {					
            mScratch.count = (int)mSrc.readInt32(); // SurfaceNameBackwardDelta
            // A backward delta of 0 means a new name follows in the stream. Any other value leaves
            // name null so the store reuses an earlier name.
            if(mScratch.count == 0) {  // add string was NOT yet decoded before
              mScratch.name = mSrc.readString(); 
            } else {
              mScratch.name = null;  // reuse previous
            }	
          }catch(Exception e) { owner.cache.logger.flagD =  true; throw e; }
        }
        //
        // --------------(SurfaceLongitudeLatitudeDelta ValueAlongTheTrack)---------..
        if(flags.flagA) { 
          try {	readCoordinates(); }
          catch(Exception e){
            owner.cache.logger.flagA = true;
            throw e; 
          }
        }
        //
        // ------------------- decode finished --------------------------------
        mDest.addSurface(mScratch);
        if(super.listener != null) { 
          // With 200 surfaces, idx 0 and idx 1 both give percent 0, because Java truncates
          // -100/200 to 0. The first callback therefore comes at idx 2, and the last surface
          // always reports.
          int idx = decodedCount - surfaceRepeat + surface  ;
          // always report the last surface
          if(           idx == this.surfaceCount-1 ||   
            (idx * 100)/this.surfaceCount !=       // skip callbacks for same int("percent")
            (idx-1) * 100/this.surfaceCount) { 
            try { super.listener.onDrag(2, idx+1, this.surfaceCount);
            } catch(Exception e) { e.printStackTrace(); }
          }
        }
      }
      mSrc.mark(); // now allow to rewind to here
    }
    mDest.finishSession();
    decodeFinished = true;
    return this.surfaceCount;
  }

  private void readCoordinates() throws EOFException,IOException {
    int count = (int)mSrc.readInt32(); // SurfaceLongitudeLatitudeDeltaCount
    if(count <= 0) {
      throw new IOException("invalid SurfaceLongitudeLatitudeDeltaCount: " + count);
    }
    mScratch.index = count;
    // The scratch arrays are reallocated only when too small, so they can hold more slots than
    // index says.
    if( mScratch.values == null || 
      (mScratch.values.length < mScratch.index)) {
      mScratch.values = new int[mScratch.index]; 
    }
    if( mScratch.coords == null || 
      (mScratch.coords.length < mScratch.index)) {
      mScratch.coords = new int[mScratch.index]; 						
    }
    // ----- longitude x, latitude y: absolute value at start of shape path --------		
    mScratch.values[0] = lx + (int)mSrc.readInt64();
    mScratch.coords[0] = ly + (int)mSrc.readInt64();
    // Later points are deltas from the previous point. For example, lx 100 with deltas 5 and -2
    // gives 105 and then 103, and 103 becomes the new lx.
    for(int index=1; index < mScratch.index; index++) 
    {
      mScratch.values[index] = mScratch.values[index-1] + 
        (int)mSrc.readInt64(); 
      mScratch.coords[index] = mScratch.coords[index-1] + 
        (int)mSrc.readInt64(); 
    }
    lx = mScratch.values[mScratch.index-1]; 
    ly = mScratch.coords[mScratch.index-1]; 
  }
  // Read a chapter header
  private void readHeader() throws EOFException, IOException 
  {		
    // -- read surface count					
    surfaceCount = (int)mSrc.readInt32();  // Fills ChapterSurfaceCount
    //-- read chapter bounding-box
	int x1, y1, x2, y2;			
    // Unlike the group box, the chapter box is read as four absolute values in the order x1, x2,
    // y1, y2.
    if(surfaceCount != 0 && flags.flagB) {  
			x1 = (int)mSrc.readInt64();  
			x2 = (int)mSrc.readInt64();
			y1 = (int)mSrc.readInt64();
			y2 = (int)mSrc.readInt64();
      boundingBox = new GeodesicBoundingBox(x1, y1, x2, y2);
			
    }
    // -- read and skip one int32 value --
    if(surfaceCount != 0 && flags.flagF) {
       mSrc.readInt32();
    }
    
  }
  
}
