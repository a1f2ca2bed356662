/*
 * Keeps one shared manager that reads the app's stored licenses through LicenseEngine, filters
 * them by brand and by the test and availability flags, and requests or recovers licenses. Most
 * operations come in two forms. Without a listener, the work runs on the calling thread and
 * returns a value. With a listener, fetchLicenses starts a new thread, the listener receives the
 * result there, and the method itself returns an empty list or nothing. Reads flow from
 * fetchLicenses to readStoredLicenses (which migrates entries that do not parse as JSON), then
 * filterLicenses, then recoverLicenses. The pendingRequest flag is shared by the request and
 * recovery methods, so a call made while another runs is turned away with ERROR_PENDING_REQUEST,
 * or with null from the synchronous requireLicense.
 */
package com.dalnedor.android.namirialfea.license.multilicense;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.dalnedor.android.namirialfea.license.BlockCipher;
import com.dalnedor.android.namirialfea.license.LicenseEngine;
import com.dalnedor.android.namirialfea.license.LicenseServiceProvider;
import com.dalnedor.android.namirialfea.license.SerialProvider;
import com.dalnedor.android.utils.LicensePurchaseUtils;
import com.dalnedor.android.utils.Network;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class LicenseManager {

    /**
     * Key material for decodeString. It is set by initKeyTable from the static initializer, which
     * must run before any string is decoded.
     */
    private static int[] keyTable;

    /**
     * Created in the static block after the key table is set, so getInstance returns this same
     * object for the life of the class.
     */
    private static final LicenseManager instance;

    /**
     * True while a request or recovery is running. It is a plain field, set and cleared both on
     * the calling thread and inside listener callbacks.
     */
    private boolean pendingRequest;

    /**
     * Promo code used by both getSelectedLicense forms; it starts as an empty string, not null.
     */
    private String currentPromocode;

    /**
     * When true, the reads in getLicense pass it as the availability flag to filterLicenses, so
     * licenses of the decoded brand are kept.
     */
    private boolean testMode;
    /**
     * When true, the single-license getLicense(Context, listener) throws IllegalStateException
     * instead of reporting the first license.
     */
    private boolean multiLicense;

    public boolean isMultiLicense() {
        return multiLicense;
    }


    public void setMultiLicense(boolean multiLicense) {
        this.multiLicense = multiLicense;
    }

    public static LicenseManager getInstance() {
        return LicenseManager.instance;
    }

    public String getCurrentPromocode() {
        return currentPromocode;
    }

    public void setCurrentPromocode(final String currentPromocode) {
        this.currentPromocode = currentPromocode;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(final boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * Private, so the static instance is the only one this class creates.
     */
    private LicenseManager() {
        this.pendingRequest = false;
        this.currentPromocode = "";
        this.testMode = false;
        this.multiLicense = false;
    }

    /**
     * Looks up the license whose promo code matches currentPromocode, ignoring case; the listener
     * gets null when none matches.
     */
    public void getSelectedLicense(final Context context, final OnReadLicenseEndListener onReadLicenseEndListener) {
        this.getLicense(context, this.currentPromocode, onReadLicenseEndListener);
    }

    public License getSelectedLicense(final Context context) {
        return this.getLicense(context, this.currentPromocode);
    }

    /**
     * Both flags are false here, so licenses of the decoded brand are dropped unless test mode is
     * on.
     */
    public List<License> getLicenses(final Context context) {
        return this.readLicenses(context, false, false, null);
    }

    public void getLicenses(final Context context, final OnReadLicensesEndListener onReadLicensesEndListener) {
        this.readLicenses(context, false, false, onReadLicensesEndListener);
    }

    public boolean licensesAvailable(final Context context) {
        // A one-element array lets the anonymous listener write a value this method can read,
        // since captured locals must be effectively final.
        boolean[] availability = new boolean[1];
        availability[0] = false;

        // Passes true for availabilityCheck, so no brand is hidden; reading runs on the thread
        // that fetchLicenses starts.
        this.readLicenses(context, true, false, new OnReadLicensesEndListener() {
            @Override
            public void onEnd(final List<License> licenses) {
                availability[0] = true;
            }
        });
        // Returns the flag as it stands when this line runs; the listener sets it from the reader
        // thread.
        return availability[0];
    }

    /**
     * Chooses the synchronous or asynchronous path by whether a listener is given. Both paths
     * filter and then run recovery without a listener, so recovery always blocks its thread.
     */
    private List<License> readLicenses(final Context context, final boolean availabilityCheck, final boolean onlyMatchingBrand, final OnReadLicensesEndListener onReadLicensesEndListener) {
        if (onReadLicensesEndListener == null) {
            final List<License> licenses = this.fetchLicenses(context, null);
            final List<License> licenseList = this.filterLicenses(availabilityCheck, onlyMatchingBrand, licenses);
            // With no listener, recoverLicenses works synchronously and may remove a license the
            // server reports as not found from licenseList before it is returned.
            this.recoverLicenses(context, licenseList, null);
            return licenseList;
        } else {
            this.fetchLicenses(context, new OnReadLicensesEndListener() {
                @Override
                public void onEnd(final List<License> licenses) {
                    final List<License> licenseList = LicenseManager.this.filterLicenses(availabilityCheck, onlyMatchingBrand, licenses);
                    LicenseManager.this.recoverLicenses(context, licenseList, null);
                    onReadLicensesEndListener.onEnd(licenseList);
                }
            });
        }
        // Asynchronous path: the real list goes to the listener, and the caller gets this empty
        // one.
        return new ArrayList<>();
    }

    // Recovers the first license that needs it; without a listener a license that is no longer found gets removed.
    private LicenseTaskEndStatus recoverLicenses(final Context context, final List<License> licenses, final OnLicenseTaskEndListener onLicenseTaskEndListener) {

        // Stays OK when no license is inside its offline window, so an empty list yields OK.
        LicenseTaskEndStatus endStatus = LicenseTaskEndStatus.OK;
        final Iterator<License> iterator = licenses.iterator();

        while (iterator.hasNext()) {
            final License license = iterator.next();

            // Licenses outside their offline window are skipped. Only the first one inside it
            // reaches the recovery below, because both paths leave the loop after it.
            if (!license.isWithinOfflineWindow()) {
                continue;
            }

            final OnLicenseTaskEndListener finalOnLicenseTaskEndListener;
            if (onLicenseTaskEndListener == null) {
                finalOnLicenseTaskEndListener = null;
            } else {
                // Wraps the caller's listener so that a license reported as not found is deleted
                // and taken out of the list before the status is forwarded.
                finalOnLicenseTaskEndListener = new OnLicenseTaskEndListener() {
                    @Override
                    public void onEnd(final LicenseTaskEndStatus licenseTaskEndStatus) {
                        if (licenseTaskEndStatus == LicenseTaskEndStatus.ERROR_LICENSE_NOT_FOUND) {
                            license.remove(context);
                            iterator.remove();
                        }
                        onLicenseTaskEndListener.onEnd(licenseTaskEndStatus);
                    }
                };
            }

            if (license.isWithinOfflineWindow()) {
                if (finalOnLicenseTaskEndListener == null) {
                    endStatus = license.recovery(context);
                } else {
                    license.recovery(context, finalOnLicenseTaskEndListener);
                    endStatus = LicenseTaskEndStatus.OK;
                }
            } else {
                endStatus = LicenseTaskEndStatus.OK;
            }

            // The synchronous path deletes a not-found license and returns its status straight
            // away; the asynchronous path breaks out and leaves the real status to the wrapped
            // listener.
            if (onLicenseTaskEndListener == null) {
                if (endStatus == LicenseTaskEndStatus.ERROR_LICENSE_NOT_FOUND) {
                    license.remove(context);
                    iterator.remove();
                }
                return endStatus;
            }
            break;
        }
        if (onLicenseTaskEndListener != null) {
            onLicenseTaskEndListener.onEnd(endStatus);
        }
        return endStatus;
    }

    // In test mode or on availability checks the brand filter keeps only matching licenses; otherwise matching ones are hidden.
    private List<License> filterLicenses(final boolean availabilityCheck, final boolean onlyMatchingBrand, final List<License> licenses) {
        final List<License> licenseList = new ArrayList<>();

        // Example: with testMode, availabilityCheck and onlyMatchingBrand all false, a license
        // whose brand equals the decoded three-character string, ignoring case, is left out, and
        // every other license is kept. With availabilityCheck true and onlyMatchingBrand false,
        // all licenses are kept. With both true, only matching ones are kept.
        for (final License license: licenses) {
            if ((testMode || availabilityCheck) && onlyMatchingBrand) {
                if (license.getBrand().equalsIgnoreCase(decodeString(new int[]
                        {353988993, -1446925691}, 3).intern())) {
                    licenseList.add(license);
                }
            } else if (!license.getBrand().equalsIgnoreCase(decodeString(new int[] {
                    353988993, -1446925691}, 3).intern()) || testMode
                    || availabilityCheck) {
                licenseList.add(license);
            }
        }

        return licenseList;
    }

    /**
     * Passes true for both flags, so only licenses of the decoded brand reach the listener.
     */
    public void getTestLicenses(final Context context, final OnReadLicensesEndListener onReadLicenseEndListener) {
        readLicenses(context,true, true, onReadLicenseEndListener);
    }

    /**
     * Single-license read, allowed only when multiLicense is false.
     */
    public void getLicense(final Context context, final OnReadLicenseEndListener onReadLicenseEndListener) {
        if (this.isMultiLicense()) {
            throw new IllegalStateException(decodeString(new int[]{-1429986884, -159273489, -1317237769, 741183823,
                    -1616206354, -218597632, 1958332612, 1050350633, -2075082113, -302425255, -1896105852, 2125603481,
                    1471479831, -471064035, 1561901425, -1497457481, 530908111, 922560096, 1357085753, 1588804085,
                    1815798461, 902212855, 1996927855, -427471609, -859516133, -1003909521, 744122156, -1393050633,
                    -926199158, 270111718, -1362851643, -772797127, -1257407443, -114707593, -1152658524,
                    -1673562649}, 69).intern());
        } else {
            // testMode doubles as the availability flag. The listener gets the first filtered
            // license, or null when the list is empty.
            this.readLicenses(context,this.testMode, false, new OnReadLicensesEndListener() {
                @Override
                public void onEnd(final List<License> licenses) {
                    License license = null;
                    if (licenses.size() > 0) {
                        license = licenses.get(0);
                    }
                    onReadLicenseEndListener.onEnd(license);
                }
            });
        }
    }

    /**
     * Synchronous lookup: the first license whose promo code equals promocode, ignoring case,
     * wins; otherwise null is returned.
     */
    public License getLicense(final Context context, final String promocode) {
        License license = null;
        final List<License> licenses = this.readLicenses(context, this.testMode, false, null);
        for (final License obj: licenses) {
            if (obj.getPromoCode().equalsIgnoreCase(promocode)) {
                license = obj;
                break;
            }
        }
        return license;
    }

    /**
     * Same lookup as the synchronous form, done inside the callback on the reader thread.
     */
    public void getLicense(final Context context, final String promocode, final OnReadLicenseEndListener onReadLicenseEndListener) {
        this.readLicenses(context, this.testMode, false, new OnReadLicensesEndListener() {
            @Override
            public void onEnd(final List<License> licenses) {
                License license = null;
                for (final License obj: licenses) {
                    if (obj.getPromoCode().equalsIgnoreCase(promocode)) {
                        license = obj;
                        break;
                    }
                }
                onReadLicenseEndListener.onEnd(license);
            }
        });
    }

    /**
     * Returns null when another request is pending, and one status otherwise. LicenseEngine is
     * activated before the data and the network are checked.
     */
    public LicenseTaskEndStatus requireLicense(final Context context, final LicenseData licenseData) {
        LicenseTaskEndStatus licenseTaskEndStatus = null;
        final Context applicationContext = context.getApplicationContext();
        if (!this.pendingRequest) {
            LicenseEngine.activate(applicationContext);
            if (!licenseData.isDataValid()) {
                licenseTaskEndStatus = LicenseTaskEndStatus.ERROR_LICENSE_DATA_NOT_VALID;
            }
            else if (!Network.isNetworkAvailable(applicationContext)) {
                licenseTaskEndStatus = LicenseTaskEndStatus.ERROR_NO_INTERNET_CONNECTION;
            }
            else {
                this.pendingRequest = true;
                // pendingRequest is already true at this point, so recoveryLicense(Context,
                // License) returns ERROR_PENDING_REQUEST without calling license.recovery. That
                // status falls into the last case group, which checks the network again and then
                // calls licenseData.require.
                final LicenseTaskEndStatus licenseRecoveryTaskEndStatus = this.recoveryLicense(applicationContext, licenseData.getPromoCode());
                switch (licenseRecoveryTaskEndStatus) {
                    default: {
                        licenseTaskEndStatus = licenseRecoveryTaskEndStatus;
                        break;
                    }
                    // A successful recovery is reported to the caller as LICENSE_RECOVERED rather
                    // than OK.
                    case OK: {
                        licenseTaskEndStatus = LicenseTaskEndStatus.LICENSE_RECOVERED;
                        break;
                    }
                    case ERROR_LICENSE_NOT_FOUND:
                    case ERROR_NO_INTERNET_CONNECTION:
                    case ERROR_PENDING_REQUEST: {
                        if (!Network.isNetworkAvailable(applicationContext)) {
                            licenseTaskEndStatus = LicenseTaskEndStatus.ERROR_NO_INTERNET_CONNECTION;
                            break;
                        }
                        licenseTaskEndStatus = licenseData.require(applicationContext, licenseData);
                        break;
                    }
                }
                // Cleared after the switch so that later calls are accepted again.
                this.pendingRequest = false;
            }
        }
        return licenseTaskEndStatus;
    }

    /**
     * Does not set pendingRequest itself. The asynchronous recoveryLicense sets the flag and
     * clears it before the listener below runs; a pending request ends at once with
     * ERROR_PENDING_REQUEST.
     */
    public void requireLicense(final Context context, final LicenseData licenseData, final OnLicenseTaskEndListener onLicenseTaskEndListener) {
        final Context applicationContext = context.getApplicationContext();
        if (!this.pendingRequest) {
            LicenseEngine.activate(applicationContext);
            if (!licenseData.isDataValid()) {
                this.pendingRequest = false;
                onLicenseTaskEndListener.onEnd(LicenseTaskEndStatus.ERROR_LICENSE_DATA_NOT_VALID);
            } else if (!Network.isNetworkAvailable(applicationContext)) {
                this.pendingRequest = false;
                onLicenseTaskEndListener.onEnd(LicenseTaskEndStatus.ERROR_NO_INTERNET_CONNECTION);
            }
            else {
                this.recoveryLicense(applicationContext, licenseData.getPromoCode(), new OnLicenseTaskEndListener() {

                    @Override
                    public void onEnd(final LicenseTaskEndStatus licenseTaskEndStatus) {
                        // Only a not-found recovery leads to a new request, whose outcome reaches
                        // the caller through the listener passed to licenseData.require. Every
                        // other status is forwarded unchanged.
                        if (licenseTaskEndStatus == LicenseTaskEndStatus.ERROR_LICENSE_NOT_FOUND) {
                            licenseData.require(applicationContext, licenseData, onLicenseTaskEndListener);
                            LicenseManager.this.pendingRequest = false;
                        }
                        else {
                            onLicenseTaskEndListener.onEnd(licenseTaskEndStatus);
                            LicenseManager.this.pendingRequest = false;
                        }
                    }
                });
            }
        }
        else {
            onLicenseTaskEndListener.onEnd(LicenseTaskEndStatus.ERROR_PENDING_REQUEST);
        }
    }

    /**
     * Wraps the promo code in a new License with no other field set, then recovers that.
     */
    public void recoveryLicense(final Context context, final String promocode, final OnLicenseTaskEndListener onLicenseTaskEndListener) {

        final License license = new License();
        license.setPromoCode(promocode);
        this.recoveryLicense(context, license, onLicenseTaskEndListener);
    }

    /**
     * Asynchronous recovery. It reports ERROR_NO_INTERNET_CONNECTION when offline and
     * ERROR_PENDING_REQUEST while another request runs.
     */
    public void recoveryLicense(final Context context, final License license, final OnLicenseTaskEndListener onLicenseTaskEndListener) {
        Context applicationContext = context.getApplicationContext();
        if (!pendingRequest) {
            LicenseEngine.activate(applicationContext);
            if (!Network.isNetworkAvailable(applicationContext)) {
                this.pendingRequest = false;
                onLicenseTaskEndListener.onEnd(LicenseTaskEndStatus.ERROR_NO_INTERNET_CONNECTION);
            }
            else {
                // Set before starting and cleared in the callback before forwarding, so the
                // caller's listener may start another request right away.
                this.pendingRequest = true;
                license.recovery(applicationContext, new OnLicenseTaskEndListener() {
                    @Override
                    public void onEnd(final LicenseTaskEndStatus licenseTaskEndStatus) {
                        LicenseManager.this.pendingRequest = false;
                        onLicenseTaskEndListener.onEnd(licenseTaskEndStatus);
                    }
                });
            }
        }
        else {
            onLicenseTaskEndListener.onEnd(LicenseTaskEndStatus.ERROR_PENDING_REQUEST);
        }
    }

    /**
     * Synchronous twin of the promo-code form above.
     */
    public LicenseTaskEndStatus recoveryLicense(final Context context, final String promocode) {
        final License license = new License();
        license.setPromoCode(promocode);

        return this.recoveryLicense(context, license);
    }
    /**
     * Synchronous recovery: ERROR_PENDING_REQUEST while another request runs,
     * ERROR_NO_INTERNET_CONNECTION when offline, and otherwise the status from license.recovery.
     */
    public LicenseTaskEndStatus recoveryLicense(final Context context, final License license) {
        LicenseTaskEndStatus endStatus = null;
        final Context applicationContext = context.getApplicationContext();
        if (!this.pendingRequest) {
            LicenseEngine.activate(applicationContext);
            if (Network.isNetworkAvailable(applicationContext)) {
                this.pendingRequest = true;
                endStatus = license.recovery(applicationContext);
                this.pendingRequest = false;
            }
            else {
                endStatus = LicenseTaskEndStatus.ERROR_NO_INTERNET_CONNECTION;
            }
        }
        else {
            endStatus = LicenseTaskEndStatus.ERROR_PENDING_REQUEST;
        }
        return endStatus;
    }

    /**
     * With a listener, it starts a new thread and returns an empty list at once; without one, it
     * reads on the calling thread and returns the stored licenses.
     */
    private List<License> fetchLicenses(final Context context, final OnReadLicensesEndListener onReadLicensesEndListener) {
        LicenseEngine.activate(context);
        List<License> licenses = new ArrayList<>();
        if (onReadLicensesEndListener != null) {
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    onReadLicensesEndListener.onEnd(LicenseManager.this.readStoredLicenses(context));
                }
            };
            // A fresh thread per call. The listener runs on it, not on the caller's thread, so any
            // UI work there has to be posted to the main thread.
            final Thread thread = new Thread(task);
            thread.start();
        }
        else {
            licenses = this.readStoredLicenses(context);
        }
        return licenses;
    }

    private List<License> readStoredLicenses(final Context context) {
        final List<License> licenses = new ArrayList<>();
        // Yields one entry per code that LicenseEngine lists as a multi-license.
        for (final String licenseCode: LicenseEngine.getMultiLicenseCodes(context)) {
            final String jsonLicenseString = LicenseEngine.getMultiLicense(context, licenseCode);
            License license = new License();
            try {
                license = new License(jsonLicenseString);
            }
            catch (JSONException e) {
                // An entry that does not parse as JSON is read again under the old serial by
                // migrateLicense.
                license = this.migrateLicense(context, licenseCode);
            }
            finally {
                // Runs whether or not migration happened, so each code adds one License, a blank
                // one when nothing could be read.
                licenses.add(license);
            }
        }
        return licenses;
    }

    /**
     * Rebuilds a license stored under the old serial. It blocks until a background task reports
     * the migration status, then lets applyMachineId decide what to return. It returns a blank
     * License when the old data cannot be read.
     */
    private License migrateLicense(final Context context, final String licenseCode) {
        License license = new License();
        final License oldLicense = readLicenseWithSerial(context, licenseCode);
        if (oldLicense != null) {
            // Falls back to a promo code derived from the old machine ID when the stored one is
            // empty.
            final String promoCode = !oldLicense.getPromoCode().isEmpty() ? oldLicense.getPromoCode() : LicensePurchaseUtils.getPurchasePromoCodeFromMachineID(oldLicense.getMachineID());

            final OnReadLicenseEndListener onReadLicenseEndListener = null;
            new OnLicenseTaskEndListener() {
                @Override
                public void onEnd(final LicenseTaskEndStatus licenseTaskEndStatus) {
                    LicenseManager.this.applyMachineId(context, oldLicense, promoCode, licenseTaskEndStatus, onReadLicenseEndListener);
                }
            };

            // Runs on the shared thread pool with no listener; the result is collected by blocking
            // below.
            LicenseMigrationAndroidIDAsyncTask licenseCheckTask = new LicenseMigrationAndroidIDAsyncTask(context, promoCode, oldLicense.getLicenseCode(),
                    LicenseServiceProvider.getService(context), null);

            licenseCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            try {
                // get() blocks this thread until the task ends. An interrupt or a task failure is
                // logged and the blank license is returned.
                license = this.applyMachineId(context, oldLicense, promoCode, licenseCheckTask.get(), null);
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        return license;
    }

    /**
     * Maps a migration status to the License to keep. OK adopts the current machine ID. No
     * connection, or an ID that is already present, forces the old serial and keeps the license as
     * read. Any other status yields a blank License. The listener, when given, receives the same
     * result.
     */
    private License applyMachineId(final Context context, final License license, final String productId, final LicenseTaskEndStatus licenseTaskEndStatus, final OnReadLicenseEndListener onReadLicenseEndListener) {
        // Read up front because both the success path and the error message use it.
        final String currentMachineId = LicenseEngine.getMachineId(context, productId);
        if (licenseTaskEndStatus == LicenseTaskEndStatus.OK) {
            license.setMachineID(currentMachineId);
            if (onReadLicenseEndListener != null) {
                onReadLicenseEndListener.onEnd(license);
            }
            return license;
        }
        if (licenseTaskEndStatus != LicenseTaskEndStatus.ERROR_NO_INTERNET_CONNECTION) {
            if (licenseTaskEndStatus == LicenseTaskEndStatus.ERROR_MIGRATION_NEW_ID_ALREADY_PRESENT) {
                // The decoded text is followed by the current machine ID to form the full message.
                final String errorMessage = decodeString(new int[] {
                        -325051059, -1284728523, 1794436247, -2053838356, -1718317574, -1004341347, 380754899,
                        -596318972, 1647399751, -472068477, -420585545, 1697764601, 1798738392, 1712039917,
                        -138162339, 1160765586, 1215258273, 28256286, 1892258743, -1258770581, -2068717599,
                        -1347331808, -1223536756, -762712587, -1449621302, 360427088, 201970785, -361095429,
                        -878891463, 370026425, -1040601234, -98917670, -935634598, 1326317721, 1235546178,
                        -844201872, -733657520, 322271347
                }, 74).intern() + currentMachineId;
                // A dialog needs an Activity and the UI thread, so any other context only gets the
                // log entry below.
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(context).setMessage(errorMessage).setTitle("Error")
                                    .setPositiveButton("Ok", (final DialogInterface dialog, final int which) -> dialog.dismiss()).show();
                        }
                    });
                }
                try {
                    // Thrown and caught at once so the message is logged with a stack trace before
                    // the old serial is forced.
                    throw new Exception(errorMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                    LicenseEngine.setForceUsingOldSerial(context, true);
                    if (onReadLicenseEndListener != null) {
                        onReadLicenseEndListener.onEnd(license);
                    }
                }
            } else {
                if (onReadLicenseEndListener != null) {
                    onReadLicenseEndListener.onEnd(new License());
                }
                // Any failure status other than the two handled above yields a blank License.
                return new License();
            }
        }
        else {
            // Offline: forces the old serial and keeps the license without a new machine ID.
            LicenseEngine.setForceUsingOldSerial(context, true);
            if (onReadLicenseEndListener != null) {
                onReadLicenseEndListener.onEnd(license);
            }
        }
        return license;
    }

    /**
     * Reads the entry with the old serial from SerialProvider; returns null when the data does not
     * parse as JSON.
     */
    private static License readLicenseWithSerial(final Context context, final String licenseCode) {
        License license = null;
        final String jsonLicenseString = LicenseEngine.getMultiLicenseWithSerial(context, licenseCode, SerialProvider.getOldSerial(context));
        try {
            license = new License(jsonLicenseString);
        }
        catch (JSONException ex) {}
        return license;
    }

    /**
     * Decodes a packed string. Each pair of ints holds four 16-bit chars, high half first, and
     * BlockCipher.process is run on each block with the false flag. The encoded array must have
     * even length, and length must not exceed twice its size.
     */
    private static String decodeString(final int[] encoded, final int length) {
        final char[] block = new char[4];
        final char[] chars = new char[encoded.length << 1];
        // Cloned so that BlockCipher.process works on a copy of the shared table.
        final int[] internalKey = LicenseManager.keyTable.clone();
        // Example: two ints fill one block of four chars, and a length of 3 keeps the first three.
        for (int i = 0; i < encoded.length; i += 2) {
            block[0] = (char)(encoded[i] >> 16);
            block[1] = (char)encoded[i];
            block[2] = (char)(encoded[i + 1] >> 16);
            block[3] = (char)encoded[i + 1];
            BlockCipher.process(block, internalKey, false);
            chars[i << 1] = block[0];
            chars[(i << 1) + 1] = block[1];
            chars[(i << 1) + 2] = block[2];
            chars[(i << 1) + 3] = block[3];
        }
        return new String(chars, 0, length);
    }

    static void initKeyTable() {
        LicenseManager.keyTable = new int[] { 985406743, -1667149340, 1671619556, 154286958, 1187803719, 793320544, -2047799807, 1283307319, 102734038, 1333236511, -1501478393, -1822838867, -1863090067, -2033820274, 1837032331, -1797267526, -1533973249, -206572486 };
    }

    static {
        // Order matters: the key table is set before the instance is created.
        initKeyTable();
        instance = new LicenseManager();
    }

}
