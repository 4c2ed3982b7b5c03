package com.velratra.android.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galvibex.activity.GalvibexClearCache;
import com.velratra.android.models.TwitterSuggestionCategory;
import com.galvibex.misc.TwitterApiWrapper.User;
import com.velratra.android.models.marketplace.SuggestedUser;
import com.velratra.android.transport.HttpTransport;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.helper.DBHelper;
import com.solronex.helper.util.Geocoder;
import com.velratra.android.util.StringZipper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostUpSuggestions {

	
	private static final String TAG="PostUpSuggestions";
	
	public static final String PREF_ACTIVE="suggestionsactive";

	private static String POSTUP_MARKETPLACE_API_ENDPOINT="https://sapi.adnetwork.example/TWTDR001/mobile/mobile-cpa/1.json";
	private static boolean POSTUP_COMPRESS_UPLOAD=false;
	
	
	private final static String POSTUP_PERSONAL_SUGGESTIONS = POSTUP_MARKETPLACE_API_ENDPOINT+"?nA=3";
	private final static String PERSONAL_SUGGESTIONS_LOCAL = GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION+"suggested_users.json";
	/**
	 * 8 * 60 * 60 * 1000 = 28,800,000 ms, which still fits in int arithmetic before widening to
	 * long.
	 */
	private static final long SUGGESTIONS_UPDATE_INTERVAL = 8 * 60 * 60 * 1000; // suggestions update at maximum every
																				// 8h
	
	
	private static String USER_AGENT_STRING="Twidroyd";
	
	
	
	
	
	
	public final static String SUGGESTIONS_TABLE = "suggestions";
	public final static String FOLLOWS_TABLE = "follows";
	public final static String DISPLAYS_TABLE = "displays";
	public final static String FOLLOWCACHE_TABLE = "followcache";
	
	static SQLiteDatabase db;



	
	public static String CLIENT_INFO_MCC=null;
	public static String CLIENT_INFO_MNC=null;
	public static String CLIENT_INFO_DEVICE_ID=null;
	public static String CLIENT_INFO_ZIP_CODE=null;
	/**
	 * Starts as the locale's country and is overwritten once reverse geocoding returns a country
	 * code.
	 */
	public static String CLIENT_INFO_CC_CODE=java.util.Locale.getDefault().getCountry();
	
	



	/**
	 * _id holds the suggested user's id from the server, not a generated key, which is why
	 * suggestionExists can look it up.
	 */
	public static final String CREATE_TABLE_SUGGESTED_USERS = "create table " + SUGGESTIONS_TABLE
			+ " (_id integer primary key, name text DEFAULT '', screenname text DEFAULT '', description text DEFAULT '', "
			+ "profileimageurl text DEFAULT '',  clicks integer DEFAULT 0, status integer DEFAULT 1,  unread integer DEFAULT 1, postupAdID text" + ");";
	
	
	public static final String CREATE_TABLE_SUGGESTED_FOLLOWS = "create table " + FOLLOWS_TABLE
			+ " (_id integer primary key AUTOINCREMENT, display_id integer, id text DEFAULT '', tid integer default 0, ts text DEFAULT '',"
			+ "lat REAL DEFAULT 0, lng REAL default 0, rad REAL DEFAULT 0, zip text default '', cc text default ''"
			
			+ ");";
	
	public static final String CREATE_TABLE_SUGGESTED_DISPLAYS = "create table " + DISPLAYS_TABLE
			+ " (_id integer primary key AUTOINCREMENT, ts text, lat REAL DEFAULT 0, lng REAL default 0, "
			+ " rad REAL DEFAULT 0,  uniform_prob REAL DEFAULT 1, zip text default '', impressions text, cc text default ''" + ");";
	
	
	/**
	 * Holds only ids of followed suggestions. Inserting an id twice conflicts on the primary key.
	 */
	public static final String CREATE_TABLE_SUGGESTED_FOLLOWCACHE = "create table " + FOLLOWCACHE_TABLE
			+ " (_id integer primary key"
			
			+ ");";
	

	static Location location;

	/**
	 * Set the HTTP user agent string
	 * @param userAgentString
	 */
	
	public static void setUserAgentString(String userAgentString) {
		USER_AGENT_STRING=userAgentString;
	}
	
	

	
	
	

	public static void init(Context ctx,SQLiteDatabase db) {
		PostUpSuggestions.db=db;
		
		try {
		TelephonyManager tel = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator=tel.getNetworkOperator();
		if(networkOperator!=null) {
		try {
		 // The operator string is the MCC (first three digits) followed by the MNC. A string
		 // shorter than three characters makes substring throw, and both fields become "unknown".
		 CLIENT_INFO_MCC=networkOperator.substring(0,3);
		 CLIENT_INFO_MNC=networkOperator.substring(3);
  		} catch (Exception e2) {
  			 CLIENT_INFO_MCC="unknown";
  			 CLIENT_INFO_MNC="unknown";
  		}

		}
		 CLIENT_INFO_DEVICE_ID=tel.getDeviceId();
		
		  // The lookup and reverse geocoding run on their own thread and only while no location is
		  // cached. Zip and country code fill in later, so earlier reads may still see null or the
		  // locale's country.
		  if(location==null) {
			  Thread t3=new Thread(
					  new Runnable() {
						public void run() {
							try {
								location = PostUpSuggestions.getLocation(ctx);
								if (location != null) {
	  							Address adr = Geocoder.reverseGeocode(location);
	  							if (adr != null) {
	  								    CLIENT_INFO_ZIP_CODE = adr.getPostalCode();
	  							         if(adr.getCountryCode()!=null) {
	  							        	 CLIENT_INFO_CC_CODE=adr.getCountryCode();
	  							         }
	  							}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							}
					  }
					  );
			  t3.start();
		  }
		 
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	
	
	

	private static String getFormattedTimestamp() {
		Date now = new Date();
		// Date.toGMTString gives a form like "6 Mar 2011 14:05:09 GMT".
		String time = now.toGMTString(); // gmt time

		return time;

	}


	

	public static long trackDisplay(SQLiteDatabase db,Context ctx,double up,SuggestedUser u) {
		ArrayList<String> list=new ArrayList<String>();
		list.add(u.getPostUpAdId());
		return trackDisplay(db,ctx,up,list);
	}
	
	/**
	 * Returns the inserted row id, which callers pass to trackFollow as display_id. Without a
	 * location, lat, lng and rad keep their default 0. Zip is written only when non-empty, so
	 * otherwise it stays ''.
	 */
	public static long trackDisplay(SQLiteDatabase db,Context ctx,double up,ArrayList<String> impressions) {
		Location l = getLocation(ctx);
		
		ContentValues values = new ContentValues();
		values.put("ts", getFormattedTimestamp());
		
		JSONArray impressionJ=new JSONArray();
		for(String ad_id:impressions) {
			JSONObject obj=new JSONObject();
			try {
				obj.put("id", ad_id);
				impressionJ.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		if (l != null) {
			values.put("lat", l.getLatitude());
			values.put("lng", l.getLongitude());
			
			values.put("rad", l.getAccuracy());
		}
		
		values.put("uniform_prob", up);
		
		if(CLIENT_INFO_ZIP_CODE!=null && CLIENT_INFO_ZIP_CODE.length()>0) {
		values.put("zip",CLIENT_INFO_ZIP_CODE);
		}
		
		values.put("impressions", impressionJ.toString());
		
		// Every impression id is stored as a JSON array of {"id": ...} objects, which sendLogFile
		// parses back with new JSONArray.
		return DBHelper.dbLockSafeInsert(db, DISPLAYS_TABLE, null, values);
		
		

	}
	
	public static void trackClickByUserName(SQLiteDatabase db,String u) {
		// String.valueOf turns a null name into "null" before escaping. Once clicks is above 0,
		// the user no longer appears in getFeaturedUsers.
		DBHelper.locksafeExecSQL(db, "update "+SUGGESTIONS_TABLE+" set clicks=clicks+1 where screenname="+DatabaseUtils.sqlEscapeString(String.valueOf(u)));
	}
	
	public static Location getLocation(Context ctx) {
		
		
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		
		Location currentLocation = null;
		// Only the network provider's last known fix is read, and no new fix is requested. Returns
		// null when that provider is absent or the call throws.
		if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
			try {
				currentLocation = lm
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			} catch (Exception e) {

			}
		} 
        
		return currentLocation;
		

	}
	
	public static ArrayList<TwitterSuggestionCategory> getSuggestedCategories(String filter_usernames) {
		
		ArrayList<TwitterSuggestionCategory> suggestions = new ArrayList<TwitterSuggestionCategory>();

		String json=null;
		
		
		File f = new File(GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION + "suggestion_categories_cache.json");
		try {
			

			// A missing file has lastModified 0, so it always counts as stale. An empty cache file
			// is refetched as well.
			if (f.lastModified() < System.currentTimeMillis() - SUGGESTIONS_UPDATE_INTERVAL || !f.exists()
					|| f.length() == 0) {
				
				json = HttpTransport.apiGet(HttpTransport.httpClient, POSTUP_MARKETPLACE_API_ENDPOINT,
						HttpTransport.asMap(

								"locale", java.util.Locale.getDefault().toString(),

								"mcc", "" + CLIENT_INFO_MCC, "mnc", "" + CLIENT_INFO_MNC, "nA", 3, "usr",
								filter_usernames

						), HttpTransport.asMap("Accept", "application/json")

				

						);
				InputStream is = new ByteArrayInputStream(json.getBytes("UTF-8"));

				FileOutputStream fout = new FileOutputStream(GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION
						+ "suggestion_categories_cache.json");
				int read = -1;
				byte[] b = new byte[2048];

				while ((read = is.read(b)) != -1) {
					fout.write(b, 0, read);
				}
				is.close();
				fout.flush();
				fout.close();

			} else {
				FileInputStream fstream = new FileInputStream(GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION
						+ "suggestion_categories_cache.json");
				json = HttpTransport.toString(fstream);
						
				try {
					JSONObject obj=new JSONObject(json);
					// A cached server-error reply is deleted, so the next call downloads again
					// instead of serving it for up to 8h.
					if(obj.has("tu") && obj.getJSONObject("tu").getJSONObject("resp").getString("code").equals("500")) {
						Log.i(TAG,"Server Error 500 detected. Removing cache file");
						f.delete();
						
						return suggestions;
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			
		} catch (UnsupportedEncodingException e) {
			
			return suggestions;
		} catch (FileNotFoundException e) {
			return suggestions;
		} catch (IOException e) {
			return suggestions;
		}
		
		
		

		try {
			
			JSONArray suggestionsJS = new JSONObject(json).getJSONArray("categories");
						
			for (int i = 0; i < suggestionsJS.length(); i++) {
				JSONObject obj = suggestionsJS.getJSONObject(i);
				TwitterSuggestionCategory cat = new TwitterSuggestionCategory(obj);
				// Categories without users are dropped.
				if (cat.getUsers().size() > 0) {
					suggestions.add(cat);
				}
			}

		} catch (JSONException e) {
			 e.printStackTrace();
		}

		return suggestions;

	}
	public static List<User> getSuggestionsForCategory(String postUpSlug, String username, int i) {
		return null;
	}
	
	@Deprecated
	public static ArrayList<TwitterSuggestionCategory> getSuggestedCategories() {
		return null;
	}
	
	@Deprecated
	public static void updateSuggestions(Context baseContext) {
		Log.i(TAG,"PostUpSuggestions:: updateSuggestions This function does not longer work");
	}
	
	
	
	
	
	/**
	 * The follow row is linked to its display by display_id. The id is also cached in followcache,
	 * which sendLogFile never clears, so isUserFollowed stays true after upload.
	 */
	public static void trackFollow(Context ctx, long display_id,SuggestedUser u, long user_id) {

		Location l = getLocation(ctx);
		
		ContentValues values = new ContentValues();
		values.put("display_id", display_id);
		values.put("id", u.getPostUpAdId());
		values.put("tid", user_id);
		values.put("ts", getFormattedTimestamp());
		if (l != null) {
			values.put("lat", l.getLatitude());
			values.put("lng", l.getLongitude());
			values.put("rad", l.getAccuracy());
			
		}
		// Unlike trackDisplay, zip is written even when null or empty.
		values.put("zip", PostUpSuggestions.CLIENT_INFO_ZIP_CODE);
		values.put("cc", PostUpSuggestions.CLIENT_INFO_CC_CODE);

		 DBHelper.dbLockSafeInsert(db, FOLLOWS_TABLE, null, values);
		
		
		ContentValues values1 = new ContentValues();
		values1.put("_id", u.getId() );
		 DBHelper.dbLockSafeInsert(db, FOLLOWCACHE_TABLE, null, values1);

	}



	


	

	public static boolean isUserFollowed(SuggestedUser user) {
		// db is set only by init, so before init this reports false.
		if(db==null) {
			return false;
		}
		try {
			Cursor c = db.query(FOLLOWCACHE_TABLE, new String[] {
					"_id"
					}, "_id=" + user.id,
					null, null, null, null);

			if (c.getCount() == 0) {
				c.close();
				return false;
			}
			c.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}



	
	
	
	
	public static List<SuggestedUser> getFeaturedUsers(SQLiteDatabase db,int limit) {
		
		
		List<SuggestedUser> featuredusers = new ArrayList<SuggestedUser>();
		

		// Only users never clicked are returned, with status 1 first and random order within each
		// group.
		Cursor c = db.query(SUGGESTIONS_TABLE, new String[] { "_id", "name", "screenname", "description", "profileimageurl",
				 "status", "postupAdID" }, 
							"clicks=0", null,
				null, null, "status=1 desc, RANDOM()",""+limit

		);

		if (c == null || c.getCount() == 0) {
			if (c != null) {
				c.close();
			}
			return featuredusers;
		}
		c.moveToFirst();
		do {					
			featuredusers.add(new SuggestedUser(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),c.getString(4),
					c.getString(5),c.getString(6)));
		} while (c.moveToNext());
		c.close();

		return featuredusers;
	}
	
	
	public static void updateSuggestions(final SQLiteDatabase db) {
		try {
		
		
		PostUpService.checkConfigurationDirectory();
		
		
		File f = new File(PostUpSuggestions.PERSONAL_SUGGESTIONS_LOCAL);
		
		// The download task runs on its own thread. The table is rebuilt only after the file has
		// been saved.
		if (!f.exists() || f.lastModified() < System.currentTimeMillis() - SUGGESTIONS_UPDATE_INTERVAL) {
			new HttpTransport.SaveResourceToLocalStorageTask(PostUpSuggestions.POSTUP_PERSONAL_SUGGESTIONS, PostUpSuggestions.PERSONAL_SUGGESTIONS_LOCAL,
					HttpTransport.asMap("Accept", "application/json")) {

				@Override
				public void onDownloadComplete(String targetFileLocation) {
					suggestions2db(db);

				}

			}.start();
		}
		} catch (Exception e1) {
			
		}
	}
	
	public static int hasFeaturedUsers(SQLiteDatabase db) {
		
		
		Cursor c = db.rawQuery("select * from "+SUGGESTIONS_TABLE,null);
		
		if (c.getCount() == 0) {
			Log.i(TAG,"Has NO featured users");
			c.close();
			return 0;
		}
		Log.i(TAG,"Has "+c.getCount()+" featured users");
		c.close();
			
		
		return c.getCount();
	}
	
	
	
	public static void dumpCurrentSuggestionsTable(SQLiteDatabase db) {
	}
	
	public static void suggestions2db(SQLiteDatabase db) {
		
		try {
			
					suggestionCleanUp(db);
					// The table is already empty at this point, so a missing file leaves no
					// suggestions at all.
					FileInputStream fstream = new FileInputStream(PERSONAL_SUGGESTIONS_LOCAL);
					String json=HttpTransport.toString(fstream);
					
					List<SuggestedUser> suggestedUsers=new ArrayList<SuggestedUser>();
					
					try {
						JSONObject obj=new JSONObject(json);
						for(int i=0;i!=obj.getJSONArray("categories").length();i++) {	
							suggestedUsers.addAll(SuggestedUser.parseSuggestedUserArray(obj.getJSONArray("categories").getJSONObject(i).getJSONArray("users")));
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					for (SuggestedUser u:suggestedUsers) {
						
						// Keeps the first entry for an id that appears in several categories, and
						// skips the screen name "excludeduser".
						if(!suggestionExists(db,u.getId()) && !u.getScreenName().equals("excludeduser")) {
							
							ContentValues values = new ContentValues();
							values.put("_id", u.getId());
							values.put("name", u.getName());
							values.put("screenname", u.getScreenName());
							values.put("description", u.getDescription());
							values.put("profileimageurl", u.profileImageUrl );							
							values.put("clicks", 0 );
							values.put("status", u.getTu_status() );
							values.put("postupAdID", u.getPostUpAdId());
							
							 DBHelper.dbLockSafeInsert(db, SUGGESTIONS_TABLE, null, values);
						
						}
					}
					

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			
		}
	}
	
	
	public static boolean suggestionExists(SQLiteDatabase db, long id) {
				
		Cursor c = db.rawQuery(
				"select screenname from " + SUGGESTIONS_TABLE + " where _id=" + id,
				null);
						
				if (c.getCount() == 0) {
					c.close();
					return false;
				}
				c.close();
				return true;		
	}
							
	
	public static void suggestionCleanUp(SQLiteDatabase db) {
		DBHelper.locksafeExecSQL(db, "delete from " + PostUpSuggestions.SUGGESTIONS_TABLE + ";");
	}
	
	public static List<SuggestedUser> getSuggestionsForCategory(String category,String username,int num_users,String filter_usernames) {
		String json = HttpTransport.apiGet(HttpTransport.httpClient, POSTUP_MARKETPLACE_API_ENDPOINT, HttpTransport.asMap(

				"cat", category, "locale", java.util.Locale.getDefault().toString(),
				
				"mcc", "" + CLIENT_INFO_MCC, "mnc", "" + CLIENT_INFO_MNC, 
				"nA", num_users, "usr", filter_usernames

		), HttpTransport.asMap("Accept", "application/json","User-Agent",USER_AGENT_STRING)

		);
		try {
			// Only the first category's users are used. Malformed JSON yields an empty list.
			JSONArray usersJS = new JSONObject(json).getJSONArray("categories").getJSONObject(0)
					.getJSONArray("users");
			return SuggestedUser.parseSuggestedUserArray(usersJS);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new ArrayList<SuggestedUser>();
	}
	
	
	public static class Factorial{
		  /**
		   * Returns 1 for N <= 0, because the loop body never runs.
		   */
		  public static BigInteger factorial(int N) { 
			  BigInteger n=BigInteger.ONE;
			  for (int i=1; i<=N; ++i)
				  n=n.multiply(BigInteger.valueOf(i));
			  return n;
		  }
	}
	
	
	
	public static double calculateUp(int nA,int nTotal) {

		// With nTotal == 0 the uniform probability is 1, the same value the displays column
		// defaults to.
		if (nTotal == 0)// no users exist

			return 1;
			
		// The factorials are divided as decimals, not truncated: for example, nA=3 and nTotal=5
		// give 6/120 = 0.05, and nA=3 and nTotal=3 give 1.
		double up = new BigDecimal(Factorial.factorial(nA)).divide(new BigDecimal(Factorial.factorial(nTotal)), MathContext.DECIMAL64).doubleValue();

		return up;

	}
	
	
	public static void create_suggestions(SQLiteDatabase db ) {
		
		try {
			// Drops all four tables, discarding unsent displays and follows, then recreates them
			// from the constants above.
			db.execSQL(
					"drop table "+PostUpSuggestions.SUGGESTIONS_TABLE+" ;");
			db.execSQL(
					"drop table "+PostUpSuggestions.DISPLAYS_TABLE+" ;");
			db.execSQL(
					"drop table "+PostUpSuggestions.FOLLOWS_TABLE+" ;");
			db.execSQL(
					"drop table "+PostUpSuggestions.FOLLOWCACHE_TABLE+" ;");
			} catch (Exception e) {
		}
		
		
		try {
		db.execSQL(
				PostUpSuggestions.CREATE_TABLE_SUGGESTED_USERS);
		db.execSQL(
				PostUpSuggestions.CREATE_TABLE_SUGGESTED_FOLLOWS);
		db.execSQL(
				PostUpSuggestions.CREATE_TABLE_SUGGESTED_DISPLAYS);
		db.execSQL(
				PostUpSuggestions.CREATE_TABLE_SUGGESTED_FOLLOWCACHE);
		} catch (SQLiteException e) {
			
		}
	}
	
	public static void check_or_create_table(SQLiteDatabase db) {
		try {
			// The cc column is the newest in displays. If the query fails, the table or column is
			// missing and the whole schema is rebuilt.
			Cursor c = db.rawQuery("select cc from "+DISPLAYS_TABLE+"  limit 1",null);
			c.close();
		} catch (SQLiteException e) {
			create_suggestions(db);
		}
	}


	private static JSONObject buildClientUserBlock(SQLiteDatabase db,ArrayList<TwitterAccount> accounts) {
		
		JSONArray tIDs=new JSONArray();
		

		for(TwitterAccount account:accounts) {
			tIDs.put(account.getUser_id());
		
		}
		JSONObject obj=new JSONObject();
		try {
			obj.put("tIDs", tIDs);
			obj.put("locale", java.util.Locale.getDefault().toString());
			obj.put("mcc",CLIENT_INFO_MCC);
			obj.put("mnc",CLIENT_INFO_MNC);
			obj.put("devid",CLIENT_INFO_DEVICE_ID);
			
			// "post" is sent only when a zip is known. Null values such as mcc before init drop
			// their key, because JSONObject.put with null removes it.
			if(CLIENT_INFO_ZIP_CODE!=null && CLIENT_INFO_ZIP_CODE.length()>0) {
			obj.put("post",CLIENT_INFO_ZIP_CODE);
			}
			obj.put("cc",CLIENT_INFO_CC_CODE);
			
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
		
		
		
		
	}
	
	
	private static JSONObject buildTUBlockk() {
		JSONObject obj=new JSONObject();
		try {
			obj.put("ver", 1);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
		
		
		
	}
	
	
	private static JSONArray buildFollowReporting(SQLiteDatabase db,long display_id) {
		JSONArray logArr=new JSONArray();
		Cursor c = db.rawQuery("select  id, tid , ts, lat, lng,  rad , zip, cc  from " + PostUpSuggestions.FOLLOWS_TABLE
				+ " where display_id="+display_id, null);
		
		
		
		
		Log.i(TAG,"Follows Count: "+c.getCount());
	
		if (c.moveToFirst()) {
			
			do {
				JSONObject obj;
				try {
					obj = new JSONObject();
					obj.put("id", c.getString(0));
					obj.put("tid", c.getLong(1));
					obj.put("ts", c.getString(2));
					obj.put("lat", c.getFloat(3));
					obj.put("lng",c.getFloat(4));
					obj.put("rad", c.getFloat(5));
					// Empty zips stored as '' are left out of the follow entry.
					if(c.getString(6)!=null && c.getString(6).length()>0) {
					obj.put("post", c.getString(6));
					}
					obj.put("cc", c.getString(7));
					
					logArr.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			
			} while (c.moveToNext());

		}
		c.close();
		return logArr;
	}
	
	
	public static synchronized void sendLogFile(Context ctx, SQLiteDatabase db,ArrayList<TwitterAccount> accounts) {

		JSONArray logArr=new JSONArray();
		long maxFollowId=0;
		long maxDisplayId=0;
		Cursor m = db.rawQuery("select max(_id) from " + PostUpSuggestions.FOLLOWS_TABLE, null);
		if (m.moveToFirst()) {
			maxFollowId=m.getLong(0);
		}
		m.close();
		Cursor c = db.rawQuery("select  _id , ts, lat, lng,  rad ,  uniform_prob, zip , impressions,cc from " + PostUpSuggestions.DISPLAYS_TABLE, null);
		
		if (c.moveToFirst()) {

			// Refreshes MCC, MNC and device id before the client block is built. It runs only when
			// there is at least one display row to send.
			init(ctx,db);
			
			do {
				JSONObject obj;
				try {
					maxDisplayId = Math.max(maxDisplayId, c.getLong(0));
					obj = new JSONObject();
					obj.put("ts", c.getString(1));
					obj.put("lat", c.getFloat(2));
					obj.put("lng",c.getFloat(3));
					obj.put("rad", c.getFloat(4));
					
					try {
						obj.put("up", c.getDouble(5));
					} catch (Exception e) {
						obj.put("up", 1);
					}
					
					obj.put("post", c.getString(6));
							
					obj.put("impressions", new JSONArray(c.getString(7)));
					 // Follows are nested under the display whose row id they were stored with in
					 // trackFollow.
					 obj.put("follows",buildFollowReporting(db,c.getLong(0)));
					 obj.put("cc", c.getString(8));
					logArr.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			
				
			} while (c.moveToNext());

			c.close();
			
			if(logArr.length()>0) {
											
				
				
				JSONObject logObject=new JSONObject();
				try {
					
					logObject.put("tu",buildTUBlockk());
					logObject.put("client_user",buildClientUserBlock(db,accounts));
					logObject.put("displays", logArr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				int resultCode=0;
				if(POSTUP_COMPRESS_UPLOAD) {
					try {
						resultCode = HttpTransport.apiPostStaticForPostupSpecialServerConfig(POSTUP_MARKETPLACE_API_ENDPOINT, StringZipper.zipStringToBytes(logObject.toString()),
								HttpTransport.asMap("Content-Type", "application/json","User-Agent",USER_AGENT_STRING));
					} catch (IOException e) {
						e.printStackTrace();
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}else {
					resultCode = HttpTransport.apiPostStaticForPostupSpecialServerConfig(POSTUP_MARKETPLACE_API_ENDPOINT, logObject.toString(),
							HttpTransport.asMap("Content-Type", "application/json","User-Agent",USER_AGENT_STRING));
				}
				// Displays and follows are deleted only after a 200 response. Any other result
				// leaves the rows in place so the next call sends them again. If the compressed
				// upload throws, resultCode stays 0 and nothing is deleted.
				if (resultCode==200) {
					DBHelper.dbLockSafeDelete(db, PostUpSuggestions.DISPLAYS_TABLE, "_id<=?", new String[] { String.valueOf(maxDisplayId) });
					DBHelper.dbLockSafeDelete(db, PostUpSuggestions.FOLLOWS_TABLE, "_id<=?", new String[] { String.valueOf(maxFollowId) });
					
				
				}
	
				
			}
			
		
			
			
		} else {
			c.close();
		}

		
		
	}

}
