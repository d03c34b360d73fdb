/*
 * Builds the HTML fragments and one-letter ratings for a room-acoustics results view: an equalizer
 * and frequency table, a reverberation decay table, a reflection table and advice text. The static
 * key strings name entries in ApplicationHifiApps.sharedLogic.settings, which are parsed as
 * "start/end" ranges with fallback defaults or handed to ValueColor for rating. FrequencyReport
 * turns the values in its ResponseAnalysis `data` into ValueColor ratings and status letters.
 * ReverbAnalyzer runs Measurement.computeFlags over each measurement with a dB window from the t60
 * setting, then gathers the flags into table rows, a mean decay score and a uniformity rating.
 * Both inner classes are non-static and read the enclosing `activity` field.
 */
package com.calvirio.hifiapps;

import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.ModeTable;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.billing.OwnershipCache;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.ValueColor;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

public class PlotSettings
{
    static String[] colorHexes;

    private static final String showTextBlocksCriteriaSuggestions = null;
    /**
     * Setting keys; the ones used below are looked up in sharedLogic.settings for ranges or passed
     * as the last ValueColor argument to choose how a value is rated.
     */
    public static String showWfKey;
    public static String colorGreen;
    static String KEY_LABEL;
    public static String KEY_TITLE;
    public static String gradeColorsKey;
    public static String minMaxFloorBounceMsKey;
    public static String bassSeatToSeatAvgDbKey;
    public static String showSpKey;
    public static String KEY_HINT;

    static public String roomModePeakDbKey;
    public static String bassRippleAvgDbKey;
    public static String minMaxEqHzKey;
    public static String maxEqDbKey;
    public static String minMaxPreferredReverberationMsKey;

    static public String frDeviationDbKey;

    public static String showTextBlocksImprovement;
    public static String string1Key;

    public static String criteriaPorousAbsorberCm;
    public static String irStdDevKey;
    public static String t60StartEndDbKey;

    public static String string0Key;

    /**
     * Frequency-response and equalizer report for one listening configuration; the rating and
     * status methods all read `data`.
     */
    public class FrequencyReport
    {
        ListeningConfig measurements;
        /**
         * Must be assigned before createLegend or any status method runs, since each of them
         * dereferences it.
         */
        RoomModeSeries.ResponseAnalysis data;

        /**
         * Assembles the report as an HTML table: an add-on notice if needed, the language-picked
         * intro text, an optional title header, a row listing the band labels inside the EQ range,
         * and finally the rows from buildSlides; plotCount is only passed through to buildSlides.
         */
        private StringBuilder buildReport(ListeningConfig listeningConfig, String measurementTitle, int plotCount)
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
            OwnershipCache ownershipCache = ApplicationHifiApps.sharedLogic.ownershipCache;
            String[] requiredAddons = {"sp_setup.eq_lev_prec", "ra_meter.eq_t60"};
            // The notice is added only when neither listed add-on is owned; ownership of either
            // one is enough to suppress it.
            if(!ownershipCache.isAnyOwned(activity, false, null, requiredAddons))
                frequencyReport.append(" Some values are set to 0. The addon " +
                        " <span style=\"color:red;\"><b> Equalizer, Listening Precision, Stage, LEV Details</b></span> is required for a complete output.<br/>");
            frequencyReport.append(intro);

