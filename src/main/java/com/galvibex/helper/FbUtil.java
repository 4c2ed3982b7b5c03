/*
 * Logs the user in with the Facebook SDK when no usable access token exists and stores the
 * account's id and name in the app preferences. handleFacebookEnable picks the activity or the
 * fragment as login host and registers an FbCallback on the shared LoginManager through the
 * caller's CallbackManager. It then starts a read-permission login; a valid token skips login and
 * reports onSuccess straight away. After a successful login started from a fragment, FbCallback
 * calls fetchUser, an asynchronous Graph request whose reply is written to preferences.
 */
package com.galvibex.helper;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galvibex.UberSocialApplication;
import com.galvibex.GalvibexCustomization;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FbUtil {
    public static void fetchUser(final AccessToken accessToken) {
        // Requests the node "/" plus the user id with no extra parameters. The reply arrives on
        // the callback after executeAsync, so the preferences are not yet set when fetchUser
        // returns.
        GraphRequest request = new GraphRequest(accessToken, "/" + accessToken.getUserId(), null, HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        try {
                            String rawResponse = response.getRawResponse();
                            // An error response or a null body leaves the stored id and name
                            // unchanged.
                            if (response.getError() != null)
                                return;
                            if (rawResponse == null)
                                return;
                            JSONObject json = new JSONObject(rawResponse);

                            // optString does not throw for a missing field, so a reply without
                            // "id" or "name" still saves a default value in its place.
                            final String fbID = json.optString("id");
                            final String fbName = json.optString("name");
                            UberSocialApplication.getApp().getPrefs().setFbUserName(fbName);
                            UberSocialApplication.getApp().getPrefs().setFbUserId(fbID);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        request.executeAsync();
    }

    public interface FbLoginListener {
        void onLogin(LoginResult loginResult);

        void onCancel();

        void onSuccess();

        void onError(FacebookException exception);
    }

    /**
     * Adapts the SDK's login callback to FbLoginListener; fragment is null when login was started
     * from an activity.
     */
    static class FbCallback implements FacebookCallback<LoginResult> {

        private Fragment fragment;
        private FbLoginListener listener;

        public FbCallback(Fragment fragment, FbLoginListener listener) {
            this.fragment = fragment;
            this.listener = listener;
        }

        public FbCallback(FbLoginListener listener) {
            this(null, listener);
        }

        @Override
        public void onCancel() {
            if(listener != null)
                listener.onCancel();
        }

        @Override
        public void onError(FacebookException exception) {
            if(listener != null)
                listener.onError(exception);
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            // onSuccess is sent for every successful login, but fetchUser and onLogin run only
            // when a fragment was given, so logins started from an activity never store the user's
            // id and name here.
            if(listener != null)
                listener.onSuccess();
            if(fragment != null) {
                fetchUser(loginResult.getAccessToken());
                if(listener != null)
                    listener.onLogin(loginResult);
            }
        }
    }

    /**
     * The public overloads pass exactly one of activity and fragment as non-null; if both were
     * set, the activity would win.
     */
    private static void handleFacebookEnable(final Activity activity, final Fragment fragment, CallbackManager callbackManager, FbLoginListener loginListener) {
        FbCallback callback;

        if(activity != null){
            callback = new FbCallback(loginListener);
        }else{
            callback = new FbCallback(fragment, loginListener);
        }


        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        LoginManager loginManager = LoginManager.getInstance();
        List<String> permissionNeeds = Arrays.asList(GalvibexCustomization.FACEBOOK_READ_PERMISSIONS);

        // A missing or expired token triggers a fresh login. Its result reaches callback only
        // through callbackManager, which the caller must feed with activity results.
        if (accessToken == null || accessToken.isExpired()) {
            loginManager.registerCallback(callbackManager, callback);

            if (activity!=null){
                loginManager.logInWithReadPermissions(activity, permissionNeeds);
            }else {
                loginManager.logInWithReadPermissions(fragment, permissionNeeds);
            }

        } else {
            // With a live token, onSuccess is called immediately, and neither fetchUser nor
            // onLogin runs.
            if (loginListener != null)
                loginListener.onSuccess();
        }
    }

    public static void handleFacebookEnable(Fragment fragment, CallbackManager callbackManager, FbLoginListener loginListener){
        handleFacebookEnable(null, fragment, callbackManager, loginListener);
    }

    public static void  handleFacebookEnable(Activity activity, CallbackManager callbackManager, FbLoginListener loginListener){
        handleFacebookEnable(activity, null, callbackManager, loginListener);
    }

}
