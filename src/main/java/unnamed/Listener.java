/*
 * Callbacks for start, stop, reset and per-item value updates.
 */
package unnamed;

public interface Listener {

	public void onStart();
	public void onStop();
	public void onReset();
	public void onUpdate( int itemIndex, int value );

}
