/*
 * Returns a LocationService instance when the Nokia location class can be loaded. Subclasses build
 * LocationProviders from criteria and a key.
 */
package unnamed;

import javax.microedition.location.LocationProvider;

public abstract class LocationProviderFactory {
	
	public static final LocationProviderFactory createInstance(){
		try{
			// fails when the Nokia location API is not available
			Class.forName("com.nokia.mid.location.LocationUtil");
			Class locationServiceClass = Class.forName("unnamed.LocationService");
			return (LocationService) locationServiceClass.newInstance();
		}
		catch(Exception e){
			// Any failed lookup or instantiation gives null, so callers must check the result.
			return null;
		}
	}
	public abstract LocationProvider createLocationProvider(int[] criteria, String key);
	
}
