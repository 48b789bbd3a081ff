/*
 * Builds one turn sign for each element of a route chain, then moves the signs around a circle so
 * that neighbouring signs do not overlap. The constructor works in a fixed order. First it spreads
 * the signs apart while keeping the sign at the chain's exit road index in place. Then it drops
 * the last sign if it lies farther round than the first. Last, it removes one sign of each pair
 * that is 15 degrees or less apart. nextIndex wraps from the last sign back to the first, so the
 * signs form a closed ring.
 */
package unnamed;

/** Resolves overlaps of the turn sign layout.
 *
 */
public final class RouteSmoother
        extends PVector {

    /**
     * The index of the sign that applyDeltas never moves.
     */
    private int startIndex;

    public RouteSmoother(
            RouteChain layout,
            final int orientationAngle,
            final int orientation,
            int gapSize,
            int bearingDelta) {

        startIndex = layout.exitRoadIndex;

        // Generate raw layout.
        for (int i = 0; i < layout.size; i++) {
            add(new TurnArrow((Viewport) (layout.get(i)),
                    orientationAngle, orientation));
        }

        // Spread neighbouring signs apart
        applyDeltas(RouteSmoother.computeDeltas(gapSize, orientation),
                RouteSmoother.computeDeltas(bearingDelta, orientation));

        // Both steps need at least two signs, because checkOrientation reads the second-to-last
        // sign.
        checkOrientation();
        resolveOverlaps();

    }

    private void applyDeltas(int cdeltas[], int adeltas[]) {
        ((TurnArrow) get(0)).getParams();
        ((TurnArrow) get(startIndex)).getParams();
        for (int i = 0; i < startIndex; i++) {
            ((TurnArrow) get(i)).getParams();
        }
        for (int i = startIndex + 1; i < size; i++) {
            ((TurnArrow) get(i)).getParams();
        }

        // Forward pass: push each sign away from its predecessor
        int idx = (startIndex == 1) ? 2 : 1;
        // The sign at startIndex is never moved, so when startIndex is 1 the pass begins at 2.
        // Each pair needs a gap equal to the two signs' deltas for their kinds added together. ofs
        // is the current gap, measured after both centers are shifted by -270 degrees.
        while (idx < size) {
            int delta = cdeltas[
                    ((TurnArrow) get(idx - 1)).getParams().getKind()] +
                    cdeltas[
                    ((TurnArrow) get(idx)).getParams().getKind()];
            Angle c1 = new Angle(
                    ((TurnArrow) get(idx)).getCenter().normalized() -
                    90 - 180);
            Angle c2 = new Angle(((TurnArrow) get(idx - 1)).getCenter().
                    normalized() - 90 -
                    180);
            int ofs = c1.normalized() -
                    c2.normalized();
            delta -= ofs;
            // When the shortfall is more than 15 degrees, the adeltas table is used instead of
            // cdeltas. For example, a needed gap of 40 with ofs 10 leaves 30, so the adeltas sum
            // minus 10 is used.
            if (delta > 15) {
                delta = adeltas[
                        ((TurnArrow) get(idx - 1)).getParams().getKind()] +
                        adeltas[
                        ((TurnArrow) get(idx)).getParams().getKind()] -
                        ofs;
            }
            // Only a positive shortfall moves the sign, and it moves forward by that many degrees.
            // For example, a needed gap of 20 with ofs 12 moves the sign by 8.
            if (delta > 0 && idx != startIndex) {
                TurnArrow arrow =
                        (TurnArrow) get(idx);
                arrow.center = new Angle(arrow.getCenter().normalized() +
                        delta);
            }
            idx++;
        }

        // Backward pass: push each sign away from its successor
        int lastIdx = size - 1;
        // Starts at the last sign and compares it with the first through nextIndex, then stops
        // before index 0. The last sign is skipped when it is startIndex.
        idx = (startIndex == lastIdx) ? lastIdx - 1 : lastIdx;
        while (idx > 0) {
            int nxt = nextIndex(idx);
            int delta = cdeltas[
                    ((TurnArrow) get(idx)).getParams().getKind()] +
                    cdeltas[
                    ((TurnArrow) get(nxt)).getParams().getKind()];
            Angle c1 = new Angle(
                    ((TurnArrow) get(nxt)).getCenter().normalized() -
                    90 - 180);
            Angle c2 = new Angle(((TurnArrow) get(idx)).getCenter().
                    normalized() - 90 -
                    180);
            // A successor angle of 0 counts as 360, so the gap across the wrap stays positive: 360
            // - 350 = 10 rather than -350.
            int ofs = ((c1.normalized() != 0) ? c1.normalized() : (360)) -
                    c2.normalized();
            delta -= ofs;
            if (delta > 15) {
                delta = adeltas[
                        ((TurnArrow) get(idx)).getParams().getKind()] +
                        adeltas[
                        ((TurnArrow) get(nxt)).getParams().getKind()] -
                        ofs;
            }
            if (delta > 0 && idx != startIndex) {
                TurnArrow arrow =
                        (TurnArrow) get(idx);
                // Here the sign moves backward, away from its successor.
                arrow.center = new Angle(arrow.getCenter().normalized() -
                        delta);
            }
            idx--;
        }
    }

    private static int[] computeDeltas(int tileSize,
            int zoom) {
        // Gives one delta per arrow size. Half the size, in fixed point, is multiplied by the
        // second argument, divided by the first and converted with Angle.sinToIndex. The
        // constructor passes gapSize or bearingDelta first and orientation second.
        int[] deltas = new int[3];
        for (int i = 0; i < deltas.length; i++) {
            int sinW = TurnArrow.arrowSizes[i] / 2;
            int normW = FixedMath.multiply(FixedMath.toFixed(sinW), zoom);
            normW = FixedMath.divide(normW, FixedMath.toFixed(tileSize));
            deltas[i] = Angle.sinToIndex(normW);
        }
        return deltas;
    }

    private void checkOrientation() {
        // Only a last sign that has neither flag can be dropped.
        if (!((TurnArrow) last()).getParams().
                hasEitherFlag()) {
            int lastAngle = ((TurnArrow) get(
                    size - 2)).getCenter().
                    normalized();
            int endAngle = ((TurnArrow) last()).getCenter().
                    normalized();
            int startAngle = ((TurnArrow) first()).getCenter().
                    normalized();
            // d1 and d2 are the clockwise distances from the second-to-last sign to the last sign
            // and to the first sign, made non-negative by adding 360. For example, angles of 300,
            // 350 and 320 give d1 = 50 and d2 = 20, so the last sign is popped.
            int d1 = endAngle - lastAngle;
            int d2 = startAngle - lastAngle;
            if (d1 < 0) {
                d1 = 360 + d1;
            }
            if (d2 < 0) {
                d2 = 360 + d2;
            }
            if (d1 > d2) {
                pop();
            }
        }
    }

    private int nextIndex(int idx) {
        // For example, with size 5, index 4 gives 0 and index 2 gives 3.
        return (idx % size + 1) % size;
    }

    /**
     * Iterates through each pair of neighbouring signs, comparing angles.
     * When two signs are at most 15 degrees apart, one of them is removed:
     * <ul>
     * <li>two signs with {@code hasEitherFlag()} set are both kept;</li>
     * <li>otherwise the one without the flag is removed;</li>
     * <li>otherwise a sign with {@code isSolid()} set is removed in favour of one without it;</li>
     * <li>otherwise the sign with the higher kind is kept.</li>
     * </ul>
     * This method modifies the layout.
     */
    private void resolveOverlaps() {
        int delta;
        for (int i = 0; i < size; i++) {
            int idx2 = nextIndex(i);
            TurnArrow a =
                    (TurnArrow) get(i),
                    b =
                    (TurnArrow) get(idx2);
            if (Math.abs(delta = Angle.normalize180(a.getAngle() -
                    b.getAngle())) <= 15) {
                boolean aExit =
                        a.getParams().hasEitherFlag(),
                        bExit =
                        b.getParams().hasEitherFlag();
                // The rules apply in the order listed above. When neither or both signs are solid
                // and their kinds are equal, sign i is removed.
                if (!aExit || !bExit) {
                    int elim; // Item to remove
                    if (aExit && !bExit) {
                        elim = idx2;
                    } else if (bExit && !aExit) {
                        elim = i;
                    } else {
                        boolean aSolid =
                                a.getParams().isSolid(),
                                bSolid =
                                b.getParams().isSolid();
                        if (aSolid && !bSolid) {
                            elim = i;
                        } else if (bSolid && !aSolid) {
                            elim = idx2;
                        } else if (a.getParams().getKind() >
                                b.getParams().getKind()) {
                            elim = idx2;
                        } else {
                            elim = i;
                        }
                    }
                    removeAt(elim);
                    // Skip past the remaining neighbour
                    if (elim > i || idx2 == 0) {
                        ++i;
                    }
                }
            }
        }
    }
}
