package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.idle;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.launch;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.syncedDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.android.lib.gui.widget.planner.PlannerView;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;

import stubs.devices.ShadowPlayServices;
import stubs.graphics.ShadowFileImageDecoder;
import stubs.server.StandInSyncServer;
import stubs.webview.ShadowScriptWebView;

/**
 * The answer panels of a questionnaire opened from the main list, on questions and tables synced from the
 * stand-in server: lookups and calendar; PanelMediaJobsTest has the photo, signature, drawing and file panels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowScriptWebView.class, ShadowFileImageDecoder.class})
public class PanelJobsTest {

    // Recreated for every test in setUp and closed in tearDown, so no rows carry over between
    // tests.
    private StandInSyncServer server;

    @Before
    public void setUp() throws Exception {
        // A single user whose credentials the shared syncedDevice and launch helpers work against.
        server = new StandInSyncServer(0).addUser("ann@example.com", "secret");
    }

    @After
    public void tearDown() {
        // The app is shut down before its server goes away.
        App.getInstance().shutDown();
        server.close();
    }

    /** Questionnaire 7, an app-bar app whose questions are given as (tipo, options) pairs. */
    static void putQuestionnaire(StandInSyncServer server, String... tipoAndOptions) {
        // Every question row below refers to questionnaire 7 through its idq column.
        server.putQuestionnaire(7, "Survey");
        server.setKey("questionnairesext", "idq");
        // The whole questionnairesext row is fixed: only the questions differ between callers.
        server.putRow("questionnairesext", "idq", "7", "img", "", "flag1", "0", "flag2", "0", "flag3", "0", "flag4", "", "flag5", "|TBO:1|");
        server.setKey("questions", "idq", "idd");
        // Integer division drops a trailing odd argument. Questions get idd and qorder 1, 2, 3 in
        // argument order, so the panels come up in the order given; for example ("15", "", "13",
        // "") gives Q1 of tipo 15 and Q2 of tipo 13.
        for (int i = 0; i < tipoAndOptions.length / 2; i++) {
            String idd = String.valueOf(i + 1);
            // Every question gets custom1 "shops", the tabgen table the lookup panels below list
            // rows from.
            server.putRow("questions", "idq", "7", "idd", idd, "descrizione", "Q" + idd, "tipo", tipoAndOptions[2 * i], "idri", "0",
                    "qorder", idd, "required", "0", "condizione", tipoAndOptions[2 * i + 1], "custom1", "shops");
        }
    }

    // Waits until idle after the click, so the next panel is on screen before the caller looks for
    // its views.
    static void next(FrmMdcApp app) throws InterruptedException {
        app.findViewById(R.id.btnNext).performClick();
        idle();
    }

    /** The first view of a type in a tree. */
    static <T extends View> T find(View view, Class<T> type) {
        // The root is checked before its children, so the walk is a depth-first preorder and the
        // outermost match wins.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test in the loop condition ends the loop at once for a view that is not a
        // group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        // Null when no view in the tree has the type, so a caller's use of the result would then
        // fail.
        return null;
    }

    // Returns the first column of the first row as text, or null when the query matches no row;
    // the cursor is closed in every case.
    private static String value(String sql) {
        try (Cursor c = AppDb.getInstance().getSqliteDb().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void lookupPanelsStoreThePickedRow() throws Exception {
        // Four questions in panel order: the search lookup, the grid, the planner fed from tabgen
        // table agenda, and the acquisition lookup.
        putQuestionnaire(server, "126", "", "127", "", "18", "|CET:agenda|", "16", "");
        // Question 4 again, with the same idq and idd key as the row putQuestionnaire wrote, now
        // adding azionep1 9, which matches the idgracq of the two tabgenacq rows below.
        server.putRow("questions", "idq", "7", "idd", "4", "descrizione", "Q4", "tipo", "16", "idri", "0", "qorder", "4", "required", "0",
                "condizione", "", "custom1", "shops", "azionep1", "9");
        server.setKey("tabgenacq", "idgracq", "idacq");
        // Field 1 of group 9 names its lookup table in custom2's JSON; the supplier rows it picks
        // from follow.
        server.putRow("tabgenacq", "idgracq", "9", "idacq", "1", "tipo", "6", "descrizione", "Supplier", "acqorder", "1", "readonly", "0",
                "custom1", "", "custom2", "{\"tableName\":\"suppliers\"}");
        server.putRow("tabgenacq", "idgracq", "9", "idacq", "2", "tipo", "7", "descrizione", "Shelf", "acqorder", "2", "readonly", "0",
                "custom1", "", "custom2", "");
        server.setKey("tabgen", "tabname", "reckey");
        server.putRow("tabgen", "tabname", "shops", "reckey", "a", "val01", "Shop a");
        server.putRow("tabgen", "tabname", "shops", "reckey", "b", "val01", "Shop b");
        server.putRow("tabgen", "tabname", "suppliers", "reckey", "x", "val01", "Supplier x");
        server.putRow("tabgen", "tabname", "suppliers", "reckey", "y", "val01", "Supplier y");
        server.setKey("tabgendef", "tabname");
        server.putRow("tabgendef", "tabname", "shops", "tabdesc", "Shops", "descval01", "Name", "flag1", "", "flag2", "", "flag3", "");
        // Both events run from now to one second later, so they fall on the day the planner opens
        // on.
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
        // "zzz" matches neither shop, so the result layout has no rows.
        assertEquals(0, rows.getChildCount());
        search.setText("shop");
        app.findViewById(R.id.btnSearch).performClick();
        idle();
        // "shop" matches both rows; child 1 is the second, whose reckey "b" the answers table must
        // hold at the end.
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).findViewById(R.id.itemValue).performClick();
        idle();
        next(app);

        // the grid lists every row with a field each
        ((EditText) ((LinearLayout) app.findViewById(R.id.listLayoutResult)).getChildAt(0).findViewById(R.id.itemValue)).setText("3");
        next(app);

        // the planner shows the day's synced events; the one tapped is the answer
        PlannerView planner = app.findViewById(R.id.planner);
        // texts ends every TextView's text with a newline, so each check needs a shown text ending
        // in the event's title.
        assertTrue(texts(planner).contains("Visit ev1\n") && texts(planner).contains("Visit ev2\n"));
        ((View) withText(planner, "Visit ev1").getParent().getParent()).performClick();
        next(app);

        // each row of an acquisition lookup has its fields; a lookup field picks from its table in a dialog; the last
        // question saves
        app.findViewById(R.id.acqSpinn).performClick();
        idle();
        // The lookup's choices show in the most recent dialog.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The list comes from the suppliers table named in custom2, not from shops.
        assertTrue(texts(dialog).contains("Supplier x\n"));
        ((View) withText(dialog, "Supplier y")).performClick();
        idle();
        // a photo field: the thumbnail opens the photo dialog, whose Edit takes the photo again
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.findViewById(R.id.btnAddPhoto).performClick();
        idle();
        camera(app);
        LinearLayout thumbs = app.findViewById(R.id.llThumbContainer);
        thumbs.getChildAt(0).performClick();
        idle();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.edit)).performClick();
        idle();
        camera(app);
        // Taking the photo again from Edit leaves a single thumbnail, so the new photo takes the
        // old one's place.
        assertEquals(1, thumbs.getChildCount());
        next(app);
        // The photo answer is keyed by the shop, group 9 and field 2, and its value is a .jpg file
        // name.
        assertTrue(value("SELECT val01 FROM answersext WHERE idd = 4 AND keyval = '|shops|-|a|-|a|-|9|-|2|'").endsWith(".jpg"));
        // The planner answer keeps the tapped event's reckey.
        assertEquals("ev1", value("SELECT keyval FROM answersext WHERE idd = 3"));
        // The lookup field stores its table and the picked reckey in two columns: suppliers and y.
        assertEquals("suppliers|y", value("SELECT val01 || '|' || val02 FROM answersext WHERE idd = 4 AND keyval LIKE '|shops|-|a|%'"));
        // The search lookup's answer is the reckey of the second listed row.
        assertEquals("b", value("SELECT val FROM answers WHERE idd = 1"));
        // The grid stores the row's key in keyval and the typed 3 in val01.
        assertEquals("|shops|-|a|3", value("SELECT keyval || val01 FROM answersext WHERE idd = 2"));
    }

    /** The camera app asked for writes a photo at the URI it was given and returns. */
    static void camera(FrmMdcApp app) throws Exception {
        // Takes the capture intent the app started for a result; the test fails here if the app
        // started none.
        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        // The photo is written where the app's EXTRA_OUTPUT URI points, through the app's own
        // content resolver.
        try (OutputStream out = app.getContentResolver().openOutputStream(asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the app has to read the photo from the URI it handed out.
        shadowOf(app).receiveResult(asked.intent, Activity.RESULT_OK, null);
        idle();
    }

    /** The texts shown in a view tree. */
    private static String texts(View view) {
        // A TextView, EditText included, counts as a leaf: its own text is taken and its children
        // are not walked.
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
        // contentEquals compares by characters, so a styled or editable text still matches the
        // plain string.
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
}
