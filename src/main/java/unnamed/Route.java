package unnamed;

/**
 * The trail of the most recent valid fixes, oldest first. GpsManager adds each good fix it
 * receives while not paused; a map-match request sends the trail (position, speed, heading and
 * distance of each fix) to the server.
 */
public final class Route {

    /**
     * Only the last fixes are kept: the oldest is dropped when a new one arrives on a full trail.
     */
    private static final int MAX_POINTS = 10;

    private GpsFix[] points = new GpsFix[MAX_POINTS];
    private int first = 0;
    public int pointCount = 0;

    public Route() {
    }

    /**
     * Stores a copy, so the caller may reuse its fix.
     */
    public final synchronized void onUpdate(GpsFix fix) {
        // On a full trail the oldest slot becomes the newest, so the array is never reallocated.
        if (pointCount == MAX_POINTS) {
            first = (first + 1) % MAX_POINTS;
            pointCount--;
        }
        // The slot after the newest, wrapping. With first 7 and 5 fixes, this slot is 2.
        points[(first + pointCount) % MAX_POINTS] = new GpsFix(fix);
        pointCount++;
    }

    /**
     * Index 0 is the oldest fix kept.
     */
    public final synchronized GpsFix getPoint(int index) {
        if (index < 0 || index >= pointCount) {
            return null;
        }
        return points[(first + index) % MAX_POINTS];
    }

    /**
     * The newest fix, or null while the trail is empty.
     */
    public final synchronized GpsFix lastPoint() {
        // On an empty trail the index is -1, which getPoint answers with null.
        return getPoint(pointCount - 1);
    }
}
