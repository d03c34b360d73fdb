package com.calvirio.hifiapps.analysis;

import android.app.Activity;

import com.calvirio.hifiapps.audio.GeneratorSettings;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;

/**
 * Helper functions for the Fast Fourier transform (FFT) and the inverse FFT
 */
class FftUtils
{
    private static final String TAG="i";


    /**
     * Compute the Fast Fourier transform of the signal for lengths that are not a power of two.
     * This function is called by {@link #fft}.
     *
     * Iterative implementation of the decimation-in-frequency algorithm.
     * The result is rearranged by digit reversal and normalized by the length.
     */
    static Boolean fftMixedRadix(ComplexVector fr, int n)
    {
        // smallest prime factor of radix
        int p = smallestFactor(n);

        // modulus at each iteration
        int m = n / p;

        // exponent of radix
        int exp = 1;

        // Worked sequence for n = 12: (p, m, exp) runs (2, 6, 1), (2, 3, 2), (3, 1, 4). Then
        // smallestFactor(1) gives 1, exp becomes 12 and the loop ends.
        int i;


        // for each iteration
        while (exp < n)
        {
            // multiplication term of current iteration
            int omegaPrimeK = exp * p;

            // Gentleman-Sande algorithm
            if (p == 2)
            {
                /* Special Case for Factor-2 FFT */
                if (exp == 1)
                {
                    // First radix-2 stage: the twiddle factor of the only block is 1, so point i
                    // is combined with point i + m without a multiplication.
                    for (i = 0; i < m; i++)
                    { // FFT2 without mult
                        Complex fr_hi = fr.values.get(m + i);
                        // The upper slot must be written first because it needs the lower slot's
                        // old value; swapping these two lines changes the result.
                        fr.values.set(m + i, Complex.subtract(fr.values.get(i), fr_hi));
                        fr.values.set(i, Complex.add(fr.values.get(i), fr_hi));
                    }
                } else
                {
                    /* complex FFT butterfly */
                    for (i = 0; i < exp; i++)
                    { // (je Block)
                        // Blocks are p * m entries long and, after the earlier stages, lie in
                        // digit-reversed order, so block i starts at digitReverse(i, exp) * p * m.
                        int kjBase = digitReverse(i, exp) * p * m;
                        int kjStop = kjBase + m;

                        // All points of a block share this twiddle factor, so it is computed once
                        // per block.
                        Complex rootOfUnity = Complex.rootOfUnity(i, omegaPrimeK);
                        for (int kj = kjBase; kj < kjStop; kj++)
                        {
                            // (je Punkt in Block)
                            Complex fr_hi =
                                    Complex.multiply(rootOfUnity, fr.values.get(m + kj));
                            fr.values.set(m + kj, Complex.subtract(fr.values.get(kj), fr_hi));
                            fr.values.set(kj, Complex.add(fr.values.get(kj), fr_hi));
                        }
                    }
                }
            } else
            {
                /* General complex FFT Butterfly */
                // Generic Code for other radix
                ComplexVector hi= new ComplexVector(p);
                for (i = 0; i < exp; i++)
                { // for each block
                    int kjBase = digitReverse(i, exp) * p * m;
                    int kjStop = kjBase + m;

                    for (int kj = kjBase; kj < kjStop; kj++)
                    { // for each point in block
                        // All p inputs of a point, spaced m apart, are gathered into hi before any
                        // is overwritten, since each of the p outputs depends on all of them.
                        for (int kh = 0; kh < p; kh++)
                        {
                            hi.values.set(kh, fr.values.get(kj + (kh * m)));
                        }
                        for (int kh = 0; kh < p; kh++)
                        {
                            // Evaluating the p gathered values as a polynomial at a root of unity
                            // of order exp * p gives one output of a length-p DFT with the stage
                            // twiddle folded in. This costs p * p steps per point, so a large
                            // prime factor of n makes this path slow.
                            fr.values.set(kj + (kh * m), evaluatePolynomial(hi, p,
                                    Complex.rootOfUnity((kh * exp) + i,
                                            omegaPrimeK)));
                        }
                    }
                }
            }
            // next prime factor
            p = smallestFactor(m);
            // next modulus
            m = m / p;
            // product of prime powers
            exp = omegaPrimeK;
        }
        // rearrange output to be normally-ordered
        permuteCycles(fr, n);

        // normalize result
        for (i = 0; i < n; i++)
        {
            // Both fft paths divide by the length, so callers get the same scaling whichever path
            // fft picks.
            fr.values.set(i, Complex.divide(fr.values.get(i), n));
        }
        // This path never reports failure.
        return Boolean.TRUE;
    }


