/*
 * Package-private hooks for OutputWriter. onProcess takes a table name and a record number as
 * progress.
 */
package com.belsaro.mdc.android.sync;

/**
 * Used by OutputWriter: getData supplies the rows to send, onSuccess gets the whole text with its
 * VERSION and LASTUPDATED header.
 */
abstract class OutputWriterCallback {
    abstract String getData();
    abstract void onProcess(String tabName, int recNum);
    abstract void onFailure();
    abstract void onSuccess(String uncompressedData);
}
