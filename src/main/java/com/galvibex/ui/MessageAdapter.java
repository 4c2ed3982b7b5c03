/*
 * Binds a list of direct messages to list rows, one row per message with sender, linkified text,
 * relative time and, when enabled, an avatar. getView reuses rows through a ViewHolder kept in
 * each row's tag and rebinds the fields on every call. Either a timeline screen or a galvibex
 * activity drives the adapter, depending on which constructor ran. Profile taps and the message
 * menu go to timeline when it is set and to galvibex otherwise. The handler is static, so every
 * instance uses the one that the most recently constructed adapter passed in or created.
 */
package com.galvibex.ui;

import android.content.Intent;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.GalvibexActivity;
import com.galvibex.GalvibexPreferences;
import com.galvibex.GalvibexProfile;
import com.galvibex.UberSocialActivity;
import com.galvibex.UberSocialApplication;
import com.solronex.ui.MyLinkify;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;

import java.util.List;
import java.util.regex.Matcher;

public class MessageAdapter extends TweetAdapter {
	private LayoutInflater mInflater;
    /**
     * Holds the row bound most recently by getView. The icon listener copies it into a local first
     * because the next bind overwrites it.
     */
    TwitterApiWrapper.DirectMessage message;
    /**
     * Static, so every adapter shares it. Each constructor overwrites it, and both avatar loading
     * and openTweetMenu post through whichever handler was set last.
     */
    static Handler mHandler;
    int fontSize;
	GalvibexActivity galvibex;
	boolean displayScreenNames;
	boolean enableAvatars;
    /**
     * Rewrites matched user and hashtag text before it becomes a link target. Both constructors
     * build it the same way.
     */
    Linkify.TransformFilter  transformFilter;

    /**
     * Galvibex-activity form: it sets galvibex and leaves timeline as inherited. The icon listener
     * and openTweetMenu use galvibex only while timeline is null.
     */
    public MessageAdapter(List Messages, Handler mHandler, int newFontSize,
                            boolean newDisplayScreenNames, GalvibexActivity galvibex, boolean enable_avatars, boolean invert_colors) {
        mInflater = LayoutInflater.from(galvibex);
        tweets = Messages;
        MessageAdapter.mHandler = mHandler;
    	fontSize = newFontSize;
    	this.galvibex = galvibex;
        invertColors = invert_colors;
    	displayScreenNames = newDisplayScreenNames;
		enableAvatars = enable_avatars;
        // Trims the matched text and drops its first character, so " @bob " becomes "@bob" and
        // then "bob".
        transformFilter  = new Linkify.TransformFilter() {
            public final String transformUrl(final Matcher match, String url) {
                url = url.trim();
                url = url.substring(1);
                return url;
            }
        };
	}

    /**
     * The form the timeline screens use; the settings come from the application's preferences.
     */
    public MessageAdapter(List messages, UberSocialActivity context, UberSocialApplication application, boolean useThemeBackground) {
        mInflater = LayoutInflater.from(context);
        tweets = messages;
        // Creates a handler on the constructing thread and replaces the static one that every
        // adapter shares.
        MessageAdapter.mHandler = new Handler();
        fontSize = application.getPrefs().getFontSize();
        // Only timeline is set here and galvibex stays null, so the timeline branches of the icon
        // listener and openTweetMenu are the ones reached.
        timeline = context;
        // Inverted text colour needs both the caller's flag and the preference. If either is
        // false, the layout's own colour stays.
        invertColors = useThemeBackground && application.getPrefs().isInvertBackground();
        displayScreenNames = application.getPrefs().isEnableRealNames();
        enableAvatars = application.getPrefs().isAvatarsEnabled();
        transformFilter  = new Linkify.TransformFilter() {
            public final String transformUrl(final Matcher match, String url) {
                return url.trim().substring(1);
            }
        };
    }

    public int getCount() {
        return tweets.size();
    }

    public Object getItem(int position) {
        return tweets.get(position);
    }

