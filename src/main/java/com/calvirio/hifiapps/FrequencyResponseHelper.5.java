/*
 * Shows a waterfall plot of a measurement in a dialog and keeps the settings that drive it. When
 * the dialog resumes, it reads its settings from the shared settings table. startRendering then
 * cancels any running analysis and starts a wavelet or FFT task on a new thread. That task reports
 * each stage back through onProgress, which adds one vertically offset curve per time slice to the
 * plot. The settings are static, so every dialog instance shares them, and so do the static report
 * builders. Pressing Done stores the plot image in the static imageBase64, which showAndGetImage
 * and buildHtmlTable read later.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.androidplot.xy.CatmullRomInterpolator;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.guihelper.heatmap.HeatmapFormatter;
import com.calvirio.hifiapps.guihelper.heatmap.HeatmapRenderer;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.wavelet.WaveletAnalyzer;
import com.calvirio.sp_setup.R;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Groups two setting holders, a spinner entry type and the waterfall dialog; the settings declared
 * in the dialog are static, so they keep their values across dialog instances.
 */
@SuppressLint("SetTextI18n")
class FrequencyResponseHelper {
    private static final String logTag = "FrequencyResponseHelper";

    private static double minDb;

    /** A text setting stored under a key, with an English and a German label. */
    static class StringSetting {
        /**
         * The value starts as given; loadSettings and onModeToggled later overwrite it directly,
         * while the key and labels stay fixed.
         */
        StringSetting(String key, String label_en, String label_de, String defaultValue, String value) {
            this.key = key;
            this.englishLabel = label_en;
            this.germanLabel = label_de;
            this.defaultValue = defaultValue;
            this.value = value;
        }
        final String key;
        final String englishLabel;
        final String germanLabel;
        final String defaultValue;
        String value;
        /**
         * Returns the English or the German label, whichever AppUtils.pickStringByLanguage
         * selects.
         */
        String getLabel() { return AppUtils.pickStringByLanguage(englishLabel, germanLabel); }
    }

    /** An integer setting stored under a key, kept within its minimum and maximum. */
    static class IntSetting {
        IntSetting(final String key, final String label_en, final String label_de, int minValue, int maxValue, int defaultValue, int value) {
            this.key = key;
            this.englishLabel = label_en;
            this.germanLabel = label_de;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.defaultValue = defaultValue;
            this.value = value;
        }
        final String key;
        final String englishLabel;
        final String germanLabel;
        final int minValue;
        final int maxValue;
        final int defaultValue;
        int value;
        /**
         * Looks up the setting's key in the table and hands the stored string, the default and the
         * bounds to AppUtils.parseIntInRange; the result replaces the value in place.
         */
        public static void loadValue(Hashtable<String, String> sl, IntSetting s) {
            s.value = AppUtils.parseIntInRange(sl.get(s.key), s.defaultValue, s.minValue, s.maxValue);
        }
        String getLabel() { return AppUtils.pickStringByLanguage(englishLabel, germanLabel); }
    }

    /** Spinner entry showing a label and carrying a value and optional data. */
    public static class SpinnerItem<T> {
        String label;
        int value;
        T data;

        SpinnerItem(final String label, final int value) {
            this.label = label;
            this.value = value;
        }

        /**
         * Returns only the label, so an adapter that renders items through toString shows the
         * label and not the value or data.
         */
        @Override
        public String toString() {
            return label;
        }

        SpinnerItem(final String label, final int value, final T data) {
            this.label = label;
            this.value = value;
            this.data = data;
        }
    }

    /**
     * Dialog showing the waterfall plot of a measurement together with its settings.
     */
    public static class FftResponseFragment extends androidx.fragment.app.d_2 implements WaveletAnalyzer.ProgressListener {

        TextView detailsText;
        ToggleButton fftToggle;
        /**
         * Callback handed to the setup dialog; when it performs, it refreshes the info text and
         * then redraws the plot with the current settings.
         */
        public class FftListener implements AppUtils.Action {

