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
        static Uri open(File folder) {
            Robolectric.setupContentProvider(Tree.class, "tree");
            return DocumentsContract.buildTreeDocumentUri("tree", folder.getPath());
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            File f = new File(DocumentsContract.getDocumentId(uri));
            MatrixCursor c = new MatrixCursor(columns);
            for (File x : "children".equals(uri.getLastPathSegment()) ? f.listFiles() : new File[]{f})
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, x.getPath()).add(Document.COLUMN_DISPLAY_NAME, x.getName())
                        .add(Document.COLUMN_MIME_TYPE, x.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            return c;
        }

        /** DocumentsContract.createDocument */
        @Override
        public Bundle call(String method, String arg, Bundle in) {
            Uri parent = in.getParcelable("uri");
            File f = new File(DocumentsContract.getDocumentId(parent), in.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                assertTrue(Document.MIME_TYPE_DIR.equals(in.getString(Document.COLUMN_MIME_TYPE)) ? f.mkdir() : f.createNewFile());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            Bundle out = new Bundle();
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, f.getPath()));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The criteria are read from the test's own storage; none, and no running analysis, are left to the next test. */
    @Before
    @After
    public void forgetCriteria() {
        ApplicationHifiApps.sharedLogic.settings = null;
        WaveletAnalyzer.AnalysisTask.cancel();
    }

    /** Stores a measured series: left and right of a simulated room, the microphone at 2 m, 1.5 m. */
    static void store(String series, boolean shown) {
        Activity helper = Robolectric.buildActivity(Activity.class).setup().get();
        for (String name : new String[]{"L_1", "R_1"}) {
            Measurement m = new Measurement(series + File.separator + name, name.charAt(0), null, 1, 20, 20000, 48000);
            m.room.copyFrom(helper, Room.defaultRooms().get(0));
            m.room.currentMicrophone(helper).posX = 2000;
            m.room.currentMicrophone(helper).posY = 1500;
            m.simulate(helper);
            m.shown = shown;
            assertNull(m.save(helper));
        }
    }

    /** Lets the list's loading thread, the fragment transactions and the delayed handlers finish. */
    static void settle() {
        for (int i = 0; i < 10 || ApplicationHifiApps.sharedLogic.refreshState == Measurement.MeasurementState.JUST_UPDATING; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(30); } catch (InterruptedException ignored) { }
        }
    }

    /** Starts the results screen as a fresh app does: the list is read from storage. */
    static ResponseActivity open(String seriesJustMeasured) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResponseActivity.class);
        if (seriesJustMeasured != null) intent.putExtra(GuidedMeasurementActivity.EXTRA_MEASUREMENT_TO_SHOW, seriesJustMeasured);
        else ApplicationHifiApps.sharedLogic.refreshState = Measurement.MeasurementState.NEDDS_UPDATE;
        ResponseActivity ra = Robolectric.buildActivity(ResponseActivity.class, intent).setup().get();
        settle();
        // on the RESULT tab, where the screen opens, also when the list's loading held up the pager's first scroll
        ViewPager2 pager = ra.findViewById(R.id.viewpager2_activityResponse);
        pager.setCurrentItem(0, false);
        pager.setCurrentItem(1, false);
        settle();
        return ra;
    }

    static void tab(ResponseActivity ra, int i) {
        ((TabLayout) ra.findViewById(R.id.tabsResp_activityResponse)).getTabAt(i).select();
        settle();
    }

    static View row(ResponseActivity ra, int i) {
        return ra.measurementListAdapter.getView(i, null, ra.listView);
    }

    static void click(View v, int id) {
        v.findViewById(id).performClick();
        settle();
    }

    static <T extends View> T find(View v, Class<T> type) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return type.isInstance(v) ? type.cast(v) : null;
    }

    static String report(ResponseActivity ra) {
        return shadowOf((WebView) ra.findViewById(R.id.webViewTXT)).getLastLoadDataWithBaseURL().data;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** The answer of the folder picker that the screen started last. */
    static void pick(ResponseActivity ra, File folder) {
        ShadowActivity.IntentForResult picker = shadowOf(ra).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        ra.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(Tree.open(folder)));
        settle();
    }

    @Test
    public void seriesJustMeasuredIsTheOnlyOneSelected() {
        // the list as the app read it at its start, before the series was measured
        ApplicationHifiApps.sharedLogic.refreshState = Measurement.MeasurementState.NEDDS_UPDATE;
        ApplicationHifiApps.sharedLogic.refreshAsync(null, RuntimeEnvironment.getApplication());
        settle();
        store("LIST_earlier", false);
        store("LIST_new", false);
        ResponseActivity ra = open("LIST_new");

        Vector<Measurement> selected = ra.getMeasurements();
        assertEquals(4, ApplicationHifiApps.sharedLogic.measurements.size());
        assertEquals(2, selected.size());
        for (Measurement m : selected) assertTrue(m.path, m.path.startsWith("LIST_new" + File.separator));
    }
}
