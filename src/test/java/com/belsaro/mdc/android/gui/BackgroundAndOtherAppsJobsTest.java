package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.gui.AccountJobsTest.await;
import static com.belsaro.mdc.android.gui.UpdateAndSignInJobsTest.answerShownMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.belsaro.mdc.android.StartApp;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppBackgroundScheduler;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.callback.syncprocess.LoginCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.SyncDataCallback;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.script.js.JSMUtil;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubs.devices.ShadowPlayServices;
import stubs.server.StandInSyncServer;

/**
 * The background jobs App.startup starts (IP info, metrics) against the stand-in server, and the
 * script utility's jobs that open other apps and videos from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class BackgroundAndOtherAppsJobsTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    private StandInSyncServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInSyncServer(0).addUser("ann@example.com", "secret");
    }

    @After
    public void tearDown() throws Exception {
        await(() -> !AppSyncProcess.getInstance().isSyncDataRunning()); // a sync left running would refuse the next test's
        App.getInstance().shutDown();
        server.close();
    }

    private void login() throws InterruptedException {
        AppLogin.getInstance().setConnectionParams(server.baseUrl(), "standin");
        final boolean[] loggedIn = { false };
        AppSyncProcess.getInstance().login("ann@example.com", "secret", AppLogin.LoginMethod.B2B, true, new LoginCallback() {
            @Override public void onSuccess(com.belsaro.mdc.android.sync.model.Login login) { loggedIn[0] = true; }
            @Override public void onFailure(String status, String error, com.belsaro.mdc.android.sync.model.LoginExtraData extraData) {}
        });
        await(() -> loggedIn[0]);
    }

    @Test
    public void remoteLoggingFollowsTheServersSettingAfterASync() throws Exception {
        app.startup(null);
        login();
        assertFalse(Logger.isRemoteLogEnabled());
        server.putConfig("remotelogenabled", "1");
        final boolean[] synced = { false };
        AppSyncProcess.getInstance().syncData(Robolectric.setupActivity(FrmDataCollectionChoice.class), new SyncDataCallback() {
            @Override public void onSuccess(boolean dbChanged, boolean hasBaseParamsChanged, int syncType, int newRecords, SyncDataCallback.DataChanged dataChanged) { synced[0] = true; }
            @Override public void onFailure() {}
        });
        await(() -> synced[0]);
        assertTrue(Logger.isRemoteLogEnabled());
    }

    @Test
    public void startupStoresTheIpInfoAndTheFiveMinuteStepPostsTheHttpMetrics() throws Exception {
        app.startup(null);
        AppConfig.getInstance().setValue("ipinfourl", server.baseUrl() + "/ipinfo");
        AppConfig.getInstance().setValue(AppConfig.ParamsKeys.METRICSBASEURL, server.baseUrl());
        app.shutDown();
        app.startup(null);
        await(() -> AppConfig.getInstance().getStringValue("ipinfo").contains("127.0.0.1"));

        login();
        // the scheduler's step every ten ticks of 30 s, as its thread runs it after five minutes
        Method sendMetrics = AppBackgroundScheduler.class.getDeclaredMethod("sendMetrics");
        sendMetrics.setAccessible(true);
        sendMetrics.invoke(AppBackgroundScheduler.getInstance());
        await(() -> server.outside().stream().anyMatch(s -> s.startsWith("/g-telemetry/")));
        String sent = server.outside().stream().filter(s -> s.startsWith("/g-telemetry/")).findFirst().get();
        JsonObject report = JsonParser.parseString(sent.substring(sent.indexOf(' ') + 1)).getAsJsonObject();
        assertEquals("ann@example.com", report.getAsJsonObject("metric_key").get("user").getAsString());
        assertTrue(report.getAsJsonObject("metric_key").get("ip_info").getAsString().contains("127.0.0.1"));
        JsonObject histogram = null, topK = null;
        for (JsonElement e : report.getAsJsonArray("data")) {
            String name = e.getAsJsonObject().get("name").getAsString();
            if (name.equals("mdc_http_time_histo")) histogram = e.getAsJsonObject().getAsJsonObject("data");
            if (name.equals("mdc_http_top_times")) topK = e.getAsJsonObject();
        }
        long events = 0;
        for (JsonElement n : histogram.getAsJsonArray("events")) events += n.getAsLong();
        assertTrue(events >= 1);
        assertTrue(topK.getAsJsonArray("data").get(0).getAsJsonObject().get("freq").getAsLong() >= 1);
    }

    /** The main screen reached from the launcher on a new install (the intro and activation on top). */
    private FrmMdcApp mainScreen() throws Exception {
        List<Activity> screens = StartApp.start(server, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return (FrmMdcApp) screens.stream().filter(a -> a instanceof FrmMdcApp).findFirst().get();
    }

    @Test
    public void otherAppsStartWhenInstalledElseTheStoreIsOffered() throws Exception {
        FrmMdcApp main = mainScreen();
        JSMUtil util = new JSMUtil(null, main, null); // the script utility module as the questionnaire script engine registers it
        String pkg = "com.belsaro.mdc.android.gui.survey";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName other = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(other, launcher);

        util.showMdcApp("Survey");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(pkg, started.getComponent().getPackageName());
        assertEquals("", started.getStringExtra("mdcintentextrauser"));

        util.showMdcApp("Missing");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.msgMdcAppNotFoundDownloadIt), answerShownMessage());
        assertEquals("market://details?id=com.belsaro.mdc.android.gui.missing", shadowOf(main).getNextStartedActivity().getDataString());

        util.showMdcMessenger("room");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.msgMessengerNotFoundDownloadIt), answerShownMessage());
    }

    /** A short silent PCM WAV file. */
    private static byte[] wav() {
        int samples = 1600;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        return b.array();
    }

    private FrmVideoPlayer play(JSMUtil util, Activity main, String type, String uri) {
        util.playVideo(type, uri, FrmVideoPlayer.FORCE_ORIENTATION_NONE, true);
        return Robolectric.buildActivity(FrmVideoPlayer.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void videoPlaysAnHttpFileAndReportsABadFileAndTheYouTubeFailure() throws Exception {
        FrmMdcApp main = mainScreen();
        JSMUtil util = new JSMUtil(null, main, null); // the script utility module as the questionnaire script engine registers it
        server.putResource("clip.wav", wav());
        server.putResource("bad.wav", "not a media file".getBytes(StandardCharsets.UTF_8));

        FrmVideoPlayer video = play(util, main, FrmVideoPlayer.MEDIA_TYPE_STREAMING_VIDEO, server.baseUrl() + "/resources/clip.wav");
        Player player = ((PlayerView) video.findViewById(R.id.streaming_mediaplayer)).getPlayer();
        await(() -> player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(null, player.getPlayerError());

        FrmVideoPlayer bad = play(util, main, FrmVideoPlayer.MEDIA_TYPE_STREAMING_VIDEO, server.baseUrl() + "/resources/bad.wav");
        await(() -> ((PlayerView) bad.findViewById(R.id.streaming_mediaplayer)).getPlayer().getPlayerError() != null);
        assertTrue(answerShownMessage().length() > 0);
        assertTrue(bad.isFinishing());

        FrmVideoPlayer youtube = play(util, main, FrmVideoPlayer.MEDIA_TYPE_YOUTUBE_VIDEO, "https://www.youtube.com/watch?v=abc&t=1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SERVICE_MISSING", answerShownMessage());
        assertTrue(youtube.isFinishing());
    }
}
