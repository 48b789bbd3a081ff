/*
 * Builds a query URL from the context and the route request, opens it over HttpTransfer, and
 * drives the listener's header and body parsing over a CompressedDataInput. That reader sits on a
 * TeeInputStream, which copies every byte read to `output`. run2 fixes the call order: onStart,
 * open, readHeader with a retry loop, then onTreeLoaded and onResult, then readBody with recover
 * retries, handleResult on failure, onFinished, and finally the streams are closed. abort only
 * sets a flag on the connection, which is checked after each open. ListenerBroadcaster fans events
 * out to registered listeners under a lock and maps result codes onto the `state` field.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DownloadTask extends Task
{
    /**
     * Replaced by each successful openStream; run2 closes its copy side at the end.
     */
    private TeeInputStream stream;
    private ListenerBroadcaster listeners;
    /**
     * Reads from `stream`, so every byte parsed here is also copied to `output`.
     */
    private CompressedDataInput reader;
    private HttpTransfer connection;
    private RouteRequest params;
    /**
     * Copy target for the tee; null means the bytes are only parsed.
     */
    public OutputStream output;
    private boolean zipped;
    /**
     * Written through setState by ListenerBroadcaster (handleResult, begin) and reset to 0 by each
     * openStream.
     */
    public int state;
    /**
     * Last parse result; a negative value means failure, and 5 is returned after an abort.
     */
    public int result;
    
    public DownloadTask(final ExprFactory exprFactory, final QueryRecord responseHandler, final RouteRequest params) {
        super(exprFactory, responseHandler);
        this.listeners = new ListenerBroadcaster(this, exprFactory);
        this.connection = new HttpTransfer(this.listeners);
        this.params = params;
        this.state = 0;
        this.result = 0;
        this.output = null;
        this.zipped = false;
    }
    
    public final void abort() {
        this.connection.aborted = true;
    }
       
    public final void addListener(final QuerierListener querierListener) {
        this.listeners.addListener(querierListener);
    }
    
    /**
     * Replaces each '|' with "%7C" and leaves all other text as is, e.g. "a|b|c" becomes
     * "a%7Cb%7Cc"; the loop ends once no pipe remains.
     */
    private static String escapePipes(String s) {
        final StringBuffer sb = new StringBuffer();
        while (s.indexOf("|") >= 0) {
            sb.append(s.substring(0, s.indexOf("|")) + "%7C");
            s = s.substring(s.indexOf("|") + 1);
        }
        sb.append(s);
        return sb.toString();
    }
    
    public final int execute() {
        final String base = super.context.open;
        final String sessionId = super.context.suffix;
        final String mid = super.context.separator;
        final String os = super.context.escape;
        // Without a base URL or session id, the method returns -1 before any connection is opened.
        if (base == null || base == "" || sessionId == null || sessionId == "") {
            // Ends like a failed connection (bad URL), so the querier's wait form closes.
            super.listener.status = 1;
            // handleResult(-1) sets state 4.
            this.listeners.handleResult(-1);
            this.listeners.onFinished(this, this.result = -1);
            return -1;
        }
        final String lang = super.context.prefix;
        // Version defaults to "1.4.1" when context.close is null. The lang parameter is dropped
        // when the prefix is null or a single space. Only the pipes in the request query are
        // escaped here, while the other values go through UrlEncoder.
        final String s = base + '?' + escapePipes(this.params.getQuery()) + "&version=" + UrlEncoder.encode((super.context.close == null) ? "1.4.1" : super.context.close) + "&id=" + UrlEncoder.encode(sessionId) + ((lang == null || lang.equals(" ")) ? "" : ("&lang=" + UrlEncoder.encode(lang))) + "&zip=" + (this.zipped ? '1' : '0') + ((mid != null) ? ("&mid=" + mid) : "") + ((os != null) ? ("&os=" + UrlEncoder.encode(os)) : "") + ((super.context.delimiter != null) ? ("&osversion=" + UrlEncoder.encode(super.context.delimiter)) : "") + ((super.context.quote != null) ? ("&device=" + UrlEncoder.encode(super.context.quote)) : "") + "&appversion=" + UrlEncoder.encode(super.context.comment) + "&locale=" + UrlEncoder.encode(super.context.marker) + "&encoding=" + "UTF-8";
        System.out.println(s);
        return this.run2(s, this.params.payload());
    }
    
    public final void removeListener(final QuerierListener querierListener) {
        this.listeners.removeListener(querierListener);
    }
    
    /**
     * Returns the final result, which is also passed to onFinished. Negative means failure and 5
     * means aborted.
     */
    private int run2(final String url, ByteChunk payload) {
        this.listeners.onStart(this);
        // cancelled is false on the first attempt and true on every reopen made by the loop.
        for (this.connection.cancelled = false; true; this.connection.cancelled = true) {
            this.openStream(url, payload);
            // An aborted open ends the task at once with code 5. Header parsing is never
            // attempted.
            if (this.connection.aborted) {
                this.listeners.handleResult(this.connection.status);
                this.listeners.onFinished(this, 5);
                return 5;
            }
            // A negative header result waits for the worker and then stops when listener status is
            // 2 or no listener asks for a retry. Otherwise the loop reopens the URL.
            if ((this.result = super.listener.readHeader(this.reader, super.context.close)) < 0) {
                this.connection.waitForWorker();
                if (super.listener.status == 2 || !this.listeners.shouldRetry(0)) {
                    break;
                }
            }
            if (this.result >= 0) {
                break;
            }
        }
        // A parsed header first yields the optional tree data and the ttl to listeners before the
        // body is read.
        if (this.result >= 0) {
            if (super.listener.data != null) {
                this.listeners.onTreeLoaded(this, super.listener.data);
            }
            this.listeners.onResult(this, super.listener.ttl);
            this.result = super.listener.readBody(this.reader, super.context.close);
            // Each failed body read asks listeners whether to retry at the listener's priority.
            // The same number is then sent to recover as the count of bytes already read.
            while (this.result < 0) {
                this.connection.waitForWorker();
                final int priority = super.listener.getPriority();
                if (!this.listeners.shouldRetry(priority)) {
                    break;
                }
                this.result = this.recover(priority);
            }
        }
        // handleResult maps the connection status onto `state`, e.g. status -2 gives state 5.
        if (this.result < 0) {
            this.listeners.handleResult(this.connection.status);
        }
        // Waits for the worker before listeners are told the task finished.
        this.connection.waitForWorker();
        this.listeners.onFinished(this, this.result);
        // Close failures are printed and swallowed, so the result is still returned.
        try {
            this.stream.closeCopy();
            this.reader.close();
        }
        catch (IOException ex) {
            System.out.println("BackupInputStream or IbDNInputStream has not been closed");
            ex.printStackTrace();
        }
        return this.result;
    }
    
    /**
     * Reopens the session with action=recover, passing the listener's session name and n as
     * bytesAlreadyRed. This always uses GET because the payload is null. Returns -1 when the base
     * URL or id is missing, and 5 on abort.
     */
    private int recover(final int n) {
        final String base = super.context.open;
        final String s = super.context.suffix;
        final String mid = super.context.separator;
        final String os = super.context.escape;
        if (base == null || base == "" || s == null || s == "") {
            return -1;
        }
        this.connection.cancelled = true;
        this.openStream(base + "?action=recover" + "&version=" + UrlEncoder.encode(super.context.close) + "&id=" + UrlEncoder.encode(s) + ((super.context.prefix != null) ? ("&lang=" + UrlEncoder.encode(super.context.prefix)) : "") + "&zip=" + (this.zipped ? "1" : "0") + "&sessionId=" + UrlEncoder.encode(((QueryRecord)super.listener).name) + "&bytesAlreadyRed=" + Integer.toString(n) + ((mid != null) ? ("&mid=" + UrlEncoder.encode(mid)) : "") + ((os != null) ? ("&os=" + UrlEncoder.encode(os)) : "") + ((super.context.delimiter != null) ? ("&osversion=" + UrlEncoder.encode(super.context.delimiter)) : "") + ((super.context.quote != null) ? ("&device=" + UrlEncoder.encode(super.context.quote)) : "") + "&appversion=" + UrlEncoder.encode(super.context.comment) + "&locale=" + UrlEncoder.encode(super.context.marker) + "&encoding=" + "UTF-8", null);
        if (this.connection.aborted) {
            return 5;
        }
        this.result = super.listener.readHeader(this.reader, super.context.close);
        // Points the tee's copy at `output` after the header has been consumed.
        this.stream.copy = this.output;
        // Only -1 skips the continued read; other negative header results still reach readWith.
        if (this.result != -1) {
            this.result = super.listener.readWith(this.reader, super.context.close);
        }
        return this.result;
    }
    
    /**
     * Uses POST with the payload's data and ready values when a payload is given, and GET
     * otherwise. When the connection is aborted, the previous stream and reader are kept.
     */
    private void openStream(final String s, final ByteChunk payload) {
        this.state = 0;
        if (payload == null) {
            this.connection.fetch(s);
        }
        else {
            this.connection.post(s, payload.data, payload.ready);
        }
        if (!this.connection.aborted) {
            this.stream = new TeeInputStream(this.connection.inputStream, this.output);
            this.reader = new CompressedDataInput(this.stream);
        }
    }
    
    /**
     * Only a ByteArrayResource listener exposes a stream; any other listener gives null.
     */
    public final InputStream getInputStream() {
        if (super.listener instanceof ByteArrayResource) {
            return ((ByteArrayResource)super.listener).stream;
        }
        return null;
    }
    
    /**
     * Static helper so the inner broadcaster can write `state`; it returns the value it set.
     */
    public static int setState(final DownloadTask routeResult, final int state) {
        routeResult.state = state;
        return state;
    }
    
    /**
     * Each broadcast holds the lock for the whole loop. Most of them print and skip a listener's
     * exception, so later listeners are still called.
     */
    public final class ListenerBroadcaster extends EventSource implements QuerierListener
    {
        private ExprFactory context;
        private DownloadTask task;
        
        public final void onProgress(final DownloadTask routeResult, final int n, final int n2) {
            this.lock.acquire();
            for (int i = 0; i < super.listeners.size(); ++i) {
                try {
                    ((QuerierListener)super.listeners.elementAt(i)).onProgress(routeResult, n, n2);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            this.lock.release();
        }
        
        public ListenerBroadcaster(final DownloadTask task, final ExprFactory context) {
            this.task = task;
            this.context = context;
        }
        
        public final void onConnected(final DownloadTask routeResult) {
            this.lock.acquire();
            for (int i = 0; i < super.listeners.size(); ++i) {
                try {
                    ((QuerierListener)super.listeners.elementAt(i)).onConnected(routeResult);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            this.lock.release();
        }
        
        public final void onTreeLoaded(final DownloadTask routeResult, final String s) {
            this.lock.acquire();
            for (int i = 0; i < super.listeners.size(); ++i) {
                try {
                    ((QuerierListener)super.listeners.elementAt(i)).onTreeLoaded(routeResult, s);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            this.lock.release();
        }
        
        public final void fireProgress(final int n, final int n2) {
            this.onProgress(this.task, n, n2);
        }
        
        /**
         * Catches only RuntimeException, unlike the other broadcasts, which catch Exception.
         */
        public final void onDownloading(final DownloadTask routeResult) {
            this.lock.acquire();
            for (int i = 0; i < super.listeners.size(); ++i) {
                try {
                    ((QuerierListener)super.listeners.elementAt(i)).onDownloading(routeResult);
                }
                catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
            this.lock.release();
        }
        
        /**
         * Every listener is asked, with no short-circuit, and the result is true if any one of
         * them votes to retry.
         */
        public final boolean shouldRetry(final DownloadTask routeResult, final int n) {
            this.lock.acquire();
            boolean b = false;
            for (int i = 0; i < super.listeners.size(); ++i) {
                try {
                    if (((QuerierListener)super.listeners.elementAt(i)).shouldRetry(routeResult, n)) {
                        b = true;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            this.lock.release();
            return b;
        }
        
        /**
         * Announces the connection, then sets state 1 when ExprFactory.zeroCount() is negative.
         */
        public final void begin() {
            this.onConnected(this.task);
            if (ExprFactory.zeroCount() < 0) {
                DownloadTask.setState(this.task, 1);
            }
        }
        
        public final void onStart(final DownloadTask routeResult) {
            this.lock.acquire();
            for (int i = 0; i < super.listeners.size(); ++i) {
                try {
                    ((QuerierListener)super.listeners.elementAt(i)).onStart(routeResult);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            this.lock.release();
        }
        
        /**
         * Listener exceptions are not caught here, so they reach the caller.
         */
        public final void onFinished(final DownloadTask routeResult, final int n) {
            this.lock.acquire();
            for (int i = 0; i < super.listeners.size(); ++i) {
                ((QuerierListener)super.listeners.elementAt(i)).onFinished(routeResult, n);
            }
            this.lock.release();
        }
        
        /**
         * Status 0 fires onDownloading and sets state 2 only when ExprFactory.zeroIndex() is
         * negative. Status -4 gives state 7, -1 gives 4 and -2 gives 5. Any other value, e.g. 3,
         * gives 6.
         */
        public final void handleResult(final int n) {
            switch (n) {
                case 0: {
                    if (ExprFactory.zeroIndex() < 0) {
                        DownloadTask.setState(this.task, 2);
                    }
                    this.onDownloading(this.task);
                    break;
                }
                case -4: {
                    DownloadTask.setState(this.task, 7);
                    break;
                }
                case -1: {
                    DownloadTask.setState(this.task, 4);
                    break;
                }
                case -2: {
                    DownloadTask.setState(this.task, 5);
                    break;
                }
                default: {
                    DownloadTask.setState(this.task, 6);
                    break;
                }
            }
        }
        
        public final void onResult(final DownloadTask routeResult, final int n) {
            this.lock.acquire();
            for (int i = 0; i < super.listeners.size(); ++i) {
                try {
                    ((QuerierListener)super.listeners.elementAt(i)).onResult(routeResult, n);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            this.lock.release();
        }
        
        public final boolean shouldRetry(final int n) {
            return this.shouldRetry(this.task, n);
        }
    }
}
