/*
 * Holds the entries shown by home-screen widgets in a single process-wide instance: separate lists
 * for the home timeline, mentions and direct messages, each with an updating flag, one-shot finish
 * listeners and a count of new entries. Each widget id is mapped to one of three modes, so
 * getItems and setItems pick a list by widget id, while isUpdating, setUpdatingStatus and
 * notifyUpdateListeners take a mode constant directly. The set methods replace a list's contents
 * and count how many leading entries are newer than the old head. The add methods prepend only
 * entries newer than the current head.
 */
package com.galvibex.widget;

import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.TwitterAccount;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class WidgetsItemsContainer {
    private List<CommunicationEntity> tweets = new ArrayList<CommunicationEntity>();
    private List<CommunicationEntity> mentions = new ArrayList<CommunicationEntity>();
    private List<CommunicationEntity> dm = new ArrayList<CommunicationEntity>();
    private boolean isUpdatingTweets = false, isUpdatingMentions = false, isUpdatingDM = false;
    private List<WidgetOnUpdateListener> updateListenersTweets = new ArrayList<WidgetOnUpdateListener>();
    private List<WidgetOnUpdateListener> updateListenersMentions = new ArrayList<WidgetOnUpdateListener>();
    private List<WidgetOnUpdateListener> updateListenersDM = new ArrayList<WidgetOnUpdateListener>();
    /**
     * Maps a widget id to a mode constant; an id that was never set is added as WIDGET_MODE_TWEETS
     * on its first lookup.
     */
    private HashMap<Integer, Integer> modesMap = new HashMap<Integer, Integer>();
    public final static int WIDGET_MODE_TWEETS = 0; 
    public final static int WIDGET_MODE_DM = 1;
    public final static int WIDGET_MODE_MENTIONS = 2;
    private final static String TAG = "WidgetsItemsContainer";
    private static WidgetsItemsContainer instance;
    /**
     * Counts of new entries found by the last setTweets, setMentions and setDMs calls;
     * clearUnreadCount resets all three together.
     */
    public int newTweetsCount = 0;
    public int newMentionsCount = 0;
    public int newDMCount = 0;

    private WidgetsItemsContainer() {

    }

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public synchronized static WidgetsItemsContainer getInstance() {
        if (instance == null)
            instance = new WidgetsItemsContainer();
        return instance;
    }

    public synchronized void addMentions(List<CommunicationEntity> m) {
        if (m != null) {
            // Reverses the caller's list in place, then prepends each entry newer than the current
            // head: with the head at 100 and input [150, 120, 90], the loop sees 90, 120, 150,
            // drops 90, and the list then starts 150, 120, 100.
            Collections.reverse(m);
            for (final CommunicationEntity s : m) {
                if (mentions.size() == 0 || mentions.get(0).createdAt < s.createdAt)
                    mentions.add(0, s);

            }
        }
    }

    public synchronized void addMessages(List<CommunicationEntity> m) {
        TwitterAccount currentAccount = TwitterApiPlus.getInstance().getAccount();
        if (m != null) {
            Collections.reverse(m);
            for (final CommunicationEntity s : m) {
                // Follows the same newest-at-head rule as addMentions; an empty list accepts the
                // first entry unconditionally.
                if (dm.size() == 0 || dm.get(0).createdAt < s.createdAt) {

                    dm.add(0, s);
                    s.getSender_id();
                    currentAccount.getUser_id();
                }
            }
        }
    }

    public synchronized void addTweets(List<CommunicationEntity> s) {
        if (s != null) {
            Collections.reverse(s);
            for (final CommunicationEntity sm : s) {
                if (tweets.size() == 0 || tweets.get(0).createdAt < sm.createdAt) {
                    tweets.add(0, sm);
                }
            }
        }
    }

    /**
     * Any mode other than DM or mentions falls back to the tweet listeners.
     */
    public void addUpdateListener(WidgetOnUpdateListener listener, int mode) {
        switch (mode) {
        case WIDGET_MODE_DM:
            updateListenersDM.add(listener);
            break;
        case WIDGET_MODE_MENTIONS:
            updateListenersMentions.add(listener);
            break;
        default:
            updateListenersTweets.add(listener);
        }
    }

    public synchronized void clearItems() {
        tweets.clear();
        mentions.clear();
        dm.clear();
    }

    public synchronized void clearUnreadCount() {
        this.newDMCount = 0;
        this.newMentionsCount = 0;
        this.newTweetsCount = 0;
    }

    /**
     * Chooses the list by widget id through getWidgetMode and returns the live list, not a copy.
     */
    public List<CommunicationEntity> getItems(int type) {
        switch (getWidgetMode(type)) {
        case WIDGET_MODE_DM:
            return dm;
        case WIDGET_MODE_MENTIONS:
            return mentions;
        case WIDGET_MODE_TWEETS:
            return tweets;
        default:
            return tweets;
        }
    }

    public int getWidgetMode(int id) {
        if (modesMap.containsKey(id))
            return modesMap.get(id);
        else {
            modesMap.put(id, WIDGET_MODE_TWEETS);
            return WIDGET_MODE_TWEETS;
        }
    }

    public synchronized boolean isUpdating(int type) {
        switch (type) {
        case WIDGET_MODE_DM:
            return isUpdatingDM;
        case WIDGET_MODE_MENTIONS:
            return isUpdatingMentions;
        default:
            return isUpdatingTweets;
        }
    }

    /**
     * Listeners are one-shot: the list is cleared after each call, and on failure none are
     * notified, so callers must register again for the next update.
     */
    public void notifyUpdateListeners(boolean success, int type) {
        switch (type) {
        case WIDGET_MODE_DM:
            isUpdatingDM = false;
            if (success)
                for (WidgetOnUpdateListener listener : updateListenersDM)
                    listener.onUpdateFinished();
            updateListenersDM.clear();
            break;
        case WIDGET_MODE_MENTIONS:
            isUpdatingMentions = false;
            if (success)
                for (WidgetOnUpdateListener listener : updateListenersMentions)
                    listener.onUpdateFinished();
            updateListenersMentions.clear();
            break;
        default:
            isUpdatingTweets = false;
            if (success)
                for (WidgetOnUpdateListener listener : updateListenersTweets)
                    listener.onUpdateFinished();
            updateListenersTweets.clear();
        }
    }

    public synchronized void setDMs(List<CommunicationEntity> m) {
        UCLogger.i(TAG, "WIDGETDEBUG New Direct Messages in Widget: " + m.size());
        // Takes the head timestamp before replacement, or 0 when the list is empty, so every
        // incoming entry with a positive timestamp counts as new.
        long lastTopTweetId = dm.size() > 0 ? dm.get(0).createdAt : 0;
        
        dm.clear();
        dm.addAll(m);
        // Counts the leading run of entries newer than the old head and stops at the first one
        // that is not: an old head of 100 and a sorted list [130, 110, 100, 90] give 2.
        Collections.sort(dm);
        
        newDMCount = 0;
         
        for(CommunicationEntity tweet : dm)
        {
            if( tweet.createdAt > lastTopTweetId)
                newDMCount++;
            else
                break;
        }
        
        UCLogger.i(TAG, "WIDGETDEBUG newDMCount: " + newDMCount);        
    }

    /**
     * Stores the caller's list itself rather than copying it, so later changes through either
     * reference reach the other.
     */
    public void setItems(int type, List<CommunicationEntity> items) {
        switch (getWidgetMode(type)) {
        case WIDGET_MODE_DM:
            dm = items;
            break;
        case WIDGET_MODE_MENTIONS:
            mentions = items;
            break;
        default:
            tweets = items;
        }
    }

    public synchronized void setMentions(List<CommunicationEntity> m) {
        UCLogger.i(TAG,"WIDGETDEBUG New Mentions in Widget: " + m.size());
        long lastTopTweetId = mentions.size() > 0 ? mentions.get(0).createdAt : 0;
        
        mentions.clear();
        mentions.addAll(m);
        Collections.sort(mentions);
        
        newMentionsCount = 0;
         
        for(CommunicationEntity tweet : mentions)
        {
            if( tweet.createdAt > lastTopTweetId)
                newMentionsCount++;
            else
                break;
        }
        
        UCLogger.i(TAG, "WIDGETDEBUG newMentionsCount: " + newMentionsCount);
    }

    public synchronized void setTweets(List<CommunicationEntity> s) {

        UCLogger.i(TAG,"WIDGETDEBUG New Tweets in Widget: " + s.size());
        
        long lastTopTweetId = tweets.size() > 0 ? tweets.get(0).createdAt : 0;
        
        tweets.clear();
        tweets.addAll(s);
        Collections.sort(tweets);
        
        newTweetsCount = 0;
         
        for(CommunicationEntity tweet : tweets)
        {
            if( tweet.createdAt > lastTopTweetId)
                newTweetsCount++;
            else
                break;
        }
        
        UCLogger.i(TAG, "WIDGETDEBUG newTweetsCount: " + newTweetsCount);
    }

    /**
     * A type other than the three constants changes nothing here, whereas isUpdating reports the
     * tweet flag for it.
     */
    public synchronized void setUpdatingStatus(boolean status, int type) {
        switch (type) {
        case WIDGET_MODE_DM:
            isUpdatingDM = status;
            break;
        case WIDGET_MODE_MENTIONS:
            isUpdatingMentions = status;
            break;
        case WIDGET_MODE_TWEETS:
            isUpdatingTweets = status;
        }
    }

    public synchronized List<CommunicationEntity> getDM() {
        return dm;
    }

    public synchronized List<CommunicationEntity> getMentions() {
        return mentions;
    }

    public synchronized List<CommunicationEntity> getTweets() {
        return tweets;
    }

    /**
     * Overwrites any mode stored for this widget id, including the default added by getWidgetMode.
     */
    public void setWidgetMode(int id, int mode) {
        modesMap.put(id, mode);
    }
}
