/*
 * Signed fixed-point arithmetic with 12 fraction bits, so 4096 is 1.0 and 2048 is 0.5. toFixed and
 * the two rounding helpers convert between plain ints and this form. multiply and divide take both
 * operands in fixed point and pre-shift large magnitudes before forming their products. hypot
 * takes two plain ints and answers in fixed point, reading the table for small pairs and falling
 * back to a square root and a divide otherwise.
 */
package unnamed;

public final class FixedMath {
    public static int toFixed(final int v) {
        // 2147483647 >> 12 is 524287, so inputs must lie strictly between -524287 and 524287;
        // toFixed(3) gives 12288.
        if (Math.abs(v) >= 2147483647 >> 12) {
            throw new IllegalArgumentException("Given integer is out of range");
        }
        return v << 12;
    }

    public static int roundToInt(final int n) {
        // Halves round away from zero: 6144 (1.5) gives 2, -6144 (-1.5) gives -4097 >> 12 = -2,
        // and -2047 gives 0.
        return ((n >= 0) ? (n + 2048) : (n + 2047)) >> 12;
    }

    public static int truncate(final int n) {
        // The arithmetic shift floors, so negative fractions move toward minus infinity: -2048
        // (-0.5) gives -1.
        return n >> 12;
    }

    public static int divide(int n1, int n2) {
        // A zero on either side, including a zero divisor, yields 0 instead of throwing.
        if (n2 != 0 && n1 != 0) {
            if (n2 == 4096) {
                return n1;
            }
            // A whole-number divisor lets plain int division by its integer part do the work,
            // truncating toward zero: 8192 / 8192 becomes 8192 / 2 = 4096.
            if ((n2 & 0xFFF) == 0x0) {
                return n1 / (n2 >> 12);
            }
            boolean b = false;
            if (n1 < 0) {
                n1 = -n1;
                b = true;
            }
            if (n2 < 0) {
                n2 = -n2;
                b = !b;
            }
            int n3 = 0;
            // n3 grows with the dividend and moves scaling from the dividend's left shift to the
            // divisor's right shift, keeping the total at 12 bits.
            if (n1 > 413695) {
                n3 = 3;
            }
            if (n1 > 4100095) {
                n3 = 4;
            }
            if (n1 > 8257535) {
                n3 = 6;
            }
            if (n1 > 32833535) {
                n3 = 8;
            }
            if (n1 > 132120575) {
                n3 = 10;
            }
            if (n3 > 0) {
                // 2 << (n3 - 1) equals 2^n3; adding it to both operands keeps n2 >> n3 at least 1,
                // so the division below is never by zero.
                final int n4 = 2 << n3 - 1;
                n1 += n4;
                n2 += n4;
            }
            // Example with n3 = 0: divide(6144, 2048), 1.5 / 0.5, is (6144 << 12) / 2048 = 12288,
            // which is 3.0.
            final int n5 = (n1 << 12 - n3) / (n2 >> n3);
            if (b) {
                return -n5;
            }
            return n5;
        }
        else {
            return 0;
        }
    }

    public static int multiply(int n, int n2) {
        if (n2 == 0 || n == 0) {
            return 0;
        }
        // A factor with no fraction bits multiplies directly by its integer part; the shift is
        // exact for negatives too, since the low 12 bits are zero.
        if ((n & 0xFFF) == 0x0) {
            return (n >> 12) * n2;
        }
        if ((n2 & 0xFFF) == 0x0) {
            return n * (n2 >> 12);
        }
        boolean b = false;
        if ((n < 0 && n2 > 0) || (n > 0 && n2 < 0)) {
            b = true;
        }
        if (n < 0) {
            n = -n;
        }
        if (n2 < 0) {
            n2 = -n2;
        }
        // When either magnitude is large, both are shifted down by n3 in the cross terms so the
        // partial products fit; 2^n3 is added to each first.
        int n3 = 0;
        if (n > 413695 || n2 > 413695) {
            n3 = 2;
        }
        if (n > 4100095 || n2 > 4100095) {
            n3 = 4;
        }
        if (n > 41025535 || n2 > 41025535) {
            n3 = 6;
        }
        if (n3 > 0) {
            final int n4 = 2 << n3 - 1;
            n += n4;
            n2 += n4;
        }
        // The product is built from integer and fraction halves: hi*hi shifted back up, lo*lo
        // shifted down, and two hi*lo cross terms whose shifts net to 12 bits. For 1.5 * 2.5 that
        // is 8192 + 1024 + 2048 + 4096 = 15360, which is 3.75.
        final int n6 = ((n >> 12) * (n2 >> 12)) << 12;
        final int n7 = ((n & 0xFFF) * (n2 & 0xFFF)) >> 12;
        final int n8 = (n & 0xFFFFF000) >> n3;
        final int n9 = (n2 & 0xFFF) >> n3;
        final int n10 = (n8 * n9) >> 12 - (n3 << 1);
        final int n11 = (n & 0xFFF) >> n3;
        final int n12 = (n2 & 0xFFFFF000) >> n3;
        final int n5 = n6 + (n7 + n10 + ((n11 * n12) >> 12 - (n3 << 1)));
        // A sum that wrapped negative is reported as overflow before the sign is reapplied.
        if (n5 < 0) {
            throw new ArithmeticException("Overflow");
        }
        return b ? -n5 : n5;
    }

