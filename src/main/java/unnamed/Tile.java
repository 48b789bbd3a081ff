/*
 * A Segment that also carries a grid position (level, column, row), a span, a selected flag and a
 * weight. The EdgeStore constructor binds the tile to one edge in one direction. The copy
 * constructor duplicates both the Segment part and these fields.
 */
package unnamed;

public final class Tile extends Segment {
    public int level;
    public int column;
    public int row;
    public int span;
    public boolean selected;
    public int weight;

    public Tile(EdgeStore edges, int index) {
        this.level = 0;
        this.column = 0;
        this.row = 0;
        this.span = 0;
        this.selected = false;
        this.weight = 0;
        // The index packs an edge and a direction. Example: index 7 gives edge 3 (7 >> 1) and,
        // being odd, END_START; index 6 gives edge 3 with START_END.
        this.assign(index >> 1, edges, index % 2 == 0 ? EndpointMode.START_END : EndpointMode.END_START);
    }

    public Tile() {
        this.level = 0;
        this.column = 0;
        this.row = 0;
        this.span = 0;
        this.selected = false;
        this.weight = 0;
    }

    /**
     * True when the tile's road can be driven both ways.
     */
    public final boolean isOpen() {
        return !isOneWay();
    }

    /**
     * True when the tile's road is a slip road, which links roads of different ranks.
     */
    public final boolean isCrossing() {
        return isValid() && store.isSlippery(edgeIndex);
    }

    /**
     * super(other) copies the Segment part; the assignments below copy the tile's own fields.
     */
    public Tile(Tile other) {
        super(other);
        this.level = 0;
        this.column = 0;
        this.row = 0;
        this.span = 0;
        this.selected = false;
        this.weight = 0;
        this.level = other.level;
        this.column = other.column;
        this.row = other.row;
        this.span = other.span;
        this.selected = other.selected;
        this.weight = other.weight;
    }
}
