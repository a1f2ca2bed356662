/*
 * Sends account, command and sync requests to the sync server and its redirect service, and turns
 * each reply into a callback. Account calls (activation, signup, login, profile, password, status)
 * send JSON bodies through the shared MdcHttpClient singleton. Command calls (messaging
 * registration, server functions, data sync, table steps) write a binary frame with
 * DataOutputStream to the command path and read ints and gzip payloads back with DataInputStream.
 * Public methods chain private helpers through nested callbacks, where each step starts only when
 * the one before it succeeds, and most of them post their results through mWorkerCallbackHandler.
 * A data sync uploads local changes, applies the server's reply, pulls further table steps until
 * the last one, and then uploads queued media files one segment at a time.
 */
package com.belsaro.mdc.android.sync;

import android.os.Environment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belsaro.android.lib.util.GZipUtils;
import com.belsaro.android.lib.util.Partition;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppCache;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.FileToSend;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.client.MdcHttpHeader;
import com.belsaro.mdc.android.network.client.MdcHttpHeader.HeaderFormat;
import com.belsaro.mdc.android.network.client.MdcHttpRequest;
import com.belsaro.mdc.android.network.client.MdcHttpRequest.RequestHeader;
import com.belsaro.mdc.android.network.client.MdcHttpRequestCallback;
import com.belsaro.mdc.android.network.client.MdcHttpResponse;
import com.belsaro.mdc.android.network.client.MdcHttpSession;
import com.belsaro.mdc.android.network.model.RespError;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.sync.callback.SCActivationCallback;
import com.belsaro.mdc.android.sync.callback.SCCallServerScriptFunctionCallback;
import com.belsaro.mdc.android.sync.callback.SCChangePasswordCallback;
import com.belsaro.mdc.android.sync.callback.SCLoginCompleteCallback;
import com.belsaro.mdc.android.sync.callback.SCRegisterCmdCallback;
import com.belsaro.mdc.android.sync.callback.SCSignupCompleteCallback;
import com.belsaro.mdc.android.sync.callback.SCSyncDataCallback;
import com.belsaro.mdc.android.sync.callback.SCUpdateUserProfileCallback;
import com.belsaro.mdc.android.sync.callback.SCUserStatusCallback;
import com.belsaro.mdc.android.sync.model.Login;
import com.belsaro.mdc.android.sync.model.LoginExtraData;
import com.belsaro.mdc.android.sync.model.RedirectActivation;
import com.belsaro.mdc.android.sync.model.RedirectLogin;
import com.belsaro.mdc.android.sync.model.RedirectSignup;
import com.belsaro.mdc.android.sync.model.Signup;
import com.belsaro.mdc.android.sync.model.SignupExtraData;
import com.belsaro.mdc.android.sync.model.request.ReqChangePassword;
import com.belsaro.mdc.android.sync.model.request.ReqLogin;
import com.belsaro.mdc.android.sync.model.request.ReqLoginOauth;
import com.belsaro.mdc.android.sync.model.request.ReqLoginRedirect;
import com.belsaro.mdc.android.sync.model.request.ReqRedirectActivationGProducts;
import com.belsaro.mdc.android.sync.model.request.ReqRedirectActivationSmartVodafone;
import com.belsaro.mdc.android.sync.model.request.ReqRedirectActivationToken;
import com.belsaro.mdc.android.sync.model.request.ReqSignup;
import com.belsaro.mdc.android.sync.model.request.ReqSignupRedirect;
import com.belsaro.mdc.android.sync.model.request.ReqUpdateUserProfile;
import com.belsaro.mdc.android.sync.model.request.ReqUserInfo;
import com.belsaro.mdc.android.sync.model.response.RespLogin;
import com.belsaro.mdc.android.sync.model.response.RespRedirectActivation;
import com.belsaro.mdc.android.sync.model.response.RespRedirectLogin;
import com.belsaro.mdc.android.sync.model.response.RespRedirectLoginFailure;
import com.belsaro.mdc.android.sync.model.response.RespRedirectSignup;
import com.belsaro.mdc.android.sync.model.response.RespSignup;
import com.belsaro.mdc.android.sync.model.response.RespUserStatus;
import com.belsaro.mdc.android.sync.model.util.RespModelToModel;
import com.belsaro.mdc.android.util.JSonUtil;
import com.belsaro.mdc.android.util.SynchronizeUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

public abstract class SyncClient {

    /**
     * Log tag for the Logger.d lines that trace a login attempt by user name and the end of a data
     * or media sync.
     */
    private static final String TAG = "SYNC_CLIENT";

    /**
     * Each SyncClient owns one handler. Most public methods post their final outcome through it
     * instead of calling the caller inline inside the HTTP response callback. syncData also uses
     * it to run the caller's data callbacks and then waits for each one to finish.
     */
    private MHandler mWorkerCallbackHandler = new MHandler();


    /**
     * Command names that getHeader writes into the header of a binary frame. registerCmId uses
     * CMD_CM_REGISTER and callServerScriptFunction uses CMD_FUNCTION. _syncData picks
     * CMD_SYNCDATA, CMD_SYNCALLDATA or CMD_SYNCDATA_SEND_ONLY from the SyncType, and
     * _syncTabgenDataStep sends CMD_TABGEN for every table step.
     */
    private static final String CMD_CM_REGISTER = "CMD_CM_REGISTER";
    private static final String CMD_LOGIN = "CMD_LOGIN";
    private static final String CMD_SIGNUP = "CMD_SIGNUP";
    private static final String CMD_SYNCDATA = "CMD_SYNCDATA";
    private static final String CMD_SYNCALLDATA = "CMD_SYNCALLDATA";
    private static final String CMD_SYNCDATA_SEND_ONLY = "CMD_SYNCDATA_SEND_ONLY";
    private static final String CMD_FUNCTION = "CMD_FUNCTION";
    private static final String CMD_TABGEN = "CMD_TABGEN";
    private static final String CMD_UPDATE_USER_PROFILE = "CMD_UPDATE_USER_PROFILE";

    private static final boolean DEBUG_SYNC_DATA = false;

    private static final String TAG_VERBOSE_DATA = "SYNC_CLIENT_DATA";

    private static final boolean DEBUG_VERBOSE_DATA = false;

    /**
     * Result codes read from the binary sync reply. _syncData applies the download only when the
     * first code is SRV_RET_CODE_LOADDATA_OK and the second is SRV_RET_CODE_UNLOADATA_OK, while a
     * send-only sync checks only the first. The two error codes choose which failure type is
     * reported.
     */
    private static final int SRV_RET_CODE_LOADDATA_OK = 10;
    private static final int SRV_RET_CODE_UNLOADATA_OK = 20;
    private static final int SRV_RET_CODE_LOADDATA_ERROR = 11;
    private static final int SRV_RET_CODE_UNLOADDATA_ERROR = 21;
    /**
     * Table-step result codes read by _syncTabgenDataStep. OK_MORE means the caller should request
     * another step, OK_LAST marks the final step, and any other value is reported as a failure.
     */
    private static final int SRV_RET_CODE_UNLOADTGDATA_OK_LAST = 30;
    private static final int SRV_RET_CODE_UNLOADTGDATA_OK_MORE = 31;

    /**
     * registerCmId reports success only when the reply's first int is
     * SRV_RET_CODE_CMREGISTERID_OK. Any other int, this error code included, gives ERR_REGISTER.
     */
    private static final int SRV_RET_CODE_CMREGISTERID_OK = 40;
    private static final int SRV_RET_CODE_CMREGISTERID_ERROR = 41;

    private static final int SRV_RET_CODE_UPDATEUSERPROFILE_OK = 60;
    private static final int SRV_RET_CODE_UPDATEUSERPROFILE_ERROR = 61;

    private static final int SRV_RET_CODE_SIGNEDUP_OK = 50;
    private static final int SRV_RET_CODE_SIGNEDUP_ERROR = 51;

    /**
     * Paths appended to a base URL that the caller passes in. The command path receives every
     * binary frame and the media path receives multipart file segments. The others take a JSON
     * body, except user status, which is a GET with no body.
     */
    private static final String MDCSYNCSERVER_COMMAND_LOCATION = "/syncserver";
    private static final String MDCSYNCSERVER_UPATE_USER_PROFILE_LOCATION = "/syncserver/user/profile/update";
    private static final String MDCSYNCSERVER_USER_PASSWORD_CHANGE = "/syncserver/user/password/change";
    private static final String MDCSYNCSERVER_USER_STATUS = "/syncserver/user/status";
    private static final String MDCSYNCSERVER_USER_SIGNUP_LOCATION = "/syncserver/signup";
    private static final String MDCSYNCSERVER_USER_LOGIN_LOCATION = "/syncserver/login";
    private static final String MDCSYNCSERVER_USER_LOGIN_OAUTH_LOCATION = "/syncserver/login/oauth";
    private static final String MDCSYNCSERVER_MEDIA_LOCATION = "/syncservermediamps";

    /**
     * Default base of the redirect service that the signup, login and activation redirects call.
     * getRedirectBaseUrl returns it when the configured override is empty.
     */
    private static final String MDCSYNCSERVER_REDIRECT_BASEURL = "https://activation.sync-service.example";
    /** The setting "redirectbaseurl" points the app at another redirect service; empty keeps the address above. */
    private static String getRedirectBaseUrl() {
        // The value is trimmed before the check, so a setting that holds only spaces also falls
        // back to the default address.
        String url = StringUtils.trim(AppConfig.getInstance().getStringValue(AppConfig.ParamsKeys.REDIRECTBASEURL));
        return url.isEmpty() ? MDCSYNCSERVER_REDIRECT_BASEURL : url;
    }
    /**
     * Paths appended to the redirect base URL, one for each kind of redirect: signup, login,
     * activation token, and two activation routes keyed by user credentials.
     */
    private static final String MDCSYNCSERVER_REDIRECT_SIGNUP_LOCATION = "/redirect/signup";
    private static final String MDCSYNCSERVER_REDIRECT_LOGIN_LOCATION = "/redirect/login";
    private static final String MDCSYNCSERVER_REDIRECT_BY_TOKEN = "/redirect/token";
    private static final String MDCSYNCSERVER_REDIRECT_BY_SMARTVODAFONE = "/redirect/smart-vodafone";
    private static final String MDCSYNCSERVER_REDIRECT_BY_GPRODUCTS = "/redirect/g-products";

    /**
     * Constant values written in the password slot of every binary command frame, and in the
     * pwdParam and areaParam fields of every media segment. The user's password is never written
     * in these slots. Binary frames carry the area in the header from getHeader instead.
     */
    private static final String DUMMY_SINGLETON_PWD = "-";
    private static final String DUMMY_SINGLETON_AREA = "-";

    // Dimensione massima di ogni segmento di file inviato al server
    private static final int DEFAULT_READ_FILE_BUFFER_SIZE = 524288;

    /* ######################################################################## */
    /* Public methods                                                           */
    /* ######################################################################## */

    /**
     * Questa funzione ritorna true se esiste un token di sessione HTTP.
     * @return true se esiste un token di sessione, altrimenti false
     * */
    public boolean sessionTokenExists(){
        // Any exception while asking the client singleton is logged and the method returns false,
        // so callers get "no token" rather than an error.
        try {
            return MdcHttpClient.getInstance().sessionTokenExists();
        } catch (Exception e) {
            Logger.e(e);
        }
        return false;
    }


    /**
     * Effettua un controllo sulla token di attivazione inserito per verificare se il login
     * deve essere fatto su un server mdc o attraverso un provider di login.
     * I possibili riultati sono
     *      - onFailure
     *      - onLoginSuccess (nel redirect provider)
     *      - onRedirectSuccess (redirect)
     * @param activationToken  (obbligatorio)
     * @param lastLoggedServerUser (obbligatorio) se l'appLogin.loginServerUser è vuoto inviare tutti uno spazio
     * @param lastUpdatedTs (obbligatorio) se l'appLogin.lastUpdatedTs è vuoto inviare tutti zeri
     * @param callback (obbligatorio) callback
     */
    public void activationByToken(final String activationToken, String lastLoggedServerUser, final String lastUpdatedTs, final SCActivationCallback callback){

        /************ Callback chain ************/

        // Get server connection parameters (redirect)
        SCRedirectActivationCallback callbackRedirect = new SCRedirectActivationCallback() {
            // A redirect failure ends the chain here. No login is attempted, and the status and
            // message from the redirect service reach the caller through the handler.
            @Override
            public void onFailure(final String status, final String errorMsg) {
                mWorkerCallbackHandler.post(() -> callback.onFailure(status, errorMsg));
            }

            // When the redirect succeeds, onRedirectSuccess is called inline on the thread that
            // delivered the redirect reply, before the login request is queued. Only the later
            // login outcome is posted. The login is an OAuth one: it uses the server URL, provider
            // and id token from the redirect, and sends the activation token again as the
            // activation code.
            @Override
            public void onSuccess(final RedirectActivation redirectActivation) {

                // Forward redirect params to callback
                callback.onRedirectSuccess(redirectActivation);

                // Get redirect params
                String serverBaseUrl = redirectActivation.getServerUrl();
                String authProvider = redirectActivation.getAuthProvider();
                String authIdToken = redirectActivation.getAuthIdToken();

                // Do game
                _loginOauth(serverBaseUrl,
                        authProvider,
                        authIdToken,
                        lastLoggedServerUser,
                        activationToken,
                        lastUpdatedTs,
                        null,
                        new SCLoginCallback() {
                            // The LoginExtraData of a failed login is dropped, because
                            // SCActivationCallback.onFailure takes only a status and a message.
                            @Override
                            public void onFailure(final String status, final String errorMsg, final LoginExtraData loginExtraData) {
                                mWorkerCallbackHandler.post(() -> callback.onFailure(status, errorMsg));
                            }
                            @Override
                            public void onSuccess(final Login login) {
                                mWorkerCallbackHandler.post(() -> callback.onLoginSuccess(login));
                            }
                        });
            }
        };


        /************ Do the game ************/
        _redirectByToken(activationToken, callbackRedirect);
    }