    // Returns 1 / sqrt(n^2 + m^2) in fixed point.
    public static int hypot(int n, int m) {
        if (n < 0) {
            n = -n;
        }
        if (m < 0) {
            m = -m;
        }
        if (n + m == 1) {
            return 4096;
        }
        int n2;
        int n3;
        // n2 becomes the smaller magnitude and n3 the larger, which the triangular table index
        // below relies on.
        if (n > m) {
            n2 = m;
            n3 = n;
        }
        else {
            n3 = m;
            n2 = n;
        }
        // Both inputs zero gives 0 rather than a division by zero.
        if (n3 == 0) {
            return 0;
        }
        // The squares are summed in long so large inputs cannot overflow int before IntSqrt.isqrt
        // sees them.
        final int root = IntSqrt.isqrt(n2 * (long)n2 + n3 * (long)n3);
        if (n2 >= FixedMath.hypotTable.length) {
            // A root below 524287 passes toFixed's range check; larger roots skip toFixed, and the
            // outer divide by 4096 returns its first argument through the n2 == 4096 fast path.
            if (root < 524287) {
                return divide(4096, toFixed(root));
            }
            return divide(divide(4096, root), 4096);
        }
        else {
            final int index;
            // Row n3 starts at n3*(n3+1)/2 and holds entries for n2 from 0 to n3, so (1,2) maps to
            // 1 + 3 = 4; the product is checked in long first.
            if (n3 * (n3 + 1L) < 2147483647L) {
                index = n2 + ((n3 * (n3 + 1)) >> 1);
            }
            else if ((n3 >> 1) * (n3 + 1L) < 2147483647L) {
                index = n2 + (n3 >> 1) * (n3 + 1);
            }
            else {
                return 1;
            }
            if (index >= FixedMath.hypotTable.length) {
                if (root < 524287) {
                    return divide(4096, toFixed(root));
                }
                return divide(divide(4096, root), 4096);
            }
            else {
                return FixedMath.hypotTable[index];
            }
        }
    }

    /**
     * Filled once in the static initializer; hypot reads it in triangular rows and returns its
     * entries as fixed-point results.
     */
    public static final int[] hypotTable;

