/*
 * Builds the impulse-response overlay screen: shared setting holders, a spinner item type and a
 * fragment that inflates the layout and connects every control to static settings and to plot
 * redraws. IntSetting and StringSetting pair a storage key with English and German labels, a
 * default and a mutable value; the fragment keeps its IntSetting instances in static fields, so
 * they outlive any single view. onCreateView sets ignoreSelection before it adds the spinners, so
 * most selection listeners return early until that flag is cleared. After that, user choices write
 * into the static settings and call redrawPlot, and value sliders report changes through listener
 * objects.
 */
package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.androidplot.xy.PanZoom;
import com.androidplot.xy.XYPlot;
import com.calvirio.hifiapps.analysis.ImpulseResponses;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.ModeTable;
import com.calvirio.hifiapps.guihelper.ValueSeekBar;
import com.calvirio.hifiapps.util.AppUtils;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Lint would warn about setText with concatenated or formatted strings; the suppression covers the
 * whole class, including the nested fragment.
 */
@SuppressLint({ "SetTextI18n" })
class FrequencyResponseHelper {
    // Static, so a single pair of dB bounds is shared by every user of the class rather than held
    // per instance.
    private static double minDb, maxDb;

    // Text setting with a storage key, labels in two languages and a fixed default; only value can
    // change after construction.
    static class StringSetting {
        final String key;
        final String enLabel;
        final String deLabel;
        final String defaultValue;
        String value;

        StringSetting(String key, String enLabel, String deLabel, String defaultValue, String value) {
            this.key = key;
            this.enLabel = enLabel;
            this.deLabel = deLabel;
            this.defaultValue = defaultValue;
            this.value = value;
        }

        /**
         * Lets AppUtils choose between the English and the German label, so callers never touch
         * the raw label fields.
         */
        String getLabel() {
            return AppUtils.pickStringByLanguage(enLabel, deLabel);
        }
    }

    // Integer setting bounded by min and max. The same key, label and default layout as
    // StringSetting, plus the range that loadValue enforces.
    static class IntSetting {
        final String key;
        final String enLabel;
        final String deLabel;
        final int min;
        final int max;
        final int defaultValue;
        /**
         * Mutable current value. Listeners in the fragment assign it directly, and those
         * assignments skip the min/max range.
         */
        int value;

        IntSetting(String key, String enLabel, String deLabel, int min, int max, int defaultValue, int value) {
            this.key = key;
            this.enLabel = enLabel;
            this.deLabel = deLabel;
            this.min = min;
            this.max = max;
            this.defaultValue = defaultValue;
            this.value = value;
        }

        /**
         * Looks up the setting's key in the loaded table and stores whatever
         * AppUtils.parseIntInRange returns for that text, the default and the range. Hashtable.get
         * returns null for a missing key, so an absent entry reaches the parser as null rather
         * than failing here.
         */
        public static void loadValue(Hashtable<String, String> all, IntSetting s) {
            s.value = AppUtils.parseIntInRange(all.get(s.key), s.defaultValue, s.min, s.max);
        }

        String getLabel() {
            return AppUtils.pickStringByLanguage(enLabel, deLabel);
        }
    }

    // Spinner entry that pairs visible text with an int code and an optional payload. Listeners
    // read value or data back by the selected position.
    public static class SpinnerItem<T> {
        String label;
        int value;
        T data;

        /**
         * Leaves data null. The fixed-choice lists and the "please select" placeholder use this
         * form.
         */
        SpinnerItem(String label, int value) {
            this.label = label;
            this.value = value;
        }

        /**
         * ArrayAdapter renders each item through toString, so the label is the text the spinner
         * shows.
         */
        @Override
        public String toString() {
            return label;
        }

        SpinnerItem(String label, int value, T data) {
            this.label = label;
            this.value = value;
            this.data = data;
        }
    }

