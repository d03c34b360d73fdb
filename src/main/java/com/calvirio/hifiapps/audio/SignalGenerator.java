/*
 * Renders output one sample block at a time through a single shared instance. setContent builds
 * one WaveGenerator per GeneratorSettings. Each generate call clears the block, rewinds every wave
 * on a new start, and lets each wave write into the same buffer. Within a wave, fill handles
 * finite durations and asks the PlaybackHost for the next settings, renderWaveform creates or
 * retunes the oscillator, addBlock splits output into bursts and silence and records trigger
 * positions, and renderSamples produces the raw samples. All waves share the playing flag, the
 * sample rate and the log sweep.
 */
package com.calvirio.hifiapps.audio;

import android.app.Activity;
import android.media.AudioFormat;

import com.calvirio.hifiapps.SetupPreferenceActivity;
import com.calvirio.hifiapps.analysis.SweepGenerator;
import com.calvirio.hifiapps.audio_spa.AudioSpa;
import com.calvirio.hifiapps.audio_spa.ShapeOscillator;
import com.calvirio.hifiapps.audio_spa.SineResonator;
import com.calvirio.hifiapps.util.Logger;

import java.util.EnumSet;
import java.util.Vector;

public class SignalGenerator {
    private static final String TAG = SignalGenerator.class.getSimpleName();
    /**
     * Created once at class load, so every caller shares this object and its state.
     */
    private static SignalGenerator INSTANCE = new SignalGenerator();
    public Vector<WaveGenerator> waves = new Vector<WaveGenerator>();
    int sampleRate;
    int format = AudioFormat.ENCODING_PCM_16BIT;
    int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
    // divides the sample rate into the fade length of shaped sine output
    int fadeTime = 10;
    public SweepGenerator logSweep = null;
    private boolean playing;

    private SignalGenerator() {
    }

    /**
     * Each call overwrites the shared rate. A rate below 8000 is only logged and still kept, so
     * the last caller's rate is the one used.
     */
    public static synchronized SignalGenerator getInstance(Activity activity, int sampleRate) {
        INSTANCE.sampleRate = sampleRate;
        if (sampleRate < 8000) {
            Logger.logError(activity, TAG, "Error 39475 _sampleRateInHz=" + sampleRate, null);
        }
        return INSTANCE;
    }

    public enum WaveformType {SINUS("Sinus"), SQARE("Square"), TRIANGLE("Triangle"), NOISE("Noise"), LOGSWEEP("Logsweep"), SOUNDTRACK_DELAY("Soundtrack_delay");
        private final String name;

        WaveformType(String s) {
            name = s;
        }

        public String toString() {
            return (this.name);
        }
    }

    public enum DurationMode {
        USE_DURATION_MS_WHERE_0_MEANS_NEVER("useDurationMsWhere0MeansNever"),
        USE_LogsweepDurationSec("useLogsweepDurationSec"),
        IF_RESSOURCE_ENDED("ifRessourceEnded");
        private final String name;

        DurationMode(String s) {
            name = s;
        }

        public String toString() {
            return (this.name);
        }
    }

    public enum ZeroCrossMode {NONE, NULLDURCHGANG}

    ;

    /**
     * Returns the largest durationMs among the waves, skipping 0 (no end), or 0 if none has a
     * duration. For example, durations 0, 250 and 1000 give 1000.
     */
    double maxVolume() {
        double maxDuration = 0;
        for (WaveGenerator w : waves) {
            if (w.settings.durationMs == 0) continue;
            if (w.settings.durationMs > maxDuration)
                maxDuration = w.settings.durationMs;
        }
        return maxDuration;
    }

    public enum PlayMode {NEED_SETTINGS_FOR_START, PLAY_FINITE_DURATION_JUST_FINISHED}

