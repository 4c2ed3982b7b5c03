/*
 * Parses status JSON from the Twitter REST API into Tweet objects and moves them between Android
 * components as Parcelables. createFromJson does the core work: it trims the text to its display
 * range, picks the author (the original author for a retweet), reply target, geo data and
 * entities, then fills quoted-status fields by parsing the embedded quoted status recursively.
 * getTweets and getSearchResults run it over a timeline array or a search response and turn error
 * bodies into TwitterException. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them, and the string constants name the tweet table columns listed in
 * TWEET_PROJECTION.
 */
package com.galvibex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.net.api.twitter.SearchResult;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.net.legacytasks.TMIApi;
import com.galvibex.net.legacytasks.TwitlongerApi;
import com.galvibex.ui.StringUrlSpan;
import com.solronex.helper.util.JsonUtils;
import com.solronex.helper.util.StringUtils;
import com.solronex.model.twitter.HashtagEntity;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.MentionEntity;
import com.solronex.model.twitter.UrlEntity;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A timeline status built on CommunicationEntity, which holds the id, time and message spans;
 * BaseColumns adds the standard _ID and _COUNT column names for table access.
 */
public class Tweet extends CommunicationEntity implements BaseColumns {
   private static final String TAG = "com.uberbocial.Tweet";

   /**
    * Column list for tweet table queries; many entries match the column-name constants declared
    * near the end of the class, for example "tsource" is SOURCE and "quoted_media_count" is
    * QUOTED_MEDIA_COUNT.
    */
   public static final String[] TWEET_PROJECTION = new String[] {"id", "sender_id", "message", "created_at", "user_name", "user_screenname", "user_avatar", "account", "type", "deleted", "tsource", "purge", "preview_url",
                                                                 "readflag", "is_inner_circle", "favorite", "target_user_id", "target_screenname", "target_username", "in_reply_to_status_id", "is_public", "verified",
                                                                 "retweet_count", "latitude", "longitude", "retweeted_status_id", "retweeted_username", "location_name", "spans", "retweeted_screenname",
                                                                 "quoted_id", "quoted_text", "quoted_screenname", "quoted_username", "quoted_picture", "quoted_video", "quoted_media_count",
                                                                 "prefix", "prefix_spans"};

   /**
    * Builds a tweet that has no server id yet: id -1, creation time set to now, and only the
    * message span given to the superclass.
    */
   public Tweet(StringUrlSpan message) {
      super(-1l, System.currentTimeMillis(), message, null);
   }

