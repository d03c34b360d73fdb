/*
 * Checks the log-sweep measurement pipeline end to end on synthetic recordings whose true delay,
 * level and decay are known. recording() builds what the microphone would hear: the app's own
 * sweep convolved with a chosen impulse response through the FFT, then placed after delay zeros
 * and followed by tail zeros. Each test feeds such a recording to Measurement.calcSweep and
 * compares the derived delay, levels, T60, reflection, calibration or time zero with the values
 * that were built in. Each measurement gets its own name under LIST_test, so saved files from
 * different tests do not collide. The last few tests cover smaller helpers: reference level,
 * filter bank, colour gradient and Signal.
 */
package com.calvirio.hifiapps.analysis;

import android.app.Activity;

import com.calvirio.hifiapps.util.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The log-sweep measurement: delay and response, T60, storage, calibration. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
    /**
     * The one sample rate used by both the synthetic signals and each Measurement, so sample
     * counts and milliseconds agree.
     */
    private static final int RATE = 48000;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Uses a 2 s sweep from 20 to 20000 Hz, the same settings recording() uses, so calcSweep
     * deconvolves with the sweep that was played.
     */
    private Measurement newMeasurement(String name) {
        return new Measurement("LIST_test/" + name, 'L', null, 2, 20, 20000, RATE);
    }

    /** The app's 2 s sweep at 48 kHz (without its padding) delayed by delay samples, convolved with response. */
    public static double[] recording(Activity activity, int delay, double[] response, int tail) {
        // Amplitude 1.0, so the recorded level equals the response's own gain.
        SweepGenerator generator = SweepGenerator.obtain(2, 20, 20000, 1.0, RATE, activity);
        // The generator pads its sweep by pad samples at each end, and these are stripped to keep
        // only the sweep proper.
        int pad = (int) (RATE * SweepGenerator.ratio);
        int sweepLength = generator.sweep.length - 2 * pad;
        // Samples are interleaved real and imaginary parts, so n counts doubles and the argument
        // is twice the complex points needed for the sweep and the response together.
        int n = Measurement.fftSize(2 * (sweepLength + response.length));
        Signal a = new Signal(n, activity), b = new Signal(n, activity);
        // Only the real parts are filled; the imaginary parts stay zero.
        for (int i = 0; i < sweepLength; i++) {
            a.samples[2 * i] = generator.sweep[pad + i];
        }
        for (int i = 0; i < response.length; i++) {
            b.samples[2 * i] = response[i];
        }
        // Multiplying the two spectra and transforming back gives the convolution of sweep and
        // response.
        Fft.transform(n, 1, a, 0);
        Fft.transform(n, 1, b, 0);
        ImpulseResponses.multiplySpectra(a, b, n);
        Fft.transform(n, -1, a, 0);
        // The layout is delay zeros, then the convolution, then tail zeros. For example, a delay
        // of 1234, a one-tap response and a tail of 24000 give 1234 + sweepLength + 1 + 24000
        // samples.
        double[] recorded = new double[delay + sweepLength + response.length + tail];
        for (int i = 0; i < sweepLength + response.length; i++) {
            // Only the real part of each point is copied. Reading index 2*i walks the interleaved
            // array.
            recorded[delay + i] = a.samples[2 * i];
        }
        return recorded;
    }

    @Test
    public void delayedScaledSweepGivesDelayAndFlatResponse() {
        Measurement m = newMeasurement("L_1");
        // A single tap of 0.25 only scales the sweep, so the response should be flat at
        // 20·log10(0.25), about -12.04 dB, with no extra delay.
        Measurement.CalcResult result = m.calcSweep(recording(activity, 1234, new double[]{0.25}, RATE / 2), activity, Integer.MAX_VALUE);

        assertEquals(result.message, Measurement.CalcResult.OK, result.status);
        // The reported offset plus the peak's offset must give back the 1234 samples of silence
        // put in front.
        assertEquals(1234, result.offset + m.peakOffset(activity));
        double expected = 20 * Math.log10(0.25);
        for (int i = 0; i < m.sampleCount(activity, 2); i++) {
            double f = m.frequencyAt(i, 2);
            // Only bins between 2·freqLow (40 Hz) and freqHigh are checked, which leaves out the
            // band edges.
            if (f > 2 * m.freqLow && f < m.freqHigh) {
                assertEquals("at " + (int) f + " Hz", expected, m.levelAt(i, 2), 0.2);
                assertEquals("group delay at " + (int) f + " Hz", 0, m.getPhaseDelay(activity, i, 2), 0.2);
            }
        }
    }

    /** Direct sound 0.5, then white noise of the given level falling by 60 dB in 500 ms. */
    private static double[] decay(double noise) {
        // 0.6 s is 28800 samples. The amplitude envelope 10^(-3i/(0.5·RATE)) falls by a factor of
        // 1000, which is -60 dB, at i = 24000, which is 500 ms, so T60 is 500 ms.
        double[] decay = new double[(int) (0.6 * RATE)];
        // A fixed seed makes the noise, and so the fitted T60, the same on each run.
        Random random = new Random(1);
        for (int i = 0; i < decay.length; i++) {
            decay[i] = noise * random.nextGaussian() * Math.pow(10, -3.0 * i / (0.5 * RATE));
        }
        // Overwrites the first sample with the direct sound, which sits well above the noise.
        decay[0] = 0.5;
        return decay;
    }

    @Test
    public void exponentialDecayGivesItsT60() {
        double[] decay = decay(0.1);
        Measurement m = newMeasurement("L_2");
        m.calcSweep(recording(activity, 500, decay, RATE / 10), activity, Integer.MAX_VALUE);

        // An exponential decay is a straight line in dB, so the fitted T60 should stay near 500 ms
        // whatever range is chosen. This range uses the 5 and 30 dB marks, the next one the T20
        // range, and the one after a 50 to 200 ms window.
        Measurement.Flags flags = m.computeReverberation(activity, Measurement.Flags.FLAG_DB | 5, Measurement.Flags.FLAG_DB | 30);
        assertEquals(500, flags.value, 25);
        Measurement.evaluateRange(activity, flags, RATE, Measurement.Flags.RANGE_T20, Measurement.Flags.RANGE_T20, "test");
        assertEquals(500, flags.value, 25);
        Measurement.evaluateRange(activity, flags, RATE, Measurement.Flags.FLAG_MS | 50, Measurement.Flags.FLAG_MS | 200, "test");
        assertEquals(500, flags.value, 25);
        // "best fit" chosen as the start of the range itself, as the T60 spinners offer it
        assertEquals(500, m.computeReverberation(activity, Measurement.Flags.RANGE_T60, Measurement.Flags.FLAG_DB | 30).value, 25);
    }

    @Test
    public void saveThenLoadRoundTrips() {
        Measurement m = newMeasurement("L_3");
        // Two taps, so the saved level curve is not flat and a round trip that lost detail would
        // show.
        m.calcSweep(recording(activity, 300, new double[]{0.5, 0, 0, 0.25}, RATE / 2), activity, Integer.MAX_VALUE);
        // A two-line memo checks that line breaks survive storage.
        m.memo = "first line\nsecond line";
        m.shown = false;
        m.room.maxX = 4200;
        m.room.findSpeaker('L', true).setPosition(400, 500, 1000);

        // save returns null when it succeeds.
        assertNull(m.save(activity));
        Measurement loaded = Measurement.load(m.path, activity);

        assertEquals(m.memo, loaded.memo);
        assertEquals(false, loaded.shown);
        assertEquals(m.color, loaded.color);
        assertEquals('L', loaded.channel);
        assertEquals(m.getDate(), loaded.getDate());
        assertEquals(4200, loaded.room.maxX);
        assertEquals(500, loaded.room.findSpeaker('L', false).posY);
        assertEquals(m.peakOffset(activity), loaded.peakOffset(activity));
        // Compares every tenth point to within 0.1 dB.
        for (int i = 0; i < m.sampleCount(activity, 5); i += 10) {
            assertEquals(m.levelAt(i, 5), loaded.levelAt(i, 5), 0.1);
        }
        // Deletes the file so it does not remain after the test, and checks that deletion
        // succeeds.
        assertTrue(loaded.delete(activity));
    }

    @Test
    public void microphoneCalibrationCorrectsTheResponse() {
        // Each line gives a frequency in Hz and a microphone deviation in dB. The measured level
        // is raised by the deviation's negative, so the -2 at 100 Hz gives +2 and the -6 at 10000
        // Hz gives +6.
        Logger.writeFile(activity, "microphones", "mic.txt", "100 -2\n1000 0\n10000 -6\n");
        Measurement m = newMeasurement("L_4");
        m.room.calibrationFile = "mic.txt";
        m.calcSweep(recording(activity, 300, new double[]{0.25}, RATE / 2), activity, Integer.MAX_VALUE);
        double level = 20 * Math.log10(0.25);
        assertEquals(level + 2, m.levelAt(m.indexAt(activity, 100, 2), 2), 0.3);
        assertEquals(level + 6, m.levelAt(m.indexAt(activity, 10000, 2), 2), 0.3);

        // every bin between two calibration points is interpolated, the first of a segment too
        double[] bins = new double[2 * 4800];
        // 9600 doubles make 4800 complex points at 0 dB (real part 1, imaginary 0). At 48000 Hz
        // this gives 10 Hz per point.
        for (int i = 0; i < bins.length; i += 2) {
            bins[i] = 1;
        }
        m.room.applyCalibration(activity, new Spectrum(bins), RATE);
        // Point 11 is 110 Hz, between 100 Hz (+2 dB) and 1000 Hz (0 dB). Linear interpolation
        // gives 2 − 2·10/900, about 1.978 dB.
        assertEquals(2 - 2 * 10 / 900.0, 20 * Math.log10(bins[2 * 11]), 0.01);
        // the upper half mirrors the lower one, so the impulse response taken from it stays real
        assertEquals(bins[2 * 11], bins[2 * (4800 - 11)], 1e-9);
    }

    @Test
    public void earlyReflectionIsFoundAndMakesTheDecayUneven() {
        // Quieter noise than in the T60 test, so the added reflection stands out clearly.
        double[] decay = decay(0.01);
        Measurement even = newMeasurement("L_5");
        even.calcSweep(recording(activity, 500, decay, RATE / 10), activity, Integer.MAX_VALUE);
        // Adds a tap at 4 ms (192 samples) of 0.25, half the direct 0.5, which is about -6 dB.
        decay[4 * RATE / 1000] = 0.25;
        Measurement reflected = newMeasurement("L_6");
        reflected.calcSweep(recording(activity, 500, decay, RATE / 10), activity, Integer.MAX_VALUE);

        Measurement.Flags flags = reflected.computeReverberation(activity, Measurement.Flags.FLAG_DB | 5, Measurement.Flags.FLAG_DB | 30);
        assertEquals(4, flags.reflectionMs, 0.05);
        assertEquals(-6, flags.levelDb, 0.5);
        // The reflection must make uniformity exceed 40, while the plain decay below must stay
        // under 20.
        assertTrue(flags.uniformity + " uneven", flags.uniformity > 40);
        int uniformity = even.computeReverberation(activity, Measurement.Flags.FLAG_DB | 5, Measurement.Flags.FLAG_DB | 30).uniformity;
        assertTrue(uniformity + " even", uniformity >= 0 && uniformity < 20);
    }

    @Test
    public void shiftedTimeZeroMovesTheImpulseCurveAndIsKept() {
        Measurement m = newMeasurement("L_7");
        // The curve reads 1 at 0 ms although the tap is 0.5, so the raw curve is normalised to its
        // peak, and time zero sits at that peak.
        m.calcSweep(recording(activity, 300, new double[]{0.5}, RATE / 2), activity, Integer.MAX_VALUE);
        assertEquals(1, valueAtMs(m, 0), 0.01);

        // Moving the delay back by 2 ms (96 samples) places the peak 2 ms after time zero.
        m.shiftedDelay = m.originalDelay - 2 * RATE / 1000;
        m.applyDelay(activity);
        assertEquals(1, valueAtMs(m, 2), 0.01);
        // save is not called after the shift, yet the reloaded curve still shows it, so the shift
        // reaches storage through applyDelay.
        Measurement loaded = Measurement.load(m.path, activity);
        assertEquals(1, valueAtMs(loaded, 2), 0.01);
        assertTrue(loaded.delete(activity));
    }

    /** The waterfall draws each slice below the top level of the scales analysed so far; one not yet analysed has no level. */
    @Test
    public void referenceLevelIsTheTopOfTheAnalysedScales() {
        Measurement.AnalysisResult result = new Measurement.AnalysisResult();
        // Two scale entries, of which only the first gets levels. The reference level must ignore
        // the second and take the first's maximum, -47.
        for (int i = 0; i < 2; i++) result.scales.add(new Measurement.AnalysisResult.ScaleEntry(i, 3));
        result.scales.get(0).levels = new double[]{-60, -47, -52};
        assertEquals(-47, result.getReferenceLevel(), 0);
    }

    /** A filter bank's "Log Avg" curve (mode 2048) is its band response, as mode 1 gives it. */
    @Test
    public void filterBankGivesTheLogAverageCurve() {
        // 4800 complex points with a single impulse at point 100.
        Signal ir = new Signal(2 * 4800, activity);
        ir.samples[2 * 100] = 1;
        ImpulseResponses.FilterBank bank = new ImpulseResponses.FilterBank(ir, 1000, 3, newMeasurement("L_8"),
                ImpulseResponses.FilterBank.FilterStatus.OK, activity);
        double[] band = bank.getResponse(activity, 1).values;
        assertEquals(4800, band.length);
        // Mode 2048 must return exactly the same values as mode 1, with zero tolerance.
        assertArrayEquals(band, bank.getResponse(activity, 2048).values, 0);
    }

    /** A room-mode gradient of one colour is the start colour. */
    @Test
    public void gradientOfOneColourIsTheStartColour() {
        // A gradient of length 1 holds just the start colour, written in lower case.
        assertArrayEquals(new String[]{"#00ff00"}, RoomModeSeries.createColorGradient(1, "#00FF00", "#E7F3FE"));
    }

    /** A signal made from an array keeps its rate and content, one of zeros scales to zeros, and one with a context serialises. */
    @Test
    public void signalFromAnArrayKeepsItsRateScalesZerosAndSerialises() throws IOException {
        // Four zeros, copied deeply, at 48000 Hz with real content.
        Signal signal = new Signal(new double[4], Signal.CopyMode.DEEP, activity, RATE, Signal.Content.REAL);
        assertTrue(signal.describe(), signal.describe().contains("samplerate=48000 content=REAL"));
        // Scaling an all-zero signal must leave zeros.
        signal.scale(1);
        assertArrayEquals(new double[4], signal.samples, 0);
        // writeObject throws if any field reachable from the signal cannot be serialised, so the
        // test passes only if none is reached.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(signal);
    }

    /** Raw linear impulse curve (curve bit 2) at ms after t = 0. */
    private double valueAtMs(Measurement m, double ms) {
        // Finds the point whose time is within 0.01 ms of ms. If none matches it returns NaN,
        // which fails any assertEquals against a number.
        for (int i = 0; i < m.irPointCount(activity, 2, 0); i++) {
            if (Math.abs(m.irTimeAt(i) - ms) < 0.01) {
                return m.irValueAt(i);
            }
        }
        return Double.NaN;
    }
}
