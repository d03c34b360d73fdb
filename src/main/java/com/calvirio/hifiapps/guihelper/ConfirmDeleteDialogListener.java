/*
 * Carries out a confirmed deletion for the row captured in ConfirmDeleteClickListener. A non-null
 * measurement is deleted and dropped from the shared measurement list. Otherwise every measurement
 * under the group's folder is deleted, and then the folder itself is removed. In both cases the
 * adapter's cached lists are then cleared and the adapter is notified, so the rows are rebuilt
 * from the shared list.
 */
package com.calvirio.hifiapps.guihelper;

import android.content.DialogInterface;
import android.widget.Toast;

import com.calvirio.hifiapps.ApplicationHifiApps;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;

import java.io.File;

class ConfirmDeleteDialogListener implements DialogInterface.OnClickListener {
    final ConfirmDeleteClickListener confirmDeleteClickListener;
    ConfirmDeleteDialogListener(ConfirmDeleteClickListener confirmDeleteClickListener) {
        this.confirmDeleteClickListener = confirmDeleteClickListener;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (confirmDeleteClickListener.m != null) {
            confirmDeleteClickListener.m.delete(this.confirmDeleteClickListener.adapter.activity);
            ApplicationHifiApps.sharedLogic.measurements.remove(confirmDeleteClickListener.m);
            Logger.debug(this.confirmDeleteClickListener.adapter.activity, MeasurementListAdapter.TAG, "ConfirmDelMeasurementListener Toast: \"Measurement deleted\"");
            Toast.makeText(this.confirmDeleteClickListener.adapter.activity, "Measurement deleted", Toast.LENGTH_LONG).show();
        }
        else {
            RoomModeSeries.showToast(this.confirmDeleteClickListener.adapter.activity, confirmDeleteClickListener.mdg.name);
            // The group's own folder under the list's current path: the separator keeps "study2"
            // out of "study".
            String folder = (confirmDeleteClickListener.adapter.currentPath.length() > 0 ? confirmDeleteClickListener.adapter.currentPath + File.separator : "") + confirmDeleteClickListener.mdg.name;
            // Runs backwards so that remove(i) never shifts an index still to be visited; a
            // forward loop would skip the element after each removal.
            for (int i = ApplicationHifiApps.sharedLogic.measurements.size() - 1; i >= 0; i--) {
                // Matching on the folder plus a separator also catches measurements in nested
                // subfolders, e.g. folder "LIST_a" matches "LIST_a/b/m1".
                if(ApplicationHifiApps.sharedLogic.measurements.get(i).path.startsWith(folder + File.separator)) {
                    ApplicationHifiApps.sharedLogic.measurements.remove(i).delete(this.confirmDeleteClickListener.adapter.activity);
                }
            }
            // The folder entry itself is removed from the measurements storage only after its
            // measurements are gone.
            Logger.deleteFile(this.confirmDeleteClickListener.adapter.activity, "measurements", folder);
            Logger.debug(this.confirmDeleteClickListener.adapter.activity, MeasurementListAdapter.TAG, "Toast: \"Deleted\"");
            Toast.makeText(this.confirmDeleteClickListener.adapter.activity, AppUtils.pickStringByLanguage("Deleted", "Gel\u00f6scht"), Toast.LENGTH_LONG).show();
        }
        Logger.debug(this.confirmDeleteClickListener.adapter.activity, MeasurementListAdapter.TAG, "nach remove: Measurement.measurementList.size()" + ApplicationHifiApps.sharedLogic.measurements.size());
        // Dropping the cached lists makes the next buildLists read the shared list again instead
        // of reusing the old groups.
        confirmDeleteClickListener.adapter.activity.measurementListAdapter.invalidateLists();
        confirmDeleteClickListener.adapter.activity.measurementListAdapter.notifyDataSetChanged();
    }
}