            @Override
            public void perform() {
                updateInfoText();
                FftResponseFragment.this.updatePlot();
            }
        }

        /**
         * Holds "fft" for the FFT waterfall; the info text, summary and settings rows treat every
         * other value, null included, as wavelet mode.
         */
        static final StringSetting modeSetting = new StringSetting("wfPlotWaveletOrFFT", "Mode", "Arbeitsweise", "wavelet", "wavelet");
        /**
         * Last plot image captured by onDoneClicked; it is shared by all instances and stays set
         * until reassigned, so showAndGetImage opens no new dialog while it is non-null.
         */
        static String imageBase64;
        /**
         * Decibels that each later slice is drawn lower than the one before; loadValue limits it
         * to 0..50, but the buttons in onDistanceChanged only step it within 0..25.
         */
        static final IntSetting layoutDistDbSetting = new IntSetting("wfPlotLayoutDistDB", "Vertical distance between slices [dB]", "Vertikaler Abstand der Zeitscheiben [dB]", 0, 50, 2, 2);
        static final IntSetting slicesSetting = new IntSetting("wfPlotSlices", "Number of slices", "Zahl der Zeitscheiben", 1, 100, 20, 20);
        static final IntSetting waveletMsSetting = new IntSetting("wfPlotWAVELETms", "Wavelet ms", "Wavelet ms", 5, 100, 20, 30);
        static final IntSetting waveletsPerOctSetting = new IntSetting("wfPlotWaveletsPerOct", "Wavelets per Oct", "Wavelets per Oct", 1, 10, 1, 1);
        /**
         * Time span covered by the slices, in ms; it sets how many curves fit and the spacing
         * between them.
         */
        static final IntSetting rangeSetting = new IntSetting("wfPlotStart_1_N_ms", "First...last [ms]", "Erste...letzte [ms]", 10, 2000, 200, 200);
        /**
         * Together with riseSetting this gives the FFT window length, e.g. 20 + 50 = 70 ms.
         */
        static final IntSetting topFallSetting = new IntSetting("wfPlotFFTWndwTopAndFALLms", "Top+Fall [ms]", "Top+Fall [ms]", 2, 500, 50, 50);
        static final IntSetting riseSetting = new IntSetting("wfPlotFFTWndwRISEms", "Rise time [ms]", "Rise Time [ms]", 0, 100, 20, 20);
        static final IntSetting smoothingSetting = new IntSetting("wfPlotFrSmoothing", "Smoothing", "de", 0, Integer.MAX_VALUE, 2, 2);
        /**
         * Allowed range is -10 to 1000 ms, so a negative start is accepted and is also the
         * default.
         */
        static final IntSetting startOffsetSetting = new IntSetting("wfPlotWindow1STARTms", "Start [ms]", "\"Start [ms]", -10, 1000, -10, -10);
        Spinner waveletsSpinner;

        /**
         * Measurements are fetched first because onProgress reads their count. Settings must be
         * loaded before updatePlot so the plot uses stored values. Any failure is logged and does
         * not propagate.
         */
        @Override public void onResume() {
            super.onResume();
            try {
                measurements = activity.getMeasurements();
                loadSettings();

                // Runs 100 ms later on the main looper, after the current main-thread work,
                // including this method's updatePlot call, has finished.
                new Handler(Looper.getMainLooper()).postDelayed(() -> clearDirty(), 100L);
                updatePlot();
            } catch (Exception e) {
                Logger.logError(activity, logTag, "48375 ", e);
            }
        }
        /**
         * Measurements of the activity, refreshed on each resume; onProgress only checks how many
         * there are.
         */
        private Vector<Measurement> measurements;
        XYPlot plot;
        ResponseActivity activity;
        AppUtils.Action callback;
        /**
         * Line colors indexed by slice number, built as a gradient from the measurement color to
         * grey.
         */
        String[] colors;

