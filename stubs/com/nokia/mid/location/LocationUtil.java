/*
 * Stand-in for the Nokia location utility (com.nokia.mid.location), which no registry serves: it gives the
 * device's JSR-179 LocationProvider (LocationService). A desktop has one source of positions whatever the
 * criteria ask: the system properties location.latitude and location.longitude (degrees), and, when known,
 * location.altitude (metres), location.horizontalAccuracy and location.verticalAccuracy (metres). Without
 * latitude and longitude there is no fix, and getLocation throws LocationException once its timeout is over.
 */
package com.nokia.mid.location;

import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public class LocationUtil {

    public static LocationProvider getLocationProvider(int[] criteria, String key) throws LocationException {
        return new LocationProvider() {
            public Location getLocation(int timeout) throws LocationException, InterruptedException {
                long deadline = System.currentTimeMillis() + (timeout > 0 ? timeout * 1000L : 0);
                while (true) {
                    String latitude = System.getProperty("location.latitude");
                    String longitude = System.getProperty("location.longitude");
                    if (latitude != null && longitude != null) {
                        try {
                            return new Location(new QualifiedCoordinates(Double.parseDouble(latitude),
                                    Double.parseDouble(longitude), number("location.altitude"),
                                    number("location.horizontalAccuracy"), number("location.verticalAccuracy")),
                                    System.currentTimeMillis());
                        } catch (NumberFormatException e) {
                            throw new LocationException("bad location property: " + e.getMessage());
                        }
                    }
                    if (System.currentTimeMillis() >= deadline) {
                        throw new LocationException("no fix: location.latitude and location.longitude are not set");
                    }
                    Thread.sleep(100);
                }
            }
        };
    }

    private static float number(String property) {
        String value = System.getProperty(property);
        return value != null ? Float.parseFloat(value) : Float.NaN;
    }
}
