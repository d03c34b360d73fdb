/*
 * Builds an impulse response from a recorded sweep and an inverse sweep, and turns a response into
 * curves for plotting. getImpulseResponse writes both signals into interleaved complex arrays and
 * transforms them. It multiplies the spectra with multiplySpectra, applies the optional
 * SpectrumProcessor and transforms the product back. findPeakIndex then locates the direct-sound
 * peak, and rotate moves that peak near the start before the real parts are stored on the
 * Measurement. The method is static synchronized, so concurrent calls run one at a time.
 * FilterBank normalizes a response, derives four curves from it through Measurement.create, and
 * getResponse decodes one of them for a display mode.
 */
package com.calvirio.hifiapps.analysis;

import android.app.Activity;
import android.content.Context;

import com.calvirio.hifiapps.audio_spa.SineResonator;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;

import java.util.Locale;

public class ImpulseResponses {

    /** Tag used for log messages of this class. */
    private static final String TAG = "k";

    /** Keeps at most {@code length} samples of {@code signal}, beginning at {@code start}. */
    public static void trim(Signal signal, int start, int length) {
        // A null signal or null sample array leaves everything unchanged; otherwise the array is
        // replaced by a new, shorter copy.
        if (signal != null && signal.samples != null) {
            // The count is clipped to what remains after start: with 10 samples, start 4 and
            // length 10, only 6 samples are kept.
            int count = Math.min(length, signal.samples.length - start);
            double[] trimmed = new double[count];
            System.arraycopy(signal.samples, start, trimmed, 0, count);
            signal.samples = trimmed;
        }
    }

    /**
     * Nulls the sample array only when release is true, letting the array be collected while the
     * Signal object stays usable as a holder.
     */
    private static void releaseSamples(Signal signal, boolean release) {
        if (!release) {
            return;
        }
        signal.samples = null;
    }

    /** Drops the measurement's reference to {@code input} if it is the mic input or the inverse sweep. */
    private static void releaseInput(Measurement measurement, double[] input, boolean release) {
        if (!release) {
            return;
        }
        // Compares by reference, so only the exact array held by the measurement is dropped; an
        // equal copy is left alone.
        if (input == measurement.micInput) {
            measurement.micInput = null;
        } else if (input == measurement.inverseSweep) {
            measurement.inverseSweep = null;
        }
    }

