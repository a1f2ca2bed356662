package com.belsaro.mdc.android.network.client;

import android.util.Log;

import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.network.model.RespError;
import com.belsaro.mdc.android.util.HumansUtil;
import com.belsaro.mdc.android.util.metrics.Histogram;
import com.belsaro.mdc.android.util.metrics.MetricsCollector;
import com.belsaro.mdc.android.util.metrics.MetricsUnit;
import com.belsaro.mdc.android.util.metrics.TopK;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;

/**
 * Singleton wrapper over one OkHttpClient; timeouts are read from a cached JSON file once, when
 * the instance is built, so later setParams calls only affect a client created afterwards.
 */
public final class MdcHttpClient {

    private final static int CONNECTION_TIMEOUT = 10000; // in millisecondi
    private final static int CONNECTION_READ_TIMEOUT = 30000; // in millisecondi
    private final static int CONNECTION_WRITE_TIMEOUT = 10000; // in millisecondi
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    private final static String PARAMS_FOLDER_NAME = AppResources.getDownloadFolder() + "/connection";
    private final static String PARAMS_FILE_NAME = "cache-mdchttpclientparams.json";

    private static final String TAG = "MDC_HTTP_CLIENT";
    private static final String STATUS_SESSION_EXPIRED = "SESSION_EXPIRED";

    private OkHttpClient mOkHttpClient;
    /**
     * Static so setParams can change them before the singleton exists; they start at the constants
     * above and are overwritten by the params file.
     */
    private static long mConnectTimeout = CONNECTION_TIMEOUT;
    private static long mReadTimeout = CONNECTION_READ_TIMEOUT;
    private static long mWriteTimeout = CONNECTION_WRITE_TIMEOUT;
    private static MdcHttpClient instance = null;

    private final Histogram httpTimeHisto = new MetricsCollector.Builder()
            .setName("mdc_http_time_histo")
            .setLabel("MDC Http Client Execution Times")
            .setUnit(MetricsUnit.TIME_MS)
            .register(new Histogram(Histogram.DEFAULT_DURATION_BOUNDS));

    private final TopK httpTimeTopK = new MetricsCollector.Builder()
            .setName("mdc_http_top_times")
            .setLabel("MDC Http Client Top Execution Times")
            .setUnit(MetricsUnit.TIME_MS)
            .register(new TopK(TopK.TopKStoreType.MinMax, 10));

    private final Histogram httpRtTimeHisto = new MetricsCollector.Builder()
            .setName("mdc_http_rt_time_histo")
            .setLabel("MDC Http Client Round Trip Times")
            .setUnit(MetricsUnit.TIME_MS)
            .register(new Histogram(Histogram.DEFAULT_DURATION_BOUNDS));

    private final TopK httpRtTimeTopK = new MetricsCollector.Builder()
            .setName("mdc_http_rt_top_times")
            .setLabel("MDC Http Client Top Round Trip Times")
            .setUnit(MetricsUnit.TIME_MS)
            .register(new TopK(TopK.TopKStoreType.MinMax, 10));


    /**
     * readParams must run before the builder reads the timeouts, otherwise the cached values are
     * ignored and the defaults are used.
     */
    private MdcHttpClient() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        readParams();

        // set connect timeout
        builder.connectTimeout(mConnectTimeout, TimeUnit.MILLISECONDS);

        // set read timeout
        builder.readTimeout(mReadTimeout, TimeUnit.MILLISECONDS);

        // set write timeout
        builder.writeTimeout(mWriteTimeout, TimeUnit.MILLISECONDS);

