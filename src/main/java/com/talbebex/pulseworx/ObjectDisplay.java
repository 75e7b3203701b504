/*
 * Shows one device from the loaded design and lets the user control it. onCreate looks the device
 * up by the id and channel extras, inflates the layout the device names (falling back to
 * "missing"), finds widgets by tag, and wires the bulb, dim and On/Off controls. Each of these
 * controls sends a command to the device and starts a response spinner. Device updates arrive
 * through onPWXUpdate, which stops the spinner and redraws through showObjectState; the update and
 * connection listeners are registered in onStart and removed in onStop. A failed connect, no
 * network or a disconnect ends the screen with a mainDisconnect extra, and without a loaded design
 * it jumps to the home folder list instead.
 */
package com.talbebex.pulseworx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class ObjectDisplay extends Activity implements PWXConnectListener, PWXUpdateListener, Spinner.SpinnerTimeoutCallback
	{
	static final int AR_THRM_FAN = 1 ; 
	static final int AR_THRM_MODE = 2;
	
	private Context _ctx;
	/**
	 * Level last read from the device in onCreate or last sent from the dim bar on release.
	 */
	private int laststate = 0;
	/**
	 * Object id and channel taken from the intent extras, each 0 when the extra is absent;
	 * together they select the device in PWXApplication.findPWXObject.
	 */
	int pwxObjId = 0;
	int pwxObjChan = 0;
	PWXBase pwxObject;
    /**
     * Starts true and is only ever cleared, by showDeviceState when no "<icon>_on"/"<icon>_off"
     * drawable exists. While false, the State view's background colour shows the level instead of
     * an icon.
     */
    boolean haveStateIcon = true;
	/**
	 * Response indicator started after every command; it is stopped by the next device update and
	 * in onStop.
	 */
	Spinner _spinner;
    
    TextView nameView;
    TextView fnameView;
    ImageView iconView;
    RelativeLayout stateview;
	SeekBar dimview;
    Button buttononview;
    Button buttonoffview;
    /**
     * Buttons tagged "Bulb1" to "Bulb8" in the inflated layout; any of them is null when the
     * layout lacks that tag.
     */
    Button Bulb1;
    Button Bulb2;
    Button Bulb3;
   	Button Bulb4;
   	Button Bulb5;
   	Button Bulb6;
   	Button Bulb7;
   	Button Bulb8;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        if(PWXApplication.devMode)Log.d("PWX", "ObjectDisplay.onCreate" );
        
        // Without a loaded design there is nothing to look up, so control passes to the home list;
        // showHomeDisplay finishes this activity.
        if(!PWXApplication.appState.designLoaded)
        {
        	if(PWXApplication.devMode)
        		Log.d("PWX", "ObjectDisplay.onCreate and designLoaded == false");	
    		showHomeDisplay();
        }
        else
        {
        	_ctx = getBaseContext();

        	// get object id that was sent by calling object in extras
        	Intent intent = getIntent();
        	pwxObjId = intent.getIntExtra("com.talbebex.pulseworx.objectid", 0);
        	pwxObjChan = intent.getIntExtra("com.talbebex.pulseworx.objectChan", 0);
        
	        // go get the object
	        pwxObject = PWXApplication.findPWXObject(pwxObjId,pwxObjChan);
        
	        // finish() does not return from onCreate, so the else branch is what keeps the rest of
	        // setup from running without a device or layout name.
	        if(pwxObject == null || pwxObject.getLayoutName() == null)
	        	finish();
	        else
	        {
	        	laststate = pwxObject.getState();
	        
	        	// Lowercased before lookup, so a layout name such as "OnOffDim" resolves to the
	        	// resource layout/onoffdim; the lowercase name is also compared later against
	        	// "onoff" and "onoffdim".
	        	layoutname = pwxObject.getLayoutName().toLowerCase();

	        	int layoutidint = _ctx.getResources().getIdentifier("com.talbebex.pulseworx:layout/" + layoutname, "", "");
	        	// getIdentifier returns 0 for an unknown name, so any device whose layout is not
	        	// packaged is shown with layout/missing.
	        	if(layoutidint == 0)
	        		layoutidint = _ctx.getResources().getIdentifier("com.talbebex.pulseworx:layout/missing", "", "");
	        
	        	// Inflating into a fresh RelativeLayout held in layoutview lets every widget below
	        	// be found by tag instead of by id.
	        	layoutview = new RelativeLayout(_ctx);
	            // The spinner is given this activity, which implements
	            // Spinner.SpinnerTimeoutCallback, so its timeout arrives in SpinnerTimeout.
	            _spinner = new Spinner(this, this);
	            
	            LayoutInflater vi = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            vi.inflate(layoutidint, layoutview, true);
	            setContentView(layoutview);
            
	            // findViewWithTag returns null for a tag the layout does not have, which is why
	            // most uses of these views are guarded by null checks.
	            nameView = (TextView)layoutview.findViewWithTag("Name");
	            fnameView = (TextView)layoutview.findViewWithTag("FolderName");
	            iconView = (ImageView)layoutview.findViewWithTag("Icon");
	            stateview = (RelativeLayout)layoutview.findViewWithTag("State");
	            setTitle(pwxObject.getFolderName() + " - " + pwxObject.getName());
            
            	// Looks up tags "Bulb1" to "Bulb8" and stores each in the matching field.
            	// showObjectState and setTextButtons then address them by button index 0 to 7.
            	for(int i = 1;i <= 8;i++)
	            {
	                Button bulbview = (Button)layoutview.findViewWithTag("Bulb" + i);
                
	                switch(i)
	                {
	                case 1:
	                    Bulb1 = bulbview;
	                    break;
	                case 2:
	                    Bulb2 = bulbview;
	                    break;
	                case 3:
	                    Bulb3 = bulbview;
	                    break;
	                case 4:
	                    Bulb4 = bulbview;
	                    break;
	                case 5:
	                    Bulb5 = bulbview;
	                    break;
	                case 6:
	                    Bulb6 = bulbview;
	                    break;
	                case 7:
	                    Bulb7 = bulbview;
	                    break;
	                case 8:
	                    Bulb8 = bulbview;
                    	break;
                	}
                
                	if(bulbview != null)
                	{
	                	// Only the first getButtonCount() bulbs are visible. For example, with 3
	                	// buttons Bulb4 to Bulb8 are set INVISIBLE but still keep their place in
	                	// the layout. pwxObject must be a PWXDevice here or the cast throws
	                	// ClassCastException.
	                	bulbview.setVisibility((i <= ((PWXDevice) pwxObject).getButtonCount() ? View.VISIBLE : View.INVISIBLE)); 
	                	bulbview.setOnClickListener(new View.OnClickListener() 
		                	{
		                    public void onClick(View v) 
		                    {
		                        // A positive vibration setting gives a haptic pulse of that many
		                        // milliseconds before the command is sent.
		                        if(PWXApplication.vibration > 0)
		                    	{
		                        	Vibrator viber = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		                        	viber.vibrate(PWXApplication.vibration);
		                    	}
		                        String tag = (String)v.getTag();
		                        // The key index comes from the fifth character of the tag: "Bulb3"
		                        // yields '3', which gives key 2. Reading one character works
		                        // because the suffixes are the single digits 1 to 8.
		                        int key = Integer.parseInt(String.valueOf(tag.charAt(4))) - 1;
		                        // Only a controller sends a keypress, but the response timer starts for
		                        // every kind.
		                        switch(pwxObject.getKind())
		                        {
		                        case PWXBase.PWX_CONTROLLER:
		                            ((PWXDevice)pwxObject).keypress(key);
		                            break;
		                        }
		                        startResponseTimer(pwxObject);
		                    	}
		                	});
                	}
            	}
            
            	dimview = (SeekBar)layoutview.findViewWithTag("Dim");
            	if(dimview != null)
        		{
            		// The progress is set before the listener is attached, so this initial value
            		// does not trigger onProgressChanged.
            		dimview.setProgress(pwxObject.getState());
            		dimview.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
    	                {
    	                public void onStopTrackingTouch(SeekBar seekBar)
    	                {
    	                    if(PWXApplication.vibration > 0)
    	                	{
    	                    	Vibrator viber = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
    	                    	viber.vibrate(PWXApplication.vibration);
    	                	}
    	                    // Only releasing the bar sends a level to the device. While dragging,
    	                    // onProgressChanged updates the local state and colour and sends
    	                    // nothing.
    	                    pwxObject.setState(seekBar.getProgress());
    	                    laststate = seekBar.getProgress();
    	                    ((PWXDevice)pwxObject).dimToLevel(laststate);
    	                    startResponseTimer(pwxObject);
    	                	}
    
    	                public void onStartTrackingTouch(SeekBar seekBar){}

    	                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    	                {
    	                    // turn SeekBar value into color
    	                    pwxObject.setState(progress);
    	                    // When a state icon was found, the icon shows on/off by itself and the
    	                    // background tint is skipped.
    	                    if(!haveStateIcon) 
    	                	{
    	                		switch(pwxObject.getState())
    	                		{
    	                		case 0:
    	                			stateview.setBackgroundColor(PWXApplication.bg_color);
    	                			break;
    	                		case 100:
    	                			// bright yellow bkgd at 100%
    	                			stateview.setBackgroundResource(R.color.yellow);
    	                			break;
    	                		default:
    	                			// yellow (0xffff00) with alpha growing with the dim level
    	                			int dimclr = pwxObject.getState() * 2;
    	                			dimclr = (dimclr << 24) | 0xffff00;
    	                			stateview.setBackgroundColor(dimclr);
    	                			break;
    	                		}
    	                	}
    	                	// Requests a fresh layout pass for the State view after its background
    	                	// changed.
    	                	stateview.forceLayout();
    	                }
                	});
        		}
                
                // On and Off are only wired when the layout has them; each sends its command and
                // starts the response spinner.
                buttononview = (Button)layoutview.findViewWithTag("On");
                if(buttononview != null)
                {
                    buttononview.setOnClickListener(new View.OnClickListener() 
	                {
	                    public void onClick(View v) 
	                    {
	                        if(PWXApplication.vibration > 0)
	                    	{
	                        	Vibrator viber = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	                        	viber.vibrate(PWXApplication.vibration);
	                    	}
	                        ((PWXDevice)pwxObject).turnOn();
	                        startResponseTimer(pwxObject);
	                    }
                	});
                }
                buttonoffview = (Button)layoutview.findViewWithTag("Off");
                if(buttonoffview != null)
                {
                    buttonoffview.setOnClickListener(new View.OnClickListener() 
	                {
	                    public void onClick(View v) 
	                    {
	                        if(PWXApplication.vibration > 0)
	                    	{
	                        	Vibrator viber = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	                        	viber.vibrate(PWXApplication.vibration);
	                    	}
	                        ((PWXDevice)pwxObject).turnOff();
	                        startResponseTimer(pwxObject);
	                    }
	                });
                }
    
                // Layouts onoff and onoffdim keep their own button text. Every other layout gets
                // the device's button names on its bulbs.
                boolean haveDim = layoutname.equals("onoff") || layoutname.equals("onoffdim");
                if(!haveDim)
                	setTextButtons((PWXDevice)pwxObject);
                // Paints the initial state once all views are found, before any update arrives.
                showObjectState();
	        }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Registers for device updates and connection status while the screen is visible; onStop
        // undoes both, so a stopped screen receives neither.
        PWXApplication.visibleUpdateListener.add(this);
        if(PWXApplication.connectListener != null)
        	PWXApplication.connectListener.add(this);
        // layoutview is null if onCreate returned before inflating.
        if(layoutview != null)
        {
        	layoutview.setBackgroundColor(PWXApplication.bg_color);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Stops any running response spinner before the listeners are dropped.
        _spinner.stop();
        PWXApplication.visibleUpdateListener.remove(this);        
        if(PWXApplication.connectListener != null)
        	PWXApplication.connectListener.remove(this);
    }

    @Override
    protected void onDestroy()
    {
        if(PWXApplication.devMode)Log.d("PWX", "ObjectDisplay.onDestroy");

        // Closes any activity this one started for a result with request code 1 or 200.
        finishActivity(1);
        finishActivity(200);       
        if(PWXApplication.connectListener != null)
        	PWXApplication.connectListener.remove(this);        
        super.onDestroy();        
    }

    /**
     * Picks the icon in three steps: "<icon>_on" or "<icon>_off" by state, then the bare icon
     * name, then the generic "onoff" drawable. For example, an icon name "Table Lamp" at state 0
     * tries table_lamp_off, then table_lamp, then onoff. It then tints the State view if needed
     * and sets the name label.
     */
    void showDeviceState() 
    {
    	// try to find a matching icon based on the object's icon name
        String lo_or_hi = (pwxObject.getState() == 0) ? "_off" : "_on";
        String iconBase =  pwxObject.getIconName().replace(" ", "_").toLowerCase();
        String iconName = iconBase + lo_or_hi;
        
        int iconidint = getBaseContext().getResources().getIdentifier(iconName, "drawable", "com.talbebex.pulseworx");
        
        if(iconidint == 0)
        {
            // Once cleared, this stays false for the life of the activity, so the colour tint is
            // used from then on, including for later state changes.
            haveStateIcon = false;  // we didn't find the icon
        	iconidint = getBaseContext().getResources().getIdentifier(iconBase, "drawable", "com.talbebex.pulseworx");
        }
        
        if(iconidint == 0)
        	iconidint = getBaseContext().getResources().getIdentifier("onoff", "drawable", "com.talbebex.pulseworx");

        if(iconView != null)
        	iconView.setImageResource(iconidint);
        
        // Uses the same level-to-colour mapping as the dim bar's onProgressChanged: the background
        // colour at 0, the yellow resource at 100, and yellow with alpha of twice the level in
        // between.
        if(stateview != null && !haveStateIcon)
        	switch(pwxObject.getState())
        	{
        	case 0:
        		stateview.setBackgroundColor(PWXApplication.bg_color);
        		break;
        	case 100:
    			// bright yellow bkgd at 100%
    			stateview.setBackgroundResource(R.color.yellow);
    			break;
        	default:
                // yellow (0xffff00) with alpha growing with the dim level
        		int dimclr = pwxObject.getState() * 2;
    			dimclr = (dimclr << 24) | 0xffff00;
        		stateview.setBackgroundColor(dimclr);
        		break;
        	}
          
        if(nameView != null) 
        {
        	nameView.setText(pwxObject.getName());
        	// The name label uses the application's foreground colour so it contrasts with
        	// bg_color, which onStart applies to the root view.
        	nameView.setTextColor(PWXApplication.fg_color);
        }
        
        // Hidden; the title set in onCreate already carries the folder name.
        if(fnameView != null) 
        	fnameView.setVisibility(View.INVISIBLE);
    }

	/**
	 * Runs for any non-null object update while this screen is visible. It does not compare obj
	 * with the shown device, so any update stops the spinner and redraws from pwxObject.
	 */
	public void onPWXUpdate(PWXBase obj) 
    {
		if(obj != null)
		{
			_spinner.stop();
			showObjectState();
		}
    }

  	/**
  	 * Redraws the icon, dim bar and control highlights from the device's current state. A lit
  	 * control gets a yellow tint with black text, and an unlit one dark grey with white text.
  	 */
  	private void showObjectState()
  	{
  		PWXDevice dev = (PWXDevice)pwxObject;
    	if(dev != null) 
    	{
    		showDeviceState();
    		// setProgress fires onProgressChanged, which writes the same level back into the
    		// device and recolours the State view.
    		if(dimview != null)
    			dimview.setProgress(pwxObject.getState());
    		// Both buttons must exist. The Off button is highlighted at state 0 and the On button
    		// at any other level.
    		if(buttononview != null && buttonoffview != null)
            {
    			if(dev.getState() == 0)
                {
                    buttononview.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
                    buttonoffview.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
                    buttononview.setTextColor(Color.WHITE);
                    buttonoffview.setTextColor(Color.BLACK);
                }
                else
                {
                    buttononview.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
                    buttonoffview.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
                    buttononview.setTextColor(Color.BLACK);
                    buttonoffview.setTextColor(Color.WHITE);
            	}
            }

    		// Button index i maps to Bulb(i+1) and its colour follows getButtonState(i), where 0
    		// is unlit. Indices from 8 upward fall to the default case and are ignored.
    		if(dev.getButtonCount() > 0)
    			for(int i = 0; i < dev.getButtonCount(); i++)
      			{			
	    			switch(i)
	          		{
	          		case 0:
	                    if(Bulb1 != null)
	                    	if(dev.getButtonState(i) == 0)
	                    	{
	                    		Bulb1.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
	                    		Bulb1.setTextColor(Color.WHITE);
	                    	}
	                    	else
	                    	{
	                    		Bulb1.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
	                    		Bulb1.setTextColor(Color.BLACK);
	                    	}
	                    break;
	          		case 1:
	                    if(Bulb2 != null)
	                    {
	                    	if(dev.getButtonState(i) == 0)
	                    	{
	                    		Bulb2.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
	                    		Bulb2.setTextColor(Color.WHITE);
	                    	}
	                    	else
	                    	{
	                    		Bulb2.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
	                    		Bulb2.setTextColor(Color.BLACK);
	                    	}
	                    }
	          			break;
	          		case 2:
	                    if(Bulb3 != null)
	                    {
	                    	if(dev.getButtonState(i) == 0)
	                    	{
	                    		Bulb3.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
	                    		Bulb3.setTextColor(Color.WHITE);
	                    	}
	                    	else
	                    	{
	                    		Bulb3.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
	                    		Bulb3.setTextColor(Color.BLACK);
	                    	}
	                    }
	          			break;
	          		case 3:
	                    if(Bulb4 != null)
	                    {
	                    	if(dev.getButtonState(i) == 0)
	                    	{
	                    		Bulb4.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
	                    		Bulb4.setTextColor(Color.WHITE);
	                    	}
	                    	else
	                    	{
	                    		Bulb4.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
	                    		Bulb4.setTextColor(Color.BLACK);
	                    	}
	                    }
	          			break;
	          		case 4:
	                    if(Bulb5 != null)
	                    {
	                    	if(dev.getButtonState(i) == 0)
	                    	{
	                    		Bulb5.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
	                    		Bulb5.setTextColor(Color.WHITE);
	                    	}
	                    	else
	                    	{
	                    		Bulb5.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
	                    		Bulb5.setTextColor(Color.BLACK);
	                    	}
	                    }
	          			break;
	          		case 5:
	                    if(Bulb6 != null)
	                    {
	                    	if(dev.getButtonState(i) == 0)
	                    	{
	                    		Bulb6.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
	                    		Bulb6.setTextColor(Color.WHITE);
	                    	}
	                    	else
	                    	{
	                    		Bulb6.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
	                    		Bulb6.setTextColor(Color.BLACK);
	                    	}
	                    }
	          			break;
	          		case 6:
	                    if(Bulb7 != null)
	                    {
	                    	if(dev.getButtonState(i) == 0)
	                    	{
	                    		Bulb7.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
	                    		Bulb7.setTextColor(Color.WHITE);
	                    	}
	                    	else
	                    	{
	                    		Bulb7.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
	                    		Bulb7.setTextColor(Color.BLACK);
	                    	}
	                    }
	          			break;
	          		case 7:
	                    if(Bulb8 != null)
	                    {
	                    	if(dev.getButtonState(i) == 0)
	                    	{
	                    		Bulb8.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
	                    		Bulb8.setTextColor(Color.WHITE);
	                    	}
	                    	else
	                    	{
	                    		Bulb8.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
	                    		Bulb8.setTextColor(Color.BLACK);
	                    	}
	                    }
	          			break;
	          		default:
	          			break;
	          		}
	    		}    		
    	}
  	}

  	/**
  	 * Labels the bulbs with the device's button names, index i going to Bulb(i+1). Names past the
  	 * eighth button and bulbs missing from the layout are skipped.
  	 */
  	private void setTextButtons(PWXDevice object)
  	{   		
    	if(object.getButtonCount() > 0)
    	{
    		for(int i = 0; i < object.getButtonCount(); i++)
            {
    			switch(i)
          		{
          		case 0:
                    if(Bulb1 != null)
                    	Bulb1.setText(object.getButtonName(i));
          			break;
          		case 1:
                    if(Bulb2 != null)
                    	Bulb2.setText(object.getButtonName(i));
          			break;
          		case 2:
                    if(Bulb3 != null)
                    	Bulb3.setText(object.getButtonName(i));
          			break;
          		case 3:
                    if(Bulb4 != null)
                    	Bulb4.setText(object.getButtonName(i));
          			break;
          		case 4:
                    if(Bulb5 != null)
                    	Bulb5.setText(object.getButtonName(i));
          			break;
          		case 5:
                    if(Bulb6 != null)
                    	Bulb6.setText(object.getButtonName(i));
          			break;
          		case 6:
                    if(Bulb7 != null)
                    	Bulb7.setText(object.getButtonName(i));
          			break;
          		case 7:
                    if(Bulb8 != null)
                    	Bulb8.setText(object.getButtonName(i));
          			break;
          		default:
          			break;
          		}
            }
    	}
	}

  	/**
  	 * A failed connect, no network or a disconnect ends this screen with RESULT_OK and
  	 * mainDisconnect set to "true". Any other status leaves the screen open.
  	 */
  	public void PWXServerStatus(PWXConnectListener.ConnectStatus status)
  	{
        boolean goback = false;
        
        switch(status)
        {
        case CONNECT_FAILED:
            goback = true;
            break;
        case NO_NETWORK:
        	goback = true;
            break;
        case DISCONNECTED:
        	goback = true;
            break;
        }

        if(goback)
        {
            // The result reuses the launching intent, so the caller also gets back the objectid
            // and objectChan extras it sent.
            Intent intent = getIntent();
            intent.putExtra("com.talbebex.pulseworx.mainDisconnect", "true");
            setResult(RESULT_OK, intent);
            finish();
        }
  	}
  	
    /**
     * Adds no handling of its own beyond the superclass call.
     */
    public void onActivityResult(int reqCode, int resCode, Intent data)
    {
        super.onActivityResult(reqCode, resCode, data);
 	}

    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.objectdisplaymenu, menu);
        // The connect item is always shown as Disconnect with a close icon, and choosing it ends
        // the screen the same way a lost connection does.
        menu.findItem(R.id.menu_connect).setTitle("Disconnect");
        menu.findItem(R.id.menu_connect).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        menu.findItem(R.id.menu_sched).setIcon(android.R.drawable.ic_menu_week);
        menu.findItem(R.id.menu_object_help).setIcon(android.R.drawable.ic_menu_help);        
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) 
    {
        if(PWXApplication.vibration > 0)
    	{
        	Vibrator viber = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        	viber.vibrate(PWXApplication.vibration);
    	}
        switch(item.getItemId()) 
        {
        case R.id.menu_connect:
        	Intent intent = getIntent();
        	intent.putExtra("com.talbebex.pulseworx.mainDisconnect", "true");
        	setResult(RESULT_OK, intent);
        	finish();
            break;
        case R.id.menu_sched:
        	// The schedule and help screens are started without a request code, so their results
        	// are not returned to onActivityResult.
        	intent =  new Intent().setClass(this, ScheduleMain.class);
            startActivity(intent);
            break;
        case R.id.menu_object_help:
        	intent =  new Intent().setClass(this, HelpDevice.class);
            startActivity(intent);
            break;
        }
        return true;
    }

    /**
     * The timeout is PWXApplication.mIPTimeout parsed as an integer on every call, and a
     * non-numeric setting throws NumberFormatException. The object is passed along so that a
     * timeout can name it.
     */
    private void startResponseTimer(PWXBase obj)
    {
        int tmo = Integer.parseInt(PWXApplication.mIPTimeout);
        
        _spinner.start("...", tmo, obj);
    }
    
    /**
     * Spinner timeout callback. It shows a short toast naming the object, such as "Timeout waiting
     * for Kitchen", and does nothing for a null object.
     */
    public void SpinnerTimeout(PWXBase obj)
    {
        if(obj != null)
        	Toast.makeText(getBaseContext(), "Timeout waiting for " + obj.getName(), Toast.LENGTH_SHORT).show();
    }

    /**
     * When a home display name is set, opens the home folder list as the root of a cleared task,
     * flagged as the base activity. This screen finishes in either case.
     */
    private void showHomeDisplay()
    {
	    if(PWXApplication.appState.homeDisplayName != null)
		    {
		    Intent intent = new Intent(getBaseContext(), ObjectListDisplay.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("com.talbebex.pulseworx.foldername", PWXApplication.appState.homeDisplayName);
	        intent.putExtra("com.talbebex.pulseworx.BaseActivity", true);
		    startActivity(intent);
		    }
		finish();
	    }
    
    /**
     * Lowercased layout name from the device, set in onCreate and used to decide whether bulbs get
     * text labels.
     */
    String layoutname;
	/**
	 * Root of the inflated layout. It stays null until onCreate inflates it, which onStart checks
	 * before setting the background colour.
	 */
	private RelativeLayout layoutview;
    }
