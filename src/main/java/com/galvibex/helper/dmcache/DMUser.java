/*
 * A plain mutable holder for the user data that the direct message cache keeps for a sender or
 * recipient. The cache manager fills it through the no-argument constructor and the setters, keys
 * it by user id in its memory cache, and copies the names and avatar into each message.
 */
package com.galvibex.helper.dmcache;

/**
 * Contain user data for direct messages.
 *
 */
public class DMUser {

    private long userId;

    private String name;

    private String screenname;

    private String profileAvatar;

    /**
     * Despite its name, this holds the time in milliseconds when the data was fetched. The cache
     * manager counts the entry as expired once the current time minus this value exceeds four
     * hours.
     */
    private long expiryTime;

    public DMUser(long userId, String name, String screenname, String profileAvatar, long expiryTime) {
        this.userId = userId;
        this.name = name;
        this.screenname = screenname;
        this.profileAvatar = profileAvatar;
        this.expiryTime = expiryTime;
    }

    /**
     * Leaves userId and expiryTime at 0 and the strings null until the setters fill them.
     */
    public DMUser() {
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public String getName() {
        return name;
    }

    public String getProfileAvatar() {
        return profileAvatar;
    }

    public String getScreenname() {
        return screenname;
    }

    public long getUserId() {
        return userId;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProfileAvatar(String profileAvatar) {
        this.profileAvatar = profileAvatar;
    }

    public void setScreenname(String screenname) {
        this.screenname = screenname;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        // Lists every field; the cache manager writes this string into its debug logs.
        return "DMUser{" +
                "userId=" + userId +
                ", name='" + name + '\'' +
                ", screenname='" + screenname + '\'' +
                ", profileAvatar='" + profileAvatar + '\'' +
                ", expiryTime=" + expiryTime +
                '}';
    }
}
