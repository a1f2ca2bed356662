/*
 * Shows a zoomable preview of an image file in a dialog with three buttons. Delete and edit call
 * the listener's onDelete or onEdit and then close the dialog, while cancel only closes it. The
 * FrmModel passed in serves as the Context for the inflater, the string resources and the dialog
 * builder. The listener is read only when a button is clicked, so it may be set before or after
 * show().
 */
package com.belsaro.mdc.android.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.helper.imageview.PhotoViewAttacher;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.callback.LoockupAcqPhotoDialogCallback;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.log.Logger;

import java.io.File;

public class LoockupAcqPhotoDialog {
	
	
	// =================================================================
	// Attributi
	// =================================================================
	private LayoutInflater inflater = null;
	/**
	 * Used both as Context and for string resources, so the dialog is tied to this form.
	 */
	private FrmModel frmModel = null;
	/**
	 * Holds the dialog from the latest show() call; each call replaces it, and it stays unchanged
	 * when building throws.
	 */
	private CustomDialog dialog = null;
	
	
	/**
	 * Optional; a null listener makes delete and edit simply close the dialog.
	 */
	private LoockupAcqPhotoDialogCallback mListener = null;

	
	// =================================================================
	// Costruttore
	// =================================================================
	public LoockupAcqPhotoDialog(FrmModel frmModel) {

		this.frmModel = frmModel;
		inflater = (LayoutInflater)frmModel.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	public void setOnLoockupAcqPhotoDialogListener(LoockupAcqPhotoDialogCallback listener) {
		this.mListener = listener; 
	}
	
	
	
	// =================================================================
	// Public
	// =================================================================
	
	public void show(File sourceFile) {
		
		// Definisco il layout del form
		View layout = inflater.inflate(R.layout.dialog_photolookupacq, null);
	
		ImageView img = (ImageView)layout.findViewById(R.id.imgPreview);
		// The image is loaded from a file URI built from the given file.
		img.setImageURI(Uri.fromFile(sourceFile));
		
		// Representation of the photo with a rubberband effect
		PhotoViewAttacher mAttacher = new PhotoViewAttacher(img);
		// The scale type is set through the attacher rather than directly on the ImageView, and
		// update() runs after the image and scale type are in place.
		mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mAttacher.update();
		
		String title = frmModel.getString(R.string.lblImagePreview);


		// Costruisco il dialog passando tutti i parametri e lo mostro
		try {
			CustomDialogBuilder builder = new CustomDialogBuilder(frmModel);
            builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
            builder.setTitle(title);
            builder.setView(layout);
            builder.setCancelable(true);
            // Delete notifies the listener first and then closes the dialog, so the callback runs
            // while the dialog is still up.
            builder.setNeutralButton(
                    frmModel.getString(R.string.delete),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener!=null) mListener.onDelete();
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    }
            );
            // Edit follows the same order as delete: the callback runs, then the dialog closes.
            builder.setPositiveButton(
                    frmModel.getString(R.string.edit),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener!=null) mListener.onEdit();
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    }
            );
            // Cancel closes the dialog without calling the listener.
            builder.setNegativeButton(
                    frmModel.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    }
            );

            dialog = builder.show();

		} catch (Exception e) {
			// On failure the error is only logged; no dialog is shown and the dialog field is not
			// updated.
			Logger.e(e);
		}		
	}
}
