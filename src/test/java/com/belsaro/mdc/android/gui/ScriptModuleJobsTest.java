/*
 * Runs questionnaire 7 with hooks taken from the synced scripts table, each hook calling one
 * script module, and checks the effect on the screen, in the app database, on the
 * StandInSyncServer, on the shadowed system services, or in the script log returned by log(). A
 * test declares its hooks through survey, which stores the survey, turns the script log on in
 * flag5 of questionnairesext and adds one scripts row per type, idd and script triple. open then
 * syncs the device and launches the app, so every server row has to be in place before open is
 * called. value reads one column of the first row of a query on the app database. tearDown waits
 * out a sync, shuts the app down and closes the server.
 */
package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.idle;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.launch;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.putSurvey;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.syncedDevice;
import static com.belsaro.mdc.android.gui.AccountJobsTest.click;
import static com.belsaro.mdc.android.gui.AccountJobsTest.dialogText;
import static com.belsaro.mdc.android.gui.AccountJobsTest.positive;
import static org.robolectric.Shadows.shadowOf;
import static com.belsaro.mdc.android.gui.AccountJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Vibrator;
import android.util.Base64;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppParam;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.app.AppSyncLiveData;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.script.js.JSMCache;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.materialdialogs.DialogAction;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.devices.ShadowPlayServices;
import stubs.server.StandInSyncServer;
import stubs.webview.ShadowScriptWebView;

