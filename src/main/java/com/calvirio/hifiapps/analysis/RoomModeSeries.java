/*
 * Groups the measurements of one series, stored under the folder measurements/<seriesId>, with the
 * user's notes and room-mode evaluations, and derives acoustic figures from their frequency
 * responses. findOrLoad keeps a static cache in seriesList. The loading constructor reads every
 * measurement file, then load parses measurement_list.xml, and save writes the notes and the
 * per-speaker-configuration evaluations back to that file. The analysis path runs findExtrema over
 * the level curves, and getRoomModes2 turns well-supported maxima into RoomMode objects bounded by
 * nearby minima. ResponseAnalysis combines those modes with ripple, bass-level and pair-comparison
 * scores, all built on MeasurementComparison.compare.
 */
package com.calvirio.hifiapps.analysis;

import android.app.Activity;
import android.content.ContentResolver;

import com.calvirio.hifiapps.ResponseActivity;
import com.calvirio.hifiapps.SetupPreferenceActivity;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.NameValue;
import com.calvirio.sp_setup.R;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/** Sammlung zusammengehöriger Messungen mit Auswertungen, Ordner measurements/SERIESID */
public class RoomModeSeries implements Serializable {
    private static final String LOG_TAG = RoomModeSeries.class.getSimpleName();
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
    /**
     * Process-wide cache of loaded series. findOrLoad searches it by seriesId before touching
     * storage and appends each series it loads; no method in this class removes entries.
     */
    public static ArrayList<RoomModeSeries> seriesList = new ArrayList<>();

    /**
     * Also the folder name of the series; rename rewrites it together with every measurement path
     * that contains it.
     */
    public String seriesId;
    /** Label in der Liste */
    public String name;
    /** Anmerkung des users zur Gruppenlaufzeit */
    public String delayUserNote;
    /** Anmerkung des users zu Raumeigenschaften */
    public String roomPropertyUserNote;

    public Date createdDate = new Date();
    /**
     * Field initializers run in order, so this chained assignment replaces createdDate and both
     * fields end up referring to one shared Date object.
     */
    public Date timestamp = createdDate = new Date();

    /**
     * Filled in the order Logger.listFiles returns files when loading, or in template order by
     * createSeries.
     */
    public Vector<Measurement> measurements = new Vector<>();
    /**
     * save reads the evaluations attached to these modes when it builds the XML content.
     */
    public Vector<RoomMode> roomModes = new Vector<>();

    /** Bewertungen des users je Lautsprecherkonfiguration */
    private LinkedHashMap<String, UserEvaluation> userEvaluations = new LinkedHashMap<>();
    public static String OK_TEXT = "OK";
    public static String NOK_TEXT = "NOK";
    public static String UNDEF_TEXT = "UNDEF";

    /**
     * Built from the seriesId alone; rename keeps its path in step with a new id.
     */
    public Measurement mainMeasurement;

    /**
     * Creates an empty new series whose id is "LIST_" followed by AppUtils.timestamp(). Any
     * exception is logged, so seriesId or mainMeasurement may stay null.
     */
    private RoomModeSeries(Activity act) {
        try {
            seriesId = "LIST_" + AppUtils.timestamp();

            mainMeasurement = new Measurement(seriesId);

        } catch (Exception ex) { Logger.logError(act,LOG_TAG, "86703 ", ex); }
    }

    /** Lädt eine gespeicherte Serie mit ihren Messungen */
    RoomModeSeries(String seriesId, Activity act) {
        this.seriesId = seriesId;
        mainMeasurement = new Measurement(this.seriesId);
        // Each file found one level below measurements/<seriesId> is loaded as a measurement, in
        // the order given by SORT_L1R1_L2R2.
        for (String file : Logger.listFiles(act, "measurements" + File.separator + this.seriesId,
                Logger.SortOrder.SORT_L1R1_L2R2, 1)) {
            measurements.add(Measurement.load(this.seriesId + File.separator + file, act));
        }
        // Notes and user evaluations are read only after the measurements exist.
        load(act);
    }

    /**
     * Returns count colours as "#rrggbb" (lowercase hex), linearly interpolated per channel from
     * startcolor to endcolor; both inputs must be "#RRGGBB". Example with count 3 from #00FF00 to
     * #E7F3FE: the middle ratio is 0.5, red 0-(0-231)*0.5 = 115.5 truncates to 0x73, green
     * 255-12*0.5 = 249 = 0xF9, blue 127 = 0x7F, giving "#73f97f".
     */
    public static String[] createColorGradient(int count, String startcolor, String endcolor) {
        String[] gradient = new String[count];
        int red_s=Integer.parseInt(startcolor.substring(1,3),16);
        int green_s=Integer.parseInt(startcolor.substring(3,5),16);
        int blue_s=Integer.parseInt(startcolor.substring(5,7),16);
        int red_e=Integer.parseInt(endcolor.substring(1,3),16);
        int green_e=Integer.parseInt(endcolor.substring(3,5),16);
        int blue_e=Integer.parseInt(endcolor.substring(5,7),16);
        double red_dist=(red_s-red_e);
        double green_dist=(green_s-green_e);
        double blue_dist=(blue_s-blue_e);
        for(int i=0; i<count; i++) {
            // A single colour uses ratio 0 and returns the start colour, which avoids dividing by
            // zero; a count of 0 yields an empty array.
            double ratio = count == 1 ? 0.0 : (0.0+i)/(count-1.0);
            // The cast truncates toward zero, and & 0xFF keeps each channel in one byte.
            int r = (int)(red_s - (red_dist*ratio))&0xFF;
            int g = (int)(green_s - (green_dist*ratio))&0xFF;
            int b = (int)(blue_s - (blue_dist*ratio))&0xFF;
            // Format hex string in format RRGGBB.
            gradient[i] = Integer.toHexString(b<<0|(r<<16|g<<8));
            while (gradient[i].length() < 6) gradient[i] = "0"+gradient[i];
            // toHexString drops leading zeros, so the loop above pads to six digits; for example
            // pure blue 0x0000FF gives "ff", then "0000ff", then "#0000ff".
            gradient[i] = "#" + gradient[i];
        }

        return gradient;
    }



    public static void showToast(Activity act, String msg) {
        Logger.toast(act, msg);
    }

    /** Gib existierende Serie zurück oder versuche, sie nachzuladen (mit Messungen) */
    public static RoomModeSeries findOrLoad(String seriesId, Activity act) {
        // A cached series wins, so repeated calls with the same id return the same object without
        // rereading any files.
        for (RoomModeSeries rms : seriesList) {
            if (rms.seriesId.equals(seriesId)) {
                return rms;
            }
        }
        // When no measurements/<seriesId> entry exists, null is returned and nothing is cached.
        if (!Logger.exists(act, "measurements", seriesId)) {
            return null;
        }
        // The series becomes visible in the cache only after all its measurements and
        // measurement_list.xml have been read.
        RoomModeSeries rms = new RoomModeSeries(seriesId, act);
        seriesList.add(rms);
        return rms;
    }

    /// ANALYSIS ///////////////////////////////////////////////////////////////

    /**
     * Suche lokale Minima und Maxima, Einträge gleicher Art werden mit benachbarter Position zusammengefasst (sampleIndex).  */
    public static Vector<Extremum> findExtrema(Activity act, Vector<Measurement> vm, int fmin, int fmax) {
        // Works per measurement on curve 2 for the raw level and curve 9 for the smoothed level. A
        // point is a maximum (minimum) when its deviation from the smoothed curve is larger
        // (smaller) than at both neighbours. Extrema of the same kind at absolute sample indices
        // within ±1 are merged into one Extremum, with one ExtremumSample per contributing point,
        // so samples.size() shows how many measurements agree. sampleTotal is set to vm.size() on
        // each new entry.
        Vector<Extremum> v = new Vector<>();
        for (Measurement m : vm) {
            try {
                int size1 = m.sampleCount(act, 2);
                double[] a = null, dbA = null;     // level im Suchbereich
                double[] fa = null;                // frequency    ""
                // iLow ends at the last index below fmin and iHigh at the first index above fmax,
                // so the search covers the points strictly between them. If no frequency exceeds
                // fmax, iHigh stays at the sample count.
                int iLow = 0, iHigh = size1;
                for (int i = 0; i < size1; i++) {
                    final double f = m.frequencyAt(i, 2);
                    if (f < fmin) {
                        iLow = i;
                    } else if (f > fmax) {
                        iHigh = i;
                        break;
                    }
                }
                // iHigh - iLow - 1 counts the indices strictly between iLow and iHigh; for example
                // iLow=10 and iHigh=40 give 29 points, indices 11..39. When the first frequency
                // already lies within range, iLow stays 0 and index 0 itself is left out.
                a = new double[iHigh - iLow - 1];
                fa = new double[iHigh - iLow - 1];
                dbA = new double[iHigh - iLow - 1];
                // dbMax becomes the loudest smoothed level in range and anchors the 30 dB
                // significance window below.
                double dbMax = -99999;
                for (int i = 0; i < a.length; i++) {
                    final int i_ = iLow + 1 + i;
                    a[i] = m.levelAt(i_, 2);
                    fa[i] = m.frequencyAt(i_, 2);
                    dbA[i] = m.levelAt(i_, 9);  // geglättet für die Einstufung, ob signifikant
                    if (dbA[i] > dbMax) {
                        dbMax = dbA[i];
                    }
                }
                // The first and last points lack a neighbour and are never tested.
                for (int i = 1; i < a.length-1; i++) {
                    final double a2 = a[i-1];
                    final double a1 = a[i];
                    final double a0 = a[i+1];
                    // Neighbours are compared by their deviation from the smoothed curve, so a
                    // steady rising or falling trend alone does not create extrema.
                    final double dbA2 = a2 - dbA[i-1]; // Abweichung vom geglätteten Verlauf
                    final double dbA1 = a1 - dbA[i];
                    final double dbA0 = a0 - dbA[i+1];
                    // A point counts only if its smoothed or raw level lies within 30 dB of dbMax.
                    // For example, with dbMax 80 a point at 45 dB raw and 49 dB smoothed is
                    // ignored, since 79 and 75 are not above 80.
                    final boolean isSignificant = (dbA[i] + 30 > dbMax || a[i] + 30 > dbMax);
                    boolean isMax = (dbA2 < dbA1) && (dbA0 < dbA1) && isSignificant;
                    boolean isMin = (dbA2 > dbA1) && (dbA0 > dbA1) && isSignificant;
                    // When neither flag is set kind falls back to MINIMUM, but it is used only
                    // inside the branch below where one flag holds.
                    int kind = isMax ? Extremum.MAXIMUM : Extremum.MINIMUM;

                    if (isMax || isMin) { // minimum or maximum found
                        double lowerBound = 0;
                        double upperBound = 0;
                        // Walks right while the raw level falls or stays flat, and records the
                        // frequency of the first point more than 3 dB below the raw level a1. A
                        // rise stops the walk and leaves the bound at 0.
                        for (int j = i+1; j < a.length-1; j++) { // find right subpeak
                            if (a[j] <= a[j-1]) {
                                if (a[j] < a1 - 3) {
                                    upperBound = fa[j];
                                    break;
                                }
                            } else
                                break;
                        }
                        // The left walk runs only after a right bound was found and applies the
                        // same 3 dB rule in the other direction.
                        for (int j = i-1; upperBound!=0 && j >= 0; j--) { // find left subpeak
                            if (a[j] <= a[j+1]) {
                                if (a[j] < a1 - 3) {
                                    lowerBound = fa[j];
                                    break;
                                }
                            } else
                                break;
                        }
                        // hw is the reciprocal of the 3 dB width in Hz; for example, bounds at 95
                        // and 105 Hz give 0.1. Without both bounds it stays 0, and meanSlope skips
                        // zero entries.
                        double hw = 0; // inverse width
                        if (lowerBound != 0 && upperBound != 0 && lowerBound < upperBound) {
                            hw = 1/(upperBound - lowerBound);
                        }
                        boolean found = false;
                        for (Extremum e : v) { // add sample point to every neighbouring extremum of the same kind
                            // Matching uses the absolute curve-2 index within ±1 and the kind. One
                            // point can be added to several existing extrema if they all lie
                            // within that window.
                            if ((e.sampleIndex >= iLow + 1 + i - 1) && (e.sampleIndex <= iLow + 1 + i + 1) && kind == e.kind) {
                                e.samples.add(new Extremum.ExtremumSample(m, dbA1, fa[i], hw));
                                found = true;
                            }
                        }
                        if (!found) {
                            // A new extremum takes this point's frequency and index. Samples
                            // merged later keep their own sampleFrequency but never move the
                            // extremum's frequency or sampleIndex.
                            v.add(new Extremum(fa[i], vm.size(), iLow + 1 + i, kind, m, dbA1, fa[i], hw));
                        }
                    }
                }
            } catch (Exception ex) { Logger.logError(act, LOG_TAG, "36777 len="+vm.get(0).sampleCount(act, 2), ex); }
        } // for m
        return v;
    }

