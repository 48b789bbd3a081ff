package unnamed;

/**
 * A memory-friendly vector of <code>boolean</code> values, working the same way as java.util.Vector.
 */
public final class BooleanVector {

  /**
   * Storage for the actual store to values of this {@link BooleanVector}.
   */
  public boolean[] items;

  /**
   * The number of valid components in this {@link BooleanVector}.
   */
  public int size;

  /**
   * Constructs a new <code>BooleanVector</code> with the specified initial capacity.
   *
   * @param capacity the initial capacity of the vector.
   */
  public BooleanVector(int capacity) {
    items = new boolean[capacity];
    size = 0;
  }

  /**
   * Returns the boolean value from this vector at the specified index. An IndexOutOfBoundsException is thrown if the index is not valid.
   *
   * @param index The index into the vector.
   * @return The boolean value of this vector component at the specified index.
   * @exception IndexOutOfBoundsException if the specified <code>index</code> is not a valid index.
   */
  public final boolean get(final int index) throws IndexOutOfBoundsException {
    // Checks against size, not capacity, so slots past size cannot be read.
    if (index < 0 || index >= this.size) throw new IndexOutOfBoundsException("Index " + index + " out of BooleanVector bounds.");
    return items[index];
  }

  /**
   * Sets the size of this vector to zero.
   */
  public final void clear() {
    this.size = 0;
  }

  /**
   * Appends the supplied value to the array of this vector.
   *
   * @param v The value to append.
   */
  public final void add(boolean v) {
    // The items array is replaced with a capacity of 10 when it is null.
    if (items == null)
    {
      items = new boolean[10];
      size = 0;
    }
    if (size >= items.length)
    {
      // Grow the array
      final int oldAlloc = items.length;
      // Growth is double plus 10, so a zero-capacity vector still grows; for example, 10 becomes
      // 30.
      final int newAlloc = oldAlloc * 2 + 10;
      boolean[] tempItems = new boolean[newAlloc];
      for (int i = 0; i < items.length; i++)
      {
        tempItems[i] = items[i];
      }
      items = tempItems;
    }
    items[size++] = v;
  }

  public final String toString() {
    String txt = "ByteVector :";
    for (int i = 0; i < size; i++)
      txt += "\n" + items[i];
    return txt;
  }
}
