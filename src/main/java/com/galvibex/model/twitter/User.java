/*
 * Maps Twitter API user JSON onto a parcelable value object and back. getUsers splits a response
 * into users, reading either a bare array or an object holding a "users" array plus a paging
 * cursor, and builds each user through the JSONObject-and-Tweet constructor. That constructor
 * fills fields key by key and falls back to a default whenever a key is absent or has the wrong
 * type. The paging cursor is one static value shared by all instances: getUsers sets it,
 * writeToParcel writes it and the Parcel constructor overwrites it on read. writeToParcel and the
 * Parcel constructor must keep exactly the same field order.
 */
package com.galvibex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.solronex.helper.UCLogger;
import com.solronex.helper.util.SimpleMD5;
import com.solronex.net.api.twitter.TwitterException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Twitter-Userdata-Class which is used to catch the JSON Response of
 * the Twitter API and save it in this vars. So it can be easy accessed.
 * There is a jsonGet funktion to make easy JSON Values get get from the
 * object. Also there is a method which cares about the
 * AvatarImagehash.
 */
public class User implements Parcelable {
    private static final String TAG = "User";

    /**
     * Static, so one value is shared by every User: the next_cursor of the last object-shaped
     * getUsers response, or -1 when there was none; reading a User from a Parcel also replaces it.
     */
    static long current_cursor = -1;

    static final String[] POSSIBLE_ROOT_NAMES = new String[]{"user", "sender", "recipient"};
    
	/**
	 * Required by Parcelable; both methods go through the private Parcel constructor or a plain
	 * array allocation.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(final Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(final int size) {
            return new User[size];
        }
    };
    /**
     * Set only through setInCircle, never from JSON or a Parcel, so it is false after
     * unparcelling; it still takes part in equals and hashCode.
     */
    private boolean isInCircle;
	/**
	 * Kept outside equals, hashCode and the Parcel format, so it is lost when a User is parcelled.
	 */
	private int mBelongsToAccountId;
	
    /**
     * The String which displays the Description of the User
     */
    public String description;

    /**
     * The String which displays the Timezone of the User
     */
    private String displayZone;

    /**
     * How much Favorites the User has made
     */
    public long favorites_count;

    public boolean featured;

    /**
     * How much follers the User has
     */
    public long followers_count;

    /**
     * Stores the JSON boolean "following" as 1 or 0 rather than as a boolean.
     */
    public int following;

    /**
     * How much frinds the User has
     */
    public long friends_count;

    public boolean geolocation_enabled;

    public long id;

    /**
     * None of the JSON constructors set this; it only gets a value back from a Parcel.
     */
    public long in_reply_to_user_id;

    /**
     * The city or country name describing where the user of this account is
     * located
     */
    public String location;

    /**
     * The Name of the User
     */
    public final String name;

    /**
     * The Profile Imageurl of the User
     */
    public String profileImageUrl;

    /**
     * Is the protectedUser
     */
    public boolean protectedUser;

    /**
     * The screen name that the user has registered for their account.
     */
    public String screenName;

    /**
     * How much status updates the User has.
     */
    public long statuses_count;

	/**
	 * Account creation time parsed from "created_at"; stays null when that key is missing or does
	 * not match the date pattern.
	 */
	public Date since;
	
    /**
     * Optional tweet attached by the two-argument JSON constructor; getUsers passes null here.
     */
    public Tweet tweet;

    /**
     * The Timezone which the User is.
     */
    public String timezone;

    public boolean verified;

    /**
     * The URL of Website which the User used for.
     */
    public String website;
    
    /**
     * Only filled from a Parcel in the shown code and left out of equals and hashCode.
     */
    public String profileBannerUrl;

    /**
     * The main Constructor to init the User Object with his basic Values.
     *
     * @param id             the Id of the User
     * @param name           the Name of the User
     */
    @SuppressWarnings("boxing")
    public User(final long id, final String name, final String screenName, final String location,
        final String description, final String profileImageUrl, final String website,
        final boolean protectedUser, final boolean verified, final String timezone, final
        Date since ) {
        this.id = id;
        this.name = name;
        this.screenName = screenName;
        this.location = location;
        this.description = description;
        this.profileImageUrl = profileImageUrl;
        this.website = website;
        this.protectedUser = protectedUser;
        // All three counts start at zero, and following, statuses_count, displayZone and tweet
        // keep their Java defaults.
        this.followers_count = 0;
        this.friends_count = 0;
        this.favorites_count = 0;
        this.timezone = timezone;

        this.verified = verified;
        this.since = since;
    }
 