    /**
     * Power of 2 FFT
     * optimized (fastest) version for power of two
     * Implementation of the decimation-in-frequency algorithm.
     * The result is rearranged by bit reversal and normalized by the length.
     */
    static void fftRadix2(ComplexVector fr, int n)
    {
        // n must be a power of two. Each stage halves m and doubles the block count: n = 8 runs m
        // = 4 (one block), then 2 (two blocks), then 1 (four blocks).
        Complex a;

        // half FFT size
        int m = n >> 1;

        /* first stage: complex FFT Butterfly without multiplication */
        for (int b = 0; b < m; b++)
        { // for each block
            a = fr.values.get(m + b);
            // Upper slot first, as in the mixed-radix path: it reads the lower slot's old value.
            fr.values.set(m + b, Complex.subtract(fr.values.get(b), a));
            fr.values.set(b, Complex.add(fr.values.get(b), a
            ));
        }


        for (int blocks = 2; blocks < n; blocks <<= 1)
        { // number of blocks doubles, block size halves
            m >>= 1;

            /* complex FFT Butterfly computation */
            for (int b = 0; b < blocks; b++)
            { // for each block
                // Block b uses index b of the roots of unity of order 2 * blocks, shared by every
                // point in the block.
                Complex xy = Complex.rootOfUnity(b, blocks << 1);
                // Blocks are 2 * m long and sit in bit-reversed order, so block b starts at
                // bitReverseIndex(b, blocks) * 2 * m, and its upper half starts m further on.
                int x1Base = (bitReverseIndex(b, blocks) << 1) * m;
                int x1Stop = x1Base + m;

                for (int x1 = x1Base; x1 < x1Stop; x1++)
                { // butterfly

                    // (DIF)
                    a = Complex.multiply(xy, fr.values.get(m + x1));
                    fr.values.set(m + x1, Complex.subtract(fr.values.get(x1), a));
                    fr.values.set(x1, Complex.add(fr.values.get(x1), a));
                }
            }
        }

        // rearrange output to be normally-ordered
        bitReverse(fr, n);

        // normalize output
        for (int x1 = 0; x1 < n; x1++)
        {
            // normalize complex vector
            fr.values.set(x1, Complex.divide(fr.values.get(x1), n));
        }
        return;
    }

    /**
     * Find smallest prime factor of number
     * @param number integer
     */
    static int smallestFactor(int number)
    {
        // 0, 1 and negative numbers give 1. fftMixedRadix and digitReverse rely on
        // smallestFactor(1) == 1, which leaves m or q at 1 and ends their loops.
        if (number < 2)
        {
            return 1;
        }

        if ((number % 2) == 0)
        {
            return 2;
        }

        int candidate = 3;
        // Comparing with number / candidate instead of candidate * candidate keeps the square
        // bound from overflowing for large int values.
        int maximum = number / candidate;
        // Only odd candidates are tried after 2. Example: 49 tries 3, 5, then 7 and returns 7. For
        // 13 the loop stops at 5 because 13 / 5 = 2, so 13 itself is returned as prime.
        while (candidate <= maximum && (number % candidate) != 0)
        {
            candidate += 2;
            maximum = number / candidate;
        }

        // Return smallest possible factor
        return (candidate <= maximum ? candidate : number);
    }

    /**
     * Powers of two, including 1, go to fftRadix2 and everything else goes to fftMixedRadix. Both
     * transform in place and divide by np.
     */
    static Boolean fft(ComplexVector invpoly, int np)
    {
        // np & (np - 1) clears the lowest set bit, so it is non-zero exactly when more than one
        // bit is set: 12 & 11 = 8, 16 & 15 = 0.
        if ((np & (np - 1)) > 0)
        { // not a power of two
            return fftMixedRadix(invpoly, np);
        } else
        {
            fftRadix2(invpoly, np);
            return Boolean.TRUE;
        }
    }

    /**
     * Returns the digit reverse of number given radix
     */
    static int digitReverse(int number, int radix)
    {
        // radix is the product of all the bases, not a single base. Values below 2 have no digits
        // to reverse.
        if (radix < 2)
        {
            /* Nothing to do */
            return number;
        }

        // The digits of number are read least significant first, with the smallest prime factors
        // of radix as bases, and each digit gets the weight of the mirrored position. Example:
        // radix 12 (bases 2, 2, 3), number 5 = 1*1 + 0*2 + 1*4. The weights 6, 3, 1 give 6 + 0 + 1
        // = 7. For a power of two the result equals bitReverseIndex.
        int reversed = 0;
        int p = smallestFactor(radix);
        int q = radix / p;
        int k = 1;
        while (k < radix)
        {
            reversed += (((number / k) % p) * q);
            k *= p;
            p = smallestFactor(q);
            q = q / p;
        }
        return reversed;


    }


    /**
     * Permute digits of the complex vector
     */
    static void permuteCycles(ComplexVector filterArray, int length)
    {
        // Index 0 and length - 1 are skipped because all-zero and all-maximal digits reverse to
        // themselves.
        for (int i = 1; i < length - 1; i++)
        {
            int j, k;
            for (j = i, k = digitReverse(j, length); i > k; j = k, k = digitReverse(j, length))
            {
                // advance to for minimum k on cycle
            }
            if (i == k)
            { // start cycle with minimum k
                j = i;
                k = digitReverse(j, length);
                // The cycle is rotated with one temporary. Each slot takes the value from its
                // digit-reversed index, and the last slot receives the saved value of i.
                Complex temp = filterArray.values.get(i);
                for (; i != k; )
                {
                    filterArray.values.set(j, filterArray.values.get(k));
                    j = k;
                    k = digitReverse(j, length);
                }
                filterArray.values.set(j, temp);
            }
        }
    }

