/*
 * Holds one user account, read from JSON or restored from an Android Parcel. The two JSON
 * constructors read each field in its own try block, so a missing or mistyped value leaves that
 * field at its default instead of failing the whole object. They also turn the text "null" into an
 * empty description or website. getUsers parses a response that is either an object with a "users"
 * array and a paging cursor, or a bare array, and stores the cursor in a static field shared by
 * every instance. writeToParcel and the Parcel constructor must list the same fields in the same
 * order, including that static cursor.
 */
package com.velratra.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvibex.misc.TwitterException;
import com.solronex.helper.util.SimpleMD5;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A data class representing Twitter user
 */
public class User implements Parcelable {
    private static final String TAG = "User";


    static final String[] POSSIBLE_ROOT_NAMES = new String[]{"user", "sender", "recipient"};

    public String website = null;

    /**
     * Holds 1 when the JSON "following" flag is true, and 0 when it is false, missing or not a
     * boolean.
     */
    public int following = 0;

    public long statuses_count = 0;

    public boolean geolocation_enabled = false;

    public boolean featured = false;

    public long id;
    /**
     * name and location are final, so each constructor must assign them exactly once; the JSON
     * constructors do this through jsonGet, which does not throw for a missing key.
     */
    public final String name;
    public String screenName;
    public final String location;
    public String description;
    public String profileImageUrl;
    public boolean protectedUser;

    public boolean verified;
    public Tweet tweet;


    public long followers_count;

    public long friends_count;
    public long favorites_count;
    public long in_reply_to_user_id;
    public String timezone;

