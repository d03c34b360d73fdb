/*
 * Takes a sample array into the frequency domain, doubles the lower-half bins, clears the upper
 * ones and transforms back. Any other direction returns the negated forward result.
 */
package com.calvirio.hifiapps.analysis;

import android.app.Activity;

public class HilbertTransform
{
    //----------------------------------------

    // make sure that argument includes real and imaginary component
    private static double[] transform(double[] _x,int dir,
                                      int format,Activity activity)
    {
        int _x_len = _x.length;
        Signal tmp = new Signal(_x,Signal.CopyMode.DEEP,activity,0,Signal.Content.UNKNOWN);

        if (dir == 1) {
            Fft.transform(_x_len,1,tmp,0);

            // zero negative frequencies
            double[] z = tmp.samples;
            // Bin 0 and bin len/2 are left unchanged. For example, with length 8, bins 1 to 3 are
            // doubled and bins 5 to 7 are zeroed.
            for (int i = 1; i < (_x_len/2); i++) {
                z[i] *= 2;
            }
            for (int i = (_x_len/2)+1; i < _x_len; i++) {
                z[i] = 0;
            }
            Fft.transform(_x_len,-1,tmp,0);
            return tmp.samples;

        }
        else {
            // Any dir other than 1 recurses once with dir 1, then flips the sign of every value.
            tmp.samples = transform(_x,1,0,activity);
            double[] z = tmp.samples;
            for (int i = 0; i < z.length; i++) {
                z[i] = - z[i];
            }
            return z;
        }
    }

    //----------------------------------------

    public static double[] hilbert(double[] x,Activity activity) {
        return transform(x,1,0,activity);
    }

    //----------------------------------------

}
