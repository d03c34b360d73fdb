/*
 * Shows a borderless dialog that plots the level over frequency of one or two measurements and, in
 * phase mode, their phase delay, then reports Accept or Cancel to the host activity through
 * AcceptListener. The caller builds the dialog with newInstance. onCreateView binds the plots,
 * text views and buttons, and onStart then fills the plots. In phase mode onStart also resets the
 * shared DelayAnalysis, fills its left and right histograms from loud low-frequency phase-delay
 * points, and hands over to showRecommendation, which runs calculateAll2 and turns the delay
 * ranges into English or German advice. Other modes show fixed thank-you texts instead. The level
 * loop in onStart must run before the phase loop because it supplies each measurement's peak
 * level, which sets the 25 dB inclusion threshold.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PlotExtras;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.Signal;
import com.calvirio.hifiapps.guihelper.OrientationHelper;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The inputs are kept in plain fields that newInstance assigns directly, not in an arguments
 * Bundle.
 */
public class GuidedMeasurementAcceptDialogFragment extends DialogFragment {

    /**
     * The host activity must implement this. OK reports true and Cancel reports false, and each
     * then dismisses the dialog.
     */
    public interface AcceptListener {
        void onResult(boolean bAccepted);
    }

    private static final String TAG = GuidedMeasurementAcceptDialogFragment.class.getSimpleName();

    //measurements given by the caller
    Measurement leftMeasurement;
    Measurement rightMeasurement;

    /**
     * These are bound in onCreateView and used in onStart and the recommendation methods, which
     * rely on the lifecycle running onCreateView first.
     */
    XYPlot freqPlot;
    XYPlot phasePlot;
    TextView firstRecommendation;
    TextView secondRecommendation;

    /**
     * This is optional. When it is non-null it goes on its own line above the first recommendation
     * text. In speaker, subwoofer or null mode a non-empty title also becomes the frequency plot
     * title.
     */
    String title;
    /**
     * This is compared against MainActivity mode constants. Only MODE_PHASE_WITH_INTRO enables the
     * phase plot, the delay analysis and the help button, and null is handled like the speaker
     * modes.
     */
    String mode;

    /**
     * The caller supplies this. In phase mode onStart resets and refills it, so it must be
     * non-null in that mode. Otherwise the resulting exception is caught and logged, and the rest
     * of the setup is skipped.
     */
    DelayAnalysis analysis = null;

    /**
     * Collects phase delays of the left and right channel in 1 ms histograms and derives a
     * plausible delay range per channel from them. The order of use is: reset, then addToHistogram
     * for each point, then calculateAll2. Only after that are problem and the min/max fields
     * valid.
     */
    public static class DelayAnalysis {
        /** NOT_ENOUGH_BASS_PROBLEM: too few samples for a useful result,
         * all other results are senseless then.
         */
        enum ProblemType {NO_PROBLEM,NOT_ENOUGH_BASS_PROBLEM};
        /**
         * This is set only by calculateAll2 and stays null before its first call.
         */
        ProblemType problem;

        /**
         * These channel indices serve both the local two-element arrays in calculateAll2 and the
         * argument of countSamples.
         */
        final int channelL=0;
        final int channelR=1;

        /** highest frequency in Hz up to which samples above the setup limit were collected */
        int refDelayL = 0;
        /**
         * This is the right-channel counterpart of refDelayL. onStart sets it to the frequency of
         * each point it borrows above the subwoofer limit, so it ends at the last one borrowed. 0
         * means no point was borrowed.
         */
        int refDelayR = 0;

        /** histograms of the measured delays of both channels in ms, index = delay + 50 */
        public short histL[] = new short[100];
        /**
         * Bins 0 and 99 collect clamped outliers, and countSamples leaves them out.
         */
        public short histR[] = new short[100];


        /** result of an analysis: delay range of the subwoofer in ms */
        double minDelayL = Double.NaN;
        double minDelayR = Double.NaN;
        double maxDelayL = Double.NaN;
        double maxDelayR = Double.NaN;

        /** add one value in ms to the given histogram, clamped to its ends */
        public void addToHistogram(short all[], double value) {
            // (int) truncates toward zero, so both -0.9 and 0.9 land in bin 50, which therefore
            // spans nearly two milliseconds. For example 12.7 ms goes to bin 62, and -120 ms is
            // clamped into bin 0.
            int ii = (int)value+50;
            if (ii<0) ii=0;
            if (ii>99) ii=99;
            all[ii]++;
        }

