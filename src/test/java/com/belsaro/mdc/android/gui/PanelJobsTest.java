package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.gui.AccountJobsTest.await;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.idle;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.launch;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.syncedDevice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsaro.android.lib.gui.widget.planner.PlannerView;

import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppCache;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.callback.syncprocess.SyncDataCallback;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.graphics.ShadowFileImageDecoder;
import stubs.server.StandInSyncServer;
import stubs.webview.ShadowScriptWebView;

/**
 * The answer panels of a questionnaire opened from the main list, on questions and tables synced from the
 * stand-in server: lookups and calendar (job 21), photo, signature, drawing and file (job 22).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowScriptWebView.class, ShadowFileImageDecoder.class})
public class PanelJobsTest {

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

    /** Questionnaire 7, an app-bar app whose questions are given as (tipo, options) pairs. */
    private void putQuestionnaire(String... tipoAndOptions) {
        server.putQuestionnaire(7, "Survey");
        server.setKey("questionnairesext", "idq");
        server.putRow("questionnairesext", "idq", "7", "img", "", "flag1", "0", "flag2", "0", "flag3", "0", "flag4", "", "flag5", "|TBO:1|");
        server.setKey("questions", "idq", "idd");
        for (int i = 0; i < tipoAndOptions.length / 2; i++) {
            String idd = String.valueOf(i + 1);
            server.putRow("questions", "idq", "7", "idd", idd, "descrizione", "Q" + idd, "tipo", tipoAndOptions[2 * i], "idri", "0",
                    "qorder", idd, "required", "0", "condizione", tipoAndOptions[2 * i + 1], "custom1", "shops");
        }
    }

    private static void next(FrmMdcApp app) throws InterruptedException {
        app.findViewById(R.id.btnNext).performClick();
        idle();
    }

    /** The first view of a type in a tree. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String value(String sql) {
        try (Cursor c = AppDb.getInstance().getSqliteDb().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void lookupPanelsStoreThePickedRow() throws Exception {
        putQuestionnaire("126", "", "127", "", "18", "|CET:agenda|");
        server.setKey("tabgen", "tabname", "reckey");
        server.putRow("tabgen", "tabname", "shops", "reckey", "a", "val01", "Shop a");
        server.putRow("tabgen", "tabname", "shops", "reckey", "b", "val01", "Shop b");
        server.setKey("tabgendef", "tabname");
        server.putRow("tabgendef", "tabname", "shops", "tabdesc", "Shops", "descval01", "Name", "flag1", "", "flag2", "", "flag3", "");
        long now = System.currentTimeMillis();
        for (String key : new String[]{"ev1", "ev2"}) {
            server.putRow("tabgen", "tabname", "agenda", "reckey", key, "val01", "event://{\"eventID\":\"" + key + "\",\"title\":\"Visit " + key
                    + "\",\"description\":\"\",\"tabName\":\"\",\"recKey\":\"\",\"idi\":\"\",\"color\":\"#FF0000\",\"startTime\":" + now + ",\"endTime\":" + (now + 1000) + ",\"selectable\":1}");
        }
        syncedDevice(server);
        FrmMdcApp app = launch(server);

        // a search that matches nothing shows the empty list; one that matches lists the rows to pick
        EditText search = app.findViewById(R.id.txtSearch);
        search.setText("zzz");
        app.findViewById(R.id.btnSearch).performClick();
        idle();
        LinearLayout rows = app.findViewById(R.id.listLayoutResult);
        assertEquals(0, rows.getChildCount());
        search.setText("shop");
        app.findViewById(R.id.btnSearch).performClick();
        idle();
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).findViewById(R.id.itemValue).performClick();
        idle();
        next(app);

        // the grid lists every row with a field each
        ((EditText) ((LinearLayout) app.findViewById(R.id.listLayoutResult)).getChildAt(0).findViewById(R.id.itemValue)).setText("3");
        next(app);

        // the planner shows the day's synced events; the one tapped is the answer; the last question saves
        PlannerView planner = app.findViewById(R.id.planner);
        assertTrue(texts(planner).contains("Visit ev1\n") && texts(planner).contains("Visit ev2\n"));
        ((View) withText(planner, "Visit ev1").getParent().getParent()).performClick();
        next(app);
        assertEquals("ev1", value("SELECT keyval FROM answersext WHERE idd = 3"));
        assertEquals("b", value("SELECT val FROM answers WHERE idd = 1"));
        assertEquals("|shops|-|a|3", value("SELECT keyval || val01 FROM answersext WHERE idd = 2"));
    }

    /** The texts shown in a view tree. */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The TextView showing a text in a view tree. */
    private static TextView withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the capture form the panel asked for, draws a stroke, saves, and returns its result to the app. */
    private static void drawAndSave(FrmMdcApp app, int button) throws Exception {
        app.findViewById(button).performClick();
        idle();
        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        FrmDrawAndSignatureCapture capture = Robolectric.buildActivity(FrmDrawAndSignatureCapture.class, asked.intent).setup().get();
        View pad = find(capture.findViewById(R.id.flSignPad), FrmDrawAndSignatureCapture.PadView.class);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 30, 20, 0));
        capture.findViewById(R.id.btnSignSave).performClick();
        shadowOf(app).receiveResult(asked.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        idle();
    }

    @Test
    public void photoSignatureDrawingAndFileAnswersAreUploadedBySync() throws Exception {
        putQuestionnaire("15", "", "15", "|PFG|", "13", "", "14", "", "17", "");
        syncedDevice(server);
        File picked = new File(Environment.getExternalStorageDirectory(), "report.txt");
        Files.write(picked.toPath(), new byte[]{7, 8, 9});
        File gallery = new File(Environment.getExternalStorageDirectory(), "holiday.png");
        try (OutputStream out = new FileOutputStream(gallery)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FrmMdcApp app = launch(server);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity screen = shadowOf(app);

        // the camera app writes the photo at the URI it was given
        app.findViewById(R.id.btnTakeOrPickPhoto).performClick();
        idle();
        Intent camera = screen.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        screen.receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        next(app);

        // a photo picked from the gallery
        app.findViewById(R.id.btnTakeOrPickPhoto).performClick();
        idle();
        RecyclerView choices = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        choices.measure(0, 0);
        choices.layout(0, 0, 500, 500);
        choices.getChildAt(1).performClick();
        idle();
        Intent pick = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
        idle();
        next(app);

        drawAndSave(app, R.id.btnSign);
        next(app);
        drawAndSave(app, R.id.btnDraw);
        next(app);

        // the file chooser lists the storage folder
        app.findViewById(R.id.btnChooseFile).performClick();
        idle();
        ListView files = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if ("report.txt".equals(files.getAdapter().getItem(i))) {
                files.performItemClick(null, i, i);
            }
        }
        idle();
        next(app);
        assertEquals(5, AppCache.getCacheFileToSendInstance().count());

        // the sync sends the answers and uploads each file; the server holds the bytes
        AtomicBoolean sent = new AtomicBoolean();
        AppSyncProcess.getInstance().syncData(app, new SyncDataCallback() {
            @Override public void onSuccess(boolean t, boolean a, int g, int f, DataChanged d) { sent.set(true); }
            @Override public void onFailure() { }
        });
        await(sent::get);
        List<Map<String, String>> ext = server.received("answersext");
        assertEquals(5, ext.size());
        String[] endings = {".jpg", ".jpg", ".png", ".png", "report.txt"};
        for (int i = 0; i < 5; i++) {
            String name = ext.get(i).get("val01");
            assertEquals(String.valueOf(i + 1), ext.get(i).get("idd"));
            assertTrue(name, name.endsWith(endings[i]) && server.receivedFile(name).length > 0);
        }
        assertArrayEquals(new byte[]{7, 8, 9}, server.receivedFile("report.txt"));
        assertEquals(0, AppCache.getCacheFileToSendInstance().count());
    }
}