   /**
    * Reads one status object, or a retweet wrapper, into a Tweet. For a retweet the text, author,
    * reply data and entities come from retweeted_status, while the outer status supplies the id,
    * creation time, favorited flag and retweet count. The static TwitterApiWrapper.account must be
    * set before the call, since its id and username are read. JSON that lacks required keys such
    * as "id" throws JSONException.
    */
   public static Tweet createFromJson(JSONObject jsonStatus) throws JSONException {
      long jsonStatusId = jsonStatus.getLong("id");

      // Date(String) parses with the lenient legacy Date.parse; an unparseable value throws
      // IllegalArgumentException, which is not a JSONException, so callers catching only
      // JSONException do not catch it.
      Date dateTweetCreated = new Date(JsonUtils.jsonGet("created_at", jsonStatus));
      long timetTweetCreated = dateTweetCreated.getTime();

      String src = null;
      String geoLocationName = null;

      JSONObject jsonextended_tweet = null;

      // getJSONObject throws when the key is absent; the empty catch leaves the variable null, and
      // null here means the status has no extended form.
      try {
         jsonextended_tweet = jsonStatus.getJSONObject("extended_tweet");
      } catch (Exception ex) {
      }

      // -1 means no display range was found; the text is trimmed only when both bounds are set.
      int startindex = -1;
      int endindex = -1;

      // A missing range array throws inside this block and leaves both bounds at -1, so the full
      // text is used.
      try {
         JSONArray jsondisplay_text_range = null;

         if (jsonextended_tweet == null) {
            jsondisplay_text_range = jsonStatus.getJSONArray("display_text_range");
         } else {
            jsondisplay_text_range = jsonextended_tweet.getJSONArray("display_text_range");
         }

         if (jsondisplay_text_range != null) {
            startindex = jsondisplay_text_range.getInt(0);
            endindex = jsondisplay_text_range.getInt(1);
         }

      } catch (Exception ec) {
      }

      String jsontext = CommunicationEntity.getTweetText(jsonStatus);
      // The range bounds count code points, but substring counts UTF-16 units, so the end is moved
      // right by one for each surrogate pair in the whole text. For example, "Hi 😀 there" has 10
      // code points and 11 units; a range [0,10] becomes substring(0, 11), which is the whole
      // string.
      int emojicount = calclEmojiCount(jsontext);

      String status_message_prefix = null;

      if (jsontext == null) {
         status_message_prefix = null;
      } else {
         if (startindex > -1 && endindex > -1) {

            // The part before the range start is kept as a separate prefix. For example, "@ann
            // hello" with range [5,10] gives prefix "@ann " and text "hello".
            status_message_prefix = jsontext.substring(0, startindex);

            jsontext = jsontext.substring(startindex, endindex + emojicount);
         }
      }

      // A null source falls back to WEBSOURCE; otherwise entities are unescaped and tags removed,
      // so <a>App</a> becomes App.
      if (jsonStatus.isNull(
            "source")) {
         src = WEBSOURCE;
      } else {
         src = StringUtils.unescapeHTML(JsonUtils.jsonGet("source", jsonStatus), 0).replaceAll("\\<.*?>", "");
      }

      // Location name priority is: the top-level location first, overwritten below by
      // place.full_name when a place has one.
      if (jsonStatus.has(
            "location") && !jsonStatus.isNull(
            "location")) {
         geoLocationName = jsonStatus.getString("location");
      }

      double latitude = 0, longitude = 0;

      if (jsonStatus.has(
            "geo") && !jsonStatus.isNull(
            "geo")) {
         // Coordinates are read in array order, latitude first. A geo object without a coordinates
         // array throws JSONException out of this method.
         JSONArray coord = jsonStatus.getJSONObject("geo").getJSONArray("coordinates");
         if (coord != null && coord.length() == 2) {
            latitude = coord.getDouble(0);
            longitude = coord.getDouble(1);
         }
      }

      if (jsonStatus.has(
            "place") && !jsonStatus.isNull(
            "place")) {
         geoLocationName = jsonStatus.getJSONObject("place").has("full_name") ? jsonStatus.getJSONObject("place").getString("full_name") : geoLocationName;
      }

      boolean isProtected = false;
      long in_reply_to_user_id = jsonStatus.optLong("in_reply_to_user_id");
      int rcount = jsonStatus.optInt("retweet_count");
      String userName = "", profileImage = "", screenName = "", description = "";
      boolean verified = false;
      long userid = -1;
      User user = null;

      // Handles a flat layout where author data sits at the top level of the status; a nested user
      // object, if present, overwrites all of these values below.
      if (jsonStatus.has(
            "from_user_id")) {
         userid = jsonStatus.optLong("from_user_id", -1);
         verified = jsonStatus.optBoolean("verified");
         userName = getStringOrDefault(jsonStatus, "from_user", null);
         screenName = userName;
         profileImage = getStringOrDefault(jsonStatus, "profile_image_url", null);

         description = getStringOrDefault(jsonStatus, "description", "");
      }

      JSONObject juser = jsonStatus.optJSONObject("user");

      if (juser != null) {
         userid = getLongOrDefault(juser, "id", -1);
         userName = getStringOrDefault(juser, "name", null);
         screenName = getStringOrDefault(juser, "screen_name", null);
         profileImage = getStringOrDefault(juser, "profile_image_url", null);
         description = getStringOrDefault(juser, "description", "");
         // The negation turns the protected flag into the isPublic argument passed to the
         // constructor.
         isProtected = !juser.optBoolean("protected");
         verified = juser.optBoolean("verified");

         user = new User(juser);
      }

      // The rs values start as the outer author's data, so for a plain status they describe its
      // author, and a retweet replaces them with the original author's data.
      String rsNameUser = userName;
      String rsScreenNameUser = screenName;
      String rsImageUrl = profileImage;
      long rsTweetId = -1;
      long rsUserId = userid;
      long inReplyStatusId = -1;
      // The string "null", not a null reference, marks a missing reply screen name, and the checks
      // below compare against that string.
      String reply_screen_name = "null";
      boolean rserified = verified;

      JSONObject jsretweeted_status = jsonStatus.optJSONObject("retweeted_status");

      // Retweet branch: the displayed content, author, reply info and entities switch to the
      // embedded original status.
      if (jsretweeted_status != null) {
         rsTweetId = jsretweeted_status.getLong("id");

         // retweeted status user data
         if (jsretweeted_status.has("user")) {
            JSONObject ru = jsretweeted_status.getJSONObject("user");
            rsUserId = ru.optLong("id", -1);
            // getString throws JSONException if the embedded user lacks screen_name, name or
            // profile_image_url.
            rsScreenNameUser = getNotEmptyString(ru.getString("screen_name"), screenName, null);
            rsNameUser = getNotEmptyString(ru.getString("name"), userName, null);
            rsImageUrl = getNotEmptyString(ru.getString("profile_image_url"), profileImage, null);
            rserified = ru.optBoolean("verified", false);
         }

         String rsText = getTweetText(jsretweeted_status);
         rsText = getNotEmptyString(rsText, jsontext, "");

         // An extended_tweet on the outer status takes priority; only when it is absent is the
         // retweeted status's extended form used.
         if (jsonextended_tweet == null) {
            try {
               jsonextended_tweet = jsretweeted_status.getJSONObject("extended_tweet");
            } catch (Exception ex) {
            }
         }

         // If the retweeted status has no range, the bounds found for the outer status stay in
         // effect, because the exception is swallowed and startindex and endindex keep their
         // earlier values.
         try {
            JSONArray jsondisplay_text_range = null;

            if (jsonextended_tweet == null) {
               jsondisplay_text_range = jsretweeted_status.getJSONArray("display_text_range");
            } else {
               jsondisplay_text_range = jsonextended_tweet.getJSONArray("display_text_range");
            }

            if (jsondisplay_text_range != null) {
               startindex = jsondisplay_text_range.getInt(0);
               endindex = jsondisplay_text_range.getInt(1);
            }
         } catch (Exception ec) {
         }

         // The text is replaced by the retweeted status's own text, so the original post is shown
         // rather than the outer status's text. The prefix and trimming work as they do above.
         jsontext = CommunicationEntity.getTweetText(jsretweeted_status);
         emojicount = calclEmojiCount(jsontext);

         if (jsontext != null && startindex > -1 && endindex > -1) {
            status_message_prefix = jsontext.substring(0, startindex);

            jsontext = jsontext.substring(startindex, endindex + emojicount);
         }

         // Reply data from the retweeted status comes first; the two checks below fall back to the
         // outer status only while the -1 or "null" markers remain.
         inReplyStatusId = getLongOrDefault(jsretweeted_status, "in_reply_to_status_id", -1);
         reply_screen_name = getStringOrDefault(jsretweeted_status, "in_reply_to_screen_name", "null");
      }

      if (inReplyStatusId <= -1) {
         inReplyStatusId = getLongOrDefault(jsonStatus, "in_reply_to_status_id", -1);
      }

      if (reply_screen_name.equals("null")) {
         reply_screen_name = getStringOrDefault(jsonStatus, "in_reply_to_screen_name", "null");
      }

      final boolean favorited = jsonStatus.optBoolean("favorited");

//      Extracting all available entities
      final TwitterAccount acc = TwitterApiWrapper.account;
      final int accountId = acc.getAccountId();
      JSONObject jsonentities = null;
      JSONObject jsonextended_entities = null;

      // Entities come from the same object that supplied the text: the extended form if there is
      // one, otherwise the retweeted status for a retweet or the outer status for a plain post.
      // Their indices then match the text being rendered.
      if (jsretweeted_status != null) {
         jsonentities = jsonextended_tweet == null ? jsretweeted_status.optJSONObject("entities") : jsonextended_tweet.optJSONObject("entities");
         jsonextended_entities = jsonextended_tweet == null ? jsretweeted_status.optJSONObject("extended_entities") : jsonextended_tweet.optJSONObject("extended_entities");
      } else {
         jsonentities = jsonextended_tweet == null ? jsonStatus.optJSONObject("entities") : jsonextended_tweet.optJSONObject("entities");
         jsonextended_entities = jsonextended_tweet == null ? jsonStatus.optJSONObject("extended_entities") : jsonextended_tweet.optJSONObject("extended_entities");
      }

      StringUrlSpan s = new StringUrlSpan(jsontext, null);

      // For a retweet, sender_id and the user_ fields hold the original author, while
      // retweeted_username and retweeted_screenname receive the outer (retweeting) account's name
      // and screen name. The unread, inner-circle and mention flags start as false; isMention is
      // set at the end of this method.
      final Tweet tweet = new Tweet(jsonStatusId,
                                    rsUserId,
                                    s,
                                    timetTweetCreated,
                                    isProtected,
                                    src,
                                    favorited,
                                    rsNameUser,
                                    rsScreenNameUser,
                                    rsImageUrl,
                                    reply_screen_name,
                                    accountId,
                                    false,
                                    false,
                                    rsTweetId,
                                    userName,
                                    latitude,
                                    longitude,
                                    inReplyStatusId,
                                    false,
                                    rserified,
                                    rcount,
                                    geoLocationName,
                                    screenName);

      tweet.in_reply_to_user_id = in_reply_to_user_id;
      tweet.description = description;

      // This must run before the steps below, which read getMentions(), getHashtags(), getUrls()
      // and getMediaEntities() from this tweet.
      parseEntities(tweet, jsonentities, jsonextended_entities);

      long quoted_status_id = jsonStatus.optLong("quoted_status_id", -1);

      JSONObject quoted_status = null;

      // Quoted data is filled only for a positive quoted_status_id that comes with an embedded
      // quoted_status; otherwise the quoted fields keep their defaults.
      if (quoted_status_id > 0) {

         quoted_status_id = jsonStatus.getLong("quoted_status_id");
         quoted_status = jsonStatus.optJSONObject("quoted_status");

         // A retweet of a quoting post carries the quoted status inside retweeted_status rather
         // than at the top level.
         if (quoted_status == null && jsretweeted_status != null) {
            quoted_status = jsretweeted_status.optJSONObject("quoted_status");
         }

         if (quoted_status != null) {
            // Recursive parse. The quoted status gets the same text trimming and entity handling,
            // and its own embedded quoted status, if any, is parsed in turn.
            final Tweet quoted_status_tweet = Tweet.createFromJson(quoted_status);

            final String quoted_status_text = quoted_status_tweet.getDisplayText().toString();
            // getJSONObject throws JSONException if the quoted status has no user object.
            final User quoted_status_user = new User(quoted_status.getJSONObject("user"));
            final String quoted_status_userName = quoted_status_user.getName();
            final String quoted_status_userScreenName = quoted_status_user.getScreenName();

            tweet.setQuotedId(quoted_status_id);
            tweet.setQuotedText(quoted_status_text);
            tweet.setQuotedScreenName(quoted_status_userScreenName);
            tweet.setQuotedUserName(quoted_status_userName);

            final MediaEntity[] quotedmedia = quoted_status_tweet.getMediaEntities();

            // The first media URL is always the quoted picture. A single GIF or video sets the
            // video flag with count 1; otherwise the count is the number of media. For example,
            // three photos give count 3 and no video flag.
            if (quotedmedia.length > 0) {
               tweet.setQuotedPicture(quotedmedia[0].getMediaUrl());

               if (quotedmedia.length == 1) {

                  // media types 5 and 4 are shown as video
                  if (quoted_status_tweet.getMediaEntities()[0].getType() == MediaEntity.TYPE_ANIMATED_GIF || quoted_status_tweet.getMediaEntities()[0].getType() == MediaEntity.TYPE_VIDEO) {
                     tweet.setIsQuotedVideo(true);
                     tweet.setQuotedMediaCount(1);
                  } else {
                     tweet.setQuotedMediaCount(quotedmedia.length);
                     tweet.setIsQuotedVideo(false);
                  }

               } else {
                  tweet.setQuotedMediaCount(quotedmedia.length);
                  tweet.setIsQuotedVideo(false);
               }

            } else {
//               Picture Preview from linked urls

               int quotedmediacount = 0;
               String quoted_previewpic = null;

               // With no native media, each expanded URL is checked for a preview image. The first
               // hit becomes the picture and every hit adds to the count, so 3 URLs with 2
               // previews give count 2. With no hits, the picture and count keep their defaults.
               for (UrlEntity urlEntity : quoted_status_tweet.getUrls()) {
                  ImagePreviewHelper.RemoteImage quoted_previewimage = ImagePreviewHelper.getPreviewImage(urlEntity.getExpandedUrl(), 200);
                  if (quoted_previewimage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                     if (quoted_previewpic == null) {
                        quoted_previewpic = quoted_previewimage.getSourceUrl();
                     }
                     quotedmediacount = quotedmediacount + 1;
                  }
               }

               if (!TextUtils.isEmpty(quoted_previewpic)) {

                  tweet.setQuotedMediaCount(quotedmediacount);

                  tweet.setQuotedPicture(quoted_previewpic);
               }
            }
         }
      }

      boolean
            isMention = false;

      // The comparison is case-insensitive against the active account's username, and any matching
      // mention sets the flag.
      if (tweet.getMentions() != null) {
         for (MentionEntity entity : tweet.getMentions()) {
            if (entity.getScreenName().equalsIgnoreCase(acc.getUsername())) {
               isMention = true;
            }
         }
      }

      // processPrefix runs only when trimming produced a prefix; otherwise prefix stays null.
      tweet.prefix = status_message_prefix != null ? processPrefix(status_message_prefix) : null;

      // The final rendered text is built from the trimmed text, this tweet's entity arrays and the
      // raw prefix, which are all set by this point.
      tweet.text =
            processText(
                  false,
                  jsontext,
                  tweet.getMentions(),
                  tweet.getHashtags(),
                  tweet.getUrls(),
                  tweet.getMediaEntities(),
                  status_message_prefix);

      tweet.user = user;
      tweet.isMention = isMention;

      return tweet;
   }

