/*
 * Bridges WebView JavaScript to IoT hardware in two ways. sendMessage turns a JSON message into an
 * IOTMessage and posts it through IOTClient, using the server URL, area and user from AppLogin.
 * mdcBoardPulseCommand asks for fine location permission, checks that Bluetooth is on and then has
 * IOTMdcBoard pulse a relay, reporting each outcome through an optional dialog or toast. Every
 * pulse request first saves its arguments in the mLast fields, so runLastCommand can replay the
 * same pulse without JavaScript sending it again. A waiting dialog stays up while the board works,
 * and each result callback dismisses it.
 */
package com.belsaro.mdc.android.script.js;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belsaro.android.lib.R;
import com.belsaro.mdc.android.advancedfeatures.iot.IOTClient;
import com.belsaro.mdc.android.advancedfeatures.iot.IOTMdcBoard;
import com.belsaro.mdc.android.advancedfeatures.iot.IOTMessage;
import com.belsaro.mdc.android.advancedfeatures.iot.SendMessageCallback;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelRequestPermissionCallback;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventListener;
import com.belsaro.mdc.android.script.model.JSIoTMessage;

public class JSMIoT extends AJSM {

    /**
     * Marker stored in mLastCommand. runLastCommand replays only when the field holds this value,
     * and the initial 0 means no pulse has been requested yet.
     */
    private static final int COMMAND_PULSE = 1;

    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************
    public static final int ACTIVITY_REQUEST_CODE_JSMIOT_ENABLE_BLUETOOTH = 43296;
    /**
     * Delay passed to postDelayed before runLastCommand re-issues the stored pulse.
     */
    private static final int RUN_LAST_COMMAND_DELAY = 1000;

    /**
     * Arguments of the most recent mdcBoardPulseCommand call, kept so runLastCommand can repeat it
     * with identical values; every call overwrites them, so only one command is remembered.
     */
    private int mLastCommand = 0;
    private int mLastRelayId = 0;
    private int mLastPulseMillis = 0;
    private int mLastMaxRssi = 0;
    private String mLastFilterDeviceAddress = "";
    private int mLastTimeout = 0;
    private int mLastMsgShowType = 0;
    private String mLastMsgDone = "";
    private String mLastMsgDeviceFoundButSoFar = "";
    private String mLastMsgDeviceNotFound = "";
    private String mLastMsgTimeout  = "";



    public JSMIoT(final JSEvaluator jsEvaluator, final FrmMdcApp frmMdcApp, final JSMEventListener listener) {
        super(jsEvaluator, frmMdcApp, listener);
    }



    /**
     * Parses the JSON into a JSIoTMessage and copies the destination client id plus command, pin,
     * value and interval into an IOTMessage, which is sent asynchronously with the connection and
     * user parameters from AppLogin. The send callbacks do nothing, and true is returned on every
     * path, including after a caught exception, so the result says nothing about delivery.
     */
    @JavascriptInterface
    public boolean sendMessage(final String jsonJSIoTMessage) {

        // Parse json
        final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
        final JSIoTMessage jsIoTMessage = GSON.fromJson(jsonJSIoTMessage, JSIoTMessage.class);

        try {



            // Create IOT message
            IOTMessage iotMessage = new IOTMessage(jsIoTMessage.destinationClientId, new IOTMessage.IOTPayload(jsIoTMessage.command, jsIoTMessage.pin, jsIoTMessage.value, jsIoTMessage.interval));

            // Set parameters
            AppLogin appLogin = AppLogin.getInstance();
            AppLogin.ConnectionParams connectionParams = appLogin.getConnectionParams();
            AppLogin.UserParams userParams = appLogin.getUserParams();
            String baseUrl = connectionParams.getServerBaseUrl();
            String serverArea = connectionParams.getServerArea();
            String userName = userParams.getServerUser();

            // Send to server
            IOTClient iotClient = new IOTClient(getContext());
            iotClient.sendMessage(baseUrl, serverArea, userName, iotMessage, new SendMessageCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(String errorMessage) {
                }
            });



        } catch (Exception e) {
            // Reports the failure to the script side under this module's name and also writes it
            // to the log.
            printJsExceprion(getName(), "sendMessage(String jsonJSIoTMessage)", e);
            Logger.e(e);
        }

