package com.galvibex.image;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.widget.EditText;

import com.galvibex.GalvibexPreferences;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.xml.sax.InputSource;

/**
 * Posts photos to TweetPhoto as the account: with its name and password, or with the OAuth echo
 * headers, which TweetPhoto checks against the XML form of verify_credentials. Its answer names
 * the photo's link in MediaUrl.
 */
public class TweetPhoto extends PhotoProvider {

    private static final String UPLOAD_URL = "http://tweetphotoapi.com/api/upload.aspx";
    private static final String SECURE_UPLOAD_URL = "https://tweetphotoapi.com/api/upload.aspx";

    private final String apikey = "YOUR_TWEETPHOTO_API_KEY";

    public TweetPhoto(TwitterAccount account, int imageQuality) {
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
            vars = asMap("username", name, "password", password, "message", caption, "api_key", apikey);
        } else {
            vars = asMap("message", caption, "api_key", apikey, "isoauth", "true");
        }
        return postPhoto(filename, galvibexActivity, m, vars, UPLOAD_URL, SECURE_UPLOAD_URL, header);
    }

    @Override
    public String parseResponse(String xmlreponse) {
        try {
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
            dbfactory.setNamespaceAware(true);
            DocumentBuilder domparser = dbfactory.newDocumentBuilder();
            return domparser.parse(new InputSource(new StringReader(xmlreponse))).getElementsByTagName("MediaUrl").item(0).getFirstChild().getNodeValue();
        } catch (Exception e) {
            throw new TwitterException(e);
        }
    }

    @Override
    public String getServiceName() {
        return "TweetPhoto";
    }
}
