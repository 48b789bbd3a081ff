package unnamed;

/**
 * Builds guidance <em>intersections</em> for a route.
 */
public final class SectionGenerator {
	
	/**
	 * The route from which the intersections are built
	 */
	private PagedSequence route;
	
	/**
	 * List of intersections of this route
	 */
	private PVector intersections = new PVector();
	
	/**
	 * Shared buffer for edge geometry
	 */
	private static RoutePath tmpAngles;
	
	/**
	 * Temporary point #1 - helper object for creating intersection
	 */
	private static GeoPoint entryPoints;
	
	/**
	 * Temporary point #2 - helper object for creating intersection
	 */
	private static GeoPoint exitPoints;
	
	/**
	 * Temporary angle #1 - helper object for creating intersection
	 */
	private static Angle entryAngles;
	
	/**
	 * Temporary angle #2 - helper object for creating intersection
	 */
	private static Angle exitAngles;
	
	/**
	 * Creates a generator that adds intersections for the whole route.
	 *
	 * @param route the route for which intersections are added
	 */
	public SectionGenerator(PagedSequence route) {
		this.route = route;
		// -1 builds intersections for the whole route.
		this.generate(-1);
	}
	
	/**
	 * Creates a generator that adds intersections for the route up to the given position.
	 *
	 * @param route       the route for which intersections are added
	 * @param untilOffset position until which intersections are filled, -1 for the whole route
	 */
	public SectionGenerator(PagedSequence route, int untilOffset) {
		
		this.route = route;
		this.generate(untilOffset);
	}
	
