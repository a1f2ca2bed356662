/*
 * Downloads sync data with an asynchronous GET and feeds a 200 response body through InputReader,
 * relaying the results to an SFSCallback. Control moves from the HTTP callback to loadDataHandler
 * through a Message, then to InputReader's own worker thread, and every SFSCallback call is posted
 * through mWorkerCallbackHandler. Only insert-or-replace batches are forwarded; deletes, DB clears
 * and progress are dropped, and the app-update flags in onSuccess are ignored. The int result
 * reflects only the synchronous setup, so later HTTP or parsing failures arrive through the
 * callback alone.
 */
package com.belsaro.mdc.android.sync;

import android.os.Looper;
import android.os.Message;

import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.client.MdcHttpRequest;
import com.belsaro.mdc.android.network.client.MdcHttpRequestCallback;
import com.belsaro.mdc.android.network.client.MdcHttpResponse;
import com.belsaro.mdc.android.network.util.NetworkUtil;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.sync.callback.SFSCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import okhttp3.Request;

public abstract class SyncFetchAndStore {

    /**
     * Returned by fetchAndStore when the request was started, not when it succeeded.
     */
    public static final int RET_OK = 0;
    public static final int RET_ERROR_GENERAL = 1;
    /**
     * Returned when no network is available; in that case no SFSCallback method is called.
     */
    public static final int RET_ERROR_NETWORK = 2;

    private static final String TAG = "FETCH_AND_STORE_SYNC";

    /**
     * Built with the constructing thread's Looper; every SFSCallback call in fetchAndStore goes
     * through its post.
     */
    private MHandler mWorkerCallbackHandler;

    public SyncFetchAndStore() {
        // Looper.myLooper() returns null on a thread that has no Looper.
        mWorkerCallbackHandler = new MHandler(Looper.myLooper());
    }

    /**
     * Fetches sync data with an asynchronous GET request and passes the parsed records
     * to the callback.
     */
    public int fetchAndStore(final String remoteUrl, final String operationId, final SFSCallback callback) {

        int ret = RET_OK;

        if (App.getInstance().isNetworkAvailable()) {

            try {

                // Receives the response body as msg.obj from onResponse and starts the parse.
                // Exceptions here, such as a null body, become a LOADING_DATA_ERROR failure.
                MHandler loadDataHandler = new MHandler() {
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            // Posted before the body is checked; an empty body is then reported
                            // as success with nothing to store.
                            mWorkerCallbackHandler.post(() -> callback.onStartLoadingData());

                            String responseBody = (String) msg.obj;
                            Logger.d(responseBody);

                            // Loading data
                            if (!responseBody.isEmpty()) {
                                InputReader reader = new InputReader();
                                // Session id 0 and lastStep true mean the body is parsed as one
                                // complete block. InputReader calls these overrides on its own
                                // thread, and they hop back through mWorkerCallbackHandler.
                                reader.loadData(responseBody.getBytes(), 0, true, new InputReaderCallBack() {

                                    @Override
                                    public void onSuccess(int sessionId, boolean isRequiredToUpdateApp, boolean isDeleteAll, String appDownloadUrl, Set<String> listOfTableReceived, boolean lastStep) {
                                        Logger.d(TAG, "fetchAndStore InputReader.loadData.onSuccess");
                                        mWorkerCallbackHandler.post(() -> callback.onSuccess(operationId));
                                    }

                                    @Override
                                    public void onFailure() {
                                        Logger.d(TAG, "fetchAndStore InputReader.loadData.onFailure");
                                        mWorkerCallbackHandler.post(() -> callback.onFailure("LOADING_DATA_ERROR", "onFailure"));
                                    }

                                    @Override
                                    public void onDbInsertOrUpdate(String tableName, ArrayList<DataValues> records) {
                                        // InputReader calls this for every table before it calls
                                        // onSuccess, and both post to the same handler, so all
                                        // batches are delivered before onSuccess.
                                        mWorkerCallbackHandler.post(() -> callback.onDbInsertOrUpdate(tableName, records));
                                    }

                                    @Override
                                    public void onDbDelete(String tableName, ArrayList<DataValues> records) {
                                        // Do nothing, NOT IMPLEMENTED
                                    }

                                    @Override
                                    public void onDbClear() {
                                        // Do nothing, NOT IMPLEMENTED
                                    }

                                    @Override
                                    public void onProgress(String tableName, int recNum) {
                                        // Do nothing, NOT IMPLEMENTED
                                    }

                                });
                            } else {
                                mWorkerCallbackHandler.post(() -> callback.onSuccess(operationId));
                            }

                        } catch (Exception e) {
                            Logger.e(e);
                            mWorkerCallbackHandler.post(() -> callback.onFailure("LOADING_DATA_ERROR", e.getMessage()));
                        }
                    }
                };

                //
                // Execute GET request
                //
                MdcHttpRequestCallback requestCallback = new MdcHttpRequestCallback() {

                    @Override
                    public void onResponse(MdcHttpResponse response) {
                        try {
                            int responseCode = response.code();
                            // Only 200 counts as success; a 204 or 304, for example, is reported
                            // as HTTP_REQUEST_ERROR with the code in the message.
                            if (responseCode == 200) {

                                // Loading data
                                Message msg = loadDataHandler.obtainMessage();
                                // The body is read here in the HTTP callback, and parsing is
                                // handed to loadDataHandler through a Message.
                                msg.obj = response.getBodyAsString();
                                loadDataHandler.sendMessage(msg);

                            } else {
                                mWorkerCallbackHandler.post(() -> callback.onFailure("HTTP_REQUEST_ERROR", "Response code: " + responseCode));
                            }
                        } catch (Exception e) {
                            Logger.e(e);
                            mWorkerCallbackHandler.post(() -> callback.onFailure("HTTP_REQUEST_ERROR", e.getMessage()));
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        Logger.e(e);
                        mWorkerCallbackHandler.post(() -> callback.onFailure("HTTP_REQUEST_ERROR", e.getMessage()));
                    }

                };

                //
                // Run request asynchronously
                //

                MdcHttpClient.getInstance().asyncExecute(new MdcHttpRequest(NetworkUtil.getBaseUrl(remoteUrl), new Request.Builder().url(remoteUrl).get().build(), MdcHttpRequest.RequestHeader.NONE), requestCallback);

            } catch (Exception e) {
                // Only exceptions thrown while setting up or starting the request land here; they
                // give RET_ERROR_GENERAL and a GENERAL_ERROR failure.
                Logger.e(e);
                ret = RET_ERROR_GENERAL;
                mWorkerCallbackHandler.post(() -> callback.onFailure("GENERAL_ERROR", e.getMessage()));
            }

        } else {
            ret = RET_ERROR_NETWORK;
        }

        return ret;

    }

}
