/*
 * Posts Runnables to one looper through a Handler, running them inline when the caller is already
 * on that looper; it either starts and owns a named HandlerThread or borrows a given looper, which
 * quit() then only forgets.
 */
package com.quadarix.mapssdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

final class LooperExecutor {

    long threadId;
    private Looper looper;
    private Handler handler;
    private HandlerThread handlerThread;

    LooperExecutor(String threadName) {
        handlerThread = new HandlerThread(threadName);
        handlerThread.start();
        looper = handlerThread.getLooper();
        handler = new Handler(looper);
        threadId = handlerThread.getId();
    }
    LooperExecutor(Looper looper) {
        handler = new Handler(looper);
        this.looper = looper;
    }

    final void quit() {
        if(handlerThread != null) {
            handlerThread.quit();
        }
        looper = null;
        handler = null;
        handlerThread = null;
    }

    final void post(Runnable runnable) {
        if (!isCurrentThread()) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    final boolean isCurrentThread() {
        // Compares loopers, so a borrowed main looper matches any code running on the main thread.
        return Looper.myLooper() == looper;
    }
}
