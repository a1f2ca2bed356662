// Stand-in for the KOAMTAC KDC SDK's koamtac.kdc.sdk.KDCScanResultListener (the KDC scanner SDK is not served; a plain stand-in connecting to no device).
package koamtac.kdc.sdk;

public interface KDCScanResultListener {

    void onScanFailed(int error);

    void onDeviceScanned(KDCDevice device);
}
