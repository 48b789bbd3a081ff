/*
 * Reads positions from one of three sources and hands them to the map and navigation code.
 * startReader chooses the source from AppSettings.gpsSource: the platform Location API listener
 * (0), or a thread that reads NMEA text from a stream URL (1) or from a serial port (2) and queues
 * $GPRMC and $GPGGA sentences in routeTracker for an NmeaPositionThread. The state byte is 0 with
 * a fix, 1 when fixes stop or the provider is waiting, and 2 when the link closes. setState plays
 * a sound and notifies the state listeners on each change. The nested MapCanvas registers for
 * fixes and state, and draws the map, the pointer and the guidance panels.
 */
package unnamed;

import com.webraska.nav.midlet.GpsStateListener;
import com.webraska.nav.midlet.MainMidlet;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

public final class GpsManager {

    /**
     * Connector URL for source 1. When it is null or empty, startReader starts no reader thread
     * for that source. Source 2 only checks it for null and opens its own fixed serial address.
     */
    private String url;
    /**
     * Provider obtained by startReader for source 0. The NmeaLocationListener is registered on it.
     */
    private LocationProvider locationProvider;
    /**
     * Open link for source 1. A null value tells the reader thread to open it on its next pass,
     * and closeBluetooth sets it back to null after closing.
     */
    public StreamConnection streamConnection = null;
    /**
     * Input side of whichever link is open, shared by sources 1 and 2. The reader thread reads
     * from it and the close methods close it.
     */
    public InputStream inputStream = null;
    /**
     * Serial link for source 2. It follows the same rule as streamConnection: null means reopen on
     * the next pass, and closeComm resets it.
     */
    public CommConnection commConnection = null;
    /**
     * Write side of the source 2 port, used once after each open to send the start line.
     */
    public OutputStream outputStream = null;

    /**
     * 0 while valid fixes arrive, 1 when fixes have stopped or the provider is waiting, 2 with no
     * link. It starts at 2 and is written through setState in this class, so the sound and the
     * listeners follow each change.
     */
    public byte state = 2;
    /**
     * Last state that the listeners were told about. setState compares against it, so a repeated
     * value plays no sound and sends no notification.
     */
    public byte previousState = 2;
    /**
     * Set once data or a working provider has been seen on the current link. The 3000 ms lost
     * checks only apply while it is set, and both close methods clear it.
     */
    public boolean gpsActive;
    /**
     * While true, the reader threads queue no sentences, onPosition drops fixes and Location API
     * updates are ignored. startListening sets it and stopListening clears it.
     */
    public boolean paused = false;
    /**
     * Time of the last good fix, or of the last link open. Each 3000 ms lost check measures from
     * this value.
     */
    private long lastFixTime = 0L;
    /**
     * The Location API listener made for source 0. It stays null for sources 1 and 2, which is
     * what keeps stopListening from switching back.
     */
    public ScreenHost fallbackListener = null;
    /**
     * Receives the route commands and supplies getPosition. It is either the Location API listener
     * or an NmeaPositionThread, and it stays null if startReader has not set a source up.
     */
    public ScreenHost activeListener = null;

    /**
     * Raw bytes from one read. Its 1024-byte length caps how much text is parsed in one pass of
     * the reader loop.
     */
    private byte[] readBuffer = new byte[1024];
    /**
     * Builds sentences from characters. feed returns true when one completes, and the reader
     * thread sets its handler to satelliteStatus so the result lands there.
     */
    private LineParser nmeaDecoder;
    /**
     * The same object receives each decoded sentence, and that object is what routeTracker.add is
     * given.
     */
    private OutputBuffer satelliteStatus = new OutputBuffer();
    /**
     * Ten buffers created by startReader and handed to routeTracker as its slots.
     */
    private OutputBuffer[] satellites;
    /**
     * Queue between the reader thread and the NmeaPositionThread. The idle close and the lost
     * checks in the reader loops fire only while it is empty.
     */
    public RingBuffer routeTracker;

    /**
     * Gets each valid fix while intake is unpaused and the state is 0 (see onPosition). resetRoute
     * replaces it unless asked to keep it.
     */
    public Route positionFilter = new Route();

    /**
     * Canvases that get every fix through notifyMapListeners. Add and remove lock on the vector
     * itself.
     */
    private PVector mapListeners = new PVector(5);
    /**
     * Listeners told every new state value by notifyStateChanged.
     */
    private PVector mainListeners = new PVector(5);

    /**
     * Player read from AppSettings when the manager is built, used by playStateSound.
     */
    private AudioPlayer soundPlayer = AppSettings.getInstance().audioPlayer;


    /**
     * Only stores the URL. No source is opened and no thread runs until startReader.
     */
    public GpsManager(String connectionString) {
        this.url = connectionString;
    }

    /**
     * Prepares a new session and pauses intake. An existing NmeaPositionThread is cleared and
     * kept; in any other case a new one is built on routeTracker, started and made active. Returns
     * true only when a thread was created. paused stays set until stopListening.
     */
    public final boolean startListening() {
        boolean newlyCreated = false;

        if (activeListener != null && activeListener instanceof NmeaPositionThread) {
            activeListener.clear();
        } else {
            newlyCreated = true;
            activeListener = new NmeaPositionThread(this, routeTracker);
            ((NmeaPositionThread) activeListener).start();
        }

        paused = true;
        // Releases anything waiting on this manager's monitor, such as a caller in pauseBriefly,
        // so it sees the new pause at once.
        wakeWaiters();
        return newlyCreated;
    }

    /**
     * Waits up to 50 ms on this manager's monitor. wakeWaiters, which the reader threads call
     * after position sentences, ends the wait early. An interrupt is printed and otherwise
     * ignored.
     */
    public final synchronized void pauseBriefly() {
        try {
            this.wait(50L);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * notifyAll needs the monitor, hence synchronized. The source 1 thread calls it after every
     * position sentence, and the source 2 thread only after one it queued.
     */
    public final synchronized void wakeWaiters() {
        this.notifyAll();
    }

    /**
     * The NmeaPositionThread is stopped, and the provider listener restored, only when
     * restoreProvider is set. Otherwise the thread stays active and only the pause is lifted. When
     * the source is 1 or 2, fallbackListener is still null here, so nothing is restored and the
     * thread stays active.
     */
    public final void stopListening() {
        if(AppSettings.getInstance().restoreProvider && activeListener instanceof NmeaPositionThread
            && fallbackListener != null)
        {
            ((NmeaPositionThread)activeListener).requestStop();
            // From here getPosition and the route methods go to the Location API listener again.
            activeListener = fallbackListener;
        }
        
        paused = false;
    }

    /**
     * Synchronized, so calls from the reader thread, the location callback and other callers do
     * not interleave. Each call with 0 refreshes lastFixTime even when the state does not change,
     * which is what holds off the 3000 ms lost checks while fixes keep arriving. The sound and the
     * listener calls happen only on a real change, and the listeners run while this manager's lock
     * is held.
     */
    public final synchronized void setState(byte newState) {
        state = newState;

        if (newState == 0) {
            lastFixTime = System.currentTimeMillis();
        }

        if (previousState != newState) {
            // previousState still holds the old value here, which playStateSound needs in order to
            // pick a clip.
            playStateSound(previousState, newState);
            previousState = newState;
            notifyStateChanged(newState);
        }
    }

    /**
     * A fix is passed on only when intake is unpaused, the state is 0 and the fix reports itself
     * valid. Any other fix is dropped without notice.
     */
    public final void onPosition(GpsFix fix) {
        if (!paused && state == 0 && positionFilter != null 
            && fix.isValid()) {
            positionFilter.onUpdate(fix);
        }
    }

    /**
     * Returns what the active listener holds. For the Location API listener this is null after
     * refresh, until the next update arrives.
     */
    public final GpsFix getPosition() {
        return activeListener.getFix();
    }

    /**
     * Registers recSource as a page on the active listener, then hands it a new PathFinder over
     * the layers and the sequence. The last PathFinder flag is true only when mode is 3.
     */
    public final void startRoute(PagedSequence pagedSeq, LayerRegistry layerReg, RecordingSource recSource, int mode) {
        activeListener.showPage(recSource);
        activeListener.showResult(recSource, new PathFinder(layerReg, pagedSeq, true, mode == 3));
    }

    /**
     * Clears the route, the held fix and the tracking state of the active listener, then sends a
     * fresh GpsFix to each map listener. positionFilter is replaced unless keepRouteTracker is
     * true.
     */
    public final void resetRoute(boolean keepRouteTracker) {
        activeListener.showResult(null, null);
        activeListener.refresh();
        activeListener.clear();
        notifyMapListeners(new GpsFix());

        if (!keepRouteTracker) {
            positionFilter = new Route();
        }
    }

    /**
     * Passes the sequence on. The Location API listener keeps it only while a PathFinder is set.
     */
    public final void setRoute(PagedSequence pagedSeq) {
        activeListener.showSearch(pagedSeq);
    }

    /**
     * Each call builds a new queue and decoder, then sets up the chosen source. For sources 1 and
     * 2 it also starts a new NmeaPositionThread and, given a usable URL, a reader thread.
     */
    public final void startReader() {
        int i;
        // Ten slot buffers, filled with fresh objects before they go to the RingBuffer.
        satellites = new OutputBuffer[10];

        for (i = 0; i < satellites.length; ++i) {
            OutputBuffer ob = new OutputBuffer();
            satellites[i] = ob;
        }

        routeTracker = new RingBuffer(satellites);
        nmeaDecoder = new LineParser();
        Thread readerThread = null;

        // A gpsSource value other than 0, 1 or 2 sets nothing up and leaves activeListener as it
        // was.
        switch (AppSettings.getInstance().gpsSource) {
            case 0:
                try {
                    // If getInstance or the registration throws, the error is printed and
                    // activeListener is not set, while fallbackListener already holds the new
                    // listener.
                    fallbackListener = new NmeaLocationListener();
                    locationProvider = LocationProvider.getInstance(new Criteria());
                    // Under the Location API an interval of 1 asks for an update each second, and
                    // -1 for the timeout and maximum age means the provider's defaults.
                    locationProvider.setLocationListener((LocationListener) fallbackListener, 1, -1, -1);
                    // The link counts as active at once, so the 3000 ms lost check in
                    // locationUpdated applies from the first update.
                    gpsActive = true;
                    activeListener = fallbackListener;
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println(e.toString());
                }
                break;

            case 1:
                // The consumer thread starts here, and the reader thread only at the end of
                // startReader.
                activeListener = new NmeaPositionThread(this, routeTracker);
                ((NmeaPositionThread) activeListener).start();

                // A null or empty URL leaves this source with a consumer thread and no reader.
                if (url != null && !url.equals("")) {
                    // Loops without end: sleep, run the idle and lost checks, open the link if
                    // needed, read what has arrived and feed it to the decoder. sleepMillis also
                    // acts as a mode flag: 100 ms while the link works, 3000 ms after a failure,
                    // and the checks only run at 100.
                    readerThread = new Thread("BluetoothReaderThread") {
                        public long sleepMillis = 100L;
                        private final GpsManager owner = GpsManager.this;

                        public final void run() {
                            // Every decoded sentence is written into satelliteStatus, the object
                            // queued below.
                            owner.nmeaDecoder.handler = owner.satelliteStatus;
                            long idleTimer;
                            // idleTimer is the time of the last read and nmeaTimer the time of the
                            // last completed sentence. Both start now, as does lastFixTime, so no
                            // check fires on the first pass.
                            long nmeaTimer = idleTimer = System.currentTimeMillis();
                            owner.lastFixTime = idleTimer;

                            while (true) {
                                try {
                                    sleep(sleepMillis);
                                } catch (InterruptedException e) {
                                    ;
                                }

                                // The checks are skipped in failure mode, where the 3000 ms sleep
                                // serves as the retry delay.
                                if (sleepMillis == 100L) {
                                    long currentTime = System.currentTimeMillis();

                                    // No bytes for more than 3000 ms with nothing queued closes
                                    // the link, which sets state 2 and makes the next pass reopen
                                    // it. Example: last read at t, check at t + 3100 with an empty
                                    // queue, so closeBluetooth runs.
                                    if (currentTime - idleTimer > 3000L 
                                        && owner.routeTracker.isEmpty()) {
                                        owner.closeBluetooth();
                                        // Restarted after the close, because the close itself
                                        // sleeps 1000 ms.
                                        idleTimer = System.currentTimeMillis();
                                    }

                                    // Bytes may keep coming, but more than 3000 ms without a
                                    // refresh of lastFixTime and with an empty queue gives state
                                    // 1. setState(0) and each open refresh that time.
                                    if (owner.gpsActive 
                                        && currentTime - owner.lastFixTime > 3000L 
                                        && owner.routeTracker.isEmpty()) {
                                        owner.setState((byte) 1);
                                    }
                                }

                                int bytesRead = 0;
                                try {
                                    // A null link means this is the first pass or a close
                                    // happened, so it is opened here. If the open fails, the catch
                                    // below closes the link and sets the 3000 ms delay.
                                    if (owner.streamConnection == null) {
                                        sleepMillis = 3000L;
                                        System.currentTimeMillis();
                                        
                                        // The URL's scheme decides the link type. If the result is
                                        // not a StreamConnection, the cast throws into the catch
                                        // below.
                                        owner.streamConnection = 
                                            (StreamConnection) Connector.open(owner.url);
                                        owner.inputStream = (
                                            (InputConnection) owner.streamConnection).openInputStream();
                                
                                        // After a good open the timers all restart, so the link
                                        // gets a full 3000 ms before the idle or lost checks can
                                        // act.
                                        sleepMillis = 100L;
                                        nmeaTimer = idleTimer = System.currentTimeMillis();
                                        owner.lastFixTime = idleTimer;
                                    }

                                    // A blocking read. Zero or a negative count (end of stream)
                                    // skips parsing and loops. At end of stream, the idle check
                                    // closes the link after 3 s.
                                    // Only what has arrived is read, so a silent link does not
                                    // block the idle and lost checks above.
                                    if (owner.inputStream.available() <= 0) {
                                        continue;
                                    }
                                    bytesRead =
                                        owner.inputStream.read(owner.readBuffer);
                                    if (bytesRead <= 0) {
                                        continue;
                                    }

                                    if (bytesRead > owner.readBuffer.length) {
                                        bytesRead = owner.readBuffer.length;
                                    }

                                    // Any bytes show that the link is alive. gpsActive turns on
                                    // the lost check, and the new idleTimer holds off the idle
                                    // close.
                                    owner.gpsActive = true;
                                    idleTimer = System.currentTimeMillis();
                                } catch (Exception e) {
                                    System.out.println("Exception bluetooth " + e.getMessage());
                                    owner.closeBluetooth();
                                    sleepMillis = 3000L;
                                }

                                try {
                                    if (bytesRead > 0) {
                                        boolean parsed = false;

                                        // Each byte is fed to the decoder as one character. feed
                                        // returns true each time a sentence completes.
                                        for (int i = 0; i < bytesRead; ++i) {
                                            if (owner.nmeaDecoder.feed(
                                                (char) owner.readBuffer[i])) {
                                                parsed = true;
                                                // Only these two position sentence types are queued.
                                                // Any other completed sentence only counts toward
                                                // parsed.
                                                if (owner.satelliteStatus.isType("$GPRMC") 
                                                    || owner.satelliteStatus.isType("$GPGGA")) {
                                                    // While paused the sentence is dropped, but waiters
                                                    // are still woken.
                                                    if (!owner.paused) {
                                                        owner.routeTracker.add(owner.satelliteStatus);
                                                    }

                                                    owner.wakeWaiters();
                                                }
                                            }
                                        }

                                        // A completed sentence moves nmeaTimer to this pass's read
                                        // time. Otherwise, once reads have gone on for more than
                                        // 3000 ms without a completed sentence and the queue is
                                        // empty, state 1 is set. Example: sentences stop
                                        // completing at t while bytes still arrive, and a read
                                        // after t + 3000 drops the state to 1.
                                        if (parsed) {
                                            nmeaTimer = idleTimer;
                                        } else if (idleTimer - nmeaTimer > 3000L 
                                            && owner.routeTracker.isEmpty()) {
                                            owner.setState((byte) 1);
                                        }
                                    }
                                } catch (Exception e) {
                                    // Decoder and queue errors are printed and do not close the
                                    // link. The loop carries on with the next pass.
                                    System.out.println("Exception nmea " + e.getMessage());
                                }
                            }
                        }
                    };
                }
                break;

            // Same pattern as source 1, but on a serial port with a 5000 ms retry delay and a
            // start line written after each open. Here waiters are woken only for queued
            // sentences, and the no-sentence check ignores the queue.
            case 2:
                activeListener = new NmeaPositionThread(this, routeTracker);
                ((NmeaPositionThread) activeListener).start();

                // Only a null URL stops this source. The URL itself is not used here, because the
                // port address is fixed below.
                if (url != null) {
                    readerThread = new Thread("ComAT5hReaderThread") {
                        public long sleepMillis = 100L;
                        private final GpsManager owner = GpsManager.this;

                        public final void run() {
                            owner.nmeaDecoder.handler = owner.satelliteStatus;
                            long idleTimer;
                            long nmeaTimer = idleTimer = System.currentTimeMillis();
                            owner.lastFixTime = idleTimer;

                            while (true) {
                                try {
                                    sleep(sleepMillis);
                                } catch (InterruptedException e) {
                                    ;
                                }

                                // Same idle and lost checks as the source 1 thread, with closeComm
                                // as the close.
                                if (sleepMillis == 100L) {
                                    long currentTime = System.currentTimeMillis();

                                    if (currentTime - idleTimer > 3000L 
                                        && owner.routeTracker.isEmpty()) {
                                        owner.closeComm();
                                        idleTimer = System.currentTimeMillis();
                                    }

                                    if (owner.gpsActive 
                                        && currentTime - owner.lastFixTime > 3000L 
                                        && owner.routeTracker.isEmpty()) {
                                        owner.setState((byte) 1);
                                    }
                                }

                                int bytesRead = 0;
                                try {
                                    // Opened with the 9600 baud rate given in the address. Once
                                    // both streams are open, the fixed line "$STA" ending in CR LF
                                    // is written, and reading starts on the next pass.
                                    if (owner.commConnection == null) {
                                        sleepMillis = 5000L;
                                        System.currentTimeMillis();
                                        // closeComm sets commConnection to null, so every reopen
                                        // repeats this whole sequence, including the write.
                                        owner.commConnection =
                                            (CommConnection) Connector.open("comm:AT5;baudrate=9600");
                                        owner.inputStream =
                                            ((InputConnection) owner.commConnection).openInputStream();
                                        owner.outputStream =
                                            ((OutputConnection) owner.commConnection).openOutputStream();
                                        owner.outputStream.write("$STA\r\n".getBytes());
                                        sleepMillis = 100L;
                                        nmeaTimer = idleTimer = System.currentTimeMillis();
                                        owner.lastFixTime = idleTimer;
                                    }

                                    // As with source 1, only bytes that have already arrived are
                                    // read, so the checks above keep running on a silent port.
                                    if (owner.inputStream.available() <= 0) {
                                        continue;
                                    }
                                    bytesRead = owner.inputStream.read(owner.readBuffer);
                                    if (bytesRead <= 0) {
                                        continue;
                                    }

                                    if (bytesRead > owner.readBuffer.length) {
                                        bytesRead = owner.readBuffer.length;
                                    }

                                    owner.gpsActive = true;
                                    idleTimer = System.currentTimeMillis();
                                } catch (Exception e) {
                                    owner.closeComm();
                                    sleepMillis = 5000L;
                                }

                                try {
                                    if (bytesRead > 0) {
                                        boolean parsed = false;

                                        for (int i = 0; i < bytesRead; ++i) {
                                            if (owner.nmeaDecoder.feed(
                                                (char) owner.readBuffer[i])) {
                                                parsed = true;
                                                // Both the queueing and the wake-up are skipped
                                                // while paused.
                                                if ((owner.satelliteStatus.isType("$GPRMC") 
                                                    || owner.satelliteStatus.isType("$GPGGA")) 
                                                    && !owner.paused) {
                                                    owner.routeTracker.add(owner.satelliteStatus);
                                                    owner.wakeWaiters();
                                                }
                                            }
                                        }

                                        if (parsed) {
                                            nmeaTimer = idleTimer;
                                        } else if (idleTimer - nmeaTimer > 3000L) {
                                            owner.setState((byte) 1);
                                        }
                                    }
                                } catch (Exception e) {
                                    System.out.println("Exception nmea " + e.getMessage());
                                }
                            }
                        }
                    };
                }
                break;
        }

        // Started last, once activeListener and routeTracker are set, because the thread uses both
        // through owner, including activeListener.refresh when it closes the link.
        if (readerThread != null) {
            readerThread.start();
        }
    }

    /**
     * Runs on the reader thread. gpsActive is cleared first, so the lost check cannot follow this
     * state 2 with a 1 until new data arrives. Close errors are ignored, as the link may already
     * be broken. The 1000 ms sleep holds the caller before any reopen.
     */
    public final void closeBluetooth() {
        gpsActive = false;
        activeListener.refresh();
        setState((byte) 2);

        try {
            inputStream.close();
        } catch (Exception e) {
            ;
        }

        try {
            streamConnection.close();
        } catch (Exception e) {
            ;
        }

        // Null tells the reader thread to reopen the link on its next pass.
        streamConnection = null;

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            ;
        }
    }

    /**
     * Same teardown for the source 2 port. commConnection is set to null so the next loop reopens
     * and sends "$STA" again. outputStream is closed as well.
     */
    public final void closeComm() {
        // As in closeBluetooth, gpsActive is cleared before setState(2), so no state 1 follows
        // until bytes arrive again.
        gpsActive = false;
        activeListener.refresh();
        setState((byte) 2);

        try {
            inputStream.close();
        } catch (Exception e) {
            ;
        }

        try {
            outputStream.close();
        } catch (Exception e) {
            ;
        }

        try {
            commConnection.close();
        } catch (Exception e) {
            ;
        }

        commConnection = null;

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            ;
        }
    }

