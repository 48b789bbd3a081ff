/*
 * Collects tiles for edges reached backwards from a starting edge in an EdgeStore, annotates each
 * tile with bearings, sides, types and selected flags, and derives turn, flatness, signature and
 * tile counts from them. Edge ids carry a direction bit: shifting right by one gives the edge
 * index, and the low bit picks the mode, time and offset read for that edge. Tiles come from
 * computeRegion or extend, and setEndpointIndices marks the two focus tiles. A level pass
 * (computeAngles or assignCoords) must precede the offset passes that fill row and span,
 * computeSides must precede the flags-5 branch of computeTurn, computeTypes must precede
 * computeSignature, and markBlocked must precede countFree and countExposed.
 */
package unnamed;

/** Ring
*
*  Represents an ordered ring of tiles
*/
public final    class   Ring    extends PVector {

    // limit used when computing the side of a tile
    public static final Distance defaultLimit = new Distance(50);

    public Ring() {

    }

    // clones the given ring to a new instance
    private Ring(Ring ref) {
      // Copies each tile through the Tile copy constructor, but endIndices refers to the same
      // array as in ref, so changing focus indices on either ring changes both.
      super(ref.size);

      for (int i = 0; i < ref.size; i++) {
          Tile source = (Tile)ref.get(i);
          add(new Tile(source));
      }

      endIndices = ref.endIndices;
      direction = ref.direction;
    }

    // gets the first focus tile
    public final Tile getFirst() {
      // Meaningful only after setEndpointIndices has found the head edge; until then both indices
      // are 0, so getFirst and getSecond return the same tile.
      return (Tile)get(endIndices[0]);
    }

    // gets the second focus tile
    public final Tile getSecond() {
      return (Tile)get(endIndices[1]);
    }

    // gets the index of the first focus tile
    public final int getFirstIndex() {
      return endIndices[0];
    }

    // gets the index of the second focus tile
    public final int getSecondIndex() {
      return endIndices[1];
    }

    /**
     * Positions of the first and second focus tiles in this ring, written by setEndpointIndices.
     */
    private int[] endIndices = { 0, 0 };
    /**
     * Zero until extend determines a turn side, then 1 or 2, which computeTurn maps to 360 or 0.
     */
    private int direction = 0;

    /**
     * Point buffers created on first use and reused by extend and computeAngles instead of being
     * allocated per tile.
     */
    private RoutePath scratch;
    private RoutePath altScratch;

    /**
     * Replaces a filtered edge with the usable edges reached backwards from it, adding each
     * candidate that is not filtered, not a highway and not already in the ring. With no such
     * candidate, the filtered edge itself is added. With exactly one, that tile is removed again
     * and the filtered edge is added instead, unless its edge is already present. With two or
     * more, they all stay.
     */
    private void extendInto(EdgeStore store, int index) {

      IntVector experimental = new IntVector(5);

      store.collectReverseEdges(index,experimental,false);
      int pass = 0;

      for (int i = 0; i < experimental.size; i++) {
          int head = experimental.get(i);

          if (!MapMatcher.isFiltered(store,head) && !contains(new EdgeHandle(store,(head >> 1))) && !store.isHighway((head >> 1))) {
             pass++;

             add(new Tile(store,head));
          }
      }

      if (pass == 0)
          add(new Tile(store,index));
      else if (pass == 1) {

        // pop removes the single tile just added in the loop, since it was the last one appended.
        pop();

        if (!contains(new EdgeHandle(store,(index >> 1))))
            add(new Tile(store,index));
      }
    }

    /**
     * With a known direction the turn is fixed: 360 for direction 1, otherwise 0. For flags 5 it
     * averages the second tile's row with the side difference turned by 180. Otherwise it is the
     * level change from the first to the second tile, e.g. levels 350 and 10 give (360 + 10 - 350)
     * % 360 = 20.
     */
    public final int computeTurn(int flags) {
        if (hasDirection())

            return (direction == 1 ? 360 : 0);
         else if (flags == 5)
               return Angle.averageAngle(Angle.normalize180(getSecond().row),Angle.normalize180((getSecond().column - getFirst().column) + 180));
          else
               return (360 + (getSecond().level - getFirst().level)) % 360;
    }

