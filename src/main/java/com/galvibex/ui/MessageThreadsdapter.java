/*
 * Builds a conversation list from stored direct messages, one row per pair of participants,
 * showing that pair's message with the highest id. updateList reads the non-deleted rows of the
 * dmmessages table on the calling thread. It then rebuilds threadlist and the seen-key map and
 * notifies the list. The first constructor runs updateList before returning. getView renders
 * threadlist through a ViewHolder kept in each row's tag and gives the adapter's handler to
 * ImageCache for avatars.
 */
package com.galvibex.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.GalvibexPreferences;
import com.galvibex.UberSocialApplication;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageThreadsdapter extends BaseAdapter {
    protected boolean invertColors = true;
    private LayoutInflater mInflater;
    /**
     * Each updateList replaces this list with a new one rather than clearing it. Rows are drawn
     * only from here.
     */
    ArrayList<TwitterApiWrapper.DirectMessage> threadlist = new ArrayList<TwitterApiWrapper.DirectMessage>();
    /**
     * Used as a set of conversation keys already added; key and value are the same string.
     */
    HashMap<String, String> has_ids = new HashMap<String, String>();
    private Handler mHandler;
    int fontSize;
    boolean displayScreenNames;
    Context mContext;
    boolean enableAvatars;

    public MessageThreadsdapter(Handler mHandler, int newFontSize, boolean newDisplayScreenNames, Context ctx, boolean enable_avatars, boolean invert_colors) {
        this.mContext = ctx;
        mInflater = LayoutInflater.from(ctx);
        this.mHandler = mHandler;
        fontSize = newFontSize;
        displayScreenNames = !newDisplayScreenNames;
        enableAvatars = enable_avatars;
        invertColors = invert_colors;
        updateList();
    }

    /**
     * The form the timeline screens use; the settings come from the application's preferences.
     */
    public MessageThreadsdapter(Context ctx, UberSocialApplication application) {
        // Delegates with a handler made on the calling thread and every other setting read from
        // preferences, so this form also loads the list at once.
        this(new Handler(), application.getPrefs().getFontSize(), application.getPrefs().isEnableRealNames(), ctx,
                application.getPrefs().isAvatarsEnabled(), application.getPrefs().isInvertBackground());
    }
    
    public int getCount() {
        return threadlist.size();
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int position) {
        return true;
    }
    
    public Object getItem(int position) {
        return threadlist.get(position);
    }

    /**
     * The row id is the message id; an out-of-range position returns itself.
     */
    public long getItemId(int position) {
        try {
            return threadlist.get(position).getId();
        } catch(IndexOutOfBoundsException e) {
            return position;
        }
    }
    
    public void updateList(){
        // Both the key map and the list start empty, so a reload keeps no conversation from the
        // previous load.
        has_ids.clear();
        threadlist = new ArrayList<TwitterApiWrapper.DirectMessage>();

        // Only rows with deleted=0, highest id first. The projection order fixes the column
        // indexes read below, from 0 for id through 13 for recipient_avatar.
        Cursor c = TwitterApiPlus.getDB(mContext).query("dmmessages", new String[] {"id",
                                                        "sender_id",
                                                        "message",
                                                        "created_at",
                                                        "is_outbox",
                                                        "user_name",
                                                        "user_screenname",
                                                        "user_avatar",
                                                        "account",
                                                        "readflag1",
                                                        "recipient_userscreenname",
                                                        "recipient_id",
                                                        "recipient_username",
                                                        "recipient_avatar"}, "deleted=0", null, null, null, "id desc");

        String s;
        // The count drives the loop, so an empty result goes straight to closing the cursor.
        int numRows = c.getCount();
        c.moveToFirst();
        for (int i = 0; i < numRows; ++i) {
            // Columns map by index. Index 3 (created_at) is multiplied by 1000, so a stored 1500
            // becomes 1500000. Index 9 (readflag1) and index 4 (is_outbox) become true only when
            // exactly 1. sender_id and account are read as ints and recipient_id as a long.
            TwitterApiWrapper.DirectMessage message = new TwitterApiWrapper.DirectMessage(c.getLong(0),
                                                        c.getString(2),
                                                        c.getLong(3) * 1000,
                                                        c.getString(5),
                                                        c.getString(6),
                                                        c.getString(7),
                                                        c.getInt(1),
                                                        c.getInt(8),
                                                        c.getInt(9) ==1,
                                                        c.getInt(4)==1,
                                                        c.getString(10),
                                                        c.getLong(11),
                                                        c.getString(12),
                                                        c.getString(13));

            // One entry per conversation, keyed by both participant ids
            if(message.sender_id>message.recipient_id){
                // The larger id goes first, so both directions share one key. Sender 5 with
                // recipient 12 gives "12:5", and sender 12 with recipient 5 also gives "12:5".
                s="" + message.sender_id + ":" + message.recipient_id;
            } else {
                // Equal ids also land here, giving a key like "7:7".
                s="" + message.recipient_id + ":" + message.sender_id;
            }

            // Rows arrive in descending id order, so the message kept for a key is that
            // conversation's highest id and later ones are skipped.
            if(!has_ids.containsKey(s)){
                has_ids.put(s, s);
                threadlist.add(message);
            }
            c.moveToNext();
        }
        // Closed once every row has been copied into a DirectMessage; the adapter keeps no cursor.
        c.close();
        // Makes the list redraw from the new threadlist.
        notifyDataSetChanged();
    }

    /**
     * Row view cache stored in the row's tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView text;
        TextView sender;
        TextView source;
        ImageView icon;
        ImageView button;
    }

    /**
     * Reuses the row's holder when recycling. Sender, time, text and avatar are bound again on
     * every call, while size, colour and visibility are set only at inflation.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        TwitterApiWrapper.DirectMessage message;

        if (convertView == null) {

        	mInflater.inflate(R.layout.list_item_dmthread, null);
          if(enableAvatars)
        	  convertView = mInflater.inflate(R.layout.list_item_dmthread, null);
          else
        	  convertView = mInflater.inflate(R.layout.list_item_dmthread, null);
          holder = new ViewHolder();
          holder.text = (TextView) convertView.findViewById(R.id.text);
          // Density-independent pixels, so a font size of 14 gives 14dp text.
          holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
          if (invertColors) {
        	  holder.text.setTextColor(0xffffffff);
          }
          holder.icon = (ImageView) convertView.findViewById(R.id.icon);
          holder.sender = (TextView) convertView.findViewById(R.id.sender);
          holder.source = (TextView) convertView.findViewById(R.id.source);
          holder.button = (ImageView) convertView.findViewById(R.id.menubutton);
          
          // Without avatars the icon is removed from the layout, taking no space.
          if(!enableAvatars)
        	  holder.icon.setVisibility(View.GONE);
          
          convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        message = threadlist.get(position);
        // The sender line comes from getDisplayTitle with the stored displayScreenNames flag.
        holder.sender.setText(message.getDisplayTitle(displayScreenNames));
        holder.source.setText("\u2022 " + TwitterApiPlus.getCreatedAsDistance(message.getCreatedAt()));
        holder.text.setText(message.getText());
        try {
          if(enableAvatars) {
              // Uses the true form of the avatar hash and the display avatar. A false result
              // clears the icon so a recycled row loses the old picture. Any exception only prints
              // its trace, and the row's text stays bound.
              if(!ImageCache.getImage(this, holder.icon, GalvibexPreferences.imageCachePath + message.getAvatarHash(true), message.getDisplayAvatar(), mHandler)){
                  holder.icon.setImageDrawable(null);
              }
          }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
