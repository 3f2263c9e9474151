/*
 * Lists the four schedules loaded from the gateway, shows which one is current, and offers
 * editing, choosing the current schedule and saving. Loading chains through PWXSchedule callbacks:
 * the retrieve request returns the schedule array, which fills the four buttons and then requests
 * the current index. Each request starts the spinner, and every PWXSchedule callback stops it
 * first. When an entry list returns, the edited schedule's modified flag is merged into the global
 * PWXApplication.scheduleIsModified and placeholder rows are removed; that global flag decides
 * whether the save button is shown.
 */
package com.talbebex.pulseworx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

public class ScheduleMain extends Activity implements 
		PWXScheduleListener,
		Spinner.SpinnerTimeoutCallback,
		PWXConnectListener {

	PWXApplication _app;
	Spinner _spinner;
	Button saveSched;
	/**
	 * Stays null until the SCHED_RETRIEVED callback assigns the array that the buttons and later
	 * callbacks index.
	 */
	Schedule[] schedules = null;
	int curSched;

	/**
	 * Index of the schedule opened in ScheduleEntryList. It is static and is read when
	 * AR_EDIT_SCHED returns.
	 */
	static int scheduleBeingEdited = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_main);
		
		_app = (PWXApplication) getApplication();
		_spinner = new Spinner(this, this);
		// mIPTimeout is a string, so a value that is not a decimal integer makes parseInt throw
		// NumberFormatException.
		int timeoutMs = Integer.parseInt(PWXApplication.mIPTimeout);
		_spinner.start("Retrieving Schedules", timeoutMs, null);
		// The result arrives as PWXSchedule tag SCHED_RETRIEVED, which then asks for the current
		// schedule.
		_app.getSchedule();
		setTitle("Schedules");
		
		Button setSched = (Button) findViewById(R.id.SetSchedule);
		setSched.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//send intent for SetCurrentSchedule screen
				Intent intent = new Intent()
						.setClass(ScheduleMain.this, SetCurrentSchedule.class); 
				// AR_SET_SCHED makes onActivityResult fetch the current schedule again.
				startActivityForResult(intent, PWXApplication.AR_SET_SCHED);
			}
		});
		// Looked up before showSaveButton, which reads this field.
		saveSched = (Button) findViewById(R.id.saveButton);
		
		saveSched.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int timeoutMs = Integer.parseInt(PWXApplication.mIPTimeout);
				_spinner.start("Saving schedule to gateway...", timeoutMs, null);
				_app.saveSchedule();
			}
		});
		showSaveButton();
		
		Button schedA = (Button) findViewById(R.id.schedA);
		schedA.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Set before launching because onActivityResult uses this static value, not the
				// result intent, to find the schedule that was edited.
				scheduleBeingEdited = 0;
				Intent intent = new Intent()
			       .setClass(ScheduleMain.this,  ScheduleEntryList.class);
			    intent.putExtra("schedIndex", 0);
			    // AR_EDIT_SCHED makes onActivityResult merge the modified flag and strip the
			    // placeholder rows.
			    startActivityForResult(intent, PWXApplication.AR_EDIT_SCHED);
			 }
		});
		Button schedB = (Button) findViewById(R.id.schedB);
		schedB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scheduleBeingEdited = 1;
				Intent intent = new Intent()
			       .setClass(ScheduleMain.this,  ScheduleEntryList.class);
			    intent.putExtra("schedIndex", 1);

			    startActivityForResult(intent, PWXApplication.AR_EDIT_SCHED);
			 }
		});
		Button schedC = (Button) findViewById(R.id.schedC);
		schedC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scheduleBeingEdited = 2;
				Intent intent = new Intent()
			       .setClass(ScheduleMain.this,  ScheduleEntryList.class);
			    intent.putExtra("schedIndex", 2);
			    startActivityForResult(intent, PWXApplication.AR_EDIT_SCHED);
			 }
		});
		Button schedD = (Button) findViewById(R.id.schedD);
		schedD.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scheduleBeingEdited = 3;
				Intent intent = new Intent()
			       .setClass(ScheduleMain.this,  ScheduleEntryList.class);
			    intent.putExtra("schedIndex", 3);
			    startActivityForResult(intent, PWXApplication.AR_EDIT_SCHED);
			 }
		});
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == PWXApplication.AR_SET_SCHED) {
			int timeoutMs = Integer.parseInt(PWXApplication.mIPTimeout);
			_spinner.start("Retrieving Current Schedule", timeoutMs, null);
			_app.getCurrentSchedule();
		}
		else if (requestCode == PWXApplication.AR_EDIT_SCHED) {
			// Acts as a sticky OR: a modified schedule sets the global flag true, and an
			// unmodified one leaves it as it was, so edits to schedule A are kept after viewing B
			// without changes.
			PWXApplication.scheduleIsModified =
					schedules[scheduleBeingEdited].isModified ?
					true : PWXApplication.scheduleIsModified;
			// delete aux entries from subschedules	
			
			removeAddedEntries();
			showSaveButton();
		}
	}
	
	// delete the 'add a new entry' placeholder rows added by the entry list
	
	private void removeAddedEntries() {
		// The iterator's remove drops entries while walking the list; calling list.remove inside a
		// for-each loop would throw ConcurrentModificationException.
		for (Iterator<ScheduleEntry> it = schedules[scheduleBeingEdited].entries.iterator(); it.hasNext();) {
					if (it.next().isAuxEntry)
					it.remove();
		}
	}

	private void showSaveButton() {
		// Reads only the global flag, so after any schedule is edited the button stays visible
		// until that flag is cleared.
		if (PWXApplication.scheduleIsModified)
			saveSched.setVisibility(View.VISIBLE);
		else 
			saveSched.setVisibility(View.GONE);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Registered only while started, so callbacks that arrive while another screen is in front
		// are not handled here.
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
	public void PWXSchedule(int tag, Object param, PWXError error) {
		// Stopped for every tag, including SCHED_SAVED and errors, since each request started the
		// spinner.
		_spinner.stop();
		
		// The two current-schedule tags carry an Integer index into schedules.
		switch (tag) {
		case PWXApplication.SCHED_RETRIEVED: // schedules loaded
			// Later tags and the AR_EDIT_SCHED return index this array, so it must hold at least
			// four schedules.
			schedules = (Schedule[]) param;

			Button btnA = (Button)findViewById(R.id.schedA);
			Button btnB = (Button)findViewById(R.id.schedB);
			Button btnC = (Button)findViewById(R.id.schedC);
			Button btnD = (Button)findViewById(R.id.schedD);
			btnA.setText(schedules[0].name);
			btnB.setText(schedules[1].name);
			btnC.setText(schedules[2].name);
			btnD.setText(schedules[3].name);
			
			int timeoutMs = Integer.parseInt(PWXApplication.mIPTimeout);
			_spinner.start("Retrieving Current Schedule", timeoutMs, null);
			// Second step of the load chain, issued only after the array exists so the returned
			// index can be shown as a name.
			_app.getCurrentSchedule();
			
			break;
			
		case PWXApplication.SCHED_CUR_SET:
			TextView txt = (TextView) findViewById(R.id.textViewCurSched);
			int curIndex = ((Integer) param).intValue();
			txt.setText(String.format("Current Schedule: %s", schedules[curIndex].name));
			break;
		
		case PWXApplication.SCHED_CUR_GET:
			TextView txtSched = (TextView) findViewById(R.id.textViewCurSched);
			int setIndex = ((Integer) param).intValue();
			txtSched.setText(String.format("Current Schedule: %s", schedules[setIndex].name));
			break;
		
		case PWXApplication.SCHED_SAVED: // schedule saved
				// Re-evaluates the save button from the global flag after a save.
				showSaveButton();
				Toast.makeText(getBaseContext(), 
					"Schedule saved to the gateway", Toast.LENGTH_SHORT).show();
			break;
			
		case PWXApplication.NO_SCHED: // no schedule
			// Reports the missing schedule through an extra on the launching intent and closes,
			// leaving the caller to react.
			Intent  intent = getIntent();
			intent.putExtra("com.talbebex.pulseworx.noSchedule", "true");
			setResult(RESULT_OK, intent);	
				finish();
				break;
		case PWXApplication.SCHED_SAVE_ERROR: // error
			Toast.makeText(getBaseContext(), 
					error.getMessage(), Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	public void SpinnerTimeout(PWXBase caller) {
		// Only informs the user; the screen stays open and no request is retried.
		Toast.makeText(getBaseContext(), 
				"Timeout waiting for Schedule", Toast.LENGTH_LONG).show();
	}


	@Override
	public void PWXServerStatus(ConnectStatus status) {
		switch (status) {
		case CONNECT_FAILED:
		case NO_NETWORK:
		case DISCONNECTED:
			// Any loss of connection returns RESULT_OK with a disconnect extra and closes this
			// screen; other statuses are ignored.
			Intent  intent = getIntent();
			intent.putExtra("com.talbebex.pulseworx.mainDisconnect", "true");
			setResult(RESULT_OK, intent);	

			finish();

			break;
		default:
			break;
		}
	}	

	
}
