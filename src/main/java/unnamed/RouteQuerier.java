/*
 * Runs download queries on a worker thread and shows a wait form with a gauge of 20 steps and a
 * cancel command. It turns the query callbacks into progress updates, error alerts and category
 * refreshes. Much of the state is static, so a query's result and flags outlive the querier that
 * started it. getInstance waits for a running worker to end before it returns the shared instance,
 * and onFinished clears that instance. A query goes through startQuery or startQueryWithUi, then
 * runQuery, then the task's callbacks, and ends in onFinished. After a successful query,
 * onFinished checks the stored category revision and may download and store new category data.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public final class RouteQuerier implements QuerierListener, CommandListener {

    /**
     * runQuery sets this to false when a query starts, and the first shouldRetry call sets it to
     * true.
     */
    public boolean hasResponse;

    /**
     * startQueryWithUi sets this to an empty string, and onResult sets it to the listener's name.
     */
    private static String lastMessage;

    /**
     * The thread that runs the current query. getInstance joins it, and cancelQuery and reset
     * interrupt it.
     */
    private static Thread worker = null;

    // Notified of progress changes and of the query outcome
    private static Listener progressListener = null;

    private static ExprFactory queryFactory = null;

    /**
     * The task of the latest query. It is static, so every instance shares it, and reset clears
     * it.
     */
    private static DownloadTask currentQuery = null;

    /**
     * The screen that comes back after a cancel or after an error alert is dismissed.
     */
    private Displayable previousScreen;

    // State flags
    public static boolean offRoute;

    public static boolean needsRefresh;

    private Display display = null;

    private static Form waitForm = null;

    private static javax.microedition.lcdui.Command cancelCommand = null;

    /**
     * shouldRetry compares retryCount with this limit, so each query gets up to three retries.
     * runQuery sets retryCount back to 0.
     */
    private int maxRetries = 3;

    private int retryCount = 0;

    private boolean cancelled = false;

    private boolean showErrors = true;

    public boolean showProgress;

    private boolean pending = false;

    private String pendingMessage;

    /**
     * onStart sets this to true, and onFinished and cancelQuery set it to false. isFinished
     * therefore reports true while a started query has not ended.
     */
    private static boolean finished = false;

    /**
     * The category-to-version table built by reloadCategories. syncCategories compares it with the
     * stored versions.
     */
    private Hashtable pendingCategories;

    /**
     * getQueryResult reports this value only after onResult has set resultAvailable. runQuery
     * clears that flag.
     */
    private static int queryResult;

    private static boolean resultAvailable;

    /**
     * Lets loadCategories run only once per query. onStart clears it.
     */
    private boolean categoryTreeLoaded = false;

    private static RouteQuerier instance = null;

    /** Returns the shared querier, waiting for a running worker to finish first. */
    public static synchronized RouteQuerier getInstance(Display _display,
            boolean _completeInit) {

        // Blocks until any running query thread ends. If the wait is interrupted, the trace is
        // printed and the method carries on.
        if ((worker != null) && worker.isAlive()) {
            try {
                worker.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        // create the instance on first use
        if (null == instance) {
            // reset and onFinished also clear instance, so after a query ends the next call builds
            // a new querier with the display it is given.
            instance = new RouteQuerier(_display);
        }
        return instance;

    }

    private RouteQuerier(Display _display) {

        AppSettings ctx = AppSettings.getInstance();

        // factory for the query objects
        queryFactory = new ExprFactory(AppSettings.getServiceUrl(), ctx
                .getClientCode(), AppSettings.getVersion(), ctx.language, getImei(), getPlatformName(),
                getDeviceProfiles(), getPlatformVersion(), "1.2.40", "en_GB", ctx.getCountry(),
                ctx.getMapVersion(), ctx.getOptions());

        // These fields are static, so building a new querier also drops the query and listener
        // left by the previous one.
        currentQuery = null;
        progressListener = null;
        showProgress = true;
        // the display object used to draw the wait form
        display = _display;
    }

    private static Form getWaitForm() {

        // lazy init
        if (waitForm == null) {
            // On any exception the trace is printed and a null or partly filled form is returned.
            // This is why the callers check for null and check the item count.
            try {
                cancelCommand = new javax.microedition.lcdui.Command(
                        (String) MainMidlet.labels.get("LBL_CANCEL"),
                        javax.microedition.lcdui.Command.CANCEL, 1);

                waitForm = new Form(null);

                StringItem message = new StringItem(null,
                        (String) MainMidlet.labels.get("MSG_CONNECTING"));
                message.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER |
                        Item.LAYOUT_VCENTER);
                // A non-interactive gauge with a maximum of 20, the same scale onProgress uses.
                Gauge g = new Gauge(null, false, 20, 0);
                g.setPreferredSize(waitForm.getWidth(), waitForm
                        .getHeight() / 6);
                g.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE
                        | Item.LAYOUT_NEWLINE_AFTER |
                        Item.LAYOUT_VCENTER);
                // The status text must be item 0 and the gauge item 1, because setStatus and
                // setProgress find them by position.
                waitForm.append(message);
                waitForm.append(g);
                waitForm.addCommand(cancelCommand);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return waitForm;

    }

    public final void commandAction(javax.microedition.lcdui.Command c,
            Displayable d) {
        // Only the cancel command of the wait form does anything, and only once per query, since
        // cancelled stays true until runQuery starts the next query.
        if (d == getWaitForm()) {
            if (c == cancelCommand) {
                if (!cancelled) {
                    cancelQuery();
                }
            }
        }
    }

    public final void reset() {
        // Releases the query, interrupts the worker and drops every static reference, including
        // instance and queryFactory. The next getInstance then builds a new querier and
        // getQueryFactory builds a new factory.
        if (null != currentQuery) {
            currentQuery.release();
        }
        currentQuery = null;
        if (worker != null) {
            worker.interrupt();
        }
        worker = null;
        previousScreen = null;
        pendingCategories = null;
        queryFactory = null;
        display = null;
        // The listener is removed before the form is dropped, and getWaitForm builds a new form
        // the next time it is needed.
        if (null != waitForm) {
            waitForm.setCommandListener(null);
        }
        waitForm = null;
        progressListener = null;
        instance = null;
    }

    public static synchronized void setProgressListener(
            Listener _progListener) {

        progressListener = _progListener;
    }

    private static void setProgress(int p) {
        Form form = getWaitForm();
        // Item 1 is the gauge. The size check covers a form whose creation failed part way.
        if (form != null && form.size() > 1) {
            Gauge gauge = (Gauge) form.get(1);
            gauge.setValue(p);
        }
    }

    private static void setStatus(String s) {
        Form form = getWaitForm();
        // Item 0 is the status text.
        if (form != null && form.size() > 0) {
            StringItem item = (StringItem) form.get(0);
            item.setText(s);
        }
    }

    public final void startQueryWithUi(DownloadTask query,
            boolean showWait,
            boolean showErr) {

        showErrors = showErr;
        showProgress = showWait;
        currentQuery = query;
        pendingMessage = null;
        lastMessage = "";
        // The wait form is never stored as the previous screen, so a query started while it is
        // showing still returns to the earlier screen. A query without the wait form returns
        // from its error alert to the screen it was started from.
        Displayable current = display.getCurrent();
        if (current != getWaitForm()) {
            this.previousScreen = current;
        }
        // With showWait, the form is set back to the connecting message and an empty gauge, then
        // shown before the query starts.
        if (showWait) {
            Form wait = getWaitForm();
            if (wait != null) {
                getWaitForm().setCommandListener(this);
                setStatus((String) MainMidlet.labels.get("MSG_CONNECTING"));
                setProgress(0);
                display.setCurrent(wait);
            }
        }

        // Always runs on a worker thread, so this method returns before the query completes, and
        // results arrive through the callbacks.
        runQuery(false);
    }

    public final void startQuery(DownloadTask query) {
        startQueryWithUi(query, true, true);
    }

    private void runQuery(boolean blocking) {

        // The flags and the retry count are reset before this querier registers, so each query
        // counts its retries from zero.
        cancelled = false;
        retryCount = 0;
        hasResponse = false;
        resultAvailable = false;

        // register for the query callbacks
        currentQuery.addListener(this);

        // if not blocked use a worker thread;
        if (blocking) {
            currentQuery.execute();
        } else {
            // The task itself is the thread's Runnable. The blocking branch runs it on the
            // caller's thread instead, but startQueryWithUi only passes false.
            worker = new Thread(currentQuery, "MidletIbDNQuerier");
            if (worker != null) {
                worker.start();
            }
        }

    }

    public static String getLastMessage() {
        return lastMessage;
    }

    public final void onTreeLoaded(DownloadTask query, final String message) {
        pendingMessage = message;
        showPendingMessage();
    }

    public final void onResult(DownloadTask query, final int queryResult) {
        // The listener's name becomes the text that getLastMessage returns. The result can be read
        // through getQueryResult until the next runQuery.
        lastMessage = query.listener.getName();
        RouteQuerier.queryResult = queryResult;
        resultAvailable = true;

    }

    public static int getQueryResult() {
        // Reports 0 when no result has arrived since the last runQuery.
        int r = 0;
        if (resultAvailable) {
            r = queryResult;
        }
        return r;
    }

    public final void onProgress(DownloadTask query, int phase, int total) {
        // Scales the phase to the gauge's range of 0 to 20; for example, phase 3 of 12 gives
        // 3*20/12 = 5. A total of 0 is skipped so nothing is divided by zero. The progress
        // listener still gets the raw values.
        if (showProgress && total > 0) {
            int p = (phase * 20) / total;
            setProgress(p);
        }
        if (progressListener != null) {
            progressListener.onUpdate(phase, total);
        }
    }

    public final boolean shouldRetry(DownloadTask query, int timeout) {
        hasResponse = true;
        if (cancelled) {
            return false;
        } else if (retryCount++ < maxRetries) {
            return true;
        }
        return false;

    }

    public final void onDownloading(DownloadTask query) {
        if (showProgress) {
            setStatus((String) MainMidlet.labels.get("MSG_DOWNLOADING"));
        }
    }

    public final void onConnected(DownloadTask query) {
    }

    public final void onStart(DownloadTask query) {

        // Clearing the flag lets loadCategories run again for this query.
        categoryTreeLoaded = false;
        finished = true;
    }

    public final void onFinished(DownloadTask query, final int result0) {

        // A query counts as failed when the listener's status or the task's result is not zero.
        final int status = query.listener.getStatus();
        int result = query.result;
        pending = false;
        AppSettings.getInstance();

        // On failure or cancel, a waiting route calculation is rebuilt. Its index, fix, path list
        // and count are taken from the current owner, and the stored route stream is read again.
        // owner is cleared before a new RouteCalculator is created with these values.
        if (0 != result || 0 != status || cancelled) {
            if (null != RouteCalculator.owner) {
                RouteCalculator.owner.setLoading(true);
                CompressedDataInput routeStream = null;
                try {
                    routeStream = RecordStoreManager.readData(RecordStoreManager.INPUT_STREAM_KEY);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                RouteCalculator.owner.loading = false;
                GpsFix fix = RouteCalculator.owner.provider.getPosition();
                RouteCalculator.owner.flag = false;
                final int selectedIndex = RouteCalculator.owner.index;
                // With keepFix, the new position is also stored in the owner's currentFix and used
                // for the rebuilt calculation.
                if (AppSettings.getInstance().keepFix) {
                    fix = (GpsFix) (RouteCalculator.owner.currentFix = RouteCalculator.owner.provider.getPosition());
                }
                final Vector chatMsgs = RouteCalculator.owner.pathList;
                final int chatMsgIndex = RouteCalculator.owner.count;
                RouteCalculator.owner = null;
                new RouteCalculator(routeStream, MainMidlet.instance.canvas,
                        false, selectedIndex, false, fix, false, chatMsgIndex,
                        chatMsgs);

            } else if (null != progressListener && this.retryCount != 0) {
                // When there is no route calculation, the progress listener is reset only if the
                // query asked for a retry.
                progressListener.onReset();
            }
        }
        // With instance dropped, the next getInstance builds a new querier. A cancelled query
        // stops here without loading categories or showing errors.
        instance = null;
        query.removeListener(this);
        finished = false;
        if (cancelled) {
            return;
        }

        // Categories are checked only after a query where both the status and the result are zero.
        if (0 == status && 0 == result) {
            loadCategories(query);
        }

        // offRoute and needsRefresh are static, so they keep this query's flags until the next
        // query finishes. PageLoader listeners never set offRoute.
        offRoute = query.listener.flagBits == 8 &&
                !(query.listener instanceof PageLoader);
        needsRefresh = query.listener.flagBit10 == 16;

        try {
            if (0 != result || 0 != status) {

                if (!cancelled) {

                    if (!pending) {

                        if (progressListener != null) {
                            // Each progress-listener callback runs on its own new thread, not on
                            // the thread that called onFinished.
                            new Thread(new Runnable() {
                                private final int statusCode = status;

                                public final void run() {
                                    getProgressListener().onReset();
                                }
                            }).start();

                        }
                        showQueryError(currentQuery);
                    }

                }
            } else {
                // On success with no progress listener, nothing more is done.
                if (progressListener == null) {
                    return;
                }
                new Thread(new Runnable() {
                    public final void run() {
                        getProgressListener().onStart();
                    }
                }).start();
            }

        } catch (Exception e) {
            System.out.println(e.toString());
        }

    }

    public final void refresh() {
        // Has no effect once loadCategories has run, until onStart clears categoryTreeLoaded.
        if (currentQuery != null) {
            loadCategories(currentQuery);
        }
    }

    private void loadCategories(DownloadTask query) {
        if (!categoryTreeLoaded) {
            try {
                if (((QueryRecord) query.listener).extra != null) {
                    AppSettings.getInstance();
                } else {
                    AppSettings.getInstance();
                }
                // Compares the stored revision with the one the query reported in flagsExtra. A
                // reported revision of 0 never starts a reload.
                int lastRev = PreferenceStore.loadGlobalValue();
                int currentRev = query.listener.flagsExtra;
                // Category tree revision has been updated: reload the categories
                if (lastRev != currentRev && currentRev != 0) {
                    // The new revision is saved only when every changed category was refreshed, so
                    // a failed reload is tried again after a later query.
                    if (reloadCategories()) {
                        PreferenceStore.saveGlobalValue(currentRev);
                    }

                } else {
                    // Otherwise load the stored category data when missing
                    if (MainMidlet.categoryIndex == null) {
                        // If the stored main index is also missing, the stored revision is set to
                        // 0 and the list is cleared. The next non-zero revision then forces a
                        // reload; for example, stored 0 against reported 7 takes the reload
                        // branch.
                        MainMidlet.categoryIndex = RecordStoreManager.loadData(RecordStoreManager.mainCategoriesKey);
                        if (MainMidlet.categoryIndex == null) {
                            PreferenceStore.saveGlobalValue(0);
                            PreferenceStore.clearList();
                        }
                    }
                    // The tree is rebuilt from the stored XML only when it is empty. With no
                    // stored XML it stays empty.
                    if (MainMidlet.categoryTree.isEmpty()) {
                        final CategoryXmlHandler loader = new CategoryXmlHandler(MainMidlet.categoryTree);
                        final SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
                        final CompressedDataInput input = RecordStoreManager.readData("_categorytree");
                        if (null != input) {
                            saxParser.parse(input, loader);
                        }
                    }

                }

            } catch (Exception e) {
                System.out.println(e.toString());
            }
            // The flag is set even after an exception, so a failed load is not repeated within the
            // same query.
            categoryTreeLoaded = true;

        }

    }

    private boolean syncCategories() {
        boolean ok = true;

        try {
            Hashtable current = PreferenceStore.loadList();
            Hashtable target = new Hashtable();
            String oldVer;
            // Goes through the stored category-to-version list and downloads again each category
            // whose pending version differs. Categories that appear only in the pending table are
            // not added.
            for (Enumeration e = current.keys(); e.hasMoreElements();) {
                String cat = (String) e.nextElement();
                oldVer = (String) current.get(cat);
                if ((pendingCategories.get(cat) != null) &&
                        (!pendingCategories.get(cat).equals(oldVer))) {
                    // On success the new version is recorded. On failure the category is left out
                    // of the saved list and the method returns false.
                    if (refreshCategory(cat)) {
                        target.put(cat, pendingCategories.get(cat));
                    } else {
                        ok = false;
                    }
                } else {
                    target.put(cat, oldVer);
                }
            }
            // The saved list replaces the stored one even when some refreshes failed.
            PreferenceStore.saveList(target);

        } catch (Exception e) {
            ok = false;
            System.out.println(e.toString());
        }

        return ok;
    }

    private boolean reloadCategories() {
        boolean ok = true;

        // A new table is given to the factory for the category query. Once execute has run it on
        // the calling thread, syncCategories compares that table with the stored versions.
        pendingCategories = new Hashtable();
        DownloadTask catQuery = getQueryFactory().buildFromTable(
                pendingCategories);

        try {
            catQuery.execute();
            ok = syncCategories();
        } catch (Exception ex) {
            ok = false;
            ex.printStackTrace();
        }
        return ok;
    }

    private boolean refreshCategory(String cat) {
        boolean ok = true;
        try {
            // Downloads one category file and saves its bytes in the record store under the
            // category's key.
            DownloadTask catQuery = getQueryFactory().buildWithAffixes(
                    "CategoryTree.xml", cat, "3.1.9", false);
            catQuery.execute();
            if (catQuery.result != 0) {
                return false;
            }

            cat.equalsIgnoreCase("_categorytree");

            DataInputStream dIS = new DataInputStream(catQuery.getInputStream());
            byte[] ibyte = readAllBytes(dIS);

            RecordStoreManager.save(ibyte, cat);

            // Reloads the in-memory copy that matches the key. The main key goes to
            // MainMidlet.categoryIndex. For the tree, the canvas is cleared and the stored XML is
            // parsed into MainMidlet.categoryTree.
            if (cat.compareTo(RecordStoreManager.mainCategoriesKey) == 0) {
                MainMidlet.categoryIndex = RecordStoreManager.loadData(cat);
            } else if (cat.compareTo(RecordStoreManager.extraCategoriesKey) == 0) {
                RecordStoreManager.loadData(cat);
            } else if (cat.equalsIgnoreCase("_categorytree")) {
                MainMidlet.instance.canvas.clear();
                final CategoryXmlHandler loader = new CategoryXmlHandler(MainMidlet.categoryTree);
                final SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
                saxParser.parse(RecordStoreManager.readData(cat), loader);

            }

        } catch (Exception ex) {
            ok = false;
            ex.printStackTrace();
            System.out.println(ex.getMessage());

        }
        return ok;
    }

    private static byte[] readAllBytes(DataInputStream dIS) {

        try {
            // The buffer size comes from available(), and readFully fills it. On IOException the
            // trace is printed and null is returned.
            byte[] bytes = new byte[dIS.available()];
            dIS.readFully(bytes);
            return bytes;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public final ExprFactory getQueryFactory() {
        // Builds the factory again after reset has cleared it, with the same arguments the
        // constructor uses.
        if (queryFactory == null) {
            AppSettings ctx = AppSettings.getInstance();
            queryFactory = new ExprFactory(AppSettings.getServiceUrl(), ctx
                    .getClientCode(), AppSettings.getVersion(), ctx.language, getImei(), getPlatformName(),
                    getDeviceProfiles(), getPlatformVersion(), "1.2.40", "en_GB", ctx.getCountry(),
                    ctx.getMapVersion(), ctx.getOptions());
        }
        return queryFactory;
    }

    public final synchronized void cancelQuery() {

        // cancelled is set before the abort, so shouldRetry and onFinished see it.
        if (currentQuery != null) {
            cancelled = true;
            currentQuery.abort();
        }

        if (worker != null && worker.isAlive()) {
            worker.interrupt();
        }

        // The stop callback runs on its own thread, and the display then goes back to the screen
        // saved when the query started.
        finished = false;
        if (progressListener != null) {
            new Thread(new Runnable() {
                public final void run() {
                    getProgressListener().onStop();
                }
            }).start();
        }
        display.setCurrent(previousScreen);

    }

    private void showPendingMessage() {
        if (pendingMessage != null) {
            MainMidlet.setAlertVisible(true);
            display.setCurrent(new WarningDialog(
                    MainMidlet.instance, "", pendingMessage));

        }
    }

    private void showQueryError(DownloadTask query) {
        if (showErrors) {
            int status;
            // No alert is shown for status 0 or after a cancel.
            if ((status = query.listener.getStatus()) == 0 || cancelled) {
                return;
            }

            String msg = null;

            // Status 1 maps the task's state to a localized message, and state 0 returns without
            // an alert. Any other status uses the listener's own label.
            if (status == 1) {
                // Internal error displaying the proper default error message
                switch (query.state) {
                    case 1:
                        msg = (String) MainMidlet.labels.get(
                                "MSG_URLQUERY_ERROR_CONNECTION");
                        break;
                    case 2:
                        msg = (String) MainMidlet.labels.get("MSG_URLQUERY_ERROR_CLOSE");
                        break;
                    case 0:
                        msg = (String) MainMidlet.labels.get(
                                "MSG_URLQUERY_ERROR_CONNECTION");
                        return;
                    case 4:
                        msg = (String) MainMidlet.labels.get("MSG_URLQUERY_ERROR_URL");
                        break;
                    case 5:
                        msg = (String) MainMidlet.labels.get(
                                "MSG_URLQUERY_ERROR_CONNECTION_ABORTED");
                        break;
                    case 3:
                        msg = (String) MainMidlet.labels.get("MSG_URLQUERY_ERROR_INIT");
                        break;
                    default:
                        msg = (String) MainMidlet.labels.get(
                                "MSG_URLQUERY_ERROR_UNKNOWN");
                }
            } else {
                msg = query.listener.getLabel();
            }

            System.out.println("[Querier Error] " + msg);
            Alert alert = new Alert(
                    (String) MainMidlet.labels.get("LBL_WARNING"),
                    msg, null, AlertType.ERROR);
            // The alert stays until the user dismisses it, and the display then returns to
            // previousScreen.
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert, previousScreen);
        }
    }

    public static boolean isFinished() {
        return finished;
    }

    private static String getDeviceProfiles() {
        // These device strings are system properties, URL-encoded before they go to the query
        // factory.
        String profiles =
                System.getProperty("microedition.profiles") + ";" +
                System.getProperty("com.sonyericsson.java.platform");
        return UrlEncoder.encode(profiles);
    }

    private static String getPlatformName() {
        return "J2ME";
    }

    private static String getPlatformVersion() {

        return UrlEncoder.encode(
                System.getProperty("microedition.platform"));
    }

    private static String getImei() {
        return UrlEncoder.encode(
                System.getProperty("com.sonyericsson.imei"));
    }

    public static Listener getProgressListener() {
        return progressListener;
    }
}
