package javax.microedition.location;

import java.io.IOException;

import standin.gps.NmeaSentences;
import standin.gps.TrackWalker;

/**
 * The stand-in provider behind LocationProvider.getInstance: a thread that reads the track
 * walker's position at each interval and passes it to the listener as a valid Location with 5 m
 * accuracy, the walker's speed and course, and the matching NMEA sentences.
 */
final class TrackLocationProvider extends LocationProvider implements Runnable {

    private final TrackWalker walker;
    private LocationListener listener;
    private long intervalMillis = 1000;
    private Thread thread;

    TrackLocationProvider() throws LocationException {
        try {
            walker = new TrackWalker();
        } catch (IOException e) {
            throw new LocationException("no track: " + e.getMessage());
        }
    }

    public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        this.listener = listener;
        // An interval of 0 still gets a location every second here, where JSR-179 sends only state
        // changes; timeout and maxAge are ignored, and values below -1 are not rejected with
        // IllegalArgumentException as JSR-179 requires.
        this.intervalMillis = interval > 0 ? interval * 1000L : 1000L;
        if (listener != null && thread == null) {
            thread = new Thread(this, "LocationProviderStandIn");
            thread.setDaemon(true);
            thread.start();
        }
        notifyAll();
    }

    public void reset() {
    }

    public void run() {
        while (true) {
            LocationListener current;
            long wait;
            synchronized (this) {
                current = listener;
                wait = intervalMillis;
                if (current == null) {
                    thread = null;
                    return;
                }
            }
            long now = System.currentTimeMillis();
            double[] p = walker.positionAt(now);
            QualifiedCoordinates coordinates = new QualifiedCoordinates(p[0], p[1], (float) NmeaSentences.ALTITUDE, 5.0f, 10.0f);
            String nmea = NmeaSentences.both(walker, now);
            try {
                current.locationUpdated(this, new Location(true, coordinates, (float) walker.getSpeed(), (float) p[2], now, nmea));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            synchronized (this) {
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
