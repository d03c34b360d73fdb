/*
 * Turns stored reverberation measurements into graded report text, short value labels and absorber
 * advice. ReverbAnalyzer averages each measurement's decay time over a dB window taken from the
 * settings. It grades that average against the preferred reverberation range, and the grade drives
 * the report in buildReport, the label in summarize2 and the advice in buildRecommendation.
 * buildRecommendation also compares average levels above and below a set of frequency boundaries.
 * ResultBuilder keeps a spec, measurements and an analyzer, and hands its work to that analyzer.
 * The static strings are keys into ApplicationHifiApps.sharedLogic.settings, read again on every
 * call, so a changed setting applies at the next call.
 */
package com.calvirio.hifiapps;

import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.ValueColor;
import com.calvirio.sp_setup.R;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class PlotSettings {
    private static final String logTag = PlotSettings.class.getSimpleName();
    /**
     * Removed, with a preceding comma when there is one, from the stored thickness string before
     * that string is split on commas in buildRecommendation.
     */
    public static String KEY_LABEL;
    public static String KEY_TITLE;
    public static String showSpKey;
    public static String minMaxFloorBounceMsKey;
    static String[] colorHexes;

    /**
     * Settings key for the comma-separated frequency boundaries in Hz. Entries pair by position
     * with the thickness list under criteriaPorousAbsorberCm.
     */
    public static String criteriaPorousAbsorberHz;
    /**
     * Settings key for the comma-separated absorber thicknesses in cm. The i-th thickness belongs
     * to the i-th boundary.
     */
    public static String criteriaPorousAbsorberCm;

    /**
     * Settings key for the preferred reverberation range in ms. Readers pass 300 and 800 as
     * fallbacks to AppUtils.parseRangeStart and parseRangeEnd.
     */
    public static String minMaxPreferredReverberationMsKey;
    /**
     * Settings key for the dB window used for the decay-time fit. averageT60 passes -5 and -30 as
     * fallbacks.
     */
    public static String t60StartEndDbKey;
    public static String KEY_SETTING;

    /**
     * ReverbAnalyzer methods read this outer field, not ResultBuilder's own copy. It must be set
     * before they run, because buildReport and the measurement calls use it directly.
     */
    ResponseActivity activity;

    /**
     * Binds one analyzer to one set of measurements so callers can ask for a combined result or a
     * description without passing the data again.
     */
    class ResultBuilder {
        private Vector<Measurement> measurements;
        ResponseActivity activity;
        RoomModeSeries.LevelResult spec;

        ReverbAnalyzer owner;

        ResultBuilder(RoomModeSeries.LevelResult spec, ReverbAnalyzer owner, Vector<Measurement> measurements, ResponseActivity activity){
            this.activity= activity;
            this.spec= spec;
            this.measurements= measurements;
            this.owner= owner;
        }

        /**
         * Combines the owner's summarize and summarize2 results for the same measurements into one
         * ValueColor. summarize2 supplies the reverberation grade label.
         */
        ValueColor buildResult() {
            ValueColor r= owner.summarize(measurements);
            ValueColor r2= owner.summarize2(measurements);
            ValueColor res= new ValueColor(activity, r, r2);
            return res;
        }

        /**
         * Wraps the owner's decay table in a new builder so callers can keep appending. The spec
         * and measurements fields are not used here.
         */
        StringBuilder appendDescription(SummaryData summaryData, String summarizeComment) {
            return new StringBuilder().append(owner.buildDecayTable(summaryData, summarizeComment));
        }
    }

    /**
     * Inner, non-static class, so each instance needs an enclosing PlotSettings and takes its
     * activity from it.
     */
    public class ReverbAnalyzer {
        AppUtils.Statistics formatter;

        /**
         * Builds bilingual HTML advice in three steps. It loads the boundary and thickness pairs,
         * finds the boundary with the strongest level tilt, then words the advice by tilt
         * direction and reverberation grade. Any exception gives an empty string.
         */
        public String buildRecommendation(Signal signal2, SummaryData summaryData) {
            StringBuilder sb= new StringBuilder();

            try {
                double max= 0.0;
                int maxFreq= 0;
                // Shared index for the loop that fills the default table below. It starts at 0,
                // which lets that loop run over all default entries.
                int i= 0;
               // Thickness paired with the winning boundary. It stays 0 while no boundary gives a
               // nonzero difference.
               int maxFreqCm= 0;

                Vector<Integer> freqBoundarys= new Vector<>();// Hz
                Vector<Integer> absorberCm= new Vector<>();// cm
                // Appended only when the default table replaces the stored lists.
                String note= (AppUtils.pickStringByLanguage("Note: in the CONF tab, section \"Porous Absorber\", specifications can be stored according to the manufacturer's specifications. ", "Hinweis: im Tab CONF, Abschnitt  section \"Porous Absorber\" k\u00f6nnen Vorgaben nach Herstellerangaben hinterlegt werden. "));

                {
                    // Localized parse-error text. It appears only together with the note, when the
                    // defaults are used.
                    String e1= "";
                    try {
                        StringTokenizer stStart= new StringTokenizer(ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.criteriaPorousAbsorberHz), ",");
                        // Pairing stops at the shorter list, so extra entries in either list are
                        // ignored. For example, "140,200,500" with "15,10" gives two pairs.
                        StringTokenizer stEnd= new StringTokenizer(ApplicationHifiApps.sharedLogic.settings.get(criteriaPorousAbsorberCm).replace("," +KEY_LABEL, "").replace(KEY_LABEL,""), ",");
                        while (stStart.hasMoreTokens() && stEnd.hasMoreTokens()) {
                            // A non-numeric token throws and ends parsing. Pairs added before it
                            // stay in the lists.
                            freqBoundarys.add(Integer.valueOf(stStart.nextToken().trim()));
                            absorberCm.add(Integer.valueOf(stEnd.nextToken().trim()));
                        }
                    } catch(Exception e) {
                        e1= (AppUtils.pickStringByLanguage(" The currently set values could not be read: " + e.getLocalizedMessage(), " Die momentan hinterlegten Werte konnten nicht gelesen werden: "+e.getLocalizedMessage()));
                    }
                    try {
                        // fall back to default boundaries if the stored ones are missing or too few
                        if (freqBoundarys.size() < 2 || absorberCm.size() < 2) {
                            freqBoundarys.clear();
                            absorberCm.clear();
                            // Seven default pairs, matched by index. For example, the 500 Hz
                            // boundary maps to 5 cm.
                            int[] fHz = {140, 200, 500, 1200, 2500, 7000, 20000};
                            int[] cm = {15, 10, 5, 3, 2, 1, 1};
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
                    // Each boundary splits every point of every measurement into below (f under
                    // the boundary) and at-or-above. The mean level of each side is then compared.
                    Integer bound1= freqBoundarys.get(b);
                    int below= 0;
                    int above= 0;
                    double belowE= 0.0;
                    double aboveE= 0.0;
                    for (Measurement m : summaryData.measurements) {
                        int n = m.pointCount(activity, 7);

                        for (int i2 = 0; i2 < n; i2++) {
                            double f = m.frequencyAt(i2, 7);
                            double lev = m.levelAt(i2, 7);

                             // Points outside this band are left out of both sides.
                             if (f < 80 || f > 5000) continue;// only 80 Hz ... 5 kHz is evaluated

                            if (f < bound1) {
                                below++;
                                belowE+= lev;
                            } else {
                                above++;
                                aboveE+= lev;
                            }
                        }
                    }
                     // A boundary with an empty side is skipped. With the default table, 7000 and
                     // 20000 Hz never win, because no counted point lies at or above them.
                     if(above > 0 && below > 0) {
                         // A positive result means the upper range is louder on average. Example:
                         // boundary 500 Hz, mean above -20 dB, mean below -5 dB gives -15,
                         // reported as 15 dB stronger below 500 Hz.
                         double diffLevel = aboveE / above - belowE / below;
                         // The strict comparison keeps the earliest boundary on ties. Because max
                         // starts at 0, a boundary is only chosen when its difference is nonzero.
                         if (Math.abs(diffLevel) > Math.abs(max)) {
                             max = diffLevel;
                             maxFreq = bound1;
                             maxFreqCm = absorberCm.get(b);
                         }
                     }
                }

                // Rounded magnitude only; the direction is carried by which sentence is picked
                // below.
                String maxDecibel= String.format(Locale.ENGLISH, "%.0f dB", Math.abs(max));
                // The grade comes from summaryData.analyzer, which need not be this instance. It
                // decides which advice branch applies.
                char chanceK= summaryData.analyzer.grade(summaryData.measurements);

                String retryIfNotSubstantial= signal2.measurementNote(summaryData.measurements);

                // A tilt of more than 10 dB either way counts as unbalanced. Anything from -10 to
                // 10 dB inclusive is reported as balanced.
                if (max < -10.0) {
                    sb.append(AppUtils.pickStringByLanguage(" The average frequency response below " + maxFreq + " Hz appears " + maxDecibel + " stronger.",
                            " Die Frequenzg&auml;nge sind im Durchschnitt unterhalb von " + maxFreq + " Hz um " + maxDecibel + " angehoben."));
                } else if (max > 10.0) {
                    sb.append(AppUtils.pickStringByLanguage(" The average frequency response above " + maxFreq + " Hz appears " + maxDecibel + " stronger.",
                            " Die Frequenzg&auml;nge sind im Durchschnitt oberhalb von " + maxFreq + " Hz um " + maxDecibel + " angehoben."));
                } else {
                    sb.append(AppUtils.pickStringByLanguage("The frequency responses are well balanced.", " Die Frequenzg&auml;nge sind ausgewogen."));
                }

                // Set only in branches that name a thickness, so the ISO/ASTM footnote marked **
                // follows only those.
                boolean addFootnotes= false;
                // Advice depends on both the grade and the tilt direction. For example, grade 'O'
                // with a +12 dB tilt at 1200 Hz recommends 3 cm absorbers under the default table.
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
                        // For a dry room that is louder below the boundary, no absorber sentence
                        // is added.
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
                    // 'V' means no valid decay time was found, so the advice ignores the tilt.
                    case 'V':
                        sb.append(AppUtils.pickStringByLanguage(" Therefore, no profound recommendation can be made for or against absorbers.", " Deshalb kann keine fundierte Empfehlung f&uuml;r oder gegen Absorber gegeben werden."));
                        break;
                    default:
                        break;
                }
                if (addFootnotes) {
                    sb.append(AppUtils.pickStringByLanguage("<br/><br/>** This recommended  value should only be used if no manufacturer-specific frequency specifications (according ISO 354:2003 or ASTM C423) are available.<br/>", "<br/><br/>** Falls Herstellerangaben gem. ISO 354:2003 oder ASTM C423 vorliegen, sollten diese verwendet werden."));
                }

            } catch(Exception e) {
                Logger.logError(activity, logTag, "38954 ", e);
                return "";
            }
            return sb.toString();
        }

        /**
         * @return T60 in ms
         */
        public double averageT60(Vector<Measurement> vector) {
            double sum= 0.0;
            int count= 0;
            // With the fallbacks, decayTime receives 5 and 30 each OR-ed with LEVEL_FLAG.
            int usStart= AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(t60StartEndDbKey), -5);
            int usEnd= AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(t60StartEndDbKey), -30);
             for (Measurement measurement : vector) {
                 // the dB bounds are passed as magnitudes combined with the level flag
                 double value= measurement.decayTime(activity,
                         Math.abs(usStart) | Measurement.Flags.LEVEL_FLAG,
                         Math.abs(usEnd) | Measurement.Flags.LEVEL_FLAG
                 ).value;
                 // Both limits are exclusive. A result equal to MIN_VALID or MAX_VALID is dropped.
                 if(value > Measurement.Flags.MIN_VALID && value < Measurement.Flags.MAX_VALID) ;
                 else continue;// skip results outside the valid range

                 count++;
                 sum= sum + value;
             }
            // An empty vector, or one with no valid results, gives NaN, which grade maps to 'V'.
            if(count==0) return Double.NaN;
            return sum / count;
        }

        /**
         * Maps the average decay time to one letter by comparing it with the preferred range taken
         * from the settings.
         */
        public char grade(Vector<Measurement> measurements) {
            double s= averageT60(measurements);
            double min= AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(minMaxPreferredReverberationMsKey), 300);
            double max= AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(minMaxPreferredReverberationMsKey), 800);
            char o;
            // The thresholds are inclusive and checked in order. With the 300/800 fallbacks: 250
            // ms gives 'D', 600 gives 'B', 1200 gives 'O' (up to 1600), and 2000 gives 'R'.
            if(Double.isNaN(s)) o= 'V';// Void
            else if(s<=min) o= 'D';// Dry
            else if(s<=max) o= 'B';// Best
            else if(s<=max*2) o= 'O';// Ok
            else if(s<Measurement.Flags.MAX_VALID) o= 'R';// halligere / Reverberant
            else o= 'V';//  Void

            return o;
        }

        /**
         * Builds the localized decay-time report for the given measurements. It always ends with a
         * newline.
         */
        public String buildReport(Vector<Measurement> vector) {
            double avg= averageT60(vector);
            StringBuilder sb= new StringBuilder();

            String clapHint= activity.getString(R.string.clap_your_hands);

            double preferredLowMs= (double) AppUtils.parseRangeStart(ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.minMaxPreferredReverberationMsKey), 300);
            double preferredHighMs= (double) AppUtils.parseRangeEnd(ApplicationHifiApps.sharedLogic.settings.get(PlotSettings.minMaxPreferredReverberationMsKey), 800) ;
            // The preferred range is shown in seconds with one decimal. For example, 300 and 800
            // ms give "0.3 ... 0.8 s".
            String range= String.format(Locale.ENGLISH, "%.1f", preferredLowMs/1000) + " ... "+String.format(Locale.ENGLISH, "%.1f", preferredHighMs/1000) + " s";

            String variant1= activity.getString(R.string.measured_t60_implausible) + " " + clapHint + " " + activity.getString(R.string.if_time_audible_reverberation) + " (" +range+ ") "+activity.getString(R.string.amount_of_already_existing);
            String variant2hint= activity.getString(R.string.measured_reverberation_is);
            // Milliseconds below one second, seconds with one decimal otherwise. For example, 650
            // gives " 650 ms. " and 1450 gives " 1.5 sec. ".
            variant2hint= variant2hint + ((avg < 1000) ? (String.format(Locale.ENGLISH, " %.0f", avg) + " ms. ") : (String.format(Locale.ENGLISH, " %.1f", avg / 1000) + " sec. "));
            String variant2check= "Check: " +clapHint + " "+ activity.getString(R.string.should_be_comparable_measured);
            char first= grade(vector);
            // Gates the resonance sentences below. A uniformity fraction of up to 0.5 counts as
            // stable.
            boolean stable= rateUniformity(vector).fraction <= 0.5;

            // Report wording depends on whether the named add-ons are unlocked. The grade switch
            // runs only when they are.
            if(!ApplicationHifiApps.sharedLogic.addons.isUnlocked(activity, false, null, "sp_setup.eq_lev_prec","ra_meter.eq_t60")) {
                variant1= activity.getString(R.string.need_addon_t60)+"  <br/><span style=\"color:red;\"><b>Equalizer, Listening Precision, Stage, LEV Details</b></span>";
            } else {
                switch (first) {
                    case 'V':
                        sb.append(variant1);
                        break;
                    case 'B':
                        sb.append(variant2hint + activity.getString(R.string.fits_preferred_interval) + " " + range + ". ");
                        sb.append(activity.getString(R.string.from_this_perspective_no_treatment) + " ");
                        // For the non-reverberant grades, the resonance warning and clap check are
                        // added only when the measurements are not stable.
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
                        // The suggested factor is the average divided by the preferred upper
                        // limit. For example, 2400 ms against 800 ms gives "3.0".
                        sb.append(activity.getString(R.string.existing_absorption_should_be_increased) + " " + String.format(Locale.ENGLISH, "%.1f", avg / preferredHighMs) + ". " + variant2check);
                        // Here the resonance sentence is added when the measurements are stable,
                        // the opposite of the other grades.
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
         * Grades a single measurement on its own by wrapping it in a one-element vector.
         */
        public ValueColor  resultFor(Measurement measurement) {
            Vector<Measurement> vec= new Vector<>();
            vec.add(measurement);
            return summarize2(vec);
        }

        /**
         * Maps the grade to a display label on white with a numeric score. 'B' scores 0.0, 'O' and
         * 'D' score 0.2, 'R' scores 0.7, and 'V' scores NaN.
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
                    // Reached only if grade returns a letter outside the five handled ones. The
                    // letter is shown to make that visible.
                    res= new ValueColor("Error 86333: "+first, "#ffffff", Double.NaN);
            }
            return res;
        }

    }
}
