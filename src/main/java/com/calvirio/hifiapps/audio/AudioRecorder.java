/*
 * Captures microphone audio on a background thread and hands each read to consumers chosen by the
 * bits of mode: value 1 stores a copy in the shared AudioBuffer, 2 feeds the spectrum analyzer and
 * plots averaged spectra, 4 additionally reports levels, and 8 writes a WAV file. The outer
 * singleton holds the static capture and FFT settings plus the spectrum array and AudioBuffer that
 * the thread writes into, so audioBuffer has to be assigned before a thread stores samples. The
 * thread loops until stopRecording clears running, then stops and releases the recorder, the gain
 * control and the WAV writer. UI work is posted to the activity through runOnUiThread.
 */
package com.calvirio.hifiapps.audio;

import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvirio.hifiapps.SetupPreferenceActivity;
import com.calvirio.hifiapps.analysis.FirKernel;
import com.calvirio.hifiapps.audio_spa.AnalyzeView;
import com.calvirio.hifiapps.audio_spa.RecordingMonitor;
import com.calvirio.hifiapps.audio_spa.SpectrumAnalyzer;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.WavWriter;

import java.io.File;
import java.util.Locale;

public class AudioRecorder {
    public static int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    /**
     * fftLength sets the number of spectrum bins (fftLength/2 + 1) and the read size (half of it,
     * capped at 2048); fftAverages is how many analyzed blocks must accumulate before each plot.
     */
    public static int fftLength = 2048;
    public static int fftAverages = 2;


    public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public static int channelConfig = AudioFormat.CHANNEL_IN_MONO;

