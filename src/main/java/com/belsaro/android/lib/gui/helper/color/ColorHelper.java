/*
 * Static helpers that turn hex strings into ARGB ints and back, darken a colour through HSV and
 * tint input widgets. applyAccentColor walks a view tree depth first, tints each widget type it
 * knows, and descends only into other ViewGroups.
 */
package com.belsaro.android.lib.gui.helper.color;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;

/**
 * Colour conversions and the accent tint of a view tree.
 */
public class ColorHelper {

	/**
	 * Parses "RRGGBB" or "AARRGGBB", with or without a leading '#'; six digits give an opaque
	 * colour. Anything else (null, blank, bad digits, other lengths) gives defaultColor.
	 */
	public static int getFromHex(String hex, int defaultColor) {
		if (hex == null) return defaultColor;
		// Trimming first lets padded input such as " #FF8800 " parse.
		String s = hex.trim();
		if (s.startsWith("#")) s = s.substring(1);
		try {
			// Six digits carry no alpha, so full alpha is ORed in: "FF8800" becomes 0xFFFF8800.
			if (s.length() == 6) return 0xFF000000 | Integer.parseInt(s, 16);
			// Eight digits can exceed Integer.MAX_VALUE whenever the alpha byte is 80 hex or more.
			// They are therefore parsed as a long and narrowed, which keeps the low 32 bits as the
			// ARGB value.
			if (s.length() == 8) return (int) Long.parseLong(s, 16);
		} catch (NumberFormatException e) {
			// falls through to the default
		}
		return defaultColor;
	}

	/** "#RRGGBB" of a colour, without alpha (as CSS takes it). */
	public static String getHexColor(int color) {
		// Masking off the top byte drops alpha, and %06X pads with zeros, so 0xFF0000FF prints as
		// #0000FF.
		return String.format("#%06X", 0xFFFFFF & color);
	}

	/** The colour with its brightness (HSV value) lowered by percent (0..100), alpha kept. */
	public static int getDarkerColor(int color, int percent) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// The value is scaled, not subtracted: percent 25 turns 0.8 into 0.6. The max with zero
		// keeps percent above 100 from going negative.
		hsv[2] = Math.max(0f, hsv[2] * (100 - percent) / 100f);
		return Color.HSVToColor(Color.alpha(color), hsv);
	}

	/**
	 * Tints with color the check boxes, radio buttons, switches, text fields, progress bars and
	 * seek bars in the tree of view.
	 */
	public static void applyAccentColor(View view, int color) {
		if (view == null) return;
		ColorStateList csl = ColorStateList.valueOf(color);
		// Order matters: SeekBar extends ProgressBar, so it has to be tested first to also get its
		// thumb tinted.
		if (view instanceof CompoundButton) {
			((CompoundButton) view).setButtonTintList(csl);
		} else if (view instanceof EditText) {
			view.setBackgroundTintList(csl);
		} else if (view instanceof SeekBar) {
			((SeekBar) view).setThumbTintList(csl);
			((SeekBar) view).setProgressTintList(csl);
		} else if (view instanceof ProgressBar) {
			((ProgressBar) view).setProgressTintList(csl);
			((ProgressBar) view).setIndeterminateTintList(csl);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Recursion happens only for groups that are not one of the tinted widget types.
			for (int i = 0; i < group.getChildCount(); i++) {
				applyAccentColor(group.getChildAt(i), color);
			}
		}
	}
}
