/*
 * Holds a byte array together with a ready flag, which defaults to false.
 */
package unnamed;

public final class ByteChunk{
	
	public ByteChunk(final byte[] data){
		this.data = data;
		this.ready = false;
	}
	public ByteChunk(final byte[] data, boolean ready){
		this.data = data;
		this.ready = ready;
	}
	public byte[] data;
	public boolean ready;
}
