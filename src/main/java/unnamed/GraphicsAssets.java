/*
 * Fills a bank of static image fields from PNG resources in the jar. Other classes read the fields
 * directly, so each one is null until loadAll has run, and also stays null when its file is
 * missing. Every named image goes through gfx and then load, which turns a read failure into null
 * instead of an exception. The POI icons are not stored as separate files: they are cut out of one
 * tall sheet after the named images are loaded.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The one bank of the program's images, loaded once at start (loadAll) from the PNG files of the
 * same names under /gfx/ in the jar. POI icons come from one sheet, /gfx/poiIcons.png: 16x16
 * icons stacked top to bottom in the order of CategoryList's category names.
 */
public final class GraphicsAssets {

    /** Number of POI icons on the sheet (one a category name of CategoryList). */
    public static final int POI_ICON_COUNT = 71;

    /**
     * Filled only by loadAll, with POI_ICON_COUNT entries; entry i is the 16x16 tile whose top
     * edge is at y = i * 16 on the sheet.
     */
    public static Image[] poiIcons;

    // turn arrows of the guidance view (48x48)
    public static Image junctionStraight, junctionLeft1, junctionLeft2, junctionLeft3, junctionLeft4, junctionRight1, junctionRight2, junctionRight3, junctionRight4, forkLeft, forkRight, uTurn, roundabout0, roundabout1, roundabout2, roundabout3, roundabout4, roundabout5, roundabout6, roundabout7, roundaboutStraight;

    // status icons of the map view
    public static Image gpsFixed, gpsOff, gpsSearching, networkActive, networkIdle, networkFrame, nextStep, previousStep, remainingIcon, radarWarning, simulationBar, statusArrived, statusOffRoute, statusWaiting, progress0A, progress0B, progress1A, progress1B, progress2A, progress2B, progress3A, progress3B, progress4A, progress4B;

    // turn and traffic icons of the directions list (24x24)
    public static Image TURN_LEFT, TURN_RIGHT, SHARP_LEFT, SHARP_RIGHT, KEEP_LEFT, KEEP_RIGHT, EXIT_LEFT, EXIT_RIGHT, STRAIGHT, ROUNDABOUT, ROUNDABOUT_POS, ROUNDABOUT_POS_SLIGHT, ROUNDABOUT_POS_SHARP, ROUNDABOUT_NEG, ROUNDABOUT_NEG_SLIGHT, ROUNDABOUT_NEG_SHARP, ROUNDABOUT_U_TURN, TRAFFIC_LIGHT, TRAFFIC_MEDIUM, TRAFFIC_HEAVY;

    // menu icons (24x24) and the splash
    public static Image menuNavigation, menuMapAround, menuPoiSearch, menuContacts, menuMyFiles, menuGpsInfo, menuMyAccount, menuAbout, menuHelp, menuExit, menuGoTo, menuGoFrom, menuCall, menuWeb, menuDetails, menuDetailsAlt, menuTraffic, menuRefresh, menuWalk, marker, splash;

    /**
     * Guards loadAll; it is read and written only inside that synchronized method.
     */
    private static boolean loaded;

    /**
     * Only static members are used, so no instance is ever made.
     */
    private GraphicsAssets() {
    }

    /**
     * Loads the image name (a file in the jar's root); null when it is missing or unreadable.
     */
    public static Image load(String name) {
        try {
            // The leading slash makes the name absolute from the jar's root, so "gfx/a.png"
            // becomes "/gfx/a.png".
            return Image.createImage("/" + name);
        } catch (IOException e) {
            // Only IOException is caught, which Image.createImage(String) throws when the resource
            // is missing or cannot be decoded. ImageBank relies on this null to end its picto0,
            // picto1, ... scan at the first missing file.
            System.out.println("No image " + name);
            return null;
        }
    }

    private static Image gfx(String name) {
        // Maps a bare name to its file, e.g. "marker" becomes "gfx/marker.png", which load then
        // reads as "/gfx/marker.png".
        return load("gfx/" + name + ".png");
    }

