/*
 * Holds settings records and an impulse-response plot fragment that draws decay curves and window
 * overlays on an XYPlot. IntSetting and StringSetting pair a storage key with English and German
 * labels and a current value. IrPlotFragment keeps its own settings in static fields, so their
 * values outlive one fragment instance, and it reads and writes WaterfallFragment and
 * ImpulseFftSettings values directly. Slider changes write back into those settings and redraw a
 * set of window curves. When the mode spinner selects it, a Schroeder curve and a labelled fit
 * line are produced for each filter bank. Series are grouped by string tags, and the drawing
 * methods remove their tagged series before adding new ones.
 */
package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.androidplot.ui.Formatter;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYSeriesRegistry;
import com.calvirio.hifiapps.analysis.FirKernel;
import com.calvirio.hifiapps.analysis.ImpulseResponses;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.Signal;
import com.calvirio.hifiapps.guihelper.ValueSeekBar;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

@SuppressLint("SetTextI18n")
class FrequencyResponseHelper {
    private static final String TAG = FrequencyResponseHelper.class.getSimpleName();
    private static double minDb;
    private static double maxDb;
    private static double referenceLevel;

    /**
     * A text setting with a storage key, two labels, a default and a mutable current value; only
     * value can change after construction.
     */
    static class StringSetting {
        final String key, englishLabel, germanLabel, defaultValue;
        String value;

        StringSetting(String key, String englishLabel, String germanLabel, String defaultValue, String value) {
            this.key = key;
            this.englishLabel = englishLabel;
            this.germanLabel = germanLabel;
            this.defaultValue = defaultValue;
            this.value = value;
        }

