package com.quadarix.mapssdk;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The gateway resolver is used to fetch the MPGateway. This structure utilizes a parallel race -
 * It fires all uris in an array and uses the first successful response.
 */
final class GatewayResolver {
    private List<UrlRequest> requests;
    private UriLoaderListener listener;
    private boolean done;
    private final String[] backendUrls;

    GatewayResolver(OnResultListener<GatewayConfig> callback, Context context) {
        Resources res = context.getResources();
        backendUrls = res.getStringArray(R.array.backendURLs);
        requests = buildRequests();
        listener = (request, response, responseCode, lastModified) -> onResponse(callback, request, response, responseCode, lastModified);
    }

    private void onResponse(OnResultListener<GatewayConfig> callback, UrlRequest request, String response, int responseCode, String lastModified)
    {
        // Only codes from 200 to 399 are accepted. Errors rewritten to 206 by UrlClient arrive
        // with a null or empty body, so they are skipped here as well.
        if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_BAD_REQUEST
                || response == null || response.trim().isEmpty()) {
            return;
        }

        // Cancel all request and continue.
        for (UrlRequest urlRequest : requests) {
            if (!urlRequest.cancelled) {
                UrlClient.cancelRequests(urlRequest);
                urlRequest.cancelled = true;
            }
        }

        Gson gson = new Gson();
        GatewayConfig config = gson.fromJson(response, new TypeToken<GatewayConfig>() {}.getType());

        if (config != null && !done) {
            // Check if the first result contains one of the base urls: (before sort)
            if (request != null) {
                // Arrays.asList is backed by config.backendUrls, so the swap below reorders the
                // config's own array.
                List<String> backendUrls = Arrays.asList(config.backendUrls);

                if(dbglog.isDeveloperMode()) {
                    dbglog.LogI("Check if the first result contains one of the base urls: (Before sorting)", Arrays.toString(config.backendUrls));
                }

                // Moves the url that answered first to the front, so it becomes the base url.
                if(backendUrls.contains(request.getUrl()) && backendUrls.indexOf(request.getUrl()) != 0) {
                    Collections.swap(backendUrls, backendUrls.indexOf(request.getUrl()), 0);

                    if(dbglog.isDeveloperMode()) {
                        dbglog.LogI("Base url found and moved to top of Gateway url list (sorted)", Arrays.toString(config.backendUrls));
                    }
                }
            }

            callback.onResult(config);
            // done makes sure the callback fires only for the first usable response.
            done = true;
        }
    }

    private List<UrlRequest> buildRequests() {
        List<UrlRequest> requests = new ArrayList<>(backendUrls.length);
        URITemplate uriTemplate = new URITemplate();

        Map<String, String> keyValuePairs = new HashMap<>(1);
        // The template placeholder solutionId is filled with the API key.
        keyValuePairs.put("solutionId", QuadaRix.getApiKeyValue());

        for (String backendUrl : backendUrls) {
            uriTemplate.setTemplate(backendUrl);
            String url = uriTemplate.generate(keyValuePairs);

            UrlRequest.Builder builder = new UrlRequest.Builder(url);
            builder.url = url;

            requests.add(builder.build());
        }

        return requests;
    }

    final void start() {
        if (requests == null) {
            return;
        }

        for (UrlRequest r : requests) {
            // Fires all requests in parallel, and the first usable answer wins.
            UrlClient.load(r, listener);
        }
    }
}
