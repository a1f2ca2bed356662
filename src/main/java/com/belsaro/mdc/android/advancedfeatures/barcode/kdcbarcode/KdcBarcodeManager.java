/*
 * Wraps the KDC reader SDK as one process-wide instance that connects to a scanner over USB when
 * one is attached, or else over Bluetooth by the device name held in AppConfig. Received data and
 * connection changes go to a single KdcBarcodeManagerListener. The SDK callbacks do not act
 * directly: they post messages to three handlers. One handler trims data and passes it on, one
 * shows toasts, and one maps state codes to connect and disconnect callbacks. When USB permission
 * is missing, ErrorReceived asks the user for it, and the granted result comes back through
 * onReceive, which then connects. connect clears lastStopped and disconnect sets it and clears the
 * listener, so setKdcManagerListener has to be called again after each disconnect.
 */
package com.belsaro.mdc.android.advancedfeatures.barcode.kdcbarcode;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MHandler;

import java.util.ArrayList;

import koamtac.kdc.sdk.KDCBarcodeDataReceivedListener;
import koamtac.kdc.sdk.KDCConnectionListener;
import koamtac.kdc.sdk.KDCConnectionListenerEx;
import koamtac.kdc.sdk.KDCConstants;
import koamtac.kdc.sdk.KDCData;
import koamtac.kdc.sdk.KDCDataReceivedListener;
import koamtac.kdc.sdk.KDCDevice;
import koamtac.kdc.sdk.KDCErrorListener;
import koamtac.kdc.sdk.KDCGPSDataReceivedListener;
import koamtac.kdc.sdk.KDCMSRDataReceivedListener;
import koamtac.kdc.sdk.KDCNFCDataReceivedListener;
import koamtac.kdc.sdk.KDCReader;
import koamtac.kdc.sdk.KDCScanResultListener;

public class KdcBarcodeManager extends BroadcastReceiver implements AppConfig.ParamsKeys, KDCBarcodeDataReceivedListener, KDCConnectionListener, KDCConnectionListenerEx, KDCDataReceivedListener, KDCGPSDataReceivedListener, KDCMSRDataReceivedListener, KDCNFCDataReceivedListener, KDCErrorListener {

    private final static String TAG = "KDC_BARCODE_MANAGER";

    /**
     * Built eagerly when the class loads, from App.getInstance(), so the application object must
     * exist before this class is first used.
     */
    public static final KdcBarcodeManager INSTANCE = new KdcBarcodeManager(App.getInstance());

    // Members
    private Context mContext = null;
    /**
     * There is only one listener: setting a new one replaces the old, and disconnect clears it.
     * Each handler checks it for null at the moment it handles a message, so anything that arrives
     * while no listener is set is dropped.
     */
    private KdcBarcodeManagerListener mKdcManagerListener = null;
    private final KDCReader mKdcReader;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Holds the Bluetooth name taken from the configuration rather than the name of the device
     * that actually connected. The background connect thread and the scan callback both read it.
     */
    private String mConnectedDeviceName = "";
    private MHandler mDataHandler = null;
    private MHandler mMessageHandler = null;
    private MHandler mStatusHandler = null;
    /**
     * The same action string is used by the receiver filter in the constructor and by the
     * PendingIntent in ErrorReceived, so the permission result only reaches onReceive while the
     * two match.
     */
    private static final String ACTION_USB_PERMISSION = "com.koamtac.ktsimpleusbdemo.USB_PERMISSION";
    /**
     * connect sets this to false and disconnect sets it to true. The Bluetooth connect thread
     * checks it after its 500 ms delay, so a disconnect made during that window cancels the
     * attempt.
     */
    private boolean lastStopped = false;


