/*
 * Drives the function generator screen under Robolectric with the Loopback audio shadow. The
 * sample rate preference is set to 48000 before each start, and the play button runs the
 * WaveformPlayer singleton. The tests read back its mix buffer, the Loopback ring of played
 * frames, and the WAV and template files the screen saves. Waits poll with sleeps because playback
 * and saving finish on other threads. tearDown stops the player so one test's playback does not
 * run into the next.
 */
package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calvirio.hifiapps.audio.AudioBuffer;
import com.calvirio.hifiapps.audio.GeneratorSettings;
import com.calvirio.hifiapps.audio.WaveformPlayer;
import com.calvirio.hifiapps.guihelper.wheel.HorizontalWheelView;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.NameValue;
import com.calvirio.hifiapps.util.WavReader;
import com.calvirio.hifiapps.util.WavWriter;
import com.calvirio.sp_setup.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Loopback.class)
public class FunctionGeneratorActivityTest {
    /**
     * Kept so a test can destroy the activity and start a fresh one, as the template reload check
     * does.
     */
    private ActivityController<FunctionGeneratorActivity> controller;
    private FunctionGeneratorActivity act;

    @Before
    public void setUp() {
        // Committed before start so the activity reads 48000 when it is created; playedSecond and
        // the WAV check size their arrays from this rate.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_parms_sample_rate", "48000").commit();
        start();
    }

    @After
    public void tearDown() {
        WaveformPlayer.getInstance().stopPlayback2(true, "test");
    }

    static void idle() {
        // Runs every task queued on the main looper, so clicks and text changes reach their
        // listeners before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        controller = Robolectric.buildActivity(FunctionGeneratorActivity.class).setup();
        act = controller.get();
        idle();
    }

