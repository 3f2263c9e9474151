/*
 * Binds a schedule's entry list to list rows. Normal entries are drawn as two text lines with a
 * delete button, and the isAuxEntry placeholder is drawn as an "add a new entry" row. Tapping a
 * row records the entry in entryBeingEdited and starts ScheduleEntryEditor for that index; for the
 * placeholder it first inserts a new entry and saves the schedule's prior modified flag.
 * ScheduleEntryList reads both fields when the editor returns.
 */
package com.talbebex.pulseworx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class ScheduleEntryListAdapter extends ArrayAdapter<ScheduleEntry>  {
	int _resource;
	Activity _activity;
	List<ScheduleEntry> _entries;
	int _schedIndex;
	int _newpos = -1;
	public ScheduleEntry entryBeingEdited;        // entry being edited
	public boolean entryModified;                 // schedule's modified flag before a new entry
	/**
	 * Shared scratch reference reassigned on each getView call; the click listeners do not use it
	 * and read their entry by index instead.
	 */
	ScheduleEntry entry;
	
	public ScheduleEntryListAdapter(Context ctx, int resourceId, 
			int schedIndex, List<ScheduleEntry> entries) {
		
		super (ctx, resourceId, entries);
		_resource = resourceId;
		_activity = (Activity)ctx;
		_entries = entries;
		_schedIndex = schedIndex;
	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RelativeLayout entryView;
		// A recycled row keeps whatever the previous entry set, so each branch below resets
		// visibility, colors, delete button and click handler for the row it now shows.
		if (convertView == null) {
			entryView = new RelativeLayout(getContext());
			LayoutInflater vi;
			vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(_resource,  entryView, true);
		}
		else {
			entryView = (RelativeLayout)convertView;
		}
		final RelativeLayout rowView = entryView;

		ImageButton btnDel = (ImageButton)entryView.findViewById(R.id.buttonDelete);

		btnDel.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		    	builder.setMessage("Delete this entry?")
		    		   .setTitle(_entries.get(position).describeEntryAction());

		    	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dlg, int which) {
						// Deleting marks the schedule modified directly rather than through
						// Schedule.removeEntryAtIndex; both notifications make the list rebind, so
						// later rows get their shifted positions.
						Schedule schedule = PWXApplication.schedules[_schedIndex];
				    	schedule.isModified = true;
				    	_entries.remove(position);
				    	notifyDataSetInvalidated();
				    	notifyDataSetChanged();
		    		}
		    	});
		    	builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dlg, int which) {
		    		}
		    	});
		    	AlertDialog dialog = builder.create();
		    	dialog.show();
			}
		});

		// The tag carries the row's position for the edit and add listeners, which read it back
		// when tapped.
		entryView.setTag(position);
		TextView title =  (TextView)entryView.findViewById(R.id.title);
		TextView subTitle = (TextView)entryView.findViewById(R.id.subTitle);

		
		entry = _entries.get(position);

		if (!entry.isAuxEntry) {
			title.setText(entry.describeEntryAction());
			subTitle.setText(entry.describeEntryTiming());
			title.setVisibility(View.VISIBLE);
			title.setTextColor(Color.WHITE);
			subTitle.setTextColor(Color.LTGRAY);
			title.setGravity(Gravity.NO_GRAVITY);
			subTitle.setGravity(Gravity.NO_GRAVITY);
			
		    entryView.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
		    		Schedule schedule = PWXApplication.schedules[_schedIndex];
		    		// Reads from the global schedule rather than _entries; they are the same list
		    		// when ScheduleEntryList passes schedule.entries.
		    		entryBeingEdited = schedule.entries.get((Integer) rowView.getTag());
				    Intent intent = 
				    		new Intent().setClass(_activity, ScheduleEntryEditor.class);
				    intent.putExtra("schedIndex", _schedIndex);
				    intent.putExtra("entryIndex", ((Integer)rowView.getTag()).intValue());
				    _activity.startActivityForResult(intent, PWXApplication.AR_EDIT_SCHED_ENTRY);
			    }
			}); 
			btnDel.setVisibility(View.VISIBLE);
		}
		else {
			title.setVisibility(View.INVISIBLE);
			subTitle.setText("Tap here to add a new entry");
			title.setTextColor(Color.GREEN);
			subTitle.setTextColor(Color.GREEN);
			subTitle.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    	btnDel.setVisibility(View.GONE);

			entryView.setOnClickListener(
		    	new View.OnClickListener(){
		    		public void onClick(View v) {
		    			// first create the new entry

			    		entryModified = PWXApplication.schedules[_schedIndex].isModified;
			    		PWXApplication.schedules[_schedIndex].isModified = true;
				    
						ScheduleEntry entry = new ScheduleEntry();
			    		entryBeingEdited = entry;      // note new entry pending
						entry.isNewEntry = true;       // flags it as new
						entry.sid = _schedIndex;     // schedule that owns the entry
						entry.eventLink = PWXApplication.app.defaultLink();
				    	// Inserting at the placeholder's position pushes it down one: with three
				    	// entries the new entry takes index 3, the placeholder moves to 4, and the
				    	// editor receives index 3 from the tag.
				    	_entries.add(position, entry);
				    	
					    Intent intent = 
					    		new Intent().setClass(_activity, ScheduleEntryEditor.class);
					    intent.putExtra("schedIndex", _schedIndex);
					    intent.putExtra("entryIndex", ((Integer)rowView.getTag()).intValue());
					    _activity.startActivityForResult(intent, PWXApplication.AR_EDIT_SCHED_ENTRY);
						}
		    		});	
			}
		return entryView;
	}

}
