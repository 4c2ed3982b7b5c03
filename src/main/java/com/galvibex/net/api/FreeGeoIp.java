/*
 * Fetches a JSON geolocation record from the service at API_URL with an HTTP GET and parses it
 * with Gson into FreeGeoIpResponse. getResponse calls getResponseStr and turns any parse exception
 * into a null result, so callers must handle null.
 */
package com.galvibex.net.api;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;

public class FreeGeoIp {

  private static final String TAG = "FreeGeoIp";
  private static String API_URL = "https://freegeoip.app/json/";

  @Nullable
  public FreeGeoIpResponse getResponse() {
    String resString = getResponseStr();
    FreeGeoIpResponse res;

    try {

      final Gson visitObj = new GsonBuilder().create();
      // Gson fills fields by their exact names, so the field names must match the JSON keys; a
      // null body also gives a null result here.
      res = visitObj.fromJson(resString, FreeGeoIpResponse.class);
    } catch (Exception e) {
      UCLogger.e(TAG, "Failed to get geoip info", e);
      // Logs the failure and returns null, so malformed JSON never reaches the caller as an
      // exception.
      return null;
    }

    return res;
  }

  public String getResponseStr() {

    UCLogger.d(TAG, "Starting request...");

    HttpTransport.HttpReturnCode returnCode = new HttpTransport.HttpReturnCode();
    String response = HttpTransport.httpGetString(API_URL, null, returnCode);

    // The raw body is logged in full and returned without checks.
    UCLogger.d(TAG, "Result received: " + response);
    return response;
  }

  /**
   * Plain data holder whose private field names mirror the service's JSON keys, underscores
   * included, because Gson binds by field name; latitude, longitude and metro_code stay 0 when a
   * key is missing.
   */
  public static class FreeGeoIpResponse {

    private String ip;
    private String country_code;
    private String country_name;
    private String region_code;
    private String region_name;
    private String city;
    private String zip_code;
    private String time_zone;
    private double latitude;
    private double longitude;
    private int metro_code;

    /**
     * Checks region_code, not country_code, case-insensitively against "CA": "ca" gives true, null
     * gives false.
     */
    public boolean isUserFromCa() {
      if (region_code != null) {
        return ("CA".equalsIgnoreCase(region_code));
      }
      return false;
    }

    public String getCity() {
      return city;
    }

    public String getCountry_code() {
      return country_code;
    }

    public String getCountry_name() {
      return country_name;
    }

    public String getIp() {
      return ip;
    }

    public double getLatitude() {
      return latitude;
    }

    public double getLongitude() {
      return longitude;
    }

    public int getMetro_code() {
      return metro_code;
    }

    public String getRegion_code() {
      return region_code;
    }

    public String getRegion_name() {
      return region_name;
    }

    public String getTime_zone() {
      return time_zone;
    }

    public String getZip_code() {
      return zip_code;
    }

    public void setCity(String city) {
      this.city = city;
    }

    public void setCountry_code(String country_code) {
      this.country_code = country_code;
    }

    public void setCountry_name(String country_name) {
      this.country_name = country_name;
    }

    public void setIp(String ip) {
      this.ip = ip;
    }

    public void setLatitude(double latitude) {
      this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
      this.longitude = longitude;
    }

    public void setMetro_code(int metro_code) {
      this.metro_code = metro_code;
    }

    public void setRegion_code(String region_code) {
      this.region_code = region_code;
    }

    public void setRegion_name(String region_name) {
      this.region_name = region_name;
    }

    public void setTime_zone(String time_zone) {
      this.time_zone = time_zone;
    }

    public void setZip_code(String zip_code) {
      this.zip_code = zip_code;
    }
  }
}
