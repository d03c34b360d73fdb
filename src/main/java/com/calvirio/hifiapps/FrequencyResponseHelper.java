package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.androidplot.Plot;
import com.androidplot.ui.SizeMetric;
import com.androidplot.ui.SizeMode;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.BubbleFormatter;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.ZoomEstimator;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.guihelper.ValueSeekBar;
import com.calvirio.hifiapps.guihelper.heatmap.HeatmapFormatter;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

@SuppressLint("SetTextI18n")
class FrequencyResponseHelper {
    // -------------------------------------------------------
    @SuppressLint("SetTextI18n")
    public static class HeatmapPlotFragment extends androidx.fragment.app.d_2 {
        // -------------------------------------------------------
        class ModeSeekListener implements ValueSeekBar.ValueListener {
            @Override
            public void onValueChanged(SeekBar seekBar, double val, String val2, boolean mustCalculate) {
                seekBar.getId();
                // plotMode is static and starts at -1, so until it is set to 0 (bubbles) or 1
                // (heatmap), moving the control only shows the toast.
                if (plotMode == 0) updateBubbleSeries(val);
                else if (plotMode == 1) updateHeatmapSeries(val);
                else AppUtils.showToastLong("49754 z1Mode " + plotMode + " nicht implementiert", activity);
                plot.redraw();
            }
        }
        // -------------------------------------------------------
        XYPlot plot;
        ResponseActivity activity;
        private Button actionButton;
        public SeekBar curveSeekBar, allFreqSeekBar;
        ValueSeekBar frequencyControl;
        static String imageBase64;
        static final StringSetting colorSchemeSetting = new StringSetting("z1PlotColorScm", "Color scheme", "Farbschema"
                , HeatmapFormatter.ColorScheme.CS_RAINBOW.label, HeatmapFormatter.ColorScheme.CS_RAINBOW.label);
        static final StringSetting viewModeSetting = new StringSetting("z1PlotViewMode", "View mode", "Anzeigemodus"
                ,"Bubble", "Bubble");
        static final IntSetting colorStepsSetting = new IntSetting("z1PlotDBPerColor", "color change after [dB]"
                ,"Farbwechsel nach [dB]", 1, 20, 10,10);
        static int plotMode = -1;
        TextView hintText, avgLabel, freqLabel;
        AppUtils.Action onDone;
        boolean autoScale;
        ArrayList<SpinnerItem<Object>> modeOptions = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> colorSchemeItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> colorRangeStartItems = new ArrayList<>();
        Spinner viewModeSpinner, colorSchemeSpinner, colorRangeStartSpinner, colorRangeStepsSpinner;
        ArrayList<SpinnerItem<Object>> colorOptions = new ArrayList<>();
        private Vector<Measurement> curves;
        final double defaultRange = 500;
        double minDb, maxDb, minNearLevel, maxNearLevel, meanDeviation;
        double[] meanLevels, spreadLevels, bandEdges = new double[4];
        double defaultFreq, upperBound;
        int minX, minY, maxX, maxY;
        int[] colors = new int[] {Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED, Color.MAGENTA};
        BubbleSeries[] heatSeries = new BubbleSeries[5];
        BubbleSeries heatSeries2;
        LinkedHashMap<String, Vector<Measurement>> curveGroups;
        Vector<RoomModeSeries.RoomMode> frequencyList;
        final float labelSize = 15;
        final float bubbleMinPx = 0.1f, bubbleMaxPx = 10;
        // -------------------------------------------------------
        public HeatmapPlotFragment() {
        }

        public static HeatmapPlotFragment newInstance(ResponseActivity activity, AppUtils.Action onDone) {
            HeatmapPlotFragment instance = new HeatmapPlotFragment();
            instance.onDone = onDone;
            return instance;
        }