    /**
     * Builds a new, unsaved series with one Measurement per room template. A recipe kind of 0
     * gives a single copy of proto, a Polardiag30 behaviour gives five fresh rooms, and any other
     * behaviour is logged and gives none. Sweep duration and start and end frequencies come from
     * the preferences. The series is not added to seriesList.
     */
    public static RoomModeSeries createSeries(Activity act, Room proto, String name, int soundchannel) {
        RoomModeSeries rms = new RoomModeSeries(act);
        rms.name = name;
        final Vector<Room> mstv = new Vector<>();
        if (proto.recipe.kind == 0) {
            final Room msp = new Room(act, proto.recipe.behaviour);
            msp.copyFrom(act, proto);
            mstv.add(msp);
        } else {
            if (proto.recipe.behaviour == Room.PositionType.Polardiag30) {
                for (int i = 0; i < 5; i++) {
                    mstv.add(new Room(act, Room.PositionType.Polardiag30));
                }
            } else {
                Logger.logError(act, LOG_TAG, "43563 getMSTemplate() nicht implementiert f\u00fcr " + proto.recipe.behaviour, null);
            }
        }
        // Both gradients are sized to the template count so index i exists for every measurement;
        // with zero templates both arrays are empty and no measurement is created.
        String[] colorgrad0 = createColorGradient(mstv.size(), "#00FF00","#E7F3FE"); // from green
        String[] colorgrad1 = createColorGradient(mstv.size(), "#FF0000","#FF2D00"); // from red
        double duration = SetupPreferenceActivity.getLogsweepDuration(act);
        double f0Hz = SetupPreferenceActivity.getLogsweepStartHz(act);
        double f1Hz = SetupPreferenceActivity.getLogsweepEndHz(act);
        for (int i = 0; i < mstv.size(); i++) {
            Room msp = mstv.get(i);
            // Every measurement shares the path prefix seriesId/U_ and kind 'U'.
            Measurement m = new Measurement(rms.seriesId + File.separator + "U_",
                    'U', null, duration, f0Hz, f1Hz, soundchannel);
            m.errorColor = colorgrad1[i];
            m.okColor = colorgrad0[i];
            m.origin = "34234";
            m.room = msp;
            rms.measurements.add(m);
        }
        return rms;
    }

    /** Ermittelt Raummoden aus den Extrema der Messungen und wählt sie nach _modeKind aus */
    public static Vector<RoomMode> getRoomModes2(Activity act, Vector<Measurement> vm, int fmin, int fmax, RoomMode.SelectionMode _modeKind) {
        // First finds extrema and keeps maxima seen in more than a quarter of the measurements as
        // modes. It then bounds them by nearby minima, flags significance, sorts by frequency and
        // attaches stored user evaluations, then selects a result by _modeKind. Any exception is
        // logged and null is returned, as in the default case.
        try {
            Vector<RoomMode> v = new Vector<>();
            // The test mode returns fixed modes at 200, 400 and 800 Hz without reading any curve.
            if (_modeKind == RoomMode.SelectionMode.FAKE_THREE_FOR_TEST) {
                v.add(new RoomMode(200, vm));
                v.add(new RoomMode(400, vm));
                v.add(new RoomMode(800, vm));
                return v;
            }
            Logger.debug(act, LOG_TAG, "getRoomModes(_vm[" + vm.size() + "], " + fmin + " Hz..." + fmax + " Hz)");
            Vector<Extremum> vExtrema = findExtrema(act, vm, fmin, fmax);
            // Alle ausreichend belegten Maxima als Moden eintragen
            for (Extremum e : vExtrema) {
                // The support threshold uses integer division: with 4 measurements sampleTotal/4
                // is 1, so at least 2 samples are needed; with 3 measurements it is 0, so a single
                // sample suffices.
                if (e.kind == Extremum.MAXIMUM && e.samples.size() > e.sampleTotal/4) {
                    v.add(new RoomMode(e.frequency, e.sampleTotal, e.sampleIndex, Extremum.MAXIMUM, null, 0, 0, 0, e.samples, vm));
                }
            }
            // Minima begrenzen die Moden nach unten und oben
            for (Extremum e : vExtrema) {
                if (e.kind == Extremum.MINIMUM && e.samples.size() > e.sampleTotal/4) {
                    for (RoomMode rmm : v) {
                        // A minimum more than 5% below a mode raises that mode's lower bound to
                        // the nearest such minimum, and one more than 5% above lowers its upper
                        // bound to the nearest one. Example: for a 100 Hz mode with minima at 80
                        // and 92 Hz, both lie under 95.24, so lowerBound becomes 80 and then 92.
                        if (e.frequency < rmm.frequency/1.05 && (rmm.lowerBound == 0 || rmm.lowerBound < e.frequency)) {
                            rmm.lowerBound = e.frequency;
                        } else if (e.frequency > rmm.frequency*1.05 && (rmm.upperBound == 0 || rmm.upperBound > e.frequency)) {
                            rmm.upperBound = e.frequency;
                        }
                    }
                }
            }
            for (RoomMode rmm : v) {
                // Bounds that are missing or more than an octave away fall back to ±10%; for
                // example, a 100 Hz mode with no minimum above it gets upperBound 110 Hz.
                if (rmm.lowerBound == 0 || rmm.lowerBound < rmm.frequency/2) {
                    rmm.lowerBound = rmm.frequency*0.9;
                }
                if (rmm.upperBound == 0 || rmm.upperBound > rmm.frequency*2) {
                    rmm.upperBound = rmm.frequency*1.1;
                }
            }
            // severity
            for (RoomMode rm : v) {
                // Only modes whose mean inverse 3 dB width is at least 5 per Hz, that is, narrower
                // than 0.2 Hz, are candidates. A candidate loses the flag when another mode within
                // a factor of 1.41 in frequency has a mean deviation per sampleTotal no more than
                // 3 below its own.
                if (rm.meanSlope() >= 5) {
                    boolean isSignificant = true;
                    for (RoomMode rm2 : v) {
                        if (rm2.frequency >= rm.frequency/1.41 && rm2.frequency <= rm.frequency*1.41 && rm2.frequency != rm.frequency) {
                            if (rm2.meanDeviation()/rm2.sampleTotal + 3 >= rm.meanDeviation()/rm.sampleTotal) {
                                isSignificant = false;
                                break;
                            }
                        }
                    }
                    if (isSignificant) {
                        rm.significant = true;
                    }
                }
            }

            // Orders the modes by ascending frequency through repeated adjacent swaps.
            RoomMode.sortByLevel(v);
            // Loads the series of the first measurement through findOrLoad and copies stored
            // evaluation texts onto modes whose rounded frequency matches.
            RoomMode.attachEvaluations(vm, v, act);

            switch (_modeKind) {
                // Returns a one-element vector with the lowest-frequency mode; when v is empty
                // that element is null, which ResponseAnalysis checks.
                case DEEPEST: { // lowest frequency
                    RoomMode bestMM = null;
                    for (RoomMode rmm : v) {
                        if (bestMM == null || rmm.frequency < bestMM.frequency) {
                            bestMM = rmm;
                        }
                    }
                    Vector<RoomMode> rz = new Vector<>();
                    rz.add(bestMM);
                    return rz;
                }
                case THREE_MOST_SIGNIFICANT:
                case FIVE_HIGHEST_DEVIATION: { // list was presorted according to frequency
                    // Starts with placeholder slots at m*(fmin+fmax)/5 Hz; for example, fmin=20
                    // and fmax=200 give 0, 44 and 88 Hz for three slots. Each real mode replaces
                    // the lowest-scoring slot if it scores higher, scored by meanDeviation for
                    // three slots or spread for five. Placeholders score 1 or 0 respectively and
                    // remain when no real mode beats them.
                    Vector<RoomMode> vrm = new Vector<>();
                    boolean three = _modeKind == RoomMode.SelectionMode.THREE_MOST_SIGNIFICANT;
                    for (int m = 0; m < (three ? 3 : 5); m++) {
                        double f = (fmin + fmax) * m / 5.0;
                        vrm.add(new RoomMode(f, vm));
                    }
                    for (RoomMode rm : v) {
                        double smallest = 9.99999E104;
                        int chosen = -1;
                        for (int i = 0; i < vrm.size(); i++) {
                            final double value = three ? vrm.get(i).meanDeviation() : vrm.get(i).spread();
                            if (value < smallest) {
                                chosen = i;
                                smallest = value;
                            }
                        }
                        if (smallest < (three ? rm.meanDeviation() : rm.spread())) {
                            vrm.set(chosen, rm);
                        }
                    }
                    // Repeated adjacent swaps return the chosen slots in ascending frequency.
                    for (int j = 0; j < vrm.size()-1; j++) {
                        for (int i = 0; i < vrm.size()-1; i++) {
                            if (vrm.get(i).frequency > vrm.get(i+1).frequency) {
                                RoomMode rm = vrm.get(i);
                                vrm.set(i, vrm.get(i+1));
                                vrm.set(i+1, rm);
                            }
                        }
                    }
                    StringBuilder f = new StringBuilder();
                    for (RoomMode _rm : vrm) {
                        f.append(_rm+" ");
                    }
                    Logger.debug(act, LOG_TAG, " of " + v.size() + " RoomModes: "+f);
                    return vrm;
                }
                case DESCENDING_DB: { // nach mittlerem Pegel sortiert
                    // Sorts every mode by descending mean deviation; unlike the other cases, no
                    // subset is chosen.
                    for (int m = 1; m <= v.size(); m++) {
                        for (int i = 1; i < v.size(); i++) {
                            if (v.get(i-1).meanDeviation() < v.get(i).meanDeviation()) {
                                RoomMode rm = v.get(i-1);
                                v.set(i-1, v.get(i));
                                v.set(i, rm);
                            }
                        }
                    }
                    return v;
                }
                default: {
                    Logger.logError(act, LOG_TAG, "34523 getRoomModes returns NULL", null);
                    return null;
                }
            }
        } catch (Exception ex) { Logger.logError(act, LOG_TAG, "40654 _mode="+_modeKind, ex); }
        return null;
    }

