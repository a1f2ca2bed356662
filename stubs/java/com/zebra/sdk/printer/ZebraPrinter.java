// Stand-in for the Zebra Link-OS SDK's com.zebra.sdk.printer.ZebraPrinter (the Zebra printer SDK is not served).
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;

/**
 * Only storeImage; the SDK's ZebraPrinter also offers getCurrentStatus and printImage, among
 * others.
 */
public interface ZebraPrinter {

    /**
     * Stores the image on the printer as a PCX file under the given name (e.g. "IMAGE0" becomes E:IMAGE0.PCX),
     * scaled to width x height dots, or at its own size where they are not positive.
     */
    void storeImage(String deviceDriveAndFileName, ZebraImageAndroid image, int width, int height)
            throws ConnectionException;
}