        private void computeStatistics() {
            meanLevels = new double[curves.size()];
            spreadLevels = new double[curves.size()];
            maxX = maxY = Integer.MIN_VALUE + 1;
            maxDb = maxNearLevel = Integer.MIN_VALUE + 1;
            minX = minY = Integer.MAX_VALUE;
            minDb = minNearLevel = Integer.MAX_VALUE;
            defaultFreq = 0;
            upperBound = 2000;
            for (int i = 0; i < curves.size(); i++) {
                Measurement meas = curves.get(i);
                defaultFreq = Math.max(defaultFreq, meas.lowerFreq);
                upperBound = Math.min(upperBound, meas.upperFreq);
            }
            for (int i = 0; i < curves.size(); i++) {
                Measurement meas = curves.get(i);
                Room room = meas.room;
                Vector<Room.Position> posList = new Vector<Room.Position>();
                posList.add(room.findSpeaker('L', false));
                posList.add(room.findSpeaker('R', false));
                posList.add(room.currentMicrophone(activity));
                for (Room.Position pos: posList) {
                    maxX = Math.max(maxX, pos.x);
                    minX = Math.min(minX, pos.x);
                    maxY = Math.max(maxY, pos.y);
                    minY = Math.min(minY, pos.y);
                }
                int pointCount = meas.getPointCount(activity, 6);
                double sum = 0, sqSum = 0;
                int proc1000 = 0;
                for (int j = 0; j < pointCount; j++) {
                    double freq = meas.getFrequency(j, 6);
                    // Only points inside the window shared by all curves are counted. The window
                    // runs from the highest lowerFreq to the lowest upperFreq, capped at 2000 Hz.
                    if (freq < defaultFreq || freq > upperBound) {
                        continue;
                    }
                    double dB = meas.getLevel(j, 6);
                    sum += dB;
                    maxDb = maxDb > dB ? maxDb : dB;
                    minDb = minDb < dB ? minDb : dB;
                    // The near-level range takes levels strictly between 70 and 130 Hz.
                    if (Math.abs(freq - 100) < 30) {
                        maxNearLevel = maxNearLevel > dB ? maxNearLevel : dB;
                        minNearLevel = minNearLevel < dB ? minNearLevel : dB;
                    }
                    proc1000++;
                }
                // If no point of this curve lies in the window, proc1000 is 0, and the mean and
                // the spread both come out NaN.
                meanLevels[i] = sum / (double)proc1000;
                for (int j = 0; j < pointCount; j++) {
                    double freq = meas.getFrequency(j, 6);
                    if (freq < defaultFreq || freq > upperBound) {
                        continue;
                    }
                    double dB = meas.getLevel(j, 6);
                    double dev = dB - meanLevels[i];
                    sqSum += dev * dev;
                }
                // This is the population standard deviation, divided by the point count rather
                // than count minus one.
                spreadLevels[i] = Math.sqrt(sqSum / (double)proc1000);
            }
            meanDeviation = 0;
            for (double spread : spreadLevels) {
                meanDeviation += spread;
            }
            meanDeviation /= spreadLevels.length;
            meanDeviation = defaultRange / 50;
        } // computeStatistics()

        // ..........................................................
        public static void putSettings(Hashtable<String, String> settings, boolean resetAll) {
            // With resetAll set, the defaults are written instead of the current values.
            settings.put(viewModeSetting.key, resetAll ? viewModeSetting.defaultValue : viewModeSetting.value);
            settings.put(colorSchemeSetting.key, resetAll ? colorSchemeSetting.defaultValue : colorSchemeSetting.value);
        }

