/*
 * A linked-list node holding a 4096-byte buffer for BytePipe; the token argument is ignored.
 */
package unnamed;

public final class Chunk {
   public Chunk next;
   public byte[] data;

   private Chunk() {
      this.next = null;
      this.data = new byte[4096];
   }

   public Chunk(PipeAccessToken token) {
      this();
   }
}
