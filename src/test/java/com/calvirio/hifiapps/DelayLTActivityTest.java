/*
 * Robolectric tests of DelayLTActivity, a blind A/B/X test of bass delay. Each test starts from a
 * sample-rate preference and a freshly set-up activity, and the WaveformPlayer singleton is
 * stopped afterwards. The main test goes from the settings dialog, through its jog bars, to the
 * sound the player mixes and then to the guess counter. It compares the last 2000 mixed samples
 * with an independent AudioSpa render, locking the generator while it reads. The second test
 * checks that a guess counts as right when A and B have equal delays.
 */
package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvirio.hifiapps.audio.AudioBuffer;
import com.calvirio.hifiapps.audio.GeneratorSettings;
import com.calvirio.hifiapps.audio.SignalGenerator;
import com.calvirio.hifiapps.audio.WaveformPlayer;
import com.calvirio.hifiapps.audio_spa.AudioSpa;
import com.calvirio.hifiapps.util.NameValue;
import com.calvirio.sp_setup.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = Loopback.class)
public class DelayLTActivityTest {
    /**
     * Kept so the first test can recreate the activity with the dialog still open.
     */
    private ActivityController<DelayLTActivity> controller;
    private DelayLTActivity a;

    @Before
    public void startActivity() {
        // Robolectric reports no native output rate: the rate setting chooses one
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_parms_sample_rate", "48000").commit();
        controller = Robolectric.buildActivity(DelayLTActivity.class).setup();
        a = controller.get();
    }