    /**
     * Picks a clip from the old and new state. Entering 0 from 1 or 2 plays the back clip, leaving
     * 0 for 1 or 2 plays the lost clip, and 2 to 1 plays the locked clip. 1 to 2 plays nothing.
     * Example: a reader close during a fix moves 0 to 2 and plays the lost clip.
     */
    private void playStateSound(byte oldState, byte newState) {
        if (oldState == 2 && newState == 0) {
            soundPlayer.play("GPSback.amr");
            return;
        }

        if (oldState == 1 && newState == 0) {
            soundPlayer.play("GPSback.amr");
            return;
        }

        if (oldState == 0 && newState == 1) {
            soundPlayer.play("GPSlost.amr");
            return;
        }

        if (oldState == 0 && newState == 2) {
            soundPlayer.play("GPSlost.amr");
            return;
        }

        if (oldState == 2 && newState == 1) {
            soundPlayer.play("GPSlocked.amr");
            return;
        }
    }

    /**
     * MapCanvas registers here from layoutMap on the free map and removes itself when it leaves or
     * is rebuilt.
     */
    public final void addMapListener(MapCanvas mapDrawer) {
        synchronized (mapListeners) {
            mapListeners.add(mapDrawer);
        }
    }

    public final void removeMapListener(MapCanvas mapDrawer) {
        synchronized (mapListeners) {
            mapListeners.remove(mapDrawer);
        }
    }

