/*
 * Sends location records to the server in one POST. OutputWriter builds the text payload
 * synchronously. In its onFinish, the body is built as a header string, the username and "-", each
 * written with writeUTF, followed by a length-prefixed gzip of the text.
 * MdcHttpClient.asyncExecute sends the request, and its callback reads two ints from the reply.
 * Only login code 1 together with load code 10 counts as success. Network failure reports
 * "CONNECTION", and every other failure reports "GENERAL".
 */
package com.belsaro.mdc.android.advancedfeatures.location.sync;

import android.content.Context;

import com.belsaro.android.lib.util.GZipUtils;
import com.belsaro.mdc.android.advancedfeatures.location.model.LocationData;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.client.MdcHttpHeader;
import com.belsaro.mdc.android.network.client.MdcHttpRequest;
import com.belsaro.mdc.android.network.client.MdcHttpRequestCallback;
import com.belsaro.mdc.android.network.client.MdcHttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.RequestBody;

public class SyncLocationClient {

    private static final String TAG = "SYNC_LOCATION_CLIENT";
    private static final boolean DEBUG_SYNC_DATA = true;

    /**
     * Command name put into the request header by getHeader.
     */
    private static final String CMD_SYNCLOCATIONDATA                    = "CMD_SYNCLOCATIONDATA";

    // Result codes
    private static final int SRV_RET_CODE_LOGIN_OK                      = 1;
    /**
     * The server replies with a login code first, then a load code. Success needs 1 and 10
     * together.
     */
    private static final int SRV_RET_CODE_LOGIN_ERROR                   = 0;
    private static final int SRV_RET_CODE_LOADDATA_OK                   = 10;
    private static final int SRV_RET_CODE_LOADDATA_ERROR                = 11;

    // Context
    private Context mContext = null;

    public SyncLocationClient(Context context){
        this.mContext = context;
    }

    /**
     * Builds the formatted MDC header in NORMAL format for the given command and area.
     */
    private String getHeader(String method, String areaName) {

        // Preparo l'header
        MdcHttpHeader httpHeader = new MdcHttpHeader(method, areaName, MdcHttpHeader.HeaderFormat.NORMAL);

        // Restituisco l'header
        return httpHeader.getFormattedHeader();
    }
    /**
     * Swallows close errors, so a cleanup step cannot turn into a second failure report.
     */
    private void silentClose(Closeable closeable){
        try{ closeable.close(); } catch (Exception e){};
    }

    //
    // Sync log data
    //

