/*
 * Drives the launch screen: it shows a splash with the version, offers connect, disconnect,
 * settings and help through the options menu, and shows a spinner while a connection is pending.
 * Connection results arrive through PWXServerStatus, but only between onStart and onStop, while
 * this activity is a registered listener. On CONNECT_OK it picks the home display name from
 * preferences, launches ObjectListDisplay for it in a cleared task and finishes itself. homeDisp
 * and enaHomeDisp hold the last-read preferences, so a return from Settings can tell whether a
 * reconnect is needed.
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
	GridView displayGrid;
	String homeDisp = null;
	boolean enaHomeDisp = false;
	Spinner _spinner;
	RelativeLayout layoutview;
    TextView titlebar;
    TextView cnxinfo;
	
	String origHomeDisp = null;
	boolean origEnaHomeDisp = false;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _app = (PWXApplication)getApplication();

        // The activity is both the context and the timeout callback, so a spinner that expires
        // calls SpinnerTimeout here.
        _spinner = new Spinner(this, this);
        if (PWXApplication.devMode) {
     	   Log.d("PWX", "PWXApp.onCreate");
        }

        setContentView(R.layout.grid_1);
        
        layoutview = (RelativeLayout) findViewById(R.id.HomeDisplayLayout);
        layoutview.setBackgroundColor(Color.WHITE);
        
        titlebar = (TextView) findViewById(R.id.title_bar);
        cnxinfo = (TextView) findViewById(R.id.txtConnection);
        
        // Stays on the splash, with the grid hidden, until a connection result moves on to the
        // home display.
        showHomeScreen(true);
        // The stored values, for the first return from Settings to compare against.
        homeDisp = PWXApplication.prefs.getString("home_display", "");
        enaHomeDisp = PWXApplication.prefs.getBoolean("enable_home_display", false);
    }    
    
    /**
     * Runs on every menu open through onPrepareOptionsMenu, so the connect item's title and icon
     * follow the current connection state. An empty stored address only changes the title; tapping
     * the item still calls connectToPWXServer.
     */
    private void setupOptionMenu(Menu menu) {
    	if (PWXApplication.client.getConnected()) {
    		menu.findItem(R.id.menu_connect).setTitle("Disconnect"); 
    		menu.findItem(R.id.menu_connect).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    		menu.findItem(R.id.menu_prefs).setEnabled(true);
			menu.findItem(R.id.menu_prefs).setVisible(true);
    	} else {
    		if(PWXApplication.mIPAddress.equals("")) {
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
    	MenuInflater mi = getMenuInflater();
    	mi.inflate(R.menu.mainmenu, menu);
    	menu.findItem(R.id.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
    	menu.findItem(R.id.menu_help).setIcon(android.R.drawable.ic_menu_help);
    	setupOptionMenu(menu);
    	return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	setupOptionMenu(menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Intent newActivity;
		
    	// Play the "menu tick" vibration, if enabled
    	if (PWXApplication.vibration > 0) {
 		   Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
 		   v.vibrate(PWXApplication.vibration);
    	}
    	
    	if (item.getItemId() == R.id.menu_connect) {
        	// The spinner starts before either branch, including disconnect; each case of
        	// PWXServerStatus stops it.
        	startResponseTimer(null);
    		if (PWXApplication.client.getConnected()) {
    	    	_app.disconnectFromPWXServer(true);
    	    	// After an explicit disconnect this activity closes instead of returning to the
    	    	// splash.
    	    	finish();
    		} else {
    	    	_app.connectToPWXServer();
    		}
    	} else if (item.getItemId() == R.id.menu_prefs) {
    		newActivity = new Intent().setClass(this, SettingsPreferences.class);
			// AR_PREFS makes onActivityResult re-read preferences and decide whether to
			// reconnect.
			startActivityForResult(newActivity, PWXApplication.AR_PREFS);	
    	} else if (item.getItemId() == R.id.menu_help) {
    		newActivity = new Intent().setClass(this, HelpMain.class);
			startActivity(newActivity);
    	}
    	return true;
	}
	    	    
    
    /**
     * true shows the splash on black with white title text; false shows the grid in the configured
     * bg_color and fg_color.
     */
    void showHomeScreen(boolean show) {
		
        ImageView splashImage = (ImageView) findViewById(R.id.splash);
        GridView gview = (GridView) findViewById(R.id.myGrid);
 
		if (show) {
			splashImage.setVisibility(View.VISIBLE);
			gview.setVisibility(View.INVISIBLE);
			

	        // Each version part goes through Integer.parseInt, so "07" shows as 7, and a
	        // non-numeric part throws NumberFormatException.
	        titlebar.setText("PulseWorx " + Integer.parseInt(PWXApplication.versionmajor) + "." + Integer.parseInt(PWXApplication.versionminor) + "." + Integer.parseInt(PWXApplication.versionbuild));
	        layoutview.setBackgroundColor(Color.BLACK);
	        titlebar.setTextColor(Color.WHITE);
		} else {
			splashImage.setVisibility(View.INVISIBLE);
			gview.setVisibility(View.VISIBLE);
			layoutview.setBackgroundColor(PWXApplication.bg_color);
			titlebar.setTextColor(PWXApplication.fg_color);
		}
    }
    
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	
		switch (requestCode) {
		case PWXApplication.AR_PREFS:
			
			// Keep the previous prefs before re-reading them
			String prevHomeDisp = homeDisp;
			boolean prevEnaHomeDisp = enaHomeDisp;
			
	    	// Remember the user preferences, now that we've been to the settings page.
			PWXApplication.getPreferences();
			homeDisp = PWXApplication.prefs.getString("home_display", "");
			enaHomeDisp = PWXApplication.prefs.getBoolean("enable_home_display", false);
			
			// When not connected nothing is compared here; constructHomeDisplay reads the new
			// values at the next CONNECT_OK.
			if (PWXApplication.client.getConnected()) {
				// Reconnect only when the home display was switched on or off, or when it stays on
				// and its name changed. The comparison ignores case, so "rooms" to "Rooms" does
				// not reconnect.
				if (enaHomeDisp != prevEnaHomeDisp ||
						(enaHomeDisp == true && homeDisp.equalsIgnoreCase(prevHomeDisp) != true)) {
					Toast.makeText(getBaseContext(), "Reconnecting with updated preferences.", Toast.LENGTH_SHORT).show();
					_app.reconnectToPWXServer();
				}
			}
			// Listeners are notified whether or not a reconnect was started.
			_app.notifyUpdateListeners(null);
			break;
		}
	}    
	
	public void PWXServerStatus(PWXConnectListener.ConnectStatus status) {
		// Every case stops the spinner first, so a status arriving after a timeout still clears
		// it.
		switch (status) {
		case CONNECT_OK:
			if (_spinner != null) {
				_spinner.stop();
			}
            
			// Order matters: showHomeDisplay reads appState.homeDisplayName, which
			// constructHomeDisplay has just set.
			constructHomeDisplay();
            showHomeDisplay();
			break;
		case DISCONNECTED:
			if (_spinner != null) {
				_spinner.stop();
			}
            
			break;
		case NO_SERVER:
			if (_spinner != null) {
				_spinner.stop();
			}

			// The connection could not go ahead without gateway details, so Settings opens
			// directly.
			Toast.makeText(getBaseContext(), "Please specify Gateway info in Settings.", Toast.LENGTH_SHORT).show();
			Intent newActivity = new Intent().setClass(this, SettingsPreferences.class);
			// Reuses AR_PREFS, so coming back from Settings goes through the reconnect
			// check.
			startActivityForResult(newActivity, PWXApplication.AR_PREFS);	
			break;
		case NO_NETWORK:
			if (_spinner != null) {
				_spinner.stop();
			}

			Toast.makeText(getBaseContext(), "No Data Connection. Please try again.", Toast.LENGTH_SHORT).show();
			break;
		case CONNECT_FAILED:
			if (_spinner != null) {
				_spinner.stop();
			}

			// A server-supplied error text takes priority over the generic message and is shown
			// for longer.
			if (PWXApplication.mErrorText != null) {
				Toast.makeText(getBaseContext(), PWXApplication.mErrorText, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getBaseContext(), "Error connecting to server. Please check settings.", Toast.LENGTH_LONG).show();
			}
			break;
		}
	}
	
    public void constructHomeDisplay() {
		// A stored name is looked up only while the home display is enabled; otherwise, or when it
		// is not found, the default is used.
		boolean home_display_on = PWXApplication.prefs.getBoolean("enable_home_display", false);	// Do we even want to show the HomePage, or bring up the Default Position.
		String home_display = PWXApplication.prefs.getString("home_display", "");

		// Example: enabled with "Kitchen" stored and no such display found gives a toast and the
		// name "Rooms". When disabled, any stored name is ignored and "Rooms" is used without a
		// toast.
		PWXDisplay hdf = home_display_on ? PWXApplication.findPWXDisplay(home_display) : null;
		if (hdf == null) {
			if (home_display_on)
				Toast.makeText(getBaseContext(), "Could not find home display " + home_display + ". Using default", Toast.LENGTH_SHORT).show();
			home_display = "Rooms";
		}
		PWXApplication.appState.homeDisplayName = home_display;
	}
	
   public void showHomeDisplay() {
		if (PWXApplication.appState.homeDisplayName != null) {
			
	    	Intent newActivity = new Intent (this.getBaseContext(), ObjectListDisplay.class);
		
			// CLEAR_TASK with NEW_TASK removes this task's existing activities, so the list
			// display becomes the task's root; the BaseActivity extra is set to true to mark that
			// launch.
			newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			newActivity.putExtra("com.talbebex.pulseworx.foldername", PWXApplication.appState.homeDisplayName);
			newActivity.putExtra("com.talbebex.pulseworx.BaseActivity", true);
			startActivity(newActivity);
		}
		// finish() runs even when no name was set, so this screen is closed either way.
		finish();
   }

   
   @Override
   public void onStart() {
	   super.onStart();
	  
	   // Registration happens only while visible; if connectListener is null, no status callbacks
	   // reach this activity.
	   if (_app.connectListener!= null) _app.connectListener.add(this);
   }
	
   
   @Override
   public void onStop() {
	   super.onStop();
	  
	   // Removing the listener on stop means a result that arrives while Settings or Help is in
	   // front is not delivered here.
	   if (_app.connectListener != null) _app.connectListener.remove(this); 
   }
   
   private void startResponseTimer(PWXBase object) {
      	// Establish a spinner to monitor the timeout looking for the server.
		String msg;
		// A connect mode of "0" selects the gateway-search message. Non-numeric mode or timeout
		// strings make parseInt throw before the spinner starts.
		int mode = Integer.parseInt(PWXApplication.mConnectMode);
		if (mode == 0) msg = "Looking for gateway..."; else msg = "Connecting...";
		int timeout = Integer.parseInt(PWXApplication.mIPTimeout);
	   	_spinner.start(msg, timeout, object);
	}
	
	/**
	 * Only reports the timeout; the connection attempt is not cancelled here, and a later status
	 * can still arrive.
	 */
	public void SpinnerTimeout(PWXBase object) {
		Toast.makeText(getBaseContext(), "Timeout waiting for Connection", Toast.LENGTH_LONG).show();
	}
	


	
}
