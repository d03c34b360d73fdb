/*
 * Shows the sound levels measured at the microphone positions of a room at one frequency, drawn as
 * bubbles or as a heatmap inside a dialog fragment, and keeps the settings and image that a report
 * reads. onCreateView loads the activity's measurements, fills the spinners for mode, colour-range
 * start, step size and colour scheme, and groups the measurements by microphone configuration.
 * onResume then restores stored settings, sets up the room-mode seek bar, computes the dB band
 * edges and draws a first plot at 100 Hz. The autoScale flag makes the spinner handlers return
 * early until a delayed main-thread task clears it. Pressing Done stores the plot as Base64 in a
 * static field, which renderImage and buildHtmlTable read.
 */
package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Paint;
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
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.androidplot.ui.SeriesBundle;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BubbleFormatter;
import com.androidplot.xy.BubbleRenderer;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYRegionFormatter;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYSeriesFormatter;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.guihelper.heatmap.HeatmapFormatter;
import com.calvirio.hifiapps.guihelper.ValueSeekBar;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;
import java.util.ArrayList;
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

    private static final String logTag;

    private static double maxDb;
    private static double minDb;


    // Class is used only to store and restore settings.
    static class StringSetting {
        /**
         * key finds the stored entry in the shared settings Hashtable, and value holds the current
         * label text. restoreSettings copies value straight from Hashtable.get, so it is null when
         * the table has no entry for key.
         */
        final String key, englishLabel, germanLabel, defaultValue;
        String value;

        StringSetting(String key, String englishLabel, String germanLabel, String defaultValue, String value) {
            this.key = key;
            this.englishLabel = englishLabel;
            this.germanLabel = germanLabel;
            this.defaultValue = defaultValue;
            this.value = value;
        }

        // Returns the label to be displayed taking the language into account
        String getLabel() {
            return (AppUtils.pickStringByLanguage(englishLabel, germanLabel));
        }
    }

    /**
     * Integer counterpart of StringSetting that also carries the accepted range, so that loadValue
     * can pass it to the parser together with the default.
     */
    static class IntSetting {
        final String key, englishLabel, germanLabel;
        final int minValue, maxValue, defaultValue;
        int value;

        // Constructor: stores, which value key and minimum and maximum value are valid.
        IntSetting(String key,
                   String englishLabel, String germanLabel,
                   int minValue, int maxValue,
                   int defaultValue,
                   int value) {
            this.key = key;
            this.englishLabel = englishLabel;
            this.germanLabel = germanLabel;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.defaultValue = defaultValue;
            this.value = value;
        }

        // Function to load a value from the settings hashtable into a named `IntSetting`.
        // Uses the parseIntInRange function to handle the conversion and validation.
        public static void loadValue(Hashtable<String, String> settings, IntSetting setting) {
            // Hashtable.get yields null for a missing key. Whatever parseIntInRange returns for
            // that case, or for text outside minValue..maxValue, replaces value outright.
            setting.value = AppUtils.parseIntInRange(settings.get(setting.key),
                    setting.defaultValue, setting.minValue, setting.maxValue);
        }

        // Returns the label to be displayed taking the language into account
        String getLabel() {
            return (AppUtils.pickStringByLanguage(englishLabel, germanLabel));
        }
    }

    // Class for implementing a data source for a spinner item
    public static class SpinnerItem<T> {
        /**
         * label is the text the spinner shows through toString, and value is the int code that the
         * selection handlers and selectSpinnerByValue work with. data stays null unless the
         * three-argument constructor is used.
         */
        String label;
        int value;
        T data; // entity object for a selected other class

        SpinnerItem(String label, int value) {
            this.label = label;
            this.value = value;
        }

        // Returns the label so that ArrayAdapter can correctly display it in the spinner.
        @Override
        public String toString() {
            return label;
        }

        /**
         * Used where an item must carry a payload. For example, the measurement-group spinner's
         * handler casts data back to Vector<Measurement>.
         */
        SpinnerItem(String label, int value, T data) {
            this.label = label;
            this.value = value;
            this.data = data;
        }
    }

    // Shows the sound pressure at the measurement positions in the room at a selected frequency,
    // as bubbles or as heatmap. The dB color range can be set by the user.
    public static class HeatmapPlotFragment extends DialogFragment {
        /**
         * Only one of the two bars is visible at a time. allFreqSeekBar covers the full frequency
         * range, and curveSeekBar steps through the detected room modes. toggleOverlayMode swaps
         * them.
         */
        public SeekBar curveSeekBar, allFreqSeekBar;
        private Button actionButton;
        /**
         * Wraps allFreqSeekBar and forwards each change to a ModeSeekListener.
         */
        ValueSeekBar frequencyControl;
        TextView avgLabel, freqLabel, hintText;
        XYPlot plot;
        /**
         * All measurements taken from the activity in onCreateView. curveGroups is first built
         * from this set.
         */
        private Vector<Measurement> curves;
        double defaultFreq;
        double dataMinDb; // lowest level of the data
        double dataMaxDb; // highest level of the data
        /**
         * Index 0 is bubbles, whose label is z1ModeSetting's default, and index 1 is heatmap. The
         * value of each item is what z1Mode takes when that option is selected.
         */
        ArrayList<SpinnerItem<Object>> modeOptions = new ArrayList<>();
        // Display mode: 0 = bubbles, 1 = heatmap
        static int z1Mode;
        /**
         * Static, so the mode label outlives the fragment and can be read by the static
         * buildHtmlTable after the dialog is dismissed.
         */
        static final StringSetting z1ModeSetting;

        // Setting strings displayed in the spinners
        ArrayList<SpinnerItem<Object>> colorSchemeItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> colorRangeStartItems = new ArrayList<>();
        ArrayList<SpinnerItem<Object>> colorOptions = new ArrayList<>();
        Spinner colorRangeStartSpinner, colorRangeStepsSpinner, z1ModeSpinner, colorSchemeSpinner;
        /**
         * Receives the step size picked in the step spinner. updateDbRange reads that spinner
         * directly, not this setting.
         */
        static final IntSetting colorStepsSetting;
        static final StringSetting colorSchemeSetting;

        double minNearLevel; // level used to preselect the start of the color range
        double maxNearLevel; // together with minNearLevel, selects the initial step size
        /**
         * Lower dB bounds of the colour bands, filled by updateDbRange as dbLow + i * dbIncrement.
         * plotBubbles builds its series titles from these values.
         */
        double bandEdges[];
        /**
         * One colour per band index. plotBubbles uses colors[i] for series i, and picks white or
         * black label text from the colour's luminance.
         */
        int colors[];
        int minY;
        ResponseActivity activity;
        /**
         * heatSeries[0..4] are created in plotBubbles, one for each colour band.
         */
        BubbleSeries heatSeries[], heatSeries2;
        Vector<RoomModeSeries.RoomMode> frequencyList;
        LinkedHashMap<String, Vector<Measurement>> curveGroups;
        /**
         * Works as an initialisation flag. It is true from the start of onCreateView until
         * clearInitializing runs, and while it is true every spinner handler returns early.
         * Selections made by the setup code therefore neither overwrite settings nor trigger
         * updatePlot.
         */
        boolean autoScale;
        /**
         * Run after Done has stored the plot image. It may be null.
         */
        AppUtils.Action onDone;
        final float bubbleMaxPx;
        final float bubbleMinPx;

        // Image of the plot in Base64, used in the HTML report
        static String imageBase64;

        /**
         * Receives the frequency chosen on the all-frequencies bar, which formats it as "%.0f Hz".
         * It redraws the plot for the current display mode.
         */
        class ModeSeekListener implements ValueSeekBar.ValueListener {
            @Override
            public void onValueChanged(SeekBar seekBar, double value, String label, boolean fromUser) {
                int id = seekBar.getId();
                // Only modes 0 and 1 update series. Any other z1Mode just shows a toast, but the
                // plot is still redrawn.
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
         * Expects both spinners to hold a selection whose value is an int. Example: start 60 dB
         * with 5 dB steps gives bandEdges 60, 65, 70, ..., and the label reads "to 80 dB" (60 + 4
         * * 5).
         */
        private void updateDbRange() {
            int dbLow = ((SpinnerItem<Integer>) colorRangeStartSpinner.getSelectedItem()).value;
            int dbIncrement = ((SpinnerItem<Integer>) colorRangeStepsSpinner.getSelectedItem()).value;
            for (int i = 0; i < bandEdges.length; i++) {
                bandEdges[i] = dbIncrement * i + dbLow;
            }
            int dbHigh = dbLow + 4 * dbIncrement; // upper limit of the color bands
            avgLabel.setText(String.format(Locale.ENGLISH, "to %d dB", dbHigh));
        }

        /**
         * Asks RoomModeSeries for modes between 30 and 180 Hz, picked by FIVE_HIGHEST_DEVIATION.
         * At most five are used, and the bar's max is count - 1, so progress indexes frequencyList
         * directly. For example, three modes give progress 0..2.
         */
        private void setupRoomModesSeekBar() {
            try {
                // --- Prepare to find resonance maxima ---
                int lowFrequencyLimit = 30;  // Hz
                int highFrequencyLimit = 180;  // Hz
                frequencyList = RoomModeSeries.getRoomModes2(activity,
                        curves, lowFrequencyLimit, highFrequencyLimit,
                        RoomModeSeries.RoomMode.SelectionMode.FIVE_HIGHEST_DEVIATION);
                int max = Math.min(5, frequencyList.size());
                curveSeekBar.setMax(max - 1);
                curveSeekBar.incrementProgressBy(1);
                // setProgress runs before the listener below is attached, so this initial position
                // does not redraw the plot.
                curveSeekBar.setProgress(1);
                curveSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The caption shows the mode frequency. It uses the same TextView that the
                        // all-frequencies ValueSeekBar writes to, so whichever bar moved last sets
                        // the text.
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
                // The failure is logged and swallowed, so onResume goes on to compute the dB range
                // and plot.
                Logger.logError(activity, logTag, "36345 ", e);
            }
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
                // Argument 0 takes the first measurement of each microphone group. All five band
                // series therefore start with the same positions, one per group, each with a fixed
                // bubble size of 15 dp converted to pixels.
                List<Measurement> measurements = selectMeasurements(0);
                for (Measurement m : measurements) {
                    xList.add(m.room.currentMicrophone(activity).getXMetres());
                    yList.add(m.room.currentMicrophone(activity).getYMetres());
                    zList.add((double) PixelUtils.dpToPix(15)); // fixed bubble size
                }
                // Labels are formatted in English, independent of the app language.
                String title = (i == 0) ? String.format(Locale.ENGLISH, "< %.0f", bandEdges[0]) :
                        String.format(Locale.ENGLISH, "%.0f+", bandEdges[i - 1]);
                // With edges 60, 65, 70, ... the series are titled "< 60", "60+", "65+", and so
                // on. Each gets the tag SERIES_NR_i.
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
            // Speaker positions already drawn are remembered in speakerXY as keys like "x1y2|".
            // The trailing bar keeps "x1y2|" from matching inside "x1y23|".
            Vector<Room.Position> currentSpeakers = new Vector<>();
            String speakerXY = "";
            for (String k : keys) {
                Vector<Measurement> curveList = curveGroups.get(k);
                for (Measurement measurement : curveList) {
                    Room r = measurement.room;
                    Vector<Room.Position> x = new Vector<>();
                    // The left and right speakers are looked up in each measurement's room. Null
                    // results are skipped by the check below.
                    x.add(r.findSpeaker('L', false));
                    x.add(r.findSpeaker('R', false));
                    for (Room.Position y : x) {
                        if ((y != null) && (speakerXY.indexOf("x" + y.posX + "y" + y.posY + "|") < 0)) {
                            speakerXY += "x" + y.posX + "y" + y.posY + "|";
                            y.getClass().getSimpleName().indexOf("SpeakerParams");
                            y.getClass().getSimpleName().indexOf("SpeakerParams");
                            // The first speaker creates the SERIESTAG_POS_SPEAKER series. Later
                            // speakers find it by tag and add their bubbles to that same series.
                            SeriesBundle<XYSeries, XYSeriesFormatter> bundle = plot.getSeries("SERIESTAG_POS_SPEAKER");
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

        /** Creates an HTML table with the map settings for the report
         * @return the table, or a "no graphics" row if no image exists
         */
        public static StringBuilder buildHtmlTable() {
            // Reads only static state, so it can run while no fragment exists. The mode and
            // colour-scheme rows appear only after an image has been stored.
            StringBuilder b = new StringBuilder("<table class=\"table\"><thead>\n");
            b.append("<tr><th colspan=2>Sound pressure map</th></tr>\n");
            b.append("</thead><tbody>\n");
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
            // When no image exists yet, the fragment is added over android.R.id.content on the
            // back stack, and null is returned at once. The image only exists after the user
            // presses Done, which is why callers get onDone. Once imageBase64 is set, calls return
            // it without showing anything.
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
         * Returns one measurement for each microphone-configuration group, in key order. With
         * currentOffset 0 it takes the first measurement of each group. Otherwise it keeps the
         * highest level found, so a group with 72, 78 and 75 dB yields the 78 dB measurement.
         */
        private Vector<Measurement> selectMeasurements(double currentOffset) {
            Vector<Measurement> frls = new Vector<>();
            Set<String> keys = curveGroups.keySet();
            for (String k : keys) {
                Vector<Measurement> curvelist = curveGroups.get(k);
                double biggestLevelDb = -99999.0;
                Measurement biggestMeasurement = null;
                if (currentOffset == 0) {
                    biggestMeasurement = curvelist.get(0);
                } else {
                    // Per group, pick the measurement with the highest level at this frequency
                    for (Measurement m : curvelist) {
                        int index = m.findFrequencyIndex(activity, currentOffset, 6);
                        // prepareLevels runs before levelAt, so the level is read from data that
                        // has been prepared.
                        m.prepareLevels(activity, 6);
                        double absoluteDb = m.levelAt(index, 6);
                        if (absoluteDb > biggestLevelDb) {
                            biggestMeasurement = m;
                            biggestLevelDb = absoluteDb;
                        }
                    }
                }
                // Null is added when no level in the group exceeds -99999.
                frls.add(biggestMeasurement);
            }
            return frls;
        }

        /**
         * Does nothing when the shared table is null. The mode starts at bubbles and switches to
         * whichever option's label equals the stored value. The colour-scheme value is copied into
         * its setting and its spinner, without changing any other field.
         */
        private void restoreSettings() {
            Hashtable<String, String> settings = ApplicationHifiApps.sharedLogic.settings;
            if (settings != null) {
                z1ModeSetting.value = settings.get(z1ModeSetting.key);
                // The mode follows the stored label and falls back to bubbles if no option matches.
                z1Mode = 0;
                for (SpinnerItem<Object> item : modeOptions) {
                    if (item.label.equals(z1ModeSetting.value)) z1Mode = item.value;
                }
                FrequencyResponseHelper.selectSpinnerByLabel(z1ModeSpinner, z1ModeSetting.value); // view update
                colorSchemeSetting.value = ApplicationHifiApps.sharedLogic.settings.get(colorSchemeSetting.key);
                FrequencyResponseHelper.selectSpinnerByLabel(colorSchemeSpinner, colorSchemeSetting.value); // view update
            }
        }

        /**
         * Hides the settings overlay and saves settings under the close button's name. viz is not
         * read.
         */
        private void hideOverlay(View view, View viz) {
            View overlay1 = view.findViewById(R.id.linearLayoutOverlayZ1);
            overlay1.setVisibility(View.GONE);
            PlotSettings.saveSettings(activity, null, "buttonZ1OverlayClose");
        }

        /**
         * The button's current text holds the state. "All freq." is shown while the
         * all-frequencies bar is visible, so a click with that text shows the room-mode bar and
         * changes the text to "Room modes", and the reverse.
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
         * The image is captured before dismiss, while the plot is still shown. onDone runs after
         * imageBase64 is set, so a renderImage call made from onDone returns the image instead of
         * opening the fragment again.
         */
        private void onDoneClicked(View viz) {
            Logger.logAction(getActivity(), true, logTag, Logger.ActionType.last_UI_action, ".buttonDoneZ1.onClick");
            // Stores the currently displayed plot as Base64 image for the PDF report
            imageBase64 = plot.getAsImgBASE64(activity);
            dismiss();

            // Only call onDone if it's not null.
            if (onDone != null) {
                onDone.perform();
            }
        }

        /**
         * Writes into the shared settings table with the flag true, then reloads mode and colour
         * scheme from that table into the fields and spinners.
         */
        private void onResetClicked(View buttonZ1OverlayResetToDefault) {
            putSettings(ApplicationHifiApps.sharedLogic.settings, true);
            restoreSettings();
        }

        /**
         * Ends the initialisation phase. From now on the spinner handlers store settings and
         * redraw.
         */
        private void clearInitializing() {
            autoScale = false;
        }

        @Override
        public void onResume() {
            super.onResume();
            // This local shadows the activity field and is used only for error logging.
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

            // A non-null activity field is kept; otherwise the hosting activity is cast to
            // ResponseActivity.
            activity = (activity != null) ? activity : (ResponseActivity) getActivity();
            autoScale = true;
            curves = activity.getMeasurements();
            // Runs before dataMinDb, dataMaxDb, minNearLevel and maxNearLevel are read below.
            computeStatistics();

            // The option lists are fields, so they are cleared to avoid duplicate entries when the
            // view is created again.
            modeOptions.clear();

            // Option 0 uses the setting's default label, so a stored default value matches the
            // bubbles mode in restoreSettings.
            modeOptions.add(new SpinnerItem<>(z1ModeSetting.defaultValue, 0));
            modeOptions.add(new SpinnerItem<>("Heatmap", 1));

            z1ModeSpinner = (Spinner) view.findViewById(R.id.spinnerZ1viewmode);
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
            curveSeekBar = (SeekBar) view.findViewById(R.id.seekBarZ1_RoomModes);
            curveSeekBar.setVisibility(View.GONE);
            allFreqSeekBar = (SeekBar) view.findViewById(R.id.seekBarZ1_AllFreq);

            // Reacts to the all frequencies seek bar
            ModeSeekListener modeListener = new ModeSeekListener();
            // Drives allFreqSeekBar and writes the formatted value into textViewZ1fHz, the same
            // view as freqLabel. Changes are reported to modeListener.
            frequencyControl = new ValueSeekBar(getActivity(), view,
                    R.id.seekBarZ1_AllFreq, defaultFreq, 500, 100, -1.02, R.id.textViewZ1fHz,
                    0, 1000, "%.0f Hz", 0, modeListener);

            // Switches between the all frequencies and the room mode seek bar
            actionButton = view.findViewById(R.id.buttonZ1OverlaySeekbarZ1Mode);
            // Index 0 labels the all-frequencies state and index 1 the room-mode state. Both are
            // chosen by app language.
            String[] buttonZ1OverlayAllFreq = new String[]{AppUtils.pickStringByLanguage("All freq.", "Alle Freq."),
                                                            AppUtils.pickStringByLanguage("Room modes", "Raummoden")};
            actionButton.setText(buttonZ1OverlayAllFreq[0]);
            actionButton.setOnClickListener((viz) -> toggleOverlayMode(buttonZ1OverlayAllFreq, viz));

            // In the overlay, caption above the settings
            hintText = view.findViewById(R.id.textViewZ1OverlayLayout);
            hintText.setText(AppUtils.pickStringByLanguage("COLORS for Data ", "FARBEN f\u00fcr Daten ") +
                    String.format(Locale.ENGLISH, "%.0f ... %.0f dB", dataMinDb, dataMaxDb));

            colorRangeStartItems.clear();
            // Example: dataMinDb 45.3 and dataMaxDb 95.0 give a start of 46 and a step of (int)
            // max(1, 2.485) = 2. Options run 46, 48, ..., 78 while below max(46.3, 80.0). With
            // minNearLevel 60.5, both 60 and 62 lie within 2 of it, and the later one, 62, becomes
            // dbLow.
            int colorRangeLow = (int) dataMinDb + 1; // lowest selectable start of the color range in dB
            int colorRangeSteps = (int) Math.max(1.0, ((dataMaxDb - dataMinDb) / 20));  // step size in dB
            int dbLow = Integer.MIN_VALUE;
            for (int colorRangeLow2 = colorRangeLow; colorRangeLow2 < Math.max(
                    dataMinDb + 1.0, dataMaxDb - 15.0); colorRangeLow2 += colorRangeSteps) {
                String label = colorRangeLow2 + " dB";
                colorRangeStartItems.add(new SpinnerItem<>(label, colorRangeLow2));
                if (Math.abs(colorRangeLow2 - minNearLevel) < colorRangeSteps)
                    dbLow = colorRangeLow2;

            }
            colorRangeStartSpinner =
                    (Spinner) view.findViewById(R.id.spinnerZ1OverlayColorRangeStart);
            ArrayAdapter<SpinnerItem<Object>> startPointAdapter =
                    new ArrayAdapter<SpinnerItem<Object>>(activity,
                            android.R.layout.simple_spinner_item, colorRangeStartItems);
            colorRangeStartSpinner.setAdapter(startPointAdapter);
            startPointAdapter.setNotifyOnChange(true);

            // If no option lies within one step of minNearLevel, the lowest start is preselected.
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
            // Offers steps of 1 to 15 dB, so the item at index i holds i + 1 dB.
            for (int i = 1; i < 16; i++) {
                String label = " in " + i + " dB steps";
                colorOptions.add(new SpinnerItem<Object>(label, i));
            }
            colorRangeStepsSpinner =
                    (Spinner) view.findViewById(R.id.spinnerZ1OverlayColorRangeSteps);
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
                            // The step is recorded in the setting, while updateDbRange reads it
                            // again from the spinner itself.
                            colorStepsSetting.value = colorOptions.get(position).value;
                            updateDbRange();
                            updatePlot();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

            avgLabel = (TextView) view.findViewById(R.id.textViewZ1OverlayToDB);  // dB statement in overlay

            colorSchemeItems.clear();

            // Adds one item for each ColorScheme constant, in enum order, holding its label and
            // code.
            for (HeatmapFormatter.Palette.ColorScheme colorScheme : HeatmapFormatter.Palette.ColorScheme.values()) {
                colorSchemeItems.add(new SpinnerItem<Object>(colorScheme.label, colorScheme.code));
            }
            colorSchemeSpinner = (Spinner) view.findViewById(R.id.spinnerZ1OverlayColorScm);
            ArrayAdapter<SpinnerItem<Object>> adapterColorScheme =
                    new ArrayAdapter<SpinnerItem<Object>>(activity,
                            android.R.layout.simple_spinner_item, colorSchemeItems);
            colorSchemeSpinner.setAdapter(adapterColorScheme);
            colorSchemeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Same initialisation guard as the other handlers, written as a positive
                    // condition.
                    if (!autoScale) {
                        colorSchemeSetting.value = colorSchemeItems.get(position).label;
                        updatePlot();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            plot = (XYPlot) view.findViewById(R.id.XYPlotZ1);

            Button itemView = (Button) view.findViewById(R.id.buttonZ1OverlayExplain);
            setMeasurementsLink(itemView, activity, "ROOM");
            // Shows the settings overlay, which hideOverlay hides again.
            view.findViewById(R.id.buttonZ1Set).setOnClickListener((viz) -> {
                View overlay1 = view.findViewById(R.id.linearLayoutOverlayZ1);
                overlay1.setVisibility(View.VISIBLE);
            });
            // The initial grouping covers all measurements. The measurement spinner below can
            // replace it with a grouping of a selected subset, and selectMeasurements and
            // plotBubbles iterate whichever grouping is current.
            curveGroups = Room.groupByMicConfig(activity, curves); // group by Mic positions
            SeriesGrouper grouper = new SeriesGrouper(curves);

            Spinner spinner = (Spinner) view.findViewById(R.id.spinnerZ1Measurement);
            ArrayAdapter<SpinnerItem<Object>> measurementPlaceAdapter =
                    new ArrayAdapter<SpinnerItem<Object>>(activity,
                            android.R.layout.simple_spinner_item, grouper.groups);
            // The measurement spinner is hidden when there is at most one group to choose from.
            spinner.setVisibility(grouper.groups.size() <= 1 ? View.GONE : View.VISIBLE);
            // With fewer than five measurements, an alert explains what the map shows and what it
            // is for.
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
                    Vector<Measurement> selectedCurves = (Vector<Measurement>)
                            grouper.groups.get(position).data;
                    curveGroups = Room.groupByMicConfig(activity, selectedCurves);
                    updatePlot();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Done stores the image and closes the dialog. Reset reloads the stored settings into
            // the controls.
            view.findViewById(R.id.buttonDoneZ1).setOnClickListener((viz) -> onDoneClicked(viz));
            view.findViewById(R.id.buttonZ1OverlayResetToDefault).setOnClickListener((viz) -> onResetClicked(viz));
            return view;
        }
    }

}
