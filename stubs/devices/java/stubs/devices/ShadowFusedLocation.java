/*
 * A dynamic proxy stands in for the client. A static map from each callback to its
 * LocationListener lets a repeated request or removeLocationUpdates unhook the earlier listener
 * from both providers.
 */
package stubs.devices;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's Google Play services for the location jobs: the fused location provider, which the
 * host lacks, answers as on a device from the GPS and network providers of Android's LocationManager
 * (Robolectric's shadow, where a test sets the fixes): the last location is the newest fix of an
 * enabled provider, updates are the providers' fixes as they come; with location off there are none.
 */
@Implements(LocationServices.class)
public class ShadowFusedLocation {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final Map<Object, LocationListener> UPDATES = new HashMap<>();

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getLastLocation": {
                            Location newest = null;
                            for (String p : PROVIDERS) {
                                Location l = lm.isProviderEnabled(p) ? lm.getLastKnownLocation(p) : null;
                                newest = l != null && (newest == null || l.getTime() > newest.getTime()) ? l : newest;
                            }
                            return Tasks.forResult(newest);
                        }
                        case "requestLocationUpdates": {
                            LocationCallback callback = (LocationCallback) args[1];
                            LocationListener listener = l -> callback.onLocationResult(LocationResult.create(Collections.singletonList(l)));
                            removeUpdates(lm, callback);
                            UPDATES.put(callback, listener);
                            for (String p : PROVIDERS) {
                                // The LocationRequest is ignored and every fix is passed on,
                                // unlike the fused provider, which paces updates by the request's
                                // interval.
                                lm.requestLocationUpdates(p, 0, 0, listener, args[2] != null ? (Looper) args[2] : Looper.myLooper());
                            }
                            return Tasks.forResult(null);
                        }
                        case "removeLocationUpdates":
                            removeUpdates(lm, args[0]);
                            return Tasks.forResult(null);
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private static void removeUpdates(LocationManager lm, Object callback) {
        LocationListener listener = UPDATES.remove(callback);
        if (listener != null) {
            lm.removeUpdates(listener);
        }
    }
}
