/*
 * Base component with bounds, colour, state flags and an owning group. setPosition and setSize
 * both go through setBounds, which invalidates only when the size changes and also invalidates the
 * owner while that owner is dirty. paint and paintRegion do nothing here.
 */
package unnamed;

public class Widget
{
    public boolean dirty;
    public boolean pending;
    public boolean enabled;
    public Color color;
    public int x;
    public int y;
    public int width;
    public int height;
    public ComponentGroup owner;
    
    public Widget() {
        this.dirty = false;  
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;
        this.pending = false;
        this.enabled = true;  
        this.owner = null;
        new Size();
        new Size();
    }
    
    public void paint(final Painter painter, final int n) {
    }  
    public final void setPosition(final int n, final int n2) {
        this.setBounds(n, n2, this.width, this.height);
    }
    
    public final IntPoint getPosition() {
        return new IntPoint(this.x, this.y);
    }
    
    public final void setSize(final int n, final int n2) {
        this.setBounds(this.x, this.y, n, n2);
    }
 
    public final void setBounds(final int x, final int y, final int width, final int height) {
        // Recorded before assignment because only a size change, and not a move, calls invalidate.
        final boolean b = this.width != width || this.height != height;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        if (b) {
            this.invalidate();
        }
        if (this.owner != null && this.owner.dirty) {
            this.owner.invalidate();
        }
    }
    
    public int getWidth() {
        return this.width;
    }
    
    public int getHeight() {
        return this.height;
    }
    
    /**
     * Marks the widget dirty, which makes it pass invalidation on to its owner when it owns other
     * widgets.
     */
    public void setColor(final Color color) {
        this.color = color;
        this.dirty = true;
    }
    
    /**
     * Clears pending and passes the invalidation up through the chain of dirty owners.
     */
    public void invalidate() {
        this.pending = false;
        if (this.owner != null && this.owner.dirty) {
            this.owner.invalidate();
        }
    }
    
    public void paintRegion(final Painter painter, final int n, final int n2) {
    }
}
