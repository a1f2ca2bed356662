/*
 * onSuccess gets the HTTP response code and raw body text; onFailure gets only a message.
 */
package com.belsaro.mdc.android.app.callback.syncprocess;

/**
 * Outcome of a server script function call: the response code and body, or an error message.
 */
public interface CallServerScriptFunctionCallback {

    void onSuccess(int responseCode, String responseData);

    void onFailure(String error);
}
