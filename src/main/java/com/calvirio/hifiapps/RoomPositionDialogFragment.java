/*
 * Lets the user place the microphone and speakers of a measurement's room on a floor plot and a
 * height plot. newInstance keeps the main and mirrored measurements and collects the group's
 * remaining measurements. onCreateView builds everything from the main measurement's room: mic,
 * L/R speaker and subwoofer bubble series, plus a temporary series that a background thread
 * animates for about five seconds and then removes. The arrow, rotate and touch input go to
 * RoomDetailFragment's ButtonHandler and TouchHandler, which share the room, plots, spinner, Done
 * button and warning text. The other measurements' microphones get number labels. Done calls the
 * activity's OnDoneListener and closes the dialog.
 */
package com.calvirio.hifiapps;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.BubbleFormatter;
import com.androidplot.xy.BubbleRenderer;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.PlotExtras;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.XYPlot;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.PositionMode;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.sp_setup.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Vector;

public class RoomPositionDialogFragment extends DialogFragment {

    private static final String TAG = RoomPositionDialogFragment.class.getSimpleName();
    private static boolean shownOnce = false;

    /**
     * Set only by newInstance; without it they are null and onCreateView skips all plotting.
     */
    Measurement mainMeasurement, mirroredMeasurement;
    RoomDetailFragment.MirrorPair mirrorPair;
    /**
     * Group measurements other than the main and mirrored ones; used as number labels and passed
     * to both input handlers.
     */
    Vector<Measurement> otherMeasurements;
    XYPlot xyPlot, heightPlot;
    TextView warnText;
    private BubbleSeries micSeries;
    private BubbleSeries speakerSeries;
    private BubbleSeries subwooferSeries;
    private Button doneButton;
    /**
     * Selects the shape of the animation series. When true it holds three bubbles in the order L,
     * R, mic; when false it holds only the mic.
     */
    boolean multiSpeaker;

    public interface OnDoneListener {
        void onDone();
    }

    /**
     * The object returned by getActivity() must implement OnDoneListener, otherwise the cast throws
     * ClassCastException.
     */
    private void onDoneClick(View v) {

        ((OnDoneListener) getActivity()).onDone();
        dismiss();
    }

    private void onHelpClick(View v) {
        showHelp();
    }

    /**
     * Blocks for about five seconds (50 steps of 100 ms), so it is started on its own thread. The
     * bubble it moves is index 1 (the right speaker) in multi-speaker mode, otherwise index 0 (the
     * mic).
     */
    private void animateBubble(BubbleSeries series) {

        BubbleSeries.XYZT p = series.getVals().get(multiSpeaker ? 1 : 0);

        // The start position is captured once so the offsets below are applied to it rather than
        // piling up.
        double x = p.x.doubleValue();
        double y = p.y.doubleValue();

        for (int i = 0; i < 50; i++) {
            AppUtils.sleep(100L);

            // The offset cycles 0.00 to 0.09 and back to 0 five times; for example i = 13 gives
            // 0.03. Both coordinates shrink together, so the bubble slides diagonally down-left.
            p.x = x - 0.01 * (i % 10);
            p.y = y - 0.01 * (i % 10);
            xyPlot.redraw();
        }

        // Removes the series tagged "ANIMATION", the same tag passed when it was built in
        // onCreateView, so only the permanent bubbles remain.
        PlotExtras.removeSeries(xyPlot, "ANIMATION");
        xyPlot.redraw();
    }

    public static RoomPositionDialogFragment newInstance(Measurement mainMeasurement, Measurement mirroredMeasurement, Vector<Measurement> groupMeasurements, RoomDetailFragment.MirrorPair mirrorPair, boolean multiSpeaker) {
        RoomPositionDialogFragment f = new RoomPositionDialogFragment();
        f.mainMeasurement = mainMeasurement;
        f.mirroredMeasurement = mirroredMeasurement;
        f.otherMeasurements = new Vector<>();
        f.mirrorPair = mirrorPair;
        f.multiSpeaker = multiSpeaker;
        for (Measurement m : groupMeasurements) {
            // Compared by identity, so only those exact two objects are left out even if others
            // are equal.
            if (m != mainMeasurement && m != mirroredMeasurement) {
                f.otherMeasurements.add(m);
            }
        }
        return f;
    }

