package com.quadarix.mapssdk;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import com.quadarix.mapssdk.errors.MIError;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The entry point to synchronize data sets for offline content.
 *          <p>
 *          NOTE: Cache synchronization is done via job scheduler tasks which may defer processing the cache synchronization task.
 *          Add a {@link MPDataSetCacheSyncListener} to be notified when the cache sync. status changes.
 */
public class MPDataSetCacheManager
{
    private static final String TAG = MPDataSetCacheManager.class.getSimpleName();

    /**
     * Created lazily by getInstance, with no synchronization.
     */
    private static MPDataSetCacheManager instance;

    /**
     * Held weakly so the manager does not keep the context alive. The context must still be
     * reachable when the singleton is first created, because the constructor initializes from it.
     */
    private static WeakReference<Context> contextRef;

    private static ComponentName unzipTaskComponent;

    private static ComponentName downloadTaskComponent;

    /**
     * Static and keyed by solution ID. Filled from the persisted list when the singleton is
     * created, and shared by every caller.
     */
    private static HashMap<String, MPDataSetCache> dataSets = new HashMap<>();

    private String pendingSolutionId;

    private final List<MPDataSetCacheSyncListener> syncListeners = new ArrayList<>();

    private final List<MPDataSetCacheManagerSyncListener> managerSyncListeners = new ArrayList<>();

    private final List<MPDataSetCacheListener> cacheListeners = new ArrayList<>();

    /**
     * Only stored and returned here.
     */
    private int concurrentTaskLimit = 80;

    private static boolean initialized = false;

    /**
     * Get the MPDataSetManager singleton.
     * Calling {@code getInstance} before {@code initialize} has been called,
     * will result in an IllegalStateException.
     *
     * @return the MPDataSetManager singleton
     * @throws IllegalStateException thrown if the manager has not been initialized.
     */
    public static MPDataSetCacheManager getInstance()
    {
        if (!initialized)
        {
            throw new IllegalStateException("MPDataSetCacheManager must be initialized before calling getInstance()");
        }

        if (instance == null)
        {
            instance = new MPDataSetCacheManager();
        }
        return instance;
    }

    /**
     * May be called again. It replaces the context and the job components, but an already created
     * singleton is kept.
     */
    public static void initialize(Context context)
    {

        initialized = true;
        contextRef = new WeakReference<>(context);

        unzipTaskComponent = new ComponentName(context, DSCUnzipFileTask.class);
        downloadTaskComponent = new ComponentName(context, DSCUrlDownloadingTask.class);
    }

    private static void restoreDataSets()
    {
        List<MPDataSetCache> list = loadPersistedDataSets();

        if (list == null)
            return;

        // If two persisted entries share an ID, the later one wins.
        for (MPDataSetCache item : list)
        {
            dataSets.put(item.getDataSetId(), item);
        }
    }

    /**
     * FileCache must be ready before restoreDataSets, because restoring reads the persisted list
     * from it.
     */
    private MPDataSetCacheManager()
    {
        if (!WorkScheduler.isInitialized())
            WorkScheduler.init(contextRef.get());

        if (!FileCache.isInitialized())
            FileCache.init(contextRef.get());

        if (!LanguageManager.isInitialized())
            LanguageManager.init(contextRef.get());

        restoreDataSets();
    }

    /**
     * A list of managed data set caches by this class.
     *
     * @return a List of all the managed data set caches
     */
    public List<MPDataSetCache> getManagedDataSets()
    {
        // Order follows the HashMap, not the order in which data sets were added.
        List<MPDataSetCache> list = new ArrayList<>();
        for (Map.Entry<String, MPDataSetCache> entry : dataSets.entrySet())
        {
            list.add(entry.getValue());
        }
        return list;
    }

    /**
     * Retrieve a data set cache by its ID. This is the unique solutionID param.
     *
     * @param dataSetID the unique data set ID for which to look up MPDataSetCache.
     *                  If you know the solutionID of the caches you wish to retrieve,
     *                  then use this method to retrieve caches without having to look through the entire collection of managed caches.
     * @return the data set for the ID, or null if no cache has this ID.
     */
    public MPDataSetCache getDataSetByID(String dataSetID)
    {
        return dataSets.get(dataSetID);
    }

