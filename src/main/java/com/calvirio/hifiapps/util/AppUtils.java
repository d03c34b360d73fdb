/*
 * Static helpers shared by the app's screens: dialog and message builders, lenient string parsers,
 * small math helpers, a text dump of spectrum arrays, and memory reports. Each dialog builder
 * inflates a layout, fills it in, and on OK passes the entered values to a DialogResultListener as
 * a Hashtable of string keys, with "CHECKED" or an empty string for check boxes; Cancel calls
 * onCancel. showMessage, DefaultResultListener and a snackbar callback share one static flag,
 * m_dontShowActive, and while it is true further messages are dropped. The parse helpers catch
 * every exception and return the caller's default instead.
 */
package com.calvirio.hifiapps.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.calvirio.hifiapps.SetupPreferenceActivity;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.analysis.Room.SpeakerConfig;
import com.calvirio.sp_setup.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Mehrfach-Verwendete Utility-Funktionen aus der Android-App
 */
public class AppUtils {

    private static final String TAG = "q";
    private static boolean m_dontShowActive = false;// Flag, ob Info-Message gerade aktiv ist

    // Messages:
    public enum MessageType {EMT_MB_OK_DONT_SHOW_AGAIN, EMT_MB_OK, EMT_SNACKBAR, EMT_TOAST};

    // Interface for implementing a method as parameter:
    public interface Action {
        /**
         * Lets a caller pass a piece of code as an argument and run it later.
         */
        void perform();
    }

    // Point-Class with x,y coordinate (int values):
    public static class IntPoint {
        public int x, y;
        public IntPoint(int x0, int y0) {
            x=x0;
            y=y0;
        }
        /**
         * Formats as "(x, y)", for example "(3, 4)".
         */
        public String toString() {
            return "("+x+", "+y +")";
        }
    }

    // Mean value, stdDev, stdError:
    public static class Statistics {
        public double mean, stdDev, stdError;
        /**
         * Every value stays NaN for a null or empty vector, and stdDev and stdError also stay NaN
         * for a single element. stdDev divides by n, not n-1. Example {2, 4}: mean 3, stdDev
         * sqrt(((2-3)^2 + (4-3)^2) / 2) = 1, stdError 1 / sqrt(2) ≈ 0.707.
         */
        public Statistics(Vector<Integer> vec) {
            mean = Double.NaN;
            stdDev = Double.NaN;
            stdError = Double.NaN;
            if(vec == null) {return;}
            if(vec.size() == 0) {return;}
            mean = 0;
            for (int val: vec) {
                mean += val;
            }
            mean = mean / vec.size();
            if(vec.size() < 2) {return;}
            stdDev = 0;
            for (int val: vec) {
                stdDev += square(val - mean);
            }
            stdDev = Math.sqrt(stdDev / vec.size());
            stdError = stdDev / Math.sqrt(vec.size());
        }
        public String toString() {
            // Rounds to whole numbers and reports the standard error, not stdDev, so {2, 4} prints
            // " 3 +/-1".
            return String.format(Locale.ENGLISH, " %.0f +/-%.0f", mean, stdError);
        }
    }

    /**
     * Lets callers hand a possibly null string to methods that need a non-null text, such as
     * setText.
     */
    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public static double square(double x) {
        return x*x;
    }

    // Relative position of start between plato and limit, clamped to 0..1:
    public static double interpolateClamped(double start, double plato, double limit) {
        // Example: start 5, plato 0, limit 10 gives 0.5, and start 15 clamps to 1.0. If limit
        // equals plato the quotient is infinite, which clamps to 0 or 1, or NaN (0/0), which
        // passes through min and max unchanged.
        final double b = (start - plato) / (limit - plato);
        return Math.min(Math.max(b, 0.0), 1.0);
    }

    // Callback for dialog-result:
    public interface DialogResultListener {
        void onConfirm(Hashtable<String, String> thbResults);// Button OK wurde geclickt, thbResults my be null
        void onCancel();
    }

    // Implementation for DialogResultListener:
    static class DefaultResultListener implements DialogResultListener {
        /**
         * Both callbacks only clear the shared flag, so showMessage accepts the next message once
         * this dialog has closed.
         */
        public void onConfirm(Hashtable<String, String> variable) {
            m_dontShowActive=false;// Dialog ist beendet
        }
        public void onCancel() {
            m_dontShowActive=false;// Dialog ist beendet
        }
    }

