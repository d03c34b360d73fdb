/*
 * Stand-in for members that the modified androidplot the app was built against has on XYPlot,
 * XYSeriesRegistry and XYGraphWidget (series by tag, the plot as a Base64 PNG, log10Scale,
 * xySameScale), here as static calls on the served classes. Own code, written from the app's calls.
 */
package com.androidplot.xy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Base64;

import com.androidplot.Plot;
import com.androidplot.PlotListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class PlotExtras {

    private static final Set<XYPlot> LOG10_SCALE = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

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

    /** The plot as it draws now, as a PNG in Base64 (no line breaks, no "data:" prefix). */
    public static String getAsImgBASE64(XYPlot plot, Activity activity) {
        Bitmap bitmap = Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888);
        plot.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /** Marks a plot whose x axis is meant as log10 (HeatmapRenderer places its points so). */
    public static void setLog10Scale(XYPlot plot, boolean log10Scale) {
        if (log10Scale) LOG10_SCALE.add(plot);
        else LOG10_SCALE.remove(plot);
    }

    public static boolean isLog10Scale(XYPlot plot) {
        return LOG10_SCALE.contains(plot);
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
