/*
 * Holds a named schedule's entries; both methods change the list and set isModified, which screens
 * read to decide whether to offer a save.
 */
package com.talbebex.pulseworx;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class Schedule {
	public String name;
	public byte   sid;
	public ArrayList<ScheduleEntry> entries;
	public boolean readonly;
	public Drawable entryIcon;
	public boolean isModified;  
	
	public void removeEntryAtIndex(int index) {
		entries.remove(index);
		isModified = true;
	}

	public void addEntry(ScheduleEntry entry) {
		entries.add(entry);
		isModified = true;
	}

}
