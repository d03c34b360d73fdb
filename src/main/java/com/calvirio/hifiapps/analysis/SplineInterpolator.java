package com.calvirio.hifiapps.analysis;

import android.app.Activity;

import java.util.Vector;

/**
 * One-dimensional interpolation through given points: linear, natural cubic spline or monotone
 * cubic Hermite (Fritsch-Carlson). Outside the points the end values are held.
 */
public class SplineInterpolator {

    public enum SplineType {SplineTypeLinear, SplineTypeCubicApproxC2, SplineTypeHermite}

    public enum AxisType {AxTyLinXLinY, AxTyLogXLogY}

    /**
     * Interpolates magnitude and phase given at np points x (ascending) to the nOut points xOut and
     * writes Complex.fromPolar(magnitude, phase) to out. With AxTyLogXLogY the magnitude is
     * interpolated as log(magnitude) over log(x). Returns false when the points do not allow it.
     */
    public static boolean solve(Activity activity, Signal x, Signal magnitude, Signal phase, int np,
                                Signal xOut, int nOut, Complex.ComplexList out, SplineType type, AxisType axis) {
        if (np < 2) {
            return false;
        }
        boolean log = axis == AxisType.AxTyLogXLogY;
        double[] xs = new double[np];
        double[] ms = new double[np];
        for (int i = 0; i < np; i++) {
            xs[i] = log ? Math.log(x.samples[i]) : x.samples[i];
            ms[i] = log ? Math.log(magnitude.samples[i]) : magnitude.samples[i];
            if (Double.isNaN(xs[i]) || Double.isInfinite(xs[i]) || (i > 0 && xs[i] <= xs[i - 1] && type != SplineType.SplineTypeLinear)) {
                return false;
            }
        }
        double[] ps = new double[np];
        System.arraycopy(phase.samples, 0, ps, 0, np);
        double[] mSlopes = slopes(xs, ms, np, type);
        double[] pSlopes = slopes(xs, ps, np, type);
        for (int i = 0; i < nOut; i++) {
            double at = log ? Math.log(xOut.samples[i]) : xOut.samples[i];
            double m = value(xs, ms, mSlopes, np, at, type);
            double p = value(xs, ps, pSlopes, np, at, type);
            out.values.set(i, Complex.fromPolar(log ? Math.exp(m) : m, p));
        }
        return true;
    }

    /** Linear interpolation of ys over xs at x. */
    public static double evaluate(Signal xs, Signal ys, int np, double x) {
        return value(xs.samples, ys.samples, null, np, x, SplineType.SplineTypeLinear);
    }

    /** Fills every entry of out with the natural cubic spline through (xs, ys); xs ascending. */
    public static void interpolate(Vector<Integer> xs, Vector<Double> ys, double[] out) {
        int n = Math.min(xs.size(), ys.size());
        if (n == 0) {
            return;
        }
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = xs.get(i);
            y[i] = ys.get(i);
        }
        SplineType type = n < 3 ? SplineType.SplineTypeLinear : SplineType.SplineTypeCubicApproxC2;
        double[] s = slopes(x, y, n, type);
        for (int i = 0; i < out.length; i++) {
            out[i] = value(x, y, s, n, i, type);
        }
    }

    /**
     * Cubic: second derivatives of the natural spline. Hermite: Fritsch-Carlson slopes. Linear:
     * null.
     */
    private static double[] slopes(double[] x, double[] y, int n, SplineType type) {
        if (type == SplineType.SplineTypeLinear || n < 2) {
            return null;
        }
        double[] s = new double[n];
        if (type == SplineType.SplineTypeHermite) {
            double[] delta = new double[n - 1];
            for (int i = 0; i < n - 1; i++) {
                delta[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]);
            }
            s[0] = delta[0];
            s[n - 1] = delta[n - 2];
            for (int i = 1; i < n - 1; i++) {
                if (delta[i - 1] * delta[i] <= 0) {
                    s[i] = 0;
                } else {
                    double h0 = x[i] - x[i - 1], h1 = x[i + 1] - x[i];
                    double w1 = 2 * h1 + h0, w2 = h1 + 2 * h0;
                    s[i] = (w1 + w2) / (w1 / delta[i - 1] + w2 / delta[i]);
                }
            }
            return s;
        }
        // natural spline: tridiagonal system for the second derivatives, ends fixed at 0
        double[] c = new double[n];
        double[] d = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double h0 = x[i] - x[i - 1], h1 = x[i + 1] - x[i];
            double b = 2 * (h0 + h1) - h0 * c[i - 1];
            c[i] = h1 / b;
            d[i] = (6 * ((y[i + 1] - y[i]) / h1 - (y[i] - y[i - 1]) / h0) - h0 * d[i - 1]) / b;
        }
        for (int i = n - 2; i > 0; i--) {
            s[i] = d[i] - c[i] * s[i + 1];
        }
        return s;
    }

    private static double value(double[] x, double[] y, double[] s, int n, double at, SplineType type) {
        if (at <= x[0]) {
            return y[0];
        }
        if (at >= x[n - 1]) {
            return y[n - 1];
        }
        int k = 0;
        while (k < n - 2 && at > x[k + 1]) {
            k++;
        }
        double h = x[k + 1] - x[k];
        if (h == 0) {
            return y[k + 1];
        }
        double t = (at - x[k]) / h;
        if (type == SplineType.SplineTypeLinear || s == null) {
            return y[k] + t * (y[k + 1] - y[k]);
        }
        if (type == SplineType.SplineTypeHermite) {
            double t2 = t * t, t3 = t2 * t;
            return (2 * t3 - 3 * t2 + 1) * y[k] + (t3 - 2 * t2 + t) * h * s[k]
                    + (-2 * t3 + 3 * t2) * y[k + 1] + (t3 - t2) * h * s[k + 1];
        }
        double a = 1 - t;
        return a * y[k] + t * y[k + 1] + ((a * a * a - a) * s[k] + (t * t * t - t) * s[k + 1]) * h * h / 6;
    }
}
