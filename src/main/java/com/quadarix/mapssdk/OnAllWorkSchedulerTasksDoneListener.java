package com.quadarix.mapssdk;

/**
 * Called when the work scheduler reports that all its tasks are done.
 */
interface OnAllWorkSchedulerTasksDoneListener {
    void onAllTasksDone();
}
