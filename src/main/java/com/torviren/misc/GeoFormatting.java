package com.torviren.misc;

public class GeoFormatting {
	/**
	 *  returns latitude nicely formatted in degree minutes seconds format
	 *  suitable for presenting to user.
	 */
	static public String getDMSLat(double lat) {
		if (lat > 0)
			return "N "+ getCoordinateAsString(lat);
		else
			return "S "+ getCoordinateAsString(lat);
			
	}
	
	/**
	 *  returns longitude nicely formatted in degree minutes seconds format
	 *  suitable for presenting to user.
	 */
	static public String getDMSLon(double lon) {
		if (lon > 0)
			return "E "+ getCoordinateAsString(lon);
		else
			return "W "+ getCoordinateAsString(lon);
	}
	
	static String getCoordinateAsString(double cc) {
		// roundoff, will only give accuracy till seconds
	     double variable = Math.abs(cc) + 0.00001; 
	
	     // extract degrees
	     int degree = (int) Math.floor(variable);
	     // extract minutes
	     variable = (variable - Math.floor(variable)) * 60;
	     // convert to int
	     int minute = (int) Math.floor(variable);
	     // extract seconds
	     variable = (variable - Math.floor(variable)) * 60;
	     int second = (int) Math.floor(variable);
	     
	     return degree +"° "+ minute +"' "+ second +"''";
	}
}
