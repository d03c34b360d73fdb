/*
 * Holds helper types for the frequency-response screen: two settings with English and German
 * labels, a spinner item, and a fragment that lists saved measurements and imports measurement
 * directories picked through the system document-tree picker. The fragment's onCreateView writes
 * the list view and adapter onto the owning ResponseActivity, registers the picker callback and
 * hooks up the help and import buttons. A picked tree is walked recursively. A directory for which
 * RoomModeSeries.checkAllXml returns null is imported as one series through Logger.importFile, and
 * the others are descended into. A summary built up in a shared StringBuilder is then shown in an
 * alert before the list is refreshed.
 */
package com.calvirio.hifiapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.guihelper.MeasurementListAdapter;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;

import java.io.File;
import java.util.Hashtable;

@SuppressLint("SetTextI18n")
class FrequencyResponseHelper {
    /**
     * Tag passed to every Logger call made by the fragment.
     */
    private static final String logTag = "FrequencyResponseHelper";
    private static double firstStoredValue;
    private static double secondStoredValue;

    // A text setting with an English and a German label
    static class TextSetting {
        final String key;
        final String englishLabel;
        final String germanLabel;
        final String initialValue;
        String value;

        /**
         * Keeps initialValue separate from the mutable value, so the starting text stays available
         * after value is changed.
         */
        TextSetting(String key, String englishLabel, String germanLabel, String initialValue, String value) {
            this.key = key;
            this.englishLabel = englishLabel;
            this.germanLabel = germanLabel;
            this.initialValue = initialValue;
            this.value = value;
        }