        return true;
    }



    private void hideWaitingDialog(){
        ProgressDialog.dismissWaitingDialog();
    }

    private void showWaitingDialog(){
        ProgressDialog.showWaitingDialog(getFrmMdcApp());
    }

    /**
     * msgShowType 1 shows a modal dialog with a single OK button, 2 shows a toast, and any other
     * value shows nothing.
     */
    private void showMessage(final int msgShowType, final String message){

        if(msgShowType == 1){
            MessageDialog.showDialog(getFrmMdcApp(), "", message, getResources().getString(R.string.ok), "", "", 0, 0, null);
        } else if(msgShowType == 2){
            try {
                // A failure to show the toast is swallowed so it does not propagate into the board
                // callback that called showMessage.
                getFrmMdcApp().showToast(message);
            } catch (Exception e) {
                // Nothing to do
            }
        }
    }



    /**
     * Replays the stored pulse only when the last command was a pulse. The waiting dialog appears
     * at once and the command runs after RUN_LAST_COMMAND_DELAY, going through the same permission
     * and Bluetooth checks as a fresh call.
     */
    public void runLastCommand(){
        if(mLastCommand == COMMAND_PULSE){
            showWaitingDialog();
            new MHandler().postDelayed(()->
                    mdcBoardPulseCommand(mLastRelayId, mLastPulseMillis, mLastMaxRssi, mLastFilterDeviceAddress,
                            mLastTimeout, mLastMsgShowType, mLastMsgDone, mLastMsgDeviceFoundButSoFar,
                            mLastMsgDeviceNotFound, mLastMsgTimeout), RUN_LAST_COMMAND_DELAY);
        }
    }



    /**
     * Returns false when the device has no Bluetooth adapter or the query throws; otherwise
     * returns the adapter's enabled state.
     */
    private boolean isBluetoothEnable(){
        boolean enable = false;
        try {
            BluetoothAdapter bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
            if(bluetoothAdapter != null){
                enable = bluetoothAdapter.isEnabled();
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        return enable;
    }

    /**
     * Launches the system request to enable Bluetooth; the outcome is delivered to the form under
     * ACTIVITY_REQUEST_CODE_JSMIOT_ENABLE_BLUETOOTH.
     */
    private void requestEnableBluetooth(){
        try {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getFrmMdcApp().startActivityForResult(enableBtIntent, ACTIVITY_REQUEST_CODE_JSMIOT_ENABLE_BLUETOOTH);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Reports only whether an adapter exists, not whether it is switched on; isBluetoothEnable
     * covers that.
     */
    @JavascriptInterface
    public boolean isBluetoothAvailable(){
        boolean available = false;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            available = (bluetoothAdapter != null);
        } catch (Exception e) {
            Logger.e(e);
        }
        return available;
    }



    /**
     * Delegates the BLE check to a fresh IOTMdcBoard, and any exception counts as not available.
     */
    @JavascriptInterface
    public boolean isBLEAvailable(){
        boolean available = false;
        try {
            IOTMdcBoard iotMdcBoard = new IOTMdcBoard(getFrmMdcApp());
            available = iotMdcBoard.isBLEAvailable();
        } catch (Exception e) {
            Logger.e(e);
        }
        return available;
    }



    /**
     * Saves all arguments first, then requests ACCESS_FINE_LOCATION. Once permission is granted, a
     * disabled adapter only triggers the enable request without pulsing, while an enabled one
     * shows the waiting dialog and starts the pulse. Denial does nothing, so no message reaches
     * the user. The four message strings are optional, and an empty one suppresses the message for
     * that outcome.
     */
    @JavascriptInterface
    public void mdcBoardPulseCommand(final int relayId, final int pulseMillis, final int maxRssi,
                                     final String filterDeviceAddress, final int timeout, final int msgShowType, final String msgDone,
                                     final String msgDeviceFoundButSoFar, final String msgDeviceNotFound, final String msgTimeout) {


        // Stored before the permission request so a later runLastCommand repeats exactly this
        // call, even if this attempt stops at the permission or Bluetooth step.
        mLastCommand = COMMAND_PULSE;
        mLastRelayId = relayId;
        mLastPulseMillis = pulseMillis;
        mLastMaxRssi = maxRssi;
        mLastFilterDeviceAddress = filterDeviceAddress;
        mLastTimeout = timeout;
        mLastMsgShowType = msgShowType;
        mLastMsgDone = msgDone;
        mLastMsgDeviceFoundButSoFar = msgDeviceFoundButSoFar;
        mLastMsgDeviceNotFound = msgDeviceNotFound;
        mLastMsgTimeout = msgTimeout;

        FrmModelRequestPermissionCallback callback = new FrmModelRequestPermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode) {

                if(isBluetoothEnable()) {

                    showWaitingDialog();

                    try {

                        // Init iot device
                        IOTMdcBoard iotMdcBoard = new IOTMdcBoard(getFrmMdcApp());

                        // Send command
                        IOTMdcBoard.RelayId pRelayId = IOTMdcBoard.RelayId.RELAY_1;
                        // Only relayId 2 selects the second relay; 1 and any other value fall back
                        // to RELAY_1.
                        if(relayId == 2){
                            pRelayId = IOTMdcBoard.RelayId.RELAY_2;
                        }

                        // timeout is multiplied by 1000 before it reaches the board, so 15 becomes
                        // 15000, while pulseMillis is passed through unchanged. Each outcome
                        // callback first dismisses the waiting dialog and then shows its message
                        // if one was given.
                        iotMdcBoard.pulseRelay(pRelayId, pulseMillis, maxRssi, filterDeviceAddress, timeout*1000, new IOTMdcBoard.PulseRelayCallback() {
                            @Override
                            public void onDeviceFoundSoFar(){
                                hideWaitingDialog();
                                if(!msgDeviceFoundButSoFar.isEmpty()){
                                    showMessage(msgShowType, msgDeviceFoundButSoFar);
                                }
                            }

                            @Override
                            public void onDeviceNotFound(){
                                hideWaitingDialog();
                                if(!msgDeviceNotFound.isEmpty()){
                                    showMessage(msgShowType, msgDeviceNotFound);
                                }
                            }

                            @Override
                            public void onTimeout(){
                                hideWaitingDialog();
                                if(!msgTimeout.isEmpty()){
                                    showMessage(msgShowType, msgTimeout);
                                }
                            }

                            @Override
                            public void onDone(){
                                hideWaitingDialog();
                                if(!msgDone.isEmpty()){
                                    showMessage(msgShowType, msgDone);
                                }
                            }
                        });


                    } catch (Exception e) {

                        // Dismiss dialog
                        ProgressDialog.dismissWaitingDialog();

                        // Printout exception
                        printJsExceprion(JSMIoT.getName(), "sendPulseCommandToMdcBoard(int relayId, int pulseMillis, int maxRssi, String filterDeviceAddress, int timeout, final int msgShowType, final String msgDone, final String msgDeviceFoundButSoFar, final String msgDeviceNotFound, final String msgTimeout)", e);

                        Logger.e(e);
                    }

                }
                else {
                    // With Bluetooth off the pulse is not sent now; its arguments remain in the
                    // mLast fields for runLastCommand.
                    requestEnableBluetooth();
                }
            }

            @Override
            public void onPermissionDenied(int requestCode) {
            }
        };

        // Granting this permission is the only path to the pulse; a denial ends the request
        // silently.
        final String vPerm = Manifest.permission.ACCESS_FINE_LOCATION;
        getFrmMdcApp().getPermission(vPerm, callback);
    }



    /**
     * Module name used as the label when exceptions are reported to the script side.
     */
    public static final String getName(){
        return "JSMIoT";
    }
}
