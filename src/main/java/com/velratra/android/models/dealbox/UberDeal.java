/*
 * Models a deal that moves between server JSON, rows of the SQLite table uberdeals and display
 * text. A deal is built from JSON, then save updates or inserts it, and query with the Cursor
 * constructor reads rows back. A second table, uberdealscache, records ids already shown: save
 * uses it to set readflag, and saveToCache adds to it. cleanupDatabase prunes both tables by age
 * and caps how many deals are kept. Times are epoch milliseconds, compared against
 * currentUTCTimestamp.
 */
package com.velratra.android.models.dealbox;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.solronex.helper.util.SimpleMD5;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UberDeal {
	/**
	 * The Cursor constructor reads columns by index 0 through 20, so this order must match it;
	 * readflag and notified are selected but not read back.
	 */
	private static final String[] ALL_FIELDS = {"id",
											   "track_id",
											   "merchant_name",
											   "name",
											   "desc",
											   "sold_out",
											   "image",
											   "published_at",
											   "updated_at",
											   "offer_ends_at",
											   "price",
											   "value",
											   "discount",
											   "deal_provider",
											   "deal_provider_logo",
											   "buy_url",
											   "city",
											   "national", 
											   "distance",
											   "active",
											   "email_url",
											   "readflag",
											   "notified"
	};
	
    public String id;
	public String track_id;
    public String merchant_name;
    public String name;
    public String desc;
    public  boolean sold_out;
    public String image;
    public long published_at;
    public long updated_at;
    public long offer_ends_at;
    public String price;
    public String value;
    public String discount;
    public String deal_provider;
    public String deal_provider_logo;
    public String buy_url;
    public String city;
    public boolean national;
    public int distance;
    public boolean active;
    public String email_url;
    boolean readflag;
    final static  SimpleDateFormat serverTimestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

    /**
     * Pads to two digits, for example 5 becomes "05", for the minutes and seconds in
     * getExpiryAsText.
     */
    DecimalFormat twoDForm = new DecimalFormat("00");

    /**
     * Throws if a required key is missing or offer_ends_at does not match serverTimestampFormat.
     * published_at is the device's current time, not a server value. deal_provider_logo and city
     * stay null when absent, and track_id, updated_at and active are not set here.
     */
    public UberDeal(JSONObject jDeal) throws JSONException, ParseException {
    	id =	jDeal.getString("id");
        merchant_name = jDeal.getString("merchant_name");
        name = jDeal.getString("name");
        desc = jDeal.getString("desc");
        sold_out = jDeal.getBoolean("sold_out");
        image = jDeal.getString("image");
        published_at = new Date().getTime();
        String dealendtime = jDeal.getString("offer_ends_at");

        offer_ends_at = serverTimestampFormat.parse(dealendtime).getTime();
        price = jDeal.getString("price");
        value = jDeal.getString("value");
        discount = jDeal.getString("discount");
        deal_provider = jDeal.getString("deal_provider");
        if(jDeal.has("deal_provider_logo"))
        	deal_provider_logo = jDeal.getString("deal_provider_logo");
        buy_url = jDeal.getString("buy_url");
        if(jDeal.has("address"))
        	if(jDeal.getJSONObject("address").has("city"))
        	city = jDeal.getJSONObject("address").getString("city");
        national = jDeal.getBoolean("national");
        distance = jDeal.getInt("distance");
        email_url=jDeal.getString("email_url");

    }



    /**
     * Rows come from getActiveDeals unexpired first, so all active deals are counted before any
     * expired one. Active deals beyond MAXNEWDEALS are deleted. Expired deals are kept only up to
     * min(MAXNEWDEALS - activedeals, MAXOLDDEALS). With the defaults 12 and 4 and 10 active deals,
     * 2 expired ones survive. With more than 12 active deals the bound goes negative, so every
     * expired deal is deleted.
     */
    public static void cleanupDatabase(Context ctx,SQLiteDatabase db){
        //delete old deals
        db.execSQL("delete from  uberdeals "
                + " where " + " offer_ends_at < "+UberDeal.wipeFromDatabaseTimestamp() +";");


         //cleanup cache database
        db.execSQL("delete from  uberdealscache "
                + " where " + " published_at < "+UberDeal.wipeFromCacheDatabaseTimestamp() +";");



        SharedPreferences settings = ctx.getSharedPreferences("demographicsPrefs", Context.MODE_PRIVATE);
        int MAXNEWDEALS = settings.getInt("max_deal_queue_size", 12);
        int MAXOLDDEALS = settings.getInt("max_past_deals", 4);

        //cleanup database of too many deals
        //any active deals after MAXNEWDEALS get deleted
        int activedeals =0;
        int olddeals = 0;
        for (UberDeal deal : UberDeal.getActiveDeals(db)){
            if (deal.isExpired()==false) {
                activedeals++;
                if (activedeals > MAXNEWDEALS )
                    deal.delete(db);
            } else {
                olddeals++;
                if (olddeals > Math.min(MAXNEWDEALS - activedeals, MAXOLDDEALS))
                    deal.delete(db);
            }
        }

    }

    /**
     * Counts deals that are unread and not yet ended. Any exception, such as a missing table,
     * yields 0.
     */
    public static int getUnreadCount(SQLiteDatabase db){
        int unreaddeals = 0;
        try {
            Cursor cursor = db.rawQuery(
                    "select count(*) " +
                            "from uberdeals " +
                            "where readflag=0 and offer_ends_at > " + currentUTCTimestamp(), null);
            cursor.moveToFirst();
            unreaddeals = cursor.getInt(0);
            cursor.close();
        }catch (Exception ex){
            unreaddeals = 0;
        }
        return unreaddeals;
    }

    /**
     * Sets the in-memory flag first, so it stays true even if the update fails and only prints its
     * trace.
     */
    public void setReadFlag(SQLiteDatabase db){

        this.readflag = true;
        try {
            db.execSQL("update uberdeals set readflag=1 where id=?;", new Object[]{this.id});
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The empty where clause means every row is returned, expired ones included; cleanupDatabase
     * depends on this to count and trim expired deals.
     */
    public static ArrayList<UberDeal> getActiveDeals(SQLiteDatabase db){
        ArrayList<UberDeal> deals = new ArrayList<UberDeal>();

        Cursor c = query(db, "") ;
        if (c!= null){
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();


            if (c.moveToFirst())
            {
                do {
                    deals.add(new UberDeal(c));
                } while (c.moveToNext());
            }
            c.close();
        }
        return deals;
    }

    /**
     * Deletes the row matching this id; errors are printed, not thrown.
     */
    public void delete(SQLiteDatabase db){
    	
    	this.readflag = true;
    	try {
    		db.execSQL("delete from  uberdeals "
                + " where " + "id=?;", new Object[]{this.id});
    	} catch(Exception ex){
    		ex.printStackTrace();
    	}
    }




    /**
     * getTimezoneOffset is in minutes, so it is scaled by 60,000. At UTC−5 the offset is 300,
     * which adds 18,000,000 ms to the epoch time.
     */
    public static long currentUTCTimestamp(){
        Date now = new Date();
        return now.getTime() + (now.getTimezoneOffset()*60*1000);
    }

    /**
     * 48 hours is 172,800,000 ms.
     */
    public static long wipeFromDatabaseTimestamp(){
        //XXX this may fail on systems with strange time offsets
        return currentUTCTimestamp() - (48*60*60*1000);
    }

    /**
     * 14 days is 1,209,600,000 ms, computed in int arithmetic. A window longer than about 24.8
     * days would overflow int unless a long operand is used.
     */
    public static long wipeFromCacheDatabaseTimestamp(){
        //XXX this may fail on systems with strange time offsets
        return currentUTCTimestamp() - (2 *24*7*60*60*1000);
    }

    public boolean isExpired(){
        return timeToExpire() < 0;
    }

    /**
     * Integer division truncates toward zero: 999 ms past the end gives 0, which is not yet
     * expired, while 1000 ms gives -1.
     */
    public long timeToExpire(){
        long expirysecs =  (offer_ends_at - currentUTCTimestamp())/1000;
        return expirysecs ;
    }

    /**
     * Scans the given list by id equality only; it does not query the database.
     */
    public static boolean dealExistsInDb(ArrayList<UberDeal> deals, UberDeal deal ){
        for (UberDeal uberdeal : deals){
           if (uberdeal.id.equals(deal.id)) return true;
        }
        return false;
    }

    /**
     * Runs the same unfiltered query as getActiveDeals, returning every stored deal in the same
     * order without filtering on readflag.
     */
    public static ArrayList<UberDeal> getUnreadDeals(SQLiteDatabase db){
        ArrayList<UberDeal> deals = new ArrayList<UberDeal>();


        Cursor c = query(db, "") ;
        if (c!= null){
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();


            if (c.moveToFirst())
            {
                do {
                    deals.add(new UberDeal(c));
                } while (c.moveToNext());
            }
            c.close();
        }

        return deals;
    }


    /**
     * @param whereclause must be an unambiguous filter for the selection
     *  argument of this method.
     * */
    private static Cursor query(SQLiteDatabase db, String whereclause) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("uberdeals");


        if(whereclause!=null && whereclause.length()>1)
            	qb.appendWhere(whereclause);

        Cursor c = qb.query(db, ALL_FIELDS, null, null, null, null, "offer_ends_at < "+UberDeal.currentUTCTimestamp() + ", published_at desc");

        return c;
    }
    
    /**
     * readflag is not read here and stays false.
     */
    public UberDeal(Cursor c) {
        this.id =  c.getString(0);
        this.track_id = c.getString(1);
        this.merchant_name = c.getString(2);
        this.name = c.getString(3);
        this.desc = c.getString(4);
        this.sold_out = c.getInt(5)>0;
        this.image = c.getString(6);
        this.published_at = c.getLong(7);
        this.updated_at=c.getLong(8);
        this.offer_ends_at = c.getLong(9);
        this.price = c.getString(10);
        this.value = c.getString(11);
        this.discount = c.getString(12);
        this.deal_provider = c.getString(13);
        this.deal_provider_logo = c.getString(14);
        this.buy_url = c.getString(15);
        this.city =c.getString(16);
        this.national = c.getInt(17)>0;
        this.distance = c.getInt(18);
        this.active=c.getInt(19)>0;
        this.email_url = c.getString(20);
        
    }
    
    /**
     * On update, readflag is replaced by the cache-based value, overriding any earlier
     * setReadFlag. Returns true only when no row matched the id and an insert was attempted; an
     * update of an existing row returns false.
     */
    public boolean save(SQLiteDatabase db) {
        
        ContentValues cv = new ContentValues();

        cv.put("id", this.id);
        cv.put("track_id", this.track_id);
        cv.put("merchant_name", this.merchant_name);
        cv.put("name", this.name);
        cv.put("desc", this.desc);
        cv.put("sold_out", this.sold_out);
        cv.put("image", this.image);
        cv.put("published_at", this.published_at);
        cv.put("updated_at", this.updated_at);
        cv.put("offer_ends_at", this.offer_ends_at);
        cv.put("price", this.price);
        cv.put("value", this.value);
        cv.put("discount", this.discount);
        cv.put("deal_provider", this.deal_provider);
        cv.put("deal_provider_logo", this.deal_provider_logo);
        cv.put("buy_url", this.buy_url);
        cv.put("city", this.city);
        cv.put("national", this.national);
        cv.put("distance", this.distance);
        cv.put("active",this.active);
        cv.put("email_url",this.email_url);

        cv.put("readflag", isDealPreviouslyShown(this,db) ? 1 : 0);

        
        int updated = db.update("uberdeals", cv, "id=?", new String[]{this.id});
        boolean succeeded = false;
        //if it didnt have any updated records, then add it
        if(updated == 0){
        	succeeded = true;
            db
                    .insert("uberdeals", null, cv);
        }
        return succeeded;
    }

    public static void saveToCache(UberDeal deal,SQLiteDatabase db) {

        // Only the first sighting of an id is recorded, with the device's current time, which
        // later drives cache expiry in cleanupDatabase.
        if (isDealPreviouslyShown(deal,db)==false) {
            ContentValues cv = new ContentValues();
            cv.put("id", deal.id);

            cv.put("published_at", new Date().getTime());

            try {
                db.insert("uberdealscache", null, cv);
            } catch (Exception ex){
                ex.printStackTrace();
            }

        }
    }

    /**
     * True when uberdealscache holds a row with this id; any exception counts as not shown.
     */
    public static boolean isDealPreviouslyShown(UberDeal deal,SQLiteDatabase db){

        try {
            Cursor cursor = db.rawQuery(
                    "select id from uberdealscache " +
                            "where id=?", new String[]{deal.id});

            if (cursor.getCount() > 0){
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }
        } catch (Exception ex){

        }
        return false;
    }


    /**
     * Combines the id with the MD5 of the image URL, so a new image for the same deal yields a
     * different key.
     */
    public String getImageHash() {
	    return new StringBuffer(this.id).append("_deal_").append(SimpleMD5.MD5(this.image)).toString();
	}

    public String dealProvidergetImageHash() {
        return new StringBuffer(this.id).append("_dealprovider_").append(SimpleMD5.MD5(this.deal_provider_logo)).toString();
    }


    @Override
    public String toString() {
        return name + " " + merchant_name + " id: "+id;
    }

    /**
     * Joins ids with a trailing comma: ids a and b give "a,b,", and an empty list gives "".
     */
    public static String getFlurryArray(ArrayList<UberDeal> deals){
        StringBuffer b = new StringBuffer();
        for (UberDeal deal : deals){
            b.append(deal.id);
            b.append(",");
        }
        return b.toString();
    }

    /**
     * Shows hours:mm:ss under a day and whole days otherwise. For example, 3725 s gives 0 days, 1
     * hour, (3725 % 3600) / 60 = 2 minutes and 5 s, so "1:02:05"; 90061 s gives "1 days". Zero or
     * negative time gives "00:00:00".
     */
    public CharSequence getExpiryAsText(){
        long time_to_expire = this.timeToExpire();
        String expires_in = null;
        int seconds = new Double(time_to_expire %60).intValue();
        int days = new Double(Math.floor(time_to_expire / 86400.0)).intValue();
        int hours = new Double(Math.floor((time_to_expire - (days * 86400)) / 3600)).intValue();
        int minutes = new Double(Math.floor((time_to_expire - (days * 86400)) % 3600)/60).intValue();

        if(time_to_expire > 0)
        {
        	if (days <= 0)
        	{
               	expires_in = hours + ":" + twoDForm.format(minutes) + ":" + twoDForm.format(seconds);        		
        	}
        	else{
	        	expires_in = days + " days";
        	}
        } else { 
        	expires_in = "00:00:00";
        }
        return expires_in;    	
    }
}
