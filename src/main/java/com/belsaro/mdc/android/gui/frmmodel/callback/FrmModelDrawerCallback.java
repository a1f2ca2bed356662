/*
 * Callback that forwards a form's drawer events; onSlide receives the drawer view and its current
 * offset while the drawer moves.
 */
package com.belsaro.mdc.android.gui.frmmodel.callback;

import android.view.View;

/**
 * Receives the slide, open and close events of a form's drawer.
 */
public interface FrmModelDrawerCallback {

    void onSlide(View drawerView, float slideOffset);

    void onOpened(View drawerView);

    void onClosed(View drawerView);

}