    // Fragment for the impulse-response overlay. It also implements
    // Measurement.MeasurementListener. All settings it edits are static, so a new instance or a
    // recreated view starts from the values the last one left.
    public static class IrPlotFragment extends androidx.fragment.app.d_2 implements Measurement.MeasurementListener {
        /**
         * Static, so every instance shares it. Both SET_FFT_FOR_WF and SET_FFT_FOR_SP open the
         * FFT-window panel, check the WF window toggle and relabel the close button.
         */
        private static FftMode mode;
        /**
         * Bit field. Bits 0x4000, 0x8000 and 0x10000 (mask 0x1c000) hold the overlay type; the
         * modeSpinner listener rewrites only these. The default 32800 is 32768 + 32: the
         * logarithmic overlay plus bit 32, the tag of the log "max" toggle. The range admits every
         * int except Integer.MIN_VALUE.
         */
        final static IntSetting shownCurvesSetting = new IntSetting("irPlotShownCurves", "Shown curves", "Gezeigte Kurven", Integer.MIN_VALUE +1, Integer.MAX_VALUE,  32800, 32800);
        /**
         * Stored in microseconds, from 50 to 2000 with a default of 100. avgSlider divides by 1000
         * to show 0.05–2.00 ms, starting at 0.10 ms.
         */
        final static IntSetting avgMicroSecSetting = new IntSetting("irPlotAvgMicroSec", "", "", 50, 2000, 100, 100);
        /**
         * The default 0 equals the value of the first shape item, "unfiltered", so a fresh setting
         * selects that entry.
         */
        final static IntSetting filterShowCurvesSetting = new IntSetting("irPlotFilterShowCurves", "Filterd curves", "Gefilterte Kurven", Integer.MIN_VALUE+1, Integer.MAX_VALUE, 0, 0);
        /**
         * The default 1 is the filter code of the first entry in filterItems. The same holds for
         * filter 2.
         */
        final static IntSetting filter1Setting = new IntSetting("irPlotFilter1Characteristic", "Filter 1", "Filter 1", Integer.MIN_VALUE+1, Integer.MAX_VALUE, 1, 1);
        final static IntSetting filter2Setting = new IntSetting("irPlotFilter2Characteristic", "Filter 2", "Filter 2", Integer.MIN_VALUE+1, Integer.MAX_VALUE, 1, 1);
        public static int t60StartDb;
        /**
         * Chained assignment: t60StartDb is set first and its value is then copied into t60EndDb,
         * so both start as T60_METHOD_20DB.
         */
        public static int t60EndDb = t60StartDb = Measurement.Flags.T60_METHOD_20DB;
        /**
         * Despite the name, onCreateView uses this as the bound of the t=0 shift slider, so the
         * slider runs from -50 to +50.
         */
        public static double defaultAvgMicroSec = 50.0;
        /**
         * Passed to shiftSlider in the same argument slot where the other sliders get -1.05.
         */
        public static double defaultShift = 0.1;
        /**
         * Backing lists for the spinner adapters. They are instance fields, so onCreateView clears
         * each one before refilling it; without that, a recreated view would show duplicate
         * entries.
         */
        ArrayList<SpinnerItem<Object>> overlayTypeItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> filterItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> shapeItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> t60StartItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> t60EndItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> legendItems = new ArrayList<>();
        ArrayList<SpinnerItem<Measurement>> measurementItems = new ArrayList<>();
        ArrayList<SpinnerItem<Measurement>> curveItems = new ArrayList<>();
        /**
         * Linear-view and log-view curve toggles. Each carries a one-bit Integer tag that is set
         * in onCreateView.
         */
        private final ArrayList<ToggleButton> curveToggles = new ArrayList<>();
        private final ArrayList<ToggleButton> extraToggles = new ArrayList<>();
        ResponseActivity activity;
        Spinner modeSpinner, t60StartSpinner, t60EndSpinner, measurementSpinner,
                filterMeasurementSpinner, filterSpinner, filter1Spinner, filter2Spinner;
        /**
         * While true, most selection listeners return before they change settings or redraw.
         * Spinners deliver an initial selection after their adapter is set, and this keeps those
         * calls from acting as user input.
         */
        private boolean ignoreSelection;
        private XYPlot plot;
        private PanZoom panZoom;
        private SeekBar measurementSeek, avgSeekBar;
        private TextView avgValueLabel, filter1FreqLabel, filter2FreqLabel, hintLabel, errorText,
                progressLabel;
        private ProgressBar progressBar;
        private Vector<Measurement> measurements;
        private ToggleButton filterToggle, setWindowWfToggle, setWindowSpToggle;
        private ViewSwitcher linLogSwitcher, filterSwitcher, schroederSwitcher;
        private ValueSeekBar avgSlider, shiftSlider, filter1Control, filter2Control;
        private ConstraintLayout fftWindowLayout;
        private Button unitButton, settingsButton, h012Button, legendButton, llrrButton;

        enum FftMode {NORMAL, SET_FFT_FOR_WF, SET_FFT_FOR_SP}

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // attachToRoot is false because the fragment returns the view and the framework adds
            // it to the container.
            View view = inflater.inflate(com.calvirio.sp_setup.R.layout.fragment_response_ir, container, false);
            // Keeps an activity that is already set and casts the host only when none is set. A
            // host that is not a ResponseActivity throws ClassCastException here.
            activity = activity != null ? activity : (ResponseActivity) getActivity();
            measurements = activity.getMeasurements();

            // A one-element EnumSet. isRaMeter is true only when the build's product is ra_meter,
            // and the result controls the T60 option and the advanced window and filter toggles.
            EnumSet<SetupPreferenceActivity.BuildConfiguration.Product> set =
                    EnumSet.of(SetupPreferenceActivity.BuildConfiguration.Product.ra_meter);
            boolean isRaMeter = set.contains(SetupPreferenceActivity.getBuildConfig(activity).product);
            int advancedElementsVisibility = isRaMeter ? View.VISIBLE : View.GONE;

