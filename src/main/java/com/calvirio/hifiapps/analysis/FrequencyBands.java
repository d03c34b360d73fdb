package com.calvirio.hifiapps.analysis;

import com.calvirio.hifiapps.audio.BandTables;

/**
 * The 31 third-octave band centres from 20 Hz to 20 kHz, the bands of the equalizer report.
 */
public class FrequencyBands {
    public static final double[] frequencies = new double[BandTables.octaveBandCenters.length];

    static {
        for (int i = 0; i < frequencies.length; i++) {
            frequencies[i] = BandTables.octaveBandCenters[i];
        }
    }
}
