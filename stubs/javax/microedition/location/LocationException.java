/*
 * Stand-in for JSR-179 (Location API), which no registry serves for MicroEmulator 2.0.4: thrown when no location
 * provider can be had, or no position is known (LocationService, com.nokia.mid.location.LocationUtil).
 */
package javax.microedition.location;

public class LocationException extends Exception {

    public LocationException() {
    }

    public LocationException(String message) {
        super(message);
    }
}
