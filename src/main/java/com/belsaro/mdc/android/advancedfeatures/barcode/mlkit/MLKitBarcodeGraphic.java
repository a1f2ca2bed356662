package com.belsaro.mdc.android.advancedfeatures.barcode.mlkit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.mlkit.vision.barcode.Barcode;
import com.belsaro.mdc.android.advancedfeatures.barcode.mlkit.common.GraphicOverlay;

import org.apache.commons.lang3.StringUtils;

/**
 * Graphic instance for rendering a barcode outline and its overlay text within an associated graphic
 * overlay view.
 */
public class MLKitBarcodeGraphic extends GraphicOverlay.Graphic {

    private static final float TEXT_SIZE = 56.0f;
    private static final float STROKE_WIDTH = 10.0f;
    private static final float TEXT_MARGIN = 20.0f;

    private final Paint rectPaint;
    private final Paint textPaint;
    private final Barcode barcode;
    private String text = "";
    private int textColor = Color.BLACK;
    private int overlayColor = Color.GREEN;

    MLKitBarcodeGraphic(GraphicOverlay overlay, Barcode barcode, String text, int textColor, int overlayColor) {
        super(overlay);

        this.barcode = barcode;
        this.text = StringUtils.trimToEmpty(text);
        this.textColor = textColor;
        this.overlayColor = overlayColor;
        rectPaint = new Paint();
        textPaint = new Paint();
    }

    /**
     * Draws the barcode outline and the overlay text on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn without a barcode, not even the text.
        if (barcode == null) {
            return;
        }

        // Draws the bounding box around the BarcodeBlock.
        Point[] cornerPoints = barcode.getCornerPoints();
        Path path = new Path();
        // A closed outline needs at least three corners. With fewer, only the text is drawn.
        if (cornerPoints != null && cornerPoints.length >= 3) {
            path.moveTo(translateX(cornerPoints[0].x), translateY(cornerPoints[0].y));
            for (int i = 1; i < cornerPoints.length; i++) {
                path.lineTo(translateX(cornerPoints[i].x), translateY(cornerPoints[i].y));
            }
            path.lineTo(translateX(cornerPoints[cornerPoints.length - 1].x), translateY(cornerPoints[cornerPoints.length - 1].y));
            path.close();

            // Draws a bounding box around the barcode.
            rectPaint.setColor(overlayColor);
            rectPaint.setStyle(Paint.Style.STROKE);
            rectPaint.setStrokeWidth(STROKE_WIDTH);
            canvas.drawPath(path, rectPaint);
            // The same path is filled again with alpha 80 out of 255, so the code stays visible
            // under a translucent tint.
            rectPaint.setStyle(Paint.Style.FILL);
            rectPaint.setColor(overlayColor);
            rectPaint.setAlpha(80);
            canvas.drawPath(path, rectPaint);
        }

        // Draws the overlay text near the top-left corner of the barcode
        if (StringUtils.isNotEmpty(text)) {
            textPaint.setColor(textColor);
            textPaint.setTextSize(TEXT_SIZE);
            final RectF rect = new RectF(barcode.getBoundingBox());

            // Translates the bounding box to view coordinates.
            rect.left = translateX(rect.left);
            rect.top = translateY(rect.top);
            rect.right = translateX(rect.right);
            rect.bottom = translateY(rect.bottom);

            // Margine proporzionale al lato più corto del barcode
            final float xxDiff = rect.bottom - rect.top > rect.right - rect.left ? rect.right - rect.left : rect.bottom - rect.top;
            // The margin is 10% of the shorter side, above a 10 px floor. For example, a shorter
            // side of 210 gives round(200 / 100 * 10) + 10 = 30.
            final float xx = Math.round((xxDiff - 10f) / 100f * 10f) + 10f;
            final float x = rect.left + xx;
            // The text baseline sits one text height below the top edge, plus the margin, so the
            // glyphs fall inside the box.
            final float y = rect.top + TEXT_SIZE + xx;

            canvas.drawText(text, x, y, textPaint);
        }
    }

}
