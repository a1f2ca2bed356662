/*
 * The constructor builds a Runnable once that broadcasts ACTION restricted to the app's own
 * package through setPackage. Running notifyRunnable sends that broadcast.
 */
package com.quadarix.mapssdk;

import android.content.Context;
import android.content.Intent;

/** Tells the app that a data set cache finished synchronizing (local broadcast ACTION). */
final class ContentSyncNotifier {
    static final String ACTION = "com.quadarix.mapssdk.CONTENT_SYNCED";

    final Context context;
    final Runnable notifyRunnable;

    ContentSyncNotifier(Context context) {
        this.context = context;
        this.notifyRunnable = () -> context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName()));
    }
}