    static {
        hypotTable = new int[] { 0, 4096, 2896, 2048, 1831, 1448, 1365, 1295, 1136, 965, 1024, 993, 915, 819, 724,
                819, 803, 760, 702, 639, 579, 682, 673, 647, 610, 568, 524, 482, 585, 579, 562, 537, 508, 476, 444, 413,
                512, 508, 496, 479, 457, 434, 409, 385, 362, 455, 452, 444, 431, 415, 397, 378, 359, 340, 321, 409, 407,
                401, 392, 380, 366, 351, 335, 319, 304, 289, 372, 370, 366, 359, 349, 338, 326, 314, 301, 288, 275, 263,
                341, 340, 336, 331, 323, 315, 305, 294, 284, 273, 262, 251, 241, 315, 314, 311, 307, 301, 294, 286, 277,
                268, 259, 249, 240, 231, 222, 292, 291, 289, 286, 281, 275, 268, 261, 254, 246, 238, 230, 222, 214, 206,
                273, 272, 270, 267, 263, 259, 253, 247, 240, 234, 227, 220, 213, 206, 199, 193, 256, 255, 254, 251, 248,
                244, 239, 234, 228, 223, 217, 210, 204, 198, 192, 186, 181, 240, 240, 239, 237, 234, 231, 227, 222, 218,
                212, 207, 202, 196, 191, 185, 180, 175, 170, 227, 227, 226, 224, 222, 219, 215, 212, 207, 203, 198, 194,
                189, 184, 179, 174, 170, 165, 160, 215, 215, 214, 212, 210, 208, 205, 202, 198, 194, 190, 186, 182, 177,
                173, 169, 164, 160, 156, 152, 204, 204, 203, 202, 200, 198, 196, 193, 190, 186, 183, 179, 175, 171, 167,
                163, 159, 156, 152, 148, 144, 195, 194, 194, 193, 191, 189, 187, 185, 182, 179, 176, 172, 169, 165, 162,
                158, 155, 151, 148, 144, 141, 137, 186, 185, 185, 184, 183, 181, 179, 177, 174, 172, 169, 166, 163, 160,
                157, 153, 150, 147, 144, 140, 137, 134, 131, 178, 177, 177, 176, 175, 174, 172, 170, 168, 165, 163, 160,
                157, 155, 152, 149, 146, 143, 140, 137, 134, 131, 128, 125, 170, 170, 170, 169, 168, 167, 165, 163, 161,
                159, 157, 155, 152, 150, 147, 144, 142, 139, 136, 133, 131, 128, 125, 123, 120, 163, 163, 163, 162, 161,
                160, 159, 157, 156, 154, 152, 149, 147, 145, 142, 140, 137, 135, 132, 130, 127, 125, 122, 120, 118, 115,
                157, 157, 157, 156, 155, 154, 153, 152, 150, 148, 147, 145, 143, 140, 138, 136, 134, 131, 129, 127, 124,
                122, 120, 117, 115, 113, 111, 151, 151, 151, 150, 150, 149, 148, 146, 145, 143, 142, 140, 138, 136, 134,
                132, 130, 128, 126, 124, 121, 119, 117, 115, 113, 111, 109, 107, 146, 146, 145, 145, 144, 144, 143, 141,
                140, 139, 137, 136, 134, 132, 130, 128, 127, 125, 123, 121, 119, 117, 115, 113, 111, 109, 107, 105, 103,
                141, 141, 140, 140, 139, 139, 138, 137, 136, 134, 133, 132, 130, 128, 127, 125, 123, 121, 120, 118, 116,
                114, 112, 110, 108, 106, 105, 103, 101, 99, 136, 136, 136, 135, 135, 134, 133, 132, 131, 130, 129, 128, 126,
                125, 123, 122, 120, 118, 117, 115, 113, 111, 110, 108, 106, 104, 103, 101, 99, 98, 96, 132, 132, 131, 131,
                131, 130, 129, 128, 127, 126, 125, 124, 123, 121, 120, 118, 117, 115, 114, 112, 111, 109, 107, 106, 104,
                102, 101, 99, 98, 96, 94, 93, 128, 127, 127, 127, 127, 126, 125, 125, 124, 123, 122, 121, 119, 118, 117,
                115, 114, 113, 111, 110, 108, 107, 105, 103, 102, 100, 99, 97, 96, 94, 93, 91, 90, 124, 124, 123, 123, 123,
                122, 122, 121, 120, 119, 118, 117, 116, 115, 114, 112, 111, 110, 108, 107, 106, 104, 103, 101, 100, 98, 97,
                96, 94, 93, 91, 90, 89, 87, 120, 120, 120, 120, 119, 119, 118, 117, 117, 116, 115, 114, 113, 112, 111, 110,
                109, 107, 106, 105, 103, 102, 101, 99, 98, 97, 95, 94, 92, 91, 90, 89, 87, 86, 85, 117, 116, 116, 116, 116,
                115, 115, 114, 114, 113, 112, 111, 110, 109, 108, 107, 106, 105, 104, 102, 101, 100, 99, 97, 96, 95, 93, 92,
                91, 90, 88, 87, 86, 85, 83, 82, 113, 113, 113, 113, 113, 112, 112, 111, 111, 110, 109, 108, 107, 107, 106,
                105, 103, 102, 101, 100, 99, 98, 97, 95, 94, 93, 92, 91, 89, 88, 87, 86, 85, 83, 82, 81, 80, 110, 110, 110,
                110, 110, 109, 109, 108, 108, 107, 106, 106, 105, 104, 103, 102, 101, 100, 99, 98, 97, 96, 95, 94, 92, 91,
                90, 89, 88, 87, 85, 84, 83, 82, 81, 80, 79, 78, 107, 107, 107, 107, 107, 106, 106, 106, 105, 104, 104, 103,
                102, 101, 101, 100, 99, 98, 97, 96, 95, 94, 93, 92, 91, 90, 88, 87, 86, 85, 84, 83, 82, 81, 80, 79, 78, 77,
                76, 105, 104, 104, 104, 104, 104, 103, 103, 102, 102, 101, 101, 100, 99, 98, 98, 97, 96, 95, 94, 93, 92, 91,
                90, 89, 88, 87, 86, 85, 84, 83, 82, 81, 80, 79, 78, 77, 76, 75, 74, 102, 102, 102, 102, 101, 101, 101, 100,
                100, 99, 99, 98, 98, 97, 96, 95, 95, 94, 93, 92, 91, 90, 89, 88, 87, 86, 85, 84, 83, 82, 81, 80, 79, 78, 78,
                77, 76, 75, 74, 73, 72, 99, 99, 99, 99, 99, 99, 98, 98, 98, 97, 97, 96, 95, 95, 94, 93, 93, 92, 91, 90, 89,
                88, 88, 87, 86, 85, 84, 83, 82, 81, 80, 79, 78, 77, 76, 75, 75, 74, 73, 72, 71, 70, 97, 97, 97, 97, 97, 96,
                96, 96, 95, 95, 94, 94, 93, 93, 92, 91, 91, 90, 89, 88, 88, 87, 86, 85, 84, 83, 82, 82, 81, 80, 79, 78, 77,
                76, 75, 74, 74, 73, 72, 71, 70, 69, 68, 95, 95, 95, 95, 94, 94, 94, 94, 93, 93, 92, 92, 91, 91, 90, 89, 89,
                88, 87, 87, 86, 85, 84, 83, 83, 82, 81, 80, 79, 78, 78, 77, 76, 75, 74, 73, 73, 72, 71, 70, 69, 68, 68, 67 };
    }
}
