/*
 * Decodes a stream of point groups into a PolylineStore. decode4 reads the header once and opens a
 * store session sized by its point count. It then reads each group's level, entry count and
 * optional bounds, and for each entry the fields enabled by the RouteAvoidOptions flags, passing
 * the shared PolylineData to addPolyline. Which fields appear in the stream depends on those
 * flags, so reader and writer must agree on them. When reading a field fails, the matching flag in
 * holder's map state is set before the exception is rethrown.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;

/** SummaryWorker
*
*  Decodes a stream of encoded polylines
*  into a polyline store
*/
public final    class   SummaryWorker   extends ListenerHolder   {


    public Holder holder;
    private WcfInputStream reader;

    /**
     * A single PolylineData is reused for every entry, so fields not read for an entry keep their
     * earlier values.
     */
    private PolylineData state;
    private PolylineStore store;

    private RouteAvoidOptions options;

    private GeodesicBoundingBox box = null;

    /**
     * Set after a complete decode; any later call then throws.
     */
    private boolean decoded = false;
    private byte level;

    /**
     * Running coordinates: the first point of each polyline is stored as a delta from the previous
     * polyline's last point.
     */
    private int lastY = 0;
    private int lastX = 0;
    private int pointCount = 0;

    /**
     * These fields are public and persist between calls; once headerRead is set, the header is not
     * read again.
     */
    public boolean headerRead = false;
    public int pointsRead = 0;

    /**
     * Rejects a null reader, store or options with NullPointerException, and options with no
     * avoidance enabled with ImportException.
     */
    public SummaryWorker(WcfInputStream reader, PolylineStore store, RouteAvoidOptions options, ProgressListener listener, Holder holder) throws ImportException,
                                                      NullPointerException,
                                                      IllegalStateException {

      super(listener);

      this.holder = holder;

      if (reader == null || store == null || options == null)
          throw new NullPointerException("NullPointer passed to PolylineDecoder constructor.");
      else if (!options.hasAnyAvoidance())
              throw new ImportException("no polyline attribute to decode");
             else {

               this.reader=reader;
               this.store=store;
               this.options=options;

               state = new PolylineData();

               decoded = false;

               lastX = 0;
               lastY = 0;

               box = null;
         }
     }