    /**
     * Add a new data set cache to manage.
     * If a cache for the solutionId is already managed, that cache is returned.
     *
     * @param solutionId               the solution ID of the data to cache.
     * @param maxDataSetCachingPolicy  the caching policy to apply to the cache {@link MPDataSetCacheScope}
     * @return the data set cache created
     */
    public MPDataSetCache addDataSetWithCachingScope(String solutionId, MPDataSetCacheScope maxDataSetCachingPolicy)
    {
        // An existing cache is returned unchanged, even if a different scope is requested. A new
        // cache is not persisted here; listeners get status 0 for an add and status 1 for a
        // removal.
        MPDataSetCache res = getDataSetByID(solutionId);
        if (res != null)
            return res;

        FileNameUtils fileCache = new FileNameUtils(solutionId);
        res = new MPDataSetCache(solutionId, fileCache, maxDataSetCachingPolicy);

        String dataSetId = res.getDataSetId();

        dataSets.put(dataSetId, res);

        notifyDataSetStatusChanged(res, 0);

        return res;
    }

    /**
     * Remove a data set from the data set manager and wipe its cached assets from the FileCache.
     *
     * @param dataSet the data set cache to remove.
     */
    public void removeDataSetCache(MPDataSetCache dataSet)
    {
        // Removes the data set from memory first, then rewrites the persisted list without it, but
        // only if a persisted list could be loaded. Only the last entry with a matching solution
        // ID is dropped. Finally deletes the folder named by the data set ID.
        dataSets.remove(dataSet.getSolutionId());

        List<MPDataSetCache> originalCaches = loadPersistedDataSets();
        if (originalCaches != null)
        {
            MPDataSetCache matchedCache = null;

            // Synchronize access while iterating the list
            synchronized (this)
            {
                for (MPDataSetCache cache : originalCaches)
                {
                    if (cache.getSolutionId().equals(dataSet.getSolutionId()))
                        matchedCache = cache;
                }

                if (matchedCache != null)
                    originalCaches.remove(matchedCache);
            }

            FileCache fc = FileCache.getInstance();
            fc.saveList("datasets", originalCaches);
        }

        FileCache fc = FileCache.getInstance();
        fc.deleteDirectory(dataSet.getDataSetId());

        notifyDataSetStatusChanged(dataSet, 1);
    }

    /**
     * Commence the cache synchronization process. This will initiate the download.
     *
     * @param dataSetCaches the data set caches selected for cache synchronization.
     */
    public void synchronizeDataSets(List<MPDataSetCache> dataSetCaches)
    {
        for (MPDataSetCache nextSet : dataSetCaches)
        {
            startSync(nextSet);
        }
    }

    /**
     * Commence the cache synchronization process for all managed data sets. This will initiate the download.
     */
    public void synchronizeDataSets()
    {
        synchronizeDataSets(getManagedDataSets());
    }

    /**
     * A cache is outdated when its item was synchronized with another scope than the cache has now.
     */
    final boolean isScopeOutdated(MPDataSetCache cache)
    {
        return cache.getCacheItem().scope != cache.getScope();
    }

    /**
     * Each setScope call persists all data sets and may delete files when narrowing. The original
     * scope is restored right after scheduling, so the scope used later is whatever is current
     * when the manifest task completes.
     */
    final void updateCachingScope(List<MPDataSetCache> caches, MPDataSetCacheScope scope)
    {
        for (MPDataSetCache cache : caches)
        {
            MPDataSetCacheScope cacheScope = cache.getScope();
            cache.setScope(scope);
            startSync(cache);
            cache.setScope(cacheScope);
        }
    }

    /**
     * Sync has two phases: the manifest task, then on success a batch of per-URL downloads. Sync
     * status 1 is sent here, and status 2 once the data set finishes.
     */
    private void startSync(MPDataSetCache dataSet)
    {
        notifySyncStatusChanged(dataSet, 1);
        MPDataSetCacheTask task = dataSet.createDownloadTask();
        MPDataSetCacheItem item = dataSet.getCacheItem();

        task.addListener((status) -> onScopingTaskDone(dataSet, item, status));

        WorkScheduler.getInstance()
                     .schedule(task);
    }

    private void onSyncTaskFinished(MPDataSetCache dataSet, MPDataSetCacheTaskStatus status)
    {
        notifySyncStatusChanged(dataSet, 2);
    }

    /**
     * Retrieve the total size in bytes of all the selected data set caches.
     *
     * @param caches the data set caches for which you wish know their sync size.
     * @param listener a handler for the result of the request.
     */
    public void getSyncSizesForDataSetCaches(List<MPDataSetCache> caches, MPDataSetCacheManagerSizeListener listener)
    {
        // Downloads each cache's manifest to learn its size. Per-cache callbacks fire only for
        // successful tasks. onGettingSyncSizesDone is called once the whole batch is done.
        listener.onGettingSyncSizesWillStart();

        List<MPDataSetCacheTask> tasks = new ArrayList<>();

        for (MPDataSetCache cache : caches)
        {
            MPDataSetCacheTask task = cache.createDownloadTask();

            task.addListener((status) -> {
                notifySizeListener(listener, cache, status);
            });

            tasks.add(task);
        }

        WorkScheduler.getInstance()
                     .runBatch(tasks, listener::onGettingSyncSizesDone);
    }

