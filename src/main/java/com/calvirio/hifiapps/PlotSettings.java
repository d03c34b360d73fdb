package com.calvirio.hifiapps;

import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.analysis.RoomModeSeries.LevelResult;
import com.calvirio.hifiapps.analysis.RoomModeSeries.ModeSummary;
import com.calvirio.hifiapps.analysis.RoomModeSeries.ResultBase;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.ValueColor;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * Builds the HTML sections of the measurement report: summary, titles,
 * the reverberation table and the evaluation tables.
 */
public class PlotSettings {
	private static final String TAG = "z3";
    public static String KEY_LABEL = "allplugins";
    public static String KEY_TITLE = "<!--$BTN_JS_SHOP$-->";
 	public String configName;

 	static String[] labels = new String[] { "66ff00", "ff9900", "ffff00", "f22f00", "f44f00", "66ffaa", "aaff00", "ff99ff", "ffffaa", "ff3300" };
	static String KEY_DIR = "#77FF77";// green
	static String colorYellow = "#FFFF00";
    static String KEY_LEVEL = "#FF2D00";// orange

 	private boolean loaded = false;

    public static String configDir = "config";
	public static String defaultConfigName = "default";
    public static String configIndexFile = "last_config.xml";
    public static String configKey = "currentConfig";

    public static String htmlConfigKey = "htmlconfiguration";
    public static String peakLabel = "textBlocks_improvement";
    public static String configPrefix = "textBlocks_criteria_suggestions";

    public static String showFrKey = "showFR";

    public static String sectionPrecision = "showIR";
    public static String sectionEnvironment = "showT60";
	public static String KEY_ROOT = "showWF";
    public static String KEY_SPEAKER = "showSP";
	public static String sectionSix = "showROOM";
    public static String gradeNamesKey = "gradeNames";

    public static String KEY_VALUE = "gradeColors";
	public static String warningText = "frDeviationDb";
	public static String bassLabel = "criteriaPorousAbsorberHz";
	public static String criteriaPorousAbsorberCm = "criteriaPorousAbsorberCm";
	public static String KEY_TIME = "criteriaResonanceAbsorberFWHM";

    public static String showTextBlocksEvaluation = "textBlocks_evaluation";
    public static String delayRangePref = "minMaxPreferredReverberationMs";
	public static String minMaxPorousHz = "fMinMaxT60Hz";
	public static String KEY_DISTANCE = "tMinMaxT60Ms";
	public static String t60StartEndDbKey = "t60startEndDB";
	public static String edtStartEndDbKey = "edtStartEndDB";
    public static String minMaxRoomModeHzKey = "fMinMaxRoomModeHz";
    public static String headerText = "tMinMaxRoomModeMs";
    public static String roomModeAvgDbKey = "roomModeAvgDB";
    public static String roomModePeakDbKey = "roomModePeakDB";
    public static String KEY_CONFIG = "bassSeatToSeatAvgDB";
    public static String bassRippleAvgDbKey = "bassRippleAvgDB";

	// --------------------
	public static String minMaxFloorBounceHzKey = "fMinMaxFloorBounceHz", KEY_NOTE = "tMinMaxFloorBounceMs", floorBounceDbKey = "floorBounceDB";
	// --------------------
    public static String minMaxChannelEqHzKey = "fMinMaxChannelEqHz";
	public static String channelEqMsKey = "tMinMaxChannelEqMs";
	public static String channelEqDbKey = "channelEqDB";
	// --------------------
	public static String irStdDevKey = "irStdDevDirectSound0best100worst";
	public static String minMaxWallReflectionHzKey = "fMinMaxWallReflectionHz";
	public static String minMaxWallReflectionMs = "tMinMaxWallReflectionMs", wallReflectionDbKey = "wallReflectionDB";
	public static String minMaxEqHzKey = "fMinMaxEQHz";
	public static String maxEqDbKey = "maxEQdB";
	public static String irSmoothnessDbKey = "iRSmoothnessDB";

	public static String directSoundStartEndMsKey = "directSoundStartEndMs";
	public static String inDirectSoundEndMsKey = "inDirectSoundEndMs";

    public static String extraKey = "string0";
	public static String extraValue = "0";

	public static String badLabel = "string1";
	public static String oneKey = "1";

    public static String checkedValue = "checked";

    public static String avgRippleLabel = "Avg. ripple ", fluctuationLabel = "Fluctuation of max. values";

