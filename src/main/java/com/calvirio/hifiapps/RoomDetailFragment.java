/*
 * Shows one room's floor plan as a bubble plot of the microphone, the L and R speakers and the
 * subwoofers, and lets the user reposition the selected device with arrow and rotate buttons or by
 * dragging on the plot. The device spinner lists each device twice, as a 1 cm entry and a 10 cm
 * entry. Choosing an entry stores that device as the room's overridePosition, and ButtonHandler or
 * TouchHandler then move r.effectivePosition(a) using the entry's bubble series and index. Those
 * indexes must match the order in which refreshSpeakerBubbles and refreshBubbles draw, so the
 * spinner is rebuilt whenever devices are added or removed. The static helpers and handlers also
 * accept measurements, a status hint and a MirrorPair, which this fragment passes as null.
 * onCreate must find the room before onCreateView wires anything, and save and delete act on that
 * room and then clear Room's cache.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.BubbleRenderer;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.PlotExtras;
import com.androidplot.xy.XYPlot;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.analysis.PositionMode;
import com.calvirio.hifiapps.analysis.Room;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A fragment representing a single item detail screen.
 */
public class RoomDetailFragment extends Fragment
{
	private static final String TAG = RoomDetailFragment.class.getSimpleName();
	/**
	 * Room being edited, looked up in onCreate from the item_id argument. It stays null when that
	 * lookup fails, and onCreateView then leaves the controls unwired.
	 */
	private Room r;
	XYPlot plot;
	Spinner spinner;
	/**
	 * Kept as fields so the speaker dialog's listener and the room size spinner can redraw these
	 * same series after the view is built.
	 */
	private BubbleSeries speakerSeries;
	private BubbleSeries subwooferSeries;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public RoomDetailFragment()
	{
	}

	/**
	 * Reports the result of Room.delete in a Snackbar, which also covers the case where no room
	 * was loaded. The room cache is cleared whether or not deletion succeeded.
	 */
	private void onDeleteClicked(View button)
	{
		if (r != null && r.delete(getActivity())) {
			Snackbar.make(button, "Deleted", Snackbar.LENGTH_LONG)
					.setAction("Action", null).show();
		} else {
			Snackbar.make(button, "Error - not Deleted", Snackbar.LENGTH_LONG)
					.setAction("Action", null).show();
		}
		Room.clearCache();
	}

	/**
	 * editView is the fragment's root view, searched for the name field; the clicked button itself
	 * is not used. Nothing happens when no room was loaded, and after saving the cache is cleared
	 * as on delete.
	 */
	private void onSaveClicked(View button, View editView)
	{
		if (r != null) {
			EditText e = editView.findViewById(R.id.editTextRoomDetailName);

			r.name = e.getText().toString();
			r.saveToFile(getActivity());
			Room.clearCache();
		}
	}

	/**
	 * Builds a string identifying a device layout: one _channel:x..y..h.. block per speaker in
	 * list order, followed by a _MIC block for the current microphone. Measurements and the live
	 * room are compared only through this key. The same positions with the speakers listed in
	 * another order therefore give a different key and no overwrite warning.
	 */
	private static String buildLayoutKey(Activity a, Room r)
	{
		StringBuffer sb = new StringBuffer();
		for (Room.SpeakerConfig k : r.speakers) {
			sb.append("_" + k.channelId + ":x" + k.posX + "y" + k.posY + "h" + k.posH);
		}
		Room.Position mic = r.currentMicrophone(a);
		sb.append("_MIC:x" + mic.posX + "y" + mic.posY + "h" + mic.posH);
		return sb.toString();
	}

