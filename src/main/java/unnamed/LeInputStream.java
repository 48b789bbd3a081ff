/*
 * Decodes little-endian integers and length-prefixed byte strings from the bytes that a subclass's
 * read() supplies, lowest byte first.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class LeInputStream extends InputStream {

	public abstract int read() throws IOException;

	public final int readInt() throws IOException {
		int value = this.read() & 255 | (this.read() & 255) << 8 | (this.read() & 255) << 16;
		value |= this.read() << 24;
		return value;
	}

	public final int readShort() throws IOException {
		// Sign-extends the 16-bit value, so the bytes 0x00 then 0x80 give -32768, and readString
		// returns an empty string for any length of 0x8000 or more.
		short value = (short) (this.read() & 255 | (this.read() & 255) << 8);
		return value;
	}

	public final String readString() throws IOException {
		int length = this.readShort();
		if (length == 0 || length < 0) {
			return "";
		}
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; ++i) {
			bytes[i] = (byte) this.read();
		}
		return new String(bytes);
	}
}