   /**
    * Collects the distinct usernames matched by USER_MATCHER, in order of first appearance, leaves
    * out the user's own name as judged by isMyUserName, and joins them with single spaces.
    * Duplicates are found by exact, case-sensitive comparison. The loop stops at the first match
    * whose trimmed length is 1 or less, even if more matches follow.
    */
   public static String getReplyUsernames(String text) {
      StringBuilder sb = new StringBuilder();
      ArrayList<String> collectedUsernames = new ArrayList<String>();
      Matcher matcher = TwitterApiPlus.USER_MATCHER.matcher(text);
      while (matcher.find() && matcher.group().trim().length() > 1) {
         String usern = matcher.group().trim(); //strip white spaces tabs etc
         if (!collectedUsernames.contains(usern) && !isMyUserName(usern)) {
            if (sb.length() > 0) {
               sb.append(' ');
            }
            sb.append(usern);
            collectedUsernames.add(usern);
         }
      }
      return sb.toString();
   }

   public static SearchResult getSearchResults(String json) throws TwitterException {
      // A blank body gives an empty result instead of a parse error.
      if (json.trim().equals("")) {
         return new SearchResult();
      }

      try {
         List<Tweet> tweets = new ArrayList<Tweet>();

         JSONObject jsonStatuses = new JSONObject(json);

         JSONArray statuses = jsonStatuses.getJSONArray("statuses");
         // getJSONObject throws when search_metadata is missing, so such a body ends in
         // TwitterException; nextPage stays null only when next_results is absent.
         JSONObject search_metadata = jsonStatuses.getJSONObject("search_metadata");
         String nextPage = null;

         if (search_metadata != null && search_metadata.has("next_results")) {
            nextPage = search_metadata.getString("next_results");
         }

         for (int i = 0; i < statuses.length(); i++) {
            JSONObject jsonStatus = statuses.getJSONObject(i);

            Tweet tweet = createFromJson(jsonStatus);

            if (jsonStatus.has("from_user_name")) {
               tweet.user_name = jsonStatus.getString("from_user_name");
            }

            // When the status has a location, it replaces source before the HTML cleanup below.
            if (jsonStatus.has("location")) {
               tweet.source = jsonStatus.getString("location");
            }

            tweet.source = StringUtils.unescapeHTML(tweet.source, 0).replaceAll("\\<.*?>", "");
            // Every search result is marked public, whatever createFromJson derived from the
            // author's protected flag.
            tweet.is_public = true;
            tweets.add(tweet);
         }
         return new SearchResult(tweets, nextPage);

      } catch (JSONException e) {
         e.printStackTrace();
         // Any JSONException, including one from a single status, aborts the whole search, and the
         // raw body becomes the exception message.
         throw new TwitterException(json);
      }
   }

