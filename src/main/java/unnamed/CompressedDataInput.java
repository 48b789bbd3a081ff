/*
 * Reads a binary format from a wrapped stream: little-endian shorts, ints and longs, IEEE doubles
 * split into decimal digits, length-prefixed strings, and variable-length integers whose first
 * byte selects the width. Bytes arrive either one at a time through read(), which counts them in
 * bytesRead, or in blocks through fillBuffer, which loops until the requested length arrives.
 * Fixed-width decoding reuses scratchBytes and readDecimal reuses digitBuffer, so an instance
 * keeps working state between calls. Marking is switched off.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class CompressedDataInput extends DataInputStream {

    /**
     * Reused by readIntLE and readLongLE on every call, so each value is assembled before the next
     * read overwrites it.
     */
    private byte[] scratchBytes = new byte[8];
    /**
     * Rises on each read() call, including the -1 at end of stream, and by skip results; block
     * reads in fillBuffer go to the wrapped stream through DataInputStream.read(byte[],int,int)
     * and are not counted.
     */
    public int bytesRead = 0;
    /**
     * Caps readDecimal at nine fraction digits.
     */
    private char[] digitBuffer = new char[9];

    public CompressedDataInput(InputStream in) {
        super(in);
    }

    public final void fillBuffer(byte[] buffer) throws IOException {
        fillBuffer(buffer, 0, buffer.length);
    }

    /**
     * Loops because one block read may return fewer bytes than asked; throws EOFException if the
     * stream ends first, and a size of 0 returns without reading.
     */
    private void fillBuffer(byte[] buffer, int offset, int size) throws IOException {
        if (size < 0) {
            throw new IndexOutOfBoundsException();
        }
        int received = 0;
        while (received < size) {
            int chunk;
            if ((chunk = read(buffer, offset + received, size - received)) < 0) {
                throw new EOFException();
            }
            received += chunk;
        }
    }

    /**
     * Low byte first: 0x34 then 0x12 gives 0x1234. The OR of both is negative if either read
     * returned -1.
     */
    public final short readShortLE() throws IOException {
        int firstByte = read();
        int secondByte = read();
        if ((firstByte | secondByte) < 0) {
            throw new EOFException();
        }
        return (short) (((firstByte & 0xff)) | ((secondByte & 0xff) << 8));
    }

    public final int readIntLE() throws IOException {
        fillBuffer(scratchBytes, 0, 4);
        int lowByte = scratchBytes[0] & 0xff;
        // Byte 3 needs no mask because the shift by 24 pushes its sign-extended bits out of the
        // int.
        int value =  lowByte | (scratchBytes[1] & 0xff) << 8 | (scratchBytes[2] & 0xff) << 16
              |  scratchBytes[3] << 24;
        return value;
    }

    private long readLongLE() throws IOException {
        fillBuffer(scratchBytes, 0, 8);
        // Bytes 0 to 6 are masked before widening so their sign bits do not reach higher
        // positions; the shift by 56 pushes byte 7's sign extension out.
        long value = (long) (scratchBytes[0] & 0xff) |
                 (long) (scratchBytes[1] & 0xff) << 8 |
                 (long) (scratchBytes[2] & 0xff) << 16 |
                 (long) (scratchBytes[3] & 0xff) << 24 |
                 (long) (scratchBytes[4] & 0xff) << 32 |
                 (long) (scratchBytes[5] & 0xff) << 40 |
                 (long) (scratchBytes[6] & 0xff) << 48 |
                (long)  scratchBytes[7] << 56;
        return value;
    }

    // Decodes a little-endian IEEE double into a fixed-point value with five fraction digits
    public final Place readDecimal() throws IOException {
        long bits = readLongLE();
        int signum = bits >> 63 == 0L ? 1 : -1;
        int exp = (int) (bits >> 52) & 2047;
        // Adds the implicit leading 1 at bit 52, so the value equals mantissa * 2^(exp - 52) once
        // the bias is removed.
        long mantissa = (bits & 0xFFFFFFFFFFFFFL) | 0x10000000000000L;
        exp -= 1023;
        // For 12.5 exp is 3 and mantissa >> 49 is 12; a negative exponent means a value below 1,
        // giving 0.
        long integerPart =(exp >= 0) ? (mantissa >> (53 - (exp + 1))) : 0;

        String intStr;
        if(integerPart > 99) {
             intStr = ""+integerPart;
        } else if(integerPart > 9) {
            intStr = "0"+integerPart;
        } else {
            intStr = "00"+integerPart;
        }
      
        // Leaves the fraction in units of 2^-52: for 12.5 the shift and mask keep 0.5 * 2^52, and
        // for a negative exponent the right shift lines the bits up the same way.
        long fraction =(exp >= 0) ? ((mantissa << exp) &  4503599627370495L) : (mantissa >> -exp);

        int idx = 0;
        long scaled = 0L;
        long remainder = fraction;
        // Long division: remainder * 10 divided by 2^52 is the next decimal digit. It stops when
        // the remainder reaches 0 or nine digits are stored; a zero fraction stores none.
        do{
            scaled = remainder * 10;
            if(scaled == 0) break;
            long digit = scaled / 4503599627370496L;
            if(idx >= digitBuffer.length) {
                break;
            } else {
                digitBuffer[idx++] = (char) ('0'+digit);
            }
            remainder = scaled % 4503599627370496L;
        }while(true);
        idx--;
        if(idx >= 0) {  // drop trailing zeroes from the fraction digits
            while(idx > -1 && digitBuffer[idx--] == '0');
            // The scan steps back over trailing '0's; its post-decrement leaves idx one below the
            // last non-zero digit, so adding 2 gives the digit count. With no digits idx is -1,
            // skips this and is clamped to 0.
            idx += 2;
        }
        int numDigits = idx = Math.max(idx, 0);
        int readedDecimal = 0;
        if(numDigits != 0) {
            for (int i = numDigits - 1, multiplier = 1; i > -1; i--, multiplier *= 10) {
                readedDecimal += ((digitBuffer[i] - '0') * multiplier);
            }
        }
        // Pads to five characters for the slice below, which also cuts off any digits past the
        // fifth; readedDecimal still holds all of them.
        if(numDigits < 5) {
            for(int i = idx;i < 5;i++) {
                digitBuffer[i] = '0';
            }
        }
        String fracStr = new String(digitBuffer, 0, 5);
        String resultStr = intStr + fracStr;


        // For 12.5: 012 plus 50000 parses as 1250000 and the result is Place(1250000, 1, 12, 5,
        // 1). Only this value carries the sign. An integer part above 21473 can exceed
        // Integer.MAX_VALUE and make parseInt throw NumberFormatException.
        int microUnits = signum * Integer.parseInt(resultStr);
        return new Place(microUnits, signum, (int) integerPart, readedDecimal, numDigits);
    }

    /**
     * Length is a signed little-endian short, so at most 32767 bytes; new String uses the platform
     * default charset.
     */
    public final String readShortString() throws IOException {
        short size = readShortLE();
        if (size == 0) return "";
        if (size < 0) {
            throw new IOException("negative string size");
        }
        byte[] buffer = new byte[size];
        fillBuffer(buffer, 0, size);
        return new String(buffer);
    }

    /**
     * Together with markSupported and reset, leaves marking unavailable: nothing is recorded and
     * reset does not move the stream.
     */
    public synchronized final void mark(int readlimit) {

    }

    public final boolean markSupported() {
        return false;
    }

    public final int read() throws IOException {
        int result = in.read();
        bytesRead++;
        return result;
    }

    public synchronized final void reset() throws IOException {

    }

    public final long skip(long n) throws IOException {
        long skipped;
        if ((skipped = super.skip(n)) != -1L) {
            bytesRead = (int) (bytesRead + skipped);
        }
        return skipped;
    }

    /**
     * Signed variable-length form chosen by the first byte: -110 to 110 fit one byte, two-byte
     * forms reach ±4206, and tags 221, 222 and 223 introduce big-endian 2, 4 and 8 byte values.
     */
    public final long readCompressedLong() throws IOException, EOFException {
        int firstByte;
        switch (firstByte = read()) {
            case -1:
                break;
            // Eight bytes, grouped three, three and two and shifted to bits 40, 16 and 0.
            case 223: {
                int nextByte;
                if ((nextByte = read()) < 0) {
                    break;
                }
                int high = nextByte << 16;
                if ((nextByte = read()) < 0) {
                    break;
                }
                high |= nextByte << 8;
                if ((nextByte = read()) < 0) {
                    break;
                }
                long value = (long) (high | nextByte) << 40;
                if ((nextByte = read()) < 0) {
                    break;
                }
                int middle = nextByte << 16;
                if ((nextByte = read()) < 0) {
                    break;
                }
                middle |= nextByte << 8;
                if ((nextByte = read()) < 0) {
                    break;
                }
                value |= (long) (middle | nextByte) << 16;
                if ((nextByte = read()) < 0) {
                    break;
                }
                int low = nextByte << 8;
                if ((nextByte = read()) < 0) {
                    break;
                }
                return value | (low | nextByte);
            }
            case 222: {
                int nextByte;
                if ((nextByte = read()) < 0) {
                    break;
                }
                int value = nextByte << 24;
                if ((nextByte = read()) < 0) {
                    break;
                }
                value |= nextByte << 16;
                if ((nextByte = read()) < 0) {
                    break;
                }
                value |= nextByte << 8;
                if ((nextByte = read()) < 0) {
                    break;
                }
                return value | nextByte;
            }
            // Read as a signed short, so 0xFF 0xFE gives -2.
            case 221: {
                int nextByte;
                if ((nextByte = read()) < 0) {
                    break;
                }
                short high = (short) ((short) nextByte << 8);
                if ((nextByte = read()) < 0) {
                    break;
                }
                return (short) (high | (short) nextByte);
            }
            default:
                // Counts down from -111 using 12 bits: 0xF0 0x00 gives -111, 0xFF 0xFF gives
                // -4206.
                if (firstByte >= 240) {
                    int nextByte;
                    if ((nextByte = read()) < 0) {
                        break;
                    }
                    return -111 - ((firstByte & 15) << 8) - nextByte;
                }
                // Counts up from 111: 0xE1 0x05 gives 111 + 256 + 5 = 372.
                if (firstByte >= 224) {
                    int nextByte;
                    if ((nextByte= read()) < 0) {
                        break;
                    }
                    return 111 + nextByte + ((firstByte & 15) << 8);
                }
                // 111 gives -1 and 220 gives -110; 0 to 110 stand for themselves.
                if (firstByte >= 111) {
                    return 110 - firstByte;
                }
                return firstByte;
        }
        // Every break above lands here when the stream ends before the value is complete.
        throw new EOFException("Unexpected end of stream while reading an arithmetically compressed signed int64 (stream = " + this + ")");
    }

    /**
     * Same layout as readCompressedLong except that the 8-byte tag 223 is refused with a plain
     * Exception.
     */
    public final int readCompressedInt() throws IOException, EOFException, Exception {
        int firstByte;
        switch (firstByte = read()) {
            case -1:
                break;
            case 223:
                throw new Exception("Read a long value where it should be int");
            case 222: {
                int nextByte;
                if ((nextByte = read()) < 0) {
                    break;
                }
                int value = nextByte << 24;
                if ((nextByte = read()) < 0) {
                    break;
                }
                value |= nextByte << 16;
                if ((nextByte = read()) < 0) {
                    break;
                }
                value |= nextByte << 8;
                if ((nextByte = read()) < 0) {
                    break;
                }
                return value | nextByte;
            }
            case 221: {
                int nextByte;
                if ((nextByte = read()) < 0) {
                    break;
                }
                short high = (short) ((short) nextByte << 8);
                if ((nextByte = read()) < 0) {
                    break;
                }
                return (short) (high | (short) nextByte);
            }
            default:
                if (firstByte >= 240) {
                    int nextByte;
                    if ((nextByte = read()) < 0) {
                        break;
                    }
                    return -111 - ((firstByte & 15) << 8) - nextByte;
                }
                if (firstByte >= 224) {
                    int nextByte;
                    if ((nextByte = read()) < 0) {
                        break;
                    }
                    return 111 + nextByte + ((firstByte & 15) << 8);
                }
                if (firstByte >= 111) {
                    return 110 - firstByte;
                }
                return firstByte;
        }
        throw new EOFException("Unexpected end of stream while reading an arithmetically compressed signed int64 (stream = " + this + ")");
    }

    /**
     * Unsigned form: 0 to 236 stand for themselves, tag 237 adds two big-endian bytes (0 to
     * 65535), 238 adds four, and 239 is refused.
     */
    public final int readCompressedUnsignedInt() throws IOException, EOFException, Exception {
        int firstByte;
        switch (firstByte = read()) {
            case -1:
                break;
            case 239:
                throw new Exception("Read a long value where it should be int");
            case 238: {
                int nextByte;
                if ((nextByte = read()) < 0) {
                    break;
                }
                int high = nextByte << 24;
                if ((nextByte = read()) < 0) {
                    break;
                }
                int low = nextByte << 16;
                if ((nextByte = read()) < 0) {
                    break;
                }
                low += nextByte << 8;
                if ((nextByte = read()) < 0) {
                    break;
                }
                // The first byte lands in bit 31, so values of 2^31 and up come back as negative
                // ints.
                return high + low + nextByte;
            }
            case 237: {
                int nextByte;
                if ((nextByte = read()) < 0) {
                    break;
                }
                int high = nextByte << 8;
                if ((nextByte = read()) < 0) {
                    break;
                }
                return high + nextByte;
            }
            default:
                // Here firstByte is 240..255, since 237..239 have their own cases. The mask keeps
                // firstByte's low nibble and the next byte as 12 bits, offset by 237.
                if (firstByte > 236) {
                    int highBits = firstByte << 8;
                    int nextByte;
                    if ((nextByte = read()) < 0) {
                        break;
                    }
                    // 0xF1 0x02: 0xF102 & 0xfff = 258, plus 237 gives 495; the range is 237 to
                    // 4332.
                    return 237 + ((highBits + nextByte) & 0xfff);
                }
                return firstByte;
        }
        throw new EOFException("Unexpected end of stream while reading an arithmetically compressed signed int32 (stream=" + this + ")");
    }

    /**
     * Decodes UTF-8 by hand, one char per sequence; a lead byte matching no pattern, such as a
     * stray continuation byte, becomes '?' and uses only itself.
     */
    public final String readUtf8String() throws IOException, EOFException {
        short size = readShortLE();
        if (size == 0) return "";
        if (size < 0) {
            throw new IOException("negative string size");
        }
        byte[] buffer = new byte[size];
        fillBuffer(buffer, 0, size);
        int pos = 0;
        int end = 0 + size;
        StringBuffer res = new StringBuffer();
        while (pos < end) {
            char retVal;
            if ((buffer[pos] & 128) == 0) {
                retVal = (char) buffer[pos];
            } else if ((buffer[pos] & 224) == 192) {
                retVal = 0;
                retVal = (char) (retVal | (buffer[pos] & 31) << 6);
                retVal = (char) (retVal | (buffer[pos+1] & 63) << 0);
                pos++;
            } else if ((buffer[pos] & 240) == 224) {
                retVal = 0;
                retVal = (char) (retVal | (buffer[pos] & 15) << 12);
                retVal = (char) (retVal | (buffer[pos+1] & 63) << 6);
                pos++;
                retVal = (char) (retVal | (buffer[pos+1] & 63) << 0);
                pos++;
            } else if ((buffer[pos] & 248) == 240) {
                retVal = 0;
                retVal = (char) (retVal | (buffer[pos] & 7) << 18);
                retVal = (char) (retVal | (buffer[pos+1] & 63) << 12);
                pos++;
                retVal = (char) (retVal | (buffer[pos+1] & 63) << 6);
                pos++;
                retVal = (char) (retVal | (buffer[pos+1] & 63) << 0);
                pos++;
            } else {
                retVal = '?';
            }
            char c = (char) retVal;
            res.append(c);
            // Steps past the sequence's last byte, so a three-byte sequence advances pos by 3 in
            // total.
            pos++;
        }
        return res.toString();
    }
}
