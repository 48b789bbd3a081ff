/*
 * Holds a list of Viewport entries. reorderRoads anchors them to the first entry and sorts the
 * rest by span and then height. It then picks the exit index, nudges the headings and removes
 * entries that end up on the same heading. drawRoute turns the result into TurnArrow paths scaled
 * to a given width: a main path, a preview path and a detail path from the first entry to the
 * exit. Mode 3 draws arcs and joins, and reversed changes which join goes out and which comes
 * back. headingA and headingB are scratch Angles reused across calls.
 */
package unnamed;

public final class RouteChain extends PVector implements ObjectComparator {

    private boolean reversed = false;
    /**
     * Index of the first entry with the edge flag, or 0 when none has it; in that case entry 0
     * gets flag 0x20.
     */
    public int exitRoadIndex;
    private int mode = 0;

    private Angle headingA;
    private Angle headingB;

    public RouteChain() {
    }

    /**
     * The scratch headings are not copied; they start null and are created when first needed.
     */
    public RouteChain(RouteChain src) {
        super(src);
        mode = src.mode;
        reversed = src.reversed;
        exitRoadIndex = src.exitRoadIndex;
    }

    public RouteChain(int mode, boolean reversed) {
        this.mode = mode;
        this.reversed = reversed;
    }

    /**
     * Orders by span after Angle.normalize360, ascending. Equal spans are ordered by height,
     * ascending. Trace: larger left span gives 1, smaller gives -1. With equal spans, a lower left
     * height gives -1, equal heights give 0, and a higher left height falls through to 1.
     */
    public final int compare(Object left, Object right) {
        Viewport leftRoad = (Viewport) left;
        Viewport rightRoad = (Viewport) right;

        int leftSpan = Angle.normalize360(leftRoad.getSpan());
        int rightSpan = Angle.normalize360(rightRoad.getSpan());

        if (leftSpan >= rightSpan) {
            // compared by span, bigger elements go to the end
            if (leftSpan == rightSpan) {
                // if span is equal, compare by height.
                if (leftRoad.getHeight() < rightRoad.getHeight())
                    return -1;
            } else
                return 1;
        } else
            return -1;
        if (leftSpan == rightSpan)
            if (leftRoad.getHeight() == rightRoad.getHeight())
                return 0;
            else
                return 1;
        return 1;
    }

    public final void reorderRoads() {
        // With zero or one entry nothing changes, and exitRoadIndex keeps its old value.
        if (size > 1) {
            int count = 0;
            for (; count < size; count++) {
                Viewport route = (Viewport) this.get(count);
                // Every entry is re-anchored to the first entry's origin and has its north-west
                // reset to its own origin before the spans are compared.
                route.setAnchor(((Viewport) this.first()).origin);
                route.setNorthWest(route.origin);
            }

            // The sort starts at index 1, so the first entry keeps its place.
            sortRange(this, 1, size - 1);
            int span1 = Angle.normalize360(((Viewport) this.first()).getSpan());
            count = 0;
            // While index 1 has the first entry's span and a lower height, it is copied to the end
            // and removed, which rotates the list. The count < size - 1 guard ends the loop even
            // when every entry qualifies.
            for (; span1 == Angle.normalize360(((Viewport) this.get(1)).getSpan())
                    && ((Viewport) this.first()).getHeight() > ((Viewport) this.get(1)).getHeight()
                    && count < this.size - 1; count++) {
                this.add(new Viewport((Viewport) this.get(1)));
                this.removeAt(1);
            }

            // Computed here for adjustHeadings and again after resolveOverlaps, because removals
            // shift the indices.
            updateExitIndex();
            adjustHeadings();

            if (headingA == null)
                headingA = new Angle();

            ((Viewport) this.first()).copyNorthWestTo(headingA);
            // The first entry's north-west becomes the shared anchor for all entries.
            applyHeading(headingA);
            resolveOverlaps();
            updateExitIndex();
        }
    }

    public final String toString() {
        String ret = "m_exitRoadIndex : " + exitRoadIndex + "\n";
        int i = 0;
        for (; i != this.size; i++) {
            ret = ret + this.get(i) + "\n";
        }

        return ret;
    }

