package com.calvirio.hifiapps.analysis;

/**
 * A complex spectrum as interleaved (re, im) bins; bin i of n lies at i / n * sample rate.
 */
public class Spectrum {
    public double[] fftData;

    public Spectrum(double[] fftData) {
        this.fftData = fftData;
    }
}
