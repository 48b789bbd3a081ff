package unnamed;

/**
 * Receives a Segment3.
 */
public interface Callback extends Listener2 {
	/**
	 * This is called with one Segment3.
	 */
	void handle(Segment3 segment);
}
