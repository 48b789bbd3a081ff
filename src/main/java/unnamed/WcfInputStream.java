package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the compact number and string encodings used by the stream, and counts every byte it pulls
 * from the source so callers can measure how far they have read.
 */
public final class WcfInputStream extends InputStream {
	private char buffer[];
	public int markPos;
	private InputStream source;
	/**
	 * Bytes consumed, starting from the value given to the constructor or setSource. Incremented
	 * even when a read hits end of stream.
	 */
	private int count;

	public WcfInputStream(final InputStream inputstream, final int i) throws NullPointerException {
		buffer = new char[200];
		if (inputstream == null) {
			throw new NullPointerException("WCFInputStream created with a null InputStream");
		} else {
			source = inputstream;
			count = i;
			// Starts the mark at the initial count, so markPos is valid before any read.
			mark();
			return;
		}
	}

	public final void mark() {
		markPos = count;
	}

	/**
	 * Reuses this reader and its string buffer for another stream. The count and mark restart at
	 * i.
	 */
	public final void setSource(final InputStream inputstream, final int i) {
		source = inputstream;
		count = i;
		mark();
	}

	public final int available() throws IOException {
		return source.available();
	}

	public final void close() throws IOException {
		source.close();
	}

	/**
	 * First byte 0..110 is the value itself. 111..220 gives 110 - b, so 111 is -1 and 220 is -110.
	 * 221, 222 and 223 prefix 2, 4 and 8 big-endian bytes. 224..255 take one more byte. Throws
	 * EOFException if the stream ends part-way.
	 */
	public final long readInt64() throws IOException, EOFException {
		int l = source.read();
		count++;
		switch (l) {
		case -1:
			break;
		case 221: {
			// signed 16-bit value, big endian
			final int high = source.read();
			count++;
			if (high < 0)
				break;
			final int low = source.read();
			count++;
			if (low < 0)
				break;
			// The cast to short sign-extends, so 0xFF 0xFE gives -2.
			return (short)(high << 8 | low);
		}
		case 222: {
			// signed 32-bit value, big endian
			int j = source.read();
			count++;
			if (j < 0)
				break;
			int value = j << 24;
			j = source.read();
			count++;
			if (j < 0)
				break;
			value |= j << 16;
			j = source.read();
			count++;
			if (j < 0)
				break;
			value |= j << 8;
			j = source.read();
			count++;
			if (j < 0)
				break;
			return value | j;
		}
		case 223: {
			// 64-bit value, big endian
			int j = source.read();
			count++;
			if (j < 0)
				break;
			// The 64 bits arrive as 24 + 24 + 16 bits, shifted to 40, 16 and 0.
			int part = j << 16;
			j = source.read();
			count++;
			if (j < 0)
				break;
			part |= j << 8;
			j = source.read();
			count++;
			if (j < 0)
				break;
			part |= j;
			long value = (long)part << 40;
			j = source.read();
			count++;
			if (j < 0)
				break;
			part = j << 16;
			j = source.read();
			count++;
			if (j < 0)
				break;
			part |= j << 8;
			j = source.read();
			count++;
			if (j < 0)
				break;
			part |= j;
			value |= (long)part << 16;
			j = source.read();
			count++;
			if (j < 0)
				break;
			part = j << 8;
			j = source.read();
			count++;
			if (j < 0)
				break;
			return value | (part | j);
		}
		default:
			// 240..255: the low nibble is the high bits of the magnitude, so 0xF0 0x00 gives -111,
			// just below the one-byte range.
			if (l >= 240) {
				final int i = (l & 0xf) << 8;
				l = source.read();
				count++;
				if (l < 0)
					break;
				return -111 - i - l;
			}
			// 224..239: 0xE0 0x00 gives 111 and 0xE1 0x02 gives 111 + 2 + 256 = 369.
			if (l >= 224) {
				final int i = (l & 0xf) << 8;
				l = source.read();
				count++;
				if (l < 0)
					break;
				return 111 + l + i;
			}
			if (l >= 111)
				return 110 - l;
			return l;
		}
		throw new EOFException((new StringBuffer()).append("Unexpected end of stream while reading an arithmetically compressed signed int64 (stream = ").append(source).append(")").toString());
	}

