package unnamed;

/**
 * 2D raw version (fields are public) of bounding box.
 */
public final class CartesianBoundingBox {
	/** Maximal values (right top point) */
	public IntPoint max;
	/** Minimal values (left bottom point) */
	public IntPoint min;
	/** Flag indicating validity of values */
	public boolean valid;

	/**
	 * The default box is invalid until bounds are set; both corners start as fresh IntPoint
	 * instances.
	 */
	public CartesianBoundingBox() {
		max = new IntPoint();
		min = new IntPoint();
		valid = false;
	}

	/**
	 * The two points may come in any order, since min and max are taken per axis. For example
	 * (5,1) and (2,7) give min (2,1) and max (5,7).
	 */
	public CartesianBoundingBox(IntPoint lb, IntPoint tr) {
		min = new IntPoint();
		IntPoint.minInto(lb, tr, min);
		max = new IntPoint();
		IntPoint.maxInto(lb, tr, max);
		valid = true;
	}

	/**
	 * The coordinates may come in any order. For example (4,9,1,3) gives min (1,3) and max (4,9).
	 */
	public CartesianBoundingBox(int x1, int y1, int x2, int y2) {
		min = new IntPoint(Math.min(x1, x2), Math.min(y1, y2));
		max = new IntPoint(Math.max(x1, x2), Math.max(y1, y2));
		valid = true;
	}

	/**
	 * This function will reset bounding box
	 * to initial state and clear all indicators
	 */
	public final void reset() {
		max.reset();
		min.reset();
		valid = false;
	}

	/**
	 * Sets bounds with valid flag setting.
	 *
	 * @param x1 x component of first point
	 * @param y1 y component of first point
	 * @param x2 x component of second point
	 * @param y2 y component of second point
	 */
	public final void setBounds(int x1, int y1, int x2, int y2) {

		// Null corners are recreated here, so setBounds always leaves two usable corners and a
		// valid box.
		if (min == null)
			min =  new IntPoint();

		if (max == null)
			max =  new IntPoint();

		min.x = Math.min(x1, x2);
		min.y = Math.min(y1, y2);

		max.x = Math.max(x1, x2);
		max.y = Math.max(y1, y2);

		valid = true;
	}

	/**
	 * Constructor which sets up bounding area,
	 * depending on minimal and maximal values of coordinates.
	 *
	 * @param points IntPoints to get bounds from
	 */
	public CartesianBoundingBox(IntPoint[] points) {
		// A null array gives an invalid box with fresh corners rather than throwing.
		if (points == null) {
			valid = false;
			min = new IntPoint();
			max = new IntPoint();
			return;
		}

		// Leading null entries are skipped. The first non-null point seeds both corners.
		int i = 0;
		for (; i < points.length && points[i] == null; i++)
			;

		// An array holding only nulls is treated like a null array.
		if (i == points.length) {
			valid = false;
			min = new IntPoint();
			max = new IntPoint();
			return;
		}

		valid = true;
		min = new IntPoint(points[i]);
		// The post-increment makes the merge loop start after the seed point.
		max = new IntPoint(points[i++]);

		for (; i < points.length; i++) {
			IntPoint q = points[i];

			// Null entries after the seed are ignored.
			if (q != null) {
				IntPoint.minInto(min, q, min);
				IntPoint.maxInto(max, q, max);
			}
		}
	}

	/**
	 * Gets the center of the bounding box on Cartesian plane.
	 *
	 * @return the middle (center) IntPoint
	 */
	public final IntPoint getCenter() {
		// Integer division truncates toward zero. Min (1,1) and max (4,4) give (2,2); min (-3,-3)
		// and max (0,0) give (-1,-1).
		return new IntPoint((min.x + max.x) / 2, (min.y + max.y) / 2);
	}

	/**
	 * Sets given point to the center of the bounding box.
	 *
	 * @param point IntPoint to be set to bounding box center
	 */
	public final void centerInto(IntPoint point) {
		point.x = (min.x + max.x) / 2;
		point.y = (min.y + max.y) / 2;
	}

	/**
	 * Gets height of the bounding box.
	 *
	 * @return box height
	 */
	public final int getHeight() {
		// A degenerate box gives 0. The valid flag is not consulted.
		return (max.y - min.y);
	}

	/**
	 * Gets width of the bounding box.
	 *
	 * @return box width
	 */
	public final int getWidth() {
		return (max.x - min.x);
	}

	/**
	 * Determines if two CartesianBoxes intersects
	 *
	 * @param other box to test against
	 * @return true if CartesianBoxes intersects otherwise false
	 */
	public final boolean intersects(CartesianBoundingBox other) {
		// Edges are inclusive, so boxes sharing only an edge or a corner count as intersecting.
		// The valid flag is not consulted.
		if (this.max.x >= other.min.x && this.min.x <= other.max.x
				&&  this.max.y >= other.min.y && this.min.y <= other.max.y)
			return true;
		else
			return false;
	}

