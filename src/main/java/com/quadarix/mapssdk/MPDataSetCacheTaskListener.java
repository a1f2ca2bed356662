/*
 * Receives status changes of a data set cache task.
 */
package com.quadarix.mapssdk;

interface MPDataSetCacheTaskListener {
    void onTaskStatusChanged(MPDataSetCacheTaskStatus status);
}
