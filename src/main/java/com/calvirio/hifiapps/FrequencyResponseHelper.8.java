/*
 * Defines the settings records and the impulse-response plot dialog for the frequency response
 * screens, and builds an HTML report of the plot settings. IntSetting and StringSetting hold
 * values from the shared settings dictionary, and IrPlotFragment keeps its settings in static
 * fields so every instance and the static buildReportHtml see the same values. showImageDialog
 * opens the fragment only while no image is cached. onDoneClick stores the plot as a BASE64 image,
 * dismisses the dialog and then runs the callback. loadSettings reads the dictionary and sets the
 * fragment's views from it, with the FFT mode deciding which extra settings it copies in.
 */
package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.androidplot.xy.PanZoom;
import com.androidplot.xy.XYPlot;
import com.calvirio.hifiapps.analysis.ImpulseResponses;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.ModeTable;
import com.calvirio.hifiapps.guihelper.ValueSeekBar;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Suppresses the lint warning for setText calls built by string concatenation, such as "V: " +
 * value and "X [" + timeUnit + "]" below.
 */
@SuppressLint("SetTextI18n")
class FrequencyResponseHelper {

  /**
   * Tag passed to Logger.logAction by the click handlers.
   */
  private static final String logTag = FrequencyResponseHelper.class.getSimpleName();

  private static double minDb;

  /**
   * Spinner entry whose toString returns the label, so anything that renders it through toString
   * shows the label; value is the int a setting stores and data is an optional payload, such as a
   * Measurement.
   */
  public static class SpinnerItem<T> {
    String label;
    int value;
    T data;
    SpinnerItem(String label, int value) { this.label = label; this.value = value; }
    SpinnerItem(String label, int value, T data) { this.label = label; this.value = value; this.data = data; }

    @Override
    public String toString() { return this.label;}
  }
  /**
   * An int setting stored under a key in the settings dictionary, with bounds, a default and a
   * label in English and German.
   */
  static class IntSetting {

    /**
     * Looks up the setting's key and passes the text, the default and the bounds to
     * AppUtils.parseIntInRange; the result overwrites value.
     */
    public static void loadValue(Hashtable<String, String> dict, IntSetting setting) {
      int value;
      value = AppUtils.parseIntInRange(dict.get(setting.key), setting.defaultValue, setting.minValue, setting.maxValue);
      setting.value = value;
    }
    final String key;
    final String englishLabel;
    final String germanLabel;
    final int minValue;
    final int maxValue;
    final int defaultValue;
    /**
     * Current value, separate from defaultValue; the constructor sets it from its own argument,
     * and loadValue or the click handlers change it.
     */
    int value;

    IntSetting(String key, String englishLabel, String germanLabel, int minValue, int maxValue, int defaultValue, int currentValue) {
      this.key = key;
      this.englishLabel = englishLabel;
      this.germanLabel = germanLabel;
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.defaultValue = defaultValue;
      this.value = currentValue;
    }

    String getLabel() { return AppUtils.pickStringByLanguage(englishLabel, germanLabel); }
  }

  /**
   * A text setting with no bounds; loadSettings assigns value directly from the dictionary, as it
   * does for sortingSetting.
   */
  static class StringSetting {
    final String key;
    final String englishLabel;
    final String germanLabel;
    final String defaultValue;
    String value;

    StringSetting(String key, String englishLabel, String germanLabel, String defaultValue, String currentValue) {
      this.key = key;
      this.englishLabel = englishLabel;
      this.germanLabel = germanLabel;
      this.defaultValue = defaultValue;
      this.value = currentValue;
    }
    String getLabel() {
      return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
    }
  }

    /**
     * Dialog fragment that shows impulse-response curves in an XYPlot, along with the controls for
     * curves, filters, spacing, sorting and FFT windows. Its settings are static, so they outlive
     * any one instance and are read by buildReportHtml.
     */
    public static class IrPlotFragment extends DialogFragment implements Measurement.MeasurementListener {

