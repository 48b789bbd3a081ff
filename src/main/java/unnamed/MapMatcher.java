/*
 * Static helpers that walk a route of edge items held in a PagedSequence over an EdgeStore. An
 * item packs an edge and a direction: item >> 1 selects the edge record and the low bit one of its
 * two directions, as hasOpposingTurn shows when it flips that bit. matchIndex scans forward
 * through classifyTurn, findBounds widens a stretch around an offset, three methods judge how the
 * route bends, and sideOf derives an offset from a segment's points through computeBounds and
 * projectBearing. The static scratch objects are shared by every call that uses them.
 */
package unnamed;

public final class MapMatcher {

    /**
     * Cleared and refilled by each hasOpposingTurn call.
     */
    private static IntVector scratchList = new IntVector();
    /**
     * Only its getLeftIndex is read, by matchIndex, as the following item once startAt + 1 reaches
     * the route size.
     */
    private static Segment scratchRoute = new Segment();
    public static final Angle angleUnit = new Angle(15);
    /**
     * Created on the first isNearStraight call and reused by later ones as output buffers for
     * tryMoveAlong.
     */
    private static GeoPoint lastPoint;
    private static RoutePath lastRoute;

    /**
     * True only for a ferry edge whose lane count is under 25; findBounds' filter, when not
     * ignoring direction, accepts every other edge.
     */
    public static boolean isFiltered(EdgeStore source, int idx) {
        return source.isFerry(idx >> 1) && source.getLaneCount(idx >> 1) < 25;
    }

    /**
     * Keeps only the hazardous edges, compacted in place in their order; the size then shrinks by
     * the number dropped.
     */
    public static void keepHazardous(EdgeStore source, IntVector edgeIndices) {
        int removed = 0;
        for (int i = 0; i < edgeIndices.size; i++) {
            int tmp = edgeIndices.get(i);
            if (!source.isHazardous(tmp >> 1))
                removed++;
            else if (removed != 0) {
                // The write index i - removed never passes the read index. Example with hazardous
                // B and D in [a, B, c, D]: B moves to 0, D to 1, and the size drops from 4 to 2.
                edgeIndices.set(i - removed, tmp);
            }
        }
        edgeIndices.size -= removed;
    }

    /**
     * Returns -1 when TURN_TYPE's edge is one-way or there is at most one listed edge, 5 when
     * lastIx's edge is one-way, 2 when any listed edge bars trucks, and 0 otherwise; matchIndex
     * keeps scanning on -1.
     */
    private static int classifyTurn(EdgeStore source, int TURN_TYPE, IntVector ixVector, int lastIx) {
        if (source.isOneWay(TURN_TYPE >> 1))
            return -1;
        if (source.isOneWay(lastIx >> 1))
            return 5;
        int cnt = 0;
        int ntrIx = -1;
        for (int i = 0; i < ixVector.size; i++) {
            int ix = ixVector.get(i);
            if (source.isNoTrucks(ix >> 1))
                ntrIx = 2;
            cnt++;
        }
        if (cnt <= 1) {
            if (ntrIx != 2)
                return ntrIx;
            return -1;
        }
        if (ntrIx != -1)
            return ntrIx;
        return 0;
    }