        // new client
        mOkHttpClient = builder.build();
    }

    /**
     * Lazy creation with no locking: two threads calling this at the same time can each build a
     * client.
     */
    public static MdcHttpClient getInstance() {

        if(instance == null) {
            instance = new MdcHttpClient();
        }

        return instance;
    }

    /**
     * Creates the connection folder on first use so both writing and reading the params file have
     * a parent directory.
     */
    private static File getParamsFile() {

        File paramsFolder = new File(PARAMS_FOLDER_NAME);

        if(!paramsFolder.exists()) {
            paramsFolder.mkdirs();
        }

        return new File(paramsFolder, PARAMS_FILE_NAME);
    }

    /**
     * The statics are updated only after the file write succeeds; on IOException the old timeouts
     * stay in memory and the file is left as it was.
     */
    public static void setParams(long connectTimeout, long readTimeout, long writeTimeout) {

        File paramsFile = getParamsFile();

        Params params = new Params(connectTimeout, readTimeout, writeTimeout);

        try {
            FileUtils.writeStringToFile(paramsFile, params.toJson(), "UTF-8");
            mConnectTimeout = params.getConnectTimeout();
            mReadTimeout = params.getReadTimeout();
            mWriteTimeout = params.getWriteTimeout();
        } catch (IOException e) {
            Logger.e(e);
        }
    }

    /**
     * A missing file lands in the IOException branch and leaves the defaults; an empty or blank
     * file is skipped after trimming.
     */
    private void readParams() {

        File paramsFile = getParamsFile();

        try {
            String paramsJson = StringUtils.trim(FileUtils.readFileToString(paramsFile, "UTF-8"));
            if(!paramsJson.isEmpty()) {
                Params params = Params.fromJson(paramsJson, Params.class);
                mConnectTimeout = params.getConnectTimeout();
                mReadTimeout = params.getReadTimeout();
                mWriteTimeout = params.getWriteTimeout();
            }
        } catch (IOException e) {
            Logger.e("MdcHttpClient params file not found");
        }
    }

    private void updateStats(Response response, long httpMillis) {
        String urlCode = response.request().method() + " " + response.request().url() + " - " + response.code();
        httpTimeHisto.add(httpMillis);
        httpTimeTopK.add(urlCode, httpMillis);
        // Metriche col tempo di sola elaborazione del server
        String xQueueAndExecTimeStr = response.headers().get("X-QueueAndExecTime");
        // When the server reports its queue plus execution time, that time is subtracted to leave
        // the network round trip; e.g. 850 ms total with a header of 600 records 250 ms.
        if (xQueueAndExecTimeStr != null && !xQueueAndExecTimeStr.isEmpty()) {
            long xQueueAndExecTime = Long.parseLong(xQueueAndExecTimeStr);
            httpRtTimeHisto.add(httpMillis - xQueueAndExecTime);
            httpRtTimeTopK.add(urlCode, httpMillis - xQueueAndExecTime);
        }
    }


    /**
     * Elapsed time is measured with nanoTime, which is monotonic, and converted to milliseconds
     * only when the response arrives.
     */
    public void asyncExecute(final MdcHttpRequest request, final MdcHttpRequestCallback callback) {

        final long startTime = System.nanoTime();
        Log.d(TAG, "asyncExecute - request body " + request.getHttpRequest().body());

        Call call = mOkHttpClient.newCall(request.getHttpRequest());
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                final long httpMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
                updateStats(response, httpMillis);

                Logger.d(TAG, "asyncExecute - " + response.code() + " " + call.request().url() + " time " + HumansUtil.humanTimeMillis(httpMillis));

                // Runs before the refresh check so that a successful login response is stored in
                // the session cache before any retry.
                checkSaveSession(call.request(), response);

                if(needRefreshToken(response)) {

                    // This is a blocking call made on OkHttp's callback thread, so the callback
                    // waits until the refresh finishes.
                    boolean refreshResult = refreshToken(request.getServerBaseUrl());

                    if(refreshResult == true) {

                        // The request is rebuilt from URL, method and body only; its headers are
                        // dropped on purpose, so MdcHttpRequest adds a fresh Date and an
                        // Authorization header with the new token.
                        Request newRequest = new Request.Builder()
                                .url(request.getHttpRequest().url())
                                .method(request.getHttpRequest().method(), request.getHttpRequest().body())
                                .build();

                        MdcHttpRequest newMdcRequest = new MdcHttpRequest(
                                request.getServerBaseUrl(),
                                newRequest,
                                request.getRequestHeader()
                        );

                        Log.d(TAG, "asyncExecute - re-request body " + newMdcRequest.getHttpRequest().url());
                        Call newCall = mOkHttpClient.newCall(newMdcRequest.getHttpRequest());
                        // The retried call is neither checked for another expiry nor added to the
                        // stats, so at most one refresh happens per async call.
                        newCall.enqueue(new Callback() {

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                Log.d(TAG, "asyncExecute - re-request response body " + response.peekBody(Long.MAX_VALUE).string());
                                callback.onResponse(new MdcHttpResponse(response));
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                callback.onFailure(e);
                            }
                        });

                    } else {
                        callback.onFailure(new IOException("Unable to refresh token"));
                    }
                } else {
                    callback.onResponse(new MdcHttpResponse(response));
                }



            }
        });

    }

    /**
     * Synchronous version of asyncExecute: it blocks the calling thread, so it must not run on the
     * main thread.
     */
    public MdcHttpResponse execute(final MdcHttpRequest request) throws IOException {

        Call call = mOkHttpClient.newCall(request.getHttpRequest());
        Response response = call.execute();

        checkSaveSession(call.request(), response);

        if(needRefreshToken(response)) {


            boolean refreshResult = refreshToken(request.getServerBaseUrl());

            if(refreshResult == true) {

                Request newRequest = new Request.Builder()
                        .url(request.getHttpRequest().url())
                        .method(request.getHttpRequest().method(), request.getHttpRequest().body())
                        .build();

                MdcHttpRequest newMdcRequest = new MdcHttpRequest(
                        request.getServerBaseUrl(),
                        newRequest,
                        request.getRequestHeader()
                );

                // Recursing through execute means that if the retry is also rejected as expired,
                // it refreshes again, with no limit on the number of tries.
                return execute(newMdcRequest);

            } else {
                throw new IOException("Unable to refresh token");
            }
        } else {
            return new MdcHttpResponse(response);
        }
    }

    public boolean sessionTokenExists() {
        return MdcHttpSessionCache.sessionExists();
    }

    public MdcHttpSession getCurrentSession() {
        return MdcHttpSessionCache.getSession();
    }

    /**
     * Only 200 responses from the login endpoints are cached; the URL is compared by suffix, so a
     * query string would stop the match.
     */
    private void checkSaveSession(Request request, Response response) {

        final String loginPath = "/syncserver/login";
        final String loginOauthPath = "/syncserver/login/oauth";

        if(response.code() == 200) {

            String url = StringUtils.trim(request.url().toString());

            if(url.endsWith(loginPath) || url.endsWith(loginOauthPath)) {
                try {
                    // Recupero i dati della sessione
                    RespSession session = RespSession.fromJson(response.peekBody(Long.MAX_VALUE).string(), RespSession.class);

                    // SE la sessione é stata recuperata correttamente => lo inserisco nella cache
                    if(session != null) MdcHttpSessionCache.setSession(session.getSession());
                } catch (Exception ex) {
                    Logger.e(ex);
                }
            }
        }
    }

    /**
     * A non-200 response whose body cannot be parsed as RespError, or has a null status, counts as
     * no refresh needed, and the response is passed on unchanged.
     */
    private boolean needRefreshToken(Response response) {

        if(response.code() != 200) {
            try {
                RespError respError = RespError.fromJson(response.peekBody(Long.MAX_VALUE).string(), RespError.class);
                if(respError != null) {
                    String status = respError.getStatus();
                    if(status.equals(STATUS_SESSION_EXPIRED)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "needRefreshToken", e);
            }
        }

        return false;
    }

    /**
     * Returns false when no session is cached, when the server answers anything other than 200, or
     * on any exception; the cache changes only on success.
     */
    private boolean refreshToken(final String serverBaseUrl) {

        boolean result = false;

        MdcHttpSession currentSession = MdcHttpSessionCache.getSession();

        if(currentSession != null) {
            try {
                String refreshTokenUrl = serverBaseUrl + "/syncserver/session/refresh";
                // Only the refresh token is sent; the provider and id token stay null.
                ReqRefreshToken reqRefreshToken = new ReqRefreshToken(null, null, currentSession.getRefreshToken());

                RequestBody requestBody = RequestBody.create(reqRefreshToken.toJson(), MEDIA_TYPE_JSON);
                Request request = new Request.Builder()
                        .url(refreshTokenUrl)
                        .post(requestBody)
                        .build();

                MdcHttpRequest mdcHttpRequest = new MdcHttpRequest(
                        serverBaseUrl,
                        request,
                        MdcHttpRequest.RequestHeader.APIKEY_AND_MDC
                );

                // Runs directly on mOkHttpClient instead of through execute, so a refresh that
                // fails with SESSION_EXPIRED cannot start another refresh.
                Response response = mOkHttpClient.newCall(mdcHttpRequest.getHttpRequest()).execute();

                if(response.code() == 200) {

                    // Recupero i dati della sessione
                    RespSession newSession = RespSession.fromJson(response.peekBody(Long.MAX_VALUE).string(), RespSession.class);

                    // SE la sessione é stata recuperata correttamente => lo inserisco nella cache
                    if(newSession != null) {
                        MdcHttpSessionCache.setSession(newSession.getSession());
                        result = true;
                    }
                }

            } catch (Exception ex) {
                Logger.e(ex);
            }
        }
        return result;
    }

    /**
     * Its field names form the JSON keys of the params cache file, so renaming them makes files
     * saved before the rename unreadable.
     */
    private static class Params extends JSONModel {

        private long connectTimeout;
        private long readTimeout;
        private long writeTimeout;

        public Params(long connectTimeout, long readTimeout, long writeTimeout) {
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            this.writeTimeout = writeTimeout;
        }

        public long getConnectTimeout() {
            return connectTimeout;
        }

        public long getReadTimeout() {
            return readTimeout;
        }

        public long getWriteTimeout() {
            return writeTimeout;
        }
    }

    private static class RespSession extends JSONModel {

        private MdcHttpSession session;

        public MdcHttpSession getSession() {
            return session;
        }
    }

    private static class ReqRefreshToken extends JSONModel {

        private String authProvider;
        private String authIdToken;
        private String refreshToken;

        public ReqRefreshToken(String authProvider, String authIdToken, String refreshToken) {
            this.authProvider = authProvider;
            this.authIdToken = authIdToken;
            this.refreshToken = refreshToken;
        }

        public String getAuthProvider() {
            return authProvider;
        }

        public String getAuthIdToken() {
            return authIdToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }
    }

}
