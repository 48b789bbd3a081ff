package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Gets a route from the server and starts its navigation, or, for a new route of the same trip,
 * gives it to the running navigation. The trip is the stop list pathList, led from a start fix to
 * the stop at index; summary holds the transport mode and the toll choice. A PageLoader reads the
 * answer (instructions, track, the road corridor into the map data, the overview image). The
 * calculation whose route is followed is the owner; a recalculation (Recalculation) takes the
 * trip from it.
 */
public final class RouteCalculator implements Listener, Callback {
    public static RouteCalculator owner;
    /**
     * The last route's instructions, track and overview, which a calculation that allows it
     * (cached) takes instead of asking the server; a recalculation drops them first.
     */
    public static PVector cache1;
    public static PagedSequence cache2;
    public static MapImage cache3;
    /**
     * The navigation of the trip, which a new route of the same trip updates.
     */
    static NavigationSession session;

    /**
     * loading: the route query runs. flag: the route is being followed.
     */
    public boolean loading;
    public boolean flag;
    public int index;
    /**
     * How many routes the trip has had; the first is 1.
     */
    public int count;
    public RouteSummary summary;
    public Vector pathList;
    public GpsFix currentFix;
    public GpsManager provider;
    private MainMidlet midlet;
    private boolean showProgress;
    private boolean simulate;
    private boolean overviewView;
    private boolean pictograms;
    private boolean reload;
    private PVector instructions;
    private PagedSequence track;
    private MapImage overview;
    private Vector addresses;

    /**
     * A route from start to the stop at index. With reload it replaces the route of the running
     * navigation; otherwise it starts a navigation, as a simulation, in the overview view or the
     * pictograms when asked. showProgress shows the wait screen while the server answers.
     */
    private RouteCalculator(RouteSummary summary, boolean showProgress, MainMidlet midlet, boolean simulate, int index, boolean overviewView,
            GpsFix start, boolean pictograms, Vector pathList, boolean cached, int count, boolean reload) {
        this.summary = summary;
        this.showProgress = showProgress;
        this.midlet = midlet;
        this.simulate = simulate;
        this.index = index;
        this.overviewView = overviewView;
        this.currentFix = start;
        this.pictograms = pictograms;
        this.pathList = pathList;
        // count is what the caller's trip had, so this route is the next one.
        this.count = count + 1;
        this.reload = reload;
        this.provider = MainMidlet.instance.gpsManager;
        // Each calculation starts from fresh lists, so the cached lists are never filled by a new
        // answer.
        clear();
        // A cached route starts here and now, without the loading state and without asking the
        // server.
        if (cached && cache1 != null) {
            this.instructions = cache1;
            this.track = cache2;
            this.overview = cache3;
            start();
            return;
        }
        // Loading is set before the fix is checked, so onReset still has a flag to clear.
        setLoading(true);
        // Without a usable start fix no query is sent, and a running navigation is told that it
        // keeps its route.
        if (start == null || !start.isInBounds()) {
            onReset();
            return;
        }
        LayerRegistry layers = MainMidlet.instance.getMapData();
        // The track pages over the map's road store, which the answer fills along with the
        // corridor.
        this.track = new PagedSequence(layers.bitmapCache);
        CorridorRouteQuery query = new CorridorRouteQuery(start, (GeoPoint) pathList.elementAt(index), new Margins(), summary.toll,
                summary.transportMode, true, "png", AppSettings.getInstance().screenWidth, AppSettings.getInstance().screenHeight, reload);
        RouteQuerier querier = RouteQuerier.getInstance(midlet.getDisplay(), false);
        // Progress of the query comes to onUpdate.
        RouteQuerier.setProgressListener(this);
        DownloadTask task = querier.getQueryFactory().buildCorridorQuery(layers, this.instructions, this.track, query, this.addresses);
        task.listener.visit(this);
        querier.startQueryWithUi(task, showProgress, true);
    }

    /**
     * The marker only picks this constructor for Recalculation.
     */
    public RouteCalculator(RouteSummary summary, boolean showProgress, MainMidlet midlet, boolean simulate, int index, boolean overviewView,
            GpsFix start, boolean pictograms, Vector pathList, boolean cached, int count, boolean reload, RecalculationMarker marker) {
        this(summary, showProgress, midlet, simulate, index, overviewView, start, pictograms, pathList, cached, count, reload);
    }

    /**
     * The trip's route again, read from the server's answer as stored after it came: it replaces
     * the route of the running navigation. When the answer cannot be read, a running navigation
     * keeps its route; without one, screen is shown.
     */
    public RouteCalculator(CompressedDataInput stored, Displayable screen, boolean simulate, int index, boolean overviewView,
            GpsFix fix, boolean pictograms, int count, Vector pathList) {
        // A stored answer has no summary of its own, so it keeps the running trip's mode and toll.
        this.summary = session != null ? session.calculator.summary : new RouteSummary();
        this.midlet = MainMidlet.instance;
        this.simulate = simulate;
        this.index = index;
        this.overviewView = overviewView;
        this.currentFix = fix;
        this.pictograms = pictograms;
        this.pathList = pathList;
        this.count = count;
        // Always reload, so start hands the route to a running navigation rather than opening a
        // new one.
        this.reload = true;
        this.provider = MainMidlet.instance.gpsManager;
        clear();
        LayerRegistry layers = MainMidlet.instance.getMapData();
        this.track = new PagedSequence(layers.bitmapCache);
        PageLoader loader = new PageLoader(layers, this.instructions, this.track, this.addresses);
        loader.visit(this);
        try {
            // Both header and body must read with a non-negative result before the route is used.
            if (stored != null && loader.readHeader(stored, AppSettings.getVersion()) >= 0
                    && loader.readBody(stored, AppSettings.getVersion()) >= 0) {
                start();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With a navigation running, nothing changes on screen and it keeps its old route.
        if (session == null) {
            this.midlet.getDisplay().setCurrent(screen);
        }
    }

    public static MainMidlet getMidlet(RouteCalculator calculator) {
        return calculator.midlet;
    }

    public static void clearState(RouteCalculator calculator) {
        calculator.clear();
    }

    private void clear() {
        this.instructions = new PVector();
        this.track = null;
        this.overview = null;
        this.addresses = new Vector();
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * The route has come: it is followed from now on.
     */
    private void start() {
        // The cache takes this answer even when it holds no instructions.
        cache1 = this.instructions;
        cache2 = this.track;
        cache3 = this.overview;
        // An empty answer is not followed, and the owner stays as it was.
        if (this.instructions.size == 0) {
            return;
        }
        this.flag = true;
        owner = this;
        // Only a reload with a running navigation updates it in place. Any other route closes the
        // running navigation and starts a new one.
        if (this.reload && session != null) {
            session.update(this, this.track, this.instructions, this.overview);
        } else {
            if (session != null) {
                session.close(true);
            }
            session = new NavigationSession(this, this.midlet, this.track, this.instructions, this.overview, this.simulate,
                    this.overviewView, this.pictograms);
        }
    }

    public final void onStart() {
        setLoading(false);
        start();
    }

    public final void onStop() {
        setLoading(false);
    }

    /**
     * No route came; a running navigation tells its screens that it keeps the old one.
     */
    public final void onReset() {
        setLoading(false);
        if (this.reload && session != null) {
            session.source.notifyEnd(false);
        }
    }

    /**
     * Progress steps are ignored.
     */
    public final void onUpdate(int done, int total) {
    }

    /**
     * The overview image of the route.
     */
    public final void handle(MapImage image) {
        this.overview = image;
    }
}
