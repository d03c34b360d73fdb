package com.calvirio.hifiapps.analysis;

import android.app.Activity;
import android.content.Context;

import com.calvirio.hifiapps.audio.GeneratorSettings;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.WavWriter;

import java.io.File;
import java.util.Locale;

/**
 * Singleton. Generates logarithmic sweep signals and triggers writing to local wav file.
 */
public class SweepGenerator {
    private static SweepGenerator instance;
    private static final String TAG = "l";
    /**
     * Static, so it is shared by every instance, and hasChanged does not compare it. Changing it
     * takes effect only on the next build.
     */
    public static double ratio = 1d; // length of the padding before and after the sweep, in seconds
    public int position = 0;                           // read position in sweep
    public int length = 0;                             // index of the last sweep sample
    public int inversePos = 0;
    public int inverseLength = 0;                      // index of the last inverse sample
    public double duration;
    public double startFreq;
    public double endFreq;
    public double amplitude;
    int sampleRate;
    public double sweep[];
    public double inverse[];

    /**
     * Initialize sweep generator
     *
     * @param length Length of generated sweep in seconds
     * @param startFrequency Signal start frequency in Hz
     * @param endFrequency Signal end frequency in Hz
     * @param amplitude Amplitude of generated signal
     * @param samplingRate Output signal's sampling rate
     * @param activity Activity
     */
    private SweepGenerator(final double length, final double startFrequency, final double endFrequency, final double amplitude, final int samplingRate, final Context activity) {
        this.duration = length;
        this.startFreq = startFrequency;
        this.endFreq = endFrequency;
        this.amplitude = amplitude;
        this.sampleRate = samplingRate;
        buildSweep(activity);
    }

