package com.calvirio.hifiapps.audio;

import com.calvirio.hifiapps.audio_spa.AnalyzeView;

/**
 * Every member is abstract, so an implementer must supply all seven.
 */
public interface AnalyzeListener {
    AnalyzeView getAnalyzeView();
    void updateRange(double u, double v, double yminC, double yminD);
    /** The recording sample rate in Hz, despite the name: AudioRecorder and the oscilloscope read it as such. */
    int getChannelCount();

    void writeSamples(short[] slidearr);

    double getLevelAt(int chnum);

    void seekTo(int min);

    void showMessage(String s);
}
