package com.belsaro.mdc.android.gui.dialog.callback;

import java.io.File;

/**
 * Receives the file or folder chosen in FileChooserDialog; returning true closes the dialog.
 */
public interface FileChooserDialogCallback {

    boolean onFileSelected(File file);

    boolean onDirectorySelected(File directory);

}
