package unnamed;

/**
 * Class for manipulating with angles and point rotation with fixed-point
 * arithmetic.
 */
public final class Angle {
	/**
	 * value of angle in degrees
	 */
	public int degrees;
	/**
	 * Precomputed tables used for faster computation.
	 */
	private static int[] sinTable, cosTable, atanTable;

	public Angle() {
		degrees = 0;
	}

	public Angle(int angle) {
		// The stored degrees are kept in [-180,180] by normalize180.
		degrees = normalize180(angle);
	}

	public Angle(Angle angle) {
		degrees = angle.degrees;
	}

	public Angle(IntPoint p1, IntPoint p2) {
		int dx = p2.x - p1.x;
		int dy = p2.y - p1.y;

		if ((dx == 0) && (dy == 0)) {
			degrees = 0;
		} else {
			// The squares are taken in long so large deltas do not overflow int. dx/d is the
			// fixed-point cosine, whose table angle lies in 0..180; a negative dy mirrors it below
			// the x axis.
			int d = IntSqrt.isqrt((long) dx * (long) dx + (long) dy * (long) dy);
			int angle = cosToIndex(FixedMath.divide(FixedMath.toFixed(dx), FixedMath.toFixed(d)));
			if (dy < 0) {
				angle = 360 - angle;
			}
			degrees = normalize180(angle);
		}
	}

	/**
	 * Loads table of cosines from respective resource.
	 */
	private static void loadCosTable() {
		if (null == cosTable) {
			cosTable = ResourceReader.loadIntArray2("/cosT.txt", " ,\n\r");
		}
	}

	/**
	 * Loads table of sines from respective resource.
	 */
	private static void loadSinTable() {
		if (null == sinTable) {
			sinTable = ResourceReader.loadIntArray2("/sinT.txt", " ,\n\r");
		}
	}

	/**
	 * Loads table of arctangents from respective resource.
	 */
	private static void loadAtanTable() {
		if (null == atanTable) {
			atanTable = ResourceReader.loadIntArray2("/atanT.txt", " ,\n\r");
		}
	}

	/**
	 * Computes cosine for an angle. Returns a fixed-point number.
	 * 
	 * @param angle
	 *            angle to compute cosine
	 * @return fixed-point cosine for given angle
	 */
	public static int cos(int angle) {
		// The tables cover only 0..90 degrees. Other angles are reduced by symmetry, and values
		// outside ±180 are normalized first.
		if ((angle >= 0) && (angle <= 90)) {
			loadCosTable();
			return cosTable[angle];
		} else if ((angle > 90) && (angle <= 180)) {
			return -1 * cos(180 - angle);
		} else if ((angle < 0) && (angle >= -180)) {
			return cos(-angle);
		} else {
			return cos(normalize180(angle));
		}
	}

	/**
	 * Calculates fixed point cosine of angle in degrees.
	 * 
	 * @return fixed point cosine of current angle
	 */
	public final int cosine() {
		return cos(degrees);
	}

	/**
	 * Computes sine for an angle. Returns a fixed-point number.
	 * 
	 * @param angle
	 *            Angle to compute sine
	 * @return fixed-point sine for given angle
	 */
	public static int sin(int angle) {
		if ((angle >= 0) && (angle <= 90)) {
			loadSinTable();
			return sinTable[angle];
		} else if ((angle > 90) && (angle <= 180)) {
			return sin(180 - angle);
		} else if ((angle < 0) && (angle >= -180)) {
			return -sin(-angle);
		} else {
			return sin(normalize180(angle));
		}
	}

	/**
	 * Calculates fixed point sine of current angle in degrees.
	 * 
	 * @return fixed point sine of current angle
	 */
	public final int sine() {
		return sin(degrees);
	}

	/**
	 * Calculates fixed point tangent of given angle in degrees. The result is
	 * signed fixed point number which would be
	 * computed as quotient of fixed point double argument functions sine and
	 * cosine.
	 * 
	 * @param angle
	 *            - angle in degreed to be calculated tangent of
	 * @return tangent of given angle
	 */
	public static int tan(int angle) {
		// Odd multiples of 90 are rejected because their cosine is zero.
		if (((angle % 180) == 90) || ((angle % 180) == -90)) {
			throw new ArithmeticException("Division by 0");
		}

		return FixedMath.divide(sin(angle), cos(angle));
	}

