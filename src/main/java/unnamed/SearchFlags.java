package unnamed;

/**
 * Indices of the per-category values in Snapshot.values, from the category tree's ids.
 */
public final class SearchFlags {
   public static final int EXTRACTION = 0;
   public static final int SEARCH = 1;
   public static final int FREE_SEARCH = 2;
   /**
    * COUNT below names this largest index, not a count; an array over all indices needs COUNT + 1
    * slots.
    */
   public static final int FREE_DETAIL = 3;
   /** Categories offered in the POI search. */
   public static final int ENABLED = SEARCH;
   /** Every category that the server extracts. */
   public static final int ALL = EXTRACTION;
   /** The largest index. */
   public static final int COUNT = FREE_DETAIL;
}
