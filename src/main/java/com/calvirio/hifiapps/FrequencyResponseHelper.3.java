/*
 * Holds the setting holders and the two plot fragments used by the response screens. StringSetting
 * and IntSetting pair a storage key with English and German labels, a default and a mutable
 * current value. The spectrogram settings fragment keeps these as static fields, so every instance
 * and the static helpers read the same values. On resume it copies values from the shared settings
 * table into the widgets, sets up the plot axes, and starts a wavelet or FFT analysis on a
 * background thread that reports back through the progress listener. Done stores the plot as a
 * Base64 image in a static field, which showSettingsAndGetImage and buildSettingsHtml read later.
 */
package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.androidplot.ui.SizeMetric;
import com.androidplot.ui.SizeMode;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.PanZoom;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYPlot;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.guihelper.ValueSeekBar;
import com.calvirio.hifiapps.guihelper.heatmap.HeatmapFormatter;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.wavelet.WaveletAnalyzer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * Setting holders and plot fragments used by the response screens.
 */
@SuppressLint("SetTextI18n")
class FrequencyResponseHelper {

    /**
     * Tag passed to Logger for every action and error logged in this file.
     */
    private static final String logTag = "FrequencyResponseHelper";
    private static double minDb;
    private static double maxDb;

    /**
     * Stored text setting entry (key, labels, default value and current value).
     */
    static class StringSetting{
        /**
         * Key under which the value is stored in the shared settings Hashtable; putSettings and
         * loadSettingsToUi both look values up by it.
         */
        final String key;
        final String englishLabel;
        final String germanLabel;
        final String defaultValue;
        /**
         * Only mutable field; it holds whatever was last loaded or chosen in the UI, and
         * defaultValue is what putSettings writes when asked for defaults.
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
         * AppUtils.pickStringByLanguage picks one of the two labels by language; the same pattern
         * is used for table rows and plot labels.
         */
        String getLabel() {return AppUtils.pickStringByLanguage(englishLabel, germanLabel);}
    }

    /**
     * Integer setting entry (key, labels, range, default value and current value).
     */
    static class IntSetting{
        final String key;
        final String englishLabel;
        final String germanLabel;
        /**
         * minValue and maxValue bound the value accepted from storage; they are passed to
         * AppUtils.parseIntInRange by loadValue.
         */
        final int minValue;
        final int maxValue;
        final int defaultValue;
        /**
         * Current value, read directly by the plot setup, summary text, analysis tasks and HTML
         * export.
         */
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

        /**
         * Static so that it can be called for any setting against any settings table; it replaces
         * setting.value in place and returns nothing.
         */
        public static void loadValue(Hashtable<String,String> settings, IntSetting setting){
            // The stored string (null when the key is absent from the Hashtable) goes to
            // AppUtils.parseIntInRange together with the setting's own default, minimum and
            // maximum.
            setting.value = AppUtils.parseIntInRange(settings.get (setting.key), setting.defaultValue, setting.minValue, setting.maxValue);
        }

