/*
 * Wraps Android's BLE scanner. start looks up the adapter and begins an unfiltered scan. Every
 * result, single or batched, goes through handleScanResult into the default BeaconParser, and each
 * beacon found goes to the listener. mScanner holds the running scanner between start and stop and
 * is the state those two share. Set the parser's extra data fields and the listener before start,
 * since results may arrive as soon as the scan begins.
 */
package belsaro.com.gulliverbeaconlibrary;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Scans for BLE advertisements with Android's scanner and reports each beacon the parser finds
 * to the listener. start(scanMode) takes a ScanSettings scan mode (0 low power, 1 balanced,
 * 2 low latency).
 */
public class BeaconScanner {

    private static final String TAG = "BeaconScanner";

    /**
     * Uses the application context when there is one, so the scanner does not keep an activity
     * alive.
     */
    private final Context mContext;
    /**
     * One parser handles all results. Extra data fields added through getDefaultParser apply to
     * every later sighting.
     */
    private final BeaconParser mDefaultParser = new BeaconParser();
    /**
     * May be null. Sightings are then parsed and dropped.
     */
    private BeaconScannerListener mListener;
    private BluetoothLeScanner mScanner;

    /**
     * The same instance is given to startScan and to stopScan; the platform matches the stop to
     * the scan by this callback.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                handleScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Failures are only logged. mScanner stays set, so stop is still called as usual.
            Log.d(TAG, "onScanFailed: " + errorCode);
        }
    };

    public BeaconScanner(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public BeaconParser getDefaultParser() {
        return mDefaultParser;
    }

    public void setBeaconScannerListener(BeaconScannerListener listener) {
        mListener = listener;
    }

    /**
     * Lint's permission check is suppressed. The caller must already hold the platform's Bluetooth
     * scan permissions.
     */
    @SuppressLint("MissingPermission")
    public void start(int scanMode) {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        // Returns without scanning when Bluetooth is absent or off. mScanner is left as it was.
        if (adapter == null || !adapter.isEnabled()) {
            Log.d(TAG, "start: bluetooth not available");
            return;
        }
        mScanner = adapter.getBluetoothLeScanner();
        if (mScanner == null) {
            Log.d(TAG, "start: no LE scanner");
            return;
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(scanMode).build();
        // A null filter list reports every advertisement, and the parser drops the ones that are
        // not iBeacon frames.
        mScanner.startScan(null, settings, mScanCallback);
    }

    @SuppressLint("MissingPermission")
    public void stop() {
        if (mScanner != null) {
            // Any exception from stopScan is only logged, so stop never throws and always clears
            // mScanner.
            try {
                mScanner.stopScan(mScanCallback);
            } catch (Exception e) {
                Log.d(TAG, "stop: " + e.getMessage());
            }
            // Clearing it makes a second stop do nothing.
            mScanner = null;
        }
    }

    /**
     * Stamps each sighting with the wall clock at handling time, not the scan result's own
     * timestamp. Results from one batch therefore get nearly equal times.
     */
    void handleScanResult(ScanResult result) {
        if (result == null || result.getScanRecord() == null) return;
        Beacon beacon = mDefaultParser.parse(result.getScanRecord().getBytes(), result.getRssi(), System.currentTimeMillis());
        if (beacon != null && mListener != null) {
            mListener.onBeacon(beacon);
        }
    }
}
