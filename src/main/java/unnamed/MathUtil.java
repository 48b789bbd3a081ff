package unnamed;

/**
 * Helpers for the packed road-number keys of EdgeStore.getFlagA/getFlagB.
 */
public final class MathUtil {
   /**
    * The category is the high byte of the key; 0 means no road number.
    */
   public static int categoryOf(short key) {
      // Masked, so a negative key still gives 0 to 255; key 0x0312 gives 3.
      return key >> 8 & 0xFF;
   }
}
