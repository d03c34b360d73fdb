package com.calvirio.hifiapps.analysis;

/**
 * The fixed frequency grid of the measurement curves: 24 points per octave from 20 Hz, 241 points
 * up to 20480 Hz. Curve indices of Measurement.levelAt are indices into this table.
 */
public class ModeTable {
    public static final int POINTS_PER_OCTAVE = 24;
    public static final double[] frequencies = new double[10 * POINTS_PER_OCTAVE + 1];
    /** Third-octave bands; length / 3 is the number of octaves the wavelet analysis spans. */
    public static final double[] entries = FrequencyBands.frequencies;

    static {
        for (int i = 0; i < frequencies.length; i++) {
            frequencies[i] = 20.0 * Math.pow(2.0, (double) i / POINTS_PER_OCTAVE);
        }
    }

    /** Index in from..to-1 whose frequency is nearest to hz on a log scale; callers pass 0 for x. */
    public static int nearestIndex(double hz, int from, int to, int x) {
        int best = from;
        for (int i = from; i < to; i++) {
            if (Math.abs(Math.log(frequencies[i] / hz)) < Math.abs(Math.log(frequencies[best] / hz))) {
                best = i;
            }
        }
        return best;
    }
}
