/*
 * Mutable integer 2-D point with public fields. It offers in-place setters, per-axis min and max
 * (written into a caller's point or returned as a new one), distance and squared distance, and a
 * text form such as (3,4). Many methods overwrite this point or an out point instead of
 * allocating, so callers can reuse instances.
 */
package unnamed;

public final class IntPoint {
	public int x;
	public int y;

	public IntPoint() {
		this.x = 0;
		this.y = 0;
	}

	public IntPoint(IntPoint pt) {
		this.x = pt.x;
		this.y = pt.y;
	}

	public IntPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * The squares are formed in long, so int-range differences do not overflow before
	 * IntSqrt.isqrt is applied. From (0,0) to (3,4) the squared sum is 25.
	 */
	public final int distanceTo(IntPoint pt) {
		int valueX = pt.x - this.x;
		int valueY = pt.y - this.y;

		long sum = (long) valueX * valueX + (long) valueY * valueY;
		return IntSqrt.isqrt(sum);
	}

	/**
	 * Each axis is taken separately, so the result may match neither input: the max of (1,5) and
	 * (3,2) is (3,5). out may be one of the inputs.
	 */
	public static final void maxInto(IntPoint pt1, IntPoint pt2, IntPoint out) {
		out.x = (pt1.x > pt2.x) ? pt1.x : pt2.x;
		out.y = (pt1.y > pt2.y) ? pt1.y : pt2.y;
	}

	public static final void minInto(IntPoint pt1, IntPoint pt2, IntPoint out) {
		out.x = (pt1.x < pt2.x) ? pt1.x : pt2.x;
		out.y = (pt1.y < pt2.y) ? pt1.y : pt2.y;
	}

	public final void setUnset() {
		this.x = -1;
		this.y = -1;
	}

	public final void copyFrom(IntPoint pt) {
		this.x = pt.x;
		this.y = pt.y;
	}

	public final boolean isSameAs(IntPoint pt) {
		return this.x == pt.x && this.y == pt.y;
	}

	public final String toString() {
		return new StringBuffer().append("(").append(this.x).append(",")
				.append(this.y).append(")").toString();
	}

	public final void reset() {
		this.x = 0;
		this.y = 0;
	}

	public static final IntPoint maxOf(IntPoint pt1, IntPoint pt2) {
		int maxX = (pt1.x > pt2.x) ? pt1.x : pt2.x;
		int maxY = (pt1.y > pt2.y) ? pt1.y : pt2.y;
		return new IntPoint(maxX, maxY);
	}

	public static final IntPoint minOf(IntPoint pt1, IntPoint pt2) {
		int minX = (pt1.x < pt2.x) ? pt1.x : pt2.x;
		int minY = (pt1.y < pt2.y) ? pt1.y : pt2.y;
		return new IntPoint(minX, minY);
	}

	public final void setXY(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void setSum(IntPoint pt1, IntPoint pt2) {
		this.x = pt1.x + pt2.x;
		this.y = pt1.y + pt2.y;
	}

	/**
	 * Integer division truncates toward zero, so (7,-7) divided by 2 becomes (3,-3). A zero
	 * divisor throws ArithmeticException.
	 */
	public final void divideBy(int divisor) {
		this.x /= divisor;
		this.y /= divisor;
	}

	/**
	 * This uses int arithmetic, so a difference above 46340 in magnitude makes its square wrap.
	 */
	public final int distanceSquaredTo(IntPoint pt) {
		int dx = pt.x - this.x;
		int dy = pt.y - this.y;
		return dx * dx + dy * dy;
	}
}
