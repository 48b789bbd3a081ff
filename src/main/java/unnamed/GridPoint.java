package unnamed;

/**
 * Represents a grid location.
 */
public final class GridPoint implements Shape {
    public GridPoint(){}

    /**
     * Create a grid point at the given rowIndex and column index.
     * @param rowIndex the rowIndex.
     * @param columnIndex the column index.
     */
    public GridPoint(int rowIndex, int columnIndex) {
        this.row = rowIndex;
        this.column = columnIndex;
        this.index = -1;
    }

    public int row;
    public int column;
    public int index;

    /**
     * Compare this point with another for in-order traversal (aka LTR top-to-bottom traversal).
     * @param other another point.
     * @return -1 if this point is at or before the other point, otherwise 1.
     */
    public final int compareTo(Shape other) {
        // Row-major order: a smaller row comes first, and on the same row a smaller or equal
        // column comes first. Equal points give -1, so this never returns 0.
        return (row <= ((GridPoint) other).row && (row != ((GridPoint) other).row || column <= ((GridPoint) other).column)) ? -1 : 1;
    }
}