    private static void notifySizeListener(MPDataSetCacheManagerSizeListener listener, MPDataSetCache cache, MPDataSetCacheTaskStatus status)
    {
        if (status.isSuccessful())
        {
            listener.onDataSetCacheSizeReady(cache);
            listener.onDataSetCacheItemSizeReady(cache.getCacheItem());
        }
    }

    /**
     * Check if the given data set cache is already being managed by the data set manager.
     *
     * @param dataSet the data set cache to check if it is being managed
     * @return true if the data set is being managed by the data set manager.
     */
    static boolean containsDataSet(MPDataSetCache dataSet)
    {
        return dataSets.containsKey(dataSet.getDataSetId());
    }

    /**
     * Add a synchronization listener. You will be notified of the various cache synchronization
     * status events.
     *
     * @param listener the listener to add.
     */
    public void addMPDataSetCacheSyncListener(MPDataSetCacheSyncListener listener)
    {
        // Duplicates are ignored, as judged by equals.
        if (syncListeners.contains(listener))
            return;

        syncListeners.add(listener);
    }

    /**
     * Remove a previously added synchronization listener.
     *
     * @param listener the listener to remove.
     */
    public void removeMPDataSetCacheSyncListener(MPDataSetCacheSyncListener listener)
    {
        syncListeners.remove(listener);
    }

    /**
     * Add a cache manager listener.
     *
     * @param listener the listener to add.
     */
    public void addMPDataSetManagerSyncListener(MPDataSetCacheManagerSyncListener listener)
    {
        if (managerSyncListeners.contains(listener))
            return;

        managerSyncListeners.add(listener);
    }

    /**
     * Remove a previously added cache manager listener.
     *
     * @param listener the listener to remove.
     */
    public void removeMPDataSetManagerSyncListener(MPDataSetCacheManagerSyncListener listener)
    {
        managerSyncListeners.remove(listener);
    }

    /**
     * Add a cache listener to listen to cache related events, such as cache removal.
     *
     * @param listener the listener to listen to cache events.
     */
    public void addMPDataSetCacheListener(MPDataSetCacheListener listener)
    {
        if (cacheListeners.contains(listener))
            return;

        cacheListeners.add(listener);
    }

    /**
     * Remove a previously added cache listener.
     *
     * @param listener the listener to remove.
     */
    public void removeMPDataSetCacheListener(MPDataSetCacheListener listener)
    {
        cacheListeners.remove(listener);
    }

    private void notifyDataSetStatusChanged(MPDataSetCache dataSet, int status)
    {
        for (MPDataSetCacheListener listener : cacheListeners)
        {
            listener.onDataSetStatusChanged(dataSet, status);
        }
    }

    private void notifySyncStatusChanged(MPDataSetCache dataSet, int status)
    {
        for (MPDataSetCacheSyncListener listener : syncListeners)
        {
            listener.onDataSetSyncStatusChanged(dataSet, status);
        }
    }

    final void persistDataSets()
    {
        FileCache fc = FileCache.getInstance();
        fc.saveList("datasets", getManagedDataSets());
    }

    private static List<MPDataSetCache> loadPersistedDataSets()
    {
        FileCache fc = FileCache.getInstance();
        return fc.loadList("datasets", MPDataSetCache.class);
    }

    //----------------------------------------------------------------------------------------------
    // MARK: Errors
    //----------------------------------------------------------------------------------------------

    private static void handleError(MIError error)
    {

    }

    private static void handleSyncError(MIError error)
    {

    }

    static ComponentName getUnzipComponent()
    {
        return unzipTaskComponent;
    }

    static ComponentName getDownloadComponent()
    {
        return downloadTaskComponent;
    }

    /**
     * Delete all the previously added listeners.
     */
    public void removeListeners()
    {
        cacheListeners.clear();
        managerSyncListeners.clear();
        syncListeners.clear();
    }

    /**
     * Retrieves the number of concurrent tasks allowed when synchronizing the data set caches.
     *
     * @return the number of concurrent tasks allowed
     */
    public int getConcurrentTaskLimit()
    {
        return concurrentTaskLimit;
    }

    /**
     * Set a number for the concurrent task limit. Example: Set the limit
     * to 50 after fetching a list of several hundred data set caches to synchronize.
     *
     * @param limit the limit of concurrent tasks allowed.
     */
    public void setConcurrentTaskLimits(int limit)
    {
        concurrentTaskLimit = limit;
    }

