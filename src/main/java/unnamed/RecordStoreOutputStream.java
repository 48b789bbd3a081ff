/*
 * Collects written bytes in a 65000-byte buffer and saves each full buffer as a numbered record
 * through RecordStoreManager, under INPUT_STREAM_KEY with the chunk number appended. Before the
 * first chunk, a header holding RouteQuerier.getQueryResult() as decimal text is saved. close
 * flushes the partial buffer, writes the last chunk index and the total byte count as auxiliary
 * data, and registers the total with storeRegistry.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class RecordStoreOutputStream extends OutputStream {


    private byte[] buffer = new byte[65000];
    private int bufferPos = 0;
    private boolean needsHeader;
    private int chunkCount = 0;

    public RecordStoreOutputStream()
    {
	this.needsHeader = true;
    }

    public final void write(int b) throws IOException { writeByte((byte)b); }

    public final void write(byte[] b, int off, int len) {
        // Stops at the end of the array as well as at off + len, so an overlong len is cut short
        // instead of throwing.
        for (int ii = off; (ii < b.length) && (ii < off + len); ii++) {
	    writeByte(b[ii]);
        }
    }

	public final void close() throws IOException{
		int totalSize = 0;

		// Each full chunk holds exactly 65000 bytes, e.g. 2 full chunks plus 300 pending bytes
		// give 130300.
		totalSize = chunkCount * 65000;
		
		if (this.bufferPos != 0) {
	    	this.flushChunk(this.buffer, this.bufferPos);
	    	totalSize += this.bufferPos;
		}

		ByteArrayOutputStream aux = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( aux );

		String key = RecordStoreManager.INPUT_STREAM_KEY;
		try {
			// chunkCount has already moved past the last chunk, so this is the last chunk's index,
			// e.g. 2 for chunks 0 to 2.
			out.writeInt(this.chunkCount - 1);
			out.writeInt(totalSize);
			RecordStoreManager.writeAuxiliaryData(aux.toByteArray(), RecordStoreManager.AUX_PREFIX + key);
			MainMidlet.storeRegistry.storeChecksum(key, totalSize);
		} catch ( IOException ioex ) {
			System.out.println("RecordStoreOutputStream : exception while saving auxiliary data");
		}

		super.close();
	}

    private void writeByte(byte b)
    {
		this.buffer[this.bufferPos++] = b;

		// A full buffer is flushed at once, so bufferPos never equals the array length between
		// writes.
		if (this.bufferPos == this.buffer.length) {
	    	this.flushChunk(this.buffer, this.buffer.length);
	    	this.bufferPos = 0;
		}
    }

    private void flushChunk(byte[] data, int size)
    {
	String key = RecordStoreManager.INPUT_STREAM_KEY;
	// the header record is written once, before the first chunk
	if (this.needsHeader)
        {
	    RecordStoreManager.saveChunked(Integer.toString(RouteQuerier.getQueryResult()).getBytes(), key);
	    this.needsHeader = false;
        }
        RecordStoreManager.writeRecord(key + Integer.toString(chunkCount), data, 0, size);

        chunkCount++;
    }
    


}
