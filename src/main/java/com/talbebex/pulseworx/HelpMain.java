/*
 * Help screen that inflates the helpmain layout into a RelativeLayout and fills a version label
 * from the application's major, minor and build fields and the gateway version string.
 */
package com.talbebex.pulseworx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

//
// MainHelp Activity
//
public class HelpMain extends Activity
    {
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	    {
	    super.onCreate(savedInstanceState);
	    RelativeLayout rView = new RelativeLayout(getBaseContext());
	    LayoutInflater vi = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    vi.inflate(R.layout.helpmain, rView, true);
	    setContentView(rView);
	    
	    TextView ver = (TextView)findViewById(R.id.textViewVersion);		
		// The label is set only when the layout contains it. Integer.parseInt throws
		// NumberFormatException if a version field is not a decimal integer.
		if (ver != null)
			ver.setText(String.format("App: %d.%d.%d, Gateway: %s",
		    Integer.parseInt(PWXApplication.versionmajor),
		    Integer.parseInt(PWXApplication.versionminor),
		    Integer.parseInt(PWXApplication.versionbuild),
		    PWXApplication.svrversion));
	    }
	    
	    /**
	     * When a home display name is set, opens the home folder list as the root of a cleared
	     * task. This screen finishes in either case.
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
    }