    /**
     * Fills place[0] from indexOfMatch and place[1] from indexOfMatchForward starting at
     * startOffset + 1; with no match on either side the result is {startOffset, startOffset + 1}.
     */
    public static void findBounds(final int[] place, PagedSequence ixs, int startOffset, boolean onewayNW, boolean ignoreOneway) {
        int idx = -1;
        final boolean directionFlag = onewayNW;
        ItemMatcher edgeFilter = new ItemMatcher() {
            // When true, the filter matches edges that are not one-way; otherwise it matches edges
            // that isFiltered does not reject.
            public boolean ignoreDirection = directionFlag;

            public final boolean matches(EdgeStore source, int edgeIndex) {
                if (ignoreDirection) {
                    if (!source.isOneWay(edgeIndex >> 1))
                        return true;
                    return false;
                }
                if (!isFiltered(source, edgeIndex))
                    return true;
                return false;
            }
        };
        // ignoreOneway skips the first search, so place[0] falls back to startOffset.
        if (ignoreOneway) {
            idx = -1;
        } else {
            idx = ixs.indexOfMatch(edgeFilter, startOffset, false);
        }
        if (idx != -1) {
            // Unless onewayNW is set, a match on a one-way edge is moved one item on.
            if (!onewayNW && ixs.source.isOneWay(ixs.getItem(idx) >> 1))
                idx++;
            place[0] = idx;
        } else
            place[0] = startOffset;
        idx = ixs.indexOfMatchForward(edgeFilter, startOffset + 1);
        if (idx != -1)
            place[1] = idx;
        else
            place[1] = startOffset + 1;
    }

    /**
     * Advances from startAt + 1 until classifyTurn gives something other than -1, leaving that
     * class in turn.value and returning its index. Reaching the route size returns ixs.size(), and
     * reaching getMaxSize() - 1 returns that index, both with turn.value -1. Example: startAt 3,
     * size 5, item 4 classed -1 returns 5.
     */
    public static int matchIndex(IntKey turn, IntVector scratch, PagedSequence ixs, int startAt) {
        turn.value = -1;
        do {
            startAt++;
            if (startAt >= ixs.size()) {
                startAt = ixs.size();
                return startAt;
            }
            if (startAt == ixs.getMaxSize() - 1) {
                return startAt;
            }
            int ix1 = ixs.getItem(startAt);
            int ix2 = ixs.getItem(startAt + 1);
            EdgeStore source = ixs.source;
            scratch.clear();
            source.collectReverseEdges(ix1, scratch, false);
            // When both sides of the junction are hazardous, only the hazardous side roads are kept.
            if (source.isHazardous(ix1 >> 1) && source.isHazardous(ix2 >> 1))
                keepHazardous(source, scratch);
            turn.value = classifyTurn(source, ix1, scratch, startAt + 1 < ixs.size() ? ix2 : scratchRoute.getLeftIndex());
        } while (turn.value == -1);
        return startAt;
    }

    /**
     * Decides only for exactly two side edges in ixs; any other count gives false. weightedSum
     * counts side edges that share ix's road name, plus one for differing lanes, any toll, or a
     * lane count under 20, and it must stay zero.
     */
    public static boolean isStraightThrough(EdgeStore source, int ix, IntVector ixs, Ring forwards) {
        int fAngle = forwards.getSecond().row;
        int cosSum = 0;
        int weightedSum = 0;
        boolean straight = false;
        if (ixs.size == 2) {
            for (int i = 0; i < ixs.size; i++) {
                int idx = ixs.get(i);
                if (source.hasSameRoadName(ix >> 1, idx >> 1))
                    weightedSum++;
            }
            if (source.getLanes(ixs.get(0) >> 1) != source.getLanes(ixs.get(1) >> 1)
                    || source.isToll(ix >> 1) || source.isToll(ixs.get(0) >> 1) || source.isToll(ixs.get(1) >> 1)
                    || source.getLaneCount(ixs.get(0) >> 1) < 20 || source.getLaneCount(ixs.get(1) >> 1) < 20)
                weightedSum++;
            // Both angle ranges are grouped, so either one needs weightedSum to be zero.
            if (weightedSum == 0 && (fAngle >= 30 && fAngle <= 150 || fAngle >= 210 && fAngle <= 330)) {
                // cosSum becomes the absolute difference with each tile row in ring order: rows 0,
                // 90, 270 give 0, 90, 180, which is within 15 of 180, so the junction counts as
                // straight.
                for (int i = 0; i < forwards.size; i++) {
                    Tile se = (Tile) forwards.get(i);
                    cosSum = Math.abs(cosSum - se.row);
                }
                if (Math.abs(180 - cosSum) <= 15)
                    straight = true;
            }
        }
        return straight;
    }

