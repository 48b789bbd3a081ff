/*
 * Loads a whole class-path resource into memory at construction and serves bytes from that copy
 * through read, which readFully and readUtf8 build on. readUtf8 consumes the bytes after position
 * and decodes them by hand from UTF-8 lead and continuation bytes. loadIntArrayRadix separately
 * parses a text resource of numbers: a first line with the count, then values split by any of the
 * given delimiter characters.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream build for reading from a Java resource.
 */
public final class ResourceReader extends LeInputStream {
	private byte[] data;

	private int length = 0;

	/**
	 * Index of the next byte that read hands out; read advances it, and callers can also set it.
	 */
	public int position = 0;

	public ResourceReader(String path) throws IOException {
		InputStream is = getClass().getResourceAsStream(path);
		if (is == null) {
			throw new IOException("Ressource not found : " + path);
		}
		length = is.available();
		data = new byte[length];
		is.read(data);
	}

	/**
	 * Returns an unsigned byte in the range 0 to 255, or -1 at the end of the data.
	 */
	public int read() throws IOException {
		if (position >= length) {
			return -1;
		}
		return data[position++] & 0xFF;
	}

	/**
	 * Reads data as UTF-8 from the input
	 */
	public String readUtf8() throws IOException, EOFException {
		byte[] data;
		// Asks for every byte from position to the end of the loaded data.
		data = new byte[length - position];
		readFully(data, 0, data.length);
		StringBuffer result = new StringBuffer();
        char c;
		for (int i = 0, offset = 0; i < data.length + offset; i++) {
			// 1-byte
			if ((data[i] & 0x80) == 0) {
				result.append((char) data[i]);
				// 2-byte
			} else if ((data[i] & 0xE0) == 0xC0) {
				c = 0;
                // Example: bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
                c |= (char) ((data[i] & 0x1F) << 6);
                c |= (char) ((data[++i] & 0x3F) << 0);
				result.append(c);
				// 3-byte
			} else if ((data[i] & 0xF0) == 0xE0) {
                c = 0;
				c |= (char) ((data[i] & 0x0F) << 12);
				c |= (char) ((data[++i] & 0x3F) << 6);
                c |= (char) ((data[++i] & 0x3F) << 0);
				result.append(c);
				// 4-byte
			} else if ((data[i] & 0xF8) == 0xF0) {
                c = 0;
				c |= (char) ((data[i] & 0x07) << 18);
				c |= (char) ((data[++i] & 0x3F) << 12);
                c |= (char) ((data[++i] & 0x3F) << 6);
				c |= (char) ((data[++i] & 0x3F) << 0);
				result.append(c);
			} else {
				// invalid lead byte
				c = '?';
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Read an amount of bytes from this strem and store it in a byte[].
	 */
	private void readFully(byte[] b, int off, int len) throws IOException {
		if (len < 0)
			throw new IndexOutOfBoundsException();
		int n = 0;
		// read may return fewer bytes than asked, so this loops until len bytes arrive, or throws
		// EOFException if -1 comes first.
		while (n < len) {
			int count = read(b, off + n, len - n);
			if (count < 0)
				throw new EOFException();
			n += count;
		}
	}

	public static int[] loadIntArray2(String filename, String delimiters) {
		return loadIntArrayRadix(filename, delimiters, 10);
	}

	public static int[] loadIntArrayRadix(String filename, String delimiters,
			int radix) {
		int vals[] = null;
		Class class1;
		InputStream arrays;

		class1 = ResourceReader.class;
		arrays = class1.getResourceAsStream(filename);
		try {
			StringBuffer word = new StringBuffer("");
			char ch;
			int count = 0;
			int curIndex = 0;
			while (arrays.available() > 0) {
				if (null == vals) {
					// first read size
					ch = (char) arrays.read();
					StringBuffer num = new StringBuffer("");
					while (ch != '\n' && ch != '\r') {
						num.append(ch);
						ch = (char) arrays.read();
					}
					// Input 3\n10,20,30 with delimiter , and radix 10 gives count 3 and then 10,
					// 20 and 30; the last value is stored after the loop.
					count = Integer.parseInt(num.toString());
					vals = new int[count];
				}
				int byteRead = arrays.read();
				ch = (char) byteRead;
				// finished word
				if (-1 != delimiters.indexOf(ch) || -1 == byteRead) {
					// no empty words
					if (word.length() > 0) {
						// Parsing as long and casting keeps the low 32 bits, so FFFFFFFF in radix
						// 16 becomes -1.
						vals[curIndex++] = (int) Long.parseLong(word.toString()
								.toUpperCase(), radix);
						word.setLength(0);
						// Reading stops once count values are in, and anything after them is
						// ignored.
						if (curIndex == count) {
							// all values have been read
							break;
						}
					}
				} else {
					word.append(ch);
				}
			}
			if (word.length() > 0) {
				// remaining word in buffer
				vals[curIndex] = (int) Long
						.parseLong(word.toString().toUpperCase(), radix);
				word.setLength(0);
			}
		} catch (IOException err) {
			// On an I/O error the array is returned as far as it was filled, or null if the count
			// line had not been read.
			System.out.println("Exception in loadIntArray(" + filename + ", "
					+ delimiters + ") : " + err);
			err.printStackTrace();
		}
		return vals;
	}
}
