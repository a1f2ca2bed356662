/*
 * Keeps the app's login, activation and user-profile state, reading and writing every persistent
 * value through the AppConfig singleton under string keys, so all callers of the AppLogin
 * singleton share one store. Enums are translated to and from private int codes on each set and
 * get. A typical flow is setConnectionParams and setUserParams, then setActivated, then
 * login(method), which marks the session, records the method and copies the current user into the
 * last-logged-user key. checkActivationOrLoginRequired then reads these values to decide whether
 * activation or login is needed, and logout or resetActivation clear them. Only the external login
 * parameters live in memory in the instance.
 */
package com.belsaro.mdc.android.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.msal.AuthManager;
import com.belsaro.mdc.android.log.Logger;

public class AppLogin implements AppConfig.ParamsKeys {

    private static final String TAG = "APP_LOGIN";
    public static final String GUEST_USER = "guest";
    public static final String GUEST_PWD = "guest";
    /**
     * Prefix written by resetLastLoggedUser into the last-logged-user key; isLogged and
     * isLastLoggedUser treat any value starting with it as no logged user.
     */
    private static final String NOT_LOGGED_USER_PREFIX = "notlogged-";

    /**
     * Persisted through the LOGIN_TYPE_* codes, not the ordinal: NONE is stored as 3 and NORMAL as
     * 0.
     */
    public enum LoginType {
        NONE,
        NORMAL,
        USER_ONLY,
        NUMERIC_USER_ONLY
    }

    /**
     * Persisted through the LOGIN_METHOD_* codes; B2B is stored as LOGIN_METHOD_ACTIVATION.
     */
    public enum LoginMethod {
        NONE,
        B2B,
        B2C_GUEST,
        B2C_CUSTOM,
        B2C_FACEBOOK,
        B2C_GOOGLE,
        B2C_MICROSOFT
    }

    public enum RemoteLoginType {
        NONE,
        CHECK_REMOTE_IF_USER_CHANGED,
        CHECK_ALWAYS
    }

    public enum ActivationType {
        NONE,
        TOKEN,
        SIGNUP
    }

    public enum ActivationOrLoginRequired {
        NONE,
        LOGIN,
        ACTIVATION,
        GUEST_ONLY
    }

    /**
     * Codes stored under "logintype"; getLoginType decodes 0 to NORMAL and any code outside 0 to 3
     * to NONE.
     */
    private static final int LOGIN_TYPE_NORMAL = 0;
    private static final int LOGIN_TYPE_USER_ONLY = 1;
    private static final int LOGIN_TYPE_NUMERIC_USER_ONLY = 2;
    private static final int LOGIN_TYPE_NO_LOGIN = 3;

    /**
     * Codes stored under "loginmethod"; getLoginMethod decodes 0 and any unknown code to NONE.
     */
    private static final int LOGIN_METHOD_NONE = 0;
    private static final int LOGIN_METHOD_ACTIVATION = 1;
    private static final int LOGIN_METHOD_GUEST = 2;
    private static final int LOGIN_METHOD_CUSTOM = 3;
    private static final int LOGIN_METHOD_FACEBOOK = 4;
    private static final int LOGIN_METHOD_GOOGLE = 5;
    private static final int LOGIN_METHOD_MICROSOFT = 6;


    /**
     * Codes read from "remotelogin"; getRemoteLoginType decodes every other value, including 0, to
     * NONE.
     */
    private static final int REMOTE_LOGIN_TYPE_CHECK_REMOTE_IF_USER_CHANGED = 1;
    private static final int REMOTE_LOGIN_TYPE_CHECK_ALWAYS = 2;

    /**
     * Codes stored under "activationtype"; resetActivation writes 0 directly, which decodes to
     * ActivationType.NONE.
     */
    private static final int ACTIVATION_TYPE_NONE = 0;
    private static final int ACTIVATION_TYPE_TOKEN = 1;
    private static final int ACTIVATION_TYPE_SIGNUP = 2;


    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static AppLogin instance;

