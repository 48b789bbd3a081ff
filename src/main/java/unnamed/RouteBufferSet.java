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
        reset();
    }

    /**
     * Sets the lat lon.
     *
     * @param index the index
     * @param value the value
     */
    public final void setLatLon(int index, int value) {
        latLonBuffer.set(index, value);
    }

    /**
     * Gets the lat lon.
     *
     * @param index the index
     * @return the lat lon
     */
    public final int getLatLon(int index) {
        return latLonBuffer.get(index);
    }

    /**
     * Sets the speed.
     *
     * @param index the index
     * @param speed the speed
     */
    public final void setSpeed(int index, int speed) {
        speedBuffer.set(index, speed);
    }

    /**
     * Gets the speed.
     *
     * @param index the index
     * @return the speed
     */
    public final int getSpeed(int index) {
        return speedBuffer.get(index);
    }

    /**
     * Sets the angle.
     *
     * @param index the index
     * @param angle the angle
     */
    public final void setAngle(int index, int angle) {
        angleBuffer.set(index, angle);
    }

    /**
     * Gets the angle.
     *
     * @param index the index
     * @return the angle
     */
    public final int getAngle(int index) {
        return angleBuffer.get(index);
    }

    /**
     * Appends a default entry to every buffer, creating the buffers on first use.
     *
     * @return the index of the appended entry
     */
    public final int reset() {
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
    public final int pointCount() {
        if (speedBuffer == null) {
            return -1;
        }
        return speedBuffer.size;
    }

}
