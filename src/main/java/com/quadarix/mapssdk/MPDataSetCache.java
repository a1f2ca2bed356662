package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A cache for a specific data set.
 * Use the {@link MPDataSetCacheManager} to create a data set cache and to perform
 * synchronization.
 */
@SuppressWarnings("unused") public class MPDataSetCache
{
    static final String TAG = MPDataSetCache.class.getSimpleName();

    @SerializedName("fileCache")
    private FileNameUtils fileCache;

    @SerializedName("cacheItems")
    private MPDataSetCacheItem cacheItem;

    @SerializedName("scope")
    private MPDataSetCacheScope scope;

    @SerializedName("solutionId")
    private String solutionId;

    @SerializedName("urlResourceCollection")
    ResourceManifest urlResourceCollection;

    /**
     * Builds the cache item with the same solution ID, file cache and scope, so both start out in
     * step. After that, setScope keeps the two scopes aligned.
     */
    MPDataSetCache(String solutionId, FileNameUtils fileCache, MPDataSetCacheScope scope)
    {
        this.fileCache = fileCache;

        this.solutionId = solutionId;
        this.scope = scope;

        this.cacheItem = new MPDataSetCacheItem(solutionId, fileCache, scope);
    }

    /**
     * First phase of a sync: fetch only the resource manifest of the solution. The task is
     * returned unscheduled. When it reports, its listener loads the manifest into
     * urlResourceCollection, and the cache item later turns that manifest into the per-URL
     * downloads.
     */
    final MPDataSetCacheTask createDownloadTask()
    {
        String url = ContentUrls.resourceCollectionUrl(solutionId);
        String fileName = FileNameUtils.toFileName(url);
        String parentDirectory = this.fileCache.path;

        DSCUrlDownloadingTask downloadingTask = new DSCUrlDownloadingTask(url, fileName, parentDirectory);
        downloadingTask.addListener((status) -> this.onUrlResourceCollectionLoaded(fileName, parentDirectory, status));
        return downloadingTask;
    }

    /**
     * Retrieves the cache item associated with this data set.
     *
     * @return the cache item associated with this data set.
     */
    public MPDataSetCacheItem getCacheItem()
    {
        return cacheItem;
    }

    /**
     * Retrieves the scope of the cache.
     *
     * @return the scope of the cache.
     */
    public MPDataSetCacheScope getScope()
    {
        return this.scope;
    }

    /**
     * Sets the scope of the cache. If the new scope contains fewer items than the current one,
     * the files outside the new scope are removed from the cache immediately.
     *
     * @param scope The scope of the cache's content.
     */
    public void setScope(MPDataSetCacheScope scope)
    {
        // Scopes are compared by enum ordinal, so a lower ordinal counts as a narrower scope.
        // Files are removed only when narrowing, and every call persists all data sets.
        this.scope = scope;
        MPDataSetCacheItem item = this.cacheItem;

        // Make sure to free some room by
        // removing the previously scoped files
        if (scope.ordinal() < item.scope.ordinal())
            item.removeScopedFiles(scope);

        // This must come after the ordinal comparison above, which reads the item's old scope.
        item.scope = scope;
        MPDataSetCacheManager.getInstance().persistDataSets();
    }

    /**
     * Retrieves the data set ID. The data set ID is the same as the solution ID.
     *
     * @return the data set ID.
     */
    public String getDataSetId()
    {
        return solutionId;
    }

    /**
     * Retrieves the solution ID of this data set.
     *
     * @return the solution ID of this data set
     */
    public String getSolutionId()
    {
        return this.solutionId;
    }

    /**
     * Retrieves the cache where the content of this data set is stored.
     *
     * @return the cache where the content of this data set is stored.
     */
    public FileNameUtils getFileCache()
    {
        return this.fileCache;
    }

    //----------------------------------------------------------------------------------------------
    // MARK: Private, non Public API
    //----------------------------------------------------------------------------------------------

    final boolean hasTileResources()
    {
        if (urlResourceCollection == null)
            return false;

        boolean scopeContainsTiles = this.scope.hasTiles();

        ResourceGroup tilesResourceGroup = urlResourceCollection.findGroup(UrlResourceGroupType.TYPE_TILES);

        return scopeContainsTiles
               && (tilesResourceGroup != null && !tilesResourceGroup.getUrls().isEmpty());
    }

    final String getTilePath()
    {
        if (urlResourceCollection == null)
            return null;

        if (!hasTileResources())
            return null; // no tiles for you...

        ResourceGroup group = urlResourceCollection.findGroup(UrlResourceGroupType.TYPE_TILES);
        if (group == null)
            return null;

        String path = fileCache.path + File.separator + group.type.folderName;

        path += File.separator + FileNameUtils.toFileName(group.getUrls()
                                                               .get(0));
        return path;
    }

    /**
     * Reads the manifest from disk whatever the task status was. A failed load sets
     * urlResourceCollection to null and leaves the cache item's copy untouched.
     */
    private void onUrlResourceCollectionLoaded(String fileName, String cacheDirectory, MPDataSetCacheTaskStatus status)
    {
        FileCache fc = FileCache.getInstance();
        urlResourceCollection = fc.loadObject(fileName, cacheDirectory, ResourceManifest.class);

        if (urlResourceCollection == null)
        {
            if (dbglog.isDeveloperMode())
                dbglog.LogE(TAG, "UrlResourceCollection is null");

            return;
        }

        String solutionId = this.solutionId;

        // Falls back to the single current language when no default language list is available.
        List<String> languages = QuadaRix.getAvailableDefaultLanguages() == null
                                 ? Collections.singletonList(QuadaRix.getCurrentLanguage())
                                 : QuadaRix.getAvailableDefaultLanguages();

        ArrayList<String> jsonUrls = new ArrayList<>();
        // Adds eight URLs per language. The solution URL does not depend on the language, so it is
        // repeated: two languages give 16 entries, with the solution URL twice.
        for (String language : languages)
        {
            String url = ContentUrls.solutionDataUrl(solutionId,
                                                     language);
            jsonUrls.add(url);

            url = ContentUrls.venuesUrl(solutionId,
                                        language);
            jsonUrls.add(url);

            url = ContentUrls.buildingsUrl(solutionId,
                                           language);
            jsonUrls.add(url);

            url = ContentUrls.locationsUrl(solutionId,
                                           language);
            jsonUrls.add(url);

            url = ContentUrls.categoriesUrl(solutionId,
                                            language);
            jsonUrls.add(url);

            url = ContentUrls.appConfigUrl(solutionId,
                                           language);
            jsonUrls.add(url);

            url = ContentUrls.routeNetworkUrl(solutionId,
                                              language);
            jsonUrls.add(url);

            url = ContentUrls.solutionUrl(solutionId);
            jsonUrls.add(url);

        }

        // The JSON URLs are kept only if the manifest has a JSON group. Without one they are
        // dropped, and no JSON files get downloaded.
        ResourceGroup group = urlResourceCollection.findGroup(UrlResourceGroupType.TYPE_JSON);
        if (group != null)
        {
            if (group.urls == null)
                group.urls = new ArrayList<>();

            group.urls.addAll(jsonUrls);
        }

        // The item shares this manifest object, so its download tasks include the appended JSON
        // URLs. syncSize is the manifest's total estimate, which covers every group regardless of
        // scope.
        cacheItem.urlResourceCollection = urlResourceCollection;
        cacheItem.syncSize = cacheItem.urlResourceCollection.totalEstimatedSize;
    }
}
