/*
 * Sends GET requests through one lazily built OkHttp client and reports results to listeners. load
 * and loadStream move onto AsyncExecutor, then enqueueRequest builds the request (base-url swap,
 * gzip, SDK version, conditional and session headers) and maps failures and responses to status
 * codes; load also stores the body in the request's destination file and returns text. A network
 * interceptor turns codes of 400 and above into 206 with the real code in a header, which
 * onResponse restores. openStream, downloadBytes and pingUrl run calls synchronously. The options
 * and gateway set through the static setters shape every later request.
 */
package com.quadarix.mapssdk;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The <code>UrlClient</code> class is responsible for sending and receiving HTTP requests and responses to the backend api, using OkHttp.
 */
final class UrlClient {
    static final String TAG = "bv";
    private UrlClient() {
    }

    /**
     * Shared by all requests; null means the next getClient builds a new one.
     */
    private static OkHttpClient client;
    private static MPNetworkOptions networkOptions;
    /**
     * Gateway whose token goes out with each request; its first backend url is kept in baseUrl.
     */
    private static GatewayConfig gateway;
    private static String baseUrl;

    static void setNetworkOptions(MPNetworkOptions networkOptions) {
        UrlClient.networkOptions = networkOptions;
        // Clearing the client makes the next getClient apply the new timeouts; a client already
        // handed out keeps the old ones.
        client = null; // Reset, force rebuild
    }

    private static OkHttpClient getClient() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            if (networkOptions != null) {
                // Timeouts are in milliseconds; without options OkHttp's defaults apply.
                builder.connectTimeout(networkOptions.connectTimeout, TimeUnit.MILLISECONDS);
                builder.readTimeout(networkOptions.readTimeout, TimeUnit.MILLISECONDS);
            }

            // Every call made through this client passes through the code rewrite, the synchronous
            // ones in openStream and pingUrl included.
            builder.addNetworkInterceptor(responseCodeInterceptor);

