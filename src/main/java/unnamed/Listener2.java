package unnamed;

/**
 * Marker for the listener interfaces of queries and readers.
 */
public interface Listener2 {
}
