package com.calvirio.hifiapps;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import java.util.Vector;

/**
 * The device's sample rates, as the settings screen offers them. Only these two queries are part
 * of this app; it has no console screen.
 */
public class ConsoleActivity {
    private static final int[] CANDIDATE_RATES = {8000, 11025, 16000, 22050, 32000, 44100, 48000, 88200, 96000};

    /** The rates at which the device records 16-bit mono. */
    public static String[] getSampleRates(Activity activity) {
        Vector<String> rates = new Vector<>();
        for (int rate : CANDIDATE_RATES) {
            if (AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0) {
                rates.add("" + rate);
            }
        }
        return rates.toArray(new String[0]);
    }

    public static int getNativeSampleRate(Activity activity) {
        return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
    }
}
