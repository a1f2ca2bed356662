/*
 * Shows a non-cancelable progress dialog with a text message, using the msgWaiting resource when
 * the message is blank. showDelayed() schedules show() and skips it if dismiss() has already been
 * called. mIsDismissed never goes back to false, and mDialog is never cleared, so each instance
 * builds at most one dialog.
 */
package com.belsaro.mdc.android.gui.dialog.progressdialog;

import android.content.Context;
import android.os.Message;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.os.MHandler;

class ProgressDialogWaiting extends AbstractProgressDialog {

    private CustomDialog mDialog = null;
    private Context mContext = null;
    private boolean mIsDismissed = false;

    ProgressDialogWaiting(Context context){
        mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void show() {
        show("");
    }

    public void show(String message){
        // Only the first successful call builds a dialog. Later calls are ignored, even if they
        // pass a different message.
        if(mDialog == null){
            try {
                message = StringUtils.trim(message);

                // A message that is empty after trimming falls back to the msgWaiting string
                // resource.
                if( message.isEmpty() ){
                    message = mContext.getResources().getString(R.string.msgWaiting);
                }

                CustomDialogBuilder builder = new CustomDialogBuilder(mContext);
                builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
                builder.setProgress(true, 0);
                builder.setCancelable(false);
                builder.setContent(message);

                mDialog = builder.show();

            } catch (Throwable t) {
            }
        }
    }

    public void showDelayed(int delay){
        showDelayed(delay, "");
    }

    /**
     * For example, showDelayed(300, "x") followed by dismiss() at 100 ms sets mIsDismissed before
     * the handler runs, so no dialog appears.
     */
    public void showDelayed(int delay, final String message){
        new MHandler() {
            @Override
            public void handleMessage(Message msg) {
                if(mIsDismissed == false){
                    show( message );
                }
            }
        }.sendEmptyMessageDelayed(0, delay);
    }

    @Override
    public void dismiss() {
        // The flag is set even when nothing is showing yet, which cancels any pending
        // showDelayed().
        mIsDismissed = true;

        // mDialog is kept after dismissing, so show() on this instance will not rebuild it.
        if(mDialog != null && isShowing() ) {
            try {
                mDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    public boolean isShowing() {
        if(mDialog != null){
            return mDialog.isShowing();
        }

        return false;
    }
}