   /**
    * Same as the three-argument form with noImagePreview false, so no text expansion runs.
    */
   public static List<Tweet> getTweets(String json, int account) throws TwitterException {
      return getTweets(json, account, false);
   }

   /**
    * Reads each entry of an optional "urls" array into a UrlEntity; a missing key gives an empty
    * list.
    */
   private static ArrayList<UrlEntity> processPlainUrls(JSONObject src) throws JSONException {
      ArrayList<UrlEntity> plainUrls = new ArrayList<UrlEntity>();
      if (src.has("urls")) {
         final JSONArray urls = src.getJSONArray("urls");
         for (int j = 0; j < urls.length(); j++) {
            final JSONObject curUrl = urls.getJSONObject(j);
            plainUrls.add(UrlEntity.readFromJSON(curUrl));
         }
      }
      return plainUrls;
   }

   /**
    * Replaces every occurrence of each entry's "url" value in the text with its replacementTerm
    * value. For example, an entry with url "A" and expanded_url "B" turns "see A" into "see B"
    * when replacementTerm is "expanded_url". Entries missing either key are skipped, and a missing
    * list returns the text unchanged.
    */
   public static final String processUrls(JSONObject jsonTweet, String listKey, String expandedText, String replacementTerm) throws JSONException {
      final JSONArray urls = jsonTweet.optJSONArray(listKey);
      if (urls == null) {
         return expandedText;
      }
      for (int j = 0; j < urls.length(); j++) {
         final JSONObject curUrl = urls.getJSONObject(j);
         if (!curUrl.isNull(replacementTerm)) {
            if (!curUrl.isNull("url")) {
               expandedText = expandedText.replace(
                     curUrl.getString("url"), curUrl.getString(replacementTerm));
            }
         }
      }
      return expandedText;
   }

