/*
 * Shows the objectmain layout as a screen; it keeps no state and handles no input.
 */
package com.talbebex.pulseworx;

import android.app.Activity;
import android.os.Bundle;

//
// Object help Activity, opened from the control page's menu
//
public class HelpDevice extends Activity
    {
	@Override
    protected void onCreate(Bundle savedInstanceState)
	    {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.objectmain);
	    }
    }
