package com.talbebex.pulseworx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

/**
 * Lists the entries of the schedule chosen by the "schedIndex" extra so they can be opened, added
 * or deleted.
 */
public class ScheduleEntryList extends Activity implements PWXConnectListener, PWXScheduleListener, Spinner.SpinnerTimeoutCallback {
	Spinner _spinner;
	Schedule schedule;
	ScheduleEntryListAdapter adapter;
	PWXApplication _app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_entry_list);
		_app = (PWXApplication) getApplication();
		_spinner = new Spinner(this, this);
		
    	Intent intent = getIntent();
    	int schedIndex = intent.getIntExtra("schedIndex", 0);
		schedule = PWXApplication.schedules[schedIndex];
		setTitle("Schedule: " + schedule.name);

		ListView listView = (ListView) findViewById(R.id.entryList);
		// Appends the aux row that shows "Tap here to add a new entry". ScheduleMain strips aux
		// entries when this screen returns, because every onCreate adds one.
		schedule.entries.add( new ScheduleEntry(true) );
      	adapter = new ScheduleEntryListAdapter(this, R.layout.schedule_list_entry, schedIndex, schedule.entries);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onStart(){
		super.onStart();
        // Listen only while started, so schedule events reach this screen just while it is
        // visible.
        if( PWXApplication.scheduleListener != null ) PWXApplication.scheduleListener.add( this );
	}

	@Override
	public void onStop(){
		super.onStop();
        if( PWXApplication.scheduleListener != null ) PWXApplication.scheduleListener.remove( this );
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Runs when the entry editor returns; the adapter set entryBeingEdited before starting it.
		// A modified entry marks the schedule changed and stops counting as new. A new entry the
		// editor left unmodified is removed again, and the schedule's flag goes back to what it
		// was before the add.
		if(adapter.entryBeingEdited.isEntryModified){
	    	schedule.isModified = true;
	    	adapter.entryBeingEdited.isNewEntry = false;
		} else if(adapter.entryBeingEdited.isNewEntry){
			schedule.entries.remove(adapter.entryBeingEdited);
			schedule.isModified = adapter.entryModified;
		}
		adapter.entryBeingEdited = null;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void PWXServerStatus(ConnectStatus status) {
		// On a lost connection, return to the caller with the mainDisconnect extra set.
		switch(status){
		case DISCONNECTED:
		case CONNECT_FAILED:
		case NO_NETWORK:
        	// bomb out to the main menu
        	Intent menuIntent = getIntent(); 
        	menuIntent.putExtra("com.talbebex.pulseworx.mainDisconnect", "true");
        	setResult(Activity.RESULT_OK, menuIntent);
        	finish();
        	break;
    	default:
    		break;
		}
	}

	@Override
	public void SpinnerTimeout(PWXBase obj) {
	}

	@Override
	public void PWXSchedule(int event, Object data, PWXError error) {
		_spinner.stop();
	}
}
