/*
 * Lazily builds one LicenseWebService for the whole process from the application context and
 * returns that same instance on every call; synchronized so two first calls cannot each build one.
 */
package com.dalnedor.android.namirialfea.license;

import android.content.Context;

import com.dalnedor.android.namirialfea.license.wsclient.license.LicenseWebService;

/**
 * Gives the client of the licence server.
 */
public final class LicenseServiceProvider {
    private static LicenseWebService service;

    private LicenseServiceProvider() {
    }

    public static synchronized LicenseWebService getService(Context context) {
        if (service == null) {
            service = new LicenseWebService(context.getApplicationContext());
        }
        return service;
    }
}
