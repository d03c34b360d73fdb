package com.calvirio.hifiapps.guihelper.heatmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.androidplot.Region;
import com.androidplot.ui.RenderStack;
import com.androidplot.ui.SeriesBundle;
import com.androidplot.util.FontUtils;
import com.androidplot.util.SeriesUtils;
import com.androidplot.xy.BubbleRenderer;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.PlotExtras;
import com.androidplot.xy.RectRegion;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeriesRenderer;
import com.calvirio.hifiapps.analysis.SplineInterpolator;
import com.calvirio.hifiapps.guihelper.heatmap.HeatmapFormatter.ColorScheme;
import com.calvirio.hifiapps.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Renders a BubbleSeries as an interpolated heatmap bitmap on the plot, with an optional
 * striped scale bar at the right edge.
 */
public class HeatmapRenderer<FormatterType extends HeatmapFormatter> extends XYSeriesRenderer<BubbleSeries, FormatterType> {

    private static final String TAG = "b";

    private BubbleRenderer.BubbleScaleMode scaleMode = BubbleRenderer.BubbleScaleMode.SQUARE_ROOT_MIN_MAX;

    public HeatmapRenderer(XYPlot plot) {
        super(plot);
    }

    /**
     * Determines a color to draw from the color scheme.
     *
     * @param value Value to map to color, valid range 0..1
     * @param colorsScheme Color scheme to use
     * @return ARGB color
     */
    public static int colorFor(double value, ColorScheme colorsScheme) {
        // Input is 0..1. CS_BLACK runs from white at 0 to black at 1, and CS_WHITE the reverse.
        // Any other scheme, including null, gets a fixed color.
        if (colorsScheme == ColorScheme.CS_BLACK)
            return 0xff000000 | blend(0xffffff, 0x000000, value);
        else if (colorsScheme == ColorScheme.CS_WHITE)
            return 0xff000000 | blend(0x000000, 0xffffff, value);
        else if (colorsScheme == ColorScheme.CS_GLOW) {
            return gradient(value, 0xff, 0x00ff00, 0xff0000, 0xff8000, 0xffff00);
        } else if (colorsScheme == ColorScheme.CS_RAINBOW) {
            return gradient(value, 0xff0000, 0xffff00, 0x00ff00, 0x0000ff, 0xff00ff);
        } else if (colorsScheme == ColorScheme.CS_YELLOW)
            return yellowScale(value);
        else return 0x01e240;
    }

    private int colorAt(double value, FormatterType formatter) {
        return colorFor(value, formatter.colorScheme);
    }

    /**
     * Maps a value onto a gradient through five colors.
     *
     * @param f Value between 0..1
     * @return opaque color
     */
    private static int gradient(double f, int c0, int c1, int c2, int c3, int c4) {
        int c = c0;
        if (f > 1) f = 1;
        if (f < 0) f = 0;
        // Maps 0..1 onto 1..5, a quarter of the range per color pair. For example, f = 0.25 gives
        // exactly c1, and f = 1 gives c4.
        f = f * 4 + 1;
        if (f>=1 && f<2) {
            c = blend(c0, c1, (f - 1) / 1);
        }
        else if (f>=2 && f<3) {
            c = blend(c1, c2, (f - 2) / 1);
        }
        else if (f>=3 && f<4) {
            c = blend(c2, c3, (f - 3) / 1);
        }
        else if (f>=4 && f<5) {
            c = blend(c3, c4, (f - 4) / 1);
        }
        else if (f>=5) c = c4;
        return 0xff000000 | c;
    }

    // Gray-Yellow
    private static int yellowScale(double f) {
        if (f>1) f = 1;
        if (f<0) f = 0;
        // The alpha follows i, so 0 is fully transparent and 1 is opaque yellow. Red and green
        // rise with i while blue falls; f = 0.5 gives i = 127.
        int i = (int) (255 * f);
        return Math.max(i, i) << 24 |
                i << 16 |
                i << 8 |
                255 - Math.min(i, i);
    }