        /**
         * Trims sparse tails from both ends of each histogram. From each end it skips bins until
         * more than 3 samples have been summed or a single bin holds 3 or more, and the bin where
         * this stops becomes the range end. It also sets problem when either channel has fewer
         * than 10 samples in bins 1 to 98. A trace of both scans is written to a time-stamped log
         * file.
         */
        public void calculateAll2(Activity parentActivity) {
            int nGes[] = new int[2];

            nGes[channelL]=countSamples(channelL);
            nGes[channelR]=countSamples(channelR);

            StringBuilder log = new StringBuilder();
            log.append("calculateAll() " + "nGes[BASS_L]="+nGes[channelL] + " nGes[BASS_R]="+nGes[channelR] + "\n");

            // Ten is the same count onStart checks before it borrows points above the subwoofer
            // limit. The ranges below are still computed in the problem case, but
            // showRecommendation does not use them then.
            if ((nGes[channelL]<10) || (nGes[channelR]<10)) {
                problem = ProblemType.NOT_ENOUGH_BASS_PROBLEM;
            } else {
                problem = ProblemType.NO_PROBLEM;
            }

            short all[][] = {histL,histR};
            double subwooferDelaysMin_ms[]=new double[2];
            double subwooferDelaysMax_ms[]=new double[2];
            // Both channels are scanned the same way: i ends as the top bin of the kept range and
            // j as the bottom bin.
            for (int i0L1R=0; i0L1R<2; i0L1R++) {
                int cnt;
                int i,j;
                //last: scan down from the top until enough samples are summed up
                {
                    cnt=0;
                    // Example: bin 70 holds 2 and bin 65 holds 5, with nothing above. Going down,
                    // bin 70 gives cnt 2 and is skipped, while bin 65 raises cnt to 7 and stops
                    // the scan. So i is 65 and the maximum becomes 15 ms.
                    for (i=99;i>0;i-=1) {
                        cnt+=all[i0L1R][i];
                        log.append("last i0L1R=" +i0L1R + ": i="+i + "all[i0L1R][i]="+all[i0L1R][i] + " cnt="+cnt + "\n");
                        if ((cnt<=3) && (all[i0L1R][i]<3)) continue;
                        log.append("last i0L1R=" +i0L1R + ": i="+i + "BREAK\n");
                        break;
                    }
                    // The loop ran out without stopping, which means bins 1 to 99 hold at most 3
                    // samples in total and none holds 3. The top then falls back to bin 98, which
                    // is 48 ms.
                    if (i==0) i=98;
                } //last ended
                //first: scan up from the bottom until enough samples are summed up or the last bin is reached
                {
                    cnt=0;
                    for (j=0;j<99;j++) {
                        log.append("first i0L1R=" +i0L1R + ": i="+j + "all[i0L1R][i]="+all[i0L1R][j] + " cnt="+cnt + "\n");
                        cnt+=all[i0L1R][j];
                        // The j!=i test stops the upward scan at the top bin at the latest, so the
                        // minimum never exceeds the maximum. With an empty histogram both scans
                        // end at bin 98 and the range is 48...48 ms.
                        if ((cnt<=3) && (all[i0L1R][j]<3) && (j!=i)) continue;
                        log.append("last i0L1R=" +i0L1R + ": i="+j + "BREAK\n");
                        break;
                    }
                    // This is reachable only when the top scan stopped at bin 99, because for any
                    // other top bin the upward scan breaks there. The bottom then falls back to
                    // bin 1, which is -49 ms.
                    if (j==99) j=1;
                } //first ended

                // Undoing the +50 offset turns the bin indices back into whole milliseconds.
                j-=50;
                subwooferDelaysMin_ms[i0L1R]=j;
                i-=50;
                subwooferDelaysMax_ms[i0L1R]=i;
            }
            minDelayL=subwooferDelaysMin_ms[channelL];
            minDelayR=subwooferDelaysMin_ms[channelR];
            maxDelayL=subwooferDelaysMax_ms[channelL];
            maxDelayR=subwooferDelaysMax_ms[channelR];
            log.append("subwooferMinDelayL_ms=" + minDelayL + " subwooferMinDelayR_ms=" + minDelayR + "\n");
            log.append("subwooferMaxDelayL_ms=" + maxDelayL + " subwooferMaxDelayR_ms=" + maxDelayR + "\n");
            // The log file name begins with day, month and time, so each run's file carries its
            // own time stamp.
            SimpleDateFormat nowDate = new SimpleDateFormat("dd.MM_HHmmss", Locale.ENGLISH);
            String str = nowDate.format(new Date());
            Logger.writeFile(parentActivity,null, str + "calculate_", log.toString());
        }

        /**
         * Clears the histograms and the min/max results before a new set of points is added.
         * refDelayL, refDelayR and problem keep their current values.
         */
        public void reset() {
            minDelayL = Double.NaN;
            minDelayR = Double.NaN;
            maxDelayL = Double.NaN;
            maxDelayR = Double.NaN;
            for (int i=0;i<100;i+=1) {
                histL[i]=0;
                histR[i]=0;
            }
        }

        /**@param channel = {channelL, channelR}*/
        public int countSamples(int channel){
            int all=0;
            for(int k=1;k<100-1;k+=1)
            {
                int addAll;
                if(channel==channelL) addAll = histL[k];
                else addAll = histR[k];
                all+=addAll;
            }
            return all;
        }
    }

    /**
     * Points more than this many dB below their measurement's loudest level in the subwoofer range
     * are left out of the delay histograms. The same number is quoted in the explanation text.
     */
    private final int levelRangeDb = 25;

