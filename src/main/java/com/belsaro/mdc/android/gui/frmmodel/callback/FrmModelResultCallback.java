/*
 * Takes the same arguments as an activity result, so the result of a started form can be handled
 * inline.
 */
package com.belsaro.mdc.android.gui.frmmodel.callback;

import android.content.Intent;

/**
 * Receives the result of a form or activity started for a result.
 */
public interface FrmModelResultCallback {

    void onResult(int requestCode, int resultCode, Intent data);

}
