/*
 * A two-way ending in which only the failure carries text.
 */
package com.belsaro.mdc.android.util.callback;

/**
 * Called once when an operation ends: success, or an error message.
 */
public interface SuccessErrorCallback {

    void onSuccess();

    void onError(String error);
}
