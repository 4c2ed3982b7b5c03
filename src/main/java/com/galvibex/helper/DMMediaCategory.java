/*
 * Lists direct-message media kinds, each carrying the string value that getName returns.
 */
package com.galvibex.helper;

public enum DMMediaCategory {

    IMAGE("dm_image"),
    GIF("dm_gif"),
    VIDEO("dm_video"),
    SIMPLE_GIF("tweet_gif");

    private String name;

    private DMMediaCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
