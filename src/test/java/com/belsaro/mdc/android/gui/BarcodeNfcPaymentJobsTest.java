package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.idle;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.launch;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.putSurvey;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.syncedDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import com.belsaro.mdc.android.StartApp;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.model.ParamTable;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

import stubs.server.StandInSyncServer;
import stubs.webview.ShadowScriptWebView;

/**
 * Barcode, NFC and payment jobs inside the questionnaire the main screen opens; the hooks are the
 * synced questionnaire's scripts and write what they were given with JSMCache.setGlobalValue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowScriptWebView.class})
public class BarcodeNfcPaymentJobsTest {

    private StandInSyncServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInSyncServer(0).addUser("ann@example.com", "secret");
        putSurvey(server, "return 1;");
    }

    @After
    public void tearDown() {
        App.getInstance().shutDown();
        server.close();
    }

    /** Question 1 of the survey with its options, and a hook of question 1 (type, body). */
    private void question1(String options, int hookType, String hook) {
        server.putRow("questions", "idq", "7", "idd", "1", "descrizione", "Your name", "tipo", "3", "idri", "0", "qorder", "1", "required", "1", "condizione", options);
        server.putRow("scripts", "idq", "7", "idd", "1", "idref", "0", "type", String.valueOf(hookType), "script", hook);
    }

    /** What a hook wrote with JSMCache.setGlobalValue(key, ...). */
    private static String hookWrote(String key) throws Exception {
        ParamTable p = AppDb.getInstance().getDAOFactory().getDAOParamTable().getRecord("JS_GLOBAL_VAR", key);
        return p == null ? null : p.getParamvalue();
    }

    /** Starts the camera form FrmMdcApp asked for. */
    private static FrmBarcode camera(FrmMdcApp main) {
        return Robolectric.buildActivity(FrmBarcode.class, shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** A code decoded by the camera library, handed on through its result path as the decoder thread does. */
    private static void decode(FrmBarcode form, String code) throws Exception {
        BarcodeView view = ((DecoratedBarcodeView) form.findViewById(R.id.barcodeView)).getBarcodeView();
        Field f = BarcodeView.class.getDeclaredField("resultHandler");
        f.setAccessible(true);
        Handler handler = (Handler) f.get(view);
        handler.sendMessage(Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null)));
        idle();
    }

    /** Hands the closed camera form's result back to FrmMdcApp. */
    private static void returnResult(FrmMdcApp main, FrmBarcode form) throws Exception {
        shadowOf(main).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();
    }

    @Test
    public void theBarcodeButtonOpensTheCameraAndItsCodeBecomesTheAnswerAndReachesTheHook() throws Exception {
        question1("|BO|", 13, "JSMCache.setGlobalValue('seen', barcodeType + ':' + data);");
        syncedDevice(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FrmMdcApp main = launch(server);
        main.findViewById(R.id.btnTakeBarcode).performClick();
        idle();
        FrmBarcode form = camera(main);
        decode(form, "ABC-123");
        returnResult(main, form);
        assertEquals("ABC-123", ((EditText) main.findViewById(R.id.txtInput)).getText().toString());
        assertEquals("CAMERA:ABC-123", hookWrote("seen"));
    }

    @Test
    public void aScriptOpensTheCameraAndACodeInItsSkipListIsIgnored() throws Exception {
        question1("", 13, "JSMCache.setGlobalValue('seen', data);");
        server.putRow("scripts", "idq", "7", "idd", "1", "idref", "0", "type", "10", "script",
                "JSMUi.captureCameraBarcode(false, false, '[\"SKIP-1\"]'); return 1;");
        syncedDevice(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the question's enter hook opens the camera as the questionnaire starts
        List<Activity> screens = StartApp.start(server, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        idle();
        FrmBarcode form = (FrmBarcode) screens.get(screens.size() - 1);
        FrmMdcApp main = (FrmMdcApp) screens.get(screens.size() - 2);
        decode(form, "SKIP-1");
        assertFalse(form.isFinishing());
        decode(form, "OK-2");
        returnResult(main, form);
        assertEquals("OK-2", hookWrote("seen"));
    }
}
