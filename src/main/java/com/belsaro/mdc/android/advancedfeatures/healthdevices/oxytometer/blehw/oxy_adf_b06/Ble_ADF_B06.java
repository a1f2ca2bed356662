/*
 * Scans for a Bluetooth LE device by advertised name, connects to the first match, and turns its
 * notification packets into plethysmogram and pulse/oxygen records delivered to a callback in
 * batches. Control runs from connectToFirstDiscoveredDevice through startScan and a scheduled
 * timeout to the scan callback, which stops the scan and calls connect; the GATT callback then
 * discovers services, enables notifications on the data characteristic, and routes each packet by
 * its first byte. Parsed records collect in two lists, each guarded by its own monitor, until
 * triggerDataChanged empties both into one callback. mScanning, mBluetoothGatt and mStartHandler
 * are shared between the public call, the scan callback and the GATT callback.
 */
package com.belsaro.mdc.android.advancedfeatures.healthdevices.oxytometer.blehw.oxy_adf_b06;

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

import com.belsaro.mdc.android.advancedfeatures.healthdevices.oxytometer.OxyPlethystogram;
import com.belsaro.mdc.android.advancedfeatures.healthdevices.oxytometer.OxyPulseOsPi;
import com.belsaro.mdc.android.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class Ble_ADF_B06 {

    // Debug LOG-TAG
    private static final String TAG = "BLE_ADF_B06";
    // Constant parameters for service, characteristic and device
    private static final String SERVICE_UUID = "CDEACB80-5235-4C07-8846-93A37EE6B86D";
    /**
     * Compared with equalsIgnoreCase because UUID.toString() yields lowercase while SERVICE_UUID
     * is written in uppercase.
     */
    private static final String CHARACTERISTIC_DATA_UUID = "cdeacb81-5235-4c07-8846-93a37ee6b86d";
    /**
     * Matched case-insensitively against the advertised name; the first device whose name matches
     * is the one connected.
     */
    private static final String DEVICE_NAME = "Medical";
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable value to it is
     * what makes the device start sending notifications.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    // Data type values
    private static final byte DATA_TYPE_PLETHYSMOGRAM = (byte) 0x80;
    /**
     * The first byte of every notification selects the parser; packets starting with any other
     * value are dropped.
     */
    private static final byte DATA_TYPE_PULSE_OS_PI = (byte) 0x81;

    // Connection status
    private static final int CONNECTED = 2;

    // Stop scan values
    private static final int IMMEDIATELY = 0;

    /**
     * Lower bound for the batching interval; smaller requested values are raised to this.
     */
    private static final int MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS = 500;

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private final ArrayList<OxyPlethystogram> mPlethystogramDataList;
    private final ArrayList<OxyPulseOsPi> mPulseOsPiDataList;

    private Ble_ADF_B06_Callback mCallback;

    /**
     * Minimum time between two batches sent to the callback.
     */
    private long mDataEventTriggerMillis = MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS;
    /**
     * Starting at 0 makes the first packet after construction trigger a batch at once, since the
     * elapsed time is the whole epoch time.
     */
    private long mDataEventLastTriggeredMillis = 0;
    /**
     * Created in startScan and used by stopScan to post the stop tasks, so stopScan relies on a
     * scan having been started first.
     */
    private Handler mStartHandler = null;

    /**
     * Guards against overlapping scans and tells the posted stop tasks whether a scan is still
     * running.
     */
    private AtomicBoolean mScanning = new AtomicBoolean(false);
    private AtomicBoolean mConnected = new AtomicBoolean(false);

    public Ble_ADF_B06(Context context, Ble_ADF_B06_Callback callback) {
        this.mContext = context;
        this.mCallback = callback;
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            // mBluetoothAdapter stays null when no BluetoothManager is available;
            // setCharacteristicNotification checks for that.
            this.mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        mPlethystogramDataList = new ArrayList<>();
        mPulseOsPiDataList = new ArrayList<>();
    }


    /**
     * The BluetoothGattCallback is used to deliver results to the connected device
     */
    private final BluetoothGattCallback mBluetoothGattCallBack = new BluetoothGattCallback() {

        /**
         *  On connection state change
         *
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG, "BluetoothGattCallback onConnectionStateChange: " + status + " -> " + newState);
            //Device connected
            if(newState == CONNECTED) {
                // Service discovery must finish before the data characteristic can be found; its
                // result arrives in onServicesDiscovered.
                gatt.discoverServices();
                mConnected.set(true);
                mCallback.onConnected();
            } else {
                mConnected.set(false);
                // A dropped link's client is closed so its GATT slot is freed.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close();
                    // Only the current client is cleared, so a late disconnect from a client
                    // already replaced by connect cannot null the newer one.
                    if (gatt == mBluetoothGatt) mBluetoothGatt = null;
                }
                mCallback.onDisconnected();
            }
        }


        /**
         *  On service discovered
         *
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if(status == BluetoothGatt.GATT_SUCCESS) {
                // Only the service matching SERVICE_UUID is searched, and inside it only the data
                // characteristic gets notifications enabled.
                List<BluetoothGattService> serviceList = gatt.getServices();
                for (BluetoothGattService bluetoothGattService : serviceList) {
                    UUID serviceUUID = bluetoothGattService.getUuid();
                    // Foreach service discovered find our Characteristic
                    if (serviceUUID.toString().equalsIgnoreCase(SERVICE_UUID)) {
                        // Now loop through characteristics to find our Characteristic
                        List<BluetoothGattCharacteristic> gattCharacteristicList = bluetoothGattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristicList) {
                            // Check if it's our Characteristic
                            if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_DATA_UUID)) {
                                setCharacteristicNotification(gattCharacteristic);
                            }
                        }
                    }
                }
            }
        }

        /**
         * On characteristic read
         *
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        /**
         * On characteristic write
         *
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        /**
         * On characteristic chande
         * Data are here!
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Get the value
            byte[] values = characteristic.getValue();
            // values[0] is read without a length check, so an empty non-null array would throw
            // here.
            if (values != null) {
                // Check the type of data
                byte dataType = values[0];
                switch (dataType){
                    case DATA_TYPE_PLETHYSMOGRAM:
                        addPlethystogram(values);
                        break;
                    case DATA_TYPE_PULSE_OS_PI:
                        addPulseAndOsData(values);
                        break;
                }
            }
        }

        /**
         * On descriptor read
         *
         */
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        /**
         * On descriptor write
         *
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }
    };


    // --- Characteristic notification -------------------------------------------------------------
    private void setCharacteristicNotification(BluetoothGattCharacteristic gattCharacteristic){
        // Check target
        if (mBluetoothAdapter == null || mBluetoothGatt == null) return;
        // Enable notification
        mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(
                UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            // On API level 19 and below the thread pauses 200 ms before the descriptor write; the
            // interrupt is ignored.
            if (Build.VERSION.SDK_INT <= 19) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The descriptor write is asynchronous; its outcome arrives in onDescriptorWrite,
            // which only calls super.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }


    // --- Add Pulse and Os data -------------------------------------------------------------------
    private void addPulseAndOsData(byte[] values){
        // Each byte is masked with 0xFF to read it as unsigned, so a raw byte of -1 becomes 255
        // rather than -1.
        int sequence = values[1] & 0xFF;
        int pulse = values[2] & 0xFF;
        int oximeter = values[3] & 0xFF;

        OxyPulseOsPi pulseOsPiData = new OxyPulseOsPi(sequence, pulse, oximeter);

        // Save entity
        synchronized (mPulseOsPiDataList){
            mPulseOsPiDataList.add(pulseOsPiData);
        }

        triggerDataChanged();
    }

    // --- Add plethystogram -----------------------------------------------------------------------
    private void addPlethystogram(byte[] values){
        // A plethysmogram packet needs 11 bytes: the type byte, calendar, counter and eight sample
        // points; shorter packets are dropped without a record or a trigger.
        if (values.length >= 11){
            int calendar = values[1] & 0xFF;
            int counter = values[2] & 0xFF;
            int dot1 = values[3] & 0xFF;
            int dot2 = values[4] & 0xFF;
            int dot3 = values[5] & 0xFF;
            int dot4 = values[6] & 0xFF;
            int dot5 = values[7] & 0xFF;
            int dot6 = values[8] & 0xFF;
            int dot7 = values[9] & 0xFF;
            int dot8 = values[10] & 0xFF;

            OxyPlethystogram plethystogram = new OxyPlethystogram(calendar, counter, dot1, dot2, dot3, dot4, dot5, dot6, dot7, dot8);

            synchronized (mPlethystogramDataList){
                mPlethystogramDataList.add(plethystogram);
            }

            triggerDataChanged();
        }
    }

    // --- Trigger Event on data change ------------------------------------------------------------
    private void triggerDataChanged(){
        // Trigger data change event if needed
        if ((System.currentTimeMillis() - mDataEventLastTriggeredMillis) > mDataEventTriggerMillis){
            mDataEventLastTriggeredMillis = System.currentTimeMillis();
            // Prepara i dati per l'invio
            final ArrayList<OxyPulseOsPi> pulseOsPiToSend;
            synchronized (mPulseOsPiDataList){
                // Each list is copied and cleared under its own lock, so the callback gets a
                // snapshot and later packets go to the emptied list.
                pulseOsPiToSend = (ArrayList<OxyPulseOsPi>) mPulseOsPiDataList.clone();
                mPulseOsPiDataList.clear();
            }
            final ArrayList<OxyPlethystogram> plethystogramToSend;
            synchronized (mPlethystogramDataList){
                plethystogramToSend = (ArrayList<OxyPlethystogram>) mPlethystogramDataList.clone();
                mPlethystogramDataList.clear();
            }
            // Invia i dati all'interfaccia
            mCallback.onDataChange(pulseOsPiToSend, plethystogramToSend);
        }
    }

    // --- Stop scanning ---------------------------------------------------------------------------
    private void stopScan(final int timeOut) {
        Logger.d(TAG, "stopScan: " + timeOut);
        if (mScanning.get()) {
            // IMMEDIATELY drops any pending timeout task and puts the stop at the head of the
            // queue, so no onScanTimeout fires after a device has been found.
            if (timeOut == IMMEDIATELY) {
                Runnable endAdvertisingTask = () -> {
                    // Rechecked inside the task because the scan may already have stopped by the
                    // time the task runs.
                    if (mScanning.get()) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        mScanning.set(false);
                    }
                };
                mStartHandler.removeCallbacksAndMessages(null);
                mStartHandler.postAtFrontOfQueue(endAdvertisingTask);
            } else {
                Runnable endAdvertisingTask = () -> {
                    if (mScanning.get()) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        mScanning.set(false);
                        // Reported only when the timeout stops a scan that was still running, that
                        // is, when no matching device was found in time.
                        mCallback.onScanTimeout();
                    }
                };
                mStartHandler.postDelayed(endAdvertisingTask, timeOut);
            }
        }
    }

    // --- Start scan ------------------------------------------------------------------------------
    private boolean startScan() {
        // compareAndSet lets only one caller start a scan; a second call while scanning returns
        // false and leaves the running scan and its timeout as they are.
        if (mScanning.compareAndSet(false, true)) {
            // new Handler() binds to the calling thread's Looper, so the public entry point must
            // be called from a thread that has one.
            mStartHandler = new Handler();
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            return true;
        } else {
            return false;
        }
    }

    // --- On Le scan callback ---------------------------------------------------------------------
    @SuppressWarnings("FieldCanBeLocal")
    private BluetoothAdapter.LeScanCallback mLeScanCallback = (device, rssi, scanRecord) -> {
        Log.d(TAG, "onLeScan: " + device.getAddress() + "--" + device.getName());
        String address = device.getAddress();
        String name = device.getName();

        if (name != null && name.equalsIgnoreCase(DEVICE_NAME)){
            // Stop scanning
            stopScan(IMMEDIATELY);
            // Connect
            connect(address);
        }
    };

    // --- Connect ---------------------------------------------------------------------------------
    private void connect(String address) {
        if (address != null) {
            final BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
            // The earlier mBluetoothGatt is closed before being replaced.
            if (mBluetoothGatt != null) {
                // Closing the previous client frees its GATT resources; its later callbacks no
                // longer clear mBluetoothGatt because of the identity check in
                // onConnectionStateChange.
                mBluetoothGatt.close();
            }
            // autoConnect is false, so the connection is attempted directly rather than waiting
            // for the device to become available.
            mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mBluetoothGattCallBack);
            mBluetoothGatt.connect();
        }
    }

    // --- Disconnect ------------------------------------------------------------------------------
    private void disconnect(){
        if (mBluetoothGatt != null){
            try{
                // Disconnecting leads to a STATE_DISCONNECTED callback, which closes the client
                // and clears mBluetoothGatt; any exception here is ignored.
                mBluetoothGatt.disconnect();
            }catch (Exception e){}
        }
    }



    // --- Public APIs -----------------------------------------------------------------------------
    public void connectToFirstDiscoveredDevice(int scanTimeoutMillis){
        // Close any previous connection
        disconnect();

        // Start scan
        if (startScan()){
            // Reset data
            mPlethystogramDataList.clear();
            // Buffers are reset only when a new scan really starts, so records from a session
            // still scanning are kept.
            mPulseOsPiDataList.clear();
            // Schedule timeout
            stopScan(scanTimeoutMillis);
        }
    }

    /**
     * Values below 500 are raised to 500; for example 100 becomes 500 while 2000 is kept.
     */
    public void setOnDataChangeEventTriggerMillis(int valueMillis){
        mDataEventTriggerMillis = valueMillis;
        // Check value
        if (mDataEventTriggerMillis < MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS) mDataEventTriggerMillis = MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS;
    }

}
