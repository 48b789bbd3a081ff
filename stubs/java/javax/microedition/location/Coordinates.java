package javax.microedition.location;

/**
 * Stand-in for JSR-179: a point in WGS84 degrees, altitude in metres (NaN when unknown).
 */
public class Coordinates {

    private final double latitude;
    private final double longitude;
    private final float altitude;

    public Coordinates(double latitude, double longitude, float altitude) {
        // There is no range check, unlike JSR-179, which throws IllegalArgumentException.
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }
}
