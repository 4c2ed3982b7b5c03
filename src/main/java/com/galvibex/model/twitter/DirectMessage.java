/*
 * Models a direct message and builds it from two JSON shapes. createEventFromJson reads event
 * objects that carry a "message_create" block, and createFromJson reads flat message objects with
 * sender and recipient fields. getMessages parses an events response into a DirectMessageResponse
 * that holds a paging cursor, and turns error bodies into TwitterException. Both builders
 * construct the message first, then fill its entity arrays through
 * CommunicationEntity.parseEntities, and only then rebuild the text with processText, which reads
 * those arrays. The outbox flag decides whether the display getters show the sender or the
 * recipient, and parcel reading must follow the same field order as writeToParcel.
 */
package com.galvibex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.ui.StringUrlSpan;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.JsonUtils;
import com.solronex.model.twitter.HashtagEntity;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.MentionEntity;
import com.solronex.model.twitter.UrlEntity;
import com.solronex.model.twitter.VideoEntity;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object representation of a direct message
 *
 */

public class DirectMessage extends CommunicationEntity
{
	private static final String TAG = "DirectMessage";
	public static final String RECIPIENT_ID = "target_user_id";
	public static final String RECIPIENT_SCREENNAME = "target_screenname";
	public static final String RECIPIENT_USERNAME = "target_username";
	public static final String RECIPIENT_AVATAR = "target_avatar";
	public static final String OUTBOX = "is_outbox";
	public static final String ISINNERCIRCLE = "is_inner_circle";

	public static final int DIRECTMESSAGE = 1;
	public static final int DIRECTMESSAGE_ID = 2;
	
	public String recipient_userscreenname;
	public long recipient_id;
	public String recipient_username;
	public String recipient_avatar;
	/**
	 * True when this account sent the message. The display getters and getFilterUserId then use
	 * the recipient fields instead of the sender fields.
	 */
	public boolean outbox;
	
	/**
	 * Column order in this projection sets the column indices of any cursor queried with it, so
	 * reordering entries shifts those indices.
	 */
	public static final String[] DIRECTMESSAGE_PROJECTION = new String[] {
		"id",
		"sender_id",
		"message",
		"created_at",
		"user_name",
		"user_screenname",
		"user_avatar",
		"account",
		"type",
		"readflag",
		DirectMessage.ISINNERCIRCLE,
		DirectMessage.RECIPIENT_ID,
		DirectMessage.RECIPIENT_SCREENNAME,
		DirectMessage.RECIPIENT_USERNAME,
		DirectMessage.RECIPIENT_AVATAR,
		DirectMessage.OUTBOX,
		"spans"
	};

	/**
	 * Android MIME types for a message list and for a single message, following the cursor dir and
	 * item convention.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galvibex.directmessage";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galvibex.directmessage";
	
	/**
	 * Creates a message without sender and recipient names or avatars.
	 *
	 */
	public DirectMessage(long id, StringUrlSpan text, long created_at, long sender_id, int account_user_id, boolean is_read, boolean is_inner_circle_flag, long recipient_id)
	{
		// Delegates with null sender and recipient names and avatars and with outbox false, so the
		// message counts as incoming until a caller changes it.
		this(id,text,created_at,null,null,null,sender_id,account_user_id, is_read, is_inner_circle_flag,false,null,recipient_id,null,null);
	}
	
	public DirectMessage(long id, StringUrlSpan text, long created_at, String user_name, String user_screenname, String user_avatar, long sender_id, int account_user_id, boolean is_read, boolean is_inner_circle_flag, boolean outbox, String to_screenname, long recipient_id, String to_username, String to_avatar)
	{
		super(id,created_at, text);
		this.user_name = user_name;
		this.user_screenname = user_screenname;
		this.user_avatar = user_avatar;
		this.sender_id = sender_id;
		this.account_user_id = account_user_id;
		this.isRead = is_read;
		this.isInnerCircleFlag = is_inner_circle_flag;
		this.outbox = outbox;
		
		this.recipient_userscreenname = to_screenname;
		this.recipient_id = recipient_id;
		this.recipient_username = to_username;
		this.recipient_avatar = to_avatar;
	}

