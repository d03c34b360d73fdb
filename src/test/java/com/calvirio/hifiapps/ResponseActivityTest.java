/*
 * Robolectric tests of ResponseActivity on measurement series that store() simulates and saves
 * with the app's own Measurement code. They cover the SELECT list, the RESULT report, the config
 * tab's dialogs, the analysis plots and the continue-listening menu. open() clears the shared
 * settings, builds the activity, settles and moves the pager onto RESULT. settle() alternates idle
 * main-looper time with real sleeps so that the background list loading and posted work can
 * finish. Tree is a minimal document provider over plain files, so pick() can answer the screen's
 * folder picker with a real tree URI for export and import. The static
 * ApplicationHifiApps.sharedLogic holds the list and the settings across activities and tests.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.guihelper.MeasurementListAdapter;
import com.calvirio.hifiapps.util.ValueColor;
import com.calvirio.hifiapps.util.WavWriter;
import com.calvirio.hifiapps.wavelet.WaveletAnalyzer;
import com.calvirio.sp_setup.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The results screen as the app starts it, on measurements stored by the app's own code. */
@RunWith(RobolectricTestRunner.class)
public class ResponseActivityTest {

    /** A folder offered as a document tree, as the system's folder picker hands one to the app. */
    public static class Tree extends ContentProvider {
        /**
         * Registers the provider under the authority "tree" and builds a tree URI whose document
         * id is the folder's path. Every document id handled below is therefore simply a file
         * path.
         */
        static Uri open(File folder) {
            Robolectric.setupContentProvider(Tree.class, "tree");
            return DocumentsContract.buildTreeDocumentUri("tree", folder.getPath());
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // A URI ending in "children" lists the folder's files. Any other URI describes the
            // file itself.
            File f = new File(DocumentsContract.getDocumentId(uri));
            MatrixCursor c = new MatrixCursor(columns);
            // Only the id, the display name and the MIME type are filled in. MatrixCursor's add by
            // column name skips any of these columns the caller did not ask for.
            for (File x : "children".equals(uri.getLastPathSegment()) ? f.listFiles() : new File[]{f})
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, x.getPath()).add(Document.COLUMN_DISPLAY_NAME, x.getName())
                        .add(Document.COLUMN_MIME_TYPE, x.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            return c;
        }

