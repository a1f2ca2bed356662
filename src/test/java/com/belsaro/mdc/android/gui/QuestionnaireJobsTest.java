package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.gui.AccountJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.belsaro.mdc.android.StartApp;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.callback.syncprocess.LoginCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.SyncDataCallback;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.model.QuestionnairesGroups;
import com.belsaro.mdc.android.sync.model.Login;
import com.belsaro.mdc.android.sync.model.LoginExtraData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.server.StandInSyncServer;
import stubs.webview.ShadowScriptWebView;

/**
 * The questionnaire jobs, from the launcher, on a questionnaire synced from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowScriptWebView.class})
public class QuestionnaireJobsTest {

    private StandInSyncServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInSyncServer(0).addUser("ann@example.com", "secret");
    }

    @After
    public void tearDown() {
        App.getInstance().shutDown();
        server.close();
    }

    /** Questionnaire 7: a text, a closed-choice and a grid question, and its enter hook. */
    static void putSurvey(StandInSyncServer server, String enterHook) {
        server.putQuestionnaire(7, "Survey");
        server.setKey("questionnairesext", "idq");
        server.putRow("questionnairesext", "idq", "7", "img", "", "flag1", "0", "flag2", "0", "flag3", "0", "flag4", "", "flag5", "|TBO:1|");
        server.setKey("questions", "idq", "idd");
        server.putRow("questions", "idq", "7", "idd", "1", "descrizione", "Your name", "tipo", "3", "idri", "0", "qorder", "1", "required", "1");
        server.putRow("questions", "idq", "7", "idd", "2", "descrizione", "Colour", "tipo", "1", "idri", "5", "qorder", "2", "required", "0");
        server.putRow("questions", "idq", "7", "idd", "3", "descrizione", "Ratings", "tipo", "9", "idri", "5", "qorder", "3", "required", "0");
        server.setKey("answersitems", "idri", "idi");
        server.putRow("answersitems", "idri", "5", "idi", "1", "itemorder", "1", "varreturn", "R", "descrizione", "Red");
        server.putRow("answersitems", "idri", "5", "idi", "2", "itemorder", "2", "varreturn", "B", "descrizione", "Blue");
        server.setKey("scripts", "idd", "idq", "idref", "type");
        server.putRow("scripts", "idq", "7", "idd", "0", "idref", "0", "type", "2", "script", enterHook);
    }

    /** An activated device whose user logged in with "remember me" and synced; the intro was seen. */
    static void syncedDevice(StandInSyncServer server) throws Exception {
        App.getInstance().startup(null);
        AppLogin.getInstance().setConnectionParams(server.baseUrl(), "");
        AppLogin.getInstance().setActivated(AppLogin.ActivationType.TOKEN, "token");
        AtomicBoolean done = new AtomicBoolean();
        AppSyncProcess.getInstance().login("ann@example.com", "secret", AppLogin.LoginMethod.B2B, true, new LoginCallback() {
            @Override public void onSuccess(Login login) { done.set(true); }
            @Override public void onFailure(String status, String error, LoginExtraData extraData) { }
        });
        await(done::get);
        done.set(false);
        AppSyncProcess.getInstance().syncDataGetDataOnly(new SyncDataCallback() {
            @Override public void onSuccess(boolean t, boolean a, int g, int f, DataChanged d) { done.set(true); }
            @Override public void onFailure() { }
        });
        await(done::get);
        AppConfig.getInstance().setValue("hideintro", true);
        App.getInstance().shutDown();
    }

    /** Starts from the launcher (the main screen opens the first app bar questionnaire) and idles. */
    static FrmMdcApp launch(StandInSyncServer server) throws Exception {
        List<Activity> screens = StartApp.start(server, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        idle();
        return (FrmMdcApp) screens.get(screens.size() - 1);
    }

    /** Lets the posted work, the script calls and their replies run. */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(20);
        }
    }

    /** Taps a tile of a list of FrmDataCollectionChoice and starts the FrmMdcApp it asks for. */
    static FrmMdcApp openFromList(Activity choice, GridView list, int position) throws Exception {
        Thread.sleep(350);
        list.performItemClick(null, position, 0);
        idle();
        Intent next = shadowOf(choice).getNextStartedActivity();
        FrmMdcApp app = Robolectric.buildActivity(FrmMdcApp.class, next).setup().get();
        idle();
        return app;
    }

    @Test
    public void tilesOpenTheFirstQuestionAfterTheEnterHookAndAHookReturning0ClosesIt() throws Exception {
        putSurvey(server, "console.log('entered'); return 1;");
        server.putQuestionnaire(8, "Closed");
        server.putRow("questionnairesext", "idq", "8", "img", "", "flag1", "0", "flag2", "0", "flag3", "0", "flag4", "", "flag5", "|TBO:2|");
        server.putRow("questions", "idq", "8", "idd", "1", "descrizione", "Second app", "tipo", "3", "idri", "0", "qorder", "1", "required", "0");
        server.putRow("scripts", "idq", "8", "idd", "0", "idref", "0", "type", "2", "script", "return 0;");
        syncedDevice(server);

        // the app bar: the first app opens at start, a tile opens another
        FrmMdcApp main = launch(server);
        assertEquals("Your name", ((TextView) main.findViewById(R.id.txtFormText)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtInput).getVisibility());
        ((LinearLayout) main.findViewById(R.id.llAppBarContent)).getChildAt(1).findViewById(R.id.llBtnAppClick).performClick();
        idle();
        assertEquals(8, AppDataCollection.getInstance().getCurrentQuestionnaire().getIdq());
        main.finish();
        App.getInstance().shutDown();

        // the main list without the app bar: a group's tile, then a questionnaire's
        App.getInstance().startup(null);
        AppConfig.getInstance().setValue("guicustomenableappbar", false);
        AppDb.getInstance().getDAOFactory().getDAOQuestionnairesGroups().insertRecord(new QuestionnairesGroups("Group", "", "", "7;8", "", 0, 0, 0, 1), false);
        App.getInstance().shutDown();
        FrmDataCollectionChoice choice = (FrmDataCollectionChoice) StartApp.startFromLauncher(server);
        ((GridView) choice.findViewById(R.id.questionnairesAndGroupsMainList)).performItemClick(null, 0, 0);
        // the group's list is in the order of the names: Closed (8), Survey (7)
        FrmMdcApp survey = openFromList(choice, choice.findViewById(R.id.questionnairesSubList), 1);
        assertEquals("Your name", ((TextView) survey.findViewById(R.id.txtFormText)).getText().toString());
        App.getInstance().shutDown();
        choice = (FrmDataCollectionChoice) StartApp.startFromLauncher(server);
        ((GridView) choice.findViewById(R.id.questionnairesAndGroupsMainList)).performItemClick(null, 0, 0);
        FrmMdcApp closed = openFromList(choice, choice.findViewById(R.id.questionnairesSubList), 0);
        assertTrue(closed.isFinishing());
    }
}