	/**
	 * Gets angle (in degrees) from cosine value
	 * @param c fixed point cosine to get angle from
	 * @return angle which corresponds to given cosine (in degrees)
	 * @throws java.lang.IllegalArgumentException if param is out of bounds [-4096,4096]
	 */
	private static int cosToIndex(int c) throws IllegalArgumentException {

		loadCosTable();

		// Only -4096..4096 is accepted. A negative value is mirrored through 180 degrees.
		if ((c < -4096) || (c > 4096)) {
			throw new IllegalArgumentException("Cosine value must be between -4096 and 4096");
		}

		if (c < 0) {
			return 180 - cosToIndex(-c);
		}
		int k = 0;
		// This relies on cosTable decreasing with the index. It finds the first entry not above c,
		// then picks the closer of it and its predecessor, with ties going to the predecessor.
		while ((k < cosTable.length) && (cosTable[k] > c)) {
			k++;
		}
		if (k == cosTable.length) {
			k--;
		}
		int a = 0;
		int diff = c - cosTable[k];
		if ((k - 1) >= 0) {
			if (diff < (cosTable[k - 1] - c)) {
				a = k;
			} else {
				a = k - 1;
			}
		} else {
			a = k;
		}

		return a;
	}

	/**
	 * Gets angle (in degrees) from sine value
	 * @param c fixed point sine to get angle from
	 * @return angle which corresponds to given sine (in degrees)
	 * @throws java.lang.IllegalArgumentException if param is out of bounds [-4096,4096]
	 */
	public static int sinToIndex(int c) throws IllegalArgumentException {

		loadSinTable();

		if ((c < -4096) || (c > 4096)) {
			throw new IllegalArgumentException("Sine value must be between -4096 and 4096");
		}

		if (c < 0) {
			return -sinToIndex(-c);
		}
		int k = 0;
		// This relies on sinTable increasing with the index. It finds the first entry above c,
		// then picks the closer neighbour, with ties going to the lower index.
		while ((k < sinTable.length) && (sinTable[k] <= c)) {
			k++;
		}
		if (k == sinTable.length) {
			k--;
		}
		int a = 0;
		int diff = sinTable[k] - c;
		if ((k - 1) >= 0) {
			if (diff < (c - sinTable[k - 1])) {
				a = k;
			} else {
				a = k - 1;
			}
		} else {
			a = k;
		}

		return a;
	}