	/**
	 * create default speaker/subwoofer/mic choices for spinner and
	 * 1cm/10cm positioning.
	 * setOnItemSelectedListener sets the room's overridePosition
	 *
	 * @param a                 activity
	 * @param r                 room
	 * @param spinner           spinner
	 * @param micSeries         mic series etc - to highlight selected device
	 * @param speakerSeries     speaker series
	 * @param subwooferSeries   subwoofer series
	 */
	public static void setupSpeakerChoices(Activity a, Room r, final Spinner spinner,
										   BubbleSeries micSeries, BubbleSeries speakerSeries,
										   BubbleSeries subwooferSeries)
	{
		// Entries are added in pairs, 1 cm first. ButtonHandler picks the step size from whether
		// the spinner position is even or odd, so every device must contribute exactly two
		// entries. The mic pair, when present, keeps the later pairs aligned.
		List<SpeakerEntry> spinnerArray = new ArrayList<>();

		if (micSeries != null) {
			spinnerArray.add(
					new SpeakerEntry("Mic 1 cm", micSeries, 0, r.currentMicrophone(a)));
			spinnerArray.add(
					new SpeakerEntry("Mic 10 cm", micSeries, 0, r.currentMicrophone(a)));
		}

		// L and R use bubble indexes 0 and 1 of the speaker series, which is the order in which
		// refreshSpeakerBubbles adds them.
		spinnerArray.add(
				new SpeakerEntry("L spkr 1 cm", speakerSeries, 0, r.findSpeaker('L', false)));
		spinnerArray.add(
				new SpeakerEntry("L spkr 10 cm", speakerSeries, 0, r.findSpeaker('L', false)));
		spinnerArray.add(
				new SpeakerEntry("R spkr 1 cm", speakerSeries, 1, r.findSpeaker('R', false)));
		spinnerArray.add(
				new SpeakerEntry("R spkr 10 cm", speakerSeries, 1, r.findSpeaker('R', false)));

		// index counts the subwoofers present, in the order refreshBubbles draws them. If only
		// '3' exists, its entries use index 0.
		char[] cc = new char[]{'1', '2', '3', '4'};
		int n = 0;
		for (int i = 0; i < 4; i++) {
			Room.SpeakerConfig subw = r.findSpeaker(cc[i], false);
			if (subw != null) {
				spinnerArray.add(
						new SpeakerEntry("subwfr " + cc[i] + " 1 cm", subwooferSeries, n, subw));
				spinnerArray.add(
						new SpeakerEntry("subwfr " + cc[i] + " 10 cm", subwooferSeries, n, subw));
				n++;
			}
		}

		ArrayAdapter<SpeakerEntry> adapter =
				new ArrayAdapter<SpeakerEntry>(a, android.R.layout.simple_spinner_item, spinnerArray);


		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// Reads the selection back from the spinner rather than from the position
				// argument. The spinner also reports its first selection after setAdapter, so each
				// rebuild resets overridePosition to the first entry's device, which is the
				// microphone when micSeries was given.
				SpeakerEntry selected = ((SpeakerEntry) spinner.getSelectedItem());
				r.overridePosition = selected.device;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
	}

	/**
	 * check if a measurement with the current positioning already exists and would be overwritten. Display warning
	 */
	public static void showOverwriteWarning(Activity a, Room r, TextView statusHint, Button button,
											Hashtable<String, String> labels)
	{
		// Key of the current layout, looked up among the keys built from existing measurements.
		String key = buildLayoutKey(a, r);
		String label = labels.get(key);

		// show warning if a measurement already exists
		if (label != null) {
			// Reads the first speaker's position mode, so the room needs at least one speaker when
			// a label matches. In the two force-move modes a matching layout disables the button
			// until a speaker is moved to a layout that has not yet been measured.
			if (button != null &&
					(r.speakers.get(0).positionMode == PositionMode.PM_FORCE_MOVE ||
							r.speakers.get(0).positionMode == PositionMode.PM_ASK_SYMMETRY_FORCE_MOVE)
					) {
				// in this mode the speakers have to be moved first
				statusHint.setText(a.getString(R.string.move_1_or_more_speakers));
				button.setEnabled(false);
			} else {
				statusHint.setText(label + " will be overwritten (cause: same positioning)");
				button.setEnabled(true);
			}
		} else {
			statusHint.setText("");
			button.setEnabled(true);
		}
	}


	/**
	 * Draws L and R where the room has them, L as bubble 0 and R as 1, the order in which the
	 * speaker choices index them.
	 */
	static void refreshSpeakerBubbles(Activity a, BubbleSeries speakerSeries, Room r, XYPlot plot)
	{
		// Cleared first so that each call redraws the two speakers from scratch.
		speakerSeries.removeAllBubbles();
		Room.addBubble(a, plot, r.findSpeaker('L', true), speakerSeries, "L");
		Room.addBubble(a, plot, r.findSpeaker('R', true), speakerSeries, "R");
	}