    /**
     * BASE64 image of the plot, set by onDoneClick; while it is null showImageDialog opens the
     * dialog, and when it is null or empty the report shows only "No graphics".
     */
    static String cachedImage;
    /**
     * Both spacings range from 0 to 2 and are cycled 0→1→2→0 by their buttons; the report
     * multiplies the value by 10, so 2 prints as "20 dB" or "20 ms".
     */
    final static IntSetting vSpacingSetting   = new IntSetting("irPlotVSpacing",   "Curves mutually offset", "Kurven gegeneinander versetzt", 0,    2, 1, 1);
    final static IntSetting hSpacingSetting   = new IntSetting("irPlotHSpacing",   "Curves mutually offset", "Kurven gegeneinander versetzt", 0,    2, 1, 1);
    /**
     * Bit mask of the curves to show, checked against the Integer tag of each toggle. The default
     * 0x8020 has bit 0x8000 set, which lies in the filtered mask 0x18000, so describeCurveOptions
     * reads 0x20 as "Max". No bit of 0x144 or 0x10000 is set, so the text is just "Max".
     */
    final static IntSetting shownCurvesSetting= new IntSetting("irPlotShownCurves",   "Shown curves",           "Gezeigte Kurven",               -0x7FFFFFFF, 0x7FFFFFFF, 0x8020, 0x8020);
    /**
     * Averaging width in microseconds, from 50 to 2000; the default 100 is described as "0.10 ms
     * (10.0 kHz)".
     */
    final static IntSetting avgMicroSecSetting= new IntSetting("irPlotAvgMicroSec",   "",                       "",                              50, 2000, 100, 100);
    /**
     * 0 means no filtered curves. loadSettings resets this value to its default instead of loading
     * it, so each opening starts with the filters off.
     */
    final static IntSetting filterShowCurvesSetting=
            new IntSetting("irPlotFilterShowCurves",   "Filterd curves",        "Gefilterte Kurven",             -0x7FFFFFFF, 0x7FFFFFFF, 0, 0);

    /**
     * Filter characteristic codes, turned into names by ImpulseResponses.FilterBank.getFilterName
     * in the report.
     */
    final static IntSetting filter1Setting = new IntSetting("irPlotFilter1Characteristic", "Filter 1", "Filter 1", -0x7FFFFFFF, 0x7FFFFFFF, 1, 1);
    final static IntSetting filter2Setting = new IntSetting("irPlotFilter2Characteristic", "Filter 2", "Filter 2", -0x7FFFFFFF, 0x7FFFFFFF, 1, 1);
    /**
     * Holds one of two strings, "L R L R..." or "L L... R R...", which onOrderClick toggles
     * between.
     */
    final static StringSetting sortingSetting = new StringSetting("irPlotLrlrOrdering", "Sorting", "Sortierung", "L R L R...", "L R L R...");

    /**
     * Either "ms" or "m"; loadSettings turns any stored value other than "ms", null included, into
     * "m".
     */
    public static String timeUnit ="ms";

    /**
     * Schroeder range limits as Measurement.Flags values, loaded within -100..65536. When the
     * start has hiddenFlag set, the end spinner is hidden and the report leaves out the "-end"
     * part.
     */
    public static int t60StartDb = Measurement.Flags.defaultFlag;
    public static int t60EndDb = Measurement.Flags.defaultFlag;
    /**
     * Index into legendItems, kept within 0..size-1 by loadSettings.
     */
    public static int legendIndex = 0; // selected graph legend

    private boolean ignoreSelection;
    public static double defaultAvgMicroSec = 50;
    public static double defaultShift = 0.1;

    /**
     * In NORMAL the plot is shown as is. SET_FFT_FOR_WF and SET_FFT_FOR_SP make loadSettings show
     * only the raw curves (mask 0x0002) and fill the window sliders from the WaterfallFragment or
     * the ImpulseFftSettings values.
     */
    enum FftMode { NORMAL, SET_FFT_FOR_WF, SET_FFT_FOR_SP };
    /**
     * Static, so every instance reads the same mode.
     */
    private static FftMode mode;

