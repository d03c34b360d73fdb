/*
 * Computes a time-frequency map of a measurement's impulse response with complex Gaussian-windowed
 * wavelets. AnalysisTask.run calls buildScales to lay out start times, each with a geometric
 * frequency grid. For every start time and frequency it builds a filter through buildFilter and
 * calcWavelet, correlates it with the impulse response around that time, and stores a dB level.
 * Progress goes to the listener on the UI thread. A static cancel flag and a lock on the class let
 * only one analysis run at a time; starting a new task stops the running one.
 */
package com.calvirio.hifiapps.wavelet;

import android.app.Activity;

import com.calvirio.hifiapps.SetupPreferenceActivity;
import com.calvirio.hifiapps.analysis.Complex;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.Measurement.AnalysisResult.AnalysisStage;
import com.calvirio.hifiapps.analysis.ModeTable;
import com.calvirio.hifiapps.analysis.Signal;
import com.calvirio.hifiapps.util.Logger;

import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

public class WaveletAnalyzer {

	private static final String TAG = "a";

	public interface ProgressListener {
		void onProgress(Measurement model, AnalysisStage stage, int scaleNo, int percentCompleted, String msg);
	}

	public static class AnalysisTask implements Runnable {
		private static volatile boolean cancelRequested;

		Activity activity;
		double tMaxMs;
		int bandWidthPerOctave;
		final boolean bruteForce;
		Measurement model;

		ProgressListener listener;

		public AnalysisTask(Activity activity, boolean bruteForce, int bandWidthPerOctave, double tMaxMs, Measurement model,
				ProgressListener listener) {
			this.activity = activity;
			this.bruteForce = bruteForce;
			this.bandWidthPerOctave = bandWidthPerOctave;
			this.tMaxMs = tMaxMs;
			this.model = model;
			this.listener = listener;
		}

		public static void cancel() {
			cancelRequested = true;
		}