   /**
    * Parses a timeline array. Each status is parsed on its own, so one with a JSON problem is
    * logged and skipped while the rest are returned. The account argument overrides the account id
    * taken from TwitterApiWrapper.account.
    */
   public static List<Tweet> getTweets(String json, int account, boolean noImagePreview) throws TwitterException {
      if (json.trim().equals("") || json.trim().equals("null")) {
         // Collections.emptyList() is immutable, so callers must not add to the result for empty
         // or "null" bodies.
         return Collections.emptyList();
      }

      try {
         List<Tweet> tweets = new ArrayList<Tweet>();
         // A body that is not an array, such as an error object, throws here and goes to the error
         // handling below.
         JSONArray statuses = new JSONArray(json);

         for (int i = 0; i < statuses.length(); i++) {
            JSONObject jsonStatus = null;

            try {
               jsonStatus = statuses.getJSONObject(i);
               Tweet tweet = createFromJson(jsonStatus);
               tweet.account_id = account;

               // When the flag is true, each tweet is passed to tweetExpander, and an
               // IndexOutOfBoundsException from it is ignored so the tweet is still added.
               if (noImagePreview) {
                  try {
                     tweetExpander(tweet);
                  } catch (IndexOutOfBoundsException ex) {
                  }
               }
               tweets.add(tweet);
            } catch (JSONException ex) {
               Log.d(TAG, "JsonException in getTweets " + ex.toString());
               ex.printStackTrace();
            }
         }

         return tweets;


      } catch (JSONException jex) {
         //check for error messages
         try {
            // Handles the {"errors":[{"message":...}]} shape. The TwitterException thrown here
            // leaves the method directly, because exceptions thrown inside a catch block are not
            // caught by that block's try statement.
            final JSONObject jobj = new JSONObject(json);

            if (jobj.has("errors")) {
               final JSONObject err = jobj.getJSONArray("errors").getJSONObject(0);
               throw new TwitterException(err.getString("message"));
            }

         } catch (JSONException jsonex) {
            // not a JSON object; the text checks below apply
         }

         try {
            // Handles the flat {"error":"..."} shape in the same way.
            final JSONObject jobj = new JSONObject(json);

            if (jobj.has("error")) {
               final String err = jobj.getString("error");
               throw new TwitterException(err);
            }

         } catch (JSONException jsonex) {
            // not a JSON object; the text checks below apply
         }

         // These text checks are reached when the body is not a JSON object or is an object that
         // has neither "errors" nor "error".
         if (jex.toString().contains("Twitter is over capacity.")) {
            throw new TwitterException("Twitter is over capacity.");
         } else if (jex.toString().contains("503 Service Temporarily Unavailable")) {
            throw new TwitterException(TwitterApiWrapper.account.serviceName() + ": 503 Service Temporarily Unavailable");
         } else if (jex.toString().contains("Sorry, you are not authorized to see this status")) {
            throw new TwitterException("Twitter is over capacity.", 6);
         } else if (jex.toString().contains("Rate limit exceeded.")) {
            throw new TwitterException("Rate limit exceeded. Clients may not make more than 350 requests per hour.");
         } else {
            throw new TwitterException(jex);
         }
      } catch (Exception e) {
         // Runtime exceptions from parsing, such as a bad created_at value, are not caught per
         // status, so one such status makes the whole call fail with a wrapped TwitterException.
         throw new TwitterException(e);
      }

   }

   /**
    * Checks the text against the two long-text link patterns in turn and, on a match, replaces the
    * text with what the matching API's get returns for the display text. The second check runs on
    * the text as changed by the first.
    */
   private static void tweetExpander(Tweet tw) {
      Matcher matcher = TwitlongerApi.TWITLONGER_PATTERN.matcher(tw.getText());

      if (matcher.find()) {
         TwitlongerApi twll = new TwitlongerApi();
         tw.setText(twll.get(tw.getDisplayText()));
      }

      matcher = TMIApi.TMI_API_PATTERN.matcher(tw.getText());

      if (matcher.find()) {
         TMIApi twmi = new TMIApi();
         tw.setText(twmi.get(tw.getDisplayText()));
      }

   }

