/*
 * Converts decimal-degree coordinates into hemisphere-prefixed degree, minute and second strings;
 * each getter picks a letter by sign and lets formatDms format the absolute value.
 */
package com.solronex.helper.util;

public class GeoFormatting{

	static String formatDms(double deg)
    {
		deg = Math.abs(deg);
		// Adding 1e-5 degrees lifts values just below a whole second, so floating error does not
		// floor them one second low.
		deg += 1.0E-05;
    	double degrees = Math.floor(deg);    	
		double min = (deg-degrees)*60;
		double sec = Math.floor((min - Math.floor(min)) * 60.0);
    	return ((int)degrees)+"° "+((int)Math.floor(min))+"' "+(int)sec+"''";
    }
    
	public static String getDMSLat(double lat){
    	String latdms = "N ";
    	if(lat > 0){
    		latdms = "N ";
    	}
    	else{
    		latdms = "S ";
    	}
    	latdms += formatDms(lat);
    	return latdms;
    }
	
    public static String getDMSLon(double lon){
    	String latdms = "N ";
    	if(lon > 0){
    		latdms = "E ";
    	}
    	else{
    		latdms = "W ";
    	}
    	latdms += formatDms(lon);
    	return latdms;
    }
}
