/*
 * Handles the camera permission result for barcode activation. When permission is granted, it
 * opens the barcode form with request code 15270, puts the first scanned code into the dialog's
 * activation code field and calls activation(). A denial does nothing.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.os.Bundle;

import com.belsaro.mdc.android.gui.FrmBarcode;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelRequestPermissionCallback;

import java.util.ArrayList;

// Camera permission result for barcode activation
class BarcodePermissionCallback implements FrmModelRequestPermissionCallback {
    /**
     * Uses the dialog's package-private frmModel, txtActivationCode and activation().
     */
    final ActivationDialog dialog;

    BarcodePermissionCallback(final ActivationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Launch barcode form
        dialog.frmModel.showForm(FrmBarcode.class, 15270, null, true, false, (resultRequestCode, resultCode, data) -> {
            // Only results for request code 15270 are used; null data, a null code list or an
            // empty list leave the field unchanged and start nothing.
            if (resultRequestCode == 15270) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    final ArrayList<String> codes = extras.getStringArrayList("keyreturnbarcodes");
                    if (codes != null) {
                        // Update token code
                        if (codes.size() > 0) {
                            dialog.txtActivationCode.setText(codes.get(0));
                            dialog.activation();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPermissionDenied(int requestCode) {}
}
