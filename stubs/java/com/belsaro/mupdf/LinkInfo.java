// Stand-in for the MuPDF viewer's com.belsaro.mupdf.LinkInfo (MuPDF can't be had): a link's box on its page.
// Android's PdfRenderer reads no links, so the stand-in never reports one.
package com.belsaro.mupdf;

import android.graphics.RectF;

public class LinkInfo {
    public final RectF rect;

    public LinkInfo(float l, float t, float r, float b) {
        rect = new RectF(l, t, r, b);
    }
}
