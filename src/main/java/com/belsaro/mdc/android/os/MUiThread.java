/*
 * Static helpers that check for the main thread and schedule work on it through a fresh Handler
 * bound to the main Looper.
 */
package com.belsaro.mdc.android.os;

import android.os.Handler;
import android.os.Looper;

public class MUiThread {
	
	public static boolean isOnUiThread(){
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}
	
	public static void runOnMainThread(Runnable runnable){
		runOnMainThread(runnable, 0);
	}
	
	public static void runOnMainThread(Runnable runnable, int millis){
		Handler handler = new Handler(Looper.getMainLooper());
        // A zero delay still uses post, so the runnable is queued and not run inline, even on the
        // main thread.
        if (millis == 0) {
            handler.post(runnable);
        } else {
            handler.postDelayed(runnable, millis);
        }
	}
}
