/*
 * Builds the frequency-response plot screen and its report section. It has setting holders with
 * English and German labels, spinner entries that pair a label with an int and an optional
 * payload, and a fragment that fills an XYPlot. On resume the fragment copies stored settings into
 * the static setting objects and its widgets, redraws, and schedules a reflection reset 100 ms
 * later. Each measurement curve is normalised so that its peak sits at 0 dB minus a stacking
 * offset, and target curves and a free-field model curve are layered on top. Finishing saves the
 * plot as Base64 in a static field, which buildReportHtml reads together with the current static
 * settings.
 */
package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.androidplot.ui.Formatter;
import com.androidplot.xy.CatmullRomInterpolator;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.XYPlot;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.ModeTable;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Suppresses the lint check on setText with concatenated text, such as the "V: " plus number
 * button labels below.
 */
@SuppressLint("SetTextI18n")
class FrequencyResponseHelper {
    private static final String logTag = "FrequencyResponseHelper";

    private static double maxDb;
    private static double refShiftDb;

    /**
     * A stored string setting: key is looked up in the shared settings table, and value holds the
     * current text. loadSettings assigns the raw table entry to value, so value becomes null when
     * the key is absent.
     */
    static class StringSetting {
        final String key;
        final String englishLabel;
        final String germanLabel;
        final String defaultValue;
        String value;

        StringSetting(String key, String englishLabel, String germanLabel, String defaultValue, String initialValue) {
            this.key = key;
            this.englishLabel = englishLabel;
            this.germanLabel = germanLabel;
            this.defaultValue = defaultValue;
            this.value = initialValue;
        }

