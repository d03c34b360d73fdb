package com.calvirio.hifiapps;

import android.content.Context;

import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.billing.BillingManager;
import com.calvirio.hifiapps.billing.OwnershipCache;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.WavWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the in-memory measurement list and reloads it from storage on a background thread.
 */
public class MeasurementListManager {
    private static final String TAG = "l3";

    /**
     * Consumed by the next refresh: measurements whose relative path contains it are marked
     * active, then it is cleared.
     */
    public static String pendingFilter;

    public ArrayList<Measurement> measurements = new ArrayList<Measurement>();
    public Measurement.MeasurementState refreshState = Measurement.MeasurementState.NEW;
    private RefreshTask refresher;
    public PlotSettings eventLogger;
    public Hashtable<String, String> settings;
    public OwnershipCache cache;
    public String pathPrefix;

    private void initStorage(Context ctx) {
        cache = new OwnershipCache();
        BillingManager mBillingManager = new BillingManager(ctx);
        mBillingManager.startConnection();
    }

    /**
     * Returns one Measurement for each time directory that holds both all.xml and mic.wav. Time
     * directories missing either file are deleted. With replaceLoaded, an already loaded object
     * with the same relative path is reused, so its loaded state is kept.
     */
    public synchronized Vector<Measurement> loadMeasurements(boolean replaceLoaded, Context ctx) {
        Vector<Measurement> loadedMeasurements = new Vector<>();
        try {
            Calendar earliest = Calendar.getInstance();
            earliest.add(Calendar.HOUR, -24);
            long tooEarlyMillis = earliest.getTimeInMillis();
            Vector<String> measurementSets = Logger.listFiles(ctx, "measurements", Logger.SortOrder.SORT_ABCD, 1);
            String basePath = SetupPreferenceActivity.getDataDirectory(ctx) + File.separator + "hifiapps" +
                    File.separator + "measurements";

            Vector<File> tooOldList = new Vector<>();
            for (String measurementSet : measurementSets) {
                // A failure in one measurement set is logged and the scan continues with the next
                // set.
                try {
                    if (measurementSet.endsWith("microphones")) {
                        continue;
                    }
                    if (measurementSet.endsWith("logsweeps")) {
                        continue;
                    }
                    String measurementSetPath = "measurements" + File.separator + measurementSet;
                    Vector<String> timeDirs = Logger.listFiles(ctx, measurementSetPath, Logger.SortOrder.SORT_L1R1_L2R2, 1);
                    for (String timeDir : timeDirs) {
                        String measurementPath = measurementSetPath + File.separator + timeDir;
                        boolean hasAllFile = Logger.exists(ctx, measurementPath, "all.xml");
                        boolean hasMicPcm = Logger.exists(ctx, measurementPath, "mic.wav");
                        if (!hasAllFile || !hasMicPcm) {
                            // incomplete measurement: collect its files and the directory for deletion
                            Vector<String> windows = Logger.listFiles(ctx, measurementPath, Logger.SortOrder.SORT_ABCD, 2);
                            for (String windowName : windows) {
                                tooOldList.add(WavWriter.getFile(ctx, measurementPath, windowName));
                            }
                            // The directory is queued after its files, so the reverse loop below
                            // reaches the files first.
                            tooOldList.add(WavWriter.getFile(ctx, measurementSetPath, timeDir));
                            continue;
                        }
                        Measurement measurement = new Measurement(measurementSet + File.separator + timeDir, ctx);
                        if (measurements != null && replaceLoaded) {
                            // If several existing entries share the path, the last match wins.
                            for (Measurement existing : measurements) {
                                if (measurement.relativePath.equals(existing.relativePath)) {
                                    measurement = existing;
                                }
                            }
                        }
                        loadedMeasurements.add(measurement);
                    }
                } catch (Exception ex0) {
                    Logger.logError(ctx, TAG, "34514 ", ex0);
                }
            }
            // Reverse order, because File.delete does not remove a non-empty directory. Results
            // are ignored; anything left is found incomplete again on the next scan.
            for (int i = tooOldList.size() - 1; i >= 0; --i) {
                tooOldList.get(i).delete();
            }
        } catch (Exception ex) {
            Logger.logError(ctx, TAG, "34510 ", ex);
        }

        return loadedMeasurements;
    }

