/*
 * Turns stored measurements and settings into the HTML and JavaScript of a result page, and opens
 * a grades dialog when a result row is tapped. appendDrawFrScript emits a JavaScript drawFR
 * function that draws per-frequency bars relative to a chosen reference place. buildLegendHtml and
 * buildSpeakerLayout produce square boxes: the legend, and a plan of speakers, microphones and a
 * recommended listening zone scaled to the rooms' bounds. buildResultHtml loads a raw template for
 * the current product, then drops or keeps switchable blocks and replaces tokens in that order.
 * All of these read the static key names below from ApplicationHifiApps.sharedLogic.settings, and
 * the instance methods need the activity field set first.
 */
package com.calvirio.hifiapps;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.ModeTable;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.ValueColor;
import java.util.LinkedHashMap;

public class PlotSettings {
    private static final String logTag = PlotSettings.class.getSimpleName();

    /**
     * Names of keys in ApplicationHifiApps.sharedLogic.settings; minMaxEqHzKey, maxEqDbKey and
     * roomModePeakDbKey are read in this class.
     */
    public static String showSpKey;
    public static String criteriaResonanceAbsorberFwhm;
    public static String minMaxRoomModeMsKey;
    public static String criteriaPorousAbsorberHz;
    public static String frDeviationDbKey;
    public static String criteriaPorousAbsorberCm;
    public static String showTextBlocksCriteriaSuggestions;
    public static String roomModeAvgDbKey;
    public static String roomModePeakDbKey;
    public static String minMaxEqHzKey;
    public static String maxEqDbKey;
    /**
     * A switchable setting must equal this value for resolveSwitchable to keep its block.
     */
    public static String checkedValue;

    /**
     * Used by the instance methods for room bounds, resources, file output and logging, so it must
     * be set before they run.
     */
    ResponseActivity activity;

