/*
 * Holds one license record, read from a JSON object or left at defaults. From its stored times and
 * flags it works out whether it is frozen, expired, empty or demo, and how many days remain. It
 * returns certificate bytes, taken from LicenseEngine for the current license code or from
 * built-in Base64 data, and it starts recovery tasks. JSON keys and built-in data are read from a
 * static char table through decodeString, which the static initializer fills before any instance
 * exists.
 */
package com.dalnedor.android.namirialfea.license.multilicense;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.dalnedor.android.namirialfea.license.LicenseEngine;
import com.dalnedor.android.namirialfea.license.LicenseServiceProvider;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * License model class
 *
 */
@SuppressWarnings("WeakerAccess")
public final class License extends LicenseData implements Removable{

    // encoded string table, read by decodeString
    private static char[] encodedChars;
    /**
     * Multiplied by each character's index inside decodeString and mixed into that character, so
     * equal stored characters at different positions give different results.
     */
    private static long decodeKey;

    static {
        // Views the byte array as big-endian chars, two bytes each. Math.min keeps get from
        // reading past the buffer when it holds fewer than 5468 chars, and any slots left over
        // stay zero.
        try {
            char[] cs = new char[5468];
            java.nio.CharBuffer table = ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer(); // the table's text is not in these sources: the rest stays blank
            table.get(cs, 0, Math.min(5468, table.remaining()));
            encodedChars = cs;
            decodeKey = -8712294138330795073L;
        } catch (Throwable thrown) {
            // Lets a checked exception, such as an unsupported charset, leave the initializer
            // without being wrapped.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Together with licenseCode, decides isEmpty: if either one is null or blank, the license
     * counts as empty and so as demo.
     */
    private String machineId;
    private String licenseCode;

    /**
     * 604800000 ms is 7 days (7 × 24 × 3600 × 1000).
     */
    private final long defaultMaxOfflineMillis;
    private long maxOfflineMillis;

    /**
     * Compared with the whole days elapsed since lastUpdateTime in getRemainingDays. A value of
     * zero or below makes isExpired true.
     */
    private int subscriptionDays;

    /**
     * -1 marks a time that is not set. getExpireDate, getRemainingDays and isWithinOfflineWindow
     * treat values that are not positive as missing.
     */
    private long expireTime;
    private long lastUpdateTime;

    /**
     * Any nonzero value means frozen.
     */
    private int frozenState;

    // public constructor
    public License(){
        defaultMaxOfflineMillis = 604800000L;
        maxOfflineMillis = 604800000L;
        subscriptionDays = 1;
        frozenState = 0;
        expireTime = -1L;
        lastUpdateTime = -1L;
    }

    /**
     * Starts from the same defaults as the no-argument constructor and then overwrites them. Only
     * the license code is read with getString, so a missing code throws JSONException. The other
     * keys use opt*, which yields "" or 0 when a key is absent. A missing expiry therefore gives a
     * null getExpireDate, and a missing subscription gives 0, so the license is expired and demo.
     */
    public License(String jsonData) throws JSONException{
        defaultMaxOfflineMillis = 604800000L;
        maxOfflineMillis = 604800000L;
        subscriptionDays = 1;
        frozenState = 0;
        expireTime = -1L;
        lastUpdateTime = -1L;

        JSONObject jObject = new JSONObject(jsonData);
        final String machineId = jObject.optString(decodeString(0, '\0', 9).intern());
        final long expirationTime = jObject.optLong(decodeString(9, '\0', 6).intern());
        final long lastUpdate = jObject.optLong(decodeString(15, '\u5f32', 10).intern());
        final int subscription = jObject.optInt(decodeString(25, '\ud19d', 17).intern());
        final int frozen = jObject.optInt(decodeString(42, '\0', 6).intern());

        final String licenseCode = jObject.getString(decodeString(48, '\0', 11).intern());
        final String dealerCode = jObject.optString(decodeString(59, '\uf853', 10).intern());
        final String dealerName = jObject.optString(decodeString(69, '\0', 9).intern());
        final String permission = jObject.optString(decodeString(78, '\u5a7c', 5).intern());
        // The value is read and discarded, and no field receives it.
        jObject.optString(decodeString(83, '\0', 4).intern());

        final String userName = jObject.optString(decodeString(87, '\0', 8).intern());
        final String userSocNum = jObject.optString(decodeString(95, '\ua540', 16).intern());
        final String userCompName = jObject.optString(decodeString(111, '\0', 15).intern());
        final String userCompVat = jObject.optString(decodeString(126, '\0', 14).intern());
        final String userEmail = jObject.optString(decodeString(140, '\u6398', 15).intern());
        final String userEmailPec = jObject.optString(decodeString(155, '\0', 18).intern());
        final String userAddress = jObject.optString(decodeString(173, '\0', 20).intern());
        final String userZipCode = jObject.optString(decodeString(193, '\ua465', 20).intern());
        final String userCity = jObject.optString(decodeString(213, '\u8fd8', 17).intern());
        final String userProvice = jObject.optString(decodeString(230, '\u2b7d', 21).intern());
        final String userCountry = jObject.optString(decodeString(251, '\0', 20).intern());
        final String userPhn = jObject.optString(decodeString(271, '\0', 8).intern());
        final String userNote = jObject.optString(decodeString(279, '\uc3bf', 8).intern());

        final String invoiceCompanyName = jObject.optString(decodeString(287, '\0', 11).intern());
        final String invoiceVAT = jObject.optString(decodeString(298, '\0', 10).intern());
        final String invoicePEC = jObject.optString(decodeString(308, '\u1e67', 14).intern());
        final String invoiceAddress = jObject.optString(decodeString(322, '\uee58', 14).intern());
        final String invoiceZipCode = jObject.optString(decodeString(336, '\ud3a2', 14).intern());
        final String invoiceCity = jObject.optString(decodeString(350, '\u9f54', 11).intern());
        final String invoiceProvince = jObject.optString(decodeString(361, '\0', 15).intern());
        final String invoiceCountry = jObject.optString(decodeString(376, '\0', 14).intern());
        final String invoicePhoneNumber = jObject.optString(decodeString(390, '\ua858', 11).intern());
        final String invoiceNote = jObject.optString(decodeString(401, '\ufd79', 11).intern());

        setMachineID(machineId);
        setExpire(expirationTime);
        setLastUpdate(lastUpdate);
        setSubscriptionState(subscription);
        setFrozen(frozen);
        setLicenseCode(licenseCode);
        setDealerCode(dealerCode);
        setDealerName(dealerName);
        setPermission(permission);
        setUserName(userName);
        setUserSocialNumber(userSocNum);
        setUserCompanyName(userCompName);
        setUserCompanyVAT(userCompVat);
        setUserMailAddress(userEmail);
        setUserMailPECAddress(userEmailPec);
        setUserResidenceAddress(userAddress);
        setUserResidenceZipCode(userZipCode);
        setUserResidenceCity(userCity);
        setUserResidenceProvince(userProvice);
        setUserResidenceCountry(userCountry);
        setUserResidenceProvince(userProvice);
        setUserTels(userPhn);
        setUserNote(userNote);
        setInvoiceName(invoiceCompanyName);
        setInvoiceVAT(invoiceVAT);
        setInvoiceMailPEC(invoicePEC);
        setInvoiceAddress(invoiceAddress);
        setInvoiceZipCode(invoiceZipCode);
        setInvoiceCity(invoiceCity);
        setInvoiceProvince(invoiceProvince);
        setInvoiceCountry(invoiceCountry);
        setInvoiceTels(invoicePhoneNumber);
        setInvoiceNote(invoiceNote);
    }

    public final String getMachineID(){
        return machineId;
    }

    protected final void setMachineID(String newValue){
        machineId = newValue;
    }

    public final String getLicenseCode() {
        return licenseCode;
    }

    protected final void setLicenseCode(String code){
        licenseCode = code;
    }

    protected final void setSubscriptionState(int value){
        subscriptionDays = value;
    }

    protected final void setExpire(long value){
        expireTime = value;
    }

    protected final void setLastUpdate(long date){
        lastUpdateTime = date;
    }

    protected final void setFrozen(int value){
        frozenState = value;
    }

    /**
     *
     * @return expire date if valid, null otherwise
     */
    public final Date getExpireDate(){
        // For example, an expireTime of 0 (an absent JSON key) or -1 (the default) returns null
        // instead of the epoch.
        return expireTime > 0L ? new Date(expireTime) : null;
    }

    /**
     *
     * @return viable remaining days for usage
     */
    public final int getRemainingDays(){
        // 8.64E07F is 86,400,000 ms, one day. For example, if the last update was 36 hours ago,
        // 129,600,000 / 86,400,000 = 1.5, which rounds to 2, so 30 subscription days leave 28. An
        // unset lastUpdateTime gives -1 and returns 0. A result can be negative once the elapsed
        // days pass subscriptionDays.
        final long dateDiff = lastUpdateTime > 0L ? System.currentTimeMillis()-lastUpdateTime : -1L;
        final int daysUsage = dateDiff > -1L ? Math.round(dateDiff / 8.64E07F) : -1;

        return daysUsage >= 0 ? subscriptionDays - daysUsage : 0;
    }

    // true when the time since the last update is longer than the allowed offline period
    final boolean isWithinOfflineWindow() {
        // When lastUpdateTime is not set, dateDiff is -1, which does not exceed the positive
        // limit, so the result is false.
        final long dateDiff = lastUpdateTime > 0L ? System.currentTimeMillis()-lastUpdateTime : -1L;
        return dateDiff > maxOfflineMillis;
    }

    public final byte[] getCertificate(Context context) {
        // A demo license skips the engine and decodes the built-in certificate stored at table
        // positions 412 to 4299.
        if(isDemo()) return Base64.decode(decodeString(412, '\ua5e0', 3888).intern(), Base64.DEFAULT);

        //Get certificate for selected LicenseCode
        String multicertificate = null;
        // The engine is asked for this code's certificate only when at least one multi-license
        // code is stored. A null or "" answer falls back to the same built-in certificate.
        final String[] multilicenseCodes = LicenseEngine.getMultiLicenseCodes(context);
        if(multilicenseCodes != null && multilicenseCodes.length > 0)
            multicertificate = LicenseEngine.getMultiCertificate(context, getLicenseCode());

        if(multicertificate == null || multicertificate.equals(""))
            return Base64.decode(decodeString(412, '\ua5e0', 3888).intern(), Base64.DEFAULT);

        return Base64.decode(multicertificate, Base64.DEFAULT);
    }

    /**
     * Follows the same pattern as getCertificate. The built-in brand data at positions 4300 to
     * 5467 ends exactly at the 5468-char table length.
     */
    public final byte[] getCertificateBrand(Context context) {
        String multicertificatebrand = null;
        if(!isDemo()) {
            final String[] multilicenseCodes = LicenseEngine.getMultiLicenseCodes(context);
            if (multilicenseCodes != null && multilicenseCodes.length > 0)
                multicertificatebrand = LicenseEngine.getMultiCertificateBrand(context, getLicenseCode());
        }

        if(multicertificatebrand == null || multicertificatebrand.equals("")) {
            multicertificatebrand = decodeString(4300, '\0', 1168).intern();
        }

        return Base64.decode(multicertificatebrand, Base64.DEFAULT);
    }

    /**
     *
     * @return true when trial expired
     */
    public final boolean isExpired(){
        // Works on the subscription count, not on expireTime, so a license whose expire date has
        // passed is not reported as expired here.
        return subscriptionDays <= 0;
    }

    public final boolean isFrozen() {
        return frozenState != 0;
    }

    /**
     *
     * @return true if we are int trial mode
     */
    public final boolean isDemo(){
        // Any one condition is enough. A frozen license with a valid code and machine ID is still
        // treated as demo.
        return (isFrozen() || isExpired() || isEmpty());
    }

    /**
     *
     * @return true if license is empty
     */
    public final boolean isEmpty(){
        return (machineId == null || machineId.equals("")) || (licenseCode == null || licenseCode.equals(""));
    }

    /**
     * Uses the thread-pool executor, so this task can run alongside other AsyncTasks instead of
     * waiting in the default serial queue. The result reaches the caller only through listener.
     */
    public final void recovery(Context context, OnLicenseTaskEndListener listener) {
        new LicenseRecoveryTask(context, LicenseServiceProvider.getService(context), mPromoCode, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Blocks the calling thread in get() until the task finishes, so calling it on the main thread
     * would freeze the UI. An interruption or a failure inside the task is reported as
     * ERROR_NO_INTERNET_CONNECTION.
     */
    public final LicenseTaskEndStatus recovery(Context context) {
        final LicenseRecoveryTask licenseRecoveryTask = new LicenseRecoveryTask(context, LicenseServiceProvider.getService(context), mPromoCode, null);
        licenseRecoveryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //Set status
        LicenseTaskEndStatus status;
        try {
            status = licenseRecoveryTask.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            status = LicenseTaskEndStatus.ERROR_NO_INTERNET_CONNECTION;
        }
        return status;
    }

    @Override
    public final void remove(Context context) {
        // The engine calls below receive the application context rather than whatever context the
        // caller passed in.
        context = context.getApplicationContext();

        // Calls activate first and then cleanMultiLicense for this license's code.
        LicenseEngine.activate(context);
        LicenseEngine.cleanMultiLicense(context, getLicenseCode());
    }

    /**
     * XORs each stored char at offset + i with the low 16 bits of i × decodeKey and with key. With
     * key '\0', only the index term changes the char. Callers intern the result, so repeated
     * lookups share one String instance. offset + length must stay within 5468, or the array read
     * throws ArrayIndexOutOfBoundsException.
     */
    private static String decodeString(int offset, char key, int length) {
        char[] cs = new char[length];
        for (int i = 0; i < length; i++) {
            cs[i] = (char) (int) (encodedChars[offset + i] ^ i * decodeKey ^ key);
        }
        return new String(cs);
    }

    /**
     * The unchecked cast to T is erased at runtime, so the original exception is thrown unchanged.
     * The declared RuntimeException return type lets callers write "throw rethrowUnchecked(...)",
     * which satisfies the compiler's flow checks.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
