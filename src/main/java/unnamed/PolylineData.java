package unnamed;

/**
 * One decoded polyline of an overview chapter, filled by SummaryWorker and stored by
 * PolylineStore.addPolyline.
 */
public final class PolylineData {
    /** Display level; it also picks the tile-index layer. */
    public byte level;
    /** Running value of the polyline (the deltas summed over the chapter); the spatial filter key. */
    public long value;
    /** 0 when a new name follows in text, otherwise how many polylines back the name was given. */
    public int nameBackwardDelta;
    /** The name, present only when nameBackwardDelta is 0. */
    public String text;
    /** Index of the first point of each part; the first part starts at 0. */
    public int[] partOffsets;
    /** Number of points in xs and ys. */
    public int size;
    /**
     * Parallel arrays: point i is (xs[i], ys[i]) for i below size; part k runs from partOffsets[k]
     * to the next offset, or to size for the last part.
     */
    public int[] xs;
    public int[] ys;
}