            client = builder.build();
        }

        return client;
    }

    /**
     * The listener receives the body as text, stored to disk first when destFile is set.
     */
    static void load(UrlRequest request, UriLoaderListener listener) {
        AsyncExecutor.execute(() -> UrlClient.loadWithSave(request, listener));
    }

    /**
     * Like load, but the listener gets the raw stream and nothing is stored.
     */
    static void loadStream(UrlRequest request, UrlClientStreamListener listener) {
        AsyncExecutor.execute(() -> dispatchStream(request, listener));
    }

    private static void dispatchStream(UrlRequest request, UrlClientStreamListener listener) {
        enqueueRequest(request, listener);
    }

    private static void enqueueRequest(UrlRequest request, UrlClientStreamListener listener) {
        Request req = buildRequest(request);

        try {
            getClient().newCall(req).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    int responseCode;
                    String logMsg = "";

                    // Exact class match: a subclass of UnknownHostException falls to the last
                    // branch and yields 400.
                    if (e.getClass() == UnknownHostException.class) {
                        responseCode = HttpURLConnection.HTTP_NOT_FOUND;
                        logMsg = "UnknownHostException for " + request.url;
                    } else if ("canceled".equalsIgnoreCase(e.getMessage())) {
                        if (!request.cancelled) {
                            responseCode = HttpURLConnection.HTTP_BAD_GATEWAY;
                            logMsg = "Unexpected Cancelled call: " + request.url;
                        } else {
                            responseCode = 0;
                        }
                    } else {
                        responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
                        logMsg = "Unknwon error: " + e.getMessage();
                    }

                    if (dbglog.isDeveloperMode()) {
                        dbglog.LogW(TAG, logMsg);
                    }

                    if (listener != null) {
                        listener.onResult(request, null, responseCode, null);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The interceptor's rewrite is undone here, so listeners see e.g. a 403 as 403.
                    String originalCode = response.header("Original-response-code");
                    int responseCode = originalCode != null ? Integer.parseInt(originalCode) : response.code();
                    InputStream data = null;
                    String lastModified = null;

                    // Only a 200 yields a stream. A 304 or an error reaches the listener with null
                    // data and null lastModified.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String encoding = response.header("Content-Encoding");
                        ResponseBody body = response.body();
                        if (body != null) {
                            // The body is not closed on this path; the stream passed to the
                            // listener keeps it open until that stream is closed.
                            data = new BufferedInputStream(body.source().inputStream());
                        }
                        if (encoding != null && encoding.toLowerCase(Locale.ROOT).contains("gzip")) {
                            // Decompression is done here because setting Accept-Encoding by hand
                            // turns off OkHttp's transparent gzip handling.
                            data = new GZIPInputStream(data);
                        }

                        lastModified = response.header("Last-Modified");

                        if (dbglog.isDeveloperMode()) {
                            dbglog.LogI(TAG, "Response from: " + request.url + "ResponseCode : " + responseCode);
                        }
                    } else {
                        response.close();
                    }

                    if (listener != null) {
                        listener.onResult(request, data, responseCode, lastModified);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while creating or enqueueing the call reach the listener as 503
            // with no data.
            if (dbglog.isDeveloperMode()) {
                dbglog.LogI(TAG, e.getMessage());
            }

            if (listener != null) {
                listener.onResult(request, null, 503, null);
            }
        }
    }

    private static void loadWithSave(UrlRequest request, UriLoaderListener listener) {
        // Wraps the listener so results are saved and turned into text before the caller sees
        // them.
        enqueueRequest(request, ((req, input, response, lastModified) -> saveAndNotify(request, listener, req, input, response, lastModified)));
    }

    private static void saveAndNotify(UrlRequest request, UriLoaderListener listener, UrlRequest req, InputStream input, int response, String lastModified) {
        // Only a destination file plus a stream, which means a 200, leads to storing; a 304 or an
        // error passes its code through with null text.
        if (request.destFile != null && input != null) {
            File dst = request.destFile;
            FileCache.prepare();

            File written = FileCache.store(dst, input);
            if (written != null) {
                if(lastModified != null) {
                    FileCache.prepare();
                    FileCache.setLastModified(written, lastModified);
                }

                response = HttpURLConnection.HTTP_OK;
                // The store used up the stream, so the text is read back from the stored file.
                try {
                    input = new FileInputStream(written);
                } catch (IOException e) {
                    input = null;
                }
            } else {
                // A failed store is reported as 404 even though the download itself succeeded.
                response = HttpURLConnection.HTTP_NOT_FOUND;
            }
        }
        // With null input the listener gets null text.
        String data = readText(input);
        if (listener != null) {
            listener.onResult(request, data, response, lastModified);
        }
    }

    /**
     * Rewrites response codes of 400 and above to 206 and adds the original response code to the header.
     */
    private static final Interceptor responseCodeInterceptor = chain -> {
        Request request = chain.request();
        Response response = chain.proceed(request);

        int code = response.code();
        // Codes below 400, 304 included, pass through unchanged.
        if (code < 400) {
            return response;
        }

        // Example: a 404 becomes 206 with the header Original-response-code set to 404, so a
        // caller that reads only code() sees 206.
        return response.newBuilder()
                .code(206)
                .addHeader("Original-response-code", String.valueOf(code)) // Add original response code
                .build();
    };

    static void setGateway(GatewayConfig config) {
        if (dbglog.isDeveloperMode()) {
            dbglog.Log(TAG, "Setting new MPGateway for UrlClient");
        }

        gateway = config;
        // Needs a non-null config with at least one url; the first entry, which BackendSelector
        // orders by latency, becomes the base url.
        baseUrl = gateway.backendUrls[0];
    }


    private static String getBaseUrl() {

        // The base url setting of the network options wins over the gateway's
        if (networkOptions != null && networkOptions.baseUrl != null) {
            return networkOptions.baseUrl;
        }

        if (baseUrl != null) {
            return baseUrl;
        }

        // Fallback when no base url has been received in the MPGateway
        return "https://api.quadarix.com";
    }

    private static Request buildRequest(UrlRequest request) {
        String url = request.url;

        // Requests to the default api host are redirected to the current base url
        if (url.startsWith("https://api")) {
            // Only the exact default host is replaced; another host that merely shares the prefix
            // keeps its url unchanged.
            url = replaceBaseUrl(url);
        }

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // This tag is the handle that cancelRequests matches by reference.
        builder.tag(request.tag);

        builder.get();

        Headers header = buildHeaders(request);
        builder.headers(header);

        return builder.build();
    }

    private static String replaceBaseUrl(String url) {
        return url.replace("https://api.quadarix.com", getBaseUrl());
    }

    private static Headers buildHeaders(UrlRequest request) {
        Headers.Builder builder = new Headers.Builder();
        builder.set("Accept-Encoding", "gzip");
        builder.set("QuadaRix-SDK-Version", "Android/3.7.1");
        // A cached file's timestamp is set first; a lastModified on the request overrides it,
        // because set replaces the header.
        if (request != null && request.destFile != null && request.destFile.isFile()) {
            FileCache.prepare();
            builder.set("If-Modified-Since", FileCache.getLastModified(request.destFile));
        }

        if(request != null && request.lastModified != null) {
            builder.set("If-Modified-Since", request.lastModified);
        }

        // The session token is added whenever a gateway with a token is set, pings included.
        if (gateway != null) {
            if (gateway.token != null) {
                builder.set("X-Session-Token", gateway.token);
            }
        }

        return builder.build();
    }

    private static String readText(InputStream is) {
        String data = null;
        if (is != null) {
            StringBuilder strBuilder = null;
            BufferedReader reader;
            try {
                // available() only sizes the builder's initial capacity.
                strBuilder = new StringBuilder(is.available());
                reader = new BufferedReader(new InputStreamReader(is), 8 * 1024);

                String line;
                // readLine drops line terminators, so multi-line text is joined without
                // separators; a read error leaves the result null.
                while ((line = reader.readLine()) != null) {
                    strBuilder.append(line);
                }

                is.close();
                data = strBuilder.toString();
            } catch (IOException ignored) {
            }
        }

        return data;
    }

    static void ping(String url, PingResultListener listener) {
        AsyncExecutor.execute(() -> pingUrl(url, listener));
    }

    /**
     * Returns true if any queued or running call carried this request's tag; an empty tag cancels
     * nothing.
     */
    static boolean cancelRequests(UrlRequest request) {
        String tag = request.tag;
        if(!tag.isEmpty()) {
            int cancelledRequests = 0;

            List<Call> queued = getClient().dispatcher().queuedCalls();
            List<Call> running = getClient().dispatcher().runningCalls();

            for(Call c : queued) {
                // Tags are compared by reference, so only calls built from this request's own tag
                // string match.
                if(c.request().tag() == tag) {
                    c.cancel();
                    cancelledRequests++;

                    if (dbglog.isDeveloperMode()) {
                        dbglog.LogI("Cancelling queued request", c.request().url().toString());
                    }
                }
            }

            for(Call c : running) {
                if(c.request().tag() == tag) {
                    c.cancel();
                    cancelledRequests++;

                    if (dbglog.isDeveloperMode()) {
                        dbglog.LogI("Cancelling running request", c.request().url().toString());
                    }
                }
            }

            if(cancelledRequests > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Synchronous; returns null for any code but 200, which includes errors because the
     * interceptor turns them into 206, and on an IOException.
     */
    private static InputStream openStream(UrlRequest request) {
        InputStream is = null;

        try {
            Request req = buildRequest(request);
            Call call = getClient().newCall(req);

            Response response = call.execute();
            int code = response.code();

            if(code == 200) {
                String encoding = response.header("Content-Encoding");
                ResponseBody body = response.body();

                if (body != null) {
                    is = new BufferedInputStream(body.source().inputStream());
                }
                if (encoding != null && encoding.toLowerCase(Locale.ROOT).contains("gzip")) {
                    is = new GZIPInputStream(is);
                }
            } else {
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return is;
    }

    /**
     * Blocks until the whole body is read in 4096-byte chunks; returns null when no stream opened
     * or a read fails.
     */
    static byte[] downloadBytes(UrlRequest request) {
        InputStream is = openStream(request);
        if(is == null) {
            return null;
        }

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BufferedInputStream inputStream = new BufferedInputStream(is, 4096);

            byte[] buffer = new byte[4096];
            int b;

            while((b = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, b);
            }

            outputStream.flush();
            outputStream.close();
            inputStream.close();

            return outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static void pingUrl(String url, PingResultListener listener) {
        Headers header = buildHeaders(null);

        Request ping = new Request.Builder().url(url).headers(header).get().build();
        Call call = getClient().newCall(ping);

        try {
            Response response = call.execute();

            // The delta is the time from sending the request to receiving the response headers, in
            // milliseconds narrowed to int.
            long sent = response.sentRequestAtMillis();
            long received = response.receivedResponseAtMillis();
            int delta = (int) (received - sent);

            // Only the timing is used, so the body is closed unread.
            response.close();

            listener.onPingResult(delta);

        } catch (IOException e) {
            // On an IOException only the stack trace is printed and the listener gets no result.
            e.printStackTrace();
        }
    }
}
