/*
 * Shows a non-cancelable sync progress dialog that closes itself when EventBus delivers a
 * SyncEvent with code 2. The instance registers with the default EventBus in the constructor and
 * again in show() if needed, and unregisters in dismiss(). show() and dismiss() are synchronized
 * on the instance, and the isShow flag stops a repeated show() from building a second dialog.
 */
package com.belsaro.mdc.android.gui.dialog.progressdialog;

import android.content.Context;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.eventbus.SyncEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ProgressDialogSync extends AbstractProgressDialog {

    private Context mContext = null;

    private boolean isShow = false;
    private CustomDialog mDialog = null;
    private TextView txtSyncMessage = null;
    
    /**
     * Registering at construction means a finish event that arrives before show() still runs
     * dismiss(). A later show() then registers again.
     */
    ProgressDialogSync(Context context) {
        this.mContext = context;
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }
    
    @Subscribe
    public void onSyncEvent(SyncEvent mSyncEvent) {
    	// event code 2: sync finished
    	if(mSyncEvent != null && mSyncEvent.getEventCode() == 2 ){
    		dismiss();
    	}
    }
    
    /**
     * This reflects show() and dismiss() calls only, not whether the window is actually visible.
     */
    public boolean isShowing() {
        return this.isShow;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public synchronized void show() {
        if(isShow == false){
            try {
                String title = mContext.getString(R.string.titleSyncDialog);
                String content = mContext.getResources().getString(R.string.msgSyncInCorso);

                CustomDialogBuilder builder = new CustomDialogBuilder(mContext);
                builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
                // An empty title string leaves the builder without a title.
                if (!title.isEmpty()) {
                    builder.setTitle(title);
                }
                builder.setProgress(true, 0);
                builder.setContent(content);
                builder.setCancelable(false);

                mDialog = builder.show();
                // The flag is set only after builder.show() returns. If it throws, isShow stays
                // false and a later show() tries again.
                isShow = true;
                if(!EventBus.getDefault().isRegistered(this))
                    EventBus.getDefault().register(this);

            } catch (Throwable t) {
                Logger.e(t);
            }
        }
    }

    @Override
    public synchronized void dismiss() {
        // Clearing the flag first lets a later show() build a new dialog even if dismissing the
        // old one fails.
        isShow = false;

        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        if(mDialog != null){
            try {
                mDialog.dismiss();
            } catch (Throwable t) {
            }
            mDialog = null;
        }
    }
}
