// Stand-in for the MuPDF viewer's com.belsaro.mupdf.LinkInfoInternal (MuPDF can't be had): a link's box and target.
package com.belsaro.mupdf;

public class LinkInfoInternal extends LinkInfo {
    public final int pageNumber;

    public LinkInfoInternal(float l, float t, float r, float b, int pageNumber) {
        super(l, t, r, b);
        this.pageNumber = pageNumber;
    }
}
