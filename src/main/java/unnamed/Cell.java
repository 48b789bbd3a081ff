package unnamed;

/**
 * One text style of a markup page (Storage): every character refers to its style by index
 * (Storage.cellAt).
 */
public final class Cell {
    /** Font size as in the markup's font tag, 1 to 7; 3 is the normal size. */
    public int x;
    /** Font style bits (javax.microedition.lcdui.Font STYLE_BOLD, STYLE_ITALIC). */
    public int y;
    /** Fixed-width text (pre, tt, code). */
    public boolean style;
    /**
     * sameAs reads its red, green and blue, so it must not be null there.
     */
    public Color color;
    /** Underlined text (u, a): a line is drawn under it and under the spaces between such words. */
    public boolean selected;

    public Cell(int x, int y, boolean style, Color color, boolean selected) {
        this.x = x;
        this.y = y;
        this.style = style;
        this.color = color;
        this.selected = selected;
    }

    /**
     * Compares values, not identity: two different Color objects with equal red, green and blue
     * count as the same style.
     */
    public final boolean sameAs(Cell other) {
        return this.x == other.x && this.y == other.y && this.style == other.style && this.selected == other.selected
                && this.color.red == other.color.red && this.color.green == other.color.green && this.color.blue == other.color.blue;
    }
}
