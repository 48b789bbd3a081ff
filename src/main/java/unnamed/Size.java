/*
 * Mutable width and height pair, zero by default.
 */
package unnamed;

public final class Size
{
    public int width;
    public int height;
    
    public Size() {
        this(0, 0);
    }
    
    public Size(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
}
