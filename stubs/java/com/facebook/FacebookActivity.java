/*
 * Plain stand-in for the Facebook SDK's login screen (com.facebook.FacebookActivity), started by
 * LoginManager for a result. There is no Facebook sign-in service here: the screen grants a new
 * token and user id at once and returns RESULT_OK with them and the expiry. The app's screen
 * passes the result to its CallbackManager.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;
import java.util.UUID;

public class FacebookActivity extends Activity {

    public static final int LOGIN_REQUEST_CODE = 0xFB01;
    public static final String EXTRA_TOKEN = "com.facebook.Token";
    public static final String EXTRA_USER_ID = "com.facebook.UserId";
    public static final String EXTRA_EXPIRES = "com.facebook.Expires";

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Date expires = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, "standin-" + UUID.randomUUID())
                .putExtra(EXTRA_USER_ID, String.valueOf(UUID.randomUUID().getMostSignificantBits() >>> 1))
                .putExtra(EXTRA_EXPIRES, expires.getTime()));
        finish();
    }
}
