package unnamed;

/**
 * A position found near a point and its distance in metres to that point; it is also the
 * comparator that orders such candidates nearest first.
 */
public final class RouteCandidate implements ObjectComparator {
    public RoutePosition position;
    public int distance;

    public RouteCandidate(RoutePosition position, int distance) {
        this.position = position;
        this.distance = distance;
    }

    /**
     * Orders two candidates by increasing distance.
     */
    public final int compare(Object first, Object second) {
        int a = ((RouteCandidate) first).distance;
        int b = ((RouteCandidate) second).distance;
        // Compares instead of subtracting, so distances far apart cannot overflow into the wrong
        // sign.
        return a < b ? -1 : (a == b ? 0 : 1);
    }
}
