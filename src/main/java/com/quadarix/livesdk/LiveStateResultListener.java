/*
 * Callback that receives the live updates of a state request together with an MIError.
 */
package com.quadarix.livesdk;

import com.quadarix.mapssdk.errors.MIError;

import java.util.List;

interface LiveStateResultListener {
    void onDataReturned(List<LiveUpdate> updates, MIError error);
}
