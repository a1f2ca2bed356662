/*
 * Runs the questionnaire flows end to end under Robolectric. Each test seeds tables on a
 * StandInSyncServer, and syncedDevice logs in and syncs them into the local database. The app is
 * then shut down and started from the launcher through launch or openSurveyFromTheList. Screens
 * are driven by clicks followed by idle, which runs the main looper, the script calls and
 * StartApp.settle, so hooks have acted before each assertion. The tests share the App,
 * AppDataCollection and AppDb singletons, plus the server and list fields. tearDown waits for any
 * sync to end and shuts the app down before the next test.
 */
package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.gui.AccountJobsTest.await;
import static com.belsaro.mdc.android.gui.AccountJobsTest.awaitClickGuard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.materialdialogs.DialogAction;
import com.belsaro.mdc.android.StartApp;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppCache;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDateTimeFormat;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppStatus;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.callback.syncprocess.LoginCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.SyncDataCallback;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.model.QuestionnairesGroups;
import com.belsaro.mdc.android.sync.model.Login;
import com.belsaro.mdc.android.sync.model.LoginExtraData;
import com.belsaro.mupdf.MuPDFReaderView;
import com.google.android.material.navigation.NavigationView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import stubs.devices.ShadowPlayServices;
import stubs.server.StandInSyncServer;
import stubs.webview.ShadowScriptWebView;

