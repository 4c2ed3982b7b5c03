/*
 * Wraps the Twitter REST API, or a compatible host named by the account, in endpoint methods. Each
 * method builds a URL from TWITTER_HOSTNAME, sends it through apiGet, apiPost or apiDelete on the
 * inherited httpClient, and parses the JSON reply into the nested Tweet, User, DirectMessage and
 * TwitterList types. setAccount, run by the constructor and by several send methods, copies
 * credentials and the SSL and OAuth flags into the instance, and also into static state: the
 * shared account and the shared signpost consumer. Each GET and POST response's Date and
 * rate-limit headers go into static server_* fields, and user and list pages leave their next
 * cursor in static fields that later paging calls read. The nested parsers read the static account
 * for account_id and the username, so they follow whichever account was set last.
 */
package com.galvibex.misc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.util.Log;
import android.widget.EditText;

import com.galvibex.GalvibexPreferences;
import com.galvibex.UberSocialApplication;
import com.galvibex.oauth.OAuthHelper;
import com.galvibex.oauth.Keys;
import com.solronex.net.oauth.OAuthKeys;
import com.solronex.helper.util.SimpleMD5;
import com.solronex.helper.util.StringUtils;
import com.galvibex.ui.ImageCache;
import com.solronex.model.twitter.TrendingLocation;
import com.solronex.net.HttpParameter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.james.mime4j.MimeException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most requests go through the httpClient and cookieStore inherited from HttpTransport;
 * postAlternativeXXXXX opens its own URL connections instead.
 */
public final class TwitterApiWrapper extends HttpTransport {

    final static String TAG = "Twitter";
    /**
     * Copied from the account by setAccount. Used for Basic authentication, and the timeline
     * methods authenticate only when both this and password are non-null.
     */
    private String name;
    private String password;
  /**
   * The text org.json yields for a JSON null value through jsonGet. Bodies equal to it are treated
   * as empty lists, and reply_user is normalised to it.
   */
  public static final String NULLSTRING = "null";
    public static final int TWITTER_OPERATION_TIMEOUT = 12000;

    /**
     * Static and shared by every instance. Created on the first OAuth setAccount and re-tokened on
     * each later one, it signs apiPost and apiDelete requests; apiGet builds its OAuth header
     * through OAuthHelper instead.
     */
    public static CommonsHttpOAuthConsumer mConsumer = null;
    /**
     * Read and connect timeouts, 50 seconds each, applied only to the HttpURLConnection requests
     * of postAlternativeXXXXX.
     */
    private static final int timeOutMilliSecs = 50000;
    private static final int connectTimeOutMilliSecs = 50000;
    /**
     * Per-instance copies of the account's flags, refreshed on each setAccount.
     */
    private boolean use_oauth, enableSSL;
    /**
     * Static. It is set to true only for the duration of getTransparentOAUTHCredentials. While it
     * is set, apiGet and apiPost run with a context holding cookieStore, and apiPost adds the
     * Referer and caller headers.
     */
    private static boolean enableCookies = false;

