/*
 * Holds an ordered, growable sequence of integer points and computes geometry on it: total length,
 * the point at a given distance along it, projection of a point onto the nearest segment, the
 * pieces that fall inside a filter box, and clipping of a closed ring against a box. Points live
 * in an array that doubles when full, and pointCount marks how many slots are in use; clear and a
 * shrinking setSize only lower that count. addPoint, appendAll and getPoint share IntPoint objects
 * by reference, while the copy constructor copies each point. clipToBounds runs clipToSide once
 * per box side, feeding each side's output pieces into the next side; both treat the points as a
 * ring whose last point joins the first.
 */
package unnamed;

public final class Polyline {
    /**
     * Only indices below pointCount hold live points; later slots may still reference earlier
     * points after clear or a shrinking setSize.
     */
    private IntPoint[] points;
    /**
     * Must stay within points.length, since getPoint and the geometry methods index the array up
     * to this count.
     */
    public int pointCount;

    public Polyline() {
        this(2);
    }

    /**
     * Capacity is raised to at least 2, so Polyline(0) still allocates two slots.
     */
    public Polyline(int initialCapacity) {
        this.pointCount = 0;
        if (initialCapacity < 2) {
            initialCapacity = 2;
        }
        this.points = new IntPoint[initialCapacity];
    }

    /**
     * The array is sized exactly to the source count, so the first addPoint on the copy triggers
     * grow. A null or empty source gives an empty polyline with capacity 2.
     */
    public Polyline(Polyline other) {
        this.pointCount = 0;
        if (other == null || other.pointCount == 0) {
            this.points = new IntPoint[2];
            this.pointCount = 0;
            return;
        }
        this.pointCount = other.pointCount;
        this.points = new IntPoint[this.pointCount];
        for (int i = 0; i < this.pointCount; i++) {
            this.points[i] = (other.points[i] != null) ? new IntPoint(other.points[i]) : null;
        }
    }

    /**
     * Keeps the array and its points, so a later setSize can expose them again.
     */
    public final void clear() {
        this.pointCount = 0;
    }

    /**
     * Appends other's points by reference, doubling first until count plus other's count fits. For
     * example, with count 3, other's count 4 and capacity 4, capacity becomes 8. clipToSide uses
     * this to chain boundary pieces.
     */
    private void appendAll(Polyline other) {
        if (other == null || other.pointCount == 0) {
            return;
        }
        while ((this.pointCount + other.pointCount) - 1 >= this.points.length) {
            grow();
        }
        for (int i = 0; i < other.pointCount; i++) {
            IntPoint[] tmp = this.points;
            int i2 = this.pointCount;
            this.pointCount = i2 + 1;
            tmp[i2] = other.points[i];
        }
    }

    /**
     * Out-of-range indices give null instead of throwing, so callers must check the result.
     */
    public final IntPoint getPoint(int index) {
        return (index < 0 || index >= this.pointCount) ? null : this.points[index];
    }

    public final IntPoint getLast() {
        if (this.pointCount == 0) {
            return null;
        }
        return this.points[this.pointCount - 1];
    }

    private IntPoint getFirst() {
        if (this.pointCount == 0) {
            return null;
        }
        return this.points[0];
    }

    /**
     * Null points are ignored. A full array is doubled, so capacity 2 with 2 points becomes 4
     * before storing the third.
     */
    public final void addPoint(IntPoint p) {
        if (p == null) {
            return;
        }
        if (this.pointCount >= this.points.length) {
            grow();
        }
        IntPoint[] tmp = this.points;
        int i = this.pointCount;
        this.pointCount = i + 1;
        tmp[i] = p;
    }

    /**
     * Copies references only; the points themselves are not duplicated.
     */
    private void grow() {
        IntPoint[] newPoints = new IntPoint[this.points.length * 2];
        for (int i = 0; i < this.points.length; i++) {
            newPoints[i] = this.points[i];
        }
        this.points = newPoints;
    }

