/*
 * Launches the app from the launcher against a StandInSyncServer that also serves the update file
 * and receives SMS messages. It then checks the update prompt, the password recovery dialog and
 * the extra sign-in buttons of FrmLogin. config and loginForm start the app only to write settings
 * and shut it down again, so each launch reads them from storage through StartApp like a real
 * start. tearDown waits for syncs, shuts the app down, then closes the server; ShadowPlayServices
 * is installed for the whole class.
 */
package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.gui.AccountJobsTest.await;
import static com.belsaro.mdc.android.gui.AccountJobsTest.click;
import static com.belsaro.mdc.android.gui.AccountJobsTest.positive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.materialdialogs.DialogAction;
import com.belsaro.mdc.android.StartApp;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.AppUpdater;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.devices.ShadowPlayServices;
import stubs.server.StandInSyncServer;

/**
 * The update check, password recovery and the hidden sign-in buttons of FrmLogin, from the launcher
 * against the stand-in server (which also plays the update file's host and the SMS gateway).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class UpdateAndSignInJobsTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    private StandInSyncServer server;

    @Before
    public void setUp() throws Exception {
        // Unlike the sync tests, setUp does not start the app; each test writes its settings
        // through config or loginForm and then launches.
        server = new StandInSyncServer(0).addUser("ann@example.com", "secret");
    }

    @After
    public void tearDown() throws Exception {
        await(() -> !AppSyncProcess.getInstance().isSyncDataRunning()); // a sync left running would refuse the next test's
        App.getInstance().shutDown();
        server.close();
    }

    private Activity launch() throws Exception {
        return StartApp.startFromLauncher(server);
    }

    /** Sets values in the app's config table before a launch. */
    private void config(String... namesAndValues) {
        // namesAndValues must hold name and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on reading the last value.
        app.startup(null);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            AppConfig.getInstance().setValue(namesAndValues[i], namesAndValues[i + 1]);
        }
        app.shutDown();
    }

    /** An activated device with no remembered user: the launcher reaches FrmLogin. */
    private FrmLogin loginForm() throws Exception {
        // Connection params and a token activation are stored with no user; the cast after launch
        // throws ClassCastException if the launcher opens any other screen.
        app.startup(null);
        AppLogin.getInstance().setConnectionParams(server.baseUrl(), "standin");
        AppLogin.getInstance().setActivated(AppLogin.ActivationType.TOKEN, "token");
        app.shutDown();
        return (FrmLogin) launch();
    }

    private long updateFileRequests() {
        // Counts the requests logged in server.outside() whose path starts with /clientsettings/,
        // where the update file is served.
        return server.outside().stream().filter(s -> s.startsWith("/clientsettings/")).count();
    }

    @Test
    public void mainScreenChecksForAnUpdateAndShowsThePlayUpdateOnceInFiveMinutes() throws Exception {
        // Reflection clears the static INSTANCE, so update-check state left by earlier tests
        // cannot suppress the check on this launch.
        java.lang.reflect.Field instance = AppUpdater.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null); // a new process: no check done yet
        server.putResource("clientsettings/ANDROID_" + app.getPackageName() + ".appudate.json",
                "{\"currentVersion\":{\"versioncode\":99999,\"mandatoryupdate\":true,\"messages\":[{\"lang\":\"en\",\"messagetitle\":\"New\",\"messagetext\":\"Please update\"}]}}"
                        .getBytes(StandardCharsets.UTF_8));
        ((FakeAppUpdateManager) AppUpdateManagerFactory.create(app)).setUpdateAvailable(BuildConfig.VERSION_CODE + 1);
        config("hideintro", "1", "guicustomenableappbar", "0", AppConfig.ParamsKeys.APPUPDATEBASEURL, server.baseUrl());

        // The first launch lands on FrmStoreAppUpdate, since the Play fake reports an update one
        // version code above the build.
        Activity update = launch();
        // the file is fetched and parsed, but the code uses nothing of it: the store form comes from Play
        await(() -> updateFileRequests() == 1);
        assertTrue(update instanceof FrmStoreAppUpdate);
        assertEquals(app.getString(R.string.lblStoreUpdateTitle), ((TextView) update.findViewById(R.id.lblUpdateTitle)).getText().toString());
        assertEquals(View.VISIBLE, update.findViewById(R.id.btnLater).getVisibility());
        update.findViewById(R.id.btnUpdate).performClick();
        // Robolectric records the store intent that the update button started, and its data must
        // name this package.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(update).getNextStartedActivity().getDataString());

        // A second launch within the same test reaches FrmDataCollectionChoice, and after a 300 ms
        // pause the file has still been fetched once, so the check does not repeat within its
        // interval.
        App.getInstance().shutDown();
        assertTrue(launch() instanceof FrmDataCollectionChoice);
        Thread.sleep(300);
        assertEquals(1, updateFileRequests());
    }

    @Test
    public void recoverLinkRefusesAnEmptyFieldAnswersKnownAndUnknownUsersAndOpensThreeTimesADay() throws Exception {
        FrmLogin frm = loginForm();
        TextView link = frm.findViewById(R.id.lblPasswordRecoverCH);
        // Forced visible, so the click reaches the handler whatever decides the link's visibility
        // in the app.
        link.setVisibility(View.VISIBLE);

        click(link);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText user = dialog.findViewById(R.id.txtUser);
        // With the field empty, validation puts the error on the field and keeps the dialog open.
        positive();
        assertEquals(app.getString(R.string.msgErrSignupEmail), user.getError().toString());
        assertTrue(dialog.isShowing());
        user.setText("ann@example.com");
        // A known user closes the dialog and gets the done toast; the unknown user below gets the
        // general error toast instead.
        positive();
        await(() -> !dialog.isShowing());
        assertEquals(app.getString(R.string.msgRecoverPasswordDone), ShadowToast.getTextOfLatestToast());

        click(link);
        Dialog second = ShadowDialog.getLatestDialog();
        ((EditText) second.findViewById(R.id.txtUser)).setText("nobody@example.com");
        positive();
        await(() -> !second.isShowing());
        assertEquals(app.getString(R.string.msgRecoverPasswordErrorGeneral), ShadowToast.getTextOfLatestToast());

        // The third click still opens a new dialog, but after it is dismissed a fourth click shows
        // nothing new, so the link opens at most three times.
        click(link);
        Dialog third = ShadowDialog.getLatestDialog();
        assertTrue(third != second && third.isShowing());
        third.dismiss();
        click(link);
        assertSame(third, ShadowDialog.getLatestDialog());
    }

    @Test
    public void shownSocialButtonsEndCancelledAndMicrosoftSaysSo() throws Exception {
        FrmLogin frm = loginForm();
        View facebook = frm.findViewById(R.id.facebook_login_button);
        facebook.setVisibility(View.VISIBLE);
        // Both social buttons are forced visible; only the second one's failure is awaited,
        // through its error toast.
        click(facebook);
        View microsoft = frm.findViewById(R.id.microsoft_login_button);
        microsoft.setVisibility(View.VISIBLE);
        click(microsoft);
        await(() -> app.getString(R.string.msgSocialLoginError).equals(ShadowToast.getTextOfLatestToast()));
        // Neither path logs a session in or closes the form.
        assertFalse(AppLogin.getInstance().isSessionLogged());
        assertFalse(frm.isFinishing());
    }

    /** The text of the latest message dialog on show (a wait dialog may be the latest dialog); presses its positive button. */
    static String answerShownMessage() {
        // Keeps the last showing CustomDialog from the shown list, skipping dialogs of other types
        // or no longer showing; get throws if none is showing.
        CustomDialog shown = (CustomDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof CustomDialog && d.isShowing()).reduce((a, b) -> b).get();
        String text = ((TextView) shown.findViewById(com.belsaro.android.lib.R.id.lib_dlg_content)).getText().toString();
        shown.getActionButton(DialogAction.POSITIVE).performClick();
        return text;
    }

    /** Shows the SMS sign-in, enters the number and waits for the code the stand-in gateway got. */
    private String smsCodeFor(FrmLogin frm, String number) throws Exception {
        // The SMS endpoint is the server's, so the outgoing message and its code land in
        // server.outside().
        AppConfig.getInstance().setValue(AppConfig.ParamsKeys.SMSSERVICEENDPOINT, server.baseUrl() + "/messaging/v0/sms/send");
        // SIM country "it" is what makes the number gain the +39 prefix checked below.
        shadowOf((TelephonyManager) frm.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("it");
        View sms = frm.findViewById(R.id.sms_login_button);
        sms.setVisibility(View.VISIBLE);
        click(sms);
        ((EditText) frm.findViewById(R.id.txtPhoneNumber)).setText(number);
        click(frm.findViewById(R.id.sms_phone_number_confirm_button));
        await(() -> frm.findViewById(R.id.llSmsConfirm).getVisibility() == View.VISIBLE);
        // The last outside request must be the SMS send, logged as the path then the body, and
        // must carry the full international number.
        String sent = server.outside().get(server.outside().size() - 1);
        assertTrue(sent, sent.startsWith("/messaging/v0/sms/send ") && sent.contains("+39" + number));
        // Takes the first run of six digits after any non-digits at the start of the body text;
        // for example a body "Code 123456" yields 123456.
        Matcher pin = Pattern.compile("\"body\":\"\\D*(\\d{6})").matcher(sent);
        assertTrue(pin.find());
        return pin.group(1);
    }

    @Test
    public void smsSignInSendsACodeRefusesAWrongOneAndTheRightOneSignsUpAndLogsIn() throws Exception {
        FrmLogin frm = loginForm();
        String code = smsCodeFor(frm, "3471234567");
        EditText otp = frm.findViewById(R.id.txtConfirmCode);
        // Picks a six-digit code that surely differs from the one sent, so the wrong-code path
        // runs whatever was generated.
        otp.setText(code.equals("000000") ? "111111" : "000000");
        click(frm.findViewById(R.id.sms_confirm_code_button));
        assertEquals(app.getString(R.string.msgSmsConfirmPinInvalid), answerShownMessage());

        otp.setText(code);
        ((EditText) frm.findViewById(R.id.txtSmsConfirmNome)).setText("Ann");
        ((EditText) frm.findViewById(R.id.txtSmsConfirmCognome)).setText("Smith");
        // With the right code and a first and last name, the form signs the number up, logs in and
        // finishes.
        click(frm.findViewById(R.id.sms_confirm_code_button));
        await(() -> frm.isFinishing());
        assertTrue(AppLogin.getInstance().isSessionLogged());
        // The server user is built from the full +39 number.
        assertEquals("+393471234567@smssignup.it", AppLogin.getInstance().getUserParams().getServerUser());
        // The profile description carries the entered first name as JSON.
        assertTrue(server.profile("+393471234567@smssignup.it").get("descrizione").getAsString().contains("\"name\":\"Ann\""));
    }
}
