/*
 * Turns a machine ID into the promo code used for store purchases. Locale.ROOT keeps the
 * upper-casing independent of the device language.
 */
package com.dalnedor.android.utils;

import java.util.Locale;

public final class LicensePurchaseUtils {
    private LicensePurchaseUtils() {
    }

    /** @return the promo code a licence bought in the store is registered under: the machine ID, upper case */
    public static String getPurchasePromoCodeFromMachineID(String machineId) {
        return machineId == null ? "" : machineId.toUpperCase(Locale.ROOT);
    }
}
