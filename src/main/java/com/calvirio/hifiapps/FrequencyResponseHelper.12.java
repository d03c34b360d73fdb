/*
 * Holds the settings, spinner entries and two fragments behind the screens that plot measured
 * audio responses with the plotting library. Settings sit in static descriptor fields, so every
 * fragment instance and the static putSettings share the same values. putSettings copies either
 * the current or the default values into a string table under each setting's key. In the FR
 * fragment, redrawPlot reads the two spinner selections, derives range bounds from the
 * measurements, configures a log-frequency plot, adds one series per measurement and can add a
 * free-field curve. In the impulse-response fragment, seek bar listeners refresh labels and
 * settings and then request a redraw.
 */
package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.PanZoom;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.audio.BandTables;
import com.calvirio.hifiapps.guihelper.ValueSeekBar;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

@SuppressLint("SetTextI18n")
class FrequencyResponseHelper {
    /**
     * Used as the tag when redrawPlot logs a caught exception.
     */
    private static final String logTag = FrequencyResponseHelper.class.getSimpleName();
	private static double minDb;
	private static double maxDb;

    /**
     * The spinner shows label through toString, value is the int code that redrawPlot and the
     * listeners compare, and data carries an optional payload.
     */
    public static class SpinnerItem<T> {
        String label;
        int value;
        T data;

        SpinnerItem(String label, int value, T data) {
            this.label = label;
            this.value = value;
            this.data = data;
        }

