package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.PlotExtras;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.sp_setup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RoomSetupTest {

    private static XYSeries series(XYPlot plot, String tag) {
        return PlotExtras.getSeriesList(plot, tag).get(0);
    }

    @Test
    public void listOpensTheRoomsPlanWhoseControlsMoveDevicesAndSaveThem() {
        Activity host = Robolectric.buildActivity(Activity.class).create().get();
        for (String name : new String[]{"Kitchen", "Studio"}) {
            Room room = new Room(Room.DIRECTORY_NAME, Room.NEW_ROOM_PREFIX + "_" + name);
            room.name = name;
            room.currentMicrophone(host).setPosition(2000, 1500, 1200);
            room.saveToFile(host);
        }
        Room.clearCache();

        // the list: stored rooms first, each row opens its room's detail
        RoomListActivity list = Robolectric.buildActivity(RoomListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.room_list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Room.getAllRooms(list, false, true, null).size(), rows.getAdapter().getItemCount());
        View row = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Studio", ((TextView) row.findViewById(R.id.textRLC1)).getText().toString());
        row.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(RoomDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("item_id"));

        // the detail draws the plan: microphone and the two speakers
        RoomDetailActivity detail = Robolectric.buildActivity(RoomDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Room room = Room.getRoomMap(detail, true).get("1");
        assertEquals("Studio", ((CollapsingToolbarLayout) detail.findViewById(R.id.toolbar_layoutRDActivity)).getTitle().toString());
        XYPlot plot = detail.findViewById(R.id.XYPlotRoomDetail1);
        BubbleSeries mic = (BubbleSeries) series(plot, "SERIESTAG_POS_MIC");
        BubbleSeries speakers = (BubbleSeries) series(plot, "SERIESTAG_POS_SPEAKER");
        assertEquals(2.0, mic.getX(0).doubleValue(), 1e-9);
        assertEquals(1.5, mic.getY(0).doubleValue(), 1e-9);
        assertEquals(2, speakers.size());
        assertEquals(0.5, speakers.getX(0).doubleValue(), 1e-9);
        assertEquals(3.5, speakers.getX(1).doubleValue(), 1e-9);

        // the first choice is the microphone in 1 cm steps
        detail.findViewById(R.id.imageButtonRoomDetailRight).performClick();
        assertEquals(2010, room.currentMicrophone(detail).posX);
        assertEquals(2.01, mic.getX(0).doubleValue(), 1e-9);
        XYSeries triangle = series(plot, "123123123");
        assertEquals(2.01, triangle.getX(4).doubleValue(), 1e-9);

        // the right speaker in 10 cm steps
        Spinner choice = detail.findViewById(R.id.spinnerRoomDetailSelectItemToMove);
        choice.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        Room.SpeakerConfig right = room.findSpeaker('R', false);
        int y = right.posY;
        detail.findViewById(R.id.imageButtonRoomDetailUp).performClick();
        assertEquals(y + 100, right.posY);
        assertEquals((y + 100) / 1000.0, speakers.getY(1).doubleValue(), 1e-9);

        // Save writes the room file
        detail.findViewById(R.id.buttonRoomDetailSave).performClick();
        Room.clearCache();
        Room saved = Room.getRoomMap(detail, true).get("1");
        assertEquals(2010, saved.currentMicrophone(detail).posX);
        assertEquals(y + 100, saved.findSpeaker('R', false).posY);

        // a default room's row opens that default room, not a stored one
        Room defaultRoom = Room.getAllRooms(detail, false, true, null).get(2);
        assertEquals(defaultRoom, Room.getRoomMap(detail, true).get("" + defaultRoom.index));
    }

    @Test
    public void mirroredTwinFollowsAcrossTheMirrorLine() {
        Room room = new Room(Room.DIRECTORY_NAME, "mirror");
        Room.SpeakerConfig left = room.findSpeaker('L', true);
        Room.SpeakerConfig right = room.findSpeaker('R', true);
        left.setPosition(1000, 1000, 0);
        right.setPosition(1000, 3000, 0);
        new RoomDetailFragment.MirrorPair(left, right).moveMirrored(left, 200, 500, 0, 0, null, 0);
        assertEquals(1200, right.posX); // mirror line y = 2000
        assertEquals(2500, right.posY);

        left.setPosition(1000, 2000, 0);
        right.setPosition(3000, 2000, 0);
        new RoomDetailFragment.MirrorPair(left, right).moveMirrored(left, 100, 50, 0, 0, null, 0);
        assertEquals(2900, right.posX); // vertical mirror line x = 2000
        assertEquals(2050, right.posY);
    }
}
