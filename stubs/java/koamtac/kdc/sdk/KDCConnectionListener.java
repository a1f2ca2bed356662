// Stand-in for the KOAMTAC KDC SDK's koamtac.kdc.sdk.KDCConnectionListener (the KDC scanner SDK is not served; a plain stand-in connecting to no device).
package koamtac.kdc.sdk;

import android.bluetooth.BluetoothDevice;

public interface KDCConnectionListener {

    void ConnectionChanged(BluetoothDevice device, int state);
}