    public synchronized GenerateResult generate(long positionInSamples, double[] _samples, Vector<Integer> triggerPositions, int PolarityRL, boolean newStart, Activity activity) {
        PlaybackHost playbackHost = (PlaybackHost) activity;
        // Cleared first, so a stopped generator, or a wave that writes nothing, leaves silence in
        // the block.
        for (int i = 0; i < _samples.length; i++) _samples[i] = 0;
        // Once finished, the generator keeps returning zeros until a call with newStart.
        if (!newStart && !playing) {
            return GenerateResult.WRITING_ZEROS;
        }
        GenerateResult genResult = GenerateResult.PLAYING_NOT_FINISHED;
        boolean allWaveFinished = true;
        // A new start rebuilds the sweep from current preferences. Each wave also drops its
        // position and cached burst, so changed settings take effect.
        if (newStart) {
            playing = true;
            if (null != logSweep) {
                double durationSec = SetupPreferenceActivity.getLogsweepDuration(activity);
                double fromHz = SetupPreferenceActivity.getLogsweepStartHz(activity);
                double toHz = SetupPreferenceActivity.getLogsweepEndHz(activity);
                logSweep.update(durationSec, fromHz, toHz, 1.0, sampleRate, activity);
            }
            for (WaveGenerator wave : waves) {
                wave.reset();
            }
        }
        for (WaveGenerator wave : waves) {
            genResult = wave.fill(positionInSamples, _samples, triggerPositions, PolarityRL, activity);
            // Stays true only if every wave reported an end. A single running wave keeps the
            // generator playing.
            allWaveFinished &= EnumSet.of(GenerateResult.FINITE_WAVE_ENDED, GenerateResult.LOGSWEEP_DONE).contains(genResult);
        }
        // Playback stops when all waves have ended, and the sweep rewinds so the next start plays
        // it from the beginning.
        if (playing && allWaveFinished) {
            playing = false;
            if (null != logSweep) {
                logSweep.position = 0;
            }
        }
        if (!allWaveFinished) return GenerateResult.PLAYING_NOT_FINISHED;
        // Reached only when all waves have ended; the result is the one from the last wave.
        return genResult;
    }

    enum GenerateResult {PLAYING_NOT_FINISHED, WRITING_ZEROS, LOGSWEEP_DONE, FINITE_WAVE_ENDED}

    /**
     * Each new WaveGenerator starts at position 0 with no oscillators. It holds the given settings
     * object itself, so later changes to that object reach rendering.
     */
    public synchronized void setContent(Vector<GeneratorSettings> generatorSettings, Activity activity) {
        waves.clear();
        for (int i = 0; i < generatorSettings.size(); i++) {
            WaveGenerator wg = new WaveGenerator(this);
            waves.add(wg);
            GeneratorSettings gs = generatorSettings.get(i);
            wg.settings = gs;
            if (gs.waveform == WaveformType.SOUNDTRACK_DELAY) {
                wg.burstSettings = (wg.burstSettings == null) ? new AudioSpa() : wg.burstSettings;
                wg.burstSettings.load(gs, activity);
            }
        }
    }

    /**
     * Resets only shared state. Wave positions and bursts stay until the next generate with
     * newStart.
     */
    public void reset() {
        playing = false;
        if (logSweep != null) logSweep.position = 0;
    }


    @Override
    public String toString() {
        // A prefix is added only when the count is not one. For example, two waves give
        // "content[2]" followed by each description and a space.
        StringBuilder sb = new StringBuilder(waves.size() == 1 ? "" : ("content[" + waves.size() + "]"));
        for (WaveGenerator waveGenerator : waves) {
            sb.append(waveGenerator.settings.describe() + " ");
        }
        return sb.toString();
    }

    public class WaveGenerator {
        SignalGenerator owner;
        private String tag = "WaveGenerator";
        GeneratorSettings settings = new GeneratorSettings();
        double burstPeriod = 0;
        /**
         * One pre-rendered burst, built on first use in addBlock and kept until reset.
         */
        double[] burst;
        double volume = 1;
        boolean burstEnabled = true;
        AudioSpa burstSettings = null;
        private SineResonator sineOscillator = null;
        private ShapeOscillator shapeOscillator = null;
        /**
         * Samples consumed in the current wave. A negative value is silence still to come before
         * the tone, which addBlock counts down.
         */
        long position = 0;

        public WaveGenerator(SignalGenerator owner2) {
            owner = owner2;
        }

