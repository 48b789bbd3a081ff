package unnamed;

import com.webraska.nav.midlet.MainMidlet;

/**
 * One navigation: the route that RouteCalculator got from the server (its track, instructions
 * and overview image), the guidance that follows the GPS along it, and the screens that show it:
 * the map canvas (map, pictograms and overview views), the directions list and the traffic
 * summary. A new route for the same trip (a reroute or a refresh) replaces the route in place.
 */
public final class NavigationSession {
    /**
     * Static: every session shares these screens, and each new session replaces directionsScreen
     * with one bound to itself.
     */
    public static RouteInstructionScreen directionsScreen;
    public static NavigationTrafficSummaryScreen trafficSummaryScreen;

    /**
     * The transport mode of the route; 3 is on foot.
     */
    public int mode;
    public TourOptions options = new TourOptions();
    public PagedSequence route;
    /**
     * The route's instructions, ProgressSnapshot each.
     */
    public PVector instructions;
    /**
     * The overview image of the route and the area it shows, or null.
     */
    public MapImage overview;
    public RecordingSource source;
    /**
     * The voice prompts, which also sound the speed-camera alerts of radars.
     */
    public AudioPromptPlayer prompts = new AudioPromptPlayer();
    public RadarAlertDispatcher radars;
    public SearchNode drivingInfo;
    public GpsManager.MapCanvas mapScreen;
    public RouteCalculator calculator;
    /**
     * The instruction the driver is on, and the one shown while stepping through a simulation.
     */
    public int instructionIndex;
    public int instructionCursor;
    public int zoomRadius = 100;
    /**
     * Drives the route with made-up GPS sentences; togglePlayback starts and stops it.
     */
    public NmeaEncoder replay;
    public boolean arrived;
    public boolean refreshPending;
    public boolean refreshing;
    private boolean playing;
    private MainMidlet midlet;

    /**
     * Starts the guidance of the route and shows its map: in the overview view or the
     * pictograms when asked, and as a simulation when simulate is set.
     */
    public NavigationSession(RouteCalculator calculator, MainMidlet midlet, PagedSequence route, PVector instructions, MapImage overview,
            boolean simulate, boolean overviewView, boolean pictograms) {
        this.calculator = calculator;
        this.midlet = midlet;
        this.mode = calculator.summary.transportMode;
        // costTracker mirrors the transport mode; refreshRoute changes both together with the
        // summary.
        this.options.costTracker = this.mode;
        this.source = new RecordingSource(this);
        this.source.addListener(this.prompts);
        this.route = route;
        this.instructions = instructions;
        this.overview = overview;
        // At this point only the prompts listen, so only they get reset; the map canvas joins
        // below.
        this.source.setRoute(route, instructions);
        directionsScreen = new RouteInstructionScreen(this, false, midlet, 0xDDDDDD);
        this.mapScreen = new GpsManager.MapCanvas(MainMidlet.instance.getMapData(), route.copyStart(), this, true, false, simulate, false, midlet);
        this.source.addListener(this.mapScreen);
        this.mapScreen.addTrafficCommand();
        // Started after the map listens to source, so the first matched position already reaches
        // the map.
        MainMidlet.instance.gpsManager.startRoute(route, MainMidlet.instance.getMapData(), this.source, this.mode);
        // Needs route and mapScreen set, since the dispatcher is built on the route and reports to
        // the map.
        this.watchRadars();
        // With overviewView set but no image, the choice falls through to pictograms or stays on
        // the map.
        if (overviewView && overview != null) {
            this.showOverviewMap();
        } else if (pictograms) {
            this.showPictograms();
        }
    }

    /**
     * Takes a new route for the same trip and shows it on every screen.
     */
    public final void update(RouteCalculator calculator, PagedSequence route, PVector instructions, MapImage overview) {
        this.calculator = calculator;
        this.route = route;
        this.instructions = instructions;
        this.overview = overview;
        this.arrived = false;
        // Both indexes restart at the first instruction of the new route.
        this.instructionIndex = 0;
        this.instructionCursor = 0;
        // The listeners are reset to the new track before the matcher and the screens are
        // refreshed.
        this.source.setRoute(route, instructions);
        // The new route lies in the map data loaded with it; the matcher walks on foot in mode 3.
        MainMidlet.instance.gpsManager.activeListener.showResult(this.source,
                new PathFinder(MainMidlet.instance.getMapData(), route, true, this.mode == 3));
        this.watchRadars();
        this.mapScreen.onShow();
        directionsScreen.loadInstructions();
    }