	/**
	 * Computes arctangent (in degrees) of a fixed point value. Very small
	 * values give 0, small values are approximated by series, middle values
	 * are read from the table and large values are derived from 90 degrees.
	 * 
	 * @param x fixed point tangent value
	 * @return arctangent of given value in degrees
	 */
	private static int atanOf(int x) {
		loadAtanTable();

		// Ranges, in fixed-point tangent: below 32 gives 0; below 1228 a linear term; below 2252
		// the series x - x^3/3; above toFixed(120) gives 90; above 13557 gives 90 minus the
		// reciprocal term; the rest uses the table.
		if (x < 0) { //we need to compute in 1st quadrant
			return -atanOf(-x);
		} else if (x < 32) {
			return 0;
		} else if (x < 1228) {
			int v = 	FixedMath.multiply(	x, 				234684);
			v = FixedMath.roundToInt(v);
			return v;
		} else if (x < 2252) {
			int v = 	FixedMath.multiply( 					x - 								FixedMath.divide(FixedMath.multiply(FixedMath.multiply(x, x), x), FixedMath.toFixed(3)), 		234684);
			v = FixedMath.roundToInt(v);
			return v;
		} else if (x > FixedMath.toFixed(120)) { //arctan is 90
			int v = 	90;
			return v;
		} else if (x > 13557) {
			int v = 	FixedMath.roundToInt(		FixedMath.toFixed(90) -	FixedMath.divide(	234684, x));
			return v;
		} else { //table based stuff
			// The table index is 100 times (x - 2252), rounded. An index outside the table throws.
			int xx = FixedMath.multiply(FixedMath.toFixed(100), x) - FixedMath.multiply(FixedMath.toFixed(100), 2252);
			int spr = FixedMath.roundToInt(xx);
			if (spr < 0 || spr >= atanTable.length) {
				throw new IndexOutOfBoundsException("Wrong rule of three (from [2252;13557] to [0;277])");
			}
			int v = FixedMath.roundToInt(atanTable[spr]);
			return v;
		}
	}
	/**
	 * Computes arctan in fixed point format four-quadrangle depending on position
	 * 
	 * @param y Y screen coordinate of the point
	 * @param x X screen coordinate of the point
	 * @return angle of given point in degrees
	 */
	public static int atan2(int y, int x) {

		//axis cases
		if (x == 0) {
			// On the y axis the result is ±90, and 0 at the origin.
			if (y < 0) {
				return -90;
			} else if (y > 0) {
				return 90;
			} else { //y, x == 0, 0
				return 0;
			}
		}

		long num;
		int denom, fixedNum;
		boolean swap;
		
		// When |x| > |y|, the ratio is taken as x/y and the angle is derived from 90 degrees.
		// Otherwise the ratio is y/x.
		if (Math.abs(x) > Math.abs(y)) { //swap if |x| is bigger than |y|
			swap = true;
			if(y == 0){
				if(x < 0){
					return 180;
				}
				return 0;	
			}
			//scaling down with keeping ratio
			if(Math.abs(x) < 524287 && Math.abs(y) < 524287){
				fixedNum = FixedMath.toFixed(x);
				denom = y;
			}else{
				int dd = 10000;
				long d = (long)x * 10000;
				num = d / y;
				while(Math.abs(num) >= 524287L){
					num /= 10;
					dd /= 10;
				}
				denom = dd;
				fixedNum = FixedMath.toFixed((int) num);
			}
		}else{
			swap = false;
			if(Math.abs(y) < 524287 && Math.abs(x) < 524287){
				fixedNum = FixedMath.toFixed(y);
				denom = x;
			}else{
				int dd = 10000;
				long d = (long)y * 10000;
				num = d / x;
				while(Math.abs(num) >= 524287L){
					num /= 10;
					dd /= 10;
				}
				fixedNum = FixedMath.toFixed((int) num);
				denom = dd;
			}
		}

		int divRes = FixedMath.divide(fixedNum, FixedMath.toFixed(denom));

		// The result is shifted by ±180 for negative x so that it lands in the correct quadrant.
		if (x < 0) {
			if (y < 0) {
				if (swap) {
					return 90 - atanOf(divRes) - 180;
				} else {
					return atanOf(divRes) - 180;
				}
			} else {
				if (swap) {
					return -90 - atanOf(divRes) + 180;
				} else {
					return atanOf(divRes) + 180;
				}	
			}		
		} else {
			if (swap) {
				if (divRes < 0) {
					return -90 - atanOf(divRes);
				} else {
					return 90 - atanOf(divRes);
				}
			} else {
				return atanOf(divRes);
			}
		}
	}

	/**
	 * Projects current angle on point with pitagorean theorem and returns it as
	 * IntPoint. Angle is placed on y-axis rotated
	 * by calling instance.
	 *
	 * @param x component of the point to be projected on
	 * @param y compenent of the point to be projected on
	 * @return IntPoint w/ center in [0,0]
	 */
	public final IntPoint projectPoint(final int x, final int y) {

		//direction
		int sn = sine();
		int cs = cosine();

		int dotLen = IntSqrt.isqrt((long)x * (long)x - (long)y * (long)y);

		int dotLenDiv = 1;
		//scale down so it fits into fixed point
		while (dotLen / dotLenDiv >= 524287) {
			dotLenDiv *= 10;
		}
		
		dotLen = FixedMath.toFixed(dotLen / dotLenDiv);

		int getX = FixedMath.multiply(FixedMath.multiply(cs, dotLen), FixedMath.toFixed(dotLenDiv));
		int getY = FixedMath.multiply(FixedMath.toFixed(y), sn);
		getX += -getY;

		int d = (cosine() == 0) ? (FixedMath.multiply(FixedMath.multiply(sn, dotLen), FixedMath.toFixed(dotLenDiv))) : (FixedMath.divide(FixedMath.multiply(sn, getX) + FixedMath.toFixed(y), cs));

		return new IntPoint(FixedMath.roundToInt(getX), FixedMath.roundToInt(d));
	}

