/*
 * Single callback that carries the user's edit or delete choice for one photo.
 */
package com.belsaro.mdc.android.gui.dialog.callback;

/**
 * Choice made in LoockupAcqPhotoDialog for an acquired photo.
 */
public interface LoockupAcqPhotoDialogCallback {

    void onEdit();

    void onDelete();

}
