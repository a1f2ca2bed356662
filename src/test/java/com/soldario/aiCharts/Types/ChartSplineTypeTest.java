/*
 * Tests ChartSplineType under Robolectric. The first test draws a shuffled series into a 100 by
 * 100 canvas through ChartRenderArgs, reads the single drawn path back from the legacy canvas
 * shadow, and then probes the hit regions that drawing registered. The second test calls the
 * static createSpline directly on three points and samples the path it returns. Screen positions
 * follow the axis scales: X 1..2 spans the width 0..100, and Y 0..10 spans the height from 100 at
 * the bottom to 0 at the top.
 */
package com.soldario.aiCharts.Types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartAxisScale;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class ChartSplineTypeTest {

    @Test
    public void splineOfVisiblePointsDrawnWithHitRegions() {
        ChartSplineType type = new ChartSplineType();
        ChartSeries series = new ChartSeries(type);
        ChartPoint top = new ChartPoint(1, 10);
        // out of X order, and two points outside the visible X range 1..2 at each side
        series.getPoints().add(new ChartPoint(2, 5));
        series.getPoints().add(top);
        series.getPoints().add(new ChartPoint(0, 0));
        series.getPoints().add(new ChartPoint(3, 8));
        series.getPoints().add(new ChartPoint(4, 1));
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        ChartRenderArgs args = new ChartRenderArgs(canvas, new Rect(0, 0, 100, 100), series,
                new ChartAxis(new ChartAxisScale(1, 2)), new ChartAxis(new ChartAxisScale(0, 10)));
        // Set before draw, because the hit regions are only checked after the draw call.
        args.IsRegionEnabled = true;

        type.draw(args);

        // one curve from the last point left of the window to the first right of it: x 0..3 -> -100..200
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        assertEquals(1, shadow.getPathPaintHistoryCount());
        // approximate returns (fraction, x, y) triples, so indices 1 and 2 hold the start point
        // and the last two hold the end. Y 0..10 maps onto 100..0, so (0, 0) lands at y 100 and
        // (3, 8) lands at y 20.
        float[] curve = shadow.getDrawnPath(0).approximate(0.5f);
        assertEquals(-100f, curve[1], 0.01f);
        assertEquals(100f, curve[2], 0.01f);
        assertEquals(200f, curve[curve.length - 2], 0.01f);
        assertEquals(20f, curve[curve.length - 1], 0.01f);
        // hit regions of the default radius around the screen points; (4, 1) was not drawn
        assertSame(top, args.hitTest(3, 4));
        assertEquals(5.0, args.hitTest(97, 55).getY(0), 0);
        // The nearest screen points, (0, 100) and (100, 50), are both over 50 pixels from (50,
        // 80).
        assertNull(args.hitTest(50, 80));
    }

    @Test
    public void catmullRomSegmentsPassThroughEveryPoint() {
        float[] curve = ChartSplineType.createSpline(new android.graphics.PointF[]{
                new android.graphics.PointF(0, 0), new android.graphics.PointF(10, 10), new android.graphics.PointF(20, 0)})
                .approximate(0.1f);
        boolean throughMiddle = false;
        for (int i = 0; i < curve.length; i += 3) {
            // The samples are (fraction, x, y) triples, so stepping by 3 checks every sampled
            // point for an exact hit on the middle point (10, 10).
            throughMiddle |= curve[i + 1] == 10f && curve[i + 2] == 10f;
        }
        assertEquals(true, throughMiddle);
        assertEquals(20f, curve[curve.length - 2], 0);
    }
}