	/**
	 * returns the coordinates of the intersection of 2 lines defined by 2 points and an angle
	 * @param a1, other Angle
	 * @param x, x screen coord
	 * @param y, y screen coord
	 * @return IntPoint projction
	 */
	public final IntPoint intersectionWith(final Angle a1, final int x, final int y) {
		int abs = sin(normalize180(a1.degrees - this.degrees));
		
		// Parallel angles, where the sine of the difference is 0, return the origin point.
		if (abs == 0) {
			return new IntPoint(); 
		}
		
		int a1c = a1.cosine();
		int ac = this.cosine();
		int a1s = a1.sine();
		int as = this.sine();
		int resX = (FixedMath.multiply(FixedMath.toFixed(x), a1c) - FixedMath.multiply(FixedMath.toFixed(y), ac));
		
		resX = FixedMath.divide(resX, abs);
		resX = FixedMath.roundToInt(resX);
		int resY = (FixedMath.multiply(FixedMath.toFixed(x), a1s) - FixedMath.multiply(FixedMath.toFixed(y), as));
		
		resY = FixedMath.divide(resY, abs);
		resY = FixedMath.roundToInt(resY);
		
		return new IntPoint(resX, resY);
	}


	/**
	 * Normalizes degrees of this Angle into interval [0;360).
	 *
	 * @return normalized degrees [0;360)
	 */
	public final int normalized() {
		return normalize360(degrees);
	}

	public static int normalize360(final int angle) {
		// This expects angle >= -360. For example -90 gives 270.
		return (angle + 360) % 360;
	}

	/**
	 * Returns normalized degrees within <-180; 180> from.
	 *
	 * @param degrees degrees to be normalized [-180,180]
	 * @return normalized degrees
	 */
	public static int normalize180(final int degrees) {
		// Java's % keeps the dividend's sign. For example -190 stays -190 and then becomes 170;
		// both 180 and -180 are returned unchanged.
		int a = degrees % 360;
		if (a > 180) {
			return a - 360;
		} else if (a < -180) {
			return a + 360;
		} else {
			return a;
		}
	}

	/**
	 * Returns IntPoint rotated by this angle.
	 * @param x	IntPoint.x param
	 * @param y	IntPoint.y param
	 * @return	newly created transformed Cartesian point
	 */
	public final IntPoint rotatePoint(final int x, final int y) {
		int sn = sine();
		int cs = cosine();

		int gx = FixedMath.toFixed(x);
		int gy = FixedMath.toFixed(y);

		int d = FixedMath.multiply(gx, cs) - FixedMath.multiply(gy, sn);
		int getY = FixedMath.multiply(gx, sn) + FixedMath.multiply(gy, cs);

		return new IntPoint(FixedMath.roundToInt(d), FixedMath.roundToInt(getY));
	}

	/**
	 * Sets this instance to appropriate Angle.
	 * @param angle angle that is instance becoming.
	 * @param negative if true the negated angle is set
	 */
	private void setAngle(int angle, boolean negative) {

		if (negative) {
			angle = -angle;
		}

		degrees = normalize180(angle);
	}

	/**
	 * Sets instance to given degrees.
	 * @param degrees desired ((+) or (-)) angle in degrees
	 */
	public final void setDegrees(int degrees) {
		setAngle(degrees, false);
	}

	/**
	 * Sets instace to MAX if param is null
	 * , otherwise sets degrees of parameter.
	 *
	 * @param angle to be set in (+) (-) format
	 */
	public final void set(Angle angle) {
		// null stores Integer.MAX_VALUE without normalizing it.
		degrees = (angle != null) ? (angle.degrees) : (Integer.MAX_VALUE);
	}

	/**
	 * Gets instance degrees, optionally negated.
	 *
	 * @param negative if true the negated degrees are returned
	 * @return degrees of this angle
	 */
	public final int getDegrees(boolean negative) {
		return (negative) ? (-degrees) : (degrees);
	}

	/**
	 * Get the angle as fixed point radians.
	 * @return instance degrees as fixed point radians
	 */
	public final int toRadiansScaled() {
		int i = FixedMath.toFixed(degrees);
		int r = FixedMath.multiply(i, 71489);
		r = FixedMath.divide(r, FixedMath.toFixed(1000));

		return r;
	}