    private static AudioRecorder instance = null;
    private static final String TAG = AudioRecorder.class.getSimpleName();
    private double startTimeMs = SystemClock.uptimeMillis();
    public static String  windowName;
    /**
     * Written by the capture loop and plotted by drawSpectrum; reallocated in run() only when its
     * length does not match the FFT length.
     */
    double[] spectrum;
    public AudioBuffer audioBuffer;
    public boolean isRecording = false;
    public boolean recordingActive = false;
    /**
     * Lazily creates the single instance; synchronized so concurrent first calls get the same
     * object.
     */
    public static synchronized AudioRecorder getInstance() {
        if (null == instance) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    /**
     * The type bound makes the activity both an AppCompatActivity, for runOnUiThread, and an
     * AnalyzeListener, which supplies the view, levels, status display and sample sink.
     */
    public class RecorderThread<AudioRecordActivity extends AppCompatActivity & AnalyzeListener> extends Thread {
        public RecordingMonitor chunkProcessor;
        public SpectrumAnalyzer spectrumAnalyzer;
        /**
         * volatile together with paused, because stopRecording and setPaused run on other threads
         * while the loop reads these flags on every pass.
         */
        public volatile boolean running = true;
        public int sampleRate;
        double lastLevel = 0;
        private double startTimeMs = SystemClock.uptimeMillis();
        public AudioRecordActivity activity;
        volatile boolean paused;
        /**
         * Progress label updated through the loop; AudioBuffer includes it in its error log.
         */
        public String status = "new";
        // Bit flags: 1 store samples, 2 spectrum, 4 levels, 8 write WAV file
        public int mode = 7;

        /**
         * The caller's mode fully replaces the default of 7.
         */
        public RecorderThread(AudioRecordActivity activity, boolean startPaused, int _mode) {
            sampleRate =  ((AnalyzeListener)activity).getChannelCount();
            this.activity = activity;
            paused = startPaused;
            mode = _mode;
        }

        long lastOverrunToastMs = 0;
        private void showOverrunToast() {
            long absMillis = SystemClock.uptimeMillis();
            // Toasts at most once per 6 s and only when overrun warnings are enabled in the
            // preferences; the toast is posted to the UI thread because this runs on the capture
            // thread.
            if (absMillis - lastOverrunToastMs > 6000 && SetupPreferenceActivity.isOverrunWarningEnabled(activity)) {
                lastOverrunToastMs = absMillis;

                Logger.debug(activity, TAG, "Toast: \"Recorder buffer overrun!...\""); 

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RecorderThread.this.activity.getApplicationContext(), "Recorder buffer overrun.\nDevice is too slow.\nTry lower sampling rate.", Toast.LENGTH_LONG).show();
                    }

                });
            }
        }

        AudioRecord audioRecord;

        private void configureView() {
            AnalyzeView analyzeView = ((AnalyzeListener)activity).getAnalyzeView();
            if (analyzeView != null) {
                RectF bounds = analyzeView.getBounds();
                // The frequency axis ends at half the sample rate: 48000 Hz gives 24000.
                bounds.right = sampleRate / 2;
                analyzeView.setBounds(bounds);
                double maxLevel_dB =((AnalyzeListener)activity). getLevelAt(2);

                analyzeView.setupAxes(sampleRate, fftLength, maxLevel_dB);
                analyzeView.setTimeMultiplier(fftAverages);

            }
        }

        private void drawSpectrum(final double[] spectrum) {
            final AnalyzeView freqView = ((AnalyzeListener)activity).getAnalyzeView();
            if (freqView != null) {
                // In show mode 1 the spectrum is handed to the view on the capture thread; in mode
                // 0 it is plotted on the UI thread, which reads the shared field when the posted
                // task runs.
                if (freqView.getShowMode() == 1) {
                    freqView.storeSpectrum(AudioRecorder.this.spectrum);
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (((AnalyzeListener)activity).getAnalyzeView().getShowMode() == 0) {
                            ((AnalyzeListener)activity).getAnalyzeView().plotSpectrum(AudioRecorder.this.spectrum);
                        }
                        ((AnalyzeListener)activity).seekTo(-1);

                    }
                });


            }
        }
        /**
         * Copies the read buffer before adding it because the loop reuses that array for the next
         * read; without the copy every chunk would share one array. Only 16-bit mono input is
         * stored.
         */
        public synchronized void storeSamples(short[] samples) {
            try {
                if (AudioRecorder. audioFormat ==  AudioFormat.ENCODING_PCM_16BIT) {

                    if ( AudioRecorder.channelConfig == AudioFormat.CHANNEL_IN_MONO ) {
                        short[] data = new short[samples.length];
                        System.arraycopy(samples, 0, data, 0, samples.length);
                        audioBuffer.addChunk(data, null);

                    } else if (AudioRecorder.channelConfig == AudioFormat.CHANNEL_IN_STEREO) {
                        Logger.logError(activity, TAG, "46471 todo Stereo implementation", null);
                    }
                }
            } catch (Exception e) {
                Logger.logError(activity, TAG, "46796 ", e);
            }

        }
        public void stopRecording() {
            // Clears the loop flag and waits 100 ms before interrupting, giving the current pass
            // time to see the flag.
            running = false;
            AppUtils.sleep(100);
            interrupt();
        }

        public boolean isPaused() {
            return paused;


        }

        public void setPaused(boolean paused) {
            this.paused = paused;

        }
        public void updateStatus(final String msg) {
            // Posts the message to the UI thread; any exception while showing it is ignored.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((AnalyzeListener)activity).showMessage(msg);
                    } catch (Exception e) {
                    }

                }
            });

        }

        @Override
        public void run() {
            try {
                status = "before start";

                configureView();

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

                // Get the minimum buffer size required for the successful creation of an AudioRecord object.
                int minRecorderBufferSize = AudioRecord.getMinBufferSize(
                        sampleRate,
                        channelConfig,
                        audioFormat);

                // Handle error if getMinBufferSize() returns ERROR_BAD_VALUE
                if (minRecorderBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                    Logger.logError(activity, TAG, "43656 Looper::run(): Invalid AudioRecord parameter.\n", null);
                    return;
                }

                // Compute read size
                int readSize = Math.min(fftLength / 2, 2048);
                // minRecorderBufferSize is in bytes, so halving gives 16-bit samples; the larger
                // of that and half the FFT length is doubled. Example: 3840 bytes give 1920
                // samples, more than 1024, so nSamples is 3840.
                final int nSamples = Math.max(minRecorderBufferSize / 2, fftLength /2) *2       ;

                // Rounds one second of audio up to whole nSamples blocks: at 44100 Hz, 44100 /
                // 3840 = 11.48 rounds up to 12, giving 46080 samples or 92160 bytes.
                final int bufferSamples =(int) Math.ceil(sampleRate * 1d / nSamples)* nSamples;

                final int bufferSize = bufferSamples * Short.BYTES;

                audioRecord = new AudioRecord(
                        audioSource,
                        sampleRate,
                        channelConfig,
                        audioFormat,
                        bufferSize
                );

                AutomaticGainControl agc = null;
                // Automatic gain control is created only where available and then switched off, so
                // the platform does not rescale measured levels.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && android.media.audiofx.AutomaticGainControl.isAvailable()) {
                    agc = AutomaticGainControl.create(
                            audioRecord.getAudioSessionId()
                    );
                    if (agc != null) {
                        agc.setEnabled(false);
                    }
                }

                try {
                    Logger.debug(activity, TAG, "AudioRecordMgr.Looper Starting recorder... \n" +
                            String.format(Locale.ENGLISH,
                                    "  sample rate     : %d Hz (request %d Hz)\n",
                                    audioRecord.getSampleRate(), sampleRate) +
                            String.format(Locale.ENGLISH,
                                    "  min buffer size : %d samples, %d Bytes\n",
                                    minRecorderBufferSize / 2, minRecorderBufferSize) +
                            String.format(Locale.ENGLISH,
                                    "  buffer size     : %d samples, %d Bytes\n",
                                    bufferSamples, bufferSize) +
                            String.format(Locale.ENGLISH,
                                    "  read chunk size : %d samples, %d Bytes\n",
                                    readSize, readSize * Short.BYTES) +
                            String.format(Locale.ENGLISH, "  FFT length      : %d\n",
                                    fftLength) +
                            String.format(Locale.ENGLISH, "  nFFTAverage     : %d\n",
                                    AudioRecorder.fftAverages));
                } catch ( Exception e) {
                    Logger.logError(activity, TAG, "56950 ", e);
                }
                // The monitor gets the same one-second buffer size and is fed each read through
                // processRead below.
                chunkProcessor = new RecordingMonitor(
                        bufferSamples,
                        this
                );

                chunkProcessor.start2();

                // An AudioRecord that failed to initialize is released and the thread ends without
                // recording; isRecording stays false.
                if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    Logger.logError(activity, TAG, "94711 Fail to initialize AudioRecord()", null);
                    audioRecord.release();
                    return;
                }

                int nRead = 0;
                short[] audioBuffShort = new short[readSize];
                // The window is looked up by the configured name, with Blackman passed as the
                // fallback.
                FirKernel.WindowType windowKind = FirKernel.WindowType.fromLabel(AudioRecorder.windowName, FirKernel.WindowType.BLACKMAN);

                spectrumAnalyzer = new SpectrumAnalyzer(fftLength, sampleRate, windowKind);
                spectrumAnalyzer.setWeighting(   ((AnalyzeListener)activity).  getLevelAt(1) != 0.0 );

                // An FFT of length N yields N/2 + 1 bins, from 0 Hz up to half the sample rate:
                // 2048 gives 1025.
                if (spectrum == null || spectrum.length != fftLength / 2 + 1) {
                    spectrum = new double[fftLength / 2 + 1];
                }

                WavWriter wavWriter = null;
                // rec.wav is opened before recording starts only when bit 8 is set; the writer
                // stays null otherwise, and the same bit guards each later write.
                if (0 != (mode & 8)) {

                    wavWriter = new WavWriter(sampleRate, 4);
                    File m = WavWriter.getMeasurementFile(activity, null, "rec.wav");
                    wavWriter.open(activity, m);

                }
                audioRecord.startRecording();
                isRecording = true;

                while (running) {

                    status = "running - 1 ("+nRead+")";

                    // Read one chunk of audio data from the audio input hardware resource
                    int cnt = audioSource>=1000  ? 0 : audioRecord.read(audioBuffShort, 0, readSize);
                    nRead += cnt;

                    status = "running - 2 ("+nRead+")";
                    // A true result followed by an overrun report triggers the rate-limited toast.
                    if (chunkProcessor.processRead(activity, cnt, audioBuffShort)) {

                        if (chunkProcessor.isOverrun()) {
                            showOverrunToast();
                        }
                    }

                    // The listener receives every read even while paused; pausing only skips
                    // storing, analysis and WAV writing below.
                    status = "running - 3 ("+nRead+")";
                    ((AnalyzeListener)activity).writeSamples(audioBuffShort);


                    if (paused) {
                        continue;
                    }


                    // running is rechecked so that a stop requested during this pass skips the
                    // remaining consumers.
                    if (running && 0 != (mode & 1)) {
                        storeSamples(audioBuffShort) ;
                    }

                    if (running && 0 != (mode & 2)) {
                        spectrumAnalyzer.addSamples(audioBuffShort, cnt);
                        // Once fftAverages blocks are averaged, the result is copied into the
                        // shared array, plotted, and the analyzer cleared so the next average
                        // starts empty.
                        if (spectrumAnalyzer.getAveragedCount() >= AudioRecorder.fftAverages) {
                            double[] analyzed = spectrumAnalyzer.getSpectrum();
                            System.arraycopy(analyzed, 0, spectrum, 0, analyzed.length);
                            drawSpectrum(spectrum);
                            spectrumAnalyzer.clear();

                            // Posts the analyzer's maxima and RMS values to the UI thread; this
                            // runs only when a spectrum was produced, so it also needs bit 2.
                            if (0 != (mode & 4)) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        ((AnalyzeListener)activity).updateRange(spectrumAnalyzer.maxAmplitude, spectrumAnalyzer.maxFrequency, spectrumAnalyzer.getRms(), spectrumAnalyzer.getSpectrumRms());

                                    }
                                });

                            }
                        }

                    }
                    if (running && 0 != (mode & 8) ) {

                        // Samples are written until nRead reaches sampleRate * 60, one minute at
                        // that rate; after that the writer's finish is called instead.
                        if (nRead < sampleRate * 60) {

                            wavWriter.writeSamples(audioBuffShort, cnt);
                        } else {
                            wavWriter.finish( activity);
                        }

                    }
                }

                status = "stopped";
                // On stop the displayed range is reset to zeros before the recorder, gain control
                // and WAV writer are released.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ((AnalyzeListener)activity).updateRange(0d, 0d, 0d, 0d);
                    }
                });
                Logger.debug(activity, TAG, "RECORDING LOOP STOPPED #read="+nRead);

                audioRecord.stop();
                if (agc != null) {
                    agc.release();
                }
                audioRecord.release();
                audioRecord = null;
                if (wavWriter != null) {
                    wavWriter.finish(activity);
                }
            } catch (Exception e) {
                // Any exception ends the thread and is recorded in status, which AudioBuffer
                // includes in its error log.
                status = "crashed: " + e;
                Logger.logError(activity, TAG, "24534 ", e);
            }
        }



    }
}
