/*
 * Uploads beacon data to a sync server in two independent ways, each returning before the server
 * answers. sendBeaconDistanceAndLocationData takes a snapshot from the
 * LocationAndDistanceBeaconStore singleton and turns its list into JSON with Gson. It posts the
 * JSON asynchronously through MdcHttpClient and, on an OK response, clears the store with the
 * savepoint taken in that same snapshot. sendLocationData uses createGpsTrackerData to build a
 * one-row text packet, gzips it, and frames it in a binary body behind a header, the user and a
 * "-" field before posting it. Apart from the store clear, the callbacks only log.
 */
package com.belsaro.mdc.android.advancedfeatures.beacon.sync;

import android.content.Context;

import com.google.gson.Gson;
import com.belsaro.android.lib.util.GZipUtils;
import com.belsaro.mdc.android.advancedfeatures.beacon.model.AlarmBeaconLocationSendData;
import com.belsaro.mdc.android.advancedfeatures.beacon.model.LocationAndDistanceBeaconSendData;
import com.belsaro.mdc.android.advancedfeatures.beacon.store.LocationAndDistanceBeaconStore;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.client.MdcHttpHeader;
import com.belsaro.mdc.android.network.client.MdcHttpRequest;
import com.belsaro.mdc.android.network.client.MdcHttpRequestCallback;
import com.belsaro.mdc.android.network.client.MdcHttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.RequestBody;

public class SyncBeaconClient implements AppConfig.ParamsKeys{

    /**
     * Log tag for every message in this class.
     */
    private static final String TAG = "SYNC_BEACON_CLIENT";
    /**
     * Command name that getHeader puts into the header of the location packet.
     */
    private static final String CMD_SYNCLOCATIONDATA = "CMD_SYNCLOCATIONDATA";

    /**
     * Compile-time switch for the debug logs; while it is true, every log call runs, including the
     * one that prints the full JSON payload.
     */
    private static final boolean DEBUG_SYNC_DATA = true;

    private Context mContext;

    public SyncBeaconClient(Context context) {
        this.mContext = context;
    }

    /**
     * Formats the header string through MdcHttpHeader in NORMAL format; sendLocationData passes
     * the server area as sync_server.
     */
    private String getHeader(String command, String sync_server){
        MdcHttpHeader http_header = new MdcHttpHeader(command, sync_server, MdcHttpHeader.HeaderFormat.NORMAL);
        return http_header.getFormattedHeader();
    }

    /**
     * Any exception from close is swallowed, so the response callbacks can release the stream
     * without failing; a null argument throws inside the try and is swallowed too.
     */
    private void silentClose(Closeable closeable){
        try {
            closeable.close();
        }catch (Exception ignore){
        }
    }

    /**
     * Posts to serverApiUrl with "/sync/beacon/locations" appended, so a base ending in "/api"
     * becomes ".../api/sync/beacon/locations".
     */
    public void sendBeaconDistanceAndLocationData(final String serverApiUrl){
        final String API = "/sync/beacon/locations";
        final String completeUrl = serverApiUrl + API;

        String jsonStringData = null;
        if(DEBUG_SYNC_DATA) Logger.d(TAG, "sendBeaconDistanceAndLocationData - Preparing data to send");

        final LocationAndDistanceBeaconStore locaDistanceBeaconStore = LocationAndDistanceBeaconStore.getInstance();
        // One GetData snapshot carries both the list and its savepoint; keeping it final lets the
        // callback clear with the savepoint of the exact list that was sent.
        final LocationAndDistanceBeaconStore.GetData locaDistanceBeaconGetData = locaDistanceBeaconStore.get();
        final ArrayList<LocationAndDistanceBeaconSendData> listToSend = locaDistanceBeaconGetData.getData();
        // A null or empty list leaves jsonStringData null, so nothing is posted and the store is
        // not touched.
        if(listToSend != null && !listToSend.isEmpty() ){
            //Prepare the JsonArray to send
            Gson gson = new Gson();
            jsonStringData = gson.toJson(listToSend);
        }


        if(DEBUG_SYNC_DATA) Logger.d(TAG, "sendBeaconDistanceAndLocationData - Prepared data to send: "+ (jsonStringData != null));

        if(jsonStringData != null) {
            if (DEBUG_SYNC_DATA && jsonStringData != null) Logger.d(TAG, "sendBeaconDistanceAndLocationData - data: " + jsonStringData);

            try{
                if(DEBUG_SYNC_DATA) Logger.d(TAG, "sendBeaconDistanceAndLocationData - posting data");

                //Http client su OkHttp
                MdcHttpClient mdcHttpClient = MdcHttpClient.getInstance();

                //Do the request
                RequestBody postBody = RequestBody.create(jsonStringData.getBytes());
                Request okHttpRequest = new Request.Builder().url(completeUrl).post(postBody).build();

                //Create MdcHttp wrapper for request and response
                MdcHttpRequest request = new MdcHttpRequest(serverApiUrl, okHttpRequest, MdcHttpRequest.RequestHeader.BEARER_AND_MDC);
                // Asynchronous: the method returns at once, and the catch below sees only
                // exceptions thrown while building or enqueuing the request.
                mdcHttpClient.asyncExecute(request, new MdcHttpRequestCallback() {
                    @Override
                    public void onFailure(IOException e) {
                        if(DEBUG_SYNC_DATA) Logger.d(TAG, "sendBeaconDistanceAndLocationData - response fail: "+e.getMessage() );
                    }

                    @Override
                    public void onResponse(MdcHttpResponse response) {
                        if(DEBUG_SYNC_DATA) Logger.d(TAG, "sendBeaconDistanceAndLocationData - response done: "+response.code() );

                        //If all is ok, remove old records from local store
                        if(response != null){
                            // Only an OK response clears the store; a failure or a non-OK code
                            // keeps the records for a later call.
                            if(response.isOk()){
                                String savePoint = locaDistanceBeaconGetData.getSavepoint();
                                locaDistanceBeaconStore.clear(savePoint);
                                if(DEBUG_SYNC_DATA) Logger.d(TAG, "sendBeaconDistanceAndLocationData - deleted old record form local store" );
                            }
                        }
                    }
                });

            }catch (Exception e){
                //Data not send, no need to clear
                if(DEBUG_SYNC_DATA) Logger.d(TAG, "sendBeaconDistanceAndLocationData - Failed");
            }
        }
    }