    /**
     * Returns 180 unless the second tile's row lies in 120–240 and exactly one other unselected
     * tile, neither first nor second, lies within 40 of it; in that case it returns the difference
     * of the two rows. Example: rows 180 and 160 give 20.
     */
    public static int computeTurnAngle(Ring forwards) {
        int fAngle = forwards.getSecond().row;
        int longestAngle = 180;
        int longestIx = -1;
        if (fAngle < 120 || fAngle > 240)
            return longestAngle;
        for (int i = 0; i < forwards.size; i++) {
            Tile se = (Tile) forwards.get(i);
            if (i != forwards.getFirstIndex() && i != forwards.getSecondIndex() && !se.selected && Math.abs(fAngle - se.row) <= 40) {
                if (longestIx != -1) {
                    // more than one candidate: no single turn angle
                    longestIx = -1;
                    break;
                } else
                    longestIx = i;
            }
        }
        if (longestIx != -1)
            longestAngle = fAngle - ((Tile) forwards.get(longestIx)).row;
        return longestAngle;
    }

    /**
     * The ring tile of a route item: its edge in the direction the item gives.
     *
     * @throws RouteException when the item is no edge (-1, past the end of the route)
     */
    public static Tile pickDirection(EdgeStore source, int item) throws RouteException {
        if (item < 0)
            throw new RouteException("no edge at route item " + item);
        return new Tile(source, item);
    }

    /**
     * Weighs each entry 28 for 5, 56 for 6 and 14 otherwise, then divides the fixed-point sum by
     * 25736 and rounds; for example, [5, 6, 1] sums to 98 before the division.
     */
    public static int computeChecksum(IntVector index) {
        int sum = 0;
        for (int i = 0; i < index.size; i++) {
            switch (index.get(i)) {
                case 5:
                    sum += 28;
                    break;
                case 6:
                    sum += 56;
                    break;
                default:
                    sum += 14;
                    break;
            }
        }
        return FixedMath.roundToInt(FixedMath.divide(FixedMath.toFixed(sum), 25736));
    }

    /**
     * Always true for a no-through edge. Otherwise, among the one-way reverse edges of idx, it
     * keeps the last one whose time is -1 and the last one with any other time. If both exist, it
     * compares the turn angle from idx with the turn angle from the flipped blocked edge, each
     * into the open edge, and gives true when their difference in −180..180 is negative.
     */
    public static boolean hasOpposingTurn(EdgeStore roadNetwork, int idx) throws RouteException {
        if (roadNetwork.isNoThrough(idx >> 1))
            return true;
        scratchList.clear();
        roadNetwork.collectReverseEdges(idx, scratchList, false);
        int onewayIndex = -1;
        int blockedIndex = -1;
        int forwardTime;
        for (int j = 0; j < scratchList.size; j++) {
            int edge = scratchList.get(j);
            if (roadNetwork.isOneWay(edge >> 1)) {
                // Even items read the backward time and odd ones the forward time.
                if (edge % 2 == 0)
                    forwardTime = roadNetwork.getBackwardTime(edge >> 1);
                else
                    forwardTime = roadNetwork.getForwardTime(edge >> 1);
                if (forwardTime == -1) {
                    blockedIndex = j;
                } else {
                    onewayIndex = j;
                }
            }
        }
        if (onewayIndex != -1 && blockedIndex != -1) {
            int idx3 = scratchList.get(blockedIndex);
            // Flips the direction bit, so 6 becomes 7 and 7 becomes 6.
            if (idx3 % 2 == 0)
                idx3 |= 1;
            else
                idx3 -= 1;
            int turnAngle1 = roadNetwork.getTurnAngle(idx, scratchList.get(onewayIndex));
            int turnAngle2 = roadNetwork.getTurnAngle(idx3, scratchList.get(onewayIndex));
            int angleDelta = Angle.normalize180(turnAngle2 - turnAngle1);
            return angleDelta < 0;
        }
        return false;
    }

