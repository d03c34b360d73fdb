/*
 * Plays sine tones at the room-mode frequencies, shows a smoothed microphone level and then writes
 * advice on how far to move the speakers. Before onCreateView runs, newInstance must set the host
 * activity, because the view setup reads its measurements and roomModeSeries. startRoomMode sets
 * up the host's shared sweepSignal and starts WaveformPlayer. startSweepStep moves the tone to the
 * next checked entry of the adapter's playingStates, and updateLevel feeds the level meter. The
 * first done button stops the sweep and builds the report with updateReport. onPause restores the
 * saved mic mode, stops the sweep, tells the host and saves the user's note into roomModeSeries.
 */
package com.calvirio.hifiapps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.DialogFragment;

import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.audio.WaveformPlayer;
import com.calvirio.hifiapps.audio.SignalGenerator;
import com.calvirio.hifiapps.audio.GeneratorSettings;
import com.calvirio.hifiapps.guihelper.RoomModeListAdapter;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;

import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Dialog for room modes measurement.
 * It contains a ListView of room modes and
 * uses a ViewSwitcher to show the result.
 */
public class RoomModesFragment extends DialogFragment {
    private static final String TAG = RoomModesFragment.class.getSimpleName();
    /**
     * Set only by newInstance; the no-argument constructor leaves it null, and almost every method
     * dereferences it.
     */
    GuidedMeasurementActivity activity;
    private ListView roomModesList;
    private RoomModeListAdapter adapter;
    // callback to the hosting activity when the measurement is done
    public interface RoomModesCallback {
        void onMeasurementDone();
    }
    private TextView resultText;
    private TextView dbText;
    private EditText impressionEdit;
    /**
     * Exponential average of the levels passed to updateLevel; startRoomMode resets it to 0.
     */
    double smoothedLevel;
    /**
     * NaN means no reading since the last start or reset, so the next level sets both minLevel and
     * maxLevel.
     */
    private double minLevel = Double.NaN;
    private double maxLevel = Double.NaN;
    Button resetButton;
    private String report = "";
    /**
     * Set once in onCreateView; when true, updateReport writes only the low-bass text and skips
     * the mode analysis.
     */
    boolean hasLowBass;

    /**
     * Use this factory instead of the constructor so that the host activity reference is set
     * before the view is created.
     */
    public static RoomModesFragment newInstance(GuidedMeasurementActivity mainActivity) {
        RoomModesFragment ret = new RoomModesFragment();
        ret.activity = mainActivity;
        return ret;
    }

    /**
     * -12345 marks that no mic mode has been saved. startRoomMode stores one only when micRecorder
     * exists. finishSweep and onPause restore it without clearing it, so repeated calls restore the
     * same value.
     */
    private int previousMode = -12345;

    // index of the mode currently played
    private int currentIndex = -1;

    // start sweep: next mode in same cycle
    public void startSweepStep(String tag, Vector<GeneratorSettings> data) {
        // Searches cyclically from the entry after currentIndex for the next nonzero play state
        // and makes that mode the one being played.
        try {
            // no play state > 0 - stop
            int sumPlayStates = 0;
            // Walks the array twice so the search wraps around. Example: with four states
            // {1,0,0,0} and currentIndex 2, pos 3 finds 0, then pos 4 maps to index 0, which is
            // nonzero and greater than 2, so currentIndex becomes 0. A single checked entry is
            // found again at pos currentIndex plus length.
            for (int pos = 0; pos < adapter.playingStates.length * 2; pos++) {
                int posNorm = pos % adapter.playingStates.length;
                sumPlayStates += adapter.playingStates[posNorm];
                // play state > 0 - set
                if (pos > currentIndex && adapter.playingStates[posNorm] != 0) {
                    // found start
                    currentIndex = posNorm;
                    // Leaving the loop early means sumPlayStates covers only the entries visited
                    // so far, but that includes the nonzero entry just found.
                    break;
                }
            }
            // nothing selected?
            if (sumPlayStates == 0) {
                // In this class every stop path sets loudness to LOUDNESS_OFF, and every start path
                // sets it to LOUDNESS_BOTH.
                activity.sweepSignal.loudness = GeneratorSettings.LOUDNESS_OFF;
                // for next cycle
                currentIndex = -1;
                // currentIndex is -1 again, so the next call starts the search at index 0.
                return;
            }
            // Positions in playingStates are used directly as indices into roomModes, so the
            // adapter rows must follow the same order as that list.
            double frequency = activity.roomModeSeries.roomModes.get(currentIndex).frequency;
            // Each selected mode plays as a one-second tone at its frequency, at LOUDNESS_BOTH.
            activity.sweepSignal.durationMs = 1000;
            activity.sweepSignal.frequency = frequency;
            activity.sweepSignal.loudness=GeneratorSettings.LOUDNESS_BOTH;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } catch (Exception ex) {
            Logger.logError(activity, TAG, "34765 ", ex);
        }
    }

