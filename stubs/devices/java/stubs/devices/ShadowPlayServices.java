/*
 * Every availability check gives SUCCESS, unlike the library's real device check.
 */
package stubs.devices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's Google Play services for the start tests: the host has none, so the launcher's
 * availability check is answered as on a device that has them.
 */
@Implements(GooglePlayServicesUtilLight.class)
public class ShadowPlayServices {

	@Implementation
	protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
		return ConnectionResult.SUCCESS;
	}
}
