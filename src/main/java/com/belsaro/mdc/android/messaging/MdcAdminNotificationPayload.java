/*
 * Parses an admin command carried in a Firebase data message. The "title" data value is JSON whose
 * "text" field is itself a JSON string, and Gson maps that inner JSON onto the private fields by
 * their exact names. fromRemoteMessage never returns null: any parse failure yields an instance
 * with default values, meaning not an admin notification and an empty command.
 * MdcAdminNotificationProcessor reads the command, the on flag and jsonpayload, and compares the
 * command with the constants at the end of the class.
 */
package com.belsaro.mdc.android.messaging;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.belsaro.mdc.android.log.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MdcAdminNotificationPayload implements Serializable {

    private static final String TAG = "MDC_ADMIN_NOTIFICATION_PAYLOAD";

    // ........................................................................................... //
    //region PRIVATE ATTRIBUTES

    // Admin Notification properties
    private boolean isadminnotification = false;
    /**
     * Field names double as JSON keys, so renaming any of them stops the matching key from being
     * read. Keys absent from the JSON keep these initial values, because Gson builds the object
     * through the no-argument constructor.
     */
    private boolean isshownotification = false;
    private String admin_command = "";
    private String jsonpayload = "";
    private boolean on = false;
    private String customnotificationmessage = "";

    /**
     * Text representation of data
     */
    @Expose(serialize = false, deserialize = false)
    private Map<String, Object> mData = new HashMap<>();

    // endregion PRIVATE ATTRIBUTES

    // ........................................................................................... //
    //region CONSTRUCTOR

    private MdcAdminNotificationPayload ( ) {
    }

    /**
     * The data is parsed twice. Example: title =
     * {"text":"{\"admin_command\":\"debugdb\",\"on\":true}"} gives command "debugdb" and isOn
     * true.
     */
    static MdcAdminNotificationPayload fromRemoteMessage( RemoteMessage remoteMessage ) {

        MdcAdminNotificationPayload mdcAdminNotificationPayload = null;
        if (remoteMessage != null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            try {
                // admin_command and payload are expected inside "title" (NOT displaymessage)
                String title = remoteMessage.getData().get("title");
                NotificationTitle notificationTitle = gson.fromJson(title, NotificationTitle.class);
                // If "title" is absent, Gson returns null for a null string and reading .text
                // throws a NullPointerException, which the catch turns into a debug log line.
                mdcAdminNotificationPayload = gson.fromJson(notificationTitle.text, MdcAdminNotificationPayload.class);
            } catch (Exception e) {
                Logger.d(TAG, "MdcAdminNotificationPayload is invalid");
            }
        }
        // Also covers an empty inner text, which Gson parses to null, so callers always get an
        // object.
        if (mdcAdminNotificationPayload == null) {
            mdcAdminNotificationPayload = new MdcAdminNotificationPayload();
        }
        return mdcAdminNotificationPayload;

    }


    // ........................................................................................... //
    //region ACCESSOR METHODs

    boolean isAdminNotification () { return isadminnotification; }
    boolean isShowNotification () { return isshownotification; }
    String getAdminCommand () { return admin_command; }
    String getJsonPayload () { return jsonpayload; }
    public boolean isOn () { return on; }
    public String getCustomnotificationmessage () { return customnotificationmessage; }



    @Override
    public String toString () {
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.setPrettyPrinting().create();
        // Pretty-printed JSON of every field, used for logging.
        return gson.toJson(this);
    }

    // ........................................................................................... //
    //region IMPLEMENTATION METHODs




    // ........................................................................................... //
    //region ADMIN NOTIFICATION PAYLOAD MODELs

    static class ConfigTableDataPayload {
        /**
         * One element of the JSON array carried in jsonpayload for the updateconfigtable command.
         * Field names must match the keys "paramname" and "paramvalue".
         */
        private String paramname;
        private String paramvalue;

        public String getParamname() {  return paramname;  }

        public String getParamvalue() {   return paramvalue;  }
    }

    // endregion ADMIN NOTIFICATION PAYLOAD MODELs

    // Used to parse 'title' attribute of contained in data
    private static class NotificationTitle {
        /**
         * Defaults to "" when the title JSON has no "text" key. Parsing "" yields null, which
         * fromRemoteMessage then replaces with a default instance.
         */
        private String text = "";
    }

    // endregion IMPLEMENTATION METHODS

    // ........................................................................................... //
    //region CONSTANTS

    static final String CMD_DEBUGDB = "debugdb";
    /**
     * Compared with admin_command through equals, so matching is exact and case-sensitive.
     */
    static final String CMD_APP_RESTART = "apprestart";
    static final String CMD_UPDATE_CONFIGTABLE = "updateconfigtable";

    // endregion CONSTANTS

}