    /**
     * The message id serves as the row id. A position past the end returns the position itself
     * instead of throwing.
     */
    public long getItemId(int position) {
        try {
            return ((TwitterApiWrapper.DirectMessage)tweets.get(position)).getId();
        } catch(IndexOutOfBoundsException e) {
            return position;
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated only when there is nothing to recycle. enableAvatars is fixed per
        // adapter, so recycled rows always use the matching layout.
        if (convertView == null) {
          if(enableAvatars)
        	  convertView = mInflater.inflate(R.layout.list_item_tweet, null);
          else
        	  convertView = mInflater.inflate(R.layout.list_item_tweet_textonly, null);
          holder = new ViewHolder();
          holder.text = (TextView) convertView.findViewById(R.id.text);
          // Size is in density-independent pixels, so a font size of 14 gives 14dp text.
          holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
          if (invertColors) {
        	  holder.text.setTextColor(0xffffffff);
          }
          holder.icon = (ImageView) convertView.findViewById(R.id.icon);
          holder.sender = (TextView) convertView.findViewById(R.id.sender);
          holder.source = (TextView) convertView.findViewById(R.id.source);
          holder.seperator = convertView.findViewById(R.id.sep);
          
          if(!enableAvatars)
        	  holder.icon.setVisibility(View.GONE);
          
          convertView.setTag(holder);
          // Set once per inflated row. The listener reads the message id from the text view's tag,
          // and each bind replaces that tag, so a recycled row opens its current message.
          holder.text.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    Log.i("TweetAdapter", "onClickText");
                    openTweetMenu((Long) arg0.getTag());
                }
          });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        message = (TwitterApiWrapper.DirectMessage)tweets.get(position);
        // Captured as final because the shared message field is overwritten by the next bind
        // before any tap arrives.
        final TwitterApiWrapper.DirectMessage clickedMessage = message;
        
        // Reassigned on every bind, unlike the text listener, because it closes over this row's
        // message. With a timeline the profile opens directly. Otherwise the screen name and
        // account id are handed over through GalvibexActivity statics before the profile activity
        // starts.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
		    	if (timeline != null) {
		    		timeline.showProfile(clickedMessage.user_screenname, clickedMessage.account_id);
		    		return;
		    	}
		    	Intent intent = new Intent(galvibex, GalvibexProfile.class);
		    	GalvibexActivity.setIPCUsername(clickedMessage.user_screenname);
		    	GalvibexActivity.setIPCAccountId(clickedMessage.account_id);
	        	galvibex.startActivity(intent);       
            }
        });
        // Bind the data efficiently with the holder
        holder.sender.setText(message.user_screenname);
        // The boxed id is what the text click listener unboxes for openTweetMenu.
        holder.text.setTag(new Long(message.getId()));      
        
        
        //Highlight the message the user has been to.
        if(highLightTweetId==message.getId()){
            // Only the row whose id equals highLightTweetId shows the separator. Every other row
            // hides it, which also clears it from recycled rows.
            holder.seperator.setVisibility(View.VISIBLE);
        }
        else {
            holder.seperator.setVisibility(View.GONE);
        }
        
        
        holder.text.setText(message.getText());
        // Runs after setText so the links apply to the new text. User and hashtag matches get
        // links under the given base and pass through transformFilter.
        MyLinkify.addCustomLinksAll(holder.text, TwitterApiPlus.USER_MATCHER, TwitterApiPlus.HASHTAG_MATCHER, "twitter://com.galvibex.twidroidprofile/", null, transformFilter);

        // If anything here throws, the time text is cleared, the sender still takes the chosen name
        // form and the rest of the row still binds.
        try {
        	//Show avatar if enabled otherwise just use text
          if(enableAvatars) {
              // When getImage reports false the icon is cleared, so a recycled row does not keep
              // the previous sender's avatar.
              if(!ImageCache.getImage(this, holder.icon, GalvibexPreferences.imageCachePath + message.getAvatarHash(), message.user_avatar, mHandler)){
                  holder.icon.setImageDrawable(null);
              }
          }
          holder.source.setText("\u2022 " + TwitterApiPlus.getCreatedAsDistance(message.getCreatedAt()));
          // Replaces the screen name set above: user_name when displayScreenNames is set,
          // otherwise user_screenname.
          holder.sender.setText(displayScreenNames ? message.user_name : message.user_screenname);
        } catch (Exception e) {
          Log.w("MessageAdapter", "Failed to bind message row", e);
          holder.source.setText("");
          holder.sender.setText(displayScreenNames ? message.user_name : message.user_screenname);
        }

        return convertView;
    }

    /**
     * Stores the id as the current message on the active screen, then posts dialog 31 through the
     * shared handler so it shows on that handler's thread. Timeline wins when set, galvibex
     * otherwise.
     */
    @Override
    //set up Dialog menu stuff
    public void openTweetMenu(long id){
        if (timeline != null) {
            timeline.setCurrentMessage(id);
            mHandler.post(new Runnable() {
                public void run() {
                    timeline.myShowDialog(31);
                }
            });
            return;
        }
        galvibex.setCurrentMessage(id);
        mHandler.post(new Runnable() {
            public void run() {
            	galvibex.myShowDialog(31);
            }
        });
    }

}
