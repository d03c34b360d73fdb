/*
 * Builds the HTML results report. It reads a raw HTML template, removes switched-off blocks
 * according to the shared settings table, and replaces $...$ tokens with tables, position maps and
 * JavaScript plot data computed from the measurements. The constructor groups the activity's
 * measurements into DirectoryGroup configs by series directory. Each config then splits by speaker
 * coordinates and builds its analysis helpers: FrequencyReport, ReverbAnalyzer, RoomTable,
 * ResultBuilder and Summary. Static methods keep the rating criteria: defaults, loading and saving
 * XML config files, and filling or reading the config tab's views. All criteria live as text in
 * ApplicationHifiApps.sharedLogic.settings, a Hashtable shared by the report builders and the
 * config tab; initSettings creates and loads it when it is still null, and nested listeners open
 * the dialogs that edit it.
 */
package com.calvirio.hifiapps;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatTextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.FrequencyBands;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.analysis.RoomModeSeries.LevelResult;
import com.calvirio.hifiapps.analysis.RoomModeSeries.ModeSummary;
import com.calvirio.hifiapps.analysis.RoomModeSeries.PairMetric;
import com.calvirio.hifiapps.analysis.RoomModeSeries.ResultBase;
import com.calvirio.hifiapps.analysis.RoomModeSeries.ValidationResult;
import com.calvirio.hifiapps.billing.OwnershipCache;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.NameValue;
import com.calvirio.hifiapps.util.ValueColor;
import com.calvirio.hifiapps.util.WavWriter;
import com.calvirio.sp_setup.R;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import static java.lang.Math.PI;
import static java.lang.Math.atan;
import static java.lang.Math.sqrt;

/**
 * Builds the HTML evaluation report of the results screen (summary, titles, the reverberation
 * table and the evaluation tables) and keeps the rating criteria of its config tab.
 */
public class PlotSettings {
    /**
     * Tag passed to Logger together with the numeric code of each error logged here, so a log line
     * can be traced to this class.
     */
    private static final String logTag = PlotSettings.class.getSimpleName();
    /**
     * Marker text that buildRecommendation removes from the porous-absorber thickness list, both
     * with a leading comma and on its own, before splitting the list into integers.
     */
    public static String KEY_LABEL = "allplugins";
    /**
     * Written into the report right after each needs-addon notice; as an HTML comment it shows
     * nothing in the page by itself.
     */
    public static String KEY_TITLE = "<!--$BTN_JS_SHOP$-->";
 	/**
 	 * Filled by replaceTemplateTokens with the report title, where each <br/> between series names
 	 * becomes a space, e.g. "A<br/>B" becomes "A B".
 	 */
 	public String configName;

 	static String[] colorHexes = new String[] { "66ff00", "ff9900", "ffff00", "f22f00", "f44f00", "66ffaa", "aaff00", "ff99ff", "ffffaa", "ff3300" };
	/**
	 * Green, yellow and orange are the ends of the two gradient legs used for the overview bars
	 * and for the grade colors built by buildCoordinateList, with green at the good end of each
	 * bar.
	 */
	static String colorGreen = "#77FF77";// green
	static String colorYellow = "#FFFF00";
    static String colorOrange = "#FF2D00";// orange

    /**
     * Each named configuration is stored as <name>.xml in this directory; the index file beside it
     * holds the name of the current one under configKey.
     */
    public static String configDir = "config";
	public static String defaultConfigName = "default";
    public static String configIndexFile = "last_config.xml";
    public static String configKey = "currentConfig";

    /**
     * Root name passed to Logger.writeXml when saveSettings writes both the config file and the
     * index file.
     */
    public static String htmlConfigKey = "htmlconfiguration";
    public static String showTextBlocksImprovement = "textBlocks_improvement";
    public static String showTextBlocksCriteriaSuggestions = "textBlocks_criteria_suggestions";

    /**
     * The show keys hold checkedValue or an empty string; buildSectionsHtml adds a plot section
     * only when its key equals checkedValue, and template blocks may test them by name through
     * resolveSwitchable.
     */
    public static String showFrKey = "showFR";

    public static String showIrKey = "showIR";
    public static String showT60Key = "showT60";
	public static String showWfKey = "showWF";
    public static String showSpKey = "showSP";
	public static String showRoomKey = "showROOM";
    /**
     * Comma list of grade names; its item count decides how many colors buildCoordinateList stores
     * under gradeColorsKey, one per grade.
     */
    public static String gradeNamesKey = "gradeNames";

    public static String gradeColorsKey = "gradeColors";
	/**
	 * Stored as the text shown in the config tab; putDefaults seeds a comma list of five numbers.
	 */
	public static String frDeviationDbKey = "frDeviationDb";
	/**
	 * Parallel comma lists: buildRecommendation pairs the n-th frequency boundary with the n-th
	 * absorber thickness and stops at the end of the shorter list.
	 */
	public static String criteriaPorousAbsorberHz = "criteriaPorousAbsorberHz";
	public static String criteriaPorousAbsorberCm = "criteriaPorousAbsorberCm";
	/**
	 * Holds a single number in putDefaults, unlike the lists beside it.
	 */
	public static String criteriaResonanceAbsorberFwhm = "criteriaResonanceAbsorberFWHM";

    /**
     * Checkbox key like the show keys: checkedValue when ticked, empty text otherwise.
     */
    public static String showTextBlocksEvaluation = "textBlocks_evaluation";
    /**
     * Range in which the mean T60 earns grade 'B' in ReverbAnalyzer.grade; twice its upper end is
     * the limit for 'O'.
     */
    public static String minMaxPreferredReverberationMsKey = "minMaxPreferredReverberationMs";
	public static String minMaxT60HzKey = "fMinMaxT60Hz";
	public static String minMaxT60MsKey = "tMinMaxT60Ms";
	/**
	 * dB window below the peak used for every reverberation computation here; both ends are
	 * negative, e.g. "-5...-30", and are passed on as magnitudes combined with
	 * Measurement.Flags.FLAG_DB.
	 */
	public static String t60StartEndDbKey = "t60startEndDB";
	public static String edtStartEndDbKey = "edtStartEndDB";
    /**
     * Frequency and time window of the bass analysis: buildComponents passes both to
     * RoomModeSeries.classifyMode and ResponseAnalysis, and the room mode table prints the
     * frequency window as its ripple column heading.
     */
    public static String minMaxRoomModeHzKey = "fMinMaxRoomModeHz";
    public static String minMaxRoomModeMsKey = "tMinMaxRoomModeMs";
    public static String roomModeAvgDbKey = "roomModeAvgDB";
    /**
     * Grading range for the strongest room mode level, used per cell of the room mode table and
     * for the peak column of the summary rows.
     */
    public static String roomModePeakDbKey = "roomModePeakDB";
    /**
     * Grading range for the average seat-to-seat deviation, also tested for category '2' by the
     * status methods of FrequencyReport.
     */
    public static String bassSeatToSeatAvgDbKey = "bassSeatToSeatAvgDB";
    /**
     * Grading range for the average ripple of the bass frequency response.
     */
    public static String bassRippleAvgDbKey = "bassRippleAvgDB";

	// --------------------
	public static String minMaxFloorBounceHzKey = "fMinMaxFloorBounceHz", minMaxFloorBounceMsKey = "tMinMaxFloorBounceMs", floorBounceDbKey = "floorBounceDB";
	// --------------------
    public static String minMaxChannelEqHzKey = "fMinMaxChannelEqHz";
	/**
	 * In this code the channel-equality time window is only saved, loaded and shown in the config
	 * tab, while channelEqDbKey grades each compared pair in GradeTableBuilder.
	 */
	public static String channelEqMsKey = "tMinMaxChannelEqMs";
	public static String channelEqDbKey = "channelEqDB";
	// --------------------
	public static String irStdDevKey = "irStdDevDirectSound0best100worst";
	/**
	 * Read by the wall-reflection table and by DirectoryGroup.computeMatches, which takes its pair
	 * comparison bounds from this setting.
	 */
	public static String minMaxWallReflectionHzKey = "fMinMaxWallReflectionHz";
	public static String minMaxWallReflectionMs = "tMinMaxWallReflectionMs", wallReflectionDbKey = "wallReflectionDB";
	/**
	 * Selects which bands of FrequencyBands.frequencies enter the EQ plot data, the band list
	 * above the plots and the bar width in drawFR.
	 */
	public static String minMaxEqHzKey = "fMinMaxEQHz";
	/**
	 * Sets the vertical scale of drawFR: with 20, a difference of 20 dB moves a bar from the
	 * middle line to the edge of the plot.
	 */
	public static String maxEqDbKey = "maxEQdB";
	public static String irSmoothnessDbKey = "iRSmoothnessDB";

	/**
	 * The direct-sound window and the end of the indirect window feed RoomModeSeries.computeLev in
	 * buildComponents; inDirectSoundEndMsKey holds one number, not a range.
	 */
	public static String directSoundStartEndMsKey = "directSoundStartEndMs";
	public static String inDirectSoundEndMsKey = "inDirectSoundEndMs";

    /**
     * rateUniformity passes string0Key and string1Key to the ValueColor constructor as its two key
     * arguments; putDefaults seeds them with the texts "0" and "1".
     */
    public static String string0Key = "string0";
	public static String string0Default = "0";

	public static String string1Key = "string1";
	public static String string1Default = "1";

    /**
     * Value stored for a ticked checkbox; any other text reads as unticked, and only
     * resolveSwitchable treats a missing key as ticked.
     */
    public static String checkedValue = "checked";

    public static String avgRippleLabel = "Avg. ripple ", fluctuationLabel = "Fluctuation of max. values";


	/**
	 * One DirectoryGroup per series directory, keyed by the directory text; the LinkedHashMap
	 * keeps first-seen order, which sets both the numbering "1", "2", … and the order of every
	 * report section.
	 */
	LinkedHashMap<String, DirectoryGroup> configs = new LinkedHashMap<>();
	ResponseActivity activity;
    SetupPreferenceActivity.BuildConfiguration settings;
	/**
	 * Placement analysis used for the bass placement, absorber and overview suggestion tokens.
	 */
	PlacementAdvisor analysis;
	/**
	 * The activity's measurement list; getUncalibratedNoteForAll checks every one of them.
	 */
	Vector<Measurement> measurements;

    /**
     * Groups the activity's measurements by series directory into configs. Each series gets its
     * own DirectoryGroup, numbered "1", "2", … in the order its first measurement appears.
     */
    PlotSettings(ResponseActivity activity) {
        this.activity = activity;
        settings = SetupPreferenceActivity.getBuildConfig(activity);
        analysis = new PlacementAdvisor();
        measurements = this.activity.getMeasurements();

        // With a null view initSettings loads the current config file only while the shared
        // settings table is still null; on later constructions it leaves the table as it is.
        PlotSettings.initSettings(null, this.activity, "new");

        // nConfig counts the groups created so far and becomes each new group's prefix.
        int nConfig = 1;
        for( Measurement m : measurements) {
            // Each measurement is reloaded from storage before grouping, so the analysis below
            // works on the stored data.
            m.load(this.activity, "ResponseActivityHtml", Measurement.ReloadMode.RELOAD_FROM_HD);
            // directory(true) gives the grouping key; measurements sharing it end up in the same
            // DirectoryGroup.
            String seriesDir = m.directory(true);
            DirectoryGroup s = configs.get(seriesDir);
            if (s == null) {
                // A series whose RoomModeSeries cannot be found is skipped with a logged error;
                // nConfig is not advanced, so the next series takes the unused number.
                RoomModeSeries ms2 = RoomModeSeries.findOrLoad(seriesDir, this.activity);
                if (ms2 != null) {
                    // The group is created together with its first measurement, so its items list
                    // is never empty.
                    s = new DirectoryGroup(new Vector<>(), seriesDir, "" + nConfig, ms2, activity);
                    nConfig++;
                    s.items.add(m);
                    configs.put(seriesDir, s);
                } else {
                    Logger.logError(this.activity, logTag, "15558 ms2==null seriesDir=" +seriesDir + " m=" + m.getTitle(false), null);
                }
            } else {
                s.items.add(m);
            }
        }
        // groupByDirectory runs only after grouping has finished, so each DirectoryGroup sees its complete
        // measurement list.
        for( String id: configs.keySet()) {
            configs.get(id).groupByDirectory(this);
        }
    }

    /**
     * Builds the $MEASUREMENTS_LEGEND$ block: a layout diagram per config, a caption box, then one
     * table with a section per config listing distances and positions row by row, followed by the
     * recording details.
     */
    private String buildSummaryHtml() {
        StringBuilder sb = new StringBuilder();
        for (String key : configs.keySet()) {
            sb.append(buildSpeakerLayout(configs.get(key)));
        }
        sb.append(("<div class=\"squarebox\" style=\"  background-color: #fff; \">\n"
                + "<div style=\"position:absolute;\" >" +
                AppUtils.pickStringByLanguage("Microphone and Speaker Positions. White circle: Recommended listening area (can be extended) - see ITU-R BS1116-1.",
                        "Mikrofon- und Lautsprecherpositionen. Wei&szlig;er Kreis: Empfohlener H&ouml;rbereich (erweiterbar) - siehe ITU-R BS1116-1." ) +
                "</div>\n</div>\n"));
        sb.append("<table class=\"table\">");
        // The column header row is written once for the whole table and is described from the
        // first config's first measurement.
        boolean printedHeader = false;
        for (String key: configs.keySet()) {
            DirectoryGroup s =  configs.get(key);
            // top row with configuration
            sb.append("<thead> <tr>           <th colspan=\"4\">" + s.displayName() + " | " + s.earliestDate() + "</th>           </tr>  </thead>\n ");
            sb.append("<tbody>");
            // Safe to index 0: a DirectoryGroup is only created together with its first measurement.
            Measurement m = configs.get(key).items.get(0);
            if (!printedHeader) {
                sb.append("  <tr> <td>"+AppUtils.pickStringByLanguage("Distances", "Abst&auml;nde")+" [cm] </td> <td>" +
                        m.room.describe(activity, Room.MODE_MIC_NAMES)+
                        "</td> <td>" +
                        m.room.describe(activity, Room.MODE_SPEAKER_PAIRS) +
                        "</td>" +
                        " <td>" +
                        m.room.describe(activity, Room.MODE_POSITIONS) +
                        "<br/>"+
                        AppUtils.pickStringByLanguage("if changed", "(leer=wie vor)")+"</td> </tr>  "
                );
                printedHeader = true;
            }

            // Per-config trackers: coordinates equal to the previous printed row are blanked, and
            // runs of same-position measurements are collected into spanString.
            String lastMicPosition = "";
            String lastSpeakerPosition = "";
            String lastColor = "#000000";
            String spanString = "";
            for (int mindex =0; mindex < configs.get(key).items.size(); mindex++ ) {
                Measurement m0 = configs.get(key).items.get(mindex);

                // A measurement at the same position as the next one gets no row of its own; its
                // color swatch and label are carried into the next row. For labels A, B, C at one
                // position the only row is C's, showing swatches for A, B and C.
                if (mindex < configs.get(key).items.size() - 1 && configs.get(key).items.get(mindex + 1).room.isSamePosition(activity, m0.room, true, true) ) {
                    // same position as the next measurement: listed together in the next row
                    spanString += "<span style=\"background-color:"+m0.color+";\">&nbsp;</span>&nbsp;"+m0.getLabel()+"&nbsp;";
                    // Remembers the color of the last merged measurement; the row's legend sphere
                    // uses it for text and border, and it is black when nothing was merged.
                    lastColor = m0.color;
                } else {
                    sb.append("");
                    sb.append("<tr><td>");
                    // Labels of three or more characters lose their first two for the sphere text,
                    // e.g. "L_3" shows as "3"; shorter labels are shown whole.
                    String labelText = m0.getLabel().length() >= 3 ? m0.getLabel().substring(2) : m0.getLabel();
                    sb.append("<div class=\"sphere_for_legend\" style=\"background-color:" + m0.color + ";  color:"
                            + lastColor + "; border-color:"
                            + lastColor + "; \">" + labelText + "</div>&nbsp;&nbsp;");
                    sb.append(spanString + "<span style=\"background-color:" + m0.color + ";\">&nbsp;</span>&nbsp;" + m0.getLabel()
                                    + "");
                    // Reset after each printed row so a run never carries into the next position.
                    spanString = "";
                    lastColor = "#000000";
                    // Distances per microphone and per speaker pair, plus the mic and speaker
                    // coordinates that fill the last column.
                    String d = m0.room.describe(activity, Room.MODE_MIC_DISTANCES);
                    String dPair = m0.room.describe(activity, Room.MODE_PAIR_DISTANCES);
                    String micPosition = m0.room.describe(activity, Room.MODE_MIC_COORDS);
                    String speakerPosition = m0.room.describe(activity, Room.MODE_SPEAKER_COORDS);
                    // A coordinate text equal to the one of the previous printed row is left
                    // blank, so the column shows only changes.
                    if (!lastMicPosition.equals(micPosition)) {
                        lastMicPosition = micPosition;
                    } else {
                        micPosition = "";
                    }
                    if (!lastSpeakerPosition.equals(speakerPosition)) {
                        lastSpeakerPosition = speakerPosition;
                    } else {
                        speakerPosition = "";
                    }
                    // The last column joins mic and speaker coordinates, either of which may be
                    // blank after the checks above.
                    sb.append("</td> <td>" + d + " </td> <td>" + dPair + "</td>"
                            +
                            "<td>" + micPosition + speakerPosition + "</td></tr>\n"
                    );
                }
            }

            // Recording details come from the first measurement of the config only, so differing
            // devices or sweeps inside a config are not shown.
            sb.append(" <tr> <td>"+AppUtils.pickStringByLanguage("Specification", "Messvorschrift")+"</td> <td colspan=\"3\">" + m.room.name + " </td> </tr>\n");
            Room room = m.room;
            String microphone = room.microphoneName;
            // A missing microphone name prints as "unknown".
            if (microphone == null) {
                microphone = "unknown";
            }
            String calibratedText;
            // A measurement counts as calibrated when its room names a non-empty calibration file.
            if (room.calibrationFile != null && room.calibrationFile.length() > 0) {
                calibratedText = " (calibrated)";
            } else {
                calibratedText = "";
            }
            sb.append(" <tr> <td>"+AppUtils.pickStringByLanguage("Device", "Ger&auml;t")+"</td> <td colspan=\"3\">" + m.device + " </td> </tr>\n");
            sb.append(" <tr> <td>"+AppUtils.pickStringByLanguage("Microphone", "Mikrofon")+"</td> <td colspan=\"3\">" + microphone + calibratedText + " </td> </tr>\n");
            sb.append(" <tr> <td>"+AppUtils.pickStringByLanguage("Samplerate", "Samplerate")+"</td> <td colspan=\"3\">" + m.sampleRate + " </td> </tr>\n");
            // Locale.ENGLISH keeps a decimal point regardless of device locale; a 20 Hz to 20000
            // Hz sweep of 10 s prints "20 - 20000 Hz, 10 s".
            sb.append(" <tr> <td>Logsweep</td> <td colspan=\"3\">" + String.format(Locale.ENGLISH, "%.0f - %.0f Hz, %.0f s", m.sweepStartHz, m.sweepEndHz, m.sweepDurationS) + " </td> </tr>\n");
            sb.append("</tbody>\n");
        }
        sb.append("</table>\n");
        return sb.toString();
    }

    /**
     * Gives the series names, one per line, for $MEASUREMENTS_TITLE$; any other placeholder gives
     * an empty text, and no configs gives the please-select message.
     */
    private String buildTitleHtml(String placeholder) {
        StringBuilder titleBuilder = new StringBuilder();
        if (configs.keySet().size() == 0) {
            titleBuilder.append(activity.getString(com.calvirio.sp_setup.R.string.please_select_at_least_1_m));
        } else {
            Iterator<String> i = configs.keySet().iterator();
            while (i.hasNext())
            {
                String seriesName = i.next();
                if ("$MEASUREMENTS_TITLE$".equals(placeholder)) {
                    // replace removes "LIST_" wherever it occurs in the key.
                    titleBuilder.append(seriesName.replace("LIST_", ""));
                    titleBuilder.append(i.hasNext() ? "<br/>" : "");
                }
            }
        }
        return titleBuilder.toString();
    }

	/** @return a HTML table */
	private String buildReverberationTable(String placeholder) {
        // start of each column's range
        int[] ranges = new int[] {
                Measurement.Flags.RANGE_EDT,
                Measurement.Flags.RANGE_T10,
                Measurement.Flags.RANGE_T20,
                Measurement.Flags.RANGE_T30,
                Measurement.Flags.RANGE_T60,
                Measurement.Flags.FLAG_MS | (5),
                Measurement.Flags.FLAG_MS | (10),
                Measurement.Flags.FLAG_MS | (10),
                Measurement.Flags.FLAG_MS | (10)
        };
        // end of each column's range
        int[] ranges2 = new int[] {
                Measurement.Flags.RANGE_EDT,
                Measurement.Flags.RANGE_T10,
                Measurement.Flags.RANGE_T20,
                Measurement.Flags.RANGE_T30,
                Measurement.Flags.RANGE_T60,
                Measurement.Flags.FLAG_MS | (25),
                Measurement.Flags.FLAG_MS | (50),
                Measurement.Flags.FLAG_MS | (100),
                Measurement.Flags.FLAG_MS | (200)
        };
        // Nine columns: the five preset reverberation ranges, whose start and end entries are
        // equal, then four millisecond windows from 5-25 ms up to 10-200 ms, taken pairwise from
        // the two arrays above.
        StringBuilder sb = new StringBuilder();
        sb.append("<div style=\"overflow-x:auto;\">\n<table class=\"table\">");
        sb.append("<tbody>\n");

        sb.append("<tr><td>&nbsp;</td>");// separator + ranges
        for (int i=0; i < ranges.length; i++) {
            // Even columns are shaded; a heading gets a "start-end" form only when the two range
            // entries differ, so presets show one name such as "T20" and windows show e.g. "10
            // ms-50 ms".
            sb.append("<td" + (i % 2 == 0 ? " bgcolor=\"#ddd\"":"") +">" + describeFlags(ranges[i]) + ((ranges[i] != ranges2[i]) ? ("-" + describeFlags(ranges2[i])) : "") + "</td>");
        }
        sb.append("</tr>\n");
        try {
            Iterator<String> keys = configs.keySet().iterator();
            // The T60 dB window is read once for the whole table; missing or unreadable text falls
            // back to -5 and -30.
            int startDb = AppUtils.parseRangeStart(
                    ApplicationHifiApps.sharedLogic.settings
                            .get(t60StartEndDbKey),
                    -5);
            int endDb = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings
                    .get(t60StartEndDbKey), -30);
            while( keys.hasNext()) {
                String key = keys.next();
                // A leading "LIST_" is dropped from the full-width group heading row.
                String keyText = key.startsWith("LIST_") ? key.substring(5) : key;
                sb.append("<tr> <td colspan=\"" + (ranges.length + 1) + "\""
                    + ">"
                    + keyText + "</td></tr>\n");

                Vector<Measurement> seriesMeasurements = configs.get(key).items;
                for (Measurement m : seriesMeasurements) {

                    sb.append("<tr><td>" + m.getLabel() + " </td>");

                    // The reverberation analysis runs once per measurement, and the same Flags
                    // object is then queried for every column.
                    Measurement.Flags flags = m.computeReverberation(activity,
                                    Measurement.Flags.FLAG_DB | Math.abs(startDb), Measurement.Flags.FLAG_DB | Math.abs(endDb));

                    for (int rcnt=0; rcnt < ranges.length; rcnt++) {
                        // evaluateRange is called with the column's start and end right before
                        // flags.value is printed, so each cell shows the value for its own range.
                        Measurement.evaluateRange(activity, flags, m.sampleRate, ranges[rcnt], ranges2[rcnt], "getReverberationsValuesTable_1");
                        sb.append("<td"
                                + (rcnt % 2 == 0 ? " bgcolor=\"#ddd\"" : "")
                                + ">"
                                + String.format(Locale.ENGLISH, "%.0f ", flags.value) + "</td>");
                    }

                    sb.append("</tr>\n");
                }
            }
        } catch (Exception ex) {
            // An exception ends the body early; rows already appended stay, and the footer is
            // still added.
            Logger.logError(activity, logTag, "46481 ", ex);
        }

        // colspan 10 covers the label column plus the nine range columns.
        sb.append("<tr><td colspan=\"10\">"+AppUtils.pickStringByLanguage("Values in ms", "Werte in ms")+"</td></tr>\n");

        sb.append("</tbody>\n");
        sb.append("</table>\n</div>\n");

