/*
 * Checks for newer app versions at most once every five minutes per process. Each allowed check
 * starts two independent asynchronous lookups: an OkHttp request for a per-package JSON file on a
 * configuration service, parsed with Gson into the nested classes at the end, and a Play Core
 * query for update info. When the Play Store reports an available update that may be installed as
 * IMMEDIATE, FrmStoreAppUpdate is shown through the given form.
 */
package com.belsaro.mdc.android.app;

import android.os.Bundle;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.Gson;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.gui.FrmStoreAppUpdate;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.log.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppUpdater {

    private static final String TAG = "APP_UPDATER";
    /**
     * Default base address, used whenever the appupdatebaseurl setting is empty.
     */
    private static final String BASE_SERVICE_URL = "https://config.vendor.example";
    /** The setting "appupdatebaseurl" points the check at another service; empty keeps the address above. */
    private static String getBaseServiceUrl() {
        // The value is trimmed first, so a setting containing only whitespace also falls back to
        // the default.
        String url = StringUtils.trim(AppConfig.getInstance().getStringValue(AppConfig.ParamsKeys.APPUPDATEBASEURL));
        return url.isEmpty() ? BASE_SERVICE_URL : url;
    }
    /**
     * Minimum gap between two checks; checkUpdate returns early inside it.
     */
    private static final long MIN_INTERVAL_TO_CHECK_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private static AppUpdater INSTANCE = null;
    /**
     * Starting at 0 lets the first checkUpdate call always pass the throttle.
     */
    private long mLastCheckUpdate = 0;

    private AppUpdater() {
    }

    public static AppUpdater getInstance() {
        if (INSTANCE==null) {
            INSTANCE = new AppUpdater();
        }
        return INSTANCE;
    }

    public void checkUpdate(final FrmModel frmModel) {
        // Example: calls at t and at t + 4 min make the second return at once, while one at t + 5
        // min runs. The timestamp is set before either lookup, so a failed lookup also blocks
        // retries for five minutes.
        if (System.currentTimeMillis()-mLastCheckUpdate<MIN_INTERVAL_TO_CHECK_MILLIS) return;
        mLastCheckUpdate = System.currentTimeMillis();

        checkServiceVersion(frmModel);
        checkPlayStoreVersion(frmModel);
    }

    private void checkServiceVersion(final FrmModel frmModel) {

        OkHttpClient client = new OkHttpClient();
        // The name is "ANDROID_" plus the package name plus the suffix, and it is requested under
        // "/clientsettings/" on the base address.
        String fileName = "ANDROID_"+App.getInstance().getPackageName()+".appudate.json";
        String url = getBaseServiceUrl()+"/clientsettings/"+ fileName;
        Logger.d(TAG, "checkServiceVersion url: "+url);

        Request request = new Request.Builder()
                .url(url)
                .build();

        // enqueue returns immediately; OkHttp runs the callback later on its own thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.w(TAG, "Failure to check service version " + fileName + " (" + e.getMessage() + ")");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Only a 200 response body is read. Any other code is ignored, and finally
                    // closes the response in every case.
                    if (response.code()==200) {
                        String json = response.body().string();
                        // Gson fills the nested classes by field name, so the JSON keys must match
                        // currentVersion, versioncode, mandatoryupdate, messages, lang,
                        // messagetitle and messagetext.
                        AppUpdate appUpdate = (new Gson()).fromJson(json, AppUpdate.class);
                        if (appUpdate != null) {
                            CurrentVersion currentVersion = appUpdate.currentVersion;
                        }
                    }
                } catch (Exception e) {
                    Logger.w(TAG, "Unable to check service version " + fileName + " (" + e.getMessage() + ")");
                } finally {
                    response.close();
                }
            }
        });
    }

    private void checkPlayStoreVersion(FrmModel frmModel) {
        // frmModel is passed as the Context needed to create the Play Core manager.
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(frmModel);
        // Checks that the platform will allow the specified type of update.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            // Checks whether an update is available on the Play Store.
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // Only the IMMEDIATE type is considered. The form opens as not mandatory with an
                // empty title and text, and any failure while opening it is logged.
                if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

                    try {
                        showUpdateMessage(frmModel, false, "", "");
                    } catch (Exception e) {
                        Logger.e(e, true);
                    }


                }
            }
        });
    }

    /**
     * Packs the values under the keys "mandatory", "title" and "text" and opens FrmStoreAppUpdate
     * through the given form.
     */
    private void showUpdateMessage(FrmModel frmModel, boolean mandatory, String messageTitle, String messageText) {
        Bundle frmParams = new Bundle();
        frmParams.putBoolean("mandatory", mandatory);
        frmParams.putString("title", messageTitle);
        frmParams.putString("text", messageText);
        frmModel.showForm(FrmStoreAppUpdate.class, frmParams);
    }

    /**
     * Target type for Gson parsing of the service JSON.
     */
    private class AppUpdate {
        private CurrentVersion currentVersion;
    }

    private class CurrentVersion {
        private final int versioncode = 0;
        private final boolean mandatoryupdate = false;
        private Message[] messages;
    }

    private class Message {
        private final String lang = "";
        private final String messagetitle = "";
        private final String messagetext = "";
    }

}
