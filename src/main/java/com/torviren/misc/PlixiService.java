/*
 * Wraps a JSON photo web API in static methods that each build a URL under PLIXI_API_ENDPOINT and
 * hand it to one of four verb helpers. Each helper attaches the caller's authorization headers
 * plus three fixed service headers and runs the request on the supplied client. The GET helper and
 * comment posting throw PlixiException on an unexpected status, while the PUT, DELETE and POST
 * helpers return the raw status code. Response bodies are read through
 * TwitterApiWrapper.getResponse, parsed with org.json, and turned into PlixiProfile, PlixiDetails
 * or PlixiComment objects. The constructors of those objects turn JSON errors into
 * IllegalArgumentException, which callers rewrap, so transport, URI and parse failures all reach
 * the caller as PlixiException.
 */
package com.torviren.misc;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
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

	static final String TAG = "PlixiService";
	static final boolean POST_TO_TWITTER = false;

	static final String PLIXI_API_ENDPOINT= "http://api.plixi.com/api//tpapi.svc/json";

	/**
	 * Returns the body only for status 200. Any other status logs the status line and body and
	 * throws a PlixiException carrying both, so the entity is consumed on the error path as well.
	 */
	public static String plixiAPIGet(DefaultHttpClient httpClient, Header[] authorization_header, String api_url)
			throws PlixiException
			{
		try {
			HttpGet get = new HttpGet(new URI(api_url));
			get.addHeader("TPSERVICE","Twitter");
			get.addHeader("TPISOAUTH","True");
			get.addHeader("TPAPIKEY","YOUR_PLIXI_API_KEY");
			// The array must not be null, and an empty array sends only the fixed headers.
			// setHeader runs after the fixed headers are added, so an authorization header with
			// the same name as a fixed one replaces it rather than adding a second.
			for (Header h : authorization_header) {
				get.setHeader(h);
			}
			HttpResponse response = httpClient.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				return TwitterApiWrapper.getResponse(response.getEntity());
			}
			else
			{
				Log.e(TAG,"--------Error--------Response Status line code:"+response.getStatusLine());
				String result = TwitterApiWrapper.getResponse(response.getEntity());
				Log.i(TAG, "Response: " + result);
				throw new PlixiException("Service call returned status code"+response.getStatusLine().getStatusCode()+
						"result: "+ result);
			}
			
		} catch (URISyntaxException e) {
			e.printStackTrace();
			// Each checked failure is wrapped so that callers deal with a single exception type.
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
	 * A non-200 status is logged with its body and returned rather than thrown, so callers such as
	 * voteUp and voteDown must compare the result with 200 themselves. A malformed URL makes the
	 * HttpPut constructor throw IllegalArgumentException, which is not caught here.
	 */
	public static int plixiAPIPut(DefaultHttpClient httpClient, Header[] authorization_header, String api_url)
			throws PlixiException
			{

		HttpPut httpPut;
		try {
			httpPut = new HttpPut(api_url);
			// Authorization headers are set first and the fixed headers are then appended with
			// addHeader, so any header with a shared name is sent twice rather than replaced.
			for (Header h : authorization_header) {
				httpPut.setHeader(h);
			}
			httpPut.addHeader("TPISOAUTH","True");
			httpPut.addHeader("TPSERVICE","Twitter");
			httpPut.addHeader("TPAPIKEY","YOUR_PLIXI_API_KEY");
			HttpResponse response = httpClient.execute(httpPut);
			if (response.getStatusLine().getStatusCode() == 200) {
				return response.getStatusLine().getStatusCode();
			}
			else
			{
				Log.e(TAG,"ApiPut <>200:"+response.getStatusLine());
				String result = TwitterApiWrapper.getResponse(response.getEntity());
				Log.i(TAG, "Response: " + result);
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
	 * Has the same contract as plixiAPIPut, except that the body of a failed response is neither
	 * read nor logged.
	 */
	public static int plixiAPIDelete(DefaultHttpClient httpClient, Header[] authorization_header, String api_url)
			throws PlixiException
			{


		HttpDelete httpDel;
		try {
			httpDel = new HttpDelete(api_url);
			for (Header h : authorization_header) {
				httpDel.setHeader(h);
			}
			httpDel.addHeader("TPISOAUTH","True");
			httpDel.addHeader("TPSERVICE","Twitter");
			httpDel.addHeader("TPAPIKEY","YOUR_PLIXI_API_KEY");
			HttpResponse response = httpClient.execute(httpDel);
			if (response.getStatusLine().getStatusCode() == 200) {
				return response.getStatusLine().getStatusCode();
			}
			else
			{
				Log.e(TAG,"ApiDelete <>200:"+response.getStatusLine());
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

	// used for abuse/flag
	public static int plixiAPIPost(DefaultHttpClient httpClient, Header[] authorization_header, String api_url)
			throws PlixiException
			{


		// Sends a POST with no body. As with PUT and DELETE, the status code is returned whatever
		// its value, and only transport failures throw.
		HttpPost httppost;
		try {
			httppost = new HttpPost(api_url);
			for (Header h : authorization_header) {
				httppost.setHeader(h);
			}
			httppost.addHeader("TPISOAUTH","True");
			httppost.addHeader("TPSERVICE","Twitter");
			httppost.addHeader("TPAPIKEY","YOUR_PLIXI_API_KEY");
			HttpResponse response = httpClient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				return response.getStatusLine().getStatusCode();
			}
			else
			{
				Log.e(TAG,"ApiDelete <>200:"+response.getStatusLine());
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
	 * Success means status 201 (created), not 200. Every other status throws a PlixiException that
	 * includes the body, so the method either returns true or throws.
	 */
	public static boolean postComment(DefaultHttpClient httpClient, Header[] authorization_header, PlixiDetails photo, 
			PlixiProfile profile, String commentText)
	throws PlixiException
	{
		try {
			// The comment path nests the photo id under the signed-in profile's id, so both
			// profile and photo must be non-null.
			HttpPost httpPost = new HttpPost(PLIXI_API_ENDPOINT+"/users/"+profile.id+"/comments/"+ photo.photo_id);
			for (Header h : authorization_header) {
				httpPost.setHeader(h);
			}
			httpPost.addHeader("TPISOAUTH","True");
			httpPost.addHeader("TPSERVICE","Twitter");
			httpPost.addHeader("TPAPIKEY","YOUR_PLIXI_API_KEY");
			httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
			// The comment text becomes the raw UTF-8 request body under a form content type, with
			// no field name and no form encoding.
			httpPost.setEntity(new StringEntity(commentText, "UTF-8"));

			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 201) {
				return true;
			}
			else
			{
				Log.e(TAG,"Photo Comment Error:"+response.getStatusLine());
				String result = TwitterApiWrapper.getResponse(response.getEntity());
				Log.i(TAG, "Response: " + result);
				throw new PlixiException("Service call returned status code"+response.getStatusLine().getStatusCode()+
						"result: "+ result);
			}


		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		}

	}

	public static PlixiDetails getDetailsFromUrl(DefaultHttpClient httpClient, Header[] authorization_header, 
			String plixi_url) throws PlixiException {
		String encoded_url;
		try {
			encoded_url = URLEncoder.encode(plixi_url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			throw new PlixiException(e);
		}
		String result = plixiAPIGet(httpClient, authorization_header, 
				PLIXI_API_ENDPOINT+"/metadatafromurl?url="+ encoded_url);

		JSONObject obj;
		try {

			obj = new JSONObject(result);

		} catch (JSONException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		}
		try {
			// PlixiDetails reports a missing required key as IllegalArgumentException, which is
			// rewrapped here as PlixiException.
			return new PlixiDetails(obj);
		} catch (IllegalArgumentException e) {
			throw new PlixiException(e);
		}
	}

	/**
	 * Expects a response object whose "List" array holds one comment object per entry, and returns
	 * the comments in array order. An empty array gives an empty list, while a single malformed
	 * entry fails the whole call instead of being skipped.
	 */
	public static ArrayList<PlixiComment> getComments(DefaultHttpClient httpClient, Header[] authorization_header,
			long photo_id) throws PlixiException {

		ArrayList<PlixiComment> comments=  new ArrayList<PlixiComment>();
		String result = plixiAPIGet(httpClient, authorization_header,
				PLIXI_API_ENDPOINT+ "/photos/"+photo_id+"/comments");
		try {
			JSONObject object = new JSONObject(result);
			JSONArray jcomments = object.getJSONArray("List");
			for (int i = 0 ; i < jcomments.length();i++) {
				JSONObject obj = jcomments.getJSONObject(i);
				PlixiComment c = new PlixiComment(obj);
				comments.add(c);
			}
			return comments;

		} catch (IllegalArgumentException e) {
			throw new PlixiException(e);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		}
	}

	public static int deleteComment(DefaultHttpClient httpClient, Header[] authorization_header,
			PlixiDetails photo, PlixiProfile profile, long comment_id) throws PlixiException {

		// Returns plixiAPIDelete's raw status, so 200 means the comment was deleted and any other
		// code is left for the caller to handle.
		int result = plixiAPIDelete(httpClient, authorization_header,
				PLIXI_API_ENDPOINT+"/users/"+profile.id+"/comments/"+ photo.photo_id+ "/"+comment_id);
		return result;
	}

	// FlagAbuse
	public static int flagAbuse(DefaultHttpClient httpClient, Header[] authorization_header, long photo_id) throws PlixiException {
		// Flags the photo by POSTing an empty request to its flag path; the status code comes back
		// unchecked.
		int result = plixiAPIPost(httpClient,authorization_header,
				PLIXI_API_ENDPOINT+ "/photos/"+photo_id+"/flag");
		return result;
	}

	public static int voteUp(DefaultHttpClient httpClient, Header[] authorization_header, long photo_id) throws PlixiException {
		// Returns 200 on success and otherwise the server's status; no exception is thrown for a
		// rejected vote.
		int result = plixiAPIPut(httpClient,authorization_header,
				PLIXI_API_ENDPOINT+ "/photos/"+photo_id+"/ThumbsUp");
		return result;
	}

	public static int voteDown(DefaultHttpClient httpClient, Header[] authorization_header, long photo_id) throws PlixiException {
		int result = plixiAPIPut(httpClient,authorization_header,
				PLIXI_API_ENDPOINT+ "/photos/"+photo_id+"/thumbsdown");
		return result;
	}

	/**
	 * Fetches the profile of the account that the authorization headers identify. A PlixiException
	 * from the GET is wrapped once more, so the service error sits one cause deeper than it does
	 * in the other methods.
	 */
	public static PlixiProfile signIn(DefaultHttpClient httpClient, Header[] authorization_header) throws PlixiException {
		try {
			String result = plixiAPIGet(httpClient, authorization_header, 
					PLIXI_API_ENDPOINT + "/oauthsignin");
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

	/**
	 * Either wraps a lower-level cause or carries a message built from the status code and
	 * response body.
	 */
	public static class PlixiException extends Exception {

		private static final long serialVersionUID = 1L;
		public PlixiException(Exception e) {
			super(e);
		}
		public PlixiException(String msg) {
			super(msg);
		}

	}

	/**
	 * Only id is public, and it is used to build the user-scoped comment URLs. The constructor
	 * requires ten keys and throws IllegalArgumentException if any is missing. It never fills
	 * mapTypeForProfile, photos, settings or views, so those stay null.
	 */
	public static class PlixiProfile{
		public long id;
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

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// Puts each field on its own line, separated by a comma and a newline; fields that
			// were never set print as null.
			String retVal = "User Id: " + id +",\n" +
					"Comments: "+comments+",\n" +
					"Description: "+description;
			retVal += ",\nFavorites: "+favorites+",\n" +
			"FirstName: "+firstName+",\n" +
			"Friends: "+friends+",\n" +
			"Homepage: "+homepage;
			retVal +=",\nMapTypeForProfile: "+mapTypeForProfile+",\n" +
			"Photos: "+photos+",\n" +
			"ProfileImage: "+profileImage;
			retVal += ",\nScreenName: "+screenName+",\n" +
			"ServiceId: "+serviceId+",\n" +
			"Settings: "+settings+",\n" +
			"Views: "+views;
			return retVal;
		}


	}


	/**
	 * "Message" is optional and "Location" may be absent or JSON null. Every other key is
	 * required, and a missing one throws IllegalArgumentException.
	 */
	public static class PlixiDetails{
		public PlixiDetails(JSONObject obj) {
			try {
				photo_id = obj.getLong("Id");
				created_at = obj.getLong("UploadDate");
				if (obj.has("Message"))
					message = obj.getString("Message");
				big_image_url = obj.getString("BigImageUrl");
				medium_image_url = obj.getString("MediumImageUrl");
				large_image_url = obj.getString("LargeImageUrl");
				like_votes = obj.getInt("LikedVotes");
				unlike_votes = obj.getInt("UnLikedVotes");
				user_id = obj.getLong("UserId");
				comment_count = obj.getInt("CommentCount");
				views = obj.getInt("Views");
				// isNull is true for both a missing key and a JSON null, and either case leaves
				// latitude and longitude at 0.
				if (!obj.isNull("Location")) {
					JSONObject locationObj = obj.getJSONObject("Location");
					// Coordinates arrive as strings, and a NumberFormatException is only logged.
					// If latitude fails to parse, neither coordinate is set; if only longitude
					// fails, latitude keeps its parsed value and longitude stays 0.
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
		public long photo_id;
		public long created_at ;
		public String message ;
		public String big_image_url;
		public String medium_image_url;
		public String large_image_url;
		public int like_votes;
		public int unlike_votes;
		public int comment_count;
		public long user_id;
		public int views;
		public float latitude;
		public float longitude;


	}


	/**
	 * All six keys are required, and any missing one throws IllegalArgumentException.
	 */
	public static class PlixiComment{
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
				throw new IllegalArgumentException(e);
			}
		}
		public long id;
		public long created_at;
		public String message;
		public String profile_image;
		public String screen_name;
		public long profile_id;

		public String getAvatarHash() {
			// Combines screen name, comment id and the image's extension; for example screen_name
			// "amy", id 42 and profile_image ".../p.png" give "amy_42.png". If the image URL has
			// no dot, lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
			return screen_name+"_"+id+profile_image.substring(profile_image.lastIndexOf('.'));
		}

	}



}