    /**
     * Effettua un controllo sulle credenziali utente inserite per verificare se il login
     * deve essere fatto su un server mdc o attraverso un provider di login.
     * I possibili riultati sono
     *      - onFailure
     *      - onLoginSuccess (nel redirect provider)
     *      - onRedirectSuccess (redirect)
     * @param serverUser (obbligatorio)
     * @param serverPwd (obbligatorio)
     * @param lastLoggedServerUser (obbligatorio) se l'appLogin.loginServerUser è vuoto inviare tutti uno spazio
     * @param lastUpdatedTs (obbligatorio) se l'appLogin.lastUpdatedTs è vuoto inviare tutti zeri
     * @param callback (obbligatorio) callback
     */
    public void activationSmartVodafone(final String serverUser, String serverPwd, String lastLoggedServerUser, String lastUpdatedTs, final SCActivationCallback callback){

        /************ Callback chain ************/

        // Get server connection parameters (redirect)
        SCRedirectActivationCallback callbackRedirect = new SCRedirectActivationCallback() {
            // Same chain as activationByToken, but the redirect is asked with user and password,
            // and a password login follows on the returned server. That login sends an empty
            // activation code and no extra data.
            @Override
            public void onFailure(final String status, final String errorMsg) {
                mWorkerCallbackHandler.post(() -> callback.onFailure(status, errorMsg));
            }

            // Only the server URL is read from the redirect result on this path. As in the token
            // path, onRedirectSuccess runs inline before the login is sent.
            @Override
            public void onSuccess(final RedirectActivation redirectActivation) {

                // Forward redirect params to callback
                callback.onRedirectSuccess(redirectActivation);

                // Get redirect params
                String serverBaseUrl = redirectActivation.getServerUrl();

                // Do game
                _login(serverBaseUrl,
                        serverUser,
                        serverPwd,
                        lastLoggedServerUser,
                        "",
                        lastUpdatedTs,
                        null,
                        new SCLoginCallback() {
                            // Redirect failures and login failures reach the same onFailure. The
                            // login's extra data is discarded here as well.
                            @Override
                            public void onFailure(final String status, final String errorMsg, final LoginExtraData loginExtraData) {
                                mWorkerCallbackHandler.post(() -> callback.onFailure(status, errorMsg));
                            }
                            @Override
                            public void onSuccess(final Login login) {
                                mWorkerCallbackHandler.post(() -> callback.onLoginSuccess(login));
                            }
                        });
            }
        };


        /************ Do the game ************/
        _redirectSmartVodafone(serverUser, serverPwd, callbackRedirect);
    }

    /**
     * Effettua un controllo sulle credenziali utente inserite per verificare se il login
     * deve essere fatto su un server mdc G-Products.
     * I possibili riultati sono
     *      - onFailure
     *      - onLoginSuccess (nel redirect provider)
     *      - onRedirectSuccess (redirect)
     * @param serverUser (obbligatorio)
     * @param serverPwd (obbligatorio)
     * @param lastLoggedServerUser (obbligatorio) se l'appLogin.loginServerUser è vuoto inviare tutti uno spazio
     * @param lastUpdatedTs (obbligatorio) se l'appLogin.lastUpdatedTs è vuoto inviare tutti zeri
     * @param callback (obbligatorio) callback
     */
    public void activationGProducts(final String serverUser, final String serverPwd, String lastLoggedServerUser, String lastUpdatedTs, final SCActivationCallback callback){

        /************ Callback chain ************/

        // Get server connection parameters (redirect)
        SCRedirectActivationCallback callbackRedirect = new SCRedirectActivationCallback() {
            // The redirect is asked with the user name alone. The password is used only by the
            // login that follows on the returned server.
            @Override
            public void onFailure(final String status, final String errorMsg) {
                mWorkerCallbackHandler.post(() -> callback.onFailure(status, errorMsg));
            }

            // onRedirectSuccess runs inline before the login starts. The login then uses the
            // redirect's server URL and an empty activation code.
            @Override
            public void onSuccess(final RedirectActivation redirectActivation) {

                // Forward redirect params to callback
                callback.onRedirectSuccess(redirectActivation);

                // Get redirect params
                String serverBaseUrl = redirectActivation.getServerUrl();

                // Do game
                _login(serverBaseUrl,
                        serverUser,
                        serverPwd,
                        lastLoggedServerUser,
                        "",
                        lastUpdatedTs,
                        null,
                        new SCLoginCallback() {
                            @Override
                            public void onFailure(final String status, final String errorMsg, final LoginExtraData loginExtraData) {
                                mWorkerCallbackHandler.post(() -> callback.onFailure(status, errorMsg));
                            }
                            @Override
                            public void onSuccess(final Login login) {
                                mWorkerCallbackHandler.post(() -> callback.onLoginSuccess(login));
                            }
                        });
            }
        };


        /************ Do the game ************/
        _redirectGProducts(serverUser, callbackRedirect);
    }

    /**
     * Effettua la registrazione dell'id di messaggistica inviando username e registerId al server
     * @param serverBaseUrl
     * @param serverArea
     * @param serverUser
     * @param appRegisterId
     * @param callback callback
     */
    public void registerCmId(String serverBaseUrl, String serverArea, String serverUser, String appRegisterId, final SCRegisterCmdCallback callback){

        /************ Do the game ************/

        // Send registerCM command to the server
        final String MDCSYNCSERVER_LOCATION = serverBaseUrl + MDCSYNCSERVER_COMMAND_LOCATION;
        try {

            MdcHttpClient httpSyncClient = MdcHttpClient.getInstance();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            // Frame layout: the CMD_CM_REGISTER header with the area, the user, the fixed
            // password, and the registration id. writeUTF stores each string as a two-byte length
            // followed by modified UTF-8. A string whose encoding exceeds 65535 bytes makes
            // writeUTF throw, which ends in the outer catch as GENERAL.
            dos.writeUTF(getHeader(CMD_CM_REGISTER, serverArea));
            dos.writeUTF(serverUser);
            dos.writeUTF(DUMMY_SINGLETON_PWD);
            dos.writeUTF(appRegisterId);

            // toByteArray hands over a copy of the frame bytes, and the body is sent as raw bytes
            // with no media type, unlike the JSON calls that pass MEDIA_TYPE_JSON.
            RequestBody reqBody = RequestBody.create(bos.toByteArray());
            Request req = new Request.Builder()
                    .url(MDCSYNCSERVER_LOCATION)
                    .post(reqBody)
                    .build();

            // Header sets used in this class: calls made inside a session (commands, profile,
            // status, media) use BEARER_AND_MDC, password change, signup and both logins use
            // APIKEY_AND_MDC, and every redirect call uses APIKEY alone.
            final MdcHttpRequest mdcHttpReq = new MdcHttpRequest(serverBaseUrl, req, RequestHeader.BEARER_AND_MDC);

            httpSyncClient.asyncExecute(mdcHttpReq, new MdcHttpRequestCallback() {
                @Override
                public void onFailure(IOException e) {
                    // The frame was already copied into the request body, so closing the stream
                    // here only releases the wrapper. It is closed on both the failure and the
                    // response path.
                    silentClose(dos);
                    mWorkerCallbackHandler.post(() -> callback.onFailure("CONNECTION"));
                }

                @Override
                public void onResponse(MdcHttpResponse response) {
                    silentClose(dos);
                    if (response.isOk()) {
                        DataInputStream dis = null;
                        try {
                            dis = new DataInputStream(response.getBodyAsInputStream());
                            // Only the first int of the body is read. A body shorter than four
                            // bytes makes readInt throw EOFException, which is reported as
                            // GENERAL.
                            int resultCode = dis.readInt();
                            silentClose(dis);
                            if ( resultCode == SRV_RET_CODE_CMREGISTERID_OK ) {
                                mWorkerCallbackHandler.post(() -> callback.onSuccess());
                            } else {
                                mWorkerCallbackHandler.post(() -> callback.onFailure(SCRegisterCmdCallback.ERR_REGISTER) );
                            }
                        } catch (Exception e) {
                            silentClose(dis);
                            mWorkerCallbackHandler.post(() -> callback.onFailure("GENERAL"));
                        }
                    } else {
                        // A reply that fails isOk gives GENERAL, not CONNECTION. CONNECTION is
                        // used only when the transport itself fails in onFailure.
                        mWorkerCallbackHandler.post(() -> callback.onFailure("GENERAL"));
                    }
                    // The response is closed after either branch, once the result has been queued
                    // on the handler.
                    silentClose(response);
                }
            });

        } catch (Exception e) {
            // Errors while building the frame or queueing the request are posted too, so every
            // outcome of registerCmId reaches the caller through the handler.
            mWorkerCallbackHandler.post(() -> callback.onFailure("GENERAL"));
        }
    }

    /**
     * Esegue il signup a MDC
     *
     * Step 1 - Redirect signup (ottenere i parametri per parlare con il server in chiaro)
     * Step 2 - Signup (registrare il segnup a MDC usando i parametri ottenuti da "redirect")
     * Step 3 - Login (effettuare il login sul server in chiaro usando i parametri ottenuti da "redirect")
     *
     * I possibili riultati sono
     *      - onFailure
     *      - onSuccess (completato il signup ed eventualmente la login)
     *
     * @param serverUserEmail (obbligatorio)
     * @param serverPwd (obbligatorio)
     * @param serverArea (obbligatorio)
     * @param lastLoggedServerUser (obbligatorio) se l'appLogin.loginServerUser è vuoto inviare tutti uno spazio
     * @param serverUserName (obbligatorio)
     * @param serverUserSurname (obbligatorio)
     * @param userb64Image (facoltativo)
     * @param lastUpdatedTs (obbligatorio) se l'appLogin.lastUpdatedTs è vuoto inviare tutti zeri
     * @param callback (obbligatorio) callback
     */
    public void signup(final String serverUserEmail,
                       String serverPwd,
                       String serverArea,
                       String lastLoggedServerUser,
                       String serverUserName,
                       String serverUserSurname,
                       String userb64Image,
                       String lastUpdatedTs,
                       final SCSignupCompleteCallback callback) {

        /************ Callback chain ************/

        // Get redirect parameters (redirect)
        SCRedirectSignupCallback callbackRedirect = new SCRedirectSignupCallback() {
            // A signup redirect failure stops everything before any account request is sent. The
            // third argument is null because no SignupExtraData exists at this point.
            @Override
            void onFailure(final String status, final String errorMsg) {
                mWorkerCallbackHandler.post(() -> callback.onFailure(status, errorMsg, null));
            }

            // The signup and the login after it both use the base URL chosen here, so they reach
            // the same server.
            @Override
            void onSuccess(final RedirectSignup redirectSignup) {

                // Get server url
                String serverBaseUrl;
                // A blank server URL keeps the sync server the device was activated for.
                if (StringUtils.trim(redirectSignup.getServerUrl()).isEmpty()) {
                    serverBaseUrl = AppLogin.getInstance().getConnectionParams().getServerBaseUrl();
                } else {
                    serverBaseUrl = redirectSignup.getServerUrl();
                }
                // The caller saves the server the signup went to as the connection's server
                final RedirectSignup usedRedirectSignup = new RedirectSignup(serverBaseUrl, redirectSignup.getServerArea());

                // Do game
                _signup(serverBaseUrl,
                        serverUserEmail,
                        serverPwd,
                        serverUserName,
                        serverUserSurname,
                        userb64Image,
                        new SCSignupCallback() {
                            // A 401 signup failure carries SignupExtraData, which is passed to the
                            // caller unchanged. Other failures pass null.
                            @Override
                            void onFailure(final String status, final String errorMsg, final SignupExtraData signupExtraData) {
                                mWorkerCallbackHandler.post(() -> callback.onFailure(status, errorMsg, signupExtraData));
                            }
                            // When the server reports that a verification code was sent, onSuccess
                            // arrives with a null Login and no login request is made. Otherwise
                            // the new user is logged in at once with an empty activation code and
                            // no extra data.
                            @Override
                            void onSuccess(final Signup signup) {

                                // In caso di signup user verification non è necessario eseguire la login
                                if (!signup.isVerificationCodeSent()) {

                                    // Do game
                                    _login(serverBaseUrl,
                                            serverUserEmail,
                                            serverPwd,
                                            lastLoggedServerUser,
                                            "",
                                            lastUpdatedTs,
                                            null,
                                            new SCLoginCallback() {
                                                // A login failure after a successful signup is still
                                                // reported through onFailure, with null extra data,
                                                // even though the signup request itself succeeded.
                                                @Override
                                                void onFailure(final String status, final String errorMsg, final LoginExtraData loginExtraData) {
                                                    mWorkerCallbackHandler.post(() -> callback.onFailure(status, errorMsg, null));
                                                }
                                                @Override
                                                void onSuccess(final Login login) {
                                                    mWorkerCallbackHandler.post(() -> callback.onSuccess(usedRedirectSignup, signup, login));
                                                }
                                            });
                                } else {
                                    mWorkerCallbackHandler.post(() -> callback.onSuccess(usedRedirectSignup, signup, null));
                                }
                            }
                        });
            }
        };


        /************ Do the game ************/
        _redirectSignup(serverUserEmail, serverArea, callbackRedirect);
    }


    /**
     * Effettua la login a MDC
     * <p>
     * I possibili riultati sono
     *      - onFailure
     *      - onSuccess (login completata)
     * @param serverBaseUrl (obbligatorio)
     * @param serverUser (obbligatorio)
     * @param serverPwd (obbligatorio)
     * @param lastLoggedServerUser (obbligatorio) se l'appLogin.loginServerUser è vuoto inviare tutti uno spazio
     * @param activationCode (facoltativo)
     * @param lastUpdatedTs (obbligatorio) se l'appLogin.lastUpdatedTs è vuoto inviare tutti zeri
     * @param callback (obbligatorio) callback
     */
    public void login(String serverBaseUrl,
                      String serverUser,
                      String serverPwd,
                      String lastLoggedServerUser,
                      String activationCode,
                      String lastUpdatedTs,
                      SCLoginCompleteCallback callback) {
        // Direct login with no redirect step. Extra data is not sent, and onSuccess passes a null
        // redirect because none was made.
        _login(serverBaseUrl, serverUser, serverPwd, lastLoggedServerUser, activationCode, lastUpdatedTs, null, new SCLoginCallback() {
            @Override
            void onFailure(final String status, final String errorMsg, final LoginExtraData loginExtraData) {
                mWorkerCallbackHandler.post(() -> callback.onFailure(status, errorMsg, loginExtraData));
            }
            @Override
            void onSuccess(final Login login) {
                mWorkerCallbackHandler.post(() -> callback.onSuccess(null, login));
            }
        });
    }


