/*
 * Stores licences in one private SharedPreferences file opened from the application context. The
 * "codes" set lists every known licence code. Each licence record sits under "serial/code", and
 * each code's certificate and brand under "code/certificate" and "code/certificateBrand", so
 * certificates follow the code while records follow the serial. getSerial chooses the serial on
 * every call from the forceOldSerial flag, so changing that flag changes which records the readers
 * and writers see.
 */
package com.dalnedor.android.namirialfea.license;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps the licences on the device: one record per licence code, bound to the device's serial (the Android ID, or
 * the old serial once the engine is told to keep using it), with the certificates sent with it.
 */
public final class LicenseEngine {
    private static final String PREFS = "dalnedor_license";
    private static final String CODES = "codes";
    private static final String FORCE_OLD_SERIAL = "forceOldSerial";

    /**
     * Cached after the first activate; it is static, so all callers share it, and it holds the
     * application context's store rather than any Activity's.
     */
    private static SharedPreferences preferences;

    private LicenseEngine() {
    }

    /** Opens the engine's store; every other call opens it too when needed. */
    public static synchronized void activate(Context context) {
        // Synchronized so that two threads opening the store at once still create only one
        // reference; later calls only find it already set.
        if (preferences == null) {
            preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }
    }

    private static SharedPreferences prefs(Context context) {
        activate(context);
        return preferences;
    }

    public static String[] getMultiLicenseCodes(Context context) {
        // An empty set is used when nothing was stored, which gives an empty array; the order
        // follows the set, not the order of storing.
        return prefs(context).getStringSet(CODES, new HashSet<String>()).toArray(new String[0]);
    }

    /** @return the licence record of the code stored for this device's serial, or null */
    public static String getMultiLicense(Context context, String licenseCode) {
        return getMultiLicenseWithSerial(context, licenseCode, getSerial(context));
    }

    /** @return the licence record of the code stored for the serial, or null */
    public static String getMultiLicenseWithSerial(Context context, String licenseCode, String serial) {
        // E.g. serial "s1" and code "C7" read the key "s1/C7"; a record saved under the other
        // serial is not found here.
        return prefs(context).getString(serial + "/" + licenseCode, null);
    }

    public static String getMultiCertificate(Context context, String licenseCode) {
        return prefs(context).getString(licenseCode + "/certificate", null);
    }

    public static String getMultiCertificateBrand(Context context, String licenseCode) {
        return prefs(context).getString(licenseCode + "/certificateBrand", null);
    }

    /** Stores a licence the server sent, for this device's serial. */
    public static void setMultiLicense(Context context, String licenseCode, String license, String certificate, String certificateBrand) {
        // A new HashSet is built because the set returned by getStringSet must not be changed in
        // place; adding a code that is already present leaves the set as it was.
        final Set<String> codes = new HashSet<String>(prefs(context).getStringSet(CODES, new HashSet<String>()));
        codes.add(licenseCode);
        // apply updates the in-memory store at once and writes to disk in the background, so a
        // read right after this already sees the new values.
        prefs(context).edit().putStringSet(CODES, codes)
                .putString(getSerial(context) + "/" + licenseCode, license)
                .putString(licenseCode + "/certificate", certificate)
                .putString(licenseCode + "/certificateBrand", certificateBrand).apply();
    }

    /** Removes a licence and its certificates. */
    public static void cleanMultiLicense(Context context, String licenseCode) {
        // Only the record under the current serial is removed; one stored under the other serial
        // stays in the file.
        final Set<String> codes = new HashSet<String>(prefs(context).getStringSet(CODES, new HashSet<String>()));
        codes.remove(licenseCode);
        prefs(context).edit().putStringSet(CODES, codes)
                .remove(getSerial(context) + "/" + licenseCode)
                .remove(licenseCode + "/certificate")
                .remove(licenseCode + "/certificateBrand").apply();
    }

    /** Makes the engine keep using the old serial (when a licence could not be moved to the Android ID). */
    public static void setForceUsingOldSerial(Context context, boolean force) {
        prefs(context).edit().putBoolean(FORCE_OLD_SERIAL, force).apply();
    }

    /** @return the machine ID of this device for the product (promo code) */
    public static String getMachineId(Context context, String productId) {
        return getMachineIdWithSerial(getSerial(context), productId);
    }

    public static String getMachineIdWithSerial(String serial, String productId) {
        // Name-based UUID of "serial/productId": the same serial and product always give the same
        // ID, and a change of serial gives a new one.
        return UUID.nameUUIDFromBytes((serial + "/" + productId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // String.valueOf turns a null ID into the text "null" instead of passing null on.
        return String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    private static String getSerial(Context context) {
        return prefs(context).getBoolean(FORCE_OLD_SERIAL, false) ? SerialProvider.getOldSerial(context) : getAndroidId(context);
    }
}
