package com.webraska.nav.midlet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIMException;

import unnamed.AboutForm;
import unnamed.AppSettings;
import unnamed.AutoRegScreen;
import unnamed.CategoryList;
import unnamed.CommandMenu;
import unnamed.ContactSearchScreen;
import unnamed.DataLoader;
import unnamed.Distance;
import unnamed.GeoPoint;
import unnamed.GeodesicBoundingBox;
import unnamed.GpsFix;
import unnamed.GpsInfoForm;
import unnamed.GpsManager;
import unnamed.GpsWaitingScreen;
import unnamed.GraphicsAssets;
import unnamed.ItemListScreen;
import unnamed.LayerRegistry;
import unnamed.Listener;
import unnamed.MenuItem;
import unnamed.MenuListener;
import unnamed.PlaceRecord;
import unnamed.PoiCategoryIndex;
import unnamed.PoiScreen;
import unnamed.PoiSearchScreen;
import unnamed.PostalAddress;
import unnamed.PreferenceStore;
import unnamed.RecentRecords;
import unnamed.RecordChecksums;
import unnamed.RecordStoreManager;
import unnamed.RecordStoreRepository;
import unnamed.RouteCalculator;
import unnamed.RouteQuerier;
import unnamed.RouteState;
import unnamed.RouteStop;
import unnamed.RouteSummary;
import unnamed.Screen;
import unnamed.Section;
import unnamed.Snapshot;
import unnamed.SplashCanvas;
import unnamed.SubscriptionScreen;
import unnamed.TextPage;
import unnamed.Token;
import unnamed.WarningDialog;
import unnamed.CountryTable;

/**
 * The start class. It loads the string table and the settings, shows the splash and the
 * registration notice, and owns the main menu and the screens that only it opens (POI search form
 * and lists, My files, the route settings). It also holds what the whole program shares: the GPS
 * connection, the downloaded map data and the record-store guard.
 */
public final class MainMidlet extends MIDlet implements CommandListener {

    /** The string table: LBL_* and MSG_* keys to the texts shown. */
    public static Hashtable labels;

    /** The running MIDlet. */
    public static MainMidlet instance;

    /** Checksum guard of the record stores. */
    public static RecordChecksums storeRegistry;

    /** Loads the country list and the stored POI category tree at start. */
    public static DataLoader dataLoader;

    /** Country codes (Token) in the order of the country table; AppSettings keeps an index into it. */
    public static Vector countries;

    /** The POI category tree, filled from the server's category XML. */
    public static CategoryList categoryTree;

    /** The stored main category index, as RouteQuerier last loaded it (null when none). */
    public static Object categoryIndex;

    /** The route being chosen through the menus. */
    public static RouteState state;

    /** The map view shown now and the one shown before: 1 map, 2 overview, 3 pictograms, 5 directions, 6 traffic summary. */
    public static byte currentView;

    public static byte previousView;

    /** Added to a list screen scrolled to the bottom of a tall row: opens the help of that screen. */
    public static Command hintCommand;

    /** The units distances are shown in: AppSettings.units. */
    public static int unitSystem;

    public static final int UNITS_METRIC = 1;

    public static final int UNITS_IMPERIAL = 2;

    /** What the menus are doing: 4 map around, 8 POI search, 16 my files. */
    private static byte mode;

    /** What a POI picked now is for: 2 once a POI is the destination (the next is the departure), 4 map around. */
    private static byte navigationMode;

    /** Screens that wait for a GPS fix to go on (GpsWaitingScreen). */
    private static int pendingCount;

    /** True while a server message (WarningDialog) is on screen. */
    private static boolean alertVisible;

    /** The GPS connection, made at start from the stored URL and again by connectGps. */
    public GpsManager gpsManager;

    /** The area that the map data was downloaded for. */
    public GeodesicBoundingBox loadedArea = new GeodesicBoundingBox();

    /** The list of POI categories; cleared while the category tree is read again. */
    public Screen canvas;

    /** The screen that the Bluetooth device search returns to. */
    public Displayable gpsSettingsScreen;

    private LayerRegistry mapData;

    private GpsManager.MapCanvas mapCanvas;

    private Display display;

    private MenuItem mainMenu;

    private Command selectCommand;

    private Command backCommand;

    private Command exitCommand;

    private Command helpCommand;

    private Command searchCommand;

    private Command goCommand;

    private Command poiCommand;

    private Command filesCommand;

    private Form poiForm;

    private TextField queryField;

    private Screen countryScreen;

    private CommandMenu resultScreen;

    private MenuItem poiMenu;

    private PoiSearchScreen poiSearch;

    private MenuListener poiListener;

    private MenuItem filesMenu;

    private Vector filesPoints;

    private Form routeSettingsScreen;

    private StringItem destinationItem;

    private Form contactForm;

    private Command addressCommand;

    private Command departureCommand;

    private Command callCommand;

    /** The address form: the free-text line, house number, street, city and country. */
    private Form addressForm;

    private TextField[] addressFields;

    /** What the address typed is for: 0 destination, 1 departure, 2 map around, 3 POI search. */
    private int addressPurpose;

    private Vector addresses;

    private Screen addressList;

    private StringItem departureItem;

    private ContactSearchScreen contactScreen;

    /** The contact shown, its phone numbers as notes (as a POI's). */
    private Section contact;

    public MainMidlet() {
        instance = this;
    }

