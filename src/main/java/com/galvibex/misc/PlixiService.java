/*
 * Wraps a JSON web API for photos, comments and sign-in over Apache HttpClient. Four request
 * helpers send GET, PUT, DELETE or POST to a URL with three fixed service headers plus the
 * caller's authorization headers. The GET helper returns the body of a 200 response, and the
 * others return the status code. The public calls build URLs under PLIXI_API_ENDPOINT, go through
 * those helpers and turn JSON bodies into PlixiDetails, PlixiComment or PlixiProfile. signIn
 * yields the profile id and getDetailsFromUrl the photo_id that postComment and deleteComment put
 * into their paths, and transport, URI and JSON failures are rethrown as PlixiException.
 */
package com.galvibex.misc;

import android.util.Log;

import com.solronex.helper.util.SimpleMD5;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlixiService {

    final static String TAG = "LockerzService";
      
    static final String PLIXI_API_ENDPOINT	= 	"https://api.plixi.com/api//tpapi.svc/json";
    /**
     * Sent as the TPAPIKEY header on each request this class builds.
     */
    private final static String PLIXI_API_KEY		=	"YOUR_PLIXI_API_KEY";
    
	static final boolean POST_TO_TWITTER = false;
	
    
	/**
	 * Carries either a wrapped transport, URI or JSON failure, or a message with the HTTP status
	 * code and response body.
	 */
	public static class PlixiException extends Exception {
		private static final long serialVersionUID = 1L;
		public PlixiException(Exception e) { super(e); }
		public PlixiException(String string) {  super(string); }
    }
    
    /**
     * Metadata of one photo as read from the metadatafromurl response; ids, counts and the
     * UploadDate value are read with getLong or getInt.
     */
    public static class PlixiDetails {
    	public long photo_id;
		public float longitude;
		public float latitude;
		public int views;
		public long user_id;
		public int unlike_votes;
		public int like_votes;
		public String large_image_url;
		public String medium_image_url;
		public String big_image_url;
		public String message;
		public long created_at;
		public int comment_count;
		
		/**
		 * A missing key throws IllegalArgumentException, which getDetailsFromUrl reports as a
		 * PlixiException.
		 */
		public PlixiDetails(JSONObject obj) {
			try {
				photo_id = obj.getLong("Id");
				created_at = obj.getLong("UploadDate");
				// Without a Message key, message stays null; every other key from here down to
				// Views must be present.
				if(obj.has("Message"))
					message = obj.getString("Message");
				big_image_url = obj.getString("BigImageUrl");
				medium_image_url = obj.getString("MediumImageUrl");
				large_image_url = obj.getString("LargeImageUrl");
				
				like_votes = obj.getInt("LikedVotes");
				unlike_votes = obj.getInt("UnLikedVotes");
				user_id = obj.getLong("UserId");
				comment_count = obj.getInt("CommentCount");
				views = obj.getInt("Views");
				// Location is optional (absent or null), and latitude and longitude stay 0 without
				// it. The values arrive as strings. A non-numeric value throws
				// NumberFormatException, which is caught and printed.
				if(!obj.isNull("Location")) {
					// getJSONObject requires Location to be an object; any other non-null value
					// throws JSONException, which becomes IllegalArgumentException below.
					JSONObject locationObj = obj.getJSONObject("Location");
					latitude = Float.parseFloat(locationObj.getString("Latitude"));
					longitude = Float.parseFloat(locationObj.getString("Longitude"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				throw new IllegalArgumentException(e);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * One comment from the List array of a photo's comments response.
     */
    public static class PlixiComment {
    	public String message;
    	public long id;
		public long created_at;
		public String screen_name;
		public long profile_id;
		public String profile_image;
		
		/**
		 * Builds a cache key from screen name, id and image URL joined together; for example
		 * "ann", 42 and "p.png" hash the string "ann42p.png". A field left null by a failed parse
		 * joins as the text "null".
		 */
		public String getAvatarHash() {
			return "plixi_" + SimpleMD5.MD5(screen_name +  id + profile_image);
		}	
    	
    	/**
    	 * Parsing stops at the first missing key, and the remaining fields keep their defaults.
    	 */
    	public PlixiComment(JSONObject obj) {
			try {
				id = obj.getLong("Id");
				created_at = obj.getLong("Date");
				message = obj.getString("Message");
				profile_image = obj.getString("ProfileImage");
				screen_name = obj.getString("ScreenName");
				profile_id = obj.getLong("ProfileId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

    }
    
    /**
     * Profile returned by oauthsignin; counts such as comments and friends are kept as strings.
     */
    public static class PlixiProfile {

    	/**
    	 * The constructor does not fill mapTypeForProfile, photos, settings or views, so they
    	 * print as null unless other code in the package assigns them.
    	 */
    	@Override public String toString() {
    		String retVal;
    		retVal = "User Id: " + this.id + ",\n";
    		retVal += "Comments: " + this.comments + ",\n";
    		retVal += "Description: " + this.description + ",\n";
    		retVal += "Favorites: " + this.favorites + ",\n";
    		retVal += "FirstName: " + this.firstName + ",\n";
    		retVal += "Friends: " + this.friends + ",\n";
    		retVal += "Homepage: " + this.homepage + ",\n";
    		retVal += "MapTypeForProfile: " + this.mapTypeForProfile + ",\n";
    		retVal += "Photos: " + this.photos + ",\n";
    		retVal += "ProfileImage: " + this.profileImage + ",\n";
    		retVal += "ScreenName: " + this.screenName + ",\n";
    		retVal += "ServiceId: " + this.serviceId + ",\n";
    		retVal += "Settings: " + this.settings + ",\n";
    		retVal += "Views: " + this.views;
    		return retVal;
    	}
    	
    	/**
    	 * postComment and deleteComment place this id after /users/ in the request path.
    	 */
    	public long id; // UserId
		String comments;
		String description;
		String favorites;
		String firstName;
		String friends;
		String homepage;
		String mapTypeForProfile;
		String photos;
		String profileImage;
		String screenName;
		long serviceId;
		String settings;
		String views;
    	
    	/**
    	 * A missing key throws IllegalArgumentException, which signIn reports as a PlixiException.
    	 */
    	public PlixiProfile(JSONObject obj) {
			try {
				id = obj.getLong("Id");
				comments = obj.getString("Comments");
				description = obj.getString("Description");
				
				favorites = obj.getString("Favorites");
				firstName = obj.getString("FirstName");
				friends = obj.getString("Friends");
				homepage = obj.getString("Homepage");
				profileImage = obj.getString("ProfileImage");
				screenName = obj.getString("ScreenName");
				serviceId = obj.getLong("ServiceId");				
			} catch (JSONException e) {
				e.printStackTrace();
				throw new IllegalArgumentException(e);
			}
		}
    	
    	
    }
    /**
     * Only status 200 counts as success and returns the body read via
     * TwitterApiWrapper.getResponse; any other code, even 201 or 204, is logged and thrown as a
     * PlixiException holding the code and body.
     */
    public static String plixiAPIGet(DefaultHttpClient httpclient, Header[] authorization_header, String api_url) throws PlixiException {
    	try {
        	URI proxyUri = null;
        	HttpGet get = null;
        	// new URI rejects a space or other illegal character in api_url, which surfaces as a
        	// PlixiException.
        	proxyUri = new URI(api_url);
        	get = new HttpGet(proxyUri);
        	
        	// add header
    		get.addHeader("TPSERVICE", "Twitter");
    		get.addHeader("TPISOAUTH", "True");
    		get.addHeader("TPAPIKEY", PlixiService.PLIXI_API_KEY);
    		// The fixed headers go first and setHeader replaces a header of the same name, so a
    		// caller header named TPAPIKEY, TPSERVICE or TPISOAUTH overrides the fixed value here.
    		for (Header h : authorization_header) get.setHeader(h);
        	
            HttpResponse response = httpclient.execute(get);
            String result = "";
            
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
            	result = TwitterApiWrapper.getResponse(response.getEntity());
            	return result;
            } 
            else {
                Log.e(TAG, "--------Error--------Response Status line code:" + response.getStatusLine() );
                result = TwitterApiWrapper.getResponse(response.getEntity());
                Log.i(TAG,"Response: " + result);
                    
                throw new PlixiException("Service call returned status code" + response.getStatusLine().getStatusCode() + "result: " + result);
            }
    	} catch (URISyntaxException e) {
            e.printStackTrace();
            throw new PlixiException(e);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new PlixiException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new PlixiException(e);
        }
    }
    /**
     * No status is thrown: a non-200 code is logged with its body and returned, so voteUp and
     * voteDown callers must compare the result with 200 themselves.
     */
    public static int plixiAPIPut(DefaultHttpClient httpclient, Header[] authorization_header, String api_url) throws PlixiException {
    	// returns the status code
    	try {
    		HttpPut httpPut = new HttpPut(api_url);
    		for (Header h : authorization_header) httpPut.setHeader(h);
    		// Here the fixed headers are added after the caller's with addHeader, so a same-named
    		// caller header is sent alongside them rather than replaced; the DELETE and POST
    		// helpers and postComment do the same.
    		httpPut.addHeader("TPISOAUTH", "True");
    		httpPut.addHeader("TPSERVICE", "Twitter");
    		httpPut.addHeader("TPAPIKEY", PlixiService.PLIXI_API_KEY);
    		
	        HttpResponse response = httpclient.execute(httpPut);
	          	
	        String result = "";
	        
	        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
	        	Log.e(TAG, "ApiPut <>200:" + response.getStatusLine());
	        	result = TwitterApiWrapper.getResponse(response.getEntity());
	        	Log.i(TAG,"Response: " + result);
	        	return response.getStatusLine().getStatusCode();
	        }
	        else {
	        	// the body is released, or its connection stays taken from the shared client's pool
	        	if (response.getEntity() != null) response.getEntity().consumeContent();
	        	return response.getStatusLine().getStatusCode();
	        }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new PlixiException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new PlixiException(e);
        }
    }

    /**
     * Returns the raw status code. Unlike PUT, the body is never logged; it is released.
     */
    public static int plixiAPIDelete(DefaultHttpClient httpclient, Header[] authorization_header, String api_url) throws PlixiException {
    	try {
	        HttpDelete httpDel = new HttpDelete(api_url);
	        for (Header h : authorization_header) httpDel.setHeader(h);
	        httpDel.addHeader("TPISOAUTH", "True");
    		httpDel.addHeader("TPSERVICE", "Twitter");
    		httpDel.addHeader("TPAPIKEY", PlixiService.PLIXI_API_KEY);
	        
            HttpResponse response = httpclient.execute(httpDel);
            // The body is released before the status check, for non-200 responses too, so the
            // connection goes back to the shared client's pool.
            if (response.getEntity() != null) response.getEntity().consumeContent();
	          	
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
                Log.e(TAG, "ApiDelete <>200:" + response.getStatusLine());
                return response.getStatusLine().getStatusCode();
            }
            else 
            	return response.getStatusLine().getStatusCode();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new PlixiException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new PlixiException(e);
        }
    }
    
    /**
     * Sends an empty POST and, like plixiAPIDelete, returns the status code with the body already
     * released; flagAbuse relies on it.
     */
    public static int plixiAPIPost(DefaultHttpClient httpclient, Header[] authorization_header, String api_url) throws PlixiException {
    	try {
	        HttpPost httppost = new HttpPost(api_url);
	        for (Header h : authorization_header) httppost.setHeader(h);
	        httppost.addHeader("TPISOAUTH", "True");
    		httppost.addHeader("TPSERVICE", "Twitter");
    		httppost.addHeader("TPAPIKEY", PlixiService.PLIXI_API_KEY);
	        
            HttpResponse response = httpclient.execute(httppost);
            if (response.getEntity() != null) response.getEntity().consumeContent();
	          	
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
                Log.e(TAG, "ApiDelete <>200:" + response.getStatusLine());
                return response.getStatusLine().getStatusCode();
            }
            else
            	return response.getStatusLine().getStatusCode();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new PlixiException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new PlixiException(e);
        }
    }
    
    /**
     * Needs profile.id from signIn and photo.photo_id from getDetailsFromUrl for the path
     * /users/{id}/comments/{photo_id}. Success is status 201 Created, not 200; every other status
     * throws, so any value returned is true.
     */
    public static boolean postComment(DefaultHttpClient httpclient, final Header[] authorization_header, PlixiDetails photo, PlixiProfile profile, String commentText) throws PlixiException {
    	try {

            HttpPost httpPost = new HttpPost(PLIXI_API_ENDPOINT + "/users/" + profile.id + "/comments/" + photo.photo_id);
            for (Header h : authorization_header) httpPost.setHeader(h);
	        httpPost.addHeader("TPISOAUTH", "True");
    		httpPost.addHeader("TPSERVICE", "Twitter");
    		httpPost.addHeader("TPAPIKEY", PlixiService.PLIXI_API_KEY);    		
    		httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
            // The comment text is sent as is, encoded as UTF-8. StringEntity's
            // UnsupportedEncodingException is an IOException, so it is caught below.
            StringEntity entity = new StringEntity(commentText, "UTF-8");
            httpPost.setEntity(entity);            
            HttpResponse response = httpclient.execute(httpPost);
	          	
            // The body is released on success; on failure it is read for the log and the exception
            // message instead.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
            	if (response.getEntity() != null) response.getEntity().consumeContent();
            	return true;
            }
            else {
                Log.e(TAG, "Photo Comment Error:" + response.getStatusLine());
                String result = TwitterApiWrapper.getResponse(response.getEntity());
            	Log.i(TAG,"Response: " + result);
            	throw new PlixiException("Service call returned status code" + response.getStatusLine().getStatusCode() + "result: " + result);
            }
    	} catch (ClientProtocolException e) {
            
            e.printStackTrace();
            throw new PlixiException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new PlixiException(e);
        }
    }

	/**
	 * plixi_url is form-encoded before it is appended to the query. A value that new URI rejects
	 * surfaces as a PlixiException wrapping URISyntaxException.
	 */
	public static PlixiDetails getDetailsFromUrl(DefaultHttpClient httpclient, Header[] authorization_header, String plixi_url) throws PlixiException {
		JSONObject obj;
		String encoded_url;
		try {
			encoded_url = URLEncoder.encode(plixi_url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PlixiException(e);
		}
		// The query goes through plixiAPIGet, so any non-200 answer already arrives here as a
		// PlixiException.
		String result = plixiAPIGet(httpclient, authorization_header, PLIXI_API_ENDPOINT+ "/metadatafromurl?url="+encoded_url);
		try {
			obj = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		}
		try {
			return new PlixiDetails(obj);
		} catch (IllegalArgumentException e) {
			throw new PlixiException(e);
		}
	}

	/**
	 * Expects an object whose List key holds an array; an empty array yields an empty list. A
	 * missing List key or a non-object element throws PlixiException, but an element missing
	 * fields is still added, since PlixiComment keeps defaults instead of throwing.
	 */
	public static ArrayList<PlixiComment> getComments(DefaultHttpClient httpclient, Header[] authorization_header, long photo_id) throws PlixiException {
		ArrayList<PlixiComment> comments = new ArrayList<PlixiComment>();
		JSONObject obj;
		String result = plixiAPIGet(httpclient, authorization_header, PLIXI_API_ENDPOINT+ "/photos/"+photo_id + "/comments");
		try {
			obj = new JSONObject(result);
			JSONArray jcomments = obj.getJSONArray("List");
			// Elements are parsed in array order, so the list keeps the server's order.
			for (int i = 0; i < jcomments.length(); i++) {
				PlixiComment c = new PlixiComment(jcomments.getJSONObject(i));
				comments.add(c);
			}
			return comments;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		}
	}

	/**
	 * The path is /users/{profile.id}/comments/{photo_id}/{comment_id}; the status code is
	 * returned, and only transport failures throw.
	 */
	public static int deleteComment(DefaultHttpClient httpclient, Header[] authorization_header, PlixiDetails photo, PlixiProfile profile, long comment_id) throws PlixiException {
		return plixiAPIDelete(httpclient, authorization_header, PLIXI_API_ENDPOINT+ "/users/"+profile.id + "/comments/" + photo.photo_id + "/" + comment_id); 
	}

	/**
	 * Posts to /photos/{photo_id}/flag with no body and returns the status code.
	 */
	public static int flagAbuse(DefaultHttpClient httpclient, Header[] authorization_header, long photo_id) throws PlixiException {
		return plixiAPIPost(httpclient, authorization_header, PLIXI_API_ENDPOINT+ "/photos/"+photo_id + "/flag");
	}

	/**
	 * voteUp and voteDown differ only in the last path segment and return the PUT status without
	 * checking it.
	 */
	public static int voteUp(DefaultHttpClient httpclient, Header[] authorization_header, long photo_id) throws PlixiException {
		return plixiAPIPut(httpclient, authorization_header, PLIXI_API_ENDPOINT+ "/photos/"+photo_id + "/ThumbsUp");
	}
	public static int voteDown(DefaultHttpClient httpclient, Header[] authorization_header, long photo_id) throws PlixiException {
		return plixiAPIPut(httpclient, authorization_header, PLIXI_API_ENDPOINT+ "/photos/"+photo_id + "/thumbsdown");
	}

	/**
	 * Non-200 sign-in responses arrive from plixiAPIGet as PlixiException and are wrapped again
	 * here, so the original sits one level deeper in the cause chain. A missing profile key
	 * arrives as IllegalArgumentException and is wrapped once.
	 */
	public static PlixiProfile signIn(DefaultHttpClient httpclient, Header[] authorization_header) throws PlixiException {
		try {
			String result = plixiAPIGet(httpclient, authorization_header, PLIXI_API_ENDPOINT+ "/oauthsignin");
			
			//return the profile
    		return new PlixiProfile(new JSONObject(result));
			
		} catch (IllegalArgumentException e) {
			throw new PlixiException(e);
		} catch (PlixiException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		}
	}
}
