/*
 * Maps integer geographic points to integer screen points and back using fixed-point arithmetic.
 * The constructor, setup or update first fits a geodesic box into a screen box: it picks height or
 * width as the dimension that decides the fit, then derives a scale, an inverse scale and a
 * latitude-dependent correction. computeMatrix then combines these with the cosine and sine of the
 * zoom value into forward coefficients (coefD0, coefB, coefE, coefF) and inverse coefficients
 * (coefC, coefD, coefG, coefH). projectPoint subtracts center, applies the forward coefficients
 * and adds origin; unprojectPoint and unprojectXY undo this. A successful update must come before
 * any projection, because every method reads the same mutable fields.
 */
package unnamed;

public final class PointVisitor {
	/**
	 * Used by computeMatrix as the rotation angle passed to Angle.cos and Angle.sin, not as a
	 * magnification.
	 */
	public int zoom;
	/**
	 * The screen point that a geographic point equal to center maps to.
	 */
	public IntPoint origin = new IntPoint();
	public GeoPoint center = new GeoPoint();
	/**
	 * Screen units per geographic unit along the deciding axis. Outside fast mode it carries an
	 * extra factor of 2^shiftDiff, which projectPoint removes again.
	 */
	public int scale;
	/**
	 * False when screen height decides the fit and true when screen width does; it selects how
	 * computeMatrix spreads the scales over the axes.
	 */
	private boolean swapAxes;
	private int coefD0;
	private int coefB;
	private int coefC;
	private int coefD;
	private int coefE;
	private int coefF;
	private int coefG;
	private int coefH;
	/**
	 * Geographic units per screen unit along the deciding axis; it feeds only the inverse
	 * coefficients.
	 */
	private int invScale;
	public int ratio;
	/**
	 * Inverse latitude factor used when width decides the fit: geographic width per screen width
	 * times scaleX.
	 */
	private int bias;
	private int scaleX;
	private int scaleY;
	/**
	 * Fractional bits used by the fast projection path; update resets it to 7 and fast mode raises
	 * it in steps of 4.
	 */
	private int precision = 7;
	private int leftShift;
	private int shiftDiff;
	private int halfShift;
	/**
	 * Set when update rejects the sizes; the constructor throws only when this is set, so invalid
	 * boxes alone just return false.
	 */
	private boolean overflow = false;
	private boolean fastMode;

	/**
	 * Runs update with the given center and origin. When either box is invalid, update returns
	 * false without setting overflow, so the object is built without throwing but is not ready.
	 */
	public PointVisitor(GeodesicBoundingBox box, CartesianBoundingBox screen_bounds, int zoom, boolean maximize, GeoPoint center, IntPoint origin) {
		boolean isLayoutValid = update(box, screen_bounds, zoom, maximize, center, origin);
		if (!isLayoutValid && overflow)
			throw new IllegalArgumentException("Size of bounding boxes are two large");
	}
	/**
	 * Leaves scale at 0 and all coefficients at zero, so isReady is false until setup or update
	 * succeeds.
	 */
	public PointVisitor() {
	}

	/**
	 * Copies every field, so afterwards both visitors project and unproject points identically.
	 */
	public final void copyFrom(PointVisitor other) {
		zoom = other.zoom;
		origin.copyFrom(other.origin);
		center.setFrom(other.center);
		scale = other.scale;
		swapAxes = other.swapAxes;
		coefD0 = other.coefD0;
		coefB = other.coefB;
		coefC = other.coefC;
		coefD = other.coefD;
		coefE = other.coefE;
		coefF = other.coefF;
		coefG = other.coefG;
		coefH = other.coefH;
		invScale = other.invScale;
		ratio = other.ratio;
		bias = other.bias;
		scaleX = other.scaleX;
		scaleY = other.scaleY;
		precision = other.precision;
		leftShift = other.leftShift;
		shiftDiff = other.shiftDiff;
		halfShift = other.halfShift;
		overflow = other.overflow;
		fastMode = other.fastMode;
	}

	/**
	 * Takes the center from the geodesic box and the origin from the middle of the screen box,
	 * then fits as update does.
	 */
	public final boolean setup(GeodesicBoundingBox box, CartesianBoundingBox screen_bounds, int zoom_value, boolean fill_mode) {
		box.copyCenterTo(center);
		return applyBoxes(box, screen_bounds, zoom_value, fill_mode, center);
	}

