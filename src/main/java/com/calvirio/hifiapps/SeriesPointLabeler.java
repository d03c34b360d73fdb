package com.calvirio.hifiapps;

import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.XYSeries;

/**
   * Point labeler which passes the labeled point to PlotHelper and returns a fixed text
   */
  public final class SeriesPointLabeler implements PointLabeler {
    final private String text;

    public SeriesPointLabeler(String text) {
      this.text = text;
    }

    /**
     * series must be a FixedSizeEditableXYSeries, or the cast throws. Every point gets the same
     * text.
     */
    @Override
    public final String getLabel(XYSeries series, int index) {
      PlotHelper.preparePointLabel(text, (FixedSizeEditableXYSeries) series, index);
      return text;
    }
  }
