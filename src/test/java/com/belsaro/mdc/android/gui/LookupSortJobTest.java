/*
 * Checks the lookup question's sort action from end to end: the toolbar item built from the
 * question's sort title opens FrmLookupDragSort with the grid's rows. The reordered rows return
 * through the main form's activity result, which redraws the grid and runs the question's type 20
 * hook with the sorted rows. The hook's return value decides which question becomes current.
 */
package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.idle;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.launch;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.syncedDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.model.ParamTable;
import com.woxthebox.draglistview.DragListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.devices.ShadowPlayServices;
import stubs.server.StandInSyncServer;
import stubs.webview.ShadowScriptWebView;

/**
 * The toolbar sort action of a lookup question with a sort title (|LST:title|): FrmLookupDragSort, the rows
 * in their new order and the question's manual-sort hook (script type 20).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowScriptWebView.class})
public class LookupSortJobTest {

    // A new server is made for each test and closed after it.
    private StandInSyncServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port; one user is added for the sync login.
        server = new StandInSyncServer(0).addUser("ann@example.com", "secret");
    }

    @After
    public void tearDown() {
        // Shuts the app down before closing the server it syncs with.
        App.getInstance().shutDown();
        server.close();
    }

    @Test
    public void theSortActionOrdersTheGridRowsByHandAndHandsThemToTheHook() throws Exception {
        // Puts questionnaire 7 with a lookup question whose flags carry the sort title "Order".
        PanelJobsTest.putQuestionnaire(server, "127", "|LST:Order|", "3", "");
        server.setKey("tabgen", "tabname", "reckey");
        // Two rows of table shops, a then b, so the initial order is Shop a, Shop b.
        server.putRow("tabgen", "tabname", "shops", "reckey", "a", "val01", "Shop a");
        server.putRow("tabgen", "tabname", "shops", "reckey", "b", "val01", "Shop b");
        server.setKey("tabgendef", "tabname");
        // The table definition names its first value column, whose values the grid shows in
        // itemDesc.
        server.putRow("tabgendef", "tabname", "shops", "tabdesc", "Shops", "descval01", "Name", "flag1", "", "flag2", "", "flag3", "");
        server.setKey("scripts", "idd", "idq", "idref", "type");
        // The type 20 hook stores the sorted rows as the global 'sorted' and returns 2.
        server.putRow("scripts", "idq", "7", "idd", "1", "idref", "0", "type", "20", "script",
                "JSMCache.setGlobalValue('sorted', jsonSortedJSTabGen); return 2;");
        syncedDevice(server);
        FrmMdcApp app = launch(server);

        // The sort action is the first item of the options menu, titled with the sort title.
        MenuItem sort = shadowOf(app).getOptionsMenu().getItem(0);
        assertEquals("Order", sort.getTitle().toString());
        assertTrue(sort.getIcon() != null);
        shadowOf(app).clickMenuItem(sort.getItemId());
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FrmLookupDragSort.class.getName(), started.getComponent().getClassName());
        // The drag form receives the same title.
        assertEquals("Order", started.getStringExtra("keytitle"));

        // the first row dragged below the second and confirmed; the form's result goes back to the main form
        FrmLookupDragSort form = Robolectric.buildActivity(FrmLookupDragSort.class, started).setup().get();
        ((DragListView) form.findViewById(R.id.dlvLookupSort)).getAdapter().changeItemPosition(0, 1);
        // Confirming sets the form's result from the reordered rows, which are now b then a.
        form.findViewById(R.id.btnSortConfirm).performClick();
        // The result layout is fetched before the result is delivered; the assertions then read
        // what it contains after the redraw.
        LinearLayout shown = app.findViewById(R.id.listLayoutResult);
        // Delivers the drag form's code and intent to the main form, as the device would when the
        // form closes.
        shadowOf(app).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();

        // the grid shows the new order; the hook got the sorted rows and its idd 2 moved on there
        assertEquals("Shop b", ((TextView) shown.getChildAt(0).findViewById(R.id.itemDesc)).getText().toString());
        // The grid now shows b before a.
        assertEquals("Shop a", ((TextView) shown.getChildAt(1).findViewById(R.id.itemDesc)).getText().toString());
        ParamTable sorted = AppDb.getInstance().getDAOFactory().getDAOParamTable().getRecord("JS_GLOBAL_VAR", "sorted");
        String json = sorted.getParamvalue();
        // The hook received the rows in the new order, with Shop b before Shop a in its JSON.
        assertTrue(json, json.indexOf("Shop b") >= 0 && json.indexOf("Shop b") < json.indexOf("Shop a"));
        // The hook's return value of 2 made question idd 2 the current one.
        assertEquals(2, AppDataCollection.getInstance().getCurrentQuestion().getIdd());
    }
}
