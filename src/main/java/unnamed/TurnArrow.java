/*
 * Builds turn-arrow geometry into PathTool objects from a direction angle, an offset along it and
 * a size. The constructor copies the Viewport, derives center from its width minus 90, and then
 * derives size and offset. draw adds this arrow's outline points. The link, arc and join methods
 * add the path that connects this arrow to another one.
 */
package unnamed;

public final class TurnArrow {

    /**
     * Indexed by the Viewport's getKind value, so kinds must be 0 to 2.
     */
    public static final int[] arrowSizes = {8, 12, 16};

    private Viewport params;
    public Angle center;
    private int offset;
    private int size;
    private int scale;

    public TurnArrow(Viewport params, int   topInde, int   scal) {
	// A new Viewport built from the caller's flags and bounds, not the caller's object.
	this.params = new Viewport(params.flags,params.getOriginX(),params.getSouthEastX());
	this.center = new Angle(params.getWidth() - 90);
	this.scale = scal;
	this.size = FixedMath.roundToInt(FixedMath.divide(FixedMath.multiply(FixedMath.toFixed(arrowSizes[this.params.getKind()]), this.scale), 8192));
	this.offset = computeOffset(topInde);
    }
    private int  computeOffset(int topInde) {
	// Half of topInde. With either flag it is one less, and with the edge flag also 10 times scale
	// less. Otherwise it becomes two thirds of the half, e.g. topInde 30 gives 15 and then 10.
	int off = topInde / 2;
	
	if (this.params.hasEitherFlag()) {
	    off--;
	    if (this.params.hasEdgeFlag()) off -= FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(10), this.scale));
	} else {
	    off = (off * 2) / 3;
	}
	return off;
    }
    
    public final Angle getCenter() { return new Angle(this.center); }
    
    public final int getAngle() { return this.center.degrees; }
    
    /**
     * Integer length of pt from the origin, taken as isqrt of x squared plus y squared.
     */
    private static int magnitude(IntPoint pt) { return IntSqrt.isqrt((long)(pt.x * pt.x) + pt.y * pt.y); }
    
    public final void draw(PathTool hollow, PathTool solid) {
	// Points go from the -size side, through the extra edge-flag points, to the +size side, so the
	// outline is traced in one direction.
	hollow.addPoint(this.center.rotatePoint(this.offset, -this.size));
	if (this.params.hasEdgeFlag()) {
	    hollow.addPoint(this.center.rotatePoint(this.offset, -(this.size + FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(5), this.scale)))));
	    hollow.addPoint(this.center.rotatePoint(this.offset + FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(10), this.scale)), 0));
	    hollow.addPoint(this.center.rotatePoint(this.offset, this.size + FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(5), this.scale))));
	}
	hollow.addPoint(this.center.rotatePoint(this.offset, this.size));
	// The solid tool gets one point, 8 units past offset on the center line, only when it is
	// present and the viewport is solid.
	if (solid != null && this.params.isSolid()) solid.addPoint(this.center.rotatePoint(this.offset + 8, 0));
    }
    
    public final void drawLink(PathTool tool, TurnArrow other, int dist) { drawLinkSegment(tool, other, dist, 1); }
    
    public final void drawLinkSegment(PathTool path, TurnArrow other, int linkLength, int linkSegmentCount) {
	IntPoint[] mids = new IntPoint[3];
	
	// Three control points: this arrow's side projected by linkLength, the point intersectionWith
	// returns for both centers, and the other arrow's opposite side.
	mids[0] = this.center.projectPoint(linkLength, this.size);
	mids[1] = this.center.intersectionWith(other.getCenter(), this.size, -other.size);
	mids[2] = other.getCenter().projectPoint(linkLength, -other.size);
	// A zero point from intersectionWith makes the method join the two ends straight.
	if (mids[1].x == 0 && mids[1].y == 0) {
	    path.addPoint(mids[0]);
	    path.addPoint(mids[2]);
	    return;
	}
	if (magnitude(mids[1]) > linkLength && linkSegmentCount == 1) {
	    // Angle difference in the range 0 to 360. Between 176 and 186 the ends are joined
	    // directly, and otherwise only the middle point is added, e.g. 90 uses the middle point
	    // and 180 joins the ends.
	    int angle = Angle.normalize360(other.getAngle() - this.center.degrees);
	    if (angle < 176 || angle > 186) {
		path.addPoint(mids[1]);
		return;
	    }
	    path.addPoint(mids[0]);
	    path.addPoint(mids[2]);
	    return;
	}
	// fitCurve gets all three points when the middle point is close or more than one segment is
	// requested.
	path.fitCurve(mids, 3, 2);
    }
    
    public final void drawArc(PathTool tool, TurnArrow other, int dist) { drawArcSegment(tool, other, dist, 1); }
    
    private void drawArcSegment(PathTool path, TurnArrow other, int arcSize, int arcSegmentCount) {
	IntPoint[] mids = new IntPoint[3];
	
	mids[0] = this.center.projectPoint(arcSize, this.size);
	mids[1] = this.center.intersectionWith(other.getCenter(), this.size, -other.size);
	mids[2] = other.getCenter().projectPoint(arcSize, -other.size);
	// For a single segment with a far middle point, and the other arrow's normalized angle less
	// than 180 above this one's, only the middle point is added.
	if (magnitude(mids[1]) > arcSize && other.getCenter().normalized() - this.center.normalized() < 180 && arcSegmentCount == 1) {
	    path.addPoint(mids[1]);
	    return;
	}
	if (mids[0] == mids[2]) {
	    path.addPoint(mids[0]);
	    return;
	}
	// An arc centered on the origin from the first point to the last, with the flag true only for
	// a single segment.
	path.drawArc(new IntPoint(0, 0), mids[0], mids[2], arcSegmentCount == 1);
    }
    
    public final void drawJoin(PathTool tool, TurnArrow other, int dist) { drawJoinSegment(tool, other, dist, 1); }
    
    public final void drawJoinSegment(PathTool path, TurnArrow other, int joinSize, int segmentCount) {
		IntPoint[] mids = new IntPoint[3];
		
		mids[0] = this.center.projectPoint(joinSize, this.size);
		mids[1] = this.center.intersectionWith(other.getCenter(), this.size, -other.size);
		mids[2] = other.getCenter().projectPoint(joinSize, -other.size);
		if (magnitude(mids[1]) > joinSize && other.getCenter().normalized() - this.center.normalized() < 180 && segmentCount == 1) {
	    	path.addPoint(mids[1]);
	    	return;
		}
		if (mids[0] == mids[2]) {
	    	path.addPoint(mids[0]);
	    	return;
		}
		if (magnitude(mids[1]) > joinSize) {
	    	mids[1].x = mids[0].x + mids[2].x;
	    	mids[1].x /= 2;
	    	mids[1].y = mids[0].y + mids[2].y;
	    	mids[1].y /= 2;
		}
		path.drawArc(new IntPoint(0, 0), mids[0], mids[2], segmentCount == 1);
    }
    
    public final Viewport getParams() {
		// Returns a new Viewport built from the stored one's flags and bounds, or Viewport.DEFAULT
		// when none is stored.
		if (this.params != null) return new Viewport(this.params.flags,this.params.getOriginX(),this.params.getSouthEastX());
		
		return Viewport.DEFAULT;
    }
}
