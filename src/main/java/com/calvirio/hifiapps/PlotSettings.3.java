/*
 * Generates HTML fragments for a measurement report. buildEvaluationHtml walks every position of
 * every configuration in configs and builds a text summary. It places each position's title along
 * three graded bars and one combined bar. For each position with more than one measurement, it
 * appends a floor plan from buildConfigHtml, followed by the legend from buildLegendHtml. The
 * floor plan puts the speakers and grouped microphone positions on one shared scale. The static
 * key fields name entries in ApplicationHifiApps.sharedLogic.settings, and
 * buildEnabledSectionsHtml reads them to choose which plot sections it renders through reflection.
 */
package com.calvirio.hifiapps;

import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.ValueColor;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

import static java.lang.Math.PI;
import static java.lang.Math.atan;
import static java.lang.Math.sqrt;

// Builds the HTML for the per-position comparison and the evaluation page.
public class PlotSettings {
    private static final String logTag = "PlotSettings";
    static String[] colorHexes;
    /**
     * The three gradient stops used by every bar on the evaluation page and by
     * buildCoordinateList; they are concatenated into CSS as they stand.
     */
    static String colorGreen;
    static String colorYellow;
    static String colorOrange;
    /**
     * Settings keys for the optional plot sections; a section is rendered only when its setting
     * equals checkedValue.
     */
    public static String showFrKey;
    public static String showIrKey;
    public static String showT60Key;
    public static String showWfKey;
    public static String showSpKey;
    public static String showRoomKey;
    public static String gradeNamesKey;
    public static String gradeColorsKey;
    public static String minMaxRoomModeMsKey;
    public static String frDeviationDbKey;
    public static String criteriaPorousAbsorberCm;
    public static String checkedValue;
    public static String minMaxChannelEqHzKey;

    /**
     * Insertion-ordered map whose values each hold a positions map of per-position summaries; its
     * iteration order fixes the order of the summary text, the markers and the floor plans.
     */
    LinkedHashMap<String,SummaryData> configs = new LinkedHashMap<>();

    /**
     * Passed to the logger, to bounds computation and color interpolation, and used as the
     * receiver of the reflective calls in buildEnabledSectionsHtml.
     */
    ResponseActivity activity;



    /**
     * Pairs a mode summary with the activity; the constructor reads the equalizer range setting
     * before storing the channel.
     */
    static class ChannelEqSetup implements Serializable {
        ResponseActivity activity;
        RoomModeSeries.ModeSummary channel;

        private void initialize() {
        }


        ChannelEqSetup(RoomModeSeries.ModeSummary channel,ResponseActivity activity) {
            this.activity = activity;
            // The start and end of the range string stored under minMaxChannelEqHzKey are parsed,
            // with 220 and 3000 handed in as fallback values.
            AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(minMaxChannelEqHzKey),220);
            AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(minMaxChannelEqHzKey),3000);

