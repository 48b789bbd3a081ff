package unnamed;

/**
 * A snapshot holding a value per attribute, with attributes and child snapshots.
 */
public final class Snapshot extends NamedPair {
	/**
	 * The array holds one more slot than Attribute.count, so valid indices run from 0 to
	 * Attribute.count.
	 */
	public long[] values = new long[SearchFlags.COUNT+1];
	public EdgeList children = new EdgeList();
	public UniqueNameVector attributes = new UniqueNameVector();
	public String label;
	public LabeledString context;
		
	public Snapshot() {
		resetValues();
	}
	
	/**
	 * Create a copy of a given snapshot.
	 * @param other the other snapshot.
	 */
	public Snapshot(Snapshot other) {
		this.context = other.context;
		this.label = other.label;
		this.name = other.name;
		this.value = other.value;
		// The value array is copied element by element, but the attributes and children lists
		// share their elements with the source snapshot.
		for (int i=0; i<other.values.length; i++) {
			this.values[i] = other.values[i];
		}
		for (int i=0; i<other.attributes.size(); i++) {
			attributes.addElement(other.attributes.elementAt(i));
		}
		for (int i=0; i<other.children.size(); i++) {
			children.addElement(other.children.elementAt(i));
		}
	}
	
	/**
	 * Reset the attribute values.
	 */
	private void resetValues() {
		// Every slot, including the extra last one, starts at zero.
		for (int i=0, mi=values.length; i<mi; i++) {
			this.values[i] = 0;
		}
	}
		
	/**
	 * Get a value for a given attribute.
	 */
	public final long getValue(int attr) {
		// An index outside 0..Attribute.count throws ArrayIndexOutOfBoundsException.
		return values[attr];
	}
	
	/**
	 * Set a value for a given attribute.
	 * @param attr the attribute index.
	 * @param value the value.
	 */
	public final void setValue(int attr, long value) {
		values[attr] = value;
	}
	
	/**
	 * Add a child to the snapshot.
	 * @param child the child.
	 */
	public final void addChild(Snapshot child) {
		this.children.addElement(child);
	}
}
