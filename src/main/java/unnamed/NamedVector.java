package unnamed;

import java.util.Vector;

/**
 * Vector of items with a title.
 */
public final class NamedVector {
    public String title;
    public Vector items;

    /**
     * label is accepted but not stored.
     */
    public NamedVector(String label, String title,
            Vector items) {
        this.title = title;
        this.items = items;
    }

}