   /**
    * The recipient argument is stored as retweeted_username and retweetedScreenName as
    * retweeted_screenname; createFromJson passes the outer author's name and screen name there.
    */
   public Tweet(long id, long senderId, StringUrlSpan message, long created, boolean isPublic, String source, boolean favorite, String userName, String userScreenName, String userImageUrl, String replyScreenName, int accountId, boolean unread, boolean isInnerCircle, long retweetId, String recipient, double latitude, double longitude, long inreplyId, boolean isMention, boolean verified, int retweetCount, final String locationName, String retweetedScreenName) {
      super(id, created, message, null);
      this.source = source;
      this.favorite = favorite;
      this.sender_id = senderId;
      this.is_public = isPublic;
      this.retweeted_status_id = retweetId;
      this.retweeted_username = recipient;
      this.user_name = userName;
      this.user_screenname = userScreenName;
      this.user_avatar = userImageUrl;
      this.reply_user = replyScreenName;
      this.in_reply_to_status_id = inreplyId;
      this.account_id = accountId;
      this.isRead = unread;
      this.isInnerCircleFlag = isInnerCircle;
      this.latitude = latitude;
      this.longitude = longitude;
      this.location_name = locationName;
      this.isMention = isMention;
      this.verified = verified;
      this.retweet_count = retweetCount;
      this.retweeted_screenname = retweetedScreenName;
   }

   /**
    * Reads fields in exactly the order writeToParcel writes them, after the two longs and two
    * spans passed to the superclass constructor. Adding or moving a field requires the same change
    * in both places.
    */
   protected Tweet(Parcel in) {
      super(in.readLong(), in.readLong(), (StringUrlSpan) in.readParcelable(StringUrlSpan.class.getClassLoader()), (StringUrlSpan) in.readParcelable(StringUrlSpan.class.getClassLoader()));

      in_reply_to_user_id = in.readLong();
      in_reply_to_status_id = in.readLong();
      user_name = in.readString();
      user_screenname = in.readString();
      user_avatar = in.readString();
      source = in.readString();
      favorite = in.readInt() > 0;
      sender_id = in.readLong();
      reply_user = in.readString();
      latitude = in.readDouble();
      longitude = in.readDouble();
      retweeted_status_id = in.readLong();
      retweeted_username = in.readString();
      retweet_count = in.readLong();
      account_id = in.readInt();
      isRead = in.readInt() > 0;
      isInnerCircleFlag = in.readInt() > 0;
      is_public = in.readInt() > 0;
      in_cache = in.readInt();
      target_url = in.readString();
      isMention = in.readInt() > 0;
      description = in.readString();
      user = in.readParcelable(User.class.getClassLoader());
      verified = in.readInt() > 0;
      location_name = in.readString();
      urls = in.createTypedArray(UrlEntity.CREATOR);
      // readParcelableArray returns Parcelable[], which cannot be cast to MediaEntity[], so the
      // elements are copied into a new array; an element of another type would raise
      // ArrayStoreException. An empty array maps to the shared EMPTY_MEDIA_ENTITIES.
      Parcelable[] medienparcel = in.readParcelableArray(Tweet.class.getClassLoader());

      if (medienparcel.length == 0) {
         mediaEntities = EMPTY_MEDIA_ENTITIES;
      } else {
         mediaEntities = new MediaEntity[medienparcel.length];
         System.arraycopy(medienparcel, 0, mediaEntities, 0, medienparcel.length);
      }

      hashtags = in.createTypedArray(HashtagEntity.CREATOR);
      mentions = in.createTypedArray(MentionEntity.CREATOR);

      retweeted_screenname = in.readString();

      quotedId = in.readLong();
      quotedText = in.readString();
      quotedScreenName = in.readString();
      quotedUserName = in.readString();
      quotedPicture = in.readString();
      isQuotedVideo = in.readInt() > 0 ? true : false;
      quotedMediaCount = in.readInt();
   }

   /**
    * -1 by default; the value is compared in equals and written to the parcel.
    */
   public int in_cache = -1;
   public long in_reply_to_user_id, in_reply_to_status_id;
   public String reply_user;
   public String source;
   public boolean favorite;
   /**
    * -1 marks a status that is not a retweet, and isRetweet tests against it.
    */
   public long retweeted_status_id = -1;
   /**
    * The string "null" is the default marker, matching the value createFromJson uses for a missing
    * reply screen name.
    */
   public String retweeted_username = "null";
   public String target_url;
   public String description;
   public boolean is_public = true;
   public double latitude;
   public double longitude;
   public int account_id;
   public String location_name;
   public boolean verified;
   public boolean isMention = false;
   /**
    * Kept as a long and parcelled with writeLong, though createFromJson reads it with optInt.
    */
   public long retweet_count = 0;
   public User user;
   public String retweeted_screenname = "null";
   private long quotedId;
   private String quotedText;
   private String quotedScreenName;
   private String quotedUserName;
   private String quotedPicture;
   
   private boolean isQuotedVideo = false;
   private int quotedMediaCount;
   private boolean mIsCurrentConversationTweet;

   public void expand() {
      tweetExpander(this);
   }

   /**
    * Builds screenname_hash.ext, where the extension runs from the last dot of the avatar URL. An
    * empty URL, or one with no dot, gives "". A suffix longer than five characters, dot included,
    * becomes ".jpg": for "a.b/c/img" the suffix ".b/c/img" has 8 characters.
    */
   @Override public String getAvatarHash() {
      final String av = getUserAvatarForResolution();

      if (TextUtils.isEmpty(av)) {
         return "";
      }

      String avsuffix = null;

      if (av.indexOf(".") != -1) {
         avsuffix = av.substring(av.lastIndexOf('.'));
      }

      if (TextUtils.isEmpty(avsuffix)) {

         return "";

      } else {

         if (avsuffix.length() > 5) {
            avsuffix = ".jpg";
         }

         return this.user_screenname + "_" + super.getAvatarHash() + avsuffix;
      }

   }

   @Override public HashtagEntity[] getHashtags() {
      return hashtags;
   }

   @Override public MediaEntity[] getMediaEntities() {
      return mediaEntities;
   }

