/*
 * Handles one account's user stream: parseJsonData2 receives each JSON message and acts only on
 * messages with a friends array or an event field, ignoring all others. Friend ids are parsed into
 * a long array and sent to listener.friendsList. Events are matched to UserStreamEvents by name
 * and given their target and source users. Favorite, retweet and quote events also carry a
 * target_object parsed as a Tweet, and list events one parsed as a TwitterList. The result goes to
 * listener.onUserStreamEvent.
 */
package com.galvibex.net.api.twitter.streaming;

import android.os.RemoteException;

import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.TwitterList;
import com.galvibex.model.twitter.User;
import com.solronex.helper.UCLogger;

import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class UserStream extends TwitterStream {

    private final static String TAG = "UserStream";

    public UserStream(TwitterAccount account) {
        super(account);
    }

    @Override
    protected void parseJsonData2(JSONObject object) throws JSONException, RemoteException {
        if (object.has("friends")) {
            // Friend ids are parsed only when a listener is set; otherwise the message is dropped.
            if (listener != null) {
                long[] friendIds = parseFriendsIds(object.getJSONArray("friends"));
                listener.friendsList(account, friendIds);
                return;
            }
        } else if (object.has("event")) {
            // Events are parsed even without a listener; the null check comes only at the end of
            // parseUserStreamEvent.
            parseUserStreamEvent(object);
            return;
        }
    }

    private long[] parseFriendsIds(JSONArray friends) throws JSONException {
        final long[] ids;
        // A null array yields an empty id array; getLong throws JSONException for an element that
        // cannot be read as a number.
        if(friends == null) {
            ids = new long[0];
        } else {
            final int length = friends.length();
            ids = new long[length];
            for (int i = 0; i < length; i++) {
                ids[i] = friends.getLong(i);
            }
        }
        return ids;
    }

    private void parseUserStreamEvent(JSONObject object) throws JSONException, RemoteException {
        UserStreamEvents type;
        try {
            // Example: "list_member_added" becomes LIST_MEMBER_ADDED; Locale.ROOT keeps the case
            // mapping independent of the device language.
            type = UserStreamEvents.valueOf(object.getString("event").toUpperCase(Locale.ROOT));
        }catch (IllegalArgumentException e) {
            // unknown event types are reported but not treated as a crash
            UCLogger.e(TAG, "Unsupported event detected!");
            // An unknown event name is logged and saved through HockeyApp's ExceptionHandler with
            // a note that it was handled, and the event is then dropped.
            ExceptionHandler.saveException(e, new CrashManagerListener() {
                @Override
                public String getDescription() {
                    return "Not a crash, exception was handled properly";
                }
            });
            return;
        }
        final UserStreamEvent event;
        // target and source are required, since getJSONObject throws JSONException when a key is
        // absent and that exception propagates to the caller.
        User target = new User(object.getJSONObject("target"));
        User source = new User(object.getJSONObject("source"));
        switch (type) {
            case BLOCK:
            case UNBLOCK:
            case FOLLOW:
            case MUTE:
            case UNFOLLOW:
            case ACCESS_REVOKED:
            case UNMUTE:
            case USER_UPDATE:
            case USER_SUSPEND:
            case USER_DELETE:
            // default shares this branch, so any constant not listed in another case also gets no
            // target object.
            default:
                event = new UserStreamEvent(type, target, source);
                break;
            // Favorite events and the retweet and quote events below parse target_object as a
            // Tweet in two identical blocks.
            case FAVORITE:
            case UNFAVORITE:
            {
                Tweet targetObject = Tweet.createFromJson(object.getJSONObject("target_object"));
                event = new UserStreamEvent(type, target, source, targetObject);
                break;
            }
            case FAVORITED_RETWEET:
            case RETWEETED_RETWEET:
            case QUOTED_TWEET:
            {
                Tweet targetObject = Tweet.createFromJson(object.getJSONObject("target_object"));
                event = new UserStreamEvent(type, target, source, targetObject);
                break;
            }
            case LIST_CREATED:
            case LIST_DESTROYED:
            case LIST_UPDATED:
            case LIST_MEMBER_ADDED:
            case LIST_MEMBER_REMOVED:
            case LIST_USER_SUBSCRIBED:
            case LIST_USER_UNSUBSCRIBED:
                // List events tie the parsed list to this stream's account.
                TwitterList targetObject = new TwitterList(object.getJSONObject("target_object"), this.account);
                event = new UserStreamEvent(type, target, source, targetObject);
                break;
        }
        if (this.listener != null) {
            listener.onUserStreamEvent(this.account, event);
        }
    }

    @Override
    public String getStreamAddress() {
        return "userstream.twitter.com";
    }

    @Override
    public String getApiEndpoint() {
        return "user.json";
    }
}