    /**
     * External login values are kept only in these fields, not in AppConfig, so they do not
     * outlive the instance; logout clears them through resetExternalLoginParams.
     */
    private String mExternalUser = "";
    private String mExternalPwd = "";
    private int mExternalSessionTimeout = 0;

    private AppLogin() {

    }

    public static AppLogin getInstance() {
        if (instance == null)
            instance = new AppLogin();
        return instance;
    }

    /**
     * Starting with the session flag false makes isSessionLogged report false until login runs
     * again, so checkActivationOrLoginRequired can ask for login even though users, remember-me
     * and the last logged user stay persisted.
     */
    public void init() {
        setSessionLoggedIn(false);
        AppConfig appConfig = AppConfig.getInstance();
    }


    /**
     * Stored in AppConfig rather than in a field, so the flag outlives the instance until init or
     * logout clears it.
     */
    private void setSessionLoggedIn(boolean bValue) {
        AppConfig appConfig = AppConfig.getInstance();
        Logger.d(TAG, "setSessionLoggedIn: " + bValue);
        appConfig.setValue("loginsessionlogged", bValue);
    }

    private boolean getSessionLoggedIn() {
        AppConfig appConfig = AppConfig.getInstance();
        return appConfig.getBooleanValue("loginsessionlogged");
    }

    /**
     * Both values are trimmed before storing; only the user name is logged.
     */
    public void setUserParams(String serverUser, String serverPwd) {
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("serveruser", StringUtils.trim(serverUser));
        appConfig.setValue("serverpwd", StringUtils.trim(serverPwd));
        Logger.d(TAG, "setUserParams: " + serverUser);
    }

    /**
     * Both values are trimmed; getConnectionParams later strips a trailing "/syncserver" from the
     * URL.
     */
    public void setConnectionParams(String serverBaseUrl, String serverArea) {
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("serverurl", StringUtils.trim(serverBaseUrl));
        appConfig.setValue("serverarea", StringUtils.trim(serverArea));
        Logger.d(TAG, "setConnectionParams: " + serverBaseUrl + ", " + serverArea);
    }


    /**
     * Each profile setter also raises "userprofiletosync", so getUserParams().isToSync() stays
     * true until resetUserParamsIsToSync or resetUserParams clears it.
     */
    public void setUserParamsExtName(String val) {
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("nome", StringUtils.trim(val));
        appConfig.setValue("userprofiletosync", true);
    }
    public void setUserParamsExtSurname(String val) {
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("cognome", StringUtils.trim(val));
        appConfig.setValue("userprofiletosync", true);
    }
    public void setUserParamsExtEmail(String val) {
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("email", StringUtils.trim(val));
        appConfig.setValue("userprofiletosync", true);
    }
    public void setUserParamsExtPhoto(String val) {
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("profilephoto", StringUtils.trim(val));
        appConfig.setValue("userprofiletosync", true);
    }
    public void setUserParamsExtExtra(String val) {
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("userprofileextra", StringUtils.trim(val));
        appConfig.setValue("userprofiletosync", true);
    }

    public void resetUserParamsIsToSync() {
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("userprofiletosync", false);
    }

    /**
     * Besides clearing credentials and profile, this resets the last logged user to a
     * NOT_LOGGED_USER_PREFIX value, so isLogged, isGuest and isLastLoggedUser all return false
     * afterwards.
     */
    public void resetUserParams() {
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("serveruser", "");
        appConfig.setValue("serverpwd", "");
        appConfig.setValue("nome", "");
        appConfig.setValue("cognome", "");
        appConfig.setValue("email", "");
        appConfig.setValue("profilephoto", "");
        appConfig.setValue("userprofileextra", "");
        appConfig.setValue("userprofiletosync", false);
        resetLastLoggedUser();
    }

