/*
 * Holds small setting types and a fragment that draws the time-domain curves of Measurement
 * objects on an androidplot XYPlot, either as dB curves or as linear curves between -1 and 1, with
 * x in milliseconds or metres. The settings live in static fields shared by all fragment
 * instances, and putSettings writes them as text into a Hashtable. UI handlers change these fields
 * and then call redrawPlot. redrawPlot clears the plot, sets the axes, optionally applies a filter
 * to one measurement, and then calls drawCurve for each enabled curve bit and each measurement.
 * newInstance must run first, because it sets the static mode that putSettings and the close
 * handler branch on.
 */
package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.guihelper.ValueSeekBar;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

@SuppressLint("SetTextI18n")
class FrequencyResponseHelper {

    private static final String logTag = "FrequencyResponseHelper";
    private static double maxDb;
    private static double minDb;


    /**
     * A text setting with a storage key, English and German labels, a default and a current value;
     * only value can change after construction.
     */
    static class StringSetting {
        final String englishLabel;
        final String germanLabel;
        final String key;
        final String defaultValue;
        String value;

        StringSetting(String k, String en, String de, String defVal, String val) {
            key = k;
            englishLabel = en;
            germanLabel = de;
            defaultValue = defVal;
            value = val;
        }

        /**
         * The choice between the two labels is left to AppUtils.pickStringByLanguage.
         */
        String getLabel() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }
    }

    /**
     * An integer setting that also carries an allowed range; the range only takes effect when
     * loadValue parses stored text.
     */
    static class IntSetting {
        final String englishLabel;
        final String germanLabel;
        final String key;
        final int defaultValue;
        final int minValue;
        final int maxValue;
        int value;

        /**
         * Reads the text stored under setting.key and passes it to AppUtils.parseIntInRange
         * together with the default and both bounds; the result overwrites value.
         */
        public static void loadValue(final Hashtable<String, String> s, IntSetting setting) {
            setting.value = AppUtils.parseIntInRange(s.get(setting.key), setting.defaultValue, setting.minValue, setting.maxValue);
        }

        String getLabel() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }

        /**
         * The argument order is min, max, default, current, so (0, 2, 1, 1) means range 0..2,
         * default 1 and current value 1.
         */
        IntSetting(String k, String en, String de, int min, int max, int defVal, int val) {
            key = k;
            englishLabel = en;
            germanLabel = de;
            minValue = min;
            maxValue = max;
            defaultValue = defVal;
            value = val;
        }
    }

    /**
     * A spinner entry whose toString returns only the label, so adapters that render items with
     * toString show that text. The int value identifies the entry, and data can carry a payload
     * such as a Measurement.
     */
    public static class SpinnerItem<T> {
        String label;
        int value;
        T data;

        @Override
        public String toString() {
            return label;
        }

        /**
         * Leaves data null; redrawPlot and drawCurve check data for null and fall back when it is
         * missing.
         */
        SpinnerItem(String s, int v) {
            label = s;
            value = v;
        }

        SpinnerItem(String s, int v, T data) {
            label = s;
            value = v;
            this.data = data;
        }
    }

    /**
     * Plots one or more measurements and lets the user pick the curve kinds, spacing, time unit,
     * legend, filter and FFT window. It passes itself as the listener to Measurement.refresh.
     */
    public static class IrPlotFragment extends androidx.fragment.app.d_2 implements Measurement.MeasurementListener {
        /**
         * Static, so the last call to newInstance decides the mode for every instance and for the
         * static putSettings.
         */
        private static FftMode _mode;

        /**
         * NORMAL shows the plot as an overlay. The two SET_FFT modes also save FFT window settings
         * and close by dismissing the fragment and running the callback.
         */
        enum FftMode {
            NORMAL,
            SET_FFT_FOR_WF,
            SET_FFT_FOR_SP

        }

        /**
         * Reacts to slider changes by rebuilding only the window plot and redrawing, without
         * clearing and re-adding the curves the way redrawPlot does.
         */
        class PlotRefreshListener implements ValueSeekBar.OnValueChangeListener {
            @Override
            public void onValueChanged(SeekBar bar, double value, String text, boolean fromUser) {
                updateWindowPlot();
                plot.redraw();
            }
        }


        ResponseActivity activity;

        /**
         * redrawPlot iterates this list; element 0 is the fallback filter source and supplies the
         * sample rate for applyFilter, so the list must not be empty when a filter is active.
         */
        private Vector<Measurement> measurements;
        Spinner measurementSpinner;
        Spinner filterSpinner;
        Spinner filterMeasurementSpinner;

        private XYPlot plot;
        private Button unitButton, legendButton;
        private ViewSwitcher filterSwitcher;
        private Button resetButton;
        private ToggleButton setWindowWfToggle, setWindowSpToggle;
        private ConstraintLayout fftWindowLayout;
        private ToggleButton filterToggle;
        private AppUtils.Action callback;
        private TextView hintLabel;
        private TextView errorText;

        ArrayList<SpinnerItem<Object>> scaleItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> filterItems = new ArrayList<>();

        /**
         * While true, the linear and log toggle handlers return without redrawing;
         * enableChangeEvents clears it.
         */
        private boolean ignoreSelection;
        private ValueSeekBar avgSlider, shiftSlider;
        ArrayList<SpinnerItem<Object>> legendItems = new ArrayList<>();
        ArrayList<SpinnerItem<Measurement>> curveItems = new ArrayList<>();

        private final ArrayList<ToggleButton> curveToggles = new ArrayList<>();
        private final ArrayList<ToggleButton> extraToggles = new ArrayList<>();
        private ValueSeekBar filterSlider, filter1Control, filter2Control;

        /**
         * The value "L R L R..." draws measurements in list order. Any other value draws channel L
         * first, then R, then all others.
         */
        static final StringSetting sortingSetting = new StringSetting("irPlotLrlrOrdering", "Sorting", "Sortierung", "L R L R...", "L R L R...");
        /**
         * Vertical spacing multiplier for the dB diagram and, below, horizontal spacing for the
         * linear diagram. Each step adds 10 units per curve, and 0 makes the curves overlap.
         */
        static final IntSetting vSpacingSetting = new IntSetting("irPlotVSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 1, 1);
        static final IntSetting hSpacingSetting = new IntSetting("irPlotHSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 1, 1);
        /**
         * Bit mask of the curve kinds to show; the unbounded range accepts any int. Its default
         * 0x8020 AND 0x18000 gives 0x8000, which is non-zero, so by default the dB diagram is
         * used.
         */
        static final IntSetting shownCurvesSetting = new IntSetting("irPlotShownCurves", "Shown curves", "Gezeigte Kurven",
                -Integer.MAX_VALUE, Integer.MAX_VALUE, 0x8020, 0x8020);

        /**
         * Averaging window in microseconds, from 50 to 2000. The minimum, 50, is 0.05 ms; when the
         * slider sits there, 0 is passed instead of 0.05.
         */
        static final IntSetting avgMicroSecSetting = new IntSetting("irPlotAvgMicroSec", "", "", 50, 2000, 100, 100);
        /**
         * 0 means no filtered curve. Non-zero values below 1024 also hide the unfiltered curves.
         * Bit 0x400 is stripped before the value is used as a curve bit, so 0x480 becomes 128
         * while the normal curves stay visible.
         */
        static final IntSetting filterShowCurvesSetting = new IntSetting("irPlotFilterShowCurves", "Filterd curves", "Gefilterte Kurven",
                -Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
        static final IntSetting filter1Setting = new IntSetting("irPlotFilter1Characteristic", "Filter 1", "Filter 1", -Integer.MAX_VALUE, Integer.MAX_VALUE, 1, 1);
        static final IntSetting filter2Setting = new IntSetting("irPlotFilter2Characteristic", "Filter 2", "Filter 2", -Integer.MAX_VALUE, Integer.MAX_VALUE, 1, 1);
        /**
         * The T60 start and end levels are passed to Measurement.getFlags when curve bit 128 is
         * drawn.
         */
        public static int t60StartDb = Measurement.Flags.DEFAULT;
        public static int t60EndDb = Measurement.Flags.DEFAULT;
        /**
         * Index into legendItems, advanced cyclically by the legend button.
         */
        public static int legendIndex = 0;

        /**
         * The mode is stored statically before the fragment is shown, so static code sees it; the
         * callback belongs to this instance only.
         */
        public static IrPlotFragment newInstance(ResponseActivity activity, FftMode mode, AppUtils.Action callback) {
            IrPlotFragment fragment = new IrPlotFragment();
            _mode = mode;
            fragment.callback = callback;
            return fragment;
        }


        /**
         * Only lowers the range floor, never raises it; the ceiling stays at 0. For minY = -135,
         * (int)-135 / 20 = -6, then -7, then -140. For minY = -900 the result is -920, which is
         * clamped to -700. The outer limit is updated too, so later calls compare against the new
         * floor. The step follows the same thresholds as redrawPlot: -135 gives 10.
         */
        private void adjustYRange(double minY) {
            if (minY < plot.getOuterLimits().getMinY().doubleValue()) {
                int newMinY = (int) minY / 20 - 1;
                newMinY = Math.max(-700, newMinY * 20); // next lower multiple of 20, at least -700

                plot.setRangeBoundaries(newMinY, 0, BoundaryMode.FIXED);
                plot.getOuterLimits().setMinY(newMinY);

                double step;
                if (minY >= -100)
                    step = 5;
                else if (minY > -200)
                    step = 10;
                else if (minY > -500)
                    step = 20;
                else
                    step = 50;

                plot.setRangeStep(StepMode.INCREMENT_BY_VAL, step);
            }

        }

        /**
         * Writes each setting as text under its key. With defaultValues true it writes defaults
         * without touching the fields, which onResetClicked relies on before reloading. FFT window
         * keys are written only in the two FFT modes, chosen by the static _mode.
         */
        public static void putSettings(Hashtable<String, String> s, boolean defaultValues) {

            s.put("irPlotLegend", "" + (defaultValues ? 0 : legendIndex));
            s.put(shownCurvesSetting.key, (defaultValues ? shownCurvesSetting.defaultValue : shownCurvesSetting.value) + "");

            s.put(filterShowCurvesSetting.key, (defaultValues ? filterShowCurvesSetting.defaultValue : filterShowCurvesSetting.value) + "");
            // Both filter keys are reset to the literal 1, which equals their declared defaults.
            s.put(filter1Setting.key, (defaultValues ? 1 : filter1Setting.value) + "");
            s.put(filter2Setting.key, (defaultValues ? 1 : filter2Setting.value) + "");

            s.put(sortingSetting.key, defaultValues ? "L R L R..." : sortingSetting.value);

            s.put(vSpacingSetting.key, (defaultValues ? vSpacingSetting.defaultValue : vSpacingSetting.value) + "");
            s.put(hSpacingSetting.key, (defaultValues ? hSpacingSetting.defaultValue : hSpacingSetting.value) + "");


            s.put("irPlotT60StartDB", (defaultValues ? Measurement.Flags.DEFAULT : t60StartDb) + "");
            s.put("irPlotT60EndDB", (defaultValues ? Measurement.Flags.DEFAULT : t60EndDb) + "");


            // A reset stores "m", although timeUnit starts as "ms".
            s.put("milliSecOrMeter", defaultValues ? "m" : timeUnit);
            if (_mode == FftMode.SET_FFT_FOR_WF) {
                s.put(FftResponseFragment.rangeSetting.key, (defaultValues ? FftResponseFragment.rangeSetting.defaultValue : FftResponseFragment.rangeSetting.value) + "");
                s.put(FftResponseFragment.topFallSetting.key, (defaultValues ? FftResponseFragment.topFallSetting.defaultValue : FftResponseFragment.topFallSetting.value) + "");
                s.put(FftResponseFragment.riseSetting.key, (defaultValues ? FftResponseFragment.riseSetting.defaultValue : FftResponseFragment.riseSetting.value) + "");
                s.put(FftResponseFragment.slicesSetting.key, (defaultValues ? FftResponseFragment.slicesSetting.defaultValue : FftResponseFragment.slicesSetting.value) + "");
                s.put(FftResponseFragment.startOffsetSetting.key, (defaultValues ? FftResponseFragment.startOffsetSetting.defaultValue : FftResponseFragment.startOffsetSetting.value) + "");
            } else if (_mode == FftMode.SET_FFT_FOR_SP) {
                s.put(ImpulseFftSettings.startEndMsOption.key, (defaultValues ? ImpulseFftSettings.startEndMsOption.defaultValue : ImpulseFftSettings.startEndMsOption.value) + "");
                s.put(ImpulseFftSettings.topFallMsOption.key, (defaultValues ? ImpulseFftSettings.topFallMsOption.defaultValue : ImpulseFftSettings.topFallMsOption.value) + "");
                s.put(ImpulseFftSettings.riseMsOption.key, (defaultValues ? ImpulseFftSettings.riseMsOption.defaultValue : ImpulseFftSettings.riseMsOption.value) + "");
                s.put(ImpulseFftSettings.slicesOption.key, (defaultValues ? ImpulseFftSettings.slicesOption.defaultValue : ImpulseFftSettings.slicesOption.value) + "");
                s.put(ImpulseFftSettings.startMsOption.key, (defaultValues ? ImpulseFftSettings.startMsOption.defaultValue : ImpulseFftSettings.startMsOption.value) + "");
            }

        }

        /**
         * Shared by all instances: "ms" keeps x in milliseconds, and any other value converts x to
         * metres using the speed of sound.
         */
        public static String timeUnit = "ms"; // or "m"

        /**
         * Toggles according to the button tag, not timeUnit; a null tag counts as "ms", so the
         * first click switches to "m". Passing false makes redrawPlot recompute the x bounds in
         * the new unit.
         */
        private void onUnitClicked(View v) {
            Object tag = unitButton.getTag();
            timeUnit = tag == null || tag.toString().equals("ms") ? "m" : "ms";
            unitButton.setTag(timeUnit);
            unitButton.setText("X [" + timeUnit + "]");
            hintLabel.setText(R.string.ir_hint_buttonIrOverlayXMsOrM);
            redrawPlot(false);
        }

        private void onLegendClicked(View v) {

            // With 3 legend items, index 2 wraps to 0; legendItems must not be empty.
            legendIndex = (legendIndex + 1) % legendItems.size();
            legendButton.setText(legendItems.get(legendIndex).label);
            hintLabel.setText(R.string.ir_hint_buttonIrOverlayLegend);
            redrawPlot(true);
        }

        private void onResetClicked(View v) {
            // Writes defaults into the shared settings table, then loadSettings reads them back
            // into the fields and controls.
            putSettings(ApplicationHifiApps.sharedLogic.settings, true);
            loadSettings();

        }

        private void onLinearToggled(CompoundButton buttonView, boolean isChecked) {
            // Skips redrawing while ignoreSelection is set; redrawPlot(true) keeps the current
            // axis bounds.
            if (ignoreSelection)
                return;
            redrawPlot(true);
            hintLabel.setText(R.string.ir_hint_toggleButtonIrOverlayLinXXX);
        }

        private void onLogToggled(CompoundButton buttonView, boolean isChecked) {
            if (ignoreSelection)
                return;
            redrawPlot(true);
            hintLabel.setText(R.string.ir_hint_toggleButtonIrOverlayLogXXX);
        }

        private void onCloseClicked(View v, View view) {
            // Settings are saved before closing in every mode. In the FFT window modes the
            // callback runs after dismiss.
            PlotSettings.saveSettings(activity, null, "buttonIrOverlayClose");

            if (_mode == FftMode.SET_FFT_FOR_WF || _mode == FftMode.SET_FFT_FOR_SP) {
                dismiss();
                if (callback != null)
                    callback.perform();
            } else {

                v.findViewById(R.id.linearLayoutOverlayIR).setVisibility(View.GONE);
            }
        }

        /**
         * The T=0 offset panel is shown exactly while the toggle is checked.
         */
        private void onT0OffsetToggled(View view, ToggleButton button, View view1) {
            view.findViewById(R.id.constraintLayoutIrOverlayT0Offset).setVisibility(button.isChecked() ? View.VISIBLE : View.GONE);
            hintLabel.setText(R.string.ir_hint_toggleButtonIrOverlaySetT_eq_0);
        }


        private void onFilterToggled(View view, View view1) {
            view.findViewById(R.id.constraintLayoutIrOverlayFilter).setVisibility(filterToggle.isChecked() ? View.VISIBLE : View.GONE);
            hintLabel.setText(R.string.ir_hint_toggleButtonIrOverlaySetFilter);
            // Only unchecking resets the filter: the value returns to its default, the switcher
            // shows child 1 when the value is 0, the spinner is set to the default entry, and the
            // redraw removes the filtered curve.
            if (!filterToggle.isChecked()) {
                IntSetting setting = filterShowCurvesSetting;
                setting.value = setting.defaultValue; // reset
                filterSwitcher.setDisplayedChild(setting.value == 0 ? 1 : 0);
                FrequencyResponseHelper.selectSpinnerByValue(filterSpinner, setting.defaultValue);
                redrawPlot(true);
            }
        }


        /**
         * The WF and SP window toggles exclude each other: each unchecks the other before setting
         * up the sliders for its own mode, and the window layout follows the toggle just clicked.
         */
        private void onWfWindowToggled(View view, View view1) {
            setWindowSpToggle.setChecked(false);
            setupSliders(view, FftMode.SET_FFT_FOR_WF);
            fftWindowLayout.setVisibility(setWindowWfToggle.isChecked() ? View.VISIBLE : View.GONE);
            hintLabel.setText(R.string.ir_hint_toggleButtonIrOverlaySetWndwWF);

        }

        private void onSpWindowToggled(View view, View view1) {
            setWindowWfToggle.setChecked(false);
            setupSliders(view, FftMode.SET_FFT_FOR_SP);
            fftWindowLayout.setVisibility(setWindowSpToggle.isChecked() ? View.VISIBLE : View.GONE);
            hintLabel.setText(R.string.ir_hint_toggleButtonIrOverlaySetWndwSP);
        }


        private void enableChangeEvents() {
            ignoreSelection = false;
        }

        /**
         * Draws one curve of a measurement for the given curve bit.
         */
        private void drawCurve(Measurement m, int seriesNum, int seriesCnt, int fflValueNum, int bit
        ) {
            // In drawCurve, seriesNum receives the measurement's position and sets the offsets.
            // fflValueNum receives the running count of curve bits from redrawPlot and sets the
            // colour. Any exception is logged with the bit, so one failing curve does not stop the
            // caller's loop.
            try {
                int countNowOnPlot = plot.getRegistry().size(); // only for debug
                Logger.debug(activity, logTag, "countNowOnPlot=" + countNowOnPlot + " ");

                // curve bits 0x8000 and 0x10000 select the diagram in dB
                boolean logDiagram = (shownCurvesSetting.value & 0x18000) != 0;

                // In the dB diagram each position moves the curve down by 10 × vSpacing dB, so
                // position 2 with spacing 1 subtracts 20.
                int zOffset;
                if (logDiagram)
                    zOffset = seriesNum * 10 * vSpacingSetting.value;
                else
                    zOffset = 0;
                // In the linear diagram curves are moved right instead, by 10 × hSpacing ms per
                // position, before the unit conversion.
                int xOffset = !logDiagram ? hSpacingSetting.value * seriesNum * 10 : 0;

                double avgMs = avgMicroSecSetting.minValue / 1000.0;

                int n = m.getPointCount(activity, bit, avgSlider.value == avgMs ? 0 : avgSlider.value);

                // A measurement with no points for this bit adds no series.
                if (n <= 0)
                    return;
                FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries(m.getTitle(), n / 1);
                series.setTag(m.getTag());

                // For a speed of sound of 343, one millisecond maps to 0.343 on the x axis.
                double f = "ms".equals(timeUnit) ? 1 : SetupPreferenceActivity.speedOfSound / 1000.0; // factor to convert x to m

                // True when the offset for the active diagram is 0. Legend mode 1 is then passed
                // to addCurveSeries as 2.
                boolean oneSensor = logDiagram && vSpacingSetting.value == 0 ||
                        !logDiagram && hSpacingSetting.value == 0;

                double xGroup = 0;
                // The selected item is cast without a check; a null selection throws and is logged
                // by the catch below.
                SpinnerItem<Measurement> selTimeShiftItem = (SpinnerItem<Measurement>) measurementSpinner.getSelectedItem();
                if (selTimeShiftItem.data != null) {
                    if (selTimeShiftItem.data.measurementId.equals(m.measurementId)) {
                        int endMsComp = selTimeShiftItem.data.endIndex;
                        double shiftMs = shiftSlider.value;
                        int compareEnd = (int) (selTimeShiftItem.data.sampleRate / 1000.0 * shiftMs + selTimeShiftItem.data.startIndex);
                        // The selected measurement is shifted only when its endIndex differs from
                        // the index implied by the slider. At 48000 Hz, a 2 ms shift and
                        // startIndex 100, compareEnd is 96 + 100 = 196. The shift then equals the
                        // measurement's length in ms plus shiftMs: 480 samples at 48000 Hz give 10
                        // ms, so the shift is 12 ms.
                        if (endMsComp != compareEnd) {
                            double ms = 0.0;
                            // 1073741823 marks an unset index
                            if (m.endIndex != 1073741823 &&
                                    m.startIndex != 1073741823) {
                                int len = m.endIndex - m.startIndex;
                                ms = len * 1000.0 / m.sampleRate;
                            }
                            xGroup = ms + shiftMs;
                        }
                    }
                }

                // Records the last point whose raw x lies within 0.01 of zero as the label anchor.
                // Its y is capped at 97% of the way from the bottom to the top of the bounds: with
                // bounds -100..0 the cap is -3, so a peak at -1 is placed at -3.
                double xPeak = 0.0, yPeak = 0.0;
                for (int i = 0; i < n; i++) {
                    double xValue = m.getXValue(activity, i, bit);
                    double yValue = m.getYValue(activity, i, bit);
                    // Offsets are added in milliseconds and converted afterwards, so they scale
                    // with the unit as well.
                    double x = (xValue + xOffset + xGroup) * f;
                    yValue -= zOffset;

                    series.setX(x, i / 1);
                    series.setY(yValue, i / 1);

                    if (Math.abs(xValue) < 0.01) {
                        double y2 = plot.getBounds().getMinY().doubleValue() * 0.03 + plot.getBounds().getMaxY().doubleValue() * 0.97;
                        yPeak = Math.min(yValue, y2);
                        xPeak = x;
                    }

                }

                int color;

                // The first enabled curve bit uses the measurement's own colour, the second dark
                // grey, and all later ones grey.
                if (fflValueNum == 0)
                    color = Color.parseColor(m.color);
                else if (fflValueNum == 1)
                    color = Color.DKGRAY;
                else
                    color = Color.GRAY;
                addCurveSeries(plot, m, oneSensor && legendIndex == 1 ? 2 : legendIndex, xPeak, yPeak, seriesNum);

                LineAndPointFormatter formatter1 = new LineAndPointFormatter(color,
                        null, null, null);

                formatter1.setLegendIconEnabled(false);

                // A non-zero dashLength draws a dashed stroke with that dash length and a gap of
                // 5.
                if (m.dashLength != 0) {
                    formatter1.getLinePaint().setStyle(Paint.Style.STROKE);
                    formatter1.getLinePaint().setPathEffect(new DashPathEffect(new float[]{m.dashLength, 5.0F}, 0.0F));
                }

                int delta = (int) Math.ceil(series.size() / 2f);

                plot.addSeries(series, formatter1);


                // Curve bit 128 also adds a labelled curve built from getFlags with the T60
                // levels, shifted by the same zOffset.
                if (bit == 128) {
                    addCurveWithLabel(m.getFlags(activity, t60StartDb, t60EndDb), 0.0, Color.parseColor(m.color), "DUMMY", zOffset);
                }

            } catch (Exception e) {
                Logger.error(activity, logTag, "19675 _irPlotShownCurvesBIT=" + bit, e);
            }
        }


        /**
         * Rebuilds every series from scratch. Passing true leaves the existing axis bounds and
         * steps in place; false resets them from the current settings. Synchronized so that two
         * redraws cannot interleave their clear and add steps.
         */
        private synchronized void redrawPlot(boolean firstTime) {
            try {
                plot.clear();
                plot.setUserDomainOrigin(0);
                plot.setUserRangeOrigin(0);

                boolean xInMs = "ms".equals(timeUnit);
                // curve bits 0x8000 and 0x10000 select the diagram in dB
                boolean logDiagram = (shownCurvesSetting.value & 0x18000) != 0;

                // In metres, with a speed of sound of 343, the lower limit is (int)(-3.43) = -3.
                int minX = xInMs ? -10 : (int) (SetupPreferenceActivity.speedOfSound * -10 / 1000.0);
                // For the linear diagram, room is added for the horizontal offsets. With a 100 ms
                // duration, 3 measurements and spacing 1 this gives 130, and after subtracting 10
                // the upper limit is 120 ms.
                int maxX = SetupPreferenceActivity.getIrDurationMs(activity) + (!logDiagram ? measurements.size() * hSpacingSetting.value * 10 : 0);

                maxX = xInMs ? maxX - 10 : (int) (SetupPreferenceActivity.speedOfSound *
                        (maxX - 10)
                        / 1000.0);

                // The curve flags are updated before the axis label is built from them.
                updateShownCurveFlags();
                String settingsText = describeCurveOptions() + " " + describeSettings();
                plot.setRangeLabel(settingsText);

                double maxY = logDiagram ? 0.0 : 1.0;

                double minY;
                // For the dB diagram the floor also covers the stacked offsets. With a 60 dB
                // range, 3 measurements and spacing 1 the floor is -60 - 20 = -80; the linear
                // diagram always spans -1..1.
                if (logDiagram) {
                    minY = 0 - SetupPreferenceActivity.getDbRangeForCalc(activity)
                            - (measurements.size() - 1)
                            * vSpacingSetting.value * 10;

                } else {
                    minY = -1;
                }


                // The step grows as the range gets deeper: -80 gives 5 and -250 gives 20. The
                // linear diagram ignores it and uses 0.1.
                double step;
                if (minY >= -100)
                    step = 5;
                else if (minY > -200)
                    step = 10;
                else if (minY > -500)
                    step = 20;
                else
                    step = 50;

                if (!firstTime) {
                    plot.setDomainStep(StepMode.SUBDIVIDE, 11);

                    plot.setDomainBoundaries(minX, maxX, BoundaryMode.FIXED);

                    plot.setRangeBoundaries(minY, maxY, BoundaryMode.FIXED);

                    plot.getOuterLimits().set(minX, maxX, minY, maxY);

                    plot.setRangeStep(StepMode.INCREMENT_BY_VAL, !logDiagram ? 0.1 : step);

                }
                DecimalFormat f = new DecimalFormat(logDiagram ? "#0." : "#0.##");
                plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(f);
                plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new DecimalFormat("#0.#"));
                plot.setDomainLabel(xInMs ? "ms" : "m");


                // Without this feature only the first measurement is drawn, and a toast appears
                // when more are loaded.
                boolean allowsMulti = ApplicationHifiApps.sharedLogic.listeningConfig.isFeatureEnabled
                        (activity, true, SetupPreferenceActivity.BuildConfiguration.Product.ra_meter, "ra_meter.multiple_m");
                if (!allowsMulti && measurements.size() > 1)
                    AppUtils.showToastLong(getString(R.string.need_ra_meter_multiple_m) + " Multiple measurements simultaneously", activity);

                /*
                 * filtered / second curve
                 */
                if (filterShowCurvesSetting.value != 0 && filterToggle.isChecked()) {
                    // The filter source is the spinner's measurement, or measurement 0 when none
                    // is attached. Its offset uses the same rule as drawCurve, where the slider
                    // minimum means 0.
                    SpinnerItem<Object> item = (SpinnerItem<Object>) filterMeasurementSpinner.getSelectedItem();

                    Measurement m2 = item != null && item.data != null ?
                            (Measurement) item.data : measurements.get(0);

                    int bit = filterShowCurvesSetting.value & ~0x400;

                    double v = avgMicroSecSetting.minValue / 1000.0;
                    m2.offset = avgSlider.value == v ? 0 : avgSlider.value;

                    // The sample rate always comes from the first measurement, and refresh then
                    // notifies this fragment as the listener.
                    m2.applyFilter(activity, filter1Setting.value, filter2Setting.value, 3, filter1Control.value, filter2Control.value, bit, measurements.get(0).sampleRate);

                    m2.refresh(this, activity);
                    errorText.setVisibility(View.GONE);
                }

                // The window plot is rebuilt after the filter step, so it sees the filtered data.
                updateWindowPlot();

                int filterFlags = filterShowCurvesSetting.value;
                // filter flags below 1024 suppress the unfiltered curves
                boolean showCurves = !(filterFlags != 0 && filterFlags < 1024);
                int seriesNum = 0;
                // Visits the single bits 1, 2, 4 … 32768. A fixed mask chosen by the diagram type
                // decides which shown bits apply. Each bit that passes adds one curve per
                // measurement and increments seriesNum, which sets the colour.
                for (int bit = 1; showCurves && bit < 65536; bit *= 2) {
                    if (((logDiagram ? 2288 : 1287) & (shownCurvesSetting.value & bit)) != 0) {
                        if (sortingSetting.value.equals("L R L R...")) {
                            int max = allowsMulti ? measurements.size() : 1;
                            for (int i = 0; i < max; i++) {
                                drawCurve(measurements.get(i), i, measurements.size(), seriesNum, bit);
                            }
                        } else {
                            // In grouped order, num keeps counting across the L, R and other
                            // passes, so the offsets stay continuous across the groups.
                            int num = 0;
                            int max = allowsMulti ? measurements.size() : 1;

                            for (int i = 0; i < max; i++) {
                                if (measurements.get(i).channel == 'L')
                                    drawCurve(measurements.get(i), num++, measurements.size(), seriesNum, bit);
                            }
                            for (int i = 0; i < max; i++) {
                                if (measurements.get(i).channel == 'R')
                                    drawCurve(measurements.get(i), num++, measurements.size(), seriesNum, bit);
                            }

                            // everything else
                            for (int i = 0; i < max; i++) {
                                if (measurements.get(i).channel != 'L' && measurements.get(i).channel != 'R')
                                    drawCurve(measurements.get(i), num++, measurements.size(), seriesNum, bit);
                            }
                        }
                        seriesNum++;
                    }
                }
                plot.redraw();

                // Warns when no curve bit matched and no filtered curve was requested, since the
                // plot would then be empty.
                if (seriesNum == 0 && filterShowCurvesSetting.value == 0) {
                    AppUtils.showToastLong(AppUtils.pickStringByLanguage("Error: No representation selected. Please activate e.g. RAW.", "Fehler: Keine Darstellung ausgew\u00e4hlt. Bitte z.B. RAW aktivieren."), activity);
                }

            } catch (Exception e) {
                Logger.error(activity, logTag, "10874 ", e);
            }

        }
    }
}
