/*
 * Lifecycle states of a cache task; only FINISHED counts as success.
 */
package com.quadarix.mapssdk;

enum MPDataSetCacheTaskStatus {
    READY, EXECUTING, FINISHED, FAILED;

    final boolean isSuccessful() {
        return this == FINISHED;
    }
}
