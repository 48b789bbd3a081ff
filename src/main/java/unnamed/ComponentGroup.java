/*
 * Keeps an ordered list of child widgets and paints them inside the group's area. addChildAt
 * removes a widget from its current owner's list before adding it here and setting this group as
 * its owner, and removeChild clears the owner again. paintRegion fills the group's own area when
 * it is dirty, then paints each enabled child at the group's origin plus the child's x and y.
 */
package unnamed;

public class ComponentGroup extends Widget {
	public PVector children;
    public ComponentGroup parent;

    public ComponentGroup() {
        super();

        children = new PVector();
        parent = null;
    }

    public final Widget getChild(int index) {
        return (Widget)children.get(index);
    }

    public final int indexOfChild(Widget child) {
        return children.indexOf(child);
    }

    public final int childCount() {
        return children.size;
    }

	/**
	 * appendChild, insertChild and removeChildAt only change the list and leave the child's owner
	 * alone, so use addChildAt or removeChild to keep owner consistent.
	 */
	public final void appendChild(Widget newChild) {
        children.add(newChild);
    }

	public final void insertChild(int index, Widget newChild) {
        children.insert(index, newChild);
    }

	public final void removeChildAt(int index) {
        children.removeAt(index);
    }

    public final int size() {
        return childCount();
    }

    /**
     * An index of -1 tells addChildAt to append.
     */
    public void addChild(Widget newChild) {
        this.addChildAt(newChild, -1);
    }

    /**
     * A widget that is already a child is ignored, even if index differs, so this call never
     * reorders a child.
     */
    public final void addChildAt(Widget newChild, int index) {
        if (indexOfChild(newChild) == -1) {
            if (newChild.owner != null) {
            	newChild.owner.removeChild(newChild);
            }

            newChild.owner = this;

            if (index == -1) {
                appendChild(newChild);
            } else {
                insertChild(index, newChild);
            }
        }
    }

    /**
     * Does nothing when oldChild is not a child.
     */
    public final void removeChild(Widget oldChild) {
        int buf;

        if ((buf = indexOfChild(oldChild)) != -1) {
        	this.getChild(buf).owner = null;
        	
            if (parent != null) this.getChild(buf);

            removeChildAt(buf);
        }
    }
    
    public final int getWidth() {
    	return super.getWidth();
    }
    
    public int getHeight() {
    	return super.getHeight();
    }

    public final void invalidate() {
    	super.invalidate();
    }
    
    /**
     * sliceX and sliceY are this group's absolute origin; a child at x 5 in a group painted at
     * sliceX 10 is painted at 15, and its own children are offset from there.
     */
    public void paintRegion(Painter painter, int sliceX, int sliceY) {    	
    	int xOffset;
        int yOffset;
        
        if (dirty) {
        	new ClipRect(sliceX, sliceY, sliceX + width, sliceY + height);
        	painter.setRgb(color.red, color.green, color.blue);
        	painter.fillRect(sliceX, sliceY, sliceX + width, sliceY + height);
        }

        for (int i2 = 0; i2 < this.childCount(); i2++) {
            if (this.getChild(i2).enabled) {
                xOffset = sliceX + ((Widget)this.getChild(i2)).x;
                yOffset = sliceY + this.getChild(i2).y;
                
                new ClipRect(xOffset, yOffset, xOffset + this.getChild(i2).getWidth(),
                		yOffset + this.getChild(i2).getHeight());

                this.getChild(i2).paintRegion(painter, xOffset, yOffset);
                
            }
        }
    }
}
