/*
 * Wraps an OkHttp Response. The status helpers tolerate a null response, while the body accessors
 * catch any failure, log it and return a fallback value.
 */
package com.belsaro.mdc.android.network.client;

import com.belsaro.mdc.android.log.Logger;

import java.io.Closeable;
import java.io.InputStream;
import java.net.HttpURLConnection;

import okhttp3.Response;

public class MdcHttpResponse implements Closeable {

    private Response mResponse;

    public MdcHttpResponse(final Response response) {
        mResponse = response;
    }

    Response getHttpResponse() {
        return mResponse;
    }

    /**
     * True for any 2xx code.
     */
    public boolean isValidCode() {
        return mResponse != null && mResponse.code() >= 200 && mResponse.code() < 300;
    }

    public boolean isSuccessful() {
        return mResponse != null ? mResponse.isSuccessful() : false;
    }

    public int code() {
        return mResponse != null ? mResponse.code() : -1;
    }

    /**
     * True only for 200 or 204.
     */
    public boolean isOk() {
        return is(HttpURLConnection.HTTP_OK) || is(HttpURLConnection.HTTP_NO_CONTENT);
    }

    public boolean is(int httpCode) {
        return mResponse != null && mResponse.code() == httpCode;
    }

    /**
     * An OkHttp body can be read only once, so a second call, like a null response, logs and
     * returns "".
     */
    public String getBodyAsString() {
        try {
            return mResponse.body().string();
        } catch (Exception ex) {
            Logger.e(ex);
        }
        return "";
    }

    /**
     * Also -1 when OkHttp doesn't know the length.
     */
    public long getContentLength() {
        try {
            return mResponse.body().contentLength();
        } catch (Exception ex) {
            Logger.e(ex);
        }
        return -1;
    }

    /**
     * The stream stays open until the caller closes it or closes this wrapper.
     */
    public InputStream getBodyAsInputStream() {
        try {
            return mResponse.body().byteStream();
        } catch (Exception ex) {
            Logger.e(ex);
        }
        return null;
    }

    /**
     * Any exception, including one from a null response, is swallowed.
     */
    @Override
    public void close() {
        try {
            mResponse.close();
        } catch (Exception ex) {}
    }
}
