package unnamed;

/**
 * Thrown when a polyline cannot be stored.
 */
public final class PolylineException extends Exception {
   /**
    * Only the message is carried; there is no cause.
    */
   public PolylineException(String message) {
      super(message);
   }
}
