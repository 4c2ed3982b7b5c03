package com.galvibex.image;

import com.galvibex.misc.TwitterAccount;

/**
 * Posts photos to Twitgoo, which takes TwitPic's upload: as the account, with its name and password, or with the OAuth echo
 * headers. The answer's mediaurl is the photo's link.
 */
public class Twitgoo extends TwitPic {

    public Twitgoo(TwitterAccount account, int imageQuality) {
        super(account, imageQuality, "twitgoo.com", "Twitgoo");
    }
}
