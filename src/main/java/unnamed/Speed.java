package unnamed;

/**
 * Measure of distance over time. Scalar.
 */
public final class Speed {
    /**
     * Speed in meter per second.
     */
    public int speed;

    /**
     * Construct speed of 0m/s.
     */
    public Speed() {
        speed = 0;
    }

    /**
     * Construct speed bu assigning speed in m/s.
     * 
     * @param speed
     */
    public Speed(int speed) throws IllegalArgumentException {
        if (speed < 0) {
            throw new IllegalArgumentException("wrong speed passed to constructor: " + speed);
        } else {
            this.speed = speed;
        }

    }

    /**
     * Set speed in meter per second.
     * 
     * @param speed
     *            Speed in m/s.
     */
    public void setSpeed(int speed) throws IllegalArgumentException {
        if (speed < 0)
            throw new IllegalArgumentException("wrong speed: " + speed);
        this.speed = speed;
    }

    /**
     * Set speed from kilometers per hour.
     * 
     * @param kmh
     *            Speed in kilometer per hour.
     */
    public void setSpeedKmh(int kmh) throws IllegalArgumentException {
        if (kmh < 0)
            throw new IllegalArgumentException("wrong speed: " + kmh);
        // 1 km/h is 10/36 m/s; integer division rounds down, for example 50 km/h gives 13 m/s.
        this.speed = (kmh * 10) / 36;
    }

    public String toString() {
        return "" + speed + "m/s";
    }

}