    /**
     * Builds a snapshot from AppConfig; the returned object is not updated by later setter calls.
     * The timeout is the millisecond value written by setLoginSessionTimeout.
     */
    public UserParams getUserParams() {
        String serverUser = "";
        String serverPwd = "";
        String userId = "";
        String profilePhotoB64 = "";
        String email = "";
        String name = "";
        String surname = "";
        String extra = "";
        boolean isProfileToSync = false;
        long sessionTimeoutMillis = 0;

        AppConfig appConfig = AppConfig.getInstance();
        serverUser = appConfig.getStringValue("serveruser");
        serverPwd = appConfig.getStringValue("serverpwd");
        userId = appConfig.getStringValue("serveridagente");
        sessionTimeoutMillis = appConfig.getLongValue("loginsessiontimeoutms");
        name = appConfig.getStringValue("nome");
        surname = appConfig.getStringValue("cognome");
        email = appConfig.getStringValue("email");
        profilePhotoB64 = appConfig.getStringValue("profilephoto");
        extra = appConfig.getStringValue("userprofileextra");
        isProfileToSync = appConfig.getBooleanValue("userprofiletosync");

        return new UserParams(serverUser, serverPwd, userId, sessionTimeoutMillis, name, surname, email, profilePhotoB64, extra, isProfileToSync);
    }

    public void resetConnectionParams() {
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("serverurl", "");
        appConfig.setValue("serverarea", "");
    }

    public ConnectionParams getConnectionParams() {
        String serverBaseUrl = "";
        String serverArea = "";
        String lastUpdatedTs = "";

        AppConfig appConfig = AppConfig.getInstance();
        serverBaseUrl = appConfig.getStringValue("serverurl");
        serverArea = appConfig.getStringValue("serverarea");
        lastUpdatedTs = appConfig.getStringValue("serverlastupdated");

        if (serverBaseUrl.endsWith("/syncserver"))
            serverBaseUrl = serverBaseUrl.substring(0, serverBaseUrl.indexOf("/syncserver"));

        return new ConnectionParams (serverBaseUrl, serverArea, lastUpdatedTs);
    }

    /**
     * Returns ACTIVATION when the app is not activated, LOGIN when a login screen is needed,
     * otherwise NONE; GUEST_ONLY is never returned here.
     */
    public ActivationOrLoginRequired checkActivationOrLoginRequired() {
        ActivationOrLoginRequired result = ActivationOrLoginRequired.NONE;
        AppConfig appConfig = AppConfig.getInstance();
        LoginType loginType = getLoginType();
        String serverUrl = StringUtils.trim(appConfig.getStringValue("serverurl"));
        String serverUser = StringUtils.trim(appConfig.getStringValue("serveruser"));
        boolean isActivated = appConfig.getBooleanValue("activationstatus");

        Logger.d("CHK_ACTIVATE_OR_LOGIN Activated serverurl: "+serverUrl);
        Logger.d("CHK_ACTIVATE_OR_LOGIN Activated activationstatus: " + isActivated);


        // Se ho il serverurl ed il server user è isActivated
        // Se sono vuoti, non è isActivated
        boolean isActivated2 = isActivated ? true : (serverUrl.isEmpty() || serverUser.isEmpty()) ? false : true;
        Logger.d("CHK_ACTIVATE_OR_LOGIN Activated: " + isActivated2);

        // Se non è isActivated, devo fare la procedura di activation
        if (!isActivated2) {
            result = ActivationOrLoginRequired.ACTIVATION;
        } else {

            // Controllo se l'app è stata chiamata in modo esterno, quindi senza più effettuare il login
            int externalIdq = App.getInstance().getExternalIdq();

            // === Check se si mostra il login
            boolean isLogged = isSessionLogged();

            Logger.d("CHK_ACTIVATE_OR_LOGIN externalIdq: " + externalIdq);

            // LOGIN is returned only when login is configured, no external idq is set and the
            // session flag is false, and even then not when a valid last logged user exists with
            // remember-me on. Example: type NORMAL, idq 0, session false, last user "notlogged-5"
            // gives LOGIN regardless of remember-me.
            if (loginType != LoginType.NONE && externalIdq <= 0 && !isLogged) {

                // Se è stato scelto il comportamento di remember me, allora controllo se bisogna mostrare o no il login
                // a partire dall'ultimo username utilizzato
                if (isLastLoggedUser() && isRememberMe()) {
                    // Se esiste un ultimo utente loggato valido, non serve il login
                } else {
                    // Altrimenti mostro sicuramente il login
                    result = ActivationOrLoginRequired.LOGIN;
                }
            }
        }

        return result;
    }