        String getLabel() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }
    }

    /**
     * Key/value pair (label + value) used as an entry in spinners.
     */
    public static class SpinnerItem<T>{
        /**
         * Text shown in the spinner; toString returns it, which is what an ArrayAdapter displays
         * for each entry.
         */
        String label;
        /**
         * Integer identifier of the entry, such as a series number or a dB value, read back from
         * the selected item.
         */
        int value;
        @Override
        public String toString() {
            return label;
        }

        SpinnerItem(String label, int value){
            this.label = label;
            this.value = value;
        }
        /**
         * Optional payload; it stays null when the two-argument constructor is used.
         */
        T data;
        SpinnerItem(String label, int value, T data){
            this.label = label;
            this.value = value;
            this.data = data;
        }
    }

    /**
     * Fragment showing an XY plot of the measurements.
     */
    public static class HeatmapPlotFragment extends androidx.fragment.app.d_2 {
        /**
         * Static, so the chosen mode is shared by all instances of this fragment: 0 draws bubbles,
         * 1 draws a heatmap, any other value only shows a toast.
         */
        static int plotMode = 0;
        XYPlot plot;
        int minX;
        ResponseActivity activity;
        ValueSeekBar frequencyControl;
        TextView hintText;
        int[] colors;
        /**
         * Bubble size floor in pixels.
         */
        final float bubbleMinPx = 0.1f;

        /**
         * Helper that groups measurements by channel and speaker configuration for plotting.
         */
        class SeriesGrouper{
            /**
             * LinkedHashMap keeps channels in the order they first appear in the input, so spinner
             * entries follow measurement order.
             */
            LinkedHashMap<Character,Vector<Measurement>> vectorsByKey = new LinkedHashMap<>();
            /**
             * Spinner entries built from the grouping; each carries the measurements it stands for
             * as data.
             */
            ArrayList<SpinnerItem<Vector<Measurement>>> groups = new ArrayList<>();

            /**
             * Groups first by channel, then within each channel by speaker configuration. It uses
             * the outer fragment's activity, so that field must be set before a grouper is
             * created.
             */
            SeriesGrouper(Vector<Measurement> vector){
                for (Measurement measurement : vector) {
                    // Measurements with the same channel character end up in one vector, created
                    // on first sight of that channel.
                    Vector<Measurement> measurements = vectorsByKey.get(measurement.channel);
                    if (measurements == null) {
                        measurements = new Vector<>();
                        vectorsByKey.put(measurement.channel, measurements);
                    }
                    measurements.add(measurement);
                }
                // Series numbers are handed out in the order entries are added, starting at 0, so
                // an entry's value equals its position in groups.
                int serie = 0;
                // The overall average entry is added only when there are at least two channels;
                // with a single channel the list starts with that channel.
                if (vectorsByKey.size() > 1){
                    groups.add(new SpinnerItem<>("All (Avg.)", serie++, vector));
                }
                // Example: channels L (two speaker configs A, B) and R (one config) give All
                // (Avg.)=0, L (Avg.)=1, L+digits of A=2, L+digits of B=3, R=4.
                for (Character key : vectorsByKey.keySet()) {
                    Vector<Measurement> sameKeyMeasurements = vectorsByKey.get(key);
                    // Room.groupBySpeakerConfig splits one channel's measurements into labelled
                    // sub-groups.
                    LinkedHashMap<String, Vector<Measurement>> speakerConfigs = Room.groupBySpeakerConfig(activity, sameKeyMeasurements);
                    // Only a channel with more than one configuration gets an average entry plus
                    // one entry per configuration; otherwise it gets a single entry named after
                    // the channel.
                    if (speakerConfigs.size() > 1) {
                        groups.add(new SpinnerItem<>(key + " (Avg.)", serie ++, sameKeyMeasurements));
                        for (String spkConfigurationLabel : speakerConfigs.keySet()) {
                            Vector<Measurement> oneConfigMeasurements = speakerConfigs.get(spkConfigurationLabel);
                            // The label is built from the digits AppUtils.extractDigits takes from
                            // each measurement's label, each prefixed by a space and appended
                            // after the channel character.
                            String numbers = "";
                            for (Measurement measurement : oneConfigMeasurements) {
                                numbers += " " + AppUtils.extractDigits(measurement.getLabel(), "*");
                            }
                            groups.add(new SpinnerItem<>("" + key + numbers, serie ++, oneConfigMeasurements));
                        }
                    }else{
                        groups.add(new SpinnerItem<>(""+key, serie++, sameKeyMeasurements));
                    }
                }

            }
        }

        /**
         * Updates the series of the current plot mode when the seek bar value changes.
         */
        class ModeSeekListener implements ValueSeekBar.ValueListener {
            /**
             * Called by ValueSeekBar on every value change, from the user or from code, and
             * dispatches on the static plotMode.
             */
            @Override
            public void onValueChanged(SeekBar seekBar, double value, String formattedValue, boolean fromUser) {

                int id = seekBar.getId();
                if (plotMode == 0){
                    updateBubbleSeries(value);
                }else if (plotMode == 1){
                    updateHeatmapSeries(value);
                }else{
                    // Unsupported modes only get a toast showing the mode number; the plot is
                    // still redrawn below.
                    AppUtils.showToastLong("49754 z1Mode " + plotMode + " nicht implementiert", activity);
                }
                // Redraw happens after whichever series update ran, so one redraw covers both
                // modes.
                plot.redraw();
            }

        }

    }

    /**
     * Fragment with the spectrogram settings (wavelet or FFT) and a preview plot.
     */
    public static class ImpulseFftSettings extends androidx.fragment.app.d_2 implements WaveletAnalyzer.ProgressListener {

        /**
         * Runs from the delayed main-thread callback posted in onResume.
         */
        private void resetPendingFlag(){
            // Clears the initialized flag; onResume posts this with a 100 ms delay on the main
            // looper.
            initialized = false;
        }

        // now the parameters for the Spectrogram
        static String imageBase64;
        /**
         * Five colours, matching the five dB levels from start to start + 4 × step used in
         * updateDbSummary and addHeatmapSeries.
         */
        int[] colorCodes = new int[]{Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED, Color.MAGENTA};
        HeatmapFormatter heatmapFormatter;
        XYPlot plot;
        PanZoom panZoom;
        /**
         * Holds "wavelet" or "fft"; the toggle and the layout visibility are both driven from this
         * string.
         */
        static final StringSetting waveletOrFftOption = new StringSetting("spPlotWaveletOrFFT", "Wavelet or FFT", "Wavelet oder FFT", "wavelet", "wavelet");
        ToggleButton fftToggle;
        LinearLayout waveletOctLayout;
        Spinner waveletOctSpinner;
        TextView dbLabel;
        Spinner dbStartSpinner;
        Spinner dbStepSpinner;

        ArrayList<SpinnerItem<Object>> colorSchemeItems = new ArrayList<>();
        /**
         * Stored value is a colour scheme label; HeatmapFormatter.ColorScheme.fromLabel turns the
         * spinner's label back into a scheme.
         */
        static final StringSetting colorSchemeOption = new StringSetting("spPlotColorScm", "Color scheme", "Farbschema", HeatmapFormatter.ColorScheme.CS_RAINBOW.label, HeatmapFormatter.ColorScheme.CS_RAINBOW.label);

        ArrayList<SpinnerItem<Object>> dbItems = new ArrayList<>();
        /**
         * Accepts 1 to 20 dB; a stored value outside the range or unparsable falls back through
         * parseIntInRange with default 10.
         */
        static final IntSetting dbPerColorOption = new IntSetting("spPlotDBPerColor", "color change after [dB]", "Farbwechsel nach [dB]", 1, 20, 10, 10);

        /**
         * Requested number of time slices; updateSummaryText may report a smaller count.
         */
        static final IntSetting slicesOption = new IntSetting("spPlotSlices", "Number of slices", "Zahl der Zeitscheiben", 1, 100, 20, 20);
        static final IntSetting waveletMsOption = new IntSetting("spPlotWAVELETms", "Wavelet ms", "Wavelet ms", 5, 100, 20, 30);
        static final IntSetting waveletOctSetting = new IntSetting("spPlotWaveletsPerOct", "Wavelets per Oct", "Wavelets per Oct", 1, 10, 1, 1);
        static final IntSetting startEndMsOption = new IntSetting("spPlotStart_1_N_ms", "First...last [ms]", "Erste...letzte [ms]", 10, 2000, 200, 200);
        static final IntSetting topFallMsOption = new IntSetting("spPlotFFTWndwTopAndFALLms", "Top+Fall [ms]", "Top+Fall [ms]", 2, 500, 50, 50);
        static final IntSetting riseMsOption = new IntSetting("spPlotFFTWndwRISEms", "Rise time [ms]", "Rise Time [ms]", 0, 100, 20, 20);
        /**
         * Upper bound Integer.MAX_VALUE leaves the value unbounded above; the lower bound is 0.
         */
        static final IntSetting smoothingOption = new IntSetting("spPlotFrSmoothing", "Smoothing", "de", 0, Integer.MAX_VALUE, 2, 2);
        /**
         * Allowed range is −10 to 1000 ms; the default −10 also sets the lowest y value in
         * setupPlotAxes.
         */
        static final IntSetting startMsOption = new IntSetting("spPlotWindow1STARTms", "Start [ms]", "\"Start [ms]", -10, 1000, -10, -10);

        /**
         * The empty labels mean these two options show empty label cells if exported;
         * totalMsOption is passed to the wavelet task as its length.
         */
        static final IntSetting fftMsOption = new IntSetting("spPlotFFTms", "", "", 10, 500, 200, 200);
        static final IntSetting totalMsOption = new IntSetting("spPlotTOTALms", "", "", 100, 5000, 250, 250);


        /**
         * Entries for a curve spinner, each carrying one measurement as data.
         */
        ArrayList<SpinnerItem<Measurement>> curveItems= new ArrayList<>();
        double[] axisRanges = new double[3];

        /**
         * Five level labels from −20 to 20 in steps of 10.
         */
        String[] rangeLabels = new String[]{"-20","-10","0","10","20"};
        ArrayList<SpinnerItem<Object>> rangeStepsChoices = new ArrayList<>();
        /**
         * minZoom and maxLevel are final, so they can only be assigned in the constructor.
         */
        final double minZoom;
        final double maxLevel;

        /**
         * One slot per colour in colorCodes.
         */
        BubbleSeries[] bubbleSeries = new BubbleSeries[5];
        TextView fftDetailsText;
        TextView progressText;
        ProgressBar progressBar;

        /**
         * Set false by resetPendingFlag after the delayed post from onResume.
         */
        private boolean initialized;
        AppUtils.Action closeListener;
        /**
         * Measurement list fetched from the activity in onResume.
         */
        private Vector<Measurement> measurements;
        TextView rangeText;
        ResponseActivity activity;
        private int renderState;

        /**
         * Public no-argument constructor, which the fragment framework needs to recreate the
         * fragment.
         */
        public ImpulseFftSettings() {
            minZoom = 0.1;
            maxLevel = 10.0;
            renderState = 0;
        }

        /**
         * Only the close listener is stored; the activity argument is not assigned to the returned
         * fragment here.
         */
        public static ImpulseFftSettings newInstance(ResponseActivity activity, AppUtils.Action closeListener) {
            ImpulseFftSettings ret= new ImpulseFftSettings();
            ret.closeListener = closeListener;
            return ret;
        }

        /**
         * Synchronized so two callers (resume, reset, toggle, close listener) cannot interleave
         * plot setup and start two renders at once. It fixes the axes, sets the range label for
         * the current mode, then starts rendering for the selected curve.
         */
        private synchronized void setupPlotAxes(String source) {
            // Worked example with defaults: start −10 and first…last 200 give yMin = max(−10, −10)
            // = −10 and yMax = max(100, 200 − (−10)) = 210.
            int yMin = Math.max(-10, startMsOption.value);
            // The y span is at least 100 ms even when first…last minus start is smaller.
            int yMax = Math.max(100,startEndMsOption.value- startMsOption.value);
            plot.setUserDomainOrigin(20);
            plot.setUserRangeOrigin(0);
            plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 5000);
            // Frequency axis is fixed at 20 Hz–20 kHz; outer limits below use the same bounds,
            // which keeps panning and zooming inside them.
            plot.setDomainBoundaries(20, 20000, BoundaryMode.FIXED);
            plot.setRangeBoundaries(yMin, yMax, BoundaryMode.FIXED);
            plot.getOuterLimits().set(20,20000, yMin, yMax);
            // Toggle unchecked means wavelet mode, so the label shows wavelets per octave; checked
            // means FFT and shows rise plus top+fall as the window length.
            if (!fftToggle.isChecked()) {
                plot.setRangeLabel("(1/" + waveletOctSetting.value +" oct Wavelet)");
            }else{
                plot.setRangeLabel("(FFT "+ AppUtils.pickStringByLanguage("Bandwidth ","Bandbreite ") + (topFallMsOption.value + riseMsOption.value) +" ms ");
            }
            plot.setDomainLabel("Hz");
            // Switches the frequency axis to a log10 scale after the linear bounds are set.
            plot.getGraph().log10Scale = true;
            // The mode spinner's selected item must be a SpinnerItem carrying a Measurement; its
            // data is what gets analysed.
            SpinnerItem<Measurement> selectedItem = (SpinnerItem<Measurement>) modeSpinner.getSelectedItem();
            {
                startRendering(selectedItem.data, source);
            }
            plot.redraw();
        }

        /**
         * Shows the upper end of the colour scale. Any failure, such as a spinner without a
         * selection, is logged and the label shows "-".
         */
        private void updateDbSummary(){
            try {
                int start = ((SpinnerItem<Object>) dbStartSpinner.getSelectedItem()).value;
                int inc = ((SpinnerItem<Object>) dbStepSpinner.getSelectedItem()).value;
                // Example: start −20 dB and step 10 dB give "to 20 dB", the top of the five-level
                // scale.
                dbLabel.setText(String.format(Locale.ENGLISH, "to %d dB", start +4*inc));
            }catch (Exception ex){
                Logger.logError(activity, logTag, "56745 ", ex);
                dbLabel.setText("-");
            }
        }


        /**
         * Handed to the FFT setup fragment; when that fragment calls back, the summary is rebuilt
         * and the spectrogram re-rendered from the current static option values.
         */
        public class CloseListener implements AppUtils.Action {
            @Override
            public void perform() {
                updateSummaryText();
                setupPlotAxes("SPCloseListener");
            }
        }

        /**
         * Clears the plot and resets progress, then either draws the fixed grid as a heatmap or
         * starts an analysis thread. Exceptions are logged only, so a failed start leaves an empty
         * plot.
         */
        private void startRendering(Measurement measurement, String source) {
            try {
                // offset evaluates to 0.1, which is below 1.111111E06, so cartesian is false and
                // the wavelet or FFT branch runs.
                double offset = Math.abs(-0.10000000000000009);
                boolean cartesian = offset >= 1.111111E06;
                ArrayList<Number> freq = new ArrayList<>();
                ArrayList<Number> deg = new ArrayList<>();
                ArrayList<Number> z = new ArrayList<>();
                plot.clear();
                progressText.setText("start...");
                progressBar.setProgress(0);
                if (cartesian) {
                    fillHeatmapGrid(freq, deg, z);
                    addHeatmapSeries(freq, deg, z, 1.0, 1.0);
                }else {
                    boolean waveletAnalysis = !fftToggle.isChecked();
                    // Any running wavelet analysis is cancelled before a new task starts, in both
                    // branches.
                    WaveletAnalyzer.AnalysisTask.cancel();
                    if (waveletAnalysis) {
                        // The wavelet task reports progress to this fragment through
                        // WaveletAnalyzer.ProgressListener; the thread name carries the caller's
                        // source tag.
                        WaveletAnalyzer.AnalysisTask waletTask = new WaveletAnalyzer.AnalysisTask(activity, true,  waveletOctSetting.value, totalMsOption.value, measurement, this);
                        new Thread(waletTask, "WaveletsSP_"+source).start();
                    }else {
                        // The FFT task receives rise, top+fall, first…last, start, slice count and
                        // smoothing from the static options, and reports to this fragment as well.
                        Measurement.FftTask fftTask = new Measurement.FftTask(activity, measurement, riseMsOption.value, topFallMsOption.value, startEndMsOption.value, startMsOption.value, slicesOption.value, smoothingOption.value, this);
                        new Thread(fftTask, "FFT_SP_"+source).start();
                    }
                }
            }catch (Exception ex){
                // Failures while clearing the plot or starting a thread are logged with the
                // numeric tag only.
                Logger.logError(activity, logTag, "45790 ",ex);
            }
        }

        /**
         * Builds the text block under the plot from the static options; the FFT window line
         * appears only in FFT mode.
         */
        private void updateSummaryText() {
            // at most one curve per ms of the start range
            int slices = AnalysisPlotFragment.startRangeOption.value / 1 + 1;
            String reducedInfo = slices < slicesOption.value
                    ? " reduced to " + slices + " (min. 1 ms between curves)"
                    : "";
            String fftWindow = "";
            // Compares against the stored option rather than the toggle, so the toggle handler
            // updates the option before calling here.
            if ("fft".equals(waveletOrFftOption.value)){
                // Window frequency is 1000 / (rise + top+fall). Example: 20 + 50 = 70 ms gives
                // 1000/70 ≈ 14.3, printed as "(14 Hz)". Both values at 0 would give a division by
                // zero in floating point.
                fftWindow = "FFT Window: \r\n" +getString(com.calvirio.sp_setup.R.string.rise_time)+ ": "+ riseMsOption.value +" ms + "+ getString(com.calvirio.sp_setup.R.string.top_fall_time)+ ": "+ topFallMsOption.value +" ms = "+ (riseMsOption.value+topFallMsOption.value)+" ms "+String.format(Locale.ENGLISH, "(%.0f Hz)",(1000.0/(riseMsOption.value+topFallMsOption.value)));
            }
            fftDetailsText.setText(
                ""+getString(com.calvirio.sp_setup.R.string.slice_count)+": " + slicesOption.value  + reducedInfo+ "\r\n"+
                ""+ getString(com.calvirio.sp_setup.R.string.first_start)+": "+ startMsOption.value +" ms\r\n"+
                ""+ getString(com.calvirio.sp_setup.R.string.start_range)+": "+ startEndMsOption.value +" ms\r\n"+
                fftWindow
            );
        }

        // fills a fixed test grid of frequencies and levels
        private static void fillHeatmapGrid(ArrayList<Number> freq, ArrayList<Number> deg, ArrayList<Number> z) {
            // Builds a 16 × 10 grid: 16 angles from 0 to 150 in steps of 10 and 10 frequencies
            // from 20 Hz to 20 kHz, giving 160 points added to all three lists in the same order.
            int Hz10 = 20, Hz20 = 50, Hz40 = 100, Hz80 = 200, Hz160 = 500, Hz320 = 1000, Hz640 = 2000, Hz1280 = 5000, Hz2560 = 10000, Hz5120 = 20000;
            int[] Hz;
            Hz = new int[]{Hz10, Hz20, Hz40, Hz80, Hz160, Hz320, Hz640, Hz1280, Hz2560, Hz5120};
            int deg0 = 0, deg1 = 10, deg2 = 20, deg3 = 30, deg4 = 40, deg5 = 50, deg6 = 60, deg7 = 70, deg8 = 80, deg9 = 90, deg10 = 100, deg11 = 110, deg12 = 120, deg13 = 130, deg14 = 140, deg15 = 150;
            int[] degs;
            degs = new int[]{deg0, deg1, deg2, deg3, deg4, deg5, deg6, deg7, deg8, deg9, deg10, deg11, deg12, deg13, deg14, deg15};
            // The outer loop is over angles, so each angle row lists all ten frequencies before
            // the next angle starts.
            for (int degIndex = 0; degIndex < degs.length; degIndex++) {
                int DEG = degs[degIndex];
                for (int HzIndex = 0; HzIndex < Hz.length; HzIndex++) {
                    int HZ = Hz[HzIndex];

                    freq.add(HZ);
                    deg.add(DEG);
                    // Only 200 Hz at angles 50 and 100 get −1; 100 Hz and 1000 Hz at the same
                    // angles get +1; every other point gets 0.
                    if (HZ == Hz80 && (DEG == deg5 || DEG == deg10)){
                        z.add(-1);
                    }else if ((HZ == Hz40 || HZ == Hz320) && (DEG == deg5 || DEG == deg10)){
                        z.add(1);
                    }else {
                        z.add(0);
                    }
                }
            }
        }

        /**
         * Replaces the plot content with a single heatmap series. amplification becomes the
         * formatter's renderFraction and rangeSteps_10dB its power; failures are logged.
         */
        private void addHeatmapSeries(ArrayList<Number> Hz, ArrayList<Number> deg, ArrayList<Number> z, double amplification, double rangeSteps_10dB) {
            try {
                // BubbleSeries takes the x, y and z lists position by position, so the three lists
                // must have the same length.
                BubbleSeries series = new BubbleSeries(Hz, deg, z, "", "SERIES_HEATMAP");
                plot.clear();
                heatmapFormatter = new HeatmapFormatter();
                // The legend icon is off while the series is added and switched on afterwards.
                heatmapFormatter.setLegendIconEnabled(false);
                heatmapFormatter.renderFraction = amplification;
                heatmapFormatter.power = rangeSteps_10dB;
                heatmapFormatter.interpolation = HeatmapFormatter.InterpolationMode.FIRST_F_2ND_T;
                // The scheme comes from the colour spinner's current label, not from
                // colorSchemeOption.value.
                String label = ((SpinnerItem<?>) colorSchemeSpinner.getSelectedItem()).label;
                heatmapFormatter.colorScheme = HeatmapFormatter.ColorScheme.fromLabel(label);
                // The dB bounds are set only while dbItems has entries; the toggle handler clears
                // the list and sets both bounds to NaN.
                if (dbItems.size() > 0) {
                    int start = ((SpinnerItem<Object>) dbStartSpinner.getSelectedItem()).value;
                    int inc = ((SpinnerItem<Object>) dbStepSpinner.getSelectedItem()).value;
                    heatmapFormatter.minValue = start;
                    // Five levels from start: start −20 and step 10 give a range of −20 to 20 dB.
                    heatmapFormatter.maxValue = start + inc * 4;
                }
                // Legend sizing is done after the series is added, so the legend exists with its
                // formatter.
                plot.addSeries(series, heatmapFormatter);
                heatmapFormatter.setLegendIconEnabled(true);
                plot.getLegend().setDrawIconBorderEnabled(false);
                plot.getLegend().getSize().setWidth(new SizeMetric(1, SizeMode.RELATIVE));

                // The icon takes the legend's full relative width.
                plot.getLegend().setIconSize(plot.getLegend().getSize());
                plot.setDomainLabel("SPL in dB");
                plot.redraw();
            }catch (Exception ex){
                Logger.logError(activity, logTag, "93755 ", ex);
            }
        }

        /**
         * Static so reports can include the spectrogram settings without a fragment; the German
         * header adds "m" to "Spectrogram".
         */
        public static StringBuilder buildSettingsHtml(){
            StringBuilder builder = new StringBuilder("<table class=\"table\"><thead>\n");
            builder.append("<tr><th colspan=2>Spectrogram"+AppUtils.pickStringByLanguage("","m")+"</th></tr>\n");
            builder.append("</thead><tbody>\n");
            // Without a captured image the table has only a "No graphics" row; with one it lists
            // mode, the mode's own parameters, total ms, colour scheme and dB per colour.
            if (imageBase64==null || imageBase64.length()==0){
                builder.append("<tr><td colspan=2>"+ AppUtils.pickStringByLanguage("No graphics","Keine Graphik") +"</td></tr>\n");
            }else{
                builder.append("<tr><td>"+ waveletOrFftOption.getLabel() +"</td><td>"+ waveletOrFftOption.value +"</td></tr>\n");
                // FFT mode lists rise and top+fall times; wavelet mode lists wavelets per octave
                // instead.
                if ("fft".equals(waveletOrFftOption.value)) {
                    builder.append("<tr><td>" + riseMsOption.getLabel() + "</td><td>" + riseMsOption.value + "</td></tr>\n");
                    builder.append("<tr><td>" + topFallMsOption.getLabel() + "</td><td>" + topFallMsOption.value + "</td></tr>\n");
                }else{
                    builder.append("<tr><td>" + waveletOctSetting.getLabel() + "</td><td>" + waveletOctSetting.value + "</td></tr>\n");
                }
                builder.append("<tr><td>"+ totalMsOption.getLabel() +"</td><td>"+ totalMsOption.value +"</td></tr>\n");
                builder.append("<tr><td>"+ colorSchemeOption.getLabel() +"</td><td>"+ colorSchemeOption.value +"</td></tr>\n");
                builder.append("<tr><td>"+ dbPerColorOption.getLabel() +"</td><td>"+ dbPerColorOption.value +"</td></tr>\n");
            }
            builder.append("</tbody>\n");
            builder.append("</table>\n");
            return builder;
        }

        /**
         * Writes every option into the given table as strings; defaults=true writes default
         * values, otherwise the current ones. The table is changed in place.
         */
        public static void putSettings(Hashtable<String,String> settings, boolean defaults) {
            settings.put(waveletOrFftOption.key, defaults?waveletOrFftOption.defaultValue:waveletOrFftOption.value);
            settings.put(colorSchemeOption.key, defaults?colorSchemeOption.defaultValue:colorSchemeOption.value);
            settings.put(dbPerColorOption.key, ""+(defaults?dbPerColorOption.defaultValue:dbPerColorOption.value));
            settings.put(waveletOctSetting.key, ""+(defaults?waveletOctSetting.defaultValue:waveletOctSetting.value));
            settings.put(totalMsOption.key, ""+(defaults?totalMsOption.defaultValue:totalMsOption.value));
            settings.put(waveletOctSetting.key, ""+(defaults?1:waveletOctSetting.value));
            // The literal 2 matches smoothingOption's declared default.
            settings.put(smoothingOption.key, ""+(defaults?2:smoothingOption.value));
            settings.put(topFallMsOption.key, ""+(defaults?topFallMsOption.defaultValue:topFallMsOption.value));
            settings.put(startEndMsOption.key, ""+(defaults?startEndMsOption.defaultValue:startEndMsOption.value));
            settings.put(waveletMsOption.key, ""+(defaults?waveletMsOption.defaultValue:waveletMsOption.value));
            settings.put(riseMsOption.key, ""+(defaults?riseMsOption.defaultValue:riseMsOption.value));
            settings.put(slicesOption.key, ""+(defaults?slicesOption.defaultValue:slicesOption.value));
            settings.put(startMsOption.key, ""+(defaults?startMsOption.defaultValue:startMsOption.value));
        }

        /**
         * Opens the settings fragment only while no image has been captured; it returns the static
         * image, which is still null right after the fragment opens.
         */
        public static String showSettingsAndGetImage(ResponseActivity activity, AppUtils.Action closeListener) {
            // The fragment is added over android.R.id.content and put on the back stack, so Back
            // removes it.
            if (imageBase64==null) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                ImpulseFftSettings fragment = ImpulseFftSettings.newInstance(activity, closeListener);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.add(android.R.id.content, fragment)
                        .addToBackStack(null)
                        .commit();
            }
            return imageBase64;
        }

        /**
         * Copies stored values into the static options and the widgets, then rebuilds the summary.
         * onResume and restore-defaults both go through here.
         */
        private void loadSettingsToUi() {
            Hashtable<String, String> settings = ApplicationHifiApps.sharedLogic.settings;
            // The string options take the raw table value, which is null when the key is absent;
            // "fft".equals on null gives false, so the wavelet mode is chosen.
            colorSchemeOption.value = settings.get(colorSchemeOption.key);
            waveletOrFftOption.value = settings.get(waveletOrFftOption.key);
            selectSpinnerByLabel(colorSchemeSpinner, colorSchemeOption.value);

            IntSetting.loadValue(settings, dbPerColorOption);
            IntSetting.loadValue(settings, waveletOctSetting);
            IntSetting.loadValue(settings, totalMsOption);
            // The toggle, octave spinner and layout visibility are updated before the remaining
            // integer options are loaded; the summary is rebuilt last, after all of them.
            fftToggle.setChecked("fft".equals(waveletOrFftOption.value));
            selectSpinnerByValue(waveletOctSpinner, waveletOctSetting.value);
            // The wavelets-per-octave row is hidden in FFT mode and shown otherwise.
            waveletOctLayout.setVisibility("fft".equals(waveletOrFftOption.value)?View.GONE:View.VISIBLE);
            IntSetting.loadValue(settings,startEndMsOption);
            IntSetting.loadValue(settings, waveletMsOption);
            IntSetting.loadValue(settings, riseMsOption);
            IntSetting.loadValue(settings, topFallMsOption);
            IntSetting.loadValue(settings, slicesOption);
            IntSetting.loadValue(settings, startMsOption);
            IntSetting.loadValue(settings, smoothingOption);
            updateSummaryText();
        }

        /**
         * colorSchemeSpinner supplies the heatmap scheme; modeSpinner's selected item supplies the
         * measurement to analyse.
         */
        Spinner colorSchemeSpinner;
        Spinner modeSpinner;

        /**
         * Saves the current plot as the static Base64 image, closes the fragment, then runs the
         * close listener, which therefore sees the new image.
         */
        private void onDoneClicked(View view) {

            Logger.logAction(getActivity(), true, logTag, Logger.ActionType.last_UI_action, ".buttonDoneSp.onClick");
            imageBase64 = plot.getAsImgBASE64(activity);
            dismiss();
            if (closeListener!=null){
                closeListener.perform();
            }
        }

        /**
         * Runs the full axis setup again, which restores the fixed bounds after panning or zooming
         * and re-renders.
         */
        private void onResetClicked(View view) {

            Logger.logAction(getActivity(), true, logTag, Logger.ActionType.last_UI_action, ".buttonSpReset.onClick");
            setupPlotAxes("SpReset");
        }

        /**
         * Opens the FFT setup fragment in SET_FFT_FOR_SP mode over the content view, with a
         * CloseListener that refreshes this fragment when it finishes.
         */
        private void onFftSetupClicked(View view) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            IrPlotFragment fragment = IrPlotFragment.newInstance(activity, IrPlotFragment.FftMode.SET_FFT_FOR_SP, new CloseListener());
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.add(android.R.id.content, fragment)
                    .addToBackStack(null)
                    .commit();
        }

        private void onFftWaveletToggled(View view) {
            // The setting is updated before the summary is rebuilt and the plot re-rendered, so
            // both reflect the new choice. The bounds are reset only if heatmapFormatter exists.
            waveletOrFftOption.value = fftToggle.isChecked() ? "fft" : "wavelet";
            waveletOctLayout.setVisibility("wavelet".equals(waveletOrFftOption.value) ? View.VISIBLE : View.GONE);
            updateSummaryText();
            // Clearing dbItems stops addHeatmapSeries from taking bounds from the dB spinners
            // until the list is filled again.
            dbItems.clear();
            if (heatmapFormatter != null) {
                heatmapFormatter.maxValue = Double.NaN;
                heatmapFormatter.minValue = Double.NaN;
            }
            setupPlotAxes("FftWavelet");
        }

        /**
         * Overwrites the shared settings table with defaults for every option written by
         * putSettings, then reloads the widgets from it.
         */
        private void onRestoreDefaultsClicked(View view) {
            ImpulseFftSettings.putSettings(ApplicationHifiApps.sharedLogic.settings, true);
            loadSettingsToUi();
        }

        /**
         * Hides the overlay found under anchor, then saves settings through PlotSettings with the
         * button name as source.
         */
        private void onOverlayCloseClicked(View anchor, View dialogView) {
            anchor.findViewById(com.calvirio.sp_setup.R.id.linearLayoutOverlaySP).setVisibility(View.GONE);
            PlotSettings.saveSettings(activity, null, "buttonSPOverlayClose");
        }

        /**
         * On each resume the measurements are fetched again, settings reloaded, the delayed flag
         * reset posted, and a render started. Any exception is logged and the fragment stays on
         * screen.
         */
        @Override
        public void onResume() {
            super.onResume();
            try {
                // activity must be set by this point, or getMeasurements fails and the error is
                // logged.
                Vector<Measurement> measurements = activity.getMeasurements();
                this.measurements = measurements;
                loadSettingsToUi();
                // clear the pending flag 100 ms later
                Handler handler = new Handler(Looper.getMainLooper());
                // The callback runs on the main looper about 100 ms after this post, after the
                // synchronous setup below has finished.
                handler.postDelayed(() -> resetPendingFlag(), 100);
                // Plot setup runs after the settings are loaded, so axes, labels and the render
                // use the stored values.
                setupPlotAxes("onResume");
           }
            catch (Exception ex){
                Logger.logError(activity, logTag, "46379 ", ex);
            }
        }

    }






}
