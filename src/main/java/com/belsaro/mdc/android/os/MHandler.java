/*
 * Wraps an Android Handler so callers can subclass MHandler and override handleMessage instead of
 * extending Handler. Each instance builds one MHandlerCallback, bound to the constructing thread's
 * Looper or to a given one, which forwards received messages back to this object's handleMessage.
 * The other methods hand posting, sending, removal and message obtaining to that inner handler, so
 * queued work runs on its Looper's thread.
 */
package com.belsaro.mdc.android.os;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MHandler{	
	
	private Handler mHandler;

	/**
	 * Without a Looper argument the inner Handler binds to the calling thread's Looper, so this
	 * must run on a thread that has one.
	 */
	public MHandler () {
		mHandler = new MHandlerCallback(message -> handleMessage(message));
	}
	
	public MHandler (Looper looper) {
		mHandler = new MHandlerCallback(looper, message -> handleMessage(message));
	}
	
	/**
	 * Builds a throwaway handler on the caller's Looper, so r runs later on the calling thread
	 * itself.
	 */
	public static void uPostDelayed(Runnable r, long delay){
		MHandler handler = new MHandler();
		handler.postDelayed(r, delay);
	}
	
	public static void uPost(Runnable r){
		MHandler handler = new MHandler();
		handler.post(r);
	}
	
	/**
	 * Empty hook called on the Looper thread for each sent Message; posted Runnables run directly
	 * and never reach it.
	 */
	public void handleMessage(Message msg){
		
	}
	
	public void sendMessage(Message msg){
		mHandler.sendMessage(msg);
	}
	
	public void sendMessageDelayed(Message msg, long delay){
		mHandler.sendMessageDelayed(msg, delay);
	}
	
	public void sendEmptyMessage(){
		mHandler.sendEmptyMessage(0);
	}
	
	public void sendEmptyMessage(int what){
		mHandler.sendEmptyMessage(what);
	}
	
	public void sendEmptyMessageDelayed(int what, long delay){
		mHandler.sendEmptyMessageDelayed(what, delay);
	}
	
	public void postDelayed(Runnable r, long delay){
		mHandler.postDelayed(r, delay);
	}
	
	public void post(Runnable r){
		mHandler.post(r);
	}
	
	/**
	 * With post false, r runs synchronously on the calling thread instead of being queued.
	 */
	public void postOrRun(Runnable r, boolean post){
		if(post)
			post(r);
		else
			r.run();
	}
	
	public void postOrRun(Runnable r, boolean post, long delay){
		if(post)
			postDelayed(r,delay);
		else
			r.run();
	}
	
	public void removeCallbacks(Runnable r){
		mHandler.removeCallbacks(r);
	}
	
	public void removeCallbacksAndMessages(Object token){
		mHandler.removeCallbacksAndMessages(token);
	}
	
	public Message obtainMessage(){
		return mHandler.obtainMessage();
	}
	
	public Message obtainMessage(int what) {
		return mHandler.obtainMessage(what);
	}
	
	public Message obtainMessage(Object o) {
		Message m = obtainMessage();
		m.obj = o;
		return m;
	}
	
	public final Message obtainMessage(int what, Object obj) {
		return mHandler.obtainMessage(what, obj);
	}
	
	public final Message obtainMessage(int what, int arg1, int arg2) {
		return mHandler.obtainMessage(what, arg1, arg2);
	}
	
	public final Message obtainMessage(int what, int arg1, int arg2, Object obj) {
		return mHandler.obtainMessage(what, arg1, arg2, obj);
	}
}