	/**
	 * Include segment which between given points to this boundingBox
	 *
	 * @param p1 IntPoint which represents first point of segment
	 * @param p2 IntPoint which represents second point of segment
	 */
	public final void includeSegment(IntPoint p1, IntPoint p2) {
		// The box becomes exactly the segment's bounds; earlier contents are replaced, not merged.
		IntPoint.minInto(p1, p2, this.min);
		IntPoint.maxInto(p1, p2, this.max);
		valid = true;
	}

	public final String toString() {
		String str = "";

		str += ("CartesianBoundingBox :\n");
		str += (this.min);
		str += (this.max);

		return str;
	}

	/**
	 * Unify two boundingBoxes
	 *
	 * @param other second boundingBox to unify
	 */
	public final void union(CartesianBoundingBox other) {
		// If either box is invalid, this one becomes invalid and keeps its old corners. minOf and
		// maxOf results replace the corner references.
		if (valid && other.valid) {
			min = IntPoint.minOf(min, other.min);
			max = IntPoint.maxOf(max, other.max);
			return;
		} else
			valid = false;
	}

	/**
	 * Unifies this BoundingBox with given (other) BoundingBox.
	 *
	 * @param other boundingBox which will be included to unification.
	 */
	public final void unite(CartesianBoundingBox other) {
		// This behaves the same as union: the result is invalid unless both boxes are valid.
		if (valid && other.valid) {
			min = IntPoint.minOf(min, other.min);
			max = IntPoint.maxOf(max, other.max);
		} else 
			valid = false;
	}


	public final boolean contains(IntPoint p) {
		// Points on the boundary count as inside.
		if (p.x >= min.x && p.x <= max.x && p.y >= min.y && p.y <= max.y)
			return true;
		else
			return false;
	}


