/*
 * The insecure call gets the secure RFCOMM socket instead of a separate insecure one.
 */
package stubs.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * The Bluetooth printer's insecure RFCOMM socket: Robolectric's device shadow gives only the secure
 * one, so the insecure call (the CPCL print) gets the same socket, whose output a test reads.
 */
@Implements(BluetoothDevice.class)
public class ShadowPrinter extends ShadowBluetoothDevice {
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws java.io.IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