		private void reportProgress(final Measurement model, final AnalysisStage stage, final int scaleNo,
				final int percentCompleted, final String msg) {

			// Returns at once; the listener runs later on the UI thread, so callbacks can arrive
			// after run has moved on.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						listener.onProgress(AnalysisTask.this.model, stage, scaleNo, percentCompleted, msg);
					} catch (Exception e) {
						// listener failures are ignored
					}
				}
			});

		}

		@Override
		public void run() {
			Exception err = null;
			String strWavelets = "---";

			// stops a running analysis before this one takes the lock
			cancelRequested = true;

			// Setting the flag before taking the lock makes a running task leave its loops and
			// release the lock; the new task then clears the flag.
			synchronized (WaveletAnalyzer.class) {
				cancelRequested = false;

				try {
					reportProgress(model, AnalysisStage.FG_INIT, 0, 1, "step 1");

					// The band width is fixed at 0.3 here, giving a frequency ratio of 2^0.15,
					// about 1.11, per column.
					model.waveletResult = buildScales(activity, 0.3, bruteForce, tMaxMs, model);

					Signal irSignal = model.impulseResponse;

					double dbRange = -SetupPreferenceActivity.getDbRangeForCalc(activity);
					// Turns the negated dB range into a linear floor, e.g. a range of 60 gives -60
					// dB and 10^-6.
					double dbRangePow = Math.pow(10, (dbRange / 10));

					for (int scaleNo = 0; !cancelRequested && (scaleNo < model.waveletResult.scales.size()); scaleNo++) {
						Measurement.AnalysisResult.ScaleEntry p = model.waveletResult.scales.get(scaleNo);
						// The levels become visible to getReferenceLevel only once the scale is analysed.
						double[] levels = new double[p.freqs.length];

						for (int colNo = 0; !cancelRequested && colNo < p.freqs.length; colNo++) {
							double fc = p.freqs[colNo];
							Signal filter = buildFilter(activity, model.sampleRate, fc, 0.3);

							strWavelets = scaleNo + "." + colNo + ") " + String.format(Locale.ENGLISH,
									"t=%.1f ms, f=%.0f Hz", p.timeMs, fc) + " len=" + filter.samples.length;

							double re = 0;
							double im = 0;
							int numProducts = 0;

							// Start sample of this scale, e.g. 10 ms at 48000 Hz gives 480.
							int peakOfIR = (int) (p.timeMs * model.sampleRate / 1000);
							int simulatedDelay = peakOfIR;

							// Number of complex taps, capped by the samples left after the start;
							// it goes negative when the start lies past the end, and the loop is
							// then skipped.
							int numPosProducts = Math.min(filter.samples.length / 2, irSignal.samples.length - simulatedDelay);

							for (int i = 0; !cancelRequested && i < numPosProducts; i++) {
								re += filter.samples[i * 2] * irSignal.samples[i + simulatedDelay];
								im += filter.samples[i * 2 + 1] * irSignal.samples[i + simulatedDelay];
								numProducts++;
							}

							int quot = -(filter.samples.length / 2);
							int numNegProducts = simulatedDelay;
							// With 4000 taps and start 480 this is -480, so the loop below uses
							// taps 1..479 against samples 479 down to 1, mirroring the one-sided
							// filter onto the time before the start.
							numNegProducts = Math.max(quot, -numNegProducts);

							for (int i = -1; !cancelRequested && i > numNegProducts; i--) {
								int j = i + simulatedDelay;
								if ((j < irSignal.samples.length)) {
									re += filter.samples[-i * 2] * irSignal.samples[j];
									im += filter.samples[-i * 2 + 1] * irSignal.samples[j];
									numProducts++;
								}
							}

							// average amplitude of the complex correlation
							double mag = Math.sqrt(re * re + im * im);
							// No overlap with the impulse response, or an average magnitude below
							// the floor, gives the floor value itself.
							if (numProducts == 0 || ((mag / numProducts) < dbRangePow)) {
								levels[colNo] = dbRange;
							} else {
								levels[colNo] = 10 * Math.log10(mag / numProducts);
							}

							p.freqs[colNo] = fc;

						}
						p.levels = levels;

						if (cancelRequested) {
							break;
						}

						int progress;
						// The last scale always reports 100; others report scaleNo * 100 / size,
						// e.g. scale 10 of 50 gives 20.
						if (scaleNo == (model.waveletResult.scales.size() - 1)) {
							progress = 100;
						} else {
							progress = (int) (scaleNo * 100.0 / model.waveletResult.scales.size());
						}

						reportProgress(model, scaleNo == (model.waveletResult.scales.size() - 1) ? AnalysisStage.FG_LAST : AnalysisStage.FG_ADD, scaleNo, progress,
								progress + "%");
					}

					if (cancelRequested) {
						reportProgress(model, AnalysisStage.FG_CANCEL_DONE, 0, 100, "done");
					}
					// Success and cancel both return here, so the log below runs only after an
					// exception, with the last wavelet described in strWavelets.
					return;

				} catch (Exception ex) {
					err = ex;
				}

				Logger.logError(activity, TAG, "47385 "//
						+ "WAVELET ir[" + model.impulseResponse.samples.length + "] sr=" + model.sampleRate//
						+ " bruteForce=" + bruteForce//
						+ " waveletBandWidthOnePerOct=" + bandWidthPerOctave//
						+ " tMax_ms=" + tMaxMs//
						+ "\n" + strWavelets, err);
			}

		}

	}

	/**
	 * Upper bound on the frequency ratio between neighbouring columns, about the square root of
	 * two.
	 */
	private static final double MIN_OCTAVE_STEP = 1.41421356237;

	// 1 / pi^(1/4) normalization of the wavelet
	private final static double NORM_FACTOR = 1d / Math.sqrt(Math.sqrt(Math.PI));

	static Signal buildFilter(Activity activity, int sampleRate, double lowestWaveletFrequencyHz, double wv_f0) {

		double safeLowHz = lowestWaveletFrequencyHz;

		// Filter length falls as frequency rises, e.g. 48000 * 5 / 0.3 / 100 Hz = 8000 values,
		// i.e. 4000 complex taps stored re/im interleaved.
		int len = (int) (sampleRate * 5 / wv_f0 / (safeLowHz));

		int numSamples = len / 2;
		Signal exp = new Signal(numSamples * 2, activity, sampleRate, Signal.Content.RE_IMAG);

		double t0;
		double k = sampleRate;//
		double w = 2 * Math.PI * (lowestWaveletFrequencyHz);

		for (int i = 0; i < numSamples; i++) {
			// Taps begin at t = 0 and cover only positive time; run mirrors them for earlier
			// samples.
			t0 = i / k;

			double s = wv_f0;
			Complex chirp = calcWavelet(t0, w, 1 / s);

			exp.samples[i * 2] = chirp.re;
			exp.samples[i * 2 + 1] = chirp.im;

		}

		return exp;
	}

	public static Measurement.AnalysisResult buildScales(Activity activity, double wavelet_bandWidthPerOctave, boolean useSlowMethod, double maxTime_ms,
			Measurement model) {

		Measurement.AnalysisResult result = new Measurement.AnalysisResult();
		try {
			double flow = model.freqLow;
			double fhigh = model.freqHigh;

			// Both band edges are raised to at least 20 Hz.
			flow = Math.max(20, flow);
			fhigh = Math.max(20, fhigh);

			int speedOfSound = SetupPreferenceActivity.speedOfSound;

			int k = ModeTable.entries.length / 3;

			// The ratio 2^(bw/2) is clamped between 1.0293022 and MIN_OCTAVE_STEP.
			result.freqRatio = Math.min(MIN_OCTAVE_STEP, result.freqRatio = Math.max(result.freqRatio = Math.pow(2.0, wavelet_bandWidthPerOctave / 2), 1.0293022));

			String added = "";
			// With k octave passes, coef = i * coefCount / octave is exact, because octave never
			// exceeds coefCount.
			int coefCount = (int) Math.pow(2, k - 1);

			scaleLoop:
			for (int octaveNo = 0; octaveNo < k; octaveNo++) {
				int octave = (int) Math.pow(2, octaveNo);

				double safeLowHz = octave * flow;

				// Time step is one period of the octave's base frequency; setStepSamples keeps the
				// value from the last octave reached.
				result.timeStepMs = 1000 / safeLowHz;
				Measurement.setStepSamples((int) (model.sampleRate * result.timeStepMs / 1000));

				for (int i = 0; result.timeStepMs * i < maxTime_ms; i++) {

					// skip start times already added for a previous octave
					int coef = i * coefCount / octave;
					String ent = " " + coef + " ";
					// Spaces around each number stop 1 matching inside 10. Example k = 3: octave 1
					// adds 0, 4, 8 and so on, and octave 2 skips even i, adding only the half
					// steps 2, 6 and so on.
					if (added.indexOf(ent) >= 0) {
						continue;
					}
					added = added + ent;

					// The slow method scans from flow at every start time; otherwise the grid
					// starts at the octave base, never above fhigh / 2.
					double flowAtIndex = Math.min(fhigh / 2, useSlowMethod ? flow : safeLowHz);

					Vector<Double> freqs = new Vector<Double>();
					for (double f = flowAtIndex; f < fhigh; f = f * result.freqRatio) {
						freqs.add(f);
					}

					Measurement.AnalysisResult.ScaleEntry p = new Measurement.AnalysisResult.ScaleEntry(i * result.timeStepMs, freqs.size());
					for (int t = 0; t < freqs.size(); t++) {
						p.freqs[t] = freqs.get(t);
					}

					result.scales.add(p);

					// Stops at 50 scales in total, across all octaves.
					if (result.scales.size() == 50) {
						break scaleLoop;
					}
				}
			}
			// Sorted by ScaleEntry's own ordering; an exception below leaves a partly filled
			// result that is still returned.
			Collections.sort(result.scales);

		} catch (Exception ex) {
			Logger.logError(activity, TAG, "37009 ", ex);
		}

		return result;
	}

	private static Complex calcWavelet(double t, double w, double a) {

		// Gaussian envelope times a complex oscillation at w
		double rA = (NORM_FACTOR / a) * Math.exp(-t * t * (w) * (w) * 0.02 / (2.0 * a * a));

		Complex exp = new Complex();
		exp.re = rA * Math.cos(w * t);
		exp.im = rA * Math.sin(w * t);

		return exp;
	}

}
