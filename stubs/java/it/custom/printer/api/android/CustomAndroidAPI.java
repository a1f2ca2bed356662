// Stand-in for the Custom printer API's it.custom.printer.api.android.CustomAndroidAPI (the printer maker's API: the first commit has only its bits package):
// opens a paired Bluetooth printer over a serial-port (RFCOMM) socket of the host's Bluetooth and hands back
// a CustomPrinter writing to it; a printer that cannot be reached is reported with an IOException.
package it.custom.printer.api.android;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class CustomAndroidAPI {

    /** Serial Port Profile. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static boolean logEnabled = false;

    public static void EnableLogAPI(boolean enable) {
        logEnabled = enable;
    }

    public CustomPrinter getPrinterDriverBT(BluetoothDevice device) throws IOException {
        if (device == null) {
            throw new IOException("No printer");
        }
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            socket.connect();
            if (logEnabled) {
                Log.d("CustomAndroidAPI", "connected to " + device.getAddress());
            }
            return new CustomPrinter(socket);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // the connect failure is what is reported
            }
            throw e;
        }
    }
}