	private boolean applyBoxes(GeodesicBoundingBox box, CartesianBoundingBox screen_bounds, int zoom, boolean maximize, GeoPoint center) {
		screen_bounds.centerInto(origin);
		return update(box, screen_bounds, zoom, maximize, center, origin);
	}

	public final boolean update(GeodesicBoundingBox box, CartesianBoundingBox cartesian, int zoom, boolean maximize, GeoPoint center, IntPoint origin) {
		// Reset first, because a previous fast-mode fit may have raised precision.
		precision = 7;
		if (!box.valid || !cartesian.valid)
			return false;
		this.origin.copyFrom(origin);
		this.center.setFrom(center);

		int geographicWidth = box.getWidth();
		int geographicHeight = box.getHeight();
		int cartesianWidth = cartesian.getWidth();
		int cartesianHeight = cartesian.getHeight();
		// Zero, negative or maximal extents would break the divisions and shifts below, so they
		// are reported as overflow.
		if (cartesianWidth <= 0 || cartesianHeight <= 0 || geographicWidth <= 0 || geographicHeight <= 0 || (cartesianWidth >= Integer.MAX_VALUE) || (cartesianHeight >= Integer.MAX_VALUE) || (geographicWidth >= Integer.MAX_VALUE) || (geographicHeight >= Integer.MAX_VALUE)) {
			overflow = true;
			return false;
		}
		int ratioValue = 0;
		{
			// Latitude-dependent scale factors, interpolated between neighbouring latitude zones
			GeoPoint boxCenter = this.center;
			// Integer division truncates toward zero, so ±50000 rounds half away from zero. For
			// example, latitude -4,870,000 gives -4,920,000 / 100000 = -49.
			int latZone = (boxCenter.latitude >= 0) ? (boxCenter.latitude + 50000) / 100000 : (boxCenter.latitude - 50000) / 100000;

			long latBias = ((long)boxCenter.latitude) << 12;
			int loZone = (int)((latBias >= 0) ? (latBias + 50000) / 100000 : (latBias - 50000) / 100000);
			int zoneShift = FixedMath.toFixed(latZone) - loZone;
			int cosZone = Angle.cos(latZone);
			int cosAlt = Angle.cos(loZone < FixedMath.toFixed(latZone) ? (latZone - 1) : (latZone + 1));
			int minCos = cosZone < cosAlt ? cosZone : cosAlt;
			int maxCos = cosZone < cosAlt ? cosAlt : cosZone;

			// Cosine of the zone, moved toward the neighbouring zone by zoneShift times the cosine
			// spread. scaleX is this factor and scaleY is its reciprocal.
			int scale_coef = FixedMath.multiply(zoneShift, (maxCos - minCos) * 4096) + cosZone * 4096;
			scaleX = FixedMath.divide(scale_coef, FixedMath.toFixed(4096));
			scaleY = FixedMath.divide(FixedMath.toFixed(4096), scale_coef);

			long widthConst = (long)cartesianWidth * GeoPoint.getEarthRadius();
			long projHeight = widthConst * geographicHeight;

			long widthDenom = (long)geographicWidth * this.center.getZoneWidth();

			// Height the box would take when fitted to the screen width
			if (widthDenom != 0) {
				// Divides with rounding half up: the screen height the box would need if its width
				// filled the screen.
				ratioValue = (int)((projHeight + (widthDenom / 2)) / widthDenom);
			}
		}

		fastMode = false;
		// With maximize, height decides when a width fit would leave vertical room, so the box
		// overfills the width. Without maximize, height decides when a width fit would not fit, so
		// the whole box stays visible.
		if ((maximize && ratioValue < cartesianHeight) || (!maximize && ratioValue > cartesianHeight)) {
			long wheightConst = (long)geographicHeight * 2 * (cartesianWidth + cartesianHeight);
			long boxesConst = (long)cartesianHeight * 2 * scaleX;
			if (Math.abs(wheightConst) > Math.abs((boxesConst * ((2L * scaleX * (long)1000000 / (long)4096) - 2000 - (cartesianHeight + cartesianWidth))) / 4096)) {
				overflow = true;
				return false;
			}
			// Fast mode: raise precision by 4 until the quotient is nonzero, then by 4 more. For
			// example, screen 480 and geo 1,000,000 stop at 15 (15,728,640 / 1e6 = 15) and end at
			// 19, giving scale toFixed(251).
			if (geographicHeight >= 524287) {
				while (((cartesianHeight << precision) / geographicHeight) == 0) {
					precision += 4;
				}
				precision += 4;
				leftShift = 0;
				fastMode = true;

				this.scale = FixedMath.toFixed((cartesianHeight << precision) / geographicHeight);
				swapAxes = false;

				invScale = FixedMath.toFixed(geographicHeight / cartesianHeight);
			} else {
				int preproc_y = 0;
				// A screen smaller than the geo extent is shifted left by precision and then
				// halved below 524287, with leftShift counting the halvings. For example, 480
				// gives 61,440, so leftShift is 0, shiftDiff is 7 and halfShift is 3. A larger
				// screen keeps its value and sets leftShift to precision, which makes shiftDiff 0.
				if (cartesianHeight < geographicHeight) {
					preproc_y = cartesianHeight << precision;
					leftShift = 0;
					while (preproc_y >= 524287) {
						preproc_y = preproc_y >> 1;
						leftShift++;
					}
				} else {
					preproc_y = cartesianHeight;
					leftShift = precision;
				}
				shiftDiff = precision - leftShift;
				halfShift = shiftDiff / 2;
				// FixedMath.divide is used only when both operands stay below 524287; otherwise
				// plain integer division drops the fraction.
				if (preproc_y < 524287 && geographicHeight < 524287)
					scale = FixedMath.divide(FixedMath.toFixed(preproc_y), FixedMath.toFixed(geographicHeight));
				else
					scale = FixedMath.toFixed(preproc_y / geographicHeight);
				swapAxes = false;
				if (cartesianHeight < 524287 && geographicHeight < 524287)
					invScale = FixedMath.divide(FixedMath.toFixed(geographicHeight), FixedMath.toFixed(cartesianHeight));
				else
					invScale = FixedMath.toFixed(geographicHeight / cartesianHeight);
			}

			try {
				long numerator = (long)geographicHeight * GeoPoint.getEarthRadius();
				long denominator = (long)cartesianHeight * 5729578;
				// Halving numerator and denominator together keeps their quotient while bringing
				// both below the limit. If the fixed-point path throws any exception, the catch
				// falls back to long division.
				while (numerator >= 524287 || denominator >= 524287) {
					numerator = numerator >> 1;
					denominator = denominator >> 1;
				}
				ratio = FixedMath.divide(FixedMath.toFixed((int)numerator), FixedMath.toFixed((int)denominator));
			} catch (Exception exc) {
				ratio = FixedMath.toFixed((int)(((long)geographicHeight * GeoPoint.getEarthRadius()) / ((long)cartesianHeight * 5729578)));
			}

		} else {
			// Same as the height case but for width, with swapAxes set and bias computed for the
			// inverse latitude direction.
			if (geographicWidth >= 524287) {
				while (((cartesianWidth << precision) / geographicWidth) == 0) {
					precision += 4;
				}
				precision += 4;
				leftShift = 0;
				fastMode = true;

				this.scale = FixedMath.toFixed((cartesianWidth << precision) / geographicWidth);
				swapAxes = true;
				invScale = FixedMath.toFixed(geographicWidth / cartesianWidth);
				bias = FixedMath.multiply(FixedMath.toFixed(geographicWidth / cartesianWidth), scaleX);
			} else {
				int preproc_x = 0;
				if (cartesianWidth < geographicWidth) {
					preproc_x = cartesianWidth << precision;
					leftShift = 0;
					while (preproc_x >= 524287) {
						preproc_x = preproc_x >> 1;
						leftShift++;
					}
				} else {
					preproc_x = cartesianWidth;
					leftShift = precision;
				}
				shiftDiff = precision - leftShift;
				halfShift = shiftDiff / 2;
				if (preproc_x < 524287 && geographicWidth < 524287)
					scale = FixedMath.divide(FixedMath.toFixed(preproc_x), FixedMath.toFixed(geographicWidth));
				else
					scale = FixedMath.toFixed(preproc_x / geographicWidth);
				swapAxes = true;
				if (geographicWidth < 524287 && cartesianWidth < 524287) {
					invScale = FixedMath.divide(FixedMath.toFixed(geographicWidth), FixedMath.toFixed(cartesianWidth));
					bias = FixedMath.divide(FixedMath.multiply(FixedMath.toFixed(geographicWidth), scaleX), FixedMath.toFixed(cartesianWidth));
				} else {
					invScale = FixedMath.toFixed(geographicWidth / cartesianWidth);
					bias = geographicWidth * scaleX / cartesianWidth;
				}
			}

			try {
				long numerator = (long)geographicWidth * center.getZoneWidth();
				long denominator = (long)cartesianWidth * 5729578;
				while (numerator >= 524287 || denominator >= 524287) {
					numerator = numerator >> 1;
					denominator = denominator >> 1;
				}
				ratio = FixedMath.divide(FixedMath.toFixed((int)numerator), FixedMath.toFixed((int)denominator));
			} catch (Exception exc) {
				ratio = FixedMath.toFixed((int)(((long)geographicWidth * center.getZoneWidth()) / ((long)cartesianWidth * 5729578)));
			}
		}

		// Stored last; computeMatrix reads it together with the scales set above.
		this.zoom = zoom;
		return computeMatrix();
	}

