/*
 * Shows the route's turn-by-turn instructions as a list, one row per entry in
 * navigation.instructions, each with its text, a turn icon, an optional congestion icon and a
 * traffic-segment slot. The constructor adds the commands and builds the rows at once through
 * loadInstructions, which clears the list, collects segment icons and calls describeInstruction in
 * instruction order, because formatTime accumulates elapsed time across rows to give clock times.
 * The commands hand the playback registration to the map screen or the traffic summary and switch
 * the display; playback callbacks are empty, so rows change only when loadInstructions runs again.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RouteInstructionScreen extends Screen implements PlaybackListener, Runnable, CommandListener {

    private MainMidlet midlet;
    private boolean overviewMode;
    private NavigationSession navigation;
    private Command backCommand;
    private Command overviewCommand;
    private Command mapCommand;
    private Command pictogramsCommand;
    private Command stopCommand;
    private Command refreshCommand;
    private Command helpCommand;
    private Command trafficCommand;
    /**
     * Scratch list refilled by loadTrafficIcons with the track's RouteSegments; separate from
     * navigation.instructions.
     */
    private PVector instructions = new PVector();
    private Date startTime = new Date();
    /**
     * startMillis is the clock time when the list was built and elapsedMillis the sum of row
     * durations so far, so row n's clock time is the start plus the durations of rows 0 to n.
     */
    private long startMillis;
    private long elapsedMillis;
    /**
     * Congestion ratio thresholds for getTrafficIcon, set in the constructor to 11 over 10 and 13
     * over 10 in FixedMath form.
     */
    public int mediumTrafficLimit;
    public int heavyTrafficLimit;


    public RouteInstructionScreen(NavigationSession navigation, boolean overviewMode, MainMidlet midlet, int width) {
        this(navigation, overviewMode, midlet, width, false);
    }

    /**
     * trafficSummary only adds the overview command; the fields are assigned before initialize
     * because loadInstructions reads navigation.
     */
    public RouteInstructionScreen(NavigationSession navigation, boolean overviewMode, MainMidlet midlet, int width, boolean trafficSummary) {
        super(midlet.getDisplay(), width, (byte) 1);
        mediumTrafficLimit = FixedMath.divide(FixedMath.toFixed(11), FixedMath.toFixed(10));
        heavyTrafficLimit = FixedMath.divide(FixedMath.toFixed(13), FixedMath.toFixed(10));
        backCommand = new Command((String) MainMidlet.labels.get("LBL_BACK"), 2, 1);
        addCommand(backCommand);
        mapCommand = new Command((String) MainMidlet.labels.get("LBL_MAP"), 4, 1);
        addCommand(mapCommand);
        pictogramsCommand = new Command((String) MainMidlet.labels.get("LBL_PICTOGRAMS"), 4, 1);
        addCommand(pictogramsCommand);
        helpCommand = new Command((String) MainMidlet.labels.get("LBL_HELP"), 4, 10);
        addCommand(helpCommand);
        stopCommand = new Command((String) MainMidlet.labels.get("LBL_STOP"), 6, 1);
        addCommand(stopCommand);
        if (trafficSummary) {
            addOverviewCommand();
        }
        setCommandListener(this);
        this.navigation = navigation;
        this.overviewMode = overviewMode;
        this.midlet = midlet;
        initialize();
    }

    public void addOverviewCommand() {
        overviewCommand = new Command((String) MainMidlet.labels.get("LBL_OVERVIEW_MAP"), 4, 2);
        addCommand(overviewCommand);
    }

    /**
     * Each command is created and added at most once however often this runs; the traffic command
     * only on a true argument, and a later false call does not remove it.
     */
    public void addExtraCommands(boolean showTrafficSummary) {
        if (null == refreshCommand) {
            refreshCommand = new Command((String) MainMidlet.labels.get("LBL_REFRESH_ROUTE"), 4, 3);
            addCommand(refreshCommand);
        }
        if (null == trafficCommand && showTrafficSummary) {
            trafficCommand = new Command((String) MainMidlet.labels.get("LBL_TRAFFIC_SUMMARY"), 4, 4);
            addCommand(trafficCommand);
        }
    }

    private void initialize() {
        loadInstructions();
    }

    /**
     * The old row's color is reset before the index moves, so the previous row does not keep the
     * highlight.
     */
    public void setSelectedIndex(int index) {
        setItemColor(14540253, selectedIndex);
        selectedIndex = index;
        repaint();
    }

    public void paint(Graphics g) {
        setItemColor(251618816, selectedIndex);
        super.paint(g);
        // Only the selected row is drawn highlighted; the keys move the selection.
        setItemColor(14540253, selectedIndex);
    }

    /**
     * Adds the row's duration to elapsedMillis on both branches. With timeFormat 1 the row shows
     * its own duration; otherwise the clock time at startMillis + elapsedMillis as HH:MM, fields
     * 11 and 12 being Calendar.HOUR_OF_DAY and MINUTE. Worked: a 14:05 start and rows of 10 and 20
     * minutes show 14:15, then 14:35.
     */
    private String formatTime(Duration duration) {
        elapsedMillis += duration.millis;
        String timeText;
        if (AppSettings.getInstance().timeFormat == 1) {
            timeText = MainMidlet.formatDuration(duration.getTotalSeconds());
        } else {
            Calendar calendar = Calendar.getInstance();
            startTime.setTime(startMillis + elapsedMillis);
            calendar.setTime(startTime);
            timeText = new StringBuffer().append(padTwoDigits(calendar.get(11))).append(":").append(padTwoDigits(calendar.get(12))).toString();
        }
        return timeText;
    }

    /**
     * Worked: 7 gives "07" and 12 gives "12".
     */
    private static String padTwoDigits(int i) {
        if (i < 10) {
            return new StringBuffer().append("0").append(Integer.toString(i)).toString();
        }
        return Integer.toString(i);
    }

    private static String formatMeters(int i) {
        return MainMidlet.formatDistance(i);
    }

    /**
     * Builds an optional label line, then name, title and "distance - time"; calling it out of
     * loadInstructions' order would shift the clock times, since formatTime adds to elapsedMillis.
     */
    private String describeInstruction(ProgressSnapshot bundle) {
        String s = "";
        if (bundle.label.compareTo("") != 0) {
            s = new StringBuffer().append(s).append(bundle.label).append("\n").toString();
        }

        String s2 = new StringBuffer().append(s).append(bundle.name.toString()).append("\n").toString();
        String s3 = new StringBuffer().append(s2).append(bundle.title.toString()).append("\n").toString();

        s3 = new StringBuffer().append(s3).append(formatMeters(bundle.capacity)).append(" - ").append(formatTime(bundle.select(false))).toString();
        return s3;
    }

    /**
     * Returns one icon slot per instruction, or null when the track has no traffic segments. For
     * each segment the first edge whose left index is found in the track decides the instruction
     * row; the first segment to reach a row sets its icon, and a segment with no matching edge
     * adds nothing.
     */
    private Image[] loadTrafficIcons() {
        Image[] images = null;
        instructions.setSize(0);
        navigation.source.getTrack().collectSegments(instructions, MainMidlet.instance.getMapData());
        int n;
        if ((n = instructions.size) > 0) {
            // Sized by the instruction count, not the segment count, because slots are indexed by
            // instruction row.
            images = new Image[navigation.instructions.size];
            Network loader = AppSettings.getInstance().getPictoChart(MainMidlet.instance.getMapData().bitmapCache);
            for (int i = 0; i < n; i++) {
                RouteSegment segment = (RouteSegment) instructions.get(i);
                int j = 0;
                // The icon comes from the first entry that maps to an instruction
                while (j < segment.edges.size) {
                    Segment entry = (Segment) segment.edges.get(j);
                    int index;
                    if ((index = navigation.source.getTrack().track.findIndexFrom(entry.getLeftIndex(), true, 0)) == -1) {
                        j++;
                        continue;
                    }
                    int instruction = navigation.source.getTrack().rowIndexOf(index);
                    if (images[instruction] == null) {
                        images[instruction] = loader.getImage(entry.getSignedOffset());
                    }
                    // Stops after the first mapped edge even when its row already had an icon.
                    break;
                }
            }
        }
        return images;
    }

    /**
     * No icon when select(false) is 0 seconds; level 0 also when the ratio is exactly 1 or
     * capacity is 50 or less. Otherwise the ratio select(true) over select(false) picks heavy from
     * 13/10, medium from 11/10 and light below. Worked: 130 s over 100 s gives heavy, 115 over 100
     * medium, 90 over 100 light.
     */
    private Image getTrafficIcon(ProgressSnapshot bundle) {
        int level = 0;
        long expected = bundle.select(true).getTotalSeconds();
        long actual;
        if ((actual = bundle.select(false).getTotalSeconds()) == 0L) {
            return null;
        }
        // Congestion level from the ratio of the two travel times
        int ratio;
        if ((ratio = FixedMath.divide(FixedMath.toFixed((int) expected), FixedMath.toFixed((int) actual))) != FixedMath.toFixed(1) && bundle.capacity > 50) {
            level = 1;
            if (ratio >= heavyTrafficLimit) {
                level = 3;
            } else if (ratio >= mediumTrafficLimit) {
                level = 2;
            }
        }
        Image image = null;
        switch (level) {
            case 1: // '\001'
                image = GraphicsAssets.TRAFFIC_LIGHT;
                break;

            case 2: // '\002'
                image = GraphicsAssets.TRAFFIC_MEDIUM;
                break;

            case 3: // '\003'
                image = GraphicsAssets.TRAFFIC_HEAVY;
                break;

            case 0: // '\0'
            default:
                break;
        }
        return image;
    }

    /**
     * Resets the clock so each rebuild times rows from now; icons are loaded before clear() and
     * rows rebuilt from navigation.instructions. An exception is printed and leaves the rows built
     * so far, and repaint runs either way.
     */
    public void loadInstructions() {
        try {
            elapsedMillis = 0L;
            startMillis = System.currentTimeMillis();
            Image trafficIcons[] = loadTrafficIcons();
            clear();
            for (int i = 0; i < navigation.instructions.size; i++) {
                PVector iconList = new PVector(3);
                String s = describeInstruction((ProgressSnapshot) navigation.instructions.get(i));
                Image drawableInstruction = getInstructionIcon((ProgressSnapshot) navigation.instructions.get(i));
                iconList.add(drawableInstruction);
                Image icon;
                if ((icon = getTrafficIcon((ProgressSnapshot) navigation.instructions.get(i))) != null) {
                    iconList.add(icon);
                }
                // Added even when null, so iconList always ends with the segment slot, after the
                // optional congestion icon.
                iconList.add(trafficIcons == null ? null : trafficIcons[i]);
                append(s, iconList);
            }

        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Exception in RouteInstructionScreen.onLoadInstruction : ").append(ex).toString());
            ex.printStackTrace();
        }
        repaint();
    }

    /**
     * Each return method moves the playback registration from this list to the map screen before
     * switching the display.
     */
    private void returnToMap() {
        navigation.source.removeListener(this);
        navigation.source.addListener(navigation.mapScreen);
        navigation.showMap();
        midlet.getDisplay().setCurrent(navigation.mapScreen);
    }

    private void returnToOverview() {
        navigation.source.removeListener(this);
        navigation.source.addListener(navigation.mapScreen);
        navigation.showPictograms();
        midlet.getDisplay().setCurrent(navigation.mapScreen);
    }

    private void openTrafficSummary() {
        // The summary screen is built here; its constructor shows the wait screen and then itself.
        // Its Back returns to this list, view 5.
        MainMidlet.currentView = 5;
        NavigationSession.trafficSummaryScreen = new NavigationTrafficSummaryScreen(navigation);
        navigation.source.addListener(NavigationSession.trafficSummaryScreen);
        navigation.source.removeListener(this);
        scrollToItem(navigation.instructionIndex);
    }

    /**
     * With no overview the listener still moves, but the display stays on this list.
     */
    private void returnToNavigation() {
        navigation.source.removeListener(this);
        navigation.source.addListener(navigation.mapScreen);
        if (navigation.overview != null) {
            navigation.showOverviewMap();
            midlet.getDisplay().setCurrent(navigation.mapScreen);
        }
    }

    /**
     * Starts a refresh only when one is pending and none is flagged as running; mode 3 is passed
     * as the refresh flag, and refreshPending is cleared once refreshRoute returns.
     */
    public void run() {
        if (null != navigation && navigation.refreshPending && !navigation.refreshing) {
            navigation.refreshing = true;
            navigation.refreshing = false;
            navigation.refreshRoute(navigation.mode == 3);
            navigation.refreshPending = false;
        }
    }

    private static Image getInstructionIcon(ProgressSnapshot navigation) {
        TurnInstruction instruction = navigation.getConfig();
        // Roundabout icons are picked by the turn angle; values at or below -157 or above 157
        // give the U-turn icon.
        if (instruction.instructionType == 3) {
            int i = navigation.getThirdChannel().degrees;
            if (-157 < i && i <= -112) {
                return GraphicsAssets.ROUNDABOUT_NEG_SHARP;
            }
            if (-112 < i && i <= -67) {
                return GraphicsAssets.ROUNDABOUT_NEG;
            }
            if (-67 < i && i <= 0) {
                return GraphicsAssets.ROUNDABOUT_NEG_SLIGHT;
            }
            if (0 < i && i <= 67) {
                return GraphicsAssets.ROUNDABOUT_POS_SLIGHT;
            }
            if (67 < i && i <= 112) {
                return GraphicsAssets.ROUNDABOUT_POS;
            }
            if (112 < i && i <= 157) {
                return GraphicsAssets.ROUNDABOUT_POS_SHARP;
            }
            // No value reaches this check: the ranges above cover -157 to 157.
            if (157 >= i && i > -157) {
                return GraphicsAssets.ROUNDABOUT;
            }
            return GraphicsAssets.ROUNDABOUT_U_TURN;
        }
        // Other instructions pick by modifier and direction, directions 0 and 2 choosing the left
        // and right icons; any pair not listed, such as modifier 1 with direction 1, falls through
        // to STRAIGHT.
        switch (instruction.modifier) {
            case 3: // '\003'
                if (instruction.direction == 0) {
                    return GraphicsAssets.TURN_LEFT;
                }
                if (instruction.direction == 2) {
                    return GraphicsAssets.TURN_RIGHT;
                }
                break;

            case 1: // '\001'
                if (instruction.direction == 0) {
                    return GraphicsAssets.KEEP_LEFT;
                }
                if (instruction.direction == 2) {
                    return GraphicsAssets.KEEP_RIGHT;
                }
                break;

            case 2: // '\002'
                if (instruction.direction == 0) {
                    return GraphicsAssets.SHARP_LEFT;
                }
                if (instruction.direction == 2) {
                    return GraphicsAssets.SHARP_RIGHT;
                }
                break;

            case 0: // '\0'
                if (instruction.direction == 1) {
                    return GraphicsAssets.STRAIGHT;
                }
                if (instruction.direction == 0) {
                    return GraphicsAssets.TURN_LEFT;
                }
                if (instruction.direction == 2) {
                    return GraphicsAssets.TURN_RIGHT;
                }
                break;

            case 4: // '\004'
                if (instruction.direction == 0) {
                    return GraphicsAssets.EXIT_LEFT;
                }
                if (instruction.direction == 2) {
                    return GraphicsAssets.EXIT_RIGHT;
                }
                break;

            default:
                break;
        }

        return GraphicsAssets.STRAIGHT;
    }

    public void handle(RecordingSource recordingsource, SearchNode searchnode) {
    }

    public void accept(SearchNode searchnode) {
    }

    public void finish() {
    }

    public void reset() {
    }

    /**
     * Back goes by MainMidlet.previousView: 3 runs returnToOverview, 2 returnToNavigation, any
     * other value returnToMap. Refresh hands control to a RefreshScreen built with this list.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable != this) {
            return;
        }
        if (command == stopCommand) {
            navigation.stop();
        } else if (command == backCommand) {
            if (MainMidlet.previousView == 3) {
                returnToOverview();
            } else if (MainMidlet.previousView == 2) {
                returnToNavigation();
            } else {
                returnToMap();
            }
        } else if (command == overviewCommand) {
            returnToNavigation();
        } else if (command == mapCommand) {
            returnToMap();
        } else if (command == pictogramsCommand) {
            returnToOverview();
        } else if (command == refreshCommand) {
            new RefreshScreen(navigation.mapScreen, overviewMode, midlet, this);
        } else if (command == trafficCommand) {
            openTrafficSummary();
        } else if (command == helpCommand) {
            midlet.getDisplay().setCurrent(new TextPage(midlet, (String) MainMidlet.labels.get("LBL_ROUTE"), getClass().getResourceAsStream("/help_direction_summary.htm")));
        }
    }
}
