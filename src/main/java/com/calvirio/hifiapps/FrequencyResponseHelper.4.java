/*
 * Holds setting records and two chart fragments for measured frequency responses. IntSetting and
 * StringSetting each keep a table key, an English and a German label, a default and a current
 * value. FftResponseFragment.putDefaults writes these settings into a string Hashtable, and
 * IntSetting.loadValue reads an integer back within its bounds. SpinnerItem pairs a label with an
 * integer and optional data for ArrayAdapter spinners. ImpulseFftSettings takes WaveletAnalyzer
 * progress callbacks, passes points from the analysed scales to addHeatmapSeries, and after each
 * draw fills its dB range spinners from the value range the HeatmapFormatter found;
 * FftResponseFragment sets fixed axes from its static settings and renders the measurement picked
 * in its spinner.
 */
package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidplot.Plot;
import com.androidplot.PlotListener;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.PanZoom;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYPlot;
import com.google.android.material.snackbar.Snackbar;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.guihelper.heatmap.HeatmapFormatter;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.wavelet.WaveletAnalyzer;
import com.calvirio.sp_setup.R;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

@SuppressLint("SetTextI18n")
class FrequencyResponseHelper {
    /**
     * Used as the tag when onProgress logs an exception.
     */
    private static final String logTag = FrequencyResponseHelper.class.getSimpleName();
    private static double psdOriginal;

    /**
     * Setting with a text value.
     */
    static class StringSetting {
        /**
         * Key under which the value is stored in a settings Hashtable.
         */
        final String key;
        final String englishLabel;
        final String germanLabel;
        final String defaultValue;
        /**
         * Not final, so the current choice can be replaced; the color scheme spinner writes the
         * scheme title here.
         */
        String value;

        StringSetting(String _key, String _englishLabel, String _germanLabel, String _defaultValue, String _value) {
            key = _key;
            englishLabel = _englishLabel;
            germanLabel = _germanLabel;
            defaultValue = _defaultValue;
            value = _value;
        }

