package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A class encapsulating the cached items of the {@link MPDataSetCache}. You can retrieve an instance
 * of this class from {@link MPDataSetCache#getCacheItem()}.
 */
@SuppressWarnings("unused") public class MPDataSetCacheItem
{
    static final String TAG = MPDataSetCacheItem.class.getSimpleName();

    @SerializedName("scope")
    MPDataSetCacheScope scope;

    @SerializedName("id")
    private String dataSetId;

    @SerializedName("status")
    int status = 0;

    @SerializedName("cachedTimestamp")
    long cachedTimestamp;

    @SerializedName("fileCache")
    private FileNameUtils fileCache;

    @SerializedName("syncSize")
    long syncSize; // Estimated total size of the data set

    /**
     * Transient, so Gson never persists it. It is replaced on every collectDownloadTasks call.
     */
    private transient List<MPDataSetCacheTask> tasks = new ArrayList<>();

    @SerializedName("urlResourceCollection")
    ResourceManifest urlResourceCollection;

    MPDataSetCacheItem(String dataSetId, FileNameUtils fileCache, MPDataSetCacheScope scope)
    {
        this.dataSetId = dataSetId;
        this.fileCache = fileCache;
        this.scope = scope;
    }

    /**
     * Creates one download task per URL in each group the scope includes. Groups without a folder
     * name go straight into the cache root. Requires a loaded manifest, and nothing is scheduled
     * here.
     */
    final List<MPDataSetCacheTask> collectDownloadTasks()
    {
        ArrayList<MPDataSetCacheTask> tasks = new ArrayList<>();
        for (ResourceGroup group : urlResourceCollection.resources)
        {
            if (!this.scope.typeIsIncluded(group.type))
                continue;

            String path = group.type.folderName;
            String cacheDirPath;
            if (path != null)
            {
                cacheDirPath = this.fileCache.path + File.separator + path;
            }
            else
            {
                cacheDirPath = this.fileCache.path;
            }

            for (String url : group.getUrls())
            {
                String fileName = FileNameUtils.toFileName(url);
                tasks.add(new DSCUrlDownloadingTask(url, fileName, cacheDirPath));
            }
        }

        this.tasks = tasks;
        return tasks;
    }

    /**
     * Retrieves the size of the items to synchronize according to the scope of this cache's content.
     * This size specifies how much data will be downloaded and stored on synchronization.
     *
     * @return the size in bytes of the items to synchronize.
     */
    public long getSyncSize()
    {
        // With a manifest, sums the estimates of the groups in scope only. For example, groups of
        // 500 and 1200 with only the first in scope give 500. Without a manifest, falls back to
        // the persisted syncSize.
        ResourceManifest res = urlResourceCollection;

        if (res != null)
        {
            int totalEstimateSize = 0;

            for (ResourceGroup group : res.resources)
            {
                if (this.scope.typeIsIncluded(group.type))
                    totalEstimateSize += group.estimatedSize;
            }

            return totalEstimateSize;
        }

        return syncSize;
    }

    /**
     * Retrieves the current size of the cached data set.
     *
     * @return the size of the cached data set.
     */
    public long getCacheSize()
    {
        // Counts file bytes under the cache path recursively. Directories add only what they
        // contain. Returns 0 when there is no file cache or nothing exists at the path.
        FileNameUtils fn = this.fileCache;
        long totalSize = 0;

        if (fn != null)
        {
            FileCache fc = FileCache.getInstance();
            File file = fc.getFile(this.fileCache.path);

            if (file.isDirectory())
            {
                for (File f : file.listFiles())
                {
                    totalSize += f.isFile() ? f.length() : computeFileSize(f);
                }
            }
            else
                if (file.isFile())
                {
                    totalSize += file.length();
                }
        }

        return totalSize;
    }

    private long computeFileSize(File file)
    {
        long totalSize = 0;

        if (file.isDirectory())
        {
            for (File f : file.listFiles())
            {
                totalSize += f.isFile() ? f.length() : computeFileSize(f);
            }
        }
        else
        {
            if (file.isFile())
            {
                totalSize += file.length();
            }
        }

        return totalSize;
    }

    /**
     * Retrieves the ID of this cache item.
     *
     * @return the ID of this cache item.
     */
    public String getId()
    {
        return dataSetId;
    }

    /**
     * Retrieves the timestamp of the last synchronization of this cache item.
     *
     * @return the timestamp of the last synchronization of this cache item.
     */
    public long getTimestamp()
    {
        return cachedTimestamp;
    }

    /**
     * Status 3 is set only by the manager's finishDataSetSync.
     */
    final boolean isSynced()
    {
        return status == 3;
    }

    /**
     * Paths here are built from the data set ID relative to the FileCache root, not from
     * fileCache.path. BASIC removes the external image files from the images folder plus the whole
     * tiles folder. DETAILED removes only the tiles folder. Any other scope removes nothing.
     */
    final void removeScopedFiles(MPDataSetCacheScope oldScope)
    {
        String previousFileName = getId();

        switch (oldScope)
        {
            case BASIC:
            {
                ResourceGroup extImages = urlResourceCollection.findGroup(UrlResourceGroupType.TYPE_EXT_IMAGES);
                UrlResourceGroupType extImagesType = UrlResourceGroupType.TYPE_IMAGES;
                String imagesDir = extImagesType.folderName;

                if (extImages != null)
                {
                    for (String url : extImages.getUrls())
                    {
                        String filename = FileNameUtils.toFileName(url);
                        String dataSetIdRelativePath = previousFileName + File.separator + imagesDir + File.separator + filename;
                        FileCache.getInstance().deleteFile(dataSetIdRelativePath);
                    }
                }

                String dataSetIdRelativePath = previousFileName + File.separator + UrlResourceGroupType.TYPE_TILES.folderName;
                FileCache.getInstance().deleteDirectory(dataSetIdRelativePath);
                return;
            }

            case DETAILED:
            {
                FileCache.getInstance().deleteDirectory(previousFileName + File.separator + UrlResourceGroupType.TYPE_TILES.folderName);
                break;
            }

            default:
                break;
        }
    }
}
