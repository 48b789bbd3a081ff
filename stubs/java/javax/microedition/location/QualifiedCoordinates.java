package javax.microedition.location;

/**
 * Stand-in for JSR-179: coordinates with their horizontal accuracy in metres (NaN when unknown).
 */
public class QualifiedCoordinates extends Coordinates {

    private final float horizontalAccuracy;

    public QualifiedCoordinates(double latitude, double longitude, float altitude, float horizontalAccuracy,
            float verticalAccuracy) {
        super(latitude, longitude, altitude);
        // Vertical accuracy is dropped; JSR-179 keeps it.
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }
}
