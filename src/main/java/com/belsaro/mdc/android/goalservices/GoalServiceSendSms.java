/*
 * Sends an SMS by posting JSON to an HTTP endpoint and reports the result through a Callback.
 * sendSms wraps the single recipient and the message in a SmsJson, serializes it with Gson and
 * queues an authorized POST on a new OkHttpClient. The call returns at once, and the outcome
 * arrives later through mWorkerCallbackHandler, which the constructor creates. getEndPoint is read
 * on every send, so a changed setting applies to the next message.
 */
package com.belsaro.mdc.android.goalservices;

import com.google.gson.Gson;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.gui.BuildConfig;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.os.MHandler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends an SMS through the messaging service API.
 */
public class GoalServiceSendSms {
    /**
     * Callback methods are posted through this handler instead of being called directly from the
     * OkHttp response callbacks.
     */
    private MHandler mWorkerCallbackHandler;

    private static final String TAG = "SEND_SMS_UTIL";

    public GoalServiceSendSms() {
        mWorkerCallbackHandler = new MHandler();
    }

    /** The setting "smsserviceendpoint" points the app at another SMS service; empty keeps BuildConfig's. */
    private static String getEndPoint() {
        String url = StringUtils.trim(AppConfig.getInstance().getStringValue(AppConfig.ParamsKeys.SMSSERVICEENDPOINT));
        return url.isEmpty() ? BuildConfig.SMS_SERVICE_END_POINT : url;
    }

    /**
     * Always returns true because the request is only queued here; a failure is reported only
     * through callback.onError, and with a null callback the result is dropped.
     */
    public boolean sendSms (final String toPhoneNumber, final String message, final Callback callback) {

        // Gson uses SmsJson's field names as the JSON keys, so renaming a field changes the
        // request body.
        SmsJson dataObj = new SmsJson(new String[]{toPhoneNumber}, message, BuildConfig.SMS_SERVICE_DATA_SOURCE);
        String json = new Gson().toJson(dataObj);
        Logger.d(TAG, "sendSms json: " + json);

        OkHttpClient client = new OkHttpClient.Builder().build();
        RequestBody body = RequestBody.create(json, MdcHttpClient.MEDIA_TYPE_JSON);

        Request request = new Request.Builder()
                .addHeader("Authorization", "HS256 "+ BuildConfig.SMS_SERVICE_API_KEY)
                .url(getEndPoint())
                .post(body)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection and I/O failures arrive here, with no response to close.
                if (callback != null)
                    mWorkerCallbackHandler.post(callback::onError);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callback != null) {
                    if (response.isSuccessful())
                        mWorkerCallbackHandler.post(callback::onSuccess);
                    else
                        mWorkerCallbackHandler.post(callback::onError);
                }
                // Closed whether or not a callback exists, which releases the connection; the
                // response body is never read.
                response.close();
            }
        });

        return true;
    }

    /**
     * Gson reads these private fields by reflection, so they need no getters.
     */
    private static class SmsJson {
        private String[] recipients;
        private String body;
        private  String dataSourceName;

        public SmsJson(String[] recipients, String body, String dataSourceName) {
            this.recipients = recipients;
            this.body = body;
            this.dataSourceName = dataSourceName;
        }
    }

    public interface Callback {
        void onSuccess ();
        void onError ();
    }

}