	public static final DirectMessage createEventFromJson(JSONObject eventData) throws JSONException {
		// The event id arrives as a JSON string and is parsed to a long, while created_timestamp
		// is read directly as a number.
		final long eventId = Long.parseLong(eventData.getString("id"));
		final long eventCreatedTs = eventData.getLong("created_timestamp");
		
		JSONObject msgCreate = eventData.getJSONObject("message_create");
		JSONObject msgTarget = msgCreate.getJSONObject("target");
		long target_recipient_id = Long.parseLong(msgTarget.getString("recipient_id"));
		long sender_id = Long.parseLong(msgCreate.getString("sender_id"));
		
		JSONObject messageData = msgCreate.getJSONObject("message_data");
		String message_text = getTweetText(messageData);
		
		// These spans are only a placeholder; the text is rebuilt once the entities have been
		// parsed.
		StringUrlSpan spans = new StringUrlSpan(message_text, null);
		
		// Read from the static account on TwitterApiWrapper; getMessages overwrites it with its
		// own accountID argument.
		int accountId = TwitterApiWrapper.account.getAccountId(); 
        DirectMessage entity = new DirectMessage(eventId, spans , eventCreatedTs, sender_id, accountId, false, false, target_recipient_id);        

        // retrieve the entities
        JSONObject entities = messageData.getJSONObject("entities");
        JSONObject extendedEntities = messageData.optJSONObject("extended_entities");
        if (entities != null) {
        	CommunicationEntity.parseEntities(entity, entities, extendedEntities);
        	
        	// Runs after parseEntities, so an attachment replaces whatever mediaEntities that call
        	// produced with a single-element array.
        	if (messageData.has("attachment")) { 
        		parseAttachmentTag(entity, messageData.getJSONObject("attachment"));
        	}
        }
        
        // Rebuilds the text from the raw message and the entity arrays filled above, so this step
        // has to stay after the entity parsing.
        entity.text = CommunicationEntity.processText(true, message_text, entity.mentions, entity.hashtags, entity.urls, entity.mediaEntities, null);
        return entity;
	}
	
	public static final DirectMessage createFromJson(JSONObject o) throws JSONException {
        long id = o.getLong("id");
        String text = getTweetText(o);
        String dateString = JsonUtils.jsonGet("created_at", o);
        
        // Parses created_at with the Date(String) constructor and keeps it as epoch milliseconds.
        long created_at = new Date(dateString).getTime();
        long sender_id = -1;
        long target_recipient_id = -1;
        
        int accountId = TwitterApiWrapper.account.getAccountId();

        boolean outbox = false;
        
        // If an object has both recipient_id and sender_id, the sender_id branch runs second and
        // wins, leaving outbox false. For example, {recipient_id: 5, sender_id: 7} gives outbox
        // false, with sender_id 7 and recipient id 5.
        if (o.has("recipient_id")) {
        	// it an outgoing message (at least created by me)
        	target_recipient_id = o.optLong("recipient_id", -1);
        	outbox = true;
        }

        if (o.has("sender_id")) {
        	sender_id = o.optLong("sender_id", -1);
        	outbox = false;
        }

        
        JSONObject sender = null;
        if (o.has("sender")) {
        	sender = o.getJSONObject("sender");
        }
        else if (o.has("user")) {
        	sender = o.getJSONObject("user");
        }
        
        String user_name = null;
        String user_screenname = null;
        String user_avatar = null;
        
        // When a sender or user object is present, its id replaces the top-level sender_id, and a
        // missing id becomes -1.
        if (sender != null) {
        	user_name = getStringOrDefault(sender, "name", null);
        	user_screenname = getStringOrDefault(sender, "screen_name", null);
        	sender_id = getLongOrDefault(sender, "id", -1);
        	user_avatar = getStringOrDefault(sender, "profile_image_url", null);
        }
        
        
        String to_screenname = null;
        String to_username = null;
        String to_avatar = null;
        
        // Recipient names and avatar come only from a "recipient" object; the recipient id itself
        // comes from the top-level recipient_id.
        if (o.has("recipient")) {
        	JSONObject recipient = o.getJSONObject("recipient");
            
            to_username = getStringOrDefault(recipient, "name", null);
            to_screenname = getStringOrDefault(recipient, "screen_name", null);
            to_avatar = getStringOrDefault(recipient, "profile_image_url", null);
        }
        
        JSONObject entities = o.optJSONObject("entities");
        JSONObject extendedEntities = o.optJSONObject("extended_entities");

        StringUrlSpan spans = new StringUrlSpan(text, null);
        
        DirectMessage entity = new DirectMessage(id, spans, created_at, user_name, user_screenname, user_avatar, sender_id, accountId, false, false, outbox, to_screenname, target_recipient_id, to_username, to_avatar);
        
        
        // retrieve the entities
        if (entities != null) {
        	CommunicationEntity.parseEntities(entity, entities, extendedEntities);
        }

        entity.text = CommunicationEntity.processText(true, text, entity.mentions, entity.hashtags, entity.urls, entity.mediaEntities, null);
        return entity;
	}
	