	/**
	 * Returns the description with each t.co-style span swapped for its display_url, or "" on any
	 * parse error, so callers never have to handle an exception from it.
	 */
	private static String extractFullDescription(JSONObject json) throws TwitterException {
        String profileDescr = "";

        try {
        	JSONObject entities;
        	// Takes the plain path when there are no entities or the description has no URL
        	// entries; if entities exists but has no "description" object, getJSONObject throws
        	// and the catch below returns "".
        	if (!json.has("entities")
        			|| ((entities = json.getJSONObject("entities")).getJSONObject("description")).getJSONArray("urls").length() <= 0) { 
        		String temp = jsonGet("description", json);
        		// Maps the literal text "null" to "". A missing description still returns null
        		// here, and getDescription covers that case.
        		if(temp!=null && temp.equals("null"))
        			temp = "";
        		return temp;
        	} else {
        		StringBuilder temp = new StringBuilder(jsonGet("description", json));
        		JSONArray urls = entities.getJSONObject("description").getJSONArray("urls");

        		// replace from the end so the earlier indices stay valid
        		for (int j = urls.length() - 1; j >= 0; j--) {
        			JSONObject theUrl = urls.getJSONObject(j);
        			// Each replacement may change the length, for example a span from 4 to 17
        			// replaced by 8 characters shortens the text by 5, which is why working from
        			// the end keeps the lower indices correct.
        			temp.replace(theUrl.getJSONArray("indices").getInt(0), theUrl.getJSONArray("indices").getInt(1), theUrl.getString("display_url"));
        		}

        		profileDescr = temp.toString();
        	}
            
        } catch (Exception e) {
            // Also catches the NullPointerException from new StringBuilder(null) when URL entities
            // exist but the description text is missing.
            UCLogger.e(TAG, "error extracting user description", e);
            profileDescr = "";
        }
        return profileDescr;
    }
	
    /**
     * Reads the userlist from the JSON output of the Twitter API
     *
     * @param json the JSON String
     * @return a List with the users
     * @throws TwitterException if the JSON can't be parsed
     */
    public static List<User> getUsers(final String json) throws TwitterException {
        // A blank response gives an immutable empty list and leaves current_cursor untouched. json
        // must not be null, since trim is called on it.
        if (json.trim().equals("")) {
            return Collections.emptyList();
        }
        try {
            final List<User> users = new ArrayList<User>();
            JSONArray jsonArray = null;

            try {
                // The check is not trimmed, so input with leading whitespace takes the array
                // branch.
                if (json.startsWith("{")) {
                	UCLogger.d(TAG, "Creating JSONObject");
                    JSONObject jsonObj = new JSONObject(json);
                    jsonArray = jsonObj.getJSONArray("users");
                    
                    // A missing next_cursor resets the shared cursor to -1, so callers can treat
                    // -1 as having no further page.
                    if(jsonObj.has("next_cursor")){
                    	User.current_cursor = jsonObj.getLong("next_cursor");
                    }else{
                    	User.current_cursor = -1; 
                    }
                } else {
                	UCLogger.d(TAG, "Creating JSONOArray instead of JSONObject");
                    jsonArray = new JSONArray(json);
                }
            } catch (final JSONException e) {
                // If the object parse failed, the input is parsed again as an array; when that
                // fails too, the JSONException reaches the outer catch and is wrapped in
                // TwitterException.
                e.printStackTrace();
                // fall back to parsing the input as a plain array
                jsonArray = new JSONArray(json);
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject user = jsonArray.getJSONObject(i);
                // Each element must be a JSON object, otherwise getJSONObject throws and the whole
                // call fails.
                users.add(new User(user, null));
            }
            return users;
        } catch (final JSONException e) {
            throw new TwitterException(e);
        }
    }

