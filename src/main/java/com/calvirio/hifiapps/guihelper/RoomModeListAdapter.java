/*
 * Feeds the list of room modes of the activity's current RoomModeSeries. Each row fills
 * placeholders in its layout's own title and detail text with the mode's wavelength, frequency and
 * mean deviation. It also shows an icon for the evaluation stored under the current speaker
 * coordinates. The evaluate button opens EvaluationDialogFragment for the mode. The play button
 * switches between starting the mode on the activity's room mode fragment and finishing the sweep,
 * tracking the state in the button's tag and in playingStates.
 */
package com.calvirio.hifiapps.guihelper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calvirio.hifiapps.EvaluationDialogFragment;
import com.calvirio.hifiapps.GuidedMeasurementActivity;
import com.calvirio.hifiapps.SetupPreferenceActivity;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.analysis.RoomModeSeries;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;

import java.util.Locale;

public class RoomModeListAdapter extends BaseAdapter {
    private static LayoutInflater inflater = null;
    public int[] playingStates;
    private static final String TAG = RoomModeListAdapter.class.getSimpleName();
    private GuidedMeasurementActivity activity;
    private int selectedIndex = -1;

    public RoomModeListAdapter(Activity a) {
        this.activity = (GuidedMeasurementActivity) a;
        inflater = (LayoutInflater)activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        try {
            // If the activity, the series or its list is missing, the log names which one was
            // null, and the list counts as empty.
            return activity.roomModeSeries.roomModes.size();
        }
        catch (Exception e) {
            Logger.logError(activity, TAG, "36423 " + (activity == null ? "gma==null" : (activity.roomModeSeries == null ? "gma.ms2==null" : (activity.roomModeSeries.roomModes == null ? "gma.ms2.vRoomModes==null" : activity.roomModeSeries.roomModes))), e);
            return 0;
        }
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
    public View getView(final int position, View vconvertView, final ViewGroup parent) {
        View vView = vconvertView;
        try {
            // A new row is inflated every time, so the placeholder texts read below are always the
            // layout's own and never a previous row's filled-in values.
            vView = inflater.inflate(R.layout.list_row_roommode, null);
            final RoomModeSeries.RoomMode roomMode = activity.roomModeSeries.roomModes.get(position);
            final ImageButton buttonEvaluate = vView.findViewById(R.id.buttonRMListRowEvaluate);
            // The room comes from the mode's last measurement; an empty measurement list throws
            // here and is only logged.
            Room room = roomMode.measurements.get(roomMode.measurements.size()-1).room;
            final TextView textVieRMListRowDetail = vView.findViewById(R.id.textVieRMListRowDetail);
            TextView textViewRMListRowTitle = vView.findViewById(R.id.textViewRMListRowTitle);
            String title = textViewRMListRowTitle.getText().toString();
            String detail = textVieRMListRowDetail.getText().toString();
            // If speedOfSound is in m/s, 100 times it over the frequency is the wavelength in cm,
            // truncated: 343 at 50 Hz gives 686.
            int lambda = (int) (100 * SetupPreferenceActivity.speedOfSound / roomMode.frequency);
            // The title shows a tenth of the wavelength by integer division, so 686 gives "68 cm
            // ".
            title = title.replace("MOVE_HEAD_LENGTH", (lambda / 10) + " cm ");
            String avg = String.format(Locale.ENGLISH, "%.0f", roomMode.meanDeviation());
            detail = detail.replace("FREQ_HZ", roomMode.frequencyText() + " Hz ")
                    .replace("LAMBDA", lambda + " cm")
                    .replace("AMPL_AVG_DB", "" + avg + "dB");

            textVieRMListRowDetail.setText(detail);
            textViewRMListRowTitle.setText(title);
            String koords = room.describe(activity, Room.MODE_SPEAKER_COORDS);
            // If there is no evaluation under the current coordinates, or one with another text,
            // the layout's default icon stays.
            if (RoomModeSeries.OK_TEXT.equals(roomMode.evaluations.get(koords))) {
                buttonEvaluate.setImageResource(R.drawable.ic_sentiment_very_satisfied_black_24dp);
            } else if (RoomModeSeries.NOK_TEXT.equals(roomMode.evaluations.get(koords))) {
                buttonEvaluate.setImageResource(R.drawable.ic_sentiment_dissatisfied_black_24dp);
            } else if (RoomModeSeries.UNDEF_TEXT.equals(roomMode.evaluations.get(koords))) {
                buttonEvaluate.setImageResource(R.drawable.ic_sentiment_neutral_black_24dp);
            }

            buttonEvaluate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager dialogFragmentManager = activity.getSupportFragmentManager();
                    EvaluationDialogFragment newFragment = EvaluationDialogFragment.newInstance(roomMode, activity.roomModeFragment);
                    FragmentTransaction ft = dialogFragmentManager.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.add(android.R.id.content, newFragment).addToBackStack(null).commit();
                    selectedIndex = position;
                }
            });
            // A new zero-filled array sized to the current mode count is created for every row
            // built, and the click handlers write into whichever array the field holds when they
            // run.
            playingStates = new int[activity.roomModeSeries.roomModes.size()];
            final ImageButton buttonPlay = vView.findViewById(R.id.buttonRMListRowPlay);
            buttonPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag marks a playing button. With a null tag a click starts playback and
                    // switches to the pause icon; with any tag a click stops it and restores the
                    // arrow.
                    if (buttonPlay.getTag()==null) {
                        buttonPlay.setImageResource(R.drawable.ic_pause_black_24dp);
                        buttonPlay.setTag("PLAYING");
                        activity.roomModeFragment.startRoomMode();
                        playingStates[position]=1;
                    }
                    else {
                        buttonPlay.setImageResource(R.drawable.arrow_right);
                        buttonPlay.setTag(null);
                        playingStates[position]=0;
                        activity.roomModeFragment.finishSweep(true);
                    }
                }
            });
        }
        catch(Exception e) {
            Logger.logError(activity, TAG, "49095 ", e);
        }
        return vView;
    }

}