        /** DocumentsContract.createDocument */
        @Override
        public Bundle call(String method, String arg, Bundle in) {
            // createDocument passes the parent's URI together with the new document's name and
            // MIME type in the bundle.
            Uri parent = in.getParcelable("uri");
            File f = new File(DocumentsContract.getDocumentId(parent), in.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                // A directory type creates a folder and any other type an empty file. The
                // assertion fails if the folder or file already exists, because mkdir and
                // createNewFile then return false.
                assertTrue(Document.MIME_TYPE_DIR.equals(in.getString(Document.COLUMN_MIME_TYPE)) ? f.mkdir() : f.createNewFile());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            Bundle out = new Bundle();
            // The new document's URI stays under the parent's tree and uses the new file's path as
            // its id.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, f.getPath()));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The mode string the caller passes, such as "r" or "w", is translated to
            // ParcelFileDescriptor flags and opened on the file itself.
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * The remaining provider operations return fixed values and change no files.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** No running analysis is left to the next test. */
    @Before
    @After
    public void stopAnalysis() {
        // Cancelling both before and after each test keeps an analysis started by one test from
        // writing into the next one's plots.
        WaveletAnalyzer.AnalysisTask.cancel();
    }

    /** Stores a measured series: left and right of a simulated room, the microphone at 2 m, 1.5 m. */
    static void store(String series, boolean shown) {
        // The plain activity only serves as a context for the measurement code.
        Activity helper = Robolectric.buildActivity(Activity.class).setup().get();
        for (String name : new String[]{"L_1", "R_1"}) {
            // The channel letter comes from the first character of the name, so L_1 is 'L' and R_1
            // is 'R'.
            Measurement m = new Measurement(series + File.separator + name, name.charAt(0), null, 1, 20, 20000, 48000);
            m.room.copyFrom(helper, Room.defaultRooms().get(0));
            // The microphone is placed at 2000 and 1500, the 2 m and 1.5 m that the room map test
            // later finds at 2.0 and 1.5.
            m.room.currentMicrophone(helper).posX = 2000;
            m.room.currentMicrophone(helper).posY = 1500;
            m.simulate(helper);
            m.shown = shown;
            // save returning null means no error. Each series thus leaves two saved measurements.
            assertNull(m.save(helper));
        }
    }

    /** Lets the list's loading thread, the fragment transactions and the delayed handlers finish. */
    static void settle() {
        // Runs at least ten rounds of 100 ms main-looper time plus a 30 ms real sleep, and keeps
        // going for as long as the list is JUST_UPDATING. There is no upper bound, so a refresh
        // that never ends keeps the test from finishing.
        for (int i = 0; i < 10 || ApplicationHifiApps.sharedLogic.refreshState == Measurement.MeasurementState.JUST_UPDATING; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(30); } catch (InterruptedException ignored) { }
        }
    }

    /** Starts the results screen as a fresh app does: the list and the criteria are read from storage. */
    static ResponseActivity open(String seriesJustMeasured) {
        // With the settings cleared, the activity reads its criteria from storage again, as on a
        // fresh start.
        ApplicationHifiApps.sharedLogic.settings = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResponseActivity.class);
        if (seriesJustMeasured != null) intent.putExtra(GuidedMeasurementActivity.EXTRA_MEASUREMENT_TO_SHOW, seriesJustMeasured);
        else ApplicationHifiApps.sharedLogic.refreshState = Measurement.MeasurementState.NEDDS_UPDATE;
        ResponseActivity ra = Robolectric.buildActivity(ResponseActivity.class, intent).setup().get();
        settle();
        // on the RESULT tab, where the screen opens, also when the list's loading held up the pager's first scroll
        ViewPager2 pager = ra.findViewById(R.id.viewpager2_activityResponse);
        pager.setCurrentItem(0, false);
        // Going through tab 0 first makes the move to 1 a real change of page, even if the pager
        // already reports 1.
        pager.setCurrentItem(1, false);
        settle();
        return ra;
    }

    static void tab(ResponseActivity ra, int i) {
        ((TabLayout) ra.findViewById(R.id.tabsResp_activityResponse)).getTabAt(i).select();
        settle();
    }

    static View row(ResponseActivity ra, int i) {
        // Asks the adapter for a fresh view of position i, with no old view to reuse. Tests fetch
        // rows again after each change to the list.
        return ra.measurementListAdapter.getView(i, null, ra.listView);
    }

    static void click(View v, int id) {
        // Each click is followed by settle(), so the list, dialogs and files have updated before
        // the caller checks them.
        v.findViewById(id).performClick();
        settle();
    }

    static <T extends View> T find(View v, Class<T> type) {
        // A depth-first search: children are searched in order before the view itself, and the
        // first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return type.isInstance(v) ? type.cast(v) : null;
    }

    static String report(ResponseActivity ra) {
        // The report is read from the WebView's last loadDataWithBaseURL call, so it reflects the
        // latest rebuild of the page.
        return shadowOf((WebView) ra.findViewById(R.id.webViewTXT)).getLastLoadDataWithBaseURL().data;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** The answer of the folder picker that the screen started last. */
    static void pick(ResponseActivity ra, File folder) {
        // The folder must exist before the provider can list it.
        folder.mkdirs();
        ShadowActivity.IntentForResult picker = shadowOf(ra).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The result is returned under the request code the screen used. The screen's own handler
        // therefore decides whether this answer is an export or an import.
        ra.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(Tree.open(folder)));
        settle();
    }