    /**
     * Fills sweep as zero padding, the windowed sweep, then zero padding, and writes it to a wav
     * file. It then builds the time-reversed inverse filter and writes that too. On an exception
     * in either fill loop it returns early, and length, inverse and inverseLength keep their
     * earlier values.
     */
    private void buildSweep(final Context activity) {
        int i;

        // Truncates toward zero. For example, 48000 Hz times 1.5 s gives 72000 samples.
        final int iLength = (int)(sampleRate * duration);
        final int iReportLength = (int)(sampleRate * ratio);

        final double endFreqRads = endFreq * 2 * Math.PI * 1;
        final double startFreqRads = startFreq * 2 * Math.PI * 1;
        final double K = Math.log(endFreqRads / startFreqRads); // K = ln(f1/f0)
        final double A = startFreqRads * duration / K;          // A = 2*pi*f0*T/K
        final double x = iLength;                               // sweep length in samples
        final double L = K / x;                                 // L = K/x
        // For 20 to 20000 Hz, K = ln(1000), about 6.91. With x = 48000 that gives about 4816
        // samples per octave.
        final double x_div_L = Math.log(2) * x / K;             // samples per octave
        // For x = 48000 the fade-in is 2400 samples and the fade-out is 240. With a step of
        // pi/(n-1), the Blackman window rises from 0 at index 0 to 1 at index n-1.
        final int fadeInInterval = (int)(x * .05);              // 5% fade in
        final double inv_fadeInInterval = Math.PI / (fadeInInterval - 1);          // pi/(interval-1)
        final double inv_2fadeInInterval = Math.PI * 2 / (fadeInInterval -1);      // 2*pi/(interval-1)
        final int fadeOutInterval = (int)(x * 0.005);           // 0.5% fade out
        final double inv_fadeOutInterval = Math.PI / (fadeOutInterval - 1);        // pi/(interval-1)
        final double inv_2fadeOutInterval = Math.PI * 2 / (fadeOutInterval - 1);   // 2*pi/(interval-1)
        // Java zero-fills new arrays, so the leading and trailing iReportLength samples stay
        // silent. Writing starts after the leading padding.
        sweep = new double[iReportLength + iLength + iReportLength];
        int iAll = iReportLength;
        try {
            for (i = 0; i < fadeInInterval; i++) {
                double window = 0.42 - 0.5 * Math.cos(inv_fadeInInterval*i) + 0.08 * Math.cos(inv_2fadeInInterval*i);

                // The phase is A*(exp(i*L)-1), which is 0 at i = 0, so the sweep starts at zero.
                double da = Math.sin((Math.exp(i*L)-1)*A);
                da *= window;
                sweep[iAll++] = amplitude * da;
            }
            int iPreLast = iLength - fadeOutInterval;
            for (i = fadeInInterval; i < iPreLast; i++) {
                final double da = Math.sin((Math.exp(i*L)-1)*A);
                sweep[iAll++] = amplitude * da;
            }
            int iPost = fadeOutInterval;
            // iPost counts down from fadeOutInterval to 1, so the window falls toward zero at the
            // last sample.
            for(i = iPreLast; i < iLength; i++, iPost--) {
                final double window = 0.42 - 0.5 * Math.cos(inv_fadeOutInterval*iPost) + 0.08 * Math.cos(iPost * inv_2fadeOutInterval);
                final double da = Math.sin((Math.exp(i*L)-1)*A);
                sweep[iAll++] = (float) (amplitude * (da * window));
            }
        } catch (final Exception _ex) {
            Logger.logError(activity, TAG, "Sweep file Exception. iAll= " + iAll, _ex);
            return;
        }
        // This is the index of the last sweep sample, iReportLength + iLength - 1. The trailing
        // padding lies past it.
        length = iAll - 1;

        try {
            final String fileName = fileName(false, duration, startFreq, endFreq, sampleRate);
            Logger.createDirectory(activity, Logger.dir, "generate");
            final File file = WavWriter.getFile(activity, Logger.dir, fileName);
            // An existing file is kept as is. The name rounds every value and leaves out
            // amplitude, so settings that differ only in those reuse the older file.
            if (!file.exists()) {
                final WavWriter writer = new WavWriter(sampleRate, 4);
                writer.open(activity, file);
                // This equals iLength, so the wav holds the sweep without its padding.
                final int sweepLength = length - iReportLength + 1;
                final short[] check_vector = new short[sweepLength];
                for (i = 0; i < sweepLength; i++) {
                    // Scales to 16 bits. The cast does not clamp, so samples must stay within
                    // -1..1.
                    check_vector[i] = (short) (sweep[i + iReportLength] * Short.MAX_VALUE);
                }
                writer.writeSamples(check_vector, sweepLength);
                writer.finish(activity);
            }
        } catch (final Exception ex2) {
            Logger.logError(activity, TAG, "49731 Sweep file Exception.", ex2);
        }

        // build inverse filter: time-reversed sweep, amplitude halved per octave (-6 dB) =====================
        final double N = Math.log(endFreq / startFreq) / Math.log(2); // number of octaves
        // For 20 to 20000 Hz, N is about 9.97 octaves, which gives a scaling of about 0.999.
        final double inverseScaling = 1 - Math.pow(2, -N);
        final int inverseFactor = sampleRate;
        final double inverseScaling2 = (endFreq - startFreq) * 2 / inverseFactor * (Math.log(4) * N / inverseScaling) / x;

        int iInv = iAll; // position reported on failure until the inverse buffer exists
        try {
            // The inverse has no padding and exactly iLength samples.
            inverse = new double[iLength];
            iInv = 0;
            inversePos = 0;

            // Starts one past the last forward index, so the first inverse sample mirrors the
            // sweep's end.
            int iPost = iLength; // sample index of the forward sweep, running backwards
            for (i = 0; i < fadeOutInterval; i++, iPost--) {
                final double window = 0.42 - 0.5 * Math.cos(inv_fadeOutInterval*i) + 0.08 * Math.cos(i * inv_2fadeOutInterval);
                // Halves once per octave of elapsed samples. The high-frequency start keeps weight
                // 1, and the low end drops by 2^-N, about 1/1000 for 20 to 20000 Hz.
                final double weight = Math.pow(0.5, i / x_div_L);
                final double da = Math.sin((Math.exp(iPost*L)-1)*A);
                inverse[iInv++] = da * inverseScaling2 * window * weight;
            }
            for (i = fadeOutInterval, iPost = iLength - fadeOutInterval; i < iLength - fadeInInterval; i++, iPost--) {
                final double weight = Math.pow(0.5, i / x_div_L);
                final double da = Math.sin((Math.exp(iPost*L)-1)*A);
                inverse[iInv++] = da * inverseScaling2 * weight;
            }
            // iPost counts down from fadeInInterval, so the fade-in window is applied in reverse
            // and tapers the inverse's end.
            for (i = iLength - fadeInInterval, iPost = fadeInInterval; i < iLength; i++, iPost--) {
                final double weight = Math.pow(0.5, i / x_div_L);
                final double window = 0.42 - 0.5 * Math.cos(inv_fadeInInterval*iPost) + 0.08 * Math.cos(iPost * inv_2fadeInInterval);
                final double da = Math.sin((Math.exp(iPost*L)-1)*A);
                inverse[iInv++] = da * inverseScaling2 * window * weight;
            }
        } catch (final Exception _ex) {
            Logger.logError(activity, TAG, "Sweep file Exception. iAll= " + iInv, _ex);
            return;
        }
        inverseLength = iInv - 1;

        // largest magnitude (not used further)
        double max = 0;
        for (final double t : inverse) {
            if (Math.abs(t) > max) {
                max = t;
            }
        }

        try {
            final String fileName = fileName(true, duration, startFreq, endFreq, sampleRate);
            final File file = WavWriter.getFile(activity, Logger.dir, fileName);
            Logger.debug(activity, TAG, " LogSweepG_invSweep=" + AppUtils.describeSpectrum(inverse, sampleRate, false, null));
            if (!file.exists()) {
                final WavWriter writer = new WavWriter(sampleRate, 4);
                writer.open(activity, file);
                final short[] check_vector = new short[iInv];
                for (i = 0; i < check_vector.length; i++) {
                    // Dividing by inverseScaling2 removes that normalisation, so the stored
                    // samples peak at window*weight, within -1..1.
                    check_vector[i] = (short) (inverse[i]*Short.MAX_VALUE /inverseScaling2);
                }
                writer.writeSamples(check_vector, check_vector.length);
                writer.finish(activity);
            }
        } catch (final Exception ex2) {
            Logger.logError(activity, TAG, "49733 Sweep file Exception.", ex2);
        }
    }

