package com.calvirio.hifiapps.audio_spa;

import android.app.Activity;

import com.calvirio.hifiapps.audio.SignalGenerator.ZeroCrossMode;
import com.calvirio.hifiapps.util.Logger;

import java.util.Vector;

/**
 * Generates a sin waveform with arbitrary frequency and amplitude.
 */
public class SineResonator {

	private static final String TAG = "b";
	private double y1;
	private double y2;
	private double y3;
	private double y4;
	private double sampleRate;
	private double frequency;
	private double startY2;
	private double twoCos;
	private double gain;
	private boolean firstBlock = true;
	long lastIndex = 0;

	public SineResonator(double frequency, double sampleRate, double amplitude) {
		this.sampleRate = sampleRate;
		this.frequency = frequency;
		double omega = 0 + 2. * Math.PI * frequency / sampleRate;

		y1 = 0;
		// With y1 = 0 this starts the sequence -amplitude*sin(n*omega).
		y2 = Math.cos(omega + 1 * Math.PI / 2) * amplitude;
		startY2 = y2;
		y3 = -1;
		y4 = Math.cos(omega + 2 * Math.PI / 2) * amplitude;
		y3 = +1 * amplitude;
		y4 = Math.cos(omega + 0 * 0 * Math.PI / 2) * amplitude;
		gain = y4;
		twoCos = 2. * Math.cos(omega);
	}

	private double computeTwoCos() {
		return 2 * Math.cos(2 * Math.PI * frequency / sampleRate);
	}

	/**
	 * Adds the sine to the buffer.
	 * 
	 * @param OUTSamples
	 *            buffer to fill in
	 * @param OUTstartIndex
	 *            write to buffer from this index
	 * @param OUTlength
	 *            number of samples to write, limited by the buffer size
	 * @param OUTzeroCrossMode
	 *            NULLDURCHGANG zeroes the samples after the found zero crossing
	 */
	public void generate(double[] OUTSamples, int OUTstartIndex,
			int OUTlength, ZeroCrossMode OUTzeroCrossMode) {
		int OUTstopIndex = Math.min(OUTstartIndex + OUTlength - 2,
				OUTSamples.length - 2);

		// The first call writes the start state instead of adding it; firstBlock is shared with
		// generateInterleaved.
		if (firstBlock) {
			firstBlock = false;
			OUTSamples[OUTstartIndex + 0] = y1;
			OUTSamples[OUTstartIndex + 1] = y2;
			OUTstartIndex += 2;
		}

		// generate blocks of 2 samples at a time
		int index = OUTstartIndex;
		while (index <= OUTstopIndex) {
			// Recurrence y[n] = 2cos(omega)*y[n-1] - y[n-2]; y1 and y2 take turns as the older
			// sample. Results are added, so the buffer must start cleared or hold signals to mix
			// into.
			OUTSamples[index + 0] += y1 = twoCos * y2 - y1;
			OUTSamples[index + 1] += y2 = twoCos * y1 - y2;
			index += 2;
		}

		if (OUTzeroCrossMode == ZeroCrossMode.NULLDURCHGANG) {
			// find OUTLastZeroCrossing
			int OUTLastZeroCrossing = OUTstopIndex;
			// Half a period in samples, e.g. 48000 / 1000 / 2 = 24; the backward scan keeps the
			// lowest crossing in that window.
			int searchWidth = (int) (sampleRate / frequency / 2.0);
			int i = OUTLastZeroCrossing;
			while ((i > 0) && (i > (OUTstopIndex - searchWidth))) {
				if (OUTSamples[i] * OUTSamples[i + 1] < 0) {
					OUTLastZeroCrossing = i;
				}
				i--;
			}

			// zero out the rest
			index = OUTLastZeroCrossing + 1;
			// Overwrites with 0 from after the crossing through stopIndex + 1; with no crossing
			// only stopIndex + 1 is cleared.
			while (index <= OUTstopIndex + 1) {
				OUTSamples[index] = 0;
				index++;
			}
		}

	}

