package com.solronex.model.twitter;

/**
 * Twitter's limits for media uploads (help/configuration): the largest photo in bytes, the most
 * media per tweet, and the characters a media link takes in a tweet; -1 where unknown.
 */
public class TwitterMediaConfiguration {

    private long maxMediaSize;
    private int maxMediaCount;
    private int mediaUrlLength;

    public TwitterMediaConfiguration() {
    }

    public TwitterMediaConfiguration(long maxMediaSize, int maxMediaCount, int mediaUrlLength) {
        this.maxMediaSize = maxMediaSize;
        this.maxMediaCount = maxMediaCount;
        this.mediaUrlLength = mediaUrlLength;
    }

    public void setMaxMediaSize(long maxMediaSize) {
        this.maxMediaSize = maxMediaSize;
    }

    public void setMaxMediaCount(int maxMediaCount) {
        this.maxMediaCount = maxMediaCount;
    }

    public void setMediaUrlLength(int mediaUrlLength) {
        this.mediaUrlLength = mediaUrlLength;
    }
}
