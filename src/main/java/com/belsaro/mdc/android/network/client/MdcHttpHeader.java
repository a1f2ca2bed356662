/*
 * Collects header values describing the caller: the command, the app version with the Android
 * release and device model, a fixed protocol version, the area, a debug flag, the device id and
 * the language. All of them are fixed at construction, with the device id and language read from
 * the App and AppLang singletons. getFormattedHeader renders them either as a dash-separated
 * string or as Gson JSON, following the format passed to the constructor.
 */
package com.belsaro.mdc.android.network.client;

import android.os.Build;

import com.google.gson.Gson;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.log.Logger;

import java.io.Serializable;

public class MdcHttpHeader implements Serializable {

    private static final String TAG = "SYNC_HEADER";
    /**
     * An instance constant, so debugsync is always false, and Gson also writes this field in the
     * JSON form.
     */
    private final boolean DEBUG_SYNC = false;

    public enum HeaderFormat {
        NORMAL,
        JSON
    }

    private HeaderFormat mHeaderFormat = HeaderFormat.NORMAL;
    private String command;
    private String appversion;
    private int protocolversion;
    private String area;
    private boolean debugsync;
    private String deviceId;
    private String lang;


    public MdcHttpHeader(final String command, final String area, HeaderFormat headerFormat) {

        // Main info
        this.command = command;
        this.mHeaderFormat = headerFormat;

        // Build version info
        this.appversion = getAppVersion();
        this.protocolversion = 6;

        // Configuration info
        this.area = area;
        this.debugsync = DEBUG_SYNC;

        // User info
        this.deviceId = App.getInstance().getDeviceId_2();
        this.lang = AppLang.getInstance().getLang();
    }

    /**
     * Dashes become underscores so that the version text adds no extra separators to the NORMAL
     * format.
     */
    private String normalizeValue(final String value) {
        return StringUtils.replace(value, "-","_");
    }

    /**
     * Example: release "13" and model "AB-1" give "6.0.24 [Android '13',Device 'AB-1']"; a model
     * is cut to its first 30 characters after trimming.
     */
    private String getAppVersion() {

        String deviceModel = StringUtils.trim(Build.MODEL);

        if(deviceModel.length() > 30) {
            deviceModel = deviceModel.substring(0, 30);
        }

        return "6.0.24" + " [Android '" + Build.VERSION.RELEASE + "'," + "Device '" + deviceModel + "']";
    }


    public String getCommand() {
        return command;
    }

    public String getAppversion() {
        return appversion;
    }

    public int getProtocolversion() {
        return protocolversion;
    }

    public String getArea() {
        return area;
    }

    public boolean isDebugsync() {
        return debugsync;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getLang() {
        return lang;
    }

    /**
     * Gson writes every non-static, non-transient field, so the output includes mHeaderFormat and
     * DEBUG_SYNC besides the header values, but not TAG.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Example NORMAL: "SYNC-6.0.24 [Android '13',Device 'AB_1']-SYV:6-A1-false-dev1-it". Only
     * appversion is normalized, so dashes in the command, area, device id or language stay as they
     * are.
     */
    public String getFormattedHeader() {

        String formattedHeader = "";

        // Verifico se é stato impostato il formato Normal, il quale impone una serializzazione particolare
        if(mHeaderFormat == HeaderFormat.NORMAL) {
            formattedHeader += command;
            formattedHeader += "-";
            formattedHeader += normalizeValue(appversion);
            formattedHeader += "-";
            formattedHeader += "SYV:" + protocolversion;
            formattedHeader += "-";
            formattedHeader += area;
            formattedHeader += "-";
            formattedHeader += debugsync;
            formattedHeader += "-";
            formattedHeader += deviceId;
            formattedHeader += "-";
            formattedHeader += lang;

        } else if(mHeaderFormat == HeaderFormat.JSON) {
            formattedHeader = this.toJson();
        }
        Logger.d(TAG, formattedHeader);
        return formattedHeader;
    }
}
