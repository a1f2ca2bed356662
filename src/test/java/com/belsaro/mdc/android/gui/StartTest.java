package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.gui.AccountJobsTest.await;
import static com.belsaro.mdc.android.gui.AccountJobsTest.awaitClickGuard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.belsaro.mdc.android.StartApp;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppStatus;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.callback.syncprocess.LoginCallback;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.model.Questionnaire;
import com.belsaro.mdc.android.model.QuestionnaireExt;
import com.belsaro.mdc.android.model.QuestionnairesGroups;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.devices.ShadowPlayServices;
import stubs.server.StandInSyncServer;

/**
 * The start jobs, each started from the manifest's launcher with the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class StartTest {

    /**
     * Created anew for every test and closed in tearDown, so no test sees accounts or state from
     * another.
     */
    private StandInSyncServer server;

    @Before
    public void setUp() throws Exception {
        // Registers the only account; activatedDeviceWithRememberedUser logs in with these same
        // credentials.
        server = new StandInSyncServer(0).addUser("ann@example.com", "secret");
    }

    @After
    public void tearDown() throws Exception {
        await(() -> !AppSyncProcess.getInstance().isSyncDataRunning()); // a sync left running would refuse the next test's
        App.getInstance().shutDown();
        server.close();
    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty, since the index becomes -1.
     */
    private static Activity last(List<Activity> screens) {
        return screens.get(screens.size() - 1);
    }

    /**
     * Sends the MAIN action with the LAUNCHER category, the same pair a home screen uses to open
     * an app.
     */
    private List<Activity> launch() throws Exception {
        return StartApp.start(server, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * An activated device whose user logged in with "remember me" (against the stand-in server),
     * holding questionnaires 1..n shown on the app bar; the intro was seen.
     */
    static void activatedDeviceWithRememberedUser(StandInSyncServer server, int questionnaires) throws Exception {
        // The app is started here so that the login, database and config singletons below can be
        // written.
        App.getInstance().startup(null);
        AppLogin.getInstance().setConnectionParams(server.baseUrl(), "");
        AppLogin.getInstance().setActivated(AppLogin.ActivationType.TOKEN, "token");
        final boolean[] loggedIn = { false };
        // The fourth argument, true, is the "remember me" choice; only onSuccess sets the flag, so
        // a failed login leaves it false and the assert below fails.
        AppSyncProcess.getInstance().login("ann@example.com", "secret", AppLogin.LoginMethod.B2B, true, new LoginCallback() {
            @Override public void onSuccess(com.belsaro.mdc.android.sync.model.Login login) { loggedIn[0] = true; }
            @Override public void onFailure(String status, String error, com.belsaro.mdc.android.sync.model.LoginExtraData extraData) {}
        });
        // Polls at most 50 times, 100 ms apart (about 5 seconds), idling the main looper each time
        // so a callback posted there can run.
        for (int i = 0; i < 50 && !loggedIn[0]; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(loggedIn[0]);
        // With questionnaires = 0 the loop body never runs and no rows are written; otherwise each
        // idq gets a questionnaire row and a matching extension row.
        for (int idq = 1; idq <= questionnaires; idq++) {
            AppDb.getInstance().getDAOFactory().getDAOQuestionnaires().insertRecord(new Questionnaire(idq, "App " + idq, "", 1), false);
            AppDb.getInstance().getDAOFactory().getDAOQuestionnairesExt().insertRecord(new QuestionnaireExt(idq, "", 0, 0, 0, "", "|TBO:" + idq + "|"), false);
        }
        // Stored so that the later launches skip the intro screen.
        AppConfig.getInstance().setValue("hideintro", true);
        // Shutting down makes the next StartApp.start read this state afresh instead of reusing
        // the running instance.
        App.getInstance().shutDown();
    }

    @Test
    public void newInstallShowsActivationOnTheMainScreenItsMenuAndTheIntroOnce() throws Exception {
        // On a new install the intro is expected in front of the main screen, with the activation
        // dialog holding the code field.
        List<Activity> screens = launch();
        assertTrue(screens.get(screens.size() - 2) instanceof FrmMdcApp);
        assertTrue(last(screens) instanceof FrmIntro);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.txtActivationCode));

        // the menu of the main screen
        FrmMdcApp main = (FrmMdcApp) screens.get(screens.size() - 2);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // About opens a dialog rather than a screen, so it is found as the latest dialog.
        nav.getMenu().performIdentifierAction(R.id.navMenuAbout, 0);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.txtDeviceId));
        nav.getMenu().performIdentifierAction(R.id.navMenuConfig, 0);
        // getNextStartedActivity removes the intent from the queue, so the later check sees only
        // the notification history start.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(FrmConfig.class.getName(), settings.getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.navMenuNotificationHistory, 0);
        assertEquals(FrmNotificationHistory.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the toolbar's back arrow leaves the settings
        FrmConfig left = Robolectric.buildActivity(FrmConfig.class, settings).setup().get();
        ArrayList<View> arrow = new ArrayList<>();
        left.getToolbar().findViewsWithText(arrow, left.getToolbar().getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        arrow.get(0).performClick();
        assertTrue(left.isFinishing());

        // another language in the settings: the restart message can't be cancelled, its OK closes all screens
        FrmConfig config = Robolectric.buildActivity(FrmConfig.class, settings).setup().get();
        config.findViewById(R.id.rbLangIt).performClick();
        // Idles the main looper so the restart dialog is shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msgConfRestart), AccountJobsTest.dialogText());
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        AccountJobsTest.positive();
        assertTrue(config.isFinishing());
        // The two activities were built separately, so the settings result is handed to the main
        // screen by hand; it is expected to finish as well.
        shadowOf(main).receiveResult(settings, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        assertTrue(main.isFinishing());

        // Passing the intro once and relaunching must land on the main screen, which shows that
        // the intro appears only on the first launch.
        last(screens).findViewById(R.id.btnIntroNext).performClick();
        App.getInstance().shutDown();
        assertTrue(last(launch()) instanceof FrmMdcApp);
    }

    @Test
    public void adminAccessFormShowsWhenItsFlagIsSet() throws Exception {
        // This intent has no launcher category; the admin form is looked for anywhere in the list,
        // not only in front.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("mdcintentextraadminaccess", true);
        assertTrue(StartApp.start(server, intent).stream().anyMatch(a -> a instanceof FrmAdminAccess));
    }

    @Test
    public void rememberedUserSeesTheQuestionnairesFromTheDatabase() throws Exception {
        activatedDeviceWithRememberedUser(server, 2);
        FrmMdcApp main = (FrmMdcApp) last(launch());
        // Two seeded questionnaires are expected to give exactly two entries in the app bar.
        assertEquals(2, ((LinearLayout) main.findViewById(R.id.llAppBarContent)).getChildCount());
    }

    @Test
    public void uriOpenStartsThatQuestionnaire() throws Exception {
        activatedDeviceWithRememberedUser(server, 2);
        String scheme = RuntimeEnvironment.getApplication().getString(R.string.intentFilterScheme);
        // The scheme comes from resources, so the URI matches the app's intent filter; idq=2
        // selects the second seeded questionnaire.
        StartApp.start(server, new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://open?idq=2")));
        assertEquals(2, com.belsaro.mdc.android.app.AppDataCollection.getInstance().getCurrentQuestionnaire().getIdq());
    }

    @Test
    public void withoutAppBarAnOpenUriStartsThatQuestionnaire() throws Exception {
        activatedDeviceWithRememberedUser(server, 2);
        // The app is reopened only to switch the app bar off and shut down again, so the launch
        // below reads that setting.
        App.getInstance().startup(null);
        AppConfig.getInstance().setValue("guicustomenableappbar", false);
        App.getInstance().shutDown();
        String scheme = RuntimeEnvironment.getApplication().getString(R.string.intentFilterScheme);
        // Even without the app bar, the main screen is expected in front while questionnaire 2
        // becomes the current one.
        assertTrue(last(StartApp.start(server, new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://open?idq=2")))) instanceof FrmMdcApp);
        assertEquals(2, com.belsaro.mdc.android.app.AppDataCollection.getInstance().getCurrentQuestionnaire().getIdq());
    }

    @Test
    public void withoutAppBarAnAutoReopenedAppThatNeedsTheGpsOffLeavesTheAppFree() throws Exception {
        // No questionnaires are seeded here; only questionnaire 1 is inserted below, with its own
        // extension string, and lastquestionnaire points at it.
        activatedDeviceWithRememberedUser(server, 0);
        App.getInstance().startup(null);
        AppConfig.getInstance().setValue("guicustomenableappbar", false);
        AppConfig.getInstance().setValue("lastquestionnaire", 1);
        AppDb.getInstance().getDAOFactory().getDAOQuestionnaires().insertRecord(new Questionnaire(1, "App 1", "", 1), false);
        AppDb.getInstance().getDAOFactory().getDAOQuestionnairesExt().insertRecord(new QuestionnaireExt(1, "", 0, 0, 0, "", "|AO||GA|"), false);
        App.getInstance().shutDown();
        // The GPS provider is turned off after shutDown and before launch, so it is already off
        // when the app starts.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The launch falls back to the choice screen; the refusal toast can arrive later, so it is
        // awaited.
        assertTrue(last(launch()) instanceof FrmDataCollectionChoice);
        String refused = RuntimeEnvironment.getApplication().getString(R.string.msgLocationEnableErrror);
        await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // The busy state queried with the key "test" must be released after the refusal.
        assertFalse(AppStatus.isBusy("test"));
    }

    @Test
    public void withoutAppBarAGroupTileOpensItsListAndAnEmptyListShowsItsMessage() throws Exception {
        activatedDeviceWithRememberedUser(server, 0);
        App.getInstance().startup(null);
        AppConfig.getInstance().setValue("guicustomenableappbar", false);
        App.getInstance().shutDown();
        // With no questionnaires the grid is empty and the bottom message is visible.
        FrmDataCollectionChoice empty = (FrmDataCollectionChoice) last(launch());
        assertEquals(0, ((GridView) empty.findViewById(R.id.questionnairesAndGroupsMainList)).getCount());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.mainBottomMessageLayout).getVisibility());
        // The empty screen is finished and the app shut down before new rows are written, so the
        // next launch reads them.
        empty.finish();
        App.getInstance().shutDown();

        App.getInstance().startup(null);
        for (int idq = 1; idq <= 2; idq++) {
            AppDb.getInstance().getDAOFactory().getDAOQuestionnaires().insertRecord(new Questionnaire(idq, "App " + idq, "", 1), false);
            AppDb.getInstance().getDAOFactory().getDAOQuestionnairesExt().insertRecord(new QuestionnaireExt(idq, "", 0, 0, 0, "", ""), false);
        }
        // The group row lists "1;2"; the main grid is expected to show a single tile, so the two
        // grouped questionnaires get no tiles of their own.
        AppDb.getInstance().getDAOFactory().getDAOQuestionnairesGroups().insertRecord(new QuestionnairesGroups("Group", "", "", "1;2", "", 0, 0, 0, 1), false);
        App.getInstance().shutDown();
        FrmDataCollectionChoice choice = (FrmDataCollectionChoice) last(launch());
        GridView tiles = choice.findViewById(R.id.questionnairesAndGroupsMainList);
        assertEquals(1, tiles.getCount());
        // Calls the shared helper before the item click.
        awaitClickGuard();
        // Clicking position 0, the group tile, fills the sublist, which is expected to hold both
        // questionnaires.
        tiles.performItemClick(null, 0, 0);
        assertEquals(2, ((GridView) choice.findViewById(R.id.questionnairesSubList)).getCount());
    }
}
