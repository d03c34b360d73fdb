/*
 * Shows a dialog for editing the dB limits of a list of grade labels and writes the result back
 * into a text view of the calling screen. Each time the dialog resumes, it reads the
 * comma-separated labels from inputField, builds one row per label with an entry field for every
 * label except the last, and prefills those fields from gradesView, which holds either a
 * 'start...end' range or a comma list. Pressing Done turns the fields back into a comma list, a
 * range or the default, stores it in gradesView and saves the plot settings through the activity.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.sp_setup.R;

import java.util.StringTokenizer;
import java.util.Vector;

public class GradesDialogFragment  extends DialogFragment {

    ResponseActivity activity;
    TextView gradesView;
    Vector<EditText> editFields;
    EditText inputField;

    private GradesDialogFragment(ResponseActivity activity, TextView gradesView, EditText inputField) {
        this.gradesView = gradesView;
        this.inputField = inputField;
        this.activity = activity;
    }

    /**
     * Used when the system recreates the fragment; the fields then stay null and onResume
     * dismisses the dialog.
     */
    public GradesDialogFragment() {
    }

    public static GradesDialogFragment newInstance(ResponseActivity activity, TextView gradesView, EditText inputField) {
        return new GradesDialogFragment(activity, gradesView, inputField);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (inputField == null) {
            dismiss();
            return;
        }
        StringTokenizer tokens;
        Vector<String> thresholds = new Vector<>();
        int trial;
        for (trial = 0; trial < 2; ++trial) { // try twice, the second time with the default grades
            tokens = new StringTokenizer(inputField.getText().toString(), ",");
            thresholds.clear();
            while (tokens.hasMoreTokens()) {
                thresholds.add(tokens.nextToken());
            }
            // Fewer than two labels would leave no entry field, so the default six labels are
            // written back into inputField and parsed on the second pass.
            if (thresholds.size() >= 2) {
                break;
            }
            inputField.setText("A++,A+,A,B,C,D");
        }
        Activity act = getActivity();
        LinearLayout linearLayout = act.findViewById(R.id.linearLayoutDlg_grades);
        // Rows are rebuilt on every resume; clearing first keeps them from piling up when the
        // dialog resumes again.
        linearLayout.removeAllViews();
        // and now fill the linearLayout with EditTexts
        editFields  = new Vector<>();
        for (int i = 0 ; i < thresholds.size(); ++i) {
            LinearLayout subLayout = new LinearLayout(act);
            subLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            subLayout.setLayoutParams(layoutParams);
            TextView txt = new TextView(act);
            boolean last = i == thresholds.size() - 1;
            // For labels A,B,C the rows read ' A up to dB-value [field]', ' B up to dB-value
            // [field]' and '(C for higher values)' on a new line, so n labels give n-1 fields.
            txt.setText((last ? "\n (" : " ") + thresholds.get(i) + (last ? " for higher values)" : " up to dB-value "));
            subLayout.addView(txt);
            if (i < thresholds.size() - 1) {
                EditText edit = new EditText(act);
                edit.setMinimumWidth(160);
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                subLayout.addView(edit);
                editFields.add(edit);
            }
            linearLayout.addView(subLayout);
        }
        String gradesStr = gradesView.getText().toString();
        int dots = gradesStr.indexOf("...");
        // For '10...40' dots is 2, so the first field gets '10' and the last gets '40' while
        // middle fields stay empty; a string starting with '...' has dots 0 and takes the comma
        // branch.
        if (dots > 0) { // start...end
            editFields.get(0).setText(gradesStr.substring(0, dots));
            editFields.get(editFields.size() - 1).setText(gradesStr.substring(dots + 3, gradesStr.length()));
        } else {
            // trial is reused as a field index; comma values beyond the number of fields are
            // dropped.
            trial = 0;
            tokens = new StringTokenizer(gradesStr, ",");
            while (tokens.hasMoreTokens()) {
                editFields.get(trial++).setText(tokens.nextToken());
                if (trial == editFields.size()) {
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_grades_fragment, container, false);
        Button button_done = v.findViewById(R.id.buttonDlg_gradesDone);
        button_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double valFirst = AppUtils.parseDoubleLenient(editFields.get(0).getText().toString(), -1);
                double valLast = AppUtils.parseDoubleLenient(editFields.get(editFields.size() - 1).getText().toString(), -1);
                String freeText = "";
                boolean ok;
                if (ok = valFirst >= 1  &&  valLast > valFirst) {
                    double valLower = valFirst;
                    for (int i = 1; i < editFields.size(); ++i) {
                        double valHigher = AppUtils.parseDoubleLenient(editFields.get(i).getText().toString(), -1);
                        freeText += ("," + format(valHigher));
                        // Each limit must be at least the previous one: fields 10,15,20 build
                        // ',15,20' and give '10,15,20', while 10,5,20 stops at 5 and falls back to
                        // '10...20'.
                        if (ok = valHigher >= valLower) {
                            valLower = valHigher;
                        } else {
                            break;
                        }
                    }
                }
                if (ok) {
                    gradesView.setText(format(valFirst) + freeText);
                } else if (valFirst >= 1  &&  valLast > valFirst) {
                    gradesView.setText(format(valFirst) + "..." + format(valLast));
                } else {
                    gradesView.setText("10...40"); // default
                }
                dismiss();
                // The new gradesView text is saved together with the other settings, via the
                // activity and the root view of gradesView.
                PlotSettings.saveSettings(activity, gradesView.getRootView(), "onCreateView");
            }
        });
        return v;
    }

    /** Whole numbers without ".0", so "10" stays "10" and "2,5" becomes "2.5". */
    private static String format(double value) {
        return value == Math.rint(value) ? "" + (long) value : "" + value;
    }
}
