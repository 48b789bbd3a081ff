package unnamed;

/**
 * Helpers that RouteBuilder needs for the roundabout pictogram of a locally computed route.
 */
public final class RouteHelper {

    private RouteHelper() {
    }

    /**
     * True when the roundabout entered by the directed edge item is driven the other way round:
     * the edge carries the traffic-side bit (EdgeStore.isForward), the same bit that swaps left
     * and right turns in EdgeStore.getTurnType.
     */
    public static boolean isFromBeginning(EdgeStore store, int item) {
        // Only item >> 1 is used, so items 2k and 2k+1 give the same answer.
        return store.isForward(item >> 1);
    }

    /**
     * The heading of seg walked away from the given node, measured as MapMatcher.sideOf
     * measures the side of every other road of the ring; -1 when seg has fewer than two points.
     */
    public static int computeLineId(Segment seg, int node) {
        Segment away = new Segment(seg);
        // Flipped when its offset is not node; the flip acts on the new Segment, not on seg.
        if (away.getOffset() != node) {
            away.flip();
        }
        return MapMatcher.sideOf(away, Ring.defaultLimit);
    }
}
