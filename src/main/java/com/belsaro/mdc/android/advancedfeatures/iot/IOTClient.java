/*
 * Sends one message to a server over HTTP and reports the result asynchronously. sendMessage
 * writes four strings with DataOutputStream.writeUTF (a header, the username, "-" and the message
 * JSON) into a byte buffer, then POSTs it to the base URL plus "/syncserveriot". The first int of
 * a successful response is mapped to onSuccess or to onFailure with "GENERAL" or "ERR_MQTT".
 * Transport failures give "CONNECTION". Every outcome is posted through mWorkerCallbackHandler,
 * never invoked directly.
 */
package com.belsaro.mdc.android.advancedfeatures.iot;

import android.content.Context;

import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.client.MdcHttpHeader;
import com.belsaro.mdc.android.network.client.MdcHttpRequest;
import com.belsaro.mdc.android.network.client.MdcHttpRequestCallback;
import com.belsaro.mdc.android.network.client.MdcHttpResponse;
import com.belsaro.mdc.android.os.MHandler;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The IOTClient provides the sending of IOT messages to the server.
 */
public class IOTClient implements AppConfig.ParamsKeys {

    private static final String TAG = "IOT_CLIENT";
    private final static String CMD_IOT      = "CMD_IOT";


    private Context mContext = null;

    /**
     * Created in the constructor; each callback of sendMessage is posted through it.
     */
    private MHandler mWorkerCallbackHandler = null;





    public IOTClient(Context context){
        this.mContext = context;
        this.mWorkerCallbackHandler = new MHandler();
    }



    /**
     * Builds the header from the command and server area in NORMAL format; it is the first field
     * of the request body.
     */
    private String getHeader(String ac, String serverArea){
        // Creating the header
        MdcHttpHeader header = new MdcHttpHeader(ac,serverArea, MdcHttpHeader.HeaderFormat.NORMAL);
        return header.getFormattedHeader();
    }


    /**
     * A null argument throws NullPointerException inside the try, so it is ignored like any other
     * close failure.
     */
    private void silentClose(Closeable closeable){
        try{
            closeable.close();
        }catch(Exception e){}
    }


    public void sendMessage(String serverBaseUrl, String serverArea, String username, IOTMessage message, SendMessageCallback callback){
        try{
            // Example: base "X" gives "X/syncserveriot".
            String serverUrl = serverBaseUrl + "/syncserveriot";
            Logger.d(TAG, "sendMessageNew - Starting request");

            // Loading http client
            MdcHttpClient client = MdcHttpClient.getInstance();

            // Preparing request params
            ByteArrayOutputStream arrayout = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(arrayout);

            //SEND
            dos.writeUTF(getHeader(CMD_IOT, serverArea));
            dos.writeUTF(username);
            dos.writeUTF("-");
            dos.writeUTF(message.toJson());
            Logger.d(TAG, "sendMessageNew - Request params writed.");

            /***************************************************************
             * SEND
             **************************************************************/

            Logger.d(TAG, "sendMessageNew - Sending data");

            // The body is built from the bytes written so far, with no media type.
            RequestBody body = RequestBody.create(arrayout.toByteArray());

            Request request = new Request.Builder()
                    .url(serverUrl)
                    .post(body)
                    .build();

            // Sending async request
            client.asyncExecute(new MdcHttpRequest(serverBaseUrl, request, MdcHttpRequest.RequestHeader.BEARER_AND_MDC), new MdcHttpRequestCallback() {


                @Override
                public void onFailure(IOException e) {
                    Logger.d(TAG, "sendMessageNew - Sent data failure: " + e.getMessage());
                    silentClose(dos);

                    mWorkerCallbackHandler.post(() -> {
                        callback.onFailure("CONNECTION");
                    });
                }

                @Override
                public void onResponse(MdcHttpResponse response) {
                    Logger.d(TAG, "sendMessageNew - Sent data success (Http code "+response.code()+")");
                    silentClose(dos);
                    if(response.isOk()){
                        Logger.d(TAG, "sendMessageNew - Reading params");

                        DataInputStream dis = null;
                        try{
                            dis = new DataInputStream(response.getBodyAsInputStream());
                            // Reads the first 4 body bytes as a big-endian int. A shorter body
                            // throws EOFException and leads to "GENERAL".
                            final int ret = dis.readInt();
                            silentClose(dis);
                            Logger.d(TAG, "sendMessageNew - Response: " + ret);

                            // 0 maps to "GENERAL" and 120 to "ERR_MQTT"; any other value, for
                            // example 1, counts as success.
                            if(ret == SRV_RET_CODE_LOGIN_ERROR ){
                                mWorkerCallbackHandler.post(() -> {
                                    callback.onFailure("GENERAL");
                                });
                            } else if(ret == RET_CODE_MQTT_ERROR){
                                mWorkerCallbackHandler.post(() -> {
                                    callback.onFailure("ERR_MQTT");
                                });
                            } else {
                                mWorkerCallbackHandler.post(() -> {
                                    callback.onSuccess();
                                });
                            }
                        }catch(Exception e){
                            Logger.d(TAG, "sendMessageNew - Reading data failure: " + e.getMessage());
                            Logger.e(e);
                            silentClose(dis);
                            mWorkerCallbackHandler.post(() -> {
                                callback.onFailure("GENERAL");
                            });
                        }
                    }else{
                        mWorkerCallbackHandler.post(() -> {
                            callback.onFailure("GENERAL");
                        });
                    }
                    // Reached after every branch above, since their exceptions are caught.
                    response.close();
                }
            });

        }catch(Exception e1){
            mWorkerCallbackHandler.post(() -> {
                callback.onFailure("GENERAL");
            });
            Logger.e(e1);
        }
    }



    /**
     * Return codes read from the first int of the response body.
     */
    private static final int RET_CODE_MQTT_ERROR = 120;
    private static final int SRV_RET_CODE_LOGIN_ERROR = 0;




    private static final boolean DEBUG_IOT_DATA  = true;






}
