/*
 * Holds shared compile-time constants: the script asset path and API level, capture and photo
 * sizes, sync and NTP timeouts, answer length limits, intent extra keys, and integer codes for
 * sync modes, screen orientations, printers and activation types. It has no behaviour of its own.
 */
package com.belsaro.mdc.android.app;

public class AppGlobalConstant {

    // Java script
    public static final String ANDROID_ASSET_MDCSCRIPT_FOLDER_NAME      = "/android_asset/mdcscript/";
    public final static int    JS_API_LEVEL                              = 20;

    /**
     * The default capture size is 800 wide by 600 high, a 4:3 landscape frame.
     */
    public final static int DEF_CAPTURE_PHOTO_HEIGHT = 600;
    public final static int DEF_CAPTURE_PHOTO_WIDTH = 800;

    public static final String HTML_PANEL_DEBUG_FILE_NAME = "htmlpanel.html";

    // Remote resources
    public static final String REMOTE_RESOURCE_BASE_FOLDER_NAME = "resources";

    // Paths
    public static final String APPSDATA_SUBFOLDER_NAME = "appsdata";
    public static final String TMP_SUBFOLDER_NAME = "tmp";

    // Synchronization
    public static final int    SYNC_MODE_MANUAL = 0;  // Type of sync
    public static final int    SYNC_MODE_AUTO_END_COLLECTION_YES = 1;  // Type of sync
    public static final int    SYNC_MODE_AUTO_END_COLLECTION_NO = 2;  // Type of sync
    /**
     * Connection and read timeouts are 60 s each, while writes get 10 s.
     */
    public static final int    DEF_SYNC_SERVER_CONNECTION_TIMEOUT_MS = 60000;  // Milliseconds
    public static final int    DEF_SYNC_SERVER_READ_TIMEOUT_MS = 60000;   // Milliseconds
    public static final int    DEF_SYNC_SERVER_WRITE_TIMEOUT_MS = 10000;   // Milliseconds
    public static final String DEF_SYNC_SERVER_URL = "";
    public static final int    MAX_SYNC_USAGE_LIST_SIZE = 20;
    /**
     * 512 * 1024 = 524288 bytes per segment.
     */
    public static final int    DEF_MEDIA_SEGMENT_FILE_SIZE_BYTES = 512 * 1024;  // 512kb
    public static final int    VACUUM_EVERY_SYNC_ALLDATA_COUNT = 10;

    // NTP time
    public static final int    DEF_NTP_CONNECTION_TIMEOUT_MS = 5000;
    /**
     * NTP waits at most 5 s to connect and 3 s for a reply.
     */
    public static final int    DEF_NTP_READ_TIMEOUT_MS = 3000;

    public static final int    MAX_RECOVER_PASSWORD_REQUEST_PER_DAY = 3;  // Max number of recover password requests per day

    // Screen orientation
    public final static int FORCE_SCREEN_ORIENTATION_NONE = 0;
    /**
     * The three orientation codes 0, 1 and 2 are distinct values of one setting, with NONE taking
     * 0.
     */
    public final static int FORCE_SCREEN_ORIENTATION_PORTRAIT = 1;
    public final static int FORCE_SCREEN_ORIENTATION_LANDSCAPE = 2;

    // Maximum answer string length
    public final static int MAX_CHAR_OF_INTEGER_ANSWER = 20;
    /**
     * Numeric answers are capped at 20 characters, single-line text at 250 and multiline text at
     * 500; the grid limits below repeat the same numbers.
     */
    public final static int MAX_CHAR_OF_DECIMAL_ANSWER = 20;
    public final static int MAX_CHAR_OF_TEXT_ANSWER = 250;
    public final static int MAX_CHAR_OF_MULTILINE_TEXT_ANSWER = 500;
    public final static int MAX_CHAR_OF_GRID_ITEM_INTEGER_ANSWER = 20;
    public final static int MAX_CHAR_OF_GRID_ITEM_DECIMAL_ANSWER = 20;
    public final static int MAX_CHAR_OF_GRID_ITEM_TEXT_ANSWER = 250;
    public final static int MAX_CHAR_OF_GRID_ITEM_MEMO_ANSWER = 500;

