/*
 * Tests the device features that a questionnaire's scripts reach: location fixes and the tracker,
 * IoT messages, iBeacon scans and alarms, accelerometer sensing and a BLE oximeter. Each test puts
 * questionnaires, questions and script rows on the test server, syncs a device and launches the
 * app. It then feeds events through Robolectric shadows (locations, scan results, sensor events,
 * GATT notifications) and reads back what the scripts stored as global values or what the server
 * received. The helpers put rows, open list tiles, bind the beacon service and collect the service
 * intents the app started or stopped. Teardown waits for any running sync, stops beacon discovery,
 * shuts the app down and closes the server, because those singletons outlive each test.
 */
package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.gui.AccountJobsTest.await;
import static com.belsaro.mdc.android.gui.AccountJobsTest.awaitClickGuard;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.idle;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.launch;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.syncedDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.GridView;

import com.belsaro.mdc.android.StartApp;
import com.belsaro.mdc.android.advancedfeatures.beacon.BeaconService;
import com.belsaro.mdc.android.advancedfeatures.beacon.config.BeaconParams;
import com.belsaro.mdc.android.advancedfeatures.devicesensors.accelerometer.AccelerometerSensor;
import com.belsaro.mdc.android.advancedfeatures.location.LocationService;
import com.belsaro.mdc.android.advancedfeatures.location.store.LocationStore;
import com.belsaro.mdc.android.app.AppBeacon;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppSyncProcess;
import org.robolectric.Robolectric;
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import java.time.Duration;
import java.util.UUID;

import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.model.ParamTable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.devices.ShadowFusedLocation;
import stubs.devices.ShadowPlayServices;
import stubs.server.StandInSyncServer;
import stubs.webview.ShadowScriptWebView;

