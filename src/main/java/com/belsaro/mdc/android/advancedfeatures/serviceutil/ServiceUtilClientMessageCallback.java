/*
 * Implemented by callers of ServiceUtilClient.sendPasswordRecoverMessage, which posts one of these
 * methods per request.
 */
package com.belsaro.mdc.android.advancedfeatures.serviceutil;

/**
 * Result of a ServiceUtilClient message; error is "CONNECTION", the server's error status, or
 * "GENERAL".
 */
public interface ServiceUtilClientMessageCallback {
    void onSuccess();
    void onFailure(String error);
}
