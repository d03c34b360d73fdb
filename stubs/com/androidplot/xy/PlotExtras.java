/*
 * Stand-in for members that the modified androidplot the app was built against has on XYPlot,
 * XYSeriesRegistry and XYGraphWidget (series by tag, the plot as a Base64 PNG, log10Scale,
 * xySameScale), here as static calls on the served classes. Own code, written from the app's calls:
 * a log10 plot keeps its bounds in the app's units (Hz) and maps them through log10 where the
 * served classes turn values into pixels (its x Region), steps its grid by decades and labels the
 * grid lines with the values at their positions.
 */
package com.androidplot.xy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Base64;

import com.androidplot.Plot;
import com.androidplot.PlotListener;
import com.androidplot.Region;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class PlotExtras {

    private PlotExtras() {
    }

    /** The plot's series that carry the tag, in the order they were added. */
    public static List<XYSeries> getSeriesList(XYPlot plot, String tag) {
        List<XYSeries> tagged = new ArrayList<>();
        for (XYSeries series : plot.getRegistry().getSeriesList())
            if (tag.equals(series.getTag())) tagged.add(series);
        return tagged;
    }

    /** The first series with the tag, with its formatter; null when there is none. */
    public static XYSeriesBundle getSeries(XYPlot plot, String tag) {
        for (XYSeriesBundle bundle : plot.getRegistry().getSeriesAndFormatterList())
            if (tag.equals(bundle.getSeries().getTag())) return bundle;
        return null;
    }

    /** Removes every series that carries the tag. */
    public static void removeSeries(XYPlot plot, String tag) {
        for (XYSeries series : getSeriesList(plot, tag)) plot.removeSeries(series);
    }

    /** The plot as it draws now, as an HTML img element holding the PNG in Base64 (the report puts it in place of its image comment). */
    public static String getAsImgBASE64(XYPlot plot, Activity activity) {
        Bitmap bitmap = Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888);
        plot.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "<img src=\"data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\">";
    }

    /** The x bounds of a log10 plot: a value lies at the share of the log10 span that its log10 has. */
    private static final class Log10Region extends Region {
        Log10Region(Region linear) {
            setMinMax(linear);
        }

        /** The value, log10 mapped onto min2..max2; a value of 0 or below lies far left of min2. */
        @Override
        public double transform(double value, double min2, double max2, boolean flip) {
            double share = (Math.log10(Math.max(value, Double.MIN_NORMAL)) - low()) / decades();
            return flip ? max2 - share * (max2 - min2) : min2 + share * (max2 - min2);
        }

        /** The value that transform maps onto the pixel. */
        double valueAt(double pixel, double min2, double max2) {
            return Math.pow(10, low() + decades() * (pixel - min2) / (max2 - min2));
        }

        private double low() {
            return Math.log10(getMin().doubleValue());
        }

        double decades() {
            return Math.log10(getMax().doubleValue()) - low();
        }
    }

    /** Grid lines of a log10 plot: from the domain origin, each labelled line a decade further. */
    private static final class DecadeSteps extends StepModel {
        private final XYPlot plot;

        DecadeSteps(XYPlot plot, StepModel given) {
            super(given.getMode(), given.getValue());
            this.plot = plot;
        }

        @Override
        public StepMode getMode() {
            return StepMode.SUBDIVIDE;
        }

        /** The steps that the app gave, for a linear axis again. */
        StepModel given() {
            return new StepModel(super.getMode(), super.getValue());
        }

        /** SUBDIVIDE draws value - 1 steps across the grid. */
        @Override
        public double getValue() {
            return 1 + ((Log10Region) plot.getBounds().getxRegion()).decades() * plot.getLinesPerDomainLabel();
        }
    }

    /** Labels a grid line of a log10 plot with the value at its position. */
    private static final class Log10Labels extends XYGraphWidget.LineLabelRenderer {
        private final XYPlot plot;
        private final XYGraphWidget.LineLabelRenderer given;

        Log10Labels(XYPlot plot, XYGraphWidget.LineLabelRenderer given) {
            this.plot = plot;
            this.given = given;
        }

        @Override
        public void drawLabel(Canvas canvas, XYGraphWidget.LineLabelStyle style, Number value, float x, float y, boolean isOrigin) {
            RectF grid = plot.getGraph().getGridRect();
            given.drawLabel(canvas, style, ((Log10Region) plot.getBounds().getxRegion()).valueAt(x, grid.left, grid.right), x, y, isOrigin);
        }
    }

    /** Draws the plot's x axis (series, grid lines, their labels) on a log10 scale, or linear again. */
    public static void setLog10Scale(XYPlot plot, boolean log10Scale) {
        if (log10Scale == isLog10Scale(plot)) return;
        RectRegion bounds = plot.getBounds();
        StepModel steps = plot.getDomainStepModel();
        XYGraphWidget graph = plot.getGraph();
        if (log10Scale) {
            bounds.setxRegion(new Log10Region(bounds.getxRegion()));
            plot.setDomainStepModel(new DecadeSteps(plot, steps));
        } else {
            Region linear = new Region();
            linear.setMinMax(bounds.getxRegion());
            bounds.setxRegion(linear);
            plot.setDomainStepModel(((DecadeSteps) steps).given());
        }
        for (XYGraphWidget.Edge edge : new XYGraphWidget.Edge[]{XYGraphWidget.Edge.BOTTOM, XYGraphWidget.Edge.TOP}) {
            XYGraphWidget.LineLabelRenderer labels = graph.getLineLabelRenderer(edge);
            graph.setLineLabelRenderer(edge, log10Scale ? new Log10Labels(plot, labels) : ((Log10Labels) labels).given);
        }
    }

    public static boolean isLog10Scale(XYPlot plot) {
        return plot.getBounds().getxRegion() instanceof Log10Region;
    }

    /** Before each draw, widens one axis so that a unit has the same length in x and y. */
    private static final PlotListener SAME_SCALE = new PlotListener() {
        @Override
        public void onBeforeDraw(Plot source, Canvas canvas) {
            XYPlot plot = (XYPlot) source;
            RectF grid = plot.getGraph().getGridRect();
            if (grid == null || grid.width() <= 0 || grid.height() <= 0) return;
            plot.calculateMinMaxVals();
            RectRegion bounds = plot.getBounds();
            double perPixel = Math.max(bounds.getWidth().doubleValue() / grid.width(), bounds.getHeight().doubleValue() / grid.height());
            plot.setDomainBoundaries(bounds.getMinX(), bounds.getMinX().doubleValue() + perPixel * grid.width(), BoundaryMode.FIXED);
            plot.setRangeBoundaries(bounds.getMinY(), bounds.getMinY().doubleValue() + perPixel * grid.height(), BoundaryMode.FIXED);
        }

        @Override
        public void onAfterDraw(Plot source, Canvas canvas) {
        }
    };

    public static void setSameScale(XYPlot plot, boolean sameScale) {
        if (sameScale) plot.addListener(SAME_SCALE);
        else plot.removeListener(SAME_SCALE);
    }
}
