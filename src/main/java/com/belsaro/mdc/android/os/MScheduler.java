package com.belsaro.mdc.android.os;

import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A MScheduler is used to invoke methods in time intervals. The method invocations 
 * run on a own MThread or on the creator MThread. Start, stop and restart are 
 * supported.
 */
public class MScheduler{
	
	private static final int SCHEDULER_BASE_TIME = 1000;
	
	private volatile Thread mThread = null;
	private boolean mIsAlive;
	private Callback mCallback;
	private ConcurrentHashMap<String, Interval> mIntervals;
	private HashMap<String, Long> mlastRuns;
	
	private MHandler mHandler;
	
	/***************************************************
	 * Constructor
	 */	    
	public MScheduler(Callback callback){
		mCallback = callback;
		mIntervals = new ConcurrentHashMap<String, Interval>();
		mlastRuns = new HashMap<String, Long>();

		// Taken on the creating thread; CURRENT events are posted back to it, so the creator must
		// have a Looper.
		mHandler = new MHandler(Looper.myLooper());
	}
	
	/**
	 * Adding a name that already exists replaces its interval but keeps its last-run time.
	 */
	public void addInterval(String name, long interval, EventThread eventType){
		mIntervals.put(name, new Interval(name, interval, eventType));
	}
	
	/***************************************************
	 * Startet the mThread for thze scheduler.
	 */	 
	public void start(){
		mIsAlive = true;
		mThread = new Thread(){
			public void run() {		
				// mIsAlive is not volatile, so stop() relies on interrupt() and the next loop
				// check to end the thread; a thread that a later start() has replaced ends too.
				while ( mIsAlive && mThread == this ){
					long currTime = System.currentTimeMillis();
					for ( String intervalName : mIntervals.keySet() ){
						Interval interval = mIntervals.get(intervalName);
						// An interval with no last run counts from 0, so it fires on the first
						// pass.
						if ( ( currTime - getLastRun(intervalName) ) >= interval.interval ){
							// The last run is recorded before dispatch, so the next firing is
							// timed from this tick and not from when the callback finishes.
							setLastRun(intervalName, currTime);
							onTick(intervalName, interval.eventThread);	
						}
					}
					try {
						Thread.sleep(SCHEDULER_BASE_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}				
			}
		};
		mThread.start();
	}
	
	/**
	 * Stops the scheduler.
	 */
	public void stop(){
		mIsAlive = false;
		
		// interrupt() cuts the current one-second sleep short; the loop then sees mIsAlive false
		// and exits.
		if ( mThread != null )
			mThread.interrupt();
	}
	
	/***************************************************
	 * Call the onTick() method on the defined eventType thread.
	 */	 
	private void onTick(final String name, final EventThread eventThread){
		// Checked again because stop() or a restart may happen between the time check and dispatch.
		if ( mIsAlive && mThread == Thread.currentThread() ){
			if ( eventThread == EventThread.CURRENT ){
				mHandler.post(() -> mCallback.onScheduledEvent(name));
			} else {
				// NEW starts a separate thread for each event, so slow callbacks can overlap.
				Thread thread = new Thread(){
					public void run() {		
						mCallback.onScheduledEvent(name);
					}
				};
				thread.start();				
			}
		}
	}	
	
	/***************************************************
	 * Returns the last invocation by the scheduler for an interval.
	 */	 
	private long getLastRun(String name){
		if ( mlastRuns.containsKey(name) )
			return mlastRuns.get(name);
		return 0;
	}
	
	/***************************************************
	 * Set the last invocation of an scheduler interval.
	 */	 
	private void setLastRun(String name, long ts){
		mlastRuns.put(name, ts);
	}
	
	/***************************************************
	 * Callback
	 */	
	public interface Callback{
		public void onScheduledEvent(String name);
	}
	
	/***************************************************
	 * EventThread
	 */
	public enum EventThread{
		CURRENT,
		NEW
	}
	
	/***************************************************
	 * Interval
	 */	
	private static class Interval{
		private String name;
		private long interval;
		private EventThread eventThread;
		
		public Interval(String name, long interval, EventThread eventThread){
			this.name = name;
			this.interval = interval;
			this.eventThread = eventThread;
		}
	}
}