        /**
         * Returns whichever of the two labels AppUtils.pickStringByLanguage selects for the
         * current language.
         */
        String label() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }
    }

    // An integer setting with an English and a German label, read from a table by its key
    static class IntSetting {
        final String key;
        final String englishLabel;
        final String germanLabel;
        /**
         * min, max and defaultValue are fixed at construction and bound every value that loadFrom
         * writes.
         */
        final int min;
        final int max;
        final int defaultValue;
        int value;

        IntSetting(String key, String englishLabel, String germanLabel, int min, int max, int defaultValue, int value) {
            this.key = key;
            this.englishLabel = englishLabel;
            this.germanLabel = germanLabel;
            this.min = min;
            this.max = max;
            this.defaultValue = defaultValue;
            this.value = value;
        }

        /**
         * Looks up the setting's key in the table (Hashtable.get yields null when the key is
         * absent) and passes that string, the default and the bounds to AppUtils.parseIntInRange,
         * overwriting value with the result.
         */
        public static void loadFrom(Hashtable<String, String> hashtable, IntSetting setting) {
            setting.value = AppUtils.parseIntInRange(hashtable.get(setting.key), setting.defaultValue, setting.min, setting.max);
        }

        String label() {
            return AppUtils.pickStringByLanguage(englishLabel, germanLabel);
        }
    }

    public static class MeasurementImportFragment extends Fragment {
        /**
         * Static, so the flag is shared by every instance of the fragment for the life of the
         * process: only the first onResume of any instance calls refreshMeasurements.
         */
        private static boolean firstResume = true;
        /**
         * Assigned in onCreateView, and launchDirectoryPicker relies on it, so the import button
         * can only launch the picker once the view has been created.
         */
        ActivityResultLauncher<Intent> pickerLauncher;
        /**
         * Filled lazily from getActivity in onCreateView, which assumes the host activity is a
         * ResponseActivity.
         */
        ResponseActivity responseActivity;

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            Logger.logMessage(getActivity(), logTag, "Toast: \"onResume AA\"");
            // The cast throws ClassCastException if the fragment is hosted by another activity
            // type.
            final ResponseActivity activity = (ResponseActivity) getActivity();
            if (firstResume) {
                firstResume = false;
                activity.refreshMeasurements();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            ResponseActivity activity = (ResponseActivity) getActivity();
        }

        @Override
        public void onStop() {
            super.onStop();
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_response_aa, container, false);
            if(responseActivity==null) {
                // Lazy loading: the activity may not be set yet
                responseActivity = (ResponseActivity) getActivity();
            }
            // Display the saved series:
            responseActivity.measurementListView = view.findViewById(R.id.listRespAA);
            responseActivity.measurementAdapter = new MeasurementListAdapter(responseActivity);
            responseActivity.measurementListView.setAdapter(responseActivity.measurementAdapter);
            responseActivity.refreshMeasurements();
            Button buttonHelp = view.findViewById(R.id.buttonHelpAA);
            buttonHelp.setOnClickListener(v -> showHelp(v));
            // The callback forwards only RESULT_OK results, so a cancelled picker leaves the list
            // untouched.
            pickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result ) {
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                Intent resultData = result.getData();
                                handleImportResult(resultData);
                            }
                        }
                    });
            Button buttonImportZip = view.findViewById(R.id.buttonImportZipAA);
            buttonImportZip.setOnClickListener(v -> onImportZipClicked(v));

            return view;
        }

        /**
         * Walks the picked tree and collects a summary text. Example: a tree holding series "A"
         * with subfolders m1 and m2, and series "B" holding only files, yields "A: m1 m2  \nB:
         * \n" plus a final "\n". The alert's title and body depend on whether that summary stayed
         * empty.
         */
        private void handleImportResult(Intent intent) {
            StringBuilder showProcessed = new StringBuilder();
            try {
                Uri directoryUri = intent.getData();
                // Get the URI of the selected directory
                String docId = DocumentsContract.getTreeDocumentId(directoryUri);
                Uri selectedUri = DocumentsContract.buildDocumentUriUsingTree(directoryUri, docId);
                DocumentFile dir = DocumentFile.fromTreeUri(responseActivity, selectedUri);
                if(dir!=null) {
                    importRecursively(dir,responseActivity.getContentResolver(),showProcessed);
                    // An empty summary means importSeries never ran. The alert then reports
                    // failure and shows the "no measurements" text instead.
                    boolean noContent = (showProcessed.length()==0);
                    showProcessed.append(noContent ? AppUtils.pickStringByLanguage(
                                    "No measurements found",
                                    "Keine Messungen gefunden"
                            ) : "\n");

                    AppUtils.showAlert(getActivity(), "Import "+AppUtils.pickStringByLanguage(
                            noContent ? "Failed":"successfully",
                            noContent ? "Fehlgeschlagen" : " erfolgreich"), showProcessed.toString());
                    // Flags the shared measurement state before refreshMeasurements, so the
                    // refresh sees that the data changed.
                    ApplicationHifiApps.sharedLogic.measurementState = Measurement.MeasurementState.NEDDS_UPDATE;
                    responseActivity.refreshMeasurements();
                } else {
                    Logger.logError(getActivity(),logTag,"43585 ",null);
                }
                // Invalidates the list 500 ms later on the main looper, after the refresh above.
                // This also runs when the tree could not be opened.
                new Handler(Looper.getMainLooper()).postDelayed(() ->
                        refreshList(),
                        500);

            } catch (Exception e) {
                // Any failure, including an intent without data, is only logged and no alert is
                // shown.
                Logger.logError(getActivity(),logTag,"43565 ",e);
            }


        }

        /**
         * invalidate only redraws the view and does not rebind the adapter's data.
         */
        private void refreshList() {
            responseActivity.measurementListView.invalidate();
        }

        private void showHelp(View v) {
            String title = getText(R.string.short_guide).toString();
            String msg = getText(R.string.short_guide_content).toString();
            AppUtils.showAlert(responseActivity,title,msg);
        }

        private void onImportZipClicked(View v) {
            launchDirectoryPicker();
        }


        /**
         * Attaches an empty argument bundle and refreshes the given activity's measurements. The
         * responseActivity field is not set here; onCreateView takes it from getActivity.
         */
        public static MeasurementImportFragment newInstance(ResponseActivity activity) {
            MeasurementImportFragment myFragment = new MeasurementImportFragment();
            Bundle args = new Bundle();
            myFragment.setArguments(args);
            activity.refreshMeasurements();
            return myFragment;
        }


        /**
         * Launches the system picker for selecting a directory with measurements.
         * The result is delivered to the {@code pickerLauncher} callback.
         */
        private void launchDirectoryPicker() {

            try {
                // ACTION_OPEN_DOCUMENT_TREE makes the picker return a tree URI, which
                // handleImportResult expects.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                AppUtils.pickStringByLanguage(
                        "Choose a measurement-directory",
                        "Wählen Sie ein Verzeichnis mit Messungen");
                this.pickerLauncher.launch(intent);
            } catch (Exception e) {
                Logger.logError(getActivity(),logTag,"43564 ",e);
            }
        }

        /**
         * Ignores the contentResolver argument and uses the activity's resolver. The directory
         * name becomes the series name with a "LIST_" prefix added once: "Room1" becomes
         * "LIST_Room1", while "LIST_Room1" stays as it is. The summary shows the name before
         * prefixing.
         */
        public void importSeries(DocumentFile item,ContentResolver contentResolver,StringBuilder showProcessed) {
            try {
                contentResolver = this.responseActivity.getContentResolver();
                // The directory name is used as the series name
                DocumentFile seriesFiles[] = item.listFiles();
                String seriesName = item.getName();
                showProcessed.append(seriesName+": ");
                seriesName = seriesName.startsWith("LIST_") ? seriesName : "LIST_"+seriesName;
                Logger.logTrace(getActivity(),seriesName,"importOneMeasurementSeries.1");
                for (DocumentFile oneRoomModeWav : seriesFiles) {
                    // Only one level of subdirectories is read. Each file inside one is imported
                    // under "series/subfolder", and a failure there ends the rest of the series
                    // through the outer catch.
                    if (oneRoomModeWav.isDirectory()) {
                        String measurementSinglePathName = seriesName+ File.separator+oneRoomModeWav.getName();
                        showProcessed.append(oneRoomModeWav.getName()+" ");
                        Logger.logTrace(getActivity(),measurementSinglePathName,"importOneMeasurementSeries.2");
                        DocumentFile[] measurementOneSeries = oneRoomModeWav.listFiles();
                        for (DocumentFile measurement : measurementOneSeries) {
                            Logger.importFile(contentResolver,measurement.getUri(),measurementSinglePathName,responseActivity);

                        }
                    }else {
                        if (oneRoomModeWav.isFile()) {
                            // A failure on a loose file is caught per file, so the remaining files
                            // of the series are still imported.
                            try {
                                Logger.importFile(contentResolver,oneRoomModeWav.getUri(),seriesName,responseActivity);

                            } catch (Exception e) {
                                Logger.logError(getActivity(),logTag,"0000 ",e);
                            }

                        }
                    }
                }
                showProcessed.append(" \n");
            } catch (Exception e) {
                // Also catches a null directory name, which would make startsWith throw; the " \n"
                // terminator is then never appended.
                Logger.logError(getActivity(),logTag,"57456 ",e);
            }
        }

        /**
         * Items that are not directories are skipped. A null result from checkAllXml makes the
         * directory a series; any other result makes the method recurse into its children, with no
         * depth limit.
         */
        public void importRecursively(DocumentFile item,ContentResolver contentResolver,StringBuilder showProcessed) {
            if (item.isDirectory()) {
                if (RoomModeSeries.checkAllXml(getActivity(), item,contentResolver )==null) {
                    importSeries(item,contentResolver,showProcessed);
                } else {
                    DocumentFile[] allFiles = item.listFiles();
                    for (DocumentFile entry : allFiles) {
                        importRecursively(entry, contentResolver,showProcessed);
                    }
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
            // Results delivered through this older callback with request code 43 are handled the
            // same way as the launcher's results.
            if (resultCode == Activity.RESULT_OK && requestCode == 43) {
                handleImportResult(resultData);
            }
        }

    }

    /**
     * toString returns the label, so adapters that render items with toString show the label text.
     */
    public static class SpinnerItem<T> {
        String label;
        int value;
        T data; // optional
        /**
         * Leaves data null; use the three-argument constructor to attach a payload.
         */
        SpinnerItem(String label, int value)  {
            this.label = label;
            this.value = value;
        }
        SpinnerItem(String label, int value, T data) {
            this.label = label;
            this.value = value;
            this.data = data;
        }
        @Override
        public String toString() {
            return label;
        }
    }



}