    @Test
    public void seriesJustMeasuredIsTheOnlyOneSelected() {
        // the list as the app read it at its start, before the series was measured
        ApplicationHifiApps.sharedLogic.refreshState = Measurement.MeasurementState.NEDDS_UPDATE;
        // The list is loaded while nothing is stored yet. The two series stored next are therefore
        // missing from it until the screen refreshes.
        ApplicationHifiApps.sharedLogic.refreshAsync(null, RuntimeEnvironment.getApplication());
        settle();
        store("LIST_earlier", false);
        store("LIST_new", false);
        ResponseActivity ra = open("LIST_new");

        Vector<Measurement> selected = ra.getMeasurements();
        // Opening with LIST_new must refresh the list to all four measurements, yet select only
        // LIST_new's two.
        assertEquals(4, ApplicationHifiApps.sharedLogic.measurements.size());
        assertEquals(2, selected.size());
        for (Measurement m : selected) assertTrue(m.path, m.path.startsWith("LIST_new" + File.separator));
    }

    @Test
    public void selectTabBrowsesShowsHidesRenamesEditsDeletesExportsAndImports() throws IOException {
        store("LIST_a", true);
        ResponseActivity ra = open(null);
        tab(ra, 0);
        MeasurementListAdapter list = ra.measurementListAdapter;
        assertEquals(2, list.getCount());
        // The folder LIST_a is listed as "a", without its prefix.
        assertEquals("a", ((TextView) row(ra, 1).findViewById(R.id.textViewlrrhMlTitle)).getText().toString());

        // into the folder: its two measurements
        click(row(ra, 1), R.id.buttonMlDetailsEdt);
        assertEquals("LIST_a", list.currentPath);
        // Inside the folder the list has three rows, and L_1 is in row 1.
        assertEquals(3, list.getCount());
        assertEquals("L_1", ((TextView) row(ra, 1).findViewById(R.id.textViewlrrhMlTitle)).getText().toString());

        // hidden: saved
        click(row(ra, 1), R.id.toggleButtonMlShowHide);
        // A Measurement read freshly from storage shows that the hidden flag was saved, not only
        // shown in the row.
        assertFalse(new Measurement("LIST_a/L_1", ra).shown);

        // colour and memo
        click(row(ra, 1), R.id.buttonMlDetailsEdt);
        ((EditText) ra.findViewById(R.id.editTextMDlgColorR)).setText("12");
        ((EditText) ra.findViewById(R.id.editTextMDlgColorG)).setText("AB");
        ((EditText) ra.findViewById(R.id.editTextMDlgMemo)).setText("on the sofa");
        click(ra.findViewById(R.id.buttonMDlgOK), R.id.buttonMDlgOK);
        Measurement edited = new Measurement("LIST_a/L_1", ra);
        assertEquals("on the sofa", edited.memo);
        // The red field becomes 12 and the green field AB. The blue field stays C6 from the
        // default colour #0000C6, giving "#12ABC6".
        assertEquals("#12AB" + "0000C6".substring(4), edited.color);

        // deleted once confirmed
        click(row(ra, 2), R.id.buttonMlDelete);
        // Clicking delete alone removes nothing. Only the confirming dialog's positive button
        // deletes the measurement.
        assertTrue(WavWriter.getMeasurementFile(ra, "LIST_a/R_1", "all.xml").exists());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(WavWriter.getMeasurementFile(ra, "LIST_a/R_1", "all.xml").exists());
        assertEquals(2, list.getCount());

        // renamed: the folder shows its measurement under the new name
        click(row(ra, 0), R.id.buttonMlEditFolder);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.editTextInpDlg1)).setText("b");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Renaming the folder to "b" moves the open list to LIST_b and moves the files with it.
        assertEquals("LIST_b", list.currentPath);
        assertEquals(2, list.getCount());
        assertTrue(WavWriter.getMeasurementFile(ra, "LIST_b/L_1", "mic.wav").exists());

        // exported to a picked folder
        ra.onBackPressed();
        settle();
        click(row(ra, 1), R.id.buttonMlExport);
        File picked = new File(ra.getFilesDir(), "picked");
        pick(ra, picked);
        File exported = new File(picked, "LIST_b/L_1/all.xml");
        // The export keeps the series' folder layout below the picked folder, and the file
        // contents are identical.
        assertEquals(read(WavWriter.getMeasurementFile(ra, "LIST_b/L_1", "all.xml")), read(exported));