    /**
     * get the data from the JSON Response. But it check if the key exist.
     *
     * @param key    the key like "id" or "name"
     * @param object the result from the twitter API
     * @return if the key exist it returns the according Value.
     */
    @SuppressWarnings("boxing")
    protected static String jsonGet(final String key, final JSONObject object) {
        // optString returns "" for a missing key, which is mapped to null here. A JSON null can
        // come back as the text "null", so callers that care check for it themselves.
        final String value = object.optString(key);
        return "".equals(value) ? null : new String(value);
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one must be
     * mirrored in the other, or every later field is read from the wrong slot.
     */
    private User(final Parcel parcel) {
        this.description = parcel.readString();
        this.id = parcel.readLong();
        this.location = parcel.readString();
        this.name = parcel.readString();
        this.profileImageUrl = parcel.readString();
        this.protectedUser = parcel.readInt() > 0;
        this.screenName = parcel.readString();
        this.website = parcel.readString();
        this.following = parcel.readInt();
        this.followers_count = parcel.readLong();
        this.friends_count = parcel.readLong();
        this.favorites_count = parcel.readLong();
        this.statuses_count = parcel.readLong();
        this.timezone = parcel.readString();
        this.geolocation_enabled = parcel.readInt() > 0;
        this.in_reply_to_user_id = parcel.readLong();
        this.featured = parcel.readInt() > 0;
        this.tweet = parcel.readParcelable(Tweet.class.getClassLoader());
        this.displayZone = parcel.readString();
        // Unparcelling any User overwrites the shared static cursor with the value stored when it
        // was written.
        User.current_cursor = parcel.readLong();
        this.verified = parcel.readInt() > 0;
        this.profileBannerUrl = parcel.readString(); 
        // A null since was written as 0, so it comes back as a Date at 0 ms rather than as null.
        this.since = new Date(parcel.readLong());
    }

    /**
     * The Constructor for the User Object, it takes the json String from the
     * Twitter API and saves it into the vars
     * @param json the json String from the twitter api which will be saved.
     */
    @SuppressWarnings("boxing")
    public User(final JSONObject json) throws TwitterException {
        // Defaults used when the matching keys are missing below; each field is read in its own
        // try block, so one bad value does not stop the rest.
        website = null;    
        following = 0;
        statuses_count = 0;
        geolocation_enabled = false;
        featured = false;
        try {
            // A missing or non-numeric id leaves id at 0.
            this.id = json.getLong("id");
        } catch (final Exception ignore) {
        }

        this.name = jsonGet("name", json);
        this.screenName = jsonGet("screen_name", json);
        this.location = jsonGet("location", json);
        
        try{
        	// A missing "verified" key prints a stack trace and leaves verified false.
        	verified = json.getBoolean("verified");
        } catch(JSONException e){
        	e.printStackTrace();
        }

		try {
			description = extractFullDescription(json);
		} catch (Exception e) {
			description = "";
		}

        try {
            if (json.has("display_zone")) {
                this.displayZone = jsonGet("display_zone", json);
            }
        } catch (final Exception ignore) {
        }

        try {
            if (json.has("featured")) {
                this.featured = json.getBoolean("featured");
            }
        } catch (final Exception ignore) {
            this.featured = false;
        }

        final String avatarImage = jsonGet("profile_image_url", json);
        // Null when "profile_image_url" is absent or empty; getAvatarHash then fails on contains.
        this.profileImageUrl = avatarImage != null ? avatarImage : null;
        try {
            // Takes the expanded_url of the first entry under entities.url.urls. Any missing step,
            // including an empty array where optJSONObject returns null, throws and is ignored.
            this.website = json.getJSONObject("entities").getJSONObject("url").getJSONArray("urls").optJSONObject(0).getString("expanded_url");
        } catch (Exception ignore) {
        }             
        
        // Normalises a missing website or the text "null" to "", so website is never null after
        // this constructor.
        if( website ==null || website.toString().compareTo("null") == 0 ){
        	website = "";
        }

        try {
            if (json.has("geo_enabled")) {
                this.geolocation_enabled = json.getBoolean("geo_enabled");
            }
        } catch (final Exception e) {
        }
        try {
            // Read with getInt, unlike the other counts, which use getLong.
            this.statuses_count = json.getInt("statuses_count");
        } catch (final Exception e) {
        }
        try {
            this.protectedUser = json.getBoolean("protected");
        } catch (final Exception e) {
        }
        try {
            this.followers_count = json.getLong("followers_count");
        } catch (final Exception e) {
        }
        try {
            this.friends_count = json.getLong("friends_count");
        } catch (final Exception e) {
            this.friends_count = 0;
        }
        try {
            // The JSON key is spelled "favourites_count", unlike the field name.
            this.favorites_count = json.getLong("favourites_count");
        } catch (final Exception e) {
            this.favorites_count = 0;
        }
        try {
            // Boolean "following" becomes 1 or 0; a missing or non-boolean value gives 0.
            this.following = ((Boolean) json.getBoolean("following")) ? 1 : 0;
        } catch (final Exception ignore) {
            this.following = 0;
        }
        this.timezone = jsonGet("time_zone", json);
        
		 // Expects text of the form day name, month name, day, time, numeric zone offset, year, in
		 // English; lenient mode lets out-of-range fields roll over instead of failing.
		 final SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);
		 format.setLenient(true);
		 
		 
		 try {
			// A missing created_at passes null to parse, which throws; the catch leaves since
			// null.
			since = format.parse(jsonGet("created_at", json));
		} catch (Exception e) {
		}
    }

