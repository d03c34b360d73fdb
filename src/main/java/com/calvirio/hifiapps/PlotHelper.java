package com.calvirio.hifiapps;

import com.androidplot.xy.FixedSizeEditableXYSeries;

/**
 * Helpers for the app's plots.
 */
public class PlotHelper {

    /** Gives the labelled point's series the label text as its title when it has none yet. */
    public static void preparePointLabel(String text, FixedSizeEditableXYSeries series, int index) {
        if (series.getTitle() == null) {
            series.setTitle(text);
        }
    }
}
