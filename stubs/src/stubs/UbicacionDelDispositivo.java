/*
 * Robolectric shadows that answer Play services location calls from the emulated LocationManager's
 * GPS provider.
 */
package stubs;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the location of Play services' own app, a device service that Robolectric lacks:
 * Robolectric shadows of the calls that LocationActivity makes, answering from the device's own
 * GPS provider (android.location.LocationManager). Registered in robolectric.properties.
 */
public class UbicacionDelDispositivo {

    private static LocationManager gps() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The settings are met while the GPS provider is on. */
    @Implements(SettingsClient.class)
    public static class SombraSettingsClient {

        @Implementation
        protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            // Ignores the request and checks only that GPS is on; Play services fails fixable
            // settings with a ResolvableApiException, this a plain ApiException.
            if (gps().isProviderEnabled(LocationManager.GPS_PROVIDER))
                return Tasks.forResult(new LocationSettingsResponse());
            return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
        }
    }

    /** Each GPS fix reaches the callback as a LocationResult, on the looper it was asked for. */
    @Implements(FusedLocationProviderClient.class)
    public static class SombraFusedLocationProviderClient {

        private final Map<LocationCallback, LocationListener> escuchas = new HashMap<>();

        @Implementation
        protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            LocationListener escucha = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            };
            escuchas.put(callback, escucha);
            // The request's interval and priority are ignored: every GPS fix is passed on.
            gps().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, escucha, looper);
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeLocationUpdates(LocationCallback callback) {
            LocationListener escucha = escuchas.remove(callback);
            if (escucha != null)
                gps().removeUpdates(escucha);
            return Tasks.forResult(null);
        }
    }
}
