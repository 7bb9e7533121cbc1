/*
 * Gets a location provider from Nokia's LocationUtil for the given criteria and returns null
 * instead of throwing on a LocationException.
 */
package unnamed;

import com.nokia.mid.location.LocationUtil;

import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

public final class LocationService extends LocationProviderFactory
{
    public final LocationProvider createLocationProvider(final int[] array, final String s)
    {
        try
        {
            return LocationUtil.getLocationProvider(array, s);
        }
        catch (LocationException ex)
        {
            return null;
        }
    }
}
