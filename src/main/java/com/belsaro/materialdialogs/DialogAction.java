/*
 * Names the three buttons a dialog can have, one constant each.
 */
package com.belsaro.materialdialogs;

/**
 * The three buttons of a dialog.
 */
public enum DialogAction {
	POSITIVE,
	NEUTRAL,
	NEGATIVE
}
