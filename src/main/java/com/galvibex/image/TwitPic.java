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
 * Posts photos to TwitPic as the account: with its name and password, or with the OAuth echo headers. The answer's mediaurl is the photo's link.
 */
public class TwitPic extends PhotoProvider {

    private final String host;
    private final String serviceName;

    public TwitPic(TwitterAccount account, int imageQuality) {
        this(account, imageQuality, "twitpic.com", "TwitPic");
    }

    /** A host that takes the same upload as TwitPic at /api/upload. */
    protected TwitPic(TwitterAccount account, int imageQuality, String host, String serviceName) {
        super(account, imageQuality);
        this.host = host;
        this.serviceName = serviceName;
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
        return postPhoto(filename, galvibexActivity, m, vars, "http://" + host + "/api/upload", "https://" + host + "/api/upload", header);
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }
}
