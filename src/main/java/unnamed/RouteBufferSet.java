package unnamed;

/**
 * Three parallel int buffers indexed alike. Every reset appends one entry to each, so they keep
 * the same length.
 */
public final class RouteBufferSet {
    private IntVector latLonBuffer;
    private IntVector speedBuffer;
    private IntVector angleBuffer;

    /**
     * Instantiates a new route buffer set holding one entry.
     */
    public RouteBufferSet() {
        // A new set therefore starts with one entry: speed -1, lat/lon 0 and angle 0.
        allocate();
    }

    /**
     * Sets the child link of a node.
     *
     * @param index the index
     * @param value the value
     */
    public final void setChildLink(int index, int value) {
        latLonBuffer.set(index, value);
    }

    /**
     * Gets the child link of a node.
     *
     * @param index the index
     * @return the child link
     */
    public final int getChildLink(int index) {
        return latLonBuffer.get(index);
    }

    /**
     * Sets the first point of a node.
     *
     * @param index the index
     * @param speed the speed
     */
    public final void setFirstPoint(int index, int speed) {
        speedBuffer.set(index, speed);
    }

    /**
     * Gets the first point of a node.
     *
     * @param index the index
     * @return the first point, -1 when none
     */
    public final int getFirstPoint(int index) {
        return speedBuffer.get(index);
    }

    /**
     * Sets the next link of a link.
     *
     * @param index the index
     * @param angle the angle
     */
    public final void setNextLink(int index, int angle) {
        angleBuffer.set(index, angle);
    }

    /**
     * Gets the next link of a link.
     *
     * @param index the index
     * @return the next link
     */
    public final int getNextLink(int index) {
        return angleBuffer.get(index);
    }

    /**
     * Appends a default entry to every buffer, creating the buffers on first use.
     *
     * @return the index of the appended entry
     */
    public final int allocate() {
        if (speedBuffer == null) {
            speedBuffer = new IntVector(10);
        }
        if (latLonBuffer == null) {
            latLonBuffer = new IntVector(10);
        }

        // -1 marks a speed not yet set, while position and angle default to 0.
        speedBuffer.add(-1);
        latLonBuffer.add(0);

        if (angleBuffer == null) {
            angleBuffer = new IntVector(10);
        }
        angleBuffer.add(0);
        // The index of the entry just added, e.g. 0 after the first call.
        return speedBuffer.size - 1;
    }

    /**
     * Point count.
     *
     * @return the number of entries, or -1 before any buffer exists
     */
    public final int size() {
        if (speedBuffer == null) {
            return -1;
        }
        return speedBuffer.size;
    }

}