    /**
     * Computes the impulse response by multiplying the spectra of the recorded sweep and the inverse sweep.
     * Stores the real impulse response in the measurement and returns the product spectrum,
     * or null if the inverse sweep is missing.
     */
    public static synchronized Signal getImpulseResponse(Measurement measurement, int sampleRate, Context context) {
        // Stays null until the product spectrum is built; on an exception after that point, the
        // partly processed spectrum is returned.
        Signal spectrum = null;
        try {
            // Both inputs are doubled before sizing, so the transform has room for the full linear
            // convolution of the two signals.
            int fftSize = Measurement.fftSize(Math.max(measurement.micInput.length * 2, measurement.inverseSweep.length * 2));
            measurement.micSpectrum = new Signal(fftSize, context, measurement.sampleRate, Signal.Content.RE_IMAG);
            // Each mic sample goes into the real slot 2*i of the interleaved array.
            for (int i = 0; i < measurement.micInput.length; i++) {
                measurement.micSpectrum.samples[i * 2] = measurement.micInput[i];
            }
            Signal inverseSpectrum = new Signal(fftSize, context, measurement.sampleRate, Signal.Content.RE_IMAG);
            double maxInverse = 0.0;
            for (int i = 0; i < measurement.inverseSweep.length; i++) {
                double abs = Math.abs(measurement.inverseSweep[i]);
                if (abs > maxInverse) {
                    maxInverse = abs;
                }
            }
            // A zero maximum means the inverse sweep is absent or silent; returning here also
            // avoids dividing by zero below.
            if (maxInverse == 0.0) {
                Logger.logError(context, TAG,
                        "34548 getImpulseResp*nse maxinv == 0 i.e. inverse Sweep missing!", null);
                return null;
            }
            for (int i = 0; i < measurement.inverseSweep.length; i++) {
                // Scales the inverse sweep so its largest magnitude becomes 1e-5; e.g. with
                // maxInverse 0.5, a sample of 0.5 becomes 0.00001.
                inverseSpectrum.samples[i * 2] = measurement.inverseSweep[i] / (100000.0 * maxInverse);
            }
            Logger.debug(context, TAG,
                    " LSCONV_nach_norm_invSweep=" + AppUtils.describeSpectrum(measurement.inverseSweep, measurement.sampleRate, false, null));
            Fft.transform(fftSize, 1, inverseSpectrum, 0);
            Fft.transform(fftSize, 1, measurement.micSpectrum, 0);
            // Both inputs are released only after both forward transforms; the mic input is
            // dropped only if releaseMicInput is set, and the inverse sweep always is.
            releaseInput(measurement, measurement.micInput, measurement.releaseMicInput);
            releaseInput(measurement, measurement.inverseSweep, true);
            Signal.CopyMode copyMode = Signal.CopyMode.DEEP;
            // The deep copy must come before releaseSamples, which nulls the mic spectrum's array.
            spectrum = new Signal(measurement.micSpectrum, copyMode, context);
            releaseSamples(measurement.micSpectrum, true);
            multiplySpectra(spectrum, inverseSpectrum, fftSize);
            SpectrumProcessor processor = measurement.spectrumProcessor;
            if (processor != null && processor.isActive(context)) {
                measurement.spectrumProcessor.process(context, spectrum, sampleRate);
            }
            // A second copy is inverse-transformed in place, so spectrum stays in the frequency
            // domain for the caller.
            Signal impulse = new Signal(spectrum, copyMode, context);
            Logger.debug(context, TAG,
                    "... done. Get IR by a) convolution of FFT(sweep) and FFT(inverse sweep) and b) FFT(result) ");
            Fft.transform(fftSize, -1, impulse, 0);
            // peak is an index into the interleaved array, not a sample number.
            int peak = findPeakIndex(impulse, sampleRate);
            // 1073741823 marks a value that has not been set yet
            int drift = 1073741823;
            // The drift accumulates peak movement between calls: a stored drift of 4, a last peak
            // of 1000 and a new peak of 1006 give 10. It stays at the marker unless both stored
            // values are set.
            if (measurement.peakDrift != 1073741823 && measurement.lastPeakIndex != 1073741823) {
                drift = measurement.peakDrift + peak - measurement.lastPeakIndex;
            }
            measurement.peakDrift = drift;
            measurement.lastPeakIndex = peak;
            // Keeps sampleRate*0.02 array entries before the peak, clamped at 0; at 48000 Hz and
            // peak 5000 this gives start 4040.
            int start = Math.max(0, (int) (peak - sampleRate * 0.02));
            rotate(impulse, start);
            // Halving turns the interleaved index into a sample index, e.g. 2000 becomes 1000.
            measurement.peakPosition = peak / 2;
            Logger.debug(context, TAG,
                    "... getImpulseResp*nse done. IR: max=" + measurement.peakPosition + " cutted at start=" + start + " to:"
                    + AppUtils.describeSpectrum(impulse.samples, sampleRate, true, null) + "END OF IR CALCULATION");
            // Only the even, real entries are kept, so the stored response has half as many values
            // as the interleaved array.
            measurement.impulseResponse = new Signal(impulse.samples.length / 2, context, measurement.sampleRate, Signal.Content.REAL);
            for (int i = 0; i < impulse.samples.length; i += 2) {
                measurement.impulseResponse.samples[i / 2] = impulse.samples[i];
            }
            // The returned spectrum gets a phase shift driven by the same peak index used for the
            // time-domain rotation.
            shiftPhase(spectrum, peak, context);
            return spectrum;
        } catch (Exception e) {
            Logger.logError(context, TAG,
                    "34545 getImpulseResp*nse "
                    + (measurement.micInput == null ? " micInput==NULL " : "")
                    + (measurement.inverseSweep == null ? " invSweep==NULL " : ""), e);
        }
        return spectrum;
    }

    /** Multiplies {@code target} by {@code factor} in place; both hold packed real-FFT spectra of size {@code n}. */
    static void multiplySpectra(Signal target, Signal factor, int n) {
        double[] a = target.samples;
        double[] b = factor.samples;
        // Entries 0 and 1 are each multiplied alone, as two separate real values, not as one
        // complex pair.
        a[0] = a[0] * b[0];
        a[1] *= b[1];
        for (int re = 2, im = 3; re < n; re += 2, im += 2) {
            double reProduct = a[re] * b[re];
            double imProduct = a[im] * b[im];
            // Uses three multiplications instead of four: a=(1,2), b=(3,4) gives reProduct 3,
            // imProduct 8, imaginary 3*7-11=10 and real 3-8=-5.
            a[im] = (a[re] + a[im]) * (b[re] + b[im]) - (reProduct + imProduct);
            a[re] = reProduct - imProduct;
        }
    }