    /**
     * Runs calculateAll2 and fills both text views: the first gets the short verdict and the
     * second the details. Each text is passed as an English and a German version to
     * AppUtils.pickStringByLanguage. It must run after onStart has filled the histograms. Any
     * exception is logged with code 68711 and leaves the texts unchanged.
     */
    private void showRecommendation(Activity parentActivity) {
        try {
            String recommend1;
            String recommend2="";
            final int delayThresholdMs = 15;

            analysis.calculateAll2(parentActivity);

            // prepare values
            final double diffL = analysis.maxDelayL - analysis.minDelayL;
            final double diffR = analysis.maxDelayR - analysis.minDelayR;
            // A channel counts as better when its delay range is more than 15 ms narrower than the
            // other's. Example: L 2...8 ms has width 6 and R -10...20 ms has width 30. Since 30 >
            // 6+15, lBetter is true.
            boolean lBetter = (diffR > (diffL+delayThresholdMs));
            boolean rBetter = (diffL > (diffR+delayThresholdMs));

            // With too little data only the generic hint and corrective actions are shown, and the
            // computed ranges are ignored.
            if (analysis.problem== DelayAnalysis.ProblemType.NOT_ENOUGH_BASS_PROBLEM) {
                recommend1 = AppUtils.pickStringByLanguage("Not enough data for automatically generated advices. Please evaluate PLOTS according to documentation.",
                        "Nicht gen\u00FCgend Daten f\u00FCr automatisch generierte Verbesserungsvorschl\u00E4ge. Bitte PLOTS gem\u00E4\u00DF Dokumentation auswerten.");
                String textC = AppUtils.pickStringByLanguage(
                       "Possible corrective actions: \n- Increase level (in bass range) \n- Change microphone position during measurement ",
                        "M\u00F6gliche Gegenma\u00DFnahmen: \n- Pegel (im Bassbereich) erh\u00F6hen \n- Mikrofonposition bei Messung \u00E4ndern ");
                recommend2 = textC;
            }
            else //enough data
            {
                // The centres of each channel's range and their mean decide the verdict. Example:
                // L 2...8 and R -10...20 give avgL 5, avgR 5 and avg 5.
                final double avgL = (analysis.maxDelayL + analysis.minDelayL) / 2;
                final double avgR = (analysis.maxDelayR + analysis.minDelayR) / 2;
                final double avg = (avgR + avgL) / 2;
                String textA = AppUtils.pickStringByLanguage(
                        "Setting OK: Deviations below the auditory threshold",
                        "Einstellung OK: Abweichungen unter der H\u00F6rschwelle");
                recommend1=textA;
                // textA is reused. recommend1 already holds the OK text, and this second text only
                // replaces it in the inconsistent-channels branch.
                textA = AppUtils.pickStringByLanguage(
                        "Measurement result too inconsistent for a setting recommendation",
                        "Messergebnis zu uneinheitlich f\u00FCr eine Einstellungsempfehlung");
                String textB = AppUtils.pickStringByLanguage(
                        "Warning: Both channels have very different values. Possible corrective actions: \n" +
                                "- Change microphone position during measurement \n" +
                                "- Change the position of the subwoofer \n" +
                                "- Provide listening room with acoustic damping for bass range.\n\n",
                        "Warnung: Beide Kan\u00E4le haben sehr unterschiedliche Werte. M\u00F6gliche Gegenma\u00DFnahmen: \n" +
                                "- Mikrofonposition bei Messung \u00E4ndern \n" +
                                "- Aufstellung des Subwoofers \u00E4ndern \n" +
                                "- H\u00F6rraum mit D\u00E4mmung f\u00FCr Bassbereich versehen.\n\n");
                String textBsub = AppUtils.pickStringByLanguage(
                        "Warning: Only channel R/L gave usable data.",
                        "Warnung: Nur Kanal R/L lieferte verwendbare Messwerte.");
                String textUeSW = AppUtils.pickStringByLanguage(
                        " The distance setting for the SW should be changed in the amplifier by %+.1f m.",
                        " Die Distanz-Einstellung f\u00FCr den SW sollte im Verst\u00E4rker um %+.1f m ge\u00E4ndert werden.");
                String textUeR = AppUtils.pickStringByLanguage(
                        " Alternatively, the distance setting for the remaining speakers can be changed by %+.1f m.  ",
                        " Alternativ kann die Distanz-Einstellung f\u00FCr die restlichen Lautsprecher um %+.1f m ge\u00E4ndert werden.  ");
                // Each detail line describes one channel's whole range in ms and metres, using
                // formatDelayRange.
                String extraInfo1 = "L: Subwoofer " + formatDelayRange(analysis.minDelayL, analysis.maxDelayL);
                String extraInfo2 = "R: Subwoofer " + formatDelayRange(analysis.minDelayR, analysis.maxDelayR);

                int subwooferCropHz = SetupPreferenceActivity.getSubwooferEndHz(getActivity());
                // If onStart borrowed points above the setup limit, refDelayL or refDelayR hold
                // the frequency of the last borrowed point and raise the reported limit. The
                // remark is added only when the limit actually rose.
                int subwooferEndHz = Math.max(subwooferCropHz, Math.max(analysis.refDelayL, analysis.refDelayR));
                String extraRemark = (subwooferCropHz==subwooferEndHz?""
                        : AppUtils.pickStringByLanguage(	"The upper limit of the measured frequency range of " + subwooferCropHz + " Hz (setup value) " +
                                        " was increased because not enough usable data was found in the given range.",
                                "Die obere Grenze des gemessenen Frequenzbereichs von " + subwooferCropHz + " Hz (Setup-Wert) " +
                                        "wurde erh\u00F6ht, da im vorgegebenen Bereich nicht genug verwertbare Daten gefunden wurden."));

                String extraInfo3 = AppUtils.pickStringByLanguage(
                        "\nThe following data are included in this evaluation: "+
                                "Frequency up to " + subwooferEndHz + " Hz, Level not further than "+levelRangeDb+" dB below maximum level. "+
                                "Extreme values due to narrow resonance peaks were also excluded. "
                                + extraRemark + "\n" +
                                "\nAuditory threshold (below 100 Hz): ~ 10...20 ms (3.4...6.8 m) ",
                        "\nFolgende Werte sind in diese Auswertung eingegangen: "+
                                "Frequenz bis " + subwooferEndHz + " Hz, Pegel nicht weiter als "+levelRangeDb+" dB unter Maximal-Pegel. "+
                                "Extremwerte durch schmale Resonanzen-Peaks wurden ebenfalls nicht ber\u00FCcksichtigt. "
                                + extraRemark  + "\n" +
                                "\nH\u00F6rschwelle (unter 100 Hz): ~ 10...20 ms (3,4...6,8 m)");
                // Delays are converted to metres as ms times
                // SetupPreferenceActivity.speedOfSound/1000 and placed in the %+.1f placeholder.
                // strLR, built from the mean of both channels, becomes the verdict in the last
                // branch below.
                final String strSW = String.format(textUeSW, (avgL*SetupPreferenceActivity.speedOfSound/1000));
                final String strR = String.format(textUeSW, (avgR*SetupPreferenceActivity.speedOfSound/1000));
                final String strLR = String.format(textUeSW, (avg * SetupPreferenceActivity.speedOfSound/1000));

                String sharedInfoErgaenzung = "";
                // A mean delay above 30 ms adds a caution. Negative means never trigger it,
                // whatever their size.
                if (avg > 30) {
                    sharedInfoErgaenzung += AppUtils.pickStringByLanguage(
                            "The values are unusually high for a living space. They should only be used if the cause is clear. \n",
                            "Die Werte sind f\u00FCr einen Wohnraum ungew\u00F6hnlich gro\u00DF. Sie sollten nur verwendet werden, wenn die Ursache klar ist. \n");
                }
                // When one channel's range is more than 15 ms narrower, the text names that
                // channel as the more accurate one.
                if (lBetter || rBetter) {
                    String textC = AppUtils.pickStringByLanguage(
                            "The values for both channels are different good: " + ((lBetter ? "L " : "R ")) + " is more accurate. See PLOTS for more.\n\n",
                            "Die Werte f\u00FCr beide Kan\u00E4le verschieden gut: " + ((!lBetter ? "R " : "L ")) + " ist genauer. Siehe PLOTS f\u00FCr mehr.\n\n");
                    sharedInfoErgaenzung +=textC;
                }
                // Both range widths must reach 15 ms for this warning, so one narrow channel is
                // enough to suppress it.
                if (!(diffL < delayThresholdMs) && !(diffR < delayThresholdMs)) {
                    String textC = AppUtils.pickStringByLanguage(
                            "The values for both channels are uncertain because they fluctuate more than "+ delayThresholdMs+" ms.\n" +
                                    "Possible corrective actions: \n" +
                                    "- Change transition parameter (XO) for subwoofer \n" +
                                    "- Change microphone position during measurement \n" +
                                    "- Change the position of the subwoofer \n" +
                                    "- Provide listening room with acoustic damping for bass range.\n\n",
                            "Die Werte f\u00FCr beide Kan\u00E4le sind unsicher, da sie mehr als "+ delayThresholdMs+" ms schwanken. " +
                                    " \n" +
                                    "M\u00F6gliche Gegenma\u00DFnahmen: \n" +
                                    "- \u00DCbergangsparameter (XO) f\u00FCr Subwoofer \u00E4ndern \n" +
                                    "- Mikrofonposition bei Messung \u00E4ndern \n" +
                                    "- Aufstellung des Subwoofers \u00E4ndern \n" +
                                    "- H\u00F6rraum mit D\u00E4mmung f\u00FCr Bassbereich versehen.\n\n");
                    sharedInfoErgaenzung +=textC;
                }

                // This closing hint is appended after any cautions, so it always ends the detail
                // text.
                sharedInfoErgaenzung += AppUtils.pickStringByLanguage(
                        "These suggestions serve as a first orientation. See PLOTS for more.",
                        "Diese Vorschl\u00E4ge dienen zur ersten Orientierung. Siehe PLOTS f\u00FCr mehr.");
                // The verdict is chosen in this order. A mean within ±10 ms keeps the OK text.
                // Otherwise, centres more than 15 ms apart give the inconsistent warning, with the
                // ranges but without the explanation block. In all other cases the common
                // correction strLR is recommended. Example: avgL 20 and avgR 24 give avg 22 and a
                // difference of 4, so strLR is shown.
                if (Math.abs(avg) <10) {
                    //all OK
                    recommend2 = extraInfo1 + "\n" + extraInfo2 + "\n" + extraInfo3;
                } else if (Math.abs(avgR - avgL) > delayThresholdMs) {
                    //channels differ too much for a recommendation
                    recommend1 = textA;
                    recommend2 = textB + extraInfo1 + "\n" + extraInfo2 + "\n";
                } else {
                    recommend1 = strLR;
                    recommend2 = extraInfo1 + "\n" + extraInfo2 + "\n" + extraInfo3;
                }

                // The shared cautions and hints are appended after two blank lines in every
                // enough-data branch.
                recommend2 += "\n\n"+ sharedInfoErgaenzung;
            }

            // The optional title goes on the line above the verdict in the same text view.
            if(title!=null)
                firstRecommendation.setText(title+"\n"+recommend1);
            else
                firstRecommendation.setText(recommend1);
            secondRecommendation.setText(recommend2);
        }
        catch (Exception e) {
            Logger.logError(getActivity(),TAG,"68711 ", e);
        }
    }

