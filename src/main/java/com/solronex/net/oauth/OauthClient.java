/*
 * Supplies a user's OAuth token pair and holds the signing key cached by OAuthKeys.
 */
package com.solronex.net.oauth;

import javax.crypto.spec.SecretKeySpec;

public interface OauthClient {

    String getOAUTHToken();

    String getOAUTHSecret();

    SecretKeySpec getSecretKeySpec();

    void setSecretKeySpec(SecretKeySpec secretKeySpec);

}
