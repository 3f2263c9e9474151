package com.talbebex.pulseworx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

public class ScheduleEntryList  extends Activity implements 
	PWXConnectListener,
	PWXScheduleListener,
	Spinner.SpinnerTimeoutCallback {

	ScheduleEntryListAdapter adapter;
	Schedule schedule;
	PWXApplication _app;
	Spinner _spinner;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_schedule_entry_list);
		
		_app = (PWXApplication) getApplication();
		_spinner = new Spinner(this,this);

		// fetch the schedule entry array for the selected schedule 
		// and build adapter and display it
		
		Intent intent = getIntent();
		final int sid = intent.getIntExtra("schedIndex", 0);
		schedule = PWXApplication.schedules[sid];
		setTitle("Schedule: " + schedule.name);

		final ListView lv = (ListView)findViewById(R.id.entryList);

		// This appends a placeholder row that the adapter draws as "Tap here to add a new entry".
		// ScheduleMain strips it again when this screen returns; a recreated screen has it already.
		if (savedInstanceState == null) schedule.entries.add(new ScheduleEntry(true));  // 'add another'

		adapter = new ScheduleEntryListAdapter(
				this,
				R.layout.schedule_list_entry, 
				sid,
				schedule.entries);

		lv.setAdapter(adapter);
		// A screen recreated while the editor was open takes back the entry being edited.
		if (savedInstanceState != null && savedInstanceState.getInt("entryBeingEdited", -1) >= 0) {
			adapter.entryBeingEdited = schedule.entries.get(savedInstanceState.getInt("entryBeingEdited"));
			adapter.entryModified = savedInstanceState.getBoolean("entryModified");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (adapter.entryBeingEdited != null) {
			outState.putInt("entryBeingEdited", schedule.entries.indexOf(adapter.entryBeingEdited));
			outState.putBoolean("entryModified", adapter.entryModified);
		}
	}


	@Override
	public void onStart() {
		super.onStart();

		// Register only while visible, so that schedule callbacks never reach a stopped screen.
		if (PWXApplication.scheduleListener != null)
			PWXApplication.scheduleListener.add(this);
	}
	
	@Override
	public void onStop() {
	    super.onStop();  
	   
	    if (PWXApplication.scheduleListener != null)
		    PWXApplication.scheduleListener.remove(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// either edited existing or created new
		// don't know which so set flags depending on what we know
	
		if (adapter.entryBeingEdited.isEntryModified) {
			// a change was made to the entry array, set modified flag
			schedule.isModified = true;
			// The editor kept the entry, so it is no longer new, and a later cancelled edit of it
			// will not remove it from the list.
			adapter.entryBeingEdited.isNewEntry = false;
		}
		else if (adapter.entryBeingEdited.isNewEntry) {
			// a new entry was being added, and canceled, remove from list; the schedule's flag goes
			// back to what it was before the add
			schedule.entries.remove(adapter.entryBeingEdited);
			schedule.isModified = adapter.entryModified;
		}
		// Cleared so that the next row tap sets a fresh entry before the editor starts.
		adapter.entryBeingEdited = null;
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void PWXServerStatus(ConnectStatus status) {
		switch (status) {
		case CONNECT_FAILED:
		case NO_NETWORK:
		case DISCONNECTED:
			Intent  intent = getIntent();
			// The parent sees this extra in the result and learns the connection was lost.
			intent.putExtra("com.talbebex.pulseworx.mainDisconnect", "true");
			setResult(RESULT_OK, intent);	

			finish();

			break;
		default:
			break;
		}
		
	}

	@Override
	public void PWXSchedule(int tag, Object param, PWXError error) {
		// Any schedule callback ends the wait, including errors.
		_spinner.stop();
	}

	@Override
	public void SpinnerTimeout(PWXBase caller) {
	}

}
