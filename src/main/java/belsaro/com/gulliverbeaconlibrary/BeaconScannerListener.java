/*
 * Callback through which BeaconScanner delivers each parsed beacon.
 */
package belsaro.com.gulliverbeaconlibrary;

/**
 * Told of every beacon sighting.
 */
public interface BeaconScannerListener {
    void onBeacon(Beacon beacon);
}