        /**
         * Returns the English or German label, as chosen by AppUtils.pickStringByLanguage.
         */
        String getLabel() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }
    }

    /**
     * An integer setting with inclusive bounds and a default; value is mutable and is read and
     * written directly by the sliders and drawing code.
     */
    static class IntSetting {
        final String key, englishLabel, germanLabel;
        final int minValue, maxValue, defaultValue;
        int value;

        IntSetting(String key, String englishLabel, String germanLabel, int minValue, int maxValue, int defaultValue, int value) {
            this.key = key;
            this.englishLabel = englishLabel;
            this.germanLabel = germanLabel;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.defaultValue = defaultValue;
            this.value = value;
        }

        String getLabel() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }

        /**
         * Replaces value with the stored string parsed through parseIntInRange, passing the
         * default and the bounds; a key absent from the Hashtable passes null.
         */
        public static void loadValue(Hashtable<String, String> settings, IntSetting setting) {
            setting.value = AppUtils.parseIntInRange(settings.get(setting.key), setting.defaultValue, setting.minValue, setting.maxValue);
        }
    }

    /**
     * Spinner entry whose int value is what the plot code reads from the selected item; the
     * two-argument constructor leaves data null.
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

        SpinnerItem(String label, int value) {
            this.label = label;
            this.value = value;
        }

        /**
         * Returning only the label makes any adapter that renders items by toString show the label
         * text.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    public static class IrPlotFragment extends androidx.fragment.app.d_2 implements Measurement.MeasurementListener {
        /**
         * Arguments are key, two labels, min, max, default and initial value; here the range is
         * 0..2, and plotSchroederCurves multiplies it by 10 per row.
         */
        static final IntSetting vSpacingSetting
                = new IntSetting("irPlotVSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt",
                0, 2, 1, 1);
        static final IntSetting hSpacingSetting
                = new IntSetting("irPlotHSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt",
                0, 2, 1, 1);
        /**
         * Bit flags assembled by updateShownCurveFlags; the wide bounds let any int except
         * Integer.MIN_VALUE pass range checking.
         */
        static final IntSetting shownCurvesSetting
                = new IntSetting("irPlotShownCurves", "Shown curves", "Gezeigte Kurven", Integer.MIN_VALUE + 1, Integer.MAX_VALUE,
                32800, 32800);

        /**
         * Labels are empty strings, so getLabel yields an empty text for this setting.
         */
        static final IntSetting avgMicroSecSetting
                = new IntSetting("irPlotAvgMicroSec", "", "", 50, 2000, 100, 100);
        static final IntSetting filterShowCurvesSetting
                = new IntSetting("irPlotFilterShowCurves", "Filterd curves", "Gefilterte Kurven", Integer.MIN_VALUE + 1, Integer.MAX_VALUE, 0,
                0);
        static final IntSetting filter1Setting = new IntSetting("irPlotFilter1Characteristic", "Filter 1", "Filter 1",
                Integer.MIN_VALUE + 1, Integer.MAX_VALUE, 1, 1);
        static final IntSetting filter2Setting = new IntSetting("irPlotFilter2Characteristic", "Filter 2", "Filter 2",
                Integer.MIN_VALUE + 1, Integer.MAX_VALUE, 1, 1);
        /**
         * When this is "ms", times are plotted as they are; any other value scales every x
         * coordinate by speedOfSound / 1000.
         */
        public static String timeUnit = "ms";
        private static FftMode mode;
        /**
         * Both are passed to computeSchroederDecay when a filter bank's decay is first computed.
         */
        public static int t60StartDb = Measurement.Flags.defaultT60Db, t60EndDb = Measurement.Flags.defaultT60Db;
        public static int legendIndex = 0;
        private ConstraintLayout fftWindowLayout;

        /**
         * Shared callback for all five sliders: every value change redraws the window overlay and
         * then the plot, and the hint argument is ignored.
         */
        class PlotRedrawListener implements ValueSeekBar.ValueListener {
            @Override
            public void onValueChanged(SeekBar seekBar, double value, String valueText, boolean hint) {
                updateWindowPlot();
                plot.redraw();
            }
        }

        enum FftMode {NORMAL, SET_FFT_FOR_WF, SET_FFT_FOR_SP}

        private ValueSeekBar filterSlider;

        /**
         * The parameter shadows the static mode field, while updateWindowPlot reads the static
         * field, so both must name the same mode for write-back to reach the settings the sliders
         * came from.
         */
        private void setupSliders(View view, FftMode mode) {
            // Both branches bind the same five view ids and differ only in which settings supply
            // bounds and starting values; with NORMAL no slider is created, filterSlider stays
            // null and updateWindowPlot returns early.
            if (mode == FftMode.SET_FFT_FOR_WF) {
                wfSlicesSlider
                        = new ValueSeekBar(activity, view, R.id.seekBarIrOverlayForWFSlices,
                        WaterfallFragment.slicesSetting.minValue,
                        WaterfallFragment.slicesSetting.maxValue, WaterfallFragment.slicesSetting.value, 1,
                        R.id.textViewIRWindowingForWFSlicesValue,
                        R.id.textViewIrOverlayHint, 200, "%.0f", R.string.ir_hint_seekBarIrOverlayForWFSlices,
                        new PlotRedrawListener()
                );
                wfStartSlider
                        = new ValueSeekBar(activity, view, R.id.seekBarIrOverlayForWFStart_ms,
                        WaterfallFragment.startOffsetSetting.minValue,
                        WaterfallFragment.startOffsetSetting.maxValue, WaterfallFragment.startOffsetSetting.value, 1,
                        R.id.textViewIRWindowingForWFStart_msValue,
                        R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFStart_ms,
                        new PlotRedrawListener()
                );
                filterSlider
                        = new ValueSeekBar(activity, view, R.id.seekBarIrOverlayForWFStart_1_N_ms,
                        WaterfallFragment.rangeSetting.minValue, WaterfallFragment.rangeSetting.maxValue,
                        WaterfallFragment.rangeSetting.value, 1,
                        R.id.textViewIRWindowingForWFStart_1_N_msValue,
                        R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFStart_1_N_ms,
                        new PlotRedrawListener()
                );
                wfFftWindowSlider
                        = new ValueSeekBar(activity, view, R.id.seekBarIrOverlayForWF_FFTWndwTopAndFALL_ms,
                        WaterfallFragment.topFallSetting.minValue,
                        WaterfallFragment.topFallSetting.maxValue, WaterfallFragment.topFallSetting.value, 1,
                        R.id.textViewIRWindowingForWF_FFTWndwTopAndFALL_msValue,
                        R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWF_FFTWndwTopAndFALL_ms,
                        new PlotRedrawListener()
                );
                wfRiseSlider
                        = new ValueSeekBar(activity, view, R.id.seekBarIrOverlayForWFRise_ms,
                        WaterfallFragment.riseSetting.minValue,
                        WaterfallFragment.riseSetting.maxValue, WaterfallFragment.riseSetting.value, 1,
                        R.id.textViewIRWindowingForWFRise_msValue,
                        R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFRise_ms,
                        new PlotRedrawListener()
                );
            } else if (mode == FftMode.SET_FFT_FOR_SP) {
                wfSlicesSlider
                        = new ValueSeekBar(activity, view, R.id.seekBarIrOverlayForWFSlices,
                        ImpulseFftSettings.slicesOption.minValue,
                        ImpulseFftSettings.slicesOption.maxValue,
                        ImpulseFftSettings.slicesOption.value,
                        1,
                        R.id.textViewIRWindowingForWFSlicesValue,
                        R.id.textViewIrOverlayHint, 200, "%.0f", R.string.ir_hint_seekBarIrOverlayForWFSlices,
                        new PlotRedrawListener()
                );
                wfStartSlider
                        = new ValueSeekBar(activity, view, R.id.seekBarIrOverlayForWFStart_ms,
                        ImpulseFftSettings.startMsOption.minValue,
                        ImpulseFftSettings.startMsOption.maxValue,
                        ImpulseFftSettings.startMsOption.value,
                        1,
                        R.id.textViewIRWindowingForWFStart_msValue,
                        R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFStart_ms,
                        new PlotRedrawListener()
                );
                filterSlider
                        = new ValueSeekBar(activity, view, R.id.seekBarIrOverlayForWFStart_1_N_ms,
                        ImpulseFftSettings.startEndMsOption.minValue,
                        ImpulseFftSettings.startEndMsOption.maxValue,
                        ImpulseFftSettings.startEndMsOption.value,
                        1,
                        R.id.textViewIRWindowingForWFStart_1_N_msValue,
                        R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFStart_1_N_ms,
                        new PlotRedrawListener()
                );
                wfFftWindowSlider
                        = new ValueSeekBar(activity, view, R.id.seekBarIrOverlayForWF_FFTWndwTopAndFALL_ms,
                        ImpulseFftSettings.topFallMsOption.minValue,
                        ImpulseFftSettings.topFallMsOption.maxValue,
                        ImpulseFftSettings.topFallMsOption.value,
                        1,
                        R.id.textViewIRWindowingForWF_FFTWndwTopAndFALL_msValue,
                        R.id.textViewIrOverlayHint, 200, "%.0f ms",
                        R.string.ir_hint_seekBarIrOverlayForWF_FFTWndwTopAndFALL_ms,
                        new PlotRedrawListener()
                );
                wfRiseSlider
                        = new ValueSeekBar(activity, view, R.id.seekBarIrOverlayForWFRise_ms,
                        ImpulseFftSettings.riseMsOption.minValue,
                        ImpulseFftSettings.riseMsOption.maxValue,
                        ImpulseFftSettings.riseMsOption.value,
                        1,
                        R.id.textViewIRWindowingForWFRise_msValue,
                        R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFRise_ms,
                        new PlotRedrawListener()
                );
            }
        }

        ResponseActivity activity;

        private Vector<Measurement> measurements;
        private ValueSeekBar wfSlicesSlider, wfStartSlider, wfRiseSlider, wfFftWindowSlider;
        Spinner modeSpinner;
        private XYPlot plot;

        /**
         * Produces the Schroeder data and the labelled fit line for each filter bank of one
         * result, stacking banks vertically.
         */
        private void plotSchroederCurves(Measurement.CurveResult result) {
            // Example: with timeUnit other than "ms" and a speedOfSound of 343, a point at 10 ms
            // is plotted at 3.43.
            double plotScale = "ms".equals(timeUnit) ? 1 : SetupPreferenceActivity.speedOfSound / 1000.0;

            // Old curves are removed before the mode check, so selecting another mode clears them
            // even though nothing new is drawn.
            plot.removeAllSeries("SCHROEDER1WNDW");
            plot.removeAllSeries("SCHROEDER2WNDW");
            // Anything other than a selected value of exactly 0x10000 ends here, after the
            // clearing above.
            if (((SpinnerItem) modeSpinner.getSelectedItem()).value != 0x10000) return;

            int colour = Color.parseColor(result.source.color);
            int rowNr = 0;
            for (ImpulseResponses.FilterBank filterBank : result.filterBanks) {
                // Row n is shifted down by n * 10 * vSpacing: with vSpacing 1 the rows sit at 0,
                // -10, -20, and with 0 they all overlap.
                int verticalOffset = rowNr++ * (10 * vSpacingSetting.value);
                // The decay is computed once and cached in filterBank.type, so later redraws reuse
                // it even if t60StartDb or t60EndDb have changed since.
                if (filterBank.type == null) {
                    String cs = filterBank.frequency + " Hz " + result.source.getName(false) + " " + result.source.label;
                    Measurement.CurveData icC = filterBank.getResponse(activity, 128);
                    Measurement.CurveData icE = filterBank.getResponse(activity, 16);
                    filterBank.type = Measurement.computeSchroederDecay(activity, icE, icC, t60StartDb, t60EndDb, result.level, cs);
                }
                Measurement.Flags info = filterBank.type;
                LineAndPointFormatter lf = new LineAndPointFormatter(colour, null, null, null);
                lf.setLegendIconEnabled(false);

                // Sample i is placed at msPerSample * i - 10, so index 0 lands at -10 ms before
                // scaling, and the row offset is subtracted from y.
                FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries("", info.schroederCurve.values.length);
                series.setTag("SCHROEDER1WNDW");
                for (int i = 0; i < info.schroederCurve.values.length; i++) {
                    series.setX((info.msPerSample * i - 10) * plotScale, i);
                    series.setY(info.schroederCurve.values[i] - verticalOffset, i);
                }

                // Passes the row's offset below zero minus the value from getDbRangeForCalc, so
                // each lower row gives a lower limit.
                adjustYRange(-verticalOffset - SetupPreferenceActivity.getDbRangeForCalc(activity));

                addCurveWithLabel(info, filterBank.frequency, colour, "SCHROEDER2WNDW", verticalOffset);
            }

        }

        /**
         * Adds a two-point line from the fit start to the fit end of a Schroeder curve plus a
         * one-point series carrying its text label, both under the given tag.
         */
        private void addCurveWithLabel(Measurement.Flags info, double frequency, int colour, String tag, int verticalOffset) {
            double plotScale = "ms".equals(timeUnit) ? 1 : SetupPreferenceActivity.speedOfSound / 1000.0;
            Formatter<XYPlot> lf
                    = new LineAndPointFormatter(colour, Color.RED, null, null);
            FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries("", 2);
            series.setTag(tag);

            // Uses the same -10 shift and scale as the curve points so the line ends sit on the
            // curve; startIndex and endIndex must be valid indexes into schroederCurve.values.
            double xStartTime = ((info.startIndex * info.msPerSample - 10 * 1.0) * plotScale);
            double yStartTime = (info.schroederCurve.values[info.startIndex] - verticalOffset);
            double xEndTime = ((info.endIndex * info.msPerSample - 10 * 1.0) * plotScale);
            double yEndTime = (info.schroederCurve.values[info.endIndex] - verticalOffset);

            series.setX(xStartTime, 0);
            series.setY(yStartTime, 0);
            series.setX(xEndTime, 1);
            series.setY(yEndTime, 1);
            lf.setLegendIconEnabled(false);

            plot.addSeries(series, lf);

            PointLabelFormatter plf = new PointLabelFormatter();
            plf.getTextPaint().setTextSize(35);
            plf.getTextPaint().setColor(Color.RED);

            Shader shader
                    = new LinearGradient(0, 0, 400, 400, Color.RED, Color.GREEN, Shader.TileMode.CLAMP);
            ColorFilter colorFilter = new LightingColorFilter(0x333333, 0xffcccc);

            plf.getTextPaint().setFakeBoldText(true);
            plf.getTextPaint().setShadowLayer(18.0f, 0, 0, 0xff555555);
            plf.getTextPaint().setMaskFilter(new BlurMaskFilter(1f, BlurMaskFilter.Blur.SOLID));
            plf.getTextPaint().setStrokeWidth(3);

            LineAndPointFormatter lf2 = new LineAndPointFormatter(null, null, null, plf);
            FixedSizeEditableXYSeries series2 = new FixedSizeEditableXYSeries("", 1);
            series2.setTag(tag);
            plot.getOuterLimits().getWidth().doubleValue();
            double rangeXMinimum = plot.getOuterLimits().getMinX().doubleValue();
            double rangeXMaximum = plot.getOuterLimits().getMaxX().doubleValue();
            double rangeYMinimum = plot.getOuterLimits().getMinY().doubleValue();
            double rangeYMaximum = plot.getOuterLimits().getMaxY().doubleValue();

            // Example for a y range of -60..0: wndwMin = -1.8 and wndwMax = -58.2, so the label's
            // y is clamped to [-58.2, -1.8], a 3% margin inside each edge.
            double wndwDelta = 0.97;
            double wndwMin = rangeYMaximum * wndwDelta + rangeYMinimum * (1 - wndwDelta);
            double wndwMax = rangeYMaximum * (1 - wndwDelta) + rangeYMinimum * wndwDelta;

            // keep the label inside the visible plot area
            double xPosition = Math.max(
                    0.08 * rangeXMaximum + 0.92 * rangeXMinimum,
                    Math.min(
                            (xStartTime + xEndTime) / 2,
                            0.9 * rangeXMaximum + 0.1 * rangeXMinimum
                    )
            ),
                    yPosition = Math.max(
                            wndwMax,
                            Math.min(
                                    (yStartTime + yEndTime) / 2,
                                    wndwMin
                            )

                    );
            // The single label point sits at the midpoint of the fit line, clamped to 8%..90% of
            // the x range; for x 0..500 that is 40..450.
            series2.setX(xPosition, 0);
            series2.setY(yPosition, 0);
            // Example with decayTimeMs 180: frequency 0 gives "180 ms", 250 gives "180 ms 250 Hz",
            // and 2000 gives "180 ms 2.0 kHz".
            String labelText = (frequency == 0
                    ? String.format(Locale.ENGLISH, "%.0f ms", info.decayTimeMs)
                    : (frequency < 1000
                    ? String.format(Locale.ENGLISH, "%.0f ms %.0f Hz", info.decayTimeMs, frequency)
                    : String.format(Locale.ENGLISH, "%.0f ms %.1f kHz", info.decayTimeMs, frequency / 1000)
            )
            );
            // Only index 0 gets text; series2 holds just that one point.
            lf2.setPointLabeler((PointLabeler<FixedSizeEditableXYSeries>) (series1, index) -> {
                if (index != 0) return "";
                return labelText;
            });

            lf2.setLegendIconEnabled(false);
            plot.addSeries(series2, lf2);
        }

        /**
         * Redraws the window overlay: one curve for the first slice and thinner grey curves for
         * later ones, each shifted right by a fixed step. Any exception, such as an empty
         * measurement list at get(0), is logged and leaves the plot partly updated.
         */
        private void updateWindowPlot() {
            try {
                plot.removeAllSeries("TAG_WNDW_IR");
                if (filterSlider == null) return;

                // Slider values are written back into the settings of the current mode before
                // drawing. The drawing below reads the settings of the current mode.
                if (mode == FftMode.SET_FFT_FOR_WF) {
                    WaterfallFragment.rangeSetting.value = (int) filterSlider.value;
                    WaterfallFragment.topFallSetting.value = (int) wfFftWindowSlider.value;
                    WaterfallFragment.slicesSetting.value = (int) wfSlicesSlider.value;
                    WaterfallFragment.riseSetting.value = (int) wfRiseSlider.value;
                    WaterfallFragment.startOffsetSetting.value = (int) wfStartSlider.value;
                }
                if (mode == FftMode.SET_FFT_FOR_SP) {
                    ImpulseFftSettings.startEndMsOption.value = (int) filterSlider.value;
                    ImpulseFftSettings.topFallMsOption.value = (int) wfFftWindowSlider.value;
                    ImpulseFftSettings.slicesOption.value = (int) wfSlicesSlider.value;
                    ImpulseFftSettings.riseMsOption.value = (int) wfRiseSlider.value;
                    ImpulseFftSettings.startMsOption.value = (int) wfStartSlider.value;
                }
                // In NORMAL mode neither write-back runs and forSp is false, so the waterfall
                // settings are read.
                boolean forSp = mode == FftMode.SET_FFT_FOR_SP;
                int wndwSlices = forSp ? ImpulseFftSettings.slicesOption.value : WaterfallFragment.slicesSetting.value;
                int wndwRange = forSp ? ImpulseFftSettings.startEndMsOption.value : WaterfallFragment.rangeSetting.value;
                int wndwRise = forSp ? ImpulseFftSettings.riseMsOption.value : WaterfallFragment.riseSetting.value;
                int wndwTopFall = forSp ? ImpulseFftSettings.topFallMsOption.value : WaterfallFragment.topFallSetting.value;
                int wndwStart = forSp ? ImpulseFftSettings.startMsOption.value : WaterfallFragment.startOffsetSetting.value;
                // Slices stay 0, so no window curve is drawn, unless fftWindowLayout is visible.
                int wndwPlotSlices = 0;
                if (fftWindowLayout.getVisibility() == View.VISIBLE) {
                    wndwPlotSlices = wndwSlices;
                    // Allows at most one slice per millisecond of range plus one: range 20 with 30
                    // slices shows a toast and draws 21.
                    int permitedMaxSlices = wndwRange / 1 + 1;
                    if (wndwPlotSlices > permitedMaxSlices) {
                        AppUtils.showToastLong(AppUtils.pickStringByLanguage(
                                "Only " + (permitedMaxSlices) + " of " + (wndwPlotSlices) + " curves in "
                                        + wndwRange + " " + "ms Interval possible",
                                "Nur " + (permitedMaxSlices) + " von " + (wndwPlotSlices) + " Kurven in "
                                        + wndwRange + " " + "ms Intervall m\u00f6glich"
                        ), activity);
                        wndwPlotSlices = permitedMaxSlices;
                    }
                }

                // Curves span from 20% to 80% of the y bounds: for -60..0, window value 0 maps to
                // -48 and 1 to -12; if the lower bound is within 2 of zero, the bottom is 0
                // instead.
                double rangeYMaximum = plot.getBounds().getMaxY().doubleValue();
                double rangeYMinimum = plot.getBounds().getMinY().doubleValue();
                double wdfMaximum = rangeYMaximum * 0.8 + rangeYMinimum * 0.2;
                double wdfMinimum = Math.abs(rangeYMinimum) < 2 ? 0 : (rangeYMinimum * 0.8 + rangeYMaximum * 0.2);

                Signal window = FirKernel.createBandPass(activity,
                        wndwRise,
                        FirKernel.WindowType.HANNING,
                        wndwTopFall, FirKernel.WindowType.BLACKMAN, measurements.get(0).sampleRate
                        , 16
                );
                // Old curves tagged WNDWPLOT are removed here, as the removal at the top only
                // matches TAG_WNDW_IR.
                for (XYSeries i : ((XYSeriesRegistry) plot.getRegistry())
                        .getSeriesList()) {
                    if ("WNDWPLOT".equals(i.getTag())) {
                        plot.removeSeries(i);
                    }
                }

                // The step between slices is the range divided by the slice count, but at least 1
                // ms: 20 ms over 21 slices gives 1.0. With 0 slices the loop never runs, so the
                // division result is unused.
                double startOffset_ms = Math.max(1.0, (0.0 + wndwRange) / wndwPlotSlices);
                for (int j = 0; j < wndwPlotSlices; j++) {
                    FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries("", window.samples.length);
                    series.setTag("WNDWPLOT");
                    // The x step is 16 sample periods in milliseconds: at 48000 Hz, 16 * 1000 /
                    // 48000 ≈ 0.333 ms.
                    double microSec = 16 * 1000.0 / measurements.get(0).sampleRate;

                    for (int i = 0; i < window.samples.length; i++) {
                        series.setX(wndwStart + i * microSec + j * startOffset_ms, i);
                        series.setY(wdfMinimum + (wdfMaximum - wdfMinimum) * window.samples[i], i);
                    }

                    LineAndPointFormatter lf = new LineAndPointFormatter((j == 0) ? Color.BLACK : Color.DKGRAY, null, null, null);
                    lf.getLinePaint().setStrokeWidth(j == 0 ? 10f : 4f);
                    lf.setLegendIconEnabled(false);
                    plot.addSeries(series, lf);
                }
            } catch (Exception e) {
                Logger.logException(activity, TAG, "46437 ", e);
            }
        }

        /**
         * Builds shownCurvesSetting from the selected spinner value plus the tags of checked
         * toggles, taken from extraToggles when bit 0x8000 or 0x10000 is set and from curveToggles
         * otherwise.
         */
        private void updateShownCurveFlags() {
            shownCurvesSetting.value = ((SpinnerItem) modeSpinner.getSelectedItem()).value;
            boolean unCheckAll = (shownCurvesSetting.value & (0x18000)) != 0;
            // Example: a spinner value of 0x10000 also gets 128 added, giving 0x10080, and then
            // only extraToggles are scanned.
            shownCurvesSetting.value |= ((shownCurvesSetting.value & (0x10000)) != 0) ? 128 : 0;

            for (ToggleButton b : unCheckAll ? extraToggles : curveToggles) {
                if (b.isChecked()) {
                    // Each toggle's tag must be an Integer; a null or other tag throws here.
                    shownCurvesSetting.value |= (int) b.getTag();
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            try {
                // Settings are loaded before the redraw so it uses the stored values; if either
                // step throws, the exception is logged and the delayed enableChangeEvents is never
                // scheduled.
                loadSettings();
                redrawPlot(false);
                // Change events are switched on 300 ms later, on the main thread, not at once.
                new Handler(Looper.getMainLooper()).postDelayed(() ->
                        enableChangeEvents(), 300);
                } catch (Exception e) {
                Logger.logException(activity, TAG, "76375 ", e);
            }
        }

        /**
         * Item lists that back the fragment's spinners; each item's value is what the drawing code
         * reads.
         */
        ArrayList<SpinnerItem<Object>> filterItems = new ArrayList<>(), filterItems2 = new ArrayList<>(),
                legendItems = new ArrayList<>();
        ArrayList<SpinnerItem<Measurement>> measurementItems = new ArrayList<>(), curveItems = new ArrayList<>();
  /**
   * Only toggles in the list chosen by updateShownCurveFlags contribute their tags to
   * shownCurvesSetting.
   */
  private final ArrayList<ToggleButton> curveToggles = new ArrayList<>(), extraToggles = new ArrayList<>();
    }
}
