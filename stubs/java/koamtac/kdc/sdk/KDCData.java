// Stand-in for the KOAMTAC KDC SDK's koamtac.kdc.sdk.KDCData (the KDC scanner SDK is not served; a plain stand-in connecting to no device): one read a reader
// delivers (the stand-in reader delivers none).
package koamtac.kdc.sdk;

/**
 * The SDK's KDCData also carries more, such as the data type.
 */
public class KDCData {

    private final String data;
    private final String nfcData;

    public KDCData(String data, String nfcData) {
        this.data = data;
        this.nfcData = nfcData;
    }

    public String GetData() {
        return data;
    }

    public String GetNFCData() {
        return nfcData;
    }
}
