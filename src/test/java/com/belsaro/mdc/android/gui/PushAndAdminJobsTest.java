/*
 * Hands FCM-style data messages straight to a created FrBaseMessagingService and checks what the
 * app does with them: shown notifications and their history rows, the synconresume flag, topic
 * events on the EventBus, topic subscriptions driven by a questionnaire script, and admin commands
 * that start the debug database server, close screens or write config rows. The About dialog of
 * the main screen's menu is checked too. setUp creates only the server and the service, and each
 * test starts the app as it needs. tearDown waits out a sync, pauses screens, destroys the
 * service, clears the Firebase instances, stops DebugDB and shuts the app down before the server
 * closes.
 */
package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.gui.AccountJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.belsaro.debugdb.DebugDB;
import com.belsaro.mdc.android.StartApp;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.messaging.FrBaseMessagingService;
import com.belsaro.mdc.android.messaging.FrBaseTopics;
import com.belsaro.mdc.android.model.eventbus.MessageTopicEvent;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import stubs.devices.ShadowPlayServices;
import stubs.devices.ShadowPlayServicesRpc;
import stubs.server.StandInSyncServer;
import stubs.webview.ShadowScriptWebView;

/**
 * Push notifications, topics and admin commands, delivered to the app's messaging service as FCM
 * delivers them, on the running app (from the launcher where a screen is involved), and the About
 * dialog of the main screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServicesRpc.class, ShadowScriptWebView.class})
public class PushAndAdminJobsTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    private StandInSyncServer server;
    // Created in setUp and destroyed in tearDown. The tests call its onMessageReceived directly
    // rather than going through Firebase.
    private ServiceController<FrBaseMessagingService> service;
    // Filled by onMessageTopicEvent only while this test object is registered on the default
    // EventBus, which only the topic test does.
    private final List<Object> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StandInSyncServer(0).addUser("ann@example.com", "secret");
        service = Robolectric.buildService(FrBaseMessagingService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        await(() -> !AppSyncProcess.getInstance().isSyncDataRunning()); // a sync left running would refuse the next test's
        AccountJobsTest.pauseOpenScreens();
        service.destroy();
        FirebaseApp.clearInstancesForTest();
        DebugDB.shutDown();
        App.getInstance().shutDown();
        server.close();
    }

    // EventBus finds this method by its annotation and its MessageTopicEvent parameter once the
    // test registers itself.
    @Subscribe
    public void onMessageTopicEvent(MessageTopicEvent event) {
        received.add(event);
    }

    /** A data message as FCM hands it to the service; keys and values in pairs. */
    private void push(String... data) {
        // Each call gets a new message id from System.nanoTime, so two pushes with the same data
        // differ in that id.
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m" + System.nanoTime());
        // The arguments are key, value pairs read two at a time. An odd count reads past the end
        // and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        // The service handles the message on the test thread, and the idle then runs whatever it
        // posted to the main thread.
        service.get().onMessageReceived(message.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An admin command as the server sends it: its payload as JSON text in the title's "text". */
    private void admin(String command, boolean on, String jsonPayload) {
        // The payload is encoded twice. The command object is turned into text, placed under
        // "text" of a title object, and that object is turned into text again as the "title"
        // value; admin("debugdb", true, "") therefore sends a title whose "text" holds the escaped
        // JSON of isadminnotification, admin_command, on and jsonpayload.
        JsonObject payload = new JsonObject();
        payload.addProperty("isadminnotification", true);
        payload.addProperty("admin_command", command);
        payload.addProperty("on", on);
        payload.addProperty("jsonpayload", jsonPayload);
        JsonObject title = new JsonObject();
        title.addProperty("text", payload.toString());
        push("title", title.toString());
    }

    private static String get(String url) throws Exception {
        // A plain GET through URL.openStream, read fully as UTF-8; here it queries the debug
        // database server.
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    private long historyRows() {
        // Counts every row of the notification history table. It gives -1 only if the query
        // returns no row.
        try (Cursor c = AppDb.getInstance().getSqliteDb().rawQuery("SELECT count(*) FROM " + AppDb.TABLE_NOTIFICATIONHISTORY.getName(), null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** The main screen FrmDataCollectionChoice (app bar off: the app bar's questionnaires need the script engine). */
    private FrmDataCollectionChoice mainScreenWithoutAppBar() throws Exception {
        // The settings are written during a brief startup and shutDown, so the launcher start that
        // follows finds them already stored.
        app.startup(null);
        AppConfig.getInstance().setValue("guicustomenableappbar", false);
        AppConfig.getInstance().setValue("hideintro", true);
        app.shutDown();
        return (FrmDataCollectionChoice) StartApp.startFromLauncher(server);
    }

    @Test
    public void pushIsShownOnceKeptInTheHistoryAndItsTapOpensTheApp() throws Exception {
        app.startup(null); // running in the background: no screen listens
        String[] message = {"protocol", "1", "notification_id", "n1", "title", "News", "text", "Two new forms",
                "show_notification", "1", "skip_duplicate_id", "1", "sync", "1"};
        // The same message is pushed twice. With skip_duplicate_id set, the second push, which has
        // the same notification_id n1, adds neither a notification nor a history row.
        push(message);
        push(message);
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("News", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Two new forms", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, historyRows());
        // The tap intent saved in the notification's contentIntent opens FrmStartSplash.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(FrmStartSplash.class.getName(), tap.getComponent().getClassName());
        // The sync flag of the message sets synconresume.
        assertTrue(AppConfig.getInstance().getBooleanValue("synconresume"));
    }

    @Test
    public void aDisplayMessageWithANumericTextAndFlagIsShownWithTheNumber() throws Exception {
        app.startup(null);
        // Here the title is JSON whose text is the number 42 rather than a string, and the
        // notification shows it as "42".
        push("title", "{\"text\":42,\"sync\":1}");
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("42", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(AppConfig.getInstance().getBooleanValue("synconresume"));
    }

    @Test
    public void aPushIsShownOnAChannelOfHighImportance() throws Exception {
        app.startup(null);
        push("title", "{\"text\":\"News\"}");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The importance is read from the channel that the shown notification was posted on.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(shown.getChannelId()).getImportance());
    }

    @Test
    public void syncPushMakesTheOpenMainScreenSync() throws Exception {
        // StartTest prepares an activated device with a remembered user before the launcher start.
        StartTest.activatedDeviceWithRememberedUser(server, 0);
        mainScreenWithoutAppBar();
        // The value is put on the server only after the screen is open, so it can reach the app
        // only through the sync that the push starts.
        server.putConfig("guicustomactionbartitle", "Pushed");
        push("protocol", "1", "notification_id", "n2", "title", "News", "text", "Sync now", "sync", "1");
        await(() -> "Pushed".equals(AppConfig.getInstance().getStringValue("guicustomactionbartitle")));
    }

    @Test
    public void topicMessageIsPostedAsATopicEvent() throws Exception {
        app.startup(null);
        // The test object is registered only around the push and unregistered in finally, so it
        // gets no later events even if the push throws.
        EventBus.getDefault().register(this);
        try {
            // FCM gives a topic message's sender as "/topics/<name>"
            push("from", "/topics/" + FrBaseTopics.TOPIC_INTERVAL_1_MINUTE, "tick", "1");
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // One topic message gives exactly one event.
        assertEquals(1, received.size());
    }

    @Test
    public void theStartedAppRegistersItsTokenAndAQuestionnairesTopicsFollowTheListItsScriptSets() throws Exception {
        // a user topic and an internal one (refused), then the list against what the server reports for the device
        QuestionnaireJobsTest.putSurvey(server, "JSMSystem.subscribeToTopic('magazzino-est'); JSMSystem.subscribeToTopic('"
                + FrBaseTopics.TOPIC_INTERVAL_30_SECS + "'); JSMSystem.setSubscribedTopics('[\"news\", \"sport\"]'); return 1;");
        QuestionnaireJobsTest.syncedDevice(server);
        // install makes the Play services RPC shadow answer for the app. Its topics set is seeded
        // with old, news and the 1-minute internal topic, and the server reports the same three
        // for the token.
        ShadowPlayServicesRpc.install(app);
        ShadowPlayServicesRpc.topics.addAll(Arrays.asList("old", "news", FrBaseTopics.TOPIC_INTERVAL_1_MINUTE));
        server.putTopics(ShadowPlayServicesRpc.TOKEN, "old", "news", FrBaseTopics.TOPIC_INTERVAL_1_MINUTE);
        QuestionnaireJobsTest.launch(server);
        // First the app registers its token with the server. Then the topics must become
        // magazzino-est, news, sport and the 1-minute topic: old is dropped, and the 30-second
        // internal topic the script asked for is never added.
        await(() -> ShadowPlayServicesRpc.TOKEN.equals(server.pushToken("ann@example.com")));
        // the internal topic stays, whatever the list says
        await(() -> ShadowPlayServicesRpc.topics.equals(new TreeSet<>(Arrays.asList("magazzino-est", "news", "sport", FrBaseTopics.TOPIC_INTERVAL_1_MINUTE))));
    }

    @Test
    public void adminDebugDbServesTheAppsTablesOnLoopbackAndOpensTheAdminScreen() throws Exception {
        StartApp.startFromLauncher(server);
        DebugDB.initialize(app, "127.0.0.1", 0);
        admin("debugdb", true, "");
        // The /db?name= reply for the app's database lists its tables, and the history table among
        // them shows the app's own database is served.
        String tables = get(DebugDB.getAddressLog() + "/db?name=" + AppDb.getInstance().getDatabaseName());
        assertTrue(tables, tables.contains(AppDb.TABLE_NOTIFICATIONHISTORY.getName()));
        // Started activities are taken latest first: the admin screen started by the command, then
        // the splash that the launcher start began with.
        Intent next = shadowOf(app).getNextStartedActivity(), splash = shadowOf(app).getNextStartedActivity(); // latest first
        assertEquals(FrmStartSplash.class.getName(), splash.getComponent().getClassName());
        // The admin screen is built from its intent and shows the debug server's address in its
        // status label.
        FrmAdminAccess access = Robolectric.buildActivity(FrmAdminAccess.class, next).setup().get();
        assertTrue(((TextView) access.findViewById(R.id.lblAdminAccessStatus)).getText().toString().contains(DebugDB.getAddressLog()));

        // Turning the command off stops the server and finishes the admin screen that was showing
        // its address.
        admin("debugdb", false, "");
        assertFalse(DebugDB.isServerRunning());
        assertTrue(access.isFinishing());
    }

    @Test
    public void adminRestartClosesTheOpenScreens() throws Exception {
        StartTest.activatedDeviceWithRememberedUser(server, 0);
        FrmMdcApp appBar = (FrmMdcApp) StartApp.startFromLauncher(server); // the build's default main screen
        admin("apprestart", false, "");
        // The restart command shows the close-from-admin toast and finishes the open main screen.
        assertEquals(app.getString(R.string.msgCloseAppFromAdmin), ShadowToast.getTextOfLatestToast());
        assertTrue(appBar.isFinishing());
        // Screens are paused and the app shut down, as tearDown does, so the second start with
        // FrmDataCollectionChoice begins afresh.
        AccountJobsTest.pauseOpenScreens();
        app.shutDown();

        FrmDataCollectionChoice main = mainScreenWithoutAppBar();
        admin("apprestart", false, "");
        assertTrue(main.isFinishing());
    }

    @Test
    public void adminConfigUpdateWritesTheKeysSentAndAnUnknownCommandChangesNothing() throws Exception {
        app.startup(null);
        // jsonpayload is a JSON array of paramname and paramvalue rows, and each row sent is
        // written to the config.
        admin("updateconfigtable", false, "[{\"paramname\":\"guicustomactionbartitle\",\"paramvalue\":\"Remote\"}]");
        assertEquals("Remote", AppConfig.getInstance().getStringValue("guicustomactionbartitle"));
        // The command "wipe" leaves the value at "Remote" and does not start the debug database
        // server, even with on set to true.
        admin("wipe", true, "[{\"paramname\":\"guicustomactionbartitle\",\"paramvalue\":\"Other\"}]");
        assertEquals("Remote", AppConfig.getInstance().getStringValue("guicustomactionbartitle"));
        assertFalse(DebugDB.isServerRunning());
    }

    @Test
    public void aboutShowsVersionDeviceAndSizesAndOpensDebugDbTermsPrivacyAndActivation() throws Exception {
        // Sets a fixed ANDROID_ID, which the dialog shows after "Device ID: ".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c21");
        // StartApp.start returns the activities the launcher intent started, and the FrmMdcApp
        // among them is the one whose menu is used.
        FrmMdcApp main = (FrmMdcApp) StartApp.start(server, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).stream()
                .filter(a -> a instanceof FrmMdcApp).findFirst().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navMenuAbout, 0);
        Dialog about = ShadowDialog.getLatestDialog();
        TextView version = about.findViewById(R.id.txtVersion);
        assertTrue(version.getText().toString().contains(BuildConfig.VERSION_NAME));
        TextView deviceId = about.findViewById(R.id.txtDeviceId);
        assertEquals("Device ID: 5f3a9c21", deviceId.getText().toString());

        // The terms and privacy labels each start FrmWebView with the matching url string resource
        // as the "url" extra.
        about.findViewById(R.id.lblTerms).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(FrmWebView.class.getName(), web.getComponent().getClassName());
        assertEquals(app.getString(R.string.about_terms_url), web.getExtras().get("url"));
        about.findViewById(R.id.lblPrivacy).performClick();
        assertEquals(app.getString(R.string.about_privacy_url), shadowOf(main).getNextStartedActivity().getExtras().get("url"));

        DebugDB.initialize(app, "127.0.0.1", 0);
        // Five taps on the device id start the debug database server, and five taps on the version
        // then open a dialog that mentions the database file size.
        for (int i = 0; i < 5; i++) {
            deviceId.performClick();
        }
        assertTrue(DebugDB.isServerRunning());
        for (int i = 0; i < 5; i++) {
            version.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AccountJobsTest.dialogText().contains("Database file size"));

        // The reactivate link closes About and opens the dialog that has the activation-code
        // field.
        about.findViewById(R.id.txtLinkReactivate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(about.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.txtActivationCode) != null);
    }
}