    // stop the sweep; with check only if no mode is selected anymore
    public void finishSweep(boolean recursionTest) {
        // With recursionTest set, the sweep stops only when no entry is still checked; with false
        // it stops unconditionally.
        if (recursionTest) {
            for (int pos = 0; pos < adapter.playingStates.length; pos++) {
                // if still some checked - continue
                if (adapter.playingStates[pos] != 0)
                    return;
            }
        }
        // Silencing the tone, marking the signal finished and flagging the player's waveform as
        // finished together end playback.
        activity.sweepSignal.loudness = GeneratorSettings.LOUDNESS_OFF;
        // Kill player
        activity.sweepSignal.finished = true;
        // Force stop
        WaveformPlayer.getInstance().mix1WaveformFinished = true;
        // Puts back the mic mode saved by startRoomMode. The value is not cleared, so a later call
        // restores it again.
        if (previousMode != -12345)
            activity.micRecorder.mode = previousMode;
        return;
    }

    // redraw list
    public void refreshList() {
        try {
            // Redraws the rows from the adapter's current data, such as changed play states or
            // ratings.
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            Logger.logError(getActivity(), TAG, "0000 ", ex);
        }
    }

    // Update level display from sweep data
    public void updateLevel(double level, double noise, double noiseMin, double noiseMax) {
        // Smooths the level for display but tracks min and max from the raw, unsmoothed values.
        try {
            // simple lowpass for level
            final double alpha = 0.1;
            // Exponential smoothing with alpha 0.1. Example: from 0, a steady level of -20 gives
            // -2, then -3.8, and so on toward -20.
            smoothedLevel = smoothedLevel * (1 - alpha) + alpha * level;
            // min/max?
            if (Double.isNaN(minLevel) || level < minLevel)
                minLevel = level;
            if (Double.isNaN(maxLevel) || level > maxLevel)
                maxLevel = level;
            // Use progress bar as level meter
            vuMeter.setMax(60);
            vuMeter.setProgress((int) smoothedLevel + 60);

            String rangeText = "";
            // Right after a reset both values are NaN until the next reading, and the first
            // reading sets both, so the range then shows 0.
            if (!Double.isNaN(minLevel) && !Double.isNaN(maxLevel)) {
                rangeText = String.format(Locale.ENGLISH, " Range: %.0f (%.0f..%.0f)",
                        maxLevel-minLevel, minLevel, maxLevel);
            }
            dbText.setText(String.format(Locale.ENGLISH, "dB: %.0f", smoothedLevel)+rangeText);
            // The host's please-wait text is hidden once level readings arrive; the final done
            // button makes it visible again.
            if (activity != null) {
                View pleaseWait = activity.findViewById(R.id.textViewFragmentGMLTRoomModesPleasWait);
                pleaseWait.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            Logger.logError(activity, TAG, "40675 ", ex);
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Style 2 is DialogFragment.STYLE_NO_FRAME; theme 0 lets the framework choose the theme.
        setStyle(2, 0);
    }

    ProgressBar vuMeter;

    /**
     * Fills resultText with a short verdict and report with the detail text that the details
     * button shows.
     */
    private void updateReport() {
        try {
            // all measured channels
            final char[] mChannels = {'L', 'R', '1', '2', '3', '4'};
            if (hasLowBass) {
                resultText.setText(AppUtils.pickStringByLanguage(
                        "The bass level is so low that no reliable measurement of room effects is possible.",
                        "Der Basslevel ist so niedrig, dass keine sichere Messung der Raumeffekte möglich ist."));
                report = AppUtils.pickStringByLanguage(
                        "The measured volume in the range up to 180 Hz is more than 30 dB below the maximum level.",
                        "Die gemessene Lautstärke im Bereich bis  180 Hz liegt mehr als  30 dB unterhalb des Maximalpegels.");
            } else {
                double maxDistanceAll = 0;
                for (char mChannel : mChannels) {
                    double distance = Room.maxDistance(true, mChannel, activity, activity.getAllMeasurements());
                    maxDistanceAll = Math.max(maxDistanceAll, distance);
                }
                // The report shows the displacement divided by 10 and labels it cm.
                String maxDistanceText = String.format(Locale.ENGLISH, "%.0f", (maxDistanceAll / 10));
                // The sentinels 999999 (for the low values) and 0 (for the high values) mean that
                // no frequency of that class has been found.
                double lowNOKFreq = 999999;
                double highNOKFreq = 0;
                double lowBadFreq = 999999;
                double highBadFreq = 0;
                // there are modes to look at
                for (RoomModeSeries.RoomMode mode : activity.roomModeSeries.roomModes) {
                    Iterator<String> evaluationKeys = mode.evaluations.keySet().iterator();
                    // Only call freq. not good if *no* rating given
                    if (mode.evaluations.size() == 0) {
                        lowBadFreq = Math.min(mode.frequency, lowBadFreq);
                        highBadFreq = Math.max(mode.frequency, highBadFreq);
                    }
                    while (evaluationKeys.hasNext()) {
                        String evaluationKey = evaluationKeys.next();
                        String rating = mode.evaluations.get(evaluationKey);
                        // Any rating other than OK counts as bad, and an NOK rating also widens
                        // the NOK range.
                        if (!RoomModeSeries.OK_TEXT.equals(rating)) {
                            lowBadFreq = Math.min(mode.frequency, lowBadFreq);
                            highBadFreq = Math.max(mode.frequency, highBadFreq);
                            if (RoomModeSeries.NOK_TEXT.equals(rating)) {
                                lowNOKFreq = Math.min(mode.frequency, lowNOKFreq);
                                highNOKFreq = Math.max(mode.frequency, highNOKFreq);
                            }
                        }
                    }
                }
                String recommend = AppUtils.pickStringByLanguage(
                        "Recommendation: Move speakers ", "Empfehlung: Lautsprecher verschieben um ");
                // NOK.. used
                double minDistance = 0;
                // Advises moving the speakers between 1/8 wavelength of the highest NOK frequency
                // and 1/4 wavelength of the lowest, in cm. Example with 343 m/s: a high of 100 Hz
                // gives 34300/800, about 43, and a low of 50 Hz gives 34300/200, about 172, so the
                // text reads "43 ... 172 cm".
                if (lowNOKFreq != 999999 && highNOKFreq > 0) {

                    recommend += String.format(Locale.ENGLISH, "%.0f",
                            100 * SetupPreferenceActivity.speedOfSound / (highNOKFreq * 8)) + " ... "
                            + String.format(Locale.ENGLISH, "%.0f cm ",
                            100 * SetupPreferenceActivity.speedOfSound / (lowNOKFreq * 4));
                    // The factor 1000 instead of 100 gives ten times the cm value, matching the
                    // units of maxDistanceAll, which the report divides by 10 to get cm. With the
                    // example above this is 428.75.
                    minDistance = 1000 * SetupPreferenceActivity.speedOfSound / (highNOKFreq * 8);
                } else if (highBadFreq == 0) // no freq. calculated - avoid div-by-zero
                    minDistance = 0;
                else { // not NOK, not ok/:) - but USE BAD
                    recommend += String.format(Locale.ENGLISH, "%.0f",
                            100 * SetupPreferenceActivity.speedOfSound / (highBadFreq * 8)) + " ... "
                            + String.format(Locale.ENGLISH, "%.0f cm ",
                            100 * SetupPreferenceActivity.speedOfSound / (lowBadFreq * 4));
                    // In this branch minDistance is 1/8 wavelength of the highest bad frequency,
                    // as the NOK branch uses the highest NOK frequency.
                    minDistance = 1000 * SetupPreferenceActivity.speedOfSound / (highBadFreq * 8);
                }
                recommend += AppUtils.pickStringByLanguage(
                        "and perform further measurement",
                        "und weitere Messung durchführen.");


                // 30 - 180 = 150
                double ripple = RoomModeSeries.ResponseAnalysis.computeRipple(activity.getAllMeasurements(),
                        30, 180, activity);
                // The ripple target printed in the report comes from the start of this range
                // string, with 5 as the fallback.
                int maxRipple = AppUtils.parseRangeStart("5...20", 5);

                report = AppUtils.pickStringByLanguage(
                        "The aim of the proposal is to reduce room resonances. Data used:\n\n",
                        "Ziel der Empfehlung ist die Verringerung der Raumresonanzen. Verwendete Daten:\n\n");
                report += AppUtils.pickStringByLanguage(
                        "Considered Range: 30 - 180 Hz\n",
                        "Untersuchter Bereich: 30 - 180 Hz\n");
                report += AppUtils.pickStringByLanguage(
                        "Ripple: " + String.format(Locale.ENGLISH, "%.0f", ripple) + " dB (Optimum < " + maxRipple + " dB)\n",
                        "Welligkeit: " + String.format(Locale.ENGLISH, "%.0f", ripple) + " dB (Optimum: < " + maxRipple + " dB)\n");
                report += AppUtils.pickStringByLanguage(
                        "Previous displacement: " + maxDistanceText + " cm\n",
                        "Bisherige Verschiebung: " + maxDistanceText + " cm\n");
                report += AppUtils.pickStringByLanguage(
                        "# measurements (right+left=2): " + activity.getAllMeasurements().size() + " \n",
                        "# Messungen (Rechts+Links=2): " + activity.getAllMeasurements().size() + " \n");
                String waveLength;
                // A single frequency gives one wavelength; otherwise the range runs from the
                // highest frequency (shortest wave) to the lowest. Example: 343/100 gives "3.43
                // m".
                if (lowNOKFreq != 999999 && highNOKFreq != 0) {
                    if (lowNOKFreq == highNOKFreq)
                        waveLength = String.format(Locale.ENGLISH, "%.2f m",
                                (SetupPreferenceActivity.speedOfSound / lowNOKFreq));
                    else
                        waveLength = String.format(Locale.ENGLISH, "%.2f ... %.2f m",
                                (SetupPreferenceActivity.speedOfSound / highNOKFreq),
                                (SetupPreferenceActivity.speedOfSound / lowNOKFreq));
                } else
                    waveLength = AppUtils.pickStringByLanguage("NONE", "KEINE");
                report += AppUtils.pickStringByLanguage(
                        "Wavelengths with rating \":(\" : " + waveLength + "\n",
                        "Wellenlängen mit Bewertung \":(\" : " + waveLength + "\n"
                );
                if (lowBadFreq != 999999 && highBadFreq != 0) {
                    if (lowBadFreq == highBadFreq)
                        waveLength = String.format(Locale.ENGLISH, "%.2f m",
                                (SetupPreferenceActivity.speedOfSound / lowBadFreq));
                    else
                        waveLength = String.format(Locale.ENGLISH, "%.2f ... %.2f m",
                                (SetupPreferenceActivity.speedOfSound / highBadFreq),
                                (SetupPreferenceActivity.speedOfSound / lowBadFreq));
                } else
                    waveLength = AppUtils.pickStringByLanguage("NONE", "KEINE");
                report = report + AppUtils.pickStringByLanguage(
                        "Wavelengths without rating \":)\" : " + waveLength + "\n",
                        "Wellenlängen außer Bewertung \":)\" : " + waveLength + "\n"
                );
                report = report + AppUtils.pickStringByLanguage(
                        "The speakers should be shifted 1/8 ... 1/4 of this wavelength. The direction is not known, but often the distance to the next wall plays a role.\n",
                        "Die Lautsprecher sollten 1/8 ... 1/4 dieser Wellenlänge verschoben werden. Die Richtung ist nicht bekannt, aber oft spielt die Entfernung zur nächsten Wand eine Rolle.\n"
                );
                String finished = AppUtils.pickStringByLanguage(
                        "No reason for further measurements found.",
                        "Kein Grund für weitere Messungen gefunden.");

                // Every branch but the last shows the advice text. The last is reached with more
                // than two measurements, when the NOK test fails and the previous displacement
                // already reaches minDistance; it then adds the "already done" note and shows the
                // finished text.
                if (activity.getAllMeasurements().size() <= 2) {
                    resultText.setText(recommend);
                } else if (lowNOKFreq != 999999 && maxDistanceAll < lowNOKFreq) {
                    if (ripple < maxRipple)
                        resultText.setText(recommend);
                    else if (highBadFreq != 0)
                        resultText.setText(recommend);
                    else
                        resultText.setText(recommend);
                } else if (maxDistanceAll < minDistance) {
                    resultText.setText(recommend);
                } else {
                    report = report + AppUtils.pickStringByLanguage(
                            " As this has already been done, no further measurements are recommended.\n",
                            " Da dies bereits durchgeführt wurde, werden keine weiteren Messungen empfohlen.\n");
                    resultText.setText(finished);
                }
            }
        } catch (Exception ex) {
            Logger.logError(activity, TAG, "43067 ", ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The mic mode is restored and the sweep stopped before the callback, and the note is
        // saved after it. An exception in an earlier step skips the save, while super.onPause still
        // runs outside the try.
        try {
            // inform parent activity that this can be closed
            RoomModesCallback tmpCallback = (RoomModesCallback) getActivity();
			// The step length that startSweepStep uses is set back before the sweep is stopped.
			activity.sweepSignal.durationMs = 1000;
			if (previousMode != -12345)
				activity.micRecorder.mode = previousMode;
            finishSweep(false);
            // The host activity must implement RoomModesCallback; otherwise the cast above throws,
            // and the note is neither stored nor saved.
            tmpCallback.onMeasurementDone();
            // snapshot final result to room.impression
			activity.roomModeSeries.roomPropertyUserNote = AppUtils.orEmpty(impressionEdit.getText().toString());
			// The user's note is stored and saved together with the full measurement set each time
			// the dialog pauses.
			activity.roomModeSeries.save(activity, activity.getAllMeasurements());
        } catch (Exception ex) {
            Logger.logError(activity, TAG, "43895 ", ex);
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout
        final View dlg = inflater.inflate(R.layout.fragment_guided_measurement_lt_rm_dialog, container, false);

        roomModesList = dlg.findViewById(R.id.listGMLTRoomModesDlg);
        // Create the adapter
        adapter = new RoomModeListAdapter(getActivity());
        // Assign the adapter to ListView
        roomModesList.setAdapter(adapter);
        resultText = dlg.findViewById(R.id.textViewFragmentGMLTRoomModesResult);
        dbText = dlg.findViewById(R.id.textViewFragmentGMLTRoomModesDB);
        impressionEdit = dlg.findViewById(R.id.editTextFragmentGMLTRoomModesDlgImpression);
		// Only a non-empty saved note fills the field, so the layout's default text stays
		// otherwise.
		if (activity.roomModeSeries.roomPropertyUserNote != null &&
				activity.roomModeSeries.roomPropertyUserNote.length()>0)
			impressionEdit.setText(activity.roomModeSeries.roomPropertyUserNote);

        vuMeter = dlg.findViewById(R.id.progressBarGMLTRoomModesDlgVU);
        // Button handling - close
        Button doneButton = dlg.findViewById(R.id.buttonFragmentGMLTRoomModesDlgDONE2);
        // Shows the host's please-wait text and closes the dialog; the closing runs onPause, which
        // saves the note and room modes.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View pleaseWait = activity.findViewById(R.id.textViewFragmentGMLTRoomModesPleasWait);
                pleaseWait.setVisibility(View.VISIBLE);
                dismiss();
            }
        });
        // and also switch to end view on first done
        Button doneButton1 = dlg.findViewById(R.id.buttonFragmentGMLTRoomModesDlgDONE1);
        // Stops the sweep whatever is still checked, builds the report and switches the
        // ViewSwitcher to the result page at index 1.
        doneButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishSweep(false);
                updateReport();
                ((ViewSwitcher) dlg.findViewById(R.id.viewSwitcherGMLTRoomModesDlg)).setDisplayedChild(1);
            }
        });
        // reset of the level range
        resetButton = dlg.findViewById(R.id.buttonFragmentGMLTRoomModesDlgResetDB);
        // Enabled only by startRoomMode, so the range cannot be reset before any tone has been
        // started.
        resetButton.setEnabled(false);
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With both limits NaN, the next updateLevel starts a new range from its reading.
                dbText.setText("");
                minLevel = Double.NaN;
                maxLevel = Double.NaN;
            }
        });
        // show the report
        Button detailsButton = dlg.findViewById(R.id.buttonFragmentGMLTRoomModesDlgDetails);
        detailsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // report is empty until updateReport has run, so the alert is empty before that.
                AppUtils.showAlert(activity,
                        AppUtils.pickStringByLanguage("Details", "Details"),
                        report);
            }
        });
        // When the bass up to 180 Hz is too low, the dialog goes straight to the result page and
        // the mode list is never used.
        hasLowBass = RoomModeSeries.ResponseAnalysis.isBassLow(activity.getAllMeasurements(), 180, activity);
        if (hasLowBass) {
            updateReport();
            ((ViewSwitcher) dlg.findViewById(R.id.viewSwitcherGMLTRoomModesDlg)).setDisplayedChild(1);
        }

        return dlg;
    }

    public void onReadings(Vector<GeneratorSettings> data) {
    }

    /**
     * Starts recording, switches the recorder to mode 6 while saving its old mode for finishSweep
     * and onPause, resets the meter and starts the sine tone.
     */
    public void startRoomMode() {
        resetButton.setEnabled(true);
		activity.startRecording(6, true);
		// The old mode is saved only when a recorder exists; otherwise previousMode keeps its
		// marker and nothing is restored later.
		if (activity.micRecorder != null) {
			previousMode = activity.micRecorder.mode;
			activity.micRecorder.mode = 6;
		}
        smoothedLevel = 0;
        minLevel = Double.NaN;
        maxLevel = Double.NaN;
        // Sine tone for the room modes
        activity.sweepSignal.zeroCrossMode = SignalGenerator.ZeroCrossMode.NULLDURCHGANG;
        activity.sweepSignal.name = "WGS_TAG_ROOMMODE";
        activity.sweepSignal.waveform = SignalGenerator.WaveformType.SINUS;
        activity.sweepSignal.durationMs = 250;
        activity.sweepSignal.frequency = 250;
        // Clears the finished flag left by an earlier finishSweep so that the signal can play
        // again.
        activity.sweepSignal.finished = false;
        activity.sweepSignal.loudness=GeneratorSettings.LOUDNESS_BOTH;
        WaveformPlayer.getInstance().newAnalyzeWaveform = true;
        // An already running player is reused; the new signal settings and the newAnalyzeWaveform
        // flag are set on it beforehand.
        if (!WaveformPlayer.getInstance().isPlaying)
            WaveformPlayer.getInstance().startPlaying(
                    activity,
                    null, false, "playRM", WaveformPlayer.RestartMode.DEEP_CLEAN);
    }
}
