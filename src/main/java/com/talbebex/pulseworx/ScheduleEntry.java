/*
 * Stores one schedule entry as numeric codes (command, day mask or one-shot date, clock or
 * sunrise/sunset timing, device and suspend links) and renders them as a row's two text lines:
 * action and device give the title, and describeEntryTiming gives the subtitle. Link names come
 * from the application object captured when the entry is constructed.
 */
package com.talbebex.pulseworx;

public class ScheduleEntry {
	public int command;  // 0:on, 1:off, 2:Full, 3:Zero
	public int dateType; // 0:one-shot, 1:recurring
	public int date1, date2; // for dateType 0 (oneshot), 
	                  // month is 1..12, day is 1..31
	public int timeType; // 0:clock time, 1-6: sunset/sunrise variants
	public int time1, time2;    // for timeType 0; time = time1:time2;
	                  // for the sunset/sunrise offsets; time1 = offset
	public int eventLink; 
	public int vary;
	public boolean isAuxEntry = false;
	public int eventSuspendLink;
	public int sid;	    // sched id that contains entry
	public boolean isNewEntry = false;
	public boolean isEntryModified = false;
	public Schedule schedule;
	/**
	 * Captured once per entry from the static PWXApplication.app, so that field must be set before
	 * any entry is constructed.
	 */
	PWXApplication _app = PWXApplication.app;
	
	public ScheduleEntry() {
		setDefaults();
	}
	public ScheduleEntry(boolean aux) {
		setDefaults();
		isAuxEntry = aux;
	}

	/**
	 * With dateType 1 and date1 127 all seven day bits are set, so a fresh entry reads as Everyday
	 * at 12:00 PM; 0xff in the suspend field means no suspend line is added.
	 */
	void setDefaults() {
		dateType = 1; // this is a daily, repeating event
		date1 = 127; // each day is active;
		timeType = 0; // timed event
		time1 = 12; // noon
		time2 = 0;
		vary = 0;  // dont vary
		eventLink = 0xff;
		eventSuspendLink = 0xff;
		isAuxEntry = false;
	}

	public String action() {
		// 0xff yields an empty action; any other value must be 0 to 3 to index the array.
		if (command == 0xff)
			return "";
		String[] a = new String[] {"Activate", "Deactivate","Go to 100%", 
								   "Go to 0%" };
		return a[command];
	}

	public String device() {
		// The low byte of eventLink indexes the link names; an index past the end of that array,
		// such as the default 255 when fewer names exist, shows "- unused -".
		return ((eventLink & 0xff) < _app.getLinkNames().length)? _app.getLinkNames()[eventLink & 0xff] : "- unused -";
	}

	public String describeEntryAction() {
		return String.format("%s %s", action(), device());
	}
	
	public String describeEntryTiming() {
		String date, time;
		String[] monthName = new String [] {"January","February","March",
				"April", "May", "June", "July", 
				"August", "September", "October",
				"November", "December"};
		date = "";
		switch (dateType) {
		case 1: // repeat 
			switch(date1) {
			case 127:
				date = " Everyday";
				break;
			case 65:
				date = " Saturday and Sunday";
				break;
			case 62:
				date = " Monday - Friday";
				break;
			default:
				// Each set bit adds a day name, from Sunday at 0x40 down to Saturday at 0x1; for
				// example, date1 40 (0x28) gives " Mondays Wednesdays".
				date = (date1 & 0x40) != 0 ? String.format(" Sundays"): "";
				date = (date1 & 0x20) != 0 ? String.format("%s Mondays", date): date;
				date = (date1 & 0x10) != 0 ? String.format("%s Tuesdays", date): date;
				date = (date1 & 0x8) != 0 ? String.format("%s Wednesdays", date): date;
				date = (date1 & 0x4) != 0 ? String.format("%s Thursdays", date): date;
				date = (date1 & 0x2) != 0 ? String.format("%s Fridays", date): date;
				date = (date1 & 0x1) != 0 ? String.format("%s Saturdays", date): date;
				break;
			}
			break;
				
		case 0: // One time only
			// date1 is a 1-based month and date2 the day, so 3 and 7 give " March 07".
			date = String.format(" %s %02d", monthName[date1 -1], date2);
			break;
			
		default:
			date = "";
			break;
		}
		switch (timeType) {
		case 0:
			// time1 is a 24-hour hour shown on a 12-hour clock. For example 13:05 gives "1:05 PM",
			// 12:00 gives "12:00 PM" and 0:15 gives "12:15 AM".
			time = String.format("%d:%02d %s %s", 
				time1 > 12? time1 - 12 : time1 == 0? 12 : time1, 
				time2, 
				time1 >= 12? "PM" : "AM",
				vary == 0? "" : String.format("within %d minutes", vary));
			break;
		case 1:
			time = String.format("Sunset plus %d minutes", time1);
			break;
		case 2:
			time = String.format("Sunset %s", vary == 0? "" : String.format("within %d minutes", vary));
			break;
		case 3:
			time = String.format("Sunset minus %d minutes", time1);
			break;
		case 4:
			time = String.format("Sunrise plus %d minutes", time1);
			break;
		case 5:
			time = String.format("Sunrise %s", vary == 0? "" : String.format("within %d minutes", vary));
			break;
		case 6:
			time = String.format("Sunrise minus %d minutes", time1);
			break;
		default:
			time = "";
			break;
		}
		// Any low byte other than 0xff appends a second line naming the suspend link, taken from
		// the same name array.
		if ((eventSuspendLink & 0xff) != 0xff) {
			time = String.format("%s\n Suspend on %s", 
							time, _app.getLinkNames()[eventSuspendLink & 0xff]);

		}
		
		return String.format("%s at %s", date, time);
	}
}
