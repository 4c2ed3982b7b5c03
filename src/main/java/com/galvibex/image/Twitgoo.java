package com.galvibex.image;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.widget.EditText;

import com.galvibex.GalvibexPreferences;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterException;

import java.io.IOException;
import java.util.Map;

import org.apache.http.Header;

/**
 * Posts photos to Twitgoo as the account: with its name and password, or with the OAuth echo headers. The answer's mediaurl is the photo's link.
 */
public class Twitgoo extends PhotoProvider {

    private static final String UPLOAD_URL = "http://twitgoo.com/api/upload";
    private static final String SECURE_UPLOAD_URL = "https://twitgoo.com/api/upload";

    public Twitgoo(TwitterAccount account, int imageQuality) {
        super(account, imageQuality);
    }

    @Override
    public String uploadPhoto(String filename, Activity galvibexActivity, GalvibexPreferences prefs, Handler m, EditText textMessage,
            ProgressDialog progressDialog, String caption, Header[] header) throws TwitterException, IOException {
        Map<String, String> vars;
        if (header == null) {
            vars = asMap("username", name, "password", password, "message", caption);
        } else {
            vars = asMap("message", caption);
        }
        return postPhoto(filename, galvibexActivity, m, vars, UPLOAD_URL, SECURE_UPLOAD_URL, header);
    }

    @Override
    public String getServiceName() {
        return "Twitgoo";
    }
}
