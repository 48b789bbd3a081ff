package unnamed;

/**
 * Options of the guided route that the voice prompts read.
 */
public final class TourOptions {
    /**
     * The navigation mode the prompt distances are rounded for; 3 (on foot) rounds to the middle
     * between two announced distances.
     */
    public int costTracker;
}
