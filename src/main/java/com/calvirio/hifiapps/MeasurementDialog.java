/*
 * Edits a measurement's color and memo in a frameless dialog, and can open a room-position dialog
 * on the same measurement. The color lives in the red, green and blue ints and is shown three
 * ways: two-digit hex fields, 0–255 seek bars and a preview view. An edit in a hex field goes
 * through applyHexColor, and a bar move rewrites its own hex field. OK copies the hex color and
 * memo into the measurement and saves it, while Cancel only closes. Both then notify the host,
 * which must implement OnMeasurementDialogListener and be a ResponseActivity.
 */
package com.calvirio.hifiapps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.sp_setup.R;

import java.util.Locale;

public class MeasurementDialog extends DialogFragment {
	private static final String TAG = MeasurementDialog.class.getSimpleName();

	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	/**
	 * Key under which newInstance stores the measurement as a Serializable and onCreate reads it
	 * back.
	 */
	private static final String ARG_MEASUREMENT = "arg_msrmnt";

	private String mParam1;
    private String mParam2;

	// measurement object to display
	Measurement measurement;

	FragmentActivity activity;

	private EditText memoField;
	private EditText descriptionField;
	private EditText[] colorFields;
	private SeekBar[] colorBars;
	private View colorPreview;

	/**
	 * Current color channels, each 0–255 as given by Color.red/green/blue or by the seek bar
	 * progress; currentColor packs them into an opaque ARGB int.
	 */
	private int red;
	private int green;
	private int blue;

	private OnMeasurementDialogListener listener;

	private int currentColor() {
		return Color.rgb(red, green, blue);
	}

	public MeasurementDialog() {
		// Required empty public constructor
	}

	/**
	 * The measurement goes into the argument bundle and is also set on the field. When the bundle
	 * is present, onCreate reads it back over the field.
	 */
	public static MeasurementDialog newInstance(String param1, String param2, Measurement measurement, FragmentActivity activity) {
		MeasurementDialog fragment = new MeasurementDialog();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		args.putSerializable(ARG_MEASUREMENT, measurement);
		fragment.setArguments(args);
		fragment.measurement = measurement;
		fragment.activity = activity;
		return fragment;
	}


	/**
	 * Parses a string such as "#FF8000" and, on success, sets red 255, green 128 and blue 0,
	 * repaints the preview and moves the bars to match. Strings that parseColor rejects, such as
	 * "#F8000" while one field holds a single digit, leave the state and views unchanged.
	 */
	private void applyHexColor(String hexString) {
		try {
			int newColor = Color.parseColor(hexString);
			red = Color.red(newColor);
			green = Color.green(newColor);
			blue = Color.blue(newColor);
			colorPreview.setBackgroundColor(currentColor());
			// When setProgress changes a bar's value, it can fire the bar listener below, which
			// rewrites that channel's hex field.
			colorBars[0].setProgress(red);
			colorBars[1].setProgress(green);
			colorBars[2].setProgress(blue);
		} catch (IllegalArgumentException e) {
			// silent
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement the callback interface; any other context fails here with a
		// RuntimeException.
		if (context instanceof OnMeasurementDialogListener) {
			listener = (OnMeasurementDialogListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnMeasurementDialogListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
			measurement = (Measurement) getArguments().getSerializable(ARG_MEASUREMENT);
		}

		// Theme 0 lets DialogFragment choose its default theme for this style.
		setStyle(DialogFragment.STYLE_NO_FRAME, 0 );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_measurement_dialog, container, false);

		TextView tv = v.findViewById(R.id.textViewMDlgTitle);
		tv.setText(measurement.getTitle(false) + " " + measurement.getSubtitle());
		memoField = v.findViewById(R.id.editTextMDlgMemo);
		descriptionField = v.findViewById(R.id.editTextMDlgDescription);

		colorBars = 	new SeekBar[3];
		colorFields = 	new EditText[3];
		colorFields[0] = v.findViewById(R.id.editTextMDlgColorR);
		colorFields[1] = v.findViewById(R.id.editTextMDlgColorG);
		colorFields[2] = v.findViewById(R.id.editTextMDlgColorB);
		colorBars[0] = v.findViewById(R.id.seekBarMDlgColorR);
		colorBars[1] = v.findViewById(R.id.seekBarMDlgColorG);
		colorBars[2] = v.findViewById(R.id.seekBarMDlgColorB);
		colorPreview = v.findViewById(R.id.viewMDlgColorPreview);
        // Runs before any field watcher or bar listener is attached, so this initial pass fires
        // none of them.
        applyHexColor(measurement.color);
		memoField.setText(measurement.memo);
		descriptionField.setText(measurement.description);

		for (int i = 0 ; i < 3 ; i++) {
			// Each field holds at most two characters, one hex byte.
			colorFields[i].setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
			try {
				// Takes the channel's two hex digits from the stored "#RRGGBB" string: for
				// "#FF8000", i = 0, 1 and 2 give "FF", "80" and "00".
				colorFields[i].setText(measurement.color.substring(2 * i + 1, 2 * i + 3));
			} catch (Exception e) {	// fallback for empty or broken colors
				// A null or too-short color string throws in substring, so the field starts at
				// "00".
				colorFields[i].setText("00");
			}

			colorFields[i].addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Any edit rebuilds the full hex string from all three fields; partial input
					// that does not parse is ignored by applyHexColor.
					String hexStr = "#" + colorFields[0].getText() + colorFields[1].getText() + colorFields[2].getText();
					applyHexColor(hexStr);
				}
			});

			colorBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The bars are told apart by view id, so one listener body serves all three.
					if (seekBar.getId() == colorBars[0].getId()) {
						red = colorBars[0].getProgress();
						// Writes the channel as two uppercase hex digits, so progress 128 becomes
						// "80". This text change fires the field watcher, which applies the
						// combined color again.
						colorFields[0].setText(String.format(Locale.ENGLISH, "%02X", red));
					}
					else	if (seekBar.getId() == colorBars[1].getId()) {
						green = colorBars[1].getProgress();
						colorFields[1].setText(String.format(Locale.ENGLISH, "%02X", green));
					}
					else	if (seekBar.getId() == colorBars[2].getId()) {
						blue = colorBars[2].getProgress();
						colorFields[2].setText(String.format(Locale.ENGLISH, "%02X", blue));
					}
					colorPreview.setBackgroundColor(currentColor());
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		}

		TextView tvLP = v.findViewById(R.id.textViewMDlg4);
		tvLP.setText("room...");

		Button button = v.findViewById(R.id.buttonMDlgSetRoom);

		// The room button uses this local host, taken at view creation, and not the activity field
		// set in newInstance.
		final FragmentActivity activity = getActivity();
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = activity.getSupportFragmentManager();
				// The room dialog gets this same Measurement instance rather than a copy.
				MeasurementRoomDialog dialog = MeasurementRoomDialog.newInstance("", "", measurement, activity);
				FragmentTransaction ft = fm.beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// Adds the dialog into the activity's content view and onto the back stack, so
				// Back removes it.
				ft.add(android.R.id.content, dialog).addToBackStack(null).commit();
			}
		});


		Button buttonOK = v.findViewById(R.id.buttonMDlgOK);
		Button buttonCancel = v.findViewById(R.id.buttonMDlgCancel);

		// The cast requires the host to be a ResponseActivity; one listener serves both OK and
		// Cancel and tells them apart by id.
		OkCancelClickListener listener = new OkCancelClickListener(measurement, (ResponseActivity) getActivity());

		buttonOK.setOnClickListener(listener);
		buttonCancel.setOnClickListener(listener);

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
	public interface OnMeasurementDialogListener {
		void onDialogClosed();
	}


	class OkCancelClickListener implements View.OnClickListener {

		Measurement measurement;
		ResponseActivity activity;

		OkCancelClickListener(Measurement measurement, ResponseActivity activity) {
			super();
			this.measurement = measurement;
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.buttonMDlgOK) {
				try {
					String colorHex = "#" +
										colorFields[0].getText() +
										colorFields[1].getText() +
										colorFields[2].getText();
					// parseColor only validates here. An unreadable string throws, shows a toast
					// and keeps the previous color, and the memo is still copied and saved.
					Color.parseColor(colorHex);
					measurement.color = colorHex;
				} catch (Exception e) {
					AppUtils.showToastLong("Color unreadable", activity);
				}
				// The memo is the only text field copied back here.
				measurement.memo = memoField.getText().toString();
				measurement.save(getActivity());
			}
			// Both buttons close the dialog before the host is notified.
			dismiss();
			// listener is null after onDetach runs, and then the callback is skipped.
			if (listener != null) {
				AppUtils.sleep(50L);
				listener.onDialogClosed();
			}
		}
	}

}
