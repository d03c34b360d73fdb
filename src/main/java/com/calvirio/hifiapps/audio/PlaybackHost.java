package com.calvirio.hifiapps.audio;

import java.util.Vector;

/**
 * Callback interface that {@link WaveformPlayer} uses to communicate with its hosting activity.
 */
public interface PlaybackHost {

    /**
     * WaveformPlayer calls this on its play thread with null, null and NEED_SETTINGS_FOR_START.
     */
    Vector<GeneratorSettings> resolveSettings(String triggerSource, Vector<GeneratorSettings> bundles,
                                              SignalGenerator.PlayMode playModeISRestart);
    
   /** Called on the UI thread when a log sweep has finished on all channels. */
    void onWaveformReady(Vector<GeneratorSettings> settings, long[] nsamples);


    /**
     * Read at loop start and when a recording opens. The rate then stays fixed for that loop.
     */
    int getSampleRate();
}