    /**
     * Evaluation of a complex polynomial at complex position a
     */
    static Complex evaluatePolynomial(ComplexVector poly,
                                      int length, Complex a)
    {
        // Horner's rule: poly[0] is the constant term and poly[length - 1] the highest power.
        // Example: (1, 2, 3) at 2 gives (3*2 + 2)*2 + 1 = 17. A length of 0 yields zero.
        Complex s = new Complex(0.0, 0.0);
        if (length > 0)
        {
            s = poly.values.get(length - 1);
            for (int j = length - 1; j > 0; j--)
            {
                s = Complex.add(Complex.multiply(a, s),poly.values.get(j - 1));
            }
        }
        return (s);
    }

    /**
     * Bit-reverse order of the complex vector with the filter values
     */
    static void bitReverse(ComplexVector filterArray, int length)
    {

        int newIndex;
        // Function Body
        for (int i = 0; i < length; i++)
        {
            newIndex = bitReverseIndex(i, length);
            // Swapping only when i < newIndex exchanges each pair once, since a second swap would
            // undo the first.
            if (i < newIndex)
            {
                Complex temp = filterArray.values.get(i);
                filterArray.values.set(i, filterArray.values.get(newIndex));
                filterArray.values.set(newIndex, temp);
            }
        }
    }

    /**
     * Copies element by element from source to destination, shifted by one position.
     */
    static void shiftCopy(Activity activity,
            ComplexVector source,
            ComplexVector destination)
    {
        // destination needs at least one more element than source. Its element 0 is never written,
        // and interpolate relies on that to keep its zero-frequency value.
        int sourceLength = source.values.size();
        for (int i=0;i<sourceLength;i++)
        {
            destination.values.set(i + 1, source.values.get(i));
        }
    }

    /**
     * Copies element by element from source to destination, shifted by one position.
     */
    static void shiftCopyDoubles(Activity activity,
                                        Signal source,
                                        Signal destination)
    {
        // destination needs at least one more sample than source, and its sample 0 is never
        // written.
        int sourceLength=source.samples.length;
        for (int i=0;i<sourceLength;i++)
        {
            destination.samples[i + 1] = source.samples[i];
        }
    }



    /////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    /////////////////////////////////////////////////////////////////


    /**
     * Interpolation types for {@link #interpolate}
     */

    enum  InterpolationType
    {
        IpTypLinear,
        IpTypPCHIPLogarithmic,
        IpTypLogarithmic,
        IpTypSplineLinear,
        IpTypSplineLogarithmic,
        IpTypPCHIPLinear
    }