        /**
         * Returns the English or German label, whichever AppUtils.pickStringByLanguage selects.
         */
        String getLabel() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }
    }

    /**
     * A bounded integer setting whose value is kept inside minValue..maxValue when loaded through
     * loadValue.
     */
    static class IntSetting {
        final String key, englishLabel, germanLabel;
        final int minValue;
        final int maxValue;
        final int defaultValue;
        int value;

        IntSetting(String key, String en, String de, int min, int max, int def, int init) {
            this.key = key; this.englishLabel = en; this.germanLabel = de; this.minValue = min; this.maxValue = max; this.defaultValue = def; this.value = init;
        }

        /**
         * Static and taking the setting as a parameter, it overwrites ident.value from the stored
         * text. The text, the default and the bounds all go to parseIntInRange, and the text is
         * null when the key is missing from the table.
         */
        public static void loadValue(Hashtable<String, String> settings, IntSetting ident) {
            ident.value = AppUtils.parseIntInRange(settings.get(ident.key), ident.defaultValue, ident.minValue, ident.maxValue);
        }

        String getLabel() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }
    }

    /**
     * Spinner entry: toString supplies the text a spinner adapter shows, and value carries a mode
     * number. For the domain spinner, a value of -1 means no overlay.
     */
    public static class SpinnerItem<T> {
        String label;
        int value;
        T data;

        /**
         * Leaves data null; use the three-argument constructor when a payload is needed.
         */
        SpinnerItem(String name, int measurementSetIndex) {
            this.label = name;
            this.value = measurementSetIndex;
        }

        @Override
        public String toString() {
            return label;
        }

        SpinnerItem( String label,int value,T data) {
            this.label = label;
            this.value = value;
            this.data = data;
        }
    }

    // Fragment showing the frequency-response plot of the measurements
    public static class FrPlotFragment extends androidx.fragment.app.d_2 {
        /**
         * Stays null until finish captures the plot. showPlotImage opens the fragment only while
         * it is null, and the report shows "No graphics" when it is null or empty.
         */
        static String plotImageBase64;
        /**
         * The default text is picked by language once, when the class is initialised, and does not
         * follow later language changes.
         */
        static final StringSetting PLOT_SETTINGS = new StringSetting("frPlotsettings", "FR Settings", "FR Einstellungen", AppUtils.pickStringByLanguage("smoothed","geglättet") + " 1/24 Oct", "");
        /**
         * Default "None". loadSettings compares against it to choose which phase panel the
         * switcher shows.
         */
        static final StringSetting phaseSetting = new StringSetting("frPlotPHTyp", "Phase", "Phase", "None", "");
        /**
         * onOrderingClicked flips it between the two strings "L R L R..." and "L L... R R...".
         */
        static final StringSetting orderingSetting = new StringSetting("frPlotLrlrOrdering", "Sorting", "Sortierung", "L R L R...", "L R L R...");
        /**
         * Range 0..2, default 1. It multiplies the per-curve vertical offset, and the report
         * prints it as value × 10 dB.
         */
        static final IntSetting spacingSetting = new IntSetting("frPlotVSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 1, 1);

        /**
         * Raw text of the "frPlotReflection" entry; null when the entry is absent.
         */
        public static String reflectionValue = "";
        private static String graphLabel = "";
        /**
         * Set by addFreeFieldCurve and appended to the range label; the report repeats it as its
         * own row.
         */
        private static String rangeSuffix = "";
        /**
         * Rebuilt by updateTargetCurve as the descriptions of the ticked target curves joined with
         * "<br/>", and shown in the report.
         */
        private static String hintText = "";
        ResponseActivity activity;
        XYPlot plot;
        Spinner domainSpinner;
        Spinner frTypeSpinner;
        Button applyButton;
        Button resetButton;
        com.calvirio.hifiapps.guihelper.ValueSeekBar dSeekBar;
        com.calvirio.hifiapps.guihelper.ValueSeekBar rDeltaLSeekBar;
        com.calvirio.hifiapps.guihelper.ValueSeekBar rDeltaTopSeekBar;
        com.calvirio.hifiapps.guihelper.ValueSeekBar phSeekBar;
        com.calvirio.hifiapps.guihelper.ValueSeekBar reflectionControl;
        ToggleButton reflectionToggle;
        ToggleButton overlayToggle;
        ViewSwitcher phaseSwitcher;
        ConstraintLayout phaseLayout;
        TextView curveInfoText;
        private boolean active;
        private Vector<Measurement> measurements;
        /**
         * Callback run by finish after the fragment is dismissed.
         */
        AppUtils.Action measurementData;

        /**
         * Frequency arrays of the target curves. Entry i pairs with curveSetsB[i], with checkbox i
         * and with description i, so all of these must stay in the same order.
         */
        short[][] curveSetsA = {com.calvirio.hifiapps.audio.BandTables.thirdOctaveFreqs, com.calvirio.hifiapps.audio.BandTables.octaveBandCenters, com.calvirio.hifiapps.audio.BandTables.shelfFreqs, com.calvirio.hifiapps.audio.BandTables.bandEdgesA, com.calvirio.hifiapps.audio.BandTables.bandEdgesB};
        /**
         * Gain arrays, stored in thousandths of a dB. Each must be at least as long as its partner
         * in curveSetsA, because the series is sized by this array and filled by that one.
         */
        short[][] curveSetsB = {com.calvirio.hifiapps.audio.BandTables.thirdOctaveGainsA, com.calvirio.hifiapps.audio.BandTables.octaveBandGains, com.calvirio.hifiapps.audio.BandTables.shelfGains, com.calvirio.hifiapps.audio.BandTables.bandGainsA, com.calvirio.hifiapps.audio.BandTables.bandGainsB};

        /**
         * Descriptions shown in curveInfoText and in the report hint list, indexed like the curve
         * sets.
         */
        String[] curveNamesEn = {"Developed by Harman International in listening tests.",
                "Bruel+Kjaer Developed 1974",
                "EBU Tech. 3276: Listening conditions for the assessment of sound programme material",
                "Subjectively-preferred steady-state room curves, Olive, et al.: Untrained listeners",
                "Subjectively-preferred steady-state room curves, Olive, et al.: Trained listeners"};

        /**
         * Adds one measurement's curves to the plot. The frequency part is added when _frMode is
         * not -1 and the curve is not hidden, and the time part when _tdMode is not -1. count sets
         * the stacking position. Any exception is logged and swallowed, so series added before the
         * failure stay on the plot.
         */
        private void addMeasurementSeries(Measurement measurement, int count, int msCount, int _frMode, int _tdMode, double tdLeft, double tdRight, double frLeft, double frRight, boolean isHiddenInSum) {
            // Modes 4 and 51 get the larger offset and the grey mode-model overlay.
            boolean isPressure = (_frMode == 4) || (_frMode == 51);
            // Offset example: with spacing 1 and count 2, a pressure curve moves down 1×10×2+5 =
            // 25 dB and any other curve 1×5×2 = 10 dB. With spacing 0 the offsets are 5 dB and 0
            // dB.
            try {
                // vertical offset of this curve, depending on the spacing setting
                int offsetImportantForCombs = isPressure
                        ? spacingSetting.value * 10 * count + 5
                        : spacingSetting.value * 5 * count;
                if (_frMode != -1 && !isHiddenInSum) {
                    int sCount = measurement.getSampleCount(activity, _frMode);
                    // Returning here also skips the time-domain part, because it leaves the whole
                    // method.
                    if (sCount <= 0) {
                        Logger.logError(activity, logTag, "34012 addRm addMeasurement FR len=" + sCount + " _frMode=" + _frMode, null);
                        return;
                    }
                    FixedSizeEditableXYSeries measurementSeries =
                            new FixedSizeEditableXYSeries(measurement.getTitle(), sCount);
                    // Starts far below any real level so that the first sample becomes the
                    // maximum.
                    double maxVal = -999999;
                    double[] lp = new double[sCount];
                    for (int idx = 0; idx < sCount; idx++) {
                        lp[idx] = measurement.getLevel(idx, _frMode);
                        maxVal = Math.max(maxVal, lp[idx]);
                    }

                    int pDisplayDyn = SetupPreferenceActivity.getDbRangeForCalc(activity);
                    for (int idx = 0; idx < sCount; idx++) {
                        measurementSeries.setX(measurement.getFrequency(idx, _frMode), idx);
                        // Levels are floored at the display range below the peak and then shifted
                        // so the peak sits at 0. Example: peak 90, range 50, level 30 is raised to
                        // 40, giving 40−90 = −50 dB, minus the offset.
                        measurementSeries.setY(Math.max(lp[idx], maxVal - pDisplayDyn) - maxVal - offsetImportantForCombs, idx);
                    }

                    int sColourLine = Color.parseColor(measurement.colorHex);
                    LineAndPointFormatter measurementSeriesFormat = new LineAndPointFormatter(sColourLine, null, null, null);
                    // Centripetal Catmull-Rom smoothing with 8 interpolated points per segment.
                    measurementSeriesFormat.setInterpolationParams(
                            new CatmullRomInterpolator.Params(8, CatmullRomInterpolator.Type.Centripetal));
                    measurementSeriesFormat.setLegendIconEnabled(false);
                    // A non-zero dashLength draws dashes of that length with 5-pixel gaps. Stroke
                    // style is set so the path effect applies.
                    if (measurement.dashLength != 0) {
                        measurementSeriesFormat.getLinePaint().setStyle(Paint.Style.STROKE);
                        measurementSeriesFormat.getLinePaint().setPathEffect(
                                new DashPathEffect(new float[]{measurement.dashLength, 5}, 0));
                    }
                    plot.addSeries(measurementSeries, measurementSeriesFormat);
                    if (isPressure) {
                        com.calvirio.hifiapps.analysis.RoomModeSeries.ResultBase thisMeasurementModeSeries = measurement.computeResult(activity);

                        // The window spans widthOffset×2 samples from startIdx, capped at sCount.
                        // Example: startIndex 60 gives samples 20..35 for mode 51 (60/3, width 16)
                        // and 60..107 for mode 4.
                        int widthOffset = (_frMode == 51) ? 8 : 24;
                        int startIdx =
                                (_frMode == 51) ? thisMeasurementModeSeries.startIndex / 3 : thisMeasurementModeSeries.startIndex;

                        {
                            double min = 9999;
                            double max = -9999;
                            // When startIdx is at or past sCount, the loop does not run. max−min
                            // is then negative, so the widening below centres the band on 0,
                            // giving −3..3.
                            for (int idx = startIdx; idx < Math.min(sCount, startIdx + widthOffset * 2); idx++) {
                                max = Math.max(max, lp[idx] - maxVal - offsetImportantForCombs);
                                min = Math.min(min, lp[idx] - maxVal - offsetImportantForCombs);
                            }
                            // widen the range to at least 6 dB around its centre
                            if (max - min < 3) {
                                // Example: min −12 and max −10.5 differ by 1.5, so the band
                                // becomes −14.25..−8.25 around the average −11.25.
                                double avg = (min + max) / 2;
                                min = avg - 3;
                                max = avg + 3;
                            }
                            // The model's filter values are requested for the measured band [min,
                            // max] of this curve.
                            float[] filterData = thisMeasurementModeSeries.computeFilter(activity, min, max);
                            Paint paint = new Paint();
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeJoin(Paint.Join.ROUND);
                            paint.setStrokeWidth(4f);
                            // Grey, round-joined, 4 px stroke. It replaces the formatter's line
                            // paint, so the overlay differs from the measurement colour.
                            int colour = Color.parseColor("#999999");
                            paint.setColor(colour);

                            FixedSizeEditableXYSeries modelOffsetsItem =
                                    new FixedSizeEditableXYSeries(
                                            thisMeasurementModeSeries.getSeriesTitle(), filterData.length);
                            // The tag marks this series as the overlay belonging to this
                            // measurement.
                            modelOffsetsItem.setTag(measurement.getKey() + "_COMB_FB");

                            for (int idx = 0; idx < filterData.length; idx++) {
                                // X values come from frequency mode 2 starting at the unscaled
                                // startIndex, whatever _frMode is.
                                modelOffsetsItem.setX(measurement.getFrequency(thisMeasurementModeSeries.startIndex + idx, 2), idx);
                                modelOffsetsItem.setY(filterData[idx], idx);
                            }

                            // An English locale keeps the decimal point fixed: a span of 3.456 −
                            // 1.2 prints as "2.26 m".
                            final String dRoom = String.format(Locale.ENGLISH, "%.2f m", thisMeasurementModeSeries.rangeEnd - thisMeasurementModeSeries.rangeStart);

                            // only the last point is labelled, with the distance
                            PointLabeler pointLabeler = (series, index) -> (index != filterData.length - 1) ? "" : dRoom;
                            int fontSize = 30;
                            // Label text uses the overlay grey, offset 60 horizontally and
                            // fontSize/2 = 15 vertically; its size is set to 30 on the text paint
                            // below.
                            PointLabelFormatter plf = new PointLabelFormatter(colour, 60, fontSize / 2f);
                            LineAndPointFormatter measurementLpformat = new LineAndPointFormatter(sColourLine, null, null, plf);
                            measurementLpformat.setLinePaint(paint);
                            measurementLpformat.setLegendIconEnabled(false);
                            plf.getTextPaint().setTextSize(fontSize);
                            measurementLpformat.setPointLabeler(pointLabeler);
                            plot.addSeries(modelOffsetsItem, measurementLpformat);

                        }
                    }
                }
                if (_tdMode != -1) {
                    String tag = "TDSERIES" + measurement.tag;
                    // Removing any earlier series with this tag stops repeated calls from stacking
                    // duplicate time curves.
                    plot.removeAllSeries(tag);

                    // The point count depends on the current phase slider value.
                    int numPoints = measurement.getPointCount(activity, _tdMode, phSeekBar.value);
                    // count how many non-Nan measurements are present
                    int countOfFiniteSamples = 0;
                    for (int idx = 0; idx < numPoints; idx++) {
                        double value = measurement.getValueAt(activity, idx, _tdMode);
                        countOfFiniteSamples += Double.isNaN(value) ? 0 : 1;
                    }
                    // A fixed-size series must know its length in advance, so NaN samples were
                    // counted first. The fill loop packs finite values into consecutive slots and
                    // keeps their order.
                    FixedSizeEditableXYSeries tdSeries = new FixedSizeEditableXYSeries(measurement.getTitle(), countOfFiniteSamples);
                    tdSeries.setTag(tag);
                    // Maps time values linearly onto the frequency plot's y-range. Example: td
                    // 0..10 and fr −60..0 give scale 6, so a value of 5 becomes (5−0)×6−60 = −30
                    // dB before the offset. Without a frequency mode, values are drawn unscaled.
                    double yScale = (_frMode != -1) ? (frRight - frLeft) / (tdRight - tdLeft) : 1;
                    double timeLeft = (_frMode != -1) ? tdLeft : 0;
                    double freqLeft = (_frMode != -1) ? frLeft : 0;
                    int fillTdIdx = 0;

                    for (int idx = 0; idx < numPoints; idx++) {
                        final double tdT = measurement.getXAt(idx, _tdMode);
                        final double val = measurement.getValueAt(activity, idx, _tdMode);
                        if (!Double.isNaN(val)) {
                            tdSeries.setX(tdT, fillTdIdx);
                            tdSeries.setY((val - timeLeft) * yScale + freqLeft - offsetImportantForCombs, fillTdIdx);
                            fillTdIdx++;
                        }
                    }
                    int colour = Color.parseColor(measurement.colorHex);
                    LineAndPointFormatter measurementSeriesFormat = new LineAndPointFormatter(colour, null, null, null);
                    measurementSeriesFormat.setLegendIconEnabled(false);
                    if (measurement.dashLength != 0) {
                        measurementSeriesFormat.getLinePaint().setStyle(Paint.Style.STROKE);
                        measurementSeriesFormat.getLinePaint().setPathEffect(
                                new DashPathEffect(new float[]{measurement.dashLength, 5}, 0));
                    }
                    plot.addSeries(tdSeries, measurementSeriesFormat);

                }
            } catch (Exception e) {
                // The number in the message tells this handler's log entries apart from others.
                Logger.logError(activity, logTag, "35245 ", e);
            }
        }

        /**
         * Draws a red model curve whose start frequency is the speed of sound divided by four
         * times the direct distance. Example: 343/(2×2×2) = 42.875 Hz for 2 m. Its level band
         * comes from the reflection sliders.
         */
        private void addFreeFieldCurve() {
            double rDirect = dSeekBar.value;
            double rReflection = rDeltaLSeekBar.value;
            double rReflectionStartDb = rDeltaTopSeekBar.value;

            double freqStart = SetupPreferenceActivity.speedOfSound / (rDirect * 2 * 2);
            // The model window starts 24 table entries below this index, clamped at 0, and spans
            // 24×5 = 120 entries.
            int dropfreqIndex = ModeTable.findIndex(freqStart, 0, ModeTable.frequencies.length, 0);

            com.calvirio.hifiapps.analysis.RoomModeSeries.ResultBase useModule =
                    new com.calvirio.hifiapps.analysis.RoomModeSeries.ValidationResult(null,
                            freqStart,
                            2,
                            rDirect + 2,
                            Math.max(0, dropfreqIndex - 24),
                            24 * 5,
                            0.0,
                            0,
                            0
                    );

            String aboutDropfreq = "";
            {
                // Band from top minus delta up to top. Example: top −3 and delta 10 give −13..−3
                // dB.
                float[] filter = useModule.computeFilter(activity, rReflectionStartDb - rReflection, rReflectionStartDb);
                String series = "SERIESTAG_FB_FREE";
                // Removing by tag first lets repeated calls replace the curve instead of adding
                // another.
                plot.removeSeries(series);
                FixedSizeEditableXYSeries modelFreeFieldSeries = new FixedSizeEditableXYSeries("", filter.length);
                modelFreeFieldSeries.setTag(series);
                Formatter measurementLpformat = new LineAndPointFormatter(Color.RED, null, null, null);
                ((LineAndPointFormatter) measurementLpformat).setLegendIconEnabled(false);
                plot.addSeries(modelFreeFieldSeries, measurementLpformat);
                for (int idx = 0; idx < filter.length; idx++) {
                    modelFreeFieldSeries.setX(ModeTable.frequencies[useModule.startIndex + 1 * idx], idx);
                    modelFreeFieldSeries.setY(filter[idx], idx);
                }
                plot.addSeries(modelFreeFieldSeries, measurementLpformat);
            }
            // With the reflection toggle on, the suffix quotes the reflection text view. The
            // suffix is kept statically so the report can show it.
            rangeSuffix = reflectionToggle.isChecked()
                    ? " reflection @ " + ((TextView) getView().findViewById(com.calvirio.sp_setup.R.id.textViewFrOverlayReflectionDeltaLEtc)).getText()
                    : aboutDropfreq;

            plot.setRangeLabel(graphLabel + " " + rangeSuffix);
        }

        /**
         * For every target-curve checkbox, removes that curve's tagged series and re-adds it only
         * if ticked. hintText is rebuilt from empty, so it lists exactly the ticked curves.
         */
        private void updateTargetCurve() {
            hintText = "";
            for (int i = 0; i < checkboxIds.length; i++) {
                CheckBox tick = getView().findViewById(checkboxIds[i]);
                String name = "TARGETCURVE_" + i;
                plot.removeSeries(name);
                if (tick.isChecked()) {
                    hintText += AppUtils.pickStringByLanguage(curveNamesEn[i], curveNamesDe[i]) + "<br/>\n";
                    LineAndPointFormatter roomSeriesFormat =
                            new LineAndPointFormatter(Color.parseColor("#BBDDFFFF"), null, null, null);
                    // A wide, semi-transparent line in #AARRGGBB form, set under the measurement
                    // curves as a band.
                    roomSeriesFormat.getLinePaint().setStrokeWidth(20);
                    roomSeriesFormat.setLegendIconEnabled(false);

                    FixedSizeEditableXYSeries item = new FixedSizeEditableXYSeries("", curveSetsB[i].length);

                    for (int idx2 = 0; idx2 < curveSetsA[i].length; idx2++) {
                        item.setX(curveSetsA[i][idx2], idx2);
                        // curve values are stored in thousandths of a dB
                        item.setY(curveSetsB[i][idx2]/1000.0 + reflectionControl.value, idx2);
                    }
                    item.setTag(name);
                    plot.addSeries(item, roomSeriesFormat);
                }
            }

            // Redraws even when nothing is ticked, so removed curves disappear.
            plot.redraw();
        }

        /**
         * Static, so it reports whatever the static fields hold at call time. Setting rows appear
         * only once an image has been captured. Spacing prints as "0", "10 dB" or "20 dB".
         */
        public static StringBuilder buildReportHtml() {
            StringBuilder phtml = new StringBuilder("<table class=\"table\"><thead>\n"
                );
            phtml.append("<tr><th colspan=2>Frequency Response</th></tr>\n")
                .append( "</thead><tbody>\n" );
            if (plotImageBase64 == null || plotImageBase64.length() == 0) {
                phtml.append( "<tr><td colspan=2>" + AppUtils.pickStringByLanguage("No graphics","Keine Graphik") + "</td></tr>\n");
            } else {
                phtml.append("<tr><td>" + PLOT_SETTINGS.getLabel() + "</td> <td>" + PLOT_SETTINGS.value + "</td></tr>\n");
                phtml.append("<tr><td>" + phaseSetting.getLabel() + "</td> <td>" + phaseSetting.value + "</td></tr>\n");
                phtml.append("<tr><td>" + orderingSetting.getLabel() + "</td> <td>" + orderingSetting.value + "</td></tr>\n");
                if (rangeSuffix != null && rangeSuffix.length() > 0) {
                    phtml.append("<tr><td colspan=2>" + rangeSuffix + "</td></tr>\n");
                }
                if (hintText != null && hintText.length() > 0) {
                    phtml.append("<tr><td>Target Curves</td> <td>" + hintText + "</td></tr>\n");
                }
                String vSpace = spacingSetting.value == 0 ? "0" : spacingSetting.value * 10 + " dB";
                phtml.append("<tr><td>" + spacingSetting.getLabel() + "</td><td>" + vSpace + "</td></tr>\n");
            }
            phtml.append("</tbody>\n");
            phtml.append("</table>\n");

            return phtml;
        }

        /**
         * Returns early when the shared settings are null, which leaves widgets and setting values
         * unchanged. Both spinners are positioned before the domain selection is read, because the
         * overlay toggle and phase panel depend on it.
         */
        private void loadSettings() {
            Hashtable<String, String> settings = ApplicationHifiApps.sharedLogic.settings;
            if (settings == null) return;
            PLOT_SETTINGS.value = settings.get(PLOT_SETTINGS.key);
            IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, spacingSetting);
            resetButton.setText("V: " + spacingSetting.value);
            reflectionValue = ApplicationHifiApps.sharedLogic.settings.get("frPlotReflection");
            phaseSetting.value = ApplicationHifiApps.sharedLogic.settings.get(phaseSetting.key);

            selectSpinnerByLabel(frTypeSpinner, PLOT_SETTINGS.value);
            selectSpinnerByLabel(domainSpinner, phaseSetting.value);

            // A selected value of −1 means no phase overlay: the toggle is cleared and the phase
            // panel hidden.
            SpinnerItem ms = (SpinnerItem) domainSpinner.getSelectedItem();
            overlayToggle.setChecked(ms.value != -1);
            phaseLayout.setVisibility(ms.value == -1 ? View.GONE : View.VISIBLE);
            // Shows child 1 while the phase setting still equals its default "None", otherwise
            // child 0.
            phaseSwitcher.setDisplayedChild(phaseSetting.defaultValue.equals(phaseSetting.value) ? 1 : 0);

            orderingSetting.value = ApplicationHifiApps.sharedLogic.settings.get(orderingSetting.key);
            applyButton.setText(orderingSetting.value);
        }

        /**
         * When no image exists yet, opens the fragment over the content area with a back-stack
         * entry. It returns the field at once, so the first call returns null; the image is only
         * set later, in finish.
         */
        public static String showPlotImage(ResponseActivity activity, AppUtils.Action measurementData) {
            if (plotImageBase64 == null) {
                FragmentManager m = activity.getSupportFragmentManager();
                FrPlotFragment f = FrPlotFragment.newInstance(activity, measurementData);
                FragmentTransaction ft = m.beginTransaction();
                // 4097: fragment-open transition
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.add(android.R.id.content, f)
                        .addToBackStack(null)
                        .commit();
            }
            return plotImageBase64;
        }

        /**
         * The image is captured before dismiss while the plot is still laid out. The callback runs
         * afterwards, so it can already read the new image.
         */
        private void finish(View v) {
            Logger.logAction(this.getActivity(), true, logTag,
                    Logger.ActionType.last_UI_action, ".buttonDoneFR.onClick");
            // remember image for report
            plotImageBase64 = plot.getAsImgBASE64(activity);
            this.dismiss();
            if (this.measurementData != null) {
                this.measurementData.perform();
            }
        }

        /**
         * Adds the four plot bounds before and after a redraw. An unchanged sum is taken to mean
         * the view was not zoomed, and then the hint on how to zoom is shown.
         */
        private void onResetClicked(View v) {
            Logger.logAction(this.getActivity(), true, logTag,
                    Logger.ActionType.last_UI_action, ".buttonFrReset.onClick");
            double pastInfo = plot.getBounds().getMinX().doubleValue() + plot.getBounds().getMaxX().doubleValue()
                    + plot.getBounds().getMinY().doubleValue() + plot.getBounds().getMaxY().doubleValue();
            redrawPlot(false);
            double currentInfo = plot.getBounds().getMinX().doubleValue() + plot.getBounds().getMaxX().doubleValue()
                    + plot.getBounds().getMinY().doubleValue() + plot.getBounds().getMaxY().doubleValue();
            if (pastInfo == currentInfo) {
                AppUtils.showToastLong(AppUtils.pickStringByLanguage("2-finger-tap gestures to zoom in, this button to undo"
                        , "2-Finger Gesten zum vergrößern, diesen Button zum rückgängig machen"), activity);
            }
        }

        /**
         * i is the index of the toggled checkbox. All target curves are rebuilt, and that box's
         * description is shown whether it was ticked or cleared.
         */
        private void onCheckChanged(int i, CompoundButton buttonView, boolean isChecked) {
            updateTargetCurve();
            curveInfoText.setText(AppUtils.pickStringByLanguage(curveNamesEn[i], curveNamesDe[i]));
        }

        private void onOrderingClicked(View v) {
            // A true result from checkSortable cancels the toggle.
            if (FrequencyResponseHelper.checkSortable(this.activity, activity.getMeasurements())) return;
            // The state is read from the button text; any text other than "L L... R R..." switches
            // to it.
            if (applyButton.getText().toString().equals("L L... R R...")) {
                orderingSetting.value = "L R L R...";
                applyButton.setText(orderingSetting.value);
            } else {
                orderingSetting.value = "L L... R R...";
                applyButton.setText(orderingSetting.value);
            }
            redrawPlot(false);
        }

        private void onSpacingClicked(View v) {
            if (FrequencyResponseHelper.checkMinimumCurves(this.activity, activity.getMeasurements())) return;
            // Cycles 0→1→2→0, matching the setting's 0..2 range.
            spacingSetting.value = (spacingSetting.value + 1) % 3;
            ((Button) v).setText("V: " + spacingSetting.value);
            redrawPlot(false);

        }

        /**
         * Settings are loaded before the redraw so that it uses them. The reflection reset is
         * posted 100 ms later on the main looper, and any exception is logged rather than thrown.
         */
        @Override
        public void onResume() {
            super.onResume();
            try {
                loadSettings();
                redrawPlot(false);
                new Handler(Looper.getMainLooper())
                        .postDelayed(
                                this::resetReflection,
                                100
                        );

            } catch (Exception e) {
                Logger.logError(activity, logTag, "46275 ", e);
            }
        }

    }

}
