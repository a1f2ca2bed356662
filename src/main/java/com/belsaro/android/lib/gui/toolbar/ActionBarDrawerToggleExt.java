/*
 * Extends the support drawer toggle so an app can observe drawer movement without replacing the
 * toggle as the drawer's listener. Each drawer callback first runs the toggle's own handling,
 * which keeps the toolbar's drawer indicator in step. It then forwards the same arguments to one
 * optional listener.
 */
package com.belsaro.android.lib.gui.toolbar;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The drawer toggle of a toolbar that also tells a listener when the drawer slides, opens or
 * closes.
 */
public class ActionBarDrawerToggleExt extends ActionBarDrawerToggle {

	public interface OnActionBarDrawerToggleListener {
		void onDrawerSlide(View drawerView, float slideOffset);
		void onDrawerOpened(View drawerView);
		void onDrawerClosed(View drawerView);
	}

	/**
	 * At most one listener; null, the default, turns forwarding off.
	 */
	private OnActionBarDrawerToggleListener mListener;

	public ActionBarDrawerToggleExt(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
									int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
	}

	public void setOnActionBarDrawerToggleListener(OnActionBarDrawerToggleListener listener) {
		mListener = listener;
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		// Super runs first so the indicator is already updated when the listener runs. slideOffset
		// goes from 0 when closed to 1 when fully open.
		super.onDrawerSlide(drawerView, slideOffset);
		if (mListener != null) mListener.onDrawerSlide(drawerView, slideOffset);
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		super.onDrawerOpened(drawerView);
		// Same order as in onDrawerSlide: the toggle's own state changes before the listener hears
		// of the opening.
		if (mListener != null) mListener.onDrawerOpened(drawerView);
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		super.onDrawerClosed(drawerView);
		if (mListener != null) mListener.onDrawerClosed(drawerView);
	}
}