    /**
     * Effettua la login a MDC
     *
     * Step 1 - Redirect (ottenere i parametri per parlare con il server in chiaro)
     * Step 2 - Login (effettuare la login sul server in chiaro usando i parametri ottenuti da "redirect")
     *
     * I possibili riultati sono
     *      - onFailure
     *      - onSuccess (login completata)
     *
     * @param serverUser (obbligatorio)
     * @param serverPwd (obbligatorio)
     * @param serverArea (obbligatorio)
     * @param lastLoggedServerUser (obbligatorio) se l'appLogin.loginServerUser è vuoto inviare tutti uno spazio
     * @param activationCode (facoltativo) se l'appLogin.activationCode è vuoto inviare tutti uno spazio
     * @param lastUpdatedTs (obbligatorio) se l'appLogin.lastUpdatedTs è vuoto inviare tutti zeri
     * @param callback (obbligatorio) callback
     */
    public void loginWithRedirect(String serverUser,
                                  String serverPwd,
                                  String serverArea,
                                  String lastLoggedServerUser,
                                  String activationCode,
                                  String lastUpdatedTs,
                                  SCLoginCompleteCallback callback) {
        // App Token ripreso dalla sessione
        String appToken = "";
        // The current session's app token is sent in the redirect request. When there is no
        // session it is an empty string. The same value is kept in finalAppToken for the
        // RedirectLogin built after a fallback login.
        MdcHttpSession currentSession = MdcHttpClient.getInstance().getCurrentSession();
        if (currentSession != null) {
            appToken = currentSession.getAppToken();
        }
        final String finalAppToken = appToken;

        // Do the game
        _redirectLogin(serverUser, serverArea, "", appToken, null, new SCRedirectLoginCallback() {
            // On a redirect hit, the password login goes to the trimmed server URL from the
            // redirect, and that same RedirectLogin is handed back together with the Login.
            @Override
            void onSuccess(final RedirectLogin redirectLogin) {

                // Get server url
                String serverBaseUrl = StringUtils.trim(redirectLogin.getServerUrl());
                // Do game
                _login(serverBaseUrl, serverUser, serverPwd, lastLoggedServerUser, activationCode, lastUpdatedTs, null, new SCLoginCallback() {
                    @Override
                    void onFailure(final String status, final String errorMsg, final LoginExtraData loginExtraData) {
                        mWorkerCallbackHandler.post(() -> callback.onFailure(status, errorMsg, loginExtraData));
                    }
                    
                    @Override
                    void onSuccess(Login login) {
                        mWorkerCallbackHandler.post(() -> callback.onSuccess(redirectLogin, login));
                    }
                });
            }

            // Only the two statuses tested below lead to a fallback login. Every other redirect
            // failure is posted to the caller with its status and message and null extra data.
            @Override
            void onFailure(final RespRedirectLoginFailure redirectLoginFailure) {

                // Gestisce l'errore REDIRECT_USER_NOT_FOUND (cioè nessun utente trovato nelle tabelle del mas, per cui è possibile effettuare la login MDC)
                if (redirectLoginFailure.getStatus().equals("REDIRECT_PROVIDER_NOT_SUPPORTED") ||
                        redirectLoginFailure.getStatus().equals("REDIRECT_USER_NOT_FOUND")) {

                    // Do game (on the sync server the device was activated for)
                    final String ownServerUrl = AppLogin.getInstance().getConnectionParams().getServerBaseUrl();
                    _login(ownServerUrl, serverUser, serverPwd, lastLoggedServerUser, activationCode, lastUpdatedTs, null, new SCLoginCallback() {
                        @Override
                        void onFailure(final String status, final String errorMsg, final LoginExtraData loginExtraData) {
                            mWorkerCallbackHandler.post(() -> callback.onFailure(status, errorMsg, loginExtraData));
                        }
                        @Override
                        void onSuccess(Login login) {
                            // After a fallback login, a RedirectLogin with the device's sync
                            // server, the requested area and the session app token is built, so
                            // the caller always gets a non-null redirect on success.
                            RedirectLogin redirectLoginEmpty = new RedirectLogin(ownServerUrl, serverArea, finalAppToken);
                            mWorkerCallbackHandler.post(() -> callback.onSuccess(redirectLoginEmpty, login));
                        }
                    });

                } else {
                    mWorkerCallbackHandler.post(() -> callback.onFailure(redirectLoginFailure.getStatus(), redirectLoginFailure.getMessage(), null));
                }
            }
        });
    }


    /**
     * Effettua la login a MDC
     *
     * Step 1 - Redirect (ottenere i parametri per parlare con il server in chiaro)
     * Step 2 - Login (effettuare la login sul server in chiaro usando i parametri ottenuti da "redirect")
     *
     * I possibili riultati sono
     *      - onFailure
     *      - onSuccess (login completata)
     *
     *
     * @param serverUser (obbligatorio)
     * @param serverArea (obbligatorio)
     * @param authProvider (obbligatorio)
     * @param authIdToken (obbligatorio)
     * @param lastLoggedServerUser (obbligatorio) se l'appLogin.loginServerUser è vuoto inviare tutti uno spazio
     * @param activationCode (facoltativo) se l'appLogin.activationCode è vuoto inviare tutti uno spazio
     * @param lastUpdatedTs (obbligatorio) se l'appLogin.lastUpdatedTs è vuoto inviare tutti zeri
     * @param extraData (facoltativo)
     * @param callback (obbligatorio) callback
     */
    public void loginOauthWithRedirect(String serverUser,
                                       String serverArea,
                                       String authProvider,
                                       String authIdToken,
                                       String lastLoggedServerUser,
                                       String activationCode,
                                       String lastUpdatedTs,
                                       HashMap<String, String> extraData,
                                       SCLoginCompleteCallback callback) {
        // App Token ripreso dalla sessione
        String appToken = "";
        // Same app-token lookup as loginWithRedirect. An empty string is sent when no session
        // exists.
        MdcHttpSession currentSession = MdcHttpClient.getInstance().getCurrentSession();
        if (currentSession != null) {
            appToken = currentSession.getAppToken();
        }
        final String finalAppToken = appToken;

        // Do the game
        _redirectLogin(serverUser, serverArea, authProvider, appToken, extraData, new SCRedirectLoginCallback() {
            // On a redirect hit, the OAuth provider and id token go to the returned server,
            // together with the same extraData that the redirect received. No password is sent.
            @Override
            void onSuccess(final RedirectLogin redirectLogin) {

                // Get server url
                String serverBaseUrl = StringUtils.trim(redirectLogin.getServerUrl());
                // Do game
                _loginOauth(serverBaseUrl, authProvider, authIdToken, lastLoggedServerUser, activationCode, lastUpdatedTs, extraData, new SCLoginCallback() {
                    @Override
                    void onFailure(final String status, final String errorMsg, final LoginExtraData loginExtraData) {
                        mWorkerCallbackHandler.post(() -> callback.onFailure(status, errorMsg, loginExtraData));
                    }
                    @Override
                    void onSuccess(Login login) {
                        mWorkerCallbackHandler.post(() -> callback.onSuccess(redirectLogin, login));
                    }
                });
            }

            @Override
            void onFailure(final RespRedirectLoginFailure redirectLoginFailure) {

                // Con extraData i parametri di connessione vengono ripresi dalla risposta di redirect
                String redirectServerBaseUrl = AppLogin.getInstance().getConnectionParams().getServerBaseUrl();
                String redirectServerArea = serverArea;
                // Without extraData, the fallback login uses the device's own sync server and the
                // requested area.
                if (extraData != null) {
                    // When extraData was given, a non-empty sync URL or area from the failure
                    // replaces the default one field at a time. For example, an empty syncUrl with
                    // syncArea set keeps the device's server and switches only the area.
                    String syncUrl = redirectLoginFailure.getSyncUrl();
                    String syncArea = redirectLoginFailure.getSyncArea();
                    if (!syncUrl.isEmpty()) {
                        redirectServerBaseUrl = syncUrl;
                    }
                    if (!syncArea.isEmpty()) {
                        redirectServerArea = syncArea;
                    }
                    // The chosen pair is saved into AppLogin before the fallback login starts, so
                    // it stays saved even when that login then fails or the failure status leads
                    // to no login at all.
                    AppLogin.getInstance().setConnectionParams(redirectServerBaseUrl, redirectServerArea);
                }
                final String finalServerBaseUrl = redirectServerBaseUrl;
                final String finalServerArea = redirectServerArea;

                // Gestisce l'errore REDIRECT_USER_NOT_FOUND (cioè nessun utente trovato nelle tabelle del mas, per cui è possibile effettuare la login MDC)
                if (redirectLoginFailure.getStatus().equals("REDIRECT_PROVIDER_NOT_SUPPORTED") ||
                        redirectLoginFailure.getStatus().equals("REDIRECT_USER_NOT_FOUND")) {

                    // Do game
                    _loginOauth(finalServerBaseUrl, authProvider, authIdToken, lastLoggedServerUser, activationCode, lastUpdatedTs, extraData, new SCLoginCallback() {
                        @Override
                        void onFailure(final String status, final String errorMsg, final LoginExtraData loginExtraData) {
                            mWorkerCallbackHandler.post(() -> callback.onFailure(status, errorMsg, loginExtraData));
                        }
                        @Override
                        void onSuccess(Login login) {
                            // The RedirectLogin built after a fallback login reports the URL and
                            // area actually used, after any override taken from the failure data.
                            RedirectLogin redirectLoginEmpty = new RedirectLogin(finalServerBaseUrl, finalServerArea, finalAppToken);
                            mWorkerCallbackHandler.post(() -> callback.onSuccess(redirectLoginEmpty, login));
                        }
                    });
                } else {
                    mWorkerCallbackHandler.post(() -> callback.onFailure(redirectLoginFailure.getStatus(), redirectLoginFailure.getMessage(), null));
                }
            }
        });
    }


    /**
     * Effettua il sync a MDC
     *
     * I possibili riultati sono
     *      - onFailure
     *      - onSuccess
     *
     *
     * @param serverBaseUrl (obbligatorio)
     * @param serverArea (obbligatorio)
     * @param serverUser (obbligatorio)
     * @param deviceId (obbligatorio)
     * @param syncType (obbligatorio) (SyncType.SYNC_DATA, SyncType.SYNC_DATA_ALL, SyncType.SYNC_DATA_SEND_DATA_ONLY, SyncType.SYNC_DATA_SEND_MEDIA_ONLY)
     * @param lastSyncDone (obbligatorio)
     * @param callback (obbligatorio) callback
     */
    public void syncData(String serverBaseUrl, String serverArea, String serverUser, String deviceId, SyncType syncType, boolean lastSyncDone, final SCSyncDataCallback callback){
        // Each data callback below is relayed to the caller's callback through the handler. The
        // sync thread then blocks on SynchronizeUtil until the caller's method has returned and
        // released it. Because of this, a relayed call such as onDbInsertOrUpdate returns to the
        // sync code only after the caller's work for that batch has finished.
        _syncData(serverBaseUrl, serverArea, serverUser, deviceId, syncType, lastSyncDone, new SCSyncDataCallback() {
            @Override
            public String onGetData() {
                // onGetData has to return a value, so the posted task appends the caller's string
                // to a builder and the waiting thread reads the builder after release. If the
                // caller returns "abc", this method returns "abc". StringBuilder.append writes the
                // four characters null for a null string.
                StringBuilder getDataStrBuilder = new StringBuilder();
                SynchronizeUtil synchronize = new SynchronizeUtil();
                mWorkerCallbackHandler.post(() -> {
                    getDataStrBuilder.append( callback.onGetData() );
                    synchronize.release();
                });
                synchronize.await();
                return getDataStrBuilder.toString();
            }

            @Override
            public void onDbClear() {
                SynchronizeUtil synchronizeUtil = new SynchronizeUtil();
                mWorkerCallbackHandler.post(() -> {
                    callback.onDbClear();
                    synchronizeUtil.release();
                });
                synchronizeUtil.await();
            }

            @Override
            public void onDbInsertOrUpdate(String tabName, ArrayList<DataValues> recs) {
                SynchronizeUtil synchronizeUtil = new SynchronizeUtil();
                mWorkerCallbackHandler.post(() -> {
                    callback.onDbInsertOrUpdate(tabName, recs);
                    synchronizeUtil.release();
                });
                synchronizeUtil.await();
            }

            @Override
            public void onDbDelete(String tabName, ArrayList<DataValues> recs) {
                SynchronizeUtil synchronizeUtil = new SynchronizeUtil();
                mWorkerCallbackHandler.post(() -> {
                    callback.onDbDelete(tabName, recs);
                    synchronizeUtil.release();
                });
                synchronizeUtil.await();
            }

            // The two final outcomes are only posted, without waiting, because nothing in the sync
            // runs after them.
            @Override
            public void onFailure(final String errMsgTypeOrEmpty, final String errMsgOrEmpty) {
                mWorkerCallbackHandler.post(() -> callback.onFailure(errMsgTypeOrEmpty, errMsgOrEmpty));
            }

            @Override
            public void onSuccess(boolean requiredToUpdateApp, boolean deleteAll, String appDownloadUrl, Set<String> listOfTableReceived, int mediaSent) {
                mWorkerCallbackHandler.post(() -> callback.onSuccess(requiredToUpdateApp, deleteAll, appDownloadUrl, listOfTableReceived, mediaSent));
            }
        });
    }