    /**
     * Each enum value maps to one code; NONE is written as LOGIN_TYPE_NO_LOGIN (3), not 0, because
     * 0 means NORMAL.
     */
    public void setLoginType(LoginType type) {
        int typeValue = LOGIN_TYPE_NORMAL;
        switch (type) {
            case USER_ONLY:
                typeValue = LOGIN_TYPE_USER_ONLY;
                break;
            case NUMERIC_USER_ONLY:
                typeValue = LOGIN_TYPE_NUMERIC_USER_ONLY;
                break;
            case NORMAL:
                typeValue = LOGIN_TYPE_NORMAL;
                break;
            case NONE:
                typeValue = LOGIN_TYPE_NO_LOGIN;
                break;
        }
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("logintype", typeValue);
    }

    /**
     * A stored 0 decodes to NORMAL, while values other than 0 to 3 fall through to NONE.
     */
    public LoginType getLoginType() {
        LoginType result = LoginType.NONE;
        AppConfig appConfig = AppConfig.getInstance();
        int value = appConfig.getIntValue("logintype");
        switch (value) {
            case LOGIN_TYPE_NORMAL:
                result = LoginType.NORMAL;
                break;

            case LOGIN_TYPE_USER_ONLY:
                result = LoginType.USER_ONLY;
                break;
            case LOGIN_TYPE_NUMERIC_USER_ONLY:
                result = LoginType.NUMERIC_USER_ONLY;
                break;

            case LOGIN_TYPE_NO_LOGIN:
                result = LoginType.NONE;
                break;
        }
        return result;
    }


    /**
     * Private because only login records the method; it stays stored after logout, since neither
     * logout nor resetUserParams clears "loginmethod".
     */
    private void setLoginMethod(LoginMethod type) {
        int typeValue = LOGIN_METHOD_NONE;
        switch (type) {
            case NONE:
                typeValue = LOGIN_METHOD_NONE;
                break;
            case B2B:
                typeValue = LOGIN_METHOD_ACTIVATION;
                break;
            case B2C_GUEST:
                typeValue = LOGIN_METHOD_GUEST;
                break;
            case B2C_CUSTOM:
                typeValue = LOGIN_METHOD_CUSTOM;
                break;
            case B2C_FACEBOOK:
                typeValue = LOGIN_METHOD_FACEBOOK;
                break;
            case B2C_GOOGLE:
                typeValue = LOGIN_METHOD_GOOGLE;
                break;
            case B2C_MICROSOFT:
                typeValue = LOGIN_METHOD_MICROSOFT;
                break;
        }
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("loginmethod", typeValue);
    }

    /**
     * A stored 0 or any unknown code yields NONE.
     */
    public LoginMethod getLoginMethod() {
        LoginMethod result = LoginMethod.NONE;
        AppConfig appConfig = AppConfig.getInstance();
        int value = appConfig.getIntValue("loginmethod");
        switch (value) {
            case LOGIN_METHOD_ACTIVATION:
                result = LoginMethod.B2B;
                break;
            case LOGIN_METHOD_GUEST:
                result = LoginMethod.B2C_GUEST;
                break;
            case LOGIN_METHOD_CUSTOM:
                result = LoginMethod.B2C_CUSTOM;
                break;
            case LOGIN_METHOD_FACEBOOK:
                result = LoginMethod.B2C_FACEBOOK;
                break;
            case LOGIN_METHOD_GOOGLE:
                result = LoginMethod.B2C_GOOGLE;
                break;
            case LOGIN_METHOD_MICROSOFT:
                result = LoginMethod.B2C_MICROSOFT;
                break;
        }
        return result;
    }

