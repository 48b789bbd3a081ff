package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the compressed numbers that WcfInputStream reads: writeInt the unsigned form of
 * readInt32, writeLong and writeDelta the signed form of readInt64.
 */
public final class DataWriter extends OutputStream {
   private final OutputStream out;

   public DataWriter(OutputStream out) {
      this.out = out;
   }

   public final void write(int b) throws IOException {
      this.out.write(b);
   }

   /**
    * 0..236 take one byte; anything else tag 238 and four big-endian bytes.
    */
   public final void writeInt(int value) throws IOException {
      if (value >= 0 && value <= 236) {
         this.out.write(value);
      } else {
         this.out.write(238);
         this.writeBigEndian(value, 4);
      }
   }

   /**
    * 0..110 take one byte; anything else tag 223 and eight big-endian bytes.
    */
   public final void writeLong(long value) throws IOException {
      if (value >= 0L && value <= 110L) {
         this.out.write((int)value);
      } else {
         this.out.write(223);
         this.writeBigEndian(value, 8);
      }
   }

   public final void writeDelta(long delta) throws IOException {
      this.writeLong(delta);
   }

   private void writeBigEndian(long value, int count) throws IOException {
      for (int shift = (count - 1) * 8; shift >= 0; shift -= 8) {
         this.out.write((int)(value >> shift) & 0xFF);
      }
   }

   public final void flush() throws IOException {
      this.out.flush();
   }
}