    /**
     * The first call loads everything and shows the splash, then the registration notice until
     * the server has given an id, then the main menu. A later call (after pauseApp) changes
     * nothing.
     */
    public final void startApp() {
        // A display means startApp already ran, so a resume after pauseApp keeps all state as it
        // is.
        if (this.display != null) {
            return;
        }
        instance = this;
        this.display = Display.getDisplay(this);
        // Load this first: createCommands and createList look up their texts through label().
        // label() returns null for an unknown key, and Command does not take a null label.
        labels = loadLabels("/strings_en.txt");
        new PreferenceStore("Nav");
        storeRegistry = new RecordChecksums();
        countries = new Vector();
        categoryTree = new CategoryList();
        dataLoader = new DataLoader(CountryTable.getInstance());
        state = new RouteState();
        this.mapData = new LayerRegistry();
        String url = this.getAppProperty("Service-URL");
        // An absent or empty JAD property keeps the default service URL.
        if (url != null && url.length() > 0) {
            AppSettings.serviceUrl = url;
        }
        AppSettings settings = AppSettings.getInstance();
        String source = this.getAppProperty("GPS-Source");
        if (source != null && source.length() > 0) {
            // A value that is not a number throws NumberFormatException out of startApp.
            settings.gpsSource = Integer.parseInt(source.trim());
        }
        // An absent property reads as false, because equalsIgnoreCase(null) is false.
        settings.restoreProvider = "true".equalsIgnoreCase(this.getAppProperty("GPS-Restore-Provider"));
        AppSettings.offersEnabled = "true".equalsIgnoreCase(this.getAppProperty("Offers-Enabled"));
        // unitSystem is read here, and formatDistance and formatScale go by it.
        unitSystem = settings.units;
        this.createCommands();
        // canvas holds the sub-categories and countryScreen the top level; both get the same
        // title.
        this.canvas = this.createList(label("LBL_POI_CATEGORIES"));
        this.countryScreen = this.createList(label("LBL_POI_CATEGORIES"));
        // When already registered, the main menu is built now and the splash hands over to it.
        Displayable next = settings.autoRegistered ? (Displayable) this.getMainMenu() : new AutoRegScreen(this);
        // On this first call there is no earlier connection, so closeGps does nothing.
        this.connectGps(AppSettings.gpsUrl);
        this.display.setCurrent(new SplashCanvas(GraphicsAssets.splash, 3000, next, this.display));
    }

    public final void pauseApp() {
    }

    /**
     * Closes the GPS connection and saves the settings.
     */
    public final void destroyApp(boolean unconditional) {
        // Close the GPS link before saving, so the settings saved are those the link was closed
        // with.
        this.closeGps();
        AppSettings.getInstance().save();
    }

