package com.belsaro.mdc.android.advancedfeatures.nfc;

/**
 * Receives the data of an NFC tag read by NfcManager (reader mode).
 */
public interface NfcCallback {

    void onNfcData(NfcData nfcData);

}
