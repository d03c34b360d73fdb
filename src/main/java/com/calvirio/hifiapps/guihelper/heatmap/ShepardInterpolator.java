/*
 * Estimates a value at a pixel from scattered samples given as parallel coordinate and value
 * arrays, either by inverse-squared-distance weighting over every point or by taking the nearest
 * point within a small radius.
 */
package com.calvirio.hifiapps.guihelper.heatmap;

public class ShepardInterpolator {

	private int[] xs, ys;
	private double[] values;
	private double fallback; // Value returned by nearestOrFallback() if the
								// closest value is > 7 px away
	private double power;

	public ShepardInterpolator(int[] xs, int[] ys, double[] vals,
			double fallbackValue, double power) {
		this.xs = xs;
		this.ys = ys;
		this.values = vals;
		this.fallback = fallbackValue;
		// Squared here and applied to the vertical squared distance in interpolate, so power 2
		// weights dy² by 4; zero becomes 1.
		this.power = power * power;
		this.power = (this.power == 0) ? 1 : this.power;
	}

	public double nearestOrFallback(int x, int y) {
		double dist = fallback, min = Double.MAX_VALUE;
		for (int i = 0; i < xs.length; i++) {
			double distSq = (x - xs[i]) * (x - xs[i]) + (y - ys[i]) * (y - ys[i]);
			// A squared distance below 50 means within about 7 px; on ties the earlier point wins.
			if (distSq < min && distSq < 50) {
				dist = values[i];
				min = distSq;
			}
		}
		return dist;
	}

	public double interpolate(int x, int y) {
		double numerator = 0.0, denominator = 0.0, dist;
		for (int i = 0; i < xs.length; i++) {
			double distTmp = ((x - xs[i]) * (x - xs[i]) + (y - ys[i]) * (y - ys[i])
					* power);
			dist = Math.sqrt(distTmp);
			// A sample exactly on the pixel returns its own value, avoiding division by zero.
			if (dist == 0.0) {
				numerator = values[i];
				denominator = 1;
				break;
			}
			double w = 1.0 / (dist * dist);
			denominator += w;
			numerator += w * values[i];
		}
		// With no points this is 0/0, giving NaN.
		return numerator / denominator;
	}
}
