/*
 * Shows and controls one PWX object, picked by the object id and channel extras of the starting
 * intent. onCreate looks the object up and inflates a layout named after it, falling back to
 * "missing". It finds widgets by tag and wires buttons and a slider; each sends a device command
 * and starts a spinner-based response timer. Between onStart and onStop the activity is registered
 * for updates, and each update stops the spinner and redraws through showObjectState and
 * showDeviceState. A failed or lost connection, or the Disconnect menu item, returns a
 * "mainDisconnect" extra to the caller and finishes.
 */
package com.talbebex.pulseworx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

// ObjectDisplay activity for a specific PWX object

public class ObjectDisplay extends Activity implements PWXConnectListener, PWXUpdateListener, Spinner.SpinnerTimeoutCallback
{
	/**
	 * Base context captured in onCreate and used to build the layout container.
	 */
	private Context _ctx;	

	/**
	 * Container built in code that the chosen layout is inflated into; every widget lookup
	 * searches it by tag.
	 */
	private RelativeLayout layoutview;
	/**
	 * Created in onCreate with this activity as its callback; started for each command and stopped
	 * when an update arrives or the activity stops.
	 */
	Spinner _spinner;
	
	// Button options
	Button buttononview;  
	Button buttonoffview; 
	/**
	 * Buttons tagged Bulb1 to Bulb8; any of them is null when the layout has no such tag, so every
	 * use checks for null first.
	 */
	Button Bulb1;
	Button Bulb2;
	Button Bulb3;
	Button Bulb4;
	Button Bulb5;
	Button Bulb6;
	Button Bulb7;
	Button Bulb8;

	// Dimmer options
	SeekBar dimview;
	
	// Custom layout options
	TextView nameView;
	TextView fnameView;
	ImageView iconView;
	RelativeLayout stateview;
	
	String layoutname;
	/**
	 * State read at creation and replaced when the user releases the slider.
	 */
	private int laststate = 0;
	PWXBase pwxObject;
	/**
	 * Both come from intent extras and default to 0 when the extra is missing.
	 */
	int pwxObjId = 0;
	int pwxObjChan = 0;
	/**
	 * Cleared by showDeviceState when no _on/_off drawable exists and never set back in this
	 * class; while false, the State view's background colour stands in for the state icon.
	 */
	boolean haveStateIcon = true; 			// Assume we have icon for on and off state

	static final int AR_THRM_FAN = 1;
	static final int AR_THRM_MODE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		if (PWXApplication.devMode == true)
			Log.d("PWX", "ObjectDisplay.onCreate");

		// Without a loaded design the object cannot be looked up, so control goes to the home
		// screen and onCreate returns before any widget is set up.
		if(PWXApplication.appState.designLoaded == false)
		{
			// No design loaded - go back to the home screen
			if(PWXApplication.devMode == true)
				Log.d("PWX", "ObjectDisplay.onCreate and designLoaded == false");
			
			showHomeDisplay();
			return;
		}
		_ctx = getBaseContext();
		
    	Intent intent = getIntent();
    	pwxObjId = intent.getIntExtra("com.talbebex.pulseworx.objectid", 0);
    	pwxObjChan = intent.getIntExtra("com.talbebex.pulseworx.objectChan", 0);

		pwxObject = PWXApplication.findPWXObject(pwxObjId,pwxObjChan);
		
		// With no object or no layout name there is nothing to draw, so the activity closes
		// without setting content.
		if(pwxObject == null || pwxObject.getLayoutName() == null)
		{
			finish();
			return;
		}
		
		laststate = pwxObject.getState();
		
		// Lowercased for the resource lookup and for the "onoff"/"onoffdim" checks near the end of
		// onCreate.
		layoutname = pwxObject.getLayoutName().toLowerCase();
		
		// Try loading layout, if not found use the missing layout
        int layoutResource = ResourceHelper.resourceId(this, layoutname, "layout");
		
		// A result of 0 means no layout resource with that name exists.
		if(layoutResource == 0)
		{
			layoutResource = ResourceHelper.resourceId(this, "missing", "layout");
		}

