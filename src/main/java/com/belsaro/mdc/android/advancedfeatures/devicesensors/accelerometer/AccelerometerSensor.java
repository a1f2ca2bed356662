package com.belsaro.mdc.android.advancedfeatures.devicesensors.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.belsaro.mdc.android.advancedfeatures.devicesensors.DeviceSensorCallback;
import com.belsaro.mdc.android.advancedfeatures.devicesensors.DeviceSensorData;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton that samples the accelerometer between startSensing and stopSensing, thinning samples
 * to one per mAvgSamplingMs and handing them to the callback in batches at most once per
 * mDataEventTriggerMillis.
 */
public class AccelerometerSensor{

    private static final String LOG_TAG = "devicesensors.accelerometer";

    /**
     * Built eagerly from the application context, so App.getInstance() must be ready when this
     * class is first touched.
     */
    public static final AccelerometerSensor INSTANCE = new AccelerometerSensor(App.getInstance());
    /**
     * Upper bound in seconds: one hour converts to 3600.
     */
    public static final long MAX_TIMEOUT = TimeUnit.SECONDS.convert(1, TimeUnit.HOURS);
    private static final int MIN_AVG_SAMPLING_MILLIS = 5;
    private static final int MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS = 500;

    private final AtomicBoolean isSensing = new AtomicBoolean(false);
    private final Context mContext;
    private final SensorManager mSensorManager;
    private final Sensor mSensor;

    private DeviceSensorCallback mCallback;

    private long mStartTime;
    private long mTimeoutStopTime;
    private long mAvgSamplingMs = MIN_AVG_SAMPLING_MILLIS;

    private long mStartTimeBootDelayNanos;
    private long mLastDataMillis;

    /**
     * Minimum gap between batch deliveries, never below 500 ms.
     */
    private long mDataEventTriggerMillis = MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS;
    private long mDataEventLastTriggeredMillis = 0;
    private final ArrayList<AccelerometerData> data = new ArrayList<>();

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Identifica l'evento
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
                // Legge il valore
                onDataReceived(sensorEvent.timestamp, sensorEvent.values[0], sensorEvent.values[1], sensorEvent.values[2]);
            }
            // Check timeout
            if (System.currentTimeMillis() > mTimeoutStopTime){
                // The timeout is checked only when an event arrives, so sensing can outlast
                // mTimeoutStopTime if events stop coming.
                stopSensing();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    /**
     * getDefaultSensor may return null on devices without an accelerometer; nothing here checks
     * for that.
     */
    private AccelerometerSensor(Context context) {
        this.mContext = context;
        this.mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    // --- Callback provider ---------------------------------------------------------------------
    public void setCallback(DeviceSensorCallback callback){
        this.mCallback = callback;
    }


    // --- On data received ----------------------------------------------------------------------
    private void onDataReceived(long timestamp, float x, float y, float z){

        // Calcola il valore unix time
        long unixTime = mStartTime + TimeUnit.MILLISECONDS.convert((timestamp - mStartTimeBootDelayNanos), TimeUnit.NANOSECONDS);

        // Verifica se il nuovo dato rientra nei valori desiderati
        if ((unixTime - mLastDataMillis) < mAvgSamplingMs) return;

        // Debug
        Logger.d(LOG_TAG, String.format("onDataReceived -> unixTime %d, x: %f,y: %f,z: %f", unixTime, x,y,z));

        // Inserisce il valore nella lista
        synchronized (data){
            // Samples accumulate under the list lock so sendData can swap them out without losing
            // or duplicating any.
            data.add(new AccelerometerData(unixTime, x, y, z));
            // Updated only for kept samples, so the gap is measured from the last stored sample.
            // Example: with 20 ms sampling, events at 0, 12 and 21 ms keep 0 and 21.
            mLastDataMillis = unixTime;
        }

        // Verifica se deve notificare l'evento
        triggerDataChanged();
    }

    // --- Trigger Event -------------------------------------------------------------------------
    private void triggerDataChanged() {
        // Trigger data change event if needed
        if ((System.currentTimeMillis() - mDataEventLastTriggeredMillis) > mDataEventTriggerMillis){
            // The time is taken before sending, so a slow callback does not push the next batch
            // later.
            mDataEventLastTriggeredMillis = System.currentTimeMillis();
            sendData();
        }
    }

    // --- Send data -----------------------------------------------------------------------------
    private void sendData(){
        // Prepara i dati per l'invio
        final List<DeviceSensorData> dataToSend;
        synchronized (data){
            // Copy and clear happen under one lock, so each sample is sent exactly once; the
            // callback gets the copy and sees no later additions.
            dataToSend = new ArrayList<>(data);
            data.clear();
        }

        // Invia i dati all'interfaccia
        if (dataToSend.size() > 0){
            // Empty batches are not reported.
            mCallback.onDataChange(dataToSend);
        }
    }

    // --- Sensing status ------------------------------------------------------------------------
    public boolean isSensing(){
        return isSensing.get();
    }

    // --- Start sensing -------------------------------------------------------------------------
    public void startSensing(int avgSamplingMillis, int timeoutSeconds){
        // getAndSet makes a second start a no-op while sensing, so the settings of a running
        // session cannot be changed mid-run.
        if (!isSensing.getAndSet(true)){
            // Compute avg sampling millis
            setAvgSamplingMs(avgSamplingMillis);
            // Calcola il timeout, limitato a MAX_TIMEOUT secondi
            long timeoutStop = TimeUnit.MILLISECONDS.convert(timeoutSeconds < MAX_TIMEOUT ? timeoutSeconds : MAX_TIMEOUT, TimeUnit.SECONDS);
            // Salva il momento di partenza della registrazione
            mStartTime = System.currentTimeMillis();
            // Salva il tempo di boot
            mStartTimeBootDelayNanos = SystemClock.elapsedRealtimeNanos();
            // Salva lo stato di trigger
            mDataEventLastTriggeredMillis = System.currentTimeMillis();
            // Salva il timeout
            mTimeoutStopTime = mStartTime + timeoutStop;
            // Avvia la registrazione
            mSensorManager.registerListener(mSensorEventListener, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
            // Notifica l'evento
            mCallback.onStartSensing();
        }
    }

    // --- Stop sensing --------------------------------------------------------------------------
    public void stopSensing(){
        // Only the first stop after a start runs. Both the timeout check and external callers can
        // reach this, so the flag keeps onStopSensing from firing twice.
        if (isSensing.getAndSet(false)){
            // Disabilita il valore dello start to now
            mStartTime = 0;
            // Disabilita il time out
            mTimeoutStopTime = 0;
            // Smette di raccogliere i dati
            mSensorManager.unregisterListener(mSensorEventListener, mSensor);
            // Invia i dati residui
            sendData();
            // Notifica l'interfaccia di interruzione
            mCallback.onStopSensing();
        }
    }

    // --- Set avg sampling millis ------------------------------------------------------------------
    private void setAvgSamplingMs(int valueMillis){
        // Salva il parametro del tempo di campionamento medio
        mAvgSamplingMs = valueMillis;
        // Check value
        if (mAvgSamplingMs < MIN_AVG_SAMPLING_MILLIS) mAvgSamplingMs = MIN_AVG_SAMPLING_MILLIS;

    }

    // --- Trigger event on data change -------------------------------------------------------------------
    public void setOnDataChangeEventTriggerMillis(int valueMillis){
        // Values below 500 ms are raised to 500; the change takes effect at the next delivery
        // check.
        mDataEventTriggerMillis = valueMillis;
        // Check value
        if (mDataEventTriggerMillis < MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS) mDataEventTriggerMillis = MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS;
    }
}
