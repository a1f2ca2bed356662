/*
 * Tests LicenseManager's failure paths: request data that is not valid, a licence the server
 * refuses, the listener form of requireLicense, and a missing network. It uses the singleton
 * manager with the Robolectric application context. After a refusal it checks through
 * LicenseEngine and the manager's own getters that no licence was stored or selected.
 */
package com.dalnedor.android.namirialfea.license.multilicense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dalnedor.android.namirialfea.license.LicenseEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    /**
     * Robolectric application context, passed to every call on the singleton.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final LicenseManager manager = LicenseManager.getInstance();

    /**
     * Builds request data with a fixed promo code and user name; only the mail address varies.
     */
    private LicenseData data(String mail) {
        LicenseData data = new LicenseData();
        data.setPromoCode("PROMO-1");
        data.setUserName("Ada Rossi");
        data.setUserMailAddress(mail);
        return data;
    }

    @Test
    public void licenceRefusedByServerLeavesNoLicence() throws Exception {
        // An empty mail address is rejected as invalid data before any server answer.
        assertEquals(LicenseTaskEndStatus.ERROR_LICENSE_DATA_NOT_VALID, manager.requireLicense(context, data("")));
        // the licence server refuses: no licence is stored, nothing is selected, and the manager takes new requests
        assertEquals(LicenseTaskEndStatus.ERROR_LICENSE_NOT_FOUND, manager.requireLicense(context, data("ada@example.org")));
        // No multi-licence codes are stored after the refusal.
        assertEquals(0, LicenseEngine.getMultiLicenseCodes(context).length);
        assertTrue(manager.getLicenses(context).isEmpty());
        // Even with PROMO-1 set as the current promo code, nothing is selected, because no licence
        // was stored.
        manager.setCurrentPromocode("PROMO-1");
        assertNull(manager.getSelectedLicense(context));
        // Recovering by promo code fails with the same status.
        assertEquals(LicenseTaskEndStatus.ERROR_LICENSE_NOT_FOUND, manager.recoveryLicense(context, "PROMO-1"));
        License license = new License();
        license.setPromoCode("PROMO-1");
        // A License that has only a promo code is expected to count as a demo.
        assertTrue(license.isDemo());

        // the same through the listener, delivered on the main thread
        final LicenseTaskEndStatus[] ended = new LicenseTaskEndStatus[1];
        // The status arrives on the main looper, so the loop idles it every 10 ms until a status
        // is set, for at most 200 rounds.
        manager.requireLicense(context, data("ada@example.org"), status -> ended[0] = status);
        for (int i = 0; i < 200 && ended[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(LicenseTaskEndStatus.ERROR_LICENSE_NOT_FOUND, ended[0]);

        // without a network nothing is asked
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the answer is ERROR_NO_INTERNET_CONNECTION, which differs from
        // the server refusal above.
        assertEquals(LicenseTaskEndStatus.ERROR_NO_INTERNET_CONNECTION, manager.requireLicense(context, data("ada@example.org")));
    }
}