    /**
     * Used for every mode except phase mode. It shows fixed thank-you texts from resources and
     * prefixes the title as showRecommendation does. Errors are logged with code 68710.
     */
    private void showThanks(Activity parentActivity) {
        try {
            String recommend1=getString(R.string.danke_diese_messergebnisse_k_nnen_verwendet_werden);
            String recommend2=getString(R.string.wenn_sie_mit_der_materie_vertraut_sind);

            if(title!=null)
                firstRecommendation.setText(title+"\n"+recommend1);
            else
                firstRecommendation.setText(recommend1);
            secondRecommendation.setText(recommend2);
        }
        catch (Exception e)
        {
            Logger.logError(getActivity(),TAG,"68710 ", e);
        }
    }

    /**
     * @param leftMeasurement first measurement to show, may be null
     * @param rightMeasurement second measurement to show, may be null
     * @param title text shown above the recommendation, may be null
     * @param mode one of the MainActivity modes, decides which plots and buttons are shown
     * @param analysis delay analysis filled in phase mode
     */
    public static GuidedMeasurementAcceptDialogFragment newInstance(
            Measurement leftMeasurement, Measurement rightMeasurement, String title, String mode, DelayAnalysis analysis) {
        // The inputs are stored straight into fields; no arguments Bundle is created.
        GuidedMeasurementAcceptDialogFragment fragment = new GuidedMeasurementAcceptDialogFragment();
        fragment.leftMeasurement = leftMeasurement;
        fragment.rightMeasurement = rightMeasurement;
        fragment.title = title;
        fragment.mode = mode;
        fragment.analysis = analysis;
        return fragment;
    }

