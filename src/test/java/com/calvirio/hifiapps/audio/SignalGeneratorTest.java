package com.calvirio.hifiapps.audio;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.calvirio.hifiapps.OscilloscopeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignalGeneratorTest {

    /** 1 kHz at 48 kHz: each wave repeats after 48 samples, is inverted after 24 and peaks at 1. */
    @Test
    public void rendersSineSquareAndTriangleOfOnePeriodAndAmplitude() {
        OscilloscopeActivity host = Robolectric.buildActivity(OscilloscopeActivity.class).create().get();
        for (SignalGenerator.WaveformType type : new SignalGenerator.WaveformType[]{
                SignalGenerator.WaveformType.SINUS, SignalGenerator.WaveformType.SQARE, SignalGenerator.WaveformType.TRIANGLE}) {
            GeneratorSettings settings = new GeneratorSettings();
            settings.waveform = type;
            settings.frequency = 1000;
            Vector<GeneratorSettings> content = new Vector<>();
            content.add(settings);
            SignalGenerator generator = SignalGenerator.getInstance(host, 48000);
            generator.setContent(content, host);
            double[] samples = new double[4800];
            generator.generate(0, samples, new Vector<>(), 48000, true, host);
            double peak = 0;
            for (int i = 0; i < samples.length - 48; i++) {
                assertEquals(type + " at " + i, samples[i], samples[i + 48], 1e-6);
                assertEquals(type + " at " + i, -samples[i], samples[i + 24], 1e-6);
                peak = Math.max(peak, Math.abs(samples[i]));
            }
            assertEquals(type.toString(), 1.0, peak, 1e-6);
        }
    }
}
