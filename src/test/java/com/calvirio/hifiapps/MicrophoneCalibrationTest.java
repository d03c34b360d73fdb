/*
 * Robolectric tests of MicrophoneCalibration, the editor opened from the four entries of the
 * microphone settings page, and of its dialog that derives a calibration from two stored
 * measurements. editorIntents takes the intents that the settings page itself puts on its entries,
 * so each editor here is started the way that page would start it. Calibrations are stored as text
 * files in the microphones folder through Logger, one file per entry, and the editor writes its
 * text back when it is paused. storeMeasurement and openCreateFromTwo prepare the saved
 * measurements and the open dialog for the two-measurement tests.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.MeasurementTest;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The microphone calibration editor and the calibration from two measurements. */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneCalibrationTest {

    /** The four editor entries of the microphone settings page, as it adds them. */
    private static Intent[] editorIntents() {
        // The helper is asked for exactly four added entries. The tests rely on that order: the
        // entries map to mic1.txt, mic2.txt, mic3.txt and devicecorrection.txt.
        List<Preference> entries = SettingsTest.added(SettingsTest.openPage(SetupPreferenceActivity.MicrophonePreferenceFragment.class), 4);
        Intent[] intents = new Intent[4];
        for (int i = 0; i < 4; i++) {
            intents[i] = entries.get(i).getIntent();
        }
        return intents;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void editorShowsTheStoredCalibrationAndWritesItOnLeaving() throws Exception {
        Intent[] intents = editorIntents();
        // Only the second entry's file is prepared, so only the pass with i == 1 checks loaded
        // text and a plotted curve.
        Logger.writeFile(RuntimeEnvironment.getApplication(), "microphones", "mic2.txt", "100 -1\n1000 0\n");

        for (int i = 0; i < 4; i++) {
            assertEquals(MicrophoneCalibration.class.getName(), intents[i].getComponent().getClassName());
            ActivityController<MicrophoneCalibration> controller = Robolectric.buildActivity(MicrophoneCalibration.class, intents[i]).setup();
            MicrophoneCalibration editor = controller.get();
            ShadowLooper.idleMainLooper();
            // micNr holds the entry's number as a string, "1" to "4".
            assertEquals("" + (i + 1), editor.micNr);
            // Only the fourth entry, the device correction, hides the create-from-two-measurements
            // button.
            assertEquals(i == 3 ? View.GONE : View.VISIBLE, editor.findViewById(R.id.buttonMicCalCreateFrom2).getVisibility());
            if (i == 1) {
                assertEquals("100 -1\n1000 0\n", text(editor, R.id.editTextMicCal));
                // A loaded calibration shows as exactly one series on the plot.
                assertEquals(1, ((XYPlot) editor.findViewById(R.id.xYPlotMicCal)).getRegistry().size());
            }
            editor.findViewById(R.id.buttonMicCalGenerateExample).performClick();
            ShadowLooper.idleMainLooper();
            // Pausing the controller makes the editor save. The generated example is therefore
            // what must appear in the entry's file.
            controller.pause();
            // The first three entries use mic1.txt to mic3.txt; the fourth uses
            // devicecorrection.txt.
            String file = i == 3 ? "devicecorrection.txt" : "mic" + (i + 1) + ".txt";
            assertEquals(text(editor, R.id.editTextMicCal), Logger.readFile(editor, "microphones", file));
            assertTrue(text(editor, R.id.editTextMicCal).startsWith("Each line beginning with 2 Numbers"));
        }
    }

    /** An emptied editor deletes the stored calibration on leaving. */
    @Test
    public void emptiedEditorDeletesTheFile() throws Exception {
        Logger.writeFile(RuntimeEnvironment.getApplication(), "microphones", "mic1.txt", "100 -1\n");
        ActivityController<MicrophoneCalibration> controller = Robolectric.buildActivity(MicrophoneCalibration.class, editorIntents()[0]).setup();
        // OpenDel empties the editor. On pause, the file is removed rather than written out empty,
        // which the next assertion checks.
        controller.get().findViewById(R.id.buttonMicCalOpenDel).performClick();
        ShadowLooper.idleMainLooper();
        controller.pause();
        assertFalse(Logger.exists(RuntimeEnvironment.getApplication(), "microphones", "mic1.txt"));
    }

    @Test
    public void pickedFileFillsTheEditor() {
        Uri uri = Uri.parse("content://docs/calibration.txt");
        // The content-resolver shadow serves this stream for the URI, so the editor reads the
        // picked file without any document provider.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("20 -3\n20000 1\n".getBytes()));
        ActivityController<MicrophoneCalibration> controller = Robolectric.buildActivity(MicrophoneCalibration.class, editorIntents()[2]).setup();
        MicrophoneCalibration editor = controller.get();
        editor.findViewById(R.id.buttonMicCalOpenFile).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The editor starts a chooser around the GET_CONTENT intent. EXTRA_INTENT holds that inner
        // intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The picker's result is delivered straight to the handler, with the picked URI as its
        // data.
        editor.onActivityResult(123, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
        assertEquals("20 -3\n20000 1\n", text(editor, R.id.editTextMicCal));
        controller.pause().resume();  // the plot keeps the picked curve
        XYSeries curve = ((XYPlot) editor.findViewById(R.id.xYPlotMicCal)).getRegistry().getSeriesList().get(0);
        // The picked file's first point is 20 Hz at -3 dB, so the plot's first y value must be
        // exactly -3.
        assertEquals(-3, curve.getY(0).doubleValue(), 0);
    }

    /** The app's own sweep, scaled, recorded and saved as a measurement of the series. */
    private static void storeMeasurement(Activity activity, String path, double gain) {
        // Each saved measurement is a 20 Hz to 20 kHz sweep at a 48 kHz sample rate.
        Measurement measurement = new Measurement(path, 'L', null, 2, 20, 20000, 48000);
        double[] recording = MeasurementTest.recording(activity, 300, new double[]{gain}, 24000);
        // calcSweep must report OK, and save returning null means it raised no error. Otherwise
        // the dialog would not list the measurement.
        assertEquals(Measurement.CalcResult.OK, measurement.calcSweep(recording, activity, Integer.MAX_VALUE).status);
        assertEquals(null, measurement.save(activity));
    }

    private static MicrophoneCalibration openCreateFromTwo() throws Exception {
        MicrophoneCalibration editor = Robolectric.buildActivity(MicrophoneCalibration.class, editorIntents()[0]).setup().get();
        editor.findViewById(R.id.buttonMicCalCreateFrom2).performClick();
        ShadowLooper.idleMainLooper();
        // The spinner's adapter is set only once the dialog has loaded the stored measurements, so
        // the helper waits for it instead of idling a fixed number of times.
        GuidedMeasurementActivityTest.idleUntil(() -> ((Spinner) editor.findViewById(R.id.spinnerDlg_Mic2M1known)).getAdapter() != null);
        return editor;
    }

    @Test
    public void twoMeasurementsGiveTheirLevelDifference() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The gains 0.5 and 0.25 differ by a factor of two. 20·log10(0.25/0.5) is about -6.02 dB,
        // so the second microphone reads 6 dB below the calibrated one.
        storeMeasurement(activity, "LIST_cal/L_1", 0.5);
        storeMeasurement(activity, "LIST_uncal/L_1", 0.25);
        MicrophoneCalibration editor = openCreateFromTwo();
        assertEquals(View.GONE, editor.findViewById(R.id.textViewErrorDlg_Mic2M).getVisibility());
        ((Spinner) editor.findViewById(R.id.spinnerDlg_Mic2M1known)).setSelection(0);
        ((Spinner) editor.findViewById(R.id.spinnerDlg_Mic2M2unknown)).setSelection(1);
        editor.findViewById(R.id.buttonCalculateCalibrationDlg_Mic2M).performClick();
        // Position 0 is the known, calibrated measurement and position 1 the unknown one.
        // Calculating then fills the editor's text with the result.
        ShadowLooper.idleMainLooper();

        String[] lines = text(editor, R.id.editTextMicCal).split("\n");
        // The first line is a header. Every following line holds a frequency and a level separated
        // by a space.
        assertTrue(lines[0], lines[0].startsWith("Calibration data from calibrated measurement L_1 "));
        assertTrue(lines.length > 4);
        int inRange = 0;
        for (int i = 1; i < lines.length; i++) {
            String[] point = lines[i].split(" ");
            double hz = Double.parseDouble(point[0]);
            if (hz > 100 && hz < 10000) {
                // Between 100 Hz and 10 kHz, every level must be printed as exactly "-6". Points
                // outside that band are not checked.
                assertEquals(lines[i], "-6", point[1]);
                inRange++;
            }
        }
        // At least one point must fall in the band, so an output without data points cannot pass.
        assertTrue(inRange > 0);
    }

    /** With fewer than two measurements the dialog says so and cannot calculate. */
    @Test
    public void fewerThanTwoMeasurementsDisableTheCalculation() throws Exception {
        MicrophoneCalibration editor = openCreateFromTwo();
        // This test stores no measurements, so the dialog reports the error and leaves the
        // calculation button disabled.
        assertTrue(text(editor, R.id.textViewErrorDlg_Mic2M).startsWith("ERROR - You need at least two measurements"));
        assertFalse(editor.findViewById(R.id.buttonCalculateCalibrationDlg_Mic2M).isEnabled());
    }
}