	/**
	 * Converts the angle to radians in string decimal format.
	 *
	 * @return String angle in radians
	 */
	public final String toDecimalString() {
		// The product is in long. Dividing by 180 gives radians scaled by 10^14; for example 90
		// gives 157079632679489, printed as "1.57079632679489". The integer part is zero for
		// magnitudes under about 57 degrees. For example 30 gives 52359877559829, printed as
		// "0.52359877559829". Only one integer digit is split off.
		long getMultAngleBy30TN = degrees * 314159265358979L;
		long getMultAngleByTN = degrees * 314159265358979L;

		boolean negativeAngle = (getMultAngleBy30TN / 180L) < 0;
		boolean beforeDecimalPointTrue = (getMultAngleByTN / 18000000000000000L) == 0;
		String strAngle = String.valueOf(Math.abs(getMultAngleBy30TN / 180L));
		String angle = "";

		if (negativeAngle) {
			angle += "-";
		}
		if (beforeDecimalPointTrue) {
			angle += "0";
			// value is scaled by 10^14, pad leading zeros of the fraction
			while (strAngle.length() < 14) {
				strAngle = "0" + strAngle;
			}
		} else {
			angle += "";
			angle += strAngle.charAt(0);
			strAngle = strAngle.substring(1);
		}

		angle += ".";
		angle += strAngle;

		return angle;
	}

	/**
	 * Get a radians string from degrees.
	 *
	 * @param degrees to be converted to radians
	 * @return String representing angle in radians
	 */
	public static String formatDegrees(int degrees) {
		// This uses the same scaling as toDecimalString, applied to the argument instead of the
		// instance.
		long getMultAngleBy30TN = degrees * 314159265358979L;
		long getMultAngleByTN = degrees * 314159265358979L;
		boolean negativeAngle = (getMultAngleBy30TN / 180L) < 0;
		boolean beforeDecimalPointTrue = (getMultAngleByTN / 18000000000000000L) == 0;
		String strDegrees = String.valueOf(Math.abs(getMultAngleBy30TN / 180L));
		String strFormattedDegrees = "";

		if (negativeAngle) { // negative angle
			strFormattedDegrees += "-";
		}
		if (beforeDecimalPointTrue) { // 0.xxx rads
			strFormattedDegrees += "0";
			// value is scaled by 10^14, pad leading zeros of the fraction
			while (strDegrees.length() < 14) {
				strDegrees = "0" + strDegrees;
			}
		} else { // x.xxx rads
			strFormattedDegrees += "";
			strFormattedDegrees += strDegrees.charAt(0);
			strDegrees = strDegrees.substring(1);
		}

		strFormattedDegrees += ".";
		strFormattedDegrees += strDegrees;

		return strFormattedDegrees;
	}

	/**
	 * Adds appropriate Angle to supplied one. Returns a NEW Angle instance,
	 * negative angle represents the opposite.
	 *
	 * @param angle desired adding angle
	 * @return added angle as new Angle instance
	 */
	public final Angle plus(Angle angle) {
		// The sum is normalized by the constructor into [-180,180].
		return new Angle(degrees + angle.degrees);
	}

	/**
	 * Subtracts appropriate Angle to supplied one. Returns nothing, rather
	 * modifies existing instance.
	 *
	 * @param angle desired subtraction angle
	 */
	public final void minus(Angle angle) {
		degrees = normalize180(degrees - angle.degrees);
	}

	/**
	 * Assigns supplied angle. Modifies existing instance and returns nothing.
	 *
	 * @param angle to be assigned to this instance
	 */
	public final void assign(Angle angle) {
		degrees = angle.degrees;
	}

	/**
	 * Calculates average angle from input angles
	 * @param a1 fist angle to make an average angle
	 * @param a2 second angle to make an average angle
	 * @return arithmetic average angle computed from given a1,a2 angles
	 */
	public static int averageAngle(int a1, int a2) {
		// The difference is brought into (-180,180] so that the average takes the short way round.
		// For example 170 and -170 give diff -20 and a result of 180.
		int diff = a1 - a2;
		while (diff <= -180) {
			diff += 360;
		}
		while (diff > 180) {
			diff -= 360;
		}

		return normalize180(a1 - (diff / 2));
	}

	/**
	 * Returns textwise information about angle. This mainly used for debugging
	 * purposes.
	 *
	 * @return all the textwise information as angle name and the angle value in
	 *         degrees as String
	 */
	public final String toString() {
		return "Angle(" + degrees + ")";
	}
}
