// Stand-in for the Zebra Link-OS SDK's com.zebra.sdk.graphics.internal.ZebraImageAndroid (the Zebra printer SDK is not served):
// an Android bitmap to be sent to a printer.
package com.zebra.sdk.graphics.internal;

import android.graphics.Bitmap;

public class ZebraImageAndroid {

    private final Bitmap bitmap;

    public ZebraImageAndroid(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
