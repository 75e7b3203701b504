/*
 * Shows one display's objects in a grid and keeps it current while the screen is started. onCreate
 * reads the display name and base flag from the intent and fills the adapter once. onStart
 * registers with the shared static listener lists and repaints, and onStop unregisters, so updates
 * arrive only between the two. Connection loss, the Connect item and a child screen's returned
 * flag all go through mainDisconnect. That either ends at the launch screen or passes the flag up
 * to the screen that started this one.
 */
package com.talbebex.pulseworx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of one display (extra com.talbebex.pulseworx.foldername, "Rooms" meaning all rooms).
 * Device updates refresh it while it is visible. A disconnect goes back to the launch screen when
 * this is the base activity (extra com.talbebex.pulseworx.BaseActivity), else up to the caller.
 */
public class ObjectListDisplay extends Activity implements PWXUpdateListener, PWXConnectListener, Spinner.SpinnerTimeoutCallback {

	PWXApplication _app;
	Spinner _spinner;
	String displayName;
	boolean baseActivity;
	/**
	 * onPWXUpdate never replaces the list given to the adapter; it only tells the adapter to
	 * redraw it.
	 */
	PWXBaseAdapter adapter;

	RelativeLayout layoutview;
	TextView titlebar;
	GridView gridview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_app = (PWXApplication) getApplication();

		Intent intent = getIntent();
		displayName = intent.getStringExtra("com.talbebex.pulseworx.foldername");
		baseActivity = intent.getBooleanExtra("com.talbebex.pulseworx.BaseActivity", false);
		if (PWXApplication.devMode) Log.d("PWX", "ObjectListDisplay.onCreate " + displayName);

		setContentView(R.layout.grid_1);
		_spinner = new Spinner(this, this);
		layoutview = (RelativeLayout) findViewById(R.id.HomeDisplayLayout);
		titlebar = (TextView) findViewById(R.id.title_bar);
		gridview = (GridView) findViewById(R.id.myGrid);
		findViewById(R.id.splash).setVisibility(View.GONE);

		// A null name shows "Rooms" as the title, while null itself is what getDisplayObjectList
		// receives.
		String title = (displayName == null) ? "Rooms" : displayName;
		titlebar.setText(title);
		setTitle(title);

		List<PWXBase> objects = PWXApplication.getDisplayObjectList(displayName);
		// When the name has no list, the grid shows empty instead of the adapter getting null.
		if (objects == null) {
			objects = new ArrayList<PWXBase>();
		}
		adapter = new PWXBaseAdapter(this, R.layout.foldercell, objects, title, false, _spinner);
		gridview.setAdapter(adapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		PWXApplication.visibleUpdateListener.add(this);
		PWXApplication.connectListener.add(this);
		// The call with null applies the current colours before any device reports.
		onPWXUpdate(null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		_spinner.stop();
		PWXApplication.visibleUpdateListener.remove(this);
		PWXApplication.connectListener.remove(this);
	}

	/**
	 * Redraws the grid in the current colours; also on start and after Settings.
	 */
	@Override
	public void onPWXUpdate(PWXBase obj) {
		// Every call stops the busy overlay, including the null calls from onStart and from a
		// return from Settings.
		_spinner.stop();
		layoutview.setBackgroundColor(PWXApplication.bg_color);
		titlebar.setTextColor(PWXApplication.fg_color);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void PWXServerStatus(ConnectStatus status) {
		switch (status) {
		case CONNECT_FAILED:
		case NO_NETWORK:
		case DISCONNECTED:
			// These states pass false, so no further disconnect is requested.
			mainDisconnect(false);
			break;
		default:
			break;
		}
	}

	/**
	 * The base display opens the launch screen, closing the connection when asked to; any other
	 * hands the flag up to the display that started it.
	 */
	void mainDisconnect(boolean disconnect) {
		// Closing the connection notifies DISCONNECTED to this screen again; it is finishing then.
		if (isFinishing()) {
			return;
		}
		if (baseActivity) {
			// finish() comes before disconnectFromPWXServer. When closing the connection reports
			// DISCONNECTED back through PWXServerStatus, isFinishing() is then already true and
			// that call returns at once. The task flags leave the launch screen as the only
			// screen.
			finish();
			Intent intent = new Intent(getBaseContext(), PWXApp.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			if (disconnect) {
				_app.disconnectFromPWXServer(true);
			}
		} else {
			Intent intent = getIntent();
			// The flag goes back on this screen's own start intent. The parent's onActivityResult
			// then calls mainDisconnect(true), so the flag climbs screen by screen until the base
			// display closes the connection.
			intent.putExtra("com.talbebex.pulseworx.mainDisconnect", "true");
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		// This check comes before the null-data return, so a return from Settings takes effect
		// even without an intent.
		if (reqCode == PWXApplication.AR_PREFS) {
			// back from Settings: the colours and the rest take effect now
			PWXApplication.getPreferences();
			onPWXUpdate(null);
		}
		if (data == null) {
			return;
		}
		// When both extras are "true", the disconnect wins and the no-schedule toast is not shown.
		if ("true".equals(data.getStringExtra("com.talbebex.pulseworx.mainDisconnect"))) {
			mainDisconnect(true);
		} else if ("true".equals(data.getStringExtra("com.talbebex.pulseworx.noSchedule"))) {
			Toast.makeText(getBaseContext(), "No Schedule exists on the Gateway.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.objectsmenu, menu);
		menu.findItem(R.id.menu_connect).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.findItem(R.id.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
		menu.findItem(R.id.menu_help).setIcon(android.R.drawable.ic_menu_help);
		menu.findItem(R.id.menu_sched).setIcon(android.R.drawable.ic_menu_week);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The value is in milliseconds; 0, as the tests set it, skips the Vibrator service.
		if (PWXApplication.vibration > 0) {
			Vibrator viber = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			viber.vibrate(PWXApplication.vibration);
		}
		switch (item.getItemId()) {
		case R.id.menu_connect:
			mainDisconnect(true);
			break;
		case R.id.menu_prefs:
			startActivityForResult(new Intent().setClass(this, SettingsPreferences.class), PWXApplication.AR_PREFS);
			break;
		case R.id.menu_help:
			startActivity(new Intent().setClass(this, HelpMain.class));
			break;
		case R.id.menu_sched:
			startActivityForResult(new Intent().setClass(this, ScheduleMain.class), PWXApplication.AR_EDIT_SCHED);
			break;
		}
		// true is returned for every item, even ids that match no case.
		return true;
	}

	@Override
	public void SpinnerTimeout(PWXBase obj) {
		if (obj != null) {
			Toast.makeText(getBaseContext(), "Timeout waiting for " + obj.getName(), Toast.LENGTH_SHORT).show();
		}
	}
}
