/*
 * An OutputStream that appends to a BytePipe and wakes blocked readers. Closing it closes the
 * whole pipe, after which readers drain what is left and then get -1.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class PipeOutputStream extends OutputStream {
   private final BytePipe pipe;

   public final void close() throws IOException {
      this.pipe.close();
   }

   public final void write(int value) throws IOException {
      this.pipe.writeByte(value);
   }

   public final void write(byte[] buffer, int offset, int length) throws IOException {
      this.pipe.writeBytes(buffer, offset, length);
   }

   private PipeOutputStream(BytePipe pipe) {
      this.pipe = pipe;
   }

   public PipeOutputStream(BytePipe pipe, PipeAccessToken token) {
      this(pipe);
   }
}
