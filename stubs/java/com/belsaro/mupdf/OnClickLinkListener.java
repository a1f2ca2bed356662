// Stand-in for the MuPDF viewer's com.belsaro.mupdf.OnClickLinkListener (MuPDF can't be had): told when a
// link of the shown page is tapped.
package com.belsaro.mupdf;

public interface OnClickLinkListener {
    void onClickInLinkInternal(LinkInfoInternal linkInternal);

    void onClickInLinkExternal(LinkInfoExternal linkExternal);

    void onClickInLinkRemote(LinkInfoRemote linkRemote);
}