        /**
         * Returns either the English or the German label, as chosen by
         * AppUtils.pickStringByLanguage.
         */
        String getLabel() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }
    }

    /**
     * Setting with an integer value limited to [minimum, maximum].
     */
    static class IntSetting {
        final String key;
        final String englishLabel;
        final String germanLabel;
        /**
         * minimum and maximum are passed as bounds to parseIntInRange in loadValue.
         */
        final int minimum;
        final int maximum;
        final int defaultValue;
        /**
         * The constructor stores _value without checking it against minimum and maximum; loadValue
         * is where the bounds are applied.
         */
        int value;

        IntSetting(String _key, String _englishLabel, String _germanLabel, int _minimum, int _maximum,
                int _defaultValue, int _value) {
            key = _key;
            englishLabel = _englishLabel;
            germanLabel = _germanLabel;
            minimum = _minimum;
            maximum = _maximum;
            defaultValue = _defaultValue;
            value = _value;
        }

        /**
         * Reads the value of the setting from the table, falling back to its default.
         */
        public static void loadValue(Hashtable<String, String> fh, IntSetting setting) {
            // Hashtable.get returns null for a missing key; that text goes to parseIntInRange
            // together with the default and both bounds, and the result replaces the current
            // value.
            setting.value = AppUtils.parseIntInRange(fh.get(setting.key), setting.defaultValue, setting.minimum,
                    setting.maximum);
        }

        String getLabel() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }
    }

    /**
     * value lets a spinner entry be found by number, as selectSpinnerByValue does with dB values;
     * data carries an attached object such as a Measurement.
     */
    public static class SpinnerItem<T> {
        String label;
        int value;
        T data;

        /**
         * Leaves data null; used for entries that only need a label and a number.
         */
        SpinnerItem(String label2, int value2) {
            this.label = label2;
            this.value = value2;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows each item's toString(), so spinner rows display the label.
            return label;
        }

        SpinnerItem(String label2, int value2, T data2) {
            this.label = label2;
            this.value = value2;
            this.data = data2;
        }
    }

    /**
     * Spectrogram view with its overlay for color and wavelet settings.
     */
    public static class ImpulseFftSettings extends androidx.fragment.app.d_2
            implements WaveletAnalyzer.ProgressListener {
        /**
         * The three static settings are shared by every instance of this fragment; the spinner
         * listeners write their values directly.
         */
        static final StringSetting colorSchemeOption;
        static final IntSetting dBnoInDeltaDeverySetting;
        static final IntSetting waveletOctSetting;
        ResponseActivity activity;
        ArrayList<SpinnerItem<Object>> dbItems = new ArrayList<>();
        Spinner modeSpinner;
        TextView progressText;
        TextView rangeText;
        Spinner dbNo0Spinner;
        Spinner dbNoStepSpinner;
        LinearLayout waveletOctLayout;
        Spinner waveletOctSpinner;
        double[] axisRanges = new double[3];
        /** While set, spinner selections are ignored. */
        private boolean initialized;
        ArrayList<SpinnerItem<Object>> colorSchemeItems = new ArrayList<>();
        Spinner colorSchemeSpinner;
        /**
         * Taken from the activity in onCreateView; index i here matches the value of curveItems
         * entry i.
         */
        private Vector<Measurement> measurements;
        ArrayList<SpinnerItem<Measurement>> curveItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> rangeStepsChoices = new ArrayList<>();
        ToggleButton fftToggle;
        BubbleSeries[] bubbleSeries = new BubbleSeries[5];
        ProgressBar progressBar;
        TextView dbLabel;
        /**
         * minValue and maxValue set to NaN mean the data range is not known yet; PlotDrawListener
         * waits until both are numbers.
         */
        HeatmapFormatter heatmapFormatter;
        final double maxLevel;
        /**
         * Counts license toasts shown during progress; compared before incrementing, so the values
         * 0 to 9 pass and at most 10 toasts appear per instance.
         */
        private int pendingRefreshes;
        TextView fftDetailsText;
        /**
         * allow or disallow scrolling and scaling
         */
        PanZoom panZoom;
        XYPlot plot;

        /**
         * Shows the analysis progress and redraws the plot with the curves analysed so far.
         */
        @Override
        public void onProgress(Measurement fgm, Measurement.AnalysisResult.AnalysisStage fgm_type, int iCurve,
                int percent, String progressMessage) {
            // Any exception while updating views or building points is logged with the curve
            // index, the stage and the analysis, and is not rethrown.
            try {
                progressText.setText(progressMessage);
                progressBar.setProgress(percent);
                // The stage decides the action: FG_INIT and FG_CANCEL_DONE clear the plot, FG_ADD
                // draws only on some curves, FG_LAST always draws, and any other stage only
                // updates the progress text and bar.
                switch (fgm_type) {
                    case FG_INIT:
                        plot.clear();
                        return;
                    case FG_ADD: {
                        // redraw only after every fifth of the curves
                        int oden = fgm.analysis.scales.size() / 5;
                        // With 50 scales oden is 10, so points are drawn after curve indices 9,
                        // 19, 29, 39 and 49; with fewer than 5 scales oden is 0 and nothing is
                        // drawn until FG_LAST.
                        if (oden != 0 && (iCurve + 1) % oden == 0) {
                            break;
                        }
                        return;
                    }
                    case FG_LAST:
                        break;
                    case FG_CANCEL_DONE:
                        plot.clear();
                        return;
                    default:
                        return;
                }
                // With fewer than two scales no points are built, so the plot stays as it was.
                if (fgm.analysis.scales.size() >= 2) {
                    boolean raMeterConfigOk = ApplicationHifiApps.sharedLogic.listeningConfig
                            .isAvailable(activity, //
                                    true, //
                                    SetupPreferenceActivity.Licensing.Product.ra_meter, //
                                    "ra_meter.sp_wf");
                    // Thanks to short circuiting, the counter only advances when the license is
                    // missing and more than one measurement exists.
                    if (!raMeterConfigOk && measurements.size() > 1 && (pendingRefreshes++ < 10)) {
                        AppUtils.showToastLong("100 - 500 Hz " + AppUtils.pickStringByLanguage("hidden. ", "ausgeblendet. ") + getString(R.string.need_ra_meter_sp_wf) + " Spectrogram and Waterfall", activity);
                    }
                    // Fraction of the scales analysed so far, e.g. iCurve 9 of 50 scales gives
                    // 0.2.
                    double xdMax = ((iCurve + 1.0) / fgm.analysis.scales.size());
                    ArrayList<Number> xObj = new ArrayList<>();
                    ArrayList<Number> zObj = new ArrayList<>();
                    ArrayList<Number> yObj = new ArrayList<>();
                    // At FG_LAST every scale is plotted; otherwise scales up to the current curve.
                    // The Math.min below keeps the index inside the list if iCurve runs past its
                    // end.
                    int iMax = (fgm_type == Measurement.AnalysisResult.AnalysisStage.FG_LAST)
                            ? fgm.analysis.scales.size() : iCurve + 1;
                    for (int iCurve2 = 0; iCurve2 < Math.min(iMax, fgm.analysis.scales.size()); //
                            iCurve2++) {
                        Measurement.AnalysisResult.ScaleEntry episodeVector = fgm.analysis.scales.get(iCurve2);
                        for (int iF = 0; iF < episodeVector.frequencies.length; //
                                iF++) {
                            // without the license, 100 - 500 Hz are hidden
                            if (raMeterConfigOk || !(episodeVector.frequencies[iF] > 100D && episodeVector.frequencies[iF] < 500D)) {
                                // The three lists stay aligned point by point: x is frequency, z
                                // is the scale time, y is the level. Frequencies of exactly 100 or
                                // 500 are kept even without the license.
                                xObj.add(episodeVector.frequencies[iF]);
                                zObj.add(episodeVector.time);
                                yObj.add(episodeVector.levels[iF]);
                            }
                        }
                    }
                    // timeStep is a tenth of the duration, capped at 5.
                    double timeStep = Math.min(fgm.analysis.duration / 10.0, 5.0);
                    // Point size grows with log2 of the sample count and shrinks as timeStep
                    // grows, with a floor of 0.5; e.g. 65536 samples and duration 1 give 16 *
                    // 0.0001 / 0.1 = 0.016, so 0.5 is used.
                    double pointSize = Math.max(0.5, Math.log(fgm.analysis.sampleCount) / Math.log(2.0) * 0.0001 / timeStep);
                    addHeatmapSeries(xObj, zObj, yObj, xdMax, pointSize);
                }
            } catch (Exception e) {
                // The analysis object is written into the log text, or NULL when it is missing.
                Object waterfallData = fgm.analysis;
                Logger.logError(activity, logTag, "93754 _iCurve=" + iCurve + " _fgm=" + fgm_type + " waterfallData="
                        + (waterfallData == null ? "NULL" : waterfallData), e);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_response_sp, container, false);
            // Set before any spinner listener is attached, so selection events that arrive while
            // the flag is set change no settings and trigger no replot.
            initialized = true;
            if (activity == null) {
                // An activity assigned before the view is created is kept. Otherwise it is taken
                // from getActivity() and must be a ResponseActivity.
                activity = (ResponseActivity) getActivity();
            }
            // Same license check as in onProgress; without the license the demo overlay with the
            // shop button is shown.
            boolean raMeterConfigOk = ApplicationHifiApps.sharedLogic.listeningConfig.isAvailable(activity, true,
                    SetupPreferenceActivity.Licensing.Product.ra_meter, "ra_meter.sp_wf");
            view.findViewById(R.id.linearLayoutSPOverlayDemoModus)
                    .setVisibility(raMeterConfigOk ? View.GONE : View.VISIBLE);
            setBillingButton(activity, (Button) view.findViewById(R.id.buttonSPOverlayShop));
            plot = (XYPlot) view.findViewById(R.id.XYPlotSp);
            // After each draw this listener fills the dB range spinners once the formatter knows
            // the data range.
            plot.addListener(new PlotDrawListener());
            // Drawing runs on the main thread, so onAfterDraw can update the spinners and text
            // views directly.
            plot.setRenderMode(Plot.RenderMode.USE_MAIN_THREAD);
            // Panning works on both axes and zooming stretches both axes.
            panZoom = PanZoom.attach(plot, PanZoom.Pan.BOTH, PanZoom.Zoom.STRETCH_BOTH);
            colorSchemeItems.clear();
            for (HeatmapFormatter.ColorScheme scheme : HeatmapFormatter.ColorScheme.values()) {
                // Each color scheme entry carries the scheme title as label and its code as value.
                colorSchemeItems.add(new SpinnerItem<Object>(scheme.title, scheme.code));
            }
            styleGraph(plot);
            modeSpinner = (Spinner) view.findViewById(R.id.spinnerSPselectM);
            measurements = activity.getMeasurements();
            curveItems.clear();
            for (int i = 0; i < measurements.size(); i++) {
                // The label combines name, details, a slash and the name again; value is the list
                // index and data is the Measurement.
                SpinnerItem<Measurement> item = new SpinnerItem<>(measurements.get(i).getName() + " "
                        + measurements.get(i).getDetails(false) + "/" + measurements.get(i).getName(), i);
                item.data = measurements.get(i);
                curveItems.add(item);
            }
            ArrayAdapter<SpinnerItem<Measurement>> curveAdapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item, curveItems);
            modeSpinner.setAdapter(curveAdapter);
            modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                    if (initialized) {
                        return;
                    }
                    Measurement selected = curveItems.get(position).data;
                    // Emptying dbItems and setting the formatter's bounds to NaN makes
                    // PlotDrawListener rebuild the dB lists after the next draw for the newly
                    // chosen data.
                    dbItems.clear();
                    if (heatmapFormatter != null) {
                        heatmapFormatter.maxValue = Double.NaN;
                        heatmapFormatter.minValue = Double.NaN;
                    }
                    setupPlotAxes("selectM");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Only shows a snackbar; no setting changes.
                    Snackbar.make(view, "Nothig selected", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            });
            ((Button) view.findViewById(R.id.buttonDoneSp)).setOnClickListener(v -> onDoneClicked(v));
            ((Button) view.findViewById(R.id.buttonSpSet))
                    .setOnClickListener(v -> view.findViewById(R.id.linearLayoutOverlaySP)
                            .setVisibility(View.VISIBLE));
            ((Button) view.findViewById(R.id.buttonSpReset)).setOnClickListener(v -> onResetClicked(v));
            // Text view for FFT details inside the settings overlay.
            fftDetailsText = (TextView) view.findViewById(R.id.textViewSPOverlayFFTDetails);
            view.findViewById(R.id.buttonSPOverlayChangeFFT).setOnClickListener(v -> onFftSetupClicked(v));
            waveletOctLayout = (LinearLayout) view.findViewById(R.id.linearLayoutSPOverlayWaveletOct);
            fftToggle = (ToggleButton) view.findViewById(R.id.toggleButtonSPOverlayFftWavelet);
            fftToggle.setOnClickListener(v -> onFftWaveletToggled(v));
            waveletOctSpinner = (Spinner) view.findViewById(R.id.spinnerSPOverlayWaveletOct);
            ArrayAdapter<SpinnerItem<Object>> octaveAdapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item, createOctaveOptions());
            waveletOctSpinner.setAdapter(octaveAdapter);
            waveletOctSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                    if (initialized) {
                        return;
                    }
                    // createOctaveOptions() is called again to turn the position into a value, so
                    // it must return entries in the same order as the list given to the adapter.
                    waveletOctSetting.value = createOctaveOptions().get(position).value;
                    setupPlotAxes("WaveletOct");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            progressBar = (ProgressBar) view.findViewById(R.id.progressBarSPOverlay);
            progressText = (TextView) view.findViewById(R.id.textViewSPOverlayProgress);
            rangeText = (TextView) view.findViewById(R.id.textViewSPOverlayLayout);
            dbNo0Spinner = (Spinner) view.findViewById(R.id.spinnerSPOverlayColorRangeStart);
            // This adapter is backed by dbItems, the same list PlotDrawListener clears and
            // refills; notifyOnChange keeps the spinner in step with changes made through the
            // adapter.
            ArrayAdapter<SpinnerItem<Object>> rangeStartAdapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item, dbItems);
            dbNo0Spinner.setAdapter(rangeStartAdapter);
            rangeStartAdapter.setNotifyOnChange(true);
            dbNo0Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                    if (initialized) {
                        return;
                    }
                    updateDbSummary();
                    setupPlotAxes("RangeStart");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            dbNoStepSpinner = (Spinner) view.findViewById(R.id.spinnerSPOverlayColorRangeSteps);
            // rangeStepsChoices is filled in onAfterDraw, so this spinner is empty until the first
            // draw with a known range.
            ArrayAdapter<SpinnerItem<Object>> rangeStepsAdapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item, rangeStepsChoices);
            dbNoStepSpinner.setAdapter(rangeStepsAdapter);
            dbNoStepSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                    if (initialized) {
                        return;
                    }
                    // The chosen step count is stored without the setting's bounds being applied.
                    dBnoInDeltaDeverySetting.value = rangeStepsChoices.get(position).value;
                    updateDbSummary();
                    setupPlotAxes("RangeSteps");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            dbLabel = (TextView) view.findViewById(R.id.textViewSPOverlayToDB);
            colorSchemeSpinner = (Spinner) view.findViewById(R.id.spinnerSPOverlayColorScm);
            ArrayAdapter<SpinnerItem<Object>> colorSchemeAdapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item, colorSchemeItems);
            colorSchemeSpinner.setAdapter(colorSchemeAdapter);
            colorSchemeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                    if (initialized) {
                        return;
                    }
                    // Stores the scheme title, not its code, in colorSchemeOption.
                    colorSchemeOption.value = colorSchemeItems.get(position).label;
                    setupPlotAxes("ColorScm");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            setMeasurementsLink((Button) view.findViewById(R.id.buttonSPOverlayExplain), activity, "SP");
            view.findViewById(R.id.buttonSPOverlayResetToDefault).setOnClickListener(v -> onRestoreDefaultsClicked(v));
            // The close handler gets the inflated view as well as the clicked button.
            view.findViewById(R.id.buttonSPOverlayClose).setOnClickListener(v -> onOverlayCloseClicked(view, v));
            return view;
        }

        /**
         * Fills the dB range spinners once the value range of the drawn data is known.
         */
        class PlotDrawListener implements PlotListener {
            @Override
            public void onAfterDraw(Plot plot2, Canvas canvas) {
                // Runs its body only while dbItems is empty and both bounds are numbers, so the
                // lists are built once per range and rebuilt only after dbItems is cleared again.
                if (heatmapFormatter != null && dbItems.size() == 0
                        && !Double.isNaN(heatmapFormatter.minValue) && !Double.isNaN(heatmapFormatter.maxValue)) {
                    // Range width truncated to an int and kept between 4 and 1000; one more entry
                    // than the width so both ends fit.
                    final int nRange = (int) Math
                            .min(1000.0, Math.max(4.0, (heatmapFormatter.maxValue - heatmapFormatter.minValue)));
                    final int nRangeSelectionEntries = nRange + 1;
                    // The first entry lies at least 1 dB below the minimum and at least 12 dB
                    // below the maximum; the int cast truncates toward zero, so -81.5 becomes -81.
                    final int dbRangeStart = (int) Math.min(heatmapFormatter.minValue - 1.0,
                            heatmapFormatter.maxValue - 12.0);
                    rangeText.setText(String.format(Locale.ENGLISH, //
                            AppUtils.pickStringByLanguage("Colors (values %.1f dB - %.1f dB)",
                                    "Farben (Werte %.1f dB - %.1f dB)"),
                            heatmapFormatter.minValue, heatmapFormatter.maxValue));
                    // Worked case: min -80 and max -20 give nRange 60, 61 entries, start -81 and
                    // step 3, so the items run -81, -78, ... -21, which is 21 items.
                    final int step = Math.max(1, nRangeSelectionEntries / 20);
                    for (int dbValKey = dbRangeStart; dbValKey < dbRangeStart + nRangeSelectionEntries; //
                            dbValKey += step) {
                        dbItems.add(new SpinnerItem<Object>(dbValKey + " dB", dbValKey));
                    }
                    // Default step count is a quarter of the range, at least 1; the example range
                    // of 60 dB gives 15.
                    int _nDbSteps = (int) Math.max(1.0,
                            (heatmapFormatter.maxValue - heatmapFormatter.minValue) / 4.0);
                    rangeStepsChoices.clear();
                    for (int i = 1; i <= 20; i++) {
                        rangeStepsChoices.add(new SpinnerItem<Object>(" in " + i + " dB steps", i));
                    }
                    // Steps above 20 are not in the 1..20 list, so they are added as an extra
                    // entry; a 100 dB range gives 25, which selectSpinnerByValue can then find.
                    if (_nDbSteps > 20) {
                        rangeStepsChoices.add(new SpinnerItem<Object>(" in " + _nDbSteps + " dB steps", _nDbSteps));
                    }
                    ((ArrayAdapter<?>) dbNo0Spinner.getAdapter()).notifyDataSetChanged();
                    ((ArrayAdapter<?>) dbNoStepSpinner.getAdapter()).notifyDataSetChanged();
                    // Preselects the computed start and step so the spinners match the values just
                    // derived.
                    selectSpinnerByValue(dbNo0Spinner, dbRangeStart);
                    selectSpinnerByValue(dbNoStepSpinner, _nDbSteps);
                }
            }

            @Override
            public void onBeforeDraw(Plot plot, Canvas canvas) {
            }
        }

        /**
         * Refreshes the summary text first, then sets up the plot axes again.
         */
        public class CloseListener implements AppUtils.Action {
            @Override
            public void perform() {
                updateSummaryText();
                setupPlotAxes("SPCloseListener");
            }
        }
    }

    public static class FftResponseFragment extends androidx.fragment.app.d_2
            implements WaveletAnalyzer.ProgressListener {

        /**
         * Refreshes the info text, then rebuilds and redraws the plot.
         */
        public class RefreshListener implements AppUtils.Action {
            @Override
            public void perform() {
                updateInfoText();
                updatePlot();
            }
        }

        XYPlot plot;
        ResponseActivity activity;
        String[] colors;
        String[] modeNames = new String[] { AppUtils.pickStringByLanguage("BAND WIDTH", "BANDBREITE"),
                AppUtils.pickStringByLanguage("TOTAL TIME", "GESAMT ZEIT") };
        static String imageBase64;
        /**
         * Cleared by clearDirty.
         */
        boolean dirty;
        static final StringSetting modeSetting = new StringSetting("wfPlotWaveletOrFFT", "Mode", "Arbeitsweise",
                "wavelet", "wavelet");
        static final IntSetting layoutDistDbSetting = new IntSetting("wfPlotLayoutDistDB",
                "Vertical distance between slices [dB]", "Vertikaler Abstand der Zeitscheiben [dB]", 0, 50, 2, 2);
        static final IntSetting slicesSetting = new IntSetting("wfPlotSlices", "Number of slices",
                "Zahl der Zeitscheiben", 1, 100, 20, 20);
        static final IntSetting waveletMsSetting = new IntSetting("wfPlotWAVELETms", "Wavelet ms", "Wavelet ms", 5,
                100, 20, 30);
        static final IntSetting waveletsPerOctSetting = new IntSetting("wfPlotWaveletsPerOct", "Wavelets per Oct",
                "Wavelets per Oct", 1, 10, 1, 1);
        static final IntSetting rangeSetting = new IntSetting("wfPlotStart_1_N_ms", "First...last [ms]",
                "Erste...letzte [ms]", 10, 2000, 200, 200);
        static final IntSetting topFallSetting = new IntSetting("wfPlotFFTWndwTopAndFALLms", "Top+Fall [ms]",
                "Top+Fall [ms]", 2, 500, 50, 50);
        static final IntSetting riseSetting = new IntSetting("wfPlotFFTWndwRISEms", "Rise time [ms]",
                "Rise Time [ms]", 0, 100, 20, 20);
        /**
         * Maximum is Integer.MAX_VALUE, so loadValue sets no practical upper bound on smoothing.
         */
        static final IntSetting smoothingSetting = new IntSetting("wfPlotFrSmoothing", "Smoothing", "de", 0,
                Integer.MAX_VALUE, 2, 2);
        /**
         * Range runs from -10 to 1000, with -10 as both default and start value.
         */
        static final IntSetting startOffsetSetting = new IntSetting("wfPlotWindow1STARTms", "Start [ms]",
                "\"Start [ms]", -10, 1000, -10, -10);
        ArrayList<SpinnerItem<Object>> modeChoices = new ArrayList<>();
        Spinner modeSpinner;
        TextView detailsText;
        Spinner bandSpinner;
        Spinner waveletsSpinner;
        private Vector<Measurement> measurements;
        ArrayList<SpinnerItem<Measurement>> bandChoices = new ArrayList<SpinnerItem<Measurement>>();
        ToggleButton fftToggle;
        PanZoom panZoom;
        AppUtils.Action callback;

        /**
         * reset flag
         */
        private void clearDirty() {
            dirty = false;
        }

        /**
         * create instance
         */
        public static FftResponseFragment newInstance(ResponseActivity act, AppUtils.Action callback) {
            // Creates the fragment and stores the callback on it.
            FftResponseFragment th = new FftResponseFragment();
            th.callback = callback;
            return th;
        }

        /**
         * Writes the default or the current values of the settings into the table.
         */
        public static void putDefaults(Hashtable<String, String> h, boolean defaults) {
            // Each setting is written as decimal text; with defaults true the default is used,
            // e.g. slices gives "20", otherwise the current value.
            h.put(layoutDistDbSetting.key, "" + (defaults ? layoutDistDbSetting.defaultValue : layoutDistDbSetting.value));
            // The literals "wavelet", 1 and 2 on these three lines equal the defaults given to
            // those settings' constructors.
            h.put(modeSetting.key, defaults ? "wavelet" : modeSetting.value);
            h.put(waveletsPerOctSetting.key, "" + (defaults ? 1 : waveletsPerOctSetting.value));
            h.put(smoothingSetting.key, "" + (defaults ? 2 : smoothingSetting.value));
            h.put(topFallSetting.key, "" + (defaults ? topFallSetting.defaultValue : topFallSetting.value));
            h.put(rangeSetting.key, "" + (defaults ? rangeSetting.defaultValue : rangeSetting.value));
            h.put(waveletMsSetting.key, "" + (defaults ? waveletMsSetting.defaultValue : waveletMsSetting.value));
            h.put(riseSetting.key, "" + (defaults ? riseSetting.defaultValue : riseSetting.value));
            h.put(slicesSetting.key, "" + (defaults ? slicesSetting.defaultValue : slicesSetting.value));
            h.put(startOffsetSetting.key, "" + (defaults ? startOffsetSetting.defaultValue : startOffsetSetting.value));
        }

        /**
         * Sets up axes and labels of the plot and renders the selected measurement.
         */
        private synchronized void updatePlot() {
            Integer x0 = 20;
            // The bottom of the range drops by slice distance times slice count: 2 dB and 20
            // slices give -140, so the range spans -140 to 0.
            Integer y0 = -100 - layoutDistDbSetting.value * slicesSetting.value;
            plot.setUserDomainOrigin(x0);
            plot.setUserRangeOrigin(y0);
            // Domain grid lines every 5000 Hz across the fixed 20 to 20000 Hz span.
            plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1000 * 5);
            plot.setDomainBoundaries(x0, 20000, BoundaryMode.FIXED);
            plot.setRangeBoundaries(y0, 0, BoundaryMode.FIXED);
            // Outer limits match the fixed boundaries, which bounds how far panning and zooming
            // can move.
            plot.getOuterLimits().set(x0, 20000, y0, 0);
            // Unchecked toggle shows the wavelet label; checked shows the FFT label with rise plus
            // top and fall time, e.g. 20 + 50 = 70 ms.
            if (!fftToggle.isChecked())
                plot.setRangeLabel("1/" + waveletsPerOctSetting.value + " oct Wavelet - dB");
            else {
                plot.setRangeLabel(slicesSetting.value + " FFT Windows. Bandw:" + (riseSetting.value + topFallSetting.value) + " ms - dB");
            }
            plot.setDomainLabel("Hz");
            plot.setRangeLabel(buildSummaryText());
            // Switches the graph to log10 scaling.
            plot.getGraph().log10Scale = true;
            // A null selection means no measurement is chosen, so a toast asks the user to select
            // one and nothing is rendered.
            SpinnerItem<?> m = (SpinnerItem<?>) modeSpinner.getSelectedItem();
            if (m != null) {
                startRendering((Measurement) m.data);
                plot.redraw();
            } else
                AppUtils.showToastLong(activity.getString(R.string.please_select_at_least_1_m), activity);
        }
    }
}
