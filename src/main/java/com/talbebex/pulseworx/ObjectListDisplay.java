/*
 * Shows the objects of one named display as a grid. onCreate reads the display name and a
 * base-activity flag from the starting intent, fetches the object list from PWXApplication and
 * binds it through PWXBaseAdapter. Between onStart and onStop the activity is registered as both
 * update listener and connect listener: each update redraws the grid, and a disconnected, failed
 * or no-network status closes the screen. closeDisplay either restarts the launcher in a cleared
 * task or returns a result carrying the mainDisconnect extra. The display below reacts to that
 * result in onActivityResult and closes in turn, so a disconnect is passed down the stack of
 * displays until the base one is reached.
 */
package com.talbebex.pulseworx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * Grid of the objects in one display: the rooms on the home display, a room's devices below it.
 * It closes when the connection ends, back to PWXApp when it is the base activity.
 */
public class ObjectListDisplay extends Activity implements PWXConnectListener, PWXUpdateListener, Spinner.SpinnerTimeoutCallback
{
	PWXApplication _app;
	String folderName;
	/**
	 * Decides how closeDisplay ends this screen; it is false when the intent does not carry the
	 * extra, as for every display opened from another one.
	 */
	boolean isBaseActivity;
	RelativeLayout layoutview;
	GridView grid;
	PWXBaseAdapter adapter;
	Spinner _spinner;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (PWXApplication.devMode) Log.d("PWX", "ObjectListDisplay.onCreate");
		_app = (PWXApplication)getApplication();

		Intent intent = getIntent();
		folderName = intent.getStringExtra("com.talbebex.pulseworx.foldername");
		isBaseActivity = intent.getBooleanExtra("com.talbebex.pulseworx.BaseActivity", false);

		setContentView(R.layout.folderobject);
		setTitle(folderName);
		layoutview = (RelativeLayout) findViewById(R.id.ObjectListLayout);
		grid = (GridView) findViewById(R.id.foldergrid);
		// The spinner reports timeouts back to this activity, and the adapter receives it for the
		// commands it sends from the grid.
		_spinner = new Spinner(this, this);

		List<PWXBase> objects = PWXApplication.getDisplayObjectList(folderName);
		// Without a loaded design there is nothing to show, so the screen closes.
		if (objects == null) {
			closeDisplay();
			return;
		}
		adapter = new PWXBaseAdapter(this, R.layout.foldercell, objects, folderName, false, _spinner);
		grid.setAdapter(adapter);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Updates and connection changes are received only while the grid is visible.
		PWXApplication.visibleUpdateListener.add(this);
		PWXApplication.connectListener.add(this);
		// Reapplied on every start, so colours changed while another screen covered this one show
		// up on return.
		showColors();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Paired with the registration in onStart, so a hidden display neither redraws nor closes
		// itself on status changes.
		PWXApplication.visibleUpdateListener.remove(this);
		PWXApplication.connectListener.remove(this);
	}

	void showColors()
	{
		layoutview.setBackgroundColor(PWXApplication.bg_color);
		// adapter stays null when onCreate found no object list and closed early.
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	public void onPWXUpdate(PWXBase base)
	{
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	public void PWXServerStatus(PWXConnectListener.ConnectStatus status)
	{
		// Only the three failing statuses close the display; any other status leaves it open.
		switch (status) {
		case DISCONNECTED:
		case CONNECT_FAILED:
		case NO_NETWORK:
			closeDisplay();
			break;
		default:
			break;
		}
	}

	/**
	 * The base activity goes back to the launcher; any other hands the disconnect to the display
	 * below it.
	 */
	void closeDisplay()
	{
		if (isBaseActivity) {
			Intent intent = new Intent(getBaseContext(), PWXApp.class);
			// NEW_TASK together with CLEAR_TASK removes every activity in the task, so the
			// launcher is left as the only screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		} else {
			// The result reuses this activity's own intent. Only the extra's presence is checked
			// by the receiver, so any non-null value closes the display below.
			Intent returnIntent = getIntent();
			returnIntent.putExtra("com.talbebex.pulseworx.mainDisconnect", "true");
			setResult(RESULT_OK, returnIntent);
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// AR_PREFS reloads settings and recolours. The two show-codes are the child screens that
		// may return the disconnect marker.
		switch (requestCode) {
		case PWXApplication.AR_PREFS:
			PWXApplication.getPreferences();
			showColors();
			break;
		case PWXApplication.AR_SHOW_DEVICE:
		case PWXApplication.AR_SHOW_DISPLAY:
			// data is null when a child finished without setting a result, for example on a back
			// press, so that case keeps this display open.
			if (data != null && data.getStringExtra("com.talbebex.pulseworx.mainDisconnect") != null)
				closeDisplay();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.objectsmenu, menu);
		menu.findItem(R.id.menu_connect).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.findItem(R.id.menu_sched).setIcon(android.R.drawable.ic_menu_week);
		menu.findItem(R.id.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
		menu.findItem(R.id.menu_help).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The setting is used as the vibration length in milliseconds; a value of 0 or less turns
		// off the buzz on menu taps.
		if (PWXApplication.vibration > 0) {
			Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(PWXApplication.vibration);
		}

		int itemId = item.getItemId();
		if (itemId == R.id.menu_connect) {
			// Every visible display hears DISCONNECTED and closes.
			_app.disconnectFromPWXServer(true);
		} else if (itemId == R.id.menu_sched) {
			startActivity(new Intent().setClass(this, ScheduleMain.class));
		} else if (itemId == R.id.menu_prefs) {
			// Started for a result so that onActivityResult reloads the preferences and colours
			// once Settings closes.
			startActivityForResult(new Intent().setClass(this, SettingsPreferences.class), PWXApplication.AR_PREFS);
		} else if (itemId == R.id.menu_help) {
			startActivity(new Intent().setClass(this, HelpMain.class));
		}
		// true is returned for every item, including ones not matched above.
		return true;
	}

	public void SpinnerTimeout(PWXBase object)
	{
	}
}
