package com.quadarix.mapssdk;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.quadarix.mapssdk.errors.MIError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Base for loaders that deliver a T from the in-memory cache, the on-disk file cache or the
 * network, always to the one listener set by load(). Once cancelled, no further result is
 * delivered.
 */
abstract class MPDataLoader<T> {
    public static final String logTag = "j";
    protected String fileSuffix;
    protected String cacheKey;
    protected boolean useCurrentLanguage = true;
    protected int errorCode = 11;
    protected int failureCode = 10;
    /**
     * Keyed by QuadaRix.buildDataKey() or buildDataKeyNoLang(), chosen by useCurrentLanguage.
     * markCancelled() sets this to null, so load() and onNetworkResponse() check isCancelled()
     * before touching it.
     */
    protected HashMap<String, T> memoryCache = new HashMap<>(1);

    // The memory cache under the name VenueLoader merges into
    protected HashMap<String, T> venueCollections = memoryCache;
    protected boolean cacheable;
    protected int jobId;
    protected int retryJobId;
    protected LoadRequest loadRequest;

    private boolean cancelled;
    protected OnMPDataReadyListener<T> listener;

    /** Loads the data (memory, disk cache or network) and reports it to the listener. */
    final void load(OnMPDataReadyListener<T> listener) {
        loadData(listener);
    }

    /** Loads the URL of the request; its file in the cache is named after that URL. */
    protected final void fetch(LoadRequest request, OnMPDataReadyListener<T> listener) {
        cacheKey = request.getUrl();
        load(cacheKey, listener);
    }

    /** The data loaded for the current key, or null */
    final T getData() {
        return isCancelled() ? null : getFromMemory();
    }

    final void reset() {
        clearMemoryCache();
    }

    final void terminate() {
        markCancelled();
    }

    /** True when the data of this loader is already in the file cache (offline data). */
    final boolean hasOfflineData() {
        return cacheKey != null && isCachedOnDisk();
    }

    /** Stores loaded data; VenueLoader merges into the collection it already holds. */
    protected void mergeVenues(T data) {
        final String dataKey = useCurrentLanguage ? QuadaRix.buildDataKey() : QuadaRix.buildDataKeyNoLang();
        memoryCache.put(dataKey, data);
    }

    protected abstract void loadData(OnMPDataReadyListener<T> listener);

    protected abstract T parseStream(final InputStream stream) throws IOException, JsonIOException, JsonSyntaxException;

    protected abstract T parseString(String jsonStr) throws IOException, JsonIOException, JsonSyntaxException;


    /**
     * Returns null when nothing is cached, when reading or parsing throws, or when the parser
     * yields null. Only the null-result case evicts the file; an exception leaves it on disk.
     */
    protected final T readFromDisk() {

        InputStream stream = null;
        T res = null;

        final String path = getFilePath();

        if (FileCache.getInstance().isCachedOnDisk(path, null)) {
            stream = FileCache.getInstance().getLastCacheStream(path, null);
        }

        if (stream != null) {
            try {
                res = parseStream(stream);
                stream.close();
            } catch (IOException | JsonIOException | JsonSyntaxException ignored) {
                // The stream is closed on the failure path as well, and a close error is ignored
                // because the result is null either way.
                try {
                    stream.close();
                } catch (IOException ignoredOnClose) {
                }
                return null;
            }
            if (res == null) {
                // File is most likely corrupt
                FileCache.getInstance().evictCache(path, null);
            }
        }

        return res;
    }

    protected final String getFilePath() {
        final String fileName = FileNameUtils.toFileName(cacheKey);

        String cacheId = isImageFile(fileName)
               ? QuadaRix.getApiKeyValue() + File.separator + "images" + File.separator + fileName
               : QuadaRix.getApiKeyValue() + File.separator + fileName;

        return cacheId;
    }

    /**
     * The extension is the text after the last underscore, not after a dot, and it is compared
     * case-insensitively. "icon_PNG" counts as an image, "icon.png" does not. A name made only of
     * underscores splits into an empty array, which is why the length is checked.
     */
    static private boolean isImageFile (String fileName) {
        String[] splits = fileName.split("_");
        String ext;
        if (splits.length <= 0) {
            return false;
        }
        ext = splits[splits.length-1].toLowerCase();
        switch (ext) {
            case "jpg":
            case "jpeg":
            case "gif":
            case "png":
            case "bmp":
            case "tif":
            case "tiff":
                return true;
        }
        return false;
    }

