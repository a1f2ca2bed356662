/*
 * Checks the JSMUtil calls that hand content to other apps. Fake viewer activities are added to
 * the package manager, a questionnaire whose scripts call the module when leaving a question is
 * launched, and started() drains the activities the screen has started. Each test gets a new
 * server and shuts the App singleton down afterwards.
 */
package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.gui.AccountJobsTest.await;
import static com.belsaro.mdc.android.gui.AccountJobsTest.click;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.idle;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.launch;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.putSurvey;
import static com.belsaro.mdc.android.gui.QuestionnaireJobsTest.syncedDevice;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.devices.ShadowPlayServices;
import stubs.server.StandInSyncServer;
import stubs.webview.ShadowScriptWebView;

/**
 * JSMUtil's calls that open other apps, as a questionnaire's own script calls them. In a class of its
 * own: the files handed to other apps go through the app's public folder, which the app (and the
 * FileProvider its roots) keeps for the process's life, and each test has its own folders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowScriptWebView.class})
public class ScriptOtherAppsJobsTest {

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

    /** An activity of another app that takes the VIEW intents of the given schemes (and of this MIME type, if given). */
    private static void viewer(String pkg, String type, String... schemes) throws Exception {
        // The fake activity is named after its package, so the tests can tell which app an intent
        // resolved to.
        ComponentName other = new ComponentName(pkg, pkg + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        // With a type, the filter matches only intents that carry that MIME type, which is how the
        // PDF viewer takes only PDFs.
        if (type != null) {
            filter.addDataType(type);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(other, filter);
    }

    /** The activities started since the last look, in the order started. */
    private static List<Intent> started(Activity screen) {
        List<Intent> started = new ArrayList<>();
        // Robolectric hands out the most recently started activity first, so adding each one at
        // the front puts the list back in start order; the loop ends when none is left.
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; ) {
            started.add(0, i);
        }
        return started;
    }

    @Test
    public void utilOpensWebMapsAndDocumentsInOtherAppsAndShares() throws Exception {
        server.putResource("doc.pdf", "%PDF-1.4 doc".getBytes(StandardCharsets.UTF_8));
        putSurvey(server, "return 1;");
        // No filter takes the 'nothing:' scheme, so that openWebUrl starts nothing; that is why
        // seven activities are expected and not eight.
        server.putRow("scripts", "idq", "7", "idd", "1", "idref", "0", "type", "11", "script", "JSMUtil.openWebUrl('https://example.com/a'); JSMUtil.openWebUrl('nothing:here');\n"
                + "JSMUtil.showMap('Via Roma 1'); JSMUtil.showMap(45.5, 9.25); JSMUtil.navigateTo('Via Roma 1'); JSMUtil.navigateTo(45.5, 9.25);\n"
                + "JSMUtil.sharePicture(JSMUtil.saveFile('pic.png', 'aGk='));\n"
                + "JSMUtil.openDocument('" + server.baseUrl() + "/resources/doc.pdf');");
        server.putRow("scripts", "idq", "7", "idd", "2", "idref", "0", "type", "11", "script", "JSMUtil.openContent(); JSMUtil.shareContent();");
        // Question 2 is a summary question; its own type 11 hook opens and then shares its
        // content.
        server.putRow("questions", "idq", "7", "idd", "2", "descrizione", "Summary", "tipo", "60", "idri", "0", "qorder", "2", "required", "0");
        // the other apps: a browser, the maps app, a PDF viewer (no app takes "nothing:")
        viewer("com.example.browser", null, "https");
        viewer("com.google.android.apps.maps", null, "geo", "google.navigation");
        // This viewer takes only content URIs of PDFs, which is the form in which the downloaded
        // document is handed over.
        viewer("com.example.pdf", "application/pdf", "content");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        syncedDevice(server);
        FrmMdcApp app = launch(server);

        // leaving the first question: the web page, the maps, the picture shared, the document downloaded and viewed
        ((TextView) app.findViewById(R.id.txtInput)).setText("Ann");
        click(app.findViewById(R.id.btnNext));
        List<Intent> started = new ArrayList<>();
        // The single | evaluates both sides, so every poll moves the newly started intents into
        // the list and also checks the size.
        await(() -> started.addAll(started(app)) | started.size() >= 7);
        assertEquals(7, started.size());
        assertEquals("https://example.com/a", started.get(0).getDataString());
        // Address lookups are URL-encoded: showMap writes the space as %20 and navigateTo as +,
        // while coordinates go into the query as they are.
        String[] maps = {"geo:0,0?q=Via%20Roma%201", "geo:45.5,9.25?q=45.5,9.25", "google.navigation:q=Via+Roma+1", "google.navigation:q=45.5,9.25"};
        for (int i = 0; i < 4; i++) {
            assertEquals(Intent.ACTION_VIEW, started.get(i + 1).getAction());
            assertEquals("com.google.android.apps.maps", started.get(i + 1).getPackage());
            assertEquals(maps[i], started.get(i + 1).getDataString());
        }
        // Sharing goes through a chooser; the SEND intent is inside it as EXTRA_INTENT.
        Intent picture = started.get(5).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, started.get(5).getAction());
        assertEquals(Intent.ACTION_SEND, picture.getAction());
        assertEquals("image/png", picture.getType());
        // The picture is saved as toshare.png in the external files folder and is handed over as a
        // provider URI under external_files.
        assertEquals("/external_files/toshare.png", ((Uri) picture.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        Intent document = started.get(6).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, document.getAction());
        assertEquals("application/pdf", document.getType());
        assertEquals("/external_files/toshare.pdf", document.getData().getPath());
        // The document is downloaded into the external files folder before it is opened, and the
        // file holds the server's bytes unchanged.
        assertEquals("%PDF-1.4 doc", new String(Files.readAllBytes(Paths.get(app.getExternalFilesDir(null).getPath(), "toshare.pdf")), StandardCharsets.UTF_8));

        // leaving the summary: its PDF opened in the viewer, then shared
        click(app.findViewById(R.id.btnNext));
        idle();
        // Only the two intents from the summary are left, since the earlier ones were drained
        // above.
        List<Intent> summary = started(app);
        assertEquals(2, summary.size());
        assertEquals(Intent.ACTION_VIEW, summary.get(0).getAction());
        assertEquals("application/pdf", summary.get(0).getType());
        assertEquals("/external_files/toshare.pdf", summary.get(0).getData().getPath());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, summary.get(1).getAction());
        // shareContent sends the summary as attachment.pdf, a file separate from the toshare.pdf
        // that openContent opened.
        assertEquals("/external_files/attachment.pdf", summary.get(1).<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).getPath());
    }
}
