// Stand-in for the MuPDF viewer's com.belsaro.mupdf.TextWord (MuPDF is a native renderer that can't be had):
// a word of a page's text and its box, as TextSelector reads it.
package com.belsaro.mupdf;

import android.graphics.RectF;

public class TextWord extends RectF {
    public String w = "";
}
