package unnamed;

/**
 * Polygon contour: two parallel integer vectors of vertices plus a
 * four-integer bounding box. Bounds are initialised to (0, 0) and do not
 * track the first added point.
 */
public final class Contour {
	public int anchorX = -1;
	public int anchorY = -1;
	public int scale = 1;
	// vertex coordinates (xs.get(i), ys.get(i)) for i in [0, xs.size)
	public IntVector xs = new IntVector();
	public IntVector ys = new IntVector();
	// bounding box; initialised to 0 and conditionally updated on add
	public int minX = 0;
	public int maxX = 0;
	public int minY = 0;
	public int maxY = 0;

	public final int getPointCount() {
		return xs.size;
	}

	public final void addPoint(int x, int y) {
		xs.add(x);
		ys.add(y);
		if (this.minX > x) this.minX = x;
		if (this.maxX < x) this.maxX = x;
		if (this.minY > y) this.minY = y;
		if (this.maxY < y) this.maxY = y;
	}

	// Empties both vectors and zeroes the bounding box.
	public final void clear() {
		this.xs.clear();
		this.ys.clear();
		this.minX = this.maxX = this.minY = this.maxY = 0;
	}

	// Scale each point: out = rounded(in * num / den), per axis, with
	// symmetric rounding bias (negative nudge if the product is negative).
	// Updates the bounding box. Requires positive numerators/denominators.
	public final void scale(int numX, int denX, int numY, int denY) {
		// Any non-positive factor makes the call a no-op, so a zero denominator never reaches the
		// division.
		if (numX <= 0 || denX <= 0 || numY <= 0 || denY <= 0) return;
		if (numX == denX && numY == denY) return;
		// Half the denominator is the rounding bias, e.g. den 3 gives 1, so 5*1/3 becomes (5+1)/3
		// = 2.
		int hx = denX / 2;
		int hy = denY / 2;
		int n = this.xs.size;
		// Bounds restart at 0 rather than at the first point, so the box always contains the
		// origin.
		this.minX = this.maxX = this.minY = this.maxY = 0;
		for (int i = 0; i < n; ++i) {
			int x = this.xs.get(i);
			int y = this.ys.get(i);
			int px = x * numX;
			int py = y * numY;
			// The bias takes the sign of the product because Java division truncates toward zero,
			// so -5 and 5 round symmetrically.
			int ax = px + (px < 0 ? -hx : hx);
			int ay = py + (py < 0 ? -hy : hy);
			x = ax / denX;
			y = ay / denY;
			this.xs.set(i, x);
			this.ys.set(i, y);
			if (this.minX > x) this.minX = x;
			if (this.maxX < x) this.maxX = x;
			if (this.minY > y) this.minY = y;
			if (this.maxY < y) this.maxY = y;
		}
	}

	// Rotate each point by angle using fixed-point sin/cos, with a symmetric
	// rounding bias of ±255 before dividing by 512. Updates the bounding box.
	public final void rotate(int angle) {
		// Sin and cos become fixed-point integers, and the result is divided by 512 below, so
		// x*cos can overflow int for large coordinates.
		int sin = FixedMath.roundToInt(FixedMath.multiply(Angle.sin(angle), 2097152));
		int cos = FixedMath.roundToInt(FixedMath.multiply(Angle.cos(angle), 2097152));
		int n = this.xs.size;
		this.minX = this.maxX = this.minY = this.maxY = 0;
		for (int i = 0; i < n; ++i) {
			int x = this.xs.get(i);
			int y = this.ys.get(i);
			int nx = x * cos - y * sin;
			int ny = x * sin + y * cos;
			// Adding 255 before dividing by 512 rounds to nearest, with the sign matched because
			// division truncates toward zero.
			int ax = nx + (nx < 0 ? -255 : 255);
			int ay = ny + (ny < 0 ? -255 : 255);
			x = ax / 512;
			y = ay / 512;
			this.xs.set(i, x);
			this.ys.set(i, y);
			if (this.minX > x) this.minX = x;
			if (this.maxX < x) this.maxX = x;
			if (this.minY > y) this.minY = y;
			if (this.maxY < y) this.maxY = y;
		}
	}

	// Copies scalar fields and deep-copies both vectors; bounds copied by value.
	public final void copyFrom(Contour o) {
		this.anchorY = o.anchorY;
		this.anchorX = o.anchorX;
		this.scale = o.scale;
		// The vectors are replaced with copies, so later edits to either contour do not reach the
		// other.
		this.xs = o.xs.copy();
		this.ys = o.ys.copy();
		this.minX = o.minX;
		this.minY = o.minY;
		this.maxX = o.maxX;
		this.maxY = o.maxY;
	}
}