    private XYPlot plot;
    private ConstraintLayout fftWindowLayout;
    private ValueSeekBar wfFftWindowSlider;
    private ValueSeekBar wfStartSlider;
    private ValueSeekBar wfSlicesSlider;
    private ValueSeekBar wfRiseSlider;
    private ValueSeekBar filterSlider;
    private ToggleButton setWindowWfToggle;
    private ToggleButton setWindowSpToggle;
    private TextView progressLabel;
    private ProgressBar progressBar;
    private TextView errorText;
    private Button llrrButton;
    private Button h012Button;
    private Button settingsButton;
    private Button unitButton;
    private Button legendButton;
    private ToggleButton filterToggle;
    private TextView filter1FreqLabel;
    private TextView filter2FreqLabel;

    private TextView hintLabel;
    private TextView avgValueLabel;
    private ValueSeekBar avgSlider;
    private ValueSeekBar shiftSlider;
    private ViewSwitcher filterSwitcher;
    private ViewSwitcher linLogSwitcher;
    private ViewSwitcher schroederSwitcher;
    private SeekBar measurementSeek;
    private SeekBar avgSeekBar;
    private PanZoom panZoom;
    private ValueSeekBar filter1Control;
    private ValueSeekBar filter2Control;

    /**
     * Run by onDoneClick after the image has been cached and the dialog dismissed.
     */
    private AppUtils.Action callback;

    ResponseActivity activity;

    Spinner filterSpinner, modeSpinner, measurementSpinner, filter1Spinner, filter2Spinner;
    ArrayList<SpinnerItem<Object>> overlayTypeItems = new ArrayList<>();
    ArrayList<SpinnerItem<Object>> filterItems = new ArrayList<>();
    ArrayList<SpinnerItem<Object>> shapeItems = new ArrayList<>();
    ArrayList<SpinnerItem<Object>> scaleItems = new ArrayList<>();
    ArrayList<SpinnerItem<Object>> filterItems2 = new ArrayList<>();
    ArrayList<SpinnerItem<Object>> legendItems = new ArrayList<>();
    Spinner t60StartSpinner, t60EndSpinner;
    Spinner filterMeasurementSpinner;

    ArrayList<SpinnerItem<Measurement>> measurementItems = new ArrayList<>();

    ArrayList<SpinnerItem<Measurement>> curveItems = new ArrayList<>();

    /**
     * Each toggle's tag must be an Integer holding one curve bit, since loadSettings unboxes it
     * with (int) to test it against the shown-curves mask.
     */
    private final ArrayList<ToggleButton> curveToggles = new ArrayList<>();
    private final ArrayList<ToggleButton> extraToggles = new ArrayList<>();

    private Vector<Measurement> measurements;