	/**
	 * Redraws the subwoofers in channel order 1 to 4, the same order setupSpeakerChoices uses to
	 * number them. A subwoofer lying beyond the room's maxX or maxY is moved to the origin in the
	 * room data itself, not only on screen. For example, after a room shrinks to 3000 mm, a
	 * subwoofer at x 4000 is reset to 0,0.
	 */
	public static void refreshBubbles(Activity a, BubbleSeries subwooferSeries, Room r, XYPlot plot)
	{
		subwooferSeries.removeAllBubbles();
		char[] cc = new char[]{'1', '2', '3', '4'};
		for (int i = 0; i < 4; i++) {
			Room.SpeakerConfig subw = r.findSpeaker(cc[i], false);
			if (subw != null) {
				if (subw.posX > r.maxX || subw.posY > r.maxY) {
					subw.posX = 0;
					subw.posY = 0;
				}
				Room.addBubble(a, plot, subw, subwooferSeries, "W");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		// getArguments must be non-null. Any failure in the lookup is logged and the exception
		// message becomes the title. This includes an unknown id, which leaves r null and throws
		// at r.name.
		if (arguments.containsKey("item_id")) {
			String mItem;
			try {
				Object s = arguments.get("item_id");
				java.util.Map<String, Room> t = Room.getRoomMap(getActivity(), true);
				r = t.get(s);
				mItem = r.name;
			} catch (Exception e) {
				Logger.logError(getActivity(), TAG, "34564 ", e);
				mItem = e.getMessage();
			}

			// The toolbar belongs to the host activity and is given a title only when that
			// activity's layout has one.
			Activity activity = getActivity();
			CollapsingToolbarLayout appBarLayout =
					activity.findViewById(R.id.toolbar_layoutRDActivity);
			if (appBarLayout != null) {
				appBarLayout.setTitle(mItem);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.room_detail, container, false);

		if (r != null) {
			((EditText) rootView.findViewById(R.id.editTextRoomDetailName)).setText(r.name);
		}

		plot = rootView.findViewById(R.id.XYPlotRoomDetail1);

		PlotExtras.removeSeries(plot, "ANIMATION");

		spinner = rootView.findViewById(R.id.spinnerRoomDetailSelectItemToMove);

		ImageButton leftButton = rootView.findViewById(R.id.imageButtonRoomDetailLeft);
		ImageButton rightButton =
				rootView.findViewById(R.id.imageButtonRoomDetailRight);
		ImageButton upButton = rootView.findViewById(R.id.imageButtonRoomDetailUp);
		ImageButton downButton = rootView.findViewById(R.id.imageButtonRoomDetailDown);

		ImageButton rotateLButton =
				rootView.findViewById(R.id.imageButtonRoomDetailRotateL);
		ImageButton rotateRButton =
				rootView.findViewById(R.id.imageButtonRoomDetailRotateR);

		// Without a room, the inflated view is returned with no plot content and no listeners.
		if (r == null) {
			return rootView;
		}

		// Sets up the plot for the room's size before any series is created on it.
		Room.refreshPlot(getActivity(), plot, r.maxX, r.maxY);

		// The microphone is the device to move until the spinner or a touch picks another.
		r.overridePosition = r.currentMicrophone(getActivity());

		// The microphone is drawn and offered for moving, as the spinner and touch choices expect.
		BubbleSeries micSeries = Room.createEmptySeries(plot, "Mic", Color.RED,
				BubbleRenderer.BubbleScaleMode.LINNEAR_Z_0_100, "SERIESTAG_POS_MIC");
		Room.addBubble(getActivity(), plot, r.overridePosition, micSeries, "Mic");

		speakerSeries = Room.createEmptySeries(plot, "Speaker", Color.WHITE,
				BubbleRenderer.BubbleScaleMode.LINNEAR_Z_0_100, "SERIESTAG_POS_SPEAKER");

		refreshSpeakerBubbles(getActivity(), speakerSeries, r, plot);

		subwooferSeries = Room.createEmptySeries(plot, "Subwoofer", Color.GRAY,
				BubbleRenderer.BubbleScaleMode.LINNEAR_Z_0_100, "SERIESTAG_POS_SUBWOOFER");

		refreshBubbles(getActivity(), subwooferSeries, r, plot);

		// One handler serves all six buttons and tells them apart by id; rotate-right is passed
		// before rotate-left to match the constructor's parameter order. A null status hint,
		// measurement list and mirror pair mean no overwrite warning and no mirrored moves on this
		// screen.
		ButtonHandler buttonHandler =
				new ButtonHandler(getActivity(), r, plot, spinner, null,
						R.id.imageButtonRoomDetailLeft, R.id.imageButtonRoomDetailRight,
						R.id.imageButtonRoomDetailUp, R.id.imageButtonRoomDetailDown,
						R.id.imageButtonRoomDetailRotateR, R.id.imageButtonRoomDetailRotateL,
						null, null, null);
		// adjustBounds runs before the axes are set, so the axes use its resulting maxX and maxY.
		// Axes show metres, converted from millimetres by integer division, so 3000 mm gives 0 to
		// 3.
		r.adjustBounds(null);
		plot.setDomainBoundaries(0, r.maxX / 1000, BoundaryMode.FIXED);
		plot.setRangeBoundaries(0, r.maxY / 1000, BoundaryMode.FIXED);

		leftButton.setOnClickListener(buttonHandler);
		rightButton.setOnClickListener(buttonHandler);
		upButton.setOnClickListener(buttonHandler);
		downButton.setOnClickListener(buttonHandler);
		rotateLButton.setOnClickListener(buttonHandler);
		rotateRButton.setOnClickListener(buttonHandler);


		Button button = rootView.findViewById(R.id.buttonRoomDetailDelete);
		button.setOnClickListener(v -> {
			onDeleteClicked(v);
		});

		button = rootView.findViewById(R.id.buttonRoomDetailSave);
		button.setOnClickListener(v -> {
			onSaveClicked(v, rootView);
		});

		button = rootView.findViewById(R.id.buttonRoomDetailOpenSpeakerSubwooferEtcDlg);
		button.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The dialog's confirm result updates channels 1 and 2 and rebuilds the
						// spinner; cancelling changes nothing.
						if (r != null) {
							AppUtils.showSpeakerSettingsDialog(getActivity(), r, new SpeakerSelectionListener(r));
						}
					}

					/**
					 * checks & handles change in Speaker/... selection/unselection
					 */
					class SpeakerSelectionListener implements AppUtils.DialogResultListener
					{

						private final Room r;

						SpeakerSelectionListener(Room r)
						{
							this.r = r;
						}

						@Override
						public void onConfirm(Hashtable<String, String> p)
						{
							// SPCHECKED1 must be present in the result, or calling equals on null
							// throws. Unchecking removes the first speaker with channel '1'.
							// Checking fetches that speaker through findSpeaker with true and
							// copies in the name, the crossover, the DELAY1 value as gain, and the
							// volume.
							boolean channel1Selected = p.get("SPCHECKED1").equals("CHECKED");
							if (!channel1Selected) {
								for (int j = 0; j < r.speakers.size(); j++) {
									if (r.speakers.get(j).channelId == '1') {
										r.speakers.remove(j);
										break;
									}
								}
							} else {
								Room.SpeakerConfig spk = r.findSpeaker('1', true);
								String s;

								s = p.get("SPNAME1");
								spk.positionName = s;
								// Parsing stops at the first bad number and the error is logged.
								// Fields assigned before that keep their new values, so a bad XO1
								// leaves gain and volume unchanged while the name is already set.
								try {
									s = p.get("XO1");
									spk.crossover = Integer.parseInt(s);

									s = p.get("DELAY1");
									spk.gain = Double.parseDouble(s);

									s = p.get("VOL1");
									spk.volume = Double.parseDouble(s);
								} catch (Exception e) {
									Logger.logError(getActivity(), TAG, "34685 ", e);
								}
							}

							// Channel '2' gets the same handling; this dialog result does not
							// touch channels 3 and 4.
							boolean channel2Selected = p.get("SPCHECKED2").equals("CHECKED");
							if (!channel2Selected) {
								for (int j = 0; j < r.speakers.size(); j++) {
									if (r.speakers.get(j).channelId == '2') {
										r.speakers.remove(j);
										break;
									}
								}
							} else {
								Room.SpeakerConfig spk = r.findSpeaker('2', true);
								String s;

								s = p.get("SPNAME2");
								spk.positionName = s;
								try {
									s = p.get("XO2");
									spk.crossover = Integer.parseInt(s);

									s = p.get("DELAY2");
									spk.gain = Double.parseDouble(s);

									s = p.get("VOL2");
									spk.volume = Double.parseDouble(s);
								} catch (Exception e) {
									Logger.logError(getActivity(), TAG, "34681 ", e);
								}
							}

							// Rebuilt so that added or removed subwoofers get entries whose
							// indexes match the redraw below. This also resets the spinner to its
							// first entry.
							setupSpeakerChoices(getActivity(), r, spinner, micSeries, speakerSeries, subwooferSeries);

							refreshBubbles(getActivity(), subwooferSeries, r, plot);


						}

						@Override
						public void onCancel()
						{

						}
					}
				}
		);

		// Initial spinner fill, with the microphone pair first.
		setupSpeakerChoices(getActivity(), r, spinner, micSeries, speakerSeries, subwooferSeries);


		Spinner roomWidthSpinner = rootView.findViewById(R.id.spinnerRoomDetailDim2);

		// Ten square room sizes, where position i means i+1 metres per side.
		List<String> roomWidthArray = new ArrayList<>();
		for (int i = 1; i <= 10; i++) {
			roomWidthArray.add(i + " m x " + i + " m");
		}
		ArrayAdapter<String> roomWidthAdapter =
				new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, roomWidthArray);

		roomWidthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		roomWidthSpinner.setAdapter(roomWidthAdapter);
		// Selected before the listener is set, so it opens on the room's own size (a room grown
		// past the list shows its last entry) and only a user's choice resizes the room.
		roomWidthSpinner.setSelection(Math.min(r.maxX / 1000, roomWidthArray.size()) - 1, false);
		roomWidthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// Picking position 2 makes a 3000 mm square room and places L at 600,2100 and R at
				// 2400,2100, which is 20 and 80 percent of the width at 70 percent depth. Both
				// speakers are reset even if the user had moved them.
				r.maxX = r.maxY = (arg2 + 1) * 1000;
				r.findSpeaker('L', true).posX = (int) (0.2 * r.maxX);
				r.findSpeaker('R', true).posX = (int) (0.8 * r.maxX);
				r.findSpeaker('L', true).posY = (int) (0.7 * r.maxY);
				r.findSpeaker('R', true).posY = (int) (0.7 * r.maxY);

				// Axes are set from the chosen size directly. Speakers and subwoofers are redrawn,
				// which moves any subwoofer outside the new size to the origin; the microphone
				// bubble is not redrawn here.
				plot.setDomainBoundaries(0, arg2 + 1, BoundaryMode.FIXED);
				plot.setRangeBoundaries(0, arg2 + 1, BoundaryMode.FIXED);
				plot.redraw();

