/*
 * A reply with an error status still arrives in onResponse, so callers check the status there;
 * onFailure carries only the IOException.
 */
package com.belsaro.mdc.android.network.client;

import java.io.IOException;

/**
 * Result of MdcHttpClient.asyncExecute: the response (any HTTP status), or the transport failure.
 */
public interface MdcHttpRequestCallback {
    void onResponse(MdcHttpResponse response);
    void onFailure(IOException e);
}
