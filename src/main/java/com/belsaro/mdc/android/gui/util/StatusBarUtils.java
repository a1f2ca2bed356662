/*
 * Colours an activity's status bar with a darkened shade of a given colour.
 */
package com.belsaro.mdc.android.gui.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colouring.
 */
public final class StatusBarUtils {

	private StatusBarUtils() {}

	/**
	 * Colours the status bar with the given colour darkened by statusBarAlpha (0 = the colour
	 * itself, 255 = black), as if a black layer of that alpha lay over it.
	 */
	public static void setStatusBarColor(Activity activity, int color, int statusBarAlpha) {
		// The window status bar colour call only exists from Lollipop on, so older devices and a
		// null activity return without change.
		if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
		Window window = activity.getWindow();
		// The window must draw the system bar background itself, and translucent status must be
		// off, or the colour set below is not shown.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(darken(color, statusBarAlpha));
	}

	static int darken(int color, int alpha) {
		// Alpha is clamped to 0..255, so -10 acts as 0 and 300 as 255; e.g. rgb(200,100,50) with
		// alpha 51 gives a = 0.8 and channels 160.5, 80.5 and 40.5, truncated to rgb(160,80,40).
		float a = 1 - Math.max(0, Math.min(255, alpha)) / 255f;
		int red = (int) (Color.red(color) * a + 0.5);
		int green = (int) (Color.green(color) * a + 0.5);
		int blue = (int) (Color.blue(color) * a + 0.5);
		// Color.rgb builds an opaque colour, so any alpha in the input colour is dropped.
		return Color.rgb(red, green, blue);
	}
}
