/*
 * Builds the posting settings screen, where the signature entry opens SignatureActivity and the
 * Facebook posting checkbox starts a Facebook login when no unexpired access token exists. The
 * callbackManager created in onCreate is shared by that login flow and by onActivityResult, which
 * forwards activity results to it so the login can report its outcome. An AccessTokenTracker, also
 * made in onCreate and stopped in onDestroy, sends token changes to onSessionStateChange, which
 * only logs them.
 */
package com.galvibex.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.galvibex.R;
import com.galvibex.activity.SignatureActivity;
import com.galvibex.helper.FbUtil;
import com.galvibex.helper.RTLModeHelper;
import com.solronex.helper.UCLogger;

public class PostingFragment extends BasePreferenceFragment {
    public static String TAG = "PreferencesView";

    /**
     * Created in onCreate and used both by FbUtil.handleFacebookEnable and by onActivityResult.
     */
    CallbackManager callbackManager;
    /**
     * Reports each change of the current Facebook token to onSessionStateChange until stopTracking
     * is called in onDestroy.
     */
    AccessTokenTracker accessTokenTracker;


    CheckBoxPreference facebookPostCheckBox;
    ListPreference urlShortenerPreference;

    @Override
    protected void setupPreferences() {
        super.setupPreferences();

        Preference signaturePref = findPreference("tweet_signature");
        // Returning true marks the click as handled once SignatureActivity has been started.
        signaturePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final Intent prefs = new Intent(getContext(), SignatureActivity.class);
                startActivity(prefs);

                return true;
            }
        });



        facebookPostCheckBox = (CheckBoxPreference) findPreference("default_post_to_facebook");

        // The token check does not look at newValue, so it runs whether the box is being checked
        // or unchecked, and returning true always stores the new value.
        facebookPostCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final AccessToken accessToken = AccessToken.getCurrentAccessToken();

                // Only a missing or expired token starts a login; with a valid token the change is
                // simply kept.
                if (accessToken == null || accessToken.isExpired()) {
                    FbUtil.handleFacebookEnable(getActivity(), callbackManager, new FbUtil.FbLoginListener() {
                        @Override
                        public void onLogin(LoginResult loginResult) {
                            onSessionStateChange(AccessToken.getCurrentAccessToken(), null);
                        }

                        @Override
                        public void onCancel() {
                            // Unchecks the box after a cancelled login so it no longer shows
                            // posting as on without a token; onError does the same.
                            facebookPostCheckBox.setChecked(false);
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            facebookPostCheckBox.setChecked(false);
                        }

                        @Override
                        public void onSuccess() {
                        }
                    });
                }

                return true;
            }
        });

        urlShortenerPreference = (ListPreference) findPreference("urlshortener_provider");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs after super so that the base class handles the result first, then lets the Facebook
        // SDK pick up the result of a login started from the checkbox.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        callbackManager = CallbackManager.Factory.create();

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                onSessionStateChange(currentAccessToken, null);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        accessTokenTracker.stopTracking();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RTLModeHelper.setRTLModeToView(getView());
    }

    private void onSessionStateChange(AccessToken currentAccessToken, Exception e){
        // Logs "closed: true" for a null or expired token and "closed: false" otherwise.
        UCLogger.i(TAG, "closed: " + (currentAccessToken == null || currentAccessToken.isExpired()));
    }

    @Override
    protected int getPreferencesXml() {
        return R.xml.preferences_posting;
    }

    @Override
    public int getTitleRes() {
        return R.string.prefs_header_posting;
    }
}
