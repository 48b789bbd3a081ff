package unnamed;

/**
 * One NMEA sentence, kept as written and split in place into its comma-separated fields. Field 0
 * is the type with its '$' (for example "$GPRMC"); the "*hh" checksum is cut from the last field,
 * and empty fields, trailing ones included, are counted. The read methods convert one field and
 * return a neutral value when it is empty or malformed.
 */
public final class OutputBuffer {

    /**
     * A line over 256 chars after its terminators are cut, or with more than 128 fields, is
     * rejected by write and leaves the buffer empty.
     */
    private char[] chars = new char[256];
    private int length = 0;
    /**
     * Field k runs from starts[k] up to, not including, ends[k].
     */
    private int[] starts = new int[128];
    private int[] ends = new int[128];
    private int count = 0;
    /**
     * Index of the '*' that opens the checksum, or -1 without one.
     */
    private int checksumAt = -1;

    /**
     * Set by write when it received a complete sentence ('$', a type and a line end).
     */
    public boolean done = false;
    /**
     * True while the buffer holds a sentence; clear drops it.
     */
    public boolean valid = false;
    /**
     * Set by readInt and readDecimal: false when the field was empty or not a number.
     */
    public boolean parsed = false;

    public OutputBuffer() {
    }

    /**
     * Takes one whole line, from its '$' to its terminator ('\r', '\n' or '\0'), and splits it. A
     * line that does not start with '$' or is too long leaves the buffer empty with done false.
     */
    public final void write(char[] line, int offset, int len) {
        clear();
        // Trailing terminators are cut first, so "...*hh\r\n" ends at the checksum digits.
        while (len > 0 && (line[offset + len - 1] == '\r' || line[offset + len - 1] == '\n'
                || line[offset + len - 1] == '\0')) {
            len--;
        }
        // The shortest accepted line is '$' and one more char.
        if (len < 2 || len > chars.length || line[offset] != '$') {
            return;
        }
        System.arraycopy(line, offset, chars, 0, len);
        length = len;
        int start = 0;
        // Running to i == length closes the last field, so "$GPGSA,A," gives three fields, the
        // last one empty.
        for (int i = 0; i <= length; ++i) {
            // Only the first '*' ends a field, and the break leaves the checksum out of the
            // fields.
            if (i == length || chars[i] == ',' || (chars[i] == '*' && checksumAt < 0)) {
                if (count == starts.length) {
                    // With no room for another field the whole sentence is dropped and done stays
                    // false.
                    clear();
                    return;
                }
                starts[count] = start;
                ends[count] = i;
                count++;
                start = i + 1;
                if (i < length && chars[i] == '*') {
                    checksumAt = i;
                    break;
                }
            }
        }
        // Both flags are set only for a line that was split in full.
        done = true;
        valid = true;
    }

    public final void clear() {
        length = 0;
        count = 0;
        checksumAt = -1;
        done = false;
        valid = false;
    }

    public final void copyFrom(OutputBuffer other) {
        // Only the used parts of the arrays are copied; parsed is left as it was.
        System.arraycopy(other.chars, 0, chars, 0, other.length);
        System.arraycopy(other.starts, 0, starts, 0, other.count);
        System.arraycopy(other.ends, 0, ends, 0, other.count);
        length = other.length;
        count = other.count;
        checksumAt = other.checksumAt;
        done = other.done;
        valid = other.valid;
    }