    /**
     * Drops the call entirely while m_dontShowActive is true. Only the snackbar branch sets the
     * flag, from its onShown callback, and clears it again on dismiss. EMT_MB_OK_DONT_SHOW_AGAIN
     * has no case here, so for it only the log call runs. Each message that gets past the flag is
     * also logged through Logger.logError with the code "99999". Any exception, for example from a
     * missing content view, is logged with "99991" and not rethrown.
     */
    public static void  showMessage(Activity theActivity, String title, String text, String logText, MessageType eMessageType) {
        try {
            if(m_dontShowActive) {return;}// Block nested calls
            switch (eMessageType) {
                case EMT_MB_OK : // Mit OK-Button beenden:
                    // A null title would leave the alert with no heading, so "Error" is used
                    // instead.
                    if(title == null) {title = "Error";}
                    AppUtils.showAlertWithListener(theActivity, title, text, new DefaultResultListener());
                    break;
                case EMT_TOAST : AppUtils.showToastLong(text, theActivity); break;
                case EMT_SNACKBAR:
                    Snackbar snackbar = Snackbar
                            .make(theActivity.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG)
                            .setAction("Action", null);
                    snackbar.addCallback(new Snackbar.Callback(){
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            m_dontShowActive=false;// Dialog ist beendet
                        }
                        @Override
                        public void onShown(Snackbar snackbar) {
                            m_dontShowActive=true;// Dialog ist aktiv
                        }
                    });
                    snackbar.show();
                    break;
            }
            Logger.logError(theActivity, TAG, "99999 " + text, null);
        }catch (Exception ex) {
            Logger.logError(theActivity, TAG, "99991 " + text, ex);
        }
    }


    //******************************************* Alert Dialog mit check-box to disable
    public static void showDontShowAgainDialog(Activity theActivity, String title, String message, final String checkBoxKey) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(theActivity);
        View layout = theActivity.getLayoutInflater().inflate(R.layout.dialog_dont_show_again, null);

        CheckBox chk = layout.findViewById(R.id.checkBoxDlgDSA);

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setView(layout);
        alertDialog.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
        final AlertDialog dialog = alertDialog.create();

        // This happens when user checks or unchecks the checkbox
        chk.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = theActivity.getSharedPreferences("CheckItem", Context.MODE_PRIVATE).edit();
            editor.putBoolean(checkBoxKey, buttonView.isChecked());
            editor.apply();
        });

        // Read after the dialog is built, so the dialog exists in both branches and is either
        // shown or hidden.
        boolean hideWarning = theActivity.getSharedPreferences("CheckItem", Context.MODE_PRIVATE).getBoolean(checkBoxKey, false);
        if (hideWarning) {
            dialog.hide();
        } else {
            dialog.show();
        }
    }

    /**
     * First tries the text as it stands. On failure it swaps the decimal separator, so "3,5" is
     * retried as "3.5" and yields 3.5. Text with no comma or dot, a null string, or a second
     * failure returns defaultValue.
     */
    public static double parseDoubleLenient(String str, double defaultValue) {
        try {
            // Possible errors are 123,546 or 123.546:
            return Double.parseDouble(str);
        } catch(Exception e) {
            try {
                if (str.indexOf(',') > -1) {
                    return Double.parseDouble(str.replace(',', '.'));
                } else if (str.indexOf('.') > -1) {
                    return Double.parseDouble(str.replace('.', ','));
                } else {
                    return defaultValue;
                }
            }catch(Exception e2) {
               return defaultValue;
            }
        }
    }

    /**
     * Any failure, including null, empty or out-of-int-range text, returns defaultValue.
     */
    public static int parseIntOrDefault(String str, int defaultValue) {
        try {
            return Integer.parseInt(str);
        } catch(Exception e) {
            return defaultValue;
        }
    }

    /**
     * Bounds are inclusive: with min 1 and max 10, "10" gives 10, while "11" or "abc" gives
     * defaultValue.
     */
    public static int parseIntInRange(String str, int defaultValue, int min, int max) {
        try {
            int value = Integer.parseInt(str);
            return value >= min && value <= max ? value : defaultValue;
        } catch(Exception e) {
            return defaultValue;
        }
    }

    /**
     * Keeps only ASCII digits in their order, so "A12-3" gives "123". A string with no digits
     * returns defaultValue, and a null str throws because it is not checked.
     */
    public static String extractDigits(String str, String defaultValue) {
        String result = "";
        for (Character c : str.toCharArray()) {
            if ('0' <= c && c <= '9') {
                result += c;
            } else {
                result += "";
            }
        }
        return result.length() != 0 ? result : defaultValue;
    }

    // Select message text by Language:
    public static int pickByLanguage(int englishText, int germanText) {
        // Any language code starting with "de" selects the German value. Every other language, or
        // an empty code, gets English.
        String sysLang = Locale.getDefault().getLanguage();
        return (sysLang==null ? "" : sysLang).startsWith("de") ? germanText : englishText;
    }

    // Select message text by Language:
    public static String pickStringByLanguage(String english, String german) {
        String sysLang = Locale.getDefault().getLanguage();
        return (sysLang==null ? "" : sysLang).startsWith("de") ? german : english;
    }

    /**
     * The dialog cannot be dismissed by Back or by touching outside it, so the listener always
     * gets exactly one of onConfirm or onCancel. On OK the edited text is returned under the key
     * "TEXT_1". The title and prompt views are hidden when their text is null.
     */
    public static void showInputDialog(Activity theActivity, String title, String text, String initialValue, String mode,  DialogResultListener resultListener) {
        // mode = "MD_MEASUREMENT_NAME"; Edit name of measurement
        // mode = "MD_USER_MEMO"; Edit long text as user memo

        View viewInflated = LayoutInflater.from(theActivity).inflate(R.layout.dialog_input, null);
        androidx.appcompat.app.AlertDialog.Builder dlg = new androidx.appcompat.app.AlertDialog.Builder(theActivity);
        dlg.setView(viewInflated);

        TextView txtTitle = viewInflated.findViewById(R.id.textViewInpDlgTitle);
        if(title == null) {
            txtTitle.setVisibility(View.GONE);
        }else {
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(title);
        }
        EditText editText1 = viewInflated.findViewById(R.id.editTextInpDlg1);
        if("MD_MEASUREMENT_NAME".equals(mode)) {
            editText1.setMaxLines(1); // Only 1 row
            // The filter checks each inserted chunk as a whole. One character other than a letter,
            // digit, underscore, dot, comma or hyphen makes it return "", which rejects the whole
            // chunk. Typing or pasting "a b" therefore inserts nothing. Returning null accepts the
            // input unchanged.
            editText1.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
                // only allow words:
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.toString(source.charAt(i)).equals("_")
                            && !Character.toString(source.charAt(i)).equals(".") && !Character.toString(source.charAt(i)).equals(",")
                            && !Character.toString(source.charAt(i)).equals("-")) {
                        return "";
                    }
                }

                return null;
            }});
        }else if("MD_USER_MEMO".equals(mode)) {
            // Memo mode keeps the layout's default multi-line field with no filter.
            ;
        }

        TextView txtPrompt = viewInflated.findViewById(R.id.textViewInpDlg1);
        txtPrompt.setVisibility(text == null? View.GONE : View.VISIBLE);
        txtPrompt.setText(AppUtils.orEmpty(text));
        // A null initialValue leaves whatever text the layout provides.
        if(initialValue != null) {
           editText1.setText(initialValue);
        }

        dlg.setCancelable(false).setPositiveButton("OK", (dialog, which) -> {
            Hashtable<String, String> results = new Hashtable<String, String>();
            results.put("TEXT_1", editText1.getText().toString());
            resultListener.onConfirm(results);
        }).setNegativeButton("Cancel", (dialog, id) -> {
            dialog.cancel();
            resultListener.onCancel();
        });
        dlg.create().show();
    }

    //******************************************* DialogSaveFreqGraph:
    public static void showSaveDialog(Activity theActivity, String fileName, String wavDurationSec, DialogResultListener resultListener) {

        View viewInflated = LayoutInflater.from(theActivity).inflate(R.layout.dialog_save_fg, null);
        androidx.appcompat.app.AlertDialog.Builder dlg = new androidx.appcompat.app.AlertDialog.Builder(theActivity);
        dlg.setView(viewInflated);

        EditText editTextDSFGFileName = viewInflated.findViewById(R.id.editTextDSFGFileName);
        editTextDSFGFileName.setText(fileName);
        final EditText editTextDSFGWavDuration = viewInflated.findViewById(R.id.editTextDSFGWavDuration);
        editTextDSFGWavDuration.setText(wavDurationSec);
        final CheckBox checkBoxDSFGSaveWav = viewInflated.findViewById(R.id.checkBoxDSFGSaveWav);
        final CheckBox checkBoxDSFGSaveGenSettings = viewInflated.findViewById(R.id.checkBoxDSFGSaveGenSettings);

        dlg.setCancelable(false).setPositiveButton("OK", (dialog, which) -> {
            Hashtable<String, String> results = new Hashtable<String, String>();
            results.put("FILE_NAME", editTextDSFGFileName.getText().toString());
            results.put("DURATION_SEC", editTextDSFGWavDuration.getText().toString());
            results.put("CHK_WAV", (checkBoxDSFGSaveWav.isChecked() ? "CHECKED" : ""));
            results.put("CHK_SETTINGS", (checkBoxDSFGSaveGenSettings.isChecked() ? "CHECKED" : ""));
            resultListener.onConfirm(results);
        }).setNegativeButton("Cancel", (dialog, id) -> {
            dialog.cancel();
            resultListener.onCancel();
        });
        dlg.create().show();
    }

    //******************************************* DialogSpeaker Settings:
    public static void showSpeakerSettingsDialog(Activity theActivity, Room room, DialogResultListener resultListener) {

        View viewInflated = LayoutInflater.from(theActivity).inflate(R.layout.dialog_speaker_subwoofer_etc, null);
        androidx.appcompat.app.AlertDialog.Builder dlg = new androidx.appcompat.app.AlertDialog.Builder(theActivity);
        dlg.setView(viewInflated);

        SpeakerConfig sp1 = room.findSpeaker('1', false);
        SpeakerConfig sp2 = room.findSpeaker('2', false);

        final CheckBox checkBoxDSSE_sp1 = viewInflated.findViewById(R.id.checkBoxDSSE_sp1);
        checkBoxDSSE_sp1.setChecked(sp1 != null);
        final EditText editTextDSSE_nameSp1 = viewInflated.findViewById(R.id.editTextDSSE_nameSp1);
        editTextDSSE_nameSp1.setText(sp1==null? "Sub 1" : sp1.channelName);
        final EditText editTextDSSE_XO1 = viewInflated.findViewById(R.id.editTextDSSE_XO1);
        editTextDSSE_XO1.setText(sp1==null? "" : (""+sp1.crossover));
        final EditText editTextDSSE_Delay1 = viewInflated.findViewById(R.id.editTextDSSE_Delay1);
        editTextDSSE_Delay1.setText(sp1==null? "0" : (""+sp1.gain));
        final EditText editTextDSSE_Vol1 = viewInflated.findViewById(R.id.editTextDSSE_Vol1);
        editTextDSSE_Vol1.setText(sp1==null? "1" : (""+sp1.volume));

        final CheckBox checkBoxDSSE_sp2 = viewInflated.findViewById(R.id.checkBoxDSSE_sp2);
        checkBoxDSSE_sp2.setChecked(sp2 != null);
        final EditText editTextDSSE_nameSp2 = viewInflated.findViewById(R.id.editTextDSSE_nameSp2);
        editTextDSSE_nameSp2.setText(sp2==null? "Sub 2" : sp2.channelName);
        final EditText editTextDSSE_XO2 = viewInflated.findViewById(R.id.editTextDSSE_XO2);
        editTextDSSE_XO2.setText(sp2==null? "" : (""+sp2.crossover));
        final EditText editTextDSSE_Delay2 = viewInflated.findViewById(R.id.editTextDSSE_Delay2);
        editTextDSSE_Delay2.setText(sp2==null? "0" : (""+sp2.gain));
        final EditText editTextDSSE_Vol2 = viewInflated.findViewById(R.id.editTextDSSE_Vol2);
        editTextDSSE_Vol2.setText(sp2==null? "1" : (""+sp2.volume));

        dlg.setCancelable(false).setPositiveButton("OK", (dialog, which) -> {
            Hashtable<String, String> results = new Hashtable<>();
            results.put("SPCHECKED1", checkBoxDSSE_sp1.isChecked() ?  "CHECKED" : "");
            results.put("SPNAME1", editTextDSSE_nameSp1.getText().toString());
            results.put("XO1", editTextDSSE_XO1.getText().toString());
            results.put("DELAY1", editTextDSSE_Delay1.getText().toString());
            results.put("VOL1", editTextDSSE_Vol1.getText().toString());
            results.put("SPCHECKED2", checkBoxDSSE_sp2.isChecked() ?  "CHECKED" : "");
            results.put("SPNAME2", editTextDSSE_nameSp2.getText().toString());
            results.put("XO2", editTextDSSE_XO2.getText().toString());
            results.put("DELAY2", editTextDSSE_Delay2.getText().toString());
            results.put("VOL2", editTextDSSE_Vol2.getText().toString());
            resultListener.onConfirm(results);
        }).setNegativeButton("Cancel", (dialog, id) -> {
            dialog.cancel();
            resultListener.onCancel();
        });
        // Show the dialog
        dlg.create().show();
    }

    /**
     * An interrupt ends the wait early and is neither rethrown nor reported, so the call can
     * return before ms has passed.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            ;
        }
    }

    /**
     * Posting to the main looper makes this usable from any thread with any Context, as it needs
     * no Activity.
     */
    static public void showToast(final Context context, final String msg) {
        // Runs on the UI Thread:
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show());
    }

    /**
     * Logs the text at debug level first, then shows the toast through the Activity's UI thread.
     * It is called from showMessage for EMT_TOAST.
     */
    public static void showToastLong(String theMessage, Activity theActivity) {
        Logger.debug(theActivity, TAG, "Toast: toastLong(\"" + theMessage + "\")");
        theActivity.runOnUiThread(() -> {
            // This called from other thread, but Toast only works from UI-threads
            Toast.makeText(theActivity.getApplicationContext(), theMessage, Toast.LENGTH_LONG).show();
        });
    }



    /**
     * Builds a one-line diagnostic of a sample or spectrum array. When complex is true, the array
     * holds interleaved real and imaginary values, and the loop runs twice: m=0 for real and m=1
     * for imaginary. Each pass reports min and max with the index of the max, a glyph strip, and,
     * when sampleRateHz is non-zero, the duration and an average frequency. A null array prints
     * its header and then fails on array.length, so the catch adds " 38464 " and the exception
     * message.
     */
    public static String describeSpectrum(double [] array, int sampleRateHz, boolean complex, String txt) {
        StringBuffer res=new StringBuffer();
        try {
            res.append(array == null ? " double[]: input==null" : "double["+ (complex ? (""+ array.length/2 + "Re,Imag Pairs (="+array.length+")") : (""+array.length)) +"] ");
            int n = complex ? 2 : 1;
            for(int m=0; m<n; m++) {
                double sMax = -9.99e52, sMin = Double.MAX_VALUE;
                int len = array.length, iMax=-1;
                // Groups the samples so the strip has roughly twenty glyphs whatever the array
                // length.
                int step= Math.max(1, array.length / 20);
                for (int i = m; i < len; i += ((complex ? 2 : 1))) {
                    if(array[i] > sMax) {sMax = array[i]; iMax=i;}
                    sMin = Math.min(sMin, array[i]);
                }
                res.append((complex ? (m == 0 ? " REALTEIL " : " IMAGINAERTEIL ") : "")+" min...max["+iMax+(complex ? "=Re,Im:2*"+(iMax/2)+")" : "")+"]"+"=");
                res.append(String.format(Locale.ENGLISH, "%.2e...%.2e",sMin, sMax));
                // Normalises by the largest absolute value so v lies in -1..1. The 1e-50 floor
                // keeps an all-zero array from dividing by zero.
                sMax = Math.max(Math.max(Math.abs(sMax), Math.abs(sMin)), 1.0e-50);
                double lastPhase=0.0, zeroCount=0, amp = 0;
                for(int i=m; i<len; i += (complex ? 2 : 1)) {
                    final double v = array[i] / sMax; // Max 0..1
                    amp = Math.max(amp, Math.abs(v));
                    // Counts sign changes between neighbouring samples. The first sample never
                    // counts, because lastPhase starts at 0.
                    if( (lastPhase<0 && v>=0) || (lastPhase>0 && v<=0)) {
                        zeroCount ++; // Count rising and dropping edges
                    }
                    // Each glyph shows the peak |v| since the previous glyph: "_" for zero, "."
                    // below 0.01, "^" below 0.1, "#" otherwise.
                    if(((i-m+2) % step) == 0) {
                        res.append(amp == 0 ? "_" : (amp<0.01 ? "." : (amp<0.01 ? "-" : (amp<0.1 ? "^" : "#"))));
                        amp = 0.0;
                    }
                    lastPhase = v;
                }
                // A complex array holds two values per sample, so its length is halved. A full
                // period has two sign changes, so avg_f = changes / (2 * duration). Example: 1 s
                // of a 50 Hz sine at 8000 Hz gives about 100 changes, so avg_f is about 50 Hz.
                res.append(sampleRateHz == 0 ? "" : (" duration="+String.format(Locale.ENGLISH, "%.3f", (array.length * (complex ? 0.5 : 1.0)) / sampleRateHz)+ " s. avg_f="+String.format(Locale.ENGLISH,"%.3f Hz.",(zeroCount / (2.0 * ((array.length * (complex ? 0.5 : 1.0)) / sampleRateHz)) ) )));
            }
        }catch(Exception ex) {
            res.append(" 38464 " + ex.getMessage());
        }
        return res.toString();
    }

    /**
     * Throws a checked Exception whose message starts with "assert2 failed ", so callers must
     * declare or catch it.
     */
    public static void assertTrue(boolean condition, String text) throws Exception {
        if(!condition) {
            throw new Exception("assert2 failed "+text);
        }
    }

     /**
      * Parses the part before "...": "20...200" gives 20. Without "..." the index is -1, substring
      * throws, and defaultValue is returned, as it is for a non-numeric start.
      */
     public static int parseRangeStart(String txtRange, int defaultValue) {
        try {
            int minus=txtRange.indexOf("...");
            return Integer.parseInt(txtRange.substring(0, minus));
        }catch(Exception ex) {
            return defaultValue;
        }
     }

    /**
     * Parses the part after the three dots: "20...200" gives 200. A missing separator returns
     * defaultValue directly, and "20..." fails on the empty rest and also returns defaultValue.
     */
    public static int parseRangeEnd(String txtRange, int defaultValue) {
        try {
            int minus = txtRange.indexOf("...");
            return minus < 0 ? defaultValue : Integer.parseInt(txtRange.substring(minus + 3));
        }catch(Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Reports the device as corrected only when the file that WavWriter.getFile returns for the
     * "microphones" folder and SetupPreferenceActivity.deviceCorrectionFile exists. File content
     * is not checked.
     */
    static public String deviceInfo(Activity act) {
        String deviceInfoString = Build.BRAND + " " + Build.MODEL + " Release: " + Build.VERSION.RELEASE;
        File file = WavWriter.getFile(act, "microphones", SetupPreferenceActivity.deviceCorrectionFile);
        boolean compensationOn = file.exists();
        return deviceInfoString + " | Device fequency response " + (compensationOn ? "" : "not ") + "corrected.";
    }

    /**
     * The neutral button has no listener, so pressing it just closes the dialog. Since the dialog
     * is not cancelable, that button is the only way to close it.
     */
    static  public void showAlert(Context context, String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNeutralButton("OK", null);
        builder.show();
    }

    /**
     * OK is the only way out, and it always calls onConfirm with null results, which
     * DialogResultListener allows. showMessage uses this with DefaultResultListener.
     */
    static  public void showAlertWithListener(Context context, String title, String message, DialogResultListener resultListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resultListener.onConfirm(null);
            }
        });
        builder.show();
    }

    /**
     * Returns the text after the last delimiter: "a/b/c.wav" with "/" gives "c.wav". If s has no
     * tokens, for example it is empty or only delimiters, s itself is returned.
     */
    static public String lastToken(String s, String delimeters) {
        String lastToken = s;
        for (StringTokenizer st = new StringTokenizer(s, delimeters); st.hasMoreTokens();) {
            lastToken = st.nextToken();
        }
        return lastToken;
    }

    static public String timestamp(){
        // Locale.ENGLISH keeps the digits ASCII on every device. The pattern has no colons or
        // spaces, so the result can go into file names.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date());
    }

    //******************************************* Hide Keyboard
    public static void hideKeyboard(Activity theActivity) {
        // Any failure, such as a missing input service, is logged with "40812" and the keyboard is
        // left as it is.
        try {
            InputMethodManager imm = (InputMethodManager) theActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = theActivity.getCurrentFocus();
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = new View(theActivity);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }catch(Exception ex) {
            Logger.logError(theActivity, TAG, "40812", ex);
        }
    }


    /**
     * amplitudes holds interleaved real and imaginary pairs, and minIndex is rounded down to the
     * real slot: 7 becomes 6. The search stops before min(length, faMax), and i < end - 1 keeps
     * i+1 in range. Squared magnitudes are compared, so no square root is needed. A strict > keeps
     * the first of equal peaks. The result is the real-part index, or -1 if every magnitude is
     * zero or the range is empty. Example: [0,0,3,4,1,1] with minIndex 0 and faMax 6 gives 2
     * (9+16=25).
     */
    public static int findPeakIndex(double amplitudes[], int minIndex, int faMax) {
        // Frequency max index from all measured values
        minIndex = minIndex / 2 * 2; // Make sure this is even (real part)
        int end = Math.min(amplitudes.length, faMax);
        int iPeak=-1;
        double peak2=0.0;
        for(int i=minIndex; i < end -1; i+=2) {
            double peak2Act = amplitudes[i] * amplitudes[i] + amplitudes[i+1] * amplitudes[i+1]; // Real and imaginary part
            if(peak2Act > peak2) {
                peak2 = peak2Act;
                iPeak=i;
            }
        }
        return iPeak;
    }

    /**
     * Returns system-wide memory figures from the ActivityManager, not this process's heap.
     */
    public static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi;
    }

    /**
     * Returns the share of the maximum heap that is still unused, in whole MB before the division.
     * Example: a 256 MB maximum with 64 MB in use gives 75.0.
     */
    public static double heapUsagePercent(Context context) {
        final Runtime runtime = Runtime.getRuntime();
        final long usedMemInMB=(runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        final long maxHeapSizeInMB=runtime.maxMemory() / 1048576L;
        return (maxHeapSizeInMB - usedMemInMB) * 100.0 / maxHeapSizeInMB;
    }

    public static String memoryStatusString(Context context) {
        ActivityManager.MemoryInfo mi = memoryInfo(context);
        // availMem / 1048576L is a long division, so the MB value is truncated before it becomes a
        // double.
        double availableMegs = mi.availMem / 1048576L;
        double percentAvail = mi.availMem / (double)mi.totalMem * 100.0;

        final Runtime runtime = Runtime.getRuntime();
        final long usedMemInMB=(runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        final long maxHeapSizeInMB=runtime.maxMemory() / 1048576L;
        final long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;

        // "PROZENT" stands in for the percent sign and is replaced after formatting, so no literal
        // % has to be escaped in the format string.
        return String.format(Locale.ENGLISH, "Free memory: %.0f M (%.0f PROZENT)\nAvail. heap: %.0f M (%.0f PROZENT)",
                availableMegs, percentAvail,
                (double)availHeapSizeInMB, (double) availHeapSizeInMB * 100.0 / maxHeapSizeInMB).replace("PROZENT", "%");
    }

    /**
     * Returns null when both checks pass. Otherwise it joins the failed parts: a system "Memory:
     * …" part when free RAM is below minFreeMegs, then a "Heap: …" part when free heap is below
     * minFreeHeapMegs. Example: minFreeMegs 200 with 150 MB free gives "Memory: 150 M (x%) " plus
     * the heap part if that also fails.
     */
    public static String lowMemoryWarning(int minFreeHeapMegs, int minFreeMegs, Context context) {
        // Output warning if very low memory:
        ActivityManager.MemoryInfo mi = memoryInfo(context);
        double availableMegs = mi.availMem / 1048576L;
        double percentAvail = mi.availMem / (double) mi.totalMem * 100.0;
        String wrn = availableMegs < minFreeMegs ? String.format(Locale.ENGLISH, "Memory: %.0f M (%.0f PROZENT) ", availableMegs, percentAvail).replace("PROZENT", "%") : "";

        final Runtime runtime = Runtime.getRuntime();
        final long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        final long maxHeapSizeInMB = runtime.maxMemory() / 1048576L;
        final long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;
        wrn += (availHeapSizeInMB < minFreeHeapMegs ? String.format(Locale.ENGLISH, "Heap: %.0f M (%.0f PROZENT)", (double) availHeapSizeInMB, ((double) availHeapSizeInMB * 100.0 / maxHeapSizeInMB)).replace("PROZENT", "%") : "");
        return wrn.length() == 0 ? null : wrn;
    }

}
