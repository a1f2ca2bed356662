/*
 * An undefined function also arrives through onReturn, so check methodImplemented before using
 * result.
 */
package com.belsaro.mdc.android.script.core;

/**
 * Result of a script function call: its int return value (methodImplemented false when the
 * function is not defined), or the script error.
 */
public interface JSReturnCallBack {
	void onReturn(int result, boolean methodImplemented);
	void onError(String description);
}