    /**
     * Effettua l'aggiornamento del profilo utente
     *
     * I possibili riultati sono
     *      - onFailure
     *      - onSuccess
     *
     * @param userName (obbligatorio)
     * @param userSurname (obbligatorio)
     * @param userb64Image (facoltativo)
     * @param extraJsonData (facoltativo)
     * @param callback (obbligatorio) callback
     */
    public void updateUserProfile(String serverBaseUrl,
                                  String userName,
                                  String userSurname,
                                  String userb64Image,
                                  String extraJsonData,
                                  SCUpdateUserProfileCallback callback){

        /************ Do the game ************/
        final String MDCSYNCSERVER_LOCATION = serverBaseUrl + MDCSYNCSERVER_UPATE_USER_PROFILE_LOCATION;

        try {
            MdcHttpClient httpSyncClient = MdcHttpClient.getInstance();

            // The name, surname, optional image and optional extra JSON go together in a single
            // JSON body.
            final ReqUpdateUserProfile reqUpdateUserProfile = new ReqUpdateUserProfile(userName, userSurname, userb64Image, extraJsonData);


            RequestBody reqBody = RequestBody.create(reqUpdateUserProfile.toJson(), MdcHttpClient.MEDIA_TYPE_JSON);
            Request req = new Request.Builder()
                    .url(MDCSYNCSERVER_LOCATION)
                    .post(reqBody)
                    .build();

            final MdcHttpRequest mdcHttpRequest = new MdcHttpRequest(serverBaseUrl, req, RequestHeader.BEARER_AND_MDC);


            httpSyncClient.asyncExecute(mdcHttpRequest, new MdcHttpRequestCallback() {
                @Override
                public void onFailure(IOException e) {
                    mWorkerCallbackHandler.post(() -> callback.onFailure("CONNECTION"));
                }

                @Override
                public void onResponse(MdcHttpResponse response) {

                    response.getBodyAsString();

                    // Any reply that passes isOk counts as success, and its body is not parsed.
                    // Every other reply gives ERR_UPDATE_USER_PROFILE, with no detail from the
                    // server.
                    if (response.isOk()) {
                        mWorkerCallbackHandler.post(() -> callback.onSuccess());
                    } else {
                        mWorkerCallbackHandler.post(() -> callback.onFailure("ERR_UPDATE_USER_PROFILE"));
                    }
                    silentClose(response);
                }
            });



        } catch (Exception e) {
            // Errors while setting up the request are posted like every other outcome and are also
            // logged.
            mWorkerCallbackHandler.post(() -> callback.onFailure("GENERAL"));
            Logger.e(e);
        }
    }


    /**
     * Invoca una funzione sul server in un thread separato e ne attende la risposta.
     * La callback viene invocata nel thread separato, per cui nei metodi della callback
     * occorre prestare attenzione a non usare le funzionalità relative alla UI.
     * @param serverBaseUrl
     * @param serverArea
     * @param serverUser
     * @param functionName
     * @param functionJsonArgs
     * @param callback
     */
    public void callServerScriptFunctionAsync(final String serverBaseUrl,
                                              final String serverArea,
                                              final String serverUser,
                                              final String functionName,
                                              final String functionJsonArgs,
                                              final SCCallServerScriptFunctionCallback callback){

        // Starts a new plain thread for every call. Since callServerScriptFunction calls its
        // callback inline, the callbacks run on that new thread.
        new Thread() {
            @Override
            public void run() {
                callServerScriptFunction(serverBaseUrl, serverArea, serverUser, functionName, functionJsonArgs, callback);
            }
        }.start();
    }

    /**
     * Invoca una funzione sul server e ne attende la risposta.
     * La callback viene invocata nello stesso thread della chiamata.
     * @param serverBaseUrl
     * @param serverArea
     * @param serverUser
     * @param functionName
     * @param functionJsonArgs
     * @param callback
     */
    public void callServerScriptFunction(String serverBaseUrl, String serverArea, String serverUser, String functionName, String functionJsonArgs, final SCCallServerScriptFunctionCallback callback){
        // dis and dos are declared outside the try so that the closes at the end run on every
        // path. silentClose makes a second close of either stream harmless.
        final String MDCSYNCSERVER_LOCATION = serverBaseUrl + MDCSYNCSERVER_COMMAND_LOCATION;

        DataInputStream dis = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);

