package unnamed;

/**
 * very simple implementation of an evolving array
 */
public class ByteVector {

	public int size; // could be accessed as afield for immediate read
	private byte[] data;

	/**
	 * create the set with a precise size
	 * 
	 * @param aCapacity
	 */
	public ByteVector(int aCapacity) {
		data = new byte[aCapacity];
		size = 0;
	}

	/**
	 * access an element
	 * 
	 * @param index
	 * @return the element
	 * @throws IndexOutOfBoundsException
	 */
	public final byte get(int index) throws java.lang.IndexOutOfBoundsException {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index " + index + " out of ByteVector bounds.");
		}
		return data[index];
	}

	/*
	 * set size to 0
	 */
	public final void clear() {
		size = 0;
	}

	/**
	 * add an element at the end of the array if full, the array is copied into
	 * a bigger one (length*2+10) a new reference to the array is created
	 * 
	 * @param value
	 *            the element to add
	 */
	public final void add(byte value) {

		// lazy init
		if (data == null) {
			data = new byte[10];
			size = 0;
		}

		// grow the array when it is full
		if (size >= data.length) {

			int newLength = (data.length * 2 + 10);
			byte[] newArray = null;
			newArray = new byte[newLength];
			for (int i = 0; i < data.length; i++) {
				newArray[i] = data[i];
			}
			
			data = newArray;
		}

		data[size++] = value;

	}

	/**
	 * set an element
	 * 
	 * @param index
	 * @param value
	 * @throws IndexOutOfBoundsException
	 *             if the element does not exist
	 */
	public final void set(int index, byte value) throws java.lang.IndexOutOfBoundsException {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index " + index + " out of IntVector bounds.");
		}

		data[index] = value;
	}

	
	public final void ensureCapacity(int newSize) {
		if (newSize > data.length) {
			byte[] newArray = null;
			newArray = new byte[newSize];
			for (int i = 0; i < size; i++) {
				newArray[i] = data[i];
			}
			
			data = newArray;
		}
	}
	
	
	/*
	 * debug
	 */
	public String toString() {
		String t = "ByteVector :";
		for (int i = 0; i < size; i++) {
			t += "\n" + data[i];
		}
		return t;
	}
}
