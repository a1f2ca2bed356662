package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.gui.AccountJobsTest.await;
import static com.belsaro.mdc.android.gui.PanelJobsTest.find;
import static com.belsaro.mdc.android.gui.PanelJobsTest.next;
import static com.belsaro.mdc.android.gui.PanelJobsTest.putQuestionnaire;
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
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppCache;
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

import stubs.devices.ShadowPlayServices;
import stubs.graphics.ShadowFileImageDecoder;
import stubs.server.StandInSyncServer;
import stubs.webview.ShadowScriptWebView;

/**
 * The media panels in a questionnaire opened from the main list: photo, signature, drawing and file answers, uploaded by
 * sync to the stand-in server. (A class of its own: the app keeps its public folder for the life of the process.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowScriptWebView.class, ShadowFileImageDecoder.class})
public class PanelMediaJobsTest {

    // Recreated for every test in setUp and closed in tearDown.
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

    /** Opens the capture form the panel asked for, draws a stroke, saves, and returns its result to the app. */
    private static void drawAndSave(FrmMdcApp app, int button) throws Exception {
        // The panel's button is what starts the capture form for a result; the intent it recorded
        // is taken next.
        app.findViewById(button).performClick();
        idle();
        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        // The form is built from the very intent the panel sent, so it gets the panel's extras;
        // setup takes it through create, start and resume.
        FrmDrawAndSignatureCapture capture = Robolectric.buildActivity(FrmDrawAndSignatureCapture.class, asked.intent).setup().get();
        // The pad is looked up by its class inside flSignPad.
        View pad = find(capture.findViewById(R.id.flSignPad), FrmDrawAndSignatureCapture.PadView.class);
        // A down at (5, 5) at time 0 and an up at (30, 20) at time 10 make one stroke, so there is
        // something to save.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 30, 20, 0));
        capture.findViewById(R.id.btnSignSave).performClick();
        // The form's recorded result code and intent are delivered to the app as if the form had
        // returned.
        shadowOf(app).receiveResult(asked.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        idle();
    }

    @Test
    public void photoSignatureDrawingAndFileAnswersAreUploadedBySync() throws Exception {
        // Five questions in panel order: camera photo, photo from a choice dialog, signature,
        // drawing and file; the second differs from the first only by condizione |PFG|.
        putQuestionnaire(server, "15", "", "15", "|PFG|", "13", "", "14", "", "17", "");
        syncedDevice(server);
        // Both files exist before launch: report.txt's three bytes are compared with the upload at
        // the end, and holiday.png is what the gallery pick returns.
        File picked = new File(Environment.getExternalStorageDirectory(), "report.txt");
        Files.write(picked.toPath(), new byte[]{7, 8, 9});
        File gallery = new File(Environment.getExternalStorageDirectory(), "holiday.png");
        try (OutputStream out = new FileOutputStream(gallery)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FrmMdcApp app = launch(server);
        // Camera for the capture, external storage read for the gallery and file panels.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity screen = shadowOf(app);

        // the camera app writes the photo at the URI it was given
        app.findViewById(R.id.btnTakeOrPickPhoto).performClick();
        idle();
        Intent camera = screen.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo goes to the URI the app put in EXTRA_OUTPUT; the result below carries no data.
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
        // A RecyclerView only creates item views once it is laid out, so without measure and
        // layout getChildAt would find none.
        choices.measure(0, 0);
        choices.layout(0, 0, 500, 500);
        // The second choice starts an ACTION_GET_CONTENT pick, as checked below.
        choices.getChildAt(1).performClick();
        idle();
        Intent pick = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The pick returns the file URI of the PNG written before launch.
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
        // Every adapter entry named report.txt gets the click, with position and id both equal to
        // its index.
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if ("report.txt".equals(files.getAdapter().getItem(i))) {
                files.performItemClick(null, i, i);
            }
        }
        idle();
        next(app);
        // One file is queued for each of the five answers before any sync.
        assertEquals(5, AppCache.getCacheFileToSendInstance().count());

        // the sync sends the answers and uploads each file; the server holds the bytes
        AtomicBoolean sent = new AtomicBoolean();
        // The callback only raises the flag on success, so a failed sync leaves await to give up.
        AppSyncProcess.getInstance().syncData(app, new SyncDataCallback() {
            @Override public void onSuccess(boolean t, boolean a, int g, int f, DataChanged d) { sent.set(true); }
            @Override public void onFailure() { }
        });
        await(sent::get);
        List<Map<String, String>> ext = server.received("answersext");
        assertEquals(5, ext.size());
        // Index i is question i + 1: the gallery photo is stored as .jpg too, the signature and
        // drawing as .png, and the picked file keeps its name.
        String[] endings = {".jpg", ".jpg", ".png", ".png", "report.txt"};
        for (int i = 0; i < 5; i++) {
            String name = ext.get(i).get("val01");
            assertEquals(String.valueOf(i + 1), ext.get(i).get("idd"));
            assertTrue(name, name.endsWith(endings[i]) && server.receivedFile(name).length > 0);
        }
        assertArrayEquals(new byte[]{7, 8, 9}, server.receivedFile("report.txt"));
        // The queue is empty once the uploads are done.
        assertEquals(0, AppCache.getCacheFileToSendInstance().count());
    }
}
