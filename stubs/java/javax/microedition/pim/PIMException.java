package javax.microedition.pim;

/**
 * Stand-in for JSR-75 PIM (no registry serves it): the exception of the PIM calls.
 */
public class PIMException extends Exception {

    public PIMException() {
    }

    public PIMException(String message) {
        super(message);
    }
}
