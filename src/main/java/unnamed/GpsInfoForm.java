/*
 * Shows a live GPS status screen of seven text lines (connection state, latitude, longitude,
 * altitude, satellites, speed, direction), rewritten about once a second from
 * MainMidlet.instance.gpsManager by a background thread. getInstance builds the single form on
 * first use and starts the thread if none runs. The back command interrupts that thread and
 * returns to the screen passed on the first call. The other commands show a BluetoothDeviceScreen
 * or a help page read from a resource.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class GpsInfoForm extends Form implements CommandListener, Runnable {
    private static GpsInfoForm instance = null;
    private final MainMidlet midlet;
    private final Displayable returnScreen;
    private final Command backCommand;
    private final Command gpsSearchCommand;
    private final Command helpCommand;
    private StringItem labels[];
    private Thread thread;
    private String waitingDots;
    private BluetoothDeviceScreen searchForm;
    private Font font;

    /**
     * The displayable is used only when the form is first built, so later callers keep the first
     * return screen; each call also restarts the refresh thread if back had stopped it.
     */
    public static synchronized GpsInfoForm getInstance(MainMidlet mainmidlet, Displayable displayable) {
        if (instance == null)
            instance = new GpsInfoForm(mainmidlet, displayable);
        instance.startThread();
        return instance;
    }

    /**
     * Commands coming from any other displayable are ignored; the search screen is shown first and
     * then given this form as its returnScreen.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == this) {
            if (command == backCommand) {
                stopAndReturn();
                return;
            }
            if (command == gpsSearchCommand) {
                searchForm = new BluetoothDeviceScreen(midlet, false);
                midlet.getDisplay().setCurrent(searchForm);
                searchForm.returnScreen = this;
                return;
            }
            if (command == helpCommand)
                midlet.getDisplay().setCurrent(new TextPage(midlet, getTitle(), getClass().getResourceAsStream("/help_gps_information.htm")));
        }
    }

    /**
     * Ends only through interrupt: a pending interrupt makes the next sleep throw, even if it
     * arrives while refresh is running.
     */
    public final void run() {
        try {
            while (true) {
                refresh();
                Thread.sleep(1000L);
            }
        } catch (InterruptedException interruptedexception) {
        }
    }

    private GpsInfoForm(MainMidlet mainmidlet, Displayable displayable) {
        super((String) MainMidlet.labels.get("LBL_GPS_INFO"));
        backCommand = new Command((String) MainMidlet.labels.get("LBL_BACK"), 2, 1);
        gpsSearchCommand = new Command((String) MainMidlet.labels.get("LBL_SEARCH_FOR_GPS_DEVICE"), 4, 1);
        helpCommand = new Command((String) MainMidlet.labels.get("LBL_HELP"), 4, 10);
        // Slot 0 holds the status line and slots 1 to 6 hold latitude, longitude, altitude,
        // satellites, speed and direction, in the order refresh writes them.
        labels = new StringItem[7];
        labels[0] = new StringItem(null, null, 0);
        labels[1] = new StringItem(null, null, 0);
        labels[2] = new StringItem(null, null, 0);
        labels[3] = new StringItem(null, null, 0);
        labels[4] = new StringItem(null, null, 0);
        labels[5] = new StringItem(null, null, 0);
        labels[6] = new StringItem(null, null, 0);
        thread = null;
        searchForm = null;
        midlet = mainmidlet;
        returnScreen = displayable;
        setCommandListener(this);
        addCommand(backCommand);
        addCommand(gpsSearchCommand);
        addCommand(helpCommand);
        font = Font.getFont(0, 0, 8);
        for (int i = 0; i < labels.length; i++) {
            labels[i].setLayout(18944);
            labels[i].setFont(font);
            append(labels[i]);
        }

        waitingDots = "";
    }

    /**
     * A non-null thread means a loop is already running, so no second one starts; stopAndReturn
     * clears the field so a later getInstance can start a new one.
     */
    private void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    private void stopAndReturn() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        midlet.getDisplay().setCurrent(returnScreen);
    }

    /**
     * Only state 0 fetches a fix; for any other state gpsfix stays null, so every value line shows
     * its label with nothing after the colon.
     */
    private void refresh() {
        GpsFix gpsfix = null;
        byte status = MainMidlet.instance.gpsManager.state;
        if (status == 0) {
            gpsfix = MainMidlet.instance.gpsManager.getPosition();
            String s = (String) MainMidlet.labels.get("LBL_RECEIVING_GPS_DATA");
            // The label must contain a space: it is split at the first one, and the text after it
            // goes on a second line followed by the dots.
            int i = s.indexOf(" ");
            String s1 = s.substring(0, i);
            String s2 = s.substring(i + 1, s.length());
            labels[0].setText(s1 + "\n" + s2 + waitingDots);
        } else if (status == 1)
            labels[0].setText((String) MainMidlet.labels.get("LBL_RECEIVING_INVALID_GPS_DATA") + waitingDots);
        else
            labels[0].setText((String) MainMidlet.labels.get("LBL_GPS_NOT_CONNECTED") + waitingDots);
        labels[1].setText(((String) MainMidlet.labels.get("LBL_LATITUDE")) + ": " + ((gpsfix != null) ? formatLatitude(gpsfix.latitude) : ""));
        labels[2].setText(((String) MainMidlet.labels.get("LBL_LONGITUDE")) + ": " + ((gpsfix != null) ? formatLongitude(gpsfix.longitude) : ""));
        // An altitude of Integer.MAX_VALUE is shown blank, the same as having no fix.
        labels[3].setText(((String) MainMidlet.labels.get("LBL_ALTITUDE")) + ": " + ((gpsfix != null && gpsfix.getAltitude() != Integer.MAX_VALUE) ? ("" + gpsfix.getAltitude()) : ""));
        labels[4].setText(((String) MainMidlet.labels.get("LBL_NB_SATELLITES")) + ": " + ((gpsfix != null) ? ("" + gpsfix.satelliteCount) : ""));
        labels[5].setText(((String) MainMidlet.labels.get("LBL_SPEED")) + ": " + ((gpsfix != null) ? ("" + gpsfix.getSpeed()) : ""));
        labels[6].setText(((String) MainMidlet.labels.get("LBL_DIRECTION")) + ": " + ((gpsfix != null) ? compassDirection(gpsfix.getHeading()) : ""));
        // Cycles through none, one, two and three dots, so the animation repeats every four
        // refreshes.
        waitingDots = (waitingDots.length() < 3) ? (waitingDots + ".") : "";
    }

    /**
     * Input is in hundred-thousandths of a degree: 4512345 gives 45 degrees, then 12345*60=740700
     * gives 7 minutes, then 40700*60=2442000 gives 24 seconds, so N 45°7'24''. All three parts are
     * tested for sign because -50000 has 0 degrees but -30 minutes and must still read S.
     */
    private static String formatLatitude(int i) {
        int minutes = 0;
        int seconds = 0;
        int degrees = 0;
        degrees = i / 100000;
        i = i % 100000 * 60;
        minutes = i / 100000;
        i = i % 100000 * 60;
        seconds = i / 100000;
        char c = 'N';
        if (degrees < 0 || minutes < 0 || seconds < 0)
            c = 'S';
        return "" + c + " " + Math.abs(degrees) + "°" + Math.abs(minutes) + "'" + Math.abs(seconds) + "''";
    }

    /**
     * Same arithmetic as formatLatitude, with E for positive values and W when any part is
     * negative.
     */
    private static String formatLongitude(int i) {
        int minutes = 0;
        int seconds = 0;
        int degrees = 0;
        degrees = i / 100000;
        i = i % 100000 * 60;
        minutes = i / 100000;
        i = i % 100000 * 60;
        seconds = i / 100000;
        char c = 'E';
        if (degrees < 0 || minutes < 0 || seconds < 0)
            c = 'W';
        return "" + c + " " + Math.abs(degrees) + "°" + Math.abs(minutes) + "'" + Math.abs(seconds) + "''";
    }

    /**
     * Splits the heading into 45-degree sectors centred on each point, so 30 gives NE and -30
     * gives NW; anything outside (-157, 157], including values above 180, falls to S.
     */
    private static String compassDirection(int i) {
        if (-22 < i && i <= 22)
            return "N";
        if (22 < i && i <= 67)
            return "NE";
        if (67 < i && i <= 112)
            return "E";
        if (112 < i && i <= 157)
            return "SE";
        if (-157 < i && i <= -112)
            return "SW";
        if (-112 < i && i <= -67)
            return "W";
        if (-67 < i && i <= -22)
            return "NW";
        else
            return "S";
    }
}