    /**
     * Builds order coefficients from np points. settings.left holds frequencies normalized to
     * 0..1, and settings.right and settings.center give the pair passed to Complex.fromPolar at
     * each point. Returns null on rejected input, on a too-short fftLen, or when a fit or the
     * transform fails.
     */
    public static Signal interpolate(Activity activity,
                                         int order,
                                         GeneratorSettings.ChannelFilters settings,
                                         int np,
                                         int arbFftLen,
                                         InterpolationType iType,
                                         String sep)
    {
        if(order < 2 || np < 2){
            Logger.logError(activity,TAG,"94056 _order="+order+
                        " _np="+np,
                    null);
            return null;
        }
        // The frequency grid must start exactly at 0 and end exactly at 1. The loop below allows
        // equal neighbours but not decreasing ones.
        if(settings.left.samples[0]!=0.0 || settings.left.samples[np-1]!=1.0){
            Logger.logError(activity,TAG,"94057 _f.value[0]="+settings.left.samples[0]+
                            " _f.value[_np - 1]="+settings.left.samples[np-1],
                    null);
            return null;
        }
        for(int i=0;i<np-1;i++){
            if(settings.left.samples[i]>settings.left.samples[i+1]){
                Logger.logError(activity,TAG,
                        "94058 _f.value["+i+"]="+settings.left.samples[i]+
                                " _f.value[next]="+settings.left.samples[i+1],
                        null);
                return null;
            }
        }

        // find next power of 2 or set FFT length to given value
        int fftLen;
        // 0 picks the smallest power of two not below order, at least 2; for example, order 100
        // gives 128. Any other value is used as given, and the transform of length 2 * fftLen then
        // takes the mixed-radix path unless fftLen is a power of two.
        if (arbFftLen == 0)
        { // automatic
            fftLen = 2; // smallest
            while (fftLen < order)
            {
                fftLen <<= 1; // bit-shift
            }
        } else
        { // force
            fftLen = arbFftLen; // use given fftLen
        }

        // This also rejects negative forced lengths, without logging. Past this check fftLen >= 2,
        // so fftLen - 1 is never zero below.
        if (fftLen < order)
        {
            return null;
        }

        // "double-sided" vector of frequency response in the inverse polynomial
        int invpolylen=2*fftLen;
        // Entries 0..fftLen-1 carry the response, entry fftLen the Nyquist value, and the entries
        // above it the mirrored half filled in after interpolation.
        ComplexVector invpoly=new ComplexVector(invpolylen);


        Signal _f_freq = new Signal(fftLen,activity);

        // normalize frequency from 0 to 1. ($freq[0]=0 and $freq[length($freq)-1]=1)
        for(int i=0;i<fftLen;i++){
            // Evenly spaced from 0 to 1 inclusive; for example, fftLen 4 gives 0, 1/3, 2/3, 1.
            _f_freq.samples[i]= ((double)i) / (fftLen - 1);
        }

        switch (iType) {
            case IpTypLinear:
                SplineInterpolator.solve(activity,
                        settings.left,settings.right,settings.center,np,_f_freq,fftLen,invpoly,
                        SplineInterpolator.SplineType.SplineTypeLinear,
                        SplineInterpolator.AxisType.AxTyLinXLinY);
                break;
            case IpTypSplineLinear:
                if(!SplineInterpolator.solve(activity,
                        settings.left,settings.right,settings.center,np,_f_freq,fftLen,invpoly,
                        SplineInterpolator.SplineType.SplineTypeCubicApproxC2,
                        SplineInterpolator.AxisType.AxTyLinXLinY)){
                    Logger.logError(activity,TAG,"94060",null);
                    return null;
                }
                break;
            case IpTypPCHIPLinear:
                if(!SplineInterpolator.solve(activity,
                        settings.left,settings.right,settings.center,np,_f_freq,fftLen,invpoly,
                        SplineInterpolator.SplineType.SplineTypeHermite,
                        SplineInterpolator.AxisType.AxTyLinXLinY)){
                    Logger.logError(activity,TAG,"94062",null);
                    return null;
                }
                break;
            case IpTypSplineLogarithmic:
            {
                // To avoid problems with logarithmic representation of zero frequency,
                // it is handled separately
                Signal _f_Rlog=new Signal(np,activity);
                Signal _f_Ilog=new Signal(np,activity);
                Signal _f_Flog=new Signal(np,activity);

                // Zero cannot lie on a logarithmic axis. The first grid point is moved to the
                // first non-zero output frequency and its values are evaluated there, while the
                // remaining points are copied unchanged.
                _f_Rlog.samples[0]=SplineInterpolator.evaluate(settings.left,settings.left,np,_f_freq.samples[1]);
                _f_Ilog.samples[0]=SplineInterpolator.evaluate(settings.left,settings.right,np,_f_freq.samples[1]);
                _f_Flog.samples[0]=SplineInterpolator.evaluate(settings.left,settings.center,np,_f_freq.samples[1]);
                for(int i=1;i<np;i++){
                    _f_Rlog.samples[i]=settings.left.samples[i];
                    _f_Ilog.samples[i]=settings.right.samples[i];
                    _f_Flog.samples[i]=settings.center.samples[i];
                }
                // set zero frequency manually.
                invpoly.values.set(0,Complex.fromPolar(
                        settings.right.samples[0],
                        settings.center.samples[0]));
                // The log-axis fit runs on fftLen - 1 output points with index 0 dropped, because
                // bin 0 already holds the value of the first grid point.
                Signal _f_logscale_freq = dropFirstValue(activity, _f_freq);
                ComplexVector newinvpoly = dropFirst(activity, invpoly);
                boolean logarithmic_fit = SplineInterpolator.solve(activity,
                        _f_Rlog,
                        _f_Ilog,
                        _f_Flog,np,
                        _f_logscale_freq,
                        fftLen - 1,
                        newinvpoly,
                        SplineInterpolator.SplineType.SplineTypeCubicApproxC2,
                        SplineInterpolator.AxisType.AxTyLogXLogY);
                if(!logarithmic_fit){
                    Logger.logError(activity,TAG,"94061",null);
                    return null;
                }
                // Copying back one position up restores the full vectors and leaves index 0 as set
                // above. The sizes match exactly: fftLen - 1 into fftLen, and 2 * fftLen - 1 into
                // 2 * fftLen.
                shiftCopyDoubles(activity,_f_logscale_freq, _f_freq);
                shiftCopy(activity,newinvpoly, invpoly);


            }
            break;
            case IpTypPCHIPLogarithmic:
            {
                // To avoid problems with logarithmic representation of zero frequency,
                // it is handled separately
                Signal _f_Rlog=new Signal(np,activity);
                Signal _f_Ilog=new Signal(np,activity);
                Signal _f_Flog=new Signal(np,activity);

                // Same zero-frequency handling as the cubic logarithmic case; only the spline type
                // differs.
                _f_Rlog.samples[0]=SplineInterpolator.evaluate(settings.left,settings.left,np,_f_freq.samples[1]);
                _f_Ilog.samples[0]=SplineInterpolator.evaluate(settings.left,settings.right,np,_f_freq.samples[1]);
                _f_Flog.samples[0]=SplineInterpolator.evaluate(settings.left,settings.center,np,_f_freq.samples[1]);
                for(int i=1;i<np;i++){
                    _f_Rlog.samples[i]=settings.left.samples[i];
                    _f_Ilog.samples[i]=settings.right.samples[i];
                    _f_Flog.samples[i]=settings.center.samples[i];
                }
                // set zero frequency manually.
                invpoly.values.set(0,Complex.fromPolar(
                        settings.right.samples[0],
                        settings.center.samples[0]));
                Signal _f_logscale_freq = dropFirstValue(activity, _f_freq);
                ComplexVector newinvpoly = dropFirst(activity, invpoly);
                boolean logarithmic_fit = SplineInterpolator.solve(activity,
                        _f_Rlog,
                        _f_Ilog,
                        _f_Flog,np,
                        _f_logscale_freq,
                        fftLen - 1,
                        newinvpoly,
                        SplineInterpolator.SplineType.SplineTypeHermite,
                        SplineInterpolator.AxisType.AxTyLogXLogY);
                if(!logarithmic_fit){
                    Logger.logError(activity,TAG,"94063",null);
                    return null;
                }
                shiftCopyDoubles(activity,_f_logscale_freq, _f_freq);
                shiftCopy(activity,newinvpoly, invpoly);


            }
            break;
            case IpTypLogarithmic:
            {
                Signal _f_Rlog=new Signal(np,activity);
                Signal _f_Ilog=new Signal(np,activity);
                Signal _f_Flog=new Signal(np,activity);

                // Same zero-frequency handling as the other logarithmic cases, using a linear
                // spline.
                _f_Rlog.samples[0]=SplineInterpolator.evaluate(settings.left,settings.left,np,_f_freq.samples[1]);
                _f_Ilog.samples[0]=SplineInterpolator.evaluate(settings.left,settings.right,np,_f_freq.samples[1]);
                _f_Flog.samples[0]=SplineInterpolator.evaluate(settings.left,settings.center,np,_f_freq.samples[1]);
                for(int i=1;i<np;i++){
                    _f_Rlog.samples[i]=settings.left.samples[i];
                    _f_Ilog.samples[i]=settings.right.samples[i];
                    _f_Flog.samples[i]=settings.center.samples[i];
                }
                // set zero frequency manually.
                invpoly.values.set(0, Complex.fromPolar(
                        settings.right.samples[0],
                        settings.center.samples[0]));
                Signal _f_logscale_freq = dropFirstValue(activity, _f_freq);
                ComplexVector newinvpoly = dropFirst(activity, invpoly);
                if (!SplineInterpolator.solve(activity,
                        _f_Rlog,
                        _f_Ilog,
                        _f_Flog, np,
                        _f_logscale_freq,
                        fftLen - 1,
                        newinvpoly,
                        SplineInterpolator.SplineType.SplineTypeLinear,
                        SplineInterpolator.AxisType.AxTyLogXLogY)) {
                    Logger.logError(activity, TAG, "94059", null);
                    return null;
                }
                shiftCopyDoubles(activity,_f_logscale_freq, _f_freq);
                shiftCopy(activity,newinvpoly, invpoly);
            }
            break;
        }



        // An even order puts the filter centre between two samples and needs a half-sample shift.
        // An odd order keeps the centre on a sample.
        if (order % 2 == 0)
        {
            // mirror the frequency response into the upper half of the inverse polynomial
            for(int i=1;i<fftLen;i++){
                // negated complex conjugate
                Complex inv = new Complex(-invpoly.values.get(i).re, invpoly.values.get(i).im);
                // After the half-sample ramp below, index 2 * fftLen - i picks up an extra factor
                // of -1 relative to index i. This negation cancels it, so the shifted spectrum is
                // conjugate-symmetric.
                invpoly.values.set(fftLen * 2 - i, inv);
            }
            // set the value at the Nyquist frequency
            invpoly.values.set(fftLen, Complex.fromPolar(
                    settings.right.samples[np-1],
                    settings.center.samples[np-1]));
            // apply a linear phase to all polynomial values
            for (int i = 0; i < fftLen*2; i++) {
                // Index i is multiplied by a root of unity of order 4 * fftLen, which is the
                // linear phase of a half-sample shift for a transform of length 2 * fftLen.
                Complex shiftedPoly=Complex.multiply(invpoly.values.get(i),
                        Complex.rootOfUnity(i,2 * invpolylen));
                invpoly.values.set(i, shiftedPoly);
            }
        } else
        {
            // odd order: mirror the complex conjugate in place
            for (int i = 1; i < fftLen; i++) {
                // Odd order: the plain conjugate X[2 * fftLen - i] = conj(X[i]) gives the
                // symmetric spectrum of a real impulse response.
                invpoly.values.get(fftLen*2-i).re = invpoly.values.get(i).re;
                invpoly.values.get(fftLen*2-i).im = -invpoly.values.get(i).im;
            }
            // replace Nyquist frequency with interpolated one
            invpoly.values.set(fftLen, Complex.fromPolar(
                    settings.right.samples[np-1],
                    settings.center.samples[np-1]));
        }
        // The transform divides by 2 * fftLen, and only the real parts are kept below.
        if (!fft(invpoly, 2 * fftLen))
        { // get correct FIR coefficients
            Logger.logError(activity,TAG,"94064",null);
            return null;
        }
        // The transform leaves the centre tap at index 0 and the earlier taps at the end of the
        // vector. The two loops rotate them so the centre sits at order / 2. Example for order 5:
        // fIR[0..1] = x[len-2], x[len-1] and fIR[2..4] = x[0..2].
        Signal fIR = new Signal(order, activity);

        // resulting coefficients have to shifted by half of the order.
        // The last half coefficients are placed first, the first half coefficients
        // are placed last in the coefficients array
        int centerindex = order / 2;

        // shift coefficients back from the right
        for (int i = 0; i < centerindex; i++)
        {
            // the polynomial has twice the length of the fft.
            fIR.samples[i] = invpoly.values.get(invpolylen - centerindex + i).re;
        }

        // shift coefficients back to the left
        for (int i = centerindex; i < order; i++)
        {
            fIR.samples[i] = invpoly.values.get(i - centerindex).re;
        }
        return fIR;
        }

