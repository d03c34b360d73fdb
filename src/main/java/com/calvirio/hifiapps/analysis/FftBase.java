package com.calvirio.hifiapps.analysis;

/**
 * Forward real FFT with FFTPACK's packed output: r[0] is the DC sum, r[2k-1] and r[2k] the real
 * and imaginary part of bin k (kernel e^(-2 pi i jk/n)), and for even n r[n-1] the Nyquist bin.
 * Unscaled. A power-of-two n goes through {@link Fft}; any other n is summed directly.
 */
public class FftBase {

    /** Fills the first 2n entries of the table with cos and sin of 2 pi k/n. */
    void initTable(int n, double[] wtable) {
        for (int k = 0; k < n; k++) {
            wtable[k] = Math.cos(2 * Math.PI * k / n);
            wtable[n + k] = Math.sin(2 * Math.PI * k / n);
        }
    }

    /** Transforms r in place; work must hold n entries. */
    void transformForward(int n, double[] r, double[] wtable, double[] work) {
        if (n < 2) {
            return;
        }
        if ((n & (n - 1)) == 0) {
            Signal complex = new Signal(2 * n, null);
            for (int j = 0; j < n; j++) {
                complex.samples[2 * j] = r[j];
            }
            Fft.transform(2 * n, 1, complex, 0);
            // Fft's forward kernel is e^(+i...), so the imaginary parts change sign here.
            r[0] = complex.samples[0];
            for (int k = 1; 2 * k < n; k++) {
                r[2 * k - 1] = complex.samples[2 * k];
                r[2 * k] = -complex.samples[2 * k + 1];
            }
            r[n - 1] = complex.samples[n];
            return;
        }
        System.arraycopy(r, 0, work, 0, n);
        for (int k = 0; 2 * k <= n; k++) {
            double re = 0, im = 0;
            for (int j = 0; j < n; j++) {
                int t = (int) ((long) j * k % n);
                re += work[j] * wtable[t];
                im -= work[j] * wtable[n + t];
            }
            if (k == 0) {
                r[0] = re;
            } else if (2 * k == n) {
                r[n - 1] = re;
            } else {
                r[2 * k - 1] = re;
                r[2 * k] = im;
            }
        }
    }
}