    /**
     * Locale.ENGLISH keeps the digits in the name the same on every device locale. %.0f rounds, so
     * 1.4 s and 1.0 s give the same name.
     */
    public static String fileName(final boolean inverse, final double duration, final double startFreq, final double endFreq, final int sampleRate) {
        if (inverse) {
            return String.format(Locale.ENGLISH, "%.0f-%.0f_Hz,%.0f_sec,%d", startFreq, endFreq, duration, sampleRate)+ "_inv.wav";
        }
        return String.format(Locale.ENGLISH, "%.0f-%.0f_Hz,%.0f_sec,%d", startFreq, endFreq, duration, sampleRate)+ "_sweep.wav";
    }

    /**
     * The doubles are compared exactly, so any tiny difference counts as a change.
     */
    private boolean hasChanged(final double length, final double startFrequency, final double endFrequency, final double amplitude, final int samplingRate) {
        return this.duration != length
                || this.startFreq != startFrequency
                || this.endFreq != endFrequency
                || this.amplitude != amplitude
                || this.sampleRate != samplingRate;
    }

    /**
     * Returns if there is a sweep object available, @code null
     * otherwise
     *
     * @return SweepGenerator object or @code null
     */
    public static SweepGenerator getInstance() {
        return instance;
    }

    /**
     * Initialized sweep generator if it hasn't been initialized, or
     * returns the initialized sweep generator, with updated values
     * (therefore regenerating the signal)
     *
     * @param length Length of generated sweep in seconds
     * @param startFrequency Signal start frequency in Hz
     * @param endFrequency Signal end frequency in Hz
     * @param amplitude Amplitude of generated signal
     * @param samplingRate Output signal's sampling rate
     * @param activity Used for saving wav files
     *
     * @return Generated sweep instance
     */
    public static SweepGenerator obtain(final double length, final double startFrequency, final double endFrequency,
                                        final double amplitude, final int samplingRate, final Context activity) {
        if (instance == null) {
            instance = new SweepGenerator(length, startFrequency, endFrequency, amplitude, samplingRate, activity);
        } else {
            // A changed setting produces a new object. Callers still holding the old instance keep
            // its old buffers.
            if (instance.hasChanged(length, startFrequency, endFrequency, amplitude, samplingRate)) {
                instance = new SweepGenerator(length, startFrequency, endFrequency, amplitude, samplingRate, activity);
            }
        }
        return instance;
    }

