/*
 * Both outcomes hand back the FileToSend, so the caller knows which file each result belongs to.
 */
package com.belsaro.mdc.android.sync;

import com.belsaro.mdc.android.model.FileToSend;

/**
 * Result of one media file upload; isFileSent is false when the file could not be read and was
 * skipped.
 */
abstract class SCSendFileCallback {
    abstract void onSuccess(boolean isFileSent, FileToSend fileToSend);
    abstract void onFailure(FileToSend fileToSend);
}
