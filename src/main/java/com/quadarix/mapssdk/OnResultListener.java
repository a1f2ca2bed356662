package com.quadarix.mapssdk;

/**
 * Generic single-value result callback with no error argument.
 */
interface OnResultListener<T> {
    void onResult(T result);
}
