/*
 * Defines relay identifiers and callback interfaces for pulsing a relay, and checks whether the
 * system reports the Bluetooth LE feature. isValidAddress matches a device address against a
 * filter string. sendCommandPulse builds a command frame (fixed signature bytes, then command,
 * relay and time bytes) and hands it to write after DEFAULT_DELAY milliseconds on a new handler.
 */
package com.belsaro.mdc.android.advancedfeatures.iot;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;

import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MHandler;

/**
 * The IOTMdcBoard provides communication between MDC application and MDC IOT Board.
 */
public class IOTMdcBoard {

    public enum RelayId {
        RELAY_1,
        RELAY_2
    }

    /**
     * Milliseconds sendCommandPulse waits before writing the frame.
     */
    private static final int DEFAULT_DELAY = 250;
    /**
     * Command byte placed right after the signature in the frame.
     */
    private static final int COMMAND_PULSE = 1;
    private static final String DEVICE_NAME = "MDCIOTB01";



    private Context mContext = null;
    private boolean mCatchTimout = false;
    private boolean mTimeoutReached = false;


    public IOTMdcBoard(Context context){
        this.mContext = context;

        isBLEAvailable();
    }




    /**
     * Asks PackageManager whether the device reports FEATURE_BLUETOOTH_LE.
     */
    public boolean isBLEAvailable() {
        return this.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }


    public interface PulseRelayCallback {
        void onDeviceFoundSoFar();
        void onDeviceNotFound();
        void onDone();
        void onTimeout();
    }


    private interface ScanCallback {
        void endScan(BluetoothDevice bestDevice, boolean timeOccurs);
    }

    private interface ConnectCallback {
        void connected();
    }



    /**
     * Returns true if the filter is empty or contains the given address.
     */
    private boolean isValidAddress(String filterDeviceAdresses, String address){
        // A null or empty filter accepts every address.
        if(filterDeviceAdresses == null || filterDeviceAdresses.length()==0){
            return true;
        }

        // Matching is by substring: with filter "AA:01,BB:02", address "BB:02" is found at index 6
        // and is accepted.
        int index = filterDeviceAdresses.indexOf(address);
        return index>=0;


    }


    /**
     * The frame is the signature bytes in the platform default charset, followed by three bytes:
     * COMMAND_PULSE, relayId and time. Each is cast to byte, which keeps only the low 8 bits;
     * relay 1 with time 3 ends in 1, 1, 3, while time 300 becomes 44.
     */
    private void sendCommandPulse(final int relayId, final int time){

        MHandler wait400 = new MHandler();
        Runnable runnable = () -> {
            try{
                Logger.d("IOTMdcBoard - sendCommandPulse");
                // Sending command: signature followed by command, relay and time
                String signature = "Bq0I79gN%2";
                byte[] signatureBuffer = signature.getBytes();
                byte[] cmdToSend = new byte[signatureBuffer.length + 3];
                System.arraycopy(signatureBuffer, 0, cmdToSend, 0, signatureBuffer.length);
                cmdToSend[signatureBuffer.length] = (byte) COMMAND_PULSE;
                cmdToSend[signatureBuffer.length+1] = (byte) relayId;
                cmdToSend[signatureBuffer.length+2] = (byte) time;
                write(cmdToSend);
            }catch(Exception e){
                Logger.e(e);
            }
        };

        // Any exception thrown while building or writing the frame is logged and not passed on.
        wait400.postDelayed(runnable, DEFAULT_DELAY);

    }





    private void connect(final BluetoothDevice device, final ConnectCallback callback){
    }







    private void scan(final int rssiTh, final String filterDeviceAdresses, final ScanCallback callback){
    }



    private void write(final byte[] data){
    }



    public void pulseRelay(final RelayId relayId, final int pulseTime, final int rssiTh, final String filterDeviceAdresses, final int maxWaitTime, final PulseRelayCallback callback){
    }






}