    public void sendLocationData(final String baseUrl, final String areaName, final String username, final ArrayList<LocationData> locationData, final SendLocationCallback sendLocationCallback){

        final String fullUrl = baseUrl+"/syncserver?gpstracker";

        try {

            if (DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Preparing data to send");

            OutputWriter outputWriter = new OutputWriter();
            // onFinish runs inside this call, before unloadData returns, so exceptions from the
            // writer reach the outer catch.
            outputWriter.unloadData(locationData, new OutputWriterCallback() {

                @Override
                public void onFinish(String data) {

                    if (DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Prepared data to send: " + (data != null));

                    RequestBody requestBody = null;
                    try {
                        if (DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Writing data");

                        MdcHttpClient mdcHttpClient = MdcHttpClient.getInstance();

                        // Prepare the payload stream
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // DataOutputStream.writeUTF writes a 2-byte length and then modified
                        // UTF-8. It throws if the encoded form is over 65535 bytes, or if the
                        // string is null, as a null username would be. The catch below reports
                        // that as "GENERAL".
                        DataOutputStream dos = new DataOutputStream(baos);

                        // Costruisco header e metto in send
                        dos.writeUTF(getHeader(CMD_SYNCLOCATIONDATA, areaName));

                        // Costruisco auth e metto in send
                        dos.writeUTF(username);

                        // Costruisco auth e metto in send
                        dos.writeUTF("-");

                        // Inserisco il dato nella comunicazione
                        if (DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Compressing data");
                        // The length is written before the bytes, so the server can read exactly
                        // the gzip block that follows the three strings.
                        final byte[] compressedData = GZipUtils.compress(data);
                        dos.writeInt(compressedData.length);
                        dos.write(compressedData);
                        if (DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Compressed data size: " + compressedData.length + " bytes");

                        if (DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Writed data");
                        if (DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Sending data");

                        // Copies the buffer. Closing dos later in the callbacks does not affect
                        // the body being sent.
                        requestBody = RequestBody.create(baos.toByteArray());
                        Request request = new Request.Builder()
                                .url(fullUrl)
                                .post(requestBody)
                                .build();

                        // The request takes BEARER_AND_MDC headers and the baseUrl in addition to
                        // the built OkHttp request.
                        MdcHttpRequest mdcHttpRequest = new MdcHttpRequest(baseUrl, request, MdcHttpRequest.RequestHeader.BEARER_AND_MDC);
                        mdcHttpClient.asyncExecute(mdcHttpRequest, new MdcHttpRequestCallback() {

                            @Override
                            public void onFailure(IOException ex) {

                                if (DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Sent data failure: " + ex.getMessage());

                                // Close output stream
                                silentClose(dos);

                                // Transport errors report "CONNECTION". All other failure paths in
                                // this method report "GENERAL".
                                sendLocationCallback.onFailure("CONNECTION");

                                if (DEBUG_SYNC_DATA) Logger.d(TAG, "syncData - Failed");
                            }

                            @Override
                            public void onResponse(MdcHttpResponse response) {

                                if (DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Sent data success (Http code " + response.code() + ")");

                                // Close output stream
                                silentClose(dos);

                                // Legge la risposta se la connessione e' andata a buon fine
                                if (response.isOk()) {
                                    if (DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Reading response");

                                    // Leggo i dati
                                    InputStream is = null;
                                    DataInputStream dis = null;
                                    // The reply body must start with two 4-byte big-endian ints,
                                    // as readInt expects. A shorter body throws and falls into the
                                    // catch.
                                    int retCodeLogin = 0;
                                    int retCodeLoad = 0;
                                    try {
                                        is = response.getBodyAsInputStream();
                                        dis = new DataInputStream(is);
                                        retCodeLogin = dis.readInt();
                                        retCodeLoad = dis.readInt();
                                        if (DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Readed response (LoggedIn: " + retCodeLogin + ", SrvLoadedData: " + retCodeLoad + ")");
                                    } catch (Exception e) {
                                        if (DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Readed response failure: " + e.getMessage());
                                        silentClose(dis);
                                        response.close();
                                        sendLocationCallback.onFailure("GENERAL");
                                        if (DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Failed");
                                        // Returns so that the same request cannot report a second
                                        // failure through the code check below.
                                        return;
                                    }

                                    // Controllo i codici di ritorno del server
                                    if ((retCodeLogin == SRV_RET_CODE_LOGIN_OK) && (retCodeLoad == SRV_RET_CODE_LOADDATA_OK)) {
                                        // Notifico l'esito della procedura
                                        sendLocationCallback.onSuccess();
                                    } else {
                                        // Any other pair, such as login 0 with load 11, ends here.
                                        sendLocationCallback.onFailure("GENERAL");
                                        if (DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Failed");
                                    }

                                } else {
                                    // A response that is not OK reports "GENERAL" without reading
                                    // the body.
                                    sendLocationCallback.onFailure("GENERAL");
                                    if (DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Failed");
                                }
                            }
                        });

                    } catch (Exception e) {
                        // Catches errors while building or queuing the request, such as a writeUTF
                        // or compression failure.
                        sendLocationCallback.onFailure("GENERAL");
                        Logger.d(TAG, "syncData - Failed");
                        Logger.e(e);
                    }
                }

                @Override
                public void onProcess(int recNum) {
                    // Nothing to do
                }

            });

        } catch (Exception e) {
            // Catches exceptions thrown while OutputWriter builds the payload.
            sendLocationCallback.onFailure("GENERAL");
            Logger.d(TAG, "syncData - Failed");
        }

    }


}
