/*
 * Gives the OAuth consumer key and secret, each chosen between two fixed strings by the static
 * IS_UBERSOCIAL_PRO flag.
 */
package com.galvibex.net.oauth;

import android.content.Context;

import com.galvibex.GalvibexCustomization;
import com.galvibex.helper.UberSocialPreferences;
import com.solronex.net.oauth.OAuthKeys;

public class Keys extends OAuthKeys {

    UberSocialPreferences preferences;

    public Keys(Context c){
        this.preferences = new UberSocialPreferences(c);
    }

    @Override
    public String getConsumerKey() {
        String key;

        // The same flag test appears in getConsumerSecret, so the key and secret always come from
        // the same pair: both pro or both standard.
        if (GalvibexCustomization.IS_UBERSOCIAL_PRO) {
            key = "YOUR_PRO_CONSUMER_KEY";
        } else {
            key = "YOUR_CONSUMER_KEY";
        }

        return key;
    }

    @Override
    public String getConsumerSecret() {
        String secret;

        if (GalvibexCustomization.IS_UBERSOCIAL_PRO) {
            secret = "YOUR_PRO_CONSUMER_SECRET";
        } else {
            secret = "YOUR_CONSUMER_SECRET";
        }

        return secret;
    }
}
