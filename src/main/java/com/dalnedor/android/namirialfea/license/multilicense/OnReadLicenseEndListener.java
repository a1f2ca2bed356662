/*
 * Callback that receives the single stored licence a read produced.
 */
package com.dalnedor.android.namirialfea.license.multilicense;

public interface OnReadLicenseEndListener {
    /** @param license the licence read, or null when there is none */
    void onEnd(License license);
}
