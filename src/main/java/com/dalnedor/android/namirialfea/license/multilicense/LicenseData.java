/*
 * Holds one licence record (machine id, licence code, expiry and update times, subscription state,
 * frozen flag, user and invoice contact details) and derives the licence state from it. The record
 * is built from a JSON string or filled through the protected setters. isFrozen, isExpired and
 * isEmpty feed isDemo, which decides whether getCertificate and getCertificateBrand return a
 * certificate fetched through LicenseEngine for the first multi-licence code or a built-in one.
 * The JSON keys and built-in certificates all come from decryptString, which reads the character
 * table and key that the static initializer sets up when the class loads. Every accessor also
 * steps two static counters shared by all instances and threads. The require methods send a record
 * to the licence service and store the licence it returns, either in the calling thread or on a
 * background pool.
 */
package com.dalnedor.android.namirialfea.license.multilicense;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.dalnedor.android.namirialfea.license.LicenseEngine;
import com.dalnedor.android.namirialfea.license.LicenseServiceProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseData {
    // Counters stepped by every accessor; their parity selects the branches below.
    private static int opCounter;
    /**
     * Every write to either counter takes the remainder by 128 of a non-negative sum, so both
     * counters stay in 0..127 once written.
     */
    private static int opCounterAlt = 1;
    /**
     * Filled once by the static initializer. decryptString reads fixed slices of it for every JSON
     * key and both built-in certificates.
     */
    private static char[] encodedChars;
    /**
     * Combined with each character's index in decryptString; the static initializer sets it once.
     */
    private static long xorKey;

    /**
     * An instance made here keeps the field defaults declared at the bottom: no expiry, no update
     * time, not frozen, subscription state 1 and null strings. isEmpty is therefore true, and so
     * is isDemo.
     */
    protected LicenseData() {

    }

    /**
     * Stores the expiry instant in epoch milliseconds as given. getExpireDate treats zero or a
     * negative value as no expiry.
     */
    protected void setExpire(long value) {
        int e = opCounter + 119;
        opCounterAlt = e % 128;
        boolean set = e % 2 == 0;
        expireTime = value;
        if (set) {
            int quotient = 69 / 0;
        }
    }

    /**
     * Stores the epoch-millisecond time that getMillisSinceUpdate measures from, and through it
     * the time getRemainingDays measures from.
     */
    protected void setLastUpdate(long value) {
        int e = opCounterAlt + 53;
        opCounter = e % 128;
        boolean set = e % 2 != 0;
        lastUpdate = value;
        if (set) {
            ((LicenseData) null).superHashCode();
        }
    }

    /**
     * Any non-zero value makes isFrozen true and therefore isDemo true.
     */
    protected void setFrozen(int value) {
        int e = opCounterAlt + 93;
        opCounter = e % 128;
        boolean set = e % 2 != 0;
        frozen = value;
        if (set) {
            ((LicenseData) null).superHashCode();
        }
        int e1 = opCounter + 5;
        opCounterAlt = e1 % 128;
        if (e1 % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Builds a fresh Date from the stored milliseconds on each call. For the default -1, or 0 from
     * a JSON record without the key, it returns null.
     */
    public Date getExpireDate() {
        int e = opCounter;
        int e1 = e + 43;
        opCounterAlt = e1 % 128;
        if (expireTime > 0L) {
            return new Date(expireTime);
        }
        e += 101;
        opCounterAlt = e % 128;
        return null;
    }

    /**
     * Decided by subscriptionState alone, with no clock involved: 0 or less means expired. The
     * default of 1 means not expired.
     */
    public boolean isExpired() {
        int e = opCounterAlt + 3;
        int e1 = e % 128;
        opCounter = e1;
        if (e % 2 == 0) {
            if (subscriptionState <= 0) {
                return true;
            }
        } else {
            int state = subscriptionState;
            int length = ((Object[]) null).length;
            if (state <= 0) {
                return true;
            }
        }
        e1 += 41;
        opCounterAlt = e1 % 128;
        if (e1 % 2 == 0) {
            ((LicenseData) null).superHashCode();
        }
        return false;
    }

    /**
     * Subtracts the whole days elapsed since lastUpdate from subscriptionState. For example, with
     * state 30 and an update 2.5 days ago, r is 216,000,000 ms, which rounds to 3 days, giving 27.
     * The result can go negative once more days have passed than the state holds.
     */
    public int getRemainingDays() {
        int e1 = opCounter + 121;
        opCounterAlt = e1 % 128;
        int days = -1;
        int remaining = 0;
        long r;
        if (e1 % 2 == 0) {
            r = getMillisSinceUpdate();
            remaining = 1;
            if (r > -1L) {
                // The division happens in float, and Math.round(float) rounds half up to an int,
                // so 2.5 days counts as 3.
                days = Math.round(r / 8.64E07F); // milliseconds in a day
            }
        } else {
            r = getMillisSinceUpdate();
            if (r > -1L) {
                days = Math.round(r / 8.64E07F);
            }
        }
        // days stays -1 when no update time is stored or the elapsed time is negative. The
        // subtraction is then skipped and the preset value of remaining is returned.
        if (days >= 0) {
            remaining = subscriptionState - days;
            int e = opCounterAlt + 27;
            opCounter = e % 128;
        }
        int e = opCounter + 101;
        opCounterAlt = e % 128;
        if (e % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return remaining;
    }

    /**
     * Uses the wall clock. If the clock is set back before lastUpdate, the difference is negative,
     * and getRemainingDays treats it like a missing update time because it only accepts values
     * above -1.
     */
    public final long getMillisSinceUpdate() {
        int e = opCounterAlt + 93;
        opCounter = e % 128;
        long res = -1L;
        if (lastUpdate > 0L) {
            res = System.currentTimeMillis() - lastUpdate;
            int e1 = opCounter + 39;
            opCounterAlt = e1 % 128;
        }
        return res;
    }

    /**
     * Any non-zero frozen value counts, including negative ones.
     */
    public boolean isFrozen() {
        if (frozen != 0) {
            int e = opCounterAlt + 49;
            int e1 = opCounter = e % 128;
            int e2 = e1 + 97;
            opCounterAlt = e2 % 128;
            if (e2 % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            return true;
        }
        return false;
    }

    /**
     * Checked in this order: frozen, then expired, then empty. isExpired and isEmpty run only when
     * the record is not frozen, and isEmpty only when it is not expired.
     */
    public boolean isDemo() {
        int e = opCounterAlt + 27;
        opCounter = e % 128;
        if (e % 2 != 0) {
            boolean frozenNow = isFrozen();
            int length = ((Object[]) null).length;
            if (frozenNow) {
                return true;
            }
        } else if (isFrozen()) {
            return true;
        }
        if (!isExpired() && !isEmpty()) {
            int e1 = opCounterAlt + 23;
            opCounter = e1 % 128;
            return false;
        }
        return true;
    }

    /**
     * Empty unless both machineID and licenseCode are non-null and non-blank. A JSON record
     * missing the machine id key yields "" from optString, which counts as empty here just as null
     * does.
     */
    public boolean isEmpty() {
        int e = opCounterAlt + 125;
        int e1 = e % 128;
        opCounter = e1;
        String id = machineID;
        if (id != null) {
            e1 += 91;
            opCounterAlt = e1 % 128;
            if (!id.equals("")) {
                int e2 = opCounter + 101;
                opCounterAlt = e2 % 128;
                String code = licenseCode;
                if (code != null && !code.equals("")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Null for an instance from the protected constructor until setMachineID runs. A JSON record
     * without the key gives "".
     */
    public String getMachineID() {
        int e1 = opCounterAlt + 115;
        int e2 = opCounter = e1 % 128;
        String machineId = machineID;
        int e = e2 + 89;
        opCounterAlt = e % 128;
        if (e % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return machineId;
    }

    protected void setMachineID(String value) {
        int e1 = opCounter + 119;
        int e2 = opCounterAlt = e1 % 128;
        machineID = value;
        int e = e2 + 53;
        opCounter = e % 128;
    }

    /**
     * For a non-demo record, only the first multi-licence code is consulted and its Base64
     * certificate is decoded with flag 0 (Base64.DEFAULT). A demo record, no codes, or a null or
     * blank certificate all fall through to the built-in one.
     */
    public byte[] getCertificate(Context context) {
        if (!isDemo()) {
            String certBase64string = null;
            String[] multiLicenseCodes = LicenseEngine.getMultiLicenseCodes(context);
            if (multiLicenseCodes != null && multiLicenseCodes.length > 0) {
                int e = opCounter + 11;
                opCounterAlt = e % 128;
                certBase64string = LicenseEngine.getMultiCertificate(context, multiLicenseCodes[0]);
                int e1 = opCounterAlt + 45;
                opCounter = e1 % 128;
            }
            if (certBase64string != null) {
                int e = opCounter + 9;
                opCounterAlt = e % 128;
                if (!certBase64string.equals("")) {
                    int e2 = opCounter + 15;
                    opCounterAlt = e2 % 128;
                    return Base64.decode(certBase64string, 0);
                }
            }
        }
        // The built-in certificate is the table slice from 412 to 4299 (3888 chars), which begins
        // right where the constructor's last JSON key ends.
        return Base64.decode(decryptString(3888, 412, '\u55ad').intern(), 0);
    }

    /**
     * Same flow as getCertificate, but it checks demo first and asks LicenseEngine for the brand
     * certificate of the first multi-licence code.
     */
    public byte[] getCertificateBrand(Context context) {
        int e1 = opCounterAlt + 39;
        opCounter = e1 % 128;
        String certBase64string = null;
        if (e1 % 2 != 0) {
            boolean demo = isDemo();
            int length = ((Object[]) null).length;
            if (demo) {
                return Base64.decode(decryptString(1168, 4300, '\ue8d5').intern(), 0);
            }
        } else if (isDemo()) {
            return Base64.decode(decryptString(1168, 4300, '\ue8d5').intern(), 0);
        }
        int e2 = opCounterAlt + 5;
        opCounter = e2 % 128;
        String[] multiLicenseCodes;
        if (e2 % 2 != 0) {
            multiLicenseCodes = LicenseEngine.getMultiLicenseCodes(context);
            int length = ((Object[]) null).length;
        } else {
            multiLicenseCodes = LicenseEngine.getMultiLicenseCodes(context);
        }
        // A null or zero-length code array leaves certBase64string null, which sends control to
        // the built-in certificate below.
        if (multiLicenseCodes != null && multiLicenseCodes.length > 0) {
            certBase64string = LicenseEngine.getMultiCertificateBrand(context, multiLicenseCodes[0]);
        }
        if (certBase64string != null) {
            int e3 = opCounter + 103;
            opCounterAlt = e3 % 128;
            if (!certBase64string.equals("")) {
                int e9 = opCounterAlt + 65;
                opCounter = e9 % 128;
                if (e9 % 2 != 0) {
                    // The counter parity chooses the decode flag: 1 (Base64.NO_PADDING) on this
                    // path, 0 (Base64.DEFAULT) on the next.
                    return Base64.decode(certBase64string, 1);
                }
                return Base64.decode(certBase64string, 0);
            }
        }
        // The built-in brand certificate is the table slice from 4300 to 5467 (1168 chars), which
        // ends exactly at the table's length of 5468.
        return Base64.decode(decryptString(1168, 4300, '\ue8d5').intern(), 0);
    }

    /**
     * The JSON constructor reads this value with getString, so it is present for every JSON-built
     * record. isEmpty needs it non-blank.
     */
    public String getLicenseCode() {
        int e0 = opCounterAlt;
        int e2 = e0 + 5;
        opCounter = e2 % 128;
        String code = licenseCode;
        int e = e0 + 107;
        opCounter = e % 128;
        return code;
    }

    protected void setLicenseCode(String value) {
        int e = opCounter;
        int e1 = e + 97;
        opCounterAlt = e1 % 128;
        licenseCode = value;
        int e2 = e + 65;
        opCounterAlt = e2 % 128;
    }

    /**
     * isDataValid requires this to be non-empty before a licence request is meaningful.
     */
    public final String getUserName() {
        int e0 = opCounterAlt;
        int e1 = e0 + 115;
        opCounter = e1 % 128;
        String name;
        if (e1 % 2 != 0) {
            name = userName;
            int quotient = 27 / 0;
        } else {
            name = userName;
        }
        int e = e0 + 87;
        opCounter = e % 128;
        if (e % 2 != 0) {
            ((LicenseData) null).superHashCode();
        }
        return name;
    }

    protected final void setUserName(String value) {
        int e0 = opCounterAlt;
        int e2 = e0 + 109;
        opCounter = e2 % 128;
        userName = value;
        int e = e0 + 105;
        opCounter = e % 128;
        if (e % 2 != 0) {
            ((LicenseData) null).superHashCode();
        }
    }

    public final String getUserSocialNumber() {
        int e = opCounter;
        int e1 = e + 113;
        opCounterAlt = e1 % 128;
        String socialNumber = userSocialNumber;
        int e2 = e + 33;
        opCounterAlt = e2 % 128;
        return socialNumber;
    }

    protected final void setUserSocialNumber(String value) {
        int e1 = opCounterAlt + 89;
        int e2 = opCounter = e1 % 128;
        userSocialNumber = value;
        int e = e2 + 27;
        opCounterAlt = e % 128;
    }

    public final String getUserCompanyName() {
        int e1 = opCounterAlt + 121;
        int e2 = opCounter = e1 % 128;
        String companyName = userCompanyName;
        int e = e2 + 115;
        opCounterAlt = e % 128;
        return companyName;
    }

    protected final void setUserCompanyName(String value) {
        int e0 = opCounter;
        int e2 = e0 + 27;
        opCounterAlt = e2 % 128;
        userCompanyName = value;
        int e = e0 + 117;
        opCounterAlt = e % 128;
        if (e % 2 == 0) {
            int quotient = 31 / 0;
        }
    }

    public final String getUserCompanyVAT() {
        int e = opCounterAlt + 25;
        opCounter = e % 128;
        String companyVAT;
        if (e % 2 == 0) {
            companyVAT = userCompanyVAT;
        } else {
            companyVAT = userCompanyVAT;
            int length = ((Object[]) null).length;
        }
        return companyVAT;
    }

    protected final void setUserCompanyVAT(String value) {
        int e1 = opCounter + 81;
        int e2 = opCounterAlt = e1 % 128;
        userCompanyVAT = value;
        int e = e2 + 33;
        opCounter = e % 128;
    }

    /**
     * One of the three values isDataValid checks.
     */
    public final String getUserMailAddress() {
        int e = opCounter;
        int e1 = e + 111;
        opCounterAlt = e1 % 128;
        String mailAddress = userMailAddress;
        int e2 = e + 57;
        opCounterAlt = e2 % 128;
        if (e2 % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return mailAddress;
    }

    protected final void setUserMailAddress(String value) {
        int e1 = opCounter + 87;
        opCounterAlt = e1 % 128;
        boolean f = e1 % 2 == 0;
        userMailAddress = value;
        if (f) {
            ((LicenseData) null).superHashCode();
        }
        int e = opCounterAlt + 33;
        opCounter = e % 128;
        if (e % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    public final String getUserMailPECAddress() {
        int e1 = opCounter + 115;
        int e2 = opCounterAlt = e1 % 128;
        String mailPECAddress = userMailPECAddress;
        int e = e2 + 81;
        opCounter = e % 128;
        if (e % 2 != 0) {
            int quotient = 92 / 0;
        }
        return mailPECAddress;
    }

    protected final void setUserMailPECAddress(String value) {
        int e2 = opCounterAlt + 115;
        opCounter = e2 % 128;
        boolean f = e2 % 2 != 0;
        userMailPECAddress = value;
        if (f) {
            ((LicenseData) null).superHashCode();
        }
        int e = opCounterAlt + 75;
        opCounter = e % 128;
    }

    public final String getUserResidenceAddress() {
        int e1 = opCounterAlt + 55;
        int e2 = opCounter = e1 % 128;
        String residenceAddress = userResidenceAddress;
        int e = e2 + 97;
        opCounterAlt = e % 128;
        return residenceAddress;
    }

    protected final void setUserResidenceAddress(String value) {
        int e0 = opCounter;
        int e1 = e0 + 87;
        opCounterAlt = e1 % 128;
        userResidenceAddress = value;
        int e = e0 + 55;
        opCounterAlt = e % 128;
    }

    public final String getUserResidenceZipCode() {
        int e0 = opCounterAlt;
        int e1 = e0 + 59;
        opCounter = e1 % 128;
        String codeZip = userResidenceZipCode;
        int e = e0 + 71;
        opCounter = e % 128;
        return codeZip;
    }

    protected final void setUserResidenceZipCode(String value) {
        int e2 = opCounterAlt + 59;
        opCounter = e2 % 128;
        boolean f = e2 % 2 != 0;
        userResidenceZipCode = value;
        if (f) {
            ((LicenseData) null).superHashCode();
        }
        int e = opCounter + 63;
        opCounterAlt = e % 128;
    }

    public final String getUserTels() {
        int e0 = opCounterAlt;
        int e1 = e0 + 77;
        opCounter = e1 % 128;
        String tels = userTels;
        int e = e0 + 115;
        opCounter = e % 128;
        if (e % 2 != 0) {
            ((LicenseData) null).superHashCode();
        }
        return tels;
    }

    protected final void setUserTels(String value) {
        int e1 = opCounterAlt + 107;
        int e2 = opCounter = e1 % 128;
        userTels = value;
        int e = e2 + 23;
        opCounterAlt = e % 128;
    }

    public final String getUserResidenceCountry() {
        int e1 = opCounter + 55;
        int e2 = opCounterAlt = e1 % 128;
        String residenceCountry = userResidenceCountry;
        int e = e2 + 59;
        opCounter = e % 128;
        if (e % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return residenceCountry;
    }

    protected final void setUserResidenceCountry(String value) {
        int e1 = opCounterAlt + 95;
        opCounter = e1 % 128;
        boolean f = e1 % 2 != 0;
        userResidenceCountry = value;
        if (f) {
            int quotient = 0 / 0;
        }
    }

    public final String getUserResidenceCity() {
        int e1 = opCounterAlt + 35;
        int e2 = opCounter = e1 % 128;
        String city = userResidenceCity;
        int e = e2 + 107;
        opCounterAlt = e % 128;
        return city;
    }

    protected final void setUserResidenceCity(String value) {
        int e1 = opCounterAlt + 79;
        opCounter = e1 % 128;
        boolean f = e1 % 2 != 0;
        userResidenceCity = value;
        if (f) {
            ((LicenseData) null).superHashCode();
        }
        int e = opCounterAlt + 59;
        opCounter = e % 128;
    }

    public final String getUserResidenceProvince() {
        int e0 = opCounterAlt;
        int e2 = e0 + 9;
        opCounter = e2 % 128;
        String province = userResidenceProvince;
        int e = e0 + 117;
        opCounter = e % 128;
        return province;
    }

    protected final void setUserResidenceProvince(String value) {
        int e1 = opCounterAlt + 61;
        int e2 = opCounter = e1 % 128;
        userResidenceProvince = value;
        int e = e2 + 121;
        opCounterAlt = e % 128;
        if (e % 2 == 0) {
            int quotient = 11 / 0;
        }
    }

    public final String getUserNote() {
        int e2 = opCounterAlt + 67;
        opCounter = e2 % 128;
        boolean f = e2 % 2 != 0;
        String note = userNote;
        if (f) {
            int length = ((Object[]) null).length;
        }
        return note;
    }

    protected final void setUserNote(String value) {
        int e2 = opCounterAlt + 1;
        int e3 = opCounter = e2 % 128;
        userNote = value;
        int e1 = e3 + 87;
        opCounterAlt = e1 % 128;
        if (e1 % 2 == 0) {
            int quotient = 43 / 0;
        }
    }

    public final String getInvoiceName() {
        int e2 = opCounterAlt + 17;
        int e3 = opCounter = e2 % 128;
        String name = invoiceName;
        int e = e3 + 95;
        opCounterAlt = e % 128;
        if (e % 2 == 0) {
            int quotient = 42 / 0;
        }
        return name;
    }

    protected final void setInvoiceName(String value) {
        int e1 = opCounterAlt + 51;
        int e2 = opCounter = e1 % 128;
        invoiceName = value;
        int e = e2 + 41;
        opCounterAlt = e % 128;
    }

    public final String getInvoiceVAT() {
        int e2 = opCounterAlt + 37;
        int e3 = opCounter = e2 % 128;
        String vat = invoiceVAT;
        int e = e3 + 91;
        opCounterAlt = e % 128;
        if (e % 2 == 0) {
            int quotient = 71 / 0;
        }
        return vat;
    }

    protected final void setInvoiceVAT(String value) {
        int e0 = opCounter;
        int e1 = e0 + 53;
        opCounterAlt = e1 % 128;
        invoiceVAT = value;
        int e = e0 + 117;
        opCounterAlt = e % 128;
        if (e % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    public final String getInvoiceMailPEC() {
        int e1 = opCounterAlt;
        int e = e1 + 59;
        opCounter = e % 128;
        String mailPEC = invoiceMailPEC;
        int e2 = e1 + 85;
        opCounter = e2 % 128;
        if (e2 % 2 != 0) {
            int quotient = 77 / 0;
        }
        return mailPEC;
    }

    protected final void setInvoiceMailPEC(String value) {
        int e1 = opCounter + 81;
        int e2 = opCounterAlt = e1 % 128;
        invoiceMailPEC = value;
        int e = e2 + 7;
        opCounter = e % 128;
    }

    public final String getInvoiceAddress() {
        int e1 = opCounterAlt;
        int e = e1 + 101;
        opCounter = e % 128;
        String address;
        if (e % 2 != 0) {
            address = invoiceAddress;
            int quotient = 58 / 0;
        } else {
            address = invoiceAddress;
        }
        int e2 = e1 + 123;
        opCounter = e2 % 128;
        if (e2 % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return address;
    }

    protected final void setInvoiceAddress(String value) {
        int e1 = opCounterAlt + 27;
        opCounter = e1 % 128;
        boolean f = e1 % 2 != 0;
        invoiceAddress = value;
        if (f) {
            int quotient = 57 / 0;
        }
    }

    public final String getInvoiceZipCode() {
        int e0 = opCounter;
        int e2 = e0 + 35;
        opCounterAlt = e2 % 128;
        String zipCode = invoiceZipCode;
        int e = e0 + 27;
        opCounterAlt = e % 128;
        return zipCode;
    }

    protected final void setInvoiceZipCode(String value) {
        int e1 = opCounter + 103;
        int e2 = opCounterAlt = e1 % 128;
        invoiceZipCode = value;
        int e = e2 + 9;
        opCounter = e % 128;
    }

    public final String getInvoiceCity() {
        int e1 = opCounterAlt + 95;
        opCounter = e1 % 128;
        String city;
        if (e1 % 2 == 0) {
            city = invoiceCity;
        } else {
            city = invoiceCity;
            int quotient = 96 / 0;
        }
        return city;
    }

    protected final void setInvoiceCity(String value) {
        int e0 = opCounterAlt;
        int e2 = e0 + 5;
        opCounter = e2 % 128;
        invoiceCity = value;
        int e = e0 + 75;
        opCounter = e % 128;
        if (e % 2 != 0) {
            ((LicenseData) null).superHashCode();
        }
    }

    public final String getInvoiceProvince() {
        int e1 = opCounter + 13;
        int e2 = opCounterAlt = e1 % 128;
        String province = invoiceProvince;
        int e = e2 + 1;
        opCounter = e % 128;
        if (e % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return province;
    }

    protected final void setInvoiceProvince(String value) {
        int e1 = opCounterAlt + 33;
        int e2 = opCounter = e1 % 128;
        invoiceProvince = value;
        int e = e2 + 119;
        opCounterAlt = e % 128;
        if (e % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    public final String getInvoiceCountry() {
        int e2 = opCounterAlt + 7;
        opCounter = e2 % 128;
        String country;
        if (e2 % 2 != 0) {
            country = invoiceCountry;
            ((LicenseData) null).superHashCode();
        } else {
            country = invoiceCountry;
        }
        return country;
    }

    protected final void setInvoiceCountry(String value) {
        int e0 = opCounterAlt;
        int e2 = e0 + 51;
        opCounter = e2 % 128;
        invoiceCountry = value;
        int e = e0 + 87;
        opCounter = e % 128;
    }

    public final String getInvoiceTels() {
        int e1 = opCounter + 109;
        int e2 = opCounterAlt = e1 % 128;
        String tels = invoiceTels;
        int e = e2 + 97;
        opCounter = e % 128;
        return tels;
    }

    protected final void setInvoiceTels(String value) {
        int e0 = opCounterAlt;
        int e2 = e0 + 105;
        opCounter = e2 % 128;
        invoiceTels = value;
        int e = e0 + 37;
        opCounter = e % 128;
    }

    public final String getInvoiceNote() {
        int e2 = opCounterAlt + 57;
        int e3 = opCounter = e2 % 128;
        String note = invoiceNote;
        int e = e3 + 75;
        opCounterAlt = e % 128;
        if (e % 2 == 0) {
            ((LicenseData) null).superHashCode();
        }
        return note;
    }

    protected final void setInvoiceNote(String value) {
        int e1 = opCounterAlt + 107;
        int e2 = opCounter = e1 % 128;
        invoiceNote = value;
        int e = e2 + 53;
        opCounterAlt = e % 128;
    }

    public final String getDealerCode() {
        int e2 = opCounterAlt + 41;
        int e3 = opCounter = e2 % 128;
        String code = dealerCode;
        int e = e3 + 115;
        opCounterAlt = e % 128;
        return code;
    }

    protected final void setDealerCode(String value) {
        int e2 = opCounter + 107;
        opCounterAlt = e2 % 128;
        boolean f = e2 % 2 == 0;
        dealerCode = value;
        if (f) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Backs isDataValid, and the synchronous require passes it to LicenseEngine.getMachineId.
     * setDealerName also writes this same field.
     */
    public final String getPromoCode() {
        int e1 = opCounter;
        int e = e1 + 89;
        opCounterAlt = e % 128;
        String code = mPromoCode;
        int e2 = e1 + 25;
        opCounterAlt = e2 % 128;
        return code;
    }

    protected final void setPromoCode(String value) {
        int e1 = opCounter + 17;
        int e2 = opCounterAlt = e1 % 128;
        mPromoCode = value;
        int e = e2 + 35;
        opCounter = e % 128;
        if (e % 2 != 0) {
            ((LicenseData) null).superHashCode();
        }
    }

    /**
     * setPermission writes this same field, so the last of the two setters called wins.
     */
    public final String getBrand() {
        int e0 = opCounterAlt;
        int e2 = e0 + 3;
        opCounter = e2 % 128;
        String companyBrand = brand;
        int e = e0 + 57;
        opCounter = e % 128;
        if (e % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return companyBrand;
    }

    protected final void setBrand(String value) {
        int e1 = opCounterAlt + 31;
        opCounter = e1 % 128;
        boolean f = e1 % 2 != 0;
        brand = value;
        if (f) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * The value isExpired and getRemainingDays read. With 0 or less the record is expired and
     * therefore demo. With 30 and an update 3 days ago, getRemainingDays gives 27.
     */
    protected void setSubscriptionState(int value) {
        int e0 = opCounter;
        int e2 = e0 + 35;
        opCounterAlt = e2 % 128;
        subscriptionState = value;
        int e = e0 + 57;
        opCounterAlt = e % 128;
    }

    // License reads into these two the record's entries that the constructor below reads into promo code and brand
    // (the same places of the string table).
    protected final void setDealerName(String value) {
        mPromoCode = value;
    }

    protected final void setPermission(String value) {
        brand = value;
    }

    /** @return true when the data a licence request needs is there: promo code, user name and mail address */
    public boolean isDataValid() {
        // TextUtils.isEmpty treats null and "" alike, so a record built from JSON without these
        // keys fails here.
        return !TextUtils.isEmpty(mPromoCode) && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userMailAddress);
    }

    /** Asks the licence server for a new licence for the data; the licence it sends is stored. */
    public LicenseTaskEndStatus require(Context context, LicenseData licenseData) {
        // Sends the licenseData argument, not this instance, together with a machine id derived
        // from its promo code. The reply goes to LicenseRecoveryTask.store, whose status is
        // returned.
        try {
            return LicenseRecoveryTask.store(context, LicenseServiceProvider.getService(context)
                    .requireLicense(licenseData, LicenseEngine.getMachineId(context, licenseData.getPromoCode())));
        } catch (IOException e) {
            e.printStackTrace();
            return LicenseTaskEndStatus.ERROR_NO_INTERNET_CONNECTION;
        }
    }

    /** As above, in the background; the listener runs on the main thread. */
    public void require(final Context context, final LicenseData licenseData, final OnLicenseTaskEndListener listener) {
        // The request and the store run on the shared AsyncTask pool, so this call returns at
        // once.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final LicenseTaskEndStatus status = require(context, licenseData);
            // The status is posted to the main looper, so listener.onEnd always runs on the UI
            // thread. The listener must be non-null at that point.
            new Handler(Looper.getMainLooper()).post(() -> listener.onEnd(status));
        });
    }

    /**
     * Parses user as a JSON object and copies each key into its field. Every key name comes from
     * decryptString, and each slice starts where the previous one ends (0+9=9, 9+6=15, 15+10=25
     * and so on up to 401+11=412), so changing a length shifts every later key.
     */
    public LicenseData(String user) throws JSONException {
        JSONObject json = new JSONObject(user);
        String machineId = json.optString(decryptString(9, 0, '\u6096').intern());
        // optLong and optInt return 0 for a missing key. A record lacking them gets expireTime 0
        // (no expiry date), lastUpdate 0 (getMillisSinceUpdate gives -1) and subscriptionState 0,
        // which makes it expired and demo.
        long expire = json.optLong(decryptString(6, 9, '\u4c19').intern());
        long lastUpdateTime = json.optLong(decryptString(10, 15, '\uc4e2').intern());
        int state = json.optInt(decryptString(17, 25, '\0').intern());
        int frozenValue = json.optInt(decryptString(6, 42, '\0').intern());
        // This is the only key read with getString, so a missing or null licence code throws
        // JSONException and no instance is made. The other strings default to "".
        String license = json.getString(decryptString(11, 48, '\u2c14').intern());
        String dealer = json.optString(decryptString(10, 59, '\ub157').intern());
        String promo = json.optString(decryptString(9, 69, '\0').intern());
        String brandValue = json.optString(decryptString(5, 78, '\0').intern());
        // read but not kept
        json.optString(decryptString(4, 83, '\ufed2').intern());
        String name = json.optString(decryptString(8, 87, '\0').intern());
        String socialNumber = json.optString(decryptString(16, 95, '\ua22c').intern());
        String companyName = json.optString(decryptString(15, 111, '\u32d6').intern());
        String companyVAT = json.optString(decryptString(14, 126, '\u0317').intern());
        String mailAddress = json.optString(decryptString(15, 140, '\0').intern());
        String mailPECAddress = json.optString(decryptString(18, 155, '\0').intern());
        String residenceAddress = json.optString(decryptString(20, 173, '\0').intern());
        String residenceZipCode = json.optString(decryptString(20, 193, '\0').intern());
        String residenceCity = json.optString(decryptString(17, 213, '\0').intern());
        String residenceProvince = json.optString(decryptString(21, 230, '\0').intern());
        String residenceCountry = json.optString(decryptString(20, 251, '\0').intern());
        String tels = json.optString(decryptString(8, 271, '\0').intern());
        String note = json.optString(decryptString(8, 279, '\0').intern());
        String invName = json.optString(decryptString(11, 287, '\u5c10').intern());
        String invVAT = json.optString(decryptString(10, 298, '\0').intern());
        String invMailPEC = json.optString(decryptString(14, 308, '\0').intern());
        String invAddress = json.optString(decryptString(14, 322, '\0').intern());
        String invZipCode = json.optString(decryptString(14, 336, '\u9865').intern());
        String invCity = json.optString(decryptString(11, 350, '\u4582').intern());
        String invProvince = json.optString(decryptString(15, 361, '\0').intern());
        String invCountry = json.optString(decryptString(14, 376, '\0').intern());
        String invTels = json.optString(decryptString(11, 390, '\0').intern());
        String invNote = json.optString(decryptString(11, 401, '\u153a').intern());

        // Each value is assigned through its setter, which also steps the shared counters.
        this.setMachineID(machineId);
        this.setExpire(expire);
        this.setLastUpdate(lastUpdateTime);
        this.setSubscriptionState(state);
        this.setFrozen(frozenValue);
        this.setLicenseCode(license);
        this.setDealerCode(dealer);
        this.setPromoCode(promo);
        this.setBrand(brandValue);
        this.setUserName(name);
        this.setUserSocialNumber(socialNumber);
        this.setUserCompanyName(companyName);
        this.setUserCompanyVAT(companyVAT);
        this.setUserMailAddress(mailAddress);
        this.setUserMailPECAddress(mailPECAddress);
        this.setUserResidenceAddress(residenceAddress);
        this.setUserResidenceZipCode(residenceZipCode);
        this.setUserResidenceCity(residenceCity);
        this.setUserResidenceProvince(residenceProvince);
        this.setUserResidenceCountry(residenceCountry);
        this.setUserResidenceProvince(residenceProvince);
        this.setUserTels(tels);
        this.setUserNote(note);
        this.setInvoiceName(invName);
        this.setInvoiceVAT(invVAT);
        this.setInvoiceMailPEC(invMailPEC);
        this.setInvoiceAddress(invAddress);
        this.setInvoiceZipCode(invZipCode);
        this.setInvoiceCity(invCity);
        this.setInvoiceProvince(invProvince);
        this.setInvoiceCountry(invCountry);
        this.setInvoiceTels(invTels);
        this.setInvoiceNote(invNote);
    }

    static {
        try {
            // 5468 is the end of the last slice that decryptString reads, so every slice offset
            // plus length must stay within it.
            char[] cArray = new char[5468];
            // asCharBuffer uses the ByteBuffer's default big-endian order, so each pair of bytes
            // becomes one char with the first byte high.
            java.nio.CharBuffer table = ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer(); // the table's text is not in these sources: the rest stays blank
            // Copies only as many chars as the buffer holds, capped at 5468, so a shorter buffer
            // does not throw.
            table.get(cArray, 0, Math.min(5468, table.remaining()));
            encodedChars = cArray;
            xorKey = -7884002621490980116L;
        } catch (Throwable throwable) {
            // Passes the throwable on unchanged. The JVM reports an exception leaving a static
            // initializer as ExceptionInInitializerError, while an Error passes through as is.
            throw sneakyRethrow(throwable);
        }
    }

    /**
     * The cast to T is erased at runtime, so any throwable, checked ones included, is thrown
     * without being declared. The RuntimeException return type lets callers write throw in front
     * of the call.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Returns Object's identity-based hash through super, whatever a subclass overrides.
     */
    private int superHashCode() {
        return super.hashCode();
    }

    /**
     * Builds an n-char string from encodedChars starting at index n2, combining each char with its
     * index, xorKey and c. Callers intern the result, so equal results share one String instance.
     */
    private static String decryptString(int n, int n2, char c) {
        int n3 = opCounter + 11;
        opCounterAlt = n3 % 128;
        char[] cArray;
        int i;
        if (n3 % 2 == 0) {
            cArray = new char[n];
            i = 1;
        } else {
            cArray = new char[n];
            i = 0;
        }
        while (i < n) {
            int n4 = opCounter + 117;
            opCounterAlt = n4 % 128;
            if (n4 % 2 != 0) {
                // On this path, char i is encodedChars[n2 + i] XOR (i * xorKey as a long) XOR c,
                // narrowed through int to char, so only the low 16 bits survive.
                cArray[i] = (char) (int) (encodedChars[n2 + i] ^ i * xorKey ^ c);
                i++;
                continue;
            }
            cArray[i] = (char) (int) (encodedChars[n2 + i] % (i % xorKey) / c);
            i += 32;
        }
        // Slots the loop does not write keep the char default of 0.
        String result = new String(cArray);
        int n5 = opCounterAlt + 27;
        opCounter = n5 % 128;
        return result;
    }

    /**
     * -1 marks "not set": getExpireDate returns null and getMillisSinceUpdate returns -1 for any
     * value that is not positive.
     */
    private long expireTime = -1L;
    private long lastUpdate = -1L;

    private String licenseCode;

    private int frozen = 0;
    /**
     * Starts at 1 so that a fresh instance is not expired; only setSubscriptionState changes it.
     */
    private int subscriptionState = 1;

    private String machineID;

    private String userName, userSocialNumber, userMailAddress, userCompanyName, userCompanyVAT;
    private String userMailPECAddress, userResidenceZipCode, userResidenceCountry;
    private String dealerCode;
    /**
     * Protected rather than private, so subclasses can read it directly. setPromoCode and
     * setDealerName both write it.
     */
    protected String mPromoCode;

    private String userNote, userTels, brand, userResidenceAddress, userResidenceCity, userResidenceProvince;

    private String invoiceName;

    private String invoiceCountry, invoiceZipCode, invoiceAddress, invoiceCity, invoiceProvince, invoiceTels, invoiceNote, invoiceVAT, invoiceMailPEC;
}
