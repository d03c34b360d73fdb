/*
 * Stand-in for com.androidplot.xy.XYSeries of the modified androidplot the app was built against:
 * the served androidplot-core 1.5.10 interface plus the series tag (getTag). Own code, written from
 * the app's calls.
 */
package com.androidplot.xy;

import com.androidplot.Series;

public interface XYSeries extends Series {

    int size();

    Number getX(int index);

    Number getY(int index);

    /** The tag that finds and removes this series on its plot (see PlotExtras); null for none. */
    default String getTag() {
        return null;
    }
}
