/*
 * onSuccess takes an int action and a data string; onFailure takes a single error string.
 */
package com.belsaro.mdc.android.sync.callback;

/**
 * Result of a server script function: its own return code and JSON result, or the failure type.
 */
public interface SCCallServerScriptFunctionCallback {
    void onSuccess(int action, String data);
    void onFailure(String error);
}
