// Stand-in for the AirWatch MDM SDK's com.airwatch.sdk.SDKManager (not served): no device management is
// present, so there is never a managed application configuration.
package com.airwatch.sdk;

import android.content.Context;

import java.util.Map;

public class SDKManager {

    private SDKManager() {
    }

    public static SDKManager init(Context context) {
        return new SDKManager();
    }

    /** The managed configuration pushed to this app: none, the device is not enrolled. */
    public Map<String, String> getApplicationConfigSetting() {
        // Null on every call, so callers must handle a null map.
        return null;
    }
}
