// Stand-in for the client of the maker's licence server, which can't be had: it refuses every request (sends no
// licence, moves none), so no licence is ever issued or recovered.
package com.dalnedor.android.namirialfea.license.wsclient.license;

import android.content.Context;

import com.dalnedor.android.namirialfea.license.multilicense.LicenseData;
import com.dalnedor.android.namirialfea.license.multilicense.LicenseTaskEndStatus;

import java.io.IOException;

public class LicenseWebService {

    public LicenseWebService(Context context) {
    }

    /**
     * @return the licence of the promo code for the machine, as JSON (licenseCode, license, certificate,
     * certificateBrand), or null when the server refuses
     */
    public String recoverLicense(String promoCode, String machineId) throws IOException {
        return null;
    }

    /** @return a new licence for the data, as in recoverLicense, or null when the server refuses */
    public String requireLicense(LicenseData data, String machineId) throws IOException {
        return null;
    }

    /** @return OK when the licence moved to the new machine ID, ERROR_MIGRATION_NEW_ID_ALREADY_PRESENT, or a refusal */
    public LicenseTaskEndStatus moveLicense(String promoCode, String licenseCode, String oldMachineId, String newMachineId) throws IOException {
        return LicenseTaskEndStatus.ERROR_LICENSE_NOT_FOUND;
    }
}