        @Override
        public void onProgress(Measurement m, Measurement.AnalysisResult.AnalysisStage stage, int cha, int totalCha, String messageOrNull) {
            // Rebuilds the gradient only when it has fewer colors than the result has entries, and
            // always builds at least 3 colors, so colors[cha] below stays in range.
            if(colors == null || colors.length < m.analysisResult.entries.size()) {
                colors = RoomModeSeries.createColorGradient(Math.max(3,m.analysisResult.entries.size()), m.color, "#999999");
            }

            switch (stage) {
                case FG_INIT:
                    plot.clear();
                    break;
                case FG_CANCEL_DONE:
                    plot.clear();
                    break;
                case FG_ADD: case FG_LAST:
                    // Each slice's levels are shown relative to the result's reference level, so
                    // the first slice sits near 0 dB.
                    double factor = m.analysisResult.getReferenceLevel();
                    Measurement.AnalysisResult.ScaleEntry entry = m.analysisResult.entries.get(cha);
                    final FixedSizeEditableXYSeries s = new FixedSizeEditableXYSeries("", entry.frequencies.length);
                    // Queried for every added slice, so the toast below can repeat once per slice.
                    boolean hasRaMeter = ApplicationHifiApps.sharedLogic.licenseManager.isLicensed(activity,true,
                            SetupPreferenceActivity.BuildConfiguration.Product.ra_meter,"ra_meter.sp_wf");
                    // The warning appears only when the license is missing and more than one
                    // measurement is loaded; the band below is filtered whenever the license is
                    // missing.
                    if(!hasRaMeter && measurements.size() > 1)
                        AppUtils.showToastLong("100 - 500 Hz "+AppUtils.pickStringByLanguage("hidden. ", "ausgeblendet. ") +
                                getString(R.string.need_ra_meter_sp_wf) + " Spectrogram and Waterfall", activity
                        );

                    // Without the RA meter feature the points between 100 and 500 Hz are left out
                    for(int i=0;i<entry.frequencies.length;i++) {
                        final double freq = entry.frequencies[i];
                        // The bounds are exclusive, so points at exactly 100 Hz and 500 Hz are
                        // still drawn.
                        if(hasRaMeter || !(freq > 100 && freq < 500)) {
                            s.setX(freq, i);
                            // Each slice moves down by distance × slice index, e.g. a 2 dB
                            // distance at slice 3 lowers the curve by 6 dB beyond the reference
                            // shift.
                            s.setY(entry.levels[i] - factor - (layoutDistDbSetting.value * cha), i);
                        }
                    }
                    int lineColor = Color.parseColor(colors[cha]);
                    // The fill shade comes from the slice's position: slice 5 of 20 FFT slices
                    // maps to 0.25 on the black scheme. In wavelet mode the divisor is the number
                    // of result entries.
                    int fillColor = HeatmapRenderer.colorFor(1d*cha/(fftToggle.isChecked() ? slicesSetting.value : m.analysisResult.entries.size()), HeatmapFormatter.ColorScheme.CS_BLACK);
                    LineAndPointFormatter f = new LineAndPointFormatter(lineColor, null, fillColor, null);

                    f.getLinePaint().setStrokeWidth(1);
                    f.setLegendIconEnabled(false);
                    // A nonzero dashLength on the measurement draws its curves as dashes of that
                    // length with 5-pixel gaps.
                    if(m.dashLength != 0) {
                        f.getLinePaint().setStyle(Paint.Style.STROKE);
                        f.getLinePaint().setPathEffect(new DashPathEffect(new float[]{m.dashLength, 5}, 0));
                    }
                    // Smooths the curve with centripetal Catmull-Rom interpolation at 10 points
                    // per segment.
                    f.setInterpolationParams(new CatmullRomInterpolator.Params(10, CatmullRomInterpolator.Type.Centripetal));

                    plot.addSeries(s, f);
                    plot.redraw();
                    break;
                default:
                    break;
            }
        }