            this.channel = channel;
            initialize();
        }
    }

    /**
     * Computes one bounding box over all measurement rooms and groups the measurements by
     * microphone position. Each group becomes a marker with three pieces colored by the
     * configuration's grades. The method also emits speaker labels and, for a left/right pair, up
     * to two white circles, then wraps everything in a square box titled after the configuration.
     */
    private StringBuilder buildConfigHtml(SummaryData config) {
        StringBuilder result = new StringBuilder();
        try {
            // Maxima start at 0 and minima at 999999, so the box only tightens once measurements
            // are read; callers here pass only positions holding more than one measurement.
            double xMax = 0;
            double yMax = 0;
            double xMin = 999999;
            double yMin = 999999;
            for (Measurement measurement : config.measurements) {
                // computeBounds has to run before minX, maxX, minY and maxY are read from the
                // room.
                measurement.room.computeBounds(activity);
                xMax = Math.max(xMax, measurement.room.maxX);
                yMax = Math.max(yMax, measurement.room.maxY);
                xMin = Math.min(xMin, measurement.room.minX);
                yMin = Math.min(yMin, measurement.room.minY);
            }
            // One shared scale for both axes keeps the square box's aspect ratio; for x 0..400 and
            // y 100..300, maxScale is 400.
            double maxScale = Math.max(xMax - xMin, yMax - yMin);
            LinkedHashMap<String,String> positionMappings = new LinkedHashMap<>();
            // indices of measurements already merged into an earlier position, each as "|i|"
            String mappedMeasurements = "";
            Room.SpeakerConfig sl = null;
            Room.SpeakerConfig sr = null;
            // Indices already listed in mappedMeasurements are skipped, so only the first
            // measurement at each position produces a marker, and later ones at the same spot join
            // its group.
            for (int i1 = 0; i1 < config.measurements.size(); i1++) {
                if (mappedMeasurements.indexOf("|" + i1 + "|") < 0) {
                    Measurement m1 = config.measurements.get(i1);
                    Room.Position position1 = m1.room.currentMicrophone(activity);
                    Vector<Measurement> mic = new Vector<Measurement>();
                    mic.add(m1);
                    for (int i2 = i1 + 1; i2 < config.measurements.size(); i2++) {
                        Measurement m2 = config.measurements.get(i2);
                        Room.Position position2 = m2.room.currentMicrophone(activity);
                        if (position2.samePositionAs(position1)) {
                            mic.add(m2);
                            mappedMeasurements += "|" + i2 + "|";
                        }
                    }
                    // scoreFromRange turns a coordinate into the offset written before "%",
                    // measured from the minimum against maxScale; its last argument differs
                    // between the horizontal and vertical axis.
                    String style = "left: " + scoreFromRange(position1.posX, xMin, maxScale, false) + "%; " +
                            "top: " + scoreFromRange(position1.posY, yMin, maxScale, true) + "%; ";
                    // placeholder, replaced by the measurement names of this position
                    String micContent = "S123";
                    String key = "<div class=\"sphere wh30a\" style=\"" + style + "\">" + micContent + "</div>\n";

                    // The piece colors come from the configuration, not from the measurement, so
                    // every marker in one floor plan shows the same three colors.
                    String pieceContent = "  <div class=\"piece1 piece\" style=\"" + style + "\"> \n" +
                            "      <div class=\"piece-inner\" style=\"background: " + config.loPrecision.valueColor().color + ";\"></div>\n" +
                            "  </div>\n" +
                            "  <div class=\"piece2 piece\" style=\"" + style + "\">\n" +
                            "      <div class=\"piece-inner\" style=\"background: " + config.acoustic3D.valueColor().color + ";\"></div>\n" +
                            "  </div>\n" +
                            "  <div class=\"piece3 piece\" style=\"" + style + "\">\n" +
                            "      <div class=\"piece-inner\" style=\"background: " + config.balance.balanceValueColor().color + ";\"></div>\n" +
                            "  </div>\n";
                    // The map key is the pieces plus the marker div, so groups landing on
                    // identical coordinates share one entry, and their names are joined unless the
                    // new name already occurs in the collected text.
                    pieceContent = "<div> \n" + pieceContent + "</div>\n";
                    // Only the part after the first underscore is shown: "Cfg_P2" gives "P2", and
                    // a name without an underscore is kept whole.
                    String value = m1.getName();
                    int underscorePos = m1.getName().indexOf('_');
                    if (underscorePos >= 0) value = m1.getName().substring(underscorePos + 1);
                    if (positionMappings.get(pieceContent + key) != null) {
                        String previousValue = positionMappings.get(pieceContent + key);
                        if (previousValue.indexOf(value) <0) previousValue += value;
                        positionMappings.put(pieceContent + key, previousValue);
                    } else {
                        positionMappings.put(pieceContent + key, value);
                    }

                    // Speakers come from each group's first measurement; identical speaker divs
                    // are appended only once because result is searched first.
                    for (Room.SpeakerConfig s : m1.room.speakers) {
                        String speakerStyle = "<div class=\"speaker\" style=\"left: " +
                                scoreFromRange(s.posX, xMin, maxScale, false) + "%; top: " +
                                scoreFromRange(s.posY, yMin, maxScale, true) + "%;\">" + s.channelId + "</div>\n";
                        if (result.indexOf(speakerStyle) == -1) {
                            result.append(speakerStyle);
                        }
                        // The first speaker found with channel 'L' is kept for the rest of the
                        // loop; the same holds for 'R' below.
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

            // Both channels must exist at different spots, otherwise dx and dy would be zero and
            // both circles would sit on the midpoint.
            if ((sl != null) && (sr != null) && ((sl.posX != sr.posX) || (sl.posY != sr.posY))) {
                int dx = sl.posX - sr.posX;
                int dy = sl.posY - sr.posY;
                int mx = (sl.posX + sr.posX) / 2;
                int my = (sl.posY + sr.posY) / 2;
                // Each circle is offset perpendicular to the L-R line from its midpoint by the L-R
                // distance divided by sqrt(2). For L at (0,0) and R at (200,0), dx=-200 and dy=0,
                // so the points are (100,141) and (100,-141).
                int tx1 = mx + (int) (dy / sqrt(2));
                int ty1 = my + (int) (-dx / sqrt(2));
                int tx2 = mx + (int) (-dy / sqrt(2));
                int ty2 = my + (int) (dx / sqrt(2));
                // The circle size is 140000/maxScale, capped by the L-R distance as a percent of
                // maxScale: with maxScale 400 and distance 200, size goes from 350 to 50.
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

                // A circle is drawn only if its point lies strictly inside the square spanned by
                // the minimum corner and maxScale.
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

            // The speakers and circles go in first, then the position markers, and the title last.
            StringBuilder resultBuilder = new StringBuilder("<div class=\"squarebox bgimage\" >\n");

            // now add the speakers to the background
            resultBuilder.append(result);

            // now add the measurements
            for (String key1 : positionMappings.keySet()) {
                // The S123 placeholder in each marker is swapped for the names collected for that
                // key.
                String s = key1.replace("S123", positionMappings.get(key1));
                resultBuilder.append(s);
            }
            // Without a title, the configuration name is used with a leading "LIST_" removed, so
            // "LIST_Sofa" becomes "Sofa".
            String title = config.title;
            if ((title == null) || (title.length() <= 0)) {
                title = config.name;
                if (title.startsWith("LIST_")) title = title.substring(5);
            }
            resultBuilder.append("<div class=\"speaker\" style=\"top: 7%; left:50%; font-weight: bold;\" >" + title + "</div>\n");
            resultBuilder.append("</div><!--squarebox bgimage-->\n");
            return resultBuilder;
        } catch (Exception e) {
            Logger.log(activity, logTag, "61076 ", e);
            return new StringBuilder("61077 " + e.getMessage());
        }
    }

    /**
     * The header, summary bar and three graded bars come first. Each position then gets its title
     * placed along each bar by interpolating its grade color across that bar's horizontal extent.
     * The summary bar uses a color combined from all three grades. Positions with several
     * measurements then get floor plans.
     */
    private String buildEvaluationHtml() {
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

        // Vertical stagger added to each marker row so successive titles do not overlap; it counts
        // 0 to 14 and then starts over.
        int i1 = 0;
        // Collects the configuration keys visited, with "| " after each finished one, so the
        // logged text shows where an exception stopped the loop.
        String log = "";
        Vector<SummaryData> conf1Sorted = new Vector<>();
        try {

            for (String hash1 : configs.keySet()) {

                SummaryData m1 = configs.get(hash1);
                log += " " + hash1 + ": sp ";
                for (String hash2 : m1.positions.keySet()) {
                    SummaryData s1 = m1.positions.get(hash2);
                    comment.append("<br/><span style=\"font-weight: bold;\">" + s1.title + "</span> " + m1.getDescription() + " " + s1.getDetails() + "<br/>\n");

                    // Only positions with more than one measurement get a floor plan later.
                    if (s1.measurements.size() > 1) conf1Sorted.add(s1);

                    ValueColor vcBalance = s1.balance.balanceValueColor();
                    // The bars span left 32% to 93%, so 32 and 93 are passed as the interpolation
                    // range; the balance grade goes on the bass quality bar at 47%.
                    surfaces.append("<div class=\"speaker\" style=\"left: " + vcBalance.interpolate(activity,32,93,888) +
                            "%; top: " + (46+i1) + "%;\"><b>" + s1.title + "</b></div>\n");
                    ValueColor vcLoPrecision = s1.loPrecision.valueColor();
                    surfaces.append("<div class=\"speaker\" style=\"left: " + vcLoPrecision.interpolate(activity,32,93,888) +
                            "%; top: " + (61+i1) + "%;\"><b>" + s1.title + "</b></div>\n");

                    ValueColor vc3D = s1.acoustic3D.valueColor();
                    surfaces.append("<div class=\"speaker\" style=\"left: " + vc3D.interpolate(activity,32,93,888) +
                            "%; top: " + (75+i1) + "%;\"><b>" + s1.title + "</b></div>\n");
                    // The combined color of the three grades is placed on the full-width summary
                    // bar, which spans 4% to 96%.
                    ValueColor vc = new ValueColor(activity,vcBalance, vcLoPrecision, vc3D);
                    surfaces.append("<div class=\"speaker\" style=\"left: " + vc.interpolate(activity,4,96,888) +
                            "%; top: " + (25+i1) + "%; \"><b>" + s1.title + "</b></div>\n");
                    if (i1 == 14) i1 = 0;
                    else i1++;


                }
                log += "| ";

            }
            // The text summary is placed before the evaluation box only when the loop finishes;
            // after an exception the markers already built stay, but the summary is dropped.
            surfaces.insert(0, comment + "<br/>\n");
        } catch (Exception e) {
            Logger.log(activity,logTag,"54522 log="+log,e);
        }

        surfaces.append("<div style=\"position:absolute; left: 4%; top: 88%; font-size: 8pt; \" >* "+
                AppUtils.pickStringByLanguage("Depth and strength are not graded: For big woofers the grading is harder",
                        "Tiefe und St&auml;rke werden nicht bewertet: gr&ouml;ssere Lautsprecher k&ouml;nnen schlechter abschneiden")+". </div>\n");
        surfaces.append("</div><!--evalbox-->\n");

        result.append(surfaces);

        // Without any multi-measurement position, a notice replaces the floor plans and the
        // legend.
        if (conf1Sorted.size() >= 1) {
            result.append("</p>\n<p class=\"cpbig\">"+
                    AppUtils.pickStringByLanguage("Sound quality at the individual listening positions:","Klangqualit&auml;t an den jeweiligen H&ouml;rpl&auml;tzen:")+"</p>\n<p class=\"cpbig\">\n");
            for (SummaryData config : conf1Sorted) {

                result.append(buildConfigHtml(config));
            }
            result.append(buildLegendHtml());
        } else {
            result.append("<br/>"+AppUtils.pickStringByLanguage("Only one listening position was measured per configuration. Therefore, no comparison of the different listening positions is displayed",
                    "Keine Konfiguration hat mehr als einen H&ouml;platz, deshalb entf&auml;llt der Vergleich der H&ouml;rpl&auml;tze")+".<br/>");
        }

        return result.toString();
    }

    /**
     * Builds a comma-separated color list with one entry per grade name, running from green
     * through yellow to orange.
     */
    private static String buildCoordinateList(Hashtable<String,String> settings1) {
        String values1 = settings1.get(gradeNamesKey)+",";
        // Adding a trailing comma makes the comma count equal the name count: "A,B,C" becomes
        // "A,B,C," and gives 3.
        int count1 = values1.length()-values1.replace(",","").length();
        int half1 = count1/2;
        String[] g1 = RoomModeSeries.createColorGradient(half1, colorGreen, colorYellow);
        // The +1 makes up for dropping g2[0] below, so with as many colors as requested per call
        // the list has count1 entries. For 3 entries: 1 color from colorGreen to yellow, then 3 from
        // yellow to colorOrange minus the first.
        String[] g2 = RoomModeSeries.createColorGradient(count1-half1+1, colorYellow, colorOrange);
        StringBuffer values3 = new StringBuffer();
        // The first color has no leading comma, and each later one is prefixed with one.
        for (int i = 0; i < g1.length; i++) values3.append((i==0?"":",")+g1[i]);
        for (int i = 1; i < g2.length; i++) values3.append(","+g2[i]);
        return values3.toString();
    }

    /**
     * Builds a table row with one cell per value. When color is non-null, only the last value cell
     * gets that background. optionalContent, if given, adds one more plain cell at the end.
     */
    private static StringBuffer buildRowHtml(String color, String optionalContent, String ... values) {
        StringBuffer result = new StringBuffer("<tr>");

        for (int i = 0; i < values.length; i++) {
            // For color "#0f0" and values a, b, the output is a plain cell for a and a colored
            // cell for b.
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
     * Builds a header row with one th cell per value; with no values it yields an empty row.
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
     * keys and methods are parallel arrays: entry i of each belongs to the same section, and
     * sections are emitted in that fixed order.
     */
    private String buildEnabledSectionsHtml(String s) {
        try {
            String[] keys = {showFrKey, showIrKey, showT60Key, showWfKey, showSpKey, showRoomKey};
            // builder method of each section, looked up by name
            Method[] methods = {FrequencyResponseHelper.FrPlotFragment.class.getMethod("n2"),
                    FrequencyResponseHelper.IrPlotFragment.class.getMethod("A2"),
                    FrequencyResponseHelper.T60Fragment.class.getMethod("l2"),
                    FrequencyResponseHelper.FftResponseFragment.class.getMethod("j2"),
                    FrequencyResponseHelper.ImpulseFftSettings.class.getMethod("k2"),
                    FrequencyResponseHelper.HeatmapPlotFragment.class.getMethod("l2")};
            StringBuffer buffer = new StringBuffer();
            // The bound 6 matches the length of both arrays.
            for (int i = 0; i < 6; i++) {
                // Calling equals on checkedValue means a missing setting simply counts as
                // unchecked.
                if (checkedValue.equals(ApplicationHifiApps.sharedLogic.settings.get(keys[i]))) {
                    try {
                        // Each builder is invoked on activity and its result cast to
                        // StringBuilder; a failing section adds its own error text and the
                        // remaining sections still run.
                        buffer.append(((StringBuilder) methods[i].invoke(activity)).toString() + "<br/><br/>\n");
                    } catch (Exception e) {
                        Logger.log(activity, logTag, "15743 ", e);
                        buffer.append("<br><br> Error 15743: " + e.getMessage() + "<br/><br/>\n");
                    }
                }
            }
            return buffer.toString();
        } catch (Exception e) {
            // A failed method lookup ends up here, and the whole result becomes a single error
            // text.
            Logger.log(activity, logTag, "57454 ", e);
            return "<br><br> Error 83745: " + e.getMessage() + "<br/><br/>\n";
        }
    }

}
