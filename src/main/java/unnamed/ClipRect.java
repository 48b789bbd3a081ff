package unnamed;

/**
 * Inclusive clip rectangle: width and height count both end pixels, so corners 2 and 5 give a span
 * of 4 and getMaxX2 returns 5 again.
 */
public final class ClipRect {   
    
    private Box bounds = new Box(); 
    
    private static int stop(int start, int span) {return start + span - 1;}
    private static int span(int start, int end)   {return (end - start + 1);}
    /**
     * A zero-size box gives getMaxX2 = x - 1, below getX, so every point gets a nonzero outcode
     * and clip rejects or clamps oddly against it.
     */
    public ClipRect() { bounds.copyFrom(new Box()); }    
    /**
     * Copies the fields, so later changes to the caller's Box do not move this clip.
     */
    public ClipRect(Box bounds) {this.bounds.copyFrom(bounds);}

    private Box    copyBounds() 
    { 
	return new Box(bounds); 
    }
    
    /** Specify corner points for a rectangular clip area. */
    public ClipRect(int startX, int startY, int endX, int endY) {
	// Corners 2 and 5 give width span(2, 5) = 4.
	bounds.set(startX,startY, span(startX,endX),span(startY,endY));
    }
    private void setBounds(Box box) { bounds.copyFrom(box);}
    
    public final void intersect(ClipRect s2) {
    	
    	// Box.intersect uses one-past-the-end edges, which matches these inclusive spans: x 2 and
    	// width 4 means pixels 2 to 5 in both. No overlap leaves width 0, as in the empty case.
    	Box b = copyBounds();
    	b.intersect(s2.copyBounds());
		setBounds( b);
	}
        
	
    public final int getX()      {return bounds.x; }
    public final int getY()      {return bounds.y; }
    public final int getMaxX2()   {return stop(bounds.x, bounds.width);}
    public final int getMaxY2()   {return stop(bounds.y, bounds.height);}     
    public final int getWidth()  {return bounds.width; }
    public final int getHeight() {return bounds.height;}
    
