/*
 * Builds a form listing the traffic congestion found along the active route and keeps it current
 * during playback. The constructor adds the navigation commands, shows the wait screen and starts
 * a thread that asks the PoiStore for route segments with traffic, wraps each in a TrafficItem,
 * computes its distance and length through updateItem, then appends one TextImageItem per item
 * whose distance is not negative before showing this form. handle, called as a playback listener,
 * copies the new track into routeCursor, recomputes every item and rewrites or removes labels.
 * itemList, trafficItems and trafficLabels share one index. The commands move the playback
 * registration to the screen they show.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class NavigationTrafficSummaryScreen extends Form implements PlaybackListener, CommandListener
{

    /**
     * Resolved when the instance is created, so MainMidlet.instance must already hold the map data.
     */
    private final LayerRegistry navigator = MainMidlet.instance.getMapData();
    /**
     * Initialized after navigator, whose bitmapCache it reads; field initializers run in textual
     * order, so placing this above navigator would read a null navigator.
     */
    private final Network imageLoader = AppSettings.getInstance().getPictoChart(navigator.bitmapCache);
    private Command stopCommand;
    private Command overviewCommand = new Command((String) MainMidlet.labels.get("LBL_OVERVIEW_MAP"), 4, 2);
    private Command mapCommand = new Command((String) MainMidlet.labels.get("LBL_MAP"), 4, 1);
    private Command pictogramsCommand;
    private Command directionsCommand;
    private Command backCommand;
    private Command helpCommand;
    /**
     * Parallel to trafficItems; a slot stays null when its item already had a negative distance
     * when the labels were built.
     */
    private TextImageItem[] trafficLabels;
    public PoiStore trafficRenderer;
    public NavigationSession navigation;
    public SearchNode route;
    /**
     * Holds the route's track; collectNearby scans it from 0 to its size, and handle overwrites it
     * with each new track.
     */
    public PagedSequence routeCursor;
    /**
     * Filled with RouteSegments by collectNearby; index i here is the same segment as index i in
     * trafficItems, since items are added in this order.
     */
    public PVector itemList = new PVector();
    public TrafficItemList trafficItems;

    /**
     * List of the traffic items shown on this screen, one per route segment with traffic.
     */
    public final class TrafficItemList extends PVector
    {
        private void addItem(TrafficItem item)
        {
            super.add(item);
        }

        public final TrafficItem itemAt(int i)
        {
            return (TrafficItem) get(i);
        }

        /**
         * The label is the segment's flags bytes read as text and the icon is looked up by the
         * signed offset of the segment's first edge, so a segment with no edges fails here.
         */
        public final void addRoute(RouteSegment segment)
        {
            addItem(new TrafficItem(NavigationTrafficSummaryScreen.this, segment,
                    toStringFromBytes(NavigationTrafficSummaryScreen.this, segment.flags),
                    getImageLoader(NavigationTrafficSummaryScreen.this).getImage(((Segment) segment.edges.get(0)).getSignedOffset())));
        }
    }

    /**
     * Static accessors that take the screen explicitly; the background thread and the inner list
     * reach the labels and the image loader through them.
     */
    public static TextImageItem[] setLabels(NavigationTrafficSummaryScreen screen, TextImageItem[] labels)
    {
        screen.trafficLabels = labels;
        return labels;
    }

    public static String toStringFromBytes(NavigationTrafficSummaryScreen screen, PVector bytes)
    {
        return bytesToString(bytes);
    }

    public static Network getImageLoader(NavigationTrafficSummaryScreen screen)
    {
        return screen.imageLoader;
    }

    public static TextImageItem[] getLabels(NavigationTrafficSummaryScreen screen)
    {
        return screen.trafficLabels;
    }

    /**
     * An index at or past itemList.size yields null rather than an exception.
     */
    public final RouteSegment getItem(int i)
    {
        if (i < itemList.size)
        {
            return (RouteSegment) itemList.get(i);
        }
        return null;
    }

    /**
     * navigation.overview decides whether the overview command is offered and navigation.route
     * seeds routeCursor; the form stays empty until the background thread fills it.
     */
    public NavigationTrafficSummaryScreen(NavigationSession navigation)
    {
        super((String) MainMidlet.labels.get("LBL_TRAFFIC_SUMMARY"));
        addCommand(mapCommand);
        pictogramsCommand = new Command((String) MainMidlet.labels.get("LBL_PICTOGRAMS"), 4, 1);
        addCommand(pictogramsCommand);

        if (null != navigation.overview)
        {
            addCommand(overviewCommand);
        }
        directionsCommand = new Command((String) MainMidlet.labels.get("LBL_DIRECTIONS_SUMMARY"), 4, 3);
        addCommand(directionsCommand);
        backCommand = new Command((String) MainMidlet.labels.get("LBL_BACK"), 2, 4);
        addCommand(backCommand);
        stopCommand = new Command((String) MainMidlet.labels.get("LBL_STOP"), 6, 4);
        addCommand(stopCommand);
        helpCommand = new Command((String) MainMidlet.labels.get("LBL_HELP"), 4, 10);
        addCommand(helpCommand);

        try
        {
            this.navigation = navigation;
            route = this.navigation.drivingInfo;
            this.navigation.source.getTrack();
            trafficItems = new TrafficItemList();
            trafficItems.clear();
            trafficRenderer = navigator.getPoiStore();
            routeCursor = new PagedSequence(navigation.route);
            // The wait screen goes up before the thread starts, and the thread's finally block
            // replaces it with this form whether or not collection succeeds.
            MainMidlet.instance.getDisplay().setCurrent(WaitForm.getInstance());
            // The traffic items are collected in the background while the wait screen is shown
            new Thread(new Runnable() {

                public final void run()
                {
                    try
                    {
                        if (trafficRenderer != null)
                        {
                            // Fills itemList with the route segments carrying traffic over the
                            // whole cursor range, from 0 to routeCursor.size().
                            trafficRenderer.collectNearby(itemList, routeCursor, 0, routeCursor.size());
                            // Each item is updated right after it is added, so updateItem(i) finds
                            // item i already in trafficItems.
                            int count = itemList.size;
                            for (int i = 0; i < count; i++)
                            {
                                trafficItems.addRoute(getItem(i));
                                updateItem(i);
                            }
                        }

                        // With no traffic found this is skipped and trafficLabels stays null,
                        // which updateTrafficLabels checks for.
                        if (trafficItems.size > 0)
                        {
                            setLabels(NavigationTrafficSummaryScreen.this, new TextImageItem[trafficItems.size]);
                            for (int i = 0; i < trafficItems.size; i++)
                            {
                                TrafficItem trafficItem;
                                // Items already behind the vehicle get no label; their slot in
                                // trafficLabels stays null.
                                if ((trafficItem = trafficItems.itemAt(i)).distance >= 0)
                                {
                                    // A distance of 0 means the vehicle is inside the congestion,
                                    // so only the remaining length is shown; time holds a length
                                    // set by updateItem, which is why formatDistance formats it.
                                    String s = trafficItem.distance == 0
                                            ? new StringBuffer()
                                            .append((String) MainMidlet.labels.get("MSG_RISK_OF_TRAFFIC_CONGESTION"))
                                            .append(formatDistance(trafficItem.time)).toString()
                                            : MainMidlet.format((String) MainMidlet.labels.get("MSG_IN_X_METERS_RISK_OF_TRAFFIC_CONGESTION"),
                                            new Object[] {formatDistance(trafficItem.distance), formatDistance(trafficItem.time)});
                                    // Worked: a 240-pixel screen and a 32-pixel icon give x = 240
                                    // - 32 - 5 = 203. A null icon throws here and ends the loop,
                                    // but the finally below still shows the form.
                                    int x = AppSettings.getInstance().screenWidth - trafficItem.icon.getWidth() - 5;
                                    getLabels(NavigationTrafficSummaryScreen.this)[i] = new TextImageItem(trafficItem.label, x, true, s, trafficItem.icon);
                                    append(getLabels(NavigationTrafficSummaryScreen.this)[i]);
                                }
                            }
                        }
                    }
                    catch (Exception exception)
                    {
                        // Errors in the background build are only logged; labels appended before
                        // the failure stay on the form.
                        System.out.println(new StringBuffer()
                                .append("Exception NavigationTrafficSummaryScreen init Thread : ").append(exception).toString());
                        exception.printStackTrace();
                    }
                    finally
                    {
                        // Runs on both the normal and the failing path, so the wait screen is
                        // replaced either way.
                        MainMidlet.instance.getDisplay().setCurrent(NavigationTrafficSummaryScreen.this);
                    }
                }
            }).start();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        // Set after the thread starts; commandAction ignores events from any other displayable.
        setCommandListener(this);
    }

    /**
     * Sets distance and time of item i from the current route position: distance 0 with the
     * remaining length while the vehicle is inside the item's span, otherwise the length still to
     * drive to its start and the span's length. A negative i zeroes both.
     */
    public final void updateItem(int i)
    {
        TrafficItem trafficItem = trafficItems.itemAt(i);
        if (i >= 0)
        {
            if (isOnTrafficRoute(i))
            {
                // Already inside the traffic: only the remaining part is counted
                int remaining = route.state.getRemainingLength();
                int end;
                // Worked: remaining 120, baseIndex 4 and end 7 add lengthBetween(5, 8), say 300,
                // for 420; an end of -1 or one not past baseIndex adds nothing.
                if ((end = trafficItem.item.maxIndex(routeCursor)) != -1 && end > route.baseIndex)
                {
                    remaining += routeCursor.lengthBetween(route.baseIndex + 1, end + 1);
                }
                // A stored time of 0 counts as unset; otherwise only a shorter remaining length
                // replaces it.
                if (trafficItem.time == 0 || trafficItem.time > remaining)
                {
                    trafficItem.time = remaining;
                }
                // Distance 0 is what the label code reads as being inside the congestion.
                trafficItem.distance = 0;
                return;
            }
            // Distance to the segment start minus progress on the current segment; it may be
            // negative once the start is behind. On the route's first segment the length counts
            // from the departure, the progress from the segment's start.
            int ahead = routeCursor.lengthBetween(route.baseIndex, trafficItem.item.minIndex(routeCursor)) - route.state.getOffset2()
                    + (route.baseIndex == 0 ? routeCursor.firstOffset : 0);
            int length = trafficItem.item.spanFor(routeCursor);
            // Distance only decreases from a nonzero value, so once negative it stays negative
            // until the vehicle enters the span and it is set to 0.
            if (trafficItem.distance == 0 || trafficItem.distance > ahead)
            {
                trafficItem.distance = ahead;
            }
            // Unlike distance, time is overwritten with the full span length on every update while
            // the span is ahead.
            trafficItem.time = length;
        } else
        {
            trafficItem.distance = 0;
            trafficItem.time = 0;
        }
    }

    /**
     * True only when a PoiStore exists, route.depth is nonzero, baseIndex is set and lies within
     * the item's min and max index inclusive; worked: a span of 3 to 7 gives true for baseIndex 5
     * and false for 8.
     */
    private boolean isOnTrafficRoute(int i)
    {
        if (navigator.getPoiStore() == null)
        {
            return false;
        }
        if (route.depth != 0)
        {
            int current;
            if ((current = route.baseIndex) == -1)
            {
                return false;
            }
            int start = getItem(i).minIndex(routeCursor);
            int end = getItem(i).maxIndex(routeCursor);
            if (start != -1 && end != -1 && current >= start && current <= end)
            {
                return true;
            }
        }
        return false;
    }

    public static String formatDistance(int i)
    {
        return MainMidlet.formatDistance(i);
    }

    /**
     * Each Byte becomes one char by a plain cast, so values 0 to 127 map to their ASCII characters
     * and a negative byte becomes a char from U+FF80 upward; an empty vector gives the empty
     * string.
     */
    private static String bytesToString(PVector bytes)
    {
        String s = "";
        for (int i = 0; i < bytes.size; i++)
        {
            s = new StringBuffer().append(s).append(String.valueOf((char) ((Byte) bytes.get(i)).byteValue())).toString();
        }
        return s;
    }

    /**
     * Back picks its target from MainMidlet.currentView: 1, 2, 3 and 5 each lead to one show
     * method and any other value does nothing; the remaining commands map to the same four methods
     * by command.
     */
    public final void commandAction(Command command, Displayable dis)
    {
        if (dis != this) {
            return;
        }
        if (command == stopCommand)
        {
            stopNavigation();
            return;
        }
        if (command == backCommand)
        {
            if (MainMidlet.currentView == 1)
            {
                showRouteMap();
                return;
            }
            if (MainMidlet.currentView == 2)
            {
                showDirections();
                return;
            }
            if (MainMidlet.currentView == 3)
            {
                showOverviewMap();
                return;
            }
            if (MainMidlet.currentView == 5)
            {
                showTrafficSummary();
                return;
            }
        }
        else
        {
            if (command == overviewCommand)
            {
                showDirections();
                return;
            }
            if (command == mapCommand)
            {
                showRouteMap();
                return;
            }
            if (command == pictogramsCommand)
            {
                showOverviewMap();
                return;
            }
            if (command == directionsCommand)
            {
                showTrafficSummary();
                return;
            }
            if (command == helpCommand)
            {
                MainMidlet.instance.getDisplay().setCurrent(new TextPage(MainMidlet.instance, (String) MainMidlet.labels.get("LBL_TRAFFIC_SUMMARY"), getClass().getResourceAsStream("/help_traffic_summary.htm")));
            }
        }
    }

    private void stopNavigation()
    {
        navigation.stop();
    }

    /**
     * Each show method moves the playback registration from this form to the target screen before
     * showing it, so this form stops receiving handle calls.
     */
    private void showRouteMap()
    {
        navigation.source.removeListener(this);
        navigation.source.addListener(navigation.mapScreen);
        navigation.showMap();
        MainMidlet.instance.getDisplay().setCurrent(navigation.mapScreen);
    }

    private void showOverviewMap()
    {
        navigation.source.removeListener(this);
        navigation.source.addListener(navigation.mapScreen);
        navigation.showPictograms();
        MainMidlet.instance.getDisplay().setCurrent(navigation.mapScreen);
    }

    /**
     * The listener is moved even when navigation.overview is null, in which case the display stays
     * on this form.
     */
    private void showDirections()
    {
        navigation.source.removeListener(this);
        navigation.source.addListener(navigation.mapScreen);
        if (navigation.overview != null)
        {
            navigation.showOverviewMap();
            MainMidlet.instance.getDisplay().setCurrent(navigation.mapScreen);
        }
    }

    /**
     * Records the current view as previous before switching to view 5, then shows the directions
     * screen scrolled to the current instruction index.
     */
    private void showTrafficSummary()
    {
        MainMidlet.previousView = MainMidlet.currentView;
        MainMidlet.currentView = 5;
        navigation.source.addListener(NavigationSession.directionsScreen);
        navigation.source.removeListener(this);
        ((Screen) NavigationSession.directionsScreen).scrollToItem(navigation.instructionIndex);
        MainMidlet.instance.getDisplay().setCurrent(NavigationSession.directionsScreen);
    }

    /**
     * Playback callbacks with nothing to do on this form, like reset and accept.
     */
    public final void finish()
    {
    }

    public final void reset()
    {
    }

    /**
     * Rewrites each visible label from its item's current distance and length, using the same two
     * messages as the initial build.
     */
    private void updateTrafficLabels()
    {
        // Items with negative distance are marked hidden once, so their entry is removed once.
        for (int i = 0; i < trafficItems.size; i++)
        {
            TrafficItem trafficItem;
            if (!(trafficItem = trafficItems.itemAt(i)).hidden)
            {
                if (trafficItem.distance >= 0)
                {
                    String s = trafficItem.distance == 0
                            ? new StringBuffer().append((String) MainMidlet.labels.get("MSG_RISK_OF_TRAFFIC_CONGESTION"))
                            .append(formatDistance(trafficItem.time)).toString()
                            : MainMidlet.format((String) MainMidlet.labels.get("MSG_IN_X_METERS_RISK_OF_TRAFFIC_CONGESTION"),
                            new Object[] {formatDistance(trafficItem.distance), formatDistance(trafficItem.time)});
                    // trafficLabels is null when no traffic was found, and a slot is null for an
                    // item that got no label.
                    if (trafficLabels != null && trafficLabels[i] != null)
                    {
                        trafficLabels[i].setText(s);
                    }
                } else
                {
                    trafficItem.hidden = true;
                    // Removes this item's own entry; an item behind at build time has none.
                    for (int k = size() - 1; k >= 0; k--)
                    {
                        if (trafficLabels != null && get(k) == trafficLabels[i])
                        {
                            delete(k);
                        }
                    }
                }
            }
        }
    }

    /**
     * route and the cursor's track are replaced before the items are recomputed, since updateItem
     * reads both. updateTrafficLabels runs after each item, so labels are rewritten once per item;
     * an exception stops the remaining updates and is only printed.
     */
    public final void handle(RecordingSource recordingSource, SearchNode searchNode)
    {
        try
        {
            route = searchNode;
            recordingSource.getTrack();
            routeCursor.copyFrom(recordingSource.getTrack().track);
            for (int i = 0; i < trafficItems.size; i++)
            {
                trafficItems.itemAt(i);
                updateItem(i);
                updateTrafficLabels();
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void accept(SearchNode searchNode)
    {
    }

}