    /**
     * Starts at the largest sample and searches backwards for an earlier strong peak,
     * stopping once the smoothed energy has decayed far enough.
     */
    private static int findPeakIndex(Signal signal, int sampleRate) {
        double[] samples = signal.samples;
        // Starts from the largest-magnitude entry over the whole array.
        int peak = AppUtils.findPeakIndex(samples, 0, samples.length);
        double peakPos = peak;
        double rate = sampleRate;
        int lowerLimit = (int) (peakPos - 0.04 * rate);
        try {
            // Both limits are rounded down to even indices so the pair idx, idx+1 is one complex
            // value; at 48000 Hz the walk runs from peak-48 down to peak-1920.
            int stop = Math.max(0, lowerLimit) / 2 * 2;
            int idx = Math.max(0, (int) (peakPos - rate * 0.001)) / 2 * 2;
            double[] data = signal.samples;
            // Energy is the squared magnitude of the pair starting at the peak index.
            double peakEnergy = data[peak] * data[peak] + data[peak + 1] * data[peak + 1];
            // Starting both history values at MAX_VALUE stops the first two steps from marking a
            // local maximum.
            double previous = Double.MAX_VALUE;
            double smoothed = peakEnergy;
            double beforePrevious = Double.MAX_VALUE;
            while (idx > stop) {
                double[] values = signal.samples;
                double energy = values[idx] * values[idx] + values[idx + 1] * values[idx + 1];
                // Exponential smoothing with weight 0.2 on the new value; it starts from the peak
                // energy and decays as quieter entries are seen.
                smoothed = smoothed * 0.8 + 0.2 * energy;
                // The product 0.01*0.01 means the walk ends once the smoothed energy falls 40 dB
                // below the largest peak.
                if (smoothed < peakEnergy * 0.01 * 0.01) {
                    return peak;
                }
                // An earlier pair wins if it beats both neighbours and exceeds 60% of the largest
                // peak's energy; peakEnergy itself is never updated, so later candidates are still
                // judged against the global maximum.
                if (previous > beforePrevious && previous > energy && previous > 0.6 * peakEnergy) {
                    peak = idx + 2;
                }
                idx -= 2;
                beforePrevious = previous;
                previous = energy;
            }
            return peak;
        } catch (Exception e) {
            Logger.logError(null, TAG, "34546 idx=" + peak, e);
        }
        return peak;
    }

    /** Rotates the samples left by {@code shift}, moving the first {@code shift} samples to the end. */
    public static void rotate(Signal signal, int shift) {
        if (signal != null && signal.samples != null && shift != 0) {
            int length = signal.samples.length;
            double[] rotated = new double[length];
            // With length 8 and shift 3, entries 3..7 move to the front and 0..2 follow. The shift
            // must lie between 0 and length.
            int tail = length - shift;
            System.arraycopy(signal.samples, shift, rotated, 0, tail);
            System.arraycopy(signal.samples, 0, rotated, tail, shift);
            signal.samples = rotated;
        }
    }

    /** Multiplies the interleaved complex spectrum by a generated phasor for the given shift. */
    public static void shiftPhase(Signal spectrum, int shift, Context context) {
        if (shift == 0) {
            return;
        }
        double[] samples = spectrum.samples;
        // Rounds the length up to a multiple of 4: length 10 gives 8 + 4 = 12.
        int size = samples.length / 4 * 4 + (samples.length % 4 == 0 ? 0 : 4);
        double[] phasor = new double[size];
        // The phasor is generated interleaved in the same layout as the spectrum, so the same
        // index pair addresses both.
        new SineResonator(shift, size, 1.0).generateInterleaved(phasor, size);
        for (int re = 0, im = 1; im < spectrum.samples.length; re += 2, im += 2) {
            double[] values = spectrum.samples;
            // The real part goes into a temporary because the imaginary update still needs the old
            // values[re].
            double real = values[re] * phasor[re] - values[im] * phasor[im];
            values[im] = values[re] * phasor[im] + values[im] * phasor[re];
            values[re] = real;
        }
    }

    /** Curves derived from an impulse response for one filter band. */
    public static class FilterBank {