    /**
     * Bit codes: 1 left, 2 right, 4 above, 8 below; a zero OR means both ends are inside.
     */
    private final static char outcodeX(int x, int left, int right) {	
		if (x < left) return 1;//Outside to the left 
		else if (x > right) return 2; //Outside to the right
		return 0;// in horiz. range
    }
    private final static char outcodeY(int y, int top, int bottom) { 
		if (y < top) return 4; //Outside to the top
		else if (y > bottom) return 8;//Outside to the bottom
		return 0; // in vert. range
    }
/**
 * line holds x1,y1,x2,y2 and is written back in place. Returns false when the line misses the
 * clip rectangle. Vertical and horizontal lines are clamped directly; all other lines go through
 * the cutting steps.
 */
public final boolean clip(int[] line) {
	int lineStart  = 0;
	int x1 = line[lineStart];
	int y1 = line[lineStart + 1];
	int x2 = line[lineStart + 2];
	int y2 = line[lineStart + 3];
	int outcode1, outcode2;

	// Both outcodes are assigned inside this test and are reused by every step below.
	if (((outcode1 = outcodeX(x1,getX(),getMaxX2()) | outcodeY(y1,getY(),getMaxY2())) |
		((outcode2 = outcodeX(x2,getX(),getMaxX2()) | outcodeY(y2,getY(),getMaxY2()))) )== 0) {
	    //line is completely inside the clip rectangle ...
		line[lineStart + 0] = x1;
		line[lineStart + 1] = y1;
		line[lineStart + 2] = x2;
		line[lineStart + 3] = y2;
	    return true;  //... accept
	}
	
	if ((outcode1 & outcode2) != 0)
	{
		line[lineStart + 0] = x1;
		line[lineStart + 1] = y1;
		line[lineStart + 2] = x2;
		line[lineStart + 3] = y2;
	    return false; //line is completely left, right, above or below the clip rectangle
	}
	int dx = x2 - x1;
	int dy = y2 - y1;
	
	// With dx 0 both ends share the same x bit; a set bit would already have been rejected above,
	// so x is inside and only y needs clamping. This also keeps the cuts below from dividing by dx
	// 0.
	if (dx == 0) {
		y1 = Math.max(getY(), Math.min(y1, getMaxY2()));
		y2 = Math.max(getY(), Math.min(y2, getMaxY2()));
		line[lineStart + 0] = x1;
		line[lineStart + 1] = y1;
		line[lineStart + 2] = x2;
		line[lineStart + 3] = y2;
	    return true;
	}
	// Same reasoning as the vertical case with x and y swapped; it also keeps dy nonzero for the
	// divisions below.
	if (dy == 0) {
		x1 = Math.max(getX(), Math.min(x1, getMaxX2()));
		x2 = Math.max(getX(), Math.min(x2, getMaxX2()));
			line[lineStart + 0] = x1;
		line[lineStart + 1] = y1;
		line[lineStart + 2] = x2;
		line[lineStart + 3] = y2;
	    return true;
	}
	
	// Cut x1, y1 as necessary
	if ((outcode1 & 1) != 0) {
	    // Multiplies before dividing so the slope keeps its precision; integer division truncates
	    // toward zero. Example: x1 -2, left 0, dy 3, dx 4 gives (2 * 3) / 4 = 1. Coordinate
	    // differences times dy must fit in an int.
	    y1 += (getX() - x1) * dy/dx;
	    x1 = getX();
	    // x now lies on the left or right edge, so only the vertical outcode can still be set.
	    outcode1 = outcodeY(y1,getY(),getMaxY2());
	} else if ((outcode1 & 2) != 0) {
	    y1 += (getMaxX2() - x1)*dy/dx;
	    x1 = getMaxX2();
	    outcode1 = outcodeY(y1,getY(),getMaxY2());
	}
	
	// The cut to the top or bottom edge can land x outside the sides, which means the line passes
	// by the rectangle.
	if ((outcode1 & 4) != 0) {
	    x1 += (getY() - y1)*dx/dy;
	    y1 = getY();
	    if (x1 > getMaxX2() || x1 < getX()) {
			line[lineStart + 0] = x1;
			line[lineStart + 1] = y1;
			line[lineStart + 2] = x2;
			line[lineStart + 3] = y2;
	    	return false;
	    }
	} else if ((outcode1 & 8) != 0) {
	    x1 += (getMaxY2() - y1)*dx/dy;
	    y1 = getMaxY2();
	    if (x1 > getMaxX2() || x1 < getX()) {
			line[lineStart + 0] = x1;
			line[lineStart + 1] = y1;
			line[lineStart + 2] = x2;
			line[lineStart + 3] = y2;
	    	return false;
	    }
	}        
	// Cut x2, y2 as necessary
	if ((outcode2 & 1) != 0) {//out point to left
	    y2 += (getX() - x2)*dy/dx;
	    x2 = getX();
	    outcode2 = outcodeY(y2, getY(), getMaxY2());
	} else if ((outcode2 & 2) != 0) {//right
	    y2 += (getMaxX2() - x2)*dy/dx;
	    x2 = getMaxX2();
	    outcode2 = outcodeY(y2, getY(), getMaxY2());
	}
	if ((outcode2 & 4) != 0) {//top
	    x2 += (getY() - y2)*dx/dy;
	    y2 = getY();
	} else if ((outcode2 & 8) != 0) {
	    x2 += (getMaxY2() - y2) * dx/dy;
	    y2 = getMaxY2();
	}
		// Cut ends are written back even though the caller's ends were outside.
		line[lineStart + 0] = x1;
		line[lineStart + 1] = y1;
		line[lineStart + 2] = x2;
		line[lineStart + 3] = y2;
	return true;
    
  }
public final String toString() { 
	return new StringBuffer()
	.append("-- Start:(").append(getX())
	.append(",").append(getY())
	.append(") - End(").append(getMaxX2())
	.append(",").append(getMaxY2())
	.append(")").toString(); 
	}  
}
