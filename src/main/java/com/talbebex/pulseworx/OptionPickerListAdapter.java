/*
 * Shows a list of string entries and highlights the one at the index given to the constructor. A
 * row is built by inflating the resource layout into a new LinearLayout only when the list passes
 * no recycled view, then its R.id.entryText is filled and tinted.
 */
package com.talbebex.pulseworx;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OptionPickerListAdapter extends ArrayAdapter<String> {

	int _resource;
	String[] _entries;
	int _curSel;
	
	public OptionPickerListAdapter(Context context, int resource, String[] entries, int aCurSel) 
	{
		super(context, resource, entries);
		_resource = resource;
		_entries = entries;
		_curSel = aCurSel;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
		// A recycled view is assumed to be the LinearLayout this method built earlier, so the cast
		// holds only while this adapter fills its own list.
		LinearLayout opLayout = convertView == null 
			? new LinearLayout(getContext())
    		: (LinearLayout) convertView;
        if(convertView == null) 
        {
    	    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(_resource,  opLayout, true);
        }
        
        // Tags the row with its position, so a click handler can read back which entry was picked.
        opLayout.setTag(position);
        
        TextView opText = (TextView) opLayout.findViewById(R.id.entryText);
        opText.setText(_entries[position]);
	     
        // Highlight the currently selected entry
        if(position == _curSel)
        {
        	opText.setBackgroundColor(Color.argb(0x7F, 0x32, 0xC8, 0x64));
        }
        else
        {
        	// The non-selected branch must reset the color, because a recycled row may still carry
        	// the highlight from another position.
        	opText.setBackgroundResource(R.color.black);
        }
        
        return opLayout;
        
    } 

}
