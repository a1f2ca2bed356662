package com.belsaro.mdc.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.NotificationHistory;
import com.belsaro.mdc.android.model.eventbus.AdminAccessEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The forms the menus and checks of the start path open, on a started app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFormsTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        app.startup(null);
    }

    @After
    public void tearDown() {
        app.shutDown();
    }

    @Test
    public void notificationHistoryShowsTheStoredNotificationsOrItsEmptyMessage() throws Exception {
        FrmNotificationHistory empty = Robolectric.setupActivity(FrmNotificationHistory.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.lblNotificationHistoryEmpty).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.lvNotificationHistory).getVisibility());

        AppDb.getInstance().getDAOFactory().getDAONotificationHistory()
                .insertRecord(new NotificationHistory("", "", "", "", "", "20260101120000", "Older"), false);
        AppDb.getInstance().getDAOFactory().getDAONotificationHistory()
                .insertRecord(new NotificationHistory("", "", "", "", "", "20260102120000", "Newer"), false);
        FrmNotificationHistory frm = Robolectric.setupActivity(FrmNotificationHistory.class);
        ListView list = frm.findViewById(R.id.lvNotificationHistory);
        assertEquals(View.GONE, frm.findViewById(R.id.lblNotificationHistoryEmpty).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().endsWith("Newer"));
    }

    @Test
    public void introClosedOnceStaysHiddenAfterARestart() {
        assertFalse(AppConfig.getInstance().getBooleanValue("hideintro"));
        FrmIntro intro = Robolectric.setupActivity(FrmIntro.class);
        // "introspecs" holds one page: its button ends the intro
        intro.findViewById(R.id.btnIntroNext).performClick();
        assertTrue(intro.isFinishing());

        app.shutDown();
        app.startup(null);
        assertTrue(AppConfig.getInstance().getBooleanValue("hideintro"));
    }

    @Test
    public void adminAccessFormClosesWhenTheAdminSessionEnds() {
        FrmAdminAccess frm = Robolectric.setupActivity(FrmAdminAccess.class);
        EventBus.getDefault().post(new AdminAccessEvent(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(frm.isFinishing());

        EventBus.getDefault().post(new AdminAccessEvent(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(frm.isFinishing());
    }
}
