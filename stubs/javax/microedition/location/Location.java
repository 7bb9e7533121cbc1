/*
 * Stand-in for JSR-179 (Location API), which no registry serves for MicroEmulator 2.0.4: one position read from a
 * LocationProvider, with the time it was taken.
 */
package javax.microedition.location;

public class Location {

    private final QualifiedCoordinates coordinates;
    private final long timestamp;

    /** coordinates null: an invalid location (no fix). timestamp: milliseconds since 1970. */
    public Location(QualifiedCoordinates coordinates, long timestamp) {
        this.coordinates = coordinates;
        this.timestamp = timestamp;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
