/*
 * Base for cache jobs run by the Android job scheduler: each task carries an id, component and
 * extras that buildJobInfo turns into a JobInfo, plus a batch id and a status. When the system
 * starts the job, onStartJob sets up FileCache and WorkScheduler if needed, reports EXECUTING to
 * listeners and hands the parameters to the subclass's unwrap. A subclass ends by calling
 * taskFinished, which records the final status, notifies the task registered in
 * WorkScheduler.tasks under the same id and tells its batch that this id is done. Listeners keep
 * insertion order and are never added twice.
 */
package com.quadarix.mapssdk;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.List;

abstract class MPDataSetCacheTask extends JobService
{
    private static final String TAG = MPDataSetCacheTask.class.getSimpleName();

    protected int mId;

    protected List<MPDataSetCacheTaskListener> mListeners = new ArrayList<>();

    protected ComponentName mComponentName;

    protected PersistableBundle mJobInfoExtras;

    /**
     * Key into the scheduler's batches map, set through setBatchTime.
     */
    protected long mBatchId;

    protected MPDataSetCacheTaskStatus mStatus = MPDataSetCacheTaskStatus.READY;

    protected int mJobType;

    protected int getJobId()
    {
        return mId;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        // Returning false asks the system not to reschedule a job it stops early.
        return false;
    }

    protected void addListener(MPDataSetCacheTaskListener listener)
    {
        if (mListeners.contains(listener))
            return;

        mListeners.add(listener);
    }

    protected void removeListener(MPDataSetCacheTaskListener listener)
    {
        mListeners.remove(listener);
    }

    protected void taskStarted()
    {
        if (!FileCache.isInitialized())
            FileCache.init(getApplicationContext());

        if (!WorkScheduler.isInitialized())
            WorkScheduler.init(getApplicationContext());

        // Assigns EXECUTING to mStatus and passes that same value to every listener.
        notifyListeners(mStatus = MPDataSetCacheTaskStatus.EXECUTING);
    }

    @Override
    public boolean onStartJob(JobParameters params)
    {
        taskStarted();

        unwrap(params);
        // False tells the system the job has no further work running once this call returns.
        return false;
    }

    protected abstract void unwrap(JobParameters params);

    protected void taskFinished(MPDataSetCacheTaskStatus status, JobParameters parameters)
    {
        unwrap(parameters);

        mStatus = status;
        WorkScheduler scheduler = WorkScheduler.getInstance();

        // Notify the scheduled instance of this task and its batch
        MPDataSetCacheTask task = WorkScheduler.tasks.get(this.mId);
        // A missing registration is only logged, so no listener or batch hears of the result.
        if (task == null)
        {
            if (dbglog.isDeveloperMode())
                dbglog.LogI(WorkScheduler.TAG, "Got null task: ".concat(String.valueOf(this.mId)));
        }
        else
        {
            task.notifyListeners(this.mStatus);
            long batchId = task.mBatchId;
            if (scheduler.batches.get(batchId) != null)
                scheduler.batches.get(batchId).onTaskDone(this.mId);
        }

        // The second argument asks for a reschedule only when the final status is FAILED.
        jobFinished(parameters, mStatus == MPDataSetCacheTaskStatus.FAILED);
    }

    final JobInfo buildJobInfo()
    {
        return new JobInfo.Builder(mId, mComponentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(mJobInfoExtras)
                .build();
    }

    final void setBatchTime(long batchId)
    {
        mBatchId = batchId;
        // Also stored in the extras so the batch id travels with the JobInfo; mJobInfoExtras must
        // be non-null before this call.
        mJobInfoExtras.putLong("batchId", batchId);
    }

    private void notifyListeners(MPDataSetCacheTaskStatus status)
    {
        for (MPDataSetCacheTaskListener handler : mListeners)
        {
            handler.onTaskStatusChanged(status);
        }
    }

    @Override public String toString()
    {
        return "MPDataSetCacheTask{"
               + "mId="
               + mId
               + ", mListeners="
               + mListeners
               + ", mComponentName="
               + mComponentName
               + ", mJobInfoExtras="
               + mJobInfoExtras.toString()
               + ", mBatchId="
               + mBatchId
               + ", mStatus="
               + mStatus
               + ", mJobType="
               + mJobType
               + '}';
    }
}
