/*
 * Builds tapered FIR window kernels and assembles a band-pass magnitude curve from them. The
 * constructor stores the window and filter type, then calls computeKernel, which fills `kernel`
 * with the rising half, the falling half or the whole window and sets `normalization` from its
 * energy. createBandPass builds a rising HIGH_PASS half kernel and a falling LOW_PASS half kernel
 * and writes them onto the two ends of a Signal whose middle stays at 1. The WindowType enum maps
 * display labels to window types.
 */
package com.calvirio.hifiapps.analysis;

import android.app.Activity;

import com.calvirio.hifiapps.audio_spa.Bessel;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;

import java.util.Arrays;

public class FirKernel{

	private static final String TAG="u";

	WindowType window;
	FilterType filterType;
	public double[] kernel;
	/**
	 * Kernel length divided by its sum of squares; it stays 1 until computeKernel sets it.
	 */
	public double normalization=1;

	public FirKernel(WindowType _window,int _size,FilterType _type,ScaleMode _scaleMode){
		window=_window;
		filterType=_type;
		computeKernel(_size,_scaleMode);
	}

	public static Signal createBandPass(
			Activity _baseActivity,
			int _hicutMs,
			WindowType _hicutWindow,
			int _locutMs,
			WindowType _locutWindow,
			int _sampleRate,
			int _sweepSeconds){
		int _cropLoMsec=_locutMs;

		// Total length in samples for both edges, with integer division truncating. Example: a 100
		// ms hi cut and a 200 ms lo cut at 48000 Hz over a 10 s sweep give 300*48000/10000 = 1440.
		final int numSamplesToFillOriginal=(_hicutMs+_cropLoMsec)*_sampleRate/(_sweepSeconds*1000);

		final Signal impulseResponseActual=new Signal(numSamplesToFillOriginal,_baseActivity,_sampleRate,Signal.Content.REAL);

		// fill the impulse response signal with a band pass response
		try{
			int _cropHiMsec=_hicutMs;
			// With the same example, 48000*100/10000 = 480 samples.
			int hi=_sampleRate*_cropHiMsec/(1000*_sweepSeconds);
			// `_locutMs` converted to samples the same way as `hi`. Example: 200 ms at 48000 Hz over a 10 s sweep gives 960.
			int lo=_sampleRate*_cropLoMsec/(1000*_sweepSeconds);
			FirKernel kernelHi=new FirKernel(_hicutWindow,hi,FilterType.HIGH_PASS,ScaleMode.ZERO_TO_ONE);
			FirKernel kernelLo=new FirKernel(_locutWindow,lo,FilterType.LOW_PASS,ScaleMode.ZERO_TO_ONE);
			// The plateau is 1. The high-pass half then overwrites the first hi samples, rising
			// from 0, and the low-pass half overwrites the last lo samples, falling to 0. Since
			// floor(a+b) is at least floor(a)+floor(b), hi+lo never exceeds the total, so the two
			// ends do not overlap; in the example 480+960 exactly fill 1440.
			Arrays.fill(impulseResponseActual.samples,1);
			System.arraycopy(kernelHi.kernel,0,impulseResponseActual.samples,0,hi);
			System.arraycopy(kernelLo.kernel,0,impulseResponseActual.samples,numSamplesToFillOriginal-lo,lo);
		}catch(Exception ex){
			// A failure is only logged, and the partly filled signal is still returned.
			Logger.logError(_baseActivity,TAG,"74563",ex);
		}
		return impulseResponseActual;
	}