        public Measurement.Flags type;
        public double    frequency;
        public int bandCode;

        /** Outcome of building the filter bank curves. */
        public enum FilterStatus {

            /** The curves were built. */
            OK,
            /** The filters do not overlap; no curves were built. */
            ERR_2_FILTER_NO_OVLP
        }

        /** Whether the curves were built. */
        public FilterStatus status;

        /* Curves built from the impulse response. */

        public Measurement.CurveData lowPassResponse;
        public Measurement.CurveData highPassResponse;
        public Measurement.CurveData bandResponse;
        public Measurement.CurveData linearResponse;

        /** Measurement the curves were built from. */
        private Measurement source;

        /**
         * Builds all four curves from the real parts of sourceimpulseResponse, scaled by its
         * largest absolute entry. Any status other than OK stores only the descriptive fields and
         * builds no curves.
         */
        FilterBank(Signal sourceimpulseResponse, double frequency, int filterBandCode, Measurement dataSrc,
                   FilterStatus status, Activity activity) {
            this.status = status;
            this.frequency = frequency;
            this.bandCode = filterBandCode;

            this.source = dataSrc;
            // After this early return, all four curve fields stay null, so getResponse must not be
            // called for such a bank.
            if (status != FilterStatus.OK) return;

            // take the real parts of the interleaved samples, normalized to the largest magnitude
            double[] complex = sourceimpulseResponse.samples;
            double[] signal = new double[complex.length / 2];
            double absMx = 0;
            // The maximum covers real and imaginary entries alike, although only real parts are
            // kept.
            for (double v : complex) absMx = Math.max(absMx, Math.abs(v));
            // An all-zero response would divide by zero, so it is left unscaled instead.
            if (absMx == 0) absMx = 1;

            for (int i = 0; i < signal.length; i++) signal[i] = complex[2 * i] / absMx;

            // One Signal with the normalized samples is shared by all four Measurement.create
            // calls.
            Signal nextSource = new Signal(1, activity, source.sampleRate, Signal.Content.REAL);
            nextSource.samples = signal;

            this.bandResponse = Measurement.create(activity, source.sampleRate, nextSource, 1, Double.NaN);
            bandResponse.compute(0);
            this.lowPassResponse = Measurement.create(activity, source.sampleRate, nextSource, 64, source.limit);
            lowPassResponse.compute(1);
            this.highPassResponse = Measurement.create(activity, source.sampleRate, nextSource, 128, Double.NaN);
            highPassResponse.compute(1);

            this.linearResponse = Measurement.create(activity, source.sampleRate, nextSource, 4, source.limit);
            // averageMs is set from the source offset before compute(0), so the computation can
            // see it.
            this.linearResponse.averageMs = source.offset;
            this.linearResponse.compute(0);

        }

