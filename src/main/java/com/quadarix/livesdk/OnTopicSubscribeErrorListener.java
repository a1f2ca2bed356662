/*
 * Callback for a failed subscription, with the criteria that failed.
 */
package com.quadarix.livesdk;

import com.quadarix.mapssdk.errors.MIError;

public interface OnTopicSubscribeErrorListener {
    void onTopicSubscribeError(MIError error, LiveTopicCriteria topic);
}
