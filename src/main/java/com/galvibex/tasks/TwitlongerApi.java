/*
 * Posts long messages to the Twitlonger web API and expands Twitlonger links in tweets back into
 * their full text. post sends the task's fields as a form, parses the XML reply through
 * parseResponse and rewrites the caller's task with the returned content and message id; set then
 * reports the posted tweet's id for that message id. get finds a message id in either link form,
 * fetches the stored text and returns it through parseResponseContent, falling back to its input
 * on any failure. Both parsers turn an error element, or any parse problem, into a
 * TwitterException.
 */
package com.galvibex.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.velratra.android.transport.HttpTransport;
import com.galvibex.misc.TwitterException;
import com.galvibex.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TwitlongerApi extends TweetShortenerAPI {

    private static final String TAG = "TwitlongerApi";

    private static final String API_NAME = "twidroyd";
    private static final String API_KEY = "YOUR_TWITLONGER_API_KEY";
    /**
     * Group 1 captures the alphanumeric message id that get sends to the read endpoint; this
     * short-link form is tried before the second pattern.
     */
    public static final Pattern TWITLONGER_MATCHER = Pattern
            .compile("http://tl.gd/([A-Za-z0-9]+)");
    public static final Pattern TWITLONGER_MATCHER2 = Pattern
            .compile("http://www.twitlonger.com/show/([A-Za-z0-9]+)");

    /**
     * Mutates the passed task, not this object: on success task.message is replaced by the
     * service's content and task.message_id is filled, and that new message is returned. Returns
     * null when form encoding fails, no response arrives, or any exception is thrown, including
     * the TwitterException parseResponse raises for an error element.
     */
    @Override
    public String post(TweetShortenerAPI task) {
        HttpPost method = new HttpPost("http://www.twitlonger.com/api_post");
        ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
        pairs.add(new BasicNameValuePair("application", API_NAME));
        pairs.add(new BasicNameValuePair("api_key", API_KEY));
        pairs.add(new BasicNameValuePair("username", task.account
                .getUsername()));
        pairs.add(new BasicNameValuePair("message", task.message));
        // A reply id of 0 or less means no reply, so the field is left out of the form.
        if (task.in_reply > 0) {
            pairs.add(new BasicNameValuePair("in_reply", String
                    .valueOf(task.in_reply)));
        }
        // Sent independently of in_reply, so a reply user can go without a reply id.
        if (task.in_reply_user != null) {
            pairs.add(new BasicNameValuePair("in_reply_user",
                    task.in_reply_user));
        }

        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs,
                    "UTF-8");
            method.setEntity(entity);
        }
        catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }
        HttpResponse response;
        try {

            response = HttpTransport.httpClient.execute(method);
            if (response != null) {
                String page = HttpTransport.getResponse(response.getEntity());
                // Must run before the return, because it is what overwrites task.message with the
                // service's text.
                parseResponse(page, task);
                return task.message;
            }
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Links the id of the posted tweet to the Twitlonger message.
     *
     * @param message_id Twitlonger message id
     * @param tweet_id id of the posted tweet
     */
    @Override
    public void set(String message_id, long tweet_id) {
        HttpPost method = new HttpPost("http://www.twitlonger.com/api_set_id");
        ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
        pairs.add(new BasicNameValuePair("application", API_NAME));
        pairs.add(new BasicNameValuePair("api_key", API_KEY));
        pairs.add(new BasicNameValuePair("message_id", message_id));
        pairs.add(new BasicNameValuePair("twitter_id", String
                .valueOf(tweet_id)));

        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs,
                    "UTF-8");
            method.setEntity(entity);
        }
        catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // The response is neither read nor checked, and network failures are only printed, so the
        // caller cannot tell whether the id was linked.
        try {

            HttpTransport.httpClient.execute(method);
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Joins the values of every child node of the first content element, so text split over
     * several nodes comes back whole; coalescing turns CDATA into text merged with its neighbours.
     * An error element becomes a TwitterException with its text, and a missing content element
     * fails inside the try and is rethrown wrapped as TwitterException.
     */
    public static String parseResponseContent(String xmlresponse) {
        Document doc;
        try {
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory
                    .newInstance();
            dbfactory.setNamespaceAware(true);
            dbfactory.setCoalescing(true);
            dbfactory.setExpandEntityReferences(true);
            DocumentBuilder domparser = dbfactory.newDocumentBuilder();
            doc = domparser.parse(new InputSource(new StringReader(xmlresponse)));

            NodeList rsp_elem = doc.getElementsByTagName("error");
            if (rsp_elem.getLength() > 0)
                throw new TwitterException(rsp_elem.item(0)
                        .getTextContent());
            NodeList rsp_elem1 = doc.getElementsByTagName("content");
            StringBuffer res = new StringBuffer();
            for (int x = 0; x < (rsp_elem1.item(0).getChildNodes()).getLength(); x++) {
                res.append(rsp_elem1.item(0).getChildNodes().item(x).getNodeValue());
            }
            Log.i(TAG, "final Message: " + res.toString());
            return (res.toString());
        }
        catch (Exception e) {
            throw new TwitterException(e);
        }
    }

    /**
     * Only the first match is used, and the short-link pattern wins over the long form. Any
     * exception, including TwitterException from parsing, returns the original message unchanged,
     * as does a message with no link.
     */
    @Override
    public String get(String message) {
        try {
            Matcher m = TWITLONGER_MATCHER.matcher(message);
            String message_id;
            if (m.find()) {
                message_id = m.group(1);
                String reenhancedTweet = HttpTransport.apiGet(
                        HttpTransport.httpClient, "http://www.twitlonger.com/api_read/"
                                + message_id, null);
                return parseResponseContent(reenhancedTweet);
            }
            else {
                m = TWITLONGER_MATCHER2.matcher(message);
                if (m.find()) {
                    message_id = m.group(1);
                    String reenhancedTweet = HttpTransport.apiGet(
                            HttpTransport.httpClient, "http://www.twitlonger.com/api_read/"
                                    + message_id, null);
                    return parseResponseContent(reenhancedTweet);
                }
                else
                    return message;
            }
        }
        catch (Exception e) {
            return message;
        }
    }

    /**
     * Unlike parseResponseContent, reads only the first child of the content element. message_id
     * is set before message, so if the id lookup fails the task keeps both old values; if it
     * succeeds, set can later link this id to the tweet.
     */
    private static void parseResponse(String xmlresponse, TweetShortenerAPI t) {
        Document doc;
        try {
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory
                    .newInstance();
            dbfactory.setNamespaceAware(true);
            DocumentBuilder domparser = dbfactory.newDocumentBuilder();
            doc = domparser.parse(new InputSource(new StringReader(xmlresponse)));

            NodeList rsp_elem = doc.getElementsByTagName("error");
            if (rsp_elem.getLength() > 0)
                throw new TwitterException(rsp_elem.item(0)
                        .getTextContent());
            String twitlonger_message = doc.getElementsByTagName("content")
                    .item(0).getChildNodes().item(0).getNodeValue();
            t.message_id = doc.getElementsByTagName("id").item(0)
                    .getChildNodes().item(0).getNodeValue();
            t.message = twitlonger_message;
        }
        catch (Exception e) {
            throw new TwitterException(e);
        }
    }

    /**
     * res_message is a string resource id; the OK button only dismisses the dialog.
     */
    public static class TwitLongerErrorDialog extends AlertDialog {

        public TwitLongerErrorDialog(Context context, int res_message) {
            super(context);
            setTitle(context.getText(R.string.dialog_twitlonger_error_title));
            setMessage(context.getText(res_message));
            setButton(context.getText(R.string.general_ok),
                    new OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {
                            dismiss();
                        }
                    });
        }
    }

    @Override
    public String getServiceName() {
        return "Twitlonger";
    }



}