    private void updateExitIndex() {
        int i = 0;
        // Scans for the first entry with the edge flag; i == size means none was found.
        for (; i < this.size && !((Viewport) this.get(i)).hasEdgeFlag(); i++) ;

        if (i == this.size) {
            exitRoadIndex = 0;
            Viewport route = (Viewport) this.get(0);
            route.flags = (byte) (route.flags | 0x20);
        } else
            exitRoadIndex = i;
    }

    /**
     * For a non-zero height h, the neighbour is the next entry when h > 0 and the previous one
     * when h < 0, wrapping around. The heading moves toward that neighbour by min(min(|h|, 90) /
     * 3, correction - 5), but only when the correction exceeds 10. Example: h = 60 and an origin
     * difference of 50 give a correction of 25 and a shift of min(20, 20) = 20. h = -120 and a
     * difference of -70 give min(30, 30) = 30 the other way.
     */
    private void adjustHeadings() {
        for (int i = 0; i < this.size; i++) {
            Viewport road = (Viewport) this.get(i);
            int height = road.getHeight();
            if (height != 0) {
                int orientation = height > 0 ? 1 : -1;
                int magnitude = Math.min(Math.abs(height), 90);
                int targetHeading = ((Viewport) this.get((i + this.size + orientation) % this.size)).getOriginX() -
                        ((Viewport) this.get(i)).getOriginX();
                targetHeading = Angle.normalize180(targetHeading);
                int correction = Math.abs(targetHeading / 2);
                if (correction > 10) {
                    int adjustment = Math.min(magnitude / 3, correction - 5);
                    Viewport route = (Viewport) this.get(i);
                    route.setNorthWest(route.origin.plus(new Angle(orientation * adjustment)));
                }
            }
        }
    }

    private void applyHeading(Angle heading) {
        for (int i = 0; i < this.size; i++) {
            Viewport route = (Viewport) this.get(i);
            route.setAnchor(heading);
        }
    }

    /**
     * Wraps past the end: with size 4, index 3 gives 0.
     */
    private int nextIndex(int index) {
        return (index % this.size + 1) % this.size;
    }

    /**
     * Compares each entry with the next, wrapping around, and removes one of any pair whose
     * north-west degrees are equal. A flagged entry beats an unflagged one, and two flagged
     * entries both stay. Without flags, the non-solid entry is kept over the solid one. Otherwise
     * the higher getKind is kept, and a tie removes index0.
     */
    private void resolveOverlaps() {
        int index0 = 0;
        while (index0 < this.size) {
            int index1 = nextIndex(index0);
            Viewport route0 = (Viewport) this.get(index0);
            Viewport route1 = (Viewport) this.get(index1);

            if (headingA == null)
                headingA = new Angle();
            if (this.headingB == null)
                this.headingB = new Angle();

            route0.copyNorthWestTo(headingA);
            route1.copyNorthWestTo(this.headingB);

            if (headingA.degrees != (this.headingB).degrees) {
                index0++;
                continue;
            }

            boolean flagA = route0.hasEitherFlag();
            boolean flagB = route1.hasEitherFlag();
            if (flagA && flagB) {
                index0++;
                continue;
            }

            int removeIndex;
            if (flagA && !flagB) {
                removeIndex = index1;
            } else if (flagB && !flagA) {
                removeIndex = index0;
            } else {
                boolean solidA = route0.isSolid();
                boolean solidB = route1.isSolid();

                if (solidA && !solidB) {
                    removeIndex = index0;
                } else if (!solidA && solidB) {
                    removeIndex = index1;
                } else if (route0.getKind() > route1.getKind()) {
                    removeIndex = index1;
                } else {
                    removeIndex = index0;
                }
            }

            removeAt(removeIndex);
            // index0 stays put only when index0 itself was removed and the pair did not wrap, so
            // the entry that shifted into that slot is compared next.
            if (removeIndex > index0 || index1 == 0) {
                index0++;
            }
        }
    }

    public static int scaleToPixels(int value) {
        // Example: 1000 gives 6 * 20 = 120. Values under 150 give 0 on the first pass, so they are
        // recomputed: 100 gives 666 and then 13.
        int result = (value / 150) * 20;

        // small values: scale up first to keep precision
        if (result == 0) {
            result = (value * 1000) / 150;
            result = (result * 20) / 1000;
        }

        return result;
    }

