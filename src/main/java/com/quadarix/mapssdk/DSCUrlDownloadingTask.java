/*
 * Downloads one url as a scheduled job and saves the bytes in the file cache. The package-private
 * constructor fills the fields and copies them into the job extras; when the system later runs the
 * job through the no-argument constructor, unwrap reads them back. onStartJob then moves the
 * download onto its own thread. The task reports FINISHED only when both the download and the file
 * write succeed.
 */
package com.quadarix.mapssdk;

import android.app.job.JobParameters;
import android.os.PersistableBundle;

/**
 * Job that downloads one url of a data set into the file cache (folder dir, file fileName). The
 * system runs it as a JobService, rebuilt from the job extras.
 */
public class DSCUrlDownloadingTask extends MPDataSetCacheTask {
    String url;
    String fileName;
    String dir;

    /** Used by the system to run the job */
    public DSCUrlDownloadingTask() {
    }

    DSCUrlDownloadingTask(String url, String fileName, String dir) {
        this.url = url;
        this.fileName = fileName;
        this.dir = dir;
        // The id comes from the process-wide counter, so every task made here gets a distinct one.
        mId = IdGenerator.next();
        mJobType = 1;
        mComponentName = MPDataSetCacheManager.getDownloadComponent();
        mJobInfoExtras = new PersistableBundle();
        mJobInfoExtras.putInt("id", mId);
        mJobInfoExtras.putString("url", url);
        mJobInfoExtras.putString("fileName", fileName);
        mJobInfoExtras.putString("dir", dir);
    }

    @Override
    protected void unwrap(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        // A key missing from the extras reads as 0 for numbers and null for strings.
        mId = extras.getInt("id");
        mBatchId = extras.getLong("batchId");
        url = extras.getString("url");
        fileName = extras.getString("fileName");
        dir = extras.getString("dir");
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        super.onStartJob(params);
        // Returning true tells the system the work goes on after this method returns; the outcome
        // is reported later through taskFinished.
        AsyncExecutor.newThread(() -> download(params)).start();
        return true;
    }

    private void download(JobParameters params) {
        byte[] data = UrlClient.downloadBytes(new UrlRequest.Builder(url).build());
        // A null download and a failed write (write gives null) both end as FAILED.
        boolean stored = data != null && FileCache.write(fileName, dir, data) != null;
        taskFinished(stored ? MPDataSetCacheTaskStatus.FINISHED : MPDataSetCacheTaskStatus.FAILED, params);
    }
}
