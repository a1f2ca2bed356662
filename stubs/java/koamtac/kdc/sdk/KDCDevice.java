// Stand-in for the KOAMTAC KDC SDK's koamtac.kdc.sdk.KDCDevice (the KDC scanner SDK is not served; a plain stand-in connecting to no device): a reader reached
// over Bluetooth or USB, named and typed from the Android device it wraps.
package koamtac.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

public class KDCDevice<T> {

    private final T device;

    public KDCDevice(T device) {
        this.device = device;
    }

    public T GetDevice() {
        return device;
    }

    /** "BLUETOOTH" or "USB". */
    public String GetType() {
        if (device instanceof BluetoothDevice) {
            return "BLUETOOTH";
        }
        return device instanceof UsbDevice ? "USB" : "";
    }

    public String GetDeviceName() {
        if (device instanceof BluetoothDevice) {
            return ((BluetoothDevice) device).getName();
        }
        return device instanceof UsbDevice ? ((UsbDevice) device).getProductName() : "";
    }

    /** The reader's model name: here the name its Android device gives. */
    public String GetKdcName() {
        return GetDeviceName();
    }
}
