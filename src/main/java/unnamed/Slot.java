/*
 * Keeps only the index; the constructor ignores its other arguments.
 */
package unnamed;

public final class Slot {
	public int index;

	public Slot(String text, int index, int value, boolean flag) {
		this.index = index;
	}
}
