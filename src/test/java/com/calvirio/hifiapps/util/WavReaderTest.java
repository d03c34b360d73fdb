/*
 * Writes 16-bit mono WAV files with WavWriter and checks that readWavPair and
 * readMeasurementSamples read them back scaled by 1/32767. It also checks that a missing file or a
 * non-WAV file sets the error text, and that an unwritable folder makes writeNormalizedMono return
 * false.
 */
package com.calvirio.hifiapps.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WavReaderTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Writes the samples at 48 kHz on the left input channel, calling open, writeSamples and
     * finish in this order.
     */
    private void write(String name, short... samples) {
        WavWriter writer = new WavWriter(48000, AudioFormat.CHANNEL_IN_LEFT);
        writer.open(ctx, WavWriter.getFile(ctx, "measurements/LIST_w", name));
        writer.writeSamples(samples, samples.length);
        writer.finish(ctx);
    }

    @Test
    public void readsBackWhatWavWriterWrote() {
        short[] re = new short[12000];  // more than one read chunk of 5001 frames
        re[0] = 32767;
        re[11999] = -16384;
        write("re.wav", re);
        write("im.wav", (short) 16384, (short) -32767);

        NameValue err = new NameValue(null, null);
        double[] mono = WavWriter.readWavPair(ctx, "measurements/LIST_w", "re.wav", null, err);
        // 32767 reads as 1.0 and -16384 reads as -16384/32767, about -0.5.
        assertTrue(mono.length == 12000 && mono[0] == 1.0 && mono[11999] == -16384 / 32767.0);

        double[] pairs = WavWriter.readMeasurementSamples(ctx, "LIST_w", "re.wav", "im.wav", err);
        // The values come interleaved as re/im pairs. Only two pairs return, as many as im.wav
        // has: (1.0, 16384/32767) and (re[1] = 0.0, -1.0).
        assertArrayEquals(new double[]{1.0, 16384 / 32767.0, 0.0, -1.0}, pairs, 0);
        assertTrue(err.error.isEmpty());
    }

    @Test
    public void missingOrBrokenFileSetsTheError() {
        NameValue err = new NameValue(null, null);
        assertNull(WavWriter.readWavPair(ctx, "measurements/LIST_w", "none.wav", null, err));
        assertTrue(err.error.length() > 0);

        // The file begins with RIFF like a wave, yet must still be rejected.
        Logger.writeFile(ctx, "measurements/LIST_w", "text.wav", "RIFF....not a wave");
        err = new NameValue(null, null);
        assertNull(WavWriter.readWavPair(ctx, "measurements/LIST_w", "text.wav", null, err));
        assertTrue(err.error.length() > 0);

        // a plain file where the measurement folder should be: the wav cannot be written
        Logger.writeFile(ctx, "measurements", "LIST_f", "x");
        assertFalse(WavWriter.writeNormalizedMono(48000, "LIST_f", "mic.wav", ctx, new double[]{0.5}, WavWriter.NormalizeMode.IF_GT_1));
    }
}
