/*
 * A Robolectric test of OscilloscopeActivity with the Loopback shadow, which feeds the recorder
 * the sine chosen by hearSine. It drives the real recorder and player singletons and reads the
 * plotted traces from the XYPlot registry. Because audio runs on background threads, it polls with
 * real sleeps and the shared idle helper. tearDown pauses the controller so that recording and
 * playback stop before the next test.
 */
package com.calvirio.hifiapps;

import static com.calvirio.hifiapps.FunctionGeneratorActivityTest.idle;
import static com.calvirio.hifiapps.FunctionGeneratorActivityTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.calvirio.hifiapps.audio.AudioRecorder;
import com.calvirio.hifiapps.audio.SignalGenerator;
import com.calvirio.hifiapps.audio.WaveformPlayer;
import com.calvirio.hifiapps.util.WavWriter;
import com.calvirio.sp_setup.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Loopback.class)
public class OscilloscopeActivityTest {
    /**
     * The test assigns this field and tearDown dereferences it, so each test in this class must
     * build the controller.
     */
    private ActivityController<OscilloscopeActivity> controller;

    @After
    public void tearDown() {
        controller.pause();
    }

    /** Waits until the trace has a non-zero point past the first ten (which show a clock). */
    private static XYSeries trace(XYPlot plot, int index) throws InterruptedException {
        XYSeries series = plot.getRegistry().getSeriesList().get(index);
        // Polls up to 200 times with 50 ms sleeps, about 10 s in all. If the trace stays at zero,
        // it is still returned, and the caller's assertions fail instead.
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            idle();
            for (int k = 10; k < series.size(); k++) {
                if (series.getY(k).doubleValue() != 0) return series;
            }
        }
        return series;
    }

    @Test
    public void showsRecordedAndPlayedTraces() throws Exception {
        // The sample rate is stored before the activity is built, so that the activity reads 48000
        // when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_parms_sample_rate", "48000").commit();
        controller = Robolectric.buildActivity(OscilloscopeActivity.class);
        OscilloscopeActivity act = controller.get();
        // The sine is chosen after the activity object exists but before setup(), so the recorder
        // hears it from its first buffer on.
        Loopback.hearSine(1000);
        controller.setup();
        idle();
        int sr = act.getSampleRate();
        XYPlot plot = act.findViewById(R.id.dynamicXYPlotOsz);

        // the recording: the trace starts at a rising crossing of the sine
        XYSeries rec = trace(plot, 2);
        assertEquals("rec L", rec.getTitle());
        act.findViewById(R.id.toggleBtnOscRunStop).performClick();  // stopped: the recording pauses too
        long recorded = AudioRecorder.getInstance().audioBuffer.totalSamples;
        // At 1 kHz one period spans sr/1000 samples. A quarter period in, sr/4000, which is 12 at
        // 48 kHz, a sine that starts at a rising crossing is positive. At three quarters, 36
        // samples, it is negative.
        assertTrue(rec.getY(Math.round(sr / 4000f)).doubleValue() > 0);
        assertTrue(rec.getY(Math.round(3 * sr / 4000f)).doubleValue() < 0);
        Thread.sleep(300);
        // Once stopped, the recorded sample count may grow by no more than 2048 during the 300 ms
        // wait.
        assertTrue(AudioRecorder.getInstance().audioBuffer.totalSamples <= recorded + 2048);
        act.findViewById(R.id.toggleBtnOscRunStop).performClick();

        // timebase and delay steps
        select((Spinner) act.findViewById(R.id.spinnerOscTimebase), "20 ms");
        assertEquals("20.0 ms/div \n20 ms", ShadowToast.getTextOfLatestToast());
        // The trace spans six divisions. At 20 ms per division and 48 kHz, that is 20·6·48000/1000
        // = 5760 points.
        assertEquals(20 * 6 * sr / 1000, rec.size());
        Button delay = act.findViewById(R.id.buttonOscDelay);
        delay.performClick();
        delay.performClick();
        delay.performClick();
        // Three clicks step the delay to 1000 samples.
        assertEquals("1000", delay.getText().toString());
        ViewGroup row = (ViewGroup) delay.getParent();
        row.getChildAt(row.indexOfChild(delay) + 1).performClick();  // later: +1000 samples
        // The title gives the delay in milliseconds and as a distance at 343 m/s in centimetres.
        // At 48 kHz, 1000 samples give 1000·1000/48000 = 20 ms by integer division, and 20·343/10
        // = 686 cm.
        int ms = 1000 * 1000 / sr;
        assertEquals("PR=1000 | " + ms + " ms | " + ms * 343 / 10 + " cm | ", plot.getTitle().getText());

        // a template played: its bursts are on the played trace and in play_oszi.wav
        select((Spinner) act.findViewById(R.id.spinnerOszTemplate), "1 kHz bursts");
        // Choosing the template sets the generator's waveform to sine and its burst duty to 100
        // ms.
        assertEquals(SignalGenerator.WaveformType.SINUS, act.generatorSettings.waveform);
        assertEquals(100, act.generatorSettings.burstDutyMs, 0);
        WaveformPlayer.getInstance().mTrackMixBuf = null;  // nothing left from an earlier test's playback
        act.findViewById(R.id.imageButtonOszPlayStop).performClick();
        // Waits up to about 10 s for the title to show the play pointer, which appears once
        // playback feeds the trace.
        for (int i = 0; i < 200 && !plot.getTitle().getText().contains("ptrplay="); i++) Thread.sleep(50);
        assertTrue("the trace follows the bursts: " + plot.getTitle().getText(), plot.getTitle().getText().contains("ptrplay="));
        XYSeries played = trace(plot, 0);
        assertEquals("play L", played.getTitle());
        double peak = 0;
        // The first ten points are skipped because they show a clock, not signal.
        for (int k = 10; k < played.size(); k++) peak = Math.max(peak, Math.abs(played.getY(k).doubleValue()));
        assertTrue("played trace: " + peak, peak > 0);
        assertTrue(WaveformPlayer.getInstance().isPlaying);
        File wav = WavWriter.getMeasurementFile(act, null, "play_oszi.wav");
        // A WAV header is 44 bytes, so a longer file already holds samples. The loop waits up to
        // about 5 s for them to be written.
        for (int i = 0; i < 100 && wav.length() <= 44; i++) Thread.sleep(50);
        assertTrue(wav.length() > 44);
    }
}
