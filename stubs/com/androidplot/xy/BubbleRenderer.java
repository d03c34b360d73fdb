/*
 * Stand-in for com.androidplot.xy.BubbleRenderer of the modified androidplot the app was built
 * against: draws the XYZT bubbles of a BubbleSeries (an oval of extents z and z2 turned by alpha,
 * waves for SPEAKER_WITH_WAVES, the bubble's text) with the scale modes the app uses. Own code,
 * written from the app's calls.
 */
package com.androidplot.xy;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import com.androidplot.ui.RenderStack;
import com.androidplot.util.PixelUtils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class BubbleRenderer<FormatterType extends BubbleFormatter> extends XYSeriesRenderer<BubbleSeries, FormatterType> {

    /**
     * How z maps to the radius: SQUARE_ROOT from 0 to the largest z of the plot's bubbles,
     * SQUARE_ROOT_MIN_MAX from the smallest to the largest, LINNEAR_Z_0_100 from 0 to 100.
     */
    public enum BubbleScaleMode { SQUARE_ROOT, LINNEAR_Z_0_100, SQUARE_ROOT_MIN_MAX }

    private static final float MIN_RADIUS_DP = 3, MAX_RADIUS_DP = 25;

    // The app sets the mode on the renderer that a formatter makes, while the plot draws with the
    // one it made first: the mode is kept per plot.
    private static final Map<XYPlot, BubbleScaleMode> MODES = Collections.synchronizedMap(new WeakHashMap<>());

    public BubbleRenderer(XYPlot plot) {
        super(plot);
    }

    public void setBubbleScaleMode(BubbleScaleMode mode) {
        MODES.put(getPlot(), mode);
    }

    @Override
    protected void onRender(Canvas canvas, RectF plotArea, BubbleSeries series, FormatterType formatter, RenderStack stack) {
        BubbleScaleMode mode = MODES.get(getPlot());
        if (mode == null) mode = BubbleScaleMode.SQUARE_ROOT;
        boolean root = mode == BubbleScaleMode.SQUARE_ROOT || mode == BubbleScaleMode.SQUARE_ROOT_MIN_MAX;
        double zMin = 0, zMax = 100;
        if (mode != BubbleScaleMode.LINNEAR_Z_0_100) {
            zMin = mode == BubbleScaleMode.SQUARE_ROOT_MIN_MAX ? Double.MAX_VALUE : 0;
            zMax = 0;
            for (BubbleSeries s : getSeriesList())
                for (BubbleSeries.XYZT p : s.getVals()) {
                    double z = scaled(p.z, root);
                    zMin = Math.min(zMin, z);
                    zMax = Math.max(zMax, z);
                }
        }
        float minRadius = PixelUtils.dpToPix(MIN_RADIUS_DP), maxRadius = PixelUtils.dpToPix(MAX_RADIUS_DP);
        for (BubbleSeries.XYZT p : series.getVals()) {
            PointF c = getPlot().getBounds().transform(p.x, p.y, plotArea, false, true);
            boolean speaker = p.z2.floatValue() == BubbleSeries.SPEAKER_WITH_WAVES;
            float rx = radius(scaled(p.z, root), zMin, zMax, minRadius, maxRadius);
            float ry = speaker ? rx : radius(scaled(p.z2, root), zMin, zMax, minRadius, maxRadius);
            canvas.save();
            canvas.rotate(p.alpha.floatValue(), c.x, c.y);
            RectF oval = new RectF(c.x - rx, c.y - ry, c.x + rx, c.y + ry);
            canvas.drawOval(oval, formatter.getFillPaint());
            canvas.drawOval(oval, formatter.getStrokePaint());
            // three wave fronts below the speaker (turned with alpha)
            for (int i = 1; speaker && i <= 3; i++) {
                float r = rx + i * minRadius * 2;
                canvas.drawArc(new RectF(c.x - r, c.y - r, c.x + r, c.y + r), 45, 90, false, formatter.getStrokePaint());
            }
            canvas.restore();
            if (formatter.hasPointLabelFormatter() && p.txt != null) {
                PointLabelFormatter plf = formatter.getPointLabelFormatter();
                canvas.drawText(p.txt, c.x + plf.hOffset, c.y + plf.vOffset, plf.getTextPaint());
            }
        }
    }

    private static double scaled(Number z, boolean root) {
        return root ? Math.sqrt(Math.max(0, z.doubleValue())) : z.doubleValue();
    }

    private static float radius(double z, double zMin, double zMax, float minRadius, float maxRadius) {
        double f = zMax > zMin ? (z - zMin) / (zMax - zMin) : 1;
        return (float) (minRadius + Math.max(0, Math.min(1, f)) * (maxRadius - minRadius));
    }

    @Override
    protected void doDrawLegendIcon(Canvas canvas, RectF rect, FormatterType formatter) {
        float r = Math.min(rect.width(), rect.height()) / 2;
        canvas.drawCircle(rect.centerX(), rect.centerY(), r, formatter.getFillPaint());
        canvas.drawCircle(rect.centerX(), rect.centerY(), r, formatter.getStrokePaint());
    }
}
