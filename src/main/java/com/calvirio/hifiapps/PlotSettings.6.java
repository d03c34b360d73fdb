/*
 * Builds the HTML and inline JavaScript for a frequency-response report: a bass summary table, a
 * room-mode table with per-seat peak levels and listening-test rows, and per-group level arrays
 * plus slide placeholders for the page's drawFR script. FrequencyReport reads its own data and
 * measurements fields and the outer activity, and colours cells through ValueColor using the
 * static key strings. buildRangeSection writes the summary rows and then appends buildTable's
 * room-mode table. buildPeakTables and buildSlides both group measurements with
 * buildFrequencyGroups and number each group as idGroup plus its index, so the script array dB<n>
 * and the div ids "<n>.k" refer to the same group when both get the same arguments.
 */
package com.calvirio.hifiapps;

import com.calvirio.hifiapps.analysis.FrequencyBands;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.ValueColor;

import java.io.Serializable;
import java.util.Locale;
import java.util.Vector;

public class PlotSettings {
    /**
     * Tag passed to Logger.logError when a room-mode table row fails.
     */
    private static final String logTag = "PlotSettings";
    /**
     * Key strings: the range keys are looked up in sharedLogic.settings, and the dB keys are
     * passed as the last ValueColor argument to pick how a value is coloured.
     */
    public static String minMaxPreferredReverberationMsKey;
    public static String KEY_TITLE;
    static String[] colorHexes;
    static String colorGreen;
    public static String delayResult;
    public static String floorEqLevelDbKey;
    public static String floorReductionDbKey;
    public static String t60StartEndDbKey;
    public static String bassRange;
    public static String samplingRate;
    public static String showWfKey;
    public static String bassSeatToSeatAvgDbKey;
    public static String KEY_LABEL;
    public static String minMaxRoomModeHzKey;
    public static String roomModePeakDbKey;
    public static String minMaxFloorBounceMsKey;
    public static String bassRippleAvgDbKey;
    public static String showFrKey;
    public static String sweepKey;
    public static String minMaxEqHzKey;
    public static String minMaxChannelEqHzKey;
    /**
     * Outer activity: FrequencyReport is a non-static inner class, so its getString, feature
     * checks and ValueColor calls all use this field.
     */
    ResponseActivity activity;

    /**
     * Replaces the five HTML-special characters with entities and copies every other character, so
     * "a<b" becomes "a&lt;b"; String.valueOf turns a null argument into the text "null".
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

    /**
     * Serializable holder pairing a channel's mode summary with the activity it was created for.
     */
    static class ChannelEqSetup implements Serializable {
        RoomModeSeries.ModeSummary channel;
        ResponseActivity activity;

