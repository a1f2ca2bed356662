// Stand-in for the MuPDF viewer's com.belsaro.mupdf.OnClickFieldListener (MuPDF can't be had): told when a
// form field of the shown page is tapped (its name, type as iText's AcroFields.FIELD_TYPE_* - 7 is a signature -,
// value and the page drawn under its box), or when the page is tapped outside every field.
package com.belsaro.mupdf;

import android.graphics.Bitmap;

public interface OnClickFieldListener {
    void onClickInField(int currentPageIndex, String fieldExportValue, int fieldType, String fieldValue, Bitmap backgroundBitmap);

    void onClickOutOfField();
}
