/*
 * Stand-in for JSR-179 (Location API), which no registry serves for MicroEmulator 2.0.4: a position in degrees
 * (WGS84) and metres, with its accuracies in metres; Float.NaN where one is not known.
 */
package javax.microedition.location;

public class QualifiedCoordinates {

    private final double latitude;
    private final double longitude;
    private final float altitude;
    private final float horizontalAccuracy;
    private final float verticalAccuracy;

    public QualifiedCoordinates(double latitude, double longitude, float altitude, float horizontalAccuracy,
            float verticalAccuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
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

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public float getVerticalAccuracy() {
        return verticalAccuracy;
    }
}
