/*
 * Lists option strings with one row highlighted, using the row layout given to the constructor and
 * its entryText view.
 */
package com.talbebex.pulseworx;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * One option_picker_list_entry row per option; the selected row is shown in yellow.
 */
public class OptionPickerListAdapter extends ArrayAdapter<String> {

	int _resource;
	/**
	 * A position fixed at construction; a value outside 0 to count-1, such as -1, highlights no
	 * row.
	 */
	int _selected;

	public OptionPickerListAdapter(Context context, int resource, String[] items, int selected) {
		super(context, resource, items);
		_resource = resource;
		_selected = selected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = vi.inflate(_resource, parent, false);
		}

		TextView text = (TextView) row.findViewById(R.id.entryText);
		text.setText(getItem(position));
		// Both colours are set for every row because a reused convertView keeps the colours of the
		// row it last showed.
		boolean selected = (position == _selected);
		row.setSelected(selected);
		row.setBackgroundColor(selected ? Color.YELLOW : Color.TRANSPARENT);
		text.setTextColor(selected ? Color.BLACK : Color.WHITE);
		return row;
	}
}
