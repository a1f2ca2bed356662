/*
 * Singleton that hands data-set cache tasks to Android's JobScheduler and tracks batches of them.
 * schedule holds a task back by 100 ms on the handler while the pending job count is at or above
 * the concurrent limit minus one; otherwise it records the task in the static map by job id and
 * schedules its JobInfo. runBatch keys a TaskBatch by its creation time in nanoseconds and
 * schedules all its tasks. onTaskDone, called for each finished job id, fires the batch's listener
 * once the batch is empty.
 */
package com.quadarix.mapssdk;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Handler;
import android.util.LongSparseArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WorkScheduler {
    static final String TAG = "cb";
    private static WorkScheduler instance;

    private JobScheduler jobScheduler;
    private Handler handler;

    static HashMap<Integer, MPDataSetCacheTask> tasks = new HashMap<>();
    LongSparseArray<TaskBatch> batches = new LongSparseArray<>();
    private static boolean initialized = false;

    private WorkScheduler(Context context) {
        jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // new Handler() binds to the calling thread's Looper, so init must run on a thread that
        // has one, and deferred retries run there.
        handler = new Handler();
    }

    static WorkScheduler init(Context context) {
        // Each call replaces the instance, so an earlier scheduler and its batches are dropped.
        instance = new WorkScheduler(context);
        initialized = true;
        return instance;
    }

    static synchronized WorkScheduler getInstance() {
        if (instance != null) {
            return instance;
        }

        throw new IllegalStateException("WorkScheduler has not been initialized");
    }

    static boolean isInitialized() {
        return initialized;
    }

    final void schedule(MPDataSetCacheTask task) {
        List<JobInfo> pendingJobInfo = jobScheduler.getAllPendingJobs();
        // Example: with a limit of 4, three or more pending jobs hold the task back, and it is
        // retried every 100 ms until the count drops.
        boolean hasTooManyJobs = pendingJobInfo.size() >= MPDataSetCacheManager.getInstance().getConcurrentTaskLimit() - 1;
        if (hasTooManyJobs) {
            // Retry later while too many jobs are pending
            handler.postDelayed(() -> retrySchedule(task), 100);
            return;
        }

        // A task with the same job id replaces the earlier entry.
        tasks.put(task.getJobId(), task);

        jobScheduler.schedule(task.buildJobInfo());
    }

    private void retrySchedule(MPDataSetCacheTask task) {
        schedule(task);
    }

    final void runBatch(List<MPDataSetCacheTask> tasks, OnAllWorkSchedulerTasksDoneListener listener) {
        TaskBatch batch = new TaskBatch(tasks, listener, System.nanoTime());
        batches.append(batch.createdNanos, batch);

        batch.runAll();
    }


    final class TaskBatch {
        long createdNanos;
        private OnAllWorkSchedulerTasksDoneListener doneListener;
        private HashMap<Integer, MPDataSetCacheTask> tasks = new HashMap<>();

        TaskBatch(List<MPDataSetCacheTask> tasks, OnAllWorkSchedulerTasksDoneListener listener, long created) {
            doneListener = listener;
            createdNanos = created;

            // Keyed by job id, so duplicates in the list collapse into one entry that a single
            // onTaskDone removes.
            for (MPDataSetCacheTask task : tasks) {
                this.tasks.put(task.getJobId(), task);
            }
        }

        final synchronized void onTaskDone(int jobId) {
            tasks.remove(jobId);

            if (dbglog.isDeveloperMode()) {
                dbglog.LogI(TAG, "Removing id : " + jobId + " from batch - remaining tasks : " + tasks.size());
            }
            // The listener is cleared after it fires, so it runs once per batch.
            if (tasks.size() == 0) {
                doneListener.onAllTasksDone();
                doneListener = null;
            } else if (tasks.size() < 3 && dbglog.isDeveloperMode()) {
                dbglog.LogI(TAG, "One Remaining task: " + tasks.keySet());
                for (Map.Entry<Integer, MPDataSetCacheTask> dbgTask : tasks.entrySet()) {
                    dbglog.LogI(TAG, "TASK: " + dbgTask.getValue().toString());
                }
            }
        }

        final synchronized void runAll() {
            for (Map.Entry<Integer, MPDataSetCacheTask> entry : tasks.entrySet()) {
                MPDataSetCacheTask task = entry.getValue();
                // Each task gets the batch's creation time, the same value the batch is keyed by
                // in batches.
                task.setBatchTime(createdNanos);
                schedule(task);
                if (dbglog.isDeveloperMode()) {
                    dbglog.LogW(TAG, "Running task with id: " + task.getJobId());
                }
            }
        }
    }
}
