/*
 * Formats creation times given as epoch milliseconds, either as minutes, hours or days elapsed
 * until now or through shared date and timestamp patterns.
 */
package com.solronex.helper.util;

import java.text.Format;
import java.text.SimpleDateFormat;

public class TimeFormatUtils { 
	

    public final static String time_format = "h:mma";
    public final static String date_format = "dd MMM yy";
    public final static String date_format_short = "d MMM";
    
    final static Format dateFormatter = new SimpleDateFormat(date_format);
	final static Format timestampFormatter = new SimpleDateFormat(time_format + " " + date_format);
	final static Format shortDateFormatter = new SimpleDateFormat(date_format_short);

	public static String getCreatedAsDistance(long time){
		// Despite its name this holds whole minutes elapsed; a future time gives a negative count,
		// which lands in the minutes branch.
		long secondsSinceCreated = (System.currentTimeMillis() - time) / (1000 * 60);
		
		// A day is 1440 minutes, so 3000 minutes gives 2 days.
		int days = (int)(secondsSinceCreated / (60 * 24));			
		if(days >= 1){
			return shortDateFormatter.format(time);
		}else if(secondsSinceCreated < 60){
			return secondsSinceCreated+"m ";
		}else if(secondsSinceCreated < 24* 60){			
			// A radix of 1 is below Character.MIN_RADIX, so Long.toString falls back to base 10;
			// 150 minutes prints "2h ".
			return Long.toString(secondsSinceCreated / 60L, 1) + "h ";
		}
		else return dateFormatter.format(time);	
	}
	
	public static String getCreatedAsDistanceShort(long time){
		long secondsSinceCreated = (System.currentTimeMillis() - time) / (1000 * 60);
		
		int days = (int)(secondsSinceCreated / (60 * 24));			
		if(days >= 1){
			// Here the day count is shown instead of a date, so 3000 minutes gives "2d".
			return (days + "d");
		}else if(secondsSinceCreated < 60){
			if(secondsSinceCreated < 2){
				return secondsSinceCreated+"m";
			}
			else return secondsSinceCreated+"m";
		}else if(secondsSinceCreated < 24* 60){
			
			if(secondsSinceCreated < 119){
				return Long.toString(secondsSinceCreated / 60L, 1) + "h";
				
			}	
			else return Long.toString(secondsSinceCreated / 60L, 1) + "h";
		}
		else return dateFormatter.format(time);	
	}
	
	public static String getCreatedAsTimestamp(long time){
    	return timestampFormatter.format(time).replace("AM", "am").replace("PM", "pm");
	}
	

}