    private void drawHeatmap(Canvas canvas, FormatterType formatter, RectF plotArea, BubbleSeries series, float
            vertL, float horzL, float vertR, float horzR){
        Bitmap rotatedbitmap = buildBitmap(plotArea, formatter, vertL, horzL, series);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);

        // The bitmap is placed at the plot area's top-left corner, matching the offsets subtracted
        // from the point coordinates.
        canvas.drawBitmap(rotatedbitmap, horzL, vertL, paint);
    }

    private Bitmap buildBitmap(RectF plotArea, FormatterType formatter, float vertL, float horzL,
                               BubbleSeries series) {
        try {
            calculateBounds();
            // prepare values for Shepard interpolator as if vertL and horzL are zero (translate to bitmap area later)
            int len = 0;
            // Points with a null y are skipped here and in the fill loop below, so idx ends
            // exactly at len. Kept points need a non-null z.
            for (int i = 0; i < series.size(); i++)
                if (series.getY(i)!=null) len++;
            int[] x = new int[len];
            int[] y = new int[len];
            double[] luma = new double[len];
            // In log mode the x bounds are taken as log10, so they must be positive.
            RectRegion region = new RectRegion(Math.log10(getPlot().getBounds().getMinX().doubleValue()), Math.log10(getPlot().getBounds().getMaxX().doubleValue()), getPlot().getBounds().getMinY().doubleValue(), getPlot().getBounds().getMaxY().doubleValue());
            int bmW = (int) (plotArea.right - plotArea.left), bmH = (int) (plotArea.bottom - plotArea.top);


            ColumnSampler columnSampler = null;
            if (formatter.interpolation == HeatmapFormatter.InterpolationMode.FIRST_F_2ND_T)
                columnSampler = new ColumnSampler(bmW);

            // Only the data range gathered here is used when the formatter has no valid range of
            // its own.
            double srcMin= Double.POSITIVE_INFINITY, srcMax = Double.NEGATIVE_INFINITY;
            int idx = 0;
            for (int i = 0; i < series.size(); i++) {
                if (series.getY(i)!=null) {
                    PointF pixel;

                    // If axes are supposed to be log-scaled, perform logarithmic math on the x axis
                    if (getPlot() != null && PlotExtras.isLog10Scale(getPlot())) {
                        pixel = region.transform(Math.log10(series.getX(i).doubleValue()), series.getY(i), plotArea, false, true);
                        x[idx] = (int) pixel.x - (int) horzL;
                        y[idx] = (int) pixel.y - (int) vertL;

                        // Otherwise simply perform region transforms as if the plot existed in a coordinate space with the given bounds defined
                    } else {
                        pixel = getPlot().getBounds().transform(series.getX(i), series.getY(i), plotArea, false, true);
                        x[idx] = (int) pixel.x - (int) horzL;
                        y[idx] = (int) pixel.y - (int) vertL;
                    }
                    luma[idx] = series.getZ(i).doubleValue();
                    srcMin = Math.min(srcMin, luma[idx]);
                    srcMax = Math.max(srcMax, luma[idx]);

                    if (formatter.interpolation == HeatmapFormatter.InterpolationMode.FIRST_F_2ND_T)
                        columnSampler.addPoint(x[idx], y[idx], luma[idx]);

                    idx++;
                }
            }
            // Get min and max (infer values from data if not defined in formatter).
            // Used to map values in 'luma' to 0..1 color scale
            if (Double.isNaN(formatter.minValue) || Double.isNaN(formatter.maxValue) || formatter.minValue >= formatter.maxValue) {
                formatter.minValue = srcMin;
                formatter.maxValue = srcMax;
            }

            ShepardInterpolator shepard = null;
            if (formatter.interpolation == HeatmapFormatter.InterpolationMode.SHEPARD ||
                    formatter.interpolation == HeatmapFormatter.InterpolationMode.NONE)
                shepard = new ShepardInterpolator(x, y, luma, formatter.minValue, formatter.power);
            else if (formatter.interpolation == HeatmapFormatter.InterpolationMode.FIRST_F_2ND_T)
                columnSampler.prepareColumns();


            // stripe period of the scale bar
            Number y2 = getPlot().getBounds().getMaxY(), y1 = getPlot().getBounds().getMinY();


            double yRange = y2.doubleValue() - y1.doubleValue();
            // One stripe period covers waveLen_m in y units. For example, bmH 400, y range 20 and
            // waveLen_m 1 give 20 px, i.e. 10 white then 10 black. A zero range uses 1e-7 to avoid
            // dividing by zero.
            int barPeriod_px = (int) ((bmH * series.waveLen_m) / (yRange == 0 ? 1e-7 : yRange));
            if (barPeriod_px < 1)
                barPeriod_px = 1;
            // With barWidth 0 the stripe loop below runs no iterations.
            int barWidth = series.waveLen_m > 0 ? 15 : 0; // Num px to leave for color bar; may be 0

            // Fill the pixel array row by row
            int[] iCol = new int[bmW*bmH];
            for (int yResult = bmH - (int) (bmH * formatter.renderFraction); yResult < bmH; yResult++) {
                for (int xResult = 0; xResult < (bmW-barWidth); xResult++) {

                    double vol = (formatter.interpolation == HeatmapFormatter.InterpolationMode.SHEPARD) ?
                            shepard.interpolate(xResult, yResult) :
                            (formatter.interpolation == HeatmapFormatter.InterpolationMode.NONE) ?
                                    shepard.nearestOrFallback(xResult, yResult) :
                                    columnSampler.sample(xResult, yResult);

                    vol = (vol - formatter.minValue) / (formatter.maxValue - formatter.minValue);

                    if (vol > 1)
                        vol = 1;
                    else if (vol < 0)
                        vol = 0;

                    // Array entries default to 0, a fully transparent pixel. Normalised values of
                    // 0 or NaN are left that way.
                    if (!Double.isNaN(vol) && vol != 0)
                        // Draw heatmap pixel as ARGB color
                        iCol[yResult * bmW + xResult] = colorAt(vol, formatter);
                }

                // White 3 px gap separating the heatmap from the scale bar
                if (barWidth > 3)
                    for (int xResult = bmW - barWidth ; xResult < bmW- barWidth +3; xResult++) {
                        iCol[yResult * bmW + xResult] = 0xffffffff;
                    }

                // Scale bar with white/black stripes, barPeriod_px per period
                for (int xResult = bmW - barWidth+3; xResult < bmW-3; xResult++) {
                    int botHalf = (yResult % barPeriod_px) < (barPeriod_px / 2) ? 0xff : 0x00;
                    iCol[yResult * bmW + xResult] = 0xff000000 | (botHalf << 16) | (botHalf << 8) | botHalf;
                }
                // White 3 px gap to right edge
                if (barWidth > 0)
                    for (int xResult = bmW - 3; xResult < bmW ; xResult++) {
                        iCol[yResult * bmW + xResult] = 0xffffffff;
                    }
            }

            return Bitmap.createBitmap(iCol, bmW, bmH, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            Logger.logError(null, TAG, "56856 ", e);
            // Any failure is logged and yields a small blank 20x20 bitmap, so drawing can
            // continue.
            return Bitmap.createBitmap(new int[400], 20, 20, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Interpolates the heatmap by a spline along each row and linearly between rows
     */
    private static class ColumnSampler {
        /**
         * lower/upper bracket the sampled row and are kept between calls. Rows are visited in
         * ascending order, so the bracket is usually still valid.
         */
        Column lower, upper, current;
        int lastX = Integer.MAX_VALUE, width;
        // row range covered by the columns
        private int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;

        Vector<Column> columns = new Vector<Column>();

        ColumnSampler(int width) {
            this.width = width;
        }
        /**
         * This binary search needs 'columns' sorted ascending by row.
         */
        private void findBracket(int x) {
            int left = 0, right = columns.size()-1;
            while (right - left > 1) {
                int pivot = right + left >> 1;
                if (columns.get(pivot).x > x)
                    right = pivot;
                else
                    left = pivot;
            }
            lower = columns.get(left);
            upper = columns.get(right);
        }
        double sample(int px, int py) {
            double dist = 0;

            // Restore bracket, if invalidated or non-existent
            if (lower==null || upper==null) {
                findBracket(py);
            }

            // At or before the first column?
            if (py <= minX) {
                lower = columns.get(0);
                upper = columns.get(0);
            }
            // At or after the last column?
            else if (py >= maxX) {
                lower = columns.get(columns.size()-1);
                upper = columns.get(columns.size()-1);
            }

            // Inside bracket?
            else if (py > minX && py < maxX){
                if (lower.x > py || upper.x < py) { // Bracket invalid
                    findBracket(py);
                }
            }


            double valLower = lower.row[px];
            double valUpper = upper.row[px];
            int distLower = py -lower.x;
            int distUpper = py-upper.x;
            if (distLower == 0) {
                dist = valLower;
            }
            else if (distUpper == 0) {
                dist = valUpper;
            }
            else {
                // Linear blend between rows. For example, row 10 holds 2 and row 20 holds 6, so
                // row 15 gives 2 + 5 * 0.4 = 4.
                int dim = upper.x-lower.x;
                double slope = dim==0? 0 : ((valUpper-valLower)/dim);
                dist = valLower + distLower *slope;
            }
            return dist;
        }
        void prepareColumns() {
            for (Column c : columns) {
                c.row = new double[width];
                // Each row is spline-interpolated across the full bitmap width once, so sample()
                // only does array lookups.
                SplineInterpolator.interpolate(c.indices, c.zs, c.row);
                minX = Math.min(minX, c.x);
                maxX = Math.max(maxX, c.x);
            }
        }
        /**
         * Here 'x' is the pixel column and 'y' the pixel row. A new Column starts whenever the row
         * changes, so points of one row must arrive together.
         */
        void addPoint(int x, int y, double z) {
            if (y!=lastX) {
                lastX = y;
                current = new Column();
                current.x = y;
                // Prepending leaves the columns in ascending row order only when points arrive
                // with the pixel row decreasing.
                columns.insertElementAt(current, 0);
            }
            current.indices.add(x);
            current.zs.add(z);
        }
    }

    /** Private data class to describe one pixel row of points for interpolation */
    private static class Column {
        /**
         * Despite its name, this holds the pixel row shared by all points of this Column.
         */
        int x;
        double[] row;
        // Data needed for 1D Spline.
        Vector<Integer> indices = new Vector<Integer>(); // x-coordinates of the points to support
        Vector<Double> zs = new Vector<Double>(); // z-coordinats of the support points
    }

    @Override
    protected void doDrawLegendIcon(Canvas canvas, RectF rect, FormatterType formatter) {
        // Draw N color Rects, Num defines scale steps
        int N = 5;
        float legLen = (rect.right-rect.left)/N;

        for (int i = 0; i < N; i++) {
            Paint fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            // Five patches at 0, 0.25, 0.5, 0.75 and 1 of the scale. For example, range 0..100
            // gives labels 0, 25, 50, 75 and 100.
            int cLeg = colorAt(0.25 * i, formatter);
            fillPaint.setColor(cLeg);
            Paint labelPaint = new Paint();
            labelPaint.setAntiAlias(true);
            labelPaint.setColor(androidx.core.graphics.ColorUtils.calculateLuminance(cLeg) < .5 ? Color.WHITE : Color.BLACK);
            labelPaint.setTextSize(30);
            canvas.drawRect(rect.left + i * legLen, rect.top, rect.left + (i + 1) * legLen, rect.bottom, fillPaint);
            String display = String.format(Locale.ENGLISH, "%.0f", formatter.minValue + (0.25 * i * (formatter.maxValue-formatter.minValue)));

            int strLen = display.length();
            // Labels longer than 4 characters are left out so they do not overflow their patch.
            if (strLen<=4)
                FontUtils.drawTextVerticallyCentered(canvas, display, rect.left + (i+0.1f) * legLen, (rect.top + rect.bottom) / 2, labelPaint );

        }
    }

    /** Calculates the z value range of the heatmap data
     *
     * @return the z range, or null if there is no positive value
     */
    protected Region calculateBounds() {
        Region region = new Region();
        // LINNEAR_Z_0_100 ignores the data and always yields 0..100.
        if (scaleMode == BubbleRenderer.BubbleScaleMode.LINNEAR_Z_0_100) {
            region.setMax(100);
            region.setMin(0);
            return region;
        }

        for(SeriesBundle<BubbleSeries, ? extends FormatterType> bundle : getSeriesAndFormatterList()) {
            BubbleSeries series = bundle.getSeries();

            List<Number> zVals = new ArrayList<Number>();
            for(BubbleSeries.XYZT xyZ : series.getVals()) {
                zVals.add(xyZ.z);
            }

            SeriesUtils.minMax(region, zVals);
        }

        if (region.getMax() == null || region.getMax().doubleValue() <=0)
            return null;
        // For example, z from 4 to 100 becomes 2..10. A non-positive minimum instead sets the max
        // to 0 and leaves the min unchanged.
        if (scaleMode == BubbleRenderer.BubbleScaleMode.SQUARE_ROOT_MIN_MAX)
            region.setMax(Math.sqrt(region.getMax().doubleValue()));

        if (region.getMin().doubleValue() > 0) {

            if (scaleMode == BubbleRenderer.BubbleScaleMode.SQUARE_ROOT_MIN_MAX)
                // Square-root scaling applies to the min as well
                region.setMin(Math.sqrt(region.getMin().doubleValue()));

        } else {
            region.setMax(0); // non-positive min resets the max to 0
        }

        return region;
    }

    @Override
    protected void onRender(Canvas canvas, RectF plotArea, BubbleSeries series, FormatterType formatter, RenderStack stack) {
        Number x2 = getPlot().getBounds().getMaxX(), x1 = getPlot().getBounds().getMinX(), y2 = getPlot().getBounds().getMaxY(), y1 = getPlot().getBounds().getMinY();
        PointF p1 = getPlot().getBounds().transform(x2, y2, plotArea, false, true), p2 = getPlot().getBounds().transform(x1, y1, plotArea, false, true);

        // The heatmap always fills the whole plot area.
        drawHeatmap(canvas, formatter, plotArea, series, plotArea.top, plotArea.left, plotArea.bottom, plotArea.right);
    }

    /**
     * Linearly blends two RGB colors channel by channel
     * @param c1 first color
     * @param c2 second color
     * @param ratio Value between 0..1
     * @return blended RGB color without alpha
     */
    public static int blend(int c1, int c2, double ratio) {
        // Channels are masked in place, not shifted down. Each product stays within its channel's
        // bits, and the masks below drop the spill.
        int
                b1 = c1 & 0x0000ff,
                g1 = c1 & 0x00ff00,
                r1 = c1 & 0xff0000,
                b2 = c2 & 0x0000ff,
                g2 = c2 & 0x00ff00,
                r2 = c2 & 0xff0000,
                b = (int) (b1 + (b2 - b1) * ratio),
                g = (int) (g1 + (g2 - g1) * ratio),
                r = (int) (r1 + (r2 - r1) * ratio);

        // For example, blend(0xff0000, 0, 0.5) gives r = 0x7f8000, which masks to 0x7f0000.
        return (b & 0x000000ff) | (g & 0x0000ff00) | (r & 0x00ff0000);
    }
}