    /**
     * Update value to existing instance, and regenerate output signal if any of the values changed.
     *
     * @param length Length of generated sweep in seconds
     * @param startFrequency Signal start frequency in Hz
     * @param endFrequency Signal end frequency in Hz
     * @param amplitude Amplitude of generated signal
     * @param samplingRate Output signal's sampling rate
     * @param activity Used for saving wav files
     *
     */
    public void update(final double length, final double startFrequency, final double endFrequency, final double amplitude, final int samplingRate, final Context activity) {
        // Rebuilds in place. buildSweep resets inversePos, and position is reset here.
        if (hasChanged(length, startFrequency, endFrequency, amplitude, samplingRate)) {
            position = 0;
            duration = length;
            startFreq = startFrequency;
            endFreq = endFrequency;
            this.amplitude = amplitude;
            sampleRate = samplingRate;
            buildSweep(activity);
        }
    }

    /**
     * Adds the next part of the sweep to the buffer.
     *
     * @param activity     Used for logging
     * @param _OutSamples  Output signal, may be null
     * @return number of sweep samples meant for this buffer
     */
    public int addSweepTo(final Activity activity, final double[] _OutSamples)
    {
        // Mixes the sweep into the buffer by adding, so the buffer must already hold the other
        // signal or zeros.
        int vec_in = 0;                              // element index in _OutSamples
        int iOut= _OutSamples==null?0:_OutSamples.length;
        // The count includes both padding blocks. Once position reaches sweep.length, this returns
        // 0 and never wraps around.
        int remaining = sweep.length - position;
        int sweepLen = Math.min(iOut, remaining);
        try {
            while(vec_in < sweepLen) {
                _OutSamples[vec_in++] += sweep[position++];
            }
        } catch (final Exception ex) {
            Logger.logError(activity, TAG, "13342 remaining=" + remaining + " posSweep=" + position +
                    "sweep.len=" + sweep.length + " _OUTSamples.len=" + iOut, ex);
        }
        return sweepLen;
    }

