package com.calvirio.hifiapps.analysis;

import com.calvirio.hifiapps.audio.BandTables;

/**
 * The 31 third-octave band centres from 20 Hz to 20 kHz, the bands of the equalizer report.
 */
public class FrequencyBands {
    public static final double[] frequencies = new double[BandTables.octaveBandCenters.length];
    /** Parallel to {@link #frequencies}: the nominal centre as text, e.g. "63" or "1000". */
    public static final String[] bandLabels = new String[frequencies.length];

    static {
        for (int i = 0; i < frequencies.length; i++) {
            frequencies[i] = BandTables.octaveBandCenters[i];
            bandLabels[i] = String.valueOf(BandTables.octaveBandCenters[i]);
        }
    }
}
