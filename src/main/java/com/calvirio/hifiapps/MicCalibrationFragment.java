package com.calvirio.hifiapps;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

/**
 * This is the microphone difference calibration dialog.
 */
public class MicCalibrationFragment extends DialogFragment {
    private static final String TAG = MicCalibrationFragment.class.getSimpleName();
    // the measurements to choose from
    Vector<Measurement> measurements;
    // the spinners used to chose the two measurements
    Spinner knownSpinner;
    Spinner unknownSpinner;
    // reference to the cal activity for updating
    MicrophoneCalibration calibration;

    /**
     * Dialog to create a mic calibration file from difference of two measurements one using calibrated and
     * one using uncalibrated mic.
     *
     * @param cal - The activity to send results to.
     */
    public MicCalibrationFragment(MicrophoneCalibration cal) {
        calibration = cal;
    }

    /**
     * Empty constructor required by the framework to re-create the dialog.
     */
    public MicCalibrationFragment() {
    }

    // Show error messages or clear them (null)
    private void showError(String msg) {
        // A null message hides the error text and enables the calculate button. Any other message
        // shows the text and disables the button, so the calculation cannot start while an error
        // is shown.
        TextView textViewErrorDlg_Mic2M = getActivity().findViewById(R.id.textViewErrorDlg_Mic2M);
        textViewErrorDlg_Mic2M.setVisibility(msg != null ? View.VISIBLE : View.GONE);
        textViewErrorDlg_Mic2M.setText(AppUtils.orEmpty(msg));
        // also the calc button
        Button buttonCalculateCalibrationDlg_Mic2M = getActivity().findViewById(R.id.buttonCalculateCalibrationDlg_Mic2M);
        buttonCalculateCalibrationDlg_Mic2M.setEnabled(msg == null);
    }

    // data class
    private class ProgressInfo {

        /**
         * Carries one progress step from doInBackground to onProgressUpdate through
         * publishProgress.
         */
        ProgressInfo(int progress, String message) {
            this.progress = progress;
            this.message = message;
        }

        int progress;
        String message;

    }

    ;

