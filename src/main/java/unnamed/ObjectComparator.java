package unnamed;

/**
 * Orders two objects: negative, zero or positive as the first is before, equal to or after the
 * second.
 */
public interface ObjectComparator {
   /**
    * Only the sign of the result counts, not its size.
    */
   int compare(Object first, Object second);
}
