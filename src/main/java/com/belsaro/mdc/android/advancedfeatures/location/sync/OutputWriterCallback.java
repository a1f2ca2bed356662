package com.belsaro.mdc.android.advancedfeatures.location.sync;

/**
 * Used by this package's OutputWriter: onProcess counts the records written (from 1), onFinish
 * gets the whole sync text.
 */
interface OutputWriterCallback {
	void onProcess(int recNum);
	void onFinish(String data);
}
