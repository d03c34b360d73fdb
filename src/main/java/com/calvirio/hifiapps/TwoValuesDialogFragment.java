/*
 * Shows a dialog for editing either one integer or an integer range held in a text view, with
 * allowed bounds for each value. minSecond and maxSecond both -1 select single-value mode;
 * otherwise the value is written as 'first...second'. The constructor parses the current text into
 * firstValue and secondValue, onResume fills the dialog's labels, and onCreateView prefills the
 * entry fields and wires the Done button, which validates, writes back into valueView, saves
 * settings through the activity when one is given and notifies the listener. A second button opens
 * webUrl in a browser.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.sp_setup.R;

public class TwoValuesDialogFragment  extends DialogFragment {

    private static final String TAG = TwoValuesDialogFragment.class.getSimpleName();

    int minFirst;
    int maxFirst;
    /**
     * minSecond and maxSecond both -1 means there is no second value; every mode check tests this
     * pair.
     */
    int minSecond;
    int maxSecond;
    int firstValue;
    int secondValue;

    String title;
    String webUrl;
    String valueName;
    TextView valueView;
    ValuesListener listener;
    ResponseActivity activity;

    public TwoValuesDialogFragment() {
    }

    /**
     * The parsed values double as fallbacks, since the Done handler replaces rejected input with
     * them; single mode parses with minFirst as the default argument, range mode uses minFirst for
     * the start and maxSecond for the end.
     */
    private TwoValuesDialogFragment(ResponseActivity activity, TextView valueView, int minFirst, int maxFirst, int minSecond, int maxSecond, String title, String webUrl, String valueName, ValuesListener listener) {
        this.valueView = valueView;
        this.minFirst = minFirst;
        this.maxFirst = maxFirst;
        this.minSecond = minSecond;
        this.maxSecond = maxSecond;
        this.title = title;
        String value = valueView.getText().toString();
        if (minSecond == -1 && maxSecond == -1) {
            this.firstValue = AppUtils.parseIntOrDefault(value, minFirst);
            this.secondValue = -1;
        } else {
            this.firstValue = AppUtils.parseRangeStart(value, minFirst);
            this.secondValue = AppUtils.parseRangeEnd(value, maxSecond);
        }
        this.webUrl = webUrl;
        this.valueName = valueName;
        this.activity = activity;
        this.listener = listener;
    }

    public static TwoValuesDialogFragment newInstance(ResponseActivity activity, TextView valueView, int minFirst, int maxFirst, int minSecond, int maxSecond, String title, String webUrl, String valueName, ValuesListener listener) {
        return new TwoValuesDialogFragment(activity, valueView, minFirst, maxFirst, minSecond, maxSecond, title, webUrl, valueName, listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fields stay null when the system recreates the fragment through the no-arg constructor,
        // so the dialog closes instead of showing empty data.
        if (valueView == null) {
            dismiss();
            return;
        }
        Activity act = getActivity();
        TextView text_2valuesTop = act.findViewById(R.id.textViewDlg2valuesTop);
        text_2valuesTop.setText(title);
        TextView text_2values1st = act.findViewById(R.id.textViewDlg2values1st);
        // For valueName 'Hz' and bounds 20 and 200 the label reads 'first value - range [Hz]:
        // 20...200.'
        text_2values1st.setText("first value - range [" + valueName + "]: " + minFirst + "..." + maxFirst + ".");
        TextView text_2values2nd = act.findViewById(R.id.textViewDlg2values2nd);
        if (minSecond == -1 && maxSecond == -1) {
            text_2values2nd.setVisibility(View.GONE);
        } else {
            text_2values2nd.setVisibility(View.VISIBLE);
            text_2values2nd.setText("second value [" + valueName + "] - range: " + minSecond + "..." + maxSecond + ".");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_2values_fragment, container, false);
        Button button_done = v.findViewById(R.id.buttonDlg2valuesDone);
        final EditText firstEdit = v.findViewById(R.id.editTextDlg2values1st);
        final EditText secondEdit = v.findViewById(R.id.editTextDlg2values2nd);
        firstEdit.setText("" + firstValue);
        if (minSecond == -1 && maxSecond == -1) {
            secondEdit.setVisibility(View.GONE);
        } else {
            secondEdit.setVisibility(View.VISIBLE);
            secondEdit.setText("" + secondValue);
        }
        button_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int valFirst = AppUtils.parseIntOrDefault(firstEdit.getText().toString(), firstValue);
                int valSecond = AppUtils.parseIntOrDefault(secondEdit.getText().toString(), secondValue);
                if (minSecond != -1 || maxSecond != -1) {
                    // Decides which value must be smaller by comparing the sums of each range's
                    // bounds: first 20..200 and second 1000..20000 give 220 < 21000, so the first
                    // value must be lower than the second.
                    boolean secondLower = minFirst + maxFirst < minSecond + maxSecond;
                    boolean ok = (secondLower && (valFirst < valSecond)) || (!secondLower && (valFirst > valSecond));
                    // Any failed rule shows one toast, checked in order as ordering, then bounds
                    // of the first, then bounds of the second, and restores both values from when
                    // the dialog was opened.
                    if (!ok || valFirst < minFirst || valFirst > maxFirst || valSecond < minSecond || valSecond > maxSecond) {
                        if (!ok) {
                            AppUtils.showToastLong("NOT ACCEPTED: First value must be " + (secondLower ? "lower" : "higher") + " than second", TwoValuesDialogFragment.this.getActivity());
                        } else if (valFirst < minFirst || valFirst > maxFirst) {
                            AppUtils.showToastLong("NOT ACCEPTED: First value must be between " + minFirst + " and " + maxFirst, TwoValuesDialogFragment.this.getActivity());
                        } else if (valSecond < minSecond || valSecond > maxSecond) {
                            AppUtils.showToastLong("NOT ACCEPTED: Second value must be between " + minSecond + " and " + maxSecond, TwoValuesDialogFragment.this.getActivity());
                        } else {
                            AppUtils.showToastLong("NOT ACCEPTED ", TwoValuesDialogFragment.this.getActivity());
                        }
                        valFirst = firstValue;
                        valSecond = secondValue;
                    }
                    // Accepted or restored, the pair is written back as 'first...second', for
                    // instance '50...5000'.
                    String tmp = "" + valFirst + "..." + valSecond;
                    valueView.setText(tmp);
                } else {
                    // Single mode checks only the bounds; for bounds 1..10 an entry of 12 is
                    // rejected with a message picked by language and replaced by the starting
                    // value.
                    if (valFirst < minFirst || valFirst > maxFirst) {
                        AppUtils.showToastLong(AppUtils.pickStringByLanguage("NOT ACCEPTED: Value must be between " + minFirst + " and " + maxFirst,
                                "NICHT AKZEPTIERT: Wert muss zwischen " + minFirst + " and " + maxFirst + " liegen."),
                                TwoValuesDialogFragment.this.getActivity());
                        valFirst = firstValue;
                    }
                    valueView.setText("" + valFirst);
                }
                // Settings, with the value just set, are saved only when an activity was given. The
                // listener always receives the final values, including restored ones.
                dismiss();
                if (activity != null) {
                    PlotSettings.saveSettings(activity, valueView.getRootView(), "buttonDlg2values");
                }
                if (listener != null) {
                    listener.onValuesChanged(valFirst, valSecond);
                }
            }
        });
        Button buttonDlg2Web = v.findViewById(R.id.buttonDlg2Web);
        buttonDlg2Web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the link is best effort: if no app can handle it or webUrl is invalid,
                // the exception is ignored.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(webUrl));
                    startActivity(browserIntent);
                } catch (Exception ex) {
                    // ignore exceptions
                }
            }
        });
        return v;
    }

    /**
     * Called after Done with the final first and second values, whether entered or restored.
     */
    interface ValuesListener {
        void onValuesChanged(int first, int second);
    }
}
