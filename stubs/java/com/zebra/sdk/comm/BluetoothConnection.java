// Stand-in for the Zebra Link-OS SDK's com.zebra.sdk.comm.BluetoothConnection (the Zebra printer SDK is not served): a
// serial-port (RFCOMM) socket to the printer at the given Bluetooth address, over the host's Bluetooth; any
// failure is reported as a ConnectionException.
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Only open, close, write and sendAndWaitForResponse are implemented; the SDK's
 * BluetoothConnection also offers members such as isConnected and getMACAddress, which are absent
 * here.
 */
public class BluetoothConnection implements Connection {

    /** Serial Port Profile. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final long POLL_MILLIS = 20;

    private final String macAddress;
    private BluetoothSocket socket;
    private InputStream in;
    private OutputStream out;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public void open() throws ConnectionException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new ConnectionException("No Bluetooth on this device");
        }
        try {
            socket = adapter.getRemoteDevice(macAddress).createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (IOException | RuntimeException e) {
            close();
            throw new ConnectionException("Could not connect to the printer " + macAddress, e);
        }
    }

    @Override
    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
        socket = null;
        in = null;
        out = null;
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        if (out == null) {
            throw new ConnectionException("The connection is not open");
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw new ConnectionException("Could not write to the printer", e);
        }
    }

    @Override
    public byte[] sendAndWaitForResponse(byte[] data, int maxTimeoutForRead, int timeToWaitForMoreData,
                                         String terminator) throws ConnectionException {
        write(data);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            long deadline = SystemClock.uptimeMillis() + maxTimeoutForRead;
            while (true) {
                int available = in.available();
                if (available > 0) {
                    byte[] buffer = new byte[available];
                    int n = in.read(buffer);
                    if (n < 0) {
                        break;
                    }
                    reply.write(buffer, 0, n);
                    if (terminator != null
                            && new String(reply.toByteArray(), StandardCharsets.ISO_8859_1).endsWith(terminator)) {
                        break;
                    }
                    deadline = SystemClock.uptimeMillis() + timeToWaitForMoreData;
                } else if (SystemClock.uptimeMillis() >= deadline) {
                    break;
                } else {
                    SystemClock.sleep(POLL_MILLIS);
                }
            }
        } catch (IOException e) {
            throw new ConnectionException("Could not read from the printer", e);
        }
        return reply.toByteArray();
    }
}
