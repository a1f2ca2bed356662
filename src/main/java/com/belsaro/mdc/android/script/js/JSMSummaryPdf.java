/*
 * Collects PDF field values, a page-selection string and an annotation-link flag that scripts set,
 * so Java code can read them later through the getters. It also lets scripts ask for a PDF file to
 * be optimized. Scripts fill the state through the setters, other code reads it, and clear()
 * resets it for the next use. The field list is created once and handed out live, not copied.
 */
package com.belsaro.mdc.android.script.js;

import android.webkit.JavascriptInterface;

import com.belsaro.mdc.android.advancedfeatures.pdf.PdfField;
import com.belsaro.mdc.android.advancedfeatures.pdf.PdfUtil;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventListener;

import java.io.File;
import java.util.ArrayList;

public class JSMSummaryPdf extends AJSM {

    /**
     * Created in the constructor and never replaced, so clear() empties it in place and lists
     * already returned by getFieldList stay the same object.
     */
    private ArrayList<PdfField> mFieldList = null;
    private String mShowPages = "";
    private boolean mProcessAnnotationLink = false;

    /**
     * Constructor
     */
    public JSMSummaryPdf(JSEvaluator jsEvaluator, FrmMdcApp frmMdcApp, JSMEventListener jsmEventListener) {
        super(jsEvaluator, frmMdcApp, jsmEventListener);

        // create the list of pdf fields
        mFieldList = new ArrayList<>();
    }

    /**
     * Resets all three values to their initial state; the list object itself is kept.
     */
    public void clear() {
        mFieldList.clear();
        mShowPages = "";
        mProcessAnnotationLink = false;
    }

    public ArrayList<PdfField> getFieldList() {
        return mFieldList;
    }

    public String getShowPages() {
        return mShowPages;
    }

    public boolean isProcessAnnotationLink() {
        return mProcessAnnotationLink;
    }

    /**
     * Add the field to the pdf associated with the summary
     */
    @JavascriptInterface
    public void setField(String name, String value, int type) {
        // Entries are not merged by name: calling setField twice with the same name adds two
        // entries, in call order.
        PdfField field = new PdfField(name, value, type);
        mFieldList.add(field);
    }

    @JavascriptInterface
    public void setShowPages(String showPages) {
        // Stored exactly as given; the string is not parsed or checked here.
        mShowPages = showPages;
    }

    @JavascriptInterface
    public void setProcessAnnotationLink(boolean processAnnotationLink) {
        mProcessAnnotationLink = processAnnotationLink;
    }

    /**
     * Optimizes the pdf file; always returns true.
     */
    @JavascriptInterface
    public boolean optimizePdf(String pdfPath) {
        // Any failure, including a missing file, is reported and logged, but the method still
        // returns true.
        try {
            // The File is used only to produce an absolute path, so a relative path is resolved
            // against the process working directory.
            File pdfFile = new File(pdfPath);
            PdfUtil.optimize(pdfFile.getAbsolutePath());
        } catch (Exception e) {
            printJsExceprion(getName(), "optimizePdf(String path)", e);
            Logger.e(e);
        }

        return true;
    }

    public static final String getName() {
        return "JSMSummaryPdf";
    }

}
