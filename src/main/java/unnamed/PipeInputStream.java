/*
 * An InputStream over a BytePipe. Each read blocks inside the pipe and returns -1 once the pipe is
 * closed and drained, or when the wait is interrupted. available reports the pipe's unread byte
 * count.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class PipeInputStream extends InputStream {
   private final BytePipe pipe;

   public final int read() throws IOException {
      return this.pipe.readByte();
   }

   public final int read(byte[] buffer, int offset, int length) throws IOException {
      return this.pipe.readBytes(buffer, offset, length);
   }

   public final int available() throws IOException {
      return this.pipe.available;
   }

   private PipeInputStream(BytePipe pipe) {
      this.pipe = pipe;
   }

   public PipeInputStream(BytePipe pipe, PipeAccessToken token) {
      this(pipe);
   }
}