	/**
	 * Unsigned form: 0..236 is the byte itself, 237 prefixes a 16-bit value, 238 a 32-bit value
	 * and 239 a 64-bit value, all big-endian. 240..255 take one extra byte. The 32-bit form is
	 * returned as a long, so it never turns negative.
	 */
	public final long readInt32() throws IOException, EOFException {
		int i = source.read();
		count++;
		switch (i) {
		case -1:
			break;
		case 237: {
			int k = source.read();
			count++;
			if (k < 0)
				break;
			final int l = k << 8;
			k = source.read();
			count++;
			if (k < 0)
				break;
			return l + k;
		}
		case 238: {
			long l1 = source.read();
			count++;
			if (l1 < 0L)
				break;
			l1 <<= 24;
			int i1 = source.read();
			count++;
			if (i1 < 0)
				break;
			int low = i1 << 16;
			i1 = source.read();
			count++;
			if (i1 < 0)
				break;
			low += i1 << 8;
			i1 = source.read();
			count++;
			if (i1 < 0)
				break;
			return l1 + (low + i1);
		}
		case 239: {
			long l2 = source.read();
			count++;
			if (l2 < 0L)
				break;
			l2 <<= 56;
			int j1 = source.read();
			count++;
			if (j1 < 0)
				break;
			int part = j1 << 16;
			j1 = source.read();
			count++;
			if (j1 < 0)
				break;
			part += j1 << 8;
			j1 = source.read();
			count++;
			if (j1 < 0)
				break;
			part += j1;
			l2 += (long)part << 32;
			final long l3 = source.read();
			count++;
			if (l3 < 0L)
				break;
			l2 += l3 << 24;
			j1 = source.read();
			count++;
			if (j1 < 0)
				break;
			part = j1 << 16;
			j1 = source.read();
			count++;
			if (j1 < 0)
				break;
			part += j1 << 8;
			j1 = source.read();
			count++;
			if (j1 < 0)
				break;
			return l2 + (part + j1);
		}
		default:
			// Only 240..255 reach here, because 237..239 have their own cases. For example, 0xF0
			// 0x05 gives 237 + 5 = 242.
			if (i > 236) {
				final int j = i << 8;
				i = source.read();
				count++;
				if (i < 0)
					break;
				return 237 + (j + i & 0xfff);
			}
			return i;
		}
		throw new EOFException((new StringBuffer()).append("Unexpected end of stream while reading an arithmetically compressed signed int32 (stream=").append(source).append(")").toString());
	}

	/**
	 * Reads UTF-8-style bytes up to a 0 byte or end of stream. A truncated sequence ends the
	 * string quietly and returns what was decoded so far. A 4-byte sequence yields a surrogate
	 * pair.
	 */
	public final String readString() throws IOException, EOFException {
		int i = 0;
		int k;
		do {
			// keep room for a surrogate pair
			if (i + 1 >= buffer.length) {
				char grown[] = new char[buffer.length + 200];
				for (int j = 0; j < buffer.length; j++)
					grown[j] = buffer[j];

				buffer = grown;
			}
			// Only real bytes are counted, so reaching end of stream does not move count.
			if ((k = source.read()) >= 0)
				count++;
			if (k <= 0)
				break;
			if (k < 128) {
				buffer[i++] = (char)k;
			} else {
				int l;
				if (k < 224) {
					l = (k & 0x1f) << 6;
					if ((k = source.read()) >= 0)
						count++;
					if (k <= 0)
						break;
					l |= k & 0x3f;
				} else if (k < 240) {
					l = (k & 0xf) << 12;
					if ((k = source.read()) >= 0)
						count++;
					if (k <= 0)
						break;
					l |= (k & 0x3f) << 6;
					if ((k = source.read()) >= 0)
						count++;
					if (k <= 0)
						break;
					l |= k & 0x3f;
				} else {
					l = (k & 7) << 2;
					if ((k = source.read()) >= 0)
						count++;
					if (k <= 0)
						break;
					l = (l | (k & 0x30) >> 4) - 1;
					l = (l << 6 | 0xd800 | (k & 0xf) << 2);
					if ((k = source.read()) >= 0)
						count++;
					if (k <= 0)
						break;
					l = l | (k & 0x30) >> 4;
					buffer[i++] = (char)l;
					l = (k & 0xf) << 6 | 0xdc00;
					if ((k = source.read()) >= 0)
						count++;
					if (k <= 0)
						break;
					l |= k & 0x3f;
				}
				buffer[i++] = (char)l;
			}
		} while (true);
		return new String(buffer, 0, i);
	}

	/**
	 * Appends characters including the terminating '\0'. End of stream also ends the loop with
	 * '\0'. Continuation bytes are not checked for -1.
	 */
	public final void readChars(final CharVector charvector) throws IOException {
		char c;
		do {
			int i = source.read();
			count++;
			if (i < 0) {
				c = '\0';
			} else if (i < 128) {
				c = (char)i;
			} else {
				int j;
				if (i < 224) {
					j = (i & 0x1f) << 6;
				} else if (i < 240) {
					j = (i & 0xf) << 12;
					i = source.read();
					count++;
					j |= (i & 0x3f) << 6;
				} else {
					j = (i & 7) << 2;
					i = source.read();
					count++;
					j = (j | (i & 0x30) >> 4) - 1;
					j = j << 6 | 0xd800 | (i & 0xf) << 2;
					i = source.read();
					count++;
					charvector.append2((char)(j | (i & 0x30) >> 4));
					j = (i & 0xf) << 6 | 0xdc00;
				}
				i = source.read();
				count++;
				c = (char)(j |= i & 0x3f);
			}
			charvector.append2(c);
		} while (c != 0);
	}

	public final int read() throws IOException {
		int i = source.read();
		count++;
		return i;
	}
}
