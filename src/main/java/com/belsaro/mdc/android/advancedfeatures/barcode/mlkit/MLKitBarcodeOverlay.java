/*
 * Holds one overlay rule: a barcode pattern, a flag saying whether it is a regex, label text, and
 * text and overlay colors. The colors are parsed once from strings in the constructor. Equality
 * and hash use only the pattern and the regex flag, so two rules that differ only in text or
 * colors count as equal.
 */
package com.belsaro.mdc.android.advancedfeatures.barcode.mlkit;

import android.graphics.Color;

import java.io.Serializable;

public class MLKitBarcodeOverlay implements Serializable {
    String pattern;
    boolean regex = false;
    int textColor = Color.BLACK;
    int overlayColor = Color.GREEN;
    String text;

    public MLKitBarcodeOverlay(String pattern, boolean regex, String text, String textColor, String overlayColor) {
        this.pattern = pattern;
        this.regex = regex;
        // Color.parseColor accepts forms such as "#RRGGBB" or color names, so "#FF0000" gives
        // opaque red. Any exception, including one for null or an unknown name, falls back to
        // black here and to green for the overlay.
        try {
            this.textColor = Color.parseColor(textColor);
        } catch (Exception ex) {
            this.textColor = Color.BLACK;
        }
        try {
            this.overlayColor = Color.parseColor(overlayColor);
        } catch (Exception ex) {
            this.overlayColor = Color.GREEN;
        }
        this.text = text;
    }

    public String getPattern() {
        return pattern;
    }

    public boolean isRegex() {
        return regex;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getOverlayColor() {
        return overlayColor;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MLKitBarcodeOverlay that = (MLKitBarcodeOverlay) o;

        if (regex != that.regex) return false;
        return pattern != null ? pattern.equals(that.pattern) : that.pattern == null;
    }

    @Override
    public int hashCode() {
        int result = pattern != null ? pattern.hashCode() : 0;
        result = 31 * result + (regex ? 1 : 0);
        return result;
    }
}
