/*
 * Wraps an OkHttp request and rebuilds it with the headers the server expects, chosen by a
 * RequestHeader mode. Date and Accept-Language are always set, then an API-key or bearer
 * Authorization header is added, and optionally area, user and device id headers taken from
 * AppConfig and AppLogin. The base URL and mode are kept so that MdcHttpClient can refresh the
 * session and build an equivalent request.
 */
package com.belsaro.mdc.android.network.client;

import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.log.Logger;

import java.util.Date;

import okhttp3.Request;

public class MdcHttpRequest {

    /**
     * NONE adds only Date and Accept-Language; APIKEY and BEARER add Authorization; the _AND_MDC
     * variants also add X-Mdc-Area, X-Mdc-User and X-Mdc-DeviceId.
     */
    public enum RequestHeader {
        NONE,
        APIKEY,
        APIKEY_AND_MDC,
        BEARER,
        BEARER_AND_MDC
    }

    public static final String TAG = "HTTP_REQUEST";

    private String mServerBaseUrl;
    private Request mRequest;
    private RequestHeader mRequestHeader;

    /**
     * set replaces any Date and Accept-Language already present, whereas addHeader appends, so
     * Authorization or X-Mdc headers already on the passed request remain next to the new ones.
     */
    public MdcHttpRequest(final String severBaseUrl, final Request request, final RequestHeader requestHeader) {

        this.mServerBaseUrl = severBaseUrl;
        this.mRequest = request;
        this.mRequestHeader = requestHeader;

        // new request builder
        Request.Builder builder = request.newBuilder();

        // set date and language
        builder.headers(mRequest.headers().newBuilder().set("Date", new Date()).build());
        // Starts from the builder's current headers so the Date just set is kept.
        builder.headers(builder.build().headers().newBuilder().set("Accept-Language", AppLang.getInstance().getLang()).build());

        Logger.d(TAG, "Request url: " + request.url());

        // set api key
        if(requestHeader == RequestHeader.APIKEY || requestHeader == RequestHeader.APIKEY_AND_MDC) {
            final String authHeader = "MDC-HS256 <API_KEY>";
            builder.addHeader("Authorization", authHeader);
            Logger.d(TAG, "Header Authorization: MDC-HS256 <hidden>");
        }

        // set x session
        if(requestHeader == RequestHeader.BEARER || requestHeader == RequestHeader.BEARER_AND_MDC) {
            // Without a cached session the token is empty and the header becomes "bearer ".
            String authKey = "";
            MdcHttpSession currentSession = MdcHttpSessionCache.getSession();
            if(currentSession != null) {
                authKey = currentSession.getAccessToken();
            }
            final String authHeader = "bearer " + authKey;
            builder.addHeader("Authorization", authHeader);
            Logger.d(TAG, "Header Authorization: bearer <hidden>");
        }

        // set x mdc
        if(requestHeader == RequestHeader.APIKEY_AND_MDC || requestHeader == RequestHeader.BEARER_AND_MDC) {

            // Values are taken at construction, so a request built before a login change keeps the
            // old area, user and device id.
            AppConfig config = AppConfig.getInstance();
            AppLogin login = AppLogin.getInstance();

            AppLogin.ConnectionParams connectionParams = login.getConnectionParams();
            AppLogin.UserParams userParams = login.getUserParams();

            String deviceId = config.getDeviceId();
            String area = connectionParams.getServerArea();
            String user = userParams.getServerUser();

            builder.addHeader("X-Mdc-Area", area);
            builder.addHeader("X-Mdc-User", user);
            builder.addHeader("X-Mdc-DeviceId", deviceId);

            Logger.d(TAG, "Header X-Mdc-Area: " + area);
            Logger.d(TAG, "Header X-Mdc-User: " + user);
            Logger.d(TAG, "Header X-Mdc-DeviceId: " + deviceId);
        }

        // new request
        mRequest = builder.build();
    }

    /**
     * Package-private accessors used by MdcHttpClient for the refresh and the retry.
     */
    String getServerBaseUrl() {
        return mServerBaseUrl;
    }

    RequestHeader getRequestHeader() {
        return mRequestHeader;
    }

    Request getHttpRequest() {
        return mRequest;
    }
}