    @After
    public void stopPlayer() {
        // The player is a process-wide singleton, so playback started in one test would carry on
        // into the next unless it is stopped here.
        WaveformPlayer.getInstance().stopPlayback2(true, "test");
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Holds the jog bar at progress until its value passes target, releases it and returns the value. */
    private int jog(int seekId, int progress, int target) throws InterruptedException {
        SeekBar bar = a.findViewById(seekId);
        NameValue value = (NameValue) bar.getTag();
        bar.setProgress(progress);
        // A progress above 50 moves the value up, so the loop waits until it reaches target; below
        // 50 it waits for the value to fall to target. The wait ends after at most 500 rounds of
        // 10 ms, about 5 s, so a stuck bar can't hang the test.
        for (int i = 0; i < 500 && (progress > 50 ? value.intValue < target : value.intValue > target); i++) {
            Thread.sleep(10);
        }
        // Robolectric has no touch, so the release is sent straight to the bar's listener.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Thread.sleep(300); // the jog thread sees the release within 200 ms
        shadowOf(Looper.getMainLooper()).idle();
        return value.intValue;
    }

    @Test
    public void tracksFollowTheDialogPlayThroughAudioSpaAndGuessesAreCounted() throws Exception {
        // Starting labels: A has no bass delay and B plays the bass 100 ms early.
        assertEquals("A: Bass 0 ms later", text(R.id.textViewADLTplayA));
        assertEquals("B: Bass 100 ms earlier", text(R.id.textViewADLTplayB));

        // track mode: the second row
        ListView list = a.findViewById(R.id.listADLTtracks);
        // Clicking the second row's radio button picks track mode; getChildAt can find that row
        // because setup has already laid out the list.
        list.getChildAt(1).findViewById(R.id.radioButtonListRowDelayLT).performClick();

        a.findViewById(R.id.buttonADLTset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Crossover: 80 Hz", text(R.id.textViewDlgXODelayHz));
        // The crossover jogs down from 80 Hz toward 70, and bass delay A jogs up toward 20 ms.
        int crossover = jog(R.id.seekBarDlgXODelayHz, 10, 70);
        int bassA = jog(R.id.seekBarDlgXODelayA, 90, 20);
        // The jog thread keeps stepping until it sees the release, so the values can go past their
        // targets; the test therefore checks bounds, not exact values.
        assertTrue(crossover <= 70 && bassA >= 20);
        assertEquals("Crossover: " + crossover + " Hz", text(R.id.textViewDlgXODelayHz));
        // The label gives the delay and its distance as speedOfSound × ms / 1000, to one decimal.
        assertEquals(String.format(Locale.ENGLISH, "Bass delay: %d ms (%.1f m)", bassA,
                SetupPreferenceActivity.speedOfSound * bassA / 1000.0), text(R.id.textViewDlgXODelayBassA));
        a.findViewById(R.id.toggleButtonDlgXODelayA).performClick();
        a.findViewById(R.id.buttonDoneDlgXODelay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After Done, only A's label takes the new delay and B's stays as it was.
        assertEquals("A: Bass " + bassA + " ms later", text(R.id.textViewADLTplayA));
        assertEquals("B: Bass 100 ms earlier", text(R.id.textViewADLTplayB));

        // play A: the chosen mode, crossover and delay go to AudioSpa, whose samples reach the mixer
        WaveformPlayer player = WaveformPlayer.getInstance();
        // Saved so the polling loop can tell a freshly mixed buffer from the one that was there
        // before play.
        AudioBuffer before = player.mTrackMixBuf;
        a.findViewById(R.id.buttonADLTplayA).performClick();
        // The start settings carry AudioSpa's parameters: filters holds the bass mode of the
        // chosen row, phase holds the crossover, and balance holds the bass delay with its sign
        // flipped.
        GeneratorSettings track = a.resolveSettings(null, null, SignalGenerator.PlayMode.NEED_SETTINGS_FOR_START).get(0);
        assertEquals(AudioSpa.BassMode.values()[1], track.filters);
        assertEquals(crossover, track.phase, 0);
        assertEquals(-bassA, track.balance, 0);
        // A separate AudioSpa loaded with the same settings gives the expected signal.
        AudioSpa spa = new AudioSpa();
        spa.load(track, a);
        SignalGenerator generator = SignalGenerator.getInstance(a, a.getSampleRate());
        int nonZero = -1;
        // The loop polls for up to 5000 rounds of 1 ms, until a new, non-empty mix buffer shows
        // up.
        for (int t = 0; t < 5000 && nonZero < 0; t++) {
            synchronized (generator) { // the play loop waits here before its next block
                AudioBuffer mix = player.mTrackMixBuf;
                if (mix != before && mix != null && mix.totalSamples > 0) {
                    nonZero = 0;
                    double[] expected = new double[(int) mix.totalSamples];
                    // Renders the whole buffer length from sample 0, so that index i lines up with
                    // the mixer's sample i.
                    spa.render(a, expected, 0, a.getSampleRate(), track);
                    for (long i = mix.totalSamples - 2000, end = mix.totalSamples; i < end; i++) {
                        short s = mix.getSampleAt(a, i, "").shortValue();
                        // Each expected sample is scaled by 32766 and cast to short, so the
                        // mixer's samples must match exactly, rounding included.
                        assertEquals((short) (32766 * expected[(int) i]), s);
                        nonZero += s != 0 ? 1 : 0;
                    }
                }
            }
            Thread.sleep(1);
        }
        // More than half of the 2000 compared samples must be non-zero, which rules out silence;
        // if no new buffer ever came, nonZero stays -1.
        assertTrue(nonZero > 1000);

        // play X and guess: right, then wrong
        a.findViewById(R.id.buttonADLTplayX).performClick();
        assertEquals("Which one was X?", text(R.id.textViewADLTguess1));
        // Which of A and B is X is read back from the activity, so the test knows which answer is
        // right.
        int right = a.xIsA ? R.id.radioButtonADLTguessA : R.id.radioButtonADLTguessB;
        int wrong = a.xIsA ? R.id.radioButtonADLTguessB : R.id.radioButtonADLTguessA;
        a.findViewById(right).performClick();
        assertEquals("OK! ", text(R.id.textViewADLTguess1));
        assertEquals("1 of 1 OK.", text(R.id.textViewADLTguess2));
        // An opaque green bar marks the right guess.
        assertEquals(0xff00ff00, ((ColorDrawable) a.findViewById(R.id.viewADLTplayXtop).getBackground()).getColor());
        a.findViewById(wrong).performClick();
        assertEquals("Sorry, wrong! ", text(R.id.textViewADLTguess1));
        // The tally keeps both guesses, one right and one wrong.
        assertEquals("1 of 2 OK.", text(R.id.textViewADLTguess2));

        // the open dialog is restored with the activity
        a.findViewById(R.id.buttonADLTset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the dialog open, recreating the activity must not throw; nothing else is checked.
        controller.recreate();
    }

    @Test
    public void equalDelaysCountAnyGuessRight() {
        a.onDelaysChanged(80, 30, 30);
        a.findViewById(R.id.buttonADLTplayX).performClick();
        // This clicks the button that is not X; with equal delays that guess still counts as
        // right.
        a.findViewById(a.xIsA ? R.id.radioButtonADLTguessB : R.id.radioButtonADLTguessA).performClick();
        assertEquals("OK! ", text(R.id.textViewADLTguess1));
        assertEquals("1 of 1 OK.", text(R.id.textViewADLTguess2));
    }
}