	/**
	 * Clips a segment against this box, finding two points (segment)
	 * if both ends lie outside the clip region.
	 *
	 * @param a one of the clipping points
	 * @param b other clipping point
	 * @param dst IntPoint[2] in which algorithm will store clipped points
	 * @return 0 if nothing was clipped (both points inside or no crossing),
	 *         1 if only one point clipped, 2 if both points clipped
	 */
	public final int clipSegment(IntPoint a, IntPoint b, IntPoint[] dst) {

		// dst must hold two non-null points for the axis-parallel and one-inside branches, which
		// write into dst's elements. The general two-outside branch instead replaces dst entries
		// with new instances.
		boolean aa = true;
		boolean ba = true;

		if (this.contains(a))
			aa = true;
		else
			aa = false;

		if (this.contains(b))
			ba = true;
		else
			ba = false;

		// identification of trivial accept or trivial reject
		if (aa && ba) { // trivial accept
			// When both ends are inside, dst is left untouched.
			return 0;
		}

		else if (!aa && !ba) { //point A and B are outside area
			int Ax = a.x,
			Ay = a.y,
			Bx = b.x,
			By = b.y;

			// For a vertical segment crossing the box, the result is the box's bottom and top at
			// Ax, ordered in the direction from a to b.
			if (Ax == Bx) { // both points are at same x
				if (Ax >= min.x && Ax <= max.x) { //if they are inside area
					if ((Ay < min.y && By < min.y) ||
							(Ay > max.y && By > max.y)) //both points on the same side of the box
						return 0;

					dst[0].x = Ax;
					dst[1].x = Ax;

					if (Ay > By) {
						dst[0].y = max.y;
						dst[1].y = min.y;
					} else {
						dst[0].y = min.y;
						dst[1].y = max.y;
					}
					return 2;
				}
				return 0;
			} else if (Ay == By) { //both points are at same y
				if (Ay >= min.y && Ay <= max.y) {
					if ((Ax < min.x && Bx < min.x) ||
							(Ax > max.x && Bx > max.x)) //both points on the same side of the box
						return 0;
					//horizontal line, the box edges are the clipped points
					dst[0].y = Ay;
					dst[1].y = Ay;

					if (Ax > Bx) {
						dst[0].x = max.x;
						dst[1].x = min.x;
					} else {
						dst[0].x = min.x;
						dst[1].x = max.x;
					}
					return 2;
				}
				return 0;
			} else { //segment is out of region but slope isn't standard
				// Ax != Bx here because the vertical case returned earlier, so the slope division
				// has a nonzero divisor. Slope and intercept are in fixed point.
				int slope = FixedMath.divide(FixedMath.toFixed(By - Ay), FixedMath.toFixed(Bx - Ax));
				int yInt = FixedMath.toFixed(Ay) - FixedMath.multiply(slope, FixedMath.toFixed(Ax));
				int y;
				int count = 0;
				IntPoint temp = new IntPoint();

				temp.x = min.x;
				// The line is evaluated at x = min.x, then at x = max.x. A hit is kept only if it
				// is inside the box and within the segment's y range.
				for (int i = 0; i < 2; i++) { //checking in LEFT and RIGHT
					y = FixedMath.multiply(slope, FixedMath.toFixed(temp.x)) + yInt;
					y = FixedMath.roundToInt(y);
					temp.y = y;

					if (this.contains(temp) && ((Ay > By && temp.y <= Ay && temp.y >= By) ||
							(Ay <= By && temp.y >= Ay && temp.y <= By))) {
						if (count != 0) {
							dst[1] = new IntPoint(temp);
							count ++;
							break;
						}
						dst[0] = new IntPoint(temp);
						count ++;
					}
					temp.x = max.x;
				}

				// If fewer than two hits were found, the bottom and top edges are tried. The slope
				// is nonzero here because the horizontal case returned earlier.
				if (count != 2) {
					int x;
					temp.y = min.y;
					for (int i = 0; i < 2; i++) { //checking in BOTTOM and TOP
						x = FixedMath.divide(FixedMath.toFixed(temp.y) - yInt, slope);
						x = FixedMath.roundToInt(x);
						temp.x = x;

						if (this.contains(temp) && ((Ax > Bx && temp.x <= Ax && temp.x >= Bx) ||
								(Ax <= Bx && temp.x >= Ax && temp.x <= Bx))) {
							if (count != 0) {
								dst[1] = new IntPoint(temp);
								count ++;
								break;
							}
							dst[0] = new IntPoint(temp);
							count ++;
						}
						temp.y = max.y;
					}
				}

				if (count != 2) //if here, there is only one point or less in clip region
					return 0;

				// The points are reordered so that dst[0] is the hit nearer to a in x.
				if (Math.abs(Ax - dst[0].x) > Math.abs(Ax - dst[1].x)) { //reordering dst clip coordinates
					IntPoint t = dst[0];
					dst[0] = dst[1];
					dst[1] = t;
				}
				return 2;
			}
		}

		// From here exactly one endpoint is inside the box.
		int outX, outY, inX, inY;
		IntPoint out;
		//we know that exactly one point is inside
		if (aa) {
			inX = a.x;
			inY = a.y;
			outX = b.x;
			out = b;
		} else {
			inX = b.x;
			inY = b.y;
			outX = a.x;
			out = a;
		}
		outY = out.y;

		boolean h = false;
		// If the outside point is only above or below the box, h stays false and the top or bottom
		// edge is used. If it is only left or right of the box, h is true. A corner region needs
		// the test below.
		if (outY > max.y || outY < min.y) {
			if (outX > max.x || outX < min.x) {
				//outside point lies in a corner region,
				//so we need to check which edge the segment crosses
				if (outY >= max.y) { //top R || L corner
					// The line from the outside point to the box corner on its side is compared
					// with inY at inX. This tells whether the segment leaves through a side edge
					// or through the top edge.
					IntPoint corner = outX <= min.x ? min : max;
					int slope = FixedMath.divide(FixedMath.toFixed(outY - max.y), FixedMath.toFixed(outX - corner.x));
					int yInt = FixedMath.toFixed(outY) - FixedMath.multiply(slope, FixedMath.toFixed(outX));
					int res = FixedMath.multiply(slope, FixedMath.toFixed(inX)) + yInt;
					res = FixedMath.roundToInt(res);
					//res is next point position - the crossing point
					if (res > inY) //point is between inside and out point
						h = true;
				} else { //bottom R || L corner
					IntPoint corner = outX <= min.x ? min : max;
					int slope = FixedMath.divide(FixedMath.toFixed(outY - min.y), FixedMath.toFixed(outX - corner.x));
					int yInt = FixedMath.toFixed(outY) - FixedMath.multiply(slope, FixedMath.toFixed(outX));
					int res = FixedMath.multiply(slope, FixedMath.toFixed(inX)) + yInt;
					res = FixedMath.roundToInt(res);
					//res is next point position - the crossing point
					if (res < inY) //point is between inside and out point
						h = true;
				}
			}
		} else {
			h = true;
		}

		if (h) { //segment crosses left or right edge
			int edgeX = (outX <= min.x) ? min.x : max.x;
			dst[0].x = edgeX;
			// The crossing is found by integer similar triangles, truncated. For example, in
			// (2,2), out (12,7) and edge 10 give y = 2 + 5*8/10 = 6. Here outX lies beyond an x
			// edge, so outX != inX.
			dst[0].y = inY + (outY - inY) * (edgeX - inX) / (outX - inX);
		} else { //segment crosses top or bottom edge
			int edgeY = (outY >= max.y) ? max.y : min.y;
			dst[0].y = edgeY;
			dst[0].x = inX + (outX - inX) * (edgeY - inY) / (outY - inY);
		}
		// Only dst[0] is written in this case.
		return 1;
	}
}
