/*
 * Writes 16-bit PCM WAV files and reads WAV samples back as scaled doubles or raw ints, with paths
 * built under a hifiapps folder in the app's data directory. A writer is used in a fixed order:
 * the constructor fills a 44-byte header with zero sizes, open writes that header, writeSamples
 * appends little-endian PCM and counts samples, and finish patches the two size fields. The static
 * readers open files through WavReader, read chunks until a read returns zero, then flatten the
 * chunks into one array. Failures are reported through the caller's NameValue error text or by
 * returning null or false.
 */
package com.calvirio.hifiapps.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaScannerConnection;
import android.os.Build;

import com.calvirio.hifiapps.SetupPreferenceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

public class WavWriter 
{
	final private static String TAG = "t";

	/**
	 * Read once per class load and compared in finish to decide whether to request a media scan.
	 */
	static final int SDK_LEVEL =Build.VERSION.SDK_INT;

	/**
	 * IF_GT_1 scales only when the peak exceeds 1, IF_GT_1__LOG_ERROR does the same and also logs
	 * an error, and TO_1 always scales the peak to just below full scale.
	 */
	public enum NormalizeMode { IF_GT_1, IF_GT_1__LOG_ERROR, TO_1
	};

	/**
	 * Sized for the canonical 44-byte PCM header; the size fields at offsets 4 and 40 hold zero
	 * until finish rewrites them in the file.
	 */
	private final byte[] header = new byte[44];
	private int channels = 1;
	private final byte bitsPerSample = 16;
	private final int byteRate;
	private int riffSize = 0;
	private int dataSize = 0;
	/**
	 * Counts samples handed to writeSamples; finish turns this count into the data chunk size.
	 */
	private int sampleCount = 0;
	/**
	 * Reused between writeSamples calls and reallocated only when the input array length changes.
	 */
	byte[] pcmBytes;

	private File outFile;
	private OutputStream output;
	private String log;

	public static File getFile(Context c, String dirSub, String fn)
	{
		File dataDir= SetupPreferenceActivity.getDataDirectory(c);

		// The result is dataDir/hifiapps/dirSub/fn, or dataDir/hifiapps/fn when dirSub is null.
		String appDirPrefix= dataDir + File.separator + "hifiapps";
		File f;
		if (dirSub!=null)
			f = new File(appDirPrefix + File.separator + dirSub, fn);
		else
			f = new File(appDirPrefix, fn);
		return f;
	}

	public static File getMeasurementFile(Context c, String dirMEAS, String fn)
	{
		File dataDir= SetupPreferenceActivity.getDataDirectory(c);

		// Same layout as getFile with an extra measurements level, so it matches the path that
		// readMeasurementSamples builds.
		String appDirPrefix= dataDir + File.separator + "hifiapps" + File.separator + "measurements";
		File f;
		if (dirMEAS!=null)
			f = new File(appDirPrefix + File.separator + dirMEAS, fn);
		else
			f = new File(appDirPrefix, fn);
		return f;
	}
	/** Returns the app's base directory inside the data directory. */
	public static File getAppDir(Activity c)
	{
		File dataDir= SetupPreferenceActivity.getDataDirectory(c);
		File f = new File(dataDir + File.separator + "hifiapps");

		return f;
	}