    /**
     * Builds a windowed sweep into a buffer of twice the sweep length and runs the
     * channel filter interpolation.
     */
    public double[] buildInverse(final Activity activity, final int year) {
        int i;

        final int iLength = (int)(sampleRate * duration);

        final double endFreqRads = endFreq * 2 * Math.PI * 1;
        final double startFreqRads = startFreq * 2 * Math.PI * 1;
        final double K = Math.log(endFreqRads / startFreqRads); // K = ln(f1/f0)
        final double A = startFreqRads * duration / K;          // A = 2*pi*f0*T/K
        final double x = iLength;                               // sweep length in samples
        final double L = K / x;                                 // L = K/x
        final double x_div_L = Math.log(2) * x / K;             // samples per octave
        final int fadeInInterval = (int)(x * .05);              // 5% fade in
        final double inv_fadeInInterval = Math.PI / (fadeInInterval - 1);          // pi/(interval-1)
        final double inv_2fadeInInterval = Math.PI * 2 / (fadeInInterval -1);      // 2*pi/(interval-1)
        final int fadeOutInterval = (int)(x * 0.005);           // 0.5% fade out
        final double inv_fadeOutInterval = Math.PI / (fadeOutInterval - 1);        // pi/(interval-1)
        final double inv_2fadeOutInterval = Math.PI * 2 / (fadeOutInterval - 1);   // 2*pi/(interval-1)

        // Only the first iLength samples are filled, so the second half stays zero.
        final int outLength = iLength * 2;
        final double[] inverseOut = new double[outLength];

        int iInv = 0;
        try {
            for (i = 0; i < fadeInInterval; i++) {
                final double da = Math.sin((Math.exp(i * L) - 1) * A);
                final double window = 0.42 - 0.5 * Math.cos(inv_fadeInInterval * i) + 0.08 * Math.cos(inv_2fadeInInterval * i);
                envelope(i, iLength, K, startFreqRads);
                inverseOut[iInv++] = da * window * amplitude;
            }
            for (i = fadeInInterval; i < iLength - fadeOutInterval; i++) {
                final double da = Math.sin((Math.exp(i * L) - 1) * A);
                envelope(i, iLength, K, startFreqRads);
                inverseOut[iInv++] = da * amplitude;
            }
            int iPost = fadeOutInterval;
            for (i = iLength - fadeOutInterval; i < iLength; i++, iPost--) {
                final double da = Math.sin((Math.exp(i * L) - 1) * A);
                final double window = 0.42 - 0.5 * Math.cos(inv_fadeOutInterval * iPost) + 0.08 * Math.cos(iPost * inv_2fadeOutInterval);
                envelope(i, iLength, K, startFreqRads);
                inverseOut[iInv++] = (float) (amplitude * (da * window));
            }
            // Overwrites the length set by buildSweep. Here it is iLength - 1, with no padding
            // offset.
            length = iInv - 1;

            for (i = 0; i < outLength - 480; i++) {
                inverseOut[i] += inverseOut[i + 480] * 0.0;
            }

            final FftUtils.InterpolationType imp = FftUtils.InterpolationType.IpTypPCHIPLogarithmic;

            final double[] leftFreq1;
            if (year == 0) {
                leftFreq1 = new double[]{0.0, 0.01, 0.03, 1.0};
            } else {
                leftFreq1 = new double[]{0.0, 0.01, 0.03, 1.0};
            }
            final double[] rightFreq1 = year == 0 ? new double[]{0.9, 0.9, 0.0001, 0.0001}
                    : new double[]{0.9, 0.9, 0.0001, 0.0001};
            final double[] centerFreq1 = year == 0 ? new double[]{0.0, 0.0, 50.0, 2.0}
                    : new double[]{0.0, 0.0, 100.0, 100.0};

            final GeneratorSettings.ChannelFilters filters = new GeneratorSettings.ChannelFilters();
            filters.left = new Signal(leftFreq1, Signal.CopyMode.FLAT, activity, sampleRate, Signal.Content.REAL);
            filters.center = new Signal(centerFreq1, Signal.CopyMode.FLAT, activity, sampleRate, Signal.Content.REAL);
            filters.right = new Signal(rightFreq1, Signal.CopyMode.FLAT, activity, sampleRate, Signal.Content.REAL);
            FftUtils.interpolate(activity, 4096, filters, leftFreq1.length, 0, imp, "" + year);
            return inverseOut;
        } catch (final Exception ex) {
            Logger.logError(activity, TAG, "49755.", ex);
        }
        return inverseOut;
    }

    /**
     * Calculate the instantaneous frequency of the sweep.
     *
     * @param i_abs   Position (sample index) in the sweep
     * @param iLength Sweep length in samples
     * @param L       ln(endFreq/startFreq)
     * @param f0_hz   Start frequency in rad/s
     * @return Frequency at i_abs
     */
    double envelope(final int i_abs, final int iLength, final double L, final double f0_hz) {
        // For i_abs = 0 this gives f0. For i_abs = iLength it gives f0*exp(L), which is the end
        // frequency. Halfway, for 20 to 20000 Hz, it is about 2*pi*632 rad/s.
        return f0_hz * Math.exp(L * i_abs / iLength);
    }
}