    /**
     * Maps layer codes 1 and 2 to weight 6, code 3 to 5 and every other value to 4;
     * computeSignature scores these weights.
     */
    private static int toType(int type) {
        return (type == 1 || type == 2 ? 6 : (type == 3) ? 5 : 4);
    }

    // whether a turn direction has been determined
    public final boolean hasDirection() {
      return (direction != 0 ? true : false);
    }

    /**
     * Linear scan by edge index only, ignoring store and direction; it returns true when the scan
     * stops before the end.
     */
    public final boolean containsAtom(int index) {
      int i = 0;

      for (; i < size && ((EdgeHandle)get(i)).edgeIndex != index; i++);

      return (i != size ? true : false);
    }

    /**
     * Adds the tile for index, then handles each listed edge: one-way edges are queued, filtered
     * edges go through extendInto and the rest are added directly. The queue is then walked
     * breadth-first, and each queued tile's reversed neighbours are sorted the same way, skipping
     * duplicates. The result is the centre of the union of the queued tiles' bounds, or a new
     * GeoPoint when nothing was queued.
     */
    public final GeoPoint computeRegion(EdgeStore store, int index, IntVector list) {

      GeoPoint coord = new GeoPoint();

      int i;
      int j = 0;

      PVector pending = new PVector();

      for (add(new Tile(store,index)),i = 0; i < list.size; i++) {
            int until = list.get(i);

            if (store.isOneWay((until >> 1)))
               pending.add(new Tile(store,until));
              else if (MapMatcher.isFiltered(store,until))
                    extendInto(store,until);
                  else
                    add(new Tile(store,until));
        } while (j < pending.size) {
            // The queue grows while it is walked; the loop ends once every queued tile has been
            // expanded, and the contains check keeps a one-way edge from being queued twice.
            IntVector experimental = new IntVector(5);

            experimental.clear();

            ((Segment)pending.get(j++)).drawReversed(experimental,false);

            for (i = 0; i != experimental.size; i++) {
                int until = experimental.get(i);

                if (store.isOneWay((until >> 1))) {
                    if (!pending.contains(new EdgeHandle(store,(until >> 1))))
                        pending.add(new Tile(store,until));
                } else if (MapMatcher.isFiltered(store,until))
                    extendInto(store,until);
                  else if (!contains(new EdgeHandle(store,(until >> 1))))
                    add(new Tile(store,until));
             }
        }

        if (pending.size > 0) {
           GeodesicBoundingBox engulfing = ((Segment)pending.get(0)).getBounds();

           for (i = 1; i < pending.size; i++)
               GeodesicBoundingBox.union(engulfing,((Segment)pending.get(i)).getBounds());

              coord = engulfing.getCenter();
          }

          return coord;
     }

