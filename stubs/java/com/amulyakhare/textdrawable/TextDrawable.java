// Stand-in for the TextDrawable library's com.amulyakhare.textdrawable.TextDrawable (the library is not served):
// a drawable that fills a rectangle, circle or rounded rectangle with a colour and draws a text centred on it,
// configured through the builder chain the code uses (builder().beginConfig()...endConfig().buildRound(..)).
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {

    private static final int SHAPE_RECT = 0;
    private static final int SHAPE_ROUND = 1;
    private static final int SHAPE_ROUND_RECT = 2;

    private final String text;
    private final int shape;
    private final float radius;
    private final int width;
    private final int height;
    private final int fontSize;
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(Builder builder, String text, int color, int shape, float radius) {
        this.text = text == null ? "" : text;
        this.shape = shape;
        this.radius = radius;
        this.width = builder.width;
        this.height = builder.height;
        this.fontSize = builder.fontSize;
        shapePaint.setColor(color);
        shapePaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(builder.textColor);
        textPaint.setTypeface(builder.font);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        RectF area = new RectF(r);
        switch (shape) {
            case SHAPE_ROUND:
                canvas.drawOval(area, shapePaint);
                break;
            case SHAPE_ROUND_RECT:
                canvas.drawRoundRect(area, radius, radius, shapePaint);
                break;
            default:
                canvas.drawRect(area, shapePaint);
                break;
        }
        // Without a given font size the text takes half the smaller side.
        float size = fontSize > 0 ? fontSize : Math.min(r.width(), r.height()) / 2f;
        textPaint.setTextSize(size);
        float baseline = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, r.exactCenterX(), baseline, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        shapePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        shapePaint.setColorFilter(cf);
        textPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** Sets the drawable's size and text look. */
    public interface IConfigBuilder {
        IConfigBuilder width(int width);

        IConfigBuilder height(int height);

        IConfigBuilder textColor(int color);

        IConfigBuilder useFont(Typeface font);

        IConfigBuilder fontSize(int size);

        IShapeBuilder endConfig();
    }

    /** Builds the drawable in one of the three shapes. */
    public interface IShapeBuilder {
        IConfigBuilder beginConfig();

        TextDrawable buildRect(String text, int color);

        TextDrawable buildRound(String text, int color);

        TextDrawable buildRoundRect(String text, int color, int radius);
    }

    private static final class Builder implements IConfigBuilder, IShapeBuilder {
        // -1: no intrinsic size, the drawable fills the bounds it is given
        private int width = -1;
        private int height = -1;
        private int textColor = 0xFFFFFFFF;
        /**
         * This stub starts from Typeface.DEFAULT, while the library's builder starts from a
         * sans-serif-light typeface, so text drawn without useFont looks different here.
         */
        private Typeface font = Typeface.DEFAULT;
        private int fontSize = -1;

        @Override
        public IConfigBuilder width(int width) {
            this.width = width;
            return this;
        }

        @Override
        public IConfigBuilder height(int height) {
            this.height = height;
            return this;
        }

        @Override
        public IConfigBuilder textColor(int color) {
            this.textColor = color;
            return this;
        }

        @Override
        public IConfigBuilder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        @Override
        public IConfigBuilder fontSize(int size) {
            this.fontSize = size;
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(this, text, color, SHAPE_RECT, 0);
        }

        @Override
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color, SHAPE_ROUND, 0);
        }

        @Override
        public TextDrawable buildRoundRect(String text, int color, int radius) {
            return new TextDrawable(this, text, color, SHAPE_ROUND_RECT, radius);
        }
    }
}