    /**
     * Apply a high pass and/or a low pass to a frequency response stored as
     * interleaved real and imaginary values.
     *
     * The transition bands around the given frequency are weighted with Blackman windows.
     * filterCharacteristic 2001, 2003, 2006 and 2102 skip the low frequency section,
     * 1001, 1003, 1006 and 1102 skip the high frequency section,
     * 1 and 3 widen the range around the given frequency.
     * @return the filtered frequency response or null on error
     */
    public static Signal applyFilter(Activity activity,
                                         double lowFr,
                                         int filterCharacteristic,
                                         Signal inputReIm,
                                         int f_samp)
    {

        // Any exception thrown in the body, including a null window being dereferenced, is logged
        // with code 44896 and turns into a null result.
        try{

            // The values are interleaved: slot 2b holds the real part and slot 2b + 1 the
            // imaginary part of bin b. Loops below work on slots under halfFftLen and mirror into
            // the upper half.
            int fftlen=inputReIm.samples.length;
            int halfFftLen=fftlen/2;

        Signal.SymmetryPair symmetry = inputReIm.symmetry();

        // This is the symmetry of the spectrum of a real signal, and weighting both halves alike
        // keeps it.
        AppUtils.assertTrue(
                (symmetry.secondParity ==Signal.Symmetry.ODD ||
                        symmetry.secondParity ==Signal.Symmetry.NEAR_ZERO) &&
                        symmetry.firstParity ==Signal.Symmetry.EVEN,
                "_fr_ReImag wron symmetry: imagS =" + symmetry.secondParity + " realS=" +
                        symmetry.firstParity);
        AppUtils.assertTrue(filterCharacteristic >= 1,
                "_filterCharacteristic=" + filterCharacteristic);
        AppUtils.assertTrue(fftlen > 1,
                "_fr_ReImag.value.length=" + inputReIm.samples.length);

        // distance from the edge frequency in multiples
        double stepUp; // relative frequency multiplier
        double stepDown; // relative width of the transition band

        // upper edge frequency, starts at the given frequency
        double hiFr = lowFr;

        boolean do_lowFr;    // execute low frequency section (high pass)
        boolean do_hiFr;    // execute high frequency section (low pass)

        // these characteristics skip the low frequency section
        if(filterCharacteristic == 2001 || filterCharacteristic == 2003 ||
                filterCharacteristic == 2102 || filterCharacteristic == 2006)
        {
            do_lowFr=false;
        } else
        {
            do_lowFr=true;
        }

        // these characteristics skip the high frequency section
        if(filterCharacteristic == 1001 || filterCharacteristic == 1003 ||
                filterCharacteristic == 1102 || filterCharacteristic == 1006)
        {
            do_hiFr=false;
        } else
        {
            do_hiFr=true;
        }
        // 1 or 3: widen the range around the given frequency by (2^(1/2))^filterCharacteristicBase
        if(filterCharacteristic ==1 || filterCharacteristic ==3)
        {
            int filterCharacteristicBase;
            if(filterCharacteristic==1)
            {
                filterCharacteristicBase=1;
            } else
            {
                filterCharacteristicBase=3;
            }

            double lowFrStep = Math.pow(2.0, filterCharacteristicBase / 2.0);
            lowFr /= lowFrStep;
            hiFr *= lowFrStep;
            // Code 1 moves the edges by sqrt(2) each way, with stepUp = 2^0.1, about 1.072. Code 3
            // uses 2^1.5, about 2.83, and 2^0.3, about 1.231.
            stepUp = Math.pow(2.0, 0.2 * filterCharacteristicBase / 2.0);
        } else if(filterCharacteristic == 2102 || filterCharacteristic == 1102)
        {
            // Codes x102 use stepUp 2, x001 about 1.414, x003 about 1.122 and x006 about 1.059.
            stepUp = Math.pow(2.0, 1.0);
        } else if(filterCharacteristic == 1001 || filterCharacteristic == 2001)
        {
            stepUp = Math.pow(2.0, 1.0 / 2.0);
        } else if(filterCharacteristic == 2003 || filterCharacteristic == 1003)
        {
            stepUp = Math.pow(2.0, 1.0 / 6.0);
        } else if(filterCharacteristic == 2006 || filterCharacteristic == 1006)
        {
            stepUp = Math.pow(2.0, 1.0 / 12.0);
        } else
        {
            stepUp = Double.NaN;
        }

        // relative width used as a constant factor for both edges
        stepDown = stepUp - 1.0;

        // separate upper and lower frequency
        double frLowFradd;
        // Each transition band spans edge frequency ± edge * (stepUp - 1), so its width scales
        // with its edge frequency.
        double frHiFradd;

        // half width of the lower transition band
        frLowFradd = lowFr * stepDown;
        // half width of the upper transition band
        frHiFradd = hiFr * stepDown;

        // frequency step width
        double filterCharacteristicStepDur = f_samp / ((double) (fftlen));

        {

            // Filter the fft frequency response.

            Signal newRegIm=new Signal(fftlen,activity, f_samp, Signal.StorageType.RE_IMAG);

            int hiFrFilterCharacteristicLeftEdge;
            int hiFrFilterCharacteristicRightEdge;
            int lowFrFilterCharacteristicLeftEdge;
            int lowFrFilterCharacteristicRightEdge;

            // edges of the low frequency section, rounded to even indices
            // (values are interleaved as real and imaginary part)
            if(!do_lowFr)
            {
                // Disabled: both edges are 0, so the low section loops are empty and the pass band
                // starts at slot 0.
                hiFrFilterCharacteristicLeftEdge=0;
                hiFrFilterCharacteristicRightEdge=0;
            } else
            {
                // frequency / step counts slots, two per bin, and halving, truncating and doubling
                // gives the bin's real-part slot. Example: f_samp 48000 and fftlen 2048 give
                // 23.4375 Hz per slot. lowFr 1000 with code 1003 gives ±122.46 Hz, so the left
                // edge is 37.44 / 2 = 18.72, giving 36. The right edge adds one bin, 23.95 + 1,
                // giving 48, for a 6-bin window.
                hiFrFilterCharacteristicLeftEdge= (int)(((lowFr - frLowFradd) / filterCharacteristicStepDur) / 2.0) * 2;
                hiFrFilterCharacteristicRightEdge= (int)(((lowFr + frLowFradd) / filterCharacteristicStepDur) / 2.0 + 1) * 2;
            }
            // edges of the high frequency section
            if(!do_hiFr){
                // Disabled: both edges are at halfFftLen, so the high section loops are empty and
                // the pass band runs up to the middle.
                lowFrFilterCharacteristicRightEdge=halfFftLen;
                lowFrFilterCharacteristicLeftEdge=halfFftLen;
            } else
                {
                    lowFrFilterCharacteristicLeftEdge=
                            ((int)(((hiFr - frHiFradd) / filterCharacteristicStepDur) / 2.0)) *
                            2;
                    lowFrFilterCharacteristicRightEdge=
                            ((int)(1.0 + ((hiFr + frHiFradd) / filterCharacteristicStepDur) / 2.0))*
                                    2;
            }

            // allocate respective filters
            WindowFunction lowFrCoef,hiFrCoef;
            // A null window is only left for a section whose edges are equal, so the loops that
            // would read it never run.
            if(!do_hiFr){
                lowFrCoef=null;
            }
            else{
                // The window length is the edge distance in bins, one coefficient per complex
                // pair, read at (i - left edge) / 2.
                lowFrCoef=createWindow(activity,
                        (lowFrFilterCharacteristicRightEdge -lowFrFilterCharacteristicLeftEdge) / 2,
                        WindowFunction.FilterPass.LOW_PASS);
            }
            if(!do_lowFr){
                hiFrCoef=null;
            }
            else{
                hiFrCoef=createWindow(activity,
                        (hiFrFilterCharacteristicRightEdge - hiFrFilterCharacteristicLeftEdge) / 2,
                        WindowFunction.FilterPass.HIGH_PASS);
            }

            /////////////////////////////////////////////////////////////////
            // process result
            /////////////////////////////////////////////////////////////////


            // take care of complex FFT structure
            // get coefficient from the relevant location and multiply with the filter coefficient

            // lower section
            for(int i = hiFrFilterCharacteristicLeftEdge; i< Math.min(
                    hiFrFilterCharacteristicRightEdge, halfFftLen) ;i+=2 ){
                    // Writes land two slots above i, on bin i / 2 + 1. Every loop stops at
                    // halfFftLen so an edge above the middle never reaches the mirrored half.
                    double coefficient = hiFrCoef.coefficients[(i - hiFrFilterCharacteristicLeftEdge) / 2];
                    newRegIm.samples[i + 2] = inputReIm.samples[i + 2] * coefficient;
                    newRegIm.samples[i + 3] = inputReIm.samples[i + 3] * coefficient;
                }

            // pass band
            for(int i = hiFrFilterCharacteristicRightEdge; i< Math.min(lowFrFilterCharacteristicLeftEdge, halfFftLen); i++)
                {
                    newRegIm.samples[i+2]=inputReIm.samples[i+2];
                }

            // upper section
            for(int i = lowFrFilterCharacteristicLeftEdge; i< Math.min(lowFrFilterCharacteristicRightEdge, halfFftLen); i+=2 )
                {
                    double invertedCoefficient = lowFrCoef.coefficients[(i - lowFrFilterCharacteristicLeftEdge) / 2];
                    newRegIm.samples[i+2] = inputReIm.samples[i+2]*invertedCoefficient;
                    newRegIm.samples[i+3] = inputReIm.samples[i+3]*invertedCoefficient;
                }
            // negative frequencies
            for(int i = hiFrFilterCharacteristicLeftEdge; i< Math.min(hiFrFilterCharacteristicRightEdge, halfFftLen) ;i+=2 )
                {

                    // get coefficient from the relevant location and multiply with the filter coefficient
                        double invertedCoefficient = hiFrCoef.coefficients[(i - hiFrFilterCharacteristicLeftEdge) / 2];

                        // fftlen - 2 - i and fftlen - 1 - i hold the bin mirrored to the one
                        // written at i + 2 and i + 3, so both halves get the same weight.
                        newRegIm.samples[fftlen -2- i]=inputReIm.samples[fftlen -2- i]*invertedCoefficient;
                        newRegIm.samples[fftlen -2- i+1]=inputReIm.samples[fftlen -2- i+1]*invertedCoefficient;
                }
            for(int i = hiFrFilterCharacteristicRightEdge; i< Math.min(lowFrFilterCharacteristicLeftEdge, halfFftLen); i++)
                {
                    newRegIm.samples[fftlen -1- i]=inputReIm.samples[fftlen -1- i];
                }

            for(int i = lowFrFilterCharacteristicLeftEdge; i< Math.min(lowFrFilterCharacteristicRightEdge, halfFftLen); i+=2 )
                {

                    // get coefficient from the relevant location and multiply with the filter coefficient
                    double coefficient = lowFrCoef.coefficients[(i - lowFrFilterCharacteristicLeftEdge) / 2];
                    newRegIm.samples[fftlen -2- i]=inputReIm.samples[fftlen -2- i]*coefficient;
                    newRegIm.samples[fftlen -2- i+1]=inputReIm.samples[fftlen -2- i+1]*coefficient;
                }
            return newRegIm;
        }
        }catch(Exception e){
            Logger.logError(activity,TAG,"44896 ",e);
            return null;
    }
    }

