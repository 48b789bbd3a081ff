package unnamed;

/**
 * Thrown when imported map data is malformed or not supported.
 */
public final class ImportException extends Exception {
   public ImportException(String message) {
      super(message);
   }
}