    /** Vergleicht zwei Messungen im Bereich fmin..fmax */
    public static PairMetric comparePair(Activity act, Measurement a, Measurement b, double fmin, double fmax) {
        // Compares curve 5 of a and b with a constant level offset ignored, and copies the
        // distance, peak difference and band around it into a PairMetric. Returns null after a
        // logged exception.
        try {
            MeasurementComparison mc = MeasurementComparison.compare(act, a, b, true, fmin, fmax);
            return new PairMetric(a, b, mc.d, mc.peakDiff, mc.lowerFreq, mc.upperFreq);
        } catch (Exception ex) { Logger.logError(act, LOG_TAG, "54605 ", ex); }
        return null;
    }

    /** Prüft die Unterordner auf eine all.xml; null, wenn eine gefunden wurde */
    public static String checkAllXml(Activity act, androidx.documentfile.provider.DocumentFile tree, ContentResolver resolver) {
        boolean found = false;
        try {
            androidx.documentfile.provider.DocumentFile[] children = tree.listFiles();
            for (androidx.documentfile.provider.DocumentFile child : children) {
                if (child.isDirectory()) {
                    for (androidx.documentfile.provider.DocumentFile grandChild : child.listFiles()) {
                        found |= grandChild.getUri().getPath().endsWith("all.xml");
                    }
                } else if (child.isFile()) {
                    child.getUri();
                }
            }
        } catch (Exception ex) { Logger.logError(act, LOG_TAG, "47466 ", ex); }
        return found ? null : "has */all.xml=" + found;
    }

    /**
     * Parses one room_modes_user_evaluation section: speaker elements rebuild the speakers of a
     * fresh Room, and room_mode elements collect f_hz to user_evaluation texts. The result is
     * stored under the Room's speaker-coordinate description, which must match the key that save
     * and attachEvaluations compute from measurement rooms. A later section with the same
     * description replaces the earlier one.
     */
    private void readUserEvaluations(Activity act, Vector<NameValue> content) {
        try {
            Room room = new Room(act);
            UserEvaluation evaluation = new UserEvaluation();
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            String fHz = null;
            String text = null;
            // state 1 collects speaker parameters and state 2 collects room_mode values; any entry
            // seen outside state 2 goes into params.
            int state = 0;
            for (int i = 0; i < content.size(); i++) {
                NameValue nv = content.get(i);
                if (nv.name.equals("START_TAG")) {
                    if (nv.value.equals("speaker")) {
                        state = 1;
                    } else if (nv.value.equals("room_mode")) {
                        state = 2;
                    } else {
                        Logger.logError(act, LOG_TAG, "54001 readXmlData " + nv.name + " " + nv.value, null);
                    }
                } else if (nv.name.equals("END_TAG")) {
                    if (nv.value.equals("speaker")) {
                        String channelId = params.get("channelid");
                        // Only a one-character channelid creates a speaker; otherwise the
                        // parameters are dropped, the problem is logged and state stays unchanged.
                        if (channelId != null && channelId.length() == 1) {
                            Room.SpeakerConfig speaker = new Room.SpeakerConfig(channelId.charAt(0));
                            for (Map.Entry<String, String> entry : params.entrySet()) {
                                speaker.applyParam3(entry.getKey(), entry.getValue());
                            }
                            room.speakers.add(speaker);
                            params.clear();
                            state = 0;
                        } else {
                            params.clear();
                            Logger.logError(act, LOG_TAG, "34011 speakerParams channelid=" + channelId, null);
                        }
                    } else if (nv.value.equals("room_mode")) {
                        // A room_mode entry is kept only when both f_hz and a text were seen. Both
                        // are reset either way, so values never carry over into the next entry.
                        if (fHz != null && text != null) {
                            evaluation.values.put(fHz, text);
                        }
                        fHz = null;
                        text = null;
                    } else {
                        Logger.logError(act, LOG_TAG, "54852 readXmlData " + nv.name + " " + nv.value, null);
                    }
                } else if (state == 2) {
                    if ("f_hz".equals(nv.name)) {
                        fHz = nv.value;
                    } else if ("user_evaluation".equals(nv.name)) {
                        text = nv.value;
                    }
                } else {
                    params.put(nv.name, nv.value);
                }
            }
            // The key comes from the speakers gathered above and is built the same way as in save.
            String posId = room.describe(act, Room.MODE_SPEAKER_COORDS);
            userEvaluations.put(posId, evaluation);
        } catch (Exception ex) { Logger.logError(act, LOG_TAG, "54096 ", ex); }
    }

    /** Liest measurement_list.xml der Serie */
    public void load(Activity act) {
        // Entries inside room_modes_user_evaluation are buffered and handed to readUserEvaluations
        // at the matching end tag. Everything else lands in a flat name-to-value map, where later
        // duplicates overwrite earlier ones. Only delay_user_note and room_property_user_note are
        // taken from that map.
        try {
            Vector<NameValue> content = new Vector<>();
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            Logger.readXml(act, seriesId, "measurement_list.xml", content, false);
            Vector<NameValue> section = new Vector<>();
            int state = 0;
            for (int i = 0; i < content.size(); i++) {
                NameValue nv = content.get(i);
                if (nv.name.equals("START_TAG")) {
                    if (nv.value.equals("room_modes_user_evaluation")) {
                        state = 2;
                        continue;
                    }
                } else if (nv.name.equals("END_TAG") && nv.value.equals("room_modes_user_evaluation")) {
                    readUserEvaluations(act, section);
                    section.clear();
                    state = 0;
                }
                // The start tag is skipped by continue, and state is already back at 0 when the
                // closing tag reaches this check, so neither tag enters the section; the closing
                // tag goes into the flat map instead.
                if (state != 1) {
                    if (state == 2) {
                        section.add(nv);
                    } else {
                        map.put(nv.name, nv.value);
                    }
                }
            }
            delayUserNote = map.get("delay_user_note");
            roomPropertyUserNote = map.get("room_property_user_note");
        } catch (Exception ex) { Logger.logError(act, LOG_TAG, "24185 ", ex); }
    }

