/*
 * Holds the parameters of one generator tone and stores some of them as name/value pairs in the
 * "functiongenerator" XML store. loadSettings overwrites only the waveform, frequency, polarity
 * and burst fields it finds. saveSettings writes those fields along with fixed entries.
 * SignalGenerator keeps a reference to each instance and reads its fields while rendering.
 */
package com.calvirio.hifiapps.audio;

import android.app.Activity;

import com.calvirio.hifiapps.analysis.Signal;
import com.calvirio.hifiapps.audio_spa.AudioSpa;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.NameValue;

import java.util.Vector;

public class GeneratorSettings {
    private static final String TAG = GeneratorSettings.class.getSimpleName();
    public SignalGenerator.WaveformType waveform = SignalGenerator.WaveformType.SINUS;
    /**
     * With this mode and a positive durationMs the tone is finite. Any other mode, or a durationMs
     * of 0, plays with no end.
     */
    public SignalGenerator.DurationMode durationMode = SignalGenerator.DurationMode.USE_DURATION_MS_WHERE_0_MEANS_NEVER;
    /**
     * XML entry names used by both loadSettings and saveSettings. Renaming one strands values
     * already stored under the old name.
     */
    public static String KEY_WAVEFORM = "waveform";
    public static String KEY_FREQUENCY = "frequency";
    public static String KEY_POLARITY_LEFT = "polarity180_l";
    public static String KEY_POLARITY_RIGHT = "polarity180_r";
    public static String KEY_BURST_DUTY_MS = "burst_duty_ms";
    public static String KEY_BURST_SILENCE_MS = "burst_silence_ms";
    public static String SETTINGS_FILE = "current_settings.xml";
    public static String BURST_LABEL = "1 kHz bursts";
    public String name;
    public double frequency = 1000;
    public double phase = 0;
    /**
     * Copied from LOUDNESS_BOTH when the object is created, so later changes to the static
     * value don't reach existing instances.
     */
    public double loudness = LOUDNESS_BOTH;
    public static int LOUDNESS_OFF = -1;
    /**
     * Never assigned in the shown code, so it holds Java's default of 0.
     */
    public static int LOUDNESS_BOTH;
    public static int LOUDNESS_LEFT = 1;
    public static int LOUDNESS_RIGHT = 2;
    public double delayMs = 0;
    public double startDelayMs = 0;
    public double durationMs = 0;
    public double burstDutyMs = 0;
    public double burstSilenceMs = 0;
    public double balance = 0;
    public double volume = 0.5;
    public double gain = 1;
    /**
     * NaN selects plain sine generation. Any other value turns on the shaped, triggered sine path
     * for continuous output.
     */
    public double phaseOffset = Double.NaN;
    public boolean polarityRight = false;
    public boolean polarityLeft = false;
    public boolean enabled = false;
    /**
     * Read after each finite run. When the host returns settings with this flag set, the wave
     * reports that it has ended.
     */
    public boolean finished = false;
    public SignalGenerator.ZeroCrossMode zeroCrossMode = SignalGenerator.ZeroCrossMode.NONE;
    public AudioSpa.Filters filters;

    public void loadSettings(String contextKey, Activity activity) {
        try {
            Vector<NameValue> sources = new Vector<NameValue>();
            Logger.readXml(activity, "functiongenerator", contextKey, sources, false);
            for (NameValue nv : sources) {
                if (nv.name.equals(KEY_WAVEFORM)) {
                    // valueOf throws on text that names no constant. Control then jumps to the
                    // catch, and later entries are left unread.
                    waveform = SignalGenerator.WaveformType.valueOf(nv.value);
                } else if (nv.name.equals(KEY_FREQUENCY)) {
                    frequency = AppUtils.parseDoubleLenient(nv.value, 1001);
                } else if (nv.name.equals(KEY_POLARITY_LEFT)) {
                    // Only the exact text "true" sets the flag; any other value clears it.
                    polarityLeft = nv.value.equals("true");
                } else if (nv.name.equals(KEY_POLARITY_RIGHT)) {
                    polarityRight = nv.value.equals("true");
                } else if (nv.name.equals(KEY_BURST_DUTY_MS)) {
                    burstDutyMs = AppUtils.parseDoubleLenient(nv.value, 555);
                } else if (nv.name.equals(KEY_BURST_SILENCE_MS)) {
                    burstSilenceMs = AppUtils.parseDoubleLenient(nv.value, 444);
                }
            }
        } catch (Exception ex) {
            // Errors are only logged. Fields read before the failure keep their new values.
            Logger.logError(activity, TAG, "49z16 ", ex);
        }
    }

    /**
     * The second argument becomes both the burst silence and the right-left delay. The host must
     * also be an Activity, because it is cast to one.
     */
    public void saveSettings(String fileName, PlaybackHost playbackHost, double delayMs2, double burstDutyMs2) {
        this.burstDutyMs = burstDutyMs2;
        this.burstSilenceMs = delayMs2;
        Vector values = new Vector<NameValue>();
        values.add(new NameValue(KEY_FREQUENCY, "" + frequency));
        values.add(new NameValue(KEY_WAVEFORM, "" + waveform.name()));
        values.add(new NameValue(KEY_BURST_DUTY_MS, "" + burstDutyMs2));
        values.add(new NameValue(KEY_BURST_SILENCE_MS, "" + delayMs2));
        // These entries are always written as constants, not taken from fields.
        values.add(new NameValue("balance", "0"));
        values.add(new NameValue("delay_rl", "" + delayMs2));
        values.add(new NameValue("delaystart", "0"));
        values.add(new NameValue("duration", "0"));
        values.add(new NameValue(KEY_POLARITY_LEFT, polarityLeft ? "true" : "false"));
        values.add(new NameValue(KEY_POLARITY_RIGHT, polarityRight ? "true" : "false"));
        Logger.writeXml((Activity) playbackHost, "functiongenerator", fileName, "frequency_generator_settings", values);
    }

    /**
     * Polarity, volume, duration and the other fields are left unchanged.
     */
    public void resetDefaults() {
        burstDutyMs = 100;
        burstSilenceMs = 500;
        frequency = 1000;
        waveform = SignalGenerator.WaveformType.SINUS;
    }

    public String describe() {
        // No space separates the label from the number. Defaults give "Sinus1000.0 Hz", and with
        // duty 100 and silence 500 the result is "Sinus1000.0 Hz bursts".
        String ret = "" + waveform.toString() + frequency + " Hz";
        if ((burstDutyMs + burstSilenceMs) > 0) {
            ret += " bursts";
        }
        return ret;
    }

    public static class ChannelFilters {
        public Signal left;
        public Signal center;
        public Signal right;
    }
}
