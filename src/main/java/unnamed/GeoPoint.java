/*
 * Holds a position as two ints in hundred-thousandths of a degree and does integer and fixed-point
 * geometry on it: flat-earth distances, courses, and moves by a distance along a bearing. Metres
 * along latitude are scaled by getEarthRadius, and metres along longitude by getZoneWidth, which
 * multiplies 1557 by the cosine-like factor getZoomFactor interpolates for this point's own
 * latitude. The no-argument constructor, reset and setToDefault store (18000001, 9000001), one
 * unit past the range isInBounds accepts. moveBy and offsetLongitude change this point and return
 * it, while withLatitudeOffset returns a new point.
 */
package unnamed;

public class GeoPoint {

    /**
     * Degrees times 100000, as formatLatitude places the decimal point before the last five
     * digits; isInBounds accepts -9000000 to 9000000.
     */
    public int latitude;

    /**
     * Degrees times 100000; isInBounds accepts -18000000 to 18000000.
     */
    public int longitude;

    public GeoPoint() {
        super();
        this.longitude = 18000001;
        this.latitude = 9000001;
    }

    /**
     * Longitude comes first here, unlike the field order.
     */
    public GeoPoint(final int longitude, final int latitude) {
        super();
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public GeoPoint(final GeoPoint geoPoint) {
        super();
        this.longitude = geoPoint.longitude;
        this.latitude = geoPoint.latitude;
    }

    public final void setFrom(final GeoPoint geoPoint) {
        longitude = geoPoint.longitude;
        latitude = geoPoint.latitude;
    }

    /**
     * Writes the value with the decimal point before the last five digits, e.g. 1234567 gives
     * "12.34567", 42 gives ".00042" with no leading zero, and -42 gives "-.00042"; returns null if
     * a StringIndexOutOfBoundsException is thrown.
     */
    public String formatLongitude() {
        try {
            String digits;
            String ret;
            int i;
            StringBuffer buffer;

            digits = String.valueOf(longitude);
            ret = "";

            if (longitude >= 0) {
                if (digits.length() > 5) {
                    ret = digits.substring(0, digits.length() - 5);
                    digits = digits.substring(digits.length() - 5);
                } else {
                    buffer = new StringBuffer();

                    for (i = digits.length(); i < 5; i++) {
                        buffer.append('0');
                    }

                    buffer.append(digits);

                    digits = buffer.toString();
                }
            } else {
                // The string of a negative value carries a leading minus, so the split needs more
                // than six characters, e.g. -1234567 gives "-12" and "34567".
                if (digits.length() > 6) {
                    ret = digits.substring(0, digits.length() - 5);
                    digits = digits.substring(digits.length() - 5);
                } else {
                    // The minus is moved into the integer part, and the remaining digits are
                    // left-padded to five, e.g. "-42" becomes "-" and "00042".
                    ret = "-";

                    buffer = new StringBuffer();

                    for (i = digits.length(); i < 6; i++) {
                        buffer.append('0');
                    }

                    buffer.append(digits.substring(1));

                    digits = buffer.toString();
                }
            }

            return new StringBuffer().append(ret).append(".").append(digits).toString();
        } catch (StringIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Same digit handling as formatLongitude, applied to latitude.
     */
    public String formatLatitude() {
        try {
            String digits;
            String ret;
            int i;
            StringBuffer buffer;

            digits = String.valueOf(latitude);
            ret = "";

            if (latitude >= 0) {
                if (digits.length() > 5) {
                    ret = digits.substring(0, digits.length() - 5);
                    digits = digits.substring(digits.length() - 5);
                } else {
                    buffer = new StringBuffer();

                    for (i = digits.length(); i < 5; i++) {
                        buffer.append('0');
                    }

                    buffer.append(digits);

                    digits = buffer.toString();
                }
            } else {
                if (digits.length() > 6) {
                    ret = digits.substring(0, digits.length() - 5);
                    digits = digits.substring(digits.length() - 5);
                } else {
                    ret = "-";

                    buffer = new StringBuffer();

                    for (i = digits.length(); i < 6; i++) {
                        buffer.append('0');
                    }

                    buffer.append(digits.substring(1));

                    digits = buffer.toString();
                }
            }

            return new StringBuffer().append(ret).append(".").append(digits).toString();
        } catch (StringIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Equirectangular distance in metres: each axis delta is turned into metres, using the earth
     * radius for latitude and this point's zone width for longitude, and the two legs are combined
     * with an integer square root. Example: a latitude difference of 100000 (one degree) with
     * equal longitudes gives 6378137 × 17453 × 100000, divided by 10^5 and then 10^6, which is
     * 111318.
     */
    public final int distanceTo(final GeoPoint geoPoint) {
        final int earthRadius = GeoPoint.getEarthRadius();
        final int zoneWidth = getZoneWidth();

        // 17453 / 10^6 approximates pi / 180
        final long temp1 = ((long) earthRadius) * 17453 * (geoPoint.latitude - latitude);
        // Each division rounds half away from zero by adding or subtracting half the divisor
        // first; the total scale of 10^11 is 10^-6 from the pi/180 constant times 10^-5 from the
        // coordinate unit.
        final long temp2 = temp1 > 0 ? temp1 + 50000 : temp1 - 50000;
        final long temp3 = temp2 / 100000;
        final long temp4 = temp3 > 0 ? temp3 + 500000 : temp3 - 500000;
        final long temp5 = temp4 / 1000000;

        // The longitude leg uses this point's zone width, not the other point's.
        final long temp6 = ((long) zoneWidth) * 17453 * (geoPoint.longitude - longitude);
        final long temp7 = temp6 > 0 ? temp6 + 50000 : temp6 - 50000;
        final long temp8 = temp7 / 100000;
        final long temp9 = temp8 > 0 ? temp8 + 500000 : temp8 - 500000;
        final long temp10 = temp9 / 1000000;

        final long sum = temp10 * temp10 + temp5 * temp5;

        return IntSqrt.isqrt(sum);
    }

    /**
     * Same computation as distanceTo, but the target coordinates and the longitude scale are
     * supplied by the caller instead of being taken from a point and this point's latitude.
     */
    public final int distanceToScaled(final int longitude, final int latitude, final int zoneWidth) {
        final int earthRadius = GeoPoint.getEarthRadius();

        // 17453 / 10^6 approximates pi / 180
        final long temp1 = ((long) earthRadius) * 17453 * (latitude -
                this.latitude);
        final long temp2 = temp1 > 0 ? temp1 + 50000 : temp1 - 50000;
        final long temp3 = temp2 / 100000;
        final long temp4 = temp3 > 0 ? temp3 + 500000 : temp3 - 500000;
        final long temp5 = temp4 / 1000000;

        final long temp6 = ((long) zoneWidth) * 17453 * (longitude -
                this.longitude);
        final long temp7 = temp6 > 0 ? temp6 + 50000 : temp6 - 50000;
        final long temp8 = temp7 / 100000;
        final long temp9 = temp8 > 0 ? temp8 + 500000 : temp8 - 500000;
        final long temp10 = temp9 / 1000000;

        final long sum = temp10 * temp10 + temp5 * temp5;

        return IntSqrt.isqrt(sum);
    }

    /**
     * Returns the distance in fixed point, falling back to toFixed(distanceTo(next)) whenever an
     * intermediate value would not fit in an int.
     */
    public final int fixedDistanceTo(final GeoPoint next) {
        final int earthRadius = GeoPoint.getEarthRadius();

        final int fdy = next.latitude - latitude;

        final int zoomFactor = getZoomFactor();

        int k = 1;
        int ik;

        // Scale the longitude delta down so that it fits into fixed point
        do {
            // Finds ik, the smallest power of ten that brings |longitude delta| / ik below
            // 0x7FFFF, so that the delta can be converted to fixed point.
            ik = k;
            k *= 10;
        } while (Math.abs((next.longitude - longitude) / ik) >= 0x7FFFF);

        // A delta that had to be scaled down overflows again when it is scaled back up.
        if (ik > 1) {
            return FixedMath.toFixed(this.distanceTo(next));
        }

        // With ik equal to 1 here, this is the longitude delta in fixed point.
        final int piFdx = FixedMath.multiply(FixedMath.toFixed((next.longitude - longitude) / ik), FixedMath.toFixed(ik));

        // Checks that the product of the zoom factor and the delta stays below Integer.MAX_VALUE
        // before the fixed-point multiply.
        if (Math.abs(((long) zoomFactor) * piFdx) >= (long) Integer.MAX_VALUE) {
            return FixedMath.toFixed(this.distanceTo(next));
        }

        final int fdx = FixedMath.multiply(zoomFactor, piFdx);

        if (Math.abs(((long) fdx) * fdx) >= (long) Integer.MAX_VALUE) {
            return FixedMath.toFixed(this.distanceTo(next));
        }

        // 563 × 31 = 17453, so the chain of divisions that follows (10^5, 10, 10000, then
        // divZfFactor of 10) applies the same R × 17453 / 10^11 scale as distanceTo to the root of
        // the squared deltas.
        final long fp1 = ((long) earthRadius) * 563 * IntSqrt.isqrt(FixedMath.roundToInt(
                FixedMath.multiply(fdx, fdx)) + ((long) fdy) * fdy);
        final long temp1 = fp1 > 0 ? fp1 + 50000 : fp1 - 50000;
        final long temp2 = temp1 / 100000;
        final long temp3 = temp2 > 0 ? temp2 + 5 : temp2 - 5;
        long c = temp3 / 10;

        int divZfFactor = 10;

        // When c is too large for fixed point, one factor of ten is taken out here and the final
        // division by divZfFactor drops to 1, keeping the overall scale unchanged.
        if (Math.abs(c) >= 0x7FFFF) {
            final long rounded = c > 0 ? c + 5 : c - 5;
            c = rounded / 10;
            divZfFactor = 1;
        }

        // Uses a long shift when c is still at or above 0x7FFFF after the rescale.
        final int scaled = c < 0x7FFFF ? FixedMath.divide(FixedMath.toFixed((int) c), FixedMath.toFixed(10000))
                : (int) ((c << 12) / 10000);

        return FixedMath.divide(FixedMath.multiply(scaled, FixedMath.toFixed(31)), FixedMath.toFixed(divZfFactor));
    }

    public final int courseTo(final GeoPoint next) {
        return this.computeCourse(next, this.getZoneWidth());
    }

    /**
     * The course comes from Angle.atan2 with the westward delta (this longitude minus next) as the
     * first argument and the northward delta as the second.
     */
    public final int computeCourse(final GeoPoint next, final int zoneWidth) {
        final int deltaLonAbs = Math.abs(longitude - next.longitude);
        final int deltaLat = next.latitude - latitude;

        // 336 × 6378137 is just under Integer.MAX_VALUE, while 337 × 6378137 exceeds it, so below
        // 336 the deltas can be scaled to metres directly in int arithmetic.
        if (deltaLonAbs < 336 && deltaLat < 336 && deltaLat > -336) {
            return Angle
                    .atan2((longitude - next.longitude) * zoneWidth, deltaLat * GeoPoint
                            .getEarthRadius());
        }

        // Rounds the latitude half away from zero to whole degrees for Angle.cos, e.g. 4550000
        // becomes 46.
        int adjustedLat = latitude;

        if (adjustedLat < 0) {
            adjustedLat -= 50000;
        } else {
            adjustedLat += 50000;
        }

        adjustedLat /= 100000;

        // Both deltas are divided by 4096 to keep the longitude delta within fixed-point range;
        // this keeps their ratio, so the angle stays the same up to truncation.
        if (deltaLonAbs >= 0x7FFFF) {
            return Angle.atan2(FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed((longitude - next
                    .longitude) / 4096), Angle.cos(adjustedLat))), deltaLat / 4096);
        } else {
            return Angle.atan2(FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(longitude - next
                    .longitude), Angle.cos(adjustedLat))), deltaLat);
        }
    }

    public final void reset() {
        this.longitude = 18000001;
        this.latitude = 9000001;
    }

    public final boolean isInBounds() {
        if (latitude > -9000001 && latitude < 9000001 && longitude > -18000001 && longitude < 18000001) {
            return true;
        }
        return false;
    }

    public static int getEarthRadius() {
        return 6378137;
    }

    /**
     * Interpolates the cosine between the whole degree nearest the latitude and its neighbour on
     * the side of the exact value. Example: latitude 4550000 rounds to 46; exactLat is 45.5 in
     * 12-bit fixed point, factor1 is 0.5, the neighbour is 45, and the result is cos 46 + 0.5 ×
     * (cos 45 − cos 46).
     */
    public final int getZoomFactor() {
        int tmpLat = latitude;
        if (tmpLat < 0) {
            tmpLat -= 50000;
        } else {
            tmpLat += 50000;
        }

        tmpLat /= 100000;

        final int ret = FixedMath.toFixed(tmpLat);
        // Exact latitude in degrees, shifted left by 12 bits so that it can be compared with ret.
        final int exactLat = (int) (((long) latitude << 12) / 100000);
        final int factor1 = ret - exactLat;
        final int apply1 = Angle.cos(tmpLat);
        final int apply2 = Angle.cos(exactLat < ret ? tmpLat - 1 : tmpLat + 1);

        // Interpolate between the cosines of the neighbouring whole degrees
        final int high;
        final int low;
        if (apply1 < apply2) {
            high = apply2;
            low = apply1;
        } else {
            high = apply1;
            low = apply2;
        }

        // factor1 is negative for southern latitudes, e.g. -4550000 gives -0.5, so the sign is
        // flipped to keep the step toward the larger cosine.
        return apply1 + FixedMath.multiply(latitude < 0 ? -factor1 : factor1, high - low);
    }

    /**
     * 1557 × 4096 = 6377472, close to getEarthRadius, so with a 12-bit cosine factor this is
     * roughly the radius of this point's parallel in metres.
     */
    public final int getZoneWidth() {
        return 1557 * getZoomFactor();
    }

    /**
     * Each field of ret is written only after that field has been read from p1 and p2, so ret may
     * be one of the inputs.
     */
    public static void max(GeoPoint p1, GeoPoint p2, GeoPoint ret) {
        ret.longitude = (p1.longitude > p2.longitude ? p1 : p2).longitude;
        ret.latitude = (p1.latitude > p2.latitude ? p1 : p2).latitude;
    }

    public static void min(GeoPoint p1, GeoPoint p2, GeoPoint ret) {
        ret.longitude = (p1.longitude < p2.longitude ? p1 : p2).longitude;
        ret.latitude = (p1.latitude < p2.latitude ? p1 : p2).latitude;
    }

    /**
     * Converts a distance in metres to hundred-thousandths of a degree at this latitude and shifts
     * longitude east (add true) or west. Example: 1000 m with a zone width of 6377472 gives 1.8e10
     * / 6377472 ≈ 2822, then 2822 / pi ≈ 898.
     */
    public final GeoPoint offsetLongitude(int offset, boolean add) {
        int delta;

        // Converts a distance to an angle in 1e-5 degrees; 12868 is pi in 12-bit fixed point
        offset = (int) ((offset * 100000L * 180 + getZoneWidth() /
                2) /
                getZoneWidth());

        // Large values skip fixed point and divide by pi as 314159 / 100000 in long arithmetic.
        if (Math.abs(offset) < 0x7FFFF) {
            delta = FixedMath.roundToInt(FixedMath.divide(FixedMath.toFixed(offset), 12868));
        } else {
            delta = (int) (offset * 100000L / 314159);
        }

        longitude += add ? delta : -delta;
        return this;
    }

    /**
     * Splits offset into its parts along the cosine and sine of angle, using their absolute
     * values, so direction comes only from offsetLat and offsetLong; swapAxes exchanges which part
     * goes to which axis.
     */
    public final GeoPoint moveBy(int offset, boolean offsetLat, boolean offsetLong, Angle angle,
                           boolean swapAxes) {
        final int offsetLongFixed;
        final int offsetLatFixedAbs;

        // At or above 0x7FFFF the offset cannot be converted to fixed point, so the product is
        // formed in long and divided by toFixed(1) with rounding.
        if (offset < 0x7FFFF) {
            offsetLongFixed = Math.abs(FixedMath.roundToInt(FixedMath.multiply(angle.cosine(), FixedMath.toFixed(offset))));
            final int offsetLatFixed = FixedMath.multiply(angle.sine(), FixedMath.toFixed(offset));
            offsetLatFixedAbs = Math.abs(FixedMath.roundToInt(offsetLatFixed));
        } else {
            offsetLongFixed = (int) ((Math.abs(((long) angle.cosine()) * offset) + FixedMath.toFixed(1) / 2)
                    / FixedMath.toFixed(1));
            offsetLatFixedAbs = (int) ((Math.abs(((long) angle.sine()) * offset) + FixedMath.toFixed(1) / 2)
                    / FixedMath.toFixed(1));
        }

        final int tmpOLongFixed;
        final int tmpOLatFixed;

        if (swapAxes) {
            tmpOLongFixed = offsetLatFixedAbs;
            tmpOLatFixed = offsetLongFixed;
        } else {
            tmpOLongFixed = offsetLongFixed;
            tmpOLatFixed = offsetLatFixedAbs;
        }

        // Longitude is moved first, so its zone width uses the latitude from before the move.
        this.offsetLongitude(tmpOLongFixed, offsetLong);

        latitude = this.withLatitudeOffset(tmpOLatFixed, offsetLat).latitude;

        return this;
    }

    /**
     * Same conversion as offsetLongitude, but scaled by the earth radius; leaves this point
     * unchanged and returns a new one.
     */
    public final GeoPoint withLatitudeOffset(int offset, boolean add) {
        int delta;

        offset = (int) ((offset * 100000L * 180 + GeoPoint.getEarthRadius() /
                2) /
                GeoPoint.getEarthRadius());

        if (Math.abs(offset) < 0x7FFFF) {
            delta = FixedMath.roundToInt(FixedMath.divide(FixedMath.toFixed(offset), 12868));
        } else {
            delta = (int) (offset * 100000L / 314159);
        }

        return new GeoPoint(longitude, latitude + (add ? delta : -delta));
    }

    public String toString() {
        return new StringBuffer().append("(").append(longitude).append(",").append(latitude)
                .append(
                        ")").toString();
    }

    public final void setToDefault() {
        this.longitude = 18000001;
        this.latitude = 9000001;
    }

    public final void setCoordinates(final int longitude, final int latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * True when both coordinates differ by at most one unit.
     */
    public final boolean isNear(final GeoPoint another) {
        final int longitudeDeltaToAnother = Math.abs(this.longitude - another.longitude);
        if (longitudeDeltaToAnother > 1) {
            return false;
        }

        final int latitudeDeltaToAnother = Math.abs(this.latitude - another.latitude);
        if (latitudeDeltaToAnother > 1) {
            return false;
        }

        return true;
    }
}
