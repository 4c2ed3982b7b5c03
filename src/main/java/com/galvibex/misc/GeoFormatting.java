package com.galvibex.misc;

public class GeoFormatting {

	/**
	 * return latitude as formatted string in D M S Format
	 * @param lat
	 * @return
	 */
	public static String getDMSLat(double lat){
		String ret="";
		if (lat>0)
			 ret= "N "+getCoordinateAsString(lat);
		else
			ret= "S "+getCoordinateAsString(lat);
		return ret;
	}
	
	/**
	 * return longitude as formatted string in D M S Format
	 * @param lat
	 * @return
	 */
	public static String getDMSLon(double lat){
		String ret="";
		if (lat>0)
			 ret= "E "+getCoordinateAsString(lat);
		else
			ret= "W "+getCoordinateAsString(lat);
		return ret;
	}
	
	/**
	 * Returns a String with a human readable version of the given coordinate.
	 * @param coordinateDegrees      The coordinate to be converted, in decimal degrees.
	 * @return                       Coordinate in DMS format. Example: 60° 33' 34''
	 */
    static String getCoordinateAsString(double coordinateDegrees) {
        
        // Play with positive numbers because the floor of -60.3 is -61...
        double decDegrees = Math.abs(coordinateDegrees) + (1e-5); // add 1e-5 to compensate floating point errors
        int degrees = (int) Math.floor(decDegrees);
        
        double decMinutes = (decDegrees - Math.floor(decDegrees)) * 60; 
        int minutes = (int) Math.floor(decMinutes); 
        
        double decSeconds = (int) ((decMinutes - Math.floor(decMinutes)) * 60); 
        int seconds = (int) Math.floor(decSeconds); 

        return degrees + "° " + minutes + "' " + seconds + "''";
    }
}
