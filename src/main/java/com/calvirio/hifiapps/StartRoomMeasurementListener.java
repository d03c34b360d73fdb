/*
 * Click handler that stores a position index, an iterate flag, a position type and a name at
 * construction and, on each click, passes them together with the clicked view to the activity's
 * startRoomMeasurementFromDialog.
 */
package com.calvirio.hifiapps;

import android.view.View;

import com.calvirio.hifiapps.analysis.Room;

public final class StartRoomMeasurementListener implements View.OnClickListener {
    public final GuidedMeasurementActivity activity;
    public final int i;
    public final boolean doIterate;
    public final Room.PositionType posType;
    public final String name;

    public StartRoomMeasurementListener(GuidedMeasurementActivity activity, int i, boolean doIterate, Room.PositionType posType, String name) {
        this.activity = activity;
        this.i = i;
        this.doIterate = doIterate;
        this.posType = posType;
        this.name = name;
    }

    @Override
    public final void onClick(View view) {
        this.activity.startRoomMeasurementFromDialog(this.i, this.doIterate, this.posType, this.name, view);
    }
}
