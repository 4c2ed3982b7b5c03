/*
 * Abstract base for a parsed message: it holds the id, creation time, linked body text and
 * optional prefix (both as StringUrlSpan), author fields and arrays of URL, media, hashtag and
 * mention entities. Static helpers read JSON values with fallbacks (getLongOrDefault,
 * getStringOrDefault, getTweetText) and fill the entity arrays from entity objects
 * (parseEntities). processText and processPrefix then turn raw text plus entity offsets into
 * span-bearing text. extractMediaLink and getTextWithoutShrinking read those spans back. Parceling
 * carries only id, createdAt, text and prefix; compareTo orders newest first.
 */
package com.galvibex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.ui.StringUrlSpan;
import com.solronex.helper.util.SimpleMD5;
import com.solronex.model.twitter.HashtagEntity;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.MentionEntity;
import com.solronex.model.twitter.UrlEntity;
import com.solronex.model.twitter.VideoEntity;
import com.solronex.ui.MyLinkify;
import com.solronex.ui.MyURLSpan;
import com.solronex.ui.StringSpanInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class CommunicationEntity implements Parcelable, Comparable<CommunicationEntity>
{
    /**
     * Mutable global switch read by getUserAvatarForResolution; flipping it changes every avatar
     * URL it returns and so every getAvatarHash result.
     */
    public static boolean USE_HIGH_RESOLUTION_AVATARS = false;
    /**
     * Shared zero-length defaults, so the entity getters return an empty array rather than null
     * until a setter or parseEntities replaces them.
     */
    public static final UrlEntity []         EMPTY_URL_ENTITIES = new UrlEntity[0];
    public static final HashtagEntity []     EMPTY_HASHTAG_ENTITIES = new HashtagEntity[0];
    public static final MediaEntity []       EMPTY_MEDIA_ENTITIES = new MediaEntity[0];
    public static final MentionEntity []     EMPTY_MENTION_ENTITIES = new MentionEntity[0];
    
	public static final String			MESSAGE	= "message";
	public static final String 			DELETED = "deleted";
	public static final String			PREFIX	= "prefix";
	public static final String			PREFIX_SPANS	= "prefix_spans";
	public static final String 			SCREENNAME 		= "user_screenname";
	public static final String 			USERNAME 		= "user_name";
	public static final String 			CREATED_AT 		= "created_at";
	public static final String 			AVATAR 			= "user_avatar";
	public static final String			ACCOUNT			= "account";
	public static final String			READFLAG		= "readflag";
	public static final String			ISINNERCIRCLE	= "is_inner_circle";
	public static final String			ID				= "id";
	public static final String			SENDER_ID		= "sender_id";
	public static final String			TYPE			= "type";
	public static final String			SPANS = "spans";
	
	
	/**
	 * Sole key for compareTo, which sorts larger (newer) values first.
	 */
	public final        long 			createdAt;
	public              StringUrlSpan 	text;
	/**
	 * May be null, for instance after the three-argument constructor; writeToParcel swaps null for
	 * an empty span.
	 */
	public              StringUrlSpan	prefix;
	public final        long 			id;

	public              long 			account_user_id;
	public              String        user_screenname;
	public              String        user_name;
	public              String        user_avatar;
	/**
	 * Part of equals and hashCode, so toggling it on an object already stored in a hash-based
	 * collection changes its hash.
	 */
	public              boolean       isRead = false;
	public              boolean       isInnerCircleFlag = false;
	
	public 	long 	sender_id;

	public              UrlEntity[]         urls            = EMPTY_URL_ENTITIES;
	public              MediaEntity[]       mediaEntities   = EMPTY_MEDIA_ENTITIES;
	public              HashtagEntity[]     hashtags        = EMPTY_HASHTAG_ENTITIES;
	public              MentionEntity[]     mentions        = EMPTY_MENTION_ENTITIES;
	
    public static final int MESSAGE_TYPE_TWEET                  = 0;
    public static final int MESSAGE_TYPE_RETWEET                  = 1;
    public static final int MESSAGE_TYPE_MENTION                  = 2;
    public static final int MESSAGE_TYPE_DIRECT                  = 3;
	
	
	
    /**
     * Finds the first link of the entity that has an image preview.
     *
     * @param msg communication entity to be checked
     */
    public static ImagePreviewHelper.RemoteImage extractMediaLink (CommunicationEntity msg)
    {
        // Set only when the span loop finds a preview; it is what decides whether the regex
        // fallback runs.
        String url = null;
        ImagePreviewHelper.RemoteImage img = null;
        for (URLSpan urlSpan : msg.getDisplayText().getSpans())
        {
            // Only StringSpanInfo spans are tried; processText creates these for e-mail addresses,
            // media and URL entities, while mention and hashtag spans are MyURLSpan.
            if (urlSpan instanceof StringSpanInfo )
            {
                img = ImagePreviewHelper.getPreviewImage (urlSpan.getURL(), 200);
                // Identity check against the shared sentinel that getPreviewImage returns when it
                // has no preview.
                if (img != ImagePreviewHelper.EMPTY_REMOTE_IMAGE)
                {
                    url = urlSpan.getURL();

                    break;
                }
            }

        }
        //at this point if we didn't find urls referencing an image
        // we try our own regex
        if( url == null)
        {
            Matcher urlMatcher = MyLinkify.WEB_URL_PATTERN2.matcher(msg.getText());
            while (urlMatcher.find ())
            {
                img = ImagePreviewHelper.getPreviewImage( "http://" + urlMatcher.group(), 200 );
                if( img != ImagePreviewHelper.EMPTY_REMOTE_IMAGE )
                {
                    img.getImgName();
                    break;
                }
            }
        }
    return img;
    }

    /**
     * Maps a code-point offset to a char offset in text, where a surrogate pair takes two chars.
     * idx is a first guess. While fewer than startIndex code points fit before idx, idx grows by
     * twice the number of complete pairs counted so far. It then returns the char offset of code
     * point startIndex. Example: two surrogate pairs followed by "#x" with startIndex 2. Char index 2
     * holds 1 code point, so idx becomes 4, which holds 2, and the result is 4. An idx past the
     * end makes codePointCount throw IndexOutOfBoundsException, which the caller catches.
     */
    private static int getExtraUnicodeChars(final String text, final int idx, final int startIndex )
	{
		// processText passes idx equal to startIndex, so a start of 0 maps straight to char offset
		// 0.
		if( idx == 0 ) return 0;

		final int codePointForThisString = text.codePointCount( 0, idx );
		if( codePointForThisString < startIndex )
			return getExtraUnicodeChars( text, idx + (idx - codePointForThisString)*2, startIndex );
		else
			return text.offsetByCodePoints( 0, startIndex );
	}

	public CommunicationEntity( long id, long createdAt, StringUrlSpan text, StringUrlSpan prefix )
	{
		this.createdAt = createdAt;
		this.id = id;
		this.text = text;
		this.prefix = prefix;
	}

	/**
	 * Leaves prefix null; getPrefix then returns null until the object is parceled.
	 */
	public CommunicationEntity(long id, long createdAt, StringUrlSpan text )
	{
		this.createdAt = createdAt;
		this.id = id;
		this.text = text;
	}
	
	/**
	 * Reads fields in the same order writeToParcel writes them: id, createdAt, text, prefix. All
	 * other fields keep their defaults: zero ids, null names and empty entity arrays.
	 */
	protected CommunicationEntity(Parcel in) {
        id = in.readLong();
        createdAt = in.readLong();
        text = in.readParcelable(StringUrlSpan.class.getClassLoader());
        prefix = in.readParcelable(StringUrlSpan.class.getClassLoader());
    }

	public static  boolean isMyUserName (String userName)
	{
		TwitterAccount account = TwitterApiPlus.getInstance().getAccount();

		if (userName != null && account != null)
		{
			if (userName.length() > 0 && userName.charAt (0) == '@')
			{
				userName = userName.substring (1);
			}
			String accountUserName = account.getUsername();
			if (accountUserName.length() > 0 && accountUserName.charAt (0) == '@')
			{
				accountUserName = accountUserName.substring (1);
			}
			return userName.equalsIgnoreCase (accountUserName);
		}
		return false;
	}

    /**
     * Returns defaultValue when the object is null, the key is absent, or the value is JSON null;
     * a present value that getLong cannot convert throws JSONException.
     */
    public static final long getLongOrDefault( JSONObject object, String TAG, long defaultValue ) 
        throws JSONException
    {
        long value = defaultValue;
        if( object != null && object.has( TAG ) && !object.isNull( TAG ) )
        {
            value = object.getLong( TAG );
        }
        return value;
    }
    
    /**
     * Like getLongOrDefault, but an empty string also counts as missing, so {"k":""} yields
     * defaultValue.
     */
    public static final String getStringOrDefault( JSONObject object, String TAG, String defaultValue ) 
        throws JSONException
    {
        String value = defaultValue;
        if( object != null && object.has( TAG ) && !object.isNull( TAG ) )
        {
            String objectValue = object.getString( TAG );
            if( !TextUtils.isEmpty( objectValue ) )
            {
                value = objectValue;
            }
        }
        return value;
    }
    
    /**
     * Text is chosen in this order: extended_tweet.full_text, then full_text on the object itself
     * (used when extended_tweet is absent or unreadable), then "text". For example, {"text":"hi"}
     * has no full_text, so the empty default triggers the "text" lookup and "hi" is returned.
     */
    public static final String getTweetText( JSONObject object ) throws JSONException 
    {
        JSONObject extendedTweetObj = null;
        // Any error reading extended_tweet, such as a non-object value, is swallowed so parsing
        // falls back to the top-level object.
        try
        {
            if( object.has( "extended_tweet" ) )
            {
                extendedTweetObj = object.getJSONObject( "extended_tweet" );
            }
        }
        catch( Exception error ) 
        {
        }
        
        String text = getStringOrDefault( 
            extendedTweetObj == null ? object : extendedTweetObj,
            "full_text",
            "" );        
        if( text.equals( "" ) )
        {
            text = getStringOrDefault( object, "text", "" );
        }
        
        return text;
    }
    
    protected static void parseEntities( 
        @NonNull CommunicationEntity entity,
        @Nullable JSONObject entities,
        @Nullable JSONObject extendedEntities ) throws JSONException 
    {
        if( entities == null && extendedEntities == null ) return;

        // Media come from extendedEntities whenever that object is given, even if it lacks
        // "media"; entities.media is read only when extendedEntities is null. URLs, hashtags and
        // mentions always come from entities.
        if( extendedEntities != null )
        {
            if( extendedEntities.has( "media" ) )
            {
                // getJSONArray throws if "media" is not an array, whereas the entities branch uses
                // optJSONArray and skips a non-array value.
                JSONArray en = extendedEntities.getJSONArray( "media" );
                int c = en.length();
                // An empty array leaves the shared empty default in place instead of allocating a
                // new one.
                if( c > 0 )
                {
                    entity.mediaEntities = new MediaEntity[c];
                    for(int ii =0; ii < c; ii++ )
                    {
                        JSONObject mediaObj = en.getJSONObject(ii);
                        String type = mediaObj.getString("type");
                        // Every type other than "photo" is built as a VideoEntity.
                        if ("photo".equals(type)) {
                            entity.mediaEntities[ii] = MediaEntity.fromJSON (mediaObj);
                        } else {
                            entity.mediaEntities[ii] = VideoEntity.fromJSON (mediaObj);
                        }
                        // Each parsed entity is tagged with this message's id; the same is done
                        // for URLs, hashtags and mentions below.
                        entity.mediaEntities[ii].setOwnerId( entity.getId() );
                    }
                }
            }
        }
        else if( entities != null )
        {
            JSONArray en = entities.optJSONArray( "media" );
            if( en != null )
            {
                int c = en.length();
                if( c > 0 )
                {
                    entity.mediaEntities = new MediaEntity[c];
                    for(int ii =0; ii < c; ii++ )
                    {
                        JSONObject mediaObj = en.getJSONObject(ii);
                        String type = mediaObj.getString("type");
                        if ("photo".equals(type)) {
                            entity.mediaEntities[ii] = MediaEntity.fromJSON (mediaObj);
                        } else {
                            entity.mediaEntities[ii] = VideoEntity.fromJSON (mediaObj);
                        }
                        entity.mediaEntities[ii].setOwnerId( entity.getId() );
                    }
                }
            }
        }
            
        if( entities != null && entities.has( "urls" ) )
        {
            JSONArray en = entities.getJSONArray( "urls" );
            int c = en.length();
            if( c > 0 )
            {
                entity.urls = new UrlEntity[c];
                for(int ii =0; ii < c; ii++ )
                {
                    entity.urls[ii] = UrlEntity.fromJSON( en.getJSONObject(ii));
                    entity.urls[ii].setOwnerId( entity.getId() );
                }
            }
        }

        if( entities != null && entities.has( "hashtags" ) )
        {
            JSONArray en = entities.getJSONArray( "hashtags" );
            int c = en.length();
            if( c > 0 )
            {
                entity.hashtags = new HashtagEntity[c];
                for(int ii =0; ii < c; ii++ )
                {
                    entity.hashtags[ii] = HashtagEntity.fromJSON( en.getJSONObject(ii));
                    entity.hashtags[ii].setOwnerId( entity.getId() );
                }
            }
        }

        if( entities != null && entities.has( "user_mentions" ) )
        {
            JSONArray en = entities.getJSONArray( "user_mentions" );
            int c = en.length();
            if( c > 0 )
            {
                entity.mentions = new MentionEntity[c];
                for(int ii =0; ii < c; ii++ )
                {
                    entity.mentions[ii] = MentionEntity.fromJSON( en.getJSONObject(ii));
                    entity.mentions[ii].setOwnerId( entity.getId() );
                }
            }
        }
    }

	protected static StringUrlSpan processPrefix( String prefix )
	{
		String message = prefix.trim().replace( " ", ", " );

		if( message.split( ", " ).length > 2 )
		{
			StringBuilder m = new StringBuilder( message );
			m.replace( message.lastIndexOf( "," ), message.lastIndexOf( "," ) + 1, " and" );
			message = m.toString();
		}
	
		int messageLen = message.length();
		SpannableStringBuilder ss = new SpannableStringBuilder(message);
		
		Matcher m = TwitterApiPlus.USER_MATCHER.matcher(message);
		
		while (m.find())
		{
			int st = m.start();
			int en = m.end();

			// Matches are found in the same string, so this bounds check passes for every match
			// found.
			if( st <= messageLen && en <= messageLen )
			{
				// The click listener only logs the clicked URL.
				ss.setSpan( new MyURLSpan(m.group(), new MyURLSpan.OnClickListener() {

					@Override
					public void onLinkClicked(View v, String url)
					{
						Log.e("!!!!!", url );
					}
				}), st, en, 0);
			}
		}
		
		// unescape runs on the spanned builder, so the spans travel with the text into the
		// StringUrlSpan.
		return StringUrlSpan.fromSpannable( StringUrlSpan.unescape(ss));
	
	}

	/**
	 * Process entities adding anchors to links.
	 */
	protected static StringUrlSpan processText( boolean unescape, String message, MentionEntity[] mentions, HashtagEntity[] hashtags, UrlEntity[] urls, MediaEntity[] mediaEntities, String prefix )
	{
		try
		{
			int msgLen = message.length();
			// Entity offsets are shifted left by the prefix length, so they are treated as counted
			// from before the prefix; an entity that starts inside the prefix gets a negative
			// start and is skipped.
			int prefLen = 0;
			if( prefix != null )
			{
				prefLen = prefix.length();
			}
			
			SpannableStringBuilder ss = new SpannableStringBuilder(message);

			// E-mail addresses are linked first, as StringSpanInfo spans whose URL is the address
			// with "mailto:" in front.
			Matcher m = MyLinkify.EMAIL_ADDRESS_PATTERN.matcher(message);
			while (m.find())
			{
				int st = m.start();
				int en = m.end();

				if( st <= msgLen && en <= msgLen )
				{
					ss.setSpan( new StringSpanInfo( "mailto:"+m.group(), m.group(), "mailto:" + m.group() ), st, en, 0);
				}
			}
			
			
			
			if( mentions != null )
			{
				for(MentionEntity me : mentions )
				{
					int st = me.getStart() - prefLen;
					int en = me.getEnd() - prefLen;
					
					// Offsets are treated as code points, so the start is checked against the
					// code-point count rather than the char length.
					if( st > message.codePointCount(0, msgLen) || st < 0 ) continue;

					// ex is the number of surrogate pairs before code point st, and it
					// is added to both ends. Example: a surrogate pair, a space, then "@a" with
					// mention 2..4 gives st 2 and one pair, so the span covers chars 3..5.
					int ex = message.offsetByCodePoints(0, st) - st;
					
					en += ex;
					
					// A mention whose adjusted end runs past the text gets no span.
					if( en <= msgLen )
					{
						ss.setSpan( new MyURLSpan("@" + me.getScreenName() ), st+ex, en, 0);
					}
				}
				
			}

			if( hashtags != null )
			{
				for( HashtagEntity entity : hashtags )
				{
					try
					{
						int st = entity.getStart() - prefLen;
						int en = entity.getEnd() - prefLen;

						// Unlike mentions and URLs, the start is checked against the char length.
						// An out-of-range conversion in getExtraUnicodeChars throws
						// IndexOutOfBoundsException, which the outer catch handles, so one bad
						// hashtag is skipped without aborting the rest.
						if( st > msgLen || st < 0 ) continue ;

						// char index of the hashtag start, accounting for surrogate pairs
						int ex = getExtraUnicodeChars(message, st, st);
						try {
							// The span keeps the entity's length (en - st) in chars from the
							// converted start, so a surrogate pair inside the tag is not widened
							// for.
							ss.setSpan(new MyURLSpan("#" + entity.getText() ), ex, ex + en - st, 0);
						} catch (IndexOutOfBoundsException e) {
						}
					}
					catch(IndexOutOfBoundsException error)
					{ 
					}
				}
			}
			
			// Collects the t.co-style short URL of every media span placed, so a URL entity with
			// the same short URL does not get a second span.
			List<String> urls2 = new ArrayList<String>();
			
			if( mediaEntities != null )
			{
				for( MediaEntity me : mediaEntities )
				{
					int st = me.getStart() - prefLen;
					int en = me.getEnd() - prefLen;
					
					if( st > message.codePointCount(0, msgLen) || st < 0 ) continue;
					
					int ex = message.offsetByCodePoints(0, st) - st;
					
					en += ex;
				
					if( en <= msgLen )
					{
						// Several media entities can share one short URL; only the first such
						// entity gets a span.
						if( !urls2.contains( me.getUrl() ))
						{
							urls2.add( me.getUrl());
							
							// Arguments are the media URL, the display text and the short URL.
							ss.setSpan( new StringSpanInfo( me.getMediaUrl(), me.getDisplayUrl(), me.getUrl() ), st+ex, en, 0);
						}
					}
				}
			}
			
			if( urls != null )
			{
				for( UrlEntity me : urls )
				{
					// skip status links that don't appear in the message text
					if( me.getDisplayUrl().contains( "i/web/status" ) && !message.contains( "i/web/status" ))
					{
						continue;
					}
					
					int st = me.getStart() - prefLen;
					int en = me.getEnd() - prefLen;
				
					if( st > message.codePointCount(0, msgLen) || st < 0 ) continue;
					
					int ex = message.offsetByCodePoints(0, st) - st;
					
					en += ex;
				
					if( en <= msgLen )
					{
						// URL entities are not added to urls2, so two URL entities with the same
						// short URL both get spans.
						if( !urls2.contains( me.getUrl() ))
						{
							ss.setSpan( new StringSpanInfo( me.getExpandedUrl(), me.getDisplayUrl(), me.getUrl() ), st+ex, en, 0);
						}
					}
				}
			}
		
			ss = StringUrlSpan.unescape( ss );
			
			// The flag only decides whether fromSpannable gets true as its first argument.
			if( unescape )
			{
				return StringUrlSpan.fromSpannable( true, ss );
			}
			
			return StringUrlSpan.fromSpannable( ss );
		}
		catch(IndexOutOfBoundsException error)
		{ 
			error.printStackTrace();
			
			StringBuilder builder = new StringBuilder( );
			builder.append( "failed with entities in ").append( message ).append( " ").append( error.getMessage()).append( "\n" );
			if( mentions != null )
			{
				for( int ii =0 ; ii < mentions.length; ii++ )
					builder.append( mentions[ii]);
			}

			if( hashtags != null )
			{
				for( int ii =0 ; ii < hashtags.length; ii++ )
					builder.append( hashtags[ii]);
			}

			if( urls != null )
			{
				for( int ii =0 ; ii < urls.length; ii++ )
					builder.append( urls[ii]);
			}

			if( mediaEntities != null )
			{
				for( int ii =0 ; ii < mediaEntities.length; ii++ )
					builder.append( mediaEntities[ii]);
			}

			throw new IndexOutOfBoundsException( builder.toString() );
		}
	}
	
	/**
	 * Requires the same concrete class. It compares the ids, time, read flag, sender, text and
	 * author fields, but ignores prefix, the inner-circle flag and the entity arrays; hashCode
	 * uses the same fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CommunicationEntity other = (CommunicationEntity) obj;
		if (account_user_id != other.account_user_id)
			return false;
		if (createdAt != other.createdAt)
			return false;
		if (id != other.id)
			return false;
		if (isRead != other.isRead)
			return false;
		if (sender_id != other.sender_id)
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		if (user_avatar == null) {
			if (other.user_avatar != null)
				return false;
		} else if (!user_avatar.equals(other.user_avatar))
			return false;
		if (user_name == null) {
			if (other.user_name != null)
				return false;
		} else if (!user_name.equals(other.user_name))
			return false;
		if (user_screenname == null) {
			if (other.user_screenname != null)
				return false;
		} else if (!user_screenname.equals(other.user_screenname))
			return false;
		return true;
	}

	public long getAccount_user_id() {
		return account_user_id;
	}
    
    /**
     * Hashes the resolved avatar URL; String.valueOf turns a null avatar into the text "null", so
     * every message without an avatar shares one hash.
     */
    public String getAvatarHash()
    {
        return SimpleMD5.MD5( String.valueOf( getUserAvatarForResolution() ));
    }

	public long getCreatedAt() {
		return createdAt;
	}

	public StringUrlSpan getDisplayPrefix() {
		return prefix;
	}

	public StringUrlSpan getDisplayText() {
		return text;
	}

	public HashtagEntity[] getHashtags() {
		return hashtags;
	}

	public long getId() {
		return id;
	}
    
    /**
     * The overridable form; the no-argument version below feeds this object's own screen name and
     * avatar through it.
     */
    protected String getUserAvatarForResolution( String screenName, String avatar )
    {
        if( USE_HIGH_RESOLUTION_AVATARS )
        {
            // When the switch is on, every "_normal" in the avatar string becomes "_bigger".
            return avatar.replace( "_normal", "_bigger" );
        }
        return avatar;
    }
    
    public String getUserAvatarForResolution()
    {
        return getUserAvatarForResolution( user_screenname, user_avatar );
    }
	
	public MediaEntity[] getMediaEntities() {
		return mediaEntities;
	}

	public MentionEntity[] getMentions() {
		return mentions;
	}

	public String getPrefix() {
		if( prefix != null )
		{
			return prefix.toString();
		}
		return null;
	}

	public long getSender_id() {
		return sender_id;
	}

	public String getText() {
		return text.toString();
	}
    
    public String getTextWithoutShrinking()
    {
        try
        {
            StringBuilder sb = new StringBuilder( this.text.toString() );
            for( URLSpan span : this.text.getSpans() )
            {
                if( span instanceof StringSpanInfo )
                {
                    StringSpanInfo info = ((StringSpanInfo)span);
                    if( info.display.toString().contains( "\u2026" ) && sb.toString().contains( info.display ) )
                    {
                       sb.replace( sb.indexOf( info.display.toString() ) , sb.indexOf( "\u2026" , sb.indexOf( info.display.toString() ) ) + 1 , info.getURL() );
                    }
                }
            }
            
            return sb.toString();
        }
        catch( Exception e )
        {
            return this.getText();
        }
    }

	public UrlEntity[] getUrls() {
		return urls;
	}

	public String getUser_avatar() {
		return user_avatar;
	}
	public String getUser_name() {
		return user_name;
	}

	/**
	 * Never returns null: a missing screen name is returned as "".
	 */
	public String getUser_screenname() {
		return user_screenname!=null?user_screenname:"";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Standard fold of a long into an int: the high 32 bits are XORed into the low 32 before
		// truncation.
		result = prime * result + (int) (account_user_id ^ (account_user_id >>> 32));
		result = prime * result + (int) (createdAt ^ (createdAt >>> 32));
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + (isRead ? 1231 : 1237);
		result = prime * result + (int) (sender_id ^ (sender_id >>> 32));
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		result = prime * result
				+ ((user_avatar == null) ? 0 : user_avatar.hashCode());
		result = prime * result
				+ ((user_name == null) ? 0 : user_name.hashCode());
		result = prime * result
				+ ((user_screenname == null) ? 0 : user_screenname.hashCode());
		return result;
	}

	public boolean isInnerCircle() {
		return isInnerCircleFlag;
	}

	public boolean isReadflag() {
		return isRead;
	}

	public void setAccount_user_id(long account_user_id) {
		this.account_user_id = account_user_id;
	}

	public void setHashtags(HashtagEntity[] hashtags) {
		this.hashtags = hashtags;
	}

	public void setIsInnerCircle(boolean isInnerCircle)
	{
		this.isInnerCircleFlag = isInnerCircle;
	}

	public void setMediaEntities(MediaEntity[] mediaEntities) {
		this.mediaEntities = mediaEntities;
	}

	public void setMentions(MentionEntity[] mentions) {
		this.mentions = mentions;
	}

	public void setReadflag(boolean isRead) {
		this.isRead = isRead;
	}

	public void setSender_id(long sender_id) {
		this.sender_id = sender_id;
	}

	public void setText(StringUrlSpan text) {
		this.text = text;
	}

	public void setUrls(UrlEntity[] urls) {
		this.urls = urls;
	}

	public void setUser_avatar(String user_avatar) {
		this.user_avatar = user_avatar;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public void setUser_screenname(String user_screenname) {
		this.user_screenname = user_screenname;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Mutates the field itself, so after parceling getPrefix returns "" rather than null. The
        // write order must match the Parcel constructor.
        if (prefix == null) {
            prefix = new StringUrlSpan("", null);
        }

        parcel.writeLong(id);
        parcel.writeLong(createdAt);
        parcel.writeParcelable(text, 0);
        parcel.writeParcelable(prefix, 0);
    }

    @Override
    public int compareTo(CommunicationEntity other) {
        // Reverse chronological: createdAt 200 against 100 gives -1, so the newer message sorts
        // first.
        return createdAt > other.createdAt ? -1 : (createdAt == other.createdAt ? 0 : 1);
    }
    
    /**
     * Returns value if it is non-empty, else alternative if that is non-empty, else defaultValue.
     * For example, ("", "b", "c") gives "b", and (null, "", "c") gives "c". The non-default
     * results are new String copies.
     */
    public static final String getNotEmptyString( 
        String value, 
        String alternative, 
        String defaultValue ) 
    {
        if( TextUtils.isEmpty( value ) )
        {
            if( !TextUtils.isEmpty( alternative ) )
            {
                defaultValue = new String( alternative );
            }
        }
        else
        {
            defaultValue = new String( value );
        }
        
        return defaultValue;
    }
}
