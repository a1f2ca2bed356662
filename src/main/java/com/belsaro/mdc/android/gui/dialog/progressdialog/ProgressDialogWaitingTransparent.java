/*
 * Shows a title-less, transparent, non-cancelable dialog that contains only a progress bar tinted
 * with the accent color. show() builds it only while mDialog is null. dismiss() closes it and
 * resets mDialog to null, so the same instance can be shown again.
 */
package com.belsaro.mdc.android.gui.dialog.progressdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.belsaro.materialdialogs.internal.MDTintHelper;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;

class ProgressDialogWaitingTransparent extends AbstractProgressDialog {

    private Context mContext = null;
    private Dialog mDialog = null;

    ProgressDialogWaitingTransparent(Context context){
        mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void show() {
        if(null== mDialog){
            try {
                mDialog = new Dialog(mContext);
                int primaryColor = AppGuiCustomization.getInstance().getAccentColor();

                // A window feature must be requested before setContentView, so this call has to
                // come first.
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // A color of 0 is fully transparent ARGB, so only the progress bar is visible.
                mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                mDialog.setContentView(R.layout.dialog_progress_transparent);

                ProgressBar pb = (ProgressBar ) mDialog.findViewById(R.id.progressBar);
                pb.setVisibility(View.VISIBLE);

                MDTintHelper.setTint(pb, primaryColor);

                mDialog.setCancelable(false);
                // The dialog cannot be closed by the back key or by touching outside; only
                // dismiss() closes it.
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.show();

            } catch (Exception e) {
                Logger.e(e);
            }
        }
    }

    @Override
    public void dismiss() {

        // If the dialog exists but is not showing, mDialog is kept, so show() will not build a new
        // one.
        if(mDialog != null && isShowing()){
            try {
                mDialog.dismiss();

            } catch (Exception e) {}

            mDialog = null;
        }
    }

    public boolean isShowing() {
        if(mDialog != null){
            return mDialog.isShowing();
        }

        return false;
    }

}
