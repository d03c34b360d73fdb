package com.calvirio.hifiapps.guihelper.heatmap;

import android.graphics.Color;
import android.graphics.Paint;

import com.androidplot.ui.SeriesRenderer;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYRegionFormatter;
import com.androidplot.xy.XYSeriesFormatter;

public class HeatmapFormatter extends XYSeriesFormatter<XYRegionFormatter> {

    public static enum InterpolationMode {
        SHEPARD, // inverse distance weighting over all points
        FIRST_F_2ND_T, // spline along each row, linear between rows
        NONE, // value of the nearest point
    }
    /**
     * 'code' is a fixed number per scheme, independent of ordinal order.
     */
    public static enum ColorScheme {
        CS_BLACK("Black",0),
        CS_WHITE("White",1),
        CS_YELLOW("Gray/Yellow",2),
        CS_GLOW("Glow",3),
        CS_RAINBOW("Rainbow",4);
        public String label;
        public int code;
        ColorScheme(String label, int code) {
            this.label = label;
            this.code = code;
        }
        /**
         * The match is exact and case-sensitive. An unknown label gives null, and
         * HeatmapRenderer.colorFor turns null into a fixed fallback color.
         */
        public static ColorScheme fromLabel(String label) {
            for (ColorScheme cs : ColorScheme.values())
                if (cs.label.equals(label))
                    return cs;
            return null;
        }
    }

    public InterpolationMode interpolation = InterpolationMode.SHEPARD;
    public ColorScheme colorScheme = ColorScheme.CS_RAINBOW;

    /**
     * For example, 0.25 on a 400 px high plot fills only rows 300..399. Rows above stay
     * transparent.
     */
    public double renderFraction = 1; // fraction of the height rendered, counted from the bottom
    /**
     * ShepardInterpolator squares this value and replaces a result of 0 with 1, so 0 acts like 1.
     */
    public double power = 1; // weight of vertical distance in Shepard interpolation (squared)
    /**
     * The renderer writes the inferred data range back into these fields. Once inferred, they stay
     * fixed for later renders until reset.
     */
    public double minValue = Double.NaN; // lowest value on color scale (inferred if NaN)
    public double maxValue = Double.NaN; // highest value on color scale (inferred if NaN)

    private Paint borderPaint = new Paint();
    private Paint labelPaint;

    public HeatmapFormatter() {

        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(PixelUtils.dpToPix(1));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.BLACK);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(Color.YELLOW);

        // Instantiate a simple point labeler to draw annotation text for each bubble:
        this.setPointLabeler(new PointLabeler<BubbleSeries>() {
            // This defines which string will be drawn as each bubble's txt annotation
            @Override
            public String getLabel(BubbleSeries series, int index) {
                return series.getTxt(index);
            }
        });

    }

    @Override
    public HeatmapRenderer doGetRendererInstance(XYPlot plot) {
        return new HeatmapRenderer(plot);
    }

    @Override
    public Class<? extends SeriesRenderer> getRendererClass() {
        return HeatmapRenderer.class;
    }

}