	/**
	 * A null, blank or literal "null" body yields an empty response with a null cursor. A
	 * JSONException for a single event is only logged and that event is skipped, so the other
	 * messages are still returned.
	 */
	public static DirectMessageResponse getMessages(String webResponse, long accountID) throws TwitterException
	{
		DirectMessageResponse response = new DirectMessageResponse();
		if (webResponse != null && !webResponse.trim().equals("") && !webResponse.trim().equals("null")) {
			try
			{
				List<DirectMessage> messages = new ArrayList<DirectMessage>();
				JSONObject allMessages = new JSONObject(webResponse);
				// Without next_cursor the cursor stays null; when the key is present, the value
				// falls back to "" if it cannot be read as a string.
				if( allMessages.has("next_cursor") ) {
					response.setNextCursor(CommunicationEntity.getStringOrDefault(allMessages, "next_cursor", ""));
				}
				
				if( allMessages.has("events") ) {
					try {
						JSONArray json_events = allMessages.getJSONArray("events");
						for (int i = 0; i < json_events.length(); i++)
						{
							try {
								JSONObject o = json_events.getJSONObject(i);
								DirectMessage message = createEventFromJson(o);
								// Overwrites the account id taken from the static wrapper, so
								// every message is tagged with the caller's account.
								message.account_user_id = accountID;
								messages.add(message);
							} catch (JSONException e) {
								UCLogger.d(TAG, "JsonException in getMessages: "+e);
							}
						}
					} catch (JSONException e) {
						UCLogger.d(TAG, "JsonException in getMessages: "+e);
					}
				}
				response.setMessages(messages);
				UCLogger.d(TAG, response.toString());
				return response;
			} catch (JSONException je) {
				// Json Error. Seems twitter returned an error like this:
				// {"errors":[{"code":88,"message":"Rate limit exceeded"}]}
				
				try {
					// Re-parses the body to find an error message. With an "errors" array, the
					// first entry's message is thrown; with an "error" key, its string is thrown;
					// if the body cannot be parsed, the message is "Twitter error". A parsed body
					// with neither key falls through to the final throw, which wraps the original
					// exception.
					JSONObject jObj = new JSONObject(webResponse);
					if (jObj.has("errors")) {
						jObj = jObj.getJSONArray("errors").getJSONObject(0);
					    throw new TwitterException(jObj.getString("message"));
					}
					else if (jObj.has("error")) {
						throw new TwitterException(jObj.getString("error"));
					}
				} catch (JSONException je2) {
					throw new TwitterException("Twitter error");
				}

				try {
					JSONObject jObj = new JSONObject(webResponse);
					if (jObj.has("error")) {
					    throw new TwitterException(jObj.getString("error"));
					}
				} catch (JSONException je2) {
					throw new TwitterException("Twitter error");
				}

				throw new TwitterException(je);
			}
		}
	
		return response;
	}

