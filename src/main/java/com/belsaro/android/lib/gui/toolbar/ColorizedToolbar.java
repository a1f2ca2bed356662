/*
 * Applies one colour to a toolbar in two passes. First it recolours the toolbar's title texts and
 * drawables through its getters. Then it walks the child views and filters every ImageView and
 * TextView it finds. Finally it asks the activity, when one is given, to rebuild its options menu.
 */
package com.belsaro.android.lib.gui.toolbar;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * Paints the title, subtitle, navigation and overflow icons, action buttons and menu icons of a
 * toolbar with one colour.
 */
public class ColorizedToolbar {

	public static void colorizeToolbar(Toolbar toolbar, int color, Activity activity) {
		toolbar.setTitleTextColor(color);
		toolbar.setSubtitleTextColor(color);
		tint(toolbar.getNavigationIcon(), color);
		tint(toolbar.getOverflowIcon(), color);
		Menu menu = toolbar.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			tint(menu.getItem(i).getIcon(), color);
		}
		colorizeChildren(toolbar, color);
		// A null activity is allowed and only skips the menu rebuild.
		if (activity != null) activity.invalidateOptionsMenu();
	}

	private static void colorizeChildren(ViewGroup group, int color) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// ImageView and TextView are checked before ViewGroup, so a matching view is
			// recoloured and not descended into.
			if (child instanceof ImageView) {
				((ImageView) child).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			} else if (child instanceof TextView) {
				((TextView) child).setTextColor(color);
			} else if (child instanceof ViewGroup) {
				colorizeChildren((ViewGroup) child, color);
			}
		}
	}

	private static void tint(Drawable drawable, int color) {
		// mutate gives this drawable its own state, so the filter does not spread to other users
		// of the same resource.
		if (drawable != null) drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}
}