    /**
     * Downloads a single URL into the JSON folder of a managed cache, or the cache root if there
     * is no JSON group. An unknown solution ID triggers a full content sync instead.
     */
    final void synchronizeDataSet(String solutionId, String url)
    {
        MPDataSetCache cache = getDataSetByID(solutionId);
        if (cache != null)
        {
            String jsonContentPath = null;
            if (cache.urlResourceCollection != null && cache.urlResourceCollection.findGroup(UrlResourceGroupType.TYPE_JSON) != null)
            {
                ResourceGroup jsonResourceGroup = cache.urlResourceCollection.findGroup(UrlResourceGroupType.TYPE_JSON);
                if (jsonResourceGroup != null)
                {
                    jsonContentPath = jsonResourceGroup.type.folderName;
                }
            }

            String cacheDirPath;
            if (jsonContentPath != null)
                cacheDirPath = cache.getFileCache().path + File.separator + jsonContentPath;
            else
                cacheDirPath = cache.getFileCache().path;

            // pendingSolutionId holds the URL of the previous download, not a solution ID. If that
            // URL contains "appUserRoleIds", its file is removed before the new download.
            if (this.pendingSolutionId != null && this.pendingSolutionId.contains("appUserRoleIds"))
            {
                FileCache fc = FileCache.getInstance();
                fc.removeFile(FileNameUtils.toFileName(this.pendingSolutionId),
                              cacheDirPath);

                this.pendingSolutionId = null;
            }

            MPDataSetCacheTask task = new DSCUrlDownloadingTask(url, FileNameUtils.toFileName(url), cacheDirPath);
            task.addListener((status) -> onDownloadFinished(url, status));
            WorkScheduler.getInstance()
                         .schedule(task);
        }
        else
        {
            QuadaRix.synchronizeContent(MPDataSetCacheManager::handleError);
        }
    }

    /**
     * Only FINISHED records the URL and triggers a content sync. Any other status is ignored.
     */
    private void onDownloadFinished(String url, MPDataSetCacheTaskStatus status)
    {
        if (status == MPDataSetCacheTaskStatus.FINISHED)
        {
            this.pendingSolutionId = url;
            QuadaRix.synchronizeContent(MPDataSetCacheManager::handleSyncError);
        }
    }

    /**
     * Marks the item finished and persists before any unzip, so the status and timestamp survive.
     * If there are tiles, sync status 2 is sent after the unzip task; otherwise it is sent at
     * once. Scoped files are removed after all of this is scheduled.
     */
    private void finishDataSetSync(MPDataSetCache dataSet, MPDataSetCacheItem item)
    {
        item.status = 3;
        item.cachedTimestamp = System.currentTimeMillis();

        persistDataSets();

        boolean dataSetHasTiles = dataSet.hasTileResources();

        if (dataSetHasTiles && dataSet.getTilePath() != null)
        {
            MPDataSetCacheTask unZipTask = new DSCUnzipFileTask(dataSet.getTilePath(),
                                                                dataSet.getFileCache());
            unZipTask.addListener((status) -> onSyncTaskFinished(dataSet, status));
            WorkScheduler.getInstance()
                         .schedule(unZipTask);
        }
        else
        {
            notifySyncStatusChanged(dataSet, 2);
        }

        // Post the sync-completed notification on the main thread
        Context context = contextRef.get();
        if (context != null)
        {
            ContentSyncNotifier notifier = new ContentSyncNotifier(context);
            new Handler(notifier.context.getMainLooper()).post(notifier.notifyRunnable);
        }

        item.removeScopedFiles(dataSet.getScope());
    }

    private static void markItemPending(MPDataSetCacheItem item)
    {
        item.status = 2;
    }

    /**
     * A failed manifest task ends the sync here, and no status 2 is sent.
     */
    private void onScopingTaskDone(MPDataSetCache dataSet, MPDataSetCacheItem item, MPDataSetCacheTaskStatus status)
    {
        if (!status.isSuccessful())
        {
            if (dbglog.isDeveloperMode())
                dbglog.LogI(TAG, "Scoping task failed with status: " + status.toString());

            return;
        }

        if (dbglog.isDeveloperMode())
            dbglog.LogI(TAG, "Scoping task done");

        List<MPDataSetCacheTask> syncTasks = item.collectDownloadTasks();

        WorkScheduler scheduler = WorkScheduler.getInstance();
        OnWorkSchedulerTasksStartedListener startedListener = () -> markItemPending(item);
        OnAllWorkSchedulerTasksDoneListener doneListener = () -> finishDataSetSync(dataSet, item);
        // Called directly so the item is marked pending (2) before any task of the batch can
        // complete and lead to finished (3).
        startedListener.onWorkSchedulerTasksStarted();
        scheduler.runBatch(syncTasks, doneListener);
    }
}
