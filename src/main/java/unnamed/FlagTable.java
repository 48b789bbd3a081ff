/*
 * Holds one flag byte per open-set slot, appended as each slot is created, so either search
 * direction can test and set its own reached, seed and closed bits without touching the other
 * direction's bits.
 */
package unnamed;

// Per-node flag bytes: bits 0-2 belong to the forward search, bits 4-6 to the backward search.
public final class FlagTable extends ByteVector {
   public FlagTable(Router router, int capacity) {
      super(capacity);
   }

   /**
    * Appends a byte with only this direction's seed bit set, e.g. 2 forward or 32 backward; the
    * byte's index becomes the index of the slot being created.
    */
   public final void setSeedBit(boolean forward) {
      this.add((byte)(1 << (!forward ?5 :1)));
   }

   public final boolean isReached(int index, boolean forward) {
      return (this.get(index) & 1 << (!forward ?4 :0)) != 0;
   }

   /**
    * Each mark method ORs one bit into the existing byte, so bits set earlier by either direction
    * are kept.
    */
   public final void markReached(int index, boolean forward) {
      this.set(index, (byte)(1 << (!forward?4 : 0)|this.get(index)));
   }

   public final boolean isSeed(int index, boolean forward) {
      return (this.get(index) & 1 << (!forward?5 : 1)) != 0;
   }

   public final void markSeed(int index, boolean forward) {
      this.set(index, (byte)(1 << (!forward?5:1)|this.get(index)));
   }

   public final boolean isClosed(int index, boolean forward) {
      return (this.get(index) & 1 << (!forward?6:2)) != 0;
   }

   public final void markClosed(int index, boolean forward) {
      this.set(index, (byte)(1 << (!forward?6:2)|this.get(index)));
   }
}
