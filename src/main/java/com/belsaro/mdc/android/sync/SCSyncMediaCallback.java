/*
 * Failure carries no details, and success carries only the count of files sent.
 */
package com.belsaro.mdc.android.sync;

/**
 * Result of the media upload that ends a sync: how many files were sent.
 */
abstract class SCSyncMediaCallback {
    abstract void onSuccess(int mediaSent);
    abstract void onFailure();
}
