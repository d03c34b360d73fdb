/*
 * Holds the settings and spinner item types plus two dialog fragments that drive plots of
 * measurements from a ResponseActivity: a waterfall view whose spinners feed static option
 * objects, and a decay-time plot over 20–20000 Hz with an optional standard's tolerance band. The
 * option objects are static, so their values are shared by every fragment instance and outlive any
 * one dialog. In the decay-time fragment, the norm button's text is the state. Clicking it cycles
 * that text, and redrawPlot and addNormSeries read it back to choose which band to draw. A
 * room-size seek bar reshapes the band live while it is dragged.
 */
package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;
import androidx.fragment.app.DialogFragment;
import com.androidplot.ui.Formatter;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PanZoom;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.google.android.material.snackbar.Snackbar;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.fft.FftSetupDialog;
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
    /**
     * Tag passed to Logger.log when the decay-time reset button is pressed.
     */
    private static final String logTag = FrequencyResponseHelper.class.getSimpleName();
    private static double minDb;


    /**
     * Settings object for a string type choice.
     */
    static class StringSetting {
        final String key;
        final String englishLabel;
        final String germanLabel;
        final String defaultValue;
        /**
         * Only field that changes after construction; the constructor takes it apart from
         * defaultValue so a setting can start from a stored value.
         */
        String value;

        StringSetting(String key, String englishLabel, String germanLabel, String defaultValue, String value) {
            this.key = key;
            this.englishLabel = englishLabel;
            this.germanLabel = germanLabel;
            this.defaultValue = defaultValue;
            this.value = value;
        }

        /**
         * Chooses the English or German label through AppUtils according to the current language.
         */
        String label() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }
    }

    /**
     * Settings object for a bounded integer choice.
     */
    static class IntSetting {
        final String key;
        final String englishLabel;
        final String germanLabel;
        /**
         * min and max bound the value; load clamps whatever is stored into this range.
         */
        final int min;
        final int max;
        final int defaultValue;
        int value;

        IntSetting(String key, String englishLabel, String germanLabel, int min, int max, int defaultValue, int value) {
            this.key = key;
            this.englishLabel = englishLabel;
            this.germanLabel = germanLabel;
            this.min = min;
            this.max = max;
            this.defaultValue = defaultValue;
            this.value = value;
        }

        // reads the stored value of the setting, falling back to its default and clamped to [min, max]
        public static void load(Hashtable<String, String> props, IntSetting setting) {
            setting.value = AppUtils.parseIntInRange(props.get(setting.key), setting.defaultValue, setting.min, setting.max);
        }

        String label() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }
    }

    /**
     * Spinner entry pairing a shown label with an int code and an optional payload; listeners read
     * the code, not the position, so entries can be reordered freely.
     */
    public static class SpinnerItem<T> {
        String label;
        int value;
        T data;

        SpinnerItem(String label, int value) {
            this.label = label;
            this.value = value;
        }

        /**
         * ArrayAdapter renders each entry through toString by default, so this is what the spinner
         * shows.
         */
        @Override
        public String toString() {
            return label;
        }

        /**
         * Variant that sets the payload at construction; onCreateView instead uses the
         * two-argument form and assigns data afterwards.
         */
        SpinnerItem(String label, int value, T data) {
            this.label = label;
            this.value = value;
            this.data = data;
        }
    }

    /**
     * Dialog for the waterfall plot. It fills three spinners from the activity's measurements and
     * fixed option lists, and routes every user change into the static options followed by
     * updatePlot.
     */
    public static class WaterfallFragment extends DialogFragment implements FftSetupDialog.Listener {
        /**
         * Static, so the chosen wavelets-per-octave value survives closing and reopening the
         * dialog. The range is 1 to 10 and the default is 1.
         */
        static final IntSetting waveletsPerOctOption = new IntSetting("wfPlotWaveletsPerOct", "Wavelets per Oct", "Wavelets per Oct", 1, 10, 1, 1);
        /**
         * Receives the code of the chosen smoothing entry (1, 2, 5, 6 or 7), not the spinner
         * position.
         */
        static final IntSetting smoothingOption = new IntSetting("wfPlotFrSmoothing", "Smoothing", "de", 0, Integer.MAX_VALUE, 2, 2);
        PanZoom panZoom;
        Spinner measurementSpinner;
        Spinner smoothingSpinner;
        Spinner waveletsSpinner;
        XYPlot plot;
        ResponseActivity activity;
        /**
         * Set true at the start of onCreateView. While it is set, the wavelets spinner ignores
         * selections, so the adapter's initial selection callback cannot overwrite
         * waveletsPerOctOption.
         */
        boolean initializing;
        ToggleButton fftWaveletToggle;
        private Vector<Measurement> measurements;
        TextView fftDetailsText;
        /**
         * Both lists are fields reused across view creations, which is why onCreateView clears
         * them before refilling.
         */
        ArrayList<SpinnerItem<Object>> smoothingItems = new ArrayList<>();
        ArrayList<SpinnerItem<Measurement>> measurementItems = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View root = inflater.inflate(R.layout.fragment_response_wf, container, false);
            ResponseActivity current = activity;
            // Keeps an activity that was already assigned; otherwise it casts the host, which
            // throws ClassCastException if the host is not a ResponseActivity.
            activity = current == null ? (ResponseActivity) getActivity() : current;
            initializing = true;
            plot = (XYPlot) root.findViewById(R.id.XYPlotWF);
            boolean unlocked = ApplicationHifiApps.sharedLogic.billing.isUnlocked(activity, true, SetupPreferenceActivity.BuildConfiguration.Product.ra_meter, "ra_meter.sp_wf");
            // Once the waterfall feature is unlocked, the demo overlay is hidden; otherwise it
            // stays visible over the plot.
            root.findViewById(R.id.linearLayoutWfOverlayDemoModus).setVisibility(unlocked ? View.GONE : View.VISIBLE);
            setBillingButton(activity, (Button) root.findViewById(R.id.buttonWfOverlayShop));
            // Lets the user pan and stretch-zoom the plot along both axes by touch.
            panZoom = PanZoom.attach(plot, PanZoom.Pan.BOTH, PanZoom.Zoom.STRETCH_BOTH);
            styleGraph(plot);
            measurementSpinner = (Spinner) root.findViewById(R.id.spinnerWfMeasurements);
            measurements = activity.getMeasurements();
            measurementItems.clear();
            for (int i = 0; i < measurements.size(); i++) {
                // The label is title, details, a slash, then the title again; for a title "A" with
                // details "x" it reads "A x/A". The code is the list index i, and data is set on
                // the next line.
                SpinnerItem<Measurement> item = new SpinnerItem<>(measurements.get(i).getTitle() + " " + measurements.get(i).getDetails(false) + "/" + measurements.get(i).getTitle(), i);
                item.data = measurements.get(i);
                measurementItems.add(item);
            }
            ArrayAdapter<SpinnerItem<Measurement>> measurementAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, measurementItems);
            measurementSpinner.setAdapter(measurementAdapter);
            // Any selection redraws. Android also fires this once for the initial selection after
            // setAdapter, so the plot is drawn on open.
            measurementSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updatePlot();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Snackbar.make(root, "Nothig selected", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            });
            smoothingSpinner = (Spinner) root.findViewById(R.id.spinnerWfOverlaySmoothTyp);
            smoothingItems.clear();
            // Each entry's code differs from its position (raw 1, 1/24 Oct 2, 1/8 Oct 5, 1/3 Oct
            // 6, 1 Oct 7); only the code is stored in smoothingOption.
            smoothingItems.add(new SpinnerItem<>(getString(R.string.data_show_raw), 1));
            smoothingItems.add(new SpinnerItem<>(getString(R.string.data_show_smoothed) + " 1/24 Oct", 2));
            smoothingItems.add(new SpinnerItem<>(getString(R.string.data_show_smoothed) + " 1/8 Oct", 5));
            smoothingItems.add(new SpinnerItem<>(getString(R.string.data_show_smoothed) + " 1/3 Oct", 6));
            smoothingItems.add(new SpinnerItem<>(getString(R.string.data_show_smoothed) + " 1 Oct", 7));
            ArrayAdapter<SpinnerItem<Object>> smoothingAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, smoothingItems);
            smoothingSpinner.setAdapter(smoothingAdapter);
            smoothingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Math.max clamps a negative position to the first entry before indexing the
                    // list.
                    smoothingOption.value = smoothingItems.get(Math.max(position, 0)).value;
                    updatePlot();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Snackbar.make(root, "Nothig selected", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            });
            root.findViewById(R.id.buttonWFOverlayClose).setOnClickListener(v -> onOverlayClose(root, v));
            fftDetailsText = (TextView) root.findViewById(R.id.textViewWFOverlayFFTDetails);
            root.findViewById(R.id.buttonWFOverlayChangeFFT).setOnClickListener(v -> showFftSetupDialog(v));
            fftWaveletToggle = (ToggleButton) root.findViewById(R.id.toggleButtonWFOverlayFftWavelet);
            fftWaveletToggle.setOnClickListener(v -> onModeToggled(v));
            waveletsSpinner = (Spinner) root.findViewById(R.id.spinnerWFOverlayWaveletsPerOct);
            // The adapter shows one list from createOctaveOptions, while the listener below builds
            // a fresh one; a position therefore maps correctly only if both calls return entries
            // in the same order.
            ArrayAdapter<SpinnerItem<Object>> waveletsAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, createOctaveOptions());
            waveletsSpinner.setAdapter(waveletsAdapter);
            waveletsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (initializing) {
                        return;
                    }
                    // Stores the entry's code rather than the position, then redraws.
                    waveletsPerOctOption.value = createOctaveOptions().get(position).value;
                    updatePlot();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            Button distMinus = (Button) root.findViewById(R.id.buttonWFOverlayDistMinus);
            Button distPlus = (Button) root.findViewById(R.id.buttonWFOverlayDistPlus);
            // Both distance buttons share one listener, which receives the minus button along with
            // the clicked view.
            View.OnClickListener distanceListener = v -> onDistanceChanged(distMinus, root, v);
            distMinus.setOnClickListener(distanceListener);
            distPlus.setOnClickListener(distanceListener);
            setMeasurementsLink((Button) root.findViewById(R.id.buttonWFOverlayExplain), activity, "WF");
            root.findViewById(R.id.buttonWFOverlayResetToDefault).setOnClickListener(v -> onRefresh(v));
            root.findViewById(R.id.buttonDoneWF).setOnClickListener(v -> onDoneClicked(v));
            ((Button) root.findViewById(R.id.buttonWfReset)).setOnClickListener(v -> onResetClicked(v));
            ((Button) root.findViewById(R.id.buttonWfSet))
                    .setOnClickListener(v -> root.findViewById(R.id.linearLayoutOverlayWF).setVisibility(View.VISIBLE));
            // The caller hosts this view; all listeners above hold references into it.
            return root;
        }

        /**
         * Action that refreshes the info text first and then the plot.
         */
        public class RefreshAction implements AppUtils.Action {
            @Override
            public void perform() {
                updateInfoText();
                updatePlot();
            }
        }
    }

    /**
     * Dialog plotting decay times in ms against log frequency. plotMeasurement hands this fragment
     * to each measurement as the listener that receives its results.
     */
    public static class T60Fragment extends DialogFragment implements Measurement.MeasurementListener {
        /**
         * Default "Hide Norm" matches the text that redrawPlot and addNormSeries treat as no band
         * shown.
         */
        static final StringSetting normOption = new StringSetting("t60PlotNorm", "Overlaid Norm", "Eingeblendete Norm", "Hide Norm", "Hide Norm");
        /**
         * Points per octave, 1 to 3 with default 3, passed to Measurement.analyze on each redraw.
         */
        static final IntSetting perOctOption = new IntSetting("t60PlotPerOctPoints", "Points per Oct", "Punkte pro Oktave", 1, 3, 3, 3);
        /**
         * Room volume in cubic metres, 3 to 500 with default 30; its name matches the quantity
         * addNormSeries reads from measureHelper to scale the band.
         */
        static final IntSetting normRoomParam = new IntSetting("t60PlotNormParamRoomM3", "Norm values for Room [m3]", "Norm Werte für Raumgröße [m3]", 3, 500, 30, 30);
        static final IntSetting startDbOption = new IntSetting("t60PlotT60StartDB", "Start [dB]", "Start [dB]", Integer.MIN_VALUE + 1, Integer.MAX_VALUE, Measurement.Flags.defaultDb, Measurement.Flags.defaultDb);
        static final IntSetting endDbOption = new IntSetting("t60PlotT60EndDB", "End [dB]", "Ende [dB]", Integer.MIN_VALUE + 1, Integer.MAX_VALUE, Measurement.Flags.defaultDb, Measurement.Flags.defaultDb);
        ArrayList<SpinnerItem<Object>> intervalItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> overlayItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> endDbItems = new ArrayList<>();
        Button normButton;
        XYPlot plot;
        ToggleButton avgButton;
        ToggleButton hintToggle;
        ToggleButton errorBarsButton;
        ValueSeekBar measureHelper;
        TextView hintText;
        static int selectedIndex = -1;

        Spinner intervalSpinner;
        Spinner overlaySpinner;
        Spinner endDbSpinner;
        private Vector<Measurement> measurements;
        private boolean initializing;

        AppUtils.Action callback;
        static String cachedImage;
        ResponseActivity activity;

        /**
         * Only the callback is stored; the fragment is built with the no-argument constructor,
         * which Android uses when it recreates fragments.
         */
        public static T60Fragment newInstance(ResponseActivity project, AppUtils.Action callback) {
            T60Fragment f = new T60Fragment();
            f.callback = callback;
            return f;
        }

        /**
         * Writes exactly three options as decimal strings, either their defaults (restoreDefault
         * true) or their current values; IntSetting.load later parses them back with clamping.
         */
        public static void storeDefaults(Hashtable<String, String> props, boolean restoreDefault) {
            props.put(perOctOption.key, "" + (restoreDefault ? perOctOption.defaultValue : perOctOption.value));
            props.put(startDbOption.key, "" + (restoreDefault ? startDbOption.defaultValue : startDbOption.value));
            props.put(endDbOption.key, "" + (restoreDefault ? endDbOption.defaultValue : endDbOption.value));
        }

        /**
         * While the seek bar is dragged (commit false), only the norm band is rebuilt and the plot
         * repainted, which skips re-analysis; on commit, redrawPlot re-analyzes and replots
         * everything.
         */
        class RoomSeekBarListener implements ValueSeekBar.ValueListener {
            @Override
            public void onValueChanged(SeekBar ref, double fvalue, String name, boolean commit) {
                addNormSeries();
                plot.redraw();
                if (commit) {
                    redrawPlot();
                }
            }
        }

        /**
         * Shows or hides the hint view to match the toggle and puts the hint string into hintText.
         */
        private void onHintsToggled(View root, ToggleButton hintToggle, View thisView) {
            root.findViewById(R.id.textViewT60OverlayHint).setVisibility(hintToggle.isChecked() ? View.VISIBLE : View.GONE);
            hintText.setText(R.string.t60_hint_toggleButtonT60OverlaySetHints);
        }

        /**
         * Cycles the button text in the order Hide Norm, DIN 18401, IEC 60268-13, EBU Tech 3276
         * and back to Hide Norm. Any unrecognized text falls to the else branch and becomes DIN
         * 18401. The switcher shows child 1 only for Hide Norm and child 0 for the others.
         * redrawPlot at the end makes the new choice visible, because addNormSeries reads the
         * button text.
         */
        private void onNormDetailsClicked(ViewSwitcher normSwitcher, TextView normDetails, View thisView) {
            final String text = normButton.getText().toString();
            if (text.equals("EBU Tech 3276 – 2 nd edition")) {
                normButton.setText("Hide Norm");
                normSwitcher.setDisplayedChild(1);
                normDetails.setText(AppUtils.pickStringByLanguage("", ""));
            } else if (text.equals("DIN 18401")) {
                normButton.setText("IEC 60268-13");
                normSwitcher.setDisplayedChild(0);
                normDetails.setText(AppUtils.pickStringByLanguage("IEC-60268-13: Sound system equipment - Part 13: Listening tests on loudspeakers, \"recommendations for establishing, conducting and evaluating...\"", "IEC-60268-13: Geräte für Beschallungsanlagen - Teil 13: Hörtests von Lautsprechern, \"Empfehlungen für die Erstellung, Durchführung und Auswertung...\""));
            } else if (text.equals("IEC 60268-13")) {
                normButton.setText("EBU Tech 3276 – 2 nd edition");
                normSwitcher.setDisplayedChild(0);
                normDetails.setText(AppUtils.pickStringByLanguage("EBU Tech. 3276 – 2nd edition: Listening conditions for the assessment of sound programme material", "EBU Tech. 3276 – 2nd edition: Abhörbedingungen für die Beurteilung von Tonprogrammmaterial"));
            } else {
                normButton.setText("DIN 18401");
                normSwitcher.setDisplayedChild(0);
                normDetails.setText(AppUtils.pickStringByLanguage("DIN 18041 is the standard for \"Audibility in rooms - Requirements, recommendations and notes for planning\". For speech intelligibility.", "DIN 18041 ist die Norm für \"Hörsamkeit in Räumen –  Anforderungen,  Empfehlungen  und  Hinweise  zur  Planung\". Für Sprachverständlichkeit."));
            }
            redrawPlot();
        }

        /**
         * Shows a language-dependent alert describing the available decay evaluation choices.
         */
        private void onExplainRuleClicked(View v) {
            AppUtils.showAlert(activity, null, AppUtils.pickStringByLanguage("\"ISO 3382\" for standardized results (special measurement procedure, apparatus, number of measurement positions required). \r\n- \"Best Fit\" is optimized for measurements with typical hi-fi equipment. \r\n- Explicit dB/ms values require detailed knowledge \r\n\r\nClick [EXPLAIN (WEB)] for more.",
                    "- \"ISO 3382\" für genormte Ergebnisse (spezielle Vorgehensweise, Schallquelle, Mikro, Anzahl von Messungen erforderlich). \r\n- \"Best Fit\" ist für Messungen mit typischem Hifi-Equipment optimiert. \r\n- Explizite dB/ms Werte erfordern Detailwissen \r\n\r\nKlick [EXPLAIN (WEB)] für mehr."));
        }

        /**
         * The toggle only triggers a redraw; redrawPlot rebuilds everything from the current
         * control states.
         */
        private void onIndividualToggled(View view) {
            redrawPlot();
        }

        private void onErrorBarsToggled(View view) {
            redrawPlot();
        }

        /**
         * Resets zoom by redrawing with fixed axes. If the bounds did not move, it shows a hint
         * about zoom gestures instead.
         */
        private void onResetClick(View view) {
            Logger.log(getActivity(), true, logTag, Logger.ActionType.last_UI_action, ".buttonIT60eset.onClick");
            // The four bounds are summed into one number used to detect change; the unzoomed plot
            // gives 20 + 20000 + 0 + 1800 = 21820.
            final double boundary_1 = plot.getBounds().getMinX().doubleValue()
                    + plot.getBounds().getMaxX().doubleValue()
                    + plot.getBounds().getMinY().doubleValue()
                    + plot.getBounds().getMaxY().doubleValue();
            redrawPlot();
            double boundary_2 = plot.getBounds().getMinX().doubleValue()
                    + plot.getBounds().getMaxX().doubleValue()
                    + plot.getBounds().getMinY().doubleValue()
                    + plot.getBounds().getMaxY().doubleValue();
            // unchanged bounds: the plot was not zoomed, so explain how to zoom
            if (boundary_1 == boundary_2)
                AppUtils.showToastLong(AppUtils.pickStringByLanguage("2-finger-tap gestures to zoom in, this button to undo", "2-Finger Gesten zum Vergrößern, diesen Button zum rückgängig machen"), activity);
        }

        /**
         * Ends the initialization phase; until this runs, initializing stays true.
         */
        private void deferredUpdate() {
            initializing = false;
        }

        /**
         * Synchronized so that two redraws on this fragment never interleave clear, series adding
         * and repaint. Each call clears the plot, resets the axes, re-analyzes the plotted
         * measurements and then adds the norm band.
         */
        private synchronized void redrawPlot() {
            plot.clear();
            final SpinnerItem<Object> sel = (SpinnerItem<Object>) intervalSpinner.getSelectedItem();
            final String oldFilename = normButton.getText().toString();
            // The range label is the interval entry's label, followed by " vs. " and the norm name
            // unless the button reads "Hide Norm".
            plot.setRangeLabel(sel.label + ("Hide Norm".equals(oldFilename) ? "" : " vs. " + oldFilename));
            plot.setUserDomainOrigin(20);
            plot.setUserRangeOrigin(0.0);
            plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 5000.0);
            plot.setDomainBoundaries(20, 20000, BoundaryMode.FIXED);
            plot.setRangeBoundaries(0.0, 1800.0, BoundaryMode.FIXED);
            // The outer limits equal the fixed boundaries, bounding the region that pan and zoom
            // can reach.
            plot.getOuterLimits().set(20, 20000, 0.0, 1800.0);
            plot.setDomainLabel("Hz");
            // Frequency is drawn on a log10 scale so that 20 Hz to 20 kHz spreads evenly by
            // octave.
            plot.getGraph().log10Scale = true; //Log Scale Frequency
            plot.setRangeStep(StepMode.INCREMENT_BY_VAL, 200.0);
            // Left-axis labels are formatted as whole numbers.
            plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("####"));
            boolean multiple = ApplicationHifiApps.sharedLogic.billing.isUnlocked(activity, true, SetupPreferenceActivity.BuildConfiguration.Product.ra_meter, "ra_meter.multiple_m");
            // Without the multiple-measurement unlock, a toast warns when more than one
            // measurement exists and the loop plots only the first.
            if (!multiple && measurements.size() > 1)
                AppUtils.showToastLong(getString(R.string.need_ra_meter_multiple_m) + " Multiple measurements simultaneously", activity);
            for (int i = 0; i < (multiple ? measurements.size() : 1); ++i) {
                plotMeasurement(measurements.get(i), i, measurements.size());
            }
            addNormSeries();
            plot.redraw();
        }

        private void plotMeasurement(Measurement measurement, int i, int m) {
            // Re-runs the analysis with the current points-per-octave setting before the results
            // are pushed to this fragment.
            measurement.analyze(activity, 1, 1, perOctOption.value, 0.0, 0.0, 3, measurement.analysisMode);
            measurement.showResults(this, activity);
        }

        /**
         * Builds the tolerance band from two six-point series. The upper series is filled light
         * blue-green down to the axis, and the lower one is filled with the grid background
         * colour. Adding the lower series after the upper paints it on top, so only the area
         * between the curves stays shaded.
         */
        private void addNormSeries() {
            final Integer vertColor = Color.GRAY;
            final int smoothFreqColor = plot.getGraph().getGridBackgroundPaint().getColor();
            Formatter scaledOut = new LineAndPointFormatter(vertColor, null, Color.parseColor("#BBDDFFDD"), null);
            Formatter scaledIn = new LineAndPointFormatter(vertColor, null, smoothFreqColor, null);   //set area color
            ((LineAndPointFormatter) scaledOut).setLegendIconEnabled(false);
            ((LineAndPointFormatter) scaledIn).setLegendIconEnabled(false);
            final FixedSizeEditableXYSeries series1 = new FixedSizeEditableXYSeries("", 6);
            final FixedSizeEditableXYSeries series2 = new FixedSizeEditableXYSeries("", 6);
            final String fileName = normButton.getText().toString();
            // DIN band: the limits are percentages of a room-dependent time r.
            if (fileName.equals("DIN 18401")) {
                double a = measureHelper.value;
                double[] freq = {63, 125, 250, 2000, 4000, 8000};
                double[] top = {170, 145, 120, 120, 120, 120};
                double[] bot = {50, 65, 80, 80, 65, 50};

                // limits are percentages of the room size dependent target time in ms
                double r = (0.07 + 0.45 * Math.log10(a)) * 1000;
                for (int i = 0; i < 6; i++) {
                    series1.setX(freq[i], i);
                    series1.setY(top[i] * r / 100., i);
                    series2.setX(freq[i], i);
                    series2.setY(bot[i] * r / 100., i);
                }
            } else if (fileName.equals("IEC 60268-13")) {
                // IEC band: the limits are fixed ms values. The 4000 and 4001 Hz pair makes a
                // near-vertical step.
                double[] freq = {63, 200, 4000, 4001, 8000};
                double[] top = {750, 600, 600, 750, 750};
                double[] bot = {0, 600 - 300, 600 - 300, 500 - 250, 500 - 250};

                for (int i = 0; i < 6; i++) {
                    // Only five frequencies exist, so point 5 reuses index 4 to fill the six-point
                    // series.
                    int f = i >= 5 ? 4 : i;
                    series1.setX(freq[f], i);
                    series1.setY(top[f], i);
                    // Point 0 of the lower curve takes index 1, so the lower curve starts at 200
                    // Hz at 300 ms.
                    series2.setX(freq[f == 0 ? 1 : f], i);
                    series2.setY(bot[f == 0 ? 1 : f], i);
                }
            } else if (fileName.equals("EBU Tech 3276 – 2 nd edition")) {
                double[] freq = {63, 100, 200, 4000, 4001, 8000};
                double[] top = {300, 50, 50, 50, 50, 50};
                double[] bot = {Double.NaN, 50, 50, 50, 100, 100};


                double a = measureHelper.value;
                // The band centre scales with the cube root of volume; for 30 m3, (0.3)^(1/3) ×
                // 0.25 × 1000 ≈ 167 ms.
                double r = Math.pow(a / 100., 1 / 3.) * 0.25 * 1000;
                for (int i = 0; i < 6; i++) {
                    series1.setX(freq[i], i);
                    // The upper bound is r + 300 ms at 63 Hz and r + 50 ms from 100 Hz on.
                    series1.setY(top[i] + r, i);
                    series2.setX(freq[i == 0 ? 1 : i], i);
                    // The lower bound is r − 50 ms up to 4000 Hz and r − 100 ms from 4001 Hz.
                    // Point 0 reuses index 1, so the NaN entry in bot is never read.
                    series2.setY(r - bot[i == 0 ? 1 : i], i);
                }
            }
            // Earlier band series are removed by their tags before the new ones are added, so
            // repeated calls from the seek bar do not stack bands.
            plot.removeSeries("addNORM1");
            plot.removeSeries("addNORM2");
            series1.setTag("addNORM1");
            series2.setTag("addNORM2");
            plot.addSeries(series1, scaledOut);
            plot.addSeries(series2, scaledIn);
        }
    }
}