    /** Selects as a user does: the listener hears of it once the spinner shows the item. */
    static void select(Spinner spinner, String item) {
        // The property is set only for the selection and cleared afterwards. If the item occurs
        // twice, the later position is the one left selected.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        idle();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** Plays about two seconds, stops, and returns the last second of what went to the player. */
    private short[] playedSecond() throws InterruptedException {
        int sr = act.getSampleRate();
        AudioBuffer before = mixer();  // each start makes a new one
        act.findViewById(R.id.imageButtonFGPlayStop).performClick();
        // Polls every 50 ms, for at most 200 rounds (10 s), until a new mix buffer exists and
        // holds at least two seconds of samples. On timeout it goes on with whatever was written.
        for (int i = 0; i < 200 && (mixer() == before || mixer().totalSamples < 2 * sr); i++) Thread.sleep(50);
        act.findViewById(R.id.imageButtonFGPlayStop).performClick();
        AudioBuffer mix = mixer();
        short[] s = new short[sr];
        // Copies the last sr samples, one second at 48000 Hz, ending at the buffer's total sample
        // count.
        for (int i = 0; i < sr; i++) s[i] = mix.getSampleAt(act, mix.totalSamples - sr + i, "test").shortValue();
        return s;
    }

    private static AudioBuffer mixer() {
        // The player's current mix buffer; comparing references tells a new playback from the
        // previous one.
        return WaveformPlayer.getInstance().mTrackMixBuf;
    }

    /** The save dialog, opened by the button next to play. */
    private AlertDialog saveDialog() {
        ((ViewGroup) act.findViewById(R.id.imageButtonFGPlayStop).getParent()).getChildAt(1).performClick();
        // The second child of the play button's parent is the save button, and the latest dialog
        // Robolectric saw is the one it opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void playsSavesLoadsAndRemovesATemplate() throws Exception {
        int sr = act.getSampleRate();
        select(act.templateSpinner, "SINUS");
        act.waveFrequencyEdit.setText("1000");

        act.findViewById(R.id.imageButtonlinearlayoutShortHide).performClick();
        HorizontalWheelView duration = act.findViewById(R.id.horizontalWheelViewDuration);
        // On the duration wheel, 90° reads 2520 ms. Below zero the value stops at 0, which shows
        // as the endless setting.
        duration.setDegreesAngle(90);
        assertEquals("2520 ms", text(R.id.textViewDuration));
        duration.setDegreesAngle(-10);  // the duration stops at 0: endless
        assertEquals("infite", text(R.id.textViewDuration));
        ((HorizontalWheelView) act.findViewById(R.id.horizontalWheelViewDelayRL)).setDegreesAngle(-36);
        // A negative angle on the delay wheel delays the right channel: -36° reads 1.0 ms, and the
        // button below resets it to none.
        assertEquals("1.0 ms, 34 cm", text(R.id.textViewDelayRL));
        assertEquals("R later", text(R.id.textViewDelayRL_left));
        act.findViewById(R.id.buttonDelayRL).performClick();
        assertEquals("none", text(R.id.textViewDelayRL));
        ((HorizontalWheelView) act.findViewById(R.id.horizontalWheelViewBalance)).setDegreesAngle(30);
        assertEquals("30°", text(R.id.textViewBalance));
        // Inverts the left channel; the WAV check below expects each left sample to be the negated
        // right one.
        act.findViewById(R.id.toggleButtonPolarityL).performClick();

        // bursts of 10 cycles, then 10 cycles of silence: half of each 20 ms
        ((TabLayout) act.findViewById(R.id.tabsFG)).getTabAt(1).select();
        idle();
        ((EditText) act.findViewById(R.id.editTextBurstDuty)).setText("10");
        ((EditText) act.findViewById(R.id.editTextBurstSilence)).setText("10");
        // Converts the duty from cycles to ms at the typed 1000 Hz: 10 cycles of 1 ms each give
        // 10.0 ms.
        act.findViewById(R.id.toggleButtonBurstDuty).performClick();  // cycles to ms
        assertEquals("10.0", text(R.id.editTextBurstDuty));
        assertEquals("f = 1000.0 Hz  Duration[ms]=10.0 + 10.0 = 20.0", text(R.id.textViewBurstSummary));
        act.waveFrequencyEdit.setText("500");  // the summary follows the typed frequency; the silence is still in cycles
        // At 500 Hz a cycle lasts 2 ms, so the 10 silence cycles become 20.0 ms while the duty,
        // now in ms, stays 10.0.
        assertEquals("f = 500.0 Hz  Duration[ms]=10.0 + 20.0 = 30.0", text(R.id.textViewBurstSummary));
        act.waveFrequencyEdit.setText("1000");

        short[] played = playedSecond();
        // Counts upward zero crossings, samples that are exactly zero and the largest magnitude
        // over the one second played.
        int rising = 0, zeros = 0, peak = 0;
        for (int i = 1; i < played.length; i++) {
            if (played[i - 1] <= 0 && played[i] > 0) rising++;
            if (played[i] == 0) zeros++;
            peak = Math.max(peak, Math.abs(played[i]));
        }
        // A continuous 1 kHz sine rises through zero 1000 times a second; with every other 10 ms
        // silent, about 500 remain.
        assertTrue("1 kHz in bursts: " + rising, rising > 450 && rising < 550);
        assertTrue("half silence: " + zeros, zeros > sr * 0.4 && zeros < sr * 0.6);
        assertTrue("full scale: " + peak, peak > 30000);

        // save the template and a 1 s WAV file
        AlertDialog dialog = saveDialog();
        String name = ((EditText) dialog.findViewById(R.id.editTextDSFGFileName)).getText().toString();
        assertEquals("SINUS_1000Hz_BURST_10-10", name);
        dialog.findViewById(R.id.checkBoxDSFGSaveWav).performClick();
        ((EditText) dialog.findViewById(R.id.editTextDSFGWavDuration)).setText("1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        File wav = WavWriter.getMeasurementFile(act, null, name);
        WavReader reader = null;
        // Room for two seconds of stereo frames, twice the expected length, so a file longer than
        // 1 s still fails the upper bound instead of being cut off.
        int[] frames = new int[2 * sr * 2];
        int n = 0;
        // The WAV is written in the background, so the file is reopened every 50 ms, up to 200
        // times, until it yields samples.
        for (int i = 0; i < 200 && n == 0; i++) {
            Thread.sleep(50);
            reader = WavReader.openFile(act, wav, new NameValue(null, null));
            n = reader == null ? 0 : reader.readSamples(frames, 2 * sr);
        }
        assertEquals(2, reader.getChannels());
        assertTrue("about 1 s: " + n, n >= sr && n < sr * 1.2);
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            // Offset 24 of a standard WAV header holds the sample rate as a little-endian 32-bit
            // value. RandomAccessFile reads big-endian, hence the byte reversal.
            f.seek(24);
            assertEquals(sr, Integer.reverseBytes(f.readInt()));
        }
        boolean inverted = false;
        for (int i = 0; i < n; i++) {
            assertEquals(-frames[2 * i + 1], frames[2 * i]);  // left polarity inverted
            // Ensures the frames are not all silent: zero equals its own negation, so the loop
            // above would then prove nothing.
            inverted |= frames[2 * i] != 0;
        }
        assertTrue(inverted);

        // the template is listed on the next start (the autosave is not), loaded, and removed
        controller.pause().stop().destroy();
        start();
        // The autosave file stays on disk but must not appear among the offered templates.
        assertTrue(Logger.exists(act, "functiongenerator", GeneratorSettings.SETTINGS_FILE));
        assertFalse(adapterHas(act.templateSpinner, GeneratorSettings.SETTINGS_FILE));
        select(act.templateSpinner, name);
        assertEquals("1000.0", act.waveFrequencyEdit.getText().toString());
        // The loaded template restores the burst duty in ms, the 10.0 it held when saved.
        assertEquals(10.0, act.params.burstDutyMs, 0);
        assertTrue(act.findViewById(R.id.buttonFgwRemove).isEnabled());
        act.findViewById(R.id.buttonFgwRemove).performClick();
        assertFalse(Logger.exists(act, "functiongenerator", name));
        assertFalse(adapterHas(act.templateSpinner, name));
    }

    /** A balance between the two channels plays both; a template saved after an empty name is offered at once. */
    @Test
    public void balancePlaysBothChannelsAndASavedTemplateIsOfferedAtOnce() throws Exception {
        // Saving with an empty name first checks that the next save, named a, still works and is
        // listed.
        saveTemplate("");
        saveTemplate("a");  // listed before the next one, saved at a balance of 0°
        act.findViewById(R.id.imageButtonlinearlayoutShortHide).performClick();
        ((HorizontalWheelView) act.findViewById(R.id.horizontalWheelViewBalance)).setDegreesAngle(1.5);
        playedSecond();
        int[] peak = new int[2];
        // Loopback.played keeps the last 8192 frames written per channel, so the peaks come from
        // the end of the playback.
        for (int ch = 0; ch < 2; ch++) for (short s : Loopback.played[ch]) peak[ch] = Math.max(peak[ch], Math.abs(s));
        // 0.71 of the 32767 full scale is about 23300, inside this window. The next assertion lets
        // the two channels differ by at most 1.
        assertTrue("0.71 of full scale: " + peak[0], peak[0] > 20000 && peak[0] < 25000);
        assertEquals(peak[0], peak[1], 1);

        saveTemplate("balanced");
        assertTrue(Logger.exists(act, "functiongenerator", "a"));
        // The template just saved is selected at once, without restarting the activity.
        assertEquals("balanced", act.templateSpinner.getSelectedItem());
        // params.loudness holds the 1.5 set on the balance wheel.
        assertEquals(1.5, act.params.loudness, 0);
    }

    private void saveTemplate(String name) {
        AlertDialog dialog = saveDialog();
        ((EditText) dialog.findViewById(R.id.editTextDSFGFileName)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static boolean adapterHas(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) return true;
        }
        return false;
    }

    @Test
    public void nonNumericFrequencyPlaysSilence() throws Exception {
        // Text that is not a plain number leaves the frequency at 0, and every played sample is
        // then 0.
        act.waveFrequencyEdit.setText("1 kHz");
        for (short s : playedSecond()) assertEquals(0, s);
        assertEquals(0.0, act.params.frequency, 0);
    }
}
