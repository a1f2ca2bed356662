package com.belsaro.mdc.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.belsaro.mdc.android.StartApp;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.callback.syncprocess.LoginCallback;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.model.Questionnaire;
import com.belsaro.mdc.android.model.QuestionnaireExt;
import com.belsaro.mdc.android.model.QuestionnairesGroups;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.server.StandInSyncServer;

/**
 * The start jobs, each started from the manifest's launcher with the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class StartTest {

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

    private static Activity last(List<Activity> screens) {
        return screens.get(screens.size() - 1);
    }

    private List<Activity> launch() throws Exception {
        return StartApp.start(server, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void newInstallShowsActivationOnTheMainScreenAndTheIntroOnce() throws Exception {
        List<Activity> screens = launch();
        assertTrue(screens.get(screens.size() - 2) instanceof FrmMdcApp);
        assertTrue(last(screens) instanceof FrmIntro);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.txtActivationCode));

        last(screens).findViewById(R.id.btnIntroNext).performClick();
        App.getInstance().shutDown();
        assertTrue(last(launch()) instanceof FrmMdcApp);
    }

    @Test
    public void adminAccessFormShowsWhenItsFlagIsSet() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("mdcintentextraadminaccess", true);
        assertTrue(StartApp.start(server, intent).stream().anyMatch(a -> a instanceof FrmAdminAccess));
    }
}
