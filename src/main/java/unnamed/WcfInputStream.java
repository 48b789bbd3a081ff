/*
 * Wraps an InputStream and decodes variable-length integers and zero-terminated UTF-8 style
 * strings from it. Every read goes through source and advances count, so count tracks the position
 * from initialCount, and mark() saves that position in markPos. readInt64 yields signed values and
 * readInt32 non-negative short forms; both use short forms near zero and fall back to big-endian
 * fields flagged by marker bytes. readString decodes into a reusable char buffer that grows in
 * steps of 200, while readChars appends straight to a CharVector.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class WcfInputStream extends InputStream {
	private char buffer[];
	public int markPos;
	private InputStream source;
	/**
	 * Bytes consumed so far; read, readInt64, readInt32 and readChars count a read that hits end
	 * of stream, while readString counts only bytes actually returned.
	 */
	private int count;

	public WcfInputStream(final InputStream sourceStream, final int initialCount) throws NullPointerException {
		buffer = new char[200];
		if (sourceStream == null) {
			throw new NullPointerException("WCFInputStream created with a null InputStream");
		} else {
			source = sourceStream;
			count = initialCount;
			mark();
			return;
		}
	}

	public final void mark() {
		markPos = count;
	}

	/**
	 * Reuses this reader and its string buffer for another stream. The count and mark restart at
	 * initialCount.
	 */
	public final void setSource(final InputStream sourceStream, final int initialCount) {
		source = sourceStream;
		count = initialCount;
		mark();
	}

	public final int available() throws IOException {
		return source.available();
	}

	public final void close() throws IOException {
		source.close();
	}

	/**
	 * The first byte picks the form: 0–110 stand for themselves, 111–220 give -1 to -110 (0x70 is
	 * -2), 224–239 take a second byte for 111 to 4206, and 240–255 do the same for -111 to -4206.
	 * Bytes 221, 222 and 223 introduce a 2-, 4- or 8-byte big-endian field. For example, E1 05
	 * gives 111 + 5 + 256 = 372, and end of stream at any point throws EOFException.
	 */
	public final long readInt64() throws IOException, EOFException {
		int currentByte = source.read();
		count++;
		switch (currentByte) {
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
			// The cast to short sign-extends, so FF FE gives -2.
			return (short)(high << 8 | low);
		}
		case 222: {
			// signed 32-bit value, big endian
			int nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			int value = nextByte << 24;
			nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			value |= nextByte << 16;
			nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			value |= nextByte << 8;
			nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			// The int result widens to long with its sign, so 80 00 00 00 gives -2147483648.
			return value | nextByte;
		}
		case 223: {
			// 64-bit value, big endian
			int nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			// The eight bytes arrive in three groups: three bytes into bits 40–63, three into bits
			// 16–39 and two into bits 0–15.
			int part = nextByte << 16;
			nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			part |= nextByte << 8;
			nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			part |= nextByte;
			long value = (long)part << 40;
			nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			part = nextByte << 16;
			nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			part |= nextByte << 8;
			nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			part |= nextByte;
			value |= (long)part << 16;
			nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			part = nextByte << 8;
			nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			return value | (part | nextByte);
		}
		default:
			if (currentByte >= 240) {
				final int highBits = (currentByte & 0xf) << 8;
				currentByte = source.read();
				count++;
				if (currentByte < 0)
					break;
				return -111 - highBits - currentByte;
			}
			if (currentByte >= 224) {
				final int highBits = (currentByte & 0xf) << 8;
				currentByte = source.read();
				count++;
				if (currentByte < 0)
					break;
				return 111 + currentByte + highBits;
			}
			if (currentByte >= 111)
				return 110 - currentByte;
			return currentByte;
		}
		throw new EOFException((new StringBuffer()).append("Unexpected end of stream while reading an arithmetically compressed signed int64 (stream = ").append(source).append(")").toString());
	}

	/**
	 * Same scheme for non-negative short forms: 0–236 stand for themselves and 240–255 with a
	 * second byte give 237 to 4332. Bytes 237 and 238 introduce unsigned 2- and 4-byte big-endian
	 * fields, and 239 introduces an 8-byte one.
	 */
	public final long readInt32() throws IOException, EOFException {
		int currentByte = source.read();
		count++;
		switch (currentByte) {
		case -1:
			break;
		case 237: {
			int nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			final int high = nextByte << 8;
			nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			return high + nextByte;
		}
		case 238: {
			long high = source.read();
			count++;
			if (high < 0L)
				break;
			high <<= 24;
			int nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			int low = nextByte << 16;
			nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			low += nextByte << 8;
			nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			return high + (low + nextByte);
		}
		case 239: {
			long value = source.read();
			count++;
			if (value < 0L)
				break;
			value <<= 56;
			int nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			int part = nextByte << 16;
			nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			part += nextByte << 8;
			nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			part += nextByte;
			value += (long)part << 32;
			final long fifthByte = source.read();
			count++;
			if (fifthByte < 0L)
				break;
			value += fifthByte << 24;
			nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			part = nextByte << 16;
			nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			part += nextByte << 8;
			nextByte = source.read();
			count++;
			if (nextByte < 0)
				break;
			return value + (part + nextByte);
		}
		default:
			if (currentByte > 236) {
				final int highBits = currentByte << 8;
				currentByte = source.read();
				count++;
				if (currentByte < 0)
					break;
				// Only the low four bits of the marker survive the mask, so F1 10 gives 237 +
				// 0x110 = 509.
				return 237 + (highBits + currentByte & 0xfff);
			}
			return currentByte;
		}
		throw new EOFException((new StringBuffer()).append("Unexpected end of stream while reading an arithmetically compressed signed int32 (stream=").append(source).append(")").toString());
	}

	/**
	 * Reads until a zero byte or end of stream and consumes the terminator; two-, three- and
	 * four-byte sequences decode as in UTF-8, with the four-byte form producing a surrogate pair.
	 * C3 A9 gives U+00E9. A zero or missing continuation byte ends the string with whatever has
	 * been decoded so far.
	 */
	public final String readString() throws IOException, EOFException {
		int length = 0;
		int nextByte;
		do {
			// keep room for a surrogate pair
			if (length + 1 >= buffer.length) {
				char grown[] = new char[buffer.length + 200];
				for (int j = 0; j < buffer.length; j++)
					grown[j] = buffer[j];

				buffer = grown;
			}
			if ((nextByte = source.read()) >= 0)
				count++;
			if (nextByte <= 0)
				break;
			if (nextByte < 128) {
				buffer[length++] = (char)nextByte;
			} else {
				int codeUnit;
				if (nextByte < 224) {
					codeUnit = (nextByte & 0x1f) << 6;
					if ((nextByte = source.read()) >= 0)
						count++;
					if (nextByte <= 0)
						break;
					codeUnit |= nextByte & 0x3f;
				} else if (nextByte < 240) {
					codeUnit = (nextByte & 0xf) << 12;
					if ((nextByte = source.read()) >= 0)
						count++;
					if (nextByte <= 0)
						break;
					codeUnit |= (nextByte & 0x3f) << 6;
					if ((nextByte = source.read()) >= 0)
						count++;
					if (nextByte <= 0)
						break;
					codeUnit |= nextByte & 0x3f;
				} else {
					// For F0 9F 98 80 (U+1F600), the code point's top five bits minus one give 0,
					// the high surrogate becomes 0xD83D and the low one becomes 0xDE00.
					codeUnit = (nextByte & 7) << 2;
					if ((nextByte = source.read()) >= 0)
						count++;
					if (nextByte <= 0)
						break;
					codeUnit = (codeUnit | (nextByte & 0x30) >> 4) - 1;
					codeUnit = (codeUnit << 6 | 0xd800 | (nextByte & 0xf) << 2);
					if ((nextByte = source.read()) >= 0)
						count++;
					if (nextByte <= 0)
						break;
					codeUnit = codeUnit | (nextByte & 0x30) >> 4;
					buffer[length++] = (char)codeUnit;
					codeUnit = (nextByte & 0xf) << 6 | 0xdc00;
					if ((nextByte = source.read()) >= 0)
						count++;
					if (nextByte <= 0)
						break;
					codeUnit |= nextByte & 0x3f;
				}
				buffer[length++] = (char)codeUnit;
			}
		} while (true);
		return new String(buffer, 0, length);
	}

	/**
	 * Decodes the same byte forms but appends each char to target, including the terminating '\0',
	 * which end of stream also produces. The final read below supplies the last six bits for every
	 * multi-byte form.
	 */
	public final void readChars(final CharVector target) throws IOException {
		char c;
		do {
			int nextByte = source.read();
			count++;
			if (nextByte < 0) {
				c = '\0';
			} else if (nextByte < 128) {
				c = (char)nextByte;
			} else {
				int codeUnit;
				if (nextByte < 224) {
					codeUnit = (nextByte & 0x1f) << 6;
				} else if (nextByte < 240) {
					codeUnit = (nextByte & 0xf) << 12;
					nextByte = source.read();
					count++;
					codeUnit |= (nextByte & 0x3f) << 6;
				} else {
					codeUnit = (nextByte & 7) << 2;
					nextByte = source.read();
					count++;
					codeUnit = (codeUnit | (nextByte & 0x30) >> 4) - 1;
					codeUnit = codeUnit << 6 | 0xd800 | (nextByte & 0xf) << 2;
					nextByte = source.read();
					count++;
					target.append2((char)(codeUnit | (nextByte & 0x30) >> 4));
					codeUnit = (nextByte & 0xf) << 6 | 0xdc00;
				}
				nextByte = source.read();
				count++;
				c = (char)(codeUnit |= nextByte & 0x3f);
			}
			target.append2(c);
		} while (c != 0);
	}

	/**
	 * count advances even when -1 is returned.
	 */
	public final int read() throws IOException {
		int result = source.read();
		count++;
		return result;
	}
}
