// Stand-in for the MuPDF viewer's com.belsaro.mupdf.TextProcessor (MuPDF can't be had): what TextSelector
// reports the selected words to, line by line.
package com.belsaro.mupdf;

public interface TextProcessor {
    void onStartLine();

    void onWord(TextWord word);

    void onEndLine();
}
