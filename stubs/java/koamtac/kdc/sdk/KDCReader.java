// Stand-in for the KOAMTAC KDC SDK's koamtac.kdc.sdk.KDCReader (the KDC scanner SDK is not served; a plain stand-in connecting to no device): it finds no
// bonded, scanned or attached reader, never connects (a connection attempt is reported to the
// KDCConnectionListenerEx as state 5, no connection), and every command to a reader answers false.
package koamtac.kdc.sdk;

import android.content.Context;

import java.util.ArrayList;

public class KDCReader {

    /** Connection state reported when no connection could be made. */
    private static final int STATE_NO_CONNECTION = 5;

    private KDCConnectionListenerEx connectionListenerEx;

    /**
     * Every listener and autoConnect are ignored, so no read or connection-change callback ever
     * fires; the SDK's reader keeps them and calls them as data and state changes arrive.
     */
    public KDCReader(KDCBarcodeDataReceivedListener barcodeListener, KDCConnectionListener connectionListener,
                     KDCDataReceivedListener dataListener, KDCGPSDataReceivedListener gpsListener,
                     KDCMSRDataReceivedListener msrListener, KDCNFCDataReceivedListener nfcListener,
                     boolean autoConnect) {
    }

    public static String GetKDCReaderVersion() {
        return "stand-in (no KDC SDK)";
    }

    public void SetContext(Context context) {
    }

    public void EnableUsbAutoReconnect(Context context, boolean enable) {
    }

    /**
     * The listener is dropped, so no error is ever reported; the SDK passes reader errors to it.
     */
    public void SetKDCErrorListener(KDCErrorListener listener) {
    }

    public void SetKDCConnectionListenerEx(KDCConnectionListenerEx listener) {
        connectionListenerEx = listener;
    }

    /** Readers of a kind ("BondedBluetooth", "AttachedUsbDevice"): none. */
    public ArrayList<KDCDevice> GetAvailableDeviceListEx(String kind) {
        return new ArrayList<>();
    }

    public boolean ConnectEx(KDCDevice<?> device) {
        if (connectionListenerEx != null) {
            connectionListenerEx.ConnectionChangedEx(device, STATE_NO_CONNECTION);
        }
        return false;
    }

    /** A Bluetooth scan that finds no reader. */
    public void StartScan(KDCScanResultListener listener) {
    }

    public void StopScan() {
    }

    public boolean IsConnected() {
        return false;
    }

    public void Disconnect() {
    }

    /** The connected reader: none. */
    public KDCDevice<?> GetConnectedDeviceEx() {
        return null;
    }

    public boolean ClearDisplay() {
        return false;
    }

    public boolean SetDisplayMessage(String message) {
        return false;
    }

    public boolean SetDisplayPosition(int row, int column) {
        return false;
    }

    public void EnableAttachType(boolean enable) {
    }

    public void EnableAttachSerialNumber(boolean enable) {
    }

    public void EnableAttachTimestamp(boolean enable) {
    }

    public void EnableAttachLocation(boolean enable) {
    }

    public void SetDataDelimiter(KDCConstants.DataDelimiter delimiter) {
    }

    public void SetRecordDelimiter(KDCConstants.RecordDelimiter delimiter) {
    }

    public void SetUHFPowerLevel(KDCConstants.UHFPowerLevel level) {
    }
}