        private synchronized void updatePlot() {
                double freq;
            // The curve seek bar's progress indexes frequencyList directly, so its maximum must
            // stay below the list size.
            if (curveSeekBar.getVisibility() == View.VISIBLE) freq = frequencyList.get(curveSeekBar.getProgress()).frequency;
            else freq = frequencyControl.value;
            DecimalFormat cvtDec = new DecimalFormat("#0.#");
            plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(cvtDec);
            plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(cvtDec);
            plot.setRangeLabel(AppUtils.pickStringByLanguage("Dimensions [m]", "Abmessungen [m]"));
            plot.setUserDomainOrigin(0);
            plot.setUserRangeOrigin(0);

            // positions are in mm, add a margin where they lie close to a full metre
            int boundaries = 1000;
            // Positions are whole millimetres, and the int division below truncates to whole
            // metres. Example: maxX 4850 gives 850 > 800, so the upper bound is 4 + 1.5 = 5.5;
            // maxX 4300 gives 4 + 1 = 5; minX 1150 gives 150 < 200, so the lower bound is 1 - 0.5
            // = 0.5.
            boolean shiftMaxX = maxX % boundaries > boundaries - 200, shiftMinX = minX % boundaries < 200,
                    shiftMaxY = maxY % boundaries > boundaries - 200, shiftMinY = minY % boundaries < 200;
            float upperMargin = 1.5f;
            float lowerMargin = 0.5f;
            float newMaxX = maxX / boundaries + (shiftMaxX ? upperMargin : 1f);
            float newMinX = minX / boundaries - (shiftMinX ? lowerMargin : 0f);
            float newMaxY = maxY / boundaries + (shiftMaxY ? upperMargin : 1f);
            float newMinY = minY / boundaries - (shiftMinY ? lowerMargin : 0f);
                StepMode mode = StepMode.INCREMENT_BY_VAL;
            plot.setDomainStep(mode, 1);
            plot.setRangeStep(mode, 1);
            plot.setDomainBoundaries(newMinX, newMaxX, BoundaryMode.FIXED);
            plot.setRangeBoundaries(newMinY, newMaxY, BoundaryMode.FIXED);
            plot.getOuterLimits().set(newMinX, newMaxX, newMinY, newMaxY);
            DecimalFormat cvt = new DecimalFormat("#0.1");
            plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(cvt);
            plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(cvt);

            plot.clear();
            if (plotMode == 0) {
                Number minObjN = -1.0, maxObjN = -1.0, minObjN2 = -1.0, maxObjN2 = -1.0;
                // This series is added before the data bubbles and carries only the fixed bubble
                // pixel range of 0.1 to 10.
                final BubbleSeries series = new BubbleSeries("", "MIN_MAX", minObjN, maxObjN, (float)bubbleMinPx, minObjN2, maxObjN2, (float)bubbleMaxPx);
                final BubbleFormatter formatter = new BubbleFormatter();
                formatter.setLegendIconEnabled(false);
                plot.addSeries(series, formatter);
                plotBubbles();
                updateBubbleSeries(freq);
            }
            else if (plotMode == 1) {
                updateHeatmapSeries(freq);
            }
            plot.redraw();
        }

        private void updateBubbleSeries(double freq) {
            try {
                Vector<Measurement> meas = selectMeasurements(freq);
                for (int i = 0; i < meas.size(); i++) {
                    Measurement singleMeas = meas.get(i);
                    int elementIndex = singleMeas.getIndexOfFrequency(activity, freq, 6);
                    double pegel = singleMeas.getLevel(elementIndex, 6);
                    // the first band edge the level does not exceed selects the bubble series
                    int band = 0;
                    while (band < bandEdges.length && pegel > bandEdges[band]) band++;
                    for (int b = 0; b < heatSeries.length; b++) {
                        // This assumes every heatSeries already holds at least as many points as
                        // there are selected measurements, because index i addresses the same
                        // position in each series.
                        BubbleSeries.XYZT point = (BubbleSeries.XYZT) heatSeries[b].getVals().get(i);
                        // Only the selected band's series gets the real x. All other series park
                        // this point at x = -1, so each position is drawn in exactly one band.
                        point.x = b == band ? singleMeas.room.getOverrideOrCurrent(activity).getXMetres() : -1;
                        point.txt = String.format(Locale.ENGLISH, "%.0f", pegel);
                    }
                }
                String title = AppUtils.pickStringByLanguage("Sound pressure at FREQ for %d mic. positions"
                        , "Schalldruck bei FREQ für %d Mikrofonpositionen");
                // Below 1 kHz the frequency is shown in whole Hz, below 2 kHz with two kHz
                // decimals, and above that with one. Example: 1250 Hz shows as "1.25 kHz", and
                // 2500 Hz as "2.5 kHz".
                if (freq < 1000) title = String.format(Locale.ENGLISH, title.replace("FREQ", "%.0f Hz"), freq, meas.size());
                else if (freq < 2000) title = String.format(Locale.ENGLISH, title.replace("FREQ", "%.2f kHz"), freq / 1000, meas.size());
                else title = String.format(Locale.ENGLISH, title.replace("FREQ", "%.1f kHz"), freq / 1000, meas.size());
                plot.setTitle(title);
            }
            catch (Exception e) {
                Logger.logException(activity, logTag, "38042 ", e);
            }
        }