	public final boolean isReady() {
		return (center.isInBounds() && scale != 0);
	}

	// Builds the rotation/scale coefficients for both projection directions
	private boolean computeMatrix() {
		// Rejects scales whose product with scaleX exceeds this bound, so the fixed-point products
		// below stay in range.
		if ((long)scale * scaleX > Math.abs(8796093018112L)) {
			overflow = true;
			return false;
		}
		int scaleA, scaleB, scaleC, scaleD;
		// scaleA and scaleC are the forward longitude and latitude scales; scaleB and scaleD are
		// the inverse ones. The deciding axis uses scale directly, and the other axis gets the
		// scaleX or scaleY latitude correction.
		if (!swapAxes) {
			scaleA = FixedMath.multiply(scale, scaleX);
			scaleB = FixedMath.multiply(invScale, scaleY);
			scaleC = scale;
			scaleD = invScale;
		} else {
			scaleC = FixedMath.multiply(scale, scaleY);
			scaleD = bias;
			scaleA = scale;
			scaleB = invScale;
		}
		int rotation = zoom;
		int cosZ = Angle.cos(rotation);
		int sinZ = Angle.sin(rotation);
		
		// Forward: x = D0·dlon − F·dlat and y = E·dlat + B·dlon. Inverse: dlon = C·dx + D·dy and
		// dlat = G·dy − H·dx. Each is a rotation by the zoom angle combined with the axis scales.
		coefD0 = FixedMath.multiply(scaleA, cosZ);
		coefE = FixedMath.multiply(scaleC, cosZ);
		coefB = FixedMath.multiply(scaleA, sinZ);
		coefF = FixedMath.multiply(scaleC, sinZ);
		coefC = FixedMath.multiply(cosZ, scaleB);
		coefD = FixedMath.multiply(sinZ, scaleB);
		coefG = FixedMath.multiply(cosZ, scaleD);
		coefH = FixedMath.multiply(sinZ, scaleD);

		return true;
	}