        /**
         * Starts the analysis for one measurement on a background thread; results come back
         * through onProgress because this fragment is passed as the listener.
         */
        public void startRendering(Measurement m) {
            try {
                plot.clear();
                // Cancels any wavelet task still running, so its slices do not mix with the new
                // plot.
                WaveletAnalyzer.AnalysisTask.cancel();
                if(!fftToggle.isChecked()) {
                    // Wavelet mode analyses the window length plus the range, e.g. 20 + 50 + 200 =
                    // 270 ms.
                    int ms = (riseSetting.value + topFallSetting.value) + rangeSetting.value;
                    WaveletAnalyzer.AnalysisTask task = new WaveletAnalyzer.AnalysisTask(activity, false, waveletsPerOctSetting.value, ms, m, this);
                    new Thread(task,"GarborWaveletsWF").start();
                } else {
                    new Thread(new Measurement.FftWaterfallTask(activity, m, riseSetting.value, topFallSetting.value, rangeSetting.value, startOffsetSetting.value, slicesSetting.value, smoothingSetting.value, this),"FFT_WF").start();
                }
            } catch (Exception e) {
                Logger.logError(activity, logTag,"46745 ", e);
            }
        }

        Spinner modeSpinner;
        Spinner bandSpinner;

        /**
         * Builds the text under the plot from the start, the range and, in FFT mode only, the
         * window breakdown.
         */
        private void updateInfoText() {
            // Allows one curve per ms of range plus the first one: a 10 ms range gives 11 curves,
            // so 20 slices would be reduced to 11.
            int rCh = rangeSetting.value / 1 + 1;
            String details = "";
            if(rCh < slicesSetting.value) {
                details = " reduced to "+rCh+" (min. 1 ms between curves)";
            }
            String info = "";
            // The window frequency is 1000 divided by the window length in ms, e.g. 70 ms gives
            // about 14 Hz.
            if(modeSetting.value.equals("fft")) {
                info =
                        slicesSetting.value + " FFT Windows: \r\n" +
                                 getString(R.string.rise_time)+": " + riseSetting.value + " ms + " +
                                 getString(R.string.top_fall_time)+": "+ topFallSetting.value + " ms = " +
                                (riseSetting.value + topFallSetting.value) + " ms " +
                        String.format(Locale.ENGLISH,  "(%.0f Hz)", 1000d / (riseSetting.value + topFallSetting.value));

            }
            detailsText.setText(
                    getString(R.string.first_start) + ": " + startOffsetSetting.value + " ms\r\n" +
                    getString(R.string.start_range) + ": " + rangeSetting.value + " ms\r\n" +
                            info
            );
        }

        /**
         * Opens the impulse-response dialog in the mode that sets the FFT window for this
         * waterfall; its FftListener refreshes this dialog when that mode performs the callback.
         */
        private void onSetupClicked(View view) {
            FragmentManager manager = activity.getSupportFragmentManager();
            IrPlotFragment irPlot = IrPlotFragment.
                    newInstance(
                            activity,
                            IrPlotFragment.FftMode.SET_FFT_FOR_WF,
                            new FftListener()
                    );
            FragmentTransaction t = manager.beginTransaction();
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            t.add(android.R.id.content, irPlot).addToBackStack(null).commit();
        }

        /**
         * Keeps the stored mode, the visibility of the wavelet spinner and the plot in step with
         * the toggle.
         */
        private void onModeToggled(View v) {
            modeSetting.value = fftToggle.isChecked() ? "fft" : "wavelet";
            waveletsSpinner.setVisibility("wavelet".equals(modeSetting.value) ? View.VISIBLE : View.GONE);
            updateInfoText();
            updatePlot();
        }

        /**
         * The previous button lowers the distance by 1 dB and any other view raises it; the label
         * and the plot are updated right after.
         */
        private void onDistanceChanged(Button buttonPrev, View dialog, View view) {
            int add = (view == buttonPrev) ? -1 : 1;
            // Clamps the result to 0..25 dB, e.g. pressing previous at 0 stays at 0.
            layoutDistDbSetting.value = Math.min(Math.max(0, layoutDistDbSetting.value + add), 25);
            final TextView distText = dialog.findViewById(R.id.textViewWFOverlayDist);

            distText.setText(layoutDistDbSetting.value+" dB");
            updatePlot();
        }