    /**
     * A negative size empties the polyline, and a smaller size only lowers the count. A larger
     * size reallocates to exactly newSize when needed, then fills every null slot below newSize
     * with a new IntPoint, while slots still holding old points keep them.
     */
    public final void setSize(int newSize) {
        if (newSize < 0) {
            this.pointCount = 0;
            return;
        }
        if (newSize > this.pointCount) {
            if (newSize > this.points.length) {
                IntPoint[] newPoints = new IntPoint[newSize];
                for (int i = 0; i < this.points.length; i++) {
                    newPoints[i] = this.points[i];
                }
                this.points = newPoints;
            }
            for (int i2 = 0; i2 < newSize; i2++) {
                if (this.points[i2] == null) {
                    this.points[i2] = new IntPoint();
                }
            }
        }
        this.pointCount = newSize;
    }

    /**
     * Finds the segment nearest to p, stores its index in indexOut and a fixed-point fraction
     * along it in tOut, and overwrites p with the projected point. With constrainToSegment, only
     * segments whose projection falls within the segment qualify. If none qualify, it returns
     * false with indexOut -1, tOut -1 and p unset. With fewer than two points no segment is
     * examined.
     */
    public final boolean projectPoint(IntPoint p, IntKey indexOut, IntValue tOut, boolean constrainToSegment) {
        int segmentIndex = 0;
        int minDistance = Integer.MAX_VALUE;
        int bestT = 0;
        int bestLength = 0;
        int bestDist = 0;
        indexOut.value = 0;
        for (int i = 0; i < this.pointCount - 1; i++) {
            IntPoint a = this.points[i];
            IntPoint b = this.points[i + 1];
            int ax = a.x;
            int ay = a.y;
            int bx = b.x;
            int by = b.y;
            int px = p.x;
            int py = p.y;
            int segDistance = 0;
            int t = 0;
            int segLength = 0;
            int distance = 0;
            // A zero-length segment has t 0, and its distance is simply the distance from p to
            // that vertex.
            if (ax == bx && ay == by) {
                t = 0;
                int bx2 = px - ax;
                int by2 = py - ay;
                segDistance = IntSqrt.isqrt(((long) bx2 * (long) bx2) + ((long) by2 * (long) by2));
                distance = segDistance;
            } else {
                // (bx-ax, by-ay) is the segment vector, and dotProduct is its dot product with
                // p-a.
                int aByMinusBx = bx - ax;
                int bMinA = by - ay;
                int dMinA = py - ay;
                int dotProduct = (aByMinusBx * (px - ax)) + (bMinA * dMinA);
                segLength = IntSqrt.isqrt(((long) aByMinusBx * (long) aByMinusBx) + ((long) bMinA * (long) bMinA));
                int bx3 = px - ax;
                int by3 = py - ay;
                segDistance = IntSqrt.isqrt(((long) bx3 * (long) bx3) + ((long) by3 * (long) by3));
                // t is (dot/|p-a|)/|b-a| in fixed point, so t*|p-a| is the projected length as a
                // share of the segment. For a=(0,0), b=(10,0), p=(5,5): dot 50, |p-a| isqrt(50)=7,
                // 50/7=7, segLength 10, t=0.7, and t*7=4.9 stays below 10.
                t = segDistance == 0 ? 0 : FixedMath.divide(FixedMath.toFixed(dotProduct / segDistance), FixedMath.toFixed(segLength));
                // A non-positive t means the projection lies at or before a, so the nearest point
                // is a.
                if (t <= 0) {
                    distance = segDistance;
                } else if (FixedMath.multiply(t, FixedMath.toFixed(segDistance)) >= FixedMath.toFixed(segLength)) {
                    int px2 = px - bx;
                    int py2 = py - by;
                    distance = IntSqrt.isqrt(((long) px2 * (long) px2) + ((long) py2 * (long) py2));
                } else {
                    // The perpendicular distance is the cross product divided by the segment
                    // length; in the example above it is (10*5-0*5)/10=5.
                    distance = ((aByMinusBx * dMinA) - (bMinA * (px - ax))) / segLength;
                    if (distance < 0) {
                        distance = -distance;
                    }
                }
            }
            // The strict comparison keeps the earliest segment on ties. Constrained mode also
            // rejects segments whose projected length lies outside 0 to segLength.
            if (distance < minDistance && (!constrainToSegment || (t >= 0 && FixedMath.multiply(t, FixedMath.toFixed(segDistance)) <= FixedMath.toFixed(segLength)))) {
                minDistance = distance;
                bestT = t;
                bestLength = segLength;
                bestDist = segDistance;
                segmentIndex = i;
            }
        }
        if (constrainToSegment && minDistance == Integer.MAX_VALUE) {
            tOut.value = FixedMath.toFixed(-1);
            indexOut.value = -1;
            p.setUnset();
            return false;
        }
        indexOut.value = segmentIndex;
        // Projection at or before the start snaps p to the segment's first vertex with tOut 0; in
        // constrained mode a negative t fails instead.
        if (bestT <= 0) {
            tOut.value = FixedMath.toFixed(0);
            if (constrainToSegment && bestT < 0) {
                p.setUnset();
                return false;
            }
            p.copyFrom(this.points[segmentIndex]);
            return true;
        }
        // Projection at or past the end snaps p to the segment's second vertex with tOut 1, unless
        // constrained mode sees it strictly beyond the end.
        if (FixedMath.multiply(bestT, FixedMath.toFixed(bestDist)) >= FixedMath.toFixed(bestLength)) {
            tOut.value = FixedMath.toFixed(1);
            if (constrainToSegment && FixedMath.multiply(bestT, FixedMath.toFixed(bestDist)) > FixedMath.toFixed(bestLength)) {
                p.setUnset();
                return false;
            }
            p.copyFrom(this.points[segmentIndex + 1]);
            return true;
        }
        // tOut is the projected length over the segment length; for the example, 0.7*7/10 gives
        // 0.49, placing p near x 4.9 on the segment before rounding.
        tOut.value = FixedMath.divide(FixedMath.multiply(bestT, FixedMath.toFixed(bestDist)), FixedMath.toFixed(bestLength));
        IntPoint A = this.points[segmentIndex];
        IntPoint B = this.points[segmentIndex + 1];
        // Fixed-point fraction along the segment, as reported in tOut.
        int segScaled = tOut.value;
        int projX = A.x + FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(B.x - A.x), segScaled));
        int projY = A.y + FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(B.y - A.y), segScaled));
        p.x = projX;
        p.y = projY;
        return true;
    }

    /**
     * Requires at least three points and clips left (min.x), right (max.x), then min.y and max.y,
     * each step clipping every piece from the previous one. It returns null for too few points,
     * null bounds, or when any step leaves nothing. Pieces with fewer than three points are
     * dropped at the next step because clipToSide ignores them. The result may contain this very
     * object when it lies wholly inside.
     */
    public final PVector clipToBounds(CartesianBoundingBox bounds) {
        if (this.pointCount < 3 || bounds == null) {
            return null;
        }
        PVector currentPolys = new PVector();
        clipToSide(0, bounds, currentPolys);
        if (currentPolys.size == 0) {
            return null;
        }
        for (int side = 1; side < 4; side++) {
            int count = currentPolys.size;
            PVector nextPolys = new PVector();
            for (int i = 0; i < count; i++) {
                Polyline poly = (Polyline) currentPolys.get(i);
                poly.clipToSide(side, bounds, nextPolys);
            }
            currentPolys = nextPolys;
            if (currentPolys.size == 0) {
                return null;
            }
        }
        return currentPolys;
    }

    /**
     * Appends to result the parts of the polyline lying inside filter by alternating between
     * scanning inside runs and outside runs. It returns false for fewer than two points, and also
     * when every point is inside, in which case nothing is added. Otherwise it returns true, even
     * when nothing was added.
     */
    public final boolean splitByFilter(CartesianBoundingBox filter, PVector result) {
        if (this.pointCount < 2) {
            return false;
        }
        int pointCount = this.pointCount;
        IntPoint[] tempPoint = new IntPoint[2];
        int i = 0;
        int start = 0;
        while (i < pointCount) {
            while (i < pointCount && filter.contains(getPoint(i))) {
                i++;
            }
            if (i == start) {
                // segments with both ends outside may still cross the filter
                while (i < pointCount && !filter.contains(getPoint(i))) {
                    // start trails i, so on exit it points at the last outside point before the
                    // next inside run, and the inside branch clips segment start→start+1 to find
                    // the entry point.
                    start = i;
                    i++;
                    if (i < pointCount && !filter.contains(getPoint(i))) {
                        tempPoint[0] = new IntPoint();
                        tempPoint[1] = new IntPoint();
                        // A result of 2 adds a two-point piece from the points clipSegment wrote
                        // into tempPoint.
                        if (filter.clipSegment(getPoint(start), getPoint(i), tempPoint) == 2) {
                            Polyline overlap = new Polyline();
                            overlap.addPoint(tempPoint[0]);
                            overlap.addPoint(tempPoint[1]);
                            result.add(overlap);
                        }
                    }
                }
            } else {
                // An inside run that starts at index 0 and reaches the end means the whole
                // polyline is inside.
                if (start != 0 || !filter.contains(getPoint(start)) || i != pointCount) {
                    result.add(new Polyline());
                    Polyline currentPoly = (Polyline) result.get(result.size - 1);
                    currentPoly.ensureCapacity(i - start);
                    tempPoint[0] = new IntPoint();
                    tempPoint[1] = new IntPoint();
                    // A piece begins with start itself when it is inside, which happens only at
                    // index 0; otherwise it begins with the entry crossing on segment
                    // start→start+1.
                    if (filter.contains(getPoint(start))) {
                        currentPoly.addPoint(getPoint(start));
                    } else {
                        filter.clipSegment(getPoint(start), getPoint(start + 1), tempPoint);
                        if (tempPoint[0] != getPoint(start + 1)) {
                            currentPoly.addPoint(tempPoint[0]);
                        }
                    }
                    start++;
                    // When the run stopped at an outside point, the piece ends at the exit
                    // crossing on segment i-1→i. When the run reached the last point, that point
                    // ends the piece as is.
                    if (i < pointCount) {
                        while (start < i) {
                            currentPoly.addPoint(getPoint(start));
                            start++;
                        }
                        filter.clipSegment(getPoint(i - 1), getPoint(i), tempPoint);
                        if (tempPoint[0] != getPoint(i - 1)) {
                            currentPoly.addPoint(tempPoint[0]);
                        }
                    } else {
                        while (start < pointCount) {
                            currentPoly.addPoint(getPoint(start));
                            start++;
                        }
                    }
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Built from the first pointCount points only.
     */
    public final CartesianBoundingBox getBounds() {
        // With zero points an empty array is passed.
        IntPoint[] used = new IntPoint[this.pointCount];
        System.arraycopy(this.points, 0, used, 0, this.pointCount);
        return new CartesianBoundingBox(used);
    }

    /**
     * Sums distanceTo over consecutive points and returns 0 for fewer than two points.
     */
    public final int getLength() {
        if (this.pointCount < 2) {
            return 0;
        }
        return partialLength(0, this.pointCount - 1);
    }

    /**
     * Covers segments startIndex..endIndex-1, so equal indices give 0.
     */
    private int partialLength(int startIndex, int endIndex) {
        int length = 0;
        if (startIndex > endIndex) {
            return 0;
        }
        for (int i = startIndex; i < endIndex; i++) {
            length += getPoint(i).distanceTo(getPoint(i + 1));
        }
        return length;
    }

    /**
     * Accumulates segment lengths from startIndexHint until the total passes distance, then
     * interpolates within that segment. A positive distance walks forward; otherwise the walk goes
     * backward from the hint. It returns the index of the segment's starting vertex in walking
     * direction, the vertex index on an exact hit, or -1 if the polyline is too short. Example:
     * segment lengths 3 and 4 with distance 5 give a factor of (5-7+4)/4=0.5, the midpoint of
     * points 1 and 2, and return 1.
     */
    private int findDistancePoint(int distance, IntPoint result, int startIndexHint) {
        int total = 0;
        if (distance > 0) {
            for (int i = startIndexHint; i < this.pointCount - 1; i++) {
                int segmentLength = getPoint(i).distanceTo(getPoint(i + 1));
                total += segmentLength;
                if (total > distance) {
                    IntPoint startPt = getPoint(i);
                    IntPoint endPt = getPoint(i + 1);
                    int fullDistance = startPt.distanceTo(endPt);
                    int factor = FixedMath.divide(FixedMath.toFixed(distance - total + fullDistance), FixedMath.toFixed(fullDistance));
                    result.x = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(endPt.x - startPt.x), factor)) + startPt.x;
                    result.y = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(endPt.y - startPt.y), factor)) + startPt.y;
                    return i;
                }
                // Landing exactly on a vertex copies it; with lengths 3 and 4, distance 3 returns
                // point 1 and index 1.
                if (total == distance) {
                    result.copyFrom(getPoint(i + 1));
                    return i + 1;
                }
            }
            return -1;
        }
        // Backward walk: with lengths 3 and 4 and distance -5, the total reaches 7 on segment 0,
        // giving a factor of (5-7+3)/3=1/3 from point 1 toward point 0 and returning 1.
        int distance2 = -distance;
        for (int i2 = startIndexHint - 1; i2 >= 0; i2--) {
            int segmentLength2 = getPoint(i2).distanceTo(getPoint(i2 + 1));
            total += segmentLength2;
            if (total > distance2) {
                IntPoint startPt2 = getPoint(i2 + 1);
                IntPoint endPt2 = getPoint(i2);
                int fullDistance2 = startPt2.distanceTo(endPt2);
                int factor2 = FixedMath.divide(FixedMath.toFixed(distance2 - total + fullDistance2), FixedMath.toFixed(fullDistance2));
                result.x = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(endPt2.x - startPt2.x), factor2)) + startPt2.x;
                result.y = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(endPt2.y - startPt2.y), factor2)) + startPt2.y;
                return i2 + 1;
            }
            if (total == distance2) {
                result.copyFrom(getPoint(i2));
                return i2;
            }
        }
        return -1;
    }

    /**
     * Negative distances are measured back from the last point; positive ones are measured from
     * the first.
     */
    public final int pointAtDistance(int distance, IntPoint result) {
        if (this.pointCount < 2) {
            return -1;
        }
        int startHint = 0;
        if (distance < 0) {
            startHint = this.pointCount - 1;
        }
        return findDistancePoint(distance, result, startHint);
    }

    /**
     * Treats the points as a ring and keeps the part on the inside of one box side: 0 keeps
     * x≥min.x, 1 keeps x≤max.x, 2 keeps y≥min.y, 3 keeps y≤max.y, and any other side does nothing.
     * Inside pieces are appended to output, or this object itself when no point is outside. When
     * several pieces result, they are taken back out and rejoined in order along the boundary.
     */
    private void clipToSide(int side, CartesianBoundingBox bounds, PVector output) {
        if (this.pointCount < 3) {
            return;
        }
        int startOutVecSize = output.size;
        int bound;
        switch (side) {
            case 0:
                bound = bounds.min.x;
                break;
            case 1:
                bound = bounds.max.x;
                break;
            case 2:
                bound = bounds.min.y;
                break;
            case 3:
                bound = bounds.max.y;
                break;
            default:
                return;
        }
        Polyline resultPoly = null;
        boolean inside = false;
        // piece before the first exit; appended to the last piece to close the ring
        Polyline firstOutsidePolyline = null;
        boolean firstCrossing = true;
        // Starting from the last point makes the first iteration test the closing edge from the
        // last point to the first.
        IntPoint lastPoint = this.points[this.pointCount - 1];
        switch (side) {
            case 0:
                inside = lastPoint.x >= bound;
                break;
            case 1:
                inside = lastPoint.x <= bound;
                break;
            case 2:
                inside = lastPoint.y >= bound;
                break;
            case 3:
                inside = lastPoint.y <= bound;
                break;
            default:
                break;
        }
        // While allInside holds, no points are copied; the first crossing copies the earlier
        // points in one pass.
        boolean allInside = inside;
        if (!inside) {
            resultPoly = new Polyline(this.pointCount);
        }
        for (int pI = 0; pI < this.pointCount; pI++) {
            IntPoint previousPoint = lastPoint;
            lastPoint = this.points[pI];
            boolean prevInside = inside;
            switch (side) {
                case 0:
                    inside = lastPoint.x >= bound;
                    break;
                case 1:
                    inside = lastPoint.x <= bound;
                    break;
                case 2:
                    inside = lastPoint.y >= bound;
                    break;
                case 3:
                    inside = lastPoint.y <= bound;
                    break;
                default:
                    break;
            }
            if (prevInside != inside) {
                if (allInside) {
                    allInside = false;
                    resultPoly = new Polyline(this.pointCount);
                    for (int j = 0; j < pI; j++) {
                        resultPoly.addPoint(this.points[j]);
                    }
                }
                // On a crossing, inside depends on just one coordinate, so that coordinate differs
                // between the two points and the division cannot be by zero. For x sides, y =
                // y1+(y2-y1)(bound-x1)/(x2-x1), so (0,0)→(10,20) with bound 5 gives 100/10=10, the
                // point (5,10).
                int x1 = previousPoint.x;
                int y1 = previousPoint.y;
                int x2 = lastPoint.x;
                int y2 = lastPoint.y;
                IntPoint edgePoint;
                if (side != 0 && side != 1) {
                    long product = (long) (x2 - x1) * (bound - y1);
                    long offset = product / (y2 - y1);
                    if (product != 0L && (product % (y2 - y1)) / 2L >= y2 - y1) {
                        offset = offset > 0L ? offset + 1L : offset - 1L;
                    }
                    edgePoint = new IntPoint(x1 + (int) offset, bound);
                } else {
                    long product = (long) (y2 - y1) * (bound - x1);
                    long offset = product / (x2 - x1);
                    if (product != 0L && (product % (x2 - x1)) / 2L >= x2 - x1) {
                        offset = offset > 0L ? offset + 1L : offset - 1L;
                    }
                    edgePoint = new IntPoint(bound, y1 + (int) offset);
                }
                resultPoly.addPoint(edgePoint);
                // Leaving the inside ends the current piece. The first such piece is held back,
                // later ones go to output, and a new piece is started.
                if (!inside) {
                    if (firstCrossing) {
                        firstOutsidePolyline = resultPoly;
                    } else {
                        output.add(resultPoly);
                    }
                    resultPoly = new Polyline(this.pointCount);
                }
                firstCrossing = false;
            }
            // After any crossing, inside points join the current piece and outside points are
            // dropped.
            if (inside) {
                if (!allInside) {
                    resultPoly.addPoint(lastPoint);
                }
            } else if (allInside) {
                allInside = false;
                resultPoly = new Polyline(this.pointCount);
                for (int j2 = 0; j2 < pI; j2++) {
                    resultPoly.addPoint(this.points[j2]);
                }
            }
        }
        // There was no crossing and the ring began inside, so the ring is added unchanged and
        // shared rather than copied.
        if (allInside) {
            output.add(this);
            return;
        }
        // Because the ring wraps around, the held-back leading piece continues the final piece.
        if (firstOutsidePolyline != null) {
            for (int k = 0; k < firstOutsidePolyline.pointCount; k++) {
                resultPoly.addPoint(firstOutsidePolyline.getPoint(k));
            }
        }
        if (resultPoly.pointCount != 0) {
            output.add(resultPoly);
        }
        // For each new piece, records the key of each end along the boundary (y for x sides, x for
        // y sides), with the neighbouring point's key as a tie-breaker. Ends are ordered so that
        // startKey≤endKey, and straightOrder notes whether that order matches the point order.
        int sectionCount = output.size - startOutVecSize;
        if (sectionCount <= 1) {
            return;
        }
        int leftCount = sectionCount;
        Polyline[] sections = new Polyline[sectionCount];
        int[] startKey = new int[leftCount];
        int[] startOther = new int[leftCount];
        int[] endKey = new int[leftCount];
        int[] endOther = new int[leftCount];
        boolean[] straightOrder = new boolean[leftCount];
        for (int i = 0; i < leftCount; i++) {
            Polyline entry = (Polyline) output.get(i + startOutVecSize);
            int firstKey = side != 0 && side != 1 ? entry.getFirst().x : entry.getFirst().y;
            int secondKey = side != 0 && side != 1 ? entry.getPoint(1).x : entry.getPoint(1).y;
            int lastKey = side != 0 && side != 1 ? entry.getLast().x : entry.getLast().y;
            int secondLastKey = side != 0 && side != 1 ? entry.getPoint(entry.pointCount - 2).x : entry.getPoint(entry.pointCount - 2).y;
            if (firstKey <= lastKey) {
                startKey[i] = firstKey;
                startOther[i] = secondKey;
                endKey[i] = lastKey;
                endOther[i] = secondLastKey;
                straightOrder[i] = true;
            } else {
                startKey[i] = lastKey;
                startOther[i] = secondLastKey;
                endKey[i] = firstKey;
                endOther[i] = secondKey;
                straightOrder[i] = false;
            }
            sections[i] = entry;
        }
        // The pieces were the last ones added, so popping sectionCount entries removes exactly
        // them before the joined chains are re-added.
        for (int i2 = 0; i2 < leftCount; i2++) {
            output.pop();
        }
        // join the pieces that nest along the clipping edge
        while (leftCount > 0) {
            // The base of each chain is the remaining piece with the smallest start key, ties
            // broken by the other key.
            int bestKey = Integer.MAX_VALUE;
            int bestOther = Integer.MAX_VALUE;
            int bestIndex = -1;
            for (int i3 = 0; i3 < sectionCount; i3++) {
                if (sections[i3] != null) {
                    int aKey = startKey[i3];
                    int aOther = startOther[i3];
                    if (aKey < bestKey || (aKey == bestKey && aOther < bestOther)) {
                        bestKey = aKey;
                        bestOther = aOther;
                        bestIndex = i3;
                    }
                }
            }
            Polyline currentPoly = sections[bestIndex];
            int upperKey = endKey[bestIndex];
            int upperOther = endOther[bestIndex];
            sections[bestIndex] = null;
            leftCount--;
            // Forward mode picks the remaining piece whose end key lies strictly between bestKey
            // and upperKey, taking the largest; the other mode picks the smallest start key in
            // that window. After each append the window narrows to the appended piece, so chained
            // pieces nest inside one another. Pieces are appended in their stored point order.
            boolean forwardSearchPhase = straightOrder[bestIndex];
            int nearestStartKey = upperKey;
            int nearestStartOther = upperOther;
            int nearestEndKey = bestKey;
            int nearestEndOther = bestOther;
            int candidateIndex;
            do {
                candidateIndex = -1;
                for (int k2 = 0; k2 < sectionCount; k2++) {
                    if (sections[k2] != null) {
                        if (forwardSearchPhase) {
                            int kEndKey = endKey[k2];
                            int kEndOther = endOther[k2];
                            if (kEndKey >= upperKey && (kEndKey != upperKey || kEndOther >= upperOther)
                                    || kEndKey <= nearestEndKey && (kEndKey != nearestEndKey || kEndOther <= nearestEndOther)) {
                                continue;
                            }
                            nearestEndKey = kEndKey;
                            nearestEndOther = kEndOther;
                        } else {
                            int kStartKey = startKey[k2];
                            int kStartOther = startOther[k2];
                            if (kStartKey <= bestKey && (kStartKey != bestKey || kStartOther <= bestOther)
                                    || kStartKey >= nearestStartKey && (kStartKey != nearestStartKey || kStartOther >= nearestStartOther)) {
                                continue;
                            }
                            nearestStartKey = kStartKey;
                            nearestStartOther = kStartOther;
                        }
                        candidateIndex = k2;
                    }
                }
                if (candidateIndex != -1) {
                    Polyline nextPoly = sections[candidateIndex];
                    sections[candidateIndex] = null;
                    leftCount--;
                    currentPoly.appendAll(nextPoly);
                    if (forwardSearchPhase) {
                        upperKey = startKey[candidateIndex];
                        upperOther = startOther[candidateIndex];
                        nearestEndKey = bestKey;
                        nearestEndOther = bestOther;
                    } else {
                        bestKey = endKey[candidateIndex];
                        bestOther = endOther[candidateIndex];
                        nearestStartKey = upperKey;
                        nearestStartOther = upperOther;
                    }
                }
            } while (candidateIndex != -1);
            // Each finished chain goes back into output, and the outer loop runs until every piece
            // has been used.
            output.add(currentPoly);
        }
    }

    /**
     * Swaps in place within the used range only; slots past pointCount are untouched.
     */
    public final void reverse() {
        int halfPoints = this.pointCount / 2;
        int lastIndex = this.pointCount - 1;
        for (int i = 0; i < halfPoints; i++) {
            IntPoint tmp = this.points[i];
            this.points[i] = this.points[lastIndex - i];
            this.points[lastIndex - i] = tmp;
        }
    }

    /**
     * Produces one line per point as "index : point"; it needs every used slot to be non-null.
     */
    public final String toString() {
        String result = "";
        for (int i = 0; i < this.pointCount; i++) {
            result = new StringBuffer().append(result).append(i).append(" : ").append(this.points[i].toString()).append("\n").toString();
        }
        return result;
    }

    /**
     * Grows to exactly desiredCapacity and never shrinks; pointCount and the existing points are
     * unchanged.
     */
    public final void ensureCapacity(int desiredCapacity) {
        if (desiredCapacity > this.points.length) {
            IntPoint[] newPoints = new IntPoint[desiredCapacity];
            for (int i = 0; i < this.points.length; i++) {
                newPoints[i] = this.points[i];
            }
            this.points = newPoints;
        }
    }
}