    public interface RefreshListener {
        void onProgress(int percent, String message);
        void onLoaded(Vector<Measurement> result);
    }

    /**
     * Performs one reload. Listener and context can be swapped through update while it runs;
     * progress reports are synchronized with that.
     */
    private class RefreshTask implements Runnable {
        RefreshListener listener;
        Context context;

        RefreshTask(RefreshListener listener, Context context) {
            this.listener = listener;
            this.context = context;
        }
        /**
         * Listener exceptions are swallowed so a failing progress display does not abort the load.
         */
        private synchronized void reportProgress(int progress, String message) {
            try {
                if (listener != null) {
                    listener.onProgress(progress, message);
                }
            } catch (Exception ignored) {
            }
        }
        synchronized void update(RefreshListener listener, Context context) {
            this.listener = listener;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                refreshState = Measurement.MeasurementState.JUST_UPDATING;
                reportProgress(10, "Please wait: Reading measurements");
                Vector<Measurement> result = loadMeasurements(true, context);
                reportProgress(20, "Please wait: Preparing measurements");
                // Read once and cleared, so the filter applies to this refresh only.
                String pendingFilter_tmp = pendingFilter;
                if (pendingFilter_tmp != null) {
                    pendingFilter = null;
                }
                for (int i = 0; i < result.size(); ++i) {
                    Measurement aaMeasurement = result.get(i);
                    // The |= only ever switches active on; an already active measurement stays
                    // active.
                    aaMeasurement.active |= pendingFilter_tmp != null && aaMeasurement.relativePath.indexOf(pendingFilter_tmp) >= 0;
                    // The multiplication comes before the division so the result stays in the
                    // 20..99 range, e.g. i=5 of 10 gives 20+400/10=60.
                    reportProgress(20 + 80 * i / result.size(),
                            "Please wait: Preparing " +
                                    aaMeasurement.getTitle(false) + " " +
                                    aaMeasurement.getSubtitle());
                    if (aaMeasurement.active) {
                        try {
                            // Only active measurements are read from disk. A failure is logged and
                            // the rest still load.
                            aaMeasurement.load(context, "AAListRefresherThread.doInBackground", Measurement.ReloadMode.RELOAD_FROM_HD);
                        } catch (Exception ex) {
                            Logger.logError(context, TAG, "46711 ", ex);
                        }
                    }
                }
                // The shared list is replaced only after every measurement has been prepared.
                measurements.clear();
                for (Measurement aaMeasurement : result) {
                    measurements.add(aaMeasurement);
                }
                // Progress 0 with a null message tells the listener to clear its progress display.
                reportProgress(0, null); // clear progress
                if (listener != null) {
                    listener.onLoaded(result);
                }
            } catch (Exception ex) {
                Logger.logError(null, TAG, "45637 ", ex);
            } finally {
                // Set even when the load throws.
                refreshState = Measurement.MeasurementState.UPDATE_DONE;
            }
        }
    }

    public void refresh(Context ctx) {
        refreshAsync(null, ctx);
        initStorage(ctx);
    }

    /**
     * A new thread starts only when the state is neither JUST_UPDATING nor UPDATE_DONE. Otherwise
     * the running task just gets the new listener and context.
     */
    public void refreshAsync(RefreshListener listener, Context ctx) {
        try {
            if (refresher != null) {
                refresher.update(listener, ctx);
            }
            if (refreshState != Measurement.MeasurementState.JUST_UPDATING && refreshState != Measurement.MeasurementState.UPDATE_DONE) {
                refreshState = Measurement.MeasurementState.JUST_UPDATING;
                refresher = new RefreshTask(listener, ctx);
                new Thread(refresher, "AAListRefresherThread").start();
            }
        } catch (Exception ex) {
            Logger.logError(ctx, TAG, "78645 ", ex);
        }
    }
}
