package com.quadarix.livesdk;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quadarix.mapssdk.JSONUtil;
import com.quadarix.mapssdk.URITemplate;
import com.quadarix.mapssdk.dbglog;
import com.quadarix.mapssdk.errors.MIError;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Get a snapshot of all the current {@link LiveUpdate}'s for a given topic.
 */
class LiveStateLoader {

    final private static String logTag = LiveStateLoader.class.getSimpleName();

    /** Base url of the live state service (setting: LiveDataManager.setServiceUrls) */
    static String serviceUrl = "https://liveapi.service.example";



    /**
     * Fetching current {@link LiveUpdate}'s that matches the given topic using okhttp.
     *
     * @param topic                  Topic sent, returns all topics that matches the requested topic
     * @param modifiedSinceTimestamp If not null, only data modified since this timestamp is requested.
     * @param listener               This event listener receives live data for a given topic as a list of LiveUpdates.
     */
    final void fetchLiveState(final String topic, final String modifiedSinceTimestamp, final LiveStateResultListener listener) {
        // Capacity 2 covers the topic and the optional onlyModifiedSince value.
        HashMap<String, String> values = new HashMap<>(2);
        URITemplate template = new URITemplate();
        String url = null;
        if (modifiedSinceTimestamp != null) {
            url = serviceUrl + "/api/state?topic={topic}" + "&onlyModifiedSince={onlyModifiedSince}";
            values.put("onlyModifiedSince", modifiedSinceTimestamp);
        } else {
            url = serviceUrl + "/api/state?topic={topic}";
        }
        String topicEncoded = "";
        try {
            // Percent-encodes the topic so "/", "+" and "#" survive as query text, for example
            // "ds/+" becomes "ds%2F%2B". If encoding throws, an empty topic is sent.
            topicEncoded = URLEncoder.encode(topic, StandardCharsets.UTF_8.displayName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        values.put("topic", topicEncoded);
        template.setTemplate(url);
        final String requestURL = template.generate(values);
        Request request1 = new Request.Builder().url(requestURL).build();
        // Creates a new OkHttp client for every fetch.
        OkHttpClient client = new OkHttpClient.Builder().build();
        final Request request = request1;
        // Runs asynchronously. OkHttp calls back on its own background thread, not the caller's.
        client.newCall(request1).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (dbglog.isDeveloperMode()) {
                    dbglog.LogI(logTag, "Call failed - " + call.toString());
                }
                listener.onDataReturned(null, new MIError(100, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                MIError miError = null;
                if (response.isSuccessful()) {
                    String jsonResponse = response.body().string();
                    List<LiveUpdate> liveUpdateList = parseLiveUpdates(jsonResponse);
                    // An empty or unparseable body means the listener is not called at all.
                    if (liveUpdateList != null) {
                        listener.onDataReturned(liveUpdateList, miError);
                    }
                } else {
                    if (dbglog.isDeveloperMode()){
                        dbglog.Log(logTag, "HTTP Error: "+ response.code() + "url: "+ request.url());
                    }
                    // isSuccessful() covers 200–299 only, so 304 lands here. Status codes other
                    // than 304 and 400 are reported with their HTTP code.
                    switch (response.code()){
                        case 304:{
                            miError = new MIError(6004,"Live data not modified");
                            break;
                        }
                        case 403:{
                            miError = new MIError(100,response.code());
                            break;
                        }
                        case 400:
                            miError = new MIError(20, "Topic sent to server was invalid");
                            break;
                        default:
                            miError = new MIError(100, response.code());
                            break;
                    }
                    if (miError != null) {
                        listener.onDataReturned(null, miError);
                    }
                }
                // Closing releases the connection back to OkHttp.
                response.close();
            }
        });
    }

    /**
     * Helper method used for parsing received data to a List of LiveUpdates.
     * @param jsonString a string from received data in a getJson response.
     * @return A List of LiveUpdates, or null if there is no data or it cannot be parsed.
     */
    private List<LiveUpdate> parseLiveUpdates(String jsonString) {
        List<LiveUpdate> liveUpdates = null;
        if (!JSONUtil.isEmpty(jsonString)) {
            try {
                // The body must be a top-level JSON array of updates.
                liveUpdates = new Gson().fromJson(jsonString, new TypeToken<ArrayList<LiveUpdate>>(){}.getType());
            } catch (JsonIOException | JsonSyntaxException e) {
                if (dbglog.isDeveloperMode()) {
                    dbglog.LogE(logTag, e.getMessage());
                }
            }
        }
        return liveUpdates;
    }

}