    /**
     * Constructor
     */
    private KdcBarcodeManager(final Context context) {
        mContext = context.getApplicationContext();
        // This manager is passed for each of the six listener arguments, so every SDK event comes
        // back to the override methods below.
        mKdcReader = new KDCReader(this, this, this, this, this, this, false);

        //----------------------------------------------------------------------------
        // Handler for Data message
        //----------------------------------------------------------------------------
        mDataHandler = new MHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Carries data posted by the five data callbacks. Data is discarded if no listener
                // is set.
                if (mKdcManagerListener != null) {
                    String data = (String)msg.obj;
                    data = StringUtils.trim(data);
                    mKdcManagerListener.onKdcData(data);
                }
            }
        };

        //----------------------------------------------------------------------------
        // Handler for Message
        //----------------------------------------------------------------------------
        mMessageHandler = new MHandler() {
            @Override
            public void handleMessage(Message msg) {
                String message = (String) msg.obj;
                message = StringUtils.trim(message);
                // Empty text shows no toast. For example, ConnectionChangedEx with a state other
                // than 3, 4 or 5 leaves its message as "", so that state is logged but never
                // shown.
                if (!message.isEmpty()) {
                    try {
                        String messageParsed = null;
                        // From API 24 on, the flagged overload of fromHtml is used, and the
                        // one-argument form is used below that. Either way the HTML markup is
                        // removed before the text is shown.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            messageParsed = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY).toString();
                        } else {
                            messageParsed = Html.fromHtml(message).toString();
                        }
                        Toast.makeText(context, messageParsed, Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {}
                }
            }
        };

        //--------------------------------------------------------------------------
        // Handler for status messages
        //--------------------------------------------------------------------------
        mStatusHandler = new MHandler() {
            @Override
            public void handleMessage(Message msg) {
                if (mKdcManagerListener != null) {
                    // msg.what carries the raw SDK state code that ConnectionChangedEx posts.
                    // Codes not listed below are only logged.
                    int state = msg.what;
                    Logger.d(TAG, "status: " + state);
                    switch (state) {
                        case 3: // connected
                            mKdcManagerListener.onKdcConnected();
                            break;
                        case 4: // connection lost
                            mKdcManagerListener.onKdcDisconnected();
                            break;
                        case 5: // no connection
                            mKdcManagerListener.onKdcDisconnected();
                            break;
                    }
                }
            }
        };


        mKdcReader.SetContext(mContext);
        mKdcReader.EnableUsbAutoReconnect(mContext, true);
        // The error listener has to be set so that ErrorReceived gets the USB-permission error and
        // can start the permission request.
        mKdcReader.SetKDCErrorListener(this);
        mKdcReader.SetKDCConnectionListenerEx(this);

        // The receiver stays registered on the application context for the life of the singleton,
        // since it is the only place the USB-permission result is handled.
        mContext.registerReceiver(this, new IntentFilter(ACTION_USB_PERMISSION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ACTION_USB_PERMISSION.equals(action)) {
            synchronized (this) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // If permission is denied, nothing happens and no status is reported.
                if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    KDCDevice device = new KDCDevice(usbDevice);
                    // disconnect also clears the listener and sets lastStopped, so a listener has
                    // to be set again to receive events from this new connection.
                    if(isConnected())
                        disconnect();
                    mKdcReader.ConnectEx(device);
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    // Properties
    //--------------------------------------------------------------------------
    public static String getSdkVersion() {
        return KDCReader.GetKDCReaderVersion();
    }

    //--------------------------------------------------------------------------
    // Interface
    //--------------------------------------------------------------------------
    public void setKdcManagerListener(KdcBarcodeManagerListener kdcManagerListener) {
        this.mKdcManagerListener = kdcManagerListener;
    }

    /**
     * Only USB is checked, so a Bluetooth connection does not count here.
     */
    public boolean hasAttachedUsbDevice() {
        return getAttachedUsbDevice() != null;
    }

    /**
     * Asks the SDK for attached USB readers and returns the first one. Any other readers are
     * ignored, and a null or empty list gives null.
     */
    private KDCDevice<?> getAttachedUsbDevice() {
        ArrayList<KDCDevice> deviceList = mKdcReader.GetAvailableDeviceListEx("AttachedUsbDevice");
        KDCDevice<?> kdcUsbDevice = null;
        if(deviceList != null && deviceList.size() > 0) {
            kdcUsbDevice = deviceList.get(0);
        }
        return  kdcUsbDevice;
    }

    //--------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------
    public int connect() {
        Logger.d("KDCMANAGER", "> connect");
        lastStopped = false;
        try {
            // An attached USB reader always takes priority, so the Bluetooth settings are not even
            // looked at while one is present.
            KDCDevice<?> kdcUsbDevice = getAttachedUsbDevice();
            if (kdcUsbDevice != null) {
                if (isConnected())
                    disconnect();

                // The preference calls and ConnectEx run on a new thread so that the caller is not
                // blocked while the connection opens.
                new Thread() {
                    public void run() {
                        setKdcPreferences();
                        mKdcReader.ConnectEx(kdcUsbDevice);
                    }
                }.start();
            } else {
                //-------------------------------------------
                // Check Bluetooth adapter
                //-------------------------------------------
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter == null) {
                    // No Bluetooth support
                    return 1;
                }
                if (!mBluetoothAdapter.isEnabled()) {
                    // Bluetooth disabled
                    return 2;
                }

                //-------------------------------------------
                // Get Device address and name
                //-------------------------------------------
                mConnectedDeviceName = AppConfig.getInstance().getStringValue("kdcbtaddress");
                // The "[BLE]" tag is removed only when it appears after the first character. For
                // example, "KDC350 [BLE]" becomes "KDC350", but a name that starts with "[BLE]" is
                // kept as it is.
                if ((mConnectedDeviceName != null) && (mConnectedDeviceName.length() > 0) && (mConnectedDeviceName.indexOf("[BLE]") > 0)) {
                    mConnectedDeviceName = StringUtils.replace(mConnectedDeviceName, "[BLE]", "").trim();
                }
                if ((mConnectedDeviceName != null) && (mConnectedDeviceName.length() > 0)) {
                    new Thread() {
                        public void run() {
                            // The thread waits 500 ms and then checks lastStopped, so a disconnect
                            // that follows closely after connect stops the attempt.
                            try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
                            try {
                                if(!lastStopped) {
                                    // If the reader is already connected, the attempt is skipped
                                    // without reconnecting.
                                    if (!mKdcReader.IsConnected()) {
                                        setKdcPreferences();
                                        ArrayList<KDCDevice> deviceList = mKdcReader.GetAvailableDeviceListEx("BondedBluetooth");
                                        // A scan is started when no bonded device matches the
                                        // configured name.
                                        boolean found = false;
                                        if (deviceList.size() != 0) { //Found Bonded Devices
                                            for (KDCDevice device : deviceList) {
                                                // Names are compared without regard to case, and the
                                                // first bonded device that matches is connected.
                                                if (device.GetDeviceName().equalsIgnoreCase(mConnectedDeviceName)) {
                                                    mKdcReader.ConnectEx(device);
                                                    found = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!found) {
                                            // Scan failures are ignored. The first device found
                                            // whose name matches stops the scan and is connected.
                                            mKdcReader.StartScan(new KDCScanResultListener() {
                                                @Override
                                                public void onScanFailed(int error) {
                                                }

                                                @Override
                                                public void onDeviceScanned(KDCDevice device) {
                                                    if (device.GetDeviceName().equalsIgnoreCase(mConnectedDeviceName)) {
                                                        mKdcReader.StopScan();
                                                        mKdcReader.ConnectEx(device);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            } catch(Exception ex) {
                                Logger.e(ex);
                            }
                        }
                    }.start();
                } else {  // No device has been selected in the settings
                    if (isConnected()) {
                        disconnect();
                    }
                }
            }
        } catch (Throwable e) {
            Logger.e(e);
        }

        Logger.d("KdcBarcodeManager open connection.");

        return 0;
    }

    /**
     * The listener is cleared before the reader disconnects. The disconnected status that follows
     * therefore reaches no one unless a new listener is set before the handler processes it.
     */
    public void disconnect() {
        mKdcManagerListener = null;
        try {
            lastStopped = true;
            if (mKdcReader != null) {
                mKdcReader.Disconnect();
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    public boolean isConnected() {
        try {
            if (mKdcReader != null) {
                return  mKdcReader.IsConnected();
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
        return false;
    }

    /**
     * Maps the SDK type to a short label for messages. A null device or any other type gives an
     * empty string.
     */
    private String getShortDeviceType(KDCDevice<?> kdcDevice) {
        if(kdcDevice != null) {
            if("BLUETOOTH".equals(kdcDevice.GetType())) {
                return "BT";
            } else if("USB".equals(kdcDevice.GetType())) {
                return "USB";
            }
        }
        return "";
    }

    /**
     * Returns "BT", "USB" or "". Any failure is logged and gives "".
     */
    public String getConnectedDeviceType() {
        String type = "";
        try {
            if (mKdcReader != null) {
                type = this.getShortDeviceType(mKdcReader.GetConnectedDeviceEx());
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
        return type;
    }

    /**
     * Any failure in the lookup is logged, and the empty name is returned.
     */
    public String getConnectedDeviceName() {
        String deviceName = "";
        try {
            if (mKdcReader != null) {
                deviceName = mKdcReader.GetConnectedDeviceEx().GetKdcName();
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
        return deviceName;
    }

    /**
     * Clear display message
     * @return the method called success or failure
     */
    public boolean clearDisplay() {
        boolean isCleared = false;
        try {
            if (mKdcReader != null) {
                isCleared = mKdcReader.ClearDisplay();
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
        return isCleared;
    }

    /**
     *
     * Display a message
     * @param message message to send to device
     * @return the method called success or failure
     */
    public boolean setDisplayMessage(String message) {
        boolean isMessageSetted = false;
        try {
            if (mKdcReader != null) {
                // The message is sent to the reader with a carriage return added to the end.
                isMessageSetted = mKdcReader.SetDisplayMessage(message + "\r");
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
        return isMessageSetted;
    }

    /**
     * Set the cursor position on next prompt
     * @param row row of next prompt
     * @param column column of next prompt
     * @return the method called success or failure
     */
    public boolean setDisplayPosition(int row, int column) {
        boolean isDisplayPositionSetted = false;
        try {
            if (mKdcReader != null) {
                isDisplayPositionSetted = mKdcReader.SetDisplayPosition(row, column);
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
        return isDisplayPositionSetted;
    }

    /**
     * Kdc settings
     */
    private void setKdcPreferences() {
        try {
            mKdcReader.EnableAttachType(true);
            mKdcReader.EnableAttachSerialNumber(true);
            mKdcReader.EnableAttachTimestamp(true);
            mKdcReader.EnableAttachLocation(true);
            mKdcReader.SetDataDelimiter(KDCConstants.DataDelimiter.SEMICOLON);
            mKdcReader.SetRecordDelimiter(KDCConstants.RecordDelimiter.CRnLF);
            mKdcReader.SetUHFPowerLevel(KDCConstants.UHFPowerLevel.LEVEL0);
        }  catch(Exception ex) {
            Logger.e(ex);
        }
    }

    /**
     * Toasts are not shown from the SDK callback itself. The text is posted to mMessageHandler,
     * which trims it, removes HTML and skips it if empty.
     */
    private void showToastMessage(String message) {
        Message msg = mMessageHandler.obtainMessage();
        msg.obj = message;
        mMessageHandler.sendMessage(msg);
    }


    //--------------------------------------------------------------------------
    // Implementation of listeners
    //--------------------------------------------------------------------------
    @Override
    public void BarcodeDataReceived(KDCData kdcData) {
        try {
            String data = kdcData.GetData();
            Message msg = mDataHandler.obtainMessage();
            msg.obj = data;
            mDataHandler.sendMessage(msg);
        } catch(Exception ex)
        {
            Logger.e(ex);
        }
    }

    @Override
    public void ConnectionChanged(BluetoothDevice bluetoothDevice, int state) {}

    @Override
    public void ConnectionChangedEx(KDCDevice<?> device, int state) {
        String message = "";
        String deviceName = "";
        // Builds the device label from its KDC name and short type. For example, a reader named
        // "R1" over Bluetooth becomes "R1 [BT]".
        if(device != null)
            deviceName = String.format("%s [%s]", device.GetKdcName(), getShortDeviceType(device));

        switch (state) {
            case 3: // connected
                message = deviceName + " " + mContext.getString(R.string.msgKdcConnected);
                break;
            case 4: // connection lost
                message = deviceName + " " + mContext.getString(R.string.msgKdcConnectionLost);
                break;
            case 5: // no connection
                message = deviceName + " " + mContext.getString(R.string.msgKdcConnectionFailed);
                break;
        }

        Logger.d("KDCMANAGER", "> ConnectionChangedEx status: " + message);
        // The state is sent to the status handler as msg.what, and a toast is queued even when the
        // message is empty, because the message handler drops empty text.
        mStatusHandler.sendEmptyMessage(state);
        showToastMessage(message);
    }

    @Override
    public void DataReceived(KDCData kdcData) {
        try {
            String data = kdcData.GetData();
            Message msg = mDataHandler.obtainMessage();
            msg.obj = data;
            mDataHandler.sendMessage(msg);
        } catch(Exception ex)
        {
            Logger.e(ex);
        }
    }

    @Override
    public void GPSDataReceived(KDCData kdcData) {
        try {
            String data = kdcData.GetData();
            Message msg = mDataHandler.obtainMessage();
            msg.obj = data;
            mDataHandler.sendMessage(msg);
        } catch(Exception ex)
        {
            Logger.e(ex);
        }
    }

    @Override
    public void MSRDataReceived(KDCData kdcData) {
        try {
            String data = kdcData.GetData();
            Message msg = mDataHandler.obtainMessage();
            msg.obj = data;
            mDataHandler.sendMessage(msg);
        } catch(Exception ex)
        {
            Logger.e(ex);
        }
    }

    @Override
    public void NFCDataReceived(KDCData kdcData) {
        try {
            // NFC data is read with GetNFCData, not GetData, and is logged before it is passed on
            // in the same way as the other data.
            String data = kdcData.GetNFCData();
            Log.d("NFC", data);

            Message msg = mDataHandler.obtainMessage();
            msg.obj = data;
            mDataHandler.sendMessage(msg);
        } catch(Exception ex)
        {
            Logger.e(ex);
        }
    }

    @Override
    public void ErrorReceived(KDCDevice<?> kdcDevice, int error) {
        // Every error is logged, but only the USB-permission error is acted on.
        Log.d(TAG, "ErrorReceived: " + error);

        // USB permission not granted yet: ask the user for it
        if(error == 62464) {
            UsbManager mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
            // The PendingIntent must be mutable so the system can add the permission extras;
            // newer Android versions require the mutability flag to be explicit.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            // The intent is limited to this app's package and uses request code 0, and the system
            // sends the granted or denied result back to onReceive.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()), flags);

            try
            {
                // This cast expects the SDK device to wrap an Android UsbDevice. A
                // SecurityException from the request is only printed, and no status is reported.
                UsbDevice device = (UsbDevice)kdcDevice.GetDevice();
                Log.d(TAG, "Request USB permission for device: " + device);
                mUsbManager.requestPermission(device, mPermissionIntent);
            } catch (SecurityException e) { e.printStackTrace();}
        }
    }
}