    public final void exit() {
        // notifyDestroyed does not call destroyApp, so destroyApp is called first to close the GPS
        // link and save.
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    /**
     * Reads "KEY=text" lines (UTF-8): the text is all that follows '=', spaces included. Lines
     * starting with '#' are skipped and "\n" in a text is a line break.
     */
    private static Hashtable loadLabels(String name) {
        Hashtable table = new Hashtable();
        // Any failure, including a missing resource, is only printed. The table then stays empty,
        // or keeps the lines read before the failure.
        try {
            InputStream stream = MainMidlet.class.getResourceAsStream(name);
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                // End of file also ends a line, so a last line with no '\n' is still stored.
                if (c == '\n' || c == -1) {
                    String text = line.toString();
                    int eq = text.indexOf('=');
                    // eq > 0 drops lines with no '=' or starting with '='. It also means trim() is
                    // never empty, so charAt(0) cannot fail.
                    if (eq > 0 && text.trim().charAt(0) != '#') {
                        // The key is trimmed but the text is not: "A = b " gives key "A" and text
                        // " b ".
                        table.put(text.substring(0, eq).trim(), unescape(text.substring(eq + 1)));
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (Exception e) {
            System.out.println("No string table " + name + ": " + e.toString());
        }
        return table;
    }

    /**
     * Only backslash followed by 'n' is replaced. Any other backslash, or a trailing one, is kept
     * as it is.
     */
    private static String unescape(String text) {
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                out.append('\n');
                i++;
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    private static String label(String key) {
        return (String) labels.get(key);
    }

    private void createCommands() {
        this.selectCommand = new Command(label("LBL_SELECT"), Command.OK, 1);
        this.backCommand = new Command(label("LBL_BACK"), Command.BACK, 2);
        this.exitCommand = new Command(label("LBL_EXIT"), Command.EXIT, 3);
        this.helpCommand = new Command(label("LBL_HELP"), Command.HELP, 4);
        this.searchCommand = new Command(label("LBL_SEARCH"), Command.OK, 1);
        this.goCommand = new Command(label("LBL_GO_TO"), Command.OK, 1);
        this.poiCommand = new Command(label("LBL_POI_SEARCH"), Command.SCREEN, 2);
        this.filesCommand = new Command(label("LBL_MY_FILES"), Command.SCREEN, 3);
        hintCommand = new Command(label("LBL_HELP"), Command.HELP, 5);
        this.addressCommand = new Command(label("LBL_ADDRESS"), Command.SCREEN, 2);
        this.departureCommand = new Command(label("LBL_DEPARTURE"), Command.SCREEN, 2);
        this.callCommand = new Command(label("LBL_CALL"), Command.SCREEN, 1);
    }

    public final Display getDisplay() {
        return this.display;
    }

    public final LayerRegistry getMapData() {
        return this.mapData;
    }

    /**
     * Shows a screen, unless a server message is on screen: then the screen is shown when the
     * message is closed.
     */
    public final void showScreen(Displayable screen) {
        if (alertVisible) {
            // The screen waits until the message closes; WarningDialog shows it then.
            WarningDialog.setReturnDisplay(screen);
        } else {
            this.display.setCurrent(screen);
        }
    }

    public static void setAlertVisible(boolean visible) {
        alertVisible = visible;
    }

    // ------------------------------------------------------------------ main menu

    /**
     * Built on first use: Navigation, Map around, POI search, Contacts, My files, GPS info, My
     * account, About, Help and Exit.
     */
    public final MenuItem getMainMenu() {
        // The row order must match the cases of openMainMenuItem and the address mapping in
        // commandAction (row 1 to map around, row 2 to POI search).
        if (this.mainMenu == null) {
            MenuItem menu = new MenuItem();
            menu.setTitle(AppSettings.appName);
            menu.append(label("LBL_NAVIGATION"), GraphicsAssets.menuNavigation);
            menu.append(label("LBL_MAP_AROUND"), GraphicsAssets.menuMapAround);
            menu.append(label("LBL_POI_SEARCH"), GraphicsAssets.menuPoiSearch);
            menu.append(label("LBL_CONTACTS"), GraphicsAssets.menuContacts);
            menu.append(label("LBL_MY_FILES"), GraphicsAssets.menuMyFiles);
            menu.append(label("LBL_GPS_INFO"), GraphicsAssets.menuGpsInfo);
            menu.append(label("LBL_MY_ACCOUNT"), GraphicsAssets.menuMyAccount);
            menu.append(label("LBL_ABOUT"), GraphicsAssets.menuAbout);
            menu.append(label("LBL_HELP"), GraphicsAssets.menuHelp);
            menu.append(label("LBL_EXIT"), GraphicsAssets.menuExit);
            menu.addCommand(this.selectCommand);
            menu.addCommand(this.exitCommand);
            menu.addCommand(this.addressCommand);
            menu.setCommandListener(this);
            this.mainMenu = menu;
        }
        return this.mainMenu;
    }

    public final void showMainMenu() {
        mode = 0;
        navigationMode = 0;
        this.display.setCurrent(this.getMainMenu());
    }

    private void openMainMenuItem(int index) {
        switch (index) {
            case 0:
                mode = 0;
                navigationMode = 0;
                // Navigation mode 1 makes a My files pick set the destination instead of routing
                // at once.
                state.navigation.mode = 1;
                this.display.setCurrent(this.getRouteSettingsScreen());
                break;
            case 1:
                // waitForFix reads mode 4 or 8 to choose resumeMode4 or resumeMode8.
                mode = 4;
                this.waitForFix(this.mainMenu);
                break;
            case 2:
                mode = 8;
                this.waitForFix(this.mainMenu);
                break;
            case 3:
                this.contactScreen = new ContactSearchScreen(this);
                this.display.setCurrent(this.contactScreen);
                break;
            case 4:
                // Mode 16 makes Back from the category groups return to My files.
                mode = 16;
                this.display.setCurrent(this.createMenu(label("LBL_MY_FILES")));
                break;
            case 5:
                this.display.setCurrent(GpsInfoForm.getInstance(this, this.mainMenu));
                break;
            case 6:
                // The account page shows itself once the server's files are synced (onStart).
                RouteQuerier querier = RouteQuerier.getInstance(this.display, false);
                RouteQuerier.setProgressListener(new SubscriptionScreen(this, label("LBL_MY_ACCOUNT"), false));
                querier.startQuery(querier.getQueryFactory().buildDefault());
                break;
            case 7:
                this.display.setCurrent(new AboutForm(this));
                break;
            case 8:
                this.showHelp(label("LBL_HELP"), "/help_main_menu.htm");
                break;
            case 9:
                this.exit();
                break;
        }
    }

    private void showHelp(String title, String page) {
        this.display.setCurrent(new TextPage(this, title, this.getClass().getResourceAsStream(page)));
    }

    // ------------------------------------------------------------------ GPS

    /**
     * Drops the current connection and reads the GPS from url (or from the source that
     * AppSettings.gpsSource names).
     */
    public final void connectGps(String url) {
        // The old link is closed first, so two readers never use the same link.
        this.closeGps();
        this.gpsManager = new GpsManager(url);
        this.gpsManager.startReader();
    }

    /**
     * Closes the link of the GPS source in use: the serial port for source 2, otherwise the
     * Bluetooth stream.
     */
    private void closeGps() {
        if (this.gpsManager != null) {
            this.gpsManager.stopListening();
            // The source is read now, when the link closes, not when it was opened.
            if (AppSettings.getInstance().gpsSource == 2) {
                this.gpsManager.closeComm();
            } else {
                this.gpsManager.closeBluetooth();
            }
        }
    }

    /**
     * Called by the Bluetooth device search when it connected to a device chosen from the GPS
     * settings.
     */
    public final void setGpsDeviceName(String name) {
        if (this.gpsSettingsScreen != null) {
            this.gpsSettingsScreen.setTitle(name);
        }
    }

    /**
     * Goes on with the current mode at once when the GPS has a fix, otherwise shows the waiting
     * screen, which calls resumeMode4/resumeMode8/resumeWithPosition on the first fix.
     */
    private void waitForFix(Displayable back) {
        // With no GPS connection there is nothing to wait for, so the GPS info form is shown
        // instead.
        if (this.gpsManager == null) {
            this.display.setCurrent(GpsInfoForm.getInstance(this, back));
            return;
        }
        GpsFix fix = this.gpsManager.getPosition();
        // A fix counts only when state is 0 and a position exists. Mode 0 (Navigation) goes on
        // with resumeWithPosition.
        if (this.gpsManager.state == 0 && fix != null) {
            if (mode == 4) {
                this.resumeMode4();
            } else if (mode == 8) {
                this.resumeMode8();
            } else {
                this.resumeWithPosition(fix, false);
            }
        } else {
            // Counts each wait; every resume method sets the count back to 0.
            pendingCount++;
            this.display.setCurrent(new GpsWaitingScreen(this, back));
        }
    }

    public static int getPendingCount() {
        return pendingCount;
    }

    public static void clearPending() {
        pendingCount = 0;
    }

    /**
     * Map around the GPS position.
     */
    public final void resumeMode4() {
        clearPending();
        // Only called once a fix exists, so getPosition() is not null here.
        GeoPoint position = this.gpsManager.getPosition().toLocation();
        new GpsManager.MapCanvas(position, this, this.mainMenu);
    }

    /**
     * POI search around the GPS position.
     */
    public final void resumeMode8() {
        clearPending();
        this.startPoiSearch(this.gpsManager.getPosition().toLocation());
    }

    /**
     * Route from the GPS position to the destination of the route being chosen.
     */
    public final void resumeWithPosition(GpsFix fix, boolean from) {
        clearPending();
        this.route(new GpsFix(fix));
    }

    // ------------------------------------------------------------------ map and route

    public final void showMap(GpsManager.MapCanvas canvas) {
        this.mapCanvas = canvas;
        this.display.setCurrent(canvas);
    }

    /**
     * Forgets the map screen and frees the downloaded map data.
     */
    public final void closeNavigation() {
        this.mapCanvas = null;
        this.cleanup();
    }

    /**
     * Frees the downloaded map data, so the next map starts with an empty area.
     */
    public final void cleanup() {
        // New empty objects replace the old ones, so the next map downloads its area again.
        this.mapData = new LayerRegistry();
        this.loadedArea = new GeodesicBoundingBox();
        System.gc();
    }

    public static int getMode() {
        return mode;
    }

    public static byte getNavigationMode() {
        return navigationMode;
    }

    public static void setNavigationMode(byte newMode) {
        navigationMode = newMode;
    }

    /**
     * The route settings: the destination chosen so far and Go, which routes to it from the GPS
     * position.
     */
    public final Form getRouteSettingsScreen() {
        if (this.routeSettingsScreen == null) {
            this.routeSettingsScreen = new Form(label("LBL_NAVIGATION"));
            this.destinationItem = new StringItem(label("LBL_DESTINATION"), "");
            this.routeSettingsScreen.append(this.destinationItem);
            this.departureItem = new StringItem(label("LBL_DEPARTURE"), "");
            this.routeSettingsScreen.append(this.departureItem);
            this.routeSettingsScreen.addCommand(this.addressCommand);
            this.routeSettingsScreen.addCommand(this.departureCommand);
            this.routeSettingsScreen.addCommand(this.goCommand);
            this.routeSettingsScreen.addCommand(this.poiCommand);
            this.routeSettingsScreen.addCommand(this.filesCommand);
            this.routeSettingsScreen.addCommand(this.backCommand);
            this.routeSettingsScreen.addCommand(this.helpCommand);
            this.routeSettingsScreen.setCommandListener(this);
        }
        // The texts are refreshed on every call, even when the form is reused.
        this.destinationItem.setText(state.destination == null ? label("MSG_NO_DESTINATION") : formatLocation(state.destination));
        this.departureItem.setText(state.departure == null ? "" : formatLocation(state.departure));
        return this.routeSettingsScreen;
    }

    /**
     * Starts a route to point, or from it when from is set, to the destination chosen before.
     * Without a destination the route settings are shown; a route from the GPS position waits
     * for a fix first.
     */
    public final void startRoute(GeoPoint point, boolean from) {
        // A null point clears the destination (or departure), and the route settings are then
        // shown.
        if (from) {
            state.departure = point;
        } else {
            state.destination = point;
        }
        if (state.destination == null) {
            this.display.setCurrent(this.getRouteSettingsScreen());
        } else if (state.departure != null) {
            GpsFix start = new GpsFix();
            start.setFrom(state.departure);
            this.route(start);
        } else if (this.gpsManager != null && this.gpsManager.state == 0 && this.gpsManager.getPosition() != null) {
            this.route(new GpsFix(this.gpsManager.getPosition()));
        } else {
            // Mode 0 makes waitForFix go on with resumeWithPosition.
            mode = 0;
            this.waitForFix(this.getRouteSettingsScreen());
        }
    }

    /**
     * Asks the server for the route from start to the destination and starts its guidance.
     */
    private void route(GpsFix start) {
        Vector stops = new Vector();
        // The route has one stop, the destination.
        stops.addElement(state.destination);
        // The departure is cleared and Navigation mode left. The next route starts from the GPS
        // unless a departure is chosen again.
        state.departure = null;
        state.navigation.mode = 0;
        new RouteCalculator(new RouteSummary(), true, this, false, 0, false, start, false, stops, false, 0, false, null);
    }

    // ------------------------------------------------------------------ POI search

    public final Form getPoiForm() {
        if (this.poiForm == null) {
            this.poiForm = new Form(label("LBL_POI_LONG"));
            // The POI name can be at most 120 characters.
            this.queryField = new TextField(label("LBL_NAME"), "", 120, TextField.ANY);
            this.poiForm.append(this.queryField);
            this.poiForm.addCommand(this.searchCommand);
            this.poiForm.addCommand(this.backCommand);
            this.poiForm.addCommand(this.helpCommand);
            this.poiForm.setCommandListener(this);
        }
        return this.poiForm;
    }

    public final TextField getQueryField() {
        // Builds the form if it does not exist yet, so the field is never null.
        this.getPoiForm();
        return this.queryField;
    }

    public final Command getSelectCommand() {
        return this.selectCommand;
    }

    /**
     * The sub-categories of the chosen category.
     */
    public final Screen getCategoryScreen() {
        return this.canvas;
    }

    /**
     * The top level of the category tree, one row a category group.
     */
    public final Screen getCountryScreen() {
        return this.countryScreen;
    }

    private Screen createList(String title) {
        Screen list = new Screen(this.display);
        list.setTitle(title);
        list.addCommand(this.selectCommand);
        list.addCommand(this.backCommand);
        list.addCommand(this.helpCommand);
        list.setCommandListener(this);
        return list;
    }

    public final CommandMenu getResultScreen() {
        if (this.resultScreen == null) {
            this.resultScreen = new CommandMenu(this.display, this.selectCommand, this.backCommand, this.helpCommand, this);
        }
        return this.resultScreen;
    }

    /**
     * The menu of one POI (Go to, Map around, Call, Web links, Details), filled by PoiScreen.
     */
    public final MenuItem getPoiMenu() {
        if (this.poiMenu == null) {
            this.poiMenu = new MenuItem();
            this.poiMenu.addCommand(this.selectCommand);
            this.poiMenu.addCommand(this.backCommand);
            this.poiMenu.setCommandListener(this);
        }
        return this.poiMenu;
    }

    /**
     * Lists the category groups for a search around centre.
     */
    private void startPoiSearch(GeoPoint centre) {
        PostalAddress around = new PostalAddress();
        around.location = centre;
        around.countryCode = AppSettings.getInstance().getCountry();
        // Set before the search screen is created. useAddress then replaces it with the full
        // address.
        PoiSearchScreen.currentPoi = around;
        this.poiSearch = new PoiSearchScreen(this);
        Screen list = this.getCountryScreen();
        // Row i is group i. Element 0 of each group is the Snapshot whose value is the row text.
        list.clear();
        CategoryList groups = AppSettings.getInstance().getCategories();
        for (int i = 0; i < groups.size(); i++) {
            list.append(((Snapshot) ((PoiCategoryIndex) groups.elementAt(i)).elementAt(0)).value);
        }
        this.display.setCurrent(list);
    }

    /**
     * Opens the menu of the POI at index of the result list.
     */
    public final void selectPoi(int index) {
        // Uses the search made by the last startPoiSearch, and resultScreen, which must already
        // exist.
        this.poiListener = new PoiScreen(this, this.poiSearch.getPoi(index), this.resultScreen.getTitle(), this.poiSearch.category);
    }

    // ------------------------------------------------------------------ contacts and my files

    /**
     * Shows the contact picked in the contact search.
     */
    public final void showContact(String name) {
        if (this.contactForm == null) {
            this.contactForm = new Form(label("LBL_CONTACT"));
            this.contactForm.addCommand(this.callCommand);
            this.contactForm.addCommand(this.backCommand);
            this.contactForm.addCommand(this.helpCommand);
            this.contactForm.setCommandListener(this);
        }
        // The one form is reused, so the previous contact's rows are removed first.
        this.contactForm.deleteAll();
        this.contactForm.append(new StringItem(label("LBL_CONTACT"), name));
        this.contact = new Section();
        this.contact.name = name;
        try {
            Enumeration items = this.contactScreen.contactList.items();
            while (items.hasMoreElements()) {
                Contact entry = (Contact) items.nextElement();
                // Only the given name of the first NAME value is compared, and the first contact
                // that matches is used.
                if (entry.countValues(Contact.NAME) > 0 && name.equals(entry.getStringArray(Contact.NAME, 0)[Contact.NAME_GIVEN])) {
                    for (int i = 0; i < entry.countValues(Contact.TEL); i++) {
                        // Each number becomes a note. The Call command is offered only when notes
                        // exist.
                        this.contact.addNote(null, entry.getString(Contact.TEL, i));
                        this.contactForm.append(new StringItem(null, entry.getString(Contact.TEL, i)));
                    }
                    break;
                }
            }
        } catch (PIMException e) {
            e.printStackTrace();
        }
        this.display.setCurrent(this.contactForm);
    }

    /**
     * My files: the recent destinations, then the saved places. Picking one routes to it.
     */
    public final MenuItem createMenu(String title) {
        if (this.filesMenu == null) {
            this.filesMenu = new MenuItem();
            this.filesMenu.addCommand(this.selectCommand);
            this.filesMenu.addCommand(this.backCommand);
            this.filesMenu.setCommandListener(this);
        }
        this.filesMenu.setTitle(title);
        this.filesMenu.clear();
        // filesPoints runs parallel to the menu rows, recent destinations first and then places.
        // The row index is the index in filesPoints.
        this.filesPoints = new Vector();
        Vector recent = new RecentRecords(RecordStoreManager.PREVIOUS_ADDRESSES_KEY).getRecords();
        for (int i = 0; i < recent.size(); i++) {
            RouteStop stop = (RouteStop) recent.elementAt(i);
            this.filesMenu.append(stop.title, GraphicsAssets.menuNavigation);
            this.filesPoints.addElement(stop.region);
        }
        Vector places = new RecordStoreRepository("Places").loadRecords();
        for (int i = 0; i < places.size(); i++) {
            PlaceRecord place = (PlaceRecord) places.elementAt(i);
            this.filesMenu.append(place.name, GraphicsAssets.menuMyFiles);
            this.filesPoints.addElement(place.frame);
        }
        return this.filesMenu;
    }

    // ------------------------------------------------------------------ address search

    /**
     * The address form for a purpose (0 destination, 1 departure, 2 map around, 3 POI search),
     * showing what was typed for it last time.
     */
    private void openAddress(int purpose) {
        if (this.addressForm == null) {
            this.addressForm = new Form("");
            String[] names = {"LBL_ADDRESS", "LBL_HOUSE_NUMBER", "LBL_STREET", "LBL_CITY", "LBL_COUNTRY"};
            this.addressFields = new TextField[names.length];
            for (int i = 0; i < names.length; i++) {
                // Short enough for the fields' record (RecentRecords reads 400 bytes of it).
                this.addressFields[i] = new TextField(label(names[i]), "", i == 0 ? 100 : 40, TextField.ANY);
                this.addressForm.append(this.addressFields[i]);
            }
            this.addressForm.addCommand(this.searchCommand);
            this.addressForm.addCommand(this.backCommand);
            this.addressForm.addCommand(this.helpCommand);
            this.addressForm.setCommandListener(this);
        }
        // purpose must be 0 to 3. The title and store keys are read by this index.
        this.addressPurpose = purpose;
        this.addressForm.setTitle(label(new String[] {"LBL_DESTINATION", "LBL_DEPARTURE", "LBL_MAP_AROUND", "LBL_POI_SEARCH"}[purpose]));
        PostalAddress fields = new RecentRecords(addressKeys()[purpose]).loadProfile();
        // The free-text line is stored in the city of its own PostalAddress.
        PostalAddress line = new RecentRecords(addressKeys()[purpose + 4]).loadProfile();
        if (fields == null) {
            fields = new PostalAddress();
            fields.countryCode = AppSettings.getInstance().getCountry();
        }
        // The free-text line's country wins when that line is not empty.
        String country = line != null && line.city.length() > 0 ? line.countryCode : fields.countryCode;
        // Field 1, the house number, is kept in PostalAddress.name.
        String[] values = {line == null ? "" : line.city, fields.name, fields.street, fields.city, getCountryName(country)};
        for (int i = 0; i < values.length; i++) {
            this.addressFields[i].setString(values[i]);
        }
        this.display.setCurrent(this.addressForm);
    }

    /**
     * The stores of the last address typed: the fields of each purpose, then its free-text line.
     */
    private static String[] addressKeys() {
        return new String[] {RecordStoreManager.DESTINATION_ADDRESS_KEY, RecordStoreManager.DEPARTURE_ADDRESS_KEY,
            RecordStoreManager.MAP_AROUND_ADDRESS_KEY, RecordStoreManager.POI_ADDRESS_KEY,
            RecordStoreManager.DESTINATION_FREEFORM_ADDRESS_KEY, RecordStoreManager.DEPARTURE_FREEFORM_ADDRESS_KEY,
            RecordStoreManager.MAP_AROUND_FREE_FORM_KEY, RecordStoreManager.POI_ADDRESS_FREE_FORM_KEY};
    }

    /**
     * Keeps what the form holds for its purpose, then asks the server for the free-text line when
     * it is filled in, else for the fields. The country is typed as a name in English or French.
     */
    private void searchAddress() {
        PostalAddress typed = new PostalAddress();
        typed.name = this.addressFields[1].getString().trim();
        typed.street = this.addressFields[2].getString().trim();
        typed.city = this.addressFields[3].getString().trim();
        // The country name typed is turned into a code by CountryTable.
        typed.countryCode = CountryTable.getInstance().getCountryCode(this.addressFields[4].getString().trim());
        PostalAddress line = new PostalAddress();
        line.city = this.addressFields[0].getString().trim();
        line.countryCode = typed.countryCode;
        new RecentRecords(addressKeys()[this.addressPurpose]).saveProfile(typed, false);
        new RecentRecords(addressKeys()[this.addressPurpose + 4]).saveProfile(line, true);
        final Vector found = new Vector();
        RouteQuerier querier = RouteQuerier.getInstance(this.display, false);
        // The query fills found; onStart then shows what it holds.
        RouteQuerier.setProgressListener(new Listener() {
            public void onStart() {
                MainMidlet.this.showAddresses(found);
            }

            public void onStop() {
            }

            public void onReset() {
            }

            public void onUpdate(int itemIndex, int value) {
            }
        });
        // A non-empty free-text line is searched on its own, and the fields are ignored.
        querier.startQuery(line.city.length() > 0 ? querier.getQueryFactory().buildWithPair(found, line.city, line.countryCode)
            : querier.getQueryFactory().buildWithContext(found, typed));
    }

    /**
     * The server's answer: none is reported over the form, one is used at once, several are
     * listed to pick one.
     */
    private void showAddresses(Vector found) {
        this.addresses = found;
        if (found.size() == 0) {
            // The alert returns to the address form when it closes.
            this.display.setCurrent(new Alert(null, label("MSG_NO_ADDRESS_FOUND"), null, AlertType.INFO), this.addressForm);
        } else if (found.size() == 1) {
            // A single answer is used without showing a list.
            this.useAddress(0);
        } else {
            if (this.addressList == null) {
                this.addressList = this.createList(label("LBL_ADDRESS"));
            }
            this.addressList.clear();
            for (int i = 0; i < found.size(); i++) {
                this.addressList.append(found.elementAt(i).toString());
            }
            this.showScreen(this.addressList);
        }
    }

    /**
     * Uses the address picked as the destination or the departure of the Navigation screen, or as
     * the centre of Map around or of POI search. A destination joins the recent destinations.
     */
    private void useAddress(int index) {
        PostalAddress address = (PostalAddress) this.addresses.elementAt(index);
        String text = address.toString();
        // Purposes 2 and 3 leave the route alone. Only 0 and 1 go back to the route settings.
        if (this.addressPurpose == 2) {
            mode = 4;
            new GpsManager.MapCanvas(address.location, text, this, this.mainMenu);
        } else if (this.addressPurpose == 3) {
            mode = 8;
            this.startPoiSearch(address.location);
            // Replaces the bare centre set by startPoiSearch with the full address found.
            PoiSearchScreen.currentPoi = address;
        } else {
            if (this.addressPurpose == 0) {
                state.destination = address.location;
                // The address text serves as both the title and the name of the recent entry.
                new RecentRecords(RecordStoreManager.PREVIOUS_ADDRESSES_KEY).addRecent(new RouteStop(text, text, address.location, address.countryCode, false));
            } else {
                state.departure = address.location;
            }
            state.navigation.mode = 1;
            this.showScreen(this.getRouteSettingsScreen());
        }
    }

    // ------------------------------------------------------------------ commands

    public final void commandAction(Command command, Displayable displayable) {
        // A list screen may send its own select command rather than this MIDlet's.
        boolean select = command == this.selectCommand || command == Screen.selectCommand;
        // Checked first, so the hint opens help on whichever screen added it.
        if (command == hintCommand) {
            this.showHelp(label("LBL_HELP"), "/help_main_menu.htm");
        } else if (displayable == this.mainMenu) {
            if (command == this.exitCommand) {
                this.exit();
            } else if (command == this.addressCommand) {
                int index = this.mainMenu.selectedIndex;
                // Main menu rows 1 and 2 map to purposes 2 (map around) and 3 (POI search). Every
                // other row maps to 0 (destination).
                this.openAddress(index == 1 ? 2 : index == 2 ? 3 : 0);
            } else if (select) {
                this.openMainMenuItem(this.mainMenu.selectedIndex);
            }
        } else if (displayable == this.routeSettingsScreen) {
            if (command == this.goCommand) {
                this.startRoute(state.destination, false);
            } else if (command == this.poiCommand) {
                this.openMainMenuItem(2);
            } else if (command == this.filesCommand) {
                this.openMainMenuItem(4);
            } else if (command == this.addressCommand) {
                this.openAddress(0);
            } else if (command == this.departureCommand) {
                this.openAddress(1);
            } else if (command == this.helpCommand) {
                this.showHelp(label("LBL_NAVIGATION"), "/help_navigation.htm");
            } else {
                // Back, or any command not handled above, leaves Navigation mode.
                state.navigation.mode = 0;
                this.showMainMenu();
            }
        } else if (displayable == this.countryScreen) {
            // Select on an empty list does nothing.
            if (select && this.countryScreen.size() > 0) {
                this.poiSearch.openCategoryFromPoi();
            } else if (command == this.helpCommand) {
                this.showHelp(label("LBL_POI_CATEGORIES"), "/help_poi_categories.htm");
            } else if (command == this.backCommand) {
                this.leavePoiSearch();
            }
        } else if (displayable == this.canvas) {
            if (select && this.canvas.size() > 0) {
                this.poiSearch.onCategorySelected();
            } else if (command == this.helpCommand) {
                this.showHelp(label("LBL_POI_CATEGORIES"), "/help_poi_categories.htm");
            } else if (command == this.backCommand) {
                this.display.setCurrent(this.poiForm);
            }
        } else if (displayable == this.poiForm) {
            if (command == this.selectCommand) {
                this.poiSearch.listPois();
            } else if (command == this.searchCommand) {
                this.poiSearch.collectFormValues();
                this.poiSearch.searchPois();
            } else if (command == this.helpCommand) {
                this.showHelp(label("LBL_POI_LONG"), "/help_poi_search.htm");
            } else if (command == this.backCommand) {
                this.display.setCurrent(this.countryScreen);
            }
        } else if (displayable == this.resultScreen) {
            if (select && this.resultScreen.size() > 0) {
                this.resultScreen.fire();
            } else if (command == this.helpCommand) {
                this.showHelp(label("LBL_POI_LONG"), this.resultScreen.text);
            } else if (command == this.backCommand) {
                // A result list opened from the main menu goes back to the category groups.
                this.display.setCurrent(this.resultScreen.screen == this.mainMenu ? (Displayable) this.countryScreen : this.resultScreen.screen);
            }
        } else if (displayable == this.poiMenu) {
            if (select && this.poiMenu.size() > 0) {
                this.poiListener.onCommand(this.poiMenu.selectedIndex);
            } else if (command == this.backCommand) {
                this.display.setCurrent(this.resultScreen);
            }
        } else if (displayable == this.filesMenu) {
            // When reached from Navigation (mode not 0), a pick only sets the destination.
            if (select && this.filesMenu.size() > 0 && state.navigation.mode != 0) {
                state.destination = (GeoPoint) this.filesPoints.elementAt(this.filesMenu.selectedIndex);
                this.display.setCurrent(this.getRouteSettingsScreen());
            } else if (select && this.filesMenu.size() > 0) {
                this.startRoute((GeoPoint) this.filesPoints.elementAt(this.filesMenu.selectedIndex), false);
            } else if (command == this.backCommand) {
                this.showMainMenu();
            }
        } else if (displayable == this.addressForm) {
            if (command == this.searchCommand) {
                this.searchAddress();
            } else if (command == this.helpCommand) {
                this.showHelp(label("LBL_ADDRESS"), "/help_navigation.htm");
            } else {
                // Back goes to the route settings for purposes 0 and 1, and to the main menu for 2
                // and 3.
                this.display.setCurrent(this.addressPurpose < 2 ? (Displayable) this.getRouteSettingsScreen() : this.mainMenu);
            }
        } else if (displayable == this.addressList) {
            if (select && this.addressList.size() > 0) {
                this.useAddress(this.addressList.selectedIndex);
            } else if (command == this.helpCommand) {
                this.showHelp(label("LBL_ADDRESS"), "/help_navigation.htm");
            } else if (command == this.backCommand) {
                this.display.setCurrent(this.addressForm);
            }
        } else if (displayable == this.contactForm) {
            // Call with no numbers falls to the last branch and returns to the main menu.
            if (command == this.callCommand && this.contact.notes != null) {
                this.display.setCurrent(new ItemListScreen((byte) 1, this, this.contact.name + " - " + label("LBL_CALL"), this.contact.notes));
            } else if (command == this.helpCommand) {
                this.showHelp(label("LBL_CONTACT"), "/help_contact_details.htm");
            } else {
                this.showMainMenu();
            }
        }
    }

    private void leavePoiSearch() {
        if (mode == 16) {
            this.display.setCurrent(this.createMenu(label("LBL_MY_FILES")));
        } else {
            this.showMainMenu();
        }
    }

    // ------------------------------------------------------------------ icons

    public final Image getGoToIcon() {
        return GraphicsAssets.menuGoTo;
    }

    public final Image getGoFromIcon() {
        return GraphicsAssets.menuGoFrom;
    }

    public final Image getMapIcon() {
        return GraphicsAssets.menuMapAround;
    }

    public final Image getCallIcon() {
        return GraphicsAssets.menuCall;
    }

    public final Image getWebIcon() {
        return GraphicsAssets.menuWeb;
    }

    public final Image getDetailsIcon() {
        return GraphicsAssets.menuDetails;
    }

    public final Image getDetailsAltIcon() {
        return GraphicsAssets.menuDetailsAlt;
    }

    public final Image getTrafficIcon() {
        return GraphicsAssets.menuTraffic;
    }

    public final Image getRefreshIcon() {
        return GraphicsAssets.menuRefresh;
    }

    public final Image getWalkIcon() {
        return GraphicsAssets.menuWalk;
    }

    // ------------------------------------------------------------------ formatting

    /**
     * The largest of the large, medium and small font of font's face and style in which text fits
     * width pixels; the small one when none does.
     */
    public static Font fitFont(Font font, String text, int width) {
        int[] sizes = {Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL};
        Font fitted = font;
        // If no size fits, the loop ends on the small font.
        for (int i = 0; i < sizes.length; i++) {
            fitted = Font.getFont(font.getFace(), font.getStyle(), sizes[i]);
            if (fitted.stringWidth(text) <= width) {
                break;
            }
        }
        return fitted;
    }

    /**
     * Metres as "850 m" / "12.3 km", or in imperial units "930 yd" / "7.6 mi".
     */
    public static String formatDistance(int meters) {
        if (unitSystem == UNITS_IMPERIAL) {
            // 1000 yd or more is shown in miles.
            int yards = Distance.toYards(meters);
            if (yards < 1000) {
                return yards + " yd";
            }
            // Scaled by 10 so tenths() can read the result as tenths. meters must stay below
            // 214748365 for meters * 10 to fit an int.
            return tenths(Distance.toMiles(meters * 10)) + " mi";
        }
        if (meters < 1000) {
            return meters + " m";
        }
        // Tenths are cut, not rounded: 12345 m gives 123, shown as "12.3 km"; 1299 m gives "1.2
        // km".
        return tenths(meters / 100) + " km";
    }

    private static String tenths(int value) {
        // value must not be negative: -12 gives "-1.-2".
        return (value / 10) + "." + (value % 10);
    }

    /**
     * The length of a scale bar: "200 m" / "2 km", or "300 yd" / "2 mi".
     */
    public static String formatScale(int meters) {
        if (unitSystem == UNITS_IMPERIAL) {
            int miles = Distance.toMiles(meters);
            // Exactly 1 mile fails miles > 1, so it is shown in yards.
            return miles > 1 ? miles + " mi" : Distance.toYards(meters) + " yd";
        }
        // Kilometres are cut down: 1500 m shows as "1 km".
        return meters >= 1000 ? (meters / 1000) + " km" : meters + " m";
    }

    /**
     * Seconds as "1 h 05 min" or "12 min".
     */
    public static String formatDuration(long seconds) {
        // The +30 rounds to the nearest minute: 89 s gives 1 min, 90 s gives 2 min, and 3900 s
        // gives "1 h 05 min".
        long minutes = (seconds + 30) / 60;
        if (minutes < 60) {
            return minutes + " min";
        }
        long rest = minutes % 60;
        return (minutes / 60) + " h " + (rest < 10 ? "0" : "") + rest + " min";
    }

    public static String formatLocation(GeoPoint point) {
        return point.formatLatitude() + " " + point.formatLongitude();
    }

    /**
     * Replaces {0}, {1}... in pattern by the texts of args.
     */
    public static String format(String pattern, Object[] args) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < pattern.length()) {
            char ch = pattern.charAt(i);
            int close = pattern.indexOf('}', i);
            // "{}" and a '{' with no later '}' are copied as they are. A non-numeric "{x}" throws
            // NumberFormatException.
            if (ch == '{' && close > i + 1) {
                int n = Integer.parseInt(pattern.substring(i + 1, close));
                // An index past the end of args gives an empty text. For example, "{0} of {1}"
                // with "3", "5" gives "3 of 5".
                out.append(n < args.length ? String.valueOf(args[n]) : "");
                i = close + 1;
            } else {
                out.append(ch);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * The English name of a country code, or the code itself when the table does not know it.
     */
    public static String getCountryName(String code) {
        Token country = new Token(code);
        // The code is found only if Token.equals matches a Token built from the bare code.
        int index = countries.indexOf(country);
        return index >= 0 ? ((Token) countries.elementAt(index)).label : code;
    }
}
