/*
 * Holds one schedule entry as raw integer fields and turns them into display text.
 * describeEntryAction joins a command name with the linked device's name. describeEntryTiming
 * builds the date, time and optional suspend clause. Device names come from the application's
 * link-name array, indexed by the low byte of a link field.
 */
package com.talbebex.pulseworx;

public class ScheduleEntry {
	public int sid;
	public int command;
	public int dateType;
	public int date1;
	public int date2;
	public int timeType;
	public int time1;
	public int time2;
	public int vary;
	public int eventLink;
	public int eventSuspendLink;
	
	public boolean isAuxEntry = false;
	public boolean isNewEntry = false;
	public boolean isEntryModified = false;
	public Schedule schedule;
	
	PWXApplication _app = PWXApplication.app;
	
	public ScheduleEntry(){
		setDefaults();
	}
	public ScheduleEntry(boolean addEntry){
		setDefaults();
		isAuxEntry = addEntry;
	}
	
	/**
	 * Gives a daily entry at noon linked to no device. command is not set here, so it stays 0 and
	 * action() reads "Activate". Traced through describeEntryTiming, the defaults give " Everyday
	 * at 12:00 PM " with a trailing space, because the vary text is empty.
	 */
	void setDefaults(){
		dateType = 1;
		date1 = 127;// every day
		timeType = 0; // regular time
		time1 = 12; // 12:00 pm
		time2 = 0;
		vary = 0; // no random
		eventLink = 0xff; // no unit
		eventSuspendLink = 0xff; // not used
		isAuxEntry = false;
	}
	
	public String action(){
		String act = "";
		// 0xff means no command and yields an empty string; any other value indexes the four
		// names, so 0 is Activate and 3 is Go to 0%.
		if (command != 0xff){
			String[] cmds = { "Activate", "Deactivate", "Go to 100%", "Go to 0%" };
			act = cmds[command];
		}
		return act;
	}
	
	public String device(){
		String dev = "- unused -";
		// Masking with 0xff keeps the index in 0 to 255; an index past the end of the name array,
		// such as the default 0xff, gives the unused label.
		if ((eventLink & 0xff) < _app.getLinkNames().length){
			dev = _app.getLinkNames()[(eventLink & 0xff)];
		}
		return dev;
	}
	
	public String describeEntryAction(){
		return String.format("%s %s", action(),device());
	}
	
	public String describeEntryTiming(){
		String[] mn = { "January",
						"February",
						"March",
						"April",
						"May",
						"June",
						"July",
						"August",
						"September",
						"October",
						"November",
						"December" };
		String date = "";
		switch(dateType){
		case 0: // specific date
			// date1 is a month from 1 to 12 and date2 the day, so date1 3 and date2 7 give " March
			// 07".
			date = String.format(" %s %02d", mn[date1 -1 ],date2);
			break;
		case 1: // day of week
			switch(date1){
			case 0x7f: // every day
				date = " Everyday";
				break;
			case 0x41: // sat+sun
				date = " Saturday and Sunday";
				break;
			case 0x3e: // mon-fri
				date = " Monday - Friday";
				break;
			// Other masks list each set day, Sunday (0x40) through Saturday (0x01), so 0x28 gives
			// " Mondays Wednesdays"; a mask of 0 leaves the date empty.
			default:
				if( (date1 & 0x40) != 0) date = " Sundays";
				if( (date1 & 0x20) != 0) date = String.format( "%s Mondays", date );
				if( (date1 & 0x10) != 0) date = String.format( "%s Tuesdays", date );
				if( (date1 & 0x08) != 0) date = String.format( "%s Wednesdays", date );
				if( (date1 & 0x04) != 0) date = String.format( "%s Thursdays", date );
				if( (date1 & 0x02) != 0) date = String.format( "%s Fridays", date );
				if( (date1 & 0x01) != 0) date = String.format( "%s Saturdays", date );
				break;
			}
			break;
		default:
			break;
		}
		String time = "";
		switch(timeType){
		case 0: // reg time
			// Hours above 12 wrap, e.g. time1 13 and time2 5 give "1:05 PM"; 12 stays 12 and is
			// PM, and 0 is 12 AM.
			byte h = (byte) ((time1 > 12) ? time1 - 12 : (time1 == 0 ? 12 : time1));
			time = String.format("%d:%02d %s %s",
					h, time2,
					time1 >= 12 ? "PM" : "AM",
					vary == 0 ?  "": String.format("within %d minutes", vary));
			break;
		case 1: // sunset plus 
			// In the plus and minus cases time1 holds minutes, not an hour.
			time = String.format("Sunset plus %d minutes", time1);
			break;
		case 2: // sunset
			time = String.format("Sunset %s", vary == 0 ?  "": String.format("within %d minutes", vary));
			break;
		case 3: // sunset minus
			time = String.format("Sunset minus %d minutes", time1);
			break;
		case 4: // sunrise plus
			time = String.format("Sunrise plus %d minutes", time1);
			break;
		case 5: // sunrise
			time = String.format("Sunrise %s", vary == 0 ?  "": String.format("within %d minutes", vary));
			break;
		case 6: // sunrise minus
			time = String.format("Sunrise minus %d minutes", time1);
			break;
		default:
			break;
		}
	
		String susp = "";
		// A low byte of 0xff means no suspend link; otherwise the suspend clause goes on a second
		// line under the time.
		if((eventSuspendLink & 0xff) != 0xff){
			String snm = _app.getLinkNames()[(eventSuspendLink & 0xff)];
			susp = String.format("Suspend on %s", snm);
			time = String.format("%s\n %s", time, susp);
		}
		
		return String.format("%s at %s", date, time);
	}

}