	/**
	 * Allocates a new IntPoint for each call; use the two-argument form to reuse one.
	 */
	public final IntPoint projectPoint(GeoPoint gcoords) {
		IntPoint screenPosition = new IntPoint();
		projectPoint(gcoords, screenPosition);
		return screenPosition;
	}
	public final void projectPoint(GeoPoint gp, IntPoint pp) {
		// Points outside the valid range yield an unset point rather than a coordinate.
		if (!gp.isInBounds()) {
			pp.setUnset();
			return;
		}
		if (fastMode) {
			// Halve the offsets until they fit the fixed-point range, remembering the shifts
			int coordX = gp.longitude - center.longitude;
			int shiftsX = 0;
			// Offsets of 524287 or more are halved, rounding away from zero, until they fit a
			// fixed-point value; shiftsX records the halvings and the result is shifted back left
			// at the end.
			while (Math.abs(coordX) >= 524287) {
				if (coordX >= 0)
					coordX++;
				else
					coordX--;
				coordX = coordX >> 1;
				shiftsX++;
			}
			int coordY = gp.latitude - center.latitude;
			int shiftsY = 0;
			while (Math.abs(coordY) >= 524287) {
				if (coordY >= 0)
					coordY++;
				else
					coordY--;
				coordY = coordY >> 1;
				shiftsY++;
			}
			int fpX = FixedMath.toFixed(coordX);
			int fpY = FixedMath.toFixed(coordY);

			// Starts at leftShift, which is 0 in fast mode. Each halving of a factor below adds
			// one bit that the final shift has to give back.
			int local_precision_x = leftShift;
			int local_precision_y = leftShift;

			int procD0 = coefD0;
			int procE = coefE;

			// Reduce the larger factor until the product fits into an int
			while ((long)procD0 * (long)fpX >= Integer.MAX_VALUE || (long)procD0 * (long)fpX <= Integer.MIN_VALUE) {
				if (Math.abs(procD0) > Math.abs(fpX)) {
					if (procD0 >= 0)
						procD0++;
					else
						procD0--;
					procD0 = procD0 >> 1;
				} else {
					if (fpX >= 0)
						fpX++;
					else
						fpX--;
					fpX = fpX >> 1;
				}
				local_precision_x++;
			}

			while ((long)procE * (long)fpY >= Integer.MAX_VALUE || (long)procE * (long)fpY <= Integer.MIN_VALUE) {
				if (Math.abs(procE) > Math.abs(fpY)) {
					if (procE >= 0)
						procE++;
					else
						procE--;
					procE = procE >> 1;
				} else {
					if (fpY >= 0)
						fpY++;
					else
						fpY--;
					fpY = fpY >> 1;
				}
				local_precision_y++;
			}

			int screenDx = FixedMath.multiply(procD0, fpX) - FixedMath.multiply(coefF, fpY);
			screenDx = FixedMath.roundToInt(screenDx);
			// Brings the result from precision bits down to pixels, rounding half away from zero.
			// For example, with precision 19 and a local precision of 0, it adds 2^18 and shifts
			// right by 19. The shift by shiftsX then restores the halvings of the offset.
			if (local_precision_x < precision) {
				if (screenDx >= 0)
					screenDx = screenDx + (1 << (precision - local_precision_x - 1));
				else
					screenDx = screenDx - (1 << (precision - local_precision_x - 1));
				screenDx = screenDx >> (precision - local_precision_x);
			} else if (local_precision_x > precision) {
				screenDx = screenDx << (local_precision_x - precision);
			}
			screenDx = screenDx << shiftsX;
			int screenDy = FixedMath.multiply(procE, fpY) + FixedMath.multiply(coefB, fpX);
			screenDy = FixedMath.roundToInt(screenDy);

			if (local_precision_y < precision) {
				if (screenDy >= 0)
					screenDy = screenDy + (1 << (precision - local_precision_y - 1));
				else
					screenDy = screenDy - (1 << (precision - local_precision_y - 1));
				screenDy = screenDy >> (precision - local_precision_y);
			} else if (local_precision_y > precision) {
				screenDy = screenDy << (local_precision_y - precision);
			}
			screenDy = screenDy << shiftsY;
			pp.x = origin.x + screenDx;
			pp.y = origin.y + screenDy;
		} else {
			int lonOffset = gp.longitude - center.longitude;
			int latOffset = gp.latitude - center.latitude;

			lonOffset = FixedMath.toFixed(lonOffset);
			latOffset = FixedMath.toFixed(latOffset);

			int coefDE = coefD0;
			int coefEE = coefE;

			int coefBE = coefB;
			int coefFE = coefF;

			// Drop the extra precision bits with rounding
			if (shiftDiff != 0) {
				coefDE = coefDE >= 0 ? coefDE + halfShift : coefDE - halfShift;
				coefDE = coefDE >> shiftDiff;

				coefBE = coefBE >= 0 ? coefBE + halfShift : coefBE - halfShift;
				coefBE = coefBE >> shiftDiff;

				coefEE = coefEE >= 0 ? coefEE + halfShift : coefEE - halfShift;
				coefEE = coefEE >> shiftDiff;

				coefFE = coefFE >= 0 ? coefFE + halfShift : coefFE - halfShift;
				coefFE = coefFE >> shiftDiff;
			}
			int screenDx = FixedMath.multiply(coefDE, lonOffset) - FixedMath.multiply(coefFE, latOffset);
			screenDx = FixedMath.roundToInt(screenDx);

			int screenDy = FixedMath.multiply(coefEE, latOffset) + FixedMath.multiply(coefBE, lonOffset);
			screenDy = FixedMath.roundToInt(screenDy);

			pp.x = origin.x + screenDx;
			pp.y = origin.y + screenDy;
		}
	}