	protected static void parseAttachmentTag(@NonNull CommunicationEntity entity, @Nullable JSONObject attachmentObject) throws JSONException {
		if (attachmentObject == null)
			return;
		// todo: refactor media entities to avoid this!

		final JSONObject media = attachmentObject.getJSONObject("media"); // holds the media

		if (media != null) {
			// Attachments carry a single media object, so the array holds exactly one entry at
			// index 0.
			entity.mediaEntities = new MediaEntity[1];

			final int idxOfMediaURL = 0;

			// further deserialization
			if ("photo".equals(media.getString("type"))) {
				entity.mediaEntities[idxOfMediaURL] = MediaEntity.fromJSON(media);
			} else {
				// video type
				entity.mediaEntities[idxOfMediaURL] = VideoEntity.fromJSON(media);
			}
			// Links the media entry to this message through the message id.
			entity.mediaEntities[idxOfMediaURL].setOwnerId(entity.getId());
		}

	}


	/* (non-Javadoc)
	 * @see com.galvibex.model.twitter.CommunicationEntity#getAvatarHash()
	 */
	@Override
	public String getAvatarHash() {
		// The key is built as screen name, underscore, superclass hash, extension. For example,
		// ".../pic.png" gives the extension ".png" and the key "name_<hash>.png".
		String url = getUserAvatarForResolution();
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		
		String extention = null;
		if (url.indexOf(".") != -1) {
			extention = url.substring(url.lastIndexOf('.'));
		}
		
		if (TextUtils.isEmpty(extention)) {
			return "";
		}
		
		if (extention.length()>5) { // probably an image. we have none without a file extention.
			extention = ".jpg";
			return user_screenname+"_"+super.getAvatarHash()+extention;
		}
		
		return user_screenname+"_"+super.getAvatarHash()+extention;
	}
		
	/**
	 * Outgoing messages show the recipient and incoming ones the sender. preferUsernames picks the
	 * name over the screen name, and a null result falls back to the name. For example, an
	 * incoming message with a null user_screenname and preferUsernames false returns user_name.
	 */
	public String getDisplayTitle(boolean preferUsernames) {
		String result = null;
		if (outbox) {
			result = preferUsernames ? recipient_username : recipient_userscreenname;
		}
		else {
			result = preferUsernames ? user_name : user_screenname;
		}
		
		if (result == null) {
			result = outbox ? recipient_username : user_name;
		}
		
		return result;
	}
	
	public String getDisplayUsername() {
		return outbox ? recipient_username : user_name;
	}
	
	public String getDisplayUserScreenName() {
		return outbox ? recipient_userscreenname : user_screenname;
	}
	
	public String getDisplayAvatar() {
		// Resolves the avatar of whichever party is displayed, using that party's screen name.
		return getUserAvatarForResolution(getDisplayUserScreenName(), (outbox ? recipient_avatar : user_avatar));
	}
	
	public long getFilterUserId() {
		// Returns the other party in the conversation: the recipient for outgoing messages and the
		// sender for incoming ones.
		return (outbox ? recipient_id : sender_id);
	}
	
