/*
 * Loads the schedules from the gateway and lets the user pick one to edit, change the current one
 * or save. onCreate asks the application for the schedule list. Its SCHED_RETRIEVED event labels
 * the four buttons and then requests the current schedule, whose event shows that schedule's name.
 * Each schedule button opens the entry list with a fixed index. When that list returns, this
 * activity folds the schedule's modified flag into the application-wide flag, strips the
 * placeholder rows and shows or hides the save button. The listener is registered only between
 * onStart and onStop, so events that arrive while the activity is stopped are not seen here.
 */
package com.talbebex.pulseworx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Loads the four schedules, shows which one is current, opens one for editing and saves changes to
 * the gateway. Request code AR_SET_SCHED is set-current and AR_EDIT_SCHED is
 * edit-schedule.
 */
public class ScheduleMain extends Activity implements PWXScheduleListener,Spinner.SpinnerTimeoutCallback,PWXConnectListener {
	PWXApplication _app;
	/**
	 * One spinner serves every request; each PWXSchedule event stops it, whichever request it
	 * answers.
	 */
	Spinner _spinner;
    /**
     * Index of the schedule opened in ScheduleEntryList, read back when request AR_EDIT_SCHED
     * returns; it stays -1 until a schedule button is pressed.
     */
    static int scheduleBeingEdited = -1;
    int curSched;
    Schedule[] schedules = null;
    Button saveSched;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_main);
		_app = (PWXApplication) getApplication();
		_spinner = new Spinner(this, this);

		// mIPTimeout is a string setting; a value that is not an integer makes parseInt throw
		// NumberFormatException.
		int tmo = Integer.parseInt( PWXApplication.mIPTimeout );
        _spinner.start("Retrieving Schedules", tmo, null);
		// The answer arrives as PWXSchedule event SCHED_RETRIEVED, which then asks for the current
		// schedule.
		_app.getSchedule();
		
		setTitle("Schedules");
		
		Button setSched = (Button) findViewById(R.id.SetSchedule);
		setSched.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// start the set current schedule activity
				Intent intent = new Intent().setClass(ScheduleMain.this, SetCurrentSchedule.class);
				startActivityForResult(intent, PWXApplication.AR_SET_SCHED);
			}
		});

		saveSched = (Button) findViewById(R.id.saveButton);
		saveSched.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
		        // show spinner and request
				int tmo = Integer.parseInt( PWXApplication.mIPTimeout );
		        _spinner.start("Saving schedule to gateway...", tmo, null);
				_app.saveSchedule();
				
			}
		});
		// Reflects the application-wide flag, so edits left unsaved from an earlier visit still
		// show the button.
		showSaveButton();
        
        Button schedA = (Button) findViewById(R.id.schedA);
        schedA.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// Set before the activity starts because onActivityResult relies on this index to
            	// find which schedule to update; the extra below must carry the same number.
            	scheduleBeingEdited = 0;
            	Intent intent = new Intent().setClass(ScheduleMain.this, ScheduleEntryList.class);
            	intent.putExtra("schedIndex", 0);
            	startActivityForResult(intent, PWXApplication.AR_EDIT_SCHED); // start activity to edit sched
            }
        });
        Button schedB = (Button) findViewById(R.id.schedB);
        schedB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	scheduleBeingEdited = 1;
            	Intent intent = new Intent().setClass(ScheduleMain.this, ScheduleEntryList.class);
            	intent.putExtra("schedIndex", 1);
            	startActivityForResult(intent, PWXApplication.AR_EDIT_SCHED); // start activity to edit sched
            }
        });
        Button schedC = (Button) findViewById(R.id.schedC);
        schedC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	scheduleBeingEdited = 2;
            	Intent intent = new Intent().setClass(ScheduleMain.this, ScheduleEntryList.class);
            	intent.putExtra("schedIndex", 2);
            	startActivityForResult(intent, PWXApplication.AR_EDIT_SCHED); // start activity to edit sched
            }
        });
        Button schedD = (Button) findViewById(R.id.schedD);
        schedD.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	scheduleBeingEdited = 3;
            	Intent intent = new Intent().setClass(ScheduleMain.this, ScheduleEntryList.class);
            	intent.putExtra("schedIndex", 3);
            	startActivityForResult(intent, PWXApplication.AR_EDIT_SCHED); // start activity to edit sched
            }
        });
	}
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
	    super.onActivityResult(reqCode, resCode, data);
	    // Refreshes the current schedule whatever the result code, including when
	    // SetCurrentSchedule closed on a timeout.
	    if (reqCode == PWXApplication.AR_SET_SCHED) {
	        // show spinner and request
	    	int tmo = Integer.parseInt( PWXApplication.mIPTimeout );
	        _spinner.start("Retrieving Current Schedule", tmo, null);
			_app.getCurrentSchedule();
	    }
	    if(reqCode == PWXApplication.AR_EDIT_SCHED){
	    	// modifications are tracked by the entry list
	    	PWXApplication.scheduleIsModified |= schedules[scheduleBeingEdited].isModified;
	    	// ScheduleEntryList appends a placeholder entry each time it opens, so removing it
	    	// here keeps placeholders from piling up across visits.
	    	removeAddedEntries();	    	
	    	showSaveButton();
	    }
	}

	private void removeAddedEntries() {
    	// removeIf drops every placeholder, not just the first one it finds.
    	schedules[scheduleBeingEdited].entries.removeIf(entry -> entry.isAuxEntry);
	}

	private void showSaveButton() {
		if(PWXApplication.scheduleIsModified){
	    	saveSched.setVisibility(View.VISIBLE);
		} else {
			saveSched.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		
        if( PWXApplication.scheduleListener != null ) PWXApplication.scheduleListener.add( this );
	}

	@Override
	public void onStop(){
		super.onStop();
		
        if( PWXApplication.scheduleListener != null ) PWXApplication.scheduleListener.remove( this );
	}

	@Override
	public void PWXSchedule(int event, Object data, PWXError error) {
    	// Stopped before the switch so that events with no case below also clear the spinner.
    	_spinner.stop();
    	switch(event){
    	case PWXApplication.SCHED_RETRIEVED:
    		schedules = (Schedule[]) data;
    		Button b1 = (Button) findViewById(R.id.schedA);
            Button b2 = (Button) findViewById(R.id.schedB);
            Button b3 = (Button) findViewById(R.id.schedC);
            Button b4 = (Button) findViewById(R.id.schedD);
            // Assumes the delivered array has at least four schedules.
            b1.setText(schedules[0].name);
            b2.setText(schedules[1].name);
            b3.setText(schedules[2].name);
            b4.setText(schedules[3].name);
            
            int tmo = Integer.parseInt( PWXApplication.mIPTimeout );
	        _spinner.start("Retrieving Current Schedule", tmo, null);
			// Current schedule is requested only after the list arrives, because events SCHED_CUR_GET
			// and SCHED_CUR_SET index into schedules.
			_app.getCurrentSchedule();
    		break;
    	case PWXApplication.SCHED_CUR_SET:
		case PWXApplication.SCHED_CUR_GET:
	    	{
	            TextView cs = (TextView) findViewById(R.id.textViewCurSched);
	            // data is the Integer index of the current schedule, used directly as an index
	            // into schedules.
	            int idx = (Integer)data;
	            cs.setText( String.format( "Current Schedule: %s", schedules[idx].name ));
	    	}
    		break;
		case PWXApplication.SCHED_SAVE_ERROR:
			Toast.makeText(getBaseContext(), error.getMessage(), Toast.LENGTH_LONG).show();
			break;
		case PWXApplication.NO_SCHED:
        	// bomb out to the main menu
        	Intent intent = getIntent(); 
        	intent.putExtra("com.talbebex.pulseworx.noSchedule", "true");
        	setResult(Activity.RESULT_OK, intent);
    		finish();
    		break;
		case PWXApplication.SCHED_SAVED:
			// Visibility follows the application-wide flag, so the button hides only if that flag
			// was reset during the save.
			showSaveButton();
			Toast.makeText(getBaseContext(), "Schedule saved to the gateway", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	public void SpinnerTimeout(PWXBase obj) {
		// Only informs the user; the activity stays open and no request is retried.
		Toast.makeText(getBaseContext(), "Timeout waiting for Schedule", Toast.LENGTH_LONG).show();
	}

	@Override
	public void PWXServerStatus(ConnectStatus status) {
		switch(status){
		// Any of these three statuses finishes the activity with a flag extra, so the caller can
		// return to the main menu.
		case DISCONNECTED:
		case CONNECT_FAILED:
		case NO_NETWORK:
        	// bomb out to the main menu
        	Intent intent = getIntent(); 
        	intent.putExtra("com.talbebex.pulseworx.mainDisconnect", "true");
        	setResult(Activity.RESULT_OK, intent);
    		finish();
    		break;
		default:
    		break;
		}
	}
}
