// Stand-in for the MuPDF viewer's com.belsaro.mupdf.MuPDFCore (MuPDF is a native renderer that can't be had):
// opens a PDF file, draws its pages with Android's android.graphics.pdf.PdfRenderer and reads its form fields
// (boxes, types, signature state) with iText, with only the members the app calls.
package com.belsaro.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.SparseIntArray;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MuPDFCore {

    /** A form field's widget on a page; box in page points, top-left origin. */
    public static class Field {
        public final int page;
        public final String name;
        public final int type;
        public final String value;
        public final RectF box;

        Field(int page, String name, int type, String value, RectF box) {
            this.page = page;
            this.name = name;
            this.type = type;
            this.value = value;
            this.box = box;
        }
    }

    private final String mPath;
    private final SparseIntArray mHighlightColors = new SparseIntArray();
    private ParcelFileDescriptor mFd;
    private PdfRenderer mRenderer;
    private int mPageCount;
    private final List<RectF> mPageSizes = new ArrayList<>();
    private final List<Field> mFields = new ArrayList<>();
    private final ArrayList<String> mBlankSignatures = new ArrayList<>();

    public MuPDFCore(Context context, String path) throws Exception {
        mPath = path;
        open();
    }

    private void open() throws Exception {
        mFields.clear();
        mPageSizes.clear();
        mBlankSignatures.clear();
        PdfReader reader = new PdfReader(mPath);
        try {
            mPageCount = reader.getNumberOfPages();
            for (int p = 1; p <= mPageCount; p++) {
                Rectangle size = reader.getPageSize(p);
                mPageSizes.add(new RectF(0, 0, size.getWidth(), size.getHeight()));
            }
            AcroFields form = reader.getAcroFields();
            mBlankSignatures.addAll(form.getBlankSignatureNames());
            for (Map.Entry<String, AcroFields.Item> entry : form.getFields().entrySet()) {
                String name = entry.getKey();
                int type = form.getFieldType(name);
                String value = type == AcroFields.FIELD_TYPE_SIGNATURE
                        ? (mBlankSignatures.contains(name) ? "" : name) : form.getField(name);
                List<AcroFields.FieldPosition> positions = form.getFieldPositions(name);
                if (positions == null) continue;
                for (AcroFields.FieldPosition position : positions) {
                    float pageHeight = mPageSizes.get(position.page - 1).height();
                    Rectangle r = position.position;
                    mFields.add(new Field(position.page - 1, name, type, value == null ? "" : value,
                            new RectF(r.getLeft(), pageHeight - r.getTop(), r.getRight(), pageHeight - r.getBottom())));
                }
            }
        } finally {
            reader.close();
        }
        try {
            mFd = ParcelFileDescriptor.open(new File(mPath), ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mFd);
        } catch (Exception | LinkageError e) {
            // no platform renderer here (e.g. on the JVM): the pages stay white, the fields still work
            destroy();
        }
    }

    public int countPages() {
        return mPageCount;
    }

    /** Page size in points. */
    public RectF getPageSize(int page) {
        return mPageSizes.get(page);
    }

    /** Draws the page at the given width in pixels, with the highlighted field types over it. */
    public Bitmap drawPage(int page, int width) {
        RectF size = mPageSizes.get(page);
        float scale = width / size.width();
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, Math.round(size.height() * scale)), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (mRenderer != null && page < mRenderer.getPageCount()) {
            PdfRenderer.Page pdfPage = mRenderer.openPage(page);
            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pdfPage.close();
        }
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        android.graphics.Paint paint = new android.graphics.Paint();
        for (Field field : mFields) {
            int color = mHighlightColors.get(field.type, 0);
            if (field.page == page && color != 0 && field.value.isEmpty()) {
                paint.setColor(color);
                canvas.drawRect(field.box.left * scale, field.box.top * scale, field.box.right * scale, field.box.bottom * scale, paint);
            }
        }
        return bitmap;
    }

    /** The field under the point (page points, top-left origin), or null. */
    public Field getFieldAt(int page, float x, float y) {
        for (Field field : mFields) {
            if (field.page == page && field.box.contains(x, y)) return field;
        }
        return null;
    }

    /** Fields of this type are drawn with this colour while they are empty. */
    public void addHighlightFileType(int fieldType, int color) {
        mHighlightColors.put(fieldType, color);
    }

    /** Names of the signature fields not signed yet. */
    public ArrayList<String> validateRequiredSignatureFields() {
        return new ArrayList<>(mBlankSignatures);
    }

    /** Reads the file again (after another form wrote into it). */
    public void reload() {
        destroy();
        try {
            open();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to reopen the pdf", e);
        }
    }

    public void destroy() {
        try {
            if (mRenderer != null) mRenderer.close();
            if (mFd != null) mFd.close();
        } catch (Exception | LinkageError e) {
            // Empty
        }
        mRenderer = null;
        mFd = null;
    }
}
