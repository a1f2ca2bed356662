/*
 * Checks a value by trimming it with StringUtils and matching it against Android's
 * Patterns.EMAIL_ADDRESS; empty text is rejected before the match.
 */
package com.belsaro.mdc.android.util;

import android.util.Patterns;

import com.belsaro.android.lib.util.StringUtils;

/**
 * Checks of user input.
 */
public final class ValidationUtil {

	private ValidationUtil() {
	}

	/**
	 * True when the text, trimmed, is an e-mail address ("name@example.com").
	 */
	public static boolean isEmail(final String value) {
		final String text = StringUtils.trim(value);
		return !text.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}
}