   @Override public MentionEntity[] getMentions() {
      return mentions;
   }

   public long getQuotedId() {
      return quotedId;
   }

   public int getQuotedMediaCount() {
      return quotedMediaCount;
   }

   public String getQuotedPicture() {
      return quotedPicture;
   }

   public String getQuotedScreenName() {
      return quotedScreenName;
   }

   public String getQuotedText() {
      return quotedText;
   }

   public String getQuotedUserName() {
      return quotedUserName;
   }

   @Override public UrlEntity[] getUrls() {
      return urls;
   }

   /**
    * Exactly 0,0 counts as no location, so a real point at 0,0 is reported as absent.
    */
   public boolean hasLocation() {
      return latitude != 0 || longitude != 0;
   }

   public boolean hasLocationName() {
      return location_name != null && location_name.length() > 0;
   }

   public boolean isCurrentConversationTweet() {
      return mIsCurrentConversationTweet;
   }

   public boolean isQuotedVideo() {
      return isQuotedVideo;
   }

   public boolean isRetweet() {
      return retweeted_status_id != -1;
   }

   @Override public void setHashtags(HashtagEntity[] hashtags) {
      this.hashtags = hashtags;
   }

   public void setIsCurrentConversationTweet(boolean isCurrentConversationTweet) {
      this.mIsCurrentConversationTweet = isCurrentConversationTweet;
   }

   public void setIsQuotedVideo(boolean isQuotedVideo) {
      this.isQuotedVideo = isQuotedVideo;
   }

   @Override public void setMediaEntities(MediaEntity[] mediaEntities) {
      this.mediaEntities = mediaEntities;
   }

   @Override public void setMentions(MentionEntity[] mentions) {
      this.mentions = mentions;
   }

   public void setQuotedId(long quotedId) {
      this.quotedId = quotedId;
   }

   public void setQuotedMediaCount(int quotedMediaCount) {
      this.quotedMediaCount = quotedMediaCount;
   }

   public void setQuotedPicture(String quotedPicture) {
      this.quotedPicture = quotedPicture;
   }

   public void setQuotedScreenName(String quotedScreenName) {
      this.quotedScreenName = quotedScreenName;
   }

   public void setQuotedText(String quotedText) {
      this.quotedText = quotedText;
   }

   public void setQuotedUserName(String quotedUserName) {
      this.quotedUserName = quotedUserName;
   }

   @Override public void setUrls(UrlEntity[] urls) {
      this.urls = urls;
   }

   @Override public String toString() {
      return this.text.toString();
   }

   /**
    * Counts UTF-16 surrogate pairs. The index skips the low half after a match, so each pair
    * counts once: "a😀😀" gives 2. A null message throws NullPointerException.
    */
   private static int calclEmojiCount(String message) {
      int count = 0;

      for (int i = 0; i < message.length(); i++) {
         if (i < message.length() - 1) {
            char c = message.charAt(i);
            if (Character.isSurrogatePair(c, message.charAt(i + 1))) {
               count += 1;
               i += 1;
            }
         }
      }

      return count;
   }

