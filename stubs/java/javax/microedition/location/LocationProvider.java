package javax.microedition.location;

/**
 * Stand-in for JSR-179 (no registry serves it): the phone's location provider. getInstance
 * returns a provider that walks the track file of the GPS stand-ins (standin.gps.TrackWalker:
 * system properties gps.track and gps.speed) and reports where it is.
 */
public abstract class LocationProvider {

    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    protected LocationProvider() {
    }

    /**
     * Throws LocationException when the track file cannot be read.
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        // Criteria is ignored; JSR-179 gives null when no provider meets it.
        return new TrackLocationProvider();
    }

    /**
     * Delivers a location every interval seconds (-1: the default of 1 s) to the listener, on a
     * thread of the provider; null stops the deliveries. The timeout and maximum age are ignored.
     */
    public abstract void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge);

    /**
     * Cancels the pending location requests (the stand-in has none besides the listener's).
     */
    public abstract void reset();
}
