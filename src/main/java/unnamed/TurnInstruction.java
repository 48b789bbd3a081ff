package unnamed;

/**
 * The manoeuvre at the end of one route step: what kind of turn it is, to which side, how sharp,
 * and the roundabout exit.
 */
public final class TurnInstruction {
    /**
     * 0 plain turn, 1 ramp or fork, 2 destination, 3 roundabout, 4 Y-road, 5 end of road, 6 U-turn.
     */
    public int instructionType;
    /** Side of the turn: 0 left, 1 straight, 2 right. */
    public int direction;
    /** Sharpness: 0 straight, 1 slight, 2 normal, 3 sharp, 4 very sharp (index into the turn names). */
    public int modifier;
    /** Roundabout exit (for roundabouts the exit angle); otherwise the exit position. */
    public byte exitNumber;
    /** True when the turn was judged complex enough to be announced in full. */
    public boolean guidance;

    public TurnInstruction() {
        // Defaults: plain turn, straight, no sharpness, exit 0, not announced in full.
        this(0, 1, 0, (byte)0, false);
    }

    public TurnInstruction(final int instructionType) {
        // Only the type is given; the side stays straight.
        this(instructionType, 1, 0, (byte)0, false);
    }

    public TurnInstruction(final TurnInstruction other) {
        // All fields are primitives, so later changes to the copy leave other as it was.
        this(other.instructionType, other.direction, other.modifier, other.exitNumber, other.guidance);
    }

    public TurnInstruction(final int instructionType, final int direction, final int modifier, final byte exitNumber, final boolean guidance) {
        this.instructionType = instructionType;
        this.direction = direction;
        this.modifier = modifier;
        this.exitNumber = exitNumber;
        this.guidance = guidance;
    }
}