   /**
    * Compares the superclass state first, then requires the exact same class, then the fields
    * below. The quoted fields, location_name, mIsCurrentConversationTweet and the entity arrays
    * are not compared here.
    */
   @Override public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!super.equals(o)) {
         return false;
      }
      if (getClass() != o.getClass()) {
         return false;
      }

      final Tweet tweet = (Tweet) o;

      if (account_id != tweet.account_id) {
         return false;
      }

      if (description == null) {
         if (tweet.description != null) {
            return false;
         }
      } else if (!description.equals(tweet.description)) {
         return false;
      }

      if (favorite != tweet.favorite) {
         return false;
      }

      if (in_cache != tweet.in_cache) {
         return false;
      }

      if (in_reply_to_status_id != tweet.in_reply_to_status_id) {
         return false;
      }

      if (in_reply_to_user_id != tweet.in_reply_to_user_id) {
         return false;
      }

      if (isMention != tweet.isMention) {
         return false;
      }

      if (is_public != tweet.is_public) {
         return false;
      }

      if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(tweet.latitude)) {
         return false;
      }

      if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(tweet.longitude)) {
         return false;
      }

      if (reply_user == null) {
         if (tweet.reply_user != null) {
            return false;
         }
      } else if (!reply_user.equals(tweet.reply_user)) {
         return false;
      }

      if (retweet_count != tweet.retweet_count) {
         return false;
      }

      if (retweeted_status_id != tweet.retweeted_status_id) {
         return false;
      }

      if (retweeted_username == null) {
         if (tweet.retweeted_username != null) {
            return false;
         }
      } else if (!retweeted_username.equals(tweet.retweeted_username)) {
         return false;
      }

      if (retweeted_screenname == null) {
         if (tweet.retweeted_screenname != null) {
            return false;
         }
      } else if (!retweeted_screenname.equals(tweet.retweeted_screenname)) {
         return false;
      }

      if (source == null) {
         if (tweet.source != null) {
            return false;
         }
      } else if (!source.equals(tweet.source)) {
         return false;
      }

      if (target_url == null) {
         if (tweet.target_url != null) {
            return false;
         }
      } else if (!target_url.equals(tweet.target_url)) {
         return false;
      }

      if (user == null) {
         if (tweet.user != null) {
            return false;
         }
      } else if (!user.equals(tweet.user)) {
         return false;
      }

      if (verified != tweet.verified) {
         return false;
      }

      return true;
   }

   /**
    * Uses the same fields as equals, so equal tweets hash equally. 1231 and 1237 are the values
    * Boolean.hashCode returns, and the shift and XOR fold each long as Long.hashCode does.
    */
   @Override public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();

      result = prime * result + account_id;
      result = prime * result + ((description == null) ? 0 : description.hashCode());
      result = prime * result + (favorite ? 1231 : 1237);
      result = prime * result + in_cache;
      result = prime * result + (int) (in_reply_to_status_id ^ (in_reply_to_status_id >>> 32));
      result = prime * result + (int) (in_reply_to_user_id ^ (in_reply_to_user_id >>> 32));
      result = prime * result + (isMention ? 1231 : 1237);
      result = prime * result + (is_public ? 1231 : 1237);

      long temp;

      temp = Double.doubleToLongBits(latitude);
      result = prime * result + (int) (temp ^ (temp >>> 32));
      temp = Double.doubleToLongBits(longitude);
      result = prime * result + (int) (temp ^ (temp >>> 32));
      result = prime * result + ((reply_user == null) ? 0 : reply_user.hashCode());
      result = prime * result + (int) (retweet_count ^ (retweet_count >>> 32));
      result = prime * result + (int) (retweeted_status_id ^ (retweeted_status_id >>> 32));
      result = prime * result + ((retweeted_username == null) ? 0 : retweeted_username.hashCode());
      result = prime * result + ((retweeted_screenname == null) ? 0 : retweeted_screenname.hashCode());
      result = prime * result + ((source == null) ? 0 : source.hashCode());
      result = prime * result + ((target_url == null) ? 0 : target_url.hashCode());
      result = prime * result + ((user == null) ? 0 : user.hashCode());
      result = prime * result + (verified ? 1231 : 1237);

      return result;
   }

   /**
    * The order here is the format the Parcel constructor reads; media go through
    * writeParcelableArray because that constructor reads them back with readParcelableArray.
    */
   @Override public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);

      dest.writeLong(in_reply_to_user_id);
      dest.writeLong(in_reply_to_status_id);
      dest.writeString(user_name);
      dest.writeString(user_screenname);
      dest.writeString(user_avatar);
      dest.writeString(source);
      dest.writeInt(favorite ? 1 : 0);
      dest.writeLong(sender_id);
      dest.writeString(reply_user);
      dest.writeDouble(latitude);
      dest.writeDouble(longitude);
      dest.writeLong(retweeted_status_id);
      dest.writeString(retweeted_username);
      dest.writeLong(retweet_count);
      dest.writeInt(account_id);
      dest.writeInt(isRead ? 1 : 0);
      dest.writeInt(isInnerCircleFlag ? 1 : 0);
      dest.writeInt(is_public ? 1 : 0);
      dest.writeInt(in_cache);
      dest.writeString(target_url);
      dest.writeInt(isMention ? 1 : 0);
      dest.writeString(description);
      dest.writeParcelable(user, 0);
      dest.writeInt(verified ? 1 : 0);
      dest.writeString(location_name);
      dest.writeTypedArray(urls, 0);
      dest.writeParcelableArray(mediaEntities, 0);
      dest.writeTypedArray(hashtags, 0);
      dest.writeTypedArray(mentions, 0);

      dest.writeString(retweeted_screenname);

      dest.writeLong(quotedId);
      dest.writeString(quotedText);
      dest.writeString(quotedScreenName);
      dest.writeString(quotedUserName);
      dest.writeString(quotedPicture);
      dest.writeInt(isQuotedVideo ? 1 : 0);
      dest.writeInt(quotedMediaCount);
   }

   /**
    * Column names in the tweet table, matching entries in TWEET_PROJECTION.
    */
   public static final String
         VERIFIED = "verified",
         PREVIEW = "preview_url",
         PURGE = "purge",
         ISINNERCIRCLE = "is_inner_circle", FAVORITE = "favorite",
         REPLY_USER_ID = "target_user_id", REPLY_USER_SCREENNAME = "target_screenname", REPLY_USER_USERNAME = "target_username", REPLY_STATUS_ID = "in_reply_to_status_id", PUBLIC = "is_public",
         RETWEET_STATUS_ID = "retweeted_status_id", RETWEET_USERNAME = "retweeted_username",
         RETWEET_SCREENNAME = "retweeted_screenname",
         LATITUDE = "latitude", LONGITUDE = "longitude",
         LOCATION_NAME = "location_name",
         RETWEET_COUNT = "retweet_count",
         SOURCE = "tsource",

         QUOTED_ID = "quoted_id",
         QUOTED_TEXT = "quoted_text",
         QUOTED_SCREENNAME = "quoted_screenname",
         QUOTED_USERNAME = "quoted_username",
         QUOTED_PICTURE = "quoted_picture",
         QUOTED_VIDEO = "quoted_video",
         QUOTED_MEDIA_COUNT = "quoted_media_count";


   public static final int TWEET = 1;

   public static final int TWEET_ID = 2;

   /**
    * MIME types for a cursor over many tweets (dir) and over a single tweet (item), following the
    * Android content provider naming convention.
    */
   public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galvibex.tweet";
   public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galvibex.tweet";

   /**
    * Source value used by createFromJson when the status has a null source.
    */
   static final String WEBSOURCE = "web";

   /**
    * Rebuilds tweets through the Parcel constructor, so any parcel this creator reads must have
    * been written by writeToParcel.
    */
   public static final android.os.Parcelable.Creator<Tweet> CREATOR = new android.os.Parcelable.Creator<Tweet>() {
      @Override
      public Tweet createFromParcel(Parcel in) {
         return new Tweet(in);
      }

      @Override
      public Tweet[] newArray(int size) {
         return new Tweet[size];
      }
   };
}