	public final GeoPoint unprojectPoint(IntPoint pp) {
		GeoPoint gp = new GeoPoint();
		unprojectPoint(pp, gp);
		return gp;
	}

	/**
	 * Performs no bounds check; it applies the inverse coefficients to the offset from origin and
	 * adds center.
	 */
	public final void unprojectPoint(IntPoint pp, GeoPoint gp) {
		int screenDx = FixedMath.toFixed(pp.x - origin.x);
		int screenDy = FixedMath.toFixed(pp.y - origin.y);

		int lonOffset = FixedMath.multiply(screenDx, coefC) + FixedMath.multiply(screenDy, coefD);
		lonOffset = FixedMath.roundToInt(lonOffset);
		int latOffset = FixedMath.multiply(screenDy, coefG) - FixedMath.multiply(screenDx, coefH);
		latOffset = FixedMath.roundToInt(latOffset);

		gp.longitude = center.longitude + lonOffset;
		gp.latitude = center.latitude + latOffset;
	}

	/**
	 * Same computation as unprojectPoint, taking raw coordinates so no IntPoint is needed.
	 */
	public final void unprojectXY(int x, int y, GeoPoint gp) {
		int screenDx = FixedMath.toFixed(x - origin.x);
		int screenDy = FixedMath.toFixed(y - origin.y);

		int lonOffset = FixedMath.multiply(screenDx, coefC) + FixedMath.multiply(screenDy, coefD);
		lonOffset = FixedMath.roundToInt(lonOffset);
		int latOffset = FixedMath.multiply(screenDy, coefG) - FixedMath.multiply(screenDx, coefH);
		latOffset = FixedMath.roundToInt(latOffset);

		gp.longitude = center.longitude + lonOffset;
		gp.latitude = center.latitude + latOffset;
	}

