/*
 * Keeps an AppSyncProcess$7 instance and ten values, and when the FinishCallback fires it passes
 * them on unchanged, plus the finish flag, to that instance's
 * _lambda$onSuccess$0$AppSyncProcess$7. The values are fixed when the object is built, so the call
 * sees the state from creation time, not from finish time.
 */
package com.belsaro.mdc.android.app;

import com.belsaro.mdc.android.app.callback.syncprocess.SyncDataCallback;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.sync.SyncClient;
import com.belsaro.mdc.android.util.callback.FinishCallback;

import java.util.ArrayList;
import java.util.Set;

/* Forwards FinishCallback.onFinish to the first onSuccess lambda of AppSyncProcess$7 */
public final class AppSyncProcessFinishCallback0 implements FinishCallback {

    /**
     * Target of every forwarded call; one callback object always reaches this same instance.
     */
    public final AppSyncProcess$7 process;
    public final long firstArg;
    public final boolean secondArg;
    public final FrmModel thirdArg;
    public final boolean fourthArg;
    public final Set fifthArg;
    public final ArrayList sixthArg;
    public final ArrayList seventhArg;
    public final int eighthArg;
    public final SyncClient.SyncType ninthArg;
    public final SyncDataCallback tenthArg;

    /**
     * Argument order must match the target method's parameter order, because onFinish passes the
     * fields by position; swapping the two ArrayLists would still compile but send each list to
     * the wrong parameter.
     */
    public AppSyncProcessFinishCallback0(AppSyncProcess$7 process, long firstArg, boolean secondArg, FrmModel thirdArg, boolean fourthArg, Set fifthArg, ArrayList sixthArg, ArrayList seventhArg, int eighthArg, SyncClient.SyncType ninthArg, SyncDataCallback tenthArg) {
        this.process = process;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
        this.fifthArg = fifthArg;
        this.sixthArg = sixthArg;
        this.seventhArg = seventhArg;
        this.eighthArg = eighthArg;
        this.ninthArg = ninthArg;
        this.tenthArg = tenthArg;
    }

    @Override
    public void onFinish(boolean flag) {
        // The flag from onFinish is added as the last argument, after the ten stored values.
        process._lambda$onSuccess$0$AppSyncProcess$7(firstArg, secondArg, thirdArg, fourthArg, fifthArg, sixthArg, seventhArg, eighthArg, ninthArg, tenthArg, flag);
    }
}
