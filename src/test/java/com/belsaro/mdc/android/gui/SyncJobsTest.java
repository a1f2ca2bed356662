/*
 * Runs the app's sync jobs end to end under Robolectric against a StandInSyncServer. setUp starts
 * the app, creates a server with one user, sets the redirect base URL to that server and logs in
 * through AppSyncProcess. Each test then seeds server tables, resources or config and starts a
 * sync from a screen menu or a direct call. Because the work runs in the background, every check
 * first polls with await. Results are read back from the local SQLite database through value and
 * from the views through texts. tearDown waits for any running sync, stops live data, closes the
 * server and shuts the app down, so every test begins with AppSyncProcess idle.
 */
package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.gui.AccountJobsTest.await;
import static com.belsaro.mdc.android.gui.AccountJobsTest.awaitClickGuard;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppCache;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.app.AppStatus;
import com.belsaro.mdc.android.app.AppSyncFetchAndStoreProcess;
import com.belsaro.mdc.android.app.AppSyncLiveData;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.callback.syncprocess.CallServerScriptFunctionCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.LoginCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.RegisterCmdCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.SyncDataCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.SyncFetchAndStoreCallback;
import com.belsaro.mdc.android.gui.dialog.FileDownloadDialog;
import com.belsaro.mdc.android.gui.dialog.callback.FileDownloadDialogCallback;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.AnswerGroup;
import com.belsaro.mdc.android.model.FileToSend;
import com.belsaro.mdc.android.sync.model.Login;
import com.belsaro.mdc.android.sync.model.LoginExtraData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.StandInSyncServer;

