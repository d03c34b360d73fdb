/*
 * Robolectric tests of the settings screens built by SetupPreferenceActivity. They check that each
 * header opens its page, that change listeners refuse out-of-range or non-numeric input with a
 * toast, that the static getters replace stored values outside their ranges, and that the about
 * entries carry the right intents. Pages are opened either through the EXTRA_SHOW_FRAGMENT intent
 * (openPage) or by clicking a header, and both paths pick the page up through shownPage. Before
 * each test, resetCaches zeroes the activity's static caches so a value read in one test cannot
 * leak into the next.
 */
package com.calvirio.hifiapps;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings pages, their values and the about pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The getters cache in static fields (0 = unread), which outlive a test in its sandbox. */
    @Before
    public void resetCaches() throws Exception {
        // Only fields whose names start with "cached" are reset. setInt with a null target works
        // only on static fields, so each such field must be static and of a type an int can be
        // written to.
        for (Field field : SetupPreferenceActivity.class.getDeclaredFields()) {
            if (field.getName().startsWith("cached")) {
                // The fields are not public, so reflection must lift the access check before
                // writing.
                field.setAccessible(true);
                field.setInt(null, 0);
            }
        }
    }

    /** A settings page as Android opens it from its header's intent. */
    static PreferenceFragment openPage(Class<?> fragment) {
        // EXTRA_SHOW_FRAGMENT makes PreferenceActivity show the named fragment directly instead of
        // its header list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupPreferenceActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        return shownPage(Robolectric.buildActivity(SetupPreferenceActivity.class, intent).setup().get());
    }

    private static PreferenceFragment shownPage(SetupPreferenceActivity activity) {
        // The fragment transaction is queued on the main looper, so without idling the new page
        // may not yet be in the fragment list.
        ShadowLooper.idleMainLooper();
        List<android.app.Fragment> fragments = activity.getFragmentManager().getFragments();
        // The most recently added fragment is the one on screen. An empty list gives index -1 and
        // throws.
        return (PreferenceFragment) fragments.get(fragments.size() - 1);
    }

    /**
     * Returns the last count preferences of the page's root, in order. For example, with 7
     * preferences and count 3 it returns indexes 4, 5 and 6.
     */
    static List<Preference> added(PreferenceFragment page, int count) {
        PreferenceGroup root = page.getPreferenceScreen();
        List<Preference> last = new ArrayList<>();
        for (int i = root.getPreferenceCount() - count; i < root.getPreferenceCount(); i++) {
            last.add(root.getPreference(i));
        }
        return last;
    }

    @Test
    public void headersOpenEachPage() {
        SetupPreferenceActivity activity = Robolectric.buildActivity(SetupPreferenceActivity.class).setup().get();
        // Each of the four headers, in list order, must open a page that contains the matching key
        // from keys.
        assertEquals(4, activity.getListAdapter().getCount());
        String[] keys = {"pref_logsweep_start_hz", "mic1_name", "audioSource", "pref_about_1"};
        for (int i = 0; i < keys.length; i++) {
            activity.onHeaderClick((PreferenceActivity.Header) activity.getListAdapter().getItem(i), i);
            assertNotNull(keys[i], shownPage(activity).findPreference(keys[i]));
        }
    }

    /**
     * Calls the change listener directly, without the dialog, and returns its verdict. The
     * framework's own write after a true verdict is skipped. A preference with no listener throws
     * NullPointerException.
     */
    private static boolean accepts(Preference preference, Object value) {
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void valueOutOfRangeIsRefusedWithToastAndValidOneKept() {
        PreferenceFragment page = openPage(SetupPreferenceActivity.ParamsPreferenceFragment.class);
        // The params page does not offer the dB range setting, but it does offer the storage
        // switch.
        assertNull(page.findPreference("pref_parms_dbrange_used_for_calc"));
        assertNotNull(page.findPreference("pref_use_external_storage"));
        // accepts stores nothing itself, so the next assertion shows that the listener switches
        // the data directory as soon as it is called.
        assertTrue(accepts(page.findPreference("pref_use_external_storage"), false));  // internal storage at once
        assertEquals(page.getActivity().getFilesDir(), SetupPreferenceActivity.getDataDirectory(page.getActivity()));
        EditTextPreference startHz = (EditTextPreference) page.findPreference("pref_logsweep_start_hz");

        // 5 is below the lower bound of 10. Idling lets the posted toast appear before its text is
        // read. Non-numeric text is refused too.
        assertFalse(accepts(startHz, "5"));
        ShadowLooper.idleMainLooper();
        assertEquals("Value must be between 10 and 100.", ShadowToast.getTextOfLatestToast());
        assertFalse(accepts(startHz, "abc"));

        // The listener only approves the value. setText stores it, after which the summary shows
        // it and the getter reads 50.
        assertTrue(accepts(startHz, "50"));
        startHz.setText("50");
        assertEquals("50", startHz.getSummary());
        assertEquals(50, SetupPreferenceActivity.getLogsweepStartHz(page.getActivity()));

        // On the subwoofer end field, 200 is refused and 199 is accepted, so the upper limit lies
        // between them.
        EditTextPreference subwoofer = (EditTextPreference) page.findPreference("pref_subwoofer_end_hz");
        assertFalse(accepts(subwoofer, "200"));
        assertTrue(accepts(subwoofer, "199"));
    }

    @Test
    public void gettersClampToTheirRangesAndDefaults() {
        // The activity is built but not set up, so none of its lifecycle runs. It serves only as
        // the Context for preferences and directories.
        android.app.Activity activity = Robolectric.buildActivity(MainActivity.class).get();
        // Values are stored as strings, the form EditTextPreference saves them in.
        String[][] outOfRange = {{"pref_logsweep_duration", "11"}, {"pref_logsweep_start_hz", "5"}, {"pref_logsweep_end_hz", "50000"},
                {"pref_subwoofer_end_hz", "300"}, {"pref_ir_duration_in_calculation_ms", "50"}, {"pref_parms_dbrange_used_for_calc", "95"},
                {"pref_parms_sample_rate", "48000"}};
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        for (String[] setting : outOfRange) {
            editor.putString(setting[0], setting[1]);
        }
        // commit writes synchronously, so the getters below see these values.
        editor.commit();
        // Each out-of-range value comes back as the value asserted here. A start of 5 gives 20
        // rather than the listener's bound of 10, so a rejected value yields a default here, not
        // the nearest limit.
        assertEquals(2, SetupPreferenceActivity.getLogsweepDuration(activity));
        assertEquals(20, SetupPreferenceActivity.getLogsweepStartHz(activity));
        assertEquals(20000, SetupPreferenceActivity.getLogsweepEndHz(activity));
        assertEquals(70, SetupPreferenceActivity.getSubwooferEndHz(activity));
        assertEquals(150, SetupPreferenceActivity.getIrDurationMs(activity));
        assertEquals(60, SetupPreferenceActivity.getDbRangeForCalc(activity));
        assertEquals(48000, SetupPreferenceActivity.getSampleRate(activity));
        // With the storage switch unset, the data directory is the first external files directory.
        assertEquals(activity.getExternalFilesDirs("")[0], SetupPreferenceActivity.getDataDirectory(activity));
    }

    /** A native rate below 8000 Hz (Robolectric gives 0) is implausible: the warning, and 48000 Hz. */
    @Test
    public void implausibleNativeSampleRateFallsBackTo48000WithWarning() {
        // setup runs the activity's creation. Robolectric reports a native rate of 0, so
        // getSampleRate takes the fallback and leaves a warning dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(48000, SetupPreferenceActivity.getSampleRate(activity));
        assertEquals("Warning 49456", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void aboutEntriesOpenTheLicenceAndPrivacyPages() {
        PreferenceFragment page = openPage(SetupPreferenceActivity.AboutPreferenceFragment.class);
        assertEquals("Version 1.48", page.findPreference("pref_about_1").getTitle());
        // The expected raw HTML for the first two of the three entries added last on the about
        // page.
        int[] pages = {R.raw.htmllicences, R.raw.htmlprivacy};
        List<Preference> entries = added(page, 3);
        for (int i = 0; i < pages.length; i++) {
            Intent intent = entries.get(i).getIntent();
            assertEquals(HtmlActivity.class.getName(), intent.getComponent().getClassName());
            // Starting HtmlActivity with the entry's own intent checks that the intent carries
            // what the page needs.
            HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
            // Moves the main looper clock on by 10 ms so that tasks posted with a short delay,
            // such as the page load, run.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            WebView view = html.findViewById(R.id.webViewHtmlActivity);
            // The WebView must have been given exactly the raw resource's text.
            assertEquals(Logger.readRawResource(pages[i], html), shadowOf(view).getLastLoadDataWithBaseURL().data);
        }
        // The third entry is a plain-text send intent with a single recipient.
        assertEquals(Intent.ACTION_SEND, entries.get(2).getIntent().getAction());
        assertEquals("text/plain", entries.get(2).getIntent().getType());
        assertArrayEquals(new String[]{"contact@mailhost.example"}, entries.get(2).getIntent().getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