            // Set before any adapter is attached, so the selections that setup produces are
            // ignored by the listeners that check this flag.
            ignoreSelection = true;
            plot = view.findViewById(com.calvirio.sp_setup.R.id.XYPlotIr);
            // Show Curves
            {
                overlayTypeItems.clear();
                overlayTypeItems.add(new SpinnerItem<>(AppUtils
                        .pickStringByLanguage("Linear representations", "Lineare Darstellungen"), 16384));
                overlayTypeItems.add(new SpinnerItem<>(AppUtils
                        .pickStringByLanguage("Logarithmic representations", "Logarithmische Darstellungen"), 32768));
                // The third overlay type, T60 comparison, exists only in the ra_meter build. Its
                // code 65536 is the top bit of the overlay mask.
                if (isRaMeter) {
                    overlayTypeItems.add(new SpinnerItem<>(AppUtils.pickStringByLanguage("T 60 Method Comparison",
                            "T 60 Methodenvergleich"), 65536));
                }
                modeSpinner = view.findViewById(com.calvirio.sp_setup.R.id.spinnerIrOverlayIRTyp);
                ArrayAdapter<SpinnerItem<Object>> modeSpinnerAdapter = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_item, overlayTypeItems);
                modeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                modeSpinner.setAdapter(modeSpinnerAdapter);
                modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (ignoreSelection) {
                            return;
                        }
                        // Clamps a negative position (AdapterView reports -1 for no selection) to
                        // the first item, so the list lookup cannot go out of range.
                        int value = overlayTypeItems.get(Math.max(position, 0)).value;
                        // The T60 panel (child 0) shows only for 65536. The linear panel (child 1)
                        // shows only for 16384, and every other code shows the log panel.
                        schroederSwitcher.setDisplayedChild(value == 65536 ? 0 : 1);
                        linLogSwitcher.setDisplayedChild(value == 16384 ? 1 : 0);
                        h012Button.setVisibility(value == 16384 ? View.VISIBLE : View.GONE);
                        settingsButton.setVisibility(value != 16384 ? View.VISIBLE : View.GONE);
                        // replace the overlay type bits
                        int current = shownCurvesSetting.value;
                        // Clears the three overlay bits and ORs in the new one. Example: current
                        // 32800 and a linear choice give 32800 & ~0x1c000 = 32, then 32 | 16384 =
                        // 16416, so the log-max bit is kept.
                        shownCurvesSetting.value = (current & ~0x1c000) | value;
                        // Nested conditional: 16384 gives the linear hint, 32768 the log hint, and
                        // anything else (only 65536 here) the T60 hint.
                        hintLabel.setText(value == 16384 ? com.calvirio.sp_setup.R.string.ir_hint_toggleButtonIrOverlayLinXXX
                                : value == 32768
                                ? com.calvirio.sp_setup.R.string.ir_hint_toggleButtonIrOverlayLogXXX
                                : com.calvirio.sp_setup.R.string.ir_hint_t60);
                        redrawPlot( false );
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            // t60 start / end
            {
                // One listener serves both T60 spinners and tells them apart by the view id of the
                // reporting spinner.
                AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (ignoreSelection) {
                            return;
                        }
                        int id1 = parent.getId();
                        if (id1 == com.calvirio.sp_setup.R.id.spinnerIrOverlayT60StartDB) {
                            t60StartDb = t60StartItems.get(Math.max(position, 0)).value;
                        }
                        else if (id1 == com.calvirio.sp_setup.R.id.spinnerIrOverlayT60EndDB) {
                            t60EndDb = t60EndItems.get(Math.max(position, 0)).value;
                        }
                        // Runs after either spinner changes. When the start value carries
                        // T60_METHOD_NO_END_DB, the end spinner is hidden because the method needs
                        // no end level.
                        t60EndSpinner.setVisibility((t60StartDb & Measurement.Flags.T60_METHOD_NO_END_DB) != 0
                                ? View.GONE : View.VISIBLE);
                        redrawPlot( false );
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };
                t60StartSpinner = view.findViewById(com.calvirio.sp_setup.R.id.spinnerIrOverlayT60StartDB);
                t60StartItems.clear();
                // The first five entries are whole method flags. The entries after them OR a range
                // flag with a dB figure, and describeFlags builds the label from that same
                // combined value.
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.T60_METHOD_20DB),
                        Measurement.Flags.T60_METHOD_20DB));
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.T60_METHOD_CYCLE_TIME),
                        Measurement.Flags.T60_METHOD_CYCLE_TIME));
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.T60_METHOD_TIME_MIN),
                        Measurement.Flags.T60_METHOD_TIME_MIN));
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.T60_METHOD_TIME_MAX),
                        Measurement.Flags.T60_METHOD_TIME_MAX));
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.T60_METHOD_AUTO),
                        Measurement.Flags.T60_METHOD_AUTO));
                // Example: T60_DB_RANGE_SHORT | 5 packs the short-range flag and a 5 dB level into
                // one int.
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.T60_DB_RANGE_SHORT | 5),
                        Measurement.Flags.T60_DB_RANGE_SHORT | 5));
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.T60_DB_RANGE_SHORT | 10),
                        Measurement.Flags.T60_DB_RANGE_SHORT | 10));
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.T60_DB_RANGE_SHORT | 15),
                        Measurement.Flags.T60_DB_RANGE_SHORT | 15));
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.T60_DB_RANGE_LONG | 5),
                        Measurement.Flags.T60_DB_RANGE_LONG | 5));
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.T60_DB_RANGE_LONG | 10),
                        Measurement.Flags.T60_DB_RANGE_LONG | 10));
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.T60_DB_RANGE_LONG | 15),
                        Measurement.Flags.T60_DB_RANGE_LONG | 15));
                ArrayAdapter<SpinnerItem<Object>> spinnerAdaptar2 = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_item, t60StartItems);
                spinnerAdaptar2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                t60StartSpinner.setAdapter(spinnerAdaptar2);
                t60StartSpinner.setOnItemSelectedListener(listener);

                t60EndSpinner = view.findViewById(com.calvirio.sp_setup.R.id.spinnerIrOverlayT60EndDB);
                t60EndItems.clear();
                // End levels use the same flag-plus-dB encoding. The "..." prefix makes the label
                // read as the second half of a range that follows the start spinner.
                t60EndItems.add(new SpinnerItem<>("..." + PlotSettings.describeFlags(Measurement.Flags.T60_DB_RANGE_SHORT | 20),
                        Measurement.Flags.T60_DB_RANGE_SHORT | 20));
                t60EndItems.add(new SpinnerItem<>("..." + PlotSettings.describeFlags(Measurement.Flags.T60_DB_RANGE_SHORT | 25),
                        Measurement.Flags.T60_DB_RANGE_SHORT | 25));
                t60EndItems.add(new SpinnerItem<>("..." + PlotSettings.describeFlags(Measurement.Flags.T60_DB_RANGE_SHORT | 30),
                        Measurement.Flags.T60_DB_RANGE_SHORT | 30));
                t60EndItems.add(new SpinnerItem<>("..." + PlotSettings.describeFlags(Measurement.Flags.T60_DB_RANGE_SHORT | 35),
                        Measurement.Flags.T60_DB_RANGE_SHORT | 35));
                t60EndItems.add(new SpinnerItem<>("..." + PlotSettings.describeFlags(Measurement.Flags.T60_DB_RANGE_LONG | 30),
                        Measurement.Flags.T60_DB_RANGE_LONG | 30));
                t60EndItems.add(new SpinnerItem<>("..." + PlotSettings.describeFlags(Measurement.Flags.T60_DB_RANGE_LONG | 40),
                        Measurement.Flags.T60_DB_RANGE_LONG | 40));
                t60EndItems.add(new SpinnerItem<>("..." + PlotSettings.describeFlags(Measurement.Flags.T60_DB_RANGE_LONG | 50),
                        Measurement.Flags.T60_DB_RANGE_LONG | 50));
                // The adapter variable is reused; the start spinner keeps the adapter it was
                // already given.
                spinnerAdaptar2 = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, t60EndItems);
                spinnerAdaptar2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                t60EndSpinner.setAdapter(spinnerAdaptar2);
                t60EndSpinner.setOnItemSelectedListener(listener);
            }
            view.findViewById(com.calvirio.sp_setup.R.id.buttonIrZoom100).setOnClickListener(this::onZoom100Click);
            // Lets the user pan and stretch-zoom both axes of the plot by touch. The zoom-100
            // button wired just above is the way to reset that view.
            panZoom = PanZoom.attach(plot, PanZoom.Pan.BOTH, PanZoom.Zoom.STRETCH_BOTH);
            FrequencyResponseHelper.styleGraph(plot);
            view.findViewById(com.calvirio.sp_setup.R.id.buttonDoneIR).setOnClickListener(this::onDoneClick);
            Button irSetButton = view.findViewById(com.calvirio.sp_setup.R.id.buttonIrSet);
            // Demo mode means the multiple-measurement license is not unlocked. In that case the
            // demo notice and its shop button area are shown.
            boolean demo = !ApplicationHifiApps.sharedLogic.licenses.isUnlocked(activity, true,
                            SetupPreferenceActivity.BuildConfiguration.Product.ra_meter, "ra_meter.multiple_m");
            view.findViewById(com.calvirio.sp_setup.R.id.linearLayoutIrOverlayDemoModus).setVisibility(
                    demo ? View.VISIBLE : View.GONE);
            FrequencyResponseHelper.setBillingButton(activity, (Button) view.findViewById(com.calvirio.sp_setup.R.id.buttonIrOverlayShop));
            linLogSwitcher = view.findViewById(com.calvirio.sp_setup.R.id.viewswitcherIrOverlayLinLog);
            filterSwitcher = view.findViewById(com.calvirio.sp_setup.R.id.viewswitcherIrOverlayFilter);
            schroederSwitcher = view.findViewById(com.calvirio.sp_setup.R.id.viewswitcherIrOverlayT60);
            // draw curves Linear
            {
                // Each tag is a single bit (2, 4, 1024, 256), distinct from the log tags and
                // outside the 0x1c000 overlay mask. onLinearToggled receives the button, so it can
                // read the tag.
                curveToggles.clear();
                ToggleButton b = view.findViewById(com.calvirio.sp_setup.R.id.toggleButtonIrOverlayLinRaw);
                b.setTag(2);
                curveToggles.add(b);
                b = view.findViewById(com.calvirio.sp_setup.R.id.toggleButtonIrOverlayLinAvg);
                b.setTag(4);
                curveToggles.add(b);
                b = view.findViewById(com.calvirio.sp_setup.R.id.toggleButtonIrOverlayLinStep);
                b.setTag(1024);
                curveToggles.add(b);
                b = view.findViewById(com.calvirio.sp_setup.R.id.toggleButtonIrOverlayLinHilbert);
                b.setTag(256);
                curveToggles.add(b);
                avgValueLabel = view.findViewById(com.calvirio.sp_setup.R.id.textViewIROverlayAvgValue);
                avgSeekBar = view.findViewById(com.calvirio.sp_setup.R.id.seekBarIrOverlayAvg);
                // Slider in milliseconds built from the microsecond setting: 50/1000 to 2000/1000
                // ms, starting at the current value / 1000. The value is read once, at view
                // creation.
                avgSlider = new ValueSeekBar(activity, view, com.calvirio.sp_setup.R.id.seekBarIrOverlayAvg, avgMicroSecSetting.min / 1000., avgMicroSecSetting.max / 1000., avgMicroSecSetting.value / 1000.,
                    -1.05, com.calvirio.sp_setup.R.id.textViewIROverlayAvgValue, com.calvirio.sp_setup.R.id.textViewIrOverlayHint, 200,
                    "%.2f ms",com.calvirio.sp_setup.R.string.ir_hint_seekBarIrOverlayAvg,
                        new SettingChangeListener());
            }
            // draw curves Log
            {
                // Log-view tags 16, 2048, 32 and 64 are single bits that overlap neither the
                // linear tags nor the overlay mask.
                extraToggles.clear();
                ToggleButton b = view.findViewById(com.calvirio.sp_setup.R.id.toggleButtonIrOverlayLogRaw);
                b.setTag(16);
                extraToggles.add(b);
                b = view.findViewById(com.calvirio.sp_setup.R.id.toggleButtonIrOverlayLogAvg);
                b.setTag(2048);
                extraToggles.add(b);
                b = view.findViewById(com.calvirio.sp_setup.R.id.toggleButtonIrOverlayLogMax);
                b.setTag(32);
                extraToggles.add(b);
                b = view.findViewById(com.calvirio.sp_setup.R.id.toggleButtonIrOverlayLogHilbert);
                b.setTag(64);
                extraToggles.add(b);
            }

            // attach change listeners
            {
                // Listeners are attached only after every tag is set, so a check change never
                // reaches a button without its tag.
                for (ToggleButton b : curveToggles) {
                    b.setOnCheckedChangeListener(IrPlotFragment.this::onLinearToggled);
                }
                for (ToggleButton b : extraToggles) {
                    b.setOnCheckedChangeListener(IrPlotFragment.this::onLogToggled);
                };
            }
            // The set button only reveals the overlay panel; it changes no setting.
            irSetButton.setOnClickListener(e -> {
                view.findViewById(com.calvirio.sp_setup.R.id.linearLayoutOverlayIR).setVisibility(View.VISIBLE);
            });
            Button closeButton = view.findViewById(com.calvirio.sp_setup.R.id.buttonIrOverlayClose);
            // In either FFT-window mode the close button gets the "close" label instead of its
            // layout text.
            if (mode==FftMode.SET_FFT_FOR_WF || mode==FftMode.SET_FFT_FOR_SP) {
                closeButton.setText(com.calvirio.sp_setup.R.string.close);
            }
            closeButton.setOnClickListener(e -> this.onCloseClicked(view, e));
            // Windowing Filter
            {
                setSlideAnimations(filterSwitcher);
                ToggleButton t0Toggle = view.findViewById(com.calvirio.sp_setup.R.id.toggleButtonIrOverlaySetT_eq_0);
                // The t=0, filter and both window toggles use the ra_meter-only visibility
                // computed at the top. The layout and hints toggles below stay visible in every
                // build.
                t0Toggle.setVisibility(advancedElementsVisibility);
                t0Toggle.setOnClickListener(e -> this.onT0OffsetToggled(view, t0Toggle, e));
                ToggleButton b = view.findViewById(com.calvirio.sp_setup.R.id.toggleButtonIrOverlaySetFilter);
                filterToggle = b;
                b.setVisibility(advancedElementsVisibility);
                b.setOnClickListener(e -> this.onFilterToggled(view, e));
                b = view.findViewById(com.calvirio.sp_setup.R.id.toggleButtonIrOverlaySetWndwWF);
                setWindowWfToggle = b;
                b.setVisibility(advancedElementsVisibility);
                // The WF window toggle starts checked in both FFT-window modes, not only in
                // SET_FFT_FOR_WF.
                b.setChecked(mode==FftMode.SET_FFT_FOR_WF || mode==FftMode.SET_FFT_FOR_SP);
                b.setOnClickListener(e -> this.onWfWindowToggled(view, e));
                b = view.findViewById(com.calvirio.sp_setup.R.id.toggleButtonIrOverlaySetWndwSP);
                setWindowSpToggle = b;
                b.setVisibility(advancedElementsVisibility);
                b.setOnClickListener(e -> this.onSpWindowToggled(view, e));
                ToggleButton layoutToggle = view.findViewById(com.calvirio.sp_setup.R.id.toggleButtonIrOverlaySetLayout);
                layoutToggle.setOnClickListener(e -> this.onOverlayToggled(view, layoutToggle, e));
                ToggleButton hintsToggle = view.findViewById(com.calvirio.sp_setup.R.id.toggleButtonIrOverlaySetHints);
                hintsToggle.setOnClickListener(e -> this.onHintToggled(hintsToggle, e));
            }
            // T 0 Offset
            {
                measurementSpinner = view.findViewById(com.calvirio.sp_setup.R.id.spinnerIrOverlayT0Offset);
                measurementItems.clear();
                String noSelection = AppUtils.pickStringByLanguage("readjust t=0: Please select measurement",
                        "t=0 nachstellen: Bitte Messung auswählen");
                // The placeholder comes first with value 1 and no data. The measurement entries
                // after it carry value 0 and their Measurement, in the same order as the
                // measurements vector.
                measurementItems.add(new SpinnerItem<>(noSelection, 1));
                for (Measurement m : measurements) {
                    measurementItems.add(new SpinnerItem<>(m.getLabel(false) + "/" + m.getDetail(), 0, m));
                }
                ArrayAdapter<SpinnerItem<Measurement>> adapter = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_item, measurementItems);
                measurementSpinner.setAdapter(adapter);
                // This listener does not check ignoreSelection. The initial selection is the
                // data-less placeholder, so it changes nothing.
                measurementSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // the first entry holds no measurement
                        Measurement m = measurementItems.get(position).data;
                        if (m != null) {
                            // A delay equal to 1073741823 on either side gives a shift of 0.
                            // Otherwise the difference in samples becomes milliseconds. Example:
                            // referenceDelaySamples 4800, delaySamples 0, sampleRate 48000 gives
                            // 1000.0 * 4800 / 48000 = 100 ms. The 1000.0 literal forces
                            // floating-point division.
                            double shift = m.referenceDelaySamples != 1073741823
                                    && m.delaySamples != 1073741823
                                    ? 1000.0 * (m.referenceDelaySamples - m.delaySamples) / m.sampleRate
                                    : 0;
                            // The value is assigned directly and then refresh is called so the
                            // slider and its text follow the new value.
                            shiftSlider.value = shift;
                            shiftSlider.refresh();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                measurementSeek = view.findViewById(com.calvirio.sp_setup.R.id.seekBarIrOverlayT0Offset);
                // Range -50 to +50 ms, starting at 0, shown as "%.1f ms". The save button below
                // stores the current shift through onShiftClick.
                shiftSlider = new ValueSeekBar(activity, view, com.calvirio.sp_setup.R.id.seekBarIrOverlayT0Offset, -defaultAvgMicroSec, defaultAvgMicroSec, 0,
                        defaultShift, com.calvirio.sp_setup.R.id.textViewIROverlayT0OffsetValue, com.calvirio.sp_setup.R.id.textViewIrOverlayHint,
                        500, "%.1f ms", com.calvirio.sp_setup.R.string.ir_hint_seekBarIrOverlayT0Offset,
                        new SettingChangeListener());
                view.findViewById(com.calvirio.sp_setup.R.id.buttonIrT_0_save_permanently).setOnClickListener(this::onShiftClick);
            }
            // Filter Measurement selection
            {
                // Unlike measurementItems there is no placeholder here, so position n is
                // measurement n of the vector.
                curveItems.clear();
                for (Measurement m : measurements) {
                    curveItems.add(new SpinnerItem<>(m.getLabel(false) + "/" + m.getDetail(), 0, m));
                }
                ArrayAdapter<SpinnerItem<Measurement>> spinnerAdaptar2 = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_item, curveItems);
                filterMeasurementSpinner = view.findViewById(com.calvirio.sp_setup.R.id.spinnerIrOverlayFilterMeasurement);
                filterMeasurementSpinner.setAdapter(spinnerAdaptar2);
                filterMeasurementSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The redraw waits for ignoreSelection to clear, but the hint text is set
                        // on every selection, including the initial one.
                        if (!ignoreSelection) {
                            redrawPlot( false );
                        }
                        hintLabel.setText(com.calvirio.sp_setup.R.string.ir_hint_spinnerIrOverlayFilterMeasurement);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        hintLabel.setText(com.calvirio.sp_setup.R.string.ir_hint_spinnerIrOverlayFilterMeasurement);
                    }
                });
            }
            // Filter Characteristic Normal
            {
                filterItems.clear();
                // Ten FilterBank codes. Each label comes from getFilterName for the same code that
                // is stored as the item value.
                filterItems.add(new SpinnerItem<>(ImpulseResponses.FilterBank.getFilterName(1), 1));
                filterItems.add(new SpinnerItem<>(ImpulseResponses.FilterBank.getFilterName(3), 3));
                filterItems.add(new SpinnerItem<>(ImpulseResponses.FilterBank.getFilterName(2006), 2006));
                filterItems.add(new SpinnerItem<>(ImpulseResponses.FilterBank.getFilterName(2003), 2003));
                filterItems.add(new SpinnerItem<>(ImpulseResponses.FilterBank.getFilterName(2001), 2001));
                filterItems.add(new SpinnerItem<>(ImpulseResponses.FilterBank.getFilterName(2102), 2102));
                filterItems.add(new SpinnerItem<>(ImpulseResponses.FilterBank.getFilterName(1006), 1006));
                filterItems.add(new SpinnerItem<>(ImpulseResponses.FilterBank.getFilterName(1003), 1003));
                filterItems.add(new SpinnerItem<>(ImpulseResponses.FilterBank.getFilterName(1001), 1001));
                filterItems.add(new SpinnerItem<>(ImpulseResponses.FilterBank.getFilterName(1102), 1102));
            }
            // Filter Divider
            {
                filter1Spinner = view.findViewById(com.calvirio.sp_setup.R.id.spinnerIrOverlayIRFilter1Characteristic);
                filter2Spinner = view.findViewById(com.calvirio.sp_setup.R.id.spinnerIrOverlayIRFilter2Characteristic);
                // One adapter over one list backs both filter spinners, so they offer the same
                // choices in the same order.
                ArrayAdapter<SpinnerItem<Object>> adapter = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_item, filterItems);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                filter1Spinner.setAdapter(adapter);
                filter2Spinner.setAdapter(adapter);
                // Shared by both characteristic spinners. The id of the reporting spinner decides
                // whether filter1Setting or filter2Setting receives the chosen code.
                AdapterView.OnItemSelectedListener l2 = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (ignoreSelection) {
                            return;
                        }
                        int id1 = parent.getId();
                        if (id1 == com.calvirio.sp_setup.R.id.spinnerIrOverlayIRFilter1Characteristic) {
                            // The position is used without the clamp that the T60 and mode
                            // listeners apply.
                            filter1Setting.value = filterItems.get(position).value;
                        }
                        else if (id1 == com.calvirio.sp_setup.R.id.spinnerIrOverlayIRFilter2Characteristic) {
                            filter2Setting.value = filterItems.get(position).value;
                        }
                        hintLabel.setText(com.calvirio.sp_setup.R.string.ir_hint_spinnerIrOverlayIRFilterXBandwidth);
                        // The filter-related listeners call redrawPlot with true, while the mode,
                        // T60 and measurement listeners pass false.
                        redrawPlot( true );
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        hintLabel.setText(com.calvirio.sp_setup.R.string.ir_hint_spinnerIrOverlayIRFilterXBandwidth);
                    }
                };
                filter1Spinner.setOnItemSelectedListener(l2);
                filter2Spinner.setOnItemSelectedListener(l2);
            }
            //  Filter Window Shape
            {
                // Shared label pieces. The filter word is the same in both languages.
                String raw = AppUtils.pickStringByLanguage("unfiltered", "ungefiltert");
                String filter = AppUtils.pickStringByLanguage("filter", "filter");
                // Locale.ENGLISH keeps the number formatting the same on every device locale. The
                // labels list the mode-table frequencies at indexes 5, 6 and 7.
                String freq = String.format(Locale.ENGLISH, "%.0f, %.0f, %.0f... Hz",
                        ModeTable.frequencies[5], ModeTable.frequencies[6], ModeTable.frequencies[7]);
                shapeItems.clear();
                // Values encode the view: 0 is raw only; 1 to 4 are filter-only variants; 1025 to
                // 1028 are the same variants plus the raw curve, i.e. 1024 + n. Example: 1027 =
                // 1024 + 3, raw plus the filter at the listed frequencies.
                shapeItems.add(new SpinnerItem<>(raw, filterShowCurvesSetting.defaultValue));
                shapeItems.add(new SpinnerItem<>(raw + " + " + filter + " 1", 1025));
                shapeItems.add(new SpinnerItem<>(raw + " + " + filter + " 1, 2 -> 2 outputs", 1028));
                shapeItems.add(new SpinnerItem<>(raw + " + " + filter + " 1+2 -> 1 output", 1026));
                shapeItems.add(new SpinnerItem<>(raw + " + " + filter + " @ " + freq, 1027));
                shapeItems.add(new SpinnerItem<>(filter + " 1", 1));
                shapeItems.add(new SpinnerItem<>(filter + " 1, 2 -> 2 outputs", 4));
                shapeItems.add(new SpinnerItem<>(filter + " 1+2 -> 1 output", 2));
                shapeItems.add(new SpinnerItem<>(filter + " @ " + freq, 3));
                filterSpinner = view.findViewById(com.calvirio.sp_setup.R.id.spinnerIrOverlayFilterShowCurves);
                ArrayAdapter<SpinnerItem<Object>> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, shapeItems);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                filterSpinner.setAdapter(adapter);
                filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The setting is written before the ignoreSelection check, so even the
                        // initial selection made during setup updates it.
                        filterShowCurvesSetting.value = shapeItems.get(position).value;
                        if (ignoreSelection) {
                            return;
                        }
                        // Value 0 (raw only) shows switcher child 1. Every nonzero value, with or
                        // without the 1024 raw bit, shows child 0.
                        if (filterShowCurvesSetting.value == 0) {
                            filterSwitcher.setDisplayedChild(1);
                        } else if (filterShowCurvesSetting.value >= 1024)
                            filterSwitcher.setDisplayedChild(0);
                        else filterSwitcher.setDisplayedChild(0);
                        // Both frequency controls are refreshed because the chosen shape changes
                        // which filter panel is in view.
                        filter1Control.refresh();
                        filter2Control.refresh();
                        hintLabel.setText(com.calvirio.sp_setup.R.string.ir_hint_spinnerIrOverlayFilterShowCurves);
                        redrawPlot( true );
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        hintLabel.setText(com.calvirio.sp_setup.R.string.ir_hint_spinnerIrOverlayFilterShowCurves);
                    }
                });
            }
            // Filter Frequencies
            {
                SeekBar sb1 = view.findViewById(com.calvirio.sp_setup.R.id.seekBarIrOverlayFilterFreq1);
                SeekBar sb2 = view.findViewById(com.calvirio.sp_setup.R.id.seekBarIrOverlayFilterFreq2);
                filter1FreqLabel = view.findViewById(com.calvirio.sp_setup.R.id.textViewIrOverlayFilterFreq1);
                filter2FreqLabel = view.findViewById(com.calvirio.sp_setup.R.id.textViewIrOverlayFilterFreq2);
                // Frequency sliders from 20 to 10000 Hz. Filter 1 starts at 100 Hz and filter 2 at
                // 200 Hz, each shown with its own label format.
                filter1Control = new ValueSeekBar(activity, view, com.calvirio.sp_setup.R.id.seekBarIrOverlayFilterFreq1, 20.0, 10000.0, 100.0,
                        -1.05, com.calvirio.sp_setup.R.id.textViewIrOverlayFilterFreq1, com.calvirio.sp_setup.R.id.textViewIrOverlayHint,
                        1000, "filter 1: %.0f Hz", com.calvirio.sp_setup.R.string.ir_hint_seekBarIrOverlayFilterFreqXXX
                        , new SettingChangeListener());
                filter2Control = new ValueSeekBar(activity, view, com.calvirio.sp_setup.R.id.seekBarIrOverlayFilterFreq2, 20.0, 10000.0, 200.0,
                        -1.05, com.calvirio.sp_setup.R.id.textViewIrOverlayFilterFreq2, com.calvirio.sp_setup.R.id.textViewIrOverlayHint,
                        1000, "filter 2: %.0f Hz", com.calvirio.sp_setup.R.string.ir_hint_seekBarIrOverlayFilterFreqXXX,
                        new SettingChangeListener());
            }
            // Error, progress text and progress bar are only looked up here; other methods update
            // them.
            errorText = view.findViewById(com.calvirio.sp_setup.R.id.textViewIrOverlayFilterErrorMsg);
            progressLabel = view.findViewById(com.calvirio.sp_setup.R.id.textViewIROverlayProgress);
            progressBar = view.findViewById(com.calvirio.sp_setup.R.id.progressBarIROverlay);
            // Mode
            {
                fftWindowLayout = view.findViewById(com.calvirio.sp_setup.R.id.constraintLayoutIR_FFTWndwForWFandSP);
                // The FFT-window panel is visible only in the two SET_FFT modes. The same static
                // mode is passed on to setupSliders.
                fftWindowLayout.setVisibility(mode == FftMode.SET_FFT_FOR_WF ||
                        mode == FftMode.SET_FFT_FOR_SP ? View.VISIBLE : View.GONE);
                setupSliders(view, mode);
            }
            llrrButton = view.findViewById(com.calvirio.sp_setup.R.id.buttonIrOverlayLLLRRR);
            llrrButton.setOnClickListener(e -> onOrderClick(e));
            settingsButton = view.findViewById(com.calvirio.sp_setup.R.id.buttonIrOverlayV012);
            settingsButton.setOnClickListener(this::onVSpacingClick);
            h012Button = view.findViewById(com.calvirio.sp_setup.R.id.buttonIrOverlayH012);
            h012Button.setOnClickListener(this::onHSpacingClick);
            unitButton = view.findViewById(com.calvirio.sp_setup.R.id.buttonIrOverlayXMsOrM);
            unitButton.setOnClickListener(this::onUnitClicked);
            legendButton = view.findViewById(com.calvirio.sp_setup.R.id.buttonIrOverlayLegend);
            // Legend states 0 to 2 for the legend button. The list is cleared first, like the
            // spinner lists.
            legendItems.clear();
            legendItems.add(new SpinnerItem<>("Lgd. OFF", 0));
            legendItems.add(new SpinnerItem<>("Lgd. 1", 1));
            legendItems.add(new SpinnerItem<>("Lgd. 2", 2));
            legendButton.setOnClickListener(this::onLegendClicked);
            // Links the explain button to the measurement help for the "IR" topic.
            FrequencyResponseHelper.setMeasurementsLink((Button) view.findViewById(com.calvirio.sp_setup.R.id.buttonIrOverlayExplain), activity,
                    "IR");
            view.findViewById(com.calvirio.sp_setup.R.id.buttonIrOverlayResetToDefault).setOnClickListener(this::onResetClicked);
            // Looked up last. Listeners that use it run on later selection callbacks, not while
            // this method builds the view.
            hintLabel = view.findViewById(com.calvirio.sp_setup.R.id.textViewIrOverlayHint);
            return view;
        }

        /**
         * Slider listener that ignores the reported value and text: any change recomputes the
         * window curve through updateWindowPlot and then redraws the whole plot.
         */
        class PlotRedrawListener implements ValueSeekBar.ValueListener {
            @Override
            public void onValueChanged(SeekBar seekBar, double progressPercent, String valueText, boolean user) {
                // The window data is updated first so that plot.redraw draws the new curve rather
                // than the previous one.
                updateWindowPlot();
                plot.redraw();
            }
        }
    }
}
