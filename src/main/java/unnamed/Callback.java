package unnamed;

/**
 * Receives a MapImage.
 */
public interface Callback extends Listener2 {
	/**
	 * This is called with one MapImage.
	 */
	void handle(MapImage segment);
}
