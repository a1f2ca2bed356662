/*
 * Holds overlay settings for one barcode in public fields; getScript returns script source for a
 * JSBarcodeOverlay constructor that takes only the barcode.
 */
package com.belsaro.mdc.android.script.model;

public class JSBarcodeOverlay extends AJSModel {
    //Current available overlays type
    public static final int BARCODE_OVERLAY_TYPE_RECT = 1;

    public String barcode;
    public int type = BARCODE_OVERLAY_TYPE_RECT;
    public String text;
    public String textColor;
    public String color;

    @Override
    public String getScript(){
        String script = "";

        script += "function JSBarcodeOverlay(barcode) {\n";
        script += "     this.barcode = barcode;\n";
        // The script default type 1 equals BARCODE_OVERLAY_TYPE_RECT, the Java field default, so
        // both defaults must change together.
        script += "     this.type = 1;\n";
        script += "     this.text = \"\";\n";
        script += "     this.textColor = \"\";\n";
        script += "     this.color = \"\";\n";
        script += "}\n\n";

        return script;
    }
}