        return sb.toString();
    }

    /**
     * Renders one evaluation section for the given placeholder, looping over all configs; most
     * placeholders delegate to the group's FrequencyReport, Summary or ResultBuilder, while
     * wall-reflection and floor-bounce tables are built here.
     */
    private String buildEvaluationHtml(String placeholder) {
        if (configs.size() == 0) {
            // For the JavaScript placeholder an empty result keeps the script block free of plain
            // text when nothing was selected.
            if (placeholder.equals("$EVAL_JAVASCRIPT_BASS_DETAILS$")) {
                return "";
            } else {
                return activity.getString(
                                com.calvirio.sp_setup.R.string.please_select_at_least_1_m)
                                + "<br/>";
            }
        }
        // A StringBuffer because appendDrawFrScript takes and returns one.
        StringBuffer sb = new StringBuffer();
        int index = 0;
        Iterator<String> iter = configs.keySet().iterator();
        while (iter.hasNext()) {
            try {
                String k = iter.next();
                DirectoryGroup specification = configs.get(k);
                AppUtils.assertTrue(specification != null, "45675 ");

                String keyText;
                // With a single config no caption is passed, so the sub-builders skip their
                // heading rows.
                if (configs.size() == 1) {
                    keyText = null;
                } else {
                    keyText = "<b>" + specification.displayName() + "</b> ";
                }
                if (placeholder.equals("$EVAL_JAVASCRIPT_BASS_DETAILS$")) {
                    // index * 1000 is this config's id base: config 0 uses ids 0, 1, …, config 1
                    // uses 1000, 1001, …, which keeps element ids and dB variables apart while a
                    // config has fewer than 1000 frequency groups.
                    sb.append(specification.pageBlock
                            .buildPeakTables(specification, index * 1000));
                } else if (placeholder.equals("$EVAL_BASS_DETAILS$")) {
                    // Bass details: summary rows per subgroup followed by the room mode table.
                    sb.append(specification.pageBlock.buildRangeSection(keyText,
                                    index * 1000));
                } else if (placeholder.equals("$SUGGESTIONS_EQUALIZER$")) {
                    // Equalizer suggestions: intro, band list and the plot rows whose data the
                    // JavaScript placeholder supplies with the same id base.
                    sb.append(specification.pageBlock.buildReport(specification, keyText, index * 1000));
                } else if (placeholder.equals("$EVAL_PRECISION_DETAILS$")) {
                    // Precision details: channel equality, floor bounce and reflection tables.
                    sb.append(specification.summary.buildHtml(keyText));
                } else if (placeholder.equals("$EVAL_LEV_DETAILS$")) {
                    // LEV details: the decay table built through ResultBuilder and its
                    // ReverbAnalyzer.
                    sb.append(specification.calculation.appendDescription(specification, keyText));
                } else {
                    // Remaining placeholders share one table shape; only the wall-reflection and
                    // floor-bounce placeholders add rows to it.
                    sb.append("<table class=\"table\">");

                    sb.append(buildHeaderHtml("Measurement", "f &uarr; [Hz]", "f &darr; [Hz]",
                                    "&Delta;dB", "Grade", "User"));

                    for (Iterator<Measurement> i = specification.items.iterator(); i
                            .hasNext();) {
                        Measurement m = i.next();

                        if (placeholder.equals("$EVAL_WALL_REFLECTIONS$")) {
                            // Wall reflections are searched only inside the configured band,
                            // 80-220 Hz unless set otherwise.
                            int minHz = AppUtils.parseRangeStart(
                                    ApplicationHifiApps.sharedLogic.settings
                                            .get(minMaxWallReflectionHzKey),
                                    80);
                            int maxHz = AppUtils.parseRangeEnd(
                                    ApplicationHifiApps.sharedLogic.settings
                                            .get(minMaxWallReflectionHzKey),
                                    220);
                            for (ResultBase results : m.findWallReflections(activity, minHz, maxHz)) {
                                ValueColor dbDecay = new ValueColor(activity, results.level, null, null,
                                        wallReflectionDbKey);

                                // buildRowHtml colors only the last cell, so the grade text
                                // carries the rating color; the frequency columns show f and 1.5
                                // f, e.g. 120 Hz and 180 Hz.
                                sb.append(buildRowHtml(
                                        dbDecay.colorHex, null,
                                        m.getLabel(),
                                        String.format(Locale.ENGLISH, "%.0f", results.frequency),
                                        String.format(Locale.ENGLISH, "%.0f", results.frequency * 3 / 2),
                                        String.format(Locale.ENGLISH, "%.0f", results.level),
                                        dbDecay.cssClass));
                            }
                        } else if (placeholder.equals("$EVAL_FLOOR_BOUNCES$")) {
                            // One floor bounce is found per measurement, and it gets a row only
                            // when its frequency lies inside the configured band; with 80-220 Hz a
                            // bounce at 250 Hz is left out.
                            ResultBase r = m.findFloorBounce(activity);
                            int minHz = AppUtils.parseRangeStart(
                                    ApplicationHifiApps.sharedLogic.settings
                                            .get(minMaxFloorBounceHzKey),
                                    80);
                            double maxHz = AppUtils.parseRangeEnd(
                                    ApplicationHifiApps.sharedLogic.settings
                                            .get(minMaxFloorBounceHzKey),
                                    220);
                            if ((maxHz >= r.frequency)
                                    && (minHz <= r.frequency)) {
                                ValueColor score = new ValueColor(activity, r.level, null, null,
                                        floorBounceDbKey);

                                sb.append(buildRowHtml(score.colorHex, null,
                                        m.getLabel(),
                                        String.format(Locale.ENGLISH, "%.0f", r.frequency),
                                        String.format(Locale.ENGLISH, "%.0f", r.frequency * 3 / 2),
                                        String.format(Locale.ENGLISH, "%.0f", r.level),
                                        score.cssClass));
                            }
                        }
                    }
                    sb.append("</table>\n");
                }
                // index advances only after a config rendered without an exception, so the id base
                // counts the configs rendered so far.
                index++;
            } catch (Exception ex) {
                // Caught per config: one failing config is logged and the loop goes on with the
                // next.
                Logger.logError(activity, logTag, "43967 _key=\""+placeholder+"\"", ex);
            }
        }
        // The collected per-config data statements are wrapped into a single drawFR function after
        // the loop, so all configs share one function.
        if (placeholder.equals("$EVAL_JAVASCRIPT_BASS_DETAILS$")) {
            sb = appendDrawFrScript(activity, sb);
        }
        return sb.toString();
    }

    /**
     * Copies every field of the config tab into the shared settings, lets each plot fragment class
     * add its entries, then writes the whole table to <config>.xml and records that name in the
     * index file. A null view skips the copy but still writes.
     */
    public static void saveSettings(final ResponseActivity _activity, final View _dlg, String _caller) {
        // Progress markers collected here end up in the error log and show how far saving got
        // before an exception.
        final StringBuffer buf = new StringBuffer();
        try {
            final Hashtable<String, String> hashSettings =   ApplicationHifiApps.sharedLogic.settings;
            if(_dlg != null) {
                Spinner spinnerConf = ((Spinner)_dlg.findViewById(R.id.spinnerRACONF_conf));
                buf.append("spinnerRACONF_conf=" + spinnerConf +" ");
                // The selected spinner entry becomes the config name, and so the file the settings
                // are written to below.
                String curConfig = spinnerConf.getSelectedItem().toString();
                hashSettings.put(configKey, curConfig);
                // Each checkbox is stored as checkedValue or an empty string, the two states the
                // readers expect.
                hashSettings.put(showTextBlocksImprovement, ((CheckBox) _dlg.findViewById(R.id.checkboxRACONF_textBlocks_improvement)).isChecked()?checkedValue:"");
                hashSettings.put(showTextBlocksEvaluation, ((CheckBox) _dlg.findViewById(R.id.checkboxRACONF_textBlocks_evaluation)).isChecked()?checkedValue:"");
                hashSettings.put(showFrKey, ((CheckBox) _dlg.findViewById(R.id.checkboxRACONF_showFR)).isChecked()?checkedValue:"");
                hashSettings.put(showIrKey, ((CheckBox) _dlg.findViewById(R.id.checkboxRACONF_showIR)).isChecked()?checkedValue:"");
                hashSettings.put(showT60Key, ((CheckBox) _dlg.findViewById(R.id.checkboxRACONF_showT60)).isChecked()?checkedValue:"");
                hashSettings.put(showWfKey, ((CheckBox) _dlg.findViewById(R.id.checkboxRACONF_showWF)).isChecked()?checkedValue:"");
                hashSettings.put(showSpKey, ((CheckBox) _dlg.findViewById(R.id.checkboxRACONF_showSP)).isChecked()?checkedValue:"");
                hashSettings.put(showRoomKey, ((CheckBox) _dlg.findViewById(R.id.checkboxRACONF_showROOM)).isChecked()?checkedValue:"");
                hashSettings.put(gradeNamesKey, ((EditText) _dlg.findViewById(R.id.editTextRACONF_gradeNames)).getText().toString());
                // Grade colors are rebuilt right after the grade names, so their count follows the
                // names just typed.
                hashSettings.put(gradeColorsKey, buildCoordinateList(hashSettings));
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
            // The same six fragment calls as in putDefaults, here with false as the last argument.
            FrequencyResponseHelper.FrPlotFragment.putSettings(hashSettings,false);
            FrequencyResponseHelper.IrPlotFragment.putSettings(hashSettings, false);
            FrequencyResponseHelper.T60Fragment.storeDefaults(hashSettings, false);
            FrequencyResponseHelper.FftResponseFragment.putDefaults(hashSettings, false);
            FrequencyResponseHelper.ImpulseFftSettings.putSettings(hashSettings, false);
            FrequencyResponseHelper.HeatmapPlotFragment.putSettings(hashSettings, false);
            buf.append(" put*PlotSettings ok");
            buf.append(" 4");

            Vector<NameValue> entries = new Vector<>();
            // Every key in the table is written, including the entries the fragments added.
            for (String k : hashSettings.keySet()) {
                String v = hashSettings.get(k);
                NameValue nv = new NameValue(k, v, 0);
                entries.add(nv);
            }

            buf.append(" wr");
            // The file name is taken from the settings rather than the view, so with a null view
            // the config already current is rewritten.
            String fName = hashSettings.get(configKey) + ".xml";
            Logger.writeXml(_activity,configDir,fName,htmlConfigKey,entries);

            //index file records the name of the current configuration
            entries.clear();
            entries.add(new NameValue(PlotSettings.configKey, hashSettings.get(configKey)));
            Logger.writeXml(_activity,configDir,configIndexFile,htmlConfigKey,entries);
        } catch (Exception ex) {
            // Failures are only logged, with the caller and the progress markers; nothing is
            // thrown to the caller.
            Logger.logError(_activity, logTag , "46468 _caller=" +_caller+" "+ buf, ex);
        }
    } // end saveSettings
    /**
     * Turns a range code into a heading: a preset bit gives its name ("best fit" for the T60
     * preset), otherwise the number with the dB or ms flag masked off, e.g. FLAG_MS | 25 gives "25
     * ms". Codes matching none of these give an error text.
     */
    public static String describeFlags(int _flags) {
        if ((Measurement.Flags.RANGE_PRESET_MASK & _flags) > 0) {
            return (_flags == Measurement.Flags.RANGE_EDT) ? "EDT" : (_flags == Measurement.Flags.RANGE_T10) ? "T10" : (_flags == Measurement.Flags.RANGE_T20) ? "T20" : (_flags == Measurement.Flags.RANGE_T30) ? "T30" : (_flags == Measurement.Flags.RANGE_T60) ? "best fit" : "err 94375";
        }
        if ((Measurement.Flags.FLAG_DB & _flags) != 0) {
            return (_flags & ~Measurement.Flags.FLAG_DB) + " dB";
        }
        if ((Measurement.Flags.FLAG_MS & _flags) != 0) {
            return (_flags & ~Measurement.Flags.FLAG_MS) + " ms";
        }
        return "err 89435";
    }
    /**
     * Resets the shared settings to the defaults and then overlays the file's entries; an entry
     * whose key has no default is ignored, so unknown keys in a file never enter the table.
     */
    private static void loadConfigFile(final ResponseActivity _activity, final String _filename) {
        Vector<NameValue> configurationEntros = new Vector<>();
        putDefaults(ApplicationHifiApps.sharedLogic.settings);  //default settings
        // Reading is skipped only for the default file while it does not exist yet; any other name
        // is read.
        if(!(defaultConfigName + ".xml").equals(_filename) || WavWriter.getFile(_activity, configDir, _filename).exists()) { //keep the defaults if the default configuration file does not exist yet
            Logger.readXml(_activity, configDir, _filename, configurationEntros, false);
            for (NameValue nv : configurationEntros) {
                String value = ApplicationHifiApps.sharedLogic.settings.get(nv.key);
                // Only keys already present after putDefaults are overwritten.
                if(value != null) {
                    ApplicationHifiApps.sharedLogic.settings.put(nv.key, nv.value);
                }
            }
        }
    } // end loadConfigFile

    /**
     * Two roles: with a view and an existing settings table it saves the view's values; with no
     * table yet it creates one and loads the current config. synchronized keeps two callers from
     * creating the table at once.
     */
    private static synchronized void initSettings(final View _dlg, final ResponseActivity _activity, final String _caller) {
        Hashtable<String, String> settings = ApplicationHifiApps.sharedLogic.settings;
        if (settings != null && _dlg != null) { //already initialised: store the dialog's values
            try {
                // Saving runs only when this field has text; with an empty field the view's values
                // are not stored.
                if (((TextView) _dlg.findViewById(R.id.textViewRACONF_BassRippleAvgDB)).getText().length() > 0) {
                    saveSettings(_activity, _dlg, _caller);
                }
            } catch (Exception exIgnore) {
            }
            return;
        }

        // On first use an empty table is created before loading, so loadConfigFile can fill it.
        if (settings == null) {
            ApplicationHifiApps.sharedLogic.settings = new Hashtable<>();
            String curConfigFile = defaultConfigName + ".xml";
            try {
                Vector<NameValue> entries = new Vector<>();
                // The index file must hold exactly one entry to be used; otherwise the default
                // file name stays.
                Logger.readXml(_activity, configDir, configIndexFile, entries, false);
                if(entries.size() == 1) {
                    curConfigFile = entries.get(0).value;
                    if(curConfigFile == null || curConfigFile.length() == 0) { //no filename specified in  index
                        curConfigFile = defaultConfigName + ".xml";
                    } else {
                        // Names are accepted with or without the .xml suffix, since the index may
                        // be written with either form.
                        if(!curConfigFile.endsWith(".xml")) {
                            curConfigFile= curConfigFile + ".xml";
                        }
                    }
                }
            } catch (Exception ignore) {
            }
            loadConfigFile(_activity, curConfigFile);
        }
    }// initSettings

    /**
     * Fills every criterion with its built-in value, including the entries the plot fragment
     * classes seed; loadConfigFile relies on this to know which keys a file may set.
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
        // Must follow the grade names line, because the colors are computed from the names already
        // in the table: six names give six colors.
        _settings.put(gradeColorsKey, buildCoordinateList(_settings));
        _settings.put(frDeviationDbKey, "6,9,12,15,20");
        _settings.put(channelEqDbKey, "2,4,6,8,10");
        _settings.put(criteriaPorousAbsorberHz, "140,200,500,1200,2500,7000,20000");
        _settings.put(criteriaPorousAbsorberCm, "15,10,5,3,2,1,1");
        _settings.put(criteriaResonanceAbsorberFwhm, "4");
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
        // Fragment classes add their own defaults with true as the last argument; saveSettings
        // repeats these calls with false.
        FrequencyResponseHelper.FrPlotFragment.putSettings(_settings, true);
        FrequencyResponseHelper.IrPlotFragment.putSettings(_settings, true);
        FrequencyResponseHelper.T60Fragment.storeDefaults(_settings,true);
        FrequencyResponseHelper.FftResponseFragment.putDefaults(_settings,true);
        FrequencyResponseHelper.ImpulseFftSettings.putSettings(_settings,true);
        FrequencyResponseHelper.HeatmapPlotFragment.putSettings(_settings, true);
    } //putDefaults

    /**
     * Lists config names for the spinner: the default name first, then every other .xml file of
     * the config directory in alphabetical order, leaving out the index file and the default's own
     * file.
     */
    private static ArrayList<String> listConfigNames(final ResponseActivity _activity) {
        ArrayList<String> result = new ArrayList<>();
        result.add(defaultConfigName);
        for (String f : Logger.listFiles(_activity, configDir, Logger.SortOrder.SORT_ABCD, 2)) {
            if (f.endsWith(".xml") && !f.equals(configIndexFile) && !f.equals(defaultConfigName + ".xml")) {
                // The name is cut at the first ".xml", so "living.xml" gives "living".
                result.add(f.substring(0, f.indexOf(".xml")));
            }
        }
        return result;
    }

    // HTML table with the grade names and the channel equality criteria
    private String buildGradesTable() {
        // Rows show the stored text as entered, whether comma list or single value.
        String gradesRow = "  <tr><td>Grades</td><td>" + ApplicationHifiApps.sharedLogic.settings.get(gradeNamesKey) + "</td></tr>\n";
        String frDeviation = ApplicationHifiApps.sharedLogic.settings.get(frDeviationDbKey);
        String channelEqRow = "  <tr><td>Channel Equality (dB)</td><td>" + ApplicationHifiApps.sharedLogic.settings.get(channelEqDbKey)
                + "</td></tr>\n";
        return "<table class=\"table\">\n<thead> <tr>  <th colspan=\"2\">Grades vs. criteria for best/worst grade (or as comma-list for all grades) </th></tr></thead>\n<tbody>\n"
                + gradesRow + channelEqRow + "</tbody>\n</table>\n";
    }

    /**
     * Draws one group as a square map: speakers, merged microphone positions with three colored
     * pieces for the group's ratings, and the listening circles between L and R. Coordinates are
     * scaled into the square by scoreFromRange.
     */
    private StringBuilder buildConfigHtml(DirectoryGroup config) {
        StringBuilder result = new StringBuilder();
        try {
            // Bounds start at 0 for the maxima and 999999 for the minima and widen over all
            // measurements' rooms.
            double xMax = 0;
            double yMax = 0;
            double xMin = 999999;
            double yMin = 999999;
            for (Measurement measurement : config.items) {
                measurement.room.computeBounds(activity);
                xMax = Math.max(xMax, measurement.room.maxX);
                yMax = Math.max(yMax, measurement.room.maxY);
                xMin = Math.min(xMin, measurement.room.minX);
                yMin = Math.min(yMin, measurement.room.minY);
            }
            // The larger extent is used for both axes so the map keeps its proportions; a 400 by
            // 300 room scales both axes by 400.
            double maxScale = Math.max(xMax - xMin, yMax - yMin);
            LinkedHashMap<String,String> positionMappings = new LinkedHashMap<>();
            // indices of measurements already merged into an earlier position, each as "|i|"
            String mappedMeasurements = "";
            // sl and sr keep the first speakers with channel 'L' and 'R' seen across the group's
            // measurements.
            Room.SpeakerConfig sl = null;
            Room.SpeakerConfig sr = null;
            // A measurement already merged into an earlier one at the same mic position is
            // skipped; its index is stored as "|i|", and the bars keep 1 from matching inside 11.
            for (int i1 = 0; i1 < config.items.size(); i1++) {
                if (mappedMeasurements.indexOf("|" + i1 + "|") < 0) {
                    Measurement m1 = config.items.get(i1);
                    Room.Position position1 = m1.room.currentMicrophone(activity);
                    Vector<Measurement> mic = new Vector<Measurement>();
                    mic.add(m1);
                    for (int i2 = i1 + 1; i2 < config.items.size(); i2++) {
                        Measurement m2 = config.items.get(i2);
                        Room.Position position2 = m2.room.currentMicrophone(activity);
                        // Unlike buildSpeakerLayout, matching positions are merged even when they
                        // are not adjacent in the list.
                        if (position2.samePositionAs(position1)) {
                            mic.add(m2);
                            mappedMeasurements += "|" + i2 + "|";
                        }
                    }
                    // top uses the inverted scale so larger y values sit higher in the square.
                    String style = "left: " + scoreFromRange(position1.posX, xMin, maxScale, false) + "%; " +
                            "top: " + scoreFromRange(position1.posY, yMin, maxScale, true) + "%; ";
                    // placeholder, replaced by the measurement names of this position
                    String micContent = "S123";
                    String key = "<div class=\"sphere wh30a\" style=\"" + style + "\">" + micContent + "</div>\n";

                    // The three piece colors come from the group's own ratings, so every position
                    // of the group shows the same colors.
                    String pieceContent = "  <div class=\"piece1 piece\" style=\"" + style + "\"> \n" +
                            "      <div class=\"piece-inner\" style=\"background: " + config.summary.buildOverall().colorHex + ";\"></div>\n" +
                            "  </div>\n" +
                            "  <div class=\"piece2 piece\" style=\"" + style + "\">\n" +
                            "      <div class=\"piece-inner\" style=\"background: " + config.calculation.buildResult().colorHex + ";\"></div>\n" +
                            "  </div>\n" +
                            "  <div class=\"piece3 piece\" style=\"" + style + "\">\n" +
                            "      <div class=\"piece-inner\" style=\"background: " + config.pageBlock.createLegend().colorHex + ";\"></div>\n" +
                            "  </div>\n";
                    pieceContent = "<div> \n" + pieceContent + "</div>\n";
                    // The label text after the first underscore goes into the sphere, e.g. "L_2"
                    // gives "2".
                    String value = m1.getLabel();
                    int underscorePos = m1.getLabel().indexOf('_');
                    if (underscorePos >= 0) value = m1.getLabel().substring(underscorePos + 1);
                    // The map key is the whole HTML of the position, so identical positions
                    // collect their label texts; a text already contained is not added again.
                    if (positionMappings.get(pieceContent + key) != null) {
                        String previousValue = positionMappings.get(pieceContent + key);
                        if (previousValue.indexOf(value) <0) previousValue += value;
                        positionMappings.put(pieceContent + key, previousValue);
                    } else {
                        positionMappings.put(pieceContent + key, value);
                    }

                    for (Room.SpeakerConfig s : m1.room.speakers) {
                        String speakerStyle = "<div class=\"speaker\" style=\"left: " +
                                scoreFromRange(s.posX, xMin, maxScale, false) + "%; top: " +
                                scoreFromRange(s.posY, yMin, maxScale, true) + "%;\">" + s.channelId + "</div>\n";
                        // Speaker markup is appended once per identical position and channel.
                        if (result.indexOf(speakerStyle) == -1) {
                            result.append(speakerStyle);
                        }
                        if (sl == null) {
                            if (s.channelId == 'L') sl = s;
                            else sl = null;
                        }
                        if (sr == null) {
                            if (s.channelId == 'R') sr = s;
                            else sr = null;
                        }
                    }
                }
            }

            // The listening circles are drawn only when both an L and an R speaker exist at
            // different spots.
            if ((sl != null) && (sr != null) && ((sl.posX != sr.posX) || (sl.posY != sr.posY))) {
                // The two circle centres lie on the perpendicular through the L-R midpoint, one on
                // each side, at |LR| / √2 from it. For L at (0, 0) and R at (200, 0) they come out
                // at (100, 141) and (100, -141).
                int dx = sl.posX - sr.posX;
                int dy = sl.posY - sr.posY;
                int mx = (sl.posX + sr.posX) / 2;
                int my = (sl.posY + sr.posY) / 2;
                int tx1 = mx + (int) (dy / sqrt(2));
                int ty1 = my + (int) (-dx / sqrt(2));
                int tx2 = mx + (int) (-dy / sqrt(2));
                int ty2 = my + (int) (dx / sqrt(2));
                // Circle size in percent is 140000 / maxScale, capped at the L-R distance in
                // percent of the square; with maxScale 400 and L-R 200 that is min(350, 50) = 50.
                int size = (int) (140000 / maxScale);
                int h = (int) (sl.distanceTo(sr) * 100 / maxScale);
                if (h < size) size = h;
                String size2 = "width: " + (size) + "%; height: " + (size) + "%; ";
                String size3 = "width: " + (size) + "%; height: " + (int) (size * 3.0 / 2.0) + "%; ";
                String color = "#ffffff";

                if (dx != 0) {
                    size3 += " transform: translate(-50%, -50%) rotate(" + (int) (180 * atan(dy / dx) / PI) + "deg);";
                } else {
                        size3 += " transform: translate(-50%, -50%) rotate(90deg);";
                }

                // A centre outside the square's coordinate span is not drawn.
                boolean tx1Good = (tx1 > xMin) && (tx1 < xMin + maxScale) && (ty1 > yMin) && (ty1 < yMin + maxScale);
                boolean tx2Good = (tx2 > xMin) && (tx2 < xMin + maxScale) && (ty2 > yMin) && (ty2 < yMin + maxScale);
                if (tx1Good) {
                    result.append("<div class=\"sphere wh30a\" style=\"" + size2 + " left: " +
                            scoreFromRange(tx1, xMin, maxScale, false) + "%; top: " +
                            scoreFromRange(ty1, yMin, maxScale, true) + "%; background-color:" + color + ";\"></div>\n");
                }
                if (tx2Good) {
                    result.append("<div class=\"sphere wh30a\" style=\"" + size2 + " left: " +
                            scoreFromRange(tx2, xMin, maxScale, false) + "%; top: " +
                            scoreFromRange(ty2, yMin, maxScale, true) + "%; background-color:" + color + ";\"></div>\n");
                }
            }

            // Speakers and circles come first in the markup, then the microphone spheres.
            StringBuilder resultBuilder = new StringBuilder("<div class=\"squarebox bgimage\" >\n");

            // now add the speakers to the background
            resultBuilder.append(result);

            // now add the measurements
            for (String key1 : positionMappings.keySet()) {
                // The placeholder S123 in each sphere is swapped for the labels collected at that
                // position.
                String s = key1.replace("S123", positionMappings.get(key1));
                resultBuilder.append(s);
            }
            // The caption is the group prefix; an empty prefix falls back to the directory name
            // without "LIST_".
            String title = config.prefix;
            if ((title == null) || (title.length() <= 0)) {
                title = config.dirName;
                if (title.startsWith("LIST_")) title = title.substring(5);
            }
            resultBuilder.append("<div class=\"speaker\" style=\"top: 7%; left:50%; font-weight: bold;\" >" + title + "</div>\n");
            resultBuilder.append("</div><!--squarebox bgimage-->\n");
            return resultBuilder;
        } catch (Exception e) {
            // On error the diagram is replaced by an error code and message so the rest of the
            // report still renders.
            Logger.logError(activity, logTag, "61076 ", e);
            return new StringBuilder("61077 " + e.getMessage());
        }
    }

    /**
     * Builds the $EVAL_OVERVIEW$ block: a box with a summary bar and three rating bars on which
     * each subgroup's prefix is placed by its rating, then a position map per subgroup with more
     * than one measurement, or a note when there is none.
     */
    private String buildEvaluationOverview() {
        StringBuilder comment = new StringBuilder();
        StringBuilder result = new StringBuilder();
        StringBuilder surfaces = new StringBuilder("<div class=\"evalbox\" >\n<div style=\"position:absolute; left: 4%; top: 4%; font-size: 14pt; font-weight: bold;\" >"+
                AppUtils.pickStringByLanguage("All measurements compared","Vergleich aller Messungen")+
                "</div>\n<div style=\"position:absolute; left: 4%; top: 12%; font-size: 14pt;\" >"+
                AppUtils.pickStringByLanguage("Summary","Zusammenfassung")+"</div>\n\n"+
                "<div style=\"width: 92%; height: 5%; position: absolute; text-align: center; border: 0px solid #000000; z-index: 1;  left: 4%; top: 26%; background-image: linear-gradient(to right, "+ colorGreen +", "+colorYellow+", "+ colorOrange +");\"></div>\n"+
                "<div style=\"width: 92%; height: 0.5%; position: absolute; text-align: center;   left: 4%; top: 35%; background-color: #C0C0C0;\"></div>\n\n");
        surfaces.append("<div style=\"position:absolute; left: 4%; top: 37%; font-size: 14pt;\" >"+
                AppUtils.pickStringByLanguage("Bass Quality","Bassqualit&auml;t")+
                "</div>\n<div style=\"position:absolute; left: 4%; top: 44%; font-size: 8pt;\" ><span style=\"color: #77FF77;\">&#10074; </span>: "+
                AppUtils.pickStringByLanguage("precise, punchy","pr&auml;zise, akzen-")+"</div>\n"+
                "<div style=\"position:absolute; left: 4%; top: 47%; font-size: 8pt;\" >"+
                AppUtils.pickStringByLanguage("not boomy *","tuiert, nicht \"boomy\" *")+"</div>\n"+
                "<div style=\"width: 61%; height: 3.5%; position: absolute; text-align: center; border: 0px solid #000000; z-index: 1;  left: 32%; top: 47%; background-image: linear-gradient(to right, "+colorGreen+", "+colorYellow+", "+colorOrange+");\"></div>\n\n");
        surfaces.append("<div style=\"position:absolute; left: 4%; top: 52%; font-size: 14pt;\" >"+
                AppUtils.pickStringByLanguage("Precision","Pr&auml;zision")+
                "</div>\n<div style=\"position:absolute; left: 4%; top: 59%; font-size: 8pt;\" ><span style=\"color: #77FF77;\">&#10074; </span>: "+
                AppUtils.pickStringByLanguage("musicians are","Klang klar,")+"  </div>\n"+
                "<div style=\"position:absolute; left: 4%; top: 62%; font-size: 8pt;\" >"+
                AppUtils.pickStringByLanguage("localisable and clear","Musiker ortbar")+"</div>\n"+
                "<div style=\"width: 61%; height: 3.5%; position: absolute; text-align: center; border: 0px solid #000000; z-index: 1;  left: 32%; top: 62%; background-image: linear-gradient(to right, "+colorGreen+", "+colorYellow+", "+colorOrange+");\"></div>\n\n");
        surfaces.append("<div style=\"position:absolute; left: 4%; top: 67%; font-size: 14pt;\" >"+
                AppUtils.pickStringByLanguage("Listener Enviroment","Raumeindruck")+
                "</div>\n<div style=\"position:absolute; left: 4%; top: 74%; font-size: 8pt;\" ><span style=\"color: #77FF77;\">&#10074; </span>: "+
                AppUtils.pickStringByLanguage("listener feels","H&ouml;rer f&uuml;hlen")+"</div>\n"+
                "<div style=\"position:absolute; left: 4%; top: 77%; font-size: 8pt;\" >"+
                AppUtils.pickStringByLanguage("like \"in the music\"","sich \"in der Musik\"")+"</div>\n"+
                "<div style=\"width: 61%; height: 3.5%; position: absolute; text-align: center; border: 0px solid #000000; z-index: 1;  left: 32%; top: 77%; background-image: linear-gradient(to right, "+colorGreen+", "+colorYellow+", "+colorOrange+");\"></div>\n");

        // i1 shifts each subgroup's markers down by one percent so markers on the same bar do not
        // cover each other.
        int i1 = 0;
        String log = "";
        Vector<DirectoryGroup> conf1Sorted = new Vector<>();
        try {

            for (String hash1 : configs.keySet()) {

                DirectoryGroup m1 = configs.get(hash1);
                log += " " + hash1 + ": sp ";
                for (String hash2 : m1.subgroups.keySet()) {
                    DirectoryGroup s1 = m1.subgroups.get(hash2);
                    // A bold line per subgroup is gathered here and later put in front of the box.
                    comment.append("<br/><span style=\"font-weight: bold;\">" + s1.prefix + "</span> " + m1.displayName() + " " + s1.joinNames() + "<br/>\n");

                    // Only subgroups with several measurements get a position map, since a map
                    // with one position compares nothing.
                    if (s1.items.size() > 1) conf1Sorted.add(s1);

                    ValueColor vcBalance = s1.pageBlock.createLegend();
                    // 32 and 93 are the bar's left edge and left + width (32% + 61%), so the
                    // marker lands on the bass bar.
                    surfaces.append("<div class=\"speaker\" style=\"left: " + vcBalance.interpolate(activity,32,93,888) +
                            "%; top: " + (46+i1) + "%;\"><b>" + s1.prefix + "</b></div>\n");
                    ValueColor vcLoPrecision = s1.summary.buildOverall();
                    surfaces.append("<div class=\"speaker\" style=\"left: " + vcLoPrecision.interpolate(activity,32,93,888) +
                            "%; top: " + (61+i1) + "%;\"><b>" + s1.prefix + "</b></div>\n");

                    ValueColor vc3D = s1.calculation.buildResult();
                    surfaces.append("<div class=\"speaker\" style=\"left: " + vc3D.interpolate(activity,32,93,888) +
                            "%; top: " + (75+i1) + "%;\"><b>" + s1.prefix + "</b></div>\n");
                    // The summary marker combines the three ratings and is placed on the wide bar
                    // spanning 4% to 96%.
                    ValueColor vc = new ValueColor(activity,vcBalance, vcLoPrecision, vc3D);
                    surfaces.append("<div class=\"speaker\" style=\"left: " + vc.interpolate(activity,4,96,888) +
                            "%; top: " + (25+i1) + "%; \"><b>" + s1.prefix + "</b></div>\n");
                    // After the fifteenth marker row the offset starts over at 0.
                    if (i1 == 14) i1 = 0;
                    else i1++;


                }
                log += "| ";

            }
            // The subgroup lines end up above the box because they are inserted at position 0 once
            // all markers are placed.
            surfaces.insert(0, comment + "<br/>\n");
        } catch (Exception e) {
            // A failure stops the marker loop; the log text shows which config keys had been
            // processed.
            Logger.logError(activity, logTag,"54522 log="+log,e);
        }

        surfaces.append("<div style=\"position:absolute; left: 4%; top: 88%; font-size: 8pt; \" >* "+
                AppUtils.pickStringByLanguage("Depth and strength are not graded: For big woofers the grading is harder",
                        "Tiefe und St&auml;rke werden nicht bewertet: gr&ouml;ssere Lautsprecher k&ouml;nnen schlechter abschneiden")+". </div>\n");
        surfaces.append("</div><!--evalbox-->\n");

        result.append(surfaces);

        // Maps follow config and subgroup order and are closed by one legend.
        if (conf1Sorted.size() >= 1) {
            result.append("</p>\n<p class=\"cpbig\">"+
                    AppUtils.pickStringByLanguage("Sound quality at the individual listening positions:","Klangqualit&auml;t an den jeweiligen H&ouml;rpl&auml;tzen:")+"</p>\n<p class=\"cpbig\">\n");
            for (DirectoryGroup config : conf1Sorted) {

                result.append(buildConfigHtml(config));
            }
            result.append(buildLegendHtml());
        } else {
            result.append("<br/>"+AppUtils.pickStringByLanguage("Only one listening position was measured per configuration. Therefore, no comparison of the different listening positions is displayed",
                    "Keine Konfiguration hat mehr als einen H&ouml;platz, deshalb entf&auml;llt der Vergleich der H&ouml;rpl&auml;tze")+".<br/>");
        }

        return result.toString();
    }

    private static String buildCoordinateList(Hashtable<String,String> settings1) {
        // Example: "A++,A+,A,B,C,D" plus the appended comma holds 6 commas, so count1 = 6 and
        // half1 = 3; g1 gives 3 colors from green to yellow, g2 gives 4 from yellow to orange and
        // loses its first, 6 colors in total.
        String values1 = settings1.get(gradeNamesKey)+",";
        // Counting by removing the commas avoids splitting; an empty name list still counts as one
        // grade because of the appended comma.
        int count1 = values1.length()-values1.replace(",","").length();
        int half1 = count1/2;
        String[] g1 = RoomModeSeries.createColorGradient(half1, colorGreen, colorYellow);
        // The +1 makes up for dropping g2[0] below, so with as many colors as requested per call
        // the list has count1 entries. For 3 entries: 1 color from colorGreen to yellow, then 3 from
        // yellow to colorOrange minus the first.
        String[] g2 = RoomModeSeries.createColorGradient(count1-half1+1, colorYellow, colorOrange);
        StringBuffer values3 = new StringBuffer();
        for (int i = 0; i < g1.length; i++) values3.append((i==0?"":",")+g1[i]);
        for (int i = 1; i < g2.length; i++) values3.append(","+g2[i]);
        return values3.toString();
    }

    /**
     * Writes a table row: every value becomes a cell, the last one colored unless color is null,
     * and optionalContent, when given, adds one more uncolored cell at the end.
     */
    private static StringBuffer buildRowHtml(String color, String optionalContent, String ... values) {
        StringBuffer result = new StringBuffer("<tr>");

        for (int i = 0; i < values.length; i++) {
            if ((i < values.length-1) || (color == null)) {
                result.append("<td>" + values[i] + "</td> ");
            } else {
                result.append("<td style=\"background-color: " + color + ";\">" + values[i] + "</td>");
            }
        }

        if (optionalContent != null) {
            result.append("<td>" + optionalContent + "</td>");
        }

        result.append("</tr>\n");
        return result;
    }

    /**
     * Header row with one cell per value, in the given order.
     */
    private static StringBuffer buildHeaderHtml(String ... values) {
        StringBuffer result = new StringBuffer("<tr>");

        for (String value : values) {
            result.append("<th>" + value + "</th>");
        }

        result.append("</tr>\n");
        return result;

    }

    /**
     * Appends the enabled plot sections in a fixed order, calling each section's builder by
     * reflection with the activity as target; each builder must return a StringBuilder for the
     * cast below.
     */
    private String buildSectionsHtml(String s) {
        try {
            String[] keys = {showFrKey, showIrKey, showT60Key, showWfKey, showSpKey, showRoomKey};
            // builder method of each section, looked up by name
            Method[] methods = {FrequencyResponseHelper.FrPlotFragment.class.getMethod("buildReportHtml"),
                    FrequencyResponseHelper.IrPlotFragment.class.getMethod("buildReportHtml"),
                    FrequencyResponseHelper.T60Fragment.class.getMethod("buildDetailsHtml"),
                    FrequencyResponseHelper.FftResponseFragment.class.getMethod("buildHtmlTable"),
                    FrequencyResponseHelper.ImpulseFftSettings.class.getMethod("buildSettingsHtml"),
                    FrequencyResponseHelper.HeatmapPlotFragment.class.getMethod("buildHtmlTable")};
            StringBuffer buffer = new StringBuffer();
            // 6 matches the length of both arrays, pairing each show key with its builder.
            for (int i = 0; i < 6; i++) {
                if (checkedValue.equals(ApplicationHifiApps.sharedLogic.settings.get(keys[i]))) {
                    try {
                        buffer.append(((StringBuilder) methods[i].invoke(activity)).toString() + "<br/><br/>\n");
                    } catch (Exception e) {
                        // A failing section is logged and replaced by an error line; the other
                        // sections are still built.
                        Logger.logError(activity, logTag, "15743 ", e);
                        buffer.append("<br><br> Error 15743: " + e.getMessage() + "<br/><br/>\n");
                    }
                }
            }
            return buffer.toString();
        } catch (Exception e) {
            // Reached when a builder method cannot be looked up; the whole block then becomes one
            // error line.
            Logger.logError(activity, logTag, "57454 ", e);
            return "<br><br> Error 83745: " + e.getMessage() + "<br/><br/>\n";
        }
    }

    /**
     * Wraps the per-group data statements from buildPeakTables into the JavaScript function
     * drawFR(_rowId, _placeId). The function picks the dB array for _rowId and draws each entry as
     * bars relative to entry _placeId, so tapping "Avg" (0) or "EQ" (1) changes the reference
     * curve.
     */
    private static StringBuffer appendDrawFrScript(ResponseActivity activity, StringBuffer symbolDefinitions) {
        double fromHzLimit = AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(minMaxEqHzKey),50);
        double toHzLimit = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(minMaxEqHzKey),4000);
        // countHz counts the bands inside the EQ range, the same bands buildPeakTables writes per
        // array.
        int countHz = 0;
        for (int ih = 0; ih < FrequencyBands.frequencies.length; ih++) {
            if (FrequencyBands.frequencies[ih] >= fromHzLimit && FrequencyBands.frequencies[ih] <= toHzLimit) {countHz++;}
        }
        // Bar width in percent by integer division: 25 bands give 4% each, and bar i sits at 2 +
        // 4·i percent. Zero bands fall back to a divisor of 1.
        int sizeHzLog = 100 / (countHz == 0 ? 1 : countHz);
        StringBuffer drawScript = new StringBuffer("function drawFR(_rowId, _placeId) {\n");
        drawScript.append(symbolDefinitions);
        // maxEqDb sets the vertical scale of 50 / maxEqDb percent per dB around the 50% line; with
        // 20, a band 10 dB above the reference is drawn at 75% from the top.
        int maxEqDb = AppUtils.parseIntOrDefault(ApplicationHifiApps.sharedLogic.settings.get(maxEqDbKey),20);
        // In the script every fifth bar is filled white, a bar's height is its minmax value in
        // percent, and the EQ line lists the negated values of entry 1, written only when _placeId
        // is 0.
        drawScript
                .append("  let reference=dB[_placeId].avg;\n")
                .append("  for(let iDB = 0; iDB < dB.length; iDB++){\n")
                .append("    oneDiv = document.getElementById(_rowId + \".\" + iDB);\n")
                .append("    oneDiv.innerHTML = \"\";\n")
                .append("    let avgArray = dB[iDB].avg;\n")
                .append("    let minmaxArray = dB[iDB].minmax;\n")
                .append("    let deltaDB = ").append(maxEqDb).append(";\n")
                .append("    let c =   dB[iDB].color[0];\n")
                .append("    for(let iFreq = 0; iFreq < avgArray.length; iFreq++){\n")
                .append("      let c2 = ((iFreq+1) % 5 == 0)? \"ffffff\": dB[iDB].color[0];")
                .append("      topProzent = (avgArray[iFreq]-reference[iFreq])*").append(50.0 / maxEqDb).append("+50;\n")
                .append("      oneDiv.innerHTML += \"<div class=\\\"box5050\\\"; ")
                .append(" style=\\\"background: #\"+c2+\"; border: 1px solid #\"+c+\"; left: \"+(")
                .append((sizeHzLog / 2) + "+" + sizeHzLog +"*iFreq").append(")+\"%; top: \"+topProzent+\"%; width: ")
                .append(sizeHzLog).append("%; height: \"+minmaxArray[iFreq]+\"%;  \\\"")
                .append("></div>\" ;\n")
                .append("    }\n")
                .append("    // oneDiv.innerHTML += \"<div class=\\\"textbox\\\" >\"+(iDB==0?\"L Avg.\":(iDB==1?\"L EQ\":\"L_\"+(iDB-1)))+\"</div>\";\n")
                .append("    oneDiv.innerHTML += \"<div class=\\\"textbox\\\" >\"+dB[iDB].assign+\"</div>\";\n")
                .append("  }\n")
                .append("  let htmleq = \"EQ [dB]: \";\n")
                .append("  for(let iFreq = 0; iFreq < dB[1].avg.length; iFreq++){\n")
                .append("    if((iFreq + 1) % 5 == 0) {\n")
                .append("      htmleq += \"<span style=\\\"color:#ff0000;\\\"><b>\" + (-dB[1].avg[iFreq]) + \" </b></span>\";\n")
                .append("    } else {\n")
                .append("     htmleq += (-dB[1].avg[iFreq]) + \" \";\n")
                .append("    }\n")
                .append("  }\n")
                .append("  if(_placeId == 0){\n")
                .append("    oneSpan = document.getElementById(_rowId + \".eq\"); \n")
                .append("    oneSpan.innerHTML = htmleq;\n")
                .append("  }\n")
                .append("}");
        return drawScript;
    }

    /**
     * Fixed legend square: white, gray and black pieces mark which piece stands for bass quality,
     * precision and listener environment.
     */
    private StringBuilder buildLegendHtml() {
        String footnote = AppUtils.pickStringByLanguage("White circle: Recommended area (can be extended) - see ITU-R BS1116-1.",
                "Ws. Kreis: Empfohlener Bereich s. ITU-R BS1116-1.");

        return new StringBuilder("\n<div class=\"squarebox\" >\n")
                .append("<div>\n")
                .append("  <div class=\"piece1 piece\" style=\"left: 50%; top: 35%;\"><div class=\"piece-inner\" style=\"background: white;\"></div></div>\n")
                .append("  <div class=\"piece2 piece\" style=\"left: 50%; top: 35%;\"><div class=\"piece-inner\" style=\"background: gray;\"></div></div>\n")
                .append("  <div class=\"piece3 piece\" style=\"left: 50%; top: 35%;\"><div class=\"piece-inner\" style=\"background: black;\"></div></div>\n")
                .append("</div>\n")
                .append("<div style=\"position:absolute;top: 3%;text-align: center;width: 100%;font-weight: bold;\" ><b>")
                .append(AppUtils.pickStringByLanguage("Legend", "Legende")).append("</b></div>\n")
                .append("<div style=\"position:absolute;right: 55%; top: 21%; \" >" )
                .append(AppUtils.pickStringByLanguage("Bass Quality", "Bass")).append("</div>\n")
                .append("<div style=\"position:absolute;left: 55%; top: 21%; \" >" )
                .append(AppUtils.pickStringByLanguage("Precision", "Pr&auml;zision")).append("</div>\n")
                .append("<div style=\"position:absolute;left: 20%; top: 40%; \" >" )
                .append(AppUtils.pickStringByLanguage("Listener Enviroment", "Raumeindruck")).append("</div>\n")
                .append("<div style=\"position:absolute;left: 2%; bottom: 3%; font-size: 8pt;\" >" ).append(footnote).append("</div>\n")
                .append("</div><!-- squarebox -->\n");
    }

    /**
     * Builds the layout diagram of the $MEASUREMENTS_LEGEND$ block: speakers, one sphere per run
     * of same-position measurements listing their label texts, and the listening circles between L
     * and R.
     */
    private StringBuffer buildSpeakerLayout(DirectoryGroup data) {
        StringBuffer html = new StringBuffer();
        try {
            double minX = 999999;
            double minY = 999999;
            double maxX = 0;
            double maxY = 0;

            for (Measurement oneMeasurement : data.items) {
        	    oneMeasurement.room.computeBounds(activity);
                maxX = Math.max(maxX, oneMeasurement.room.maxX);
                maxY = Math.max(maxY, oneMeasurement.room.maxY);
                minX = Math.min(minX, oneMeasurement.room.minX);
                minY = Math.min(minY, oneMeasurement.room.minY);
            }
    
            // One scale for both axes keeps the room proportions.
            double scale = Math.max(maxX - minX, maxY - minY);
            LinkedHashMap<String, String> mapColorSpeakerId = new LinkedHashMap<>();
    
            Room.Position sl = null;
            Room.Position sr = null;
            for (int im = 0; im < data.items.size(); im++) {
        	    Measurement oneMeasurement = data.items.get(im);
        	    Room.Position mic = oneMeasurement.room.currentMicrophone(activity);
        	    // Each directly following measurement at the same microphone position advances im
        	    // by one, so those entries are skipped by the outer loop.
        	    for (int ic = im+1; ic < data.items.size(); ic++) {
        		    if(data.items.get(ic).room.currentMicrophone(activity).samePositionAs(mic)) {
        		        im++;
        		    } else {
        		        break;
        		    }
        	    }
                // Microphone spheres share one fixed color here, unlike the rating colors in
                // buildConfigHtml.
                String oneColor = "#ccffaaaa";
                // "S123" is replaced by the collected speaker ids further below
                String microphoneHtml = new StringBuilder()
                        .append("<div class=\"sphere wh30a\" style=\"left: ").append(scoreFromRange(mic.posX, minX, scale, false))
                        .append("%; top: ").append(scoreFromRange(mic.posY, minY, scale, true))
                        .append("%; background-color: ").append(oneColor).append(";\">")
                        .append("S123").append("</div>\n")
                        .toString();
                // The label text after the first underscore is added to the sphere, e.g. "R_4"
                // adds "4"; a label without underscore is used whole.
                String idString = oneMeasurement.getLabel();
                int idxUl = idString.indexOf('_');
                int idxUlP = 0;
                if(idxUl >= 0){idxUlP = idxUl+1;}
                String sid = idString.substring(idxUlP);
                // Spheres with identical markup, i.e. the same position, collect their texts; a
                // text already present is not repeated.
                if(mapColorSpeakerId.get(microphoneHtml) != null){
                    sid = mapColorSpeakerId.get(microphoneHtml);
                    if(sid.indexOf(idString.substring(idxUlP)) < 0) {
                        sid = sid + idString.substring(idxUlP);
                    }
                    mapColorSpeakerId.put(microphoneHtml,sid);
                } else {
                    mapColorSpeakerId.put(microphoneHtml,sid);
                }

        	    ValueColor vc = new ValueColor(activity,0.0,null,null, roomModePeakDbKey);
        	    vc.colorHex = "#ffffff".equals(vc.colorHex)? "#a3ddb7" : vc.colorHex;

        	    // Each speaker is drawn once per identical position and channel; the first L and R
        	    // found are kept for the circles.
        	    for (Room.SpeakerConfig spc : oneMeasurement.room.speakers) {
                    String speakerHtml = new StringBuilder()
                            .append("<div class=\"speaker\" style=\"left: ").append(scoreFromRange(spc.posX, minX, scale, false))
                            .append("%; top: ").append(scoreFromRange(spc.posY, minY, scale, true))
                            .append("%;\">").append(spc.channelId).append("</div>\n")
                            .toString();
                    if(html.indexOf(speakerHtml) == -1){
                        html.append(speakerHtml);
                    }

                    if(sl == null && spc.channelId == 'L'){sl = spc;}
                    if(sr == null && spc.channelId == 'R'){sr = spc;}
        	    }
            } //  - - -   data.items loop end
    
            // Circles are drawn only when both an L and an R speaker exist and stand apart.
            if( sl != null && sr != null &&
               (sl.posX != sr.posX || sl.posY != sr.posY)) {
    
                int x1 = (sl.posX - sr.posX);
                int y1 = (sl.posY - sr.posY);
                int cSum = (sl.posX+sr.posX)/2;
                int rSum = (sl.posY+sr.posY)/2;
    
                // two points on the perpendicular bisector of the L-R baseline, one on each side
                int X = cSum + (int)(y1/Math.sqrt(2));
                int Y = rSum + (int)(-x1/Math.sqrt(2));
                int X2 = cSum + (int)(-y1/Math.sqrt(2));
                int Y2 = rSum + (int)(x1/Math.sqrt(2));
    
                // Circle size is 140000 / scale percent, capped by the L-R distance in percent of
                // the scale.
                int size = (int) ( 140000 / scale);
                int distance = (int) (sl.distanceTo(sr) * 100.0 / scale);
                size = Math.min(size, distance);
                String wh = "width: " + size + "%; height: " + size + "%; ";
                String wh2 = "width: " + size + "%; height: " + (int) (size * 3.0 / 2) + "%; ";
                String transform = "";
                if (x1 != 0) {
                    transform = wh2 + " transform: translate(-50%, -50%) rotate(" + (int) (Math.atan(y1 / x1) * 180.0 / Math.PI) + "deg);";
                } else {
                    transform = wh2 + " transform: translate(-50%, -50%) rotate(90deg);";
                }
    
                // Centres falling outside the square's coordinate span are left out.
                boolean props1 =    X > minX && X < minX + scale &&
                                    Y > minY && Y < minY + scale;
                boolean props2 =    X2 > minX && X2 < minX + scale &&
                                    Y2 > minY && Y2 < minY + scale;
    
                if (props1) {
                    html.append("<div class=\"sphere wh30a\" style=\"" + wh + " left: " + scoreFromRange(X, minX, scale, false)
                            + "%; top: " + scoreFromRange(Y, minY, scale, true) + "%; background-color:#ffffff;\"></div>\n");
                }
                if (props2) {
                    html.append("<div class=\"sphere wh30a\" style=\"" + wh + " left: " + scoreFromRange(X2, minX, scale, false)
                            + "%; top: " + scoreFromRange(Y2, minY, scale, true) + "%; background-color:#ffffff;\"></div>\n");
                }
            }
    
            String oneRowStyle = "<div style=\"position:absolute;\" >";
            String wrapperStartHtml = "<div class=\"squarebox bgimage\" >\n";
    
            // The wrapper opens in front of the speakers and circles gathered so far; the mic
            // spheres and the caption follow.
            html.insert(0,wrapperStartHtml);
            for(String oneSphere : mapColorSpeakerId.keySet()) {
                String oneSphereNew = oneSphere.replace("S123", mapColorSpeakerId.get(oneSphere));
                html.append(oneSphereNew);
            }

            // The caption is the directory name without a leading "LIST_".
            html.append(oneRowStyle + (data.dirName.startsWith("LIST_")? data.dirName.substring(5) : data.dirName) + "</div>\n");
            html.append("</div>\n");
            return html;
        } catch(Exception ex) {
            // On error the diagram is replaced by an error code with the message.
            Logger.logError(activity, logTag, "61078 ", ex);
            return new StringBuffer("61079 " + ex.getMessage());
        }
    }

    /**
     * Removes or unwraps up to ten switchable blocks. A block runs from "<!--BEGIN_SWITCHABLE
     * name-->" to the next "<!--END_SWITCHABLE-->"; its content stays without the markers when the
     * setting called name is checkedValue or missing, and is cut out with the markers otherwise.
     */
    String resolveSwitchable(String s) {
        for (int cnt = 0; cnt < 10 && s.indexOf("<!--BEGIN_SWITCHABLE ") > 0; cnt++) {
            int posA = s.indexOf("<!--BEGIN_SWITCHABLE ");
            // posB is the end of the begin marker; the setting name is the text between the marker
            // prefix and this "-->".
            int posB = s.indexOf("-->", posA);
            String switchableName = s.substring(posA + "<!--BEGIN_SWITCHABLE ".length(), posB);
            String itemValue = ApplicationHifiApps.sharedLogic.settings.get(switchableName);
            boolean resultIsTrue = itemValue != null? checkedValue.equals(itemValue) : true;
            // The end marker is searched after the begin marker, so a block ends at the first end
            // marker that follows.
            int posC = s.indexOf("<!--END_SWITCHABLE-->", posB);
            s = resultIsTrue ?
                    s.substring(0, posA) + s.substring(posB + 3, posC) + s.substring(posC + "<!--END_SWITCHABLE-->".length()) :
                    s.substring(0, posA) + s.substring(posC + "<!--END_SWITCHABLE-->".length());
        }
        return s;
    }

    /**
     * Builds the whole report page: pick the template for the product, prepare it, drop
     * switched-off blocks, then fill the tokens. Running resolveSwitchable first means tokens
     * inside removed blocks are never built.
     */
    public String buildResultHtml(){
        String resultHtml = null;
        if(SetupPreferenceActivity.getBuildConfig(activity).product == SetupPreferenceActivity.BuildConfiguration.Product.ra_meter) {
            resultHtml =  Logger.readRawResource(com.calvirio.sp_setup.R.raw.htmlzzresult_ra_meter, activity);
        } else {
            resultHtml =  Logger.readRawResource(com.calvirio.sp_setup.R.raw.htmlzzresult_sp_setup, activity);
        }

        // An unreadable template becomes a one-line error page, which then passes through the same
        // steps.
        if(resultHtml == null) {
            Logger.logError(activity, logTag, "34124 ", null);
            resultHtml = "<html><body>Error - HTML ressource not readable</body></html>";
        }

        String resultString = resultHtml;
        resultString = Logger.prepareTemplate(resultString);
        resultString = resolveSwitchable(resultString);
        resultString = replaceTemplateTokens(resultString);

        // A copy of the finished page is written to zzresult_out.html; the returned string is the
        // same text.
        Logger.writeFile(activity, null,"zzresult_out.html", resultString);

        return resultString;
    }

    public static void onResultCreated(ResponseActivity activity, ResponseActivity.ConfigFragment configFragment){
    }

    /**
     * Opens the grade dialog for a rating row of the config tab: the clicked row's id picks the
     * text view holding its criteria, and the dialog also gets the grade names field.
     */
    static class ResultClickListener implements View.OnClickListener {
        ResponseActivity activity;

        ResultClickListener(ResponseActivity activity ) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            FragmentManager fm = activity.getSupportFragmentManager();
            // An id not listed below leaves tw null, and the dialog still opens with it.
            int rd = v.getId();
            TextView tw = null;
            if (rd == com.calvirio.sp_setup.R.id.llRACONF_RoomModeAvgDB) {
                tw = activity.findViewById(com.calvirio.sp_setup.R.id.textViewRACONF_RoomModeAvgDB);
            } else if (rd == com.calvirio.sp_setup.R.id.llRACONF_RoomModePeakDB) {
                tw = activity.findViewById(com.calvirio.sp_setup.R.id.textViewRACONF_RoomModePeakDB);
            } else if (rd == com.calvirio.sp_setup.R.id.llRACONF_BassSeatToSeatAvgDB) {
                tw = activity.findViewById(com.calvirio.sp_setup.R.id.textViewRACONF_BassSeatToSeatAvgDB);
            } else if (rd == com.calvirio.sp_setup.R.id.llRACONF_BassRippleAvgDB) {
                tw = activity.findViewById(com.calvirio.sp_setup.R.id.textViewRACONF_BassRippleAvgDB);
            } else if (rd == com.calvirio.sp_setup.R.id.llRACONF_FloorBounceDB) {
                tw = activity.findViewById(com.calvirio.sp_setup.R.id.textViewRACONF_FloorBounceDB);
            } else if (rd == com.calvirio.sp_setup.R.id.llRACONF_WallReflectionDB) {
                tw = activity.findViewById(com.calvirio.sp_setup.R.id.textViewRACONF_WallReflectionDB);
            } else if (rd == com.calvirio.sp_setup.R.id.llRACONF_frDeviationDB) {
                tw = activity.findViewById(com.calvirio.sp_setup.R.id.textViewRACONF_frDeviationDB);
            } else if (rd == com.calvirio.sp_setup.R.id.llRACONF_channelEqDB) {
                tw = activity.findViewById(com.calvirio.sp_setup.R.id.textViewRACONF_channelEqDB);
            } else if (rd == com.calvirio.sp_setup.R.id.llRACONF_IRSmoothnessDB) {
                tw = activity.findViewById(com.calvirio.sp_setup.R.id.textViewRACONF_IRSmoothnessDB);
            }
            Fragment dialog = GradesDialogFragment.newInstance(activity,tw,activity.findViewById(com.calvirio.sp_setup.R.id.editTextRACONF_gradeNames));
            // The retained instance keeps the dialog fragment across configuration changes.
            dialog.setRetainInstance(true);

            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Added over the activity's content view and put on the back stack, so Back closes it.
            ft.add(android.R.id.content, dialog).addToBackStack(null).commit();
        }
    }

    /**
     * Escapes the five HTML-special characters; String.valueOf turns null into the text "null".
     * Used for labels and user notes placed into the report.
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String escapeJsString(Object value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20
                    || c == '\u2028' || c == '\u2029') {
                out.append(String.format(Locale.ENGLISH, "\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

	/** Setup the dialog views.
	 * 
	 * @param view The parent view
	 * @param j    Our owner activity.
	 */
	private static void populateViews(View view, ResponseActivity j) {
		// If settings already exist and the view holds values, those are saved first; otherwise
		// this call loads the current config when nothing is loaded yet. The fields are then
		// filled from the table.
		initSettings(view, j, "");
		
		Spinner spinner = view.findViewById(R.id.spinnerRACONF_conf);
    	// Selects the spinner entry named like the current config.
    	selectSpinnerItem(spinner, ApplicationHifiApps.sharedLogic.settings.get(configKey));
    	
    	((CheckBox)view.findViewById(R.id.checkboxRACONF_textBlocks_improvement)).setChecked(checkedValue.equals(ApplicationHifiApps.sharedLogic.settings.get(showTextBlocksImprovement)));
    	((CheckBox)view.findViewById(R.id.checkboxRACONF_textBlocks_evaluation)).setChecked(checkedValue.equals(ApplicationHifiApps.sharedLogic.settings.get(showTextBlocksEvaluation)));
    	((CheckBox)view.findViewById(R.id.checkboxRACONF_showFR)).setChecked(checkedValue.equals(ApplicationHifiApps.sharedLogic.settings.get(showFrKey)));
    	((CheckBox)view.findViewById(R.id.checkboxRACONF_showIR)).setChecked(checkedValue.equals(ApplicationHifiApps.sharedLogic.settings.get(showIrKey)));
    	((CheckBox)view.findViewById(R.id.checkboxRACONF_showT60)).setChecked(checkedValue.equals(ApplicationHifiApps.sharedLogic.settings.get(showT60Key)));
    	((CheckBox)view.findViewById(R.id.checkboxRACONF_showWF)).setChecked(checkedValue.equals(ApplicationHifiApps.sharedLogic.settings.get(showWfKey)));
    	((CheckBox)view.findViewById(R.id.checkboxRACONF_showSP)).setChecked(checkedValue.equals(ApplicationHifiApps.sharedLogic.settings.get(showSpKey)));
    	((CheckBox)view.findViewById(R.id.checkboxRACONF_showROOM)).setChecked(checkedValue.equals(ApplicationHifiApps.sharedLogic.settings.get(showRoomKey)));
    	
    	((EditText)view.findViewById(R.id.editTextRACONF_gradeNames)).setText(ApplicationHifiApps.sharedLogic.settings.get(gradeNamesKey));
    	
    	((TextView)view.findViewById(R.id.textViewRACONF_frDeviationDB)).setText(ApplicationHifiApps.sharedLogic.settings.get(frDeviationDbKey));
    	((EditText)view.findViewById(R.id.editTextRACONF_criteriaPorousAbsorberHz)).setText(ApplicationHifiApps.sharedLogic.settings.get(criteriaPorousAbsorberHz));
    	((EditText)view.findViewById(R.id.editTextRACONF_criteriaPorousAbsorberCm)).setText(ApplicationHifiApps.sharedLogic.settings.get(criteriaPorousAbsorberCm));
    	((EditText)view.findViewById(R.id.editTextRACONF_criteriaResonanceAbsorberFWHM)).setText(ApplicationHifiApps.sharedLogic.settings.get(criteriaResonanceAbsorberFwhm));

    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxPreferredReverberationMs)).setText(ApplicationHifiApps.sharedLogic.settings.get(minMaxPreferredReverberationMsKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxRoomModeHz)).setText(ApplicationHifiApps.sharedLogic.settings.get(minMaxRoomModeHzKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxRoomModeMs)).setText(ApplicationHifiApps.sharedLogic.settings.get(minMaxRoomModeMsKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_RoomModeAvgDB)).setText(ApplicationHifiApps.sharedLogic.settings.get(roomModeAvgDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_RoomModePeakDB)).setText(ApplicationHifiApps.sharedLogic.settings.get(roomModePeakDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_BassRippleAvgDB)).setText(ApplicationHifiApps.sharedLogic.settings.get(bassRippleAvgDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_BassSeatToSeatAvgDB)).setText(ApplicationHifiApps.sharedLogic.settings.get(bassSeatToSeatAvgDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_t60startEndDB)).setText(ApplicationHifiApps.sharedLogic.settings.get(t60StartEndDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_EDTstartEndDB)).setText(ApplicationHifiApps.sharedLogic.settings.get(edtStartEndDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_DirectSoundStartEndMs)).setText(ApplicationHifiApps.sharedLogic.settings.get(directSoundStartEndMsKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_InDirectSoundEndMs)).setText(ApplicationHifiApps.sharedLogic.settings.get(inDirectSoundEndMsKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_IRSmoothnessDB)).setText(ApplicationHifiApps.sharedLogic.settings.get(irSmoothnessDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxEQHz)).setText(ApplicationHifiApps.sharedLogic.settings.get(minMaxEqHzKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_maxEQdB)).setText(ApplicationHifiApps.sharedLogic.settings.get(maxEqDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxFloorBounceHz)).setText(ApplicationHifiApps.sharedLogic.settings.get(minMaxFloorBounceHzKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxFloorBounceMs)).setText(ApplicationHifiApps.sharedLogic.settings.get(minMaxFloorBounceMsKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_FloorBounceDB)).setText(ApplicationHifiApps.sharedLogic.settings.get(floorBounceDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxChannelEqHz)).setText(ApplicationHifiApps.sharedLogic.settings.get(minMaxChannelEqHzKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxChannelEqMs)).setText(ApplicationHifiApps.sharedLogic.settings.get(channelEqMsKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_channelEqDB)).setText(ApplicationHifiApps.sharedLogic.settings.get(channelEqDbKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxWallReflectionHz)).setText(ApplicationHifiApps.sharedLogic.settings.get(minMaxWallReflectionHzKey));
    	((TextView)view.findViewById(R.id.textViewRACONF_minMaxWallReflectionMs)).setText(ApplicationHifiApps.sharedLogic.settings.get(minMaxWallReflectionMs));
    	((TextView)view.findViewById(R.id.textViewRACONF_WallReflectionDB)).setText(ApplicationHifiApps.sharedLogic.settings.get(wallReflectionDbKey));
	}
	/** Maps a value onto a 15..85 percent scale, optionally inverted. */
	private int scoreFromRange(double value, double min, double range, boolean inverse) {
		// Example: with min 0 and range 400, value 200 gives (0.5 · 0.7 + 0.15) · 100 = 50, value
		// 0 gives 15 and value 400 gives 85; inverted, 0 gives 85. A range below 1 counts as 1, so
		// equal bounds cannot divide by zero.
		int gradeFrDeviationDB = (int) ((((value-min) / Math.max(1, range)) *0.7 + (1 - 0.7) / 2) * 100);
		if (inverse)
			gradeFrDeviationDB = 100 - gradeFrDeviationDB;
		return gradeFrDeviationDB;
	}
	/** Replaces the $TOKEN$ placeholders of the report, in up to five rounds. */
	private String replaceTemplateTokens(String htmlReport) {
		// key keeps the last token tried, so the error message names where replacement stopped.
		String key = "";
		try {
			// Up to five passes while a "$" remains after the first character; later passes
			// replace tokens that builders wrote into the page. String.replace swaps every
			// occurrence of a token at once.
			for (int i = 0; i < 5 && htmlReport.indexOf("$")>0; i++) {
				if (htmlReport.indexOf(key = "$" + "CRITERIA_" + "OVERVIEW$") >= 0) {
					htmlReport = htmlReport.replace(key, buildGradesTable());
				}
				if (htmlReport.indexOf(key = "$" + "CRITERIA_" + "FR_HIGHEST_WITHIN_DB$") >= 0) {
					// Criteria tokens show the stored text on a red background.
					htmlReport = htmlReport.replace(key, "<span style=\"background-color:#" + "ff0000" + ";\">" + ApplicationHifiApps.sharedLogic.settings.get(frDeviationDbKey) + "</span>");
				}
		    
				if (htmlReport.indexOf(key = "$" + "CRITERIA_" + "CHANNEL_EQUALITY$") >= 0) {
					htmlReport = htmlReport.replace(key, "<span style=\"background-color:#" + "ff0000" + ";\">" + ApplicationHifiApps.sharedLogic.settings.get(channelEqDbKey) + "</span>");
				}
		    
				if (htmlReport.indexOf(key = "$" + "CRITERIA_" + "BOUNCE$") >= 0) {
					htmlReport = htmlReport.replace(key, "<span style=\"background-color:#" + "ff0000" + ";\">" + ApplicationHifiApps.sharedLogic.settings.get(floorBounceDbKey) + "</span>");
				}
		    
				if (htmlReport.indexOf(key = "$" + "EVAL_" + "OVERVIEW$") >= 0) {
					htmlReport = htmlReport.replace(key, buildEvaluationOverview());
				}
				if (htmlReport.indexOf(key = "$" + "EVAL_" + "BASS_DETAILS$") >= 0) {
					htmlReport = htmlReport.replace(key, buildEvaluationHtml(key));
				}
		    
				if (htmlReport.indexOf(key = "$" + "EVAL_" + "JAVASCRIPT_BASS_DETAILS$") >= 0) {
					htmlReport = htmlReport.replace(key, buildEvaluationHtml(key));
				}
		    
				if (htmlReport.indexOf(key = "$" + "EVAL_" + "PRECISION_DETAILS$") >= 0) {
					htmlReport = htmlReport.replace(key, buildEvaluationHtml(key));
				}
		    
				if (htmlReport.indexOf(key = "$" + "EVAL_" + "FLOOR_BOUNCES$") >= 0) {
					htmlReport = htmlReport.replace(key, buildEvaluationHtml(key));
				}
		    
				if (htmlReport.indexOf(key = "$" + "EVAL_" + "IMG_XX_BASE64_SETTINGS$") >= 0) {
					htmlReport = htmlReport.replace(key, buildSectionsHtml(key));
				}
				if (htmlReport.indexOf(key = "$" + "EVAL_" + "REVERBERATION_VALUES_TABLE$") >= 0) {
					htmlReport = htmlReport.replace(key, buildReverberationTable(key));
				}
    
				if (htmlReport.indexOf(key = "$" + "EVAL_" + "WALL_REFLECTIONS$") >= 0) {
					htmlReport = htmlReport.replace(key, buildEvaluationHtml(key));
				}
			    
				if (htmlReport.indexOf(key = "$" + "EVAL_" + "LEV_DETAILS$") >= 0) {
					htmlReport = htmlReport.replace(key, buildEvaluationHtml(key));
				}
			    
				if (htmlReport.indexOf(key = "$" + "MEASUREMENTS_" + "TITLE$") >= 0) {
					String title = buildTitleHtml(key);
					// configName keeps the title with line breaks turned into spaces.
					configName = title.replace("<br/>", " ");
					htmlReport = htmlReport.replace(key, title);
				}
				if (htmlReport.indexOf(key = "$" + "MEASUREMENTS_LEGEND$") >= 0) {
					htmlReport = htmlReport.replace(key, buildSummaryHtml());
				}
				if (htmlReport.indexOf(key = "$" + "SUGGESTIONS_" + "LEV_STAGE$") >= 0) {
					htmlReport = htmlReport.replace(key, PlacementAdvisor.buildRoomModeText(this));
				}
				if (htmlReport.indexOf(key = "$" + "SUGGESTIONS_" + "EQUALIZER$") >= 0) {
					htmlReport = htmlReport.replace(key, buildEvaluationHtml(key));
				}
				if (htmlReport.indexOf(key = "$" + "SUGGESTIONS_" + "HELMHOLZ_MEMBRANE_ABS$") >= 0) {
					// The absorber suggestion is built from the praLevel of a placement analysis
					// run with false.
					htmlReport = htmlReport.replace(key, PlacementAdvisor.buildAbsorberText(this, true, analysis.analyzePlacement(this, false).praLevel, "BCCBCC BCCBCC BCCBCC"));
				}
				if (htmlReport.indexOf(key = "$" + "SUGGESTIONS_" + "POROUS_ABSORBER_CARPET$") >= 0) {
					htmlReport = htmlReport.replace(key, PlacementAdvisor.buildFoamAbsorberText(this));
				}
				if (htmlReport.indexOf(key = "$" + "SUGGESTIONS_" + "CHANNEL_EQUALITY$") >= 0) {
					htmlReport = htmlReport.replace(key, PlacementAdvisor.buildChannelEqualityText(this));
				}
				if (htmlReport.indexOf(key = "$" + "SUGGESTIONS_" + "FLOOR_BOUNCE$") >= 0) {
					htmlReport = htmlReport.replace(key, PlacementAdvisor.buildFloorBounceText(this));
				}
				if (htmlReport.indexOf(key = "$" + "SUGGESTIONS_" + "PLACEMENT_GENERAL$") >= 0) {
					htmlReport = htmlReport.replace(key, PlacementAdvisor.buildSpeakerDistanceText(this));
				}
				if (htmlReport.indexOf(key = "$" + "SUGGESTIONS_" + "PLACEMENT_BASS_OR_SUBWOOFER$") >= 0) {
					htmlReport = htmlReport.replace(key, analysis.analyzePlacement(this, true).text.toString());
				}
				if (htmlReport.indexOf(key = "$" + "SUGGESTIONS_" + "OVERVIEW$") >= 0) {
					htmlReport = htmlReport.replace(key, analysis.buildFullReport(this));
				}
			}
		} catch (Exception e) {
			// An exception stops the remaining replacements; the page keeps what was replaced and
			// ends with an error note naming the key.
			Logger.logError(activity, logTag, "32563  key=" + key, e);
			htmlReport += " Error replacing " + key + ": " + e.getMessage();

		}
		return htmlReport;
	}

	/**
	 * Every matching entry is selected in turn, so with duplicates the last match stays selected.
	 */
	private static void selectSpinnerItem(Spinner spinner, String text) {
		for (int i=0; i<spinner.getCount(); i++) {
			if (text.equals(spinner.getItemAtPosition(i).toString()))
				spinner.setSelection(i, true);
		}
	    
	}


	/**
	 * Writes the index file with the chosen file name, .xml suffix included; initSettings accepts
	 * it with or without the suffix. Only the index changes, the loaded settings stay as they are.
	 */
	private static void saveConfigFile(ResponseActivity j, String fileName) {
		Vector<NameValue> values = new Vector<NameValue>();
		values.add(new NameValue(configKey, fileName));
		Logger.writeXml(j, configDir, configIndexFile, "configfile", values);
	}

	/** Fill the configuration spinner and attach the click listeners.
	 * 
	 * @param view The parent view
	 * @param j    Our owner activity
	 */
	public static void setupSettingsUIOnce(View view, final ResponseActivity j) {
		// Runs once per config tab view: fills the config spinner, attaches the row listeners,
		// then fills the fields from the settings.
		Spinner spinner = view.findViewById(R.id.spinnerRACONF_conf);
		ArrayList<String> log = listConfigNames( j );
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(j, android.R.layout.simple_spinner_item, log);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		// Selecting a config only records it in the index file and shows a toast; the settings are
		// loaded from that file the next time initSettings finds the table empty.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		    	// The item view is the text view from simple_spinner_item; its text plus ".xml" is
		    	// the config file name.
		    	String fileName = ((AppCompatTextView)arg1).getText() + ".xml";
				Logger.debug(j, logTag, "Toast: \"" + "Configuration is now " + fileName.substring(0, fileName.indexOf(".xml")) + "\"");
				Toast.makeText(j, "Configuration is now " + fileName.substring(0, fileName.indexOf(".xml")),Toast.LENGTH_LONG).show();
				saveConfigFile(j, fileName);
		         }
		    @Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

	    // Rows whose click opens the grade dialog through ResultClickListener.
	    final int[] resultIds = {
	    		R.id.llRACONF_RoomModeAvgDB, R.id.llRACONF_RoomModePeakDB
	    		, R.id.llRACONF_BassSeatToSeatAvgDB	    		 
	    		, R.id.llRACONF_BassRippleAvgDB	    		 
	    		 , R.id.llRACONF_FloorBounceDB	    		 
	    		 , R.id.llRACONF_WallReflectionDB	    		 
	    		 , R.id.llRACONF_frDeviationDB	    		 
	    		 , R.id.llRACONF_channelEqDB	    		 
	    		 , R.id.llRACONF_channelEqDB
	    		 , R.id.llRACONF_IRSmoothnessDB
	    		 	    		 
	    };

	    ResultClickListener resultClickListener = new ResultClickListener(j);
	    // Each id must exist in the view as a LinearLayout for the cast to succeed.
	    for (int i=0; i<resultIds.length; i++) 
	    	((LinearLayout)view.findViewById(resultIds[i])).setOnClickListener(resultClickListener);
	    
	    
	    // Rows whose click opens the two-value range dialog through InfoClickListener.
	    final int[] calcParamIds = {
	    		R.id.llRACONF_minMaxRoomModeHz, R.id.llRACONF_minMaxRoomModeMs, R.id.llRACONF_minMaxFloorBounceHz, 
	    		R.id.llRACONF_minMaxFloorBounceMs, R.id.llRACONF_minMaxWallReflectionHz
	    		, R.id.llRACONF_minMaxWallReflectionMs		    		 
	    		 , R.id.llRACONF_minMaxChannelEqHz		    		 
	    		 , R.id.llRACONF_minMaxChannelEqMs		 	    		 
	    		, R.id.llRACONF_minMaxPreferredReverberationMs
	    		, R.id.llRACONF_t60startEndDB
	    		, R.id.llRACONF_EDTstartEndDB
	    		, R.id.llRACONF_DirectSoundStartEndMs
	    		, R.id.llRACONF_InDirectSoundEndMs
	    		 , R.id.llRACONF_SingleReflectionDB
	    		 , R.id.llRACONF_maxEQdB
	    		 , R.id.llRACONF_minMaxEQHz
	    };
	    InfoClickListener infoClickListener = new InfoClickListener(j);
	    for (int i=0; i<calcParamIds.length; i++) 
	    	((LinearLayout)view.findViewById(calcParamIds[i])).setOnClickListener(infoClickListener);

		view.findViewById(R.id.buttonRACONF_Del).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {				
			}});
		view.findViewById(R.id.buttonRACONF_New).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {				
			}});
		
		// populateViews runs after the spinner listener is attached, so selecting the stored
		// config there can raise onItemSelected and rewrite the index with the same name.
		populateViews(view,j);
	}

    /**
     * Opens a dialog for editing one or two numbers of a range setting: the clicked row picks the
     * text view to edit, the allowed bounds, a help text and a unit.
     */
    static class InfoClickListener implements View.OnClickListener {
		ResponseActivity activity;
        /**
         * Bounds for the first and second number; -1 for both second bounds marks a setting with a
         * single value, such as the indirect sound end.
         */
        private static class InfoParams {
            int minFirst;
            int maxFirst;
            int minSecond;
            int maxSecond;
            String message = "Please set values";
            String helpUrl;
            String unit;

            InfoParams(int min1, int max1, int min2, int max2, String msg, String url, String unitName) {
                minFirst = min1;
                maxFirst = max1;
                minSecond = min2;
                maxSecond = max2;
                message = msg;
                // The help page name is appended to a fixed base address.
                helpUrl = "https://roomsound.example/" + url;
                unit = unitName;
            }
        }

		InfoClickListener(ResponseActivity act) {
			activity = act;
		}
		@Override
		public void onClick(View v) {
            // Fallback for an unlisted row: placeholder bounds 1-2 and 3-4, an error message and a
            // null text view.
            InfoParams param = new InfoParams(1, 2, 3, 4, "Error 23423", "", "");

            TextView textview = null;
            int resId = v.getId();
            View rootView = v.getRootView();
            if (resId == R.id.llRACONF_minMaxRoomModeHz) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxRoomModeHz);
                // Room mode band: first value 10-200 Hz, second 20-400 Hz.
                param = new InfoParams(10, 200, 20, 400,
                        "This is the considered frequency range for all ratings and improvement suggestions in the bass range," +
                                " e.g. for room modes. "+
                                "The default values 30...180 Hz are intended for average living spaces. " +
                                "The values can be decreased for bigger spaces like halls or increased for smaller spaces like cars.",
                        "background.htm#150Hz", "Hz");

            } else if (resId == R.id.llRACONF_minMaxRoomModeMs) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxRoomModeMs);
                param = new InfoParams(10, 200, 20, 400,
                        "This is the considered time range for all ratings and improvement suggestions in the bass range," +
                                " e.g. for room modes. "+
                                "The default values 40...120 ms are intended for average living spaces. " +
                                "The values can be increased for bigger spaces like halls or decreased for smaller spaces like cars.",
                        "background.htm#150Hz", "ms");

            } else if (resId == R.id.llRACONF_minMaxFloorBounceHz) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxFloorBounceHz);
                param = new InfoParams(10, 200, 20, 400,
                        " Floor reflections occur at very different frequencies," +
                                " depending on the position of the loudspeakers and listening positions. " +
                                "These can be calculated with a Floor Bounce Calculator: open the website with the " +
                                "button #" + activity.getString(R.string.details_open_webpage) + "."+
                                " In this way, you can define the range in question and prevent other reflections from being interpreted as floor reflections." +
                                "The default values are 80...220 Hz.",
                        "background.htm#direct_reflections", "Hz");

            } else if (resId == R.id.llRACONF_minMaxFloorBounceMs) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxFloorBounceMs);
                // Millisecond windows for reflections allow 0-50 ms for both ends.
                param = new InfoParams(0, 50, 0, 50,
                        " Floor reflections occur at different time ranges," +
                                " depending on the position of the loudspeakers and listening positions. " +
                                "These can be estimated from the distances between the floor, listening position and loudspeakers. "+
                                "For a Floor Bounce Calculator open the website with the " +
                                        "button #" + activity.getString(R.string.details_open_webpage) + "."+
                                " In this way, you can define the range in question and prevent other reflections from being interpreted as floor reflections." +
                                "The default values are 0...10 ms.",
                        "background.htm#direct_reflections", "ms");

            } else if (resId == R.id.llRACONF_minMaxWallReflectionHz) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxWallReflectionHz);
                param = new InfoParams(10, 200, 20, 400,
                        " Wall reflections occur at very different frequencies," +
                                " depending on the position of the loudspeakers and listening positions. " +
                                "These can be calculated with a Floor Bounce Calculator: open the website with the " +
                                "button #" + activity.getString(R.string.details_open_webpage) + " "+
                                "(Use the distance to the wall for the the distance to the floor value in the calcutaor). "+
                                "In this way, you can define the range in question and prevent other reflections from being interpreted as floor reflections." +
                                "The default values are 80...220 Hz.",
                        "background.htm#direct_reflections", "Hz");

            } else if (resId == R.id.llRACONF_minMaxWallReflectionMs) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxWallReflectionMs);
                param = new InfoParams(0, 50, 0, 50,
                        " Wall reflections occur at different time ranges," +
                                " depending on the position of the loudspeakers and listening positions. " +
                                "These can be estimated from the distances between the wall, listening position and loudspeakers. "+

                                "For a Floor Bounce Calculator open the website with the " +
                                        "button #" + activity.getString(R.string.details_open_webpage) + " "+
                                        "(Use the distance to the wall for the the distance to the floor value in the calcutaor). "+

                                "In this way, you can define the range in question and prevent other reflections from being interpreted as floor reflections." +
                                "The default values are 0...10 ms.",
                        "background.htm#direct_reflections", "ms");


            } else if (resId == R.id.llRACONF_minMaxChannelEqHz) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxChannelEqHz);
                // Channel equality band: first value 100-2000 Hz, second 100-8000 Hz.
                param = new InfoParams(100, 2000, 100, 8000,
						"Channel equality (right and left) \nin a certain time and frequency range.\n"+
						"The latter can be set here."+
                                "The default values are 220...3000 Hz.",
                        "background.htm#classification", "Hz");

            } else if (resId == R.id.llRACONF_minMaxChannelEqMs) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxChannelEqMs);
                param = new InfoParams(0, 200, 0, 400,
                        "Channel equality (right and left) \nin a certain time and frequency range.\n"+
                                "The first can be set here."+
                                "The default values are 0...50 ms.",
                        "background.htm#classification", "ms");

            } else if (resId == R.id.llRACONF_minMaxPreferredReverberationMs) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxPreferredReverberationMs);
                param = new InfoParams(100, 2000, 200, 4000,
                        "The recommended values for T60 are very different.\n For a table with details open the website with the " +
                                "button #" + activity.getString(R.string.details_open_webpage) +
                                "Here you can set the area that is to receive the highest score. " +
                                "The default values are 300...800 ms.",
                        "background.htm#classification", "ms");

            } else if (resId == R.id.llRACONF_t60startEndDB) {
                textview = rootView.findViewById(R.id.textViewRACONF_t60startEndDB);
                // dB windows take negative bounds: start between -15 and 0, end between -40 and
                // -5, matching defaults such as -5...-30.
                param = new InfoParams(-15, 0, -40, -5,
                        "To determine the reverberation time T_60, the decay behaviour of the impulse response is investigated." +
                                " Here you can specify which range (dB below the maximum value) is to be used as a basis. "+
                                "The default values are -5...-30 dB.",
                        "background.htm#t60_edt_fs", "dB");

            } else if (resId == R.id.llRACONF_EDTstartEndDB) {
                textview = rootView.findViewById(R.id.textViewRACONF_EDTstartEndDB);
                param = new InfoParams(-15, 0, -40, -5,
                        "To determine the EDT (early decay time) , the decay behaviour of the impulse response is investigated." +
                                " Here you can specify which range (dB below the maximum value) is to be used as a basis. "+
                                "The default values are -2...-15 dB.",
                        "background.htm#t60_edt_fs", "dB");

            } else if (resId == R.id.llRACONF_DirectSoundStartEndMs) {
                textview = rootView.findViewById(R.id.textViewRACONF_DirectSoundStartEndMs);
                param = new InfoParams(0, 200, 0, 400,
                        "The LEV is calculated using a quotient of early arriving (=direct) and late arriving (=indirect) sound. " +
                                "The time range for the direct sound should be selected so that    " +
                                "only a few reflections are detected in the examined room. "+
                               "The default values are 5...80 ms.",
                        "background.htm#classification", "ms");

            } else if (resId == R.id.llRACONF_InDirectSoundEndMs) {
                textview = rootView.findViewById(R.id.textViewRACONF_InDirectSoundEndMs);
                // A single value between 500 and 2000 ms; the second bounds are -1.
                param = new InfoParams(500, 2000, -1, -1,
                        "The LEV is calculated using a quotient of early arriving (=direct) and late arriving (=indirect) sound. " +
                                "The time range for the indirect sound can be selected here. "+
                                "It must be much longer than" +
                                        "the time range for the direcht sound The default value is 1500 ms.",
                        "background.htm#classification", "ms");

            } else if (resId == R.id.llRACONF_SingleReflectionDB) {
                textview = rootView.findViewById(R.id.textViewRACONF_SingleReflectionDB);
                param = new InfoParams(5, 30, -1, -1,
                        "TODO dB. ",
                        "mic_calibration.htm", "dB");

            }else if (resId == R.id.llRACONF_minMaxEQHz) {
                textview = rootView.findViewById(R.id.textViewRACONF_minMaxEQHz);
                // EQ band: first value 15-200 Hz, second 100-20000 Hz.
                param = new InfoParams(15, 200, 100, 20000,
                        "Here you can set the frequency range for the recommendation of the equalizer settings. "+
                                "Please keep in mind that the built-in microphones of Android devices can deliver inaccurate levels at higher frequencies and limit the output accordingly."+
                                " The default values are 50...4000 Hz. ",
                        "mic_calibration.htm", "Hz");

            }else if (resId == R.id.llRACONF_maxEQdB) {
                textview = rootView.findViewById(R.id.textViewRACONF_maxEQdB);
                param = new InfoParams(5, 30, -1, -1,
                        "Here you can set the control range  for the recommendation of the equalizer settings. "+
                                " For example, 20 dB means +/- 20 dB, i.e. a total of 40 dB. The default value is 20 dB. ",
                        "mic_calibration.htm", "dB");

            }

            // All parameters go to TwoValuesDialogFragment, which edits the text view in place.
            Fragment tva = TwoValuesDialogFragment.newInstance(activity, textview, param.minFirst, param.maxFirst, param.minSecond, param.maxSecond,param.message, param.helpUrl, param.unit, null);
            tva.setRetainInstance(true);
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            // 4097: fragment-open transition
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.add(android.R.id.content, tva).addToBackStack(null).commit();
        }

	}

	/**
	 * Tracks whether any measurement passed to flagUncalibrated was uncalibrated and renders the
	 * matching footnote; the flag only ever turns on.
	 */
	class UncalibratedNote {

		boolean anyUncalibrated = false;

		/**
		 * compact picks the short footnote, otherwise the full sentence from the string resources;
		 * empty when nothing uncalibrated was flagged.
		 */
		public String getUncalibratedNote(boolean compact) {
			String uncalibratedNote = AppUtils.pickStringByLanguage(
					"* microphone uncalibrated.<br/>",
					"* ungeeichtes Mikrofon.");

			String uncalibratedFull = 
				"<br/> "+activity.getString(R.string.measurement_done_uncalibrated_microphone )+" <br/>";

			return anyUncalibrated ? (!compact ? uncalibratedFull
					: uncalibratedNote) : "";
		}

		/**
		 * gets the notice for uncalibrated(*), shown when at least one of the
		 * measurements carries no calibration data
		 */
		public String getUncalibratedNoteForAll(boolean compact) {
			// Starts false so that the note stays off unless at least one measurement is
			// uncalibrated.
			boolean anyUncalibrated=false;
			for (Measurement measure : measurements) {


				// A single measurement without calibration data is enough to switch the note on. An
				// empty vector leaves anyUncalibrated false, so the result is empty.
				anyUncalibrated |= (measure.room.calibrationFile == null || measure.room.calibrationFile.length() == 0);
			}

			String uncalibratedNote = AppUtils.pickStringByLanguage(
					"* microphone uncalibrated.<br/>",
					"* ungeeichtes Mikrofon.");

			String uncalibratedFull = "<br/> "+activity.getString(R.string.measurement_done_uncalibrated_microphone )+" <br/>";

			return anyUncalibrated ? (!compact ? uncalibratedFull
					: uncalibratedNote) : "";
		}

		/**
		 * returns the uncalibrated marker if any measurement is uncalibrated
		 * and remembers that for the note
		 */
		public String flagUncalibrated(Vector<Measurement> work) {
			// Returns "* " for a list holding an uncalibrated measurement and records that in the
			// object's flag for later notes.
			boolean anyUncalibrated=false;
			for (Measurement measure : work) {
				anyUncalibrated |= (measure.room.calibrationFile == null || measure.room.calibrationFile.length() == 0);
			}
			
			// OR-ed in, so an earlier uncalibrated list keeps the note on.
			this.anyUncalibrated|=anyUncalibrated;
			
			return anyUncalibrated ? "* " : "";
		}

	}

    /**
     * Holds the mode summary of a group; built in buildComponents and kept as the group's feedback
     * field.
     */
    static class ChannelEqSetup implements Serializable
    {
        ResponseActivity activity;
        RoomModeSeries.ModeSummary channel;

        ChannelEqSetup(RoomModeSeries.ModeSummary inputData, ResponseActivity inputActivity)
        {
            activity = inputActivity;
            AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(minMaxChannelEqHzKey), 220);
            AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(minMaxChannelEqHzKey), 3000);
            channel = inputData;
            initialize();
        }

        private void initialize()
        {
        }
    }

	/**
	 * Renders the channel equality table of a group and grades its overall pair metric;
	 * channelResults and channelEquality are filled by DirectoryGroup.computeMatches.
	 */
	class GradeTableBuilder {
		ResponseActivity activity;
		Vector<RoomModeSeries.PairMetric> channelResults;
		RoomModeSeries.PairMetric channelEquality;

		GradeTableBuilder(ResponseActivity act) {
			activity = act;
		}

		private StringBuilder buildTable(DirectoryGroup data, String header) {

			// Reads the list from the group passed in; a Summary uses the group's own matchGroup
			// as builder, so both are the same list.
			Vector<RoomModeSeries.PairMetric> list = data.matchGroup.channelResults;

			// Without any compared pair the heading says equality cannot be calculated, and no
			// rows follow.
			boolean returnedEq = (list != null) && (list.size() > 0);

			StringBuilder result = new StringBuilder("<table class=\"table\">");

			if (header != null) {
				result.append("    <thead>\n      <tr>\n        <th colspan=\"3\">"
						+ header
						+ (returnedEq ? "" :
								AppUtils.pickStringByLanguage(" - Channel Equality not Calculable", "Kanalgleichheit nicht berechenbar")
						)+
						"</th>\n      </tr>\n    </thead>\n");

			}

			result.append("    <tbody>");

			if (returnedEq) {

				result.append(buildHeaderHtml(
							AppUtils.pickStringByLanguage("Channel Equality","Kanalgleichheit"),
							AppUtils.pickStringByLanguage("Average","Durchschnitt"),
							AppUtils.pickStringByLanguage("Worst","Schlechteste"),
							AppUtils.pickStringByLanguage("...  at", "...bei"),
							AppUtils.pickStringByLanguage("Grade", "Bewertung")
							));

				for (RoomModeSeries.PairMetric ls : data.matchGroup.channelResults) {
					// The grade uses the pair's minDistance, or its average d when minDistance is
					// NaN.
					ValueColor meas = new ValueColor(activity, Double.isNaN(ls.minDistance) ? ls.d : ls.minDistance, null, null, channelEqDbKey);
					String avg = String.format(Locale.ENGLISH,"%.0f", ls.d);
					String worst = String.format(Locale.ENGLISH,"%.0f", ls.peakDiff);
					String lowFreq = String.format(Locale.ENGLISH,"%.0f", ls.lowerFreq);
					String highFreq = String.format(Locale.ENGLISH,"%.0f", ls.upperFreq);
					// One frequency when both ends are equal, else a range, e.g. "220-3000 Hz".
					String hz = lowFreq + (lowFreq.equals(highFreq) ? "" : ("-" + highFreq));

					String comboName = ls.a.getLabel() + " " + ls.b.getLabel();

					result.append(buildRowHtml(meas.colorHex, null, comboName, avg
							+ " dB", worst + " dB", hz + " Hz", meas.cssClass));
				}

			}

			return result.append("</table>\n");
		}


		/**
		 * 111 grades the average d of all pairs; 222 grades minDistance, falling back to d when it
		 * is NaN; any other code throws.
		 */
		ValueColor getGradeLabel(int which) {
			if (which == 111)
			{
				return new ValueColor(activity, channelEquality.d, null, null, channelEqDbKey);
			}
			else if (which == 222)
			{

				if (Double.isNaN(channelEquality.minDistance)) {
					double v = channelEquality.d;
					return new ValueColor(activity, v, null, null, channelEqDbKey);
				}

				return new ValueColor(activity, channelEquality.minDistance, null, null, channelEqDbKey);
			}
			else
				throw new IllegalArgumentException("34537 _gradeMode=" + which);
		}


	}

	/**
	 * Combines the decay-score rating and the T60 grade of a group into one ValueColor, and
	 * produces the decay table through the owner ReverbAnalyzer.
	 */
	class ResultBuilder {
		LevelResult spec;
		private Vector<Measurement> measurements;
		ResponseActivity activity;
		ReverbAnalyzer owner;
		ResultBuilder(LevelResult spec, ReverbAnalyzer owner, Vector<Measurement> measurements, ResponseActivity activity) {
			this.activity=activity; 
			this.spec = spec;
			this.measurements = measurements;
			this.owner =owner;
		}

		/**
		 * summarize rates decay uniformity, summarize2 the T60 class; both are merged into one
		 * rating.
		 */
		ValueColor buildResult(){
			ValueColor rate0 = this.owner.summarize( this.measurements);
			ValueColor rate1 = this.owner. summarize2(this.measurements);
	        return new ValueColor(activity,rate0,rate1);
		}

		/**
		 * The second argument is handed to buildDecayTable as the table caption.
		 */
		StringBuilder appendDescription(DirectoryGroup g, String unit){
	        return (new StringBuilder()) .append(this.owner.buildDecayTable(g, unit));
		}
	}

	/**
	 * Bass-range section of one group: room mode table, summary rows and EQ plot data, all drawn
	 * from the ResponseAnalysis passed in. activity in its members refers to the enclosing
	 * PlotSettings.
	 */
	public class FrequencyReport {

		RoomModeSeries.ResponseAnalysis data;

        DirectoryGroup measurements;

		FrequencyReport(ResponseActivity activity, RoomModeSeries.ResponseAnalysis data, DirectoryGroup measurements) {
			this.data = data;
            this.measurements = measurements;


		}

		/** The report keeps no state beyond its constructor arguments, so there is nothing to reset. */
		void resetState() {
		}

        /**
         * Room mode table: a column per mode in data.threeModes plus a ripple column headed with
         * the configured bass band, wavelength rows, then per-measurement peak rows when the bass
         * addon is owned.
         */
        private StringBuilder buildTable() {
            // room modes table
            StringBuilder table = new StringBuilder("<table class=\"table\">");
            Vector<RoomModeSeries.RoomMode> modes = data.threeModes;
            table.append("<thead> <tr>\n");
            table.append(" <th >&nbsp;</th>");
            table.append(" <th colspan=" + modes.size() + " >" + AppUtils.pickStringByLanguage("Room Modes", "Raummoden") + "</th>");
            table.append(" <th    >" + AppUtils.pickStringByLanguage("Ripple", "Welligkeit") + "</th>");
            table.append("</tr>\n");
            table.append(" <tr>");
            table.append(" <th>" + AppUtils.pickStringByLanguage("Frequency", "Frequenz") + "</th>");
            for (RoomModeSeries.RoomMode roomMode : modes) {
                table.append("<th>" + String.format(Locale.ENGLISH, "%.0f", roomMode.frequency) + " Hz</th>");
            }
            table.append("<th>" + AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(minMaxRoomModeHzKey), 30) +
                    " - " + AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(minMaxRoomModeHzKey), 180) +
                    " Hz </th>");
            table.append("</tr> </thead>\n");

            table.append("<tbody>\n");
            table.append("<tr><td>" + AppUtils.pickStringByLanguage("Wavelength", "Wellenlänge") + "</td>");

            for (RoomModeSeries.RoomMode roomMode : modes) {
                // Wavelength is speed of sound over frequency; at 343 m/s a 50 Hz mode gives 6.9 m
                // and its quarter 1.7 m.
                table.append("<td>" + String.format(Locale.ENGLISH, "%.1f", SetupPreferenceActivity.speedOfSound / roomMode.frequency) + " m</td>");
            }
            table.append("<td></td></tr>");
            table.append("<tr><td>" + AppUtils.pickStringByLanguage("Wavelength", "Wellenlänge") + " / 4</td>");

            for (RoomModeSeries.RoomMode roomMode : modes) {
                table.append("<td>" + String.format(Locale.ENGLISH, "%.1f", SetupPreferenceActivity.speedOfSound / (roomMode.frequency * 4.0)) + " m</td>");
            }
            table.append("<td></td></tr>");
            // Without the bass addon all per-measurement rows are replaced by one notice row.
            if (ApplicationHifiApps.sharedLogic.cache.isAnyOwned(activity, false, SetupPreferenceActivity.BuildConfiguration.Product.sp_setup, "sp_setup.bass")) {
                for (int pos = 0; pos < data.measurements.size(); pos++) {
                    try {
                        Measurement measurement = data.measurements.get(pos);
                        table.append("  <tr><td>" + escapeHtml(measurement.getLabel()) + "</td>");
                        // peaks in this measurement
                        for (RoomModeSeries.RoomMode roomMode : modes) {
                            // -9999 marks a mode without a sample from this measurement; such a
                            // cell prints "-".
                            double best = -9999;
                            for (RoomModeSeries.Extremum.ExtremumSample position : roomMode.samples) {
                                // Samples are matched to the measurement by reference, and the
                                // largest deviation wins.
                                if (position.measurement == measurement) {
                                    best = Math.max(position.deviation, best);
                                }
                            }
                            ValueColor color = new ValueColor(activity, best, null, null, roomModePeakDbKey);
                            table.append("    <td style=\"background-color:" + color.colorHex + ";\">" +
                                    ((best == -9999)
                                            ? "-"
                                            : String.format(Locale.ENGLISH, "%.0f dB", best)) +
                                    "</td>\n");
                        }
                        // The ripple column shows the whole group's score on every measurement
                        // row.
                        double value = data.rippleScore;
                        ValueColor color = new ValueColor(activity, value, null, null, bassRippleAvgDbKey);
                        table.append("    <td style=\"background-color:" + color.colorHex + ";\">" +
                                String.format(Locale.ENGLISH, "%.0f dB", value) + "</td>\n");
                        table.append("</tr>\n");

                        // listening test row after the last measurement of each speaker layout
                        {
                            // After the last measurement of one speaker layout, where the next one
                            // has other speaker coordinates, a listening test row is inserted if
                            // any mode has an evaluation for that layout.
                            String roomKey = measurement.room.describe(activity, Room.MODE_SPEAKER_COORDS);
                            boolean sameAsNext = pos != data.measurements.size() - 1
                                    && roomKey.equals(data.measurements.get(pos + 1).room.describe(activity, Room.MODE_SPEAKER_COORDS));
                            if (!sameAsNext) {
                                boolean hasData = false;
                                for (RoomModeSeries.RoomMode roomMode : modes) {
                                    hasData |= roomMode.evaluations == null ? false : (roomMode.evaluations.get(roomKey) != null);
                                }
                                if (hasData) {
                                    // The listening test row is a header row, so the body is
                                    // closed and reopened around it.
                                    table.append("</tbody><thead> <tr>\n");
                                    table.append(" <th >" + AppUtils.pickStringByLanguage("Listening Test", "H&ouml;rtest") + "</th>");

                                    for (RoomModeSeries.RoomMode roomMode : modes) {
                                        String val = roomMode.evaluations.get(roomKey);
                                        String icon = "&nbsp;";
                                        if (val != null) {
                                            // Known evaluation texts map to a smiling, frowning or
                                            // neutral face; other or missing values leave the cell
                                            // blank.
                                            if (RoomModeSeries.OK_TEXT.equals(val)) {
                                                icon = "&#128522;";
                                            } else if (RoomModeSeries.NOK_TEXT.equals(val)) {
                                                icon = "&#128577;";
                                            } else if (RoomModeSeries.UNDEF_TEXT.equals(val)) {
                                                icon = "&#128528;";
                                            }
                                        }
                                        table.append(" <th >" + icon + "</th>");
                                    }
                                    table.append(" <th >&nbsp;</th>");
                                    table.append(("</tr> </thead><tbody>\n"));
                                }
                            }

                        }

                    } catch (Exception e) {
                        // A failing row is logged and the table continues with the next
                        // measurement.
                        Logger.logError(activity, logTag, "45067 ", e);
                    }
                }
            } else {
                // colspan covers the label column, one column per mode and the ripple column.
                table.append("  <tr><td colspan=\"" + (modes.size() + 2) + "\">" + activity.getString(com.calvirio.sp_setup.R.string.needs_addon) + " <br/><span style=\"color:red;\"><b>Bass Range Setup</b></span> <br />" + KEY_TITLE + "</td></tr>\n");
            }
            table.append("</tbody>\n");
            table.append("</table>\n");
            return table;
        }

        /**
         * Renders the summary table of the range, followed by the room mode table.
         *
         * @param rowLabel optional table caption
         */
        private StringBuilder buildRangeSection(String rowLabel, int rowId) {
            // The optional caption spans all seven columns.
            StringBuilder table = new StringBuilder("<table class=\"table\">");
            if (rowLabel != null) {
                table.append("    <thead> <tr> <th colspan=\"7\">" + rowLabel + "</th>\n </tr> </thead>\n");
            }
            // With an analysis error only the error row is written and the room mode table is left
            // out.
            if (data.errorMessage != null) {
                table.append("      <tr>\n        <td>" + AppUtils.pickStringByLanguage("Evaluation impossible", "Bewertung nicht m&ouml;glich") + " </td>\n        <td colspan=\"2\">" + data.errorMessage + "</td>\n      </tr>\n");
                table.append("    </tbody>\n");
                table.append("</table>\n");
            } else {

                // The header names the analysed band, e.g. "30 - 180 Hz".
                table.append("<tr><th>" + data.lowHz + " - " + data.highHz + " Hz</th>" +
                        "<th colspan=\"2\"> " + AppUtils.pickStringByLanguage("Avg. Ripple in Frequency Response", "Durchschnittl. Welligkeit im Frequenzgang") + "</th>" +
                        "<th colspan=\"2\"> " + AppUtils.pickStringByLanguage("Avg. Deviation Seat to Seat", "Durchschnittl. Abweichung zw. H&ouml;rpl&auml;tzen") + "</th>" +
                        "<th colspan=\"2\"> " + AppUtils.pickStringByLanguage("Worst Room Modes", "St&auml;rkste Raummoden") + "</th></tr>\n");
                // One summary row per subgroup, with its user note when one is set, then an "All"
                // row over the whole group when there are at least two subgroups.
                if (measurements.subgroups != null) {
                    String allLabel = "";
                    for (Object idObj : measurements.subgroups.keySet()) {
                        DirectoryGroup summ = measurements.subgroups.get(idObj);
                        table.append(buildSummaryRow(summ, summ.prefix));
                        // allLabel is set inside the loop, so the "All" label exists once a
                        // subgroup row was written.
                        allLabel = AppUtils.pickStringByLanguage("All", "Alle");
                        if (summ.directory != null) {
                            if (summ.directory.roomPropertyUserNote != null && summ.directory.roomPropertyUserNote.length() > 0)
                                table.append("      <tr>\n        <td>" + AppUtils.pickStringByLanguage("Note", "Notiz") + "</td>\n        <td colspan=\"6\">" + escapeHtml(summ.directory.roomPropertyUserNote) + "</td>\n      </tr>\n");

                        }
                    }
                    // summary row over all sub-summaries
                    if (measurements.subgroups.size() > 1) {
                        table.append(buildSummaryRow(measurements, allLabel));
                    }
                }
                table.append("    </tbody>\n");
                table.append("</table>\n");
                // The room mode table follows right after the summary table.
                table.append(buildTable());

            }
            return table;
        }

        /**
         * One summary row: average ripple, seat-to-seat deviation and strongest room modes, each
         * followed by its graded cell. A NaN deviation prints "-".
         */
        private StringBuilder buildSummaryRow(DirectoryGroup summ, String rowLabel) {
            RoomModeSeries.ResponseAnalysis ana = summ.pageBlock.data;
            String avg = String.format(Locale.ENGLISH, "%.0f dB", ana.rippleScore);
            ValueColor col = new ValueColor(activity, ana.rippleScore, null, null, bassRippleAvgDbKey);
            String dev = Double.isNaN(ana.placeScore) ? "-"
                    : String.format(Locale.ENGLISH, "%.1f dB", ana.placeScore);
            ValueColor colDeviation = new ValueColor(activity, ana.placeScore, null, null, bassSeatToSeatAvgDbKey);
            ValueColor colPeak = new ValueColor(activity, ana.maxLevelDb(), null, null, roomModePeakDbKey);
            // With the bass addon the strongest levels and frequencies appear as text, else the
            // addon notice.
            String peak = ApplicationHifiApps.sharedLogic.cache.isAnyOwned(activity, true, SetupPreferenceActivity.BuildConfiguration.Product.sp_setup, "sp_setup.bass") ? ana.levelsText + " dB at <br/>" + ana.freqsText + " Hz" : activity.getString(com.calvirio.sp_setup.R.string.needs_addon) + " <br/><span style=\"color:red;\"><b>Bass Range Setup</b></span><br />" + KEY_TITLE;
            StringBuilder table = new StringBuilder("<tr><td>" + rowLabel + "</td>" +
                    "        <td> " + avg + "</td>" +
                    "        <td style=\"background-color: " + col.colorHex + ";\">" + col.cssClass + "</td>\n" +
                    "        <td> " + dev + "</td>" +
                    "        <td style=\"background-color: " + colDeviation.colorHex + ";\">" + colDeviation.cssClass + "</td>\n" +
                    "        <td> " + peak + "</td>" +
                    "        <td style=\"background-color: " + colPeak.colorHex + ";\">" + colPeak.cssClass + "</td>\n" +
                    "</tr>\n");
            return table;
        }

        /**
         * Builds the JavaScript level arrays (average, EQ and one per measurement)
         * that drawFR plots for each measurement group.
         */
        private StringBuilder buildPeakTables(DirectoryGroup summ, int idGroup) {

            // Writes, per frequency group, a JavaScript array dB<id> with an Avg entry, an EQ
            // entry and one entry per measurement, plus the branch that makes it current for its
            // row id. The ids equal those of buildSlides, since both walk buildFrequencyGroups of
            // the same group with the same id base.
            StringBuilder table = new StringBuilder();
            // Without the precision addon only every other band carries a value; the rest are
            // written as 0.
            boolean precisionPres = ApplicationHifiApps.sharedLogic.cache.isAnyOwned(activity, false, null, "sp_setup.eq_lev_prec", "ra_meter.eq_t60");
            Vector<Vector<Measurement>> matrices = buildFrequencyGroups(summ);

            double min = AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(minMaxEqHzKey), 50);
            double max = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(minMaxEqHzKey), 4000);
            // Only bands inside the EQ range are used, the same bands counted in
            // appendDrawFrScript.
            Vector<Double> fs = new Vector<Double>();
            for (int fi = 0; fi < FrequencyBands.frequencies.length; fi++) {
                if ((FrequencyBands.frequencies[fi] >= min) && (FrequencyBands.frequencies[fi] <= max)) {
                    fs.add(FrequencyBands.frequencies[fi]);
                }
            }
            for (int mi = 0; mi < matrices.size(); mi++) {
                Vector<Measurement> meas = matrices.get(mi);
                // avgs has one slot per band and adds up linear power across all measurements of
                // the group.
                double[] avgs = new double[fs.size()];
                StringBuilder avgsStr = new StringBuilder();
                StringBuilder minmaStr = new StringBuilder();
                StringBuilder levelStr = new StringBuilder();
                StringBuilder callsStr = new StringBuilder();
                for (int i = 2; i < meas.size() + 2; i++) { // 2 for EQ and average
                    avgsStr = new StringBuilder();
                    minmaStr = new StringBuilder();
                    Measurement meas0 = meas.get(i - 2);
                    int samplingRate0 = 1;
                    // The rate argument 1 is used for count, frequency and level alike.
                    int maxLoop = meas0.sampleCount(activity, samplingRate0);
                    // s0 lets the scan for the next band start where the previous band stopped;
                    // this relies on frequencies rising with the sample index.
                    int s0 = 0;
                    for (int j = 0; j < fs.size(); j++) {
                        // band of +/- 1.12 around the frequency
                        double f1 = fs.get(j) / 1.12;
                        double f2 = fs.get(j) * 1.12;
                        double sum = 0;
                        int count = 0;
                        double min1 = 9.999E102;
                        double max1 = -9.999E102;
                        for (int s = s0; s < maxLoop; s++) {
                            double freq = meas0.frequencyAt(s, samplingRate0);
                            // The first sample above the band's upper edge ends this band and is
                            // where the next band's scan starts.
                            if (freq > f2) {
                                s0 = s;
                                break;
                            }
                            if (freq >= f1) {
                                double level = meas0.levelAt(s, samplingRate0);
                                // Levels are averaged as power: 80 dB and 90 dB give (10^8 + 10^9)
                                // / 2 = 5.5·10^8, about 87.4 dB rather than 85 dB.
                                sum += Math.pow(10, level / 10);
                                count++;
                                min1 = Math.min(min1, level);
                                max1 = Math.max(max1, level);
                            }
                        }
                        sum = (count == 0) ? 0 : sum / count;
                        avgs[j] += sum;
                        double tmp = Math.log10(sum) * 10;
                        boolean include = precisionPres || j % 2 == 0;
                        // A band without samples prints 0 instead of the log of zero.
                        avgsStr.append("," + (include ? String.format(Locale.ENGLISH, "%.0f", (count == 0) ? 0.0 : tmp) : "0"));
                        // The spread of levels in the band becomes the bar height, clamped to
                        // 4..20; a band without samples has a negative spread and gets 4.
                        double range = max1 - min1;
                        if (range < 4.0) {
                            range = 4.0;
                        }
                        if (range > 20.0) {
                            range = 20.0;
                        }
                        minmaStr.append("," + String.format(Locale.ENGLISH, "%.0f", range));
                    }
                    // The color loses its leading '#' since the script adds its own, and the label
                    // is escaped for the string literal.
                    callsStr.append("    {\"avg\": [" + avgsStr.substring(1) +
                            "], minmax: [" + minmaStr.substring(1) +
                            "], color: [\"" + meas0.color.substring(1) + "\"], assign: \"" + escapeJsString(meas0.getLabel()) + "\"},\n");
                }
                // average values
                double sum = 0;
                // Overall average level of the group in dB over all bands, the reference for the
                // EQ curve.
                int count = 0;
                for (int j = 0; j < avgs.length; j++) {
                    count++;
                    // Group mean per band: summed power divided by the number of measurements,
                    // back to dB.
                    sum += Math.log10(avgs[j] / meas.size()) * 10;
                }
                double avg = sum / (count == 0 ? 1.0 : count);
                avgsStr = new StringBuilder();
                minmaStr = new StringBuilder();
                levelStr = new StringBuilder();
                int eqCount = 0;
                // The Avg entry is all zeros with height 4; the EQ entry holds each band's level
                // minus the overall average, e.g. 84 dB against 80 dB gives 4, which the script
                // shows negated as the EQ setting -4.
                for (int j = 0; j < avgs.length; j++) {
                    avgsStr.append(",0");
                    minmaStr.append(",4");
                    double tmp = Math.log10(avgs[j] / meas.size()) * 10 - avg;
                    boolean include = precisionPres || eqCount++ % 2 == 0;
                    String str = include ? String.format(Locale.ENGLISH, "%.0f", tmp) : "0";
                    levelStr.append("," + (str));
                }
                // Entries 0 and 1 are Avg and EQ, so measurement entries start at index 2,
                // matching the div ids from buildSlides.
                table.append(" let dB" + (idGroup + mi) + " = [    {\"avg\": [" + avgsStr.substring(1) +
                        "], minmax: [" + minmaStr.substring(1) +
                        "], color: [\"000000\"], assign: \"Avg.\"},\n    {\"avg\": [" + levelStr.substring(1) +
                        "], minmax: [" + minmaStr.substring(1) +
                        "], color: [\"000000\"], assign: \"EQ\"},\n");
                table.append(callsStr);
                table.append("        ];\n");
                // drawFR selects this array when called with its row id.
                table.append("  if(_rowId == " + (idGroup + mi) + ") {\n    dB = dB" + (idGroup + mi) + ";\n  }\n");
            }
            return table;
        }

        /**
         * Per frequency group a table row: two clickable plots (ids id.0 and id.1) that redraw
         * with Avg or EQ as reference, a span id.eq for the EQ values, one div per measurement
         * from id.2, and a script drawing both views.
         */
        private StringBuilder buildSlides(DirectoryGroup summ, int idGroup) {
            StringBuilder table = new StringBuilder();
            Vector<Vector<Measurement>> matrices = buildFrequencyGroups(summ);
            for (int mi = 0; mi < matrices.size(); mi++) {
                Vector<Measurement> meas = matrices.get(mi);
                int id = mi + idGroup;
                table.append("      <tr>\n");
                table.append("      <td>\n");
                table.append("<div id=\"" + id + ".0\" onclick=\"drawFR( " + id + " , 0)\" class=\"slideshow300\" " + "style=\"display: inline-block;  \">\n");
                table.append("</div>\n");
                table.append("<div id=\"" + id + ".1\" onclick=\"drawFR( " + id + " , 1)\" class=\"slideshow300\" " + "style=\"display: inline-block;  \">\n");
                table.append("</div>\n");
                table.append("<br/><span id=\"" + id + ".eq\"   ></span>");
                table.append("");
                table.append("");
                table.append("</td>\n<td colspan=\"2\">\n");
                table.append("");
                for (int i = 2; i < meas.size() + 2; i++) { // 2 for EQ and average
                    table.append("<div id=\"" + id + "." + i + "\" class=\"slideshow300\" style=\"display: inline-block;  \">\n");
                    table.append("</div>\n");
                }
                table.append("      </td>\n");
                table.append("      </tr>\n");


                table.append("<script type=\"text/javascript\">\n");
                table.append("    drawFR( " + id + " , 0);\n");
                // The second call redraws every div with the EQ entry as reference; the EQ text
                // span keeps what the first call wrote.
                table.append("    drawFR( " + id + " , 1);\n");
                table.append("</script>");
            }
            return table;
        }

        /**
         * EQ section of one group: intro text, an addon notice when neither EQ addon is owned, the
         * bands of the EQ range with every fifth one in red, and the plot rows from buildSlides.
         */
        private StringBuilder buildReport(DirectoryGroup listeningConfig, String measurementTitle, int plotCount)
        {
            String intro = AppUtils.pickStringByLanguage(
                    "Here you can see the expected effect of the equalizer settings EQ [dB] on the frequency response." +
                            " If the curve in EQ is flat, the right side shows the measured values at the individual listening positions and \"Avg" +
                            "\" on the left shows their average.<br/>" +
                            "- <b>Tap on \"Avg\"</b> to see the situation if equalizer is set<br>\n" +
                            "- <b>Tap on \"EQ\"</b> for the situation without equalizer<br>\n" +
                            " Equalization can correct audible peaks that occur equally at all listening positions. " +
                            "\nNarrow peaks and dips often have little effect can often be ignored. Never try to boost narrow dips: " +
                            "\nThey are caused by cancellations - it would be wasting of speaker\u2019s headroom. " +
                            "\nIt can be an acceptable compromise \"to taken the energy\" from very disturbing room modes if a reorganization of the room is not possible. " +
                            "\nHigher frequencies may sound more balanced <a href=\"https://www.soundlab.example/measurements.htm#FR\"> a few dB</a> below the target curve."
                    ,

                    "Hier wird voraussichtliche Wirkung der Equalizer Einstellungen EQ [dB] auf den Frequenzgang gezeigt." +
                            " Ist die Kurve im EQ flach, zeigt die rechte Seite die Messwerte an den einzelnen H\u00f6rpositionen und \"Avg" +
                            "\" links zeigt deren Mittelwert.<br/>" +
                            "- <b>Tippen Sie auf \"Avg\"</b> f&uuml;r die Situation, als ob ein  Equalizer verwendet w&uuml;rde<br>\n" +
                            "- <b>Tippen Sie auf \"EQ\"</b>  f&uuml;r die Situation ohne Equalizer<br>\n" +
                            " Der Equalizer kann h&ouml;rbare Spitzen korrigieren, die an allen H&ouml;rpositionen gleichm&auml;&szlig;ig auftreten. " +
                            "\nSchmale Spitzen und Einbr&uuml;che haben oft wenig Wirkung und k&ouml;nnen ignoriert werden. Versuchen Sie niemals, schmale Einbr&uuml;che zu verst&auml;rken: " +
                            "\nSie werden durch Ausl&ouml;schungen verursacht - es w&auml;re eine Verschwendung von \"Headroom\". " +
                            "\nEs kann ein akzeptabler Kompromiss sein, per Equalizer die Energie aus sehr st&ouml;renden Raummoden zu nehmen, wenn eine Umorganisation des Raumes nicht m&ouml;glich ist. " +
                            "\nH\u00f6here Frequenzen k\u00f6nnen <a href=\"https://www.soundlab.example/measurements.htm#FR\">ein paar dB </a> unterhalb der Zielkurve ausgewogener klingen."
            );

            StringBuilder frequencyReport = new StringBuilder();
            OwnershipCache ownershipCache = ApplicationHifiApps.sharedLogic.cache;
            String[] requiredAddons = {"sp_setup.eq_lev_prec", "ra_meter.eq_t60"};
            // Without either addon the notice warns that some values are 0, matching the zeroed
            // bands in buildPeakTables.
            if(!ownershipCache.isAnyOwned(activity, false, null, requiredAddons))
                frequencyReport.append(" Some values are set to 0. The addon " +
                        " <span style=\"color:red;\"><b> Equalizer, Listening Precision, Stage, LEV Details</b></span> is required for a complete output.<br/>");
            frequencyReport.append(intro);

            frequencyReport.append("<table class=\"table\">");
            if (measurementTitle != null)
            {
                frequencyReport.append("    <thead>\n" +
                        "      <tr>\n" +
                        "        <th colspan=\"3\">" + measurementTitle + "</th>\n" +
                        "      </tr>\n" +
                        "    </thead>\n");
            }
            frequencyReport.append("    <tbody>");
            StringBuilder fListMessage = new StringBuilder();
            int i;
            double minFreq, maxFreq;
            minFreq = AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(minMaxEqHzKey), 50);
            maxFreq = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(minMaxEqHzKey), 4000);
            // i counts over all bands, so the red highlight falls on every fifth band of the full
            // band table, not of the shown range.
            for(i = 0; i < FrequencyBands.frequencies.length; i++)
            {
                if((FrequencyBands.frequencies[i] >= minFreq) && (FrequencyBands.frequencies[i] <= maxFreq))
                {
                    // Every fifth band is highlighted
                    if(((i + 1) % 5)==0)
                        fListMessage.append("<span style=\"color:red;\"><b>" + FrequencyBands.bandLabels[i] + " </b></span>");
                    else
                        fListMessage.append(FrequencyBands.bandLabels[i] + " ");
                }
            }
            AppUtils.parseIntOrDefault(ApplicationHifiApps.sharedLogic.settings.get(maxEqDbKey), 20);
            frequencyReport.append("      <tr>\n" +
                    "        <td colspan=\"3\">        f [Hz]: " + fListMessage + "</td>\n" +
                    "         \n" +
                    "      </tr>\n");

            // plotCount is the id base and must equal the one given to buildPeakTables for the
            // same group.
            frequencyReport.append(buildSlides(listeningConfig, plotCount)).append("    </tbody>\n").append("</table>\n");

            return frequencyReport;
        }

        /**
         * Splits a group first by speaker configuration, then by channel character in first-seen
         * order. Channels L, R, L under one layout give two lists, [L, L] and [R].
         */
        private Vector<Vector<Measurement>> buildFrequencyGroups(DirectoryGroup listeningConfig)
        {
            Vector<Vector<Measurement>> result = new Vector<>();

            LinkedHashMap<String, Vector<Measurement>> measurementCollection = Room.groupBySpeakerConfig(activity, listeningConfig.items);
            for(String speakers: measurementCollection.keySet())
            {
                Vector<Measurement> measurements = measurementCollection.get(speakers);
                // Group by symbols

                String symbols = "";
                for(Measurement m : measurements)
                {
                    // Each channel character is added once, keeping first-seen order.
                    symbols += symbols.indexOf(m.channel) >=0 ? "" : m.channel;
                }

                for(int i_symbol = 0; i_symbol < symbols.length(); i_symbol ++)
                {
                    char symbol = symbols.charAt(i_symbol);
                    Vector<Measurement> selection = new Vector<>();
                    result.add(selection);
                    for(Measurement m : measurements)
                    {
                        if(m.channel == symbol )
                            selection.add(m);
                    }

                }

            }

            return result;
        }

        /**
         * Combined legend color from ripple, seat-to-seat deviation and strongest mode, each
         * graded against its own key.
         */
        ValueColor createLegend()
        {
            return new ValueColor(activity, new ValueColor(activity, data.rippleScore, null, null, bassRippleAvgDbKey) ,
                    new ValueColor(activity, data.placeScore, null, null, bassSeatToSeatAvgDbKey),  new ValueColor(activity, data.maxLevelDb(), null, null, roomModePeakDbKey));
        }

        public char eqStatus()
        {
            // 'N' when the EQ deviation falls in category '2' for bassSeatToSeatAvgDbKey, otherwise 'Y'.
            return ValueColor.matchesCategory(activity, data.conformityScore, null, null, bassSeatToSeatAvgDbKey, '2') ? 'N' : 'Y';
        }

        /**
         * 'N' when the strongest mode level falls in category '2' of roomModePeakDbKey, otherwise
         * 'Y'.
         */
        public char flatStatus()
        {
            return ValueColor.matchesCategory(activity, data.maxLevelDb(), null, null, roomModePeakDbKey, '2') ? 'N' : 'Y';
        }


        /**
         * 'U' for an unknown ripple score, else 'N' or 'Y' as for the other status codes.
         */
        public char avgStatus()
        {
            if(Double.isNaN(data.rippleScore))
                return 'U';
            else
                return (ValueColor.matchesCategory(activity, data.rippleScore, null, null, bassRippleAvgDbKey, '2') ? 'N' : 'Y');
        }

        /**
         * Four-way code from two tests: whether localDivisionHz is below maxEq / 8, and whether
         * the seat-to-seat score is in category '2'. With maxEq 400 and localDivisionHz 40 the
         * first test holds (40 < 50), giving 'N' or '2'; otherwise '0' or '1'. A non-positive
         * division or a rejected score gives 'U'.
         */
        public char peakStatus(double localDivisionHz, double maxEq)
        {
            int test1;
            if(localDivisionHz <= 0)
                return 'U';
            test1 = localDivisionHz < maxEq/8 ? 1 : 0;

            boolean test2;

            try
            {
                test2 = ValueColor.matchesCategory(activity, data.placeScore, null, null, bassSeatToSeatAvgDbKey, '2');
            }
            catch (IllegalArgumentException ex)
            {
                return 'U';
            }

            if(test1 != 0)
                return test2 ? 'N' : '2';

            return test2 ? '0' : '1';
        }
	}

    /**
     * Reverberation ratings of a group: decay scores, T60 grades, reflection tables and the advice
     * texts built from them. Each method reads the dB window from t60StartEndDbKey itself.
     */
    public class ReverbAnalyzer
    {
        /**
         * Statistics of the last summarize call.
         */
        AppUtils.Statistics average;

        ReverbAnalyzer(ResponseActivity activity)
        {
        }

        /** Rates the decay of the given measurements by the mean of their decay scores. */
        public ValueColor summarize(Vector<Measurement> measurements)
        {
            Vector<Integer> results = new Vector<>();
            ValueColor result;

            for(Measurement m : measurements)
            {
                int analysisStart, analysisEnd;
                analysisStart = AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(t60StartEndDbKey), -5);
                analysisEnd = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(t60StartEndDbKey), -30);
                // Start and end levels are passed as their absolute values combined with FLAG_DB.
                // The defaults of -5 dB and -30 dB become 5 and 30.
                Measurement.Flags flags = m.computeReverberation(activity, Measurement.Flags.FLAG_DB | Math.abs(analysisStart),
                        Measurement.Flags.FLAG_DB | Math.abs(analysisEnd));
                // Each measurement's decayScore feeds the mean below.
                results.add(flags.decayScore );
            }
            average = new AppUtils.Statistics(results);

            // The mean is graded against irStdDevKey, whose default range is 0...100.
            result = new ValueColor(activity, average.mean, null, null, irStdDevKey);
            return result;
        }

        /**
         * Decay table: per measurement its T60, its strongest echo and the grade of its own T60,
         * then a row rating the group's decay uniformity.
         */
        StringBuilder buildDecayTable(DirectoryGroup listeningConfig, String measurementTitle)
        {
            StringBuilder result = new StringBuilder();
            result.append("<table class=\"table\">\n");
            if(measurementTitle != null)
            {
                result.append("<thead><tr><th colspan=\"4\">" + measurementTitle +"</th></tr></thead>\n");
            }

            result.append("\t<tbody>\n");

            result.append("<tr><th>" + AppUtils.pickStringByLanguage("Reverberation", "Nachhall")
                    + "</th><th>T_60</th><th>" + AppUtils.pickStringByLanguage("Most obvious irregularity","St&auml;rkste Reflexion") + "</th><th> </th></tr>\n");
            int analysisStart, analysisEnd;

            AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(minMaxPreferredReverberationMsKey), 300);
            AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(minMaxPreferredReverberationMsKey), 800);
            analysisStart = AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(t60StartEndDbKey), -5);
            analysisEnd = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(t60StartEndDbKey), -30);

            for(Measurement m : listeningConfig.items)
            {
                Measurement.Flags flags = m.computeReverberation(activity, Measurement.Flags.FLAG_DB | Math.abs(analysisStart),
                        Measurement.Flags.FLAG_DB | Math.abs(analysisEnd));
                String t60String = String.format(Locale.ENGLISH,  "%.0f ms", flags.value);
                // T60 values outside the valid range print "-".
                if(flags.value < Measurement.Flags.MIN_VALID ||
                        flags.value > Measurement.Flags.MAX_VALID)
                    t60String = "-";

                // Each row is graded alone through resultFor, i.e. summarize2 on a one-element
                // list.
                ValueColor quality = resultFor(m);
                Measurement.Flags.EchoInfo schroederEcho = flags.findEcho(50, 300);
                String echoString;

                // When no echo is found the cell reads "None".
                if(schroederEcho == null)
                    echoString = "None";
                else
                    echoString = schroederEcho.distanceCm + " cm (" + String.format(Locale.ENGLISH, "%.0f ms", schroederEcho.delayMs) + "): "
                            + String.format(Locale.ENGLISH, "%.0f dB", schroederEcho.levelDb);
                result.append("       <tr><td>" + m.getLabel() + "</td><td> " + t60String +
                        "</td><td>" + echoString + "</td><td style=\"background-color: " + quality.colorHex + ";\">" + quality.cssClass
                        + "</td></tr>\n");
            }

            // The closing row uses summarize, the mean decay score of all measurements.
            ValueColor av = this.summarize(listeningConfig.items);
            result.append("<tr><td colspan=\"3\">" + AppUtils.pickStringByLanguage("Avg. uniformity of decay in first 15 ms ", "Gleichm\u00e4\u00dfigkeit des Abfalls (erste 15 ms)") + "</td>");
            result.append("<td style=\"background-color: " + av.colorHex + ";\">" + av.cssClass + "</td></tr>\n");

            result.append("</tbody></table>\n");
            return result;
        }

        /**
         * Reflection table: only measurements whose uniformity is not -1 count; it shows their
         * average reflection level and the strongest one with its detour, or a no-results row.
         */
        StringBuilder buildReflectionTable(DirectoryGroup listeningConfig)
        {
            StringBuilder result = new StringBuilder();
            result.append("<table class=\"table\">\n");
            result.append("\t<tbody>\n");

            result.append("<tr><th>" + AppUtils.pickStringByLanguage("Reflection", "Reflexion")
                    + "</th><th>" + AppUtils.pickStringByLanguage("Average","Durchschnitt") + "</th><th>" + AppUtils.pickStringByLanguage("Strongest","St&auml;rkste") + "</th><th> </th></tr>\n");
            int analysisStart, analysisEnd;
            double sumLevel, worst, worstLevel, cm, avgLevel;
            int n = 0;
            String worstLabel;
            String m_label = "";

            AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(minMaxPreferredReverberationMsKey), 300);
            AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(minMaxPreferredReverberationMsKey), 800);
            analysisStart = AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(t60StartEndDbKey), -5);
            analysisEnd = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(t60StartEndDbKey), -30);

            worst = 0;
            worstLevel = -99999;
            worstLabel = "";
            sumLevel = 0;
            for(Measurement m : listeningConfig.items)
            {
                Measurement.Flags flags = m.computeReverberation(activity, Measurement.Flags.FLAG_DB | Math.abs(analysisStart),
                        Measurement.Flags.FLAG_DB | Math.abs(analysisEnd));
                // A uniformity of -1 marks a measurement without a usable result.
                if(flags.uniformity != -1)
                {
                    m_label += m.getLabel() + " ";
                    n += 1;
                    sumLevel += flags.levelDb;
                    // The highest level wins; worstLevel starts far below any real level, so the
                    // first counted measurement sets it.
                    if(flags.levelDb > worstLevel)
                    {
                        worst = flags.reflectionMs;
                        worstLabel = m.getLabel();
                        worstLevel = flags.levelDb;
                    }
                }
            }
            // The detour follows from the delay as speed of sound · 100 · ms / 1000 in cm, so 10
            // ms at 343 m/s prints 343 cm.
            if(n > 0)
            {
                // Report worst reflection
                cm = SetupPreferenceActivity.speedOfSound * 100 * worst / 1000;
                avgLevel = sumLevel / n;
                // The grade column rates uniformity over the whole group.
                ValueColor quality = rateUniformity(listeningConfig.items);
                result.append("       <tr><td>" + m_label + "</td><td> " + String.format(Locale.ENGLISH, "%.0f dB", avgLevel) +
                        "</td><td>" + worstLabel + ": " + String.format(Locale.ENGLISH, "%.0f dB", worstLevel) + " at "
                        + String.format(Locale.ENGLISH, "%.0f cm", cm) + " (" + String.format(Locale.ENGLISH, "%.0f ms", worst) + ")</td><td style=\"background-color: " + quality.colorHex + ";\">" + quality.cssClass
                        + "</td></tr>\n");
            }
            else
                result.append("       <tr><td colspan=\"3\">" + "No valid results" + "</td></tr>\n");

            result.append("</tbody></table>\n");
            return result;
        }

        /**
         * Rates decay uniformity: measurements with uniformity -1 are skipped, values above 50
         * count as not ok, and the fraction is the mean divided by 100. For 30 and 70 the fraction
         * is 0.5 and the text reads "1/2 ok. ∅ " followed by the grade.
         */
        public ValueColor rateUniformity(Vector<Measurement> measurements)
        {
            int analysisStart, analysisEnd;
            int count = 0;
            int good = 0;
            double sum = 0;
            Measurement.Flags flags;
            String ratingString;

            analysisStart = AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(t60StartEndDbKey), -5);
            analysisEnd = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(t60StartEndDbKey), -30);

            for(Measurement m : measurements)
            {
                flags = m.computeReverberation(activity, Measurement.Flags.FLAG_DB | Math.abs(analysisStart),
                        Measurement.Flags.FLAG_DB | Math.abs(analysisEnd));
                int uniformity = flags.uniformity;
                if(uniformity != -1)
                {
                    count += 1;
                    good += (uniformity > 50) ? 0 : 1;
                    sum += uniformity;
                }
            }
            if(count == 0)
            {
                // No usable measurement gives an "unknown" rating with a NaN fraction.
                ValueColor value = new ValueColor("unknown", "#ffffff", Double.NaN);
                return value;
            }
            // fraction = mean uniformity / 100, so a mean of 50 gives 0.5.
            ValueColor value = new ValueColor(activity, sum / count / 100, string0Key, string1Key, null);

            // The ∅ mark appears only when several values were averaged.
            String partialAnalysis = count == 1 ? "" : "&empty; ";
            ratingString = "";
            // Texts: all ok, none ok, or good/count ok; with a single measurement the count is
            // left out.
            if(count == good)
                ratingString += ((count != 1) ? "all " : "") + "ok. " + partialAnalysis + value.cssClass;
            else
            {
                // At least one measurement is bad
                if(good == 0)
                    ratingString += AppUtils.pickStringByLanguage((count == 1) ? "not " : "none ", (count == 1) ? "nicht " : "keine ") + "ok. " + partialAnalysis + value.cssClass;
                else
                    ratingString += ((count == 1) ? "" : (good + "/" + count)) + " ok. " + partialAnalysis + value.cssClass;

            }
            // The built text replaces the grade label of the returned value.
            value.cssClass = ratingString;
            return value;

        }

        /**
         * Advice chosen by the decay-score rating: a fraction below 0.5 says no disturbing
         * reflections were found, otherwise instructions for locating the reflecting surface
         * follow.
         */
        public String buildAdvice(Vector<Measurement> measurements)
        {
            StringBuilder result = new StringBuilder();

            ValueColor quality = summarize(measurements);
            if(quality.fraction < .5)
            {
                result.append(AppUtils.pickStringByLanguage(
                        "The reverberation in the room decays so evenly during all measurements that no disturbing reflexes were found that should be treated. \n"
                        ,
                        "Der Nachhall f&auml;llt bei allen Messungen so gleichm&auml;&szlig;ig ab, dass keine Reflexionen gefunden wurden, die behandelt werden sollten."));
            }
            else
            {
                result.append(AppUtils.pickStringByLanguage(
                        "The reverberation in the room is not optimally uniform. This can be caused by reflections. If existent, the most prominent reflection is listed  in the table." +
                                "\nIn order to find its cause, the surface that reflects the sound from the loudspeaker to the listening position must be found. " +
                                "\nFor this purpose, a cord can be stretched between the loudspeaker and the listening position, which is then extended by the amount shown in the table. " +
                                "\n\nThe ends of the extended cord must be attached to the loudspeaker and listening position. Hard, smooth surfaces that can just be touched with the stretched cord (to an accuracy of a few centimeters) may be the cause." +
                                "\n\nFirst cover them experimentally with at least 20 cm of sound absorbing material (if not available bedding, clothing or mattresses)." +
                                "\nThen check improvements by measurement and listening test." +
                                "\n \n",
                        " Der Hall im Raum klingt nicht optimal gleichm&auml;&szlig;ig ab. Das kann durch Reflexionen verursacht werden. Sofern vorhanden, ist die jeweils prominenteste Reflexion ist in der Tabelle aufgef&uuml;hrt.\n" +
                                " Um ihre Ursache zu finden, muss die Fl&auml;che gefunden werden, die den Schall vom Lautsprecher mit dem genannten Umweg zum H&ouml;rplatz reflektiert. \n" +
                                " Dazu kann eine Schnur zwischen Lautsprecher und H&ouml;rposition gespannt werden, die anschliessend um den in der Tabelle gezeigten Betrag verl&auml;ngert wird. \n" +
                                " \n" +
                                " Die Enden der so verl&auml;ngerten Schnur sind an Lautsprecher und H&ouml;rplatz zu befestigen. Harte, glatte Oberfl&auml;chen, die mit der gespannten Schnur (bis auf einige cm Genauigkeit) gerade ber&uuml;hrt werden k&ouml;nnen kommen als Ursache in Frage.\n" +
                                " \n" +
                                " Decken Sie diese probeweise zun&auml;chst mit mindestens 20 cm Absorber-Material ab (ersatzweise Bettzeug, Kleidung oder Matratzen).\n" +
                                " Entscheiden Sie dann per Messung und H&ouml;rtest ob sich das Klangbild verbessert.\n"));
                result.append(" \n");
            }

            return result.toString();
        }

        /**
         * Absorber recommendation for a group: finds the absorber boundary that best splits the
         * measured response into a louder and a quieter part, states the imbalance, and pairs it
         * with the T60 grade to suggest bass absorbers, porous absorbers of a given thickness, or
         * none. signal2 records uncalibrated measurements for the footnote.
         */
        public String buildRecommendation(UncalibratedNote signal2, DirectoryGroup summaryData) {
            StringBuilder sb= new StringBuilder();

            try {
                double max= 0.0;
                int maxFreq= 0;
                int i= 0;
               int maxFreqCm= 0;

                Vector<Integer> freqBoundarys= new Vector<>();// Hz
                Vector<Integer> absorberCm= new Vector<>();// cm
                String note= (AppUtils.pickStringByLanguage("Note: in the CONF tab, section \"Porous Absorber\", specifications can be stored according to the manufacturer's specifications. ", "Hinweis: im Tab CONF, Abschnitt  section \"Porous Absorber\" k\u00f6nnen Vorgaben nach Herstellerangaben hinterlegt werden. "));

                {
                    String e1= "";
                    try {
                        // Boundaries and thicknesses are read as integer pairs from the two
                        // settings lists.
                        StringTokenizer stStart= new StringTokenizer(ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.criteriaPorousAbsorberHz), ",");
                        StringTokenizer stEnd= new StringTokenizer(ApplicationHifiApps.sharedLogic.settings.get(criteriaPorousAbsorberCm).replace("," +KEY_LABEL, "").replace(KEY_LABEL,""), ",");
                        while (stStart.hasMoreTokens() && stEnd.hasMoreTokens()) {
                            freqBoundarys.add(Integer.valueOf(stStart.nextToken().trim()));
                            absorberCm.add(Integer.valueOf(stEnd.nextToken().trim()));
                        }
                    } catch(Exception e) {
                        // A parse error is kept as text and shown only when the defaults below
                        // take over.
                        e1= (AppUtils.pickStringByLanguage(" The currently set values could not be read: " + e.getLocalizedMessage(), " Die momentan hinterlegten Werte konnten nicht gelesen werden: "+e.getLocalizedMessage()));
                    }
                    try {
                        // fall back to default boundaries if the stored ones are missing or too few
                        if (freqBoundarys.size() < 2 || absorberCm.size() < 2) {
                            // With fewer than two usable pairs both lists are replaced by the
                            // built-in pairs, the same values putDefaults seeds, and the CONF note
                            // is shown.
                            freqBoundarys.clear();
                            absorberCm.clear();
                            int[] fHz = {140, 200, 500, 1200, 2500, 7000, 20000};
                            int[] cm = {15, 10, 5, 3, 2, 1, 1};
                            // i is still 0 here and serves only this fill.
                            while (i < fHz.length) {
                                freqBoundarys.add(Integer.valueOf(fHz[i]));
                                absorberCm.add(Integer.valueOf(cm[i]));
                                i++;
                            }
                            sb.append("<br/><br/>" + note + e1 + "<br/><br/>");
                        }
                    } catch (Exception e) {
                        Logger.logError(activity, logTag, "34536 ", e);
                    }
                }

                // find the boundary with the largest level difference between the ranges above and below it
                for (int b = 0; b < freqBoundarys.size(); b++) {
                    Integer bound1= freqBoundarys.get(b);
                    int below= 0;
                    int above= 0;
                    double belowE= 0.0;
                    double aboveE= 0.0;
                    // All measurements of the group contribute, and only 80 Hz to 5 kHz is
                    // evaluated.
                    for (Measurement m : summaryData.items) {
                        // The rate argument 7 is used for count, frequency and level alike.
                        int n = m.sampleCount(activity, 7);

                        for (int i2 = 0; i2 < n; i2++) {
                            double f = m.frequencyAt(i2, 7);
                            double lev = m.levelAt(i2, 7);

                             if (f < 80 || f > 5000) continue;// only 80 Hz ... 5 kHz is evaluated

                            // A sample exactly at the boundary counts as above.
                            if (f < bound1) {
                                below++;
                                belowE+= lev;
                            } else {
                                above++;
                                aboveE+= lev;
                            }
                        }
                    }
                     if(above > 0 && below > 0) {
                         // Positive when the part above the boundary is louder. Above 75 dB and
                         // below 88 dB give -13, reported as the response below the boundary being
                         // 13 dB stronger.
                         double diffLevel = aboveE / above - belowE / below;
                         // Only a strictly larger magnitude replaces the best, so ties keep the
                         // earlier boundary; with no difference at all maxFreq stays 0.
                         if (Math.abs(diffLevel) > Math.abs(max)) {
                             max = diffLevel;
                             maxFreq = bound1;
                             maxFreqCm = absorberCm.get(b);
                         }
                     }
                }

                String maxDecibel= String.format(Locale.ENGLISH, "%.0f dB", Math.abs(max));
                // The T60 class letter of the whole group from grade().
                char chanceK= summaryData.owner.grade(summaryData.items);

                // Returns "* " when a measurement of the group is uncalibrated; it is appended to
                // the advice sentences.
                String retryIfNotSubstantial= signal2.flagUncalibrated(summaryData.items);

                // ±10 dB are the thresholds for calling the response unbalanced.
                if (max < -10.0) {
                    sb.append(AppUtils.pickStringByLanguage(" The average frequency response below " + maxFreq + " Hz appears " + maxDecibel + " stronger.",
                            " Die Frequenzg&auml;nge sind im Durchschnitt unterhalb von " + maxFreq + " Hz um " + maxDecibel + " angehoben."));
                } else if (max > 10.0) {
                    sb.append(AppUtils.pickStringByLanguage(" The average frequency response above " + maxFreq + " Hz appears " + maxDecibel + " stronger.",
                            " Die Frequenzg&auml;nge sind im Durchschnitt oberhalb von " + maxFreq + " Hz um " + maxDecibel + " angehoben."));
                } else {
                    sb.append(AppUtils.pickStringByLanguage("The frequency responses are well balanced.", " Die Frequenzg&auml;nge sind ausgewogen."));
                }

                boolean addFootnotes= false;
                // For a louder low end 'O' and 'R' suggest bass absorbers and 'D' and 'B' add
                // nothing; for a louder high end all four suggest porous absorbers of the
                // boundary's thickness; when balanced 'R' suggests bass absorbers and the others
                // advise few or none. 'V' gives no recommendation.
                switch (chanceK) {
                    case 'O':
                        sb.append(AppUtils.pickStringByLanguage("", ""));
                        if (max < -10.0) {
                            sb.append(AppUtils.pickStringByLanguage(" Therefore, absorbers that also cover the bass range are recommended. (see table with room modes for concrete values.)" + retryIfNotSubstantial + "", " Deshalb sind Absorber, die auch den Bass-Bereich abdecken empfehlenswert (siehe Tabelle mit Raummoden f&uuml;r konkrete Werte.)" + retryIfNotSubstantial));
                        } else if (max > 10.0) {
                            addFootnotes= true;
                            sb.append(AppUtils.pickStringByLanguage(" So porous absorber with " + maxFreqCm + " cm thickness** or carpet could improve the listening event" + retryIfNotSubstantial + ".", " Deshalb sind Absorber mit einer Dicke von " + maxFreqCm + " cm** empfehlenswert" + retryIfNotSubstantial + "."));
                        } else {
                            sb.append(AppUtils.pickStringByLanguage(" This also speaks in favour of not using absorbers at all or only to eliminate individual local reflections" + retryIfNotSubstantial + ".", " Das spricht auch daf\u00fcr, Absorber gar nicht oder nur zur Bek\u00e4mpfung einzelner lokaler Reflexionen einzusetzen" + retryIfNotSubstantial + "."));
                        }
                        break;
                    case 'D':
                        if (max < -10.0) {
                            // nothing
                        } else if (max > 10.0) {
                            addFootnotes= true;
                            sb.append(AppUtils.pickStringByLanguage(" So porous absorber with " + maxFreqCm + " cm thickness**  would result in a warmer, but also (even) drier sound" + retryIfNotSubstantial + ".", " Absorber mit einer Dicke von " + maxFreqCm + " cm** w\u00fcrden zu einem w\u00e4rmeren, aber auch (noch) trockeneren Klang f\u00fchren" + retryIfNotSubstantial + "."));
                        } else {
                            sb.append(AppUtils.pickStringByLanguage(" This also speaks in favour of not using absorbers at all or only to eliminate individual local reflections" + retryIfNotSubstantial + ".", " Das spricht auch daf\u00fcr, Absorber gar nicht oder nur zur Bek\u00e4mpfung einzelner lokaler Reflexionen einzusetzen" + retryIfNotSubstantial + "."));
                        }
                        break;
                    case 'B':
                        sb.append(AppUtils.pickStringByLanguage("", ""));
                        if (max < -10.0) {
                            // nothing
                        } else if (max > 10.0) {
                            addFootnotes= true;
                            sb.append(AppUtils.pickStringByLanguage(" So porous absorber with " + maxFreqCm + " cm thickness**  would result in a warmer, but also (even) drier sound" + retryIfNotSubstantial + ".", " Absorber mit einer Dicke von " + maxFreqCm + " cm** w\u00fcrden zu einem w\u00e4rmeren, aber auch (noch) trockeneren Klang f\u00fchren" + retryIfNotSubstantial + "."));
                        } else {
                            sb.append(AppUtils.pickStringByLanguage(" This also speaks in favour of not using absorbers at all or only to eliminate individual local reflections" + retryIfNotSubstantial + ".", " Das spricht auch daf\u00fcr, Absorber gar nicht oder nur zur Bek\u00e4mpfung einzelner lokaler Reflexionen einzusetzen" + retryIfNotSubstantial + "."));
                        }
                        break;
                    case 'R':
                        if (max < -10.0) {
                            sb.append(AppUtils.pickStringByLanguage(" Therefore, absorbers that also cover the bass range are recommended. (see table with room modes for concrete values.)" + retryIfNotSubstantial + "", " Deshalb sind Absorber, die auch den Bass-Bereich abdecken empfehlenswert (siehe Tabelle mit Raummoden f&uuml;r konkrete Werte.)" + retryIfNotSubstantial));
                        } else if (max > 10.0) {
                            addFootnotes= true;
                            sb.append(AppUtils.pickStringByLanguage(" So porous absorber with " + maxFreqCm + " cm thickness** or carpet could improve the listening event" + retryIfNotSubstantial + ".", " Deshalb sind Absorber mit einer Dicke von " + maxFreqCm + " cm** empfehlenswert" + retryIfNotSubstantial + "."));
                        } else {
                            sb.append(AppUtils.pickStringByLanguage(" Therefore, absorbers that also cover the bass range are recommended. (see table with room modes for concrete values.)" + retryIfNotSubstantial + "", " Deshalb sind Absorber, die auch den Bass-Bereich abdecken empfehlenswert (siehe Tabelle mit Raummoden f&uuml;r konkrete Werte.)" + retryIfNotSubstantial));
                        }
                        break;
                    case 'V':
                        sb.append(AppUtils.pickStringByLanguage(" Therefore, no profound recommendation can be made for or against absorbers.", " Deshalb kann keine fundierte Empfehlung f&uuml;r oder gegen Absorber gegeben werden."));
                        break;
                    default:
                        break;
                }
                // The footnote belongs to the ** mark of the porous absorber sentences.
                if (addFootnotes) {
                    sb.append(AppUtils.pickStringByLanguage("<br/><br/>** This recommended  value should only be used if no manufacturer-specific frequency specifications (according ISO 354:2003 or ASTM C423) are available.<br/>", "<br/><br/>** Falls Herstellerangaben gem. ISO 354:2003 oder ASTM C423 vorliegen, sollten diese verwendet werden."));
                }

            } catch(Exception e) {
                // Any failure drops the whole recommendation and returns an empty text.
                Logger.logError(activity, logTag, "38954 ", e);
                return "";
            }
            return sb.toString();
        }

        /**
         * @return T60 in ms
         */
        public double averageT60(Vector<Measurement> vector) {
            // Mean T60 in ms over measurements whose result lies strictly between MIN_VALID and
            // MAX_VALID; NaN when none qualifies.
            double sum= 0.0;
            int count= 0;
            int usStart= AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(t60StartEndDbKey), -5);
            int usEnd= AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(t60StartEndDbKey), -30);
             for (Measurement measurement : vector) {
                 // the dB bounds are passed as magnitudes combined with the level flag
                 double value= measurement.computeReverberation(activity,
                         Math.abs(usStart) | Measurement.Flags.FLAG_DB,
                         Math.abs(usEnd) | Measurement.Flags.FLAG_DB
                 ).value;
                 // The empty branch keeps valid values; everything else is skipped by continue.
                 if(value > Measurement.Flags.MIN_VALID && value < Measurement.Flags.MAX_VALID) ;
                 else continue;// skip results outside the valid range

                 count++;
                 sum= sum + value;
             }
            if(count==0) return Double.NaN;
            return sum / count;
        }

        /**
         * Classifies the mean T60 against the preferred range: with 300...800 ms, 250 gives 'D',
         * 600 'B', 1200 'O' (up to 1600), 2000 'R' while below MAX_VALID, and no valid value 'V'.
         */
        public char grade(Vector<Measurement> measurements) {
            double s= averageT60(measurements);
            double min= AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(minMaxPreferredReverberationMsKey), 300);
            double max= AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(minMaxPreferredReverberationMsKey), 800);
            char o;
            if(Double.isNaN(s)) o= 'V';// Void
            else if(s<=min) o= 'D';// Dry
            else if(s<=max) o= 'B';// Best
            else if(s<=max*2) o= 'O';// Ok
            else if(s<Measurement.Flags.MAX_VALID) o= 'R';// halligere / Reverberant
            else o= 'V';//  Void

            return o;
        }

        /**
         * Reverberation text for the report chosen by the T60 grade; without either addon only the
         * addon notice is written.
         */
        public String buildReport(Vector<Measurement> vector) {
            double avg= averageT60(vector);
            StringBuilder sb= new StringBuilder();

            String clapHint= activity.getString(R.string.clap_your_hands);

            double preferredLowMs= (double) AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.minMaxPreferredReverberationMsKey), 300);
            double preferredHighMs= (double) AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.minMaxPreferredReverberationMsKey), 800) ;
            // The preferred range in seconds with one decimal, e.g. "0.3 ... 0.8 s".
            String range= String.format(Locale.ENGLISH, "%.1f", preferredLowMs/1000) + " ... "+String.format(Locale.ENGLISH, "%.1f", preferredHighMs/1000) + " s";

            String variant1= activity.getString(R.string.measured_t60_implausible) + " " + clapHint + " " + activity.getString(R.string.if_time_audible_reverberation) + " (" +range+ ") "+activity.getString(R.string.amount_of_already_existing);
            String variant2hint= activity.getString(R.string.measured_reverberation_is);
            // Below 1000 ms the value is given in ms, else in seconds: 650 gives " 650 ms. ", 1250
            // gives " 1.3 sec. ".
            variant2hint= variant2hint + ((avg < 1000) ? (String.format(Locale.ENGLISH, " %.0f", avg) + " ms. ") : (String.format(Locale.ENGLISH, " %.1f", avg / 1000) + " sec. "));
            String variant2check= "Check: " +clapHint + " "+ activity.getString(R.string.should_be_comparable_measured);
            char first= grade(vector);
            // Decay counts as stable when the uniformity fraction is at most 0.5.
            boolean stable= rateUniformity(vector).fraction <= 0.5;

            if(!ApplicationHifiApps.sharedLogic.cache.isAnyOwned(activity, false, null, "sp_setup.eq_lev_prec","ra_meter.eq_t60")) {
                sb.append(activity.getString(R.string.need_addon_t60)+"  <br/><span style=\"color:red;\"><b>Equalizer, Listening Precision, Stage, LEV Details</b></span>");
            } else {
                switch (first) {
                    case 'V':
                        sb.append(variant1);
                        break;
                    case 'B':
                        sb.append(variant2hint + activity.getString(R.string.fits_preferred_interval) + " " + range + ". ");
                        sb.append(activity.getString(R.string.from_this_perspective_no_treatment) + " ");
                        sb.append((stable) ? "" : (activity.getString(R.string.however_individual_resonances) + " " + variant2check));
                        break;
                    case 'O':
                        sb.append(variant2hint + activity.getString(R.string.within_accuracy_ok) + " " + range + ". ");
                        sb.append(activity.getString(R.string.from_this_perspective_no_treatment) + " ");
                        sb.append((stable) ? "" : (activity.getString(R.string.however_individual_resonances) + " " + variant2check));
                        break;
                    case 'D':
                        sb.append(variant2hint + activity.getString(R.string.even_lower_than_preferred) + " " + range + ". ");
                        sb.append(activity.getString(R.string.from_this_perspective_no_treatment) + " ");
                        sb.append((stable) ? "" : (activity.getString(R.string.however_individual_resonances) + " " + variant2check));
                        break;
                    case 'R':
                        sb.append(variant2hint + activity.getString(R.string.which_is_longer_preferred) + " " + range + ". ");
                        // The factor is the mean T60 over the upper preferred bound, e.g. 2000 ms
                        // against 800 ms gives 2.5.
                        sb.append(activity.getString(R.string.existing_absorption_should_be_increased) + " " + String.format(Locale.ENGLISH, "%.1f", avg / preferredHighMs) + ". " + variant2check);
                        sb.append((stable) ? activity.getString(R.string.in_this_context_individual_resonances) : "");
                        break;
                    default:
                        sb.append(variant1);
                }
            }
            sb.append("\n");
            return sb.toString();
        }

        /**
         * Grades one measurement by wrapping it in a one-element list.
         */
        public ValueColor  resultFor(Measurement measurement) {
            Vector<Measurement> vec= new Vector<>();
            vec.add(measurement);
            return summarize2(vec);
        }

        /**
         * Maps the grade letter to a label, white color and fraction: 'B' 0, 'O' and 'D' 0.2, 'R'
         * 0.7, 'V' NaN.
         */
        public ValueColor summarize2(Vector<Measurement> measurements){
            ValueColor res;
            char first= grade(measurements);
            switch(first) {
                case 'V':
                    res= new ValueColor("-", "#ffffff", Double.NaN);
                    break;
                case 'B':
                    res= new ValueColor(AppUtils.pickStringByLanguage("best","optimal"), "#ffffff", 0.0);
                    break;
                case 'O':
                    res= new ValueColor("ok", "#ffffff", 0.2);
                    break;
                case 'D':
                    res= new ValueColor(AppUtils.pickStringByLanguage("sound may be dry","evtl. trockener Klang"), "#ffffff", 0.2);
                    break;
                case 'R':
                    res= new ValueColor(AppUtils.pickStringByLanguage("sound may be reverberant", "evtl. halliger Klang"), "#ffffff", 0.7);
                    break;
                default:
                    res= new ValueColor("Error 86333: "+first, "#ffffff", Double.NaN);
            }
            return res;
        }

    }

	/**
	 * Floor bounce rows of a group: each ValidationResult gives a path difference whose inverse
	 * sets the bounce frequency.
	 */
	public class RoomTable {
		Vector<ValidationResult> rows; 

		RoomTable(ResponseActivity act, Vector<ValidationResult> rows) { 
			this.rows = rows;
		}

		/**
		 * Average level of rows whose bounce frequency lies in the floor-bounce range, counted
		 * only with an EQ addon; NaN when none qualifies.
		 */
		public ValueColor averageInRange() {
			double dEnd=0, minFloorbounceHz= AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get( minMaxFloorBounceHzKey), 80),
					end= AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get( minMaxFloorBounceHzKey) , 220);
			int n = 0;
			for  (ValidationResult r : rows){
				// Frequency is speed of sound over the path difference in m; 1.5 m at 343 m/s
				// gives about 229 Hz, outside the default 80...220 Hz.
				double  fq=  ((double) SetupPreferenceActivity.speedOfSound) / (r.pathEnd - r.pathStart);
				if ( (fq >= minFloorbounceHz) && (fq <= end) && ApplicationHifiApps.sharedLogic.cache.isAnyOwned(activity, false, null, "sp_setup.eq_lev_prec", "ra_meter.eq_t60")){
					 n ++;
					 dEnd+=r.level;
				}
			}
					
			return n > 0 ? new ValueColor(activity, dEnd/n,null,null, floorBounceDbKey) : new ValueColor(activity, Double.NaN,null,null, floorBounceDbKey) ;
		}

		/**
		 * Floor bounce table: per row the detour in cm, expected dips at 0.5 f and 1.5 f and peaks
		 * at f and 2 f, then measured level and grade when f is in range and an addon is owned;
		 * out-of-range rows get a footnote.
		 */
		StringBuilder buildTableHtml() {

	        
			StringBuilder sb = new StringBuilder();
			sb.append("<table class=\"table\">\n<thead><tr>\n<th >&nbsp;</th> <th colspan=3 >"+AppUtils.pickStringByLanguage("Calculated from Geometry", "Berechnet aus der Geometrie")+" </th> <th  colspan=2    >"+AppUtils.pickStringByLanguage("Measured Amplitude Fluctuation", "Amplitudenfluktuation (gemessen)")+"</th></tr>\n    <tr><th>"+AppUtils.pickStringByLanguage("Floor Bounce", "Bodenreflexion")+"</th><th>"+AppUtils.pickStringByLanguage("Deviation", "Umweg")+"</th><th>f &darr;  </th><th>f &uarr;  </th><th>"+AppUtils.pickStringByLanguage("Peak_1 - Dip_1", "Peak_1 - Dip_1")+"</th><th>"+AppUtils.pickStringByLanguage("Grade", "Bewertung")+"</th></tr></thead>\n<tbody>\n");
			boolean outOfRangeNa=false;
			double minFloorbounceHz= AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get( minMaxFloorBounceHzKey), 80),
					end= AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get( minMaxFloorBounceHzKey) , 220);
			for (ValidationResult r : rows) {
				sb.append("       <tr><td>" + (r.measurement ==null ? "Err 46934" : r.measurement.getTitle(false)) + "</td> ");
				if (r.error == ValidationResult.ValidationError.OK) {
					double  fq=  ((double) SetupPreferenceActivity.speedOfSound) / (r.pathEnd - r.pathStart);
					// A 1 m detour at 343 m/s gives f = 343 Hz, dips at 172 and 515 Hz and peaks
					// at 343 and 686 Hz.
					sb.append("<td>"+String.format(Locale.ENGLISH, "%.0f cm", (r.pathEnd - r.pathStart)*100)+"</td> <td>"+String.format(Locale.ENGLISH, "%.0f Hz<br/>%.0f Hz",  0.5 * fq,1.5 * fq  )+"</td> <td>"+String.format(Locale.ENGLISH, "%.0f Hz<br/>%.0f Hz",  1 * fq, 2 * fq  )+"</td> ");

					// Below or above the configured range the measured cells read "Not applicable"
					// with a star, and the footnote naming the range is added after the table.
					if (fq < minFloorbounceHz){

						sb.append("<td colspan=\"3\">" + ((AppUtils.pickStringByLanguage( "Not applicable", "Nicht anwendbar") + "<sup>*</sup>"))  + "</td>   </tr>\n");
						outOfRangeNa=true;
					}
					else if (fq > end){

						sb.append("<td colspan=\"3\">" + ((AppUtils.pickStringByLanguage( "Not applicable", "Nicht anwendbar") + "<sup>*</sup>"))  + "</td>   </tr>\n");
						outOfRangeNa=true;
					}
					else if (!ApplicationHifiApps.sharedLogic.cache.isAnyOwned(activity, false, null, "sp_setup.eq_lev_prec", "ra_meter.eq_t60")){
							sb.append("<td colspan=\"3\">Addon  <span style=\"color:red;\"><b>Equalizer, Listening Precision, Stage, LEV Details</b></span> needed</td>   </tr>\n");
					} else {
							String lev = String.format(Locale.ENGLISH, "%.0f dB", r.level);
							ValueColor rate =new ValueColor(activity, r.level,null,null, floorBounceDbKey)    ;
							sb.append("<td>" + lev + "</td> <td style=\"background-color: "+ rate.colorHex +";\">"  +   rate.cssClass   + "</td>");
					}

				} else if (r.error == ValidationResult.ValidationError.ERR_MIC_FLOOR_0) {
					// Validation errors fill the remaining five columns with the reason instead of
					// values.
					sb.append("<td colspan=\"5\">" + (AppUtils.pickStringByLanguage( "Not applicable: Distance mic to floor is zero." , "Nicht anwendbar: Abstand Mikrofon - Boden ist 0.") )    + "</td> ");

				}
				else if (r.error == ValidationResult.ValidationError.ERR_SPKRK_FLOOR_0) {
					sb.append("<td colspan=\"5\">" + (AppUtils.pickStringByLanguage( "Not applicable: Distance speaker to floor is zero." , "Nicht anwendbar: Abstand Lautsprecher - Boden ist 0.") )    + "</td>");

				}
				else if (r.error == ValidationResult.ValidationError.ERR_OUT_OF_RANGE) {
					sb.append("<td colspan=\"5\">" + (AppUtils.pickStringByLanguage( "Not applicable: Unusual distances speaker/mic/floor." , "Nicht anwendbar: Distanzen Lautsprecher/Mikrofon/Boden untypisch.") )    + "</td>");

				}

				sb.append("       </tr>\n");
			}
			
			sb.append("</tbody></table>\n"); 
			if (outOfRangeNa){
				sb.append("* "+AppUtils.pickStringByLanguage("The calculated frequency is outside the specified interval ", "Die berechnete Frequenz liegt au&szlig;erhalb des angegebenen Intervalls ")+String.format(Locale.ENGLISH, "%.0f ", minFloorbounceHz   ) + " - "+String.format(Locale.ENGLISH, "%.0f ", end   ) +  " Hz. "+AppUtils.pickStringByLanguage( "Go to CONF for revision.", "&Ouml;ffnen Sie CONF zur &Auml;nderung.")+("<br/><br/>\n"));

			}
			return sb;
		}

	}
 

	/**
	 * Precision rating of a group: combines the floor-bounce average, decay uniformity and, when a
	 * builder exists, the channel equality grade, and renders the three underlying tables.
	 */
	public class Summary {
		RoomModeSeries.PlaceEvaluation config;
	ResponseActivity activity;
	DirectoryGroup group;
	RoomTable table;
	GradeTableBuilder subGroup;
	ReverbAnalyzer summary;
	Summary(ResponseActivity act, DirectoryGroup group, RoomModeSeries.PlaceEvaluation config, GradeTableBuilder builder, RoomTable table, ReverbAnalyzer owner) {
		this.config = config;
		activity = act;
		this.group = group;
		subGroup = builder;
		this.table = table;
		this.summary=owner;
	}
	/**
	 * Without a channel builder the rating uses floor bounce and uniformity only; with one, the
	 * minDistance-based channel grade comes first.
	 */
	ValueColor buildOverall() {

    	ValueColor rate =  this.table.averageInRange();  
    	 

		ValueColor rateUniformity=this.summary.rateUniformity(this.group.items);
	        
		ValueColor c0 = new ValueColor(activity, rate, rateUniformity);
		if (this.subGroup != null){
	        ValueColor rate2= this.subGroup.getGradeLabel(222);
	        c0 = new ValueColor(activity, rate2,rate, rateUniformity);
		}
        return c0;
	}
	/**
	 * Order in the report: channel equality table with the caption, floor bounce table, reflection
	 * table.
	 */
	StringBuilder buildHtml(String unit) {

		return new StringBuilder() 
				.append(subGroup.buildTable(group, unit))   
				.append(table.buildTableHtml()) 
				.append(summary.buildReflectionTable(group));
				
		}
	}

	/**
	 * One series or one speaker layout within it: holds its measurements, optional subgroups by
	 * speaker coordinates and the analysis helpers that buildComponents creates.
	 */
	class DirectoryGroup {
		public FrequencyReport pageBlock ;
		public ReverbAnalyzer owner;
		public GradeTableBuilder matchGroup;
		/**
		 * Set by groupByDirectory; in the shown flow only top-level configs get subgroups.
		 */
		LinkedHashMap<String, DirectoryGroup> subgroups;
		Vector<Measurement> items;
		String dirName, prefix;
		public Summary summary;
		public RoomTable table;
		public ChannelEqSetup feedback;
		public ResultBuilder calculation;
		ResponseActivity activity;
		RoomModeSeries directory;
		/**
		 * True for a top-level config built with the root flag, false for its subgroups; toString
		 * reports it.
		 */
		boolean loaded;

		DirectoryGroup(Vector<Measurement> items, String dirName,  String prefix, RoomModeSeries dir2, ResponseActivity activity) {
			this.items = items;
			this.dirName = dirName;
			this.activity = activity;
			this.prefix = prefix;
			this.directory = dir2;
		}

		/**
		 * Compares every pair of measurements taken at the same position from different files; 4
		 * such measurements give 6 pairs. The bounds come from the wall-reflection frequency
		 * setting.
		 */
		private void computeMatches() {
			 int h_min= AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get( minMaxWallReflectionHzKey), 80),
			   	 	h_max= AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get( minMaxWallReflectionHzKey) , 220);
			matchGroup = new GradeTableBuilder(activity);
			matchGroup.channelResults=new Vector<PairMetric>();
			Vector<PairMetric> c = matchGroup.channelResults;
			for (int i=0; i < items.size(); i++ ){
				Measurement m1 = items.get(i);
				for (int j =i+1; j < items.size(); j++ ){
					Measurement m2 = items.get(j);
					// isSamePosition with both flags true; identical paths are excluded so a file
					// is not compared with itself.
					if (m1.room.isSamePosition(activity, m2.room, true, true) && !m1.path.equals(m2.path) ){
						PairMetric result = RoomModeSeries.comparePair(activity,m1, m2,  h_min,  h_max );
						c.add(result);
					}
				}
			}
			// An aggregate metric over all pairs, graded by GradeTableBuilder.getGradeLabel.
			matchGroup.channelEquality = new PairMetric(
					matchGroup.channelResults); 
			
		}
		

		/**
		 * Splits this group by speaker coordinates, numbers the parts, computes channel pairs and
		 * builds the helpers of each part, then of the group itself.
		 */
		void groupByDirectory(PlotSettings s) {
			LinkedHashMap<String, DirectoryGroup> m4 = new LinkedHashMap<String, DirectoryGroup>();
			for (Measurement m1 : this.items) {

				// The speaker coordinate text is the grouping key, so measurements with equal
				// speaker placement share a part.
				String dir2 = m1.room.describe(activity, Room.MODE_SPEAKER_COORDS);
				DirectoryGroup ms = m4.get(dir2);

				if (ms != null) {
					ms.items.add(m1);
				} else {
					// Each part loads the RoomModeSeries of the parent's directory; if that fails
					// the measurement is left out of the parts with a logged error.
					RoomModeSeries dir = RoomModeSeries  .findOrLoad( this.dirName, activity);
					if (dir != null) {

						final Vector<Measurement> vm3 = new Vector<Measurement>();
						vm3.add(m1);
						ms = new DirectoryGroup(vm3, this.dirName,  this.prefix, dir, activity);
						m4.put(dir2, ms);
					}
					else{
						Logger.logError(activity, logTag, "35958 ms2==null dirName="+ this.dirName + " m="+m1.getTitle(true), null);
					}
				}
			}
			this.subgroups = m4;
			// Channel pairs of the whole group are computed before the parts are built.
			this.computeMatches();
			int  n2 = 0;
			// with several subgroups, each prefix gets a letter suffix, cycling a..z
			char range[] = new char[]{'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'} ;
			for (String s4 : this.subgroups.keySet()) {
				DirectoryGroup ms = this.subgroups.get(s4);
				// With two or more parts each prefix gets a letter: config "2" yields "2a", "2b";
				// after 'z' the letters start again at 'a'. A single part keeps the plain prefix.
				ms.prefix =ms.prefix +  (this.subgroups.size() >= 2 ? ""+range[n2]: "");
				n2 =  (n2 < range.length-1?n2 + 1:0);
				// Each part needs its own matches before buildComponents, which reads matchGroup.
				ms.computeMatches();
				ms.buildComponents(s,false);
			} 
			// The parent is built last with the root flag set; each group keeps its own flag,
			// which toString reports.
			this.buildComponents(s,true);
		}

		/**
		 * Titles of all measurements separated by single spaces.
		 */
		String joinNames() {
			StringBuilder sb = new StringBuilder();
			for (Measurement m : this.items) {
				sb.append(0 < sb.length() ? " " : "");
				sb.append(m.getTitle(false));
			}
			return sb.toString();
		}

		String displayName() {
			return this.dirName.startsWith("LIST_") ? this.dirName.substring(5) : this.dirName;
		}

		/**
		 * Earliest measurement date, starting from the current time, so an empty group or future
		 * dates only yield now; printed as day.month.year hours:minutes:seconds.
		 */
		String earliestDate() {
			SimpleDateFormat sdf_date = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
			Date now = new Date();
			for (Measurement m : this.items) {
				if (m.date.before(now)) {
					now = m.date;
				}
			}
			return sdf_date.format(now);
		}
 
		/**
		 * Builds all helpers of this group from the current settings: per measurement a mode
		 * summary, LEV result and floor-bounce validation, skipping nulls, then the report
		 * objects. matchGroup must be set by computeMatches beforehand, else the channel metric
		 * stays null.
		 */
		void buildComponents(PlotSettings s, boolean loaded) {
			this.loaded = loaded;
    			// Ranges in use: channel equality 220...3000 Hz, room mode time 40...120 ms,
    			// direct sound 5...80 ms, indirect end 1500 ms and room mode band 30...180 Hz,
    			// each default applying when its setting is unreadable.
    			int h_min =AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get( minMaxChannelEqHzKey), 220),
    			  		 h_max= AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get( minMaxChannelEqHzKey) , 3000),

    			  		 h_min_2= AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get( minMaxRoomModeMsKey), 40),
    			 		 h_max_2= AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(  minMaxRoomModeMsKey) , 120),

    			directStart = AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get( directSoundStartEndMsKey), 5),
    			directEnd = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(  directSoundStartEndMsKey) , 80),
    			 indirectend = AppUtils.parseIntOrDefault(ApplicationHifiApps.sharedLogic.settings.get( inDirectSoundEndMsKey), 1500),
    			  indirectend2 = indirectend,
    			  h_min_3 = AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get( PlotSettings.minMaxRoomModeHzKey), 30),
    			  h_max_3 = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get( PlotSettings.minMaxRoomModeHzKey), 180)
    			;
			Vector<ModeSummary> allGroup = new Vector<ModeSummary>();
			Vector<LevelResult> allLevel = new Vector<LevelResult>();
			Vector<ValidationResult> allGroup2 = new Vector<ValidationResult>();
			for (int i = 0; i < this.items.size(); i++) {
				Measurement m = this.items.get(i);
				ModeSummary item = RoomModeSeries.classifyMode(activity, m, h_min, h_max, h_min_3, h_max_3, h_min_2, h_max_2);
				if (item != null) {
					allGroup.add(item);
				}
				LevelResult item2 = RoomModeSeries.computeLev(activity, m,   directStart, directEnd, indirectend);
				if (item2 != null) {
					allLevel.add(item2);
				}
				ValidationResult item3 = RoomModeSeries.validateSetup(activity, m);
				if (item3 != null) {
					allGroup2.add(item3);
				}

			}
			PairMetric one=null;
			if (this.matchGroup != null && this.matchGroup.channelResults != null ) {
				 one= new PairMetric(this.matchGroup.channelResults);
			}
			    
			// The root flag is passed on to the response analysis as well.
			RoomModeSeries.ResponseAnalysis entry = new RoomModeSeries.ResponseAnalysis(this.items,    activity,  h_min_3, h_max_3, h_min_2, h_max_2, loaded);
			
			// s.new binds the inner instances to the given PlotSettings, whose activity they use.
			this.pageBlock =s.new FrequencyReport(activity,entry,this);
			
			ModeSummary two = new ModeSummary(allGroup);
			this.feedback = new ChannelEqSetup(two, activity);
			this.owner = new ReverbAnalyzer( activity );
			this.table = new RoomTable( activity, allGroup2);
			LevelResult c = new LevelResult(allLevel);
			this.calculation=s.new ResultBuilder(c, this.owner, this.items, activity);
			RoomModeSeries.PlaceEvaluation summary = new RoomModeSeries.PlaceEvaluation(one,two);
			// Summary comes last since it needs matchGroup, table and owner created above.
			this.summary = s.new Summary( activity,this, summary,matchGroup , table, owner);
		} // end buildComponents

		@Override
		public String toString() {
			return (new StringBuilder()) .append(this.joinNames())
					 .append( this.loaded ? " =ROOT= " : " _NOT_ root ")
					.append(" vmOneBundle.size()=").append(this.items.size()


			).toString();
		}
	} // end inner class DirectoryGroup

}
