package com.solronex.model.twitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of friendships/lookup: how the signed-in user is connected to one user.
 */
public class FriendshipLookupStatus {

    /**
     * The entry's "connections" list, e.g. ["following", "followed_by"].
     */
    public static class Connections {

        private final boolean following;

        Connections(JSONArray connections) throws JSONException {
            boolean found = false;
            for (int i = 0; i < connections.length(); i++) {
                if ("following".equals(connections.getString(i))) found = true;
            }
            following = found;
        }

        public boolean isFollowing() {
            return following;
        }
    }

    private final Connections connections;

    /**
     * A missing "connections" throws JSONException.
     */
    public FriendshipLookupStatus(JSONObject json) throws JSONException {
        connections = new Connections(json.getJSONArray("connections"));
    }

    public Connections getConnections() {
        return connections;
    }
}
