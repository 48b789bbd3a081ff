package unnamed;

/**
 * A test on one item of a PagedSequence (a directed edge id, edge = item >> 1), used by
 * PagedSequence.indexOfMatch to find the first item that passes.
 */
public interface ItemMatcher {
    /**
     * Returning true ends the search at this item.
     */
    boolean matches(EdgeStore source, int item);
}
