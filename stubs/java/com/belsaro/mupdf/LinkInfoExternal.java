// Stand-in for the MuPDF viewer's com.belsaro.mupdf.LinkInfoExternal (MuPDF can't be had): a link's box and target.
package com.belsaro.mupdf;

public class LinkInfoExternal extends LinkInfo {
    public final String url;

    public LinkInfoExternal(float l, float t, float r, float b, String url) {
        super(l, t, r, b);
        this.url = url;
    }
}