    /**
     * Returns the header's point count, or 0 without opening a session when that count is 0, in
     * which case decoded stays false. The reader is marked at the start, after the header and
     * after each group.
     */
    public final int decode4() throws Exception, IllegalStateException, ImportException, EOFException, IOException {

      if (decoded)
          throw new IllegalStateException("The decode() function has already been called on this PolylineDecoder");

		  reader.mark();

          if (!headerRead) {

              readHeader();

              // closeSession is called before openSession receives the header's count and box,
              // which stays null unless avoidHighways is set.
              store.closeSession();

              if (pointCount == 0)
                  return 0;

              store.openSession(pointCount,box,options);

              headerRead = true;
              reader.mark();
          }


          while (pointsRead < pointCount) {

          // Each group starts with a byte one above the level, a 32-bit entry count and, with
          // avoidUnpaved, a box stored as minimum and extent per axis, e.g. 10, 5, 20, 3 give x
          // 10..15 and y 20..23. pointsRead counts the whole group as soon as its count is read.
          level = (byte)(reader.read() - 1);
          int segmentRange = (int)reader.readInt32();

          pointsRead += segmentRange;

            if (options.avoidUnpaved) {

              try {
                int minX = (int)reader.readInt64();
	            int maxX = minX + (int)reader.readInt64();

	            int minY = (int)reader.readInt64();
	            int maxY = minY + (int)reader.readInt64();

	            GeodesicBoundingBox box = new GeodesicBoundingBox(minX, minY, maxX, maxY);
                store.indexSegment(level,box);
              } catch (Exception e) {
                  holder.cache.mapState.avoidUnpaved = true;
                  throw e;
              }
            }

            for (int i = 0; i < segmentRange; i++) {

                    state.level = level;

                    if (options.avoidFerries) {

                        try {
                            // value is a running sum: each entry adds its delta to the previous
                            // entry's total.
                            state.value += reader.readInt64();
                        } catch(Exception e) {
                            holder.cache.mapState.avoidFerries = true;
                            throw e;
                        }
                    }

                    if (options.avoidTunnels) {

                        try {
                          state.nameBackwardDelta=(int)reader.readInt32();
                          // A zero delta means the entry carries its own string; any other value
                          // leaves text null.
                          if (state.nameBackwardDelta==0)
                            state.text=reader.readString();
                              else
                                state.text=null;
                            } catch(Exception e) {
                                holder.cache.mapState.avoidTunnels = true;
                                throw e;
                            }
                    }

                    if (options.avoidTolls) {

                        try {
                            readSegment();
                        } catch (Exception e) {
                            holder.cache.mapState.avoidTolls = true;
                            throw e;
                        }
                    }

    			store.addPolyline(state);

                    if (super.listener != null) {

                        // progressPoint is the entry's overall index. Progress is reported at the
                        // last entry or whenever the integer percentage changes, e.g. with 200
                        // points at indices 2, 4, 6 and so on. Listener exceptions are printed and
                        // ignored, so decoding continues.
                        int progressPoint = (pointsRead-segmentRange+i);

                        if ((progressPoint == pointCount-1) || (progressPoint*100/pointCount != (progressPoint-1)*100/pointCount))
                        try {
                            super.listener.onDrag(1,(progressPoint+1),pointCount);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
	          	}

          reader.mark();
    	  	 }

          store.closeSession();

          decoded = true;
          return pointCount;
    }

    /**
     * Reads part offsets and points for one entry. The stored offset count is one less than the
     * real count, and offset 0 is implied. Arrays start at no more than 64 slots and grow only as
     * values arrive, so a large declared count allocates nothing up front. Points are delta-coded,
     * e.g. lastX 100 with deltas 5 and -2 gives x values 105 and 103.
     */
    private void readSegment()throws EOFException,IOException  {

      int offsetCount=((int)reader.readInt32() + 1);
      // A stored count of -1 or less, or Integer.MAX_VALUE, which overflows when 1 is added,
      // leaves fewer than one offset and is rejected.
      if (offsetCount < 1)
          throw new IOException("Invalid offset count: " + offsetCount);

      int[] offsets=new int[Math.min(offsetCount, 64)];

      offsets[0]=0;

      for(int i=1; i<offsetCount; i++ ) {
          offsets=ensureCapacity(offsets, i + 1);
          offsets[i]=(int)reader.readInt32();
      }

      state.partOffsets=trimTo(offsets, offsetCount);

      int size=(int)reader.readInt32();
      if (size < 1)
          throw new IOException("Invalid point count: " + size);

      int[] xs= new int[Math.min(size, 64)];
      int[] ys= new int[Math.min(size, 64)];

      xs[0]=lastX+(int)reader.readInt64();
      ys[0]=lastY+(int)reader.readInt64();

      for(int i=1; i < size; i++) {
        xs=ensureCapacity(xs, i + 1);
        ys=ensureCapacity(ys, i + 1);
        xs[i]=xs[i-1]+(int)reader.readInt64();
        ys[i]=ys[i-1]+(int)reader.readInt64();
      }

      state.size=size;
      state.xs=trimTo(xs, size);
      state.ys=trimTo(ys, size);

      // Carried into the next entry's first point.
      lastX=state.xs[state.size-1];
      lastY=state.ys[state.size-1];
     }

    /**
     * Returns the array unchanged when it fits. Otherwise it copies into an array of double the
     * length, capped at Integer.MAX_VALUE - 8 but never below needed, e.g. 64 slots needing 65
     * become 128. The long product keeps the doubling from overflowing.
     */
    private static int[] ensureCapacity(int[] array, int needed) {
      if (needed <= array.length)
          return array;

      long doubled = (long)array.length * 2;
      int[] grown = new int[(int)Math.max(needed, Math.min(doubled, Integer.MAX_VALUE - 8))];
      System.arraycopy(array, 0, grown, 0, array.length);
      return grown;
    }

    /**
     * Returns the same array when its length already matches, else a copy of its first length
     * elements.
     */
    private static int[] trimTo(int[] array, int length) {
      if (array.length == length)
          return array;

      int[] trimmed = new int[length];
      System.arraycopy(array, 0, trimmed, 0, length);
      return trimmed;
    }

    /**
     * A zero count ends the header. With avoidHighways the box follows as absolute minX, maxX,
     * minY, maxY, unlike the minimum-plus-extent group boxes. With avoidSeasonal one 32-bit value
     * is read and discarded.
     */
    private void readHeader() throws EOFException,IOException  {
		pointCount=(int)reader.readInt32();

		if(pointCount == 0)
		    return;

        if(options.avoidHighways) {
            int minX = (int)reader.readInt64();
    		int maxX = (int)reader.readInt64();

    		int minY = (int)reader.readInt64();
    		int maxY = (int)reader.readInt64();

    		box = new GeodesicBoundingBox(minX, minY, maxX, maxY);
        }

      if(options.avoidSeasonal)
          reader.readInt32();

      }
}
