/*
 * Keeps a local SQLite store of deals, their addresses and a cache of deal ids, and fetches new
 * deals from a signed web API. check_or_create_table probes the cache table and rebuilds all three
 * tables when the probe fails. getNewDeals sends the device location rounded to two decimals and
 * asks for changes only when that rounded location matches the last one stored. On a 200 reply it
 * stores server limits, saves unseen deals, and returns those not expired and not shown before.
 * The preferences file named by SHARED_PREFS_NAME carries lat, lng, lastmodified and the two
 * limits from one call to the next.
 */
package com.velratra.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;

import com.velratra.android.models.dealbox.UberDeal;
import com.solronex.net.HttpParameter;
import com.velratra.android.transport.HttpTransport;
import com.galvibex.misc.TwitterAccount;
import com.solronex.net.oauth.OAuthKeys;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealBoxAPI {
    public static final String TAG = "DealBoxAPI";

    public static final String API_ENDPOINT = "https://api.vendor-one.example";
    /**
     * Full URL used both for the GET request and as the URL signed in the Authorization header.
     */
    public static final String API_ENDPOINT_ACTIVE  = API_ENDPOINT + "/private/deals/v1/deals.json";

    public final static String DEALBOX_TABLE = "uberdeals";
    public final static String DEALBOX_TABLE_ADDRESS = "uberdeals_address";
    public final static String DEALBOX_TABLE_DEALBOXCACHE = "uberdealscache";

    public static final boolean ENABLE_DEALBOX = true;

    public static final int UI_OPERATION_TIMEOUT = 24000;

    public static final boolean DEBUG_WITH_FAKE_LOCATION = false;

    /**
     * These two keys name both the JSON fields read from the reply and the preference keys the
     * values are stored under.
     */
    public static final String PREF_MAX_DEAL_QUEUE_SIZE = "max_deal_queue_size";
    public static final String PREF_MAX_PAST_DEALS = "max_past_deals";
    /**
     * Evaluates to 7,200,000 milliseconds.
     */
    public static final long UPDATE_INTERVAL = 1000*60* 120; //every 120 Minutes
    public static final String SHARED_PREFS_NAME = "demographicsPrefs";

    /**
     * Time columns default to -1 and the flag columns to 0, so a row inserted without them reads
     * as unset and not flagged.
     */
    public static final String CREATE_TABLE_DEALBOX = "create table " + DEALBOX_TABLE +
            " (id text  primary key, " +
            "track_id text DEFAULT '', " +
            "merchant_name text DEFAULT '', " +
            "name text DEFAULT '', " +
            "desc text DEFAULT '', " +
            "sold_out text DEFAULT '', " +
            "image text DEFAULT '', " +
            "published_at  integer default '-1', " +
            "updated_at  integer default '-1', " +
            "offer_ends_at integer default '-1', " +
            "price text DEFAULT '', " +
            "value text DEFAULT '', " +
            "discount text DEFAULT '', " +
            "deal_provider text DEFAULT '', " +
            "deal_provider_logo text DEFAULT '', " +
            "buy_url text DEFAULT '', " +
            "city text DEFAULT '', " +
            "national integer default '0', " +
            "distance integer default '-1', " +
            "active integer default '0', " +
            "readflag integer default '0', " +
            "notified integer default '0', " +
            "email_url text DEFAULT '' " +

            ");";
    /**
     * Address rows point to their deal through uberdeal_id; coordinates default to 0 when absent.
     */
    public static final String CREATE_TABLE_DEALBOX_ADDRESS = "create table " + DEALBOX_TABLE_ADDRESS +
            " (id text  primary key, " +
            "uberdeal_id text, " +
            "address1 text DEFAULT '', " +
            "address2 text DEFAULT '', " +
            "city text DEFAULT '', " +
            "state text DEFAULT '', " +
            "postal_code text DEFAULT '', " +
            "country text DEFAULT '', " +
            "lat REAL DEFAULT 0, " +
            "lng REAL default 0" +
            ");";

    /**
     * Its published_at column is what check_or_create_table probes to decide whether the schema
     * exists.
     */
    public static final String CREATE_TABLE_DEALBOXCACHE = "create table " + DEALBOX_TABLE_DEALBOXCACHE +
            " (id text  primary key, " +
            "published_at  integer default '-1'" +
            ");";

    /**
     * Drops and recreates all three tables, discarding any stored deals.
     */
    public static void create_uberdeals(SQLiteDatabase db){

        // All three drops share one try, so the first failing drop (for example a table missing on
        // first run) skips the drops after it.
        try
        {
            db.execSQL("drop table " + DEALBOX_TABLE + " ;");
            db.execSQL("drop table " + DEALBOX_TABLE_ADDRESS + " ;");
            db.execSQL("drop table " + DEALBOX_TABLE_DEALBOXCACHE + " ;");
        }catch(Exception e) {}
        // Errors from creation are swallowed as well, so this method never throws an
        // SQLiteException to its caller.
        try
        {
            db.execSQL(CREATE_TABLE_DEALBOX);
            db.execSQL(CREATE_TABLE_DEALBOX_ADDRESS);
            db.execSQL(CREATE_TABLE_DEALBOXCACHE);

        }catch(SQLiteException sqle) {}

    }


    /**
     * Any SQLiteException from the probe, such as a missing table or column, leads to a full
     * rebuild that also wipes the deal and address tables.
     */
    public static void check_or_create_table(SQLiteDatabase db) {
        boolean needToCreate = false;

        try
        {
            // Only the query's success matters, so the cursor is closed at once.
            db.rawQuery("select published_at from " + DEALBOX_TABLE_DEALBOXCACHE + "  limit 1",null).close();
        }catch(SQLiteException sqle) {needToCreate = true;}
        if (needToCreate == true)
            create_uberdeals(db);
    }


    /**FUNCTIONS**/
    public static ArrayList<UberDeal> getNewDeals(Context context, TwitterAccount mAcct, OAuthKeys mKeys, SQLiteDatabase db){
        // Stays empty when the request fails; a JSONException partway through the loop returns the
        // deals added so far.
        ArrayList<UberDeal> newDeals = new ArrayList<UberDeal>();
        try {
            // May be null, in which case the fixed coordinates below are sent.
            Location mylocation = PostUpSuggestions.getLocation(context);
            String lat = "34.13";
            String lng = "-118.12";
            String formatted_lat;
            String formatted_lng;
            // Seconds since the epoch, used in the OAuth signature.
            long timestamp = System.currentTimeMillis() / 1000L;
            HttpTransport.HttpReturnCode httpReturnCode = new HttpTransport.HttpReturnCode();

            // The same five parameters are signed and sent as the query string, so both must be
            // built from this one array.
            HttpParameter[] apiParams = new HttpParameter[5];

            // Rounds to at most two decimals with a '.' separator regardless of device locale,
            // e.g. 34.13678 gives "34.14" and 12.50 gives "12.5".
            DecimalFormat twoD = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
            if (mylocation!=null)
            {
                formatted_lat = (twoD.format(mylocation.getLatitude()));
                formatted_lng = (twoD.format(mylocation.getLongitude()));

                apiParams[0] = new HttpParameter("lat", formatted_lat);
                apiParams[1] = new HttpParameter("lng", formatted_lng);
            }
            else
            {
                // no location available: use the default coordinates
                apiParams[0] = new HttpParameter("lat", lat);
                apiParams[1] = new HttpParameter("lng", lng);
            }
            /* misc. */
            apiParams[2] = new HttpParameter("client_platform", "android");
            apiParams[3] = new HttpParameter("client_version", "1.1");
            // mAcct must not be null, or the outer catch ends the call with an empty list.
            apiParams[4] = new HttpParameter("twitter_id",mAcct.getUser_id());

            Map<String, String> header_map = HttpTransport.asMap(
                    "Content-Type", "application/json",
                    "Accept", "application/json",
                    "User-Agent", "Twidroyd for Android",
                    "Authorization", mKeys.generateAuthorizationHeader("GET", DealBoxAPI.API_ENDPOINT_ACTIVE, apiParams, timestamp, null));

            // Edits are committed only after a 200 reply parses without a JSONException.
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();

            // A conditional request is made only when the current rounded location equals the
            // stored one; moving by 0.01 or more in either coordinate fetches the full list.
            if (mylocation!=null && prefs.getString("lat","0").equals(twoD.format(mylocation.getLatitude()))
                    && prefs.getString("lng","0").equals(twoD.format(mylocation.getLongitude())) ){
                header_map.put("If-Modified-Since", HttpTransport.getTimeForLastModifiedHeaderForDealbox(prefs.getLong("lastmodified", 0)));
            }

            String cachedResponse = HttpTransport.apiGet(DealBoxAPI.API_ENDPOINT_ACTIVE + "?" + HttpParameter.encodeParameters(apiParams), header_map, httpReturnCode);
            // Any other status, e.g. a 304 reply to the conditional header, skips parsing but
            // still cleans up the database.
            if (httpReturnCode.getReturncode() == 200){
                try{
                    if (mylocation!=null){
                        ed.putString("lat", twoD.format(mylocation.getLatitude()));
                        ed.putString("lng", twoD.format(mylocation.getLongitude()));
                    }
                    // Records the device's time of this fetch, not a time taken from the server's
                    // reply.
                    ed.putLong("lastmodified", new Date().getTime());
                    JSONObject json = new JSONObject(cachedResponse);

                    // A limit missing from the reply leaves its previously stored value unchanged.
                    if(json.has(PREF_MAX_DEAL_QUEUE_SIZE)) {
                        ed.putInt(PREF_MAX_DEAL_QUEUE_SIZE, json.getInt(PREF_MAX_DEAL_QUEUE_SIZE));
                    }
                    if(json.has(PREF_MAX_PAST_DEALS)) {
                        ed.putInt(PREF_MAX_PAST_DEALS, json.getInt(PREF_MAX_PAST_DEALS));
                    }
                    // Expected shape is {"deals":{"deal":[...]}}.
                    if(json.has("deals")) {
                        JSONObject deals = json.getJSONObject("deals");
                        JSONArray dealJsonArray = deals.getJSONArray("deal");

                        // Loaded once before the loop, so each deal is compared against the
                        // database as it was before this reply.
                        ArrayList<UberDeal> activeDeals =  UberDeal.getActiveDeals(db);
                        for(int i=0;i<dealJsonArray.length();i++) {
                            JSONObject jsonObject = dealJsonArray.getJSONObject(i);
                            UberDeal uberDeal = new UberDeal(jsonObject);
                            // A deal that saves but is expired or was shown before stays in the
                            // table without being returned or cached.
                            if (!UberDeal.dealExistsInDb(activeDeals, uberDeal)) {
                                if(uberDeal.save(db)) {
                                    if (!uberDeal.isExpired() && !UberDeal.isDealPreviouslyShown(uberDeal, db)){
                                        newDeals.add(uberDeal);
                                        UberDeal.saveToCache(uberDeal,db);
                                    }
                                }
                            }
                        }
                    }
                    // Commit comes before cleanup; a JSONException jumps past both, leaving stored
                    // location and lastmodified at their old values.
                    ed.commit();
                    UberDeal.cleanupDatabase(context,db);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                UberDeal.cleanupDatabase(context,db);
            }
        } catch (Exception e ){
            // Any other exception, including one from the network call, is printed and the call
            // returns normally.
            e.printStackTrace();
        }
        return newDeals;
    }

}
