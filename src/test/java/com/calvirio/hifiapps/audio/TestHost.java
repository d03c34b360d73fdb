package com.calvirio.hifiapps.audio;

import androidx.appcompat.app.AppCompatActivity;

import com.calvirio.hifiapps.audio_spa.AnalyzeView;

import java.util.Vector;

/** The host that the audio engines call back: a player's and a recorder's activity at 48 kHz. */
public class TestHost extends AppCompatActivity implements PlaybackHost, AnalyzeListener {
    public Vector<GeneratorSettings> settings = new Vector<>();

    @Override
    public Vector<GeneratorSettings> resolveSettings(String name, Vector<GeneratorSettings> bundles, SignalGenerator.PlayMode mode) {
        return settings;
    }

    @Override
    public void onWaveformReady(Vector<GeneratorSettings> settings, long[] nsamples) {
    }

    @Override
    public int getSampleRate() {
        return 48000;
    }

    @Override
    public AnalyzeView getAnalyzeView() {
        return null;
    }

    @Override
    public void updateRange(double level, double peakHz, double rms, double spectrumRms) {
    }

    @Override
    public int getChannelCount() {
        return 48000;
    }

    @Override
    public void writeSamples(short[] samples) {
    }

    @Override
    public double getLevelAt(int position) {
        return 0;
    }

    @Override
    public void seekTo(int position) {
    }

    @Override
    public void showMessage(String message) {
    }
}
