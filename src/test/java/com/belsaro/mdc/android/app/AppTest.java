package com.belsaro.mdc.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.belsaro.mdc.android.model.eventbus.ChangedAppConfigEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        app.shutDown();
    }

    private static List<String> columns(android.database.sqlite.SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(1));
        }
        return names;
    }

    @Test
    public void firstStartCreatesTheDatabaseFromTheSchema() {
        assertFalse(app.getDatabasePath(AppDb.PLAIN_DATABASE_NAME).exists());
        app.startup(null);

        assertTrue(app.imRunning());
        try (Cursor c = AppDb.getInstance().getSqliteDb().rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name IN "
                        + "('answers','answersgroups','answersextra','configtable','questionnaires','questionnairesgroups',"
                        + "'questions','questionnairesdrafts','tabgendef','tabgenext','paramtable','dcpersistence','tabbars')",
                new String[0])) {
            assertEquals(13, c.getCount());
        }
        app.shutDown();
        assertFalse(app.imRunning());
        assertTrue(app.getDatabasePath(AppDb.PLAIN_DATABASE_NAME).exists());
    }

    @Test
    public void olderDatabaseIsUpgraded() {
        File file = app.getDatabasePath(AppDb.PLAIN_DATABASE_NAME);
        file.getParentFile().mkdirs();
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE answers (idq INT, idgr INT, idd INT, val VARCHAR(450), dttime VARCHAR(14), modified INT, PRIMARY KEY (idq,idgr,idd))");
        old.execSQL("CREATE TABLE questions (idq INT, idd INT, descrizione VARCHAR(255), modified INT)");
        old.execSQL("INSERT INTO answers VALUES (1, 2, 3, 'kept', '20240101120000', 1)");
        old.setVersion(30);
        old.close();

        app.startup(null);

        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(file.getPath(), null, 0);
        try {
            assertEquals(32, db.getVersion());
            assertTrue(columns(db, "answers").contains("sendstatus"));
            assertTrue(columns(db, "questions").containsAll(List.of("custom1", "custom5")));
            try (Cursor c = db.rawQuery("SELECT val FROM answers WHERE idq=1 AND idgr=2 AND idd=3", null)) {
                assertTrue(c.moveToFirst());
                assertEquals("kept", c.getString(0));
            }
        } finally {
            db.close();
        }
    }

    public static class ConfigListener {
        final List<String> categories = new ArrayList<>();

        @Subscribe
        public void onEvent(ChangedAppConfigEvent event) {
            categories.add(event.getCategory());
        }
    }

    @Test
    public void configKeysSurviveARestartAndReadByTheirRules() {
        app.startup(null);
        AppConfig cfg = AppConfig.getInstance();
        cfg.notifyChange(); // the singleton outlives the test's process: report what earlier tests left
        cfg.setValue("serverurl", "http://127.0.0.1:8080");
        cfg.setValue("remotelogin", true);
        cfg.setValue("lastlogints", 1700000000123L);
        ConfigListener listener = new ConfigListener();
        EventBus.getDefault().register(listener);
        try {
            cfg.notifyChange();
        } finally {
            EventBus.getDefault().unregister(listener);
        }
        assertEquals(List.of("LASTLOGINTS,REMOTELOGIN,SERVERURL"), listener.categories);
        app.shutDown();

        app.startup(null);
        cfg = AppConfig.getInstance();
        assertEquals("http://127.0.0.1:8080", cfg.getStringValue("serverurl"));
        assertTrue(cfg.getBooleanValue("remotelogin"));
        assertEquals(1, cfg.getIntValue("remotelogin"));
        assertEquals(1700000000123L, cfg.getLongValue("lastlogints"));
        // missing keys and values that are not numbers
        assertEquals("", cfg.getStringValue("nokey"));
        assertEquals(0, cfg.getIntValue("nokey"));
        assertEquals(7, cfg.getIntValue("nokey", 7));
        assertEquals(7, cfg.getIntValue("serverurl", 7));
        assertFalse(cfg.getBooleanValue("serverurl"));
        cfg.setValue("flag", "true");
        assertTrue(cfg.getBooleanValue("flag"));
    }
}
