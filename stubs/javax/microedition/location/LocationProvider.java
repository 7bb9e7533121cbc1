/*
 * Stand-in for JSR-179 (Location API), which no registry serves for MicroEmulator 2.0.4: the device's source of
 * positions, as com.nokia.mid.location.LocationUtil.getLocationProvider gives it (LocationService).
 */
package javax.microedition.location;

public abstract class LocationProvider {

    protected LocationProvider() {
    }

    /**
     * The current position, waiting at most timeout seconds for one (-1: the provider's own default).
     * LocationException when there is none by then.
     */
    public abstract Location getLocation(int timeout) throws LocationException, InterruptedException;
}
