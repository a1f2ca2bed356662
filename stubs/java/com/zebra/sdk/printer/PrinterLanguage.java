// Stand-in for the Zebra Link-OS SDK's com.zebra.sdk.printer.PrinterLanguage (the Zebra printer SDK is not served).
package com.zebra.sdk.printer;

public enum PrinterLanguage {
    /**
     * Only CPCL; the SDK's enum also has ZPL and LINE_PRINT.
     */
    CPCL
}
