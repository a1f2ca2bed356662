// Stand-in for the Custom printer API's it.custom.printer.api.android.PrinterFont (the printer maker's API: the first commit has only its bits package):
// the text style a CustomPrinter prints with.
package it.custom.printer.api.android;

public class PrinterFont {

    int charHeight = 0;
    int charWidth = 0;
    boolean emphasized = false;
    boolean italic = false;
    boolean underline = false;
    int justification = 0;
    int internationalCharSet = 0;

    /** Height multiplier minus one (0 = normal, 1 = double ...). */
    public void setCharHeight(int charHeight) {
        this.charHeight = charHeight;
    }

    /** Width multiplier minus one (0 = normal, 1 = double ...). */
    public void setCharWidth(int charWidth) {
        this.charWidth = charWidth;
    }

    public void setEmphasized(boolean emphasized) {
        this.emphasized = emphasized;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    /** 0 left, 1 centre, 2 right. */
    public void setJustification(int justification) {
        this.justification = justification;
    }

    public void setInternationalCharSet(int internationalCharSet) {
        this.internationalCharSet = internationalCharSet;
    }
}
