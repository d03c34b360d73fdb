/*
 * Shows a yes/no confirmation before a list row is deleted, naming the single measurement when m
 * is set and otherwise the group. Only the YES button hands this listener on to
 * ConfirmDeleteDialogListener, which does the deletion; NO closes the dialog without doing
 * anything.
 */
package com.calvirio.hifiapps.guihelper;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.util.AppUtils;

class ConfirmDeleteClickListener implements View.OnClickListener {
    final Measurement m;
    final MeasurementListAdapter.MeasurementGroup mdg;
    final MeasurementListAdapter adapter;
    ConfirmDeleteClickListener(MeasurementListAdapter measurementListAdapter, Measurement m, MeasurementListAdapter.MeasurementGroup mdg) {
        this.adapter = measurementListAdapter;
        this.m = m;
        this.mdg = mdg;
    }
    @Override
    public void onClick(View v) {
        // The five-character "LIST_" prefix is cut off before display, so "LIST_kitchen" is shown
        // as "kitchen".
        String title = "" + (m==null
                ?(mdg.name.startsWith("LIST_") ? mdg.name.substring(5):mdg.name)
                : (m.path.startsWith("LIST_") ? m.path.substring(5):m.path)) + AppUtils.pickStringByLanguage(" really delete it forever?", " wirklich endg\u00fcltig l\u00f6schen?");
        AlertDialog.Builder adb = new AlertDialog.Builder(adapter.activity);
        adb.setTitle("");
        adb.setMessage(title);
        adb.setCancelable(false)
                .setPositiveButton("YES", new ConfirmDeleteDialogListener(this))
                .setNegativeButton("NO", (d,w)->{})
        ;
        adb.show();
    }
}