    /**
     * Shared source of OAuth nonces. Each nonce is the timestamp in seconds plus a random int,
     * e.g. 1300000000 + (-5) gives 1299999995, so nonces can be below the timestamp or negative.
     */
    private static Random RAND = new Random();
    /**
     * Sent as Referer by apiPost, and only on its cookie branch.
     */
    public String static_referer = null;
    /**
     * Written by parseServerTimeStamp from each apiGet and apiPost response; -1 means no such
     * header has been seen yet. Being static, they hold the latest response of any instance.
     */
    public static long server_time_stamp = -1, server_rate_limit = -1, server_rate_max = -1, server_rate_reset = -1;
    /**
     * Cursor for cursored user pages. User.getUsers sets it from next_cursor, and getFollowers,
     * getFriends, listSubscribers and getListMembers send it. Because one static field serves all
     * of them, paging two lists at once mixes their cursors.
     */
    private static long current_cursor=-1;
    /**
     * Set from next_cursor by TwitterList.getLists on each lists response.
     */
    private static long lists_cursor=-1;
    /**
     * A fixed browser-style User-Agent. It is sent on Twitter searches and on GETs made while
     * enableCookies is set.
     */
    private static final Header HTTP_USER_AGENT_HEADER =
    	new BasicHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 2.0.50727)");

	/**
	 * The one account all instances and the nested parsers use. Every setAccount replaces it, so
	 * the last account set wins for every instance.
	 */
	private static TwitterAccount account = new TwitterAccount();
	Bitmap bitmap_to_post;
	
	/**
	 * Base URL for endpoint methods. setAccount rebuilds it from the account's API host with https
	 * or http chosen by enableSSL.
	 */
	private String TWITTER_HOSTNAME = "http://twitter.com";

	
	public TwitterApiWrapper(TwitterAccount account) {
	  setAccount(account);
	}
		
	public long getCursor() {
	  return current_cursor;
	}
	
  /**
   * -1 asks the server for the first page of a cursored list.
   */
  public void resetCursor() {
    current_cursor = -1;
  }

	
  /**
   * Linear scan that returns the first user whose screenName equals the given name, or null. The
   * assert runs only when assertions are enabled, so null arguments otherwise fail in the loop.
   */
  public static User getUser(String screenName, List<User> users) {
    assert (screenName != null && users != null);
    for (User user : users) {
      if (screenName.equals(user.screenName)) return user;
    }
    return null;
  }
  
  /**
   * Returns null for an absent key. For a JSON null, org.json gives JSONObject.NULL, whose
   * toString is "null": {"description":null} yields "null", which the User constructor then maps
   * to "".
   */
  protected static String jsonGet(String key,JSONObject jsonObj) {
    Object val = jsonObj.opt(key);
    return val == null ? null : val.toString();
  }
  
  /**
   * Parses leniently: a syntax error is swallowed and null is returned, so callers such as the
   * User constructors must handle a null website.
   */
  private static URI URI(String uri) {
		URI url = null;
		try {
			url = new URI(uri);
		} catch (URISyntaxException e) {
		}
		return url;
	}

  /**
   * @return Returns the account.
   */
  public TwitterAccount getAcount() {
      return account;
  }

  public TwitterAccount getAccount() {
      return account;
  }

  /**
   * @return users found
   */
  public List<User> searchTweetUp(String search, Location location, int page) {
    // The values are passed to asMap as key, value pairs; the map must be mutable because lat and
    // long are put into it below.
    Map<String, String> vars = asMap("q", search, "numPosts", "0", "numAuthors", "3", "locale", Locale.getDefault().toString() , "lang", Locale.getDefault().getLanguage(), "ua", "galvibex", "cc", Locale.getDefault().getCountry(),"usr",account.getUsername());
    if (location!=null) {
      vars.put("lat", String.valueOf(location.getLatitude()));
      vars.put("long", String.valueOf(location.getLongitude()));
    }
    final String json = apiGet("http://api.TweetUp.com/TWTDR001/mobile/srch/1.json", vars, false);
    return User.getUsers(json);
  }
	
  /**
   * @return tweets found
   */
  public List<Tweet> searchTwitter(String search, int page) {
      if (account.isTwitter()) {
          final Header[] headers = new Header[] {HTTP_USER_AGENT_HEADER};
          // String.valueOf turns a null search into the text "null" before URL-encoding. rpp=50
          // asks for 50 results per page.
          List<Tweet> result = Tweet.getSearchResults(apiGet("http://"+"search.twitter.com"+"/search.json?rpp=50&page="+page+"&q=" + URLEncoder.encode(String.valueOf(search)), null, false, false,headers));
          TweetUpService.logSearch(search, httpClient, account);
          return result;
      } else {
          TweetUpService.logSearch(search, httpClient, account);
          return Tweet.getSearchResults(apiGet("http://"+account.getApiUrl()+"/search.json?rpp=50&page="+page+"&q=" + URLEncoder.encode(String.valueOf(search)), null, false));
      }
  }
  
  /**
   * @return tweets found
   */
  public List<Tweet> searchTwitterLocation(String search, double latitude, double longitude, int radius, int page) {
        final String json = apiGet("http://"+"search.twitter.com"+"/search.json?rpp=50&page="+page+"&geocode="+latitude+"%2C"+longitude+"%2C"+radius+"km&q=" + URLEncoder.encode(String.valueOf(search)), null, false);
        TweetUpService.logLocationSearch(search, latitude, longitude, httpClient, account);
        return Tweet.getSearchResults(json);
  }
  
  
  /**
   * Copies credentials and flags first, because the OAuth branch and the host choice below depend
   * on them. The static account is replaced, so every instance and parser switches to this
   * account.
   */
  public void setAccount(TwitterAccount account) {
      name=account.getUsername();
      password=account.getPassword();
      enableSSL=account.isEnableSSL();
      use_oauth=account.isOAUTH();

      if (use_oauth) {
          if (mConsumer == null)
              mConsumer = new CommonsHttpOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
          // Runs on every OAuth setAccount, so the shared consumer always signs with the token of
          // the account set last.
          mConsumer.setTokenWithSecret(account.getOAUTHToken(), account.getOAUTHSecret());
      }

      TwitterApiWrapper.account = account;

      if (enableSSL)
          TWITTER_HOSTNAME="https://"+account.getApiUrl();
      else
          TWITTER_HOSTNAME="http://"+account.getApiUrl();
  }

  /**
   * The consumer keys that sign the account's requests.
   */
  public OAuthKeys getOAuthKeys() {
      return new Keys(UberSocialApplication.getApp());
  }

  
  /**
   * Makes at most two attempts. A null body, a rejected-nonce reply, an over-capacity page or any
   * exception from the first call is caught, then after a 400 ms pause the call is repeated once.
   * The second body is returned even if it holds error text, and only a null second body raises
   * TwitterException.
   */
  public String apiGet(String uri, Map<String, String> vars, boolean authenticate) throws TwitterException {
	    String page;
	  try {
	    // read the response
	    page = apiGet(uri, vars, authenticate, false);
	    if (page == null) throw new Exception("Empty repsonse or connection failed");
	    // The text checks throw only so that control reaches the retry in the catch below.
	    if (page.contains("error\":\"Invalid / used nonce")) throw new Exception("Invalid / used nonce - retry");
	    if (page.contains("<title>Twitter / Over capacity</title>")) throw new Exception("Twitter is over capacity.");
	  } catch (Exception e) {
	    try {
	      // An interrupt during the pause is ignored and the retry still happens.
	      Thread.sleep(400);
	    } catch (InterruptedException e1) {
	    }
	    page = apiGet(uri,vars,authenticate,false);
 	    if (page == null) throw new TwitterException("Empty repsonse or connection failed");
	  }
	  return page;
	}
	  
	/**
	 * One attempt, no pause and no body checks, so a null body can be returned.
	 */
	public String apiGetNoRetry(String uri, Map<String, String> vars, boolean authenticate) throws TwitterException {
	  return apiGet(uri, vars, authenticate, false);
	}

   /**
    * Retries once, after 400 ms, only when the body reports a rejected nonce. A null body is
    * returned as is, and exceptions from the first attempt are not caught here.
    */
   private String apiPost(String uri, boolean authenticate, Map<String, String> vars) {
	   String page = apiPost(uri, authenticate, vars, null);
	   // retry once on a rejected nonce
	   if (page != null && page.contains("error\":\"Invalid / used nonce")) {
		   try {
			   Thread.sleep(400);
		   } catch (InterruptedException e) {
		   }
		   page = apiPost(uri, authenticate, vars, null);
	   }
	   return page;
   }
   
   /**
    * Sends vars as a UTF-8 form body. Header parsing and body reading follow only when a response
    * exists. Encoding, I/O, URI and signing failures all become TwitterException with code 1 and
    * the target URI in the message.
    */
   public String apiPost(String uri, boolean authenticate, Map<String, String> vars, Map<String, String> headers) throws TwitterException {
	    final ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
	    if (vars!=null) {
	      for( String key : vars.keySet()) {
	          nvps.add(new BasicNameValuePair(key,vars.get(key)));
	      }
	    }
	    try {
	        final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
	        HttpPost method = new HttpPost(new URI(uri));
	    	method.setEntity(entity);
	    	method.addHeader("Content-Type","application/x-www-form-urlencoded");
	        // With Basic auth the header is added whenever authenticate is set. With OAuth the
	        // signpost consumer signs, except for the access_token URL, whose Authorization header
	        // getTransparentOAUTHCredentials passes in through headers. With authenticate false,
	        // no credentials are sent.
	        if (authenticate && !use_oauth) method.addHeader("Authorization", "Basic " + getCredentials(name, password));    
	        else if (authenticate && !uri.contains("api.twitter.com/oauth/access_token")) mConsumer.sign(method);
	        
	        HttpResponse response = null;
	        if (enableCookies) {
	          // Gettin cookie from static store
	          HttpContext localContext = new BasicHttpContext();
  			  localContext.setAttribute("http.cookie-store", cookieStore);
  			  if (static_referer!=null) method.addHeader("Referer", static_referer);
  			  // Caller headers are applied only on this branch, so they take effect only while
  			  // enableCookies is true; setHeader replaces any header of the same name.
  			  if (headers!=null) {
  				  for( String key : headers.keySet()) {
  					  method.setHeader(new BasicHeader(key,headers.get(key)));
  				  }
  			  }
  			  response=httpClient.execute(method, localContext);
	        } else {
	          response=httpClient.execute(method);
	        }
	        String page = null;
	        if (response!=null) {
	            // Server time and rate-limit fields are refreshed before the body is read.
	            parseServerTimeStamp(response.getAllHeaders());
	            page = getResponse(response.getEntity());
	        }
	        return page;
	    } catch (UnsupportedEncodingException e1) {
	      throw new TwitterException("Could not connect to "+uri+":\n" + e1.getMessage(),1);
	    } catch (IOException e) {
      	  Log.e(TAG, "!!! IOException "+e.getMessage());
	      throw new TwitterException("Could not connect to "+uri+":\n" + e.getMessage(),1);
	    } catch (URISyntaxException e) {
	      Log.e(TAG, "!!! URISyntaxException "+e.getMessage());
	      throw new TwitterException("Could not connect to "+uri+":\n" + e.getMessage(),1);
		} catch (OAuthMessageSignerException e) {
          Log.e(TAG, "!!! OAuthMessageSignerException "+e.getMessage());
          throw new TwitterException("Could not connect to "+uri+":\n" + e.getMessage(),1);
		} catch (OAuthExpectationFailedException e) {
          Log.e(TAG, "!!! OAuthExpectationFailedException "+e.getMessage());
          throw new TwitterException("Could not connect to "+uri+":\n" + e.getMessage(),1);
		} catch (OAuthCommunicationException e) {
          Log.e(TAG, "!!! OAuthCommunicationException "+e.getMessage());
          throw new TwitterException("Could not connect to "+uri+":\n" + e.getMessage(),1);
		}
   }
   
   /**
    * Copies Date as epoch milliseconds, and the limit, remaining and reset headers. For example,
    * X-RateLimit-Remaining: 149 sets server_rate_limit to 149. The try wraps the whole loop, so
    * one unparsable value stops the headers after it from being read.
    */
   private void parseServerTimeStamp(Header[] headers) {
	   try {
	   for(Header h : headers) {
		   if (h.getName().equals("Date")) {
	          Date d = DateUtils.parseDate(h.getValue());
	          server_time_stamp = d.getTime();
		   }
		   if (h.getName().equals("X-RateLimit-Limit")) {
		      server_rate_max = Integer.parseInt(h.getValue());
		   }
		   if (h.getName().equals("X-RateLimit-Remaining")) {
	          server_rate_limit = Integer.parseInt(h.getValue());
		   }
		   if (h.getName().equals("X-RateLimit-Reset")) {
	          server_rate_reset = Long.parseLong(h.getValue());
		   }		   
	   }
	   } catch (Exception e) {e.printStackTrace();}
   }
  
   /**
    * vars must not be null, since its key set is iterated. Basic credentials depend on
    * authenticate, but the OAuth consumer signs whenever use_oauth is set. The body of the
    * response is returned, or null when there is no response.
    */
   private String apiDelete(String uri, boolean authenticate, Map<String, String> vars) throws TwitterException {
	    final ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();   
	    for( String key : vars.keySet()) {
	        nvps.add(new BasicNameValuePair(key,vars.get(key)));
	    }
	    try {
	        HttpDelete method = new HttpDelete(new URI(uri));
	        if (authenticate && !use_oauth) 
	        	method.addHeader("Authorization", "Basic " + getCredentials(name, password));
	        method.addHeader("Content-Type","application/x-www-form-urlencoded");
	        if (use_oauth) mConsumer.sign(method);
	        HttpResponse response=httpClient.execute(method);
	        return response!=null ? getResponse(response.getEntity()):null;
		    } catch (UnsupportedEncodingException e1) {
			     throw new TwitterException("Could not connect to "+uri+":\n" + e1.getMessage(),1);
		    } catch (IOException e) {
        	  Log.e(TAG, "!!! IOException "+e.getMessage());
		      throw new TwitterException("Could not connect to "+uri+":\n" + e.getMessage(),1);
		    } catch (URISyntaxException e) {
		      Log.e(TAG, "!!! URISyntaxException "+e.getMessage());
		      throw new TwitterException("Could not connect to "+uri+":\n" + e.getMessage(),1);
			} catch (OAuthMessageSignerException e) {
	          Log.e(TAG, "!!! OAuthMessageSignerException "+e.getMessage());
	          throw new TwitterException("Could not connect to "+uri+":\n" + e.getMessage(),1);
			} catch (OAuthExpectationFailedException e) {
	          Log.e(TAG, "!!! OAuthExpectationFailedException "+e.getMessage());
	          throw new TwitterException("Could not connect to "+uri+":\n" + e.getMessage(),1);
			} catch (OAuthCommunicationException e) {
	          Log.e(TAG, "!!! OAuthCommunicationException "+e.getMessage());
	          throw new TwitterException("Could not connect to "+uri+":\n" + e.getMessage(),1);
			}
  }
  
  /**
   * @param username the name you want to befriend.
   * @return the befriended user
   * @throws TwitterException
   */
  public User befriend(String username) throws TwitterException {
    if (username == null) throw new NullPointerException();
    Map<String, String> vars = asMap();
    final String page = apiPost(TWITTER_HOSTNAME+"/friendships/create/"+username+".json", true, vars);
    try {
      return new User(new JSONObject(page), null);
    } catch (JSONException e) {
      throw new TwitterException(e);
    }
  }

  /**
   * Breaks a friendship
   *
   * @param username
   * @return broken off user
   * @throws TwitterException
   */
  public User breakFriendship(String username) throws TwitterException {
    Map<String, String> vars = asMap();
    final String page = apiPost(TWITTER_HOSTNAME+"/friendships/destroy/"+username+".json", true, vars);
    try {
      return new User(new JSONObject(page), null);
    } catch (JSONException e) {
      throw new TwitterException(e);
    }
  }

  /**
   *
   * @param username
   * @return the blocked user
   * @throws TwitterException
   */
  public User blockUser(String username) throws TwitterException {
    Map<String, String> vars = asMap();
    final String page = apiPost(TWITTER_HOSTNAME+"/blocks/create/"+username+".json", true, vars);
    try {
      return new User(new JSONObject(page), null);
    } catch (JSONException e) {
      throw new TwitterException(e);
    }
  }

  /**
   * Posts to blocks/destroy and parses the reply as the user.
   */
  public User unblockUser(String username) throws TwitterException {
    Map<String, String> vars = asMap();
    final String page = apiPost(TWITTER_HOSTNAME+"/blocks/destroy/"+username+".json", true, vars);
    try {
      return new User(new JSONObject(page), null);
    } catch (JSONException e) {
      throw new TwitterException(e);
    }
  }

  /**
   * The inner catch keeps a failure to parse or log the reply from failing the favorite. The outer
   * catch wraps any request failure, including a TwitterException, in a new TwitterException.
   */
  public void createFavorite(long status_id) {
      final Map<String, String> vars = asMap();
    try {
      final String page = apiPost(TWITTER_HOSTNAME+"/favorites/create/" + status_id + ".json", true, vars);
      try {
          TweetUpService.logFavorite(new Tweet(new JSONObject(page), null), httpClient, getAcount());
      } catch (Exception e) {e.printStackTrace();}
    } catch (Exception e) {
      throw new TwitterException(e);
    }
  }
  
  /**
   * A null date gives a null map value, which apiGet then leaves out of the query string.
   */
  private String date(Date since) {
	  return since==null? null:since.toGMTString();
  }
  
  /**
   * The reply is ignored and true is returned; only an exception from apiPost signals failure.
   */
  public boolean destroyDirectMessage(long message_id) {
    final Map<String, String> vars = asMap();
    apiPost(TWITTER_HOSTNAME+"/direct_messages/destroy/"+message_id+".json", true, vars);
    return true;
  }
  
  /**
   * Any failure is rewrapped in TwitterException; the reply body is not inspected.
   */
  public void destroyFavorite(long status_id) {
    final Map<String, String> vars = asMap();
    try {
      apiPost(TWITTER_HOSTNAME+"/favorites/destroy/" + status_id + ".json", true, vars);
    } catch (Exception e) {
      throw new TwitterException(e);
    }
  }

  
  /**
   * @param id the id of the tweet
   * @return true if the report was sent
   * @throws TwitterException when Twitter service or network is unavailable
   */
  public boolean reportTweet(long id) throws TwitterException {
      // The tweet id is sent as a form field, and the reply is checked as XML text.
      final Map<String, String> vars = asMap("id", ""+id);
      final String page = apiPost(TWITTER_HOSTNAME+"/report_spam.xml", true, vars);
          if (page.contains("<error>Not found</error>")) throw new TwitterException("User not found.");
      return true;
  }
  
  /**
   * @param id the id of the tweet
   * @return true if the tweet was deleted
   * @throws TwitterException when Twitter service or network is unavailable
   * @see Tweet
   */
  public boolean destroyTweet(long id) throws TwitterException {
      // A reply refusing deletion of another user's status is raised as an exception. The
      // TweetUpService logging is best-effort, and its failures are only printed.
      final Map<String, String> vars = asMap();
      final String page = apiPost(TWITTER_HOSTNAME+"/statuses/destroy/"+id+".json", true, vars);
      if (page.contains("You may not delete another user's status.")) throw new TwitterException("You may not delete another user's status.");
      try {
          TweetUpService.logDeleteTweet(new Tweet(new JSONObject(page), null), httpClient, getAcount());
      } catch (Exception e) {e.printStackTrace();}
      return true;
  }
  
  /**
   * String.valueOf turns null into "null"; apiGet skips null values before calling this.
   */
  private String encode(Object x) {
	    return URLEncoder.encode(String.valueOf(x));
  }
  
  private String apiGet(String uri, Map<String, String> vars, boolean authenticate, boolean forcenonessl) throws TwitterException {
      return apiGet(uri, vars, authenticate, forcenonessl, null);
  }

  /**
   * Appends vars as an encoded query string, leaving a trailing '&': {count=1} turns x.json into
   * x.json?count=1&. Null values are skipped. The OAuth header is signed over original_url, the
   * URI before those vars were appended, with the vars passed separately as params; a query
   * written directly into uri stays part of original_url. Any failure, including a timeout,
   * becomes TwitterException with code 1.
   */
  private String apiGet(String uri, Map<String, String> vars, boolean authenticate, boolean forcenonessl, Header[] headers) throws TwitterException {
	  String original_url = uri;
	  if(vars!=null && vars.size()!=0){
        uri += "?";
        for(Map.Entry<String, String> e: vars.entrySet()){
    		if(e.getValue()==null)continue;               
          uri += encode(e.getKey())+"="+encode(e.getValue()) + "&";
        }
      }
      try {
        HttpGet method=new HttpGet(uri);
        if (authenticate && !use_oauth)
        	method.addHeader("Authorization", "Basic " + getCredentials(name, password));
        // Caller headers are set after this one and can replace it.
        method.setHeader("Accept-Encoding","deflate, gzip");
        if (headers!=null) {
        	for(Header h : headers)
        		method.setHeader(new BasicHeader(h.getName(), h.getValue()));
        }
        // OAuth GETs are signed here per request with a fresh timestamp and nonce, rather than by
        // the shared signpost consumer.
        if (authenticate && use_oauth) {
          // Signature timestamp
          final long timestamp = System.currentTimeMillis() / 1000;
          // Signature nonce
          final long nonce = timestamp + RAND.nextInt();
          HttpParameter[] params = null;
          // get params from vars ...
          if (vars!=null && vars.size()!=0) {
        		params = new HttpParameter[vars.size()];
        		int i=0;
        		for(Map.Entry<String, String> e: vars.entrySet()){
        			if(e.getValue()==null)continue;
        			params[i] = new HttpParameter(e.getKey(), String.valueOf(e.getValue()));
        			i++;
        		}
          }
          // account is the static account, so the header uses the credentials of the last
          // setAccount.
          method.setHeader("Authorization", OAuthHelper.generateAuthorizationHeader("GET",original_url,params,String.valueOf(nonce), String.valueOf(timestamp), account));        
        }
        
        HttpResponse response=null;
        try {
  	        if (enableCookies) {
  	          // Gettin cookie from static store
  	          HttpContext localContext = new BasicHttpContext();
    			  localContext.setAttribute("http.cookie-store", cookieStore);
    			  method.setHeader(HTTP_USER_AGENT_HEADER);
    			  response=httpClient.execute(method, localContext);
  	        } else {
  	          response=httpClient.execute(method);
  	        }
        } catch (SocketTimeoutException e) {
      	  Log.e(TAG, "!!! java.net.SocketTimeoutException "+e.getMessage());
		      throw new TwitterException("Could not connect to "+uri+". (SocketTimeout)",1);
		}
        String page = null;
        if (response!=null) {
            // Rate-limit fields are updated before the body is read, as in apiPost.
            parseServerTimeStamp(response.getAllHeaders());
            page = getResponse(response.getEntity());
        }
        return page;
     } catch (IOException e) {
        e.printStackTrace();
        Log.e(TAG, "!!! IOException "+e.getMessage());
      	throw new TwitterException("Could not connect to "+uri+":\n" + e.toString(),1);
      } catch (Exception e) {
    	  Log.e(TAG, "!!! Exception "+e.toString());
    	  e.printStackTrace();
        throw new TwitterException("Could not connect to "+uri+":\n" + e.getMessage(),1);
      }
  }
/**
 * Switches the whole wrapper to the given account through setAccount, then signs a GET of
 * verify_credentials in XML or JSON form. Two headers are returned: the URL that was signed and
 * the matching OAuth Authorization value, for a third service to check against.
 */
