package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Passes reads through from a source and writes each byte read to copy, when copy is set.
 */
public final class TeeInputStream extends InputStream {
   private final InputStream source;
   public OutputStream copy;

   public TeeInputStream(InputStream source, OutputStream copy) {
      this.source = source;
      this.copy = copy;
   }

   public final int read() throws IOException {
      int b = this.source.read();
      // A negative value means end of stream and is not copied.
      if (b >= 0 && this.copy != null) {
         this.copy.write(b);
      }
      return b;
   }

   public final int read(byte[] buffer, int offset, int length) throws IOException {
      int n = this.source.read(buffer, offset, length);
      // n is -1 at end of stream and 0 for a zero length, so only bytes actually read reach copy.
      if (n > 0 && this.copy != null) {
         this.copy.write(buffer, offset, n);
      }
      return n;
   }

   public final int available() throws IOException {
      return this.source.available();
   }

   /**
    * A tee over a connection that failed to open has no source and closes nothing.
    */
   public final void close() throws IOException {
      if (this.source != null) {
         // Closing the tee leaves copy open; only closeCopy closes it.
         this.source.close();
      }
   }

   public final void closeCopy() throws IOException {
      if (this.copy != null) {
         this.copy.close();
         // Cleared so later reads stop copying and a second closeCopy does nothing.
         this.copy = null;
      }
   }
}
