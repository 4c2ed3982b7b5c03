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
 * Posts photos to Posterous as the account: with its name and password, or with the OAuth echo headers to its second API. The answer's mediaurl is the photo's link.
 */
public class Posterous extends PhotoProvider {

    private static final String UPLOAD_URL = "https://posterous.com/api/upload";
    private static final String UPLOAD_URL_OAUTH = "http://posterous.com/api2/upload.xml";

    public Posterous(TwitterAccount account, int imageQuality) {
        super(account, imageQuality);
    }

    @Override
    public String uploadPhoto(String filename, Activity galvibexActivity, GalvibexPreferences prefs, Handler m, EditText textMessage,
            ProgressDialog progressDialog, String caption, Header[] header) throws TwitterException, IOException {
        Map<String, String> vars;
        if (header == null) {
            vars = asMap("username", name, "password", password, "source", "galvibex", "message", caption);
        } else {
            vars = asMap("source", "galvibex", "message", caption);
        }
        return postPhoto(filename, galvibexActivity, m, vars, header == null ? UPLOAD_URL : UPLOAD_URL_OAUTH, null, header);
    }

    @Override
    public String getServiceName() {
        return "Posterous";
    }
}