    /**
     * Builds the range text for the L/R detail lines: magnitudes in ms with the signed distance in
     * metres, followed by "later" for positive values and "earlier" otherwise. Example: 2...8
     * gives "2...8 ms (... m) later", while -5...4 takes the last path, where each bound gets its
     * own word. Since Math.signum(0) is 0, a range from 0 to a positive end also takes the last
     * path.
     */
    static private String formatDelayRange(double min, double max)
    {
        String second_x = AppUtils.pickStringByLanguage(" later ", " sp\u00E4ter ");
        String second_y = AppUtils.pickStringByLanguage(" earlier ", " fr\u00FCher ");
        //min and max within the same ms: show one value
        if ((int)min==(int)max) {
            // (int) truncates, so values within the same whole millisecond count as one. The
            // values from calculateAll2 are whole numbers, so this branch means min equals max,
            // for example 3...3.
            String fmt2= "%.0f ms (%+.1f m)" + ((min>0.0)?second_x:second_y);
            String info = String.format(Locale.ENGLISH,fmt2, Math.abs(min), min * SetupPreferenceActivity.speedOfSound/1000);
            return info;
        }

        //same sign: one direction for the whole range
        if (Math.signum(min)==Math.signum(max)) {
            String fmt2= "%.0f...%.0f ms (%+.1f...%+.1f m)" + ((min>0.0)?second_x:second_y);
            // Locale.ENGLISH keeps a dot as decimal separator whatever the device language.
            String info = String.format(Locale.ENGLISH, fmt2,
                    Math.abs(min), Math.abs(max), min * SetupPreferenceActivity.speedOfSound/1000, max * SetupPreferenceActivity.speedOfSound/1000);
            return info;
        }
        //different signs: describe min and max separately
        String fmt2= "%.0f ms (%+.1f m)" + ((min>0.0)?second_x:second_y)+"...%.0f ms (%+.1f m)" + ((max>0.0)?second_x:second_y);
        String info = String.format(Locale.ENGLISH,fmt2,
                Math.abs(min), min * SetupPreferenceActivity.speedOfSound/1000, Math.abs(max), max * SetupPreferenceActivity.speedOfSound/1000);
        return info;
    }

