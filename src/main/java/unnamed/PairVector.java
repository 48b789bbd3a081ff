package unnamed;

import java.util.Vector;

public final class PairVector extends Vector {

	private int addUnique(NamedPair item) {
		// don't add items already in list
		if (contains(item)) {
			return -1;
		} else {
			// add and return index of added item
			addElement(item);
			return size() - 1;
		}
	}

	public final int addPair(String aName, String aValue) {
		return addUnique(new NamedPair(aName, aValue));
	}
}
