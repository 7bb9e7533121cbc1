package unnamed;

import javax.microedition.location.Location;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * Fills the server's location form with the current position.
 *
 * The form (postData) is a list of "name=quantity" fields joined by '&'.
 * A quantity that names a location value (latitude, longitude, altitude,
 * horizontalAccuracy, verticalAccuracy, timestamp; case ignored) is replaced
 * by the current one; any other value is sent as it is.
 */
public final class GeoParser {

    /** Seconds to wait for a position. */
    private static final int TIMEOUT = 10;

    /**
     * Returns the filled fields; no field when no position can be had
     * (the location privacy choice alone is then sent), null without a form.
     */
    public static final PostData parse(String postData) {
        if (postData == null) {
            return null;
        }
        PostData posts = new PostData(1);
        Location location = currentLocation();
        if (location == null) {
            return posts;
        }
        QualifiedCoordinates coordinates = location.getQualifiedCoordinates();
        int start = 0;
        int len = postData.length();
        while (start < len) {
            int end = postData.indexOf('&', start);
            if (end < 0) {
                end = len;
            }
            String field = postData.substring(start, end).trim();
            start = end + 1;
            int eq = field.indexOf('=');
            if (field.length() == 0 || eq == 0) {
                continue;
            }
            String name = eq < 0 ? field : field.substring(0, eq);
            String value = eq < 0 ? field : field.substring(eq + 1);
            String current = valueOf(value, coordinates, location.getTimestamp());
            if (current == null) {
                // a location value that is not known
                continue;
            }
            posts.add(name, current);
        }
        return posts;
    }

    /**
     * The current value of a location quantity, the value itself if it names
     * none, or null if the quantity is not known.
     */
    private static String valueOf(String quantity, QualifiedCoordinates c, long timestamp) {
        if (quantity.equalsIgnoreCase("latitude")) {
            return Double.toString(c.getLatitude());
        } else if (quantity.equalsIgnoreCase("longitude")) {
            return Double.toString(c.getLongitude());
        } else if (quantity.equalsIgnoreCase("altitude")) {
            return known(c.getAltitude());
        } else if (quantity.equalsIgnoreCase("horizontalAccuracy")) {
            return known(c.getHorizontalAccuracy());
        } else if (quantity.equalsIgnoreCase("verticalAccuracy")) {
            return known(c.getVerticalAccuracy());
        } else if (quantity.equalsIgnoreCase("timestamp")) {
            return Long.toString(timestamp);
        }
        return quantity;
    }

    private static String known(float value) {
        return Float.isNaN(value) ? null : Float.toString(value);
    }

    /**
     * The current valid location, or null when there is no location
     * provider or no position.
     */
    private static Location currentLocation() {
        try {
            LocationProviderFactory factory = LocationProviderFactory.createInstance();
            if (factory == null) {
                return null;
            }
            LocationProvider provider = factory.createLocationProvider(new int[0], null);
            if (provider == null) {
                return null;
            }
            Location location = provider.getLocation(TIMEOUT);
            if (location == null || !location.isValid() || location.getQualifiedCoordinates() == null) {
                return null;
            }
            return location;
        } catch (Exception e) {
            return null;
        }
    }
}
