package unnamed;

/**
 * Exception thrown whenever an error occurs while building a route.
 */
public final class RouteException extends Exception {

  /**
   * Create a basic exception.
   */
  public RouteException() {
  }

  /**
   * Creates a new <code>RouteException</code> with the specified message.
   *
   * @param message The message associated with the exception.
   */
  public RouteException(String message) {
    // Only the message is stored; no cause is attached.
    super(message);

  }

  
}
