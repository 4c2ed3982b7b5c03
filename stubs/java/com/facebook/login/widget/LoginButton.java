/*
 * Stand-in for the Facebook SDK's LoginButton (com.facebook.login.widget), written from the app's
 * callers: a button that logs in through LoginManager (from the fragment set with setFragment,
 * else from its activity) with the read permissions given, or logs out while a valid token is
 * current. Its label follows the current token.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private Fragment fragment;
    private List<String> readPermissions = new ArrayList<String>();
    private AccessTokenTracker tokenTracker;

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        updateLabel();
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccessToken current = AccessToken.getCurrentAccessToken();
                if (current != null && !current.isExpired()) {
                    LoginManager.getInstance().logOut();
                } else if (fragment != null) {
                    LoginManager.getInstance().logInWithReadPermissions(fragment, readPermissions);
                } else {
                    LoginManager.getInstance().logInWithReadPermissions(activity(), readPermissions);
                }
            }
        });
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    private Activity activity() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    private void updateLabel() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        setText(current != null && !current.isExpired() ? "Log out" : "Log in with Facebook");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateLabel();
        tokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                updateLabel();
            }
        };
    }

    @Override
    protected void onDetachedFromWindow() {
        if (tokenTracker != null) {
            tokenTracker.stopTracking();
            tokenTracker = null;
        }
        super.onDetachedFromWindow();
    }
}