/**
 * The sync jobs against the stand-in server, logged in as the app logs in (AppSyncProcess).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /**
     * startup and shutDown are called on this application in each setUp and tearDown, so the App
     * singletons it drives are rebuilt for every test.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    private StandInSyncServer server;

    @Before
    public void setUp() throws Exception {
        app.startup(null);
        // A new server is created for each test, holding the one user whose credentials the login
        // below uses.
        server = new StandInSyncServer(0).addUser("ann@example.com", "secret");
        // Set before loginWithRedirect, so the login and every later sync in the test use this
        // server's base URL.
        AppConfig.getInstance().setValue(AppConfig.ParamsKeys.REDIRECTBASEURL, server.baseUrl());
        AtomicBoolean logged = new AtomicBoolean();
        // Only onSuccess sets the flag, so setUp returns only after a successful login. A failed
        // login is left to how await handles a condition that never comes true.
        AppSyncProcess.getInstance().loginWithRedirect("ann@example.com", "secret", AppLogin.LoginMethod.B2C_CUSTOM, true, new LoginCallback() {
            @Override public void onSuccess(Login login) { logged.set(true); }
            @Override public void onFailure(String status, String error, LoginExtraData extraData) { }
        });
        await(logged::get);
    }

    @After
    public void tearDown() throws Exception {
        await(() -> !AppSyncProcess.getInstance().isSyncDataRunning()); // a sync left running would refuse the next test's
        // Stops the polling that fetchAndStoreFunctionCallDocumentPushRegistrationAndLiveData
        // starts, before the server it polls is closed.
        AppSyncLiveData.getInstance().stop();
        server.close();
        app.shutDown();
    }

    /**
     * Binds args to the placeholders and returns column 0 of the first row, or null when there is
     * no row. Later tests compare with null to see that a deleted row is gone. try-with-resources
     * closes the cursor on both paths.
     */
    private static String value(String sql, String... args) {
        try (Cursor c = AppDb.getInstance().getSqliteDb().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The texts shown in a view tree. */
    private static String texts(View view) {
        // Walks the tree depth first. A TextView gives its text plus a newline, a ViewGroup joins
        // its children's results in child order, and any other view gives an empty string. For a
        // non-group view, the loop's instanceof test fails on the first check.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void syncFromTheMenuBringsServerDataAndSendsAnswersWithMedia() throws Exception {
        // Seeds questionnaire 7 with its extension row, three tabgen rows keyed by tabname and
        // reckey, an app config value, and a scripts row. That row's custom1 names lib.js, which
        // is then served as a resource, so the sync must also download it.
        server.putQuestionnaire(7, "Survey");
        server.setKey("questionnairesext", "idq");
        server.putRow("questionnairesext", "idq", "7", "img", "", "flag1", "", "flag2", "", "flag3", "", "flag4", "", "flag5", "");
        server.setKey("tabgen", "tabname", "reckey");
        for (String key : new String[]{"a", "b", "c"}) {
            server.putRow("tabgen", "tabname", "shops", "reckey", key, "val01", "Shop " + key);
        }
        server.setTabgenStepSize(2); // the three rows come in two CMD_TABGEN steps
        server.putConfig("guicustomactionbartitle", "Stand-in");
        server.setKey("scripts", "idd", "idq", "idref", "type");
        server.putRow("scripts", "idd", "0", "idq", "0", "idref", "0", "type", "300", "script", "",
                "custom1", "[{\"filename\":\"lib.js\",\"source\":\"lib.js\",\"date_ts\":\"1\"}]");
        server.putResource("lib.js", "var x = 1;".getBytes(StandardCharsets.UTF_8));

        // One local answer group (3) and one answer for questionnaire 7. These are what the sync
        // must upload; they are checked below through received("answers") and
        // received("answersgroups").
        AppDb.getInstance().getDAOFactory().getDAOAnswersGroups().insertRecord(new AnswerGroup(7, 3, "20260101100000", "20260101100500"), true);
        AppDb.getInstance().getDAOFactory().getDAOAnswers().insertRecord(new Answer(7, 3, 1, "yes", "20260101100100"), true);
        File empty = new File(app.getFilesDir(), "empty.jpg"); // an empty queued file is skipped and does not stop the photo after it
        Files.write(empty.toPath(), new byte[0]);
        AppCache.getCacheFileToSendInstance().add(new FileToSend(7, 3, 1, 0, empty.getAbsolutePath(), 0));
        File photo = new File(app.getFilesDir(), "photo.jpg");
        byte[] photoData = new byte[1_200_000]; // sent in three media segments
        // Only the second half is set to 7, so the halves differ. assertArrayEquals then fails if
        // segments arrive dropped or in the wrong order.
        Arrays.fill(photoData, 600_000, photoData.length, (byte) 7);
        Files.write(photo.toPath(), photoData);
        AppCache.getCacheFileToSendInstance().add(new FileToSend(7, 3, 2, 0, photo.getAbsolutePath(), 0));

        // Each sync below is started by calling onNavigationItemSelected with the sync menu item,
        // after awaitClickGuard.
        FrmDataCollectionChoice main = Robolectric.setupActivity(FrmDataCollectionChoice.class);
        awaitClickGuard();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navMenuSync));
        // The three conditions are waited on together: the sync flag is off, answers have reached
        // the server, and the lib.js resource exists in the download folder.
        await(() -> !AppSyncProcess.getInstance().isSyncDataRunning() && !server.received("answers").isEmpty()
                && new File(AppResources.getDownloadFolder(), "lib.js").exists());

        assertEquals("Survey", value("SELECT descrizione FROM questionnaires WHERE idq = ?", "7"));
        GridView list = main.findViewById(R.id.questionnairesAndGroupsMainList);
        // The grid adapter is filled asynchronously. The wait ends when it holds exactly one
        // entry, which must be the Survey questionnaire.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("Survey"));
        assertEquals("Shop a", value("SELECT val01 FROM tabgen WHERE tabname = ? AND reckey = ?", "shops", "a"));
        assertEquals("Shop c", value("SELECT val01 FROM tabgen WHERE tabname = ? AND reckey = ?", "shops", "c"));
        assertEquals("Stand-in", AppConfig.getInstance().getStringValue("guicustomactionbartitle"));
        assertEquals("300", value("SELECT type FROM scripts WHERE idref = ?", "0"));
        assertEquals("yes", server.received("answers").get(0).get("val"));
        assertEquals("3", server.received("answersgroups").get(0).get("idgr"));
        assertArrayEquals(photoData, server.receivedFile("photo.jpg"));
        // A count of 0 means both queued files, the empty one included, have left the send queue.
        assertEquals(0, AppCache.getCacheFileToSendInstance().count());

        server.deleteRow("tabgen", "shops", "a"); // the next sync sends it as deleted (RO=3)
        awaitClickGuard();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navMenuSync));
        // The wait ends only once row a is absent locally. The check that follows shows that row
        // b, not deleted on the server, is still there.
        await(() -> !AppSyncProcess.getInstance().isSyncDataRunning()
                && value("SELECT val01 FROM tabgen WHERE tabname = ? AND reckey = ?", "shops", "a") == null);
        assertEquals("Shop b", value("SELECT val01 FROM tabgen WHERE tabname = ? AND reckey = ?", "shops", "b"));
    }

    @Test
    public void anAppASyncTakesOutOfItsGroupShowsAgainOnTheMainGrid() throws Exception {
        // Group 1 lists questionnaires 1 and 2 (idqlist "1;2"), so after the first sync the grid
        // shows a single entry, the group.
        server.setKey("questionnairesext", "idq");
        for (String idq : new String[]{"1", "2"}) {
            server.putQuestionnaire(Integer.parseInt(idq), "App " + idq);
            server.putRow("questionnairesext", "idq", idq, "img", "", "flag1", "", "flag2", "", "flag3", "", "flag4", "", "flag5", "");
        }
        server.setKey("questionnairesgroups", "idqg");
        server.putRow("questionnairesgroups", "idqg", "1", "descrizione", "Group", "idqlist", "1;2", "img", "", "flag1", "0", "flag2", "0", "flag3", "0", "flag4", "", "flag5", "");

        FrmDataCollectionChoice main = Robolectric.setupActivity(FrmDataCollectionChoice.class);
        GridView list = main.findViewById(R.id.questionnairesAndGroupsMainList);
        awaitClickGuard();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navMenuSync));
        await(() -> !AppSyncProcess.getInstance().isSyncDataRunning() && list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // Same idqg key with idqlist cut to "1", so App 2 no longer belongs to any group after the
        // next sync.
        server.putRow("questionnairesgroups", "idqg", "1", "descrizione", "Group", "idqlist", "1", "img", "", "flag1", "0", "flag2", "0", "flag3", "0", "flag4", "", "flag5", "");
        awaitClickGuard();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navMenuSync));
        await(() -> !AppSyncProcess.getInstance().isSyncDataRunning() && list.getAdapter().getCount() == 2); // the group and App 2
    }

    @Test
    public void fetchAndStoreFunctionCallDocumentPushRegistrationAndLiveData() throws Exception {
        // A file in the format fetchAndStore reads: a VERSION header, the table in T, the fields
        // in TF separated by "|?|", one record in V, and the end marker line.
        server.putResource("shops.txt", ("VERSION=2\nT=tabgen\nTF=tabname|?|reckey|?|val01\nRO=1\nV=shops|?|b|?|Shop b\n"
                + "#!#!--END--!#!#\n").getBytes(StandardCharsets.UTF_8));
        AtomicReference<Integer> stored = new AtomicReference<>();
        AppSyncFetchAndStoreProcess.getInstance().fetchAndStore(server.baseUrl() + "/resources/shops.txt", "op1", new SyncFetchAndStoreCallback() {
            @Override public void onSuccess(String operationId, int recCount) { stored.set(recCount); }
            // onFailure stores -1, so the wait also ends on failure and the tabgen assertion below
            // fails instead of waiting.
            @Override public void onFailure(String operationId, String error) { stored.set(-1); }
        });
        await(() -> stored.get() != null);
        assertEquals("Shop b", value("SELECT val01 FROM tabgen WHERE tabname = ? AND reckey = ?", "shops", "b"));

        // The function answers twice the length of its argument text. "[1,2]" is 5 characters, so
        // the reply is {"r":10}, and the callback is expected to give code 0.
        server.putFunction("double", args -> "{\"r\":" + args.length() * 2 + "}");
        AtomicReference<String> answer = new AtomicReference<>();
        AppSyncProcess.getInstance().callServerScriptFunction("double", "[1,2]", new CallServerScriptFunctionCallback() {
            @Override public void onSuccess(int code, String data) { answer.set(code + " " + data); }
            @Override public void onFailure(String error) { answer.set("failed " + error); }
        });
        await(() -> answer.get() != null);
        assertEquals("0 {\"r\":10}", answer.get());

        byte[] pdf = "%PDF-1.4 manual".getBytes(StandardCharsets.UTF_8);
        server.putResource("docs/manual.pdf", pdf);
        // The dialog is built on an FrmAdminAccess activity. Only onFileDownloadCompleted sets
        // downloaded, so an error or abort leaves the wait below polling.
        FileDownloadDialog download = new FileDownloadDialog(Robolectric.setupActivity(FrmAdminAccess.class), "docs/manual.pdf", true);
        AtomicReference<File> downloaded = new AtomicReference<>();
        download.setFileDownloadDialogListener(new FileDownloadDialogCallback() {
            @Override public boolean onFileDownloadAlreadyExist(File localFile) { return true; }
            @Override public void onFileDownloadAbort() { }
            @Override public void onFileDownloadError(String url, File localFile) { }
            @Override public void onFileDownloadCreateFolderError(File downloadFolder) { }
            @Override public void onFileDownloadCompleted(File localFile) { downloaded.set(localFile); }
        });
        download.startDownload(false);
        await(() -> downloaded.get() != null);
        assertArrayEquals(pdf, Files.readAllBytes(downloaded.get().toPath()));

        // cmRegister is expected to send the token stored under cmregisterid. server.pushToken
        // then shows it was recorded for the logged-in user.
        AppConfig.getInstance().setValue("cmregisterid", "push-token-1");
        AtomicBoolean registered = new AtomicBoolean();
        AppSyncProcess.getInstance().cmRegister(new RegisterCmdCallback() {
            @Override public void onSuccess() { registered.set(true); }
            @Override public void onFailure() { }
        });
        await(registered::get);
        assertEquals("push-token-1", server.pushToken("ann@example.com"));

        AtomicBoolean tabgenChanged = new AtomicBoolean();
        // The callback is set before start, so the first change the poller finds is reported.
        AppSyncLiveData.getInstance().setSyncLiveDataCallback(new AppSyncLiveData.SyncLiveDataCallback() {
            @Override public void onDefinitionDataChanged() { }
            @Override public void onTabgenDataChanged() { tabgenChanged.set(true); }
        });
        AppSyncLiveData.getInstance().start(10000);
        // Row c is added on the server only after live data has started. Seeing it locally shows
        // that the poller fetched and stored it, and not a sync.
        server.putRow("tabgen", "tabname", "shops", "reckey", "c", "val01", "Shop c");
        await(tabgenChanged::get);
        assertEquals("Shop c", value("SELECT val01 FROM tabgen WHERE tabname = ? AND reckey = ?", "shops", "c"));
    }

    @Test
    public void aSegmentImageWithAMalformedUrlEndsTheSyncAndLetsTheNextOneStart() throws Exception {
        // A tabgens1 row marked downloadsync whose URL has a port that is not a number. Fetching
        // it should fail the data sync.
        server.putRow("tabgens1", "reckey", "a", "rectype", "LIST", "tabname", "shops",
                "val01", "http://shop:x/a.png", "downloadsync", "1"); // a non-numeric port
        AtomicReference<String> outcome = new AtomicReference<>();
        SyncDataCallback callback = new SyncDataCallback() {
            @Override public void onSuccess(boolean sent, boolean appBar, int groups, int files, DataChanged changed) { outcome.set("ok"); }
            @Override public void onFailure() { outcome.set("failed"); }
        };
        // true means the sync was accepted. The second call must also return true, which shows the
        // failed run cleared its running state.
        assertTrue(AppSyncProcess.getInstance().syncDataGetDataOnly(callback));
        // Waits for both the callback and the running flag to clear, so the second call is not
        // refused by a sync still winding down.
        await(() -> outcome.get() != null && !AppSyncProcess.getInstance().isSyncDataRunning());
        assertEquals("failed", outcome.get());
        assertTrue(AppSyncProcess.getInstance().syncDataGetDataOnly(callback));
    }

    @Test
    public void aSyncOnResumeRefusedForLackOfFreeSpaceLeavesTheAppFree() throws Exception {
        // synconresume makes FrmMdcApp ask for a sync on resume, and the free-space minimum is set
        // high enough for that sync to be refused.
        AppConfig.getInstance().setValue("guicustomenableappbar", true);
        AppConfig.getInstance().setValue("synconresume", true);
        AppConfig.getInstance().setValue("minfreespacetosync", 100000000);
        Robolectric.setupActivity(FrmMdcApp.class);
        await(() -> !AppConfig.getInstance().getBooleanValue("synconresume")); // the refused sync was asked for
        // The test passes only if the refusal leaves AppStatus not busy. An app left busy would
        // keep this wait from ending.
        await(() -> !AppStatus.isBusy("test"));
    }

    @Test
    public void aSyncFromTheGridRefusedForLackOfFreeSpaceLeavesTheAppFree() throws Exception {
        // Same refusal as the previous test, but the sync is started from the
        // FrmDataCollectionChoice menu.
        AppConfig.getInstance().setValue("minfreespacetosync", 100000000);
        FrmDataCollectionChoice main = Robolectric.setupActivity(FrmDataCollectionChoice.class);
        awaitClickGuard();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navMenuSync));
        await(() -> !AppStatus.isBusy("test"));
    }
}
