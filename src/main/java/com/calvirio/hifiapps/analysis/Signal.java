/*
 * Wraps a double sample array with a sample rate and a tag saying how the values are read, for
 * example as interleaved real and imaginary parts. Constructors either copy the array or share it
 * with the caller. symmetry() tests whether the interleaved parts mirror each other and stores the
 * matching pairing in firstIndex, which describe() prints with a spectrum summary from AppUtils
 * and the first non-zero samples.
 */
package com.calvirio.hifiapps.analysis;

import android.content.Context;

import com.calvirio.hifiapps.util.AppUtils;

import java.io.Serializable;

public class Signal implements Serializable
  {
  private static final String TAG=Signal.class.getSimpleName();

  public static int    FLAG_ONE=1;
  public static int    FLAG_TWO=2;
  public static int   FLAG_FOUR=4;
  public static int  FLAG_EIGHT=8;
  public static int FLAG_SIXTEEN=16;


  public enum CopyMode
   {DEEP,FLAT}

   public enum Parity
   {EVEN, ODD, NEAR_ZERO, NOT, UNKNOWN}

  public enum Content
    {UNKNOWN, REAL, RE_IMAG, ABS, PHASE
    }

    public  double[] samples;

    /**
     * Transient, so a deserialized Signal has a null context.
     */
    transient Context context;
    Content content = Content.UNKNOWN;

    /**
     * Sample offset, 0 or 2, of the first element pair used by the last symmetry() call; stays 0
     * until then.
     */
    int firstIndex ;

    int sampleRate;

    public Signal(int size, Context context, int sampleRate, Content content)
      {
      this.context=context;
      this.content=content;
      this.sampleRate=sampleRate;
      samples= new double[size];
      }

    public Signal(int size, Context context)
      {
      this.context=context;
      samples= new double[size];
      }

    /**
     * DEEP allocates a new array, while FLAT shares the source array so writes show in both; a
     * null source, or DEEP on a null array, leaves samples null. Content and rate are copied,
     * firstIndex is not.
     */
    public Signal(Signal signal, CopyMode copyMode, Context context)
      {
      this.context=context;
      if (copyMode == CopyMode.DEEP)
        {
        if (signal != null && signal.samples != null)
          {
          this.samples = new double[signal.samples.length];
          for (int i = 0; i < signal.samples.length; i++)
            {
            this.samples[i] = signal.samples[i];
            }
          }
        }
      else
        {
        this.samples = signal == null ? null : signal.samples;
        }
      if (signal != null)
        {
        this.content = signal.content;
        this.sampleRate = signal.sampleRate;
        }
      }

    public Signal(double[] doubles, CopyMode copyMode, Context context, int samplesPerSec, Content content)
      {
      this.context=context;
      if (copyMode == CopyMode.DEEP)
        {
        if (doubles != null)
          {
          this.samples = new double[doubles.length];
          for (int i = 0; i < doubles.length; i++)
            {
            this.samples[i] = doubles[i];
            }
          }
        }
      else
        {
        this.samples = doubles;
        }
      this.sampleRate = samplesPerSec;
      this.content = content;
      }

    public double maxAbs()
      {
      double maxAbs=0.0;

      for(int i=0; i < samples.length; i++)
        {
        if (Math.abs(samples[i])>maxAbs)
          {
          maxAbs=Math.abs(samples[i]);
          }
        }
      return maxAbs;
      }

  // bestimmt die Paritaet der paarweise abgelegten Real- und Imaginaerteile
    public Symmetry symmetry()
      {
      Symmetry symmetry=new Symmetry();
      // With five samples or fewer both parities stay UNKNOWN.
      if (samples.length<=5) return symmetry;

      double range=0;
      for (double s : samples)
        {
        range=Math.max( Math.abs(s),range);
        }

      if (range==0)
        {
        symmetry.firstParity=Parity.NEAR_ZERO;
        symmetry.secondParity=Parity.NEAR_ZERO;
        return symmetry;
        }

      // With an element meaning one real/imaginary pair, offset 0 compares element i with element
      // n-1-i and offset 2 compares element i+1 with n-1-i. Offset 2 is tried only when offset 0
      // found neither EVEN nor ODD for either part.
      for(int startIndex=0; startIndex < 3; startIndex+=2)
        {
        boolean firstPlus=true, firstMinus=true;
        boolean secondPlus=true, secondMinus=true;
        boolean firstEvenZero=true,secondOddZero=true;

        // Each flag can only turn false; the scan stops once all six are false, since the result
        // is then NOT.
        for(int s=0; s<samples.length/2 && (firstPlus || firstMinus || secondPlus || secondMinus || firstEvenZero ||secondOddZero); s+=2)
          {
          double firstDiffL=samples[s+startIndex] - samples[samples.length-s-2],
                 secondDiffL=samples[s+1+startIndex] - samples[samples.length-s-1],
                 firstSumL=samples[s+startIndex] + samples[samples.length-s-2],
                 secondSumL=samples[s+1+startIndex] + samples[samples.length-s-1],
                 firstSumSumI=Math.abs(samples[s+startIndex])+Math.abs(samples[samples.length-s-2]),
                 secondSumSumI=Math.abs(samples[s+1+startIndex])+Math.abs(samples[samples.length-s-1])
                 ;

          // Differences and sums are measured relative to the largest absolute sample, so the 1e-9
          // tolerance does not depend on signal level.
          firstPlus    &= (Math.abs(firstDiffL/range)<1.0e-9);
          secondPlus   &= (Math.abs(secondDiffL/range)<1.0e-9);
          firstMinus   &= (Math.abs(firstSumL/range)<1.0e-9);
          secondMinus  &= (Math.abs(secondSumL/range)<1.0e-9);
          firstEvenZero &=(Math.abs(firstSumSumI/range)<1.0e-9);
          secondOddZero&=(Math.abs(secondSumSumI/range)<1.0e-9);
          }

        // Example: RE_IMAG samples {1,0,2,0,2,0} give Re NOT at offset 0 (1 vs 2), then Re EVEN
        // and Im NEAR_ZERO at offset 2, with firstIndex 2. For any other content the loop breaks
        // at once, leaving both UNKNOWN.
        if (content==Content.RE_IMAG)
          {
          // Near-zero takes precedence; a part that is both even and odd within tolerance is
          // reported UNKNOWN.
          symmetry.firstParity=
            firstEvenZero? Parity.NEAR_ZERO:
            firstPlus && firstMinus? Parity.UNKNOWN :
            firstPlus? Parity.EVEN :
            firstMinus? Parity.ODD :
            Parity.NOT;

          symmetry.secondParity=
            secondOddZero? Parity.NEAR_ZERO:
            secondPlus && secondMinus? Parity.UNKNOWN :
            secondPlus? Parity.EVEN :
            secondMinus? Parity.ODD :
            Parity.NOT;

          firstIndex=startIndex;

          if (symmetry.firstParity==Parity.EVEN) break;
          if (symmetry.firstParity==Parity.ODD) break;
          if (symmetry.secondParity==Parity.EVEN) break;
          if (symmetry.secondParity==Parity.ODD) break;
          }
        else
          {
          break;
          }
        }

      return symmetry;
      }

    public void scale(double maxAbsNew)
      {
      // An all-zero signal stays zero.
      double maxAbs=maxAbs();
      // Example: peak 0.5 with maxAbsNew 1.0 gives factor 2, doubling every sample.
      double factor=maxAbs==0 ? 0 : maxAbsNew/maxAbs;
      for(int i=0; i < samples.length; i++)
        {
        samples[i]*=factor;
        }
      }

    public String describe()
      {
      if (samples==null) return "value==null";
      // Calling symmetry() here sets firstIndex, which is printed as the sample indices of the
      // first pair; the symmetry text is used only for RE_IMAG content.
      Symmetry symmetry=symmetry();
      String sym = "Sym Re:" + symmetry.firstParity + " Im:" + symmetry.secondParity + " with first element[" + firstIndex + "," + (firstIndex + 1) + "]";
      StringBuffer stringBuffer=new StringBuffer((content==Content.RE_IMAG?sym:"")+"samplerate="+sampleRate+" content="+content+" "+
          AppUtils.describeSpectrum(samples,sampleRate,content==Content.RE_IMAG,null));
      stringBuffer.append(" value.length="+samples.length+" erste Werte != 0");
      int nNonZero=0;
      // All non-zero samples are counted, but only the first ten are listed.
      for(int i=0; i<samples.length; i++)
        {
        if (samples[i]!=0) {if (nNonZero<10) stringBuffer.append(" ["+i+"]="+samples[i]); nNonZero++;}
        }
      stringBuffer.append(nNonZero==0?": KEINE": "");
      return stringBuffer.toString();

      }

  class Symmetry
    {
    Parity firstParity=Parity.UNKNOWN, secondParity=Parity.UNKNOWN;
    }

  }
