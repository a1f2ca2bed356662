/*
 * Callback for a failed unsubscribe, with the criteria that failed.
 */
package com.quadarix.livesdk;

import com.quadarix.mapssdk.errors.MIError;

public interface OnTopicUnsubscribeErrorListener {
    void onTopicUnsubscribeError(MIError error, LiveTopicCriteria topic);
}