    /** Setzt eine neue Serien-ID aus dem Namen; liefert den bereinigten Namen, falls er geändert wurde */
    public String rename(String newName) {
        // Every character outside letters, digits and _-+#., becomes an underscore; for example
        // "My Room/1" becomes "My_Room_1", giving the id "LIST_My_Room_1".
        char[] chars = newName.toCharArray();
        String cleaned = "";
        for (char c : chars) {
            if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890_-+#.,".indexOf(c) < 0) {
                cleaned = cleaned + "_";
            } else {
                cleaned = cleaned + c;
            }
        }
        // The prefix test uses the raw name, so a name that already starts with LIST_ keeps that
        // prefix once instead of twice.
        String newId = (!newName.startsWith("LIST_") ? "LIST_" : "") + cleaned;
        // String.replace swaps every occurrence of the old id within each path. Files in storage
        // are not moved here.
        mainMeasurement.path = mainMeasurement.path.replace(seriesId, newId);
        for (Measurement m : measurements) {
            m.path = m.path.replace(seriesId, newId);
        }
        seriesId = newId;
        // Null means the name was used unchanged; otherwise the cleaned name is returned.
        return newName.equals(cleaned) ? null : cleaned;
    }

    /** Schreibt Notizen und Bewertungen der Raummoden in measurement_list.xml */
    public void save(Activity act, Vector<Measurement> vm) {
        // Builds the content from the two CDATA notes followed by one room_modes_user_evaluation
        // section per position id that has at least one evaluation. Each section holds that
        // position's speakers and its f_hz/user_evaluation pairs. The result is written as
        // measurement_list.xml in the series folder under the root measurementseries.
        try {
            Logger.debug(act, seriesId, "writeXml");
            Vector<NameValue> content = new Vector<>();
            content.add(new NameValue("CDATA_delay_user_note", delayUserNote));
            content.add(new NameValue("CDATA_room_property_user_note", roomPropertyUserNote));
            LinkedHashMap<String, Vector<Room.SpeakerConfig>> speakersByPos = new LinkedHashMap<>();
            for (Measurement m : vm) {
                // When several measurements share a description, the speakers of the last one win.
                speakersByPos.put(m.room.describe(act, Room.MODE_SPEAKER_COORDS), m.room.speakers);
            }
            LinkedHashMap<String, Vector<NameValue>> evaluationsByPos = new LinkedHashMap<>();
            for (RoomMode rm : roomModes) {
                LinkedHashMap<String, String> evaluations = rm.evaluations;
                if (evaluations == null) {
                    continue;
                }
                // Regroups evaluations from mode-to-position into position-to-list of (rounded
                // frequency, text), keeping mode order.
                for (String posId : evaluations.keySet()) {
                    String text = rm.evaluations.get(posId);
                    Vector<NameValue> list = evaluationsByPos.get(posId);
                    if (list == null) {
                        list = new Vector<>();
                        evaluationsByPos.put(posId, list);
                    }
                    list.add(new NameValue(rm.frequencyText(), text));
                }
            }
            for (String posId : evaluationsByPos.keySet()) {
                // If no measurement in vm has this position id, speakers is null, the loop below
                // throws, and the catch logs it without writing the file.
                Vector<Room.SpeakerConfig> speakers = speakersByPos.get(posId);
                content.add(new NameValue("START_TAG", "room_modes_user_evaluation"));
                for (Room.SpeakerConfig speaker : speakers) {
                    content.add(new NameValue("START_TAG", "speaker"));
                    speaker.toXml(content, false);
                    content.add(new NameValue("END_TAG", "speaker"));
                }
                for (NameValue nv : evaluationsByPos.get(posId)) {
                    content.add(new NameValue("START_TAG", "room_mode"));
                    content.add(new NameValue("f_hz", nv.name));
                    content.add(new NameValue("user_evaluation", nv.value));
                    content.add(new NameValue("END_TAG", "room_mode"));
                }
                content.add(new NameValue("END_TAG", "room_modes_user_evaluation"));
            }
            Logger.writeXml(act, seriesId, "measurement_list.xml", "measurementseries", content);
        } catch (Exception ex) {
            Logger.logError(act, LOG_TAG, "87057 " + "write folder xml...", ex);
        }
    }



    /**
     * Result of one analysis pass over a set of measurements: bass check, deepest mode, three most
     * significant modes, ripple, listening-place score and speaker-position score. All the work
     * happens in the constructor, and errorMessage is set when the bass is too low or no deepest
     * mode exists.
     */
    public static class ResponseAnalysis {
        public int lowHz, highHz;
        public Vector<Measurement> measurements;
        /**
         * Comma-separated rounded mean deviations of threeModes; maxLevelDb parses this text back
         * into numbers.
         */
        public String levelsText = "";
        public String freqsText = "";
        public RoomMode deepestMode;
        public Vector<RoomMode> threeModes;
        public String errorMessage;

        /** Bewertung des Abhörpunkts */
        public double placeScore;
        /**
         * Stays 0 unless bHaveFreeLaneRooms is true.
         */
        public double conformityScore;
        public double rippleScore;

        public ResponseAnalysis(Vector<Measurement> vm, ResponseActivity act, int fMinHz, int fMaxHz, int speakerSelection, int micSelection, boolean bHaveFreeLaneRooms) {
            this.lowHz = fMinHz; this.highHz = fMaxHz;
            // Bass is judged up to two thirds of fMaxHz; for example, fMaxHz=300 checks up to 199
            // Hz. When the bass is too low the constructor returns early, leaving measurements,
            // modes and texts unset, both scores NaN and conformityScore 0.
            if (isBassLow(vm, (int)(fMaxHz*0.666), act)) {
                errorMessage = AppUtils.pickStringByLanguage("The bass level is too low.", "Basslevel zu niedrig.");
                placeScore = Double.NaN;
                rippleScore = Double.NaN;
                return;
            }
            this.measurements = vm;

            // A missing deepest mode only sets errorMessage; the rest of the analysis still runs.
            Vector<RoomMode> deepestModes = getRoomModes2(act, vm, fMinHz, fMaxHz, RoomMode.SelectionMode.DEEPEST);
            if (deepestModes == null || deepestModes.size() == 0 || deepestModes.get(0) == null) {
                errorMessage = AppUtils.pickStringByLanguage("Deepest mode not found.", "Tiefste Mode nicht gefunden.");
            } else {
                deepestMode = deepestModes.get(0);
            }
            rippleScore = computeRipple(vm, fMinHz, fMaxHz, act);
            threeModes = getRoomModes2(act, vm, fMinHz, fMaxHz, RoomMode.SelectionMode.THREE_MOST_SIGNIFICANT);
            // Builds matching lists of rounded levels and frequencies in ascending frequency
            // order, for example "6, 9, 4" and "45, 88, 140".
            for (RoomMode rm : threeModes) {
                levelsText = levelsText + (levelsText .length() > 0 ? ", " : "")
                        + String.format(Locale.ENGLISH, "%.0f", rm.meanDeviation());
                freqsText = freqsText + (freqsText .length() > 0 ? ", " : "")
                        + String.format(Locale.ENGLISH, "%.0f", rm.frequency);
            }
            this.placeScore = ListeningPlaceScorer.score(act, true, vm);
            if (bHaveFreeLaneRooms) {
                this.conformityScore = SpeakerPositionScorer.score(act, true, vm);
            }

        }


        /** true, wenn der Bass bis maxPeakHz mehr als 30 dB unter dem Rest liegt */
        public static boolean isBassLow(Vector<Measurement> vm, int maxPeakHz, Activity act) {
            // For each measurement on curve 7, subtracts the loudest point above maxPeakHz from
            // the loudest point up to it; for example, a bass peak of 40 and a rest peak of 75
            // give -35. The largest difference over all measurements is tested, so bass counts as
            // low only if every measurement is below -30. An empty vm returns true.
            double mdbb = -99999;
            for (Measurement m : vm) {
                double max_bass_dba = -99999;
                double max_rest_dba = -99999;
                int size = m.sampleCount(act, 7);
                for (int i = 0; i < size; i++) {
                    double f = m.frequencyAt(i, 7);
                    if (f <= maxPeakHz) {
                        max_bass_dba = Math.max (max_bass_dba, m.levelAt(i, 7));
                    } else {
                        max_rest_dba = Math.max (max_rest_dba, m.levelAt(i, 7));
                    }
                }
                mdbb = Math.max(mdbb, max_bass_dba-max_rest_dba);
            }
            return (mdbb<-30);
        }

        /**
         * Parses levelsText back into numbers and returns the largest one, but never less than 0,
         * since the maximum starts at 0 after the first token; for example "-3, 5" gives 5 and
         * "-3" gives 0. Empty text gives NaN, and unparsable tokens count as 0.
         */
        public double maxLevelDb() {
            double max_dba = Double.NaN;
            try {
                StringTokenizer tok = new StringTokenizer(levelsText, ",");
                while (tok.hasMoreTokens()) {
                    if (Double.isNaN(max_dba)) max_dba = 0;
                    double _db = AppUtils.parseDoubleLenient(tok.nextToken(), 0);
                    max_dba = Math.max(_db, max_dba);
                }
            } catch (Exception ex) {

            }
            return max_dba;
        }


        /** Mittlere Abweichung zwischen Kurve 1 und 8 im Bereich fMinHz..fMaxHz; bei einem Fehler die bisherige ungemittelte Summe */
        public static double computeRipple(Vector<Measurement> vm, int fMinHz, int fMaxHz, Activity act) {
            // For each measurement, averages |curve 1 - curve 8| over curve-1 points between
            // fMinHz and fMaxHz, doubles that mean, and finally averages the results over
            // measurements. For example, deviations of 1, 2 and 3 dB give 2 * 2 = 4. Points are
            // counted up to the curve-2 sample count of the first measurement.
            double rmsSum = 0;
            try {
                double f0 = vm.get(0).frequencyAt(0, 2);

                for (Measurement m : vm) {
                    {
                        // A differing start frequency is only logged; the measurement is still
                        // included.
                        if (m.frequencyAt(0, 2) != f0) {
                            Logger.logError(act, LOG_TAG, "Error 23773: cant calculate ripple: measurements have different startfreq. f0(" + vm.get(0).path+ ")=" + f0 + " f0(" + m.path + ")" + m.frequencyAt(0, 2), null);
                        }
                        int size1 = vm.get(0).sampleCount(act, 2);
                        double rmsSumCurrent = 0;
                        int rmsCnt = 0;
                        for (int i = 0; i < size1; i++) {
                            double fMA = 0;
                            double f = m.frequencyAt(i, 1);
                            // Points below fMinHz are skipped, and the scan stops at the first
                            // point above fMaxHz.
                            if (f < fMinHz) {

                            } else if (f > fMaxHz) {
                                break;
                            } else {
                                fMA = m.frequencyAt(i, 8);
                                // This check only logs when curves 1 and 8 differ by more than an
                                // octave at the same index.
                                if (fMA/f > 2 || fMA/f < 0.5) { Logger.debug(act, LOG_TAG, "BassRipple ERROR fMA="+fMA+" f="+f+"Hz  i="+i); }
                                rmsSumCurrent += Math.abs(m.levelAt(i, 1) - m.levelAt(i, 8));
                                rmsCnt++;
                            }
                        }
                        rmsSumCurrent *= 2;
                        // A measurement with no points in range contributes 0.
                        rmsSumCurrent /= (rmsCnt==0 ? 1 : rmsCnt);
                        rmsSum += rmsSumCurrent;
                    }
                    {
                        int size7 = vm.get(0).sampleCount(act, 7);
                        int rmsCnt2 = 0;
                        double rmsSumCurrent2 = 0;
                        for (int i7 = 0; i7 < size7; i7++) {
                            final double f7 = m.frequencyAt(i7, 7);
                            if (f7 < fMinHz) {
                            } else if (f7 > fMaxHz) {
                                break;
                            } else {
                                final double a7 = m.levelAt(i7, 7);
                                for (int i_ = 0; i_ < 24; i_++) {
                                    int iPoint = Math.max(i_ - 12 + 24*i7, 0);
                                    double f8 = m.frequencyAt(iPoint, 8);
                                    if (f8/f7 > 2 || f8/f7 < 0.5) { Logger.debug(act, LOG_TAG, "BassRipple ERROR f8="+f8+" f="+f7+"Hz iPoint="+iPoint+" i="+i7 ); }
                                    rmsSumCurrent2 += Math.abs(a7 - m.levelAt(iPoint, 8));
                                    rmsCnt2++;
                                }
                            }
                        }

                        for (int i7 = 0; i7 < size7; i7++) {
                            final double f7 = m.frequencyAt(i7, 7);
                            if (f7 < fMinHz) {
                            } else if (f7 > fMaxHz) {
                                break;
                            } else {
                                final double a7 = m.levelAt(i7, 7);
                                for (int i_ = 0; i_ < 8; i_++) {
                                    int iPoint = Math.max(i_ - 12 + 24*i7, 0);
                                    double f8 = m.frequencyAt(iPoint, 2);
                                    if (f8/f7 > 2 || f8/f7 < 0.5) { Logger.debug(act, LOG_TAG, "BassRipple ERROR f8=24"+" f="+f7+"Hz iPoint="+iPoint+" i="+i7 ); }
                                    rmsSumCurrent2 += Math.abs(a7 - m.levelAt(iPoint, 2));
                                    rmsCnt2++;
                                }
                            }
                        }
                    }
                }
                // After an exception, the partial sum of the measurements already processed is
                // returned without dividing.
                return rmsSum/(vm.size()==0 ? 1 : vm.size());
            } catch (Exception ex) { Logger.logError(act, LOG_TAG, "54065 ", ex); }
            return rmsSum;
        }
    }

    /**
     * Common fields of a two-path result, a direct and a reflected wave; pathStart and pathEnd are
     * the path lengths, and their difference drives computeCurve.
     */
    public static class ResultBase {
        @Override
        public String toString() {
            // Reports the path difference with two decimals and the frequency with one, then score
            // and level.
            final String _dLenM = String.format(Locale.ENGLISH, "%.2f", this.pathEnd-this.pathStart)+" m ";
            final String _freqHz = String.format(Locale.ENGLISH, "%.1f", this.frequency)+" Hz ";
            return "deltaL_m="+_dLenM + " f="+_freqHz+" matching Extrema:NULL" + " score="+score+" a="+level;
        }

        public double level;
        public double spread;
        public double frequency;
        public double pathStart, pathEnd;
        public int offset, sampleCount;
        public double score;
        public double offsetDistance;
        public Measurement measurement;

        ResultBase(Measurement _m, double frequencyHz, double _deltaLengthStart_m, double _deltaLengthEnd_m, int offset, int count, double assymetry, double a, double x) {
            this.measurement = _m;
            // The constructor argument named assymetry is stored as score and a as spread; level
            // is not set here.
            this.spread = a; this.frequency = frequencyHz; this.offset = offset; this.sampleCount = count; this.score = assymetry;
            this.pathStart = _deltaLengthStart_m; this.pathEnd = _deltaLengthEnd_m; offsetDistance = x;
        }

        /** Pegelverlauf aus direktem und reflektiertem Weg, skaliert auf yMin..fMax */
        public float[] computeCurve(Activity act, double yMin, double fMax) {
            // For each sample from offset on, computes the level of a direct wave of amplitude
            // 1/pathStart plus a wave of amplitude 1/pathEnd delayed by the path difference. The
            // curve is then rescaled linearly so its minimum maps to yMin and its maximum to fMax.
            // Frequencies come from curve 4 of the measurement or, without one, from
            // ModeTable.frequencies. Errors are logged and the array built so far is returned.
            float[] y_ = new float[1];
            try {
                if ( measurement != null) {
                    final int total = measurement.sampleCount(act , 4);
                    // Clamps sampleCount so that offset + k stays inside curve 4; this changes the
                    // field itself.
                    if (sampleCount > total - offset) sampleCount = total - offset;
                }
                y_ = new float[sampleCount];
                double maxY = -99999, minY = 9999;
                for (int k = 0; k < sampleCount; k+=1) {
                    int i_ = offset + k;
                    double f = measurement == null ? ModeTable.frequencies[i_] : measurement.frequencyAt(i_, 4);
                    // Phasenwinkel des Wegunterschieds
                    double phi = (pathEnd - pathStart) / (SetupPreferenceActivity.speedOfSound / f) % 1.0 * 2.0 * Math.PI;
                    double b = 1.0 / pathEnd;

                    // y is 10·ln of the magnitude of the phasor sum 1/pathStart +
                    // (1/pathEnd)·e^(iφ). The min-max rescale below removes any constant factor
                    // and offset, so the log base does not affect the result.
                    double y = Math.log(Math.sqrt(AppUtils.square(1.0/pathStart + Math.cos(phi) * b) + AppUtils.square(b * Math.sin(phi)))) * 10.0;

                    maxY = Math.max(maxY, y);
                    minY = Math.min(minY, y);
                    y_[k] = (float) y;
                }

                // If every y is equal the range is 0, the factor becomes infinite and every scaled
                // value becomes NaN.
                float factor = (float) ((fMax-yMin)/(maxY-minY));
                for (int k = 0; k < sampleCount; k++) {
                    y_[k] = (y_[k] - (float) minY) * factor + (float) yMin;
                }
            } catch (Exception ex) {
                Logger.logError(act, LOG_TAG, "54854 ", ex);

            }

            return y_;
        }
        public String deltaLengthText() {return String.format(Locale.ENGLISH, "%.2f", this.pathEnd-this.pathStart)+" m";}
    }

    public static Vector<EmptyAnalysis> findExtremaList(Activity act, Measurement m, int fMinHz, int fMaxHz) {
        Vector<Measurement> vm = new Vector<>();
        vm.add(m);
        Vector<Extremum> vExtrema = findExtrema(act, vm, fMinHz, fMaxHz);
        Vector<EmptyAnalysis> v = new Vector<>();
        for (int i = 0; i < vExtrema.size(); i++) {
            Extremum e = vExtrema.get(i);
            if (e.frequency < fMinHz || e.frequency > fMaxHz) continue;
        }
        for (int i = 0; i < v.size(); i++) {
        }
        return v;
    }

    /**
     * Result with every field zero and no measurement, so computeCurve reads frequencies from
     * ModeTable.
     */
    public static class EmptyAnalysis extends ResultBase {
        protected EmptyAnalysis() {
            super(null, 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    public static class ValidationResult extends ResultBase {
        public enum ValidationError {ERR_SPKRK_FLOOR_0, ERR_MIC_FLOOR_0, ERR_OUT_OF_RANGE, OK}

        public ValidationError error;

        /**
         * Error form: NaN frequency, score, spread and offsetDistance, zero path lengths and a
         * single sample.
         */
        ValidationResult(Measurement _m, ValidationError error) {
            super(_m, Double.NaN, 0,0,0,1,Double.NaN,Double.NaN,Double.NaN);
            this.measurement = _m;
            this.error = error;
        }

        public ValidationResult(Measurement _m, double f, double deltaLengthStart_m, double deltaLengthEnd_m,
                                int offset, int sampleCount, double score, double a, double x) {
            super(_m, f, deltaLengthStart_m, deltaLengthEnd_m, offset, sampleCount, score, a, x);
            this.measurement = _m;
            this.error = ValidationError.OK;
        }

    }


    /** Bodenreflexion zwischen Lautsprecher und Mikrofon: Frequenz aus direktem und reflektiertem Weg */
    public static ValidationResult validateSetup(Activity act, Measurement m) {
        // Estimates the floor-reflection frequency. With horizontal distance d and heights hs and
        // hm, the direct path is sqrt((hs-hm)²+d²) and the mirrored path is sqrt((hs+hm)²+d²),
        // both divided by 1000, and freqHz = speedOfSound / (2 * difference). Example: hs = hm =
        // 1000 and d = 0 give a direct path of 0, a reflected path of 2.0 and freqHz =
        // speedOfSound/4.
        Room.Position spkrPos = m.room.findSpeaker(m.channel, false);
        Room.Position micPos = m.room.currentMicrophone(act);
        double d = Math.sqrt((spkrPos.posX -micPos.posX)*(spkrPos.posX -micPos.posX)+(spkrPos.posY -micPos.posY)*(spkrPos.posY -micPos.posY));

        // A height of exactly 0 makes the mirrored path equal the direct one, which would divide
        // by zero, so an error result is returned instead.
        if (spkrPos.posH == 0) return new ValidationResult(m, ValidationResult.ValidationError.ERR_SPKRK_FLOOR_0);
        if (micPos.posH == 0) return new ValidationResult(m, ValidationResult.ValidationError.ERR_MIC_FLOOR_0);

        final double rdirect = Math.sqrt((spkrPos.posH - micPos.posH)*(spkrPos.posH - micPos.posH) + d * d) / 1000;
        final double rreflection = Math.sqrt((spkrPos.posH + micPos.posH)*(spkrPos.posH + micPos.posH) + d * d) / 1000;
        final double freqHz = SetupPreferenceActivity.speedOfSound / ((rreflection - rdirect) * 2.0);
        ValidationResult rm = null;
        float cost = -1E08F;
        ValidationResult best = null;
        float bestCost = -1E08F;
        // Tries 21 candidate frequencies, from 0.9 * freqHz upward in 1% multiplicative steps
        // while the factor stays below 1.1. Each candidate builds a curve starting at index i-24
        // and is scored by its dot product with curve-2 levels from index i, stopping once i + j
        // reaches 82.
        for (double factor = 0.9; factor < 1.1; factor *= 1.01) {
            double f = factor * freqHz;
            int i = ModeTable.nearestIndex(f, 0, ModeTable.frequencies.length, 0);
            int r = 24;
            int offset = Math.max(0, i - r);
            rm = new ValidationResult(m, f, rdirect, rreflection, offset, 82, 0, 0, 0);
            cost = 0;
            float y_[] = rm.computeCurve(act, 0, 1);
            for (int j = 0; j < y_.length; j++) {
                if (i + j >= 82) break;
                cost = (float) (cost + m.levelAt(i + j, 2) * y_[j]);
            }
            // A negative sum is reset to 0 when i + 24 < 82, so such candidates tie at 0, and
            // because ties never replace best, the first of them stays.
            if (i + r < 82 && 0 > cost) {
                m.levelAt(i, 2);
                m.levelAt(i + r, 2);
                cost = 0;
            }
            if (best == null || cost > bestCost) {
                best = rm;
                bestCost = cost;
            }
        }
        return best;
    }

    /**
     * Holds a level ratio and a clamped rescaling of it; the averaging constructor leaves scaled
     * at 0.
     */
    public static class LevelResult {
        /** Verhältnis des indirekten zum direkten Pegel */
        public double level;
        public double scaled;

        public LevelResult(double dB) {
            this.level = dB;
            scaled = AppUtils.interpolateClamped(-dB, -0.2, 0);
        }

        /**
         * Averages level over vr; an empty vector gives 0.
         */
        public LevelResult(Vector<LevelResult> vr) {
            level = 0;
            for (LevelResult r : vr) {
                level += r.level;
            }
            level = vr.size() == 0 ? 0 : level / vr.size();
        }
    }

    /** Verhältnis des mittleren Pegels im indirekten Bereich zum mittleren Pegel im direkten Bereich */
    public static LevelResult computeLev(Activity act, Measurement m, int directSoundStartHz, int inDirectSoundStartHz, int inDirectSoundEndHz) {
        // Averages curve-16 bin levels in two open bands, (directSoundStartHz,
        // inDirectSoundStartHz) and (inDirectSoundStartHz, inDirectSoundEndHz), and returns the
        // second mean divided by the first. Bins exactly on a boundary belong to neither band.
        // Example: a direct mean of 2 and an indirect mean of 1 give 0.5.
        try {
            double lstot = 0;
            int lscnt = 0;
            double sstot = 0;
            int sscnt = 0;
            int bins = m.binCount(act, 16, 1.0);
            for (int i = 0; i < bins; i++) {
                double f = m.binFrequency(act, i, 16);
                double a = m.binLevel(act, i, 16);
                if (f > directSoundStartHz && f < inDirectSoundStartHz) {
                    lstot += a;
                    lscnt++;
                } else if (f > inDirectSoundStartHz && f < inDirectSoundEndHz) {
                    sstot += a;
                    sscnt++;
                } else if (f > inDirectSoundEndHz) {
                    break;
                }
            }
            // An empty band gives 0.0/0 in double arithmetic, so the ratio becomes NaN rather than
            // throwing.
            return new LevelResult(sstot/sscnt/(lstot/lscnt));
        } catch (Exception ex) { Logger.logError(act, LOG_TAG, "59305 innerGetLEV _m=" + m
                + "_directSoundStartMs=" + directSoundStartHz
                + " _inDirectSoundStartMs=" + inDirectSoundStartHz
                + " _inDirectSoundEndMs=" + inDirectSoundEndHz, ex); }
        return null;
    }



    public static class PairMetric extends MeasurementComparison {
        /**
         * Fills the comparison fields directly instead of running compare; the arguments named
         * max, min and max_f become peakDiff, lowerFreq and upperFreq.
         */
        PairMetric(Measurement _a, Measurement _b, double dAtHz, double max, double min, double max_f) {
            super();
            d = dAtHz; peakDiff = max; lowerFreq = min; upperFreq = max_f; a = _a; b = _b;
        }

        /**
         * Minimaler Abstand aller Messungen; d ist der Durchschnitt.
         * a und b sind bei Mittelwertbildung nicht gesetzt.
         */
        public double minDistance = Double.NaN;

        /**
         * d becomes the mean of the given d values and minDistance the smallest one; for example
         * 2, 4 and 6 give d=4 and minDistance=2. An empty vector leaves both NaN, and a and b stay
         * unset.
         */
        public PairMetric(Vector<PairMetric> v) {
            if (v.size() == 0) {
                d = Double.NaN;
                return;
            }
            minDistance = 99999;
            for (PairMetric _pm : v) {
                minDistance = Math.min(minDistance, _pm.d);
                d += _pm.d;
            }
            d /= v.size();
        }
    }

    public static class MeasurementComparison {
        public Measurement a;
        public Measurement b;
        /** Average Difference between two Curves d [dB] */
        public double d;
        /** Maximaler Level-Abstand zweier Kurven bei einer einzelnen Frequenz [dB] */
        public double peakDiff;
        /** Untere Frequenz des Bereichs um die größte Abweichung */
        public double lowerFreq;
        /** Obere Frequenz des Bereichs um die größte Abweichung */
        public double upperFreq;
        /** Bewertung */
        public double score;


        /**
         * Vergleich der pegelbereinigten Kurven
         */
        public static MeasurementComparison compare(Activity act, Measurement a, Measurement b, boolean bAvoidDcOffsetDist, double fmin, double fmax) {
            // Both curves must map fmin and fmax to identical curve-5 indices; otherwise score is
            // NaN and the other fields stay 0.
            final int aLow = a.indexAt(act, fmin, 5);
            final int aHigh = a.indexAt(act, fmax, 5);
            final int bLow = b.indexAt(act, fmin, 5);
            final int bHigh = b.indexAt(act, fmax, 5);
            MeasurementComparison mc = new MeasurementComparison();
            if (aLow != bLow || aHigh != bHigh) {
                mc.score = Double.NaN;
            } else {
                // These loops leave minA and minB at the highest level of each curve within [aLow,
                // aHigh).
                double minA = -99999;
                double minB = -9999;
                for (int i = aLow; i < aHigh; i++) {
                    double dba = a.levelAt(i, 5);
                    double dbb = b.levelAt(i, 5);
                    if (minA <= dba) minA = dba;
                    if (minB <= dbb) minB = dbb;
                }

                int relevantSteps = 0;
                // Points more than RANGE dB below the peak on either curve are skipped in every
                // later loop, so deep notches cannot dominate the averages.
                int RANGE = SetupPreferenceActivity.getDbRangeForCalc(act);
                double avgA = 0, avgB = 0;
                for (int i = aLow; i < aHigh; i++) {
                    double dba = a.levelAt(i, 5);
                    double dbb = b.levelAt(i, 5);
                    if (dba < minA-RANGE || dbb < minB-RANGE)
                        continue;
                    avgA+= dba;
                    avgB+= dbb;
                    relevantSteps++;
                }
                // If every point is excluded, score is NaN.
                if (relevantSteps == 0) {
                   mc.score = Double.NaN;
                }
                else {
                    avgA/= relevantSteps;
                    avgB/= relevantSteps;
                    int iMaxDiff = -1;
                    for (int i = aLow; i < aHigh; i++) {
                        double dba = a.levelAt(i, 5);
                        double dbb = b.levelAt(i, 5);
                        if (dba < minA-RANGE || dbb < minB-RANGE)
                            continue;
                        // Each curve's own mean is removed first, so a constant level offset
                        // between the curves gives delta 0. Example: a=[60,62] and b=[70,74] have
                        // means 61 and 72, deviations ±1 and ±2, so both deltas are 1, d=1 and
                        // peakDiff=1.
                        double delta = Math.abs((dbb-avgB)-(dba-avgA));
                        mc.d += delta;
                        // Strict > keeps the first index of the largest delta; the band edges
                        // start at that point.
                        if (delta > mc.peakDiff) {
                            mc.peakDiff = delta;
                            mc.lowerFreq = a.frequencyAt(i, 5);
                            mc.upperFreq = a.frequencyAt(i, 5);
                            iMaxDiff = i;
                        }
                    }
                    mc.d/= relevantSteps;
                    mc.score = mc.d;
                    // With bAvoidDcOffsetDist false, half the difference of the means is added;
                    // for example, means 61 and 72 add 5.5.
                    if (!bAvoidDcOffsetDist) { // constant level offset counts as well
                        mc.score+= Math.abs((avgA-avgB)*0.5);
                    }
                    // Threshold for widening the band: the mean of peakDiff and d.
                    final double scoreCachedHigh = (mc.peakDiff+mc.d)/2;
                    // Bereich um die größte Abweichung erweitern, solange die Abweichung hoch bleibt
                    for (int n = 1; n < 999999; n++) {
                        if (iMaxDiff + n < aHigh) {
                            if (Math.abs(a.levelAt(iMaxDiff + n, 5)
                                        -b.levelAt(iMaxDiff + n, 5)) < scoreCachedHigh) {
                                break;
                            }
                            mc.upperFreq = a.frequencyAt(iMaxDiff + n, 5);
                        }
                        if (iMaxDiff - n > aLow) {
                            if (Math.abs(a.levelAt(iMaxDiff - n, 5)
                                        -b.levelAt(iMaxDiff - n, 5)) < scoreCachedHigh) {
                                break;
                            }
                            mc.lowerFreq = a.frequencyAt(iMaxDiff - n, 5);
                        }

                    }
                }
            }

            return mc;
        }
    }

    /** Beitrag zur Bewertung des Abhörplatzes */
    public static class SpeakerPositionScorer extends MeasurementComparison {
        /** Vergleicht Messungen desselben Lautsprechers an derselben Mikrofonposition */
        public static double score(Activity act, boolean bAvoidDcOffsetDist, Vector<Measurement> vm) {
            // Averages compare scores over 200–4000 Hz for every pair of measurements that share a
            // channel and an identical microphone position and angle. Returns NaN for no
            // measurements, and 1.0 when groupBySpeakerConfig yields one group, when no pair
            // qualifies, or after a logged exception.
            try {
                if (vm == null || vm.size() == 0) {
                    Logger.logError(act, LOG_TAG, "24344 scorePosToPosOfSameSpkrEquality", null);
                    return Double.NaN;
                }
                if (Room.groupBySpeakerConfig(act, vm).size() == 1) {
                    return 1.0;
                }

                // The hashtables serve as sets; only their sizes bound the loops below.
                Hashtable<String, String> did1 = new Hashtable<>(); // spkr ids
                Hashtable<String, String> did2 = new Hashtable<>(); // mic pos ids
                for (Measurement mo : vm) {
                    did1.put(""+mo.channel, "");
                    Room.Position mic = mo.room.currentMicrophone(act);
                    did2.put("x"+mic.posX+"y"+mic.posY+"h"+mic.posH+"a"+mic.alpha, "");
                }
                double scoreTot = 0;
                int cnt = 0;
                String channelsDone = "";
                // In each inner pass ch becomes the first measurement channel not yet in
                // channelsDone and is appended afterwards, so successive passes move through the
                // channels.
                for (int chx = 0; chx < did1.size(); chx++) {
                    String micPosDone = "";
                    for (int px = 0; px < did2.size(); px++) {
                        char ch = 0;
                        for (int i1 = 0; i1 < vm.size(); i1++) {
                            final Measurement m1 = vm.get(i1);
                            if (ch == 0 && channelsDone.indexOf(m1.channel) < 0) ch = m1.channel;
                            String pos = null;
                            if (ch == m1.channel) {
                                Room.Position mic = m1.room.currentMicrophone(act);
                                final String micPos = "x"+mic.posX+"y"+mic.posY+"h"+mic.posH+"a"+mic.alpha;
                                if (micPosDone.indexOf(micPos) < 0) pos = micPos;
                                for (int i2 = i1+1; i2 < vm.size(); i2++) {
                                    final Measurement m2 = vm.get(i2);
                                    Room.Position mic2 = m2.room.currentMicrophone(act);
                                    String pos2 = "x"+mic2.posX+"y"+mic2.posY+"h"+mic2.posH+"a"+mic2.alpha;
                                    if (ch == m2.channel && pos2.equals(micPos)) {
                                        final MeasurementComparison me = compare(act, m1, m2, bAvoidDcOffsetDist, 200, 4000);
                                        Logger.debug(act, LOG_TAG, "compare spkr pos me.score="+me.score+" \nm["+i1+"]="+m1+" \nm["+i2+"]="+m2+" \n micPos="+micPos+" ch="+ch+" micPosDone="+micPosDone+" channelsDone="+channelsDone);
                                        scoreTot+= me.score;
                                        cnt++;
                                    }
                                }
                            }
                            micPosDone+= pos+" ";
                        }
                        channelsDone+= ch;
                    }
                }
                return cnt == 0 ? 1 : scoreTot/cnt;
            } catch (Exception ex) { Logger.logError(act, LOG_TAG, "34845 ", ex); }
            return 1.0;
        }
    }

    /** Beitrag zur Bewertung des Abhörplatzes */
    public static class ListeningPlaceScorer extends MeasurementComparison {
        /** Vergleicht je Lautsprecher alle Messungen untereinander */
        public static double score(Activity act, boolean bAvoidDcOffsetDist, Vector<Measurement> vm) {
            // Groups measurements by channel, keeping those whose room has a speaker for that
            // channel, and averages compare scores over 200–4000 Hz across all pairs within each
            // group. Returns NaN for no measurements, a single one, or two on different channels.
            try {
                if (vm == null || vm.size() == 0) {
                    Logger.logError(act, LOG_TAG, "24309 scoreListeningPlaceConformitiy", null);
                    return Double.NaN;
                }
                if (vm.size() == 1 || vm.size() == 2 && vm.get(0).channel != vm.get(1).channel) {
                    return Double.NaN;
                }
                double scoreTot = 0;
                int cnt = 0;
                String _ch1Done = "";
                Vector<Measurement> _vm = new Vector<>();
                while (true) {
                    _vm.clear();
                    char dchar = 0;
                    // Scans from the end: the first measurement whose channel is not yet in
                    // _ch1Done fixes dchar, and later ones are taken only if they share it.
                    for (int x2 = vm.size()-1; x2 >= 0; x2--) {
                        final Measurement m2 = vm.get(x2);
                        if ((dchar != 0 || _ch1Done.indexOf(m2.channel) < 0) && (dchar == 0 || m2.channel == dchar)) {
                            dchar = m2.channel;
                            Room.Position posObj = m2.room.findSpeaker(dchar, false);
                            if (posObj != null) {
                                _vm.add(m2);
                            }
                        }
                    }
                    _ch1Done+= dchar;

                    for (int x1 = 0; x1 < _vm.size(); x1++) {
                        for (int x2 = x1 + 1; x2 < _vm.size(); x2++) {
                            Measurement m1 = _vm.get(x1);
                            Measurement m2 = _vm.get(x2);
                            final MeasurementComparison x = compare(act, m1, m2, bAvoidDcOffsetDist, 200, 4000);
                            scoreTot += x.score;
                            cnt++;
                        }
                    }
                    // Stops on the first pass that finds no unprocessed channel, or when none of
                    // that channel's measurements has a matching speaker.
                    if (_vm.size() <= 0) break;
                }
                return scoreTot/cnt;
            } catch (Exception ex) { Logger.logError(act, LOG_TAG, "34845 ", ex); }
            return Double.NaN;
        }
    }

    public static class PlaceEvaluation {
        PairMetric pairMetric;
        ModeSummary modeSummary;

        public PlaceEvaluation(PairMetric pairMetric, ModeSummary modeSummary) {
            this.pairMetric = pairMetric;
            this.modeSummary = modeSummary;
        }
    }

    public static class ModeSummary {
        /**
         * Kind codes 0..3 index kindCount in the aggregating constructor; -1 is left out of the
         * counting.
         */
        public static int KIND_UNDEFINED = -1;
        public static int KIND_BALANCED = 0;
        public static int KIND_BASS_BOOST_RIPPLED = 1;
        public static int KIND_BASS_BOOST_SMOOTH = 2;
        public static int KIND_BASS_WEAK = 3;

        public double lowMean, highMean;
        public int kind = KIND_UNDEFINED;

        /**
         * Averages lowMean and highMean over v and sets kind to the highest kind index from 0 to 3
         * that occurs. KIND_UNDEFINED entries are not counted as a kind, but their means still
         * are. For example, BALANCED and BASS_WEAK together give BASS_WEAK. An empty v keeps
         * KIND_UNDEFINED and both means at 0.
         */
        public ModeSummary(Vector<ModeSummary> v) {
            int[] kindCount = new int[4];
            int cnt = 0;
            double lowLevel = 0;
            double highLevel = 0;
            for (ModeSummary ms : v) {
                lowLevel+= ms.lowMean;
                highLevel+= ms.highMean;
                if (ms.kind >= 0 && ms.kind < kindCount.length) {
                    kindCount[ms.kind]++;
                }
                cnt++;
            }
            for (int i = 0; i < kindCount.length; i++) {
                if (kindCount[i] > 0) kind = i;
            }
            lowMean = cnt == 0 ? 0 : lowLevel/cnt;
            highMean = cnt == 0 ? 0 : highLevel/cnt;
        }

        ModeSummary(int kind, double lowMean, double highMean) {
            this.kind = kind; this.lowMean = lowMean; this.highMean = highMean;
        }
    }

    /** Resultat der Berechnung */
    public static class RippleResult {
        Measurement measurement;
        public double meanRipple, maxRipple;
        public double maxRippleFrequency;
        public RippleResult(Measurement m, double mean, double max, double maxFrequencyHz ) {
            measurement = m; meanRipple = mean; maxRipple = max; maxRippleFrequency = maxFrequencyHz;
        }
    }

    /** Mittlerer und maximaler Pegelsprung zwischen benachbarten Punkten */
    public static RippleResult computeRippleStats(Activity act, Measurement m, int fmin, int fmax, int stepg, int M) {
        // Compares curve-1 levels in disjoint pairs (startIdx, startIdx+1), (startIdx+2,
        // startIdx+3) and so on, recording the mean and largest absolute jump plus the frequency
        // of the lower point of the largest. Example: levels 50, 53, 52, 51 give jumps 3 and 1, so
        // mean 2 and max 3. stepg and M appear only in the error log.
        RippleResult result = null;
        try {
            final int startIdx = m.indexAt(act, fmin, 2);
            final int endIdx = m.indexAt(act, fmax, 2);
            int rstep = 1;

            double mean = 0;
            double max = 0;
            double maxFrequencyHz = 0;
            int nSteps = 0;
            for (int idx = 0; idx < endIdx - startIdx-1; idx += rstep*2) {
                final double low0 = m.levelAt(idx+startIdx, 1);
                final double upp0 = m.levelAt(idx+startIdx+rstep, 1);
                double diff = Math.abs(upp0-low0);
                if (diff > max) {
                    max = diff;
                    maxFrequencyHz = m.frequencyAt(idx+startIdx, 1);
                }
                nSteps++;
                mean+= Math.abs(low0-upp0);
            }
            // With no pairs the mean, max and frequency all stay 0.
            mean = nSteps == 0 ? 0 : mean/nSteps;
            result = new RippleResult(m, mean, max, maxFrequencyHz);
        } catch (Exception ex) {
            Logger.logError(act, LOG_TAG, "54695 _tStartMs="+stepg+" _tEndMs="+M
                    +" _fStartHz="+fmin+" _fEndHz="+ fmax, ex);

        }


        return result;
    }
    /** Vergleicht den mittleren Pegel unterhalb und oberhalb von _t1Ms im Bereich _f0Hz.._f1hz */
    public static ModeSummary classifyMode(Activity act, Measurement m, int _f0Hz, int _f1hz, int _t0Ms, int _t1Ms, int rEcho, int _iVerb) {
        // Splits curve-2 points between _f0Hz and _f1hz by whether their frequency is below _t1Ms
        // and averages each side. A low side more than 10 dB louder gives a bass-boost kind,
        // refined by computeRippleStats over _t0Ms.._t1Ms: a mean ripple under 15 gives smooth,
        // otherwise rippled. More than 10 dB quieter gives BASS_WEAK, and anything else BALANCED.
        try {
            final int startIdx = m.indexAt(act, _f0Hz, 2);
            final int endIdx = m.indexAt(act, _f1hz, 2);

            int lowLcnt = 0, highLcnt = 0;
            double lowLmean = 0, highLmean = 0;
            for (int i = 0; i < endIdx - startIdx; i++) {
                final int idx = i + startIdx;
                final double f = m.frequencyAt(idx, 2);
                final double level = m.levelAt(idx, 2);
                if (f < _t1Ms) {
                    lowLcnt++;
                    lowLmean+= level;
                } else  {
                    highLcnt++;
                    highLmean+= level;
                }
            }
            // An empty side is divided by Double.MAX_VALUE, which leaves its mean at 0 instead of
            // NaN.
            lowLmean/= lowLcnt == 0 ? Double.MAX_VALUE : lowLcnt;
            highLmean/= highLcnt == 0 ? Double.MAX_VALUE : highLcnt;
            int kind = ModeSummary.KIND_BALANCED;

            // KIND_UNDEFINED serves as a marker here and is replaced below by one of the two
            // bass-boost kinds.
            if (lowLmean > highLmean+10) kind = ModeSummary.KIND_UNDEFINED; else if (lowLmean < highLmean-10) kind = ModeSummary.KIND_BASS_WEAK;

            final RippleResult rr = computeRippleStats(act, m, _t0Ms, _t1Ms, rEcho, _iVerb);
            if (kind == ModeSummary.KIND_UNDEFINED) {
                kind = rr.meanRipple < 15 ? ModeSummary.KIND_BASS_BOOST_SMOOTH : ModeSummary.KIND_BASS_BOOST_RIPPLED;
            }
            return new ModeSummary(kind, lowLmean, highLmean);
        } catch (Exception ex) { Logger.logError(act, LOG_TAG, "54625 ", ex); }
        return null;
    }


    /**
     * An Extremum promoted to a room mode, with a frequency band, the measurements it came from
     * and evaluation texts per position.
     */
    public static class RoomMode extends Extremum {

        boolean significant = false;
        /** user evaluation text of this mode per speaker configuration */
        public LinkedHashMap<String, String> evaluations = new LinkedHashMap<>();
        int buttonId = R.id.buttonExpertAnalyzerOsci;
        public double lowerBound, upperBound;
        public Vector<Measurement> measurements;

        /**
         * Placeholder mode for test output and empty selection slots: sampleTotal 1, kind MAXIMUM,
         * bounds at ±10%, and one sample with deviation 1 and slope 1, so meanDeviation is 1 and
         * spread 0.
         */
        RoomMode(double freq, Vector<Measurement> _vm) {
            super(freq, 1, 111, 1, null, 1, freq, 1);
            samples = new Vector<>();
            samples.add(new ExtremumSample(null, 1, freq, 1));
            lowerBound = freq*0.9;
            upperBound = freq*1.1;
            measurements = _vm;
        }

        /**
         * Takes over the caller's sample vector, so the samples gathered by findExtrema become
         * this mode's samples and the single sample built by super is dropped.
         */
        RoomMode(double freq, int cntTot, int sampleIndex, int kind, Measurement m, double start, double end, double c, Vector<ExtremumSample> samples, Vector<Measurement> _vm) {
            super(freq, cntTot, sampleIndex, kind, m, start, end, c);
            this.samples = samples;
            measurements = _vm;
        }


        public enum SelectionMode {THREE_MOST_SIGNIFICANT, DEEPEST, DESCENDING_DB, FAKE_THREE_FOR_TEST, FIVE_HIGHEST_DEVIATION }

        /**
         * Finds the series from the first measurement's directory and, for every stored position,
         * copies each text whose key equals the mode's rounded frequency into rm.evaluations.
         * Rounding to whole Hz means a mode at 99.6 Hz matches a text saved under "100".
         * Measurements from another directory and inconsistent evaluations are only logged. It
         * returns early only for an empty vm or a series that is missing or holds no evaluations.
         */
        static void attachEvaluations(Vector<Measurement> vm, Vector<RoomMode> vrm, Activity act) {
            if (vm.size() == 0) return;
            final String seriesDir = vm.get(0).directory(true);
            RoomModeSeries rms = RoomModeSeries.findOrLoad(seriesDir, act);
            if (rms == null || rms.userEvaluations == null || rms.userEvaluations.size() == 0) return;
            LinkedHashMap<String, UserEvaluation> vRmue = new LinkedHashMap<>();
            for (Measurement m : vm) {
                final String path = m.room.describe(null, Room.MODE_SPEAKER_COORDS);
                final UserEvaluation rmue = rms.userEvaluations.get(path);
                if (!m.directory(true).equals(seriesDir)) {
                    Logger.logError(act, LOG_TAG, "46734 seriesDir=" + seriesDir + " m.sd=" + m.directory(true), null);
                    continue;
                }
                UserEvaluation p = vRmue.get(path);
                if (p != null && !p.sameAs(rmue)) {
                    Logger.logError(act, LOG_TAG, "46735 seriesDir=" + seriesDir + " rmue=" + rmue + " != " + p, null);
                }
                vRmue.put(path, rmue);
            }
            if (vRmue.size() != rms.userEvaluations.size()) {
                Logger.logError(act, LOG_TAG, "46765 vRmue.size()="+vRmue.size()+" != "+rms.userEvaluations.size(), null);
            }
            for (RoomMode rm : vrm) {
                for (String posId : rms.userEvaluations.keySet()) {
                    final UserEvaluation rmue = rms.userEvaluations.get(posId);
                    String text = rmue.values.get(rm.frequencyText());
                    if (text != null) {
                        rm.evaluations.put(posId, text);
                    }
                }
            }
        }

        /**
         * Orders by ascending frequency through repeated adjacent swaps.
         */
        static void sortByLevel(Vector<RoomMode> v) {
            for (int m = 0; m < v.size(); m++) {
                for (int i = 0; i < v.size()-1; i++) {
                    if (v.get(i).frequency > v.get(i + 1).frequency) {
                        RoomMode rm = v.get(i);
                        v.setElementAt(v.get(i + 1), i);
                        v.setElementAt(rm, i + 1);
                    }
                }
            }
        }
    }


    static class UserEvaluation {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();

        /**
         * Requires equal sizes, then equal texts for each key, with null and missing values
         * treated as empty through orEmpty.
         */
        public boolean sameAs(UserEvaluation other) {
            if (values.size() != other.values.size()) {
                return false;
            }
            for (String k : values.keySet()) {
                if (!AppUtils.orEmpty(values.get(k)).equals(AppUtils.orEmpty(other.values.get(k)))) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String toString() {
            // Renders each entry as " [frequency|text]".
            String text = "";
            for (String sk : values.keySet()) {
                text+= " ["+sk+"|"+values.get(sk)+"]";
            }
            return text;
        }
    }



    public static class Extremum {

        /**
         * Kind codes; the RoomMode placeholder stores 1, which is MAXIMUM.
         */
        static int MINIMUM = 0, MAXIMUM = 1;
        public int sampleIndex = 0;
        /**
         * Number of measurements searched when the extremum was created; compared against
         * samples.size() to judge how well it is supported.
         */
        int sampleTotal = 0;
        public Vector<ExtremumSample> samples;
        int kind = 0;
        /** Frequenz [Hz] */
        public double frequency;
        /**
         * Holds the first mean that meanDeviation computes from a nonzero count; samples added
         * afterwards do not change it.
         */
        public double cachedMean = Double.NaN;

        /** Ein Messpunkt eines Extremums */
        public static class ExtremumSample {

            public double deviation, sampleFrequency, slope;
            public Measurement measurement;

            ExtremumSample(Measurement m, double a, double b, double c) {
                measurement = m; deviation = a; sampleFrequency = b; slope = c;
            }
        }

        /**
         * The first sample takes start as its deviation and end as its frequency; findExtrema
         * passes the deviation and frequency in these positions.
         */
        Extremum(double a, int sampleSizeTotal, int sampleIndex, int kind, Measurement measurement, double start, double end, double c) {
            this.samples = new Vector<>();
            this.frequency = a;
            this.sampleIndex = sampleIndex;
            this.sampleTotal = sampleSizeTotal;
            this.kind = kind;
            this.samples.add(new ExtremumSample(measurement, start , end, c));
        }

        /**
         * Rounds to whole Hz; save, readUserEvaluations and attachEvaluations use this text as the
         * key for evaluations.
         */
        public String frequencyText() {
            return String.format(Locale.ENGLISH, "%.0f", this.frequency);
        }

        /**
         * Samples with deviation exactly 0 are left out; when all are 0 the result is 0 and
         * nothing is cached, so the loop runs again on the next call.
         */
        public double meanDeviation() {
            if (!Double.isNaN(this.cachedMean)) {
                return this.cachedMean;
            }
            double sum = 0.0;
            int count = 0;
            for (ExtremumSample s : samples) {
                if (s.deviation != 0) { count++; sum+= s.deviation;}
            }
            if (count == 0) return 0;
            this.cachedMean = (sum / count);
            return cachedMean;
        }

        /** Varianz der Abweichungen */
        public double spread() {
            // Population variance around meanDeviation over the same nonzero samples; for example,
            // deviations 4 and 8 give a mean of 6 and a spread of 4.
            final double toMean = meanDeviation();
            int count = 0;
            double sum = 0.0;
            for (ExtremumSample s : samples) {
                if (s.deviation != 0) { count++; sum += AppUtils.square(toMean - s.deviation); }
            }
            if (count == 0) return 0;
            return sum / count;
        }

        /**
         * Averages inverse 3 dB widths, skipping 0 entries where no width was found; for example,
         * 0.1 and 0.3 give 0.2.
         */
        public double meanSlope() {
            double mdb_per_df = 0.0;
            int cnt = 0;
            for (ExtremumSample s : samples) {
                if (s.slope != 0) { cnt++; mdb_per_df += s.slope; }
            }
            if (cnt == 0) return 0;
            return mdb_per_df / cnt;
        }

        @Override
        public String toString() {
            // Produces text such as "MAX 100.0 Hz 6 dB in 3/4": the frequency, the rounded mean
            // deviation, then the sample count against sampleTotal.
            final String _dLenM = String.format(Locale.ENGLISH, "%.1f", this.frequency)+" Hz ";
            final String _freqHz = String.format(Locale.ENGLISH, "%.0f", meanDeviation()) + " dB ";
            return (this.kind == MAXIMUM ? "MAX " : "min ")+(_dLenM) + _freqHz + " in "+samples.size() + "/"+this.sampleTotal;
        }
    }

}