        private GenerateResult fill(long positionInSamples, double[] _samples, Vector<Integer> triggerPositions, int PolarityRL, Activity activity) {
            if (settings.durationMode == DurationMode.USE_DURATION_MS_WHERE_0_MEANS_NEVER && settings.durationMs > 0) {
                int _samplesRendered = 0;
                long waveDurationInSamples = 0;
                int samplesAppended = 0;
                while (true) {
                    // Recomputed on every pass because the settings may have just been replaced.
                    // For example, 48000 Hz and 250 ms give 12000 samples.
                    waveDurationInSamples = (int) (owner.sampleRate * settings.durationMs / 1000);
                    long pos = position;
                    long samplesLeft = waveDurationInSamples - pos;
                    // If the rest of the wave is longer than the block, the whole block is
                    // rendered. At 12000 samples, position 10000 and a 4096-sample block, only
                    // 2000 remain, so the tail path below runs instead.
                    if (samplesLeft > _samples.length) {
                        return renderWaveform(positionInSamples, _samplesRendered, _samples.length, ZeroCrossMode.NONE, _samples, triggerPositions, PolarityRL, activity);
                    }
                    samplesAppended = (int) samplesLeft;
                    renderWaveform(positionInSamples, _samplesRendered, samplesAppended, settings.zeroCrossMode, _samples, triggerPositions, PolarityRL, activity);
                    {
                        // read new settings:
                        Vector<GeneratorSettings> sources = new Vector<>();
                        sources.add(settings);
                        // The host receives the current settings in a one-element list. The first
                        // element it returns replaces this wave's settings for the next run.
                        settings = ((PlaybackHost) activity).resolveSettings(settings.name, sources, PlayMode.PLAY_FINITE_DURATION_JUST_FINISHED).get(0);
                        if (settings.finished) {
                            return GenerateResult.FINITE_WAVE_ENDED;
                        }
                        // The next run starts at position 0 and writes after the tail already in
                        // the buffer.
                        positionInSamples += waveDurationInSamples;
                        position = 0;
                        _samplesRendered = samplesAppended;
                    }
                }
            }

            return renderWaveform(positionInSamples, 0, _samples.length, ZeroCrossMode.NONE, _samples, triggerPositions, PolarityRL, activity);
        }

