/*
 * Robolectric tests that build MainActivity through its full lifecycle and check its tabs, its
 * localized titles, its permission prompts, the welcome intro, the product buttons, the expiry
 * check and the measurement list built when the application starts. Every test but the
 * measurement-list test calls start(), which sets the activity up and then drains the main looper,
 * so posted work such as permission requests, dialogs and pager scrolls has run before anything is
 * asserted. The opening page is chosen beforehand with savePage, which writes it into the default
 * shared preferences. A @Before step zeroes two static warning counters so that no test inherits
 * counts from an earlier one.
 */
package com.calvirio.hifiapps;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.util.WavWriter;
import com.calvirio.sp_setup.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts on its main screen (MainActivity after ApplicationHifiApps). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both counters are static, so their values would otherwise carry from one test method into
     * the next in the same process. setInt(null, 0) writes a static field directly.
     * getDeclaredField throws if either name no longer exists in MainActivity, which makes every
     * test in this class fail before it starts.
     */
    @Before
    public void resetWarningCounters() throws Exception {
        for (String name : new String[]{"audioWarningCount", "storageWarningCount"}) {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(null, 0);
        }
    }

    /**
     * commit() writes synchronously, unlike apply(), so the activity built next already reads the
     * stored page. Storing "1" opens the second tab, as the first test checks with
     * getCurrentItem() == 1.
     */
    private static void savePage(String page) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("SHOW_MAIN_FRAME", page).commit();
    }

    private static MainActivity start() {
        // setup() runs create, start, post-create, resume and visible in order. Idling the main
        // looper afterwards runs whatever those steps posted, such as the permission request and
        // the pager's scroll to the saved page.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String[] tabTitles(MainActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabsResp_mainvp);
        String[] titles = new String[tabs.getTabCount()];
        for (int i = 0; i < titles.length; i++) {
            // Concatenating with an empty string turns a null tab text into the string "null"
            // instead of throwing, so a missing title shows up as an array mismatch rather than a
            // NullPointerException.
            titles[i] = "" + tabs.getTabAt(i).getText();
        }
        return titles;
    }

    @Test
    public void startShowsTwoTabsOnTheSavedPage() {
        savePage("1");
        MainActivity activity = start();
        // The tab titles are read from resources, so the default locale yields the English strings
        // that the German test below expects in translation.
        assertArrayEquals(new String[]{"WELCOME", "ALL"}, tabTitles(activity));
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.viewpager2_amain)).getCurrentItem());
        assertTrue(activity.findViewById(R.id.buttonExpertSetup).isShown());
    }

    @Test
    @Config(qualifiers = "de")
    public void germanLocaleGivesGermanTitles() {
        // The qualifiers config switches resource resolution to German, so the same tab strings
        // resolve to their translations without any change in code.
        assertArrayEquals(new String[]{"WILLKOMMEN", "ALLES"}, tabTitles(start()));
    }

    /** Audio alone is asked for from SDK 29 on; a denial warns, OK asks again, the second OK closes. */
    @Test
    public void deniedMicrophoneWarnsAsksAgainThenCloses() {
        MainActivity activity = start();
        // The shadow records the latest requestPermissions call. Under the runner's SDK, only
        // RECORD_AUDIO is asked for, under request code 1234.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1234, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        // The callback is called directly with a denial, as the system would call it after the
        // user refuses. This shows the warning dialog checked next.
        activity.onRequestPermissionsResult(1234, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning", shadowOf(warning).getTitle());
        assertTrue(shadowOf(warning).getMessage().toString().startsWith("Permission to record audio"));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking OK posts the repeated request, and idling runs it before the next request is
        // read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // assertNotSame shows that a second request object was recorded, so the first request is
        // not simply being read again.
        assertNotSame(request, again);
        assertEquals(1234, again.requestCode);
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(1234, again.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A second denial shows the dialog again, but this time its OK button closes the activity
        // instead of asking once more.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    /** Below the scoped-storage SDK storage is asked for too (with audio if that is missing); its denial warns once, then falls back to internal storage. */
    @Test
    public void storageIsAskedForBelowScopedStorageAndItsDenialWarnsOnce() {
        int scoped = SetupPreferenceActivity.scopedStorageSdk;
        // scopedStorageSdk is static. Raising it to 99, above the runner's SDK, makes the activity
        // treat the device as older than scoped storage. The finally block restores the value so
        // that later tests see the real threshold.
        SetupPreferenceActivity.scopedStorageSdk = 99;
        try {
            MainActivity activity = start();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(1235, request.requestCode);
            // Two results are passed because this request, code 1235, covers both audio and
            // storage. Denying both produces the audio warning.
            activity.onRequestPermissionsResult(1235, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull("denying both warns", warning);
            assertTrue(shadowOf(warning).getMessage().toString().contains("Permission to record audio"));
            // reset() clears the shadow's record of shown dialogs, so getLatestAlertDialog
            // afterwards only returns dialogs from the steps that follow.
            ShadowAlertDialog.reset();

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            // With audio already granted at application level, a fresh start asks for storage
            // alone, under code 1233.
            activity = start();
            request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(1233, request.requestCode);
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

            activity.onRequestPermissionsResult(1233, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            warning = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(warning).getMessage().toString().startsWith("Permission for the external storage"));
            ShadowAlertDialog.reset();
            // The same denial is delivered a second time on the same activity. The assertion
            // relies on the reset just before, so null here means this denial showed no new
            // dialog.
            activity.onRequestPermissionsResult(1233, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            SetupPreferenceActivity.scopedStorageSdk = scoped;
        }
    }

    @Test
    public void welcomeButtonShowsTheIntroAndItsButtonStartsTheGuidedMeasurement() throws Exception {
        MainActivity activity = start();
        // The welcome button opens an HTML intro page. Idling lets the page be loaded into the
        // WebView before it is inspected.
        activity.findViewById(R.id.buttonDone_mainwc).performClick();
        ShadowLooper.idleMainLooper();

        WebView page = activity.findViewById(R.id.webViewHtmlDlg);
        assertTrue(page.isShown());
        assertTrue(shadowOf(page).getLastLoadData().data.contains("Android.recognizeIt('start')"));
        // Robolectric runs no JavaScript, so the bridge that the page reaches as "Android" is
        // fetched from the shadow. Its method is then invoked by reflection, exactly as the page's
        // start button would call it.
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        Method recognizeIt = bridge.getClass().getMethod("recognizeIt", String.class);
        // setAccessible lets reflection call the method even when the bridge's class is not
        // public.
        recognizeIt.setAccessible(true);
        recognizeIt.invoke(bridge, "start");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuidedMeasurementActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(MainActivity.MODE_SPEAKER_WITH_INTRO, started.getStringExtra(MainActivity.EXTRA_MEASUREMENT_MODE));
        // Both flags must be set and nothing else, because getFlags() is compared for equality
        // with their OR.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, started.getFlags());
        // After the guided measurement is started from the intro, the stored page reads "0".
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(activity).getString("SHOW_MAIN_FRAME", ""));
    }

    @Test
    public void allTabShowsTheProductsButtonsAndEachStartsItsActivity() {
        savePage("1");
        MainActivity activity = start();
        // On the ALL tab, these six expert buttons must be GONE, not just hidden, so they take no
        // space in the layout.
        int[] gone = {R.id.buttonExpertRoomSetup, R.id.buttonExpertProgrTG, R.id.buttonExpertAnalyzerOsci,
                R.id.buttonExpertNoteBook, R.id.buttonExpertConsole, R.id.buttonExpertLogExport};
        for (int id : gone) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals(activity.getString(R.string.measurement_results), ((TextView) activity.findViewById(R.id.textViewExpertResult)).getText().toString());
        int[] shown = {R.id.buttonExpertSetup, R.id.buttonExpertGuidedM, R.id.buttonExpertResult, R.id.buttonExpertShop};
        // The two arrays are parallel: each button at an index must start the activity class at
        // the same index. getNextStartedActivity consumes one intent per click, so each click is
        // checked before the next one is made.
        Class<?>[] targets = {SetupPreferenceActivity.class, GuidedMeasurementActivity.class, ResponseActivity.class, BillingActivity.class};
        for (int i = 0; i < shown.length; i++) {
            assertTrue(activity.findViewById(shown[i]).isShown());
            activity.findViewById(shown[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(targets[i].getName(), started.getComponent().getClassName());
            // Only the guided-measurement button carries a mode extra. From this tab it asks for
            // the no-intro mode, whereas the welcome intro asks for the with-intro mode.
            if (shown[i] == R.id.buttonExpertGuidedM) {
                assertEquals(MainActivity.MODE_SPEAKER_NO_INTRO, started.getStringExtra(MainActivity.EXTRA_MEASUREMENT_MODE));
            }
        }
    }

    /** At process start the list keeps each measurement folder with all.xml and mic.wav and removes the incomplete ones. */
    @Test
    public void processStartListsCompleteMeasurementsAndRemovesIncompleteOnes() throws Exception {
        ApplicationHifiApps app = (ApplicationHifiApps) RuntimeEnvironment.getApplication();
        for (String name : new String[]{"all.xml", "mic.wav"}) {
            // L_1 gets both all.xml and mic.wav, which makes it a complete measurement.
            File file = WavWriter.getFile(app, "measurements/LIST_a/L_1", name);
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        // R_1 gets all.xml only, so the scan at start must treat it as incomplete and remove its
        // folder.
        File incomplete = WavWriter.getFile(app, "measurements/LIST_a/R_1", "all.xml");
        incomplete.getParentFile().mkdirs();
        assertTrue(incomplete.createNewFile());

        // A fresh MeasurementListManager replaces the shared static instance so that the scan
        // starts from an empty list. onCreate is then called by hand to run the work that happens
        // at process start.
        ApplicationHifiApps.sharedLogic = new MeasurementListManager();
        app.onCreate();
        // The scan runs off the main thread. This loop polls refreshState every 10 ms for at most
        // 500 rounds, about 5 s, and does not fail on timeout; a scan that never finishes shows up
        // in the size assertion that follows.
        for (int i = 0; i < 500 && ApplicationHifiApps.sharedLogic.refreshState != Measurement.MeasurementState.UPDATE_DONE; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, ApplicationHifiApps.sharedLogic.measurements.size());
        // The stored path is relative to the measurements folder, so it begins with the series
        // folder LIST_a.
        assertEquals("LIST_a/L_1", ApplicationHifiApps.sharedLogic.measurements.get(0).path);
        assertFalse(incomplete.getParentFile().exists());
    }

    /** The expiry check runs on every resume; this build's timeout is not reached, so no dialog closes the app. */
    @Test
    public void expiryCheckLetsTheAppRun() {
        MainActivity activity = start();
        // A positive timeout shows that an expiry limit is configured. The following checks show
        // that, on start, it has not run out: no dialog is shown and the activity keeps running.
        assertTrue(SetupPreferenceActivity.BuildConfiguration.getTimeoutMs() > 0);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }
}