        /**
         * Leaves data null, which SeekBarListener treats as "no measurement selected" when the
         * position bar moves.
         */
        SpinnerItem(String label, int value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * value is the only mutable field; the constructor stores initialValue as given, without
     * checking it against minValue and maxValue.
     */
    static class IntSetting {
        final String key;
        final int minValue;
        final String englishLabel;
        final String germanLabel;
        int value;
        final int defaultValue;
        final int maxValue;

        IntSetting(String key, String englishLabel, String germanLabel, int minValue, int maxValue, int defaultValue, int initialValue) {
            this.key = key;
            this.englishLabel = englishLabel;
            this.germanLabel = germanLabel;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.defaultValue = defaultValue;
            this.value = initialValue;
        }

        /**
         * Hashtable.get returns null for a missing key, so the parse helper receives null together
         * with the default and bounds, and its result replaces value.
         */
        public static void loadValue(Hashtable<String, String> settings, IntSetting setting) {
            setting.value = AppUtils.parseIntInRange(settings.get(setting.key), setting.defaultValue, setting.minValue, setting.maxValue);
        }

        /**
         * Both labels go to the language helper, which returns the one shown to the user.
         */
        String getLabel() {
            return AppUtils.pickStringByLanguage(this.englishLabel, this.germanLabel);
        }
    }

    static class StringSetting {
        final String key;
        final String englishLabel;
        final String germanLabel;
        String value;
        final String defaultValue;

        StringSetting(String key, String englishLabel, String germanLabel, String defaultValue, String initialValue) {
            this.key = key;
            this.englishLabel = englishLabel;
            this.germanLabel = germanLabel;
            this.defaultValue = defaultValue;
            this.value = initialValue;
        }

        String getLabel() {
            return AppUtils.pickStringByLanguage(this.englishLabel, this.germanLabel);
        }
    }

    public static class IrPlotFragment extends androidx.fragment.app.d_2 implements Measurement.Listener {
        /**
         * Bounds are in microseconds (50 to 2000), while SeekBarListener reads the bar in
         * milliseconds, so the lowest position compares equal to 50 / 1000.0 = 0.05.
         */
        static final IntSetting averagingSetting = new IntSetting("irPlotAvgMicroSec", "", "", 50, 2000, 100, 100);
        /**
         * Its value is overwritten from the Filter 1 spinner's selected code whenever either
         * filter bar changes.
         */
        static final IntSetting filter1Setting = new IntSetting("irPlotFilter1Characteristic", "Filter 1", "Filter 1", -2147483647, Integer.MAX_VALUE, 1, 1);
        static final IntSetting filter2Setting = new IntSetting("irPlotFilter2Characteristic", "Filter 2", "Filter 2", -2147483647, Integer.MAX_VALUE, 1, 1);
        private TextView averagingText;
        private XYPlot plot;
        ResponseActivity activity;
        Spinner filter1Spinner;
        Spinner filter2Spinner;
        Spinner measurementSpinner;
        private SeekBar positionSeekBar;
        private SeekBar averagingSeekBar;
        private ValueSeekBar filter1Control;
        private ValueSeekBar filter2Control;
        ArrayList<SpinnerItem<Object>> spinnerItems = new ArrayList<>();

        /**
         * Redraws on every change, including programmatic ones, because fromUser is not checked.
         */
        class RedrawListener implements ValueSeekBar.OnValueChangedListener {
            @Override
            public void onValueChanged(SeekBar bar, double value, String text, boolean fromUser) {
                updateWindowPlot();
                plot.redraw();
            }
        }

        class SeekBarListener implements ValueSeekBar.OnValueChangedListener {
            @Override
            public void onValueChanged(SeekBar bar, double value, String text, boolean fromUser) {
                // The position bar always redraws. The return skips the fromUser redraw at the
                // end, so the plot is not drawn twice.
                if (bar == positionSeekBar) {
                    SpinnerItem selectedItem = (SpinnerItem) measurementSpinner.getSelectedItem();
                    redrawPlot(true);
                    // The warning appears only for user moves while the selection is missing or is
                    // an item built without data.
                    if (fromUser && (selectedItem == null || selectedItem.data == null)) {
                        AppUtils.showToastLong(AppUtils.pickStringByLanguage("No measurement selected!", "Keine Messung ausgewählt!"), activity);
                    }
                    return;
                }
                if (bar == averagingSeekBar) {
                    // the lowest position switches averaging off
                    if (value == averagingSetting.minValue / 1000.0) {
                        averagingText.setText("0 (off)");
                    } else {
                        // The bar value is a period in ms, turned into a frequency. For example,
                        // 0.5 gives 2000 Hz, so the text is "0.50 ms (2.0 kHz)", and 2.0 gives
                        // 500, so the text is "2.00 ms (500 Hz)".
                        double frequency = 1000.0 / value;
                        String frequencyText = frequency < 1000.0 ? String.format(Locale.ENGLISH, "%.0f Hz", frequency)
                                : String.format(Locale.ENGLISH, "%.1f kHz", frequency / 1000.0);
                        averagingText.setText(String.format(Locale.ENGLISH, "%.2f ms (", value) + frequencyText + ")");
                    }
                } else if (bar == filter1Control.seekBar || bar == filter2Control.seekBar) {
                    // Both filter settings are refreshed from their spinners, whichever of the two
                    // bars moved.
                    filter1Setting.value = ((SpinnerItem) filter1Spinner.getSelectedItem()).value;
                    filter2Setting.value = ((SpinnerItem) filter2Spinner.getSelectedItem()).value;
                }
                // Programmatic changes update the text and settings but do not redraw.
                if (fromUser) {
                    redrawPlot(true);
                }
            }
        }

        enum SelectionMode {
            NORMAL,
            SET_FFT_FOR_WF,
            SET_FFT_FOR_SP
        }
    }

    public static class FrPlotFragment extends androidx.fragment.app.d_2 {
        XYPlot plot;
        PanZoom panZoom;
        Spinner domainSpinner;
        Spinner frTypeSpinner;
        Button applyButton;
        Button defaultsButton;
        ValueSeekBar phSeekBar;
        ValueSeekBar dbTopSeekBar;
        ValueSeekBar dbHeightSeekBar;
        ValueSeekBar smoothingControl;
        ValueSeekBar frequencyControl;
        ToggleButton reflectionToggle;
        static String frPlotTag;
        /**
         * These statics are shared by all instances. graphLabel is rebuilt on each redraw, and
         * rangeSuffix is appended to the range label and cleared when the reflection curve is
         * switched off.
         */
        private static String hintText = "";
        private static String graphLabel = "";
        private static String rangeSuffix = "";
        ResponseActivity activity;
        /**
         * These five ids are index-aligned with curveSetsA, curveSetsB, curveNamesEn and
         * curveNamesDe, which also hold five entries each, so entry i of every array belongs to
         * the same overlay curve.
         */
        int[] checkboxIds = new int[]{
                R.id.checkboxFrOverlayTargetCurveHarmanInt,
                R.id.checkboxFrOverlayTargetCurveBruelKjaer,
                R.id.checkboxFrOverlayTargetCurveEBU,
                R.id.checkboxFrOverlayTargetCurveTooleUnTr,
                R.id.checkboxFrOverlayTargetCurveTooleTr};
        /**
         * Each table here pairs with the table at the same index in curveSetsB.
         */
        short[][] curveSetsA = {BandTables.thirdOctaveFreqs, BandTables.octaveBandCenters, BandTables.shelfFreqs, BandTables.bandEdgesA, BandTables.bandEdgesB};
        short[][] curveSetsB = {BandTables.thirdOctaveGainsA, BandTables.octaveBandGains, BandTables.shelfGains, BandTables.bandGainsA, BandTables.bandGainsB};
        String[] curveNamesEn = {
                "Developed by Harman International in listening tests.",
                "Bruel+Kjaer Developed 1974",
                "EBU Tech. 3276: Listening conditions for the assessment of sound programme material",
                "Subjectively-preferred steady-state room curves, Olive, et al.: Untrained listeners",
                "Subjectively-preferred steady-state room curves, Olive, et al.: Trained listeners"
        };
        String[] curveNamesDe = {
                "Von Harman International in Hörtests entwickelt.",
                "Von Bruel+Kjaer 1974 entwickelt",
                "EBU Tech. 3276: Abhörbedingungen für die Beurteilung von Tonprogrammmaterial",
                "Olive, et al: Subjektiv bevorzugte stationäre Raumkurven von untrainierten Hörern",
                "Olive, et al: Subjektiv bevorzugte stationäre Raumkurven von trainierten Hörern"
        };
        ConstraintLayout reflectionSelect;
		/**
		 * The default label is picked by language once, at class initialization. redrawPlot
		 * selects the FR spinner by this text, so it must match a spinner label exactly.
		 */
		static final StringSetting PLOT_SETTINGS = new StringSetting("frPlotsettings", "FR Settings", "FR Einstellungen", AppUtils.pickStringByLanguage("smoothed", "geglättet") + " 1/24 Oct", "");
		static final StringSetting phaseSetting = new StringSetting("frPlotPHTyp", "Phase", "Phase", "None", "");
		/**
		 * redrawPlot compares against this literal text; any other value draws the measurements
		 * grouped by channel.
		 */
		static final StringSetting orderingSetting = new StringSetting("frPlotLrlrOrdering", "Sorting", "Sortierung", "L R L R...", "L R L R...");
		/**
		 * The value (0 to 2) multiplies the vertical offset between curves in redrawPlot.
		 */
		static final IntSetting offsetSetting = new IntSetting("frPlotVSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 1, 1);
        ToggleButton overlayToggle;
        ToggleButton smoothToggle;
        private Vector<Measurement> measurements;
        /**
         * Written by putSettings under "frPlotReflection", except when defaults are written, which
         * store an empty string instead.
         */
        public static String reflectionValue = "";
        TextView hintView;
        ToggleButton hintsToggle;
        ToggleButton targetCurveToggle;
        AppUtils.Action measurementData;

        private void onHintToggled(CompoundButton button, boolean isChecked) {
            hintView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }

        ArrayList<SpinnerItem<Object>> domainItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> phItems = new ArrayList<>();
        ViewSwitcher phaseSwitcher;
        /**
         * The defaults go into the shared settings table first, so that loadSettings then reads
         * the defaults back rather than the previous values.
         */
        private void onDefaultsClick(View view) {
            putSettings(ApplicationHifiApps.sharedLogic.settings, true);
            loadSettings();
        }
        private boolean ignoreSelection;

        private void clearIgnoreSelection() {
            ignoreSelection = false;
        }

        /**
         * Hides the overlay, then passes the close button's id name to PlotSettings.saveSettings.
         */
        private void closeOverlay(LinearLayout overlay, View button) {
            overlay.setVisibility(View.GONE);
            PlotSettings.saveSettings(activity, null, "buttonFrOverlayClose");
        }

        private void onReflectionToggled(CompoundButton button, boolean isChecked) {
            reflectionSelect.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }

        public static FrPlotFragment newInstance(ResponseActivity activity, AppUtils.Action measurementData) {
            FrPlotFragment fragment = new FrPlotFragment();
            fragment.measurementData = measurementData;
            return fragment;
        }

		/**
		 * With defaults true, each key receives its setting's default; otherwise it receives the
		 * current value. The int offset is written as decimal text, and the ordering default is
		 * the same literal that orderingSetting starts with.
		 */
		public static void putSettings(Hashtable<String, String> settings, boolean defaults) {
			settings.put(PLOT_SETTINGS.key, defaults ? PLOT_SETTINGS.defaultValue : PLOT_SETTINGS.value);
			settings.put(offsetSetting.key, (defaults ? offsetSetting.defaultValue : offsetSetting.value) + "");
			settings.put("frPlotReflection", !defaults ? reflectionValue : "");
			settings.put(phaseSetting.key, (defaults ? phaseSetting.defaultValue : phaseSetting.value));
			settings.put(orderingSetting.key, (defaults ? "L R L R..." : orderingSetting.value));
		}

        /**
         * Synchronized, so redraws triggered by several listeners run one at a time on this
         * fragment. Any exception inside is logged rather than thrown to the caller.
         */
        private synchronized void redrawPlot(boolean reset) {
            try {
                double lowerBoundary = Double.POSITIVE_INFINITY;
                double upperBoundary = Double.NEGATIVE_INFINITY;
                SpinnerItem domainItem = (SpinnerItem) domainSpinner.getSelectedItem();
                SpinnerItem frType = (SpinnerItem) frTypeSpinner.getSelectedItem();
                // Domain code 0 uses the fixed range from -π to π. Codes 1 to 4 derive a symmetric
                // range from the data. Any other code, such as -1, leaves both bounds infinite.
                if (domainItem.value == 0) {
                    lowerBoundary = -Math.PI;
                    upperBoundary = Math.PI;
                } else if (domainItem.value == 1 || domainItem.value == 2 || domainItem.value == 3 || domainItem.value == 4) {
                    double extreme = Double.NEGATIVE_INFINITY;
                    double neg = Double.POSITIVE_INFINITY;
                    for (Measurement measurement1 : measurements) {
                        // The number of points depends on the current smoothing value, so the
                        // range follows the smoothed curves.
                        for (int k = 0; domainItem.value != -1 && k < measurement1.getPointCount(activity, domainItem.value, smoothingControl.value); k++) {
                            double pos = measurement1.getValue(activity, k, domainItem.value);
                            // A NaN point keeps the previous minimum and maximum, so gaps in a
                            // curve never widen the range.
                            neg = Math.min(neg, Double.isNaN(pos) ? neg : pos);
                            extreme = Math.max(extreme, Double.isNaN(pos) ? extreme : pos);
                        }
                    }
                    // extreme becomes the largest magnitude, and a step is then chosen from it.
                    // For example, data from -30 to 12 gives 30. Because 10*30 >= 200 while 5*30 <
                    // 200, the bounds become ±40. With no points at all, extreme stays -∞, which
                    // gives ±20.
                    extreme = Math.max(extreme, -neg);
                    if (2 * extreme >= 200) upperBoundary = 200;
                    else if (5 * extreme >= 200) upperBoundary = 100;
                    else if (10 * extreme >= 200) upperBoundary = 40;
                    else upperBoundary = 20;

                    lowerBoundary = -upperBoundary;
                }
                boolean impedance = frType.value == 4 || frType.value == 51;
                double plotTopRange = 0.0;
                // For example, offset 1 and three measurements give 1*10*2+5 = 25 for impedance
                // curves and 1*5*2 = 10 otherwise.
                int curveSpacing = impedance
                        ? offsetSetting.value * 10 * (measurements.size() - 1) + 5
                        : offsetSetting.value * 5 * (measurements.size() - 1);
                // If getDbRangeForCalc returns 60 and the spacing is 10, the bottom is 0-60-10-10
                // = -80.
                double plotBottomRange = 0.0 - SetupPreferenceActivity.getDbRangeForCalc(activity) - 10 - curveSpacing;
				// The cast applies to the span before the division. A span of 80 gives 8+1 = 9
				// steps, and the result is kept between 5 and 25.
				int stepCount = Math.max(5, Math.min(25, (int) (plotTopRange - plotBottomRange) / 10 + 1));
                // Computed while plotTopRange is still 0, so the 60 dB example gives -50 here and
                // -70 for the lower limit, regardless of which branch runs below.
                double upperLevelLimit = plotTopRange - SetupPreferenceActivity.getDbRangeForCalc(activity) + 10;
				double lowerLevelLimit = upperLevelLimit - 20;
                // with neither an FR nor a time-domain curve selected, show a notice and fall back to the default FR setting
                if (frType.value == -1 && domainItem.value == -1) {
                    AppUtils.showToastLong(AppUtils.pickStringByLanguage(
						"FR Representation automatically changed so that no empty diagram is shown.",
						"FR Darstellung automatisch geändert, damit kein leeres Diagramm gezeigt wird."), activity);
                    selectSpinnerByLabel(frTypeSpinner, PLOT_SETTINGS.defaultValue);
                    frType = (SpinnerItem) frTypeSpinner.getSelectedItem();
                }
                // FR only keeps the level range. Time domain only switches the range to the
                // time-domain bounds with 11 steps. When both are selected, the level range stays
                // and a right-hand axis is added.
                if (frType.value != -1 && domainItem.value == -1) {
                    plot.getGraph().setLineLabelEdges(XYGraphWidget.Edge.BOTTOM, XYGraphWidget.Edge.LEFT);
                    graphLabel = "FR " + frType.label + " [dB] ";
					plotTopRange = 0;
                } else if (frType.value == -1 && domainItem.value != -1) {
                    plot.getGraph().setLineLabelEdges(XYGraphWidget.Edge.BOTTOM, XYGraphWidget.Edge.LEFT);
                    graphLabel = "TD " + domainItem.label + " [ms]";
					plotTopRange = upperBoundary;
					plotBottomRange = lowerBoundary;
					stepCount = 11;
                } else if (frType.value != -1 && domainItem.value != -1) {
                    plot.getGraph().setLineLabelEdges(XYGraphWidget.Edge.BOTTOM, XYGraphWidget.Edge.LEFT, XYGraphWidget.Edge.RIGHT);
                    graphLabel = "TD " + domainItem.label + " [ms]  | FR " + frType.label + " [dB] ";
                }
				// Copies into locals that are never reassigned, because the anonymous Format below
				// can only capture effectively final variables, and upperBoundary is reassigned
				// above.
				double top = upperBoundary;
				double bottom = lowerBoundary;
				double axisBottom = lowerLevelLimit;
				double axisTop = upperLevelLimit;
				// the right axis maps the level axis onto the time-domain value range
				plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.RIGHT).setFormat(new Format() {
                    @Override
                    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
                        // A level label is mapped linearly from [axisBottom, axisTop] onto
                        // [bottom, top]. For example, with -70..-50 and ±40, the label -60 gives
                        // 0.5, so the text is " 0". Mapped values outside the bounds print
                        // nothing.
                        double value = Math.round(((Number) obj).floatValue());
                        double percentage = (value - axisBottom) / (axisTop - axisBottom);
                        value = (percentage * (top - bottom)) + bottom;
						String str = (value < bottom || value > top)
								? "" : String.format(Locale.ENGLISH, top - bottom < 10 ? " %.2f" : " %.0f", value);
                        toAppendTo.append(str);
                        return toAppendTo;
                    }

                    @Override
                    public Object parseObject(String source, ParsePosition pos) {
                        // The labels are only formatted, so parsing is never used.
                        return null;
                    }
                });

                // With reset false the existing series are removed first; with reset true they are
                // kept, and reset is passed on to each addMeasurementSeries call.
                if (!reset)
                    plot.clear();

                // The frequency axis is fixed to 20 Hz through 20 kHz on a log10 scale. The level
                // axis uses the bounds chosen above, and the outer limits repeat them.
                plot.setUserDomainOrigin(20);
                plot.setUserRangeOrigin(plotBottomRange);
                plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 5000.0);
                plot.setDomainBoundaries(20, 20000, BoundaryMode.FIXED);
                plot.setRangeBoundaries(plotBottomRange, plotTopRange, BoundaryMode.FIXED);
                plot.setRangeStep(StepMode.SUBDIVIDE, stepCount);
                // A span below 10 gets up to two decimals on the left labels; larger spans show
                // whole numbers.
                plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat(plotTopRange - plotBottomRange < 10 ? "#0.##" : "#0"));
                plot.getOuterLimits().set(20, 20000, plotBottomRange, plotTopRange);
                plot.setDomainLabel("Hz");
                plot.getGraph().log10Scale = true;

                boolean multiple = ApplicationHifiApps.sharedLogic.licenseManager.hasFeature(activity, true, SetupPreferenceActivity.BuildConfiguration.Product.ra_meter, "ra_meter.multiple_m");
                // Without the feature, the toast only informs the user; drawing continues with the
                // first measurement alone.
                if (!multiple && measurements.size() > 1) {
                    AppUtils.showToastLong(getString(R.string.need_ra_meter_multiple_m) + " Multiple measurements simultaneously", activity);
                }
                // add one curve or, if multiple (& allowed) add a series of curves
                if (orderingSetting.value.equals("L R L R...") || !multiple) {
                    // The index i serves as the curve's position, and the total size is passed
                    // along, presumably so each curve can be offset by its position.
                    for (int i = 0; i < (!multiple ? 1 : measurements.size()); ++i) {
                        addMeasurementSeries(measurements.get(i), i, measurements.size(), frType.value, domainItem.value, lowerBoundary, upperBoundary, lowerLevelLimit, upperLevelLimit, reset);
                    }
                } else {
                    // count gives each drawn curve the next position across the three passes. For
                    // example, channels R, L, R, X are drawn as L (0), R (1), R (2) and X (3).
                    int count = 0;
                    for (int i = 0; i< measurements.size(); ++i) if (measurements.get(i).channel == 'L') addMeasurementSeries(measurements.get(i), count++, measurements.size(), frType.value, domainItem.value, lowerBoundary, upperBoundary, lowerLevelLimit, upperLevelLimit, reset);
                    for (int i = 0; i< measurements.size(); ++i) if (measurements.get(i).channel == 'R') addMeasurementSeries(measurements.get(i), count++, measurements.size(), frType.value, domainItem.value, lowerBoundary, upperBoundary, lowerLevelLimit, upperLevelLimit, reset);
                    for (int i = 0; i< measurements.size(); ++i) if (measurements.get(i).channel != 'L' && measurements.get(i).channel != 'R') addMeasurementSeries(measurements.get(i), count++, measurements.size(), frType.value, domainItem.value, lowerBoundary, upperBoundary, lowerLevelLimit, upperLevelLimit, reset);
                }
                // The free-field curve is added after the measurements, so it is drawn on top of
                // them.
                if (reflectionToggle.isChecked())
                    addFreeFieldCurve();

                plot.setRangeLabel(graphLabel + " " + rangeSuffix);
                plot.redraw();
            } catch (Exception e) {
                Logger.logError(activity, logTag, "96367 ", e);
            }
        }

        /**
         * Checking adds the free-field curve, darkens the label and shows the selector. Unchecking
         * clears the range suffix, removes the series by its tag, greys the label and hides the
         * selector. The hint text is set in both cases before the redraw.
         */
        private void onReflectionClick(TextView freeMem, ConstraintLayout reflectionSelect, View view) {
            if (reflectionToggle.isChecked()) {
                addFreeFieldCurve();
                freeMem.setTextColor(Color.BLACK);
                reflectionSelect.setVisibility(View.VISIBLE);
            } else {
                rangeSuffix = "";
                plot.removeSeries("SERIESTAG_FB_FREE");
                freeMem.setTextColor(Color.GRAY);
                reflectionSelect.setVisibility(View.GONE);
            }
            hintView.setText(R.string.fr_hint_reflection);
            plot.redraw();
        }
    }
}
