/*
 * Shows a three-button dialog that records a verdict for one room mode. newInstance stores the
 * mode and the RoomModesFragment to notify directly in fields rather than in arguments. A click
 * turns the button id into one of RoomModeSeries' text constants. It then refreshes the listener's
 * list and stores the verdict in the mode's evaluations map, keyed by the room description of the
 * mode's last measurement, and finally dismisses the dialog.
 */
package com.calvirio.hifiapps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.sp_setup.R;

import java.util.Vector;

public class EvaluationDialogFragment extends DialogFragment {

    private RoomModesFragment listener;
    public RoomModeSeries.RoomMode session;

    public static EvaluationDialogFragment newInstance(RoomModeSeries.RoomMode session, RoomModesFragment listener) {
        EvaluationDialogFragment f = new EvaluationDialogFragment();
        // If the system recreates the fragment without newInstance, session and listener stay
        // null, and the click handler below only dismisses.
        f.session = session;
        f.listener = listener;
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View view = inflater.inflate(R.layout.fragment_guided_measurement_lt_rm_evaluation_dialog, container, /* attachToRoot */false);

         Button [] tb = new Button [] {
                 (Button) view.findViewById(R.id.buttonGMLTRMEvalDlgNOK),
                 (Button) view.findViewById(R.id.buttonGMLTRMEvalDlgOK),
                 (Button) view.findViewById(R.id.buttonGMLTRMEvalDlgUNDEF)
        };

        // Each button shares the same handler, so the array order does not matter; the clicked
        // view's id decides the verdict.
        for (int i = 0; i < tb.length; i++) {
            tb[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (listener == null || session == null) {
                        dismiss();
                        return;
                    }

                    // Any id not matched by the switch, including the UNDEF button, keeps the
                    // undefined verdict.
                    String evaluation = RoomModeSeries.UNDEF_TEXT;

                    switch (v.getId()) {
                        case R.id.buttonGMLTRMEvalDlgNOK:
                            evaluation = RoomModeSeries.NOK_TEXT;
                            break;
                        case R.id.buttonGMLTRMEvalDlgOK:
                            evaluation = RoomModeSeries.OK_TEXT;
                            break;
                        case R.id.buttonGMLTRMEvalDlgUNDEF:
                        default:
                            evaluation = RoomModeSeries.UNDEF_TEXT;
                    }

                    // The list refresh runs before the verdict is stored below.
                    listener.refreshList();

                    Vector<Measurement> mv = session.measurements;

                    // The key is the last measurement's room described in speaker-coordinate mode,
                    // so measurements must be non-empty or get(-1) throws.
                    String roomPos = mv.get(mv.size() - 1).room.describe(getActivity(), Room.MODE_SPEAKER_COORDS);

                    // A later verdict for the same position string replaces the earlier one in the
                    // map.
                    session.evaluations.put(roomPos, evaluation);

                    dismiss();

                }
            });
        }

        return view;

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }
}
