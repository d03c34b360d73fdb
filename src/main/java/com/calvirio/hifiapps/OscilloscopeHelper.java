package com.calvirio.hifiapps;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.ToggleButton;

import com.calvirio.hifiapps.audio.AudioBuffer;
import com.calvirio.hifiapps.audio.AudioRecorder;
import com.calvirio.hifiapps.audio_spa.AnalyzeView;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.sp_setup.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The oscilloscope's recording side. While the screen is resumed a recorder thread stores the
 * microphone's samples in AudioRecorder's buffer, which the "rec L" trace shows, and reports the
 * input level through updateRange. Stopping the trace with the run/stop toggle also pauses the
 * recording, so the stopped trace stays in the buffer. A tap on the screen holds the recording a
 * tenth of a second later, so the tap's own sound is on the trace; the next tap goes on. The
 * popup menu shows the last level and switches its A-weighting and the recording.
 */
class OscilloscopeHelper {
    /** Recorder mode bits: store the samples (1), compute the spectrum (2), report the level (4). */
    private static final int RECORDER_MODE = 1 | 2 | 4;
    private final OscilloscopeActivity activity;
    private final Resources resources;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioRecorder.RecorderThread<OscilloscopeActivity> recorder;
    private ListPopupWindow popup;
    private ArrayAdapter<String> popupItems;
    private boolean paused = false;

    /** This screen shows no spectrum, so the recorder draws none. */
    AnalyzeView analyzeView = null;
    /** The recorder's last report: peak level (dB), its frequency (Hz), rms and spectrum rms (dB). */
    double rangeMin, rangeMax, rangeX, rangeY;
    /** A-weighting of the level; the recorder takes it when it starts. */
    boolean enabled = false;
    /** Top of the level axis, in dB of full scale. */
    double level = 0;
    /** A hold waits until the recording has reached seekPosition (in samples). */
    boolean seekPending = false;
    int seekPosition;

    OscilloscopeHelper(OscilloscopeActivity activity, Resources resources) {
        this.activity = activity;
        this.resources = resources;
        activity.findViewById(R.id.toggleBtnOscRunStop).setOnClickListener(activity);
    }

    void resume() {
        recorder = AudioRecorder.getInstance().new RecorderThread<>(activity, paused, RECORDER_MODE);
        recorder.start();
    }

    void pause() {
        handler.removeCallbacks(activity.stopTask);
        seekPending = false;
        if (popup != null) {
            popup.dismiss();
        }
        stopRecorder();
    }

    private void stopRecorder() {
        if (recorder != null) {
            recorder.stopRecording();
            try {
                recorder.join(1000);
            } catch (InterruptedException ignore) {
            }
            recorder = null;
        }
    }

    private void setPaused(boolean pause) {
        paused = pause;
        seekPending = false;
        if (recorder != null) {
            recorder.setPaused(pause);
        }
    }

    /** The run/stop toggle, already switched by the click. */
    void handleClick(View v) {
        if (v.getId() == R.id.toggleBtnOscRunStop) {
            setPaused(!((ToggleButton) v).isChecked());
        }
    }

    /** Rewrites the rows of the open popup menu. */
    void refresh() {
        if (popup != null && popup.isShowing()) {
            popupItems.clear();
            popupItems.addAll(menuItems());
        }
    }

    private String[] menuItems() {
        return new String[] {
                String.format(Locale.ENGLISH, "%.1f dB @ %.0f Hz, rms %.1f dB", rangeMin, rangeMax, rangeX),
                AppUtils.pickStringByLanguage("A-weighting: ", "A-Bewertung: ") + (enabled ? "on" : "off"),
                resources.getString(paused ? R.string.stopped : R.string.running)};
    }

    void showPopupMenu(View anchor) {
        popupItems = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList(menuItems())));
        popup = new ListPopupWindow(activity);
        popup.setAdapter(popupItems);
        popup.setAnchorView(anchor);
        popup.setContentWidth(resources.getDisplayMetrics().widthPixels * 2 / 3);
        popup.setModal(true);
        popup.setOnItemClickListener(activity);
        popup.show();
    }

    /** Row 1 switches the A-weighting (the recorder is restarted to take it), row 2 the recording. */
    void handleItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (position == 1) {
            enabled = !enabled;
            stopRecorder();
            resume();
        } else if (position == 2) {
            setPaused(!paused);
        }
        refresh();
    }

    void handleTouch(MotionEvent m) {
        AudioBuffer buffer = AudioRecorder.getInstance().audioBuffer;
        if (m.getActionMasked() != MotionEvent.ACTION_DOWN || recorder == null || buffer == null) {
            return;
        }
        if (paused) {
            setPaused(false);
        } else {
            seekPending = true;
            seekPosition = (int) buffer.totalSamples + activity.getSampleRate() / 10;
            handler.postDelayed(activity.stopTask, 100);
        }
    }

    /**
     * Holds the recording once it has reached pos, else looks again 100 ms later. The recorder's
     * -1, sent after each spectrum, asks for nothing.
     */
    void seekTo(int pos) {
        AudioBuffer buffer = AudioRecorder.getInstance().audioBuffer;
        if (pos < 0 || recorder == null || buffer == null) {
            return;
        }
        if (buffer.totalSamples < pos) {
            handler.postDelayed(activity.stopTask, 100);
        } else {
            setPaused(true);
        }
    }

    void saveState(Activity act, Bundle outState) {
        outState.putBoolean("oscWeighting", enabled);
        outState.putBoolean("oscPaused", paused);
    }

    void restoreState(Bundle savedInstanceState) {
        enabled = savedInstanceState.getBoolean("oscWeighting", enabled);
        setPaused(savedInstanceState.getBoolean("oscPaused", paused));
    }
}
