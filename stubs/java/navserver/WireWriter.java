package navserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the primitive encodings that the MIDlet's readers decode (CompressedDataInput,
 * WcfInputStream): little-endian i16/i32, length-prefixed strings, fixed-point doubles and the
 * compressed signed/unsigned integers.
 */
final class WireWriter {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** i16, little-endian. */
    void i16(int v) {
        out.write(v & 255);
        out.write((v >> 8) & 255);
    }

    /** i32, little-endian. */
    void i32(int v) {
        i16(v);
        i16(v >> 16);
    }

    void u8(int v) {
        out.write(v & 255);
    }

    void bytes(byte[] b) {
        out.write(b, 0, b.length);
    }

    /** str: i16 byte count, then the UTF-8 bytes (readUtf8String). */
    void str(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        i16(b.length);
        bytes(b);
    }

    /**
     * The address fields of the readers' Section (PostalAddress), from the country to the email:
     * country, state, county and town of a [towns] row, postcode, district (none), street, house
     * number, phone (none), name (the readers' fax field) and email (none).
     */
    void address(String[] town, String postcode, String street, String number, String name) {
        str(town[2]);
        str(town[4]);
        str(town[3]);
        str(town[1]);
        str(postcode);
        u8(0);
        str("");
        str(street);
        u8(0);
        str(number);
        str("");
        str(name);
        str("");
    }

    /** sstr: the same layout, read with the device's charset (readShortString); ASCII is safe. */
    void sstr(String s) {
        str(s);
    }

    /**
     * dbl: an IEEE double, little-endian, of a value in 1e-5 units. The reader truncates to five
     * decimals, so the value is nudged away from zero, below the nine decimals that it shows.
     */
    void dbl(int fixed) {
        double d = fixed / 1e5;
        long bits = Double.doubleToLongBits(d + (fixed < 0 ? -1e-10 : 1e-10));
        for (int i = 0; i < 8; i++) {
            out.write((int) (bits >> (8 * i)) & 255);
        }
    }

    /** cint: the signed compressed form (readCompressedInt/readCompressedLong). */
    void cint(long v) {
        if (v >= 0 && v <= 110) {
            u8((int) v);
        } else if (v < 0 && v >= -110) {
            u8((int) (110 - v));
        } else if (v > 0 && v <= 111 + 4095) {
            long x = v - 111;
            u8(224 | (int) (x >> 8));
            u8((int) x);
        } else if (v < 0 && v >= -111 - 4095) {
            long x = -v - 111;
            u8(240 | (int) (x >> 8));
            u8((int) x);
        } else if (v >= Short.MIN_VALUE && v <= Short.MAX_VALUE) {
            u8(221);
            bigEndian(v, 2);
        } else if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
            u8(222);
            bigEndian(v, 4);
        } else {
            u8(223);
            bigEndian(v, 8);
        }
    }

    /** cuint: the unsigned compressed form (readCompressedUnsignedInt). */
    void cuint(long v) {
        if (v <= 236) {
            u8((int) v);
        } else if (v <= 237 + 4095) {
            long x = v - 237;
            u8(240 | (int) (x >> 8));
            u8((int) x);
        } else if (v <= 0xFFFFL) {
            u8(237);
            bigEndian(v, 2);
        } else if (v <= 0xFFFFFFFFL) {
            u8(238);
            bigEndian(v, 4);
        } else {
            u8(239);
            bigEndian(v, 8);
        }
    }

    private void bigEndian(long v, int n) {
        for (int i = n - 1; i >= 0; i--) {
            out.write((int) (v >> (8 * i)) & 255);
        }
    }

    byte[] toByteArray() {
        return out.toByteArray();
    }
}
