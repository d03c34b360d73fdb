/*
 * Shows a single-choice list with one row per AudioSpa.BassMode, each row a radio button with that
 * mode's title and detail. ensureItems builds the TrackConfig entries on first use. The public
 * index selected is changed by a radio click and decides which row is checked and which entry
 * getSelectedItem returns.
 */
package com.calvirio.hifiapps.guihelper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvirio.hifiapps.DelayLTActivity;
import com.calvirio.hifiapps.DelayLTActivity.TrackConfig;
import com.calvirio.hifiapps.audio_spa.AudioSpa;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;

import java.util.ArrayList;

public class DelayListAdapter extends BaseAdapter {
	private static final String TAG = DelayListAdapter.class.getSimpleName();
	private DelayLTActivity activity;
	private ArrayList<TrackConfig> items = new ArrayList<DelayLTActivity.TrackConfig>();

	/**
	 * Index into items: getSelectedItem needs 0 <= selected < number of BassMode values, or get
	 * throws.
	 */
	public int selected = 0;

	public DelayListAdapter(DelayLTActivity activeIn) {
		activity = activeIn;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private void select(int pos, View v) {
		selected = pos;

		// Only the activity's trackAdapter is notified; rows read selected again when getView
		// rebuilds them.
		activity.trackAdapter.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		try {
			ensureItems();

			return items.size();
		} catch (Exception e) {
			Logger.logError(activity, TAG, "36494 ", e);
			// Errors are logged and reported as zero rows, so the list shows empty.
			return 0;
		}
	}

	/**
	 * Static, so every instance shares it; each constructor replaces it with one from its own
	 * activity.
	 */
	private static LayoutInflater inflater = null;

	private void ensureItems() {
		// Fills once, one entry per BassMode in declaration order, so a row's position equals that
		// mode's ordinal.
		if ((items == null) || (items.size() == 0)) {
			items.clear();

			for (AudioSpa.BassMode bm : AudioSpa.BassMode.values()) {
				TrackConfig c = new TrackConfig();

				c.mode = bm;

				items.add(c);
			}
		}
	}

	public TrackConfig getSelectedItem() {
		ensureItems();

		TrackConfig track = items.get(selected);
		return track;
	}

	@Override
	public Object getItem(int position) {
		ensureItems();

		return position;
	}

	@Override
	public long getItemId(int position) {
		ensureItems();

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;

		try {

			ensureItems();

			// convertView is not reused: each call inflates a new row.
			vi = inflater.inflate(R.layout.list_row_delay_lt, null);

			final TrackConfig e = items.get(position);

			TextView txtPer = vi.findViewById(R.id.textViewListRowDelayLTDetail);
			TextView descr = vi.findViewById(R.id.textViewListRowDelayLTTitle);

			txtPer.setText(e.mode.detail);
			descr.setText(e.mode.title);

			RadioButton radio = vi.findViewById(R.id.radioButtonListRowDelayLT);
			radio.setChecked(position == selected);

			radio.setOnClickListener(v -> select(position, v));

		} catch (Exception e) {
			Logger.logError(activity, TAG, "47865 ", e);
		}

		// If inflation throws, this is still the passed-in convertView, which may be null.
		return vi;
	}

}