        /**
         * Writes the defaults into the shared table, then reloads them so the controls and the
         * info text show them.
         */
        private void onRefresh(View view) {
            putDefaults(ApplicationHifiApps.sharedLogic.settings, true);
            loadSettings();
        }
        /**
         * Logs the press as the last UI action before capturing the image.
         */
        private void onDoneClicked(View view) {
            Logger.logEvent(getActivity(), true, logTag, Logger.ActionType.last_UI_action, ".buttonDoneWF.onClick");
            // The image is captured before dismiss and before the callback, so the callback can read it
            // through imageBase64.
            imageBase64 = plot.getAsImgBASE64(activity);
            dismiss();
            if(callback != null) {
                callback.perform();
            }
        }

        /**
         * Redraws the plot to undo a zoom. If the sum of the four bounds is the same before and
         * after, the view was not zoomed, so a hint about the zoom gesture is shown instead.
         */
        private void onResetClicked(View view){
            Logger.logEvent(getActivity(), true,logTag, Logger.ActionType.last_UI_action, ".buttonWfReset.onClick");
            double boundsBefore = plot.getBounds().getMinX().doubleValue()  + plot.getBounds().getMaxX().doubleValue()
                                + plot.getBounds().getMinY().doubleValue()  + plot.getBounds().getMaxY().doubleValue();
            updatePlot();
            double boundsAfter =  plot.getBounds().getMinX().doubleValue()  + plot.getBounds().getMaxX().doubleValue()
                                + plot.getBounds().getMinY().doubleValue()  + plot.getBounds().getMaxY().doubleValue();
                if( boundsBefore == boundsAfter) {
                    AppUtils.showToastLong(AppUtils.pickStringByLanguage("2-finger-tap gestures to zoom in, this button to undo", "2-Finger Gesten zum Vergrößern, diesen Button zum rückgängig machen"), activity);
                }

        }

        /**
         * Hides the help overlay and saves the plot settings, tagged with the close button's name.
         */
        private void onOverlayClose(final View dialog, final View view) {
            dialog.findViewById(R.id.linearLayoutOverlayWF).setVisibility(View.GONE);
            PlotSettings.saveSettings(activity, null, "buttonWFOverlayClose");
        }


        /**
         * Loads the waterfall settings from the shared settings table and updates the controls.
         */
        private void loadSettings() {

            // Without a settings table nothing is loaded and the controls keep their state.
            Hashtable<String, String> sl = ApplicationHifiApps.sharedLogic.settings;
            if(sl != null) {
                // The mode string is taken as stored, without a default, so a missing key leaves
                // it null.
                modeSetting.value = sl.get(modeSetting.key);
                IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, layoutDistDbSetting);
                fftToggle.setChecked("fft".equals(modeSetting.value));

                waveletsSpinner.setVisibility("wavelet".equals(modeSetting.value) ? View.VISIBLE : View.GONE );

                IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, waveletsPerOctSetting);

                IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, smoothingSetting);

                // Spinner selection follows the loaded values, so the smoothing and wavelet
                // spinners must be filled before this runs.
                selectSpinnerByValue(bandSpinner, smoothingSetting.value);
                selectSpinnerByValue(waveletsSpinner, waveletsPerOctSetting.value);

                IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, rangeSetting);
                IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, waveletMsSetting);
                IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, riseSetting);
                IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, topFallSetting);
                IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, slicesSetting);
                IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, startOffsetSetting);

                updateInfoText();
            }
        }

        /**
         * If an image was already captured, returns it without showing anything. Otherwise opens a
         * new dialog and returns null at once; the callback runs after Done has stored the image.
         */
        public static String showAndGetImage(ResponseActivity activity, AppUtils.Action callback) {
            if(imageBase64 == null) {
                FragmentManager manager = activity.getSupportFragmentManager();
                FftResponseFragment irPlot = newInstance(activity, callback);
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.add(android.R.id.content, irPlot)
                        .addToBackStack(null).commit();
            }
            return imageBase64;
        }

        /**
         * Returns an HTML table for the report; settings rows appear only when an image exists,
         * otherwise a single "no graphics" row.
         */
        public static StringBuilder buildHtmlTable() {
            final StringBuilder html = new StringBuilder("<table class=\"table\"><thead>\n");
            html.append("<tr><th colspan=2>Waterfall</th></tr>\n");
            html.append("</thead><tbody>\n");
            if(imageBase64 != null && imageBase64.length() != 0) {
                html.append("<tr><td colspan=\"2\">"+buildSummaryText()+"</td></tr>\n");
                html.append("<tr><td>"+modeSetting.getLabel()+"</td><td>"+modeSetting.value+"</td></tr>\n");
                html.append("<tr><td>"+smoothingSetting.getLabel()+"</td><td>"+smoothingSetting.value+"</td></tr>\n");
                html.append(buildSettingsRows());
                html.append("<tr><td>"+layoutDistDbSetting.getLabel()+"</td><td>"+layoutDistDbSetting.value+"</td></tr>\n");
            } else {
                html.append("<tr><td colspan=2>"+AppUtils.pickStringByLanguage("No graphics","Keine Graphik")+"</td></tr>\n");
            }
            return html.append("</tbody>\n").append("</table>\n");
        }

        /**
         * Lists start and range in every mode, then wavelets per octave in wavelet mode, or
         * slices, rise and top+fall in FFT mode.
         */
        public static StringBuilder buildSettingsRows() {
            final StringBuilder s = new StringBuilder();
            s.append("<tr><td>"+startOffsetSetting.getLabel()+"</td><td>"+ startOffsetSetting.value+ "</td></tr>\n");
            s.append("<tr><td>"+rangeSetting.getLabel()+"</td><td>"+ rangeSetting.value + "</td></tr>\n");
            if(!"fft".equals(modeSetting.value)) {
                s.append("<tr><td>"+waveletsPerOctSetting.getLabel()+"</td><td>"+ waveletsPerOctSetting.value + "</td></tr>\n");
            } else {
                s.append("<tr><td>"+slicesSetting.getLabel()+"</td><td>"+ slicesSetting.value + "</td></tr>\n");
                s.append("<tr><td>"+riseSetting.getLabel()+"</td><td>"+ riseSetting.value + "</td></tr>\n");
                s.append("<tr><td>"+topFallSetting.getLabel()+"</td><td>"+ topFallSetting.value + "</td></tr>\n");
            }
            return s;
        }

        /**
         * Builds a one-line summary of the current mode from the static settings, for the report
         * table.
         */
        private static String buildSummaryText() {
            int target_range = rangeSetting.value + riseSetting.value + topFallSetting.value;
            int r_to_f = riseSetting.value + topFallSetting.value;
            if(modeSetting.value.equals("fft")) {
                // Curves are capped by the 1-ms rule: a 200 ms range with 20 slices gives 20
                // curves and 19 intervals of 200/19 ≈ 10.5 ms. With a 70 ms window the text shows
                // about 14 Hz.
                int nCurves = Math.min(rangeSetting.value / 1 +1, slicesSetting.value);
                return  "FFT " + AppUtils.pickStringByLanguage("Range ", "Bereich ") + rangeSetting.value + " ms: " +
                        nCurves + AppUtils.pickStringByLanguage(" Curves for " , " Kurven für ") + (nCurves -1) + AppUtils.pickStringByLanguage(" Intervals ", " Intervalle " ) + (nCurves > 1 ? String.format(Locale.ENGLISH, "à %.1f ms." , rangeSetting.value/(double)(nCurves - 1)): "") +
                         " Wndw " + (r_to_f) + " ms (" +
                                String.format(Locale.ENGLISH, "%.0f" ,1000d/r_to_f) + " Hz). ";

            } else {
                // Wavelet mode reports the full analysed span, range plus rise plus top+fall, e.g.
                // 270 ms.
                return  "Wavelet 1/" + waveletsPerOctSetting.value + " Oct. " +
                        AppUtils.pickStringByLanguage("Range: " , "Bereich: ") + target_range +" ms";
            }
        }
    }
}
