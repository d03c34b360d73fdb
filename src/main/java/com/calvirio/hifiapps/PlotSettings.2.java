/*
 * Keeps the room-analysis settings in the shared string table held by
 * ApplicationHifiApps.sharedLogic, and loads and saves them as named configuration files.
 * initSettings creates the table once. It reads the index file to find the current configuration
 * name, then loadConfigFile fills the table from putDefaults and overlays only those keys from the
 * file that the defaults already define. Later initSettings calls that pass a dialog hand off to
 * saveSettings. That method copies the dialog's widgets into the table, lets the plot helper
 * classes add their entries, writes the whole table to the named file and rewrites the index file
 * to point at it. describeFlags and listConfigNames supply labels and the list of stored
 * configurations.
 */
package com.calvirio.hifiapps;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.NameValue;
import com.calvirio.hifiapps.util.WavWriter;
import com.calvirio.sp_setup.R;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class PlotSettings {
    private static final String logTag = PlotSettings.class.getSimpleName();
    /**
     * Copies every widget of the settings dialog into the shared table, then writes the table to
     * "<config name>.xml" in configDir and records that name in the index file. With a null _dlg
     * no widget is read, and the current table is simply written again under its stored
     * configuration name.
     */
    public static void saveSettings(final ResponseActivity _activity, final View _dlg, String _caller) {
        // Breadcrumb trail of the steps reached, appended to the error log so a failure shows how
        // far saving got.
        final StringBuffer buf = new StringBuffer();
        try {
            final Hashtable<String, String> hashSettings =   ApplicationHifiApps.sharedLogic.settings;
            if(_dlg != null) {
                Spinner spinnerConf = ((Spinner)_dlg.findViewById(R.id.spinnerRACONF_conf));
                buf.append("spinnerRACONF_conf=" + spinnerConf +" ");
                String curConfig = spinnerConf.getSelectedItem().toString();
                // The spinner's selection becomes the configuration name, so it also chooses the
                // file name built further down.
                hashSettings.put(configKey, curConfig);
                // Each checkbox is stored as checkedValue when ticked and as an empty string when
                // not, the same encoding putDefaults uses for its "on" defaults.
                hashSettings.put(showTextBlocksImprovement, ((CheckBox) _dlg.findViewById(R.id.checkboxRACONF_textBlocks_improvement)).isChecked()?checkedValue:"");
                hashSettings.put(showTextBlocksEvaluation, ((CheckBox) _dlg.findViewById(R.id.checkboxRACONF_textBlocks_evaluation)).isChecked()?checkedValue:"");
                hashSettings.put(showFrKey, ((CheckBox) _dlg.findViewById(R.id.checkboxRACONF_showFR)).isChecked()?checkedValue:"");
                hashSettings.put(showIrKey, ((CheckBox) _dlg.findViewById(R.id.checkboxRACONF_showIR)).isChecked()?checkedValue:"");
                hashSettings.put(showT60Key, ((CheckBox) _dlg.findViewById(R.id.checkboxRACONF_showT60)).isChecked()?checkedValue:"");
                hashSettings.put(showWfKey, ((CheckBox) _dlg.findViewById(R.id.checkboxRACONF_showWF)).isChecked()?checkedValue:"");
                hashSettings.put(showSpKey, ((CheckBox) _dlg.findViewById(R.id.checkboxRACONF_showSP)).isChecked()?checkedValue:"");
                hashSettings.put(showRoomKey, ((CheckBox) _dlg.findViewById(R.id.checkboxRACONF_showROOM)).isChecked()?checkedValue:"");
                hashSettings.put(gradeNamesKey, ((EditText) _dlg.findViewById(R.id.editTextRACONF_gradeNames)).getText().toString());
                // Computed only after the grade names are stored, so the builder is handed a table
                // that already holds the new names.
                hashSettings.put(gradeColorsKey, buildCoordinateList(hashSettings));
                // Range and list fields are copied as the displayed text, with no parsing, so text
                // in a form such as "min...max" is stored exactly as shown.
                hashSettings.put(frDeviationDbKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_frDeviationDB)).getText().toString());
                hashSettings.put(criteriaPorousAbsorberHz, ((EditText) _dlg.findViewById(R.id.editTextRACONF_criteriaPorousAbsorberHz)).getText().toString());
                hashSettings.put(criteriaPorousAbsorberCm, ((EditText) _dlg.findViewById(R.id.editTextRACONF_criteriaPorousAbsorberCm)).getText().toString());
                ((EditText) _dlg.findViewById(R.id.editTextRACONF_criteriaPorousAbsorberCm)).getText().toString().endsWith(KEY_LABEL);
                buf.append(" 2");
                hashSettings.put(criteriaResonanceAbsorberFwhm, ((EditText) _dlg.findViewById(R.id.editTextRACONF_criteriaResonanceAbsorberFWHM)).getText().toString());
                hashSettings.put(minMaxPreferredReverberationMsKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_minMaxPreferredReverberationMs)).getText().toString());
                hashSettings.put(minMaxRoomModeHzKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_minMaxRoomModeHz)).getText().toString());
                hashSettings.put(minMaxRoomModeMsKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_minMaxRoomModeMs)).getText().toString());
                hashSettings.put(roomModeAvgDbKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_RoomModeAvgDB)).getText().toString());
                hashSettings.put(roomModePeakDbKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_RoomModePeakDB)).getText().toString());
                hashSettings.put(bassSeatToSeatAvgDbKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_BassSeatToSeatAvgDB)).getText().toString());
                hashSettings.put(bassRippleAvgDbKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_BassRippleAvgDB)).getText().toString());
                hashSettings.put(t60StartEndDbKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_t60startEndDB)).getText().toString());
                hashSettings.put(edtStartEndDbKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_EDTstartEndDB)).getText().toString());
                hashSettings.put(directSoundStartEndMsKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_DirectSoundStartEndMs)).getText().toString());
                hashSettings.put(inDirectSoundEndMsKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_InDirectSoundEndMs)).getText().toString());
                hashSettings.put(irSmoothnessDbKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_IRSmoothnessDB)).getText().toString());
                hashSettings.put(minMaxEqHzKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_minMaxEQHz)).getText().toString());
                hashSettings.put(maxEqDbKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_maxEQdB)).getText().toString());
                hashSettings.put(minMaxFloorBounceHzKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_minMaxFloorBounceHz)).getText().toString());
                hashSettings.put(minMaxFloorBounceMsKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_minMaxFloorBounceMs)).getText().toString());
                hashSettings.put(floorBounceDbKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_FloorBounceDB)).getText().toString());
                hashSettings.put(minMaxChannelEqHzKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_minMaxChannelEqHz)).getText().toString());
                hashSettings.put(channelEqMsKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_minMaxChannelEqMs)).getText().toString());
                hashSettings.put(channelEqDbKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_channelEqDB)).getText().toString());
                hashSettings.put(minMaxWallReflectionHzKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_minMaxWallReflectionHz)).getText().toString());
                hashSettings.put(minMaxWallReflectionMs, ((TextView) _dlg.findViewById(R.id.textViewRACONF_minMaxWallReflectionMs)).getText().toString());
                hashSettings.put(wallReflectionDbKey, ((TextView) _dlg.findViewById(R.id.textViewRACONF_WallReflectionDB)).getText().toString());
            }
            buf.append(" 3");
            // The plot helpers get the table with false, whereas putDefaults passes true when it
            // builds the defaults.
            FrequencyResponseHelper.FrPlotFragment.putSettings(hashSettings,false);
            FrequencyResponseHelper.IrPlotFragment.putSettings(hashSettings, false);
            FrequencyResponseHelper.T60Fragment.storeDefaults(hashSettings, false);
            FrequencyResponseHelper.FftResponseFragment.putDefaults(hashSettings, false);
            FrequencyResponseHelper.ImpulseFftSettings.putSettings(hashSettings, false);
            FrequencyResponseHelper.HeatmapPlotFragment.putSettings(hashSettings, false);
            buf.append(" put*PlotSettings ok");
            buf.append(" 4");

            // Every key in the table is written, including keys added by the plot helpers and the
            // artificial string0/string1 entries.
            Vector<NameValue> entries = new Vector<>();
            for (String k : hashSettings.keySet()) {
                String v = hashSettings.get(k);
                NameValue nv = new NameValue(k, v, 0);
                entries.add(nv);
            }

            buf.append(" wr");
            // For example, a configuration named "Lounge" is written to "Lounge.xml".
            String fName = (String) hashSettings.get(configKey) + ".xml";
            Logger.writePairs(_activity,configDir,fName,htmlConfigKey,entries);

            //index file records the name of the current configuration
            entries.clear();
            // The index file holds exactly one pair, which is the form initSettings requires
            // before it uses the stored name.
            entries.add(new NameValue(PlotSettings.configKey, (String)hashSettings.get(configKey)));
            Logger.writePairs(_activity,configDir,configIndexFile,htmlConfigKey,entries);
        } catch (Exception ex) {
            // The exception is logged and not rethrown, so a failure part-way can leave the table
            // partly updated and the files unwritten.
            Logger.logError(_activity, logTag , "46468 _caller=" +_caller+" "+ buf, ex);
        }
    } // end saveSettings
    /**
     * Turns a measurement flag word into a label: an exact decay-method constant, a number tagged
     * as dB or ms, or an error marker.
     */
    public static String describeFlags(int _flags) {
        // Any decay bit selects this branch, but a name is returned only when the whole word
        // equals one constant; any mix of bits gives "err 94375".
        if ((Measurement.Flags.decayMask & _flags) > 0) {
            return (_flags == Measurement.Flags.edt) ? "EDT" : (_flags == Measurement.Flags.t15) ? "T15" : (_flags == Measurement.Flags.t20) ? "T20" : (_flags == Measurement.Flags.t30) ? "T30" : (_flags == Measurement.Flags.bestFit) ? "best fit" : "err 94375";
        }
        if ((Measurement.Flags.dbFlag & _flags) != 0) {
            // Clearing the flag bit leaves the numeric part, so if dbFlag is a single bit separate
            // from the value, dbFlag|6 gives "6 dB".
            return (_flags & ~Measurement.Flags.dbFlag) + " dB";
        }
        if ((Measurement.Flags.msFlag & _flags) != 0) {
            return (_flags & ~Measurement.Flags.msFlag) + " ms";
        }
        // Reached when no decay bit, dbFlag or msFlag is set.
        return "err 89435";
    }
    /**
     * Rebuilds the shared table from the defaults and then overlays the pairs read from _filename.
     */
    private static void loadConfigFile(final ResponseActivity _activity, final String _filename) {
        Vector<NameValue> configurationEntros = new Vector<>();
        // Filling the table with defaults first is required: the overlay below accepts only keys
        // already present.
        putDefaults(ApplicationHifiApps.sharedLogic.settings);  //default settings
        // The file is read unless it is the default configuration's file and that file does not
        // exist, in which case the defaults stand alone.
        if(!(defaultConfigName + ".xml").equals(_filename) || WavWriter.getFile(_activity, configDir, _filename).exists()) { //keep the defaults if the default configuration file does not exist yet
            Logger.readPairs(_activity, configDir, _filename, configurationEntros, false);
            for (NameValue nv : configurationEntros) {
                // Keys in the file that the defaults do not define are dropped, so stale entries
                // from older files never enter the table.
                String value = ApplicationHifiApps.sharedLogic.settings.get(nv.key);
                if(value != null) {
                    ApplicationHifiApps.sharedLogic.settings.put(nv.key, nv.value);
                }
            }
        }
    } // end loadConfigFile
    /**
     * Keys into the shared settings table; each show* key holds checkedValue when the matching
     * view is on and an empty string when it is off.
     */
    public static String showTextBlocksEvaluation;
    public static String showTextBlocksImprovement;
    public static String showFrKey;
    public static String showIrKey;
    public static String showT60Key;
    public static String showWfKey;
    public static String showSpKey;
    public static String showRoomKey;
    public static String gradeNamesKey;
    public static String gradeColorsKey;
    public static String frDeviationDbKey;
    public static String channelEqDbKey;
    public static String criteriaPorousAbsorberHz;
    public static String criteriaPorousAbsorberCm;
    public static String KEY_LABEL;
    public static String criteriaResonanceAbsorberFwhm;
    public static String minMaxPreferredReverberationMsKey;
    public static String minMaxT60HzKey;
    public static String minMaxT60MsKey;
    public static String t60StartEndDbKey;
    public static String edtStartEndDbKey;
    public static String minMaxRoomModeHzKey;
    public static String minMaxRoomModeMsKey;
    public static String roomModeAvgDbKey;
    public static String roomModePeakDbKey;
    public static String bassSeatToSeatAvgDbKey;
    public static String bassRippleAvgDbKey;
    public static String minMaxFloorBounceHzKey;
    public static String minMaxFloorBounceMsKey;
    public static String floorBounceDbKey;
    public static String minMaxChannelEqHzKey;
    public static String channelEqMsKey;
    public static String irStdDevKey;
    public static String minMaxWallReflectionHzKey;
    public static String minMaxWallReflectionMs;
    public static String wallReflectionDbKey;
    public static String minMaxEqHzKey;
    public static String maxEqDbKey;
    public static String irSmoothnessDbKey;
    public static String directSoundStartEndMsKey;
    public static String inDirectSoundEndMsKey;
    public static String string0Key;  //an artificial entry for settings. There is no field with this id in the settings dialog.
    public static String string0Default;
    public static String string1Key;
    public static String string1Default;
    /**
     * Marker string stored for a ticked checkbox; any other stored value means unticked.
     */
    public static String checkedValue;
    public static String FRACTION_KEY;
    /**
     * Configuration name used when the index file names none; its file is this name plus ".xml" in
     * configDir.
     */
    public static String defaultConfigName;
    public static String showTextBlocksCriteriaSuggestions;
    public static String htmlConfigKey;
    /**
     * Key whose value is the current configuration name, both in the table and as the single pair
     * in the index file.
     */
    public static String configKey;
    /**
     * Directory inside app storage, resolved by Logger and WavWriter, that holds the configuration
     * files and the index file.
     */
    public static String configDir;
    public static String configIndexFile;


    /**
     * Synchronized so two callers cannot both see a null table and each build one. A call with a
     * null dialog after the table exists does nothing.
     */
    private static synchronized void initSettings(final View _dlg, final ResponseActivity _activity, final String _caller) {
        Hashtable<String, String> settings = ApplicationHifiApps.sharedLogic.settings;
        // Once the table exists, a call with a dialog saves the dialog instead of reloading
        // anything.
        if (settings != null && _dlg != null) { //already initialised: store the dialog's values
            try {
                // Saving is skipped when the bass ripple field is empty. An exception from the
                // lookup or from saving is swallowed here.
                if (((TextView) _dlg.findViewById(R.id.textViewRACONF_BassRippleAvgDB)).getText().length() > 0) {
                    saveSettings(_activity, _dlg, _caller);
                }
            } catch (Exception exIgnore) {
            }
            return;
        }

        // First call: build the table from the configuration named in the index file, or from the
        // defaults.
        if (settings == null) {
            ApplicationHifiApps.sharedLogic.settings = new Hashtable<>();
            String curConfigFile = defaultConfigName + ".xml";
            try {
                Vector<NameValue> entries = new Vector<>();
                // A missing or unreadable index file is absorbed by the catch below, leaving the
                // default file name in place.
                Logger.readPairs(_activity, configDir, configIndexFile, entries, false);
                // Only an index holding exactly one pair is trusted; any other count keeps the
                // default file.
                if(entries.size() == 1) {
                    curConfigFile = entries.get(0).value;
                    if(curConfigFile == null || curConfigFile.length() == 0) { //no filename specified in  index
                        curConfigFile = defaultConfigName + ".xml";
                    } else {
                        // The index stores the bare configuration name, for example "Lounge",
                        // which becomes "Lounge.xml".
                        if(!curConfigFile.endsWith(".xml")) {
                            curConfigFile= curConfigFile + ".xml";
                        }
                    }
                }
            } catch (Exception ignore) {
            }
            // loadConfigFile resets the table to the defaults before it reads this file.
            loadConfigFile(_activity, curConfigFile);
        }
    }// initSettings

    /**
     * Writes the built-in value of every known key into _settings, overwriting what is there. The
     * resulting key set is what loadConfigFile accepts from a file.
     */
    private static void putDefaults(final Hashtable<String, String> _settings) {
        _settings.put(showTextBlocksEvaluation, checkedValue);
        _settings.put(showTextBlocksImprovement, checkedValue);
        _settings.put(showFrKey, checkedValue);
        _settings.put(showIrKey, checkedValue);
        _settings.put(showT60Key, checkedValue);
        _settings.put(showWfKey, checkedValue);
        _settings.put(showSpKey, checkedValue);
        _settings.put(showRoomKey, checkedValue);
        // Comma lists hold one value per grade or per band. Ranges are stored as text "min...max".
        // inDirectSoundEndMsKey, maxEqDbKey and criteriaResonanceAbsorberFwhm hold a single number.
        _settings.put(gradeNamesKey, "A++,A+,A,B,C,D");
        // Built after the grade names are stored, so the builder is handed the six default grade
        // names.
        _settings.put(gradeColorsKey, buildCoordinateList(_settings));
        _settings.put(frDeviationDbKey, "6,9,12,15,20");
        _settings.put(channelEqDbKey, "2,4,6,8,10");
        _settings.put(criteriaPorousAbsorberHz, "140,200,500,1200,2500,7000,20000");
        _settings.put(criteriaPorousAbsorberCm, "15,10,5,3,2,1,1");
        _settings.put(criteriaResonanceAbsorberFwhm, "4");
        // The table starts out naming the default configuration, which saveSettings uses as the
        // file name when no dialog is given.
        _settings.put(configKey, defaultConfigName);
        _settings.put(minMaxPreferredReverberationMsKey, "300...800");
        _settings.put(string0Key, string0Default);
        _settings.put(string1Key, string1Default);
        _settings.put(minMaxT60HzKey, "200...4000");
        _settings.put(minMaxT60MsKey, "40...120");
        _settings.put(t60StartEndDbKey, "-5...-30");
        _settings.put(edtStartEndDbKey, "-2...-15");
        _settings.put(directSoundStartEndMsKey,"5...80");
        _settings.put(inDirectSoundEndMsKey, "1500");
        _settings.put(irSmoothnessDbKey, "10...40");
        _settings.put(minMaxEqHzKey,"50...4000");
        _settings.put(maxEqDbKey, "20");
        _settings.put(minMaxRoomModeHzKey, "30...180"); /* Hz */
        _settings.put(minMaxRoomModeMsKey,"40...120"); /*  Ms */
        _settings.put(roomModeAvgDbKey, "15...40");
        _settings.put(roomModePeakDbKey, "3...10");
        _settings.put(bassSeatToSeatAvgDbKey, "2...8");
        _settings.put(bassRippleAvgDbKey, "5...20");
        _settings.put(minMaxFloorBounceHzKey, "80...220"); /* Hz */
        _settings.put(minMaxFloorBounceMsKey,"0...10");
        _settings.put(floorBounceDbKey, "15...40");
        _settings.put(minMaxChannelEqHzKey,"220...3000");
        _settings.put(channelEqMsKey,"0...50");
        _settings.put(channelEqDbKey,"10...20");
        _settings.put(irStdDevKey,"0...100");
        _settings.put(minMaxWallReflectionHzKey, "80...220");
        _settings.put(minMaxWallReflectionMs, "0...10");
        _settings.put(wallReflectionDbKey, "15...40");
        // Each plot helper adds its own default entries; true marks a defaults pass, where
        // saveSettings passes false.
        FrequencyResponseHelper.FrPlotFragment.putSettings(_settings, true);
        FrequencyResponseHelper.IrPlotFragment.putSettings(_settings, true);
        FrequencyResponseHelper.T60Fragment.storeDefaults(_settings,true);
        FrequencyResponseHelper.FftResponseFragment.putDefaults(_settings,true);
        FrequencyResponseHelper.ImpulseFftSettings.putSettings(_settings,true);
        FrequencyResponseHelper.HeatmapPlotFragment.putSettings(_settings, true);
    } //putDefaults

    /**
     * Returns the configuration names for selection: defaultConfigName first, then the .xml files
     * in configDir in ABCD order.
     */
    private static ArrayList<String> listConfigNames(final ResponseActivity _activity) {
        ArrayList<String> result = new ArrayList<>();
        // The default is always listed, even before its file exists.
        result.add(defaultConfigName);
        for (String f : Logger.listFiles(_activity, configDir, Logger.SortOrder.SORT_ABCD, 2)) {
            // The index file and the default's own file are skipped, so neither appears as a
            // separate configuration and the default is not listed twice.
            if (f.endsWith(".xml") && !f.equals(configIndexFile) && !f.equals(defaultConfigName + ".xml")) {
                // Cuts at the first ".xml", so "living.room.xml" becomes "living.room".
                result.add(f.substring(0, f.indexOf(".xml")));
            }
        }
        return result;
    }

    // HTML table with the grade names and the channel equality criteria
    private String gradeCriteriaTableHtml() {
        // The stored text is inserted into the HTML as it stands, so the comma list of grades
        // fills a single table cell.
        String gradesRow = "  <tr><td>Grades</td><td>" + (String) ApplicationHifiApps.sharedLogic.settings.get(gradeNamesKey) + "</td></tr>\n";
        String frDeviation = ApplicationHifiApps.sharedLogic.settings.get(frDeviationDbKey);
        String channelEqRow = "  <tr><td>Channel Equality (dB)</td><td>" + (String) ApplicationHifiApps.sharedLogic.settings.get(channelEqDbKey)
                + "</td></tr>\n";
        return "<table class=\"table\">\n<thead> <tr>  <th colspan=\"2\">Grades vs. criteria for best/worst grade (or as comma-list for all grades) </th></tr></thead>\n<tbody>\n"
                + gradesRow + channelEqRow + "</tbody>\n</table>\n";
    }

} // PlotSettings
