package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.androidplot.Plot;
import com.androidplot.PlotListener;
import com.androidplot.ui.SeriesBundle;
import com.androidplot.ui.SizeMetric;
import com.androidplot.ui.SizeMode;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.BubbleFormatter;
import com.androidplot.xy.BubbleRenderer;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.CatmullRomInterpolator;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PlotExtras;
import com.androidplot.xy.PanZoom;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYRegionFormatter;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYSeriesFormatter;
import com.androidplot.xy.XYSeriesRegistry;
import com.androidplot.xy.ZoomEstimator;
import com.google.android.material.snackbar.Snackbar;
import com.calvirio.hifiapps.analysis.FirKernel;
import com.calvirio.hifiapps.analysis.ImpulseResponses;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.ModeTable;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.analysis.Signal;
import com.calvirio.hifiapps.audio.BandTables;
import com.calvirio.hifiapps.guihelper.MeasurementListAdapter;
import com.calvirio.hifiapps.guihelper.ValueSeekBar;
import com.calvirio.hifiapps.guihelper.heatmap.HeatmapFormatter;
import com.calvirio.hifiapps.guihelper.heatmap.HeatmapRenderer;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.wavelet.WaveletAnalyzer;
import com.calvirio.sp_setup.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

/**
 * Helper class for the frequency response function.
 */
@SuppressLint("SetTextI18n")
class FrequencyResponseHelper {
    // -------------------------------------------------------
    // Shows the sound pressure at the measurement positions in the room at a selected frequency,
    // as bubbles or as heatmap. The dB color range can be set by the user.
    public static class HeatmapPlotFragment extends DialogFragment {
        public SeekBar curveSeekBar, allFreqSeekBar;
        private Button actionButton;
        ValueSeekBar frequencyControl;
        TextView avgLabel, freqLabel, hintText;
        XYPlot plot;
        private Vector<Measurement> curves;
        double defaultFreq;
        double dataMinDb; // lowest level of the data
        double dataMaxDb; // highest level of the data
        ArrayList<SpinnerItem<Object>> modeOptions = new ArrayList<>();
        // Display mode: 0 = bubbles, 1 = heatmap
        static int z1Mode = 0;
        static final StringSetting z1ModeSetting = new StringSetting("z1PlotViewMode", "View mode", "Anzeigemodus"
                ,"Bubble", "Bubble");

        // Setting strings displayed in the spinners
        ArrayList<SpinnerItem<Object>> colorSchemeItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> colorRangeStartItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> colorOptions = new ArrayList<>();
        Spinner colorRangeStartSpinner, colorRangeStepsSpinner, z1ModeSpinner, colorSchemeSpinner;
        static final IntSetting colorStepsSetting = new IntSetting("z1PlotDBPerColor", "color change after [dB]"
                ,"Farbwechsel nach [dB]", 1, 20, 10,10);
        static final StringSetting colorSchemeSetting = new StringSetting("z1PlotColorScm", "Color scheme", "Farbschema"
                , HeatmapFormatter.ColorScheme.CS_RAINBOW.label, HeatmapFormatter.ColorScheme.CS_RAINBOW.label);

        double minNearLevel; // level used to preselect the start of the color range
        double maxNearLevel; // together with minNearLevel, selects the initial step size
        double bandEdges[] = new double[4];
        int colors[] = new int[] {Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED, Color.MAGENTA};
        int minX, minY, maxX, maxY;
        ResponseActivity activity;
        BubbleSeries heatSeries[] = new BubbleSeries[5], heatSeries2;
        Vector<RoomModeSeries.RoomMode> frequencyList;
        LinkedHashMap<String, Vector<Measurement>> curveGroups;
        /**
         * Doubles as the initialization flag. While true, all spinner listeners return early so
         * programmatic selections do not overwrite settings or trigger redraws.
         */
        boolean autoScale;
        AppUtils.Action onDone;
        final float bubbleMaxPx = 10;
        final float bubbleMinPx = 0.1f;
        final double defaultRange = 500;
        double meanDeviation;
        double[] meanLevels, spreadLevels;
        double upperBound;
        final float labelSize = 15;

        // Image of the plot in Base64, used in the HTML report
        static String imageBase64;

        /**
         * Handles the all-frequencies seek bar. value is the frequency in Hz. Any mode other than
         * 0 or 1 only shows a toast, but the plot is still redrawn.
         */
        class ModeSeekListener implements ValueSeekBar.ValueListener {
            @Override
            public void onValueChanged(SeekBar seekBar, double value, String label, boolean fromUser) {
                int id = seekBar.getId();
                if (z1Mode == 0) {
                    updateBubbleSeries(value);
                } else if (z1Mode == 1) {
                    updateHeatmapSeries(value);
                } else {
                    AppUtils.showToastLong("49754 z1Mode " + z1Mode + " nicht implementiert", activity);
                }
                plot.redraw();
            }
        }

        /**
         * Helper that groups measurements by channel and speaker configuration for plotting.
         */
        class SeriesGrouper{
            LinkedHashMap<Character,Vector<Measurement>> vectorsByKey = new LinkedHashMap<>();
            ArrayList<SpinnerItem<Vector<Measurement>>> groups = new ArrayList<>();