        // imported from a picked folder: a new series
        assertTrue(new File(picked, "LIST_b").renameTo(new File(picked, "c")));
        tab(ra, 0);
        ra.findViewById(R.id.buttonImportZipAA).performClick();
        pick(ra, picked);
        assertTrue(WavWriter.getMeasurementFile(ra, "LIST_c/L_1", "mic.wav").exists());
        // The top level grows from two rows to three.
        assertEquals(3, list.getCount());
    }

    @Test
    public void deletedSeriesIsGoneForGoodAndOneWhoseNameSharesItsBeginningStays() {
        store("LIST_s", true);
        store("LIST_s2", true);
        ResponseActivity ra = open(null);
        tab(ra, 0);
        assertEquals("s", ((TextView) row(ra, 1).findViewById(R.id.textViewlrrhMlTitle)).getText().toString());
        click(row(ra, 1), R.id.buttonMlDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Asking for an empty file name yields the series folder itself, which must be gone.
        assertFalse(WavWriter.getMeasurementFile(ra, "LIST_s", "").exists());
        // LIST_s2 begins with the same letters as the deleted LIST_s and must stay.
        assertEquals(2, ra.measurementListAdapter.getCount());

        // the next start reads only the other series
        open(null);
        // A fresh open reloads the list from storage and finds only LIST_s2's two measurements.
        assertEquals(2, ApplicationHifiApps.sharedLogic.measurements.size());
        for (Measurement m : ApplicationHifiApps.sharedLogic.measurements) assertTrue(m.path, m.path.startsWith("LIST_s2" + File.separator));
    }

    @Test
    public void reportOfTheSelectionIsShownMailedAndExportedAndNoticesNoSelection() throws IOException {
        store("LIST_r", true);
        ResponseActivity ra = open(null);
        String html = report(ra);
        assertTrue(html.contains("L_1") && html.contains("R_1"));
        // HTML comments are stripped first, because the image placeholders stay inside comments.
        // Any $NAME$ token left outside them would be an unreplaced placeholder.
        assertFalse(Pattern.compile("\\$[A-Z0-9_]+\\$").matcher(html.replaceAll("<!--.*?-->", "")).find());
        // the bass section is an add-on: unpaid, it shows its notice
        assertTrue(html.contains(ra.getString(R.string.needs_addon)));

        // mail: the page as the chooser's attachment, through the app's FileProvider
        ApplicationHifiApps.sharedLogic.settings.put(PlotSettings.showFrKey, "");
        // Both diagram settings are switched off, so the mail and the export are built without the
        // frequency and impulse response images, and their text can be compared below.
        ApplicationHifiApps.sharedLogic.settings.put(PlotSettings.showIrKey, "");
        ra.findViewById(R.id.buttonTXTmail).performClick();
        // The mail goes out through a chooser, and EXTRA_INTENT holds the inner SEND intent.
        Intent send = shadowOf(ra).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calvirio.sp_setup.fileprovider", attachment.getAuthority());
        // The attachment is a cache-dir file whose name is the URI's last path segment.
        String mailed = read(new File(ra.getCacheDir(), attachment.getLastPathSegment()));
        assertTrue(mailed.contains("L_1"));

        // export into a picked folder
        ra.findViewById(R.id.buttonTXTexport).performClick();
        File picked = new File(ra.getFilesDir(), "picked");
        pick(ra, picked);
        // The exported page is named after configName with ".html" added and must match the mailed
        // page exactly.
        assertEquals(mailed, read(new File(picked, ApplicationHifiApps.sharedLogic.eventLogger.configName + ".html")));

        // the whole series hidden in SELECT: the report asks for a selection
        tab(ra, 0);
        // Clicking the series row in SELECT hides the whole series. Back on RESULT, the report is
        // rebuilt without any selected measurement.
        row(ra, 1).performClick();
        settle();
        tab(ra, 1);
        assertTrue(report(ra).contains(ra.getString(R.string.please_select_at_least_1_m)));
    }

    @Test
    public void criteriaEditedInTheirDialogsAreCheckedSavedAndReported() {
        store("LIST_k", true);
        ResponseActivity ra = open(null);
        tab(ra, 2);
        TextView frDeviation = ra.findViewById(R.id.textViewRACONF_frDeviationDB);
        // The default grade thresholds of the frequency-response deviation.
        assertEquals("6,9,12,15,20", frDeviation.getText().toString());
        // each diagram's box shows its own setting, and saves into it
        CheckBox ir = ra.findViewById(R.id.checkboxRACONF_showIR);
        assertTrue(ir.isChecked() && ((CheckBox) ra.findViewById(R.id.checkboxRACONF_showT60)).isChecked());
        // Unchecking the IR box only: the T60 box keeps its own setting, as checked below.
        ir.setChecked(false);

        // grades: the threshold of each grade, decimals too; falling thresholds are refused, keeping best...worst
        String[][] entries = {{"3", "5", "4", "9", "12"}, {"2,5", "5", "7", "9", "12"}};
        // For the falling entry 3,5,4,9,12 the text shows only its first and last threshold,
        // 3...12. The rising entry with a decimal comma, 2,5, is shown with a point as
        // 2.5,5,7,9,12.
        String[] shown = {"3...12", "2.5,5,7,9,12"};
        for (int e = 0; e < 2; e++) {
            click(ra.findViewById(R.id.llRACONF_frDeviationDB), R.id.llRACONF_frDeviationDB);
            LinearLayout fields = ra.findViewById(R.id.linearLayoutDlg_grades);
            for (int i = 0; i < 5; i++)
                ((EditText) ((ViewGroup) fields.getChildAt(i)).getChildAt(1)).setText(entries[e][i]);
            click(ra.findViewById(R.id.buttonDlg_gradesDone), R.id.buttonDlg_gradesDone);
            assertEquals(shown[e], frDeviation.getText().toString());
        }
        assertEquals("", ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.showIrKey));
        // An unchecked box is saved as an empty string and a checked one as checkedValue.
        assertEquals(PlotSettings.checkedValue, ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.showT60Key));
        // 2 dB lies below the first threshold: the best grade
        assertEquals("A++", new ValueColor(ra, 2, null, null, PlotSettings.frDeviationDbKey).cssClass);
        // a single grade name: the default grades instead, six of them
        ((EditText) ra.findViewById(R.id.editTextRACONF_gradeNames)).setText("A");
        click(ra.findViewById(R.id.llRACONF_frDeviationDB), R.id.llRACONF_frDeviationDB);
        // The dialog builds one field row per grade, so six rows mean the default grades are used.
        assertEquals(6, ((LinearLayout) ra.findViewById(R.id.linearLayoutDlg_grades)).getChildCount());
        click(ra.findViewById(R.id.buttonDlg_gradesDone), R.id.buttonDlg_gradesDone);

        // a range out of bounds is refused, one within them taken
        TextView roomModeHz = ra.findViewById(R.id.textViewRACONF_minMaxRoomModeHz);
        String[] first = {"5", "40"};
        for (String value : first) {
            click(ra.findViewById(R.id.llRACONF_minMaxRoomModeHz), R.id.llRACONF_minMaxRoomModeHz);
            ((EditText) ra.findViewById(R.id.editTextDlg2values1st)).setText(value);
            ((EditText) ra.findViewById(R.id.editTextDlg2values2nd)).setText("160");
            click(ra.findViewById(R.id.buttonDlg2valuesDone), R.id.buttonDlg2valuesDone);
        }
        // The value 5 is below the lower bound of 10 and is refused with this toast. 40 with 160
        // is then accepted.
        assertTrue(ShadowToast.showedToast("NOT ACCEPTED: First value must be between 10 and 200"));
        assertEquals("40...160", roomModeHz.getText().toString());

        // read back from the saved configuration, into the report and a new config tab
        ApplicationHifiApps.sharedLogic.settings = null;
        tab(ra, 1);
        assertTrue(report(ra).contains(">2.5,5,7,9,12</span>"));
        View reopened = LayoutInflater.from(ra).inflate(R.layout.fragment_response_conf, null);
        PlotSettings.setupSettingsUIOnce(reopened, ra);
        assertEquals("2.5,5,7,9,12", ((TextView) reopened.findViewById(R.id.textViewRACONF_frDeviationDB)).getText().toString());
        assertEquals("40...160", ((TextView) reopened.findViewById(R.id.textViewRACONF_minMaxRoomModeHz)).getText().toString());
    }

    /** The four ra_meter views, each added to the screen as its button adds it. */
    @Test
    public void waterfallSpectrogramReverberationAndRoomMapDrawTheStoredMeasurements() throws InterruptedException {
        store("LIST_w", true);
        ResponseActivity ra = open(null);
        Fragment[] views = {FrequencyResponseHelper.FftResponseFragment.newInstance(ra, null),
                FrequencyResponseHelper.ImpulseFftSettings.newInstance(ra, null),
                FrequencyResponseHelper.T60Fragment.newInstance(ra, null),
                FrequencyResponseHelper.HeatmapPlotFragment.newInstance(ra, null)};
        // The arrays are parallel: each fragment draws into the plot at the same index and must
        // reach at least the given number of series.
        int[] plots = {R.id.XYPlotWF, R.id.XYPlotSp, R.id.XYPlotT60, R.id.XYPlotZ1}, least = {11, 1, 4, 1};
        @SuppressWarnings("unchecked") List<XYSeries>[] drawn = new List[4];
        for (int i = 0; i < 4; i++) {
            // commit() is asynchronous. The polling loop below settles until each view exists and
            // has drawn.
            ra.getSupportFragmentManager().beginTransaction().add(android.R.id.content, views[i]).commit();
            if (i == 1) {
                // spectrogram: FFT chosen before its first result; the wavelets per octave only with wavelets
                ra.getSupportFragmentManager().executePendingTransactions();
                View perOctave = views[1].getView().findViewById(R.id.linearLayoutSPOverlayWaveletOct);
                assertEquals(View.VISIBLE, perOctave.getVisibility());
                views[1].getView().findViewById(R.id.toggleButtonSPOverlayFftWavelet).performClick();
                assertEquals(View.GONE, perOctave.getVisibility());
                views[1].getView().findViewById(R.id.toggleButtonSPOverlayFftWavelet).performClick();
            }
            // Each view gets 30 s of real time to draw its series before the test fails.
            for (long end = System.currentTimeMillis() + 30000; drawn[i] == null || drawn[i].size() < least[i]; ) {
                assertTrue(System.currentTimeMillis() < end);
                settle();
                drawn[i] = ((XYPlot) views[i].getView().findViewById(plots[i])).getRegistry().getSeriesList();
                // Once the waterfall has drawn its first 11 series, its target rises to one curve
                // per analysed scale.
                if (i == 0 && drawn[0].size() >= least[0]) least[0] = wavelets(views[0]).scales.size();
            }
            if (i > 0) continue;
            // waterfall: one curve a time slice, each 2 dB further down, below the strongest level of the
            // scales analysed when it is drawn; from the analysis' strongest scale on, that is its strongest
            Measurement.AnalysisResult wavelets = wavelets(views[0]);
            double strongest = wavelets.getReferenceLevel(), analysed = Double.NEGATIVE_INFINITY;
            for (int k = 0; k < drawn[0].size(); k++) {
                double[] levels = wavelets.scales.get(k).levels;
                for (double level : levels) analysed = Math.max(analysed, level);
                // The reference is recovered from the first point: slice k is drawn as the level
                // minus the reference minus 2·k. For example, if slice 3 has a first level of -20
                // and is drawn at -35, the reference is -20 + 35 - 6 = 9.
                double reference = levels[0] - drawn[0].get(k).getY(0).doubleValue() - 2 * k;
                assertTrue(k + ": " + reference, reference >= analysed - 1e-9 && reference <= strongest + 1e-9);
                if (analysed == strongest) assertEquals(strongest, reference, 1e-9);
                // Every point of slice k must follow the same formula, checked to within 1e-9.
                for (int j = 0; j < levels.length; j++) assertEquals(levels[j] - reference - 2 * k, drawn[0].get(k).getY(j).doubleValue(), 1e-9);
            }
            // its FFT mode: the slices reach the plot through the main thread only
            views[0].getView().findViewById(R.id.toggleButtonWFOverlayFftWavelet).performClick();
            // Joining the FFT_WF threads makes sure their slices are computed. The registry still
            // stays empty until the main thread runs what they posted.
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("FFT_WF")) t.join();
            XYPlot plot = views[0].getView().findViewById(plots[0]);
            assertTrue(plot.getRegistry().isEmpty());
            settle();
            // After settling, the plot holds one series per slice, as the slices setting asks.
            assertEquals(FrequencyResponseHelper.FftResponseFragment.slicesSetting.value, plot.getRegistry().size());
        }
        // spectrogram: levels over frequency and time
        assertTrue(drawn[1].get(0).size() > 100);
        // reverberation time per band of each measurement: the dry room's decay is the band filter's own
        int traces = 0;
        // Only the traces whose titles end in "_1", one for each measurement, are counted.
        for (XYSeries s : drawn[2])
            if (s.getTitle().endsWith("_1")) {
                traces++;
                for (int b = 0; b < s.size(); b++) assertTrue(s.getX(b) + " Hz", s.getY(b).doubleValue() < 400);
            }
        assertEquals(2, traces);
        // room map: the microphone's place, in the colour band of its level
        int placed = 0;
        // The microphone's point is a series of its own, with a single point at 2.0, 1.5.
        for (XYSeries s : drawn[3]) if (s.size() == 1 && s.getX(0).doubleValue() == 2.0 && s.getY(0).doubleValue() == 1.5) placed++;
        assertEquals(1, placed);
        // room map of a room without its left speaker, stored as heatmap: the one heatmap series, at the microphone
        for (Measurement m : ra.getMeasurements()) m.room.speakers.removeIf(s -> s.channelId == 'L');
        // The plot mode is read from the shared settings when the fragment is created, so it is
        // set first.
        ApplicationHifiApps.sharedLogic.settings.put("z1PlotViewMode", "Heatmap");
        Fragment heatmap = FrequencyResponseHelper.HeatmapPlotFragment.newInstance(ra, null);
        ra.getSupportFragmentManager().beginTransaction().add(android.R.id.content, heatmap).commit();
        settle();
        List<XYSeries> heat = ((XYPlot) heatmap.getView().findViewById(R.id.XYPlotZ1)).getRegistry().getSeriesList();
        assertEquals(1, heat.size());
        assertEquals(1, heat.get(0).size());
        assertEquals(2.0, heat.get(0).getX(0).doubleValue(), 0);
        assertEquals(1.5, heat.get(0).getY(0).doubleValue(), 0);
    }

    static Measurement.AnalysisResult wavelets(Fragment waterfall) {
        // The waterfall's selected spinner item carries the Measurement whose wavelet analysis it
        // draws.
        return ((Measurement) ((FrequencyResponseHelper.SpinnerItem<?>) ((FrequencyResponseHelper.FftResponseFragment) waterfall).modeSpinner.getSelectedItem()).data).waveletResult;
    }

    @Test
    public void continueListeningTestStartsTheGuidedMeasurementWithTheSeries() {
        store("LIST_lt", true);
        ResponseActivity ra = open(null);
        ra.findViewById(R.id.fab_activityResponseContinueListeningTest).performClick();
        settle();
        ListView menu = null;
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames())
            if (name.startsWith("PopupWindow")) menu = find(WindowManagerGlobal.getInstance().getRootView(name), ListView.class);
        // Item 1 of the menu starts the guided measurement for this series.
        menu.performItemClick(null, 1, 0);
        Intent started = shadowOf(ra).getNextStartedActivity();
        assertEquals(GuidedMeasurementActivity.class.getName(), started.getComponent().getClassName());
        // The series name is passed as the listening-test extra.
        assertEquals("LIST_lt", started.getStringExtra(GuidedMeasurementActivity.EXTRA_ROOMMODE_LISTENING_TEST));
    }

    /** What the dialogs and the export refuse, and what they keep then. */
    @Test
    public void refusedEntriesKeepWhatWasThere() throws IOException {
        store("LIST_x", true);
        store("LIST_y", true);
        ResponseActivity ra = open(null);

        // a range in the wrong order, a single value out of bounds, a first grade threshold below 1
        tab(ra, 2);
        int[] rows = {R.id.llRACONF_minMaxRoomModeHz, R.id.llRACONF_InDirectSoundEndMs};
        // The first row's range, 3000 to 40, is in the wrong order. The second row takes a single
        // value, and 3000 lies outside 500 to 2000.
        String[] refusal = {"NOT ACCEPTED: First value must be lower than second", "NOT ACCEPTED: Value must be between 500 and 2000"};
        for (int i = 0; i < 2; i++) {
            click(ra.findViewById(rows[i]), rows[i]);
            ((EditText) ra.findViewById(R.id.editTextDlg2values1st)).setText("3000");
            ((EditText) ra.findViewById(R.id.editTextDlg2values2nd)).setText("40");
            click(ra.findViewById(R.id.buttonDlg2valuesDone), R.id.buttonDlg2valuesDone);
            assertEquals(refusal[i], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("30...180", ((TextView) ra.findViewById(R.id.textViewRACONF_minMaxRoomModeHz)).getText().toString());
        // Both refusals leave the displayed values unchanged.
        assertEquals("1500", ((TextView) ra.findViewById(R.id.textViewRACONF_InDirectSoundEndMs)).getText().toString());
        click(ra.findViewById(R.id.llRACONF_frDeviationDB), R.id.llRACONF_frDeviationDB);
        ((EditText) ((ViewGroup) ((LinearLayout) ra.findViewById(R.id.linearLayoutDlg_grades)).getChildAt(0)).getChildAt(1)).setText("0");
        click(ra.findViewById(R.id.buttonDlg_gradesDone), R.id.buttonDlg_gradesDone);
        // After a first grade threshold of 0 is entered, the text reads "10...40".
        assertEquals("10...40", ((TextView) ra.findViewById(R.id.textViewRACONF_frDeviationDB)).getText().toString());

        // an unreadable colour: kept, the memo saved all the same
        tab(ra, 0);
        click(row(ra, 1), R.id.buttonMlDetailsEdt);
        // The first click opens the folder LIST_x. The second opens the detail dialog of its L_1
        // row.
        click(row(ra, 1), R.id.buttonMlDetailsEdt);
        ((EditText) ra.findViewById(R.id.editTextMDlgColorB)).setText("G");
        ((EditText) ra.findViewById(R.id.editTextMDlgMemo)).setText("memo");
        click(ra.findViewById(R.id.buttonMDlgOK), R.id.buttonMDlgOK);
        // "G" is not a hex digit, so the colour is refused while the memo is still saved.
        assertEquals("Color unreadable", ShadowToast.getTextOfLatestToast());
        Measurement kept = new Measurement("LIST_x/L_1", ra);
        // The default colour stays in place.
        assertEquals("#0000C6", kept.color);
        assertEquals("memo", kept.memo);

        // a name another folder has
        click(row(ra, 0), R.id.buttonMlEditFolder);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.editTextInpDlg1)).setText("y");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Renaming x to y, an existing folder, is refused. The measurement stays under LIST_x.
        assertEquals("Error, The new name already exists!", ShadowToast.getTextOfLatestToast());
        assertTrue(WavWriter.getMeasurementFile(ra, "LIST_x/L_1", "all.xml").exists());

        // a series exported again into the folder that holds it
        ra.onBackPressed();
        settle();
        File picked = new File(ra.getFilesDir(), "picked");
        // The second export into the same folder finds LIST_x there and only reports it.
        for (int i = 0; i < 2; i++) {
            click(row(ra, 1), R.id.buttonMlExport);
            pick(ra, picked);
        }
        assertEquals("LIST_x exists yet. No action taken", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The picked folder holds just the one exported series.
        assertEquals(1, picked.list().length);
    }
}
