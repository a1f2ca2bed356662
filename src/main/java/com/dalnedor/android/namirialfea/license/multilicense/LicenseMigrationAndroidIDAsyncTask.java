/*
 * Runs one licence migration off the main thread. doInBackground first checks connectivity, then
 * computes two machine IDs for the same promo code and sends both with the licence code to the
 * service's moveLicense, whose status is returned unchanged. onPostExecute then delivers that
 * status to the optional listener on the main thread. An IOException from the call ends with the
 * same ERROR_NO_INTERNET_CONNECTION status as having no network at all.
 */
package com.dalnedor.android.namirialfea.license.multilicense;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.dalnedor.android.namirialfea.license.LicenseEngine;
import com.dalnedor.android.namirialfea.license.SerialProvider;
import com.dalnedor.android.namirialfea.license.wsclient.license.LicenseWebService;
import com.dalnedor.android.utils.Network;

import java.io.IOException;

/**
 * Asks the licence server to move a licence from the machine ID made from the old serial to the one made from the
 * Android ID.
 */
@SuppressLint("StaticFieldLeak")
class LicenseMigrationAndroidIDAsyncTask extends AsyncTask<Void, Void, LicenseTaskEndStatus> {
    private final Context context;
    private final String promoCode;
    private final String licenseCode;
    private final LicenseWebService service;
    private final OnLicenseTaskEndListener listener;

    LicenseMigrationAndroidIDAsyncTask(Context context, String promoCode, String licenseCode, LicenseWebService service, OnLicenseTaskEndListener listener) {
        // Only the application context is kept, so the task never holds on to the caller's
        // activity while it runs.
        this.context = context.getApplicationContext();
        this.promoCode = promoCode;
        this.licenseCode = licenseCode;
        this.service = service;
        this.listener = listener;
    }

    @Override
    protected LicenseTaskEndStatus doInBackground(Void... voids) {
        if (!Network.isNetworkAvailable(context)) {
            return LicenseTaskEndStatus.ERROR_NO_INTERNET_CONNECTION;
        }
        try {
            // The source ID is built from the old serial and the target ID from the Android ID,
            // each combined with the same promo code.
            return service.moveLicense(promoCode, licenseCode,
                    LicenseEngine.getMachineIdWithSerial(SerialProvider.getOldSerial(context), promoCode),
                    LicenseEngine.getMachineIdWithSerial(LicenseEngine.getAndroidId(context), promoCode));
        } catch (IOException e) {
            e.printStackTrace();
            return LicenseTaskEndStatus.ERROR_NO_INTERNET_CONNECTION;
        }
    }

    @Override
    protected void onPostExecute(LicenseTaskEndStatus status) {
        // With no listener the status is simply dropped.
        if (listener != null) {
            listener.onEnd(status);
        }
    }
}