    /**
     * Adds the edges reached backwards from start. When start and end are both hazardous, each
     * candidate list is first cut down to hazardous edges. With forceParanoia, filtered edges
     * other than via, start and end are not added. They are queued instead, if their travel time
     * in that direction is not -1, and the queue is expanded breadth-first. During expansion an
     * existing tile that continues the same road may be replaced or kept, or direction may be set.
     */
    public final void extend(EdgeStore store, int start, int end, int via, boolean forceParanoia) throws RouteException {

      PVector pending = new PVector();
      IntVector experimental = new IntVector(5);

      store.collectReverseEdges(start,experimental,true);

      if (store.isHazardous((start >> 1)) && store.isHazardous((end >> 1)))
          MapMatcher.keepHazardous(store,experimental);

      int next = 0;

      for (int i = 0; i< experimental.size; i++) {
            int currentFlatAtLastIndex = experimental.get(i);

            if (!forceParanoia || !MapMatcher.isFiltered(store,currentFlatAtLastIndex) || (currentFlatAtLastIndex >> 1) == (via >> 1) || (currentFlatAtLastIndex >> 1) == (start >> 1) || (currentFlatAtLastIndex >> 1) == (end >> 1))

                add(new Tile(store,currentFlatAtLastIndex));
              else {
                // Even ids read the backward time and odd ids the forward time; an edge whose time
                // is -1 is neither added nor expanded.
                int limp = (currentFlatAtLastIndex % 2 == 0 ? store.getBackwardTime((currentFlatAtLastIndex >> 1)) : store.getForwardTime((currentFlatAtLastIndex >> 1)));

                if (limp != -1)
                   pending.add(new Tile(store,currentFlatAtLastIndex));
             }
        }

        while (next < pending.size) {
            experimental.clear();

            ((Segment)pending.get(next++)).drawReversed(experimental,false);

            if (store.isHazardous((start >> 1)) && store.isHazardous((end >> 1)))
               MapMatcher.keepHazardous(store,experimental);

            for (int i = 0; i < experimental.size; i++) {
                int currentFlatAtLastIndex = experimental.get(i);

                // Highways are skipped during expansion unless they are the start or end edge
                // itself.
                if (!store.isHighway((currentFlatAtLastIndex >> 1)) || (currentFlatAtLastIndex >> 1) == (start >> 1) || (currentFlatAtLastIndex >> 1) == (end >> 1)) {
                    if (forceParanoia && MapMatcher.isFiltered(store,currentFlatAtLastIndex) && (currentFlatAtLastIndex >> 1) != (via >> 1) && (currentFlatAtLastIndex >> 1) != (start >> 1) && (currentFlatAtLastIndex >> 1) != (end >> 1)) {

                        int limp = (currentFlatAtLastIndex % 2 == 0 ? store.getBackwardTime((currentFlatAtLastIndex >> 1)) : store.getForwardTime((currentFlatAtLastIndex >> 1)));

                        if (limp != -1 && !pending.contains(new EdgeHandle(store,(currentFlatAtLastIndex >> 1))))
                           pending.add(new Tile(store,currentFlatAtLastIndex));
                    } else if (!contains(new EdgeHandle(store,(currentFlatAtLastIndex >> 1)))) {

                        int touching = 0;
                        Segment jill = null;

                        // The mode follows the direction bit, so scratch holds the candidate's
                        // points in travel order and headingAt(0) is its initial heading.
                        EndpointMode mode = (currentFlatAtLastIndex % 2 == 0 ? EndpointMode.START_END : EndpointMode.END_START);

                        if (scratch == null)
                            scratch = new RoutePath();

                        store.fillPointsDirected((currentFlatAtLastIndex >> 1),scratch,mode);

                        int heh = scratch.headingAt(0);

                        if (altScratch == null)
                            altScratch = new RoutePath();
						
						// looks for a tile on the same road with a different offset heading within 15 degrees
						boolean repeat = true;

                        // Finds the first existing tile that has the same road name, an offset
                        // different from the candidate's (priority for even ids, distance for odd
                        // ones) and an initial heading within 15 degrees, e.g. headings 10 and 20
                        // match. touching stops at that tile, or reaches size when none matches,
                        // and altScratch is left holding the matched tile's points.
                        while (repeat && touching < size) {
                            jill = (Segment)get(touching);

                            int offs = (currentFlatAtLastIndex % 2 == 0 ? store.getPriority((currentFlatAtLastIndex >> 1)) : store.getDistance((currentFlatAtLastIndex >> 1)));

                            if (store.hasSameRoadName(jill.edgeIndex,(currentFlatAtLastIndex >> 1)) && jill.getOffset() != offs) {

                                jill.fillPointsDirected(jill.mode,altScratch);

                                int doh = altScratch.headingAt(0);

                                if (Math.abs(Angle.normalize180(doh - heh)) < 15)
                                   repeat = false;
                            }
							
							touching = repeat ? touching + 1 : touching;
                        }

                        // With no matching tile, the candidate is appended as a new tile.
                        if (touching == size)
                            add(new Tile(store,currentFlatAtLastIndex));
                        else if (currentFlatAtLastIndex == end) {

                            // When the candidate is the end edge and the match is not the start
                            // edge, the match is removed and the end tile appended at the back, so
                            // the indices of later tiles shift down by one.
                            if (jill.edgeIndex != (start >> 1)) {
                                removeAt(touching);
                                add(new Tile(store,currentFlatAtLastIndex));
                            } else {
                                // If the match is the start edge, no tile changes. Instead,
                                // direction records which side of the candidate's first segment
                                // the matched tile's first point lies on: 2 when the normalised
                                // bearing difference is negative, otherwise 1.
                                int ouch = scratch.getPoint(0).courseTo(scratch.getPoint(1));

                                direction = (Angle.normalize180(scratch.getPoint(0).courseTo(altScratch.getPoint(0)) - ouch) < 0 ? 2 : 1);
                            }
                        } else if (jill.getStep() == -1 && jill.edgeIndex != (start >> 1) && jill.edgeIndex != (end >> 1)) {

                            // A match with step -1 that is neither the start nor the end edge is
                            // likewise replaced by the candidate.
                            removeAt(touching);
                            add(new Tile(store,currentFlatAtLastIndex));
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets each tile's level to the bearing from centre, measured to the right frame for tile 0
     * and to the left frame for the others; the ring must not be empty.
     */
    public final void assignCoords(GeoPoint centre) {

      Tile proper = (Tile)get(0);

      proper.level = centre.courseTo(proper.getRightFrame());

      for (int i = 1; i < size; i++) {
          Tile currentTile = (Tile)get(i);

          currentTile.level = centre.courseTo(currentTile.getLeftFrame());
      }
    }

    /**
     * For START_END tiles, level becomes 180 plus the bearing from point 0 to point 1; for
     * END_START tiles, 180 plus the bearing from the last point to the one before it. Tiles in any
     * other mode keep their level, and the sum is not reduced modulo 360 here.
     */
    public final void computeAngles() {
        for (int i = 0; i < size; i++) {
            Tile verificationTile = (Tile)get(i);

            if (scratch == null)
                scratch = new RoutePath();

            verificationTile.fillPoints(scratch);

            if (((Segment)verificationTile).mode == EndpointMode.START_END)
               verificationTile.level = 180 + scratch.getPoint(0).courseTo(scratch.getPoint(1));
              else if (((Segment)verificationTile).mode == EndpointMode.END_START) {
                    int pt = scratch.count;

                    verificationTile.level = 180 + scratch.getPoint(pt - 1).courseTo(scratch.getPoint(pt - 2));
                }
        }
    }

    /**
     * Stores in row each tile's level relative to the first focus tile, e.g. first level 350 and
     * tile level 20 give (360 + 20 - 350) % 360 = 30; the result stays in 0..359 while the two
     * levels differ by no more than 360.
     */
    public final void computeOffsetsFromFirst() {

      int frameLayer = getFirst().level;

      for (int i = 0; i < size; i++) {
          Tile traceSource = (Tile)get(i);

          traceSource.row = (360 + traceSource.level - frameLayer) % 360;
      }
    }

    /**
     * Same as computeOffsetsFromFirst but relative to the second focus tile, stored in span, which
     * countExposed reads.
     */
    public final void computeOffsetsFromSecond() {
        int canvasLayer = getSecond().level;

        for (int i = 0; i < size; i++) {
            Tile etching = (Tile)get(i);

            etching.span = (360 + etching.level - canvasLayer) % 360;
        }
    }

    /**
     * Stores in column each tile's side from MapMatcher.sideOf, using the shared limit of 50.
     */
    public final void computeSides() {
      for (int i = 0; i < size; i++) {
           Tile imaging = (Tile)get(i);

           imaging.column = MapMatcher.sideOf(imaging,defaultLimit);
      }
    }

    /**
     * Stores in weight the value toType derives from each tile's layer.
     */
    public final void computeTypes() {
      for (int i = 0; i < size; i++) {
          Tile lineArtImage = (Tile)get(i);

          lineArtImage.weight = toType(lineArtImage.getLayer());
      }
    }

    /**
     * A tile is marked selected when getOffsetFor(false) returns -1; countFree and countExposed
     * skip selected tiles.
     */
    public final void markBlocked() {
      for (int i = 0; i < size; i++) {
          Tile image = (Tile)get(i);

          image.selected = image.getOffsetFor(false) == -1;
      }
    }

    /**
     * Store objects are compared by reference. A later match overwrites an earlier one, an edge
     * matching both head and tail sets only the first index, and an end with no match keeps its
     * previous index.
     */
    public final void setEndpointIndices(EdgeStore altStore, int head, int tail) {
        for (int i = 0; i < size; i++) {
          EdgeHandle current = (Segment)get(i);

          if (current.store == altStore && current.edgeIndex == (head >> 1))
              endIndices[0] = i;
          else if (current.store == altStore && current.edgeIndex == (tail >> 1))
                  endIndices[1] = i;
        }
    }

    /**
     * Counts, starting from 1, the unselected tiles between tile 0 and the second focus tile. It
     * walks forwards from index 1, or backwards from the last index when facingToIndex is set, and
     * never counts tile 0 or the second focus tile. With size 5, second index 3 and nothing
     * selected, forwards gives 3 and backwards gives 2.
     */
    public final int countFree(boolean facingToIndex) {
        int yowza = 1;

        if (!facingToIndex) {
            for (int i = 1; i < size && i != this.getSecondIndex(); i++) {
                if (!((Tile)get(i)).selected)
                   yowza++;
             }
        } else {
            for (int i = size - 1; i > 0 && i != getSecondIndex(); i--) {
                if (!((Tile)get(i)).selected)
                   yowza++;
             }
        }

        return yowza;
    }

    /**
     * Separates tiles that share a level. A deep copy gets fresh angles from computeAngles. Each
     * pass finds the first pair with equal levels and moves the later tile by one degree: down
     * when its level minus the copy's angle, mod 360, is 0..180, otherwise up. The search restarts
     * after every change and stops after a pass with no equal pair.
     */
    public final void relax() {
        if (size < 2)
            return;

        // changedElementsInBag ends a pass true only if an equal pair was nudged;
        // differentElementsInBag keeps the loop running until at least one differing pair has been
        // seen.
        boolean changedElementsInBag = false;
        boolean differentElementsInBag = false;

        Ring reshuffledBag = new Ring(this);
        reshuffledBag.computeAngles();

        // nudges tiles sharing an angle apart until a full pass finds no equal angles
        while (changedElementsInBag || !differentElementsInBag) {

            for (int i = 0; i < size - 1; i++) {

				int anotherOffset = ((Tile)get(i)).level;

				for (int anotherOrder = i + 1; anotherOrder < size; anotherOrder++) {
					int addOffset = ((Tile)get(anotherOrder)).level;
	
					if (anotherOffset != addOffset) {
						changedElementsInBag = false;
						differentElementsInBag = true;
					} else {

						// E.g. two tiles at 90 where the copy's angle for the later one is 80:
						// factor is (90 + 360 - 80) % 360 = 10, so that tile moves to 89.
						int factor = (addOffset + ((360 - ((Tile)reshuffledBag.get(anotherOrder)).level)) % 360);

						if (factor >= 0 && factor <= 180)
							((Tile)get(anotherOrder)).level = (360 + anotherOffset - 1) % 360;
						else
							((Tile)get(anotherOrder)).level = (anotherOffset + 1) % 360;

						changedElementsInBag = true;
						break;
					}
				}

				if (changedElementsInBag)
					break;
			}
        }
    }

    /**
     * Returns true only when the second focus tile's row is within 120..240 and no tile raised the
     * flag. The per-tile check runs only when both focus tiles share a layer. It looks at each
     * non-focus tile that is at most one layer above the first, or has a row of 120..240, or at
     * every such tile when the second's row lies outside 160..200. A checked tile raises the flag
     * if either focus tile is open or the tile is not open. Otherwise it raises it only when its
     * side is more than 20 degrees nearer the reverse of the first tile's side than the second
     * tile's side is.
     */
    public final boolean isFlat() {

      boolean highBridges = false;

      Tile gibraltar = getFirst();
      Tile meditarenian = getSecond();

      if (gibraltar.getLayer() == meditarenian.getLayer()) {

        boolean before = (getSecond().row < 160 || getSecond().row > 200 ? false : true);

        for (int j = 0; j < size; j++) {
			Tile jane = (Tile)get(j);
            if (jane.edgeIndex != gibraltar.edgeIndex && jane.edgeIndex != meditarenian.edgeIndex && (jane.getLayer() - 1 <= gibraltar.getLayer() || (jane.row >= 120 && jane.row <= 240) || !before)) {

                boolean marco = gibraltar.isOpen();
                boolean liberia = meditarenian.isOpen();

                if (!marco && !liberia && jane.isOpen()) {

                  // E.g. first side 90 gives 270; a second side of 250 is 20 away, so a tile at
                  // 265 (5 + 20 = 25, not less than 20) leaves the flag unset.
                  long spitfire = (180 + MapMatcher.sideOf(gibraltar,defaultLimit)) % 360;
                  long hurricane = MapMatcher.sideOf(meditarenian,defaultLimit);
                  long mustang = MapMatcher.sideOf(jane,defaultLimit);

                  if (Math.abs((mustang - spitfire)) + 20L < Math.abs((hurricane - spitfire)))
                      highBridges = true;
                } else
                  highBridges = true;
           }
        }
      }

      if (!highBridges && getSecond().row >= 120 && getSecond().row <= 240)
         return true;
      else
         return false;
    }

    /**
     * Scores weights 6, 5 and any other as 56, 28 and 14 per tile, converts the sum to fixed
     * point, divides by the constant 25736 and rounds back to an int; computeTypes must have set
     * weight first.
     */
    public final int computeSignature() {

        int canonica = 0;

        for (int i = 0; i < size; i++) {
            Tile serenissima = (Tile)get(i);

            switch(serenissima.weight) {
            case 6: canonica += 56;
            	break;
            case 5: canonica += 28;
            	break;
            default:
            canonica += 14;
            }
        }

        return FixedMath.roundToInt(FixedMath.divide(FixedMath.toFixed(canonica),25736));
   }

    /**
     * Counts unselected non-focus tiles that are absent from the blocked list. When the second
     * focus tile is open and its row lies strictly between 140 and 220, only tiles whose span lies
     * outside 140..220 are counted.
     */
    public final int countExposed() {
        PVector blocked = new PVector();

        RoadRestriction restrictions[] = getFirst().getShapes();

        // The blocked list holds the node of each restriction on the first tile that has info type
        // 0 and no via nodes; tiles are looked up in it with indexOf.
        if (restrictions != null) {
            for (int i = 0; i < restrictions.length; i++) {
                RoadRestriction R = restrictions[i];

                EdgeHandle[] edges = R.getViaNodes();

                if (R.getInfoType() == 0 && (edges == null || edges.length == 0))
                    blocked.add(R.getNode());
            }
        }

		int i = 0;
		int yowza = 0;
        boolean onOff = (getSecond().isOpen() && getSecond().row > 140 && getSecond().row < 220 ? true : false);
		
        for (; i< size; i++ ) {
            if (i != endIndices[0] && i != endIndices[1] && !((Tile)get(i)).selected && blocked.indexOf(get(i)) == -1) {
                if (onOff) {
                    int track = ((Tile)get(i)).span;
                    if (track < 140 || track > 220)
                        yowza++;
                    }
                 else
                     yowza++;
             }
        }

        return yowza;
    }
}
