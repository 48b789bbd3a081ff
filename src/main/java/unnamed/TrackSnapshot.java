package unnamed;

/**
 * The route as the guidance sees it: the track (the route's directed edge ids) cut into rows, one
 * row for each instruction (ProgressSnapshot) of the route. A row starts on the track where its
 * instruction starts and ends where the next one starts. Lengths and durations are summed over
 * the rows, so the distance and time left come from the row the driver is on. RecordingSource
 * makes a new one for each route and counts the routes in version; readers copy it under its lock.
 */
public final class TrackSnapshot {
    public PagedSequence track;
    public int version;
    private ProgressSnapshot[] rows = new ProgressSnapshot[0];
    /**
     * The track index on which each row starts, and the position there.
     */
    private int[] firstItems = new int[0];
    private RoutePosition[] starts = new RoutePosition[0];
    /**
     * Rows 0 to i together: their length in metres and their durations without and with traffic.
     */
    private int[] lengths = new int[0];
    private long[] times = new long[0];
    private long[] trafficTimes = new long[0];

    public TrackSnapshot() {
    }

    /**
     * Each instruction's start point is looked up on the track from where the one before it
     * starts. A start found at the very end of a track item belongs to the next item.
     */
    public TrackSnapshot(PagedSequence track, PVector instructions, int version) {
        this.track = track;
        this.version = version;
        int n = instructions.size;
        this.rows = new ProgressSnapshot[n];
        this.firstItems = new int[n];
        this.starts = new RoutePosition[n];
        this.lengths = new int[n];
        this.times = new long[n];
        this.trafficTimes = new long[n];
        int from = 0;
        for (int i = 0; i < n; i++) {
            this.rows[i] = (ProgressSnapshot) instructions.get(i);
            this.starts[i] = new RoutePosition();
            // The search starts at the previous row's first item, so a start is never looked for
            // before it.
            track.searchWindow(this.rows[i].getRange(), 50000, from, Integer.MAX_VALUE, this.starts[i]);
            int item = this.starts[i].isValid() ? track.findIndexFrom(this.starts[i].getLeftIndex(), true, from) : -1;
            // A start with at most 1 left on its item counts as the next item's start, unless it
            // is on the track's last item.
            if (item != -1 && item + 1 < track.size() && this.starts[i].getRemainingLength() <= 1) {
                ++item;
            }
            // When no start is found, the row starts where the previous row did (0 for the first
            // row).
            if (item != -1) {
                from = item;
            }
            this.firstItems[i] = from;
            // Running sums, for example capacities 100, 250 and 40 give 100, 350 and 390, and
            // rowCount is then 390.
            this.lengths[i] = (i > 0 ? this.lengths[i - 1] : 0) + this.rows[i].capacity;
            this.times[i] = (i > 0 ? this.times[i - 1] : 0L) + this.rows[i].select(false).millis;
            this.trafficTimes[i] = (i > 0 ? this.trafficTimes[i - 1] : 0L) + this.rows[i].select(true).millis;
        }
    }

    /**
     * The track is copied, the rows are shared: snapshots are never changed once made.
     */
    public final synchronized void copyFrom(TrackSnapshot other) {
        // Both locks are held so the copy never mixes fields from two different snapshots.
        synchronized (other) {
            this.track = other.track == null ? null : new PagedSequence(other.track);
            this.version = other.version;
            this.rows = other.rows;
            this.firstItems = other.firstItems;
            this.starts = other.starts;
            this.lengths = other.lengths;
            this.times = other.times;
            this.trafficTimes = other.trafficTimes;
        }
    }

    /**
     * Drops this copy's track once its reader no longer needs it; the rows stay.
     */
    public final void release() {
        this.track = null;
    }

    public final ProgressSnapshot[] getSnapshots() {
        return this.rows;
    }

    public final int count() {
        return this.rows.length;
    }

    public final ProgressSnapshot snapshotAt(int row) {
        if (row < 0 || row >= this.rows.length) {
            return null;
        }
        return this.rows[row];
    }

    /**
     * The row that covers the given track index, or -1 before the first row.
     */
    public final int rowIndexOf(int trackIndex) {
        int row = -1;
        for (int i = 0; i < this.firstItems.length && this.firstItems[i] <= trackIndex; i++) {
            row = i;
        }
        // A negative index gives -1, and an index past the track's end gives the last row.
        return trackIndex < 0 ? -1 : row;
    }

    public final int firstRowOf(int row) {
        if (row < 0 || row >= this.firstItems.length) {
            return -1;
        }
        return this.firstItems[row];
    }

    /**
     * The last track index of the row: the one before the next row starts, or the track's last.
     */
    public final int lastRowOf(int row) {
        if (row < 0 || row >= this.firstItems.length) {
            return -1;
        }
        // Max keeps the last index no smaller than the first when two rows start on one item:
        // starts 4 and 4 give 4, not 3. The last row needs the track, so it can't be used after
        // release.
        return row + 1 < this.firstItems.length ? Math.max(this.firstItems[row], this.firstItems[row + 1] - 1) : this.track.size() - 1;
    }

    /**
     * The length of all rows together, in metres.
     */
    public final int rowCount() {
        return this.lengths.length == 0 ? 0 : this.lengths[this.lengths.length - 1];
    }

    /**
     * The length of rows 0 to row together, in metres.
     */
    public final int getRowWeight(int row) {
        // row must lie between 0 and count() - 1; any other value throws.
        return this.lengths[row];
    }

    /**
     * The duration of rows 0 to row together, with traffic when traffic is set.
     */
    public final Duration getDuration(int row, boolean traffic) {
        return new Duration(traffic ? this.trafficTimes[row] : this.times[row]);
    }

    public final Duration getTotalDuration(boolean traffic) {
        // With no rows the duration is zero.
        return this.rows.length == 0 ? new Duration(0L) : this.getDuration(this.rows.length - 1, traffic);
    }

    /**
     * How far position lies past the start of the row along the track, in metres.
     */
    public final int distanceInRow(int row, RoutePosition position) {
        // Needs the track, so it can't be used after release.
        return this.track.distanceBetween(this.starts[row], position);
    }

    /**
     * Adds to out the traffic segments of the map data that lie along the track.
     */
    public final void collectSegments(PVector out, LayerRegistry layers) {
        PoiStore traffic = layers.getPoiStore();
        // Adds nothing when there is no traffic store or the track is released or empty.
        if (traffic != null && this.track != null && this.track.size() > 0) {
            traffic.collectNearby(out, this.track, 0, this.track.size());
        }
    }
}
