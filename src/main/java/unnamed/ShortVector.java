/*
 * Growable list of shorts backed by an array. add enlarges the array when full, while get and set
 * accept only indexes below the current size.
 */
package unnamed;

public final class ShortVector {

	private short[] data;
	private int size;

	/**
	 * A negative capacity throws from the array creation.
	 */
	public ShortVector(int capacity) {
		data = new short[capacity];
		size = 0;
	}

	public final short get(int offset) throws IndexOutOfBoundsException {
		if (offset >= 0 && offset < size) {
			return data[offset];
		} else {
			throw new IndexOutOfBoundsException(new StringBuffer().append("Index ").append(offset).append(" out of ShortVector bounds.").toString());
		}
	}

	/**
	 * Growth is 2*length+10: capacity 0 grows to 10 on the first add, and a full 10 grows to 30.
	 */
	public final void add(short value) {
		if (data == null) {
			data = new short[10];
			size = 0;
		}
		if (size >= data.length) {
			short[] newData = new short[2 * data.length + 10];
			for (int i = 0; i < data.length; i ++) {
				newData[i] = data[i];
			}
			data = newData;
		}
		data[size ++] = value;
	}

	/**
	 * Replaces only existing elements; it cannot append at index size.
	 */
	public final void set(int offset, short value) throws IndexOutOfBoundsException {
		if (offset < 0 || offset >= size) {
			throw new IndexOutOfBoundsException(new StringBuffer().append("Index ").append(offset).append(" out of IntVector bounds.").toString());
		}
		data[offset] = value;
	}

	public final String toString() {
		// Returns a fixed text and never the contents.
		return "ShortVector : (not shown)";
	}
}
