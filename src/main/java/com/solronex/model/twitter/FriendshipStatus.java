package com.solronex.model.twitter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The relationship of the signed-in user (the "source" of friendships/show) to another user.
 */
public class FriendshipStatus {

    public enum STATUS {
        NOT_FOLLOWING, FOLLOWING, FOLLOWED, FRIENDS
    }

    private final STATUS followStatus;
    private final boolean blocking;
    private final boolean canDm;

    /**
     * Reads the "relationship" object; its "source" must hold "following", "followed_by",
     * "blocking" and "can_dm", or JSONException is thrown.
     */
    public FriendshipStatus(JSONObject relationship) throws JSONException {
        JSONObject source = relationship.getJSONObject("source");
        boolean following = source.getBoolean("following");
        boolean followedBy = source.getBoolean("followed_by");
        if (following) {
            followStatus = followedBy ? STATUS.FRIENDS : STATUS.FOLLOWING;
        } else {
            followStatus = followedBy ? STATUS.FOLLOWED : STATUS.NOT_FOLLOWING;
        }
        blocking = source.getBoolean("blocking");
        canDm = source.getBoolean("can_dm");
    }

    public STATUS getFollowStatus() {
        return followStatus;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public boolean isCanDm() {
        return canDm;
    }
}
