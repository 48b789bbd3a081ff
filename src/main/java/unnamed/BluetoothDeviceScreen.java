/*
 * Lets the user pick a Bluetooth GPS receiver. When first shown, it either reuses a stored
 * connection URL or starts a general inquiry, listing each named device as it is found while a
 * background thread animates a spinner. Selecting an entry stops the inquiry, saves the name and
 * starts a service search on that device behind a wait form. The first record's URL is saved to
 * AppSettings, and the search-completed callback leaves the screen. returnToPrevious, switchScreen
 * and a fatal error clear inquiryDone, which ends the spinner thread.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class BluetoothDeviceScreen extends Screen implements CommandListener, DiscoveryListener {

    private final BluetoothDeviceScreen self = this;
    private final MainMidlet midlet;
    private final String title = (String) MainMidlet.labels.get("LBL_GPS_BLUETOOTH");
    private Command selectCommand;
    private Command cancelCommand;
    /**
     * Set once discovery and the spinner have started, so showNotify does not start another
     * inquiry when the screen is shown again, for example after a non-fatal alert returns here.
     */
    private boolean searching = false;
    /**
     * When true and AppSettings holds a stored URL, startDiscovery skips the inquiry entirely.
     */
    public boolean autoConnect = true;
    /**
     * Kept parallel to the list items: a device is added only together with its displayed name, so
     * a list index picks the matching RemoteDevice.
     */
    private Vector devices = new Vector();
    private LocalDevice localDevice = null;
    private RemoteDevice selectedDevice = null;
    private DiscoveryAgent discoveryAgent = null;
    private UUID[] serviceUuids = new UUID[]{new UUID(4353L)}; // 0x1101 = SerialPort UUID on devices
    /**
     * Id of the pending service search; cancel only passes it to cancelServiceSearch when it is
     * positive.
     */
    private int searchTransactionId = 0;
    private String serviceUrl = "";
    public static String selectedName="";
    private Thread spinnerThread = null;
    /**
     * Loop condition of the spinner thread, read through isSearching; clearing it makes the thread
     * exit after its current 160 ms sleep.
     */
    private boolean inquiryDone = false;
    /**
     * Start angle in degrees of the dark 90-degree sector, stepped by SPINNER_STEP.
     */
    private int spinnerAngle = 0;
    private static final int SPINNER_SIZE = 24;
    private static final int SPINNER_STEP = 10;
    /**
     * If set, this screen is shown instead of the main menu on leaving, and it also changes the
     * rule used in storeServiceUrl.
     */
    public Displayable returnScreen = null;

    public BluetoothDeviceScreen(MainMidlet midlet, boolean autoConnect) {
        super(midlet.getDisplay());
        this.selectCommand = new Command((String) MainMidlet.labels.get("LBL_SELECT"), 4, 1);
        this.cancelCommand = new Command((String) MainMidlet.labels.get("LBL_CANCEL"), 3, 1);
        this.midlet = midlet;
        this.autoConnect = autoConnect;
        this.setTitle(title);
        this.addCommand(selectCommand);
        this.addCommand(cancelCommand);
        this.setCommandListener(this);
    }

    /**
     * Cancel aborts any pending service search and the inquiry, then leaves without storing a URL
     * because switchScreen gets cancelled as true. Select needs an agent, meaning an inquiry was
     * started, and a non-negative list index.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable != this) {
            return;
        }
        if (command == cancelCommand) {
            if (this.discoveryAgent != null) {
                if (this.searchTransactionId > 0) {
                    this.discoveryAgent.cancelServiceSearch(this.searchTransactionId);
                }
                this.discoveryAgent.cancelInquiry(this);
            }
            if (returnScreen != null) {
                switchScreen(returnScreen, true);
            } else {
                returnToPrevious();
            }
        } else if ((command == this.selectCommand || command == Screen.selectCommand) && this.discoveryAgent != null) {
            int i = super.selectedIndex;
            if (i >= 0) {
                selectedName = this.getItemText(i);
                // The name is saved before the service search, so it persists even if the search
                // then fails.
                AppSettings.getInstance().save();
                this.discoveryAgent.cancelInquiry(this);
                this.selectedDevice = (RemoteDevice) this.devices.elementAt(i);
                // This only starts the asynchronous search; the wait form is shown at once and
                // serviceSearchCompleted later moves on.
                searchServices();
                openMap();
            }
        }
    }

    /**
     * getFriendlyName(false) uses a cached name without asking the device; devices whose name is
     * null, empty or unreadable are not listed.
     */
    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {

        String name = "";
        try {
            name = remoteDevice.getFriendlyName(false);
            if (name != null && name.length() > 0) {
                this.append(name);
                this.repaint();
                this.devices.addElement(remoteDevice);
            }
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Only the first record's URL is used, requesting no authentication or encryption and this
     * device as master; it is saved before the search completes.
     */
    public final void servicesDiscovered(int transactionId, ServiceRecord[] records) {
        this.serviceUrl = records[0].getConnectionURL(0, true);
        AppSettings.gpsUrl = serviceUrl;
        AppSettings.getInstance().save();
    }

    /**
     * 1 and 2 are the JSR-82 completed and terminated codes, and both leave the screen. Any other
     * code, such as no records or device not reachable, shows a non-fatal alert that returns here.
     */
    public final void serviceSearchCompleted(int transactionId, int responseCode) {
        if (responseCode == 1 || responseCode == 2) {
            if (this.returnScreen != null) {
                switchScreen(returnScreen, false);
            } else {
                returnToPrevious();
            }
        } else {
            this.showError("Could not connect to the device.", false);
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        this.drawSpinner(g);
    }

    public final void showNotify() {
        if (!this.searching) {
            this.startDiscovery();
        }
    }

    /**
     * An inquiry error ends the screen through a fatal alert. A terminated inquiry, after select
     * or cancel, does nothing here.
     */
    public final void inquiryCompleted(int discType) {
        if (discType == DiscoveryListener.INQUIRY_ERROR) {
            this.showError("Could not initialize Bluetooth.", true);
        } else if (discType == DiscoveryListener.INQUIRY_COMPLETED && this.devices.isEmpty()) {
            // An inquiry that found no device leaves nothing to select.
            this.showError("Could not connect to the device.", false);
        }
    }

    private void startDiscovery() {
        // autoConnect with a non-empty stored URL skips discovery; returnToPrevious then hands
        // that URL to storeServiceUrl.
        if (this.autoConnect && !"".equals(AppSettings.gpsUrl)) {
            this.serviceUrl = AppSettings.gpsUrl;
            returnToPrevious();
            return;
        }

        try {
            this.localDevice = LocalDevice.getLocalDevice();
            this.discoveryAgent = this.localDevice.getDiscoveryAgent();
            this.discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (BluetoothStateException e) {
            this.showError("Could not initialize Bluetooth.", true);
            return;
        }
        // Initialize shared state first, then start the spinner.
        this.inquiryDone = true;
        // Ticks every 160 ms; at 10 degrees a tick, one full turn takes 36 ticks, about 5.8
        // seconds.
        this.spinnerThread = new Thread(new Runnable() {
            private final BluetoothDeviceScreen screen;

            {
                screen = BluetoothDeviceScreen.this;
            }

            public final void run() {
                while (BluetoothDeviceScreen.isSearching(screen)) {
                    try {
                        Thread.sleep(160L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    tickSpinner(getSelf(screen));
                }
            }
        });
        this.spinnerThread.start();
        this.searching = true;
    }

    private void storeServiceUrl() {
        // With a return screen, it connects only when a GPS manager exists but is inactive;
        // without one, only when no GPS manager exists yet.
        boolean shouldStore = returnScreen != null ?
                (MainMidlet.instance.gpsManager != null && !MainMidlet.instance.gpsManager.gpsActive) :
                (MainMidlet.instance.gpsManager == null);
        if (shouldStore) {
            MainMidlet.instance.connectGps(this.serviceUrl);
        }
    }

    private void searchServices() {
        if (this.selectedDevice != null) {
            try {
                // The search runs asynchronously; any exception while starting it shows a
                // non-fatal alert.
                this.searchTransactionId = this.discoveryAgent.searchServices(null, this.serviceUuids,
                        this.selectedDevice, this);
            } catch (Exception e) {
                this.showError("Could not connect to the device.", false);
            }
        }
    }

    /**
     * Shows the shared wait form while the service search runs; the spinner flag is not cleared
     * here.
     */
    private void openMap() {
        this.midlet.getDisplay().setCurrent(
                WaitForm.getInstance());
        System.gc();
    }

    private void showError(String message, boolean fatal) {
        Alert alert;
        (alert = new Alert("Error", message, null, AlertType.ERROR)).setTimeout(-2);
        // A fatal error first tries to connect, stops the spinner and goes to the return screen or
        // main menu after the alert; a non-fatal one comes back to this screen.
        if (fatal) {
            this.storeServiceUrl();
            this.inquiryDone = false;
            if (this.returnScreen != null) {
                this.midlet.getDisplay().setCurrent(alert, this.returnScreen);
            } else {
                this.midlet.getDisplay().setCurrent(alert, this.midlet.getMainMenu());
            }
        } else {
            this.midlet.getDisplay().setCurrent(alert, this);
        }
        System.gc();
    }

    private void returnToPrevious() {
        this.storeServiceUrl();
        this.inquiryDone = false;
        this.midlet.getDisplay().setCurrent(this.midlet.getMainMenu());
    }

    private void advanceSpinner() {
        // For example, 350 plus 10 wraps to 0.
        this.spinnerAngle = (this.spinnerAngle + SPINNER_STEP) % 360;
        // Repaints only the spinner square, matching drawSpinner's bounds; on a 240-pixel-wide
        // screen x is 214.
        int spinnerX = this.getWidth() - SPINNER_SIZE - 2;
        this.repaint(spinnerX, 2, SPINNER_SIZE, SPINNER_SIZE);
    }

    /**
     * Draws a light full disc, then a dark 90-degree sector starting at spinnerAngle, then a black
     * outline.
     */
    private void drawSpinner(Graphics g) {
        int spinnerX = this.getWidth() - SPINNER_SIZE - 2;
        g.setColor(0x0080FF);
        g.fillArc(spinnerX, 2, SPINNER_SIZE, SPINNER_SIZE, 0, 360);
        g.setColor(0x004080);
        g.fillArc(spinnerX, 2, SPINNER_SIZE, SPINNER_SIZE, this.spinnerAngle, 90);
        g.setColor(0);
        g.drawArc(spinnerX, 2, SPINNER_SIZE, SPINNER_SIZE, 0, 360);
    }

    private void switchScreen(Displayable target, boolean cancelled) {
        // Cancelled switches skip both branches. Otherwise the GPS settings screen receives the
        // chosen name instead of a connection attempt, and any other target gets storeServiceUrl.
        if (!cancelled && target != this.midlet.gpsSettingsScreen) {
            this.storeServiceUrl();
        } else if (!cancelled && target == this.midlet.gpsSettingsScreen) {
            midlet.setGpsDeviceName(selectedName);
        }
        this.inquiryDone = false;
        this.midlet.getDisplay().setCurrent(target);
        System.gc();
    }

    /**
     * Static accessors used by the spinner runnable.
     */
    public static boolean isSearching(BluetoothDeviceScreen screen) {
        return screen.inquiryDone;
    }

    public static BluetoothDeviceScreen getSelf(BluetoothDeviceScreen screen) {
        return screen.self;
    }

    public static void tickSpinner(BluetoothDeviceScreen screen) {
        screen.advanceSpinner();
    }
}
