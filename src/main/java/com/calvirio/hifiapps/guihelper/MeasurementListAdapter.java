/*
 * Feeds a ListView that browses the shared measurement list like a folder tree. Row 0 is a header
 * showing currentPath, then come the groups (subfolders) directly below currentPath, then the
 * measurements lying directly in it. buildLists splits the shared list by path into these two
 * name-sorted lists and caches them until invalidateLists or setCurrentPath clears them. Row
 * controls toggle visibility, open a group or a measurement dialog, export a group, or delete
 * through ConfirmDeleteClickListener. Paths are split on File.separator, and folder names drop
 * their "LIST_" prefix when shown.
 */
package com.calvirio.hifiapps.guihelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calvirio.hifiapps.ApplicationHifiApps;
import com.calvirio.hifiapps.MeasurementDialog;
import com.calvirio.hifiapps.ResponseActivity;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class MeasurementListAdapter extends BaseAdapter {
    static final String TAG = MeasurementListAdapter.class.getSimpleName();
    ResponseActivity activity;
    /**
     * Static, so each new adapter replaces the inflater that every instance uses.
     */
    private static LayoutInflater inflater = null;
    /**
     * Folder being shown, relative to the measurement root; empty means the root. setCurrentPath
     * also drops the cached lists, while a direct assignment does not.
     */
    public String currentPath = "";
    private TextView pathView;
    /**
     * Caches filled by buildLists; a null groups list is the signal that both must be rebuilt.
     */
    private ArrayList<Measurement> singleMeasurements;
    private ArrayList<MeasurementGroup> groups;
    /**
     * Summary of one subfolder. flags gets one character per measurement counted into it,
     * SHOWN_MARK when shown and "x" when hidden, so its length is the count and any SHOWN_MARK
     * means at least one is shown; latestDate tracks the newest date seen.
     */
    static class MeasurementGroup {
        public static String SHOWN_MARK = "I";
        public Date latestDate = new Date();
        String name;
        String flags = "";
        MeasurementGroup(String name, Measurement m) {
            this.name = name;
            flags += (m.shown) ? SHOWN_MARK : "x";
            // The first measurement's date is taken as is, even when null; addMeasurement later
            // replaces it only with a later, non-null date.
            this.latestDate = m.date;
        }
        public void addMeasurement(Measurement m) {
            this.flags += (m.shown) ? SHOWN_MARK : "x";
            if (m.date != null && (this.latestDate == null || m.date.after(this.latestDate))) this.latestDate = m.date;
        }
    }

    public MeasurementListAdapter(Activity a) {
        this.activity = (ResponseActivity) a;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Works only inside a "LIST_" folder. The last path segment, without its five-character
     * prefix, is offered for editing and RenameListener applies the result; any failure, the
     * assertion included, is only logged.
     */
    private void onEditFolderClicked(View v) {
        try {
            String lastDir = AppUtils.lastToken(currentPath, File.separator);
            AppUtils.assertTrue(lastDir.startsWith("LIST_"), "45365 lastDir=" + lastDir);
            String currentName = lastDir.substring(5);
            AppUtils.showInputDialog(activity, "", "Enter new Name", currentName, "MD_MEASUREMENT_NAME", new RenameListener());
        }
        catch (Exception e) {
            Logger.logError(null, TAG, "45366 ", e);
        }
    }
    private void onBackToRootClicked(View v) {
        try {
            MeasurementListAdapter.this.setCurrentPath("");
            MeasurementListAdapter.this.activity.measurementListAdapter.notifyDataSetChanged();
        }
        catch (Exception e) {
            Logger.logError(null, TAG, "45368 ", e);
        }
    }

    private void onGroupClicked(MeasurementGroup mdg2, View v2) {
            MeasurementListAdapter.this.toggleGroup(mdg2);
    }
    /**
     * Saves only when the state actually changes, but asks the activity to reload the measurement
     * in every case.
     */
    private void onShowHideChanged(Measurement m3, CompoundButton v3, boolean isChecked) {
        try {
            if (m3 != null && m3.shown != isChecked) {
                m3.shown = isChecked;
                m3.save(activity);
            }
            activity.reloadMeasurement(m3);
        }
        catch (Exception e) {
            Logger.logError(activity, TAG, "45309 ", e);
        }
    }
    /**
     * A group row opens the group as the new current path, so "a" plus group "b" gives "a/b". A
     * measurement row opens MeasurementDialog as a fragment over the content view, added to the
     * back stack so Back closes it.
     */
    private void onDetailsClicked(MeasurementGroup mdg, Measurement m4, View v4) {
        try {
            if (mdg != null) {
                MeasurementListAdapter.this.setCurrentPath(MeasurementListAdapter.this.currentPath + (MeasurementListAdapter.this.currentPath.length() > 0 ? File.separator : "") + mdg.name);
                activity.refreshMeasurements();
                MeasurementListAdapter.this.activity.measurementListAdapter.notifyDataSetChanged();
            }
            else {
                FragmentManager dialogFragmentManager = MeasurementListAdapter.this.activity.getSupportFragmentManager();
                MeasurementDialog newFragment = MeasurementDialog.newInstance("", "", m4, MeasurementListAdapter.this.activity);
                FragmentTransaction ft = dialogFragmentManager.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.add(android.R.id.content, newFragment).addToBackStack(null).commit();
            }
        }
        catch (Exception e) {
            Logger.logError(activity, TAG, "50061 ", e);
        }
    }
    private void onExportClicked(MeasurementGroup mdg5, View v5) {
        activity.openExportTree(mdg5.name);
    }
    /**
     * Returns at once while groups is cached. Otherwise each shared measurement under currentPath
     * becomes either a single measurement (no separator left after currentPath) or is counted into
     * the group named by the first segment of what remains.
     */
    private void buildLists() {
        if (groups!=null) return;
        singleMeasurements = new ArrayList<>();
        Hashtable measurementGroups = new Hashtable();
        if (MeasurementListAdapter.this.currentPath.length()==0) {

            for (Measurement m9 : ApplicationHifiApps.sharedLogic.measurements) {
                // Counts separators as the length lost by removing them: zero means the
                // measurement sits at the root, e.g. "m1", while "LIST_a/m1" is counted into group
                // "LIST_a".
                if (m9.path.length() - m9.path.replace(File.separator, "").length() == 0) {
                    singleMeasurements.add(m9);
                }
                else { // the top level in this path is a folder/group
                    String groupName = m9.path.substring(0, m9.path.indexOf(File.separator));
                    if (measurementGroups.get(groupName) == null) {
                        measurementGroups.put(groupName, new MeasurementGroup(groupName, m9));
                    } else {
                        ((MeasurementGroup) measurementGroups.get(groupName)).addMeasurement(m9);
                    }
                }
            }
        }
        else {
            for (Measurement m9 : ApplicationHifiApps.sharedLogic.measurements) {
                // The added separator keeps "ab/m" out of currentPath "a". With currentPath "a",
                // the path "a/b/c/m" leaves "b/c/m" and is counted into group "b".
                if (m9.path.startsWith(MeasurementListAdapter.this.currentPath + File.separator) && m9.path.length() > MeasurementListAdapter.this.currentPath.length()) {
                    String remaining9 = m9.path.substring(MeasurementListAdapter.this.currentPath.length() + 1);
                    if (remaining9.length()-remaining9.replace(File.separator, "").length()==0) {
                        // same path, single Measurement
                        singleMeasurements.add(m9);
                    }
                    else { // the top level in this path is a folder/group
                        String groupName = remaining9.substring(0, remaining9.indexOf(File.separator));
                        if (measurementGroups.get(groupName)==null) {
                            measurementGroups.put(groupName, new MeasurementGroup(groupName, m9));
                        }
                        else {
                            ((MeasurementGroup)measurementGroups.get(groupName)).addMeasurement(m9);
                        }
                    }
                }
            }
        }
        // Hashtable keeps no order, so both lists are sorted afterwards.
        Set keys = measurementGroups.keySet();
        groups = new ArrayList<>();
        for (Iterator i = keys.iterator(); i.hasNext();) {
            String key = (String) i.next();
            groups.add((MeasurementGroup) measurementGroups.get(key));
        }
        // quick and dirty bubble sort of measurementGroups
        for (int j = 0; j < groups.size() - 1; j++) {
            for (int i = 0; i < groups.size() - 1; i++) {
               if (Logger.isGreater(groups.get(i).name, groups.get(i + 1).name)) {
                    MeasurementGroup temp = groups.get(i);
                    groups.set(i, groups.get(i+1));
                    groups.set(i+1, temp);
                }
            }
        }

        for (int j = 0; j < singleMeasurements.size() - 1; j++) {
            for (int i = 0; i < singleMeasurements.size() - 1; i++) {
                // Measurements are compared by their path with every occurrence of the currentPath
                // text removed.
                if (Logger.isGreater(singleMeasurements.get(i).path.replace(currentPath, ""), singleMeasurements.get(i + 1).path.replace(currentPath, ""))) {
                    Measurement temp = singleMeasurements.get(i);
                    singleMeasurements.set(i, singleMeasurements.get(i+1));
                    singleMeasurements.set(i+1, temp);
                }
            }
        }
    }
   /**
    * Judged from the cached flags: if any measurement in the group is shown, all of them are
    * hidden; if none is shown, all are shown.
    */
   private void toggleGroup(MeasurementGroup mdg6) {
        boolean showingGroup = (mdg6.flags.indexOf(MeasurementGroup.SHOWN_MARK) == -1);
        String groupPath = currentPath.length() > 0 ? currentPath + File.separator + mdg6.name : mdg6.name;
        for (Measurement m6 : ApplicationHifiApps.sharedLogic.measurements) {
            if (m6.path.startsWith(groupPath + File.separator) && m6.path.length() > groupPath.length()) {
                // With currentPath "a" and group "b", the path "a/b/m" leaves "b/m" with one
                // separator and is switched, while "a/b/c/m" leaves two and is left alone.
                String remaining = m6.path.substring(currentPath.length() + 1);
                // only measurements lying directly in the group folder (exactly one separator left)
                if (remaining.length() - remaining.replace(File.separator, "").length() == 1) {
                    if (m6.shown != showingGroup) {
                        m6.shown = showingGroup;
                        m6.save(this.activity);
                        activity.reloadMeasurement(m6);
                    }
                }
            }
        }
        // The shared state is marked as needing an update before the activity refreshes, so the
        // refresh reads the changed measurements.
        ApplicationHifiApps.sharedLogic.refreshState = Measurement.MeasurementState.NEDDS_UPDATE;
        activity.refreshMeasurements();
    }

    
    /**
     * Renames the open "LIST_" folder to the entered text with "LIST_" in front. An empty entry,
     * an unchanged name or a name already in the measurements storage ends without changes; the
     * existing name only produces a toast.
     */
    class RenameListener implements AppUtils.DialogResultListener {
        @Override
        public void onConfirm(Hashtable<String, String> m) {
            String currentName = "LIST_" + m.get("TEXT_1");
            if (currentName.length()==5) return; // TEXT_1 was empty
            String oldName = AppUtils.lastToken(MeasurementListAdapter.this.currentPath, File.separator);
            if (currentName.equals(oldName))return;
            if (Logger.exists(MeasurementListAdapter.this.activity, "measurements", currentName)) {
                AppUtils.showToastLong("Error, The new name already exists!", MeasurementListAdapter.this.activity);
                return;
            }
            // Looked up while currentPath still holds the old name.
            RoomModeSeries ms = RoomModeSeries.findOrLoad(MeasurementListAdapter.this.currentPath, MeasurementListAdapter.this.activity);

            Logger.renameEntry(MeasurementListAdapter.this.activity, oldName, currentName);
            ms.rename(currentName);
            // replace swaps every occurrence of the old name in the path, e.g. "LIST_x" becomes
            // "LIST_y".
            MeasurementListAdapter.this.currentPath = MeasurementListAdapter.this.currentPath.replace(oldName, currentName);
            // the list still holds the old paths: read it again
            ApplicationHifiApps.sharedLogic.refreshState = Measurement.MeasurementState.NEDDS_UPDATE;
            MeasurementListAdapter.this.activity.refreshMeasurements();
        }
        @Override
        public void onCancel() {
        }
    }
    /**
     * Builds row 0. The path is shown with a leading separator and each "/LIST_" shortened to "/",
     * so "LIST_a/LIST_b" reads "/a/b". Both buttons appear only when currentPath is longer than
     * one character; the rename button then stays invisible and keeps its space, while the back
     * button is gone.
     */
    public View createTopRowView(View vconvertView, final ViewGroup parent) {
        View vMlTopRow = vconvertView;
        if (vconvertView == null) vMlTopRow = inflater.inflate(R.layout.list_row_measurement_top, null);
        TextView textViewMlTopPath = vMlTopRow.findViewById(R.id.textViewMlTopPath);
        pathView = textViewMlTopPath;
        try {
            // A recycled view without the path view, such as a measurement row, is replaced by a
            // freshly inflated header.
            if (pathView ==null) {
                vMlTopRow = inflater.inflate(R.layout.list_row_measurement_top, null);
                pathView = vMlTopRow.findViewById(R.id.textViewMlTopPath);
            }
            pathView.setText((File.separator + currentPath).replace(File.separator + "LIST_", File.separator));

            Button buttonEditFolder = vMlTopRow.findViewById(R.id.buttonMlEditFolder);
            buttonEditFolder.setVisibility((this.currentPath.length() > 1) ? View.VISIBLE : View.INVISIBLE);
            buttonEditFolder.setOnClickListener(view -> MeasurementListAdapter.this.onEditFolderClicked(view));

            Button buttonBackToRoot = vMlTopRow.findViewById(R.id.buttonMlBackToRoot);
            buttonBackToRoot.setVisibility(this.currentPath.length() > 1 ? View.VISIBLE : View.GONE);
            buttonBackToRoot.setOnClickListener(view -> MeasurementListAdapter.this.onBackToRootClicked(view));
        }
        catch (Exception e) {
            Logger.logError(this.activity, TAG, "54796 textViewMlTopPath="+ pathView, e);
        }
        return vMlTopRow;
    }
    @SuppressLint("SetTextI18n")
    public View createMeasurementRow(int position, View vconvertView, final ViewGroup parent) {
        View sdRow = vconvertView;
        Measurement m3 = null;
        StringBuffer dbg = new StringBuffer();
        try {
            sdRow = inflater.inflate(R.layout.list_row_measurement, null);
            final int adjustedPosition = position-1;
            dbg.append("mList.size()=" + ApplicationHifiApps.sharedLogic.measurements.size());
            MeasurementGroup mdg2 = null;
            buildLists();

            if (adjustedPosition < groups.size()) {
                mdg2 = groups.get(adjustedPosition);
            }
            if (adjustedPosition >= groups.size()) {
                m3 = singleMeasurements.get(adjustedPosition - groups.size());
            }
            TextView textViewMlThumbnail = sdRow.findViewById(R.id.textViewMlThumbnail);
            TextView textViewMlTitle = sdRow.findViewById(R.id.textViewlrrhMlTitle);
            TextView textViewMlDetail = sdRow.findViewById(R.id.textViewMlDetail);
            TextView textViewMlDt = sdRow.findViewById(R.id.textViewMlDt);
            ToggleButton toggleButtonMlShowHide = sdRow.findViewById(R.id.toggleButtonMlShowHide);
            if (m3 != null) {
                toggleButtonMlShowHide.setVisibility(View.VISIBLE);
                toggleButtonMlShowHide.setChecked(m3.shown);
                textViewMlThumbnail.setWidth(15);
                int color = Color.RED;
                // A colour string that cannot be parsed keeps the red default.
                try {color = Color.parseColor(m3.color);}catch (Exception e) {}
                textViewMlThumbnail.setTextColor(color);
                textViewMlThumbnail.setText("/");
            }
            else {
                toggleButtonMlShowHide.setVisibility(View.GONE);
                textViewMlThumbnail.setWidth(40);
                textViewMlThumbnail.setTextColor(mdg2.flags.indexOf(MeasurementGroup.SHOWN_MARK) > -1 ? Color.RED : Color.BLACK);
                // A group's thumbnail shows how many measurements it holds, in red when any of
                // them is shown.
                textViewMlThumbnail.setText("" + mdg2.flags.length());
                MeasurementGroup mdg3 = mdg2;
                sdRow.setOnClickListener(v2->MeasurementListAdapter.this.onGroupClicked(mdg3, v2));
            }
            Measurement m4 = m3;
            // On a group row m4 is null and the toggle is hidden.
            toggleButtonMlShowHide.setOnCheckedChangeListener((v3,isChecked)-> MeasurementListAdapter.this.onShowHideChanged(m4, v3, isChecked));

            Button buttonMlDetails = sdRow.findViewById(R.id.buttonMlDetailsEdt);
            MeasurementGroup mdg4 = mdg2;
            Measurement m5 = m3;
            buttonMlDetails.setOnClickListener(v4->MeasurementListAdapter.this.onDetailsClicked(mdg4, m5, v4));
            Button buttonMlDelete = sdRow.findViewById(R.id.buttonMlDelete);
            buttonMlDelete.setOnClickListener(new ConfirmDeleteClickListener(this, m3, mdg2));
            View buttonMlExport = sdRow.findViewById(R.id.buttonMlExport);
            buttonMlExport.setVisibility(mdg2==null?View.GONE:View.VISIBLE);
            MeasurementGroup mdg5 = mdg2;
            sdRow.findViewById(R.id.buttonMlExport).setOnClickListener(v5->MeasurementListAdapter.this.onExportClicked(mdg5, v5));

            DateFormat df =  android.text.format.DateFormat.getDateFormat(this.activity.getApplicationContext());
            if (m3 != null) {
                int lp = m3.path.lastIndexOf(File.separator);
                textViewMlTitle.setText(lp>=0?m3.path.substring(lp+1):m3.path);
                textViewMlDetail.setText(m3.detail);
                textViewMlDt.setText(m3.date==null? "no date" : df.format( m3.date ));
                buttonMlDetails.setText(R.string.edit);
            }
            else {
                textViewMlTitle.setText(mdg2.name.startsWith("LIST_")?mdg2.name.substring(5):mdg2.name);
                buttonMlDetails.setText(R.string.details);
                textViewMlDt.setText(mdg2.latestDate==null? "no date" : df.format( mdg2.latestDate ));
                if (mdg2.flags.length() == 0) {
                    textViewMlDetail.setText("No measurements");
                }
                else if (mdg2.flags.indexOf(MeasurementGroup.SHOWN_MARK) == -1) {
                    textViewMlDetail.setText(mdg2.flags.length() + " measurements - none displayed.");
                }
                else {
                    // Hidden entries are marked "x", so removing them leaves one character per
                    // shown measurement: flags "IxI" reads "3 measurements - 2 displayed."
                    textViewMlDetail.setText(mdg2.flags.length() + " measurements - " + mdg2.flags.replace("x", "").length() + " displayed.");
                }
            }


        }
        catch(Exception e) {
            Logger.logError(this.activity, TAG, "30513 dbg="+dbg+" mList="+ApplicationHifiApps.sharedLogic.measurements, e);
        }
        return sdRow;
    }
    /**
     * Drops both caches, so the next buildLists recomputes them from the shared list.
     */
    public synchronized void invalidateLists() {
        this.singleMeasurements = null;
        this.groups = null;
    }
    @Override
    public int getCount() {
        // The lists are rebuilt on every call, so the count follows the current shared list; the
        // extra 1 is the header row.
        invalidateLists();
        buildLists();
        if (singleMeasurements == null) return 1;
        return singleMeasurements.size() + groups.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View vconvertView, final ViewGroup parent) {
        // Position 0 is always the header; every other position is a group or measurement row.
        if (position == 0) return createTopRowView(vconvertView, parent);
        else return createMeasurementRow(position, vconvertView, parent);
    }

    /**
     * Null and an unchanged path are ignored, so the caches survive a call that changes nothing.
     */
    public synchronized void setCurrentPath(String p) {
        if (p==null || p.equals(currentPath)) return;
        invalidateLists();
        currentPath = p;
    }
}
