/*
 * Checks under Robolectric, with a plain Application, that the signal generator renders sine,
 * square and triangle waves of the set frequency with a unit peak. It also checks that
 * SineResonator keeps its phase across blocks and its amplitude across frequency changes. Each
 * waveform gets fresh settings passed through setContent before generate fills the buffer.
 */
package com.calvirio.hifiapps.audio;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.calvirio.hifiapps.OscilloscopeActivity;
import com.calvirio.hifiapps.audio_spa.SineResonator;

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
        // The activity is built only to serve as the host that getInstance, setContent and
        // generate take.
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
            // 4800 samples at 48000 Hz hold 100 periods of 1 kHz, 48 samples each.
            double[] samples = new double[4800];
            generator.generate(0, samples, new Vector<>(), 48000, true, host);
            double peak = 0;
            // The loop stops 48 samples before the end so that i + 48, and with it i + 24, stays
            // inside the buffer.
            for (int i = 0; i < samples.length - 48; i++) {
                assertEquals(type + " at " + i, samples[i], samples[i + 48], 1e-6);
                // Half a period (24 samples) later each of the three waves has the opposite sign,
                // e.g. the sine at i = 12 is -1 and at i = 36 is +1.
                assertEquals(type + " at " + i, -samples[i], samples[i + 24], 1e-6);
                peak = Math.max(peak, Math.abs(samples[i]));
            }
            assertEquals(type.toString(), 1.0, peak, 1e-6);
        }
    }

    /** The sine resonator goes on with one sine from block to block and keeps its amplitude when the frequency changes, also through 0 Hz. */
    @Test
    public void sineResonatorContinuesAcrossBlocksAndFrequencyChanges() {
        SineResonator sine = new SineResonator(1000, 48000, 1);
        double[] blocks = new double[100];
        // Two blocks of 40 samples, at offsets 0 and 40, must join into one unbroken sine.
        sine.generate(blocks, 0, 40, SignalGenerator.ZeroCrossMode.NONE);
        sine.generate(blocks, 40, 40, SignalGenerator.ZeroCrossMode.NONE);
        for (int i = 0; i < 80; i++) {
            // The expected curve starts at 0 and goes down first, e.g. at i = 12 it is -sin(π/2) =
            // -1.
            assertEquals("at " + i, -Math.sin(2 * Math.PI * i * 1000 / 48000), blocks[i], 1e-9);
        }

        // 0 Hz comes from the frequency field emptied before the new value is typed
        sine = new SineResonator(1000, 48000, 0.5);
        // 100 samples at 1 kHz leave the phase mid-wave, so the first frequency change does not
        // start from phase 0.
        sine.generate(new double[100], 0, 100, SignalGenerator.ZeroCrossMode.NONE);
        for (double f : new double[]{1500, 0, 500}) {
            sine.setFrequency(f);
            double[] block = new double[200];
            // 200 samples hold 6.25 periods at 1500 Hz and about 2 at 500 Hz, so a full peak is
            // reached in each block.
            sine.generate(block, 0, 200, SignalGenerator.ZeroCrossMode.NONE);
            double peak = 0;
            for (double v : block) {
                peak = Math.max(peak, Math.abs(v));
            }
            // The 0 Hz block gets no amplitude check; it must only leave the 500 Hz block that
            // follows at a 0.5 peak.
            if (f > 0) {
                assertEquals(f + " Hz", 0.5, peak, 0.01);
            }
        }
    }
}
