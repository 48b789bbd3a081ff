/*
 * Holds the application's settings in one lazily created instance, and loads the resources they
 * depend on. The constructor loads countries, the category tree, graphics, both chart networks and
 * the sound-duration table, and measures the screen. It then checks the stored version and reads
 * the saved configuration. The configuration is one record in the RMS store "Configuration".
 * save() writes it and loadConfiguration() reads it back field by field, so the two must keep the
 * same order. Category selections live in a name-to-state table (0 selected, 1 not) that
 * getCategories applies to the category tree and save persists. Each reset method restores a group
 * of defaults and saves at once.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class AppSettings {
    /**
     * Both texts come from MainMidlet.labels when the class initializes, so the labels must be
     * loaded before AppSettings is first touched.
     */
    public static final String aboutText;
    public static final String appName;
    public static boolean audioOn;
    public static String serviceUrl;
    /**
     * An empty string means "none"; the getters below turn it into null.
     */
    private String tripName;
    private String stopName;
    private String placeName;
    /**
     * Digits between the fixed prefix and suffix of getClientCode; starts as "0" and is saved as a
     * length followed by UTF-16 chars.
     */
    public String clientCode;
    public AudioPlayer audioPlayer;
    public static final Token defaultCountry;
    public String language;
    /**
     * Created by getInstance on its first call and never replaced.
     */
    private static AppSettings instance;
    /**
     * Loaded by the constructor and kept for the whole run; getGraphicalChart and getPictoChart
     * hand out this one shared Network.
     */
    public Network graphicalChart;
    public Network pictoChart;
    /**
     * Measured once in the constructor from a full-screen Canvas.
     */
    public int screenWidth;
    public int screenHeight;
    public boolean showHints;
    public boolean hideLabels;
    private boolean fastMode;
    private boolean advancedMode;
    public boolean hasOptions;
    public TurnInstructionBuilder soundTable;
    /**
     * Maps a category name to the String form of its state: "0" selected, "1" not; filled from the
     * saved record or by loadCategoryStates.
     */
    private Hashtable categoryStates;
    /**
     * Static, but saved and loaded with the instance fields; must stay non-null because save
     * writes its length.
     */
    public static String defaultSearch;
    public boolean online;
    public static String lastLocation;
    public int displayMode;
    public int zoomLevel;
    public boolean showTraffic;
    public boolean showLandmarks;
    public int routeOption;
    public boolean avoidTolls;
    public int units;
    public int sortOrder;
    public boolean autoLocate;
    public boolean voiceGuidance;
    public boolean nightMode;
    private int historyCount;
    public int volume;
    public boolean keepScreenOn;
    private int fontSize;
    /**
     * Index into MainMidlet.countries; an index outside the list makes getCountry fall back to
     * defaultCountry.
     */
    private int countryIndex;
    public int mapStyle;
    /**
     * Radius kept by commitSearchRadius; searchRadius below is the working value set by
     * setSearchRadius.
     */
    public int savedSearchRadius;
    private int searchRadius;
    /** GPS source: 0 the JSR-179 location provider, 1 the NMEA stream of gpsUrl, 2 the comm:AT5 port. */
    public int gpsSource;
    /** Whether GpsManager.stopListening gives the JSR-179 provider back its listener. */
    public boolean restoreProvider;
    /** URL of the Bluetooth GPS chosen last; "" when none. Saved with the configuration. */
    public static String gpsUrl;
    /** Set once the server registered this client, with the id it gave. Both are saved. */
    public boolean autoRegistered;
    public String registrationId;
    /** Whether the account page offers the offers list. */
    public static boolean offersEnabled;
    /** Guidance map drawn over the whole screen. */
    public boolean largeMap;
    /** Whether the route map shows the overview first. */
    public boolean showOverview;
    /** What the guidance map shows for the arrival: 1 the time left, else the clock time. */
    public int etaMode;
    /** What the directions list shows for each instruction: 1 the time to it, else its clock time. */
    public int timeFormat;
    /** Whether a route rebuilt after a failed query starts from the fix of the one it replaces. */
    public boolean keepFix;
    /** Size of the pages that text screens (TextPage) render: width of the text, height of a page. */
    public int textWidth;
    public int imageHeight;

    /**
     * Marks every enabled category as not selected (state "1"), overwriting stored states; the
     * reset methods call it before they save.
     */
    private void loadCategoryStates() {
        Vector vector = this.getCategories();
        for (int i = 0; i < vector.size(); ++i) {
            PoiCategoryIndex category = (PoiCategoryIndex)vector.elementAt(i);
            String key = category.getName();
            this.categoryStates.put(key, String.valueOf(1));
        }

    }

    /**
     * Copies the enabled categories from the category tree and sets each one's selected flag from
     * categoryStates. A stored "0" gives true and any other number gives false. A category with no
     * stored state keeps its flag, and nothing is touched while the table is empty. parseInt
     * cannot fail here, because every writer of categoryStates stores String.valueOf of an int.
     */
    public final CategoryList getCategories() {
        CategoryList categories;
        if ((categories = MainMidlet.categoryTree.copyTrimmed(SearchFlags.ENABLED)).size() == 0) {
            categories = MainMidlet.categoryTree.copyTrimmed(SearchFlags.ENABLED);
        }

        for (int i = 0; i < categories.size(); ++i) {
            if (!this.categoryStates.isEmpty()) {
                PoiCategoryIndex category = (PoiCategoryIndex)categories.elementAt(i);
                if (this.categoryStates.containsKey(category.getName())) {
                    int state;
                    PoiCategoryIndex target;
                    boolean selected;
                    // a stored state of 0 marks the category as selected
                    if ((state = Integer.parseInt((String)this.categoryStates.get(category.getName()))) == 0) {
                        target = category;
                        selected = true;
                    } else {
                        target = category;
                        selected = false;
                    }

                    target.selected = selected;
                }

                categories.setElementAt(category, i);
            }
        }

        return categories;
    }

    /**
     * Code of the country chosen in the settings.
     */
    public final String getCountry() {
        // Example: with countryIndex -1, which indexOf gives in resetDefaults when defaultCountry
        // is not in the list, this returns defaultCountry's key.
        return this.countryIndex >= 0 && this.countryIndex < MainMidlet.countries.size() ? ((Token) MainMidlet.countries.elementAt(this.countryIndex)).key : defaultCountry.key;
    }

    /**
     * Version of the map and category data this client reads.
     */
    public final String getMapVersion() {
        return "3.1.9";
    }

    /**
     * The route options sent with a query: the route option number, then 1 when tolls are avoided.
     */
    public final String getOptions() {
        // Example: routeOption 2 with tolls avoided gives "2,1".
        return this.routeOption + "," + (this.avoidTolls ? 1 : 0);
    }

    /**
     * What the map draws, as bits: RENDER_TRAFFIC, RENDER_LANDMARKS, RENDER_NO_LABELS, RENDER_NIGHT.
     */
    public final int getRenderOptions() {
        // Example: traffic and night mode on, the rest off, gives 1 | 8 = 9.
        return (this.showTraffic ? RENDER_TRAFFIC : 0) | (this.showLandmarks ? RENDER_LANDMARKS : 0) | (this.hideLabels ? RENDER_NO_LABELS : 0) | (this.nightMode ? RENDER_NIGHT : 0);
    }

    /**
     * Each flag is a distinct bit, so getRenderOptions can OR them together and a reader can test
     * each one with &.
     */
    public static final int RENDER_TRAFFIC = 1;
    public static final int RENDER_LANDMARKS = 2;
    public static final int RENDER_NO_LABELS = 4;
    public static final int RENDER_NIGHT = 8;

    /**
     * Unlike getCategories, this copies every category and applies no stored selection.
     */
    public static CategoryList getAllCategories() {
        return MainMidlet.categoryTree.copyTrimmed(SearchFlags.ALL);
    }

    /**
     * The selections array must be at least as long as the category list. This only changes the
     * table in memory; nothing is stored until save() runs.
     */
    public final void saveCategorySelection(CategoryList categories, boolean[] selections) {
        for (int i = 0; i < categories.size(); ++i) {
            String key = ((PoiCategoryIndex)categories.elementAt(i)).getName();
            categories.elementAt(i);
            if (selections[i]) {
                this.categoryStates.put(key, String.valueOf(0));
            } else {
                this.categoryStates.put(key, String.valueOf(1));
            }
        }

    }

    /**
     * synchronized so the heavy constructor runs once. If the constructor throws, for example
     * because a chart fails to load, instance stays null and the next call tries again.
     */
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }

        return instance;
    }

    public static String getServiceUrl() {
        return serviceUrl;
    }

    public static String getVersion() {
        return "1.4.1";
    }

    public final String getClientCode() {
        // Example: clientCode "0" gives "3841-0-00000".
        return "3841-" + this.clientCode + "-00000";
    }

    public final String getTripName() {
        return this.tripName.equals("") ? null : this.tripName;
    }

    public final String getStopName() {
        return this.stopName.equals("") ? null : this.stopName;
    }

    public final String getPlaceName() {
        return this.placeName.equals("") ? null : this.placeName;
    }

    /**
     * Plays a sample at once so the user hears the new level; the volume is not saved here.
     */
    public final void setVolume(int volume) {
        this.volume = volume;
        this.audioPlayer.playSound("Ding.amr", false);
    }

    /**
     * Every caller receives the same Network, whose state is overwritten on each call, so it holds
     * the last EdgeStore passed in.
     */
    public final Network getGraphicalChart(EdgeStore state) {
        if (null == this.graphicalChart) {
            this.loadGraphicalChart();
        }

        this.graphicalChart.state = state;
        return this.graphicalChart;
    }

    public final Network getPictoChart(EdgeStore state) {
        if (null == this.pictoChart) {
            this.loadPictoChart();
        }

        this.pictoChart.state = state;
        return this.pictoChart;
    }

    /**
     * An IOException from the constructor is only logged. The field then stays null, and the check
     * below turns that, or a false result from load(), into an IllegalStateException.
     */
    private void loadGraphicalChart() {
        try {
            this.graphicalChart = new Network("/" + "complete" + ".bin", null);
        } catch (IOException e) {
            System.out.println("NO GRAPHICAL CHART LOADED");
        }

        boolean loaded;
        if (this.graphicalChart == null || !(loaded = this.graphicalChart.load())) {
            throw new IllegalStateException("Can not load graphical chart : " + "/" + "complete" + ".bin");
        }
    }

    /**
     * Same failure rules as loadGraphicalChart, for the resource "/completePicto.bin".
     */
    private void loadPictoChart() {
        try {
            this.pictoChart = new Network("/" + "completePicto" + ".bin", null);
        } catch (IOException e) {
            System.out.println("NO GRAPHICAL CHART PICTO LOADED");
        }

        boolean loaded;
        if (this.pictoChart != null && (loaded = this.pictoChart.load())) {
            return;
        }

        throw new IllegalStateException("Can not load graphical chart picto : " + "/" + "completePicto" + ".bin");
    }

    /**
     * The order matters. Countries must load before loadConfiguration, whose resetDefaults looks
     * up defaultCountry among them, and the category tree before loadCategoryStates. checkVersion
     * runs before loadConfiguration, so any reset of the store registry happens before the
     * configuration record is verified.
     */
    private AppSettings() {
        this.tripName = "";
        this.stopName = "";
        this.placeName = "";
        this.clientCode = new String("0");
        this.audioPlayer = new AudioPlayer("/");
        this.language = "EN";
        this.screenWidth = 0;
        this.screenHeight = 0;
        this.showHints = true;
        this.hideLabels = false;
        this.categoryStates = new Hashtable();
        this.online = false;
        this.units = 1;
        this.voiceGuidance = false;
        this.nightMode = false;
        // Defaults to reading the NMEA stream of gpsUrl.
        this.gpsSource = 1;
        this.registrationId = "";
        this.keepFix = true;
        System.out.println("Start configuration");
        MainMidlet.dataLoader.loadCountries();
        System.out.println("Coutry loaded");
        MainMidlet.dataLoader.loadCategoryTree();
        System.out.println("CategoryTree loaded");
        GraphicsAssets.loadAll();
        System.out.println("BitmapResource loaded");
        // Loading both charts here makes a missing chart resource fail the first getInstance call.
        this.loadGraphicalChart();
        this.loadPictoChart();
        PVector durations = new PVector();
        Object unusedEntry = null;

        try {
            // Each line of the resource is split at its first ';' into {name, value}, for example
            // "x;120" gives {"x","120"}; '\r' is dropped and '\n' ends a line. A last line without
            // '\n' is not added. A line without ';' makes substring throw, and the catch ends
            // reading but keeps earlier entries. A missing resource leaves the table empty.
            InputStreamReader reader = new InputStreamReader(AudioPlayer.class.getResourceAsStream("/sounds-durations.txt"));
            StringBuffer buffer = (new StringBuffer("")).append("");

            while (true) {
                char c;
                // end of stream: read() returns -1, which the char cast turns into 0xFFFF
                if ((c = (char)reader.read()) == 65535) {
                    break;
                }

                if (c != '\r') {
                    if (c == '\n') {
                        String line;
                        int valueStart = (line = buffer.toString()).indexOf(";") + 1;
                        durations.add(new String[]{line.substring(0, line.indexOf(";")), line.substring(valueStart)});
                        buffer = (new StringBuffer("")).append("");
                        // Stops at the end of a line once no more input is ready, without waiting
                        // for the stream to end.
                        if (!reader.ready()) {
                            break;
                        }
                    } else {
                        buffer.append(c);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The loop fills this array from the vector so TurnInstructionBuilder receives a plain
        // table.
        String[][] durationTable = new String[durations.size][];

        for (int i = 0; i < durations.size; ++i) {
            durationTable[i] = (String[])durations.get(i);
        }

        this.soundTable = new TurnInstructionBuilder(durationTable);
        this.audioPlayer.mimeType = "audio/amr";
        // A new Canvas reports the usable screen size; MenuItem is used only for that.
        Canvas canvas = new MenuItem();
        this.screenWidth = canvas.getWidth();
        this.screenHeight = canvas.getHeight();
        // Text pages are 10 pixels narrower than the screen.
        this.textWidth = this.screenWidth - 10;
        this.imageHeight = this.screenHeight;
        Font titleFont = MainMidlet.fitFont(Font.getFont(Font.getDefaultFont().getFace(), 1, 16), "Title", this.screenWidth - 50);
        int titleHeight = titleFont.getHeight();
        this.checkVersion();
        System.out.println("Start getting recordStore");
        this.loadConfiguration();
        System.out.println("recordStore loaded");
    }

    /**
     * The match is exact and case-sensitive. Any exception from listing the stores counts as
     * "absent", which makes the callers fall back to defaults.
     */
    private static boolean recordStoreExists(String name) {
        String[] names;
        try {
            if ((names = RecordStore.listRecordStores()) == null) {
                return false;
            }

            for (int i = 0; i < names.length; ++i) {
                if (name.compareTo(names[i]) == 0) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
    }

    /**
     * The "Version" store holds one record of two UTF strings, a version and a locale. A missing
     * store, an unreadable record or a version other than "1.2.40" makes a full reset. A locale
     * other than "en_GB" clears only the preference store. In each case the current pair is
     * written back.
     */
    private void checkVersion() {
        String storedVersion = null;
        String storedLocale = null;
        String storeName = "Version";
        if (!recordStoreExists("Version")) {
            resetConfiguration();
            writeVersion();
        } else {
            try {
                RecordStore store = RecordStore.openRecordStore(storeName, true);
                byte[] data = new byte[512];
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream input = new DataInputStream(byteStream);
                int recordId = 0;
                RecordEnumeration records;
                if ((records = store.enumerateRecords(null, null, false)).hasNextElement()) {
                    recordId = records.nextRecordId();
                }

                // When the store has no record, recordId stays 0, getRecord throws, and both
                // strings stay null, so both resets below run. The same happens if the record is
                // larger than the 512-byte buffer.
                store.getRecord(recordId, data, 0);
                storedVersion = input.readUTF();
                storedLocale = input.readUTF();
                store.closeRecordStore();
            } catch (Exception e) {
                System.out.println(e.toString());
            }

            if (storedVersion == null || !storedVersion.equals("1.2.40")) {
                resetConfiguration();
                writeVersion();
            }

            if (storedLocale == null || !"en_GB".equals(storedLocale)) {
                PreferenceStore.saveGlobalValue((byte)0);
                PreferenceStore.clearList();
                writeVersion();
            }
        }

    }

    /**
     * Overwrites the first record if there is one and adds one otherwise, so the store keeps a
     * single version record.
     */
    private static void writeVersion() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            RecordStore store = RecordStore.openRecordStore("Version", true);
            int recordId = 0;
            RecordEnumeration records;
            if ((records = store.enumerateRecords(null, null, false)).hasNextElement()) {
                recordId = records.nextRecordId();
            }

            output.writeUTF("1.2.40");
            output.writeUTF("en_GB");
            if (store.getNumRecords() > 0) {
                store.setRecord(recordId, byteStream.toByteArray(), 0, byteStream.size());
            } else {
                store.addRecord(byteStream.toByteArray(), 0, byteStream.size());
            }

            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.toString());
        }

    }

    /**
     * Clears the preference store, resets every checksum in the store registry, and deletes the
     * store named by RecordStoreManager.INPUT_STREAM_KEY.
     */
    private static void resetConfiguration() {
        PreferenceStore.saveGlobalValue((byte)0);
        PreferenceStore.clearList();
        MainMidlet.storeRegistry.checksums.resetAll();
        RecordStoreManager.deleteStore(RecordStoreManager.INPUT_STREAM_KEY);
    }

    /**
     * Deletes every record but keeps the store; opening with create true makes an empty store if
     * none exists.
     */
    private static void deleteRecordStore(String name) {
        try {
            RecordStore store;
            for (RecordEnumeration records = (store = RecordStore.openRecordStore(name, true)).enumerateRecords(null, null, false); records.hasNextElement(); store.deleteRecord(records.nextRecordId())) {
                ;
            }

            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.toString());
        }

    }

    /**
     * There are three cases. If there is no store, defaults are set and saved. If the registry
     * fails to verify the store, its records are deleted and defaults saved. Otherwise the first
     * record is read in save()'s order. The buffer is zero-filled, so fields past the end of a
     * shorter record read as 0, false or "". For example, a record ending before registrationId
     * leaves registrationId and gpsUrl as "". A record over 65530 bytes makes getRecord throw, and
     * the fields keep their earlier values.
     */
    public final void loadConfiguration() {
        String storeName = "Configuration";
        if (!recordStoreExists("Configuration")) {
            this.resetDefaults();
        } else if (!MainMidlet.storeRegistry.verify(storeName)) {
            deleteRecordStore(storeName);
            this.resetDefaults();
        } else {
            try {
                RecordStore store = RecordStore.openRecordStore(storeName, true);
                byte[] data = new byte[65530];
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream input = new DataInputStream(byteStream);
                int recordId = 0;
                RecordEnumeration records;
                if ((records = store.enumerateRecords(null, null, false)).hasNextElement()) {
                    recordId = records.nextRecordId();
                }

                store.getRecord(recordId, data, 0);
                this.displayMode = input.readInt();
                this.zoomLevel = input.readInt();
                this.showTraffic = input.readBoolean();
                this.showLandmarks = input.readBoolean();
                this.routeOption = input.readInt();
                this.avoidTolls = input.readBoolean();
                this.units = input.readInt();
                this.sortOrder = input.readInt();
                this.autoLocate = input.readBoolean();
                this.voiceGuidance = input.readBoolean();
                this.nightMode = input.readBoolean();
                this.historyCount = input.readInt();
                this.volume = input.readInt();
                this.keepScreenOn = input.readBoolean();
                this.fontSize = input.readInt();
                // Strings in this record are stored as an int length followed by that many UTF-16
                // chars, matching writeChars in save.
                int length = input.readInt();
                String code = "";

                int i;
                for (i = 0; i < length; ++i) {
                    code = (new StringBuffer()).append(code).append(input.readChar()).toString();
                }

                this.clientCode = code;
                this.countryIndex = input.readInt();
                this.showHints = input.readBoolean();
                this.fastMode = input.readBoolean();
                this.advancedMode = input.readBoolean();
                this.hasOptions = input.readBoolean();
                this.hideLabels = input.readBoolean();
                this.mapStyle = input.readInt();
                String search = "";
                length = input.readInt();

                for (i = 0; i < length; ++i) {
                    search = (new StringBuffer()).append(search).append(input.readChar()).toString();
                }

                defaultSearch = search;
                // The state entries follow: for each, a key length, the key's chars and an int
                // state.
                int stateCount = input.readInt();

                for (int entry = 0; entry < stateCount; ++entry) {
                    int keyLength = input.readInt();
                    String key = "";

                    for (int k = 0; k < keyLength; ++k) {
                        key = (new StringBuffer()).append(key).append(input.readChar()).toString();
                    }

                    int state = input.readInt();
                    // An entry with an empty key is skipped.
                    if (key.compareTo("") != 0) {
                        this.categoryStates.put(key, String.valueOf(state));
                    }
                }

                this.savedSearchRadius = input.readInt();
                this.searchRadius = input.readInt();
                String location = "";
                length = input.readInt();

                for (i = 0; i < length; ++i) {
                    location = (new StringBuffer()).append(location).append(input.readChar()).toString();
                }

                lastLocation = location;
                this.autoRegistered = input.readBoolean();
                // These two fields are the only ones stored with writeUTF, so their reads must
                // stay readUTF.
                this.registrationId = input.readUTF();
                gpsUrl = input.readUTF();
                store.closeRecordStore();
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * Writes every field in the order loadConfiguration reads it, then stores the bytes as the
     * store's single record. Any exception is only logged, and the old record stays as it was.
     */
    public final void save() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            RecordStore store = RecordStore.openRecordStore("Configuration", true);
            int recordId = 0;
            RecordEnumeration records;
            if ((records = store.enumerateRecords(null, null, false)).hasNextElement()) {
                recordId = records.nextRecordId();
            }

            output.writeInt(this.displayMode);
            output.writeInt(this.zoomLevel);
            output.writeBoolean(this.showTraffic);
            output.writeBoolean(this.showLandmarks);
            output.writeInt(this.routeOption);
            output.writeBoolean(this.avoidTolls);
            output.writeInt(this.units);
            output.writeInt(this.sortOrder);
            output.writeBoolean(this.autoLocate);
            output.writeBoolean(this.voiceGuidance);
            output.writeBoolean(this.nightMode);
            output.writeInt(this.historyCount);
            output.writeInt(this.volume);
            output.writeBoolean(this.keepScreenOn);
            output.writeInt(this.fontSize);
            output.writeInt(this.clientCode.length());
            output.writeChars(this.clientCode);
            output.writeInt(this.countryIndex);
            output.writeBoolean(this.showHints);
            output.writeBoolean(this.fastMode);
            output.writeBoolean(this.advancedMode);
            output.writeBoolean(this.hasOptions);
            output.writeBoolean(this.hideLabels);
            output.writeInt(this.mapStyle);
            output.writeInt(defaultSearch.length());
            output.writeChars(defaultSearch);
            if (!this.categoryStates.isEmpty()) {
                // Hashtable key order is arbitrary; that is harmless because the reader rebuilds
                // the table by key.
                output.writeInt(this.categoryStates.size());
                Enumeration keys = this.categoryStates.keys();

                while (keys.hasMoreElements()) {
                    String key = (String)keys.nextElement();
                    int state = Integer.parseInt((String)this.categoryStates.get(key));
                    output.writeInt(key.length());
                    output.writeChars(key);
                    output.writeInt(state);
                }
            } else {
                // the reader always expects a count
                output.writeInt(0);
            }

            output.writeInt(this.savedSearchRadius);
            output.writeInt(this.searchRadius);
            output.writeInt(lastLocation.length());
            output.writeChars(lastLocation);
            output.writeBoolean(this.autoRegistered);
            output.writeUTF(this.registrationId);
            output.writeUTF(gpsUrl);
            // Overwrites the first record if there is one and adds one otherwise, like
            // writeVersion.
            if (store.getNumRecords() > 0) {
                store.setRecord(recordId, byteStream.toByteArray(), 0, byteStream.size());
            } else {
                store.addRecord(byteStream.toByteArray(), 0, byteStream.size());
            }

            store.closeRecordStore();
            // Reports the change to the store registry, which loadConfiguration consults through
            // verify before it trusts the record.
            MainMidlet.storeRegistry.markDirty("Configuration");
        } catch (Exception e) {
            System.out.println(e.toString());
        }

    }

    /**
     * Leaves clientCode, both search radii, the registration fields and gpsUrl unchanged. It marks
     * every category unselected and saves.
     */
    public final void resetDefaults() {
        this.displayMode = 6;
        this.zoomLevel = 2;
        this.showLandmarks = true;
        this.routeOption = 0;
        this.avoidTolls = true;
        this.units = 2;
        this.showTraffic = true;
        this.sortOrder = 0;
        this.autoLocate = true;
        this.voiceGuidance = false;
        this.nightMode = false;
        this.historyCount = 0;
        this.volume = 40;
        this.keepScreenOn = false;
        this.fontSize = 0;
        // indexOf gives -1 when defaultCountry is not in the list; getCountry then uses
        // defaultCountry directly.
        this.countryIndex = MainMidlet.countries.indexOf(defaultCountry);
        this.showHints = true;
        this.fastMode = false;
        this.advancedMode = false;
        this.hasOptions = false;
        this.hideLabels = false;
        this.mapStyle = 2;
        defaultSearch = "";
        lastLocation = "";
        this.loadCategoryStates();
        this.save();
    }

    /**
     * Each of these group resets changes only its own fields and saves straight away.
     */
    public final void resetRange() {
        this.volume = 40;
        this.keepScreenOn = false;
        this.save();
    }

    public final void resetDisplayDefaults() {
        this.displayMode = 6;
        this.zoomLevel = 2;
        this.showTraffic = true;
        this.showLandmarks = true;
        this.routeOption = 0;
        this.avoidTolls = true;
        this.save();
    }

    public final void resetRoutingDefaults() {
        this.units = 2;
        this.sortOrder = 0;
        this.autoLocate = true;
        this.voiceGuidance = false;
        this.nightMode = false;
        this.historyCount = 0;
        this.loadCategoryStates();
        this.save();
    }

    /**
     * Saves the working radius; savedSearchRadius changes only through commitSearchRadius.
     */
    public final void setSearchRadius(int searchRadius) {
        this.searchRadius = searchRadius;
        this.save();
    }

    public final void commitSearchRadius() {
        this.savedSearchRadius = this.searchRadius;
        this.save();
    }

    static {
        aboutText = (String)MainMidlet.labels.get("MSG_ABOUT");
        appName = (String)MainMidlet.labels.get("LBL_APPLICATION_FULL_NAME");
        audioOn = true;
        serviceUrl = "http://gateway.example:80/asp/asp";
        AppSettings.defaultSearch = "";
        AppSettings.lastLocation = "";
        // getCountry falls back to this token, and resetDefaults looks it up among the loaded
        // countries.
        defaultCountry = new Token("GB");
        gpsUrl = "";
    }
}