		layoutview = new RelativeLayout(_ctx);
		
		_spinner = new Spinner(this, this);
		
        // Inflating with attachToRoot true makes the layout's views children of layoutview, so the
        // findViewWithTag calls below can reach them.
        LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutResource, layoutview, true);

		setContentView(layoutview);

		// Each lookup returns null when the layout lacks that tag; later code checks for null
		// before use.
		nameView = (TextView)layoutview.findViewWithTag("Name");
		fnameView = (TextView)layoutview.findViewWithTag("FolderName");
		iconView = (ImageView)layoutview.findViewWithTag("Icon");
		stateview = (RelativeLayout)layoutview.findViewWithTag("State");
		
		// For example, folder "Upstairs" and name "Lamp" give the title "Upstairs - Lamp".
		setTitle(pwxObject.getFolderName()+" - "+pwxObject.getName());
		
		// Set up buttons Bulb1..Bulb8
		for(int i=1; i <= 8; i++)
		{
			// Looks up tags "Bulb1" to "Bulb8" and stores each result, even a null, in the
			// matching field.
			Button b = (Button)layoutview.findViewWithTag("Bulb"+i);
			
			switch(i)
			{
			case 1: Bulb1 = b; break;
			case 2: Bulb2 = b; break;
			case 3: Bulb3 = b; break;
			case 4: Bulb4 = b; break;
			case 5: Bulb5 = b; break;
			case 6: Bulb6 = b; break;
			case 7: Bulb7 = b; break;
			case 8: Bulb8 = b; break;
			}
			if(b != null)
			{
				// Hide buttons beyond the device's button count
				b.setVisibility((i <= ((PWXDevice)pwxObject).getButtonCount())?View.VISIBLE:View.INVISIBLE);
				
				b.setOnClickListener(new View.OnClickListener(){ 
					public void onClick(View v)
					{
						if(PWXApplication.vibration > 0)
						{
							Vibrator vib = (Vibrator)ObjectDisplay.this.getSystemService(VIBRATOR_SERVICE);
							vib.vibrate(PWXApplication.vibration);
						}
						// Read button number from tag structure
						int button = Integer.parseInt(String.valueOf(((String)v.getTag()).charAt(4)));
						// Character 4 of the tag is the digit after "Bulb", so "Bulb3" gives 3,
						// which becomes index 2. This zero-based index matches getButtonState and
						// getButtonName, and it works because the tags only run from 1 to 8.
						button--;
						
						// Send keypress
						if(pwxObject.getKind() == PWXBase.PWX_CONTROLLER)	// Keypads only
						{
							((PWXDevice)pwxObject).keypress(button);
						}
						// The timer starts on every click, even for non-controller objects where
						// no keypress was sent.
						startResponseTimer(pwxObject);
					}
				});
			}
		}
		
		dimview = (SeekBar)layoutview.findViewWithTag("Dim");
		if(dimview != null)
		{
			// The object's state is used directly as the slider position, and showDeviceState
			// treats state 100 as full on.
			dimview.setProgress(pwxObject.getState());
			dimview.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {                   
				  @Override
				  public void onStopTrackingTouch(SeekBar seekBar)
				  {
						if(PWXApplication.vibration > 0)
						{
							Vibrator vib = (Vibrator)ObjectDisplay.this.getSystemService(VIBRATOR_SERVICE);
							vib.vibrate(PWXApplication.vibration);
						}
						// The command is sent only when the finger lifts, so dragging does not
						// flood the device with dim requests.
						pwxObject.setState(seekBar.getProgress());
						laststate = seekBar.getProgress();
						((PWXDevice)pwxObject).dimToLevel(laststate);
						startResponseTimer(pwxObject);
				  }

				  @Override
				  public void onStartTrackingTouch(SeekBar seekBar)
				  {
				  }                  

				  @Override
				  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				  { 
						// Runs for user drags and for setProgress calls in showObjectState. It
						// only changes the local state and recolours; it sends no command.
						pwxObject.setState(progress);
						
						if(stateview == null)
							return;
						
						if(haveStateIcon == false)
						{
							// No icons so set background color here
							switch(pwxObject.getState())
							{                       
							case 0		: 
								stateview.setBackgroundColor(PWXApplication.bg_color);
								
								break;
							case 100	: 
								stateview.setBackgroundResource(R.color.yellow); 
								break;
							default		: 
								// Each state step adds 2 to the alpha byte. For example, state 50
								// adds 0x64000000 to 0x00FFFF00, giving 0x64FFFF00, yellow at
								// alpha 100 of 255; state 100 takes the yellow resource branch
								// instead.
								int opacity = 0x02000000;                       
								int amount = pwxObject.getState()*opacity; //amount of alpha to add
								int color = 0x00FFFF00 + amount;
								stateview.setBackgroundColor(color);
								break;
							}
						}
						// Marks the State view for a new layout pass so the colour change is
						// applied.
						stateview.forceLayout();
				  }             
			}); 
		}
		
		// Set handler for On and Off buttons	
		Button b = (Button)layoutview.findViewWithTag("On");
		// Kept in a field so showObjectState can highlight whichever of On/Off matches the state.
		buttononview = b;
		if(b != null)
		{
			b.setOnClickListener(new View.OnClickListener(){ 
				public void onClick(View v)
				{
					if(PWXApplication.vibration > 0)
					{
						Vibrator vib = (Vibrator)ObjectDisplay.this.getSystemService(VIBRATOR_SERVICE);
						vib.vibrate(PWXApplication.vibration);
					}
					
					((PWXDevice)pwxObject).turnOn();
					
					startResponseTimer(pwxObject);
				}
			});
		}	
		
		b = (Button)layoutview.findViewWithTag("Off");
		buttonoffview = b;
		if(b != null)
		{
			b.setOnClickListener(new View.OnClickListener(){ 
				public void onClick(View v)
				{
					if(PWXApplication.vibration > 0)
					{
						Vibrator vib = (Vibrator)ObjectDisplay.this.getSystemService(VIBRATOR_SERVICE);
						vib.vibrate(PWXApplication.vibration);
					}
					
					((PWXDevice)pwxObject).turnOff();
					
					startResponseTimer(pwxObject);
				}
			});
		}	
		
		// The "onoff" and "onoffdim" layouts keep their own button text; every other layout gets
		// the device's button names on its Bulb buttons.
		if(!layoutname.equals("onoff") && !layoutname.equals("onoffdim"))
		{
			setTextButtons((PWXDevice)pwxObject);
		}

		// First draw of icon, colours, slider and button highlights from the current state.
		showObjectState();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
		// Receives object updates only while visible; onStop removes the registration.
		PWXApplication.visibleUpdateListener.add(this);
		
		if(PWXApplication.connectListener != null)
			PWXApplication.connectListener.add(this);		// Add this class so we can get server shutdown messages

		// layoutview is null when onCreate returned early, and repainting on each start picks up a
		// changed PWXApplication.bg_color.
		if (layoutview != null)
			layoutview.setBackgroundColor(PWXApplication.bg_color);

	}

    @Override
    protected void onStop()
    {
        super.onStop();
		
		// Stops any running response spinner so it does not run on while the screen is hidden.
		_spinner.stop();
		
		PWXApplication.visibleUpdateListener.remove(this);
		
		if(PWXApplication.connectListener != null)
			PWXApplication.connectListener.remove(this);	// No longer want to know about server shutdowns

	}
	
	@Override
	protected void onDestroy()
	{
		if (PWXApplication.devMode == true)
			Log.d("PWX", "ObjectDisplay.onDestroy");

		// Finishes any child activities that were started for a result with request codes 1 or
		// 200.
		finishActivity(1);
		finishActivity(200);
		
		if(PWXApplication.connectListener != null)
			PWXApplication.connectListener.remove(this);
		
		super.onDestroy();
	}
	
	//Displays icon and background for named device
	//
	void showDeviceState()
	{
		// Icon name is the icon name with underscores, lowercased, ending in _off or _on
		int iconId = 0;
		String stateSuffix = "";
		
		// Any nonzero state, such as a dim level of 40, counts as on.
		if(pwxObject.getState() == 0)
		stateSuffix = "_off";
		else
		stateSuffix = "_on";
		
		// For example, "Table Lamp" becomes "table_lamp", and "table_lamp_on" or "table_lamp_off"
		// is tried first.
		String iconName = pwxObject.getIconName();
		iconName = iconName.replace(" ", "_");
		iconName = iconName.toLowerCase();
		
		String iconDName = iconName +stateSuffix;
		
		iconId = ResourceHelper.drawableResourceId(getBaseContext(), iconDName);		// Look for on and off state
		
		// Fallback order is the state-specific drawable, then the plain icon name, then the
		// generic "onoff" drawable.
		if(iconId == 0)
		{
			//	Not defined so may not have set on and off icons
			//	so try without _on _off at end
			haveStateIcon = false;
			iconId = ResourceHelper.drawableResourceId(getBaseContext(), iconName);
		}	
		
		if(iconId == 0)
		{
			// Still not defined so try the generic onoff
			iconId = ResourceHelper.drawableResourceId(getBaseContext(), "onoff");
		}	
		if(iconView != null)
		iconView.setImageResource(iconId);
		
		// Same colour rule as the slider's onProgressChanged, used only when no state-specific
		// icons exist.
		if(stateview != null && haveStateIcon == false)
		{
				switch(pwxObject.getState())
				{                       
				case 0		: 
					stateview.setBackgroundColor(PWXApplication.bg_color);
					
					break;
				case 100	: 
					stateview.setBackgroundResource(R.color.yellow); 
					break;
				default		: 
					int opacity = 0x02000000;                       
					int amount = pwxObject.getState()*opacity; //amount of alpha to add
					int color = 0x00FFFF00 + amount;
					stateview.setBackgroundColor(color);
					break;
				}
			
		}
		if(nameView != null)
		{
			nameView.setText(pwxObject.getName());
			
			nameView.setTextColor(PWXApplication.fg_color);
		}
		// Hidden because the folder name is already part of the title.
		if(fnameView != null)
			fnameView.setVisibility(View.INVISIBLE);
		
		
	}

	/**
	 * The parameter is only null-checked. The redraw uses this screen's own object, so any
	 * non-null update from the listener list redraws it.
	 */
	public void onPWXUpdate(PWXBase pwxObject)
    {
		if(pwxObject == null)
		return;

		// An update counts as the response the spinner was waiting for.
		_spinner.stop();
		
		showObjectState();
	}
	
	private void showObjectState()
	{
		// The screen treats every object as a PWXDevice, as the listeners in onCreate do.
		PWXDevice devObject = (PWXDevice)pwxObject;
		
		if(devObject == null)		// Nothing to show without an object
		return;
		
		showDeviceState();
		
		// setProgress also fires onProgressChanged when the value changes, which updates the state
		// and recolours the State view.
		if(dimview != null)
			dimview.setProgress(pwxObject.getState());

		// State 0 highlights Off in yellow and dims On; any other state does the reverse. Both
		// buttons must exist.
		if(buttononview != null && buttonoffview != null)
		{
			if(devObject.getState() == 0)
			{
				buttononview.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
				buttonoffview.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
				
				buttononview.setTextColor(Color.WHITE);
				buttonoffview.setTextColor(Color.BLACK);
			}
			else
			{
				buttononview.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
				buttonoffview.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
				
				buttononview.setTextColor(Color.BLACK);
				buttonoffview.setTextColor(Color.WHITE);
			}
		}
		
		// Buttons past getButtonCount are left as they are, and indexes above 7 match no case and
		// are ignored.
		if(devObject.getButtonCount() > 0)
		{
			for(int i=0;i<devObject.getButtonCount();i++)
			{
				switch(i)
				{
				case 0:	
					if(Bulb1 == null)
						break; 
					// De-select toggle button
					if(devObject.getButtonState(i)==0)
					{
						Bulb1.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
						Bulb1.setTextColor(Color.WHITE);
					}
					else
					{
						Bulb1.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
						Bulb1.setTextColor(Color.BLACK);
					}
					break;
				case 1:	
					if(Bulb2 == null)
						break; 
					// De-select toggle button
					if(devObject.getButtonState(i)==0)
					{
						Bulb2.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
						Bulb2.setTextColor(Color.WHITE);
					}
					else
					{
						Bulb2.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
						Bulb2.setTextColor(Color.BLACK);
					}
					break;
				case 2:	
					if(Bulb3 == null)
						break; 
					// De-select toggle button
					if(devObject.getButtonState(i)==0)
					{
						Bulb3.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
						Bulb3.setTextColor(Color.WHITE);
					}
					else
					{
						Bulb3.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
						Bulb3.setTextColor(Color.BLACK);
					}
					break;
				case 3:
					if(Bulb4 == null)
						break; 
					// De-select toggle button
					if(devObject.getButtonState(i)==0)
					{
						Bulb4.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
						Bulb4.setTextColor(Color.WHITE);
					}
					else
					{
						Bulb4.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
						Bulb4.setTextColor(Color.BLACK);
					}
					break;
				case 4:
					if(Bulb5 == null)
						break; 
					// De-select toggle button
					if(devObject.getButtonState(i)==0)
					{
						Bulb5.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
						Bulb5.setTextColor(Color.WHITE);
					}
					else
					{
						Bulb5.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
						Bulb5.setTextColor(Color.BLACK);
					}
					break;			
				case 5:	
					if(Bulb6 == null)
						break; 
					// De-select toggle button
					if(devObject.getButtonState(i)==0)
					{
						Bulb6.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
						Bulb6.setTextColor(Color.WHITE);
					}
					else
					{
						Bulb6.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
						Bulb6.setTextColor(Color.BLACK);
					}
					break;
				case 6:	
					if(Bulb7 == null)
						break; 
					// De-select toggle button
					if(devObject.getButtonState(i)==0)
					{
						Bulb7.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
						Bulb7.setTextColor(Color.WHITE);
					}
					else
					{
						Bulb7.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
						Bulb7.setTextColor(Color.BLACK);
					}
					break;
				case 7:	
					if(Bulb8 == null)
						break; 
					// De-select toggle button
					if(devObject.getButtonState(i)==0)
					{
						Bulb8.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
						Bulb8.setTextColor(Color.WHITE);
					}
					else
					{
						Bulb8.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
						Bulb8.setTextColor(Color.BLACK);
					}
					break;
				}
				
			}
		}
	
	}
	
	/**
	 * Copies the device's button names onto the Bulb buttons, using the same 0-based index and
	 * null checks as showObjectState.
	 */
	private void setTextButtons(PWXDevice devObject)
	{
		if(devObject.getButtonCount() > 0)
		{
			for(int i=0;i<devObject.getButtonCount();i++)
			{
				switch(i)
				{
				case 0:	if(Bulb1 == null) break; 
				Bulb1.setText(devObject.getButtonName(i));
				break;
				case 1:	if(Bulb2 == null) break; 
				Bulb2.setText(devObject.getButtonName(i));
				break;
				case 2:	if(Bulb3 == null) break; 
				Bulb3.setText(devObject.getButtonName(i));
				break;
				case 3:	if(Bulb4 == null) break; 
				Bulb4.setText(devObject.getButtonName(i));
				break;
				case 4:	if(Bulb5 == null) break; 
				Bulb5.setText(devObject.getButtonName(i));
				break;
				case 5:	if(Bulb6 == null) break; 
				Bulb6.setText(devObject.getButtonName(i));
				break;
				case 6:	if(Bulb7 == null) break; 
				Bulb7.setText(devObject.getButtonName(i));
				break;
				case 7:	if(Bulb8 == null) break; 
				Bulb8.setText(devObject.getButtonName(i));
				break;
				}
				
			}
		}
	
	}

	
	/**
	 * The three failure statuses close the screen and report a disconnect; every other status is
	 * ignored.
	 */
	public void PWXServerStatus(PWXConnectListener.ConnectStatus status)
	{
		switch(status)
		{
		case CONNECT_FAILED		:
		case NO_NETWORK			:	
		case DISCONNECTED		: 
		{
			// Report the disconnect to the calling activity and close
    	    Intent returnIntent = getIntent();
    	    // Reuses the starting intent as the result, adding a "true" string extra so the caller
    	    // can tell a disconnect from a normal back.
    	    returnIntent.putExtra("com.talbebex.pulseworx.mainDisconnect","true");
        	setResult(RESULT_OK, returnIntent);
			
			finish();
			break;
		}
		default:
			break;
		}	
	
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Creates menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.objectdisplaymenu, menu);
		
		// The connect item is always shown as "Disconnect" with a close icon, whatever the menu
		// XML says.
		menu.findItem(R.id.menu_connect).setTitle("Disconnect");
		menu.findItem(R.id.menu_connect).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.findItem(R.id.menu_sched).setIcon(android.R.drawable.ic_menu_week);
		menu.findItem(R.id.menu_object_help).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}
	
	// Called when an options item is clicked (selected)
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every menu selection gives vibration feedback, including items not handled below.
		if(PWXApplication.vibration > 0)
		{
			Vibrator vib = (Vibrator)ObjectDisplay.this.getSystemService(VIBRATOR_SERVICE);
			vib.vibrate(PWXApplication.vibration);
		}
		
		int itemId = item.getItemId();
		if(itemId == R.id.menu_object_help)
		{
			Intent newActivity = new Intent();
			newActivity.setClass(this, HelpDevice.class);
			startActivity(newActivity);
		}
		else if(itemId == R.id.menu_sched)
		{
			Intent newActivity = new Intent();
			newActivity.setClass(this, ScheduleMain.class);
			startActivity(newActivity);
		}
		else if(itemId == R.id.menu_connect)
		{
    	    // Same result as a server disconnect in PWXServerStatus.
    	    Intent returnIntent = getIntent();
    	    returnIntent.putExtra("com.talbebex.pulseworx.mainDisconnect","true");
        	setResult(RESULT_OK, returnIntent);
			
			finish();
		}
		// Returns true for all items, so unknown items are also reported as handled.
		return true;
	}
	
   private void startResponseTimer(PWXBase pwxObject)
   {
		// The timeout is stored as a string and parsed on each command, so a non-numeric value
		// throws NumberFormatException.
		int timeout = Integer.parseInt(PWXApplication.mIPTimeout);

   		// Passing the object lets the timeout callback name it in its message.
   		_spinner.start("...", timeout, pwxObject);
   }
   
   /**
    * Called through Spinner.SpinnerTimeoutCallback when no update stopped the spinner in time; it
    * shows a short toast with the object's name.
    */
   public void SpinnerTimeout(PWXBase pwxObject)
   {
		if(pwxObject != null)
		{
			Toast.makeText(getBaseContext(),"Timeout waiting for "+pwxObject.getName() , Toast.LENGTH_SHORT).show();
		}
	}    


	
	// -----------------------------------------------------------------------------
	// Calls the HomeDisplay activity
	//
	private void showHomeDisplay()
	{
		// When no home display name is set, the activity simply finishes.
		if(PWXApplication.appState.homeDisplayName != null)		// Can display a home screen (not just a settings screen)
		{
		   	Intent newActivity = new Intent(getBaseContext(), ObjectListDisplay.class);
			// NEW_TASK with CLEAR_TASK removes the existing back stack, so the list display
			// becomes the task's root, and the BaseActivity extra is set to true.
			newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

	    	newActivity.putExtra("com.talbebex.pulseworx.foldername", PWXApplication.appState.homeDisplayName);
			newActivity.putExtra("com.talbebex.pulseworx.BaseActivity", true);
			
			startActivity(newActivity);
		}
		finish();
	}	
}
