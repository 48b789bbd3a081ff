/*
 * A javax.microedition.media Player for AMR data that makes no sound: start runs a daemon thread
 * that waits out the rest of the duration, counted at 20 ms per frame, then reports END_OF_MEDIA
 * and restarts while loops remain.
 */
package standin.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in for the phone's AMR playback (MicroEmulator has none): a Player for "audio/amr" that
 * reads the AMR-NB data, plays it silently for as long as its frames last (20 ms each) and then
 * reports the end of media. It realizes, prefetches, starts, stops and closes like a real player
 * and has a VolumeControl that keeps its level and mute flag.
 */
public final class SilentAmrPlayer implements Player {

    public static final String CONTENT_TYPE = "audio/amr";

    /** Bytes of speech data after the one-byte frame header, by AMR-NB frame type 0..15. */
    private static final int[] FRAME_SIZES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };

    private final long durationMicros;
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    private final Volume volume = new Volume();
    private int state = UNREALIZED;
    private int loopCount = 1;
    private long startedAt;
    private long mediaTimeMicros = 0;
    private Thread playThread;

    public SilentAmrPlayer(InputStream stream) throws IOException {
        durationMicros = countFrames(stream) * 20000L;
    }

    /** Counts the frames after the "#!AMR\n" header; data without the header counts as none. */
    private static long countFrames(InputStream in) throws IOException {
        byte[] magic = new byte[6];
        int n = 0;
        while (n < 6) {
            int r = in.read(magic, n, 6 - n);
            if (r <= 0) {
                return 0;
            }
            n += r;
        }
        if (!new String(magic, "ISO-8859-1").equals("#!AMR\n")) {
            return 0;
        }
        long frames = 0;
        int header;
        while ((header = in.read()) >= 0) {
            int size = FRAME_SIZES[(header >> 3) & 0x0f];
            if (in.skip(size) < size) {
                break;
            }
            frames++;
        }
        return frames;
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("player closed");
        }
    }

    public synchronized void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        final long remaining = (durationMicros - mediaTimeMicros) / 1000;
        playThread = new Thread("SilentAmrPlayer") {
            public void run() {
                playFor(this, remaining);
            }
        };
        playThread.setDaemon(true);
        playThread.start();
        notifyListeners(PlayerListener.STARTED, Long.valueOf(mediaTimeMicros));
    }

    /** Waits out the rest of the media, then reports its end unless stopped or closed meanwhile. */
    private void playFor(Thread self, long millis) {
        synchronized (this) {
            long end = System.currentTimeMillis() + millis;
            long left;
            while (playThread == self && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (playThread != self) {
                return;
            }
            playThread = null;
            state = PREFETCHED;
            mediaTimeMicros = 0;
        }
        notifyListeners(PlayerListener.END_OF_MEDIA, Long.valueOf(durationMicros));
        if (loopCount > 1 || loopCount == -1) {
            if (loopCount > 1) {
                loopCount--;
            }
            try {
                start();
            } catch (MediaException e) {
            }
        }
    }

    public synchronized void stop() throws MediaException {
        checkNotClosed();
        if (state != STARTED) {
            return;
        }
        mediaTimeMicros = getMediaTime();
        playThread = null;
        state = PREFETCHED;
        notifyAll();
        notifyListeners(PlayerListener.STOPPED, Long.valueOf(mediaTimeMicros));
    }

    public synchronized void deallocate() {
        checkNotClosed();
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            playThread = null;
            state = CLOSED;
            notifyAll();
        }
        notifyListeners(PlayerListener.CLOSED, null);
    }

    /**
     * MMAPI also throws IllegalStateException while the player is unrealized; this stub only
     * checks for closed.
     */
    public synchronized long setMediaTime(long now) throws MediaException {
        checkNotClosed();
        mediaTimeMicros = Math.max(0, Math.min(now, durationMicros));
        return mediaTimeMicros;
    }

    public synchronized long getMediaTime() {
        if (state == STARTED) {
            return Math.min(durationMicros, mediaTimeMicros + (System.currentTimeMillis() - startedAt) * 1000);
        }
        return mediaTimeMicros;
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return durationMicros;
    }

    /**
     * Returns the type even when unrealized or closed, where MMAPI throws IllegalStateException.
     */
    public String getContentType() {
        return CONTENT_TYPE;
    }

    /**
     * Unlike MMAPI, which throws IllegalStateException when the player is started or closed, this
     * stub accepts a new loop count in any state.
     */
    public synchronized void setLoopCount(int count) {
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    private void notifyListeners(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.elementAt(i).playerUpdate(this, event, data);
        }
    }

    /**
     * Returns the control in any state, where MMAPI throws IllegalStateException when the player
     * is unrealized or closed.
     */
    public Control[] getControls() {
        return new Control[] { volume };
    }

    public Control getControl(String type) {
        if ("VolumeControl".equals(type) || "javax.microedition.media.control.VolumeControl".equals(type)) {
            return volume;
        }
        return null;
    }

    /** Keeps the level (0..100) and the mute flag; nothing is heard either way. */
    private final class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted = false;

        public void setMute(boolean mute) {
            if (muted != mute) {
                muted = mute;
                notifyListeners(PlayerListener.VOLUME_CHANGED, this);
            }
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int newLevel) {
            int clamped = Math.max(0, Math.min(100, newLevel));
            if (clamped != level) {
                level = clamped;
                notifyListeners(PlayerListener.VOLUME_CHANGED, this);
            }
            return level;
        }

        public int getLevel() {
            return level;
        }
    }
}
