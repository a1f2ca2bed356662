/*
 * Fixed snapshot of three counts (drafts, files to send, data to send) set by the constructor;
 * getScript returns an empty string, so it adds no script.
 */
package com.belsaro.mdc.android.script.model;

public class JSAppStatus extends AJSModel {

	private int draftCount		= 0;
	private int fileToSend		= 0;
	private int dataToSend		= 0;

	public JSAppStatus(int draftCount, int fileToSend, int dataToSend) {
		super();
		this.draftCount = draftCount;
		this.fileToSend = fileToSend;
		this.dataToSend = dataToSend;
	}
	public int getDraftCount() {
		return draftCount;
	}
	public int getFileToSend() {
		return fileToSend;
	}
	public int getDataToSend() {
		return dataToSend;
	}

	@Override
	public String getScript(){ return ""; }
}
