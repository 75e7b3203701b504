/*
 * Opening activity that shows a splash screen, connects to the gateway and then hands off to the
 * home display list. The menu's connect item starts a timed spinner and asks PWXApplication to
 * connect or disconnect. Connection outcomes come back through PWXServerStatus, which stops the
 * spinner and then warns the user, opens Settings, or, on success, resolves the home display and
 * replaces this activity with an ObjectListDisplay. The activity is in
 * PWXApplication.connectListener only between onStart and onStop. Returning from Settings re-reads
 * the preferences and reconnects when the home display choice changed while connected.
 */
package com.talbebex.pulseworx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class PWXApp extends Activity implements PWXConnectListener, Spinner.SpinnerTimeoutCallback {

	PWXApplication _app;
	Spinner _spinner;
	
	RelativeLayout layoutview;
	GridView displayGrid;
	TextView titlebar;
	TextView cnxinfo;
	
	/**
	 * Last home display preference values seen by onActivityResult; they start as null and false,
	 * so the first comparison after Settings sees them as unset.
	 */
	String homeDisp = null;
	boolean enaHomeDisp = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_app = (PWXApplication) getApplication();
		// This activity is passed as both the context and the SpinnerTimeoutCallback.
		_spinner = new Spinner(this, this);
		
		if (PWXApplication.devMode){
			Log.d("PWX", "PWXApp.onCreate");
		}
		setContentView(R.layout.grid_1);
		
		layoutview = (RelativeLayout) findViewById(R.id.HomeDisplayLayout);
		
		layoutview.setBackgroundColor(Color.WHITE);
		
		titlebar = (TextView) findViewById(R.id.title_bar);
		cnxinfo = (TextView) findViewById(R.id.txtConnection);
		
		// Starts on the splash image with the grid hidden; the preference colours are applied only
		// by showHomeScreen(false).
		showHomeScreen(true);
	}
	
	private void setupOptionMenu(Menu menu) {
		// Menu labels follow the client's current connection state; the preferences item is
		// enabled and visible in both branches.
		if (PWXApplication.client.getConnected()) {
    		// Should say "Disconnect"
    		menu.findItem(R.id.menu_connect).setTitle("Disconnect");
    		menu.findItem(R.id.menu_connect).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    		menu.findItem(R.id.menu_prefs).setEnabled(true);
    		menu.findItem(R.id.menu_prefs).setVisible(true);
    	} else {
    		// An empty gateway address means nothing is configured yet, so the connect item
    		// becomes a prompt toward Settings.
    		if (PWXApplication.mIPAddress.equals("")) {
    			menu.findItem(R.id.menu_connect).setTitle("Use Settings To Get Started");
    		} else {
    			menu.findItem(R.id.menu_connect).setTitle("Connect to " + PWXApplication.mIPAddress);
    		}
    		menu.findItem(R.id.menu_connect).setIcon(android.R.drawable.ic_menu_mylocation);
    		menu.findItem(R.id.menu_prefs).setEnabled(true);
    		menu.findItem(R.id.menu_prefs).setVisible(true);
    	}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		
		menu.findItem(R.id.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
		menu.findItem(R.id.menu_help).setIcon(android.R.drawable.ic_menu_help);
		setupOptionMenu(menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Runs before each showing of the menu, so the connect title tracks connection changes
		// made since onCreateOptionsMenu.
		super.onPrepareOptionsMenu(menu);
		setupOptionMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// A value of 0 or less turns off haptic feedback; otherwise it is the vibrate duration in
		// milliseconds.
		if (PWXApplication.vibration > 0) {
			Vibrator viber = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			viber.vibrate(PWXApplication.vibration);
		}
		switch (item.getItemId()) {
		case R.id.menu_connect:
			// The spinner starts for both connect and disconnect; after a disconnect the activity
			// also finishes.
			startResponseTimer(null);
			if (PWXApplication.client.getConnected()) {
				_app.disconnectFromPWXServer(true);
				finish();
			} else {
				_app.connectToPWXServer();
			}
			break;
		case R.id.menu_prefs:
			Intent prefsIntent = new Intent().setClass(this,
					SettingsPreferences.class);
			// AR_PREFS is handled in onActivityResult, which reloads the preferences.
			startActivityForResult(prefsIntent, PWXApplication.AR_PREFS);
			break;
		case R.id.menu_help:
			Intent helpIntent = new Intent().setClass(this, HelpMain.class);
			startActivity(helpIntent);
			break;
		}
		return true;
	}
	
	void showHomeScreen(boolean show) {
		ImageView imgview = (ImageView) findViewById(R.id.splash);
		GridView gridview = (GridView) findViewById(R.id.myGrid);
		
		if (show) {
			imgview.setVisibility(View.VISIBLE);
			gridview.setVisibility(View.INVISIBLE);
			
			// Each version part goes through Integer.parseInt, which drops leading zeros: "1",
			// "02", "3" shows as "PulseWorx 1.2.3"; a non-numeric part throws
			// NumberFormatException.
			titlebar.setText("PulseWorx " + Integer.parseInt(PWXApplication.versionmajor) + "." +
					Integer.parseInt(PWXApplication.versionminor) + "." +
					Integer.parseInt(PWXApplication.versionbuild));
			
			layoutview.setBackgroundColor(Color.BLACK);
			titlebar.setTextColor(Color.WHITE);
			
		} else {
			imgview.setVisibility(View.INVISIBLE);
			gridview.setVisibility(View.VISIBLE);
			
			layoutview.setBackgroundColor(PWXApplication.bg_color);
			titlebar.setTextColor(PWXApplication.fg_color);
			
		}
	}
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		switch (reqCode) {
		case PWXApplication.AR_PREFS:
			// Set up to use new Preference values
			String origHomeDisp = homeDisp;
			boolean origEnaHomeDisp = enaHomeDisp;
			
			PWXApplication.getPreferences();
			
			homeDisp = PWXApplication.prefs.getString("home_display", "");
			enaHomeDisp = PWXApplication.prefs.getBoolean("enable_home_display", false);
			
			if (PWXApplication.client.getConnected()) {
				// Reconnects when the enable flag flips, or when it is on and the name differs
				// ignoring case; because equalsIgnoreCase(null) is false, an enabled home display
				// always reconnects on the first return from Settings.
				if ((enaHomeDisp != origEnaHomeDisp) ||
						(enaHomeDisp && !homeDisp.equalsIgnoreCase(origHomeDisp))) {
					Toast.makeText(getBaseContext(), "Reconnecting with updated preferences.",  Toast.LENGTH_SHORT).show();
					_app.reconnectToPWXServer();
				}
			}
			// Listeners are notified whether or not anything changed or a reconnect started.
			_app.notifyUpdateListeners(null);
			break;
		}
	}
	
	@Override
	public void PWXServerStatus(ConnectStatus status) {
		// Every branch stops the spinner before acting on the status.
		switch (status) {
		case NO_SERVER:
			if (_spinner != null) {
				_spinner.stop();
			}
			
			Toast.makeText(getBaseContext(), "Please specify Gateway info in Settings.",  Toast.LENGTH_SHORT).show();
			Intent prefsIntent = new Intent().setClass(PWXApp.this, SettingsPreferences.class);
			// Reuses AR_PREFS so returning from Settings goes through the same reload path.
			startActivityForResult(prefsIntent, PWXApplication.AR_PREFS);
			break;
		case CONNECT_FAILED:
			if (_spinner != null) {
				_spinner.stop();
			}
			
			// The error text set on PWXApplication is preferred over the generic message and is
			// shown long.
			if (PWXApplication.mErrorText != null) {
				Toast.makeText(getBaseContext(), PWXApplication.mErrorText,  Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getBaseContext(), "Error connecting to server. Please check settings.",  Toast.LENGTH_LONG).show();
			}
			
			break;
		case NO_NETWORK:
			if (_spinner != null) {
				_spinner.stop();
			}
			
			Toast.makeText(getBaseContext(), "No Data Connection. Please try again.",  Toast.LENGTH_SHORT).show();
			break;
		case DISCONNECTED:
			if (_spinner != null) {
				_spinner.stop();
			}
			break;
		case CONNECT_OK:
			if (_spinner != null) {
				_spinner.stop();
			}
			
			// The name is resolved into appState first because showHomeDisplay reads it from
			// there.
			constructHomeDisplay();
			showHomeDisplay();
			break;
		}
	}
	
	/**
	 * Resolves the home display into appState.homeDisplayName. A disabled option, or an unknown or
	 * empty name, falls back to "Rooms", with a warning only if the option is enabled.
	 */
	public void constructHomeDisplay() {
		// Check for validity of this folder
    	boolean enaHomeDisp = PWXApplication.prefs.getBoolean("enable_home_display", false);
    	String displayName = PWXApplication.prefs.getString("home_display", "");
    	
    	// The lookup runs even when the option is disabled; its result is then ignored.
    	PWXDisplay pwxDisplay = PWXApplication.findPWXDisplay(displayName);
    	
    	if (pwxDisplay == null || !enaHomeDisp) {
    		if (enaHomeDisp) {
    			// CONNECT_OK comes on the connection's thread, which cannot toast: show it on the UI thread
    			final String warning = "Could not find home display " + displayName + ". Using default";
    			runOnUiThread(() -> Toast.makeText(getBaseContext(), warning,  Toast.LENGTH_SHORT).show());
    		}
    		displayName = "Rooms";
    	}
    	PWXApplication.appState.homeDisplayName = displayName;
    	
	}
	
	public void showHomeDisplay() {

    	String displayName = PWXApplication.appState.homeDisplayName;
    	
    	if (displayName != null) {
    		Intent intent = new Intent(getBaseContext(), ObjectListDisplay.class);
    		// NEW_TASK with CLEAR_TASK clears the existing task, so the list becomes its root and
    		// Back does not return here.
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		intent.putExtra("com.talbebex.pulseworx.foldername", displayName);
    		intent.putExtra("com.talbebex.pulseworx.BaseActivity", true);
			startActivity(intent);
    	}
    	// finish runs even when no name is set, so a null homeDisplayName closes this activity
    	// without opening a list.
    	finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The null guard skips registration when connectListener is null, and this activity then
		// gets no status callbacks through it.
		if (PWXApplication.connectListener != null) {
			PWXApplication.connectListener.add(this);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (PWXApplication.connectListener != null) {
			PWXApplication.connectListener.remove(this);
		}
	}
	
	private void startResponseTimer(PWXBase obj) {
		String msg;
		// mConnectMode and mIPTimeout are stored as strings and must parse as integers; mode 0
		// shows the gateway search message, and any other value shows the plain connecting
		// message.
		int connectMode = Integer.parseInt(PWXApplication.mConnectMode);
		if (connectMode == 0) {
			msg = "Looking for gateway...";
		} else {
			msg = "Connecting...";
		}
		int tmo = Integer.parseInt(PWXApplication.mIPTimeout);
		_spinner.start(msg, tmo, obj);
	}
	
	@Override
	public void SpinnerTimeout(PWXBase obj) {
		// Only shows a toast; obj is not used here.
		Toast.makeText(getBaseContext(), "Timeout waiting for Connection",  Toast.LENGTH_LONG).show();
	}
	
}
