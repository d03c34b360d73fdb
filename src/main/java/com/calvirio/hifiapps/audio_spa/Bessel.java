package com.calvirio.hifiapps.audio_spa;

/**
 * Modified Bessel function of the first kind, order zero, as the Kaiser window needs it.
 */
public class Bessel {

    /** I0(x) from its power series, summed until the terms no longer change the sum. */
    public static double i0(double x) {
        double sum = 1.0;
        double term = 1.0;
        double half = x / 2.0;
        for (int k = 1; k < 500; k++) {
            term *= (half / k) * (half / k);
            sum += term;
            if (term < sum * 1e-16) {
                break;
            }
        }
        return sum;
    }
}
