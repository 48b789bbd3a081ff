package unnamed;

/**
 * An observer of a PagedSequence: it is reset whenever the sequence grows past a multiple of its
 * weight, or when the sequence is full.
 */
public interface LevelContext {
    /**
     * The number of items between two resets; 0 counts as 1.
     */
    int getWeight();

    /**
     * Called by the sequence itself; getWeight sets how often.
     */
    void reset();
}
