package unnamed;

/**
 * A position on one side of a segment: the segment and direction held by the base class, plus a
 * fixed-point offset measured from the start of that direction. The offset stays within 0 and the
 * fixed form of getLength() through every setter except the offset-only constructors and copyFrom.
 */
public class RoutePosition extends Segment
{
    public int offset; // fixed-point offset

    public final void setEdge(EdgeStore board, int routeIndex, EndpointMode dir)
    {
        assign(routeIndex, board, dir);
    }

    public RoutePosition(EdgeHandle seg, GeoPoint point, Angle angle)
    {
        super(seg);
        IntValue value = new IntValue();
        mode = computeSide(seg, point, angle, value, false);
        offset = value.value;
    }

    public RoutePosition(RoutePosition other) throws NullPointerException
    {
        super(other);
        offset = other.offset;
    }

    public RoutePosition()
    {
    }

    /**
     * The offset is given in whole meters; clampOffset converts it to fixed form.
     */
    public RoutePosition(EdgeHandle seg, int offset2, EndpointMode dir)
    {
        super(seg, dir);
        clampOffset(offset2);
    }

    /**
     * Clamps a whole-meter offset into 0..getLength() before converting it to fixed form, so an
     * offset of 150 on a 100 m segment becomes toFixed(100). A negative offset becomes 0 without
     * conversion.
     */
    private void clampOffset(int offset)
    {
        int length = super.getLength();
        if (offset < 0)
            this.offset = 0;
        else
            this.offset = FixedMath.toFixed(offset > length ? length : offset);
    }

    public final void setPositionOnSide(EdgeHandle seg, int offset2, EndpointMode dir)
    {
        assign(seg.edgeIndex, seg.store, dir);
        clampOffset(offset2);
    }

    /**
     * The position index packs edge and direction: edge = position / 2, and even values mean
     * START_END while odd values mean END_START. For example, 7 gives edge 3 with END_START. A
     * position of -1 means no edge and an UNDEFINED direction.
     */
    public RoutePosition(EdgeStore board, int position, int offset2)
    {
        assign(position == -1 ? -1
                              : position / 2,
               board,
               position == -1 ? EndpointMode.UNDEFINED
                              : position % 2 == 0 ? EndpointMode.START_END :
                                                    EndpointMode.END_START);

        clampOffset(offset2);
    }

    /**
     * Uses the same position encoding as the constructor: edge = position / 2, with the parity
     * giving the direction.
     */
    public final void setPositionFromIndex(EdgeStore board, int position, int offset2)
    {
        assign(position == -1 ? -1
                              : position / 2,
               board,
               position == -1 ? EndpointMode.UNDEFINED
                              : position % 2 == 0 ? EndpointMode.START_END :
                                                    EndpointMode.END_START);

        clampOffset(offset2);
    }

    /**
     * Same decoding as above, but the offset is left unchanged, which for a new object is 0.
     */
    public RoutePosition(EdgeStore board, int position) throws IllegalArgumentException
    {
        assign(position == -1 ? -1
                              :
                          position / 2,
               board,
               position == -1 ? EndpointMode.UNDEFINED
                              : position % 2 == 0 ? EndpointMode.START_END :
                                                    EndpointMode.END_START);
    }

    public final void setPosition(EdgeStore board, int position) throws IllegalArgumentException
    {
        assign(position == -1 ? -1
                              : position / 2,
               board,
               position == -1 ? EndpointMode.UNDEFINED
                              : position % 2 == 0 ? EndpointMode.START_END :
                                                    EndpointMode.END_START);
    }

    /**
     * A null source resets this to the undefined state with offset 0 instead of throwing.
     */
    public final void copyFrom(RoutePosition other)
    {
        if (other == null)
        {
            assign(-1, null, EndpointMode.UNDEFINED);
            offset = 0;
        }
        else
        {
            assign(other.edgeIndex, other.store, other.mode);
            offset = other.offset;
        }
    }

