/*
 * Stand-in for com.androidplot.xy.FixedSizeEditableXYSeries of the modified androidplot the app was
 * built against: a series of a given number of points, set one by one, that also carries a tag
 * (setTag/getTag) by which PlotExtras finds and removes it. Own code, written from the app's calls.
 */
package com.androidplot.xy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FixedSizeEditableXYSeries implements EditableXYSeries {

    private final List<Number> xVals = new ArrayList<>();
    private final List<Number> yVals = new ArrayList<>();
    private String title;
    private String tag;

    public FixedSizeEditableXYSeries(String title, int size) {
        this.title = title;
        resize(size);
    }

    @Override
    public void setX(Number x, int index) {
        xVals.set(index, x);
    }

    @Override
    public void setY(Number y, int index) {
        yVals.set(index, y);
    }

    /** Keeps the first points; new points are null until set. */
    @Override
    public void resize(int size) {
        for (List<Number> values : Arrays.asList(xVals, yVals)) {
            while (values.size() > size) values.remove(values.size() - 1);
            while (values.size() < size) values.add(null);
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int size() {
        return xVals.size();
    }

    @Override
    public Number getX(int index) {
        return xVals.get(index);
    }

    @Override
    public Number getY(int index) {
        return yVals.get(index);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String getTag() {
        return tag;
    }
}
