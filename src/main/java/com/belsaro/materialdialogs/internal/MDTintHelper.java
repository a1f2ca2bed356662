/*
 * Applies one colour to a ProgressBar's progress, secondary progress and indeterminate drawables
 * through a single ColorStateList.
 */
package com.belsaro.materialdialogs.internal;

import android.content.res.ColorStateList;
import android.widget.ProgressBar;

/**
 * Tints dialog widgets with a single colour.
 */
public class MDTintHelper {

	public static void setTint(ProgressBar progressBar, int color) {
		ColorStateList csl = ColorStateList.valueOf(color);
		progressBar.setProgressTintList(csl);
		progressBar.setSecondaryProgressTintList(csl);
		progressBar.setIndeterminateTintList(csl);
	}
}