    /**
     * Returns the distance from point to (endX, endY) after scaling the longitude difference by
     * upos. Small differences are scaled in fixed point for precision. Large ones are multiplied
     * as plain ints so the fixed-point conversion cannot overflow.
     */
    private static int distanceBetween(GeoPoint point, int endX, int endY, int upos, int multiplier)
    {
        int lonDiff = Math.abs(point.longitude - endX);
        int scaledWidthInMeters;

        long widthInMeters;
        long heightInMeters;

        if (lonDiff < 0x7FFFF)
        {
            scaledWidthInMeters = FixedMath.multiply(FixedMath.toFixed(point.longitude - endX), upos);
        }
        else
        {
            scaledWidthInMeters = (point.longitude - endX) * upos;
        }
        int latDiff = point.latitude - endY;

        // Once the squared width reaches the int range, the width is rounded before squaring so
        // the fixed-point product does not overflow.
        if (((long)scaledWidthInMeters*(long)scaledWidthInMeters) >= (long)Integer.MAX_VALUE)
        {
            heightInMeters = (long)latDiff * latDiff;
            widthInMeters = (long)FixedMath.roundToInt(scaledWidthInMeters) * FixedMath.roundToInt(scaledWidthInMeters);
        }
        else
        {
            heightInMeters = (long)latDiff * latDiff;
            widthInMeters = FixedMath.roundToInt(FixedMath.multiply(scaledWidthInMeters, scaledWidthInMeters));
        }

        // The sqrt result is scaled by 17453 and then divided down by 1e6 and 1e5 with rounding at
        // each step. The two divisions are kept separate so each rounding step is preserved.
        long radiusInMeters = multiplier * 17453L * IntSqrt.isqrt(heightInMeters + widthInMeters);

        return (int)(((radiusInMeters + 500000L)/1000000L + 50000L)/100000L);
    }

    /**
     * Accepts 0..getLength() in whole meters; the bound is inclusive, so the segment end is a
     * valid position.
     */
    public final void setDistance(Distance distance) throws IllegalArgumentException
    {
        if (distance.value < 0)
            throw new IllegalArgumentException("distance must be positive instead of " + distance.value );

        if (distance.value  >  super.getLength())
            throw new IllegalArgumentException("distance exceeds edge length(3): "
                             + distance.value + " > "
                             + super.getLength());

        offset = FixedMath.toFixed(distance.value);
    }

    public final void setDistanceMeters(int meters) throws IllegalArgumentException
    {
        if (meters < 0)
            throw new IllegalArgumentException("distance must be positive instead of " + meters);

        if (meters > super.getLength())
            throw new IllegalArgumentException("distance exceeds edge length(3): "
                               + meters + " > "
                               + super.getLength());

        offset = FixedMath.toFixed(meters);
    }

    /**
     * The argument is already in fixed form, so it is compared against the fixed segment length
     * rather than rounded.
     */
    public final void setOffset(int fixedMeters) throws IllegalArgumentException
    {
        if (fixedMeters < 0)
            throw new IllegalArgumentException("distance must be positive instead of "
                               + FixedMath.roundToInt(fixedMeters));

        if (fixedMeters > FixedMath.toFixed(super.getLength()))
            throw new IllegalArgumentException("distance exceeds edge length(3): "
                             + FixedMath.roundToInt(fixedMeters) + " > "
                             + super.getLength());

        offset = fixedMeters;
    }

    public final void setPercent(int percent) throws IllegalArgumentException
    {
        if (percent < 0)
            throw new IllegalArgumentException("setPercent with percent lower than 0% : " + percent );

        if (percent > 100)
            throw new IllegalArgumentException("setPercent with percent greater than 100% : " + percent );

        // The arithmetic stays in fixed point so small percentages of short segments keep their
        // fraction. For example, 25% of 10 m gives toFixed(2.5).
        offset = FixedMath.divide(FixedMath.multiply(FixedMath.toFixed(percent),
                                                     FixedMath.toFixed(super.getLength())),
                                  FixedMath.toFixed(100));
    }

