/*
 * Builds the frequency-response plot screen: a fragment inflates its layout, fills two spinners
 * with display choices and one with per-measurement reflection distances, and wires toggles,
 * buttons and value seek bars to plot updates. Setting objects hold a key, a default, English and
 * German labels and one mutable value. Spinner items pair a shown label with an int code and an
 * optional payload. PLOT_SETTINGS and phaseSetting are static, so the labels the spinners write
 * into them are shared by every fragment instance. Seek-bar changes all arrive through one
 * SeekListener that routes by seek bar id.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.androidplot.xy.PanZoom;
import com.androidplot.xy.XYPlot;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.audio.BandTables;
import com.calvirio.hifiapps.guihelper.ValueSeekBar;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.sp_setup.R;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

@SuppressLint("SetTextI18n")
class FrequencyResponseHelper {

    private static double minDb, maxDb;

    /**
     * A string setting whose key, default and labels are fixed at construction; only value changes
     * afterwards.
     */
    static class StringSetting {
        final String key;
        final String defaultValue;
        final String germanLabel;
        final String englishLabel;

        /**
         * Picks the English or the German label through AppUtils.pickStringByLanguage.
         */
        String getLabel() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }

        /**
         * The one mutable field; the spinner listeners overwrite it with the label of the chosen
         * item.
         */
        String value;

        /**
         * Arguments run key, English label, German label, default, value, which is not the order
         * the fields are declared in.
         */
        StringSetting(String keyIn, String englishIn, String germanIn, String defaultIn, String valueIn) {
            key = keyIn;
            englishLabel = englishIn;
            germanLabel = germanIn;
            defaultValue = defaultIn;
            value = valueIn;
        }
    }

    /**
     * An integer setting bounded by minValue and maxValue, with a default used by loadValue.
     */
    static class IntSetting {
        final String key;
        final int minValue;
        final int maxValue;
        final int defaultValue;
        final String germanLabel;
        final String englishLabel;
        int value;

        IntSetting(String keyIn, String englishIn, String germanIn, int minIn, int maxIn, int defaultIn, int valueIn) {
            key = keyIn;

            minValue = minIn;
            maxValue = maxIn;
            defaultValue = defaultIn;
            value = valueIn;

            englishLabel = englishIn;
            germanLabel = germanIn;
        }

        /**
         * Hashtable.get returns null for an absent key; that raw string goes to
         * AppUtils.parseIntInRange with the default and bounds, and its result replaces
         * setting.value.
         */
        public static void loadValue(Hashtable<String, String> values, IntSetting setting) {
            setting.value = AppUtils.parseIntInRange(values.get(setting.key), setting.defaultValue, setting.minValue, setting.maxValue);
        }

        String getLabel() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }
    }

    /**
     * Shown label, an int code the listeners test (for example -1 for the "none" entries), and an
     * optional payload such as a validation result.
     */
    public static class SpinnerItem<T> {
        String label;
        int value;
        T data;

        /**
         * ArrayAdapter shows non-TextView items through toString, so this label is exactly what
         * the spinner displays.
         */
        @Override
        public String toString() {
            return label;
        }

        /**
         * Leaves data null; the reflection listener treats null data as "nothing to apply".
         */
        SpinnerItem(String s, int i) {
            label = s;
            value = i;
        }
        SpinnerItem(String s, int i, T t) {
            label = s;
            value = i;
            data = t;
        }
    }

    /**
     * Fragment showing the frequency-response XYPlot together with an overlay panel of reflection,
     * dynamics, phase, target-curve, layout and hint controls.
     */
    public static class FrPlotFragment extends androidx.fragment.app.d_2 {
        /**
         * The default is computed once when the class loads, so the language picked then fixes the
         * text, e.g. "smoothed 1/24 Oct"; the current value starts empty.
         */
        final static StringSetting PLOT_SETTINGS = new StringSetting("frPlotsettings", "FR Settings", "FR Einstellungen", AppUtils.pickStringByLanguage("smoothed"
                , "geglättet") + " 1/24 Oct", "");
        /**
         * "None" doubles as the label of the first phase spinner entry.
         */
        final static StringSetting phaseSetting = new StringSetting("frPlotPHTyp", "Phase", "Phase", "None", "");
        ResponseActivity activity;

        PanZoom panZoom;
        XYPlot plot;

        /**
         * Both item lists are cleared and refilled on every onCreateView, so they match the
         * adapters built there.
         */
        ArrayList<FrequencyResponseHelper.SpinnerItem<Object>> domainItems = new ArrayList<>();
        ArrayList<FrequencyResponseHelper.SpinnerItem<Object>> phItems = new ArrayList<>();
        short[][] curveSetsA = new short[][] { BandTables.thirdOctaveFreqs, BandTables.octaveBandCenters
                , BandTables.shelfFreqs, BandTables.bandEdgesA, BandTables.bandEdgesB};

        private Vector<Measurement> measurements;

        Spinner domainSpinner, frTypeSpinner;
        Button applyButton, resetButton;
        ValueSeekBar frequencyControl, dbHeightSeekBar, dbTopSeekBar, phSeekBar, reflectionControl;
        ToggleButton reflectionToggle, overlayToggle, smoothToggle, layoutToggle, hintsToggle;
        ViewSwitcher phaseSwitcher;
        ConstraintLayout phaseLayout;
        TextView hintView;
        AppUtils.Action measurementData;
        /**
         * While true, both spinner listeners return before changing settings or redrawing.
         */
        private boolean ignoreSelection;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.fragment_response_fr, container, false);

            // Set before any adapter is attached, because a Spinner reports its initial selection
            // through onItemSelected; this keeps that event from overwriting the stored labels.
            ignoreSelection = true;

            // An activity assigned before the view is created is kept; only a missing one is taken
            // from getActivity.
            if (activity == null) {
                activity = (ResponseActivity) getActivity();
            }
            // These measurements fill the reflection spinner further down.
            measurements = activity.getMeasurements();

            domainItems.clear();
            // The extra "none" entry (code -1) exists only for the ra_meter product, so positions
            // shift by one: in that build position 1 is raw, otherwise position 0 is.
            if (EnumSet.of(SetupPreferenceActivity.BuildConfiguration.Product.ra_meter).contains(SetupPreferenceActivity.getBuildConfig(activity).product)) {
                domainItems.add(new SpinnerItem<>(getString(R.string.data_show_none), 0 - 1));
            }
            domainItems.add(new SpinnerItem<>(getString(R.string.data_show_raw), 1));
            // Uses the default label text, so this entry matches PLOT_SETTINGS.defaultValue.
            domainItems.add(new SpinnerItem<>(PLOT_SETTINGS.defaultValue, 2));
            domainItems.add(new SpinnerItem<>(getString(R.string.data_show_smoothed) + " 1/8 Oct", 5));
            domainItems.add(new SpinnerItem<>(getString(R.string.data_show_smoothed) + " 1/3 Oct", 6));
            domainItems.add(new SpinnerItem<>(getString(R.string.data_show_smoothed) + " 1 Oct", 7));
            phItems.clear();
            // Phase codes are -1 none, 0 raw, 1 unwrap and 2 group delay; the phase listener tests
            // -1 and 2.
            phItems.add(new SpinnerItem<>(phaseSetting.defaultValue, 0 - 1));
            phItems.add(new SpinnerItem<>(getString(R.string.data_show_raw), 0));
            phItems.add(new SpinnerItem<>(getString(R.string.data_show_unwrap), 1));
            phItems.add(new SpinnerItem<>(getString(R.string.data_show_gd), 2));

            plot = (XYPlot) view.findViewById(R.id.XYPlotFr);

            // Lets the user drag and stretch both axes of the plot.
            panZoom = PanZoom.attach(plot, PanZoom.Pan.BOTH, PanZoom.Zoom.STRETCH_BOTH);
            FrequencyResponseHelper.styleGraph(plot);

            Button finishButton = view.findViewById(R.id.buttonDoneFR);

            finishButton.setOnClickListener(v -> FrequencyResponseHelper.FrPlotFragment.this.finish(v));

            Button frResetButton = view.findViewById(R.id.buttonFrReset);

            frResetButton.setOnClickListener(v -> FrequencyResponseHelper.FrPlotFragment.this.onResetClicked(v));

            Button setButton = view.findViewById(R.id.buttonFrSet);

            // When the ra_meter.multiple_m feature check passes, the demo-mode notice is hidden;
            // otherwise it stays visible.
            boolean hasFeature = ApplicationHifiApps.sharedLogic.listeningConfig.checkFeature(activity, true, SetupPreferenceActivity.BuildConfiguration.Product.ra_meter, "ra_meter.multiple_m");
            view.findViewById(R.id.linearLayoutFrOverlayDemoModus).setVisibility(hasFeature ? View.GONE : View.VISIBLE);

            setBillingButton(activity, (Button) view.findViewById(R.id.buttonFrOverlayShop));

            LinearLayout setLayout = view.findViewById(R.id.linearLayoutOverlayFR);

            // The overlay panel is opened here and hidden again through closeOverlay with the same
            // layout.
            setButton.setOnClickListener(v -> setLayout.setVisibility(View.VISIBLE));


            view.findViewById(R.id.buttonFrOverlayClose).setOnClickListener(v -> FrequencyResponseHelper.FrPlotFragment.this.closeOverlay(setLayout, v));

            frTypeSpinner = view.findViewById(R.id.spinnerFrOverlayFRTyp);

            ArrayAdapter<SpinnerItem<Object>> dataAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, domainItems);

            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            frTypeSpinner.setAdapter(dataAdapter);

            // Interaction
            frTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (ignoreSelection) return;
                    // Stores the label rather than the int code, then redraws the whole plot.
                    PLOT_SETTINGS.value = domainItems.get((position)).label;
                    redrawPlot(false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // VISIBLE for the ra_meter product, GONE otherwise; it controls the phase and
            // target-curve toggles below.
            final int mode = EnumSet.of(SetupPreferenceActivity.BuildConfiguration.Product.ra_meter).contains(SetupPreferenceActivity.getBuildConfig(activity).product) ? View.VISIBLE : View.GONE;

            setButton.setOnClickListener(v -> setLayout.setVisibility(View.VISIBLE));

            reflectionToggle = view.findViewById(R.id.toggleButtonFrOverlayReflectionOnOff);
            // Starts unchecked, so the reflection text begins gray and the reflection layout
            // begins hidden.
            reflectionToggle.setChecked(false);
            overlayToggle = view.findViewById(R.id.toggleButtonFrOverlaySetPhase);
            overlayToggle.setVisibility(mode);
            phaseLayout = view.findViewById(R.id.constraintLayoutFrOverlayPhase);
            // The phase toggle's changes go to onReflectionToggled.
            overlayToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onReflectionToggled(buttonView, isChecked));
            smoothToggle = view.findViewById(R.id.toggleButtonFrOverlaySetTargetCurve);
            smoothToggle.setVisibility(mode);
            ConstraintLayout deltaLayout = view.findViewById(R.id.constraintLayoutFrOverlayTargetCurve);
            // Checking the target-curve toggle shows its settings layout; unchecking hides it.
            smoothToggle.setOnCheckedChangeListener(((buttonView, isChecked) -> deltaLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE)));
            layoutToggle = view.findViewById(R.id.toggleButtonFrOverlaySetLayout);
            ConstraintLayout layoutLayout = view.findViewById(R.id.constraintLayoutFrOverlayLayout);

            layoutToggle.setOnCheckedChangeListener((buttonView, isChecked) -> layoutLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE));
            hintsToggle = view.findViewById(R.id.toggleButtonFrOverlaySetHints);
            hintsToggle = view.findViewById(R.id.toggleButtonFrOverlaySetHints);
            hintView = view.findViewById(R.id.textViewFrOverlayHint);
            hintsToggle.setOnCheckedChangeListener(((buttonView, isChecked) -> onHintToggled(buttonView, isChecked)));

            // 1. Reflection
            final TextView reflectionDeltaLText = view.findViewById(R.id.textViewFrOverlayReflectionDeltaLEtc);

            Spinner measurementsSpinner = view.findViewById(R.id.spinnerFrOverlayReflectionMeasurements);
            ArrayList<SpinnerItem<RoomModeSeries.ValidationResult>> reflectionItems = new ArrayList<>();

            boolean hasApplicable = false, hasNotApplicable = false;
            // Each measurement that validates as OK becomes an entry prefixed by its path
            // difference, e.g. indirect 3.40 m and direct 2.15 m give "1.25 m ".
            for (Measurement m : measurements) {
                RoomModeSeries.ValidationResult v = m.validate(activity);
                if (v.status == RoomModeSeries.ValidationResult.ValidationError.OK) {
                    String reflectionInfo = String.format(Locale.ENGLISH, "%.2f m ", v.indirect - v.direct);
                    reflectionItems.add(new SpinnerItem<>(reflectionInfo + m.getName(false) + "/" + m.getShortName(), 0, v));
                    hasApplicable = true;
                } else {
                    hasNotApplicable = true;
                }
            }
            // A trailing entry with null data explains any failures; with no measurements at all
            // the spinner stays empty.
            if (hasApplicable && hasNotApplicable) {
                reflectionItems.add(new SpinnerItem<>(AppUtils.pickStringByLanguage("some measurements not applicable", "Einige Messungen nicht anwendbar"), 0, null));
            }
            else if (hasNotApplicable) {
                reflectionItems.add(new SpinnerItem<>(AppUtils.pickStringByLanguage("measurements not applicable", "Messungen nicht anwendbar"), 0, null));
            }

            measurementsSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, reflectionItems));
            measurementsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Selecting the explanatory entry does nothing because its data is null.
                    SpinnerItem<RoomModeSeries.ValidationResult> selected = reflectionItems.get(position);
                    RoomModeSeries.ValidationResult v = selected.data;
                    if (v != null) {
                        // Sets the reflection seek bar's value directly from the chosen
                        // measurement before the free-field curve is rebuilt; frequencyControl
                        // exists by then because it is created later in onCreateView, before any
                        // selection can arrive.
                        frequencyControl.value = v.indirect - v.direct;
                        String reflectionSummary = String.format(Locale.ENGLISH, "indirect - direct = %.2f m - %.2f m =  %.2f m ", v.indirect, v.direct, frequencyControl.value);
                        final TextView reflectionDeltaLText = getView().findViewById(R.id.textViewFrOverlayReflectionDeltaLEtc);
                        // Milliseconds are metres times 1000 divided by
                        // SetupPreferenceActivity.speedOfSound; with 343 m/s, 1.25 m gives 3.6 ms.
                        reflectionDeltaLText.setText(reflectionSummary + String.format(Locale.ENGLISH, " (%.1f ms)", (frequencyControl.value * 1000.0 / SetupPreferenceActivity.speedOfSound)));
                        addFreeFieldCurve();
                        plot.redraw();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Colour and visibility follow the toggle's initial state here; later clicks are
            // handled by onReflectionClick.
            reflectionDeltaLText.setTextColor(reflectionToggle.isChecked() ? Color.BLACK : Color.GRAY);
            ConstraintLayout reflectionLayout = view.findViewById(R.id.constraintLayoutFrOverlayReflection);
            reflectionLayout.setVisibility(reflectionToggle.isChecked() ? View.VISIBLE : View.GONE);
            reflectionToggle.setOnClickListener(v -> onReflectionClick(reflectionDeltaLText, reflectionLayout, v));

            // One listener serves all five value seek bars and tells them apart by seek bar id.
            final SeekListener seekListener = new SeekListener();
            // The reflection length is shown in metres with two decimals and drives the same text
            // view the measurement spinner writes.
            frequencyControl = new ValueSeekBar(getActivity(), view, R.id.seekBarFrOverlayReflectionDeltaL, 0.200, 7, 1, 0.025, R.id.textViewFrOverlayReflectionDeltaLEtc, R.id.textViewFrOverlayHint, 100
                    , "%.2f m", 0, seekListener);

            // 2. Dynamics
            dbHeightSeekBar = new ValueSeekBar(getActivity(), view, R.id.seekBarFrOverlayDBHeight, 5.0, 30, 10, 1, 0
                    , 0, 50, "H: %.0f dB", 0, seekListener);
            // Together with the height bar this sets the plot's dB window, shown as "Top: -30 dB"
            // style text.
            dbTopSeekBar = new ValueSeekBar(getActivity(), view, R.id.seekBarFrOverlayDBTop, -60, 0, -30, 1, 0
                    , 0, 50, "Top: %.0f dB", 0, seekListener);

            domainSpinner = view.findViewById(R.id.spinnerFrOverlayPHTyp);

            dataAdapter = new ArrayAdapter<SpinnerItem<Object>>(activity, android.R.layout.simple_spinner_item, phItems);

            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            domainSpinner.setAdapter(dataAdapter);

            phaseSwitcher = view.findViewById(R.id.viewswitcherFrOverlayRotate);
            domainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (ignoreSelection) return;
                    phaseSetting.value = phItems.get((position)).label;

                    // None (-1) and group delay (2) show switcher child 1; raw (0) and unwrap (1)
                    // show child 0, e.g. choosing "unwrap" gives isRotate true.
                    boolean isRotate = !(-1 == phItems.get(position).value || 2 == phItems.get(position).value);
                    phaseSwitcher.setDisplayedChild(isRotate ? 0 : 1);
                    redrawPlot(false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // The range runs from the negative to the positive IrPlotFragment.defaultAvgMicroSec,
            // and changes trigger only a partial redraw.
            phSeekBar = new ValueSeekBar(getActivity(), view, R.id.seekBarFrOverlayPH, -IrPlotFragment.defaultAvgMicroSec, IrPlotFragment.defaultAvgMicroSec, 0, IrPlotFragment.defaultShift, R.id.textViewFrOverlayPH2, R.id.textViewFrOverlayHint, 1000
                    , "%.1f ms", R.string.fr_hint_seekBarFrOverlayPH, seekListener);

            final SeekBar phSeekBarItem = view.findViewById(R.id.seekBarFrOverlayPH);
            final TextView phSeekBarItem2 = view.findViewById(R.id.textViewFrOverlayPH2);


            for (int iCheckboxIds = 0; iCheckboxIds < checkboxIds.length; iCheckboxIds++) {
                // A copy is needed because the lambda may capture only an effectively final
                // variable, not the loop counter.
                int iEvent = iCheckboxIds;
                CheckBox item = view.findViewById(checkboxIds[iEvent]);
                item.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckChanged(iEvent, buttonView, isChecked));
            }

            // 4. Target
            reflectionControl = new ValueSeekBar(getActivity(), view, R.id.seekBarFrOverlayTargetCurve, (-SetupPreferenceActivity.getDbRangeForCalc(activity)) - 10, 0
                    , -20, 1, 0, 0, 100
                    , "%.0f dB", 0, seekListener);

            applyButton = (Button) view.findViewById(R.id.buttonFrOverlayLLLRRR);
            // Each overlay button hands its click to a separate handler in this fragment.
            applyButton.setOnClickListener(b -> onOrderingClicked(b));
            resetButton = (Button) view.findViewById(R.id.buttonFrOverlayV012);
            resetButton.setOnClickListener(v -> onSpacingClicked(v));

            view.findViewById(R.id.buttonFrOverlayResetToDefault).setOnClickListener(b -> onDefaultsClick(b));
            String article = "FR";
            final Button buttonExplain = view.findViewById(R.id.buttonFrOverlayExplain);
            // Links the explain button to the "FR" article through setMeasurementsLink.
            setMeasurementsLink(buttonExplain, activity, article);

            return view;
        }

        /**
         * Routes each ValueSeekBar change to the plot update that seek bar affects.
         */
        class SeekListener implements ValueSeekBar.ValueListener {
            @Override
            public void onValueChanged(final SeekBar seekBar, double value, String text, boolean fromUser) {
                int iSeekBar = seekBar.getId();

                // The reflection bar and both dB bars share one path: rewrite the reflection text,
                // rebuild the free-field curve and redraw.
                if ((iSeekBar == frequencyControl.seekBar.getId()) || (iSeekBar == dbHeightSeekBar.seekBar.getId()) || (iSeekBar == dbTopSeekBar.seekBar.getId())) {
                    TextView lengthText = getView().findViewById(R.id.textViewFrOverlayReflectionDeltaLEtc);
                    lengthText.setText(FrPlotFragment.this.getString(R.string.reflection) + " " + frequencyControl.formatValue() + String.format(Locale.ENGLISH, " (%.1f ms)"
                            , frequencyControl.value * 1000.0 / SetupPreferenceActivity.speedOfSound));
                    // Same order as the measurement spinner: rebuild the curve first, then redraw
                    // so the new data is shown.
                    addFreeFieldCurve();
                    plot.redraw();

                } else if (iSeekBar == phSeekBar.seekBar.getId()) {
                    // Only the overlay needs to be redrawn
                    redrawPlot(true);
                } else if (iSeekBar == reflectionControl.seekBar.getId()) {
                    // The target-curve bar only updates the target curve.
                    updateTargetCurve();
                }
            }
        }
    }
}
