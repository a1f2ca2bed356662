// Stand-in for the KOAMTAC KDC SDK's koamtac.kdc.sdk.KDCNFCDataReceivedListener (the KDC scanner SDK is not served; a plain stand-in connecting to no device).
package koamtac.kdc.sdk;

public interface KDCNFCDataReceivedListener {

    void NFCDataReceived(KDCData data);
}
