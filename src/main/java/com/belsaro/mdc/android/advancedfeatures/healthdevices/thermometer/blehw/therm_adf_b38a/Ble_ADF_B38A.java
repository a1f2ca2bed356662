/*
 * Scans for Bluetooth LE devices whose advertised name is "TEMP" (case-insensitive) and connects
 * to the first match. When mDeviceAddress is non-empty, that match must also have that address.
 * Once connected, it discovers services and turns on notifications for the data characteristic by
 * writing the client configuration descriptor. connectToFirstDiscoveredDevice drives the sequence:
 * disconnect, startScan, then a delayed stopScan that reports a timeout if nothing was found. The
 * flags mScanning and mConnected, the handler mStartHandler and the current client mBluetoothGatt
 * are shared between the scan callback, the GATT callback and the public methods.
 */
package com.belsaro.mdc.android.advancedfeatures.healthdevices.thermometer.blehw.therm_adf_b38a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.belsaro.mdc.android.log.Logger;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class Ble_ADF_B38A {

    private Context mContext = null;
    private Ble_ADF_B38A_Callback mCallback = null;


    private BluetoothGatt mBluetoothGatt = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private String mDeviceAddress = "";

    /**
     * Minimum gap in milliseconds between accepted data-change triggers; the setter never lets it
     * drop below 500.
     */
    private long mDataEventTriggerMillis = MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS;
    /**
     * Wall-clock time of the last accepted trigger; at 0 the first call passes.
     */
    private long mDataEventLastTriggeredMillis = 0;
    private static final int MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS = 500;

    /**
     * Replaced by a new Handler() on every startScan, so it posts to the Looper of the thread that
     * started the scan, and that thread must have a Looper.
     */
    private Handler mStartHandler = null;
    private AtomicBoolean mScanning = new AtomicBoolean(false);
    private AtomicBoolean mConnected = new AtomicBoolean(false);

    private static final int IMMEDIATELY = 0;
    /**
     * Compared with newState in onConnectionStateChange; it equals
     * BluetoothProfile.STATE_CONNECTED.
     */
    private static final int CONNECTED = 2;
    private static final String DEVICE_NAME = "TEMP";


    /**
     * Compared with UUID.toString(), which always yields the full 36-character form, so this is
     * given in the full form too.
     */
    private static final String SERVICE_UUID = "00001809-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC_DATA_UUID = "00002a1c-0000-1000-8000-00805f9b34fb";
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    private static final String TAG = "BLE_ADF_B38A";

    /**
     * mBluetoothAdapter stays null when no BluetoothManager is returned;
     * setCharacteristicNotification checks for that before using the client.
     */
    public Ble_ADF_B38A(Context context, Ble_ADF_B38A_Callback callback){

        this.mContext = context;
        this.mCallback = callback;

        final BluetoothManager bluetoothManager = (BluetoothManager) this.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

    }




    private final BluetoothGattCallback mBluetoothGattCallBack = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            Log.d(TAG, "BluetoothGattCallback onConnectionStateChange: " + status + " -> " + newState);
            if (newState == CONNECTED) {
                // Discovery only starts the work; the result arrives later in
                // onServicesDiscovered, which enables notifications.
                gatt.discoverServices();
                mConnected.set(true);
                Ble_ADF_B38A.this.mCallback.onConnected();
            } else {
                // Every state other than connected, including connecting and disconnecting, is
                // reported as onDisconnected.
                mConnected.set(false);
                // A dropped link's client is closed so its GATT slot is freed.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close();
                    // The field is cleared only when the closed client is the current one, so a
                    // newer client from connect is kept.
                    if (gatt == mBluetoothGatt) mBluetoothGatt = null;
                }
                Ble_ADF_B38A.this.mCallback.onDisconnected();
            }

        }


        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // On a failed discovery no notification is enabled and the owner is not told.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = gatt.getServices();
                for (BluetoothGattService service : services) {
                    // Both UUID comparisons ignore case; every matching characteristic in every
                    // matching service gets notifications enabled.
                    if (service.getUuid().toString().equalsIgnoreCase(SERVICE_UUID)) {
                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_DATA_UUID)) {
                                setCharacteristicNotification(characteristic);
                            }
                        }
                    }
                }
            }

        }


        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }


        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }


        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] data = characteristic.getValue();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }
    };


    /**
     * Enabling takes two steps: the local setCharacteristicNotification call and writing
     * ENABLE_NOTIFICATION_VALUE into the descriptor on the remote device. It does nothing when
     * there is no adapter or no current client, for example after the link has dropped.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic) {

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            // On API 19 and lower, the calling thread is blocked for 200 ms before the descriptor
            // write.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    // Do Nothing
                }
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }




    /**
     * Throttles triggers by elapsed time. With an interval of 500 and the last trigger at 1000, a
     * call at 1400 sees 400 and is skipped, while a call at 1501 sees 501 and records 1501.
     */
    private void triggerDataChanged() {
        if (System.currentTimeMillis() - mDataEventLastTriggeredMillis > mDataEventTriggerMillis) {
            mDataEventLastTriggeredMillis = System.currentTimeMillis();

        }
    }




    /**
     * A delay of 0 (IMMEDIATELY) stops the scan at once with no timeout report. Any other delay
     * schedules a stop after that many milliseconds, which reports onScanTimeout. Both paths do
     * nothing when no scan is running.
     */
    private void stopScan(final int delay) {

        Logger.d(TAG, "stopScan: " + delay);

        if (mScanning.get()) {

            if (delay == IMMEDIATELY) {

                Runnable runnable = () -> {
                    // The flag is checked again inside the runnable because the scan may already
                    // have been stopped before the runnable runs.
                    if (mScanning.get()) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        mScanning.set(false);
                    }
                };
                // Goes ahead of any pending delayed stop, which is removed so it cannot stop a
                // later scan.
                mStartHandler.removeCallbacksAndMessages(null);
                mStartHandler.postAtFrontOfQueue(runnable);
            } else {

                Runnable runnable = () -> {
                    if (mScanning.get()) {

                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        mScanning.set(false);

                        // Reached only when the wait elapsed with the scan still running, meaning
                        // no matching device stopped it first.
                        mCallback.onScanTimeout();

                    }
                };
                mStartHandler.postDelayed(runnable, delay);
            }
        }
    }




    /**
     * compareAndSet lets only one scan run at a time. It returns false while a scan is active, so
     * the caller schedules no second timeout.
     */
    private boolean startScan() {

        if (mScanning.compareAndSet(false, true)) {
            mStartHandler = new Handler();
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            return true;
        } else {
            return false;
        }
    }




    /**
     * Runs once per received advertisement. The immediate stop is posted rather than run inline,
     * so a further match can arrive first; connect then closes the earlier client.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = (device, rssi, scanRecord) -> {

        Log.d(TAG, "onLeScan: " + device.getAddress() + "--" + device.getName());

        String address = device.getAddress();
        String name = device.getName();

        // A device is accepted when the name matches and mDeviceAddress matches; while
        // mDeviceAddress is empty any address is accepted.
        if (name != null && name.equalsIgnoreCase(DEVICE_NAME) && (mDeviceAddress.isEmpty() || mDeviceAddress.equalsIgnoreCase(address))) {
            stopScan(IMMEDIATELY);
            connect(address);
        }

    };


    private void connect(String address) {

        if (address != null) {

            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            // The earlier client is closed before being replaced.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
            // autoConnect false asks for a direct connection attempt; the outcome comes back
            // through mBluetoothGattCallBack.
            mBluetoothGatt = device.connectGatt(mContext, false, mBluetoothGattCallBack);
            mBluetoothGatt.connect();
        }

    }



    /**
     * Only requests the disconnect. The client is closed later, in onConnectionStateChange, once
     * STATE_DISCONNECTED arrives. Exceptions are ignored.
     */
    private void disconnect() {

        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.disconnect();
            } catch (Exception e) {
                //Do Nothing...
            }
        }

    }




    /**
     * Example: with 10000, if no match has stopped the scan after 10 s, the scan is stopped and
     * onScanTimeout fires. Passing 0 equals IMMEDIATELY, which ends the scan straight away without
     * a timeout report.
     */
    public void connectToFirstDiscoveredDevice(int maxWaitMillis) {
        disconnect();
        if (startScan()) {
            stopScan(maxWaitMillis);
        }
    }





    /**
     * Clamped to the minimum: 200 becomes 500, while 1000 is kept.
     */
    public void setOnDataChangeEventTriggerMillis(int onDataChangeEventTriggerMillis) {
        this.mDataEventTriggerMillis = onDataChangeEventTriggerMillis;
        if(this.mDataEventTriggerMillis < MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS){
            this.mDataEventTriggerMillis = MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS;
        }
    }




}