    /**
     * Loads every image of the bank; later calls do nothing.
     */
    public static synchronized void loadAll() {
        // loadAll is synchronized, so a second thread waits for the first call to finish and then
        // returns here without reloading anything.
        if (loaded) {
            return;
        }
        // The flag is set before any image is read, so it already counts as loaded even if a later
        // step throws.
        loaded = true;
        junctionStraight = gfx("junctionStraight");
        junctionLeft1 = gfx("junctionLeft1");
        junctionLeft2 = gfx("junctionLeft2");
        junctionLeft3 = gfx("junctionLeft3");
        junctionLeft4 = gfx("junctionLeft4");
        junctionRight1 = gfx("junctionRight1");
        junctionRight2 = gfx("junctionRight2");
        junctionRight3 = gfx("junctionRight3");
        junctionRight4 = gfx("junctionRight4");
        forkLeft = gfx("forkLeft");
        forkRight = gfx("forkRight");
        uTurn = gfx("uTurn");
        roundabout0 = gfx("roundabout0");
        roundabout1 = gfx("roundabout1");
        roundabout2 = gfx("roundabout2");
        roundabout3 = gfx("roundabout3");
        roundabout4 = gfx("roundabout4");
        roundabout5 = gfx("roundabout5");
        roundabout6 = gfx("roundabout6");
        roundabout7 = gfx("roundabout7");
        roundaboutStraight = gfx("roundaboutStraight");
        gpsFixed = gfx("gpsFixed");
        gpsOff = gfx("gpsOff");
        gpsSearching = gfx("gpsSearching");
        networkActive = gfx("networkActive");
        networkIdle = gfx("networkIdle");
        networkFrame = gfx("networkFrame");
        nextStep = gfx("nextStep");
        previousStep = gfx("previousStep");
        remainingIcon = gfx("remainingIcon");
        radarWarning = gfx("radarWarning");
        simulationBar = gfx("simulationBar");
        statusArrived = gfx("statusArrived");
        statusOffRoute = gfx("statusOffRoute");
        statusWaiting = gfx("statusWaiting");
        progress0A = gfx("progress0A");
        progress0B = gfx("progress0B");
        progress1A = gfx("progress1A");
        progress1B = gfx("progress1B");
        progress2A = gfx("progress2A");
        progress2B = gfx("progress2B");
        progress3A = gfx("progress3A");
        progress3B = gfx("progress3B");
        progress4A = gfx("progress4A");
        progress4B = gfx("progress4B");
        TURN_LEFT = gfx("TURN_LEFT");
        TURN_RIGHT = gfx("TURN_RIGHT");
        SHARP_LEFT = gfx("SHARP_LEFT");
        SHARP_RIGHT = gfx("SHARP_RIGHT");
        KEEP_LEFT = gfx("KEEP_LEFT");
        KEEP_RIGHT = gfx("KEEP_RIGHT");
        EXIT_LEFT = gfx("EXIT_LEFT");
        EXIT_RIGHT = gfx("EXIT_RIGHT");
        STRAIGHT = gfx("STRAIGHT");
        ROUNDABOUT = gfx("ROUNDABOUT");
        ROUNDABOUT_POS = gfx("ROUNDABOUT_POS");
        ROUNDABOUT_POS_SLIGHT = gfx("ROUNDABOUT_POS_SLIGHT");
        ROUNDABOUT_POS_SHARP = gfx("ROUNDABOUT_POS_SHARP");
        ROUNDABOUT_NEG = gfx("ROUNDABOUT_NEG");
        ROUNDABOUT_NEG_SLIGHT = gfx("ROUNDABOUT_NEG_SLIGHT");
        ROUNDABOUT_NEG_SHARP = gfx("ROUNDABOUT_NEG_SHARP");
        ROUNDABOUT_U_TURN = gfx("ROUNDABOUT_U_TURN");
        TRAFFIC_LIGHT = gfx("TRAFFIC_LIGHT");
        TRAFFIC_MEDIUM = gfx("TRAFFIC_MEDIUM");
        TRAFFIC_HEAVY = gfx("TRAFFIC_HEAVY");
        menuNavigation = gfx("menuNavigation");
        menuMapAround = gfx("menuMapAround");
        menuPoiSearch = gfx("menuPoiSearch");
        menuContacts = gfx("menuContacts");
        menuMyFiles = gfx("menuMyFiles");
        menuGpsInfo = gfx("menuGpsInfo");
        menuMyAccount = gfx("menuMyAccount");
        menuAbout = gfx("menuAbout");
        menuHelp = gfx("menuHelp");
        menuExit = gfx("menuExit");
        menuGoTo = gfx("menuGoTo");
        menuGoFrom = gfx("menuGoFrom");
        menuCall = gfx("menuCall");
        menuWeb = gfx("menuWeb");
        menuDetails = gfx("menuDetails");
        menuDetailsAlt = gfx("menuDetailsAlt");
        menuTraffic = gfx("menuTraffic");
        menuRefresh = gfx("menuRefresh");
        menuWalk = gfx("menuWalk");
        marker = gfx("marker");
        splash = gfx("splash");
        // The sheet must be at least 16 pixels wide and POI_ICON_COUNT * 16 = 1136 pixels tall, or
        // the region copy below is out of bounds.
        Image sheet = gfx("poiIcons");
        poiIcons = new Image[POI_ICON_COUNT];
        for (int i = 0; i < POI_ICON_COUNT; i++) {
            // Transform 0 copies the region unrotated and unmirrored. For example, i = 2 takes
            // rows 32 to 47 and columns 0 to 15 of the sheet.
            poiIcons[i] = Image.createImage(sheet, 0, i * 16, 16, 16, 0);
        }
    }
}
