/*
 * Callbacks that report the start, end and Bluetooth error outcomes of a print.
 */
package com.belsaro.mdc.android.advancedfeatures.btprint;

public interface BtPrintListener {
        void onStartBtPrint();
        void onEndBtPrint(int result_state);
        void onErrorBtUnsupported();
        void onErrorBtIsOff();
        void onErrorBtPrinterNotFound(String errMsg);
}