    /**
     * Returns the rounded offset of this route position.
     *
     * @return  the rounded offset of this route position.
     */
    public final int getOffset2()
    {
        return FixedMath.roundToInt(offset);
    }

    /**
     * Returns the remainder
     *
     * @return  the remainder of the segment
     */
    public final Distance getRemainder()
    {
        return new Distance(getRemainingLength());
    }

    /**
     * Returns the distance between the offset and the end of the segment
     * (in fixed form).
     *
     * @return  the distance between the offset and the end of the segment
     */
    public final int getDistanceFromMidpoint()
    {
        // This is the absolute difference between the fixed length and the offset. It is 0 at the
        // end of the side, not at the midpoint.
        int len2 = FixedMath.toFixed(super.getLength());
        if (len2 >= offset)
        {
            return len2 - offset;
        }
        else
        {
            return offset - len2;
        }
    }

    /**
     * Returns the length of the remainder of the segment.
     *
     * @return  the remainder of the segment
     */
    public final int getRemainingLength()
    {
        int length = super.getLength();
        // Can go negative if the offset was set past the length through a constructor that does
        // not clamp.
        return length - FixedMath.roundToInt(offset);
    }

    /**
     * Computes the coordinate of this route position on the specified
     * polyline and stores it in "pos".
     * <p>
     * This method requires a polyline to allow for linear interpolation. This
     * method may therefore take some time to perform if the polyline is long
     * (i.e. has many points).
     *
     * @param pos       receives the computed position
     * @param polyLine  the polyline
     *
     * @return          the course angle at the computed position, or
     *                  Integer.MAX_VALUE if no position could be computed.
     */
    public final int moveAlong(GeoPoint pos, RoutePath polyLine)
    {
        // An invalid slot, or a polyline with no points, yields a reset pos and Integer.MAX_VALUE.
        // Callers test for that value rather than reading pos.
        if (!isValid())
        {
                pos.reset();
                return Integer.MAX_VALUE;
        }

        fillPoints(polyLine);

        if (polyLine.count == 0)
        {
                pos.reset();
                return Integer.MAX_VALUE;
        }

        /*
         * Get the "start" index of the polyline, that is, the start index
         * in the case where the polyline points needs to be read in reverse
         * (mode.end < mode.start)
         */
        int idx = (mode == EndpointMode.END_START) ? polyLine.count - 1 : 0;

        int x2 = ((GeoPoint)polyLine.getPoint(idx)).longitude;
        int y2 = ((GeoPoint)polyLine.getPoint(idx)).latitude;

        if (mode == EndpointMode.END_START)
            idx--;
        else
            idx++;

        // x0 and y0 are the interpolated offsets from (x2, y2).
        GeoPoint point1 = polyLine.getPoint(idx);
        int x0 = 0;
        int y0 = 0;
        int length = super.getLength();

        // At either end of the segment, the anchor is moved so that point1 and (x2, y2) are the
        // last pair of points in walking order. This gives the course angle a real segment, and at
        // the end pos comes from point1.
        if (offset == 0)
        {
            // No offset! Just go to the first or last point, which ever is appropriate
            idx = (mode == EndpointMode.END_START) ? polyLine.count - 1 : 0;
        }
        else
        if (FixedMath.roundToInt(offset) >= length)
        {
            // At the end of the segment. We need to move to a point before the
            // last point.
            idx = (mode == EndpointMode.END_START) ? 1 : polyLine.count - 2;
        }

        if (offset == 0 || FixedMath.roundToInt(offset) >= length)
        {
            // We are either at the very beginning or end of the path.
            x2 = ((GeoPoint)polyLine.getPoint(idx)).longitude;
            y2 = ((GeoPoint)polyLine.getPoint(idx)).latitude;

            if (mode == EndpointMode.END_START)
                idx--;
            else
                idx++;

            point1 = polyLine.getPoint(idx);
        }

        if (offset != 0 && FixedMath.roundToInt(offset) < length)
        {
            int dist0 = 0;
            int zone = polyLine.getPoint(0).getZoomFactor();
            int upos = GeoPoint.getEarthRadius();
            int totalLength = polyLine.cost(0, polyLine.count - 1, zone, upos);

            // The length in meters
            long meters = ((long)FixedMath.roundToInt(offset) * totalLength * 1000 + length / 2L) / length;

            int dist1 = distanceBetween(point1, x2, y2, zone, upos);

            // A linear search. A polyline usually has very few points
            if (mode == EndpointMode.END_START)
                idx--;
            else
                idx++;

            int lastIndex = polyLine.count;

            // The loop stops at the first cumulative distance that reaches the target, or when it
            // runs off the points. In the latter case the last point pair is used for
            // interpolation.
            while ((((long)dist1)*1000) < meters && idx >= 0 && idx < lastIndex)
            {
                x2 = point1.longitude;
                y2 = point1.latitude;
                point1 = polyLine.getPoint(idx);
                dist0 = dist1;
                dist1 += distanceBetween(point1, x2, y2, zone, upos);

                if (mode == EndpointMode.END_START)
                    idx--;
                else
                    idx++;
            }

            // Calculate the interpolation factor (percent)
            int percent = (dist1 != dist0) ?
                          (int)((((meters - dist0*1000) > 0 ?
                              (meters - dist0*1000) + (dist1-dist0)/2 :
                              (meters - dist0*1000) - (dist1-dist0)/2) / (dist1-dist0) * 100L + 500) / 1000) :
                          100;

            // The resulting point is interpolated between two points, according to percentage
            // percent = 0 means use x2, y2
            // percent = 50 means use x2+dx/2, y2+dy/2
            // percent = 100 means use point1


            int d;
            // Division rounds away from zero by adding or subtracting 99, so any non-zero product
            // moves at least one unit toward point1.
            d = (point1.latitude - y2) * percent; y0 = ((d>0) ? (d+99)  : (d-99))/100;
            d = (point1.longitude- x2) * percent; x0 = ((d>0) ? (d+99)  : (d-99))/100;
        }

        int courseAngle = 0;

        if (mode != EndpointMode.UNDEFINED)
        {
            pos.longitude = x2;
            pos.latitude = y2;
            courseAngle = pos.courseTo(point1);
        }

        // At or past the end of the segment, pos is snapped to the final point instead of being
        // interpolated.
        if (FixedMath.roundToInt(offset) >= length)
        {
            pos.setFrom(point1);
        }
        else
        {
            pos.longitude = x0 + x2;
            pos.latitude = y0 + y2;
        }
        return courseAngle;
    }