        ChannelEqSetup(RoomModeSeries.ModeSummary channel, ResponseActivity act) {
            activity = act;
            AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(minMaxChannelEqHzKey), 220);
            AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(minMaxChannelEqHzKey), 3000);
            this.channel = channel;
            initialize();
        }

        private void initialize() {
        }
    }

    /**
     * Inner helper that applies the owner ReportHelper's rating methods to one measurement set.
     */
    class ResultBuilder {
        private Vector<Measurement> measurements;
        ReportHelper owner;
        RoomModeSeries.LevelResult spec;
        ResponseActivity activity;

        ResultBuilder(RoomModeSeries.LevelResult lev, ReportHelper owner, Vector<Measurement> measurements, ResponseActivity act) {
            this.activity = act;
            this.spec = lev;
            this.measurements = measurements;
            this.owner = owner;

        }

        /**
         * Asks the owner for a ripple colour and a deviation colour of the same measurements and
         * combines both into one ValueColor.
         */
        ValueColor buildResult() {
            ValueColor colour1 = owner.rippleColor(measurements);
            ValueColor colour2 = owner.deviationColor(measurements);
            return new ValueColor(activity, colour1, colour2);
        }

        /**
         * Wraps the owner's description text for the given summary and row label in a fresh
         * builder, so callers can keep appending to it.
         */
        StringBuilder appendDescription(SummaryData measurementsTemp, String rowLabel) {
            return new StringBuilder().append(owner.buildDescription(measurementsTemp, rowLabel));
        }
    }

    public class FrequencyReport {
        /**
         * Analysis whose modes, measurements, avgRippleDb, error and range are rendered by
         * buildTable and buildRangeSection.
         */
        RoomModeSeries.ResponseAnalysis data;
        SummaryData measurements;

        /**
         * Renders the room-mode table: one column per mode in data.modes plus a final ripple
         * column, then wavelength rows, then one row per measurement if the bass feature is
         * enabled.
         */
        private StringBuilder buildTable() {
            // room modes table
            StringBuilder table = new StringBuilder("<table class=\"table\">");
            Vector<RoomModeSeries.RoomMode> modes = data.modes;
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
            // The header of the ripple column shows the minMaxRoomModeHzKey range, falling back to
            // 30 and 180 Hz.
            table.append("<th>" + AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(minMaxRoomModeHzKey), 30) +
                    " - " + AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(minMaxRoomModeHzKey), 180) +
                    " Hz </th>");
            table.append("</tr> </thead>\n");

            table.append("<tbody>\n");
            table.append("<tr><td>" + AppUtils.pickStringByLanguage("Wavelength", "Wellenlänge") + "</td>");

            for (RoomModeSeries.RoomMode roomMode : modes) {
                // Wavelength is speedOfSound divided by the mode frequency; e.g. with speedOfSound
                // 343 and a 50 Hz mode this prints "6.9 m", and the quarter-wavelength row below
                // prints "1.7 m".
                table.append("<td>" + String.format(Locale.ENGLISH, "%.1f", SetupPreferenceActivity.speedOfSound / roomMode.frequency) + " m</td>");
            }
            table.append("<td></td></tr>");
            table.append("<tr><td>" + AppUtils.pickStringByLanguage("Wavelength", "Wellenlänge") + " / 4</td>");

            for (RoomModeSeries.RoomMode roomMode : modes) {
                table.append("<td>" + String.format(Locale.ENGLISH, "%.1f", SetupPreferenceActivity.speedOfSound / (roomMode.frequency * 4.0)) + " m</td>");
            }
            table.append("<td></td></tr>");
            // Without the sp_setup.bass feature the per-seat rows are replaced by one add-on
            // notice spanning all modes.size() + 2 columns.
            if (ApplicationHifiApps.sharedLogic.listeningConfig.isFeatureEnabled(activity, false, SetupPreferenceActivity.BuildConfiguration.Product.sp_setup, "sp_setup.bass")) {
                for (int pos = 0; pos < data.measurements.size(); pos++) {
                    try {
                        Measurement measurement = data.measurements.get(pos);
                        table.append("  <tr><td>" + escapeHtml(measurement.label()) + "</td>");
                        // peaks in this measurement
                        for (RoomModeSeries.RoomMode roomMode : modes) {
                            // -9999 marks a mode with no sample from this measurement; such a cell
                            // prints "-" but is still coloured from -9999.
                            double best = -9999;
                            for (RoomModeSeries.Extremum.ExtremumSample position : roomMode.samples) {
                                // Matches by object identity, so only samples that hold this exact
                                // Measurement instance count.
                                if (position.measurement == measurement) {
                                    best = Math.max(position.level, best);
                                }
                            }
                            ValueColor color = new ValueColor(activity, best, null, null, roomModePeakDbKey);
                            table.append("    <td style=\"background-color:" + color.colorHex + ";\">" +
                                    ((best == -9999)
                                            ? "-"
                                            : String.format(Locale.ENGLISH, "%.0f dB", best)) +
                                    "</td>\n");
                        }
                        // The ripple cell shows the analysis-wide average, so it has the same
                        // value in every seat row.
                        double value = data.avgRippleDb;
                        ValueColor color = new ValueColor(activity, value, null, null, bassRippleAvgDbKey);
                        table.append("    <td style=\"background-color:" + color.colorHex + ";\">" +
                                String.format(Locale.ENGLISH, "%.0f dB", value) + "</td>\n");
                        table.append("</tr>\n");

                        // listening test row after the last measurement of each speaker layout
                        {
                            // Measurements are compared by their speaker-coordinate description; a
                            // listening-test row follows only the last of a run of consecutive
                            // measurements with the same layout, so a layout that reappears later
                            // gets a second row.
                            String roomKey = measurement.room.describe(activity, Room.MODE_SPEAKER_COORDS);
                            boolean sameAsNext = pos != data.measurements.size() - 1
                                    && roomKey.equals(data.measurements.get(pos + 1).room.describe(activity, Room.MODE_SPEAKER_COORDS));
                            if (!sameAsNext) {
                                boolean hasData = false;
                                for (RoomModeSeries.RoomMode roomMode : modes) {
                                    // The listening-test row is written only when at least one
                                    // mode has a stored status for this layout.
                                    hasData |= roomMode.statusByName == null ? false : (roomMode.statusByName.get(roomKey) != null);
                                }
                                if (hasData) {
                                    // Closes the body and opens a new header block for the status
                                    // row, then reopens a body so the following seat rows stay
                                    // valid.
                                    table.append("</tbody><thead> <tr>\n");
                                    table.append(" <th >" + AppUtils.pickStringByLanguage("Listening Test", "H&ouml;rtest") + "</th>");

                                    for (RoomModeSeries.RoomMode roomMode : modes) {
                                        String val = roomMode.statusByName == null ? null : roomMode.statusByName.get(roomKey);
                                        String icon = "&nbsp;";
                                        if (val != null) {
                                            // OK, NOK and UNDEF statuses each map to their own
                                            // icon entity; any other or missing status leaves the
                                            // cell blank.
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
                        // An exception in one seat row is logged and the loop continues with the
                        // next measurement.
                        Logger.logError(activity, logTag, "45067 ", e);
                    }
                }
            } else {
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
            // rowLabel is inserted as given, without escaping, as a seven-column caption.
            StringBuilder table = new StringBuilder("<table class=\"table\">");
            if (rowLabel != null) {
                table.append("    <thead> <tr> <th colspan=\"7\">" + rowLabel + "</th>\n </tr> </thead>\n");
            }
            // When the analysis reports an error only the error row is written, and the room-mode
            // table is not appended.
            if (data.error != null) {
                table.append("      <tr>\n        <td>" + AppUtils.pickStringByLanguage("Evaluation impossible", "Bewertung nicht m&ouml;glich") + " </td>\n        <td colspan=\"2\">" + data.error + "</td>\n      </tr>\n");
                table.append("    </tbody>\n");
                table.append("</table>\n");
            } else {

                table.append("<tr><th>" + data.rangeLowHz + " - " + data.rangeHighHz + " Hz</th>" +
                        "<th colspan=\"2\"> " + AppUtils.pickStringByLanguage("Avg. Ripple in Frequency Response", "Durchschnittl. Welligkeit im Frequenzgang") + "</th>" +
                        "<th colspan=\"2\"> " + AppUtils.pickStringByLanguage("Avg. Deviation Seat to Seat", "Durchschnittl. Abweichung zw. H&ouml;rpl&auml;tzen") + "</th>" +
                        "<th colspan=\"2\"> " + AppUtils.pickStringByLanguage("Worst Room Modes", "St&auml;rkste Raummoden") + "</th></tr>\n");
                // Each sub-summary gets its own row labelled by its summaryKey, followed by a note
                // row if its room has a non-empty user note.
                if (measurements.subSummaries != null) {
                    String allLabel = "";
                    for (Object idObj : measurements.subSummaries.keySet()) {
                        SummaryData summ = measurements.subSummaries.get(idObj);
                        table.append(buildSummaryRow(summ, summ.summaryKey()));
                        allLabel = AppUtils.pickStringByLanguage("All", "Alle");
                        if (summ.roomModes != null) {
                            if (summ.roomModes.roomPropertyUserNote != null && summ.roomModes.roomPropertyUserNote.length() > 0)
                                table.append("      <tr>\n        <td>" + AppUtils.pickStringByLanguage("Note", "Notiz") + "</td>\n        <td colspan=\"6\">" + escapeHtml(summ.roomModes.roomPropertyUserNote) + "</td>\n      </tr>\n");

                        }
                    }
                    // summary row over all sub-summaries
                    if (measurements.subSummaries.size() > 1) {
                        // The combined row is written only with two or more sub-summaries;
                        // allLabel was set inside the loop, so it is "All" or "Alle" here.
                        table.append(buildSummaryRow(measurements, allLabel));
                    }
                }
                table.append("    </tbody>\n");
                table.append("</table>\n");
                // The room-mode table follows the summary table as a separate table in the same
                // builder.
                table.append(buildTable());

            }
            return table;
        }

        /**
         * Builds one seven-cell row: label, then value and colour cell pairs for ripple,
         * seat-to-seat deviation and the worst room mode.
         */
        private StringBuilder buildSummaryRow(SummaryData summ, String rowLabel) {
            RoomModeSeries.ResponseAnalysis ana = summ.modeSummary.analysis;
            String avg = String.format(Locale.ENGLISH, "%.0f dB", ana.avgRippleDb);
            ValueColor col = new ValueColor(activity, ana.avgRippleDb, null, null, bassRippleAvgDbKey);
            // A NaN deviation, such as when there is nothing to compare, prints "-" while the
            // colour cell is still computed.
            String dev = Double.isNaN(ana.avgDeviationDb) ? "-"
                    : String.format(Locale.ENGLISH, "%.1f dB", ana.avgDeviationDb);
            ValueColor colDeviation = new ValueColor(activity, ana.avgDeviationDb, null, null, minMaxFloorBounceMsKey);
            ValueColor colPeak = new ValueColor(activity, ana.worstLevel(), null, null, roomModePeakDbKey);
            // This feature check passes true where buildTable passes false as its second argument;
            // without the feature the peak text is replaced by the add-on notice.
            String peak = ApplicationHifiApps.sharedLogic.listeningConfig.isFeatureEnabled(activity, true, SetupPreferenceActivity.BuildConfiguration.Product.sp_setup, "sp_setup.bass") ? ana.peakDb + " dB at <br/>" + ana.peakHz + " Hz" : activity.getString(com.calvirio.sp_setup.R.string.needs_addon) + " <br/><span style=\"color:red;\"><b>Bass Range Setup</b></span><br />" + KEY_TITLE;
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
        private StringBuilder buildPeakTables(SummaryData summ, int idGroup) {

            StringBuilder table = new StringBuilder();
            boolean precisionPres = ApplicationHifiApps.sharedLogic.listeningConfig.isFeatureEnabled(activity, false, null, "sp_setup.eq_lev_prec", "ra_meter.eq_t60");
            // Bands come from FrequencyBands.frequencies limited to the minMaxEqHzKey range,
            // falling back to 50 and 4000 Hz; at least one band must fall inside it, since the
            // leading commas are stripped with substring(1).
            Vector<Vector<Measurement>> matrices = buildFrequencyGroups(summ);

            double min = AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(minMaxEqHzKey), 50);
            double max = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(minMaxEqHzKey), 4000);
            Vector<Double> fs = new Vector<Double>();
            for (int fi = 0; fi < FrequencyBands.frequencies.length; fi++) {
                if ((FrequencyBands.frequencies[fi] >= min) && (FrequencyBands.frequencies[fi] <= max)) {
                    fs.add(FrequencyBands.frequencies[fi]);
                }
            }
            for (int mi = 0; mi < matrices.size(); mi++) {
                Vector<Measurement> meas = matrices.get(mi);
                double[] avgs = new double[fs.size()];
                StringBuilder avgsStr = new StringBuilder();
                StringBuilder minmaStr = new StringBuilder();
                StringBuilder levelStr = new StringBuilder();
                StringBuilder callsStr = new StringBuilder();
                // Index i starts at 2 because slots 0 and 1 of each dB array hold the Avg. and EQ
                // entries; measurement i - 2 goes into slot i, matching the "id.i" divs in
                // buildSlides.
                for (int i = 2; i < meas.size() + 2; i++) { // 2 for EQ and average
                    avgsStr = new StringBuilder();
                    minmaStr = new StringBuilder();
                    Measurement meas0 = meas.get(i - 2);
                    int samplingRate0 = 1;
                    int maxLoop = meas0.sampleCount(activity, samplingRate0);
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
                            if (freq > f2) {
                                // The scan stops at the first sample above the band and the next
                                // band resumes there, which needs ascending sample frequencies and
                                // ascending bands; samples in the overlap of two bands count only
                                // for the lower one.
                                s0 = s;
                                break;
                            }
                            if (freq >= f1) {
                                double level = meas0.levelAt(s, samplingRate0);
                                // Levels are averaged as power: 80 dB and 86 dB give (1e8 +
                                // 3.98e8) / 2 = 2.49e8, which prints as 84 dB.
                                sum += Math.pow(10, level / 10);
                                count++;
                                min1 = Math.min(min1, level);
                                max1 = Math.max(max1, level);
                            }
                        }
                        sum = (count == 0) ? 0 : sum / count;
                        // avgs keeps the linear band power summed over the group's measurements so
                        // the EQ curve below can average them.
                        avgs[j] += sum;
                        double tmp = Math.log10(sum) * 10;
                        // Without the precision feature only even-indexed bands carry a value and
                        // odd ones print "0".
                        boolean include = precisionPres || j % 2 == 0;
                        avgsStr.append("," + (include ? String.format(Locale.ENGLISH, "%.0f", (count == 0) ? 0.0 : tmp) : "0"));
                        // With no samples in the band, max1 - min1 is hugely negative and is
                        // clamped up to 4; every spread is limited to 4 to 20 dB.
                        double range = max1 - min1;
                        if (range < 4.0) {
                            range = 4.0;
                        }
                        if (range > 20.0) {
                            range = 20.0;
                        }
                        minmaStr.append("," + String.format(Locale.ENGLISH, "%.0f", range));
                    }
                    callsStr.append("    {\"avg\": [" + avgsStr.substring(1) +
                            "], minmax: [" + minmaStr.substring(1) +
                            "], color: [\"" + meas0.color.substring(1) + "\"], assign: \"" + escapeJsString(meas0.label()) + "\"},\n");
                }
                // average values
                double sum = 0;
                int count = 0;
                for (int j = 0; j < avgs.length; j++) {
                    count++;
                    // avg is the mean over bands of the group's mean band level in dB.
                    sum += Math.log10(avgs[j] / meas.size()) * 10;
                }
                double avg = sum / (count == 0 ? 1.0 : count);
                avgsStr = new StringBuilder();
                minmaStr = new StringBuilder();
                levelStr = new StringBuilder();
                int eqCount = 0;
                for (int j = 0; j < avgs.length; j++) {
                    avgsStr.append(",0");
                    minmaStr.append(",4");
                    // The EQ curve is each band's level minus that mean, so band levels 84, 78 and
                    // 81 dB give 3, -3 and 0.
                    double tmp = Math.log10(avgs[j] / meas.size()) * 10 - avg;
                    // eqCount only advances when precision is off, and then follows j, so the same
                    // even-band rule applies as for the measurement curves.
                    boolean include = precisionPres || eqCount++ % 2 == 0;
                    String str = include ? String.format(Locale.ENGLISH, "%.0f", tmp) : "0";
                    levelStr.append("," + (str));
                }
                // Emits "let dB<id>" with the Avg. entry (all zeros, spread 4) and the EQ entry
                // first, followed by the measurement entries in callsStr.
                table.append(" let dB" + (idGroup + mi) + " = [    {\"avg\": [" + avgsStr.substring(1) +
                        "], minmax: [" + minmaStr.substring(1) +
                        "], color: [\"000000\"], assign: \"Avg.\"},\n    {\"avg\": [" + levelStr.substring(1) +
                        "], minmax: [" + minmaStr.substring(1) +
                        "], color: [\"000000\"], assign: \"EQ\"},\n");
                table.append(callsStr);
                table.append("        ];\n");
                // The emitted code assigns to dB and reads _rowId, so the surrounding script must
                // declare both where this text is inserted.
                table.append("  if(_rowId == " + (idGroup + mi) + ") {\n    dB = dB" + (idGroup + mi) + ";\n  }\n");
            }
            return table;
        }

        /**
         * For each measurement group, writes a table row whose left cell holds the clickable
         * "id.0" and "id.1" charts and an "id.eq" span, and whose right cell holds one "id.i" div
         * per measurement.
         */
        private StringBuilder buildSlides(SummaryData summ, int idGroup) {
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


                // Both charts are drawn as soon as the row is parsed, so drawFR must already be
                // defined earlier on the page.
                table.append("<script type=\"text/javascript\">\n");
                table.append("    drawFR( " + id + " , 0);\n");
                table.append("    drawFR( " + id + " , 1);\n");
                table.append("</script>");
            }
            return table;
        }
    }
}
