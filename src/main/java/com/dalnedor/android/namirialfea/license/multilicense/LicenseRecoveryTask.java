/*
 * Recovers a licence in the background. doInBackground checks connectivity, asks the service for
 * the licence of the promo code on this device's machine ID, and passes the reply text to store.
 * store parses the reply and saves it through LicenseEngine.setMultiLicense. onPostExecute gives
 * the resulting status to the optional listener. Network failures map to
 * ERROR_NO_INTERNET_CONNECTION, and every reply problem maps to ERROR_LICENSE_NOT_FOUND.
 */
package com.dalnedor.android.namirialfea.license.multilicense;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.dalnedor.android.namirialfea.license.LicenseEngine;
import com.dalnedor.android.namirialfea.license.wsclient.license.LicenseWebService;
import com.dalnedor.android.utils.Network;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the licence server for the licence of a promo code on this machine and stores what it sends.
 */
@SuppressLint("StaticFieldLeak")
class LicenseRecoveryTask extends AsyncTask<Void, Void, LicenseTaskEndStatus> {
    private final Context context;
    private final LicenseWebService service;
    private final String promoCode;
    private final OnLicenseTaskEndListener listener;

    LicenseRecoveryTask(Context context, LicenseWebService service, String promoCode, OnLicenseTaskEndListener listener) {
        this.context = context.getApplicationContext();
        this.service = service;
        this.promoCode = promoCode;
        this.listener = listener;
    }

    @Override
    protected LicenseTaskEndStatus doInBackground(Void... voids) {
        if (!Network.isNetworkAvailable(context)) {
            return LicenseTaskEndStatus.ERROR_NO_INTERNET_CONNECTION;
        }
        try {
            // The machine ID is derived from this device and the promo code, so the server is
            // asked only about this device.
            return store(context, service.recoverLicense(promoCode, LicenseEngine.getMachineId(context, promoCode)));
        } catch (IOException e) {
            e.printStackTrace();
            return LicenseTaskEndStatus.ERROR_NO_INTERNET_CONNECTION;
        }
    }

    @Override
    protected void onPostExecute(LicenseTaskEndStatus status) {
        if (listener != null) {
            listener.onEnd(status);
        }
    }

    /**
     * Stores the licence of a server reply (licence code, licence record, certificates); a server that sent none
     * refused: ERROR_LICENSE_NOT_FOUND.
     */
    static LicenseTaskEndStatus store(Context context, String reply) {
        // A null reply means the server returned no licence for this machine.
        if (reply == null) {
            return LicenseTaskEndStatus.ERROR_LICENSE_NOT_FOUND;
        }
        try {
            final JSONObject json = new JSONObject(reply);
            // getString throws if licenseCode or license is missing, and malformed JSON throws
            // too; both end as ERROR_LICENSE_NOT_FOUND with nothing stored. optString gives an
            // empty string for missing certificate fields, so they never fail the store.
            LicenseEngine.setMultiLicense(context, json.getString("licenseCode"), json.getString("license"),
                    json.optString("certificate"), json.optString("certificateBrand"));
            return LicenseTaskEndStatus.OK;
        } catch (JSONException e) {
            e.printStackTrace();
            return LicenseTaskEndStatus.ERROR_LICENSE_NOT_FOUND;
        }
    }
}
