package javax.microedition.location;

/**
 * Stand-in for JSR-179: one location delivered by the provider, with its speed (m/s), course
 * (degrees from north), time stamp and, as extra info of type
 * "application/X-jsr179-location-nmea", the NMEA sentences it was read from.
 */
public class Location {

    private final boolean valid;
    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;
    private final long timestamp;
    private final String nmea;

    Location(boolean valid, QualifiedCoordinates coordinates, float speed, float course, long timestamp, String nmea) {
        this.valid = valid;
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
        this.nmea = nmea;
    }

    public boolean isValid() {
        return valid;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Only "application/X-jsr179-location-nmea" is known; any other type gives null.
     */
    public String getExtraInfo(String mimetype) {
        return "application/X-jsr179-location-nmea".equals(mimetype) ? nmea : null;
    }
}