    /**
     * Basic constructor to use for Receives instead of String
     * 
     * @param json the json String from the twitter api which will be saved.
     * @param tweet Tweet
     */
    @SuppressWarnings("boxing")
	public User(final JSONObject json, final Tweet tweet) throws TwitterException {
		// Same parsing as the one-argument constructor, except that it attaches the given tweet
		// and ignores a missing "verified" key without printing.
		website = null;
		following = 0;
		statuses_count = 0;
		geolocation_enabled = false;
		featured = false;
		try {
			this.id = json.getLong("id");
		} catch (final Exception ignore) {
		}
		this.name = jsonGet("name", json);
		this.screenName = jsonGet("screen_name", json);
		try {
			// Any failure leaves verified false without logging.
			verified = json.getBoolean("verified");
		} catch (Exception e) {
		}
		// Stored as given and may be null, as it is for every user built by getUsers.
		this.tweet = tweet;
		this.location = jsonGet("location", json);

		try {
			description = extractFullDescription(json);
		} catch (Exception e) {
			description = "";
		}

		try {
			if (json.has("display_zone")) {
				this.displayZone = jsonGet("display_zone", json);
			}
		} catch (final Exception ignore) {
		}

		try {
			if (json.has("featured")) {
				this.featured = json.getBoolean("featured");
			}
		} catch (final Exception ignore) {
			this.featured = false;
		}
		final String avatarImage = jsonGet("profile_image_url", json);
		this.profileImageUrl = avatarImage != null ? avatarImage : null;
		try {
			this.website = json.getJSONObject("entities").getJSONObject("url").getJSONArray("urls").optJSONObject(0).getString("expanded_url");
		} catch (Exception ignore) {
        }
		
		if( website ==null || website.toString().compareTo("null") == 0 ){
        	website = "";
		}
		
		try {
			if (json.has("geo_enabled")) {
				this.geolocation_enabled = json.getBoolean("geo_enabled");
			}
		} catch (final Exception e) {
		}
		try {
			this.statuses_count = json.getInt("statuses_count");
		} catch (final Exception e) {
		}
		try {
			this.protectedUser = json.getBoolean("protected");
		} catch (final Exception e) {
		}
		try {
			this.followers_count = json.getLong("followers_count");
		} catch (final Exception e) {
		}
		try {
			this.friends_count = json.getLong("friends_count");
		} catch (final Exception e) {
			this.friends_count = 0;
		}
		try {
			this.favorites_count = json.getLong("favourites_count");
		} catch (final Exception e) {
			this.favorites_count = 0;
		}

		try {
			this.following = ((Boolean) json.getBoolean("following")) ? 1 : 0;
		} catch (final Exception ignore) {
			this.following = 0;
		}
		this.timezone = jsonGet("time_zone", json);

		final SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);
		format.setLenient(true);

