package com.calvirio.hifiapps.audio_spa;

import com.calvirio.hifiapps.analysis.FirKernel;
import com.calvirio.hifiapps.analysis.RealFft;

import java.util.Arrays;

/**
 * Averaged spectrum of 16-bit samples. Frames of fftLength samples overlap by half; each is
 * windowed and transformed, and the power spectra are summed until getSpectrum. Levels are in dB
 * of the amplitude relative to full scale: a full-scale sine gives a 0 dB peak.
 */
public class SpectrumAnalyzer {
	/** Frequency (Hz) and level (dB) of the highest bin of the last spectrum, DC left out. */
	public double maxFrequency;
	public double maxAmplitude;
	private final int fftLength;
	private final int sampleRate;
	private final RealFft fft;
	private final double[] window;
	private double windowSum = 0;
	private double windowSquareSum = 0;
	private final double[] frame;
	private final double[] data;
	private final double[] powerSum;
	private int filled = 0;
	private int averagedCount = 0;
	private double squareSum = 0;
	private long squareCount = 0;
	private double rms = Double.NaN;
	private double spectrumRms = Double.NaN;
	private boolean weighting = false;

	public SpectrumAnalyzer(int fftLength, int sampleRate, FirKernel.WindowType windowType) {
		this.fftLength = fftLength;
		this.sampleRate = sampleRate;
		fft = new RealFft(fftLength);
		window = new FirKernel(windowType, fftLength, FirKernel.FilterType.BAND_PASS, FirKernel.ScaleMode.ZERO_TO_ONE).kernel;
		for (double w : window) {
			windowSum += w;
			windowSquareSum += w * w;
		}
		frame = new double[fftLength];
		data = new double[fftLength];
		powerSum = new double[fftLength / 2 + 1];
	}

	/** A-weighting of the spectrum (IEC 61672) when true. */
	public void setWeighting(boolean weighting) {
		this.weighting = weighting;
	}

	public void addSamples(short[] samples, int count) {
		for (int i = 0; i < count; i++) {
			double x = samples[i] / 32768.0;
			squareSum += x * x;
			squareCount++;
			frame[filled++] = x;
			if (filled == fftLength) {
				addFrame();
				System.arraycopy(frame, fftLength / 2, frame, 0, fftLength - fftLength / 2);
				filled = fftLength - fftLength / 2;
			}
		}
	}

	// RealFft leaves data[0] = DC, data[2k-1], data[2k] = real and imaginary part of bin k, and
	// data[n-1] = the real Nyquist bin.
	private void addFrame() {
		for (int i = 0; i < fftLength; i++) {
			data[i] = frame[i] * window[i];
		}
		fft.transform(data);
		powerSum[0] += data[0] * data[0];
		for (int k = 1; k < fftLength / 2; k++) {
			powerSum[k] += data[2 * k - 1] * data[2 * k - 1] + data[2 * k] * data[2 * k];
		}
		powerSum[fftLength / 2] += data[fftLength - 1] * data[fftLength - 1];
		averagedCount++;
	}

	public int getAveragedCount() {
		return averagedCount;
	}

	/**
	 * The averaged spectrum in dB, fftLength / 2 + 1 bins of sampleRate / fftLength Hz each. Also
	 * sets the peak, the rms of the samples added since clear and the rms that the spectrum holds.
	 */
	public double[] getSpectrum() {
		double[] spectrum = new double[powerSum.length];
		int n = Math.max(1, averagedCount);
		double power = 0;
		int peak = 1;
		for (int k = 0; k < spectrum.length; k++) {
			double p = powerSum[k] / n;
			if (weighting) {
				p *= aWeighting(k * (double) sampleRate / fftLength);
			}
			// one-sided: every bin but DC and Nyquist stands for two
			power += (k == 0 || k == spectrum.length - 1) ? p : 2 * p;
			// a sine of amplitude a gives |X| = a * windowSum / 2
			spectrum[k] = 10 * Math.log10(Math.max(p * 4 / (windowSum * windowSum), 1e-20));
			if (k > 0 && spectrum[k] > spectrum[peak]) {
				peak = k;
			}
		}
		// parabola through the peak and its neighbours
		double offset = 0;
		if (peak < spectrum.length - 1) {
			double l = spectrum[peak - 1], c = spectrum[peak], r = spectrum[peak + 1];
			double d = l - 2 * c + r;
			offset = d < 0 ? 0.5 * (l - r) / d : 0;
		}
		maxFrequency = (peak + offset) * sampleRate / fftLength;
		maxAmplitude = spectrum[peak];
		spectrumRms = 10 * Math.log10(Math.max(power / (fftLength * windowSquareSum), 1e-20));
		rms = 10 * Math.log10(Math.max(squareSum / Math.max(1, squareCount), 1e-20));
		return spectrum;
	}

	/** Starts a new average; the overlap of the current frame is kept. */
	public void clear() {
		Arrays.fill(powerSum, 0);
		averagedCount = 0;
		squareSum = 0;
		squareCount = 0;
	}

	/** Rms in dB of full scale of the samples up to the last getSpectrum. */
	public double getRms() {
		return rms;
	}

	/** Rms in dB of full scale that the last spectrum holds (with the weighting, if on). */
	public double getSpectrumRms() {
		return spectrumRms;
	}

	private static double aWeighting(double f) {
		double f2 = f * f;
		double ra = 12194.0 * 12194.0 * f2 * f2 / ((f2 + 20.6 * 20.6)
				* Math.sqrt((f2 + 107.7 * 107.7) * (f2 + 737.9 * 737.9)) * (f2 + 12194.0 * 12194.0));
		// +2.0 dB, i.e. a factor of 1.585 in power, puts 1 kHz at 0 dB
		return ra * ra * 1.585;
	}
}