    /**
     * The emitted drawFR(_rowId, _placeId) fills one div per dB entry, with ids _rowId + "." +
     * index. symbolDefinitions is pasted at the top of the function body, so it must be valid
     * JavaScript statements.
     */
    private static StringBuffer appendDrawFrScript(ResponseActivity activity, StringBuffer symbolDefinitions) {
        // The frequency window defaults to 50 to 4000 Hz. Only ModeTable frequencies inside it,
        // inclusive, are counted to size the bars.
        double fromHzLimit = AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(minMaxEqHzKey),50);
        double toHzLimit = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(minMaxEqHzKey),4000);
        int countHz = 0;
        for (int ih = 0; ih < ModeTable.frequencies.length; ih++) {
            if (ModeTable.frequencies[ih] >= fromHzLimit && ModeTable.frequencies[ih] <= toHzLimit) {countHz++;}
        }
        // Integer percent width per bar. For example, 30 frequencies in range give 100 / 30 = 3%
        // each. A count of zero is forced to 1 to avoid dividing by zero, giving a 100% bar.
        int sizeHzLog = 100 / (countHz == 0 ? 1 : countHz);
        StringBuffer drawScript = new StringBuffer("function drawFR(_rowId, _placeId) {\n");
        drawScript.append(symbolDefinitions);
        // Defaults to 20. It sets the vertical scale: 50.0 / 20 = 2.5% per dB, so a bar 4 dB above
        // the reference gets top = 4 * 2.5 + 50 = 60%.
        int maxEqDb = AppUtils.parseIntOrDefault(ApplicationHifiApps.sharedLogic.settings.get(maxEqDbKey),20);
        // In the script, every bar is placed against dB[_placeId].avg, so the chosen place draws
        // flat at 50%. Every fifth frequency is filled white, bar heights come from minmax, and
        // dB[1] is listed as EQ values with the sign flipped. The EQ text is written only when
        // _placeId is 0.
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
        // The (sizeHzLog / 2) part is Java integer arithmetic turned into text. With width 3 the
        // script gets the expression 1+3*iFreq, so bar n starts at 1 + 3n percent.
        return drawScript;
    }

    /**
     * Three stacked pieces colored white, gray and black are labeled with text in the language
     * chosen by AppUtils.pickStringByLanguage, which takes the English text first and the German
     * second.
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
     * Builds the room plan. Speakers and zone circles are appended first, then the wrapper is
     * inserted at the front, then microphone spheres and the label are added. The spheres
     * therefore come after the other elements in the markup. Any exception is logged and replaced
     * by an error text instead of markup.
     */
    private StringBuffer buildSpeakerLayout(SummaryData data) {
        StringBuffer html = new StringBuffer();
        try {
            double minX = 999999;
            double minY = 999999;
            double maxX = 0;
            double maxY = 0;

            // computeBounds must run on each room setup before its min and max are read. The
            // extremes of all setups form one common frame.
            for (Measurement oneMeasurement : data.measurements) {
        	    oneMeasurement.roomSetup.computeBounds(activity);
                maxX = Math.max(maxX, oneMeasurement.roomSetup.maxX);
                maxY = Math.max(maxY, oneMeasurement.roomSetup.maxY);
                minX = Math.min(minX, oneMeasurement.roomSetup.minX);
                minY = Math.min(minY, oneMeasurement.roomSetup.minY);
            }
    
            // The larger extent is used for both axes, so the plan keeps its aspect ratio inside a
            // square box.
            double scale = Math.max(maxX - minX, maxY - minY);
            LinkedHashMap<String, String> mapColorSpeakerId = new LinkedHashMap<>();
    
            Room.Position sl = null;
            Room.Position sr = null;
            // Only the first measurement of each run is read for its id and speakers. The skipped
            // entries add nothing to the plan.
            for (int im = 0; im < data.measurements.size(); im++) {
        	    Measurement oneMeasurement = data.measurements.get(im);
        	    Room.Position mic = oneMeasurement.roomSetup.currentMicrophone(activity);
        	    // Each directly following measurement at the same microphone position, up to the
        	    // first that differs, advances im by one, so those entries are skipped by the outer loop.
        	    for (int ic = im+1; ic < data.measurements.size(); ic++) {
        		    if(ic == im+1 && data.measurements.get(ic).roomSetup.currentMicrophone(activity).samePositionAs(mic)) {
        		        im++;
        		    }
        	    }
                // Fixed for every microphone, so two microphones at the same scaled position give
                // identical markup and share one map entry.
                String oneColor = "#ccffaaaa";
                // "S123" is replaced by the collected speaker ids further below
                String microphoneHtml = new StringBuilder()
                        .append("<div class=\"sphere wh30a\" style=\"left: ").append(scoreFromRange(mic.posX, minX, scale, false))
                        .append("%; top: ").append(scoreFromRange(mic.posY, minY, scale, true))
                        .append("%; background-color: ").append(oneColor).append(";\">")
                        .append("S123").append("</div>\n")
                        .toString();
                // The speaker id is the text after the first '_', or the whole id if there is
                // none. For example, "M2_L" gives "L". A second entry at the same position with
                // "R" turns the stored id into "LR", and an id already contained in the stored one
                // is not appended again.
                String idString = oneMeasurement.getId();
                int idxUl = idString.indexOf('_');
                int idxUlP = 0;
                if(idxUl >= 0){idxUlP = idxUl+1;}
                String sid = idString.substring(idxUlP);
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

        	    // A speaker is emitted only if its exact markup is not already in the buffer, so
        	    // the same channel at the same position is drawn once across all measurements.
        	    for (Room.SpeakerConfig spc : oneMeasurement.roomSetup.speakers) {
                    String speakerHtml = new StringBuilder()
                            .append("<div class=\"speaker\" style=\"left: ").append(scoreFromRange(spc.posX, minX, scale, false))
                            .append("%; top: ").append(scoreFromRange(spc.posY, minY, scale, true))
                            .append("%;\">").append(spc.channel).append("</div>\n")
                            .toString();
                    if(html.indexOf(speakerHtml) == -1){
                        html.append(speakerHtml);
                    }

                    // Keeps the first left and first right speaker seen in any measurement. The
                    // zone below needs both, at different positions.
                    if(sl == null && spc.channel == 'L'){sl = spc;}
                    if(sr == null && spc.channel == 'R'){sr = spc;}
        	    }
            } //  - - -   data.measurements loop end
    
            if( sl != null && sr != null &&
               (sl.posX != sr.posX || sl.posY != sr.posY)) {
    
                // (x1, y1) runs from the right to the left speaker, and (cSum, rSum) is their
                // midpoint in integer room units.
                int x1 = (sl.posX - sr.posX);
                int y1 = (sl.posY - sr.posY);
                int cSum = (sl.posX+sr.posX)/2;
                int rSum = (sl.posY+sr.posY)/2;
    
                // two points on the perpendicular bisector of the L-R baseline, one on each side
                int X = cSum + (int)(y1/Math.sqrt(2));
                // Each point lies |LR| / sqrt(2) from the midpoint. For L at (0,0) and R at
                // (200,0), the midpoint is (100,0) and the points are (100,141) and (100,-141).
                int Y = rSum + (int)(-x1/Math.sqrt(2));
                int X2 = cSum + (int)(-y1/Math.sqrt(2));
                int Y2 = rSum + (int)(x1/Math.sqrt(2));
    
                // Circle size in percent of the box is 140000 / scale, capped by the L-R distance
                // as a percent of scale. With scale 500 and distance 200, size = min(280, 40) =
                // 40%.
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
    
                // A zone point is drawn only if it lies strictly inside the square frame. A point
                // outside the rooms' bounds is left out, so zero, one or two circles may appear.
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
    
            // Inserted after the speakers and circles were appended, so the wrapper opens before
            // them. It is closed by the final div.
            html.insert(0,wrapperStartHtml);
            for(String oneSphere : mapColorSpeakerId.keySet()) {
                // Puts the collected speaker ids into the placeholder of each merged microphone
                // sphere, in first-seen order from the LinkedHashMap.
                String oneSphereNew = oneSphere.replace("S123", mapColorSpeakerId.get(oneSphere));
                html.append(oneSphereNew);
            }

            // A label starting with "LIST_" is shown without that five-character prefix.
            html.append(oneRowStyle + (data.label.startsWith("LIST_")? data.label.substring(5) : data.label) + "</div>\n");
            html.append("</div>\n");
            return html;
        } catch(Exception ex) {
            Logger.logError(activity, logTag, "61078 ", ex);
            return new StringBuffer("61079 " + ex.getMessage());
        }
    }

    /**
     * Works through at most 10 switchable blocks. A block runs from a BEGIN marker naming a
     * setting key to the first END marker after it. If the setting is missing or equals
     * checkedValue, only the markers are removed. Otherwise the whole block is dropped. For
     * example, with showSp set to checkedValue, "<!--BEGIN_SWITCHABLE
     * showSp-->X<!--END_SWITCHABLE-->" becomes "X".
     */
    String resolveSwitchable(String s) {
        for (int cnt = 0; cnt < 10 && s.indexOf("<!--BEGIN_SWITCHABLE ") > 0; cnt++) {
            int posA = s.indexOf("<!--BEGIN_SWITCHABLE ");
            int posB = s.indexOf("-->", posA);
            String switchableName = s.substring(posA + "<!--BEGIN_SWITCHABLE ".length(), posB);
            String itemValue = ApplicationHifiApps.sharedLogic.settings.get(switchableName);
            boolean resultIsTrue = itemValue != null? checkedValue.equals(itemValue) : true;
            int posC = s.indexOf("<!--END_SWITCHABLE-->", posB);
            s = resultIsTrue ?
                    s.substring(0, posA) + s.substring(posB + 3, posC) + s.substring(posC + "<!--END_SWITCHABLE-->".length()) :
                    s.substring(0, posA) + s.substring(posC + "<!--END_SWITCHABLE-->".length());
        }
        return s;
    }

    public String buildResultHtml(){
        String resultHtml = null;
        // The ra_meter product gets its own template, and every other product uses the sp_setup
        // one.
        if(SetupPreferenceActivity.getBuildConfig(activity).product == SetupPreferenceActivity.BuildConfiguration.Product.ra_meter) {
            resultHtml =  Logger.readRawResource(com.calvirio.sp_setup.R.raw.htmlzzresult_ra_meter, activity);
        } else {
            resultHtml =  Logger.readRawResource(com.calvirio.sp_setup.R.raw.htmlzzresult_sp_setup, activity);
        }

        // An unreadable resource is logged and replaced by a minimal error page, so the steps
        // below still get a string.
        if(resultHtml == null) {
            Logger.logError(activity, logTag, "34124 ", null);
            resultHtml = "<html><body>Error - HTML ressource not readable</body></html>";
        }

        String resultString = resultHtml;
        resultString = Logger.prepareTemplate(resultString);
        // Switchable blocks are resolved before token replacement, so tokens inside dropped blocks
        // are gone before replacement runs.
        resultString = resolveSwitchable(resultString);
        resultString = replaceTemplateTokens(resultString);

        // Writes a copy of the finished page to zzresult_out.html before returning it.
        Logger.writeFile(activity, null,"zzresult_out.html", resultString);

        return resultString;
    }

    public static void onResultCreated(ResponseActivity activity, ResponseActivity.ConfigFragment configFragment){
    }

    /**
     * Shared handler for the configuration rows. It opens the grades dialog for the tapped row.
     */
    static class ResultClickListener implements View.OnClickListener {
        ResponseActivity activity;

        ResultClickListener(ResponseActivity activity ) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            FragmentManager fm = activity.getSupportFragmentManager();
            // Each row layout id is matched to its own TextView. An id not listed leaves tw null,
            // and the dialog is still opened with it.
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
            // The dialog gets the row's TextView and the grade names field, read from the activity
            // at click time.
            Fragment dialog = GradesDialogFragment.newInstance(activity,tw,activity.findViewById(com.calvirio.sp_setup.R.id.editTextRACONF_gradeNames));
            dialog.setRetainInstance(true);

            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Added over the whole content area and put on the back stack, so Back removes the
            // dialog.
            ft.add(android.R.id.content, dialog).addToBackStack(null).commit();
        }
    }


}