    /**
     * Alerts of the speed cameras on the route (the radar layer of its map data) as the GPS reader
     * matches each position: the prompts' radar sound and the map's warning.
     */
    private void watchRadars() {
        ScreenHost positions = MainMidlet.instance.gpsManager.activeListener;
        // The old dispatcher is taken off first so only one watches the positions; on the first
        // call radars is still null.
        positions.hidePage(this.radars);
        this.radars = new RadarAlertDispatcher(MainMidlet.instance.getMapData(), this.route);
        this.radars.addListener(this.prompts);
        this.radars.addListener(this.mapScreen);
        positions.showPage(this.radars);
    }

    /**
     * The trip's destination: its last stop.
     */
    public final GeoPoint getDestination() {
        // Vector.lastElement throws NoSuchElementException when pathList is empty.
        return (GeoPoint) this.calculator.pathList.lastElement();
    }

    /**
     * Asks for a new route from the current position, on foot when walk is set.
     */
    public final void refreshRoute(boolean walk) {
        // Walking is kept for good: a later call with walk false does not restore the earlier
        // mode.
        if (walk) {
            this.mode = 3;
            this.options.costTracker = 3;
            this.calculator.summary.transportMode = 3;
        }
        // Recalculation records the calculator as RouteCalculator.owner; the marker is unused, so
        // null is passed.
        new Recalculation(false, true, this.calculator, null).start();
    }

    public final void showMap() {
        this.mapScreen.onRerouteCue();
    }

    public final void showPictograms() {
        this.mapScreen.moveAlongRoute();
    }

    public final void showOverviewMap() {
        this.mapScreen.onPanTo();
    }

    /**
     * Shows the directions list in place of the map; view 5 lets Back return to it.
     */
    public final void showDirections() {
        // The previous view is kept so the directions list can return to it.
        MainMidlet.previousView = MainMidlet.currentView;
        MainMidlet.currentView = 5;
        // While the list is shown it takes the guidance updates and the map canvas gets none.
        this.source.removeListener(this.mapScreen);
        this.source.addListener(directionsScreen);
        directionsScreen.scrollToItem(this.instructionIndex);
        this.midlet.getDisplay().setCurrent(directionsScreen);
    }

    /**
     * Starts or stops driving the route with made-up GPS sentences. While it runs, the GPS
     * reader takes its sentences instead of the receiver's.
     */
    public final void togglePlayback() {
        GpsManager gps = MainMidlet.instance.gpsManager;
        if (this.playing) {
            this.replay.stop();
            gps.stopListening();
        } else {
            this.replay = new NmeaEncoder(this.route, gps.routeTracker, 1000, false);
            // A reader made for the replay gets the guidance too.
            if (gps.startListening()) {
                gps.startRoute(this.route, MainMidlet.instance.getMapData(), this.source, this.mode);
                gps.activeListener.showPage(this.radars);
            }
            this.replay.start();
        }
        // Flips after both branches, also when startListening returned false.
        this.playing = !this.playing;
    }

    /**
     * A real fix has come: a running replay gives way to it.
     */
    public final void stopSimulation() {
        if (this.playing) {
            this.togglePlayback();
        }
    }

    public final void stop() {
        this.close(false);
    }

    /**
     * Ends the guidance and closes the map; unless keepScreen is set, the main menu follows.
     */
    public final void close(boolean keepScreen) {
        // The replay is stopped first so no made-up fix arrives after the end is signalled.
        this.stopSimulation();
        this.source.notifyEnd(true);
        GpsManager gps = MainMidlet.instance.gpsManager;
        gps.activeListener.hidePage(this.source);
        gps.activeListener.hidePage(this.radars);
        gps.resetRoute(false);
        // Clearing these static references makes this session no longer the current one.
        RouteCalculator.owner = null;
        RouteCalculator.session = null;
        this.mapScreen.hideMap(keepScreen);
        if (!keepScreen) {
            MainMidlet.instance.showMainMenu();
        }
    }
}
