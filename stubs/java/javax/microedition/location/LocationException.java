package javax.microedition.location;

/**
 * Stand-in for JSR-179 (no registry serves it): thrown when no location provider can be had.
 */
public class LocationException extends Exception {

    public LocationException() {
        super();
    }

    public LocationException(String message) {
        super(message);
    }
}
