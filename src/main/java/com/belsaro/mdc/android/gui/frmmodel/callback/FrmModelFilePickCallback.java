/*
 * Callback interface that receives the file the user picked.
 */
package com.belsaro.mdc.android.gui.frmmodel.callback;

import java.io.File;

public interface FrmModelFilePickCallback {

    void onFilePicked(File file);

}