	/**
	 * Reads the samples of fnRE, scaled to -1..+1. If fnIMAG_orNull is given, its samples are read too
	 * and the result is interleaved as re, im, re, im, ...
	 */
	public static double[] readWavPair(Context c, String dirSub, String fnRE, String fnIMAG_orNull, NameValue _OUTErr)
	{
		StringBuffer dbg= new StringBuffer("_dirSub="+dirSub + " _fnRE="+fnRE + " _fnIMAG_orNull="+fnIMAG_orNull +" ");
		try {
			final int _SIZE_CHUNK =5001;
			final double NORM_DIV =Short.MAX_VALUE;  // 32767 used for dividing RE and IM into -1...+1 range
			Vector<int[]> chunksRE = new Vector<>();
			WavReader readWavFile_RE = WavReader.openFile(c, WavWriter.getFile(c,dirSub, fnRE), _OUTErr);
			// openFile reports failure through the error text rather than by throwing, so a
			// non-empty message means there is no reader to use.
			if (_OUTErr.error.length()>0)
			{
				Logger.logError(c, TAG, "98341 dbg=" + dbg + " _OUTErr=" + _OUTErr.error, null);
				return null;
			}

			dbg.append("... openWavFile(f_RE) passed "+readWavFile_RE +" ");
			readWavFile_RE.readHeader();
			int RE_N_CHANNELS=readWavFile_RE.getChannels();
			readWavFile_RE.skipToData();
			readWavFile_RE.resetPosition();

			int totalSamplesRE=0, writtenBufferRE =0;
			// Each read fills at most 5001 samples into a fresh array, and the loop ends only
			// after a read returns 0, so the last array added holds no samples.
			do {
				int[] mono = new int[_SIZE_CHUNK*RE_N_CHANNELS];
				writtenBufferRE = readWavFile_RE.readSamples(mono, _SIZE_CHUNK);
				totalSamplesRE += writtenBufferRE;
				chunksRE.add(mono);
			} while (writtenBufferRE!=0);
			readWavFile_RE.close();
			dbg.append("... pos  readWavFile_RE.close() ");

			if (fnIMAG_orNull==null) {

				double[] ret = new double[ totalSamplesRE];

					int ix = 0;
					// Walks every chunk array in full and stops copying at the counted total, so
					// the output lines up only when every chunk except the last was filled
					// completely.
					for (int[] monoChunk : chunksRE) {

						for (int aud : monoChunk) {
							if (ix < totalSamplesRE) {
								// Dividing by 32767 maps 32767 to 1.0 and -32768 to about
								// -1.00003.
								double val = (double) aud / NORM_DIV;
								ret[ix] = val;
								ix += 1;  // 1dim
							}
						}
					}

				return ret;
			}

			Vector<int[]> chunksIMAG = new Vector<int[]>();

			WavReader readWavFile_IM = WavReader.openFile(c, WavWriter.getFile(c, dirSub, fnIMAG_orNull), _OUTErr);
			if (_OUTErr.error.length()>0)
			{
				Logger.logError(c, TAG, "98342 dbg=" + dbg + " _OUTErr=" + _OUTErr.error, null);
				return null;
			}
			dbg.append("... WavFile.openWavFile(f_IM) passed: readWavFile_IM="+readWavFile_IM+" ");

			int totalSamplesIMAG=0, writtenBufferIMAG=0;
			int RE_IMAGnumChannelsSample =readWavFile_IM.getChannels();
			do {
				int[] mono = new int[_SIZE_CHUNK*RE_IMAGnumChannelsSample];
				writtenBufferIMAG = readWavFile_IM.readSamples(mono, _SIZE_CHUNK);
				totalSamplesIMAG += writtenBufferIMAG;
				chunksIMAG.add(mono);
			} while (writtenBufferIMAG!=0);
			readWavFile_IM.close();

			// Takes the shorter of the two files, so RE with 10000 samples and IM with 9000 gives
			// 18000 entries, with the extra RE samples dropped.
			int EXPECTED_SAMPLES_TOTAL = Math.min(totalSamplesRE, totalSamplesIMAG)*2;  // *2 for interleaved re/im pairs
			double[] ret = new double[EXPECTED_SAMPLES_TOTAL];

			// real parts go to the even indices
			int ix=0;
			for (int[] monoChunk : chunksRE) {

				for (int aud : monoChunk) {
					if (ix < EXPECTED_SAMPLES_TOTAL) {
						double val = (double) aud / NORM_DIV;
						ret[ix] = val;
						// Stepping by 2 puts real sample k at index 2k.
						ix += 2;
					}
				}
			}

			// imaginary parts go to the odd indices
			ix=1;
			for (int[] monoChunk : chunksIMAG) {

				for (int aud : monoChunk) {
					if (ix < EXPECTED_SAMPLES_TOTAL) {
						double val = (double) aud / NORM_DIV;
						ret[ix] = val;
						ix += 2;
					}
				}
			}
			return ret;
		}
		catch (Exception ex)
		{
			// The exception message replaces the error text, so callers see a failure even when it
			// was thrown by WavReader rather than reported by it.
			Logger.logError(c, TAG, "98346 dbg=" +dbg, ex);
			_OUTErr.error = ex.getLocalizedMessage();
			return null;
		}
	}
	public static double[] readMeasurementSamples(Context c, String dirSub, String fnRE, String fnIM, NameValue _OUTerr)
	{
		// Delegates to readWavPair with the measurements folder placed in front of dirSub, which
		// gives the same directory as getMeasurementFile.
		double[] ret = readWavPair(c,  "measurements" + File.separator + dirSub,  fnRE,fnIM,_OUTerr );
		return ret;
	}
	/** Reads all samples of a mono WAV raw resource. */
	public static int[] readRawMonoSamples(int wavID, Activity c, NameValue _OUTErr)
	{

		try
		{
			WavReader wav1 = WavReader.openRaw(c.getResources().openRawResource(wavID), _OUTErr);
			final int _SIZE_CHUNK =5001;
			if (_OUTErr.error.length()>0)
			{
				return null;
			}
			wav1.resetPosition();
			int numChannels = wav1.getChannels();
			// Multi-channel input is rejected by throwing, which the catch below logs before
			// returning null.
			if (numChannels != 1) {
				throw new NoSuchMethodException("24526 numChannels="+numChannels+" muss 1 sein.");
			}

			Vector<int[]> chunks = new Vector<int[]>();

			int EXPECTED_SAMPLES_TOTAL=0, writtenBuffer=0;
			do {
				int[] mono = new int[_SIZE_CHUNK*numChannels];
				writtenBuffer = wav1.readSamples(mono, _SIZE_CHUNK);
				if (EXPECTED_SAMPLES_TOTAL==0)
				{
					StringBuffer sb= new StringBuffer("0..300 ");
					for (int i=0; i<300;i++)
					{
						String lf= (i % 8==0) ? (i +")" ) :"";
						sb.append(lf + mono[i] +" ");
					}
				}
				EXPECTED_SAMPLES_TOTAL += writtenBuffer;
				chunks.add(mono);
			} while (writtenBuffer!=0);
			wav1.close();

			// Samples stay as raw integers and are not scaled, unlike readWavPair.
			int[] ret = new int[ EXPECTED_SAMPLES_TOTAL];

			int ix=0;
			for (int[] monoChunk : chunks) {

				for (int aud : monoChunk) {
					if (ix < EXPECTED_SAMPLES_TOTAL) {
						ret[ix] = aud;
						ix += 1;
					}
				}
			}
			return ret;

		}
		catch (Exception e)
		{
			Logger.logError(c, TAG, "11531 ", e);
			return null;
		}

	}
	/**
	 * Writes data as a 16-bit mono WAV file into the measurement directory,
	 * scaled down according to the given normalize mode.
	 */
	public static boolean writeNormalizedMono(int sampleRate, String dirMeasurement, String fn,
											  Context c, double[] data, NormalizeMode _worteMax_if_max_gt_1)
	{
		// Any channel mask other than CHANNEL_IN_STEREO makes the constructor produce a mono
		// header.
		WavWriter FIRST_OUT_wr = new WavWriter(sampleRate, AudioFormat.CHANNEL_IN_LEFT);

		double max=0.0;
		for (double aud : data) {
			if (aud<0)
				aud=-aud;
			if (max< aud)
				max= aud;
		}

		double _worteMax=1.0;
		// An all-zero signal keeps the factor at 1.
		if (max!=0)
		{
			if (_worteMax_if_max_gt_1==NormalizeMode.IF_GT_1) {
				if (max>1.0)
					_worteMax = 0.9999999/max;   // keep the peak just below full scale
			} else if (_worteMax_if_max_gt_1==NormalizeMode.IF_GT_1__LOG_ERROR) {
				if (max > 1.0) {
					_worteMax = 0.9999999 / max;
					Logger.logError(c, TAG, fn + " has max=" + max + " and is normalized to 1", null);
				}
			}
			else if (_worteMax_if_max_gt_1==NormalizeMode.TO_1)
				_worteMax = 0.9999999/max;
		}
		Logger.debug(c,TAG, fn+" has max="+max+" and is normalized to 1");

		boolean ok=true;
		String l = "writeMonoFileDouble_DIR_HA_MEAS _fn="+ fn;
		Logger.debug(c,"measurements", l);
		if (dirMeasurement!=null)
			Logger.debugFor(c,dirMeasurement, "writeMonoFileDouble_DIR_HA_MEAS with _dirMeasurementOrNull="+ dirMeasurement +" _fn="+fn);

		ok=FIRST_OUT_wr.open(c,WavWriter.getMeasurementFile(c, dirMeasurement, fn));
		if (ok==false)
			return ok;

		short[] samples1= new short[data.length];
		for (int i=0;i<data.length; i++) {
			// The short cast truncates toward zero, and the factor keeps any scaled value inside
			// the short range.
			samples1[i] = (short)( data[i] *_worteMax*Short.MAX_VALUE);
		}

		int numSamplesW=samples1.length;
		FIRST_OUT_wr.writeSamples(samples1, numSamplesW);
		// writeSamples closes and clears output when a write throws, so a null here means the data
		// did not reach the file.
		if (FIRST_OUT_wr.output == null)
			ok = false;

		// Still called on a failed write; finish returns immediately when output is already null.
		FIRST_OUT_wr.finish(c);

		return ok;

	}