	public final CartesianBoundingBox unprojectBox(GeodesicBoundingBox gbox) {
		GeoPoint gMin = gbox.min;
		GeoPoint gMax = gbox.max;
		GeoPoint corner = new GeoPoint();
		
		IntPoint bottomLeft, bottomRight, topRight, topLeft;
		
		// Widens the geographic box by one unit on each side before projecting its four corners.
		// Because of the rotation, the resulting screen box is built from all four corners rather
		// than only from min and max.
		int dLeft = (gMin.longitude - 1);
		int dRight = (gMax.longitude + 1);
		int dBottom = (gMin.latitude - 1);
		int dTop = (gMax.latitude + 1);
		corner.setCoordinates(dLeft, dBottom);
		bottomLeft = projectPoint(corner);
		
		corner.setCoordinates(dRight, dBottom);
		bottomRight = projectPoint(corner);
		corner.setCoordinates(dRight, dTop);
		topRight = projectPoint(corner);
		corner.setCoordinates(dLeft, dTop);
		topLeft = projectPoint(corner);

		return new CartesianBoundingBox(new IntPoint[] { bottomLeft, bottomRight, topRight, topLeft });
	}

	public final GeodesicBoundingBox projectBox(CartesianBoundingBox cbox) {
		IntPoint cMin = cbox.min;
		IntPoint cMax = cbox.max;
		IntPoint corner = new IntPoint();
		
		GeoPoint bottomLeft, bottomRight, topRight, topLeft;
		
		// Widens the screen box by one pixel on each side, maps its four corners back to
		// geographic points and builds the geodesic box from them.
		int dLeft = (int)(cMin.x - 1);
		int dRight = (int)(cMax.x + 1);
		int dBottom = (int)(cMin.y - 1);
		int dTop = (int)(cMax.y + 1);
		corner.setXY(dLeft, dBottom);
		bottomLeft = unprojectPoint(corner);
		
		corner.setXY(dRight, dBottom);
		bottomRight = unprojectPoint(corner);
		corner.setXY(dRight, dTop);
		topRight = unprojectPoint(corner);
		corner.setXY(dLeft, dTop);
		topLeft = unprojectPoint(corner);
		
		return new GeodesicBoundingBox(new GeoPoint[] { bottomLeft, bottomRight, topRight, topLeft });
	}

}