/**
 * The questionnaire jobs, from the launcher, on a questionnaire synced from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowScriptWebView.class})
public class QuestionnaireJobsTest {

    // A new one is made by setUp for every test and closed by tearDown, so rows put by one test
    // never reach another.
    private StandInSyncServer server;
    // Set only by openSurveyFromTheList. tileMenu and the callActivityOnResume calls read it, so
    // they need that method to have run first in the same test.
    private FrmDataCollectionChoice list;

    @Before
    public void setUp() throws Exception {
        // The single account of every test; syncedDevice logs in with exactly these credentials,
        // so both places must change together.
        server = new StandInSyncServer(0).addUser("ann@example.com", "secret");
    }

    @After
    public void tearDown() throws Exception {
        await(() -> !AppSyncProcess.getInstance().isSyncDataRunning()); // a sync left running would refuse the next test's
        App.getInstance().shutDown();
        server.close();
    }

    /** Questionnaire 7: a text, a closed-choice and a grid question, and its enter hook. */
    static void putSurvey(StandInSyncServer server, String enterHook) {
        // Adds questionnaire 7 and fills the related tables. Other tests add rows to the same
        // tables and rely on the keys declared here, so putSurvey must run before them.
        server.putQuestionnaire(7, "Survey");
        // Each table's key columns are declared with setKey before its first putRow.
        server.setKey("questionnairesext", "idq");
        server.putRow("questionnairesext", "idq", "7", "img", "", "flag1", "0", "flag2", "0", "flag3", "0", "flag4", "", "flag5", "|TBO:1|");
        server.setKey("questions", "idq", "idd");
        // The only required question; this is why pressing Next on an empty first question keeps
        // it and shows the required-answer message.
        server.putRow("questions", "idq", "7", "idd", "1", "descrizione", "Your name", "tipo", "3", "idri", "0", "qorder", "1", "required", "1");
        // Questions 2 and 3 both point at answer list 5, whose Red and Blue items are the rows put
        // below.
        server.putRow("questions", "idq", "7", "idd", "2", "descrizione", "Colour", "tipo", "1", "idri", "5", "qorder", "2", "required", "0");
        server.putRow("questions", "idq", "7", "idd", "3", "descrizione", "Ratings", "tipo", "9", "idri", "5", "qorder", "3", "required", "0");
        server.setKey("answersitems", "idri", "idi");
        server.putRow("answersitems", "idri", "5", "idi", "1", "itemorder", "1", "varreturn", "R", "descrizione", "Red");
        server.putRow("answersitems", "idri", "5", "idi", "2", "itemorder", "2", "varreturn", "B", "descrizione", "Blue");
        // The key spans four columns so one question can hold several scripts that differ only in
        // idref or type, as question 1 does in the later tests.
        server.setKey("scripts", "idd", "idq", "idref", "type");
        // Put on idd 0, so it belongs to the questionnaire rather than to one of its questions;
        // its text is the enterHook each test passes in.
        server.putRow("scripts", "idq", "7", "idd", "0", "idref", "0", "type", "2", "script", enterHook);
    }

    /** An activated device whose user logged in with "remember me" and synced; the intro was seen. */
    static void syncedDevice(StandInSyncServer server) throws Exception {
        // Starts the app with no screen so that login and sync can write the local database
        // directly.
        App.getInstance().startup(null);
        AppLogin.getInstance().setConnectionParams(server.baseUrl(), "");
        AppLogin.getInstance().setActivated(AppLogin.ActivationType.TOKEN, "token");
        // One flag serves both asynchronous steps; it is reset after login so that the second
        // await cannot pass on the first success.
        AtomicBoolean done = new AtomicBoolean();
        AppSyncProcess.getInstance().login("ann@example.com", "secret", AppLogin.LoginMethod.B2B, true, new LoginCallback() {
            @Override public void onSuccess(Login login) { done.set(true); }
            @Override public void onFailure(String status, String error, LoginExtraData extraData) { }
        });
        // Blocks until login's onSuccess has set the flag, because the sync below needs a
        // logged-in user.
        await(done::get);
        done.set(false);
        AppSyncProcess.getInstance().syncDataGetDataOnly(new SyncDataCallback() {
            @Override public void onSuccess(boolean t, boolean a, int g, int f, DataChanged d) { done.set(true); }
            @Override public void onFailure() { }
        });
        await(done::get);
        // With the intro marked as seen, the launcher goes straight to the main screens the tests
        // expect.
        AppConfig.getInstance().setValue("hideintro", true);
        // Shutting down here makes every later start read only what login and sync stored.
        App.getInstance().shutDown();
    }

    /** Starts from the launcher (the main screen opens the first app bar questionnaire) and idles. */
    static FrmMdcApp launch(StandInSyncServer server) throws Exception {
        // StartApp.start returns the screens it opened in order; the last one is taken as the main
        // screen.
        List<Activity> screens = StartApp.start(server, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Idles before returning so the enter hook and first question are already shown; the cast
        // fails if the last screen is not an FrmMdcApp.
        idle();
        return (FrmMdcApp) screens.get(screens.size() - 1);
    }

    /** Lets the posted work, the script calls and their replies run. */
    static void idle() throws InterruptedException {
        // Ten rounds each advance the main looper 300 ms, for 3 s of simulated time. The 20 ms of
        // real sleep lets background threads reply, and settle then runs what they posted. A
        // single round would leave work that a reply posts in turn.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(20);
            StartApp.settle();
        }
    }

    /** Taps a tile of a list of FrmDataCollectionChoice and starts the FrmMdcApp it asks for. */
    static FrmMdcApp openFromList(Activity choice, GridView list, int position) throws Exception {
        // Called before every tap on a list in these tests, as at the group taps below.
        awaitClickGuard();
        list.performItemClick(null, position, 0);
        idle();
        // Robolectric only records the intent of a started screen, so the FrmMdcApp is built by
        // hand from that intent and taken through setup.
        Intent next = shadowOf(choice).getNextStartedActivity();
        FrmMdcApp app = Robolectric.buildActivity(FrmMdcApp.class, next).setup().get();
        idle();
        return app;
    }

    @Test
    public void tilesOpenTheFirstQuestionAfterTheEnterHookAndAHookReturning0ClosesIt() throws Exception {
        // Survey's enter hook returns 1 and so opens; questionnaire 8's hook below returns 0,
        // which the last part of this test expects to close its screen.
        putSurvey(server, "console.log('entered'); return 1;");
        server.putQuestionnaire(8, "Closed");
        // Reuses the table keys set by putSurvey, which is why putSurvey runs first.
        server.putRow("questionnairesext", "idq", "8", "img", "", "flag1", "0", "flag2", "0", "flag3", "0", "flag4", "", "flag5", "|TBO:2|");
        server.putRow("questions", "idq", "8", "idd", "1", "descrizione", "Second app", "tipo", "3", "idri", "0", "qorder", "1", "required", "0");
        server.putRow("scripts", "idq", "8", "idd", "0", "idref", "0", "type", "2", "script", "return 0;");
        syncedDevice(server);

        // the app bar: the first app opens at start, a tile opens another
        FrmMdcApp main = launch(server);
        // Survey is the first app bar questionnaire, so launching shows its first question with
        // the text input visible.
        assertEquals("Your name", ((TextView) main.findViewById(R.id.txtFormText)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtInput).getVisibility());
        ((LinearLayout) main.findViewById(R.id.llAppBarContent)).getChildAt(1).findViewById(R.id.llBtnAppClick).performClick();
        idle();
        assertEquals(8, AppDataCollection.getInstance().getCurrentQuestionnaire().getIdq());
        // Finishing and shutting down lets the config change below start from a fresh startup.
        main.finish();
        App.getInstance().shutDown();

        // the main list without the app bar: a group's tile, then a questionnaire's
        App.getInstance().startup(null);
        AppConfig.getInstance().setValue("guicustomenableappbar", false);
        // A group holding questionnaires 7 and 8, so the main list shows the group's tile at
        // position 0.
        AppDb.getInstance().getDAOFactory().getDAOQuestionnairesGroups().insertRecord(new QuestionnairesGroups("Group", "", "", "7;8", "", 0, 0, 0, 1), false);
        App.getInstance().shutDown();
        // With the app bar off, the launcher now lands on FrmDataCollectionChoice instead of
        // FrmMdcApp.
        FrmDataCollectionChoice choice = (FrmDataCollectionChoice) StartApp.startFromLauncher(server);
        awaitClickGuard();
        ((GridView) choice.findViewById(R.id.questionnairesAndGroupsMainList)).performItemClick(null, 0, 0);
        // the group's list is in the order of the names: Closed (8), Survey (7)
        FrmMdcApp survey = openFromList(choice, choice.findViewById(R.id.questionnairesSubList), 1);
        assertEquals("Your name", ((TextView) survey.findViewById(R.id.txtFormText)).getText().toString());
        // Starts again from the launcher so the second pass taps a new list rather than one that
        // already started a screen.
        App.getInstance().shutDown();
        choice = (FrmDataCollectionChoice) StartApp.startFromLauncher(server);
        awaitClickGuard();
        ((GridView) choice.findViewById(R.id.questionnairesAndGroupsMainList)).performItemClick(null, 0, 0);
        FrmMdcApp closed = openFromList(choice, choice.findViewById(R.id.questionnairesSubList), 0);
        // Closed's enter hook returns 0, so its screen is already finishing right after setup.
        assertTrue(closed.isFinishing());
    }

    @Test
    public void aUserWithNoQuestionnaireGetsAFreeMainScreenWhoseSyncBringsTheQuestionnaireToTheAppBar() throws Exception {
        // The sync brings no questionnaire, so the main screen must open with no dialog showing
        // and no busy state.
        syncedDevice(server); // the account holds no questionnaire yet
        FrmMdcApp main = launch(server);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertFalse(AppStatus.isBusy("test"));
        // a logged-in user's menu offers Log out, not Log in
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.navMenuUserLogout).isVisible());
        assertFalse(menu.findItem(R.id.navMenuUserLogin).isVisible());

        // The questionnaire exists only after the first sync, so only the menu's sync below can
        // bring it to the device.
        putSurvey(server, "return 1;");
        menu.performIdentifierAction(R.id.navMenuSync, 0);
        // the questionnaire gets its app bar button and opens
        LinearLayout appBar = main.findViewById(R.id.llAppBarContent);
        // Polled because the sync runs off the main thread; the app bar must gain exactly one
        // button and open its first question.
        await(() -> appBar.getChildCount() == 1 && "Your name".equals(shown(main)));
    }

    // Reads the question title, which the tests use to tell which question is on screen.
    private static String shown(Activity screen) {
        return ((TextView) screen.findViewById(R.id.txtFormText)).getText().toString();
    }

    /** Presses a button the way a user does, then lets the posted moves and script calls run. */
    private static void press(View button) throws InterruptedException {
        // The same 350 ms real pause comes before every direct click and menu click in these
        // tests.
        Thread.sleep(350);
        button.performClick();
        idle();
    }

    @Test
    public void nextBackAndTheHooksMoveThroughTheQuestionsAndAFormAsADialogReturnsItsAnswer() throws Exception {
        putSurvey(server, "return 1;");
        // Question 4 is the one that question 3's enter hook shows as a dialog.
        server.putRow("questions", "idq", "7", "idd", "4", "descrizione", "Nickname", "tipo", "3", "idri", "0", "qorder", "4", "required", "0", "condizione", "|SF|");
        server.putRow("questions", "idq", "7", "idd", "5", "descrizione", "Notes", "tipo", "3", "idri", "0", "qorder", "5", "required", "0");
        // q1's exit hook jumps to q3 for Bob; q3 opens q4 as a dialog, whose answer picks the next question; q5 aborts
        server.putRow("scripts", "idq", "7", "idd", "1", "idref", "0", "type", "11", "script",
                "if (JSON.parse(JSMDc.getForm(1)).value.value == 'Bob') { JSMUi.goToForm(3, true, false); return 0; }");
        // The fromBack guard keeps the dialog from opening again when the user comes back onto
        // question 3.
        server.putRow("scripts", "idq", "7", "idd", "3", "idref", "0", "type", "10", "script",
                "if (!fromBack) JSMUi.showSingleFormAsDialog(4, 'OK', 'Cancel');");
        // Picks the next question from the dialog's answer: 'Bobby' gives 5, which shows Notes,
        // and anything else gives 0.
        server.putRow("scripts", "idq", "7", "idd", "3", "idref", "0", "type", "19", "script",
                "return JSON.parse(JSMDc.getForm(singleFormIdd)).value.value == 'Bobby' ? 5 : 0;");
        // Only a forward move off question 5 aborts, because the hook checks back first.
        server.putRow("scripts", "idq", "7", "idd", "5", "idref", "0", "type", "11", "script",
                "if (!back) { JSMDc.abortApplication(false); return 0; }");
        syncedDevice(server);
        FrmMdcApp main = launch(server);
        TextView input = main.findViewById(R.id.txtInput);

        // a mandatory question left empty stays, with its message
        press(main.findViewById(R.id.btnNext));
        // The empty required question stays on screen and a dialog carries the message, which
        // positive() then closes.
        assertEquals("Your name", shown(main));
        assertEquals(main.getString(R.string.msgFrmQuestionAnswerRequired), AccountJobsTest.dialogText());
        AccountJobsTest.positive();

        // next stores the answer and shows the next question; back shows it again
        input.setText("Ann");
        press(main.findViewById(R.id.btnNext));
        assertEquals("Colour", shown(main));
        // Next writes the typed text into AppDataCollection's question 1 before moving on.
        assertEquals("Ann", AppDataCollection.getInstance().getQuestion(1).getAnswer().getVal());
        press(main.findViewById(R.id.btnPrev));
        assertEquals("Your name", shown(main));
        assertEquals("Ann", ((TextView) main.findViewById(R.id.txtInput)).getText().toString());

        // the exit hook jumps over q2; q3's enter hook shows q4 as a dialog
        ((TextView) main.findViewById(R.id.txtInput)).setText("Bob");
        press(main.findViewById(R.id.btnNext));
        assertEquals("Ratings", shown(main));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.txtInput)).setText("Bobby");
        Thread.sleep(350);
        AccountJobsTest.positive();
        idle();
        assertEquals("Notes", shown(main));

        // q5's exit hook aborts: nothing is stored and the app starts over
        press(main.findViewById(R.id.btnNext));
        // The abort leaves the first question shown with an empty input and no row in the answers
        // table.
        assertEquals("Your name", shown(main));
        assertEquals("", ((TextView) main.findViewById(R.id.txtInput)).getText().toString());
        assertEquals(0, AppDb.getInstance().getSqliteDb().rawQuery("select * from answers", null).getCount());
    }

    @Test
    public void aJumpTakenAfterGoingBackLeavesTheQuestionsOfTheEarlierPathUnvisualized() throws Exception {
        putSurvey(server, "return 1;");
        server.putRow("questions", "idq", "7", "idd", "4", "descrizione", "Nickname", "tipo", "3", "idri", "0", "qorder", "4", "required", "0");
        server.putRow("scripts", "idq", "7", "idd", "1", "idref", "0", "type", "11", "script",
                "if (JSON.parse(JSMDc.getForm(1)).value.value == 'Bob') { JSMUi.goToForm(4, true, false); return 0; }");
        syncedDevice(server);
        FrmMdcApp main = launch(server);
        ((TextView) main.findViewById(R.id.txtInput)).setText("Ann");
        // 'Ann' does not trigger the jump, so three presses walk through questions 2, 3 and 4 in
        // turn.
        for (int i = 0; i < 3; i++) {
            press(main.findViewById(R.id.btnNext));
        }
        assertEquals("Nickname", shown(main));
        // Three presses of back return through 3 and 2 to question 1.
        for (int i = 0; i < 3; i++) {
            press(main.findViewById(R.id.btnPrev));
        }
        assertEquals("Your name", shown(main));

        // Bob jumps from q1 to q4: q2 and q3, seen on the earlier path, are not on this one
        ((TextView) main.findViewById(R.id.txtInput)).setText("Bob");
        press(main.findViewById(R.id.btnNext));
        assertEquals("Nickname", shown(main));
        // The visualized list holds only the questions on the current path, in order, so the
        // earlier visits to 2 and 3 are dropped.
        assertEquals(Arrays.asList(1, 4), AppDataCollection.getInstance().getVisualizedQuestion().stream()
                .map(q -> q.getIdd()).collect(Collectors.toList()));
    }

    @Test
    public void answeringNoToTheSaveConfirmationLetsTheUserGoOn() throws Exception {
        putSurvey(server, "return 1;");
        // q2 is a condition that always ends the questionnaire with a save
        server.putRow("questions", "idq", "7", "idd", "2", "descrizione", "End", "tipo", "50", "idri", "0", "qorder", "2", "required", "0",
                "condizioneval", "", "condizione", "ALWAYS", "azione", "ENDQOK", "azionep1", "");
        // With this config, ending with a save first asks for confirmation, which is the dialog
        // checked below.
        server.putConfig("requestsaveinterviewconfirm", "1");
        syncedDevice(server);
        FrmMdcApp main = launch(server);
        ((TextView) main.findViewById(R.id.txtInput)).setText("Ann");
        press(main.findViewById(R.id.btnNext));
        assertEquals(main.getString(R.string.msqFrmQuestionConfirmDataCollection), AccountJobsTest.dialogText());
        ((CustomDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        assertFalse(AppStatus.isBusy("test"));
        // Kept so the next press can be shown to open a new dialog, proving the flow is not stuck
        // after "no".
        Dialog first = ShadowDialog.getLatestDialog();
        press(main.findViewById(R.id.btnNext));
        assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aQuestionsActionShowsInTheToolbarRunsItsScriptThatMovesAndAScriptHidesIt() throws Exception {
        putSurvey(server, "return 1;");
        server.setKey("questionsactions", "idq", "idd", "ida");
        // The action's ida 3 becomes the options menu item id 3 looked up below.
        server.putRow("questionsactions", "idq", "7", "idd", "1", "ida", "3", "descrizione", "Copy address");
        // the action's script jumps over q2; back on q1, its enter hook hides the action once it ran
        server.putRow("scripts", "idq", "7", "idd", "1", "idref", "3", "type", "101", "script",
                "JSMCache.setGlobalValue('copied', 'yes'); return 3;");
        // Question 1's enter hook hides action 3 only after the action's script has set the global
        // value.
        server.putRow("scripts", "idq", "7", "idd", "1", "idref", "0", "type", "10", "script",
                "if (JSMCache.getGlobalValue('copied') == 'yes') JSMUi.updateCurrentFormAction(3, true, '', '');");
        syncedDevice(server);
        FrmMdcApp main = launch(server);
        // The menu is built after the hooks run, so the test waits until item 3 exists.
        await(() -> shadowOf(main).getOptionsMenu().findItem(3) != null);
        assertEquals("Copy address", shadowOf(main).getOptionsMenu().findItem(3).getTitle().toString());

        ((TextView) main.findViewById(R.id.txtInput)).setText("Ann");
        Thread.sleep(350);
        shadowOf(main).clickMenuItem(3);
        await(() -> "Ratings".equals(shown(main)));
        press(main.findViewById(R.id.btnPrev));
        await(() -> "Your name".equals(shown(main)));
        idle();
        // On returning to question 1 the enter hook ran with 'copied' set, so item 3 is gone.
        assertNull(shadowOf(main).getOptionsMenu().findItem(3));
    }

    @Test
    public void theScriptPanelsLinkRunsItsHookAnActionRetitlesAndColoursTheToolbarAndTheEnterHooksHeaderShows() throws Exception {
        putSurvey(server, "return 1;");
        server.setKey("questionsactions", "idq", "idd", "ida");
        server.putRow("questionsactions", "idq", "7", "idd", "1", "ida", "3", "descrizione", "Rename");
        // q1's enter hook sets a header and writes a link in the script panel, whose hook colours the toolbar
        server.putRow("scripts", "idq", "7", "idd", "1", "idref", "0", "type", "10", "script",
                "JSMUi.setCurrentFormHeaderImageSVG('<svg xmlns=\"http://www.w3.org/2000/svg\"/>', '#336699');"
                + " JSMUi.showFormScriptPanel(60); JSMUi.writeFormScriptPanel('<a href=\"mdc:green\">Green</a>');");
        // This hook receives the tapped link as href and acts only for mdc:green.
        server.putRow("scripts", "idq", "7", "idd", "1", "idref", "0", "type", "23", "script",
                "if (href == 'mdc:green') JSMUiColor.setToolbarForegroundColor('00AA00');");
        // the action renames the question and colours itself
        server.putRow("scripts", "idq", "7", "idd", "1", "idref", "3", "type", "101", "script",
                "JSMDc.setCurrentFormTitle('Your full name'); JSMUi.updateCurrentFormAction(3, false, '', 'CC0000');");
        syncedDevice(server);
        FrmMdcApp main = launch(server);
        assertEquals("Your name", shown(main));
        ViewGroup header = main.findViewById(R.id.llHeaderQuestionContainer);
        assertEquals(View.VISIBLE, header.getVisibility());
        // The header is shown, and its first child is the WebView holding the SVG.
        assertTrue(header.getChildAt(0) instanceof WebView);

        // the panel's link, tapped, goes to the hook (the page stays): the toolbar's icons take its colour
        WebView panel = main.findViewById(R.id.wvJSPanel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A true result means the WebView does not load the link; the hook handles it instead.
        assertTrue(shadowOf(panel).getWebViewClient().shouldOverrideUrlLoading(panel, "mdc:green"));
        idle();
        // The six-digit '00AA00' is applied with full alpha, giving 0xFF00AA00 on both the
        // navigation and overflow icons.
        assertEquals(new PorterDuffColorFilter(0xFF00AA00, PorterDuff.Mode.SRC_ATOP),
                ((DrawerArrowDrawable) main.getToolbar().getNavigationIcon()).getPaint().getColorFilter());
        assertEquals(new PorterDuffColorFilter(0xFF00AA00, PorterDuff.Mode.SRC_ATOP), main.getToolbar().getOverflowIcon().getColorFilter());

        // the action: the new title on screen, the action in its colour
        Thread.sleep(350);
        shadowOf(main).clickMenuItem(3);
        await(() -> "Your full name".equals(shown(main)));
        idle();
        // The coloured action title is a Spanned; 'CC0000' turns into a ForegroundColorSpan of
        // 0xFFCC0000.
        Spanned action = (Spanned) main.getToolbar().getMenu().findItem(3).getTitle();
        assertEquals("Rename", action.toString());
        assertEquals(0xFFCC0000, action.getSpans(0, action.length(), ForegroundColorSpan.class)[0].getForegroundColor());

        // the next question starts without the header
        ((TextView) main.findViewById(R.id.txtInput)).setText("Ann");
        press(main.findViewById(R.id.btnNext));
        assertEquals("Colour", shown(main));
        // The header belongs only to question 1, so moving to question 2 hides it.
        assertEquals(View.GONE, header.getVisibility());
    }

    // Returns the first column of the first row as a string, or null when there is no row; for
    // count(*) it gives "0" or "1". The try-with-resources closes the cursor.
    private static String value(String sql, String... args) {
        try (Cursor c = AppDb.getInstance().getSqliteDb().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The main list without the app bar (config synctype as given), from the launcher: questionnaire 7's tile opened. */
    private FrmMdcApp openSurveyFromTheList(int syncType) throws Exception {
        // The settings are written inside a startup and shutDown pair so that the launcher start
        // below reads them.
        App.getInstance().startup(null);
        AppConfig.getInstance().setValue("guicustomenableappbar", false);
        AppConfig.getInstance().setValue("synctype", syncType);
        App.getInstance().shutDown();
        list = (FrmDataCollectionChoice) StartApp.startFromLauncher(server);
        // Tile 0 is questionnaire 7, the only questionnaire these tests sync.
        return openFromList(list, list.findViewById(R.id.questionnairesAndGroupsMainList), 0);
    }

    /** Picks a file of the device's storage with the panel's button and the file chooser. */
    private static void chooseFile(FrmMdcApp app, String name) throws Exception {
        // The file is written at the root of external storage so the chooser lists it by this
        // name.
        Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), "typed notes".getBytes());
        press(app.findViewById(R.id.btnChooseFile));
        View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The list is found as the parent of the view showing the name; it throws if the chooser
        // does not show the name.
        ListView files = (ListView) withText(chooser, name).getParent();
        // Compares the adapter's items with the name and clicks each matching position.
        for (int i = 0; i < files.getCount(); i++) {
            if (name.equals(files.getItemAtPosition(i))) {
                files.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    @Test
    public void theLastQuestionsSaveStoresTheAnswersRunsTheExitHookClosesAndSendsThem() throws Exception {
        putSurvey(server, "return 1;");
        server.putRow("questions", "idq", "7", "idd", "4", "descrizione", "File", "tipo", "17", "idri", "0", "qorder", "4", "required", "0");
        // The idd 0 script of this type writes 'checked' as question 3's answer; the test later
        // finds it stored with the other answers.
        server.putRow("scripts", "idq", "7", "idd", "0", "idref", "0", "type", "3", "script",
                "JSMDc.setFormValue(3, JSON.stringify({value: 'checked', dttime: ''}));");
        syncedDevice(server);
        FrmMdcApp app = openSurveyFromTheList(1);
        ((TextView) app.findViewById(R.id.txtInput)).setText("Ann");
        // Three presses move from question 1 to question 4, File.
        press(app.findViewById(R.id.btnNext));
        press(app.findViewById(R.id.btnNext));
        press(app.findViewById(R.id.btnNext));
        assertEquals("File", shown(app));
        chooseFile(app, "notes.txt");
        // Next on the last question saves, runs the hook and finishes the screen.
        press(app.findViewById(R.id.btnNext));
        assertTrue(app.isFinishing());

        // stored: the group and its answers, modified; the exit hook's answer with them; the file as a file to send
        String idgr = value("select idgr from answersgroups where idq = 7 and modified = 1");
        assertEquals("Ann", value("select val from answers where idgr = ? and idd = 1 and modified = 1", idgr));
        assertEquals("checked", value("select val from answers where idgr = ? and idd = 3", idgr));
        // The stored value is the file's name on the device, which the server is later checked
        // for.
        String file = value("select val01 from answersext where idgr = ? and idd = 4", idgr);
        assertEquals(1, AppCache.getCacheFileToSendInstance().count(7));

        // synctype 1: back on the list the answers and the file go to the server
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        await(() -> server.receivedFile(file) != null);
        assertTrue(server.received("answers").stream().anyMatch(r -> "Ann".equals(r.get("val"))));
        assertTrue(server.received("answersgroups").stream().anyMatch(r -> idgr.equals(r.get("idgr"))));
    }

    /** Taps the card button of the list's first tile and the item of its menu. */
    private void tileMenu(int item) throws InterruptedException {
        GridView tiles = list.findViewById(R.id.questionnairesAndGroupsMainList);
        // Calls the adapter's getView with no recycled view, so the card button belongs to a new
        // tile view rather than the one on screen.
        View card = tiles.getAdapter().getView(0, null, tiles).findViewById(R.id.btnCard);
        assertEquals(View.VISIBLE, card.getVisibility());
        press(card);
        ((MenuBuilder) ShadowPopupMenu.getLatestPopupMenu().getMenu()).performItemAction(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(item), 0);
        idle();
    }

    @Test
    public void aDraftSavedFromTheMenuReopensFromTheTileWithItsAnswersAndIsGoneWhenFinished() throws Exception {
        putSurvey(server, "return 1;");
        // Puts questionnaire 7's extension row again with a longer flag5, on which this test's
        // draft menu relies.
        server.putRow("questionnairesext", "idq", "7", "img", "", "flag1", "0", "flag2", "0", "flag3", "0", "flag4", "", "flag5", "|TBO:1|DF|");
        syncedDevice(server);
        FrmMdcApp app = openSurveyFromTheList(0);
        ((TextView) app.findViewById(R.id.txtInput)).setText("Ann");
        press(app.findViewById(R.id.btnNext));
        assertEquals("Colour", shown(app));
        Menu menu = shadowOf(app).getOptionsMenu();
        // The drafts item is found by its title because its id is not known to the test.
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(R.string.lbldrafts).equals(menu.getItem(i).getTitle().toString())) {
                shadowOf(app).clickMenuItem(menu.getItem(i).getItemId());
            }
        }
        idle();
        assertTrue(app.isFinishing());
        // Finishing from the drafts menu leaves exactly one draft row for questionnaire 7.
        assertEquals("1", value("select count(*) from questionnairesdrafts where idq = 7"));

        // the tile's drafts picker reopens it on the question where it was left, with the answer typed before
        while (shadowOf(list).getNextStartedActivity() != null) { }
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        tileMenu(0);
        // The drafts picker is a dialog of the shared library, whose list has the library's own
        // id.
        ListView drafts = ShadowDialog.getLatestDialog().findViewById(com.belsaro.android.lib.R.id.lib_dlg_list);
        drafts.performItemClick(drafts.getAdapter().getView(0, null, drafts), 0, 0);
        AccountJobsTest.positive();
        idle();
        FrmMdcApp draft = Robolectric.buildActivity(FrmMdcApp.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        // The draft reopens on the question where it was left.
        assertEquals("Colour", shown(draft));
        press(draft.findViewById(R.id.btnPrev));
        assertEquals("Ann", ((TextView) draft.findViewById(R.id.txtInput)).getText().toString());
        // After going back to question 1, three presses pass questions 2 and 3 and then save.
        press(draft.findViewById(R.id.btnNext));
        press(draft.findViewById(R.id.btnNext));
        press(draft.findViewById(R.id.btnNext));
        assertTrue(draft.isFinishing());
        assertEquals("Ann", value("select val from answers where idq = 7 and idd = 1"));
        // Finishing the draft removes its row while the answer is kept.
        assertEquals("0", value("select count(*) from questionnairesdrafts where idq = 7"));
    }

    /** The view of the tree whose text is the given one. */
    static View withText(View view, String text) {
        // A depth-first search in pre-order that returns the first TextView with exactly this
        // text, or null when none matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The instanceof test in the loop condition means a view that is not a group has no
        // children to search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aSavedSummaryPdfShowsOnTheTilesLocalCopiesCalendarAndOpensInThePdfView() throws Exception {
        putSurvey(server, "return 1;");
        // flag5 carries another marker, on which this test relies to save a summary PDF.
        server.putRow("questionnairesext", "idq", "7", "img", "", "flag1", "0", "flag2", "0", "flag3", "0", "flag4", "", "flag5", "|TBO:1|STR|");
        syncedDevice(server);
        FrmMdcApp app = openSurveyFromTheList(0);
        ((TextView) app.findViewById(R.id.txtInput)).setText("Ann");
        press(app.findViewById(R.id.btnNext));
        press(app.findViewById(R.id.btnNext));
        press(app.findViewById(R.id.btnNext));
        assertTrue(app.isFinishing());
        // Copies are named from questionnaire 7, today's yyyyMMdd date and an ending .pdf; exactly
        // one must exist.
        File[] copies = app.getFilesDir().listFiles((dir, name) -> name.startsWith("7_" + new SimpleDateFormat("yyyyMMdd").format(new Date())) && name.endsWith(".pdf"));
        assertEquals(1, copies.length);
        String name = copies[0].getName();
        // Parses the last underscore field before the four-character ".pdf". For example,
        // "7_D_123456.pdf" gives 123456, read as milliseconds for the Date below.
        long started = Long.parseLong(name.substring(name.lastIndexOf('_') + 1, name.length() - 4));

        // the tile's local copies: today's copy on the calendar, tapped, opens in the PDF view
        while (shadowOf(list).getNextStartedActivity() != null) { }
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        tileMenu(0);
        View calendar = ShadowDialog.getLatestDialog().findViewById(R.id.localcopiescalendar);
        // The calendar shows the copy under its start date in the app's DATE view format.
        View title = withText(calendar, AppDateTimeFormat.viewFormat(AppDateTimeFormat.Type.DATE, new Date(started)));
        ((View) title.getParent().getParent()).performClick();
        idle();
        FrmPdfView pdf = Robolectric.buildActivity(FrmPdfView.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The PDF screen's title is the file name, and its reader must hold at least one page.
        assertEquals(name, pdf.getTitle().toString());
        assertTrue(((MuPDFReaderView) ((ViewGroup) pdf.findViewById(R.id.llPdfContent)).getChildAt(0)).getAdapter().getCount() >= 1);
    }
}