				refreshSpeakerBubbles(getActivity(), speakerSeries, r, plot);
				refreshBubbles(getActivity(), subwooferSeries, r, plot);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});


		// Drag handler created without measurements, a mirror pair or hint text.
		TouchHandler TouchXY = new TouchHandler(getActivity(), spinner, null, null, plot, r, null, null, null);

		plot.setOnTouchListener(TouchXY);
		return rootView;
	}



	/**
	 * Click handler for the move and rotate buttons. It moves the device selected in the spinner
	 * by a step chosen from the entry's position and, if a pair is given, mirrors the move. It
	 * then redraws the plot and, when a status hint is given, checks the new speaker layout
	 * against existing measurements.
	 */
	public static class ButtonHandler implements View.OnClickListener
	{
		Room r;


		final int leftButtonId, rightButtonId, upButtonId, downButtonId, rotateRightButtonId, rotateLeftButtonId;
		XYPlot plot;
		Spinner spinner;
		Activity a;
		MirrorPair m;
		TextView statusHint;
		Button autoApplyButton;

		/**
		 * Maps a layout key to a measurement label, built once in the constructor; measurements
		 * added later are not seen.
		 */
		Hashtable<String, String> labels = new Hashtable<>();

		ButtonHandler(Activity a, Room r, XYPlot plot, Spinner spinner, Button autoApplyButton,
					  final int idLeftButton, final int idRightButton, final int idUpButton,
					  final int idDownButton, final int idRotateRButton, final int idRotateLButton,
					  TextView statusHint, Vector<Measurement> mm, MirrorPair m)
		{
			this.r = r;
			this.a = a;
			this.m = m;
			this.plot = plot;
			this.spinner = spinner;

			leftButtonId = idLeftButton;
			rightButtonId = idRightButton;
			upButtonId = idUpButton;
			downButtonId = idDownButton;
			rotateRightButtonId = idRotateRButton;
			rotateLeftButtonId = idRotateLButton;
			this.statusHint = statusHint;
			this.autoApplyButton = autoApplyButton;

			if (mm != null) {
				for (Measurement measurement : mm) {
					labels.put(buildLayoutKey(a, measurement.room), measurement.getLabel());
				}
			}
		}

		@Override
		public void onClick(View v)
		{
			final int id = v.getId();
			final int SCALE = 10;
			final int xx = spinner.getSelectedItemPosition();

			// selectedSpeaker supplies the bubble series and index to update, so the spinner must
			// have a selection.
			final SpeakerEntry selectedSpeaker = (SpeakerEntry) spinner.getSelectedItem();

			// Even positions are 1 cm entries and odd ones 10 cm entries. Position 3, which is L
			// 10 cm when mic entries exist, gives mv 100 mm. The right button then moves x by
			// +100, and rotate right gives deltaAlpha 10.
			int mv = xx % 2 == 0 ? SCALE : SCALE * 10;
			int deltaX = 0;
			int deltaY = 0;
			int deltaAlpha = 0;

			// An id that matches none of the buttons leaves all deltas at 0 but still redraws.
			if (id == leftButtonId) {
				deltaX = -mv;
			} else if (id == rightButtonId) {
				deltaX = mv;
			} else if (id == upButtonId) {
				deltaY = mv;
			} else if (id == downButtonId) {
				deltaY = -mv;
			} else if (id == rotateLeftButtonId) {
				deltaAlpha = -mv / SCALE;
			} else if (id == rotateRightButtonId) {
				deltaAlpha = mv / SCALE;
			}

			// With a mirror pair, the twin speaker follows the move unless the move is a rotation.
			if (this.m == null)
				r.effectivePosition(a)
						.moveBy(deltaX, deltaY, 0, deltaAlpha, selectedSpeaker.series, selectedSpeaker.index);
			else
				m.moveMirrored(r.effectivePosition(a), deltaX, deltaY, 0, deltaAlpha,
						selectedSpeaker.series, selectedSpeaker.index);


			// Redraw order is triangle, bounds, axes from the possibly changed bounds, plot, and
			// then a cross at the room's payload position when one is set.
			r.drawTriangle(a, plot, null);

			r.adjustBounds(null);
			plot.setDomainBoundaries(0, r.maxX / 1000, BoundaryMode.FIXED);
			plot.setRangeBoundaries(0, r.maxY / 1000, BoundaryMode.FIXED);
			r.redraw(plot);
			if (r.payload != null) {
				Room.Position p = (Room.Position) r.payload;
				Room.addCrossMarker(plot, p);
			}

			// warn only when a speaker was moved
			final boolean isSpeakerReposition = r.effectivePosition(a) instanceof Room.SpeakerConfig;
			if (statusHint != null && isSpeakerReposition) {
				showOverwriteWarning(a, r, statusHint, autoApplyButton, labels);
			}
		}
	}

	/**
	 * Mirror line between speakers a and b: the perpendicular bisector of their positions at
	 * construction time. normalX and normalY give the line's direction, which is the a-minus-b
	 * difference turned by 90 degrees. offset is the line's y value at x 0, and it is NaN when the
	 * line is vertical. Later moves of a or b do not change the line.
	 */
	public static class MirrorPair
	{
		Room.SpeakerConfig a;
		Room.SpeakerConfig b;

		private double normalX = Double.NaN;
		private double normalY = Double.NaN;
		private double offset = Double.NaN;

		MirrorPair(Room.SpeakerConfig a, Room.SpeakerConfig b)
		{
			this.a = a;
			this.b = b;

			AppUtils.IntPoint diffPoint = new AppUtils.IntPoint(a.posX - b.posX, a.posY - b.posY);
			normalX = -diffPoint.y;
			normalY = diffPoint.x;
			AppUtils.IntPoint t = new AppUtils.IntPoint(((int) (0.5 * (a.posX + b.posX))),
					((int) (0.5 * (a.posY + b.posY))));

			// normalX is 0 when a and b share the same y. For example, 1000,2000 and 3000,2000
			// give the vertical bisector x 2000.
			if (normalX == 0) {
				offset = Double.NaN; // vertical mirror line
			}
			else {
				// offset = t.y - t.x * normalY / normalX, the y-intercept of the line through the
				// midpoint t.
				double yy = -t.x / normalX;
				offset = t.y + yy * normalY;
			}
		}

		/**
		 * moves the source; if it is one of the pair and not rotated, the twin is moved to the mirrored position
		 *
		 * @param source identifies 1 out of 2 speakers which is to move
		 */
		public void moveMirrored(Room.Position source, int deltaX, int deltaY,
								 int deltaZ, int deltaAlpha, BubbleSeries series, int index)
		{
			// The twin is found by object identity, so only the exact SpeakerConfig instances
			// given to the constructor are mirrored.
			Room.Position twin = source == a ? b : source == b ? a : null;

			// Rotations, and devices outside the pair, move alone.
			if (twin == null || deltaAlpha != 0) {
				source.moveBy(deltaX, deltaY, deltaZ, deltaAlpha, series, index);
			} else {
				source.moveBy(deltaX, deltaY, deltaZ, deltaAlpha, series, index);
				if (normalX == 0) {
					// On a vertical line the x movement is mirrored and the y movement is copied.
					// The swapped index 0 or 1 picks the twin's bubble.
					twin.moveBy(-deltaX, deltaY, deltaZ, -deltaAlpha, series, index == 0 ? 1 : 0);
				} else {
					// find cross point
					double offs = (normalX * source.posX - offset * normalY + normalY * source.posY);
					double qx = offs / (normalX + normalY * normalY / normalX);
					double qy = (offset + normalY * qx / normalX);
					// move twin to mirror pos
					twin.moveBy((int) (qx + qx - source.posX) - twin.posX,
							(int) (qy + qy - source.posY) - twin.posY,
							deltaZ, -deltaAlpha, series, index == 0 ? 1 : 0);
				}
			}
		}
	}

	/**
	 * One spinner row. It holds the label the adapter shows through toString, the bubble series
	 * and index a move must update, and the device it moves, which TouchHandler compares by
	 * identity.
	 */
	private static class SpeakerEntry
	{
		String label; // displayed label
		BubbleSeries series;
		int index; // 0..n
		Room.Position device;

		SpeakerEntry(String l, BubbleSeries series, int index, Room.Position device)
		{
			label = l;
			this.series = series;
			this.index = index;
			this.device = device;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}


	/**
	 * Touch handler for dragging a device on the plot. ACTION_DOWN selects the nearest device and
	 * enters state 1. Each ACTION_MOVE then moves that device by the finger's change in plot
	 * coordinates, until an up event or a room resize resets the state to 0.
	 */
	public static class TouchHandler implements View.OnTouchListener
	{

		/**
		 * The currently selected data.
		 */
		SpeakerEntry selectedObject;

		/**
		 * 0 means idle; 1 means dragging the device picked on ACTION_DOWN.
		 */
		int touchState; // 0 = none
		float pinchDist;
		/**
		 * Last finger position in plot units (metres); each move is computed against it.
		 */
		PointF filteredPoint;
		Activity a;
		Room r;
		XYPlot plot;
		Spinner spinner;
		Button autoApplyButton;
		TextView statusHint;

		MirrorPair m;

		Hashtable<String, String> labels = new Hashtable<>();
		private TextView hintText;

		TouchHandler(Activity a, Spinner spinner, Button autoApplyButton, TextView statusHint,
					 XYPlot plot, Room r, Vector<Measurement> mm, MirrorPair m, TextView hintText)
		{
			this.touchState = 0;

			this.plot = plot;
			this.r = r;
			this.m = m;
			this.a = a;

			this.spinner = spinner;
			this.statusHint = statusHint;
			this.autoApplyButton = autoApplyButton;

			if (mm != null) {
				for (Measurement measurement : mm) {
					labels.put(buildLayoutKey(a, measurement.room), measurement.getLabel());
				}
			}

			this.hintText = hintText;
		}


		/**
		 * selects the device from the allowed list which is nearest
		 *
		 * @param touchX
		 * @param touchY
		 */
		void selectNearestDevice(float touchX, float touchY)
		{
			// Plot coordinates are metres while positions are millimetres, hence the division by
			// 1000. Touching 1.0,2.0 with a speaker at 1200,2000 gives a distance of 0.2. Speakers
			// are checked before microphones, and only a strictly smaller distance wins, so on a
			// tie the earlier device stays. With no speakers and no microphones, overridePosition
			// keeps its old value.
			double minDist = 9.999999E6;
			for (Room.SpeakerConfig s : r.speakers) {
				double sDist =
						Math.sqrt(AppUtils.square(touchX - s.posX / 1000.0)
								+ AppUtils.square(touchY - s.posY / 1000.0));
				if (sDist < minDist) {
					r.overridePosition = s;
					minDist = sDist;
				}
			}
			for (Room.MicrophoneConfig s : r.microphones) {
				double sDist = Math.sqrt(AppUtils.square(touchX - s.posX / 1000.0) +
						AppUtils.square(touchY - s.posY / 1000.0));
				if (sDist < minDist) {
					r.overridePosition = s;
					minDist = sDist;
				}
			}

			// The first matching row is the device's 1 cm entry. With no match, for example a
			// microphone when the spinner has no mic rows, selectedObject stays null and dragging
			// moves nothing.
			selectedObject = null;
			// find and save SpeakerEntry for our nearest device
			for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
				SpeakerEntry s = (SpeakerEntry) spinner.getAdapter().getItem(i);
				if (s.device == r.overridePosition) {
					// The spinner's listener then stores the same device as overridePosition.
					spinner.setSelection(i, true); // let the spinner select too...
					selectedObject = s;
					break;
				}
			}
		}


		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Any touch hides the hint text.
			if (hintText != null)
				hintText.setVisibility(View.GONE);

			String output = "onTouchXY x,y=" + event.getX() + " " + event.getY() + " ";


			// Masking strips the pointer index so that secondary-finger events match their cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: // primary touch/down
				{
					float fX = plot.screenToSeriesX(event.getX()).floatValue();
					float fY = plot.screenToSeriesY(event.getY()).floatValue();
					filteredPoint = new PointF(fX, fY);

					this.selectNearestDevice(fX, fY);
					output += "ACTION_DOWN SelectedDevice=" + r.overridePosition + " firstFinger=(" + filteredPoint.x + ", " + filteredPoint.y + ")";
					this.touchState = 1; // phase 1
					break;
				}

				case MotionEvent.ACTION_MOVE:
					if (touchState == 1) {
						PointF oldPoint = filteredPoint;
						float fX = plot.screenToSeriesX(event.getX()).floatValue();
						float fY = plot.screenToSeriesY(event.getY()).floatValue();
						filteredPoint = new PointF(fX, fY);

						output += "ACTION_MOVE firstFinger=(" + filteredPoint.x + ", " + filteredPoint.y + ")";

						if (r.overridePosition != null) {

							// Converts the plot delta from metres to millimetres, truncated toward
							// zero on each event; a 0.0456 m move gives 45.
							int deltaXmm = (int) (1000 * (filteredPoint.x - oldPoint.x));
							int deltaYmm = (int) (1000 * (filteredPoint.y - oldPoint.y));

							output += " deltaXmm=" + deltaXmm + " deltaYmm=" + deltaYmm;
							final SpeakerEntry selectedSpeaker = (SpeakerEntry) spinner.getSelectedItem();
							if (selectedObject != null) {
								if (this.m == null)
									r.effectivePosition(a).moveBy(deltaXmm, deltaYmm,
											0, 0, selectedObject.series, selectedObject.index);
								else {
									m.moveMirrored(r.effectivePosition(a), deltaXmm, deltaYmm,
											0, 0, selectedObject.series, selectedObject.index);
								}
							}

							r.drawTriangle(a, plot, null);

							// A nonzero adjustBounds result ends the drag. The selection is
							// cleared, and further moves are ignored until the next ACTION_DOWN.
							if (r.adjustBounds(null) != 0) {
								r.overridePosition = null;
								this.touchState = 0;
							}
							plot.setDomainBoundaries(0, r.maxX / 1000, BoundaryMode.FIXED);
							plot.setRangeBoundaries(0, r.maxY / 1000, BoundaryMode.FIXED);
							r.redraw(plot);
							if (r.payload != null) {
								Room.Position p = (Room.Position) r.payload;
								Room.addCrossMarker(plot, p);
							}

							// warn only when a speaker was moved
							final boolean isSpeakerReposition = r.effectivePosition(a) instanceof Room.SpeakerConfig;
							if (statusHint != null && isSpeakerReposition) {
								showOverwriteWarning(a, r, statusHint, autoApplyButton, labels);
							}
						}
					}
					break;

				// ACTION_UP has no break and falls through, so both up events end the drag.
				case MotionEvent.ACTION_UP:
					output += "ACTION_UP";
				case MotionEvent.ACTION_POINTER_UP:
					output += "ACTION_POINTER_UP";
					// zwei finger weg
					this.touchState = 0;
					break;

				case MotionEvent.ACTION_POINTER_DOWN:
					output += "ACTION_POINTER_DOWN";
				{
					// Stores the spacing between the first two pointers when a second finger
					// lands.
					pinchDist = (float) Math
							.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
					break;
				}

			}

			// Returning true consumes the event, which keeps ACTION_MOVE and up events arriving
			// after ACTION_DOWN.
			return true;
		}
	}

}
