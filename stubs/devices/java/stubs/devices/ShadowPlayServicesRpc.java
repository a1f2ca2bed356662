/*
 * send reads only gcm.topic and delete, and it answers every request with the fixed TOKEN and
 * never an error, unlike the real Rpc. topics is static, and reset empties it between tests.
 */
package stubs.devices;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.gms.cloudmessaging.Rpc;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * The device's Google Play services as Firebase Messaging reaches them (cloudmessaging.Rpc, the
 * register intent to the Play services app): the host has none, so they answer as on a device that
 * has them. A token request gets this device's push token; a topic request ("gcm.topic", with
 * "delete" to leave) is kept in the device's topic list and answered with the token.
 */
@Implements(Rpc.class)
public class ShadowPlayServicesRpc {

	public static final String TOKEN = "device-push-token-1";

	/** The topics this device is subscribed to (names without "/topics/"). */
	public static final Set<String> topics = new ConcurrentSkipListSet<>();

	@Implementation
	protected Task<Bundle> send(Bundle request) {
		String topic = request.getString("gcm.topic");
		if (topic != null) {
			String name = topic.substring("/topics/".length());
			if (request.containsKey("delete")) {
				topics.remove(name);
			} else {
				topics.add(name);
			}
		}
		Bundle reply = new Bundle();
		reply.putString("registration_id", TOKEN);
		return Tasks.forResult(reply);
	}

	/**
	 * Puts the Play services app on the device as Firebase looks for it: the package, holding the
	 * permission to send push messages, with its token-request receiver.
	 */
	public static void install(Context context) {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.requestedPermissions = new String[]{"com.google.android.c2dm.permission.SEND"};
		gms.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
		ShadowPackageManager pm = Shadows.shadowOf(context.getPackageManager());
		pm.installPackage(gms);
		ComponentName receiver = new ComponentName(gms.packageName, "com.google.android.gms.gcm.GcmReceiver");
		pm.addReceiverIfNotPresent(receiver);
		pm.addIntentFilterForReceiver(receiver, new IntentFilter("com.google.iid.TOKEN_REQUEST"));
	}

	@Resetter
	public static void reset() {
		topics.clear();
	}
}
