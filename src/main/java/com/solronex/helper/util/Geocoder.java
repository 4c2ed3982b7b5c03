/*
 * Reverse-geocodes a location by fetching Google geocoding JSON over HTTP and copying postal code,
 * country code, country name and locality from every result's address components into one Address.
 * Setters run for each match, so the last result listing a field wins. Any failure in the request
 * or parsing is printed and returns null instead of a partial address.
 */
package com.solronex.helper.util;

import android.location.Address;
import android.location.Location;

import com.solronex.net.HttpTransport;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Geocoder {
	
	public static Address reverseGeocode(Location loc){
		
		// The Address uses the default locale, and fields matched in no component stay unset.
		Address returnAddress = new Address(Locale.getDefault());
		try{
			String ret = HttpTransport.httpGetString("http://maps.googleapis.com/maps/api/geocode/json?latlng=" +
					Double.toString(loc.getLatitude()) + "," + Double.toString(loc.getLongitude()) + "&sensor=true"
					, null, null);
			JSONObject jsonObject = new JSONObject(ret);
			JSONArray results = jsonObject.getJSONArray("results");
			for(int i = 0; i < results.length(); i ++){
				JSONObject res = results.getJSONObject(i);
				JSONArray components = res.getJSONArray("address_components");
				for(int j = 0; j < components.length(); j ++){
					JSONObject comp = components.getJSONObject(j);
					// "types" is a JSON array read as its string form, so contains() also matches
					// substrings; locality is matched with its quotes so "sublocality" does not match.
					if(comp.getString("types").contains("postal_code")){
						returnAddress.setPostalCode(comp.getString("long_name"));
					}
					if(comp.getString("types").contains("country")){
						returnAddress.setCountryCode(comp.getString("short_name"));
						returnAddress.setCountryName(comp.getString("long_name"));
					}
					if(comp.getString("types").contains("\"locality\"")){
						returnAddress.setLocality(comp.getString("long_name"));
					}
					
				}
			}
			return returnAddress;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
		
	}
}
