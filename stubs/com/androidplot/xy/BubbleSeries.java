/*
 * Stand-in for com.androidplot.xy.BubbleSeries of the modified androidplot the app was built against:
 * its points are XYZT values (position, bubble size z and z2, angle alpha, text) that the app edits in
 * place and BubbleRenderer draws; the series carries a title and a tag (see PlotExtras). Own code,
 * written from the app's calls.
 */
package com.androidplot.xy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BubbleSeries implements XYSeries {

    /** z2 value of a bubble that BubbleRenderer draws as a speaker sending waves. */
    public static final float SPEAKER_WITH_WAVES = -1f;

    /** One bubble: centre x/y, extent z (across) and z2 (along), turned by alpha (degrees, as Room.Position.moveBy sets it), and its text. */
    public static class XYZT {
        public Number x, y, z, z2, alpha;
        public String txt;

        public XYZT(Number x, Number y, Number z, Number z2, Number alpha, String txt) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.z2 = z2;
            this.alpha = alpha;
            this.txt = txt;
        }
    }

    /** Wavelength in plot units; HeatmapRenderer draws a scale bar of this period when it is above 0. */
    public double waveLen_m;

    private final List<XYZT> vals = new ArrayList<>();
    private final String title;
    private final String tag;

    public BubbleSeries(List<? extends Number> x, List<? extends Number> y, List<? extends Number> z,
                        List<? extends Number> z2, List<? extends Number> alpha, String title, String tag) {
        this.title = title;
        this.tag = tag;
        for (int i = 0; i < x.size(); i++)
            vals.add(new XYZT(x.get(i), y.get(i), z.get(i), z2.get(i), alpha.get(i), ""));
    }

    /** Round bubbles (z2 = z) with the given texts. */
    public BubbleSeries(List<? extends Number> x, List<? extends Number> y, List<? extends Number> z,
                        List<String> txt, String title, String tag) {
        this(x, y, z, z, Collections.nCopies(x.size(), 0), title, tag);
        for (int i = 0; i < vals.size(); i++) vals.get(i).txt = txt.get(i);
    }

    public BubbleSeries(List<? extends Number> x, List<? extends Number> y, List<? extends Number> z,
                        String title, String tag) {
        this(x, y, z, Collections.nCopies(x.size(), ""), title, tag);
    }

    /** Two round bubbles, (x0, y0, z0) and (x1, y1, z1). */
    public BubbleSeries(String title, String tag, Number x0, Number y0, Number z0, Number x1, Number y1, Number z1) {
        this(Arrays.asList(x0, x1), Arrays.asList(y0, y1), Arrays.asList(z0, z1), title, tag);
    }

    /** The bubbles themselves: edits and additions show at the next redraw. */
    public List<XYZT> getVals() {
        return vals;
    }

    public void removeAllBubbles() {
        vals.clear();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public int size() {
        return vals.size();
    }

    @Override
    public Number getX(int index) {
        return vals.get(index).x;
    }

    @Override
    public Number getY(int index) {
        return vals.get(index).y;
    }

    public Number getZ(int index) {
        return vals.get(index).z;
    }

    public Number getZ2(int index) {
        return vals.get(index).z2;
    }

    public Number getAlpha(int index) {
        return vals.get(index).alpha;
    }

    public String getTxt(int index) {
        return vals.get(index).txt;
    }
}
