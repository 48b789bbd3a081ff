/*
 * Mutable holder of two public ints set by the constructor.
 */
package unnamed;

public final class Pair {
	public int first, second;
	public Pair( int a, int b ){
		first=a;
		second=b;
	}
}
