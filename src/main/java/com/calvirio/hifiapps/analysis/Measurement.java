package com.calvirio.hifiapps.analysis;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.calvirio.hifiapps.SetupPreferenceActivity;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.NameValue;
import com.calvirio.hifiapps.util.WavWriter;
import com.calvirio.hifiapps.wavelet.WaveletAnalyzer;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * One log-sweep recording of one channel at one microphone position, with its impulse and
 * frequency response, the curves derived from them and its Room. It lives in
 * measurements/&lt;seriesId&gt;/&lt;name&gt;/ as all.xml (metadata and room) and mic.wav (the recording).
 */
public class Measurement implements Serializable {
    private static final String TAG = Measurement.class.getSimpleName();
    /** Marks a value that has not been set yet. */
    private static final int UNSET = 1073741823;
    /** Smoothing in octaves of the curves 0..9 on the ModeTable grid; curve 7 takes every 24th point. */
    private static final double[] SMOOTHING = {1.0 / 24, 1.0 / 24, 1.0 / 12, 1.0 / 24, 1.0 / 24, 1.0 / 6, 1.0 / 3, 1.0 / 3, 1.0, 1.0};
    private static final int POINTS_PER_CURVE7 = ModeTable.POINTS_PER_OCTAVE;
    /** The impulse response keeps this much time before the direct sound (ImpulseResponses.rotate). */
    private static final double PRE_ROLL_MS = 10.0;
    static int stepSamples;

    public enum MeasurementState {NEW, JUST_UPDATING, UPDATE_DONE, NEDDS_UPDATE}

    public enum ReloadMode {RELOAD_FROM_HD}

    public String path;
    public char channel;
    public String label;
    public Date date = new Date();
    public String detail, description, memo, device, deviceInfo, origin, resultText;
    public String color, okColor, errorColor, leftLabel, rightLabel;
    public float dashLength;
    public boolean shown = true;
    public Room room;

    public int sampleRate;
    public double sweepStartHz, sweepEndHz, sweepDurationS;
    public double freqLow, freqHigh;
    /** Length in ms of the impulse response that the filtered curves use; NaN means all of it. */
    public double limit = Double.NaN;

    public transient double[] samples;
    /** The recording that mic.wav holds, as load read it or save wrote it. */
    private transient double[] savedRecording;
    public transient double[] micInput;
    public transient double[] inverseSweep;
    public boolean releaseMicInput;
    public transient Signal micSpectrum;
    public transient Signal impulseResponse;
    /** The same object as impulseResponse. */
    public transient Signal signal;
    public int peakPosition;
    public int peakDrift = UNSET;
    public int lastPeakIndex = UNSET;
    public SpectrumProcessor spectrumProcessor;
    public AnalysisResult waveletResult;

    /** Levels (dB) and group delays (ms) of the curves on the ModeTable grid, by curve id. */
    private double[][] levels;
    private double[][] delays;
    /**
     * Samples from the analysed copy's start to the direct sound (originalDelay) and to t = 0 of the
     * impulse response (shiftedDelay, moved by applyDelay); UNSET before the analysis.
     */
    public int originalDelay = UNSET, shiftedDelay = UNSET;
    /** -1 after a manual shift of t = 0. */
    public int shiftState;
    /** Averaging window in ms of the filter banks' averaged curve (CurveData mode 4); 0 = none. */
    public double offset;
    /** The CurveResult of the last refresh. */
    public transient CurveResult analysis;
    private transient double[] irValues;
    private double snrDb;
    private transient double etcBinMs;
    private transient double[] etcBins;
    private transient int filter1, filter2, bandsPerOctave;
    private transient double f1Hz, f2Hz;

    /** Series-level holder of RoomModeSeries. */
    public Measurement(String seriesId) {
        path = seriesId;
        room = new Room((Activity) null);
    }

    /** Light object for the list: reads the metadata of all.xml only. */
    public Measurement(String relativePath, Context context) {
        path = relativePath;
        room = new Room((Activity) null);
        readMetadata(context);
    }

    /** A new measurement; color may be null for the channel's default colour. */
    public Measurement(String filePath, char channel, String color, double sweepSeconds, double startHz, double endHz, int sampleRate) {
        this.path = filePath;
        this.channel = channel;
        this.label = filePath;
        this.color = color != null ? color : (channel == 'R' ? "#C60000" : channel == 'L' ? "#0000C6" : "#00A000");
        this.sweepDurationS = sweepSeconds;
        this.sweepStartHz = startHz;
        this.sweepEndHz = endHz;
        this.sampleRate = sampleRate;
        this.device = Build.MANUFACTURER + " " + Build.MODEL;
        this.detail = String.format(Locale.ENGLISH, "%c %.0f-%.0f Hz %.0f s", channel, startHz, endHz, sweepSeconds);
        this.room = new Room((Activity) null);
        setValidRange();
    }

    /** The sweep range less its 5 % fade-in and 0.5 % fade-out, below half the sample rate. */
    private void setValidRange() {
        double ratio = sweepEndHz / sweepStartHz;
        freqLow = sweepStartHz * Math.pow(ratio, 0.05);
        freqHigh = Math.min(sweepEndHz * Math.pow(ratio, -0.005), sampleRate / 2.0);
    }

    /** Next power of two at or above n. */
    public static int fftSize(int n) {
        int size = 1;
        while (size < n) {
            size <<= 1;
        }
        return size;
    }

    public static void setStepSamples(int n) {
        stepSamples = n;
    }

    /// NAMES ////////////////////////////////////////////////////////////////

    /** true: the series id; false: the whole relative path. */
    public String directory(boolean series) {
        int end = path.indexOf(File.separatorChar);
        return series && end >= 0 ? path.substring(0, end) : path;
    }

    /** The measurement's own folder name, e.g. "L_1". */
    public String getLabel() {
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }

    public String getTitle(boolean withSeries) {
        String series = directory(true);
        series = series.startsWith("LIST_") ? series.substring(5) : series;
        return withSeries && !series.equals(path) ? series + " " + getLabel() : getLabel();
    }

