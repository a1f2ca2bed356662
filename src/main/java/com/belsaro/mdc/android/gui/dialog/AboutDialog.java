/*
 * Builds and shows an About dialog from a layout, filling in version text, device ID, the
 * signed-in user name, a privacy-and-terms panel and an optional reactivation link. Two hidden tap
 * gestures sit on it: repeated taps on the version text open a data-usage dialog, and repeated
 * taps on the device ID start DebugDB and show a toast. Tap counters are instance fields, so taps
 * add up across several show calls on the same instance. setReActivationLinkVisible only takes
 * effect if called before show, which reads the flag when laying out the link.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.debugdb.DebugDB;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.gui.helper.PrivacyAndTerms;
import com.belsaro.mdc.android.log.Logger;

import java.io.File;
import java.text.DecimalFormat;

import org.apache.commons.io.FileUtils;

public class AboutDialog {

    /**
     * A click counter reaching this count triggers its action and then resets to zero, so the
     * fifth, tenth, and so on click each fire.
     */
    private static final int CLICK_COUNT_TO_ENABLE_DEBUG_DB = 5;
    private static final int CLICK_COUNT_TO_SHOW_INFO      = 5;

    private FrmModel frmModel = null;
    private LayoutInflater inflater = null;
    private CustomDialog mDialog = null;
    /**
     * Read only in show, where it decides whether the reactivation link is VISIBLE or GONE.
     */
    private boolean mActivationButtonVisible = true;

    // Used to record number of clicks on Device ID
    private int mAndroidIdClickCountToEnableDebugDb = 0;

    // Used to record number of clicks on version
    private int mAndroidVerClickCountToShowInfo = 0;

    public AboutDialog(FrmModel pFrmModel) {
        frmModel = pFrmModel;
        inflater = (LayoutInflater) pFrmModel.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public void setReActivationLinkVisible(boolean pVisible) {
        mActivationButtonVisible = pVisible;
    }

    public void show() {

        View v = inflater.inflate(R.layout.dialog_about, null);

        String strVersion = "Ver. 6.0.24 (20604) - API Level 20";
        TextView txt = (TextView)v.findViewById(R.id.txtVersion);
        txt.setText(strVersion);

        txt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mAndroidVerClickCountToShowInfo++;
                if (mAndroidVerClickCountToShowInfo >= CLICK_COUNT_TO_SHOW_INFO) {
                    mAndroidVerClickCountToShowInfo = 0;
                    showDetailDialog();
                }
            }
        });

        final TextView txtDeviceId = (TextView)v.findViewById(R.id.txtDeviceId);
        String strAndroidId = App.getInstance().getDeviceId_2();
        txtDeviceId.setText("Device ID: " + strAndroidId);

        txtDeviceId.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                mAndroidIdClickCountToEnableDebugDb++;
                if (mAndroidIdClickCountToEnableDebugDb >= CLICK_COUNT_TO_ENABLE_DEBUG_DB) {
                    mAndroidIdClickCountToEnableDebugDb = 0;
                    DebugDB.start();
                    frmModel.showToast("Debug DB started");
                }

            }
        });


        // Build info
        txt = (TextView)v.findViewById(R.id.txtBuild);
        String strBuild = "";
        txt.setText(strBuild);

        AppLogin.UserParams userParams = AppLogin.getInstance().getUserParams();
        String username = userParams.getEmail();
        // Falls back to the server user name when the account has no email, for example an empty
        // email string shows the server user instead.
        if (username.length() == 0) {
            username = userParams.getServerUser();
        }
        txt = (TextView) v.findViewById(R.id.txtUsername);
        txt.setText(username);

        TextView txtLinkReactivate = (TextView) v.findViewById(R.id.txtLinkReactivate);
        txtLinkReactivate.setVisibility(mActivationButtonVisible? View.VISIBLE : View.GONE);

        PrivacyAndTerms.setPrivacyAndTermsPanel(frmModel, v, PrivacyAndTerms.Type.ABOUT, null);

        String title = "";
        // A failure here leaves the dialog title as the empty string it was given above.
        try {
            title = AppGuiCustomization.getInstance().getActionBarTitle();
        } catch (Exception e) {
            // No things normally happen
        }

        try {
            CustomDialogBuilder builder = new CustomDialogBuilder(frmModel);
            builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
            builder.setTitle(title);
            builder.setView(v);
            builder.setCancelable(true);
            builder.setPositiveButton(frmModel.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int idOnClick) {
                    dialog.cancel();
                    dialog.dismiss();
                }
            });
            // If building or showing throws, the error is logged and mDialog keeps its previous
            // value, which stays null on a first show.
            mDialog = builder.show();
        } catch (Exception e) {
            Logger.e(e);
        }

        // Attached after the dialog is built so the handler can dismiss it; when mDialog is null
        // the tap does nothing and no ActivationDialog opens.
        txtLinkReactivate.setOnClickListener(view -> {
            if (mDialog != null) {
                mDialog.dismiss();
                new ActivationDialog(frmModel).show();
            }
        });

    }


    private void showDetailDialog() {

        // Groups whole numbers with separators, so a count of 1234567 prints as "1,234,567" under
        // an English-style locale.
        DecimalFormat decimalFormat = new DecimalFormat("###,###,###,###");


        StringBuilder stringBuilder = new StringBuilder();
        // DB File Size
        String strDb = AppDb.getInstance().getDatabaseName();
        File dbFile = frmModel.getDatabasePath(strDb);
        long dbFileSize = FileUtils.sizeOf(dbFile);
        stringBuilder.append("Database file size: " + humanReadableByteCount(dbFileSize, true))
                .append("<br/>")
                .append("<br/>")
        ;

        // Download folder size
        File folder = new File(AppResources.getDownloadFolder());
        long size = 0;
        int count = 0;
        // When the folder is missing or is not a directory, count and size stay zero and the
        // dialog reports zero files.
        if (folder.exists() && folder.isDirectory()) {
            String[] extensions = null; // no extensions filter
            boolean recursive = true;
            // A null extension filter with recursion lists every file in the folder and all of its
            // subfolders.
            for (File file : FileUtils.listFiles(folder, extensions, recursive)) {
                // Only regular files are counted and added to the total.
                if (file.isFile()) {
                    count++;
                    size += FileUtils.sizeOf(file);
                }
            }
        }

        stringBuilder.append("Files count: " + decimalFormat.format(count)).append("<br/>")
                     .append("Total size: " + humanReadableByteCount(size, true)).append("<br/>")
                     .append("\n");;

        frmModel.showDialog(
                "Data occupation",
                stringBuilder.toString(),
                frmModel.getResources().getString(R.string.ok)
        );

    }


    /**
     * Scales a byte count to the largest unit not above it, using powers of 1000 (k, M, G…) when
     * si is true and powers of 1024 (Ki, Mi, Gi…) otherwise.
     */
    private String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Values below one unit are printed as plain bytes, so 999 with si gives "999 B".
        if (bytes < unit) return bytes + " B";
        // The exponent is the floored base-unit logarithm, so 1,500,000 with si gives exp 2,
        // prefix M, and "1.5 MB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // The exponent picks the prefix letter at index exp-1; in binary mode an "i" is appended,
        // so 2048 becomes "2.0 KiB".
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

}
