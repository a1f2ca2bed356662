// Stand-in for the MuPDF viewer's com.belsaro.mupdf.LinkInfoRemote (MuPDF can't be had): a link's box and target.
package com.belsaro.mupdf;

public class LinkInfoRemote extends LinkInfo {
    public final String fileSpec;

    public LinkInfoRemote(float l, float t, float r, float b, String fileSpec) {
        super(l, t, r, b);
        this.fileSpec = fileSpec;
    }
}