    /**
     * Starts the follower, friend and favorite counts at zero and timezone at the empty string;
     * following, statuses_count and the remaining flags keep their field defaults.
     */
    public User(long id, String name, String screenName, String location, String des,
                String imgUrl, String url, boolean pt, boolean verified) {
        super();
        this.id = id;
        this.name = name;
        this.screenName = screenName;
        this.location = location;
        this.description = des;
        this.profileImageUrl = imgUrl;
        this.website = url;
        this.protectedUser = pt;

        this.followers_count = 0;

        this.friends_count = 0;
        this.favorites_count = 0;
        this.timezone = "";
        this.verified = verified;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value. It also overwrites the shared static cursor with the value
     * stored in the parcel.
     */
    public User(Parcel pc) {
        super();
        this.description = pc.readString();
        this.id = pc.readLong();
        this.location = pc.readString();
        this.name = pc.readString();
        this.profileImageUrl = pc.readString();
        this.protectedUser = pc.readInt() > 0;
        this.screenName = pc.readString();
        this.website = pc.readString();
        this.following = pc.readInt();

        this.followers_count = pc.readLong();

        this.friends_count = pc.readLong();
        this.favorites_count = pc.readLong();
        this.statuses_count = pc.readLong();
        this.timezone = pc.readString();
        this.geolocation_enabled = pc.readInt() > 0;
        this.in_reply_to_user_id = pc.readLong();
        this.featured = pc.readInt() > 0;
        this.tweet = pc.readParcelable(Tweet.class.getClassLoader());
        this.displayZone = pc.readString();
        current_cursor = pc.readLong();
        this.verified = pc.readInt() > 0;
    }

    /**
     * id and the counts stay 0 when their keys are missing or hold the wrong type. A missing
     * "verified" prints a trace and leaves the flag false.
     */
    public User(JSONObject json) throws TwitterException {
        try {
            id = json.getLong("id");
        } catch (Exception e) {
        }
        name = jsonGet("name", json);
        screenName = jsonGet("screen_name", json);
        location = jsonGet("location", json);
        try {
            verified = json.getBoolean("verified");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            description = jsonGet("description", json);
            // A JSON null read through jsonGet arrives as the text "null", so it is replaced with
            // an empty string here and for the website below.
            if (description != null && description.equals("null")) {
                description = "";
            }
        } catch (Exception e) {
            description = "";
        }


        try {
            if (json.has("display_zone"))
                displayZone = json.getString("display_zone");
        } catch (Exception e) {
        }
        try {
            if (json.has("featured"))
                featured = json.getBoolean("featured");
        } catch (Exception e) {
            featured = false;
        }

        String img = jsonGet("profile_image_url", json);

        profileImageUrl = img == null ? null : img;

        try {
            String url = jsonGet("url", json);
            website = url;
        } catch (Exception e) {
        }
        // Example: an absent "url" gives null and a JSON null gives "null"; both end up as "", so
        // getWebsite never returns null for a user built from JSON.
        if (website == null || website.toString().compareTo("null") == 0) {
            website = "";
        }
        try {
            if (json.has("geo_enabled"))
                geolocation_enabled = json.getBoolean("geo_enabled");
        } catch (Exception e) {
        }

        try {
            statuses_count = json.getInt("statuses_count");
        } catch (Exception e) {
        }
        try {
            protectedUser = json.getBoolean("protected");

        } catch (Exception e) {
        }
        try {
            followers_count = json.getLong("followers_count");
        } catch (Exception e) {
        }
        try {
            friends_count = json.getLong("friends_count");
        } catch (Exception e) {
            friends_count = 0;
        }
        try {
            // The JSON key is spelled "favourites_count".
            favorites_count = json.getLong("favourites_count");
        } catch (Exception e) {
            favorites_count = 0;
        }
        try {
            following = json.getBoolean("following") ? 1 : 0;
        } catch (Exception e) {
            following = 0;
        }
        // Unlike description and website, timezone stays null when the key is absent and holds
        // "null" for a JSON null.
        timezone = jsonGet("timezone", json);

    }

    /**
     * Parses the same way as the one-argument constructor and attaches the given tweet; here a
     * missing "verified" is ignored silently.
     */
    public User(JSONObject json, Tweet status) throws TwitterException {
        try {
            id = json.getLong("id");
        } catch (Exception e) {
        }
        name = jsonGet("name", json);
        screenName = jsonGet("screen_name", json);
        try {
            verified = json.getBoolean("verified");

        } catch (Exception e) {
        }
        tweet = status;
        location = jsonGet("location", json);
        try {
            description = jsonGet("description", json);
            if (description != null && description.equals("null")) {
                description = "";
            }
        } catch (Exception e) {
            description = "";
        }


        try {
            if (json.has("display_zone"))
                displayZone = json.getString("display_zone");
        } catch (Exception e) {
        }
        try {
            if (json.has("featured"))
                featured = json.getBoolean("featured");
        } catch (Exception e) {
            featured = false;
        }
        
        String img = jsonGet("profile_image_url", json);
        
        profileImageUrl = img == null ? null : img;
 
        try {
            String url = jsonGet("url", json);
            website = url;
        } catch (Exception e) {
        }
        if (website == null || website.toString().compareTo("null") == 0) {
            website = "";
        }
        try {
            if (json.has("geo_enabled"))
                geolocation_enabled = json.getBoolean("geo_enabled");
        } catch (Exception e) {
        }

        try {
            statuses_count = json.getInt("statuses_count");
        } catch (Exception e) {
        }
        try {
            protectedUser = json.getBoolean("protected");

        } catch (Exception e) {
        }
        try {
            followers_count = json.getLong("followers_count");
        } catch (Exception e) {
        }
        try {
            friends_count = json.getLong("friends_count");
        } catch (Exception e) {
            friends_count = 0;
        }
        try {
            favorites_count = json.getLong("favourites_count");
        } catch (Exception e) {
            favorites_count = 0;
        }
        try {
            following = json.getBoolean("following") ? 1 : 0;
        } catch (Exception e) {
            following = 0;
        }
        timezone = jsonGet("timezone", json);

    }

    /**
     * Returns null only when the key is missing; any present value, including numbers and nested
     * objects, comes back as its toString text.
     */
    protected static String jsonGet(String key, JSONObject json) {
        Object o = json.opt(key);
        return o == null ? null : o.toString();
    }

    /**
     * Shared by all instances: getUsers sets it after a paged response, getCursor reads it, and
     * parcels save and restore it.
     */
    static long current_cursor = -1;

    /**
     * Blank input returns an immutable empty list.
     */
    public static List<User> getUsers(String result) throws TwitterException {
        List<User> users;
        if (result.trim().equals("")) {
            return Collections.emptyList();
        }

        try {
            JSONObject paging_obj;
            JSONArray users_obj;
            users = new ArrayList<User>();
            try {
                paging_obj = new JSONObject(result);
                users_obj = paging_obj.getJSONArray("users");

                // The cursor changes only when the object form parses: it takes the next_cursor
                // value, or -1 when that key is absent. Example: {"users":[...],"next_cursor":123}
                // sets it to 123.
                if (paging_obj.has("next_cursor"))
                    current_cursor = paging_obj.getLong("next_cursor");
                else current_cursor = -1;
            } catch (JSONException e) {

                e.printStackTrace();
                // Falls back to reading the whole text as a bare array and leaves the cursor
                // unchanged; if this also fails, the JSONException becomes a TwitterException.
                users_obj = new JSONArray(result);
            }



            JSONObject obj;
            User u;
            for (int i = 0; i < users_obj.length(); i++) {
                obj = users_obj.getJSONObject(i);
                // Each user is built without a tweet, through the two-argument constructor.
                u = new User(obj, (Tweet) null);
                users.add(u);
            }

        } catch (JSONException e) {
            throw new TwitterException(e);
        }
        return users;
    }

    public static long getCursor() {
        return current_cursor;
    }


    /**
     * Example: screen name "abc" with id 42 gives "abc_42" followed by SimpleMD5.MD5 of the image
     * URL, so a new image URL gives a new key.
     */
    public String getAvatarHash() {
        return screenName + "_" + id + SimpleMD5.MD5(profileImageUrl);
    }

    public String getDescription() {
        return description;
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

    public boolean isProtectedUser() {
        return protectedUser;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents flag is reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.description);
        out.writeLong(this.id);
        out.writeString(this.location);
        out.writeString(this.name);
        out.writeString(this.profileImageUrl);
        // Booleans are written as 1 or 0 and read back with "> 0" by the Parcel constructor.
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
        out.writeInt(featured ? 1 : 0);
        // The tweet is null for users built by getUsers; the Parcel constructor reads it back with
        // Tweet's class loader.
        out.writeParcelable(tweet, 0);
        out.writeString(displayZone);
        out.writeLong(current_cursor);
        out.writeInt(verified ? 1 : 0);
    }

    /**
     * The Parcelable framework uses this creator to rebuild users from a Parcel and to allocate
     * typed arrays of them.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public String toString() {
        return screenName;
    }

    /**
     * Set only from the JSON "display_zone" key or from a parcel; it stays null otherwise.
     */
    private String displayZone;

	public boolean isFeatured() {
		return featured;
	}

	public String getDisplayZone() {
		return displayZone;
	}


}
