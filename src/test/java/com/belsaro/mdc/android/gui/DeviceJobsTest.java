package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.idle;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.launch;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.syncedDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.model.ParamTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StandInSyncServer;
import stubs.webview.ShadowScriptWebView;

/**
 * Location, beacons, IoT and devices, started from a running questionnaire's script (rows of the synced
 * scripts table); the devices are Robolectric's shadows fed as the device would, the server the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowScriptWebView.class, ShadowFusedLocation.class})
public class DeviceJobsTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private StandInSyncServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInSyncServer(0).addUser("ann@example.com", "secret");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void tearDown() {
        App.getInstance().shutDown();
        server.close();
    }

    /** Questionnaire 7 (an app-bar app, flag5 as given) with one text question, its enter hook and a hook of question 1. */
    private void putApp(String flag5, String enterHook, int hookType, String hook) {
        server.putQuestionnaire(7, "Survey");
        server.setKey("questionnairesext", "idq");
        server.putRow("questionnairesext", "idq", "7", "img", "", "flag1", "0", "flag2", "0", "flag3", "0", "flag4", "", "flag5", flag5);
        server.setKey("questions", "idq", "idd");
        server.putRow("questions", "idq", "7", "idd", "1", "descrizione", "Your name", "tipo", "3", "idri", "0", "qorder", "1", "required", "0");
        server.setKey("scripts", "idd", "idq", "idref", "type");
        server.putRow("scripts", "idq", "7", "idd", "0", "idref", "0", "type", "2", "script", enterHook);
        server.putRow("scripts", "idq", "7", "idd", "1", "idref", "0", "type", String.valueOf(hookType), "script", hook);
    }

    /** What the script put with JSMCache.setGlobalValue. */
    private static String global(String key) throws Exception {
        ParamTable p = AppDb.getInstance().getDAOFactory().getDAOParamTable().getRecord("JS_GLOBAL_VAR", key);
        return p == null ? null : p.getParamvalue();
    }

    private static Location fix(String provider, double lat, double lng, long ageMillis) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis() - ageMillis);
        return l;
    }

    @Test
    public void theScriptGetsTheNewestFixOrHearsLocationIsOffAndTheSaveStampStoresTheFix() throws Exception {
        putApp("|TBO:1|GO:5|", "JSMLocation.getLocation(1, -1, 2); return 1;", 16,
                "JSMCache.setGlobalValue('loc', isTimeout + ' ' + lat + ' ' + lng + ' ' + address);");
        syncedDevice(server);

        shadowOf(locations).setLocationEnabled(false);
        FrmMdcApp screen = launch(server);
        assertEquals("true 0 0 ", global("loc"));
        screen.finish();
        App.getInstance().shutDown();

        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.0, 9.0, 60_000));
        shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 45.5, 9.25, 5_000));
        screen = launch(server);
        assertEquals("false 45.5 9.25 Lat. 45.5 Lng. 9.25", global("loc"));

        ((EditText) screen.findViewById(R.id.txtInput)).setText("Ann");
        screen.findViewById(R.id.btnNext).performClick();
        idle();
        String stamp = AppDb.getInstance().getDAOFactory().getDAOAnswers().getRecord(7, 999999999).get(0).getVal();
        assertTrue(stamp, stamp.startsWith("lat=45.5&lng=9.25&"));
    }
}