    // Max character of name and surname
    public final static int MAX_CHAR_OF_NAME_AND_SURNAME = 40;

    // Limit max number of search results
    public final static int LIMIT_SEARCH_RECORD = 300;

    // Constant key, used to pass extra in android intent between activities
    public final static String KEY_EXTRA_START_INTENT_USER = "mdcintentextrauser";
    /**
     * Each intent extra key here and below has a distinct string, so no two values share a slot in
     * the same intent.
     */
    public final static String KEY_EXTRA_START_INTENT_PWD = "mdcintentextrapwd";
    public final static String KEY_EXTRA_START_INTENT_REQUIRED_ADMIN_ACCESS = "mdcintentextraadminaccess";
    public final static String KEY_EXTRA_START_INTENT_SESSION_TIMEOUT = "mdcintentextratimeout";
    public final static String KEY_EXTRA_START_INTENT_IDQ = "mdcintentidq";

    /**
     * 10000 m, that is 10 km.
     */
    public static final int DEF_MAX_DISTANCE_METERS_OF_SHOW_RECORD_IN_MAPS = 10000;

    /**
     * Delay of 300 ms.
     */
    public final static int PREVENT_DOUBLE_CLICK_DELAY_MS = 300;

    // Printers
    public final static int PRINTER_TYPE_CUSTOM_SPRINT = 1;
    /**
     * Printer codes are not in declaration order: SPRINT 1, ZEBRA_CPCL 2, MYPRINT 3, TSC 4,
     * INTERMEC_CPCL 5; a new printer type needs an unused number.
     */
    public final static int PRINTER_TYPE_CUSTOM_MYPRINT = 3;
    public final static int PRINTER_TYPE_ZEBRA_CPCL = 2;
    public final static int PRINTER_TYPE_TSC = 4;
    public final static int PRINTER_TYPE_INTERMEC_CPCL = 5;

    // B2C activation types
    public final static int ACTIVATION_CODE_TYPE_CODE = 1;
    /**
     * Activation codes run from 1 to 3 and guest codes from 0 to 2, so 0 appears only as the
     * DISABLED guest value.
     */
    public static final int ACTIVATION_CODE_TYPE_EMAIL_AND_PASSWORD = 2;
    public final static int ACTIVATION_CODE_TYPE_EMAIL_AND_ACTIVATIONPRODUCT = 3;

    // B2C activation guest types
    public final static int B2C_GUEST_TYPE_DISABLED = 0;
    public final static int B2C_GUEST_TYPE_GUEST_ONLY = 1;
    public final static int B2C_GUEST_TYPE_BECOME_A_USER = 2;

    // Profile photo size
    public final static int PROFILE_PHOTO_SIZE = 300;

    // Intent filtering constants
    public final static String INTENT_FILTER_COMMAND_LOGIN = "login";
    /**
     * Command and parameter names are plain lowercase words, while the EXTAPP cache keys below are
     * uppercase and differ from every other key here.
     */
    public final static String INTENT_FILTER_COMMAND_OPEN = "open";
    public final static String INTENT_FILTER_PARAMS_USERNAME = "username";
    public final static String INTENT_FILTER_PARAMS_PASSWORD = "password";
    public final static String INTENT_FILTER_PARAMS_IDQ = "idq";
    public final static String KEY_EXTRA_START_INTENT_CACHE_EXTAPP_MAP = "EXTAPP_GLOBALCACHE";
    public final static String KEY_EXTRA_START_INTENT_CACHE_EXTAPP_PARAM1 = "PARAM1";
    public final static String KEY_EXTRA_START_INTENT_CACHE_EXTAPP_PARAM2 = "PARAM2";
    public final static String KEY_EXTRA_START_INTENT_CACHE_EXTAPP_PARAM3 = "PARAM3";
}
