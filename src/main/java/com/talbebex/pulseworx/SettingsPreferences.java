/*
 * Builds the settings screen from R.xml.preferences and wires up three color pickers: foreground,
 * background and folder-on color. Each picker starts from the value stored in the named
 * preferences file, or from a PWXApplication default if none is stored, and reloads that value
 * every time it is clicked. A chosen color is written back under the same key through the
 * preference's own editor.
 */
package com.talbebex.pulseworx;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import yuku.ambilwarna.widget.AmbilWarnaPreference;

public class SettingsPreferences extends PreferenceActivity  {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        
        // Reads use this explicitly named file, but the writes below go through each preference's
        // editor. The two agree only when the preference manager uses this same file.
        final SharedPreferences prefs =  getSharedPreferences("com.talbebex.pulseworx2_preferences", MODE_PRIVATE);
        
        int fgcolor = prefs.getInt("app_fg_color", PWXApplication.FG_COLOR_DEFAULT);
        final AmbilWarnaPreference fgpref = (AmbilWarnaPreference) findPreference("app_fg_color");
        // Both the default and the current value are set, so the picker shows the stored color.
        fgpref.setDefaultValue(fgcolor);
        fgpref.forceSetValue(fgcolor);
        fgpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // Reading again on each click picks up any value saved after onCreate ran, for
                // example by the change listener below.
                int fgcolor = prefs.getInt("app_fg_color", PWXApplication.FG_COLOR_DEFAULT);
                fgpref.forceSetValue(fgcolor);
            	// Returning true marks the click as handled.
            	return true;
            }
    	});

    	fgpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

    		@Override
    		public boolean onPreferenceChange(Preference preference, Object newValue) {
    	    	// newValue must be an Integer. commit() writes synchronously, and returning true
    	    	// then lets the preference accept the new value.
    	    	fgpref.getEditor().putInt("app_fg_color", (Integer)newValue).commit();
    	    	return true;
    		}
    	});
        
        int bgcolor = prefs.getInt("app_bg_color", PWXApplication.BG_COLOR_DEFAULT);
        final AmbilWarnaPreference bgpref = (AmbilWarnaPreference) findPreference("app_bg_color");
        bgpref.setDefaultValue(bgcolor);
        bgpref.forceSetValue(bgcolor);
        bgpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                int bgcolor = prefs.getInt("app_bg_color", PWXApplication.BG_COLOR_DEFAULT);
                bgpref.forceSetValue(bgcolor);
            	return true;
            }
    	});

    	bgpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

    		@Override
    		public boolean onPreferenceChange(Preference preference, Object newValue) {
    	    	bgpref.getEditor().putInt("app_bg_color", (Integer)newValue).commit();
    	    	return true;
    		}
    	});

    	// Follows the same pattern as the two colors above, using the folder_on_color key and
    	// FOLDER_ON_COLOR_DEFAULT.
    	int oncolor = prefs.getInt("folder_on_color", PWXApplication.FOLDER_ON_COLOR_DEFAULT);
        final AmbilWarnaPreference fonpref = (AmbilWarnaPreference) findPreference("folder_on_color");
        fonpref.setDefaultValue(oncolor);
        fonpref.forceSetValue(oncolor);
        fonpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                int oncolor = prefs.getInt("folder_on_color", PWXApplication.FOLDER_ON_COLOR_DEFAULT);
                fonpref.forceSetValue(oncolor);
            	return true;
            }
    	});

    	fonpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

    		@Override
    		public boolean onPreferenceChange(Preference preference, Object newValue) {
    	    	fonpref.getEditor().putInt("folder_on_color", (Integer)newValue).commit();
    	    	return true;
    		}
    	});
    }
}
