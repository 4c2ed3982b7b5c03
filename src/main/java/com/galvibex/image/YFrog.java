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
 * Posts photos to yfrog as the account: with its name and password, or over HTTPS with the OAuth
 * echo headers, which yfrog checks against the XML form of verify_credentials. The answer's
 * mediaurl is the photo's link.
 */
public class YFrog extends PhotoProvider {

    private static final String UPLOAD_URL = "https://yfrog.com/api/upload";
    private static final String XAUTH_UPLOAD_URL = "https://yfrog.com/api/xauth_upload";

    private final String apikey = "YOUR_YFROG_API_KEY";

    public YFrog(TwitterAccount account, int imageQuality) {
        super(account, imageQuality);
    }

    @Override
    public boolean needXMLSignature() {
        return true;
    }

    @Override
    public String uploadPhoto(String filename, Activity galvibexActivity, GalvibexPreferences prefs, Handler m, EditText textMessage,
            ProgressDialog progressDialog, String caption, Header[] header) throws TwitterException, IOException {
        Map<String, String> vars;
        if (header == null) {
            vars = asMap("username", name, "password", password, "source", "galvibex", "key", apikey, "message", caption);
        } else {
            vars = asMap("source", "galvibex", "key", apikey, "message", caption);
        }
        return postPhoto(filename, galvibexActivity, m, vars, header == null ? UPLOAD_URL : XAUTH_UPLOAD_URL, null, header);
    }

    @Override
    public String getServiceName() {
        return "yfrog";
    }
}