    /**
     * Calls each canvas in turn on the thread that delivered the fix. An exception from one canvas
     * is printed and the rest are still called.
     */
    public final void notifyMapListeners(GpsFix fix) {
        for (int i = 0; i < mapListeners.size; ++i) {
            try {
                ((MapCanvas) mapListeners.get(i)).onLocationUpdate(fix);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * State listeners. Each MapCanvas joins in layoutMap.
     */
    public final void addMainListener(GpsStateListener mapListener) {
        synchronized (mainListeners) {
            mainListeners.add(mapListener);
        }
    }

    public final void removeMainListener(GpsStateListener mapListener) {
        synchronized (mainListeners) {
            mainListeners.remove(mapListener);
        }
    }

    /**
     * Called from setState while this manager's lock is held. An exception from one listener is
     * printed and does not stop the others.
     */
    private void notifyStateChanged(byte newState) {
        for (int i = 0; i < mainListeners.size; ++i) {
            try {
                ((GpsStateListener) mainListeners.get(i)).onGpsStateChanged(newState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adapts Location API callbacks for source 0. Each update becomes a GpsFix in fixed-point
     * units, passes through a Tracker, is matched against the route when one is set, and is then
     * pushed to the manager's state, position filter and map listeners. As a ScreenHost it also
     * takes the route commands the manager forwards.
     */
    private final class NmeaLocationListener implements LocationListener, ScreenHost {
        /**
         * Pages registered through showPage. After each update, while a route is active, each of
         * them gets the match result.
         */
        private PVector listeners;
        /**
         * Tracker fed every built fix. When update returns true, its current fix replaces the raw
         * one. clear replaces the tracker to drop its history.
         */
        private Tracker nmeaBuffer;
        /**
         * Recording source given with the route. While it is null, no results go to the pages.
         */
        private RecordingSource routeRequest;
        /**
         * Route matcher. While it is null, fixes are not matched.
         */
        private PathFinder routeResult;
        /**
         * Fix returned by getFix. It is null after refresh.
         */
        private GpsFix position;

        /**
         * Output of the route match, sent to the pages.
         */
        public RoutePosition routePosition;
        /**
         * NMEA text attached to the last location, or null.
         */
        public String nmeaText;
        public DelimitedTokenizer nmeaParser;
        /**
         * Passed to the matcher. Its enabled flag goes to the pages with each result.
         */
        public ToggleState positionFilter;
        /**
         * Loaded from the tracked fix before each match.
         */
        public TrackPoint speedFilter;
        public GpsFix currentPosition;
        /**
         * Set after the first match. The pages only receive results from then on.
         */
        public boolean hasRoute;
        /**
         * Eighth comma-separated token of the last NMEA text. It keeps its value when a later
         * location brings no NMEA text, and is then parsed again.
         */
        public String lastField;
        private final GpsManager owner = GpsManager.this;

        private NmeaLocationListener() {
            listeners = new PVector(3);
            nmeaBuffer = new Tracker();
            routePosition = new RoutePosition();
            System.currentTimeMillis();
            nmeaText = null;
            nmeaParser = null;
            positionFilter = new ToggleState();
            speedFilter = new TrackPoint();
            currentPosition = null;
            hasRoute = false;
            lastField = null;
        }

        /**
         * Ignored while no PathFinder is set. Otherwise the sequence becomes the matcher's
         * heuristic.
         */
        public final void showSearch(PagedSequence pagedSequence) {
            if (routeResult != null) {
                routeResult.heuristic = pagedSequence;
            }
        }

        public final GpsFix getFix() {
            return position;
        }

        /**
         * Called on link close and on route reset. getFix returns null until the next update.
         */
        public final void refresh() {
            position = null;
        }

        /**
         * Pages added here receive every route result. Adding and removing take the list's lock.
         */
        public final void showPage(SearchCallback screenPage) {
            synchronized (listeners) {
                listeners.add(screenPage);
            }
        }

        /**
         * Passing null for both clears the route, which stops matching and page updates.
         */
        public final void showResult(RecordingSource recorder, PathFinder request) {
            routeResult = request;
            routeRequest = recorder;
        }

        public final void hidePage(SearchCallback screenPage) {
            synchronized (listeners) {
                listeners.remove(screenPage);
            }
        }


        /**
         * Runs on the provider's thread. Updates are dropped while paused, an invalid one may
         * report a lost fix, and a valid one is turned into a GpsFix field by field. Each field
         * has its own try, so a missing value only resets that field.
         */
        public final void locationUpdated(LocationProvider locationProvider, Location location) {
            if (owner.paused)
                return;

            try {
                // An invalid location counts as lost only while the provider is active and once
                // more than 3000 ms have passed since the last good fix.
                if (!location.isValid()) {
                    if (owner.gpsActive && System.currentTimeMillis() - owner.lastFixTime > 3000L) {
                        owner.setState((byte) 1);
                    }
                    return;
                }


                GpsFix currentLocation = new GpsFix();


                try {
                    // Degrees become integers in units of 1/100000 degree, truncated toward zero:
                    // 48.123456 becomes 4812345.
                    double latitude = ((Coordinates) location.getQualifiedCoordinates()).getLatitude();
                    double longitude = ((Coordinates) location.getQualifiedCoordinates()).getLongitude();

                    currentLocation.latitude = (int) (latitude * 100000.0d);
                    currentLocation.longitude = (int) (longitude * 100000.0d);
                    currentLocation.coordValid = true;
                    // Here Toggle.off marks coordinates that were read, and the catch uses
                    // Toggle.on. The accuracy and satellite defaults below branch on this value.
                    currentLocation.quality = Toggle.off;

                    // Only a readable coordinate refreshes lastFixTime.
                    owner.lastFixTime = System.currentTimeMillis();

                } catch (Exception e) {
                    currentLocation.reset();
                    currentLocation.coordValid = false;
                    currentLocation.quality = Toggle.on;
                }

                try {
                    float altitude = ((Coordinates) location.getQualifiedCoordinates()).getAltitude();
                    // A NaN altitude means unknown, so the altitude is cleared rather than stored
                    // as zero.
                    if (Float.isNaN(altitude)) {
                        currentLocation.clearAltitude();
                    } else {
                        currentLocation.setAltitude((int) altitude);
                    }
                } catch (Exception e) {
                    currentLocation.clearAltitude();
                }

                try {
                    float accuracy = location.getQualifiedCoordinates().getHorizontalAccuracy();
                    if (Float.isNaN(accuracy)) {
                        // A missing accuracy defaults to 2 when coordinates were read and 10 when
                        // they were not.
                        accuracy = (currentLocation.quality == Toggle.off) ? 2.0f : 10.0f;
                    }
                    // Stored in fixed point with 12 fraction bits: 2.0 becomes 8192.
                    currentLocation.hdop = (int) (accuracy * 4096);
                } catch (Exception e) {
                    currentLocation.hdop = (currentLocation.quality == Toggle.off) ? (int) (2.0f * 4096) : (int) (10.0f * 4096);
                }

                try {
                    float speed = location.getSpeed();
                    if (Float.isNaN(speed)) {
                        speed = 0;
                    }
                    // Speed is scaled the same way: 1.5 becomes 6144. NaN counts as 0.
                    currentLocation.setSpeedDirect((int) (speed * 4096));
                } catch (Exception e) {
                    currentLocation.setSpeedDirect(0);
                }
                try {
                    float heading = location.getCourse();
                    // A NaN course leaves the heading as the new fix has it.
                    if (!Float.isNaN(heading)) {
                        currentLocation.setHeading((int) heading);
                    }
                } catch (Exception e) {
                }

                try {
                    long timestamp = location.getTimestamp();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date(timestamp));
                    // Seconds since midnight in the device's default time zone: 13:05:09 gives 9 +
                    // 300 + 46800 = 47109.
                    int hms = cal.get(Calendar.SECOND) + (cal.get(Calendar.MINUTE) * 60) + (cal.get(Calendar.HOUR_OF_DAY) * 3600);
                    currentLocation.setUtcTime(hms);
                    // Packed as day × 10000 + month × 100 + year mod 100. Calendar months start at
                    // 0, hence the + 1.
                    int dmy = cal.get(Calendar.DATE) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.YEAR) % 100;
                    currentLocation.setUtcDate(dmy);
                } catch (Exception e) {
                    currentLocation.clearUtcDate();
                    currentLocation.clearUtcTime();
                }

                try {
                    // The NMEA text is split on commas and the eighth token kept. That token is
                    // parsed as the satellite count. A non-number, or no token at all, falls back
                    // to 3 with coordinates and 0 without.
                    nmeaText = location.getExtraInfo("application/X-jsr179-location-nmea");
                    if (nmeaText != null) {
                        nmeaParser = new DelimitedTokenizer(nmeaText, ",");
                        for (int i = 0; i < 8; i++) {
                            lastField = nmeaParser.nextToken();
                        }
                    }
                    if (lastField != null) {
                        currentLocation.satelliteCount = Byte.parseByte(lastField);
                    } else {
                        currentLocation.satelliteCount = (currentLocation.quality == Toggle.off) ? (byte) 3 : (byte) 0;
                    }
                } catch (Exception e) {
                    currentLocation.satelliteCount = (currentLocation.quality == Toggle.off) ? (byte) 3 : (byte) 0;
                }

                try {
                    // When the tracker accepts the fix, its current fix becomes the held position
                    // and, with a route, is matched. When it does not, the raw fix is held.
                    if (nmeaBuffer.update(currentLocation)) {
                        currentPosition = nmeaBuffer.getCurrent();
                        position = currentPosition;
                        if (routeResult != null) {
                            speedFilter.load(currentPosition);
                            routeResult.find(speedFilter, positionFilter, routePosition);
                            hasRoute = true;
                        }
                    } else {
                        position = currentLocation;
                    }

                    // State 0 needs the raw fix to be in bounds and valid, the provider to be
                    // active and intake to be unpaused.
                    if (currentLocation.isInBounds() && currentLocation.isValid() && owner.gpsActive && !owner.paused) {
                        owner.setState((byte) 0);
                    }
                    // The raw fix goes to the position filter, while the held fix, which may be
                    // the tracked one, goes to the map listeners.
                    owner.onPosition(currentLocation);
                    owner.notifyMapListeners(position);
                } catch (Exception e) {
                    System.out.println("Exception in NMEAPositionThread: " + e.toString());
                }

                // The pages hear about a result only after a match has happened and while a
                // recording source is set.
                if (!hasRoute || routeRequest == null) {
                    return;
                }

                notifyListeners(routePosition, currentPosition, positionFilter.enabled);

            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(e.toString());
            }
        }

        /**
         * AVAILABLE and TEMPORARILY_UNAVAILABLE both mean searching (1) with the link active, and
         * the latter also resets the provider. OUT_OF_SERVICE means no link (2) and clears
         * gpsActive, which stops the lost checks.
         */
        public final void providerStateChanged(LocationProvider locationProvider, int newState) {
            switch (newState) {
                case LocationProvider.AVAILABLE:
                    owner.gpsActive = true;
                    owner.setState((byte) 1);
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    owner.gpsActive = true;
                    owner.setState((byte) 1);
                    locationProvider.reset();
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    owner.gpsActive = false;
                    owner.setState((byte) 2);
                    break;
            }
        }

        /**
         * Each page is called in turn. An exception from one page is printed and the others still
         * run.
         */
        private void notifyListeners(RoutePosition route, GpsFix fix, boolean mode) {
            for (int i = 0; i < listeners.size; ++i) {
                try {
                    ((SearchCallback) listeners.get(i)).onResult(route, fix, mode);
                } catch (Exception e) {
                    System.out.println("Exception in NMEAPositionThread.notifyLocationListeners: " + e.toString());
                    e.printStackTrace();
                }
            }
        }

        /**
         * A new route position and a new tracker, so tracking restarts from the next fix. The held
         * fix is kept.
         */
        public final void clear() {
            routePosition = new RoutePosition();
            nmeaBuffer = new Tracker();
        }
    }

    /**
     * Full-screen map and guidance view. It serves as a free map around a point (aroundMode) and
     * as a route screen with map, pictogram and overview views. Fixes arrive through
     * onLocationUpdate, route progress through handle. Both move position and target, and
     * repaintMap rebuilds the projection before paint draws. lock guards drawing and the dirty
     * checks in run, handle, keyPressed and repaintMap. On the free map, checkRouteBounds and the
     * download callbacks fetch map areas.
     */
    public static final class MapCanvas extends Canvas implements Runnable, Listener, PlaybackListener, GpsStateListener, RouteListener, CommandListener {
        private Display display;
        private MainMidlet midlet;
        /**
         * Current position, drawn as the pointer while it is in bounds. The free map resets it so
         * that it starts without one.
         */
        private GeoPoint position;
        /**
         * Screen point of the pointer, reused for each projection.
         */
        private IntPoint pointerPaint = new IntPoint();
        /**
         * Geographic area the view currently covers, from projectBox. checkRouteBounds compares it
         * with the loaded area.
         */
        private GeodesicBoundingBox mapCurve;
        /**
         * counter is the progress to the next turn in tenths, from 0 to 10. divisor is the
         * distance one tenth stands for, set when a new instruction starts.
         */
        private int counter;
        private int divisor;
        private MapCanvas self = this;
        /**
         * Download client for the free map. Exiting cancels its query.
         */
        private RouteQuerier querier = null;
        public Renderer renderer;
        /**
         * Geographic centre of the view. Follow mode moves it to the position, and the pan keys
         * move it by half the radius.
         */
        private GeoPoint target;
        /**
         * Marked point on the free map, drawn with overlayImage or a plain marker. It is reset on
         * route screens.
         */
        private GeoPoint anchor;
        private IntPoint screenPoint = new IntPoint();
        /**
         * Category icon for the anchor, chosen by name in the constructor.
         */
        private Image overlayImage;
        /**
         * zoomRadius is the half-size of the visible box in metres. minRadius and maxRadius
         * bound it on a route, and minZoomLimit and maxZoomLimit bound it on the free map.
         */
        public int zoomRadius = 100;
        public int minRadius = 45;
        public int maxRadius = 337;
        public int maxZoomLimit = 200;
        public int minZoomLimit = 20;
        private Network network;
        /**
         * Square of radius zoomRadius around target, or the stored overview box in the overview.
         */
        private GeodesicBoundingBox viewBox;
        /**
         * Corners of the area being downloaded. When the download ends, onStart adds them to the
         * loaded area.
         */
        public GeoPoint searchMin = new GeoPoint();
        public GeoPoint searchMax = new GeoPoint();
        private int screenHeight;
        private int screenWidth;
        /**
         * Screen rectangle of the map in pixels. Its y values grow upward, which drawing flips
         * with screenHeight − y.
         */
        private CartesianBoundingBox bounds;
        /**
         * Geographic box in which the position counts as on screen. moveAlongRoute and
         * onRerouteCue recentre when the position lies outside it. On a route it is the
         * unprojected inner box, on the free map four fifths of the radius around target.
         */
        private GeodesicBoundingBox clipBox;
        /**
         * Projection between geographic and screen coordinates. Every redraw path updates it
         * before drawing.
         */
        private PointVisitor mapRenderer;
        /**
         * While set, the view follows the position and, on a route, turns with its heading.
         * Panning clears it, and handle sets it again 5000 ms after the last key.
         */
        private boolean followMode = false;
        /**
         * True when the canvas was built with layers, that is, as a route screen. False for the
         * free map.
         */
        private boolean routeActive;
        /**
         * Set at the end of layoutMap. Until then drawMap paints the screen white.
         */
        private boolean ready;
        /**
         * Asks run to rebuild the projection rather than just repaint.
         */
        private boolean needsRedraw;
        /**
         * With it set, the pointer and the GPS icon show as fixed even without a fix.
         */
        private boolean navigating;
        /**
         * With etaMode 1 the bar shows the remaining time, otherwise the clock time of arrival.
         */
        private boolean showDuration;
        /**
         * True while the route overview image is shown. The constructor takes it from the overview
         * flag.
         */
        private boolean trafficMode;
        /**
         * Once set at arrival, the progress counter stops updating.
         */
        private boolean suppressIcon;
        /**
         * True in the pictogram view, where the instruction panel takes the screen and the map
         * keeps a 47 px band.
         */
        public boolean forward;
        /**
         * Lets * and # step through the route. The pictogram view clears it.
         */
        public boolean canMove = true;
        /**
         * Draws lanes instead of the instruction diagram in the pictogram panel.
         */
        private boolean altLayout;
        /**
         * A map download is running. No new bound check starts, and fixes do not set routeDirty.
         */
        private boolean downloading;
        /**
         * Set when a download of the free map failed: the map asks again after the user's next
         * key, not on every fix.
         */
        private boolean failed;
        /**
         * Time of the last key or download callback. Follow mode returns 5000 ms after it.
         */
        private long lastTouchMillis;
        /**
         * Reused Date for arrival times. It is only created when clock time is shown.
         */
        private Date clock;
        /**
         * Decoded route overview image. onShow drops it for a new route.
         */
        private Image chart;
        /**
         * Start index for scrolling a long road name. Each draw advances it by 2 characters.
         */
        private int textOffset;
        public NavigationSession routeData;
        /**
         * Texts drawn in the panels and the status bar. handle and the step methods set them.
         */
        private String remainingLabel = "";
        private String distanceLabel = "";
        private String streetName = "";
        private String roadName = "";
        private String etaText = "";
        private String secondaryName = "";
        /**
         * Instruction being shown, and below it the one before, both taken from
         * routeData.instructions.
         */
        public ProgressSnapshot currentInstruction;
        private ProgressSnapshot previousInstruction;
        /**
         * Compared with lastIndex by handle to spot a new instruction.
         */
        public int instructionIndex;
        /**
         * Starts at -1, so the first instruction counts as new.
         */
        private int lastIndex = -1;
        /**
         * Large icon in the pictogram view: waiting, off route or arrived. When it is null, the
         * instruction diagram is shown instead.
         */
        private Image statusIcon = GraphicsAssets.statusWaiting;
        /**
         * Set when a query for an area starts. The next onStart then runs the download step rather
         * than finishing.
         */
        private boolean pendingDownload;
        /**
         * Download request reused across queries. Its size is added to downloadedBytes.
         */
        private MapDownloadRequest textValue = new MapDownloadRequest();
        /**
         * baseAngle is the map rotation taken from the route heading in follow mode. displayAngle
         * is the rotation kept while the user pans, copied from baseAngle when follow ends.
         * headingAngle is the pointer heading.
         */
        private Angle baseAngle = new Angle(0);
        private Angle displayAngle = new Angle(0);
        private Angle headingAngle = new Angle(0);
        public boolean simulating;
        public boolean aroundMode;
        public boolean routeDirty = false;
        /**
         * Download progress, shown as a percentage on the free map.
         */
        private int progressDone = 0;
        private int progressTotal = 0;
        /**
         * Corners of the map area, and below them of the inner box used for clipBox, in pixels.
         */
        private IntPoint viewTopLeft;
        private IntPoint viewBottomRight;
        private IntPoint boxTopLeft;
        private IntPoint boxBottomRight;
        /**
         * Set while the overview image shows. repaintMap leaves the projection alone then.
         */
        private boolean moving;
        private ChartRenderer diagram = new ChartRenderer();
        public GpsManager gpsController;
        /**
         * Geographic centre given to the projection. handle and accept also use it as scratch
         * space for the route point.
         */
        private GeoPoint projectedCenter = new GeoPoint();
        private RoutePath routePath;
        /**
         * Screen point the projected centre maps to. In the normal route view it moves by 30% of
         * the map height.
         */
        private IntPoint pixelCenter = new IntPoint();
        private boolean radarOn = false;
        /**
         * Overview image bounds cached by onPanTo for the linear pointer mapping.
         */
        private int rightLon;
        private int leftLon;
        private int topLat;
        private int bottomLat;
        /**
         * Soft commands. Which ones exist depends on aroundMode, and updateCommands swaps map,
         * pictograms and overview between views.
         */
        private Command stopCommand;
        private Command backCommand;
        private Command overviewCommand;
        private Command mapCommand;
        private Command pictogramsCommand;
        private Command directionsCommand;
        private Command refreshCommand;
        private Command trafficCommand;
        private Command helpCommand;
        /**
         * Set by reset, so that the next handle treats the segment as changed.
         */
        private boolean pausedFlag = false;
        private int lastSegment = 0;
        /**
         * Distance to the turn when it first came within depths 4 to 6 on this segment.
         * drawProgressArrows splits it into five steps.
         */
        private int turnDistance = 0;
        private boolean turnPending = false;
        /**
         * Latest distance to the next turn, compared with the steps of turnDistance.
         */
        private int arrowDistance = 0;
        private int arrowMid;
        private int arrowStart;
        /**
         * Height of the status bar, 20/220 of the screen: 320 px gives 29.
         */
        private int bottomBarHeight;
        /**
         * Five progress steps, each with an A and a B image. drawProgressArrows picks the column
         * by phase.
         */
        public static Image[][] turnArrowImages = {
            {GraphicsAssets.progress0A, GraphicsAssets.progress0B},
            {GraphicsAssets.progress1A, GraphicsAssets.progress1B},
            {GraphicsAssets.progress2A, GraphicsAssets.progress2B},
            {GraphicsAssets.progress3A, GraphicsAssets.progress3B},
            {GraphicsAssets.progress4A, GraphicsAssets.progress4B}
        };
        /**
         * Roundabout images, indexed by exit angle in 45-degree steps from 1 to 7.
         */
        public static Image[] maneuverImages = {
            GraphicsAssets.roundabout0, GraphicsAssets.roundabout1, GraphicsAssets.roundabout2, GraphicsAssets.roundabout3,
            GraphicsAssets.roundabout4, GraphicsAssets.roundabout5, GraphicsAssets.roundabout6, GraphicsAssets.roundabout7
        };
        /**
         * Row 0 for direction 0, row 1 for any other direction. The column is the instruction's
         * modifier.
         */
        public static Image[][] trafficImages = {{GraphicsAssets.junctionStraight, GraphicsAssets.junctionLeft1, GraphicsAssets.junctionLeft2, 
                GraphicsAssets.junctionLeft3, GraphicsAssets.junctionLeft4},
            {GraphicsAssets.junctionStraight, GraphicsAssets.junctionRight1, GraphicsAssets.junctionRight2, GraphicsAssets.junctionRight3, GraphicsAssets.junctionRight4}};
        public Image turnIcon;
        /**
         * Screen shown again when leaving the free map. When it is null, the main menu is shown.
         */
        public Displayable returnScreen = null;
        private String nextLabel = "";
        /**
         * Route item that * and # browsing stands on. -1 means the next press starts from the
         * current route state.
         */
        public int trackIndex = -1;
        /**
         * Offset within that item after the last browse step.
         */
        private int lastOffset = 0;
        private RoutePosition routePosition = new RoutePosition();
        private GeoPoint nextPoint = new GeoPoint();
        private RoutePath nextPath = new RoutePath();
        /**
         * Distance covered while crossing items during one browse step.
         */
        private int accumulated = 0;
        /**
         * Set first in releaseResources, so paint returns before any field is cleared.
         */
        private boolean closing;
        /**
         * Total size of the downloads started by this canvas. Once it reaches 262144, the canvas
         * is rebuilt.
         */
        private int downloadedBytes = 0;
        /**
         * Cleared at the start of a draw once run has drawn (or off route) and set again at its
         * end.
         */
        private boolean dirty = true;
        private Object lock = new Object();
        /**
         * Set by run. On a route, drawMap only clears dirty after this.
         */
        private boolean drawn = false;
        private GeoPoint leftPoint = new GeoPoint();
        private GeoPoint rightPoint = new GeoPoint();
        /**
         * Out values of computeScaleLabel: the width of the view and the bar length, in display
         * units.
         */
        private int[] labelBuf = new int[2];
        /**
         * Reused by currentBox.
         */
        private CartesianBoundingBox pointerBox;
        /**
         * Percent offsets for currentBox: left, bottom, right, top.
         */
        public int[] pointerOffsets = new int[4];

        /**
         * Free map around startPoint, with its anchor. aroundMode is set, so the constructor does
         * not make it current and onStart shows it once data has loaded.
         */
        public MapCanvas(GeoPoint startPoint, MainMidlet midletRef, Displayable returnDisplayable) {
            this(null, startPoint, null, false, true, false, true, midletRef);
            returnScreen = returnDisplayable;
        }

        /**
         * Same, with a category name that chooses the anchor icon.
         */
        public MapCanvas(GeoPoint startPoint, String name, MainMidlet midletRef, Displayable returnDisplayable) {
            this(null, startPoint, null, false, true, false, true, false, name, midletRef);
            returnScreen = returnDisplayable;
        }

        /**
         * Route screen. Follow mode starts off and download progress is shown.
         */
        public MapCanvas(LayerRegistry layers, GeoPoint curPoint, NavigationSession edgeHandle, boolean nav, boolean overview, boolean simulate, boolean around, MainMidlet mid) {
            this(layers, curPoint, edgeHandle, nav, overview, simulate, around, false, null, mid);
        }

        private MapCanvas(LayerRegistry layers, GeoPoint curPoint, NavigationSession edgeHandle, boolean nav, boolean overview, boolean simulate, boolean around, boolean follow, String name, MainMidlet mid) {
            this(layers, curPoint, edgeHandle, nav, overview, simulate, around, follow, name, mid, true);
        }

        /**
         * Builds the commands, stores the flags and picks the zoom. It then either starts a
         * download (no layers) or lays out the route map at once.
         */
        private MapCanvas(LayerRegistry layers, GeoPoint curPoint, NavigationSession edgeHandle, boolean nav, boolean overview, boolean simulate, boolean around, boolean follow, String name, MainMidlet mid, boolean showProgress) {
            new Distance();
            // Route screens get the view-switching commands, and the overview command only when
            // the session has an overview. The free map gets main menu, back and help.
            if (!around) {
                overviewCommand = new Command((String) MainMidlet.labels.get("LBL_OVERVIEW_MAP"), Command.OK, 2);
                mapCommand = new Command((String) MainMidlet.labels.get("LBL_MAP"), Command.OK, 1);
                pictogramsCommand = new Command((String) MainMidlet.labels.get("LBL_PICTOGRAMS"), Command.OK, 1);
                this.addCommand(this.pictogramsCommand);
                if (null != edgeHandle.overview) {
                    this.addCommand(overviewCommand);
                }
                directionsCommand = new Command((String) MainMidlet.labels.get("LBL_DIRECTIONS_SUMMARY"), Command.OK, 3);
                this.addCommand(directionsCommand);
                backCommand = new Command((String) MainMidlet.labels.get("LBL_BACK"), Command.BACK, 4);
                this.addCommand(backCommand);
                helpCommand = new Command((String) MainMidlet.labels.get("LBL_HELP"), Command.OK, 10);
                this.addCommand(helpCommand);

                stopCommand = new Command((String) MainMidlet.labels.get("LBL_STOP"), Command.STOP, 6);
                this.addCommand(stopCommand);
                // Records the map view (1) as current, with the pictograms (3) as the one before.
                // The back and help commands read these values.
                MainMidlet.previousView = 3;
                MainMidlet.currentView = 1;
            } else {
                stopCommand = new Command((String) MainMidlet.labels.get("LBL_MAIN_MENU"), Command.EXIT, 1);
                backCommand = new Command((String) MainMidlet.labels.get("LBL_BACK"), Command.BACK, 0);
                helpCommand = new Command((String) MainMidlet.labels.get("LBL_HELP"), Command.HELP, 2);
                this.addCommand(stopCommand);
                this.addCommand(backCommand);
                this.addCommand(helpCommand);
            }

            this.setCommandListener(this);
            this.setFullScreenMode(true);
            this.display = Display.getDisplay(mid);
            this.midlet = mid;
            this.trafficMode = overview;
            this.routeData = edgeHandle;
            this.followMode = follow;
            this.navigating = nav;
            this.simulating = simulate;
            this.gpsController = MainMidlet.instance.gpsManager;
            this.position = new GeoPoint(curPoint);
            this.target = new GeoPoint(curPoint);
            this.anchor = new GeoPoint(curPoint);
            this.aroundMode = around;

            int iconIndex;
            // An unknown name gives a negative index and no icon.
            if (name != null && (iconIndex = CategoryList.indexOfCategory(name)) >= 0) {
                this.overlayImage = GraphicsAssets.poiIcons[iconIndex];
            }

            // The free map starts at radius 60 with no position. Route screens drop the anchor
            // and, with largeMap, use radii 150 to 337 starting at 225.
            if (around) {
                this.zoomRadius = 60;
                this.position.reset();
            } else {
                this.overlayImage = null;
                this.anchor.reset();
                if (AppSettings.getInstance().largeMap) {
                    this.zoomRadius = 225;
                    this.minRadius = 150;
                    this.maxRadius = 337;
                }
            }
            // The session's radius overrides the values above. Key zooms write it back.
            if (this.routeData != null) {
                zoomRadius = this.routeData.zoomRadius;
            }

            // Without layers the screen waits for its download, and onStart runs layoutMap when
            // that ends.
            if (layers == null) {
                this.routeActive = false;
                setup(curPoint, showProgress);
            } else {
                if (AppSettings.getInstance().etaMode == 1) {
                    showDuration = true;
                } else {
                    showDuration = false;
                    clock = new Date();
                }
                this.routeActive = true;
                layoutMap();
                this.repaint();
            }
            // The free map becomes current from onStart through showMap instead.
            if (!this.aroundMode) {
                this.display.setCurrent(this);
            }
        }

        /**
         * closing is set before the lock is taken, so a paint starting now returns at once. The
         * fields are then dropped under the lock, and paint stays a no-op afterwards.
         */
        private void releaseResources() {
            this.closing = true;
            synchronized (this.lock) {
                this.boxTopLeft = null;
                this.boxBottomRight = null;
                this.pointerOffsets = null;
                this.headingAngle = null;
                this.diagram = null;
                this.roadName = null;
                this.clock = null;
                this.display = null;
                this.nextLabel = null;
                this.remainingLabel = null;
                this.distanceLabel = null;
                this.displayAngle = null;
                this.clipBox = null;
                this.viewBox = null;
                this.lock = null;
                this.target = null;
                this.anchor = null;
                this.screenPoint = null;
                this.currentInstruction = null;
                this.position = null;
                this.pointerPaint = null;
                this.network = null;
                this.overlayImage = null;
                this.returnScreen = null;
                this.previousInstruction = null;
                this.querier = null;
                this.mapRenderer = null;
                this.renderer = null;
                this.bounds = null;
                this.self = null;
                this.textValue = null;
                this.searchMax = null;
                this.midlet = null;
                this.searchMin = null;
                this.baseAngle = null;
                this.streetName = null;
                this.chart = null;
                this.overviewCommand = null;
                this.leftPoint = null;
                this.rightPoint = null;
                this.statusIcon = null;
                this.pictogramsCommand = null;
                this.gpsController = null;
                this.pointerBox = null;
                this.secondaryName = null;
                this.routeData = null;
                this.directionsCommand = null;
                this.viewTopLeft = null;
                this.viewBottomRight = null;
                this.stopCommand = null;
                this.mapCurve = null;
                this.etaText = null;
                this.labelBuf = null;
                this.pixelCenter = null;
                this.routePath = null;
                this.projectedCenter = null;
                this.mapCommand = null;
            }
        }

        /**
         * Lays out the screen once it is usable. It sizes the map area for the view, builds the
         * renderer and projection, sets the clip box and registers with the GPS manager. ready is
         * set last, so drawMap paints white until all of this exists.
         */
        private void layoutMap() {
            this.screenWidth = this.getWidth();
            this.screenHeight = this.getHeight();
            this.bottomBarHeight = this.screenHeight * 20 / 220;

            System.out.println("MapDrawer initialize:");
            System.out.println("m_width = " + this.screenWidth);
            System.out.println("m_height = " + this.screenHeight);

            // On a route outside the overview, the pictogram view limits the map to the 47 px band
            // from screenHeight − 47 to screenHeight, and the map view uses bottomBarHeight to
            // screenHeight − 47. These values are in the flipped projection space.
            if (this.routeActive && !this.trafficMode) {
                if (this.forward) {
                    this.viewTopLeft = new IntPoint(0, this.screenHeight - 47);
                    this.viewBottomRight = new IntPoint(this.screenWidth, this.screenHeight);
                } else {
                    this.viewTopLeft = new IntPoint(0, this.bottomBarHeight);
                    this.viewBottomRight = new IntPoint(this.screenWidth, this.screenHeight - 47);
                }
            } else {
                this.viewTopLeft = new IntPoint(0, 0);
                this.viewBottomRight = new IntPoint(this.screenWidth, this.screenHeight);
            }
            this.bounds = new CartesianBoundingBox(this.viewTopLeft, this.viewBottomRight);

            // The overview uses the session's stored box. Every other view uses a square of
            // zoomRadius around target.
            if (this.trafficMode && this.routeActive) {
                this.viewBox = this.routeData.overview.box;
            } else {
                this.viewBox = new GeodesicBoundingBox(this.target, this.zoomRadius);
            }

            this.network = AppSettings.getInstance().getGraphicalChart(MainMidlet.instance.getMapData().bitmapCache);
            Network poiNetwork = AppSettings.getInstance().getPictoChart(MainMidlet.instance.getMapData().bitmapCache);
            this.renderer = new Renderer(MainMidlet.instance.getMapData(), this.network, poiNetwork, null, AppSettings.getInstance().getRenderOptions());
            this.bounds.centerInto(this.pixelCenter);
            AppSettings.getInstance();
            // In the normal route view, lowering the centre's y by 30% of the height draws the
            // followed point lower on screen once y is flipped. A 200 px map moves it by 60 px.
            if (!this.trafficMode && !this.simulating && !this.aroundMode) {
                this.pixelCenter.y -= 30 * this.bounds.getHeight() / 100;
            }

            this.viewBox.copyCenterTo(this.projectedCenter);
            this.mapRenderer = new PointVisitor(this.viewBox, this.bounds, 0, false, this.projectedCenter, this.pixelCenter);
            this.mapCurve = this.mapRenderer.projectBox(this.bounds);
            this.renderer.setProjection(this.mapRenderer);
            if (routeData != null && routeData.source != null) {
                this.renderer.route = routeData.route;
                this.renderer.trafficInfo = routeData.source.getTrafficInfo();
            }

            // Inner box, 20 px in from the sides. On a route its geographic corners form clipBox.
            this.boxTopLeft = new IntPoint(20, 20 + this.bottomBarHeight);
            this.boxBottomRight = new IntPoint(this.screenWidth - 20, this.screenHeight - 47 - 40);
            if (this.routeActive) {
                GeoPoint topLeft = this.mapRenderer.unprojectPoint(this.boxTopLeft);
                GeoPoint bottomRight = this.mapRenderer.unprojectPoint(this.boxBottomRight);
                this.clipBox = new GeodesicBoundingBox(topLeft, bottomRight);
            } else {
                // Four fifths of the radius: 80 at radius 100.
                this.clipBox = new GeodesicBoundingBox(this.target, this.zoomRadius * 4 / 5);
                // Only the free map takes raw fixes. Route screens move the pointer in handle.
                this.gpsController.addMapListener(this);
            }

            // The first instruction is shown until the cursor or handle moves on.
            if (this.routeData != null && this.routeData.instructions != null) {
                this.currentInstruction = (ProgressSnapshot) this.routeData.instructions.get(0);
            }

            this.gpsController.addMainListener((GpsStateListener) this);
            this.ready = true;
        }

        /**
         * A real fix (0) ends a running simulation. Each state change repaints, so the GPS icon
         * follows it.
         */
        public final void onGpsStateChanged(byte b) {
            if (this.simulating && b == 0) {
                this.simulating = false;
                this.routeData.stopSimulation();
            }

            this.repaintMap();
        }

        /**
         * Changes the existing corner points and bounds for the current view, rebuilds the
         * projection and clip box, then either runs handle with the last route state or schedules
         * run on the UI thread. It needs the objects that layoutMap creates.
         */
        private void updateLayout() {
            if (this.routeActive && !this.trafficMode) {
                if (this.forward) {
                    this.viewTopLeft.x = 0;
                    this.viewTopLeft.y = this.screenHeight - 47;
                    this.viewBottomRight.x = this.screenWidth;
                    this.viewBottomRight.y = this.screenHeight;
                    this.boxTopLeft.x = 20;
                    this.boxTopLeft.y = 20 + this.screenHeight - 47;
                    this.boxBottomRight.x = this.screenWidth - 20;
                    this.boxBottomRight.y = this.screenHeight - 20;

                    // An active instruction keeps the arrived icon across view switches.
                    if (this.currentInstruction != null && this.currentInstruction.active) {
                        this.statusIcon = GraphicsAssets.statusArrived;
                    }
                } else {
                    this.viewTopLeft.x = 0;
                    this.viewTopLeft.y = this.bottomBarHeight;
                    this.viewBottomRight.x = this.screenWidth;
                    this.viewBottomRight.y = this.screenHeight - 47;
                    this.boxTopLeft.x = 20;
                    this.boxTopLeft.y = 20 + this.bottomBarHeight;
                    this.boxBottomRight.x = this.screenWidth - 20;
                    this.boxBottomRight.y = this.screenHeight - 47 - 20;
                    if (this.currentInstruction != null && this.currentInstruction.active) {
                        this.statusIcon = GraphicsAssets.statusArrived;
                    }
                }
            } else {
                this.viewTopLeft.x = 0;
                this.viewTopLeft.y = 0;
                this.viewBottomRight.x = this.screenWidth;
                this.viewBottomRight.y = this.screenHeight;
            }
            this.bounds.setBounds(this.viewTopLeft.x, this.viewTopLeft.y, this.viewBottomRight.x, this.viewBottomRight.y);

            // The overview fits its stored box with no rotation. Other views rebuild viewBox
            // around target and turn it by baseAngle.
            if (this.trafficMode && this.routeActive) {
                this.bounds.centerInto(this.pixelCenter);
                this.routeData.overview.box.copyCenterTo(this.projectedCenter);
                this.mapRenderer.update(this.routeData.overview.box, this.bounds, 0, false, this.projectedCenter, this.pixelCenter);
            } else {
                this.viewBox = new GeodesicBoundingBox(this.target, this.zoomRadius);
                this.bounds.centerInto(this.pixelCenter);

                AppSettings.getInstance();
                if (!this.trafficMode && !this.simulating && !this.aroundMode) {
                    this.pixelCenter.y -= 30 * this.bounds.getHeight() / 100;
                }

                this.viewBox.copyCenterTo(this.projectedCenter);
                this.mapRenderer.update(this.viewBox, this.bounds, this.baseAngle.degrees, false, this.projectedCenter, this.pixelCenter);
            }

            this.mapCurve = this.mapRenderer.projectBox(this.bounds);
            this.renderer.setProjection(this.mapRenderer);

            if (this.routeActive) {
                GeoPoint topLeft = this.mapRenderer.unprojectPoint(this.boxTopLeft);
                GeoPoint bottomRight = this.mapRenderer.unprojectPoint(this.boxBottomRight);
                this.clipBox = new GeodesicBoundingBox(topLeft, bottomRight);
            } else {
                this.clipBox = new GeodesicBoundingBox(this.target, this.zoomRadius * 4 / 5);
            }

            // With a live route state, handle repositions and redraws at once. Otherwise run does
            // it through callSerially.
            if (routeData != null 
            && routeData.drivingInfo != null && routeData.source != null) {
                handle(routeData.source, routeData.drivingInfo);
                return;
            }
            this.display.callSerially(this);
        }

        /**
         * Starts the first download for a square of 600 units on each side of center. The querier
         * shows a progress screen when asked to and reports back through onUpdate, onStart and
         * onStop.
         */
        private void setup(GeoPoint center, boolean showProgress) {
            this.pendingDownload = true;
            this.downloading = true;
            try {
                this.searchMin.setCoordinates(center.longitude - 600, center.latitude - 600);
                this.searchMax.setCoordinates(center.longitude + 600, center.latitude + 600);
                this.querier = RouteQuerier.getInstance(this.midlet.getDisplay(), false);
                RouteQuerier.setProgressListener(this);
                this.querier.startQueryWithUi(this.querier.getQueryFactory().buildWithDefaults(
                        this.textValue,
                        this.searchMin,
                        this.searchMax),
                        showProgress, true);
            } catch (Exception m_e) {
                System.out.println("Exception in MapDownload : " + m_e.toString());
                m_e.printStackTrace();
            }
        }

        /**
         * Called when a query step ends, in two phases. The first end (pendingDownload set) starts
         * the download itself, unless too much has already been fetched. The second end finishes:
         * the area joins the loaded area and the map is laid out or redrawn. The free map ends by
         * showing this screen.
         */
        public final void onStart() {
            this.lastTouchMillis = System.currentTimeMillis();
            if (this.pendingDownload) {
                this.pendingDownload = false;
                // Past this many downloaded bytes the screen is rebuilt instead of loading more
                if (this.downloadedBytes >= 262144) {
                    // This canvas takes no more fixes; the new one keeps its return screen, POI
                    // icon and anchor.
                    this.gpsController.removeMainListener((GpsStateListener) this);
                    this.gpsController.removeMapListener(this);
                    MainMidlet.instance.closeNavigation();
                    // The new canvas downloads around the current target without a progress
                    // screen.
                    MapCanvas next = new MapCanvas(null, this.target, null, false, true, false, true, false, null, this.midlet, false);
                    next.returnScreen = this.returnScreen;
                    next.overlayImage = this.overlayImage;
                    copyPoint(this.anchor, next.anchor);
                    System.gc();
                    return;
                }
                try {
                    this.querier.startQueryWithUi(this.querier.getQueryFactory().buildWithDownloadRequest(
                            MainMidlet.instance.getMapData(), this.textValue), false, true);
                    // The size is counted when the download starts. For example, four requests of
                    // 65536 bytes reach the 262144 limit.
                    this.downloadedBytes += this.textValue.size;
                    return;
                } catch (Exception m_e) {
                    System.out.println("Exception in onStop : " + m_e.toString());
                    m_e.printStackTrace();
                    return;
                }
            }
            this.downloading = false;
            // First area: it becomes the whole loaded area and the map is laid out. Screens not in
            // aroundMode stop here.
            if (!this.ready) {
                MainMidlet.instance.loadedArea.setCorners(this.searchMin, this.searchMax);
                layoutMap();
                this.repaint();
                if (!this.aroundMode) {
                    return;
                }
            } else {
                // After a flagged jump the new area replaces the loaded one and the renderer is
                // rebuilt on the new data. Otherwise the fetched strip extends the loaded area.
                if (this.routeDirty) {
                    MainMidlet.instance.loadedArea.setCorners(this.searchMin, this.searchMax);
                    this.routeDirty = false;
                    this.network = AppSettings.getInstance().getGraphicalChart(MainMidlet.instance.getMapData().bitmapCache);
                    Network poiNetwork = AppSettings.getInstance().getPictoChart(MainMidlet.instance.getMapData().bitmapCache);
                    this.renderer = new Renderer(MainMidlet.instance.getMapData(), this.network, poiNetwork, null, AppSettings.getInstance().getRenderOptions());
                    this.renderer.setProjection(this.mapRenderer);
                } else {
                    MainMidlet.instance.loadedArea.expandTo(this.searchMin);
                    MainMidlet.instance.loadedArea.expandTo(this.searchMax);
                }
                this.repaint();
                // Checked again, because the view may still reach past the extended area.
                checkRouteBounds();
                if (!this.aroundMode) {
                    return;
                }
            }
            // Shown only now, so the free map appears with data.
            MainMidlet.instance.showMap(this);
        }

        /**
         * A download failed or was cancelled (onStop): the flags are cleared, and the map asks
         * again once the user has pressed a key.
         */
        public final void onReset() {
            this.lastTouchMillis = System.currentTimeMillis();
            this.routeDirty = false;
            this.failed = true;
            this.downloading = false;
            if (this.ready) {
                this.repaint();
            }
        }

        /**
         * Same handling as onReset.
         */
        public final void onStop() {
            this.onReset();
        }

        /**
         * Only the free map shows progress. The values are kept for the percent text in drawMap.
         */
        public final void onUpdate(int done, int total) {
            if (this.aroundMode) {
                this.progressDone = done;
                this.progressTotal = total;
                this.repaint();
            }
        }

        /**
         * Switches to the pictogram view: commands first, then, outside simulation, recentring on
         * the GPS position when it lies outside clipBox, then a new layout.
         */
        public final void moveAlongRoute() {
            this.moving = false;
            this.trafficMode = false;
            this.forward = true;
            this.canMove = false;
            this.updateCommands();
            if (!this.simulating && !this.clipBox.contains(this.position) && this.gpsController != null
                    && this.gpsController.getPosition() != null) {
                copyPoint(this.gpsController.getPosition().toLocation(), this.target);
                this.needsRedraw = true;
            }
            updateLayout();
        }

        /**
         * Switches to the route overview image. The bounds cached here map positions linearly onto
         * the image in drawMap. The image is decoded once a route, and a decode failure leaves the
         * view unchanged.
         */
        public final void onPanTo() {
            if (!this.trafficMode && this.routeActive && this.routeData.overview != null) {
                GeodesicBoundingBox area = this.routeData.overview.box;
                // The box's maximum longitude is stored as leftLon and its minimum as rightLon.
                // drawMap divides by their difference, and likewise for the latitudes.
                this.topLat = area.max.latitude;
                this.bottomLat = area.min.latitude;
                this.leftLon = area.max.longitude;
                this.rightLon = area.min.longitude;
                // Decoded before the view switches, so that no paint finds the view without it.
                if (this.chart == null) {
                    try {
                        byte[] array = this.routeData.overview.image;
                        this.chart = Image.createImage(array, 0, array.length);
                    } catch (Exception m_e) {
                        return;
                    }
                }
                this.moving = true;
                this.trafficMode = true;
                this.updateCommands();
                updateLayout();
                this.repaint();
            }
        }

        /**
         * Switches to the map view, where * and # browsing is allowed.
         */
        public final void onRerouteCue() {
            this.trafficMode = false;
            this.forward = false;
            this.moving = false;
            this.canMove = true;
            this.updateCommands();
            if (!this.simulating && !this.clipBox.contains(this.position) && this.gpsController != null
                    && this.gpsController.getPosition() != null) {
                copyPoint(this.gpsController.getPosition().toLocation(), this.target);
                this.needsRedraw = true;
            }
            updateLayout();
        }

        /**
         * Leaves the map views and asks the session to show the directions list.
         */
        private void showTraffic() {
            this.trafficMode = false;
            this.forward = false;
            this.moving = false;
            this.canMove = false;
            this.routeData.showDirections();
        }

        /**
         * Moves this canvas's place as listener of the route source to a new traffic summary
         * screen, which the static field holds.
         */
        private void showOverview() {
            if (null != this.routeData.source) {
                this.routeData.source.removeListener(this);
            }
            NavigationSession.trafficSummaryScreen = new NavigationTrafficSummaryScreen(this.routeData);
            if (null != this.routeData.source) {
                this.routeData.source.addListener(NavigationSession.trafficSummaryScreen);
            }
        }

        /**
         * Advances the view history (previousView takes currentView, and oldMode keeps the one
         * before), sets currentView for the new view and swaps commands. Example: going from
         * pictograms (3) to the overview removes map, then adds pictograms and map.
         */
        private void updateCommands() {
            byte oldMode = MainMidlet.previousView;
            MainMidlet.previousView = MainMidlet.currentView;

            if (this.trafficMode) {
                MainMidlet.currentView = 2;
                this.removeCommand(this.overviewCommand);
                if (MainMidlet.previousView == 1) {
                    this.removeCommand(this.pictogramsCommand);
                    this.addCommand(this.mapCommand);
                    this.addCommand(this.pictogramsCommand);
                } else if (MainMidlet.previousView == 3) {
                    this.removeCommand(this.mapCommand);
                    this.addCommand(this.pictogramsCommand);
                    this.addCommand(this.mapCommand);
                } else if (MainMidlet.previousView == 5) {
                    if (oldMode == 3) {
                        this.removeCommand(this.mapCommand);
                        this.addCommand(this.pictogramsCommand);
                        this.addCommand(this.mapCommand);
                    } else if (oldMode == 1) {
                        this.removeCommand(this.pictogramsCommand);
                        this.addCommand(this.mapCommand);
                        this.addCommand(this.pictogramsCommand);
                    }
                }
            } else {
                if (this.forward) {
                    MainMidlet.currentView = 3;
                    this.removeCommand(this.pictogramsCommand);
                    this.addCommand(this.mapCommand);
                    if (AppSettings.getInstance().showOverview) {
                        this.addCommand(this.overviewCommand);
                    }
                } else {
                    MainMidlet.currentView = 1;
                    this.removeCommand(this.mapCommand);
                    this.addCommand(this.pictogramsCommand);
                    if (AppSettings.getInstance().showOverview) {
                        this.addCommand(this.overviewCommand);
                    }
                }
            }
        }

        private void updateCursorPosition() {
            // Moves the shown instruction one step ahead. At the last instruction it only
            // refreshes the distance label. Otherwise the current instruction becomes the previous
            // one, the cursor advances and target moves to the new instruction's point. With the
            // cursor at the size, nothing happens.
            if (routeData.instructionCursor == routeData.instructions.size - 1) {
                nextLabel = formatDistance(((ProgressSnapshot) routeData.instructions.get(routeData.instructionCursor)).capacity);
                this.display.callSerially(this);  
                return;
            }

            if (routeData.instructionCursor < routeData.instructions.size) {
                this.previousInstruction = (ProgressSnapshot) routeData.instructions.get(routeData.instructionCursor);
                this.currentInstruction = (ProgressSnapshot) routeData.instructions.get(++routeData.instructionCursor);
                streetName = currentInstruction.title;
                nextLabel = formatDistance(this.previousInstruction.capacity);
                secondaryName = (this.currentInstruction.label != null) ? this.currentInstruction.label : "";
                copyPoint(currentInstruction.getRange(), this.target);
                this.needsRedraw = true;
                this.display.callSerially(this);
            }
        }

        /**
         * Steps back, but the cursor never drops below 1, so instruction 0 is only ever shown as
         * the previous one.
         */
        private void previousStep() {
            if (routeData.instructionCursor > 1) {
                this.currentInstruction = (ProgressSnapshot) routeData.instructions.get(--routeData.instructionCursor);
                if (routeData.instructionCursor > 0) {
                    previousInstruction = (ProgressSnapshot) routeData.instructions.get(routeData.instructionCursor - 1);
                }
                streetName = currentInstruction.title;
                nextLabel = formatDistance(this.previousInstruction.capacity);
                secondaryName = (this.currentInstruction.label != null) ? this.currentInstruction.label : "";
                copyPoint(currentInstruction.getRange(), this.target);
                this.needsRedraw = true;
                this.display.callSerially(this);
            }
        }

        /**
         * Updates clipBox in place from the inner box through the current projection.
         */
        private void updateCursor() {
            GeoPoint topLeft = this.mapRenderer.unprojectPoint(this.boxTopLeft);
            GeoPoint bottomRight = this.mapRenderer.unprojectPoint(this.boxBottomRight);
            this.clipBox.setCorners(topLeft, bottomRight);
        }

        /**
         * Rebuilds the projection around target for the current zoom and rotation, then repaints
         * while dirty is set. The rebuild is skipped while the overview image shows or after
         * releaseResources.
         */
        public final void repaintMap() {
            if (!this.moving && null != this.target && null != this.bounds && null != this.baseAngle
                    && null != this.headingAngle && null != this.displayAngle && null != this.renderer
                    && null != this.mapRenderer) {

                this.viewBox = new GeodesicBoundingBox(this.target, this.zoomRadius);

                // Follow mode on a live route outside simulation turns the map by 360 − heading: a
                // heading of 90 gives 270.
                if (routeData != null && this.routeData.drivingInfo != null && !this.simulating && this.followMode) {
                    this.baseAngle.setDegrees(360 - this.routeData.drivingInfo.cost());
                    this.headingAngle.setDegrees(this.baseAngle.degrees);
                }

                // Follow mode uses baseAngle, and panning keeps displayAngle. Both branches shift
                // the centre in the same way.
                if (this.followMode) {
                    this.bounds.centerInto(this.pixelCenter);
                    AppSettings.getInstance();
                    if (!this.trafficMode && !this.simulating && !this.aroundMode) {
                        this.pixelCenter.y -= 30 * this.bounds.getHeight() / 100;
                    }
                    this.viewBox.copyCenterTo(this.projectedCenter);
                    this.mapRenderer.update(this.viewBox, this.bounds, this.baseAngle.degrees, false, this.projectedCenter, this.pixelCenter);
                } else {
                    this.bounds.centerInto(this.pixelCenter);
                    AppSettings.getInstance();
                    if (!this.trafficMode && !this.simulating && !this.aroundMode) {
                        this.pixelCenter.y -= 30 * this.bounds.getHeight() / 100;
                    }
                    this.viewBox.copyCenterTo(this.projectedCenter);
                    this.mapRenderer.update(this.viewBox, this.bounds, this.displayAngle.degrees, false, this.projectedCenter, this.pixelCenter);
                }

                if (this.routeActive) {
                    updateCursor();
                } else {
                    this.clipBox = new GeodesicBoundingBox(this.target, this.zoomRadius * 4 / 5);
                }
                this.mapCurve = this.mapRenderer.projectBox(this.bounds);
                this.renderer.setProjection(this.mapRenderer);
                // The free map may need more data after any move.
                if (this.aroundMode) {
                    checkRouteBounds();
                }
            }

            synchronized (this.lock) {
                if (this.dirty) {
                    this.repaint();
                }
            }
        }

        /**
         * Measures the distance across the top edge of the screen and takes as bar length the
         * smaller of a fifth of it and the chart's bar share. Example: 1000 across 240 px with a
         * 60 px bar gives min(200, 250) = 200. The label comes from the metric length, while the
         * out values are converted to miles or yards for imperial units.
         */
        private String computeScaleLabel(int[] outValues) {
            this.mapRenderer.unprojectXY(0, 0, this.leftPoint);
            this.mapRenderer.unprojectXY(this.getWidth(), 0, this.rightPoint);
            int roughLength_m = this.leftPoint.distanceTo(this.rightPoint);
            int length1 = Math.min(roughLength_m / 5,
                    this.network.scaleBarWidth * roughLength_m / this.getWidth());
            String text = MainMidlet.formatScale(length1);
            if (MainMidlet.unitSystem == MainMidlet.UNITS_IMPERIAL) {
                if (Distance.toMiles(length1) > 1) {
                    length1 = Distance.toMiles(length1);
                    roughLength_m = Distance.toMiles(roughLength_m);
                } else {
                    length1 = Distance.toYards(length1);
                    roughLength_m = Distance.toYards(roughLength_m);
                }
            }
            outValues[0] = roughLength_m;
            outValues[1] = length1;
            return text;
        }

        /**
         * renderer.draw runs first, then drawMap draws over it.
         */
        public final void paint(Graphics g) {
            if (closing) {
                return;
            }
            this.renderer.draw(g);
            drawMap(g);    
        }

        /**
         * Draws everything above the base map while holding lock. The overview shows its image and
         * a linearly placed pointer. Other views draw the map, pointer, anchor marker, status bar,
         * a panel per view, the radar warning, the road name and the bottom icons.
         */
        private void drawMap(Graphics g) {
            if (!this.ready) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                return;
            }

            synchronized (this.lock) {
                // The pointer shows as fixed with a GPS fix or while navigating.
                boolean gpsFixed = this.gpsController.state == 0;
                if (!this.aroundMode && this.trafficMode) {
                    int pointerMode = 0;
                    if (gpsFixed || this.navigating) {
                        pointerMode = 1;
                    }

                    // Linear mapping from the overview bounds to the image's pixels. For example,
                    // a 240 px wide image and a position halfway between rightLon and leftLon
                    // gives x = 120. The y value is measured from the bottom, so it is flipped when
                    // drawn.
                    this.pointerPaint.x = this.chart.getWidth()
                            * (this.position.longitude - this.rightLon) / (this.leftLon - this.rightLon);
                    this.pointerPaint.y = this.chart.getHeight()
                            * (this.position.latitude - this.bottomLat) / (this.topLat - this.bottomLat);
                    g.drawImage(this.chart, 0, 0, Graphics.TOP | Graphics.LEFT);
                    this.renderer.drawPosition(this.pointerPaint.x, this.chart.getHeight()
                            - this.pointerPaint.y, this.headingAngle.degrees, pointerMode, 2, false);
                    return;
                }
                if (this.dirty) {
                    if (this.drawn || !this.routeActive) {
                        this.dirty = false;
                    }
                    try {
                        // The route map is drawn from y 47 down to above the status bar, with a
                        // scale bar. The free map fills the screen and shows download progress,
                        // for example 30 of 120 as 25 %.
                        if (this.routeActive && !this.trafficMode) {
                            String text = computeScaleLabel(labelBuf);
                            this.renderer.drawMap(0, 47, this.screenWidth, this.screenHeight - this.bottomBarHeight, this.mapCurve, true, 0, this.bottomBarHeight, AppSettings.getInstance().largeMap, text, labelBuf[0], labelBuf[1]);
                        } else if (this.aroundMode) {
                            String text = computeScaleLabel(labelBuf);

                            this.renderer.drawMap(0, 0, this.screenWidth, this.screenHeight, this.mapCurve, text, labelBuf[0], labelBuf[1]);
                            if (RouteQuerier.isFinished()) {
                                if (this.progressTotal > 0) {
                                    g.drawString((100 * this.progressDone / this.progressTotal) + " %", this.screenWidth - 1, 20, Graphics.TOP | Graphics.RIGHT);
                                } else {
                                    g.drawString("0 %", this.screenWidth - 1, 20, Graphics.TOP | Graphics.RIGHT);
                                }
                            } else {
                                progressDone = 0;
                                progressTotal = 0;
                            }
                        }

                        boolean p0DrawIcon = false;
                        if (this.position.isInBounds()) {
                            if (this.trafficMode && this.routeActive) {
                                // Same linear overview mapping as above, scaled to the screen
                                // instead of the image.
                                this.pointerPaint.x = this.screenWidth
                                        * (this.position.longitude - this.rightLon) / (this.leftLon - this.rightLon);
                                this.pointerPaint.y = this.screenHeight
                                        * (this.position.latitude - this.bottomLat) / (this.topLat - this.bottomLat);

                            } else {
                                this.mapRenderer.projectPoint(this.position, this.pointerPaint);
                            }

                            if (AppSettings.getInstance().largeMap && !aroundMode && !trafficMode) {
                                p0DrawIcon = true;
                            }
                            int heading = headingAngle.degrees;
                            // Outside the overview a non-zero heading is drawn relative to the map
                            // rotation and restored afterwards: heading 90 on a map turned by 30
                            // is drawn at 60.
                            if ((!this.routeActive || !this.trafficMode) && this.headingAngle.degrees != 0) {
                                this.headingAngle.setDegrees(this.headingAngle.degrees - this.baseAngle.degrees);
                            }

                            int pointerMode = 0;
                            if (gpsFixed || this.navigating) {
                                pointerMode = 1;
                            }
                            this.renderer.drawPosition(this.pointerPaint.x, screenHeight
                                    - this.pointerPaint.y, this.headingAngle.degrees,
                                    pointerMode, 2, p0DrawIcon);
                            this.headingAngle.setDegrees(heading);
                        }

                        // A category icon is drawn at the anchor whether or not it is in bounds.
                        // The plain marker is drawn only for an anchor in bounds.
                        if (this.overlayImage != null) {
                            this.mapRenderer.projectPoint(this.anchor, this.screenPoint);
                            this.renderer.drawMarker(this.screenPoint.x, screenHeight - this.screenPoint.y, this.overlayImage);
                        } else if (this.anchor.isInBounds()) {
                            this.mapRenderer.projectPoint(this.anchor, this.screenPoint);
                            this.renderer.drawMarker(this.screenPoint.x, screenHeight - this.screenPoint.y);
                        }

                        if (!aroundMode) {
                            g.setColor(0x000000);
                            g.fillRect(0, screenHeight - this.bottomBarHeight, screenWidth, this.bottomBarHeight);
                            g.setColor(0xffffff);
                            g.drawRect(0, screenHeight - this.bottomBarHeight + 1, screenWidth - 1, this.bottomBarHeight - 2);
                        }

                        Font oldFont = g.getFont();
                        Font distFont = Font.getFont(oldFont.getFace(), Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                        int distHeight = distFont.getHeight();
                        int rectHeight = distHeight + 3;
                        int distAreaHeight = distHeight + 3;
                        int streetWidth = distFont.stringWidth(streetName);
                        // A name wider than the screen takes two lines, so its box doubles: a 20
                        // px font gives 23 px, or 46 px.
                        if (secondaryName.length() != 0 && distFont.stringWidth(secondaryName) >= screenWidth - 2) {
                            distAreaHeight = distAreaHeight * 2;
                        }
                        if (streetWidth >= screenWidth - 2) {
                            rectHeight = rectHeight * 2;
                        }
                        // The panel drawing sits in this block. A break leaves it and goes on to
                        // the radar warning and the status bar.
                        drawHeader: {
                            // Pictogram view, with three layouts: the instruction diagram when
                            // there is no status icon (or on the free map), simulation with step
                            // buttons, or the status icon with a turn icon.
                            if (forward) {
                                Font distFont2 = Font.getFont(distFont.getFace(), Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                                int headerHeight = GraphicsAssets.junctionRight1.getHeight();
                                if (this.statusIcon == null || aroundMode) {
                                    // Instruction diagram layout
                                    Font bottomFont = Font.getFont(distFont2.getFace(), Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                                    g.setFont(bottomFont);
                                    g.fillRect(0, 0, screenWidth, screenHeight - this.bottomBarHeight);
                                    g.setColor(0x000000);
                                    if (secondaryName.length() != 0) {
                                        g.setColor(0x000000);
                                        g.fillRect(0, 0, screenWidth, distAreaHeight);
                                        g.setColor(0xffffff);
                                        g.drawRect(0, 0, screenWidth - 1, distAreaHeight);
                                        if (bottomFont.stringWidth(secondaryName) > screenWidth - 2) {
                                            // Splits at a separator near the middle. The second
                                            // line starts after the separator, so the separator
                                            // itself is not drawn.
                                            int splitIndex = findSplit(secondaryName);
                                            g.drawString(secondaryName.substring(0, splitIndex),
                                                    (screenWidth - bottomFont.stringWidth(secondaryName.substring(0, splitIndex))) / 2,
                                                    5, Graphics.TOP | Graphics.LEFT);
                                            g.drawString(secondaryName.substring(splitIndex + 1),
                                                    (screenWidth - bottomFont.stringWidth(secondaryName.substring(splitIndex + 1))) / 2,
                                                    5 + bottomFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            g.drawString(secondaryName,
                                                    (screenWidth - 1 - bottomFont.stringWidth(secondaryName)) / 2,
                                                    (distAreaHeight - bottomFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                                        }
                                        g.setColor(0x000000);
                                    } else {
                                        g.setColor(0x000000);
                                        g.drawRect(0, 0, screenWidth - 1, rectHeight);
                                        if (streetWidth > screenWidth - 2) {
                                            int splitIndex = findSplit(streetName);
                                            g.drawString(streetName.substring(0, splitIndex),
                                                    (screenWidth - bottomFont.stringWidth(streetName.substring(0, splitIndex))) / 2,
                                                    5, Graphics.TOP | Graphics.LEFT);
                                            g.drawString(streetName.substring(splitIndex + 1),
                                                    (screenWidth - bottomFont.stringWidth(streetName.substring(splitIndex + 1))) / 2,
                                                    5 + bottomFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            g.drawString(streetName, (screenWidth - streetWidth) / 2,
                                                    (rectHeight - bottomFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                    // Lanes when altLayout is set, otherwise the diagram for the
                                    // current instruction, leaving room for the arrows at the
                                    // right.
                                    if (altLayout && null != routeData.source) {
                                        this.renderer.drawLanes(0, rectHeight + 5, screenWidth - 60,
                                                screenHeight - rectHeight - this.bottomBarHeight - 10 - bottomFont.getHeight(),
                                                routeData.source.getLanes(instructionIndex),
                                                routeData.source.getLaneDirections(instructionIndex), 30, true);
                                    } else {
                                        this.diagram.render(g, currentInstruction.getPosition(), 0, rectHeight + 5,
                                                screenWidth - GraphicsAssets.progress4A.getWidth() * 2,
                                                screenHeight - rectHeight - this.bottomBarHeight - bottomFont.getHeight());
                                    }
                                    distFont = Font.getFont(bottomFont.getFace(), Font.STYLE_PLAIN, bottomFont.getSize());
                                    g.setFont(distFont);
                                    g.setColor(0x000000);
                                    g.drawString(distanceLabel,
                                            screenWidth - GraphicsAssets.progress4A.getWidth() - distFont.stringWidth(distanceLabel) / 2,
                                            rectHeight + 10, Graphics.TOP | Graphics.LEFT);
                                    drawProgressArrows(g, distFont, rectHeight + 10);
                                    break drawHeader;
                                }
                                // In simulation the panel shows the step buttons and the distance
                                // of the shown step, and a cursor at 0 moves to the first step at
                                // once.
                                if (simulating) {
                                    distFont = Font.getFont(distFont2.getFace(), Font.STYLE_BOLD, distFont2.getSize());
                                    g.setFont(distFont);
                                    g.fillRect(0, 0, screenWidth, screenHeight - this.bottomBarHeight);
                                    g.drawImage(GraphicsAssets.simulationBar, 0,
                                            screenHeight - this.bottomBarHeight - GraphicsAssets.simulationBar.getHeight(),
                                            Graphics.TOP | Graphics.LEFT);
                                    if (secondaryName.length() == 0) {
                                        g.setColor(0x000000);
                                        g.drawRect(0, 0, screenWidth - 1, rectHeight);
                                        if (streetWidth > screenWidth - 2) {
                                            int splitIndex = findSplit(streetName);
                                            g.drawString(streetName.substring(0, splitIndex),
                                                    (screenWidth - distFont.stringWidth(streetName.substring(0, splitIndex))) / 2,
                                                    5, Graphics.TOP | Graphics.LEFT);
                                            g.drawString(streetName.substring(splitIndex + 1),
                                                    (screenWidth - distFont.stringWidth(streetName.substring(splitIndex + 1))) / 2,
                                                    5 + distFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            g.drawString(streetName, (screenWidth - streetWidth) / 2,
                                                    (rectHeight - distFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                                        }
                                    } else if (secondaryName.length() != 0) {
                                        g.setColor(0x000000);
                                        g.fillRect(0, 0, screenWidth, distAreaHeight);
                                        g.setColor(0xffffff);
                                        g.drawRect(0, 0, screenWidth - 1, distAreaHeight);
                                        if (distFont.stringWidth(secondaryName) > screenWidth - 2) {
                                            int splitIndex = findSplit(secondaryName);
                                            g.drawString(secondaryName.substring(0, splitIndex),
                                                    (screenWidth - distFont.stringWidth(secondaryName.substring(0, splitIndex))) / 2,
                                                    5, Graphics.TOP | Graphics.LEFT);
                                            g.drawString(secondaryName.substring(splitIndex + 1),
                                                    (screenWidth - distFont.stringWidth(secondaryName.substring(splitIndex + 1))) / 2,
                                                    5 + distFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            g.drawString(secondaryName,
                                                    (screenWidth - 1 - distFont.stringWidth(secondaryName)) / 2,
                                                    (distAreaHeight - distFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                                        }
                                        g.setColor(0x000000);
                                    }
                                    int labelWidth = distFont.stringWidth(this.nextLabel);
                                    // The next-step button only shows when the instruction has
                                    // positions, and the previous-step button only past cursor 1.
                                    if (currentInstruction.getPosition().size != 0) {
                                        g.drawImage(GraphicsAssets.nextStep, screenWidth - GraphicsAssets.nextStep.getWidth(),
                                                screenHeight / 3, Graphics.TOP | Graphics.LEFT);
                                    }
                                    if (routeData.instructionCursor > 1) {
                                        g.drawImage(GraphicsAssets.previousStep, screenWidth - GraphicsAssets.nextStep.getWidth(),
                                                screenHeight / 3 + GraphicsAssets.nextStep.getHeight() + distFont.getHeight(),
                                                Graphics.TOP | Graphics.LEFT);
                                    }
                                    g.setColor(0x0EFF6600);
                                    g.drawString(this.nextLabel, screenWidth - 1 - labelWidth - 4,
                                            screenHeight / 3 + GraphicsAssets.nextStep.getHeight(), Graphics.TOP | Graphics.LEFT);
                                    // This runs inside the locked draw. updateCursorPosition posts
                                    // run for a later pass.
                                    if (routeData.instructionCursor == 0) {
                                        this.updateCursorPosition();
                                        break drawHeader;
                                    }
                                    // Past the last instruction, the arrived icon is centred in
                                    // the panel.
                                    if (routeData.instructionCursor == routeData.instructions.size) {
                                        g.drawImage(GraphicsAssets.statusArrived,
                                                0 + (screenWidth - GraphicsAssets.statusArrived.getWidth() - labelWidth) / 2,
                                                rectHeight + (screenHeight - rectHeight - this.bottomBarHeight
                                                - GraphicsAssets.statusArrived.getHeight()) / 2,
                                                Graphics.TOP | Graphics.LEFT);
                                        break drawHeader;
                                    }
                                    int boxHeight = rectHeight > distAreaHeight ? rectHeight : distAreaHeight;
                                    this.diagram.render(g, previousInstruction.getPosition(), 0, boxHeight + 5, screenWidth - 65,
                                            screenHeight - boxHeight - this.bottomBarHeight
                                            - GraphicsAssets.simulationBar.getHeight() - distFont.getHeight());
                                    break drawHeader;
                                }
                                // Status icon layout: a black header with the turn distance, the
                                // name panel below it and the icon centred in the remaining space.
                                g.setColor(0x000000);
                                g.fillRect(0, 0, screenWidth, headerHeight);

                                g.setColor(0xffffff);
                                g.fillRect(0, headerHeight, screenWidth, screenHeight - headerHeight - this.bottomBarHeight);

                                Font bottomFont = Font.getFont(distFont2.getFace(), Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                                g.setFont(bottomFont);
                                g.setColor(0xffffff);

                                int dWidth = bottomFont.stringWidth(distanceLabel);
                                int textYOffset = (headerHeight - distHeight) / 2;
                                g.drawString(distanceLabel, (screenWidth - dWidth) / 2, textYOffset,
                                        Graphics.TOP | Graphics.LEFT);

                                if (secondaryName.length() != 0) {
                                    g.setColor(0x000000);
                                    g.fillRect(0, headerHeight, screenWidth, distAreaHeight);
                                    g.setColor(0xffffff);
                                    g.drawRect(0, headerHeight, screenWidth - 1, distAreaHeight);

                                    if (bottomFont.stringWidth(secondaryName) > screenWidth - 2) {
                                        int splitIndex = findSplit(secondaryName);

                                        g.drawString(secondaryName.substring(0, splitIndex),
                                                (screenWidth - bottomFont.stringWidth(secondaryName.substring(0, splitIndex))) / 2,
                                                headerHeight + 5,
                                                Graphics.TOP | Graphics.LEFT);
                                        g.drawString(secondaryName.substring(splitIndex + 1),
                                                (screenWidth - bottomFont.stringWidth(secondaryName.substring(splitIndex + 1))) / 2,
                                                headerHeight + 5 + bottomFont.getHeight(),
                                                Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        g.drawString(secondaryName,
                                                (screenWidth - bottomFont.stringWidth(secondaryName)) / 2,
                                                headerHeight + (distAreaHeight - bottomFont.getHeight()) / 2,
                                                Graphics.TOP | Graphics.LEFT);
                                    }
                                } else {
                                    g.setColor(0x000000);
                                    g.drawRect(0, headerHeight, screenWidth - 1, rectHeight);
                                }

                                distFont = Font.getFont(bottomFont.getFace(), Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                                g.setFont(distFont);

                                if (secondaryName.length() == 0) {
                                    if (streetWidth > screenWidth - 2) {
                                        int splitIndex = findSplit(streetName);

                                        g.drawString(streetName.substring(0, splitIndex),
                                                (screenWidth - distFont.stringWidth(streetName.substring(0, splitIndex))) / 2,
                                                headerHeight + 5,
                                                Graphics.TOP | Graphics.LEFT);
                                        g.drawString(streetName.substring(splitIndex + 1),
                                                (screenWidth - distFont.stringWidth(streetName.substring(splitIndex + 1))) / 2,
                                                headerHeight + 5 + distFont.getHeight(),
                                                Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        g.drawString(streetName,
                                                (screenWidth - streetWidth) / 2,
                                                headerHeight + (rectHeight - distFont.getHeight()) / 2,
                                                Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                g.drawImage(this.statusIcon,
                                        (screenWidth - this.statusIcon.getWidth()) / 2,
                                        headerHeight + rectHeight + (screenHeight
                                        - (headerHeight + rectHeight) - this.bottomBarHeight
                                        - distFont.getHeight() - this.statusIcon.getHeight()) / 2,
                                        Graphics.TOP | Graphics.LEFT);

                                // The turn icon is drawn at the top right only when one could be
                                // chosen.
                                updateTurnIcon();
                                if (null == this.turnIcon || null == GraphicsAssets.roundabout0) {
                                    break drawHeader;
                                }
                            } else {
                                // Map view. The free map has no header. Routes get a bar with the
                                // turn distance (or the shown step's distance in simulation) and
                                // the street name below it.
                                if (aroundMode) {
                                    break drawHeader;
                                }
                                int fontHeight = GraphicsAssets.junctionRight1.getHeight();

                                g.setColor(0x000000);
                                g.fillRect(0, 0, screenWidth, fontHeight);
                                distFont = Font.getFont(distFont.getFace(), Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                                g.setFont(distFont);
                                g.setColor(0xffffff);

                                if (this.simulating && routeData.instructionCursor == 0) {
                                    this.updateCursorPosition();
                                }
                                int strWid;
                                int txtTop;
                                String label;
                                if (this.simulating) {
                                    strWid = distFont.stringWidth(this.nextLabel);
                                    txtTop = (fontHeight - distHeight) / 2;
                                    g.setColor(0x0EFF6600);
                                    label = this.nextLabel;
                                } else {
                                    strWid = distFont.stringWidth(distanceLabel);
                                    g.setColor(0x0EFF6600);
                                    txtTop = (fontHeight - distHeight) / 2;
                                    label = distanceLabel;
                                }
                                g.drawString(label, (screenWidth - strWid) / 2, txtTop, Graphics.TOP | Graphics.LEFT);

                                g.setColor(0xffffff);
                                if (secondaryName.length() != 0) {
                                    g.setColor(0x000000);

                                    g.fillRect(0, fontHeight, screenWidth, distAreaHeight);
                                    g.setColor(0xffffff);
                                    g.drawRect(0, fontHeight, screenWidth - 1, distAreaHeight);
                                    if (distFont.stringWidth(secondaryName) > screenWidth - 2) {
                                        int splitIndex = findSplit(secondaryName);
                                        g.drawString(secondaryName.substring(0, splitIndex),
                                                (screenWidth - distFont.stringWidth(
                                                secondaryName.substring(0, splitIndex))) / 2, fontHeight
                                                + 5, Graphics.TOP | Graphics.LEFT);
                                        g.drawString(secondaryName.substring(splitIndex + 1),
                                                (screenWidth - distFont.stringWidth(
                                                secondaryName.substring(splitIndex + 1))) / 2, fontHeight
                                                + 5 + distFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        g.drawString(secondaryName, (screenWidth - distFont.stringWidth(
                                                secondaryName)) / 2, fontHeight
                                                + (distAreaHeight - distFont.getHeight()) / 2,
                                                Graphics.TOP | Graphics.LEFT);
                                    }
                                } else {
                                    g.fillRect(0, fontHeight, screenWidth, rectHeight);
                                    g.setColor(0x000000);
                                    g.drawRect(0, fontHeight, screenWidth - 1, rectHeight);

                                    distFont = Font.getFont(distFont.getFace(), Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                                    g.setFont(distFont);
                                    if (streetWidth > screenWidth - 2) {
                                        int splitIndex = findSplit(streetName);
                                        g.drawString(streetName.substring(0, splitIndex), (screenWidth - distFont.stringWidth(streetName.substring(0, splitIndex))) / 2, fontHeight + 5, Graphics.TOP | Graphics.LEFT);
                                        g.drawString(streetName.substring(splitIndex + 1), (screenWidth - distFont.stringWidth(streetName.substring(splitIndex + 1))) / 2, fontHeight + 5 + distFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        g.drawString(streetName, (screenWidth - streetWidth) / 2, fontHeight + (rectHeight - distFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                updateTurnIcon();
                                if (null == this.turnIcon || null == GraphicsAssets.roundabout0) {
                                    break drawHeader;
                                }
                            }
                            g.drawImage(this.turnIcon,
                                    screenWidth - GraphicsAssets.roundabout0.getWidth(),
                                    0,
                                    Graphics.TOP | Graphics.LEFT);
                        }

                        if (this.radarOn) {
                            g.drawImage(GraphicsAssets.radarWarning, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }

                        Font roadNameFont = Font.getFont(distFont.getFace(), Font.STYLE_BOLD, distFont.getSize());
                        g.setFont(roadNameFont);

                        g.setColor(0x000000);
                        int fontHeight = this.bottomBarHeight;

                        // A road name wider than the screen scrolls: each draw starts 2 characters
                        // later, and once the rest fits it starts over. Names are only drawn in
                        // the pictogram view.
                        if (roadNameFont.stringWidth(roadName) > screenWidth && forward) {
                            g.drawString(roadName.substring(textOffset),
                                    0,
                                    screenHeight - fontHeight - roadNameFont.getHeight(),
                                    Graphics.TOP | Graphics.LEFT);
                            if (roadNameFont.stringWidth(roadName.substring(textOffset)) <= screenWidth) {
                                textOffset = 0;
                            } else {
                                textOffset += 2;
                            }
                        } else if (forward && !simulating) {
                            g.drawString(roadName,
                                    (screenWidth - roadNameFont.stringWidth(roadName)) / 2,
                                    screenHeight - fontHeight - roadNameFont.getHeight(),
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        if (!aroundMode) {
                            // Example on a 240 px screen with a 20 px frame: the network icon at x
                            // 115 and the GPS icon at x 140. In simulation both move left.
                            int startIconX = (simulating ? (screenWidth / 2) - GraphicsAssets.networkFrame.getWidth() : (screenWidth / 2) - 5);
                            Image gpsIcon;
                            // State 1 shows searching. Any other non-zero state shows off unless
                            // navigating. Otherwise the fixed icon shows.
                            if (this.gpsController.state == 1) {
                                gpsIcon = GraphicsAssets.gpsSearching;
                            } else if (this.gpsController.state != 0 && !navigating) {
                                gpsIcon = GraphicsAssets.gpsOff;
                            } else {
                                gpsIcon = GraphicsAssets.gpsFixed;
                            }
                            g.drawImage(gpsIcon,
                                    startIconX + 5 + GraphicsAssets.networkFrame.getWidth(),
                                    screenHeight - fontHeight + (fontHeight - gpsIcon.getHeight()) / 2,
                                    Graphics.TOP | Graphics.LEFT);

                            if (RouteQuerier.isFinished()) {
                                g.drawImage(GraphicsAssets.networkActive, startIconX,
                                        screenHeight - fontHeight
                                        + (fontHeight - GraphicsAssets.networkFrame.getHeight()) / 2,
                                        Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawImage(GraphicsAssets.networkIdle, startIconX,
                                        screenHeight - fontHeight
                                        + (fontHeight - GraphicsAssets.networkFrame.getHeight()) / 2,
                                        Graphics.TOP | Graphics.LEFT);
                            }

                            // Outside simulation, the arrival text sits at the right, 5 px from
                            // the edge, and the remaining distance follows the icon at the left.
                            if (!simulating) {
                                Font st = Font.getFont(roadNameFont.getFace(), Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                                g.setFont(st);
                                g.setColor(0x0EFF6600);

                                g.drawString(this.etaText,
                                        screenWidth - st.stringWidth(this.etaText) - 5,
                                        screenHeight - fontHeight + ((fontHeight - st.getHeight()) / 2 + 1),
                                        Graphics.TOP | Graphics.LEFT);
                                g.drawString(remainingLabel,
                                        GraphicsAssets.remainingIcon.getWidth() + 6,
                                        screenHeight - fontHeight + ((fontHeight - st.getHeight()) / 2 + 1),
                                        Graphics.TOP | Graphics.LEFT);
                                g.drawImage(GraphicsAssets.remainingIcon, 2,
                                        screenHeight - fontHeight + (fontHeight - GraphicsAssets.remainingIcon.getHeight()) / 2,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } catch (Exception m_e) {
                        System.out.println("Exception in MapDrawer.paintBuffer(): " + m_e.toString());
                    }
                    // Set again after every draw, including one that failed, so later repaint
                    // requests and keys are taken.
                    this.dirty = true;
                }
            }
        }

        /**
         * Looks outward from the middle for a space, dot, dash or slash, left first at each
         * distance, up to a quarter of the length. Returns 0 when none is found. Example: 20
         * characters with a space at 9 give middle 10 and range 4, and distance 1 finds index 9.
         */
        private int findSplit(String text) {
            int split = 0;
            int middle = text.length() / 2;
            int range = middle / 2 - 1;
            for (int i = 0; i < range; i++) {
                if (isSeparator(text.charAt(middle - i))) {
                    split = middle - i;
                    break;
                }
                if (isSeparator(text.charAt(middle + i))) {
                    split = middle + i;
                    break;
                }
            }
            return split;
        }

        /**
         * The four characters at which names may wrap.
         */
        private static boolean isSeparator(char c) {
            if (c != ' ' && c != '.' && c != '-' && c != '/') {
                return false;
            }
            return true;
        }

        /**
         * Runs on the UI thread through callSerially. Off a route, a position outside the loaded
         * area forces a full rebuild. The route overview, or no pending rebuild with |zoom −
         * heading − 360| ≤ 60, only repaints; anything else rebuilds. Example: zoom 400 and
         * heading 30 give 10, so it only repaints.
         */
        public final void run() {
            synchronized (this.lock) {
                if (this.dirty) {
                    if (!this.routeActive && !MainMidlet.instance.loadedArea.contains(this.position)) {
                        repaintMap();
                        return;
                    }
                    if (this.routeActive && this.trafficMode || !this.needsRedraw
                            && Math.abs(this.mapRenderer.zoom - this.headingAngle.degrees - 360) <= 60) {
                        this.repaint();
                    } else {
                        repaintMap();
                        this.needsRedraw = false;
                    }
                    // From now on drawMap may clear dirty on route screens.
                    this.drawn = true;
                }
            }
        }

        public final void stopNavigation() {
            this.closeRoute(false);
        }

        /**
         * With a session, the session closes itself. Without one, the canvas hides directly.
         */
        private void closeRoute(boolean keepScreen) {
            if (this.routeData != null) {
                this.routeData.close(keepScreen);
                return;
            }
            this.hideMap(keepScreen);
        }

        /**
         * Stops replay, leaves the state listeners and drops the canvas's fields. Passing true
         * skips closeNavigation.
         */
        public final void hideMap(boolean stopSimulation) {
            if (null != this.routeData && null != this.routeData.replay) {
                this.routeData.replay.stop();
            }

            this.gpsController.removeMainListener((GpsStateListener) this);
            releaseResources();

            if (!stopSimulation) {
                MainMidlet.instance.closeNavigation();
            }

            this.setCommandListener(null);
            System.gc();
        }

        /**
         * A new route shown on this canvas: the renderer is rebuilt on the current data with the
         * route and traffic info. trafficMode is cleared before onPanTo, which only acts when it
         * is false, so an open overview reopens with the new image.
         */
        public final void onShow() {
            this.network = AppSettings.getInstance().getGraphicalChart(MainMidlet.instance.getMapData().bitmapCache);
            Network poiNetwork = AppSettings.getInstance().getPictoChart(MainMidlet.instance.getMapData().bitmapCache);
            this.renderer = new Renderer(MainMidlet.instance.getMapData(), this.network, poiNetwork, null, AppSettings.getInstance().getRenderOptions());
            this.renderer.setProjection(this.mapRenderer);

            this.renderer.route = this.routeData.route;
            if (null != this.routeData.source) {
                this.renderer.trafficInfo = this.routeData.source.getTrafficInfo();
            }
            // A new route brings its own overview image, shown at once when the overview is.
            this.chart = null;
            if (this.trafficMode) {
                this.trafficMode = false;
                this.onPanTo();
            }
        }

        /**
         * Copies only latitude and longitude. The calls pass GpsFix values too, so GpsFix is a
         * GeoPoint.
         */
        private static void copyPoint(GeoPoint src, GeoPoint dst) {
            dst.latitude = src.latitude;
            dst.longitude = src.longitude;
        }

        public final void addRouteCommands() {
            this.addCommand(overviewCommand);
        }

        /**
         * Adds the refresh command once. The traffic summary is added once, outside simulation,
         * when the POI store finds entries along the whole route. The directions screen is told
         * whether it was added in this call.
         */
        public final void addTrafficCommand() {
            if (null == this.refreshCommand) {
                this.refreshCommand = new Command((String) MainMidlet.labels.get("LBL_REFRESH_ROUTE"), Command.OK, 4);
                this.addCommand(this.refreshCommand);
            }

            boolean hasTraffic = false;
            PoiStore poiStore;
            if (null == this.trafficCommand && !this.simulating
                    && (poiStore = MainMidlet.instance.getMapData().getPoiStore()) != null) {
                PVector elementVector = new PVector();
                poiStore.collectNearby(elementVector, this.routeData.route, 0, this.routeData.route.size());
                if (elementVector.size > 0) {
                    this.trafficCommand = new Command((String) MainMidlet.labels.get("LBL_TRAFFIC_SUMMARY"), Command.OK, 5);
                    this.addCommand(this.trafficCommand);
                    hasTraffic = true;
                }
            }

            NavigationSession.directionsScreen.addExtraCommands(hasTraffic);

        }

        /**
         * Leaves the free map: cancels any running download, unregisters from the GPS manager and
         * shows returnScreen or the main menu. Pending items are only cleared when returning to a
         * screen.
         */
        private void exitMap() {
            if (this.querier != null) {
                this.querier.cancelQuery();
            }

            if (this.gpsController != null) {
                this.gpsController.removeMainListener((GpsStateListener) this);
                this.gpsController.removeMapListener(this);
            }

            if (this.returnScreen == null) {
                MainMidlet.instance.showMainMenu();
                return;
            }
            if (MainMidlet.getPendingCount() != 0) {
                MainMidlet.clearPending();
            }
            this.midlet.getDisplay().setCurrent(this.returnScreen);
        }

        /**
         * Stop ends navigation on route screens and goes to the main menu from the free map. Back
         * returns to the previous view (1 map, 2 overview, 3 pictograms, 5 directions), or leaves
         * the free map.
         */
        public final void commandAction(Command command, Displayable displayable) {

            if (displayable == this) {
                if (command == this.stopCommand) {
                    if (!this.aroundMode) {
                        this.stopNavigation();
                        return;
                    }
                    if (querier != null) {
                        querier.cancelQuery();
                    }
                    if (this.gpsController != null) {
                        this.gpsController.removeMainListener((GpsStateListener) this);
                        this.gpsController.removeMapListener(this);
                    }
                    MainMidlet.instance.showMainMenu();
                } else if (command == this.backCommand) {
                    if (this.aroundMode) {
                        exitMap();
                    } else if (MainMidlet.previousView == 1) {
                        this.onRerouteCue();
                    } else if (MainMidlet.previousView == 2) {
                        this.onPanTo();
                    } else if (MainMidlet.previousView == 3) {
                        this.moveAlongRoute();
                    } else if (MainMidlet.previousView == 5) {
                        this.showTraffic();
                    }
                } else if (command == overviewCommand) {
                    this.onPanTo();
                } else if (command == this.mapCommand) {
                    this.onRerouteCue();
                } else if (command == this.pictogramsCommand) {
                    this.moveAlongRoute();
                } else if (command == this.directionsCommand) {
                    this.showTraffic();
                } else if (command == this.refreshCommand) {
                    // The route map offers the whole menu, as the directions list does.
                    new RefreshScreen(this, false, this.midlet, this);
                } else if (command == this.trafficCommand) {
                    this.showOverview();
                } else if (command == this.helpCommand) {
                    // The help page follows the current view, and the free map has its own title.
                    String topic = "/help_vector_map.htm";
                    String title = (String) MainMidlet.labels.get("LBL_NAVIGATION");
                    if (this.aroundMode) {
                        topic = "/help_map_view.htm";
                        title = (String) MainMidlet.labels.get("LBL_MAP_AROUND");
                    } else if (MainMidlet.currentView == 3) {
                        topic = "/help_picto.htm";
                    } else if (MainMidlet.currentView == 2) {
                        topic = "/help_overview_map.htm";
                    }
                    this.midlet.getDisplay().setCurrent(new TextPage(this.midlet, title, this.getClass().getResourceAsStream(topic)));
                }
            }
        }

        /**
         * Pans by moving target half the radius along the angle, with four of the flags passed to
         * moveBy according to the angle's quadrant. It then redraws and leaves follow mode,
         * keeping the last rotation. At radius 100 the move is 50.
         */
        private void rotateView(Angle angleAux, boolean lockLat, boolean keepRight, boolean includeZero, boolean includeFifth, boolean lockTop, boolean lockRight, boolean noUpdate, boolean lockBottom, boolean lockLeft, boolean swapAxes, boolean resetTilt, boolean b5) {
            if (0 < angleAux.degrees && angleAux.degrees <= 90) {
                this.target = this.target.moveBy(this.zoomRadius / 2, lockLat, keepRight, angleAux, includeZero);
            } else if (90 < angleAux.degrees && angleAux.degrees <= 180) {
                this.target = this.target.moveBy(this.zoomRadius / 2, includeFifth, lockTop, angleAux, lockRight);
            } else if (-180 < angleAux.degrees && angleAux.degrees <= -90) {
                this.target = this.target.moveBy(this.zoomRadius / 2, noUpdate, lockBottom, angleAux, lockLeft);
            } else if (-90 < angleAux.degrees && angleAux.degrees <= 0) {
                this.target = this.target.moveBy(this.zoomRadius / 2, swapAxes, resetTilt, angleAux, b5);
            }
            this.repaintMap();
            if (this.followMode) {
                this.followMode = false;
                this.displayAngle.assign(this.baseAngle);
            }
            this.lastTouchMillis = System.currentTimeMillis();
        }

        /**
         * Volume in steps of 10. At 100 with up, or at 0 with down, nothing changes. Otherwise the
         * new value is saved at once, so 100 with down becomes 90.
         */
        private static void adjustSetting(boolean up) {
            int volume;
            if (((volume = AppSettings.getInstance().volume) < 100 || !up) && (volume > 0 || up)) {
                if (up) {
                    volume += 10;
                } else {
                    volume -= 10;
                }
                AppSettings.getInstance().setVolume(volume);
                AppSettings.getInstance().save();
            }
        }

        /**
         * Keys are dropped while a draw is in progress (dirty false). FIRE toggles playback when
         * there is route data.
         */
        public final void keyPressed(int keyCode) {
            synchronized (this.lock) {
                if (!this.dirty) {
                    return;
                }
            }
            // Any key allows a failed download to be tried again at the next bound check.
            this.failed = false;
            // FIRE toggles playback on any route. The 0 key does so only when a replay exists.
            if (this.routeData != null && (keyCode == this.getKeyCode(Canvas.FIRE) || (keyCode == (int) '0' && this.routeData.replay != null))) {
                this.routeData.togglePlayback();
                return;
            }

            // Keys 2, 1, 3, 7 and 9 pan along the view angle and at −45, +45, −135 and +135
            // degrees from it. Keys 4, 6 and 8 use the view angle with other flags.
            if (keyCode == (int) '1') {
                rotateView(new Angle(this.displayAngle.degrees - 45), true, true, true, false, true, true, false, false, true, true, false, true);
            } else if (keyCode == (int) '2') {
                rotateView(this.displayAngle, true, true, true, false, true, true, false, false, true, true, false, true);
            } else if (keyCode == (int) '3') {
                rotateView(new Angle(this.displayAngle.degrees + 45), true, true, true, false, true, true, false, false, true, true, false, true);
            } else if (keyCode == (int) '4') {
                rotateView(this.displayAngle, true, false, false, true, true, false, false, true, false, false, false, false);
            } else if (keyCode == (int) '5') {
                // Key 5 re-enables follow mode and centres on the position if one is known. On the
                // free map it also marks the area for a full reload check, unless a download runs:
                // its end would take the area for the whole loaded one.
                this.followMode = true;
                if (this.position.isInBounds()) {
                    if (this.aroundMode && !this.downloading) {
                        routeDirty = true;
                    }
                    copyPoint(this.position, this.target);
                    this.trackIndex = -1;
                    this.repaintMap();
                }
            } else if (keyCode == (int) '6') {
                rotateView(this.displayAngle, false, true, false, false, false, false, true, false, false, true, true, false);
            } else if (keyCode == (int) '7') {
                rotateView(new Angle(this.displayAngle.degrees - 135), true, true, true, false, true, true, false, false, true, true, false, true);
            } else if (keyCode == (int) '8') {
                rotateView(this.displayAngle, false, false, true, true, false, true, true, true, true, false, true, true);
            } else if (keyCode == (int) '9') {
                rotateView(new Angle(this.displayAngle.degrees + 135), true, true, true, false, true, true, false, false, true, true, false, true);
            }
            else if (this.getGameAction(keyCode) == Canvas.RIGHT) {
                // Right and left change the volume.
                adjustSetting(true);
            } else if (this.getGameAction(keyCode) == Canvas.LEFT) {
                adjustSetting(false);
            }
            else if (this.getGameAction(keyCode) == Canvas.DOWN) {
                // Down steps back in simulated pictograms and does nothing in the route overview.
                // Otherwise it zooms out: by half on a route up to maxRadius (100, 150, 225, 337),
                // by 6/5 on the free map up to maxZoomLimit (100, 120, 144, 172, 200).
                if (this.simulating && this.forward) {
                    this.previousStep();
                    return;
                }

                if (this.routeActive && this.trafficMode) {
                    return;
                }

                int zoomPrevious = this.zoomRadius;
                if (this.routeActive) {
                    this.zoomRadius += (this.zoomRadius / 2);
                    if (this.zoomRadius > this.maxRadius) {
                        this.zoomRadius = this.maxRadius;
                    }
                } else {
                    this.zoomRadius = this.zoomRadius * 6 / 5;
                    if (this.zoomRadius > this.maxZoomLimit) {
                        this.zoomRadius = this.maxZoomLimit;
                    }
                }

                // Redraws only when the radius changed, so at a limit the key does nothing but
                // update lastTouchMillis.
                if (zoomPrevious != this.zoomRadius) {
                    this.repaintMap();
                }

                this.lastTouchMillis = System.currentTimeMillis();
                if (this.routeData != null && this.routeActive) {
                    this.routeData.zoomRadius = this.zoomRadius;
                }
            } else if (this.getGameAction(keyCode) == Canvas.UP) {
                // Up mirrors Down: it zooms in by a third on a route down to minRadius (100, 67,
                // 45), or by 5/6 on the free map down to minZoomLimit.
                if (this.simulating && this.forward) {
                    this.updateCursorPosition();
                    return;
                }
                if (this.routeActive && this.trafficMode) {
                    return;
                }

                int zoomPrevious = this.zoomRadius;
                if (this.routeActive) {
                    this.zoomRadius -= (this.zoomRadius / 3);
                    if (this.zoomRadius < this.minRadius) {
                        this.zoomRadius = this.minRadius;
                    }
                } else {
                    this.zoomRadius = this.zoomRadius * 5 / 6;
                    if (this.zoomRadius < this.minZoomLimit) {
                        this.zoomRadius = this.minZoomLimit;
                    }
                }

                if (zoomPrevious != this.zoomRadius) {
                    this.repaintMap();
                }
                System.out.println("radius = " + this.zoomRadius);

                if (this.routeData != null && this.routeActive) {
                    this.routeData.zoomRadius = this.zoomRadius;
                }

            } else if (keyCode == (int) '*') {
                // * and # browse backwards and forwards along the route by one zoom radius, or
                // step the instructions in simulation, but only while canMove is set.
                if (this.simulating && canMove) {
                    this.previousStep();
                } else if (canMove && this.routeActive) {
                    this.stepAlongRoute(false);
                }
            } else if (keyCode == (int) '#') {
                if (this.simulating && canMove) {
                    this.updateCursorPosition();
                } else if (canMove && this.routeActive) {
                    this.stepAlongRoute(true);
                }
            }
            // On a route each key stores the radius back into the session.
            if (this.routeData != null && this.routeActive) {
                this.routeData.zoomRadius = this.zoomRadius;
            }
        }

        /**
         * Empties the bar and panel texts and the progress counter. distanceLabel and roadName are
         * kept.
         */
        private void clearLabels() {
            remainingLabel = "";
            etaText = "";
            streetName = "";
            counter = 0;
        }

        /**
         * Capitalizes the first letter and each letter after a space, dash or slash: "NORTH-EAST
         * ROAD" becomes "North-East Road". An empty string stays empty.
         */
        private static String capitalizeWords(String text) {
            char[] chars = text.toLowerCase().toCharArray();
            boolean capitalize = true;
            for (int i = 0; i < chars.length; i++) {
                if (capitalize) {
                    chars[i] = Character.toUpperCase(chars[i]);
                    capitalize = false;
                } else if (chars[i] == ' ' || chars[i] == '-' || chars[i] == '/') {
                    capitalize = true;
                }
            }
            return new String(chars);
        }

        /**
         * Route progress callback, ignored for a null state and while dirty is clear. It moves the
         * pointer to the point on the route (or the raw point when the state is not expanded),
         * updates names, distances, icons and arrival time by depth, recentres in follow mode when
         * the pointer leaves currentBox, and redraws.
         */
        public final void handle(RecordingSource source, SearchNode drivingInfoRef) {

            if (drivingInfoRef == null) {
                return;
            }

            synchronized (this.lock) {
                if (this.dirty) {
                    GeoPoint current;
                    if (drivingInfoRef.isExpanded()) {
                        if (this.routePath == null) {
                            this.routePath = new RoutePath();
                        }
                        try {
                            // moveAlong writes the point into projectedCenter, which is read
                            // before the next repaintMap overwrites it.
                            drivingInfoRef.state.moveAlong(this.projectedCenter, this.routePath);
                        } catch (Exception e) {
                            System.out.println("Exception in drivingInfo.getLastValidLocation().getGeodesicPointAndHeading(utilGeoPoint, utilGeoCurve): " + e.getMessage());
                        }
                        current = this.projectedCenter;
                    } else {
                        current = drivingInfoRef.heuristic;
                    }
                    copyPoint(current, this.position);

                    int progressRatio = drivingInfoRef.depth;

                    if (!this.trafficMode) {
                        // After 5000 ms without a key, follow mode comes back.
                        if (!this.followMode && (System.currentTimeMillis() - this.lastTouchMillis) > 5000L) {
                            this.followMode = true;
                        }

                        RoutePosition roadSegment = drivingInfoRef.state;
                        if (null != roadSegment) {
                            // The road text joins the name, number and sign name with " - " and
                            // skips empty parts, so a name and a number give "Ring Road - R1".
                            String roadString = capitalizeWords(roadSegment.getName());
                            String roadType = roadSegment.getRoadNumber();
                            if (!roadType.equals("")) {
                                roadString = !roadString.equals("") ? roadString + " - " + roadType : roadType;
                            }
                            String roadCode = capitalizeWords(roadSegment.getSignName());
                            if (!roadCode.equals("")) {
                                roadString = !roadString.equals("") ? roadString + " - " + roadCode : roadCode;
                            }
                            // A new name restarts the scroll.
                            if (!this.roadName.equals(roadString)) {
                                this.roadName = roadString;
                                textOffset = 0;
                            }
                        }

                        if (!this.routeData.arrived) {
                            // From depth 3 on, a new segment (or the first call after reset) drops
                            // the saved turn distance. At depths 4 to 6 the distance is then saved
                            // once per segment as the full length for the arrows.
                            if (drivingInfoRef.depth >= 3) {

                                int distanceMeters = drivingInfoRef.slack();

                                boolean segmentChanged = true;

                                if (!this.pausedFlag) {
                                    segmentChanged = this.lastSegment != drivingInfoRef.rowIndex();
                                } else {
                                    pausedFlag = false;
                                }

                                if (drivingInfoRef.rowIndex() != -1) {
                                    this.lastSegment = drivingInfoRef.rowIndex();
                                }

                                if (segmentChanged) {
                                    this.turnPending = false;
                                    this.turnDistance = 0;
                                }
                                if (!this.turnPending
                                        && (drivingInfoRef.depth == 6 || drivingInfoRef.depth == 5 || drivingInfoRef.depth == 4)) {
                                    this.turnPending = true;
                                    this.turnDistance = distanceMeters;
                                }
                                this.arrowDistance = distanceMeters;
                            }

                            if (this.lastIndex != this.instructionIndex) {
                                this.counter = 0;
                            }

                            // Progress counter example: a new instruction with slack 500 gives
                            // divisor 50 and counter 10, and slack 230 later gives 4.
                            if (progressRatio >= 4) {
                                if (currentInstruction.active) {
                                    this.suppressIcon = true;
                                    this.altLayout = false;
                                    this.statusIcon = GraphicsAssets.statusArrived;
                                } else {
                                    this.statusIcon = null;
                                    // Lanes replace the diagram when lowIndex is positive or the
                                    // instruction type is 6.
                                    this.altLayout = drivingInfoRef.lowIndex > 0 || 6 == currentInstruction.getConfig().instructionType;
                                }
                                if (!this.suppressIcon) {
                                    if (this.lastIndex != this.instructionIndex) {
                                        this.counter = 10;
                                        this.divisor = drivingInfoRef.slack() / 10;
                                        this.lastIndex = this.instructionIndex;
                                    }
                                    try {
                                        if (this.divisor != 0) {
                                            this.counter = drivingInfoRef.slack() / this.divisor;
                                        }
                                        if (this.counter > 10) {
                                            this.counter = 10;
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            } else if (progressRatio == 3) {
                                this.statusIcon = GraphicsAssets.statusWaiting;
                            } else if (progressRatio == 0) {
                                this.roadName = "";
                            } else if (progressRatio == 2) {
                                this.statusIcon = GraphicsAssets.statusOffRoute;
                            }

                            // From depth 2 on, the panel names the next instruction (the last one
                            // at the end), with the distance to it, the total remaining, the
                            // arrival time and the current instruction's label. A -1 from the
                            // state keeps the old text.
                            if (drivingInfoRef.depth >= 2) {

                                // The index stops at the last instruction.
                                ProgressSnapshot currInst = (ProgressSnapshot) routeData.instructions.get(
                                        this.instructionIndex < routeData.instructions.size - 1 ? this.instructionIndex + 1 : this.instructionIndex);
                                this.streetName = currInst.title;
                                this.streetName = capitalizeWords(this.streetName);
                                int distanceToTurn;
                                if ((distanceToTurn = drivingInfoRef.slack()) != -1) {
                                    this.distanceLabel = formatDistance(distanceToTurn);
                                    this.arrowDistance = distanceToTurn;
                                }

                                int totalRemaining;
                                if ((totalRemaining = drivingInfoRef.spareCount()) != -1) {
                                    this.remainingLabel = formatDistance(totalRemaining);
                                }
                                if (drivingInfoRef.bound(true) != null) {
                                    updateEta(drivingInfoRef.bound(true));
                                }
                                try {
                                    announceDirection(drivingInfoRef.cost());
                                } catch (Exception m_e) {
                                    System.out.println("Exception in drivingInfo.getHeading()");
                                }

                                secondaryName = (this.currentInstruction.label != null) ? this.currentInstruction.label : "";

                            } else {
                                drivingInfoRef.reachable();
                                announceDirection(drivingInfoRef.directCost());
                                clearLabels();

                                int remainingDistance;
                                if ((remainingDistance = drivingInfoRef.rank()) != -1) {
                                    this.distanceLabel = formatDistance(remainingDistance);
                                    this.arrowDistance = remainingDistance;
                                }

                            }

                        } else {
                            // After arrival the arrived icon stays and the progress counter stops.
                            this.suppressIcon = true;
                            this.altLayout = false;
                            statusIcon = GraphicsAssets.statusArrived;
                            try {
                                announceDirection(drivingInfoRef.cost());
                            } catch (Exception m_e) {
                                System.out.println("Exception in drivingInfo.getHeading()");
                            }
                        }
                    }

                    // The pointer is tested against the inner box using the projection as it was
                    // before this update's redraw.
                    this.mapRenderer.projectPoint(this.position, this.pointerPaint);
                    if (this.followMode && (!this.trafficMode || !this.routeActive)
                            && !currentBox().contains(this.pointerPaint)) {
                        copyPoint(current, this.target);
                        this.needsRedraw = true;
                    }
                    try {
                        // The pointer heading is 360 minus the route's cost value, so 90 gives
                        // 270.
                        this.headingAngle.setDegrees(360 - drivingInfoRef.cost());
                    } catch (Exception m_e) {
                        System.out.println("Exception in drivingInfo.getHeading()");
                    }

                    this.repaintMap();
                }
            }
        }

        private void announceDirection(int angleDegrees) {
            int normalized = angleDegrees % 360;
            if (normalized > 180) {
                normalized = normalized - 360;
            } else if (normalized < -180) {
                normalized = normalized + 360;
            }

            if (-157 < normalized && normalized <= -112) {
                MainMidlet.labels.get("LBL_DIRECTION_SOUTH_EAST");
                return;
            }

            if (-112 < normalized && normalized <= -67) {
                MainMidlet.labels.get("LBL_DIRECTION_EAST");
                return;
            }

            if (-67 < normalized && normalized <= -22) {
                MainMidlet.labels.get("LBL_DIRECTION_NORTH_EAST");
                return;
            }

            if (-22 < normalized && normalized <= 22) {
                MainMidlet.labels.get("LBL_DIRECTION_NORTH");
                return;
            }

            if (22 < normalized && normalized <= 67) {
                MainMidlet.labels.get("LBL_DIRECTION_NORTH_WEST");
                return;
            }

            if (67 < normalized && normalized <= 112) {
                MainMidlet.labels.get("LBL_DIRECTION_WEST");
                return;
            }

            if (112 < normalized && normalized <= 157) {
                MainMidlet.labels.get("LBL_DIRECTION_SOUTH_WEST");
                return;
            }
            MainMidlet.labels.get("LBL_DIRECTION_SOUTH");

        }

        private static String formatDistance(int meters) {
            return MainMidlet.formatDistance(meters);
        }

        /**
         * Either the remaining time, or the current clock time plus the duration as HH:MM: 13:50
         * plus 25 minutes gives 14:15.
         */
        private void updateEta(Duration duration) {
            if (this.showDuration) {
                this.etaText = MainMidlet.formatDuration(duration.getTotalSeconds());
            } else {
                Calendar calendar = Calendar.getInstance();
                this.clock.setTime(System.currentTimeMillis() + duration.millis);
                calendar.setTime(this.clock);
                this.etaText = pad2(calendar.get(Calendar.HOUR_OF_DAY))
                        + ":" + pad2(calendar.get(Calendar.MINUTE));
            }
        }

        /**
         * Two-digit field: 7 becomes "07".
         */
        private static String pad2(int value) {
            if (value < 10) {
                return "0" + Integer.toString(value);
            }
            return Integer.toString(value);
        }

        /**
         * The next handle at depth 3 or more then treats the segment as new.
         */
        public final void reset() {
            this.pausedFlag = true;
        }

        public final void finish() {
        }

        /**
         * The route cannot be recomputed, so the off-route icon shows along with the distance from
         * rank. Depth 0 clears the texts and the road name and stops. Otherwise the pointer,
         * follow mode, road name and heading update as in handle.
         */
        public final void accept(SearchNode drivingInfoRef) {
            System.out.println("onReroutingImpossible");
            statusIcon = GraphicsAssets.statusOffRoute;

            GeoPoint current;
            if (drivingInfoRef.isExpanded()) {
                if (this.routePath == null) {
                    this.routePath = new RoutePath();
                }
                drivingInfoRef.state.moveAlong(this.projectedCenter, this.routePath);
                current = this.projectedCenter;
            } else {
                current = drivingInfoRef.heuristic;
            }
            copyPoint(current, this.position);
            if (drivingInfoRef.depth == 1) {
                clearLabels();
                drivingInfoRef.reachable();
                announceDirection(drivingInfoRef.directCost());
            } else if (drivingInfoRef.depth == 0) {
                clearLabels();
                roadName = "";
                return;
            }

            if (!this.followMode && (System.currentTimeMillis() - this.lastTouchMillis) > 5000L) {
                this.followMode = true;
            }

            if (null != drivingInfoRef.reachable()
                    && null != drivingInfoRef.reachable().getName()
                    && !this.roadName.equals(drivingInfoRef.reachable().getName())) {
                this.roadName = drivingInfoRef.reachable().getName();
                textOffset = 0;
            }

            announceDirection(drivingInfoRef.directCost());
            int offMeters;
            if ((offMeters = drivingInfoRef.rank()) != -1) {
                this.distanceLabel = formatDistance(offMeters);
                this.arrowDistance = offMeters;
            }

            this.mapRenderer.projectPoint(this.position, this.pointerPaint);
            if (this.followMode && (!this.trafficMode || !this.routeActive)
                    && !currentBox().contains(this.pointerPaint)) {
                copyPoint(current, this.target);
                this.needsRedraw = true;
            }
            try {
                this.headingAngle.setDegrees(360 - drivingInfoRef.cost());
            } catch (Exception m_e) {
                System.out.println("Exception in onReroutingImpossible.getHeading()");
            }
            this.repaintMap();
        }

        /**
         * Free map fix from the GPS manager. It copies the fix into position, takes the heading
         * only from a fix with valid coordinates, recentres in follow mode once the pointer leaves
         * currentBox, and schedules run on the UI thread. During a download, routeDirty is left as
         * it is.
         */
        public final void onLocationUpdate(GpsFix gpsInfo) {

            if (this.aroundMode && !this.downloading) {
                this.routeDirty = true;
            }
            copyPoint(gpsInfo, this.position);

            try {
                if (gpsInfo.coordValid) {
                    this.headingAngle.setDegrees(gpsInfo.getHeading());
                }
            } catch (Exception m_e) {
                System.out.println("Exception in onNewPosition.getHeadingInDegree()");
            }
            this.mapRenderer.projectPoint(this.position, this.pointerPaint);
            if (this.followMode && !currentBox().contains(this.pointerPaint)) {
                copyPoint(gpsInfo, this.target);
                needsRedraw = true;
            }

            this.display.callSerially(this.self);
        }

        /**
         * Returns the area, in percent of the map rectangle, in which the pointer may move before
         * the view recentres: 20 to 80% both ways on the free map, 0 to 20% on the large route
         * map, else 20 to 80% across and 0 to 25% in height. Example: a 240 × 200 free map gives x
         * 48 to 192 and y 40 to 160.
         */
        private CartesianBoundingBox currentBox() {
            if (!this.routeActive) {
                this.pointerOffsets[0] = 20;
                this.pointerOffsets[1] = 20;
                this.pointerOffsets[2] = 80;
                this.pointerOffsets[3] = 80;
            } else if (AppSettings.getInstance().largeMap && !this.aroundMode) {
                this.pointerOffsets[0] = 0;
                this.pointerOffsets[1] = 0;
                this.pointerOffsets[2] = 20;
                this.pointerOffsets[3] = 20;
            } else {
                this.pointerOffsets[0] = 20;
                this.pointerOffsets[1] = 0;
                this.pointerOffsets[2] = 80;
                this.pointerOffsets[3] = 25;
            }
            int left = this.bounds.min.x + this.pointerOffsets[0] * this.bounds.getWidth() / 100;
            int bottom = this.bounds.min.y + this.pointerOffsets[1] * this.bounds.getHeight() / 100;
            int right = this.bounds.min.x + this.pointerOffsets[2] * this.bounds.getWidth() / 100;
            int top = this.bounds.min.y + this.pointerOffsets[3] * this.bounds.getHeight() / 100;

            if (null == this.pointerBox) {
                this.pointerBox = new CartesianBoundingBox(left, bottom, right, top);
            } else {
                this.pointerBox.setBounds(left, bottom, right, top);
            }
            return this.pointerBox;
        }

        /**
         * Decides whether the view needs more map data. An unset or invalid view clears
         * routeDirty, and a view inside the loaded area needs nothing. Otherwise, unless a
         * download is running or one failed: after a flagged jump with any edge more than 1200
         * units off, the full square around target is fetched; else one strip past the first
         * crossed edge, checked top, right, bottom, left.
         */
        private void checkRouteBounds() {
            if (this.mapCurve != null && this.mapCurve.valid) {
                GeodesicBoundingBox loadedArea = MainMidlet.instance.loadedArea;
                if (loadedArea.containsBox(this.mapCurve)) {
                    this.routeDirty = false;
                    return;
                }
                if (!this.downloading && !this.failed) {
                    int top = Math.abs(this.mapCurve.max.latitude - loadedArea.max.latitude);
                    int right = Math.abs(this.mapCurve.min.longitude - loadedArea.min.longitude);
                    int bottom = Math.abs(this.mapCurve.min.latitude - loadedArea.min.latitude);
                    int left = Math.abs(this.mapCurve.max.longitude - loadedArea.max.longitude);

                    // A large jump reloads the whole area around the target
                    if (this.routeDirty && (top > 1200
                            || right > 1200
                            || bottom > 1200
                            || left > 1200)) {
                        this.pendingDownload = true;
                        this.downloading = true;

                        try {
                            this.searchMin.setCoordinates(this.target.longitude - 600, this.target.latitude - 600);
                            this.searchMax.setCoordinates(this.target.longitude + 600, this.target.latitude + 600);

                            this.querier = RouteQuerier.getInstance(this.midlet.getDisplay(), false);
                            RouteQuerier.setProgressListener(this);
                            this.querier.startQueryWithUi(this.querier.getQueryFactory().buildWithDefaults(
                                    this.textValue,
                                    this.searchMin,
                                    this.searchMax),
                                    false, true);
                            return;
                        } catch (Exception m_e) {
                            System.out.println("Exception in MapDownload : " + m_e.toString());
                            m_e.printStackTrace();
                            return;
                        }
                    }
                    // Only one edge is fetched per call. The next onStart calls this again for any
                    // other edge.
                    this.routeDirty = false;

                    boolean topCrossed = this.mapCurve.max.latitude > loadedArea.max.latitude;
                    boolean rightCrossed = this.mapCurve.min.longitude < loadedArea.min.longitude;
                    boolean bottomCrossed = this.mapCurve.min.latitude < loadedArea.min.latitude;
                    boolean leftCrossed = this.mapCurve.max.longitude > loadedArea.max.longitude;

                    // Otherwise only the strip beyond the crossed edge is loaded
                    if (topCrossed) {
                        // Example: loaded maximum latitude 5000 and view maximum 5300 fetch from
                        // 5000 to 5900 across the loaded width.
                        this.searchMin.latitude = loadedArea.max.latitude;
                        this.searchMin.longitude = loadedArea.min.longitude;
                        this.searchMax.latitude = this.mapCurve.max.latitude + 600;
                        this.searchMax.longitude = loadedArea.max.longitude;
                    } else if (rightCrossed) {
                        this.searchMin.latitude = loadedArea.min.latitude;
                        this.searchMin.longitude = this.mapCurve.min.longitude - 600;
                        this.searchMax.latitude = loadedArea.max.latitude;
                        this.searchMax.longitude = loadedArea.min.longitude;
                    } else if (bottomCrossed) {
                        this.searchMin.latitude = this.mapCurve.min.latitude - 600;
                        this.searchMin.longitude = loadedArea.min.longitude;
                        this.searchMax.latitude = loadedArea.min.latitude;
                        this.searchMax.longitude = loadedArea.max.longitude;
                    } else if (leftCrossed) {
                        this.searchMin.latitude = loadedArea.min.latitude;
                        this.searchMin.longitude = loadedArea.max.longitude;
                        this.searchMax.latitude = loadedArea.max.latitude;
                        this.searchMax.longitude = this.mapCurve.max.longitude + 600;
                    }
                    this.downloading = true;
                    this.pendingDownload = true;

                    querier = RouteQuerier.getInstance(this.midlet.getDisplay(), false);
                    RouteQuerier.setProgressListener(this);
                    this.querier.startQueryWithUi(this.querier.getQueryFactory().buildWithDefaults(
                            this.textValue,
                            this.searchMin,
                            this.searchMax),
                            false, true);
                }
                return;
            }
            this.routeDirty = false;
        }

        /**
         * Shows the radar warning until onFinish.
         */
        public final void onInstruction(RadarRoute alert, int distance) {
            radarOn = true;
        }

        public final void onFinish() {
            radarOn = false;
        }

        /**
         * Stacks up to five arrows at the right. turnDistance is cut into five equal steps, and
         * each step that starts below the current distance is drawn. The step holding the distance
         * shows its B image while below its middle. Example: 500 and 260 give steps at 0, 100,
         * 200, 300 and 400, so three arrows show.
         */
        private void drawProgressArrows(Graphics g, Font font, int top) {
            font.stringWidth(distanceLabel);
            int y = top + 20;
            int phase = 0;
            int x = screenWidth - GraphicsAssets.progress4A.getWidth();
            int step = turnDistance / turnArrowImages.length;
            for (int index = 0, start = 0; index < turnArrowImages.length; index++, start += step) {
                arrowMid = start + step / 2;
                arrowStart = start;
                if (arrowDistance > arrowStart) {
                    if (phase == 0 && arrowDistance < arrowMid || phase == 1 && arrowDistance >= arrowMid) {
                        phase = (phase + 1) % 2;
                    }
                    Image image = turnArrowImages[index][phase];
                    g.drawImage(image, x - turnArrowImages[index][phase].getWidth() / 2, y, Graphics.TOP | Graphics.LEFT);
                    y += 4 + image.getHeight();
                }
            }
        }

        /**
         * Picks the turn icon by instruction type: 3 is a roundabout by exit angle in rounded
         * eighths, 6 a U-turn, 1 a fork by direction, and any other type the junction image for
         * direction and modifier. Returns false with no instruction or config, keeping the old
         * icon. Example: −100 becomes 260, and 260 × 8 / 360 = 5.78 rounds to 6.
         */
        private boolean updateTurnIcon() {

            if (null == this.currentInstruction) {
                return false;
            }

            if (null == this.currentInstruction.getConfig()) {
                return false;
            }

            if (this.currentInstruction.getConfig().instructionType == 3) {
                int angle = this.currentInstruction.getThirdChannel().degrees;
                if (angle < 0) {
                    angle += 360;
                }
                float exact = angle * 8 / 360.0F;
                int index = angle * 8 / 360;
                if (exact - index > 0.5) {
                    ++index;
                }
                if (0 == index) {
                    this.turnIcon = GraphicsAssets.roundaboutStraight;
                } else {
                    if (index > 7) {
                        index = 7;
                    }
                    this.turnIcon = maneuverImages[index];
                }
                return true;
            }
            if (this.currentInstruction.getConfig().instructionType == 6) {
                this.turnIcon = GraphicsAssets.uTurn;
                return true;
            }
            if (this.currentInstruction.getConfig().instructionType == 1) {
                this.turnIcon = this.currentInstruction.getConfig().direction == 0 ? GraphicsAssets.forkLeft : GraphicsAssets.forkRight;
                return true;
            }

            int flag = this.currentInstruction.getConfig().direction == 0 ? 0 : 1;
            this.turnIcon = trafficImages[flag][this.currentInstruction.getConfig().modifier];
            return true;
        }

        /**
         * Browses the route by one zoom radius. The first press starts at the current route item
         * and offset. moveForward or moveBackward moves on, then target is centred on the new
         * point and follow mode ends. At an end of the route nothing changes.
         */
        private void stepAlongRoute(boolean ahead) {
            int segment = this.routeData.drivingInfo.baseIndex;
            if (this.trackIndex == -1) {
                this.trackIndex = segment;
                this.lastOffset = this.routeData.drivingInfo.state.getOffset2();
            }

            PagedSequence pagedSequence = this.routeData.route;
            if (this.trackIndex >= pagedSequence.size()) {
                return;
            }

            if (ahead) {
                if (!moveForward()) {
                    return;
                }
            } else if (!moveBackward()) {
                return;
            }
            this.routePosition.setPositionFromIndex(pagedSequence.source,
                    pagedSequence.getItem(trackIndex), lastOffset);
            this.routePosition.moveAlong(this.nextPoint, this.nextPath);
            this.target = this.nextPoint;

            this.repaintMap();
            if (this.followMode) {
                this.followMode = false;
                this.displayAngle.assign(this.baseAngle);
            }
            this.lastTouchMillis = System.currentTimeMillis();
        }

        /**
         * Steps back by zoomRadius from trackIndex and lastOffset, crossing into earlier items
         * when a retreat fails, and stops at item 0's firstOffset. Returns false when already
         * there.
         */
        private boolean moveBackward() {
            PagedSequence pagedSequence = this.routeData.route;

            this.routePosition.setPositionFromIndex(pagedSequence.source,
                    pagedSequence.getItem(trackIndex), lastOffset);
            if (this.trackIndex == pagedSequence.size() - 1
                    && this.routePosition.getRightFrame().isNear(pagedSequence.getEnd())) {
                this.routePosition.setDistanceMeters(this.routePosition.getLength() - pagedSequence.lastOffset);
            }
            if (!this.routePosition.tryRetreat(this.zoomRadius)) {
                if (this.trackIndex == 0) {
                    if (this.routePosition.getOffset2() == pagedSequence.firstOffset) {
                        return false;
                    }
                    this.routePosition.setDistanceMeters(pagedSequence.firstOffset);
                } else {
                    this.accumulated = 0;
                    this.trackIndex--;
                    while (!this.routePosition.tryRetreat(this.zoomRadius - this.accumulated) && --this.trackIndex != -1) {
                        this.accumulated += this.routePosition.getOffset2();
                        this.routePosition.setPositionFromIndex(pagedSequence.source,
                                pagedSequence.getItem(trackIndex), lastOffset);
                        this.routePosition.setDistanceMeters(this.routePosition.getLength());
                    }
                    if (this.trackIndex == -1) {
                        this.trackIndex = 0;
                    }
                }
            }
            if (this.trackIndex == 0 && pagedSequence.firstOffset > this.routePosition.getOffset2()) {
                this.routePosition.setDistanceMeters(pagedSequence.firstOffset);
            }
            this.lastOffset = this.routePosition.getOffset2();
            return true;
        }

        /**
         * Mirror of moveBackward. It advances by zoomRadius, crossing into later items, and stops
         * at the route end. Returns false when already there.
         */
        private boolean moveForward() {
            PagedSequence pagedSequence = this.routeData.route;

            this.routePosition.setPositionFromIndex(pagedSequence.source,
                    pagedSequence.getItem(trackIndex), lastOffset);

            if (this.trackIndex == 0 && this.routePosition.getOffset2() < pagedSequence.firstOffset) {
                this.routePosition.setDistanceMeters(pagedSequence.firstOffset);
            }
            // The route end lies lastOffset before the end of the last item: a length of 400 with
            // lastOffset 50 puts it at 350.
            int length = pagedSequence.source.getLaneCount(pagedSequence.getLast() >> 1);
            int i = length - pagedSequence.lastOffset;
            if (!this.routePosition.tryAdvance(this.zoomRadius)) {
                if (this.trackIndex + 1 >= pagedSequence.size()) {
                    if (this.routePosition.getOffset2() == i) {
                        return false;
                    } else {
                        this.routePosition.setDistanceMeters(i);
                    }
                } else {
                    this.accumulated = 0;
                    this.trackIndex++;
                    while (!this.routePosition.tryAdvance(this.zoomRadius - this.accumulated)
                            && ++this.trackIndex < pagedSequence.size()) {
                        this.accumulated += this.routePosition.getRemainingLength();
                        this.routePosition.setPosition(pagedSequence.source,
                                pagedSequence.getItem(trackIndex));
                    }
                    if (this.trackIndex == pagedSequence.size()) {
                        this.trackIndex--;
                    }
                }
            }
            if (this.trackIndex == pagedSequence.size() - 1) {
                if (this.routePosition.getOffset2() > i) {
                    this.routePosition.setDistanceMeters(i);
                }
            }
            this.lastOffset = this.routePosition.getOffset2();
            return true;
        }

        public final void onRouteComputed() {
        }

        /**
         * Repaints each time the canvas is shown again.
         */
        public final void showNotify() {
            super.showNotify();
            this.repaint();
        }
    }
}
