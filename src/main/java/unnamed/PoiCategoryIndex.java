package unnamed;

/**
 * One POI category across countries: the category tree's entries (Snapshot) of one category id,
 * one a country, with whether the user chose it.
 */
public final class PoiCategoryIndex extends EdgeList {
    public boolean selected;

    public PoiCategoryIndex() {
    }

    public PoiCategoryIndex(Snapshot first) {
        this.addElement(first);
    }

    /**
     * The category id that all entries share.
     */
    public final String getName() {
        // Reads entry 0, so the index must hold at least one entry; the no-argument constructor
        // leaves it empty.
        return ((Snapshot) this.elementAt(0)).name;
    }

    /**
     * The value of one attribute (SearchFlags index) of the first entry, by which groups are
     * filtered and sorted.
     */
    public final long getSortValue(int attr) {
        return ((Snapshot) this.elementAt(0)).getValue(attr);
    }

    /**
     * Index of the entry for a country code, -1 when the category has none for it.
     */
    public final int findCountry(String code) {
        for (int i = 0; i < this.size(); i++) {
            // Codes are compared ignoring case, and the first matching entry wins.
            if (((Snapshot) this.elementAt(i)).context.label.equalsIgnoreCase(code)) {
                return i;
            }
        }
        return -1;
    }
}
