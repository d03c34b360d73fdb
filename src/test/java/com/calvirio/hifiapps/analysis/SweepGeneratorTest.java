/*
 * Checks the sweep generator in two ways. The first test shows that the sweep and its inverse
 * filter give a flat product in the frequency domain, equal to the amplitude they were made with.
 * The second shows that updating the settings after part of a sweep has been played starts the
 * sweep again from its first sample.
 */
package com.calvirio.hifiapps.analysis;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SweepGeneratorTest {

    /** The log sweep convolved with its inverse filter is flat: |FFT(sweep) * FFT(inverse)| = amplitude. */
    @Test
    public void sweepConvolvedWithItsInverseIsFlat() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SweepGenerator generator = SweepGenerator.obtain(2, 20, 20000, 0.5, 48000, activity);
        // n counts doubles, two per complex point, so it is twice the number of points covering
        // both signals.
        int n = 2 * Measurement.fftSize(generator.sweep.length + generator.inverse.length);
        Signal sweep = new Signal(n, activity), inverse = new Signal(n, activity);
        for (int i = 0; i < generator.sweep.length; i++) {
            sweep.samples[2 * i] = generator.sweep[i];
        }
        for (int i = 0; i < generator.inverse.length; i++) {
            inverse.samples[2 * i] = generator.inverse[i];
        }
        Fft.transform(n, 1, sweep, 0);
        Fft.transform(n, 1, inverse, 0);
        // Steps of 10% give logarithmically spaced test frequencies from 100 Hz to just under 15
        // kHz.
        for (double f = 100; f < 15000; f *= 1.1) {
            // There are n/2 points across 48000 Hz, so a bin is spaced 48000/(n/2) Hz and f maps
            // to bin f·(n/2)/48000.
            int bin = (int) Math.round(f * n / 2 / 48000);
            // The product of the two magnitudes is the magnitude of the product of the spectra,
            // which must be 0.5 to within 0.03.
            double magnitude = Math.hypot(sweep.samples[2 * bin], sweep.samples[2 * bin + 1])
                    * Math.hypot(inverse.samples[2 * bin], inverse.samples[2 * bin + 1]);
            assertEquals("at " + (int) f + " Hz", 0.5, magnitude, 0.03);
        }
    }

    /** A sweep stopped partway and rebuilt with other settings starts again at its first sample. */
    @Test
    public void changedSettingsRestartTheSweep() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SweepGenerator generator = SweepGenerator.obtain(2, 20, 20000, 0.5, 48000, activity);
        // Leaves only 10 samples of the old sweep unplayed.
        generator.position = generator.sweep.length - 10;
        // A duration of 1 instead of 2 counts as changed settings.
        generator.update(1, 20, 20000, 0.5, 48000, activity);
        // A full 256 samples are added and the position ends at 256, so playback restarted at 0
        // rather than finishing the last 10 samples.
        assertEquals(256, generator.addSweepTo(activity, new double[256]));
        assertEquals(256, generator.position);
    }
}
