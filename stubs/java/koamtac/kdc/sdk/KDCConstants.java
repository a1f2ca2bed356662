// Stand-in for the KOAMTAC KDC SDK's koamtac.kdc.sdk.KDCConstants (the KDC scanner SDK is not served; a plain stand-in connecting to no device): the setting
// values the app chooses.
package koamtac.kdc.sdk;

/**
 * Each enum holds only the value the app picks; the SDK's enums offer more.
 */
public final class KDCConstants {

    private KDCConstants() {
    }

    public enum DataDelimiter {
        SEMICOLON
    }

    public enum RecordDelimiter {
        CRnLF
    }

    public enum UHFPowerLevel {
        LEVEL0
    }
}
