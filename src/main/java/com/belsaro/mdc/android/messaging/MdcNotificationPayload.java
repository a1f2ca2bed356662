/*
 * Turns a Firebase RemoteMessage into a flat key/value map with typed getters. fromRemoteMessage
 * reads the "protocol" data key and switches to protocol 0 when "title" parses as a JSON object.
 * Protocol 0 parses "displaymessage" (or else "title") as a JSON map, or keeps it as plain text.
 * It then fills in a default text, sets the title to the app name, and turns on show_notification
 * and refresh_ui. Protocol 1 copies every data entry. The chosen protocol is written back into the
 * map. The getters convert whatever value type Gson left in the map, so callers read all fields
 * through them.
 */
package com.belsaro.mdc.android.messaging;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDateTimeFormat;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class MdcNotificationPayload implements Serializable {

    // ........................................................................................... //
    //region PRIVATE ATTRIBUTES

    private Map<String, String> data;

    /**
     * Null when the payload was built without a RemoteMessage.
     */
    private final String messageId;
    private final long receivedMillis;

    // endregion PRIVATE ATTRIBUTES

    // ........................................................................................... //
    //region CONSTRUCTOR

    private MdcNotificationPayload (RemoteMessage remoteMessage ) {
        data = new HashMap<String, String>();
        messageId = remoteMessage != null ? remoteMessage.getMessageId() : null;
        // Set when the object is constructed, so a fallback instance created during parsing
        // carries a slightly later time.
        receivedMillis = System.currentTimeMillis();
    }


    // ........................................................................................... //
    //region IMPLEMENTATION METHODS

    /**
     * Try instantiate mdcNotificationPayload from a remoteMessageData string.
     * Ad an extra check to be sure the string is a valid Json format before create the object
     */
    static MdcNotificationPayload fromRemoteMessage(RemoteMessage remoteMessage ) {

        // Created before the null check, so a null message yields an empty map and a null id. Its
        // getProtocol then returns 0, because no protocol is stored.
        MdcNotificationPayload mdcNotificationPayload = new MdcNotificationPayload(remoteMessage);


        if (remoteMessage != null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();

            Map<String, String> dataRemoteMessage = remoteMessage.getData();

            // A missing or non-numeric value falls back to 1; for example "abc" gives 1 and "2"
            // gives 2. Protocol 2 or any other value matches neither branch below, leaving only
            // the protocol entry.
            int protocol = NumberUtils.toInt(dataRemoteMessage.get("protocol"), 1);


            if (!StringUtils.trim(dataRemoteMessage.get("title")).isEmpty()) {
                try {
                    JsonElement titleJsonElement = gson.fromJson(dataRemoteMessage.get("title"), JsonElement.class);
                    // A title such as {"text":"x"} forces protocol 0 even when the data says
                    // "protocol":"1". A title that parses to a plain value, or fails to parse,
                    // leaves the protocol unchanged.
                    if (titleJsonElement.isJsonObject()) {
                        protocol = 0;
                    }
                } catch (Exception e) { /* Ignored */ }
            }

            if (protocol == 0) {
                //--------------------------------------------------
                // Titolo recuperato da FCM (protocol 0)
                //--------------------------------------------------

                String displayMessage = StringUtils.trim(dataRemoteMessage.get("displaymessage"));
                final String title = StringUtils.trim(dataRemoteMessage.get("title"));

                try {
                    // Fall back to the title if the display message is empty
                    displayMessage = displayMessage.isEmpty() ? title : displayMessage;
                } catch (Exception e) { /* Ignored */}

                try {
                    // Gson fills the map through the erased type, so values are really Objects:
                    // numbers become Double, and booleans and nested objects keep their JSON
                    // types, despite the String value type. An empty display message parses to
                    // null and leaves data null, which set() later repairs.
                    mdcNotificationPayload.data = gson.fromJson(displayMessage, new TypeToken<HashMap<String, Object>>() {}.getType());
                } catch (Exception e) {
                    // The display message is not JSON: use it as plain text
                    mdcNotificationPayload = new MdcNotificationPayload(remoteMessage);
                    mdcNotificationPayload.setText(displayMessage);

                }

                // Fix if text is not set
                if ( StringUtils.trim(mdcNotificationPayload.getText()).isEmpty() ) {
                    // Covers blank text and null data. The default is the localized last-update
                    // label followed by today's date in the app's date format.
                    mdcNotificationPayload.setText( App.getInstance().getString(R.string.msgLastUpdateNotification) + " " + AppDateTimeFormat.viewFormat(AppDateTimeFormat.Type.DATE, new Date()) );
                }
                // Always overwrites any title from the JSON with the app name.
                mdcNotificationPayload.setTitle( App.getInstance().getString(R.string.appName) );

                mdcNotificationPayload.setShowNotification(true);
                mdcNotificationPayload.setRefreshUi(true);

            } else if (protocol == 1) {
                //--------------------------------------------------
                // Titolo recuperato da remoteMessage.getData() (protocol 1)
                //--------------------------------------------------

                try {
                    // The data entries round-trip through JSON, so all values stay Strings.
                    // Booleans must therefore be sent as numbers: "1" reads as true, but "true"
                    // reads as false.
                    mdcNotificationPayload.data = gson.fromJson(gson.toJson(remoteMessage.getData()), new TypeToken<HashMap<String, Object>>() {
                    }.getType());
                } catch (Exception e) {
                    // Fall back to an empty payload
                    mdcNotificationPayload = new MdcNotificationPayload(remoteMessage);
                    Logger.e(e);
                }

            }

            // Stored as a String and overwrites any "protocol" key that came with the data.
            mdcNotificationPayload.setProtocol ( protocol );

        }
        return mdcNotificationPayload;

    }

    // endregion IMPLEMENTATION METHODS

    // ........................................................................................... //
    //region ACCESSOR METHODS

    /**
     * Get the remote message id. It is the notification id from Firebase
     */
    public String getMessageId() { return messageId; }

    /**
     * Get the timestamp for when the notification has been received
     */
    public long getReceivedMillis() { return receivedMillis; }

    /**
     * @return The "protocol" attribute of the notification.
     * If the key is not present 0 is returned
     */
    public int getProtocol() { return getAsInteger( "protocol", 0); }
    /**
     * Kept as text; getAsInteger parses it back.
     */
    private void setProtocol( int protocol ){ data.put("protocol", String.valueOf(protocol));}

    /**
     * @return Unique ID of the notification to be used during the creation and update.
     * If the key is not present it returns null
     */
    public String getNotificationId() { return get("notification_id"); }

    /**
     * @return The title to be used in the notification.
     * If the key is not present it returns null
     */
    public String getTitle() { return get( "title"); }
    private void setTitle( String title ){ set("title",title); }

    /**
     * @return If a push-notification should be generated
     */
    public boolean isShowNotification() { return getAsBoolean("show_notification"); }
    /**
     * Stored as "1" or "0" so that getAsBoolean parses it as a number.
     */
    private void setShowNotification(boolean isShowNotification) { set("show_notification", String.valueOf(isShowNotification?1:0)); }

    /**
     * @return If a notification with the same unique ID should be ignored (thus not generating a new push-notification).
     */
    public boolean isSkipDuplicateId() { return getAsBoolean("skip_duplicate_id"); }

    /**
     * @return If the user interface of the activity that was executing when the notification was received should be refreshed.
     */
    public boolean isRefreshUi() { return getAsBoolean("refresh_ui"); }
    /**
     * Same "1"/"0" encoding as show_notification.
     */
    private void setRefreshUi( boolean isRefreshUi ) { set("refresh_ui", String.valueOf(isRefreshUi?1:0)); }

    /**
     * @return The layout that should be used to display the notification.
     * If the key is not present it returns 1 (standard layout).
     */
    public int getLayoutType() { return getAsInteger("layout_type", 1); }

    /**
     * Array of images to use in push-notification.
     */
    public String[] getLayoutImages() {
        try {
            // get returns JSON text for a list value, or the string as sent. A missing key gives
            // null, which hasImages checks. Malformed JSON gives an empty array.
            return new Gson().fromJson(get("layout_images"), String[].class);
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     *
     * @return true if has at least one image
     */
    public boolean hasImages () {
        String[] layoutImage = getLayoutImages();
        return (layoutImage != null && layoutImage.length > 0);
    }
    private void setLayoutImages( String[] images ){ set( "layout_images", new Gson().toJson(images)); }


    /**
     * @return The text to display in the notification.
     * If the key is not present it returns null
     */
    public String getText() { return get("text"); }
    private void setText( String text ){ set("text",text); }

    /**
     * @return The appBarIdQ.
     * If the key is not present it returns -1
     */
    public int getAppbarIdq() { return getAsInteger("appbar_idq", -1); }

    /**
     * @return If the sound can be played or not in case of push data notification
     */
    public boolean isPlayNotificationSound() { return getAsBoolean("play_notification_sound"); }

    /**
     * @return If a synchronization procedure should be triggered
     */
    public boolean isSync() { return getAsBoolean("sync"); }

    /**
     * @return The payload information sent with the notification.
     * If the key is not present, it returns null.
     */
    public String getPayload() { return get("payload"); }

    /**
     * @return Get "data" content, that is the map of Json fields obtained from a Firebase RemoteMessage object.
     */
    public Map<String,String> getData() { return data; }


    private boolean getAsBoolean( String key ) { return getAsBoolean(key, false); }
    /**
     * Booleans are returned as they are, and numbers count as true when nonzero. Strings are
     * parsed as integers, so "1" gives true while "true" and "2.0" give false. Any other type, or
     * a missing key, gives defaultValue.
     */
    private boolean getAsBoolean( String key, boolean defaultValue ) {
        if ( (data != null) && (data.get(key) != null) )  {
            Object object = data.get(key);
            if (object instanceof Boolean) return (boolean)object;
            if (object instanceof Integer) return ((int)object!=0);
            if (object instanceof Double) return ((Double)object) != 0;
            if (object instanceof String) return NumberUtils.toInt((String) object, 0) != 0;
            // Else
            return defaultValue;
        } else {
            return defaultValue;
        }
    }
    /**
     * Doubles are truncated, so 2.7 gives 2. An unparseable string gives 0 rather than
     * defaultValue; for example "abc" for appbar_idq yields 0, not -1.
     */
    private Integer getAsInteger( String key, Integer defaultValue ) {
        if ( (data != null) && (data.get(key) != null) )  {
            Object object = data.get(key);
            if (object instanceof Double) return ((Double)object).intValue();
            if (object instanceof Integer) return (int)object;
            if (object instanceof String) return NumberUtils.toInt((String) object);
            // Else
            return defaultValue;
        } else {
            return defaultValue;
        }
    }
    private Long getAsLong( String key, Long defaultValue ) {
        if ( (data != null) && (data.get(key) != null) )  {
            Object object = data.get(key);
            // Follows the same conversions as getAsInteger, with the extra case of a Long value.
            if (object instanceof Double) return ((Double)object).longValue();
            if (object instanceof Integer) return ((int)object) * 1L;
            if (object instanceof Long) return (long)object;
            if (object instanceof String) return NumberUtils.toLong((String) object);
            // Else
            return defaultValue;
        } else {
            return defaultValue;
        }
    }
    private String get( String key ) {
        if (data != null) {
            // The map is treated as holding any value type, because Gson may have stored
            // non-strings in it.
            Object value = ((Map<String, ?>) data).get(key);
            // A whole-number Double is printed without a fraction, so 5.0 becomes "5". Other
            // non-string values are turned into JSON text, for example 5.5 becomes "5.5" and true
            // becomes "true".
            if (value instanceof Double && (Double) value == Math.floor((Double) value)) return String.valueOf(((Double) value).longValue());
            return (value == null || value instanceof String) ? (String) value : new Gson().toJson(value);
        } else {
            return null;
        }
    }
    private void set(String key, String value) {
        // Initialize the map if not initialized yet
        if (data == null) {
            // Needed when parsing an empty display message left data null, so the setters still
            // work.
            data = new HashMap();
        }
        data.put(key, value);
    }

    // endregion ACCESSOR METHODS

    // ........................................................................................... //
    //region PRINT

    @Override
    public String toString () {
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.setPrettyPrinting().create();
        // Serializes the data map, messageId and receivedMillis as pretty-printed JSON.
        return gson.toJson(this);
    }

    // endregion PRINT

}