	private void generate(int untilOffset) {
		
		// An empty route leaves the intersection list empty.
		if (route.size() == 0) {
			return;
		}
		
		this.addIntersections(this.intersections, untilOffset);
		
		try {
			// A RouteException is only printed; the list keeps whatever fixing had done before it
			// was thrown.
			fixIntersections(this.intersections);
		} catch (RouteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates <em>IntersectionForGuidance</em> for given location and moves current position.
	 */
	private ProgressSnapshot buildIntersection(int locationIndex, int untilOffset, int minComplexity, IntKey out) {
		
		if (route.size() == 0) return null;
		
		// Locates where the matched location falls in the intersection list, then builds from
		// there.
		int entryIndex = findEntryIndex(locationIndex, out.value);
		return SegmentBuilder.buildSegment(route, intersections, entryIndex, untilOffset, minComplexity, out);
	}
	
	/**
	 * Clears the list and fills it with IntersectionForGuidance instances until an active one
	 * or none is created or the end of the route is reached.
	 *
	 * @param list the list to fill
	 * @return the route position reached
	 */
	public final int fillIntersections(PVector list, int untilOffset, int minComplexity) {
		
		ProgressSnapshot seg = null;
		IntKey idx = new IntKey(0);
		
		// On an empty route the list is not cleared, and 0 is returned.
		if (!route.isEmpty()) {
			list.clear();
			
			// Stops when the cursor becomes -1, when null is returned, or when an active
			// intersection is built; that last one is still added.
			do {
				seg = this.buildIntersection(route.getItem(idx.value), untilOffset, minComplexity, idx);
				list.add(seg);
			} while (idx.value != -1 && seg != null && !seg.active);
		}
		
		return idx.value;
	}
	
	/**
	 * Fills list by IntersectionForGuidance instances, limited by given route location index.
	 *
	 * @param list        the list to fill
	 * @param endLocIndex the maximum point to which the intersections are computed, exclusive
	 * @return the route position of the last IntersectionForGuidance added to the list
	 */
	public final int fillUntil(PVector list, int untilOffset, int minComplexity, int endLocIndex) {
		
		ProgressSnapshot seg = null;
		IntKey idx = new IntKey(0);
		int lastLocIndex = 0;
		
		// An empty route returns 0 and leaves the list untouched.
		if (route.size() == 0) {
			return 0;
		}
		
		while (idx.value != -1 && idx.value < endLocIndex) {
			seg = this.buildIntersection(route.getItem(idx.value), untilOffset, minComplexity, idx);
			
			// add last segment to cover target
			if (! (seg.active && idx.value != route.size() - 1) ) {
				list.add(seg);
				// Records the cursor as this build advanced it.
				lastLocIndex = idx.value;
			}
		}
		
		return lastLocIndex;
	}
	
	/**
	 * Re-computes forward-only intersections in backward direction and, where the result differs,
	 * replaces them and inserts the following intersection. For other matchable intersections the
	 * next intersection gets importance and complexity 5.
	 *
	 * @param list the list of intersections
	 */
	private void fixIntersections(PVector list) throws RouteException {
		
		// list.size is read again on every pass, so inserted intersections extend the loop.
		int routeEndLocationIndex = route.getLast();
		IntVector junctAtoms = new IntVector(5);
		IntKey entryLocationIndex = new IntKey();
		
		// Find forward-only intersections and complete them by IntersectionForGuidance of backward type
		for (int i = 0; i < list.size; i++) {
			if (((Intersection) list.get(i)).forwardOnly) {
				
				int routeLocIdx = ((Intersection) list.get(i)).getLocationIndex(true);
				int exitLocationIndex = MapMatcher.matchIndex(entryLocationIndex, junctAtoms, route, routeLocIdx);
				// The exit is taken one past the matched index; the matchability test looks one
				// step further.
				exitLocationIndex++;
				
				// can match reverse direction?
				if (!MapMatcher.isNearStraight(routeLocIdx, exitLocationIndex+1, route)) {
					continue;
				}
				
				// The first intersection measures its distances from route position 0.
				int prevExitLoc = 0;
				if (i > 0) {
					prevExitLoc = ((Intersection) list.get(i-1)).getLocationIndex(false);
				}
				
				// create backward IntersectionForGuidance that matches route
				Intersection incomplIsc = createIntersectionInfo(route, routeLocIdx, prevExitLoc, entryLocationIndex.value, junctAtoms, routeEndLocationIndex, true);
				final int incomplRealExitPos = incomplIsc.getLocationIndex(false);
				
				// If the backward search exits where the forward one did, the original
				// intersection is kept.
				if (incomplRealExitPos == exitLocationIndex) {
					continue;
				}
				
				// replace intersection
				list.removeAt(i);
				list.insert(i, incomplIsc);
				
				int firstAtmIdx;
				
				int prevLocIndex = incomplRealExitPos;
				// Matching restarts one position before the new exit.
				firstAtmIdx = MapMatcher.matchIndex(entryLocationIndex, junctAtoms, route, prevLocIndex-1);
				
				Intersection exitIsc = createIntersectionInfo(route, firstAtmIdx, prevLocIndex, entryLocationIndex.value, junctAtoms, routeEndLocationIndex, true);
				exitIsc.importance = 5;
				exitIsc.complexity = 5;
				// The added follower is forced to importance and complexity 5.
				list.insert(i + 1, exitIsc);
				// Skips the inserted intersection so it is not processed again.
				i++;
				
			} else if ((i < list.size-1) && ((Intersection) list.get(i)).type != 5) {
				
				int routeLocationIndex = ((Intersection) list.get(i)).getLocationIndex(true);
				int exitLocationIndex = MapMatcher.matchIndex(entryLocationIndex, junctAtoms, route, routeLocationIndex) + 1;
				
				if ( (((Intersection) list.get(i)).type != 5) && MapMatcher.isNearStraight(routeLocationIndex, exitLocationIndex+1, route)) {
					((Intersection) list.get(i+1)).importance = 5;
					((Intersection) list.get(i+1)).complexity = 5;
					// The promoted follower is skipped, so it is not itself checked.
					i++;
				}
			}
		}
		
	}
	
	/**
	 * Creates intersections for this route.
	 *
	 * @param list              the list to which the created intersections are added
	 * @param locationFromIndex position until which intersections are created, -1 for the whole route
	 */
	private void addIntersections(PVector list, int locationFromIndex) {
		
		Intersection newIntersection = null;
		// The start of -1 is the first search position passed to matchIndex.
		int startLocationIndex = -1, endLocationIndex = 0;
		int routeEndLocationIndex = route.getLast();
		IntVector junctAtoms = new IntVector(5);
		IntKey entryLocationIndex = new IntKey(0);
		
		if (locationFromIndex == -1) {
			
			// Runs until a special-type intersection is appended; a null ends the pass with no
			// terminator.
			do {
				startLocationIndex = MapMatcher.matchIndex(entryLocationIndex, junctAtoms, route, startLocationIndex);
				
				endLocationIndex = 0;
				if (!list.isEmpty()) {
					endLocationIndex = ((Intersection) list.last()).getLocationIndex(false);
				}
				
				// Keeps intersections from reaching back before the previous exit; for example,
				// match 12 with last exit 15 starts at 15.
				if (startLocationIndex < endLocationIndex) {
					startLocationIndex = endLocationIndex;
				}
				
				newIntersection = createIntersection(route, startLocationIndex, endLocationIndex, entryLocationIndex.value, junctAtoms, routeEndLocationIndex);
				
				if (newIntersection == null) {
					return;
				}
				
				list.add(newIntersection);
			} while (!((Intersection) list.last()).isSpecialType());
		} else {
			
			// Continues only while the start lies before locationFromIndex and the last
			// intersection is not special; a null also stops the loop.
			while (true) {
				startLocationIndex = MapMatcher.matchIndex(entryLocationIndex, junctAtoms, route, startLocationIndex);
				
				endLocationIndex = 0;
				if (list.size != 0) {
					endLocationIndex = ((Intersection) list.last()).getLocationIndex(false);
				}
				
				if (startLocationIndex < endLocationIndex) {
					startLocationIndex = endLocationIndex;
				}
				
				newIntersection = createIntersection(route, startLocationIndex, endLocationIndex, entryLocationIndex.value, junctAtoms, routeEndLocationIndex);
				
				if (newIntersection != null) {
					list.add(newIntersection);
					// go on only before the given position and while no special intersection is reached
					if (startLocationIndex < locationFromIndex && !((Intersection) list.last()).isSpecialType()) {
						continue;
					}
				}
				break;
			}
			
			// A limited pass that stops early gets a closing type-7 intersection from size-1 to
			// size, with zero distances and times, like the end-of-route one built in
			// createIntersectionInfo.
			if (list.size != 0 && !((Intersection) list.last()).isSpecialType()) {
				
				int[] insignificantDistance = {0, 0, 0};
				int[] insignificantTime = {0, 0};
				
				Intersection lastIntersection = new Intersection(
					7, -1, -1, -1, -1, false, false, -1, 0, route.size()-1, route.size(), insignificantDistance,
					insignificantTime, new GeoPoint(), new GeoPoint(), new Angle(0), new Angle(0), false, false
				);
				list.add(lastIntersection);
			}
		}
	}
	
	/**
	 * Returns {crossing-road rating, intersection rating}. It also stores countExposed in
	 * exitEdgeIndex, which the rating then uses.
	 */
	private static int[] computeCharacteristics(PagedSequence route, int routeIndex, int textIntersectionType,
	int angleToPrev, int exitCount,
	IntKey exitEdgeIndex, Ring ring) {
		
		exitEdgeIndex.value = ring.countExposed();
		
		int[] characteristics = new int[2];
		
		characteristics[0] = countCrossingRoads(ring);
		characteristics[1] = computeIntersectionType(route, routeIndex, textIntersectionType, angleToPrev, exitCount, exitEdgeIndex.value, ring);
		
		return characteristics;
	}
	
	/**
	 * Rates the roads other than the first, the second and selected tiles whose span is within 30
	 * of 0/360. None gives 1, one gives 3, two or more give 5. For example, spans 10, 340 and 90
	 * count two, giving 5.
	 */
	private static int countCrossingRoads(Ring ring) {
		
		int crossingRoadCount = 0;
		
		// skip the first and second edge and selected tiles
		for (int i = 0; i < ring.size; i++) {
			
			Tile a = (Tile) ring.get(i);
			if (i == ring.getFirstIndex() || i == ring.getSecondIndex() || a.selected) {
				continue;
			}
			
			if ((a.span <= 30 && a.span >= 0) || (a.span >= 330 && a.span <= 360)) {
				crossingRoadCount++;
			}
		}
		
		int crossingRoadType;
		if (crossingRoadCount >= 2) {
			crossingRoadType = 5;
		} else if (crossingRoadCount == 1) {
			crossingRoadType = 3;
		} else {
			crossingRoadType = 1;
		}
		return crossingRoadType;
	}
	
	/**
	 * Rates the intersection with 1, 3 or 5.
	 */
	private static int computeIntersectionType(PagedSequence route, int routeIndex, int textIntersectionType, int angleToPrev, int exitCount, int exitEdgeIndex, Ring ring) {
		
		if (textIntersectionType == 5) {
			
			return 5;
		} else if (exitEdgeIndex == 0) {
			
			return 1;
		} else {
			EdgeStore source = route.source;
			// The low bit of a route item is dropped to get its edge index.
			RoadRestriction[] restrictions = source.getObjects(route.getItem(routeIndex) >> 1);
			
			if (restrictions != null) {
				for (int i = 0; i < restrictions.length; i++) {
					// A type-4 restriction whose node and all via nodes lie on the route forces 5.
					if (restrictions[i].getInfoType() == 4) {
						
						if (isRoadAllowed(route, restrictions[i], routeIndex)) {
							
							return 5;
						}
					}
				}
			}
			
			if (textIntersectionType == 2) {
				
				// Reads route item routeIndex+1, so routeIndex must be below size-1;
				// createIntersectionInfo only calls in with such positions.
				if (source.isNoTrucks(route.getItem(routeIndex + 1) >> 1) && exitEdgeIndex > 0) {
					
					return 5;
				}
				if (ring.isFlat()) {
					
					return 1;
				}
			}
			
			int level1 = ring.getFirst().getLayer();
			int level2 = ring.getSecond().getLayer();
			// Only when the first tile is not a crossing: a rank gap of 2 or more gives 5, a gap
			// of 1 gives 3, and 0 falls through to the angle test.
			int range = Math.abs(level1 - level2);
			
			if (!ring.getFirst().isCrossing()) {
				
				if (range >= 2) {
					return 5;
				}
				if (range == 1) {
					return 3;
				}
			}
			
			// compute angle of intersection
			if ((angleToPrev > 220) || (angleToPrev < 140)) {
				if (exitEdgeIndex == 0) {
					
					return 1;
				}
				
				// With one exit, or all but one, the same main or alternative road name gives 3
				// and a different one gives 5.
				if (exitCount == 1 || exitCount == ring.size-1) {
					if (source.getRoadNameAlt(route.getItem(routeIndex) >> 1).equals(source.getRoadNameAlt(route.getItem(routeIndex + 1) >> 1)) || source.getRoadName(route.getItem(routeIndex) >> 1).equals(source.getRoadName(route.getItem(routeIndex + 1) >> 1))) {
						
						return 3;
					} else {
						
						return 5;
					}
				} else {
					
					return 5;
				}
			} else {
				
				int count = 0;
				// The entry check holds when the second tile's row lies strictly between 135 and
				// 225.
				boolean entry = ring.getSecond().row > 135 && ring.getSecond().row < 225;
				
				for (int i = 0; i < ring.size; i++) {
					
					Tile a = (Tile) ring.get(i);
					int level = a.getLayer();
					int span = a.span;
					
					if (i == ring.getFirstIndex() || i == ring.getSecondIndex() || a.selected) {
						
						continue;
					}
					
					// Counts competing roads: ones of the same or lower rank within 50 of straight
					// (or, with entry, row in 135..225), and ones exactly one rank higher within
					// 30.
					if ((level <= level2) && (span <= 50 && span >= 0 || span >= 310 && span <= 360 || (entry && a.row > 135 && a.row < 225)) || (level - level2 == 1) && (span < 30 && span >= 0 || span > 330 && span <= 360)) {
						count++;
					}
				}
				
				if (count > 0) {
					if (source.getRoadNameAlt(route.getItem(routeIndex) >> 1).equals(source.getRoadNameAlt(route.getItem(routeIndex + 1) >> 1)) || source.getRoadName(route.getItem(routeIndex) >> 1).equals(source.getRoadName(route.getItem(routeIndex + 1) >> 1))) {
						
						return 3;
					} else {
						
						return 5;
					}
				} else {
					
					return 1;
				}
			}
		}
	}
	
	/**
	 * Creates the <em>IntersectionForGuidance</em> instance searching in route direction.
	 */
	private static Intersection createIntersection(PagedSequence route, int routeLocationIndex, int startLocationIndex, int textIntersectionType, IntVector junctAtoms, int routeEndLocation) {
		return createIntersectionInfo(route, routeLocationIndex, startLocationIndex, textIntersectionType, junctAtoms, routeEndLocation, false);
	}
	
	/**
	 * Creates the <em>IntersectionForGuidance</em> instance from algorithm based on route hull approximation.
	 *
	 * @param routeLocationIndex   begin of location on route for which the IntersectionForGuidance should be found
	 * @param startLocationIndex   exit location index of the previous IntersectionForGuidance
	 * @param textIntersectionType type of the intersection
	 * @param routeEndLocation     last location of the route
	 * @return the IntersectionForGuidance instance or <code>null</code> if IntersectionForGuidance on given position is not defined
	 */
	private static Intersection createIntersectionInfo(PagedSequence route, int routeLocationIndex, int startLocationIndex, int textIntersectionType, IntVector junctAtoms, int routeEndLocation, boolean searchBackwards) {
		
		EdgeStore source = route.source;
		int testEdgeIndex = 0;
		int[] exitDistances3 = new int[3];
		int[] exitTimes = new int[2];
		Ring ring = null;
		Intersection nextSign = null;
		
		// The angle, point and path helpers are static and made on first use, so all generators
		// share them and every Intersection is handed these same objects.
		if (entryAngles == null) {
			entryAngles = new Angle();
		}
		if (exitAngles == null) {
			exitAngles = new Angle();
		}
		
		boolean distToTarget = false;
		
		if (routeLocationIndex != route.getMaxSize() - 1) {
			if (routeLocationIndex < route.size() - 1) {
				
				boolean blind = false;
				int angle = 180;
				int exits = 0;
				int turn = -1;
				
				int[] matchedAngle = new int[]{0, 0};
				// matchedAngle[0] yields the atom used as exitAtom, and [1] the one used as
				// entryAtom.
				MapMatcher.findBounds(matchedAngle, route, routeLocationIndex, textIntersectionType == 5, searchBackwards);
				
				int exitAtom = route.getItem(matchedAngle[0]);
				int entryAtom = route.getItem(matchedAngle[1]);
				int relativeEntryIndex = route.getItem(routeLocationIndex);
				
				ring = new Ring();
				if (textIntersectionType == 5) {
					
					ring.assignCoords(ring.computeRegion(source, exitAtom, junctAtoms));
					ring.computeSides();
					ring.computeOffsetsFromFirst();
					
					// Sorting from 1 keeps tile 0 in place; the type 0/2 branch sorts from 0.
					ring.sortRange(new ObjectComparator() {
						public final int compare(Object a, Object b) {
							
							if (!(a instanceof Tile && b instanceof Tile)) {
								return 0;
							}
							if (a == b) {
								return 0;
							}
							Tile aa = (Tile) a;
							Tile bb = (Tile) b;
							if (aa.row < bb.row) {
								return -1;
							}
							
							if (aa.level == bb.level) {
								// Adding 360 before %= keeps the value in 0..359; for example,
								// column 10 and level 350 give 20.
								int aLocLevel = (aa).column - aa.level + 360;
								aLocLevel %= 360;
								int bLocLevel = (bb).column - bb.level + 360;
								bLocLevel %= 360;
								
								if (aLocLevel > bLocLevel) {
									return -1;
								} else if (aLocLevel == bLocLevel) {
									return 0;
								} else {
									
									return 1;
								}
							} else {
								
								return 1;
							}
						}
					}, 1, ring.size-1);
					
					ring.relax();
					ring.setEndpointIndices(source, exitAtom, entryAtom);
					ring.markBlocked();
					
					ring.computeOffsetsFromSecond();
					try {
						// On a RouteException, exits keeps 0.
						exits = ring.indexOf(MapMatcher.pickDirection(source, relativeEntryIndex));
					} catch (RouteException se) {
						se.printStackTrace();
					}
					
					turn = ring.computeTurn(textIntersectionType);
					ring.computeTypes();
					
					if (tmpAngles == null) {
						tmpAngles = new RoutePath();
					}
					
					source.fillPoints(exitAtom >> 1, tmpAngles);
					
					try {
						
						// entry and exit headings
						entryAngles.setDegrees(tmpAngles.headingAt(exitAtom % 2 == 0 ? 2 : 3));
						
						source.fillPoints(entryAtom >> 1, tmpAngles);
						
						exitAngles.setDegrees(tmpAngles.headingAt(entryAtom % 2 == 0 ? 0 : 1));
					} catch (RouteException re) {
						// On failure the shared angles keep whatever values they last held.
						System.out.println( "cannot compute entry and exit angles" );
					}
				} else if (textIntersectionType == 0 || textIntersectionType == 2) {
					
					try {
						ring.extend(source, exitAtom, entryAtom, routeEndLocation, !searchBackwards);
					} catch (RouteException se) {
						se.printStackTrace();
					}
					
					ring.computeAngles();
					
					// re-match if the numeric route direction does not correspond to atom order direction
					if (!ring.hasDirection()) {
						
						// Steps the entry atom back along the route until the ring holds its edge
						// or the range collapses to one item.
						while (!ring.containsAtom(entryAtom >> 1) && matchedAngle[1] != matchedAngle[0]) {
							entryAtom = route.getItem(--matchedAngle[1]);
						}
						// A location past the shortened range moves to the range start.
						if (routeLocationIndex > matchedAngle[1]) {
							routeLocationIndex = matchedAngle[0];
							relativeEntryIndex = route.getItem(routeLocationIndex);
						}
						distToTarget = searchBackwards;
					} else {
						distToTarget = true;
					}
					
					ring.setEndpointIndices(source, exitAtom, entryAtom);
					ring.markBlocked();
					
					ring.computeOffsetsFromFirst();
					ring.computeOffsetsFromSecond();
					
					ring.sortRange(new ObjectComparator() {
						public final int compare(Object a, Object b) {
							
							if (!(a instanceof Tile && b instanceof Tile)) {
								return 0;
							}
							if (a == b) {
								return 0;
							}
							Tile aa = (Tile) a;
							Tile bb = (Tile) b;
							if (aa.row < bb.row) {
								return -1;
							}
							
							if (aa.level == bb.level) {
								int aLocLevel = (aa).column - aa.level + 360;
								aLocLevel %= 360;
								int bLocLevel = (bb).column - bb.level + 360;
								bLocLevel %= 360;
								
								if (aLocLevel > bLocLevel) {
									return -1;
								} else if (aLocLevel == bLocLevel) {
									return 0;
								} else {
									
									return 1;
								}
							} else {
								
								return 1;
							}
						}
					}, 0, ring.size-1);
					
					// Sorting reorders the tiles, so the endpoint indices are set again.
					ring.setEndpointIndices(source, exitAtom, entryAtom);
					
					blind = MapMatcher.isStraightThrough(source, route.getItem(routeLocationIndex), junctAtoms, ring);
					angle = MapMatcher.computeTurnAngle(ring);
					
					turn = ring.computeTurn(textIntersectionType);
					ring.computeTypes();
					// The flag passed is true for turns in 180..360.
					exits = ring.countFree(turn >= 180 && turn <= 360);
					
					entryAngles.setDegrees(ring.getFirst().level);
					// The exit angle is the second tile's level turned by 180.
					exitAngles.setDegrees(ring.getSecond().level + 180);
				}
				
				IntKey exitEdgeIndex = new IntKey(0);
				int[] charact = computeCharacteristics(route, routeLocationIndex, textIntersectionType, turn, exits, exitEdgeIndex, ring);
				
				// highway at the entry or exit edge
				boolean highway = source.isHighway(route.getItem(routeLocationIndex) >> 1) || source.isHighway(route.getItem(routeLocationIndex+1) >> 1);
				
				testEdgeIndex = exitEdgeIndex.value;
				
				// Uses the next route item; routeLocationIndex stays below size-1 here.
				boolean tractorsProhibited = source.isNoTrucks(route.getItem(routeLocationIndex+1) >> 1);
				
				// [0] runs from the previous exit to one past the range start; [2] runs to the
				// range end.
				exitDistances3[0] = route.lengthBetween(startLocationIndex, matchedAngle[0] + 1); // distanceFrom
				exitDistances3[1] = ring.computeSignature(); // distanceAlong
				exitDistances3[2] = route.lengthBetween(startLocationIndex, matchedAngle[1]); // distanceUntil
				
				// For type 5 a positive gap is added to the along distance; for example, 100 and
				// 160 with signature 40 give 100.
				if (textIntersectionType == 5 &&
									 exitDistances3[2] - exitDistances3[0] > 0 ) {
					exitDistances3[1] += exitDistances3[2] - exitDistances3[0];
				}
				
				exitTimes[0] = route.lengthOfRange(startLocationIndex, matchedAngle[1], true);
				exitTimes[1] = route.lengthOfRange(startLocationIndex, matchedAngle[1], false);
				
				if (tmpAngles == null) {
					tmpAngles = new RoutePath();
				}
				
				if (entryPoints == null) {
					entryPoints = new GeoPoint();
				}
				if (exitPoints == null) {
					exitPoints = new GeoPoint();
				}
				source.getEndPoint(relativeEntryIndex, entryPoints, tmpAngles);
				source.getStartPoint(entryAtom, exitPoints, tmpAngles);
				
				// create IntersectionForGuidance instance
				return new Intersection(textIntersectionType, exits, turn, charact[0], charact[1], tractorsProhibited, blind, angle, testEdgeIndex, routeLocationIndex, matchedAngle[1], exitDistances3, exitTimes, entryPoints, exitPoints, entryAngles, exitAngles, highway, distToTarget);
			}
		} else {
			
			// At the route end both points are the route end, the along distance is 0, and the
			// angles are whatever the shared objects hold.
			GeoPoint pnt = route.getEnd();
			
			int routeLastLocationIndex = route.size();
			exitDistances3[0] = route.lengthBetween(startLocationIndex, routeLastLocationIndex);
			exitDistances3[1] = 0;
			exitDistances3[2] = exitDistances3[0];
			
			exitTimes[0] = route.lengthOfRange(startLocationIndex, routeLastLocationIndex, true);
			exitTimes[1] = route.lengthOfRange(startLocationIndex, routeLastLocationIndex, false);
			
			// create IntersectionForGuidance instance
			return new Intersection(7, -1, -1, -1, -1, false, false, -1, 0,
					routeLastLocationIndex-1, routeLastLocationIndex, exitDistances3, exitTimes, pnt, pnt, entryAngles, exitAngles, false, false);
		}
		
		return nextSign;
	}
	
	/**
	 * Helper method for searching the right index in intersection list
	 *
	 * @return searched index in intersection list
	 */
	private int findEntryIndex(int routeLocationIndex, int lastLocIdx) {
		
		int entryLocationIndex = this.route.findIndexFrom(routeLocationIndex, true, lastLocIdx);
		
		int i = 0;
		int jEnd = this.intersections.size;
		// Stops at the first intersection whose entry is not before the match, giving the
		// insertion point when the list is ordered by entry location; it is list.size if all
		// entries are before it.
		while (i < jEnd && entryLocationIndex > ((Intersection) this.intersections.get(i)).entryLocationIndex) {
			i++;
		}
		
		return i;
	}
	
	/**
	 * Checks whether the node and all via nodes of the restriction are found on the route.
	 *
	 * @param i the location on route from which the nodes are searched
	 */
	private static boolean isRoadAllowed(PagedSequence route, RoadRestriction proh, int i) {
		
		// Each via node is searched from the same position i, so their order along the route is
		// not checked.
		EdgeHandle via = proh.getNode();
		
		int aMatched;
		aMatched = route.findIndexFrom(via.edgeIndex, false, i);
		
		if (aMatched >= 0) {
			
			EdgeHandle[] vias = proh.getViaNodes();
			if (vias == null) {
				// A restriction without via nodes needs only its node on the route.
				return true;
			}
			
			for (int j = 0; j < vias.length; j++) {
				aMatched = route.findIndexFrom(vias[j].edgeIndex, false, i);
				
				if (aMatched < 0) {
					return false;
				}
			}
			
			return true;
		} else {
			
			return false;
		}
	}
	
	/**
	 * Prints intersections of this section.
	 */
	public final String toString() {
		
		String result = "Section generator contains " + intersections.size + " IntersectionForGuidance:\n";
		for (int i = 0; i < intersections.size; i++) {
			
			result += "------------------------------------\n" + intersections.get(i) + "\n";
		}
		
		return result;
	}
}
