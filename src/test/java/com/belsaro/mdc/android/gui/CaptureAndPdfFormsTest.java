/*
 * Exercises three forms end to end under Robolectric: a drawing or signature captured on a pad and
 * saved as an image, lookup rows reordered by drag and returned, and a generated PDF that is
 * filled, signed in its signature field and then displayed. Each test builds the form from an
 * intent, drives it with touches or clicks, and then reads the form's result or the files it
 * wrote. The app is started before every test and shut down after it, so each test gets a freshly
 * initialised App.
 */
package com.belsaro.mdc.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belsaro.mdc.android.advancedfeatures.pdf.PdfField;
import com.belsaro.mdc.android.advancedfeatures.pdf.PdfMapper;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mupdf.MuPDFCore;
import com.itextpdf.text.Document;
import com.woxthebox.draglistview.DragListView;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The drawing/signature capture the question panels open, and the summary PDF signed and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureAndPdfFormsTest {

    /**
     * Gives each test its own folder for the PDF template and the summary; the folder is removed
     * when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Robolectric's application object, cast to the app's own App so that startup and shutDown can
     * be called on it.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Startup runs before any form is built, because the forms rely on the initialised app and
        // AppConfig.
        app.startup(null);
    }

    @After
    public void tearDown() {
        // Shuts the app down so that state does not carry over into the next test.
        app.shutDown();
    }

    /**
     * Draws one stroke on a view by sending a down, a move and an up event, so the pad has
     * something to save.
     */
    private static void draw(View pad) {
        // Lays the view out at 300 by 200 first; without a size the touch points would fall
        // outside it.
        pad.layout(0, 0, 300, 200);
        long t = SystemClock.uptimeMillis();
        // All three events share the same down time t, with event times t, t+10 and t+20, so they
        // form one gesture running from (20,20) to (200,150).
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 150, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 150, 0));
    }

    /**
     * Builds the activity with the given intent and runs setup, which takes it through create,
     * start and resume, before returning the instance.
     */
    private static <T extends Activity> T start(Class<T> form, Intent intent) {
        return Robolectric.buildActivity(form, intent).setup().get();
    }

    @Test
    public void signatureIsSavedAsTheImageFileThePanelReads() {
        // Type 2 and a background text open the capture form, with the "7-3-12" prefix for the
        // image name and an empty path meaning no earlier image.
        Intent in = new Intent(app, FrmDrawAndSignatureCapture.class)
                .putExtra("signatureImageNamePrefix", "7-3-12").putExtra("signatureImagFilePath", "")
                .putExtra("drawType", 2).putExtra("txtBackground", "Sign here");
        FrmDrawAndSignatureCapture frm = start(FrmDrawAndSignatureCapture.class, in);
        // The pad is the third child of the flSignPad frame, so the stroke is drawn on that child.
        draw(((FrameLayout) frm.findViewById(R.id.flSignPad)).getChildAt(2));
        frm.findViewById(R.id.btnSignSave).performClick();

        // Saving with a stroke finishes the form with RESULT_OK.
        assertTrue(frm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(frm).getResultCode());
        String path = shadowOf(frm).getResultIntent().getExtras().getString("signatureImagFilePath");
        // The saved file's name starts with the prefix from the intent followed by an underscore.
        assertTrue(new File(path).getName().startsWith("7-3-12_"));
        // decodeFile returns null for anything that is not an image, so a non-null bitmap shows
        // that real image data was written.
        assertNotNull(BitmapFactory.decodeFile(path));

        // deleting the drawing returns an empty path: the panel shows its capture button again
        FrmDrawAndSignatureCapture again = start(FrmDrawAndSignatureCapture.class, in.putExtra("signatureImagFilePath", path));
        // The second form opens on the saved path; deleting and then saving must report an empty
        // path rather than the old file.
        again.findViewById(R.id.btnSignDelete).performClick();
        again.findViewById(R.id.btnSignSave).performClick();
        assertEquals("", shadowOf(again).getResultIntent().getExtras().getString("signatureImagFilePath"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void lookupRowsDraggedComeBackInTheirNewOrder() {
        // Three rows with keys a, b and c, each given only a DETAIL segment.
        ArrayList<TabGen> rows = new ArrayList<>();
        for (String key : new String[]{"a", "b", "c"}) {
            TabGen tg = new TabGen();
            tg.setKey(key);
            // rows without a LIST segment show no image
            TabGenSegment detail = new TabGenSegment();
            detail.setRectype("DETAIL");
            tg.setTabGenFirstSegment(detail);
            rows.add(tg);
        }
        // The rows travel to the form as a serializable extra; the form sends them back under
        // "keyreturndata".
        Intent in = new Intent(app, FrmLookupDragSort.class).putExtra("keyidq", 7).putExtra("keyidd", 3)
                .putExtra("keytabgenarraydata", rows).putExtra("keytitle", "Order");
        FrmLookupDragSort frm = start(FrmLookupDragSort.class, in);
        DragListView list = frm.findViewById(R.id.dlvLookupSort);
        // Moving position 0 to position 2 turns a, b, c into b, c, a, which gives the b first and
        // a last that the assertions expect.
        list.getAdapter().changeItemPosition(0, 2);
        frm.findViewById(R.id.btnSortConfirm).performClick();

        ArrayList<TabGen> sorted = (ArrayList<TabGen>) shadowOf(frm).getResultIntent().getSerializableExtra("keyreturndata");
        assertEquals("b", sorted.get(0).getKey());
        assertEquals("a", sorted.get(2).getKey());
        // No row is lost or duplicated by the move.
        assertEquals(3, sorted.size());
    }

    @Test
    public void summaryPdfIsSignedInItsFieldAndShown() throws Exception {
        // Builds a one-page template with iText: a text field "name" and an unsigned signature
        // field "customerSign".
        File template = tmp.newFile("template.pdf");
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(template));
        document.open();
        document.add(new Paragraph("Summary"));
        writer.addAnnotation(new TextField(writer, new Rectangle(50, 700, 250, 720), "name").getTextField());
        PdfFormField sign = PdfFormField.createSignature(writer);
        sign.setFieldName("customerSign");
        // The signature field gets a visible widget rectangle and the print flag, so it is a
        // placed field that can be signed.
        sign.setWidget(new Rectangle(50, 500, 250, 560), PdfAnnotation.HIGHLIGHT_INVERT);
        sign.setFlags(PdfAnnotation.FLAGS_PRINT);
        writer.addAnnotation(sign);
        document.close();
        // The summary's name begins with the same "7-3-12" prefix; the viewer later shows it as
        // its title.
        File summary = new File(tmp.getRoot(), "7-3-12_summary.pdf");
        // Fills only the "name" text field into the summary copy, leaving the signature field as
        // it is.
        new PdfMapper(app, template.getAbsolutePath(), summary.getAbsolutePath(), "", false)
                .fillPdfIfNecessary(Collections.singletonList(new PdfField("name", "Ada", PdfField.TYPE_TEXT)));

        MuPDFCore core = new MuPDFCore(app, summary.getAbsolutePath());
        // Before any signing, customerSign is the only field that validateRequiredSignatureFields
        // reports.
        assertEquals(Collections.singletonList("customerSign"), core.validateRequiredSignatureFields());

        Intent in = new Intent(app, FrmSignature.class).putExtra("KEY_PDF", summary.getAbsolutePath())
                .putExtra("KEY_SIGN_FIELD_NAME", "customerSign").putExtra("KEY_BACKGROUND_PNG", "")
                .putExtra("KEY_BACKGROUND_TEXT", "");
        // with a promo code the advanced form signs only with a licence: none here, nothing is written
        AppConfig.getInstance().setValue("namirialpromocodefromstring", "PROMO-1");
        // Uses a copy of the intent with its class changed, so that the original intent still
        // opens the plain signature form later.
        FrmSignatureAdvanced advanced = start(FrmSignatureAdvanced.class, new Intent(in).setClass(app, FrmSignatureAdvanced.class));
        draw(((FrameLayout) advanced.findViewById(R.id.flSignPad)).getChildAt(2));
        advanced.findViewById(R.id.btnSignSave).performClick();
        // With the promo code set and no licence, saving disables the save button.
        assertFalse(advanced.findViewById(R.id.btnSignSave).isEnabled());
        // Reloads the file from disk; customerSign is still listed, which shows the advanced form
        // wrote nothing.
        core.reload();
        assertEquals(Collections.singletonList("customerSign"), core.validateRequiredSignatureFields());

        // The plain form gets the same path, field name and empty background values.
        FrmSignature frm = start(FrmSignature.class, in);
        draw(((FrameLayout) frm.findViewById(R.id.flSignPad)).getChildAt(2));
        frm.findViewById(R.id.btnSignSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(frm).getResultCode());
        core.reload();
        // After the plain form's save, the reloaded file has no unsigned required fields.
        assertTrue(core.validateRequiredSignatureFields().isEmpty());
        core.destroy();

        FrmPdfView view = start(FrmPdfView.class, new Intent(app, FrmPdfView.class).putExtra("pdffilepath", summary.getAbsolutePath()));
        // The one-page summary puts exactly one child into the viewer's content layout.
        assertEquals(1, ((LinearLayout) view.findViewById(R.id.llPdfContent)).getChildCount());
        // The viewer's title is the file name alone, without its folder.
        assertEquals("7-3-12_summary.pdf", view.getTitle().toString());
    }
}
