/*
 * Callback for a file chooser, with one method for files and one for folders. The boolean each
 * returns decides whether the choice stands.
 */
package com.belsaro.mdc.android.gui.dialog.callback;

import java.io.File;

/**
 * Choice made in the FileChooserDialog; returning true accepts it and closes the dialog.
 */
public interface FileChooserDialogCallback {
	boolean onFileSelected(File file);
	boolean onDirectorySelected(File directory);
}