        private void updateHeatmapSeries(double freq) {
                try {
            ArrayList<Number> xValues = new ArrayList<>();
            ArrayList<Number> yValues = new ArrayList<>();
            ArrayList<Number> pegelList = new ArrayList<>();
            ArrayList<String> dBValues = new ArrayList<>();
                    Vector<Measurement> meas = selectMeasurements(freq);
                    for (Measurement singleMeas: meas) {
                        int elementIndex = singleMeas.getIndexOfFrequency(activity, freq, 6);
                        double pegel = singleMeas.getLevel(elementIndex, 6);
                        Room.Position pos = singleMeas.room.currentMicrophone(activity);
                        xValues.add(pos.getXMetres());
                        yValues.add(pos.getYMetres());
                        pegelList.add(pegel);
                        dBValues.add(String.format(Locale.ENGLISH, "%.0f", pegel));
            }
            heatSeries2 = new BubbleSeries(xValues, yValues, pegelList, dBValues, "", "SERIES_HEATMAP");
            HeatmapFormatter formatter2 = new HeatmapFormatter();
            // If the spinner has no selection, this throws. The catch below logs the exception and
            // leaves the plot cleared or partly built.
            formatter2.colorScheme = HeatmapFormatter.ColorScheme.fromLabel(((SpinnerItem) colorSchemeSpinner.getSelectedItem()).label);
            formatter2.setPointLabelFormatter(new PointLabelFormatter(Color.BLACK));
            formatter2.getPointLabelFormatter().getTextPaint().setTextAlign(Paint.Align.CENTER);
            formatter2.getPointLabelFormatter().getTextPaint().setFakeBoldText(true);
            formatter2.setLegendIconEnabled(true);
            plot.clear();
            plot.addSeries(heatSeries2, formatter2);
            plot.getLegend().setDrawIconBorderEnabled(false);
            // The legend spans the full plot width, and the icon takes the legend's size so the
            // colour scale fills it.
            plot.getLegend().getSize().setWidth(new SizeMetric(1.0f, SizeMode.RELATIVE));
            plot.getLegend().setIconSize(plot.getLegend().getSize());
            plot.setDomainLabel("SPL in dB");
                heatSeries2.getVals();
                // A frequency of 0 is treated as 1 to avoid division by zero. Example: 167 Hz
                // gives 334 / 167 = 2.0.
                heatSeries2.waveLen_m = 334 / (freq == 0.0 ? 1 : freq);
                String title = AppUtils.pickStringByLanguage("Sound pressure at FREQ for %d mic. positions"
                        , "Schalldruck bei FREQ für %d Mikrofonpositionen");
            // The count shown here is the number of curve groups, whereas the bubble title counts
            // the selected measurements.
            if (freq < 1000) title = String.format(Locale.ENGLISH, title.replace("FREQ", "%.0f Hz"), freq, curveGroups.size());
            else if (freq < 2000) title = String.format(Locale.ENGLISH, title.replace("FREQ", "%.2f kHz"), freq / 1000, curveGroups.size());
            else title = String.format(Locale.ENGLISH, title.replace("FREQ", "%.1f kHz"), freq / 1000, curveGroups.size());
                plot.setTitle(title);
            }
            catch (Exception e) {
                Logger.logException(activity, logTag, "38041 ", e);
            }
        }
    }
    // -------------------------------------------------------
    private static final String logTag = "y3";
    private static double minX, maxX, minY, maxY, labelX;
    private static double referenceLevel, refShiftDb;

