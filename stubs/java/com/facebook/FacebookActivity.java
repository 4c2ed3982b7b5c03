/*
 * Plain stand-in for the Facebook SDK's login screen (com.facebook.FacebookActivity), started by
 * LoginManager for a result. There is no Facebook sign-in service here: the screen grants a new
 * token at once, asks graph.facebook.com (GET /me with that token) whose user it is, and returns
 * RESULT_OK with the token, the user id and the expiry, or with the Graph error's message. Back
 * returns RESULT_CANCELED. The app's screen passes the result to its CallbackManager.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookActivity extends Activity {

    public static final int LOGIN_REQUEST_CODE = 0xFB01;
    public static final String EXTRA_TOKEN = "com.facebook.Token";
    public static final String EXTRA_USER_ID = "com.facebook.UserId";
    public static final String EXTRA_EXPIRES = "com.facebook.Expires";
    public static final String EXTRA_ERROR = "com.facebook.Error";

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String token = "standin-" + UUID.randomUUID();
        final Date expires = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle fields = new Bundle();
                fields.putString("fields", "id,name");
                GraphResponse response = new GraphRequest(new AccessToken(token, null, expires), "/me", fields,
                        HttpMethod.GET).executeAndWait();
                final Intent result = new Intent();
                String userId = null;
                if (response.getError() == null && response.getRawResponse() != null) {
                    try {
                        userId = new JSONObject(response.getRawResponse()).optString("id", null);
                    } catch (JSONException e) {
                        result.putExtra(EXTRA_ERROR, e.getMessage());
                    }
                } else {
                    result.putExtra(EXTRA_ERROR, response.getError() != null
                            ? String.valueOf(response.getError().getErrorMessage()) : "No answer from graph.facebook.com");
                }
                if (userId != null) {
                    result.putExtra(EXTRA_TOKEN, token).putExtra(EXTRA_USER_ID, userId)
                            .putExtra(EXTRA_EXPIRES, expires.getTime());
                } else if (!result.hasExtra(EXTRA_ERROR)) {
                    result.putExtra(EXTRA_ERROR, "graph.facebook.com named no user for the token");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            setResult(RESULT_OK, result);
                            finish();
                        }
                    }
                });
            }
        }, "FacebookLogin").start();
    }
}
