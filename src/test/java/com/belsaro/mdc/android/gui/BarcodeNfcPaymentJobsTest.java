/*
 * Drives the questionnaire app end to end under Robolectric and checks what its script hooks
 * stored. Each test first puts rows for one question and its hooks on the sync server, then syncs
 * the device, then launches the main form, and that order matters because the synced rows are what
 * the app reads. Input then arrives along one of several paths: a decode message posted to the
 * ZXing view's handler, a call into ML Kit's detection callback, typed keys or committed text, a
 * broadcast, a TCP line, an NFC tag, a POS app result or a Stripe form. The tests check the values
 * hooks wrote to the JS_GLOBAL_VAR param table, the field text and the screen state. The server
 * field is rebuilt in setUp and closed in tearDown.
 */
package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.gui.AccountJobsTest.await;
import static com.belsaro.mdc.android.gui.AccountJobsTest.awaitClickGuard;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.idle;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.launch;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.putSurvey;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.syncedDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belsaro.mdc.android.StartApp;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.advancedfeatures.barcode.mlkit.MLKitBarcodeLibrary;
import com.belsaro.mdc.android.advancedfeatures.barcode.mlkit.MLKitBarcodeScanningProcessor;
import com.belsaro.mdc.android.advancedfeatures.barcode.mlkit.common.GraphicOverlay;
import com.belsaro.mdc.android.advancedfeatures.nfc.NfcData;
import com.belsaro.mdc.android.advancedfeatures.payment.setefipos.v2.MdcSetefiMPos;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.model.ParamTable;
import com.google.gson.Gson;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.stripe.android.Stripe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.devices.ShadowPlayServices;
import stubs.server.StandInSyncServer;
import stubs.webview.ShadowScriptWebView;

