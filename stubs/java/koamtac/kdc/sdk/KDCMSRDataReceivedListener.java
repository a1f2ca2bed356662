// Stand-in for the KOAMTAC KDC SDK's koamtac.kdc.sdk.KDCMSRDataReceivedListener (the KDC scanner SDK is not served; a plain stand-in connecting to no device).
package koamtac.kdc.sdk;

public interface KDCMSRDataReceivedListener {

    void MSRDataReceived(KDCData data);
}