    /**
     * Static, and reads only static settings, so it works without an open fragment. Returns a
     * two-column HTML table: one row when no image is cached, otherwise rows for the shown curves,
     * the filters, the Schroeder range, the sorting and the spacing.
     */
    public static StringBuilder buildReportHtml() {
      StringBuilder ret = new StringBuilder();
      ret.append("<table class=\"table\"><thead>\n");
      ret.append("<tr><th colspan=2>Impulse Response</th></tr>\n");
      ret.append("</thead><tbody>\n");

      if(cachedImage==null || cachedImage.length()==0) {
        ret.append("<tr><td colspan=2>" + AppUtils.pickStringByLanguage("No graphics", "Keine Graphik") + "</td></tr>\n");
      }
      else { // there is a cached graphics:
        ret.append("<tr><td>" + shownCurvesSetting.getLabel() + "</td><td>" + describeCurveOptions() + "</td></tr>\n"); // show "things to show"

        if (filterShowCurvesSetting.value == 0) {
          ret.append("<tr><td colspan=2>" + AppUtils.pickStringByLanguage("No filtered curves", "Keine gefilterten Kurven") + "</td></tr>\n");
        } else { // there are filtered curves shown
          ret.append("<tr><td colspan=2>" + AppUtils.pickStringByLanguage("Filtered curves:", "Gefilterte Kurven:") + "</td></tr>\n");
          ret.append("<tr><td>" + filter1Setting.getLabel() + "</td><td>" + ImpulseResponses.FilterBank.getFilterName(filter1Setting.value) + "</td></tr>\n");
          ret.append("<tr><td>" + filter2Setting.getLabel() + "</td><td>" + ImpulseResponses.FilterBank.getFilterName(filter2Setting.value) + "</td></tr>\n");
        }
        // Bit 0x10000 of the mask switches the Schroeder rows on.
        if ((shownCurvesSetting.value & 0x1_0000)==0) {
          ret.append("<tr><td colspan=2>" + AppUtils.pickStringByLanguage("No Schroeder curves", "Keine Schroeder Kurven") + "</td></tr>\n");
        } else { // schroeder mode with range is turned on
          ret.append("<tr><td colspan=2>" + AppUtils.pickStringByLanguage("Schroeder curves:", "Schroeder Kurven:") + "</td></tr>\n");

          // Prints the start flag description, followed by "-" and the end description unless the
          // start carries hiddenFlag.
          ret.append("<tr><td colspan=2>" + PlotSettings.describeFlags(t60StartDb) + ((t60StartDb & Measurement.Flags.hiddenFlag)==0 ? "-" + PlotSettings.describeFlags(t60EndDb) : "") + "</td></tr>\n");
        }
        ret.append("<tr><td>" + sortingSetting.getLabel() + "</td><td>" + sortingSetting.value + "</td></tr>\n");

        // With any bit of 0x18000 set, the vertical spacing is reported in dB; otherwise the
        // horizontal spacing value is reported in ms.
        if ((shownCurvesSetting.value & 0x1_8000)!=0) {
          ret.append("<tr><td>" + vSpacingSetting.getLabel() + "</td><td>" + (vSpacingSetting.value != 0 ? vSpacingSetting.value*10 + " dB" : "0") + "</td></tr>\n");
        } else {
          ret.append("<tr><td>" + vSpacingSetting.getLabel() + "</td><td>" + (hSpacingSetting.value != 0 ? hSpacingSetting.value*10 + " ms" : "0") + "</td></tr>\n");
        }
      } // cached image not empty
      ret.append("</tbody>\n");
      ret.append("</table>\n");
      return ret;
    }

    /**
     * Listener for the window sliders: recomputes the window plot first, so that the redraw shows
     * the new data.
     */
    class PlotRedrawListener implements ValueSeekBar.ValueListener {
      @Override
      public void onValueChanged(SeekBar sb, double newValue, String displayString, boolean userChange) {
        updateWindowPlot();
        plot.redraw();
      }
    }

    /**
     * Returns the cached image straight away if one exists. Otherwise it adds a new fragment over
     * android.R.id.content on the back stack, so Back removes it, and returns null, since the
     * image is only set later by onDoneClick.
     */
    public static String showImageDialog(ResponseActivity activity, AppUtils.Action perform) {
        if(cachedImage == null) {
          FragmentManager fm = activity.getSupportFragmentManager();
          IrPlotFragment newFragment = IrPlotFragment.newInstance(activity, FftMode.NORMAL, null);
          FragmentTransaction fragmentTransaction = fm.beginTransaction();
          fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN); // transition animation
          fragmentTransaction
            .add(android.R.id.content, newFragment)
            .addToBackStack(null)
            .commit();
        }
        return cachedImage;
    }

