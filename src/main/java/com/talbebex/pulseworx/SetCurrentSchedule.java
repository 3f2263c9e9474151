/*
 * Shows four buttons, one for each of the first four entries of PWXApplication.schedules, and lets
 * the user choose which schedule becomes current. A click starts _spinner with a timeout taken
 * from PWXApplication.mIPTimeout and asks PWXApplication.app to switch schedules. The reply
 * arrives through PWXSchedule, which stops the spinner, moves the yellow highlight and closes the
 * screen. Replies reach this activity only between onStart and onStop, while it is registered in
 * PWXApplication.scheduleListener. If no reply comes in time, SpinnerTimeout shows a message and
 * closes the screen.
 */
package com.talbebex.pulseworx;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class SetCurrentSchedule extends Activity implements PWXScheduleListener, Spinner.SpinnerTimeoutCallback {

    Spinner  _spinner;
    Button   b1;
    Button   b2;
    Button   b3;
    Button   b4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_current_schedule);
        
        // The activity passes itself as the timeout callback, so a timeout is handled by
        // SpinnerTimeout below.
        _spinner = new Spinner(this, this);

        b1 = (Button) findViewById(R.id.schedA);
        b2 = (Button) findViewById(R.id.schedB);
        b3 = (Button) findViewById(R.id.schedC);
        b4 = (Button) findViewById(R.id.schedD);
        
        // The array needs at least four entries, or the indexing below throws
        // ArrayIndexOutOfBoundsException.
        Schedule[] schedules = PWXApplication.schedules;
        b1.setText(schedules[0].name);
        b2.setText(schedules[1].name);
        b3.setText(schedules[2].name);
        b4.setText(schedules[3].name);
        
        showCurSchd(PWXApplication.curSchedule);

        b1.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// mIPTimeout must hold a decimal integer, used as milliseconds; otherwise
					// parseInt throws NumberFormatException and the click fails before the request
					// is sent.
					int timeoutMs = Integer.parseInt(PWXApplication.mIPTimeout);
					_spinner.start("Selecing Schedule", timeoutMs, null);
					// Each button sends its own index: b1 sends 0, and b2 to b4 send 1 to 3.
					PWXApplication.app.setCurrentSchedule(0);
				}
            }
        );
        
        b2.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    int timeoutMs = Integer.parseInt(PWXApplication.mIPTimeout);
                    _spinner.start("Selecing Schedule", timeoutMs, null);
                    PWXApplication.app.setCurrentSchedule(1);
                }
            }
           );

        b3.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    int timeoutMs = Integer.parseInt(PWXApplication.mIPTimeout);
                    _spinner.start("Selecing Schedule", timeoutMs, null);
                    PWXApplication.app.setCurrentSchedule(2);
                }
            }
           );

        b4.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    int timeoutMs = Integer.parseInt(PWXApplication.mIPTimeout);
                    _spinner.start("Selecing Schedule", timeoutMs, null);
                    PWXApplication.app.setCurrentSchedule(3);
                }
            }
           );
	}

    public void onStart() {
        super.onStart();
        // If the list is null, this activity gets no replies, so only the spinner timeout can end
        // the wait.
        if (PWXApplication.scheduleListener != null)
            PWXApplication.scheduleListener.add(this);
    }

    public void onStop() {
        super.onStop();
        if (PWXApplication.scheduleListener != null)
            PWXApplication.scheduleListener.remove(this);
    }

    public void PWXSchedule(int command, Object returnvalue, PWXError error) {
        // Any reply stops the spinner, but only SCHED_CUR_SET updates the highlight and closes the
        // screen.
        _spinner.stop();
        if (command == PWXApplication.SCHED_CUR_SET) {
            // For SCHED_CUR_SET the reply value must be an Integer holding the new index. The
            // highlight is updated even when error is set.
            int curSched = (Integer) returnvalue;
            showCurSchd(curSched);
           
            if (error != null)
                 Toast.makeText(getBaseContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            
            // The screen closes after any SCHED_CUR_SET reply, with or without an error.
            finish();
        }
    }
    
    /**
     * Any index outside 0..3 leaves all four buttons gray. For example, with curSched 2, b3 gets a
     * yellow tint and black text, while b1, b2 and b4 get dark gray with white text.
     */
    void showCurSchd(int curSched) {
        Button buttons[] = {b1, b2, b3, b4};
        for (int i = 0; i < 4; i++) {
            if (i == curSched) {
                // SRC_ATOP paints the color only where the background drawable already has pixels,
                // so the button keeps its shape.
                buttons[i].getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
                buttons[i].setTextColor(Color.BLACK);
            } else {
                buttons[i].getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
                buttons[i].setTextColor(Color.WHITE);
            }
        }
    }

    public void SpinnerTimeout(PWXBase base)  {
        Toast.makeText(getBaseContext(), "Timeout waiting for Connection", Toast.LENGTH_LONG).show();
        finish();
    }
}
