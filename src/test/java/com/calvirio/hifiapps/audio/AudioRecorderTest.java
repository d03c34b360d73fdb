/*
 * Feeds a 1 kHz sine at half full scale into the microphone through Loopback and runs a real
 * recorder thread for an oscilloscope activity. The test waits until the shared AudioBuffer holds
 * at least 24000 samples (0.5 s), or about 10 s have passed, then stops and joins the thread. It
 * checks that samples 1000 to 1099 match the generated sine exactly, and that the spectrum
 * analyser's peak sits at 1000 Hz with about -6 dB, which is 20·log10(0.5).
 */
package com.calvirio.hifiapps.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.calvirio.hifiapps.Loopback;
import com.calvirio.hifiapps.OscilloscopeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioRecorderTest {
    /** A 1 kHz sine at half full scale, fed in as the microphone, is stored and analysed for the oscilloscope's screen. */
    @Test
    public void recordedSineReachesBufferAndSpectrumPeak() throws Exception {
        Loopback.hearSine(1000);
        // The sample rate is stored as a string, and it is committed before the activity is
        // created so the recorder reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_parms_sample_rate", "48000").commit();
        // Only create() runs, so the activity never reaches the started or resumed states.
        OscilloscopeActivity host = Robolectric.buildActivity(OscilloscopeActivity.class).create().get();
        AudioRecorder recorder = AudioRecorder.getInstance();
        AudioRecorder.RecorderThread<OscilloscopeActivity> thread = recorder.new RecorderThread<>(host, false, 1 | 2);
        // The buffer is assigned before start(), so the thread records into it. Its capacity of
        // 480000 samples is 10 s at 48000 Hz.
        recorder.audioBuffer = new AudioBuffer(48000 * 10, 48000, thread);
        thread.start();
        // Polls at most 1000 times at 10 ms each.
        for (int i = 0; i < 1000 && recorder.audioBuffer.totalSamples < 24000; i++) Thread.sleep(10);
        thread.stopRecording();
        thread.join(2000);

        assertTrue(recorder.audioBuffer.totalSamples >= 24000);
        for (long n = 1000; n < 1100; n++) {
            assertEquals(Loopback.sine(1000, n), recorder.audioBuffer.getSampleAt(host, n, "").shortValue());
        }
        // The tolerance is half of 48000/2048 Hz, about 11.7 Hz.
        assertEquals(1000, thread.spectrumAnalyzer.maxFrequency, 48000 / 2048.0 / 2);
        assertEquals(-6.0, thread.spectrumAnalyzer.maxAmplitude, 1.0);
    }
}
