/*
 * Downloads from or posts to an HTTP URL and hands the response to readers through a BytePipe.
 * fetch or post opens the connection on the caller's thread, publishes the pipe's input end as
 * inputStream, and starts a worker thread that copies the response into the pipe's output end. The
 * listener, if any, gets begin at the start, progress after each chunk with the running total and
 * the expected length, and one result code: 0 for success, -1 for an unknown connection, -2 for an
 * abort, -3 for an exception, -4 when the first byte is rejected. Both the caller's thread and the
 * worker poll the public aborted flag between blocking steps, so another thread can stop a
 * transfer by setting it. waitForWorker joins the last worker started.
 */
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

public final class HttpTransfer
{

    /**
     * The listener receives the begin, progress and result calls. bufferSize starts at -1, which
     * makes each transfer use BytePipe's no-argument constructor.
     */
    public HttpTransfer(DownloadTask.ListenerBroadcaster transferListener)
    {
        status = 0;
        aborted = false;
        cancelled = false;
        worker = null;
        bufferSize = -1;
        listener = transferListener;
    }

    /**
     * With no listener, no begin, progress or result is reported; only status and inputStream show
     * the outcome.
     */
    public HttpTransfer()
    {
        status = 0;
        aborted = false;
        cancelled = false;
        worker = null;
        bufferSize = -1;
    }