    /**
     * Removes the first value in a complex vector and returns the rest
     */
    static ComplexVector dropFirst(Activity activity,
                                           ComplexVector v)
    {
        // The result has one entry fewer, and an empty vector gives an empty one. The entries are
        // the same objects as in v.
        ComplexVector newVector=new ComplexVector();
        int vSize=v.values.size();
        for(int i=1;i<vSize;i++)
        {
            newVector.values.add(v.values.get(i));
        }
        return newVector;
    }

    /**
     * Returns a copy of the signal without its first value
     */
    public static Signal dropFirstValue(Activity activity,Signal signal)
    {
        int signalInputLength = signal.samples.length;
        // The result is one sample shorter and keeps the input's sample rate and content.
        Signal c = new Signal(signalInputLength-1,activity,
                signal.sampleRate,signal.content);
        for (int i=0;i<c.samples.length;i++){
            c.samples[i] = signal.samples[i+1];
        }
        return c;

    }

    /**
     * Create a Blackman window filter
     * @param length the length of the filter
     * @return the window filter, or null on error
     */
    public static WindowFunction createWindow(Activity activity,
                                           int length,
                                           WindowFunction.FilterPass filterPass)
    {
        try{
            // Always a Blackman window over ZERO_TO_ONE. A constructor exception is logged and
            // gives null.
            WindowFunction.WindowKind windowKind = WindowFunction.WindowKind.BLACKMAN;
            WindowFunction.WindowRange windowRange = WindowFunction.WindowRange.ZERO_TO_ONE;
            return new WindowFunction(windowKind, length, filterPass, windowRange);
        }catch(Exception e){
            Logger.logError(activity,TAG,"65856 ",e);
            return null;
        }
    }

    /**
     * Reverses the least significant N bits of a number i.e. &lt;100&gt; = &lt;001&gt; = &lt;1&gt;
     * Where &lt;&gt; provide for binary formatting
     * @param index unsigned integer representing an index
     */
    static int bitReverseIndex(int index, int n)
    {
        // n must be a power of two. The low log2(n) bits are reversed and higher bits of index are
        // ignored. Example for n = 8: 1 gives 4, and 6 gives 3.
        int reversed = 0;
        int valueNotIndex = n >> 1;
        for (int j = 1; j < n; j <<= 1)
        {
            if ((index & (j)) != 0)
            {
                reversed |= valueNotIndex;
            }
            valueNotIndex >>= 1;
        }
        return reversed;
    }
}
