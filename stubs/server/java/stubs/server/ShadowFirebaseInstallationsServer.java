package stubs.server;

import com.google.firebase.installations.FirebaseInstallationsException;
import com.google.firebase.installations.remote.FirebaseInstallationServiceClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stands in for Google's Firebase Installations server, which the Firebase libraries call for an
 * installation id and its auth token: it can't be had, so it is unreachable, as for a device that
 * can't reach it (no request leaves the machine). The libraries go on without the token.
 */
@Implements(FirebaseInstallationServiceClient.class)
public class ShadowFirebaseInstallationsServer {

	@Implementation
	protected HttpURLConnection openHttpURLConnection(URL url, String apiKey) throws FirebaseInstallationsException {
		throw new FirebaseInstallationsException("Firebase Installations Service is unavailable.", FirebaseInstallationsException.Status.UNAVAILABLE);
	}
}