        /**
         * Writes samples into dst; when a burst period is set, the output is cut into bursts
         * separated by silence, and the start of each burst is added to triggerPositions.
         */
        private void addBlock(Activity activity, long samplePosition, int start, int count, ZeroCrossMode zeroCrossMode, double[] dst, Vector<Integer> triggerPositions) {
            long pos0 = position;
            StringBuffer tracer = new StringBuffer("add*(_samples[" + dst.length + "]) pos=" + position + " ");
            try {
                // If the whole block falls before the tone begins, only the position advances and
                // nothing is written.
                if (position < 0) {
                    if (position + count <= 0) {
                        position += count;
                        tracer.append(" nZro=0 = nur Schweigen. ENDE bei pos=" + position + " RETURN");
                        return;
                    }
                    position = 0;
                    // The remaining silence becomes the write offset. With position -300, the tone
                    // starts at index 300 of the block.
                    start = (int) (position - pos0);
                    tracer.append(" nZro=0 = Anfang mit Schweigen. Danach: pos=" + position + " ");
                }
                double period = burstPeriod = settings.burstDutyMs + settings.burstSilenceMs;
                // With no period, no duty time, or a duty at least as long as the period (silence
                // of 0 or less), output is continuous with shaping and triggers.
                if (period == 0 || settings.burstDutyMs == 0 || settings.burstDutyMs >= period) {
                    renderSamples(activity, samplePosition, dst, start, count, zeroCrossMode, triggerPositions, true);
                    position += count;
                    tracer.append(" danach: pos=" + position + " trigger[" + triggerPositions.size() + "] RETURN");
                    return;
                }
                int sampleRate = owner.sampleRate;
                // For example, 48000 Hz with 100 ms duty and 500 ms silence gives a 28800-sample
                // period and a 4800-sample burst.
                int periodSamples = (int) (sampleRate * (period / 1000));
                if (burst == null) {
                    int burstSamples = (int) (sampleRate * (settings.burstDutyMs / 1000));
                    // Rounded down to an even count. The burst is rendered without shaping or
                    // triggers and reused in every period until reset.
                    int burstLength = burstSamples - burstSamples % 2;
                    burst = new double[burstLength];
                    renderSamples(activity, 0, burst, 0, burstLength, zeroCrossMode, null, false);
                    tracer.append(" new burst[" + burst.length + "]. period=" + periodSamples + " diff=" + (periodSamples - burst.length) + " ");
                }
                tracer.append(" rel.pos=" + relativePosition(0, periodSamples) + "/" + periodSamples + " ");
                // Every call passes 0, so this is position modulo the period, the offset within
                // the current period.
                if (relativePosition(0, periodSamples) >= burst.length) {
                    // currently in the silence after a burst
                    int silence = Math.min(count, periodSamples - relativePosition(0, periodSamples));
                    if (silence < 0) silence = 0;
                    position += silence;
                    start += silence;
                    tracer.append("_" + silence + "_");
                    // If the skipped silence fills the block, nothing else is written.
                    if (start == count) {
                        tracer.append(" ENDE schon in Schweigen vor erstem Burst pos=" + position + " trigger[" + triggerPositions.size() + "] RETURN");
                        return;
                    }
                }
                // One iteration per whole period in the block, plus two for partial periods at
                // either end. A 4096-sample block with a 28800-sample period runs at most two.
                int burstCount = count / periodSamples + 2;
                for (int iBurst = 0; iBurst < burstCount; iBurst++) {
                    int relPos = relativePosition(0, periodSamples);
                    // the first burst may continue one begun in the previous block
                    boolean continued = iBurst == 0 && relPos != 0 && relPos < burst.length;
                    // A continued burst copies only its remainder from relPos and records no
                    // trigger. Either kind is clipped to the space left in the block.
                    int burstPart = Math.min(count - start, continued ? burst.length - relPos : burst.length);
                    if (burstPart < 0) burstPart = 0;
                    if (continued) {
                        System.arraycopy(burst, relPos, dst, start, burstPart);
                    } else {
                        System.arraycopy(burst, 0, dst, start, burstPart);
                        // Trigger positions are indexes into the current block, not absolute
                        // sample numbers.
                        triggerPositions.add(Integer.valueOf(start));
                        tracer.append("^");
                    }
                    tracer.append((dst[start] == 0 ? "" : "!") + (continued ? "(" + relPos + ")~" : "~~~") + burstPart + "~");
                    position += burstPart;
                    start += burstPart;
                    // The period's silence follows each burst, also clipped. Reaching the end of
                    // the block returns.
                    int gap = Math.min(count - start, periodSamples - burst.length);
                    if (gap < 0) gap = 0;
                    position += gap;
                    start += gap;
                    tracer.append("_" + gap + "_");
                    if (start == count) {
                        tracer.append(" ENDE bei iBurst=" + iBurst + " pos=" + position + " trigger[" + triggerPositions.size() + "] RETURN");
                        return;
                    }
                }
            } catch (Exception ex) {
                // Failures are logged with the trace and swallowed, so the block keeps whatever
                // was already written.
                Logger.logError(activity, tag, "45345 _samples.length=" + dst.length + " pos0=" + pos0 + " pos=" + position + " nZro=0 idxSampleRel=" + start + " dbg=" + tracer, ex);
            }
        }

        public void reset() {
            position = 0;
            burst = null;
        }

        /**
         * Depends on renderWaveform having created the oscillator first. Soundtrack delay, noise
         * and log sweep write nothing here, and the return value is always the buffer length.
         */
        private int renderSamples(Activity activity, long positionInWave, double[] _samples, int start, int count, ZeroCrossMode zeroCrossMode, Vector<Integer> triggerPositions, boolean enableShaping) {
            switch (settings.waveform) {
                case SOUNDTRACK_DELAY:
                    break;
                case NOISE:
                    break;
                case SINUS: {
                    // An odd count leaves its last sample unwritten.
                    int count3 = count - (count % 2);
                    if (count3 > 0) {
                        if (enableShaping && !Double.isNaN(settings.phaseOffset)) {
                            // The fade is the sample rate divided by fadeTime, so 48000 Hz gives
                            // 4800 samples.
                            int fadeLength = owner.sampleRate / owner.fadeTime;
                            sineOscillator.generateWithTriggers(activity, positionInWave, _samples, start, count3, zeroCrossMode, triggerPositions, settings.phaseOffset, burstEnabled, fadeLength);
                        } else {
                            sineOscillator.generate(_samples, start, count3, zeroCrossMode);
                        }
                    }
                }
                break;
                case SQARE: {
                    shapeOscillator.render(_samples, start, count);
                }
                break;

                case TRIANGLE: {
                    shapeOscillator.render(_samples, start, count);
                }
                break;
                case LOGSWEEP: {
                }
                break;
            }
            return _samples.length;
        }

