/*
 * Keeps the persisted settings, spinner items and overlay fragments for the response screen's T 60
 * and impulse response plots. T60Fragment wires its widgets in onCreateView while the initializing
 * flag makes the spinner listeners return early. onResume then loads the measurements and settings
 * and schedules a deferred update. Each finished analysis reaches onUgmUpdate, which adds one T 60
 * series per measurement and, once all are analysed, an averaged series. The static settings and
 * the cached plot image are shared by every instance: onDoneClicked stores the image that
 * showOverlay and buildDetailsHtml read.
 */
package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.androidplot.ui.Formatter;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYSeriesRegistry;
import com.calvirio.hifiapps.analysis.ImpulseResponses;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.guihelper.ValueSeekBar;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Plot helpers and overlay fragments for ResponseActivity.
 */
@SuppressLint("SetTextI18n")
class FrequencyResponseHelper {

    /**
     * Tag passed to every Logger call in this helper.
     */
    private static final String logTag = "FrequencyResponseHelper";
    private static double minDb;
    private static double maxDb;
    private static double referenceLevel;

    /**
     * A persisted string setting with an English and a German label.
     */
    static class StringSetting {
        /**
         * Name under which this setting is stored in the shared settings table.
         */
        final String key;
        /**
         * Current value; buildDetailsHtml compares it with the literal "Hide Norm" to decide
         * whether norm rows appear.
         */
        String value;
        final String englishLabel, germanLabel;
        final String defaultValue;

        StringSetting(String aKey, String anEnglishLabel, String aGermanLabel,
                      String aDefaultValue, String aValue) {
            key = aKey;
            englishLabel = anEnglishLabel;
            germanLabel = aGermanLabel;
            defaultValue = aDefaultValue;
            value = aValue;
        }