	/**
	 * Keyed by series directory. Insertion order is the order in which each series' first
	 * measurement was seen, and every report section iterates in that order.
	 */
	LinkedHashMap<String, SummaryData> configs = new LinkedHashMap<>();
	ResponseActivity activity;
    SetupPreferenceActivity.BuildConfiguration settings;
	PlacementAdvisor analysis;
	Vector<Measurement> measurements;

    /**
     * Groups the activity's measurements by series directory into configs. Each series gets its
     * own SummaryData, numbered "1", "2", … in the order its first measurement appears.
     */
    PlotSettings(ResponseActivity activity) {
        this.activity = activity;
        settings = SetupPreferenceActivity.getBuildConfig(activity);
        analysis = new PlacementAdvisor();
        measurements = this.activity.getMeasurements();

        PlotSettings.initSettings(null, this.activity, "new");

        int nConfig = 1;
        for( Measurement m : measurements) {
            m.load(this.activity, "ResponseActivityHtml", Measurement.ReloadMode.RELOAD_FROM_HD);
            String seriesDir = m.getSeriesDir(true);
            SummaryData s = configs.get(seriesDir);
            if (s == null) {
                RoomModeSeries ms2 = RoomModeSeries.findOrLoad(seriesDir, this.activity);
                if (ms2 != null) {
                    // nConfig only advances when a series loads, so config numbers have no gaps
                    // even when some series fail to load.
                    s = new SummaryData(new Vector<>(), seriesDir, "" + nConfig, ms2, activity);
                    nConfig++;
                    s.measurements.add(m);
                    configs.put(seriesDir, s);
                } else {
                    // The measurement is dropped from the report. Nothing is stored under this
                    // seriesDir, so a later measurement of the same series tries findOrLoad again.
                    Logger.error(this.activity, TAG, "15558 ms2==null seriesDir=" +seriesDir + " m=" + m.getName(this.activity), null);
                }
            } else {
                s.measurements.add(m);
            }
        }
        // attach runs only after grouping has finished, so each SummaryData sees its complete
        // measurement list.
        for( String id: configs.keySet()) {
            configs.get(id).attach(this);
        }
    }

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
        boolean printedHeader = false;
        for (String key: configs.keySet()) {
            SummaryData s =  configs.get(key);
            // top row with configuration
            sb.append("<thead> <tr>           <th colspan=\"4\">" + s.getTitle() + " | " + s.getSubtitle() + "</th>           </tr>  </thead>\n ");
            sb.append("<tbody>");
            // Safe to index 0: a SummaryData is only created together with its first measurement.
            Measurement m = configs.get(key).measurements.get(0);
            // The distance/position header row is printed once, from the first series' first
            // measurement, not once per series.
            if (!printedHeader) {
                sb.append("  <tr> <td>"+AppUtils.pickStringByLanguage("Distances", "Abst&auml;nde")+" [cm] </td> <td>" +
                        m.room.toHtml(activity, Room.MODE_MIC_NAMES)+
                        "</td> <td>" +
                        m.room.toHtml(activity, Room.MODE_SPEAKER_PAIRS) +
                        "</td>" +
                        " <td>" +
                        m.room.toHtml(activity, Room.MODE_POSITIONS) +
                        "<br/>"+
                        AppUtils.pickStringByLanguage("if changed", "(leer=wie vor)")+"</td> </tr>  "
                );
                printedHeader = true;
            }

            String lastMicPosition = "";
            String lastSpeakerPosition = "";
            String lastColor = "#000000";
            String spanString = "";
            for (int mindex =0; mindex < configs.get(key).measurements.size(); mindex++ ) {
                Measurement m0 = configs.get(key).measurements.get(mindex);

                // Consecutive measurements at the same position collapse into one table row. Each
                // one's swatch is queued in spanString, and the row is written at the last
                // measurement of the run. Example: A and B share a position and C differs, so the
                // row for B shows A's swatch, then B's swatch.
                if (mindex < configs.get(key).measurements.size() - 1 && configs.get(key).measurements.get(mindex + 1).room.isSamePosition(activity, m0.room, true, true) ) {
                    // same position as the next measurement: listed together in the next row
                    spanString += "<span style=\"background-color:"+m0.color+";\">&nbsp;</span>&nbsp;"+m0.getLabel()+"&nbsp;";
                    // The sphere in the row being built uses the previous same-position
                    // measurement's colour for its text and border. It stays black when the row
                    // holds a single measurement.
                    lastColor = m0.color;
                } else {
                    sb.append("");
                    sb.append("<tr><td>");
                    // Labels of 3 or more characters lose their first two characters, so a
                    // 5-character label shows its last 3. Shorter labels are shown whole.
                    String labelText = m0.getLabel().length() >= 3 ? m0.getLabel().substring(2) : m0.getLabel();
                    sb.append("<div class=\"sphere_for_legend\" style=\"background-color:" + m0.color + ";  color:"
                            + lastColor + "; border-color:"
                            + lastColor + "; \">" + labelText + "</div>&nbsp;&nbsp;");
                    sb.append(spanString + "<span style=\"background-color:" + m0.color + ";\">&nbsp;</span>&nbsp;" + m0.getLabel()
                                    + "");
                    spanString = "";
                    // Reset so the next group starts without swatches and with a black border.
                    lastColor = "#000000";
                    String d = m0.room.toHtml(activity, Room.MODE_MIC_DISTANCES);
                    String dPair = m0.room.toHtml(activity, Room.MODE_PAIR_DISTANCES);
                    String micPosition = m0.room.toHtml(activity, Room.MODE_MIC_COORDS);
                    String speakerPosition = m0.room.toHtml(activity, Room.MODE_SPEAKER_COORDS);
                    // A coordinate string identical to the previous row's is blanked, leaving only
                    // changes visible. Tracking restarts for every series because the variables
                    // are reset before the loop.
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
                    sb.append("</td> <td>" + d + " </td> <td>" + dPair + "</td>"
                            +
                            "<td>" + micPosition + speakerPosition + "</td></tr>\n"
                    );
                }
            }

            sb.append(" <tr> <td>"+AppUtils.pickStringByLanguage("Specification", "Messvorschrift")+"</td> <td colspan=\"3\">" + m.room.specification + " </td> </tr>\n");
            Room room = m.room;
            String microphone = room.microphone;
            if (microphone == null) {
                microphone = "unknown";
            }
            String calibratedText;
            // "(calibrated)" requires a non-null, non-empty calibration string.
            if (room.calibration != null && room.calibration.length() > 0) {
                calibratedText = " (calibrated)";
            } else {
                calibratedText = "";
            }
            sb.append(" <tr> <td>"+AppUtils.pickStringByLanguage("Device", "Ger&auml;t")+"</td> <td colspan=\"3\">" + m.device + " </td> </tr>\n");
            sb.append(" <tr> <td>"+AppUtils.pickStringByLanguage("Microphone", "Mikrofon")+"</td> <td colspan=\"3\">" + microphone + calibratedText + " </td> </tr>\n");
            sb.append(" <tr> <td>"+AppUtils.pickStringByLanguage("Samplerate", "Samplerate")+"</td> <td colspan=\"3\">" + m.sampleRate + " </td> </tr>\n");
            // Locale.ENGLISH keeps the decimal and digit format independent of the device locale.
            // The same applies to the other String.format calls here.
            sb.append(" <tr> <td>Logsweep</td> <td colspan=\"3\">" + String.format(Locale.ENGLISH, "%.0f - %.0f Hz, %.0f s", m.sweepStartHz, m.sweepEndHz, m.sweepDurationS) + " </td> </tr>\n");
            sb.append("</tbody>\n");
        }
        sb.append("</table>\n");
        return sb.toString();
    }

    private String buildTitleHtml(String placeholder) {
        StringBuilder titleBuilder = new StringBuilder();
        if (configs.keySet().size() == 0) {
            titleBuilder.append(activity.getString(com.calvirio.sp_setup.R.string.please_select_at_least_1_m));
        } else {
            Iterator<String> i = configs.keySet().iterator();
            while (i.hasNext())
            {
                String seriesName = i.next();
                // Only the measurements-title placeholder produces text. Any other placeholder
                // yields an empty string when series exist.
                if ("$MEASUREMENTS_TITLE$".equals(placeholder)) {
                    // replace removes "LIST_" anywhere in the name, unlike the reverberation
                    // table, which strips it only as a prefix.
                    titleBuilder.append(seriesName.replace("LIST_", ""));
                    // "<br/>" separates names but is not appended after the last one.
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
        // ranges and ranges2 are parallel arrays: column i spans ranges[i] to ranges2[i]. Both
        // must keep the same length and order.
        StringBuilder sb = new StringBuilder();
        sb.append("<div style=\"overflow-x:auto;\">\n<table class=\"table\">");
        sb.append("<tbody>\n");

        sb.append("<tr><td>&nbsp;</td>");// separator + ranges
        for (int i=0; i < ranges.length; i++) {
            // Where start and end are equal (EDT…T60), the header shows one label. The millisecond
            // columns show a span such as "5-25". Even columns are shaded, using the same parity
            // as the value cells below.
            sb.append("<td" + (i % 2 == 0 ? " bgcolor=\"#ddd\"":"") +">" + describeFlags(ranges[i]) + ((ranges[i] != ranges2[i]) ? ("-" + describeFlags(ranges2[i])) : "") + "</td>");
        }
        sb.append("</tr>\n");
        // Any exception ends the data rows, but the footer and closing tags are still appended, so
        // the HTML stays well-formed.
        try {
            Iterator<String> keys = configs.keySet().iterator();
            // With no setting stored, the T60 fit runs from the fallbacks -5 to -30 dB.
            int startDb = AppUtils.parseRangeStart(
                    ApplicationHifiApps.sharedLogic.settingValues
                            .get(t60StartEndDbKey),
                    -5);
            int endDb = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settingValues
                    .get(t60StartEndDbKey), -30);
            while( keys.hasNext()) {
                String key = keys.next();
                String keyText = key.startsWith("LIST_") ? key.substring(5) : key;
                sb.append("<tr> <td colspan=\"" + (ranges.length + 1) + "\""
                    + ">"
                    + keyText + "</td></tr>\n");

                Vector<Measurement> seriesMeasurements = configs.get(key).measurements;
                for (Measurement m : seriesMeasurements) {

                    sb.append("<tr><td>" + m.getLabel() + " </td>");

                    // The dB bounds are passed as magnitudes ORed with FLAG_DB, so -5 becomes
                    // FLAG_DB | 5.
                    Measurement.Flags flags = m.computeReverberation(activity,
                                    Measurement.Flags.FLAG_DB | Math.abs(startDb), Measurement.Flags.FLAG_DB | Math.abs(endDb));

                    for (int rcnt=0; rcnt < ranges.length; rcnt++) {
                        // flags.value is read right after evaluateRange for the same column. The
                        // one Flags object is reused across all columns of a measurement.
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
            Logger.error(activity, TAG, "46481 ", ex);
        }

        // colspan 10 is the label column plus the nine range columns. It must follow the length of
        // ranges.
        sb.append("<tr><td colspan=\"10\">"+AppUtils.pickStringByLanguage("Values in ms", "Werte in ms")+"</td></tr>\n");

        sb.append("</tbody>\n");
        sb.append("</table>\n</div>\n");

        return sb.toString();
    }

    private String buildEvaluationHtml(String placeholder) {
        // With no series, the JavaScript placeholder gets an empty string, so the "select a
        // measurement" text never lands inside a script.
        if (configs.size() == 0) {
            if (placeholder.equals("$EVAL_JAVASCRIPT_BASS_DETAILS$")) {
                return "";
            } else {
                return activity.getString(
                                com.calvirio.sp_setup.R.string.please_select_at_least_1_m)
                                + "<br/>";
            }
        }
        StringBuffer sb = new StringBuffer();
        int index = 0;
        Iterator<String> iter = configs.keySet().iterator();
        while (iter.hasNext()) {
            // Each series is wrapped separately: a failure is logged and the remaining series
            // still render. index only advances on success.
            try {
                String k = iter.next();
                SummaryData specification = configs.get(k);
                AppUtils.assertTrue(specification != null, "45675 ");

                String keyText;
                // With a single series, no bold title prefix is passed to the detail builders.
                if (configs.size() == 1) {
                    keyText = null;
                } else {
                    keyText = "<b>" + specification.getTitle() + "</b> ";
                }
                if (placeholder.equals("$EVAL_JAVASCRIPT_BASS_DETAILS$")) {
                    // index * 1000 gives each series its own offset: 0, 1000, 2000, …
                    sb.append(specification.bassEvaluation
                            .buildJavascript(specification, index * 1000));
                } else if (placeholder.equals("$EVAL_BASS_DETAILS$")) {
                    sb.append(specification.bassEvaluation.buildBassDetails(keyText,
                                    index * 1000));
                } else if (placeholder.equals("$SUGGESTIONS_EQUALIZER$")) {
                    sb.append(specification.bassEvaluation.buildEqualizerSuggestions(specification, keyText, index * 1000));
                } else if (placeholder.equals("$EVAL_PRECISION_DETAILS$")) {
                    sb.append(specification.precisionEvaluation.buildPrecisionDetails(keyText));
                } else if (placeholder.equals("$EVAL_LEV_DETAILS$")) {
                    sb.append(specification.levelEvaluation.buildLevelDetails(specification, keyText));
                } else {
                    sb.append("<table class=\"table\">");

                    sb.append(buildHeaderHtml("Measurement", "f &uarr; [Hz]", "f &darr; [Hz]",
                                    "&Delta;dB", "Grade", "User"));

                    for (Iterator<Measurement> i = specification.measurements.iterator(); i
                            .hasNext();) {
                        Measurement m = i.next();

                        if (placeholder.equals("$EVAL_WALL_REFLECTIONS$")) {
                            // The wall-reflection band falls back to 80–220 Hz when the setting is
                            // absent.
                            int minHz = AppUtils.parseRangeStart(
                                    ApplicationHifiApps.sharedLogic.settingValues
                                            .get(minMaxWallReflectionHzKey),
                                    80);
                            int maxHz = AppUtils.parseRangeEnd(
                                    ApplicationHifiApps.sharedLogic.settingValues
                                            .get(minMaxWallReflectionHzKey),
                                    220);
                            for (ResultBase results : m.findWallReflections(activity, minHz, maxHz)) {
                                ValueColor dbDecay = new ValueColor(activity, results.levelDb, null, null,
                                        wallReflectionDbKey);

                                // The second frequency column is 1.5 × the found frequency, e.g.
                                // 100 Hz shows 150.
                                sb.append(buildRowHtml(
                                        dbDecay.color, null,
                                        m.getLabel(),
                                        String.format(Locale.ENGLISH, "%.0f", results.frequency),
                                        String.format(Locale.ENGLISH, "%.0f", results.frequency * 3 / 2),
                                        String.format(Locale.ENGLISH, "%.0f", results.levelDb),
                                        dbDecay.gradeText));
                            }
                        } else if (placeholder.equals("$EVAL_FLOOR_BOUNCES$")) {
                            ResultBase r = m.findFloorBounce(activity);
                            int minHz = AppUtils.parseRangeStart(
                                    ApplicationHifiApps.sharedLogic.settingValues
                                            .get(minMaxFloorBounceHzKey),
                                    80);
                            double maxHz = AppUtils.parseRangeEnd(
                                    ApplicationHifiApps.sharedLogic.settingValues
                                            .get(minMaxFloorBounceHzKey),
                                    220);
                            // A floor bounce is listed only if its frequency lies inside the
                            // configured band, inclusive at both ends.
                            if ((maxHz >= r.frequency)
                                    && (minHz <= r.frequency)) {
                                ValueColor score = new ValueColor(activity, r.levelDb, null, null,
                                        floorBounceDbKey);

                                sb.append(buildRowHtml(score.color, null,
                                        m.getLabel(),
                                        String.format(Locale.ENGLISH, "%.0f", r.frequency),
                                        String.format(Locale.ENGLISH, "%.0f", r.frequency * 3 / 2),
                                        String.format(Locale.ENGLISH, "%.0f", r.levelDb),
                                        score.gradeText));
                            }
                        }
                    }
                    sb.append("</table>\n");
                }
                index++;
            } catch (Exception ex) {
                Logger.error(activity, TAG, "43967 _key=\""+placeholder+"\"", ex);
            }
        }
        // The frequency-response drawing script is appended once, after all series, even if some
        // series failed.
        if (placeholder.equals("$EVAL_JAVASCRIPT_BASS_DETAILS$")) {
            sb = appendDrawFrScript(activity, sb);
        }
        return sb.toString();
    }

    static class ChannelEqSetup implements Serializable {
        ResponseActivity activity;
        ModeSummary centerFrequencies;

        ChannelEqSetup(ModeSummary channelSummary, ResponseActivity activity0) {
            activity = activity0;
            AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settingValues.get(minMaxChannelEqHzKey), 220);
            AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settingValues.get(minMaxChannelEqHzKey), 3000);
            centerFrequencies = channelSummary;
            initialize();
        }

        private void initialize() {
        }
    }

    /** Builds SuggestionResult. */
    class ResultBuilder {
        private Vector<Measurement> measurements;
        ReportHelper reportHelper;
        ResponseActivity activity;
        LevelResult spec;

        ResultBuilder(LevelResult spec, ReportHelper reportHelper, Vector<Measurement> measurements, ResponseActivity activity) {
            this.activity = activity;
            this.spec = spec;
            this.measurements = measurements;
            this.reportHelper = reportHelper;
        }

        /**
         * Combines the rating of the measurements themselves with the rating of their differences
         * into one ValueColor.
         */
        ValueColor buildResult() {
            ValueColor scoreText = reportHelper.rateMeasurements(measurements);
            ValueColor myDiffText = reportHelper.rateDifferences(measurements);

            return new ValueColor(activity, scoreText, myDiffText);
        }

        StringBuilder appendDescription(SummaryData s, String label) {
            return new StringBuilder().append(reportHelper.describe(s, label));
        }
    }
}