        /**
         * Renders count samples from start into _samples with the current waveform.
         */
        private GenerateResult renderWaveform(long positionInWave, int start, int count, ZeroCrossMode zeroCrossMode, double[] _samples, Vector<Integer> triggerPositions, int PolarityRL, Activity activity) {
            double _freq = 0.0;
            GenerateResult genResult = GenerateResult.PLAYING_NOT_FINISHED;
            switch (settings.waveform) {
                case SQARE:
                    // Created on first use with the current frequency and the wave's volume. It is
                    // retuned whenever the settings' frequency changes, for example after the host
                    // swaps settings.
                    if (null == shapeOscillator) {
                        shapeOscillator = new ShapeOscillator(WaveformType.SQARE, _freq = settings.frequency, getSampleRate(), volume);
                    }
                    if (shapeOscillator.frequency != (_freq = settings.frequency)) {
                        shapeOscillator.setFrequency(_freq);
                    }
                    addBlock(activity, positionInWave, start, count, zeroCrossMode, _samples, triggerPositions);
                    break;
                case SOUNDTRACK_DELAY:
                    // Bypasses addBlock: AudioSpa writes from start using the output sample rate.
                    burstSettings.render(activity, _samples, start, owner.sampleRate, settings);
                    break;
                case TRIANGLE:
                    if (null == shapeOscillator) {
                        shapeOscillator = new ShapeOscillator(WaveformType.TRIANGLE, _freq = settings.frequency, getSampleRate(), volume);
                    }
                    if (shapeOscillator.frequency != (_freq = settings.frequency)) {
                        shapeOscillator.setFrequency(_freq);
                    }
                    addBlock(activity, positionInWave, start, count, zeroCrossMode, _samples, triggerPositions);
                    break;
                case SINUS:
                    if (null == sineOscillator) {
                        sineOscillator = new SineResonator(_freq = settings.frequency, getSampleRate(), volume);
                    }
                    if (sineOscillator.getFrequency() != (_freq = settings.frequency)) {
                        sineOscillator.setFrequency(_freq);
                    }
                    addBlock(activity, positionInWave, start, count, zeroCrossMode, _samples, triggerPositions);
                    break;
                case LOGSWEEP:
                    // Shared by all waves and built once from preferences; generate updates it on
                    // each new start.
                    if (null == owner.logSweep) {
                        double durationSec = SetupPreferenceActivity.getLogsweepDuration(activity);
                        double startHz = SetupPreferenceActivity.getLogsweepStartHz(activity);
                        double endHz = SetupPreferenceActivity.getLogsweepEndHz(activity);
                        owner.logSweep = SweepGenerator.obtain(durationSec, startHz, endHz, volume, PolarityRL, activity);
                    }
                    owner.logSweep.addSweepTo(activity, _samples);
                    // Only the sweep reports an end from here, when its position reaches the sweep
                    // length.
                    if (owner.logSweep.position == owner.logSweep.sweep.length) {
                        genResult = GenerateResult.LOGSWEEP_DONE;
                    }
                    break;
                default:
                    break;
            }
            return genResult;
        }

        private int relativePosition(long positionInWave, int period) {
            // The cast applies before the remainder, so a negative difference gives a negative
            // result.
            return (int) (position - positionInWave) % period;
        }

        public double getSampleRate() {
            // Reads the enclosing instance's rate, which is the owner for waves built in
            // setContent.
            return SignalGenerator.this.sampleRate;
        }
    }
}