    public static void addCurveSeries(XYPlot plot, Measurement meas, int dimensionIndex,
                                      double x, double y, int curveIndex) {
        final String measID = "MANME_" + meas.getName();
        // Any earlier label for this measurement is removed first, so repeated calls replace it.
        // With dimensionIndex 0 the label is only removed.
        plot.removeSeries(measID);
        if (dimensionIndex == 0) return;
        FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries(null, 1);
        series.setTag(measID);
        String name = meas.getName();
        PointLabelFormatter plf = new PointLabelFormatter();
        float textSize = 30;
        plf.getTextPaint().setTextSize(textSize);
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse.
        int color = Color.parseColor(meas.color);
        plf.getTextPaint().setColor(color);
        if (dimensionIndex == 2) { // dimension 2
            // labels are placed in a grid in the upper right area of the plot
            if (curveIndex == 0) {
                float plotWidth = plot.getGraph().getGridRect().width(); // in pixel
                float plotHeight = plot.getGraph().getGridRect().height(); // in pixel
                minX = plot.getBounds().getMinX().doubleValue();
                maxX = plot.getBounds().getMaxX().doubleValue();
                minY = plot.getBounds().getMinY().doubleValue();
                maxY = plot.getBounds().getMaxY().doubleValue();
                labelX = minX + (maxX - minX) * 0.6f;
                int numCleanChars = name.length() + 2;
                float[] lineWidths = new float[numCleanChars];
                plf.getTextPaint().getTextWidths(name + "  ", lineWidths);
                float thisNameWidth = 0;
                for (int i = 0; i < numCleanChars; i++) thisNameWidth += lineWidths[i];
                referenceLevel = (maxY - minY) * thisNameWidth / plotHeight / 2;
                // This converts the pixel width of the name plus two spaces into domain units,
                // giving the column width of the label grid.
                refShiftDb = (maxX - minX) * thisNameWidth / plotWidth;
            }
            // This is the number of label columns that fit between labelX (60% across) and the
            // right bound. It is never below 1, so the modulo and division below never divide by
            // zero.
            int lineCount = (int)Math.max(1, (maxX - labelX) / refShiftDb);
            x = labelX + refShiftDb * (curveIndex % lineCount);
            // Row height is half the label width converted to range units, and rows stack down
            // from 94% of the height. Example: with minX 0, maxX 100, labelX 60 and refShiftDb 10,
            // lineCount is 4, so curveIndex 5 lands in column 1 (x = 70) of row 1, one
            // referenceLevel below the top row.
            y = maxY * 0.94f + minY * 0.06f - curveIndex / lineCount * referenceLevel;
        }
        // The x and y arguments are used as given except in dimension 2, where the grid position
        // overrides them.
        series.setX(x, 0);
        series.setY(y, 0);
        LineAndPointFormatter formatter = new LineAndPointFormatter(Color.TRANSPARENT, null, null, plf);
        formatter.setPointLabeler(new SeriesPointLabeler(name));
        formatter.setLegendIconEnabled(false);
        plot.addSeries(series, formatter);
    }

    static public void setBillingButton(ResponseActivity activity, Button button) {
        button.setOnClickListener(view -> {
            try {
                // The class is resolved by name at click time. A failure such as
                // ClassNotFoundException is logged and never thrown to the caller.
                Intent i = new Intent(activity, Class.forName("com.calvirio.hifiapps.BillingActivity"));
                activity.startActivity(i);
            }
            catch (Exception e) {
                Logger.logException(activity, logTag, "46709 ", e);
            }
        });
    }

