/*
 * Parallel x and y int arrays plus a count; toString prints each pair as "i : (x,y)" on its own
 * line.
 */
package unnamed;

public final class IntPairList {
	private int[] xs;
	private int[] ys;
	private int size;
	
	public IntPairList() {
		// The count starts at 0 and both arrays at capacity 2, so toString gives an empty string
		// until pairs are stored.
		this.size = 0;
		@SuppressWarnings("unused")
		PVector pvec = new PVector();
		xs = new int[2];
		ys = new int[2];
	}
	
	public final String toString() {
		String s = "";
		for (int i = 0; i < size; i++) {
			s += new StringBuffer().append(i).append(" : (").append(xs[i]).append(",").append(ys[i]).append(")\n").toString();
		}
		return s;
	}
}
