package com.belsaro.mdc.android.gui;

import com.belsaro.mdc.android.StartApp;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.devices.ShadowPlayServices;
import stubs.devices.ShadowPlayServicesRpc;
import stubs.server.StandInSyncServer;
import stubs.webview.ShadowScriptWebView;

/**
 * The start command with a questionnaire (README): a remembered user syncs a questionnaire from the
 * stand-in server, the app is started from the launcher, opens it, and the question screen's view
 * tree is printed; the user's push token goes from the Play services stand-in to the server, as in
 * StartApp. Run: mvn -B test -Dtest=StartQuestionnaire
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServicesRpc.class, ShadowScriptWebView.class})
public class StartQuestionnaire {

    @Test
    public void start() throws Exception {
        ShadowPlayServicesRpc.install(RuntimeEnvironment.getApplication());
        try (StandInSyncServer server = new StandInSyncServer(0).addUser("ann@example.com", "secret")) {
            QuestionnaireJobsTest.putSurvey(server, "return 1;");
            QuestionnaireJobsTest.syncedDevice(server);
            FrmMdcApp screen = QuestionnaireJobsTest.launch(server);
            System.out.println("== Questionnaire opened: " + AppDataCollection.getInstance().getCurrentQuestionnaire().getNormalizedDesc());
            StartApp.printTree(screen.getWindow().getDecorView(), 0);
        }
    }
}