		try {
			since = format.parse(jsonGet("created_at", json));
		} catch (Exception e) {
		}
	}
	
    /**
     * @return Returns the current_cursor.
     */
    public static long getCursor() {
        // Reflects whichever came last: a getUsers object response or a Parcel read.
        return User.current_cursor;
    }
    
    public void assignToAccountId(int accountId){
    	mBelongsToAccountId = accountId;
    }
    
    public int belongsToAccountId(){
    	return mBelongsToAccountId;
    }

    /**
     * Generates a String containing the Filename. It uses the screen name and
     * the md5 of the id of the User.
     *
     * @return a String which represent the Filesreplacement for an Avatar
     * Picture
     */
    public String getAvatarHash() {
        // Builds screenName + "_" + MD5 of the decimal id + an extension. profileImageUrl must be
        // non-null here.
        if (profileImageUrl.contains(".")) {
            String lastSegm;
            // The text from the last dot is kept when it has at most 4 characters, so
            // "a_normal.png" keeps ".png" while ".jpeg" or a host-and-path tail such as ".com/img"
            // becomes ".jpg".
            if (profileImageUrl.substring(profileImageUrl.lastIndexOf('.')).length() > 4) {
                lastSegm = ".jpg";
            } else {
                lastSegm = profileImageUrl.substring(profileImageUrl.lastIndexOf('.'));
            }
            return screenName + "_" + SimpleMD5.MD5(String.valueOf(id)) + lastSegm;
        }
        // With no dot at all, the whole profileImageUrl is appended as the suffix.
        return screenName + "_" + SimpleMD5.MD5(String.valueOf(id)) + profileImageUrl;
    }

    @Override
    public int describeContents() {
        // 0 means the parcelled data holds no file descriptors.
        return 0;
    }

    public String getDescription() {
        // Never returns null; a missing description reads as "".
        return description != null ? description : "";
    }

    /**
     * Returns the string which describes the Timezone.
     *
     * @return the display zone of the User
     */
    public String getDisplayZone() {
        return displayZone;
    }

    public long getId() {
        return id;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getWebsite() {
        return website;
    }

    public boolean isFeatured() {
        return featured;
    }

    public boolean isInCircle() {
        return isInCircle;
    }

    public boolean isProtectedUser() {
        return protectedUser;
    }
    
    public void setInCircle(boolean isInCircle) {
        this.isInCircle = isInCircle;
    }

    /**
     * Compares every field that hashCode uses, including isInCircle and the attached tweet, but
     * not mBelongsToAccountId, profileBannerUrl or since. Keep both methods in step when fields
     * change.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (this.getClass() != o.getClass()) {
            return false;
        }
        final User other = (User) o;
        if (this.description == null) {
            if (other.description != null) {
                return false;
            }
        } else if (!this.description.equals(other.description)) {
            return false;
        }
        if (this.displayZone == null) {
            if (other.displayZone != null) {
                return false;
            }
        } else if (!this.displayZone.equals(other.displayZone)) {
            return false;
        }
        if (this.favorites_count != other.favorites_count) {
            return false;
        }
        if (this.featured != other.featured) {
            return false;
        }
        if (this.followers_count != other.followers_count) {
            return false;
        }
        if (this.following != other.following) {
            return false;
        }
        if (this.friends_count != other.friends_count) {
            return false;
        }
        if (this.geolocation_enabled != other.geolocation_enabled) {
            return false;
        }
        if (this.id != other.id) {
            return false;
        }
        if (this.in_reply_to_user_id != other.in_reply_to_user_id) {
            return false;
        }
        if (this.isInCircle != other.isInCircle) {
            return false;
        }
        if (this.location == null) {
            if (other.location != null) {
                return false;
            }
        } else if (!this.location.equals(other.location)) {
            return false;
        }
        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }
        if (this.profileImageUrl == null) {
            if (other.profileImageUrl != null) {
                return false;
            }
        } else if (!this.profileImageUrl.equals(other.profileImageUrl)) {
            return false;
        }
        if (this.protectedUser != other.protectedUser) {
            return false;
        }
        if (this.screenName == null) {
            if (other.screenName != null) {
                return false;
            }
        } else if (!this.screenName.equals(other.screenName)) {
            return false;
        }
        if (this.statuses_count != other.statuses_count) {
            return false;
        }
        if (this.timezone == null) {
            if (other.timezone != null) {
                return false;
            }
        } else if (!this.timezone.equals(other.timezone)) {
            return false;
        }
        if (this.tweet == null) {
            if (other.tweet != null) {
                return false;
            }
        } else if (!this.tweet.equals(other.tweet)) {
            return false;
        }
        if (this.verified != other.verified) {
            return false;
        }
        if (this.website == null) {
            if (other.website != null) {
                return false;
            }
        } else if (!this.website.equals(other.website)) {
            return false;
        }
        return true;
    }

    /**
     * Combines the same fields as equals with multiplier 31; booleans add 1231 or 1237, and longs
     * fold their high 32 bits into the low ones.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.description == null) ? 0 : this.description.hashCode());
        result = prime * result + ((this.displayZone == null) ? 0 : this.displayZone.hashCode());
        result = prime * result + (int) (this.favorites_count ^ (this.favorites_count >>> 32));
        result = prime * result + (this.featured ? 1231 : 1237);
        result = prime * result + (int) (this.followers_count ^ (this.followers_count >>> 32));
        result = prime * result + this.following;
        result = prime * result + (int) (this.friends_count ^ (this.friends_count >>> 32));
        result = prime * result + (this.geolocation_enabled ? 1231 : 1237);
        // Example: id 2^32+1 XORed with id>>>32 = 1 gives 2^32, whose int cast is 0, so it adds
        // the same amount as id 0.
        result = prime * result + (int) (this.id ^ (this.id >>> 32));
        result = prime * result + (int) (this.in_reply_to_user_id ^ (this.in_reply_to_user_id >>> 32));
        result = prime * result + (this.isInCircle ? 1231 : 1237);
        result = prime * result + ((this.location == null) ? 0 : this.location.hashCode());
        result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
        result = prime * result + ((this.profileImageUrl == null) ? 0 : this.profileImageUrl.hashCode());
        result = prime * result + (this.protectedUser ? 1231 : 1237);
        result = prime * result + ((this.screenName == null) ? 0 : this.screenName.hashCode());
        result = prime * result + (int) (this.statuses_count ^ (this.statuses_count >>> 32));
        result = prime * result + ((this.timezone == null) ? 0 : this.timezone.hashCode());
        result = prime * result + ((this.tweet == null) ? 0 : this.tweet.hashCode());
        result = prime * result + (this.verified ? 1231 : 1237);
        result = prime * result + ((this.website == null) ? 0 : this.website.hashCode());
        return result;
    }

    /**
     * Field order here defines the Parcel format read by the private constructor; both must change
     * together.
     */
    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(this.description);
        out.writeLong(this.id);
        out.writeString(this.location);
        out.writeString(this.name);
        out.writeString(this.profileImageUrl);
        out.writeInt(this.protectedUser ? 1 : 0);
        out.writeString(this.screenName);
        out.writeString(this.website);
        out.writeInt(this.following);
        out.writeLong(this.followers_count);
        out.writeLong(this.friends_count);
        out.writeLong(this.favorites_count);
        out.writeLong(this.statuses_count);
        out.writeString(this.timezone);
        out.writeInt(this.geolocation_enabled ? 1 : 0);
        out.writeLong(this.in_reply_to_user_id);
        out.writeInt(this.featured ? 1 : 0);
        // Flags 0 and a possibly null tweet; the reader uses Tweet's class loader to restore it.
        out.writeParcelable(this.tweet, 0);
        out.writeString(this.displayZone);
        // Writes the shared static cursor rather than a per-user value, so every User in one
        // parcel carries the same cursor.
        out.writeLong(User.current_cursor);
        out.writeInt(this.verified ? 1 : 0);
        out.writeString(this.profileBannerUrl);
        // A null since is stored as 0 ms.
        out.writeLong(since != null?since.getTime():0L);
    }

    /**
     * Overrides the method toString which returns the Instance of an object.
     * Insead of returning the instance we return the screenName which is a more
     * user friendly solution the original bevahior of toString.
     *
     * @return the ScreenName instead of the Instance
     */
    @Override
    public String toString() {
        // May be null when the JSON had no screen_name.
        return screenName;
    }

}
