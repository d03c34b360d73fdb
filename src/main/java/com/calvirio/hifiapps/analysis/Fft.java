package com.calvirio.hifiapps.analysis;

/**
 * In-place complex FFT on interleaved (re, im) samples. n counts doubles, so n / 2 complex points,
 * a power of two. isign 1 is the forward transform with kernel e^(+2 pi i jk/N); isign -1 is the
 * inverse, e^(-2 pi i jk/N), scaled by 1/N so that both in a row give the input back.
 * ImpulseResponses.shiftPhase relies on this sign: a delay D shows as e^(+i w D) in the spectrum.
 */
public class Fft {

    public static void transform(int n, int isign, Signal signal, int offset) {
        double[] data = signal.samples;
        int points = n / 2;
        // bit-reversal permutation of the complex points
        for (int i = 0, j = 0; i < points; i++) {
            if (i < j) {
                int a = offset + 2 * i, b = offset + 2 * j;
                double re = data[a], im = data[a + 1];
                data[a] = data[b];
                data[a + 1] = data[b + 1];
                data[b] = re;
                data[b + 1] = im;
            }
            int bit = points >> 1;
            while (bit > 0 && (j & bit) != 0) {
                j ^= bit;
                bit >>= 1;
            }
            j |= bit;
        }
        for (int len = 2; len <= points; len <<= 1) {
            double angle = isign * 2 * Math.PI / len;
            double stepRe = Math.cos(angle), stepIm = Math.sin(angle);
            for (int start = 0; start < points; start += len) {
                double wRe = 1, wIm = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = offset + 2 * (start + k), b = offset + 2 * (start + k + len / 2);
                    double tRe = data[b] * wRe - data[b + 1] * wIm;
                    double tIm = data[b] * wIm + data[b + 1] * wRe;
                    data[b] = data[a] - tRe;
                    data[b + 1] = data[a + 1] - tIm;
                    data[a] += tRe;
                    data[a + 1] += tIm;
                    double w = wRe * stepRe - wIm * stepIm;
                    wIm = wRe * stepIm + wIm * stepRe;
                    wRe = w;
                }
            }
        }
        if (isign == -1) {
            for (int i = offset; i < offset + n; i++) {
                data[i] /= points;
            }
        }
    }

}