    /**
     * Configures both plots and draws the level curves. It then either finishes with showThanks
     * or, in phase mode, draws the phase delays, fills the delay histograms and calls
     * showRecommendation. Any exception is logged with code 60611, and the rest of the setup is
     * skipped.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            Integer originFreq = 20;
            Integer minRange = -90;
            Integer maxRange = 0;
            Integer minPhase = -100;
            Integer maxPhase = 100;

            // Both plots share a log10 frequency axis fixed to 20 Hz...20 kHz, with labels written
            // as whole numbers.
            for (XYPlot plot : new XYPlot[]{freqPlot, phasePlot}) {
                plot.clear();
                plot.setUserDomainOrigin(originFreq);
                plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 5000);
                plot.setDomainBoundaries(originFreq, 20000, BoundaryMode.FIXED);
                PlotExtras.setLog10Scale(plot, true);
                plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new DecimalFormat("#####"));
            }
            freqPlot.setDomainLabel("Hz");
            freqPlot.setUserRangeOrigin(minRange);
            // The level axis is fixed to -90...0 dB and the phase axis to -100...100.
            freqPlot.setRangeBoundaries(minRange, maxRange, BoundaryMode.FIXED);
            freqPlot.getOuterLimits().set(20, 20000, minRange,maxRange);
            freqPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("#0"));

            phasePlot.setUserRangeOrigin(minPhase);
            phasePlot.setRangeBoundaries(minPhase, maxPhase, BoundaryMode.FIXED);
            phasePlot.getOuterLimits().set(originFreq, 20000, minPhase, maxPhase);
            phasePlot.setRangeStepValue(11);

            // A non-empty title becomes the level plot title only in speaker, subwoofer or null
            // mode.
            if (mode==null || mode.equals(MainActivity.MODE_SPEAKER_NO_INTRO) || mode.equals(MainActivity.MODE_SPEAKER_WITH_INTRO) || mode.equals(MainActivity.MODE_SUBWOOFER)) {
                if (title!=null && title.length()>0) {
                    freqPlot.setTitle(title);
                }
            }

            //find count of measurements
            int count = 0;
            // The right measurement is only used together with a left one: a null left measurement
            // gives count 0 even if a right one was given.
            if (leftMeasurement == null)
                count = 0;
            else if (rightMeasurement == null)
                count = 1;
            else
                count = 2;
            Measurement dataArray[] = new Measurement[count];
            if (leftMeasurement != null)
                dataArray[0] = leftMeasurement;
            if (rightMeasurement != null && count == 2)
                dataArray[1] = rightMeasurement;

            // This is filled in the level loop and read in the phase loop as the reference for the
            // 25 dB threshold. It stays 0 for a measurement that has no point below the subwoofer
            // limit.
            double maxMagnitudeOfSub[] = new double[count]; //highest level below the subwoofer limit per measurement

            //prepare freq first
            int subwooferEndHz = SetupPreferenceActivity.getSubwooferEndHz(getActivity());
            for (int measurementNumber=0; measurementNumber<count; measurementNumber++) {
                int seriesSize = dataArray[measurementNumber].sampleCount(getActivity(), 2);
                FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries(dataArray[measurementNumber].getLabel(), seriesSize);
                StringBuilder allPointsSeries = new StringBuilder();
                double xmin = Double.MAX_VALUE;
                double xmax = -9.9999E103;
                double ymin = Double.MAX_VALUE;
                double ymax = -9.9999E103;
                for (int i= 0; i<seriesSize; i+=1) {
                    double x = dataArray[measurementNumber].frequencyAt(i, 2);
                    double y = dataArray[measurementNumber].levelAt(i, 2);
                    allPointsSeries.append(String.format(Locale.ENGLISH,"%.2f, %.2f\n", x, y));
                    ymin = Math.min(ymin, y);
                    ymax = Math.max(ymax, y);
                    xmin = Math.min(xmin, x);
                    xmax = Math.max(xmax, x);
                    // Stores the running maximum at each point below the limit. After the loop it
                    // holds the highest level among all points up to the last one below
                    // subwooferEndHz.
                    if (x<subwooferEndHz) {
                        maxMagnitudeOfSub[measurementNumber]=ymax;
                    }
                    series.setX(x, i);
                    series.setY(y, i);
                }

                SimpleDateFormat nowDate = new SimpleDateFormat("dd.MM_HHmmss", Locale.ENGLISH);

                // The measurement's color string is parsed with Color.parseColor. A nonzero
                // dashLength draws the curve dashed, with dashes of that length and gaps of 5.
                int lineColor = Color.parseColor(dataArray[measurementNumber].color);
                LineAndPointFormatter lineFormat2Peak = new LineAndPointFormatter(lineColor, null,null,null);
                LineAndPointFormatter lineFormat;
                lineFormat = new LineAndPointFormatter(lineColor, null, null, null);
                if (dataArray[measurementNumber].dashLength != 0) {
                    Paint paint = lineFormat.getLinePaint();
                    paint.setStyle(Paint.Style.STROKE);
                    float pathVorl[] = {dataArray[measurementNumber].dashLength, 5};
                    paint.setPathEffect(new DashPathEffect(pathVorl, 0));
                }
                freqPlot.addSeries(series, lineFormat);
            } //for count
            // Redraw once, after all level series have been added.
            freqPlot.redraw();


            // Any mode other than MODE_PHASE_WITH_INTRO ends here, with the phase plot hidden and
            // the thank-you texts shown.
            if (mode==null || !mode.equals(MainActivity.MODE_PHASE_WITH_INTRO)) {
                phasePlot.setVisibility(View.GONE);
                showThanks(getActivity());
                return;
            }
            else {
                // Results from an earlier run are cleared before new points are added to the
                // histograms.
                analysis.reset();

                double gelernterVMax=Double.MIN_VALUE;
                double gelernterVMin=Double.MAX_VALUE;
                for (int measurementNumber = 0; measurementNumber < count; measurementNumber++) {
                    //use only the points up to 2 kHz; if already the first point is above, all points are used
                    int count2Use=dataArray[measurementNumber].getPhasePointCount(getActivity(), 2, 0.0);
                    {
                        // Example: point 0 is at 1500 Hz and point 40 is the first above 2000 Hz,
                        // so count2Use becomes 40 and only points 0 to 39 are plotted and
                        // analysed.
                        for (int i=0;i<count2Use;i+=1) {
                            double x = dataArray[measurementNumber].getPhaseFrequency(i, 2);
                            if (x>2000)
                            {
                                if (i>0) count2Use=i;
                                break;
                            }
                        }
                    }
                    FixedSizeEditableXYSeries series = new FixedSizeEditableXYSeries(dataArray[measurementNumber].getLabel(), count2Use);
                    // Signal gets a zero for each NaN point, so its samples stay aligned with the
                    // point index.
                    Signal sigProcess = new Signal(count2Use,getActivity());
                    StringBuilder allPointsPhase = new StringBuilder();
                    for (int i= 0; i<count2Use; i+=1) {
                        double x = dataArray[measurementNumber].getPhaseFrequency(i, 2);
                        double v = dataArray[measurementNumber].getPhaseDelay(getActivity(), i, 2);
                        double h = dataArray[measurementNumber].levelAt(i, 2);
                        series.setX(x, i);
                        // A NaN delay leaves a gap in the curve through a null y. It is not
                        // logged, does not affect the label range and is not added to a histogram.
                        if (Double.isNaN(v)) {
                            series.setY(null, i);
                            sigProcess.samples[i]=0;
                            continue;
                        }
                        allPointsPhase.append(String.format(Locale.ENGLISH,"%.2f;%.2f\n", x,v));
                        gelernterVMin=Math.min(gelernterVMin, v);
                        gelernterVMax=Math.max(gelernterVMax, v);
                        series.setY(v, i);
                        sigProcess.samples[i]=v;

                        //collect delays of points loud enough in the subwoofer range
                        if ((measurementNumber==0) && (x<=subwooferEndHz) && (h>(maxMagnitudeOfSub[measurementNumber]-levelRangeDb))) {
                            // Measurement 0 feeds the left histogram and measurement 1 the right
                            // one. A point qualifies when its frequency is at most subwooferEndHz
                            // and its level, read at the same index, is within 25 dB of that
                            // measurement's subwoofer-range peak. Example: a peak of -20 dB admits
                            // points above -45 dB.
                            analysis.addToHistogram(analysis.histL, v);
                        }
                        else if ((measurementNumber==1) && (x<=subwooferEndHz) && (h>(maxMagnitudeOfSub[measurementNumber]-levelRangeDb))) {
                            analysis.addToHistogram(analysis.histR,v);
                        }
                        //too few samples so far: also use points above the subwoofer limit
                        else if ((x>subwooferEndHz) && (h>(maxMagnitudeOfSub[measurementNumber]-levelRangeDb))){
                            // Loud points above the limit are borrowed only while the channel has
                            // fewer than 10 samples counted in bins 1 to 98. refDelay records each
                            // borrowed frequency. Example: with 4 qualifying points below the
                            // limit, further loud points above it are added until 10 are counted.
                            if (measurementNumber==0) {
                                if (analysis.countSamples(analysis.channelL)<10) {
                                    analysis.refDelayL=(int)x;
                                    analysis.addToHistogram(analysis.histL, v);
                                }
                            }
                            else if (measurementNumber==1) {
                                if (analysis.countSamples(analysis.channelR)<10) {
                                    analysis.refDelayR=(int)x;
                                    analysis.addToHistogram(analysis.histR, v);
                                }
                            }
                        }
                    }

                    SimpleDateFormat nowDate = new SimpleDateFormat("dd.MM_HHmmss", Locale.ENGLISH);
                    String str = nowDate.format(new Date());
                    // Writes this measurement's frequency;delay pairs to a time-stamped file whose
                    // name ends with the measurement index.
                    Logger.writeFile(getActivity(), null, str + "phase_" + measurementNumber, allPointsPhase.toString());


                    {
                        int lineColor = Color.parseColor(dataArray[measurementNumber].color);
                        LineAndPointFormatter lineFormat2Peak = new LineAndPointFormatter(lineColor, null,null,null);
                        LineAndPointFormatter lineFormat;
                        lineFormat = new LineAndPointFormatter(lineColor, null, null, null);
                        if (dataArray[measurementNumber].dashLength != 0) {
                            Paint paint = lineFormat.getLinePaint();
                            paint.setStyle(Paint.Style.STROKE);
                            float pathVorl[] = {dataArray[measurementNumber].dashLength, 5};
                            paint.setPathEffect(new DashPathEffect(pathVorl, 0));
                        }
                        // Phase curves use the same color and dash rules as the level curves, so
                        // both plots show each measurement alike.
                        phasePlot.addSeries(series, lineFormat);
                    }
                }

                phasePlot.getLegend().setVisible(false);
                // Drops the decimal from the delay labels when any delay lies beyond ±1000.
                final boolean maxCrop = gelernterVMax>1000 || gelernterVMin<-1000;
                final String fmtStringY = maxCrop?"#####":"####.#";
                phasePlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat(fmtStringY));
                phasePlot.redraw();

                // This runs last, after both histograms have been filled for all measurements.
                showRecommendation(getActivity());

            }
        }
        catch (Exception e)	{
            Logger.logError(getActivity(),TAG,"60611 ", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the borderless dialog style and applies the orientation helper to the host activity
        // on creation.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        OrientationHelper.setOrientationToRotation(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guided_measurement_accept_dialog, container, false);

        freqPlot = view.findViewById(R.id.XYPlotFreqFragmentGMAcceptDlg);
        phasePlot = view.findViewById(R.id.XYPlotPhaseFragmentGMAcceptDlg);
        firstRecommendation = view.findViewById(R.id.textViewGMAcceptDlgRecommendation1);
        secondRecommendation = view.findViewById(R.id.textViewGMAcceptDlgRecommendation2);

        Button buttonOK = view.findViewById(R.id.buttonFragmentGMAcceptDlgOK);
        // The host activity is cast to AcceptListener, so it must implement it or the click throws
        // ClassCastException. The dialog closes only after the result is reported.
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ((AcceptListener)getActivity()).onResult(true);
                GuidedMeasurementAcceptDialogFragment.this.dismiss();
            }
        });

        Button buttonCancel = view.findViewById(R.id.buttonFragmentGMAcceptDlgCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ((AcceptListener)getActivity()).onResult(false);
                GuidedMeasurementAcceptDialogFragment.this.dismiss();
            }
        });

        // The two buttons show child 0 or child 1 of the switcher, fading between them.
        final ViewSwitcher viewSwitcher=view.findViewById(R.id.viewswitcherFragmentGMAcceptDlg);
        Button buttonVS1 = view.findViewById(R.id.buttonFragmentGMAcceptDlgVS1);
        buttonVS1.setOnClickListener(v -> viewSwitcher.setDisplayedChild(0));
        Button buttonVS2 = view.findViewById(R.id.buttonFragmentGMAcceptDlgVS2);
        buttonVS2.setOnClickListener(v -> viewSwitcher.setDisplayedChild(1));
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        viewSwitcher.setInAnimation(fadeInAnimation);
        viewSwitcher.setOutAnimation(fadeOutAnimation);

        Button buttonHelp = view.findViewById(R.id.buttonFragmentGMAcceptDlgHelp);
        // Speaker, subwoofer and null modes show Cancel and hide help. Phase mode hides Cancel and
        // wires the help button. Any other mode keeps the visibility set in the layout.
        if (mode==null || mode.equals(MainActivity.MODE_SPEAKER_NO_INTRO) || mode.equals(MainActivity.MODE_SPEAKER_WITH_INTRO) || mode.equals(MainActivity.MODE_SUBWOOFER)) {
            buttonCancel.setVisibility(View.VISIBLE);
            buttonHelp.setVisibility(View.GONE);
        }
        else if (mode.equals(MainActivity.MODE_PHASE_WITH_INTRO)) {
            buttonHelp.setOnClickListener(v -> showHelp(v));
            buttonCancel.setVisibility(View.GONE);
            buttonHelp.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Opens the short phase guide, in its English or German raw HTML version, as an HtmlDialog
     * added over the activity content. It is put on the back stack, so Back removes it.
     */
    private void showHelp(View view) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        HtmlDialog dialogHelpHtml = HtmlDialog.newInstance(
                null, AppUtils.pickByLanguage(R.raw.htmlshortguidephase,R.raw.htmlshortguidephase_de), getActivity());

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(android.R.id.content, dialogHelpHtml).addToBackStack(null).commit();
    }

}
