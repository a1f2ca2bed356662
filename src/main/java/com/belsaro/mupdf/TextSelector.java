/*
 * Reports the words lying inside a selection rectangle to a TextProcessor, one line at a time,
 * calling onStartLine, then onWord for each word kept, then onEndLine. A line's vertical position
 * is taken from its first word.
 */
package com.belsaro.mupdf;

import android.graphics.RectF;

import java.util.ArrayList;

class TextSelector {
    private final TextWord mText[][];
    private final RectF mSelectBox;

    public TextSelector(TextWord[][] text, RectF selectBox) {
        super();
        mText = text;
        mSelectBox = selectBox;
    }

    public void select(TextProcessor tp) {
        if (mText == null || mSelectBox == null)
            return;

        boolean beforeFirstWord;
        boolean afterLastWord;

        // Figure out selection for each line
        ArrayList<TextWord[]> lines = new ArrayList<TextWord[]>();
        for (TextWord[] line : mText) {
            // Keeps lines whose first word overlaps the box vertically; each line must hold at
            // least one word.
            if (line[0].bottom > mSelectBox.top && line[0].top < mSelectBox.bottom)
                lines.add(line);
        }

        for (TextWord[] line : lines) {
            beforeFirstWord = line[0].top < mSelectBox.top;
            afterLastWord = line[0].bottom > mSelectBox.bottom;

            float lineStart = Float.NEGATIVE_INFINITY;
            float lineEnd = Float.POSITIVE_INFINITY;

            // A line crossing both box edges takes the box's horizontal span (min/max allows a
            // right-to-left drag); the top line runs from box.left onward, the bottom line up to
            // box.right, and lines in between are taken whole.
            if (beforeFirstWord && afterLastWord) {
                lineStart = Math.min(mSelectBox.left, mSelectBox.right);
                lineEnd = Math.max(mSelectBox.left, mSelectBox.right);
            } else if (beforeFirstWord) {
                lineStart = mSelectBox.left;
            } else if (afterLastWord) {
                lineEnd = mSelectBox.right;
            }

            tp.onStartLine();

            for (TextWord word : line) {
                // Any horizontal overlap with the range counts, so partly covered words are
                // included.
                if (word.right > lineStart && word.left < lineEnd) {
                    tp.onWord(word);
                }
            }

            tp.onEndLine();
        }
    }
}
