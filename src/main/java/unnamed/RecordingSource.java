package unnamed;

import com.webraska.nav.midlet.MainMidlet;

/**
 * The guidance of a navigation. The GPS reader hands it each map-matched position (as a
 * SearchCallback); it works out where the driver is on the route and passes the result, a
 * SearchNode, to its PlaybackListeners (the map canvas, the directions list, the traffic summary
 * and the voice prompts) through handle. A new route reaches them through reset, a route that
 * cannot be replaced through accept, the end of the guidance through finish. Off the route for
 * OFF_ROUTE_LIMIT updates in a row, it asks its session for a new route.
 */
public final class RecordingSource extends EventSource implements SearchCallback {

    /**
     * Driving states, as SearchNode.depth: no road position, off the route, driving it the wrong way,
     * on it with no turn near, and a turn far ahead, near, and at hand.
     */
    public static final int NONE = 0, OFF_ROUTE = 1, WRONG_WAY = 2, ON_ROUTE = 3, FAR = 4, NEAR = 5, NOW = 6;
    /**
     * Counted in consecutive updates; any update on the route sets the count back to 0.
     */
    private static final int OFF_ROUTE_LIMIT = 5;

    public TurnInstructionBuilder promptBuilder;
    /**
     * The navigation this guidance belongs to; its options give the prompt builder the mode.
     */
    public NavigationSession tempNode;
    private TrackSnapshot table = new TrackSnapshot();
    private SearchNode startNode;
    private int offRouteCount;
    private RouteMatcher matcher;

    public RecordingSource(NavigationSession session) {
        this.tempNode = session;
        this.promptBuilder = AppSettings.getInstance().soundTable;
    }