            frequencyReport.append("<table class=\"table\">");
            // A null title leaves the table without a thead, so the table starts directly with
            // tbody.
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
            // The EQ range comes from one setting parsed into a start and an end, falling back to
            // 50 Hz and 4000 Hz.
            minFreq = AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(minMaxEqHzKey), 50);
            maxFreq = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(minMaxEqHzKey), 4000);
            for(i = 0; i < ModeTable.frequencies.length; i++)
            {
                // Both bounds are inclusive, so with the defaults a band at exactly 4000 Hz is
                // still listed. The highlight test uses the absolute array index, not the position
                // within the range: indices 4, 9, 14, and so on are highlighted whether or not
                // earlier bands were skipped.
                if((ModeTable.frequencies[i] >= minFreq) && (ModeTable.frequencies[i] <= maxFreq))
                {
                    // Every fifth band is highlighted
                    if(((i + 1) % 5)==0)
                        fListMessage.append("<span style=\"color:red;\"><b>" + ModeTable.bandLabels[i] + " </b></span>");
                    else
                        fListMessage.append(ModeTable.bandLabels[i] + " ");
                }
            }
            AppUtils.parseIntOrDefault(ApplicationHifiApps.sharedLogic.settings.get(maxEqDbKey), 20);
            frequencyReport.append("      <tr>\n" +
                    "        <td colspan=\"3\">        f [Hz]: " + fListMessage + "</td>\n" +
                    "         \n" +
                    "      </tr>\n");

            // The slide rows go inside the tbody opened above, and the table is then closed, so
            // buildSlides must return only row markup.
            frequencyReport.append(buildSlides(listeningConfig, plotCount)).append("    </tbody>\n").append("</table>\n");

            return frequencyReport;
        }

        /**
         * Splits the configuration's measurements first by speaker setup, keeping the map's
         * insertion order, and then by measurement symbol, in the order each symbol first appears.
         * For example, symbols A, B, A in one setup give two groups, [A, A] and [B].
         */
        private Vector<Vector<Measurement>> buildFrequencyGroups(ListeningConfig listeningConfig)
        {
            Vector<Vector<Measurement>> result = new Vector<>();

            LinkedHashMap<String, Vector<Measurement>> measurementCollection = Room.groupBySpeakerConfig(activity, listeningConfig.measurements);
            for(String speakers: measurementCollection.keySet())
            {
                Vector<Measurement> measurements = measurementCollection.get(speakers);
                // Group by symbols

                String symbols = "";
                // Builds a string of distinct symbol characters; a character that is already
                // present adds nothing.
                for(Measurement m : measurements)
                {
                    symbols += symbols.indexOf(m.symbol) >=0 ? "" : m.symbol;
                }

                for(int i_symbol = 0; i_symbol < symbols.length(); i_symbol ++)
                {
                    char symbol = symbols.charAt(i_symbol);
                    Vector<Measurement> selection = new Vector<>();
                    // The group is added before it is filled. It never ends up empty, because its
                    // symbol was taken from this same list.
                    result.add(selection);
                    for(Measurement m : measurements)
                    {
                        if(m.symbol == symbol )
                            selection.add(m);
                    }

                }

            }

            return result;
        }

        /**
         * Combines three ratings (bass ripple average, seat-to-seat peak deviation and room-mode
         * peak), each rated under its own key, into one legend value.
         */
        ValueColor createLegend()
        {
            return new ValueColor(activity, new ValueColor(activity, data.bassRippleAvg, null, null, bassRippleAvgDbKey) ,
                    new ValueColor(activity, data.peakDeviation, null, null, bassSeatToSeatAvgDbKey),  new ValueColor(activity, data.roomModePeak(), null, null, roomModePeakDbKey));
        }

        public char eqStatus()
        {
            // 'N' when the EQ deviation falls in category '2' for bassSeatToSeatAvgDbKey, otherwise 'Y'.
            return ValueColor.matchesCategory(activity, data.eqDeviation, null, null, bassSeatToSeatAvgDbKey, '2') ? 'N' : 'Y';
        }

        /**
         * 'N' when the room-mode peak rates in category '2' under roomModePeakDbKey, otherwise
         * 'Y'.
         */
        public char flatStatus()
        {
            return ValueColor.matchesCategory(activity, data.roomModePeak(), null, null, roomModePeakDbKey, '2') ? 'N' : 'Y';
        }


        /**
         * A NaN ripple average means there is nothing to rate, so 'U' is returned before
         * ValueColor sees the value.
         */
        public char avgStatus()
        {
            if(Double.isNaN(data.bassRippleAvg))
                return 'U';
            else
                return (ValueColor.matchesCategory(activity, data.bassRippleAvg, null, null, bassRippleAvgDbKey, '2') ? 'N' : 'Y');
        }

        /**
         * Encodes two tests into one letter: whether the local division is below one eighth of
         * maxEq, and whether the peak deviation rates in category '2'. For example, with maxEq 100
         * the limit is 12.5; localDivisionHz 10 gives 'N' or '2', and 20 gives '0' or '1'.
         */
        public char peakStatus(double localDivisionHz, double maxEq)
        {
            int test1;
            // A zero or negative division cannot be rated and returns 'U' before any other test.
            if(localDivisionHz <= 0)
                return 'U';
            test1 = localDivisionHz < maxEq/8 ? 1 : 0;

            boolean test2;

            // If the category check throws IllegalArgumentException, the result becomes 'U'
            // instead of the exception propagating.
            try
            {
                test2 = ValueColor.matchesCategory(activity, data.peakDeviation, null, null, bassSeatToSeatAvgDbKey, '2');
            }
            catch (IllegalArgumentException ex)
            {
                return 'U';
            }

            // The first test selects the letter pair, and the category match chooses between the
            // two letters: 'N' or '0' when it matches, '2' or '1' when it does not.
            if(test1 != 0)
                return test2 ? 'N' : '2';

            return test2 ? '0' : '1';
        }
    }

    /**
     * Reverberation and reflection analysis. Every method recomputes Measurement flags with the
     * same dB window from t60StartEndDbKey.
     */
    public class ReverbAnalyzer
    {
        /**
         * Statistics over the decay scores from the most recent summarize call; each call replaces
         * it.
         */
        AppUtils.Statistics average;

        /**
         * The constructor argument is not stored; the methods use the enclosing instance's
         * activity field.
         */
        ReverbAnalyzer(ResponseActivity activity)
        {
        }

        /** Rates the decay of the given measurements by the mean of their decay scores. */
        public ValueColor summarize(Vector<Measurement> measurements)
        {
            Vector<Integer> results = new Vector<>();
            ValueColor result;

            // For each measurement, the window start and end are parsed with defaults of -5 and
            // -30 dB. Their absolute values are ORed with ABS_FLAG, so the default start is passed
            // as ABS_FLAG | 5.
            for(Measurement m : measurements)
            {
                int analysisStart, analysisEnd;
                analysisStart = AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(t60StartEndDbKey), -5);
                analysisEnd = AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(t60StartEndDbKey), -30);
                Measurement.Flags flags = m.computeFlags(activity, Measurement.Flags.ABS_FLAG | Math.abs(analysisStart),
                        Measurement.Flags.ABS_FLAG | Math.abs(analysisEnd));
                results.add(flags.decayScore );
            }
            average = new AppUtils.Statistics(results);

            // The mean decay score is rated under irStdDevKey.
            result = new ValueColor(activity, average.mean, null, null, irStdDevKey);
            return result;
        }

        /**
         * One row per measurement, giving label, T60, strongest echo and a colored quality cell,
         * followed by an average decay-uniformity row; the header spans four columns to match.
         */
        StringBuilder buildDecayTable(ListeningConfig listeningConfig, String measurementTitle)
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

            for(Measurement m : listeningConfig.measurements)
            {
                Measurement.Flags flags = m.computeFlags(activity, Measurement.Flags.ABS_FLAG | Math.abs(analysisStart),
                        Measurement.Flags.ABS_FLAG | Math.abs(analysisEnd));
                String t60String = String.format(Locale.ENGLISH,  "%.0f ms", flags.t60Ms);
                // A T60 outside the range from Flags.minValid to Flags.maxValid is shown as "-"
                // instead of a number.
                if(flags.t60Ms < Measurement.Flags.minValid ||
                        flags.t60Ms > Measurement.Flags.maxValid)
                    t60String = "-";

                ValueColor quality = resultFor(m);
                // When findEcho(50, 300) returns null, the cell shows "None"; otherwise it shows
                // distance, delay and level, all rounded to whole units.
                Measurement.Flags.EchoInfo schroederEcho = flags.findEcho(50, 300);
                String echoString;

                if(schroederEcho == null)
                    echoString = "None";
                else
                    echoString = schroederEcho.distanceCm + " cm (" + String.format(Locale.ENGLISH, "%.0f ms", schroederEcho.delayMs) + "): "
                            + String.format(Locale.ENGLISH, "%.0f dB", schroederEcho.levelDb);
                result.append("       <tr><td>" + m.label() + "</td><td> " + t60String +
                        "</td><td>" + echoString + "</td><td style=\"background-color: " + quality.colorHex + ";\">" + quality.cssClass
                        + "</td></tr>\n");
            }

            // The summary row calls summarize, which also replaces the `average` field.
            ValueColor av = this.summarize(listeningConfig.measurements);
            result.append("<tr><td colspan=\"3\">" + AppUtils.pickStringByLanguage("Avg. uniformity of decay in first 15 ms ", "Gleichm\u00e4\u00dfigkeit des Abfalls (erste 15 ms)") + "</td>");
            result.append("<td style=\"background-color: " + av.colorHex + ";\">" + av.cssClass + "</td></tr>\n");

            result.append("</tbody></table>\n");
            return result;
        }

        /**
         * Produces one row covering every measurement that has a uniformity result: their labels,
         * their mean reflection level, and the strongest reflection with its distance and delay.
         */
        StringBuilder buildReflectionTable(ListeningConfig listeningConfig)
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

            // The very low starting level makes the first valid measurement become the worst one.
            // Ties keep the earlier measurement, because the comparison below is strict.
            worst = 0;
            worstLevel = -99999;
            worstLabel = "";
            sumLevel = 0;
            for(Measurement m : listeningConfig.measurements)
            {
                Measurement.Flags flags = m.computeFlags(activity, Measurement.Flags.ABS_FLAG | Math.abs(analysisStart),
                        Measurement.Flags.ABS_FLAG | Math.abs(analysisEnd));
                // A uniformity of -1 marks a measurement without a result; it is left out of the
                // labels, the count and the sums.
                if(flags.uniformity != -1)
                {
                    m_label += m.label() + " ";
                    n += 1;
                    sumLevel += flags.levelDb;
                    if(flags.levelDb > worstLevel)
                    {
                        worst = flags.reflectionMs;
                        worstLabel = m.label();
                        worstLevel = flags.levelDb;
                    }
                }
            }
            if(n > 0)
            {
                // Report worst reflection
                cm = SetupPreferenceActivity.speedOfSound * 100 * worst / 1000;
                avgLevel = sumLevel / n;
                // The quality cell comes from rateUniformity, which recomputes flags for all
                // measurements in the list.
                ValueColor quality = rateUniformity(listeningConfig.measurements);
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
         * Rates how uniform the decay is across measurements that have a result, and replaces the
         * label text with an "ok" summary.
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
                flags = m.computeFlags(activity, Measurement.Flags.ABS_FLAG | Math.abs(analysisStart),
                        Measurement.Flags.ABS_FLAG | Math.abs(analysisEnd));
                int uniformity = flags.uniformity;
                if(uniformity != -1)
                {
                    count += 1;
                    // A measurement counts as good when its uniformity is 50 or below, so values
                    // above 50 count as bad.
                    good += (uniformity > 50) ? 0 : 1;
                    sum += uniformity;
                }
            }
            // With no valid measurements, a white "unknown" value with NaN is returned before any
            // division by count.
            if(count == 0)
            {
                ValueColor value = new ValueColor("unknown", "#ffffff", Double.NaN);
                return value;
            }
            // The mean uniformity is scaled down by 100. For example, uniformities 30 and 70 give
            // 100 / 2 / 100 = 0.5.
            ValueColor value = new ValueColor(activity, sum / count / 100, string0Key, string1Key, null);

            // The average marker is added only when more than one measurement was rated.
            String partialAnalysis = count == 1 ? "" : "&empty; ";
            ratingString = "";
            // Three outcomes: all good ("all ok." or just "ok." for a single measurement), none
            // good ("none"/"not" in the chosen language), or some good shown as a ratio. For
            // example, count 3 with good 1 gives "1/3 ok. &empty; " followed by the class text.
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
            // The summary text replaces cssClass, which is why the table cell prints cssClass as
            // its label.
            value.cssClass = ratingString;
            return value;

        }

        /**
         * Picks one of two advice texts from the summarize rating: a fraction below 0.5 gives the
         * even-decay message, and anything else gives the reflection-search steps.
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
                // Adds a blank separator after the longer reflection-search advice.
                result.append(" \n");
            }

            return result.toString();
        }
    }

    /**
     * Holds one channel's mode summary together with the activity it belongs to.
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
     * Shared by both inner classes; it is passed to ValueColor, ownership checks, measurement
     * grouping and computeFlags.
     */
    ResponseActivity activity;

}
