/*
 * Package-private listener. onProcess reports the running record count and onFinish hands over the
 * finished text.
 */
package com.belsaro.mdc.android.advancedfeatures.location.sync;

/**
 * Progress and result of writing the location records: records written so far, then the text.
 */
interface OutputWriterCallback {
	void onProcess(int recNum);
	void onFinish(String data);
}
