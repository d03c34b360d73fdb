/*
 * Lets the user move and rotate a room position on a plot, then keep or discard the change for a
 * measurement. newInstance records the starting X and Y from the room's effective position.
 * onCreateView draws the room, sets its override position to the current microphone and adds a
 * blue bubble for the effective position. Six direction and rotate buttons share one listener that
 * shifts the position by 10, or by 100 when the step toggle is on, and then redraws. OK saves the
 * measurement and Cancel writes the recorded X and Y back; both then dismiss.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.androidplot.xy.BubbleRenderer;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.XYPlot;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.sp_setup.R;

public class MeasurementRoomDialog extends DialogFragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    // measurement object to display
    Measurement measurement;

    Activity activity;

    /**
     * Position X and Y captured in newInstance, which Cancel writes back.
     */
    int savedX, savedY;

    ToggleButton stepToggle;

    private OnMeasurementRoomDialogListener listener;

    public MeasurementRoomDialog() {
        // Required empty public constructor
    }

    /**
     * The measurement is not put in the argument bundle. It and the saved coordinates are held
     * only in the fields set here.
     */
    public static MeasurementRoomDialog newInstance(String param1, String param2, Measurement measurement, Activity activity) {
        MeasurementRoomDialog fragment = new MeasurementRoomDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        fragment.measurement = measurement;
        fragment.savedX = measurement.room.effectivePosition(activity).posX;
        fragment.savedY = measurement.room.effectivePosition(activity).posY;
        fragment.activity = activity;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement this interface, which declares no methods; any other context
        // throws a RuntimeException.
        if (context instanceof OnMeasurementRoomDialogListener) {
            listener = (OnMeasurementRoomDialogListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnMeasurementRoomDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_measurement_room_dialog, container, false);


        // construct plot

        ImageButton left = v.findViewById(R.id.imageButtonDRoomLeft);
        ImageButton right = v.findViewById(R.id.imageButtonDRoomRight);
        ImageButton up = v.findViewById(R.id.imageButtonDRoomUp);
        ImageButton down = v.findViewById(R.id.imageButtonRoomDetailDown);
        ImageButton rotateL = v.findViewById(R.id.imageButtonDRoomRotateL);
        ImageButton rotateR = v.findViewById(R.id.imageButtonDRoomRotateR);
        stepToggle = v.findViewById(R.id.toggleButtonRoomDetailStep);
        XYPlot plot = v.findViewById(R.id.XYPlotDRoom);
        // Draws the room at its maxX by maxY extent before the position bubble is added.
        Room.refreshPlot(activity, plot, measurement.room.maxX, measurement.room.maxY);
        // Sets the override position to the current microphone before the bubble series is built
        // from the effective position.
        measurement.room.overridePosition = measurement.room.currentMicrophone(getActivity());
        BubbleSeries bs = Room.addBubbleSeries(
                plot,
                measurement.room.effectivePosition(activity),
                Color.BLUE,
                BubbleRenderer.BubbleScaleMode.LINNEAR_Z_0_100,
                "SERIESTAG_POS_DEVICE_UNDER_CONSTRUCTION");
        // One listener serves all six buttons; the series and index 0 are passed on to every
        // moveBy call.
        RoomMoveClickListener rmcl = new RoomMoveClickListener(measurement.room, plot, bs, 0);
        left.setOnClickListener(rmcl);
        right.setOnClickListener(rmcl);
        up.setOnClickListener(rmcl);
        down.setOnClickListener(rmcl);
        rotateL.setOnClickListener(rmcl);
        rotateR.setOnClickListener(rmcl);



        RoomDialogButtonListener dblistener = new RoomDialogButtonListener(measurement);

        Button buttonOK = v.findViewById(R.id.buttonDRoomOK);
        Button buttonCancel = v.findViewById(R.id.buttonDRoomCancel);

        buttonOK.setOnClickListener(dblistener);
        buttonCancel.setOnClickListener(dblistener);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnMeasurementRoomDialogListener {
    }

    class RoomMoveClickListener implements View.OnClickListener {

        Room model;
        XYPlot plot;
        BubbleSeries series;
        int index;

        RoomMoveClickListener(Room model, XYPlot plot, BubbleSeries series, int index) {
            super();
            this.model = model;
            this.plot = plot;
            this.series = series;
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            int stp10 = 10;
            int stp100 = 100;
            int step = stp10;
            // The toggle on gives a step of 100, off gives 10.
            if (stepToggle.isChecked()) step = stp100;
            // moveBy takes the X offset first, the Y offset second and the rotate amount fourth,
            // with the third always zero here. Left and down use negative steps. Rotation uses a
            // tenth of the step: 1 with the small step, 10 with the large one.
            if (id == R.id.imageButtonDRoomLeft) model.effectivePosition(activity).moveBy(-step, 0, 0, 0, series, index);
            else if (id == R.id.imageButtonDRoomRight) model.effectivePosition(activity).moveBy(step, 0, 0, 0, series, index);
            else if (id == R.id.imageButtonDRoomUp) model.effectivePosition(activity).moveBy(0, step, 0, 0, series, index);
            else if (id == R.id.imageButtonRoomDetailDown) model.effectivePosition(activity).moveBy(0, -step, 0, 0, series, index);
            else if (id == R.id.imageButtonDRoomRotateL) model.effectivePosition(activity).moveBy(0, 0, 0, -step / 10, series, index);
            else if (id == R.id.imageButtonDRoomRotateR) model.effectivePosition(activity).moveBy(0, 0, 0, step / 10, series, index);
            // Redraws after every click, including ids that match none of the buttons.
            model.redraw(plot);
        }
    }

    class RoomDialogButtonListener implements View.OnClickListener {

        Measurement measurement;

        RoomDialogButtonListener(Measurement measurement) {
            super();
            this.measurement = measurement;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // OK saves the measurement with the activity given to newInstance.
            if (id == R.id.buttonDRoomOK) measurement.save(activity);
            else if (id == R.id.buttonDRoomCancel) {
                // Cancel restores only the X and Y recorded in newInstance, and nothing is saved.
                measurement.room.effectivePosition(activity).posX = savedX;
                measurement.room.effectivePosition(activity).posY = savedY;
            }
            // Either button closes the dialog without calling the listener.
            dismiss();
        }
    }
}