    private static void setSlideAnimations(ViewSwitcher switcher) {
        Animation in = AnimationUtils.loadAnimation(switcher.getContext(), android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(switcher.getContext(), android.R.anim.slide_out_right);
        // Both slides run for 500 ms.
        in.setDuration(500);
        out.setDuration(500);
        switcher.setInAnimation(in);
        switcher.setOutAnimation(out);
    }

// -------------------- Fractional Octave -------------------------
    static ArrayList<SpinnerItem<Object>> createOctaveOptions() {
        ArrayList<SpinnerItem<Object>> items = new ArrayList<>();
        int[] bandValues = new int[] { 1, 2, 3, 4, 8, 12, 16 };
        for (int i = 0; i < bandValues.length; i++) {
            int band = bandValues[i]; // band = 16 -> 1/16 octave
            // The label reads "1/N OCT" and the spinner value is N. Example: 16 stands for 1/16
            // octave.
            items.add(new SpinnerItem("1/" + band + " OCT", band));
        }
        return items;
    }

// -------------------- Measurements ------------------------------
    private static boolean checkSortable(Activity activity, Vector<Measurement> params) {
        int left = 0, right = 0;
        for (Measurement meas: params) {
            if (meas.channel == 'L') left++;
            if (meas.channel == 'R') right++;
        }
        // Returns false, meaning sorting can go ahead, when one channel has at least two curves
        // and the other at least one. Otherwise it shows a toast and returns true. Example: one
        // left and one right curve gives true.
        if ((left >= 1 && right >= 2) || (left >= 2 && right >= 1)) return false;
        AppUtils.showToastLong(AppUtils.pickStringByLanguage("Function: Sort by right, left. Nothing to sort."
                , "Funktion: Sortierung nach Rechts, Links: Nichts zu sortieren."), activity);
        return true;
    }

    static
    void styleGraph(XYPlot plot) {
        plot.getGraph().setLinesPerRangeLabel(2);
        plot.getGraph().setLinesPerDomainLabel(2);
        plot.getGraph().getBackgroundPaint().setColor(Color.TRANSPARENT);
        // The "#####" pattern shows axis labels as whole numbers without decimals.
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("#####"));
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new DecimalFormat("#####"));
        plot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
        plot.getRegistry().setEstimator(new ZoomEstimator());
    }

    private static void setMeasurementsLink(Button button, Activity activity, String script) {
        button.setOnClickListener(view -> {
            try {
                Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
                // The script name becomes the URL fragment. A failure to start the viewer, such as
                // no app handling ACTION_VIEW, is silently ignored.
                openURL.setData(Uri.parse("https://vendor.example/measurements.htm#" + script));
                activity.startActivity(openURL);
            }
            catch (Exception ignored) {}
        });
    }

    static
    public void selectSpinnerByValue(Spinner spinner, int value) {
        if (spinner == null) return;
        ArrayAdapter<FrequencyResponseHelper.SpinnerItem> adapter = (ArrayAdapter<FrequencyResponseHelper.SpinnerItem>) spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The first item with a matching value wins. With no match, or a null spinner, the
            // selection stays as it was. The adapter must hold SpinnerItem entries or the cast
            // fails.
            if (adapter.getItem(i).value == value) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    static
    void selectSpinnerByLabel(Spinner spinner, String label) {
        if (spinner == null) return;
        ArrayAdapter<FrequencyResponseHelper.SpinnerItem> adapter = (ArrayAdapter<FrequencyResponseHelper.SpinnerItem>) spinner.getAdapter();
        // A null label selects nothing, and null items or labels are skipped.
        for (int i = 0; label != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null && adapter.getItem(i).label != null && adapter.getItem(i).label.equals(label)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    private static boolean checkMinimumCurves(Activity activity, Vector<Measurement> params) {
        // Returns true, after a toast, when fewer than two curves are given, so callers stop
        // there.
        if (params.size() > 1) return false;
        AppUtils.showToastLong(AppUtils.pickStringByLanguage("Function: Shift curves relative to each other."
                + " At least 2 curves required.", "Funktion: Kurven gegeneinander verschieben."
                + " Mindestens 2 Kuven erforderlich."), activity);
        return true;
    }

    static class StringSetting {
        final String key;
        final String englishLabel;
        final String germanLabel;
        String value;
        final String defaultValue;

        /**
         * Note the argument order, default before current value, which is the reverse of the field
         * order.
         */
        StringSetting(String key, String englishLabel, String germanLabel, String defaultValue, String value) {
            this.key = key;
            this.englishLabel = englishLabel;
            this.germanLabel = germanLabel;
            this.defaultValue = defaultValue;
            this.value = value;
        }

        String perform() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }
    }

    static class IntSetting {
        final String key;
        final String englishLabel;
        final String germanLabel;
        final int minValue;
        final int maxValue;
        int value;
        final int defaultValue;

        /**
         * Arguments are ordered min, max, default, then current value.
         */
        IntSetting(String key, String englishLabel, String germanLabel
                , int minValue, int maxValue, int defaultValue, int value) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.value = value;
            this.englishLabel = englishLabel;
            this.germanLabel = germanLabel;
        }

        public static void loadValue(Hashtable<String, String> src, FrequencyResponseHelper.IntSetting dest) {
            // The bounds and fallback come from the setting itself. colorStepsSetting, for
            // example, passes 1 to 20 with default 10.
            dest.value = AppUtils.parseIntInRange(src.get(dest.key), dest.defaultValue, dest.minValue, dest.maxValue);
        }

        String getLabel() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }
    }

    public static class SpinnerItem<T> {
        String label;
        T data;
        int value;
        SpinnerItem(String label, int value) {
            this.label = label;
            this.value = value;
        }
        SpinnerItem(String label, int value, T data) {
            this.label = label;
            this.value = value;
            this.data = data;
        }
        @Override
        public String toString() {
            // ArrayAdapter displays items through toString, so the label is what the spinner
            // shows.
            return label;
        }
    }
} // class FrequencyResponseHelper
