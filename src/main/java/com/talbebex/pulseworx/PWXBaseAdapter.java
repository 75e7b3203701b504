/*
 * Turns a list of PWXBase objects into grid cells and handles taps on them. getView builds or
 * reuses a cell, tags it with its position and picks a drawable from the object's icon name and
 * state. It colours the label from the application colours and attaches click listeners. Taps go
 * through doClickBehavior: display objects open a nested ObjectListDisplay, and other objects act
 * on their short or long tap action by toggling or by opening ObjectDisplay.
 */
package com.talbebex.pulseworx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class PWXBaseAdapter extends ArrayAdapter<PWXBase> {

	int _resource;
	Activity _activity;
	List<PWXBase> _objects;
	String _displayName;
	boolean _twoPartNames;
	Spinner _spinner;
	
	public PWXBaseAdapter(Context context, int resource, List<PWXBase> objects,
			String displayName, boolean twoPartNames, Spinner spinner) {
		super(context, resource, objects);
		_resource = resource;
		_activity = (Activity) context;
		_objects = objects;
		_displayName = displayName;
		_twoPartNames = twoPartNames;
		_spinner = spinner;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout objectcellview;
		
		if (convertView == null) {
			// A new cell is a RelativeLayout wrapping the inflated resource; a recycled
			// convertView is cast back as that same wrapper.
			objectcellview = new RelativeLayout(getContext());
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(_resource, objectcellview, true);
		} else {
			objectcellview = (RelativeLayout) convertView;
		}
		
		// The tag is reset on every bind because recycled cells move between positions, and
		// doClickBehavior reads it to find the object.
		objectcellview.setTag(Integer.valueOf(position));
		
		PWXBase obj = _objects.get(position);
		// Records the list being shown; PWXBase.getFolderName falls back to it when an object has
		// no folder, which changes the object's command name.
		obj.setCurrentDisplay(_displayName);
		
		TextView nameView = (TextView) objectcellview.findViewById(R.id.foldername);
		ImageView iconView = (ImageView) objectcellview.findViewById(R.id.foldericon);
		
		RelativeLayout stateView = (RelativeLayout) objectcellview.findViewWithTag("State");
		RelativeLayout layout = (RelativeLayout)objectcellview.findViewWithTag("Suspense");
		
		String suffix;
		int resid;
		// An icon state of 0 picks "_off"; any other value, including a negative one, picks "_on".
		if (obj.getIconState() == 0) {
			suffix = "_off";
		} else {
			suffix = "_on";
		}
		// Example: icon "Table Lamp" in state 1 looks up "table_lamp_on", then "table_lamp", then
		// "onoff".
		String iconBase = obj.getIconName().replace(" ", "_").toLowerCase();
		resid = getContext().getResources().getIdentifier(iconBase + suffix, "drawable", "com.talbebex.pulseworx");
		if (resid == 0) {
			// Then we might just have directory icon - no _on or _off - but that is ok
			resid = getContext().getResources().getIdentifier(iconBase, "drawable", "com.talbebex.pulseworx");
		}
		if (resid == 0) {
			// Technical failure - use default off image
			resid = getContext().getResources().getIdentifier("onoff", "drawable", "com.talbebex.pulseworx");
		}
		
		iconView.setImageResource(resid);
		
		nameView.setText(obj.getCurrentIconLabel(obj.isDevice() ? _twoPartNames : false));

		
		stateView.setBackgroundColor(PWXApplication.bg_color);
		nameView.setTextColor(PWXApplication.fg_color);		
		
		// Uses the logical state, not the icon state, so a non-zero state highlights the label
		// even when a custom icon state is 0.
		if (obj.getState() != 0) {
			nameView.setTextColor(PWXApplication.folder_on_color);
		}

		objectcellview.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick (View v) {
					doClickBehavior (v, true);
					return true;
			}
		});
		
		objectcellview.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
					doClickBehavior (v, false);
			}
		});
				
		return objectcellview;
	}
	
	private void doClickBehavior(View v, boolean longClick) {

		if (PWXApplication.vibration > 0) {
			Vibrator vibrator = (Vibrator)_activity.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(PWXApplication.vibration);
		}
		
		int pos = (Integer) v.getTag();
		PWXBase obj = _objects.get(pos);
		
		int action;
		if (longClick) {
			action = obj.getLongTapAction();
		} else {
			action = obj.getShortTapAction();
		}

		if (obj.isDisplay()) {
			// Always display display page
			showDisplayIcons((PWXDisplay) obj);
			
		} else {
			// Any object that is not a display is cast to PWXDevice, so the list must hold only
			// PWXDisplay or PWXDevice instances.
			PWXDevice dev = (PWXDevice) obj;
			switch (action) {
			case PWXBase.TAP_ACTION_NOTHING:
				// Do nothing
				break;
			case PWXBase.TAP_ACTION_POPUP:
				// Inert objects have no layout, so the popup is skipped for them.
				if (!dev.isInert()) {
					showDeviceControlPage(dev);
				}
				break;
			case PWXBase.TAP_ACTION_TOGGLE:
				
				// Toggle acts directly only on plain devices: a state above 0 turns the device
				// off, otherwise on. Groups and controllers open their control page, and inert or
				// other kinds do nothing.
				switch (dev.getKind()) {
				case PWXBase.PWX_DEVICE:
					if (dev.getState() > 0) {
						dev.turnOff();
					} else {
						dev.turnOn();
					}
					break;
				case PWXBase.PWX_GROUP:
				case PWXBase.PWX_CONTROLLER:
					showDeviceControlPage(dev);
					break;
				}
				break;
			}
		}
	}
	
	private void showDisplayIcons(PWXDisplay disp) {
		Intent intent = new Intent(getContext(), ObjectListDisplay.class);
		intent.putExtra("com.talbebex.pulseworx.foldername", disp.getName());
		// The nested list is started for a result under AR_SHOW_DISPLAY on the hosting activity.
		_activity.startActivityForResult(intent, PWXApplication.AR_SHOW_DISPLAY);
	}
	
	// Open the control page for this object
	private void showDeviceControlPage (PWXBase obj) {
		Intent intent = new Intent(getContext(), ObjectDisplay.class);
		// Object id and channel are passed together as extras, and the result comes back under
		// AR_SHOW_DEVICE to the hosting activity.
		intent.putExtra("com.talbebex.pulseworx.objectid", obj.getObjectId());
		intent.putExtra("com.talbebex.pulseworx.objectChan", obj.getChannel());
		_activity.startActivityForResult(intent, PWXApplication.AR_SHOW_DEVICE);

	}
	
}