    public static int sideOf(Segment loc, Distance bias) {
        return findOffsetWith(loc, bias, angleUnit);
    }

    /**
     * Returns -1 when computeBounds fails, which happens only for routes of at most one point.
     * Otherwise it takes the bearing from corner 1 to corner 2 at corner 2's latitude and makes it
     * fixed-point. It reduces that against 25736 and subtracts 6434, lifting a negative result by
     * 25736, then scales by 234684 and rounds.
     */
    private static int findOffsetWith(Segment loc, Distance bias, Angle tolerance) {
        int bearing1 = tolerance.toRadiansScaled();
        int target = bias.value;
        RoutePath route = loc.getPoints(loc.mode);
        BoxCorners pos = new BoxCorners();
        int surplus;
        if ((surplus = computeBounds(route, pos, target, bearing1)) != 1)
            return -1;
        int degree3 = FixedMath.toFixed(projectBearing(pos.lat2 - pos.lat1, pos.lon2 - pos.lon1, pos.lat2));
        int degree2 = FixedMath.multiply(FixedMath.divide(degree3, 25736), 25736);
        int degree1 = degree3 - degree2 - 6434;
        if (degree1 < 0)
            degree1 += 25736;
        return FixedMath.roundToInt(FixedMath.multiply(degree1, 234684));
    }