    /**
     * Posts a single location record to serverBaseUrl with "/syncserver?gpstracker" appended.
     */
    public void sendLocationData(String serverBaseUrl, String serverArea, String serverUser, AlarmBeaconLocationSendData locationData){
        final String completeUrl = serverBaseUrl + "/syncserver?gpstracker";

        String gpsTrackerData = null;
        if(DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Preparing data to send");
        // createGpsTrackerData always returns a concatenated string, so a packet is always built
        // here.
        gpsTrackerData = createGpsTrackerData(locationData);
        if(DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Prepared data to send: "+ (gpsTrackerData != null));

        try{
            if(DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Writing data");

            MdcHttpClient mdcHttpClient = MdcHttpClient.getInstance();

            //Prepare the data to send
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Body layout, in order: writeUTF header, writeUTF user, writeUTF "-", a 4-byte
            // big-endian length, then the gzip bytes. Each writeUTF adds a 2-byte length prefix. A
            // 100-byte gzip result is preceded by the bytes 00 00 00 64. Any reader must consume
            // the fields in this same order.
            final DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(getHeader(CMD_SYNCLOCATIONDATA,serverArea));
            dos.writeUTF(serverUser);
            dos.writeUTF("-");

            //Compressed data
            if(DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Compressing data");
            byte[] compressed = GZipUtils.compress(gpsTrackerData);
            // The length prefix tells the reader how many compressed bytes follow.
            dos.writeInt(compressed.length);
            dos.write(compressed);
            if(DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Compressed data size: " + compressed.length+" bytes");

            if(DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Writed data");

            //Do the request
            if(DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Sending data");

            // toByteArray copies everything written so far, so closing dos later in the callbacks
            // does not affect the body.
            RequestBody postBody = RequestBody.create(baos.toByteArray());
            Request okHttpRequest = new Request.Builder().url(completeUrl).post(postBody).build();

            //Create MdcHttp wrapper for request and response
            MdcHttpRequest request = new MdcHttpRequest(serverBaseUrl, okHttpRequest, MdcHttpRequest.RequestHeader.BEARER_AND_MDC);
            mdcHttpClient.asyncExecute(request,new MdcHttpRequestCallback() {
                @Override
                public void onFailure(IOException e) {
                    if(DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Sent data failure: "+e.getMessage());
                    silentClose(dos);
                }

                @Override
                public void onResponse(MdcHttpResponse response) {
                    if(DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Sent data success (Http code "+response.code()+")");
                    silentClose(dos);

                    // The outcome is only logged; nothing is stored or retried here.
                    if(response.isOk()) {
                        if(DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Success");
                    }else{
                        if(DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Failed");
                    }
                }
            });
        }catch (Exception e){
            //Dati non inviati non li cancello
            if(DEBUG_SYNC_DATA) Logger.d(TAG, "sendLocationData - Failed");
        }
    }


    /**
     * Builds a line-based packet. The header declares table "gpstracker" with ten field names (TF)
     * and a type code for each (TFT) in the same order, plus the key field and its type (TKF,
     * TKT). Then comes one V= row with the values joined by "|?|", and a VK= row carrying the key.
     * With millis 1000, the row starts "V=1000|?|", and heading and distance are sent as "0".
     * Adding a field means changing TF, TFT and the V= row together.
     */
    private String createGpsTrackerData(AlarmBeaconLocationSendData locationData) {

        String separator = "|?|";

        //Riga dei parametri
        String rowParams = "V="+locationData.getMillis()+
                separator + locationData.getTimeZone() +
                separator + locationData.getLatitude() +
                separator + locationData.getLongitude() +
                separator + locationData.getAltitude() +
                separator + locationData.getSpeed() +
                separator + "0" +       //Heading
                separator + "0" +       //Distance
                separator + locationData.getLocationType()+    //LocType
                separator + locationData.getExtra() +
                "\n";


        // The key row repeats millis because TKF declares millis as the key field; for millis 1000
        // it is "VK=1000".
        String stringOfKeys = ""+locationData.getMillis();
        String rowKeyParams = "VK=" +
                stringOfKeys +
                "\n";

        String header = "VERSION=2\n" +
                "TH=gpstracker|?|1\n" +
                "T=gpstracker\n" +
                "TF=millis|?|timezone|?|latitude|?|longitude|?|altitude|?|speed|?|direction|?|distance|?|loctype|?|extra\n" +
                "TFT=3|?|3|?|2|?|2|?|2|?|2|?|2|?|2|?|1|?|3\n"+
                "TKF=millis\n" +
                "TKT=3\n" +
                "RO=0\n";

        //Prepare the packet data
        String gpsTrackerData = header + rowParams + rowKeyParams;
        return gpsTrackerData;
    }

}