	private void computeKernel(int _size,ScaleMode _mode){
		try{
			// HIGH_PASS walks positions 0 to (size-1)/2 in half steps, which is the rising half of
			// the window; LOW_PASS starts at (size-1)/2 and gives the falling half; BAND_PASS
			// spans the whole window. Example for Hanning with size 5: LOW_PASS positions 2, 2.5,
			// 3, 3.5 and 4 yield 1, 0.85, 0.5, 0.15 and 0.
			double indexFactor=filterType==FilterType.BAND_PASS?1:0.5;
			double indexOffset=filterType==FilterType.LOW_PASS?(_size-1)/2.0:0;
			// A size of 0 or below still gives one sample.
			this.kernel=new double[Math.max(1,_size)];

			// A single-sample kernel is just 1, which gives normalization 1.
			if(kernel.length==1){
				kernel[0]=1;
				normalization=kernel.length/(kernel[0]*kernel[0]);
				return;
			}

			if(window==WindowType.BARTLETT){
				// asin(sin) folds the phase into a triangle that rises from 0 to 1 at position
				// size/2.
				for(int i=0;i < kernel.length;i++)kernel[i]=Math.asin(Math.sin(Math.PI*(i*indexFactor+indexOffset)/_size))/Math.PI*2;
			}else if(window==WindowType.HANNING){
				for(int i=0;i < kernel.length;i++)kernel[i]=0.5-0.5*Math.cos((2*Math.PI*(i*indexFactor+indexOffset)/(_size-1)));
			}else if(window==WindowType.BLACKMAN){
				for(int i=0;i < kernel.length;i++)
					kernel[i]=0.42-0.5*Math.cos(2*Math.PI*(i*indexFactor+indexOffset)/(_size-1))+0.08*Math.cos(4*Math.PI*(i*indexFactor+indexOffset)/(_size-1));
			}else if(window==WindowType.BLACKMAN_HARRIS){
				for(int i=0;i < kernel.length;i++)
					kernel[i]=0.35875-0.48829*Math.cos(2*Math.PI*(i*indexFactor+indexOffset)/(_size-1))+0.14128*Math.cos(4*Math.PI*(i*indexFactor+indexOffset)/(_size-1))-0.01168*Math.cos(6*Math.PI*(i*indexFactor+indexOffset)/(_size-1));
			}else if(window==WindowType.KAISER_A_2_0){
				double a=2.0;
				double bessel=Bessel.i0(Math.PI*a);
				for(int i=0;i < kernel.length;i++){
					// Maps positions 0..size-1 onto -1..1, so the square root is 1 at the centre,
					// and dividing by I0(pi*a) makes that peak exactly 1.
					double kaiserFactor=(i*indexFactor+indexOffset)*2/(_size-1)-1;
					kernel[i]=(Bessel.i0(Math.PI*a*Math.sqrt(1-kaiserFactor*kaiserFactor)))/bessel;
				}
			}else if(window==WindowType.KAISER_A_3_0){
				double a=3.0;
				double bessel=Bessel.i0(Math.PI*a);
				for(int i=0;i < kernel.length;i++){
					double kaiserFactor=(i*indexFactor+indexOffset)*2/(_size-1)-1;
					kernel[i]=(Bessel.i0(Math.PI*a*Math.sqrt(1-kaiserFactor*kaiserFactor)))/bessel;
				}
			}else if(window==WindowType.KAISER_A_4_0){
				double a=4.0;
				double bessel=Bessel.i0(Math.PI*a);
				for(int i=0;i < kernel.length;i++){
					double kaiserFactor=(i*indexFactor+indexOffset)*2/(_size-1)-1;
					kernel[i]=(Bessel.i0(Math.PI*a*Math.sqrt(1-kaiserFactor*kaiserFactor)))/bessel;
				}
			}else // rectangular, also used for all remaining window types
				for(int i=0;i < kernel.length;i++)kernel[i]=1;

			// The mean and the sum of squares are both taken before AVG_ONE scaling, so
			// normalization reflects the unscaled window. Example: rectangular size 4 gives 4/4 =
			// 1, and Hanning BAND_PASS size 3 gives 0, 1, 0 and 3/1 = 3.
			double avg=0;
			for(int i=0;i < kernel.length;i++)avg+=kernel[i];
			avg/=kernel.length;

			normalization=0;
			for(int i=0;i < kernel.length;i++)normalization+=kernel[i]*kernel[i];
			// AVG_ONE divides by the pre-scale mean so the kernel averages to 1; ZERO_TO_ONE keeps
			// the raw window values.
			for(int i=0;_mode==ScaleMode.AVG_ONE && i < kernel.length;i++)kernel[i]/=avg;

			normalization=kernel.length/normalization;
		}catch(Exception ex){
			Logger.logError(null,TAG,"46746 ",ex);
		}
	}

	public enum ScaleMode {
		ZERO_TO_ONE, AVG_ONE
	}

	public enum FilterType {
		HIGH_PASS, LOW_PASS, BAND_PASS
	}

	public enum WindowType{
		BARTLETT("Bartlett",-25,-25,25.132741228718345,0),
		HANNING("Hanning",-31,44,25.132741228718345,0),
		HAMMING("Hamming",41,-53,25.132741228718345,0),
		BLACKMAN("Blackman",-57,-74,37.69911184307752,0),
		BLACKMAN_HARRIS("Blackman Harris",0,0,0,0),
		KAISER_A_2_0("Kaiser, a=2.0",0,0,0,0),
		KAISER_A_3_0("Kaiser, a=3.0",0,0,0,0),
		KAISER_A_4_0("Kaiser, a=4.0",0,0,0,0),
		RECTANGULAR("Rectangular",-13,-21,12.566370614359172,1);

		/**
		 * Does an exact, case-sensitive match on label; when nothing matches, including for a null
		 * _s, it returns _default.
		 */
		public static WindowType fromLabel(String _s,WindowType _default){
			for(WindowType w:WindowType.values())if(w.label.equals(_s))return w;
			return _default;
		}

		String label;
		double mainSideLobeRatioDb;
		double sidelobeFalloffRateDbPerOctave;
		double mainLobeWidth;
		double normalizationCorrection;

		WindowType(
				String _label,
				double _mainSideLobeRatio,
				double _sideLobeFalloffRate,
				double _mainLobeWidth,
				double _normalizationCorrection){
			label=_label;
			mainSideLobeRatioDb=_mainSideLobeRatio;
			sidelobeFalloffRateDbPerOctave=_sideLobeFalloffRate;
			mainLobeWidth=_mainLobeWidth;
			normalizationCorrection=_normalizationCorrection;
		}
	}

	@Override
	public String toString(){
		return filterType+" "+window+" "+AppUtils.describeSpectrum(kernel,0,false,null);
	}
}