    public void setRemoteLoginEnabled(boolean bIsRemoteLoginEnabled) {
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("remotelogin", bIsRemoteLoginEnabled);
    }

    /**
     * Reads "remotelogin" as an int; only 1 and 2 map to a check mode.
     */
    public RemoteLoginType getRemoteLoginType() {
        RemoteLoginType result = RemoteLoginType.NONE;
        AppConfig appConfig = AppConfig.getInstance();
        int value = appConfig.getIntValue("remotelogin");
        switch (value) {
            case REMOTE_LOGIN_TYPE_CHECK_REMOTE_IF_USER_CHANGED:
                result = RemoteLoginType.CHECK_REMOTE_IF_USER_CHANGED;
                break;
            case REMOTE_LOGIN_TYPE_CHECK_ALWAYS:
                result = RemoteLoginType.CHECK_ALWAYS;
                break;
        }
        return result;
    }


    /**
     * NONE does nothing at all. Otherwise the current "serveruser" is copied into the
     * last-logged-user key, so setUserParams must run before login for isLogged and
     * isLastLoggedUser to see that user; the timestamp feeds isSessionExpired.
     */
    public void login(LoginMethod type) {
        if (type != LoginMethod.NONE) {
            setSessionLoggedIn(true);
            setLoginMethod(type);
            AppConfig appConfig = AppConfig.getInstance();
            appConfig.setValue("serverlluser", appConfig.getStringValue("serveruser"));

            // Set last login ts
            appConfig.setValue("lastlogints", System.currentTimeMillis());
        }

    }

    public boolean isSessionLogged() {
        boolean result = getSessionLoggedIn();
        Logger.d(TAG, "isSessionLogged: " + result);
        return result;
    }

    /**
     * Decided from the last logged user, not from the session flag: true for any non-empty value
     * without NOT_LOGGED_USER_PREFIX, which matches isLastLoggedUser.
     */
    public boolean isLogged() {
        String lastLoggedUser = getLastLoggedServerUser();
        if (!lastLoggedUser.startsWith(NOT_LOGGED_USER_PREFIX) && !lastLoggedUser.isEmpty())
            return true;
        else
            return false;
    }
    /**
     * True only when the last logged user equals GUEST_USER exactly, for example after
     * setUserParams(GUEST_USER, GUEST_PWD) and login.
     */
    public boolean isGuest() {
        String lastLoggedUser = getLastLoggedServerUser();
        return lastLoggedUser.equals(GUEST_USER);
    }

    /**
     * Checks the stored, already trimmed values; both must be non-empty.
     */
    public boolean isUserDefined() {
        AppConfig appConfig = AppConfig.getInstance();
        String user = appConfig.getStringValue("serveruser");
        String pwd = appConfig.getStringValue("serverpwd");
        return (!user.isEmpty() && !pwd.isEmpty());
    }

