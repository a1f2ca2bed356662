/*
 * A single result flag, for code that only needs pass or fail.
 */
package com.belsaro.mdc.android.util.callback;

/**
 * Called once when an operation ends, telling whether it succeeded.
 */
public interface FinishCallback {

    void onFinish(boolean success);
}