    private void showHelp() {
        // The first argument is the English text and the second the German one;
        // pickStringByLanguage chooses between them.
        String title = AppUtils.pickStringByLanguage("Floor and Vertical Projection", "Grundriss (horizontal), Aufriss (vertikal)");
        String s = AppUtils.pickStringByLanguage("Move the microphone and speakers: At the top according to their position in the room, at the bottom according to their height.",
                "Verschieben Sie das Mikrofon und die Lautsprecher: Oben gemäß ihrer Position im Raum, unten gemäß ihrer Höhe.");

        AppUtils.showAlert(getActivity(), title, s);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!shownOnce) {
            shownOnce = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dialog style without frame
        setStyle(2, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guided_measurement_roompos_dialog_2, container, /* attachToRoot */false);

        warnText = view.findViewById(R.id.textViewFragmentGMRoomDlg2_warn);
        xyPlot = view.findViewById(R.id.textViewXYPlotFragmentGMRoomDlg2_xy);
        heightPlot = view.findViewById(R.id.XYPlotFragmentGMRoomDlg2_h);

        ImageButton xyButtonL = view.findViewById(R.id.imageButtonFragmentGMRoomDlg2_Left_xy);
        ImageButton xyButtonR = view.findViewById(R.id.imageButtonFragmentGMRoomDlg2_Right_xy);
        ImageButton xyButtonU = view.findViewById(R.id.imageButtonFragmentGMRoomDlg2_Up_xy);
        ImageButton xyButtonD = view.findViewById(R.id.imageButtonFragmentGMRoomDlg2_Down_xy);
        ImageButton xyButtonRotateR = view.findViewById(R.id.imageButtonFragmentGMRoomDlg2_RotateR);
        ImageButton xyButtonRotateL = view.findViewById(R.id.imageButtonFragmentGMRoomDlg2_RotateL);

        SetupPreferenceActivity.BuildConfiguration bc = SetupPreferenceActivity.getBuildConfig(getActivity());
        // The rotate buttons are hidden for these two products; their listeners are still attached
        // further down.
        if (EnumSet.of(SetupPreferenceActivity.BuildConfiguration.Product.sp_setup, SetupPreferenceActivity.BuildConfiguration.Product.all_test).contains(bc.product)) {
            xyButtonRotateR.setVisibility(View.GONE);
            xyButtonRotateL.setVisibility(View.GONE);
        }

        Spinner select_item = view.findViewById(R.id.spinnerFragmentGMRoomDlg2_SelectItemToMove_xy);

        doneButton = view.findViewById(R.id.buttonFragmentGMRoomDlg2DONE);
        Button help = view.findViewById(R.id.buttonFragmentGMRoomDlg2Questionmark);

        // Without a main measurement only the number labels of other measurements are drawn.
        if (mainMeasurement != null) {

            // Reads the first speaker, so the room needs at least one. In the force-move modes
            // Done starts disabled, and doneButton is handed to both input handlers below.
            if (mainMeasurement.room.speakers.get(0).positionMode == PositionMode.PM_FORCE_MOVE || mainMeasurement.room.speakers.get(0).positionMode == PositionMode.PM_ASK_SYMMETRY_FORCE_MOVE) {
                doneButton.setEnabled(false);
                warnText.setText(getString(R.string.move_1_or_more_speakers));
            }
            final Room r2 = mainMeasurement.room;

            doneButton.setOnClickListener((View v) -> onDoneClick(v));
            help.setOnClickListener((View v) -> onHelpClick(v));

            Room.refreshPlot(getActivity(), xyPlot, r2.maxX, r2.maxY);

            r2.overridePosition = r2.currentMicrophone(getActivity());
            Room.Position p = r2.currentMicrophone(getActivity());

            micSeries = Room.createEmptySeries(xyPlot, "Mic", Color.RED, BubbleRenderer.BubbleScaleMode.LINNEAR_Z_0_100, "SERIESTAG_POS_MIC");
            Room.addBubble(getActivity(), xyPlot, p, micSeries, "Mic");

            Room.Position pl = r2.findSpeaker('L', false);
            Room.Position pr = r2.findSpeaker('R', false);

            speakerSeries = Room.createEmptySeries(xyPlot, "Speaker", Color.WHITE, BubbleRenderer.BubbleScaleMode.LINNEAR_Z_0_100, "SERIESTAG_POS_SPEAKER");
            Room.addBubble(getActivity(), xyPlot, pl, speakerSeries, "L");
            Room.addBubble(getActivity(), xyPlot, pr, speakerSeries, "R");
            // The last argument is the bubble's index in speakerSeries and matches the add order
            // above: L is 0, R is 1.
            pl.moveBy(0, 0, 0, 0, speakerSeries, 0);
            pr.moveBy(0, 0, 0, 0, speakerSeries, 1);

            subwooferSeries = Room.createEmptySeries(xyPlot, "Subwoofer", Color.GRAY, BubbleRenderer.BubbleScaleMode.LINNEAR_Z_0_100, "SERIESTAG_POS_SUBWOOFER");

            RoomDetailFragment.refreshBubbles(getActivity(), subwooferSeries, r2, xyPlot);
            // All five lists are parallel: three entries (L, R, mic) in multi-speaker mode, one
            // (mic) otherwise. animateBubble relies on this index order.
            BubbleSeries series1 = new BubbleSeries(
                    multiSpeaker
                            ? new ArrayList<Number>(Arrays.asList(pl.xInMeters(), pr.xInMeters(), p.xInMeters()))
                            : new ArrayList<Number>(Collections.singletonList(p.xInMeters())),
                    multiSpeaker
                            ? new ArrayList<Number>(Arrays.asList(pl.yForBubble(), pr.yForBubble(), p.yForBubble()))
                            : new ArrayList<Number>(Collections.singletonList(p.yForBubble())),
                    multiSpeaker
                            ? new ArrayList<Number>(Arrays.asList(0.501, 0.501, 0.501))
                            : new ArrayList<Number>(Collections.singletonList(0.501)),
                    multiSpeaker
                            ? new ArrayList<Number>(Arrays.asList(0.5, 0.5, 0.5))
                            : new ArrayList<Number>(Collections.singletonList(0.5)),
                    multiSpeaker
                            ? new ArrayList<Number>(Arrays.asList(0, 0, 0))
                            : new ArrayList<Number>(Collections.singletonList(0)), "", "ANIMATION");

            BubbleFormatter bubbleFormatter = new BubbleFormatter(getActivity(), R.xml.bubble_formatter1);
            bubbleFormatter.getStrokePaint().setStrokeWidth(12.0f);
            bubbleFormatter.getStrokePaint().setColor(Color.RED);
            bubbleFormatter.setPointLabelFormatter(new PointLabelFormatter(Color.RED));
            bubbleFormatter.getPointLabelFormatter().getTextPaint().setTextAlign(Paint.Align.CENTER);
            bubbleFormatter.getPointLabelFormatter().getTextPaint().setFakeBoldText(true);
            bubbleFormatter.getPointLabelFormatter().getTextPaint().setTextSize(14.0f);
            bubbleFormatter.getPointLabelFormatter().getTextPaint().setTextAlign(Paint.Align.RIGHT);
            xyPlot.addSeries(series1, bubbleFormatter);

            TextView tv1 = view.findViewById(R.id.textViewFragmentGMRoomDlg2_pleaseMove);
            tv1.setText(multiSpeaker
                    ? R.string.please_move_the
                    : R.string.please_move_mic);

            BubbleSeries ser2 = series1;
            // Started on a separate thread because animateBubble sleeps between redraws and would
            // otherwise hold up view creation.
            new Thread(() -> animateBubble(ser2)).start();

            if (r2.payload != null) {

                // The payload must be a Room.Position, or the cast throws ClassCastException.
                Room.Position pc = (Room.Position) r2.payload;

                Room.addCrossMarker(xyPlot, pc);
            }

            RoomDetailFragment.ButtonHandler p1 = new RoomDetailFragment.ButtonHandler(getActivity(), r2, xyPlot, select_item, doneButton, R.id.imageButtonFragmentGMRoomDlg2_Left_xy, R.id.imageButtonFragmentGMRoomDlg2_Right_xy, R.id.imageButtonFragmentGMRoomDlg2_Up_xy, R.id.imageButtonFragmentGMRoomDlg2_Down_xy, R.id.imageButtonFragmentGMRoomDlg2_RotateR, R.id.imageButtonFragmentGMRoomDlg2_RotateL, warnText, otherMeasurements, mirrorPair);

            // Bounds are widened using the mirrored measurement before the axes are fixed. The new
            // limits replace those set by refreshPlot above.
            r2.adjustBounds(mirroredMeasurement);
            // maxX and maxY are divided by 1000 to match the metre-based bubble coordinates
            // (xInMeters). For example, 5000 gives an axis from 0 to 5.
            xyPlot.setDomainBoundaries(0, r2.maxX / 1000, BoundaryMode.FIXED);
            xyPlot.setRangeBoundaries(0, r2.maxY / 1000, BoundaryMode.FIXED);

            xyButtonL.setOnClickListener(p1);
            xyButtonR.setOnClickListener(p1);
            xyButtonU.setOnClickListener(p1);
            xyButtonD.setOnClickListener(p1);
            xyButtonRotateR.setOnClickListener(p1);
            xyButtonRotateL.setOnClickListener(p1);

            RoomDetailFragment.setupSpeakerChoices(getActivity(), r2, select_item, micSeries, speakerSeries, subwooferSeries);

            r2.drawTriangle(getActivity(), xyPlot, null);
            TextView tv = view.findViewById(R.id.textViewFragmentGMRoomDlg2_warn);
            // Touch drags use the same spinner selection, Done button and warning text as the
            // arrow buttons, so both ways of moving an item update the same state.
            RoomDetailFragment.TouchHandler p3 = new RoomDetailFragment.TouchHandler(getActivity(), select_item, doneButton, tv, xyPlot, r2, otherMeasurements, mirrorPair, tv1);
            xyPlot.setOnTouchListener(p3);

            // The height plot is drawn without a legend or bottom margin, and the room's drawPlot
            // fills it.
            heightPlot.getLegend().setHeight(0);
            heightPlot.getGraph().setMarginBottom(0);
            heightPlot.removeXMarkers();
            r2.drawPlot(getActivity(), heightPlot);
        }

        if (otherMeasurements != null && otherMeasurements.size() > 0) {
            for (Measurement m1 : otherMeasurements) {
                // Show the microphone number
                String number = "";
                // Keeps only the digits of the label, so "Pos 12b" becomes "12"; a label without
                // digits gives an empty text.
                for (char ac: m1.getLabel().toCharArray()) {
                    number = number + (ac >= '0' && ac <= '9' ? ac : "");
                }
                Room.addTextLabel(xyPlot, m1.room.currentMicrophone(getActivity()), number);
            }
        }

        // A single final redraw shows the labels and all series added above.
        xyPlot.redraw();

        return view;
    }

}