public Header[] getSignatureHeaders(TwitterAccount account, boolean with_xml) {    	
	  setAccount(account);
	  String uri = "https://api.twitter.com/1/account/verify_credentials."+(with_xml?"xml":"json");
      final long timestamp = System.currentTimeMillis() / 1000;
      // Signature nonce
      final long nonce = timestamp + RAND.nextInt();      
      Header[] authorization_headers = new Header[] {			
          new BasicHeader("X-Auth-Service-Provider", uri),
          new BasicHeader("X-Verify-Credentials-Authorization", OAuthHelper.generateAuthorizationHeader("GET",uri,null,String.valueOf(nonce), String.valueOf(timestamp), account))
      };
      return authorization_headers;
  }


  /**
   * Same request as befriend, but the reply is not parsed and true is returned unless apiPost
   * throws.
   */
  public boolean followUser(String username) throws TwitterException {
      final Map<String, String> vars=asMap();
      final String page=apiPost(TWITTER_HOSTNAME+"/friendships/create/"+username+".json", true, vars);
      return true;
  }

  /**
   * Returns only the first page; the dated and id-based variants follow further pages.
   */
  public List<DirectMessage> getDirectMessages() throws TwitterException {
      return getRecentDirectMessages();
  }
  
  public List<DirectMessage> getDirectMessages(Date since) throws TwitterException {
	  final Map<String, String> vars=asMap("since",date(since));
      return getDirectMessages(vars);
  } 
  
  /**
   * @param sinceId the smallest id
   * @return the list of direct messages after the id
   * @throws TwitterException when Twitter service or network is unavailable
   */

  public List<DirectMessage> getDirectMessages(long sinceId) throws TwitterException {
	  final Map<String, String> vars=asMap("since_id",Long.toString(sinceId));
      return getDirectMessages(vars);
  }


  public List<DirectMessage> getDirectMessagesSent(long sinceId) throws TwitterException {
	  final Map<String, String> vars=asMap("since_id",Long.toString(sinceId));
      return getDirectMessagesSent(vars);
  }
  
  /**
   * Keeps requesting pages while each returns exactly 20 messages. For example, 20, 20 and 7
   * messages take three calls, the first with no page parameter and then page=2 and page=3, giving
   * 47 messages. The caller's map is changed by the page key, and an empty or "null" body parses
   * to no messages and ends the loop.
   */
  private List<DirectMessage> getDirectMessages(Map<String, String> var) throws TwitterException {
	    List<DirectMessage> msgs=new ArrayList<DirectMessage>();
	    int pageno=1; 
	    int account_id = account.getAccount_id();
	    while(true){
	      final String json = apiGet(TWITTER_HOSTNAME+"/direct_messages.json", var, true);
	      final List<DirectMessage> nextpage = DirectMessage.getMessages(json, account_id);
	      msgs.addAll(nextpage);
	      if(nextpage.size() != 20)break;
	      pageno++;
	      var.put("page", Integer.toString(pageno));
	    }
	    return msgs;
  }

  /**
   * Same 20-per-page loop as getDirectMessages, against the sent messages endpoint.
   */
  private List<DirectMessage> getDirectMessagesSent(Map<String, String> var) throws TwitterException {
	    List<DirectMessage> msgs=new ArrayList<DirectMessage>();
	    int pageno=1; 
	    int account_id = account.getAccount_id();
	    while(true){
	      final String json = apiGet(TWITTER_HOSTNAME+"/direct_messages/sent.json", var, true);
	      final List<DirectMessage> nextpage = DirectMessage.getMessages(json, account_id);
	      msgs.addAll(nextpage);
	      if(nextpage.size() != 20)break;
	      pageno++;
	      var.put("page", Integer.toString(pageno));
	    }
	    return msgs;
  }
  
  /**
   * @return the signed-in user's favorites. Authentication required.
   * @throws TwitterException when Twitter service or network is unavailable
   */
  public List<Tweet> getFavorites() throws TwitterException {
  	int account_id = account.getAccount_id();
      final String page=apiGet(TWITTER_HOSTNAME+"/favorites/"+getName()+".json", null, true);
      return Tweet.getTweets(page,account_id);
  }
  
  /**
   * @param page_id Specifies the page number of the results beginning at 1.
   * @return the signed-in user's favorites. Authentication required.
   * @throws TwitterException when Twitter service or network is unavailable
   */
  public List<Tweet> getFavorites(long page_id) throws TwitterException {
	  int account_id = account.getAccount_id();
      final String page=apiGet(TWITTER_HOSTNAME+"/favorites/"+getName()+".json?page="+page_id, null, true);
      return Tweet.getTweets(page,account_id);
  }

  /**
   * @param page_id Specifies the page number of the results beginning at 1.
   * @return the given user's favorites. Authentication required.
   */
  public List<Tweet> getFavorites(String username, long page_id) throws TwitterException {
	  int account_id = account.getAccount_id();
      final String page=apiGet(TWITTER_HOSTNAME+"/favorites/"+username+".json?page="+page_id, null, true);
      return Tweet.getTweets(page,account_id);
  }

  /**
   * Retweets, page page_id (from 1): of the signed-in user's tweets, made by the people the user
   * follows, made by the user, and made by another user. Authentication required.
   */
  public List<Tweet> getRetweets_of_me(long page_id) throws TwitterException {
      // The page number goes straight into the URL, and the tweets are tagged with the current
      // account's id.
      return Tweet.getTweets(apiGet(TWITTER_HOSTNAME+"/statuses/retweets_of_me.json?page="+page_id, null, true), account.getAccount_id());
  }

  public List<Tweet> getRetweeted_to_me(long page_id) throws TwitterException {
      return Tweet.getTweets(apiGet(TWITTER_HOSTNAME+"/statuses/retweeted_to_me.json?page="+page_id, null, true), account.getAccount_id());
  }

  public List<Tweet> getRetweeted_by_me(long page_id) throws TwitterException {
      return Tweet.getTweets(apiGet(TWITTER_HOSTNAME+"/statuses/retweeted_by_me.json?page="+page_id, null, true), account.getAccount_id());
  }

  public List<Tweet> getRetweeted_by_user(long page_id, String username) throws TwitterException {
      // The username is put unencoded into the id parameter.
      return Tweet.getTweets(apiGet(TWITTER_HOSTNAME+"/statuses/retweeted_by_user.json?id="+username+"&page="+page_id, null, true), account.getAccount_id());
  }
  
  /**
   * @return the list of followers.
   * @throws TwitterException when Twitter service or network is unavailable
   */
  public List<User> getFollowers(long page, String username) throws TwitterException {
    if (page==0) resetCursor();
    return User.getUsers(apiGet(TWITTER_HOSTNAME+"/statuses/followers.json?id="+username+"&cursor="+getCursor(),null,true));
}
  
  /**
   * @return the users that Twitter suggests in the category with the given slug.
   */
  public List<User> getSuggestedUsers(String slug) throws TwitterException {
    // The slug is put unencoded into the path.
    return User.getUsers(apiGet(TWITTER_HOSTNAME+"/users/suggestions/"+slug+".json",null,true));
  }

  /**
   * @return the list of friends.
   * @throws TwitterException when Twitter service or network is unavailable
   */
  public List<User> getFriends(long page, String username) throws TwitterException {
    if (page==0) resetCursor();
    return User.getUsers(apiGet(TWITTER_HOSTNAME+"/statuses/friends.json?id="+username+"&cursor="+getCursor(),null,true));
  }
  
  /**
   * @return the list of search results.
   */
  public List<User> getSearchUsers(long page, String username) throws TwitterException {
      return account.isTwitter() ? User.getUsers(apiGet(TWITTER_HOSTNAME+"/users/search.json?per_page=20&q="+URLEncoder.encode(username)+"&page="+(page+1),null,true)) : User.getUsers(apiGet(TWITTER_HOSTNAME+"/users/search.json?per_page=20&q="+URLEncoder.encode(username)+"&page="+(page+1),null,true));
  }
  
  
  /**
   * @return the authenticating user's name.
   */
  public String getName() {
    return name;
  }
  
  /**
   * @return int
   */
  public int getRateLimitStatus() {
	  int json_remaining_hits = 10;
	  if (!TWITTER_HOSTNAME.contains("twitter.com")) return 100;
	  try {
		  final String page=apiGetNoRetry(TWITTER_HOSTNAME+"/account/rate_limit_status.json", null, true);
		  try {
	    	  Log.i(TAG, "ratelimit: "+page);
              JSONObject json = new JSONObject(page);
              json_remaining_hits = json.getInt("remaining_hits");
          } catch (JSONException e) {
              throw new TwitterException(e);
          }
	  	} catch (Exception e) {} // on timeout, return the "error"-default value of "10"
	  return json_remaining_hits;
  }
  
  /**
   * @return int
   * @throws TwitterException when Twitter service or network is unavailable
   */
  public int getRateLimitStatusUncaught() {
    if (!TWITTER_HOSTNAME.contains("twitter.com")) return 100;
	  final String page=apiGetNoRetry(TWITTER_HOSTNAME+"/account/rate_limit_status.json", null, true);
      Log.i(TAG, "ratelimit: "+page);
	  int json_remaining_hits;
      try {
          final JSONObject json = new JSONObject(page);
          json_remaining_hits = json.getInt("remaining_hits");
      } catch (JSONException e) {
    	  /* try again once on a parse failure */
          try {
        	  final String page2=apiGet(TWITTER_HOSTNAME+"/account/rate_limit_status.json", null, true);
	          final JSONObject json2 = new JSONObject(page2);
	          json_remaining_hits = json2.getInt("remaining_hits");
	      } catch (JSONException x) {
	          throw new TwitterException(e);
	      }
      }
	  return json_remaining_hits;
  }
  
  /**
   * @return the specified user's most recent direct message. Requires autentication.
   * @throws TwitterException when Twitter service or network is unavailable
   */
  public List<DirectMessage> getRecentDirectMessages() throws TwitterException {
	  int account_id = account.getAccount_id();
      final String page=apiGet(TWITTER_HOSTNAME+"/direct_messages.json", null, true);
      return DirectMessage.getMessages(page,account_id);
  }

  /**
   * @return the most recent tweets
   * @throws TwitterException when Twitter service or network is unavailable
   */
  public List<Tweet> getMentions() throws TwitterException {
	  int account_id = account.getAccount_id();
	  return Tweet.getTweets(apiGet(TWITTER_HOSTNAME+"/statuses/mentions.json", null, true), account_id);
  }

  /**
   * @return the most recent tweets
   * @throws TwitterException when Twitter service or network is unavailable
   */
  public List<Tweet> getMentions(Date since) throws TwitterException {
      // A null since gives a null value, which apiGet drops, so the call then fetches the newest
      // mentions.
      final Map<String,String> map = asMap("since", date(since));
      int account_id = account.getAccount_id();
      return Tweet.getTweets(apiGet(TWITTER_HOSTNAME+"/statuses/mentions.json", map,true), account_id);
  }

  public List<Tweet> getMentionsBefore(int maxtweets, long max_id) throws TwitterException {
      // max_id is inclusive on the server, so 1 is subtracted to exclude the tweet already held:
      // max_id 1000 is sent as 999.
      final Map<String,String> map = asMap("max_id", max_id-1, "count", maxtweets);
      int account_id = account.getAccount_id();
      return Tweet.getTweets(apiGet(TWITTER_HOSTNAME+"/statuses/mentions.json", map,true), account_id);
  }

  public List<Tweet> getMentions(long since_id) throws TwitterException {
      int account_id = account.getAccount_id();
      // since_id is written into the URL, so it is part of the signed base URL rather than a
      // separate parameter.
      return Tweet.getTweets(apiGet(TWITTER_HOSTNAME+"/statuses/mentions.json?since_id="+since_id, null,true), account_id);
  }

  public Tweet getTweet(long id) throws TwitterException {
      // Fetches a single status by id, authenticated, and parses it as one Tweet.
      final String json = apiGet(TWITTER_HOSTNAME+"/statuses/show/"+id+".json", null, true);
      try {
          return new Tweet(new JSONObject(json), null);
      } catch (JSONException e) {
          throw new TwitterException(e);
      }
  }

  /**
   * Fetches the user's newest tweet without authentication, asking for count=1; null is returned
   * when no tweet comes back.
   */
  public Tweet getTweet(String username) throws TwitterException {
      int account_id = account.getAccount_id();
      assert username != null;
      final Map<String,String> vars = asMap("count", 1);
      final String json = apiGet(TWITTER_HOSTNAME+"/statuses/user_timeline/"+username+".json", vars, false);
      final List<Tweet> tweets = Tweet.getTweets(json, account_id);
      return tweets.isEmpty() ? null : tweets.get(0);

  }

  /**
   * Costs one users/show request for the current name; any error from show propagates.
   */
  public long getUserId() {
      final User u = show(getName());
      return u.id;
  }

  /**
   * Adds since_id only when positive. Credentials are sent only when both name and password exist.
   * A rejected nonce triggers one more retrying apiGet on top of apiGet's own retry, so up to four
   * GETs can be made.
   */
  public List<Tweet> getUserTimeline(String id, Integer count, long since_id) throws TwitterException {
      int account_id = account.getAccount_id();
      Map<String,String> vars; 
      if (since_id >0) { 
    	  vars = asMap("count",count, "since_id", since_id);
      } else 
          vars = asMap("count",count);
      boolean authenticate=getName()!=null && password!=null;
      String json;
      // Accounts for which isWozai() is true read friends_timeline; all others read home_timeline
      // for the given id.
      if (!account.isWozai()) {
          json = apiGet(TWITTER_HOSTNAME+"/statuses/home_timeline/"+id+".json", vars, authenticate);
      } else {
          json = apiGet(TWITTER_HOSTNAME+"/statuses/friends_timeline.json", vars, authenticate);
      }
      // A "Not authorized" reply raises code 6 instead of being parsed as tweets.
      if(json.contains("error\":\"Not authorized")) 
  		throw new TwitterException("Not authorized",6);
      if(json.contains("error\":\"Invalid / used nonce")) {
    	Log.i(TAG,"first attempt return Invalid / used nonce - trying a second time before giving up");
      	json = apiGet(account.isWozai() ? TWITTER_HOSTNAME+"/statuses/friends_timeline.json" : TWITTER_HOSTNAME+"/statuses/home_timeline/"+id+".json", vars, authenticate);
      	if(json.contains("error\":\"Not authorized")) 
      		throw new TwitterException("Not authorized",6);
      }
      return Tweet.getTweets(json, account_id);
  }

  /**
   * Always reads friends_timeline, with max_id lowered by one so the tweet at max_id is not
   * returned again.
   */
  public List<Tweet> getUserTimelineBefore(String id, Integer count, long max_id) throws TwitterException {
      int account_id = account.getAccount_id();
      Map<String,String> vars = asMap("count",count, "max_id", max_id-1);
      boolean authenticate=getName()!=null && password!=null;
      final String json = apiGet(TWITTER_HOSTNAME+"/statuses/friends_timeline.json", vars, authenticate);
      if(json.contains("error\":\"Not authorized")) 
          throw new TwitterException("Not authorized",6);
      return Tweet.getTweets(json, account_id);
  }

  /**
   * The trends at a place (Yahoo! WOEID) as tweets whose text is the trend's name.
   */
  public List<Tweet> getTrends(long woeid) throws TwitterException {
      // Credentials are sent only when the account has them. The reply is expected as an array
      // whose first element holds a "trends" array of objects with a name.
      final String json = apiGet(TWITTER_HOSTNAME+"/trends/"+woeid+".json", null, account.has_credentials());
      List<Tweet> tweetlist = new ArrayList<Tweet>();
      try {
          JSONArray trends = new JSONArray(json).getJSONObject(0).getJSONArray("trends");
          for (int i=0; i<trends.length(); i++) {
              // Each trend becomes a placeholder Tweet: its index as id, -1 as sender, the trend
              // name as text, the current time in seconds, and fixed user field strings.
              tweetlist.add(new Tweet(i, -1, trends.getJSONObject(i).getString("name"), new Date().getTime() / 1000, true, "trends", false,
                      "user_name", "user_screenname", "user_avatar", "reply_user", -1, false, 0, "", 0, 0, 0L, false));
          }
      } catch (JSONException e) {
          // A malformed reply is only logged, so the trends parsed before the error, or none, are
          // returned.
          Log.i(TAG, e.toString());
      }
      return tweetlist;
  }

  /**
   * The places that have trends, sorted.
   */
  public List<TrendingLocation> getLocationsForTrends() throws TwitterException {
      final String json = apiGet(TWITTER_HOSTNAME+"/trends/available.json", null, account.has_credentials());
      List<TrendingLocation> locations = new ArrayList<TrendingLocation>();
      try {
          JSONArray arr = new JSONArray(json);
          for (int i=0; i<arr.length(); i++) {
              JSONObject obj = arr.getJSONObject(i);
              // parentid is optional: optLong gives 0 when it is missing. The other fields are
              // required, and a missing one stops parsing there.
              locations.add(new TrendingLocation(obj.getString("countryCode"), obj.getLong("woeid"), obj.optLong("parentid"), obj.getString("country"), obj.getString("name")));
          }
          // Sorted by TrendingLocation's natural ordering; a parse failure skips the sort.
          Collections.sort(locations);
      } catch (JSONException e) {
          Log.i(TAG, e.toString());
      }
      return locations;
  }

  /**
   * The newest public tweets, read as the account when it has credentials.
   */
  public List<Tweet> getPublicTimeline() throws TwitterException {
      boolean authenticate=getName()!=null && password!=null;
      // Tweets get account_id -1 from getTweets, which overrides the id the Tweet constructor
      // takes from the static account.
      final String json = apiGet(TWITTER_HOSTNAME+"/statuses/public_timeline.json", asMap("include_entities", "true"), authenticate);
      if(json.contains("error\":\"Not authorized"))
          throw new TwitterException("Not authorized",6);
      return Tweet.getTweets(json, -1);
  }

  public List<Tweet> getUserTimelineBeforeProfile(String id, Integer count, long max_id) throws TwitterException {
      int account_id = account.getAccount_id();
      // Reads the given user's own timeline, with max_id lowered by one so the boundary tweet is
      // excluded.
      Map<String,String> vars = asMap("count",count, "max_id", max_id-1);
      boolean authenticate=getName()!=null && password!=null;
      final String json = apiGet(TWITTER_HOSTNAME+"/statuses/user_timeline/"+id+".json", vars, authenticate);
      if(json.contains("error\":\"Not authorized")) 
          throw new TwitterException("Not authorized",6);
      return Tweet.getTweets(json, account_id);
  }

  /**
   * A user's tweets, read without signing in.
   */
  public List<Tweet> getAnonymousUserTimelineforProfile(String id, Integer count, long since_id) throws TwitterException {
    // since_id is sent only when positive, as in the other timeline methods.
    Map<String,String> vars = since_id > 0 ? asMap("count",count, "since_id", since_id) : asMap("count",count);
    final String json = apiGet(TWITTER_HOSTNAME+"/statuses/user_timeline/"+id+".json", vars, false);
    if(json.contains("error\":\"Not authorized"))
		throw new TwitterException("Not authorized",6);
    return Tweet.getTweets(json, account.getAccount_id());
  }

  /**
   * Reads user_timeline for the given id, authenticated when name and password are set, and
   * rejects "Not authorized" replies with code 6.
   */
  public List<Tweet> getUserTimelineforProfile(String id, Integer count, long since_id) throws TwitterException {
    int account_id = account.getAccount_id();
    Map<String,String> vars; 
    if (since_id >0) { 
  	  vars = asMap("count",count, "since_id", since_id);
    } else 
        vars = asMap("count",count);
    boolean authenticate=getName()!=null && password!=null;
    final String json = apiGet(TWITTER_HOSTNAME+"/statuses/user_timeline/"+id+".json", vars, authenticate);
    if(json.contains("error\":\"Not authorized")) 
		throw new TwitterException("Not authorized",6);
    return Tweet.getTweets(json, account_id);
  }
  
  /**
   * Asks whether user a follows user b. A null or nonce-rejected reply gets one more request. The
   * answer is relationship.source.following, and a missing field raises TwitterException after
   * logging the body. Screen names are put unencoded into the query.
   */
  public boolean isFriendship(String username_a,String username_b) throws TwitterException {
	  final String page = apiGet(TWITTER_HOSTNAME+"/friendships/show.json?source_screen_name="+username_a+"&target_screen_name="+username_b, null, true);
	  String json_page = page;
	  if (page==null || page.contains("Invalid / used nonce") ) {
		  Log.i(TAG,"isFriendship::Invalid / used nonce -- retry");
		  json_page = apiGet(TWITTER_HOSTNAME+"/friendships/show.json?source_screen_name="+username_a+"&target_screen_name="+username_b, null, true);
	  }
	  boolean following=false;
      try {
		following = new JSONObject(json_page).getJSONObject("relationship").getJSONObject("source").getBoolean("following");
      } catch (JSONException e) {
    	  Log.i(TAG,"json page: "+json_page);
          throw new TwitterException(e);
      }
	  return following;
  }
  
  
  /**
   * Returns false when the reply is null or says "Could not authenticate"; any other reply counts
   * as success. Request failures propagate as exceptions.
   */
  public boolean isLoginCorrect() throws TwitterException {
	  String page = apiGet(TWITTER_HOSTNAME+"/account/verify_credentials.json", null, true);
	  if (page==null) page=apiGet(TWITTER_HOSTNAME+"/account/verify_credentials.json", null, true);
	  if (page==null||page.contains("Could not authenticate")) {
		  Log.i(TAG,"Authentication failed");
	      return false;
	  }
	  return true;
  }
  
  /**
   * The reply is not inspected; true is returned unless apiPost throws.
   */
  public boolean leaveUser(String username) throws TwitterException {
    Map<String, String> vars = asMap();
    final String page = apiPost(TWITTER_HOSTNAME+"/notifications/leave/"+username+".json", true, vars);
    return true;
  }

  /**
   * @param recipient the recipient name
   * @param text      the text
   * @return the sent direct message
   * @throws TwitterException when Twitter service or network is unavailable
   */
  public DirectMessage sendMessage(TwitterAccount account, String recipient, String text) throws TwitterException {
      if (account != null) {
          setAccount(account);
      }
      final Map<String, String> vars = asMap("user", recipient, "text", text);
      final String result = apiPost(TWITTER_HOSTNAME+"/direct_messages/new.json", true, vars);
      if (result != null && result.contains("You cannot send messages to users who are not following you")) throw new TwitterException(recipient,14);
      try {
          return new DirectMessage(new JSONObject(result));
      } catch (JSONException e) {
          throw new TwitterException(e);
      }
  }

  /**
   * @param statusText The text you want to tweet or not to tweet
   * @param in_reply_to_status_id an existing status ID being replied to - Optional.
   * @param postLocation add geolocation to tweet if true
   * @param current_latitude current latitude
   * @param current_longitude current longitude
   * @param current_place_id current Twitter place ID
   * @return the sent tweet
   * @throws TwitterException when Twitter service or network is unavailable
   */
  public Tweet sendReply(TwitterAccount account, String statusText, long in_reply_to_status_id, boolean postLocation, double current_latitude, double current_longitude, long current_place_id) throws TwitterException {
      if (account != null) {
          setAccount(account);
      }
      Map<String,String> vars = asMap("status", statusText, "in_reply_to_status_id",
          new Long(in_reply_to_status_id).toString(), "source", "galvibex");
      if (postLocation) {
          if (current_place_id == 0) {
              vars.put("lat", String.valueOf(current_latitude));
              vars.put("long", String.valueOf(current_longitude));
          } else {
              vars.put("place_id", String.valueOf(current_place_id));
          }
      }
      String result;
      result = apiPost(TWITTER_HOSTNAME+"/statuses/update.json", true, vars);
      if (result != null && result.contains("error\":\"Status is a duplicate.")) {
          throw new TwitterException("Status is a duplicate.",11);
      }
      try {
          Tweet t = new Tweet(new JSONObject(result), null);
          TweetUpService.logTweet(t, httpClient, getAcount());
          return t;
      } catch (JSONException e) {
          throw new TwitterException(e);
      }
  }
    
  /**
   * Returns extended information of a given user.
   *
   * @param id the ID or screen name of the user for whom to request the detail
   * @return User
   * @throws TwitterException
   */
  public User show(String id) throws TwitterException {
	  final String json = apiGet(TWITTER_HOSTNAME+"/users/show/"+id+".json", null, true);
          if(json.contains("HTTP Server Error 503 / No available server to handle this request"))throw new TwitterException("No available server to handle this request",7);
          if(json.contains("\"error\":\"Not found\""))throw new TwitterException(json,5);
   		  if(json.contains("Twitter / Over capacity")) throw new TwitterException(json,9);
   		  if(json.contains("\"error\":\"User has been suspended")) throw new TwitterException(json,5);
   		  try {
          return new User(new JSONObject(json), null);
          } catch (JSONException e) {
              throw new TwitterException(e.toString(),5);
          }
  }

  public User showAuthenticated() throws TwitterException {
      // Uses the private four-argument apiGet, so there is no retry. An authentication failure in
      // the reply raises code 13; the other checks match show.
      final String json = apiGet(TWITTER_HOSTNAME+"/account/verify_credentials.json", null, true, false);
	  if(json.contains("HTTP Server Error 503 / No available server to handle this request"))throw new TwitterException("No available server to handle this request",7);
	  if(json.contains("Could not authenticate"))throw new TwitterException(json,13);
	  if(json.contains("\"error\":\"Not found\""))throw new TwitterException(json,5);
      if(json.contains("Twitter / Over capacity")) throw new TwitterException(json,9);
      if(json.contains("\"error\":\"User has been suspended")) throw new TwitterException(json,5);
      try {
          return new User(new JSONObject(json), null);
      } catch (JSONException e) {
		  throw new TwitterException(e.toString(),5);
      }
  }
	
  public boolean updateLocation(String statusText) throws TwitterException {
    final int num = statusText.length();
    // Rejects text longer than 160 characters before any request; exactly 160 is allowed.
    if (num > 160) {
        throw new IllegalArgumentException("Status text must be 160 characters or less");
    }
    Map<String,String> vars = asMap("location", statusText, "source", "galvibex");
    final String result = apiPost(TWITTER_HOSTNAME+"/account/update_location.json", true, vars);
    return true;
  }

  /**
   * Writes the description field of account/update_profile; updateUrl uses the same endpoint with
   * the url field.
   */
  public boolean updateBio(String statusText) throws TwitterException {
      Map<String,String> vars = asMap("description", statusText);
      final String result = apiPost(TWITTER_HOSTNAME+"/account/update_profile.json", true, vars);
      return true;
  }

  public boolean updateUrl(String statusText) throws TwitterException {
      Map<String,String> vars = asMap("url", statusText);
      final String result = apiPost(TWITTER_HOSTNAME+"/account/update_profile.json", true, vars);
      return true;
  }

  
  /**
   * @return the sent tweet
   * @throws TwitterException when Twitter service or network is unavailable
   */
  public Tweet sendTweet(TwitterAccount account, String statusText, boolean postLocation, double current_latitude, double current_longitude, long current_place_id) throws TwitterException {
    String result;
    Map<String,String> vars = asMap("status",statusText,"source", "galvibex");
    if (account != null) setAccount(account);
    
    if (postLocation) {
      if (current_place_id==0) {
  	    vars.put("lat", String.valueOf(current_latitude));
 	    vars.put("long", String.valueOf(current_longitude));    	  
      } else {
        vars.put("place_id", String.valueOf(current_place_id));    	  
      }
    }
    result = apiPost(TWITTER_HOSTNAME+"/statuses/update.json", true,vars);
    if (result!=null && result.contains("Status is a duplicate"))
      throw new TwitterException("Status is a duplicate",11);
    
    Tweet t;
    try {
      t = new Tweet(new JSONObject(result), null);
      TweetUpService.logTweet(t, httpClient, getAcount());
    } catch (JSONException e) {
        try {
            result = apiPost(TWITTER_HOSTNAME+"/statuses/update.json", true, vars);
            if (result!=null && result.contains("Status is a duplicate")) throw new TwitterException("Status is a duplicate",11);
            t = new Tweet(new JSONObject(result), null);
      } catch (Exception x) {
          throw new TwitterException(x);
      }
    }
    return t;
  }
   
  
  /**
   * 
   * Sends a retweet natively
   * @param tweet_id
   * @return a Tweet
   * @throws TwitterException
   */
  public Tweet sendReTweet(TwitterAccount account, long tweet_id) throws TwitterException {
      if (account != null)
          setAccount(account);
      else
          Log.i(TAG, "Native retweet with default account");
      final Map<String,String> vars = asMap("source", "galvibex");
      final String result = apiPost(TWITTER_HOSTNAME+"/statuses/retweet/"+tweet_id+".json", true, vars);
      if (result == null) throw new TwitterException("Connection failed.", 1);
      if (result.contains("Share validations failed")) throw new TwitterException("Already retweeted.", 10);
      if (result.contains("error\":\"Not found")) throw new TwitterException("Already retweeted.", 8);
      try {
          final Tweet t = new Tweet(new JSONObject(result), null);
          TweetUpService.logTweet(t, httpClient, getAcount());
          return t;
      } catch (JSONException e) {
          throw new TwitterException("Already retweeted.",8);
      }
  }
  
  
  /**
   *
   * @param query
   * @return a SavedSearch
   * @throws TwitterException
   */
  public TwitterApiPlus.SavedSearch saveSearch(String query) throws TwitterException {
    // Creates a saved search and rejects either known error text before parsing the reply with
    // TwitterApiPlus.SavedSearch.
    final Map<String,String> vars = asMap("query",query);
    final String result = apiPost(TWITTER_HOSTNAME+"/saved_searches/create.json", true, vars);
    if (result.contains("error\":\"Not found")) throw new TwitterException("There was an error creating your search.");
    if (result.contains("There was an error creating your search.")) throw new TwitterException("There was an error creating your search.");
    return TwitterApiPlus.SavedSearch.getSavedSearch(result);
  }
  

  /**
   *
   * @return the saved searches as JSON
   */
  public String getSavedSearches() {
      // Returns the raw JSON body through the retrying apiGet.
      return apiGet(TWITTER_HOSTNAME+"/saved_searches.json", null, true);
  }
  
  
  /**
   *
   * @param id
   * @throws TwitterException
   */
  public void saveSearchDelete(long id) throws TwitterException {
    // Posts the destroy request; no outcome is returned to the caller.
    final Map<String,String> vars = asMap();
    final String result = apiPost(TWITTER_HOSTNAME+"/saved_searches/destroy/"+id+".json", true, vars);
    result.contains("error\":\"Not found");
  }

  static class UploadTask {
	  InputStream in;
      EditText textMessage;
      ProgressDialog progressDialog;
      Map<String, String> vars;
      Header[] headers;
      String mimeType;
  }

  /**
   * Uploads a new profile image, resized to at most 700x700
   *
   * @param ctx
   * @param filename
   */
  public void updateProfileImage (Activity ctx,String filename) 
  throws IOException, URISyntaxException, TwitterException, JSONException,
	OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException {

	  String toFilename = GalvibexPreferences.imageCachePath+"temp_"+System.currentTimeMillis()+".jpg";
	  try { 
			Uri fileUri = Uri.parse(filename);
			// A missing media row or a null cursor ends in the catch below, which keeps the
			// original file.
			Cursor cursor = ctx.managedQuery(fileUri, null, null, null, null);
			int rotate = 0;
			if (cursor.getCount()>0) {
			     Log.i(TAG,"Image found in Media Library - using media library data ");
			     /* lets get the meta info from the media DB */
			     cursor.moveToFirst();
			     Log.i(TAG,"Rotation:  "+cursor.getString(cursor.getColumnIndex("orientation")));
			     rotate = cursor.getInt(cursor.getColumnIndex("orientation"));
			}
			if (!ImageCache.resizeImageJPG(ctx.getContentResolver().openFileDescriptor(Uri.parse(filename), "r"), toFilename, 700,700, rotate))
			    toFilename = filename;
	  } catch (Exception e) {
		  e.printStackTrace();
		  toFilename = filename;
	  }
	  
	  InputStream inputstream = null;
	  MultipartEntity reqEntity = null;
	  HttpResponse response = null;
	  // This sets a 20-second socket timeout on the shared client, and it stays in force for all
	  // later requests.
	  httpClient.getParams().setParameter("http.socket.timeout", new Integer(20000));

	  // Allows one retry. For example, attempt 1 fails and retry drops from 1 to 0; attempt 2
	  // fails and the loop ends because retry is 0. That makes two attempts.
	  int retry = 1;
	  while (true) {
		// The stream is reopened on every attempt because the previous one is closed in the
		// finally block.
		if (toFilename.startsWith("content:")) {
			ParcelFileDescriptor fd = ctx.getContentResolver().openFileDescriptor(Uri.parse(toFilename), "r");
			inputstream = new ParcelFileDescriptor.AutoCloseInputStream(fd);	
		} else {
			inputstream = new FileInputStream(toFilename);
		}
		reqEntity = new MultipartEntity();
		ByteArrayBody body = new ByteArrayBody(inputstream, "image/jpg", "profile_image_"+System.currentTimeMillis()+".jpg");
	    reqEntity.addPart("image", body);
	    HttpPost post = new HttpPost(new URI(TWITTER_HOSTNAME+"/account/update_profile_image.xml"));
	    // The multipart body is not part of the OAuth signature; only the method and URL are
	    // signed, with no parameters.
	    if (account.isOAUTH()) 
	       {
	        final long timestamp = System.currentTimeMillis() / 1000;
	        // Signature nonce
	        final long nonce = timestamp + RAND.nextInt();
	        post.setHeader("Authorization", OAuthHelper.generateAuthorizationHeader("POST",TWITTER_HOSTNAME+"/account/update_profile_image.xml",null,String.valueOf(nonce), String.valueOf(timestamp), account));
	       }
	    else post.addHeader("Authorization", "Basic " + getCredentials(name, password));
	    post.setEntity(reqEntity);
        Log.i(TAG,"Try to upload profile image #"+retry);                       
		try {
		response = httpClient.execute(post);
	    Log.i(TAG,"Returned Status: "+response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
	    // Consuming the entity frees the connection for later use of the shared client.
	    if (response.getEntity() != null) response.getEntity().consumeContent();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e2) {
			e2.printStackTrace();
		} finally {
			try { inputstream.close(); } catch (IOException e) {}
		}
	    
	    // Any status other than 200, or no response, counts as a failed attempt.
	    if ((response!=null) && (response.getStatusLine().getStatusCode()==200)) {
	    	break;
	    } else {
			if (retry<=0) break;
			retry--;
		}
	  }

	  if(response==null || response.getStatusLine().getStatusCode()!=200)
	      throw new TwitterException("Upload failed",1);
  }
	
  /**
   * Streams an InputStream into a multipart part, copying through an 8 KB buffer. It does not
   * close the stream; updateProfileImage does that.
   */
  private class ByteArrayBody extends AbstractContentBody {

      byte[] buffer = new byte[8192];
      InputStream is;
      private final String fileName;

      public ByteArrayBody(InputStream is, String mimeType, String fileName) {
          super(mimeType);
          this.is = is;
          this.fileName = fileName;
      }

      @Override
      public String getFilename() {
          return fileName;
      }

      @Override
      public void writeTo(OutputStream out, int mode) throws IOException, MimeException {
          int readed = 0;
          int written = 0;
          int total = is.available();
          while ((readed = is.read(buffer)) > 0) {
              out.write(buffer, 0, readed);
              written += readed;
              Log.i(TAG,written+" of "+total+" bytes written");
          }
      }

      @Override
      public String getCharset() {
          return null;
      }

      @Override
      public long getContentLength() {
          long length = 0;
          try {
            length = is.available();
          } catch (IOException e) {
          }
          return length;
      }

      @Override
      public String getTransferEncoding() {
          return "binary";
      }
  }
  
  /**
   * Sends a form POST over HttpURLConnection using Basic authentication only, with no OAuth
   * signing. vars must not be null. The body is key=value pairs, each followed by '&'. Plain HTTP
   * is used unless enableSSL or forcessl is set, and the response text is returned.
   */
  public String postAlternativeXXXXX(String uri, boolean authenticate, Map<String,String> vars, boolean forcessl) throws TwitterException {
  	    String response=null;
  	    StringBuilder encodedData=new StringBuilder();
  	    String key,val;
  	    for(Iterator<String> ite = vars.keySet().iterator();ite.hasNext();){
  	      val = vars.get(key=ite.next());
  	      encodedData.append(encode(key));
  	      encodedData.append('=');
  	      encodedData.append(encode(val));
  	      encodedData.append('&');
  	    }
  	
        
        if (!enableSSL && !forcessl) {
    	    	try {
    	    		HttpURLConnection connection = (HttpURLConnection)(new URL(uri)).openConnection();
    	    		connection.setRequestMethod("POST");
    		    	connection.setDoOutput(true);
    		    	connection.setRequestProperty("Content-Type",
    		    	              "application/x-www-form-urlencoded");
    	    		connection.setReadTimeout(timeOutMilliSecs);
    	    		connection.setConnectTimeout(connectTimeOutMilliSecs);
    	    		if(authenticate)setBasicAuthentication(getName(),password,connection);       
    	
    	    	    // Content-Length is the character count of the encoded body.
    	    	    connection.setRequestProperty("Content-Length", ""+encodedData.length());
    		    	OutputStream os=connection.getOutputStream();
    		    	os.write(encodedData.toString().getBytes());
    		    	close(os);
    		    	
    	    		response = toString(connection.getInputStream());
    	    	    connection.disconnect();
    	    	} catch(SocketTimeoutException e){
    	    		throw new TwitterException("Connection timed out.",1);
    	    	} catch(FileNotFoundException e){
    	    		throw new TwitterException("Login failed.",3);
    	    	} catch(IOException e){
    	    		throw new TwitterException("Could not connect to "+uri+":\n" + e.getMessage(),1);
    	    	}
        /* use SSL */        	
        } else {
    	   HttpsURLConnection httpsurlconnection = null;
    	   OutputStream outputstream = null;
    	   try {    		    
	    		  // On this branch the connection is cast to HttpsURLConnection, so uri must use
	    		  // https.
	    		  httpsurlconnection = (HttpsURLConnection)new URL(uri).openConnection();
	    		  httpsurlconnection.setDoOutput(true);
	    		  httpsurlconnection.setRequestMethod("POST");
	    		  httpsurlconnection.setReadTimeout(timeOutMilliSecs);
	    		  httpsurlconnection.setConnectTimeout(connectTimeOutMilliSecs);
	    		  httpsurlconnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
	    		  if(authenticate)setBasicAuthentication(getName(),
	    				  password,
	    				  httpsurlconnection);
	    		  httpsurlconnection.setRequestProperty("Content-Length", ""+encodedData.length());
	    		  outputstream = httpsurlconnection.getOutputStream();
	    		  outputstream.write(encodedData.toString().getBytes());
	    		  outputstream.flush();
	    		  response = toString(httpsurlconnection.getInputStream());
	      } catch (MalformedURLException e1) {
			e1.printStackTrace();
			throw new TwitterException("Could not connect to "+uri+":\n" + e1.getMessage(),1);
	      } catch (IOException e) {
			e.printStackTrace();
			throw new TwitterException("Could not connect to "+uri+":\n" + e.getMessage(),1);
	      } finally {
			close(outputstream);
			if (httpsurlconnection != null) httpsurlconnection.disconnect();
	      }
        }
        
	    return response;
	}
  
  /**
   * Returns false only when the reply says the user is not blocked. Any other body, including an
   * error message, yields true.
   */
  public boolean isBlocked(String screenName) throws TwitterException {
        final String page = apiGet(TWITTER_HOSTNAME+"/blocks/exists/"+screenName+".json", null, true);
        return !page.contains("You are not blocking this user");
	}

  
  /**
   * Lists
   * @param twitterList
   */
  public void listUnsubscribe(TwitterList twitterList) {
	  Map<String,String> vars = asMap();
      // Unsubscribes with an authenticated DELETE on the list's subscribers URL; apiDelete needs
      // the empty map rather than null.
      apiDelete(TWITTER_HOSTNAME+"/"+twitterList.getListowner()+"/"+twitterList.getListname()+"/subscribers.json", true ,vars);
  }
  
  public void listSubscribe(TwitterList twitterList) {
	  Map<String,String> vars = asMap();
      apiPost(TWITTER_HOSTNAME+"/"+twitterList.getListowner()+"/"+twitterList.getListname()+"/subscribers.json", true, vars);
  }
  
  /**
   * Fetch TwitterList for user
   * @param username
   * @return the user's lists
   */
  public List<TwitterList> getUserLists(String username) {
      // Parses the reply with TwitterList.getLists, which also stores the next list cursor.
      final String page = apiGet(TWITTER_HOSTNAME+"/"+username+"/lists.json", null, true);
      return TwitterList.getLists(page);
  }
  
  public List<TwitterList> getUsersSubscriptions(String username) {
      final String page = apiGet(TWITTER_HOSTNAME+"/"+username+"/lists/subscriptions.json", null, true);
      return TwitterList.getLists(page);
  }
  
  public List<User> listSubscribers(TwitterList list, int page) throws TwitterException {
      // Page 0 restarts the cursor; other pages continue from the cursor the last user page
      // stored.
      if (page==0) resetCursor();
      final String json = apiGet(TWITTER_HOSTNAME+"/"+list.getListowner()+"/"+list.getListname()+"/subscribers.json?cursor="+getCursor(), null, true);
      return User.getUsers(json);
	}
  
  public void createList (String listname, boolean is_public) {
      // Any visibility other than public is sent as mode=private.
      final Map<String,String> vars = asMap("name", listname, "mode", is_public ? "public" : "private");
      apiPost(TWITTER_HOSTNAME+"/"+account.getUsername()+"/lists.json", true, vars);
  }
  
  public void updateList (String listname, String newlistname, boolean is_public) {
      final Map<String,String> vars = asMap("name", newlistname, "mode", is_public ? "public" : "private");
      // Renames and sets the visibility of a list owned by the current account; the reply is not
      // inspected.
      apiPost(TWITTER_HOSTNAME+"/"+account.getUsername()+"/lists/"+listname+".xml", true, vars);
  }
  
  /**
   * Fetch User's lists
   * @param username
   */
  public void userLists(String username) {
	  // Requests the current account's list memberships; the reply is discarded.
	  apiGet(TWITTER_HOSTNAME+"/"+account.getUsername()+"/lists/memberships.json", null, true);
  }
  
  public void deleteList(TwitterList list) {
	  Map<String,String> vars = asMap();
      apiDelete(TWITTER_HOSTNAME+"/"+list.listowner+"/lists/"+list.listname+".json", true, vars);
  }
  
  public List<Tweet> getListTimeline(TwitterList list, int page) throws TwitterException {
      int account_id = account.getAccount_id();
      boolean authenticate=getName()!=null && password!=null;
      // Asks for 50 tweets per page, with the page number sent as given.
      final Map<String,String> vars = asMap("page",page, "per_page", 50);
      String json;
	  try {
	      json = apiGet(TWITTER_HOSTNAME+"/"+list.getListowner()+"/lists/"+list.getListname()+"/statuses.json", vars, authenticate);
	  } catch (NullPointerException e) {
		  throw new TwitterException("Connection failed.",1);
	  }
      // Not found raises code 3 and not authorized raises code 6 before parsing.
      if(json.contains("error\":\"Not found")) 
  		throw new TwitterException("Not found",3);
      if(json.contains("error\":\"Not authorized")) 
    		throw new TwitterException("Not authorized",6);
      return Tweet.getTweets(json, account_id);
  }
  
  public TwitterList showList(String uri) {
	  Map<String,String> vars = asMap();
      // uri is in "/owner/name" form; the owner and list name are taken apart by TwitterList's
      // helpers.
      final String json = apiGet(TWITTER_HOSTNAME+"/"+TwitterList.getListOwnerFromUri(uri)+"/lists/"+TwitterList.getListNameFromUri(uri)+".json", vars, true);
      try {
    	  return new TwitterList(new JSONObject(json));
      } catch (JSONException e) {
    	  e.printStackTrace();
    	  throw new TwitterException(json);
      }
      
  }

  public boolean addListMember(TwitterList list, long userId) {
	  Map<String,String> vars = asMap("id", new Long(userId).toString());
      final String json = apiPost(TWITTER_HOSTNAME+"/"+list.getListowner()+"/"+list.getListname()+"/members.json", true, vars);
      // Success is judged by the reply containing profile_background_tile, a field of user
      // objects.
      return json.contains("profile_background_tile"); 
  }
  
  public List<User> getListMembers(TwitterList list, int page) {
	  // Page 0 restarts at cursor -1; other pages use the shared cursor.
	  if (page==0) resetCursor();
	  final String json = apiGet(TWITTER_HOSTNAME+"/"+list.getListowner()+"/"+list.getListname()+"/members.json?cursor="+getCursor(), null, true);
      return User.getUsers(json);
  }
  
  public void removeListMember(TwitterList list, long userId) {
      final Map<String,String> vars = asMap("id", new Long(userId).toString());
      // The user id is sent in the query string.
      apiDelete(TWITTER_HOSTNAME+"/"+list.getListowner()+"/"+list.getListname()+"/members.json?id="+new Long(userId).toString(), true, vars);
  }
  
  /**
   * True only when the reply parses as a user whose id matches. Parse failures are printed and
   * give false.
   */
  public boolean showListMember(TwitterList list, long user_id) {
      final String json = apiGet(TWITTER_HOSTNAME+"/"+list.getListowner()+"/"+list.getListname()+"/members/"+user_id+".json", null, true);
      try {
        final User u = new User(new JSONObject(json), null);
        return u.id==user_id;
      } catch (TwitterException e) {
    	e.printStackTrace();
      } catch (JSONException e) {
		e.printStackTrace();
      }
      return false;
  }
  
  /**
   * xAuth: exchanges the account's user name and password for OAuth credentials
   * 
   * @param account
   * @return account
   */
  public TwitterAccount getTransparentOAUTHCredentials(TwitterAccount account) {
   
	  String return_token;
	  try {
	    Map<String,String> vars = asMap("x_auth_username", account.getUsername(), "x_auth_password", account.getPassword(), "x_auth_mode", "client_auth");
        // Must be set before the post: apiPost applies the supplied Authorization header only on
        // its cookie branch.
        enableCookies = true;

        // Signature timestamp
        final long timestamp = System.currentTimeMillis() / 1000;
        // Signature nonce
        final long nonce = timestamp + RAND.nextInt();

        String access_token_url = "https://api.twitter.com/oauth/access_token";
        HttpParameter[] params = null;
        // get params from vars ...
        if (vars!=null && vars.size()!=0) {
      		params = new HttpParameter[vars.size()];
      		int i=0;
      		for(Map.Entry<String, String> e: vars.entrySet()){
      			if(e.getValue()==null)continue;
      			params[i] = new HttpParameter(e.getKey(), String.valueOf(e.getValue()));
      			i++;
      		}
        }
	    // get Access Header
	    account.setOAUTHCredentials (null, null);

	    Map<String,String> headers = asMap("Authorization", OAuthHelper.generateAuthorizationHeader("POST",access_token_url,params,String.valueOf(nonce), String.valueOf(timestamp), account));
	    // Using POST
	    // always use ssl when reading login credentials from user
        String isurl = "https://api.twitter.com/oauth/access_token";		
        // authenticate is false, so apiPost adds neither Basic credentials nor a signpost
        // signature, and only the header built above is sent.
        return_token=apiPost(isurl, false, vars, headers);
        
        if (return_token==null)    throw new TwitterException("Connection failed", 1);
        // The exact error body becomes code 13; other failures surface later through the parse
        // loop or the catch.
        if (return_token.equals("Invalid user name or password")) throw new TwitterException("Invalid user name or password", 13);

        List<HttpParameter> signatureBaseParams = new ArrayList<HttpParameter>();
        // The reply is form-encoded; the loop copies only the four names it knows and ignores the
        // rest.
        OAuthHelper.decodeTokenParameters(return_token, signatureBaseParams);
        for (HttpParameter p : signatureBaseParams) {
    	    if (p.getName().equals("oauth_token")) {
    	  	  account.setOAUTHToken(p.getValue());
    	    }
    	    if (p.getName().equals("oauth_token_secret")) {
    		  account.setOAUTHSecret(p.getValue());
    	    }
    	    if (p.getName().equals("user_id")) {
    		  account.setUser_id(Long.parseLong(p.getValue()));
            }
            if (p.getName().equals("screen_name")) {
    		  account.setUsername (p.getValue());
    	    }
        }        
        // Reset on both the success path and the catch, so later requests go without the cookie
        // context.
        enableCookies = false;
	    return account;
	  } catch (Exception e) {
		  e.printStackTrace();
		  enableCookies = false;
	  }
	  // This method never throws
	  return account;
  }

  /**
   * Retrieves a list of open incoming follower requests
   * @return list on Users who want to follow you
   */
  public List<User> getIncomingFriendRequests() {
      final String json = apiGet(TWITTER_HOSTNAME+"/friendships/incoming.json?cursor=-1", null, true);

      try {
	      JSONObject obj = new JSONObject(json);
	      StringBuffer ids = new StringBuffer();
		  JSONArray arr = obj.getJSONArray("ids");
		  int length = arr.length();
		  if (length!=0) 
			  for (int i=0;i<length;i++) {
				// Ids are joined with a trailing comma: [5, 7] becomes "5,7,".
				ids.append(arr.getLong(i)+",");
				Log.i(TAG,"Found ID: "+arr.getLong(i)+" ids length: "+ids);
			  } 
		  else
			return new ArrayList<User>();
		  
	      final String json2 = apiGet(TWITTER_HOSTNAME+"/users/lookup.json?user_id="+ids, null, true);
		  return User.getUsers(json2);
	  } catch (JSONException e) {
		  e.printStackTrace();
	  }
	  return null;
  }
  
  public User acceptFollower(String username) throws TwitterException {
      if (username == null) throw new NullPointerException();
      final Map<String,String> vars = asMap();
      // Uses the fixed twitter.com host with the scheme from enableSSL rather than
      // TWITTER_HOSTNAME, and parses the reply as the accepted user.
      final String page = apiPost((enableSSL ? "https" : "http")+"://twitter.com/friend_requests/accept/"+username, true, vars);
      try {
        return new User(new JSONObject(page), null);
      } catch (JSONException e) {
        throw new TwitterException(e);
      }
  }

  public User denyFollower(String username) throws TwitterException {
      if (username == null) throw new NullPointerException();
      final Map<String,String> vars = asMap();
      // Same host rule as acceptFollower, against the deny path.
      final String page = apiPost((enableSSL ? "https" : "http")+"://twitter.com/friend_requests/deny/"+username, true, vars);
      try {
        return new User(new JSONObject(page), null);
      } catch (JSONException e) {
        throw new TwitterException(e);
      }
  }

/**
 * Runs AbstractVerifier's hostname check with strictWithSubDomains false, so a wildcard
 * certificate name may match hosts nested more than one level below it.
 */
public static class MyHostnameVerfier extends AbstractVerifier {

	@Override
	public void verify(String host, String[] cns, String[] subjectAlts)	throws SSLException {
		verify(host, cns, subjectAlts, false);
	}
	
}

/**
 * A tweet as the app passes it between components. It is built from API JSON, from explicit values
 * or from a Parcel, and carries content-provider constants for stored tweets.
 */
public static final class Tweet implements BaseColumns, Parcelable {
    public static final String AUTHORITY = "galvibex.provider.Tweet";
    /**
     * content URI for the tweets collection under the AUTHORITY above.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
            + "/tweets");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galvibex.tweet";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galvibex.tweet";
    public static final int TWEET = 1;
    public static final int TWEET_ID = 2;

    public final long id;
    public long sender_id;
    public String user_name,user_screenname,user_avatar,target_url,reply_user;

    public double latitude,longitude;

    public String text;
    public long in_reply_to_status_id;
    public long in_reply_to_user_id;
    public int account_id;
    public final long createdAt;
    public String source = "web";
    public boolean favorite = false;
    public long retweeted_status_id = -1;
    /**
     * Holds "null" as text until a retweet sets it to the retweeter's screen name.
     */
    public String retweeted_username = "null";
    public long retweeted_count = 0;
    public boolean readflag = false;
    public boolean is_public = true;
    /**
     * -1 until other code records a cache state.
     */
    public int in_cache = -1;
    public boolean is_mention = false;
    /**
     * The author as the tweet's JSON embeds it; null for stored and search tweets.
     */
    public User user;

    static final String WEBSOURCE = "web";

    /**
     * The source parameter overwrites the WEBSOURCE default assigned just before it.
     * retweeted_count, in_reply_to_user_id and user keep their defaults, and the float coordinates
     * are widened to double.
     */
    public Tweet(long id,long sender_id,String text, long created_at, boolean isPublic, String source, 
            boolean favorite, String user_name, String user_screenname, String user_avatar, 
            String reply_user, int account_id, boolean readflag, long retweeted_status_id, String retweeted_username, 
            float latitude, float longitude, long in_reply_to_status_id, boolean is_mention) {
        this.id = id;
        this.text = text;
        this.source = WEBSOURCE;
        this.createdAt = created_at;
        this.source = source;
        this.favorite = favorite;
        this.sender_id = sender_id;
        this.is_public = isPublic;
        this.retweeted_status_id = retweeted_status_id;
        this.retweeted_username = retweeted_username;
        this.user_name = user_name;
        this.user_screenname = user_screenname;
        this.user_avatar = user_avatar;
        this.reply_user = reply_user;
        this.in_reply_to_status_id = in_reply_to_status_id;
        this.account_id = account_id;
        this.readflag = readflag;
        this.latitude = latitude;
        this.longitude = longitude;
        this.is_mention = is_mention;
    }

    /**
     * Expects an object holding a "results" array. A location, when present, replaces source. Then
     * HTML entities are unescaped and tags removed, so <a href="x">App</a> becomes App. An empty
     * body gives an empty list.
     */
    public static List<Tweet> getSearchResults(String json) throws TwitterException {
    	if (json.trim().equals("")) return Collections.emptyList();
        try {
            final List<Tweet> users = new ArrayList<Tweet>();
            final JSONArray arr = new JSONObject(json).getJSONArray("results");
            for (int i = 0, len = arr.length(); i < len; i++) {
                final JSONObject obj = arr.getJSONObject(i);
                /* twitter search username */
                final Tweet u = new Tweet(obj,null);
                /* additional search result info */
                if (obj.has("location")) u.source = obj.getString("location");
                u.source = StringUtils.unescapeHTML(u.source, 0).replaceAll("\\<.*?>", "");
                users.add(u);
            }
            return users;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new TwitterException(json);
        }
    }

    /**
     * An empty or "null" body gives an empty list, and element JSON errors are logged and skipped.
     * Tweet's constructor reports its own parse failures as TwitterException, which the inner
     * catch does not take, so such a failure ends the whole call. account_id overrides the one the
     * constructor set.
     */
    public static List<Tweet> getTweets(String json, int account_id) throws TwitterException {
    	if (json.trim().equals("") || json.trim().equals(NULLSTRING)) return Collections.emptyList();
        try {
            final List<Tweet> users = new ArrayList<Tweet>();
            final JSONArray arr = new JSONArray(json);
            for (int i = 0, len = arr.length(); i < len; i++) {
                try {
                    final JSONObject obj = arr.getJSONObject(i);
                    final Tweet u = new Tweet(obj, null);
                    u.account_id = account_id;
                    users.add(u);
                } catch (JSONException e) {
                    Log.d(TAG, "JsonException in getTweets "+e.toString());
                }
            }
            return users;
        } catch (JSONException e) {
            // A reply that is not a JSON array is classified by text found in the parse error.
            if (e.toString().contains("Twitter is over capacity.")) throw new TwitterException("Twitter is over capacity.");
            if (e.toString().contains("503 Service Temporarily Unavailable")) throw new TwitterException(account.serviceName()+": 503 Service Temporarily Unavailable");
            if (e.toString().contains("Sorry, you are not authorized to see this status")) throw new TwitterException("Twitter is over capacity.", 6);
            if (e.toString().contains("Rate limit exceeded.")) throw new TwitterException("Rate limit exceeded. Clients may not make more than 350 requests per hour.");
            throw new TwitterException(e);
        } catch (Exception e) {
            throw new TwitterException(e);
        }
    }
    
    /* parses degrees in TweetScan results */
    public double parseFloat(String str) {
    	String beforeComma;
    	String afterComma;
    	beforeComma = str.substring(0,str.indexOf("."));
    	afterComma = (str.substring(str.indexOf(".")+1)+"000").substring(0,3);
    	int before = Integer.parseInt(beforeComma);
    	if (!beforeComma.trim().startsWith("-"))
    		return before+(Integer.parseInt(afterComma)/1000.0);
    	else
    		return before-(Integer.parseInt(afterComma)/1000.0);    		
    }
    
    public static List<Tweet> getTweetScanResults(String json) throws TwitterException {
    	if (json.trim().equals("")) return Collections.emptyList();
    	try {
    		final List<Tweet> users = new ArrayList<Tweet>();
    		// Assumes the array sits between a 9-character prefix and a 2-character suffix, which
    		// are cut off before parsing.
    		final JSONArray arr = new JSONArray(json.substring(9,json.length()-2));
    		for (int i = 0, len = arr.length(); i < len; i++) {
    			final JSONObject obj = arr.getJSONObject(i);
    			/* twitter search username */
    			final Tweet u = new Tweet(obj, null);
    			users.add(u);
    		}
    		return users;
    	} catch (JSONException e) {
    		throw new TwitterException("Parser Error: "+e.toString(), 4);
    	}
    }

    /**
     * id and text are required; most other fields are optional, with parse failures swallowed.
     * Search results carry from_user_id and become a bare User. Other tweets use the embedded
     * user, or the given one. account_id comes from the static account.
     */
    public Tweet(JSONObject object, User user) throws TwitterException{
    	try {
    		id = object.getLong("id");

    		// The double-space replacement is a single pass: "a   b" with three spaces becomes "a
    		// b".
    		text = object.getString("text").replaceAll("\n", "").replaceAll("  ", " ");
    		// fix twitter HTML entities when passing them to the frontend - this might get inserted
    		// in an TextEdit
    		text = StringUtils.unescapeHTML(text, 0);
    		
    		String timezone_str = jsonGet("created_at", object);
    		
    		// Date(String) parses the created_at text, and getTime gives epoch milliseconds.
    		createdAt = new Date(timezone_str).getTime();
    		try {
    		  if (object.isNull("source")) source = WEBSOURCE;
    		  else
    		    source = jsonGet("source", object).replaceAll("\\<.*?>", "");
    		  if (source.equals("web")) source = WEBSOURCE;
    		} catch (Exception e) {
    			source = WEBSOURCE;
    		}
    		
    		try {
    			if (object.has("geo")) {
    				if (!object.isNull("geo")) {
    					// Coordinates are read as text such as "[52.5,13.4]". The closing bracket
    					// is dropped, then the part from after '[' to the comma is the latitude
    					// and the rest is the longitude.
    					String geo = object.getJSONObject("geo").getString("coordinates");
    					/* remove the closing bracket */
    					geo = geo.substring(0,geo.length()-1);
    					latitude  = parseFloat(geo.substring(1,geo.indexOf(',')));
    					longitude = parseFloat(geo.substring(geo.indexOf(',')+1));
    				}
    			}
    		} catch (Exception e) {}
    		
    		try {
        		if (object.has("in_reply_to_user_id"))
    			  in_reply_to_user_id = object.getLong("in_reply_to_user_id");
    		} catch (Exception e) {}
    		
            if (object.has("from_user_id")) {
                User fromUser = new User(object.getLong("from_user_id"), jsonGet("from_user",object), jsonGet("from_user",object), 
                        "", "", jsonGet("profile_image_url",object), "", false);
                sender_id = fromUser.id;
                user_name = fromUser.name;
                user_screenname = fromUser.screenName;
                user_avatar = fromUser.profileImageUrl.toString();
            } else {
                // A passed-in user is reused, so callers that already hold the author avoid a
                // second parse.
                if (user == null) user = new User(object.getJSONObject("user"), this);
                this.user = user;
                sender_id = user.id;
                user_name = user.name;
                user_screenname = user.screenName;
                user_avatar = user.profileImageUrl.toString();
            }
    		
            try {
                // For a retweet, the outer author becomes retweeted_username, while the sender,
                // names, avatar and text switch to the original tweet. The user field still refers
                // to the retweeter.
                if (object.has("retweeted_status")) {
                    JSONObject retweet = object.getJSONObject("retweeted_status");
                    retweeted_status_id = retweet.getLong("id");
                    retweeted_username = user_screenname;
                    JSONObject rtuser = retweet.getJSONObject("user");
                    sender_id = rtuser.getLong("id");
                    user_screenname = rtuser.getString("screen_name"); 
                    user_name = rtuser.getString("name"); 
                    user_avatar = rtuser.getString("profile_image_url");
                    text = retweet.getString("text").replaceAll("\n", "").replaceAll("  ", " ");
                    text = StringUtils.unescapeHTML(text, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (object.has("in_reply_to_status_id")) {
                try {
                    in_reply_to_status_id = object.getLong("in_reply_to_status_id");
                } catch (Exception e) {}
            }
            
            if (object.has("in_reply_to_screen_name")) {
                try {
                    reply_user = object.getString("in_reply_to_screen_name");
                    // An empty screen name is normalised to "null", so checks need only compare
                    // with NULLSTRING.
                    if (reply_user.equals(NULLSTRING) || reply_user.equals("")) reply_user = NULLSTRING;
                } catch (Exception e) {}
            }

            try {
                // Compared as text, so both the JSON boolean true and the string "true" set
                // favorite.
                if (object.getString("favorited").equals("true")) favorite = true;
                else favorite = false;
            } catch (Exception e) {}
            
            account_id = account.getAccount_id();
	    } catch (JSONException e) {
	        throw new TwitterException("Parser Error (Status): "+e.toString(), 4);
	    }
    }
    
    /**
     * Takes the extension from the last '.' of the avatar URL, and uses .jpg when it has more than
     * four characters with the dot: "x_normal.png" gives bob_42.png, and "x.jpeg" gives
     * bob_42.jpg.
     */
    public String getAvatarHash() {
        String hash=null;
        // getting the correct extension from this file, twitter returns nameXX_normal.ext
        int index = user_avatar.lastIndexOf('.');
        String ext = user_avatar.substring(index);

        if (ext.length()>4) hash = user_screenname+"_"+sender_id+".jpg"; 
        else hash = user_screenname+"_"+sender_id+ext;
        
        return hash;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public Tweet(Parcel in) {
        id = in.readLong();
        sender_id = in.readLong();
        user_name = in.readString();
        user_screenname = in.readString();
        user_avatar = in.readString();
        target_url = in.readString();
        reply_user = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        text = in.readString();
        in_reply_to_status_id = in.readLong();
        in_reply_to_user_id = in.readLong();
        account_id = in.readInt();
        createdAt = in.readLong();
        source = in.readString();
        favorite = in.readInt() > 0;
        retweeted_status_id = in.readLong();
        retweeted_username = in.readString();
        retweeted_count = in.readLong();
        readflag = in.readInt() > 0;
        is_public = in.readInt() > 0;
        in_cache = in.readInt();
        is_mention = in.readInt() > 0;
        user = in.readParcelable(User.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Must write fields in exactly the order Tweet(Parcel) reads them; booleans go as 1 or 0, and
     * the author is written as a nested Parcelable.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeLong(sender_id);
        out.writeString(user_name);
        out.writeString(user_screenname);
        out.writeString(user_avatar);
        out.writeString(target_url);
        out.writeString(reply_user);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeString(text);
        out.writeLong(in_reply_to_status_id);
        out.writeLong(in_reply_to_user_id);
        out.writeInt(account_id);
        out.writeLong(createdAt);
        out.writeString(source);
        out.writeInt(favorite ? 1 : 0);
        out.writeLong(retweeted_status_id);
        out.writeString(retweeted_username);
        out.writeLong(retweeted_count);
        out.writeInt(readflag ? 1 : 0);
        out.writeInt(is_public ? 1 : 0);
        out.writeInt(in_cache);
        out.writeInt(is_mention ? 1 : 0);
        out.writeParcelable(user, flags);
    }

    /**
     * Creator required by the Parcelable contract.
     */
    public static final Parcelable.Creator<Tweet> CREATOR = new Parcelable.Creator<Tweet>() {
        public Tweet createFromParcel(Parcel in) {
            return new Tweet(in);
        }

        public Tweet[] newArray(int size) {
            return new Tweet[size];
        }
    };
}

/**
 * A user profile parsed from API JSON, built from explicit values or read from a Parcel. Missing
 * optional fields take defaults.
 */
public final static class User implements Parcelable {
	
	static final String[] POSSIBLE_ROOT_NAMES = {"user", "sender", "recipient"};
	
    public String timezone;
    public URI website = null;
    public boolean geolocation_enabled = false;
    public long statuses_count = 0;

    /**
     * the id of the user
     */
    public long id;
    /**
     * the name of the user
     */
    public final String name;
    /**
     * the screen name of the user
     */
    public final String screenName;
    /**
     * the location of the user
     */
    public final String location;
    /**
     * the description of the user
     */
    public String description;
    /**
     * the profile image url of the user
     */
    public String profileImageUrl;
    /**
     * the number of followers
     */
    public long followers_count;
    /**
     * the number of friends
     */
    public long friends_count;
    /**
     * the number of favorites
     */
    public long favorites_count;

    /**
     * true if the user has protected his updates
     */
    public boolean protectedUser;

	public long in_reply_to_user_id;

    public boolean verified;
    /**
     * The user's last tweet, where one is attached.
     */
    public Tweet tweet;
    private String displayZone;
    
    /**
     * Accepts either an object with a "users" array or a bare array. Only the object form updates
     * the static cursor: its next_cursor, or -1 when absent, so {"users":[],"next_cursor":0} sets
     * the cursor to 0. An empty body gives an empty list and leaves the cursor alone.
     */
    static List<User> getUsers(String json) throws TwitterException {
        JSONArray arr;
    	if (json.trim().equals("")) return Collections.emptyList();
        try {
            final List<User> users = new ArrayList<User>();
            try {
              final JSONObject pobj = new JSONObject(json);
              arr = pobj.getJSONArray("users");
              if (!pobj.has("next_cursor"))
                  current_cursor = -1;
              else
                  current_cursor = pobj.getLong("next_cursor");
            } catch (JSONException e) {  
              arr = new JSONArray(json);
            }
            for (int i = 0, len = arr.length(); i < len; i++) {
                final JSONObject obj = arr.getJSONObject(i);
                final User u = new User(obj, null);
                users.add(u);
            }
            return users;
        } catch (JSONException e) {
            throw new TwitterException(e);
        }
    }
    
    /**
     * Combines screen name, id, the MD5 of the image URL and the URL's extension from the last
     * '.', so a new avatar URL gives a new key.
     */
    public String getAvatarHash() {
        return screenName+"_"+id+SimpleMD5.MD5(profileImageUrl)
    		+ profileImageUrl.toString().substring(profileImageUrl.toString().lastIndexOf('.'));
    }

    /**
     * The website passes through the lenient URI helper, so bad syntax leaves it null; the counts
     * start at 0 and timezone at "".
     */
    public User(long id, String name, String screenName, String location, String description,
                String profileImageUrl, String website, boolean protectedUser) {
        super();
        this.id = id;
        this.name = name;
        this.screenName = screenName;
        this.location = location;
        this.description = description;
        this.profileImageUrl = profileImageUrl;
        this.website = URI(website);
        this.protectedUser = protectedUser;
        followers_count = 0;
        friends_count = 0;
        favorites_count = 0;
        timezone = "";
    }

    public User(long id, String name, String screenName, String location, String description,
                String profileImageUrl, String website, boolean protectedUser, boolean verified) {
        this(id, name, screenName, location, description, profileImageUrl, website, protectedUser);
        this.verified = verified;
    }
 
    /**
     * A missing id leaves 0, a "null" description becomes "", and favorites_count is always 0.
     * timezone is null when the key is absent.
     */
    public User(JSONObject obj, Tweet status) throws TwitterException {
        super();

        try {
          id = obj.getLong("id");
        } catch (Exception e) {}
        this.name = jsonGet("name", obj);
        this.screenName = jsonGet("screen_name",obj);
        this.location = jsonGet("location",obj);
        try {
            this.description = jsonGet("description",obj);
            if (this.description!=null && this.description.equals(NULLSTRING)) this.description="";
        } catch (Exception e) {
        	this.description = "";
        }
        final String img = jsonGet("profile_image_url",obj);
        this.profileImageUrl = img == null ? null : img;
        try {
            final String url = jsonGet("url",obj);
            this.website = url == null ? null : URI(url);
        } catch (Exception e) {
        }
    	// A missing url, or one that is JSON null and so arrives as the text "null", becomes
    	// URI("").
    	if(this.website==null || this.website.toString().compareTo(NULLSTRING)==0)
    		this.website=URI("");        
        try {
            if (obj.has("geo_enabled"))
                geolocation_enabled = obj.getBoolean("geo_enabled");
        } catch (Exception e) {}

        try {
        	statuses_count = obj.getInt("statuses_count");
        } catch (Exception e) {}
        try {
            protectedUser = obj.getBoolean("protected");
        } catch (Exception e) {}
        try {
            verified = obj.getBoolean("verified");
        } catch (Exception e) {}
        if (obj.has("display_zone")) displayZone = jsonGet("display_zone",obj);
        try {  this.followers_count = obj.getLong("followers_count"); } catch (Exception e) {}
        try {  this.friends_count = obj.getLong("friends_count"); } catch (Exception e) {friends_count=0;}
        this.favorites_count = 0;
        timezone = jsonGet("timezone",obj);
    }

    /**
     * returns the description of the user
     *
     * @return the description of the user
     */
    public String getDescription() {
        return description;
    }

    /**
     * returns the id of the user
     *
     * @return the id of the user
     */
    public long getId() {
        return id;
    }

    /**
     * returns the location of the user
     *
     * @return the location of the user
     */
    public String getLocation() {
        return location;
    }

    /**
     * returns the name of the user
     *
     * @return the name of the user
     */
    public String getName() {
        return name;
    }

    /**
     * returns the profile image url of the user
     *
     * @return the profile image url of the user
     */
    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    /**
     * returns the screen name of the user
     *
     * @return the screen name of the user
     */
    public String getScreenName() {
        return screenName;
    }

    /**
     * returns the URL of the user
     *
     * @return the URL of the user
     */
    public URI getWebsite() {
        return website;
    }

    /**
     * @return true if the user has protected his updates
     */
    public boolean isProtectedUser() {
        return protectedUser;
    }

    public String getDisplayZone() {
        return displayZone;
    }
		
	@Override
	public String toString() {
    	return screenName;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public User(Parcel in) {
        timezone = in.readString();
        String url = in.readString();
        website = url == null ? null : URI(url);
        geolocation_enabled = in.readInt() > 0;
        statuses_count = in.readLong();
        id = in.readLong();
        name = in.readString();
        screenName = in.readString();
        location = in.readString();
        description = in.readString();
        profileImageUrl = in.readString();
        followers_count = in.readLong();
        friends_count = in.readLong();
        favorites_count = in.readLong();
        protectedUser = in.readInt() > 0;
        in_reply_to_user_id = in.readLong();
        verified = in.readInt() > 0;
        displayZone = in.readString();
        tweet = in.readParcelable(Tweet.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Must mirror User(Parcel) field for field; a null website is written as a null string and
     * read back as null.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(timezone);
        out.writeString(website == null ? null : website.toString());
        out.writeInt(geolocation_enabled ? 1 : 0);
        out.writeLong(statuses_count);
        out.writeLong(id);
        out.writeString(name);
        out.writeString(screenName);
        out.writeString(location);
        out.writeString(description);
        out.writeString(profileImageUrl);
        out.writeLong(followers_count);
        out.writeLong(friends_count);
        out.writeLong(favorites_count);
        out.writeInt(protectedUser ? 1 : 0);
        out.writeLong(in_reply_to_user_id);
        out.writeInt(verified ? 1 : 0);
        out.writeString(displayZone);
        out.writeParcelable(tweet, flags);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
}


/**
 * A direct message with both sender and recipient. outbox decides which side the display getters
 * show. It is not Parcelable and is built only from values or JSON.
 */
public static final class DirectMessage {
	
    public long sender_id;
    public String user_name,user_screenname,user_avatar;
    public long recipient_id;
    public String recipient_username,recipient_userscreenname,recipient_avatar;

    public int account_id;
    public boolean outbox;

    public static final String AUTHORITY = "galvibex.provider.DirectMessage";
    public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY +"/directs");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galvibex.directmessage";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galvibex.directmessage";
    public static final int DIRECTMESSAGE = 1;
    public static final int DIRECTMESSAGE_ID = 2;

    public boolean readflag = false;

    private final String text;
    private final long id;
    private final long createdAt;

    /**
     * Null, empty or "null" bodies give an empty list. Messages whose JSON fails are logged and
     * skipped, and each kept message gets the given account_id.
     */
    static List<DirectMessage> getMessages(String json, int account_id) throws TwitterException {
    	if (json == null || json.trim().equals("") || json.trim().equals(NULLSTRING))return Collections.emptyList();
        try {
            final List<DirectMessage> msgs = new ArrayList<DirectMessage>();
            final JSONArray arr = new JSONArray(json);
            for (int i = 0, len = arr.length(); i < len; i++) {
            	try {
	                final JSONObject obj = arr.getJSONObject(i);
	                DirectMessage u = new DirectMessage(obj);
	                u.account_id = account_id;
	                msgs.add(u);
            	} catch (JSONException e) {
                	Log.d(TAG,"JsonException in getMessages "+e.toString());
            	}
            }
            return msgs;
        } catch (JSONException e) {
            throw new TwitterException(e);
        }
    }

    public DirectMessage(long id, String text, long created_at, String user_name, String user_screenname, String user_avatar, long sender_id, 
    		int account_id, boolean readflag, boolean outbox, String recipient_userscreenname, long recipient_id, 
    		String recipient_username, String recipient_avatar) {
        this.id = id;
        
        this.text = text;
        this.createdAt = created_at;
 
        this.user_name = user_name;
        this.user_screenname = user_screenname;
        this.user_avatar = user_avatar;
        this.sender_id = sender_id;
        this.account_id = account_id;
        this.readflag = readflag;

        this.outbox = outbox;
        this.recipient_userscreenname = recipient_userscreenname;
        this.recipient_id = recipient_id;
        this.recipient_username = recipient_username;
        this.recipient_avatar = recipient_avatar;
    }
    
    DirectMessage(JSONObject obj) throws JSONException, TwitterException {
        id = obj.getLong("id");
        text = StringUtils.unescapeHTML(jsonGet("text", obj).toString(), 0);
        final String c = jsonGet("created_at", obj);
        createdAt = new Date(c).getTime();
        account_id = account.getAccount_id();
        
        // The later checks override this: sender_id resets outbox to false, and a sender matching
        // the account sets it back to true.
        if (obj.has("recipient_id")) {
          recipient_id = obj.getLong("recipient_id");
          outbox=true;
        }

        if (obj.has("sender_id")) {
            sender_id = obj.getLong("sender_id");
            outbox=false;
        }
        
        if (obj.has("sender")) {
            final User sender = new User(obj.getJSONObject("sender"), null);
            user_name = sender.name;
            user_screenname = sender.screenName;
            sender_id = sender.id;
            user_avatar = sender.profileImageUrl.toString();
        } else if (obj.has("user")) {
            final User sender = new User(obj.getJSONObject("user"), null);
            user_name = sender.name;
            user_screenname = sender.screenName;
            user_avatar = sender.profileImageUrl.toString();
            sender_id = sender.id;
        }
        // The match ignores case: sender "Bob" with account username "bob" marks the message as
        // sent.
        if (user_screenname != null && user_screenname.equalsIgnoreCase(account.getUsername())) outbox = true;
        if (obj.has("recipient")) {
            final User recipient = new User(obj.getJSONObject("recipient"), null);
            recipient_username = recipient.name;
            recipient_userscreenname = recipient.screenName;
            recipient_avatar = recipient.profileImageUrl.toString();
        }
    }
    
    /**
     * Shows the other party: the recipient for sent messages and the sender for received ones, by
     * real name or by screen name.
     */
    public String getDisplayTitle(boolean userealnames) {
        return (outbox)?(userealnames?recipient_username:recipient_userscreenname):(userealnames?user_name:user_screenname);
    }
    
    public String getDisplayUsername() {
        return (outbox)?recipient_username:user_name;
    }
    
    public String getDisplayAvatar() {
        return (outbox)?recipient_avatar:user_avatar;    	
    }

    /**
     * The id of the other party in the conversation.
     */
    public long getFilterUserId() {
        return (outbox)?recipient_id:sender_id;
    }
    
    public long getCreatedAt() {
        return createdAt;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
    	return "from: "+user_screenname+" to: "+recipient_username+" : "+text;
    }
    
    /**
     * Always keyed on the sender, with the extension taken from the last '.' of the sender's
     * avatar URL.
     */
    public String getAvatarHash() {
        return user_screenname+"_"+sender_id+user_avatar.substring(user_avatar.lastIndexOf('.'));
    }
    
    /**
     * Uses the display side's name and avatar, but always the sender_id.
     */
    public String getAvatarHash(boolean filter) {
        return getDisplayUsername()+"_"+sender_id+getDisplayAvatar().substring(getDisplayAvatar().lastIndexOf('.'));
    }

}



/**
 * A Twitter list identified by owner and name; equals and hashCode use only those two fields. The
 * account field is an account id, not a TwitterAccount.
 */
public final static class TwitterList {
	
	int account;
    public String listname,listowner;
    public boolean is_public;
    /**
     * A label is a heading between lists, not a list; isMyList marks a list that one of the
     * accounts owns.
     */
    public boolean isLabel, isMyList;
    private int subscriber_count,member_count;
    
    /**
     * Uses the same two fields as equals, so equal lists hash alike.
     */
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((listname == null) ? 0 : listname.hashCode());
		result = prime * result + ((listowner == null) ? 0 : listowner.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TwitterList other = (TwitterList) obj;
		if (listname == null) {
			if (other.listname != null)
				return false;
		} else if (!listname.equals(other.listname))
			return false;
		if (listowner == null) {
			if (other.listowner != null)
				return false;
		} else if (!listowner.equals(other.listowner))
			return false;
		return true;
	}
	/**
	 * Requires an object with a "lists" array and a next_cursor; the cursor is stored in the
	 * static lists_cursor. A rate-limit reply raises code 2, and an empty body gives an empty
	 * list.
	 */
	static List<TwitterList> getLists(String json) throws TwitterException {
		final List<TwitterList> lists = new ArrayList<TwitterList>();
    	if (json.trim().equals("")) return lists;
    	try {
    		JSONArray arr;
      		lists.clear();
        	final JSONObject pobj = new JSONObject(json);
        	arr = pobj.getJSONArray("lists");
        	lists_cursor = pobj.getLong("next_cursor");
        	for (int i = 0, len = arr.length(); i < len; i++) {
        		final JSONObject obj = arr.getJSONObject(i);
        		final TwitterList u = new TwitterList(obj);
        		lists.add(u);
        	}
        	
        } catch (JSONException e) {
        	if (json.contains("Rate limit exceeded.")) throw new TwitterException("Rate limit exceeded. Clients may not make more than 350 requests per hour.",2);
            throw new TwitterException(e);
        } 
		return lists;
	}
	
	@Override
	public String toString() {
		return "@"+listowner+"/"+listname;
	}
	
	/**
	 * Expects "/owner/name": "/bob/friends" finds the '/' at index 4 and returns "friends".
	 */
	public static String getListNameFromUri(String uri) {
		return uri.substring(uri.indexOf("/", 3)+1).replace("/", "");
	}
	
	/**
	 * For "/bob/friends" it takes the text between index 1 and the '/' at index 4, giving "bob".
	 */
	public static String getListOwnerFromUri(String uri) {
		return uri.substring(1, uri.indexOf("/",2)).replace("/", "");
	}
	
	public TwitterList (String listowner, String listname, boolean is_public, int account) {
		this.listname = listname;
		this.listowner = listowner;
		this.is_public = is_public;
		this.account = account;
	}
	
	/**
	 * Builds the "/owner/name" form that the two parsing helpers take apart.
	 */
	public String getUri() {
		return "/"+listowner+"/"+listname;
	}
	
	/* the following one is used to pre-parse a List (store minimum information) */
	public TwitterList (String label) {
		// listname holds the label text and listowner stays null, so two labels with the same text
		// are equal.
		this.listname = label;
		this.isLabel = true;
	}

	/**
	 * Fills owner and name from a "/owner/name" URI; account stays 0.
	 */
	public TwitterList (String uri, boolean is_public) {
		listname = getListNameFromUri(uri);
		listowner = getListOwnerFromUri(uri);
		this.is_public = is_public;		
	}

	/* and this one is used to parse a full list json object into the class */
	public TwitterList (JSONObject obj) throws JSONException {
		// The list JSON carries a uri in "/owner/name" form. The owning account id is taken from
		// the static account, and subscriber_count and member_count must be present.
		String uri = obj.getString("uri");
        listname = getListNameFromUri(uri);
        listowner = getListOwnerFromUri(uri);
        is_public = obj.get("mode").equals("public");
        account = TwitterApiWrapper.account.getAccount_id();
        subscriber_count = obj.getInt("subscriber_count");
        member_count = obj.getInt("member_count");
	}

	public String getListname() {
		return listname;
	}
	public void setListname(String listname) {
		this.listname = listname;
	}
	public String getListowner() {
		return listowner;
	}
	public void setListowner(String listowner) {
		this.listowner = listowner;
	}
	public boolean is_public() {
		return is_public;
	}
	public void setIs_public(boolean is_public) {
		this.is_public = is_public;
	}
	public int getAccountId () {
		return account;
	}
	public void setAccountId(int account) {
		this.account = account;
	}
	public int getSubscriber_count() {
		return subscriber_count;
	}
	public void setSubscriber_count(int subscriber_count) {
		this.subscriber_count = subscriber_count;
	}
	public int getMember_count() {
		return member_count;
	}
	public void setMember_count(int member_count) {
		this.member_count = member_count;
	}
}

}