	public static final Creator<DirectMessage> CREATOR = new Creator<DirectMessage>() {
		
		@Override
		public DirectMessage[] newArray(int size) {
			return new DirectMessage[size];
		}
		
		@Override
		public DirectMessage createFromParcel(Parcel source) {
			return new DirectMessage(source);
		}
	};
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, after the superclass state;
	 * changing either side alone misaligns every later field.
	 */
	protected DirectMessage(Parcel source) {
		super(source);
		this.user_name = source.readString();
		this.user_screenname = source.readString();
		this.user_avatar = source.readString();
		this.sender_id = source.readLong();
		this.account_user_id = source.readLong();
		this.isRead = source.readInt() == 1;
		this.isInnerCircleFlag = source.readInt() > 0;
		this.recipient_userscreenname = source.readString();
		this.recipient_id = source.readLong();
		this.recipient_avatar = source.readString();
		this.recipient_username = source.readString();
		this.outbox = source.readInt() == 1;
		
		this.urls = source.createTypedArray(UrlEntity.CREATOR);
		
		// Uses the Tweet class loader to rebuild media entries. An empty array maps to the shared
		// EMPTY_MEDIA_ENTITIES; otherwise the Parcelable[] is copied into a MediaEntity[].
		Parcelable mediaPars[] = source.readParcelableArray(Tweet.class .getClassLoader());
		if (mediaPars.length == 0) {
			this.mediaEntities = EMPTY_MEDIA_ENTITIES;
		} else {
			this.mediaEntities = new MediaEntity[mediaPars.length];
			System.arraycopy(mediaPars, 0, mediaEntities, 0, mediaPars.length);
		}

		this.hashtags = source.createTypedArray(HashtagEntity.CREATOR);
		this.mentions = source.createTypedArray(MentionEntity.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.galvibex.model.twitter.CommunicationEntity#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass state goes first because the Parcel constructor calls super(source) before
		// reading these fields.
		super.writeToParcel(dest, flags);
		dest.writeString(user_name);
		dest.writeString(user_screenname);
		dest.writeString(user_avatar);
		dest.writeLong(sender_id);
		dest.writeLong(account_user_id);
		dest.writeInt(isRead ? 1 : 0);
		dest.writeInt(isInnerCircleFlag ? 1 : 0);
		dest.writeString(recipient_userscreenname);
		dest.writeLong(recipient_id);
		dest.writeString(recipient_avatar);
		dest.writeString(recipient_username);
		dest.writeInt(outbox ? 1 : 0);
		
		dest.writeTypedArray(urls, 0);
		dest.writeParcelableArray(mediaEntities, 0);

		dest.writeTypedArray(hashtags, 0);
		dest.writeTypedArray(mentions, 0);
	}
	
	/* (non-Javadoc)
	 * @see com.galvibex.model.twitter.CommunicationEntity#getId()
	 */
	@Override
	public long getId() {
	    return id;
	}
	
	/* (non-Javadoc)
	 * @see com.galvibex.model.twitter.CommunicationEntity#getText()
	 */
	@Override
	public String getText()
	{
		// Text is held as a StringUrlSpan, and this returns its string form.
		return text.toString();
	}

	/* (non-Javadoc)
	 * @see com.galvibex.model.twitter.CommunicationEntity#getCreatedAt()
	 */
	@Override
	public long getCreatedAt()
	{
		return createdAt;
	}
	
	public String toString()
	{
		return "DirectMessage{text = " + getText() +", sender = "+ getUser_screenname() + ", senderId = " + getSender_id() + ", createdAt = " + getCreatedAt();
	}

	/**
	 * Holds one page of parsed messages plus the cursor for the next page; messages starts as an
	 * empty list and nextCursor is null until set.
	 */
	public static class DirectMessageResponse {
		private List<DirectMessage> messages = new ArrayList<DirectMessage>();
		private String nextCursor;

		public List<DirectMessage> getMessages() {
			return messages;
		}

		public void setMessages(List<DirectMessage> messages) {
			this.messages = messages;
		}

		public String getNextCursor() {
			return nextCursor;
		}

		public void setNextCursor(String nextCursor) {
			this.nextCursor = nextCursor;
		}

		@Override
		public String toString() {
			return "DirectMessageResponse{" +
					"nextCursor=" + nextCursor +"', messages='" + messages + '}';
		}
	}
}