/**
 * The script modules as a questionnaire's own script calls them: hooks of the synced scripts table call a
 * module by its JS name; the test reads the effect in the app, the database, the stand-in server or the
 * script's console (the questionnaire's script log, |DBG|).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowScriptWebView.class})
public class ScriptModuleJobsTest {

    private StandInSyncServer server;

    @Before
    public void setUp() throws Exception {
        // Every test uses the same single user and sets up its own survey rows afterwards.
        server = new StandInSyncServer(0).addUser("ann@example.com", "secret");
    }

    @After
    public void tearDown() throws Exception {
        // Waits for a sync to end before the app shuts down and the server closes, so a sync still
        // running cannot refuse the next test's.
        await(() -> !AppSyncProcess.getInstance().isSyncDataRunning()); // a sync left running would refuse the next test's
        App.getInstance().shutDown();
        server.close();
    }

    /** The survey with its script log on, a hook (type, question) per pair of arguments. */
    private void survey(String enterHook, Object... typeIddScript) {
        // putSurvey stores the survey with enterHook as its script. The questionnairesext row for
        // idq 7 then puts |DBG| in flag5, which turns on the log that log() reads.
        putSurvey(server, enterHook);
        server.putRow("questionnairesext", "idq", "7", "img", "", "flag1", "0", "flag2", "0", "flag3", "0", "flag4", "", "flag5", "|TBO:1|DBG|");
        // The varargs come in triples of type, idd and script, stepping by 3; for example (10, 1,
        // "...") stores a type-10 row for question 1 with idref 0. A count not divisible by 3
        // throws ArrayIndexOutOfBoundsException, and a script that is not a String throws
        // ClassCastException.
        for (int i = 0; i < typeIddScript.length; i += 3) {
            server.putRow("scripts", "idq", "7", "idd", String.valueOf(typeIddScript[i + 1]), "idref", "0", "type", String.valueOf(typeIddScript[i]), "script", (String) typeIddScript[i + 2]);
        }
    }

    private FrmMdcApp open() throws Exception {
        // Syncs first so that the launched app already holds the survey and its scripts.
        syncedDevice(server);
        return launch(server);
    }

    /** What the script wrote to its console and the modules reported. */
    private static String log() {
        // The whole accumulated log text. The assertions use contains, so line order and other
        // lines do not matter.
        return AppDataCollectionScript.getInstance().getJslLogMessage();
    }

    private static String value(String sql, String... args) {
        // Returns the first column of the first row as text, or null when there is no row; args
        // fill the ? placeholders.
        try (Cursor c = AppDb.getInstance().getSqliteDb().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void dcSetsValuesExtrasTitleAndTimerAndSaveStoresThem() throws Exception {
        survey("return 1;",
                3, 0, "if (JSMCache.getGlobalValue('saved') == '') JSMCache.setGlobalValue('saved', 'yes');",
                10, 1, "if (JSMCache.getGlobalValue('saved') == 'yes') { JSMCache.setGlobalValue('saved', 'aborted'); JSMDc.abortApplication(false); return 1; }\n"
                        + "var f = JSON.parse(JSMDc.getCurrentForm()); console.log('form ' + f.descr + ' ' + f.isMandatory);\n"
                        + "JSMDc.setCurrentFormValue(JSON.stringify(new JSFormValue('Ann', '')));\n"
                        + "var x = new JSFormValueExtra('k1'); x.val01 = 'v1'; JSMDc.addFormExtraValue(1, JSON.stringify(x));\n"
                        + "JSMDc.addFormExtraMediaValue(1, JSON.stringify(new JSFormValueExtraMedia('/tmp/a.jpg')));\n"
                        + "JSMDc.setCurrentFormTitle('Hello'); JSMDc.setCurrentFormReferenceValue('REF'); JSMDc.addCurrentFormFlag(110);\n"
                        + "JSMDc.setCurrentIcon('iVBOR');\n"
                        + "console.log('got ' + JSON.parse(JSMDc.getCurrentForm()).value.value); JSMDc.startTimer(500);",
                27, 1, "console.log('tick'); JSMDc.stopTimer();");
        // On the first entry 'saved' is still empty, so the question-1 hook runs in full: it sets
        // the value, an extra, a media extra, the title, the reference, flag 110 and the icon,
        // then starts a 500 ms timer whose hook logs 'tick' and stops it.
        FrmMdcApp app = open();
        // "form Your name true" is the descr and isMandatory of question 1 as the script reads
        // them from getCurrentForm.
        assertTrue(log(), log().contains("form Your name true"));
        assertTrue(log(), log().contains("got Ann"));
        assertTrue(log(), log().contains("tick"));
        assertEquals("Hello", ((TextView) app.findViewById(R.id.txtFormText)).getText().toString());
        assertEquals("Ann", ((TextView) app.findViewById(R.id.txtInput)).getText().toString());
        Question q1 = AppDataCollection.getInstance().getRawQuestion(1);
        // Flag 110 added by the script appears in the question's condition as |KC|.
        assertTrue(q1.getCondizione().contains("|KC|"));
        assertEquals("REF||", AppDataCollection.getInstance().getReferenceValueOfLookup(q1));
        // The icon string the script set is stored as the parameter questionnaire_icon with key 7.
        assertEquals("iVBOR", AppParam.getInstance().getParam("questionnaire_icon", "7").getParamvalue());

        // next to the end: save stores what the script set
        for (int i = 0; i < 3; i++) {
            // Three Next clicks, each followed by idle, reach the end, where saving stores the
            // answer and the k1 extra row.
            click(app.findViewById(R.id.btnNext));
            idle();
        }
        assertEquals("Ann", value("SELECT val FROM answers WHERE idq=7 AND idd=1"));
        assertEquals("v1", value("SELECT val01 FROM answersextra WHERE idq=7 AND idd=1 AND keyval='k1'"));

        // the saved message's OK opens it again: the script aborts that one, nothing more is stored
        positive();
        idle();
        // The type-3 hook changed 'saved' from empty to 'yes', and the next entry to question 1
        // set 'aborted' and aborted. Global cache values are kept in paramtable, which is where
        // this one is read.
        assertEquals("aborted", value("SELECT paramvalue FROM paramtable WHERE paramname='saved'"));
        // Only one answers group exists, because the aborted collection stored nothing.
        assertEquals("1", value("SELECT count(*) FROM answersgroups WHERE idq=7"));
    }

    @Test
    public void uiMessagesPanelNavigationColoursAndLogout() throws Exception {
        survey("return 1;",
                10, 1, "JSMUiColor.setPrimaryColor('112233'); JSMUiColor.setAppBarBackgroundColor('445566');\n"
                        + "JSMUi.showFormScriptPanel(200); JSMUi.writeFormScriptPanel('<p>panel</p>');\n"
                        + "JSMUi.showWaitingDialog(true, 'Wait'); JSMUi.hideWaitingDialog();\n"
                        + "JSMUi.showMessageCallback(5, 'Sure?', 'Yes', 'No');",
                15, 1, "console.log('button ' + idRef + ' ' + buttonClick); JSMDc.setCurrentFormValue(JSON.stringify(new JSFormValue('Bob', ''))); JSMUi.refresh(); JSMUi.next();",
                10, 2, "console.log('at 2 ' + fromBack); if (fromBack) JSMUi.logout(); else JSMUi.goToForm(3, false, false);",
                10, 3, "console.log('at 3'); JSMUi.prev();");
        FrmMdcApp app = open();
        // Colour strings without alpha come back opaque: '112233' becomes 0xFF112233.
        assertEquals(0xFF112233, ((ColorDrawable) app.getToolbar().getBackground()).getColor());
        assertEquals(0xFF445566, ((ColorDrawable) app.findViewById(R.id.llAppBarContent).getBackground()).getColor());
        WebView panel = app.findViewById(R.id.wvJSPanel);
        // showFormScriptPanel made the panel visible, and it has loaded wrscript.html.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(shadowOf(panel).getLastLoadedUrl().endsWith("wrscript.html"));

        // the button pressed reaches the script's callback, which goes on: 2, then 3, back to 2, logout
        assertEquals("Sure?", dialogText());
        ((CustomDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // Negative arrives in the callback as button 2, with 5 being the id given to
        // showMessageCallback. The callback sets Bob and goes next: question 2, entered forward,
        // goes to 3; 3 goes back; and question 2, entered from back, logs out.
        idle();
        assertTrue(log(), log().contains("button 5 2"));
        assertEquals("Bob", AppDataCollection.getInstance().getRawQuestion(1).getAnswer().getVal());
        assertTrue(log(), log().contains("at 3"));
        assertTrue(log(), log().contains("at 2 true"));
        // The script's logout starts FrmLogin.
        assertEquals(FrmLogin.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aHookWaitsForTheUsersAnswerAndChecksAndClearsAClosedQuestionsItem() throws Exception {
        survey("return 1;",
                10, 1, "console.log('confirm ' + JSMUi.showMessage('Confermi?', 'Sì', 'No'));",
                100, 2, "JSMUi.selectCheckBoxOrRadioButton('B'); var keep = JSMUi.showMessage('Confermi?', 'Sì', 'No');\n"
                        + "console.log('keep ' + keep); if (keep == 2) JSMUi.unselectCheckBoxOrRadioButton('B');");
        // the enter hook waits until the user answers
        FrmMdcApp app = open();
        // The enter hook is still blocked in showMessage while the dialog shows, and Yes returns 1
        // to it.
        assertEquals("Confermi?", dialogText());
        positive();
        idle();
        assertTrue(log(), log().contains("confirm 1"));

        // the hook of the question shown checks an item, asks again and clears it on No
        ((TextView) app.findViewById(R.id.txtInput)).setText("Ann");
        Thread.sleep(350);
        // Leaving question 1 with an answer shows question 2, whose hook runs on showing.
        click(app.findViewById(R.id.btnNext));
        idle();
        // withText searches the whole window for the Blue box, which
        // selectCheckBoxOrRadioButton('B') checked.
        CheckBox blue = (CheckBox) QuestionnaireJobsTest.withText(app.getWindow().getDecorView(), "Blue");
        assertTrue(blue.isChecked());
        assertEquals("Confermi?", dialogText());
        ((CustomDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // No returns 2, so the hook unselects the item again.
        idle();
        assertTrue(log(), log().contains("keep 2"));
        assertFalse(blue.isChecked());
    }

    @Test
    public void tabGenQueriesEditsImagesAndFetchesASyncedTable() throws Exception {
        // setKey declares tabname and reckey as the key of tabgen on the server. shops gets rows
        // a, b and c, and old gets x.
        server.setKey("tabgen", "tabname", "reckey");
        server.putRow("tabgen", "tabname", "shops", "reckey", "a", "val01", "Shop a");
        server.putRow("tabgen", "tabname", "shops", "reckey", "b", "val01", "Shop b");
        server.putRow("tabgen", "tabname", "shops", "reckey", "c", "val01", "Shop c");
        server.putRow("tabgen", "tabname", "old", "reckey", "x", "val01", "Old x");
        server.setKey("tabgens1", "tabname", "reckey", "rectype");
        // The tabgens1 row for shops/a names pic.png with rectype LIST, served as resource
        // LIST/pic.png, which is the URL that getImage logs.
        server.putRow("tabgens1", "tabname", "shops", "reckey", "a", "rectype", "LIST", "isupdated", "0", "val01", "pic.png");
        server.putResource("LIST/pic.png", new byte[] {1, 2, 3});
        // more.txt is the file that fetchAndStore downloads. After the fetch, table more holds row
        // m with val01 "More m".
        server.putResource("more.txt", "VERSION=2\nT=tabgen\nTF=tabname|?|reckey|?|val01\nRO=1\nV=more|?|m|?|More m\n#!#!--END--!#!#\n".getBytes(StandardCharsets.UTF_8));
        survey("return 1;",
                10, 1, "console.log('records ' + JSON.parse(JSMTg.getTgRecords('shops')).length + ' ' + JSMTg.getRecordCountSimple('shops') + ' '\n"
                        + "  + JSMTg.getRecordCount('shops', 'b', false) + ' ' + JSMTg.getRecordCountWhere('shops', \"val01 <> 'Shop a'\"));\n"
                        + "console.log('one ' + JSON.parse(JSMTg.getTgRecord('shops', 'b')).val01);\n"
                        + "console.log('search ' + JSON.parse(JSMTg.searchSimple('shops', 1, 'Shop c'))[0].key);\n"
                        + "console.log('where ' + JSON.parse(JSMTg.searchWhere('shops', \"val01 <> 'Shop a'\", -1, 10, '', false)).map(function (t) { return t.key; }).join(','));\n"
                        + "var d = new JSTabGen('shops', 'd'); d.val01 = 'Shop d'; console.log('insert ' + JSMTg.insertOrReplace(JSON.stringify(d)));\n"
                        + "var e = new JSTabGen('', 'e'); e.val01 = 'Shop e'; var f = new JSTabGen('', 'f'); f.val01 = 'Shop f';\n"
                        + "console.log('massive ' + JSMTg.massiveInsertOrReplace(JSON.stringify([e, f]), 'shops'));\n"
                        + "console.log('image ' + JSMTg.getImage('shops', 'a', 1, 1));\n"
                        + "console.log('delete ' + JSMTg.deleteRecord('shops', 'a') + ' ' + JSMTg.deleteTg('old'));\n"
                        + "JSMTg.fetchAndStore('" + server.baseUrl() + "/resources/more.txt', 'op1');",
                28, 1, "console.log('fetched ' + operationId + ' ' + result + ' ' + JSMTg.getTgRecord('more', 'm'));");
        open();
        // "records 3 3 1 2": three records in the array, a simple count of 3, a count of 1 for key
        // b, and 2 rows whose val01 is not 'Shop a'.
        assertTrue(log(), log().contains("records 3 3 1 2"));
        assertTrue(log(), log().contains("one Shop b"));
        assertTrue(log(), log().contains("search c"));
        // searchWhere returns c before b, and the test checks that order.
        assertTrue(log(), log().contains("where c,b"));
        // The fetch hook receives operation id op1, result 0 and the stored record m as JSON.
        assertTrue(log(), log().contains("fetched op1 0 {"));
        assertTrue(log(), log().contains("image " + server.baseUrl() + "/resources/LIST/pic.png"));
        assertEquals("Shop d", value("SELECT val01 FROM tabgen WHERE tabname='shops' AND reckey='d'"));
        assertEquals("Shop f", value("SELECT val01 FROM tabgen WHERE tabname='shops' AND reckey='f'"));
        assertEquals("More m", value("SELECT val01 FROM tabgen WHERE tabname='more' AND reckey='m'"));
        // deleteRecord removed a and deleteTg removed all of old; the query below shows the
        // tabgens1 row for a is gone as well.
        assertEquals("0", value("SELECT count(*) FROM tabgen WHERE tabname='old' OR reckey='a'"));
        assertEquals("0", value("SELECT count(*) FROM tabgens1 WHERE s1_reckey='a'"));
    }

    @Test
    public void cacheKeepsGlobalValuesAcrossCollectionsAndConfigCallsReachTheAppAndServer() throws Exception {
        // The server config ipinfo is what getIpInfo hands to the script.
        server.putConfig("ipinfo", "{ip:10.1.2.3}");
        survey("return 1;",
                10, 1, "console.log('global ' + JSMCache.getGlobalValue('g') + ' local ' + JSMCache.getValue('l') + ' user ' + JSMCache.getGlobalValue('user'));\n"
                        + "if (JSMCache.getGlobalValue('g') != '') { JSMConfig.setLang('it'); return 1; }\n"
                        + "JSMCache.setGlobalValue('g', ' abc '); JSMCache.setValue('l', 'v1');\n"
                        + "JSMCache.setGlobalValue('user', JSON.parse(JSMConfig.getLoggedUser()).userName + ' ' + JSMConfig.getIpInfo() + ' ' + JSMCache.getValue('l'));\n"
                        + "JSMConfig.setSyncType(1); JSMConfig.setBarcodeLibrary('zxing');\n"
                        + "JSMConfig.setUserProfile(JSON.stringify(new JSUserUpdate('Ann', 'Lee', '', '{\"team\":\"red\"}')));\n"
                        + "JSMDc.abortApplication(false);");
        // The first entry finds g empty: it sets g to ' abc ', l to 'v1', and user to the user
        // name, the ip info and l, then sets sync type 1, the barcode library and the profile, and
        // aborts.
        FrmMdcApp app = open();
        // the abort opened a new collection: the global values are there, the collection's own are not
        assertTrue(log(), log().contains("global abc local  user ann@example.com {ip:10.1.2.3} v1"));
        assertEquals(1, AppConfig.getInstance().getIntValue("synctype"));
        // The barcode library name is stored upper-cased: 'zxing' becomes 'ZXING'.
        assertEquals("ZXING", AppConfig.getInstance().getStringValue("barcodelibrary"));
        assertTrue(server.profile("ann@example.com").toString().contains("Lee"));
        // The profile's extra JSON is kept locally as the script passed it, and the surname
        // reached the server's profile.
        assertEquals("{\"team\":\"red\"}", AppLogin.getInstance().getUserParams().getProfileExtra());
        // setLang: the language changes, a sync runs and the restart is asked for
        assertEquals("it", AppLang.getInstance().getLang());
        assertEquals(app.getString(R.string.msgConfRestart), dialogText());
    }

    /** A key pair as the script holds it: "pub,priv" in Base64. */
    private static String keys(String algorithm, int bits) throws Exception {
        // getEncoded gives the public key in X.509 form and the private key in PKCS#8 form. Both
        // are Base64 without line breaks and joined by the comma the script splits on.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(bits);
        KeyPair pair = generator.generateKeyPair();
        return Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP) + "," + Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP);
    }

    @Test
    public void securityRoundTripsEachRsaSizeAndVerifiesOnlyTheSignedText() throws Exception {
        StringBuilder script = new StringBuilder("var k, e;\n");
        // One statement per RSA size: encrypt 'card 4242' with that size's function and the public
        // key, decrypt it with the private key, and log the result as "rsa<bits> ...".
        for (int bits : new int[] {512, 1024, 2048, 4096}) {
            script.append("k = '").append(keys("RSA", bits)).append("'.split(','); e = JSMSecurity.getBase64EncryptedString_RSA").append(bits)
                    .append("('card 4242', k[0]); console.log('rsa").append(bits).append(" ' + JSMSecurity.getDecryptedStringFromBase64_RSA(e, k[1]));\n");
        }
        String text = Base64.encodeToString("pay 10".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String changed = Base64.encodeToString("pay 99".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // For RS256 with a 2048-bit RSA key and ES256 with a 256-bit EC key: sign the Base64 of
        // 'pay 10' with the private key, then verify with the public key against the same text
        // (true) and against 'pay 99' (false).
        for (String[] algo : new String[][] {{"RS256", "RSA", "2048"}, {"ES256", "EC", "256"}}) {
            script.append("k = '").append(keys(algo[1], Integer.parseInt(algo[2]))).append("'.split(','); e = JSMSecurity.sign('").append(algo[0]).append("', k[1], '").append(text)
                    .append("'); console.log('").append(algo[0]).append(" ' + JSMSecurity.verify('").append(algo[0]).append("', k[0], e, '").append(text)
                    .append("') + ' ' + JSMSecurity.verify('").append(algo[0]).append("', k[0], e, '").append(changed).append("'));\n");
        }
        survey("return 1;", 10, 1, script.toString());
        open();
        for (int bits : new int[] {512, 1024, 2048, 4096}) {
            assertTrue(log(), log().contains("rsa" + bits + " card 4242"));
        }
        assertTrue(log(), log().contains("RS256 true false"));
        assertTrue(log(), log().contains("ES256 true false"));
    }

    @Test
    public void utilReachesTheServerStartsIntentsAndHandlesFiles() throws Exception {
        server.putResource("hello.txt", "hello".getBytes(StandardCharsets.UTF_8));
        // The server function answers with twice the length of its argument text: '[1,2]' has 5
        // characters, so the reply is {"r":10}.
        server.putFunction("double", args -> "{\"r\":" + args.length() * 2 + "}");
        String url = server.baseUrl();
        survey("return 1;",
                10, 1, "var r = JSON.parse(JSMUtil.httpRequest('GET', '" + url + "/resources/hello.txt', '{}', '', '', '', '', 5000));\n"
                        + "var bad = JSON.parse(JSMUtil.httpRequest('GET', '" + url + "/resources/missing.txt', '{}', '', '', '', '', 5000));\n"
                        + "console.log('http ' + r.responseCode + ' ' + r.responseData + ' ' + bad.responseCode);\n"
                        + "var f = JSON.parse(JSMUtil.callFunction('double', '[1,2]')); console.log('function ' + f.responseCode + ' ' + f.responseData);\n"
                        + "console.log('async ' + JSMUtil.asyncCallFunction('double', '[1]'));\n"
                        + "console.log('uuid ' + JSMUtil.getRandomUUID().length + ' last ' + JSMUtil.getLastSyncDate() + ' ip ' + JSMUtil.getLocalIpV4Address());\n"
                        + "var png = JSMUtil.saveFile('pic.png', JSMCache.getGlobalValue('png')); console.log('resized ' + JSMUtil.resizeImage(png, 10, 10));",
                11, 1, "JSMUtil.makeCall('555'); JSMUtil.vibrate(200); JSMUtil.playTone(1);\n"
                        + "JSMUtil.sendBroadcast(JSON.stringify({intentName: 'com.example.PING', intentExtras: {who: 'script'}, intentFlags: []}));",
                100, 2, "JSMUtil.fireHtmlPanelEvent('ping');",
                203, 2, "console.log('page got ' + row(param) + ' on ' + currentIdd);");
        // Question 2 is stored as a page row with tipo 19. Its questionsext row carries the EJS
        // template, the document-ready script and the row function.
        server.putRow("questions", "idq", "7", "idd", "2", "descrizione", "Page", "tipo", "19", "idri", "0", "qorder", "2", "required", "0");
        // the page renders its template and its own script its row with EJS, the page's asset mdcscript/ejs.min.js;
        // its document-ready script calls a module
        server.setKey("questionsext", "idd", "idq", "type");
        server.putRow("questionsext", "idq", "7", "idd", "2", "type", "0", "data01", "<ul><li><%= 'Item ' + (1 + 1) %></li></ul>", "data02", "",
                "data04", "JSMLog.println('ready ' + document.querySelectorAll('li').length);", "data05", "",
                "data03", "function row(who) { return window.ejs.render('<li><%= who %></li>', {who: who}); }");
        syncedDevice(server);
        // The app is started only to put the 40 by 20 PNG into the global cache between the sync
        // and the launch. The hook saves that PNG as pic.png and resizes it.
        App.getInstance().startup(null);
        Bitmap big = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        big.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Stored under the GLOBAL scope, so the script reads it with getGlobalValue('png').
        JSMCache.setValue(JSMCache.Scope.GLOBAL, "png", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        App.getInstance().shutDown();
        FrmMdcApp app = launch(server);
        assertTrue(log(), log().contains("http 200 hello 404"));
        assertTrue(log(), log().contains("function 0 {\"r\":10}"));
        assertTrue(log(), log().contains("async true"));
        assertTrue(log(), log().contains("uuid 36 last 2"));
        assertTrue(log(), log().contains("resized true"));
        // resizeImage(png, 10, 10) leaves a file in the download folder that is 10 pixels wide.
        assertEquals(10, BitmapFactory.decodeFile(AppResources.getDownloadFolder() + "/pic.png").getWidth());

        // leaving the question: the dial screen, the vibration and the broadcast
        ((TextView) app.findViewById(R.id.txtInput)).setText("Ann");
        click(app.findViewById(R.id.btnNext));
        idle();
        // Leaving question 1 runs its type-11 hook: makeCall starts ACTION_DIAL with tel:555,
        // vibrate lasts 200 ms, and the broadcast is com.example.PING with the extra who=script.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555", dial.getDataString());
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Intent ping = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.example.PING", ping.getAction());
        assertEquals("script", ping.getStringExtra("who"));
        // the next question's HTML page: its template rendered into the body, its document-ready script run,
        // and the event the app script fired got once
        String[] body = new String[1];
        ((WebView) ((ViewGroup) app.findViewById(R.id.llWebViewContent)).getChildAt(0))
                .evaluateJavascript("document.getElementById('MDC_html_content').innerHTML", value -> body[0] = value);
        // evaluateJavascript hands its result to the callback, which the idle runs. The value
        // comes back as a JSON-quoted string, hence contains.
        idle();
        assertTrue(body[0], body[0].contains("<ul><li>Item 2</li></ul>"));
        assertTrue(log(), log().contains("ready 1"));
        // split with limit -1 keeps trailing empty parts, so the part count minus one is the exact
        // number of times the line occurs, and it must be 1.
        assertEquals(log(), 1, log().split("page got <li>ping</li> on 2", -1).length - 1);
    }

    @Test
    public void systemTellsThePlatformAndBluetoothAndWritesAndCopiesFiles() throws Exception {
        String folder = AppResources.getDownloadFolder();
        survey("return 1;",
                10, 1, "console.log('system ' + JSMSystem.getPlatform() + ' ' + JSMSystem.getApiLevel() + ' ' + JSMSystem.getAppVersion() + ' '\n"
                        + "  + JSMSystem.isBluetoothAvailable() + ' ' + JSMSystem.isBluetoothEnabled() + ' kdc ' + JSMSystem.getKDCInfo());\n"
                        + "console.log('files ' + JSMSystem.writeTextFile('" + folder + "/note.txt', 'hello') + ' ' + JSMSystem.copyFile('" + folder + "/note.txt', '" + folder + "/copy.txt')\n"
                        + "  + ' ' + JSMSystem.copyFile('" + folder + "/none.txt', '" + folder + "/copy2.txt'));");
        // Enabling the shadow adapter makes both Bluetooth checks log true.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        open();
        assertTrue(log(), log().contains("system ANDROID 20 " + BuildConfig.VERSION_NAME + " true true kdc {}"));
        // The write and the first copy succeed, and copying a file that does not exist returns
        // false.
        assertTrue(log(), log().contains("files true true false"));
        // The copy holds the text that writeTextFile wrote.
        assertEquals("hello", new String(Files.readAllBytes(Paths.get(folder, "copy.txt")), StandardCharsets.UTF_8));
    }

    @Test
    public void utilReadsBackTheFilesItSavedButNoOtherAppFile() throws Exception {
        // A file in the app's private files folder, outside where saveFile writes. The script's
        // read of it logs an empty string between the brackets.
        String secret = RuntimeEnvironment.getApplication().getFilesDir() + "/secret.txt";
        Files.write(Paths.get(secret), "hi".getBytes(StandardCharsets.UTF_8));
        survey("return 1;",
                10, 1, "console.log('saved ' + JSMUtil.getFileContentBase64(JSMUtil.saveFile('note.txt', 'aGk=')).trim());\n"
                        + "console.log('private [' + JSMUtil.getFileContentBase64('" + secret + "') + ']');");
        open();
        // A file saved by saveFile reads back as the same Base64, trimmed before logging.
        assertTrue(log(), log().contains("saved aGk="));
        assertTrue(log(), log().contains("private []"));
    }

    @Test
    public void externalDbRunsTheScriptsStatementsAndTellsItABadOne() throws Exception {
        String db = AppResources.getDownloadFolder() + "/ext.db";
        survey("return 1;",
                10, 1, "var d = JSMExternalDb.getDbDefinition('" + db + "', false, true); console.log('valid ' + JSON.parse(d).isValid);\n"
                        + "console.log('exec ' + JSMExternalDb.execSQL(d, 'CREATE TABLE t (k TEXT, v TEXT)') + ' ' + JSMExternalDb.execSQL(d, \"INSERT INTO t VALUES ('a', 'one')\"));\n"
                        + "console.log('rows ' + JSMExternalDb.select(d, 'SELECT k, v FROM t'));\n"
                        + "console.log('bad ' + JSMExternalDb.execSQL(d, 'INSERT INTO nowhere VALUES (1)'));");
        // The storage permissions are granted before open, so the database under the download
        // folder can be opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        assertTrue(log(), log().contains("valid true"));
        assertTrue(log(), log().contains("exec true true"));
        assertTrue(log(), log().contains("rows [{\"k\":\"a\",\"v\":\"one\"}]"));
        assertTrue(log(), log().contains("bad false"));
        // The failed statement returns false, and the SQLite error message also reaches the log.
        assertTrue(log(), log().contains("no such table: nowhere"));
    }

    @Test
    public void syncLiveDataLogLevelsAndAnalyticsFromTheScript() throws Exception {
        // applocallogspecs sets log level 2 for questionnaire 7. Plain lines and level-1 lines are
        // logged; the level-3 line is not.
        server.putConfig("applocallogspecs", "[{\"idq\":7,\"loglevel\":2}]");
        server.setKey("tabgen", "tabname", "reckey");
        survey("return 1;",
                10, 1, "JSMLog.println('plain line'); JSMLog.println(1, 'level one'); JSMLog.println(3, 'level three');\n"
                        + "JSMAnalytics.gaLogEvent('opened', '{\"who\":\"ann\"}'); JSMAnalytics.gaSetUserId('ann'); JSMAnalytics.gaSetUserProperty('team', 'red');\n"
                        + "JSMAnalytics.gaSetCurrentScreen('survey'); JSMAnalytics.fbLogEvent('opened'); console.log('analytics done');\n"
                        + "JSMSync.startLiveData(300);",
                11, 1, "JSMSync.stopLiveData();");
        FrmMdcApp app = open();
        assertTrue(log(), log().contains("plain line"));
        assertTrue(log(), log().contains("level one"));
        assertFalse(log(), log().contains("level three"));
        // Every analytics call ran without an EXCEPTION entry in the log.
        assertTrue(log(), log().contains("analytics done") && !log().contains("EXCEPTION"));

        // live data: a row the server gets now reaches the app, until the script stops it
        server.putRow("tabgen", "tabname", "shops", "reckey", "a", "val01", "Shop a");
        // Live data, started with 300, brings a row put on the server after open into the app's
        // tabgen.
        await(() -> "Shop a".equals(value("SELECT val01 FROM tabgen WHERE reckey='a'")));
        ((TextView) app.findViewById(R.id.txtInput)).setText("Ann");
        click(app.findViewById(R.id.btnNext));
        idle();
        // Leaving question 1 runs its type-11 hook, which stopped live data.
        assertFalse(AppSyncLiveData.getInstance().isRunning());
    }

    @Test
    public void aConsoleErrorTheScriptLogsIsNoFailureOfItsHook() throws Exception {
        survey("return 1;",
                10, 1, "console.error('just a note'); console.log('entered');");
        open();
        assertTrue(log(), log().contains("entered"));
        // Text passed to console.error does not appear in the latest dialog's content.
        assertFalse(dialogText(), dialogText().contains("just a note"));
    }

    @Test
    public void intentSendsABroadcastAndHandsTheReceiversReplyToTheScript() throws Exception {
        survey("return 1;",
                10, 1, "console.log('sent ' + JSMIntent.sendBroadcast('com.example.ASK', JSON.stringify([new JSIntentExtra('q', 'hi')]), 'com.example.REPLY', 7, 5000));",
                6, 0, "console.log('reply ' + filterAction + ' ' + jsonListOfJSIntentExtra + ' ' + idRef + ' ' + reachedTimeout);");
        // another app's receiver: answers the question it is asked
        Context context = RuntimeEnvironment.getApplication();
        // A receiver of another package with an ASK filter is declared in the package manager, and
        // the dynamically registered receiver answers each ASK with a REPLY whose extra a is q
        // plus " back".
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Answer");
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(other);
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(other, new IntentFilter("com.example.ASK"));
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                c.sendBroadcast(new Intent("com.example.REPLY").putExtra("a", intent.getStringExtra("q") + " back"));
            }
        }, new IntentFilter("com.example.ASK"));
        open();
        // sendBroadcast returns 0. The type-6 hook then gets the reply action, its extras as JSON,
        // idRef 7 and reachedTimeout false.
        assertTrue(log(), log().contains("sent 0"));
        assertTrue(log(), log().contains("reply com.example.REPLY [{\"name\":\"a\",\"value\":\"hi back\"}] 7 false"));
    }
}