    /**
     * Clears session, remember-me, external parameters, user data and the login timestamp before
     * signing out of the provider that login recorded; the zero timestamp makes isSessionExpired
     * return false.
     */
    public void logout() {
        setSessionLoggedIn(false);
        setRememberMe(false);
        resetExternalLoginParams();
        resetUserParams();
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("lastlogints", 0);

        // Controllo se ho utilizzato Facebook per il login
        if(getLoginMethod() == LoginMethod.B2C_FACEBOOK) {
            LoginManager.getInstance().logOut();
        }
        else if(getLoginMethod() == LoginMethod.B2C_GOOGLE) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
            GoogleSignInClient client = GoogleSignIn.getClient(App.getInstance(), gso);
            client.signOut();
        }
        else if(getLoginMethod() == LoginMethod.B2C_MICROSOFT) {
            AuthManager.revokeToken(App.getInstance());
        }
    }

    public String getLastLoggedServerUser() {
        String result = "";
        AppConfig appConfig = AppConfig.getInstance();
        result = appConfig.getStringValue("serverlluser");
        Logger.d(TAG, "getLastLoggedServerUser: " + result);
        return result;
    }

    /**
     * Writes a unique placeholder such as "notlogged-12345" built from the current millis, rather
     * than an empty string.
     */
    public void resetLastLoggedUser() {
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("serverlluser", NOT_LOGGED_USER_PREFIX + System.currentTimeMillis());
    }

    // Se esiste un ultimo utente loggato valido restituisce true, altrimenti false
    public boolean isLastLoggedUser() {
        boolean result = false;
        String lastLoggedUser = getLastLoggedServerUser();
        if (!lastLoggedUser.equals("") && !lastLoggedUser.startsWith(NOT_LOGGED_USER_PREFIX))
            result = true;
        return result;
    }

    public boolean isRememberUserAtLogin() {
        AppConfig appConfig = AppConfig.getInstance();
        return appConfig.getBooleanValue("guirememberlastuseratlogin");
    }

    /**
     * Takes seconds and stores milliseconds: 1800 becomes 1800000. A value of 0 or below disables
     * expiry in isSessionExpired.
     */
    public void setLoginSessionTimeout(long sec) {
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("loginsessiontimeoutms", sec * 1000);
    }

    /**
     * Expires only when both a positive timeout and a positive last login timestamp exist.
     * Example: timeout 1800000, last login at 1000, now 1801000 gives an elapsed 1800000, which is
     * at least the timeout, so true.
     */
    public boolean isSessionExpired() {
        AppConfig appConfig = AppConfig.getInstance();

        // Lo faccio solo se nella configurazione è prevista una scadenza
        long sessionTimeout = appConfig.getLongValue("loginsessiontimeoutms");
        // Controllo anche che sessionTimeout sia > 0
        if (sessionTimeout > 0) {
            long lastLoginTs = appConfig.getLongValue("lastlogints");
            if (lastLoginTs > 0 ) {
                return ((System.currentTimeMillis() - lastLoginTs) >= sessionTimeout) ? true : false;
            }
        }
        return false;
    }

    public void setRememberMe(boolean val) {
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("loginrememberme", val);
    }

    public boolean isRememberMe() {
        AppConfig appConfig = AppConfig.getInstance();
        return appConfig.getBooleanValue("loginrememberme");
    }

    /**
     * With the flag false and "serveruser" cleared by resetUserParams,
     * checkActivationOrLoginRequired returns ACTIVATION afterwards.
     */
    public void resetActivation() {
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("activationstatus", false);
        appConfig.setValue("activationtype", 0);
        appConfig.setValue("activationcode", "");

        resetUserParams();
    }

    /**
     * The activation flag is set to true for every type, including NONE; the token is stored
     * untrimmed.
     */
    public void setActivated(ActivationType type, String activationToken) {
        int typeValue = ACTIVATION_TYPE_NONE;
        switch (type) {
            case NONE:
                typeValue = ACTIVATION_TYPE_NONE;
                break;
            case TOKEN:
                typeValue = ACTIVATION_TYPE_TOKEN;
                break;
            case SIGNUP:
                typeValue = ACTIVATION_TYPE_SIGNUP;
                break;
        }

        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("activationstatus", true);
        appConfig.setValue("activationtype", typeValue);
        appConfig.setValue("activationcode", activationToken);
    }

    public String getActivationToken() {
        AppConfig appConfig = AppConfig.getInstance();
        return appConfig.getStringValue("activationcode");
    }

    /**
     * An unknown stored code yields NONE.
     */
    public ActivationType getActivationType() {
        ActivationType result = ActivationType.NONE;
        AppConfig appConfig = AppConfig.getInstance();
        int value = appConfig.getIntValue("activationtype");
        switch (value) {
            case ACTIVATION_TYPE_NONE:
                result = ActivationType.NONE;
                break;
            case ACTIVATION_TYPE_TOKEN:
                result = ActivationType.TOKEN;
                break;
            case ACTIVATION_TYPE_SIGNUP:
                result = ActivationType.SIGNUP;
                break;
        }
        return result;
    }

    /**
     * Nothing is persisted; hasExternalLoginParams reports true once the user is non-empty.
     */
    public void setExternalLoginParams(String user, String pwd, int loginSessionTimeout) {
        mExternalUser = user;
        mExternalPwd = pwd;
        mExternalSessionTimeout = loginSessionTimeout;
    }

    public void resetExternalLoginParams() {
        mExternalUser = "";
        mExternalPwd = "";
        mExternalSessionTimeout = 0;
    }

    /**
     * Only the user is checked; a user with an empty password still counts.
     */
    public boolean hasExternalLoginParams() {
        return (mExternalUser != null && mExternalUser.length() > 0);
    }

    public String getExternalUser() {
        return mExternalUser;
    }

    public String getExternalPwd() {
        return mExternalPwd;
    }

    public int getExternalSessionTimeout() {
        return mExternalSessionTimeout;
    }


    /**
     * Read-only snapshot created only by getUserParams, since the constructor is private.
     */
    public static class UserParams {
        private String serverUser = "";
        private String serverPwd = "";
        private String userId = "";
        private String profilePhotoB64 = "";
        private String name = "";
        private String surname = "";
        private String email = "";
        private String profileExtra = "";
        private boolean isToSync = false;


        private long sessionTimeoutMillis = 0;


        private UserParams(String serverUser, String serverPwd, String userId, long sessionTimeoutMillis, String name, String surname, String email, String profilePhotoB64, String profileExtra, boolean isToSync) {
            this.serverUser = serverUser;
            this.serverPwd = serverPwd;
            this.userId = userId;
            this.sessionTimeoutMillis = sessionTimeoutMillis;

            this.name = name;
            this.surname = surname;
            this.email = email;
            this.profilePhotoB64 = profilePhotoB64;

            this.profileExtra = profileExtra;
            this.isToSync = isToSync;
        }

        public String getServerUser() {
            return serverUser;
        }

        public String getServerPwd() {
            return serverPwd;
        }

        public String getUserId() {
            return userId;
        }

        public long getSessionTimeoutMillis() {
            return sessionTimeoutMillis;
        }

        public String getName() {
            return name;
        }

        public String getSurname() {
            return surname;
        }

        public String getEmail() {
            return email;
        }

        public String getProfilePhotoB64() {
            return profilePhotoB64;
        }

        /**
         * Decodes the Base64 photo on every call; any exception is logged and yields null, and
         * BitmapFactory also yields null for bytes it cannot read.
         */
        public Bitmap getProfilePhoto() {
            Bitmap profilePhoto = null;
            try {
                byte[] decodedString = Base64.decode(profilePhotoB64, Base64.DEFAULT);
                profilePhoto = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            }
            catch (Exception e) {
                Logger.e(e);
            }
            return profilePhoto;
        }


        public String getProfileExtra() {
            return profileExtra;
        }

        public boolean isToSync() {
            return isToSync;
        }

    }

    /**
     * Holds the values as built by getConnectionParams, with the URL already stripped of a
     * trailing "/syncserver".
     */
    public static class ConnectionParams {
        private String serverBaseUrl = "";
        private String serverArea = "";
        private String lastUpdatedTs = "";

        public ConnectionParams(String serverBaseUrl, String serverArea, String lastUpdatedTs) {
            this.serverBaseUrl = serverBaseUrl;
            this.serverArea = serverArea;
            this.lastUpdatedTs = lastUpdatedTs;
        }

        /**
         * Trims the stored URL and keeps the trimmed value in the field.
         */
        public String getServerBaseUrl() {
            serverBaseUrl = StringUtils.trim(serverBaseUrl);
            if (serverBaseUrl.isEmpty())
                serverBaseUrl = "";
            return serverBaseUrl;
        }

        public String getServerArea() {
            serverArea = StringUtils.trim(serverArea);
            if (serverArea.isEmpty())
                serverArea = "";
            return serverArea;
        }



        public String getLastUpdatedTs() {
            return lastUpdatedTs;
        }
    }
}
