package unnamed;

/**
 * Results of RouteMatcher.match: OK, or the reason why no faster route was found.
 */
public final class MatchCode {
   /**
    * Only OK is success; every other value names a different reason and is compared as a plain
    * int.
    */
   public static final int OK = 0;
   public static final int NOT_STARTED = 1;
   public static final int TOO_CLOSE = 2;
   public static final int TRACK_CHANGED = 3;
   public static final int NO_MATCH = 4;
   public static final int ROUTE_FAILED = 5;
   public static final int SUMMARY_FAILED = 6;
   public static final int SAME_ROUTE = 7;
   public static final int NOT_FASTER = 8;
   public static final int TRACK_BLOCKED = 9;
   public static final int NAME_FAILED = 10;
}
