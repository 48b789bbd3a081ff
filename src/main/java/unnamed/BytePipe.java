/*
 * An in-memory first-in, first-out byte pipe between a writing thread and a reading thread, built
 * from a linked chain of 4096-byte Chunks. Writes fill writeChunk at writePos, reads drain
 * readChunk at readPos, and available counts the bytes written but not yet read. A chunk that has
 * been fully read is unlinked from the head and appended after freeChunk, the chain's tail, so
 * later writes reuse it instead of allocating. Every access synchronizes on the pipe: readers
 * wait, and each write or close calls notifyAll so that blocked readers recheck.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BytePipe {
   /**
    * Public because PipeInputStream.available reads it directly.
    */
   public int available;
   private Chunk readChunk;
   private int readPos;
   private int writePos;
   /**
    * Milliseconds for each wait. A wait that times out only loops back to recheck, so a reader
    * keeps waiting until data arrives, the pipe closes or the thread is interrupted.
    */
   private int timeout;
   private boolean closed;
   private Chunk writeChunk;
   /**
    * The last chunk in the chain. It stays null until the first write, which is how the write
    * methods detect an empty pipe.
    */
   private Chunk freeChunk;

   public BytePipe() {
      this.readChunk = this.writeChunk = this.freeChunk = null;
      this.available = this.readPos = this.writePos = 0;
      this.timeout = 60000;
      this.closed = false;
   }

   public BytePipe(int timeout) {
      this.readChunk = this.writeChunk = this.freeChunk = null;
      this.available = this.readPos = this.writePos = 0;
      this.timeout = 60000;
      this.closed = false;
      this.timeout = timeout;
   }

   public final InputStream openInputStream() {
      return new PipeInputStream(this, (PipeAccessToken)null);
   }

   public final OutputStream openOutputStream() {
      return new PipeOutputStream(this, (PipeAccessToken)null);
   }

   public final synchronized void close() {
      this.closed = true;
      this.notifyAll();
   }

   public final synchronized int readByte() throws IOException {
      // Blocks while empty. Close with nothing left, or an interrupt, returns -1, just as at end
      // of stream.
      while(this.available == 0) {
         if (this.closed) {
            return -1;
         }

         try {
            this.wait((long)this.timeout);
         } catch (InterruptedException e) {
            return -1;
         }
      }

      // move the exhausted chunk to the end of the chain for reuse
      if (0 >= this.readChunk.data.length - this.readPos) {
         this.freeChunk.next = this.readChunk;
         this.freeChunk = this.freeChunk.next;
         // readChunk must advance before the recycled chunk's link is cleared, or the link to the
         // remaining data would be lost.
         this.readChunk = this.readChunk.next;
         this.freeChunk.next = null;
         this.readPos = 0;
      }

      byte value = this.readChunk.data[this.readPos];
      ++this.readPos;
      --this.available;
      // Converts the signed byte to 0..255; for example, byte -1 gives 127 | 128 = 255, and -128
      // gives 0 | 128 = 128.
      if (value < 0) {
         return value & 127 | 128;
      }

      return value;
   }

   public final synchronized int readBytes(byte[] buffer, int offset, int length) throws IOException {
      // While the pipe is open it waits for the full length rather than returning part of it.
      // After close, the length shrinks to what is left: asking for 100 with 30 buffered returns
      // 30, and the next call returns -1.
      while(this.available < length) {
         if (this.closed) {
            if (this.available == 0) {
               return -1;
            }

            length = this.available;
            continue;
         }

         try {
            this.wait((long)this.timeout);
         } catch (InterruptedException e) {
            return -1;
         }
      }

      int remaining = length;
      // Copies across chunk boundaries, recycling each exhausted chunk as readByte does.
      while(remaining > 0) {
         int chunkLeft = this.readChunk.data.length - this.readPos;
         if (0 >= chunkLeft) {
            this.freeChunk.next = this.readChunk;
            this.freeChunk = this.freeChunk.next;
            this.readChunk = this.readChunk.next;
            this.freeChunk.next = null;
            this.readPos = 0;
            chunkLeft = this.readChunk.data.length;
         }

         if (chunkLeft >= remaining) {
            System.arraycopy(this.readChunk.data, this.readPos, buffer, offset, remaining);
            this.readPos += remaining;
            break;
         }

         System.arraycopy(this.readChunk.data, this.readPos, buffer, offset, chunkLeft);
         remaining -= chunkLeft;
         offset += chunkLeft;
         this.readPos += chunkLeft;
      }

      this.available -= length;
      return length;
   }

   public final synchronized void writeByte(int value) throws IOException {
      // The first write creates one chunk that serves as the read, write and tail chunk at the
      // same time.
      if (null == this.freeChunk) {
         this.freeChunk = new Chunk((PipeAccessToken)null);
         this.writePos = 0;
         this.writeChunk = this.freeChunk;
         this.readChunk = this.freeChunk;
      }

      // When the write chunk is full, move to a recycled chunk already linked after it, or else
      // append a new chunk, which becomes the tail.
      if (0 >= this.writeChunk.data.length - this.writePos) {
         if (null == this.writeChunk.next) {
            this.freeChunk = this.writeChunk.next = new Chunk((PipeAccessToken)null);
         }

         this.writeChunk = this.writeChunk.next;
         this.writePos = 0;
      }

      this.writeChunk.data[this.writePos] = (byte)value;
      ++this.writePos;
      ++this.available;
      this.notifyAll();
   }

   public final synchronized void writeBytes(byte[] buffer, int offset, int length) throws IOException {
      int remaining = length;

      // The remaining > 0 guard keeps a zero-length write from allocating anything.
      if (remaining > 0 && null == this.freeChunk) {
         this.freeChunk = new Chunk((PipeAccessToken)null);
         this.writePos = 0;
         this.writeChunk = this.freeChunk;
         this.readChunk = this.freeChunk;
      }

      while(remaining > 0) {
         int chunkLeft = this.writeChunk.data.length - this.writePos;
         if (chunkLeft <= 0) {
            if (null == this.writeChunk.next) {
               this.freeChunk = this.writeChunk.next = new Chunk((PipeAccessToken)null);
            }

            this.writeChunk = this.writeChunk.next;
            this.writePos = 0;
            chunkLeft = this.writeChunk.data.length;
         }

         if (chunkLeft < remaining) {
            System.arraycopy(buffer, offset, this.writeChunk.data, this.writePos, chunkLeft);
            remaining -= chunkLeft;
            offset += chunkLeft;
            this.writePos += chunkLeft;
         } else {
            System.arraycopy(buffer, offset, this.writeChunk.data, this.writePos, remaining);
            this.writePos += remaining;
            remaining = 0;
         }
      }

      // The count and the wakeup are updated once, after all bytes are copied, so readers never
      // see a partly written block counted.
      this.available += length;
      if (length > 0) {
         this.notifyAll();
      }

   }
}
