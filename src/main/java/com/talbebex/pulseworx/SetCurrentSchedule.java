/*
 * Lets the user choose which of four schedules is current. Names come from the application's
 * schedule array, and the current one is highlighted. A tap starts the spinner and asks the
 * application to set that index. The SCHED_CUR_SET reply highlights the index it returns, shows
 * any error and closes the activity. A timeout also closes it. Schedule events reach it only
 * between onStart and onStop.
 */
package com.talbebex.pulseworx;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class SetCurrentSchedule extends Activity implements PWXScheduleListener,Spinner.SpinnerTimeoutCallback {
	Spinner _spinner;
	/**
	 * The buttons are kept as fields because showCurSchd recolours them after creation.
	 */
	Button b1;
	Button b2;
	Button b3;
	Button b4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_current_schedule);
		
		_spinner = new Spinner(this, this);

		b1 = (Button) findViewById(R.id.schedA);
        b2 = (Button) findViewById(R.id.schedB);
        b3 = (Button) findViewById(R.id.schedC);
        b4 = (Button) findViewById(R.id.schedD);
        
        // Reads the application's shared array, which must hold at least four schedules before
        // this activity opens.
        Schedule[] schedules = PWXApplication.schedules;
        
        b1.setText(schedules[0].name);
        b2.setText(schedules[1].name);
        b3.setText(schedules[2].name);
        b4.setText(schedules[3].name);

        // Highlights the stored current schedule right away, before any reply arrives.
        showCurSchd(PWXApplication.curSchedule);
        
        b1.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
				// when clicked, select schedule,set it as current & finish
				int tmo = Integer.parseInt( PWXApplication.mIPTimeout );
		        _spinner.start("Selecing Schedule", tmo, null);
				// The button's index is the schedule index sent; the reply arrives as event SCHED_CUR_SET
				// in PWXSchedule.
				PWXApplication.app.setCurrentSchedule(0);
			}
	    });
	    
	    // Same flow as the first button, with schedule index 1.
	    b2.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View view) {
				// when clicked, select schedule,set it as current & finish
	    		int tmo = Integer.parseInt( PWXApplication.mIPTimeout );
		        _spinner.start("Selecing Schedule", tmo, null);
				PWXApplication.app.setCurrentSchedule(1);
			}
	    });
	    
	    b3.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View view) {
				// when clicked, select schedule,set it as current & finish
	    		int tmo = Integer.parseInt( PWXApplication.mIPTimeout );
		        _spinner.start("Selecing Schedule", tmo, null);
				PWXApplication.app.setCurrentSchedule(2);
			}
		});
	    
	    b4.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View view) {
				// when clicked, select schedule,set it as current & finish
	    		int tmo = Integer.parseInt( PWXApplication.mIPTimeout );
		        _spinner.start("Selecing Schedule", tmo, null);
				PWXApplication.app.setCurrentSchedule(3);
			}
		});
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
    	// Stopped for every event; only SCHED_CUR_SET acts further.
    	_spinner.stop();
    	switch(event){
		case PWXApplication.SCHED_CUR_SET:
			// The highlight uses the index sent back in the event, not the button that was
			// pressed.
			showCurSchd( (Integer) data );
            if( error != null ) Toast.makeText(getBaseContext(), error.getMessage(), Toast.LENGTH_LONG).show();
    		// Finishes even when an error came back, after its message is shown.
    		finish();   // set returned, get out of here
			break;
		default:
			break;
		}
	}
	
	/**
	 * Tints the button at index curSched yellow with black text and the rest dark gray with white
	 * text. For curSched 2, the third button turns yellow. A value outside 0 to 3 leaves all four
	 * gray.
	 */
	void showCurSchd(int curSched){
		Button[] b = {b1, b2, b3, b4};
        for( int i = 0; i < 4; ++i ){
            if( i == curSched ){
                // SRC_ATOP colours only where the existing background drawable is drawn, so its
                // shape is kept.
                b[i].getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
                b[i].setTextColor( Color.BLACK );
            } else {
            	b[i].getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
            	b[i].setTextColor( Color.WHITE );
            }
        }
	}
	
	@Override
	public void SpinnerTimeout(PWXBase obj) {
		// Closes without a selection.
		Toast.makeText(getBaseContext(), "Timeout waiting for Connection", Toast.LENGTH_LONG).show();
		// Closes without a selection. ScheduleMain still requests the current schedule when
		// request AR_SET_SCHED returns.
		finish();
	}
}