        /**
         * The label is picked by the app language through AppUtils.pickStringByLanguage, so a
         * setting always carries both translations.
         */
        String getLabel() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }
    }

    /**
     * A persisted integer setting with range, default and an English and a German label.
     */
    static class IntSetting {
        final String key;
        /**
         * Current value, changed by spinners and by loadValue. For the start and end dB settings
         * it holds Measurement.Flags bits combined with a dB number, not a plain dB value.
         */
        int value;
        final String englishLabel, germanLabel;
        final int defaultValue;
        /**
         * Bounds passed to parseIntInRange. The dB settings use Integer.MIN_VALUE and MAX_VALUE so
         * that any flag-encoded integer is accepted.
         */
        final int minValue;
        final int maxValue;

        IntSetting(String aKey, String anEnglishLabel, String aGermanLabel,
                   int aMinValue, int aMaxValue, int aDefaultValue, int aValue) {
            key = aKey;
            englishLabel = anEnglishLabel;
            germanLabel = aGermanLabel;
            minValue = aMinValue;
            maxValue = aMaxValue;
            defaultValue = aDefaultValue;
            value = aValue;
        }
        
        /**
         * Looks up the stored text under the setting's key and overwrites value with the result of
         * AppUtils.parseIntInRange. Parsing, range checking and the fallback to defaultValue,
         * including for a key with no entry, are left to that method.
         */
        public static void loadValue(Hashtable<String, String> settings, IntSetting key) {
            String textValue = settings.get(key.key);
            key.value = AppUtils.parseIntInRange(textValue, key.defaultValue, key.minValue, key.maxValue);
        }

        String getLabel() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }

    }

    // A labelled value for a Spinner.
    public static class SpinnerItem<T> {
        /**
         * Text shown in the spinner; an ArrayAdapter displays each item through toString.
         */
        String label;
        /**
         * Integer written to a setting when the item is chosen, and matched by
         * selectSpinnerByValue when the spinner is restored.
         */
        int value;
        /**
         * Optional payload; only the three-argument constructor sets it.
         */
        T data;

        SpinnerItem(String aLabel, int aValue) {
            label = aLabel;
            value = aValue;
        }

        SpinnerItem(String aLabel, int aValue, T someData) {
            label = aLabel;
            value = aValue;
            data = someData;
        }

        /**
         * Returning the label makes an ArrayAdapter show the label rather than the object's
         * default string.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Overlay fragment with the T 60 plot and its settings.
     */
    public static class T60Fragment extends androidx.fragment.app.d_2 implements Measurement.MeasurementListener {

        /**
         * Norm shown over the plot; its value "Hide Norm" hides the norm rows in buildDetailsHtml.
         */
        static final StringSetting normOption = new StringSetting("t60PlotNorm", "Overlaid Norm", "Eingeblendete Norm",
                "Hide Norm", "Hide Norm");
        /**
         * Points per octave, range 1 to 3 with default 3. The "1/3 Oct Intervals" spinner item
         * uses this default as its value and the "1 Oct Intervals" item uses 1.
         */
        static final IntSetting perOctOption = new IntSetting("t60PlotPerOctPoints", "Points per Oct", "Punkte pro Oktave",
                1, 3, 3, 3);
        /**
         * Room size for the norm curves, range 3 to 500 with default 30. It is reported in the
         * details only for two specific norm values.
         */
        static final IntSetting normRoomParam = new IntSetting("t60PlotNormParamRoomM3", "Norm values for Room [m3]",
                "Norm Werte für Raumgröße [m3]", 3, 500, 30, 30);
        /**
         * Start of the decay range used for T 60. Its default is the first range preset, which
         * also heads the start spinner's list.
         */
        static final IntSetting startDbOption = new IntSetting("t60PlotStartDb", "Start dB", "Start dB",
                Integer.MIN_VALUE, Integer.MAX_VALUE, Measurement.Flags.RANGE_PRESET_1, Measurement.Flags.RANGE_PRESET_1);
        /**
         * End of the decay range, default offset 30, which is the third item in the end spinner's
         * list.
         */
        static final IntSetting endDbOption = new IntSetting("t60PlotEndDb", "End dB", "Ende dB",
                Integer.MIN_VALUE, Integer.MAX_VALUE, Measurement.Flags.OFFSET_FLAG | (30), Measurement.Flags.OFFSET_FLAG | (30));

        XYPlot plot;


        TextView hintText;
        AppUtils.Action callback;
        ValueSeekBar measureHelper;
        ToggleButton avgButton, hintToggle;
        Button normButton;
        Spinner intervalSpinner;
        /**
         * Items backing intervalSpinner; a list position maps directly to an item here.
         */
        ArrayList<SpinnerItem<Object>> intervalItems = new ArrayList<>();
        Spinner overlaySpinner, endDbSpinner;
        ArrayList<SpinnerItem<Object>> overlayItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> endDbItems = new ArrayList<>();
        /**
         * Measurements of the activity, fetched in onResume. onUgmUpdate waits until every one of
         * them is analysed before it averages, and divides by their count.
         */
        private Vector<Measurement> measurements;

        /**
         * True from the start of onCreateView; while set, both spinner listeners ignore
         * selections, so filling the adapters cannot overwrite the loaded settings.
         */
        private boolean initializing;

        // null means not available yet.
        static String cachedImage;
        /**
         * When checked, the averaged series gets four points per frequency instead of one, drawing
         * a deviation bar.
         */
        ToggleButton errorBarsButton;

        /**
         * Context for adapters, toasts, logging, feature checks and computeT60.
         */
        ResponseActivity activity;

        /**
         * When the room size changes, the norm series is rebuilt and the plot redrawn. Only a
         * change made by touch also runs the full redrawPlot.
         */
        class RoomSeekBarListener implements ValueSeekBar.ValueListener {
            @Override
            public void onValueChanged(SeekBar seekBar, double value, String displayText, boolean userTouch) {
                addNormSeries();
                plot.redraw();
                if (userTouch) {
                    redrawPlot();
                }
            }
        }

        /**
         * Copies the stored points-per-octave, start dB and end dB values into the static settings
         * and selects the matching spinner items. If the shared settings table is null, nothing
         * changes.
         */
        private void refreshSpinners() {
            Hashtable<String, String> settings = ApplicationHifiApps.sharedLogic.settings;
            if (settings != null) {
                IntSetting.loadValue(settings, perOctOption);
                selectSpinnerByValue(intervalSpinner, perOctOption.value);

                settings = ApplicationHifiApps.sharedLogic.settings;
                IntSetting.loadValue(settings, startDbOption);
                settings = ApplicationHifiApps.sharedLogic.settings;
                IntSetting.loadValue(settings, endDbOption);
                selectSpinnerByValue(overlaySpinner, startDbOption.value);
                selectSpinnerByValue(endDbSpinner, endDbOption.value);
            }
        }

        /**
         * Builds an HTML table from the static settings, so it needs no fragment instance. Without
         * a cached image it holds a single "no graphics" row. Otherwise it has rows for points per
         * octave and the start and end dB, then the norm and room size when they apply. The dB
         * values are appended as raw integers, including their flag bits.
         */
        public static StringBuilder buildDetailsHtml() {
            StringBuilder result = new StringBuilder();
            result.append("<table class=\"table\">");
            result.append("<thead>\n");
            result.append("<tr>");
            result.append("<th colspan=2>T 60 Details");
            result.append("</th>");
            result.append("</tr>\n");
            result.append("</thead>");
            result.append("<tbody>\n");
            // An empty cached image is treated the same as a missing one.
            if (cachedImage == null || cachedImage.length() == 0) {
                result.append("<tr>");
                result.append("<td colspan=2>"+AppUtils.pickStringByLanguage("No graphics", "Keine Graphik")+"</td>");
                result.append("</tr>\n");
            } else {
                result.append("<tr>");
                result.append("<td>").append(perOctOption.getLabel()).append("</td>");
                result.append("<td>").append(perOctOption.value).append("</td>");
                result.append("</tr>\n");
    
                result.append("<tr>");
                result.append("<td>").append(startDbOption.getLabel()).append("</td>");
                result.append("<td>").append(startDbOption.value).append("</td>");
                result.append("</tr>\n");
    
                result.append("<tr>");
                result.append("<td>").append(endDbOption.getLabel()).append("</td>");
                result.append("<td>").append(endDbOption.value).append("</td>");
                result.append("</tr>\n");
    
                if (!"Hide Norm".equals(normOption.value)) {
                    result.append("<tr>");
                    result.append("<td>").append(normOption.getLabel()).append("</td>");
                    result.append("<td>").append(normOption.value).append("</td>");
                    result.append("</tr>\n");
    
                    // The room size row appears only for these two exact norm strings; any other
                    // norm shows just its name.
                    if ("DIN 18401".equals(normOption.value) || "EBU Tech 3276 \u2013 2 nd edition".equals(normOption.value)) {
                        result.append("<tr>");
                        result.append("<td>").append(normRoomParam.getLabel()).append("</td>");
                        result.append("<td>").append(normRoomParam.value).append("</td>");
                        result.append("</tr>\n");
                    }
                }
            }
            result.append("</tbody>\n");
            result.append("</table>\n");

            return result;
        }

        // Shows the T 60 overlay unless an image is cached; returns the cached image.
        public String showOverlay(ResponseActivity activity, AppUtils.Action onClosed) {
            if (cachedImage == null) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                T60Fragment dialog = newInstance(activity, onClosed);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.add(android.R.id.content, dialog).
                        addToBackStack(null).commit();
            }
            return cachedImage;
        }

        // Toggles the Norm UI
        private void onNormToggled(View container, ToggleButton toggle, View finegrain) {
            container.findViewById(R.id.constraintLayoutT60OverlayNorm).setVisibility(toggle.isChecked() ? View.VISIBLE : View.GONE);
            hintText.setText(R.string.t60_hint_toggleButtonT60OverlayNorm);
        }

        // Toggles averaging, using UI and plot data.
        private void onAvgToggled(View container, View finegrain) {
            container.findViewById(R.id.constraintLayoutT60OverlayAvg).setVisibility(avgButton.isChecked() ? View.VISIBLE : View.GONE);
            hintText.setText(R.string.t60_hint_toggleButtonT60OverlayAvg);
            redrawPlot();
        }

        private void onDoneClicked(View container) {
            // Logs the Done click as the last UI action before the image is captured.
            Logger.logEvent(this.getActivity(), true, logTag, Logger.ActionType.last_UI_action, ".buttonDoneWF.onClick");
            // The image is stored before dismiss() and before the callback, so the callback and later
            // showOverlay calls see the new image.
            cachedImage = plot.getAsImgBASE64(activity);
            dismiss();
            if (callback != null) {
                callback.perform();
            }
        }

        // Hides the settings overlay
        private void onCloseClicked(View container, View finegrain) {
            container.findViewById(R.id.linearLayoutOverlayT60).setVisibility(View.GONE);
            PlotSettings.saveSettings(activity, null, "buttonT60OverlayClose");
        }

        // Restores the default settings
        private void onResetDefaultsClicked(View container) {
            storeDefaults(ApplicationHifiApps.sharedLogic.settings, true);
            refreshSpinners();
        }

        // Toggles the Layout UI
        private void onLayoutToggled(View container, ToggleButton toggle, View finegrain) {
            container.findViewById(R.id.constraintLayoutT60OverlayLayout).setVisibility(toggle.isChecked() ? View.VISIBLE : View.GONE);
            hintText.setText(R.string.t60_hint_toggleButtonT60OverlaySetLayout);
        }


        // Lifecycle


        @Override
        public void onResume() {
            super.onResume();
            try {
                // Measurements must be fetched before redrawPlot, because the averaging in
                // onUgmUpdate iterates over them. Any exception in this block is logged and not
                // rethrown.
                measurements = activity.getMeasurements();
                refreshSpinners();
                redrawPlot();

                // Run the deferred update on the main thread after 100 ms.
                Handler mainThread = new Handler(Looper.getMainLooper());
                mainThread.postDelayed(this::deferredUpdate, 100);
            } catch (Exception e) {
                Logger.logException(activity, logTag, "47375 ", e);
            }
        }

        /**
         * On UGM_ERROR the analysis error message is shown as a long toast. Only UGM_FINISHED
         * leads to a plot update; every other state does nothing.
         */
        @Override
        public void onUgmUpdate(Measurement.CurveResult analysis, Measurement.MeasurementListener.ProgressState progress) {
            if (progress == Measurement.MeasurementListener.ProgressState.UGM_ERROR) {
                AppUtils.showToastLong(analysis.errorMessage, activity);
            } else if (progress != Measurement.MeasurementListener.ProgressState.UGM_PROGRESS
                    && progress == Measurement.MeasurementListener.ProgressState.UGM_FINISHED) {
                // Update plot.

                // Only the average is kept when averaging without individual measurements.
                boolean excludeOthers = avgButton.isChecked() && !hintToggle.isChecked();

                // The series has one point per filter bank: x is the band frequency and y is its T
                // 60.
                int filtersBankAmount = analysis.filterBanks.size();
                FixedSizeEditableXYSeries hifiTrace = new FixedSizeEditableXYSeries(
                        analysis.measurement.title, filtersBankAmount);
                // The tag lets the averaging step below find these measurement series in the
                // registry and later remove them.
                hifiTrace.setTag("T60_MEASUREMENT_TAG");

                // Tracks the largest T 60 in this series, starting at 0, for the axis check below.
                double SERIES_MAX = 0;
                for (int bankAt = 0; bankAt < analysis.filterBanks.size(); bankAt++) {
                    final ImpulseResponses.FilterBank bank = analysis.filterBanks.get(bankAt);
                    // bank.type caches a T 60 result together with the start and end dB it was
                    // computed for. It is recomputed when missing or when either setting differs.
                    // For example, after the end spinner changes from offset 30 to offset 35,
                    // every bank is recomputed once.
                    if (bank.type == null || startDbOption.value != bank.type.startDb ||
                            endDbOption.value != bank.type.endDb) {
                        // Recompute as the start or end dB setting has changed.
                        String description = bank.frequency + " Hz " + analysis.measurement.describe(false) + " " +
                                analysis.measurement.label;
                        Measurement.CurveData backward = bank.getResponse(activity, 128);
                        Measurement.CurveData forward = bank.getResponse(activity, 16);
                        // The start and end values are passed on still flag-encoded. The
                        // description text labels the computation with the band frequency and the
                        // measurement.
                        bank.type = Measurement.computeT60(activity, forward, backward, startDbOption.value,
                                endDbOption.value, analysis.referenceLevel, description);
                    }

                    hifiTrace.setX(bank.frequency, bankAt);
                    hifiTrace.setY(bank.type.t60, bankAt);
                    SERIES_MAX = Math.max(SERIES_MAX, bank.type.t60);
                }

                // Capping at Measurement.Flags.MAX_VALUE keeps an extreme T 60 from stretching the
                // axis without limit.
                SERIES_MAX = Math.min(SERIES_MAX, Measurement.Flags.MAX_VALUE);
                final int color = Color.parseColor(analysis.measurement.colorHex);
                Formatter<XYPlot> xyplotLineAndPointFormatter = new LineAndPointFormatter(color, null, null, null);
                xyplotLineAndPointFormatter.setLegendIconEnabled(false);
                plot.addSeries(hifiTrace, xyplotLineAndPointFormatter);
                // The y axis only ever grows here, up to the next multiple of 100 above the
                // maximum. For a maximum of 237.4, 237 / 100 = 2, giving 300; a maximum of exactly
                // 300 gives 400.
                if (SERIES_MAX > plot.getOuterLimits().getMaxY().doubleValue()) {
                    int newMax = 100 * (1 + (((int) SERIES_MAX) / 100));
                    plot.setRangeBoundaries(0, newMax, BoundaryMode.FIXED);
                    plot.getOuterLimits().setMaxY(newMax);
                }

                // Show the average once every measurement has been analysed.
                boolean enoughFinishedSeries = true;
                try {
                    for (Measurement measurement : measurements) {
                        enoughFinishedSeries &= measurement.analysis != null && measurement.analysis.filterBanks.size() != 0;
                    }

                    // Collects every series currently on the plot that carries the measurement
                    // tag.
                    final List<XYSeries> seriesList = ((XYSeriesRegistry) plot.getRegistry()).getSeriesList("T60_MEASUREMENT_TAG");
                    // Averages only when all measurements are analysed, averaging is on, and there
                    // are at least as many tagged series as measurements. Every tagged series must
                    // hold at least filtersBankAmount points, or getY throws and the catch below
                    // logs the error.
                    if (enoughFinishedSeries && avgButton.isChecked()
                            && seriesList.size() > 0 && seriesList.size() >= measurements.size()) {

                        boolean addBars = errorBarsButton.isChecked();
                        // With error bars, each frequency gets four points at the same x: mean,
                        // mean + dev/2, mean - dev/2, then the mean again. The line therefore
                        // draws a vertical bar and carries on from the mean. For a mean of 0.8 and
                        // a deviation of 0.2, the points are 0.8, 0.9, 0.7, 0.8.
                        int samplesPerBar = addBars ? 4 : 1;
                        FixedSizeEditableXYSeries totals = new FixedSizeEditableXYSeries(analysis.measurement.title,
                                filtersBankAmount * samplesPerBar);
                        // i runs from 1, so i - 1 is the point index in each series and
                        // samplesPerBar * (i - 1) is the first slot for that frequency in totals.
                        for (int i = 1; i <= filtersBankAmount; i++) {
                            // Compute a sum.
                            double xSum = 0;
                            double ySum = 0;
                            for (XYSeries s : seriesList) {
                                ySum += s.getY(i - 1).doubleValue();
                                // xSum is assigned, not added, so it ends as the x of the last
                                // series and serves as the shared frequency of this point.
                                xSum = s.getX(i - 1).doubleValue();
                            }
                            // compute square(average - measurement)
                            double fAveraged = ySum / measurements.size();
                            double fAbsSquareDiff = 0;
                            for (XYSeries s : seriesList) {
                                fAbsSquareDiff += AppUtils.square(fAveraged - s.getY(i - 1).doubleValue());
                            }
                            double fAbdDeviation = Math.sqrt(fAbsSquareDiff / measurements.size());

                            // Render a stack of equal x values
                            for (int subAt = 0; subAt < samplesPerBar; subAt++) {
                                totals.setX(xSum, samplesPerBar * (i - 1) + subAt);
                            }

                            totals.setY(fAveraged, samplesPerBar * (i - 1));
                            if (addBars) {
                                totals.setY(fAveraged + fAbdDeviation / 2, 1 + samplesPerBar * (i - 1));
                                totals.setY(fAveraged - fAbdDeviation / 2, 2 + samplesPerBar * (i - 1));
                                totals.setY(fAveraged, 3 + samplesPerBar * (i - 1));
                            }
                        }

                        // The averaged series is drawn in dark grey, apart from the measurement
                        // colours, and gets no tag here.
                        Formatter<XYPlot> totalsFormatter = new LineAndPointFormatter(Color.DKGRAY, null, null, null);
                        totalsFormatter.setLegendIconEnabled(false);
                        plot.addSeries(totals, totalsFormatter);

                        // Remove the individual measurements.
                        if (excludeOthers) {
                            // Runs after totals has been added, so only the series carrying the
                            // measurement tag are removed and the average is left on the plot.
                            plot.removeAllSeries("T60_MEASUREMENT_TAG");
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(activity, logTag, "47654 ", e);
                }
                // The plot is redrawn for every finished analysis, even when the averaging step
                // threw.
                plot.redraw();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {
            // Views are wired here, but settings are not loaded into the spinners; onResume does
            // that through refreshSpinners.
            View view = inflater.inflate(R.layout.fragment_response_t60, container, false);

            // An activity already set is kept; otherwise it is taken from getActivity().
            activity = (ResponseActivity) (null == activity ? this.getActivity() : activity);

            initializing = true;
            plot = view.findViewById(R.id.XYPlotT60);
            hintText = view.findViewById(R.id.textViewT60OverlayHint);

            // Whether the multiple-measurement feature is enabled decides if the demo mode panel
            // is hidden or shown.
            boolean allowOverlay = ApplicationHifiApps.sharedLogic.listeningConfig.isFeatureEnabled(activity, true,
                    SetupPreferenceActivity.BuildConfiguration.Product.ra_meter, "ra_meter.multiple_m");
            view.findViewById(R.id.linearLayoutT60OverlayDemoModus).setVisibility(
                    allowOverlay ? View.GONE : View.VISIBLE);
            Button buttonOverlayShop = view.findViewById(R.id.buttonT60OverlayShop);
            setBillingButton(activity, buttonOverlayShop);

            // The item lists are fields that outlive the view, so they are cleared first to avoid
            // duplicate entries if the view is created again.
            intervalItems.clear();
            intervalItems.add(new SpinnerItem<>("1/3 Oct Intervals", perOctOption.defaultValue));
            intervalItems.add(new SpinnerItem<>("1 Oct Intervals", 1));
            ArrayAdapter adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item,
                    intervalItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            intervalSpinner = view.findViewById(R.id.spinnerT60OverlayT60Interval);
            intervalSpinner.setAdapter(adapter);
            intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (initializing) {
                        return;
                    }
                    // Math.max guards against a negative position such as
                    // AdapterView.INVALID_POSITION, falling back to the first item.
                    perOctOption.value = intervalItems.get(Math.max(position, 0)).value;
                    redrawPlot();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            final ViewSwitcher normViewSwitcher = view.findViewById(R.id.viewswitcherT60OverlayNormDetails);
            setSlideAnimations(normViewSwitcher);

            final TextView textViewNormDescription = view.findViewById(R.id.textViewT60OverlayNormDescription);
            ToggleButton normFeature = view.findViewById(R.id.toggleButtonT60OverlayNorm);
            normFeature.setOnClickListener(v -> onNormToggled(view, normFeature, v));

            // Also stores the toggle in avgButton, because onUgmUpdate reads its state later.
            ToggleButton avgFeature = avgButton = view.findViewById(R.id.toggleButtonT60OverlayAvg);
            avgFeature.setOnClickListener(v -> onAvgToggled(view, v));

            ToggleButton layoutFeature = view.findViewById(R.id.toggleButtonT60OverlaySetLayout);
            layoutFeature.setOnClickListener(v -> onLayoutToggled(view, layoutFeature, v));

            ToggleButton helpFeature = view.findViewById(R.id.toggleButtonT60OverlaySetHints);
            helpFeature.setOnClickListener(v -> onHintsToggled(view, helpFeature, v));

            // room size picker
            measureHelper = new ValueSeekBar(activity, view, R.id.seekBarT60OverlayNormRoomM3,
                    2.0, 200.0, 30.0, 1.0, R.id.textViewT60OverlayNormRoomM3,
                    0, 100, "%.0f m3", 0,
                    new RoomSeekBarListener());

            normButton = view.findViewById(R.id.buttonT60OverlayNorm);
            // The norm button fills the description text and flips the view switcher set up with
            // slide animations above.
            normButton.setOnClickListener(v -> onNormDetailsClicked(normViewSwitcher, textViewNormDescription, v));

            // Explain menu
            view.findViewById(R.id.buttonT60OverlayExplainRule).setOnClickListener(v -> onExplainRuleClicked(v));

            // One listener serves both dB spinners and uses the view id to tell them apart. Each
            // accepted change updates the static setting and rebuilds the plot.
            AdapterView.OnItemSelectedListener preBoostListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (initializing) {
                        return;
                    }
                    if (adapterView.getId() == R.id.spinnerT60OverlayT60StartDB) {
                        startDbOption.value = overlayItems.get(Math.max(i, 0)).value;
                        // The end spinner is hidden whenever the start value has any
                        // RANGE_PRESET_MASK bit, and shown for the offset values.
                        endDbSpinner.setVisibility((startDbOption.value & Measurement.Flags.RANGE_PRESET_MASK) != 0? View.GONE : View.VISIBLE);
                    } else if (adapterView.getId() == R.id.spinnerT60OverlayT60EndDB) {
                        endDbOption.value = endDbItems.get(Math.max(i, 0)).value;
                    }
                    redrawPlot();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            };
            overlaySpinner = view.findViewById(R.id.spinnerT60OverlayT60StartDB);
            overlayItems.clear();
            // Positions in this list are what the listener indexes: five presets first, then
            // offsets 5, 10 and 15 with OFFSET_FLAG, then the same three with WIDE_OFFSET_FLAG.
            // Labels come from PlotSettings.describeFlags.
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.RANGE_PRESET_1), Measurement.Flags.RANGE_PRESET_1));
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.RANGE_PRESET_2), Measurement.Flags.RANGE_PRESET_2));
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.RANGE_PRESET_3), Measurement.Flags.RANGE_PRESET_3));
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.RANGE_PRESET_4), Measurement.Flags.RANGE_PRESET_4));
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.RANGE_PRESET_5), Measurement.Flags.RANGE_PRESET_5));
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.OFFSET_FLAG|(5)),Measurement.Flags.OFFSET_FLAG|(5)));
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.OFFSET_FLAG|(10)),Measurement.Flags.OFFSET_FLAG|(10)));
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.OFFSET_FLAG|(15)),Measurement.Flags.OFFSET_FLAG|(15)));
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.WIDE_OFFSET_FLAG|(5)),Measurement.Flags.WIDE_OFFSET_FLAG|(5)));
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.WIDE_OFFSET_FLAG|(10)),Measurement.Flags.WIDE_OFFSET_FLAG|(10)));
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.WIDE_OFFSET_FLAG|(15)),Measurement.Flags.WIDE_OFFSET_FLAG|(15)));
            adapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item, overlayItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            overlaySpinner.setAdapter(adapter);
            overlaySpinner.setOnItemSelectedListener(preBoostListener);

            endDbSpinner = view.findViewById(R.id.spinnerT60OverlayT60EndDB);
            endDbItems.clear();
            // End choices are prefixed with "..." to read as the end of the range chosen on the
            // start spinner. They are offsets 20 to 35 with OFFSET_FLAG, then 30, 40 and 50 with
            // WIDE_OFFSET_FLAG.
            endDbItems.add(new SpinnerItem<>("..."+PlotSettings.describeFlags(Measurement.Flags.OFFSET_FLAG|(20)),Measurement.Flags.OFFSET_FLAG|(20)));
            endDbItems.add(new SpinnerItem<>("..."+PlotSettings.describeFlags(Measurement.Flags.OFFSET_FLAG|(25)),Measurement.Flags.OFFSET_FLAG|(25)));
            endDbItems.add(new SpinnerItem<>("..."+PlotSettings.describeFlags(Measurement.Flags.OFFSET_FLAG|(30)),Measurement.Flags.OFFSET_FLAG|(30)));
            endDbItems.add(new SpinnerItem<>("..."+PlotSettings.describeFlags(Measurement.Flags.OFFSET_FLAG|(35)),Measurement.Flags.OFFSET_FLAG|(35)));
            endDbItems.add(new SpinnerItem<>("..."+PlotSettings.describeFlags(Measurement.Flags.WIDE_OFFSET_FLAG|(30)),Measurement.Flags.WIDE_OFFSET_FLAG|(30)));
            endDbItems.add(new SpinnerItem<>("..."+PlotSettings.describeFlags(Measurement.Flags.WIDE_OFFSET_FLAG|(40)),Measurement.Flags.WIDE_OFFSET_FLAG|(40)));
            endDbItems.add(new SpinnerItem<>("..."+PlotSettings.describeFlags(Measurement.Flags.WIDE_OFFSET_FLAG|(50)),Measurement.Flags.WIDE_OFFSET_FLAG|(50)));
            adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, endDbItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            endDbSpinner.setAdapter(adapter);
            endDbSpinner.setOnItemSelectedListener(preBoostListener);

            // The state of this toggle decides in onUgmUpdate whether individual measurements stay
            // on the plot beside the average.
            hintToggle = view.findViewById(R.id.toggleButtonT60OAvgIndividualM);
            hintToggle.setOnClickListener(v -> onIndividualToggled(v));
            errorBarsButton = view.findViewById(R.id.toggleButtonT60OAvgErrorBars);
            errorBarsButton.setOnClickListener(v -> onErrorBarsToggled(v));

            // Set shows the settings panel that onCloseClicked hides again.
            view.findViewById(R.id.buttonT60Set).setOnClickListener((View v) -> view.findViewById(R.id.linearLayoutOverlayT60).setVisibility(View.VISIBLE));
            view.findViewById(R.id.buttonT60Reset).setOnClickListener((View v) -> onResetClick(v));
            view.findViewById(R.id.buttonDoneT60).setOnClickListener((View v) -> onDoneClicked(v));

            setMeasurementsLink(view.findViewById(R.id.buttonT60OverlayExplain), activity, "T60");
            // Close receives the root view so it can find the panel, not the button that was
            // clicked.
            view.findViewById(R.id.buttonT60OverlayClose).setOnClickListener((View finegrain) -> onCloseClicked(view, finegrain));
            view.findViewById(R.id.buttonT60OverlayResetToDefault).setOnClickListener((View finegrain) -> onResetDefaultsClicked(finegrain));
            return view;
        }
    }

    /**
     * Overlay fragment for the impulse response plot.
     */
    public static class IrPlotFragment extends androidx.fragment.app.d_2
            implements Measurement.MeasurementListener {

        enum FftMode {
            NORMAL,
            SET_FFT_FOR_WF,
            SET_FFT_FOR_SP
        }
        /**
         * Static, so the selected mode is shared by every instance of this fragment.
         */
        private static FftMode mode;
        /**
         * Kept separate from the T 60 image, so each overlay keeps its own cached plot.
         */
        static String cachedImage;
        static final StringSetting sortingSetting = new StringSetting("irPlotLrlrOrdering",
                "Sorting", "Sortierung", "L R L R...", "L R L R...");
        /**
         * Curve offset setting with range 0 to 2 and default 1.
         */
        static final IntSetting vSpacingSetting = new IntSetting("irPlotVSpacing",
                "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 1, 1);
    }
}