        /** Returns the curve for the given display mode, decoding its stored samples into plot values.
         *  @param Mode display mode
         *  @return curve to plot */
        public Measurement.CurveData getResponse(Activity activity, int Mode) {

            Measurement.CurveData selected = null;
            double minValue = 0;
            double maxValue = 0;

            // Modes 1, 2 and any unmatched mode all decode bandResponse onto [-1, 1].
            if (Mode == 1)
            {  minValue=-1;
                maxValue=1;
                selected=bandResponse;
            } else if (Mode == 2)
            {  minValue=-1;
                maxValue=1;
                selected=bandResponse;
            } else if (Mode == 16 || Mode ==32) { // level in dB relative to the maximum
                // Mode 32 uses every second raw sample and halves the plotted count; mode 16 uses
                // every sample.
                int Mul=(Mode ==32)?2:1;
                int plotCnt = bandResponse.raw.length/ Mul;
                // The zero-run search starts at t=100, so runs inside the first 93 samples are
                // ignored; without a run, plotCnt stays at the full length divided by Mul.
                int minCnt=100;
                // stop at the first run of eight zero samples
                for (int t=minCnt; t<bandResponse.raw.length;t++)
                  if ( bandResponse.raw[t-7] ==0 && bandResponse.raw[t-6]==0 && bandResponse.raw[t-5]==0 && bandResponse.raw[t-4]==0
                    && bandResponse.raw[t-3] ==0 && bandResponse.raw[t-2]==0 && bandResponse.raw[t-1]==0 && bandResponse.raw[t]==0 )
                    { plotCnt=t/Mul; break; }
                double max=-999999;
                Measurement.CurveData d=new Measurement.CurveData(Mode,source.sampleRate,bandResponse.count*Mul,"getIR_YArray_Wndw "+((Mode ==16)?"IR_LOG_MAXMIN":"IR_LOG_MAX"));
                d.values=new double[plotCnt];
                for (int idx = 0; idx < d.values.length; idx++) {
                    // Squared values below 1 are floored at 0 dB: a raw value of 1000 gives 60 dB,
                    // and 0 gives 0 dB.
                    d.values[idx] = 10 * Math.log10(Math.max(1, bandResponse.raw[idx * Mul] * bandResponse.raw[idx * Mul]));
                    max=Math.max(max,d.values[idx]);
                }
                // Subtracting the maximum places the highest point at 0 dB and every other value
                // below it.
                for (int idx = 0; idx < d.values.length; idx++)
                  d.values[idx] -= max;
                return(d);}
            else if (Mode == 4)
            {    minValue=-1;
                maxValue=1;
                selected=linearResponse;
            }
            else if (Mode == 64)
            { minValue=-80;
                maxValue=0;
                selected=lowPassResponse;
            }
            else if (Mode == 256) // IR_LIN_HILBERT_ETC
            { Measurement.CurveData d=new Measurement.CurveData(Mode,source.sampleRate,linearResponse.count,"getIR_YArray_Wndw "+"IR_LIN_HILBERT_ETC");
                // Returns a curve that carries only an English or German error message and has no
                // values.
                d.errorMessage= AppUtils.pickStringByLanguage("Filtered linear ECT not supported",
                    "Gefilterte lineare ETC nicht unterstützt");
                return(d);
            }
            else if (Mode == 128)
            { minValue=-80;
                maxValue=0;
                selected= highPassResponse;
            }
            else if (Mode == 1024) // IR_SETP: running sum, normalized to its largest magnitude
            {  Measurement.CurveData d=new Measurement.CurveData(Mode,source.sampleRate,linearResponse.count,"getIR_YArray_Wndw IR_SETP");
                double max=-999999;
                d.values=new double[linearResponse.raw.length];
                // Each value is the sum of all raw samples up to that index; the scaling maximum
                // is taken from index 1 on.
                d.values[0] = linearResponse.raw[0];
                for (int idx = 1; idx < d.values.length; idx++) {
                    d.values[idx] = d.values[idx - 1] + linearResponse.raw[idx];
                    max = Math.max(max, Math.abs(d.values[idx]));
                }
                for (int idx = 0; idx < d.values.length; idx++)
                    d.values[idx] /= max;
                return(d);
            }
            else
            { minValue=-1;
                maxValue=1;
                selected=bandResponse;
            }

            {
                // map the stored 16-bit samples onto [minValue, maxValue]
                selected.values=new double[selected.raw.length];
                // Maps raw -32760 to minValue and 32760 to maxValue; for mode 64, a raw value of 0
                // becomes -40.
                final double step=(maxValue-minValue) / 65520.0;
                for(int i=0;i<selected.values.length;i++)
                    selected.values[i] =minValue+ step*(32760+ selected.raw[i]);
            }

            return(selected);
        }

        @Override
        public String toString() {
            // Locale.ENGLISH keeps a dot as the decimal separator, e.g. "f=1000.0 Hz ".
            return "f=" + String.format(Locale.ENGLISH, "%.1f", frequency) + " Hz ";
        }
        public static String getFilterName(int bandCode)
        { String filterName="err 54632";
            switch (bandCode) {
                case 1:  filterName = "BAND 1 Oct _/\u00af\\_"; break;
                case 3:  filterName = "BAND 1/3 Oct _/\\_"; break;

                case 1001: filterName = "HP 1 Oct _/\u00af"; break;
                case 1003: filterName = "HP 1/3 Oct _/\u00af"; break;
                case 1006: filterName = "HP 1/6 Oct _/\u00af"; break;
                case 1102: filterName = "HP 2 Oct _/\u00af"; break;

                case 2001: filterName = "LP 1 Oct \u00af\\_"; break;
                case 2003: filterName = "LP 1/3 Oct \u00af\\_"; break;
                case 2006: filterName = "LP 1/6 Oct \u00af\\_"; break;
                case 2102: filterName = "LP 2 Oct \u00af\\_"; break;
                default:break;
            }
            return(filterName);
        }
    }
}
