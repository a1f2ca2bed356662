/*
 * Job that extracts a downloaded zip into the data set's tiles folder. The package constructor
 * prepares the job with a new ID, a job type, the unzip component and persistable extras holding
 * id, zipPath and targetDir. unwrap reads these back from the JobParameters on an instance made by
 * the public no-argument constructor. onStartJob unpacks on a new thread and returns true, and
 * taskFinished later reports FINISHED or FAILED.
 */
package com.quadarix.mapssdk;

import android.app.job.JobParameters;
import android.os.PersistableBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Job that unpacks the downloaded tiles archive of a data set into its tiles folder. */
public class DSCUnzipFileTask extends MPDataSetCacheTask {
    String zipPath;
    String targetDir;

    /**
     * Used when the job is run: the fields stay null until unwrap fills them from the extras.
     */
    public DSCUnzipFileTask() {
    }

    DSCUnzipFileTask(String zipPath, FileNameUtils fileCache) {
        this.zipPath = zipPath;
        this.targetDir = fileCache.path + File.separator + UrlResourceGroupType.TYPE_TILES.folderName;
        mId = IdGenerator.next();
        mJobType = 2;
        mComponentName = MPDataSetCacheManager.getUnzipComponent();
        mJobInfoExtras = new PersistableBundle();
        mJobInfoExtras.putInt("id", mId);
        mJobInfoExtras.putString("zipPath", zipPath);
        mJobInfoExtras.putString("targetDir", targetDir);
    }

    @Override
    protected void unwrap(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        mId = extras.getInt("id");
        mBatchId = extras.getLong("batchId");
        zipPath = extras.getString("zipPath");
        targetDir = extras.getString("targetDir");
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        super.onStartJob(params);
        AsyncExecutor.newThread(() -> taskFinished(unzip() ? MPDataSetCacheTaskStatus.FINISHED : MPDataSetCacheTaskStatus.FAILED, params)).start();
        // Returning true tells JobScheduler that the work continues on the other thread until
        // taskFinished ends it.
        return true;
    }

    private boolean unzip() {
        File target = FileCache.ensureDir(targetDir);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(FileCache.getInstance().getFile(zipPath)))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(target, entry.getName());
                // An entry whose canonical path falls outside target, such as "../x", is skipped
                // and not written. The added separator also rejects a sibling folder such as
                // "tiles2" next to "tiles".
                if (!out.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
                    continue;
                }
                // Directory entries write nothing themselves.
                if (!entry.isDirectory()) {
                    // The wrapper's close does nothing, so closing it cannot close the shared
                    // ZipInputStream that later entries are still read from.
                    if (FileCache.store(out, new java.io.FilterInputStream(in) {
                        @Override
                        public void close() {
                        }
                    }) == null) {
                        // One failed store aborts the whole extraction with false; files written
                        // before it remain on disk.
                        return false;
                    }
                }
            }
            return true;
        } catch (IOException e) {
            // Any I/O error, including a missing zip file, reports the job as FAILED.
            return false;
        }
    }
}
