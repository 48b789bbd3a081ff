/*
 * Keeps longs in an array that grows on add, with size counting the used slots; get checks indexes
 * against size, not capacity, and clear only resets size.
 */
package unnamed;

/**
 * Constructs vector of longs ([] interface) with automatic growing while adding.
 */
public final class LongVector {
	private long[] values;
	public int size;

	public LongVector(final int initial_capacity) {
		values = new long[initial_capacity];
		size = 0;
	}

	public final long get(final int i) throws IndexOutOfBoundsException {
		if (i < 0 || i >= size) {
			throw new IndexOutOfBoundsException("Index " + i + " out of LongVector bounds.");
		}
		return values[i];
	}

	public final void clear() {
		size = 0;
	}

	public final void add(final long value) {
		long[] new_array;
		if (values == null) {
			values = new long[10];
			size = 0;
		}
		if (size >= values.length) {
			// Growing by twice plus ten means a zero-length array becomes 10, then 30, then 70.
			new_array = new long[values.length * 2 + 10];
			for (int i = 0; i < values.length; i++) {
				new_array[i] = values[i];
			}
			values = new_array;
		}
		values[size++] = value;
	}

	public final String toString() {
		return "LongVector (not shown)";
	}
}
