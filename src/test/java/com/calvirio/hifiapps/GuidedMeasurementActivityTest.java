/*
 * Runs the guided measurement activity end to end under Robolectric, with Loopback standing in for
 * the room. Each test sets how many frames each speaker channel is delayed and how strongly it
 * comes back. It then starts the activity in a mode, clicks through its steps and runs the main
 * looper until background recording and analysis produce a dialog. The tests check the stored
 * measurement files, the series saved by the listening test, the error and advice dialogs and the
 * intent for the results screen. Every started controller is kept so tearDown can stop it.
 */
package com.calvirio.hifiapps;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.NameValue;
import com.calvirio.hifiapps.util.WavWriter;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The guided measurement as the app starts it, with a test room between speaker and microphone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Loopback.class)
public class GuidedMeasurementActivityTest {

    private Application app;
    /**
     * Every controller made by start, in order; only appended here and walked in tearDown.
     */
    private final Vector<ActivityController<?>> started = new Vector<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A 48000 Hz rate matches the 48 kHz pace of Loopback's recorder, so its frame delays map
        // to time. A one-second log sweep keeps each measurement short, and internal storage is
        // used for the files checked below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_parms_sample_rate", "48000")
                .putString("pref_logsweep_duration", "1")
                .putBoolean("pref_use_external_storage", false).commit();
        // Resets Loopback's frame counters and routes the recorder to the looped-back speaker
        // signal; it must run before any activity starts recording.
        Loopback.listen();
    }

    /** Leaving each activity stops its recorder and player, which would read and play on. */
    @After
    public void tearDown() {
        for (ActivityController<?> controller : started)
            controller.pause().stop().destroy();
    }

    private GuidedMeasurementActivity start(Intent intent) {
        ActivityController<GuidedMeasurementActivity> controller = Robolectric.buildActivity(GuidedMeasurementActivity.class, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /** Runs the main looper (the app's UI thread) until the condition holds. */
    static void idleUntil(BooleanSupplier condition) {
        // Sleeps 20 ms between looper runs so the recording and analysis threads can progress, and
        // fails with "timed out" after 60 s.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Loopback.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static <T extends Fragment> T fragment(GuidedMeasurementActivity a, Class<T> type) {
        // Only a fragment with a view counts, so one that is removed or not yet created is
        // skipped; the first match wins.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null)
                return type.cast(f);
        return null;
    }

    /** Starts the activity in the given mode up to the connection test, with the room between speakers and microphone. */
    private GuidedMeasurementActivity launch(String mode, int delayL, int delayR, double gain, String folderName) {
        // Delays are in frames at 48 kHz, so 4800 frames are 100 ms. Gain scales both channels as
        // they reach the microphone.
        Loopback.delay = new int[]{delayL, delayR};
        Loopback.gain = gain;
        GuidedMeasurementActivity a = start(mode);
        if (folderName != null)
            ((EditText) a.findViewById(R.id.editTextGM_1_Foldername)).setText(folderName);
        a.findViewById(R.id.buttonGM_1_1_ok).performClick();
        return a;
    }

    /** From the connection test on: microphone, measure, until the analysis has ended. */
    private static GuidedMeasurementActivity measure(GuidedMeasurementActivity a) {
        a.findViewById(R.id.buttonGM_2_connectionTestDone).performClick();
        a.findViewById(R.id.buttonGM_3_mic_cal1).performClick();
        a.findViewById(R.id.buttonGM_4_2_measure).performClick();
        // Waits for either the accept dialog of a finished analysis or an alert dialog, which the
        // error path shows.
        idleUntil(() -> fragment(a, GuidedMeasurementAcceptDialogFragment.class) != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        return a;
    }

    @Test
    public void stereoMeasurementSavesLeftAndRightWithTheirDelays() {
        // The right channel comes back 37 frames later than the left, about 0.77 ms at 48 kHz.
        GuidedMeasurementActivity a = launch(MainActivity.MODE_SPEAKER_NO_INTRO, 4800, 4837, 0.5, "Living room 2");
        // The series id is LIST_ followed by the folder name, with its space replaced by an
        // underscore.
        assertEquals("LIST_Living_room_2", a.roomModeSeries.seriesId);
        // the connection test's 1 kHz tone comes back at -12 dB: the level meter's top band
        a.findViewById(R.id.buttonGM_2_1_testSignal).performClick();
        ProgressBar vuMeter = a.findViewById(R.id.progressBarGMvuMeter1);
        // Waits until the returned tone fills the meter above 80; it must not reach 100.
        idleUntil(() -> vuMeter.getProgress() > 80);
        assertTrue(vuMeter.getProgress() < 100);
        // The second click stops the test tone before the measurement.
        a.findViewById(R.id.buttonGM_2_1_testSignal).performClick();

        measure(a);
        // The analysis finds, to the frame, the delay difference that Loopback put in.
        assertEquals(37, a.delaySamplesR - a.delaySamplesL);

        GuidedMeasurementAcceptDialogFragment accept = fragment(a, GuidedMeasurementAcceptDialogFragment.class);
        // One curve each for the left and right measurements.
        assertEquals(2, accept.freqPlot.getRegistry().size());
        accept.onStart();  // started again, the plot is refilled, not added to
        assertEquals(2, accept.freqPlot.getRegistry().size());
        accept.getView().findViewById(R.id.buttonFragmentGMAcceptDlgOK).performClick();
        // the room modes are computed in the background while the positions are shown
        idleUntil(() -> fragment(a, RoomPositionDialogFragment.class) != null && a.roomModeSeries.roomModes.size() > 0);
        // the left speaker 10 cm to the right
        View positions = fragment(a, RoomPositionDialogFragment.class).getView();
        ((Spinner) positions.findViewById(R.id.spinnerFragmentGMRoomDlg2_SelectItemToMove_xy)).setSelection(3);
        // Lets the spinner's choice of the left speaker reach its listener before the position is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        int leftX = a.tmpMeasurements[0].room.findSpeaker('L', false).posX;
        // One step right moves the speaker by 100 position units, the 10 cm of the comment above.
        positions.findViewById(R.id.imageButtonFragmentGMRoomDlg2_Right_xy).performClick();
        positions.findViewById(R.id.buttonFragmentGMRoomDlg2DONE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, a.allMeasurements.size());
        // Both sweeps, left then right, count as done.
        assertEquals(2, a.sweepIndex);
        for (Measurement m : a.allMeasurements) {
            assertTrue(m.path, m.path.startsWith("LIST_Living_room_2" + File.separator));
            assertTrue(m.path, WavWriter.getMeasurementFile(a, m.path, "all.xml").exists());
            assertTrue(m.path, WavWriter.getMeasurementFile(a, m.path, "mic.wav").exists());
        }
        // The raw recording is stored once, at the storage root, not per measurement.
        assertTrue(WavWriter.getMeasurementFile(a, null, "rec.wav").exists());
        Measurement left = Measurement.load(a.allMeasurements.get(0).path, a);
        Measurement right = Measurement.load(a.allMeasurements.get(1).path, a);
        assertEquals('R', right.channel);
        // The moved position is stored in both measurements, not only in the left one.
        assertEquals(leftX + 100, left.room.findSpeaker('L', false).posX);
        assertEquals(leftX + 100, right.room.findSpeaker('L', false).posX);
        // The peak offsets read back from the files keep the 37-frame difference.
        assertEquals(37, right.peakOffset(a) - left.peakOffset(a));

        a.findViewById(R.id.buttonGM_4_2_StopMeasViewResults).performClick();
        Intent results = shadowOf(a).getNextStartedActivity();
        assertEquals(ResponseActivity.class.getName(), results.getComponent().getClassName());
        // The results screen is told which series to show.
        assertEquals(a.roomModeSeries.seriesId, results.getStringExtra(GuidedMeasurementActivity.EXTRA_MEASUREMENT_TO_SHOW));
    }

    @Test
    public void silentRecordingEndsInError() {
        // With gain 0 the microphone records only zeros.
        GuidedMeasurementActivity a = measure(launch(MainActivity.MODE_SPEAKER_NO_INTRO, 0, 0, 0, null));
        assertEquals("No signal recorded.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, a.allMeasurements.size());
    }

    @Test
    public void phaseMeasurementGivesDelayAdviceAndStoresNothing() {
        // no folder name: the connection test comes first, its recorder running
        GuidedMeasurementActivity a = launch(MainActivity.MODE_PHASE_WITH_INTRO, 4800, 4800, 0.5, null);
        // In phase mode the recipe behaves as PhaseSubwoofer. With no folder name, the folder step
        // shows its second child while the connection test shows its first, and the microphone
        // recorder is already running.
        assertEquals(Room.PositionType.PhaseSubwoofer, a.roomConfig.recipe.behaviour);
        assertEquals(1, ((ViewSwitcher) a.findViewById(R.id.viewswitcherGMStep1_foldername)).getDisplayedChild());
        assertEquals(0, ((ViewSwitcher) a.findViewById(R.id.viewswitcherGMStep2_connTest)).getDisplayedChild());
        assertTrue(a.micRecorder.running);
        measure(a);
        GuidedMeasurementAcceptDialogFragment accept = fragment(a, GuidedMeasurementAcceptDialogFragment.class);
        assertEquals(View.VISIBLE, accept.phasePlot.getVisibility());
        // Equal delays on both channels give the advice that the setting is OK.
        assertTrue(accept.firstRecommendation.getText().toString().contains("Setting OK"));
        accept.getView().findViewById(R.id.buttonFragmentGMAcceptDlgOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting a phase measurement opens no position dialog, keeps no measurement and
        // re-enables the measure button for another try.
        assertNull(fragment(a, RoomPositionDialogFragment.class));
        assertEquals(0, a.allMeasurements.size());
        assertTrue(a.findViewById(R.id.buttonGM_4_2_measure).isEnabled());
    }

    @Test
    public void listeningTestStoresEvaluationsPerPositionAndSavesTheSeries() {
        // Stores a series with room modes under LIST_lt for the listening test to load.
        ResponseActivityTest.store("LIST_lt", true);
        Intent intent = new Intent(app, GuidedMeasurementActivity.class)
                .putExtra(GuidedMeasurementActivity.EXTRA_ROOMMODE_LISTENING_TEST, "LIST_lt");
        GuidedMeasurementActivity a = start(intent);
        shadowOf(Looper.getMainLooper()).idle();
        RoomModesFragment modes = fragment(a, RoomModesFragment.class);
        ListView list = modes.getView().findViewById(R.id.listGMLTRoomModesDlg);
        // One list row per room mode of the loaded series.
        assertEquals(a.roomModeSeries.roomModes.size(), list.getChildCount());

        // play the second mode: after the 250 Hz start tone the fragment steps to its frequency
        list.getChildAt(1).findViewById(R.id.buttonRMListRowPlay).performClick();
        RoomModeSeries.RoomMode second = a.roomModeSeries.roomModes.get(1);
        // Waits until the sweep signal has moved from the start tone to the second mode's
        // frequency, with a 1000 ms duration.
        idleUntil(() -> a.sweepSignal.frequency == second.frequency && a.sweepSignal.durationMs == 1000);

        // Row 0 is rated OK and row 1 not OK, so the saved order can be checked.
        int[] buttons = {R.id.buttonGMLTRMEvalDlgOK, R.id.buttonGMLTRMEvalDlgNOK};
        for (int row = 0; row < 2; row++) {
            list.getChildAt(row).findViewById(R.id.buttonRMListRowEvaluate).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            fragment(a, EvaluationDialogFragment.class).getView().findViewById(buttons[row]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Evaluations are keyed by the description of the current speaker position, taken from the
        // last measurement's room.
        String position = a.allMeasurements.lastElement().room.describe(a, Room.MODE_SPEAKER_COORDS);
        assertEquals(RoomModeSeries.OK_TEXT, a.roomModeSeries.roomModes.get(0).evaluations.get(position));
        assertEquals(RoomModeSeries.NOK_TEXT, second.evaluations.get(position));

        modes.getView().findViewById(R.id.buttonFragmentGMLTRoomModesDlgDONE1).performClick();
        modes.getView().findViewById(R.id.buttonFragmentGMLTRoomModesDlgDONE2).performClick();
        // After DONE1 and then DONE2, the series is saved and the results screen is started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ResponseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("LIST_lt", next.getStringExtra(GuidedMeasurementActivity.EXTRA_MEASUREMENT_TO_SHOW));
        Vector<NameValue> saved = new Vector<>();
        // Reads the saved list back and keeps the user_evaluation values in file order, which must
        // match the rating order.
        Logger.readXml(a, "LIST_lt", "measurement_list.xml", saved, false);
        Vector<String> evaluations = new Vector<>();
        for (NameValue nv : saved)
            if ("user_evaluation".equals(nv.name))
                evaluations.add(nv.value);
        assertEquals(Arrays.asList(RoomModeSeries.OK_TEXT, RoomModeSeries.NOK_TEXT), evaluations);
    }

    @Test
    public void otherModesStartTheirOwnSteps() {
        // subwoofer: the room step, where a number of places starts the series
        GuidedMeasurementActivity a = start(MainActivity.MODE_SUBWOOFER);
        assertEquals(0, ((ViewSwitcher) a.findViewById(R.id.viewswitcherGMStep0_room)).getDisplayedChild());
        // Choosing two places names the room config; the name ends in a space as the code sets it.
        a.findViewById(R.id.buttonGM_room_nplaces_2).performClick();
        assertEquals("2 microphone positions ", a.roomConfig.name);
        assertEquals(0, ((ViewSwitcher) a.findViewById(R.id.viewswitcherGMStep1_foldername)).getDisplayedChild());
        // The folder field is prefilled with the series id minus its first five characters, the
        // length of the LIST_ prefix.
        assertEquals(a.roomModeSeries.seriesId.substring(5), ((EditText) a.findViewById(R.id.editTextGM_1_Foldername)).getText().toString());

        // RA meter: the stereo speaker steps, beginning with the folder name
        a = start(MainActivity.MODE_RA_METER);
        // The RA meter mode uses free positions and starts at the folder name step.
        assertEquals(Room.PositionType.PosFree, a.roomConfig.recipe.behaviour);
        assertEquals(0, ((ViewSwitcher) a.findViewById(R.id.viewswitcherGMStep1_foldername)).getDisplayedChild());
    }

    private GuidedMeasurementActivity start(String mode) {
        // Wraps the mode string into the intent extra the activity reads.
        return start(new Intent(app, GuidedMeasurementActivity.class).putExtra(MainActivity.EXTRA_MEASUREMENT_MODE, mode));
    }
}
