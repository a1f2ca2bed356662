/*
 * Draws a chart series as a smooth curve through its cached points. draw finds the index range of
 * points whose x lies in the visible axis range and widens it by one point on each side. It maps
 * each point to screen coordinates and, when regions are enabled, registers a circular hit region
 * for each one. createSpline then joins the screen points with Catmull-Rom cubic segments, and the
 * shared RenderHelper draws the path between begin and finish.
 */
package com.soldario.aiCharts.Types;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.soldario.aiCharts.Base.ChartCustomAttribute;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartPointAttributes;
import com.soldario.aiCharts.Base.ChartPointDeclaration;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartType;

public class ChartSplineType extends ChartType {
    /**
     * Sets the hit-region radius of the chart series.
     **/
    public static final ChartCustomAttribute<Integer> HIT_RADIUS = ChartLineType.HIT_RADIUS;

    /**
     * Reused across draw calls; each call brackets its drawing with begin and finish.
     */
    protected RenderHelper m_renderHelper = new RenderHelper();
    
    /* (non-Javadoc)
     * @see com.soldario.aiCharts.Base.ChartType#getName()
     */
    @Override
    public String getName() {
        return "Spline"; //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.soldario.aiCharts.Base.ChartType#drawIcon(android.graphics.Canvas, android.graphics.Rect,
     * com.soldario.aiCharts.Base.ChartPointAttributes)
     */
    @Override
    protected void drawIcon(Canvas canvas, Rect bounds, ChartPointAttributes attributes) {
        drawIconInternal(canvas, bounds, attributes, m_iconPaint, false);
    }
    
    /* (non-Javadoc)
     * @see com.soldario.aiCharts.Base.ChartType#draw(com.soldario.aiCharts.Base.ChartRenderArgs)
     */
    @Override
    public void draw(ChartRenderArgs args) {
        final ChartSeries series = args.Series;
        final ChartPointDeclaration dps = series.getPointDeclaration();
        final ChartPoint[] buffer = series.getPointsCache(); 
        // An empty cache draws nothing, which also keeps createSpline from reading points[0] of an
        // empty array.
        if (buffer.length > 0) {
            final int minX = 0, maxX = buffer.length - 1;
            final int hitRadius = series.getAttribute(HIT_RADIUS);
            final Path regionPath = new Path();
            
            final double minVal = args.XAxis.getScale().getVisibleMinimum();
            final double maxVal = args.XAxis.getScale().getVisibleMaximum();
            
            final int start = getVisibleFrom(buffer, minVal, maxVal, minX, maxX);
            final int end = getVisibleTo(buffer, minVal, maxVal, start, maxX);
            
            // optimize the point indexes, to make sure we start/finish lines outside of the visible area
            // offset of 1 works just fine, as the line will be connected into visible area and caught by range
            final int iStart = Math.max(start - 1, minX),
                     iEnd = Math.min(end + 1, buffer.length - 1); 
            
            // Example: start 5 and end 9 in a 20-point buffer give iStart 4 and iEnd 10, so 7
            // screen points.
            PointF points[] = new PointF[iEnd - iStart + 1];
            
            int idx = 0;
            ChartPoint pnt = null;
            for(int i = iStart; i <= iEnd; i++, idx++) {
                pnt = buffer[i];
                points[idx] = args.getPoint(pnt.getX(), pnt.getY(dps.YValueIndex));
                
                if (args.IsRegionEnabled) {
                    // One Path is reused for every point, so reset drops the previous point's
                    // circle before this one is added.
                    regionPath.reset();
                    regionPath.addCircle(points[idx].x, points[idx].y, hitRadius, Path.Direction.CW);
                    regionPath.close();
                    args.addRegion(regionPath, args.Bounds, pnt);
                }
            }
            
            Path spline = createSpline(points);
            
            m_renderHelper.begin(args);
            m_renderHelper.drawPath(spline, series);
            m_renderHelper.finish();
        }
    }

    /**
     * Creates the spline approximating points using Catmull-Rom interpolation.
     * 
     * @param points the points to approximate.
     * @return the approximating spline.
     */
    protected static Path createSpline(PointF[] points) {
        final int m_maxX = points.length - 1;
        Path result = new Path();

        PointF vs, vs1, vs0, vs2;
        // With a single point the loop below never runs, and the path holds only this moveTo.
        vs = vs1 = vs0 = vs2 = points[0];
        
        result.moveTo(vs.x, vs.y);
        // Each segment runs from vs1 to vs, with control points vs1 + (vs - vs0)/6 and vs - (vs2 -
        // vs1)/6. Example: for points (0,0), (6,6), (12,0) the first segment has controls (1,1)
        // and (4,6).
        for (int idx = 1; idx <= m_maxX; idx++) {
            vs1 = points[idx - 1];
            vs = points[idx];
            // At the first and last segment the missing neighbour is replaced by the endpoint
            // itself, so the end tangents use one-sided differences.
            vs0 = (idx == 1) ? vs1 : points[idx - 2];
            vs2 = (idx == m_maxX) ? vs : points[idx + 1];
            
            // cubic Catmull-Rom spline interpolation 
            result.cubicTo(
                    (vs1.x * 6.0f + (vs.x - vs0.x) * 1.0f) / 6.0f, 
                    (vs1.y * 6.0f + (vs.y - vs0.y) * 1.0f) / 6.0f, 
                    (vs.x * 6.0f - (vs2.x - vs1.x) * 1.0f) / 6.0f,
                    (vs.y * 6.0f - (vs2.y - vs1.y) * 1.0f) / 6.0f, 
                    vs.x, vs.y);
        }
        
        return result;
    }
}
