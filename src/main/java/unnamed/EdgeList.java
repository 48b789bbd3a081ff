/*
 * Vector of Snapshot elements, each holding a child EdgeList, which makes a tree; both methods
 * walk every level recursively.
 */
package unnamed;

import java.util.Vector;

public class EdgeList extends Vector {
	
	public final void removeMatching(int key, long value) {
		int index = 0;
		// The index does not advance after a removal, because the next element has shifted into
		// the same slot. The subtree of a removed element goes with it.
		while (index < size()) {
			if (((Snapshot)elementAt(index)).getValue(key) == value) {
				removeElementAt(index);
			} else {				
				((Snapshot)elementAt(index)).children.removeMatching(key, value);
				index++;
			}
		}
	}
	
	public final void sortByKey(int key) {
		if (size() > 1) {
			FieldComparator comp = new FieldComparator(key);
			// Sorts the inclusive range 0 to size-1 by the given key, then sorts each child list
			// by the same key.
			comp.sort(this, 0, size() - 1);
		}
		for (int i = 0; i < size(); i++) {
			((Snapshot)elementAt(i)).children.sortByKey(key);
		}
	}
}
