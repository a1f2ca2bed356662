/*
 * One callback for both photo sources, so the receiver does not need to know whether the photo
 * came from the camera or the gallery.
 */
package com.belsaro.mdc.android.gui.frmmodel.callback;

import android.graphics.Bitmap;

/**
 * Receives the photo taken with the camera or picked from the gallery, already rotated upright.
 */
public interface FrmModelTakeOrPickPhotoCallback {

    void onPhoto(Bitmap photo);

}
