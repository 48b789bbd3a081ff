package standin.gps;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in GPS receiver byte stream: at each whole second it makes the $GPGGA and $GPRMC
 * sentences of the track walker's position ready and hands them out like a serial line would.
 * read blocks until the next second's sentences exist; available counts only what is ready, so
 * a reader that polls it never blocks. After close, reads return end of stream.
 */
public final class NmeaStream extends InputStream {

    private final TrackWalker walker;
    private byte[] pending = new byte[0];
    private int position = 0;
    private long nextMillis;
    private volatile boolean closed = false;

    public NmeaStream() throws IOException {
        this(new TrackWalker());
    }

    public NmeaStream(TrackWalker walker) {
        this.walker = walker;
        this.nextMillis = System.currentTimeMillis();
    }

    /** Makes the next second's sentences ready once their time has come. */
    private void refill() {
        if (position < pending.length) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now < nextMillis) {
            return;
        }
        // Seconds in which nothing was read are skipped, not queued, unlike a receiver, which
        // sends every second whether or not it is read.
        pending = NmeaSentences.both(walker, now).getBytes();
        position = 0;
        nextMillis = (now / 1000 + 1) * 1000;
    }

    public synchronized int available() throws IOException {
        if (closed) {
            return 0;
        }
        refill();
        return pending.length - position;
    }

    public synchronized int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n <= 0 ? -1 : one[0] & 0xff;
    }

    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (!closed) {
            refill();
            int ready = pending.length - position;
            if (ready > 0) {
                int n = Math.min(ready, len);
                System.arraycopy(pending, position, b, off, n);
                position += n;
                return n;
            }
            long wait = nextMillis - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
        }
        return -1;
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }
}
