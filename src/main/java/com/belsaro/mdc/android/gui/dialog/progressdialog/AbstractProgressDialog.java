/*
 * Package-private base that lets ProgressDialog handle different dialog implementations in the
 * same way. It does this through the only three operations ProgressDialog needs: reading the
 * owning context, showing and dismissing.
 */
package com.belsaro.mdc.android.gui.dialog.progressdialog;

import android.content.Context;

/**
 * A progress dialog kept by ProgressDialog's list: shown once, dismissed through the list; the
 * context is the activity it belongs to (ProgressDialog checks it is still alive before dismissing).
 */
abstract class AbstractProgressDialog {

    public abstract Context getContext();

    public abstract void show();

    public abstract void dismiss();

}
