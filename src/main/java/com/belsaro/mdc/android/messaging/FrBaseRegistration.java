/*
 * Keeps the device's Firebase token registered with the server for the logged-in user by polling
 * from a background thread. startRegistration clears the remembered user in AppConfig and starts a
 * loop that, every 30 seconds, registers when the remembered user differs from the current one or
 * when the last forced registration is at least 60 minutes old. A registration fetches the token,
 * stores it under "cmregisterid" and asks AppSyncProcess to send it. Only a successful send
 * records the user, which stops further attempts until the next forced one.
 */
package com.belsaro.mdc.android.messaging;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.callback.syncprocess.RegisterCmdCallback;
import com.belsaro.mdc.android.log.Logger;

import java.util.concurrent.TimeUnit;

public class FrBaseRegistration implements AppConfig.ParamsKeys {

    private static FrBaseRegistration instance          = null;
    private static final int    THREAD_PERIOD_MS        = 30000;
    /**
     * Sentinel meaning no user registered yet; never equal to a real server user in the check
     * below.
     */
    private static final String UNDEFINED_USER          = "-*UNDEFINED*-";

    private boolean mIsRunning = false;

    private Thread  mRegistrationThread = null;
    private Context mContext            = null;

    // Singleton constructor
    private FrBaseRegistration(Context context){
        mContext = context;
    }

    // Get Instance
    public static FrBaseRegistration getInstance(Context context){
        // The first context passed is kept; contexts given on later calls are ignored.
        if (instance == null){
            instance = new FrBaseRegistration(context);
        }
        return instance;
    }

    public void startRegistration(){
        startRegistrationHelper();
        Logger.d("FrBaseRegistration.startRegistration");
    }

    /**
     * Clearing the flag and interrupting wakes the sleep so the loop exits; an exception, such as
     * no thread ever started, is swallowed.
     */
    public void stopRegistration(){
        try {
            mIsRunning = false;
            mRegistrationThread.interrupt();
        } catch (Exception e){
            // Do nothing
        }
        Logger.d("FrBaseRegistration.stopRegistration");
    }

    // Periodically registers the current user until stopped
    private void startRegistrationHelper() {

        // Force register again after 60 minutes max
        final long FORCE_REGISTER_EVERY_MILLIS = TimeUnit.MINUTES.toMillis(60);

        final AppConfig config = AppConfig.getInstance();
        // Resetting to the sentinel forces a registration on the first pass that has a defined
        // user.
        config.setValue("cmregisteredforuser", UNDEFINED_USER);

        mRegistrationThread = new Thread(){
            @Override
            public void run() {
                Logger.d("FrBaseRegistration.startRegistrationHelper Thread started.");
                mIsRunning = true;
                while (mIsRunning){

                    // Already Registered ?
                    String regUser = config.getStringValue("cmregisteredforuser");
                    AppLogin appLogin = AppLogin.getInstance();
                    if(appLogin.isUserDefined()){
                        // Registered for this same user: register again only after the forced
                        // interval has passed.
                        if (!regUser.equals(UNDEFINED_USER) && regUser.equals(appLogin.getUserParams().getServerUser())){
                            long currentTimeMillis = System.currentTimeMillis();
                            // For example, a "cmregisteredts" set 61 minutes ago gives 3,660,000
                            // ms ≥ 3,600,000, so the timestamp is updated and registration runs.
                            // The timestamp is written only in this branch.
                            if((currentTimeMillis - config.getLongValue("cmregisteredts")) >= FORCE_REGISTER_EVERY_MILLIS){
                                config.setValue("cmregisteredts", currentTimeMillis);
                                Logger.d("FrBaseRegistration.startRegistrationHelper force registration after maximum valid time");
                                register();
                            } else {
                                Logger.d("FrBaseRegistration.startRegistrationHelper skip registration because user already registered.");
                            }
                        } else {
                            // Not registered yet, or registered for another user: registers on
                            // every pass until a send succeeds.
                            register();
                        }
                    } else {
                        Logger.d("FrBaseRegistration.startRegistrationHelper skip registration because user is undefined.");
                    }
                    // Wait
                    try {
                        // An interrupt ends the sleep early; the loop then checks mIsRunning
                        // again.
                        Thread.sleep(THREAD_PERIOD_MS);
                    } catch (InterruptedException e){
                        // Do nothing
                    }

                }
                Logger.d("FrBaseRegistration.startRegistrationHelper Thread finished.");
            }
        };

        mRegistrationThread.start();

    }

    private void register(){

        // Register (if connection parameter is configurated)
        try {
            // Skipped when no server base URL is configured; exceptions are logged.
            if (!AppLogin.getInstance().getConnectionParams().getServerBaseUrl().isEmpty()) {

                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult result) {
                        String registrationID = result.getToken();
                        AppConfig.getInstance().setValue("cmregisterid", registrationID);

                        Logger.d("FrBaseRegistration.register Token: " + registrationID);

                        // Only a non-empty token is sent to the server.
                        if (!registrationID.isEmpty()) {
                            sendRegistrationToServer();
                        }

                    }
                });

            }
        } catch (Exception e){
            Logger.e(e);
        }
    }

    // Start Registering
    private void sendRegistrationToServer(){
        Logger.d("FrBaseRegistration.sendRegistrationToServer");
        // On failure the remembered user is unchanged, so the next pass tries again.
        AppSyncProcess.getInstance().cmRegister(new RegisterCmdCallback() {
            @Override
            public void onSuccess() {
                Logger.d("FrBaseRegistration.sendRegistrationToServer registered");
                // Registered User
                AppLogin appLogin = AppLogin.getInstance();
                AppConfig.getInstance().setValue("cmregisteredforuser", appLogin.getUserParams().getServerUser());
            }

            @Override
            public void onFailure() {
                Logger.d("FrBaseRegistration.sendRegistrationToServer failed");
                // Do nothing
            }
        });

    }

}
