/*
 * Builds a JSON POST from a PasswordRecoverMessage and hands it to MdcHttpClient's asynchronous
 * executor. The HTTP callback then forwards every outcome to the caller's
 * ServiceUtilClientMessageCallback through the MHandler created in the constructor. Outcomes map
 * to status strings. A transport error gives "CONNECTION". A response that is not OK gives the
 * server's RespError status, or "GENERAL" when the body cannot be parsed. An exception while
 * building or queuing the request gives "GENERAL".
 */
package com.belsaro.mdc.android.advancedfeatures.serviceutil;

import android.content.Context;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.client.MdcHttpRequest;
import com.belsaro.mdc.android.network.client.MdcHttpRequestCallback;
import com.belsaro.mdc.android.network.client.MdcHttpResponse;
import com.belsaro.mdc.android.network.model.RespError;
import com.belsaro.mdc.android.os.MHandler;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The ServiceUtilClient sends service messages of the app (password recovery) to the sync server.
 * The path on the sync server base URL is the config value "passwordrecoverlocation", by default
 * DEFAULT_PASSWORD_RECOVER_LOCATION.
 */
public class ServiceUtilClient {

    private static final String TAG = "SERVICE_UTIL_CLIENT";
    public static final String DEFAULT_PASSWORD_RECOVER_LOCATION = "/syncserver/user/password/recover";

    private Context mContext = null;

    /**
     * Every result is posted through this handler; the HTTP callback never calls the caller's
     * callback directly.
     */
    private MHandler mWorkerCallbackHandler = null;


    public ServiceUtilClient(Context context){
        this.mContext = context;
        this.mWorkerCallbackHandler = new MHandler();
    }


    /**
     * Asks the server to send the user a password recovery message; the result reaches callback
     * once, on mWorkerCallbackHandler's thread. The user is not logged in, so the request carries
     * the API key.
     */
    public void sendPasswordRecoverMessage(String serverBaseUrl, String serverArea, String userEmail, PasswordRecoverMessage message, ServiceUtilClientMessageCallback callback){
        try {
            String location = StringUtils.trim(AppConfig.getInstance().getStringValue("passwordrecoverlocation"));
            // A blank or missing setting selects DEFAULT_PASSWORD_RECOVER_LOCATION. The path is
            // appended to serverBaseUrl as it is, so it must start with "/" when the base URL has
            // no trailing slash.
            String serverUrl = serverBaseUrl + (location.isEmpty() ? DEFAULT_PASSWORD_RECOVER_LOCATION : location);

            // The caller's message object is changed in place and keeps these values afterwards.
            message.setUser(userEmail, serverArea);
            RequestBody body = RequestBody.create(message.toJson(), MdcHttpClient.MEDIA_TYPE_JSON);
            Request request = new Request.Builder()
                    .url(serverUrl)
                    .post(body)
                    .build();

            MdcHttpClient.getInstance().asyncExecute(new MdcHttpRequest(serverBaseUrl, request, MdcHttpRequest.RequestHeader.APIKEY_AND_MDC), new MdcHttpRequestCallback() {
                @Override
                public void onFailure(IOException e) {
                    Logger.d(TAG, "sendPasswordRecoverMessage - failure: " + e.getMessage());
                    mWorkerCallbackHandler.post(() -> callback.onFailure("CONNECTION"));
                }

                @Override
                public void onResponse(MdcHttpResponse response) {
                    // The body is read before the branch because both branches may need it and the
                    // response is closed at the end.
                    String responseBody = response.getBodyAsString();
                    if (response.isOk()) {
                        mWorkerCallbackHandler.post(() -> callback.onSuccess());
                    } else {
                        RespError respError = null;
                        try {
                            // A body that is not a RespError JSON, such as an empty or HTML error
                            // page, is logged and reported as "GENERAL" below.
                            respError = RespError.fromJson(responseBody, RespError.class);
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                        String status = respError != null ? respError.getStatus() : "GENERAL";
                        mWorkerCallbackHandler.post(() -> callback.onFailure(status));
                    }
                    response.close();
                }
            });
        } catch (Exception e) {
            // Covers errors before the request is queued, such as an invalid URL rejected by
            // Request.Builder. The failure is still posted through the handler, not called inline.
            mWorkerCallbackHandler.post(() -> callback.onFailure("GENERAL"));
            Logger.e(e);
        }
    }
}
