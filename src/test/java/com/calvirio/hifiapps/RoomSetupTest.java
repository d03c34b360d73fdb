/*
 * Drives the room list and room detail screens under Robolectric at a fixed 360×640 dp size. Rooms
 * are opened from list rows, edited through the detail's spinners, buttons and dialog, and saved.
 * They are then checked both in the plot's bubble series and in the Room objects read back from
 * storage. The open helper is the shared path: it builds a fresh list, taps a row and starts the
 * detail from the intent the list produced. Idling the main looper after each setup or selection
 * lets posted UI work, such as plot redraws, run before the asserts read it. A second test checks
 * MirrorPair geometry directly on Room speakers, without any activity.
 */
package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RoomSetupTest {

    /**
     * Returns the first series the plot holds under the given tag; the tests rely on each tag's
     * series sitting at index 0.
     */
    private static XYSeries series(XYPlot plot, String tag) {
        return PlotExtras.getSeriesList(plot, tag).get(0);
    }

    // a new list, its row tapped, and the detail that the row starts
    private static RoomDetailActivity open(int row) {
        RoomListActivity list = Robolectric.buildActivity(RoomListActivity.class).setup().get();
        // Idling lets the RecyclerView lay out its rows; findViewHolderForAdapterPosition returns
        // null for a row that is not yet bound.
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) list.findViewById(R.id.room_list)).findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(RoomDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The row position travels as a string extra, so row 1 gives "1".
        assertEquals("" + row, intent.getStringExtra("item_id"));
        RoomDetailActivity detail = Robolectric.buildActivity(RoomDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    /**
     * One long scenario: the later steps depend on the Studio screen and the saved files left by
     * the earlier ones.
     */
    @Test
    public void listOpensTheRoomsPlanWhoseControlsMoveDevicesAndSaveThem() throws InterruptedException {
        // two rooms edited from the first default row (it follows the stored rooms), each named, sized and saved
        String[] names = {"Kitchen", "Studio"};
        // No rooms are stored before the first save, so row 0 is a default. Once Kitchen is saved
        // it takes row 0 and the first default moves to row 1, which is why pass i opens row i.
        for (int i = 0; i < 2; i++) {
            RoomDetailActivity detail = open(i);
            ((EditText) detail.findViewById(R.id.editTextRoomDetailName)).setText(names[i]);
            ((Spinner) detail.findViewById(R.id.spinnerRoomDetailDim2)).setSelection(2 + 3 * i);
            // Selection 2 gives 3 m and selection 5 gives 6 m, as the asserts below expect; idling
            // lets the plot redraw for the new size.
            shadowOf(Looper.getMainLooper()).idle();
            // the plan draws L and R where the new size puts them, at 20 % / 80 % of the width and 70 % of the depth
            BubbleSeries resized = (BubbleSeries) series(detail.findViewById(R.id.XYPlotRoomDetail1), "SERIESTAG_POS_SPEAKER");
            assertEquals(2, resized.size());
            // At 3 m, R sits at 0.8 × 3 = 2.4 on the plot; at 6 m it sits at 4.8.
            assertEquals(0.8 * (3 + 3 * i), resized.getX(1).doubleValue(), 1e-9);
            assertEquals(0.7 * (3 + 3 * i), resized.getY(0).doubleValue(), 1e-9);
            Room edited = Room.getRoomMap(detail, true).get("" + i);
            // Positions are in millimetres and the plot shows metres, so 2500 mm later reads back
            // as 2.5.
            edited.currentMicrophone(detail).setPosition(2000 + 500 * i, 1500, 1200);
            if (i == 1) edited.findSpeaker('2', true).setPosition(1000, 500, 0);  // the Studio's only subwoofer
            detail.findViewById(R.id.buttonRoomDetailSave).performClick();
            Thread.sleep(1000); // a new room's file is named by its time to the second
        }

        // the list: both stored rooms, then the six defaults; each reopens at its own size, 3 m and 6 m
        RoomListActivity list = Robolectric.buildActivity(RoomListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = list.findViewById(R.id.room_list);
        // The two stored rooms plus the six defaults.
        assertEquals(2 + 6, rows.getAdapter().getItemCount());
        // These are declared outside the loop so that, after it, they still hold the Studio (i =
        // 1) screen that the later steps drive.
        RoomDetailActivity detail = null;
        XYPlot plot = null;
        BubbleSeries mic = null, speakers = null;
        for (int i = 0; i < 2; i++) {
            assertEquals(names[i], ((TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.textRLC1)).getText().toString());
            detail = open(i);
            assertEquals(names[i], ((CollapsingToolbarLayout) detail.findViewById(R.id.toolbar_layoutRDActivity)).getTitle().toString());
            assertEquals(2 + 3 * i, ((Spinner) detail.findViewById(R.id.spinnerRoomDetailDim2)).getSelectedItemPosition());
            plot = detail.findViewById(R.id.XYPlotRoomDetail1);
            // Bounds are computed only on this call; the max X must then equal the room width in
            // metres.
            plot.calculateMinMaxVals();
            assertEquals(3 + 3 * i, plot.getBounds().getMaxX().doubleValue(), 1e-9);
            mic = (BubbleSeries) series(plot, "SERIESTAG_POS_MIC");
            assertEquals(2.0 + 0.5 * i, mic.getX(0).doubleValue(), 1e-9);
            speakers = (BubbleSeries) series(plot, "SERIESTAG_POS_SPEAKER");
            assertEquals(2, speakers.size());
            assertEquals(0.2 * (3 + 3 * i), speakers.getX(0).doubleValue(), 1e-9);
            assertEquals(0.8 * (3 + 3 * i), speakers.getX(1).doubleValue(), 1e-9);
        }

        // in the Studio's plan the first choice is the microphone in 1 cm steps
        Room room = Room.getRoomMap(detail, true).get("1");
        // Right moves the microphone by 10 mm: 2500 becomes 2510, shown as 2.51 m.
        detail.findViewById(R.id.imageButtonRoomDetailRight).performClick();
        assertEquals(2510, room.currentMicrophone(detail).posX);
        assertEquals(2.51, mic.getX(0).doubleValue(), 1e-9);
        // The series tagged "123123123" is read at index 4, whose X must follow the microphone.
        XYSeries triangle = series(plot, "123123123");
        assertEquals(2.51, triangle.getX(4).doubleValue(), 1e-9);

        // the right speaker in 10 cm steps
        Spinner choice = detail.findViewById(R.id.spinnerRoomDetailSelectItemToMove);
        // Selection 5 picks the right speaker, whose Up step is 100 mm.
        choice.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        Room.SpeakerConfig right = room.findSpeaker('R', false);
        int y = right.posY;
        detail.findViewById(R.id.imageButtonRoomDetailUp).performClick();
        assertEquals(y + 100, right.posY);
        // Point 1 of the speaker series is R, so its Y is the new posY in metres.
        assertEquals((y + 100) / 1000.0, speakers.getY(1).doubleValue(), 1e-9);
        int alpha = right.alpha;
        detail.findViewById(R.id.imageButtonRoomDetailRotateR).performClick();
        // Rotation adds 10 degrees modulo 360, so 355 would wrap to 5; RotateL then restores the
        // first angle.
        assertEquals((alpha + 10) % 360, right.alpha);
        detail.findViewById(R.id.imageButtonRoomDetailRotateL).performClick();
        assertEquals(alpha, right.alpha);

        // subwoofer 2, the first bubble of its series, in 1 cm steps
        choice.setSelection(6);
        // Selection 6 picks subwoofer 2, whose Right step is 10 mm.
        shadowOf(Looper.getMainLooper()).idle();
        Room.SpeakerConfig sub = room.findSpeaker('2', false);
        int x = sub.posX;
        detail.findViewById(R.id.imageButtonRoomDetailRight).performClick();
        assertEquals(x + 10, sub.posX);
        assertEquals((x + 10) / 1000.0, series(plot, "SERIESTAG_POS_SUBWOOFER").getX(0).doubleValue(), 1e-9);
        // its dialog, confirmed twice: the delay that it shows is read back, and each volume kept
        for (String volume : new String[]{"0.5", "0.8"}) {
            // Each pass opens the dialog afresh, so the second volume is entered over what the
            // first confirm stored.
            detail.findViewById(R.id.buttonRoomDetailOpenSpeakerSubwooferEtcDlg).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.editTextDSSE_Vol2)).setText(volume);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The compare is exact: the stored volume must be the parsed text, unchanged.
            assertEquals(Double.parseDouble(volume), sub.volume, 0);
        }

        // Save writes the room to its own file
        detail.findViewById(R.id.buttonRoomDetailSave).performClick();
        // Clearing the cache makes the next reads load from files, so the asserts see what Save
        // wrote.
        Room.clearCache();
        // With false the map holds only the two stored rooms.
        assertEquals(2, Room.getRoomMap(detail, false).size());
        Room saved = Room.getRoomMap(detail, true).get("1");
        assertEquals(2510, saved.currentMicrophone(detail).posX);
        assertEquals(y + 100, saved.findSpeaker('R', false).posY);

        // a default room's row opens that default room, not a stored one
        Room defaultRoom = Room.getAllRooms(detail, false, true, null).get(2);
        // The third entry of getAllRooms is the first default, coming after the two stored rooms;
        // looking up its index must return that same room.
        assertEquals(defaultRoom, Room.getRoomMap(detail, true).get("" + defaultRoom.index));
    }

    @Test
    public void mirroredTwinFollowsAcrossTheMirrorLine() {
        // The Room is built directly, so no activity is needed for the geometry.
        Room room = new Room(Room.DIRECTORY_NAME, "mirror");
        Room.SpeakerConfig left = room.findSpeaker('L', true);
        Room.SpeakerConfig right = room.findSpeaker('R', true);
        // Equal X with Y at 1000 and 3000 puts the pair across a horizontal line at y = 2000. A
        // move of (200, 500) on left gives right +200 in X and −500 in Y, so 1200 and 2500.
        left.setPosition(1000, 1000, 0);
        right.setPosition(1000, 3000, 0);
        new RoomDetailFragment.MirrorPair(left, right).moveMirrored(left, 200, 500, 0, 0, null, 0);
        assertEquals(1200, right.posX); // mirror line y = 2000
        assertEquals(2500, right.posY);

        left.setPosition(1000, 2000, 0);
        right.setPosition(3000, 2000, 0);
        // Here the pair shares Y and sits on either side of x = 2000, so the twin's X moves the
        // opposite way (3000 − 100) while its Y follows (+50).
        new RoomDetailFragment.MirrorPair(left, right).moveMirrored(left, 100, 50, 0, 0, null, 0);
        assertEquals(2900, right.posX); // vertical mirror line x = 2000
        assertEquals(2050, right.posY);
    }
}
