package com.calvirio.hifiapps.audio_spa;

import com.calvirio.hifiapps.audio.SignalGenerator.WaveformType;

/**
 * Generates a square (SQARE) or triangle (TRIANGLE) wave of a given frequency and amplitude. The
 * phase runs on across calls, so consecutive blocks join without a step.
 */
public class ShapeOscillator {
	public double frequency;
	private final WaveformType shape;
	private final double sampleRate;
	private final double amplitude;
	// the phase (in periods) at the last frequency change, and the samples since then
	private double startPhase = 0;
	private long rendered = 0;

	public ShapeOscillator(WaveformType shape, double frequency, double sampleRate, double amplitude) {
		this.shape = shape;
		this.frequency = frequency;
		this.sampleRate = sampleRate;
		this.amplitude = amplitude;
	}

	public void setFrequency(double frequency) {
		startPhase += rendered * this.frequency / sampleRate;
		startPhase -= Math.floor(startPhase);
		rendered = 0;
		this.frequency = frequency;
	}

	/**
	 * Adds count samples to the buffer from start on. The square is +amplitude for the first half
	 * of each period and -amplitude for the second; the triangle rises from 0 to +amplitude, falls
	 * to -amplitude and rises back to 0.
	 */
	public void render(double[] samples, int start, int count) {
		int end = Math.min(start + count, samples.length);
		for (int i = start; i < end; i++) {
			double phase = startPhase + rendered++ * frequency / sampleRate;
			phase -= Math.floor(phase);
			if (shape == WaveformType.TRIANGLE) {
				samples[i] += amplitude * (phase < 0.25 ? 4 * phase : phase < 0.75 ? 2 - 4 * phase : 4 * phase - 4);
			} else {
				samples[i] += phase < 0.5 ? amplitude : -amplitude;
			}
		}
	}
}
