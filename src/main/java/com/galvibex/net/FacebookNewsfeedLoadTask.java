/*
 * Runs one Facebook Graph API call in the background, chosen by the mode given to the constructor:
 * loading a feed page, loading comments, liking or unliking, posting a comment, or checking
 * whether a user id appears in a returned list. doInBackground keeps the first Bundle as the
 * request parameters, and sendRequest calls the request method for the mode and then its parser,
 * which fills a result Bundle. Any step can store a FacebookException in a shared field.
 * onPostExecute then calls onDownloadingFailed instead of a success callback, and otherwise picks
 * the success callback by the listener's interface type.
 */
package com.galvibex.net;

import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.galvibex.R;
import com.galvibex.fragments.base.BaseUberSocialFragment;
import com.galvibex.model.facebook.FacebookCommentModel;
import com.galvibex.model.facebook.FacebookNewsModel;
import com.galvibex.net.api.facebook.FacebookException;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookNewsfeedLoadTask extends AsyncTask<Bundle, Void, Bundle> {

    private static final String TAG = "FacebookNewsfeedLoadTask";

    public static final int MODE_LOAD_NEWS = 1;
    public static final int MODE_LIKE_THIS = 2;
    public static final int MODE_UNLIKE_THIS = 3;
    public static final int MODE_ADD_COMMENT = 5;
    public static final int MODE_CHECK_LIKE_POSSIBILITY = 6;
    public static final int MODE_LOAD_COMMENTS = 7;

    public static final String QUERY_ME_HOME = "me/feed";
    /**
     * Held weakly and used only to read the connection error text; once the fragment is gone,
     * get() yields null, the getString call throws inside the nested try, and that catch sets no
     * error.
     */
    private WeakReference<BaseUberSocialFragment> owner;

    public static final String PARAM_UNTIL = "until";
    public static final String PARAM_LIMIT = "limit";
    public static final String PARAM_USER_ID = "uid";
    /**
     * Bundle key for the Graph API path; every request method checks for it before calling the
     * API.
     */
    public static final String PARAM_REQUEST_STRING = "paramRequestString";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_SUMMARY = "summary";
    public static final String PARAM_METHOD = "method";
    public static final String PARAM_QUERIES = "queries";
    public static final String RESULT_NEWS_LIST = "newsListResult";
    public static final String RESULT_COMMENTS_LIST = "commentsListResult";
    public static final String RESULT_STRING_RESULT = "stringResult";
    public static final String RESULT_BOOLEAN_RESULT = "booleanResult";
    public static final String RESULT_EXCEPTION = "exceptionResult";

    private static final String INCORRECT_PARAMS_TEXT = "List of parameters not containes all needeble parameters.";

    /**
     * Arguments in order: object id, picture size type ("thumbnail", "normal" or "album"), current
     * access token.
     */
    private static final String PICTURE_URL_TEMPLATE = "https://graph.facebook.com/%1$s/picture?type=%2$s&access_token=%3$s";


    private LoadTaskListener mTaskListener;
    /**
     * Any step may assign this, and a later assignment replaces an earlier one; non-null after the
     * background work means failure in onPostExecute.
     */
    private FacebookException mException = null;
    private final String mFbID;
    /**
     * Set from the Bundle passed to doInBackground without a copy, so changes made here, such as
     * loadNews adding "fields", also appear in the caller's Bundle.
     */
    private Bundle mParams;
    private int mRequestMode;

    /**
     * The listener must implement the sub-interface for the chosen mode, because onPostExecute
     * selects the success callback by interface type.
     */
    public FacebookNewsfeedLoadTask(BaseUberSocialFragment owner, String fbID, int mode, LoadTaskListener tl) {
        super();
        mFbID = fbID;
        mTaskListener = tl;
        mRequestMode = mode;
        this.owner = new WeakReference<BaseUberSocialFragment>(owner);
    }

    /**
     * Each case runs the network call and then its parser; a mode not listed returns an empty
     * Bundle and makes no call.
     */
    private Bundle sendRequest() {
        Bundle result = new Bundle();
        switch (mRequestMode) {
            case MODE_LOAD_NEWS:
                String res = loadNews();
                // The Bundle from the parser already holds the post list and, when there is a next
                // page, its limit and until values.
                result = handleNewsLoadingResult(res);
                break;
            case MODE_ADD_COMMENT:
                res = addComment();
                // A null response still reaches the parser, which records an error; the stored id
                // is "" when none is found.
                String commentID = handleCommentAddedResult(res);
                result.putString(RESULT_STRING_RESULT, commentID);
                break;
            case MODE_LOAD_COMMENTS:
                res = LoadComments();
                ArrayList<FacebookCommentModel> commentsList = handleCommentsLoadingResult(res);
                result.putParcelableArrayList(RESULT_COMMENTS_LIST, commentsList);
                break;
            case MODE_LIKE_THIS:
            case MODE_UNLIKE_THIS:
                res = doLikeOrUnlike();
                // parseBoolean is true only for "true" in any letter case, so null or any other
                // text becomes false.
                boolean boolResult = Boolean.parseBoolean(res);
                result.putBoolean(RESULT_BOOLEAN_RESULT, boolResult);
                break;
            case MODE_CHECK_LIKE_POSSIBILITY:
                res = checkLikesPossibility();
                boolResult = handleLikePossibilityResult(res);
                result.putBoolean(RESULT_BOOLEAN_RESULT, boolResult);
            default:
                break;
        }
        return result;
    }

    /**
     * Requires both the path and PARAM_LIMIT; the whole parameter Bundle goes out as GET
     * parameters. Returns the raw body, or null when a key is missing or the call throws.
     */
    private String LoadComments() {
        if (!mParams.containsKey(PARAM_REQUEST_STRING) || !mParams.containsKey(PARAM_LIMIT)) {
            mException = new FacebookException(INCORRECT_PARAMS_TEXT, ErrorTypes.ERROR_NETWORK_UNRECOVERABLE);
            return null;
        }
        String result = null;
        try {
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                    mParams.getString(PARAM_REQUEST_STRING), mParams,
                    HttpMethod.GET);
            GraphResponse response = request.executeAndWait();
            result = response.getRawResponse();
        } catch (Exception e) {
            // The nested try keeps a cleared owner reference from escaping as an exception.
            try {
                mException = new FacebookException(this.owner.get().getString(R.string.connection_error));
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The same path is sent as POST to like and as DELETE to unlike; the raw body is then reduced
     * to its "success" value.
     */
    private String doLikeOrUnlike() {
        String result = null;
        if (!mParams.containsKey(PARAM_REQUEST_STRING)) {
            mException = new FacebookException(INCORRECT_PARAMS_TEXT, ErrorTypes.ERROR_NETWORK_UNRECOVERABLE);
        } else {
            try {
                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                        mParams.getString(PARAM_REQUEST_STRING));
                if (this.mRequestMode == MODE_LIKE_THIS) {
                    request.setHttpMethod(HttpMethod.POST);
                    GraphResponse response = request.executeAndWait();
                    result = response.getRawResponse();
                }
                if (this.mRequestMode == MODE_UNLIKE_THIS) {
                    request.setHttpMethod(HttpMethod.DELETE);
                    GraphResponse response = request.executeAndWait();
                    result = response.getRawResponse();
                }
            } catch (Exception e) {
                try {
                    mException = new FacebookException(this.owner.get().getString(R.string.connection_error));
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        // A body like {"success":true} yields "true"; a JSON body without the key yields null; a
        // body that is not JSON is returned unchanged.
        if (result != null) {
            try {
                result = new JSONObject(result).optString("success", null);
            } catch (JSONException ignored) {
            }
        } else {
            // A null result, from a missing path or a failed call, replaces any earlier error with
            // the connection error and returns "false".
            try {
                mException = new FacebookException(this.owner.get().getString(R.string.connection_error));
            } catch (Exception e) {
                e.printStackTrace();
            }
            result = "false";
        }
        return result;
    }

    /**
     * Returns "" rather than null when the path or user id is missing, so the parser still runs on
     * it.
     */
    private String checkLikesPossibility() {
        String result = "";
        if (!mParams.containsKey(PARAM_REQUEST_STRING) || !mParams.containsKey(PARAM_USER_ID)) {
            mException = new FacebookException(INCORRECT_PARAMS_TEXT, ErrorTypes.ERROR_NETWORK_UNRECOVERABLE);
            return result;
        }
        try {
            if (mRequestMode == MODE_CHECK_LIKE_POSSIBILITY) {
                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                        mParams.getString(PARAM_REQUEST_STRING), mParams,
                        HttpMethod.GET);
                GraphResponse response = request.executeAndWait();
                result = response.getRawResponse();
            }
        } catch (Exception e) {
            try {
                mException = new FacebookException(this.owner.get().getString(R.string.connection_error));
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Collects the "id" of each entry under "data" and reports whether the requested user id is
     * among them; for example, data [{"id":"12"},{"id":"34"}] with uid "34" gives true. An "error"
     * object or "error_msg" records an error, but ids are still read. "" fails to parse and is
     * handled by handleException.
     */
    private boolean handleLikePossibilityResult(String res) {
        ArrayList<String> idList = new ArrayList<String>();
        if (res != null) {
            try {
                JSONObject json = new JSONObject(res);

                if (json.has("error")) {
                    JSONObject jsonErr = json.getJSONObject("error");
                    if (jsonErr.has("message")) {
                        mException = new FacebookException(jsonErr.getString("message"),
                                ErrorTypes.ERROR_NETWORK_RECOVERABLE);
                        mException.printStackTrace();
                    }
                }
                // When both error forms are present, this later assignment wins.
                if (json.has("error_msg")) {
                    mException = new FacebookException(json.getString("error_msg"),
                            ErrorTypes.ERROR_NETWORK_RECOVERABLE);
                    mException.printStackTrace();
                }

                if (json.has("data")) {
                    JSONArray jsonArray = json.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        if (jsonObj.has("id")) {
                            idList.add(jsonObj.getString("id"));
                        }
                    }
                }
            } catch (JSONException e) {
                mException = handleException(e, res);
                mException.printStackTrace();
            }
        }
        // A missing PARAM_USER_ID gives null here, which matches no id, so the result is false.
        return idList.contains(mParams.getString(PARAM_USER_ID));
    }

    /**
     * Requires the message and the path; the whole parameter Bundle, message included, is sent as
     * POST parameters.
     */
    private String addComment() {
        if (!mParams.containsKey(PARAM_MESSAGE) || !mParams.containsKey(PARAM_REQUEST_STRING)) {
            mException = new FacebookException(INCORRECT_PARAMS_TEXT, ErrorTypes.ERROR_NETWORK_UNRECOVERABLE);
            return null;
        }
        String result = null;
        try {
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                    mParams.getString(PARAM_REQUEST_STRING));
            request.setHttpMethod(HttpMethod.POST);
            request.setParameters(mParams);
            GraphResponse response = request.executeAndWait();
            result = response.getRawResponse();
        } catch (Exception e) {
            try {
                mException = new FacebookException(this.owner.get().getString(R.string.connection_error));
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return result;
    }

    /**
     * "data" is required; posts are added one by one, so a failure partway keeps the posts parsed
     * before it while the error is recorded. The list is always put into the result, empty for a
     * null body.
     */
    private Bundle handleNewsLoadingResult(String res) {
        ArrayList<FacebookNewsModel> newsList = new ArrayList<FacebookNewsModel>();
        Bundle result = new Bundle();
        if (res != null) {
            try {
                JSONObject json = new JSONObject(res);
                JSONArray jsonArray = json.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo = jsonArray.getJSONObject(i);
                    newsList.add(parseJSONObjectPost(jo));
                }
                if (json.has("paging")) {
                    JSONObject jpaging = json.getJSONObject("paging");
                    // The next-page URL's limit and until query values are copied into the result
                    // for the following request; for example, ...?limit=25&until=123 gives "25"
                    // and "123", and a missing value is stored as null.
                    if (jpaging.has("next")) {
                        String next = jpaging.getString("next");
                        Uri uri = Uri.parse(next);
                        result.putString(PARAM_LIMIT, uri.getQueryParameter(PARAM_LIMIT));
                        result.putString(PARAM_UNTIL, uri.getQueryParameter(PARAM_UNTIL));
                    }
                }
            } catch (JSONException e) {
                mException = handleException(e, res);
                mException.printStackTrace();
            }
        }
        result.putParcelableArrayList(RESULT_NEWS_LIST, newsList);
        return result;
    }

    /**
     * Parsing is all or nothing: one malformed comment leaves the returned list empty and records
     * an error.
     */
    private ArrayList<FacebookCommentModel> handleCommentsLoadingResult(String res) {

        ArrayList<FacebookCommentModel> commentsList = new ArrayList<FacebookCommentModel>();
        if (res != null) {
            try {
                commentsList = parseJSONObjectCommentsGraph(res);
            } catch (JSONException e) {
                mException = handleException(e, res);
                mException.printStackTrace();
            }
        }
        return commentsList;
    }

    /**
     * A null body passes the "" check, so the JSONObject constructor throws, and
     * handleException(e, null) reads it as "" and records the connection error with
     * ERROR_UNREACHABLE.
     */
    private String handleCommentAddedResult(String res) {
        String commentID = "";
        if (!"".equals(res)) {
            try {
                JSONObject jsonObj = new JSONObject(res);
                if (jsonObj.has("id")) {
                    commentID = jsonObj.getString("id");
                }
            } catch (Exception e) {
                mException = handleException(e, res);
                mException.printStackTrace();
            }
        }
        return commentID;
    }

    /**
     * Builds the error for a response that could not be parsed. For a JSON body it uses
     * error.message (possibly empty), with code ERROR_AUTH for type OAuthException and
     * ERROR_NETWORK_RECOVERABLE otherwise. A body that is not JSON, or null read as "", gives the
     * connection error text (empty once the fragment is gone) with ERROR_UNREACHABLE.
     */
    private FacebookException handleException(Exception e, String res) {
        int code = ErrorTypes.ERROR_NETWORK_RECOVERABLE;
        String message = "";
        FacebookException exception = null;
        if (res == null) {
            res = "";
        }
        try {
            JSONObject jObject = new JSONObject(res);
            if (jObject.has("error")) {
                JSONObject jsonError = jObject.getJSONObject("error");
                if (jsonError.has("message")) {
                    message = jsonError.getString("message");
                }
                if (jsonError.has("type") && "OAuthException".equals(jsonError.get("type"))) {
                    code = ErrorTypes.ERROR_AUTH;
                }
            }
            exception = new FacebookException(message, code);
        } catch (JSONException e1) {
            try {
                exception = new FacebookException(this.owner.get().getString(R.string.connection_error),
                        ErrorTypes.ERROR_UNREACHABLE);
                e1.printStackTrace();
            } catch (Exception e2) {
                exception = new FacebookException(message, ErrorTypes.ERROR_UNREACHABLE);
                e2.printStackTrace();
            }
        }
        return exception;
    }

    /**
     * Adds a field list to the parameters before the GET. Comments and likes are limited to one
     * item each with a summary, so counts come from summary.total_count rather than from the array
     * length.
     */
    private String loadNews() {
        String res = null;
        if (!mParams.containsKey(PARAM_REQUEST_STRING)) {
            mException = new FacebookException(INCORRECT_PARAMS_TEXT, ErrorTypes.ERROR_NETWORK_UNRECOVERABLE);
        } else {
            try {
                String fields = "id,from,message,type,picture,link,caption,story,name,description,created_time,object_id,comments.limit(1).summary(1),likes.limit(1).summary(1),attachments";
                mParams.putString("fields", fields);

                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                        mParams.getString(PARAM_REQUEST_STRING), mParams,
                        HttpMethod.GET);
                GraphResponse response = request.executeAndWait();
                res = response.getRawResponse();
            } catch (Exception e) {
                try {
                    mException = new FacebookException(this.owner.get().getString(R.string.connection_error));
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * id, from.id, from.name and created_time are required; a missing one throws and ends the feed
     * parsing in handleNewsLoadingResult. Newlines in message, story and description become
     * spaces.
     */
    private FacebookNewsModel parseJSONObjectPost(JSONObject jo) throws JSONException {
        FacebookNewsModel newsModel = new FacebookNewsModel();
        newsModel.setId(jo.getString("id"));
        JSONObject jfrom = jo.getJSONObject("from");
        newsModel.setFromId(jfrom.getString("id"));
        newsModel.setFromName(jfrom.getString("name"));
        if (jo.has("message")) {
            newsModel.setMessage(jo.getString("message").replace('\n', ' '));
        }
        if (jo.has("type")) {
            String type = jo.getString("type");
            newsModel.setType(type);
            // Photo posts with an object id get thumbnail, normal and album URLs from the
            // template.
            if (type.equals("photo") && jo.has("object_id")) {
                String objectId = jo.getString("object_id");
                String url;

                url = String.format(PICTURE_URL_TEMPLATE, objectId, "thumbnail", AccessToken.getCurrentAccessToken().getToken());
                newsModel.setThumbnailPictureUrl(url);
                url = String.format(PICTURE_URL_TEMPLATE, objectId, "normal", AccessToken.getCurrentAccessToken().getToken());
                newsModel.setNormalPictureUrl(url);
                url = String.format(PICTURE_URL_TEMPLATE, objectId, "album", AccessToken.getCurrentAccessToken().getToken());
                newsModel.setAlbumPictureUrl(url);
            }

            // A video with attachments takes its normal picture from the first attachment's media
            // image src and builds only the thumbnail and album URLs from the object id. A video
            // without attachments gets all three template URLs.
            if (type.equals("video")) {
                if (jo.has("attachments")) {
                    JSONObject jAtt = jo.getJSONObject("attachments");
                    JSONObject jMedia = getMediaObject(jAtt);
                    if (jMedia != null && jMedia.has("src")) {
                        newsModel.setNormalPictureUrl(jMedia.getString("src"));
                        if (jo.has("object_id")) {

                            String objectId = jo.getString("object_id");
                            String url = String.format(PICTURE_URL_TEMPLATE, objectId,
                                    "thumbnail", AccessToken.getCurrentAccessToken().getToken());
                            newsModel.setThumbnailPictureUrl(url);
                            url = String.format(PICTURE_URL_TEMPLATE, objectId, "album", AccessToken.getCurrentAccessToken().getToken());
                            newsModel.setAlbumPictureUrl(url);
                        }
                    }
                } else {
                    if (jo.has("object_id")) {

                        String objectId = jo.getString("object_id");
                        String url;

                        url = String.format(PICTURE_URL_TEMPLATE, objectId, "thumbnail", AccessToken.getCurrentAccessToken().getToken());
                        newsModel.setThumbnailPictureUrl(url);
                        url = String.format(PICTURE_URL_TEMPLATE, objectId, "normal", AccessToken.getCurrentAccessToken().getToken());
                        newsModel.setNormalPictureUrl(url);
                        url = String.format(PICTURE_URL_TEMPLATE, objectId, "album", AccessToken.getCurrentAccessToken().getToken());
                        newsModel.setAlbumPictureUrl(url);
                    }
                }
            }
        }

        if (jo.has("picture")) {
            newsModel.setPictureUrl(jo.getString("picture"));
        }
        if (jo.has("link")) {
            newsModel.setLink(jo.getString("link"));
        }
        if (jo.has("caption")) {
            newsModel.setLinkCaption(jo.getString("caption"));
        }
        if (jo.has("story")) {
            newsModel.setStory(jo.getString("story").replace('\n', ' '));
        }
        if (jo.has("name")) {
            newsModel.setLinkName(jo.getString("name"));
        }
        if (jo.has("description")) {
            newsModel.setLinkDescription(jo.getString("description").replace('\n', ' '));
        }
        newsModel.setCreatedTime(jo.getString("created_time"));
        // Likes count precedence: "count", then summary.total_count, then the length of "data",
        // then 0. For example, {"summary":{"total_count":7},"data":[{}]} gives 7, not 1.
        if (jo.has("likes")) {
            JSONObject jtikes = jo.getJSONObject("likes");
            if (jtikes.has("count")) {
                newsModel.setLikesCount(jtikes.getInt("count"));
            } else {
                JSONObject jSummary = jtikes.optJSONObject("summary");
                if (jSummary != null) {
                    newsModel.setLikesCount(jSummary.optInt("total_count"));
                } else {
                    UCLogger.e(TAG, "can't find likes count data in post. will use array length");
                    JSONArray jsonArray = jtikes.optJSONArray("data");
                    if (jsonArray != null) {
                        newsModel.setLikesCount(jsonArray.length());
                    } else {
                        UCLogger.e(TAG, "can't use array length. Setting 0 as likes value");
                        newsModel.setLikesCount(0);
                    }
                }
            }
        } else {
            newsModel.setLikesCount(0);
        }
        // Comments count uses summary.total_count, then the length of "data", then 0.
        JSONObject jcomments = jo.optJSONObject("comments");
        if (jcomments != null) {
            JSONArray jCommentsArray = jcomments.optJSONArray("data");
            JSONObject jSummary = jcomments.optJSONObject("summary");
            if (jSummary != null) {
                newsModel.setCommentsCount(jSummary.optInt("total_count"));
            } else {
                UCLogger.e(TAG, "can't find likes count data in post. will use array length");

                if (jCommentsArray != null) {
                    newsModel.setCommentsCount(jCommentsArray.length());
                } else {
                    newsModel.setCommentsCount(0);
                }
            }
        } else {
            newsModel.setCommentsCount(0);
        }
        return newsModel;
    }

    /**
     * Looks only at the first attachment and returns its media.image object, or null when data,
     * media or image is absent; a first entry that is not an object throws.
     */
    private JSONObject getMediaObject(JSONObject jAtt) throws JSONException {
        JSONObject jMedia = null;
        JSONArray jData = jAtt.optJSONArray("data");
        if (jData != null && jData.length() != 0) {
            JSONObject jo = jData.getJSONObject(0);
            jMedia = jo.optJSONObject("media");
            if (jMedia != null) {
                jMedia = jMedia.has("image") ? jMedia.getJSONObject("image") : null;
            }
        }
        return jMedia;
    }

    /**
     * Each comment needs id, created_time, from.id and from.name; message is optional.
     */
    private ArrayList<FacebookCommentModel> parseJSONObjectCommentsGraph(String str) throws JSONException {
        ArrayList<FacebookCommentModel> commentsList = new ArrayList<FacebookCommentModel>();
        JSONObject res = new JSONObject(str);
        JSONArray jarray = res.getJSONArray("data");
        for (int i = 0; i < jarray.length(); i++) {
            JSONObject jo = jarray.getJSONObject(i);
            FacebookCommentModel fcm = new FacebookCommentModel();
            fcm.setId(jo.getString("id"));
            if (jo.has("message")) {
                fcm.setMessage(jo.getString("message"));
            }
            fcm.setCreatedTime(jo.getString("created_time"));
            JSONObject jfrom = jo.getJSONObject("from");
            fcm.setFromId(jfrom.getString("id"));
            fcm.setFromName(jfrom.getString("name"));
            commentsList.add(fcm);
        }
        return commentsList;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * The callback is chosen by the first interface matched in the order news, comments, like
     * check, like, add comment. A LikeListener is called only in the like or unlike mode, and a
     * listener with only the base interface gets no success call.
     */
    @Override
    protected void onPostExecute(Bundle result) {
        super.onPostExecute(result);
        if (this.mException != null) {
            mTaskListener.onDownloadingFailed(mException);
        } else {
            if (mTaskListener instanceof LoadNewsListener) {
                ((LoadNewsListener) mTaskListener).onNewsDownloaded(result);
            } else if (mTaskListener instanceof LoadCommentsListener) {
                ((LoadCommentsListener) mTaskListener).onCommentsDownloaded(result);
            } else if (mTaskListener instanceof CheckLikePossibilityListener) {
                ((CheckLikePossibilityListener) mTaskListener).onCheckingComplete(result);
            } else if (mTaskListener instanceof LikeListener) {
                if (MODE_LIKE_THIS == mRequestMode) {
                    ((LikeListener) mTaskListener).onLike(result);
                } else if (MODE_UNLIKE_THIS == mRequestMode) {
                    ((LikeListener) mTaskListener).onUnLike(result);
                }
            } else if (mTaskListener instanceof AddCommentListener) {
                ((AddCommentListener) mTaskListener).onCommentAdded(result);
            }
        }
    }

    /**
     * With no Bundle given, no request is made and an empty result is returned with no error set,
     * so the success callback runs.
     */
    @Override
    protected Bundle doInBackground(Bundle... request) {
        Bundle result = new Bundle();
        if (request.length > 0) {
            mParams = request[0];
            result = sendRequest();
        }
        return result;
    }

    /**
     * The failure callback shared by every mode; each sub-interface adds the success callback for
     * its own mode.
     */
    public interface LoadTaskListener {
        void onDownloadingFailed(FacebookException e);
    }

    public interface LoadNewsListener extends LoadTaskListener {
        void onNewsDownloaded(Bundle result);
    }

    public interface LoadCommentsListener extends LoadTaskListener {
        void onCommentsDownloaded(Bundle result);
    }

    public interface CheckLikePossibilityListener extends LoadTaskListener {
        void onCheckingComplete(Bundle result);
    }

    public interface LikeListener extends LoadTaskListener {
        void onLike(Bundle result);

        void onUnLike(Bundle result);
    }

    public interface AddCommentListener extends LoadTaskListener {
        void onCommentAdded(Bundle result);
    }
}
