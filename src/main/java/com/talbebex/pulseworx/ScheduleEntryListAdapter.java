package com.talbebex.pulseworx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Rows map one to one to the schedule's entries, with the aux row last. A tap opens
 * ScheduleEntryEditor with request code AR_EDIT_SCHED_ENTRY. entryBeingEdited tells
 * ScheduleEntryList which entry to keep or drop when it returns.
 */
public class ScheduleEntryListAdapter extends ArrayAdapter<ScheduleEntry> {
    int _resource;
    int _newpos = -1;
    List<ScheduleEntry> _entries;
    Activity _activity;
    ScheduleEntry entry;
    int _schedIndex;
    public ScheduleEntry entryBeingEdited;
    public boolean entryModified;

    public ScheduleEntryListAdapter(Context context, int resource, 
					int schedIndex,
                    List<ScheduleEntry> entries) {
			super(context, resource, entries);
			_resource = resource;
			_activity = (Activity)context;
			_entries = entries;
			_schedIndex = schedIndex;
        }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout entryView;
	
		if (convertView == null) {
			// inflate a new view
			entryView = new RelativeLayout(getContext());
	
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(_resource, entryView, true); 
		} else {
			entryView = (RelativeLayout) convertView;
		}
		
		// setup delete button
		ImageButton deleteButton = (ImageButton)entryView.findViewById(R.id.buttonDelete);
		// Listeners are set again on every bind because rows are recycled; position is the one
		// captured for this bind.
		deleteButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
				// ask for confirmation on delete
				AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
				builder.setMessage("Delete this entry?")
					.setTitle( _entries.get(position).describeEntryAction() );
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	// Marks the schedule changed so ScheduleMain shows Save when this list
	                	// closes.
	                	PWXApplication.schedules[_schedIndex].isModified=true;
	                	_entries.remove(position);
	                	notifyDataSetInvalidated();
	                	notifyDataSetChanged();
	                }
	            });
				builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	// we pressed no
	                }
	            });
				AlertDialog ad = builder.create();
				ad.show();
            }
		});
	
		// The click listeners read the row position back from this tag to find the entry index.
		entryView.setTag(position);
		
		// setup title view
		TextView titleView = (TextView) entryView.findViewById(R.id.title); 
		TextView subTitleView = (TextView) entryView.findViewById(R.id.subTitle);
		// entry is overwritten on each bind, so it only refers to this row during this call.
		entry = _entries.get(position);
		if (!entry.isAuxEntry) {
			titleView.setText(entry.describeEntryAction());
			subTitleView.setText(entry.describeEntryTiming());
			titleView.setVisibility(View.VISIBLE);
			titleView.setTextColor(Color.WHITE);
			subTitleView.setTextColor(Color.LTGRAY);
			titleView.setGravity(Gravity.NO_GRAVITY);
			subTitleView.setGravity(Gravity.NO_GRAVITY);
			entryView.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Schedule schedule = PWXApplication.schedules[_schedIndex];
						// when clicked here, we need to start the edit activity
						entryBeingEdited = schedule.entries.get((Integer) layout.getTag());						
						Intent intent = new Intent().setClass(_activity, ScheduleEntryEditor.class);
						intent.putExtra("schedIndex", _schedIndex);
						intent.putExtra("entryIndex", ((Integer) layout.getTag()).intValue());
						_activity.startActivityForResult(intent, PWXApplication.AR_EDIT_SCHED_ENTRY);
					}
				private View layout;
				// Keeps the row view so onClick can read its tag. It returns the listener so the
				// call can sit inside setOnClickListener.
				public View.OnClickListener setLayout(View l) { layout = l; return this;}
			}.setLayout(entryView));
			// Only real entries can be deleted; the aux row hides the button below.
			deleteButton.setVisibility(View.VISIBLE);
			
		} else {
			// show the + new entry message
			titleView.setVisibility(View.INVISIBLE); // hide the title
			subTitleView.setText("Tap here to add a new entry");
			titleView.setTextColor(Color.GREEN);
			subTitleView.setTextColor(Color.GREEN);
			subTitleView.setGravity(Gravity.CENTER);
			entryView.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							// Marked changed before editing, the flag kept first in entryModified. If
							// the editor returns unmodified, ScheduleEntryList removes the entry and
							// restores the flag.
							entryModified = PWXApplication.schedules[_schedIndex].isModified;
							PWXApplication.schedules[_schedIndex].isModified=true;
							// if clicked here, create a new entry before pos
							ScheduleEntry newEntry = new ScheduleEntry();
							entryBeingEdited = newEntry;
							newEntry.isNewEntry = true;
							newEntry.sid = _schedIndex;
							// New entries start on the app's default link rather than the 0xff
							// from setDefaults.
							newEntry.eventLink = PWXApplication.app.defaultLink(); 
							// Inserting at the aux row's position pushes it down one, so the new
							// entry sits at the index sent as entryIndex.
							_entries.add(position, newEntry);
							Intent intent = new Intent().setClass(_activity, ScheduleEntryEditor.class);
							intent.putExtra("schedIndex", _schedIndex);
							intent.putExtra("entryIndex", ((Integer) layout.getTag()).intValue());
							_activity.startActivityForResult(intent, PWXApplication.AR_EDIT_SCHED_ENTRY);
						}
					private View layout;
					public View.OnClickListener setLayout(View l) { layout = l; return this;}
				}.setLayout(entryView));
			// hide the delete button
			deleteButton.setVisibility(View.GONE);
		}
		return entryView;
	}
}