    /**
     * load all saved settings and apply them to all UI controls
     */
    private void loadSettings() {
      // Without a settings dictionary, the method returns and every control keeps its current
      // state.
      Hashtable<String, String> dict = ApplicationHifiApps.sharedLogic.settings;
      if (dict == null) return;
      IntSetting.loadValue(dict , shownCurvesSetting);
      // The FFT-window modes override the loaded mask, so only raw curves are drawn while a window
      // is being set.
      if(mode == FftMode.SET_FFT_FOR_WF || mode==FftMode.SET_FFT_FOR_SP) {
        shownCurvesSetting.value = 0x0002; // show the raw curves only
      }
      // The filtered flag decides which child each switcher shows and which of the two spacing
      // buttons is visible.
      boolean filteredCurvesEnabled = (shownCurvesSetting.value & 0x18000)!=0;
      selectSpinnerByValue(modeSpinner, shownCurvesSetting.value & 0x1c000);

      // now select all checkboxes of curves according to the current settings bit mask:
      ArrayList<ToggleButton> allToggles = new ArrayList<>(curveToggles);
      allToggles.addAll(extraToggles);
      // A toggle is checked when its bit overlaps the mask; with mask 0x8020, the toggle tagged
      // 0x20 is checked and the one tagged 0x2 is not.
      for(ToggleButton button : allToggles) {
        int testValue = (int) button.getTag();
        button.setChecked((testValue & shownCurvesSetting.value) != 0);
      }
      linLogSwitcher.setDisplayedChild(filteredCurvesEnabled ? 0 : 1);
      schroederSwitcher.setDisplayedChild( ((shownCurvesSetting.value & 0x1_0000)!=0) ? 0 : 1 );
      settingsButton.setVisibility(filteredCurvesEnabled ? android.view.View.VISIBLE : android.view.View.GONE);
      h012Button.setVisibility(!filteredCurvesEnabled ? android.view.View.VISIBLE : android.view.View.GONE);

      // Each spacing button's tag holds its value as a string, which the spacing click handlers
      // read to pick the next value.
      IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings , hSpacingSetting);
      IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings , vSpacingSetting);
      settingsButton.setTag(""+vSpacingSetting.value);
      settingsButton.setText("V: " + vSpacingSetting.value);
      h012Button.setTag(""+hSpacingSetting.value);
      h012Button.setText("H: " + hSpacingSetting.value);

      // legendItems must be filled before this point: the parsed index is used at once with
      // legendItems.get, and an empty list gives an upper bound of -1.
      legendIndex = AppUtils.parseIntInRange(ApplicationHifiApps.sharedLogic.settings.get("irPlotLegend"), 0, 0, legendItems.size()-1);
      legendButton.setText(legendItems.get(legendIndex).label);


      filterShowCurvesSetting.value = filterShowCurvesSetting.defaultValue;
      filterSwitcher.setDisplayedChild(filterShowCurvesSetting.value == 0 ? 1 : 0);
      selectSpinnerByValue(filterSpinner, filterShowCurvesSetting.defaultValue);
      IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings , filter1Setting);
      IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings , filter2Setting);

      String filterIndex = ApplicationHifiApps.sharedLogic.settings.get("irPlotFilterIdx");

      sortingSetting.value = ApplicationHifiApps.sharedLogic.settings.get(sortingSetting.key);
      llrrButton.setText(sortingSetting.value);

      // Stored Schroeder limits are read within -100..65536, with defaultFlag as the fallback
      // default, and each is selected in its spinner.
      t60StartDb = AppUtils.parseIntInRange(ApplicationHifiApps.sharedLogic.settings.get("irPlotT60StartDB"), Measurement.Flags.defaultFlag, -100, 65536);
      selectSpinnerByValue(t60StartSpinner, t60StartDb);
      t60EndDb = AppUtils.parseIntInRange(ApplicationHifiApps.sharedLogic.settings.get("irPlotT60EndDB"), Measurement.Flags.defaultFlag, -100, 65536);
      selectSpinnerByValue(t60EndSpinner, t60EndDb);
      t60EndSpinner.setVisibility((t60StartDb & Measurement.Flags.hiddenFlag)!=0 ? View.GONE : View.VISIBLE);

      timeUnit = ApplicationHifiApps.sharedLogic.settings.get("milliSecOrMeter");
      if (!"ms".equals(timeUnit))
        timeUnit = "m";
      unitButton.setTag(timeUnit);
      unitButton.setText("X ["+timeUnit+"]");

      // filterSlider serves as the range or start-end slider in these modes, so all five window
      // sliders take the copied values.
      if(mode == FftMode.SET_FFT_FOR_WF) { // take over the settings of WaterfallFragment
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings , WaterfallFragment.rangeSetting);
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings , WaterfallFragment.topFallSetting);
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings , WaterfallFragment.riseSetting);
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings , WaterfallFragment.slicesSetting);
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings , WaterfallFragment.startOffsetSetting);
        filterSlider.value =    WaterfallFragment.rangeSetting.value;
        wfRiseSlider.value =      WaterfallFragment.riseSetting.value;
        wfSlicesSlider.value =    WaterfallFragment.slicesSetting.value;
        wfFftWindowSlider.value = WaterfallFragment.topFallSetting.value;
        wfStartSlider.value =     WaterfallFragment.startOffsetSetting.value;
      }
      else if(mode == FftMode.SET_FFT_FOR_SP) { // take over the settings of ImpulseFftSettings
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, ImpulseFftSettings.startEndMsOption);
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, ImpulseFftSettings.topFallMsOption);
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, ImpulseFftSettings.riseMsOption);
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, ImpulseFftSettings.slicesOption);
        IntSetting.loadValue(ApplicationHifiApps.sharedLogic.settings, ImpulseFftSettings.startMsOption);
        filterSlider.value =    ImpulseFftSettings.startEndMsOption.value;
        wfRiseSlider.value =      ImpulseFftSettings.riseMsOption.value;
        wfSlicesSlider.value =    ImpulseFftSettings.slicesOption.value;
        wfFftWindowSlider.value = ImpulseFftSettings.topFallMsOption.value;
        wfStartSlider.value =     ImpulseFftSettings.startMsOption.value;
      }
    }

    /**
     * describes the current settings for the filtered curves
     * @return  a text describing the selected settings
     */
    private String describeSettings() {
        // Clears bit 0x400 before choosing the text. Mode 1 shows one filter frequency, 2 shows
        // two, 3 keeps the ModeTable list starting at index 5, and any other mode shows none. For
        // example, 0x402 gives mode 2.
        int filterShowMode = filterShowCurvesSetting.value & ~0x0400;
        String frequencyString =
          String.format(Locale.ENGLISH, "%.0f, %.0f, %.0f... Hz", ModeTable.frequencies[5], ModeTable.frequencies[6], ModeTable.frequencies[7]);
        if(filterShowMode == 1) {
          frequencyString = String.format(Locale.ENGLISH, "%.0f Hz", filter1Control.value);
        }
        else if(filterShowMode == 2) {
          frequencyString = String.format(Locale.ENGLISH, "%.0f, %.0f Hz", filter1Control.value, filter2Control.value);
        }
        else if(filterShowMode != 3)
          frequencyString = "";
        // Falls back to the first measurement when the spinner has no selection or no data, and to
        // null when there are no measurements.
        SpinnerItem<Measurement> filterMeasurementSpinnerItem = (SpinnerItem<Measurement>) filterMeasurementSpinner.getSelectedItem();
        Measurement filterMeasurement = (filterMeasurementSpinnerItem == null || filterMeasurementSpinnerItem.data==null) ?
          ( (measurements==null || measurements.size()<=0) ? null : measurements.get(0) )
          : filterMeasurementSpinnerItem.data;
        // A value of 0 means unfiltered and anything above 100 means filtered plus unfiltered. The
        // unmasked value is compared here, so 0x402 (1026) counts as "filtered and unfiltered".
        String filterCharacterisic = filterMeasurement == null ? "(No measurement selected)" :
          filterShowCurvesSetting.value==0 ? AppUtils.pickStringByLanguage("unfiltered data", "ungefilterte daten")
            : (filterShowCurvesSetting.value>100 ? // including unfiltered

          AppUtils.pickStringByLanguage( "filtered ("  + filterMeasurement.getDisplayName() + " at " +  frequencyString + ") and unfiltered data",
            "gefilterte (" + filterMeasurement.getDisplayName() + ", " + frequencyString + ") und ungefilterte daten"
          ) : // only filtered
          AppUtils.pickStringByLanguage("filtered ("+filterMeasurement.getDisplayName()+" at "+ frequencyString +")",
          "gefilterte (" + filterMeasurement.getDisplayName() + ", " + frequencyString + ")")
        ) // filterMeasurement != null
        ;
      return filterCharacterisic;
    }

    /**
     * Builds the shown-curves text from the mask. Filtered mode reads bits 0x10, 0x20 and 0x40;
     * otherwise bits 2, 4, 0x400 and 0x100 are read. Any bit of 0x144 adds the smoothing width,
     * and bit 0x10000 adds "Schroeder Curve".
     */
    private static String describeCurveOptions() {
      boolean schroederMode = (shownCurvesSetting.value & 0x10000)!=0;
      boolean filteredMode =  (shownCurvesSetting.value & 0x18000)!=0;
      String ret="";
      if(filteredMode) {
        ret += (shownCurvesSetting.value & 0x10) == 0 ? "" : "Raw ";
        ret += (shownCurvesSetting.value & 0x20) == 0 ? "" : "Max ";
        ret += (shownCurvesSetting.value & 0x40) == 0 ? "" : "ETC ";
      }
      else {
        ret += (shownCurvesSetting.value & 2) == 0 ? "" : "Raw ";
        ret += (shownCurvesSetting.value & 4) == 0 ? "" : "Avg ";
        ret += (shownCurvesSetting.value & 0x400) == 0 ? "" : "Step ";
        ret += (shownCurvesSetting.value & 0x100) == 0 ? "" : "ETC ";
      }
      if( (shownCurvesSetting.value & 0x144)!=0) {
        // With 100 µs, avgHz is 10000, which is not below 1000, so it prints as "(10.0 kHz)"; 2000
        // µs gives 500 and prints as "(500 Hz)".
        double avgHz = 1E6 / avgMicroSecSetting.value;
        ret += (AppUtils.pickStringByLanguage(" smoothed ", " geglättet ")
        + String.format(Locale.ENGLISH, "%.2f ms", avgMicroSecSetting.value/1E3)
        + (avgHz< 1000 ? String.format(Locale.ENGLISH,"(%.0f Hz) ",avgHz ) : String.format(Locale.ENGLISH,"(%.1f kHz) ",avgHz/1000)));
      }
      if(schroederMode) {
        ret += "Schroeder Curve ";
      }
      // Only texts longer than three characters lose their last character, so "Raw " becomes "Raw"
      // and an empty text stays empty.
      return ret.length()>3 ? ret.substring(0, ret.length()-1) : ret; // strip the tailing " "
    }


  /**
   * Compares the sum of the plot bounds before and after a full redraw. An unchanged sum means the
   * plot was not zoomed, so it shows the zoom hint instead.
   */
  private void onZoom100Click(View v) {
    Logger.logAction(getActivity(), true, logTag, Logger.ActionType.last_UI_action, ".buttonIrZoom100.onClick");
    double sumOld = plot.getBounds().getMinX().doubleValue() + plot.getBounds().getMaxX().doubleValue() + plot.getBounds().getMinY().doubleValue() + plot.getBounds().getMaxY().doubleValue();
    redrawPlot(false);
    double sumNew = plot.getBounds().getMinX().doubleValue() + plot.getBounds().getMaxX().doubleValue() + plot.getBounds().getMinY().doubleValue() + plot.getBounds().getMaxY().doubleValue();
    if (sumOld == sumNew)
      AppUtils.showToastLong(AppUtils.pickStringByLanguage("2-finger-tap gestures to zoom in, this button to undo",
        "2-Finger Gesten zum Vergrößern, diesen Button zum rückgängig machen"), FrequencyResponseHelper.IrPlotFragment.this.activity);
  }

  /**
   * The image is captured before dismiss and the callback runs last, so the callback can already
   * read cachedImage.
   */
  private void onDoneClick(View v) {
    Logger.logAction(getActivity(), true, logTag, Logger.ActionType.last_UI_action, ".buttonDoneIR.onClick");

    cachedImage = plot.getAsImgBASE64(activity);
    dismiss();
    if (callback!=null) callback.perform();
  }

  /**
   * Shows or hides the overlay settings layout to match the toggle, then shows that layout's hint.
   */
  private void onOverlayToggled(View v, ToggleButton toggleButtonIrOverlay, View clickedView) {
    ConstraintLayout constraintLayoutIrOverlayLayout = v.findViewById(com.calvirio.sp_setup.R.id.constraintLayoutIrOverlayLayout);
    constraintLayoutIrOverlayLayout.setVisibility(toggleButtonIrOverlay.isChecked() ? View.VISIBLE : View.GONE);
    hintLabel.setText(com.calvirio.sp_setup.R.string.ir_hint_toggleButtonIrOverlaySetLayout);
  }

  /**
   * The hint text has the current memory status added below it.
   */
  private void onHintToggled(ToggleButton toggleButtonIrOverlaySetHints, View v) {
    hintLabel.setVisibility(toggleButtonIrOverlaySetHints.isChecked() ? View.VISIBLE : View.GONE);
    String hintText = getString(com.calvirio.sp_setup.R.string.ir_hint_toggleButtonIrOverlaySetHints);
    hintText += "\n" + AppUtils.memoryStatusString(activity);
    hintLabel.setText(hintText);
  }
  /**
   * Sets the delay to the original delay minus the slider milliseconds converted to samples. At
   * 48000 Hz, 0.1 ms is 4.8 samples, so an original delay of 1000 becomes 995 after the int cast.
   * It then applies the delay, shows a toast and sets shiftState to -1.
   */
  private void onShiftClick(View v) {
    SpinnerItem<Measurement> selectedMeasurement = (SpinnerItem<Measurement>) measurementSpinner.getSelectedItem();
    if(selectedMeasurement == null || selectedMeasurement.data==null) {
      AppUtils.showToastLong(AppUtils.pickStringByLanguage("No measurement selected!", "Keine Messung ausgewählt!"), activity);
      return;
    }
    // shift by the slider value in ms, converted to samples
    selectedMeasurement.data.shiftedDelay = (int) (selectedMeasurement.data.originalDelay - selectedMeasurement.data.sampleRate / 1000.0 * shiftSlider.value);
    selectedMeasurement.data.applyDelay(activity);
    String msgFormat = selectedMeasurement.data.getDisplayName() + AppUtils.pickStringByLanguage(": Impulse response %.1f ms shifted", ": Impulsantwort %.1f ms verschoben");
    AppUtils.showToastLong(String.format(Locale.ENGLISH, msgFormat, shiftSlider.value), activity);
    selectedMeasurement.data.shiftState = -1;
  }

  /**
   * Aborts when checkSortable returns true; otherwise it swaps the two orderings, keeping the
   * setting and the button text the same, and redraws with true.
   */
  private void onOrderClick(View v) {
    hintLabel.setText(com.calvirio.sp_setup.R.string.ir_hint_buttonIrOverlayLLLRRR);
    if (checkSortable(activity, activity.getMeasurements())) return;
    if (llrrButton.getText().toString().equals("L L... R R...")) {
      sortingSetting.value = "L R L R...";
      llrrButton.setText("L R L R...");
    }
    else {
      sortingSetting.value = "L L... R R...";
      llrrButton.setText("L L... R R...");
    }
    redrawPlot(true);
  }

  /**
   * Runs checkMinimumCurves only while the filter toggle is off. The value cycles from the button
   * tag: a null tag or "0" gives 1, "1" gives 2, and anything else gives 0.
   */
  private void onVSpacingClick(View v) {
    if ((!filterToggle.isChecked()) && checkMinimumCurves(activity, activity.getMeasurements())) return;
    Object selected = settingsButton.getTag();
    if (selected == null || selected.toString().equals("0")) vSpacingSetting.value = 1;
    else if (selected.toString().equals("1")) vSpacingSetting.value = 2;
    else vSpacingSetting.value = 0;
    settingsButton.setTag("" + vSpacingSetting.value);
    settingsButton.setText("V: " + vSpacingSetting.value);
    redrawPlot(false);
  }

  /**
   * Same cycle as the vertical spacing, using h012Button's tag, but it redraws with true instead
   * of false.
   */
  private void onHSpacingClick(View v) {
    if ((!filterToggle.isChecked()) && checkMinimumCurves(activity, activity.getMeasurements())) return;
    Object selected = h012Button.getTag();
    if (selected == null || selected.toString().equals("0")) {
      hSpacingSetting.value = 1;
    }
      else if (selected.toString().equals("1")) {
      hSpacingSetting.value = 2;
    }
    else {
      hSpacingSetting.value = 0;
    }
    h012Button.setTag("" + hSpacingSetting.value);
    h012Button.setText("H: " + hSpacingSetting.value);
    redrawPlot(true);
  }

}

} // class FrequencyResponseHelper
