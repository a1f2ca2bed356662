/*
 * Callback that receives a licence task's final status, invoked from onPostExecute on the main
 * thread.
 */
package com.dalnedor.android.namirialfea.license.multilicense;

public interface OnLicenseTaskEndListener {
    void onEnd(LicenseTaskEndStatus licenseTaskEndStatus);
}