    public final void drawRoute(PVector geometry, PVector guides, PVector turnIcons, int width, int height) {
        // Every length scales with width / 150 in fixed point. Example: width 300 gives factor 2,
        // so arcLength is 80, the default and offset margins are 40 and the special margin is 70.
        int scaleFactor = FixedMath.divide(FixedMath.toFixed(width), FixedMath.toFixed(150));
        int arcLength = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(40), scaleFactor));
        int defaultMargin = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(20), scaleFactor));
        int specialMargin = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(35), scaleFactor));
        int offsetMargin = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(20), scaleFactor));

        PVector smoothedRoutes = new RouteSmoother(this, width, FixedMath.divide(FixedMath.toFixed(width), 409600), (this.isSpecialMode() ? specialMargin : defaultMargin), arcLength);
        PathTool mainPath = new PathTool(geometry);
        PathTool previewPath = new PathTool(turnIcons);
        TurnArrow loopClosure = (TurnArrow) smoothedRoutes.get(0);
        // The first arrow is drawn on its own. Each later arrow is then linked from its
        // predecessor, with at most 30 arrows, indices 0 to 29.
        loopClosure.draw(mainPath, null);
        int loopIndex = 1;
        while (loopIndex < smoothedRoutes.size && loopIndex < 30) {
            TurnArrow current = (TurnArrow) smoothedRoutes.get(loopIndex);
            TurnArrow previous = (TurnArrow) smoothedRoutes.get(loopIndex - 1);

            if (this.isSpecialMode())
                previous.drawArc(mainPath, current, specialMargin);
            else
                previous.drawLink(mainPath, current, defaultMargin);

            current.draw(mainPath, previewPath);
            loopIndex++;
        }

        // The closing link runs back to the first arrow. In special mode it starts from index
        // min(size - 1, 29); otherwise it starts from the list's last element, even when that lies
        // past index 29.
        if (this.isSpecialMode()) {
            TurnArrow floor = (TurnArrow) smoothedRoutes.get(Math.min(smoothedRoutes.size - 1, 29));
            floor.drawArc(mainPath, loopClosure, specialMargin);
        } else {
            TurnArrow last = (TurnArrow) smoothedRoutes.last();
            last.drawLink(mainPath, loopClosure, defaultMargin);
        }

        // All three paths get the same shift to the centre of the width × height area and the same
        // mirrorPoints(true, height / 2) call.
        IntPoint origin = new IntPoint(width / 2, height / 2);
        mainPath.shiftPoints(origin);
        previewPath.shiftPoints(origin);
        mainPath.mirrorPoints(true, height / 2);
        previewPath.mirrorPoints(true, height / 2);

        PathTool detailPath = new PathTool(guides);
        // When the exit is index 0, the first arrow is drawn once at departureExit.draw instead.
        if (this.exitRoadIndex != 0)
            loopClosure.draw(detailPath, null);

        TurnArrow departureExit = (TurnArrow) smoothedRoutes.get(this.exitRoadIndex);
        int turnDelta = departureExit.getAngle() - loopClosure.getAngle();
        // Example: an exit angle of 90 against a first angle of 0 gives 90, so the outbound
        // segment uses direction 1 and the return uses -1. An exit angle of 270 swaps them.
        turnDelta = Angle.normalize360(turnDelta);

        if (this.isSpecialMode()) {
            if (this.reversed)
                loopClosure.drawJoinSegment(detailPath, departureExit, offsetMargin, -1);
            else
                loopClosure.drawJoin(detailPath, departureExit, specialMargin);
        } else {
            int segmentDir = turnDelta < 180 ? 1 : -1;
            loopClosure.drawLinkSegment(detailPath, departureExit, defaultMargin, segmentDir);
        }

        departureExit.draw(detailPath, null);

        // In special mode with reversed set, a join segment goes out and a full join comes back.
        // Otherwise a full join goes out, and the return segment is drawn only when the exit is
        // not index 0.
        if (this.isSpecialMode()) {
            if (this.reversed)
                departureExit.drawJoin(detailPath, loopClosure, specialMargin);
            else if (this.exitRoadIndex != 0)
                departureExit.drawJoinSegment(detailPath, loopClosure, offsetMargin, -1);
        } else {
            int returnDir = turnDelta < 180 ? -1 : 1;
            departureExit.drawLinkSegment(detailPath, loopClosure, defaultMargin, returnDir);
        }

        detailPath.shiftPoints(origin);
        detailPath.mirrorPoints(true, height / 2);
    }

    public final boolean isSpecialMode() {
        if (mode == 3) {
            return true;
        } else {
            return false;
        }
    }

}