    public String getSubtitle() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(date) + " " + detail;
    }

    public Date getDate() {
        return date;
    }

    public String summary(Activity activity) {
        return String.format(Locale.ENGLISH, "%s %c %d Hz sweep %.0f-%.0f Hz %.1f s, peak %d, delay %d samples, SNR %.0f dB%s",
                path, channel, sampleRate, sweepStartHz, sweepEndHz, sweepDurationS, peakPosition, originalDelay, snrDb,
                resultText == null ? "" : resultText);
    }

    /// STORAGE //////////////////////////////////////////////////////////////

    private String folder() {
        return "measurements" + File.separator + path;
    }

    /** Writes all.xml and, when the recording is in memory, mic.wav. Returns an error text or null. */
    public String save(Activity activity) {
        try {
            Vector<NameValue> content = new Vector<>();
            content.add(new NameValue("channel", "" + channel));
            content.add(new NameValue("label", label));
            content.add(new NameValue("date", "" + date.getTime()));
            content.add(new NameValue("shown", "" + shown));
            content.add(new NameValue("color", color));
            content.add(new NameValue("ok_color", okColor));
            content.add(new NameValue("error_color", errorColor));
            content.add(new NameValue("dash_length", "" + dashLength));
            content.add(new NameValue("sample_rate", "" + sampleRate));
            content.add(new NameValue("sweep_start_hz", "" + sweepStartHz));
            content.add(new NameValue("sweep_end_hz", "" + sweepEndHz));
            content.add(new NameValue("sweep_duration_s", "" + sweepDurationS));
            content.add(new NameValue("limit", "" + limit));
            content.add(new NameValue("shifted_delay", "" + shiftedDelay));
            content.add(new NameValue("origin", origin));
            content.add(new NameValue("device", device));
            content.add(new NameValue("left_label", leftLabel));
            content.add(new NameValue("right_label", rightLabel));
            content.add(new NameValue("CDATA_detail", detail));
            content.add(new NameValue("CDATA_description", description));
            content.add(new NameValue("CDATA_memo", memo));
            content.add(new NameValue("CDATA_device_info", deviceInfo));
            content.add(new NameValue("CDATA_result_text", resultText));
            room.toXml(content, 1);
            double[] recording = samples != null ? samples : micInput;
            boolean stored = WavWriter.getFile(activity, folder(), "mic.wav").exists();
            if (recording == null && !stored) {
                return "no recording";
            }
            Logger.writeXml(activity, folder(), "all.xml", "measurement", content);
            // a recording that mic.wav already holds is not written again
            if (recording != null && (recording != savedRecording || !stored)) {
                if (!WavWriter.writeNormalizedMono(sampleRate, path, "mic.wav", activity, recording, WavWriter.NormalizeMode.IF_GT_1)) {
                    return "mic.wav not written";
                }
                savedRecording = recording;
            }
            return null;
        } catch (Exception e) {
            Logger.logError(activity, TAG, "61201 save " + path, e);
            return e.toString();
        }
    }

    /** Saves the shown flag (with the rest of all.xml). */
    public void saveSelection(Activity activity) {
        save(activity);
    }

    private void readMetadata(Context context) {
        Vector<NameValue> content = new Vector<>();
        Logger.readXml(context, folder(), "all.xml", content, false);
        Vector<NameValue> roomContent = new Vector<>();
        for (NameValue nv : content) {
            if (!roomContent.isEmpty() || ("START_TAG".equals(nv.name) && "room".equals(nv.value))) {
                roomContent.add(nv);
            } else if (nv.value != null && nv.value.length() > 0) {
                applyValue(nv.name, nv.value);
            }
        }
        if (!roomContent.isEmpty()) {
            room.parseRoom(context, roomContent);
        }
        if (label == null) {
            label = path;
        }
        setValidRange();
    }

    private void applyValue(String name, String value) {
        switch (name) {
            case "channel": channel = value.length() > 0 ? value.charAt(0) : channel; break;
            case "label": label = value; break;
            case "date": date = new Date(Long.parseLong(value)); break;
            case "shown": shown = Boolean.parseBoolean(value); break;
            case "color": color = value; break;
            case "ok_color": okColor = value; break;
            case "error_color": errorColor = value; break;
            case "dash_length": dashLength = Float.parseFloat(value); break;
            case "sample_rate": sampleRate = Integer.parseInt(value); break;
            case "sweep_start_hz": sweepStartHz = Double.parseDouble(value); break;
            case "sweep_end_hz": sweepEndHz = Double.parseDouble(value); break;
            case "sweep_duration_s": sweepDurationS = Double.parseDouble(value); break;
            case "limit": limit = Double.parseDouble(value); break;
            case "shifted_delay": shiftedDelay = Integer.parseInt(value); break;
            case "origin": origin = value; break;
            case "device": device = value; break;
            case "left_label": leftLabel = value; break;
            case "right_label": rightLabel = value; break;
            case "detail": detail = value; break;
            case "description": description = value; break;
            case "memo": memo = value; break;
            case "device_info": deviceInfo = value; break;
            case "result_text": resultText = value; break;
            default: break;
        }
    }

    /** Full load from disk. */
    public static Measurement load(String relativePath, Activity activity) {
        Measurement measurement = new Measurement(relativePath, activity);
        measurement.load(activity, TAG, ReloadMode.RELOAD_FROM_HD);
        return measurement;
    }

    /** Reads all.xml and mic.wav again and analyses the recording. */
    public void load(Context context, String caller, ReloadMode mode) {
        boolean selected = shown; // the list's selection (the refresh's pending filter sets it) stays
        readMetadata(context);
        shown = selected;
        NameValue error = new NameValue("error", "");
        double[] recording = WavWriter.readMeasurementSamples(context, path, "mic.wav", null, error);
        if (recording == null) {
            Logger.logError(context, TAG, "61202 " + caller + " " + path + " " + error.error, null);
            return;
        }
        samples = recording;
        savedRecording = recording;
        analyse(context);
    }

    /** Removes the measurement's folder. */
    public boolean delete(Activity activity) {
        File dir = WavWriter.getMeasurementFile(activity, path, "");
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        return dir.delete() || !dir.exists();
    }

    /// MEASUREMENT RUN //////////////////////////////////////////////////////

    public static class CalcResult {
        public static final int OK = 0;
        public static final int WARNING = 1;
        public static final int FATAL = 2;
        public int status = OK;
        public StringBuilder log = new StringBuilder();
        public String message;
        public int offset;
        public int length;
    }

    /**
     * Analyses the recording that starts where the sweep was played: the copy runs up to the next
     * channel's sweep (deltaPlay samples on) or to the end, the impulse response comes from the
     * deconvolution with the inverse sweep, and the curves from its calibrated spectrum.
     */
    public CalcResult calcSweep(double[] recording, Activity activity, int deltaPlay) {
        CalcResult result = new CalcResult();
        shiftedDelay = UNSET;
        SweepGenerator generator = SweepGenerator.obtain(sweepDurationS, sweepStartHz, sweepEndHz, 1.0, sampleRate, activity);
        result.length = Math.min(recording.length, deltaPlay);
        result.log.append("calcSweep ").append(path).append(" copy 0+").append(result.length);
        if (result.length < generator.inverse.length) {
            result.status = CalcResult.FATAL;
            result.message = "Recording too short: " + result.length + " of " + generator.inverse.length + " samples.";
            return result;
        }
        samples = new double[result.length];
        System.arraycopy(recording, 0, samples, 0, result.length);
        double peak = 0;
        for (double sample : samples) {
            peak = Math.max(peak, Math.abs(sample));
        }
        if (peak == 0 || Double.isNaN(peak)) {
            result.status = CalcResult.FATAL;
            result.message = "No signal recorded.";
            return result;
        }
        if (!analyse(activity)) {
            result.status = CalcResult.FATAL;
            result.message = "The impulse response could not be computed.";
            return result;
        }
        result.log.append(" delay=").append(originalDelay).append(" SNR=").append((int) snrDb).append(" dB");
        if (snrDb < 20) {
            result.status = CalcResult.WARNING;
            result.message = String.format(Locale.ENGLISH, "Level too low (signal to noise %.0f dB): raise the volume.", snrDb);
        }
        return result;
    }

    /** Test mode: the sweep through a first-order low-pass at 1 kHz instead of a recording. */
    public CalcResult calcLowpass(Activity activity, int deltaPlay, int x) {
        SweepGenerator generator = SweepGenerator.obtain(sweepDurationS, sweepStartHz, sweepEndHz, 1.0, sampleRate, activity);
        int pad = (int) (sampleRate * SweepGenerator.ratio);
        double[] recording = new double[generator.sweep.length - pad];
        double alpha = 1 - Math.exp(-2 * Math.PI * 1000.0 / sampleRate);
        double y = 0;
        for (int i = 0; i < recording.length; i++) {
            y += alpha * (generator.sweep[pad + i] - y);
            recording[i] = y;
        }
        return calcSweep(recording, activity, deltaPlay);
    }

    /** Full simulation: the sweep arriving after 1 ms (L) or 2 ms (R) with a reflection 4 ms later at half level. */
    public void simulate(Activity activity) {
        SweepGenerator generator = SweepGenerator.obtain(sweepDurationS, sweepStartHz, sweepEndHz, 1.0, sampleRate, activity);
        int pad = (int) (sampleRate * SweepGenerator.ratio);
        int delay = (channel == 'R' ? 2 : 1) * sampleRate / 1000;
        int echo = delay + 4 * sampleRate / 1000;
        double[] recording = new double[generator.sweep.length - pad + echo];
        for (int i = pad; i < generator.sweep.length; i++) {
            recording[i - pad + delay] += 0.5 * generator.sweep[i];
            recording[i - pad + echo] += 0.25 * generator.sweep[i];
        }
        calcSweep(recording, activity, Integer.MAX_VALUE);
    }

    /** Samples from the analysed copy's start to the direct sound; analyses the samples first if needed. */
    public long peakOffset(Activity activity) {
        if (impulseResponse == null) {
            analyse(activity);
        }
        return originalDelay;
    }

    /** Moves t = 0 of the impulse response to shiftedDelay (analysing the recording again) and saves the measurement. */
    public void applyDelay(Activity activity) {
        save(activity);
        if (samples != null) {
            analyse(activity);
        }
    }

    /**
     * Impulse response and curves from samples: deconvolution with the inverse sweep, calibrated by
     * the room's calibration files, levels relative to the played sweep.
     */
    private boolean analyse(Context context) {
        SweepGenerator generator = SweepGenerator.obtain(sweepDurationS, sweepStartHz, sweepEndHz, 1.0, sampleRate, context);
        double maxInverse = 0;
        for (double v : generator.inverse) {
            maxInverse = Math.max(maxInverse, Math.abs(v));
        }
        micInput = samples;
        inverseSweep = generator.inverse;
        spectrumProcessor = new SpectrumProcessor(room);
        Signal spectrum = ImpulseResponses.getImpulseResponse(this, sampleRate, context);
        if (spectrum == null || impulseResponse == null) {
            return false;
        }
        signal = impulseResponse;
        int points = spectrum.samples.length / 2;
        originalDelay = Math.floorMod(peakPosition - generator.inverse.length, points);
        shiftedDelay = shiftedDelay == UNSET ? originalDelay : shiftedDelay;
        ImpulseResponses.rotate(impulseResponse, Math.floorMod(shiftedDelay - originalDelay, impulseResponse.samples.length));
        computeCurves(spectrum, 100000.0 * maxInverse / generator.amplitude);
        snrDb = computeSnr();
        etcBins = null;
        return true;
    }

    /** Peak energy of the impulse response over the mean energy of its last tenth. */
    private double computeSnr() {
        double[] ir = impulseResponse.samples;
        double peak = 0;
        for (int i = 0; i < ir.length; i++) {
            peak = Math.max(peak, ir[i] * ir[i]);
        }
        double noise = tailNoise(ir);
        return 10 * Math.log10(peak / Math.max(noise, peak * 1e-30));
    }

    /** Mean energy of the last tenth of the impulse response. */
    private static double tailNoise(double[] ir) {
        double noise = 0;
        int tail = ir.length - ir.length / 10;
        for (int i = tail; i < ir.length; i++) {
            noise += ir[i] * ir[i];
        }
        return noise / Math.max(1, ir.length - tail);
    }

    /**
     * Band levels and group delays on the ModeTable grid. The spectrum holds N complex bins of
     * sampleRate / N Hz; scale turns its magnitude into the ratio to the played sweep.
     */
    private void computeCurves(Signal spectrum, double scale) {
        double[] x = spectrum.samples;
        int bins = x.length / 2;
        int half = bins / 2;
        double binHz = (double) sampleRate / bins;
        double[] power = new double[half + 2];
        double[] crossRe = new double[half + 2];
        double[] crossIm = new double[half + 2];
        for (int k = 0; k <= half; k++) {
            double re = x[2 * k] * scale, im = x[2 * k + 1] * scale;
            double nextRe = x[2 * k + 2] * scale, nextIm = x[2 * k + 3] * scale;
            power[k + 1] = power[k] + re * re + im * im;
            // X(k+1) * conj(X(k)): its angle over 2 pi binHz is the group delay
            crossRe[k + 1] = crossRe[k] + nextRe * re + nextIm * im;
            crossIm[k + 1] = crossIm[k] + nextIm * re - nextRe * im;
        }
        double[] grid = ModeTable.frequencies;
        levels = new double[SMOOTHING.length][];
        delays = new double[SMOOTHING.length][];
        for (int mode = 1; mode < SMOOTHING.length; mode++) {
            int n = mode == 7 ? (grid.length - 1) / POINTS_PER_CURVE7 + 1 : grid.length;
            levels[mode] = new double[n];
            delays[mode] = new double[n];
            for (int i = 0; i < n; i++) {
                double f = grid[mode == 7 ? i * POINTS_PER_CURVE7 : i];
                double width = Math.pow(2, SMOOTHING[mode] / 2);
                int k1 = Math.min(half, (int) Math.round(f / width / binHz));
                int k2 = Math.min(half, Math.max(k1, (int) Math.round(f * width / binHz)));
                levels[mode][i] = 10 * Math.log10((power[k2 + 1] - power[k1]) / (k2 - k1 + 1));
                int c2 = Math.max(k2, k1 + 1);
                double angle = Math.atan2(crossIm[c2] - crossIm[k1], crossRe[c2] - crossRe[k1]);
                delays[mode][i] = f < freqLow || f > freqHigh ? Double.NaN : 1000 * angle / (2 * Math.PI * binHz);
            }
        }
    }

    /// CURVES ///////////////////////////////////////////////////////////////

    /** Number of points of the curve; analyses the recording on disk first when needed. */
    public int sampleCount(Activity activity, int mode) {
        if (levels == null && activity != null && samples == null) {
            load(activity, "sampleCount", ReloadMode.RELOAD_FROM_HD);
        }
        return levels == null ? 0 : levels[mode].length;
    }

    public double frequencyAt(int i, int mode) {
        return ModeTable.frequencies[mode == 7 ? i * POINTS_PER_CURVE7 : i];
    }

    /** Level in dB; 0 dB means the recording equals the played sweep. NaN before the analysis. */
    public double levelAt(int i, int mode) {
        return levels == null ? Double.NaN : levels[mode][i];
    }

    public int indexAt(Activity activity, double hz, int mode) {
        if (mode != 7) {
            return ModeTable.nearestIndex(hz, 0, ModeTable.frequencies.length, 0);
        }
        return (ModeTable.nearestIndex(hz, 0, ModeTable.frequencies.length, 0) + POINTS_PER_CURVE7 / 2) / POINTS_PER_CURVE7;
    }

    public int getPhasePointCount(Activity activity, int mode, double x) {
        return sampleCount(activity, mode);
    }

    public double getPhaseFrequency(int i, int mode) {
        return frequencyAt(i, mode);
    }

    /** Group delay in ms relative to the direct sound; NaN outside the sweep's valid range. */
    public double getPhaseDelay(Activity activity, int i, int mode) {
        return delays == null ? Double.NaN : delays[mode][i];
    }

    /**
     * Prepares the impulse response's time curve of curveBit over the plotted IR duration and returns
     * its number of points (irTimeAt, irValueAt). Linear (largest magnitude 1): 1 and 2 raw, 4 averaged
     * over avgMs, 256 Hilbert envelope (ETC), 1024 step response; dB: 16 raw, 32 maximum over avgMs,
     * 64 ETC, 2048 energy averaged over avgMs, 128 Schroeder decay. avgMs 0 means no averaging.
     */
    public int irPointCount(Activity activity, int curveBit, double avgMs) {
        if (impulseResponse == null && activity != null && samples == null) {
            load(activity, "irPointCount", ReloadMode.RELOAD_FROM_HD);
        }
        if (impulseResponse == null) {
            return 0;
        }
        double[] ir = impulseResponse.samples;
        int peakAt = peakIndex(ir);
        double peak = Math.abs(ir[peakAt]);
        int n = Math.min(ir.length, (int) ((PRE_ROLL_MS + SetupPreferenceActivity.getIrDurationMs(activity)) * sampleRate / 1000));
        double[] h = null;
        if ((curveBit & (64 | 256)) != 0) {
            h = new double[2 * fftSize(n)];
            for (int i = 0; i < n; i++) {
                h[2 * i] = ir[i];
            }
            h = HilbertTransform.hilbert(h, activity);
        }
        double[] y = new double[n];
        double step = 0, max = 0;
        for (int i = 0; i < n; i++) {
            step += ir[i] / peak;
            max = Math.max(max, Math.abs(step));
            y[i] = curveBit == 1024 ? step : (curveBit & 7) != 0 ? ir[i] / peak
                    : h != null ? (h[2 * i] * h[2 * i] + h[2 * i + 1] * h[2 * i + 1]) / peak / peak : ir[i] * ir[i] / peak / peak;
        }
        if (curveBit == 128) {
            y = schroederDb(ir, 0, Math.min(n, noiseCrossing(ir, peakAt)));
        } else if ((curveBit & (4 | 32 | 64 | 256 | 2048)) != 0) {
            y = window(y, (int) Math.round(avgMs * sampleRate / 1000), curveBit == 32);
        }
        for (int i = 0; i < y.length; i++) {
            y[i] = curveBit == 1024 ? y[i] / max : curveBit == 256 ? Math.sqrt(y[i])
                    : (curveBit & (16 | 32 | 64 | 2048)) != 0 ? 10 * Math.log10(Math.max(y[i], 1e-30)) : y[i];
        }
        irValues = y;
        return y.length;
    }

    /** Time of point i of the curve of irPointCount, ms after t = 0. */
    public double irTimeAt(int i) {
        return i * 1000.0 / sampleRate - PRE_ROLL_MS;
    }

    public double irValueAt(int i) {
        return irValues[i];
    }

    /** Centred moving average (max false) or maximum (max true) of x over w points. */
    private static double[] window(double[] x, int w, boolean max) {
        double[] y = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            int from = Math.max(0, i - w / 2), to = Math.min(x.length, i - w / 2 + Math.max(1, w));
            for (int j = from; j < to; j++) {
                y[i] = max ? Math.max(y[i], x[j]) : y[i] + x[j] / (to - from);
            }
        }
        return y;
    }

    /** Number of time bins of msPerBin ms from the direct sound to the end of the impulse response. */
    public int binCount(Activity activity, int mode, double msPerBin) {
        if (impulseResponse == null) {
            return 0;
        }
        double[] ir = impulseResponse.samples;
        int start = peakIndex(ir);
        int perBin = Math.max(1, (int) Math.round(msPerBin * sampleRate / 1000));
        etcBinMs = (double) perBin * 1000 / sampleRate;
        etcBins = new double[(ir.length - start) / perBin];
        double max = 0;
        for (int b = 0; b < etcBins.length; b++) {
            for (int j = start + b * perBin; j < start + (b + 1) * perBin; j++) {
                etcBins[b] += ir[j] * ir[j];
            }
            max = Math.max(max, etcBins[b]);
        }
        for (int b = 0; b < etcBins.length; b++) {
            etcBins[b] /= max;
        }
        return etcBins.length;
    }

    /** Start of time bin i in ms after the direct sound. */
    public double binFrequency(Activity activity, int i, int mode) {
        return i * etcBinMs;
    }

    /** Energy of time bin i, the largest bin being 1. */
    public double binLevel(Activity activity, int i, int mode) {
        return etcBins[i];
    }

    private static int peakIndex(double[] x) {
        int peak = 0;
        for (int i = 1; i < x.length; i++) {
            if (Math.abs(x[i]) > Math.abs(x[peak])) {
                peak = i;
            }
        }
        return peak;
    }

    /// REVERBERATION AND REFLECTIONS ///////////////////////////////////////

    /**
     * Schroeder decay of the impulse response, integrated back from where the decay meets the noise
     * floor, with the decay time fitted between startFlag and endFlag.
     */
    public Flags computeReverberation(Activity activity, int startFlag, int endFlag) {
        Flags flags = new Flags();
        flags.measurement = this;
        flags.startDb = startFlag;
        flags.endDb = endFlag;
        if (impulseResponse == null) {
            return flags;
        }
        double[] ir = impulseResponse.samples;
        int peak = peakIndex(ir);
        int start = Math.max(0, peak - (int) (PRE_ROLL_MS * sampleRate / 1000));
        int end = noiseCrossing(ir, peak);
        CurveData curve = new CurveData(128, sampleRate, end - start, "Schroeder " + getLabel());
        curve.values = schroederDb(ir, start, end);
        flags.schroederCurve = curve;
        flags.msPerSample = 1000.0 / sampleRate;
        flags.peakLevel = 20 * Math.log10(Math.abs(ir[peak]));
        int ms = sampleRate / 1000, from = peak - start + ms, to = from + 14 * ms;
        if (to < curve.values.length) {
            double strongest = 0;
            for (int i = from; i + ms <= to; i++) {
                strongest = Math.max(strongest, Math.pow(10, curve.values[i] / 10) - Math.pow(10, curve.values[i + ms] / 10));
            }
            flags.uniformity = (int) Math.round(100 * strongest / (Math.pow(10, curve.values[from] / 10) - Math.pow(10, curve.values[to] / 10)));
            Flags.EchoInfo echo = flags.findEcho(1, 15);
            flags.levelDb = echo.levelDb;
            flags.reflectionMs = echo.delayMs;
        }
        evaluateRange(activity, flags, sampleRate, startFlag, endFlag, "computeReverberation");
        return flags;
    }

    /** First 10 ms window after the peak whose energy is down to twice the noise of the last tenth. */
    private int noiseCrossing(double[] ir, int peak) {
        double noise = tailNoise(ir);
        int tail = ir.length - ir.length / 10;
        int window = Math.max(1, sampleRate / 100);
        for (int i = peak + window; i + window <= tail; i += window) {
            double energy = 0;
            for (int j = i; j < i + window; j++) {
                energy += ir[j] * ir[j];
            }
            if (energy / window <= 2 * noise) {
                return i;
            }
        }
        return tail;
    }

    /** Backward-integrated energy from..to-1 in dB, 0 dB at from. */
    private static double[] schroederDb(double[] x, int from, int to) {
        double[] db = new double[to - from];
        double sum = 0;
        for (int i = to - 1; i >= from; i--) {
            sum += x[i] * x[i];
            db[i - from] = sum;
        }
        for (int i = db.length - 1; i >= 0; i--) {
            db[i] = 10 * Math.log10(db[i] / db[0]);
        }
        return db;
    }

    /**
     * Decay time (T60, ms) of flags.schroederCurve between fromFlag and toFlag into flags.value:
     * a RANGE_* preset, FLAG_DB|dB below the start, or FLAG_MS|ms after the direct sound.
     */
    public static void evaluateRange(Activity activity, Flags flags, int sampleRate, int fromFlag, int toFlag, String tag) {
        flags.value = Double.NaN;
        CurveData curve = flags.schroederCurve;
        if (curve == null) {
            return;
        }
        double[] db = curve.values;
        int from, to;
        if ((fromFlag & Flags.FLAG_MS) != 0) {
            double zero = PRE_ROLL_MS / flags.msPerSample;
            from = (int) (zero + (fromFlag & Flags.VALUE_MASK) / flags.msPerSample);
            to = (int) (zero + (toFlag & Flags.VALUE_MASK) / flags.msPerSample);
        } else {
            double[] range = Flags.dbRange(fromFlag, toFlag, flags);
            from = firstBelow(db, range[0]);
            to = firstBelow(db, range[1]);
        }
        to = Math.min(to, db.length - 1);
        if (from < 0 || to - from < 2) {
            Logger.debug(activity, TAG, tag + " no decay range " + fromFlag + ".." + toFlag);
            return;
        }
        // least-squares line through the decay
        double n = to - from + 1, sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (int i = from; i <= to; i++) {
            sx += i;
            sy += db[i];
            sxx += (double) i * i;
            sxy += i * db[i];
        }
        double slope = (n * sxy - sx * sy) / (n * sxx - sx * sx);
        double offset = (sy - slope * sx) / n;
        double deviation = 0;
        for (int i = from; i <= to; i++) {
            deviation += (db[i] - offset - slope * i) * (db[i] - offset - slope * i);
        }
        flags.startIndex = from;
        flags.endIndex = to;
        flags.decayScore = (int) Math.round(Math.sqrt(deviation / n));
        flags.value = slope < 0 ? -60.0 / slope * flags.msPerSample : Double.NaN;
    }

    private static int firstBelow(double[] db, double level) {
        for (int i = 0; i < db.length; i++) {
            if (db[i] <= level) {
                return i;
            }
        }
        return -1;
    }

    /**
     * T60 from a filter bank's curves: backward is the Schroeder decay in dB (ImpulseResponses
     * FilterBank.getResponse mode 128), its first point 10 ms before the direct sound.
     */
    public static Flags computeT60(Activity activity, CurveData forward, CurveData backward, int startFlag, int endFlag, double referenceLevel, String description) {
        Flags flags = new Flags();
        flags.startDb = startFlag;
        flags.endDb = endFlag;
        flags.schroederCurve = backward;
        flags.msPerSample = backward.scale * 1000.0 / backward.sampleRate;
        flags.peakLevel = referenceLevel;
        evaluateRange(activity, flags, backward.sampleRate, startFlag, endFlag, description);
        return flags;
    }

    public Vector<RoomModeSeries.ResultBase> findWallReflections(Activity activity, int minHz, int maxHz) {
        return new Vector<RoomModeSeries.ResultBase>(RoomModeSeries.findExtremaList(activity, this, minHz, maxHz));
    }

    public RoomModeSeries.ResultBase findFloorBounce(Activity activity) {
        return RoomModeSeries.validateSetup(activity, this);
    }

    /** Decay and reflection results; the constants code decay ranges (see evaluateRange). */
    public static class Flags implements Serializable {
        public static final int RANGE_PRESET_MASK = 0x10000;
        public static final int RANGE_EDT = RANGE_PRESET_MASK | 1;
        public static final int RANGE_T10 = RANGE_PRESET_MASK | 2;
        public static final int RANGE_T20 = RANGE_PRESET_MASK | 3;
        public static final int RANGE_T30 = RANGE_PRESET_MASK | 4;
        public static final int RANGE_T60 = RANGE_PRESET_MASK | 5;
        public static final int FLAG_DB = 0x20000;
        public static final int FLAG_MS = 0x40000;
        static final int VALUE_MASK = 0xFFFF;
        /** Decay times (ms) outside these are not plausible. */
        public static final double MIN_VALID = 10, MAX_VALID = 10000;
        /** Largest decay time (ms) a plot shows. */
        public static final double MAX_VALUE = 3000;

        public double value = Double.NaN;
        public double peakLevel;
        public int startDb, endDb;
        public CurveData schroederCurve;
        public double msPerSample;
        public int startIndex, endIndex;
        public int decayScore;
        /**
         * Unevenness of the decay 1..15 ms after the direct sound: the share in % of that energy
         * which its strongest millisecond carries; -1 when the decay is shorter.
         */
        public int uniformity = -1;
        /** Level (dB below the direct sound) and delay (ms after it) of the strongest reflection 1..15 ms after it. */
        public double levelDb = Double.NaN, reflectionMs = Double.NaN;
        Measurement measurement;

        /**
         * Start and end level in dB (negative) of a preset, or of FLAG_DB|magnitude flags.
         * RANGE_T60 (best fit) is the range the flags were computed for; where that range starts
         * with best fit itself, it starts 5 dB down, as T10..T30 do, and ends at its end level.
         */
        static double[] dbRange(int fromFlag, int toFlag, Flags flags) {
            switch (fromFlag) {
                case RANGE_EDT: return new double[]{-0.001, -10};
                case RANGE_T10: return new double[]{-5, -15};
                case RANGE_T20: return new double[]{-5, -25};
                case RANGE_T30: return new double[]{-5, -35};
                case RANGE_T60: return flags.startDb == RANGE_T60 ? new double[]{-5, -(flags.endDb & VALUE_MASK)}
                        : dbRange(flags.startDb, flags.endDb, null);
                default: return new double[]{-(fromFlag & VALUE_MASK), -(toFlag & VALUE_MASK)};
            }
        }

        /** value = standard deviation in dB of the 1/12-octave levels from fromHz to toHz; null without points. */
        public Flags rangeAt(int fromHz, int toHz) {
            double sum = 0, sum2 = 0;
            int n = 0;
            for (int i = 0; measurement != null && measurement.levels != null && i < ModeTable.frequencies.length; i++) {
                if (ModeTable.frequencies[i] >= fromHz && ModeTable.frequencies[i] <= toHz) {
                    double level = measurement.levelAt(i, 2);
                    sum += level;
                    sum2 += level * level;
                    n++;
                }
            }
            if (n < 2) {
                return null;
            }
            Flags range = new Flags();
            range.value = Math.sqrt(Math.max(0, sum2 / n - (sum / n) * (sum / n)));
            return range;
        }

        /** Strongest reflection between fromMs and toMs after the direct sound; null if none. */
        public EchoInfo findEcho(int fromMs, int toMs) {
            if (measurement == null || measurement.impulseResponse == null) {
                return null;
            }
            double[] ir = measurement.impulseResponse.samples;
            int peak = peakIndex(ir);
            int from = peak + fromMs * measurement.sampleRate / 1000;
            int to = Math.min(ir.length, peak + toMs * measurement.sampleRate / 1000);
            int best = -1;
            for (int i = from; i < to; i++) {
                if (best < 0 || Math.abs(ir[i]) > Math.abs(ir[best])) {
                    best = i;
                }
            }
            if (best < 0) {
                return null;
            }
            EchoInfo echo = new EchoInfo();
            echo.delayMs = (best - peak) * 1000.0 / measurement.sampleRate;
            echo.distanceCm = (int) (echo.delayMs * SetupPreferenceActivity.speedOfSound / 10);
            echo.levelDb = 20 * Math.log10(Math.abs(ir[best] / ir[peak]));
            return echo;
        }

        public static class EchoInfo implements Serializable {
            public int distanceCm;
            public double delayMs;
            public double levelDb;
        }
    }

    /// CURVE DATA AND FILTER BANKS //////////////////////////////////////////

    /** A curve over time: raw holds it quantised to +-32760, values its plotted form. */
    public static class CurveData implements Serializable {
        public short[] raw;
        public double[] values;
        public int count;
        /** Samples per point. */
        public double scale = 1;
        public String errorMessage;
        final int mode;
        final int sampleRate;
        final String name;
        transient double[] source;
        double limit = Double.NaN;
        /** Averaging window in ms of mode 4. */
        double averageMs;

        public CurveData(int mode, int sampleRate, int count, String name) {
            this.mode = mode;
            this.sampleRate = sampleRate;
            this.count = count;
            this.name = name;
        }

        /**
         * Fills raw from the source: mode 1 the signal, 4 the signal averaged over averageMs, 64 its energy averaged over 1 ms,
         * 128 the backward-integrated energy (Schroeder). log 1 stores dB, -80..0 dB over the
         * raw range; log 0 the curve normalised to its largest magnitude.
         */
        public void compute(int log) {
            int n = Double.isNaN(limit) ? source.length : Math.min(source.length, (int) (limit * sampleRate / 1000));
            double[] curve = new double[n];
            boolean energy = mode == 64 || mode == 128;
            int window = Math.max(1, sampleRate / 1000);
            double sum = 0;
            for (int i = 0; i < n; i++) {
                if (mode == 128) {
                    sum += source[n - 1 - i] * source[n - 1 - i];
                    curve[n - 1 - i] = sum;
                } else if (mode == 64) {
                    sum += source[i] * source[i] - (i >= window ? source[i - window] * source[i - window] : 0);
                    curve[i] = Math.max(0, sum) / window;
                } else {
                    curve[i] = source[i];
                }
            }
            curve = mode == 4 ? window(curve, (int) Math.round(averageMs * sampleRate / 1000), false) : curve;
            double max = 0;
            for (double v : curve) {
                max = Math.max(max, Math.abs(v));
            }
            raw = new short[n];
            count = n;
            for (int i = 0; i < n && max > 0; i++) {
                if (log == 1) {
                    double db = (energy ? 10 : 20) * Math.log10(Math.abs(curve[i]) / max);
                    db = Math.max(-80, db);
                    raw[i] = (short) Math.round((db + 40) / 40 * 32760);
                } else {
                    raw[i] = (short) Math.round(curve[i] / max * 32760);
                }
            }
        }
    }

    /** A curve of the given mode (see CurveData.compute) from the samples of signal. */
    public static CurveData create(Activity activity, int sampleRate, Signal signal, int mode, double limit) {
        CurveData curve = new CurveData(mode, sampleRate, signal.samples.length, "mode " + mode);
        curve.source = signal.samples;
        curve.limit = limit;
        return curve;
    }

    /** Filter banks of the impulse response, built by refresh for the listener. */
    public static class CurveResult {
        public String errorMessage;
        public String stepName;
        public int progress;
        public int sampleRate;
        public Vector<ImpulseResponses.FilterBank> filters = new Vector<>();
        public Info info = new Info();
        public Measurement measurement;
        /** Peak level of the unfiltered impulse response, dB. */
        public double referenceLevel;

        public static class Info {
            public String title;
        }
    }

    public interface MeasurementListener {
        enum ProgressState {UGM_ERROR, UGM_PROGRESS, UGM_FINISHED}

        void onUpdate(CurveResult result, ProgressState state);
    }

    /**
     * Chooses the filter banks of the next refresh: with f1Hz &gt; 0 one bank, filter1 at f1Hz and then
     * filter2 (0 = none) at f2Hz; with f1Hz 0 one bank per band, bandsPerOctave to the octave,
     * filter1 at each centre. Filter codes as FftUtils.applyFilter.
     */
    public void applyFilter(Activity activity, int filter1, int filter2, int bandsPerOctave, double f1Hz, double f2Hz, int curveBits, int sampleRate) {
        this.filter1 = filter1;
        this.filter2 = filter2;
        this.bandsPerOctave = Math.max(1, bandsPerOctave);
        this.f1Hz = f1Hz;
        this.f2Hz = f2Hz;
    }

    /** Builds the filter banks in a thread and reports to the listener on the UI thread. */
    public void refresh(final MeasurementListener listener, final Activity activity) {
        new Thread(() -> {
            CurveResult result = new CurveResult();
            result.measurement = this;
            result.sampleRate = sampleRate;
            result.info.title = getTitle(false);
            try {
                buildFilterBanks(activity, listener, result);
                analysis = result;
                post(activity, listener, result, MeasurementListener.ProgressState.UGM_FINISHED);
            } catch (Exception e) {
                Logger.logError(activity, TAG, "61203 refresh " + path, e);
                result.errorMessage = e.toString();
                post(activity, listener, result, MeasurementListener.ProgressState.UGM_ERROR);
            }
        }, "MeasurementRefresh").start();
    }

    private static void post(Activity activity, MeasurementListener listener, CurveResult result, MeasurementListener.ProgressState state) {
        activity.runOnUiThread(() -> listener.onUpdate(result, state));
    }

    private void buildFilterBanks(Activity activity, MeasurementListener listener, CurveResult result) {
        if (impulseResponse == null) {
            load(activity, "refresh", ReloadMode.RELOAD_FROM_HD);
        }
        double[] ir = impulseResponse.samples;
        int n = Math.min(ir.length, 2 * sampleRate);
        int size = fftSize(2 * n);
        Signal spectrum = new Signal(size, activity, sampleRate, Signal.Content.RE_IMAG);
        double peak = 0;
        for (int i = 0; i < n; i++) {
            spectrum.samples[2 * i] = ir[i];
            peak = Math.max(peak, Math.abs(ir[i]));
        }
        result.referenceLevel = 20 * Math.log10(peak);
        Fft.transform(size, 1, spectrum, 0);
        Vector<Double> bands = new Vector<>();
        if (f1Hz > 0) {
            bands.add(f1Hz);
        } else {
            for (double f = 1000 * Math.pow(2, Math.floor(Math.log(Math.max(freqLow, 20) / 1000) / Math.log(2) * bandsPerOctave) / bandsPerOctave);
                 f <= Math.min(freqHigh, sampleRate / 2.5); f *= Math.pow(2, 1.0 / bandsPerOctave)) {
                if (f >= freqLow) {
                    bands.add(f);
                }
            }
        }
        for (int b = 0; b < bands.size(); b++) {
            double f = bands.get(b);
            Signal filtered = FftUtils.applyFilter(activity, f, filter1, spectrum, sampleRate);
            boolean overlap = true;
            if (f1Hz > 0 && filter2 != 0) {
                filtered = FftUtils.applyFilter(activity, f2Hz, filter2, filtered, sampleRate);
                overlap = !(filter1 / 1000 == 1 && filter2 / 1000 == 2 && f2Hz <= f1Hz);
            }
            Fft.transform(size, -1, filtered, 0);
            // the band filter's ringing before the first point wraps round to the end: no part of the decay
            Arrays.fill(filtered.samples, 2 * n, filtered.samples.length, 0);
            result.filters.add(new ImpulseResponses.FilterBank(filtered, f, filter1, this,
                    overlap ? ImpulseResponses.FilterBank.FilterStatus.OK : ImpulseResponses.FilterBank.FilterStatus.ERR_2_FILTER_NO_OVLP, activity));
            result.stepName = ImpulseResponses.FilterBank.getFilterName(filter1) + " " + Math.round(f) + " Hz";
            result.progress = 100 * (b + 1) / bands.size();
            post(activity, listener, result, MeasurementListener.ProgressState.UGM_PROGRESS);
        }
    }

    /// WAVELET AND FFT SLICES ///////////////////////////////////////////////

    public static class AnalysisResult implements Serializable {
        public enum AnalysisStage {FG_INIT, FG_ADD, FG_LAST, FG_CANCEL_DONE}

        public double freqRatio;
        public double timeStepMs;
        public Vector<ScaleEntry> scales = new Vector<>();
        /** Impulse-response samples the result was computed from. */
        public int sampleCount;
        /** Time span of the result in ms. */
        public double duration;

        public AnalysisResult() {
        }

        /** Largest level of all scales, dB. */
        public double getReferenceLevel() {
            double max = Double.NEGATIVE_INFINITY;
            for (ScaleEntry entry : scales) {
                for (int i = 0; entry.levels != null && i < entry.levels.length; i++) {
                    max = Math.max(max, entry.levels[i]);
                }
            }
            return max;
        }

        public static class ScaleEntry implements Comparable<ScaleEntry>, Serializable {
            public double timeMs;
            public double[] freqs;
            public double[] levels;

            public ScaleEntry(double timeMs, int nFreqs) {
                this.timeMs = timeMs;
                freqs = new double[nFreqs];
            }

            @Override
            public int compareTo(ScaleEntry other) {
                return Double.compare(timeMs, other.timeMs);
            }
        }
    }

    /**
     * Waterfall: slices spectra of the impulse response, each windowed from its start time with a
     * rising half-Hann of riseMs and a falling one of topFallMs, into waveletResult.
     */
    public static class FftTask implements Runnable {
        private final Activity activity;
        private final Measurement measurement;
        private final double riseMs, topFallMs, rangeMs, startMs;
        private final int slices, pointsPerOctave;
        private final WaveletAnalyzer.ProgressListener listener;

        public FftTask(Activity activity, Measurement measurement, double riseMs, double topFallMs, double rangeMs, double startMs,
                       int slices, int pointsPerOctave, WaveletAnalyzer.ProgressListener listener) {
            this.activity = activity;
            this.measurement = measurement;
            this.riseMs = riseMs;
            this.topFallMs = topFallMs;
            this.rangeMs = rangeMs;
            this.startMs = startMs;
            this.slices = Math.max(1, slices);
            this.pointsPerOctave = Math.max(1, pointsPerOctave);
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                Measurement m = measurement;
                if (m.impulseResponse == null) {
                    m.load(activity, "FftTask", ReloadMode.RELOAD_FROM_HD);
                }
                double[] ir = m.impulseResponse.samples;
                int zero = peakIndex(ir);
                int rise = Math.max(1, (int) (riseMs * m.sampleRate / 1000));
                int fall = Math.max(1, (int) (topFallMs * m.sampleRate / 1000));
                int size = fftSize(2 * (rise + fall));
                AnalysisResult result = new AnalysisResult();
                result.sampleCount = ir.length;
                result.duration = rangeMs;
                result.timeStepMs = rangeMs / slices;
                result.freqRatio = Math.pow(2, 1.0 / pointsPerOctave);
                m.waveletResult = result;
                report(AnalysisResult.AnalysisStage.FG_INIT, 0, 0, "FFT " + slices + " slices");
                int nFreqs = (int) (Math.log(m.freqHigh / m.freqLow) / Math.log(result.freqRatio)) + 1;
                for (int s = 0; s < slices; s++) {
                    double timeMs = startMs + s * result.timeStepMs;
                    int begin = zero + (int) (timeMs * m.sampleRate / 1000) - rise;
                    Signal slice = new Signal(size, activity, m.sampleRate, Signal.Content.RE_IMAG);
                    for (int j = 0; j < rise + fall; j++) {
                        double w = j < rise ? 0.5 - 0.5 * Math.cos(Math.PI * j / rise) : 0.5 + 0.5 * Math.cos(Math.PI * (j - rise) / fall);
                        int k = begin + j;
                        slice.samples[2 * j] = k >= 0 && k < ir.length ? ir[k] * w : 0;
                    }
                    Fft.transform(size, 1, slice, 0);
                    AnalysisResult.ScaleEntry entry = new AnalysisResult.ScaleEntry(timeMs, nFreqs);
                    entry.levels = new double[nFreqs];
                    for (int i = 0; i < nFreqs; i++) {
                        entry.freqs[i] = m.freqLow * Math.pow(result.freqRatio, i);
                        int bin = Math.min(size / 2 - 1, (int) Math.round(entry.freqs[i] * (size / 2) / m.sampleRate));
                        double re = slice.samples[2 * bin], im = slice.samples[2 * bin + 1];
                        entry.levels[i] = 10 * Math.log10(re * re + im * im + 1e-30);
                    }
                    activity.runOnUiThread(() -> result.scales.add(entry));
                    report(s == slices - 1 ? AnalysisResult.AnalysisStage.FG_LAST : AnalysisResult.AnalysisStage.FG_ADD,
                            s, 100 * (s + 1) / slices, "slice " + (s + 1));
                }
                // After the reports on the UI thread, as before: a sort beside them would break the
                // listener's walk over the scales (getReferenceLevel).
                activity.runOnUiThread(() -> Collections.sort(result.scales));
            } catch (Exception e) {
                Logger.logError(activity, TAG, "61204 FftTask", e);
                report(AnalysisResult.AnalysisStage.FG_CANCEL_DONE, 0, 100, e.toString());
            }
        }

        /** Hands a report to the listener on the UI thread, as WaveletAnalyzer does. */
        private void report(AnalysisResult.AnalysisStage stage, int slice, int percent, String msg) {
            activity.runOnUiThread(() -> {
                try {
                    listener.onProgress(measurement, stage, slice, percent, msg);
                } catch (Exception e) {
                    Logger.logError(activity, TAG, "61204 FftTask", e);
                }
            });
        }
    }
}