/**
 * Location, beacons, IoT and devices, started from a running questionnaire's script (rows of the synced
 * scripts table); the devices are Robolectric's shadows fed as the device would, the server the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowScriptWebView.class, ShadowFusedLocation.class})
public class DeviceJobsTest {

    // The same application instance that the tests start and shut down through App.getInstance().
    private final App app = (App) RuntimeEnvironment.getApplication();
    // The shadow of this manager supplies location on/off, provider state and simulated fixes.
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    // A new server is made for each test in setUp and closed in tearDown.
    private StandInSyncServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port; one user is added for the sync login.
        server = new StandInSyncServer(0).addUser("ann@example.com", "secret");
        // Declares the key columns of each table, which the rows put later must fill.
        server.setKey("questionnairesext", "idq");
        server.setKey("questions", "idq", "idd");
        server.setKey("scripts", "idd", "idq", "idref", "type");
        // Location permissions are granted up front, so the location paths run without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // the device's accelerometer (the sensors singleton takes the manager of the first test that loads it)
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void tearDown() throws Exception {
        await(() -> !AppSyncProcess.getInstance().isSyncDataRunning()); // a sync left running would refuse the next test's
        AppBeacon.getInstance().stopDiscovering(); // the singletons outlive the test's app
        App.getInstance().shutDown();
        server.close();
    }

    /** Questionnaire 7 (an app-bar app, flag5 as given) with one text question, its enter hook and a hook of question 1. */
    private void putApp(String flag5, String enterHook, int hookType, String hook) {
        // Puts questionnaire 7 with its enter hook, then a second extension row with the given
        // flag5, and the question 1 hook of the given type.
        putQuestionnaire(7, "Survey", enterHook);
        server.putRow("questionnairesext", "idq", "7", "img", "", "flag1", "0", "flag2", "0", "flag3", "0", "flag4", "", "flag5", flag5);
        // idd 1 ties this script to the question put with idd 1, while idd 0 below is the
        // questionnaire's enter hook.
        server.putRow("scripts", "idq", "7", "idd", "1", "idref", "0", "type", String.valueOf(hookType), "script", hook);
    }

    private void putQuestionnaire(int idq, String name, String enterHook) {
        // Every questionnaire gets one question, a "tipo 3" question with idd 1 and qorder 1 that
        // is not required.
        server.putQuestionnaire(idq, name);
        server.putRow("questionnairesext", "idq", String.valueOf(idq), "img", "", "flag1", "0", "flag2", "0", "flag3", "0", "flag4", "", "flag5", "");
        server.putRow("questions", "idq", String.valueOf(idq), "idd", "1", "descrizione", "Your name", "tipo", "3", "idri", "0", "qorder", "1", "required", "0");
        // The enter hook is a script of type 2 with idd 0.
        server.putRow("scripts", "idq", String.valueOf(idq), "idd", "0", "idref", "0", "type", "2", "script", enterHook);
    }

    /** Taps a tile of the list (app bar off): the list pauses while the questionnaire it opens runs. */
    private static FrmMdcApp open(FrmDataCollectionChoice list, int position) throws Exception {
        // Waits until a new click is accepted, so that a tap soon after the previous one is not
        // dropped.
        awaitClickGuard();
        ((GridView) list.findViewById(R.id.questionnairesAndGroupsMainList)).performItemClick(null, position, 0);
        idle();
        // Pauses the list by hand, as the device would when the questionnaire covers it; the
        // tracker tests depend on this pause.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        // The activity that the tile started is built from the list's next started intent.
        FrmMdcApp app = Robolectric.buildActivity(FrmMdcApp.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        return app;
    }

    /** The service AppBeacon binds (the device creates it for the bind) and then starts; Bluetooth on. */
    private ServiceController<BeaconService> beaconService() {
        // Bluetooth is enabled before the service exists.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ServiceController<BeaconService> beacons = Robolectric.buildService(BeaconService.class).create();
        // Makes bindService on the app return this service's binder, so AppBeacon binds to this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class), beacons.get().onBind(null));
        return beacons;
    }

    /** An iBeacon advertisement (flags, then Apple's manufacturer data 0x02 0x15, uuid, major 7, minor 9, tx -59) as a scan result. */
    private static void feedIBeacon() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A 30-byte record: 9 header bytes, 16 uuid bytes, then major, minor and tx power.
        byte[] record = new byte[30];
        System.arraycopy(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15}, 0, record, 0, 9);
        for (int i = 0; i < 16; i++) {
            // Fills bytes 9 to 24 with 0x10 to 0x1f, which the beacon test expects as the uuid
            // "10111213-...-1e1f".
            record[9 + i] = (byte) (0x10 + i);
        }
        // Major and minor are two bytes each, big endian, so 0,7 gives 7 and 0,9 gives 9; the last
        // byte is tx power -59.
        System.arraycopy(new byte[]{0, 7, 0, 9, (byte) -59}, 0, record, 25, 5);
        // parseFromBytes is not public, so it is called through reflection.
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ClassParameter.from(byte[].class, record));
        // The result's RSSI is -59, equal to the record's tx power byte.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), scanRecord, -59, 0);
        // Delivers the result to every scan callback registered on the LE scanner, so whichever
        // part of the app is scanning receives it.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static void backTo(FrmDataCollectionChoice list) throws Exception {
        // Resumes the list by hand and then idles, so that work the list does on resume, such as
        // starting the tracker, runs before the test continues.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        idle();
    }

    /** What the script put with JSMCache.setGlobalValue. */
    private static String global(String key) {
        try {
            // Reads the JS_GLOBAL_VAR parameter row with the given key; a missing row gives null,
            // which lets callers wait until a script has written it.
            ParamTable p = AppDb.getInstance().getDAOFactory().getDAOParamTable().getRecord("JS_GLOBAL_VAR", key);
            return p == null ? null : p.getParamvalue();
        } catch (Exception e) {
            // Database errors are rethrown unchecked so the helper can be used inside await
            // lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** The last intent for the service among those the app started (or stopped) since the last look. */
    private Intent service(Class<?> service, boolean stopped) {
        // Drains the started or the stopped queue completely and keeps the last intent for the
        // given class, so older entries do not satisfy a later look.
        Intent found = null;
        for (Intent i; (i = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService()) != null; ) {
            // Intents for other services are consumed but ignored.
            found = service.getName().equals(i.getComponent().getClassName()) ? i : found;
        }
        // Fails with the service name and the direction if no matching intent was found.
        assertTrue(service + (stopped ? " stopped" : " started"), found != null);
        return found;
    }

    private static Location fix(String provider, double lat, double lng, long ageMillis) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        // The fix time is set ageMillis in the past, which is what lets the tests choose which fix
        // is newer.
        l.setTime(System.currentTimeMillis() - ageMillis);
        return l;
    }

    @Test
    public void theScriptGetsTheNewestFixOrHearsLocationIsOffAndTheSaveStampStoresTheFix() throws Exception {
        // The enter hook asks for a location; hook type 16 on question 1 writes isTimeout, lat,
        // lng and address into the global 'loc'.
        putApp("|TBO:1|GO:5|", "JSMLocation.getLocation(1, -1, 2); return 1;", 16,
                "JSMCache.setGlobalValue('loc', isTimeout + ' ' + lat + ' ' + lng + ' ' + address);");
        syncedDevice(server);

        // With location off, the hook reports a timeout with zeros and an empty address, as the
        // next assertion shows.
        shadowOf(locations).setLocationEnabled(false);
        FrmMdcApp screen = launch(server);
        assertEquals("true 0 0 ", global("loc"));
        screen.finish();
        // The first screen is finished and the app shut down, so the second launch starts fresh
        // with location enabled.
        App.getInstance().shutDown();

        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The GPS fix is 60 s old and the network fix 5 s old.
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.0, 9.0, 60_000));
        shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 45.5, 9.25, 5_000));
        screen = launch(server);
        // The 5 s network fix is the one chosen, and its address is given in "Lat. ... Lng. ..."
        // form.
        assertEquals("false 45.5 9.25 Lat. 45.5 Lng. 9.25", global("loc"));

        ((EditText) screen.findViewById(R.id.txtInput)).setText("Ann");
        // Moving on from the question saves the answers, including the location stamp.
        screen.findViewById(R.id.btnNext).performClick();
        idle();
        // Reads the saved answer under id 999999999 of questionnaire 7; it holds the fix as a
        // query string.
        String stamp = AppDb.getInstance().getDAOFactory().getDAOAnswers().getRecord(7, 999999999).get(0).getVal();
        assertTrue(stamp, stamp.startsWith("lat=45.5&lng=9.25&"));
    }

    @Test
    public void theScriptStartsAndStopsTheTrackerWhoseFixesReachTheServerAndASyncAppliesItsSettingsAgain() throws Exception {
        // The first tile's enter hook starts the tracker and the second tile's stops it.
        putQuestionnaire(7, "A tracker on", "JSMLocation.startLocationTracker(); return 1;");
        putQuestionnaire(8, "B tracker off", "JSMLocation.stopLocationTracker(); return 0;");
        syncedDevice(server);
        // AppConfig needs a running app, so the app is started just long enough to turn the app
        // bar off.
        App.getInstance().startup(null);
        AppConfig.getInstance().setValue("guicustomenableappbar", false);
        App.getInstance().shutDown();
        FrmDataCollectionChoice list = (FrmDataCollectionChoice) StartApp.startFromLauncher(server);

        // the list is paused while the questionnaire's script asks for the tracker; it starts when the list resumes
        open(list, 0).finish();
        // Resuming the list is what makes the tracker's start intent appear.
        backTo(list);
        // The service is built from the intent the app started; startCommand's start id is 1 here
        // and 2 for the restarted service.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, service(LocationService.class, false)).create().startCommand(0, 1);
        Thread.sleep(500); // its scheduler's first round (nothing to send yet) has run
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.0, 9.0, 2000));
        // A second fix, one second newer than the first.
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.001, 9.0, 1000));
        idle();
        // Both fixes are kept in LocationStore while nothing has been sent.
        assertEquals(2, LocationStore.getInstance().size());

        // a sync that brings the settings restarts the tracker, which sends what it kept at once
        server.putConfig("loctype", "2");
        // The sync is started from the drawer menu after the click guard has cleared.
        awaitClickGuard();
        list.onNavigationItemSelected(new RoboMenuItem(R.id.navMenuSync));
        await(() -> !AppSyncProcess.getInstance().isSyncDataRunning());
        // The sync stops the running tracker.
        service(LocationService.class, true);
        service.destroy();
        // The old service is destroyed and a new one is built from the fresh start intent.
        service = Robolectric.buildService(LocationService.class, service(LocationService.class, false)).create().startCommand(0, 2);
        // Waits until both kept fixes have reached the server and the store has been emptied.
        await(() -> server.received("gpstracker").size() == 2 && LocationStore.getInstance().size() == 0);
        // The first fix the server received is the newer one at 45.001.
        assertEquals("45.001", server.received("gpstracker").get(0).get("latitude"));

        // Opens the second tile without finishing it; its enter hook stops the tracker.
        open(list, 1);
        backTo(list);
        service(LocationService.class, true);
        service.destroy();
        // A fix arriving after the stop is not stored.
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.002, 9.0, 0));
        idle();
        assertEquals(0, LocationStore.getInstance().size());
    }

    @Test
    public void theScriptsIotMessageReachesTheServer() throws Exception {
        // The enter hook sends a JSIoTMessage, stores sendMessage's result as the global 'iot' and
        // continues; the question hook is empty.
        putApp("|TBO:1|", "JSMCache.setGlobalValue('iot', '' + JSMIoT.sendMessage(JSON.stringify("
                + "new JSIoTMessage('board-1', 'PULSE', '2', '1', 500)))); return 1;", 10, "");
        syncedDevice(server);
        launch(server);
        // Waits for the message to reach the server before checking the result.
        await(() -> !server.iotMessages().isEmpty());
        assertEquals("true", global("iot"));
        JsonObject message = JsonParser.parseString(server.iotMessages().get(0)).getAsJsonObject();
        // The message's destination and payload keep the values given to JSIoTMessage: board-1,
        // the PULSE command and interval 500.
        assertEquals("board-1", message.get("destinationClientId").getAsString());
        assertEquals("PULSE", message.getAsJsonObject("payload").get("command").getAsString());
        assertEquals(500, message.getAsJsonObject("payload").get("interval").getAsInt());
    }

    @Test
    public void anIBeaconInRangeReachesTheScriptsBeaconHookWhichOpensItsCalibration() throws Exception {
        // The enter hook enables beacons and beacon events.
        putApp("|TBO:1|", "JSMBeacon.setBeaconEnabled(true); JSMBeacon.setEventBeaconEnabled(true); return 1;", 10, "");
        // Script type 4 with idd 0 stores the beacon list and opens calibration for the first
        // beacon in it.
        server.putRow("scripts", "idq", "7", "idd", "0", "idref", "0", "type", "4", "script", "JSMCache.setGlobalValue('beacons', jsonBeaconsList);"
                + " var b = JSON.parse(jsonBeaconsList)[0]; JSMBeacon.showLocationBeaconCalibration(b.id1, b.id2, b.id3);");
        syncedDevice(server);
        // The service binding is arranged before launch, so that AppBeacon can bind as soon as the
        // script enables beacons.
        ServiceController<BeaconService> beacons = beaconService();
        FrmMdcApp screen = launch(server);
        // Runs the service's start command with the START intent that the app sent.
        beacons.withIntent(service(BeaconService.class, false)).startCommand(0, 1);
        feedIBeacon();
        // Waits until the beacon hook has stored the list.
        await(() -> global("beacons") != null);
        JsonObject beacon = JsonParser.parseString(global("beacons")).getAsJsonArray().get(0).getAsJsonObject();
        // Expects the uuid from the record bytes, major 7, minor 9 and a distance of 1.0, with the
        // scan's RSSI -59 equal to the record's tx power.
        assertEquals("10111213-1415-1617-1819-1a1b1c1d1e1f 7 9 1.0", beacon.get("id1").getAsString() + " " + beacon.get("id2").getAsString()
                + " " + beacon.get("id3").getAsString() + " " + beacon.get("distance").getAsDouble());

        // the script opens the calibration of the beacon it found: its RSSI at 1 m is typed in and saved
        FrmBeaconSetting setting = Robolectric.buildActivity(FrmBeaconSetting.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // The calibration form opens on the uuid of the beacon that was found.
        assertEquals("10111213-1415-1617-1819-1a1b1c1d1e1f", ((EditText) setting.findViewById(R.id.txtBeaconUuid)).getText().toString());
        ((EditText) setting.findViewById(R.id.txtBeaconValue)).setText("-65");
        setting.findViewById(R.id.btnBeaconSave).performClick();
        // Saving stores the typed -65 as the 1 m RSSI in BeaconParams.
        assertEquals(-65.0, BeaconParams.getInstance().getLocationBeaconDevice1MeterRssi(), 0);
    }

    @Test
    public void accelerometerEventsReachTheScriptUntilItStopsSensingAndTheKdcDisplayHasNoReader() throws Exception {
        // The enter hook stores the KDC info with the display message result, then starts
        // accelerometer sensing; the type 35 hook stores the first data and stops sensing.
        putApp("|TBO:1|", "JSMCache.setGlobalValue('kdc', JSMKDC.getKDCInfo() + ' ' + JSMKDC.setDisplayMessage('Hello'));"
                + " JSMDeviceSensors.startSensing('accelerometer', 5, 60); return 1;", 35,
                "if (eventType == 'data') { JSMCache.setGlobalValue('acc', data); JSMDeviceSensors.stopSensing('accelerometer'); }");
        syncedDevice(server);
        launch(server);
        // the sensor manager the accelerometer singleton took when it was made
        SensorManager sensors = ReflectionHelpers.getField(AccelerometerSensor.INSTANCE, "mSensorManager");
        Thread.sleep(600); // past the least time between two deliveries
        // The event carries x 1.5, y 0 and z 9.8 with the current elapsed time as its timestamp.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{1.5f, 0, 9.8f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        idle();
        // The stored data is a JSON array whose first element holds the sample's axes.
        JsonObject sample = JsonParser.parseString(global("acc")).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(1.5, sample.get("x").getAsDouble(), 0.001);
        assertEquals(9.8, sample.get("z").getAsDouble(), 0.001);
        // getKDCInfo gives "{}" and setDisplayMessage gives false, as the test asserts.
        assertEquals("{} false", global("kdc"));
        // After stopSensing, none of the AccelerometerSensor listeners remains on the sensor
        // manager.
        assertTrue(shadowOf(sensors).getListeners().stream().noneMatch(l -> l.getClass().getName().startsWith(AccelerometerSensor.class.getName())));
    }

    @Test
    public void theOximeterFoundOverBleSendsItsReadingsToTheScriptAndOneThatDoesNotAnswerTimesOut() throws Exception {
        // Each device event is appended to 'oxy' as its type and data followed by ";"; on
        // ON_SCAN_TIMEOUT the hook connects again with 30 in place of 1.
        putApp("|TBO:1|", "JSMHealthDevice.connectDevice('OXY_ADF_B06', 1); return 1;", 31,
                "JSMCache.setGlobalValue('oxy', JSMCache.getGlobalValue('oxy') + eventType + data + ';');"
                + " if (eventType == 'ON_SCAN_TIMEOUT') JSMHealthDevice.connectDevice('OXY_ADF_B06', 30);");
        syncedDevice(server);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        launch(server);
        // Moves the main looper 2 s ahead so the scan started with 1 times out; the hook's restart
        // then begins the second scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idle();
        // 'oxy' starts as whatever getGlobalValue returns for the missing key, yet the assertion
        // shows only the event text, with no prefix.
        assertEquals("ON_SCAN_TIMEOUT;", global("oxy"));

        // the second scan finds the oximeter; connected over GATT, it notifies a plethysmogram and a pulse/SpO2 packet
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        // The device found by the second scan is named "Medical".
        shadowOf(device).setName("Medical");
        // The scan result is handed to the single LE scan callback, and the app connects over
        // GATT.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        idle();
        // The GATT connection that the app opened to the device.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.fromString("cdeacb81-5235-4c07-8846-93a37ee6b86d"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // As the expected text shows, the 0x80 packet becomes a plethysmogram with calendar 1,
        // counter 2 and the eight dots, and the 0x81 packet becomes sequence 3, pulse 72 and
        // oximeter 98.
        for (byte[] packet : new byte[][]{{(byte) 0x80, 1, 2, 10, 20, 30, 40, 50, 60, 70, 80}, {(byte) 0x81, 3, 72, 98}}) {
            data.setValue(packet);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
            Thread.sleep(600);
        }
        idle();
        // The events arrive in order: timeout, connect, then one ON_DATA_CHANGED for each packet,
        // each listing only that packet's kind.
        assertEquals("ON_SCAN_TIMEOUT;ON_CONNECTED;"
                + "ON_DATA_CHANGED{\"plethystogramList\":[{\"calendar\":1,\"counter\":2,\"dots\":[10,20,30,40,50,60,70,80]}],\"pulseOsPisList\":[]};"
                + "ON_DATA_CHANGED{\"plethystogramList\":[],\"pulseOsPisList\":[{\"sequence\":3,\"pulse\":72,\"oximeter\":98}]};", global("oxy"));
    }

    @Test
    public void anAlarmBeaconInRangeSendsTheAlarmToTheServerOnceItsCancelTimeIsOver() throws Exception {
        // The alarm beacon is set to the uuid, major and minor that feedIBeacon advertises, then
        // alarms are enabled.
        putApp("|TBO:1|", "JSMBeacon.setBeaconEnabled(true); JSMBeacon.setAlarmBeacon('10111213-1415-1617-1819-1a1b1c1d1e1f', '7', '9');"
                + " JSMBeacon.setAlarmBeaconEnabled(true); return 1;", 10, "");
        syncedDevice(server);
        ServiceController<BeaconService> beacons = beaconService();
        launch(server);
        beacons.withIntent(service(BeaconService.class, false)).startCommand(0, 1);
        // Idles after the start command so that scanning has begun before the advertisement is
        // fed.
        idle();
        feedIBeacon();
        Thread.sleep(11_500); // the alarm's cancel time (10 s at least) runs out
        await(() -> !server.received("gpstracker").isEmpty());
        // The alarm reaches the server as a gpstracker row with loctype 40.
        assertEquals("40", server.received("gpstracker").get(0).get("loctype"));
    }

    @Test
    public void theMainScreensBeaconCheckAsksToTurnBluetoothOnAndThenStartsTheBeacons() throws Exception {
        // The server config turns beacons and beacon events on, and the sync carries these
        // settings to the device.
        server.putConfig("enablebeacons", "true");
        server.putConfig("eventbeaconenabled", "true");
        syncedDevice(server);
        App.getInstance().startup(null);
        AppConfig.getInstance().setValue("guicustomenableappbar", false);
        App.getInstance().shutDown();
        // Binds the beacon service, then Bluetooth is switched off so that the main screen's check
        // must ask the user to enable it.
        beaconService();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        FrmDataCollectionChoice list = (FrmDataCollectionChoice) StartApp.startFromLauncher(server);

        // The list's request to turn Bluetooth on is read from its next activity-for-result.
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth is on before the OK result is delivered, so the check then starts the beacons.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        // The service intent the app started carries the START action.
        assertEquals("START", service(BeaconService.class, false).getAction());
    }
}
