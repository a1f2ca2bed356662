package com.belsaro.mdc.android.util.metrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belsaro.android.lib.util.GZipUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.log.Logger;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends each registry snapshot, gzip-compressed, to the telemetry endpoint. The session id is
 * fixed for the life of the instance.
 */
public final class MetricsUploader {

    public static final MetricsUploader INSTANCE = new MetricsUploader();

    private final OkHttpClient mOkHttpClient;
    private final String session;
    /**
     * The end time of one snapshot becomes the start time of the next, so consecutive reports
     * cover back-to-back intervals.
     */
    private long lastSnapshotTs;
    private JsonObject metricKeys;

    /** The setting "metricsbaseurl" points the upload at another service; empty keeps the built-in address. */
    private static String getBaseUrl() {
        String url = StringUtils.trim(AppConfig.getInstance().getStringValue(AppConfig.ParamsKeys.METRICSBASEURL));
        return url.isEmpty() ? "https://stats.collector.example" : url;
    }

    public MetricsUploader() {
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .build();
        session = UUID.randomUUID().toString();
        lastSnapshotTs = System.currentTimeMillis();
        metricKeys = new JsonObject();
    }

    /**
     * Clear the app metric configuration.
     */
    public void clearKeys() {
        // Replaces the object rather than emptying it, because an earlier snapshot may already
        // hold a reference to the old one.
        metricKeys = new JsonObject();
    }

    /**
     * Add a key to the app metric configuration.
     *
     * @param key   name
     * @param value value
     */
    public void addKey(final String key, final String value) {
        metricKeys.addProperty(key, value);
    }

    /**
     * Collect meters, create a snapshot and send it to the metrics web service
     */
    public void uploadSnapshot() {
        // Any failure while building or queueing the upload is logged and swallowed, so callers
        // never see an exception.
        try {
            sendSnapshot();

        } catch (Exception e) {
            Logger.e("unable to upload metrics: " + e.getMessage());
        }
    }

    /**
     * Create a snapshot, compress it and post it to the metrics web service
     */
    private void sendSnapshot() throws IOException {
        byte[] zipBody = GZipUtils.compress(getSnapshot().toString());

        Request request = new Request.Builder()
                .url(getBaseUrl() + "/g-telemetry/v0/app/report")
                .header("Content-Encoding", "gzip")
                .header("Authentication", "MDC-HS256 YOUR_API_TOKEN")
                .post(RequestBody.create(zipBody))
                .build();

        // The call is asynchronous, so this method returns before the server answers. Failures and
        // status codes are only logged, and the reset data is not restored.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e("unable to upload metrics: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Logger.d("metrics upload result: " + response.code());
                response.close();
            }
        });
    }

    /**
     * Create a snapshot from all the current meters and reset them.
     *
     * @return json representing snapshot
     */
    private JsonObject getSnapshot() {
        long ts = System.currentTimeMillis();

        // Passing true resets every collector, so each upload carries only the events since the
        // previous upload.
        JsonArray metrics = MetricsCollectorRegistry.INSTANCE.getSnapshot(true);

        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("ts_start", lastSnapshotTs);
        snapshot.addProperty("ts_end", ts);
        snapshot.addProperty("session", session);
        snapshot.add("metric_key", metricKeys);
        snapshot.add("data", metrics);
        // Advanced even if the later send fails, so that interval's data is not resent.
        lastSnapshotTs = ts;
        return snapshot;
    }
}