        try {

            MdcHttpClient httpSyncClient = MdcHttpClient.getInstance();

            // Frame layout: the CMD_FUNCTION header with the area, the user, the fixed password,
            // the function name and the JSON arguments, each as a UTF field. Arguments whose
            // encoding exceeds 65535 bytes make writeUTF throw, and the call then ends with
            // GENERAL.
            dos.writeUTF(getHeader(CMD_FUNCTION, serverArea));
            dos.writeUTF(serverUser);
            dos.writeUTF(DUMMY_SINGLETON_PWD);
            dos.writeUTF(functionName);
            dos.writeUTF(functionJsonArgs);

            RequestBody reqBody = RequestBody.create(bos.toByteArray());
            Request req = new Request.Builder()
                    .url(MDCSYNCSERVER_LOCATION)
                    .post(reqBody)
                    .build();

            final MdcHttpRequest mdcHttpReq = new MdcHttpRequest(serverBaseUrl, req, RequestHeader.BEARER_AND_MDC);

            // execute blocks until the reply arrives, so the reply is read on this same thread
            // right after it returns.
            final MdcHttpResponse response = httpSyncClient.execute(mdcHttpReq);
            silentClose(dos);

            if (response.isOk()) {

                try {
                    dis = new DataInputStream(response.getBodyAsInputStream());
                    // Reply layout: one int that is skipped, the function's return code, and then
                    // a byte count followed by that many gzip bytes. The return code goes to
                    // onSuccess unchanged. onFailure is used only when the request or the reading
                    // of the reply fails.
                    dis.readInt();
                    final int errFunctionRetCode = dis.readInt();
                    int uncompressedSize = dis.readInt();
                    String functionJsonResult = null;
                    // A count of zero or less means there is no payload, and the result is an
                    // empty string. Otherwise exactly that many bytes are read, and readFully
                    // throws if the body ends early. The bytes are then gunzipped and decoded with
                    // the platform's default charset.
                    if (uncompressedSize > 0) {
                        // Leggo i dati compressi ritornati
                        byte[] functionResult = new byte[uncompressedSize];
                        IOUtils.readFully(dis, functionResult);
                        functionJsonResult = new String(GZipUtils.uncompress(functionResult));
                    } else {
                        functionJsonResult = "";
                    }

                    silentClose(dis);
                    callback.onSuccess(errFunctionRetCode, functionJsonResult);
                } catch (Exception e) {
                    silentClose(dis);
                    callback.onFailure("GENERAL");
                }
            } else {
                // A reply that fails isOk gives GENERAL, and its body is not inspected.
                callback.onFailure("GENERAL");
            }
            silentClose(response);

        } catch (Exception e) {
            callback.onFailure("GENERAL");
        }
        silentClose(dos);
        silentClose(dis);
    }



    /**
     * Effettua il rinnovo della password
     *
     * I possibili riultati sono
     *      - onFailure
     *      - onSuccess
     *
     * @param serverBaseUrl (obbligatorio)
     * @param serverUser (obbligatorio)
     * @param oldPwd (obbligatorio)
     * @param newPwd (obbligatorio)
     * @param callback (obbligatorio) callback
     */
    public void changePassword(String serverBaseUrl, String serverUser, String oldPwd, String newPwd, final SCChangePasswordCallback callback){
        final String MDCSYNCSERVER_LOCATION = serverBaseUrl + MDCSYNCSERVER_USER_PASSWORD_CHANGE;
        try {
            MdcHttpClient httpSyncClient = MdcHttpClient.getInstance();

            // The user name with the old and new passwords goes in a JSON body. This call is sent
            // with the API-key header set, not the bearer one.
            RequestBody reqBody = RequestBody.create(new ReqChangePassword(serverUser, oldPwd, newPwd).toJson(), MdcHttpClient.MEDIA_TYPE_JSON);
            Request req = new Request.Builder()
                    .url(MDCSYNCSERVER_LOCATION)
                    .post(reqBody)
                    .build();

            final MdcHttpRequest mdcHttpRequest = new MdcHttpRequest(serverBaseUrl, req, RequestHeader.APIKEY_AND_MDC);


            httpSyncClient.asyncExecute(mdcHttpRequest, new MdcHttpRequestCallback() {
                @Override
                public void onFailure(IOException e) {
                    mWorkerCallbackHandler.post(() -> callback.onFailure("CONNECTION", ""));
                }

                @Override
                public void onResponse(MdcHttpResponse response) {

                    String responseBody = response.getBodyAsString();

                    // Only a reply for which is(204) holds counts as success, so a reply with any
                    // other status is read as a RespError. When fromJson returns null, the caller
                    // gets GENERAL with an empty message.
                    if (response.is(204)) {
                        mWorkerCallbackHandler.post(() -> callback.onSuccess());
                    } else {
                        RespError respError = RespError.fromJson(responseBody, RespError.class);
                        if (respError != null) {
                            mWorkerCallbackHandler.post(() -> callback.onFailure(respError.getStatus(), respError.getMessage()));
                        } else {
                            mWorkerCallbackHandler.post(() -> callback.onFailure("GENERAL", ""));
                        }
                    }
                    silentClose(response);
                }
            });

        } catch (Exception e) {
            callback.onFailure("GENERAL", "");
            Logger.e(e);
        }
    }

    /**
     * Recupera lo stato dell'utente
     *
     * I possibili riultati sono
     *      - onFailure
     *      - onSuccess
     *
     * @param serverBaseUrl (obbligatorio)
     * @param callback (obbligatorio) callback
     */
    public void getUserStatus(String serverBaseUrl, final SCUserStatusCallback callback){
        final String MDCSYNCSERVER_LOCATION = serverBaseUrl + MDCSYNCSERVER_USER_STATUS;
        try {
            MdcHttpClient httpSyncClient = MdcHttpClient.getInstance();

            // A GET with no body. No user is named in the request; only the bearer header set goes
            // with it.
            Request req = new Request.Builder()
                    .url(MDCSYNCSERVER_LOCATION)
                    .get()
                    .build();

            final MdcHttpRequest mdcHttpReq = new MdcHttpRequest(serverBaseUrl, req, RequestHeader.BEARER_AND_MDC);

            httpSyncClient.asyncExecute(mdcHttpReq, new MdcHttpRequestCallback() {
                @Override
                public void onFailure(IOException e) {
                    mWorkerCallbackHandler.post(() -> callback.onFailure("CONNECTION", ""));
                }

                @Override
                public void onResponse(MdcHttpResponse response) {

                    String responseBody = response.getBodyAsString();

                    if (response.isOk()) {
                        // An OK body is parsed into RespUserStatus and converted by
                        // RespModelToModel before posting. Other replies are read as a RespError,
                        // as in changePassword.
                        RespUserStatus respUserStatus = RespUserStatus.fromJson(responseBody, RespUserStatus.class);
                        mWorkerCallbackHandler.post(() -> callback.onSuccess( RespModelToModel.getUserStatus(respUserStatus )));
                    } else {
                        RespError respError = RespError.fromJson(responseBody, RespError.class);
                        if (respError != null) {
                            mWorkerCallbackHandler.post(() -> callback.onFailure(respError.getStatus(), respError.getMessage()));
                        } else {
                            mWorkerCallbackHandler.post(() -> callback.onFailure("GENERAL", ""));
                        }
                    }
                    silentClose(response);
                }
            });

        } catch (Exception e) {
            callback.onFailure("GENERAL", "");
            Logger.e(e);
        }
    }


    /* ######################################################################## */
    /* Public enum                                                          */
    /* ######################################################################## */
    public enum SyncType {
        /**
         * Each constant carries an int code, from 0 for SYNC_DATA up to 5 for
         * SYNC_DATA_GET_DATA_ONLY. valueOf(int) maps a code back to its constant.
         */
        SYNC_DATA(0),
        SYNC_DATA_ALL (1),
        SYNC_DATA_SEND_DATA_ONLY (2),
        SYNC_DATA_SEND_MEDIA_ONLY (3),
        SYNC_DATA_SEND_MEDIA_ONLY_BACKGROUND(4),
        SYNC_DATA_GET_DATA_ONLY(5);


        private final int value;

        SyncType(final int newValue) {
            value = newValue;
        }

        public int getValue() { return value; }

        /**
         * Filled once by the static block from values(), and only read after that.
         */
        private static final HashMap<Integer, SyncType> map = new HashMap<>();
        static {
            for (SyncType syncType : SyncType.values()) {
                map.put(syncType.value, syncType);
            }
        }
        /**
         * This overload takes the int code. An unmapped code such as 6 returns null, because
         * HashMap.get returns null for a missing key.
         */
        public static SyncType valueOf(int syncType) {
            return map.get(syncType);
        }
        /**
         * For each of the six constants, the returned text matches the constant's own name.
         */
        public static String nameOf(SyncType syncType) {
            String syncTypeName;
            switch (syncType) {
                case SYNC_DATA:
                    syncTypeName = "SYNC_DATA";
                    break;
                case SYNC_DATA_ALL:
                    syncTypeName = "SYNC_DATA_ALL";
                    break;
                case SYNC_DATA_SEND_DATA_ONLY:
                    syncTypeName = "SYNC_DATA_SEND_DATA_ONLY";
                    break;
                case SYNC_DATA_SEND_MEDIA_ONLY:
                    syncTypeName = "SYNC_DATA_SEND_MEDIA_ONLY";
                    break;
                case SYNC_DATA_SEND_MEDIA_ONLY_BACKGROUND:
                    syncTypeName = "SYNC_DATA_SEND_MEDIA_ONLY_BACKGROUND";
                    break;
                case SYNC_DATA_GET_DATA_ONLY:
                    syncTypeName = "SYNC_DATA_GET_DATA_ONLY";
                    break;
                default:
                    syncTypeName = "UDEFINED";
            }
            return syncTypeName;
        }
    }


    /* ######################################################################## */
    /* Private methods                                                          */
    /* ######################################################################## */

    private String getHeader(String syncType, String serverArea) {
        // Builds the header string that opens every binary frame, from the command name and the
        // server area, in MdcHttpHeader's NORMAL format.
        MdcHttpHeader mdcSyncHeader = new MdcHttpHeader(syncType, serverArea, HeaderFormat.NORMAL);
        return mdcSyncHeader.getFormattedHeader();
    }

    /**
     * Asks the redirect service where a new user with this e-mail and area should sign up. The
     * callbacks run inline on the HTTP client's thread, and signup does the posting. Returns true
     * once the request is queued and false when setup threw; signup ignores the return value.
     */
    private boolean _redirectSignup(final String serverUser, final String serverArea, final SCRedirectSignupCallback callback) {
        try {
            MdcHttpClient httpSyncClient = MdcHttpClient.getInstance();

            String serverRedirectBaseUrl = getRedirectBaseUrl();
            String serverRedirectLocation = serverRedirectBaseUrl + MDCSYNCSERVER_REDIRECT_SIGNUP_LOCATION;

            // The session token is sent empty and the provider is a fixed string, so only the area
            // and the user change from call to call.
            String serverRedirectSesToken = "";
            String serverRedirectSesProvider = "G_TRANSPORT";

            ReqSignupRedirect reqSignupRedirect = new ReqSignupRedirect(serverRedirectSesToken, serverRedirectSesProvider, serverArea, serverUser);
            RequestBody reqBody = RequestBody.create(reqSignupRedirect.toJson(), MdcHttpClient.MEDIA_TYPE_JSON);
            Request req = new Request.Builder()
                    .url(serverRedirectLocation)
                    .post(reqBody)
                    .build();

            final MdcHttpRequest mdcHttpReq = new MdcHttpRequest(serverRedirectBaseUrl, req, RequestHeader.APIKEY);

            httpSyncClient.asyncExecute(mdcHttpReq, new MdcHttpRequestCallback() {
                @Override
                public void onFailure(IOException e) {
                    callback.onFailure("CONNECTION", "");
                }

                @Override
                public void onResponse(MdcHttpResponse response) {

                    String responseBody = response.getBodyAsString();

                    if (response.isOk()) {
                        RespRedirectSignup respRedirectSignup = RespRedirectSignup.fromJson(responseBody, RespRedirectSignup.class);
                        callback.onSuccess( RespModelToModel.getRedirectSignup(respRedirectSignup) );
                    } else {
                        // A non-OK reply is read as a RespError. When the body is not one, the
                        // failure is reported as CONNECTION, while the sync-server account calls
                        // use GENERAL in that case.
                        RespError respError = RespError.fromJson(responseBody, RespError.class);
                        if (respError != null) {
                            callback.onFailure(respError.getStatus(), respError.getMessage());
                        } else {
                            callback.onFailure("CONNECTION", "");
                        }
                    }
                    silentClose(response);
                }
            });

            return true;

        } catch (Exception e) {
            callback.onFailure("GENERAL", "");
            Logger.e(e);
        }
        return false;
    }


    /**
     * Registers the account on the chosen server, with the name, surname and optional image nested
     * in a user-info object. The callbacks run inline, and signup posts them to its caller.
     */
    private boolean _signup(String serverBaseUrl, final String serverUser, final String serverPwd, String name, String surname, String userb64Image, final SCSignupCallback callback) {
        final String MDCSYNCSERVER_LOCATION = serverBaseUrl + MDCSYNCSERVER_USER_SIGNUP_LOCATION;

        try {
            MdcHttpClient httpSyncClient = MdcHttpClient.getInstance();

            ReqUserInfo reqUserInfo = new ReqUserInfo(name, surname, userb64Image);
            ReqSignup reqSignup = new ReqSignup(serverUser, serverPwd, reqUserInfo);
            RequestBody reqBody = RequestBody.create(reqSignup.toJson(), MdcHttpClient.MEDIA_TYPE_JSON);
            Request req = new Request.Builder()
                    .url(MDCSYNCSERVER_LOCATION)
                    .post(reqBody)
                    .build();

            final MdcHttpRequest mdcHttpReq = new MdcHttpRequest(serverBaseUrl, req, RequestHeader.APIKEY_AND_MDC);

            httpSyncClient.asyncExecute(mdcHttpReq, new MdcHttpRequestCallback() {
                @Override
                public void onFailure(IOException e) {
                    callback.onFailure("CONNECTION", "", null);
                }

                @Override
                public void onResponse(MdcHttpResponse response) {

                    String responseBody = response.getBodyAsString();

                    if (response.isOk()) {
                        RespSignup respSignup = RespSignup.fromJson(responseBody, RespSignup.class);
                        callback.onSuccess( RespModelToModel.getSignup(respSignup) );
                    } else {
                        // Only a 401 reply has the error's data field parsed into SignupExtraData.
                        // Every other failing status passes null extra data.
                        if (response.is(401)) {
                            RespError respError = RespError.fromJson(responseBody, RespError.class);
                            if (respError != null) {
                                SignupExtraData signupExtraData = SignupExtraData.fromJson(respError.getData(), SignupExtraData.class);
                                callback.onFailure(respError.getStatus(), respError.getMessage(), signupExtraData);
                            } else {
                                callback.onFailure("GENERAL", "", null);
                            }
                        } else {
                            RespError respError = RespError.fromJson(responseBody, RespError.class);
                            if (respError != null) {
                                callback.onFailure(respError.getStatus(), respError.getStatus(), null);
                            } else {
                                callback.onFailure("GENERAL", "", null);
                            }
                        }
                    }
                    silentClose(response);
                }
            });

        } catch (Exception e) {
            callback.onFailure("GENERAL", "", null);
            Logger.e(e);
        }
        return false;
    }

    /**
     * Asks the redirect service which server handles this user. It sends the provider, app token,
     * area, user and extraData, converted to a JSON element. Failures are wrapped in
     * RespRedirectLoginFailure, which keeps the status, message, trace id and data. Returns true
     * once the request is queued and false when setup threw; both callers ignore the value.
     */
    private boolean _redirectLogin(String serverUser, String serverArea, String oauthProvider, String appToken, HashMap<String, String> extraData, final SCRedirectLoginCallback callback) {

        try {
            MdcHttpClient httpSyncClient = MdcHttpClient.getInstance();

            String serverRedirectBaseUrl = getRedirectBaseUrl();
            String serverRedirectLocation = serverRedirectBaseUrl + MDCSYNCSERVER_REDIRECT_LOGIN_LOCATION;

            String serverRedirectToken = "";
            String serverRedirectProvider = "G_TRANSPORT";

            JsonElement je = JSonUtil.toJsonElement(extraData);

            ReqLoginRedirect reqLoginRedirect = new ReqLoginRedirect(oauthProvider, appToken, serverRedirectToken, serverRedirectProvider, serverArea, serverUser, je);
            RequestBody reqBody = RequestBody.create(reqLoginRedirect.toJson(), MdcHttpClient.MEDIA_TYPE_JSON);
            Request req = new Request.Builder()
                    .url(serverRedirectLocation)
                    .post(reqBody)
                    .build();

            final MdcHttpRequest mdcHttpReq = new MdcHttpRequest(serverRedirectBaseUrl, req, RequestHeader.APIKEY);

            httpSyncClient.asyncExecute(mdcHttpReq, new MdcHttpRequestCallback() {
                @Override
                public void onFailure(IOException e) {
                    callback.onFailure(new RespRedirectLoginFailure("CONNECTION"));
                }

                @Override
                public void onResponse(MdcHttpResponse response) {

                    String responseBody = response.getBodyAsString();

                    if (response.isOk()) {
                        // An OK body becomes a RedirectLogin through RespModelToModel. Both
                        // callers trim its server URL before they use it.
                        RespRedirectLogin respRedirectLogin = RespRedirectLogin.fromJson(responseBody, RespRedirectLogin.class);
                        callback.onSuccess( RespModelToModel.getRedirectLogin(respRedirectLogin) );
                    } else {
                        RespError respError = RespError.fromJson(responseBody, RespError.class);
                        if (respError != null) {
                            callback.onFailure(new RespRedirectLoginFailure(respError.getStatus(), respError.getMessage(), respError.getTraceId(), respError.getData()));
                        } else {
                            callback.onFailure(new RespRedirectLoginFailure("CONNECTION"));
                        }
                    }
                    silentClose(response);
                }
            });
            return true;

        } catch (Exception e) {
            callback.onFailure(new RespRedirectLoginFailure("GENERAL"));
            Logger.e(e);
        }
        return false;
    }

    /**
     * Password login against the given server. Its callbacks run inline on the HTTP thread; each
     * public caller posts them or passes them on to a posting callback.
     */
    private void _login(String serverBaseUrl, String serverUser, String serverPwd, String lastLoggedServerUser, String activationCode, String lastAppUpdate, HashMap<String, String> extraData, final SCLoginCallback callback) {
        final String MDCSYNCSERVER_LOCATION = serverBaseUrl + MDCSYNCSERVER_USER_LOGIN_LOCATION;
        try {
            MdcHttpClient httpSyncClient = MdcHttpClient.getInstance();

            final JsonElement je = JSonUtil.toJsonElement(extraData);

            // When extraData converts to null, for example when none is given, an empty JsonObject
            // is sent in its place, so the login body always holds an object in that field.
            ReqLogin reqLogin = new ReqLogin(serverUser, serverPwd, activationCode, lastLoggedServerUser, lastAppUpdate, je==null ? new JsonObject() : je);
            RequestBody reqBody = RequestBody.create(reqLogin.toJson(), MdcHttpClient.MEDIA_TYPE_JSON);
            Request req = new Request.Builder()
                    .url(MDCSYNCSERVER_LOCATION)
                    .post(reqBody)
                    .build();

            final MdcHttpRequest mdcHttpRequest = new MdcHttpRequest(serverBaseUrl, req, RequestHeader.APIKEY_AND_MDC);

            // Only the user name is logged; the password is not.
            Logger.d(TAG, "_login: " + serverUser);

            httpSyncClient.asyncExecute(mdcHttpRequest, new MdcHttpRequestCallback() {
                @Override
                public void onFailure(IOException e) {
                    callback.onFailure("CONNECTION", "", null);
                }

                @Override
                public void onResponse(MdcHttpResponse response) {

                    String responseBody = response.getBodyAsString();

                    if (response.isOk()) {
                        RespLogin respLogin = RespLogin.fromJson(responseBody, RespLogin.class);

                        callback.onSuccess( RespModelToModel.getLogin(respLogin) );
                    } else {
                        // On a 401 reply, the error's data may hold a loginExtraData member.
                        // Gson's JsonObject.get returns null when that key is absent, and
                        // loginExtraData then stays null. When it is present, it is written back
                        // to JSON text and parsed into LoginExtraData. Other failing statuses
                        // always pass null.
                        if (response.is(401)) {
                            RespError respError = RespError.fromJson(responseBody, RespError.class);
                            if (respError != null) {
                                LoginExtraData loginExtraData = null;
                                JsonElement je = respError.getData().get("loginExtraData");
                                if (je != null) {
                                    loginExtraData = LoginExtraData.fromJson(je.toString(), LoginExtraData.class);
                                }
                                callback.onFailure(respError.getStatus(), respError.getMessage(), loginExtraData);
                            } else {
                                callback.onFailure("GENERAL", "", null);
                            }
                        } else {
                            RespError respError = RespError.fromJson(responseBody, RespError.class);
                            if (respError != null) {
                                callback.onFailure(respError.getStatus(), respError.getStatus(), null);
                            } else {
                                callback.onFailure("GENERAL", "", null);
                            }
                        }
                    }
                    silentClose(response);
                }
            });
        } catch (Exception e) {
            callback.onFailure("GENERAL", "", null);
            Logger.e(e);
        }
    }


    /**
     * Sends the activation token to the token redirect path with an empty session token and the
     * fixed provider. A hit is converted to a RedirectActivation, whose server URL, provider and
     * id token activationByToken uses next.
     */
    private void _redirectByToken(final String activationCode, final SCRedirectActivationCallback callback) {
        try {
            MdcHttpClient httpSyncClient = MdcHttpClient.getInstance();

            String serverRedirectBaseUrl = getRedirectBaseUrl();
            String serverRedirectLocation = serverRedirectBaseUrl + MDCSYNCSERVER_REDIRECT_BY_TOKEN;

            String serverRedirectSesToken = "";
            String serverRedirectSesProvider = "G_TRANSPORT";

            ReqRedirectActivationToken reqRedirectActivationToken = new ReqRedirectActivationToken(serverRedirectSesToken, serverRedirectSesProvider, activationCode);
            RequestBody reqBody = RequestBody.create(reqRedirectActivationToken.toJson(), MdcHttpClient.MEDIA_TYPE_JSON);
            Request req = new Request.Builder()
                    .url(serverRedirectLocation)
                    .post(reqBody)
                    .build();

            final MdcHttpRequest mdcHttpReq = new MdcHttpRequest(serverRedirectBaseUrl, req, RequestHeader.APIKEY);

            httpSyncClient.asyncExecute(mdcHttpReq, new MdcHttpRequestCallback() {
                @Override
                public void onFailure(IOException e) {
                    callback.onFailure("CONNECTION", "");
                }

                @Override
                public void onResponse(MdcHttpResponse response) {

                    String responseBody = response.getBodyAsString();

                    if (response.isOk()) {
                        // The reply model is converted with the same RespModelToModel method that
                        // the two credential-based activation redirects use.
                        RespRedirectActivation respRedirectActivation = RespRedirectActivation.fromJson(responseBody, RespRedirectActivation.class);
                        callback.onSuccess( RespModelToModel.getRedirectActivationToken(respRedirectActivation) );
                    } else {
                        RespError respError = RespError.fromJson(responseBody, RespError.class);
                        if (respError != null) {
                            callback.onFailure(respError.getStatus(), respError.getMessage());
                        } else {
                            callback.onFailure("CONNECTION", "");
                        }
                    }
                    silentClose(response);
                }
            });
        } catch (Exception e) {
            callback.onFailure("GENERAL", "");
            Logger.e(e);
        }
    }

    /**
     * Credential redirect: the user and the password go to the redirect service in the JSON body.
     * The reply is read into the same RedirectActivation model as the token path, and failures map
     * the same way.
     */
    private void _redirectSmartVodafone(final String serverUser, final String serverPwd, final SCRedirectActivationCallback callback) {
        try {
            MdcHttpClient httpSyncClient = MdcHttpClient.getInstance();

            String serverRedirectBaseUrl = getRedirectBaseUrl();
            String serverRedirectLocation = serverRedirectBaseUrl + MDCSYNCSERVER_REDIRECT_BY_SMARTVODAFONE;

            String serverRedirectSesToken = "";
            String serverRedirectSesProvider = "G_TRANSPORT";

            ReqRedirectActivationSmartVodafone reqRedirectActivationSmartVodafone= new ReqRedirectActivationSmartVodafone(serverRedirectSesToken, serverRedirectSesProvider, serverUser, serverPwd);
            RequestBody reqBody = RequestBody.create(reqRedirectActivationSmartVodafone.toJson(), MdcHttpClient.MEDIA_TYPE_JSON);
            Request req = new Request.Builder()
                    .url(serverRedirectLocation)
                    .post(reqBody)
                    .build();

            final MdcHttpRequest mdcHttpReq = new MdcHttpRequest(serverRedirectBaseUrl, req, RequestHeader.APIKEY);

            httpSyncClient.asyncExecute(mdcHttpReq, new MdcHttpRequestCallback() {
                @Override
                public void onFailure(IOException e) {
                    callback.onFailure("CONNECTION", "");
                }

                @Override
                public void onResponse(MdcHttpResponse response) {

                    String responseBody = response.getBodyAsString();

                    if (response.isOk()) {
                        RespRedirectActivation respRedirectActivationToken = RespRedirectActivation.fromJson(responseBody, RespRedirectActivation.class);
                        callback.onSuccess( RespModelToModel.getRedirectActivationToken(respRedirectActivationToken) );
                    } else {
                        RespError respError = RespError.fromJson(responseBody, RespError.class);
                        if (respError != null) {
                            callback.onFailure(respError.getStatus(), respError.getMessage());
                        } else {
                            callback.onFailure("CONNECTION", "");
                        }
                    }
                    silentClose(response);
                }
            });
        } catch (Exception e) {
            callback.onFailure("GENERAL", "");
            Logger.e(e);
        }
    }

    /**
     * Redirect by user name alone. Replies and failures are handled exactly as in the other two
     * activation redirects.
     */
    private void _redirectGProducts(final String serverUser, final SCRedirectActivationCallback callback) {
        try {
            MdcHttpClient httpSyncClient = MdcHttpClient.getInstance();

            String serverRedirectBaseUrl = getRedirectBaseUrl();
            String serverRedirectLocation = serverRedirectBaseUrl + MDCSYNCSERVER_REDIRECT_BY_GPRODUCTS;

            String serverRedirectSesToken = "";
            String serverRedirectSesProvider = "G_TRANSPORT";

            ReqRedirectActivationGProducts reqRedirectActivationGProducts= new ReqRedirectActivationGProducts(serverRedirectSesToken, serverRedirectSesProvider, serverUser);
            RequestBody reqBody = RequestBody.create(reqRedirectActivationGProducts.toJson(), MdcHttpClient.MEDIA_TYPE_JSON);
            Request req = new Request.Builder()
                    .url(serverRedirectLocation)
                    .post(reqBody)
                    .build();

            final MdcHttpRequest mdcHttpReq = new MdcHttpRequest(serverRedirectBaseUrl, req, RequestHeader.APIKEY);

            httpSyncClient.asyncExecute(mdcHttpReq, new MdcHttpRequestCallback() {
                @Override
                public void onFailure(IOException e) {
                    callback.onFailure("CONNECTION", "");
                }

                @Override
                public void onResponse(MdcHttpResponse response) {

                    String responseBody = response.getBodyAsString();

                    if (response.isOk()) {
                        RespRedirectActivation respRedirectActivationToken = RespRedirectActivation.fromJson(responseBody, RespRedirectActivation.class);
                        callback.onSuccess( RespModelToModel.getRedirectActivationToken(respRedirectActivationToken) );
                    } else {
                        RespError respError = RespError.fromJson(responseBody, RespError.class);
                        if (respError != null) {
                            callback.onFailure(respError.getStatus(), respError.getMessage());
                        } else {
                            callback.onFailure("CONNECTION", "");
                        }
                    }
                    silentClose(response);
                }
            });
        } catch (Exception e) {
            callback.onFailure("GENERAL", "");
            Logger.e(e);
        }
    }


    /**
     * Same request and reply handling as _login, but it posts the provider and id token to the
     * OAuth login path instead of a user and password. The extra data element is passed to
     * ReqLoginOauth as converted.
     */
    private void _loginOauth(String serverBaseUrl, String oauthProvider, String oauthIdToken, String lastLoggedUser, String activationCode, String lastAppUpdate, HashMap<String, String> extraData, final SCLoginCallback callback) {
        final String MDCSYNCSERVER_LOCATION = serverBaseUrl + MDCSYNCSERVER_USER_LOGIN_OAUTH_LOCATION;
        try {
            MdcHttpClient httpSyncClient = MdcHttpClient.getInstance();

            final JsonElement je = JSonUtil.toJsonElement(extraData);

            ReqLoginOauth reqLoginOauth = new ReqLoginOauth(oauthProvider, oauthIdToken, activationCode, lastLoggedUser, lastAppUpdate, je);
            RequestBody reqBody = RequestBody.create(reqLoginOauth.toJson(), MdcHttpClient.MEDIA_TYPE_JSON);
            Request req = new Request.Builder()
                    .url(MDCSYNCSERVER_LOCATION)
                    .post(reqBody)
                    .build();

            final MdcHttpRequest mdcHttpReq = new MdcHttpRequest(serverBaseUrl, req, RequestHeader.APIKEY_AND_MDC);

            httpSyncClient.asyncExecute(mdcHttpReq, new MdcHttpRequestCallback() {
                @Override
                public void onFailure(IOException e) {
                    callback.onFailure("CONNECTION", "", null);
                }

                @Override
                public void onResponse(MdcHttpResponse response) {

                    String responseBody = response.getBodyAsString();

                    if (response.isOk()) {
                        RespLogin respLogin = RespLogin.fromJson(responseBody, RespLogin.class);

                        callback.onSuccess( RespModelToModel.getLogin(respLogin) );
                    } else {
                        if (response.is(401)) {
                            RespError respError = RespError.fromJson(responseBody, RespError.class);
                            if (respError != null) {
                                LoginExtraData loginExtraData = null;
                                JsonElement je = respError.getData().get("loginExtraData");
                                if (je != null) {
                                    loginExtraData = LoginExtraData.fromJson(je.toString(), LoginExtraData.class);
                                }
                                callback.onFailure(respError.getStatus(), respError.getMessage(), loginExtraData);
                            } else {
                                callback.onFailure("GENERAL", "", null);
                            }
                        } else {
                            RespError respError = RespError.fromJson(responseBody, RespError.class);
                            if (respError != null) {
                                callback.onFailure(respError.getStatus(), respError.getStatus(), null);
                            } else {
                                callback.onFailure("GENERAL", "", null);
                            }
                        }
                    }
                    silentClose(response);
                }
            });
        } catch (Exception e) {
            callback.onFailure("GENERAL", "", null);
            Logger.e(e);
        }
    }


    /***
     * Effettua il sync completo di dati
     *
     * SCENARIO 1:
     *      1 - SYNCDATA -> LOADDATA
     *      2 - UNLOADDATA -> SYNCDATA
     *
     * SCENARIO 2:
     *      1 - SYNCDATA -> LOADDATA
     *      2 - UNLOADDATA -> SYNCDATA
     *      3 - WHILE (there is more...) {
     *          4 - UNLOADTGDATA -> CMD_TABGEN
     *          5 - LOADDATA -> CMD_TABGEN
     *          }
     *      6 - SENDMEDIA
     *
     * @param serverBaseUrl (obbligatorio)
     * @param serverArea (obbligatorio)
     * @param serverUser (obbligatorio)
     * @param deviceId (obbligatorio)
     * @param syncType (obbligatorio) Tipo di sincronizzazione possibili sono sinc completa, sync dati e media, sync ionvio dati
     * @param lastSyncDone (obbligatorio) se non si hanno informazioni a riguardo del lastSyncDone, inviare dei dati fasli, ad esempio "false"
     * @param callback (obbligatorio) callback
     */
    private void _syncData(String serverBaseUrl, String serverArea, String serverUser, String deviceId, final SyncType syncType, boolean lastSyncDone, final SCSyncDataCallback callback) {

        // _syncData is the only private method whose first step is local: OutputWriter gathers
        // local changes before any request is sent.
        final String MDCSYNCSERVER_LOCATION = serverBaseUrl  + MDCSYNCSERVER_COMMAND_LOCATION;

        try {

            // Se è stata richiesta la sola sincronizzazione dei media invio solo i media
            if ( ! (syncType == SyncType.SYNC_DATA_SEND_MEDIA_ONLY || syncType==SyncType.SYNC_DATA_SEND_MEDIA_ONLY_BACKGROUND) ) {

                // OutputWriter asks for local data through getData and returns the text to send in
                // onSuccess. The request is built only inside that callback.
                new OutputWriter().unloadData(new OutputWriterCallback() {
                    @Override
                    String getData() {
                        // Nella sola ricezione dati il metodo onGetData non deve mai essere invocato
                        return syncType != SyncType.SYNC_DATA_GET_DATA_ONLY ? callback.onGetData() : "";
                    }

                    @Override
                    public void onProcess(String tabName, int recNum) {

                    }

                    // A failure while producing the local data ends the sync before any request is
                    // sent.
                    @Override
                    public void onFailure() {
                        callback.onFailure("CLIENT_UNLOAD_DATA_ERROR", "");
                    }

                    @Override
                    public void onSuccess(String uncompressedData) {

                        try {
                            MdcHttpClient httpSyncClient = MdcHttpClient.getInstance();

                            final DataInputStream[] dis = {null};
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            final DataOutputStream dos = new DataOutputStream(bos);
                            // The command depends on the type: SYNC_DATA_SEND_DATA_ONLY sends
                            // CMD_SYNCDATA_SEND_ONLY, SYNC_DATA_ALL sends CMD_SYNCALLDATA, and
                            // SYNC_DATA and SYNC_DATA_GET_DATA_ONLY both send CMD_SYNCDATA. The
                            // two media-only types never reach this code.
                            if (syncType == SyncType.SYNC_DATA_SEND_DATA_ONLY) {
                                dos.writeUTF(getHeader(CMD_SYNCDATA_SEND_ONLY, serverArea));
                            } else {
                                if (syncType == SyncType.SYNC_DATA_ALL) {
                                    dos.writeUTF(getHeader(CMD_SYNCALLDATA, serverArea));
                                } else {
                                    dos.writeUTF(getHeader(CMD_SYNCDATA, serverArea));
                                }
                            }
                            dos.writeUTF(serverUser);
                            dos.writeUTF(DUMMY_SINGLETON_PWD);
                            // lastSyncDone is written as the text true or false. It is followed by
                            // the gzipped local data, written as an int byte count and then the
                            // bytes. For a SYNC_DATA_GET_DATA_ONLY sync the local text is empty,
                            // but its compressed form is still sent.
                            dos.writeUTF(String.valueOf(lastSyncDone));

                            // Comprimo i dati
                            byte[] compressedData = GZipUtils.compress(uncompressedData);

                            dos.writeInt(compressedData.length);
                            dos.write(compressedData);


                            RequestBody reqBody = RequestBody.create(bos.toByteArray());
                            // The x-priority header with the value slow is added only to this
                            // request; no other request in this class sets it.
                            Request req = new Request.Builder()
                                    .url(MDCSYNCSERVER_LOCATION)
                                    .post(reqBody)
                                    .header("x-priority", "slow")
                                    .build();
                            final MdcHttpRequest mdcHttpReq = new MdcHttpRequest(serverBaseUrl, req, RequestHeader.BEARER_AND_MDC);

                            // The rest of the sync continues inside this callback on the client's
                            // delivery thread. Parsing, table steps and media upload all run
                            // there, blocking on syncData's waits whenever a data callback is
                            // relayed.
                            httpSyncClient.asyncExecute(mdcHttpReq, new MdcHttpRequestCallback() {
                                @Override
                                public void onFailure(IOException e) {
                                    silentClose(dos);
                                    callback.onFailure("CONNECTION", e.getMessage());
                                    Logger.d(TAG, "_syncData - Failed");
                                }

                                @Override
                                public void onResponse(MdcHttpResponse response) {
                                    // The frame was already copied into the request body, so the
                                    // stream is closed as soon as any reply arrives.
                                    silentClose(dos);
                                    if (response.isOk()) {

                                        // LETTURA RISPOSTA CHE RIMARRA' SEMPRE UGUALE PER L'INTERO CICLO DI UNLOADDATA-> LOADDATA -> UNLOADTGDATA(x) -> UNLOADDATA
                                        int unloadDataResultCode = 0;
                                        int _uncompressedLenght = 0;
                                        int resultCode = 0;
                                        try {
                                            // Reply layout: the sync session id, which is skipped
                                            // here, the upload result code, the download result
                                            // code, and a size int. If the size int cannot be
                                            // read, the error is logged and the size stays 0, so a
                                            // reply that stops after three ints can still finish a
                                            // send-only sync.
                                            dis[0] = new DataInputStream(response.getBodyAsInputStream());

                                            // Sync session id
                                            dis[0].readInt();

                                            // Result code
                                            resultCode = dis[0].readInt();

                                            unloadDataResultCode = dis[0].readInt();

                                            // Uncompressed size data buffer
                                            try {
                                                _uncompressedLenght = dis[0].readInt();
                                            } catch (Exception e) {
                                                Logger.e(e);
                                            }
                                        } catch (Exception e) {
                                            silentClose(dis[0]);
                                            silentClose(response);
                                            callback.onFailure("GENERAL", e.getMessage());
                                            Logger.d(TAG, "_syncData - Failed");
                                        }

                                        // QUANDO E' STATA INVIATA SOLO LA RICHIESTA DI SYNC DATI ED ERCEPITA DAL SERVER, IL SERVER RISPONDE IMMEDIATAMENTE OK
                                        if (syncType == SyncType.SYNC_DATA_SEND_DATA_ONLY) {
                                            // A send-only sync ends here. Only the upload code is
                                            // checked, the stream and response are closed, and no
                                            // download, table step or media upload follows.
                                            silentClose(dis[0]);
                                            silentClose(response);
                                            if (resultCode == SRV_RET_CODE_LOADDATA_OK) {
                                                callback.onSuccess(false, false, "", new HashSet<>(), 0);
                                            } else {
                                                callback.onFailure("SERVER_LOAD_DATA_ERROR", "");
                                            }
                                        } else {
                                            // RISPOSTA DI SYNC ONLINE
                                            if (resultCode == SRV_RET_CODE_LOADDATA_OK && unloadDataResultCode == SRV_RET_CODE_UNLOADATA_OK) {

                                                try {

                                                    // Download payload: an int byte count and then that
                                                    // many gzip bytes. readFully throws if the body ends
                                                    // early, and the catch below then reports GENERAL
                                                    // with the exception's message.
                                                    byte[] compressedData = new byte[dis[0].readInt()];
                                                    IOUtils.readFully(dis[0], compressedData);

                                                    // Libero in anticipo le risorse sfruttate dal metodo
                                                    silentClose(dis[0]);
                                                    silentClose(response);

                                                    // Decomprimo i dati
                                                    byte[] uncompressedData = GZipUtils.uncompress(compressedData);

                                                    // Questa calback viene utilizzata in 2 differenti contesti
                                                    // 1 - Per l'elaborazione dei dati ricevuti
                                                    // 2 - Per l'elaborazione in streaming dei dati tabgen
                                                    InputReaderCallBack inputReaderCallback = new InputReaderCallBack() {

                                                        // Totals kept across the first load and every table
                                                        // step. Each flag stays true once set, the download
                                                        // URL keeps the first non-empty trimmed value, and
                                                        // table names are merged. For example, steps
                                                        // reporting requiredToUpdateApp as false, true,
                                                        // false end with true, and tables {a} then {a,b} end
                                                        // as {a,b}.
                                                        private boolean mIsRequiredToUpdateApp = false;
                                                        private boolean mIsDeleteAll = false;
                                                        private String mAppDownloadUrl = "";
                                                        private Set<String> mListOfTableReceived = new HashSet<>();

                                                        @Override
                                                        public void onProgress(String tabName, int recNum) {
                                                        }

                                                        // The database callbacks pass each batch straight to
                                                        // syncData's relaying callback, which blocks until
                                                        // the caller's method has run.
                                                        public void onDbClear() {
                                                            callback.onDbClear();
                                                        }

                                                        public void onDbInsertOrUpdate(String tabName, ArrayList<DataValues> recs) {
                                                            callback.onDbInsertOrUpdate(tabName, recs);
                                                        }

                                                        public void onDbDelete(String tabName, ArrayList<DataValues> recs) {
                                                            callback.onDbDelete(tabName, recs);
                                                        }

                                                        public void onFailure() {
                                                            callback.onFailure("CLIENT_LOAD_DATA_ERROR", "");
                                                        }

                                                        public void onSuccess(int sessionId, boolean requiredToUpdateApp, boolean deleteAll, String appDownloadUrl, Set<String> listOfTableReceived, boolean isLastStep) {

                                                            if (!mIsRequiredToUpdateApp) {
                                                                mIsRequiredToUpdateApp = requiredToUpdateApp;
                                                            }
                                                            if (!mIsDeleteAll) {
                                                                mIsDeleteAll = deleteAll;
                                                            }
                                                            if (mAppDownloadUrl.isEmpty()) {
                                                                mAppDownloadUrl = StringUtils.trim(appDownloadUrl);
                                                            }
                                                            if (listOfTableReceived != null && !listOfTableReceived.isEmpty()) {
                                                                mListOfTableReceived.addAll(listOfTableReceived);
                                                            }

                                                            // A positive session id together with isLastStep
                                                            // false starts the table steps at index 1 and goes
                                                            // on until a step reports the last one. A session id
                                                            // of 0 or less, or a last step already here, goes
                                                            // directly to media upload or to success.
                                                            if (sessionId > 0 && !isLastStep) {
                                                                SCSyncTabgenCallback syncTabgenCallback = new SCSyncTabgenCallback() {

                                                                    // Index of the step that was last requested. It is
                                                                    // incremented before each follow-up request, so the
                                                                    // requests go out numbered 1, 2, 3 and so on.
                                                                    private int mStep = 1;

                                                                    void onDbClear() {
                                                                        callback.onDbClear();
                                                                    }

                                                                    void onDbInsertOrUpdate(String tabName, ArrayList<DataValues> recs) {
                                                                        callback.onDbInsertOrUpdate(tabName, recs);
                                                                    }

                                                                    void onDbDelete(String tabName, ArrayList<DataValues> recs) {
                                                                        callback.onDbDelete(tabName, recs);
                                                                    }

                                                                    void onFailure(String errMsgTypeOrEmpty, String errMsgOrEmpty) {
                                                                        callback.onFailure(errMsgTypeOrEmpty, errMsgOrEmpty);
                                                                        Logger.d(TAG, "_syncData - Failed");
                                                                    }

                                                                    // Merges each step's flags, URL and tables into the
                                                                    // totals of the enclosing reader callback with the
                                                                    // same rules, so the values reported at the end
                                                                    // cover the first load and every step.
                                                                    void onSuccess(int sessionId, boolean requiredToUpdateApp, boolean deleteAll, String appDownloadUrl, Set<String> listOfTableReceived, boolean isLastStep) {

                                                                        if (!mIsRequiredToUpdateApp) {
                                                                            mIsRequiredToUpdateApp = requiredToUpdateApp;
                                                                        }
                                                                        if (!mIsDeleteAll) {
                                                                            mIsDeleteAll = deleteAll;
                                                                        }
                                                                        if (mAppDownloadUrl.isEmpty()) {
                                                                            mAppDownloadUrl = StringUtils.trim(appDownloadUrl);
                                                                        }
                                                                        if (listOfTableReceived != null && !listOfTableReceived.isEmpty()) {
                                                                            mListOfTableReceived.addAll(listOfTableReceived);
                                                                        }

                                                                        if (isLastStep) {

                                                                            // The last step finishes the sync the same way as
                                                                            // the branch below: media upload follows unless the
                                                                            // type is SYNC_DATA_GET_DATA_ONLY, which reports
                                                                            // zero media sent.
                                                                            if (syncType != SyncType.SYNC_DATA_GET_DATA_ONLY) {
                                                                                _syncMediaAnswers(serverBaseUrl, serverUser, deviceId, new SCSyncMediaCallback() {
                                                                                    @Override
                                                                                    void onSuccess(int mediaSent) {
                                                                                        Logger.d(TAG, "_syncData - Done");
                                                                                        callback.onSuccess(mIsRequiredToUpdateApp, mIsDeleteAll, mAppDownloadUrl, mListOfTableReceived, mediaSent);
                                                                                    }

                                                                                    @Override
                                                                                    void onFailure() {
                                                                                        callback.onFailure("CLIENT_UPLOAD_MEDIA_ERROR", "");
                                                                                    }
                                                                                });
                                                                            } else {
                                                                                callback.onSuccess(mIsRequiredToUpdateApp, mIsDeleteAll, mAppDownloadUrl, mListOfTableReceived, 0);
                                                                            }
                                                                        } else {
                                                                            mStep++;
                                                                            // The same callback object is passed on, so the
                                                                            // totals and mStep carry over between requests.
                                                                            // Steps run one after another, each started only by
                                                                            // the success of the one before it.
                                                                            _syncTabgenDataStep(serverBaseUrl, serverArea, serverUser, sessionId, mStep, this);
                                                                        }
                                                                    }

                                                                };

                                                                _syncTabgenDataStep(serverBaseUrl, serverArea, serverUser, sessionId, 1, syncTabgenCallback);

                                                            } else {
                                                                // Without table steps the sync ends here. Data-only
                                                                // receiving skips the media upload and reports zero
                                                                // media sent.
                                                                if (syncType != SyncType.SYNC_DATA_GET_DATA_ONLY) {
                                                                    _syncMediaAnswers(serverBaseUrl, serverUser, deviceId, new SCSyncMediaCallback() {
                                                                        @Override
                                                                        void onSuccess(int mediaSent) {
                                                                            Logger.d(TAG, "_syncData - Done");
                                                                            callback.onSuccess(mIsRequiredToUpdateApp, mIsDeleteAll, mAppDownloadUrl, mListOfTableReceived, mediaSent);
                                                                        }

                                                                        @Override
                                                                        void onFailure() {
                                                                            callback.onFailure("CLIENT_UPLOAD_MEDIA_ERROR", "");
                                                                        }
                                                                    });
                                                                } else {
                                                                    callback.onSuccess(mIsRequiredToUpdateApp, mIsDeleteAll, mAppDownloadUrl, mListOfTableReceived, 0);
                                                                }
                                                            }
                                                        }
                                                    };
                                                    // Elaboro i dati ricevuti
                                                    InputReader inputReader = new InputReader();
                                                    // The download is parsed from the in-memory bytes
                                                    // after the response has already been closed. The
                                                    // size read earlier goes in as loadData's second
                                                    // argument and false as its third.
                                                    inputReader.loadData(uncompressedData, _uncompressedLenght, false, inputReaderCallback);
                                                } catch (Exception e) {
                                                    silentClose(dis[0]);
                                                    silentClose(response);
                                                    callback.onFailure("GENERAL", e.getMessage());
                                                    Logger.d(TAG, "_syncData - Failed");
                                                }
                                            } else {
                                                if (resultCode == SRV_RET_CODE_LOADDATA_ERROR) {
                                                    callback.onFailure("SERVER_LOAD_DATA_ERROR", "");
                                                }
                                                if (unloadDataResultCode == SRV_RET_CODE_UNLOADDATA_ERROR) {
                                                    callback.onFailure("SERVER_UNLOAD_DATA_ERROR", "");
                                                }
                                                Logger.d(TAG, "_syncData - Failed");
                                            }
                                        }
                                    } else {
                                        // A reply that fails isOk gives GENERAL with an empty
                                        // message.
                                        callback.onFailure("GENERAL", "");
                                        Logger.d(TAG, "_syncData - Failed");
                                    }
                                }
                            });
                        } catch (Exception e) {
                            callback.onFailure("GENERAL", e.getMessage());
                            Logger.d(TAG, "_syncData - Failed");
                        }
                    }
                });
            } else {
                // Media-only types send the queued files and report empty sync totals: no update
                // flag, no delete-all, no download URL and no tables.
                _syncMediaAnswers(serverBaseUrl, serverUser, deviceId, new SCSyncMediaCallback() {
                    @Override
                    void onSuccess(int mediaSent) {
                        Logger.d(TAG, "_syncData - _syncMediaAnswers.onSuccess");
                        callback.onSuccess(false, false, "", new HashSet<>(), mediaSent);
                    }
                    @Override
                    void onFailure() {
                        callback.onFailure("CLIENT_UPLOAD_MEDIA_ERROR", "");
                    }
                });
            }
        } catch (Exception e) {
            callback.onFailure("GENERAL", e.getMessage());
            Logger.d(TAG, "_syncData - Failed");
        }
    }

    /**
     * Fetches one table step of a sync session and applies its data through InputReader. The
     * callbacks are passed through unchanged, and the caller decides from onSuccess whether to ask
     * for the next step.
     */
    private void _syncTabgenDataStep(String serverBaseUrl, String serverArea, final String serverUser, final int syncSessionId, final int stepIdx, final SCSyncTabgenCallback callback) {

        final String MDCSYNCSERVER_LOCATION = serverBaseUrl + MDCSYNCSERVER_COMMAND_LOCATION;

        try {

            MdcHttpClient httpSyncClient = MdcHttpClient.getInstance();

            final DataInputStream[] dis = {null};
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            // Frame layout: the CMD_TABGEN header with the area, the user, the fixed password, the
            // session id as an int, and the 1-based step index as an int.
            dos.writeUTF(getHeader(CMD_TABGEN, serverArea));
            dos.writeUTF(serverUser);
            dos.writeUTF(DUMMY_SINGLETON_PWD);
            dos.writeInt(syncSessionId);
            dos.writeInt(stepIdx);



            RequestBody reqBody = RequestBody.create(bos.toByteArray());
            Request req = new Request.Builder()
                    .url(MDCSYNCSERVER_LOCATION)
                    .post(reqBody)
                    .build();
            final MdcHttpRequest mdcHttpReq = new MdcHttpRequest(serverBaseUrl, req, RequestHeader.BEARER_AND_MDC);

            httpSyncClient.asyncExecute(mdcHttpReq, new MdcHttpRequestCallback() {
                @Override
                public void onFailure(IOException e) {
                    silentClose(dos);
                    callback.onFailure("CONNECTION", e.getMessage());
                }

                @Override
                public void onResponse(MdcHttpResponse response) {
                    silentClose(dos);
                    // The frame was copied into the request body, so dos is closed on every reply
                    // before the reply is read.
                    if (response.isOk()) {

                        // LETTURA RISPOSTA CHE RIMARRA' SEMPRE UGUALE PER L'INTERO CICLO DI UNLOADDATA -> LOADDATA -> UNLOADTGDATA(++) -> LOADDATA
                        int resultCode = 0;
                        boolean isLastStep = false;
                        try {
                            dis[0] = new DataInputStream(response.getBodyAsInputStream());
                            // Reply layout: the session id, which is skipped, the result code, and
                            // then an int byte count followed by that many gzip bytes.
                            dis[0].readInt(); // read sync session id
                            resultCode = dis[0].readInt();
                        } catch (Exception e) {
                            silentClose(dis[0]);
                            silentClose(response);
                            callback.onFailure("GENERAL", e.getMessage());
                        }

                        // UNLOADTGDATA_OK_LAST : ultimo step, UNLOADTGDATA_OK_MORE : ci sono altri step da effettuare
                        if (resultCode == SRV_RET_CODE_UNLOADTGDATA_OK_LAST || resultCode == SRV_RET_CODE_UNLOADTGDATA_OK_MORE) {
                            // OK_LAST marks this as the final step for loadData; OK_MORE leaves
                            // isLastStep false.
                            if (resultCode == SRV_RET_CODE_UNLOADTGDATA_OK_LAST) {
                                isLastStep = true;
                            }
                            try {
                                // Lettura dei dati compressi ricevuti dal server
                                byte[] tgCompressedData = new byte[dis[0].readInt()];
                                IOUtils.readFully(dis[0], tgCompressedData);

                                // Libero in anticipo le risorse sfruttate dal metodo
                                silentClose(dis[0]);
                                silentClose(response);

                                // Decomprimo i dati
                                byte[] tgUncompressedData = GZipUtils.uncompress(tgCompressedData);
                                // Unlike the callback of the first load, this one keeps no totals
                                // and forwards every event unchanged to the step callback, which
                                // does the merging.
                                InputReaderCallBack inputReaderCallback = new InputReaderCallBack() {
                                    @Override
                                    public void onProgress(String tabName, int recNum) {
                                    }

                                    public void onDbClear() {
                                        callback.onDbClear();
                                    }

                                    public void onDbInsertOrUpdate(String tabName, ArrayList<DataValues> recs) {
                                        callback.onDbInsertOrUpdate(tabName, recs);
                                    }

                                    public void onDbDelete(String tabName, ArrayList<DataValues> recs) {
                                        callback.onDbDelete(tabName, recs);
                                    }

                                    public void onFailure() {
                                        callback.onFailure("CLIENT_LOAD_DATA_ERROR", "");
                                    }

                                    public void onSuccess(int sessionId, boolean requiredToUpdateApp, boolean deleteAll, String appDownloadUrl, Set<String> listOfTableReceived, boolean isLastStep) {
                                        callback.onSuccess(sessionId, requiredToUpdateApp, deleteAll, appDownloadUrl, listOfTableReceived, isLastStep);
                                    }
                                };
                                // Elaboro i dati ricevuti
                                InputReader inputReader = new InputReader();
                                // Here the session id sent with the request goes as loadData's
                                // second argument, together with the step's last-step flag.
                                inputReader.loadData(tgUncompressedData, syncSessionId, isLastStep, inputReaderCallback);
                            } catch (Exception e) {
                                silentClose(dis[0]);
                                silentClose(response);
                                callback.onFailure("GENERAL", e.getMessage());
                            }
                        } else {
                            // Any code other than the two step codes is reported as
                            // SERVER_UNLOAD_DATA_ERROR.
                            callback.onFailure("SERVER_UNLOAD_DATA_ERROR", "");
                        }
                    } else {
                        // A reply that fails isOk gives GENERAL with an empty message.
                        callback.onFailure("GENERAL", "");
                    }

                }
            });
        } catch (Exception e) {
            callback.onFailure("GENERAL", e.getMessage());
        }
    }




    /**
     * Uploads the queued media files one at a time, and each file's completion starts the next.
     * onSuccess reports how many files were actually uploaded. A file is removed from the cache
     * queue once it has finished, whether it was sent or skipped. An upload failure stops the loop
     * at once with onFailure, and that file and the ones after it stay queued.
     */
    private void _syncMediaAnswers(final String serverBaseUrl, final String serverUser, final String deviceToken, final SCSyncMediaCallback callback) {

        try {
            // Recupero la lista di file da inviare
            final List<FileToSend> listOfFileToSend = AppCache.getCacheFileToSendInstance().get();

            // Se c'è almeno 1 file da inviare faccio partire l'invio del file
            final int fileToSendTot = listOfFileToSend.size();
            // An empty queue succeeds at once with zero files and sends no request.
            if (fileToSendTot > 0) {

                // Callback utilizzata per inviare un file alla volta
                final SCSendFileCallback sendFileCallback = new SCSendFileCallback() {

                    // fileToSendIdx counts the files that finished, sent or skipped; totFileSent
                    // counts only the uploaded ones. For three queued files where the second is
                    // missing on disk, the index ends at 3 and onSuccess receives 2.
                    private int totFileSent = 0;
                    private int fileToSendIdx = 0;

                    @Override
                    void onSuccess(boolean isFileSent, FileToSend fileToSend) {
                        // Se il file è stato letto correttamente da disco e inviato al server incremento il contatore dei file inviati
                        fileToSendIdx++;
                        if (isFileSent) {
                            totFileSent++;
                        }

                        // Rimuovo il file dalla lista dei file da inviare
                        try {
                            // An error while removing a file from the cache is only logged, and
                            // the loop still moves on to the next file.
                            AppCache.getCacheFileToSendInstance().remove(fileToSend);
                        } catch (Exception e) {
                            Logger.e(e);
                        }

                        // Controllo se ci sono altri file da inviare
                        if (fileToSendIdx < fileToSendTot) {
                            FileToSend nextFileToSend = listOfFileToSend.get(fileToSendIdx);
                            _sendFile(serverBaseUrl, serverUser, deviceToken, nextFileToSend, this);
                        } else {
                            callback.onSuccess(totFileSent);
                        }
                    }

                    @Override
                    void onFailure(FileToSend fileToSend) {
                        callback.onFailure();
                    }
                };

                // Faccio partire l'invio del file
                final FileToSend fileToSend = listOfFileToSend.get(0);
                // The first file is started here; every later file is started from
                // sendFileCallback's onSuccess, which passes itself along.
                _sendFile(serverBaseUrl, serverUser, deviceToken, fileToSend, sendFileCallback);
            } else {
                callback.onSuccess(0);
            }

        } catch (Exception e) {
            // An error while reading the queue or starting the first upload is logged and reported
            // as a failure, with no count.
            Logger.e(e);
            callback.onFailure();
        }
    }









    /**
     * Uploads one file as a series of multipart POSTs, one segment each, and waits for each
     * segment's OK before sending the next. Every segment repeats the same form fields: device,
     * user, the fixed password and area, the four ids from FileToSend, the segment total, and the
     * 1-based segment number, plus the bytes as the file part. Any HTTP or setup failure gives
     * onFailure for this file.
     */
    private void _sendFile(String serverSyncBaseUrl, final String serverUser, final String deviceToken, final FileToSend fileToSend, final SCSendFileCallback callback) {

        MdcHttpClient httpClient = null;
        String MDCSYNCSERVER_LOCATION = null;
        int idd = 0;
        int idq = 0;
        int idgr = 0;
        int progressivo = 0;
        String sendFileName = null;
        final Partition<Byte> chunks;
        final int segmentTot;
        final String finalSendFileName;

        try {


            ///////////////////////////////////////////////////////////////////////////////////////////
            // Read file fragment as byte array
            ///////////////////////////////////////////////////////////////////////////////////////////
            byte[] fileData = null;

            // Server info
            MDCSYNCSERVER_LOCATION = serverSyncBaseUrl + MDCSYNCSERVER_MEDIA_LOCATION;

            // Get file info
            sendFileName = fileToSend.getFilepath();

            // Controllo se il file esiste
            final File sendFile = new File(sendFileName);
            // The ids are read only when the path is an existing regular file. Otherwise they stay
            // 0, which does not matter because such a file is skipped below.
            if (sendFile.exists() && sendFile.isFile()) {

                idq = fileToSend.getIdq();
                idgr = fileToSend.getIdgr();
                idd = fileToSend.getIdd();
                progressivo = fileToSend.getProgressivo();

                // Leggo file da disco
                fileData = null;
                try {
                    // The whole file is read into memory before it is split. A read error is
                    // logged and leaves fileData null, which leads to the skip below.
                    fileData = FileUtils.readFileToByteArray(sendFile);
                } catch (IOException ioe) {
                    fileData = null;
                    Logger.e(ioe);
                    Logger.w(TAG, "_sendFile - Unable to read file from disk: " + sendFileName);
                }
            }

            // Controllo i dati letti
            if (fileData == null || fileData.length == 0) {
                // A file that is missing, is not a regular file, is empty, or cannot be read is reported as
                // a success with isFileSent = false. The caller then removes it from the send list
                // and moves on, so one unreadable file does not stop the media sync.
                callback.onSuccess(false, fileToSend);
                return;
            }


            // Salvo in locale il nome del file da inviare perchè viene passato ad una classe anonima
            finalSendFileName = sendFileName;

            // Effettuo lo split del file in più segmenti
            int maxSize = DEFAULT_READ_FILE_BUFFER_SIZE;
            // The file is cut into segments of at most DEFAULT_READ_FILE_BUFFER_SIZE (524288)
            // bytes, and the last segment holds the remainder. For example, a 1,200,000 byte file
            // gives segmentTot = 3, with segments of 524288, 524288 and 151424 bytes. An empty
            // file is skipped by the check above, so chunks always holds at least one segment.
            chunks = Partition.ofSize(Arrays.asList(ArrayUtils.toObject(fileData)), maxSize);
            segmentTot = chunks.size();

            // Creo l'oggetto che si occuperà dell'invio dei dati al server
            httpClient = MdcHttpClient.getInstance();

        } catch (Exception e) {
            // A failure while splitting or fetching the client stops this file with onFailure, so
            // the media loop stops as well.
            Logger.e(e);
            callback.onFailure(fileToSend);
            return;
        }


        // Callback chiamata una volta ricevuta risposta dal server
        final MdcHttpClient finalHttpClient = httpClient;
        final String finalMDCSYNCSERVER_LOCATION = MDCSYNCSERVER_LOCATION;
        final int finalIdd = idd;
        final int finalIdq = idq;
        final int finalIdgr = idgr;
        final int finalProgressivo = progressivo;

        ///////////////////////////////////////////////////////////////////////////////////////////
        // Callback for error management and chunks writing
        ///////////////////////////////////////////////////////////////////////////////////////////
        try {

            MdcHttpRequestCallback mdcHttpRequestCallback = new MdcHttpRequestCallback() {

                // Counts acknowledged segments. The first segment goes out below before any reply,
                // so after the k-th OK the segment at 0-based index k is next and is sent numbered
                // k+1. With three segments: OK 1 sends index 1 as 2, OK 2 sends index 2 as 3, and
                // OK 3 equals segmentTot, which ends the upload.
                private int segmentCount = 0;

                @Override
                public void onFailure(IOException e) {
                    callback.onFailure(fileToSend);
                }

                @Override
                public void onResponse(MdcHttpResponse response) {
                    if (response.isOk()) {

                        // RIUSCITO
                        segmentCount = segmentCount + 1;
                        if (segmentCount < segmentTot) {
                            try {

                                ///////////////////////////////////////////////////////////////////////////////////////////
                                // Invio il segmento successivo del file
                                ///////////////////////////////////////////////////////////////////////////////////////////
                                byte[] sendFileSegment = ArrayUtils.toPrimitive(chunks.get(segmentCount).toArray(new Byte[chunks.get(segmentCount).size()]));
                                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                                multipartBuilder
                                        .addFormDataPart("deviceParam", deviceToken)
                                        .addFormDataPart("userParam", serverUser)
                                        .addFormDataPart("pwdParam", DUMMY_SINGLETON_PWD)
                                        .addFormDataPart("areaParam", DUMMY_SINGLETON_AREA)
                                        .addFormDataPart("idqParam", String.valueOf(finalIdq))
                                        .addFormDataPart("idgrParam", String.valueOf(finalIdgr))
                                        .addFormDataPart("iddParam", String.valueOf(finalIdd))
                                        .addFormDataPart("progressivoParam", String.valueOf(finalProgressivo))
                                        .addFormDataPart("filesegmenttot", String.valueOf(segmentTot))
                                        .addFormDataPart("filesegmentcount", String.valueOf(segmentCount + 1))
                                        .addFormDataPart("filename", finalSendFileName, RequestBody.create(sendFileSegment));
                                RequestBody body = multipartBuilder.build();

                                // Creo request contenente il segmento successivo del file
                                Request reqsendFileSegment = new Request.Builder()
                                        .url(finalMDCSYNCSERVER_LOCATION)
                                        .post(body)
                                        .build();

                                final MdcHttpRequest mdcHttpRequest = new MdcHttpRequest(serverSyncBaseUrl, reqsendFileSegment, RequestHeader.BEARER_AND_MDC);
                                // The same callback instance handles the reply to every segment,
                                // which is what keeps segmentCount running from one request to the
                                // next.
                                finalHttpClient.asyncExecute(mdcHttpRequest, this);
                            } catch (Exception e) {
                                Logger.e(e);
                                callback.onFailure(fileToSend);
                            }
                        } else {

                            ///////////////////////////////////////////////////////////////////////////////////////////
                            // Invio completato con successo
                            ///////////////////////////////////////////////////////////////////////////////////////////
                            if (finalSendFileName.startsWith(Environment.getDataDirectory().getAbsolutePath())) {
                                try {
                                    FileUtils.forceDelete(new File(finalSendFileName));
                                } catch (Exception ioe) {
                                    Logger.e(ioe);
                                }
                            }
                            callback.onSuccess(true, fileToSend);
                        }

                    } else {

                        // ERRORE DA PARTE DEL SERVER
                        callback.onFailure(fileToSend);
                    }
                }
            };


            ///////////////////////////////////////////////////////////////////////////////////////////
            // Invio il primo segmento del file al server
            ///////////////////////////////////////////////////////////////////////////////////////////
            byte[] sendFileSegment = ArrayUtils.toPrimitive(chunks.get(0).toArray(new Byte[chunks.get(0).size()]));
            // The first segment is built from the local variables. Follow-up segments use the
            // final copies captured by the callback, which hold the same values.
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            multipartBuilder
                    .addFormDataPart("deviceParam", deviceToken)
                    .addFormDataPart("userParam", serverUser)
                    .addFormDataPart("pwdParam", DUMMY_SINGLETON_PWD)
                    .addFormDataPart("areaParam", DUMMY_SINGLETON_AREA)
                    .addFormDataPart("idqParam", String.valueOf(idq))
                    .addFormDataPart("idgrParam", String.valueOf(idgr))
                    .addFormDataPart("iddParam", String.valueOf(idd))
                    .addFormDataPart("progressivoParam", String.valueOf(progressivo))
                    .addFormDataPart("filesegmenttot", String.valueOf(segmentTot))
                    .addFormDataPart("filesegmentcount", String.valueOf(1))
                    .addFormDataPart("filename", sendFileName, RequestBody.create(sendFileSegment));
            RequestBody body = multipartBuilder.build();

            // Creo request contenente il primo segmento del file
            Request reqsendFileSegment = new Request.Builder()
                    .url(MDCSYNCSERVER_LOCATION)
                    .post(body)
                    .build();

            final MdcHttpRequest mdcHttpRequest = new MdcHttpRequest(serverSyncBaseUrl, reqsendFileSegment, RequestHeader.BEARER_AND_MDC);
            // Only the first segment is queued here; every later segment is sent from inside the
            // callback after the previous one's OK.
            httpClient.asyncExecute(mdcHttpRequest, mdcHttpRequestCallback);

        } catch (Exception e) {
            Logger.e(e);
            try {
                callback.onFailure(fileToSend);
            } catch (Exception e2) {
                Logger.e(e2);
                callback.onFailure(fileToSend);
            }
        }
    }




    /**
     * Closes quietly: null is skipped and any exception from close is dropped. Callers can
     * therefore use it on streams that were never opened and on responses that were already
     * closed.
     */
    private void silentClose(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            // Errore di chiusura ignorato
        }


    }

}
