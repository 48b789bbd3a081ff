package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Runs one HTTP GET or POST and streams the body through a BytePipe on a worker thread. Callers
 * read from inputStream and get progress and result through the listener.
 */
public final class HttpTransfer
{

    public HttpTransfer(DownloadTask.ListenerBroadcaster listenerbroadcaster)
    {
        status = 0;
        aborted = false;
        cancelled = false;
        worker = null;
        bufferSize = -1;
        listener = listenerbroadcaster;
    }

    public HttpTransfer()
    {
        status = 0;
        aborted = false;
        cancelled = false;
        worker = null;
        bufferSize = -1;
    }

    public final void waitForWorker()
    {
        if(worker != null)
        {
            try
            {
                worker.join();
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
        }
    }

    /**
     * Status codes: 0 means ok or running, -1 no connection, -2 aborted, -3 I/O error, -4 body
     * starting with '<'. Always returns true; on failure the result goes to the listener.
     */
    public final boolean fetch(String s)
    {
        aborted = false;
        status = 0;
        // When cancelled is set, no begin is sent, but results are still reported.
        if(listener != null && ! cancelled) {
            // notify the listener that a transfer begins
            listener.begin();
        }
        InputStream obj = null;
        HttpConnection httpconnection = null;
        if(!aborted)
        {
            try
            {
                // create http connection
                httpconnection = (HttpConnection)Connector.open(s, 3, true);
                // aborted may be set by another thread while Connector.open blocks, so it is
                // checked after each blocking step.
                if(aborted)
                {
                    status = -2;
                } else
                {
                    // set http connection method to GET
                    httpconnection.setRequestMethod("GET");
                    // open the data input stream
                    obj = ((InputConnection) (httpconnection)).openDataInputStream();
                    if(aborted)
                    {
                        status = -2;
                    } else
                    {
                        // get the length of the data from the Content-Length header
                        // (-1 if it is unknown)
                        final int length = (int)((ContentConnection)httpconnection).getLength();
                        // Final copies are needed so the anonymous thread's initializer can
                        // capture them.
                        final InputStream passin = obj;
                        final HttpConnection passconn = httpconnection;

                        worker = new Thread("StreamExhaustingThread") {

                            public final void run()
                            {
                                // open the output stream of the pipe
                                OutputStream outputstream = pipe.openOutputStream();
                                // get the listener (who is notified of the progress and result)
                                DownloadTask.ListenerBroadcaster listener1 = getListener(HttpTransfer.this);
                                int j = 0;
                                int k = 0;
                                try
                                {
                                    // read buffer with size 512
                                    byte abyte0[] = new byte[512];
                                    int i1 = 0;
                                    int i = 0;
                                    // check how much data can be read without blocking
                                    int j1 = in.available();
                                    // check whether the process has been aborted
                                    if(aborted)
                                    {
                                        i = 1;
                                    }
                                    // read the first chunk; if nothing is available, sleep for 100ms
                                    // and then block on a single byte. A response starting with '<'
                                    // is treated as a failure.
                                    if(j1 > 0 && j1 < 512)
                                    {
                                        // The first byte is read on its own so that an HTML or XML
                                        // body, which starts with '<', can be caught as an error
                                        // page before anything is forwarded.
                                        in.read(abyte0, 0, 1);
                                        i1 = 1;
                                        if(abyte0[0] == 60)
                                        {
                                            System.out.println("failed!!!");
                                            i = 1;
                                            k = -4;
                                        } else
                                        {
                                            i1 += in.read(abyte0, 1, j1 - 1);
                                        }
                                    } else
                                    {
                                        if(j1 <= 0)
                                        {
                                            try
                                            {
                                                // Gives the network a moment before falling back to
                                                // a blocking single-byte read.
                                                Thread.sleep(100L);
                                            }
                                            catch(Exception exception) { }
                                            j1 = in.read();
                                            if(j1 < 0 || j1 > 255)
                                            {
                                                i1 = -1;
                                            } else
                                            {
                                                abyte0[0] = (byte)j1;
                                                i1 = 1;
                                                if(abyte0[0] == 60)
                                                {
                                                    System.out.println("failed!!!");
                                                    i = 1;
                                                    k = -4;
                                                }
                                            }
                                        } else
                                        {
                                            in.read(abyte0, 0, 1);
                                            i1 = 1;
                                            if(abyte0[0] == 60)
                                            {
                                                System.out.println("failed!!!");
                                                i = 1;
                                                k = -4;
                                            } else
                                            {
                                                i1 += in.read(abyte0, 1, 511);
                                            }
                                        }
                                    }
                                    if(i1 < 0)
                                    {
                                        i = 1;
                                        i1 = 0;
                                    }
                                    // write the read bytes to the output stream
                                    outputstream.write(abyte0, 0, i1);
                                    j += i1;
                                    // if there is a listener, fire the progress
                                    if(listener1 != null)
                                    {
                                        listener1.fireProgress(j, expected);
                                    }
                                    // while bytes are left, read them from
                                    // the input stream and write them to the output stream
                                    if(i == 0) {
                                        // Reads at most what available() reports, capped at 512,
                                        // to avoid blocking on a full buffer. When nothing is
                                        // available it blocks on a single byte.
                                        while(true) {
                                            j1 = in.available();
                                            // if the process has been aborted, break the loop
                                            if(aborted) {
                                                break;
                                            }
                                            if(j1 > 0 && j1 < 512) {
                                                i1 = in.read(abyte0, 0, j1);
                                            } else {
                                                if(j1 <= 0) {
                                                    j1 = in.read();
                                                    if(j1 < 0 || j1 > 255) {
                                                        i1 = -1;
                                                    } else {
                                                        abyte0[0] = (byte)j1;
                                                        i1 = 1;
                                                    }
                                                } else {
                                                    i1 = in.read(abyte0, 0, 512);
                                                }
                                            }
                                            // end of stream, break the loop
                                            if(i1 < 0) {
                                                break;
                                            }
                                            outputstream.write(abyte0, 0, i1);
                                            j += i1;
                                            if(listener1 != null) {
                                                listener1.fireProgress(j, expected);
                                            }
                                        }
                                    }
                                }
                                catch(IOException ioexception)
                                {
                                    k = -3;
                                }
                                try
                                {
                                    // close the output stream
                                    outputstream.close();
                                }
                                catch(IOException ioexception1) { }
                                try
                                {
                                    // close the data input stream
                                    in.close();
                                }
                                catch(IOException ioexception2) { }
                                try
                                {
                                    // close the connection
                                    conn.close();
                                }
                                catch(Exception exception1) { }
                                conn = null;
                                System.gc();
                                // if the process has been aborted, set a return status -2
                                if(aborted)
                                {
                                    // Abort overrides any earlier result code.
                                    k = -2;
                                }
                                // if there is a listener, notify it about the result
                                if(listener1 != null)
                                {
                                    listener1.handleResult(k);
                                }
                            }

                            private InputStream in;
                            private HttpConnection conn;
                            private BytePipe pipe;
                            private int expected;

                // Reader thread: reads bytes from the http input stream and writes
                // them to the output stream of a pipe
                {
                    in = passin;
                    conn = passconn;
                    // the pipe uses the configured buffer size, if one is set
                    pipe = getBufferSize(HttpTransfer.this) >= 0 ? new BytePipe(getBufferSize(HttpTransfer.this)) : new BytePipe();
                    // if data have no length then expected=0, otherwise the data length
                    expected = length != -1 ? length : 0;
                    // readers of this transfer read from the pipe's input stream
                    setInputStream(HttpTransfer.this, pipe.openInputStream());
                }
                        };
                        // start the reading thread
                        worker.start();
                    }
                }
            }
            catch(ConnectionNotFoundException connectionnotfoundexception)
            {
                status = -1;
            }
            catch(Exception exception)
            {
                status = -3;
            }
            if(status != 0)
            {
                if(listener != null)
                {
                    listener.handleResult(status);
                }
                try
                {
                    // obj may still be null here if opening failed; the resulting exception is
                    // caught and logged.
                    obj.close();
                }
                catch(Exception exception1)
                {
                    exception1.printStackTrace();
                }
                try
                {
                    ((Connection) (httpconnection)).close();
                }
                catch(Exception exception2)
                {
                    exception2.printStackTrace();
                }
                System.gc();
            }
        } else
        if(listener != null)
        {
            listener.handleResult(-2);
        }
        return true;
    }

    /**
     * Same as fetch but POSTs abyte0. flag picks an octet-stream body, otherwise form-urlencoded.
     * Status codes and threading are the same.
     */
    public final boolean post(String s, byte abyte0[], boolean flag)
    {
        aborted = false;
        status = 0;
        if(listener != null && !cancelled)
        {
            listener.begin();
        }
        InputStream obj = null;
        HttpConnection httpconnection = null;
        if(!aborted)
        {
            try
            {
                httpconnection = (HttpConnection)Connector.open(s, 3, true);
                if(aborted)
                {
                    status = -2;
                } else
                {
                    httpconnection.setRequestMethod("POST");
                    httpconnection.setRequestProperty("Accept", "application/octet-stream");
                    httpconnection.setRequestProperty("Content-type", !flag ? "application/x-www-form-urlencoded" : "application/octet-stream");
                    OutputStream outputstream = ((OutputConnection) (httpconnection)).openOutputStream();
                    // The whole body is written before the response is opened, which sends the
                    // request.
                    outputstream.write(abyte0);
                    obj = ((InputConnection) (httpconnection)).openInputStream();
                    if(aborted)
                    {
                        status = -2;
                    } else
                    {
                        final int length = (int)((ContentConnection)httpconnection).getLength();
                        final InputStream passin = obj;
                        final HttpConnection passconn = httpconnection;
                        worker = new Thread("StreamExhaustingThread") {

                            public final void run()
                            {
                                OutputStream outputstream1 = pipe.openOutputStream();
                                DownloadTask.ListenerBroadcaster listener1 = getListener(HttpTransfer.this);
                                int j1 = 0;
                                int k1 = 0;
                                try
                                {
                                    byte abyte1[] = new byte[512];
                                    int l1 = 0;
                                    int i2 = 0;
                                    boolean flag2 = false;
                                    int j2 = in.available();
                                    if(aborted)
                                    {
                                        flag2 = true;
                                    }
                                    if(j2 > 0 && j2 < 512)
                                    {
                                        l1 = in.read(abyte1, 0, 1);
                                        i2 = 1;
                                        if(abyte1[0] == 60)
                                        {
                                            System.out.println("failed!!!");
                                            flag2 = true;
                                            j1 = -4;
                                        } else
                                        {
                                            i2 += in.read(abyte1, 1, j2 - 1);
                                        }
                                    } else
                                    {
                                        if(j2 <= 0)
                                        {
                                            try
                                            {
                                                Thread.sleep(100L);
                                            }
                                            catch(Exception exception1) { }
                                            l1 = in.read();
                                            if(l1 < 0 || l1 > 255)
                                            {
                                                i2 = -1;
                                            } else
                                            {
                                                abyte1[0] = (byte)l1;
                                                i2 = 1;
                                                if(abyte1[0] == 60)
                                                {
                                                    System.out.println("failed!!!");
                                                    flag2 = true;
                                                    j1 = -4;
                                                }
                                            }
                                        } else
                                        {
                                            l1 = in.read(abyte1, 0, 1);
                                            i2 = 1;
                                            if(abyte1[0] == 60)
                                            {
                                                System.out.println("failed!!!");
                                                flag2 = true;
                                                j1 = -4;
                                            } else
                                            {
                                                i2 += in.read(abyte1, 1, 511);
                                            }
                                        }
                                    }
                                    if(i2 < 0)
                                    {
                                        flag2 = true;
                                        i2 = 0;
                                    }
                                    outputstream1.write(abyte1, 0, i2);
                                    k1 += i2;
                                    if(listener1 != null)
                                    {
                                        listener1.fireProgress(k1, expected);
                                    }
                                    if(!flag2) {
                                        do {
                                            j2 = in.available();
                                            if(aborted)
                                            {
                                                break;
                                            }
                                            if(j2 > 0 && j2 < 512) {
                                                i2 = in.read(abyte1, 0, j2);
                                            } else {
                                                if(j2 <= 0) {
                                                    l1 = in.read();
                                                    if(l1 < 0 || l1 > 255) {
                                                        i2 = -1;
                                                    } else {
                                                        abyte1[0] = (byte)l1;
                                                        i2 = 1;
                                                    }
                                                } else {
                                                    i2 = in.read(abyte1, 0, 512);
                                                }
                                            }
                                            if(i2 < 0) {
                                                break;
                                            }
                                            outputstream1.write(abyte1, 0, i2);
                                            k1 += i2;
                                            if(listener1 != null) {
                                                listener1.fireProgress(k1, expected);
                                            }
                                        } while(true);
                                    }
                                }
                                catch(IOException ioexception)
                                {
                                    j1 = -3;
                                }
                                try
                                {
                                    outputstream1.close();
                                }
                                catch(IOException ioexception1) { }
                                try
                                {
                                    in.close();
                                }
                                catch(IOException ioexception2) { }
                                try
                                {
                                    conn.close();
                                }
                                catch(Exception exception2) { }
                                conn = null;
                                System.gc();
                                if(aborted)
                                {
                                    j1 = -2;
                                }
                                if(listener1 != null)
                                {
                                    listener1.handleResult(j1);
                                }
                            }

                            private InputStream in;
                            private HttpConnection conn;
                            private BytePipe pipe;
                            private int expected;

                        
                        {
                            in = passin;
                            conn = passconn;
                            pipe = getBufferSize(HttpTransfer.this) >= 0 ? new BytePipe(getBufferSize(HttpTransfer.this)) : new BytePipe();
                            expected = length != -1 ? length : 0;
                            setInputStream(HttpTransfer.this, pipe.openInputStream());
                        }
                        };
                        worker.start();
                    }
                }
            }
            catch(ConnectionNotFoundException connectionnotfoundexception)
            {
                status = -1;
            }
            catch(Exception exception)
            {
                status = -3;
            }
            if(status != 0)
            {
                if(listener != null)
                {
                    listener.handleResult(status);
                }
                try
                {
                    obj.close();
                }
                catch(Exception exception3)
                {
                    exception3.printStackTrace();
                }
                try
                {
                    httpconnection.close();
                }
                catch(Exception exception4)
                {
                    exception4.printStackTrace();
                }
                System.gc();
            }
        } else
        if(listener != null)
        {
            listener.handleResult(-2);
        }
        return true;
    }

    /**
     * Static accessors used by the anonymous worker threads. A negative buffer size selects
     * BytePipe's default.
     */
    public static int getBufferSize(HttpTransfer httptransfer)
    {
        return httptransfer.bufferSize;
    }

    public static InputStream setInputStream(HttpTransfer httptransfer, InputStream inputstream)
    {
        httptransfer.inputStream = inputstream;
        return inputstream;
    }

    public static DownloadTask.ListenerBroadcaster getListener(HttpTransfer httptransfer)
    {
        return httptransfer.listener;
    }

    public int status;
    public boolean aborted;
    public boolean cancelled;
    public InputStream inputStream;
    private DownloadTask.ListenerBroadcaster listener;
    private Thread worker;
    private int bufferSize;
}