    /**
     * Blocks until the most recent worker thread ends, and does nothing if no transfer has started
     * one. An interrupt ends the wait early after the stack trace is printed.
     */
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
     * Returns true whenever it returns normally; failures show only in status (for setup) and in
     * the listener's result code. Clearing aborted and status at entry lets one object run several
     * transfers in turn.
     */
    public final boolean fetch(String url)
    {
        aborted = false;
        status = 0;
        // cancelled suppresses only this begin notification; the transfer still runs and its
        // result is still reported.
        if(listener != null && ! cancelled) {
            // notify the listener that a transfer begins
            listener.begin();
        }
        InputStream responseStream = null;
        HttpConnection connection = null;
        if(!aborted)
        {
            try
            {
                // create http connection
                connection = (HttpConnection)Connector.open(url, 3, true);
                // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions. aborted is
                // checked again after opening because opening can block, and an abort here goes
                // through the status path below, which closes the connection.
                if(aborted)
                {
                    status = -2;
                } else
                {
                    // set http connection method to GET
                    connection.setRequestMethod("GET");
                    // open the data input stream
                    responseStream = ((InputConnection) (connection)).openDataInputStream();
                    // Opening the input stream sends the request and can block, so abort is
                    // checked again before the worker is built.
                    if(aborted)
                    {
                        status = -2;
                    } else
                    {
                        // get the length of the data from the Content-Length header
                        // (-1 if it is unknown)
                        final int length = (int)((ContentConnection)connection).getLength();
                        // Copies the stream and connection into final locals so the anonymous
                        // thread's initializer can read them.
                        final InputStream passin = responseStream;
                        final HttpConnection passconn = connection;

                        // The instance initializer below runs while this object is built, before
                        // start, so inputStream already refers to the new pipe when fetch returns.
                        worker = new Thread("StreamExhaustingThread") {

                            public final void run()
                            {
                                // open the output stream of the pipe
                                OutputStream pipeOut = pipe.openOutputStream();
                                // get the listener (who is notified of the progress and result)
                                DownloadTask.ListenerBroadcaster progressListener = getListener(HttpTransfer.this);
                                // total counts the bytes written to the pipe. result stays 0
                                // unless the first byte is rejected, an IOException occurs or the
                                // transfer is aborted.
                                int total = 0;
                                int result = 0;
                                try
                                {
                                    // read buffer with size 512
                                    byte buffer[] = new byte[512];
                                    int bytesRead = 0;
                                    int finished = 0;
                                    // check how much data can be read without blocking
                                    int available = in.available();
                                    // check whether the process has been aborted
                                    if(aborted)
                                    {
                                        // An abort noticed here still lets the first chunk be read
                                        // and written below; it only skips the main loop.
                                        finished = 1;
                                    }
                                    // read the first chunk; if nothing is available, sleep for 100ms
                                    // and then block on a single byte. A response starting with '<'
                                    // is treated as a failure.
                                    if(available > 0 && available < 512)
                                    {
                                        // Reads one byte first so it can be tested, then the
                                        // remaining available - 1 bytes; for example, with 200
                                        // available, 1 byte and then up to 199 more are read.
                                        in.read(buffer, 0, 1);
                                        bytesRead = 1;
                                        if(buffer[0] == 60)
                                        {
                                            System.out.println("failed!!!");
                                            // The rejected byte is still written to the pipe
                                            // below, because bytesRead stays 1.
                                            finished = 1;
                                            result = -4;
                                        } else
                                        {
                                            bytesRead += in.read(buffer, 1, available - 1);
                                        }
                                    } else
                                    {
                                        if(available <= 0)
                                        {
                                            try
                                            {
                                                Thread.sleep(100L);
                                            }
                                            catch(Exception exception) { }
                                            available = in.read();
                                            // read() returns -1 at end of stream, so an empty
                                            // response leaves bytesRead at -1 and finishes with
                                            // nothing written.
                                            if(available < 0 || available > 255)
                                            {
                                                bytesRead = -1;
                                            } else
                                            {
                                                buffer[0] = (byte)available;
                                                bytesRead = 1;
                                                if(buffer[0] == 60)
                                                {
                                                    System.out.println("failed!!!");
                                                    finished = 1;
                                                    result = -4;
                                                }
                                            }
                                        } else
                                        {
                                            // With 512 or more bytes available, reads one test
                                            // byte and then up to 511 more to fill the 512-byte
                                            // buffer.
                                            in.read(buffer, 0, 1);
                                            bytesRead = 1;
                                            if(buffer[0] == 60)
                                            {
                                                System.out.println("failed!!!");
                                                finished = 1;
                                                result = -4;
                                            } else
                                            {
                                                bytesRead += in.read(buffer, 1, 511);
                                            }
                                        }
                                    }
                                    // A negative count means end of stream. Resetting it to 0
                                    // makes the write below write nothing, but one progress call
                                    // still fires.
                                    if(bytesRead < 0)
                                    {
                                        finished = 1;
                                        bytesRead = 0;
                                    }
                                    // write the read bytes to the output stream
                                    pipeOut.write(buffer, 0, bytesRead);
                                    total += bytesRead;
                                    // if there is a listener, fire the progress
                                    if(progressListener != null)
                                    {
                                        // Progress is reported on this worker thread, not on the
                                        // thread that called fetch.
                                        progressListener.fireProgress(total, expected);
                                    }
                                    // while bytes are left, read them from
                                    // the input stream and write them to the output stream
                                    if(finished == 0) {
                                        while(true) {
                                            // available is read again on each pass so the read
                                            // size follows what the stream has buffered. Fewer
                                            // than 512 bytes are read exactly, 0 blocks for a
                                            // single byte, and 512 or more fills the buffer.
                                            available = in.available();
                                            // if the process has been aborted, break the loop
                                            if(aborted) {
                                                break;
                                            }
                                            if(available > 0 && available < 512) {
                                                bytesRead = in.read(buffer, 0, available);
                                            } else {
                                                if(available <= 0) {
                                                    // This blocking single-byte read is where the loop
                                                    // waits for more data and where end of stream
                                                    // appears as -1.
                                                    available = in.read();
                                                    if(available < 0 || available > 255) {
                                                        bytesRead = -1;
                                                    } else {
                                                        buffer[0] = (byte)available;
                                                        bytesRead = 1;
                                                    }
                                                } else {
                                                    bytesRead = in.read(buffer, 0, 512);
                                                }
                                            }
                                            // end of stream, break the loop
                                            if(bytesRead < 0) {
                                                break;
                                            }
                                            // Bytes reach the pipe in arrival order; a write that
                                            // throws IOException ends the copy with result -3.
                                            pipeOut.write(buffer, 0, bytesRead);
                                            total += bytesRead;
                                            if(progressListener != null) {
                                                progressListener.fireProgress(total, expected);
                                            }
                                        }
                                    }
                                }
                                catch(IOException ioexception)
                                {
                                    // Reading or writing failed; the closing steps still run
                                    // below, and an abort replaces -3 with -2.
                                    result = -3;
                                }
                                // Each close has its own try, so a failure in one does not skip
                                // the others; the pipe's output end is closed first.
                                try
                                {
                                    // close the output stream
                                    pipeOut.close();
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
                                    result = -2;
                                }
                                // if there is a listener, notify it about the result
                                if(progressListener != null)
                                {
                                    // handleResult runs on the worker thread after the streams and
                                    // connection are closed.
                                    progressListener.handleResult(result);
                                }
                            }

                            // in and conn are the response stream and connection handed over from
                            // fetch, pipe links this worker to readers of inputStream, and
                            // expected is the Content-Length or 0.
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
                // Connector raises this when the target cannot be found or its protocol is not
                // supported.
                status = -1;
            }
            catch(Exception exception)
            {
                // Catches any other setup failure, such as an IOException from open or a
                // ClassCastException when the URL does not yield an HttpConnection.
                status = -3;
            }
            // A non-zero status means this call started no worker, because start is the last step
            // in the try. The result is therefore reported here on the caller's thread, and
            // whatever was opened is closed.
            if(status != 0)
            {
                if(listener != null)
                {
                    listener.handleResult(status);
                }
                try
                {
                    // responseStream may still be null here if opening failed; the resulting exception is
                    // caught and logged.
                    responseStream.close();
                }
                catch(Exception exception1)
                {
                    exception1.printStackTrace();
                }
                try
                {
                    ((Connection) (connection)).close();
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
            // Reached only if aborted was set between the reset at entry and this check; no
            // connection was opened.
            listener.handleResult(-2);
        }
        return true;
    }

    /**
     * Same as fetch but POSTs body. octetStream picks an octet-stream body, otherwise form-urlencoded.
     * Status codes and threading are the same.
     */
    public final boolean post(String url, byte body[], boolean octetStream)
    {
        // Resets the flags like fetch does, so an abort set before the call is forgotten.
        aborted = false;
        status = 0;
        if(listener != null && !cancelled)
        {
            listener.begin();
        }
        InputStream responseStream = null;
        HttpConnection connection = null;
        if(!aborted)
        {
            try
            {
                // Opened the same way as in fetch: read-write, with timeout exceptions requested.
                connection = (HttpConnection)Connector.open(url, 3, true);
                if(aborted)
                {
                    status = -2;
                } else
                {
                    // Method and headers are set before the body stream is opened, since
                    // HttpConnection accepts them only before the request goes out.
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Accept", "application/octet-stream");
                    connection.setRequestProperty("Content-type", !octetStream ? "application/x-www-form-urlencoded" : "application/octet-stream");
                    // The body is written in one call; opening the input stream below sends the
                    // request and starts reading the response.
                    OutputStream requestBody = ((OutputConnection) (connection)).openOutputStream();
                    requestBody.write(body);
                    responseStream = ((InputConnection) (connection)).openInputStream();
                    // An abort that happened during the body write or while the request was sent
                    // is caught here and handled by the status path.
                    if(aborted)
                    {
                        status = -2;
                    } else
                    {
                        // Uses the same handover as fetch: final locals for the worker's
                        // initializer, which publishes the pipe's input end before start.
                        final int length = (int)((ContentConnection)connection).getLength();
                        final InputStream passin = responseStream;
                        final HttpConnection passconn = connection;
                        worker = new Thread("StreamExhaustingThread") {

                            public final void run()
                            {
                                OutputStream pipeOut = pipe.openOutputStream();
                                DownloadTask.ListenerBroadcaster progressListener = getListener(HttpTransfer.this);
                                int result = 0;
                                int total = 0;
                                try
                                {
                                    byte buffer[] = new byte[512];
                                    // nextByte keeps the raw return value of read(), separate from
                                    // the running count in bytesRead.
                                    int nextByte = 0;
                                    int bytesRead = 0;
                                    boolean finished = false;
                                    int available = in.available();
                                    if(aborted)
                                    {
                                        finished = true;
                                    }
                                    // The first chunk follows the same three cases as fetch (fewer
                                    // than 512 available, none available, or 512 and more), and
                                    // each case tests the first byte before reading the rest.
                                    if(available > 0 && available < 512)
                                    {
                                        nextByte = in.read(buffer, 0, 1);
                                        bytesRead = 1;
                                        if(buffer[0] == 60)
                                        {
                                            System.out.println("failed!!!");
                                            finished = true;
                                            result = -4;
                                        } else
                                        {
                                            bytesRead += in.read(buffer, 1, available - 1);
                                        }
                                    } else
                                    {
                                        if(available <= 0)
                                        {
                                            try
                                            {
                                                Thread.sleep(100L);
                                            }
                                            catch(Exception exception1) { }
                                            // After the pause, a blocking single-byte read; -1
                                            // marks an empty response.
                                            nextByte = in.read();
                                            if(nextByte < 0 || nextByte > 255)
                                            {
                                                bytesRead = -1;
                                            } else
                                            {
                                                buffer[0] = (byte)nextByte;
                                                bytesRead = 1;
                                                if(buffer[0] == 60)
                                                {
                                                    System.out.println("failed!!!");
                                                    finished = true;
                                                    result = -4;
                                                }
                                            }
                                        } else
                                        {
                                            nextByte = in.read(buffer, 0, 1);
                                            bytesRead = 1;
                                            if(buffer[0] == 60)
                                            {
                                                System.out.println("failed!!!");
                                                finished = true;
                                                result = -4;
                                            } else
                                            {
                                                bytesRead += in.read(buffer, 1, 511);
                                            }
                                        }
                                    }
                                    // End of stream on the first read leaves zero bytes written
                                    // and skips the loop.
                                    if(bytesRead < 0)
                                    {
                                        finished = true;
                                        bytesRead = 0;
                                    }
                                    pipeOut.write(buffer, 0, bytesRead);
                                    total += bytesRead;
                                    if(progressListener != null)
                                    {
                                        progressListener.fireProgress(total, expected);
                                    }
                                    // Copies until end of stream or abort, sizing each read from
                                    // available as fetch does.
                                    if(!finished) {
                                        do {
                                            available = in.available();
                                            if(aborted)
                                            {
                                                break;
                                            }
                                            if(available > 0 && available < 512) {
                                                bytesRead = in.read(buffer, 0, available);
                                            } else {
                                                if(available <= 0) {
                                                    nextByte = in.read();
                                                    if(nextByte < 0 || nextByte > 255) {
                                                        bytesRead = -1;
                                                    } else {
                                                        buffer[0] = (byte)nextByte;
                                                        bytesRead = 1;
                                                    }
                                                } else {
                                                    bytesRead = in.read(buffer, 0, 512);
                                                }
                                            }
                                            if(bytesRead < 0) {
                                                break;
                                            }
                                            pipeOut.write(buffer, 0, bytesRead);
                                            total += bytesRead;
                                            if(progressListener != null) {
                                                progressListener.fireProgress(total, expected);
                                            }
                                        } while(true);
                                    }
                                }
                                catch(IOException ioexception)
                                {
                                    // An IOException from the stream or the pipe gives -3, unless
                                    // an abort turns it into -2 below.
                                    result = -3;
                                }
                                // Closes the pipe's output end, the response stream and the
                                // connection, each in its own try.
                                try
                                {
                                    pipeOut.close();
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
                                    result = -2;
                                }
                                // The result is reported on the worker thread after cleanup.
                                if(progressListener != null)
                                {
                                    progressListener.handleResult(result);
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
                // Uses the same status codes as fetch for setup failures.
                status = -1;
            }
            catch(Exception exception)
            {
                status = -3;
            }
            // No worker was started for this call, so the result is reported on the caller's
            // thread and what was opened is closed.
            if(status != 0)
            {
                if(listener != null)
                {
                    listener.handleResult(status);
                }
                try
                {
                    responseStream.close();
                }
                catch(Exception exception3)
                {
                    exception3.printStackTrace();
                }
                try
                {
                    connection.close();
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
            // Reached only if an abort arrived between the reset at entry and the check above.
            listener.handleResult(-2);
        }
        return true;
    }

    /**
     * These static accessors let the worker threads read bufferSize and the listener, and publish
     * the pipe's input end through the outer object.
     */
    public static int getBufferSize(HttpTransfer transfer)
    {
        return transfer.bufferSize;
    }

    /**
     * Replaces inputStream and returns the same stream.
     */
    public static InputStream setInputStream(HttpTransfer transfer, InputStream stream)
    {
        transfer.inputStream = stream;
        return stream;
    }

    public static DownloadTask.ListenerBroadcaster getListener(HttpTransfer transfer)
    {
        return transfer.listener;
    }

    /**
     * Set only for setup failures in fetch or post (-1, -2 or -3). A transfer whose worker started
     * leaves it at 0, and later results go only to the listener.
     */
    public int status;
    /**
     * Checked after each blocking setup step and on every pass of the copy loop; setting it to
     * true ends the copy with result -2.
     */
    public boolean aborted;
    public boolean cancelled;
    /**
     * The reader end of the current pipe, replaced by each fetch or post that starts a worker.
     */
    public InputStream inputStream;
    private DownloadTask.ListenerBroadcaster listener;
    /**
     * Only the latest worker is kept, so waitForWorker waits for that one.
     */
    private Thread worker;
    private int bufferSize;
}