	/**
	 * Writes len number of samples to the file
	 * @param inp 16Bit samples
	 * @param len number of samples
	 */
	public void writeSamples(short[] inp, int len) {
		if (output == null) {
			return;
		}

		// Only the first len samples are converted, so the buffer may be larger than needed but
		// never smaller, as long as len ≤ inp.length.
		if (pcmBytes==null || pcmBytes.length!=inp.length*2)
			pcmBytes = new byte[inp.length*2];

		// little endian 16 bit
		for (int i = 0; i < len; i++) {
			pcmBytes[2*i+0]=(byte)(inp[i] & 0xFF);
			// Low byte first, so -2 (0xFFFE) is written as FE then FF.
			pcmBytes[2*i+1]=(byte)((inp[i] >> 8) & 0xFF);
		}

		// Counted before the write, but after a failed write output is null and finish skips
		// patching the header.
		sampleCount += len;

		try
		{
			output.write(pcmBytes, 0, len*2);
		} catch (IOException e) {
			try { output.close(); } catch (IOException e2) { }
			output = null;
		}
	}

	public WavWriter(int sampleRateIn, int channels) {
		if(channels == AudioFormat.CHANNEL_IN_STEREO) {
			this.channels = 2;
		}
		else {
			this.channels = 1;
		}
		// For example, 48000 Hz mono gives 48000 × 16 / 8 × 1 = 96000 bytes per second.
		byteRate = sampleRateIn * bitsPerSample / 8 * this.channels;

		header[0] = 'R';
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte)((riffSize >> 0) & 0xff);
		header[5] = (byte)((riffSize >> 8) & 0xff);
		header[6] = (byte)((riffSize >> 16) & 0xff);
		header[7] = (byte)((riffSize >> 24) & 0xff);