	public void generateWithTriggers(Activity activity, long indexOfOUTSamples0,
			double[] OUTSamples, int OUTstartIndex, int length,
			ZeroCrossMode zeroCrossMode, Vector<Integer> OUTtriggers, double triggerLevel,
			boolean triggerHL, int _dIndexMinimum) {
		try {
			int OUTstopIndex = Math.min(OUTstartIndex + length - 2,
					OUTSamples.length - 2);
	
			// generate blocks of 2 samples at a time
			int index = OUTstartIndex;
			while (index <= OUTstopIndex) {
				OUTSamples[index] += y1 = twoCos * y2 - y1;
				OUTSamples[index + 1] += y2 = twoCos * y1 - y2;
	
				long indexOfOUTSample = indexOfOUTSamples0 + index;
				// Only pairs more than _dIndexMinimum past the last checked pair are tested, and
				// lastIndex moves on every test, hit or not. triggerHL true looks for a rising
				// pass.
				if (indexOfOUTSample> lastIndex + _dIndexMinimum) {
					if ((triggerHL && OUTSamples[index] <= triggerLevel && OUTSamples[index + 1] > triggerLevel)
							|| (!triggerHL && OUTSamples[index] >= triggerLevel && OUTSamples[index + 1] < triggerLevel)) {
						OUTtriggers.add(new Integer(index));
					}
					lastIndex = indexOfOUTSample;
				}
				index += 2;
			}
	
			if (zeroCrossMode == ZeroCrossMode.NULLDURCHGANG) {
				// find OUTLastZeroCrossing
				int OUTLastZeroCrossing = OUTstopIndex;
				int searchWidth = (int) (sampleRate / frequency / 2.0);
				int i = OUTLastZeroCrossing;
				while ((i > 0) && (i > (OUTstopIndex - searchWidth))) {
					if (OUTSamples[i] * OUTSamples[i + 1] < 0) {
						OUTLastZeroCrossing = i;
					}
					i--;
				}
	
				// zero out the rest
				index = OUTLastZeroCrossing + 1;
				while (index <= OUTstopIndex + 1) {
					OUTSamples[index] = 0;
					index++;
				}
			}
		} catch (Exception e) {
			Logger.logError(activity, TAG, "43567 ", e);
		}
	}

	/**
	 * @return Frequency in Hz
	 */
	public double getFrequency() {
		return frequency;
	}

	// Writes two oscillator sequences interleaved, four values per step.
	public void generateInterleaved(double[] OUTSamples, int OUTlength) {
		int step = 4;
		if (OUTSamples.length % step != 0) {
			throw new IndexOutOfBoundsException("39827 _OUTSamples.length%"+step+"="
					+ OUTSamples.length % step + "!=0");
		}

		int index = 0;
		if (firstBlock) {
			firstBlock = false;
			OUTSamples[0] = y3;
			OUTSamples[1] = y1;
			OUTSamples[2] = y4;
			OUTSamples[3] = y2;
			index = step;
		}
		// On the first call slots 0 to 3 hold the start state.

		// generate
		while (index < OUTlength) {
			// y4 needs the new y3 and y2 the new y1, so each 4-value step holds two samples of
			// both sequences.
			OUTSamples[index + 0] = y3 = twoCos * y4 - y3;
			OUTSamples[index + 1] = y1 = twoCos * y2 - y1;

			OUTSamples[index + 2] = y4 = y3 * twoCos - y4;
			OUTSamples[index + 3] = y2 = twoCos * y1 - y2;
			index += step;
		}
	}

	/**
	 * Sets a new frequency and continues from the current phase.
	 * 
	 * @param frequency
	 *            new frequency in Hz
	 */
	public void setFrequency(double frequency) {
		double oldOmega = 2. * Math.PI * this.frequency / sampleRate;
		this.frequency = frequency;
		double omega = 0 + 2. * Math.PI * frequency / sampleRate;
		// Jetzt an vorhandene phi anpassen.
		twoCos = computeTwoCos();
		{
			// Phase aus y1 = A*cos(phi), y2 = A*cos(phi + oldOmega); the amplitude A is kept.
			// From 0 Hz (a constant level) or half the sample rate there is no phase to read: the
			// sine resumes with the built amplitude, hypot(gain, startY2).
			double built = Math.hypot(gain, startY2);
			double aSinPhi = Math.abs(Math.sin(oldOmega)) < 1e-9 ? Math.sqrt(Math.max(0, built * built - y1 * y1))
					: (y1 * Math.cos(oldOmega) - y2) / Math.sin(oldOmega);
			double phi = Math.atan2(aSinPhi, y1) + oldOmega;  // phase of y2, the last sample out
			double amp = Math.hypot(y1, aSinPhi);
			y1 = amp * Math.cos(phi - omega);
		}
	}
}
