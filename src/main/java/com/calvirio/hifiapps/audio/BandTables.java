package com.calvirio.hifiapps.audio;

/**
 * Frequency tables in Hz with parallel gain tables.
 */
public class BandTables {

    // ── third-octave (index 0–32) ──────────────────────────────────────────
    /**
     * 33 third-octave centre frequencies in Hz, from 16 Hz to 32 kHz.
     */
    public static short[] thirdOctaveFreqs  = new short[]{ 16,  20,  25,  32,  40,  50,  63,  80, 100, 125,
            160, 200, 250, 315, 400, 500,
            630, 800,1000,1250,1600,2000,
            2500,3150,4000,5000,6300,8000,
            10000,12500,16000,20000,32000 };

    /**
     * Gains for each {@link #thirdOctaveFreqs} entry. Parallel array — index i
     * corresponds to {@code thirdOctaveFreqs[i]}.
     */
    public static short[] thirdOctaveGainsA = new short[]{
           9000,
           9000,
           9000,
           9000,
           9000,
           8750, //    50
           7750, //    63
           5500,
           3500,
           1500, //   125
            250,
              0,
              0,
              0,
              0,
              0,
              0,
              0,
              0,  // 1000
              0,
              0,
              0,
            -100, // 2500
            -300,
            -650,
            -1050,
            -1600,
            -2200, // 8000
            -2850,
            -3650,
            -4700,
            -5900, // 20000
            -9100, // 32000
    };

    // ── 20 Hz – 20 kHz (index 0–30) ────────────────────────────────────────
    /**
     * 31 third-octave centre frequencies in Hz.
     *
     * <p>Parallel array — index i corresponds to {@link #octaveBandGains}[i].
     * Ranges from 20 Hz (i=0) to 20 kHz (i=30).
     */
    public static short[] octaveBandCenters = new short[]{ 20,  25,  31,  40,  50,  63,  80, 100, 125, 160,
            200, 250, 315, 400, 500, 630,
            800,1000,1250,1600,2000,2500,
            3150,4000,5000,6300,8000,10000,
            12500,16000,20000 };

    /** Target gains, parallel to {@link #octaveBandCenters}. */
    public static short[] octaveBandGains   = new short[] { 2500, 2800, 2900, 3000, 3000, 3000, 2900, 2800,
            2700, 2600, 2500, 2200, 2000, 1900,
            1800, 1400, 1100,  900,  700,  200,
            0,  -200, -700,-1000,-1200,-1800,
            -2000,-2200,-2700, -3000, -3200  };

    /** Frequencies in Hz, parallel to {@link #shelfGains}. */
    public static short[] shelfFreqs         = new short[]{ 16,  20,   2000, 20000, 32000 };
    /** Gains, parallel to {@link #shelfFreqs}. */
    public static short[] shelfGains     = new short[]{ 0,    0,     0, -6000, -6000   };

    // ── further frequency/gain sets ────────────────────────────────────────
    /**
     * Frequencies in Hz of the first set (6 entries).
     * Parallel with {@link #bandGainsA}.
     */
    public static short[] bandEdgesA = new short[]{  30,   60,   180,10000, 12000, 20000 };
    /** Gain values for each entry of the first set. */
    public static short[] bandGainsA = new short[]{ 11000, 11000, 0,  3000,  4000,  0     };

    /**
     * Frequencies in Hz of the second set (8 entries).
     * Parallel with {@link #bandGainsB}.
     */
    public static short[] bandEdgesB = new short[]{  30,   60,  180,  1000,  2000, 8000, 12500, 20000 };
    /** Gain values for each entry of the second set. */
    public static short[] bandGainsB = new short[]{  5000, 5000, 2500, -1000, -4000,-3000,-2500, -7000  };
}