    public final boolean isType(String type) {
        // Field 0 keeps its '$', so type must include it, as in "$GPRMC".
        if (count == 0 || ends[0] - starts[0] != type.length()) {
            return false;
        }
        for (int i = 0; i < type.length(); ++i) {
            if (chars[starts[0] + i] != type.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the field as it was sent, "" when empty and null past the last field.
     */
    public final String getField(int index) {
        if (index < 0 || index >= count) {
            return null;
        }
        return new String(chars, starts[index], ends[index] - starts[index]);
    }

    public final int fieldCount() {
        return count;
    }

    /**
     * True when a '*' is followed by two hexadecimal digits.
     */
    public final boolean hasChecksum() {
        // length - checksumAt >= 3 makes sure both hex digits are inside the line.
        return checksumAt >= 0 && length - checksumAt >= 3 && hexValue(chars[checksumAt + 1]) >= 0
                && hexValue(chars[checksumAt + 2]) >= 0;
    }

    /**
     * Compares the XOR of every char between '$' and '*' with the sent checksum.
     */
    public final boolean checksumValid() {
        if (!hasChecksum()) {
            return false;
        }
        int sum = 0;
        // Starts at 1 to leave the '$' out; the '*' and what follows are not summed.
        for (int i = 1; i < checksumAt; ++i) {
            sum ^= chars[i];
        }
        return sum == hexValue(chars[checksumAt + 1]) * 16 + hexValue(chars[checksumAt + 2]);
    }

    /**
     * Reads "hhmmss" with any fraction of a second ignored, as seconds of the day; -1 when the
     * field is empty or not a time.
     */
    public final int readTime(int index) {
        if (index < 0 || index >= count || ends[index] - starts[index] < 6) {
            return -1;
        }
        int p = starts[index];
        int value = 0;
        for (int i = 0; i < 6; ++i) {
            char c = chars[p + i];
            if (c < '0' || c > '9') {
                return -1;
            }
            value = value * 10 + (c - '0');
        }
        // Example: "123519.00" gives 12*3600 + 35*60 + 19 = 45319. A seventh char other than '.'
        // makes the field invalid.
        if (ends[index] - starts[index] > 6 && chars[p + 6] != '.') {
            return -1;
        }
        int hours = value / 10000;
        int minutes = value / 100 % 100;
        int seconds = value % 100;
        // Second 60 is accepted, for a leap second.
        if (hours > 23 || minutes > 59 || seconds > 60) {
            return -1;
        }
        return hours * 3600 + minutes * 60 + seconds;
    }

    /**
     * The first char of the field, '\0' when it is empty or missing.
     */
    public final char readChar(int index) {
        if (index < 0 || index >= count || ends[index] == starts[index]) {
            return '\0';
        }
        return chars[starts[index]];
    }

    /**
     * Reads a "dddmm.mmmm" longitude and a "ddmm.mmmm" latitude with their hemisphere letters into
     * out, in 1e-5 degrees. On any bad field out is reset, so it fails isInBounds.
     */
    public final void readPosition(int lonField, int lonHemField, int latField, int latHemField, GeoPoint out) {
        int longitude = readCoordinate(lonField, 180);
        int latitude = readCoordinate(latField, 90);
        char lonHem = readChar(lonHemField);
        char latHem = readChar(latHemField);
        // Hemisphere letters must be upper case; a missing letter reads as '\0' and fails too.
        if (longitude < 0 || latitude < 0 || (lonHem != 'E' && lonHem != 'W')
                || (latHem != 'N' && latHem != 'S')) {
            out.reset();
            return;
        }
        // 'W' and 'S' give negative values: "01131.000" with 'W' becomes -1151667.
        out.longitude = lonHem == 'W' ? -longitude : longitude;
        out.latitude = latHem == 'S' ? -latitude : latitude;
    }

    /**
     * The integer part of the field ("022.4" gives 22, "-3.5" gives -3); parsed tells whether it
     * was a number.
     */
    public final int readInt(int index) {
        long fixed = readNumber(index, 1);
        return (int) fixed;
    }

    /**
     * The field as a fixed-point number with 12 fraction bits ("0.9" gives 3686).
     */
    public final int readDecimal(int index) {
        // Another example: "-1.5" gives -6144.
        return (int) readNumber(index, 4096);
    }

    /**
     * Parses an optionally signed decimal number and returns it times scale, truncated toward
     * zero. Sets parsed.
     */
    private long readNumber(int index, int scale) {
        parsed = false;
        if (index < 0 || index >= count) {
            return 0;
        }
        int p = starts[index];
        int end = ends[index];
        boolean negative = false;
        if (p < end && (chars[p] == '-' || chars[p] == '+')) {
            negative = chars[p] == '-';
            p++;
        }
        long whole = 0;
        long fraction = 0;
        long divisor = 1;
        int digits = 0;
        boolean inFraction = false;
        for (; p < end; ++p) {
            char c = chars[p];
            if (c == '.' && !inFraction) {
                inFraction = true;
            } else if (c >= '0' && c <= '9') {
                digits++;
                if (!inFraction) {
                    whole = whole * 10 + (c - '0');
                } else if (divisor < 100000000L) {
                    fraction = fraction * 10 + (c - '0');
                    divisor *= 10;
                }
                // Checked on every digit so whole * scale fits an int; too large a value gives 0
                // with parsed false.
                if (whole > Integer.MAX_VALUE / scale) {
                    return 0;
                }
            } else {
                // Any other char, a second '.' or a sign after the first char included, fails the
                // field.
                return 0;
            }
        }
        // "-", "." or an empty field has no digits and fails.
        if (digits == 0) {
            return 0;
        }
        parsed = true;
        // fraction stays below divisor, so fraction * scale fits a long; the sign is applied after
        // truncating, which truncates toward zero.
        long value = whole * scale + fraction * scale / divisor;
        return negative ? -value : value;
    }

    /**
     * Reads degrees and minutes ("4807.038" is 48 degrees 7.038 minutes) as 1e-5 degrees, rounded;
     * -1 when the field is bad or above maxDegrees.
     */
    private int readCoordinate(int index, int maxDegrees) {
        if (index < 0 || index >= count) {
            return -1;
        }
        int p = starts[index];
        int end = ends[index];
        long whole = 0;
        int digits = 0;
        for (; p < end && chars[p] != '.'; ++p) {
            char c = chars[p];
            // At most five digits before the point, as in dddmm.
            if (c < '0' || c > '9' || ++digits > 5) {
                return -1;
            }
            whole = whole * 10 + (c - '0');
        }
        // Fewer than three digits leave no room for degrees before the two minute digits.
        if (digits < 3) {
            return -1;
        }
        // Fraction of a minute in 1e-5 minutes: extra digits are dropped, missing ones count as 0.
        long fraction = 0;
        int fractionDigits = 0;
        if (p < end) {
            for (p++; p < end; ++p) {
                char c = chars[p];
                if (c < '0' || c > '9') {
                    return -1;
                }
                if (fractionDigits < 5) {
                    fraction = fraction * 10 + (c - '0');
                    fractionDigits++;
                }
            }
        }
        for (; fractionDigits < 5; ++fractionDigits) {
            fraction *= 10;
        }
        long degrees = whole / 100;
        long minutes = whole % 100;
        if (minutes > 59 || degrees > maxDegrees) {
            return -1;
        }
        // Example: "4807.038" has whole 4807 and fraction 3800, so 4800000 + ((700000 + 3800) * 10
        // / 60 + 5) / 10 = 4811730; the *10 and +5 round to the nearest unit.
        long value = degrees * 100000 + ((minutes * 100000 + fraction) * 10 / 60 + 5) / 10;
        // Rejects values such as the maximum degrees plus some minutes.
        if (value > maxDegrees * 100000L) {
            return -1;
        }
        return (int) value;
    }

    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        return -1;
    }
}