    /**
     * Cancelling is permanent. The cached data is dropped along with the flag.
     */
    protected final synchronized void markCancelled() {
        cancelled = true;
        memoryCache = null;
    }

    protected final synchronized boolean isCancelled() {
        return cancelled;
    }

    private void notifyListener(final T data, final MIError error) {
        if (isCancelled())
            return;

        if (listener != null)
            listener.onMPDataReady(data, error);
    }

    protected void clearMemoryCache () {
        if (memoryCache != null) {
            memoryCache.clear();
        }
    }

    protected final boolean isCachedOnDisk() {
        final String path = getFilePath();
        return FileCache.getInstance().isCachedOnDisk(path, null);
    }

    /**
     * Disk presence is sampled into isOnDisk before any branch is taken, and that snapshot, not a
     * later check, is what the network path receives.
     */
    protected final void load(final String dataUrl, final OnMPDataReadyListener<T> listener) {

        if (isCancelled()) {
            return;
        }

        this.listener = listener;

        boolean isOnDisk = isCachedOnDisk();
        boolean isInMemory = (getFromMemory() != null);

        // If the data is cached on disk, return it from memory / disk
        if (isCachedOnDisk()) {
            if (!isOnDisk && !isInMemory) {
                notifyListener(null, new MIError(errorCode));
            } else {
                // Return the data we have - disk or in-memory.
                T data = getFromMemory();
                if (data == null) {
                    data = readFromDisk();
                    if (data != null) {
                        putInMemory(data);
                    }
                }
                notifyListener(data, null);
            }

        } else {
            // Not cached on disk - load from the network if we are online
            if (isCachedOnDisk() || !MPConnectivityUtils.isOnline()) {
                if (dbglog.isDeveloperMode()) {
                    dbglog.LogI(logTag, "No offline data available and no connection");
                }
                notifyListener(null, new MIError(errorCode));
            } else {
                // We are online, load from network.
                fetchFromNetwork(dataUrl, isInMemory, isOnDisk);
            }
        }
    }

    protected void fetchFromNetwork(String dataUrl, final boolean isInMemory, final boolean isOnDisk) {
        UrlRequest request = new UrlRequest.Builder(dataUrl)
                .build();

        UrlClient.load(request, (final UrlRequest req, final String responseBody, final int statusCode, String responseMessage) ->
                onNetworkResponse(isInMemory, isOnDisk, req, responseBody, statusCode, responseMessage)
        );
    }

    /**
     * A 200 with a null or empty body leaves memory untouched and reports whatever memory already
     * held. A 403 also calls QuadaRix.onAccessForbidden() and reports error 100 along with the
     * status.
     */
    private void onNetworkResponse(boolean isInMemory, boolean isOnDisk,
                                   final UrlRequest req, final String responseBody, int statusCode, String responseMessage) {

        if (isCancelled()) {
            return;
        }

        try {
            MIError error = null;
            T data = null;

            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    final T dataFromStr = (responseBody != null && !JSONUtil.isEmpty(responseBody)) ? parseString(responseBody) : null;
                    if (dataFromStr != null){
                        putInMemory(dataFromStr);
                    }
                    data = getFromMemory();

                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    QuadaRix.onAccessForbidden();
                    error = new MIError(100, statusCode);
                    break;
                default: // All other errors
                    if (!isInMemory && !isOnDisk) {
                        error = new MIError(failureCode);
                    } else if (isInMemory) {
                        data = getFromMemory();
                    } else {
                        // Load from disk
                        data = readFromDisk();
                        if (data != null) {
                            putInMemory(data);
                            data = getFromMemory();
                        }
                    }
                    break;
            }

            notifyListener(data, error);

        } catch (IOException | JsonIOException | JsonSyntaxException e) {
            e.printStackTrace();
            notifyListener(null, new MIError(failureCode));
        }
    }

    /**
     * The key choice must match putInMemory(), otherwise stored data is never found again.
     */
    protected T getFromMemory() {
        final String dataKey = useCurrentLanguage ? QuadaRix.buildDataKey() : QuadaRix.buildDataKeyNoLang();
        return memoryCache.get(dataKey);
    }

    protected void putInMemory(final T data) {
        mergeVenues(data);
    }

}