    /**
     * Takes a new route: its track and instructions become the new table, and the listeners are
     * told with reset.
     */
    public final void setRoute(PagedSequence track, PVector instructions) {
        synchronized (this.table) {
            // The new table's version is one more than the previous one's.
            this.table = new TrackSnapshot(track, instructions, this.table.version + 1);
        }
        this.offRouteCount = 0;
        this.startNode = null;
        // A new route comes with its own map data: the next traffic update builds its matcher on it.
        this.matcher = null;
        // Listeners are called under the lock, and one that throws does not stop the others.
        this.lock.acquire();
        for (int i = 0; i < this.listeners.size(); i++) {
            try {
                ((PlaybackListener) this.listeners.elementAt(i)).reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.lock.release();
    }

    public final TrackSnapshot getTrack() {
        return this.table;
    }

    /**
     * The last driving state, or null before the first position.
     */
    public final SearchNode getStartNode() {
        return this.startNode;
    }

    /**
     * The distances in metres to the next turn below which it is announced far, near and at hand;
     * shorter on foot (mode 3).
     */
    private int[] limits() {
        // Example by car: 300 m left is FAR, 200 m NEAR, 30 m NOW.
        return this.tempNode.mode == 3 ? new int[] {400, 100, 20} : new int[] {1000, 250, 40};
    }

    /**
     * Called by the GPS reader for each fix, with the position matched on the road network and
     * whether the matcher found it off the route.
     */
    public final void onResult(RoutePosition position, GpsFix fix, boolean offRoute) {
        // The table is read once, so a setRoute during this update cannot mix two routes.
        TrackSnapshot track = this.table;
        if (track.track == null || track.count() == 0) {
            return;
        }
        int status;
        int item = -1;
        int row = -1;
        int weight = 0;
        int following = 0;
        if (!position.isValid()) {
            // No road under the fix: the map shows the fix itself.
            status = NONE;
        } else if (offRoute || (item = track.track.findIndexOf(position)) == -1) {
            // The same edge in the other direction on the track means driving it the wrong way.
            status = track.track.findIndex(position.getLeftIndex() ^ 1, true) != -1 ? WRONG_WAY : OFF_ROUTE;
            item = -1;
        } else {
            // A row index below 0 is taken as the first instruction.
            row = Math.max(track.rowIndexOf(item), 0);
            weight = track.distanceInRow(row, position);
            // weight is the distance already covered in the row, so left is what remains to its
            // turn.
            int left = track.snapshotAt(row).remaining() - weight;
            int[] limits = this.limits();
            status = left <= limits[2] ? NOW : left <= limits[1] ? NEAR : left <= limits[0] ? FAR : ON_ROUTE;
            ProgressSnapshot next = track.snapshotAt(row + 1);
            // following marks a second turn within the near distance right after this one.
            if (status >= FAR && next != null && next.remaining() <= limits[1]) {
                following = 1;
            }
            // Arrival is the last instruction's turn at hand.
            if (row == track.count() - 1 && status == NOW) {
                this.tempNode.arrived = true;
            }
        }
        SearchNode previous = this.startNode;
        // A copy with the offset along the edge.
        RoutePosition where = new RoutePosition();
        where.copyFrom(position);
        SearchNode node = new SearchNode(this, fix, status, item, weight, where, following);
        // A prompt is due when the state or the turn changes, except when losing the position.
        node.flag = status != NONE && status != ON_ROUTE
                && (previous == null || previous.depth != status || previous.rowIndex() != node.rowIndex());
        this.startNode = node;
        this.tempNode.drivingInfo = node;
        if (row != -1) {
            this.tempNode.instructionIndex = row;
            this.tempNode.mapScreen.instructionIndex = row;
            this.tempNode.mapScreen.currentInstruction = track.snapshotAt(row);
        }
        // A fix away from any road is off the route as well.
        boolean off = status == OFF_ROUTE || status == WRONG_WAY || status == NONE && fix != null && fix.isInBounds();
        this.offRouteCount = off ? this.offRouteCount + 1 : 0;
        // == rather than >= asks once per run off the route, and never after arrival.
        if (this.offRouteCount == OFF_ROUTE_LIMIT && !this.tempNode.arrived) {
            // A walking session asks for a walking route again; otherwise the mode stays.
            this.tempNode.refreshRoute(this.tempNode.mode == 3);
        }
        this.refresh();
    }

    /**
     * Passes the last driving state to the listeners again, e.g. after the traffic has changed.
     */
    public final void refresh() {
        // Read once so the state passed on and the one cleared below are the same.
        SearchNode node = this.startNode;
        if (node == null) {
            return;
        }
        this.lock.acquire();
        for (int i = 0; i < this.listeners.size(); i++) {
            try {
                ((PlaybackListener) this.listeners.elementAt(i)).handle(this, node);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Its prompt is said once: passed on again, the state plays nothing.
        node.flag = false;
        this.lock.release();
    }

    /**
     * Tells the listeners that no new route could be found (accept), or that the guidance ended
     * (finish).
     */
    public final void notifyEnd(boolean finished) {
        this.lock.acquire();
        for (int i = 0; i < this.listeners.size(); i++) {
            try {
                PlaybackListener listener = (PlaybackListener) this.listeners.elementAt(i);
                if (finished) {
                    listener.finish();
                } else if (this.startNode != null) {
                    listener.accept(this.startNode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.lock.release();
    }

    /**
     * Asks the server for the current speeds of the route's roads, then shows the new times.
     */
    public final void updateTraffic() {
        if (this.matcher == null) {
            this.matcher = new RouteMatcher(MainMidlet.instance.getMapData(),
                    RouteQuerier.getInstance(MainMidlet.instance.getDisplay(), false).getQueryFactory(), this);
        }
        this.matcher.matchByName("");
        // The new traffic shows on the map and in the directions list (and in the Traffic summary,
        // which collects it when it opens, offered now if the route had none before).
        this.tempNode.mapScreen.addTrafficCommand();
        this.tempNode.mapScreen.onShow();
        NavigationSession.directionsScreen.loadInstructions();
        this.refresh();
    }

    /**
     * The traffic segments along the route, for the map.
     */
    public final PVector getTrafficInfo() {
        PVector segments = new PVector();
        this.table.collectSegments(segments, MainMidlet.instance.getMapData());
        return segments;
    }

    /**
     * The turn of the given instruction, and the one right after it when that follows within
     * the near distance (else null): the map draws them as arrows instead of the junction.
     */
    public final TurnInstruction getLanes(int row) {
        ProgressSnapshot snapshot = this.table.snapshotAt(row);
        return snapshot == null ? null : snapshot.getConfig();
    }

    public final TurnInstruction getLaneDirections(int row) {
        ProgressSnapshot next = this.table.snapshotAt(row + 1);
        // Example by car: a next turn 200 m on is within 250, so its turn is returned.
        return next != null && next.remaining() <= this.limits()[1] ? next.getConfig() : null;
    }
}