    // Update wait message and progress bar
    private void updateWaitProgress(String msg, int progress, String caller) {
        // Only one of the two layouts is visible. A non-null message shows the wait layout, and
        // null returns to the dialog layout. Failures are logged with the caller's name.
        try {
            // Hide/show - only one of them
            getActivity().findViewById(R.id.linearLayoutDlg_Mic2M).setVisibility(
                    msg != null ? View.GONE : View.VISIBLE);
            getActivity().findViewById(R.id.linearLayoutWait_Mic2M).setVisibility(
                    msg != null ? View.VISIBLE : View.GONE);

            // update message and progress
            ((TextView) getActivity().findViewById(R.id.textViewWait_Mic2M)).setText(
                    AppUtils.orEmpty(msg));
            ((ProgressBar) getActivity().findViewById(R.id.progressBarLoading_Mic2M)).setProgress(progress);
        } catch (Exception ex) {
            Logger.logError(getActivity(), TAG, "49783 " + caller, ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both spinners must be looked up before loadMeasurements runs, because onPostExecute sets
        // their adapters.
        knownSpinner = getActivity().findViewById(R.id.spinnerDlg_Mic2M1known);
        unknownSpinner = getActivity().findViewById(R.id.spinnerDlg_Mic2M2unknown);
        // clear error
        showError(null);
        // update from measurement list (Async)
        loadMeasurements(getActivity());
    }

    /**
     * Reset and then asynchronously reload
     * measurements.
     */
    public void loadMeasurements(Activity activity) {
        // Measurements are read off the UI thread, with progress reported at 10 and then 50.
        // doInBackground never reads the fragment passed to execute.
        AsyncTask<DialogFragment, ProgressInfo, Vector<Measurement>> updateTask = new AsyncTask<DialogFragment, ProgressInfo, Vector<Measurement>>() {

            protected Vector<Measurement> doInBackground(DialogFragment... params) {
                Thread.currentThread().setName("getMeasurementsAndFillSpinner");
                publishProgress(new ProgressInfo(10, "Please wait: Reading measurements"));
                Vector<Measurement> ms = ApplicationHifiApps.sharedLogic.loadMeasurements(false, activity);
                publishProgress((new ProgressInfo(50, "Please wait: Preparing measurements")));
                return ms;
            }

            // Updating the GUI
            @Override
            protected void onPostExecute(Vector<Measurement> result) {
                // keep
                measurements = result;
                // With fewer than two measurements the error is shown and the button disabled, but
                // the spinners are still filled with whatever was read.
                if (measurements.size() < 2) {
                    String err = "ERROR - You need at least two measurements:" +
                            " One with a calibrated microphone" +
                            " and one with the microphone to be calibrated.";
                    showError(err);
                }
                // Create a list from these
                ArrayList<String> list = new ArrayList<>();
                for (Measurement m : measurements) {
                    // The "LIST_" prefix is only hidden in the label: "LIST_Front" is shown as
                    // "Front". The list order still matches measurements, so a spinner position
                    // indexes it directly.
                    String label = m.label.startsWith("LIST_") ? m.label.substring(5) : m.label;
                    list.add(label);
                }
                // Create an ArrayAdapter using
                // the string array and a default spinner layout
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_spinner_item, list);
                // Apply the adapter to the spinner
                knownSpinner.setAdapter(adapter);
                // and again for the other spinner
                unknownSpinner.setAdapter(adapter);
                // Progress ready - hide control elements etc.
                updateWaitProgress(null, 0, "onPostExecute");
            }

            // Exceptions while showing progress are ignored so the task can still reach
            // onPostExecute.
            public void onProgressUpdate(ProgressInfo... data) {
                try {
                    updateWaitProgress(
                            data[0].message,
                            data[0].progress,
                            "onProgressUpdate");
                } catch (Exception ex) {
                }
            }
        };

        updateTask.execute(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // The layout
        View dlg = inflater.inflate(R.layout.dialog_miccal_fragment, container, false);
        // action on ok button
        Button buttonCalculateCalibrationDlg_Mic2M = dlg.findViewById(R.id.buttonCalculateCalibrationDlg_Mic2M);
        buttonCalculateCalibrationDlg_Mic2M.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selection the position is -1 and get throws. Every exception is dropped,
                // and the closing step after the try runs in every case.
                try {
                    // Get the measurements by position
                    Measurement calibrated = measurements
                            .get(knownSpinner.getSelectedItemPosition());
                    Measurement uncalibrated = measurements
                            .get(unknownSpinner.getSelectedItemPosition());
                    // need same No. of points
                    int nkal = calibrated.sampleCount(getActivity(), 7);
                    int nuncal = uncalibrated.sampleCount(getActivity(), 7);
                    if (nkal != nuncal || nkal < 4)
                        calibration.showData("", "ERROR Difference Calibration impossible: Measurements have "
                                + nkal + " and " + nuncal + " Points, but must have same number and at least 4 Points.");
                        // requires same frequencies
                    else if (calibrated.frequencyAt(0, 7)
                            != uncalibrated.frequencyAt(0, 7))
                        calibration.showData("", "ERROR Difference Calibration impossible: Measurements start at different frequencies "
                                + calibrated.frequencyAt(0, 7) + " and "
                                + uncalibrated.frequencyAt(0, 7));
                    else {
                        // One header line, then one "frequency difference" line per point, both
                        // rounded to whole numbers. The difference is uncalibrated minus
                        // calibrated: at 1000 Hz, levels 82.4 and 80.1 give "1000 2".
                        StringBuffer data = new StringBuffer("Calibration data from calibrated measurement "
                                + calibrated.getTitle(false) + " " + calibrated.getDate()
                                + " vs. uncalibrated measurement "
                                + uncalibrated.getTitle(false) + " " + uncalibrated.getDate() + "\n");
                        // loop through set of points
                        for (int i = 0; i < nkal; i++) {
                            // Format frequency to 0 decimals
                            data.append(String.format(Locale.ENGLISH, "%.0f ",
                                    calibrated.frequencyAt(i, 7)));

                            // append level difference
                            data.append(String.format(Locale.ENGLISH, "%.0f\n",
                                    uncalibrated.levelAt(i, 7) -
                                            calibrated.levelAt(i, 7)));
                        }
                        // Return to mic cal activity with new data
                        calibration.showData(data.toString(), "");
                    }
                } catch (Exception ex) {
                }
                // done
                dismiss();
            }
        });
        return dlg;
    }
}
