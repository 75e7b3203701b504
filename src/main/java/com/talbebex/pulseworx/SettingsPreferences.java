/*
 * Builds a settings screen from the preferences XML and ties three color pickers (foreground,
 * background, folder-on) to one private SharedPreferences file. Each picker is seeded in onCreate
 * from the stored color or its default, re-read from the store when clicked, and written back
 * under its own key when changed; the three blocks differ only in key and default.
 */
package com.talbebex.pulseworx;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import yuku.ambilwarna.widget.AmbilWarnaPreference;

public class SettingsPreferences extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The casts below expect this resource to define AmbilWarnaPreference entries under the
	    // three color keys; a missing key makes findPreference return null and the setup calls
	    // then throw.
	    addPreferencesFromResource(R.xml.preferences);
	    
	    // Each color picker is reloaded from the stored value when opened and writes its new value back on change
	    final SharedPreferences prefs = getSharedPreferences("com.talbebex.pulseworx_preferences", MODE_PRIVATE);
	    int fg = prefs.getInt(PWXApplication.FG_COLOR_KEY, PWXApplication.FG_COLOR_DEFAULT);

        final AmbilWarnaPreference fgpref = (AmbilWarnaPreference)findPreference(PWXApplication.FG_COLOR_KEY);
        // Setting both the default and the current value makes the picker start at the stored
        // color, or at the foreground default when nothing has been saved yet.
        fgpref.setDefaultValue(fg);
        fgpref.forceSetValue(fg);
        fgpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
		        // Re-reading on each click makes the dialog open on the latest saved color rather
		        // than the value captured in onCreate; returning true marks the click as handled.
		        int curColor = prefs.getInt(PWXApplication.FG_COLOR_KEY, PWXApplication.FG_COLOR_DEFAULT);
		        fgpref.forceSetValue(curColor);
				return true;
			}
        });
        fgpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The cast expects the picker to report an Integer; commit writes synchronously,
				// and returning true lets the preference accept the new value.
				fgpref.getEditor().putInt(PWXApplication.FG_COLOR_KEY, (Integer) newValue).commit();
				return true;
			}
        });

        // This repeats the read, seed, reload and save pattern for the background color key.
        int bg = prefs.getInt(PWXApplication.BG_COLOR_KEY, PWXApplication.BG_COLOR_DEFAULT);
        final AmbilWarnaPreference bgpref = (AmbilWarnaPreference)findPreference(PWXApplication.BG_COLOR_KEY);
        bgpref.setDefaultValue(bg);
        bgpref.forceSetValue(bg);
        bgpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
		        int curColor = prefs.getInt(PWXApplication.BG_COLOR_KEY, PWXApplication.BG_COLOR_DEFAULT);
		        bgpref.forceSetValue(curColor);
				return true;
			}
        });
        bgpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				bgpref.getEditor().putInt(PWXApplication.BG_COLOR_KEY, (Integer) newValue).commit();
				return true;
			}
        });

        // This is the same pattern again, for the folder-on color.
        int fo = prefs.getInt(PWXApplication.FOLDER_ON_COLOR_KEY, PWXApplication.FOLDER_ON_COLOR_DEFAULT);
        final AmbilWarnaPreference fonpref = (AmbilWarnaPreference)findPreference(PWXApplication.FOLDER_ON_COLOR_KEY);
        fonpref.setDefaultValue(fo);
        fonpref.forceSetValue(fo);
        fonpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
		        int curColor = prefs.getInt(PWXApplication.FOLDER_ON_COLOR_KEY, PWXApplication.FOLDER_ON_COLOR_DEFAULT);
		        fonpref.forceSetValue(curColor);
				return true;
			}
        });
        fonpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				fonpref.getEditor().putInt(PWXApplication.FOLDER_ON_COLOR_KEY, (Integer) newValue).commit();
				return true;
			}
        });
	}
}
