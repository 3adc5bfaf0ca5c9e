/*
 * Holds no-op handlers for the status and provider callbacks, and fans a list of locations out to
 * single-location callbacks.
 */
package unnamed;

import android.location.Location;
import android.os.Bundle;

import androidx.core.location.LocationListenerCompat;

import java.util.List;

public abstract class LocationListenerCompatHelper {
    public static void onStatusChanged(LocationListenerCompat instance, int status) {
    }

    public static void onStatusChanged(LocationListenerCompat instance, String provider, int status, Bundle extras) {
    }

    public static void onProviderEnabled(LocationListenerCompat instance, String provider) {
    }

    public static void onProviderDisabled(LocationListenerCompat instance, String provider) {
    }

    /**
     * Calls onLocationChanged once per element in list order; an empty list makes no calls, and a
     * non-Location element throws ClassCastException.
     */
    public static void onLocationsChanged(LocationListenerCompat instance, List locations) {
        int count = locations.size();
        for (int i = 0; i < count; i++) {
            instance.onLocationChanged((Location) locations.get(i));
        }
    }
}