		header[8] = 'W';
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f';
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		// The fmt chunk length is 16 and the format code is 1, which means uncompressed PCM.
		header[16] = 16;
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		header[20] = 1;
		header[21] = 0;
		header[22] = (byte)this.channels;
		header[23] = 0;

		header[24] = (byte)((sampleRateIn >> 0) & 0xff);
		header[25] = (byte)((sampleRateIn >> 8) & 0xff);
		header[26] = (byte)((sampleRateIn >> 16) & 0xff);
		header[27] = (byte)((sampleRateIn >> 24) & 0xff);

		header[28] = (byte)((byteRate >> 0) & 0xff);
		header[29] = (byte)((byteRate >> 8) & 0xff);
		header[30] = (byte)((byteRate >> 16) & 0xff);
		header[31] = (byte)((byteRate >> 24) & 0xff);

		// Block alignment is bytes per frame: 2 for mono and 4 for stereo.
		header[32] = (byte)(this.channels * bitsPerSample / 8);
		header[33] = 0;
		header[34] = bitsPerSample;
		header[35] = 0;

		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte)((dataSize >> 0) & 0xff);
		header[41] = (byte)((dataSize >> 8) & 0xff);
		header[42] = (byte)((dataSize >> 16) & 0xff);
		header[43] = (byte)((dataSize >> 24) & 0xff);
	}
	/** Creates the file and writes the header; the sizes in it are patched by finish(). */
	public boolean open(Context c, File f) {
		String path= f.getParent();
		File pathFile = new File(path);
		// The result of mkdirs is not checked; a missing directory shows up as an IOException when
		// the stream is created below.
		if (pathFile.exists() == false) {
			pathFile.mkdirs();
		}

		outFile = f;
		log="outPath="+outFile;
		try {
			// Opening a FileOutputStream truncates any existing file at that path.
			output = new FileOutputStream(outFile);

			output.write(header, 0, 44);
		}
		catch (IOException e) {
			Logger.logError(c,TAG,"34851 start(): Error writing "+outFile, e);
			log += " 34851 " + e;
			output = null;
			return false;
		}

		return true;
	}
	/**
	 * stop recording and modify header in WAV-file
	 */
	public void finish(Context c) {

		// Makes a second call, or a call after a failed open or write, do nothing, and leaves the
		// header sizes at zero.
		if (output == null)
		{
			return;
		}
		try {
			// The stream must be closed before RandomAccessFile reopens the same file for
			// patching.
			output.close();
		} catch (IOException e) {
			// ignored, the header is patched anyway
		}
		output=null;

		RandomAccessFile raf = null;
		try
		{
			dataSize = sampleCount * bitsPerSample / 8 * channels;
			// For example, 1000 mono samples give dataSize 2000 and riffSize 44 + 2000 − 8 = 2036,
			// because the RIFF size excludes its own 8-byte tag and length.
			riffSize = header.length + dataSize - 8;

			raf = new RandomAccessFile(outFile, "rw");
			// Seek to LENGTH of RIFF chunk
			raf.seek(4);
			raf.write((riffSize >> 0) & 0xff);
			raf.write((riffSize >> 8) & 0xff);
			raf.write((riffSize >> 16) & 0xff);
			raf.write((riffSize >> 24) & 0xff);
			// Seek to DATA.LENGTH of WAVE.data chunk
			raf.seek(40);
			raf.write((dataSize >> 0) & 0xff);
			raf.write((dataSize >> 8) & 0xff);
			raf.write((dataSize >> 16) & 0xff);
			raf.write((dataSize >> 24) & 0xff);
			raf.close();

			// The media scanner is asked to index the file only on SDK levels below
			// scopedStorageSdk.
			if (SDK_LEVEL<SetupPreferenceActivity.scopedStorageSdk) {
				MediaScannerConnection.scanFile(c, new String[]{outFile.getPath()}, null, null);
			}
		} catch (IOException e) {
			Logger.logError(c,TAG, "stop(): Error modifying " +outFile, e);
			if (raf != null) {
				try { raf.close(); } catch (IOException e2) { }
			}
		}
	}
}
