/*
 * Handler subclass that passes each received Message to the HandleCallback given at construction,
 * letting MHandler receive messages without extending Handler itself.
 */
package com.belsaro.mdc.android.os;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MHandlerCallback extends Handler{
	
	private HandleCallback mHandleCalback = null;
	
	MHandlerCallback(HandleCallback handleCalback){
		super();
		mHandleCalback = handleCalback;
	}
	
	MHandlerCallback(Looper looper, HandleCallback handleCalback){
		super(looper);
		mHandleCalback = handleCalback;
	}
	
	@Override
	public void handleMessage(Message msg) {
		mHandleCalback.handleMessage(msg);
	}
	
	public interface HandleCallback{
		void handleMessage(Message msg);
	}
}
