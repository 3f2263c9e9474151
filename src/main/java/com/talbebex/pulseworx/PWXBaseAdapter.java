package com.talbebex.pulseworx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Grid adapter for PWXBase objects. Taps are resolved to the object through the position stored in
 * the view's tag.
 */
public class PWXBaseAdapter extends ArrayAdapter <PWXBase> {

	int _resource;
	List<PWXBase>	_objects;
	Activity 	_activity;
	String _displayName;
	boolean _twoPartNames;
	Spinner _spinner;
	
	public PWXBaseAdapter(Context context, int resource, List<PWXBase> objects, String displayName, boolean twoPartNames, Spinner spinner) {
		super(context, resource, objects);
		this._resource = resource;
		// The context must be an Activity, because results are requested from it. Any other
		// context fails this cast.
		this._activity = (Activity)context;
		this._objects = objects;
		this._displayName = displayName;
		this._twoPartNames = twoPartNames;
		this._spinner = spinner;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout v = null;
		
        if (convertView == null) {
            // This has yet to be inflated, or maybe it's been tossed.... so we make one.
        	v = new RelativeLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(inflater);
            // Inflates the item layout into the new RelativeLayout (attachToRoot true), so the
            // lookups below search inside v.
            vi.inflate(_resource, v, true);
        }
        else {
            // We got a guy to recycle
            v = (RelativeLayout)convertView;
        }
    
        // Remember where this thing is to figure out what object it represents when it's clicked
        v.setTag(Integer.valueOf(position));
		
		PWXBase iconGridItem = _objects.get(position);  //PWXDevice extends PWXBase and contains the state & display info for the device
		// Stamps the shown display on the object, so getFolderName falls back to it when the
		// folder is unknown.
		iconGridItem.setCurrentDisplay(_displayName);
    
		TextView txt = (TextView) v.findViewById(R.id.foldername);  // Pick out specific view for the text
		ImageView foldericon = (ImageView) v.findViewById(R.id.foldericon);  // Pick out the image view
		RelativeLayout panel = (RelativeLayout) v.findViewWithTag("State");
		RelativeLayout suspense = (RelativeLayout) v.findViewWithTag("Suspense");
        
		// The lookup order is name plus suffix, then the plain name, then "onoff". For example
		// "Table Lamp" with icon state 0 tries "table_lamp_off", then "table_lamp". Any nonzero
		// icon state counts as on.
		String iconsuffix = "_on";
		if(iconGridItem.getIconState() == 0){
			iconsuffix = "_off";
		}
		String objectIconName = iconGridItem.getIconName().replace(" ", "_").toLowerCase();
		int iconres = ResourceHelper.drawableResourceId(getContext(), objectIconName + iconsuffix);
		if (iconres == 0) {
			iconres = ResourceHelper.drawableResourceId(getContext(), objectIconName);
		}
		if (iconres == 0) {
			iconres = ResourceHelper.drawableResourceId(getContext(),  "onoff");
		}
			
		foldericon.setImageResource(iconres);
		txt.setText(iconGridItem.getCurrentIconLabel(iconGridItem.isDevice() ? _twoPartNames : false));
    
		// Set them to the current colors. Start each with default off color theme, and adjust if on
		
		panel.setBackgroundColor(PWXApplication.bg_color);
		txt.setTextColor(PWXApplication.fg_color);
		
		// The text colour follows the reported state, not the feedback icon state.
		if (iconGridItem.getState() != 0) {
			txt.setTextColor(PWXApplication.folder_on_color);
		}

    	// Returning true consumes the long press, so the short-click handler does not also run.
    	v.setOnLongClickListener(new View.OnLongClickListener() {
	    	public boolean onLongClick(View v) {
	    		doClickBehavior(v, true);
	    		return true;
	    	}
	    });
	         
    	v.setOnClickListener(new View.OnClickListener() {
  	    	public void onClick(View v) {
  	    		doClickBehavior(v, false);
  	    	}
        });
        
		return v;
    
	}	

	private void doClickBehavior(View v, boolean isLongTap) {

		// Play the "menu tick" vibration, if enabled
		if (PWXApplication.vibration > 0) {
			Vibrator vi = (Vibrator) _activity.getSystemService(Context.VIBRATOR_SERVICE);
			vi.vibrate(PWXApplication.vibration);
		}
		
		int action;
		
		// From the tag on this view, find out where it was in the listview.
		int position = (Integer)v.getTag();
		PWXBase object = _objects.get(position);
		
		if (isLongTap) {
		      action = object.getLongTapAction();
		} else {
		  action = object.getShortTapAction();
		}

		// Displays ignore their tap actions and always open their contents.
		if (object.isDisplay()) {
			showDisplayIcons((PWXDisplay)object);
		} else {
			// Every non-display is assumed to be a PWXDevice. Any other subclass throws
			// ClassCastException here.
			PWXDevice device = (PWXDevice) object;
			switch (action) {
			case PWXBase.TAP_ACTION_NOTHING:
				break;
			case PWXBase.TAP_ACTION_TOGGLE:
				switch (device.getKind()) {
				case PWXBase.PWX_DEVICE:
					// Only a positive state turns the device off. Zero or a negative state turns
					// it on.
					if (device.getState() > 0) {
						device.turnOff();
					} else {
						device.turnOn();
					}
					break;								
				case PWXBase.PWX_GROUP:
				case PWXBase.PWX_CONTROLLER:
					showDeviceControlPage(device);
					break;					
				default:
					break;			
				}
				break;
				
			case PWXBase.TAP_ACTION_POPUP:
				// Inert objects never open the control page.
				if (device.isInert() != true) {
					showDeviceControlPage(device);
				}
				break;
			}
		}
				     
	}
	
	private void showDisplayIcons(PWXDisplay display) {

		// Set the next action off creating a new activity with the following display contents
		Intent newActivity = new Intent (getContext(), ObjectListDisplay.class);
	    newActivity.putExtra("com.talbebex.pulseworx.foldername", display.getName());
	    // Launch that activity, and request a return code from it when it terminates.
	    _activity.startActivityForResult(newActivity, PWXApplication.AR_SHOW_DISPLAY);	
	}
    
   private void showDeviceControlPage(PWXBase object) {
	   
	   // Set the next action off creating a new activity with the following display contents
	   Intent newActivity = new Intent (getContext(), ObjectDisplay.class);
	   newActivity.putExtra("com.talbebex.pulseworx.objectid", object.getObjectId());
	   newActivity.putExtra("com.talbebex.pulseworx.objectChan", object.getChannel());
	   
	   // Launch that activity, and request a return code from it when it terminates.
	   _activity.startActivityForResult(newActivity, PWXApplication.AR_SHOW_DEVICE);			 
   }

}