/**
 * Barcode, NFC and payment jobs inside the questionnaire the main screen opens; the hooks are the
 * synced questionnaire's scripts and write what they were given with JSMCache.setGlobalValue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowScriptWebView.class})
public class BarcodeNfcPaymentJobsTest {

    // Rebuilt before every test, so rows one test puts are never seen by another.
    private StandInSyncServer server;

    @Before
    public void setUp() throws Exception {
        // Every test starts with one account and a survey whose script returns 1; the ML Kit test
        // calls putSurvey again to swap in a survey script that picks the library.
        server = new StandInSyncServer(0).addUser("ann@example.com", "secret");
        putSurvey(server, "return 1;");
    }

    @After
    public void tearDown() throws Exception {
        await(() -> !AppSyncProcess.getInstance().isSyncDataRunning()); // a sync left running would refuse the next test's
        // Resets the static switch that the Stripe loop test sets to true, so later tests start
        // from unpaid.
        Stripe.setTestPaymentSucceeds(false);
        // Shuts the app down before the server closes, so the next test's launch starts from a
        // fresh app.
        App.getInstance().shutDown();
        server.close();
    }

    /** Question 1 of the survey with its options, and a hook of question 1 (type, body). */
    private void question1(String options, int hookType, String hook) {
        // Always question idq 7 in survey idd 1, first in order and required; the options string,
        // such as "|BO|" or "|IBC|", decides which input buttons and readers the question gets.
        server.putRow("questions", "idq", "7", "idd", "1", "descrizione", "Your name", "tipo", "3", "idri", "0", "qorder", "1", "required", "1", "condizione", options);
        // Ties one hook to the same question with idref 0; tests that also need an enter-time
        // script put a second scripts row for the same question with type 10.
        server.putRow("scripts", "idq", "7", "idd", "1", "idref", "0", "type", String.valueOf(hookType), "script", hook);
    }

    /** What a hook wrote with JSMCache.setGlobalValue(key, ...). */
    private static String hookWrote(String key) throws Exception {
        // Returns null when the hook never wrote the key, so an assertEquals against an expected
        // string fails instead of throwing.
        ParamTable p = AppDb.getInstance().getDAOFactory().getDAOParamTable().getRecord("JS_GLOBAL_VAR", key);
        return p == null ? null : p.getParamvalue();
    }

    /** Starts the camera form FrmMdcApp asked for. */
    private static FrmBarcode camera(FrmMdcApp main) {
        // Peeks, so the started intent stays queued, and builds the form from that same intent so
        // returnResult can match it later.
        return Robolectric.buildActivity(FrmBarcode.class, shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** A code decoded by the camera library, handed on through its result path as the decoder thread does. */
    private static void decode(FrmBarcode form, String code) throws Exception {
        // Reaches the private resultHandler of the ZXing view and posts the decode-succeeded
        // message to it. The message carries a QR_CODE result with no points or image, and idle()
        // is called so its handling runs before the caller asserts.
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
        // The form's own intent is passed back so Robolectric can pair the result with the request
        // the main form made.
        shadowOf(main).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();
    }

    @Test
    public void theBarcodeButtonOpensTheCameraAndItsCodeBecomesTheAnswerAndReachesTheHook() throws Exception {
        question1("|BO|", 13, "JSMCache.setGlobalValue('seen', barcodeType + ':' + data);");
        syncedDevice(server);
        // Granted up front so the camera form can be built; the tests that open no camera skip
        // this.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FrmMdcApp main = launch(server);
        awaitClickGuard();
        main.findViewById(R.id.btnTakeBarcode).performClick();
        idle();
        FrmBarcode form = camera(main);
        decode(form, "ABC-123");
        returnResult(main, form);
        // The decoded code becomes the field's answer after the result comes back.
        assertEquals("ABC-123", ((EditText) main.findViewById(R.id.txtInput)).getText().toString());
        // The type-13 hook received barcodeType CAMERA and the decoded data.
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
        // SKIP-1 is in the list the script passed, so the form stays open; OK-2 is then taken and
        // closes it.
        assertFalse(form.isFinishing());
        decode(form, "OK-2");
        returnResult(main, form);
        assertEquals("OK-2", hookWrote("seen"));
    }

    /** A code ML Kit's scanner detected in a camera frame, handed to MLKitBarcodeLibrary's detection callback as its scanning processor gets it. */
    private static void detect(FrmBarcode form, String code) throws Exception {
        // Barcode's public constructor takes a source interface, so its parameter type is read and
        // a proxy of it is built.
        Constructor<?> barcode = Barcode.class.getConstructors()[0];
        Class<?> source = barcode.getParameterTypes()[0];
        // The proxy answers by return type. Every String method returns the code and every int
        // method returns FORMAT_QR_CODE. A Rect gives the box 10..60 and a Point[] gives its four
        // corners; anything else is null.
        Object detected = Proxy.newProxyInstance(source.getClassLoader(), new Class<?>[] {source},
                (proxy, method, args) -> method.getReturnType() == String.class ? code
                        : method.getReturnType() == int.class ? Barcode.FORMAT_QR_CODE
                        : method.getReturnType() == Rect.class ? new Rect(10, 10, 60, 60)
                        : method.getReturnType() == Point[].class ? new Point[] {new Point(10, 10), new Point(60, 10), new Point(60, 60), new Point(10, 60)} : null);
        // Follows FrmBarcode's mBarcodeLibrary to its ML Kit scanning processor and calls its
        // private onBarcodes with one barcode and the form's overlay, the same path a camera frame
        // takes.
        Field library = FrmBarcode.class.getDeclaredField("mBarcodeLibrary");
        library.setAccessible(true);
        Field processor = MLKitBarcodeLibrary.class.getDeclaredField("mlKitBarcodeScanningProcessor");
        processor.setAccessible(true);
        Method onBarcodes = MLKitBarcodeScanningProcessor.class.getDeclaredMethod("onBarcodes", List.class, GraphicOverlay.class);
        onBarcodes.setAccessible(true);
        onBarcodes.invoke(processor.get(library.get(form)), Collections.singletonList(barcode.newInstance(detected)),
                form.findViewById(R.id.barcodeViewMlkitGraphicOverlay));
        idle();
    }

    @Test
    public void withMlKitAScriptsBulkScanHandsEachCodeToTheHookWhichAddsAnOverlayWritesThePanelAndClosesTheCamera() throws Exception {
        // The survey script selects ML Kit, so the camera form uses the ML Kit overlay instead of
        // the ZXing view.
        putSurvey(server, "JSMConfig.setBarcodeLibrary('MLKIT'); return 1;");
        question1("", 13, "JSMCache.setGlobalValue('seen', JSMCache.getGlobalValue('seen') + barcodeType + ':' + data + ';');"
                + " if (data == 'B-2') { JSMUi.addBarcodeOverlay(data, 'second', '#000000', '#FF0000');"
                + " JSMUi.writeFormBarcodeScriptPanel('<b>2 read</b>'); JSMUi.showFormBarcodeScriptPanelPerc(40); }"
                + " if (data == 'END') JSMUi.closeCaptureCameraBarcode();");
        server.putRow("scripts", "idq", "7", "idd", "1", "idref", "0", "type", "10", "script",
                "JSMUi.captureCameraBarcode(false, true, '[]', true, false, true, 500, '[]', '{\"text\":\"any\",\"textColor\":\"#FFFFFF\",\"color\":\"#0000FF\"}'); return 1;");
        syncedDevice(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<Activity> screens = StartApp.start(server, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        idle();
        FrmBarcode form = (FrmBarcode) screens.get(screens.size() - 1);
        FrmMdcApp main = (FrmMdcApp) screens.get(screens.size() - 2);
        // With ML Kit selected the ZXing view is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.barcodeView).getVisibility());

        detect(form, "B-1");
        detect(form, "B-2");
        assertFalse(form.isFinishing());
        // While the camera is open the hook hears each code with barcodeType CAMERA_BULK and
        // appends it to the value it read back.
        assertEquals("CAMERA_BULK:B-1;CAMERA_BULK:B-2;", hookWrote("seen"));

        // the same code again: the form skips it, the library draws the overlay the hook added for it, not the default one
        detect(form, "B-2");
        // Drawing the overlay into a 100 by 100 bitmap lets the shadow canvas record the text that
        // was painted.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        form.findViewById(R.id.barcodeViewMlkitGraphicOverlay).draw(canvas);
        // The first text drawn is the hook's own label "second" for B-2, so the default label was
        // not drawn.
        assertEquals("second", ((ShadowLegacyCanvas) shadowOf(canvas)).getDrawnTextEvent(0).text);

        WebView panel = form.findViewById(R.id.wvBarcodeScriptPanel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // showFormBarcodeScriptPanelPerc(40) sizes the panel to 40% of the root height, worked in
        // integer math; a root 800 high gives 800 * 40 / 100 = 320.
        assertEquals(form.getRootView().getHeight() * 40 / 100, panel.getLayoutParams().height);
        // The panel loads a file, so its bytes are read back from the last URL it loaded and must
        // equal the HTML the hook wrote.
        assertEquals("<b>2 read</b>", new String(Files.readAllBytes(Paths.get(URI.create(shadowOf(panel).getLastLoadedUrl()))), StandardCharsets.UTF_8));

        // The hook calls closeCaptureCameraBarcode for END, which finishes the form.
        detect(form, "END");
        assertTrue(form.isFinishing());
        // The returned list holds each distinct code once in reading order; the repeated B-2 is
        // not in it.
        assertEquals(Arrays.asList("B-1", "B-2", "END"), shadowOf(form).getResultIntent().getStringArrayListExtra(FrmBarcode.KEY_RETURN_BARCODES));
        returnResult(main, form);
        // Three bulk calls, then one more with barcodeType CAMERA once the result reaches the main
        // form, carrying the last code, END.
        assertEquals("CAMERA_BULK:B-1;CAMERA_BULK:B-2;CAMERA_BULK:END;CAMERA:END;", hookWrote("seen"));
    }

    @Test
    public void theKeyboardWedgeTypesACodeEndedByEnterThroughTheHookIntoTheField() throws Exception {
        question1("|IBC|", 13, "JSMCache.setGlobalValue('seen', barcodeType + ':' + data);");
        syncedDevice(server);
        FrmMdcApp main = launch(server);
        EditText field = main.findViewById(R.id.txtInput);
        field.requestFocus();
        // Each digit goes in as a down and up pair while the field has focus, so the field
        // collects "42" before the line end.
        for (int key : new int[] {KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2}) {
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // the scanner's Enter suffix comes as a line end through the input connection (the field is
        // single-line, so a KEYCODE_ENTER key event moves the focus instead)
        field.onCreateInputConnection(new EditorInfo()).commitText("\n", 1);
        idle();
        // Wedge input reaches the hook as INTEGRATED_KEYBOARD with the whole typed code.
        assertEquals("INTEGRATED_KEYBOARD:42", hookWrote("seen"));
        assertEquals("42", field.getText().toString());
    }

    @Test
    public void aShorterCodeAfterARejectedScanIsTakenWhole() throws Exception {
        // The hook returns 0 for SKIP, which rejects the scan; any other code returns 1 and is
        // kept.
        question1("|IBC|", 13, "JSMCache.setGlobalValue('seen', barcodeType + ':' + data); return data == 'SKIP' ? 0 : 1;");
        syncedDevice(server);
        FrmMdcApp main = launch(server);
        EditText field = main.findViewById(R.id.txtInput);
        field.requestFocus();
        // accepted, then rejected (the field is emptied), then a code shorter than the accepted one
        for (String scan : new String[] {"ABC\n", "SKIP\n", "X\n"}) {
            field.onCreateInputConnection(new EditorInfo()).commitText(scan, 1);
            // Each scan is processed before the next is committed, so the three arrive as separate
            // codes.
            idle();
        }
        // Trace: ABC is accepted into the field, SKIP is rejected and the field emptied, then X is
        // taken as the whole code X, not as a piece of an earlier, longer scan.
        assertEquals("INTEGRATED_KEYBOARD:X", hookWrote("seen"));
        assertEquals("X", field.getText().toString());
    }

    @Test
    public void theBroadcastAndTcpReadersDeliverThroughTheHookToTheField() throws Exception {
        question1("|IBC|", 13, "JSMCache.setGlobalValue('seen', barcodeType + ':' + data); return data == 'SKIP' ? 0 : 1;");
        // The INTENT form names the broadcast action and the extra key that carries the code.
        server.putConfig("internalbarcodetype", "INTENT:{\"action\":\"com.scanner.SCAN\",\"datakey\":\"code\"}");
        syncedDevice(server);
        FrmMdcApp main = launch(server);
        main.sendBroadcast(new Intent("com.scanner.SCAN").putExtra("code", "B-7"));
        idle();
        // A code read from the broadcast reaches the hook as INTEGRATED_IP.
        assertEquals("INTEGRATED_IP:B-7", hookWrote("seen"));
        // The first app is finished and shut down so the next launch reads the new reader setting
        // after the re-sync.
        main.finish();
        App.getInstance().shutDown();

        int port;
        // Binding port 0 gets a free port from the system; the socket is closed at the end of the
        // try so the app can listen on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server.putConfig("internalbarcodetype", "IP:" + port);
        syncedDevice(server);
        main = launch(server);
        for (String code : new String[] {"T-8", "SKIP"}) {
            // The pauses leave time for the app's listener to accept the connection and hand the
            // line on before idle() runs what it posted.
            Thread.sleep(300);
            try (Socket reader = new Socket("127.0.0.1", port)) {
                reader.getOutputStream().write((code + "\n").getBytes(StandardCharsets.UTF_8));
            }
            Thread.sleep(300);
            idle();
        }
        // The hook saw SKIP last but returned 0, so the field still holds T-8 from the accepted
        // scan.
        assertEquals("INTEGRATED_IP:SKIP", hookWrote("seen"));
        assertEquals("T-8", ((EditText) main.findViewById(R.id.txtInput)).getText().toString());
    }

    @Test
    public void withoutAKdcReaderTheScriptIsToldAndTheKdcButtonFallsBackToTheCamera() throws Exception {
        // The options give the question the KDC button; the type-10 hook records what getKDCInfo
        // reports.
        question1("|KO|KUC|", 10, "JSMCache.setGlobalValue('kdc', JSMKDC.getKDCInfo()); return 1;");
        server.putConfig("kdcbtaddress", "KDC350");
        syncedDevice(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FrmMdcApp main = launch(server);
        // A reader address is configured but no reader is connected, and the script gets an empty
        // JSON object.
        assertEquals("{}", hookWrote("kdc"));
        awaitClickGuard();
        main.findViewById(R.id.btnKdc).performClick();
        idle();
        // The KDC button starts the camera form for a result instead.
        assertEquals(FrmBarcode.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** An NDEF tag with one text record, as the NFC service hands it to reader mode. */
    private static Tag ndefTag(String text) {
        // A single text record in English, and reader mode reads it back from the extras and the
        // service proxy.
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", text));
        Bundle extras = new Bundle();
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 128);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // The proxy returns the message for ndefRead, true for every boolean call and 0 for every
        // int call, so connect and read checks pass; anything else returns null.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> method.getName().equals("ndefRead") ? message
                        : method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? 0 : null);
        // The id bytes 1, 2, 3, 4 come back in the hook's data as the hex string 01020304.
        Tag tag = new Tag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NDEF}, new Bundle[] {extras}, 1, 0, service);
        // Robolectric's shadow of connect() does not mark the tag connected as the platform's does
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }

    @Test
    public void aScriptReadsAnNfcTagInReaderModeAndStopsTheReader() throws Exception {
        question1("", 21, "JSMCache.setGlobalValue('nfc', data); JSMDc.stopNfcReader();");
        server.putRow("scripts", "idq", "7", "idd", "1", "idref", "0", "type", "10", "script", "JSMDc.startNfcReader(); return 1;");
        syncedDevice(server);
        // Turning on the NFC feature lets getDefaultAdapter return an adapter for the activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        FrmMdcApp main = launch(server);
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(main));
        // The type-10 script called startNfcReader as the question opened.
        assertTrue(nfc.isInReaderMode());
        nfc.dispatchTagDiscovered(ndefTag("TAG-42"));
        idle();
        // The type-21 hook stored the read as JSON, which parses into NfcData.
        NfcData read = new Gson().fromJson(hookWrote("nfc"), NfcData.class);
        assertEquals("01020304", read.getId());
        assertEquals("TAG-42", read.getDatalist().get(0).getData());
        // The hook's stopNfcReader call ended reader mode.
        assertFalse(nfc.isInReaderMode());
    }

    @Test
    public void aDeviceWithoutNfcTellsTheScript() throws Exception {
        // The NFC feature is left off here, so startNfcReader finds no adapter and the app shows a
        // dialog.
        question1("", 10, "JSMDc.startNfcReader(); return 1;");
        syncedDevice(server);
        launch(server);
        assertEquals("NFC is not available on this device", AccountJobsTest.dialogText());
    }

    @Test
    public void thePaymentPanelPaysThroughThePosAppAndTheScriptHearsTheAnswer() throws Exception {
        // Question type 134 with custom1 naming the tabgen table that holds its prices.
        server.putRow("questions", "idq", "7", "idd", "1", "descrizione", "Pay", "tipo", "134", "idri", "0", "qorder", "1", "required", "0", "custom1", "prices");
        server.putRow("scripts", "idq", "7", "idd", "1", "idref", "0", "type", "30", "script",
                "JSMCache.setGlobalValue('pay', paymentGateway + ':' + resultCode + ':' + JSON.parse(jsonResult).result);");
        // The table definition is keyed by tabname and its rows by tabname and reckey, so the one
        // price row is unique.
        server.setKey("tabgendef", "tabname");
        server.putRow("tabgendef", "tabname", "prices", "tabdesc", "Prices");
        server.setKey("tabgen", "tabname", "reckey");
        server.putRow("tabgen", "tabname", "prices", "reckey", "t1", "val01", "Ticket", "val02", "amount://12.50");
        syncedDevice(server);
        FrmMdcApp main = launch(server);

        // no POS app: the panel says so
        main.findViewById(R.id.btnPayment).performClick();
        idle();
        // With no activity that answers the pay action, the panel shows the not-found toast and
        // starts nothing.
        assertEquals(main.getString(R.string.msgPosPaymentSetefiAppNotFound), ShadowToast.getTextOfLatestToast());

        // the POS app installed
        ComponentName pos = new ComponentName(MdcSetefiMPos.APP_PROCESS_NAME, MdcSetefiMPos.APP_PROCESS_NAME + ".Pay");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(pos);
        IntentFilter filter = new IntentFilter(MdcSetefiMPos.PAY_ACTION);
        // Implicit intents passed to startActivity only resolve to filters that include
        // CATEGORY_DEFAULT, so the filter needs it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(pos, filter);
        main.findViewById(R.id.btnPayment).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(31244, started.requestCode);
        assertEquals("12.50", started.intent.getStringExtra(MdcSetefiMPos.AMOUNT_KEY));
        // The POS app's answer is RESULT_OK with 190 under its result key.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(MdcSetefiMPos.RESULT_KEY, 190));
        idle();
        assertTrue(((TextView) main.findViewById(R.id.itemValue)).getText().toString().contains(main.getString(R.string.msgPosPaymentDone)));
        // The type-30 hook gets the gateway name, the result code and the result field of its
        // JSON, and both numbers are the 190 the POS app returned.
        assertEquals("SETEFI:190:190", hookWrote("pay"));
    }

    @Test
    public void aScriptPaysWithStripeUnpaidUnlessTheTestMakesItSucceed() throws Exception {
        question1("", 30, "JSMCache.setGlobalValue('pay', transactionId + ':' + paymentGateway + ':' + resultCode);");
        server.putRow("scripts", "idq", "7", "idd", "1", "idref", "0", "type", "10", "script",
                "JSMPayment.payWithStripe('T-1', 1250, 'EUR'); return 1;");
        // Points the payments service at the sync server, which also keeps the account's cards.
        server.putConfig("goal_paymentsurl", server.baseUrl());
        // One stored card, so the pay button becomes enabled once the list loads.
        server.addCard("ann@example.com", "pm_1", "visa", "4242", 12, 2030);
        syncedDevice(server);
        // Two rounds, unpaid and then paid, each started fresh on the same synced data.
        for (boolean paid : new boolean[] {false, true}) {
            Stripe.setTestPaymentSucceeds(paid);
            List<Activity> screens = StartApp.start(server, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            FrmPaymentStripe form = (FrmPaymentStripe) screens.get(screens.size() - 1);
            FrmMdcApp main = (FrmMdcApp) screens.get(screens.size() - 2);
            // The pay button stays disabled until the card list has loaded.
            await(() -> form.findViewById(R.id.btnPaymentPay).isEnabled());
            form.findViewById(R.id.btnPaymentPay).performClick();
            // Three sleep and idle rounds give the payment request time to finish and its
            // callbacks time to run.
            for (int i = 0; i < 3; i++) {
                Thread.sleep(300);
                idle();
            }
            // the Stripe SDK's confirmation screen answers
            shadowOf(form).callOnActivityResult(50000, Activity.RESULT_OK, null);
            // The form finishes once the confirmation answer arrives, paid or not.
            assertTrue(form.isFinishing());
            shadowOf(main).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
            idle();
            // The hook hears Activity.RESULT_OK, which is -1, when the test switch makes the
            // payment succeed, and RESULT_CANCELED, which is 0, otherwise.
            assertEquals(paid ? "T-1:STRIPE:-1" : "T-1:STRIPE:0", hookWrote("pay"));
            // Shut down before the next round so its start builds a fresh app.
            App.getInstance().shutDown();
        }
    }

    @Test
    public void withoutACardStripePaymentIsRefusedBeforeAnIntentIsAskedFor() throws Exception {
        question1("", 10, "JSMPayment.payWithStripe('T-2', 500, 'EUR'); return 1;");
        server.putConfig("goal_paymentsurl", server.baseUrl());
        syncedDevice(server);
        List<Activity> screens = StartApp.start(server, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        FrmPaymentStripe form = (FrmPaymentStripe) screens.get(screens.size() - 1);
        ListView cards = form.findViewById(R.id.lvPaymentCards);
        // The adapter appears once the card request comes back, and with no card added it is
        // empty.
        await(() -> cards.getAdapter() != null);
        assertEquals(0, cards.getAdapter().getCount());
        assertFalse(form.findViewById(R.id.btnPaymentPay).isEnabled());
        form.findViewById(R.id.btnPaymentPay).performClick();
        idle();
        // The click on the disabled button starts nothing, so the form stays open and no payment
        // intent is requested.
        assertFalse(form.isFinishing());
    }
}