    /**
     * Scales the longitude difference by the cosine of lat before atan2, so east-west and
     * north-south steps are compared at that latitude. lat becomes whole degrees by adding 280 *
     * 360 and dividing by 100000, then mod 360 folded into -179..180; lat 0 gives 100800 / 100000
     * = 1.
     */
    private static int projectBearing(int initLatitude, int initLongitude, int lat) {
        int degrees = (lat + 280 * 360) / 100000;
        int latDegrees = degrees % 360;
        if (latDegrees > 180) {
            latDegrees -= 360;
        }
        int bearing = Angle.atan2(initLatitude, FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(initLongitude), Angle.cos(latDegrees))));
        return bearing;
    }

    /**
     * Starts the box on the route's first segment and spends targetDist along the route. From the
     * heading of that segment, pointing back from point 1 to point 0, it forms two slopes: tan of
     * heading ± bearing1, scaled by the cosine of the start latitude. Each later segment is
     * checked for where a line of either slope through the first point crosses it; the first
     * crossing becomes corner 2, with the first point as corner 1. Otherwise the box stays on the
     * first segment. Returns -1 for fewer than two points, else 1.
     */
    private static int computeBounds(RoutePath path, BoxCorners bounds, int targetDist, int bearing1) {
        int surplus = 0;

        int pointCount = path.count;
        if (pointCount <= 1) {
            return -1;
        }
        bounds.lon1 = ((GeoPoint) path.getPoint(0)).longitude;
        bounds.lat1 = ((GeoPoint) path.getPoint(0)).latitude;
        bounds.lon2 = ((GeoPoint) path.getPoint(1)).longitude;
        bounds.lat2 = ((GeoPoint) path.getPoint(1)).latitude;

        int base_lon = bounds.lon1;
        int base_lat = bounds.lat1;
        int avail = targetDist - path.getPoint(0).distanceTo(path.getPoint(1));

        int angle = projectBearing(bounds.lat1 - bounds.lat2, bounds.lon1 - bounds.lon2, bounds.lat1);

        angle = FixedMath.toFixed(angle);
        int denom = FixedMath.divide(angle, 25736);
        denom = FixedMath.multiply(denom, 25736);
        int heading = angle - denom;
        int latDeg = (bounds.lat1 + 280 * 360) / 100000;
        latDeg %= 360;
        if (latDeg > 180) {
            latDeg -= 360;
        }
        int slopePlus = Angle.tan(FixedMath.roundToInt(heading + bearing1));
        slopePlus = FixedMath.multiply(slopePlus, Angle.cos(latDeg));
        int slopeMinus = Angle.tan(FixedMath.roundToInt(heading - bearing1));
        slopeMinus = FixedMath.multiply(slopeMinus, Angle.cos(latDeg));
        if (slopePlus == 0) {
            ++slopePlus;
        }
        if (slopeMinus == 0) {
            ++slopeMinus;
        }
        int ratio;
        // Skipped entirely for two points, or when the first segment is already longer than
        // targetDist and avail is below 0.
        for (int point = 1; (point < pointCount - 1) && (avail >= 0); ++point) {
            bounds.lon1 = ((GeoPoint) path.getPoint(point)).longitude;
            bounds.lat1 = ((GeoPoint) path.getPoint(point)).latitude;
            bounds.lon2 = ((GeoPoint) path.getPoint(point + 1)).longitude;
            bounds.lat2 = ((GeoPoint) path.getPoint(point + 1)).latitude;

            // ratio is the fraction t along this segment where lat - base_lat = slope * (lon -
            // base_lon). A zero denominator means the line is parallel, so ratio is forced to -1
            // and the test fails. Example: base (0, 0), slope 1, and a segment at lon 2 from lat 0
            // to lat 4 give t = 2 / 4, crossing at (2, 2).
            denom = FixedMath.toFixed(bounds.lat2 - bounds.lat1) - FixedMath.multiply(slopePlus, FixedMath.toFixed(bounds.lon2 - bounds.lon1));
            if (denom == 0) {
                ratio = FixedMath.toFixed(-1);
            } else {
                ratio = FixedMath.divide(FixedMath.multiply(slopePlus, FixedMath.toFixed(bounds.lon1 - base_lon)) - FixedMath.toFixed(bounds.lat1 - base_lat), denom);
            }
            if ((ratio >= 0) && (ratio <= FixedMath.toFixed(1))) {
                bounds.lon2 = bounds.lon1 + FixedMath.roundToInt(FixedMath.multiply(ratio, FixedMath.toFixed(bounds.lon2 - bounds.lon1)));
                bounds.lat2 = bounds.lat1 + FixedMath.roundToInt(FixedMath.multiply(ratio, FixedMath.toFixed(bounds.lat2 - bounds.lat1)));
                bounds.lon1 = base_lon;
                bounds.lat1 = base_lat;

                break;
            }
            denom = FixedMath.toFixed(bounds.lat2 - bounds.lat1) - FixedMath.multiply(slopeMinus, FixedMath.toFixed(bounds.lon2 - bounds.lon1));
            if (denom == 0) {
                ratio = FixedMath.toFixed(-1);
            } else {
                ratio = FixedMath.divide(FixedMath.multiply(slopeMinus, FixedMath.toFixed(bounds.lon1 - base_lon)) - FixedMath.toFixed(bounds.lat1 - base_lat), denom);
            }
            if ((ratio >= 0) && (ratio <= FixedMath.toFixed(1))) {
                bounds.lon2 = bounds.lon1 + FixedMath.roundToInt(FixedMath.multiply(ratio, FixedMath.toFixed(bounds.lon2 - bounds.lon1)));
                bounds.lat2 = bounds.lat1 + FixedMath.roundToInt(FixedMath.multiply(ratio, FixedMath.toFixed(bounds.lat2 - bounds.lat1)));
                bounds.lon1 = base_lon;
                bounds.lat1 = base_lat;

                break;
            }

            int segLength = path.getPoint(point).distanceTo(path.getPoint(point + 1));
            // A segment shorter than what is left is spent and the search goes on, while a longer
            // one ends it; either way the box is put back on the first segment.
            if (segLength < avail) {
                avail -= segLength;
                bounds.lon1 = base_lon;
                bounds.lat1 = base_lat;
                bounds.lon2 = ((GeoPoint) path.getPoint(1)).longitude;
                bounds.lat2 = ((GeoPoint) path.getPoint(1)).latitude;
            } else {
                bounds.lon1 = base_lon;
                bounds.lat1 = base_lat;
                bounds.lon2 = ((GeoPoint) path.getPoint(1)).longitude;
                bounds.lat2 = ((GeoPoint) path.getPoint(1)).latitude;

                break;
            }

        }
        // avoid a degenerate (zero-width or zero-height) box
        if ((bounds.lon1 == bounds.lon2) || (bounds.lat1 == bounds.lat2)) {
            bounds.lon1 += 1;
            bounds.lat1 += 1;
        }

        surplus = 1;

        return surplus;
    }

    public static boolean isNearStraight(int ix, int maxSteps, PagedSequence ixs) throws RouteException {
        return isNearStraight(ix, maxSteps, ixs, null);
    }

    /**
     * Walks from item ix + 1, but only while the start item's mode-chosen value (getWeight for
     * START_END, else getCost) is -1 and its layer is below 5. maxSteps is capped at the route
     * size and compared with the item index i, not with a step count. The walk stops on an invalid
     * item, a side bend over 20, a reversal, i reaching maxSteps, or widths summing to 75. Only a
     * reversal whose item passes the same value and layer test gives true, with its index stored
     * in endSerialRef when one is given.
     */
    public static boolean isNearStraight(int ix, int maxSteps, PagedSequence ixs, IntKey endSerialRef) throws RouteException {
        EdgeStore source = ixs.source;
        RoutePosition original;
        RoutePosition lastPos = original = new RoutePosition(source, ixs.getItem(ix));
        // leftHand holds original.isValid() and decides whether a negative or a positive hint ends
        // the walk.
        boolean leftHand = original.isValid();
        int startOrEnd = original.mode == EndpointMode.START_END ? original.getWeight() : original.getCost();
        if (startOrEnd == -1 && original.getLayer() < 5) {
            original.setPercent(100);
            if (lastPoint == null)
                lastPoint = new GeoPoint();
            if (lastRoute == null)
                lastRoute = new RoutePath();
            int origAngle = original.tryMoveAlong(lastPoint, lastRoute);
            int i = ix + 1;
            boolean hasOverturn = false;
            int weightTotal = 0;
            maxSteps = Math.min(maxSteps, ixs.size());
            do {
                lastPos.setPercent(100);
                int fromAngle = lastPos.tryMoveAlong(lastPoint, lastRoute);
                if (!(lastPos = new RoutePosition(source, ixs.getItem(i))).isValid()) {
                    break;
                }
                lastPos.setPercent(0);
                int toAngle = lastPos.tryMoveAlong(lastPoint, lastRoute);
                int hint = Angle.normalize180(fromAngle - toAngle);
                if (Math.abs(hint) > 20 && (leftHand && hint < 0 || !leftHand && hint > 0)) {
                    break;
                }
                // Beyond 165 the heading has nearly turned around. This counts when original
                // precedes this item, or else when original precedes one of its children that lies
                // more than 165 away.
                if (Math.abs(Angle.normalize180(origAngle - toAngle)) > 165) {
                    if (!original.precedes(lastPos)) {
                        Segment[] nextSteps = lastPos.getChildren(false);
                        for (int j = 0; j < nextSteps.length; j++) {
                            if (original.precedes(nextSteps[j]) && Math.abs(original.distanceTo(nextSteps[j])) > 165) {
                                hasOverturn = true;
                                break;
                            }
                        }
                    } else
                        hasOverturn = true;
                }
                weightTotal += lastPos.getWidth().value;
            } while (!hasOverturn && ++i < maxSteps && weightTotal < 75);
            if (hasOverturn) {
                int endIndex = lastPos.mode == EndpointMode.START_END ?
                        lastPos.getWeight() : lastPos.getCost();
                if (endIndex == -1 && lastPos.getLayer() < 5) {
                    if (endSerialRef != null) {
                        endSerialRef.value = i;
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }
}
