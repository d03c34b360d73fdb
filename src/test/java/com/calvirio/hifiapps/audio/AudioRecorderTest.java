package com.calvirio.hifiapps.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioRecorderTest {
    private static short source(long n) {
        return (short) Math.round(16384 * Math.sin(2 * Math.PI * 1000 * n / 48000.0));
    }

    /** A 1 kHz sine at half full scale, fed in as the microphone, is stored and analysed. */
    @Test
    public void recordedSineReachesBufferAndSpectrumPeak() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n = 0;

            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) audioData[offset + i] = source(n++);
                try {
                    Thread.sleep(size * 1000L / 48000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        TestHost host = Robolectric.buildActivity(TestHost.class).setup().get();
        AudioRecorder recorder = AudioRecorder.getInstance();
        AudioRecorder.RecorderThread<TestHost> thread = recorder.new RecorderThread<>(host, false, 1 | 2);
        recorder.audioBuffer = new AudioBuffer(48000 * 10, 48000, thread);
        thread.start();
        for (int i = 0; i < 300 && recorder.audioBuffer.totalSamples < 24000; i++) Thread.sleep(10);
        thread.stopRecording();
        thread.join(2000);

        assertTrue(recorder.audioBuffer.totalSamples >= 24000);
        for (long n = 1000; n < 1100; n++) {
            assertEquals(source(n), recorder.audioBuffer.getSampleAt(host, n, "").shortValue());
        }
        assertEquals(1000, thread.spectrumAnalyzer.maxFrequency, 48000 / 2048.0 / 2);
        assertEquals(-6.0, thread.spectrumAnalyzer.maxAmplitude, 1.0);
    }
}