    /**
     * Moves this route position along the specified polyline. The route
     * position is only moved if it has a valid direction.
     *
     * @param pos       the position to move along the polyline
     * @param polyLine  the polyline
     *
     * @return          the course angle, or Integer.MAX_VALUE if the route
     *                  position could not be moved and the "pos"
     *                  parameter should be ignored.
     */
    public final int tryMoveAlong(GeoPoint pos, RoutePath polyLine)
    {
        if (mode != EndpointMode.UNDEFINED)
        {
            return moveAlong(pos, polyLine);
        }
        else
        {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Returns the adjusted cost for leaving this segment according to route position's offset, relative to its current mode
     *
     * @return  an adjusted cost for leaving this segment
     */
    public final int getAdjustedCost(boolean uturnpenalty)
    {
        // An UNDEFINED direction returns -1. That matches one of the sentinel costs passed through
        // unchanged below.
        if (mode != EndpointMode.UNDEFINED)
        {
            // retrieve the cost for exiting a store from a certain direction
            int dirCost;

            if(mode == EndpointMode.START_END)
            {
                dirCost = getSpeedBackFor(uturnpenalty);
            }
            else
            {
                dirCost = getSpeedFor(uturnpenalty);
            }

            if(offset == 0)
            {
                // short-cut... no need to adjust when position has offset 0
                return dirCost;
            }

            // Negative values in this set are passed through without scaling, so the proportional
            // reduction below cannot turn them into other values.
            switch(dirCost)
            {
            case -2:
            case -1:
            case -5:
            case -4:
                return dirCost;
            default:
                break;
            }

            int percent = getPercent();
            // The exit cost shrinks with the part already travelled. For example, a cost of 200 at
            // 25% gives 150.
            return (dirCost * (100 - percent)) / 100;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Builds a path.
     * Searches the path of the current segment for the offset and assembles
     * a path starting at this route position.
     *
     * @param path      receives the path
     * @param polyline  the polyline of the segment
     */
    public final boolean buildPath(IntVector path, RoutePath polyline)
    {
        path.clear();

        if (mode == EndpointMode.UNDEFINED)
            return false;

        // build one side
        fillPointsDirected(mode, polyline);

        polyline.encode(path);

        int length = path.size;
        int lengthInMeters = getLength();
        // The path holds (length, edge) pairs; the entry at length - 2 is taken as the total
        // length used for normalizing.
        int checkLen = path.get(length - 2);

        // normalize to exact length
        if (lengthInMeters != 0 && checkLen != 0)
        {
            // The 1000 factor keeps three decimal digits when rescaling the stored lengths to the
            // exact segment length. The last entry is then set exactly, so rounding cannot leave
            // it short.
            int factor = 1000*lengthInMeters/checkLen;

            for(int i = length - 2; i > 0; i -= 2)
            {
                path.set(i, path.get(i) * factor);
                path.set(i, path.get(i) / 1000);
            }

            path.set(length - 2, lengthInMeters);
        }

        int idx;
        // search for the first segment which if our length or larger
        // but at least index 1
        for(idx = 1; idx * 2 < length && path.get(idx * 2) <= FixedMath.roundToInt(offset); idx++);

        if (idx * 2 == length)
        {
            // means there's only one segment, so copy this from other side
            int edge3 = path.get(length - 1);
            path.clear();
            path.add(0);
            path.add(edge3);
            path.add(0);
            path.add(edge3);
        }
        else
        {
            // set offset to 0 for previous position, since we start here
            path.set((idx - 1) * 2, 0);

            // adjust offset to match this position
            for(int i = idx * 2; i < length; i += 2)
            {
                // Lengths are made relative to this position; values below the offset are clamped
                // to 0.
                int tmp = path.get(i) - FixedMath.roundToInt(offset);
                if (tmp < 0)
                    tmp = 0;
                path.set(i, tmp);
            }

            // If the first segment is on an edge, we don't want the first endpoint
            if(idx >= 2)
            {
                // The pairs before idx - 1 are shifted out. length is reused as the write index
                // here, and path is then cut to that length.
                for(idx = (idx - 1) * 2, length = 0; idx < path.size; idx++, length++)
                {
                    path.set(length, path.get(idx));
                }
                int[] kept = new int[length];
                for (int i = 0; i < length; i++)
                    kept[i] = path.get(i);
                path.clear();
                for (int i = 0; i < length; i++)
                    path.add(kept[i]);
            }
        }

        return true;
    }

    /**
     * advance route position by integer distance
     *
     * @param distance distance to advance
     *
     * @return return true if an overshoot occured, in which case the position is not changed
     */
    public final boolean advanceBy(Distance distance) throws IllegalArgumentException
    {
        // check that length was not exceeded
        int seglen = super.getLength();
        // An overshoot returns true and leaves the offset unchanged; reaching exactly getLength()
        // is allowed.
        int newoffset = FixedMath.roundToInt(offset) + distance.value;

        if (newoffset > seglen)
            return true;

        offset += FixedMath.toFixed(distance.value);
        return false;
    }

    /**
     * Extend route position by offset (in fixed form)
     * @throws IllegalArgumentException if FixedMath.roundToInt(offset + fixedoffset) > getLength()
     */
    public final void extendBy(int fixedoffset) throws IllegalArgumentException
    {
        // check that length was not exceeded
        int seglen = super.getLength();
        // Unlike advanceBy, an overshoot here throws instead of returning a flag.
        int newoffset = offset + fixedoffset ;

        if (FixedMath.roundToInt(newoffset) > seglen)
            throw new IllegalArgumentException("distance too long: " + FixedMath.roundToInt(newoffset) + " > "
                           + super.getLength());

        offset += fixedoffset;
    }

    /**
     * set changed offset (in fixed form)
     * permitted range for fixed offset is [0, fixed getLength()]
     * an invalid slot (route position set to UNDEFINED) cannot have an offset set
     */
    public final boolean trySetOffset(int fixedoffset)
    {
        int seglen = super.getLength();

        // check that slot is valid
        if (!isValid())
            return false;

        // check that offset is within range
        if (FixedMath.roundToInt(fixedoffset) < 0)
            return false;

        if (FixedMath.roundToInt(fixedoffset) > seglen)
            return false;
        offset = fixedoffset;

        return true;
    }

    /**
     * advance route position by offset
     * if the new offset exceeds getLength(), return false
     */
    public final boolean tryAdvance(int seglen)
    {
        return trySetOffset(offset + FixedMath.toFixed(seglen));
    }

    /**
     * retreat route position by offset
     * if FixedMath.roundToInt(offset) - seglen is less than zero, return false
     */
    public final boolean tryRetreat(int seglen)
    {
        // Checked before subtracting so the new offset is never negative.
        if (FixedMath.toFixed(seglen) > offset)
            return false;

        return trySetOffset(offset - FixedMath.toFixed(seglen));
    }

    /**
     * Prints out a route position in a String
     */
    public String toString()
    {
        return "[" + (int) getEdgeId() + "]" +
               (mode == EndpointMode.START_END ? "se" :
                    mode == EndpointMode.END_START ? "es" : "un") +
               getOffset2();
    }

    /**
     * computeSide
     *
     * @param seg the segment
     * @param pos route position point
     * @param angle the given angle or null if not given
     * @param poffset receives the offset as viewed from the returned side
     * @param strict if true, null is returned when no point on the polyline is found
     * @return the side of the segment the position lies on
     */
    public static EndpointMode computeSide(EdgeHandle seg, GeoPoint pos, Angle angle, IntValue poffset, boolean strict)
    {
        // follow polyline to find what way to go
        IntKey cursor = new IntKey();
        IntValue offset = new IntValue();
        RoutePath polyline = seg.getPoints();
        GeoPoint indexpoint = polyline.computeRoute(pos, cursor, offset, strict);
        if(strict && indexpoint == null)
        {
            return null;
        }

        int length = seg.getLength();
        // The route ratio returned in offset is scaled by the segment length into a fixed-point
        // distance from the start.
        int simplecost = FixedMath.multiply(offset.value, FixedMath.toFixed(length));

        if (angle == null)
        {
            poffset.value = simplecost;
            return EndpointMode.UNDEFINED;
        }

        int indexangle = angle.degrees;
        // contained by a polyline, so lookup courseAngleFrom
        if (cursor.value < polyline.count - 1)
        {
            int pos1 = polyline.getPoint(cursor.value).courseTo(polyline.getPoint(cursor.value + 1));
            indexangle = Angle.normalize180(pos1 - angle.degrees);
        }

        if (indexangle < 90 && indexangle >= -90)
        {
            poffset.value = simplecost;
            return EndpointMode.START_END;
        }

        // reverse store (=> the reverse offset as viewed from the other side)
        poffset.value = FixedMath.toFixed(seg.getLength()) - simplecost;
        return EndpointMode.END_START;
    }

    /**
     * Internal method used for calculating percent.
     */
    private int getPercent()
    {
        int length = super.getLength();

        // A zero-length segment returns 1 instead of dividing by zero.
        if (length == 0)
            return 1;

        return (FixedMath.roundToInt(offset) * 100) / length;
    }

    /**
     * Resets the route position to an unknown route position.
     */
    public final void reset()
    {
        // The segment, direction and offset are all cleared.
        this.store = null;
        edgeIndex = -1;
        mode = EndpointMode.UNDEFINED;
        offset = 0;
    }


}
