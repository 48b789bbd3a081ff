package unnamed;

/**
 * Where a resumable route decode stopped: the stage (0 summary, 1 steps, 2 done), the next step to
 * read, and the stream position after the last complete part.
 */
public final class DecodeProgress {
    public int stage;
    public int index;
    public int position;

    /**
     * True once every step has been decoded.
     */
    public final boolean isComplete() {
        return this.stage == 2;
    }
}