            /**
             * Measurements are grouped by channel in first-seen order, because LinkedHashMap keeps
             * insertion order. An empty input yields no groups.
             */
            SeriesGrouper(Vector<Measurement> vector){
                for (Measurement measurement : vector) {
                    Vector<Measurement> measurements = vectorsByKey.get(measurement.channel);
                    if (measurements == null) {
                        measurements = new Vector<>();
                        vectorsByKey.put(measurement.channel, measurements);
                    }
                    measurements.add(measurement);
                }
                // Series numbers run from 0 without gaps, in the order entries are added.
                int serie = 0;
                // The overall average entry is offered only when more than one channel exists.
                if (vectorsByKey.size() > 1){
                    groups.add(new SpinnerItem<>("All (Avg.)", serie++, vector));
                }
                for (Character key : vectorsByKey.keySet()) {
                    Vector<Measurement> sameKeyMeasurements = vectorsByKey.get(key);
                    LinkedHashMap<String, Vector<Measurement>> speakerConfigs = Room.groupBySpeakerConfig(activity, sameKeyMeasurements);
                    // A channel with several speaker configurations gets an average entry,
                    // followed by one entry per configuration. The configuration entries are
                    // labelled with the digits of each measurement's label.
                    if (speakerConfigs.size() > 1) {
                        groups.add(new SpinnerItem<>(key + " (Avg.)", serie ++, sameKeyMeasurements));
                        for (String spkConfigurationLabel : speakerConfigs.keySet()) {
                            Vector<Measurement> oneConfigMeasurements = speakerConfigs.get(spkConfigurationLabel);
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
        // -------------------------------------------------------
        public HeatmapPlotFragment() {
        }

        public static HeatmapPlotFragment newInstance(ResponseActivity activity, AppUtils.Action onDone) {
            HeatmapPlotFragment instance = new HeatmapPlotFragment();
            instance.onDone = onDone;
            return instance;
        }

        private void computeStatistics() {
            meanLevels = new double[curves.size()];
            spreadLevels = new double[curves.size()];
            maxX = maxY = Integer.MIN_VALUE + 1;
            dataMaxDb = maxNearLevel = Integer.MIN_VALUE + 1;
            minX = minY = Integer.MAX_VALUE;
            dataMinDb = minNearLevel = Integer.MAX_VALUE;
            defaultFreq = 0;
            upperBound = 2000;
            for (int i = 0; i < curves.size(); i++) {
                Measurement meas = curves.get(i);
                defaultFreq = Math.max(defaultFreq, meas.freqLow);
                upperBound = Math.min(upperBound, meas.freqHigh);
            }
            for (int i = 0; i < curves.size(); i++) {
                Measurement meas = curves.get(i);
                Room room = meas.room;
                Vector<Room.Position> posList = new Vector<Room.Position>();
                posList.add(room.findSpeaker('L', false));
                posList.add(room.findSpeaker('R', false));
                posList.add(room.currentMicrophone(activity));
                for (Room.Position pos: posList) {
                    if (pos == null) continue;
                    maxX = Math.max(maxX, pos.posX);
                    minX = Math.min(minX, pos.posX);
                    maxY = Math.max(maxY, pos.posY);
                    minY = Math.min(minY, pos.posY);
                }
                int pointCount = meas.sampleCount(activity, 6);
                double sum = 0, sqSum = 0;
                int proc1000 = 0;
                for (int j = 0; j < pointCount; j++) {
                    double freq = meas.frequencyAt(j, 6);
                    // Only points inside the window shared by all curves are counted. The window
                    // runs from the highest lowerFreq to the lowest upperFreq, capped at 2000 Hz.
                    if (freq < defaultFreq || freq > upperBound) {
                        continue;
                    }
                    double dB = meas.levelAt(j, 6);
                    sum += dB;
                    dataMaxDb = dataMaxDb > dB ? dataMaxDb : dB;
                    dataMinDb = dataMinDb < dB ? dataMinDb : dB;
                    // The near-level range takes levels strictly between 70 and 130 Hz.
                    if (Math.abs(freq - 100) < 30) {
                        maxNearLevel = maxNearLevel > dB ? maxNearLevel : dB;
                        minNearLevel = minNearLevel < dB ? minNearLevel : dB;
                    }
                    proc1000++;
                }
                // If no point of this curve lies in the window, proc1000 is 0, and the mean and
                // the spread both come out NaN.
                meanLevels[i] = sum / (double)proc1000;
                for (int j = 0; j < pointCount; j++) {
                    double freq = meas.frequencyAt(j, 6);
                    if (freq < defaultFreq || freq > upperBound) {
                        continue;
                    }
                    double dB = meas.levelAt(j, 6);
                    double dev = dB - meanLevels[i];
                    sqSum += dev * dev;
                }
                // This is the population standard deviation, divided by the point count rather
                // than count minus one.
                spreadLevels[i] = Math.sqrt(sqSum / (double)proc1000);
            }
            meanDeviation = 0;
            for (double spread : spreadLevels) {
                meanDeviation += spread;
            }
            meanDeviation /= spreadLevels.length;
            meanDeviation = defaultRange / 50;
        } // computeStatistics()

        // ..........................................................
        public static void putSettings(Hashtable<String, String> settings, boolean resetAll) {
            // With resetAll set, the defaults are written instead of the current values.
            settings.put(z1ModeSetting.key, resetAll ? z1ModeSetting.defaultValue : z1ModeSetting.value);
            settings.put(colorSchemeSetting.key, resetAll ? colorSchemeSetting.defaultValue : colorSchemeSetting.value);
        }

        /**
         * Must run before updatePlot, because the plot colors each point by bandEdges. Example:
         * start 60 dB in 5 dB steps gives edges 60, 65, 70, … and the label "to 80 dB".
         */
        private void updateDbRange() {
            int dbLow = ((SpinnerItem<Integer>) colorRangeStartSpinner.getSelectedItem()).value;
            int dbIncrement = ((SpinnerItem<Integer>) colorRangeStepsSpinner.getSelectedItem()).value;
            for (int i = 0; i < bandEdges.length; i++) {
                bandEdges[i] = dbIncrement * i + dbLow;
            }
            // Four increments above the start, so 60 dB in 5 dB steps reads "to 80 dB".
            int dbHigh = dbLow + 4 * dbIncrement; // upper limit of the color bands
            avgLabel.setText(String.format(Locale.ENGLISH, "to %d dB", dbHigh));
        }

        /**
         * Fills the room mode seek bar with up to five modes found between 30 and 180 Hz. Its
         * progress is used directly as an index into frequencyList.
         */
        private void setupRoomModesSeekBar() {
            try {
                // --- Prepare to find resonance maxima ---
                int lowFrequencyLimit = 30;  // Hz
                int highFrequencyLimit = 180;  // Hz
                frequencyList = RoomModeSeries.getRoomModes2(activity,
                        curves, lowFrequencyLimit, highFrequencyLimit,
                        RoomModeSeries.RoomMode.SelectionMode.FIVE_HIGHEST_DEVIATION);
                // Caps the bar at five entries. The highest progress is max - 1, so get(progress)
                // stays inside frequencyList.
                int max = Math.min(5, frequencyList.size());
                curveSeekBar.setMax(max - 1);
                curveSeekBar.incrementProgressBy(1);
                // Starts on the second mode; this triggers onProgressChanged only if a listener is
                // already set, and it is set below.
                curveSeekBar.setProgress(1);
                curveSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        freqLabel.setText(String.format(Locale.ENGLISH,
                                "Md. %.0f Hz", frequencyList.get(progress).frequency));
                        if (z1Mode == 0) {
                            updateBubbleSeries(frequencyList.get(progress).frequency);
                        } else if (z1Mode == 1) {
                            updateHeatmapSeries(frequencyList.get(progress).frequency);
                        } else {
                            AppUtils.showToastLong("55633 z1Mode " + z1Mode + " nicht implementiert", activity);
                        }
                        plot.redraw();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            } catch (Exception e) {
                // Failures are only logged, so the dialog still opens without a usable room mode
                // bar.
                Logger.logError(activity, logTag, "36345 ", e);
            }
        }

        private synchronized void updatePlot() {
                double freq;
            // The curve seek bar's progress indexes frequencyList directly, so its maximum must
            // stay below the list size.
            if (curveSeekBar.getVisibility() == View.VISIBLE) freq = frequencyList.get(curveSeekBar.getProgress()).frequency;
            else freq = frequencyControl.value;
            DecimalFormat cvtDec = new DecimalFormat("#0.#");
            plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(cvtDec);
            plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(cvtDec);
            plot.setRangeLabel(AppUtils.pickStringByLanguage("Dimensions [m]", "Abmessungen [m]"));
            plot.setUserDomainOrigin(0);
            plot.setUserRangeOrigin(0);

            // positions are in mm, add a margin where they lie close to a full metre
            int boundaries = 1000;
            // Positions are whole millimetres, and the int division below truncates to whole
            // metres. Example: maxX 4850 gives 850 > 800, so the upper bound is 4 + 1.5 = 5.5;
            // maxX 4300 gives 4 + 1 = 5; minX 1150 gives 150 < 200, so the lower bound is 1 - 0.5
            // = 0.5.
            boolean shiftMaxX = maxX % boundaries > boundaries - 200, shiftMinX = minX % boundaries < 200,
                    shiftMaxY = maxY % boundaries > boundaries - 200, shiftMinY = minY % boundaries < 200;
            float upperMargin = 1.5f;
            float lowerMargin = 0.5f;
            float newMaxX = maxX / boundaries + (shiftMaxX ? upperMargin : 1f);
            float newMinX = minX / boundaries - (shiftMinX ? lowerMargin : 0f);
            float newMaxY = maxY / boundaries + (shiftMaxY ? upperMargin : 1f);
            float newMinY = minY / boundaries - (shiftMinY ? lowerMargin : 0f);
                StepMode mode = StepMode.INCREMENT_BY_VAL;
            plot.setDomainStep(mode, 1);
            plot.setRangeStep(mode, 1);
            plot.setDomainBoundaries(newMinX, newMaxX, BoundaryMode.FIXED);
            plot.setRangeBoundaries(newMinY, newMaxY, BoundaryMode.FIXED);
            plot.getOuterLimits().set(newMinX, newMaxX, newMinY, newMaxY);
            DecimalFormat cvt = new DecimalFormat("#0.1");
            plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(cvt);
            plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(cvt);

            plot.clear();
            if (z1Mode == 0) {
                Number minObjN = -1.0, maxObjN = -1.0, minObjN2 = -1.0, maxObjN2 = -1.0;
                // This series is added before the data bubbles and carries only the fixed bubble
                // pixel range of 0.1 to 10.
                final BubbleSeries series = new BubbleSeries("", "MIN_MAX", minObjN, maxObjN, bubbleMinPx, minObjN2, maxObjN2, bubbleMaxPx);
                final BubbleFormatter formatter = new BubbleFormatter();
                formatter.setLegendIconEnabled(false);
                plot.addSeries(series, formatter);
                plotBubbles();
                updateBubbleSeries(freq);
            }
            else if (z1Mode == 1) {
                updateHeatmapSeries(freq);
            }
            plot.redraw();
        }

        /**
         * Create BubbleSeries
         */
        private void plotBubbles() {
            // Create 5 series, one per dB band
            for (int i = 0; i < 5; i++) {
                // Positions in metres and bubble sizes:
                List<Double> xList = new ArrayList<>();
                List<Double> yList = new ArrayList<>();
                List<Double> zList = new ArrayList<>();  // "Z" for 'size'
                // Offset 0 takes the first measurement of each microphone group, not the loudest
                // one.
                List<Measurement> measurements = selectMeasurements(0);
                for (Measurement m : measurements) {
                    xList.add(m.room.currentMicrophone(activity).xInMeters());
                    yList.add(m.room.currentMicrophone(activity).yInMeters());
                    zList.add((double) PixelUtils.dpToPix(15)); // fixed bubble size
                }
                // Labels are formatted in English, independent of the app language.
                String title = (i == 0) ? String.format(Locale.ENGLISH, "< %.0f", bandEdges[0]) :
                        String.format(Locale.ENGLISH, "%.0f+", bandEdges[i - 1]);
                heatSeries[i] = new BubbleSeries(xList, yList, zList,
                        title, "SERIES_NR_" + i);
                XYSeriesFormatter<XYRegionFormatter> format1 =
                        new BubbleFormatter(colors[i], Color.BLACK);
                // Label color contrasting with the bubble color
                int invert = ColorUtils.calculateLuminance(colors[i]) < 0.5 ? Color.WHITE : Color.BLACK;
                format1.setPointLabelFormatter(new PointLabelFormatter(invert));
                format1.getPointLabelFormatter().getTextPaint().setTextAlign(Paint.Align.CENTER);
                format1.getPointLabelFormatter().getTextPaint().setFakeBoldText(true);
                plot.addSeries(heatSeries[i], format1);
            }

            // Plot each speaker position once
            Set<String> keys = curveGroups.keySet();
            Vector<Room.Position> currentSpeakers = new Vector<>();
            // Accumulates "x…y…|" keys of speaker positions already drawn, so a speaker shared by
            // several measurements is added only once.
            String speakerXY = "";
            for (String k : keys) {
                Vector<Measurement> curveList = curveGroups.get(k);
                for (Measurement measurement : curveList) {
                    Room r = measurement.room;
                    Vector<Room.Position> x = new Vector<>();
                    x.add(r.findSpeaker('L', false));
                    x.add(r.findSpeaker('R', false));
                    for (Room.Position y : x) {
                        if ((y != null) && (speakerXY.indexOf("x" + y.posX + "y" + y.posY + "|") < 0)) {
                            speakerXY += "x" + y.posX + "y" + y.posY + "|";
                            y.getClass().getSimpleName().indexOf("SpeakerParams");
                            y.getClass().getSimpleName().indexOf("SpeakerParams");
                            // The speaker series is created on first use and looked up by its tag
                            // afterwards, so every speaker lands in the same series.
                            SeriesBundle<XYSeries, XYSeriesFormatter> bundle = PlotExtras.getSeries(plot, "SERIESTAG_POS_SPEAKER");
                            BubbleSeries s2 = bundle == null ?
                                    Room.createEmptySeries(plot, "", 0, BubbleRenderer.BubbleScaleMode.LINNEAR_Z_0_100,
                                            "SERIESTAG_POS_SPEAKER") :
                                    (BubbleSeries) bundle.getSeries();
                            Room.addBubble(activity, plot, y, s2, null);
                        }
                    }
                }

            }
        }

        private void updateBubbleSeries(double freq) {
            try {
                Vector<Measurement> meas = selectMeasurements(freq);
                for (int i = 0; i < meas.size(); i++) {
                    Measurement singleMeas = meas.get(i);
                    int elementIndex = singleMeas.indexAt(activity, freq, 6);
                    double pegel = singleMeas.levelAt(elementIndex, 6);
                    // the first band edge the level does not exceed selects the bubble series
                    int band = 0;
                    while (band < bandEdges.length && pegel > bandEdges[band]) band++;
                    for (int b = 0; b < heatSeries.length; b++) {
                        // This assumes every heatSeries already holds at least as many points as
                        // there are selected measurements, because index i addresses the same
                        // position in each series.
                        BubbleSeries.XYZT point = heatSeries[b].getVals().get(i);
                        // Only the selected band's series gets the real x. All other series park
                        // this point at x = -1, so each position is drawn in exactly one band.
                        point.x = b == band ? singleMeas.room.effectivePosition(activity).xInMeters() : -1;
                        point.txt = String.format(Locale.ENGLISH, "%.0f", pegel);
                    }
                }
                String title = AppUtils.pickStringByLanguage("Sound pressure at FREQ for %d mic. positions"
                        , "Schalldruck bei FREQ für %d Mikrofonpositionen");
                // Below 1 kHz the frequency is shown in whole Hz, below 2 kHz with two kHz
                // decimals, and above that with one. Example: 1250 Hz shows as "1.25 kHz", and
                // 2500 Hz as "2.5 kHz".
                if (freq < 1000) title = String.format(Locale.ENGLISH, title.replace("FREQ", "%.0f Hz"), freq, meas.size());
                else if (freq < 2000) title = String.format(Locale.ENGLISH, title.replace("FREQ", "%.2f kHz"), freq / 1000, meas.size());
                else title = String.format(Locale.ENGLISH, title.replace("FREQ", "%.1f kHz"), freq / 1000, meas.size());
                plot.setTitle(title);
            }
            catch (Exception e) {
                Logger.logError(activity, logTag, "38042 ", e);
            }
        }

        private void updateHeatmapSeries(double freq) {
                try {
            ArrayList<Number> xValues = new ArrayList<>();
            ArrayList<Number> yValues = new ArrayList<>();
            ArrayList<Number> pegelList = new ArrayList<>();
            ArrayList<String> dBValues = new ArrayList<>();
                    Vector<Measurement> meas = selectMeasurements(freq);
                    for (Measurement singleMeas: meas) {
                        int elementIndex = singleMeas.indexAt(activity, freq, 6);
                        double pegel = singleMeas.levelAt(elementIndex, 6);
                        Room.Position pos = singleMeas.room.currentMicrophone(activity);
                        xValues.add(pos.xInMeters());
                        yValues.add(pos.yInMeters());
                        pegelList.add(pegel);
                        dBValues.add(String.format(Locale.ENGLISH, "%.0f", pegel));
            }
            heatSeries2 = new BubbleSeries(xValues, yValues, pegelList, dBValues, "", "SERIES_HEATMAP");
            HeatmapFormatter formatter2 = new HeatmapFormatter();
            // If the spinner has no selection, this throws. The catch below logs the exception and
            // leaves the plot cleared or partly built.
            formatter2.colorScheme = HeatmapFormatter.ColorScheme.fromLabel(((SpinnerItem) colorSchemeSpinner.getSelectedItem()).label);
            formatter2.setPointLabelFormatter(new PointLabelFormatter(Color.BLACK));
            formatter2.getPointLabelFormatter().getTextPaint().setTextAlign(Paint.Align.CENTER);
            formatter2.getPointLabelFormatter().getTextPaint().setFakeBoldText(true);
            formatter2.setLegendIconEnabled(true);
            plot.clear();
            plot.addSeries(heatSeries2, formatter2);
            plot.getLegend().setDrawIconBorderEnabled(false);
            // The legend spans the full plot width, and the icon takes the legend's size so the
            // colour scale fills it.
            plot.getLegend().getSize().setWidth(new SizeMetric(1.0f, SizeMode.RELATIVE));
            plot.getLegend().setIconSize(plot.getLegend().getSize());
            plot.setDomainLabel("SPL in dB");
                heatSeries2.getVals();
                // A frequency of 0 is treated as 1 to avoid division by zero. Example: 167 Hz
                // gives 334 / 167 = 2.0.
                heatSeries2.waveLen_m = 334 / (freq == 0.0 ? 1 : freq);
                String title = AppUtils.pickStringByLanguage("Sound pressure at FREQ for %d mic. positions"
                        , "Schalldruck bei FREQ für %d Mikrofonpositionen");
            // The count shown here is the number of curve groups, whereas the bubble title counts
            // the selected measurements.
            if (freq < 1000) title = String.format(Locale.ENGLISH, title.replace("FREQ", "%.0f Hz"), freq, curveGroups.size());
            else if (freq < 2000) title = String.format(Locale.ENGLISH, title.replace("FREQ", "%.2f kHz"), freq / 1000, curveGroups.size());
            else title = String.format(Locale.ENGLISH, title.replace("FREQ", "%.1f kHz"), freq / 1000, curveGroups.size());
                plot.setTitle(title);
            }
            catch (Exception e) {
                Logger.logError(activity, logTag, "38041 ", e);
            }
        }

        /** Creates an HTML table with the map settings for the report
         * @return the table, or a "no graphics" row if no image exists
         */
        public static StringBuilder buildHtmlTable() {
            // Setting values are concatenated without HTML escaping.
            StringBuilder b = new StringBuilder("<table class=\"table\"><thead>\n");
            b.append("<tr><th colspan=2>Sound pressure map</th></tr>\n");
            b.append("</thead><tbody>\n");
            // Setting rows appear only after an image has been stored by Done. Otherwise the table
            // holds a single "no graphics" row.
            if (imageBase64 != null && imageBase64.length() != 0) {
                // Add a row for each setting to the table
                b.append("<tr><td>" + z1ModeSetting.getLabel() + "</td><td>" + z1ModeSetting.value + "</td></tr>\n");
                b.append("<tr><td>" + colorSchemeSetting.getLabel() + "</td><td>" + colorSchemeSetting.value + "</td></tr>\n");
            } else {
                b.append ("<tr><td colspan=2>" +
                        AppUtils.pickStringByLanguage("No graphics", "Keine Graphik") + "</td></tr>\n");
            }
            b.append("</tbody>\n");
            b.append("</table>\n");
            return b;
        }


        /**
         * Returns the sound pressure map image for the report.
         *
         * If the image does not exist yet, this fragment is added to the activity;
         * the image is stored when the user presses Done.
         *
         * @param activity The Activity, in which the Fragment is embedded
         * @param onDone   Callback after the image has been stored
         * @return Base64 data for the plot image as a string, or null if not yet available
         */
        public static String renderImage(ResponseActivity activity, AppUtils.Action onDone) {
            // While no image exists, each call adds a new dialog and returns null. The caller gets
            // the image later through onDone.
            if (imageBase64 == null) {
                FragmentManager fm = activity.getSupportFragmentManager();

                HeatmapPlotFragment fragment = HeatmapPlotFragment.newInstance(activity, onDone);
                FragmentTransaction ft = fm.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.add(android.R.id.content, fragment)
                        .addToBackStack(null).commit();
            }
            return imageBase64;
        }

        /**
         * Returns one measurement per group, in the insertion order of curveGroups. With a nonzero
         * frequency, it picks the measurement with the highest level there.
         */
        private Vector<Measurement> selectMeasurements(double currentOffset) {
            Vector<Measurement> loudest = new Vector<>();
            Set<String> keys = curveGroups.keySet();
            for (String k : keys) {
                Vector<Measurement> curvelist = curveGroups.get(k);
                // Sentinel below any expected level, so the first measurement compared replaces
                // it.
                double biggestLevelDb = -99999.0;
                Measurement biggestMeasurement = null;
                if (currentOffset == 0) {
                    biggestMeasurement = curvelist.get(0);
                } else {
                    // Per group, pick the measurement with the highest level at this frequency
                    for (Measurement m : curvelist) {
                        int index = m.indexAt(activity, currentOffset, 6);
                        // Levels are prepared before levelAt reads them for the index found above.
                        m.sampleCount(activity, 6);
                        double absoluteDb = m.levelAt(index, 6);
                        if (absoluteDb > biggestLevelDb) {
                            biggestMeasurement = m;
                            biggestLevelDb = absoluteDb;
                        }
                    }
                }
                loudest.add(biggestMeasurement);
            }
            return loudest;
        }

        /**
         * Does nothing if no settings table exists yet. The spinner selections made here are
         * ignored by the listeners while autoScale is true.
         */
        private void restoreSettings() {
            Hashtable<String, String> settings = ApplicationHifiApps.sharedLogic.settings;
            if (settings != null) {
                z1ModeSetting.value = settings.get(z1ModeSetting.key);
                // The mode follows the stored label; anything other than Heatmap means bubbles.
                z1Mode = "Heatmap".equals(z1ModeSetting.value) ? 1 : 0;
                FrequencyResponseHelper.selectSpinnerByLabel(z1ModeSpinner, z1ModeSetting.value); // view update
                colorSchemeSetting.value = ApplicationHifiApps.sharedLogic.settings.get(colorSchemeSetting.key);
                FrequencyResponseHelper.selectSpinnerByLabel(colorSchemeSpinner, colorSchemeSetting.value); // view update
            }
        }

        private void hideOverlay(View view, View viz) {
            View overlay1 = view.findViewById(R.id.linearLayoutOverlayZ1);
            overlay1.setVisibility(View.GONE);
            // Records the overlay close under the button's name so it is persisted with the plot
            // settings.
            PlotSettings.saveSettings(activity, null, "buttonZ1OverlayClose");
        }

        /**
         * The button text tells which bar is visible. The comparison uses the same localized
         * strings the button was set from, so both must come from this array.
         */
        private void toggleOverlayMode(String[] buttonZ1OverlayAllFreq, View viz) {
            if (buttonZ1OverlayAllFreq[0].equals(actionButton.getText().toString())) {
                // switch to the room mode seek bar
                actionButton.setText(buttonZ1OverlayAllFreq[1]);
                curveSeekBar.setVisibility(View.VISIBLE);
                allFreqSeekBar.setVisibility(View.GONE);
            } else {
                // switch to the all frequencies seek bar
                actionButton.setText(buttonZ1OverlayAllFreq[0]);
                curveSeekBar.setVisibility(View.GONE);
                allFreqSeekBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The image is taken before dismiss so that it comes from the plot as it is shown. onDone
         * runs after imageBase64 is set, so renderImage then returns it.
         */
        private void onDoneClicked(View viz) {
            Logger.logAction(getActivity(), true, logTag, Logger.ActionType.last_UI_action, ".buttonDoneZ1.onClick");
            // Stores the currently displayed plot as Base64 image for the PDF report
            imageBase64 = PlotExtras.getAsImgBASE64(plot, activity);
            dismiss();

            // Only call onDone if it's not null.
            if (onDone != null) {
                onDone.perform();
            }
        }

        private void onResetClicked(View buttonZ1OverlayResetToDefault) {
            // Writes the defaults into the shared table first; restoreSettings then reads them
            // back into the spinners.
            putSettings(ApplicationHifiApps.sharedLogic.settings, true);
            restoreSettings();
        }

        private void clearInitializing() {
            autoScale = false;
        }

        /**
         * The order matters. The plot is styled before series are added, the bands are computed
         * before updatePlot uses them, and the first frequency is drawn last.
         */
        @Override
        public void onResume() {
            super.onResume();
            ResponseActivity activity = (ResponseActivity) getActivity();
            try {
                // Restore user-changeable parameters
                restoreSettings();
                styleGraph(plot);  // prepare an XYPlot before adding series.
                setupRoomModesSeekBar();
                updateDbRange();
                updatePlot();

                // Initial plot at 100 Hz
                frequencyControl.listener.onValueChanged(allFreqSeekBar, 100, "dummy365444", false);

                // Spinner handlers are ignored until the initial selections are done.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // Cleared only after 100 ms, because selection callbacks caused by setAdapter and
                // setSelection arrive later through the message loop. A shorter delay could let
                // them overwrite settings.
                Runnable myRunnable = () -> clearInitializing();
                mainHandler.postDelayed(myRunnable, 100);
            } catch (Exception ex) {
                Logger.logError(activity, logTag, "86375 ", ex);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.fragment_response_z1, container, false);

            // Keeps an activity set when the fragment was created, and falls back to the hosting
            // one otherwise.
            activity = (activity != null) ? activity : (ResponseActivity) getActivity();
            autoScale = true;
            curves = activity.getMeasurements();
            // Must precede the overlay caption and the color range list, which read dataMinDb,
            // dataMaxDb, minNearLevel and maxNearLevel.
            computeStatistics();

            modeOptions.clear();

            // The bubble entry's label is the setting default, so a stored default label selects
            // index 0 when restored.
            modeOptions.add(new SpinnerItem<>(z1ModeSetting.defaultValue, 0));
            modeOptions.add(new SpinnerItem<>("Heatmap", 1));

            z1ModeSpinner = view.findViewById(R.id.spinnerZ1viewmode);
            ArrayAdapter<SpinnerItem<Object>> spinnerArrayAdapter =
                    new ArrayAdapter<SpinnerItem<Object>>(activity,
                            android.R.layout.simple_spinner_item, modeOptions);
            z1ModeSpinner.setAdapter(spinnerArrayAdapter);
            z1ModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (autoScale) return;
                    z1ModeSetting.value = modeOptions.get(position).label;
                    z1Mode = modeOptions.get(position).value;
                    updatePlot();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            view.findViewById(R.id.buttonZ1OverlayClose).setOnClickListener((viz) -> hideOverlay(view, viz));
            freqLabel = view.findViewById(R.id.textViewZ1fHz); //Caption for frequency selection
            curveSeekBar = view.findViewById(R.id.seekBarZ1_RoomModes);
            curveSeekBar.setVisibility(View.GONE);
            allFreqSeekBar = view.findViewById(R.id.seekBarZ1_AllFreq);

            // Reacts to the all frequencies seek bar
            ModeSeekListener modeListener = new ModeSeekListener();
            frequencyControl = new ValueSeekBar(getActivity(), view,
                    R.id.seekBarZ1_AllFreq, defaultFreq, 500, 100, -1.02, R.id.textViewZ1fHz,
                    0, 1000, "%.0f Hz", 0, modeListener);

            // Switches between the all frequencies and the room mode seek bar
            actionButton = view.findViewById(R.id.buttonZ1OverlaySeekbarZ1Mode);
            String[] buttonZ1OverlayAllFreq = new String[]{AppUtils.pickStringByLanguage("All freq.", "Alle Freq."),
                                                            AppUtils.pickStringByLanguage("Room modes", "Raummoden")};
            actionButton.setText(buttonZ1OverlayAllFreq[0]);
            actionButton.setOnClickListener((viz) -> toggleOverlayMode(buttonZ1OverlayAllFreq, viz));

            // In the overlay, caption above the settings
            hintText = view.findViewById(R.id.textViewZ1OverlayLayout);
            hintText.setText(AppUtils.pickStringByLanguage("COLORS for Data ", "FARBEN f\u00fcr Daten ") +
                    String.format(Locale.ENGLISH, "%.0f ... %.0f dB", dataMinDb, dataMaxDb));

            colorRangeStartItems.clear();
            // Example: data from 42.7 to 98.3 dB gives a first start of 43 dB and a step of (int)
            // 2.78 = 2 dB. Starts run 43, 45, … up to 83, below 98.3 - 15.
            int colorRangeLow = (int) Math.ceil(dataMinDb); // lowest selectable start of the color range in dB
            int colorRangeSteps = (int) Math.max(1.0, ((dataMaxDb - dataMinDb) / 20));  // step size in dB
            int dbLow = Integer.MIN_VALUE;
            for (int colorRangeLow2 = colorRangeLow; colorRangeLow2 < Math.max(
                    dataMinDb + 1.0, dataMaxDb - 15.0); colorRangeLow2 += colorRangeSteps) {
                String label = colorRangeLow2 + " dB";
                colorRangeStartItems.add(new SpinnerItem<>(label, colorRangeLow2));
                // Keeps the last start within one step of minNearLevel. If none qualifies, dbLow
                // stays at the sentinel.
                if (Math.abs(colorRangeLow2 - minNearLevel) < colorRangeSteps)
                    dbLow = colorRangeLow2;

            }
            colorRangeStartSpinner =
                    view.findViewById(R.id.spinnerZ1OverlayColorRangeStart);
            ArrayAdapter<SpinnerItem<Object>> startPointAdapter =
                    new ArrayAdapter<SpinnerItem<Object>>(activity,
                            android.R.layout.simple_spinner_item, colorRangeStartItems);
            colorRangeStartSpinner.setAdapter(startPointAdapter);
            startPointAdapter.setNotifyOnChange(true);

            // Without a match near minNearLevel, the lowest start is preselected.
            int dbLow2 = dbLow == Integer.MIN_VALUE ? colorRangeLow : dbLow;
            selectSpinnerByValue(colorRangeStartSpinner, dbLow2);
            colorRangeStartSpinner.setOnItemSelectedListener
                    (new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {
                            if (autoScale) return;
                            updateDbRange();
                            updatePlot();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

            colorOptions.clear();
            // Item i - 1 holds a step of i dB, for 1 to 15 dB.
            for (int i = 1; i < 16; i++) {
                String label = " in " + i + " dB steps";
                colorOptions.add(new SpinnerItem<Object>(label, i));
            }
            colorRangeStepsSpinner =
                    view.findViewById(R.id.spinnerZ1OverlayColorRangeSteps);
            ArrayAdapter<SpinnerItem<Object>> interval =
                    new ArrayAdapter<SpinnerItem<Object>>(activity,
                            android.R.layout.simple_spinner_item, colorOptions);
            colorRangeStepsSpinner.setAdapter(interval);
            // initial step size depends on the level range
            colorRangeStepsSpinner.setSelection(maxNearLevel - minNearLevel > 30 ? 9 : 4);
            colorRangeStepsSpinner.setOnItemSelectedListener
                    (new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {
                            if (autoScale) return;
                            // Only the step size is stored in the setting; the range start is not
                            // persisted here.
                            colorStepsSetting.value = colorOptions.get(position).value;
                            updateDbRange();
                            updatePlot();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

            avgLabel = view.findViewById(R.id.textViewZ1OverlayToDB);  // dB statement in overlay

            colorSchemeItems.clear();

            for (HeatmapFormatter.ColorScheme colorScheme : HeatmapFormatter.ColorScheme.values()) {
                colorSchemeItems.add(new SpinnerItem<Object>(colorScheme.label, colorScheme.code));
            }
            colorSchemeSpinner = view.findViewById(R.id.spinnerZ1OverlayColorScm);
            ArrayAdapter<SpinnerItem<Object>> adapterColorScheme =
                    new ArrayAdapter<SpinnerItem<Object>>(activity,
                            android.R.layout.simple_spinner_item, colorSchemeItems);
            colorSchemeSpinner.setAdapter(adapterColorScheme);
            colorSchemeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!autoScale) {
                        colorSchemeSetting.value = colorSchemeItems.get(position).label;
                        updatePlot();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            plot = view.findViewById(R.id.XYPlotZ1);

            Button itemView = view.findViewById(R.id.buttonZ1OverlayExplain);
            setMeasurementsLink(itemView, activity, "ROOM");
            view.findViewById(R.id.buttonZ1Set).setOnClickListener((viz) -> {
                View overlay1 = view.findViewById(R.id.linearLayoutOverlayZ1);
                overlay1.setVisibility(View.VISIBLE);
            });
            // Must be set here, before onResume, because updatePlot and selectMeasurements read
            // curveGroups.
            curveGroups = Room.groupByMicConfig(activity, curves); // group by Mic positions
            SeriesGrouper grouper = new SeriesGrouper(curves);

            Spinner spinner = view.findViewById(R.id.spinnerZ1Measurement);
            ArrayAdapter<SpinnerItem<Vector<Measurement>>> measurementPlaceAdapter =
                    new ArrayAdapter<SpinnerItem<Vector<Measurement>>>(activity,
                            android.R.layout.simple_spinner_item, grouper.groups);
            // The measurement selector is hidden when there is at most one group to choose from.
            spinner.setVisibility(grouper.groups.size() <= 1 ? View.GONE : View.VISIBLE);
            // Fewer than five measurements shows an explanatory hint but still builds the map.
            if (curves.size() < 5) {
                String title = AppUtils.pickStringByLanguage(
                        "Hint: Very limited measurement data", "Hinweis: Sehr wenig Mess-Daten");
                String message = AppUtils.pickStringByLanguage(
                        "This parameterized sound pressure map shows loudness differences at different " +
                        "measurement locations. With enough measurements, it gives an overview of the sound distribution in the room.\n\n" +
                        " - Places with uniform sound pressure are suitable as listening places.\n" +
                        " - Places with high sound pressure at room modes are suitable for absorbers.",
                        "Diese parametrisierte Schalldruckkarte zeigt Lautst\u00e4rkeunterschiede an verschiedenen " +
                        "Messpl\u00e4tzen. Bei genug Messungen gibt sie einen \u00dcberblick \u00fcber die Schallverteilung im Raum.\n\n" +
                        " - Orte mit gleichm\u00e4\u00dfigem Schalldruck eignen sich als H\u00f6rpl\u00e4tze.\n" +
                        " - Orte mit hohem Schalldruck bei den Raummoden eignen sich f\u00fcr Absorber."
                        );
                AppUtils.showAlert(activity, title, message);
            }
            spinner.setAdapter(measurementPlaceAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent,
                                           View view, int position, long id) {
                    if (autoScale) return;     // ignored during initialization
                    // Re-group with the selected measurements
                    Vector<Measurement> selectedCurves =
                            grouper.groups.get(position).data;
                    curveGroups = Room.groupByMicConfig(activity, selectedCurves);
                    updatePlot();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            view.findViewById(R.id.buttonDoneZ1).setOnClickListener((viz) -> onDoneClicked(viz));
            view.findViewById(R.id.buttonZ1OverlayResetToDefault).setOnClickListener((viz) -> onResetClicked(viz));
            return view;
        }
    }

    /**
     * Fragment with the spectrogram settings (wavelet or FFT) and a preview plot.
     */
    public static class ImpulseFftSettings extends DialogFragment implements WaveletAnalyzer.ProgressListener {

        /**
         * Runs from the delayed main-thread callback posted in onResume.
         */
        private void resetPendingFlag(){
            initialized = false;
        }

        // now the parameters for the Spectrogram
        static String imageBase64;
        /**
         * Five colours, matching the five range labels, the five bubble series and the
         * start-plus-four-steps dB span.
         */
        int[] colorCodes = new int[]{Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED, Color.MAGENTA};
        HeatmapFormatter heatmapFormatter;
        XYPlot plot;
        PanZoom panZoom;
        static final StringSetting waveletOrFftOption = new StringSetting("spPlotWaveletOrFFT", "Wavelet or FFT", "Wavelet oder FFT", "wavelet", "wavelet");
        ToggleButton fftToggle;
        LinearLayout waveletOctLayout;
        Spinner waveletOctSpinner;
        TextView dbLabel;
        Spinner dbStartSpinner;
        Spinner dbStepSpinner;

        ArrayList<SpinnerItem<Object>> colorSchemeItems = new ArrayList<>();
        static final StringSetting colorSchemeOption = new StringSetting("spPlotColorScm", "Color scheme", "Farbschema", HeatmapFormatter.ColorScheme.CS_RAINBOW.label, HeatmapFormatter.ColorScheme.CS_RAINBOW.label);

        ArrayList<SpinnerItem<Object>> dbItems = new ArrayList<>();
        static final IntSetting dbPerColorOption = new IntSetting("spPlotDBPerColor", "color change after [dB]", "Farbwechsel nach [dB]", 1, 20, 10, 10);

        static final IntSetting slicesOption = new IntSetting("spPlotSlices", "Number of slices", "Zahl der Zeitscheiben", 1, 100, 20, 20);
        static final IntSetting waveletMsOption = new IntSetting("spPlotWAVELETms", "Wavelet ms", "Wavelet ms", 5, 100, 20, 30);
        static final IntSetting waveletOctSetting = new IntSetting("spPlotWaveletsPerOct", "Wavelets per Oct", "Wavelets per Oct", 1, 10, 1, 1);
        static final IntSetting startEndMsOption = new IntSetting("spPlotStart_1_N_ms", "First...last [ms]", "Erste...letzte [ms]", 10, 2000, 200, 200);
        static final IntSetting topFallMsOption = new IntSetting("spPlotFFTWndwTopAndFALLms", "Top+Fall [ms]", "Top+Fall [ms]", 2, 500, 50, 50);
        static final IntSetting riseMsOption = new IntSetting("spPlotFFTWndwRISEms", "Rise time [ms]", "Rise Time [ms]", 0, 100, 20, 20);
        /**
         * The upper bound of Integer.MAX_VALUE leaves smoothing effectively unbounded above.
         */
        static final IntSetting smoothingOption = new IntSetting("spPlotFrSmoothing", "Smoothing", "de", 0, Integer.MAX_VALUE, 2, 2);
        /**
         * The lower bound of -10 matches the floor that setupPlotAxes applies to the range axis.
         */
        static final IntSetting startMsOption = new IntSetting("spPlotWindow1STARTms", "Start [ms]", "\"Start [ms]", -10, 1000, -10, -10);

        static final IntSetting fftMsOption = new IntSetting("spPlotFFTms", "", "", 10, 500, 200, 200);
        static final IntSetting totalMsOption = new IntSetting("spPlotTOTALms", "", "", 100, 5000, 250, 250);


        ArrayList<SpinnerItem<Measurement>> curveItems= new ArrayList<>();
        double[] axisRanges = new double[3];

        String[] rangeLabels = new String[]{"-20","-10","0","10","20"};
        ArrayList<SpinnerItem<Object>> rangeStepsChoices = new ArrayList<>();
        final double minZoom;
        final double maxLevel;

        BubbleSeries[] bubbleSeries = new BubbleSeries[5];
        TextView fftDetailsText;
        TextView progressText;
        ProgressBar progressBar;

        private boolean initialized;
        AppUtils.Action closeListener;
        private Vector<Measurement> measurements;
        TextView rangeText;
        ResponseActivity activity;
        private int pendingRefreshes;

        public ImpulseFftSettings() {
            minZoom = 0.1;
            maxLevel = 10.0;
            pendingRefreshes = 0;
        }

        public static ImpulseFftSettings newInstance(ResponseActivity activity, AppUtils.Action closeListener) {
            ImpulseFftSettings ret= new ImpulseFftSettings();
            ret.closeListener = closeListener;
            return ret;
        }

        /**
         * Shows the analysis progress and redraws the plot with the curves analysed so far.
         */
        @Override
        public void onProgress(Measurement fgm, Measurement.AnalysisResult.AnalysisStage fgm_type, int iCurve,
                int percent, String progressMessage) {
            try {
                progressText.setText(progressMessage);
                progressBar.setProgress(percent);
                switch (fgm_type) {
                    case FG_INIT:
                        // A new analysis starts from an empty plot. Other stages not listed here
                        // leave the plot unchanged.
                        plot.clear();
                        return;
                    case FG_ADD: {
                        // redraw only after every fifth of the curves
                        int redrawEvery = fgm.waveletResult.scales.size() / 5;
                        if (redrawEvery != 0 && (iCurve + 1) % redrawEvery == 0) {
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
                // A heatmap needs at least two time slices, so with 0 or 1 scale nothing is added.
                if (fgm.waveletResult.scales.size() >= 2) {
                    boolean raMeterConfigOk = ApplicationHifiApps.sharedLogic.cache.isAnyOwned(activity, //
                                    true, //
                                    SetupPreferenceActivity.BuildConfiguration.Product.ra_meter, //
                                    "ra_meter.sp_wf");
                    // The post-increment counts every check that reaches it, not only the shown
                    // toasts. The hint therefore appears at most 10 times per fragment, and only
                    // when more than one measurement is loaded.
                    if (!raMeterConfigOk && measurements.size() > 1 && (pendingRefreshes++ < 10)) {
                        AppUtils.showToastLong("100 - 500 Hz " + AppUtils.pickStringByLanguage("hidden. ", "ausgeblendet. ") + getString(R.string.need_ra_meter_sp_wf) + " Spectrogram and Waterfall", activity);
                    }
                    // This is the fraction of curves analysed so far. For example, iCurve 9 of 20
                    // scales gives 0.5, and the last curve gives 1.0.
                    double xdMax = ((iCurve + 1.0) / fgm.waveletResult.scales.size());
                    ArrayList<Number> xObj = new ArrayList<>();
                    ArrayList<Number> zObj = new ArrayList<>();
                    ArrayList<Number> yObj = new ArrayList<>();
                    // On FG_LAST every scale is drawn. Otherwise only the scales up to and
                    // including iCurve are drawn. The Math.min in the loop bound keeps an iCurve
                    // past the end from indexing beyond the list.
                    int iMax = (fgm_type == Measurement.AnalysisResult.AnalysisStage.FG_LAST)
                            ? fgm.waveletResult.scales.size() : iCurve + 1;
                    for (int iCurve2 = 0; iCurve2 < Math.min(iMax, fgm.waveletResult.scales.size()); //
                            iCurve2++) {
                        Measurement.AnalysisResult.ScaleEntry episodeVector = fgm.waveletResult.scales.get(iCurve2);
                        for (int iF = 0; iF < episodeVector.freqs.length; //
                                iF++) {
                            // without the license, 100 - 500 Hz are hidden
                            if (raMeterConfigOk || !(episodeVector.freqs[iF] > 100D && episodeVector.freqs[iF] < 500D)) {
                                xObj.add(episodeVector.freqs[iF]);
                                zObj.add(episodeVector.timeMs);
                                yObj.add(episodeVector.levels[iF]);
                            }
                        }
                    }
                    // The time step is a tenth of the duration, capped at 5. A duration of 20
                    // gives 2, and a duration of 100 gives 5.
                    double timeStep = Math.min(fgm.waveletResult.duration / 10.0, 5.0);
                    // The size grows with log2 of the sample count and is never below 0.5. For
                    // example, 65536 samples give 16 * 0.0001 / 2 = 0.0008 at time step 2, so the
                    // 0.5 floor applies. The floor is exceeded only for very small time steps.
                    double pointSize = Math.max(0.5, Math.log(fgm.waveletResult.sampleCount) / Math.log(2.0) * 0.0001 / timeStep);
                    addHeatmapSeries(xObj, zObj, yObj, xdMax, pointSize);
                }
            } catch (Exception e) {
                // Exceptions are logged and not rethrown, so a failed redraw does not stop the
                // analysis that reports the progress.
                Object waterfallData = fgm.waveletResult;
                Logger.logError(activity, logTag, "93754 _iCurve=" + iCurve + " _fgm=" + fgm_type + " waterfallData="
                        + (waterfallData == null ? "NULL" : waterfallData), e);
            }
        }

        /**
         * Synchronized on this fragment, so callers on different threads cannot interleave the
         * plot reset with the start of a new render.
         */
        private synchronized void setupPlotAxes(String source) {
            // The range axis never starts below -10 ms and always spans at least up to 100 ms. For
            // example, start -10 and first...last 200 give a range of -10 to 210.
            int yMin = Math.max(-10, startMsOption.value);
            int yMax = Math.max(100,startEndMsOption.value- startMsOption.value);
            plot.setUserDomainOrigin(20);
            plot.setUserRangeOrigin(0);
            plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 5000);
            plot.setDomainBoundaries(20, 20000, BoundaryMode.FIXED);
            plot.setRangeBoundaries(yMin, yMax, BoundaryMode.FIXED);
            // Outer limits match the fixed boundaries: 20 to 20000 Hz on a log10 axis, plus the
            // computed ms range.
            plot.getOuterLimits().set(20,20000, yMin, yMax);
            if (!fftToggle.isChecked()) {
                plot.setRangeLabel("(1/" + waveletOctSetting.value +" oct Wavelet)");
            }else{
                plot.setRangeLabel("(FFT "+ AppUtils.pickStringByLanguage("Bandwidth ","Bandbreite ") + (topFallMsOption.value + riseMsOption.value) +" ms ");
            }
            plot.setDomainLabel("Hz");
            PlotExtras.setLog10Scale(plot, true);
            // The data of the selected curve item is the measurement that gets rendered. The cast
            // expects a SpinnerItem holding a Measurement.
            SpinnerItem<Measurement> selectedItem = (SpinnerItem<Measurement>) modeSpinner.getSelectedItem();
            {
                startRendering(selectedItem.data, source);
            }
            plot.redraw();
        }

        private void updateDbSummary(){
            try {
                int start = ((SpinnerItem<Object>) dbStartSpinner.getSelectedItem()).value;
                int inc = ((SpinnerItem<Object>) dbStepSpinner.getSelectedItem()).value;
                // The scale has five colour bands, so the top is start plus four steps. For
                // example, start -20 and step 10 give "to 20 dB". If either spinner has no
                // selection, the cast or dereference throws and the label falls back to "-".
                dbLabel.setText(String.format(Locale.ENGLISH, "to %d dB", start +4*inc));
            }catch (Exception ex){
                Logger.logError(activity, logTag, "56745 ", ex);
                dbLabel.setText("-");
            }
        }


        /**
         * Given to the FFT setup fragment. When it closes, the summary and the plot are rebuilt
         * with the edited FFT values.
         */
        public class CloseListener implements AppUtils.Action {
            @Override
            public void perform() {
                updateSummaryText();
                setupPlotAxes("SPCloseListener");
            }
        }

        /**
         * The plot is cleared and progress reset to 0 before any task starts.
         */
        private void startRendering(Measurement measurement, String source) {
            try {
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
                    // The static cancel is called before either the wavelet or the FFT task is
                    // created. Both tasks report back to this fragment as the progress listener.
                    WaveletAnalyzer.AnalysisTask.cancel();
                    if (waveletAnalysis) {
                        WaveletAnalyzer.AnalysisTask waletTask = new WaveletAnalyzer.AnalysisTask(activity, true,  waveletOctSetting.value, totalMsOption.value, measurement, this);
                        // The thread name carries the caller's source tag, so each render can be
                        // traced to the action that started it.
                        new Thread(waletTask, "WaveletsSP_"+source).start();
                    }else {
                        Measurement.FftTask fftTask = new Measurement.FftTask(activity, measurement, riseMsOption.value, topFallMsOption.value, startEndMsOption.value, startMsOption.value, slicesOption.value, smoothingOption.value, this);
                        new Thread(fftTask, "FFT_SP_"+source).start();
                    }
                }
            }catch (Exception ex){
                Logger.logError(activity, logTag, "45790 ",ex);
            }
        }

        private void updateSummaryText() {
            // at most one curve per ms of the start range
            int slices = startEndMsOption.value / 1 + 1;
            // With a start range of 19 ms, at most 20 slices fit. If 30 slices are set, the text
            // reads "reduced to 20".
            String reducedInfo = slices < slicesOption.value
                    ? " reduced to " + slices + " (min. 1 ms between curves)"
                    : "";
            String fftWindow = "";
            if ("fft".equals(waveletOrFftOption.value)){
                // The shown bandwidth is 1000 divided by the window length in ms. For example, 20
                // ms rise plus 50 ms top+fall gives 70 ms, printed as "(14 Hz)". After loading,
                // the sum is at least 0 + 2 = 2 ms, so the divisor is never zero.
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
            // 16 levels times 10 frequencies give 160 points, so the three lists always end up the
            // same length.
            int Hz10 = 20, Hz20 = 50, Hz40 = 100, Hz80 = 200, Hz160 = 500, Hz320 = 1000, Hz640 = 2000, Hz1280 = 5000, Hz2560 = 10000, Hz5120 = 20000;
            int[] Hz;
            Hz = new int[]{Hz10, Hz20, Hz40, Hz80, Hz160, Hz320, Hz640, Hz1280, Hz2560, Hz5120};
            int deg0 = 0, deg1 = 10, deg2 = 20, deg3 = 30, deg4 = 40, deg5 = 50, deg6 = 60, deg7 = 70, deg8 = 80, deg9 = 90, deg10 = 100, deg11 = 110, deg12 = 120, deg13 = 130, deg14 = 140, deg15 = 150;
            int[] degs;
            degs = new int[]{deg0, deg1, deg2, deg3, deg4, deg5, deg6, deg7, deg8, deg9, deg10, deg11, deg12, deg13, deg14, deg15};
            for (int degIndex = 0; degIndex < degs.length; degIndex++) {
                int DEG = degs[degIndex];
                for (int HzIndex = 0; HzIndex < Hz.length; HzIndex++) {
                    int HZ = Hz[HzIndex];

                    freq.add(HZ);
                    deg.add(DEG);
                    // At levels 50 and 100, 200 Hz gets -1, 100 Hz and 1000 Hz get 1, and every
                    // other point gets 0.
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

        private void addHeatmapSeries(ArrayList<Number> Hz, ArrayList<Number> deg, ArrayList<Number> z, double amplification, double rangeSteps_10dB) {
            try {
                BubbleSeries series = new BubbleSeries(Hz, deg, z, "", "SERIES_HEATMAP");
                plot.clear();
                heatmapFormatter = new HeatmapFormatter();
                heatmapFormatter.setLegendIconEnabled(false);
                heatmapFormatter.renderFraction = amplification;
                heatmapFormatter.power = rangeSteps_10dB;
                heatmapFormatter.interpolation = HeatmapFormatter.InterpolationMode.FIRST_F_2ND_T;
                String label = ((SpinnerItem<?>) colorSchemeSpinner.getSelectedItem()).label;
                heatmapFormatter.colorScheme = HeatmapFormatter.ColorScheme.fromLabel(label);
                // These bounds are only set while dbItems has entries. The FFT/wavelet toggle
                // empties it, so the next series keeps the formatter's own bounds.
                if (dbItems.size() > 0) {
                    int start = ((SpinnerItem<Object>) dbStartSpinner.getSelectedItem()).value;
                    int inc = ((SpinnerItem<Object>) dbStepSpinner.getSelectedItem()).value;
                    heatmapFormatter.minValue = start;
                    // Same five-band span as the summary label: the maximum is four steps above
                    // the start. For example, start -20 and step 10 give a range of -20 to 20.
                    heatmapFormatter.maxValue = start + inc * 4;
                }
                plot.addSeries(series, heatmapFormatter);
                // The legend icon is switched back on only after the series is added.
                heatmapFormatter.setLegendIconEnabled(true);
                plot.getLegend().setDrawIconBorderEnabled(false);
                // Relative width 1 sets the legend to the plot's full width, and the icon takes
                // the same size.
                plot.getLegend().getSize().setWidth(new SizeMetric(1, SizeMode.RELATIVE));

                plot.getLegend().setIconSize(plot.getLegend().getSize());
                plot.setDomainLabel("SPL in dB");
                plot.redraw();
            }catch (Exception ex){
                Logger.logError(activity, logTag, "93755 ", ex);
            }
        }

        public static StringBuilder buildSettingsHtml(){
            StringBuilder builder = new StringBuilder("<table class=\"table\"><thead>\n");
            // The German text appends "m", giving "Spectrogramm".
            builder.append("<tr><th colspan=2>Spectrogram"+AppUtils.pickStringByLanguage("","m")+"</th></tr>\n");
            builder.append("</thead><tbody>\n");
            // Only a null or empty image skips the settings rows. With an image, FFT adds rise and
            // top+fall rows; anything else adds the wavelets-per-octave row.
            if (imageBase64==null || imageBase64.length()==0){
                builder.append("<tr><td colspan=2>"+ AppUtils.pickStringByLanguage("No graphics","Keine Graphik") +"</td></tr>\n");
            }else{
                builder.append("<tr><td>"+ waveletOrFftOption.getLabel() +"</td><td>"+ waveletOrFftOption.value +"</td></tr>\n");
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
         * With defaults true, every key gets its default value; otherwise it gets the current
         * value. Hashtable rejects null values, so both string settings must hold a value here.
         */
        public static void putSettings(Hashtable<String,String> settings, boolean defaults) {
            settings.put(waveletOrFftOption.key, defaults?waveletOrFftOption.defaultValue:waveletOrFftOption.value);
            settings.put(colorSchemeOption.key, defaults?colorSchemeOption.defaultValue:colorSchemeOption.value);
            settings.put(dbPerColorOption.key, ""+(defaults?dbPerColorOption.defaultValue:dbPerColorOption.value));
            settings.put(waveletOctSetting.key, ""+(defaults?waveletOctSetting.defaultValue:waveletOctSetting.value));
            settings.put(totalMsOption.key, ""+(defaults?totalMsOption.defaultValue:totalMsOption.value));
            settings.put(waveletOctSetting.key, ""+(defaults?1:waveletOctSetting.value));
            settings.put(smoothingOption.key, ""+(defaults?2:smoothingOption.value));
            settings.put(topFallMsOption.key, ""+(defaults?topFallMsOption.defaultValue:topFallMsOption.value));
            settings.put(startEndMsOption.key, ""+(defaults?startEndMsOption.defaultValue:startEndMsOption.value));
            settings.put(waveletMsOption.key, ""+(defaults?waveletMsOption.defaultValue:waveletMsOption.value));
            settings.put(riseMsOption.key, ""+(defaults?riseMsOption.defaultValue:riseMsOption.value));
            settings.put(slicesOption.key, ""+(defaults?slicesOption.defaultValue:slicesOption.value));
            settings.put(startMsOption.key, ""+(defaults?startMsOption.defaultValue:startMsOption.value));
        }

        /**
         * A settings fragment is opened only while no image exists. On that path the return value
         * is null; the image appears after Done is pressed.
         */
        public static String showSettingsAndGetImage(ResponseActivity activity, AppUtils.Action closeListener) {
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

        private void loadSettingsToUi() {
            Hashtable<String, String> settings = ApplicationHifiApps.sharedLogic.settings;
            // Hashtable.get returns null for a missing key. The later "fft".equals checks treat
            // null as wavelet.
            colorSchemeOption.value = settings.get(colorSchemeOption.key);
            waveletOrFftOption.value = settings.get(waveletOrFftOption.key);
            selectSpinnerByLabel(colorSchemeSpinner, colorSchemeOption.value);

            // Each integer setting is replaced with the parse of its stored text, using its own
            // default and bounds.
            IntSetting.loadValue(settings, dbPerColorOption);
            IntSetting.loadValue(settings, waveletOctSetting);
            IntSetting.loadValue(settings, totalMsOption);
            fftToggle.setChecked("fft".equals(waveletOrFftOption.value));
            selectSpinnerByValue(waveletOctSpinner, waveletOctSetting.value);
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

        Spinner colorSchemeSpinner;
        Spinner modeSpinner;

        private void onDoneClicked(View view) {

            Logger.logAction(getActivity(), true, logTag, Logger.ActionType.last_UI_action, ".buttonDoneSp.onClick");
            // The image is stored before the close listener runs, so the listener sees the new
            // imageBase64.
            imageBase64 = PlotExtras.getAsImgBASE64(plot, activity);
            dismiss();
            if (closeListener!=null){
                closeListener.perform();
            }
        }

        private void onResetClicked(View view) {

            Logger.logAction(getActivity(), true, logTag, Logger.ActionType.last_UI_action, ".buttonSpReset.onClick");
            setupPlotAxes("SpReset");
        }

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
            // both reflect the new choice. heatmapFormatter may still be null before the first result.
            waveletOrFftOption.value = fftToggle.isChecked() ? "fft" : "wavelet";
            waveletOctLayout.setVisibility("wavelet".equals(waveletOrFftOption.value) ? View.VISIBLE : View.GONE);
            updateSummaryText();
            // Emptying dbItems and setting both bounds to NaN drops the dB range of the previous
            // analysis type.
            dbItems.clear();
            if (heatmapFormatter != null) {
                heatmapFormatter.maxValue = Double.NaN;
                heatmapFormatter.minValue = Double.NaN;
            }
            setupPlotAxes("FftWavelet");
        }

        private void onRestoreDefaultsClicked(View view) {
            // Defaults are written into the shared settings first, and the UI then reloads from
            // those settings.
            ImpulseFftSettings.putSettings(ApplicationHifiApps.sharedLogic.settings, true);
            loadSettingsToUi();
        }

        private void onOverlayCloseClicked(View anchor, View dialogView) {
            anchor.findViewById(com.calvirio.sp_setup.R.id.linearLayoutOverlaySP).setVisibility(View.GONE);
            PlotSettings.saveSettings(activity, null, "buttonSPOverlayClose");
        }

        @Override
        public void onResume() {
            super.onResume();
            try {
                Vector<Measurement> measurements = activity.getMeasurements();
                this.measurements = measurements;
                // Settings are loaded before the axes are set up, because the axis range and the
                // render task read the loaded values.
                loadSettingsToUi();
                // clear the pending flag 100 ms later
                Handler handler = new Handler(Looper.getMainLooper());
                // The callback runs on the main thread at least 100 ms later, so setupPlotAxes
                // below runs first.
                handler.postDelayed(() -> resetPendingFlag(), 100);
                setupPlotAxes("onResume");
           }
            catch (Exception ex){
                Logger.logError(activity, logTag, "46379 ", ex);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_response_sp, container, false);
            // This is set before any adapter is attached. Selections reported while the spinners
            // are being filled therefore do not trigger a replot.
            initialized = true;
            if (activity == null) {
                // An activity assigned before the view is created is kept. Otherwise it is taken
                // from getActivity() and must be a ResponseActivity.
                activity = (ResponseActivity) getActivity();
            }
            boolean raMeterConfigOk = ApplicationHifiApps.sharedLogic.cache.isAnyOwned(activity, true,
                    SetupPreferenceActivity.BuildConfiguration.Product.ra_meter, "ra_meter.sp_wf");
            view.findViewById(R.id.linearLayoutSPOverlayDemoModus)
                    .setVisibility(raMeterConfigOk ? View.GONE : View.VISIBLE);
            setBillingButton(activity, (Button) view.findViewById(R.id.buttonSPOverlayShop));
            plot = view.findViewById(R.id.XYPlotSp);
            plot.addListener(new PlotDrawListener());
            // Drawing on the main thread makes onAfterDraw run there too. PlotDrawListener relies
            // on this because it changes spinner adapters and text views.
            plot.setRenderMode(Plot.RenderMode.USE_MAIN_THREAD);
            panZoom = PanZoom.attach(plot, PanZoom.Pan.BOTH, PanZoom.Zoom.STRETCH_BOTH);
            colorSchemeItems.clear();
            for (HeatmapFormatter.ColorScheme scheme : HeatmapFormatter.ColorScheme.values()) {
                colorSchemeItems.add(new SpinnerItem<Object>(scheme.label, scheme.code));
            }
            styleGraph(plot);
            modeSpinner = view.findViewById(R.id.spinnerSPselectM);
            measurements = activity.getMeasurements();
            curveItems.clear();
            // The value of each item is its index in measurements, and data holds the same
            // measurement.
            for (int i = 0; i < measurements.size(); i++) {
                SpinnerItem<Measurement> item = new SpinnerItem<>(measurements.get(i).getLabel() + " "
                        + measurements.get(i).getSubtitle() + "/" + measurements.get(i).getLabel(), i);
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
                    dbItems.clear();
                    // NaN marks the range as unknown. The formatter can then take the new
                    // measurement's range, and PlotDrawListener waits until both bounds are known
                    // again.
                    if (heatmapFormatter != null) {
                        heatmapFormatter.maxValue = Double.NaN;
                        heatmapFormatter.minValue = Double.NaN;
                    }
                    setupPlotAxes("selectM");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Snackbar.make(view, "Nothig selected", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            });
            ((Button) view.findViewById(R.id.buttonDoneSp)).setOnClickListener(v -> onDoneClicked(v));
            ((Button) view.findViewById(R.id.buttonSpSet))
                    .setOnClickListener(v -> view.findViewById(R.id.linearLayoutOverlaySP)
                            .setVisibility(View.VISIBLE));
            ((Button) view.findViewById(R.id.buttonSpReset)).setOnClickListener(v -> onResetClicked(v));
            fftDetailsText = view.findViewById(R.id.textViewSPOverlayFFTDetails);
            view.findViewById(R.id.buttonSPOverlayChangeFFT).setOnClickListener(v -> onFftSetupClicked(v));
            waveletOctLayout = view.findViewById(R.id.linearLayoutSPOverlayWaveletOct);
            fftToggle = view.findViewById(R.id.toggleButtonSPOverlayFftWavelet);
            fftToggle.setOnClickListener(v -> onFftWaveletToggled(v));
            waveletOctSpinner = view.findViewById(R.id.spinnerSPOverlayWaveletOct);
            ArrayAdapter<SpinnerItem<Object>> octaveAdapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item, createOctaveOptions());
            waveletOctSpinner.setAdapter(octaveAdapter);
            waveletOctSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                    if (initialized) {
                        return;
                    }
                    // A fresh option list is built here. The position is valid only while
                    // createOctaveOptions returns the same entries in the same order as the
                    // adapter list.
                    waveletOctSetting.value = createOctaveOptions().get(position).value;
                    setupPlotAxes("WaveletOct");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            progressBar = view.findViewById(R.id.progressBarSPOverlay);
            progressText = view.findViewById(R.id.textViewSPOverlayProgress);
            rangeText = view.findViewById(R.id.textViewSPOverlayLayout);
            dbStartSpinner = view.findViewById(R.id.spinnerSPOverlayColorRangeStart);
            ArrayAdapter<SpinnerItem<Object>> rangeStartAdapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item, dbItems);
            dbStartSpinner.setAdapter(rangeStartAdapter);
            rangeStartAdapter.setNotifyOnChange(true);
            dbStartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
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
            dbStepSpinner = view.findViewById(R.id.spinnerSPOverlayColorRangeSteps);
            ArrayAdapter<SpinnerItem<Object>> rangeStepsAdapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item, rangeStepsChoices);
            dbStepSpinner.setAdapter(rangeStepsAdapter);
            dbStepSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                    if (initialized) {
                        return;
                    }
                    // The chosen step is stored in the static setting, so it is shared by all
                    // instances and outlives this fragment.
                    dbPerColorOption.value = rangeStepsChoices.get(position).value;
                    updateDbSummary();
                    setupPlotAxes("RangeSteps");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            dbLabel = view.findViewById(R.id.textViewSPOverlayToDB);
            colorSchemeSpinner = view.findViewById(R.id.spinnerSPOverlayColorScm);
            ArrayAdapter<SpinnerItem<Object>> colorSchemeAdapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item, colorSchemeItems);
            colorSchemeSpinner.setAdapter(colorSchemeAdapter);
            colorSchemeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                    if (initialized) {
                        return;
                    }
                    // The scheme is stored by its title, not by its code.
                    colorSchemeOption.value = colorSchemeItems.get(position).label;
                    setupPlotAxes("ColorScm");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            setMeasurementsLink((Button) view.findViewById(R.id.buttonSPOverlayExplain), activity, "SP");
            view.findViewById(R.id.buttonSPOverlayResetToDefault).setOnClickListener(v -> onRestoreDefaultsClicked(v));
            view.findViewById(R.id.buttonSPOverlayClose).setOnClickListener(v -> onOverlayCloseClicked(view, v));
            return view;
        }

        /**
         * Fills the dB range spinners once the value range of the drawn data is known.
         */
        class PlotDrawListener implements PlotListener {
            @Override
            public void onAfterDraw(Plot plot2, Canvas canvas) {
                // The lists are filled only once per data range. Clearing dbItems and setting
                // min/max back to NaN (as the measurement spinner does) makes the next draw
                // rebuild them.
                if (heatmapFormatter != null && dbItems.size() == 0
                        && !Double.isNaN(heatmapFormatter.minValue) && !Double.isNaN(heatmapFormatter.maxValue)) {
                    // The number of whole dB in the data is clamped to 4..1000. For example, min
                    // -62.3 and max -18.7 give a difference of 43.6, so nRange is 43 and there are
                    // 44 selection entries.
                    final int nRange = (int) Math
                            .min(1000.0, Math.max(4.0, (heatmapFormatter.maxValue - heatmapFormatter.minValue)));
                    final int nRangeSelectionEntries = nRange + 1;
                    // The start lies at least 1 dB below the minimum and at least 12 dB below the
                    // maximum. The int cast truncates toward zero. In the example, min(-63.3,
                    // -30.7) is -63.3, which becomes -63.
                    final int dbRangeStart = (int) Math.min(heatmapFormatter.minValue - 1.0,
                            heatmapFormatter.maxValue - 12.0);
                    // Locale.ENGLISH keeps a decimal point in the dB values whatever the device
                    // locale is.
                    rangeText.setText(String.format(Locale.ENGLISH, //
                            AppUtils.pickStringByLanguage("Colors (values %.1f dB - %.1f dB)",
                                    "Farben (Werte %.1f dB - %.1f dB)"),
                            heatmapFormatter.minValue, heatmapFormatter.maxValue));
                    final int step = Math.max(1, nRangeSelectionEntries / 20);
                    for (int dbValKey = dbRangeStart; dbValKey < dbRangeStart + nRangeSelectionEntries; //
                            dbValKey += step) {
                        dbItems.add(new SpinnerItem<Object>(dbValKey + " dB", dbValKey));
                    }
                    int _nDbSteps = (int) Math.max(1.0,
                            (heatmapFormatter.maxValue - heatmapFormatter.minValue) / 4.0);
                    rangeStepsChoices.clear();
                    for (int i = 1; i <= 20; i++) {
                        rangeStepsChoices.add(new SpinnerItem<Object>(" in " + i + " dB steps", i));
                    }
                    if (_nDbSteps > 20) {
                        rangeStepsChoices.add(new SpinnerItem<Object>(" in " + _nDbSteps + " dB steps", _nDbSteps));
                    }
                    ((ArrayAdapter<?>) dbStartSpinner.getAdapter()).notifyDataSetChanged();
                    ((ArrayAdapter<?>) dbStepSpinner.getAdapter()).notifyDataSetChanged();
                    selectSpinnerByValue(dbStartSpinner, dbRangeStart);
                    selectSpinnerByValue(dbStepSpinner, _nDbSteps);
                }
            }

            @Override
            public void onBeforeDraw(Plot plot, Canvas canvas) {
            }
        }

    }

    /**
     * Dialog showing the waterfall plot of a measurement together with its settings.
     */
    public static class FftResponseFragment extends DialogFragment implements WaveletAnalyzer.ProgressListener {

        TextView detailsText;
        ToggleButton fftToggle;
        /**
         * This runs after the FFT window setup dialog, so the info text and plot pick up the new
         * window values.
         */
        public class FftListener implements AppUtils.Action {

            @Override
            public void perform() {
                updateInfoText();
                FftResponseFragment.this.updatePlot();
            }
        }

        /**
         * These settings are static, so every dialog instance and the static HTML builders share
         * the same values.
         */
        static final StringSetting modeSetting = new StringSetting("wfPlotWaveletOrFFT", "Mode", "Arbeitsweise", "wavelet", "wavelet");
        static String imageBase64;
        static final IntSetting layoutDistDbSetting = new IntSetting("wfPlotLayoutDistDB", "Vertical distance between slices [dB]", "Vertikaler Abstand der Zeitscheiben [dB]", 0, 50, 2, 2);
        static final IntSetting slicesSetting = new IntSetting("wfPlotSlices", "Number of slices", "Zahl der Zeitscheiben", 1, 100, 20, 20);
        static final IntSetting waveletMsSetting = new IntSetting("wfPlotWAVELETms", "Wavelet ms", "Wavelet ms", 5, 100, 20, 30);
        static final IntSetting waveletsPerOctSetting = new IntSetting("wfPlotWaveletsPerOct", "Wavelets per Oct", "Wavelets per Oct", 1, 10, 1, 1);
        static final IntSetting rangeSetting = new IntSetting("wfPlotStart_1_N_ms", "First...last [ms]", "Erste...letzte [ms]", 10, 2000, 200, 200);
        static final IntSetting topFallSetting = new IntSetting("wfPlotFFTWndwTopAndFALLms", "Top+Fall [ms]", "Top+Fall [ms]", 2, 500, 50, 50);
        static final IntSetting riseSetting = new IntSetting("wfPlotFFTWndwRISEms", "Rise time [ms]", "Rise Time [ms]", 0, 100, 20, 20);
        /**
         * The smoothing setting has no upper limit beyond the int range.
         */
        static final IntSetting smoothingSetting = new IntSetting("wfPlotFrSmoothing", "Smoothing", "de", 0, Integer.MAX_VALUE, 2, 2);
        static final IntSetting startOffsetSetting = new IntSetting("wfPlotWindow1STARTms", "Start [ms]", "\"Start [ms]", -10, 1000, -10, -10);
        Spinner waveletsSpinner;
        String[] modeNames = new String[] { AppUtils.pickStringByLanguage("BAND WIDTH", "BANDBREITE"),
                AppUtils.pickStringByLanguage("TOTAL TIME", "GESAMT ZEIT") };
        boolean dirty;
        ArrayList<SpinnerItem<Object>> modeChoices = new ArrayList<>();
        ArrayList<SpinnerItem<Measurement>> bandChoices = new ArrayList<SpinnerItem<Measurement>>();
        PanZoom panZoom;

        @Override public void onResume() {
            super.onResume();
            try {
                measurements = activity.getMeasurements();
                loadSettings();

                // clearDirty runs 100 ms later on the main thread, so it comes after loadSettings
                // and updatePlot below have already changed the controls.
                new Handler(Looper.getMainLooper()).postDelayed(() -> clearDirty(), 100L);
                updatePlot();
            } catch (Exception e) {
                Logger.logError(activity, logTag, "48375 ", e);
            }
        }
        private Vector<Measurement> measurements;
        XYPlot plot;
        ResponseActivity activity;
        AppUtils.Action callback;
        String[] colors;

        @Override
        public void onProgress(Measurement m, Measurement.AnalysisResult.AnalysisStage stage, int cha, int totalCha, String messageOrNull) {
            // The gradient is rebuilt only when it has fewer colors than there are result entries.
            // It always holds at least three colors, so colors[cha] stays in range for every
            // entry.
            if(colors == null || colors.length < m.waveletResult.scales.size()) {
                colors = RoomModeSeries.createColorGradient(Math.max(3,m.waveletResult.scales.size()), m.color, "#999999");
            }

            switch (stage) {
                case FG_INIT:
                    plot.clear();
                    break;
                case FG_CANCEL_DONE:
                    plot.clear();
                    break;
                case FG_ADD: case FG_LAST:
                    double factor = m.waveletResult.getReferenceLevel();
                    Measurement.AnalysisResult.ScaleEntry entry = m.waveletResult.scales.get(cha);
                    final FixedSizeEditableXYSeries s = new FixedSizeEditableXYSeries("", entry.freqs.length);
                    boolean hasRaMeter = ApplicationHifiApps.sharedLogic.cache.isAnyOwned(activity,true,
                            SetupPreferenceActivity.BuildConfiguration.Product.ra_meter,"ra_meter.sp_wf");
                    if(!hasRaMeter && measurements.size() > 1)
                        AppUtils.showToastLong("100 - 500 Hz "+AppUtils.pickStringByLanguage("hidden. ", "ausgeblendet. ") +
                                getString(R.string.need_ra_meter_sp_wf) + " Spectrogram and Waterfall", activity
                        );

                    // Without the RA meter feature the points between 100 and 500 Hz are left out
                    for(int i=0;i<entry.freqs.length;i++) {
                        final double freq = entry.freqs[i];
                        // Strict bounds: points at exactly 100 Hz and 500 Hz are still plotted
                        // when the RA meter feature is missing.
                        if(hasRaMeter || !(freq > 100 && freq < 500)) {
                            s.setX(freq, i);
                            // Each slice is drawn relative to the reference level and shifted down
                            // by the slice distance times its index. With a distance of 2 dB,
                            // slice 3 sits 6 dB lower.
                            s.setY(entry.levels[i] - factor - (layoutDistDbSetting.value * cha), i);
                        }
                    }
                    int lineColor = Color.parseColor(colors[cha]);
                    // The fill shade is the slice index as a fraction of the slice count. FFT mode
                    // divides by the configured slice count and wavelet mode by the number of
                    // result entries, so slice 5 of 20 maps to 0.25.
                    int fillColor = HeatmapRenderer.colorFor(1d*cha/(fftToggle.isChecked() ? slicesSetting.value : m.waveletResult.scales.size()), HeatmapFormatter.ColorScheme.CS_BLACK);
                    LineAndPointFormatter f = new LineAndPointFormatter(lineColor, null, fillColor, null);

                    f.getLinePaint().setStrokeWidth(1);
                    f.setLegendIconEnabled(false);
                    if(m.dashLength != 0) {
                        f.getLinePaint().setStyle(Paint.Style.STROKE);
                        // The dash pattern is the measurement's dash length followed by a 5 pixel
                        // gap.
                        f.getLinePaint().setPathEffect(new DashPathEffect(new float[]{m.dashLength, 5}, 0));
                    }
                    f.setInterpolationParams(new CatmullRomInterpolator.Params(10, CatmullRomInterpolator.Type.Centripetal));

                    plot.addSeries(s, f);
                    plot.redraw();
                    break;
                default:
                    break;
            }
        }

        int renderRun;

        public void startRendering(Measurement m) {
            try {
                plot.clear();
                WaveletAnalyzer.AnalysisTask.cancel();
                // an FFT task still running for an earlier start reports into nothing
                final int run = ++renderRun;
                WaveletAnalyzer.ProgressListener latest = (mm, st, c, t, msg) -> { if (run == renderRun) onProgress(mm, st, c, t, msg); };
                if(!fftToggle.isChecked()) {
                    // The wavelet analysis length covers the whole window plus the range. With 20
                    // ms rise, 50 ms top+fall and 200 ms range it is 270 ms.
                    int ms = (riseSetting.value + topFallSetting.value) + rangeSetting.value;
                    WaveletAnalyzer.AnalysisTask task = new WaveletAnalyzer.AnalysisTask(activity, false, waveletsPerOctSetting.value, ms, m, latest);
                    // The analysis runs on its own thread and reports each slice back through
                    // onProgress.
                    new Thread(task,"GarborWaveletsWF").start();
                } else {
                    new Thread(new Measurement.FftTask(activity, m, riseSetting.value, topFallSetting.value, rangeSetting.value, startOffsetSetting.value, slicesSetting.value, smoothingSetting.value, latest),"FFT_WF").start();
                }
            } catch (Exception e) {
                Logger.logError(activity, logTag,"46745 ", e);
            }
        }

        Spinner modeSpinner;
        Spinner bandSpinner;

        /**
         * This builds the start and range lines. The FFT window line is added only in FFT mode.
         */
        private void updateInfoText() {
            // This is how many curves fit in the range at 1 ms spacing. A 200 ms range allows 201.
            int rCh = rangeSetting.value / 1 + 1;
            String details = "";
            if(rCh < slicesSetting.value) {
                details = " reduced to "+rCh+" (min. 1 ms between curves)";
            }
            String info = "";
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

        private void onModeToggled(View v) {
            modeSetting.value = fftToggle.isChecked() ? "fft" : "wavelet";
            // The wavelet spinner is visible only while wavelet mode is selected.
            waveletsSpinner.setVisibility("wavelet".equals(modeSetting.value) ? View.VISIBLE : View.GONE);
            updateInfoText();
            updatePlot();
        }

        private void onDistanceChanged(Button buttonPrev, View dialog, View view) {
            int add = (view == buttonPrev) ? -1 : 1;
            // The button steps the distance by 1 dB and keeps it between 0 and 25.
            layoutDistDbSetting.value = Math.min(Math.max(0, layoutDistDbSetting.value + add), 25);
            final TextView distText = dialog.findViewById(R.id.textViewWFOverlayDist);

            distText.setText(layoutDistDbSetting.value+" dB");
            updatePlot();
        }

        private void onRefresh(View view) {
            // The defaults are written into the shared settings table first, then read back, so
            // the controls show the defaults.
            putDefaults(ApplicationHifiApps.sharedLogic.settings, true);
            loadSettings();
        }
        private void onDoneClicked(View view) {
            Logger.logAction(getActivity(), true, logTag, Logger.ActionType.last_UI_action, ".buttonDoneWF.onClick");
            // The image is captured before dismiss and before the callback, so the callback can read it
            // through imageBase64.
            imageBase64 = PlotExtras.getAsImgBASE64(plot, activity);
            dismiss();
            if(callback != null) {
                callback.perform();
            }
        }

        private void onResetClicked(View view){
            Logger.logAction(getActivity(), true,logTag, Logger.ActionType.last_UI_action, ".buttonWfReset.onClick");
            // The four bounds are summed so the plot range before and after the reset can be
            // compared as one number.
            double boundsBefore = plot.getBounds().getMinX().doubleValue()  + plot.getBounds().getMaxX().doubleValue()
                                + plot.getBounds().getMinY().doubleValue()  + plot.getBounds().getMaxY().doubleValue();
            updatePlot();
            double boundsAfter =  plot.getBounds().getMinX().doubleValue()  + plot.getBounds().getMaxX().doubleValue()
                                + plot.getBounds().getMinY().doubleValue()  + plot.getBounds().getMaxY().doubleValue();
                // Unchanged bounds mean the plot was not zoomed, so the zoom gesture hint is shown
                // instead.
                if( boundsBefore == boundsAfter) {
                    AppUtils.showToastLong(AppUtils.pickStringByLanguage("2-finger-tap gestures to zoom in, this button to undo", "2-Finger Gesten zum Vergrößern, diesen Button zum rückgängig machen"), activity);
                }

        }

        private void onOverlayClose(final View dialog, final View view) {
            dialog.findViewById(R.id.linearLayoutOverlayWF).setVisibility(View.GONE);
            PlotSettings.saveSettings(activity, null, "buttonWFOverlayClose");
        }


        /**
         * Loads the waterfall settings from the shared settings table and updates the controls.
         */
        private void loadSettings() {

            Hashtable<String, String> sl = ApplicationHifiApps.sharedLogic.settings;
            if(sl != null) {
                // The mode string is taken as stored, without going through a default or range
                // check like the integer settings.
                modeSetting.value = sl.get(modeSetting.key);
                IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, layoutDistDbSetting);
                // The toggle reflects the stored mode, and the wavelet spinner is visible only in
                // wavelet mode.
                fftToggle.setChecked("fft".equals(modeSetting.value));

                waveletsSpinner.setVisibility("wavelet".equals(modeSetting.value) ? View.VISIBLE : View.GONE );

                IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, waveletsPerOctSetting);

                IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, smoothingSetting);

                // Smoothing and wavelets per octave must be loaded before these calls, because the
                // spinners are selected by the loaded values.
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
         * This returns null and opens the dialog while no image has been captured yet. Once Done
         * has stored an image, it returns that image without showing anything.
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

        public static StringBuilder buildHtmlTable() {
            final StringBuilder html = new StringBuilder("<table class=\"table\"><thead>\n");
            html.append("<tr><th colspan=2>Waterfall</th></tr>\n");
            html.append("</thead><tbody>\n");
            // Setting rows are written only when a non-empty image was captured. Otherwise the
            // table holds a single "No graphics" row.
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

        public static StringBuilder buildSettingsRows() {
            final StringBuilder s = new StringBuilder();
            s.append("<tr><td>"+startOffsetSetting.getLabel()+"</td><td>"+ startOffsetSetting.value+ "</td></tr>\n");
            s.append("<tr><td>"+rangeSetting.getLabel()+"</td><td>"+ rangeSetting.value + "</td></tr>\n");
            // Any mode other than "fft" is reported as wavelet mode, with only the
            // wavelets-per-octave row. FFT mode lists slices, rise time and top+fall instead.
            if(!"fft".equals(modeSetting.value)) {
                s.append("<tr><td>"+waveletsPerOctSetting.getLabel()+"</td><td>"+ waveletsPerOctSetting.value + "</td></tr>\n");
            } else {
                s.append("<tr><td>"+slicesSetting.getLabel()+"</td><td>"+ slicesSetting.value + "</td></tr>\n");
                s.append("<tr><td>"+riseSetting.getLabel()+"</td><td>"+ riseSetting.value + "</td></tr>\n");
                s.append("<tr><td>"+topFallSetting.getLabel()+"</td><td>"+ topFallSetting.value + "</td></tr>\n");
            }
            return s;
        }

        private static String buildSummaryText() {
            // The wavelet summary reports the full analysed length, which is the range plus rise
            // plus top+fall.
            int target_range = rangeSetting.value + riseSetting.value + topFallSetting.value;
            int r_to_f = riseSetting.value + topFallSetting.value;
            if(modeSetting.value.equals("fft")) {
                // The curve count is capped both by the slice setting and by 1 ms spacing over the
                // range. With 200 ms and 20 slices this gives 20 curves, 19 intervals of 10.5 ms
                // each, and a 70 ms window at 14 Hz.
                int nCurves = Math.min(rangeSetting.value / 1 +1, slicesSetting.value);
                return  "FFT " + AppUtils.pickStringByLanguage("Range ", "Bereich ") + rangeSetting.value + " ms: " +
                        nCurves + AppUtils.pickStringByLanguage(" Curves for " , " Kurven für ") + (nCurves -1) + AppUtils.pickStringByLanguage(" Intervals ", " Intervalle " ) + (nCurves > 1 ? String.format(Locale.ENGLISH, "à %.1f ms." , rangeSetting.value/(double)(nCurves - 1)): "") +
                         " Wndw " + (r_to_f) + " ms (" +
                                String.format(Locale.ENGLISH, "%.0f" ,1000d/r_to_f) + " Hz). ";

            } else {
                return  "Wavelet 1/" + waveletsPerOctSetting.value + " Oct. " +
                        AppUtils.pickStringByLanguage("Range: " , "Bereich: ") + target_range +" ms";
            }
        }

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
            FftResponseFragment th = new FftResponseFragment();
            th.callback = callback;
            return th;
        }

        /**
         * Writes the default or the current values of the settings into the table.
         */
        public static void putDefaults(Hashtable<String, String> h, boolean defaults) {
            // Values are written as decimal strings so that loadValue can parse them back.
            h.put(layoutDistDbSetting.key, "" + (defaults ? layoutDistDbSetting.defaultValue : layoutDistDbSetting.value));
            // "wavelet" equals modeSetting.defaultValue.
            h.put(modeSetting.key, defaults ? "wavelet" : modeSetting.value);
            // The literals 1 and 2 equal the declared defaults of waveletsPerOctSetting and
            // smoothingSetting. They must be changed together with those defaults.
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
            // Each slice is shifted by the layout distance, so the lower bound leaves room for all
            // slices below -100 dB. The defaults 2 dB * 20 slices give -140.
            Integer y0 = -100 - layoutDistDbSetting.value * slicesSetting.value;
            plot.setUserDomainOrigin(x0);
            plot.setUserRangeOrigin(y0);
            plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1000 * 5);
            // The frequency axis always spans 20 Hz to 20 kHz. The outer limits set below match,
            // so pan and zoom cannot leave this area.
            plot.setDomainBoundaries(x0, 20000, BoundaryMode.FIXED);
            plot.setRangeBoundaries(y0, 0, BoundaryMode.FIXED);
            plot.getOuterLimits().set(x0, 20000, y0, 0);
            if (!fftToggle.isChecked())
                plot.setRangeLabel("1/" + waveletsPerOctSetting.value + " oct Wavelet - dB");
            else {
                plot.setRangeLabel(slicesSetting.value + " FFT Windows. Bandw:" + (riseSetting.value + topFallSetting.value) + " ms - dB");
            }
            plot.setDomainLabel("Hz");
            plot.setRangeLabel(buildSummaryText());
            // The log scale spreads the 20 Hz to 20 kHz axis evenly by decade.
            PlotExtras.setLog10Scale(plot, true);
            // The selected item is null when no measurement is available. In that case a hint is
            // shown instead of rendering.
            SpinnerItem<?> m = (SpinnerItem<?>) modeSpinner.getSelectedItem();
            if (m != null) {
                startRendering((Measurement) m.data);
                plot.redraw();
            } else
                AppUtils.showToastLong(activity.getString(R.string.please_select_at_least_1_m), activity);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View root = inflater.inflate(R.layout.fragment_response_wf, container, false);
            ResponseActivity current = activity;
            // Keeps an activity that was already assigned and only falls back to the host activity
            // when none was set.
            activity = current == null ? (ResponseActivity) getActivity() : current;
            dirty = true;
            plot = root.findViewById(R.id.XYPlotWF);
            boolean unlocked = ApplicationHifiApps.sharedLogic.cache.isAnyOwned(activity, true, SetupPreferenceActivity.BuildConfiguration.Product.ra_meter, "ra_meter.sp_wf");
            // The demo-mode overlay is shown only while the waterfall feature is locked.
            root.findViewById(R.id.linearLayoutWfOverlayDemoModus).setVisibility(unlocked ? View.GONE : View.VISIBLE);
            setBillingButton(activity, (Button) root.findViewById(R.id.buttonWfOverlayShop));
            panZoom = PanZoom.attach(plot, PanZoom.Pan.BOTH, PanZoom.Zoom.STRETCH_BOTH);
            styleGraph(plot);
            modeSpinner = root.findViewById(R.id.spinnerWfMeasurements);
            measurements = activity.getMeasurements();
            bandChoices.clear();
            for (int i = 0; i < measurements.size(); i++) {
                // The item's value is its index in measurements, and data holds the measurement
                // itself.
                SpinnerItem<Measurement> item = new SpinnerItem<>(measurements.get(i).getTitle(false) + " " + measurements.get(i).getSubtitle() + "/" + measurements.get(i).getTitle(false), i);
                item.data = measurements.get(i);
                bandChoices.add(item);
            }
            ArrayAdapter<SpinnerItem<Measurement>> measurementAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, bandChoices);
            modeSpinner.setAdapter(measurementAdapter);
            modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updatePlot();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Snackbar.make(root, "Nothig selected", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            });
            bandSpinner = root.findViewById(R.id.spinnerWfOverlaySmoothTyp);
            modeChoices.clear();
            modeChoices.add(new SpinnerItem<>(getString(R.string.data_show_raw), 1));
            modeChoices.add(new SpinnerItem<>(getString(R.string.data_show_smoothed) + " 1/24 Oct", 2));
            modeChoices.add(new SpinnerItem<>(getString(R.string.data_show_smoothed) + " 1/8 Oct", 5));
            modeChoices.add(new SpinnerItem<>(getString(R.string.data_show_smoothed) + " 1/3 Oct", 6));
            modeChoices.add(new SpinnerItem<>(getString(R.string.data_show_smoothed) + " 1 Oct", 7));
            ArrayAdapter<SpinnerItem<Object>> smoothingAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, modeChoices);
            bandSpinner.setAdapter(smoothingAdapter);
            bandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Math.max guards against a position of -1. The stored value is the item's
                    // code (1, 2, 5, 6 or 7), not its position in the list.
                    smoothingSetting.value = modeChoices.get(Math.max(position, 0)).value;
                    updatePlot();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Snackbar.make(root, "Nothig selected", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            });
            root.findViewById(R.id.buttonWFOverlayClose).setOnClickListener(v -> onOverlayClose(root, v));
            detailsText = root.findViewById(R.id.textViewWFOverlayFFTDetails);
            root.findViewById(R.id.buttonWFOverlayChangeFFT).setOnClickListener(v -> onSetupClicked(v));
            fftToggle = root.findViewById(R.id.toggleButtonWFOverlayFftWavelet);
            fftToggle.setOnClickListener(v -> onModeToggled(v));
            waveletsSpinner = root.findViewById(R.id.spinnerWFOverlayWaveletsPerOct);
            ArrayAdapter<SpinnerItem<Object>> waveletsAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, createOctaveOptions());
            waveletsSpinner.setAdapter(waveletsAdapter);
            waveletsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Selections delivered while the view is still being set up are ignored, so
                    // they neither overwrite waveletsPerOctSetting nor trigger a plot.
                    if (dirty) {
                        return;
                    }
                    // A fresh option list is built to map the position to a value. This relies on
                    // createOctaveOptions returning the same order as the list given to the
                    // adapter.
                    waveletsPerOctSetting.value = createOctaveOptions().get(position).value;
                    updatePlot();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            Button distMinus = root.findViewById(R.id.buttonWFOverlayDistMinus);
            Button distPlus = root.findViewById(R.id.buttonWFOverlayDistPlus);
            View.OnClickListener distanceListener = v -> onDistanceChanged(distMinus, root, v);
            distMinus.setOnClickListener(distanceListener);
            distPlus.setOnClickListener(distanceListener);
            setMeasurementsLink((Button) root.findViewById(R.id.buttonWFOverlayExplain), activity, "WF");
            root.findViewById(R.id.buttonWFOverlayResetToDefault).setOnClickListener(v -> onRefresh(v));
            root.findViewById(R.id.buttonDoneWF).setOnClickListener(v -> onDoneClicked(v));
            ((Button) root.findViewById(R.id.buttonWfReset)).setOnClickListener(v -> onResetClicked(v));
            ((Button) root.findViewById(R.id.buttonWfSet))
                    .setOnClickListener(v -> root.findViewById(R.id.linearLayoutOverlayWF).setVisibility(View.VISIBLE));
            return root;
        }
    }

    /**
     * Overlay fragment with the T 60 plot and its settings.
     */
    public static class T60Fragment extends DialogFragment implements Measurement.MeasurementListener {

        static final StringSetting normOption = new StringSetting("t60PlotNorm", "Overlaid Norm", "Eingeblendete Norm",
                "Hide Norm", "Hide Norm");
        /**
         * Allowed values are 1 to 3, default 3. The spinner offers only 3, through the default,
         * and 1.
         */
        static final IntSetting perOctOption = new IntSetting("t60PlotPerOctPoints", "Points per Oct", "Punkte pro Oktave",
                1, 3, 3, 3);
        /**
         * Range 3 to 500 m3, default 30.
         */
        static final IntSetting normRoomParam = new IntSetting("t60PlotNormParamRoomM3", "Norm values for Room [m3]",
                "Norm Werte für Raumgröße [m3]", 3, 500, 30, 30);
        /**
         * The full int range is allowed because the value is a flag-coded selection rather than a
         * plain dB number.
         */
        static final IntSetting startDbOption = new IntSetting("t60PlotStartDb", "Start dB", "Start dB",
                Integer.MIN_VALUE, Integer.MAX_VALUE, Measurement.Flags.RANGE_EDT, Measurement.Flags.RANGE_EDT);
        /**
         * The default is the offset flag combined with 30, matching one of the end spinner
         * entries.
         */
        static final IntSetting endDbOption = new IntSetting("t60PlotEndDb", "End dB", "Ende dB",
                Integer.MIN_VALUE, Integer.MAX_VALUE, Measurement.Flags.FLAG_DB | (30), Measurement.Flags.FLAG_DB | (30));

        XYPlot plot;


        TextView hintText;
        AppUtils.Action callback;
        ValueSeekBar measureHelper;
        ToggleButton avgButton, hintToggle;
        Button normButton;
        Spinner intervalSpinner;
        ArrayList<SpinnerItem<Object>> intervalItems = new ArrayList<>();
        Spinner overlaySpinner, endDbSpinner;
        ArrayList<SpinnerItem<Object>> overlayItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> endDbItems = new ArrayList<>();
        private Vector<Measurement> measurements;

        private boolean initializing;

        // null means not available yet.
        static String cachedImage;
        ToggleButton errorBarsButton;
        static int selectedIndex = -1;

        ResponseActivity activity;

        class RoomSeekBarListener implements ValueSeekBar.ValueListener {
            @Override
            public void onValueChanged(SeekBar seekBar, double value, String displayText, boolean userTouch) {
                // The norm series is rebuilt and redrawn on every change. A full redrawPlot
                // happens only for user touches, not for programmatic changes.
                addNormSeries();
                plot.redraw();
                if (userTouch) {
                    redrawPlot();
                }
            }
        }

        public static T60Fragment newInstance(ResponseActivity project, AppUtils.Action callback) {
            T60Fragment f = new T60Fragment();
            f.callback = callback;
            return f;
        }

        /**
         * Writes values as decimal strings. With restoreDefault the stored values are reset but
         * the in-memory values stay unchanged. normOption and normRoomParam are not written here.
         */
        public static void storeDefaults(Hashtable<String, String> props, boolean restoreDefault) {
            props.put(perOctOption.key, "" + (restoreDefault ? perOctOption.defaultValue : perOctOption.value));
            props.put(startDbOption.key, "" + (restoreDefault ? startDbOption.defaultValue : startDbOption.value));
            props.put(endDbOption.key, "" + (restoreDefault ? endDbOption.defaultValue : endDbOption.value));
        }

        /**
         * Reloads each option from the shared settings before selecting it, so the spinners match
         * the stored values. Nothing changes when the settings map is null.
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
            // The settings rows appear only when an image exists. Null and empty both produce the
            // single "No graphics" row.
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
    
                // The norm row is skipped for "Hide Norm". The room size row appears only for the
                // two norms named below.
                if (!"Hide Norm".equals(normOption.value)) {
                    result.append("<tr>");
                    result.append("<td>").append(normOption.getLabel()).append("</td>");
                    result.append("<td>").append(normOption.value).append("</td>");
                    result.append("</tr>\n");
    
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
        public static String showOverlay(ResponseActivity activity, AppUtils.Action onClosed) {
            // Once an image is cached, no overlay is shown and the cached image is returned at
            // once. On the first call this returns null, because the image is only set when Done
            // is pressed.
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
            // Each toggle also shows the hint text belonging to that control.
            hintText.setText(R.string.t60_hint_toggleButtonT60OverlayNorm);
        }

        // Toggles averaging, using UI and plot data.
        private void onAvgToggled(View container, View finegrain) {
            container.findViewById(R.id.constraintLayoutT60OverlayAvg).setVisibility(avgButton.isChecked() ? View.VISIBLE : View.GONE);
            hintText.setText(R.string.t60_hint_toggleButtonT60OverlayAvg);
            redrawPlot();
        }

        private void onDoneClicked(View container) {
            Logger.logAction(this.getActivity(), true, logTag, Logger.ActionType.last_UI_action, ".buttonDoneWF.onClick");
            // The image is stored before dismiss() and before the callback, so the callback and later
            // showOverlay calls see the new image.
            cachedImage = PlotExtras.getAsImgBASE64(plot, activity);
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
            // refreshSpinners afterwards re-reads the settings map into the options and spinners.
            storeDefaults(ApplicationHifiApps.sharedLogic.settings, true);
            refreshSpinners();
        }

        // Toggles the Layout UI
        private void onLayoutToggled(View container, ToggleButton toggle, View finegrain) {
            container.findViewById(R.id.constraintLayoutT60OverlayLayout).setVisibility(toggle.isChecked() ? View.VISIBLE : View.GONE);
            hintText.setText(R.string.t60_hint_toggleButtonT60OverlaySetLayout);
        }

        /**
         * Shows or hides the hint text to match the toggle state.
         */
        private void onHintsToggled(View root, ToggleButton hintToggle, View thisView) {
            root.findViewById(R.id.textViewT60OverlayHint).setVisibility(hintToggle.isChecked() ? View.VISIBLE : View.GONE);
            hintText.setText(R.string.t60_hint_toggleButtonT60OverlaySetHints);
        }

        private void onNormDetailsClicked(ViewSwitcher normSwitcher, TextView normDetails, View thisView) {
            // The button text is the only state for the selected norm. Clicks cycle Hide Norm ->
            // DIN -> IEC -> EBU -> Hide Norm, and any unknown text goes to DIN. The literals here
            // must match those in redrawPlot and addNormSeries exactly.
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

        private void onExplainRuleClicked(View v) {
            AppUtils.showAlert(activity, null, AppUtils.pickStringByLanguage("\"ISO 3382\" for standardized results (special measurement procedure, apparatus, number of measurement positions required). \r\n- \"Best Fit\" is optimized for measurements with typical hi-fi equipment. \r\n- Explicit dB/ms values require detailed knowledge \r\n\r\nClick [EXPLAIN (WEB)] for more.",
                    "- \"ISO 3382\" für genormte Ergebnisse (spezielle Vorgehensweise, Schallquelle, Mikro, Anzahl von Messungen erforderlich). \r\n- \"Best Fit\" ist für Messungen mit typischem Hifi-Equipment optimiert. \r\n- Explizite dB/ms Werte erfordern Detailwissen \r\n\r\nKlick [EXPLAIN (WEB)] für mehr."));
        }

        private void onIndividualToggled(View view) {
            redrawPlot();
        }

        private void onErrorBarsToggled(View view) {
            redrawPlot();
        }

        private void onResetClick(View view) {
            Logger.logAction(getActivity(), true, logTag, Logger.ActionType.last_UI_action, ".buttonIT60eset.onClick");
            // The four bounds are summed before and after the redraw. An equal sum is read as no
            // zoom having been active.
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

        private void deferredUpdate() {
            initializing = false;
        }

        /**
         * Rebuilds the whole plot. The domain is fixed to 20..20000 Hz on a log scale and the
         * range to 0..1800. The outer limits are set to the same box, so pan and zoom cannot leave
         * it.
         */
        private synchronized void redrawPlot() {
            plot.clear();
            final SpinnerItem<Object> sel = (SpinnerItem<Object>) intervalSpinner.getSelectedItem();
            final String oldFilename = normButton.getText().toString();
            // The range label names the selected interval, followed by "vs." and the norm unless
            // the norm is hidden.
            plot.setRangeLabel(sel.label + ("Hide Norm".equals(oldFilename) ? "" : " vs. " + oldFilename));
            plot.setUserDomainOrigin(20);
            plot.setUserRangeOrigin(0.0);
            plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 5000.0);
            plot.setDomainBoundaries(20, 20000, BoundaryMode.FIXED);
            plot.setRangeBoundaries(0.0, 1800.0, BoundaryMode.FIXED);
            plot.getOuterLimits().set(20, 20000, 0.0, 1800.0);
            plot.setDomainLabel("Hz");
            PlotExtras.setLog10Scale(plot, true); //Log Scale Frequency
            plot.setRangeStep(StepMode.INCREMENT_BY_VAL, 200.0);
            plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("####"));
            boolean multiple = ApplicationHifiApps.sharedLogic.cache.isAnyOwned(activity, true, SetupPreferenceActivity.BuildConfiguration.Product.ra_meter, "ra_meter.multiple_m");
            // Without the unlock only the first measurement is drawn. The toast explains why the
            // others are missing.
            if (!multiple && measurements.size() > 1)
                AppUtils.showToastLong(getString(R.string.need_ra_meter_multiple_m) + " Multiple measurements simultaneously", activity);
            for (int i = 0; i < (multiple ? measurements.size() : 1); ++i) {
                plotMeasurement(measurements.get(i), i, measurements.size());
            }
            addNormSeries();
            plot.redraw();
        }

        private void plotMeasurement(Measurement measurement, int i, int m) {
            // Reanalyses with the current points-per-octave setting before showing results, so a
            // change of perOctOption takes effect on the next redraw.
            measurement.applyFilter(activity, 1, 1, perOctOption.value, 0.0, 0.0, 3, measurement.sampleRate);
            measurement.refresh(this, activity);
        }

        private void addNormSeries() {
            final Integer vertColor = Color.GRAY;
            final int smoothFreqColor = plot.getGraph().getGridBackgroundPaint().getColor();
            // Each formatter fills the area under its curve. The upper curve is filled with a
            // light colour, and the lower curve with the grid background colour, which paints over
            // the lower part. Only the band between the two curves stays visible, so series2 must
            // be added after series1.
            LineAndPointFormatter scaledOut = new LineAndPointFormatter(vertColor, null, Color.parseColor("#BBDDFFDD"), null);
            LineAndPointFormatter scaledIn = new LineAndPointFormatter(vertColor, null, smoothFreqColor, null);   //set area color
            scaledOut.setLegendIconEnabled(false);
            scaledIn.setLegendIconEnabled(false);
            final FixedSizeEditableXYSeries series1 = new FixedSizeEditableXYSeries("", 6);
            final FixedSizeEditableXYSeries series2 = new FixedSizeEditableXYSeries("", 6);
            final String fileName = normButton.getText().toString();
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
                // 4000 and 4001 sit next to each other, so the limit drops almost vertically at 4
                // kHz. The EBU table uses the same pairing.
                double[] freq = {63, 200, 4000, 4001, 8000};
                double[] top = {750, 600, 600, 750, 750};
                double[] bot = {0, 600 - 300, 600 - 300, 500 - 250, 500 - 250};

                // The arrays hold five points but the series holds six. Index 5 repeats the 8000
                // Hz point so every slot is filled.
                for (int i = 0; i < 6; i++) {
                    int f = i >= 5 ? 4 : i;
                    series1.setX(freq[f], i);
                    series1.setY(top[f], i);
                    // The lower curve's point 0 reuses index 1, so it starts at 200 Hz, not 63 Hz.
                    // Between 200 and 4000 Hz it stays at 300; from 4001 to 8000 Hz it is 250.
                    series2.setX(freq[f == 0 ? 1 : f], i);
                    series2.setY(bot[f == 0 ? 1 : f], i);
                }
            } else if (fileName.equals("EBU Tech 3276 – 2 nd edition")) {
                double[] freq = {63, 100, 200, 4000, 4001, 8000};
                double[] top = {300, 50, 50, 50, 50, 50};
                double[] bot = {Double.NaN, 50, 50, 50, 100, 100};


                double a = measureHelper.value;
                // r scales with the cube root of a / 100. With a = 100, r = 250, so the upper
                // curve is 550 at 63 Hz and 300 elsewhere.
                double r = Math.pow(a / 100., 1 / 3.) * 0.25 * 1000;
                for (int i = 0; i < 6; i++) {
                    series1.setX(freq[i], i);
                    series1.setY(top[i] + r, i);
                    // Point 0 reuses index 1, so the NaN in bot is never plotted and the lower
                    // curve starts at 100 Hz. With r = 250 it is 200 up to 4000 Hz and 150 from
                    // 4001 Hz.
                    series2.setX(freq[i == 0 ? 1 : i], i);
                    series2.setY(r - bot[i == 0 ? 1 : i], i);
                }
            }
            PlotExtras.removeSeries(plot, "addNORM1");
            PlotExtras.removeSeries(plot, "addNORM2");
            series1.setTag("addNORM1");
            series2.setTag("addNORM2");
            plot.addSeries(series1, scaledOut);
            plot.addSeries(series2, scaledIn);
        }


        // Lifecycle


        @Override
        public void onResume() {
            super.onResume();
            try {
                measurements = activity.getMeasurements();
                refreshSpinners();
                redrawPlot();

                // Run the deferred update on the main thread after 100 ms.
                Handler mainThread = new Handler(Looper.getMainLooper());
                // Deferred by 100 ms on the main looper so it runs after this resume has finished.
                mainThread.postDelayed(this::deferredUpdate, 100);
            } catch (Exception e) {
                Logger.logError(activity, logTag, "47375 ", e);
            }
        }

        @Override
        public void onUpdate(Measurement.CurveResult analysis, Measurement.MeasurementListener.ProgressState progress) {
            // Errors show a toast, and only UGM_FINISHED redraws. Progress and any other state
            // change nothing.
            if (progress == Measurement.MeasurementListener.ProgressState.UGM_ERROR) {
                AppUtils.showToastLong(analysis.errorMessage, activity);
            } else if (progress != Measurement.MeasurementListener.ProgressState.UGM_PROGRESS
                    && progress == Measurement.MeasurementListener.ProgressState.UGM_FINISHED) {
                // Update plot.

                // Only the average is kept when averaging without individual measurements.
                boolean excludeOthers = avgButton.isChecked() && !hintToggle.isChecked();

                int filtersBankAmount = analysis.filters.size();
                FixedSizeEditableXYSeries hifiTrace = new FixedSizeEditableXYSeries(
                        analysis.measurement.getTitle(false), filtersBankAmount);
                // This tag is how the traces are found again for averaging and removed when only
                // the average should show.
                hifiTrace.setTag("T60_MEASUREMENT_TAG");

                double SERIES_MAX = 0;
                // One point per filter bank: x is the bank frequency and y its T 60.
                for (int bankAt = 0; bankAt < analysis.filters.size(); bankAt++) {
                    final ImpulseResponses.FilterBank bank = analysis.filters.get(bankAt);
                    // bank.type caches the last T 60 result per filter bank. It is rebuilt when it
                    // is missing or was computed for a different start or end dB, so the dB
                    // spinners take effect without a new measurement.
                    if (bank.type == null || startDbOption.value != bank.type.startDb ||
                            endDbOption.value != bank.type.endDb) {
                        // Recompute as the start or end dB setting has changed.
                        String description = bank.frequency + " Hz " + analysis.measurement.getSubtitle() + " " +
                                analysis.measurement.label;
                        Measurement.CurveData backward = bank.getResponse(activity, 128);
                        Measurement.CurveData forward = bank.getResponse(activity, 16);
                        // forward and backward are passed in that order. They are the same bank
                        // read with two different arguments to getResponse.
                        bank.type = Measurement.computeT60(activity, forward, backward, startDbOption.value,
                                endDbOption.value, analysis.referenceLevel, description);
                    }

                    hifiTrace.setX(bank.frequency, bankAt);
                    hifiTrace.setY(bank.type.value, bankAt);
                    // SERIES_MAX starts at 0, so the peak is never negative.
                    SERIES_MAX = Math.max(SERIES_MAX, bank.type.value);
                }

                // Caps the peak at Measurement.Flags.MAX_VALUE before it can widen the axis, so a
                // single extreme T 60 value cannot stretch the range without limit.
                SERIES_MAX = Math.min(SERIES_MAX, Measurement.Flags.MAX_VALUE);
                // Color.parseColor throws on a malformed hex string. This line sits outside the
                // try below, so the exception would leave this method.
                final int color = Color.parseColor(analysis.measurement.color);
                LineAndPointFormatter xyplotLineAndPointFormatter = new LineAndPointFormatter(color, null, null, null);
                // Legend icons are off for both traces and the average.
                xyplotLineAndPointFormatter.setLegendIconEnabled(false);
                plot.addSeries(hifiTrace, xyplotLineAndPointFormatter);
                if (SERIES_MAX > plot.getOuterLimits().getMaxY().doubleValue()) {
                    // Rounds up to the next multiple of 100 strictly above the peak. For example,
                    // 250.7 gives 300, and exactly 300.0 gives 400. The range only ever grows
                    // here; it is never lowered.
                    int newMax = 100 * (1 + (((int) SERIES_MAX) / 100));
                    plot.setRangeBoundaries(0, newMax, BoundaryMode.FIXED);
                    plot.getOuterLimits().setMaxY(newMax);
                }

                // Show the average once every measurement has been analysed.
                boolean enoughFinishedSeries = true;
                try {
                    for (Measurement measurement : measurements) {
                        // A measurement with no analysis or with empty filter banks blocks the
                        // average. An empty measurement list leaves this true.
                        enoughFinishedSeries &= measurement.analysis != null && measurement.analysis.filters.size() != 0;
                    }

                    // Lists only the series tagged in the line above; the average series and the
                    // norm series are not included.
                    final List<XYSeries> seriesList = PlotExtras.getSeriesList(plot, "T60_MEASUREMENT_TAG");
                    // The average is added only when every measurement is analysed, averaging is
                    // on, and at least one tagged series per measurement is on the plot.
                    if (enoughFinishedSeries && avgButton.isChecked()
                            && seriesList.size() > 0 && seriesList.size() >= measurements.size()) {

                        boolean addBars = errorBarsButton.isChecked();
                        int samplesPerBar = addBars ? 4 : 1;
                        FixedSizeEditableXYSeries totals = new FixedSizeEditableXYSeries(analysis.measurement.getTitle(false),
                                filtersBankAmount * samplesPerBar);
                        // i is 1-based while series indices are 0-based, hence every i - 1.
                        for (int i = 1; i <= filtersBankAmount; i++) {
                            // Compute a sum.
                            double xSum = 0;
                            double ySum = 0;
                            for (XYSeries s : seriesList) {
                                // Every tagged series must hold at least filtersBankAmount points.
                                // A shorter one makes getY throw, which the catch below logs, and
                                // the average is then not added.
                                ySum += s.getY(i - 1).doubleValue();
                                // This assigns rather than adds, so it keeps the x of the last
                                // tagged series at this index. The averaged point uses that
                                // frequency, so all tagged series must list their banks in the
                                // same order.
                                xSum = s.getX(i - 1).doubleValue();
                            }
                            // compute square(average - measurement)
                            double fAveraged = ySum / measurements.size();
                            double fAbsSquareDiff = 0;
                            for (XYSeries s : seriesList) {
                                fAbsSquareDiff += AppUtils.square(fAveraged - s.getY(i - 1).doubleValue());
                            }
                            // Root-mean-square spread around the average. For example, values 1.0
                            // and 1.4 with two measurements give an average of 1.2, squared
                            // differences of 0.04 + 0.04, then sqrt(0.08 / 2) = 0.2.
                            double fAbdDeviation = Math.sqrt(fAbsSquareDiff / measurements.size());

                            // Render a stack of equal x values
                            for (int subAt = 0; subAt < samplesPerBar; subAt++) {
                                totals.setX(xSum, samplesPerBar * (i - 1) + subAt);
                            }

                            // Index layout is samplesPerBar * (i - 1) + offset. With bars,
                            // frequency 3 occupies indices 8 to 11.
                            totals.setY(fAveraged, samplesPerBar * (i - 1));
                            if (addBars) {
                                // The bar spans half the spread above and below the average. With
                                // the numbers above it runs from 1.3 down to 1.1.
                                totals.setY(fAveraged + fAbdDeviation / 2, 1 + samplesPerBar * (i - 1));
                                totals.setY(fAveraged - fAbdDeviation / 2, 2 + samplesPerBar * (i - 1));
                                totals.setY(fAveraged, 3 + samplesPerBar * (i - 1));
                            }
                        }

                        LineAndPointFormatter totalsFormatter = new LineAndPointFormatter(Color.DKGRAY, null, null, null);
                        totalsFormatter.setLegendIconEnabled(false);
                        plot.addSeries(totals, totalsFormatter);

                        // Remove the individual measurements.
                        if (excludeOthers) {
                            // Runs after totals has been added. totals carries no tag, so only the
                            // individual traces disappear and the average stays.
                            PlotExtras.removeSeries(plot, "T60_MEASUREMENT_TAG");
                        }
                    }
                } catch (Exception e) {
                    Logger.logError(activity, logTag, "47654 ", e);
                }
                plot.redraw();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_response_t60, container, false);

            // An activity already set is kept; otherwise it is taken from getActivity().
            activity = (ResponseActivity) (null == activity ? this.getActivity() : activity);

            // Set before the spinners get adapters and listeners; see the checks in the selection
            // listeners.
            initializing = true;
            plot = view.findViewById(R.id.XYPlotT60);
            hintText = view.findViewById(R.id.textViewT60OverlayHint);

            // When the feature is not enabled, the demo-mode banner is shown.
            boolean allowOverlay = ApplicationHifiApps.sharedLogic.cache.isAnyOwned(activity, true,
                    SetupPreferenceActivity.BuildConfiguration.Product.ra_meter, "ra_meter.multiple_m");
            view.findViewById(R.id.linearLayoutT60OverlayDemoModus).setVisibility(
                    allowOverlay ? View.GONE : View.VISIBLE);
            Button buttonOverlayShop = view.findViewById(R.id.buttonT60OverlayShop);
            setBillingButton(activity, buttonOverlayShop);

            intervalItems.clear();
            // The 1/3 octave entry uses the option's default value, 3.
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
                    // Selection callbacks fire while the adapters are being attached. This flag
                    // keeps them from overwriting the options or redrawing during setup.
                    if (initializing) {
                        return;
                    }
                    // Math.max keeps a position of -1 (no selection) from indexing outside the
                    // list.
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
            normButton.setOnClickListener(v -> onNormDetailsClicked(normViewSwitcher, textViewNormDescription, v));

            // Explain menu
            view.findViewById(R.id.buttonT60OverlayExplainRule).setOnClickListener(v -> onExplainRuleClicked(v));

            AdapterView.OnItemSelectedListener preBoostListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Same guard as the interval spinner. One listener serves both dB spinners and
                    // tells them apart by view id.
                    if (initializing) {
                        return;
                    }
                    if (adapterView.getId() == R.id.spinnerT60OverlayT60StartDB) {
                        startDbOption.value = overlayItems.get(Math.max(i, 0)).value;
                        // When the start value carries any preset bit, the end dB spinner is
                        // hidden. Offset start values show it.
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
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.RANGE_EDT), Measurement.Flags.RANGE_EDT));
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.RANGE_T10), Measurement.Flags.RANGE_T10));
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.RANGE_T20), Measurement.Flags.RANGE_T20));
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.RANGE_T30), Measurement.Flags.RANGE_T30));
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.RANGE_T60), Measurement.Flags.RANGE_T60));
            // Offset entries combine a flag with a dB amount in the low bits; describeFlags builds
            // the label from the same value.
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.FLAG_DB|(5)),Measurement.Flags.FLAG_DB|(5)));
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.FLAG_DB|(10)),Measurement.Flags.FLAG_DB|(10)));
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.FLAG_DB|(15)),Measurement.Flags.FLAG_DB|(15)));
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.FLAG_MS|(5)),Measurement.Flags.FLAG_MS|(5)));
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.FLAG_MS|(10)),Measurement.Flags.FLAG_MS|(10)));
            overlayItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.FLAG_MS|(15)),Measurement.Flags.FLAG_MS|(15)));
            adapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item, overlayItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            overlaySpinner.setAdapter(adapter);
            overlaySpinner.setOnItemSelectedListener(preBoostListener);

            endDbSpinner = view.findViewById(R.id.spinnerT60OverlayT60EndDB);
            endDbItems.clear();
            // The "..." prefix marks these labels as the end of the range started by the start
            // spinner.
            endDbItems.add(new SpinnerItem<>("..."+PlotSettings.describeFlags(Measurement.Flags.FLAG_DB|(20)),Measurement.Flags.FLAG_DB|(20)));
            endDbItems.add(new SpinnerItem<>("..."+PlotSettings.describeFlags(Measurement.Flags.FLAG_DB|(25)),Measurement.Flags.FLAG_DB|(25)));
            endDbItems.add(new SpinnerItem<>("..."+PlotSettings.describeFlags(Measurement.Flags.FLAG_DB|(30)),Measurement.Flags.FLAG_DB|(30)));
            endDbItems.add(new SpinnerItem<>("..."+PlotSettings.describeFlags(Measurement.Flags.FLAG_DB|(35)),Measurement.Flags.FLAG_DB|(35)));
            endDbItems.add(new SpinnerItem<>("..."+PlotSettings.describeFlags(Measurement.Flags.FLAG_MS|(30)),Measurement.Flags.FLAG_MS|(30)));
            endDbItems.add(new SpinnerItem<>("..."+PlotSettings.describeFlags(Measurement.Flags.FLAG_MS|(40)),Measurement.Flags.FLAG_MS|(40)));
            endDbItems.add(new SpinnerItem<>("..."+PlotSettings.describeFlags(Measurement.Flags.FLAG_MS|(50)),Measurement.Flags.FLAG_MS|(50)));
            adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, endDbItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            endDbSpinner.setAdapter(adapter);
            endDbSpinner.setOnItemSelectedListener(preBoostListener);

            hintToggle = view.findViewById(R.id.toggleButtonT60OAvgIndividualM);
            hintToggle.setOnClickListener(v -> onIndividualToggled(v));
            errorBarsButton = view.findViewById(R.id.toggleButtonT60OAvgErrorBars);
            errorBarsButton.setOnClickListener(v -> onErrorBarsToggled(v));

            view.findViewById(R.id.buttonT60Set).setOnClickListener((View v) -> view.findViewById(R.id.linearLayoutOverlayT60).setVisibility(View.VISIBLE));
            view.findViewById(R.id.buttonT60Reset).setOnClickListener((View v) -> onResetClick(v));
            view.findViewById(R.id.buttonDoneT60).setOnClickListener((View v) -> onDoneClicked(v));

            setMeasurementsLink(view.findViewById(R.id.buttonT60OverlayExplain), activity, "T60");
            view.findViewById(R.id.buttonT60OverlayClose).setOnClickListener((View finegrain) -> onCloseClicked(view, finegrain));
            view.findViewById(R.id.buttonT60OverlayResetToDefault).setOnClickListener((View finegrain) -> onResetDefaultsClicked(finegrain));
            return view;
        }
    }

    public static class IrPlotFragment extends DialogFragment implements Measurement.MeasurementListener {
        /**
         * Static, so the mode is shared by all instances and must be set before the view is
         * created to take effect.
         */
        private static FftMode mode;
        /**
         * Default 32800 is 32768 (logarithmic overlay bit) plus 32, the tag of the log "max"
         * toggle. The bounds span almost the whole int range, so they do not restrict which bit
         * combinations can be stored.
         */
        final static IntSetting shownCurvesSetting = new IntSetting("irPlotShownCurves", "Shown curves", "Gezeigte Kurven", Integer.MIN_VALUE +1, Integer.MAX_VALUE,  32800, 32800);
        /**
         * The static settings outlive any single fragment view, and values chosen survive
         * re-creation of the view.
         */
        final static IntSetting avgMicroSecSetting = new IntSetting("irPlotAvgMicroSec", "", "", 50, 2000, 100, 100);
        final static IntSetting filterShowCurvesSetting = new IntSetting("irPlotFilterShowCurves", "Filterd curves", "Gefilterte Kurven", Integer.MIN_VALUE+1, Integer.MAX_VALUE, 0, 0);
        final static IntSetting filter1Setting = new IntSetting("irPlotFilter1Characteristic", "Filter 1", "Filter 1", Integer.MIN_VALUE+1, Integer.MAX_VALUE, 1, 1);
        final static IntSetting filter2Setting = new IntSetting("irPlotFilter2Characteristic", "Filter 2", "Filter 2", Integer.MIN_VALUE+1, Integer.MAX_VALUE, 1, 1);
        public static int t60StartDb;
        /**
         * The chained assignment sets both start and end to RANGE_EDT.
         */
        public static int t60EndDb = t60StartDb = Measurement.Flags.RANGE_EDT;
        public static double defaultAvgMicroSec = 50.0;
        public static double defaultShift = 0.1;
        ArrayList<SpinnerItem<Object>> overlayTypeItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> filterItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> shapeItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> t60StartItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> t60EndItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> legendItems = new ArrayList<>();
        ArrayList<SpinnerItem<Measurement>> measurementItems = new ArrayList<>();
        ArrayList<SpinnerItem<Measurement>> curveItems = new ArrayList<>();
        private final ArrayList<ToggleButton> curveToggles = new ArrayList<>();
        private final ArrayList<ToggleButton> extraToggles = new ArrayList<>();
        ResponseActivity activity;
        Spinner modeSpinner, t60StartSpinner, t60EndSpinner, measurementSpinner,
                filterMeasurementSpinner, filterSpinner, filter1Spinner, filter2Spinner;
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
        static String cachedImage;
        /**
         * Offset steps 0..2; the report multiplies the step by 10, so 2 means 20 dB or 20 ms.
         */
        final static IntSetting vSpacingSetting   = new IntSetting("irPlotVSpacing",   "Curves mutually offset", "Kurven gegeneinander versetzt", 0,    2, 1, 1);
        final static IntSetting hSpacingSetting   = new IntSetting("irPlotHSpacing",   "Curves mutually offset", "Kurven gegeneinander versetzt", 0,    2, 1, 1);
        final static StringSetting sortingSetting = new StringSetting("irPlotLrlrOrdering", "Sorting", "Sortierung", "L R L R...", "L R L R...");
        /**
         * Any value other than "ms" switches the x axis to the distance scale.
         */
        public static String timeUnit = "ms";
        public static int legendIndex = 0; // selected graph legend
        private AppUtils.Action callback;
        private ValueSeekBar wfSlicesSlider, wfStartSlider, wfRiseSlider, wfFftWindowSlider;
        private ValueSeekBar filterSlider;
        private Button resetButton;
        ArrayList<SpinnerItem<Object>> scaleItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> filterItems2 = new ArrayList<>();

        /**
         * mode is static, so every IrPlotFragment shares the mode of the most recent newInstance
         * call.
         */
        public static IrPlotFragment newInstance(ResponseActivity activity, FftMode mode, AppUtils.Action callback) {
            IrPlotFragment fragment = new IrPlotFragment();
            IrPlotFragment.mode = mode;
            fragment.callback = callback;
            return fragment;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(com.calvirio.sp_setup.R.layout.fragment_response_ir, container, false);
            // An activity that is already assigned is kept.
            activity = activity != null ? activity : (ResponseActivity) getActivity();
            measurements = activity.getMeasurements();

            // Advanced controls are shown only when the build product is ra_meter and are GONE
            // otherwise.
            EnumSet<SetupPreferenceActivity.BuildConfiguration.Product> set =
                    EnumSet.of(SetupPreferenceActivity.BuildConfiguration.Product.ra_meter);
            boolean isRaMeter = set.contains(SetupPreferenceActivity.getBuildConfig(activity).product);
            int advancedElementsVisibility = isRaMeter ? View.VISIBLE : View.GONE;

            // While this flag is true the spinner listeners return early, so selections made while
            // the views are set up do not write settings or redraw. Nothing later in this method
            // sets it back to false.
            ignoreSelection = true;
            plot = view.findViewById(com.calvirio.sp_setup.R.id.XYPlotIr);
            // Show Curves
            {
                overlayTypeItems.clear();
                overlayTypeItems.add(new SpinnerItem<>(AppUtils
                        .pickStringByLanguage("Linear representations", "Lineare Darstellungen"), 16384));
                overlayTypeItems.add(new SpinnerItem<>(AppUtils
                        .pickStringByLanguage("Logarithmic representations", "Logarithmische Darstellungen"), 32768));
                // The T60 comparison overlay is offered only in the ra_meter build.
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
                        // Math.max keeps a position of -1 (no valid selection) from indexing the
                        // list; it then falls back to the first entry.
                        int value = overlayTypeItems.get(Math.max(position, 0)).value;
                        // The T60 panel (child 0) is shown only for the T60 comparison value
                        // 65536.
                        schroederSwitcher.setDisplayedChild(value == 65536 ? 0 : 1);
                        // The linear panel (child 1) is shown only for the linear value 16384.
                        linLogSwitcher.setDisplayedChild(value == 16384 ? 1 : 0);
                        h012Button.setVisibility(value == 16384 ? View.VISIBLE : View.GONE);
                        settingsButton.setVisibility(value != 16384 ? View.VISIBLE : View.GONE);
                        // replace the overlay type bits
                        int current = shownCurvesSetting.value;
                        // The three overlay types are single bits, and 0x1c000 is 16384 | 32768 |
                        // 65536, so only the overlay type is replaced and every curve bit is kept.
                        // Example: the default 32800 (32768 + 32) with "linear" chosen becomes
                        // (32800 & ~0x1c000) | 16384 = 32 | 16384 = 16416.
                        shownCurvesSetting.value = (current & ~0x1c000) | value;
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
                // One listener serves both T60 spinners; the parent's view id decides which field
                // is written.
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
                        // When the start selection carries RANGE_PRESET_MASK, no end value
                        // applies and the end spinner is hidden.
                        t60EndSpinner.setVisibility((t60StartDb & Measurement.Flags.RANGE_PRESET_MASK) != 0
                                ? View.GONE : View.VISIBLE);
                        redrawPlot( false );
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };
                t60StartSpinner = view.findViewById(com.calvirio.sp_setup.R.id.spinnerIrOverlayT60StartDB);
                t60StartItems.clear();
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.RANGE_EDT),
                        Measurement.Flags.RANGE_EDT));
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.RANGE_T10),
                        Measurement.Flags.RANGE_T10));
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.RANGE_T20),
                        Measurement.Flags.RANGE_T20));
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.RANGE_T30),
                        Measurement.Flags.RANGE_T30));
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.RANGE_T60),
                        Measurement.Flags.RANGE_T60));
                // Range entries OR a range flag with a dB number (5, 10, 15), and that combined
                // value is stored in t60StartDb.
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.FLAG_DB | 5),
                        Measurement.Flags.FLAG_DB | 5));
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.FLAG_DB | 10),
                        Measurement.Flags.FLAG_DB | 10));
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.FLAG_DB | 15),
                        Measurement.Flags.FLAG_DB | 15));
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.FLAG_MS | 5),
                        Measurement.Flags.FLAG_MS | 5));
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.FLAG_MS | 10),
                        Measurement.Flags.FLAG_MS | 10));
                t60StartItems.add(new SpinnerItem<>(PlotSettings.describeFlags(Measurement.Flags.FLAG_MS | 15),
                        Measurement.Flags.FLAG_MS | 15));
                ArrayAdapter<SpinnerItem<Object>> spinnerAdaptar2 = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_item, t60StartItems);
                spinnerAdaptar2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                t60StartSpinner.setAdapter(spinnerAdaptar2);
                t60StartSpinner.setOnItemSelectedListener(listener);

                t60EndSpinner = view.findViewById(com.calvirio.sp_setup.R.id.spinnerIrOverlayT60EndDB);
                t60EndItems.clear();
                // The leading "..." marks each end entry as the continuation of the chosen start
                // value.
                t60EndItems.add(new SpinnerItem<>("..." + PlotSettings.describeFlags(Measurement.Flags.FLAG_DB | 20),
                        Measurement.Flags.FLAG_DB | 20));
                t60EndItems.add(new SpinnerItem<>("..." + PlotSettings.describeFlags(Measurement.Flags.FLAG_DB | 25),
                        Measurement.Flags.FLAG_DB | 25));
                t60EndItems.add(new SpinnerItem<>("..." + PlotSettings.describeFlags(Measurement.Flags.FLAG_DB | 30),
                        Measurement.Flags.FLAG_DB | 30));
                t60EndItems.add(new SpinnerItem<>("..." + PlotSettings.describeFlags(Measurement.Flags.FLAG_DB | 35),
                        Measurement.Flags.FLAG_DB | 35));
                t60EndItems.add(new SpinnerItem<>("..." + PlotSettings.describeFlags(Measurement.Flags.FLAG_MS | 30),
                        Measurement.Flags.FLAG_MS | 30));
                t60EndItems.add(new SpinnerItem<>("..." + PlotSettings.describeFlags(Measurement.Flags.FLAG_MS | 40),
                        Measurement.Flags.FLAG_MS | 40));
                t60EndItems.add(new SpinnerItem<>("..." + PlotSettings.describeFlags(Measurement.Flags.FLAG_MS | 50),
                        Measurement.Flags.FLAG_MS | 50));
                spinnerAdaptar2 = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, t60EndItems);
                spinnerAdaptar2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                t60EndSpinner.setAdapter(spinnerAdaptar2);
                t60EndSpinner.setOnItemSelectedListener(listener);
            }
            view.findViewById(com.calvirio.sp_setup.R.id.buttonIrZoom100).setOnClickListener(this::onZoom100Click);
            panZoom = PanZoom.attach(plot, PanZoom.Pan.BOTH, PanZoom.Zoom.STRETCH_BOTH);
            FrequencyResponseHelper.styleGraph(plot);
            view.findViewById(com.calvirio.sp_setup.R.id.buttonDoneIR).setOnClickListener(this::onDoneClick);
            Button irSetButton = view.findViewById(com.calvirio.sp_setup.R.id.buttonIrSet);
            // Demo mode applies whenever the ra_meter "multiple_m" license check fails. Only then
            // is the demo notice visible.
            boolean demo = !ApplicationHifiApps.sharedLogic.cache.isAnyOwned(activity, true,
                            SetupPreferenceActivity.BuildConfiguration.Product.ra_meter, "ra_meter.multiple_m");
            view.findViewById(com.calvirio.sp_setup.R.id.linearLayoutIrOverlayDemoModus).setVisibility(
                    demo ? View.VISIBLE : View.GONE);
            FrequencyResponseHelper.setBillingButton(activity, (Button) view.findViewById(com.calvirio.sp_setup.R.id.buttonIrOverlayShop));
            linLogSwitcher = view.findViewById(com.calvirio.sp_setup.R.id.viewswitcherIrOverlayLinLog);
            filterSwitcher = view.findViewById(com.calvirio.sp_setup.R.id.viewswitcherIrOverlayFilter);
            schroederSwitcher = view.findViewById(com.calvirio.sp_setup.R.id.viewswitcherIrOverlayT60);
            // draw curves Linear
            {
                curveToggles.clear();
                ToggleButton b = view.findViewById(com.calvirio.sp_setup.R.id.toggleButtonIrOverlayLinRaw);
                // The curve tags are distinct powers of two below 0x4000, so they never overlap
                // the overlay type bits cleared in the mode listener.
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
                // The setting holds microseconds and the slider milliseconds. Example: min 50
                // becomes 0.05 ms, max 2000 becomes 2.0 ms, the default 100 becomes 0.10 ms.
                avgSlider = new ValueSeekBar(activity, view, com.calvirio.sp_setup.R.id.seekBarIrOverlayAvg, avgMicroSecSetting.minValue / 1000., avgMicroSecSetting.maxValue / 1000., avgMicroSecSetting.value / 1000.,
                    -1.05, com.calvirio.sp_setup.R.id.textViewIROverlayAvgValue, com.calvirio.sp_setup.R.id.textViewIrOverlayHint, 200,
                    "%.2f ms",com.calvirio.sp_setup.R.string.ir_hint_seekBarIrOverlayAvg,
                        new SettingChangeListener());
            }
            // draw curves Log
            {
                extraToggles.clear();
                ToggleButton b = view.findViewById(com.calvirio.sp_setup.R.id.toggleButtonIrOverlayLogRaw);
                // Same rule as the linear tags: single distinct bits below 0x4000, and disjoint
                // from the linear set.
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
                for (ToggleButton b : curveToggles) {
                    b.setOnCheckedChangeListener(IrPlotFragment.this::onLinearToggled);
                }
                for (ToggleButton b : extraToggles) {
                    b.setOnCheckedChangeListener(IrPlotFragment.this::onLogToggled);
                };
            }
            irSetButton.setOnClickListener(e -> {
                view.findViewById(com.calvirio.sp_setup.R.id.linearLayoutOverlayIR).setVisibility(View.VISIBLE);
            });
            Button closeButton = view.findViewById(com.calvirio.sp_setup.R.id.buttonIrOverlayClose);
            // mode is static and may be null; null compares unequal to both SET values and so
            // behaves like NORMAL here.
            if (mode==FftMode.SET_FFT_FOR_WF || mode==FftMode.SET_FFT_FOR_SP) {
                closeButton.setText(com.calvirio.sp_setup.R.string.close);
            }
            closeButton.setOnClickListener(e -> this.onCloseClicked(view, e));
            // Windowing Filter
            {
                setSlideAnimations(filterSwitcher);
                ToggleButton t0Toggle = view.findViewById(com.calvirio.sp_setup.R.id.toggleButtonIrOverlaySetT_eq_0);
                t0Toggle.setVisibility(advancedElementsVisibility);
                t0Toggle.setOnClickListener(e -> this.onT0OffsetToggled(view, t0Toggle, e));
                ToggleButton b = view.findViewById(com.calvirio.sp_setup.R.id.toggleButtonIrOverlaySetFilter);
                filterToggle = b;
                b.setVisibility(advancedElementsVisibility);
                b.setOnClickListener(e -> this.onFilterToggled(view, e));
                b = view.findViewById(com.calvirio.sp_setup.R.id.toggleButtonIrOverlaySetWndwWF);
                setWindowWfToggle = b;
                b.setVisibility(advancedElementsVisibility);
                // The WF window toggle starts checked in both window-setting modes, not only in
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
                // The first entry carries value 1 and no measurement, so picking it leaves the
                // shift slider unchanged.
                measurementItems.add(new SpinnerItem<>(noSelection, 1));
                for (Measurement m : measurements) {
                    measurementItems.add(new SpinnerItem<>(m.getTitle(false) + "/" + m.getSubtitle(), 0, m));
                }
                ArrayAdapter<SpinnerItem<Measurement>> adapter = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_item, measurementItems);
                measurementSpinner.setAdapter(adapter);
                measurementSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // the first entry holds no measurement
                        Measurement m = measurementItems.get(position).data;
                        if (m != null) {
                            // A delay equal to 1073741823 on either side gives a shift of 0.
                            // Otherwise the difference in samples becomes milliseconds. Example:
                            // originalDelay 4800, shiftedDelay 0, sampleRate 48000 gives
                            // 1000.0 * 4800 / 48000 = 100 ms. The 1000.0 literal forces
                            // floating-point division.
                            double shift = m.originalDelay != 1073741823
                                    && m.shiftedDelay != 1073741823
                                    ? 1000.0 * (m.originalDelay - m.shiftedDelay) / m.sampleRate
                                    : 0;
                            shiftSlider.value = shift;
                            shiftSlider.updateValueView();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                measurementSeek = view.findViewById(com.calvirio.sp_setup.R.id.seekBarIrOverlayT0Offset);
                // The shift range is -defaultAvgMicroSec..+defaultAvgMicroSec, i.e. -50..50 with
                // the default, starting at 0. It is shown in ms, matching the shift computed in
                // the measurement listener.
                shiftSlider = new ValueSeekBar(activity, view, com.calvirio.sp_setup.R.id.seekBarIrOverlayT0Offset, -defaultAvgMicroSec, defaultAvgMicroSec, 0,
                        defaultShift, com.calvirio.sp_setup.R.id.textViewIROverlayT0OffsetValue, com.calvirio.sp_setup.R.id.textViewIrOverlayHint,
                        500, "%.1f ms", com.calvirio.sp_setup.R.string.ir_hint_seekBarIrOverlayT0Offset,
                        new SettingChangeListener());
                view.findViewById(com.calvirio.sp_setup.R.id.buttonIrT_0_save_permanently).setOnClickListener(this::onShiftClick);
            }
            // Filter Measurement selection
            {
                // Unlike measurementItems there is no placeholder entry, so with no measurements
                // this spinner is empty.
                curveItems.clear();
                for (Measurement m : measurements) {
                    curveItems.add(new SpinnerItem<>(m.getTitle(false) + "/" + m.getSubtitle(), 0, m));
                }
                ArrayAdapter<SpinnerItem<Measurement>> spinnerAdaptar2 = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_item, curveItems);
                filterMeasurementSpinner = view.findViewById(com.calvirio.sp_setup.R.id.spinnerIrOverlayFilterMeasurement);
                filterMeasurementSpinner.setAdapter(spinnerAdaptar2);
                filterMeasurementSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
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
                ArrayAdapter<SpinnerItem<Object>> adapter = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_item, filterItems);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                filter1Spinner.setAdapter(adapter);
                filter2Spinner.setAdapter(adapter);
                AdapterView.OnItemSelectedListener l2 = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (ignoreSelection) {
                            return;
                        }
                        int id1 = parent.getId();
                        if (id1 == com.calvirio.sp_setup.R.id.spinnerIrOverlayIRFilter1Characteristic) {
                            // filterItems is shared by both filter spinners, so the same position
                            // maps to the same filter code in either.
                            filter1Setting.value = filterItems.get(position).value;
                        }
                        else if (id1 == com.calvirio.sp_setup.R.id.spinnerIrOverlayIRFilter2Characteristic) {
                            filter2Setting.value = filterItems.get(position).value;
                        }
                        hintLabel.setText(com.calvirio.sp_setup.R.string.ir_hint_spinnerIrOverlayIRFilterXBandwidth);
                        // Filter changes redraw with true, whereas overlay and T60 changes redraw
                        // with false.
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
                String raw = AppUtils.pickStringByLanguage("unfiltered", "ungefiltert");
                String filter = AppUtils.pickStringByLanguage("filter", "filter");
                // The frequencies are formatted with Locale.ENGLISH so the digits do not depend on
                // the device locale. ModeTable.frequencies must have at least eight entries.
                String freq = String.format(Locale.ENGLISH, "%.0f, %.0f, %.0f... Hz",
                        ModeTable.frequencies[5], ModeTable.frequencies[6], ModeTable.frequencies[7]);
                shapeItems.clear();
                shapeItems.add(new SpinnerItem<>(raw, filterShowCurvesSetting.defaultValue));
                // Values of 1024 and above are the filter choices 1..4 plus 1024 for the
                // unfiltered curve. Example: 1025 = 1024 | 1 and 1028 = 1024 | 4.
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
                        // The value is stored before the ignoreSelection check, so, unlike the
                        // other spinners, even a selection made while ignoring still updates
                        // filterShowCurvesSetting.
                        filterShowCurvesSetting.value = shapeItems.get(position).value;
                        if (ignoreSelection) {
                            return;
                        }
                        // A value of 0 means unfiltered only and shows child 1; every other value
                        // shows child 0.
                        if (filterShowCurvesSetting.value == 0) {
                            filterSwitcher.setDisplayedChild(1);
                        } else if (filterShowCurvesSetting.value >= 1024)
                            filterSwitcher.setDisplayedChild(0);
                        else filterSwitcher.setDisplayedChild(0);
                        filter1Control.updateValueView();
                        filter2Control.updateValueView();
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
                // Both filter frequencies span 20 to 10000 Hz and start at 100 Hz and 200 Hz.
                filter1Control = new ValueSeekBar(activity, view, com.calvirio.sp_setup.R.id.seekBarIrOverlayFilterFreq1, 20.0, 10000.0, 100.0,
                        -1.05, com.calvirio.sp_setup.R.id.textViewIrOverlayFilterFreq1, com.calvirio.sp_setup.R.id.textViewIrOverlayHint,
                        1000, "filter 1: %.0f Hz", com.calvirio.sp_setup.R.string.ir_hint_seekBarIrOverlayFilterFreqXXX
                        , new SettingChangeListener());
                filter2Control = new ValueSeekBar(activity, view, com.calvirio.sp_setup.R.id.seekBarIrOverlayFilterFreq2, 20.0, 10000.0, 200.0,
                        -1.05, com.calvirio.sp_setup.R.id.textViewIrOverlayFilterFreq2, com.calvirio.sp_setup.R.id.textViewIrOverlayHint,
                        1000, "filter 2: %.0f Hz", com.calvirio.sp_setup.R.string.ir_hint_seekBarIrOverlayFilterFreqXXX,
                        new SettingChangeListener());
            }
            errorText = view.findViewById(com.calvirio.sp_setup.R.id.textViewIrOverlayFilterErrorMsg);
            progressLabel = view.findViewById(com.calvirio.sp_setup.R.id.textViewIROverlayProgress);
            progressBar = view.findViewById(com.calvirio.sp_setup.R.id.progressBarIROverlay);
            // Mode
            {
                fftWindowLayout = view.findViewById(com.calvirio.sp_setup.R.id.constraintLayoutIR_FFTWndwForWFandSP);
                // The FFT window panel is visible only in the two window-setting modes.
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
            legendItems.clear();
            legendItems.add(new SpinnerItem<>("Lgd. OFF", 0));
            legendItems.add(new SpinnerItem<>("Lgd. 1", 1));
            legendItems.add(new SpinnerItem<>("Lgd. 2", 2));
            legendButton.setOnClickListener(this::onLegendClicked);
            FrequencyResponseHelper.setMeasurementsLink((Button) view.findViewById(com.calvirio.sp_setup.R.id.buttonIrOverlayExplain), activity,
                    "IR");
            view.findViewById(com.calvirio.sp_setup.R.id.buttonIrOverlayResetToDefault).setOnClickListener(this::onResetClicked);
            // The listeners above use hintLabel, schroederSwitcher, h012Button, settingsButton,
            // filter1Control and filter2Control. All of them must be assigned before any selection
            // callback runs.
            hintLabel = view.findViewById(com.calvirio.sp_setup.R.id.textViewIrOverlayHint);
            return view;
        }

        /**
         * Recomputes the window curve before redrawing, so the plot shows the current slider
         * value.
         */
        class PlotRedrawListener implements ValueSeekBar.ValueListener {
            @Override
            public void onValueChanged(SeekBar seekBar, double progressPercent, String valueText, boolean user) {
                updateWindowPlot();
                plot.redraw();
            }
        }

        class SettingChangeListener implements ValueSeekBar.ValueListener {
            @Override
            public void onValueChanged(SeekBar bar, double value, String text, boolean fromUser) {
                if (bar == measurementSeek) {
                    SpinnerItem selectedItem = (SpinnerItem) measurementSpinner.getSelectedItem();
                    redrawPlot(true);
                    // The warning is shown only for user moves with no selection or a selection
                    // without data, such as an item built without data.
                    if (fromUser && (selectedItem == null || selectedItem.data == null)) {
                        AppUtils.showToastLong(AppUtils.pickStringByLanguage("No measurement selected!", "Keine Messung ausgewählt!"), activity);
                    }
                    return;
                }
                if (bar == avgSeekBar) {
                    // the lowest position switches averaging off
                    if (value == avgMicroSecSetting.minValue / 1000.0) {
                        avgValueLabel.setText("0 (off)");
                    } else {
                        // The averaging window shown as a frequency, e.g. 0.1 ms gives 10000 Hz,
                        // printed as "10.0 kHz", and 2 ms gives "500 Hz".
                        double frequency = 1000.0 / value;
                        String frequencyText = frequency < 1000.0 ? String.format(Locale.ENGLISH, "%.0f Hz", frequency)
                                : String.format(Locale.ENGLISH, "%.1f kHz", frequency / 1000.0);
                        avgValueLabel.setText(String.format(Locale.ENGLISH, "%.2f ms (", value) + frequencyText + ")");
                    }
                } else if (bar == filter1Control.seekBar || bar == filter2Control.seekBar) {
                    // The filter settings follow the spinner selections, not the seek bar values.
                    filter1Setting.value = ((SpinnerItem) filter1Spinner.getSelectedItem()).value;
                    filter2Setting.value = ((SpinnerItem) filter2Spinner.getSelectedItem()).value;
                }
                if (fromUser) {
                    redrawPlot(true);
                }
            }
        }

    public static StringBuilder buildReportHtml() {
      StringBuilder ret = new StringBuilder();
      ret.append("<table class=\"table\"><thead>\n");
      ret.append("<tr><th colspan=2>Impulse Response</th></tr>\n");
      ret.append("</thead><tbody>\n");

      // cachedImage is only set in onDoneClick, so before the plot is first closed with Done the
      // report has no graphics.
      if(cachedImage==null || cachedImage.length()==0) {
        ret.append("<tr><td colspan=2>" + AppUtils.pickStringByLanguage("No graphics", "Keine Graphik") + "</td></tr>\n");
      }
      else { // there is a cached graphics:
        ret.append("<tr><td>" + shownCurvesSetting.getLabel() + "</td><td>" + describeCurveOptions() + "</td></tr>\n"); // show "things to show"

        if (filterShowCurvesSetting.value == 0) {
          ret.append("<tr><td colspan=2>" + AppUtils.pickStringByLanguage("No filtered curves", "Keine gefilterten Kurven") + "</td></tr>\n");
        } else { // there are filtered curves shown
          ret.append("<tr><td colspan=2>" + AppUtils.pickStringByLanguage("Filtered curves:", "Gefilterte Kurven:") + "</td></tr>\n");
          ret.append("<tr><td>" + filter1Setting.getLabel() + "</td><td>" + ImpulseResponses.FilterBank.getFilterName(filter1Setting.value) + "</td></tr>\n");
          ret.append("<tr><td>" + filter2Setting.getLabel() + "</td><td>" + ImpulseResponses.FilterBank.getFilterName(filter2Setting.value) + "</td></tr>\n");
        }
        if ((shownCurvesSetting.value & 0x1_0000)==0) {
          ret.append("<tr><td colspan=2>" + AppUtils.pickStringByLanguage("No Schroeder curves", "Keine Schroeder Kurven") + "</td></tr>\n");
        } else { // schroeder mode with range is turned on
          ret.append("<tr><td colspan=2>" + AppUtils.pickStringByLanguage("Schroeder curves:", "Schroeder Kurven:") + "</td></tr>\n");

          // The end level is only appended when the start value lacks hiddenFlag.
          ret.append("<tr><td colspan=2>" + PlotSettings.describeFlags(t60StartDb) + ((t60StartDb & Measurement.Flags.RANGE_PRESET_MASK)==0 ? "-" + PlotSettings.describeFlags(t60EndDb) : "") + "</td></tr>\n");
        }
        ret.append("<tr><td>" + sortingSetting.getLabel() + "</td><td>" + sortingSetting.value + "</td></tr>\n");

        // The vertical offset, in steps of 10 dB, applies in filtered or Schroeder mode. Otherwise
        // the horizontal offset is shown in steps of 10 ms; for example, 2 gives "20 ms".
        if ((shownCurvesSetting.value & 0x1_8000)!=0) {
          ret.append("<tr><td>" + vSpacingSetting.getLabel() + "</td><td>" + (vSpacingSetting.value != 0 ? vSpacingSetting.value*10 + " dB" : "0") + "</td></tr>\n");
        } else {
          ret.append("<tr><td>" + vSpacingSetting.getLabel() + "</td><td>" + (hSpacingSetting.value != 0 ? hSpacingSetting.value*10 + " ms" : "0") + "</td></tr>\n");
        }
      } // cached image not empty
      ret.append("</tbody>\n");
      ret.append("</table>\n");
      return ret;
    }

    public static String showImageDialog(ResponseActivity activity, AppUtils.Action perform) {
        // The dialog only opens when no image is cached; the transaction is committed
        // asynchronously, so this call then returns null, and otherwise it returns the cached
        // image without any UI.
        if(cachedImage == null) {
          FragmentManager fm = activity.getSupportFragmentManager();
          IrPlotFragment newFragment = IrPlotFragment.newInstance(activity, FftMode.NORMAL, null);
          FragmentTransaction fragmentTransaction = fm.beginTransaction();
          fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN); // transition animation
          fragmentTransaction
            .add(android.R.id.content, newFragment)
            .addToBackStack(null)
            .commit();
        }
        return cachedImage;
    }

    /**
     * load all saved settings and apply them to all UI controls
     */
    private void loadSettings() {
      Hashtable<String, String> dict = ApplicationHifiApps.sharedLogic.settings;
      if (dict == null) return;
      IntSetting.loadValue(dict , shownCurvesSetting);
      // The FFT window modes force Raw only, overriding the loaded mask. The setting is static, so
      // buildReportHtml also sees 0x0002 until the setting is loaded again.
      if(mode == FftMode.SET_FFT_FOR_WF || mode==FftMode.SET_FFT_FOR_SP) {
        shownCurvesSetting.value = 0x0002; // show the raw curves only
      }
      boolean filteredCurvesEnabled = (shownCurvesSetting.value & 0x18000)!=0;
      // The mode spinner item values are the mask bits 0x4000, 0x8000 and 0x10000 only.
      selectSpinnerByValue(modeSpinner, shownCurvesSetting.value & 0x1c000);

      // now select all checkboxes of curves according to the current settings bit mask:
      ArrayList<ToggleButton> allToggles = new ArrayList<>(curveToggles);
      allToggles.addAll(extraToggles);
      for(ToggleButton button : allToggles) {
        // Every curve and extra toggle must carry an Integer bit as its tag; a null or non-Integer
        // tag throws here.
        int testValue = (int) button.getTag();
        button.setChecked((testValue & shownCurvesSetting.value) != 0);
      }
      // Child 0 is shown for filtered or Schroeder mode, child 1 otherwise. The V button is only
      // visible in filtered mode and the H button only outside it, matching which offset
      // buildReportHtml reports.
      linLogSwitcher.setDisplayedChild(filteredCurvesEnabled ? 0 : 1);
      schroederSwitcher.setDisplayedChild( ((shownCurvesSetting.value & 0x1_0000)!=0) ? 0 : 1 );
      settingsButton.setVisibility(filteredCurvesEnabled ? android.view.View.VISIBLE : android.view.View.GONE);
      h012Button.setVisibility(!filteredCurvesEnabled ? android.view.View.VISIBLE : android.view.View.GONE);

      IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings , hSpacingSetting);
      IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings , vSpacingSetting);
      settingsButton.setTag(""+vSpacingSetting.value);
      settingsButton.setText("V: " + vSpacingSetting.value);
      h012Button.setTag(""+hSpacingSetting.value);
      h012Button.setText("H: " + hSpacingSetting.value);

      // legendItems must be filled before this runs: on an empty list the get below throws for any
      // index.
      legendIndex = AppUtils.parseIntInRange(ApplicationHifiApps.sharedLogic.settings.get("irPlotLegend"), 0, 0, legendItems.size()-1);
      legendButton.setText(legendItems.get(legendIndex).label);


      // The filter mode is not restored from the settings; it always restarts at its default of 0,
      // so the filter switcher shows child 1.
      filterShowCurvesSetting.value = filterShowCurvesSetting.defaultValue;
      filterSwitcher.setDisplayedChild(filterShowCurvesSetting.value == 0 ? 1 : 0);
      selectSpinnerByValue(filterSpinner, filterShowCurvesSetting.defaultValue);
      IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings , filter1Setting);
      IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings , filter2Setting);

      String filterIndex = ApplicationHifiApps.sharedLogic.settings.get("irPlotFilterIdx");

      sortingSetting.value = ApplicationHifiApps.sharedLogic.settings.get(sortingSetting.key);
      llrrButton.setText(sortingSetting.value);

      t60StartDb = AppUtils.parseIntInRange(ApplicationHifiApps.sharedLogic.settings.get("irPlotT60StartDB"), Measurement.Flags.RANGE_EDT, -100, 65536);
      selectSpinnerByValue(t60StartSpinner, t60StartDb);
      t60EndDb = AppUtils.parseIntInRange(ApplicationHifiApps.sharedLogic.settings.get("irPlotT60EndDB"), Measurement.Flags.RANGE_EDT, -100, 65536);
      selectSpinnerByValue(t60EndSpinner, t60EndDb);
      // A start value carrying hiddenFlag hides the end spinner, and buildReportHtml then drops
      // the end level as well.
      t60EndSpinner.setVisibility((t60StartDb & Measurement.Flags.RANGE_PRESET_MASK)!=0 ? View.GONE : View.VISIBLE);

      timeUnit = ApplicationHifiApps.sharedLogic.settings.get("milliSecOrMeter");
      // Anything other than exactly "ms", including a missing entry, becomes "m".
      if (!"ms".equals(timeUnit))
        timeUnit = "m";
      unitButton.setTag(timeUnit);
      unitButton.setText("X ["+timeUnit+"]");

      // The sliders are reused for the other fragment's settings; in waterfall mode filterSlider
      // holds rangeSetting, in SP mode it holds startEndMsOption.
      if(mode == FftMode.SET_FFT_FOR_WF) { // take over the settings of FftResponseFragment
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings , FftResponseFragment.rangeSetting);
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings , FftResponseFragment.topFallSetting);
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings , FftResponseFragment.riseSetting);
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings , FftResponseFragment.slicesSetting);
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings , FftResponseFragment.startOffsetSetting);
        filterSlider.value =    FftResponseFragment.rangeSetting.value;
        wfRiseSlider.value =      FftResponseFragment.riseSetting.value;
        wfSlicesSlider.value =    FftResponseFragment.slicesSetting.value;
        wfFftWindowSlider.value = FftResponseFragment.topFallSetting.value;
        wfStartSlider.value =     FftResponseFragment.startOffsetSetting.value;
      }
      else if(mode == FftMode.SET_FFT_FOR_SP) { // take over the settings of ImpulseFftSettings
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, ImpulseFftSettings.startEndMsOption);
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, ImpulseFftSettings.topFallMsOption);
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, ImpulseFftSettings.riseMsOption);
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, ImpulseFftSettings.slicesOption);
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, ImpulseFftSettings.startMsOption);
        filterSlider.value =    ImpulseFftSettings.startEndMsOption.value;
        wfRiseSlider.value =      ImpulseFftSettings.riseMsOption.value;
        wfSlicesSlider.value =    ImpulseFftSettings.slicesOption.value;
        wfFftWindowSlider.value = ImpulseFftSettings.topFallMsOption.value;
        wfStartSlider.value =     ImpulseFftSettings.startMsOption.value;
      }
    }

    /**
     * describes the current settings for the filtered curves
     * @return  a text describing the selected settings
     */
    private String describeSettings() {
        // Bit 0x400 is masked off so that modes 1, 2 and 3 match with or without it. For example,
        // 0x401 gives mode 1, and since 0x401 is above 100 it is described as "filtered ... and
        // unfiltered data".
        int filterShowMode = filterShowCurvesSetting.value & ~0x0400;
        String frequencyString =
          String.format(Locale.ENGLISH, "%.0f, %.0f, %.0f... Hz", ModeTable.frequencies[5], ModeTable.frequencies[6], ModeTable.frequencies[7]);
        if(filterShowMode == 1) {
          frequencyString = String.format(Locale.ENGLISH, "%.0f Hz", filter1Control.value);
        }
        else if(filterShowMode == 2) {
          frequencyString = String.format(Locale.ENGLISH, "%.0f, %.0f Hz", filter1Control.value, filter2Control.value);
        }
        else if(filterShowMode != 3)
          frequencyString = "";
        SpinnerItem<Measurement> filterMeasurementSpinnerItem = (SpinnerItem<Measurement>) filterMeasurementSpinner.getSelectedItem();
        // With no spinner selection, or an item without data, the first measurement is used; with
        // no measurements the text says none is selected.
        Measurement filterMeasurement = (filterMeasurementSpinnerItem == null || filterMeasurementSpinnerItem.data==null) ?
          ( (measurements==null || measurements.size()<=0) ? null : measurements.get(0) )
          : filterMeasurementSpinnerItem.data;
        String filterCharacterisic = filterMeasurement == null ? "(No measurement selected)" :
          filterShowCurvesSetting.value==0 ? AppUtils.pickStringByLanguage("unfiltered data", "ungefilterte daten")
            : (filterShowCurvesSetting.value>100 ? // including unfiltered

          AppUtils.pickStringByLanguage( "filtered ("  + filterMeasurement.getTitle(false) + " at " +  frequencyString + ") and unfiltered data",
            "gefilterte (" + filterMeasurement.getTitle(false) + ", " + frequencyString + ") und ungefilterte daten"
          ) : // only filtered
          AppUtils.pickStringByLanguage("filtered ("+filterMeasurement.getTitle(false)+" at "+ frequencyString +")",
          "gefilterte (" + filterMeasurement.getTitle(false) + ", " + frequencyString + ")")
        ) // filterMeasurement != null
        ;
      return filterCharacterisic;
    }

    private static String describeCurveOptions() {
      boolean schroederMode = (shownCurvesSetting.value & 0x10000)!=0;
      boolean filteredMode =  (shownCurvesSetting.value & 0x18000)!=0;
      String ret="";
      if(filteredMode) {
        ret += (shownCurvesSetting.value & 0x10) == 0 ? "" : "Raw ";
        ret += (shownCurvesSetting.value & 0x20) == 0 ? "" : "Max ";
        ret += (shownCurvesSetting.value & 0x40) == 0 ? "" : "ETC ";
      }
      else {
        ret += (shownCurvesSetting.value & 2) == 0 ? "" : "Raw ";
        ret += (shownCurvesSetting.value & 4) == 0 ? "" : "Avg ";
        ret += (shownCurvesSetting.value & 0x400) == 0 ? "" : "Step ";
        ret += (shownCurvesSetting.value & 0x100) == 0 ? "" : "ETC ";
      }
      // 0x144 covers Avg (0x4), filtered ETC (0x40) and ETC (0x100), the curves that are smoothed.
      // Example: 100 µs gives "0.10 ms" and 1E6/100 = 10000 Hz, shown as "(10.0 kHz)"; 2000 µs
      // gives "2.00 ms (500 Hz)".
      if( (shownCurvesSetting.value & 0x144)!=0) {
        double avgHz = 1E6 / avgMicroSecSetting.value;
        ret += (AppUtils.pickStringByLanguage(" smoothed ", " geglättet ")
        + String.format(Locale.ENGLISH, "%.2f ms", avgMicroSecSetting.value/1E3)
        + (avgHz< 1000 ? String.format(Locale.ENGLISH,"(%.0f Hz) ",avgHz ) : String.format(Locale.ENGLISH,"(%.1f kHz) ",avgHz/1000)));
      }
      if(schroederMode) {
        ret += "Schroeder Curve ";
      }
      // Every appended token ends with a space, so any non-empty result is longer than 3
      // characters; an empty result is returned unchanged.
      return ret.length()>3 ? ret.substring(0, ret.length()-1) : ret; // strip the tailing " "
    }


  private void onZoom100Click(View v) {
    Logger.logAction(getActivity(), true, logTag, Logger.ActionType.last_UI_action, ".buttonIrZoom100.onClick");
    // The sum of the four bounds is used as a change check: if the full redraw leaves it
    // unchanged, the plot was already unzoomed and the gesture hint is shown.
    double sumOld = plot.getBounds().getMinX().doubleValue() + plot.getBounds().getMaxX().doubleValue() + plot.getBounds().getMinY().doubleValue() + plot.getBounds().getMaxY().doubleValue();
    redrawPlot(false);
    double sumNew = plot.getBounds().getMinX().doubleValue() + plot.getBounds().getMaxX().doubleValue() + plot.getBounds().getMinY().doubleValue() + plot.getBounds().getMaxY().doubleValue();
    if (sumOld == sumNew)
      AppUtils.showToastLong(AppUtils.pickStringByLanguage("2-finger-tap gestures to zoom in, this button to undo",
        "2-Finger Gesten zum Vergrößern, diesen Button zum rückgängig machen"), FrequencyResponseHelper.IrPlotFragment.this.activity);
  }

  private void onDoneClick(View v) {
    Logger.logAction(getActivity(), true, logTag, Logger.ActionType.last_UI_action, ".buttonDoneIR.onClick");

    // The image is stored before the callback runs, so later reports and showImageDialog calls use
    // the new plot.
    cachedImage = PlotExtras.getAsImgBASE64(plot, activity);
    dismiss();
    if (callback!=null) callback.perform();
  }

  private void onOverlayToggled(View v, ToggleButton toggleButtonIrOverlay, View clickedView) {
    ConstraintLayout constraintLayoutIrOverlayLayout = v.findViewById(com.calvirio.sp_setup.R.id.constraintLayoutIrOverlayLayout);
    constraintLayoutIrOverlayLayout.setVisibility(toggleButtonIrOverlay.isChecked() ? View.VISIBLE : View.GONE);
    hintLabel.setText(com.calvirio.sp_setup.R.string.ir_hint_toggleButtonIrOverlaySetLayout);
  }

  private void onHintToggled(ToggleButton toggleButtonIrOverlaySetHints, View v) {
    hintLabel.setVisibility(toggleButtonIrOverlaySetHints.isChecked() ? View.VISIBLE : View.GONE);
    String hintText = getString(com.calvirio.sp_setup.R.string.ir_hint_toggleButtonIrOverlaySetHints);
    hintText += "\n" + AppUtils.memoryStatusString(activity);
    hintLabel.setText(hintText);
  }
  private void onShiftClick(View v) {
    SpinnerItem<Measurement> selectedMeasurement = (SpinnerItem<Measurement>) measurementSpinner.getSelectedItem();
    if(selectedMeasurement == null || selectedMeasurement.data==null) {
      AppUtils.showToastLong(AppUtils.pickStringByLanguage("No measurement selected!", "Keine Messung ausgewählt!"), activity);
      return;
    }
    // shift by the slider value in ms, converted to samples
    selectedMeasurement.data.shiftedDelay = (int) (selectedMeasurement.data.originalDelay - selectedMeasurement.data.sampleRate / 1000.0 * shiftSlider.value);
    selectedMeasurement.data.applyDelay(activity);
    String msgFormat = selectedMeasurement.data.getTitle(false) + AppUtils.pickStringByLanguage(": Impulse response %.1f ms shifted", ": Impulsantwort %.1f ms verschoben");
    AppUtils.showToastLong(String.format(Locale.ENGLISH, msgFormat, shiftSlider.value), activity);
    selectedMeasurement.data.shiftState = -1;
  }

  private void onOrderClick(View v) {
    hintLabel.setText(com.calvirio.sp_setup.R.string.ir_hint_buttonIrOverlayLLLRRR);
    if (checkSortable(activity, activity.getMeasurements())) return;
    // Any text other than "L L... R R...", including the default, switches to "L L... R R...".
    if (llrrButton.getText().toString().equals("L L... R R...")) {
      sortingSetting.value = "L R L R...";
      llrrButton.setText("L R L R...");
    }
    else {
      sortingSetting.value = "L L... R R...";
      llrrButton.setText("L L... R R...");
    }
    redrawPlot(true);
  }

  private void onVSpacingClick(View v) {
    // The minimum-curve check only applies when the filter toggle is off.
    if ((!filterToggle.isChecked()) && checkMinimumCurves(activity, activity.getMeasurements())) return;
    Object selected = settingsButton.getTag();
    // Cycles 0 → 1 → 2 → 0, with a null tag counted as 0; the tag string is kept in step with the
    // value so the next click continues the cycle.
    if (selected == null || selected.toString().equals("0")) vSpacingSetting.value = 1;
    else if (selected.toString().equals("1")) vSpacingSetting.value = 2;
    else vSpacingSetting.value = 0;
    settingsButton.setTag("" + vSpacingSetting.value);
    settingsButton.setText("V: " + vSpacingSetting.value);
    redrawPlot(false);
  }

  private void onHSpacingClick(View v) {
    if ((!filterToggle.isChecked()) && checkMinimumCurves(activity, activity.getMeasurements())) return;
    Object selected = h012Button.getTag();
    if (selected == null || selected.toString().equals("0")) {
      hSpacingSetting.value = 1;
    }
      else if (selected.toString().equals("1")) {
      hSpacingSetting.value = 2;
    }
    else {
      hSpacingSetting.value = 0;
    }
    h012Button.setTag("" + hSpacingSetting.value);
    h012Button.setText("H: " + hSpacingSetting.value);
    redrawPlot(true);
  }



        private void adjustYRange(double minY) {
            // The range only ever widens downward. A curve above the current lower outer limit
            // leaves the axis unchanged, and the top stays fixed at 0.
            if (minY < plot.getOuterLimits().getMinY().doubleValue()) {
                // The cast binds to minY before the division, so the value is truncated and then
                // integer-divided toward zero. Subtracting 1 moves one step lower. Example: -153.4
                // gives -153, then -7, then -8, then -160.
                int newMinY = (int) minY / 20 - 1;
                newMinY = Math.max(-700, newMinY * 20); // next lower multiple of 20, at least -700

                plot.setRangeBoundaries(newMinY, 0, BoundaryMode.FIXED);
                plot.getOuterLimits().setMinY(newMinY);

                double step;
                // These are the same step thresholds as in redrawPlot, so gridlines match
                // whichever path last set the range.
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
         * When defaultValues is true, defaults are written instead of current values. Which FFT
         * window keys are written depends on the static mode; NORMAL writes none of them.
         */
        public static void putSettings(Hashtable<String, String> s, boolean defaultValues) {

            s.put("irPlotLegend", "" + (defaultValues ? 0 : legendIndex));
            s.put(shownCurvesSetting.key, (defaultValues ? shownCurvesSetting.defaultValue : shownCurvesSetting.value) + "");

            s.put(filterShowCurvesSetting.key, (defaultValues ? filterShowCurvesSetting.defaultValue : filterShowCurvesSetting.value) + "");
            // The literal 1 here equals the default of filter1Setting and filter2Setting; keep
            // them in step if that default changes.
            s.put(filter1Setting.key, (defaultValues ? 1 : filter1Setting.value) + "");
            s.put(filter2Setting.key, (defaultValues ? 1 : filter2Setting.value) + "");

            s.put(sortingSetting.key, defaultValues ? "L R L R..." : sortingSetting.value);

            s.put(vSpacingSetting.key, (defaultValues ? vSpacingSetting.defaultValue : vSpacingSetting.value) + "");
            s.put(hSpacingSetting.key, (defaultValues ? hSpacingSetting.defaultValue : hSpacingSetting.value) + "");


            s.put("irPlotT60StartDB", (defaultValues ? Measurement.Flags.RANGE_EDT : t60StartDb) + "");
            s.put("irPlotT60EndDB", (defaultValues ? Measurement.Flags.RANGE_EDT : t60EndDb) + "");


            s.put("milliSecOrMeter", defaultValues ? "m" : timeUnit);
            if (mode == FftMode.SET_FFT_FOR_WF) {
                s.put(FftResponseFragment.rangeSetting.key, (defaultValues ? FftResponseFragment.rangeSetting.defaultValue : FftResponseFragment.rangeSetting.value) + "");
                s.put(FftResponseFragment.topFallSetting.key, (defaultValues ? FftResponseFragment.topFallSetting.defaultValue : FftResponseFragment.topFallSetting.value) + "");
                s.put(FftResponseFragment.riseSetting.key, (defaultValues ? FftResponseFragment.riseSetting.defaultValue : FftResponseFragment.riseSetting.value) + "");
                s.put(FftResponseFragment.slicesSetting.key, (defaultValues ? FftResponseFragment.slicesSetting.defaultValue : FftResponseFragment.slicesSetting.value) + "");
                s.put(FftResponseFragment.startOffsetSetting.key, (defaultValues ? FftResponseFragment.startOffsetSetting.defaultValue : FftResponseFragment.startOffsetSetting.value) + "");
            } else if (mode == FftMode.SET_FFT_FOR_SP) {
                s.put(ImpulseFftSettings.startEndMsOption.key, (defaultValues ? ImpulseFftSettings.startEndMsOption.defaultValue : ImpulseFftSettings.startEndMsOption.value) + "");
                s.put(ImpulseFftSettings.topFallMsOption.key, (defaultValues ? ImpulseFftSettings.topFallMsOption.defaultValue : ImpulseFftSettings.topFallMsOption.value) + "");
                s.put(ImpulseFftSettings.riseMsOption.key, (defaultValues ? ImpulseFftSettings.riseMsOption.defaultValue : ImpulseFftSettings.riseMsOption.value) + "");
                s.put(ImpulseFftSettings.slicesOption.key, (defaultValues ? ImpulseFftSettings.slicesOption.defaultValue : ImpulseFftSettings.slicesOption.value) + "");
                s.put(ImpulseFftSettings.startMsOption.key, (defaultValues ? ImpulseFftSettings.startMsOption.defaultValue : ImpulseFftSettings.startMsOption.value) + "");
            }

        }


        private void onUnitClicked(View v) {
            Object tag = unitButton.getTag();
            // A missing tag counts as "ms", so the first click switches to metres. The toggle
            // follows the button tag, not the static timeUnit.
            timeUnit = tag == null || tag.toString().equals("ms") ? "m" : "ms";
            unitButton.setTag(timeUnit);
            unitButton.setText("X [" + timeUnit + "]");
            hintLabel.setText(R.string.ir_hint_buttonIrOverlayXMsOrM);
            redrawPlot(false);
        }

        private void onLegendClicked(View v) {

            // legendItems must not be empty; the modulo would divide by zero.
            legendIndex = (legendIndex + 1) % legendItems.size();
            legendButton.setText(legendItems.get(legendIndex).label);
            hintLabel.setText(R.string.ir_hint_buttonIrOverlayLegend);
            redrawPlot(true);
        }

        private void onResetClicked(View v) {
            // Defaults go into the shared settings first, and loadSettings then reads them back,
            // so the controls show the reset values.
            putSettings(ApplicationHifiApps.sharedLogic.settings, true);
            loadSettings();

        }

        private void onLinearToggled(CompoundButton buttonView, boolean isChecked) {
            // ignoreSelection suppresses redraws while toggles are changed from code;
            // enableChangeEvents clears it.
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

            if (mode == FftMode.SET_FFT_FOR_WF || mode == FftMode.SET_FFT_FOR_SP) {
                dismiss();
                if (callback != null)
                    callback.perform();
            } else {

                v.findViewById(R.id.linearLayoutOverlayIR).setVisibility(View.GONE);
            }
        }

        private void onT0OffsetToggled(View view, ToggleButton button, View view1) {
            view.findViewById(R.id.constraintLayoutIrOverlayT0Offset).setVisibility(button.isChecked() ? View.VISIBLE : View.GONE);
            hintLabel.setText(R.string.ir_hint_toggleButtonIrOverlaySetT_eq_0);
        }


        private void onFilterToggled(View view, View view1) {
            view.findViewById(R.id.constraintLayoutIrOverlayFilter).setVisibility(filterToggle.isChecked() ? View.VISIBLE : View.GONE);
            hintLabel.setText(R.string.ir_hint_toggleButtonIrOverlaySetFilter);
            if (!filterToggle.isChecked()) {
                IntSetting setting = filterShowCurvesSetting;
                // Turning the filter off resets the filter curve choice and the spinner. The
                // switcher shows child 1 when the value is 0.
                setting.value = setting.defaultValue; // reset
                filterSwitcher.setDisplayedChild(setting.value == 0 ? 1 : 0);
                FrequencyResponseHelper.selectSpinnerByValue(filterSpinner, setting.defaultValue);
                redrawPlot(true);
            }
        }


        private void onWfWindowToggled(View view, View view1) {
            // The two window toggles exclude each other, so the other one is unchecked before the
            // sliders are set up for this mode.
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
            try {
                int countNowOnPlot = plot.getRegistry().size(); // only for debug
                Logger.debug(activity, logTag, "countNowOnPlot=" + countNowOnPlot + " ");

                // curve bits 0x8000 and 0x10000 select the diagram in dB
                boolean logDiagram = (shownCurvesSetting.value & 0x18000) != 0;

                // In the dB diagram each series moves down by 10 dB per spacing step. Example:
                // seriesNum 2 with vSpacing 1 gives 20 dB lower.
                int zOffset;
                if (logDiagram)
                    zOffset = seriesNum * 10 * vSpacingSetting.value;
                else
                    zOffset = 0;
                // In the linear diagram the offset is horizontal instead: hSpacing × seriesNum ×
                // 10 ms.
                int xOffset = !logDiagram ? hSpacingSetting.value * seriesNum * 10 : 0;

                // The slider minimum, 50 µs = 0.05 ms, means no averaging, so 0 is passed.
                double avgMs = avgMicroSecSetting.minValue / 1000.0;

                int n = m.irPointCount(activity, bit, avgSlider.value == avgMs ? 0 : avgSlider.value);

                if (n <= 0)
                    return;
                FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries(m.getTitle(false), n / 1);
                series.setTag(m.directory(false));

                // This converts ms to m at speedOfSound/1000 metres per millisecond. Example: 343
                // m/s gives 0.343 m per ms.
                double f = "ms".equals(timeUnit) ? 1 : SetupPreferenceActivity.speedOfSound / 1000.0; // factor to convert x to m

                // With no offset between curves, legend mode 1 is replaced by mode 2 in the
                // addCurveSeries call below.
                boolean oneSensor = logDiagram && vSpacingSetting.value == 0 ||
                        !logDiagram && hSpacingSetting.value == 0;

                double xGroup = 0;
                // Only the measurement selected in the shift spinner is moved. Its shiftedDelay is
                // compared with originalDelay plus the shift in samples. Example: 48000 Hz, 2 ms
                // shift and originalDelay 100 give 196.
                SpinnerItem<Measurement> selTimeShiftItem = (SpinnerItem<Measurement>) measurementSpinner.getSelectedItem();
                if (selTimeShiftItem.data != null) {
                    if (selTimeShiftItem.data.directory(false).equals(m.directory(false))) {
                        int endMsComp = selTimeShiftItem.data.shiftedDelay;
                        double shiftMs = shiftSlider.value;
                        int compareEnd = (int) (selTimeShiftItem.data.sampleRate / 1000.0 * shiftMs + selTimeShiftItem.data.originalDelay);
                        if (endMsComp != compareEnd) {
                            double ms = 0.0;
                            // 1073741823 marks an unset index
                            if (m.shiftedDelay != 1073741823 &&
                                    m.originalDelay != 1073741823) {
                                // The shift is the measurement's length in ms plus the slider
                                // shift. Example: 4800 samples at 48000 Hz give 100 ms.
                                int len = m.shiftedDelay - m.originalDelay;
                                ms = len * 1000.0 / m.sampleRate;
                            }
                            xGroup = ms + shiftMs;
                        }
                    }
                }

                double xPeak = 0.0, yPeak = 0.0;
                for (int i = 0; i < n; i++) {
                    double xValue = m.irTimeAt(i);
                    double yValue = m.irValueAt(i);
                    double x = (xValue + xOffset + xGroup) * f;
                    yValue -= zOffset;

                    series.setX(x, i / 1);
                    series.setY(yValue, i / 1);

                    // The peak label goes at the last point whose unshifted x is within 0.01 of
                    // zero. Its y is capped at 97% up the visible range. Example: range -100..0
                    // caps it at -3.
                    if (Math.abs(xValue) < 0.01) {
                        double y2 = plot.getBounds().getMinY().doubleValue() * 0.03 + plot.getBounds().getMaxY().doubleValue() * 0.97;
                        yPeak = Math.min(yValue, y2);
                        xPeak = x;
                    }

                }

                int color;

                // fflValueNum is the index of the curve type. The first type uses each
                // measurement's own color, the second dark gray, and all later ones gray.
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

                if (m.dashLength != 0) {
                    formatter1.getLinePaint().setStyle(Paint.Style.STROKE);
                    // Dashes are m.dashLength long with a 5 px gap.
                    formatter1.getLinePaint().setPathEffect(new DashPathEffect(new float[]{m.dashLength, 5.0F}, 0.0F));
                }

                int delta = (int) Math.ceil(series.size() / 2f);

                plot.addSeries(series, formatter1);


                if (bit == 128) {
                    addCurveWithLabel(m.computeReverberation(activity, t60StartDb, t60EndDb), 0.0, Color.parseColor(m.color), "DUMMY", zOffset);
                }

            } catch (Exception e) {
                Logger.logError(activity, logTag, "19675 _irPlotShownCurvesBIT=" + bit, e);
            }
        }


        /**
         * This is synchronized because redraws come from button handlers, slider listeners and
         * measurement refreshes, and each one clears and refills the same plot.
         */
        private synchronized void redrawPlot(boolean firstTime) {
            try {
                plot.clear();
                plot.setUserDomainOrigin(0);
                plot.setUserRangeOrigin(0);

                boolean xInMs = "ms".equals(timeUnit);
                // curve bits 0x8000 and 0x10000 select the diagram in dB
                boolean logDiagram = (shownCurvesSetting.value & 0x18000) != 0;

                // Example for metres: 343 m/s gives -3.43, truncated to -3.
                int minX = xInMs ? -10 : (int) (SetupPreferenceActivity.speedOfSound * -10 / 1000.0);
                // In the linear diagram the domain grows by 10 ms per measurement per hSpacing
                // step, to make room for the offsets. Example: 500 ms, 4 measurements and hSpacing
                // 1 give 540, then 530 after the -10.
                int maxX = SetupPreferenceActivity.getIrDurationMs(activity) + (!logDiagram ? measurements.size() * hSpacingSetting.value * 10 : 0);

                maxX = xInMs ? maxX - 10 : (int) (SetupPreferenceActivity.speedOfSound *
                        (maxX - 10)
                        / 1000.0);

                updateShownCurveFlags();
                String settingsText = describeCurveOptions() + " " + describeSettings();
                plot.setRangeLabel(settingsText);

                double maxY = logDiagram ? 0.0 : 1.0;

                double minY;
                if (logDiagram) {
                    // The dB floor is the calculation range plus 10 dB per spacing step for every
                    // measurement after the first. Example: range 100, 3 measurements and vSpacing
                    // 2 give -140, so the step is 10.
                    minY = 0 - SetupPreferenceActivity.getDbRangeForCalc(activity)
                            - (measurements.size() - 1)
                            * vSpacingSetting.value * 10;

                } else {
                    minY = -1;
                }


                double step;
                if (minY >= -100)
                    step = 5;
                else if (minY > -200)
                    step = 10;
                else if (minY > -500)
                    step = 20;
                else
                    step = 50;

                // On a first-time redraw the existing boundaries, outer limits and steps are kept.
                // Only a redraw with firstTime false resets them from the values above.
                if (!firstTime) {
                    plot.setDomainStep(StepMode.SUBDIVIDE, 11);

                    plot.setDomainBoundaries(minX, maxX, BoundaryMode.FIXED);

                    plot.setRangeBoundaries(minY, maxY, BoundaryMode.FIXED);

                    plot.getOuterLimits().set(minX, maxX, minY, maxY);

                    plot.setRangeStep(StepMode.INCREMENT_BY_VAL, !logDiagram ? 0.1 : step);

                }
                // dB labels are whole numbers; linear labels show up to two decimals.
                DecimalFormat f = new DecimalFormat(logDiagram ? "#0." : "#0.##");
                plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(f);
                plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new DecimalFormat("#0.#"));
                plot.setDomainLabel(xInMs ? "ms" : "m");


                boolean allowsMulti = ApplicationHifiApps.sharedLogic.cache.isAnyOwned
                        (activity, true, SetupPreferenceActivity.BuildConfiguration.Product.ra_meter, "ra_meter.multiple_m");
                // Without the multiple-measurement feature, only the first measurement is drawn,
                // and a toast says so.
                if (!allowsMulti && measurements.size() > 1)
                    AppUtils.showToastLong(getString(R.string.need_ra_meter_multiple_m) + " Multiple measurements simultaneously", activity);

                /*
                 * filtered / second curve
                 */
                if (filterShowCurvesSetting.value != 0 && filterToggle.isChecked()) {
                    SpinnerItem<Object> item = (SpinnerItem<Object>) filterMeasurementSpinner.getSelectedItem();

                    // If no measurement is picked, the filter uses the first one, so measurements
                    // must not be empty here. The filter's sample rate always comes from the first
                    // measurement.
                    Measurement m2 = item != null && item.data != null ?
                            (Measurement) item.data : measurements.get(0);

                    // Bit 0x400 is removed from the filter flags before the bit is passed on.
                    int bit = filterShowCurvesSetting.value & ~0x400;

                    double v = avgMicroSecSetting.minValue / 1000.0;
                    // The same slider-minimum rule as in drawCurve applies: the minimum means
                    // offset 0.
                    m2.offset = avgSlider.value == v ? 0 : avgSlider.value;

                    m2.applyFilter(activity, filter1Setting.value, filter2Setting.value, 3, filter1Control.value, filter2Control.value, bit, measurements.get(0).sampleRate);

                    m2.refresh(this, activity);
                    errorText.setVisibility(View.GONE);
                }

                // The window overlay is redrawn after the filter step and before the curve loop.
                updateWindowPlot();

                int filterFlags = filterShowCurvesSetting.value;
                // filter flags below 1024 suppress the unfiltered curves
                boolean showCurves = !(filterFlags != 0 && filterFlags < 1024);
                int seriesNum = 0;
                // The loop tests bits 1 through 32768. The masks limit which curve bits are drawn
                // in each diagram type.
                for (int bit = 1; showCurves && bit < 65536; bit *= 2) {
                    if (((logDiagram ? 2288 : 1287) & (shownCurvesSetting.value & bit)) != 0) {
                        // In list order the offset index equals the list index. Otherwise left
                        // channels come first, then right, then all others, numbered
                        // consecutively.
                        if (sortingSetting.value.equals("L R L R...")) {
                            int max = allowsMulti ? measurements.size() : 1;
                            for (int i = 0; i < max; i++) {
                                drawCurve(measurements.get(i), i, measurements.size(), seriesNum, bit);
                            }
                        } else {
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
                        // seriesNum counts curve types, not measurements, so all measurements of
                        // one type share the same color rule.
                        seriesNum++;
                    }
                }
                plot.redraw();

                // This warns only when no curve type was drawn and no filter curve is selected.
                if (seriesNum == 0 && filterShowCurvesSetting.value == 0) {
                    AppUtils.showToastLong(AppUtils.pickStringByLanguage("Error: No representation selected. Please activate e.g. RAW.", "Fehler: Keine Darstellung ausgew\u00e4hlt. Bitte z.B. RAW aktivieren."), activity);
                }

            } catch (Exception e) {
                Logger.logError(activity, logTag, "10874 ", e);
            }

        }


        /**
         * Both SET_FFT modes bind the same views and differ only in which settings supply the
         * ranges and start values. NORMAL creates no sliders.
         */
        private void setupSliders(View view, FftMode mode) {
            if (mode == FftMode.SET_FFT_FOR_WF) {
                wfSlicesSlider
                        = new ValueSeekBar(activity, view, R.id.seekBarIrOverlayForWFSlices,
                        FftResponseFragment.slicesSetting.minValue,
                        FftResponseFragment.slicesSetting.maxValue, FftResponseFragment.slicesSetting.value, 1,
                        R.id.textViewIRWindowingForWFSlicesValue,
                        R.id.textViewIrOverlayHint, 200, "%.0f", R.string.ir_hint_seekBarIrOverlayForWFSlices,
                        new PlotRedrawListener()
                );
                wfStartSlider
                        = new ValueSeekBar(activity, view, R.id.seekBarIrOverlayForWFStart_ms,
                        FftResponseFragment.startOffsetSetting.minValue,
                        FftResponseFragment.startOffsetSetting.maxValue, FftResponseFragment.startOffsetSetting.value, 1,
                        R.id.textViewIRWindowingForWFStart_msValue,
                        R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFStart_ms,
                        new PlotRedrawListener()
                );
                filterSlider
                        = new ValueSeekBar(activity, view, R.id.seekBarIrOverlayForWFStart_1_N_ms,
                        FftResponseFragment.rangeSetting.minValue, FftResponseFragment.rangeSetting.maxValue,
                        FftResponseFragment.rangeSetting.value, 1,
                        R.id.textViewIRWindowingForWFStart_1_N_msValue,
                        R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWFStart_1_N_ms,
                        new PlotRedrawListener()
                );
                wfFftWindowSlider
                        = new ValueSeekBar(activity, view, R.id.seekBarIrOverlayForWF_FFTWndwTopAndFALL_ms,
                        FftResponseFragment.topFallSetting.minValue,
                        FftResponseFragment.topFallSetting.maxValue, FftResponseFragment.topFallSetting.value, 1,
                        R.id.textViewIRWindowingForWF_FFTWndwTopAndFALL_msValue,
                        R.id.textViewIrOverlayHint, 200, "%.0f ms", R.string.ir_hint_seekBarIrOverlayForWF_FFTWndwTopAndFALL_ms,
                        new PlotRedrawListener()
                );
                wfRiseSlider
                        = new ValueSeekBar(activity, view, R.id.seekBarIrOverlayForWFRise_ms,
                        FftResponseFragment.riseSetting.minValue,
                        FftResponseFragment.riseSetting.maxValue, FftResponseFragment.riseSetting.value, 1,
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


        private void plotSchroederCurves(Measurement.CurveResult result) {
            // "ms" keeps times unchanged. Any other timeUnit scales milliseconds by speedOfSound /
            // 1000; with a speed of 343, 10 ms plots as 3.43.
            double plotScale = "ms".equals(timeUnit) ? 1 : SetupPreferenceActivity.speedOfSound / 1000.0;

            // Both Schroeder tags are cleared before the mode check. Leaving the 0x10000 mode
            // therefore removes the curves drawn earlier.
            PlotExtras.removeSeries(plot, "SCHROEDER1WNDW");
            PlotExtras.removeSeries(plot, "SCHROEDER2WNDW");
            if (((SpinnerItem) modeSpinner.getSelectedItem()).value != 0x10000) return;

            int colour = Color.parseColor(result.measurement.color);
            int rowNr = 0;
            for (ImpulseResponses.FilterBank filterBank : result.filters) {
                // Each filter bank row moves down by 10 * vSpacingSetting.value. With a spacing of
                // 1, the third row is shifted 20 dB down.
                int verticalOffset = rowNr++ * (10 * vSpacingSetting.value);
                // The Schroeder decay is computed only while filterBank.type is null and is then
                // reused on every redraw. New t60StartDb or t60EndDb values take effect only after
                // type is cleared.
                if (filterBank.type == null) {
                    String cs = filterBank.frequency + " Hz " + result.measurement.getTitle(false) + " " + result.measurement.label;
                    Measurement.CurveData icC = filterBank.getResponse(activity, 128);
                    Measurement.CurveData icE = filterBank.getResponse(activity, 16);
                    filterBank.type = Measurement.computeT60(activity, icE, icC, t60StartDb, t60EndDb, result.referenceLevel, cs);
                }
                Measurement.Flags info = filterBank.type;
                LineAndPointFormatter lf = new LineAndPointFormatter(colour, null, null, null);
                lf.setLegendIconEnabled(false);

                FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries("", info.schroederCurve.values.length);
                series.setTag("SCHROEDER1WNDW");
                for (int i = 0; i < info.schroederCurve.values.length; i++) {
                    // Sample i is drawn at msPerSample * i - 10, so sample 0 sits at -10 ms.
                    // addCurveWithLabel applies the same shift, so the fit line lies on this
                    // curve. At 0.5 ms per sample, i = 20 lands on 0.
                    series.setX((info.msPerSample * i - 10) * plotScale, i);
                    series.setY(info.schroederCurve.values[i] - verticalOffset, i);
                }

                // Passes the lowest value this row can reach, its offset minus the dB range used
                // for calculation.
                adjustYRange(-verticalOffset - SetupPreferenceActivity.getDbRangeForCalc(activity));

                // The fit line and its label carry SCHROEDER2WNDW, so the next call of
                // plotSchroederCurves removes them.
                addCurveWithLabel(info, filterBank.frequency, colour, "SCHROEDER2WNDW", verticalOffset);
            }

        }

        private void addCurveWithLabel(Measurement.Flags info, double frequency, int colour, String tag, int verticalOffset) {
            double plotScale = "ms".equals(timeUnit) ? 1 : SetupPreferenceActivity.speedOfSound / 1000.0;
            LineAndPointFormatter lf
                    = new LineAndPointFormatter(colour, Color.RED, null, null);
            FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries("", 2);
            series.setTag(tag);

            // startIndex and endIndex must be valid indices into schroederCurve.values. Otherwise
            // the array access throws.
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

            // wndwMin lies near the top of the plot and wndwMax near the bottom, so the clamp
            // below uses them in that order. For a y range of -60 to 0, wndwMin is -1.8 and
            // wndwMax is -58.2, which keeps the label's y inside that band.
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
            series2.setX(xPosition, 0);
            series2.setY(yPosition, 0);
            // A frequency of 0 shows only the decay time. Below 1000 the frequency is shown in Hz,
            // otherwise in kHz with one decimal, so 2500 shows as 2.5 kHz. Locale.ENGLISH keeps
            // the decimal point on every device locale.
            String labelText = (frequency == 0
                    ? String.format(Locale.ENGLISH, "%.0f ms", info.value)
                    : (frequency < 1000
                    ? String.format(Locale.ENGLISH, "%.0f ms %.0f Hz", info.value, frequency)
                    : String.format(Locale.ENGLISH, "%.0f ms %.1f kHz", info.value, frequency / 1000)
            )
            );
            lf2.setPointLabeler((PointLabeler<FixedSizeEditableXYSeries>) (series1, index) -> {
                // series2 holds a single point, so only index 0 ever gets text.
                if (index != 0) return "";
                return labelText;
            });

            lf2.setLegendIconEnabled(false);
            plot.addSeries(series2, lf2);
        }

        private void updateWindowPlot() {
            try {
                PlotExtras.removeSeries(plot, "TAG_WNDW_IR");
                // filterSlider stays null unless setupSliders ran with one of the SET_FFT modes.
                // In that case only the clearing above happens.
                if (filterSlider == null) return;

                // Slider values are written back into the settings of the current mode before
                // drawing. The drawing below reads the settings of the current mode.
                if (mode == FftMode.SET_FFT_FOR_WF) {
                    FftResponseFragment.rangeSetting.value = (int) filterSlider.value;
                    FftResponseFragment.topFallSetting.value = (int) wfFftWindowSlider.value;
                    FftResponseFragment.slicesSetting.value = (int) wfSlicesSlider.value;
                    FftResponseFragment.riseSetting.value = (int) wfRiseSlider.value;
                    FftResponseFragment.startOffsetSetting.value = (int) wfStartSlider.value;
                }
                if (mode == FftMode.SET_FFT_FOR_SP) {
                    ImpulseFftSettings.startEndMsOption.value = (int) filterSlider.value;
                    ImpulseFftSettings.topFallMsOption.value = (int) wfFftWindowSlider.value;
                    ImpulseFftSettings.slicesOption.value = (int) wfSlicesSlider.value;
                    ImpulseFftSettings.riseMsOption.value = (int) wfRiseSlider.value;
                    ImpulseFftSettings.startMsOption.value = (int) wfStartSlider.value;
                }
                boolean forSp = mode == FftMode.SET_FFT_FOR_SP;
                int wndwSlices = forSp ? ImpulseFftSettings.slicesOption.value : FftResponseFragment.slicesSetting.value;
                int wndwRange = forSp ? ImpulseFftSettings.startEndMsOption.value : FftResponseFragment.rangeSetting.value;
                int wndwRise = forSp ? ImpulseFftSettings.riseMsOption.value : FftResponseFragment.riseSetting.value;
                int wndwTopFall = forSp ? ImpulseFftSettings.topFallMsOption.value : FftResponseFragment.topFallSetting.value;
                int wndwStart = forSp ? ImpulseFftSettings.startMsOption.value : FftResponseFragment.startOffsetSetting.value;
                int wndwPlotSlices = 0;
                // Slices are drawn only while the FFT window controls are visible. Otherwise
                // wndwPlotSlices stays 0 and no slice is drawn.
                if (fftWindowLayout.getVisibility() == View.VISIBLE) {
                    wndwPlotSlices = wndwSlices;
                    // Allows one slice per millisecond of range plus one. A 5 ms range permits 6
                    // slices, so a request for 10 shows the toast and draws 6.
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

                double rangeYMaximum = plot.getBounds().getMaxY().doubleValue();
                double rangeYMinimum = plot.getBounds().getMinY().doubleValue();
                double wdfMaximum = rangeYMaximum * 0.8 + rangeYMinimum * 0.2;
                // The window shape spans from 20 % to 80 % of the plot height. If the lower bound
                // is within 2 of zero, its base is 0 instead. For bounds -50 to 0 it runs from -40
                // to -10. For bounds 0 to 1 it runs from 0 to 0.8.
                double wdfMinimum = Math.abs(rangeYMinimum) < 2 ? 0 : (rangeYMinimum * 0.8 + rangeYMaximum * 0.2);

                // This needs at least one measurement. An empty list throws, and the exception is
                // only logged by the catch below.
                Signal window = FirKernel.createBandPass(activity,
                        wndwRise,
                        FirKernel.WindowType.HANNING,
                        wndwTopFall, FirKernel.WindowType.BLACKMAN, measurements.get(0).sampleRate
                        , 16
                );
                // Slice curves from the previous call carry the tag WNDWPLOT and are removed
                // before the new ones are added.
                for (XYSeries i : plot.getRegistry()
                        .getSeriesList()) {
                    if ("WNDWPLOT".equals(i.getTag())) {
                        plot.removeSeries(i);
                    }
                }

                // This is the spacing between slices: the range split by the slice count, but
                // never below 1 ms. A 20 ms range with 5 slices gives 4 ms. A 5 ms range with 6
                // slices gives 0.83, which is raised to 1. With 0 slices the division gives
                // Infinity, but the loop below does not run.
                double startOffset_ms = Math.max(1.0, (0.0 + wndwRange) / wndwPlotSlices);
                for (int j = 0; j < wndwPlotSlices; j++) {
                    FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries("", window.samples.length);
                    series.setTag("WNDWPLOT");
                    // The step is in milliseconds, because it is added to millisecond offsets. At
                    // 48000 Hz it is 16 * 1000 / 48000 = 0.333. The factor 16 is the same one
                    // passed as the last argument of createBandPass.
                    double microSec = 16 * 1000.0 / measurements.get(0).sampleRate;

                    for (int i = 0; i < window.samples.length; i++) {
                        series.setX(wndwStart + i * microSec + j * startOffset_ms, i);
                        series.setY(wdfMinimum + (wdfMaximum - wdfMinimum) * window.samples[i], i);
                    }

                    // The first slice is drawn black and thick, and later slices dark gray and
                    // thinner.
                    LineAndPointFormatter lf = new LineAndPointFormatter((j == 0) ? Color.BLACK : Color.DKGRAY, null, null, null);
                    lf.getLinePaint().setStrokeWidth(j == 0 ? 10f : 4f);
                    lf.setLegendIconEnabled(false);
                    plot.addSeries(series, lf);
                }
            } catch (Exception e) {
                Logger.logError(activity, logTag, "46437 ", e);
            }
        }

        private void updateShownCurveFlags() {
            shownCurvesSetting.value = ((SpinnerItem) modeSpinner.getSelectedItem()).value;
            // Any of the bits 0x18000 makes only extraToggles contribute. The bit 0x10000, which
            // is the Schroeder mode, also adds 128. Every checked toggle ORs in its tag, so each
            // tag must be an Integer. For example, mode 0x10000 with a checked toggle tagged 4
            // gives 0x10084.
            boolean unCheckAll = (shownCurvesSetting.value & (0x18000)) != 0;
            shownCurvesSetting.value |= ((shownCurvesSetting.value & (0x10000)) != 0) ? 128 : 0;

            for (ToggleButton b : unCheckAll ? extraToggles : curveToggles) {
                if (b.isChecked()) {
                    shownCurvesSetting.value |= (int) b.getTag();
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            try {
                loadSettings();
                redrawPlot(false);
                new Handler(Looper.getMainLooper()).postDelayed(() ->
                        enableChangeEvents(), 300);
                } catch (Exception e) {
                Logger.logError(activity, logTag, "76375 ", e);
            }
        }

        @Override
        public void onUpdate(final Measurement.CurveResult result, final Measurement.MeasurementListener.ProgressState state) {
            progressLabel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            if (state == Measurement.MeasurementListener.ProgressState.UGM_ERROR) {
                AppUtils.showToastLong(result.errorMessage, activity);
            } else if (state == Measurement.MeasurementListener.ProgressState.UGM_PROGRESS) {
                progressLabel.setText("Step 1 " + result.stepName);
                progressBar.setProgress((int) (result.progress * 0.5));
            } else if (state == Measurement.MeasurementListener.ProgressState.UGM_FINISHED) {
                // In "ms" mode the x values stay in milliseconds. Otherwise they are multiplied by
                // speedOfSound / 1000, so with a speedOfSound of 343, 10 ms becomes 3.43.
                final double timeScale = "ms".equals(timeUnit) ? 1.0 : SetupPreferenceActivity.speedOfSound / 1000.0;
                final int vSpacing;
                {
                    // Bits 15 and 16 (0x18000) lie outside the curve-type loop below. If either is
                    // set, the curves are offset vertically; if neither is set, they are offset
                    // horizontally.
                    int f = shownCurvesSetting.value & 0x18000;
                    vSpacing = f != 0 ? 1 : 0;
                }
                double heapUsage = AppUtils.heapUsagePercent(activity);
                double maxHeapDiffer = 0;
                // one pass per curve type bit that is enabled in the shown-curves mask
                for (int i = 1; i < (1 << 14); i *= 2) {
                    if ((shownCurvesSetting.value & i) != 0) {
                        if (result.errorMessage != null) {
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText(result.errorMessage);
                        } else {
                            for (int j = 0; j < result.filters.size(); j++) {
                                // Only one of the two offsets is nonzero. For example, filter j=2
                                // with a setting of 2 gives 40: 40 below in y, or 40 ms to the
                                // right in x.
                                final int vOff = vSpacing != 0 ? j * 10 * vSpacingSetting.value : 0;
                                final int hOff = vSpacing == 0 ? j * 10 * hSpacingSetting.value : 0;
                                final ImpulseResponses.FilterBank filter = result.filters.get(j);
                                if (filter.status == ImpulseResponses.FilterBank.FilterStatus.ERR_2_FILTER_NO_OVLP) {
                                    errorText.setVisibility(View.VISIBLE);
                                    errorText.setText(AppUtils.pickStringByLanguage(
                                            "Filter 1+2: too little overlap",
                                            "Filter 1+2: zu wenig \u00dcberlapp"
                                    ));
                                    // This return leaves the progress views visible and skips all
                                    // remaining filters, curve types and the Schroeder plot.
                                    return;
                                }
                                final Measurement.CurveData curve = filter.getResponse(activity, i);

                                if (curve.errorMessage != null) {
                                    errorText.setVisibility(View.VISIBLE);
                                    errorText.setText(curve.errorMessage);
                                } else {
                                    // This is the time per point. For example, a scale of 1 at
                                    // 48000 Hz gives about 0.0208 ms. Point 0 is plotted at -10
                                    // ms, before the offset and time scaling are applied.
                                    final double deltaMs = curve.scale * 1000.0 / result.sampleRate;
                                    final FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries(
                                            result.info.title, curve.values.length);
                                    for (int i2 = 0; i2 < curve.values.length; i2++) {
                                        series.setX((i2 * deltaMs - 10.0 + hOff) * timeScale, i2);
                                        series.setY(curve.values[i2] - vOff, i2);
                                    }
                                    // This keeps the heap reading from before this curve, so its
                                    // growth can be measured afterwards.
                                    double heapUsage2 = heapUsage;
                                    final LineAndPointFormatter plotFormatter = new LineAndPointFormatter(0xFFCCCCCC, null, null, null);
                                    plotFormatter.setLegendIconEnabled(false);
                                    series.setTag("TAG_FILTERED_IR");
                                    plot.addSeries(series, plotFormatter);

                                    if (vSpacing != 0) {
                                        adjustYRange(-vOff - SetupPreferenceActivity.getDbRangeForCalc(activity));
                                    }

                                    progressLabel.setText("Draw " + (j + 1) + "/" + result.filters.size());
                                    // Drawing fills the second half of the bar, after step 1's
                                    // 0..50. For example, the first of 4 filters gives 50 + 12 =
                                    // 62.
                                    progressBar.setProgress(50 + (int) (100 * (j + 1) * 0.5 / result.filters.size()));
                                    progressBar.invalidate();

                                    heapUsage = AppUtils.heapUsagePercent(activity);
                                    maxHeapDiffer = Math.max(maxHeapDiffer, heapUsage2 - heapUsage);
                                    // stop drawing when the heap left is no longer twice the largest per-curve use
                                    if (maxHeapDiffer * 2 > heapUsage) {
                                        AppUtils.showToastLong(AppUtils.pickStringByLanguage("Memory problem. Some curves are not shown.", "Speicher Problem. Einige Kurven werden nicht gezeigt."), activity);
                                        progressLabel.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);
                                        plot.redraw();
                                        return;
                                    }
                                }
                            }
                            progressLabel.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            plotSchroederCurves(result);
                            plot.redraw();
                        }
                    }
                }
            }
        }
    }

    // Fragment showing the frequency-response plot of the measurements
    public static class FrPlotFragment extends DialogFragment {
        static String plotImageBase64;
        /**
         * The default label is built once when the class loads, in the language active at that
         * time.
         */
        static final StringSetting PLOT_SETTINGS = new StringSetting("frPlotsettings", "FR Settings", "FR Einstellungen", AppUtils.pickStringByLanguage("smoothed","geglättet") + " 1/24 Oct", "");
        static final StringSetting phaseSetting = new StringSetting("frPlotPHTyp", "Phase", "Phase", "None", "");
        static final StringSetting orderingSetting = new StringSetting("frPlotLrlrOrdering", "Sorting", "Sortierung", "L R L R...", "L R L R...");
        /**
         * Allowed range 0..2, with a default of 1.
         */
        static final IntSetting spacingSetting = new IntSetting("frPlotVSpacing", "Curves mutually offset", "Kurven gegeneinander versetzt", 0, 2, 1, 1);

        public static String reflectionValue = "";
        private static String graphLabel = "";
        private static String rangeSuffix = "";
        private static String hintText = "";
        ResponseActivity activity;
        XYPlot plot;
        Spinner domainSpinner;
        Spinner frTypeSpinner;
        Button applyButton;
        Button resetButton;
        com.calvirio.hifiapps.guihelper.ValueSeekBar frequencyControl;
        com.calvirio.hifiapps.guihelper.ValueSeekBar dbHeightSeekBar;
        com.calvirio.hifiapps.guihelper.ValueSeekBar dbTopSeekBar;
        com.calvirio.hifiapps.guihelper.ValueSeekBar phSeekBar;
        com.calvirio.hifiapps.guihelper.ValueSeekBar reflectionControl;
        ToggleButton reflectionToggle;
        ToggleButton overlayToggle;
        ViewSwitcher phaseSwitcher;
        ConstraintLayout phaseLayout;
        TextView hintView;
        private boolean ignoreSelection;
        private Vector<Measurement> measurements;
        AppUtils.Action measurementData;

        short[][] curveSetsA = {com.calvirio.hifiapps.audio.BandTables.thirdOctaveFreqs, com.calvirio.hifiapps.audio.BandTables.octaveBandCenters, com.calvirio.hifiapps.audio.BandTables.shelfFreqs, com.calvirio.hifiapps.audio.BandTables.bandEdgesA, com.calvirio.hifiapps.audio.BandTables.bandEdgesB};
        short[][] curveSetsB = {com.calvirio.hifiapps.audio.BandTables.thirdOctaveGainsA, com.calvirio.hifiapps.audio.BandTables.octaveBandGains, com.calvirio.hifiapps.audio.BandTables.shelfGains, com.calvirio.hifiapps.audio.BandTables.bandGainsA, com.calvirio.hifiapps.audio.BandTables.bandGainsB};

        String[] curveNamesEn = {"Developed by Harman International in listening tests.",
                "Bruel+Kjaer Developed 1974",
                "EBU Tech. 3276: Listening conditions for the assessment of sound programme material",
                "Subjectively-preferred steady-state room curves, Olive, et al.: Untrained listeners",
                "Subjectively-preferred steady-state room curves, Olive, et al.: Trained listeners"};
        int[] checkboxIds = new int[]{
                R.id.checkboxFrOverlayTargetCurveHarmanInt,
                R.id.checkboxFrOverlayTargetCurveBruelKjaer,
                R.id.checkboxFrOverlayTargetCurveEBU,
                R.id.checkboxFrOverlayTargetCurveTooleUnTr,
                R.id.checkboxFrOverlayTargetCurveTooleTr};
        String[] curveNamesDe = {
                "Von Harman International in Hörtests entwickelt.",
                "Von Bruel+Kjaer 1974 entwickelt",
                "EBU Tech. 3276: Abhörbedingungen für die Beurteilung von Tonprogrammmaterial",
                "Olive, et al: Subjektiv bevorzugte stationäre Raumkurven von untrainierten Hörern",
                "Olive, et al: Subjektiv bevorzugte stationäre Raumkurven von trainierten Hörern"
        };
        ToggleButton smoothToggle;
        ToggleButton layoutToggle;
        ToggleButton hintsToggle;
        ToggleButton targetCurveToggle;
        PanZoom panZoom;
        ArrayList<SpinnerItem<Object>> domainItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> phItems = new ArrayList<>();

        private void addMeasurementSeries(Measurement measurement, int count, int msCount, int _frMode, int _tdMode, double tdLeft, double tdRight, double frLeft, double frRight, boolean isHiddenInSum) {
            // Only modes 4 and 51 get the larger per-curve offset and the extra grey overlay
            // below.
            boolean isPressure = (_frMode == 4) || (_frMode == 51);
            try {
                // vertical offset of this curve, depending on the spacing setting
                int offsetImportantForCombs = isPressure
                        ? spacingSetting.value * 10 * count + 5
                        : spacingSetting.value * 5 * count;
                if (_frMode != -1 && !isHiddenInSum) {
                    int sCount = measurement.sampleCount(activity, _frMode);
                    if (sCount <= 0) {
                        Logger.logError(activity, logTag, "34012 addRm addMeasurement FR len=" + sCount + " _frMode=" + _frMode, null);
                        return;
                    }
                    FixedSizeEditableXYSeries measurementSeries =
                            new FixedSizeEditableXYSeries(measurement.getTitle(false), sCount);
                    // The start value lies below any real level, so the first sample always
                    // becomes the maximum. Levels are cached in lp so getLevel runs once per
                    // point.
                    double maxVal = -999999;
                    double[] lp = new double[sCount];
                    for (int idx = 0; idx < sCount; idx++) {
                        lp[idx] = measurement.levelAt(idx, _frMode);
                        maxVal = Math.max(maxVal, lp[idx]);
                    }

                    int pDisplayDyn = SetupPreferenceActivity.getDbRangeForCalc(activity);
                    for (int idx = 0; idx < sCount; idx++) {
                        measurementSeries.setX(measurement.frequencyAt(idx, _frMode), idx);
                        // Each curve is scaled so its peak sits at 0 minus its offset, and lower
                        // levels are clamped to pDisplayDyn below the peak. Example: peak 90,
                        // range 50, level 30, offset 10 gives max(30, 40) - 90 - 10 = -60.
                        measurementSeries.setY(Math.max(lp[idx], maxVal - pDisplayDyn) - maxVal - offsetImportantForCombs, idx);
                    }

                    int sColourLine = Color.parseColor(measurement.color);
                    LineAndPointFormatter measurementSeriesFormat = new LineAndPointFormatter(sColourLine, null, null, null);
                    measurementSeriesFormat.setInterpolationParams(
                            new CatmullRomInterpolator.Params(8, CatmullRomInterpolator.Type.Centripetal));
                    measurementSeriesFormat.setLegendIconEnabled(false);
                    if (measurement.dashLength != 0) {
                        measurementSeriesFormat.getLinePaint().setStyle(Paint.Style.STROKE);
                        measurementSeriesFormat.getLinePaint().setPathEffect(
                                new DashPathEffect(new float[]{measurement.dashLength, 5}, 0));
                    }
                    plot.addSeries(measurementSeries, measurementSeriesFormat);
                    if (isPressure) {
                        com.calvirio.hifiapps.analysis.RoomModeSeries.ResultBase thisMeasurementModeSeries = measurement.findFloorBounce(activity);

                        // For mode 51 both the window and the start index are a third of the
                        // mode-2 values (8 against 24, offset/3).
                        int widthOffset = (_frMode == 51) ? 8 : 24;
                        int startIdx =
                                (_frMode == 51) ? thisMeasurementModeSeries.offset / 3 : thisMeasurementModeSeries.offset;

                        {
                            double min = 9999;
                            double max = -9999;
                            // The window spans 2*widthOffset points, which is 48 points, or 16 for
                            // mode 51, and is cut off at sCount. If startIdx is at or past sCount
                            // the loop does nothing, min and max keep their sentinels, and the
                            // check below turns them into -3..3.
                            for (int idx = startIdx; idx < Math.min(sCount, startIdx + widthOffset * 2); idx++) {
                                max = Math.max(max, lp[idx] - maxVal - offsetImportantForCombs);
                                min = Math.min(min, lp[idx] - maxVal - offsetImportantForCombs);
                            }
                            // widen the range to at least 6 dB around its centre
                            if (max - min < 3) {
                                double avg = (min + max) / 2;
                                min = avg - 3;
                                max = avg + 3;
                            }
                            float[] filterData = thisMeasurementModeSeries.computeCurve(activity, min, max);
                            Paint paint = new Paint();
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeJoin(Paint.Join.ROUND);
                            paint.setStrokeWidth(4f);
                            int colour = Color.parseColor("#999999");
                            paint.setColor(colour);

                            FixedSizeEditableXYSeries modelOffsetsItem =
                                    new FixedSizeEditableXYSeries(
                                            thisMeasurementModeSeries.toString(), filterData.length);
                            modelOffsetsItem.setTag(measurement.directory(false) + "_COMB_FB");

                            for (int idx = 0; idx < filterData.length; idx++) {
                                // X positions always come from mode 2 and the unscaled offset,
                                // whatever _frMode is.
                                modelOffsetsItem.setX(measurement.frequencyAt(thisMeasurementModeSeries.offset + idx, 2), idx);
                                modelOffsetsItem.setY(filterData[idx], idx);
                            }

                            // Locale.ENGLISH keeps the decimal point a dot on every device locale.
                            final String dRoom = String.format(Locale.ENGLISH, "%.2f m", thisMeasurementModeSeries.pathEnd - thisMeasurementModeSeries.pathStart);

                            // only the last point is labelled, with the distance
                            PointLabeler pointLabeler = (series, index) -> (index != filterData.length - 1) ? "" : dRoom;
                            int fontSize = 30;
                            // The label offset is half the font size, which the text size set
                            // below then applies.
                            PointLabelFormatter plf = new PointLabelFormatter(colour, 60, fontSize / 2f);
                            LineAndPointFormatter measurementLpformat = new LineAndPointFormatter(sColourLine, null, null, plf);
                            measurementLpformat.setLinePaint(paint);
                            measurementLpformat.setLegendIconEnabled(false);
                            plf.getTextPaint().setTextSize(fontSize);
                            measurementLpformat.setPointLabeler(pointLabeler);
                            plot.addSeries(modelOffsetsItem, measurementLpformat);

                        }
                    }
                }
                if (_tdMode != -1) {
                    String tag = "TDSERIES" + measurement.directory(false);
                    // Removing by tag first means repeated calls replace the time-domain curve
                    // instead of stacking copies.
                    PlotExtras.removeSeries(plot, tag);

                    int numPoints = measurement.getPhasePointCount(activity, _tdMode, phSeekBar.value);
                    // count how many non-Nan measurements are present
                    int countOfFiniteSamples = 0;
                    for (int idx = 0; idx < numPoints; idx++) {
                        double value = measurement.getPhaseDelay(activity, idx, _tdMode);
                        countOfFiniteSamples += Double.isNaN(value) ? 0 : 1;
                    }
                    FixedSizeEditableXYSeries tdSeries = new FixedSizeEditableXYSeries(measurement.getTitle(false), countOfFiniteSamples);
                    tdSeries.setTag(tag);
                    // Maps the time-domain range onto the FR range. Example: td 0..10 and fr
                    // -60..0 give yScale 6, so val 5 is drawn at (5-0)*6 - 60 = -30 minus the
                    // offset. Without an FR curve the values are drawn unscaled.
                    double yScale = (_frMode != -1) ? (frRight - frLeft) / (tdRight - tdLeft) : 1;
                    double timeLeft = (_frMode != -1) ? tdLeft : 0;
                    double freqLeft = (_frMode != -1) ? frLeft : 0;
                    int fillTdIdx = 0;

                    for (int idx = 0; idx < numPoints; idx++) {
                        final double tdT = measurement.getPhaseFrequency(idx, _tdMode);
                        final double val = measurement.getPhaseDelay(activity, idx, _tdMode);
                        if (!Double.isNaN(val)) {
                            tdSeries.setX(tdT, fillTdIdx);
                            tdSeries.setY((val - timeLeft) * yScale + freqLeft - offsetImportantForCombs, fillTdIdx);
                            fillTdIdx++;
                        }
                    }
                    int colour = Color.parseColor(measurement.color);
                    LineAndPointFormatter measurementSeriesFormat = new LineAndPointFormatter(colour, null, null, null);
                    measurementSeriesFormat.setLegendIconEnabled(false);
                    if (measurement.dashLength != 0) {
                        measurementSeriesFormat.getLinePaint().setStyle(Paint.Style.STROKE);
                        measurementSeriesFormat.getLinePaint().setPathEffect(
                                new DashPathEffect(new float[]{measurement.dashLength, 5}, 0));
                    }
                    plot.addSeries(tdSeries, measurementSeriesFormat);

                }
            } catch (Exception e) {
                Logger.logError(activity, logTag, "35245 ", e);
            }
        }

        private void addFreeFieldCurve() {
            double rDirect = frequencyControl.value;
            double rReflection = dbHeightSeekBar.value;
            double rReflectionStartDb = dbTopSeekBar.value;

            // Example: speed of sound 343 and distance 2 give 343 / (2*2*2) ≈ 21.4 Hz.
            double freqStart = SetupPreferenceActivity.speedOfSound / (rDirect * 2 * 2);
            int dropfreqIndex = ModeTable.nearestIndex(freqStart, 0, ModeTable.frequencies.length, 0);

            com.calvirio.hifiapps.analysis.RoomModeSeries.ResultBase useModule =
                    new com.calvirio.hifiapps.analysis.RoomModeSeries.ValidationResult(null,
                            freqStart,
                            2,
                            rDirect + 2,
                            Math.max(0, dropfreqIndex - 24),
                            24 * 5,
                            0.0,
                            0,
                            0
                    );

            String aboutDropfreq = "";
            {
                // The filter spans from rReflectionStartDb - rReflection up to rReflectionStartDb.
                float[] filter = useModule.computeCurve(activity, rReflectionStartDb - rReflection, rReflectionStartDb);
                String series = "SERIESTAG_FB_FREE";
                PlotExtras.removeSeries(plot, series);
                FixedSizeEditableXYSeries modelFreeFieldSeries = new FixedSizeEditableXYSeries("", filter.length);
                modelFreeFieldSeries.setTag(series);
                LineAndPointFormatter measurementLpformat = new LineAndPointFormatter(Color.RED, null, null, null);
                measurementLpformat.setLegendIconEnabled(false);
                plot.addSeries(modelFreeFieldSeries, measurementLpformat);
                for (int idx = 0; idx < filter.length; idx++) {
                    // Reads ModeTable.frequencies from offset, so offset + filter.length
                    // must stay within the table.
                    modelFreeFieldSeries.setX(ModeTable.frequencies[useModule.offset + 1 * idx], idx);
                    modelFreeFieldSeries.setY(filter[idx], idx);
                }
                plot.addSeries(modelFreeFieldSeries, measurementLpformat);
            }
            // rangeSuffix is static and is also written into the report by buildReportHtml.
            rangeSuffix = reflectionToggle.isChecked()
                    ? " reflection @ " + ((TextView) getView().findViewById(com.calvirio.sp_setup.R.id.textViewFrOverlayReflectionDeltaLEtc)).getText()
                    : aboutDropfreq;

            plot.setRangeLabel(graphLabel + " " + rangeSuffix);
        }

        private void updateTargetCurve() {
            hintText = "";
            for (int i = 0; i < checkboxIds.length; i++) {
                CheckBox tick = getView().findViewById(checkboxIds[i]);
                String name = "TARGETCURVE_" + i;
                // Every target series is removed first, so unticking a box drops its curve.
                // hintText is rebuilt from scratch on each call.
                PlotExtras.removeSeries(plot, name);
                if (tick.isChecked()) {
                    hintText += AppUtils.pickStringByLanguage(curveNamesEn[i], curveNamesDe[i]) + "<br/>\n";
                    LineAndPointFormatter roomSeriesFormat =
                            new LineAndPointFormatter(Color.parseColor("#BBDDFFFF"), null, null, null);
                    roomSeriesFormat.getLinePaint().setStrokeWidth(20);
                    roomSeriesFormat.setLegendIconEnabled(false);

                    // The series is sized from curveSetsB but filled over curveSetsA, so both
                    // arrays at the same index must have equal length.
                    FixedSizeEditableXYSeries item = new FixedSizeEditableXYSeries("", curveSetsB[i].length);

                    for (int idx2 = 0; idx2 < curveSetsA[i].length; idx2++) {
                        item.setX(curveSetsA[i][idx2], idx2);
                        // curve values are stored in thousandths of a dB
                        item.setY(curveSetsB[i][idx2]/1000.0 + reflectionControl.value, idx2);
                    }
                    item.setTag(name);
                    plot.addSeries(item, roomSeriesFormat);
                }
            }

            plot.redraw();
        }

        /**
         * Static, so it reports whatever the static settings and image hold. Without a stored
         * image only a placeholder row is written.
         */
        public static StringBuilder buildReportHtml() {
            StringBuilder phtml = new StringBuilder("<table class=\"table\"><thead>\n"
                );
            phtml.append("<tr><th colspan=2>Frequency Response</th></tr>\n")
                .append( "</thead><tbody>\n" );
            if (plotImageBase64 == null || plotImageBase64.length() == 0) {
                phtml.append( "<tr><td colspan=2>" + AppUtils.pickStringByLanguage("No graphics","Keine Graphik") + "</td></tr>\n");
            } else {
                phtml.append("<tr><td>" + PLOT_SETTINGS.getLabel() + "</td> <td>" + PLOT_SETTINGS.value + "</td></tr>\n");
                phtml.append("<tr><td>" + phaseSetting.getLabel() + "</td> <td>" + phaseSetting.value + "</td></tr>\n");
                phtml.append("<tr><td>" + orderingSetting.getLabel() + "</td> <td>" + orderingSetting.value + "</td></tr>\n");
                if (rangeSuffix != null && rangeSuffix.length() > 0) {
                    phtml.append("<tr><td colspan=2>" + rangeSuffix + "</td></tr>\n");
                }
                if (hintText != null && hintText.length() > 0) {
                    phtml.append("<tr><td>Target Curves</td> <td>" + hintText + "</td></tr>\n");
                }
                // Example: spacing 2 is shown as "20 dB".
                String vSpace = spacingSetting.value == 0 ? "0" : spacingSetting.value * 10 + " dB";
                phtml.append("<tr><td>" + spacingSetting.getLabel() + "</td><td>" + vSpace + "</td></tr>\n");
            }
            phtml.append("</tbody>\n");
            phtml.append("</table>\n");

            return phtml;
        }

        private void loadSettings() {
            Hashtable<String, String> settings = ApplicationHifiApps.sharedLogic.settings;
            // Without a settings table, all settings and controls keep their current values.
            if (settings == null) return;
            // Hashtable.get returns null for a missing key, so a missing entry leaves the value
            // null.
            PLOT_SETTINGS.value = settings.get(PLOT_SETTINGS.key);
            IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, spacingSetting);
            resetButton.setText("V: " + spacingSetting.value);
            reflectionValue = ApplicationHifiApps.sharedLogic.settings.get("frPlotReflection");
            phaseSetting.value = ApplicationHifiApps.sharedLogic.settings.get(phaseSetting.key);

            selectSpinnerByLabel(frTypeSpinner, PLOT_SETTINGS.value);
            selectSpinnerByLabel(domainSpinner, phaseSetting.value);

            SpinnerItem ms = (SpinnerItem) domainSpinner.getSelectedItem();
            // A spinner item with value -1 unchecks the overlay toggle and hides the phase
            // controls.
            overlayToggle.setChecked(ms.value != -1);
            phaseLayout.setVisibility(ms.value == -1 ? View.GONE : View.VISIBLE);
            // Child 1 is shown only while the phase setting equals its default "None".
            phaseSwitcher.setDisplayedChild(phaseSetting.defaultValue.equals(phaseSetting.value) ? 1 : 0);

            orderingSetting.value = ApplicationHifiApps.sharedLogic.settings.get(orderingSetting.key);
            applyButton.setText(orderingSetting.value);
        }

        public static String showPlotImage(ResponseActivity activity, AppUtils.Action measurementData) {
            // The fragment is only opened while no image is stored. After that the stored image is
            // returned as it is. Only finish stores a new image.
            if (plotImageBase64 == null) {
                FragmentManager m = activity.getSupportFragmentManager();
                FrPlotFragment f = FrPlotFragment.newInstance(activity, measurementData);
                FragmentTransaction ft = m.beginTransaction();
                // 4097: fragment-open transition
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.add(android.R.id.content, f)
                        .addToBackStack(null)
                        .commit();
            }
            return plotImageBase64;
        }

        private void finish(View v) {
            Logger.logAction(this.getActivity(), true, logTag,
                    Logger.ActionType.last_UI_action, ".buttonDoneFR.onClick");
            // remember image for report
            plotImageBase64 = PlotExtras.getAsImgBASE64(plot, activity);
            this.dismiss();
            if (this.measurementData != null) {
                this.measurementData.perform();
            }
        }

        private void onResetClicked(View v) {
            Logger.logAction(this.getActivity(), true, logTag,
                    Logger.ActionType.last_UI_action, ".buttonFrReset.onClick");
            // The sum of the four bounds serves as a fingerprint. If redrawing leaves it
            // unchanged, the plot was not zoomed, and the gesture hint is shown instead.
            double pastInfo = plot.getBounds().getMinX().doubleValue() + plot.getBounds().getMaxX().doubleValue()
                    + plot.getBounds().getMinY().doubleValue() + plot.getBounds().getMaxY().doubleValue();
            redrawPlot(false);
            double currentInfo = plot.getBounds().getMinX().doubleValue() + plot.getBounds().getMaxX().doubleValue()
                    + plot.getBounds().getMinY().doubleValue() + plot.getBounds().getMaxY().doubleValue();
            if (pastInfo == currentInfo) {
                AppUtils.showToastLong(AppUtils.pickStringByLanguage("2-finger-tap gestures to zoom in, this button to undo"
                        , "2-Finger Gesten zum vergrößern, diesen Button zum rückgängig machen"), activity);
            }
        }

        private void onCheckChanged(int i, CompoundButton buttonView, boolean isChecked) {
            updateTargetCurve();
            hintView.setText(AppUtils.pickStringByLanguage(curveNamesEn[i], curveNamesDe[i]));
        }

        private void onOrderingClicked(View v) {
            if (FrequencyResponseHelper.checkSortable(this.activity, activity.getMeasurements())) return;
            // The button text holds the current ordering, and each click switches between the two
            // labels.
            if (applyButton.getText().toString().equals("L L... R R...")) {
                orderingSetting.value = "L R L R...";
                applyButton.setText(orderingSetting.value);
            } else {
                orderingSetting.value = "L L... R R...";
                applyButton.setText(orderingSetting.value);
            }
            redrawPlot(false);
        }

        private void onSpacingClicked(View v) {
            if (FrequencyResponseHelper.checkMinimumCurves(this.activity, activity.getMeasurements())) return;
            // Cycles 0, 1, 2, 0, which stays inside the 0..2 range of spacingSetting.
            spacingSetting.value = (spacingSetting.value + 1) % 3;
            ((Button) v).setText("V: " + spacingSetting.value);
            redrawPlot(false);

        }

        @Override
        public void onResume() {
            super.onResume();
            try {
                loadSettings();
                redrawPlot(false);
                // resetReflection runs 100 ms after the first redraw, on the main looper.
                new Handler(Looper.getMainLooper())
                        .postDelayed(
                                this::resetReflection,
                                100
                        );

            } catch (Exception e) {
                Logger.logError(activity, logTag, "46275 ", e);
            }
        }


        private void onHintToggled(CompoundButton button, boolean isChecked) {
            hintView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }

        private void onDefaultsClick(View view) {
            // The defaults must be written into the shared settings before loadSettings reads them
            // back.
            putSettings(ApplicationHifiApps.sharedLogic.settings, true);
            loadSettings();
        }

        private void resetReflection() {
            ignoreSelection = false;
        }

        private void closeOverlay(LinearLayout overlay, View button) {
            overlay.setVisibility(View.GONE);
            // Closing the overlay also saves the plot settings.
            PlotSettings.saveSettings(activity, null, "buttonFrOverlayClose");
        }

        private void onReflectionToggled(CompoundButton button, boolean isChecked) {
            phaseLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }

        public static FrPlotFragment newInstance(ResponseActivity activity, AppUtils.Action measurementData) {
            FrPlotFragment fragment = new FrPlotFragment();
            fragment.measurementData = measurementData;
            return fragment;
        }


		/**
		 * With defaults, every key gets its default, and the reflection entry is emptied.
		 * Otherwise the current values are written.
		 */
		public static void putSettings(Hashtable<String, String> settings, boolean defaults) {
			settings.put(PLOT_SETTINGS.key, defaults ? PLOT_SETTINGS.defaultValue : PLOT_SETTINGS.value);
			settings.put(spacingSetting.key, (defaults ? spacingSetting.defaultValue : spacingSetting.value) + "");
			settings.put("frPlotReflection", !defaults ? reflectionValue : "");
			settings.put(phaseSetting.key, (defaults ? phaseSetting.defaultValue : phaseSetting.value));
			settings.put(orderingSetting.key, (defaults ? "L R L R..." : orderingSetting.value));
		}

        /**
         * Synchronized so that overlapping redraws from listeners do not interleave. Any exception
         * is logged and the redraw is abandoned.
         */
        private synchronized void redrawPlot(boolean reset) {
            try {
                double lowerBoundary = Double.POSITIVE_INFINITY;
                double upperBoundary = Double.NEGATIVE_INFINITY;
                SpinnerItem domainItem = (SpinnerItem) domainSpinner.getSelectedItem();
                SpinnerItem frType = (SpinnerItem) frTypeSpinner.getSelectedItem();
                // Domain type 0 is plotted over ±π; types 1 to 4 take their range from the data.
                if (domainItem.value == 0) {
                    lowerBoundary = -Math.PI;
                    upperBoundary = Math.PI;
                } else if (domainItem.value == 1 || domainItem.value == 2 || domainItem.value == 3 || domainItem.value == 4) {
                    double extreme = Double.NEGATIVE_INFINITY;
                    double neg = Double.POSITIVE_INFINITY;
                    for (Measurement measurement1 : measurements) {
                        for (int k = 0; domainItem.value != -1 && k < measurement1.getPhasePointCount(activity, domainItem.value, phSeekBar.value); k++) {
                            double pos = measurement1.getPhaseDelay(activity, k, domainItem.value);
                            // NaN points are skipped so they cannot poison the min or max.
                            neg = Math.min(neg, Double.isNaN(pos) ? neg : pos);
                            extreme = Math.max(extreme, Double.isNaN(pos) ? extreme : pos);
                        }
                    }
                    // The range is symmetric around zero and sized by the largest magnitude on
                    // either side. It snaps to 20, 40, 100 or 200. For example, a peak of 35 fails
                    // the 2x and 5x tests but passes 10*35 >= 200, so the range becomes ±40. With
                    // no finite points at all, extreme stays -infinity and the range falls to ±20.
                    extreme = Math.max(extreme, -neg);
                    if (2 * extreme >= 200) upperBoundary = 200;
                    else if (5 * extreme >= 200) upperBoundary = 100;
                    else if (10 * extreme >= 200) upperBoundary = 40;
                    else upperBoundary = 20;

                    lowerBoundary = -upperBoundary;
                }
                // FR types 4 and 51 are treated as impedance for the curve spacing.
                boolean impedance = frType.value == 4 || frType.value == 51;
                double plotTopRange = 0.0;
                // Each curve after the first adds its offset below the plot. Non-impedance curves
                // step by 5 dB per offset unit and impedance curves by 10, plus 5. For example,
                // offset 1 with three plain curves adds 10.
                int curveSpacing = impedance
                        ? spacingSetting.value * 10 * (measurements.size() - 1) + 5
                        : spacingSetting.value * 5 * (measurements.size() - 1);
                double plotBottomRange = 0.0 - SetupPreferenceActivity.getDbRangeForCalc(activity) - 10 - curveSpacing;
				// The number of steps is about one per 10 dB, clamped to 5..25. The cast applies
				// to the difference before the integer division. For example, a 50 dB range with
				// 10 spacing gives bottom -70 and 8 steps.
				int stepCount = Math.max(5, Math.min(25, (int) (plotTopRange - plotBottomRange) / 10 + 1));
                // The level limits are computed while plotTopRange is still 0, so the time-domain
                // branch changing it below does not move them. The right-axis mapping spans these
                // 20 dB.
                double upperLevelLimit = plotTopRange - SetupPreferenceActivity.getDbRangeForCalc(activity) + 10;
				double lowerLevelLimit = upperLevelLimit - 20;
                // with neither an FR nor a time-domain curve selected, show a notice and fall back to the default FR setting
                if (frType.value == -1 && domainItem.value == -1) {
                    AppUtils.showToastLong(AppUtils.pickStringByLanguage(
						"FR Representation automatically changed so that no empty diagram is shown.",
						"FR Darstellung automatisch geändert, damit kein leeres Diagramm gezeigt wird."), activity);
                    selectSpinnerByLabel(frTypeSpinner, PLOT_SETTINGS.defaultValue);
                    // The item is re-read so that the branches below see the reselected FR type
                    // and not the stale one.
                    frType = (SpinnerItem) frTypeSpinner.getSelectedItem();
                }
                // FR only gives a dB axis topped at 0. Time domain only uses the symmetric
                // boundaries with 11 steps. When both are shown, a right axis is added for the
                // time-domain scale.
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
				// These are copied into never-reassigned locals so the anonymous Format below can
				// capture them; lowerBoundary and upperBoundary are reassigned above and so cannot
				// be captured.
				double top = upperBoundary;
				double bottom = lowerBoundary;
				double axisBottom = lowerLevelLimit;
				double axisTop = upperLevelLimit;
				// the right axis maps the level axis onto the time-domain value range
				plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.RIGHT).setFormat(new Format() {
                    @Override
                    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
                        // The tick value is rounded to an integer before mapping. A level tick is
                        // then mapped linearly from [axisBottom, axisTop] to [bottom, top]. For
                        // example, with levels -50..-30 and a range of ±20, tick -40 sits at 0.5
                        // and prints as 0. Ticks that map outside the range print empty.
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
                        return null;
                    }
                });

                // Existing series are cleared only when reset is false.
                if (!reset)
                    plot.clear();

                plot.setUserDomainOrigin(20);
                plot.setUserRangeOrigin(plotBottomRange);
                plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 5000.0);
                plot.setDomainBoundaries(20, 20000, BoundaryMode.FIXED);
                plot.setRangeBoundaries(plotBottomRange, plotTopRange, BoundaryMode.FIXED);
                plot.setRangeStep(StepMode.SUBDIVIDE, stepCount);
                // Left labels get two decimals only when the range spans under 10.
                plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat(plotTopRange - plotBottomRange < 10 ? "#0.##" : "#0"));
                plot.getOuterLimits().set(20, 20000, plotBottomRange, plotTopRange);
                plot.setDomainLabel("Hz");
                // The frequency axis from 20 to 20000 Hz is drawn logarithmically.
                PlotExtras.setLog10Scale(plot, true);

                // Without this feature only the first measurement is drawn, whatever the ordering
                // setting.
                boolean multiple = ApplicationHifiApps.sharedLogic.cache.isAnyOwned(activity, true, SetupPreferenceActivity.BuildConfiguration.Product.ra_meter, "ra_meter.multiple_m");
                if (!multiple && measurements.size() > 1) {
                    AppUtils.showToastLong(getString(R.string.need_ra_meter_multiple_m) + " Multiple measurements simultaneously", activity);
                }
                // add one curve or, if multiple (& allowed) add a series of curves
                if (orderingSetting.value.equals("L R L R...") || !multiple) {
                    for (int i = 0; i < (!multiple ? 1 : measurements.size()); ++i) {
                        addMeasurementSeries(measurements.get(i), i, measurements.size(), frType.value, domainItem.value, lowerBoundary, upperBoundary, lowerLevelLimit, upperLevelLimit, reset);
                    }
                } else {
                    // This orders the curves as all 'L', then all 'R', then the rest. The shared
                    // count keeps their offset indices consecutive across the three passes.
                    int count = 0;
                    for (int i = 0; i< measurements.size(); ++i) if (measurements.get(i).channel == 'L') addMeasurementSeries(measurements.get(i), count++, measurements.size(), frType.value, domainItem.value, lowerBoundary, upperBoundary, lowerLevelLimit, upperLevelLimit, reset);
                    for (int i = 0; i< measurements.size(); ++i) if (measurements.get(i).channel == 'R') addMeasurementSeries(measurements.get(i), count++, measurements.size(), frType.value, domainItem.value, lowerBoundary, upperBoundary, lowerLevelLimit, upperLevelLimit, reset);
                    for (int i = 0; i< measurements.size(); ++i) if (measurements.get(i).channel != 'L' && measurements.get(i).channel != 'R') addMeasurementSeries(measurements.get(i), count++, measurements.size(), frType.value, domainItem.value, lowerBoundary, upperBoundary, lowerLevelLimit, upperLevelLimit, reset);
                }
                if (reflectionToggle.isChecked())
                    addFreeFieldCurve();

                plot.setRangeLabel(graphLabel + " " + rangeSuffix);
                plot.redraw();
            } catch (Exception e) {
                Logger.logError(activity, logTag, "96367 ", e);
            }
        }

        private void onReflectionClick(TextView freeMem, ConstraintLayout reflectionSelect, View view) {
            if (reflectionToggle.isChecked()) {
                addFreeFieldCurve();
                freeMem.setTextColor(Color.BLACK);
                reflectionSelect.setVisibility(View.VISIBLE);
            } else {
                // Clearing the suffix removes the reflection note from the range label. The
                // free-field series is removed by the same tag it is added under.
                rangeSuffix = "";
                PlotExtras.removeSeries(plot, "SERIESTAG_FB_FREE");
                freeMem.setTextColor(Color.GRAY);
                reflectionSelect.setVisibility(View.GONE);
            }
            hintView.setText(R.string.fr_hint_reflection);
            plot.redraw();
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.fragment_response_fr, container, false);

            // Set before any adapter is attached, so the spinners' initial selection callbacks
            // return early instead of overwriting PLOT_SETTINGS.value or phaseSetting.value and
            // redrawing. Nothing in this method sets it back to false.
            ignoreSelection = true;

            // The activity is looked up only when it is not already set, and is then reused.
            if (activity == null) {
                activity = (ResponseActivity) getActivity();
            }
            measurements = activity.getMeasurements();

            domainItems.clear();
            // Only the ra_meter product gets the extra "none" entry (value -1) at index 0.
            // Positions therefore shift by one between products, so code must read the item's
            // value, not its position.
            if (EnumSet.of(SetupPreferenceActivity.BuildConfiguration.Product.ra_meter).contains(SetupPreferenceActivity.getBuildConfig(activity).product)) {
                domainItems.add(new SpinnerItem<>(getString(R.string.data_show_none), 0 - 1));
            }
            domainItems.add(new SpinnerItem<>(getString(R.string.data_show_raw), 1));
            // The default smoothing entry's label is the plot setting's default text, with value
            // 2.
            domainItems.add(new SpinnerItem<>(PLOT_SETTINGS.defaultValue, 2));
            domainItems.add(new SpinnerItem<>(getString(R.string.data_show_smoothed) + " 1/8 Oct", 5));
            domainItems.add(new SpinnerItem<>(getString(R.string.data_show_smoothed) + " 1/3 Oct", 6));
            domainItems.add(new SpinnerItem<>(getString(R.string.data_show_smoothed) + " 1 Oct", 7));
            phItems.clear();
            // The phase default "None" carries value -1, which the domain spinner listener treats
            // like group delay when choosing the switcher child.
            phItems.add(new SpinnerItem<>(phaseSetting.defaultValue, 0 - 1));
            phItems.add(new SpinnerItem<>(getString(R.string.data_show_raw), 0));
            phItems.add(new SpinnerItem<>(getString(R.string.data_show_unwrap), 1));
            phItems.add(new SpinnerItem<>(getString(R.string.data_show_gd), 2));

            plot = view.findViewById(R.id.XYPlotFr);

            panZoom = PanZoom.attach(plot, PanZoom.Pan.BOTH, PanZoom.Zoom.STRETCH_BOTH);
            FrequencyResponseHelper.styleGraph(plot);

            Button finishButton = view.findViewById(R.id.buttonDoneFR);

            finishButton.setOnClickListener(v -> FrequencyResponseHelper.FrPlotFragment.this.finish(v));

            Button frResetButton = view.findViewById(R.id.buttonFrReset);

            frResetButton.setOnClickListener(v -> FrequencyResponseHelper.FrPlotFragment.this.onResetClicked(v));

            Button setButton = view.findViewById(R.id.buttonFrSet);

            boolean hasFeature = ApplicationHifiApps.sharedLogic.cache.isAnyOwned(activity, true, SetupPreferenceActivity.BuildConfiguration.Product.ra_meter, "ra_meter.multiple_m");
            // The demo notice is hidden when the multiple-measurement feature is available.
            view.findViewById(R.id.linearLayoutFrOverlayDemoModus).setVisibility(hasFeature ? View.GONE : View.VISIBLE);

            setBillingButton(activity, (Button) view.findViewById(R.id.buttonFrOverlayShop));

            LinearLayout setLayout = view.findViewById(R.id.linearLayoutOverlayFR);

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
                    // The setting keeps the displayed label text, not the numeric value, so what
                    // it holds depends on the language the labels were built in.
                    PLOT_SETTINGS.value = domainItems.get((position)).label;
                    redrawPlot(false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // The phase and target-curve toggles are visible only for the ra_meter product.
            final int mode = EnumSet.of(SetupPreferenceActivity.BuildConfiguration.Product.ra_meter).contains(SetupPreferenceActivity.getBuildConfig(activity).product) ? View.VISIBLE : View.GONE;

            setButton.setOnClickListener(v -> setLayout.setVisibility(View.VISIBLE));

            reflectionToggle = view.findViewById(R.id.toggleButtonFrOverlayReflectionOnOff);
            // The reflection toggle always starts off, so the text below starts grey and the
            // reflection layout starts hidden.
            reflectionToggle.setChecked(false);
            overlayToggle = view.findViewById(R.id.toggleButtonFrOverlaySetPhase);
            overlayToggle.setVisibility(mode);
            phaseLayout = view.findViewById(R.id.constraintLayoutFrOverlayPhase);
            overlayToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onReflectionToggled(buttonView, isChecked));
            smoothToggle = view.findViewById(R.id.toggleButtonFrOverlaySetTargetCurve);
            smoothToggle.setVisibility(mode);
            ConstraintLayout deltaLayout = view.findViewById(R.id.constraintLayoutFrOverlayTargetCurve);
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
            for (Measurement m : measurements) {
                RoomModeSeries.ValidationResult v = RoomModeSeries.validateSetup(activity, m);
                if (v.error == RoomModeSeries.ValidationResult.ValidationError.OK) {
                    // Path difference indirect - direct, in metres, to two decimals.
                    // Locale.ENGLISH keeps a decimal point whatever the device locale is.
                    String reflectionInfo = String.format(Locale.ENGLISH, "%.2f m ", v.pathEnd - v.pathStart);
                    reflectionItems.add(new SpinnerItem<>(reflectionInfo + m.getTitle(false) + "/" + m.getLabel(), 0, v));
                    hasApplicable = true;
                } else {
                    hasNotApplicable = true;
                }
            }
            // A note entry is added only when at least one measurement failed validation. If all
            // measurements pass, no note is added.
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
                    // Unlike the other two spinners, this listener has no ignoreSelection guard.
                    // The spinner's initial selection therefore applies the first applicable
                    // measurement's path difference.
                    SpinnerItem<RoomModeSeries.ValidationResult> selected = reflectionItems.get(position);
                    RoomModeSeries.ValidationResult v = selected.data;
                    // Null data marks a placeholder "not applicable" entry and is ignored. If
                    // there are no measurements at all, the list is empty and this never runs.
                    if (v != null) {
                        // frequencyControl is only assigned further down in onCreateView. This
                        // relies on the selection callback arriving after that assignment.
                        frequencyControl.value = v.pathEnd - v.pathStart;
                        String reflectionSummary = String.format(Locale.ENGLISH, "indirect - direct = %.2f m - %.2f m =  %.2f m ", v.pathEnd, v.pathStart, frequencyControl.value);
                        final TextView reflectionDeltaLText = getView().findViewById(R.id.textViewFrOverlayReflectionDeltaLEtc);
                        // Converts the path difference to a delay in ms: metres * 1000 /
                        // speedOfSound. For example, 0.686 m at a speedOfSound of 343 gives 2.0
                        // ms.
                        reflectionDeltaLText.setText(reflectionSummary + String.format(Locale.ENGLISH, " (%.1f ms)", (frequencyControl.value * 1000.0 / SetupPreferenceActivity.speedOfSound)));
                        addFreeFieldCurve();
                        plot.redraw();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            reflectionDeltaLText.setTextColor(reflectionToggle.isChecked() ? Color.BLACK : Color.GRAY);
            ConstraintLayout reflectionLayout = view.findViewById(R.id.constraintLayoutFrOverlayReflection);
            reflectionLayout.setVisibility(reflectionToggle.isChecked() ? View.VISIBLE : View.GONE);
            reflectionToggle.setOnClickListener(v -> onReflectionClick(reflectionDeltaLText, reflectionLayout, v));

            final SeekListener seekListener = new SeekListener();
            frequencyControl = new ValueSeekBar(getActivity(), view, R.id.seekBarFrOverlayReflectionDeltaL, 0.200, 7, 1, 0.025, R.id.textViewFrOverlayReflectionDeltaLEtc, R.id.textViewFrOverlayHint, 100
                    , "%.2f m", 0, seekListener);

            // 2. Dynamics
            dbHeightSeekBar = new ValueSeekBar(getActivity(), view, R.id.seekBarFrOverlayDBHeight, 5.0, 30, 10, 1, 0
                    , 0, 50, "H: %.0f dB", 0, seekListener);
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

                    // "None" (-1) and group delay (2) show child 1 of the switcher. Raw (0) and
                    // unwrapped (1) phase show child 0.
                    boolean isRotate = !(-1 == phItems.get(position).value || 2 == phItems.get(position).value);
                    phaseSwitcher.setDisplayedChild(isRotate ? 0 : 1);
                    redrawPlot(false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // The phase shift range is symmetric around zero, from -defaultAvgMicroSec to
            // +defaultAvgMicroSec.
            phSeekBar = new ValueSeekBar(getActivity(), view, R.id.seekBarFrOverlayPH, -IrPlotFragment.defaultAvgMicroSec, IrPlotFragment.defaultAvgMicroSec, 0, IrPlotFragment.defaultShift, R.id.textViewFrOverlayPH2, R.id.textViewFrOverlayHint, 1000
                    , "%.1f ms", R.string.fr_hint_seekBarFrOverlayPH, seekListener);

            final SeekBar phSeekBarItem = view.findViewById(R.id.seekBarFrOverlayPH);
            final TextView phSeekBarItem2 = view.findViewById(R.id.textViewFrOverlayPH2);


            // The loop index is copied into iEvent because the lambda may only capture an
            // effectively final local.
            for (int iCheckboxIds = 0; iCheckboxIds < checkboxIds.length; iCheckboxIds++) {
                int iEvent = iCheckboxIds;
                CheckBox item = view.findViewById(checkboxIds[iEvent]);
                item.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckChanged(iEvent, buttonView, isChecked));
            }

            // 4. Target
            reflectionControl = new ValueSeekBar(getActivity(), view, R.id.seekBarFrOverlayTargetCurve, (-SetupPreferenceActivity.getDbRangeForCalc(activity)) - 10, 0
                    , -20, 1, 0, 0, 100
                    , "%.0f dB", 0, seekListener);

            applyButton = view.findViewById(R.id.buttonFrOverlayLLLRRR);
            applyButton.setOnClickListener(b -> onOrderingClicked(b));
            resetButton = view.findViewById(R.id.buttonFrOverlayV012);
            resetButton.setOnClickListener(v -> onSpacingClicked(v));

            view.findViewById(R.id.buttonFrOverlayResetToDefault).setOnClickListener(b -> onDefaultsClick(b));
            String article = "FR";
            final Button buttonExplain = view.findViewById(R.id.buttonFrOverlayExplain);
            setMeasurementsLink(buttonExplain, activity, article);

            return view;
        }

        /**
         * One listener serves every ValueSeekBar in this fragment and routes by the seek bar's
         * view id.
         */
        class SeekListener implements ValueSeekBar.ValueListener {
            @Override
            public void onValueChanged(final SeekBar seekBar, double value, String text, boolean fromUser) {
                int iSeekBar = seekBar.getId();

                // All three seek bars share this branch, so moving a dB bar also rewrites the
                // reflection text and rebuilds the free-field curve. Dispatch is by view id, so
                // the ids must be distinct.
                if ((iSeekBar == frequencyControl.seekBar.getId()) || (iSeekBar == dbHeightSeekBar.seekBar.getId()) || (iSeekBar == dbTopSeekBar.seekBar.getId())) {
                    TextView lengthText = getView().findViewById(R.id.textViewFrOverlayReflectionDeltaLEtc);
                    // Locale.ENGLISH keeps the decimal point in the ms figure independent of the
                    // device locale.
                    lengthText.setText(FrPlotFragment.this.getString(R.string.reflection) + " " + frequencyControl.formatValue() + String.format(Locale.ENGLISH, " (%.1f ms)"
                            , frequencyControl.value * 1000.0 / SetupPreferenceActivity.speedOfSound));
                    addFreeFieldCurve();
                    plot.redraw();

                } else if (iSeekBar == phSeekBar.seekBar.getId()) {
                    // Only the overlay needs to be redrawn
                    redrawPlot(true);
                } else if (iSeekBar == reflectionControl.seekBar.getId()) {
                    updateTargetCurve();
                }
            }
        }
    }


    public static class MeasurementImportFragment extends Fragment {
        private static boolean firstResume = true;
        ActivityResultLauncher<Intent> pickerLauncher;
        ResponseActivity responseActivity;

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            Logger.debug(getActivity(), logTag, "Toast: \"onResume AA\"");
            final ResponseActivity activity = (ResponseActivity) getActivity();
            // The flag is static, so it is shared by all fragment instances. Only the first resume
            // in the process triggers a refresh.
            if (firstResume) {
                firstResume = false;
                activity.refreshMeasurements();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            ResponseActivity activity = (ResponseActivity) getActivity();
        }

        @Override
        public void onStop() {
            super.onStop();
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_response_aa, container, false);
            if(responseActivity==null) {
                // Lazy loading: the activity may not be set yet
                responseActivity = (ResponseActivity) getActivity();
            }
            // Display the saved series:
            responseActivity.listView = view.findViewById(R.id.listRespAA);
            responseActivity.measurementListAdapter = new MeasurementListAdapter(responseActivity);
            responseActivity.listView.setAdapter(responseActivity.measurementListAdapter);
            responseActivity.refreshMeasurements();
            Button buttonHelp = view.findViewById(R.id.buttonHelpAA);
            buttonHelp.setOnClickListener(v -> showHelp(v));
            // Registration has to happen before the fragment is started. Because it sits in
            // onCreateView, each new view registers a fresh launcher.
            pickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result ) {
                            // A cancelled picker returns a different code, and then nothing is
                            // imported.
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                Intent resultData = result.getData();
                                handleImportResult(resultData);
                            }
                        }
                    });
            Button buttonImportZip = view.findViewById(R.id.buttonImportZipAA);
            buttonImportZip.setOnClickListener(v -> onImportZipClicked(v));

            return view;
        }

        private void handleImportResult(Intent intent) {
            StringBuilder showProcessed = new StringBuilder();
            try {
                Uri directoryUri = intent.getData();
                // Get the URI of the selected directory
                String docId = DocumentsContract.getTreeDocumentId(directoryUri);
                Uri selectedUri = DocumentsContract.buildDocumentUriUsingTree(directoryUri, docId);
                DocumentFile dir = DocumentFile.fromTreeUri(responseActivity, selectedUri);
                if(dir!=null) {
                    importRecursively(dir,responseActivity.getContentResolver(),showProcessed);
                    // Empty means no series directory was reached. A series with no usable files
                    // still appends its name and counts as content.
                    boolean noContent = (showProcessed.length()==0);
                    showProcessed.append(noContent ? AppUtils.pickStringByLanguage(
                                    "No measurements found",
                                    "Keine Messungen gefunden"
                            ) : "\n");

                    AppUtils.showAlert(getActivity(), "Import "+AppUtils.pickStringByLanguage(
                            noContent ? "Failed":"successfully",
                            noContent ? "Fehlgeschlagen" : " erfolgreich"), showProcessed.toString());
                    // The shared state is flagged before the refresh so the list is rebuilt from
                    // the newly imported data.
                    ApplicationHifiApps.sharedLogic.refreshState = Measurement.MeasurementState.NEDDS_UPDATE;
                    responseActivity.refreshMeasurements();
                } else {
                    Logger.logError(getActivity(),logTag,"43585 ",null);
                }
                // This delayed redraw on the main thread runs 500 ms later. It is queued even when
                // the directory could not be opened.
                new Handler(Looper.getMainLooper()).postDelayed(() ->
                        refreshList(),
                        500);

            } catch (Exception e) {
                Logger.logError(getActivity(),logTag,"43565 ",e);
            }


        }

        private void refreshList() {
            responseActivity.listView.invalidate();
        }

        private void showHelp(View v) {
            String title = getText(R.string.short_guide).toString();
            String msg = getText(R.string.short_guide_content).toString();
            AppUtils.showAlert(responseActivity,title,msg);
        }

        private void onImportZipClicked(View v) {
            launchDirectoryPicker();
        }


        public static MeasurementImportFragment newInstance(ResponseActivity activity) {
            MeasurementImportFragment myFragment = new MeasurementImportFragment();
            Bundle args = new Bundle();
            myFragment.setArguments(args);
            // The activity's list is refreshed here, before the new fragment is attached.
            activity.refreshMeasurements();
            return myFragment;
        }


        /**
         * Launches the system picker for selecting a directory with measurements.
         * The result is delivered to the {@code pickerLauncher} callback.
         */
        private void launchDirectoryPicker() {

            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                // The read grant is requested so the returned tree URI can be listed and its files
                // opened.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                AppUtils.pickStringByLanguage(
                        "Choose a measurement-directory",
                        "Wählen Sie ein Verzeichnis mit Messungen");
                this.pickerLauncher.launch(intent);
            } catch (Exception e) {
                Logger.logError(getActivity(),logTag,"43564 ",e);
            }
        }

        public void importSeries(DocumentFile item,ContentResolver contentResolver,StringBuilder showProcessed) {
            try {
                contentResolver = this.responseActivity.getContentResolver();
                // The directory name is used as the series name
                DocumentFile seriesFiles[] = item.listFiles();
                String seriesName = item.getName();
                showProcessed.append(seriesName+": ");
                // Prefix only when missing, so re-importing an exported series does not double it,
                // e.g. "Room1" becomes "LIST_Room1" while "LIST_Room1" stays unchanged.
                seriesName = seriesName.startsWith("LIST_") ? seriesName : "LIST_"+seriesName;
                Logger.debug(getActivity(),seriesName,"importOneMeasurementSeries.1");
                // Files directly inside the series directory are imported under the series name.
                // Each subdirectory is imported one level deep under "series/subdir", e.g.
                // "LIST_Room1/Pos2".
                for (DocumentFile oneRoomModeWav : seriesFiles) {
                    if (oneRoomModeWav.isDirectory()) {
                        String measurementSinglePathName = seriesName+ File.separator+oneRoomModeWav.getName();
                        showProcessed.append(oneRoomModeWav.getName()+" ");
                        Logger.debug(getActivity(),measurementSinglePathName,"importOneMeasurementSeries.2");
                        DocumentFile[] measurementOneSeries = oneRoomModeWav.listFiles();
                        // Every entry of the subdirectory is passed to importFile, with no file or
                        // directory check at this level.
                        for (DocumentFile measurement : measurementOneSeries) {
                            Logger.importFile(contentResolver,measurement.getUri(),measurementSinglePathName,responseActivity);

                        }
                    }else {
                        if (oneRoomModeWav.isFile()) {
                            // A failing single file is logged and skipped, so the rest of the
                            // series still imports.
                            try {
                                Logger.importFile(contentResolver,oneRoomModeWav.getUri(),seriesName,responseActivity);

                            } catch (Exception e) {
                                Logger.logError(getActivity(),logTag,"0000 ",e);
                            }

                        }
                    }
                }
                showProcessed.append(" \n");
            } catch (Exception e) {
                Logger.logError(getActivity(),logTag,"57456 ",e);
            }
        }

        public void importRecursively(DocumentFile item,ContentResolver contentResolver,StringBuilder showProcessed) {
            if (item.isDirectory()) {
                // A directory for which checkAllXml returns null is imported as one series.
                // Otherwise the walk descends into its children. Plain files met during this walk
                // are ignored.
                if (RoomModeSeries.checkAllXml(getActivity(), item,contentResolver )==null) {
                    importSeries(item,contentResolver,showProcessed);
                } else {
                    DocumentFile[] allFiles = item.listFiles();
                    for (DocumentFile entry : allFiles) {
                        importRecursively(entry, contentResolver,showProcessed);
                    }
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
            // This older result path reacts only to request code 43 with RESULT_OK.
            if (resultCode == Activity.RESULT_OK && requestCode == 43) {
                handleImportResult(resultData);
            }
        }

    }
    // -------------------------------------------------------
    /**
     * Tag passed to Logger for every log entry written by this helper and its fragments.
     */
    private static final String logTag = "FrequencyResponseHelper";
    private static double minX, maxX, minY, maxY, labelX;
    private static double referenceLevel, refShiftDb;

    public static void addCurveSeries(XYPlot plot, Measurement meas, int dimensionIndex,
                                      double x, double y, int curveIndex) {
        final String measID = "MANME_" + meas.getLabel();
        // Any earlier label for this measurement is removed first, so repeated calls replace it.
        // With dimensionIndex 0 the label is only removed.
        PlotExtras.removeSeries(plot, measID);
        if (dimensionIndex == 0) return;
        FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries(null, 1);
        series.setTag(measID);
        String name = meas.getLabel();
        PointLabelFormatter plf = new PointLabelFormatter();
        float textSize = 30;
        plf.getTextPaint().setTextSize(textSize);
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse.
        int color = Color.parseColor(meas.color);
        plf.getTextPaint().setColor(color);
        if (dimensionIndex == 2) { // dimension 2
            // labels are placed in a grid in the upper right area of the plot
            if (curveIndex == 0) {
                float plotWidth = plot.getGraph().getGridRect().width(); // in pixel
                float plotHeight = plot.getGraph().getGridRect().height(); // in pixel
                minX = plot.getBounds().getMinX().doubleValue();
                maxX = plot.getBounds().getMaxX().doubleValue();
                minY = plot.getBounds().getMinY().doubleValue();
                maxY = plot.getBounds().getMaxY().doubleValue();
                labelX = minX + (maxX - minX) * 0.6f;
                int numCleanChars = name.length() + 2;
                float[] lineWidths = new float[numCleanChars];
                plf.getTextPaint().getTextWidths(name + "  ", lineWidths);
                float thisNameWidth = 0;
                for (int i = 0; i < numCleanChars; i++) thisNameWidth += lineWidths[i];
                referenceLevel = (maxY - minY) * thisNameWidth / plotHeight / 2;
                // This converts the pixel width of the name plus two spaces into domain units,
                // giving the column width of the label grid.
                refShiftDb = (maxX - minX) * thisNameWidth / plotWidth;
            }
            // This is the number of label columns that fit between labelX (60% across) and the
            // right bound. It is never below 1, so the modulo and division below never divide by
            // zero.
            int lineCount = (int)Math.max(1, (maxX - labelX) / refShiftDb);
            x = labelX + refShiftDb * (curveIndex % lineCount);
            // Row height is half the label width converted to range units, and rows stack down
            // from 94% of the height. Example: with minX 0, maxX 100, labelX 60 and refShiftDb 10,
            // lineCount is 4, so curveIndex 5 lands in column 1 (x = 70) of row 1, one
            // referenceLevel below the top row.
            y = maxY * 0.94f + minY * 0.06f - curveIndex / lineCount * referenceLevel;
        }
        // The x and y arguments are used as given except in dimension 2, where the grid position
        // overrides them.
        series.setX(x, 0);
        series.setY(y, 0);
        LineAndPointFormatter formatter = new LineAndPointFormatter(Color.TRANSPARENT, null, null, plf);
        formatter.setPointLabeler(new SeriesPointLabeler(name));
        formatter.setLegendIconEnabled(false);
        plot.addSeries(series, formatter);
    }

    static public void setBillingButton(ResponseActivity activity, Button button) {
        button.setOnClickListener(view -> {
            try {
                // The class is resolved by name at click time. A failure such as
                // ClassNotFoundException is logged and never thrown to the caller.
                Intent i = new Intent(activity, Class.forName("com.calvirio.hifiapps.BillingActivity"));
                activity.startActivity(i);
            }
            catch (Exception e) {
                Logger.logError(activity, logTag, "46709 ", e);
            }
        });
    }

    private static void setSlideAnimations(ViewSwitcher switcher) {
        Animation in = AnimationUtils.loadAnimation(switcher.getContext(), android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(switcher.getContext(), android.R.anim.slide_out_right);
        // Both slides run for 500 ms.
        in.setDuration(500);
        out.setDuration(500);
        switcher.setInAnimation(in);
        switcher.setOutAnimation(out);
    }

// -------------------- Fractional Octave -------------------------
    static ArrayList<SpinnerItem<Object>> createOctaveOptions() {
        ArrayList<SpinnerItem<Object>> items = new ArrayList<>();
        int[] bandValues = new int[] { 1, 2, 3, 4, 8, 12, 16 };
        for (int i = 0; i < bandValues.length; i++) {
            int band = bandValues[i]; // band = 16 -> 1/16 octave
            // The label reads "1/N OCT" and the spinner value is N. Example: 16 stands for 1/16
            // octave.
            items.add(new SpinnerItem("1/" + band + " OCT", band));
        }
        return items;
    }

// -------------------- Measurements ------------------------------
    private static boolean checkSortable(Activity activity, Vector<Measurement> params) {
        int left = 0, right = 0;
        for (Measurement meas: params) {
            if (meas.channel == 'L') left++;
            if (meas.channel == 'R') right++;
        }
        // Returns false, meaning sorting can go ahead, when one channel has at least two curves
        // and the other at least one. Otherwise it shows a toast and returns true. Example: one
        // left and one right curve gives true.
        if ((left >= 1 && right >= 2) || (left >= 2 && right >= 1)) return false;
        AppUtils.showToastLong(AppUtils.pickStringByLanguage("Function: Sort by right, left. Nothing to sort."
                , "Funktion: Sortierung nach Rechts, Links: Nichts zu sortieren."), activity);
        return true;
    }

    static
    void styleGraph(XYPlot plot) {
        plot.getGraph().setLinesPerRangeLabel(2);
        plot.getGraph().setLinesPerDomainLabel(2);
        plot.getGraph().getBackgroundPaint().setColor(Color.TRANSPARENT);
        // The "#####" pattern shows axis labels as whole numbers without decimals.
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("#####"));
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new DecimalFormat("#####"));
        plot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
        plot.getRegistry().setEstimator(new ZoomEstimator());
    }

    private static void setMeasurementsLink(Button button, Activity activity, String script) {
        button.setOnClickListener(view -> {
            try {
                Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
                // The script name becomes the URL fragment. A failure to start the viewer, such as
                // no app handling ACTION_VIEW, is silently ignored.
                openURL.setData(Uri.parse("https://vendor.example/measurements.htm#" + script));
                activity.startActivity(openURL);
            }
            catch (Exception ignored) {}
        });
    }

    static
    public void selectSpinnerByValue(Spinner spinner, int value) {
        if (spinner == null) return;
        ArrayAdapter<FrequencyResponseHelper.SpinnerItem> adapter = (ArrayAdapter<FrequencyResponseHelper.SpinnerItem>) spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The first item with a matching value wins. With no match, or a null spinner, the
            // selection stays as it was. The adapter must hold SpinnerItem entries or the cast
            // fails.
            if (adapter.getItem(i).value == value) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    static
    void selectSpinnerByLabel(Spinner spinner, String label) {
        if (spinner == null) return;
        ArrayAdapter<FrequencyResponseHelper.SpinnerItem> adapter = (ArrayAdapter<FrequencyResponseHelper.SpinnerItem>) spinner.getAdapter();
        // A null label selects nothing, and null items or labels are skipped.
        for (int i = 0; label != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null && adapter.getItem(i).label != null && adapter.getItem(i).label.equals(label)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    private static boolean checkMinimumCurves(Activity activity, Vector<Measurement> params) {
        // Returns true, after a toast, when fewer than two curves are given, so callers stop
        // there.
        if (params.size() > 1) return false;
        AppUtils.showToastLong(AppUtils.pickStringByLanguage("Function: Shift curves relative to each other."
                + " At least 2 curves required.", "Funktion: Kurven gegeneinander verschieben."
                + " Mindestens 2 Kuven erforderlich."), activity);
        return true;
    }

    static class StringSetting {
        final String key;
        final String englishLabel;
        final String germanLabel;
        String value;
        final String defaultValue;

        /**
         * Note the argument order, default before current value, which is the reverse of the field
         * order.
         */
        StringSetting(String key, String englishLabel, String germanLabel, String defaultValue, String value) {
            this.key = key;
            this.englishLabel = englishLabel;
            this.germanLabel = germanLabel;
            this.defaultValue = defaultValue;
            this.value = value;
        }

        String getLabel() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }
    }

    static class IntSetting {
        final String key;
        final String englishLabel;
        final String germanLabel;
        final int minValue;
        final int maxValue;
        int value;
        final int defaultValue;

        /**
         * Arguments are ordered min, max, default, then current value.
         */
        IntSetting(String key, String englishLabel, String germanLabel
                , int minValue, int maxValue, int defaultValue, int value) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.value = value;
            this.englishLabel = englishLabel;
            this.germanLabel = germanLabel;
        }

        public static void loadValue(Hashtable<String, String> src, FrequencyResponseHelper.IntSetting dest) {
            // The bounds and fallback come from the setting itself. colorStepsSetting, for
            // example, passes 1 to 20 with default 10.
            dest.value = AppUtils.parseIntInRange(src.get(dest.key), dest.defaultValue, dest.minValue, dest.maxValue);
        }

        String getLabel() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }
    }

    public static class SpinnerItem<T> {
        String label;
        T data;
        int value;
        SpinnerItem(String label, int value) {
            this.label = label;
            this.value = value;
        }
        SpinnerItem(String label, int value, T data) {
            this.label = label;
            this.value = value;
            this.data = data;
        }
        @Override
        public String toString() {
            // ArrayAdapter displays items through toString, so the label is what the spinner
            // shows.
            return label;
        }
    }
} // class FrequencyResponseHelper
