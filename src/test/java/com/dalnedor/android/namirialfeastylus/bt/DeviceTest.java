/*
 * Tests Device. It is built from an Android BluetoothDevice and takes its model name, button count
 * and maximum pressure from the Bluetooth name. The test also covers the JSON round trip of its
 * connection state and battery level. Robolectric shadows supply the adapter, the remote device,
 * its name and the permission.
 */
package com.dalnedor.android.namirialfeastylus.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void stylusModelAndStateFromBluetoothDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // BLUETOOTH_CONNECT is granted before the Bluetooth device is read.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice bt = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        // This short name selects the model; getShortName returns it unchanged.
        shadowOf(bt).setName("Stylus6");

        Device device = new Device(bt);
        assertEquals("Bamboo Sketch", device.getName());
        assertEquals("Stylus6", device.getShortName());
        assertEquals("00:11:22:AA:BB:CC", device.getMacAddress());
        // The model chosen by this name is expected to have 2 buttons and a maximum pressure of
        // 2047.
        assertEquals(2, device.getButtonCount());
        assertEquals(2047, device.getMaximumPressure());

        device.setIsCurrentlyConnected(true);
        device.setBatteryLevel(80);
        // The JSON round trip keeps the connection flag, the battery level and the model name.
        Device copy = Device.fromJson(Device.toJson(device));
        assertTrue(copy.isCurrentlyConnected());
        assertEquals(80, copy.getBatteryLevel());
        assertEquals("Bamboo Sketch", copy.getName());

        // renamed stylus: the driver follows the device's new name
        shadowOf(bt).setName("Stylus5 pen");
        // updateFromBluetoothDevice re-derives the model from the new name, and the maximum
        // pressure becomes 4095.
        device.updateFromBluetoothDevice(bt);
        assertEquals("Bamboo Fineline 3", device.getName());
        assertEquals(4095, device.getMaximumPressure());
        // Malformed JSON gives null rather than an exception.
        assertNull(Device.fromJson("{not json"));
    }
}
