// Stand-in for the KOAMTAC KDC SDK's koamtac.kdc.sdk.KDCConnectionListenerEx (the KDC scanner SDK is not served; a plain stand-in connecting to no device):
// state 3 connected, 4 connection lost, 5 no connection (as the app reads them).
package koamtac.kdc.sdk;

public interface KDCConnectionListenerEx {

    void ConnectionChangedEx(KDCDevice<?> device, int state);
}
