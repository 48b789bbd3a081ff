/*
 * Puts one or more sound resources one after another in a fixed 9216-byte array, then plays them
 * back from the start as a byte stream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffer that joins sound resources one after another for playback.
 */
public final class SoundBuffer extends ByteArrayInputStream {
	private static final int AUDIOBUFSIZE = 8192 + 1024;
	public final synchronized void loadSounds(String name, String[] fileName) throws IOException{

		if (fileName == null || fileName.length<=0) return;
		int off = 0;
		pos = 0;
		count = 0;
		
		if (name==null) name="";
		InputStream is = getClass().getResourceAsStream(name+fileName[off]) ;
		count += is.read(buf);
		is.close();off++;
		// following files skip their 6-byte header
		while (count< AUDIOBUFSIZE && off < fileName.length) {
			is = getClass().getResourceAsStream(name+fileName[off]);
			is.skip(6);
			// The read is capped at the space left, so count never passes 9216. For example, after
			// a 3000-byte first file, at most 6216 more bytes are read.
			count += is.read(buf, count, AUDIOBUFSIZE-count);
			is.close();off++;
		}
	}
	public SoundBuffer(AudioPlayer owner) {
		super(new byte[AUDIOBUFSIZE]);
	}

}
