package com.quadarix.mapssdk;

/**
 * Called when the work scheduler starts running tasks.
 */
interface OnWorkSchedulerTasksStartedListener {
    void onWorkSchedulerTasksStarted();
}
