/*
 * Presents the app's settings screens and gives the rest of the app static getters that read
 * SharedPreferences, check each value against a range and cache it in static fields. A value of 0
 * in a cache field means "not read yet". The change listeners reset several caches to 0, so the
 * next getter call reads the stored value again. The preference fragments are built from XML
 * resources, and then the product from BuildConfiguration removes or restricts entries.
 * getBuildConfig always builds a release, sp_setup configuration, so isFeatureAvailable,
 * getDataDirectory and the fragments all follow from that product.
 */
package com.calvirio.hifiapps;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.NameValue;
import com.calvirio.hifiapps.util.WavWriter;
import com.calvirio.sp_setup.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A {@link PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 */
public class SetupPreferenceActivity extends DelegatePreferenceActivity {

  /**
   * Prefix and extension of the microphone calibration file names, joined with the mic number, as
   * in "mic" + 2 + ".txt" = "mic2.txt"; getMicrophones and MicrophonePreferenceFragment build the
   * names this way.
   */
  static public String micFilePrefix = "mic";
  static public String micFileExtension = ".txt";
  /**
   * File name used for the fourth calibration entry in MicrophonePreferenceFragment, in place of
   * the mic prefix/number/extension scheme.
   */
  static public String deviceCorrectionFile = "devicecorrection.txt";
  public static boolean correctionEnabled = true;

  /**
   * A single listener shared by every preference passed to bindPreferenceSummary; it is created
   * once, with the first activity passed in.
   */
  private static Preference.OnPreferenceChangeListener summaryUpdater;

  public static int speedOfSound = 343;  // in m/s
  // starting from which android API level is scoped storage used.
  public static int scopedStorageSdk = 29;

  public static boolean verboseLogging = true;
  // Set, Firebase Analytics logs the start screen (MainActivity); unset, it is not started.
  public static boolean featureEnabled = false;

  public enum RegressionMode { LINEAR_REGRESSION_100_MS }
  public static RegressionMode regressionMode = RegressionMode.LINEAR_REGRESSION_100_MS;

  // ----------------------------------------------------------------------------------------
  static public int getDbRangeForCalc(Activity activity) {
    // The cache is filled on both branches, so later calls never read preferences again. An
    // unparsable or out-of-range value such as "120" falls back to 60, while "45" is kept.
    if(cachedDbRange == 0) {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
      String dbRange = sharedPref.getString("pref_parms_dbrange_used_for_calc", "60");

      int dbRangeInt = AppUtils.parseIntOrDefault(dbRange, 60);
      if( (dbRangeInt >= 30) && (dbRangeInt <= 90)) {
        cachedDbRange = dbRangeInt;
      } else {
        cachedDbRange = 60; // default is 60dB
        return 60;
      }
    }
    return cachedDbRange;
  }

  // ----------------------------------------------------------------------------------------
  static public BuildConfiguration getBuildConfig(Context context) {
    // Lazily created singleton; the context argument is not read. The three strings go through
    // Enum.valueOf, so this gives release / none / sp_setup.
    if (buildConfig == null) {
      buildConfig = new BuildConfiguration("release", "none", "sp_setup");
    }
    return buildConfig;
  }
  private static BuildConfiguration buildConfig;

  // ----------------------------------------------------------------------------------------
  //! feature 100: product is sp_setup or all_test; feature 200: additionally the API level is below scopedStorageSdk
  public static boolean isFeatureAvailable(Context context, int feature) {
    // Any feature number other than 100 or 200 leaves this false.
    boolean ret = false;

    BuildConfiguration.Product productNr = getBuildConfig(context).product;

    // With the sp_setup configuration from getBuildConfig this is true, so feature 100 is always
    // available in this build.
    boolean productAvailable = BuildConfiguration.Product.all_test == productNr ||
                               BuildConfiguration.Product.sp_setup == productNr;

    switch (feature) {
      case 100: {
        ret = productAvailable;
        break;
      }

      case 200: {  // only available below scopedStorageSdk
        // With scopedStorageSdk at 29, a device on API 28 gets true and one on API 29 or later
        // gets false.
        boolean androidAtMost12 = android.os.Build.VERSION.SDK_INT < scopedStorageSdk;
        ret = productAvailable && androidAtMost12;
        break;
      }
    }
    return ret;
  }

  // ----------------------------------------------------------------------------------------
  /**
   * A preference value change listener that updates the preference's summary
   * to reflect its new value.
   */
  static class SummaryUpdateListener implements Preference.OnPreferenceChangeListener {

    Activity activity;

    SummaryUpdateListener(Activity ma) {this.activity = ma;}

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
      // For a SwitchPreference this is the Boolean's "true"/"false"; for the other branches it is
      // the new stored value as text.
      String stringValue = value.toString();

      // Clears these caches so the matching getters read the new preference value on their next
      // call instead of returning an old one.
      cachedLogsweepDuration = cachedSampleRate = cachedLogsweepStartHz =
          cachedLogsweepEndHz = cachedSubwooferEndHz = cachedIrDurationMs = 0;

      if (preference instanceof ListPreference) {
        // For list preferences, look up the correct display value in
        // the preference's 'entries' list.
        ListPreference listPreference = (ListPreference) preference;
        // findIndexOfValue gives -1 for a value that is not in entryValues, and the summary is
        // then set to null.
        int index = listPreference.findIndexOfValue(stringValue);
        // Set the summary to reflect the new value.
        preference.setSummary(index >= 0
                ? listPreference.getEntries()[index]
                : null);
      } else if(preference instanceof SwitchPreference) {
        // Only the storage switch gets a summary here; any other SwitchPreference passes through
        // with its summary unchanged.
        if (preference.getKey().equals("pref_use_external_storage")) {
          boolean isChecked = ((boolean) value);
          String storage;
          if(isChecked) {storage = "external storage (e.g. SD Card)";}
          else         {storage = " internal storage.";}
          preference.setSummary("Data are saved in " + storage);
          // Sets the storage mode straight away (1 = external, -1 = internal), so getDataDirectory
          // uses the new choice without reading preferences again.
          cachedStorageMode = isChecked?1:-1;
        }
      } else {
        // For all other preferences, set the summary to the value's
        // simple string representation.
        preference.setSummary(stringValue);
      }
      // Returning true accepts the change, so the preference framework stores the new value.
      return true;
    }
  }

  // ----------------------------------------------------------------------------------------
  /**
   * Binds a preference's summary to its value. More specifically, when the
   * preference's value is changed, its summary (line of text below the
   * preference title) is updated to reflect the value. The summary is also
   * immediately updated upon calling this method. The exact display format is
   * dependent on the type of preference.
   *
   * @see #setRangeValidator
   * @see #summaryUpdater
   */
  private static void bindPreferenceSummary(Preference preference, Activity activity) {
    // Set the listener to watch for value changes.
    if(summaryUpdater == null) {
      // Built only on the first call; later bindings, even from another activity, reuse the same
      // instance.
      summaryUpdater = new SummaryUpdateListener(activity);
    }
    // setOnPreferenceChangeListener replaces any earlier listener, so a preference bound here
    // cannot also keep a range validator.
    preference.setOnPreferenceChangeListener(summaryUpdater);

    // Trigger the listener immediately with the preference's
    // current value.
    summaryUpdater.onPreferenceChange(preference,
            PreferenceManager
                    .getDefaultSharedPreferences(preference.getContext())
                    .getString(preference.getKey(), ""));
  }

  // ----------------------------------------------------------------------------------------
  /**
   * Binds a preference's value to be strictly between low and high and shows a message if the range is not respected.
   */
  private static void setRangeValidator(Activity activity, Preference preference, int low, int high) {
    // Installs a listener that validates and then accepts or rejects the edit; it replaces any
    // listener already set, such as the summary updater.
    preference.setOnPreferenceChangeListener((Preference item, Object newValue) -> {
      // Same cache reset as in SummaryUpdateListener, so the getters read the accepted value
      // again.
      cachedSubwooferEndHz = cachedLogsweepEndHz = cachedLogsweepStartHz =
          cachedSampleRate = cachedLogsweepDuration = 0;

      // Text that does not parse becomes low - 111, which is always below low, so it is rejected.
      // For example, with low = 10 it becomes -101.
      int val = AppUtils.parseIntOrDefault(newValue.toString(), low - 111);

      // Both bounds are excluded: for 10..100, the values 10 and 100 show the toast and only 11 to
      // 99 pass.
      if ((val <= low) || (val >= high)) {
        AppUtils.showToastLong("Value must be between " + low + " and " + high + ".", activity);
        // Returning false keeps the old stored value.
        return false;
      } else {
        // The summary shows the parsed integer rather than the raw text, so "050" is shown as
        // "50".
        item.setSummary("" + val);
        return true;
      }
    });
  }

  // ----------------------------------------------------------------------------------------
  private static int cachedSampleRate;
  /**
   * Each cache holds 0 until its getter has read and checked the preference. cachedStorageMode
   * uses 1 for external, -1 for internal and 0 for not yet decided.
   */
  private static int cachedDbRange;
  private static int cachedStorageMode;
  private static int cachedLogsweepDuration;
  private static int cachedLogsweepStartHz;
  private static int cachedLogsweepEndHz;
  private static int cachedSubwooferEndHz;
  private static int cachedIrDurationMs;

  // ----------------------------------------------------------------------------------------
  static public File getDataDirectory(Context context) {
    // True for sp_setup and all_test products, which includes the fixed sp_setup configuration.
    boolean externalStorageAvailable = isFeatureAvailable(context, 100);

    // Without the feature, internal storage is forced whatever the preference says.
    if(!externalStorageAvailable) {
      cachedStorageMode = -1;
    } else if (cachedStorageMode == 0) {
      // only check for enabled in case storage used by the app was not set in this session yet.
      cachedStorageMode = PreferenceManager.getDefaultSharedPreferences(context).
          getBoolean("pref_use_external_storage",true)?1:-1;
    }

    // Internal app storage: used when external storage was refused or is off.
    if(cachedStorageMode == -1) { // external storage is not available or not enabled
      return context.getFilesDir();
    } else if(cachedStorageMode == 1) {

      // from scopedStorageSdk on, the app specific external directory is used
      if (android.os.Build.VERSION.SDK_INT >= scopedStorageSdk) {
        // The first entry is the primary external volume. The array or that entry can be null when
        // the storage is not available, and then internal storage is returned.
        File[] privateExternalStoreFiles = context.getExternalFilesDirs("");
        if ((privateExternalStoreFiles != null) &&
            (!(privateExternalStoreFiles.length < 1)) && (privateExternalStoreFiles[0] != null)) {
          return privateExternalStoreFiles[0];
        } else {
          return context.getFilesDir();
        }
      } else { // if scoped storage is not used simply determine external directory
        // Before scoped storage, the shared external directory needs both the write permission and
        // a mounted medium.
        String state = Environment.getExternalStorageState();

        boolean storagePermissionGranted = (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if ((storagePermissionGranted) && (Environment.MEDIA_MOUNTED.equals(state))) {

          // We can read and write the media
          return Environment.getExternalStorageDirectory();

        } else {

          // Falls back to internal storage and stores false, so the setting stays off in later
          // sessions and the switch shows it off.
          cachedStorageMode = -1;
          // save setting in shared properties
          SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
          SharedPreferences.Editor editor = sharedPref.edit();
          editor.putBoolean("pref_use_external_storage", false);
          editor.apply();
          return context.getFilesDir();
        }
      }
    }
    return context.getFilesDir();
  }

  // ----------------------------------------------------------------------------------------
  static public int getSampleRate(Activity activity) {
    // A stored "0" means "use the device's native output rate". That branch returns early, and the
    // plausibility check runs only there.
    if (cachedSampleRate == 0) {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
      String sampleRate = sharedPref.getString("pref_parms_sample_rate", "0");
      if ("0".equals(sampleRate)) { // if sample rate is not explicitly set by user use the native one
        cachedSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        // A native rate under 8000 Hz is treated as invalid: an alert is shown and 48000 is cached
        // instead.
        if (cachedSampleRate < 8000) { // check for plausibility
          AppUtils.showAlert(activity, "Warning 49456", "Samplerate set to 48000. Android device getNativeOutputSampleRate returned unplausible value: " + cachedSampleRate);
          cachedSampleRate = 48000;
        }
        return cachedSampleRate;
      }
      // An explicitly chosen rate is parsed without a range check; "44100" gives 44100, and text
      // that does not parse gives 48000.
      cachedSampleRate = AppUtils.parseIntOrDefault(sampleRate, 48000);
    }
    return cachedSampleRate;
  }

  // ----------------------------------------------------------------------------------------
  static public int getSubwooferEndHz(Context context) {
    // Values from 25 to 200 inclusive are kept; anything else, for example "20" or unparsable
    // text, becomes 70.
    if (cachedSubwooferEndHz == 0) {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
      String hz = sharedPref.getString("pref_subwoofer_end_hz", "70");
      int val = AppUtils.parseIntOrDefault(hz, 70);
      if ((val < 25) || (val > 200)) {
        cachedSubwooferEndHz = 70;
      } else {
        cachedSubwooferEndHz = val;
      }
    }
    return cachedSubwooferEndHz;
  }

  // ----------------------------------------------------------------------------------------
  static public int getIrDurationMs(Context context) {
    // Values from 100 to 5000 ms inclusive are kept; anything else becomes 150.
    if (cachedIrDurationMs == 0) {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
      String ms = sharedPref.getString("pref_ir_duration_in_calculation_ms", "150");
      int val = AppUtils.parseIntOrDefault(ms, 150);
      if ((val < 100) || (val > 5000)) {
        cachedIrDurationMs = 150;
      } else {
        cachedIrDurationMs = val;
      }
    }
    return cachedIrDurationMs;
  }

  // ----------------------------------------------------------------------------------------
  static public boolean isOverrunWarningEnabled(Activity activity) {
    // Not cached: SharedPreferences is read on every call, default off.
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
    return sharedPref.getBoolean("warnOverrun", false);
  }

  // ----------------------------------------------------------------------------------------
  static public int getLogsweepDuration(Context context) {
    // The stored default "0" is outside 1..10, so a duration that was never set gives 2 seconds.
    if (cachedLogsweepDuration == 0) {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
      String sec = sharedPref.getString("pref_logsweep_duration", "0");
      int val = AppUtils.parseIntOrDefault(sec, 0);
      if ((val < 1) || (val > 10)) {
        cachedLogsweepDuration = 2;
      } else {
        cachedLogsweepDuration = val;
      }
    }
    return cachedLogsweepDuration;
  }

  // ----------------------------------------------------------------------------------------
  static public int getLogsweepStartHz(Context context) {
    // Range 10..100 inclusive, default 20. The settings validator accepts only 11..99, but a
    // stored 10 or 100 would still be used here.
    if (cachedLogsweepStartHz == 0) {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
      String hz = sharedPref.getString("pref_logsweep_start_hz", "0");
      int val = AppUtils.parseIntOrDefault(hz, 0);
      if ((val < 10) || (val > 100)) {
        cachedLogsweepStartHz = 20;
      } else {
        cachedLogsweepStartHz = val;
      }
    }
    return cachedLogsweepStartHz;
  }

  // ----------------------------------------------------------------------------------------
  static public int getLogsweepEndHz(Context context) {
    // Range 5000..44000 inclusive, otherwise 20000; a never-set value ("0") gives 20000.
    if (cachedLogsweepEndHz == 0) {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
      String hz = sharedPref.getString("pref_logsweep_end_hz", "0");

      int val = AppUtils.parseIntOrDefault(hz, 0);
      if ((val < 5000) || (val > 44000)) {
        cachedLogsweepEndHz = 20000;
      } else {
        cachedLogsweepEndHz = val;
      }
    }
    return cachedLogsweepEndHz;
  }

  // ----------------------------------------------------------------------------------------
  static private boolean isLargeScreen(Context context) {
    // Only XLARGE screens count; LARGE gives false and therefore single-pane layout.
    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
            >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }

  // Shows the up button in the action bar.
  private void enableHomeUp() {
    // getSupportActionBar can be null when the theme has no action bar, hence the check.
    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayHomeAsUpEnabled(true);
    }
  }

  // ----------------------------------------------------------------------------------------
  // Only the fragments of this activity may be loaded.
  @Override
  protected boolean isValidFragment(String fragmentName) {
    // PreferenceActivity creates only the fragments whose class names pass this check; any other
    // name from an intent or header is refused.
    return PreferenceFragment.class.getName().equals(fragmentName)
            || OscilloscopePreferenceFragment.class.getName().equals(fragmentName)
            || ParamsPreferenceFragment.class.getName().equals(fragmentName)
            || AboutPreferenceFragment.class.getName().equals(fragmentName)
            || MicrophonePreferenceFragment.class.getName().equals(fragmentName);
  }

  // ----------------------------------------------------------------------------------------
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onBuildHeaders(List<Header> target) {
    // Header list (the categories) comes from the pref_headers XML resource.
    loadHeadersFromResource(R.xml.pref_headers, target);
  }

  // ----------------------------------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Called after super.onCreate so the action bar delegate has been set up.
    enableHomeUp(); // for preference
  }

  // ----------------------------------------------------------------------------------------
  @Override
  public void onResume() {
    super.onResume();
    Logger.logAction(this, true, "SetupPreferenceAct.", Logger.ActionType.last_UI_action, "onResume");
  }

  // ----------------------------------------------------------------------------------------
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Up navigation starts MainActivity with a new intent rather than finishing this activity.
    if (id == android.R.id.home) {
      Intent myIntent = new Intent(this, MainActivity.class);
      startActivity(myIntent);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  // ----------------------------------------------------------------------------------------
  @Override
  public boolean onIsMultiPane() {
    // Two-pane header layout is used only on extra-large screens.
    return isLargeScreen(this);
  }

  // ----------------------------------------------------------------------------------------
  /**
   * This fragment shows the oscilloscope and spectrogram preferences.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class OscilloscopePreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      addPreferencesFromResource(R.xml.pref_sub_osc_spgrm);
      // Without this, the fragment's onOptionsItemSelected would not get the Up item.
      setHasOptionsMenu(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      Logger.logAction(this.getActivity(), true, "SetupPreferenceAct.", Logger.ActionType.last_UI_action, "OscSpgrmPreferenceFragment.onOptionsItemSelected");

      int id = item.getItemId();
      if (id == android.R.id.home) {
        // Up from a sub-screen starts the settings activity again, which shows the header list.
        startActivity(new Intent(getActivity(), SetupPreferenceActivity.class));
        return true;
      }
      return super.onOptionsItemSelected(item);
    }
  }

  // ----------------------------------------------------------------------------------------
  /**
   * This fragment shows only a subset of parameters that are allowed to be changed.
   * Features that are not available in a product are removed.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class ParamsPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Product read once at the start; it decides below which entries stay.
      BuildConfiguration.Product product = getBuildConfig(getActivity()).product;
      addPreferencesFromResource(R.xml.pref_sub_parms);
      setHasOptionsMenu(true);

      // Replaces the XML sample rate list with the rates from ConsoleActivity and marks the native
      // one. For rates {"44100","48000"} with native 48000, the entries are "44100" and "48000
      // (native. probably best.)", while the stored values stay plain numbers. Any exception
      // leaves the XML list as it is.
      try {
        String[] sampleRates = ConsoleActivity.getSampleRates(getActivity());
        int nativeSampleRate = ConsoleActivity.getNativeSampleRate(getActivity());
        String[] options = new String[sampleRates.length];
        for(int i = 0; i < sampleRates.length; i++) {
          String sampleRate = sampleRates[i];
          options[i] = sampleRate + ((Integer.parseInt(sampleRate) == nativeSampleRate) ? " (native. probably best.)":"");
        }
        ListPreference sampleRateSelect = (ListPreference)findPreference("pref_parms_sample_rate");
        sampleRateSelect.setEntries(options);
        sampleRateSelect.setEntryValues(sampleRates);
      } catch(Exception e) {}

      // lt_delay builds drop the subwoofer crossover entry; other products keep it with a 26..199
      // validator, since both bounds are excluded.
      try {
        // ---- check which features are available
        if(product == BuildConfiguration.Product.lt_delay) { // for lt_delay the subwoofer selection is removed
          Preference mySwitch = findPreference("pref_subwoofer_end_hz");
          PreferenceCategory test = (PreferenceCategory) findPreference("miscellaneous");
          test.removePreference(mySwitch);
        } else {
          setRangeValidator(getActivity(), findPreference("pref_subwoofer_end_hz"), 25, 200);
        }

      } catch(Exception e) {}


      try {
        // The dB range entry is kept only for ra_meter; with sp_setup it is removed from the
        // "miscellaneous" category.
        if (product != BuildConfiguration.Product.ra_meter) {
          Preference mySwitch = findPreference("pref_parms_dbrange_used_for_calc");
          PreferenceCategory test = (PreferenceCategory) findPreference("miscellaneous");
          test.removePreference(mySwitch);
        } else {
          setRangeValidator(getActivity(), findPreference("pref_parms_dbrange_used_for_calc"), 30, 90);
        }
      } catch(Exception e) {}

      // These two get the summary updater, so they show their current value when the screen opens
      // and after each change.
      bindPreferenceSummary(findPreference("pref_parms_sample_rate"), getActivity());
      bindPreferenceSummary(findPreference("pref_logsweep_duration"), getActivity());

      // Start and end frequency get range validators instead of summary binding, so their summary
      // updates only after an edit.
      setRangeValidator(getActivity(), findPreference("pref_logsweep_start_hz"), 10, 100);
      setRangeValidator(getActivity(), findPreference("pref_logsweep_end_hz"), 5000, 44000);

      // The storage switch is removed when the product has no external-storage feature. Otherwise
      // it gets its own SummaryUpdateListener, which updates cachedStorageMode when toggled.
      boolean externalStorageAvailable = isFeatureAvailable(getActivity(), 100);
      if(!externalStorageAvailable) {
        Preference mySwitch = findPreference("pref_use_external_storage");
        PreferenceCategory test = (PreferenceCategory)findPreference("miscellaneous");
        test.removePreference(mySwitch);
      } else {
        findPreference("pref_use_external_storage").setOnPreferenceChangeListener(new SummaryUpdateListener(getActivity()));
      }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      if (id == android.R.id.home) {
        startActivity(new Intent(getActivity(), SetupPreferenceActivity.class));
        return true;
      }
      return super.onOptionsItemSelected(item);
    }
  }

  // ----------------------------------------------------------------------------------------
  /**
   * This fragment shows only the microphone calibration procedure to the user.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class MicrophonePreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_sub_micro);
      setHasOptionsMenu(true);

      // calibrate input microphones
      bindPreferenceSummary(findPreference("mic1_name"), getActivity());
      // Each mic name preference shows its current name as its summary.
      bindPreferenceSummary(findPreference("mic2_name"), getActivity());
      bindPreferenceSummary(findPreference("mic3_name"), getActivity());

      PreferenceScreen root = getPreferenceScreen();

      try {
        // Looked up by name through reflection; if the class is not found, the catch logs the
        // error and no calibration entries are added.
        Class activityToLaunch = Class.forName("com.calvirio.hifiapps.MicrophoneCalibration");

        // Entries 1 to 3 calibrate the microphones and entry 4 is the device correction; each
        // passes its number as a string extra to MicrophoneCalibration.
        for (int i = 1; i <= 4; i++) {
          PreferenceScreen aScreen = getPreferenceManager().createPreferenceScreen(getActivity());

          Intent intent = new Intent(getActivity(), activityToLaunch);
          intent.putExtra(MicrophoneCalibration.MIC_NR_EXTRA, "" + i);
          aScreen.setIntent(intent);
          String calibrateWith = "Calibration Microphone " + i;
          if(i == 4) {calibrateWith = "Device Correction";}
          aScreen.setTitle(calibrateWith);

          // For example, i = 2 gives "mic2.txt", and i = 4 switches to the device correction file
          // name.
          String fileName = SetupPreferenceActivity.micFilePrefix + i + SetupPreferenceActivity.micFileExtension;
          if(i==4){fileName = SetupPreferenceActivity.deviceCorrectionFile;}

          WavWriter.getFile(getActivity(), "microphones", fileName);
          root.addPreference(aScreen);
        }
      } catch (Exception e) {
        Logger.logError(getActivity(), "SetupPreferenceAct.", "54846 ", e);
      }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      if (id == android.R.id.home) {
        startActivity(new Intent(getActivity(), SetupPreferenceActivity.class));
        return true;
      }
      return super.onOptionsItemSelected(item);
    }
  }

  // ----------------------------------------------------------------------------------------
  /**
   * This fragment shows the version, the licenses, the data protection info and the mail entry.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class AboutPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      addPreferencesFromResource(R.xml.pref_sub_about);
      PreferenceCategory startupScreenCategory = (PreferenceCategory)findPreference("prefCAbout");
      String app_name = getString(R.string.app_name);

      startupScreenCategory.setTitle(app_name);

      Preference about_1 = findPreference("pref_about_1");
      // The version text is set in code here, not taken from the XML resource.
      about_1.setTitle("Version 1.48");

      setHasOptionsMenu(true);

      PreferenceScreen root = getPreferenceScreen();

      // build additional fragments programmatically
      try {
         // Both the licenses and privacy entries open HtmlActivity; the EXTRA_HTML_ACTIVITY value
         // chooses the page.
         Class activityToLaunch = Class.forName("com.calvirio.hifiapps.HtmlActivity");

         PreferenceScreen licenceScreen = getPreferenceManager().createPreferenceScreen(getActivity());
         Intent intent = new Intent(getActivity(), activityToLaunch);
         intent.putExtra("EXTRA_HTML_ACTIVITY", "LIZENZEN");
         licenceScreen.setIntent(intent);
         // pickStringByLanguage chooses between the English and German title.
         licenceScreen.setTitle(AppUtils.pickStringByLanguage("Software Licenses", "Software-Lizenzen"));
         root.addPreference(licenceScreen);

        activityToLaunch = Class.forName("com.calvirio.hifiapps.HtmlActivity");

        PreferenceScreen dataProtectionScreen = getPreferenceManager().createPreferenceScreen(getActivity());
        intent = new Intent(getActivity(), activityToLaunch);
        intent.putExtra("EXTRA_HTML_ACTIVITY", "DATENSCHUTZ");
        dataProtectionScreen.setIntent(intent);
        dataProtectionScreen.setTitle(AppUtils.pickStringByLanguage("Data Protection & Privacy", "Datenschutz"));
        root.addPreference(dataProtectionScreen);

        // Get unique device id
        String android_id = "435330975";
        // The raw ANDROID_ID is replaced by the absolute value of its hashCode before it goes into
        // the mail body. If the lookup throws, the preset value is kept.
        try {
          android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
          android_id = "" + Math.abs(android_id.hashCode());
        } catch(Exception e) {Logger.logError(getActivity(), "SetupPreferenceAct.", "24624 ", e);}

        // Falls back to sp_setup if reading the build configuration throws.
        BuildConfiguration.Product product = BuildConfiguration.Product.sp_setup;
        try{
          product = getBuildConfig(getActivity()).product;
        } catch(Exception e) {Logger.logError(null, "SetupPreferenceAct.", "43654 ", e);}

        // Mail subject: sp_setup gives "audiotools speaker setup ", lt_delay gives "audiotools
        // subwoofer optimizer", and any other product gives "audiotools  -all-".
        String productName = "audiotools ";
        productName += (product == BuildConfiguration.Product.sp_setup)?"speaker setup ":
                ((product == BuildConfiguration.Product.lt_delay)?"subwoofer optimizer":" -all-");

        // Device and OS details are put in the mail body so a report identifies the hardware.
        String mailBody = "Model: " + android.os.Build.MODEL +
                "\nBrand : " + android.os.Build.BRAND +
                "\nProduct : " + android.os.Build.PRODUCT +
                "\nDevice : " + android.os.Build.DEVICE +
                "\nCodename : " + android.os.Build.VERSION.CODENAME +
                "\nRelease : " + android.os.Build.VERSION.RELEASE +
                "\nUnique ID : " + android_id;

        String authorString = AppUtils.pickStringByLanguage("Mail author", "Mail an Autor") + " (contact@mailhost.example)";
        PreferenceScreen mailScreen = getPreferenceManager().createPreferenceScreen(getActivity());
        // ACTION_SEND with text/plain lets the user pick a mail app; EXTRA_EMAIL must be a String
        // array.
        Intent intentMail = new Intent(Intent.ACTION_SEND);
        intentMail.setType("text/plain");
        intentMail.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mailhost.example"});
        intentMail.putExtra(Intent.EXTRA_SUBJECT, productName);
        intentMail.putExtra(Intent.EXTRA_TEXT, mailBody);
        mailScreen.setIntent(intentMail);

        mailScreen.setTitle(authorString);

        root.addPreference(mailScreen);

      } catch (Exception e) {Logger.logError(getActivity(), "SetupPreferenceAct.", "14841 ", e);}

    }
  }

  // ----------------------------------------------------------------------------------------
  static public Vector<NameValue> getMicrophones(Context context) {
    // Returns one entry for each of mics 1 to 3 that has a non-empty name, and skips unnamed ones.
    // The file part is the calibration file name only if that file exists, otherwise "". For
    // example, mic2_name "Left" with mic2.txt present gives ("Left", "mic2.txt", 2).
    String[] micNames = {"mic1_name", "mic2_name", "mic3_name"};
    Vector<NameValue> result = new Vector<>();
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    for(int i = 1; i <= 3; i++) {
      String placeAtMic = micNames[i - 1];
      String name = sharedPref.getString(placeAtMic, "");
      if((name != null) && (name.length() > 0)) {
        String file ="";
        File checkThere = WavWriter.getFile(context, "microphones",micFilePrefix + i +micFileExtension);
        if(checkThere.exists()) {file = micFilePrefix + i +micFileExtension;}
        result.add(new NameValue(name, file, i));
      }
    }
    return result;
  }
  // ----------------------------------------------------------------------------------------
  /**
   * All the product specific features
   */
  public static class BuildConfiguration {

    public enum BuildType {debug, release}
    public enum Variant {none}
    public enum Product {
      sp_setup, sw_setup, sw_listeningtest, bar_setup, car_setup, all_test, sp_eval, sw_eval, sp_funtionallity,
      sp_nearfield, realtime_roomresonance, ra_meter, rr_finder, realtime_bestplace, realtime_spectrum_analyzer,
      neighbor_peace_maker, realtime_mode_o_scope, thd_finder, fir_player, stereo_panorama_test, stereo_hrtf_test,
      lt_trainer, lt_delay, courious_mind_test, absolute_hearing_ability, fg_o_scope, ch_tester, tone_generator,
      logsweep_data }

    public Product   product;

    public BuildType mode;
    public Variant   variant;

    /**
     * Enum.valueOf throws IllegalArgumentException for a name that matches no constant, so the
     * strings must match the enum names exactly.
     */
    BuildConfiguration(String mode, String variant, String product) {
      this.mode = BuildType.valueOf(mode);
      this.variant = Variant.valueOf(variant);
      this.product = Product.valueOf(product);
    }

    public boolean isUnlocked() {
      return false;
    }

    // Timeout in ms
    static public long getTimeoutMs() {return 10000L; }

    /**
     * Lists the feature keys for the product: sp_setup gives 3 keys, ra_meter gives 5, and
     * all_test gives all 8 through the fall-through. Any other product throws
     * NoSuchElementException.
     */
    public ArrayList<String> getFeatureKeys() {
      java.util.ArrayList<String> result = new java.util.ArrayList<>();
      switch(product) {
        case sp_setup :
          result.add("sp_setup.bass");
          result.add("sp_setup.eq_lev_prec");
          result.add("sp_setup.all");
          break;

        case all_test :
          result.add("sp_setup.bass");
          result.add("sp_setup.eq_lev_prec");
          // No break here: all_test continues into the ra_meter case and collects both key sets.
          result.add("sp_setup.all"); // fall through to add additional ra_meter features
        case ra_meter :
          result.add("ra_meter.multiple_m");
          result.add("ra_meter.sp_wf");
          result.add("ra_meter.export");
          result.add("ra_meter.eq_t60");
          result.add("ra_meter.all");
          break;

        default:
          throw new NoSuchElementException("46346 ");
      }
      // Debug builds add Google Play Billing's reserved android.test product IDs and the sp_setup
      // test keys.
      if( mode.equals(BuildConfiguration.BuildType.debug)) {
        result.add("android.test.purchased");
        result.add("android.test.canceled");
        result.add("android.test.refunded");
        result.add("android.test.item_unavailable");

        result.add("sp_setup.test.1");
        result.add("sp_setup.test.2");
        result.add("sp_setup.test.3");
        result.add("sp_setup.test.4");
        result.add("sp_setup.test.5");
      }
      return result;
    }

    /**
     * Returns the single "all" key for the product: sp_setup gives "sp_setup.all", all_test and
     * ra_meter give "ra_meter.all", and any other product gives null.
     */
    public String getAllFeatureKey() {
      java.util.ArrayList<String> result = new java.util.ArrayList<>();
      switch(product) {
        case sp_setup : return "sp_setup.all";
        case all_test : // fall through to return 'all' ra_meter feature
        case ra_meter : return "ra_meter.all";
      }
      return null;
    }

  }
}
