/*
 * Drives the account screens end to end under Robolectric: activation from the main screen's
 * dialog, form login and menu logout, a forced password change, a profile upload, a session check
 * on the main screen, and direct OAuth and signup calls that must leave the device's sync server
 * as it was. Each test starts the app, registers one user on a StandInSyncServer and points the
 * REDIRECTBASEURL setting at that server's base URL. tearDown undoes this in a fixed order: it
 * waits out any sync, pauses the resumed screens, closes the server and shuts the app down. The
 * static helpers await, click, awaitClickGuard, positive and dialogText advance the main looper
 * and real time together, and the other job tests reuse them.
 */
package com.belsaro.mdc.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belsaro.materialdialogs.DialogAction;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.callback.syncprocess.LoginCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.SignupCallback;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.sync.model.Login;
import com.belsaro.mdc.android.sync.model.LoginExtraData;
import com.belsaro.mdc.android.sync.model.Signup;
import com.belsaro.mdc.android.sync.model.SignupExtraData;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.server.StandInSyncServer;
import stubs.webview.ShadowScriptWebView;

/**
 * The account jobs from their screens, against the stand-in server on a loopback port that the
 * setting "redirectbaseurl" points the app at.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Robolectric's application cast to App; it is the same object that setUp starts and tearDown
     * shuts down.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    private StandInSyncServer server;

    @Before
    public void setUp() throws Exception {
        // Startup comes before the config write below, so the base URL is stored into a started
        // app.
        app.startup(null);
        // Port argument 0. The server keeps one user whose password is "secret"; the refusal case
        // sends "wrong" and the success case sends "secret".
        server = new StandInSyncServer(0).addUser("ann@example.com", "secret");
        // The app's server calls follow this base URL. Several tests later compare the connection
        // params with it to show that the app kept it.
        AppConfig.getInstance().setValue(AppConfig.ParamsKeys.REDIRECTBASEURL, server.baseUrl());
    }

    @After
    public void tearDown() throws Exception {
        await(() -> !AppSyncProcess.getInstance().isSyncDataRunning()); // a sync left running would refuse the next test's
        pauseOpenScreens();
        // The server closes only after the sync has ended and the screens are paused, and the app
        // shuts down last.
        server.close();
        app.shutDown();
    }

    /** Pauses the screens a test left open: they would go on listening on the process-wide EventBus. */
    static void pauseOpenScreens() {
        // Only activities in the RESUMED stage are paused. callActivityOnPause runs each
        // activity's own pause code, as a real pause would.
        for (Activity open : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(open);
        }
    }

    /** Idles the main looper (its clock 50 ms a step) and lets the pages' scripts run until the condition holds; fails after about 20 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before every round, so one that already holds costs nothing.
        // There are at most 1000 rounds; each advances the looper clock 50 ms and sleeps 20 ms of
        // real time.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep gives background threads, such as the server's replies and a running
            // sync, time to progress, which idling the looper alone does not.
            Thread.sleep(20);
            ShadowScriptWebView.awaitScripts(2000);
        }
        // A last idle delivers whatever the final round posted, so the assertion reads the
        // condition after it; a condition still false fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Clicks once the double-click guard is free, then lets the click's guard and the posted toasts pass. */
    static void click(View view) throws InterruptedException {
        // Waiting first means a guard still held from an earlier click cannot swallow this one.
        awaitClickGuard();
        view.performClick();
        // 350 ms of real time outlasts the 300 ms this click holds the guard. The 400 ms looper
        // advance then lets the toasts posted meanwhile appear for ShadowToast.
        Thread.sleep(350);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Waits until the double-click guard that every button shares is free: an accepted click, in this test or an earlier one, holds it for 300 ms of real time. */
    static void awaitClickGuard() throws InterruptedException {
        AtomicBoolean busy;
        try {
            // The guard is a private static AtomicBoolean named mBusy, read by reflection;
            // get(null) works only because the field is static.
            Field field = PreventDblClick.class.getDeclaredField("mBusy");
            field.setAccessible(true);
            busy = (AtomicBoolean) field.get(null);
        } catch (ReflectiveOperationException e) {
            // If the field is renamed or missing, the test fails here instead of clicking without
            // waiting.
            throw new AssertionError(e);
        }
        // Polls up to 500 times at 10 ms each, about 5 s, then asserts that the guard was
        // released.
        for (int i = 0; i < 500 && busy.get(); i++) {
            Thread.sleep(10);
        }
        assertFalse("double-click guard still held", busy.get());
    }

    /** Presses the positive button of the dialog on top. */
    static void positive() {
        // The idle before the press lets a dialog whose show was posted come on top; the idle
        // after runs the work the button posts.
        shadowOf(Looper.getMainLooper()).idle();
        ((CustomDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the text of the latest dialog's content view by the library's id. If that dialog has
     * no such view, getText throws on null, so callers first wait for a CustomDialog.
     */
    static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(com.belsaro.android.lib.R.id.lib_dlg_content)).getText().toString();
    }

    @Test
    public void activationDialogActivatesWithEmailAndPasswordAndTellsARefusal() throws Exception {
        // On this freshly started app the main screen shows the activation dialog, and its fields
        // are looked up in that dialog, not in the activity.
        Robolectric.setupActivity(FrmDataCollectionChoice.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText user = dialog.findViewById(R.id.txtUser);
        EditText pwd = dialog.findViewById(R.id.txtPwd);
        TextView message = dialog.findViewById(R.id.bottomSyncMessageLbl);

        // Only the e-mail is filled in, so the button refuses with the password-required toast.
        user.setText("ann@example.com");
        click(dialog.findViewById(R.id.btnActivationEmailPwd));
        assertEquals(app.getString(R.string.msgActivationPwdRequired), ShadowToast.getTextOfLatestToast());

        // The wrong password reaches the server. The refusal shows up in the dialog's bottom label
        // rather than a toast, and activationstatus stays false.
        pwd.setText("wrong");
        click(dialog.findViewById(R.id.btnActivationEmailPwd));
        // The label is filled only after the server's reply arrives, so the test waits on its text
        // length.
        await(() -> message.getText().length() > 0);
        assertEquals(app.getString(R.string.msgActivationCodeError), message.getText().toString());
        assertTrue(!AppConfig.getInstance().getBooleanValue("activationstatus"));

        pwd.setText("secret");
        click(dialog.findViewById(R.id.btnActivationEmailPwd));
        await(() -> AppConfig.getInstance().getBooleanValue("activationstatus"));
        // Activation stores the server the request went to and the user name, and both are checked
        // against the values set in setUp.
        assertEquals(server.baseUrl(), AppLogin.getInstance().getConnectionParams().getServerBaseUrl());
        assertEquals("ann@example.com", AppLogin.getInstance().getUserParams().getServerUser());
        // the full sync that follows ends with the restart notice
        await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && app.getString(R.string.msgActivationRestart).equals(dialogText()));
    }

    /** Logs in from FrmLogin with e-mail and password; returns the form. */
    private FrmLogin loginFromForm(String user, String pwd) throws InterruptedException {
        // Returns as soon as the click is made. Callers then wait for isFinishing or for a dialog,
        // depending on what the server answers.
        FrmLogin frm = Robolectric.setupActivity(FrmLogin.class);
        ((EditText) frm.findViewById(R.id.txtUser)).setText(user);
        ((EditText) frm.findViewById(R.id.txtPwd)).setText(pwd);
        click(frm.findViewById(R.id.custom_signin_button));
        return frm;
    }

    @Test
    public void loginFromFrmLoginThenLogoutFromTheMenu() throws Exception {
        FrmLogin frm = loginFromForm("ann@example.com", "secret");
        // The login form finishes itself once the login succeeds, which is the signal to go on.
        await(() -> frm.isFinishing());
        assertTrue(AppLogin.getInstance().isSessionLogged());
        assertEquals("ann@example.com", AppLogin.getInstance().getUserParams().getServerUser());
        assertEquals(server.baseUrl(), AppLogin.getInstance().getConnectionParams().getServerBaseUrl());

        FrmDataCollectionChoice main = Robolectric.setupActivity(FrmDataCollectionChoice.class);
        // The 400 ms advance lets the main screen's start-up work run before the menu item is
        // handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The login click may still hold the shared guard, so the test waits it out before the
        // menu action.
        awaitClickGuard();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navMenuUserLogout));
        shadowOf(Looper.getMainLooper()).idle();
        // Logout asks for confirmation first, and positive accepts it.
        positive();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppLogin.getInstance().isSessionLogged());
        // After logout the stored user name is the empty string and the main screen has started
        // FrmLogin.
        assertEquals("", AppLogin.getInstance().getUserParams().getServerUser());
        assertEquals(FrmLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expiredPasswordIsChangedThenTheNewOneLogsIn() throws Exception {
        // With the password flagged as expired, a login with the right password gets a change
        // request instead of a session.
        server.setPasswordExpired("ann@example.com", true);
        AppLogin.getInstance().setConnectionParams(server.baseUrl(), "standin"); // the activated device's sync server
        FrmLogin frm = loginFromForm("ann@example.com", "secret");
        // The expired answer shows a CustomDialog; accepting it starts FrmChangePassword, whose
        // intent is checked next.
        await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        positive();
        Intent next = shadowOf(frm).getNextStartedActivity();
        assertEquals(FrmChangePassword.class.getName(), next.getComponent().getClassName());

        // The form is built from that same intent, so it gets whatever extras the login form put
        // in.
        FrmChangePassword change = Robolectric.buildActivity(FrmChangePassword.class, next).setup().get();
        ((EditText) change.findViewById(R.id.txtChangePasswordOld)).setText("secret");
        ((EditText) change.findViewById(R.id.txtChangePasswordNew)).setText("better");
        ((EditText) change.findViewById(R.id.txtChangePasswordConfirm)).setText("other");
        // The confirmation differs from the new password, so the form refuses and does not finish.
        click(change.findViewById(R.id.btnChangePassword));
        assertFalse(change.isFinishing());
        ((EditText) change.findViewById(R.id.txtChangePasswordConfirm)).setText("better");
        click(change.findViewById(R.id.btnChangePassword));
        await(() -> change.isFinishing());
        // A successful change finishes the form with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());

        // Logging in with the new password shows that the server now holds it.
        FrmLogin again = loginFromForm("ann@example.com", "better");
        await(() -> again.isFinishing());
        assertTrue(AppLogin.getInstance().isSessionLogged());
    }

    @Test
    public void profileEditedOnTheFormIsUploaded() throws Exception {
        FrmLogin frm = loginFromForm("ann@example.com", "secret");
        await(() -> frm.isFinishing());
        // The profile form is opened with extra modetype set to 2 after a completed login.
        Intent intent = new Intent(app, FrmSignupAndEditProfile.class).putExtra("modetype", 2);
        FrmSignupAndEditProfile edit = Robolectric.buildActivity(FrmSignupAndEditProfile.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.txtProfileName)).setText("Ann");
        ((EditText) edit.findViewById(R.id.txtProfileSurname)).setText("Smith");
        click(edit.findViewById(R.id.btnProfileSave));
        await(() -> edit.isFinishing());
        // The server keeps the profile's fields as JSON text under "descrizione", which is parsed
        // here to read the name and surname.
        JsonObject info = JsonParser.parseString(server.profile("ann@example.com").get("descrizione").getAsString()).getAsJsonObject();
        assertEquals("Ann", info.get("name").getAsString());
        assertEquals("Smith", info.get("surname").getAsString());
        // After the upload, the local user params are no longer marked as waiting for sync.
        assertFalse(AppLogin.getInstance().getUserParams().isToSync());
    }

    @Test
    public void statusCheckOnTheMainScreenRefreshesAnExpiredSessionAndAsksForANewPassword() throws Exception {
        FrmLogin frm = loginFromForm("ann@example.com", "secret");
        await(() -> frm.isFinishing());
        // Both changes come after the login, so the main screen's status check meets a refused
        // session and then an expired password, and ends on the change-required dialog.
        server.expireSessions("ann@example.com");
        server.setPasswordExpired("ann@example.com", true);
        Robolectric.setupActivity(FrmDataCollectionChoice.class);
        // The test waits for a CustomDialog that is actually showing, not just created.
        await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.msgPasswordExpiredChangeRequired), dialogText());
    }

    @Test
    public void oauthSignInOfAnUnknownUserKeepsTheDevicesSyncServer() throws Exception {
        AppLogin.getInstance().setConnectionParams(server.baseUrl(), "standin"); // the activated device's sync server
        AtomicReference<String> status = new AtomicReference<>();
        // Called directly with a token the server does not know. The callback records either
        // outcome, since the test needs only the call to end.
        AppSyncProcess.getInstance().loginOauthWithRedirect("nobody@example.com", AppSyncProcess.AUTH_PROVIDER_GOOGLE,
                "no-such-token", true, new HashMap<>(), new LoginCallback() {
            @Override public void onSuccess(Login login) { status.set("ok"); }
            @Override public void onFailure(String s, String error, LoginExtraData extraData) { status.set(s); }
        });
        await(() -> status.get() != null);
        // Whatever the outcome, the connection params still hold the base URL set before the call.
        assertEquals(server.baseUrl(), AppLogin.getInstance().getConnectionParams().getServerBaseUrl());
    }

    @Test
    public void signupWhoseRedirectNamesNoServerSignsUpOnTheDevicesSyncServer() throws Exception {
        AppLogin.getInstance().setConnectionParams(server.baseUrl(), "standin"); // the activated device's sync server
        // The server's signup reply names an empty sync URL. The signup still succeeds, and the
        // stored base URL stays the device's own.
        server.setSignupSyncUrl("");
        AtomicReference<String> status = new AtomicReference<>();
        AppSyncProcess.getInstance().signup("bob@example.com", "pw", "Bob", "Rossi", "", AppLogin.LoginMethod.B2C_CUSTOM,
                true, new SignupCallback() {
            @Override public void onSuccess(Signup signup, Login login) { status.set("ok"); }
            @Override public void onFailure(String s, String error, SignupExtraData extraData) { status.set(s); }
        });
        await(() -> status.get() != null);
        assertEquals("ok", status.get());
        assertEquals(server.baseUrl(), AppLogin.getInstance().getConnectionParams().getServerBaseUrl());
    }
}
